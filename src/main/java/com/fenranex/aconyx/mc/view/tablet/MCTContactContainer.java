/*
 * Runs a two-pane tablet contacts screen: a contact list fragment in frag_contact_list and a
 * details fragment in frag_contact_details, beside a fixed left panel and a sliding home menu. The
 * launching intent's extras become a shared bundle that is handed to every new list or filter
 * fragment, and the "contact_type" extra decides the menu's swipe mode, what the header's left
 * button does and whether the details pane is shown. The fragments call back through the listener
 * interfaces, and each callback swaps in a newly built list, details or filter fragment. While the
 * activity is resumed, a controller listener rebuilds the left panel on the UI thread whenever
 * updateMenu is called.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.ContactDetailsFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.MCContactFilterSetting;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnContactFilterSetListener;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Receives callbacks from its fragments and menus (header taps, contact selection, label changes,
 * filter set and close, home menu clicks) and answers each by replacing the fragment in one of the
 * two panes.
 */
public class MCTContactContainer extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
		ContactListFragment.OnHeaderButtonTapListener, OnContactFilterSetListener, ContactListFragment.OnContactSelectedListener, ContactDetailsFragment.OnLabelChangeListener, MCContactFilterSetting.OnFilterCloseListener, MCContactFilterSetting.OnHeaderButtonTapListener {
	/**
	 * Holds the intent extras, which are changed in place ("selectedId", "isFilterUpdate") before
	 * each reuse, so every later list or filter fragment sees the latest values.
	 */
	private Bundle dataBundle;
	/**
	 * Read from the "contact_type" extra; prepareMenu, OnHeaderButtonTapped and onCreate's pane
	 * hiding all branch on it.
	 */
	private int mContactType;
	private ContactListFragment contactListFragment;
	private ContactDetailsFragment contactDetailsFragment;
	private MCContactFilterSetting mContactFilterSetting;
	/**
	 * Created once in onResume and kept for later resumes; it is handed to the controller on
	 * resume and removed on pause.
	 */
	private LeftMenuRefreshListener mNotificationListener;
	private UserProfile userProfile;
	private MCLeftMenuAdapter mLeftMenuAdapter;
	private RelativeLayout mLeftMenu;
	private ImageView mLeftMenuOnCallIcon;
	private ImageView mLeftMenuStatusIcon;
	private ImageView mLeftMenuProfIcon;
	private ListView mLeftMenuListView;
	private TextView mAllAlertIcon;

	/**
	 * Passes the home menu resource to the base sliding-menu activity.
	 */
	public MCTContactContainer() {
		super(R.menu.menu_home);
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so back stack entries pushed by onContactSelected are not popped
		// here; back always goes to the home screen, with this class name passed to MCUtil.
		MCUtil.showHomeScreen(MCTContactContainer.this, this.getClass().getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_contact_screen);

		mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
		mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
		mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
		mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
		mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
		mAllAlertIcon = (TextView) findViewById(R.id.left_menu_all_count);

		// Runs after the findViewById calls above, because it writes to those views.
		prepareLeftMenu();

		dataBundle = getIntent().getExtras();
		// Presets the list's selected id to R.id.my_favorite in the extras before they reach the
		// list fragment.
		dataBundle.putInt("selectedId", R.id.my_favorite);
		mContactType = dataBundle.getInt("contact_type");
		// Needs mContactType already set, because the menu's swipe mode is chosen from it.
		prepareMenu();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		transaction.replace(R.id.frag_contact_list, contactListFragment);
		contactDetailsFragment = new ContactDetailsFragment();
		Bundle bundle = new Bundle();
		// placeholder contact, nothing selected yet
		Address address = new Address();
		// The "-1" user id is the value onContactSelected starts from and checks to give the
		// details fragment no arguments.
		address.setUserId("-1");
		bundle.putParcelable("user_details", address);
		bundle.putString("native_contact_id", null);
		bundle.putString("native_contact_name", null);
		bundle.putBoolean("native_is_sim_contact", false);
		bundle.putString("native_contact_no", null);
		bundle.putString("native_contact_no_type", null);

		contactDetailsFragment.setArguments(bundle);
		transaction.replace(R.id.frag_contact_details, contactDetailsFragment);
		transaction.commit();
		// For meeting contacts when the user is not logged in as a doctor, the details pane is
		// hidden, although its fragment is still committed.
		if (mContactType == MCConstants.MY_MEETING_CONTACT && !MCUtil.isLoginAsDoctor()) {
			findViewById(R.id.frag_contact_details).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the extras and contact type are refreshed; the menu swipe mode and the hidden
		// details pane are set in onCreate and keep the values chosen for the first intent.
		dataBundle = intent.getExtras();
		mContactType = dataBundle.getInt("contact_type");

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		transaction.add(R.id.frag_contact_list, contactListFragment);

		contactDetailsFragment = new ContactDetailsFragment();
		Bundle bundle = new Bundle();
		// placeholder contact, nothing selected yet
		Address address = new Address();
		address.setUserId("-1");
		bundle.putParcelable("user_details", address);
		bundle.putString("native_contact_id", null);
		bundle.putString("native_contact_name", null);
		bundle.putBoolean("native_is_sim_contact", false);
		bundle.putString("native_contact_no", null);
		bundle.putString("native_contact_no_type", null);

		contactDetailsFragment.setArguments(bundle);
		transaction.replace(R.id.frag_contact_details, contactDetailsFragment);
		transaction.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// register notification listener
		if (mNotificationListener == null) {
			mNotificationListener = new LeftMenuRefreshListener();
		}
		// Registered on every resume and removed in onPause, so updateMenu reaches this activity
		// only while it is in the foreground.
		MCController.getInstance().setNotificationListener(mNotificationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// un-register notification listener
		MCController.getInstance().removeNotificationListener();
	}

	/**
	 * Rebuilds the fixed left panel: on-call and status icons, avatar, notification badge and list
	 * adapter. Called from onCreate and again from LeftMenuRefreshListener.
	 */
	private void prepareLeftMenu() {
		// The selected item index is a static field on MCHomeMenuAdapter, so this setting is seen
		// by any code that reads it.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 2;

		//setting logged in user image
		userProfile = MobileCare.getAppUser();
		// With no app user, the status icons and avatar keep whatever the layout or an earlier
		// call left in them.
		if (userProfile != null) {
			setStatus(userProfile);
			setUserAvatar();
		}
		int mNotiCount = MCUtil.getAllNotifivationCount();
		// A count of zero or less hides the badge; a count of 3, for example, shows the text "3".
		if (mNotiCount > 0) {
			mAllAlertIcon.setVisibility(View.VISIBLE);
			mAllAlertIcon.setText(mNotiCount + "");
		} else {
			mAllAlertIcon.setVisibility(View.GONE);
		}
		mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
		mLeftMenuListView.setAdapter(mLeftMenuAdapter);
		mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MCUtil.performClickVibrate();
				// Each adapter item carries a menu item id, so a left-panel tap takes the same
				// route as a sliding-menu click, just without toggling the menu.
				onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id);
			}
		});
	}

	/**
	 * An empty avatar file name gets a drawable built from the formatted name; otherwise the
	 * downloader fills the image view from its cache or database, showing the avatar drawable as a
	 * placeholder until then.
	 */
	private void setUserAvatar() {
		String userName = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());
		String avatarFileName = userProfile.getAvtarFileName();
		if (avatarFileName.equalsIgnoreCase("")) {
			Drawable avatar = MCUtil.getReversedTextDrawable(this, userName);
			mLeftMenuProfIcon.setImageDrawable(avatar);
		} else {
			UserAvtarDownloader downloader = UserAvtarDownloader.getInstance();
			downloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
			downloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, userName, true);
		}
	}

	/**
	 * Both calls pass the userProfile field, so the on-call check on the field and the status
	 * checks on the parameter read the same profile.
	 */
	private void setStatus(UserProfile loggedInUserProfile) {
		if (userProfile.isOnCall()) {
			mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
		} else {
			mLeftMenuOnCallIcon.setVisibility(View.GONE);
		}
		//set status
		if (loggedInUserProfile.getCurrentMCStatus().equals("Available")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
		} else if (loggedInUserProfile.getCurrentMCStatus().equals("Busy")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
		} else if (loggedInUserProfile.getCurrentMCStatus().equals("Away")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		} else {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		}

		//set telemedically out and in
		if (loggedInUserProfile.isTeleMedicineStatus()) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
		}
	}

	private void prepareMenu() {
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 2;
		setOnHomeMenuItemClickListener(this);
		SlidingMenu menu = getSlidingMenu();

		// Only the all-contacts and phone-book types can swipe the menu open; every other type
		// uses TOUCHMODE_NONE.
		if (mContactType == MCConstants.All_CONTACT || mContactType == MCConstants.PHONE_BOOK_CONTACT) {
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);

		// While the sliding menu is open, the fixed left panel is hidden; onClosed shows it again
		// and refreshes the status icons from userProfile.
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				MCUtil.hideKeyboard(MCTContactContainer.this, mLeftMenu);
				displayHomeMenu();
				mLeftMenu.setVisibility(View.GONE);
			}
		});

		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				mLeftMenu.setVisibility(View.VISIBLE);
				setStatus(userProfile);
			}
		});
	}

	@Override
	public void onHomeMenuItemClick(int menuItemId) {
		// Toggles the sliding menu so it closes before navigation starts.
		toggle();
		onHomeMenuItemSelected(menuItemId);
	}

	/**
	 * Each recognised menu id starts its screen, usually passing this class name; an id with no
	 * matching branch does nothing.
	 */
	public void onHomeMenuItemSelected(int menuItemId) {
		if (menuItemId == R.id.menu_item_home) {
			MCHomeScreen.actionMCHomeScreen(MCTContactContainer.this, this.getClass().getName(), false);
		} else if (menuItemId == R.id.menu_item_contacts) {

		} else if (menuItemId == R.id.menu_item_ph_book_contacts) {
			MCAnyDocContact.actionMCAnyDocContact(MCTContactContainer.this, this.getClass().getName(), 6);
		} else if (menuItemId == R.id.menu_item_messages) {
			MCPagerListScreen.actionMCMessage(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_chat) {
			MCChatHomeScreen.actionMCChat(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_phone) {
			MCCallDialScreen.actionMCCallDialScreen(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_call_logs) {
		} else if (menuItemId == R.id.menu_item_my_meetings) {
			MCMyMeetingsScreen.actionMyMeetings(MCTContactContainer.this);
		} else if (menuItemId == R.id.menu_item_oncall) {
			MCOnCall.actionOnCall(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_patients) {
			MCPatientListScreen.actionPatientList(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_video_visit) {
			UserProfile user = MobileCare.getAppUser();
			String role = user.getRole();
			// The role is compared ignoring case; a null role, or any role other than "TCC STAFF",
			// opens the doctor video visit screen.
			if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
				MCVideoVisit.actionVideoVisit(MCTContactContainer.this, this.getClass().getName());
			} else {
				MCVideoVisitDr.actionMCVideoVisitDr(MCTContactContainer.this, this
						.getClass().getName());
			}

		} else if (menuItemId == R.id.menu_item_alerts) {
			MCAlertListScreen.actionMCAlert(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_personal_reach) {
			MCPersonalReach.actionMCPersonalReach(MCTContactContainer.this, this.getClass().getName());
		} else if (menuItemId == R.id.menu_item_settings) {
			MCSettings.actionSettings(MCTContactContainer.this, this
					.getClass().getName());
		} else if (menuItemId == R.id.menu_item_logout) {
			MCUtil.logOut(MCTContactContainer.this);
		} else if (menuItemId == R.id.menu_item_staff_assignment) {
			// finish comes before the staff assignment screen is started, so this activity does
			// not stay underneath it.
			finish();
			MCStaffAssignment.actionMCStaffAssignment(MCTContactContainer.this);
		} else if (menuItemId == R.id.menu_item_workflow) {
			PatientListWithWorkFlowActivity.openActivity(this);
		}
	}

	/**
	 * Fills the sliding home menu and then opens it; used by the menu's open listener and by the
	 * header's left button.
	 */
	private void displayHomeMenu() {
		setUpHomeMenu();
		showMenu();
	}

	/**
	 * The right-most header button puts the filter settings in the list pane; the left button's
	 * action depends on mContactType.
	 */
	@Override
	public void OnHeaderButtonTapped(int id) {
		if (id == R.id.ic_tablet_header_right_most) {
			MCUtil.hideKeyboard(this, mLeftMenu);
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction transaction = fManager.beginTransaction();
			mContactFilterSetting = new MCContactFilterSetting();
			// The filter fragment gets the same shared bundle and reports back through
			// onContactFilterSet and OnFilterClose, both of which rebuild the list.
			mContactFilterSetting.setArguments(dataBundle);
			mContactFilterSetting.setOnContactFilterSetListener(this, null, mContactType);
			transaction.replace(R.id.frag_contact_list, mContactFilterSetting);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// commitAllowingStateLoss lets the swap go through even after the activity state has
			// been saved, at the price of the change not being kept if the activity is later
			// restored.
			transaction.commitAllowingStateLoss();
		} else if (id == R.id.ic_tablet_header_left) {
			MCUtil.hideKeyboard(this, mLeftMenu);
			if (mContactType == MCConstants.All_CONTACT || mContactType == MCConstants.PHONE_BOOK_CONTACT) {
				displayHomeMenu();
			} else if (mContactType == MCConstants.CLINITIAN_CONTACT) {
				finish();
				SharedPreferences.Editor preferences = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
				preferences.remove("clinitian_data");
				preferences.commit();
			} else if (mContactType == MCConstants.OC_SCHEDULE_CONTACT) {
				finish();
				SharedPreferences.Editor preferences = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
				preferences.remove("oc_data");
				preferences.commit();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onPBContactSelected(int selectedId) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		transaction.replace(R.id.frag_contact_list, contactListFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onContactFilterSet(AddressbookSearchFilter mFilterAddressbook, int contactType) {
		displayContactList();
	}

	@Override
	public void onContactSelected(Address contact, String contactId, String contactName, boolean isSimContact, String contactNo, String contactNoType) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment listFragment = fragmentManager.findFragmentById(R.id.frag_contact_list);
		Fragment detailFragment = fragmentManager.findFragmentById(R.id.frag_contact_details);
		String selectUserId = "-1";
		if (detailFragment instanceof ContactDetailsFragment) {
			selectUserId = ((ContactDetailsFragment) detailFragment).getUserId();
		}
		if (contact != null && contact.getUserId() != null && !contact.getUserId().equals(selectUserId)) {
			selectUserId = contact.getUserId();
		}
		if (contactId != null) {
			selectUserId = contactId;
		}
		if (listFragment instanceof ContactListFragment) {
			((ContactListFragment) listFragment).setSelectedListItem(selectUserId);
		}

		contactDetailsFragment = new ContactDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("user_details", contact);
		bundle.putString("native_contact_id", contactId);
		bundle.putString("native_contact_name", contactName);
		bundle.putBoolean("native_is_sim_contact", isSimContact);
		bundle.putString("native_contact_no", contactNo);
		bundle.putString("native_contact_no_type", contactNoType);
		// A contact whose user id is "-1" gets a details fragment with no arguments; a null
		// contact still receives the full bundle.
		if (contact != null && "-1".equalsIgnoreCase(contact.getUserId())) {
			contactDetailsFragment.setArguments(null);
		} else {
			contactDetailsFragment.setArguments(bundle);
		}
		transaction.replace(R.id.frag_contact_details, contactDetailsFragment);
		// Each selection adds a back stack entry, even though onBackPressed goes home instead of
		// popping them.
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void OnLabelChange() {
		// When the list's search view holds a non-blank query, nothing is replaced, so the current
		// list and its search stay; otherwise the list is rebuilt with isFilterUpdate false and
		// the static ContactListFragment.selectedId.
		if (contactListFragment != null && contactListFragment.getSearchView() != null && !contactListFragment.getSearchView().getQuery().toString().trim().equalsIgnoreCase("")) {
		} else {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			contactListFragment = new ContactListFragment();
			dataBundle.putBoolean("isFilterUpdate", false);
			dataBundle.putInt("selectedId", ContactListFragment.selectedId);
			contactListFragment.setArguments(dataBundle);
			transaction.replace(R.id.frag_contact_list, contactListFragment);
			transaction.commit();
		}
	}

	@Override
	public void OnFilterClose() {
		displayContactList();
	}

	/**
	 * Sets "isFilterUpdate" to true in the shared bundle, where it stays until OnLabelChange sets
	 * it back to false, then replaces the list pane's fragment with a new list.
	 */
	private void displayContactList() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		dataBundle.putBoolean("isFilterUpdate", true);
		contactListFragment = new ContactListFragment();
		contactListFragment.setArguments(dataBundle);
		transaction.replace(R.id.frag_contact_list, contactListFragment);
		transaction.commit();
	}

	/**
	 * runOnUiThread runs prepareLeftMenu at once when updateMenu is already on the UI thread and
	 * posts it there otherwise, so the left panel's views are only touched from the UI thread.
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
}
