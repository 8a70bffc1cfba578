/*
 * Shows one instant-message conversation with a remote user and lets the user send, copy and
 * forward messages. The static launchers put the contact, thread id and optional forwarded text
 * into an intent; onCreate reads them, and onResume binds the screen to a ChatSession kept in the
 * controller's shared map, keyed by the remote user id. Sending runs SendIMAsyncTask off the UI
 * thread, and a positive result from sendIM becomes the message's response id, which later
 * delivery callbacks match to change that message's status. updateChatList pushes the session's
 * messages into the adapter on the UI thread after sends and status changes. The screen is the IM
 * and auto-refresh listener only between onResume and onPause.
 */
package com.fenranex.aconyx.mc.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCClipboardController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCChatAdapter;
import com.fenranex.aconyx.mc.view.menu.MCMessageMenuActivity;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.chat.ChatMessage;
import com.fenranex.aconyx.mcf.chat.ChatSession;
import com.fenranex.aconyx.mcf.chat.ChatUtil;
import com.fenranex.aconyx.mcf.chat.FetchChatHistoryTask;
import com.fenranex.aconyx.mcf.chat.IMResponseListener;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SipException;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Chat screen. Handles sending and receiving of instant messages with a
 * remote user.
 * 
 */
public class MCChatScreen extends MCMessageMenuActivity implements View.OnClickListener, IMResponseListener {

	private static final String TAG = "MCChatScreen";
	private ListView mChatListView;
	private MCChatAdapter mChatListAdapter;
	private EditText mChatEditText;
	private TextView mSendBtn;
	/**
	 * Volatile because SendIMAsyncTask reads it on a background thread while the UI thread sets
	 * it; it is the key into mChatHashMap and the id updateChatList compares against.
	 */
	public volatile String mRemoteUserId;
	private MCFHelper mcfHelper;
	private TextView mTitleLeft;
	private TextView mTitleRight;
	private TextView mTitleCentre;
	private Button mPriorityBtn;
	/**
	 * Stored as a Parcelable but cast to Contact in setChatProperties, so the recipient_map extra
	 * must hold a Contact.
	 */
	private Parcelable recipient;
	/**
	 * Re-read from mChatSession.getIMMessages() in updateChatList and refreshIMListForResponse, so
	 * it follows the current session rather than a stale list.
	 */
	private List<ChatMessage> mChatMessages;
	private ChatSession mChatSession;
	private static final String THREAD_ID = "threadId";
	private static final String KEY_CHAT_TEXT = "chat_text";
	private String fwdChatText;
	/**
	 * The controller's shared map of sessions, taken once when the activity is constructed;
	 * setChatProperties writes to the same map through getChatHashMap().
	 */
	private final Map<String, ChatSession> mChatHashMap = MCController.getInstance().getChatHashMap();
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is resumed.
	 */
	public static MCChatScreen instance;
	/**
	 * -1 means scroll to the newest message; any other value is a position saved by
	 * ChatRefreshListener, used once by updateChatList and then reset to -1.
	 */
	private int curSelIndex = -1;
	private final ChatRefreshListener mAutoRefreshListener = new ChatRefreshListener();

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity context; the extra keys must
	 * match those read in extractDataFromBundle.
	 */
	public static void actionViewChat(Context context, Contact contact, String threadId) {
		Intent intent = new Intent(context, MCChatScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("recipient_map", contact);
		intent.putExtra("thread_id", threadId);
		context.startActivity(intent);
	}

	/**
	 * Same as actionViewChat but also passes text that onCreate places in the message box, unsent,
	 * for the user to send.
	 */
	public static void actionForwardChat(Context context, Contact contact, String threadId, String chatText) {
		Intent intent = new Intent(context, MCChatScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("recipient_map", contact);
		intent.putExtra("thread_id", threadId);
		intent.putExtra(KEY_CHAT_TEXT, chatText);
		context.startActivity(intent);
	}

	/**
	 * Constructor
	 */
	public MCChatScreen() {
		// Hands the message menu resource to MCMessageMenuActivity.
		super(R.menu.menu_message);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ignores the argument and always passes false, so the sliding action bar stays disabled on
	 * this screen.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		super.setSlidingActionBarEnabled(false);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_screen);
		// Must run after setContentView so findViewById finds the views, and before the
		// fwdChatText check, which needs mChatEditText.
		getViewId();
		getSlidingMenu().setTouchModeAbove(2);
		extractDataFromBundle(getIntent());
		mTitleLeft = (TextView) findViewById(R.id.title_left_view);
		Drawable image = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);

		mTitleRight = (TextView) findViewById(R.id.title_right_view);
		mTitleRight.setOnClickListener(this);
		mTitleRight.setText(R.string.filter);
		mTitleRight.setVisibility(View.INVISIBLE);

		mTitleCentre = (TextView) findViewById(R.id.title_centre_view);

		// On recreation the saved remote id replaces the one taken from the intent a few lines
		// above.
		if (savedInstanceState != null) {
			mRemoteUserId = savedInstanceState.getString(THREAD_ID);
		}
		if(fwdChatText != null)
		{
			mChatEditText.setText(fwdChatText);
		}

		// Long-pressing a message opens the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(mChatListView);
		// register receivers here
		LocalBroadcastManager.getInstance(this).registerReceiver(mContactReceiver,
				new IntentFilter("contact_name_from_message"));
	}
	/**
	 * Sets the chat properties.
	 */
	private void setChatProperties() {
		// Reusing the stored session keeps earlier messages; either way the session is put back in
		// the shared map and that user's incoming-chat notification is removed.
		if (mChatHashMap.containsKey(mRemoteUserId)) {
			mChatSession = mChatHashMap.get(mRemoteUserId);
		} else {
			mChatSession = new ChatSession();
		}
		mChatSession.setRecipient((Contact) recipient);
		MCController.getInstance().getChatHashMap().put(mRemoteUserId, mChatSession);
		MCController.getInstance().removeIncomingChatNotification(mRemoteUserId);
		mChatMessages = mChatSession.getIMMessages();
	}

