/*
 * Tablet activity that shows a contact list pane beside an invitee pane for a meeting. The
 * launcher packs invitees, conference id and meeting time into an intent, and onCreate copies them
 * into one shared bundle. That bundle becomes the arguments of each fragment placed in
 * frag_contact_list (contact list or filter screen) and frag_meeting (invitee panel). Contacts
 * picked in the list are forwarded to the invitee panel, and header taps swap the list for the
 * filter screen and back. An embedded left menu and a sliding home menu share the status and
 * avatar display, refreshed by a listener registered only between onResume and onPause.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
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
import com.fenranex.aconyx.mc.view.fragments.AddInviteesFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.MCContactFilterSetting;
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

public class MCTAddInviteesContainer extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
        ContactListFragment.OnHeaderButtonTapListener, ContactListFragment.OnInviteeSelectedListener,
        OnContactFilterSetListener, MCContactFilterSetting.OnFilterCloseListener,
        MCContactFilterSetting.OnHeaderButtonTapListener {
	
	/**
	 * Entry point for this screen; the three extra keys must match the ones onCreate reads.
	 * FLAG_ACTIVITY_NEW_TASK lets the call work from a Context that is not an Activity.
	 */
	public static void actionAddInvitees(Context context, ParcelableMap<Contact> invitees, String conferenceId, long meetingTime){
		Intent intent = new Intent();
		intent.putExtra("invitees_map", invitees);
		intent.putExtra("conference_id", conferenceId);
		intent.putExtra("meeting_time", meetingTime);
		intent.setClass(context, MCTAddInviteesContainer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private ContactListFragment contactListFragment;
	private AddInviteesFragment addInviteeFragment;
	
	private MCContactFilterSetting mContactFilterSetting;
	private long meetingStartTime;
	private String conferenceId;
	
	 //Left menu components
    private RelativeLayout 	 mLeftMenu;
    private ImageView        mLeftMenuOnCallIcon;
    private ImageView        mLeftMenuStatusIcon;
    private ImageView        mLeftMenuProfIcon;
    private ListView      	 mLeftMenuListView;
    private MCLeftMenuAdapter mLeftMenuAdapter;  //Left menu Adapter
    /**
     * Created once on the first resume and reused, so each resume registers the same instance.
     */
    private LeftMenuRefreshListener mNotificationListener;
	/**
	 * Shared by every fragment this activity creates; the same Bundle object goes to each
	 * setArguments call.
	 */
	private Bundle dataBundle;
	private UserProfile userProfile;
	
	public MCTAddInviteesContainer() {
		super(R.menu.menu_home);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply the left menu views looked up below and the frag_contact_list and
		// frag_meeting containers.
		setContentView(R.layout.meet_now_container);
		
		mLeftMenu    			= (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
		mLeftMenuOnCallIcon     = (ImageView) findViewById(R.id.img_user_oncall_status);
		mLeftMenuStatusIcon     = (ImageView) findViewById(R.id.img_user_status);
		mLeftMenuProfIcon       = (ImageView) findViewById(R.id.ic_tablet_left_icon);
		mLeftMenuListView  		= (ListView)  findViewById(R.id.ic_tablet_left_menu_list);

		// Runs after the views are looked up, because prepareLeftMenu fills mLeftMenuListView and
		// setStatus writes the status icons.
		prepareMenu();
		prepareLeftMenu();
		
		dataBundle = new Bundle();
		// Every fragment built from this bundle sees the meeting contact type.
		dataBundle.putInt("contact_type", MCConstants.MY_MEETING_CONTACT);
		
		Intent intent = getIntent();
		// Each extra is optional: a missing conference id leaves conferenceId null, and a missing
		// meeting time leaves it at 0.
		if(intent.hasExtra("invitees_map")){
			ParcelableMap<Contact> inviteesMap = (ParcelableMap<Contact>)intent.getParcelableExtra("invitees_map");
			dataBundle.putParcelable("invitees_map", inviteesMap);
		}
		
		if(intent.hasExtra("conference_id")){
			this.conferenceId = intent.getStringExtra("conference_id");
		}
		
		if(intent.hasExtra("meeting_time")){
			this.meetingStartTime = intent.getLongExtra("meeting_time",0);
		}
		// These keys are written even when the extras were absent, so fragments always find them,
		// possibly holding null or 0.
		dataBundle.putString("conference_id", conferenceId);
		dataBundle.putInt("selectedId", R.id.my_favorite);
		dataBundle.putLong("meeting_time", meetingStartTime);
		
		FragmentManager fragManager = getSupportFragmentManager();
		// Fragments are built only on a fresh start; after recreation the fragment manager
		// restores them, and adding new ones would stack duplicates. The two fields then stay
		// null, which is why onInviteeSelected looks up its fragment by container id.
		if (savedInstanceState == null) {
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		fragTransaction.add(R.id.frag_contact_list, contactListFragment);
		
		addInviteeFragment = new AddInviteesFragment();
		addInviteeFragment.setArguments(dataBundle);
		fragTransaction.replace(R.id.frag_meeting, addInviteeFragment);
		
		fragTransaction.commit();
		} else if (fragManager.findFragmentById(R.id.frag_contact_list) instanceof MCContactFilterSetting) {
			// A restored filter screen has lost its listener; Done must still bring the list back.
			mContactFilterSetting = (MCContactFilterSetting) fragManager.findFragmentById(R.id.frag_contact_list);
			// Uses the same arguments as OnHeaderButtonTapped, so a restored filter screen behaves
			// like one opened by a tap.
			mContactFilterSetting.setOnContactFilterSetListener(this, null, 10);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(mNotificationListener == null)
			mNotificationListener = new LeftMenuRefreshListener();
		// The controller gets this listener only while the activity is in the foreground.
		MCController.getInstance().setNotificationListener(mNotificationListener);
	}

	@Override
	public void onPause() {
		// The listener removal that follows pairs with the registration in onResume, so menu
		// refreshes stop once the activity is paused.
		super.onPause();

		//Remove listener
		MCController.getInstance().removeNotificationListener();
	}
	
	/**
	 * Re-reads the app user on every call, so a refresh through LeftMenuRefreshListener also
	 * updates status, avatar and list. With no user, status and avatar are skipped but the list is
	 * still built.
	 */
	private void prepareLeftMenu(){
    	MCHomeMenuAdapter.MENU_SELECTED_ITEM 			=  13;
    	userProfile  				= MobileCare.getAppUser();
		
		if(userProfile != null) {
			setStatus(userProfile);
			setUserAvatar();
		}

		// Create adapter
		mLeftMenuAdapter  		  	= new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
		mLeftMenuListView.setAdapter(mLeftMenuAdapter);
		
		// Handle click events
		mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the tapped row to its menu item id and reuses the home menu dispatch,
				// without the toggle, since this list is not inside the sliding menu.
				onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id);
			}
		});
    }
	
	/**
	 * A non-null avatar file name is expected. An empty name gets a text drawable built from the
	 * formatted name; otherwise the downloader fills the icon from cache or database, with the
	 * avatar drawable as placeholder.
	 */
	private void setUserAvatar(){
		String userName = MCUtil.formatName(userProfile.getTitle(),
				userProfile.getFirstName(), userProfile.getLastName());
		if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
			mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, userName));

		} else {
			UserAvtarDownloader userAvatar = UserAvtarDownloader.getInstance();
			userAvatar.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
			userAvatar.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, userName, true);
		}
	}
	
	/**
	 * prepareLeftMenu touches views, so updateMenu posts it to the UI thread rather than running
	 * it on the caller's thread.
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
	
	/**
	 * Any status other than Available or Busy, including Away, shows the away icon. The
	 * telemedicine check runs last and overrides that choice, so a Busy user with telemedicine on
	 * shows the telemed icon.
	 */
	private void setStatus(UserProfile profile) {

		if (userProfile.isOnCall()) {
			mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
		} else {
			mLeftMenuOnCallIcon.setVisibility(View.GONE);
		}

		if (profile.getCurrentMCStatus().equals("Available")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
		} else if (profile.getCurrentMCStatus().equals("Busy")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
		} else if (profile.getCurrentMCStatus().equals("Away")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		} else {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		}
		if (profile.isTeleMedicineStatus()) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
		}
	}
	
	/**
	 * Sets up the left-side sliding home menu with full-screen swipe. Opening it hides the
	 * keyboard, loads and shows the home menu, then hides the embedded left menu so only one menu
	 * is visible. Closing it shows the embedded menu again and refreshes its status icons.
	 */
	private void prepareMenu(){
		MCHomeMenuAdapter.MENU_SELECTED_ITEM =  13;
		
		setOnHomeMenuItemClickListener(this);
		
	    SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				MCUtil.hideKeyboard(MCTAddInviteesContainer.this,mLeftMenu);
				displayHomeMenu();
				mLeftMenu.setVisibility(View.GONE);
			}
		});
		
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				mLeftMenu.setVisibility(View.VISIBLE);
				setStatus(userProfile);
			}
		});
	}

	/**
	 * Taps inside the sliding menu close it first, then navigate.
	 */
	@Override
	public void onHomeMenuItemClick(int menuId) {
		toggle();
		onHomeMenuItemSelected(menuId);
	}
	
	/**
	 * Each id opens its screen and passes this class name as the caller. Call logs and my meetings
	 * are ignored, and an unknown id only vibrates.
	 */
	public void onHomeMenuItemSelected(int menuId) {
		MCUtil.performClickVibrate();
		if (menuId ==  R.id.menu_item_home) {
			MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
		} else if (menuId == R.id.menu_item_contacts) {
			MCAllContact.actionMCAllContact(this, getClass().getName(), 0);
		} else if (menuId == R.id.menu_item_messages) {
			MCPagerListScreen.actionMCMessage(this, getClass().getName());
		} else if (menuId == R.id.menu_item_phone) {
			MCCallDialScreen.actionMCCallDialScreen(this, getClass().getName());
		} else if (menuId == R.id.menu_item_call_logs || menuId == R.id.menu_item_my_meetings) {
			// Do nothing. Prevent clicking on current Activity
		} else if (menuId == R.id.menu_item_oncall) {
			MCOnCall.actionOnCall(this, getClass().getName());
		} else if (menuId == R.id.menu_item_patients) {
			MCPatientListScreen.actionPatientList(this,getClass().getName());
		} else if (menuId == R.id.menu_item_video_visit) {
			// A role of TCC STAFF, in any case, opens the staff video visit screen; any other
			// role, or none, opens the doctor screen.
			UserProfile profile = MobileCare.getAppUser();
			 String userRole = profile.getRole();
			if (userRole != null && userRole.equalsIgnoreCase("TCC STAFF")) {
				MCVideoVisit.actionVideoVisit(this,getClass().getName());
			} else {
				MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
			}
		} else if (menuId == R.id.menu_item_alerts) {
			MCAlertListScreen.actionMCAlert(this,getClass().getName());
		} else if (menuId == R.id.menu_item_personal_reach) {
			MCPersonalReach.actionMCPersonalReach(this, getClass().getName());
		} else if (menuId == R.id.menu_item_chat) {
			MCChatHomeScreen.actionMCChat(this, getClass().getName());
		} else if (menuId == R.id.menu_item_settings) {
			MCSettings.actionSettings(this,getClass().getName());
		} else if (menuId == R.id.menu_item_logout) {
			MCUtil.logOut(this);
		} else if (menuId == R.id.menu_item_staff_assignment) {
			MCStaffAssignment.actionMCStaffAssignment(this);
		}  else if (menuId == R.id.menu_item_workflow) {
			PatientListWithWorkFlowActivity.openActivity(this);
		}
	}
	
	/**
	 * Menu contents are loaded before the menu is shown, so it never opens empty.
	 */
	private void displayHomeMenu() {

		//Load menu
		setUpHomeMenu();
		//Open home menu
		showMenu();
	}

	/**
	 * The right-most header button swaps the list pane for a filter screen built from the shared
	 * bundle. commitAllowingStateLoss means a tap that lands after state is saved does not throw.
	 * The left header button acts as Back.
	 */
	@Override
	public void OnHeaderButtonTapped(int buttonId) {
		if (buttonId == R.id.ic_tablet_header_right_most) {
			MCUtil.hideKeyboard(this, mLeftMenu);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			mContactFilterSetting = new MCContactFilterSetting();
			mContactFilterSetting.setArguments(dataBundle);
			mContactFilterSetting.setOnContactFilterSetListener(this, null,
					10);
			fragmentTransaction
					.replace(R.id.frag_contact_list, mContactFilterSetting);
			fragmentTransaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commitAllowingStateLoss();
		} else if(buttonId == R.id.ic_tablet_header_left){
			onBackPressed();
		}
	}

	/**
	 * Looks up the fragment in frag_meeting instead of trusting the field, which is null after
	 * recreation. If that pane holds anything else, the pick is dropped.
	 */
	@Override
	public void onInviteeSelected(Contact contact) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_meeting);
		
		if(fragment instanceof AddInviteesFragment){
			addInviteeFragment = (AddInviteesFragment) fragment;
			addInviteeFragment.addInvitees(contact);
		}
	}

	/**
	 * Closing the filter screen puts a fresh contact list back in its pane.
	 */
	@Override
	public void OnFilterClose() {
		displayContactList();
	}

	/**
	 * The new list is built from the same dataBundle, so filter and contactType are not read by
	 * this class.
	 */
	@Override
	public void onContactFilterSet(AddressbookSearchFilter filter, int contactType) {
		displayContactList();
	}
	
	/**
	 * Uses plain commit(), which throws if state has already been saved; onPBContactSelected does
	 * the same swap with commitAllowingStateLoss.
	 */
	private void displayContactList() {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		fragTransaction.replace(R.id.frag_contact_list, contactListFragment);
		fragTransaction.commit();
	}

	/**
	 * The id is not read; a fresh contact list replaces whatever fills the list pane.
	 */
	@Override
	public void onPBContactSelected(int id) {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		fragTransaction.replace(R.id.frag_contact_list, contactListFragment);
		fragTransaction.commitAllowingStateLoss();
		
	}

}
