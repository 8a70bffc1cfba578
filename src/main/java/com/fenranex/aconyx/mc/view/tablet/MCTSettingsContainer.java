/*
 * Runs the tablet settings screen as an activity with two panes: the settings list on the left and
 * the selected setting's details on the right. Callbacks from the list and from the detail
 * fragments swap a new fragment into the details container with replace-and-commit transactions
 * that are never added to the back stack. Because of that, onBackPressed decides where to go by
 * the type of fragment now in the details pane. A narrow left menu strip shows the on-call icon,
 * the status icon and the avatar, and hides while the sliding menu is open. A controller
 * notification listener is registered in onResume and removed in onPause; through it the
 * controller rebuilds that strip on the UI thread.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.AboutFragment;
import com.fenranex.aconyx.mc.view.fragments.AlertFragment;
import com.fenranex.aconyx.mc.view.fragments.ChangePinFragment;
import com.fenranex.aconyx.mc.view.fragments.ChangePwdFragment;
import com.fenranex.aconyx.mc.view.fragments.DiagnoseFragment;
import com.fenranex.aconyx.mc.view.fragments.EditProfileFragment;
import com.fenranex.aconyx.mc.view.fragments.FeedbackFragment;
import com.fenranex.aconyx.mc.view.fragments.FlaggedPaitentFragment;
import com.fenranex.aconyx.mc.view.fragments.FlaggedPatientSearchFragment;
import com.fenranex.aconyx.mc.view.fragments.SettingsListFragment;
import com.fenranex.aconyx.mc.view.fragments.SoundFragment;
import com.fenranex.aconyx.mc.view.fragments.UserAccountFragment;
import com.fenranex.aconyx.mc.view.fragments.VideoSettingsFragment;
import com.fenranex.aconyx.mc.view.freemium.InviteUserFragment;
import com.fenranex.aconyx.mc.view.freemium.SalesSupportEmailFragment;
import com.fenranex.aconyx.mc.view.freemium.SupportOptionFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.menu.OnStatusChangeListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 
 * Tablet settings screen which hosts the settings list on the left and the
 * details of the selected setting on the right.
 * <p>
 * 
 */
