/*
 * Hosts the tablet meeting screen: with no conference id in the intent it shows a contact list
 * pane beside a meet-now pane, otherwise a single meetings dashboard pane. onCreate copies the
 * intent extras into one Bundle that every fragment created here receives as its arguments. The
 * tablet left menu list and the sliding home menu both send item ids to onHomeMenuItemSelected,
 * which opens other screens. The contact pane switches between the contact list and the filter
 * settings through the filter callbacks, and chosen invitees are passed on to the meet-now
 * fragment. A notification listener, registered in onResume and removed in onPause, rebuilds the
 * left menu on the UI thread.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.MCContactFilterSetting;
import com.fenranex.aconyx.mc.view.fragments.MeetNowFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnContactFilterSetListener;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Responsible for displaying contact list and meeting screen side by side
 */
public class MCTInstantMeetingContainer extends BaseLeftMenuAppCompatActivity implements
		OnHomeMenuItemClickListener, ContactListFragment.OnHeaderButtonTapListener, OnContactFilterSetListener,
		ContactListFragment.OnInviteeSelectedListener, MCContactFilterSetting.OnFilterCloseListener,
		MCContactFilterSetting.OnHeaderButtonTapListener{
	private ContactListFragment contactListFragment;
	private MeetNowFragment meetNowFragment;
	/**
	 * The same Bundle instance is given to each fragment created in this activity, so a key put
	 * later (isFilterUpdate) stays set for every fragment created after that.
	 */
	private Bundle dataBundle;
	private MCLeftMenuAdapter mLeftMenuAdapter;
	private LeftMenuRefreshListener mNotificationListener;
	private ImageView mLeftMenuOnCallIcon, mLeftMenuStatusIcon, mLeftMenuProfIcon;
	private RelativeLayout mLeftMenu;
	private ListView mLeftMenuListView;
	private UserProfile userProfile;	
	private MCContactFilterSetting mContactFilterSetting;
	/**
	 * These three values are set only from intent extras; when an extra is absent they keep null,
	 * false and 0, and those defaults are still written into dataBundle.
	 */
	private String conferenceId;
	private boolean isSearchMode;
	private long startTime;
	
	
	/**
	 * Passes the home menu resource to the base activity, which uses it for the sliding menu.
	 */
	public MCTInstantMeetingContainer(){
		super(R.menu.menu_home);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataBundle = new Bundle();
		dataBundle.putInt("contact_type", MCConstants.MY_MEETING_CONTACT);
		Intent intent = getIntent();
		if (intent.hasExtra("conference_id")) {
			conferenceId = intent.getStringExtra("conference_id");
		}
		if(intent.hasExtra("search_mode")){
			isSearchMode = intent.getBooleanExtra("search_mode", false);
		}
		if(intent.hasExtra("meeting_time")){
			startTime = intent.getLongExtra("meeting_time", 0);
		}
		dataBundle.putString("conference_id", conferenceId);
		dataBundle.putBoolean("search_mode", isSearchMode);
		dataBundle.putLong("meeting_time", startTime);
		// A null conferenceId selects the two-pane meet-now layout; any id selects the dashboard
		// layout, which has a different fragment container.
		if (conferenceId == null) {
			setContentView(R.layout.meet_now_container);
		}else {
			setContentView(R.layout.meetings_dashboard_container);
		}
		
		// These lookups come after setContentView because findViewById searches the layout chosen
		// just above.
		mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
		mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
		mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
		mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
		mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
		prepareMenu();
		prepareLeftMenu();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The fragment arguments are set only after this key is added, so every fragment created
		// below sees selectedId.
		dataBundle.putInt("selectedId", R.id.my_favorite);
		// In meet-now mode both panes get fresh fragments in one transaction; in dashboard mode
		// only the meeting fragment is created and contactListFragment stays null.
		if (conferenceId == null) {
			contactListFragment = new ContactListFragment();
			contactListFragment.setArguments(dataBundle);
			transaction.replace(R.id.frag_contact_list, contactListFragment);
			meetNowFragment = new MeetNowFragment();
			meetNowFragment.setArguments(dataBundle);
			transaction.replace(R.id.frag_meeting, meetNowFragment);
			transaction.commit();
		}else {
			meetNowFragment = new MeetNowFragment();
			meetNowFragment.setArguments(dataBundle);
			transaction.replace(R.id.frag_meetings_dashboard, meetNowFragment);
			transaction.commit();
		}
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is created once and then reused, so each resume registers the same object
		// with the controller.
		if (mNotificationListener == null) {
			mNotificationListener = new LeftMenuRefreshListener();
		}
		MCController.getInstance().setNotificationListener(mNotificationListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering on pause stops menu refreshes from reaching the activity while it is not
		// in the foreground.
		MCController.getInstance().removeNotificationListener();
	}
	/**
	 * Rebuilds the tablet left menu: it marks item 13 as selected, refreshes the status icons and
	 * avatar only when an app user exists, and creates a new adapter on each call. It runs from
	 * onCreate and again whenever the controller asks for a menu update.
	 */
	private void prepareLeftMenu() {
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
		userProfile = MobileCare.getAppUser();
		if (userProfile != null) {
			setStatus(userProfile);
			setUserAvatar();
		}
		
		mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
		mLeftMenuListView.setAdapter(mLeftMenuAdapter);
		mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				// Maps the tapped row to its menu item and dispatches by the item's id, the same
				// path the sliding menu uses.
				MCHomeMenuAdapter.MCMenuItem menuItem = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position);
				onHomeMenuItemSelected(menuItem.id);
			}
		});
		
	}
	/**
	 * The controller may call updateMenu off the main thread, so the rebuild is posted with
	 * runOnUiThread because it touches views.
	 */
	public class LeftMenuRefreshListener extends MCViewListener {
		@Override
		public void updateMenu() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prepareLeftMenu();
				}
			});
		}	
	}
	
	private void setUserAvatar() {
		String userName = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());
		// An empty avatar file name means there is no picture, so a drawable built from the
		// formatted name is shown instead; otherwise the downloader fills the icon by user id,
		// showing the avatar placeholder first.
		if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
			mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, userName));
		}else {
			UserAvtarDownloader downloader = UserAvtarDownloader.getInstance();
			downloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
			downloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, userName, true);
		}
		
	}	
	/**
	 * The on-call icon is read from the userProfile field while the status comes from the
	 * parameter; every caller here passes that field.
	 */
	private void setStatus(UserProfile loggedInUser) {
		if (userProfile.isOnCall()) {
			mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
		} else {
			mLeftMenuOnCallIcon.setVisibility(View.GONE);
		}
		// Status matching is case-sensitive; any value other than Available or Busy, including
		// Away, shows the away icon.
		if (loggedInUser.getCurrentMCStatus().equals("Available")) {
			mLeftMenuStatusIcon
					.setImageResource(R.drawable.ic_status_available);
		} else if (loggedInUser.getCurrentMCStatus().equals(
				"Busy")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
		} else if (loggedInUser.getCurrentMCStatus().equals(
				"Away")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		} else {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		}
		
		
		// Telemedicine status overrides whichever status icon was set above.
		if (loggedInUser.isTeleMedicineStatus()) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
		}
		
	
	}
	
	/**
	 * Sets up the sliding home menu from the left with full-screen swipe and a width from a
	 * dimension resource. On open it hides the keyboard, shows the home menu and hides the tablet
	 * left menu; on close it shows the left menu again and refreshes the status icons.
	 */
	private void prepareMenu() {
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
		setOnHomeMenuItemClickListener(this);
		SlidingMenu mMsgListMenu = getSlidingMenu();
		mMsgListMenu.setMode(SlidingMenu.LEFT);
		mMsgListMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mMsgListMenu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		mMsgListMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				MCUtil.hideKeyboard(MCTInstantMeetingContainer.this, mLeftMenu);
				displayHomeMenu();
				mLeftMenu.setVisibility(View.GONE);
			}
		});
		mMsgListMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				mLeftMenu.setVisibility(View.VISIBLE);
				setStatus(userProfile);
				
			}
		});
	
	}
	
	@Override
	public void onHomeMenuItemClick(int menuItemId) {
		// Toggling first closes the open sliding menu before the chosen screen is launched.
		toggle();
		onHomeMenuItemSelected(menuItemId);
		
	}

	/**
	 * Vibrates on every call, even for ids that match no branch and so do nothing else. Call logs
	 * and my meetings return without opening a screen. Most branches pass this class name to the
	 * target screen.
	 */
	public void onHomeMenuItemSelected(int menuItemId) {
		MCUtil.performClickVibrate();
		if (menuItemId == R.id.menu_item_home) {
			MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
		} else if (menuItemId == R.id.menu_item_contacts) {
			MCAllContact.actionMCAllContact(this, getClass().getName(),
					0);
		} else if (menuItemId == R.id.menu_item_ph_book_contacts) {
			MCAllContact.actionMCAllContact(this, getClass().getName(),
					6);
		} else if (menuItemId == R.id.menu_item_messages) {
			MCPagerListScreen.actionMCMessage(this, getClass().getName());
		} else if (menuItemId == R.id.menu_item_chat) {
			MCChatHomeScreen.actionMCChat(this, getClass().getName());
		} else if (menuItemId == R.id.menu_item_phone) {
			MCCallDialScreen
					.actionMCCallDialScreen(this, getClass().getName());
		} else if (menuItemId == R.id.menu_item_call_logs) {
			return;
		} else if (menuItemId == R.id.menu_item_my_meetings) {
			return;
		} else if(menuItemId == R.id.menu_item_oncall){
			MCOnCall.actionOnCall(this, getClass().getName());
		}else if (menuItemId == R.id.menu_item_patients) {
			MCPatientListScreen.actionPatientList(this, getClass().getName());
		} else if(menuItemId == R.id.menu_item_video_visit){
			// A role of "TCC STAFF", in any letter case, opens the staff video visit screen; any
			// other role, or a null role, opens the doctor screen.
			String userRole = MobileCare.getAppUser().getRole();
			if(userRole != null && userRole.equalsIgnoreCase("TCC STAFF")){
				MCVideoVisit.actionVideoVisit(this, getClass().getName());
			}else{
				MCVideoVisitDr.actionMCVideoVisitDr(this,getClass().getName());
			}
		}else if (menuItemId == R.id.menu_item_alerts) {
			MCAlertListScreen.actionMCAlert(this, getClass().getName());
		} else if (menuItemId == R.id.menu_item_personal_reach) {
			MCPersonalReach.actionMCPersonalReach(this, getClass().getName());
		}
		else if (menuItemId == R.id.menu_item_settings) {
		    MCSettings.actionSettings(this,getClass().getName());
		} else if (menuItemId == R.id.menu_item_logout) {
			MCUtil.logOut(this);
		} else if(menuItemId == R.id.menu_item_staff_assignment){
			MCStaffAssignment.actionMCStaffAssignment(this);
		}
		else if(menuItemId == R.id.menu_item_workflow){
			PatientListWithWorkFlowActivity.openActivity(this);
		}
	}
	/**
	 * The home menu is built before it is shown so it reflects the current state each time the
	 * sliding menu opens.
	 */
	private void displayHomeMenu() {
		setUpHomeMenu();
		showMenu();

	}

	@Override
	public void OnHeaderButtonTapped(int buttonId) {
		// The right-most header button swaps the contact list pane for the filter settings
		// fragment, with this activity receiving the filter callbacks; commitAllowingStateLoss
		// lets the swap go through even after the activity state has been saved.
		if(buttonId == R.id.ic_tablet_header_right_most){
			MCUtil.hideKeyboard(this, mLeftMenu);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			mContactFilterSetting = new MCContactFilterSetting();
			mContactFilterSetting.setOnContactFilterSetListener(this, null, 10);
			transaction.replace(R.id.frag_contact_list, mContactFilterSetting);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commitAllowingStateLoss();
		}else if(buttonId == R.id.ic_tablet_header_left){
			onBackPressed();
		}
	
	}

	/**
	 * The index is ignored; the contact pane is simply recreated from the shared dataBundle.
	 */
	@Override
	public void onPBContactSelected(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		transaction.replace(R.id.frag_contact_list, contactListFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The filter and index are not used here; setting a filter and closing the filter screen both
	 * return to the contact list.
	 */
	@Override
	public void onContactFilterSet(AddressbookSearchFilter filter, int index) {
		displayContactList();
	}

	@Override
	public void OnFilterClose() {
		displayContactList();
	}
	private void displayContactList(){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The flag is written into the shared bundle and is never cleared, so it stays true for
		// every contact list created afterwards.
		dataBundle.putBoolean("isFilterUpdate", true);
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		transaction.replace(R.id.frag_contact_list, contactListFragment);
		transaction.commit();
	}

	/**
	 * Only the frag_meeting container is searched, which exists in the meet-now layout; the
	 * instanceof test also rejects a null result, so a selection is ignored when that container
	 * holds no MeetNowFragment.
	 */
	@Override
	public void onInviteeSelected(Contact inviteeBean) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_meeting);
		if (fragment instanceof MeetNowFragment) {
			meetNowFragment = (MeetNowFragment) fragment;
			meetNowFragment.addInvitees(inviteeBean);
		}
		
	}

}
