package com.fenranex.aconyx.mc.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCChatListAdapter;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.chat.ChatSession;
import com.fenranex.aconyx.mcf.chat.ChatUtil;
import com.fenranex.aconyx.mcf.chat.FetchContactStatusTask;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Chat home screen client class. Creates the chat list and allows navigating to individual user chat screens.
 * Also provides search capability to search users in list.
 */
public class MCChatHomeScreen extends BaseLeftMenuActivity implements View.OnClickListener, OnHomeMenuItemClickListener {

	private static final String TAG = "MCChatHomeScreen";

	private LinearLayout mMsgTypeLayout;
	private EditText mSearchBox;

	private ListView mChatListView; // Chat items list view.

	private TextView mTitleLeft; // Left View Consists of Menu button.
	private TextView mTitleCentre; // Centre View consists of Screen Title.
	private TextView mTitleRight; // Right Button Container.

	/**
	 * Final list that backs the adapter. Search clears it and refills it with matches;
	 * populateChatSessions only appends to it.
	 */
	private final List<ChatSession> chatSessionArray = new ArrayList<ChatSession>();  // List to display chat sessions.

	/**
	 * Static and volatile, so every instance and every thread sees the latest value. checkSearch
	 * sets it, and it is cleared when the search box empties.
	 */
	public static volatile boolean isSearchMode;

	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
	 * foreground.
	 */
	public static MCChatHomeScreen instance;
	//Auto refresh listener for refresh contact presence by polling.
	private ChatRefreshListener mAutoRefreshListener;

	public MCChatHomeScreen() {
		super(R.menu.menu_home);
	}