	/**
	 * Looks up the views of this screen.
	 */
	private void getViewId() {
		mcfHelper = MCFHelper.getInstance(MCChatScreen.this);
		mChatListView = (ListView) findViewById(R.id.conversation_list);
		mChatEditText = (EditText) findViewById(R.id.message_box);
		mSendBtn = (TextView) findViewById(R.id.btn_send);
		mPriorityBtn = (Button) findViewById(R.id.btn_priority);
		mPriorityBtn.setVisibility(View.GONE);
		mSendBtn.setOnClickListener(this);
	}

	/**
	 * Retrieves the parameters needed by this screen which are passed through
	 * the intent.
	 * 
	 * @param intent
	 */
	public void extractDataFromBundle(Intent intent) {
		// The thread id is normalised with getUserFromMultipleDomainUser, the same call
		// mContactReceiver applies to the chosen contact's id.
		if (intent.hasExtra("thread_id")) {
			mRemoteUserId = MCController.getInstance().getUserFromMultipleDomainUser(intent.getStringExtra("thread_id"));
		}
		if (intent.hasExtra("recipient_map")) {
			recipient = intent.getParcelableExtra("recipient_map");
		}
		// Only actionForwardChat sets this extra, so fwdChatText stays null for ordinary launches.
		if(intent.hasExtra(KEY_CHAT_TEXT))
			fwdChatText = intent.getStringExtra(KEY_CHAT_TEXT);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Must come before updateChatList, which reads mChatSession and mChatMessages set here.
		setChatProperties();
		updateChatList(mRemoteUserId);
		// fetch the chat history
		new FetchChatHistoryTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mRemoteUserId});
		// Show name on title bar
		mTitleCentre.setText(ChatUtil.getRemoteUserName(mChatSession.getRecipient()));
		// From here until onPause, other code can reach this screen through the static instance.
		instance = this;
		mcfHelper.refreshDateFormats(this);

		// listen to instant message responses
		MCController.getInstance().setIMErrorListener(MCChatScreen.this);
		// cancel pending message notifications
		MCController.getInstance().cancelMessageNotification(MobileCare.app);

		//Hide soft keyboard if chat activity comes to foreground.
		MCUtil.hideKeyboard(MCChatScreen.this, mChatEditText);
		//Auto Refresh.
		MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
	}

	/**
	 * A session with no messages is dropped from the shared map on pause, so the map keeps only
	 * conversations that have content.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
		ChatSession chatSession = mChatHashMap.get(mRemoteUserId);
		if (chatSession != null && chatSession.getIMMessages().size() <= 0) {
			mChatHashMap.remove(mRemoteUserId);
		}
		// stop listening to IM error response
		MCController.getInstance().setIMErrorListener(null);
		// Undoes the listener registrations made in onResume, so callbacks stop while the screen
		// is not in the foreground.
		MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int i = v.getId();
		// The back arrow closes this chat and opens the chat home screen, passing this class name.
		if (i == R.id.title_left_view) {
			finish();
			MCChatHomeScreen.actionMCChat(this, getClass().getName());

		} else if (i == R.id.title_right_view) {
			MCUtil.hideKeyboard(MCChatScreen.this, mChatEditText);
			showMenu();

		} else if (i == R.id.btn_send) {
			sendMessage();

		}
	}

	/**
	 * Sends a message to the user.
	 */
	private void sendMessage() {
		MCUtil.hideKeyboard(MCChatScreen.this, mChatListView);
		String message = mChatEditText.getText().toString();
		// Prevent when message is empty
		if (!message.trim().equals("")) {
			// Threading to make screen non-blocking call and less load on UI
			// task
			new SendIMAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
			mChatEditText.setText("");
		}
	}

	/**
	 * Sends the text message in background and, once a successful response is
	 * received, adds it to the chat session and refreshes the UI. This class
	 * is called when the user clicks on the send button.
	 * 
	 */
	private class SendIMAsyncTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Kept from doInBackground so onPostExecute can add the same text to the session.
		 */
		private String messageText = null;

		@Override
		protected Integer doInBackground(String... params) {
			messageText = params[0];
			// Stays -1 when any of the three caught exceptions is thrown, which onPostExecute
			// treats as a failed send.
			Integer result = -1;
			try {
				// The domain is stripped from the remote id before it is passed to sendIM.
				result = MCController.getInstance().sendIM(MCController.getInstance().removeDomainFromUser(mRemoteUserId), messageText);
			} catch (SipException e) {
				e.printStackTrace();
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a positive result counts as sent; for example, a result of 17 becomes the new
			// message's response id, and refreshIMListViewForSuccess(17) later marks that message
			// delivered.
			if (result > 0) {
				populateDataIntoChatMessage(messageText, result.intValue());
				// The list is refreshed only while the shared map still holds a session for this
				// user.
				if (mChatHashMap.containsKey(mRemoteUserId))
					updateChatList(mRemoteUserId);
			} else {
				Toast.makeText(MCChatScreen.this, R.string.err_msg_send_message_failed, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Creates the chat message for the sent text and adds it to the chat
	 * session.
	 * 
	 * @param text
	 * @param response
	 */
	private void populateDataIntoChatMessage(String text, int response) {
		// Builds the outgoing message with the device's current time and the response id, appends
		// it to the session's list and stores the session in the shared map again.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setMessage(text);
		if (response > 0) {
			chatMessage.setDirection(ChatMessage.MessageStatus.SENT_MESSAGE);
		} else {
			chatMessage.setDirection(ChatMessage.MessageStatus.FAILED_MESSAGE);
		}
		chatMessage.setTimestamp(Calendar.getInstance().getTimeInMillis());
		chatMessage.setResponse(response);
		mChatMessages.add(chatMessage);
		mChatHashMap.put(mRemoteUserId, mChatSession);
	}

	/**
	 * Updates the list with the messages of the chat session if the given id
	 * belongs to the current conversation.
	 */
	public void updateChatList(String tId) {
		// Posts to the UI thread so background tasks can call it; a null id or an id for another
		// conversation does nothing.
		final String threadId = tId;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (threadId != null && mRemoteUserId.equals(threadId)) {
					mChatMessages = mChatSession.getIMMessages();
					// The adapter is created once and later refreshed with the session's list
					// instead of being replaced.
					if (mChatListAdapter == null) {
						mChatListAdapter = new MCChatAdapter(mChatMessages, mChatSession.getRecipient(), MCChatScreen.this);
						mChatListView.setAdapter(mChatListAdapter);
					} else {
						mChatListAdapter.refreshView(mChatMessages);
					}

					if (mChatMessages != null && mChatMessages.size() > 0) {
						// With no saved position, the list jumps to the newest message; for
						// example, with 5 messages it selects position 4.
						if (curSelIndex == -1) {
							mChatListView.setSelection(mChatMessages.size() - 1);
						} else {
							mChatListView.setSelection(curSelIndex);
							curSelIndex = -1;
						}
					}
				}

			}
		});
	}

	/**
	 * saves the current state.
	 * 
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated screen reopens the same conversation.
		outState.putString(THREAD_ID, mRemoteUserId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the receiver registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactReceiver);
	}

	@Override
	public void refreshIMListViewForError(int tId) {

		// On an error callback, the message whose response id equals tId is set to SENT_MESSAGE.
		refreshIMListForResponse(ChatMessage.MessageStatus.SENT_MESSAGE, tId);
	}
	@Override
	public void refreshIMListViewForSuccess(int tId) {

		// On a success callback, the message whose response id equals tId is marked
		// DELIVERED_MESSAGE.
		refreshIMListForResponse(ChatMessage.MessageStatus.DELIVERED_MESSAGE, tId);
	}

	/**
	 * Checks every message, so each one sharing the response id is updated; if none matches, the
	 * list is still refreshed.
	 */
	private void refreshIMListForResponse(ChatMessage.MessageStatus enumvalue, int msgResponse)
	{
		mChatMessages = mChatSession.getIMMessages();

		for (ChatMessage msg : mChatMessages)
		{
			if (msg.getResponse() == msgResponse)
			{
				msg.setDirection(enumvalue);
				LogAdapter.debug("MCChatScreen.refreshIMListForResponse", "Message status set as "
						+ enumvalue + " for tid :: " + msgResponse);
			}
		}
		updateChatList(mRemoteUserId);
	}
	/**
	 * Broadcast receiver for the contact chosen to forward the selected
	 * message to.
	 */
	private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String userName = null;
			String userTitle = null;
			String userFirstName = null;
			String userLastName = null;
			int awayStatus = -1;
			int sipStatus = 0;

			if (intent.hasExtra("recipient_id")) {
				userName = intent.getStringExtra("recipient_id");
			}

			if (intent.hasExtra("contact_title")) {
				userTitle = intent.getStringExtra("contact_title");
			}

			if (intent.hasExtra("contact_fname")) {
				userFirstName = intent.getStringExtra("contact_fname");
			}

			if (intent.hasExtra("contact_lname")) {
				userLastName = intent.getStringExtra("contact_lname");
			}

			if (intent.hasExtra("user_away_status")) {
				awayStatus = intent.getIntExtra("user_away_status", -1);
			}

			if (intent.hasExtra("user_sip_status")) {
				sipStatus = intent.getIntExtra("user_sip_status", 0);
			}
			LogAdapter.debug("MCChatScreen", "MCChatScreen -> Broadcast recieved to open msg composer "
							+ "screen with parameters :: mRecipientId - " + userName
					        + ",mRecipientTitle - " + userTitle
							+ ",mRecipientFirstName - " + userFirstName
							+ ",mRecipientLastName - " + userLastName
							+ ",mRecipientAwayStatus - " + awayStatus
							+ ", sip status - " + sipStatus);

			Contact contact = new Contact();
			contact.setFirstName(userFirstName);
			contact.setLastName(userLastName);
			contact.setUserId(MCController.getInstance().getUserFromMultipleDomainUser(userName));
			contact.setTitle(userTitle);
			contact.setMCStatus(awayStatus);
			contact.setSipStatus(sipStatus);
			finish();
			MCChatScreen.actionForwardChat(context, contact, contact.getUserId(), selMsg.getMessage());
		}
	};

	/**
	 * Auto refresh.
	 */
	public class ChatRefreshListener extends AutoRefreshListener {
		@Override
		public void refreshContactStatus() {
			// Saves the first visible position so the history refresh restores the user's scroll
			// place instead of jumping to the newest message.
			curSelIndex = mChatListView.getFirstVisiblePosition();
			new FetchChatHistoryTask(MCChatScreen.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mRemoteUserId});
			
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversation_context_menu, menu);
		// Message is not recalled from chat screen. so hiding recall option now
		menu.findItem(R.id.msg_recall).setVisible(false);
	}
	/**
	 * The message chosen last in the context menu; mContactReceiver reads its text when
	 * forwarding.
	 */
	ChatMessage selMsg = null;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			// A position past the end of the list falls back to the last message.
			selMsg = mChatMessages.get(info.position);
		} catch (IndexOutOfBoundsException e) {
			selMsg = mChatMessages.get(mChatMessages.size() - 1);
		}
		int itemId = item.getItemId();
		if (itemId == R.id.msg_copy) {
			MCClipboardController.getInstance().copyDataToClipBoard("MSG", selMsg.getMessage());
		} else if (itemId == R.id.msg_forward) {
			// Only opens MCAllContact here; the forward itself happens in mContactReceiver when a
			// contact_name_from_message broadcast arrives.
			Intent intent = new Intent(this, MCAllContact.class);
			intent.putExtra("contact_type", 8);
			startActivity(intent);
		}
		// Returns true for every item, so the selection is always treated as handled here.
		return true;
	}
}