public class MCTSettingsContainer extends BaseLeftMenuAppCompatActivity implements
		OnHomeMenuItemClickListener, SettingsListFragment.OnHeaderButtonClickListener,
		SettingsListFragment.OnSettingSelectedListener, UserAccountFragment.OnProfilePicUpdateListener,
		FlaggedPaitentFragment.OnFlaggedPatientSearchListener, FlaggedPatientSearchFragment.OnFlaggedSearchListener,
		OnStatusChangeListener, DiagnoseFragment.OnDiagnoseCancel, EditProfileFragment.OnHeaderBackListener,
		UserAccountFragment.OnEditProfileListener, AlertFragment.OnAlertSettingChangedListener,
		SoundFragment.OnSoundSettingChangedListener {

	/**
	 * Assigned when back is pressed on the flagged list or when returning from search; used only
	 * to call confirmSaveFlaggedPatient.
	 */
	private FlaggedPaitentFragment flaggedPatientFragment;
	private FlaggedPatientSearchFragment flaggedSearchPatientFragment;

	/**
	 * Created on first launch, or looked up from the restored fragment manager; onDiagnoseCancel
	 * calls it directly.
	 */
	private SettingsListFragment settingListFragment;
	/**
	 * On restore this is reassigned only when the details pane holds a UserAccountFragment, so
	 * after recreation it can keep its old or null value.
	 */
	private UserAccountFragment userAccountFragment;

	private MCLeftMenuAdapter mLeftMenuAdapter;
	private ListView mLeftMenuListView;
	private ImageView mLeftMenuOnCallIcon;
	private ImageView mLeftMenuStatusIcon;
	private ImageView mLeftMenuProfIcon;
	/**
	 * Hidden while the sliding menu is open and shown again when it closes, so the strip does not
	 * show under the menu.
	 */
	private RelativeLayout mLeftMenu;
	
	/**
	 * Taken from MobileCare.getAppUser in prepareLeftMenu and read by setStatus and setUserAvatar,
	 * so prepareLeftMenu must run before either of them.
	 */
	private UserProfile userProfile;
	private LeftMenuRefreshListener mNotificationListener;
	/**
	 * Chooses what back does on the alert pane: when true it saves; when false it leaves to the
	 * home screen.
	 */
	private boolean isAlertSettingChanged = false;
	/**
	 * Sticky: once a sound callback reports a change it stays true, until a callback arrives while
	 * isFromsave is true.
	 */
	private boolean mSoundIsChanged = false;
	/**
	 * Set by onSaveButtonPressedListener; while true, every sound-change callback resets
	 * mSoundIsChanged to false.
	 */
	private boolean isFromsave;

	public MCTSettingsContainer() {
		super(R.menu.menu_home);
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The views must be looked up before prepareLeftMenu runs, because it writes to the list
		// view and to the icons straight away.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_screen);
		mLeftMenu = findViewById(R.id.mc_left_menu_layout);
		mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
		mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
		mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
		mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
		// prepareLeftMenu comes first so that userProfile is set before any sliding-menu close
		// callback set up by prepareMenu can call setStatus.
		prepareLeftMenu();
		prepareMenu();

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Fragments are created only on first launch. On recreation the fragment manager restores
		// them itself, and replacing them again would discard their restored state.
		if (savedInstanceState == null) {

			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			settingListFragment = new SettingsListFragment();
			transaction
					.replace(R.id.frag_setting_list, settingListFragment);
			userAccountFragment = new UserAccountFragment();
			transaction
					.replace(R.id.frag_setting_details, userAccountFragment);
			// One transaction holds both replacements, so the list and the account pane appear
			// together.
			transaction.commit();

		} else {
			// After recreation the fields are re-bound to the fragments the system restored
			// instead of to new instances.
			settingListFragment = (SettingsListFragment) fragmentManager
					.findFragmentById(R.id.frag_setting_list);
			Fragment fragmentDetails = fragmentManager
					.findFragmentById(R.id.frag_setting_details);
			if (fragmentDetails instanceof UserAccountFragment) {
				userAccountFragment = (UserAccountFragment) fragmentDetails;

			} 

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// One listener instance is kept across pause and resume cycles, and the controller
		// receives it again on each resume.
		if (mNotificationListener == null) {
			mNotificationListener = new LeftMenuRefreshListener();
		}
		// It is registered here and removed in onPause, so menu updates reach this screen only
		// while it is in the foreground.
		MCController.getInstance().setNotificationListener(
				mNotificationListener);

	}

	@Override
	public void onPause() {
		super.onPause();
		MCController.getInstance().removeNotificationListener();
	}

	/**
	 * Callers pass userProfile; the on-call check reads that field directly and the status checks
	 * read the parameter. Matching is case-sensitive, so "Busy" selects the busy icon, while
	 * "busy" or any other unknown text falls through to the away icon.
	 */
	private void setStatus(UserProfile appUser) {

		// MC Icon
		if (userProfile.isOnCall()) // OnCall
			mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
		else
			mLeftMenuOnCallIcon.setVisibility(View.GONE);
		// Status Icon
		if (appUser.getCurrentMCStatus().equals(
				"Available")) { // Available
			mLeftMenuStatusIcon
					.setImageResource(R.drawable.ic_status_available);
		} else if (appUser.getCurrentMCStatus().equals(
				"Busy")) { // Busy
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
		} else if (appUser.getCurrentMCStatus().equals("Away")) { // Away
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		} else { // Away
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		}
		// Telemed status overrides the other status icons
		if (appUser.isTeleMedicineStatus()) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
		}
	}

	/**
	 * Initialize and prepare Screen menu which will slide under action bar.
	 * <p>
	 * This menu is derived from framework SlidingMenu library.
	 * 
	 * @see SlidingMenu
	 */
	private void prepareMenu() {
		// The shared static selection value is set to 10 before the menu is built; prepareLeftMenu
		// sets it again on every rebuild.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 10;
		setOnHomeMenuItemClickListener(this);
		setOnStatusChangeListener(this);
		final SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
		// On open, the keyboard is hidden, the home menu contents are rebuilt and then slid in,
		// and the left strip is hidden.
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				MCUtil.hideKeyboard(MCTSettingsContainer.this, mLeftMenu);
				displayHomeMenu();
				mLeftMenu.setVisibility(View.GONE);
			}
		});
		
		// On close, the strip is shown again and its status icons are redrawn from userProfile,
		// which may have been replaced by a rebuild while the menu was open.
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				mLeftMenu.setVisibility(View.VISIBLE);
				setStatus(userProfile);
				
			}
		});
	}

	/**
	 * Prepare Menu list adapter and set it to the list view.
	 */
	private void prepareLeftMenu() {
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 10;
		// The profile is fetched again on each rebuild, so an update from the controller shows the
		// current app user.
		userProfile = MobileCare.getAppUser();
		// With no app user the icons are left as they are, but the menu list is still built.
		if (userProfile != null) {
			setStatus(userProfile);
			setUserAvatar();
		}

		mLeftMenuAdapter = new MCLeftMenuAdapter(this,
				MCUtil.getLeftMenuListItem());
		mLeftMenuListView.setAdapter(mLeftMenuAdapter);
		// Clicks on the strip go straight to onHomeMenuItemSelected without the toggle() that
		// onHomeMenuItemClick does.
		mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MCHomeMenuAdapter.MCMenuItem item = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter
						.getItem(position);
				onHomeMenuItemSelected(item.id);
			}
		});
	}

	/**
	 * Detail screens are swapped without a back stack, so back is resolved by the type of fragment
	 * in the details pane. The transaction begun here is committed only in the account sub-screen
	 * branch.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Fragment fragmentDetails = fragmentManager
				.findFragmentById(R.id.frag_setting_details);

		if (fragmentDetails instanceof UserAccountFragment
				|| fragmentDetails instanceof FeedbackFragment
				|| fragmentDetails instanceof DiagnoseFragment
				|| fragmentDetails instanceof AboutFragment) {
			if(fragmentDetails instanceof DiagnoseFragment){
				DiagnoseFragment diagnoseFragment = (DiagnoseFragment) fragmentDetails;
				// While the diagnose button still reads the submit string (compared
				// case-insensitively), back returns the fragment to its scroll view. In any other
				// state it leaves the screen.
				if(diagnoseFragment.submitBtn.getText().toString().equalsIgnoreCase(getString(R.string.submit))){
					diagnoseFragment.showScrollView();
				}else{
					MCUtil.showHomeScreen(this, getClass().getName());
				}
			}else{
				MCUtil.showHomeScreen(this, getClass().getName());
			}
		} else if (fragmentDetails instanceof EditProfileFragment
				|| fragmentDetails instanceof ChangePinFragment
				|| fragmentDetails instanceof ChangePwdFragment) {

			// Edit profile, change PIN and change password are all sub-screens of the account
			// pane, so back rebuilds a fresh UserAccountFragment in their place.
			UserAccountFragment userfragment = new UserAccountFragment();
			transaction.replace(R.id.frag_setting_details, userfragment);
			transaction.commit();
		} 
		else if(fragmentDetails instanceof FlaggedPatientSearchFragment)
		{
			// For both flagged-patient screens, back is handed to the fragment, which asks whether
			// to save before it goes anywhere.
			flaggedSearchPatientFragment = (FlaggedPatientSearchFragment) fragmentDetails;
			flaggedSearchPatientFragment.confirmSaveFlaggedPatient();
		}
		else if(fragmentDetails instanceof FlaggedPaitentFragment)
		{
			flaggedPatientFragment = (FlaggedPaitentFragment) fragmentDetails;
			flaggedPatientFragment.confirmSaveFlaggedPatient();
		}
		else if(fragmentDetails instanceof AlertFragment){

				// Back saves the alert settings only if the fragment reported a change through
				// onAlertSettingChangedListener.
				if(isAlertSettingChanged){
					AlertFragment alertFragment = (AlertFragment) fragmentDetails;
					alertFragment.saveSoundProfileAlert();
				}else{
					MCUtil.showHomeScreen(this, getClass().getName());
				}
		}else if(fragmentDetails instanceof SoundFragment){
			// Back saves the sound profile only if a change is still recorded after the isFromsave
			// reset in onSoundSettingChangedListener.
			if(mSoundIsChanged){
				SoundFragment soundFragment = (SoundFragment) fragmentDetails;
				soundFragment.saveSoundProfileAlert();
			}else{
				MCUtil.showHomeScreen(this, getClass().getName());
			}
		}
		
		else if(fragmentDetails instanceof SalesSupportEmailFragment){
			// This pane pops the support fragment manager's back stack instead of leaving the
			// screen.
			getSupportFragmentManager().popBackStack();
		}else {
			// Every other pane, such as video settings, invite, support or an empty container,
			// leads to the home screen.
			MCUtil.showHomeScreen(this, getClass().getName());
		}

	}

	@Override
	public void onHomeMenuItemClick(int itemId) {
		// toggle() closes the sliding menu before navigating, because this path is reached from
		// inside the open menu.
		toggle();
		onHomeMenuItemSelected(itemId);
	}

	public void onHomeMenuItemSelected(int itemId) {
		
		// The click vibration fires for every id, including call logs and settings, which then do
		// nothing.
		MCUtil.performClickVibrate();
		if (itemId == R.id.menu_item_home) {
			MCHomeScreen.actionMCHomeScreen(this, this.getClass().getName(), false);

		} else if (itemId == R.id.menu_item_contacts) {
			MCAllContact.actionMCAllContact(this, this.getClass().getName(), 0);
		} else if (itemId == R.id.menu_item_ph_book_contacts) {
			MCAnyDocContact
					.actionMCAnyDocContact(this, this.getClass().getName(), 6);
		} else if (itemId == R.id.menu_item_messages) {
			MCPagerListScreen.actionMCMessage(this, this.getClass().getName());
		} else if (itemId == R.id.menu_item_chat) {
			MCChatHomeScreen.actionMCChat(this, this.getClass().getName());
		} else if (itemId == R.id.menu_item_phone) {
			MCCallDialScreen.actionMCCallDialScreen(this, this.getClass()
					.getName());
		} else if (itemId == R.id.menu_item_call_logs) {
			// No action for call logs
		} else if (itemId == R.id.menu_item_my_meetings) {
			MCMyMeetingsScreen.actionMyMeetings(this);
		} else if (itemId == R.id.menu_item_oncall) {
			MCOnCall.actionOnCall(this, this.getClass().getName());
		} else if (itemId == R.id.menu_item_patients) {
			MCPatientListScreen.actionPatientList(this, this.getClass()
					.getName());
		} else if (itemId == R.id.menu_item_video_visit) {
			// A role matching "TCC STAFF" in any letter case opens MCVideoVisit. A null or any
			// other role opens MCVideoVisitDr.
			String role = MobileCare.getAppUser().getRole();

			if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
				MCVideoVisit.actionVideoVisit(this, this.getClass().getName());
			} else {
				MCVideoVisitDr.actionMCVideoVisitDr(this,this.getClass().getName());
			}

		} else if (itemId == R.id.menu_item_alerts) {
			MCAlertListScreen.actionMCAlert(this, this.getClass().getName());
		} else if (itemId == R.id.menu_item_personal_reach) {
			MCPersonalReach.actionMCPersonalReach(this, this.getClass()
					.getName());
		} else if (itemId == R.id.menu_item_settings) {
			// Already on the settings screen
		} else if (itemId == R.id.menu_item_logout) {
			MCUtil.logOut(this);
		} 
		else if(itemId == R.id.menu_item_staff_assignment)
		{
			MCStaffAssignment.actionMCStaffAssignment(this); 
		}
		else if(itemId == R.id.menu_item_workflow)
		{
			PatientListWithWorkFlowActivity.openActivity(this);
		}
	}

	@Override
	public void onSettingSelectedListener(int id) {
		// The ids come from SettingsListFragment. Any id without a case, such as 8, falls to
		// default and leaves the details pane as it is.
		switch (id) {
		case 1: // status
			UserAccountFragment userfragment = new UserAccountFragment();
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.frag_setting_details, userfragment);
			transaction.commit();

			break;
		case 2: // alert
			AlertFragment alertFragment = new AlertFragment();
			FragmentManager managerAlert = getSupportFragmentManager();
			FragmentTransaction transactionAlert = managerAlert
					.beginTransaction();
			transactionAlert.replace(R.id.frag_setting_details, alertFragment);
			transactionAlert.commit();
			break;
		case 3: // diagnose
			// Diagnostics are refused during a call. The toast names the unify app when the app
			// mode is 1 or the mixed flag is set, and names the mc app otherwise.
			if (MCController.getInstance().isCallMode()) {
				int appMode = MobileCare.getAppMode();
				if (appMode == 1 || MobileCare.isMCUnifyMixed()) {
					Toast.makeText(
							this,
							getString(R.string.diagnostic_error_already_in_call,
									getString(R.string.unify_app_name)),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							this,
							getString(R.string.diagnostic_error_already_in_call,
									getString(R.string.mc_app_name)),
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Diagnostics, feedback and the tutorial all check storage permission first. A
				// rejection does nothing, so the current details pane stays.
				PermissionHelper.checkStoragePermission(MCTSettingsContainer.this,new PermissionHelper.MCPermissionListener() {

					@Override
					public void onPermissionReject() {
					}

					@Override
					public void onPermissionGranted() {
						// This commit runs inside the permission callback, so the pane changes
						// only once the grant has been reported.
						FragmentTransaction trasaction = getSupportFragmentManager()
								.beginTransaction();
						trasaction.replace(R.id.frag_setting_details, new DiagnoseFragment());
						trasaction.commit();

					}
				});
			}
			break;
		case 4: // video settings
			FragmentTransaction vfragTransaction = getSupportFragmentManager().beginTransaction();
			vfragTransaction.replace(R.id.frag_setting_details, new VideoSettingsFragment());
			vfragTransaction.commit();
		break;
		case 5: // feedback
			 PermissionHelper.checkStoragePermission( MCTSettingsContainer.this, new PermissionHelper.MCPermissionListener() {
				
				@Override
				public void onPermissionReject() {
				}
				
				@Override
				public void onPermissionGranted() {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.frag_setting_details, new FeedbackFragment());
					transaction.commit();
				}
			});
			
			break;
		case 6: // sound profile
			FragmentTransaction soundFragTransaction = getSupportFragmentManager().beginTransaction();
			soundFragTransaction.replace(R.id.frag_setting_details, new SoundFragment());
			soundFragTransaction.commit();
			break;
		case 7: // flagged patients
			FragmentTransaction transactionFlag = getSupportFragmentManager().beginTransaction();
			transactionFlag.replace(R.id.frag_setting_details, new FlaggedPaitentFragment());
			transactionFlag.commit();
			break;
		case 9: // get started tutorial
			PermissionHelper.checkStoragePermission( MCTSettingsContainer.this, new PermissionHelper.MCPermissionListener() {
				
				@Override
				public void onPermissionReject() {
				}
				
				@Override
				public void onPermissionGranted() {
					// The tutorial is opened by the static helper on SettingsListFragment instead
					// of being placed in the details pane.
					SettingsListFragment.showTutorialFile(MCTSettingsContainer.this);
				}
			});
			break;
		case 10: // about
			getSupportFragmentManager().beginTransaction().replace
			(R.id.frag_setting_details, new AboutFragment()).commit();
		break;
		case 11: // invite user
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_setting_details, new InviteUserFragment()).commit();
		break;
		case 12: // help and support
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_setting_details, new SupportOptionFragment()).commit();
		break;
		case 13: // video tutorial
			// The video tutorial opens through MCUtil instead of a transaction, leaving the
			// details pane unchanged.
			MCUtil.displaySupportVideoActivity(this);
		break;
		
		default:
			break;
		}

	}

	/**
	 * The search text is passed to the new fragment as arguments under the "search_text" key, and
	 * the search fragment replaces the flagged list in the details pane.
	 */
	@Override
	public void onFlaggedPatientSearchListener(String facltyTxt) {
		Bundle bundle = new Bundle();
		bundle.putString("search_text", facltyTxt);
		FragmentTransaction transactionFlag = getSupportFragmentManager()
				.beginTransaction();
		flaggedSearchPatientFragment = new FlaggedPatientSearchFragment();
		flaggedSearchPatientFragment.setArguments(bundle);
		transactionFlag.replace(R.id.frag_setting_details,
				flaggedSearchPatientFragment);
		transactionFlag.commit();
	}

	@Override
	public void onBackFlaggedSearchListener() {
		FragmentTransaction transactionFlag = getSupportFragmentManager()
				.beginTransaction();
		// Leaving search always builds a new flagged list fragment instead of restoring the
		// previous one.
		flaggedPatientFragment = new FlaggedPaitentFragment();
		transactionFlag.replace(R.id.frag_setting_details,
				flaggedPatientFragment);
		transactionFlag.commit();

	}

	@Override
	public void onDiagnoseCancel() {
		// Position 0 in the list is reset to match the account pane shown in its place, so the
		// highlighted row agrees with the details.
		settingListFragment.setSelectedPosition(0);
		UserAccountFragment userAccountFragment = new UserAccountFragment();
		FragmentTransaction trasaction = getSupportFragmentManager()
				.beginTransaction();
		trasaction.replace(R.id.frag_setting_details, userAccountFragment);
		trasaction.commit();

	}

	@Override
	public void onEditProfileListener() {
		EditProfileFragment editProfileFragment = new EditProfileFragment();
		FragmentTransaction trasaction = getSupportFragmentManager()
				.beginTransaction();
		trasaction.replace(R.id.frag_setting_details, editProfileFragment);
		trasaction.commit();
	}

	@Override
	public void onHeaderBackPressed() {
		// Unlike onDiagnoseCancel, this updates the userAccountFragment field to the new instance.
		userAccountFragment = new UserAccountFragment();
		FragmentTransaction trasaction = getSupportFragmentManager()
				.beginTransaction();
		trasaction.replace(R.id.frag_setting_details, userAccountFragment);
		trasaction.commit();

	}

	@Override
	public void onChangedPwdListener() {
		ChangePwdFragment changedPasswordFragment = new ChangePwdFragment();
		FragmentTransaction trasaction = getSupportFragmentManager()
				.beginTransaction();
		trasaction.replace(R.id.frag_setting_details, changedPasswordFragment);
		trasaction.commit();

	}

	@Override
	public void onChangedPasscode() {
		ChangePinFragment changePinFragment = new ChangePinFragment();
		FragmentTransaction trasaction = getSupportFragmentManager()
				.beginTransaction();
		trasaction.replace(R.id.frag_setting_details, changePinFragment);
		trasaction.commit();

	}

	@Override
	public void onHeaderButtonClikListener(int viewId) {
		// Only the left header button is handled; it slides in the home menu, and every other view
		// id is ignored.
		if (viewId == R.id.ic_tablet_header_left) {
			displayHomeMenu();
		}
	}

	private void displayHomeMenu() {
		// The menu contents are set up before showMenu so that the menu slides in with current
		// items.
		setUpHomeMenu();
		showMenu();
	}

	@Override
	public void onProfilePicUpdateListener() {
		setUserAvatar();
	}

	private void setUserAvatar() {

		String fullName = MCUtil.formatName(userProfile.getTitle(),
				userProfile.getFirstName(), userProfile.getLastName());
		// An empty avatar file name gives a drawable built from the formatted full name. Any other
		// name makes the downloader fill the icon from its cache or the database.
		if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
			Drawable mDrawable = MCUtil.getReversedTextDrawable(this, fullName);
			mLeftMenuProfIcon.setImageDrawable(mDrawable);

		} else {
			UserAvtarDownloader mDownloader = UserAvtarDownloader.getInstance();
			// The placeholder bitmap is set on the shared downloader instance before each fetch.
			mDownloader.setPlaceholder(BitmapFactory.decodeResource(
					MobileCare.app.getResources(), R.drawable.avatar));
			mDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(),
					mLeftMenuProfIcon, fullName, true);

		}

	}

	@Override
	public void onStatusChange(boolean isChanged) {
		// Only an account pane that is currently showing is refreshed with the app user; any other
		// pane is left as it is.
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.frag_setting_details);
		if (fragment instanceof UserAccountFragment) {
			((UserAccountFragment) fragment).setAccountValue(MobileCare
					.getAppUser());
		}

	}

	@Override
	public void onAlertSettingChangedListener(boolean isAlertSettingChanged) {
		// The flag is overwritten, not accumulated, so a later false report makes back skip the
		// save.
		this.isAlertSettingChanged = isAlertSettingChanged;
	}

	@Override
	public void onSoundSettingChangedListener(boolean isChanged) {
		// Worked example: callbacks of true then false leave the flag true. If isFromsave is true,
		// the flag becomes false whatever was passed in.
		this.mSoundIsChanged = mSoundIsChanged || isChanged;
		if(isFromsave ){
			this.mSoundIsChanged = false;
		}
		
		
	}
	
	@Override
	public void onSaveButtonPressedListener  (boolean isCLicked)
	{
		// The value stays in effect until the next call; while it is true,
		// onSoundSettingChangedListener keeps clearing mSoundIsChanged.
		this.isFromsave = isCLicked;
	}
	
	/*
	 * Rebuilds the left menu when the controller requests a menu update.
	 */
	public class LeftMenuRefreshListener extends MCViewListener {
		@Override
		public void updateMenu() {
			// The rebuild is posted to the UI thread, so prepareLeftMenu touches views on the main
			// thread whatever thread the controller calls from.
			MCTSettingsContainer.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prepareLeftMenu();
				}
			});
		}
	}

}