	/**
	 * Static method which can be used from other Activities to navigate to this
	 * Activity with selected parameters
	 * 
	 * @param context
	 * @param navContextClass
	 */
	public static void actionMCChat(Context context, String navContextClass) {

		Intent intent = new Intent(context, MCChatHomeScreen.class);
		// NEW_TASK lets a context that is not an Activity start this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen rather than to the previous activity.
		MCUtil.showHomeScreen(this, this.getClass().getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setView();
		prepareMenu();

		mTitleLeft = ((TextView) findViewById(R.id.title_left_view)); // Menu
		// button.

		mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
		mTitleLeft.setOnClickListener(this);

		mTitleCentre = ((TextView) findViewById(R.id.title_centre_view)); // Screen
		// title.
		mTitleCentre.setText(R.string.lbl_chat);

		mTitleRight = ((TextView) findViewById(R.id.title_right_view)); // Compose
		// button.
		mTitleRight.setBackgroundResource(R.drawable.ic_compose_new_selector);
		mTitleRight.setOnClickListener(this);

	}

	/*
	 * Method to create chat users list.
	 */
	private synchronized void updateChatUserList() {

		LogAdapter.debug(TAG, "Updating chat user list for users :: "+chatSessionArray.toString());
		// Sorted newest first before the adapter is built. Item positions below index this sorted
		// list.
		Collections.sort(chatSessionArray, new ChatSessionComparator());
		MCChatListAdapter chatListAdapter = new MCChatListAdapter(chatSessionArray, MCChatHomeScreen.this);
		mChatListView.setAdapter(chatListAdapter);

		chatListAdapter.notifyDataSetChanged();

		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,long id) {

				MCUtil.performClickVibrate();

				// Position indexes chatSessionArray directly, so the list must not change without
				// calling this method again.
				ChatSession chatSession = chatSessionArray.get(position);
				ChatUtil.openChatScreen(MCChatHomeScreen.this, chatSession.getRecipient());
			}
		});
	}

	/**
	 * This method loads stored chat messages on chat screen creation
	 */
	public void populateChatSessions() {


		Map<String, ChatSession> sessions = MCController.getInstance().getChatHashMap();
		// A null or empty map leaves the list unchanged, but the view is still refreshed.
		if (sessions != null && !sessions.isEmpty()) {
			
			Iterator<Map.Entry<String, ChatSession>> mapIterator = sessions.entrySet().iterator();

			while (mapIterator.hasNext()) {
				Map.Entry<String, ChatSession> mapEntry = mapIterator.next();
				ChatSession session = mapEntry.getValue();
				
				//Replacing contact as application controller must have latest remote user object
				Contact contact = MCController.getInstance().getRemoteUser(session.getRecipient().getUserId());
				session.setRecipient(contact);
				
				// This method runs on every resume and whenever search is cleared. The check keeps
				// a session from being listed twice.
				if (!chatSessionArray.contains(session)) {
					
					chatSessionArray.add(session);
				} 
			}	
		}	      

		updateChatUserList();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Receiver for contact picks, registered once. It is unregistered in onDestroy, when a
		// menu item is chosen and when a picked contact's chat opens.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mContactReceiver, new IntentFilter("contact_name_from_list"));
		instance = this;
		// Order matters: fill the full list, fetch presence, then re-apply any search text still
		// in the box, which narrows the list to matches.
		populateChatSessions();

		fetchLatestContactStatus();
		checkSearch();

		// Same value as in prepareMenu, so the menu highlight is restored when returning to this
		// screen.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 4;
		MCController.getInstance().cancelMessageNotification(MobileCare.app);

		if (homeMenuListView != null) {
			((MCHomeMenuAdapter)homeMenuListView.getAdapter()).notifyDataSetChanged();
		}

		//To start presence refresh polling in onResume
		if(mAutoRefreshListener == null) {
			mAutoRefreshListener = new ChatRefreshListener();
		}

		MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
	}

	/*
	 * Async task to get latest contact status from chat session after resume.
	 */
	private void fetchLatestContactStatus() {

		// Ids from both maps are added. An id present in both appears twice.
		List<String> userIdList = new ArrayList<String>();
		// Adding all users from session hash-map
		userIdList.addAll(MCController.getInstance().getChatHashMap().keySet());

		// Adding all users from received unread session hash-map
		userIdList.addAll(MCController.getInstance().getRecievedUnreadMsgsMap().keySet());
		FetchContactStatusTask fetchStatusTask = new FetchContactStatusTask(MCChatHomeScreen.this, userIdList);
		// The thread pool lets this task run without waiting behind other AsyncTasks on the serial
		// executor.
		fetchStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}


	public void fetchLatestContactStatus(String mMobileNbr) {

		List<String> userIdList = new ArrayList<String>();

		// Adding the given user only
		userIdList.add(mMobileNbr);

		FetchContactStatusTask fetchStatusTask = new FetchContactStatusTask(MCChatHomeScreen.this, userIdList);
		fetchStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		instance = null;

		//To stop presence refresh polling in onPause
		MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactReceiver);
	}

	/**
	 * This receiver is executed on click of any contact from contact list.
	 */
	private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Missing extras leave the names and id null, the away status -1 and the SIP status 0.
			String mRecipientId = null;
			String mRecipientTitle = null;
			String mRecipientFirstName = null;
			String mRecipientLastName = null;

			int mRecipientAwayStatus = -1;
			int mRecipientSipStatus = 0;

			if (intent.hasExtra("addressList")) {
				Address picked = intent.<Address>getParcelableArrayListExtra("addressList").get(0);
				mRecipientId = picked.getUserId();
				mRecipientTitle = picked.getTitle();
				mRecipientFirstName = picked.getFirstName();
				mRecipientLastName = picked.getLastName();
				mRecipientAwayStatus = MCUtil.getUserAwayStatus(picked.getMCStatus());
				mRecipientSipStatus = picked.getSipStatus();
			}

			if (intent.hasExtra("recipient_id")) {
				mRecipientId = intent.getStringExtra("recipient_id");
			}

			if (intent.hasExtra("contact_title")) {
				mRecipientTitle = intent.getStringExtra("contact_title");
			}

			if (intent.hasExtra("contact_fname")) {
				mRecipientFirstName = intent.getStringExtra("contact_fname");
			}
			if (intent.hasExtra("contact_lname")) {
				mRecipientLastName = intent.getStringExtra("contact_lname");

			}

			if (intent.hasExtra("user_away_status")) {
				mRecipientAwayStatus = intent.getIntExtra("user_away_status", -1);
			}

			if (intent.hasExtra("user_sip_status")) {
				mRecipientSipStatus = intent.getIntExtra("user_sip_status", 0);
			}

			LogAdapter.debug(TAG, "Broadcast recieved to open msg composer screen with parameters :: mRecipientId - " 
					+ mRecipientId + ",mRecipientTitle - " + mRecipientTitle + ",mRecipientFirstName - " 
					+ mRecipientFirstName + ",mRecipientLastName - " + mRecipientLastName + ",mRecipientAwayStatus - " 
					+ mRecipientAwayStatus + ", sip status - " + mRecipientSipStatus);

			Contact recipient = new Contact();
			recipient.setFirstName(mRecipientFirstName);
			recipient.setLastName(mRecipientLastName);

			//Setting user ID as Mobile Care user id, needed for subsequent calls 
			recipient.setUserId(MCController.getInstance().getUserFromMultipleDomainUser(mRecipientId));
			recipient.setTitle(mRecipientTitle);
			// Setting this because contact updates its status
			recipient.setMCStatus(mRecipientAwayStatus);
			recipient.setSipStatus(mRecipientSipStatus);

			// Opens chat screen for recipience contact, from all contact, search, message show open chat screen.
			ChatUtil.openChatScreen(MCChatHomeScreen.this, recipient);
			// Leaving for the chat, as on a menu choice. onResume registers the receiver again.
			LocalBroadcastManager.getInstance(MCChatHomeScreen.this).unregisterReceiver(this);
		}
	};

	@Override
	public void onClick(View view) {

		MCUtil.performClickVibrate();
		super.onClick(view);

		final int id = view.getId();
		if (id == R.id.title_left_view) { // Menu

			MCUtil.hideKeyboard(this, mSearchBox);
			displayHomeMenu();
		}
		else if (id == R.id.title_right_view) { // Add Chat

			Intent apple = new Intent(this, MCAllContact.class);
			apple.putExtra("contact_type", 2);
			startActivity(apple);
		}

	}

	private void setView() {

		setContentView(R.layout.chat_list_screen);

		mMsgTypeLayout = ((LinearLayout) findViewById(R.id.message_type_layout));
		mMsgTypeLayout.setVisibility(View.GONE);

		mChatListView = (ListView) findViewById(R.id.message_list_view);

		mSearchBox = (EditText) findViewById(R.id.search_box_header);

		// Left padding is scaled by 2.5 and truncated, e.g. 8px becomes 20px and 7px becomes 17px.
		mSearchBox.setPadding((int) (2.5 * mSearchBox.getPaddingLeft()), mSearchBox.getPaddingTop(),
				mSearchBox.getPaddingRight(), mSearchBox.getPaddingBottom());
		mSearchBox.setHint(getString(R.string.hint_message_search));

		mSearchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Every keystroke re-runs the search.
				checkSearch();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Search cut the list down to matches. Because populateChatSessions only appends,
				// clearing the box adds the remaining sessions back.
				if (s.length() == 0) {

					populateChatSessions();
					isSearchMode = false;
				}


			}
		});

	}

	private void checkSearch() {

		// Trimming makes whitespace-only text count as no search.
		String searchText = mSearchBox.getText().toString().trim();
		if (searchText != null && searchText.length() > 0) {

			isSearchMode = true;

			searchMessages(searchText);
		}
		else {

			isSearchMode = false;

		}
	}

	/**
	 * This method searches messages on both typed search query or on selected
	 * contact.
	 * 
	 * @param text
	 */
	private void searchMessages(String text) {

		try {

			if (text != null && !text.isEmpty()) {

				// The list is rebuilt from the controller map. A session matches when the
				// recipient's first or last name starts with the text, ignoring case. For example,
				// "jo" matches "John" and "Jones" but not "Ajo". Sessions with no recipient are
				// skipped.
				chatSessionArray.clear();
				LogAdapter.debug(TAG+".searchMessages", "Cleared chat session array, new size :: "+chatSessionArray.size());

				Collection<ChatSession> values = MCController.getInstance().getChatHashMap().values();
				for (ChatSession chatSession : values) {

					Contact searchedContact = chatSession.getRecipient();
					if(searchedContact != null) {
						
						if (searchedContact.getFirstName() != null && searchedContact.getFirstName().toLowerCase().startsWith(text.toLowerCase()) ) { 
							chatSessionArray.add(chatSession);
						} else if (searchedContact.getLastName() != null && searchedContact.getLastName().toLowerCase().startsWith(text.toLowerCase()) ) { 
							chatSessionArray.add(chatSession);
						}
						
					} 
				}

				LogAdapter.debug(TAG+".searchMessages", "Search array text :: "+chatSessionArray.toString());
				//Notifying user for no messages found for users.
				if (chatSessionArray.isEmpty()) {

					// The list is still refreshed, so the screen shows empty.
					Toast.makeText(this, getString(R.string.lbl_no_msg_found), Toast.LENGTH_LONG).show();
				}
				updateChatUserList();

			} else {

				LogAdapter.debug(TAG+".searchMessages", "No search text repopulating chat sessions list");
				populateChatSessions();
			}

		} catch (Exception e) {
			// Any failure is only logged, and the list may be left cleared.
			LogAdapter.trace(TAG+".searchMessages", e);
		}

	}

	private void prepareMenu() {

		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 4;
		setOnHomeMenuItemClickListener(this);

		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);

		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {

				//Hide the soft keyboard before opening navigation menu
				MCUtil.hideKeyboard(MCChatHomeScreen.this, mSearchBox);
				displayHomeMenu();
			}
		});
	}

	private final Handler mDrawerHandler = new Handler();

	@Override
	public void onHomeMenuItemClick(final int menuItemId) {

		// Drops any navigation still pending, so rapid taps run only the last choice.
		mDrawerHandler.removeCallbacksAndMessages(null);


		// Stops contact broadcasts from opening a chat here while leaving. onResume registers the
		// receiver again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactReceiver);

		// Navigation waits DRAWER_DELAY while toggle() below closes the menu.
		mDrawerHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (menuItemId == R.id.menu_item_home) { // Home
					MCHomeScreen.actionMCHomeScreen(MCChatHomeScreen.this, this.getClass().getName(), false);
				}
				else if (menuItemId == R.id.menu_item_contacts) { // All Contacts

					MCAllContact.actionMCAllContact(MCChatHomeScreen.this, this.getClass().getName(),
							0);
				}
				else if (menuItemId == R.id.menu_item_ph_book_contacts) { // Phone book contacts

					MCAnyDocContact.actionMCAnyDocContact(MCChatHomeScreen.this, this.getClass().getName(),
							6);
				}
				else if (menuItemId == R.id.menu_item_messages) { // Messages 
					
					// Both Messages and Chat reopen this screen.
					MCChatHomeScreen.actionMCChat(MCChatHomeScreen.this, this.getClass().getName());
				}
				else if (menuItemId == R.id.menu_item_chat) { // Chat
					MCChatHomeScreen.actionMCChat(MCChatHomeScreen.this,this.getClass().getName());
				}
				else if (menuItemId == R.id.menu_item_phone) {  // Phone
					MCCallDialScreen.actionMCCallDialScreen(MCChatHomeScreen.this, this.getClass().getName());
				}

				else if (menuItemId == R.id.menu_item_call_logs) { // Call Log
					MCCallLogScreen.actionMCCallLog(MCChatHomeScreen.this, this.getClass().getName());
				}

				else if (menuItemId == R.id.menu_item_my_meetings) { // My Meetings
					MCMyMeetingsScreen.actionMyMeetings(MCChatHomeScreen.this);
				}

				else if (menuItemId == R.id.menu_item_oncall) { 

					MCOnCall.actionOnCall(MCChatHomeScreen.this, this.getClass().getName());
				}

				else if (menuItemId == R.id.menu_item_patients) { // Patient List
					MCPatientListScreen.actionPatientList(MCChatHomeScreen.this,this.getClass().getName());
				}

				else if (menuItemId == R.id.menu_item_video_visit) { // Video Visit
					String role  = MobileCare.getAppUser().getRole();
					// The role is compared ignoring case. A null role goes to MCVideoVisitDr.
					if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
						MCVideoVisit.actionVideoVisit(MCChatHomeScreen.this, this.getClass().getName());
					} else {
						MCVideoVisitDr.actionMCVideoVisitDr(MCChatHomeScreen.this, this.getClass().getName());
					}

				}

				else if (menuItemId == R.id.menu_item_alerts) { // Alerts
					MCAlertListScreen.actionMCAlert(MCChatHomeScreen.this,this.getClass().getName());
				}
				else if (menuItemId == R.id.menu_item_personal_reach) { // Personal Reach

					MCPersonalReach.actionMCPersonalReach(MCChatHomeScreen.this, this.getClass().getName());
				}

				else if (menuItemId == R.id.menu_item_settings) { // Settings
					MCSettings.actionSettings(MCChatHomeScreen.this, this.getClass().getName());
				}

				else if (menuItemId == R.id.menu_item_logout) { // Logout
					MCUtil.logOut(MCChatHomeScreen.this);
				}
				else if (menuItemId == R.id.menu_item_staff_assignment) { // Staff Assignment
					MCStaffAssignment.actionMCStaffAssignment(MCChatHomeScreen.this);
				}
				else if (menuItemId == R.id.menu_item_workflow) {
					PatientListWithWorkFlowActivity.openActivity(MCChatHomeScreen.this);
				}

			}
		}, MCUtil.DRAWER_DELAY);	

		toggle();
	}

	private void displayHomeMenu() {

		setUpHomeMenu();
		showMenu();
	}

	/**
	 * This class sorts chat session in decreasing order on last timestamp.
	 * Usually implemented for sorting chat list on latest chat sessions.
	 */
	private class ChatSessionComparator implements Comparator<ChatSession> {

		@Override
		public int compare(ChatSession chatSession1, ChatSession chatSession2) {

			// The arguments are read in swapped order so newer sessions sort first. For example,
			// timestamps 200 and 100 compare as -1, putting the 200 session first. Each session
			// must hold at least one message, and its last element must be a ChatMessage. Explicit
			// comparisons avoid long-subtraction overflow.
			long timestampChatSession2 = chatSession2.getIMMessages().get(chatSession2.getIMMessages().size() - 1).getTimestamp();
			long timestampChatSession1 = chatSession1.getIMMessages().get(chatSession1.getIMMessages().size() - 1).getTimestamp();

			if (timestampChatSession2 > timestampChatSession1) {
				return 1;
			} else if (timestampChatSession2 < timestampChatSession1) {
				return -1;
			} else {					
				return 0;
			}
		}
	}

	/**
	 * This class is refresh listener for contact status on chat screen resume. 
	 * Usually with AsyncTask for fetching contact status.
	 */
	public class ChatRefreshListener extends AutoRefreshListener {

		@Override
		public void refreshContactStatus() {

			// Getting presence for all chat session and unread msg session on periodic polling
			fetchLatestContactStatus();
		}
	}
}
