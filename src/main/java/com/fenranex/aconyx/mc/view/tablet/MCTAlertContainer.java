/*
 * Runs the tablet alert screen as two panes: an alert list in frag_alert_list and a detail pane in
 * frag_alert_details, beside a left menu column and a sliding home menu. onCreate builds both
 * menus and then fills both panes in one transaction, passing the stored patient info when the
 * launching intent carries a patient_id. The fragments call back into the listener methods here,
 * which either replace the detail pane or stack patient, report and workflow fragments on top of
 * it with back-stack entries. Back presses and menu navigation first check whether a
 * QuestionListFragment is in the detail pane. The shared fragManager and transaction fields tie
 * the callbacks together, and fragManager is only set in onCreate.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCCallLogScreen;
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
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorGraphFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorTableFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorDetailsFragment;
import com.fenranex.aconyx.mc.view.fragments.AlertListFragment;
import com.fenranex.aconyx.mc.view.fragments.AlertScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientClinicalNotesFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingGroupFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingReportFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabHistoryFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientMedicationFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientVitalSignFragment;
import com.fenranex.aconyx.mc.view.fragments.VitalSignGraphFragment;
import com.fenranex.aconyx.mc.view.fragments.VitalSignTableFragment;
import com.fenranex.aconyx.mc.view.helper.MCAlertAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.data.WorkFlowRepository;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListFragment;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.WorkFlowFragment;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.WorkFlowPresenter;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.aconyx.mcf.workflow.WorkFlowAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Serves as the callback target for every listener interface it implements, so each fragment event
 * below ends up as a fragment transaction on the detail pane or as a launch of another screen.
 */
public class MCTAlertContainer extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
		AlertListFragment.OnHomeMenuUpdateListener, AlertListFragment.OnAlertSelectListener,
		AlertScreenFragment.OnUpdateAlertListener, MCAlertAdapter.AlertAttachmentClickListener,
		PatientListeners.OnPatientSelectedListener, PatientListeners.OnPatientHeaderTappedListener,
		PatientHomeFragment.OnAttachmentSelectedListener {
	/**
	 * Log tag, used only when fetching the alert patient from storage fails.
	 */
	private static final String TAG = "MCTAlertContainer";
	/**
	 * Assigned in onCreate and read by every pane-changing callback, so those callbacks must not
	 * run before onCreate.
	 */
	private FragmentManager fragManager;
	/**
	 * Overwritten with a fresh transaction each time a pane changes; it only ever holds the most
	 * recent one and is never reused after commit.
	 */
	private FragmentTransaction transaction;
	/**
	 * Created in onCreate; onBackPressed reads its searchItem to decide whether a back press stays
	 * inside the list.
	 */
	private AlertListFragment alertListFragment;
	/**
	 * Replaced with a new instance each time onAlertSelect accepts an alert.
	 */
	private AlertScreenFragment alertScreenFragment;
	/**
	 * Same object as the activity, used as the Context for toasts, strings and the patient-info
	 * lookup.
	 */
	Context context = this;

	// menu vars
	private MCLeftMenuAdapter mLeftMenuAdapter;
	/**
	 * Left menu list, given a new MCLeftMenuAdapter each time prepareLeftMenu runs.
	 */
	private ListView mLeftMenuListView;
	/**
	 * Shows the availability or telemedicine icon that setStatus picks.
	 */
	private ImageView mLeftMenuStatusIcon;
	/**
	 * Shows the user's avatar or an initials drawable that setUserAvatar picks.
	 */
	private ImageView mLeftMenuProfIcon;
	/**
	 * Shown only while the profile reports the user as on call.
	 */
	private ImageView mLeftMenuOnCallIcon;
	/**
	 * The left menu column; it is hidden while the sliding menu is open and shown again when the
	 * sliding menu closes.
	 */
	private RelativeLayout mLeftMenu;
	/**
	 * Loaded from MobileCare.getAppUser in prepareLeftMenu; setStatus reads its on-call flag even
	 * though it also takes a profile argument.
	 */
	private UserProfile userProfile;
	/**
	 * Created lazily on the first onResume and then reused, so the same listener object is
	 * registered on every resume.
	 */
	private LeftMenuRefreshListener mNotificationListener;
	/**
	 * Stays null on a fresh instance when the storage lookup throws, and is then passed to both
	 * fragments as a null parcelable.
	 */
	private EChartPatient mPatientInfo;

	/**
	 * Hands the home menu resource to the base left-menu activity.
	 */
	public MCTAlertContainer() {
		super(R.menu.menu_home);
	}

	/**
	 * Starts this screen for one patient; onCreate turns the patient_id extra into patient info
	 * for both panes.
	 */
	public static void actionViewTabAlerts(Context context, String patientID) {
		Intent intent = new Intent(context, MCTAlertContainer.class);
		intent.putExtra("patient_id", patientID);
		context.startActivity(intent);
	}

	// passing the intent extras to the class when it opens from notification
	public static Intent actionViewAlertsFromNotification(Context context, String patientID) {
		// Builds the intent but does not start it; onCreate later copies IS_FROM_NOTIFICATION into
		// the fragment arguments.
		Intent intent = new Intent(context, MCTAlertContainer.class);
		intent.putExtra("patient_id", patientID);
		intent.putExtra("IS_FROM_NOTIFICATION", true);
		return intent;
	}

	@Override
	public void onBackPressed() {
		// Despite its name, this holds whatever fragment is currently on top of the detail pane,
		// which may or may not be a QuestionListFragment.
		Fragment fragQuestionList = fragManager.findFragmentById(R.id.frag_alert_details);

		// First choice: with more than one back-stack entry and a question list on top, the
		// question list handles the back press itself and the activity does nothing more.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1
				&& (fragQuestionList != null && fragQuestionList instanceof QuestionListFragment)) {
			((QuestionListFragment) fragQuestionList).onBackPress();
		} else if (alertListFragment != null && !alertListFragment.searchItem.isVisible()) {
			// Second choice: when the list fragment's search item is hidden, the list goes back to
			// all alerts and the activity stays open.
			alertListFragment.goBackToAllAlertsList();
		} else {

			// With the alert detail itself showing, the home screen is launched, and then the
			// default back handling below still runs.
			if (fragQuestionList != null && (fragQuestionList instanceof AlertScreenFragment)) {
				MCUtil.showHomeScreen(this, getClass().getName());
			}
			if (fragQuestionList instanceof MicroBiologyFragment) {
				// MicroBiologyFragment gets the first chance: if its onBackPress returns true it
				// has consumed the press and this method returns; if false it is removed and the
				// default handling continues.
				if (!((MicroBiologyFragment) fragQuestionList).onBackPress()) {
					getSupportFragmentManager().beginTransaction().remove(fragQuestionList).commit();
				} else {
					return;
				}
			}

			// Default handling pops the latest back-stack entry, or finishes the activity when
			// there is none.
			super.onBackPressed();
		}

	}

	@Override
	public void onPatientHeaderTapped(String patientId, String patientMrn, boolean mCallAttachemnt, boolean patRecAttachment) {
		// Opens the patient home view over the detail pane for the tapped header, passing both
		// attachment flags.
		PatientHomeFragment phf = new PatientHomeFragment();
		Bundle argument = new Bundle();
		argument.putString("patient_id", patientId);
		argument.putString("patient_mrn", patientMrn);
		argument.putBoolean("call_attachment", mCallAttachemnt);
		argument.putBoolean("pat_rec_att",patRecAttachment);
		phf.setArguments(argument);

		transaction = fragManager.beginTransaction();
		// add rather than replace keeps the current detail fragment underneath, so popping this
		// entry shows it again.
		transaction.add(R.id.frag_alert_details, phf);

		// The back-stack entry lets a back press remove the patient home fragment.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_container);

		// These views must be found before prepareMenu and prepareLeftMenu run, because the menu
		// listeners and the left-menu setup use mLeftMenu and mLeftMenuListView.
		mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
		mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
		mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
		mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
		mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);

		prepareMenu();
		prepareLeftMenu();

		Intent intent = this.getIntent();
		// Stays null when there is no patient_id extra, in which case both fragments start with no
		// arguments.
		Bundle argument = null;

		// checking the intent hasExtra
		if (intent.hasExtra("patient_id")) {
			argument = new Bundle();
			// Marks that the screen was opened for a specific patient rather than from the menu.
			argument.putBoolean("msg_other_screen", true);
			try {
				// A storage failure is only logged; the fragments then receive null patient info
				// but the screen still opens.
				mPatientInfo = MobileCare.getMCStorage().fetchAlertPatientInfo(intent.getStringExtra("patient_id"));
			} catch (UnavailableStorageException e) {
				LogAdapter.debug(TAG, "fetchAlertPatientInfo->" + e.getMessage());
			}

			// fetching the notification bundle data
			if (intent.hasExtra("IS_FROM_NOTIFICATION"))
				argument.putBoolean("IS_FROM_NOTIFICATION", intent.getBooleanExtra("IS_FROM_NOTIFICATION", false));
			// Stored under patient_info, the same key onAlertSelect uses when it later replaces
			// the detail pane.
			argument.putParcelable("patient_info", mPatientInfo);
		}
		fragManager = getSupportFragmentManager();
		transaction = fragManager.beginTransaction();
		alertListFragment = new AlertListFragment();
		// The same Bundle instance is given to both the list and the detail fragment.
		alertListFragment.setArguments(argument);
		// replace, with no back-stack entry, so the initial panes are the base that back presses
		// eventually return to.
		transaction.replace(R.id.frag_alert_list, alertListFragment);

		alertScreenFragment = new AlertScreenFragment();
		alertScreenFragment.setArguments(argument);

		transaction.replace(R.id.frag_alert_details, alertScreenFragment);
		// A single commit fills both panes together.
		transaction.commit();

	}

	/**
	 * Registers for menu-refresh notifications only while the screen is in the foreground.
	 */
	public void onResume() {
		super.onResume();
		if (mNotificationListener == null)
			mNotificationListener = new LeftMenuRefreshListener();
		// Registered again on every resume because onPause removes it.
		MCController.getInstance().setNotificationListener(mNotificationListener);

	}

	public void onPause() {
		super.onPause();
		// Unregisters so the controller stops calling into a paused activity.
		MCController.getInstance().removeNotificationListener();

	}

	/**
	 * This method is used to set the user status icon.
	 */

	private void setStatus(UserProfile updUserProfile) {

		// The on-call icon comes from the userProfile field, not from the argument; every caller
		// in this class passes that field, so both sources agree.
		if (userProfile.isOnCall()) {
			mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
		} else {
			mLeftMenuOnCallIcon.setVisibility(View.GONE);
		}

		// Exact, case-sensitive string match: "Available" and "Busy" get their own icons, while
		// "Away" and any other value, such as "busy" in lowercase, get the away icon.
		if (updUserProfile.getCurrentMCStatus().equals("Available")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
		} else if (updUserProfile.getCurrentMCStatus().equals("Busy")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
		} else if (updUserProfile.getCurrentMCStatus().equals("Away")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		} else {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		}

		// Telemedicine status overrides whichever availability icon was just set.
		if (updUserProfile.isTeleMedicineStatus()) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
		}
	}

	/**
	 * This function sets home menu
	 */

	private void displayHomeMenu() {
		// Rebuilds the home menu before opening it, so it reflects current data each time.
		setUpHomeMenu();
		showMenu();
	}

	/**
	 * Refreshes both menus in place, without rebuilding their adapters, after the alert list
	 * reports a change.
	 */
	private void updateMenuList() {
		// homeMenuListView is inherited from the base activity and is null until the home menu has
		// been set up.
		if (homeMenuListView != null) {
			MCHomeMenuAdapter menuAdapter = (MCHomeMenuAdapter) homeMenuListView.getAdapter();
			// The cast assumes the home menu list always uses an MCHomeMenuAdapter.
			menuAdapter.notifyDataSetChanged();
		}

		if (mLeftMenuListView != null) {
			((MCLeftMenuAdapter) mLeftMenuListView.getAdapter()).notifyDataSetChanged();
		}
	}

	private void prepareMenu() {
		// MENU_SELECTED_ITEM is a static field, so this value applies to every menu adapter that
		// reads it, not only to this screen's menus.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 9;
		setOnHomeMenuItemClickListener(this);

		// Customize the SlidingMenu
		SlidingMenu menu = getSlidingMenu();
		// Left-side sliding menu that can be opened by a swipe anywhere on the screen.
		menu.setMode(SlidingMenu.LEFT);

		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// The behind width comes from a dimension resource, leaving that much of the content
		// visible while the menu is open.
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// The left column is hidden while the full home menu slides in, so the two menus
				// never show together.
				mLeftMenu.setVisibility(View.GONE);
				MCUtil.hideKeyboard(MCTAlertContainer.this, mLeftMenu);
				// The home menu is rebuilt each time it opens.
				displayHomeMenu();
			}
		});

		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
				// Restores the left column and refreshes its status icon, which may have changed
				// while the sliding menu was open.
				mLeftMenu.setVisibility(View.VISIBLE);
				setStatus(userProfile);

			}
		});
	}

	private void prepareLeftMenu() {
		// Repeats the selection marker from prepareMenu because this method also runs on its own
		// when the menu is refreshed.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 9;
		// The app user is read again on every call, so a refresh picks up profile changes.
		userProfile = MobileCare.getAppUser();
		// With no user, the status and avatar are skipped but the menu list is still built.
		if (userProfile != null) {
			setStatus(userProfile);
			setUserAvatar();
		}

		// A new adapter with a freshly fetched item list replaces the old one on every call.
		mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());

		mLeftMenuListView.setAdapter(mLeftMenuAdapter);

		mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selected menu item's id follows the same path as a home-menu choice, but
				// without toggling the sliding menu, which is closed here.
				onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id);
			}
		});
	}

	/**
	 * This method is used to set the user avatar on the left menu.
	 */

	private void setUserAvatar() {
		// Initials are computed on both paths: they are the drawable when there is no avatar file
		// and are passed to the downloader otherwise.
		String nameInitials = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());
		// An empty avatar file name means no image to fetch, so a text drawable of the initials is
		// shown instead.
		if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
			mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, nameInitials));
		} else {
			UserAvtarDownloader instance = UserAvtarDownloader.getInstance();
			// The placeholder is set on the shared downloader instance before the fetch.
			instance.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
			instance.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, nameInitials, true);
		}
	}

	@Override
	public void onHomeMenuUpdatListener() {
		// The alert list calls this after its counts change, so both menus are redrawn from their
		// current data.
		updateMenuList();
	}

	@Override
	public void onHeaderButtonTapListener(int viewId) {
		// Only the left header button reacts; other header buttons are ignored here.
		if (viewId == R.id.ic_tablet_header_left) {
			displayHomeMenu();
		}
	}

	@Override
	public void onHomeMenuItemClick(int id) {
		// First close the menu
		toggle();

		// Now process the click event
		onHomeMenuItemSelected(id);
	}

	/**
	 * The id is final because the dialog's YES listener reads it after this method has returned.
	 */
	public void onHomeMenuItemSelected(final int id) {
		// The vibration happens before any confirmation dialog, so it also occurs when the user
		// then answers NO.
		MCUtil.performClickVibrate();
		// A back stack with more than one entry is required before the question-list check is
		// made.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			Fragment fragQuestionList = getSupportFragmentManager().findFragmentById(R.id.frag_alert_details);
			QuestionListFragment mQuestionListFragment = (fragQuestionList instanceof QuestionListFragment) ? (QuestionListFragment) fragQuestionList : null;
			// An assessment in progress needs confirmation: YES dismisses the dialog and
			// navigates, NO only dismisses it and keeps the assessment.
			if (mQuestionListFragment != null) {
				AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.assessment_incomplete).setMessage(R.string.do_you_want_to_exit_assessment)
						.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								clickMenu(id);
							}
						}).setNegativeButton("NO", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				alert.show();
			} else {
				clickMenu(id);
			}
		} else {
			clickMenu(id);
		}
	}

	/**
	 * Maps each menu id to the launcher of its screen, passing this activity's class name to the
	 * launchers that take one; an id with no branch does nothing.
	 */
	private void clickMenu(int id) {
		if (id == R.id.menu_item_home) {
			MCHomeScreen.actionMCHomeScreen(this, this.getClass().getName(), false);

		} else if (id == R.id.menu_item_contacts) {
			MCAllContact.actionMCAllContact(this, this.getClass().getName(), 0);

		} else if (id == R.id.menu_item_ph_book_contacts) {
			MCAnyDocContact.actionMCAnyDocContact(this, this.getClass().getName(), 6);
		} else if (id == R.id.menu_item_messages) {
			MCPagerListScreen.actionMCMessage(this, this.getClass().getName());

		} else if (id == R.id.menu_item_chat) {
			MCChatHomeScreen.actionMCChat(this, this.getClass().getName());
		} else if (id == R.id.menu_item_phone) {
			MCCallDialScreen.actionMCCallDialScreen(this, this.getClass().getName());
		} else if (id == R.id.menu_item_call_logs) {
			MCCallLogScreen.actionMCCallLog(this, this.getClass().getName());
		} else if (id == R.id.menu_item_my_meetings) {
			MCMyMeetingsScreen.actionMyMeetings(this);
		} else if (id == R.id.menu_item_oncall) {
			MCOnCall.actionOnCall(this, this.getClass().getName());

		} else if (id == R.id.menu_item_patients) {
			MCPatientListScreen.actionPatientList(this, this.getClass().getName());
		} else if (id == R.id.menu_item_video_visit) {
			String userRole = MobileCare.getAppUser().getRole();

			// The role match ignores case, so "tcc staff" also opens MCVideoVisit; a null or any
			// other role opens MCVideoVisitDr.
			if (userRole != null && userRole.equalsIgnoreCase("TCC STAFF")) {
				MCVideoVisit.actionVideoVisit(this, this.getClass().getName());
			} else {
				MCVideoVisitDr.actionMCVideoVisitDr(this, this.getClass().getName());
			}
		} else if (id == R.id.menu_item_alerts) {
			MCAlertListScreen.actionMCAlert(this, this.getClass().getName());
		} else if (id == R.id.menu_item_personal_reach) {
			MCPersonalReach.actionMCPersonalReach(this, this.getClass().getName());
		} else if (id == R.id.menu_item_settings) {
			MCSettings.actionSettings(this, this.getClass().getName());
		} else if (id == R.id.menu_item_logout) {
			// Logout goes through MCUtil with this activity as its context.
			MCUtil.logOut(MCTAlertContainer.this);
		} else if (id == R.id.menu_item_staff_assignment) {
			MCStaffAssignment.actionMCStaffAssignment(this);
		} else if (id == R.id.menu_item_workflow) {
			PatientListWithWorkFlowActivity.openActivity(this);
		}
	}

	@Override
	public void onAlertSelect(EChartPatient alertPatientInfo) {
		// Skips a null alert, a null first name, or the placeholder row whose first name equals
		// the no-alerts label (ignoring case), so an empty list never opens a detail.
		if (alertPatientInfo != null && alertPatientInfo.getFirstName() != null
				&& !alertPatientInfo.getFirstName().equalsIgnoreCase(context.getString(R.string.lbl_no_alerts))) {
			// A new detail fragment is built for each selected alert instead of reusing the
			// existing one.
			alertScreenFragment = new AlertScreenFragment();

			Bundle argument = new Bundle();
			argument.putParcelable("patient_info", alertPatientInfo);
			alertScreenFragment.setArguments(argument);
			transaction = fragManager.beginTransaction();
			// replace without addToBackStack: choosing another alert swaps the detail pane, and
			// back does not return to the previous alert.
			transaction.replace(R.id.frag_alert_details, alertScreenFragment);
			transaction.commit();
		}

	}

	/**
	 * Intentionally empty; a cleared patient selection leaves both panes unchanged.
	 */
	@Override
	public void onPatientNotSelected() {
	}

	/**
	 * Bridges controller menu-refresh notifications to this activity while it is registered
	 * between onResume and onPause.
	 */
	public class LeftMenuRefreshListener extends MCViewListener {

		@Override
		public void updateMenu() {
			// runOnUiThread puts the rebuild on the UI thread whichever thread the controller
			// calls from, and runs it at once if it is already there.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					prepareLeftMenu();
				}
			});

		}
	}

	@Override
	public void onUpdateAlertListener() {
		// The list fragment is looked up in its container rather than through the field, so the
		// reload reaches whatever list is currently shown.
		Fragment fragment = fragManager.findFragmentById(R.id.frag_alert_list);
		if (fragment instanceof AlertListFragment)
			((AlertListFragment) fragment).populateAlerts();
		// The left menu is rebuilt after an alert update so the user's profile and menu reflect
		// the change.
		prepareLeftMenu();
	}

	@Override
	public void onAttachmentClick(EChartReportAttachment reportAttachment) {
		// Attachment clicks from the alert adapter go through the patient-link check in
		// openPatientReport.
		openPatientReport(reportAttachment);
	}

	@Override
	public void onPatientSelected(String patientId, String patientMrn, String patientName,boolean mCallAttachemnt, boolean patRecAttachment) {
		Bundle argument = new Bundle();
		argument.putString("patient_id", patientId);
		argument.putString("patient_mrn", patientMrn);

		PatientHomeFragment phf = new PatientHomeFragment();
		phf.setArguments(argument);

		transaction = fragManager.beginTransaction();
		// add with a back-stack entry, so back returns to the alert detail beneath.
		transaction.add(R.id.frag_alert_details, phf);
		transaction.addToBackStack(null);
		// commitAllowingStateLoss does not throw if the activity state is already saved, but the
		// transaction can then be lost when the state is restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onAttachmentSelectListener(EChartReportAttachment reportAttachment, boolean mCallAttachemnt,boolean patRecAttachment, int attachmentType, boolean hideClinicianInfo) {
		Bundle argument = new Bundle();
		Fragment fragment = null;
		switch (attachmentType) {
		case 2:
			fragment = new PatientDetailFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 3:
			fragment = new PatientVitalSignFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			// Vital-sign views (types 3, 4 and 12) and monitor views (15, 16 and 17) also receive
			// the device flag.
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);

			break;
		case 4:
			fragment = new VitalSignGraphFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 5:
			fragment = new PatientLabResultFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 6:
			fragment = new PatientLabResultDetailFragment();
			// Lab detail and lab history (types 6 and 7) also receive the lab result id.
			argument.putString("lab_result_id", reportAttachment.getLabResultId());
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 7:
			fragment = new PatientLabHistoryFragment();
			argument.putString("lab_result_id", reportAttachment.getLabResultId());
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 8:
			fragment = new PatientMedicationFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 9:
			fragment = new PatientClinicalNotesFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;

		case 10:
			fragment = new PatientImagingReportFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 11:
			fragment = new PatientImagingDetailFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			// Imaging detail also receives the report name, order type and order number taken from
			// the attachment.
			argument.putString("report_name", reportAttachment.getReportName());
			argument.putString("imaging_report_type", reportAttachment.getReportOrderType());
			argument.putString("imaging_report_no", reportAttachment.getReportOrderNumber());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 12:
			fragment = new VitalSignTableFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 13:
			fragment = new PatientImagingGroupFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			// For the imaging group, the report_name key carries the attachment's lab result id.
			argument.putString("report_name", reportAttachment.getLabResultId());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			break;
		case 15:
			fragment = new PatientMonitorDetailsFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			break;
		case 16:
			fragment = new MonitorGraphFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			break;
		case 17:
			fragment = new MonitorTableFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			break;
		// Types 20, 21 and 22 all open the same microbiology view, distinguished only by the
		// arguments taken from the attachment.
		case 20:
		case 21:
		case 22:
			fragment = new MicroBiologyFragment();
			argument.putString("patient_id", reportAttachment.getPatientId());
			argument.putString("patient_mrn", reportAttachment.getPatientMRN());
			argument.putBoolean("call_attachment", mCallAttachemnt);
			argument.putBoolean("KEY_HIDE_CLINICIAN", hideClinicianInfo);
			argument.putBoolean("pat_rec_att",patRecAttachment);
			argument.putString("device_flag", reportAttachment.getmVisiDevice());
			argument.putString("lab_result_id", reportAttachment.getLabResultId());
			fragment.setArguments(argument);
			break;
		}

		// Each opened fragment is stacked with a back-stack entry so back removes it; back presses
		// on MicroBiologyFragment first go through its own onBackPress.
		if (fragment != null) {
			fragment.setArguments(argument);
			transaction = fragManager.beginTransaction();
			transaction.add(R.id.frag_alert_details, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * open selected patient attachment
	 *
	 * @param attachment
	 */
	private void openPatientReport(EChartReportAttachment attachment) {
		// Reports open only when patient linking is enabled for the app user; otherwise a toast
		// explains and nothing changes.
		if (MobileCare.getAppUser().isPatientLinkEnabled()) {
			int reportId = 0;
			try {
				// The report id arrives as a string; a non-numeric or null value throws
				// NumberFormatException, which is logged and ends the method without any message
				// to the user.
				reportId = Integer.parseInt(attachment.getReportId());
			} catch (NumberFormatException e) {
				LogAdapter.trace("openPatientReport", e);
				return;
			}
			Fragment fragment = null;
			Bundle argument = new Bundle();
			// Unlike onAttachmentSelectListener, this switch sets no call_attachment, pat_rec_att
			// or KEY_HIDE_CLINICIAN flags except for microbiology, and it also handles id 1 by
			// opening the patient home view. An id with no case, such as 0, 14 or 18, opens
			// nothing.
			switch (reportId) {
			case 1:
				fragment = new PatientHomeFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 2:
				fragment = new PatientDetailFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 3:
				fragment = new PatientVitalSignFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("device_flag", attachment.getmVisiDevice());
				break;
			case 4:
				fragment = new VitalSignGraphFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("device_flag", attachment.getmVisiDevice());
				break;
			case 5:
				fragment = new PatientLabResultFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 6:
				// Id 6 is shared: a report name of "Monitor details", ignoring case, opens the
				// monitor details view; any other name, including null, opens the lab result
				// detail.
				if (attachment.getReportName() != null
						&& attachment.getReportName().equalsIgnoreCase("Monitor details")) {
					fragment = new PatientMonitorDetailsFragment();
					argument.putString("patient_id", attachment.getPatientId());
					argument.putString("patient_mrn", attachment.getPatientMRN());
					argument.putString("device_flag", attachment.getmVisiDevice());
					break;
				}
				fragment = new PatientLabResultDetailFragment();
				argument.putString("lab_result_id", attachment.getLabResultId());
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 7:
				fragment = new PatientLabHistoryFragment();
				argument.putString("lab_result_id", attachment.getLabResultId());
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 8:
				fragment = new PatientMedicationFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 9:
				fragment = new PatientClinicalNotesFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 10:
				fragment = new PatientImagingReportFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				break;
			case 11:
				fragment = new PatientImagingDetailFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				// Here report_name carries the lab result id rather than the report name.
				argument.putString("report_name", attachment.getLabResultId());
				argument.putString("imaging_report_type", attachment.getReportOrderType());
				argument.putString("imaging_report_no", attachment.getReportOrderNumber());
				break;
			case 12:
				fragment = new VitalSignTableFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("device_flag", attachment.getmVisiDevice());
				break;
			case 13:
				fragment = new PatientImagingGroupFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("report_name", attachment.getLabResultId());
				break;
			case 15:
				fragment = new PatientMonitorDetailsFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("device_flag", attachment.getmVisiDevice());
				break;
			case 16:
				fragment = new MonitorGraphFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("device_flag", attachment.getmVisiDevice());
				break;
			case 17:
				fragment = new MonitorTableFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				argument.putString("device_flag", attachment.getmVisiDevice());
				break;

			case 19:
				// Id 19 only proceeds when the workflow feature is both enabled and unexpired;
				// fragment stays null because the workflow view is built later in the callback
				// below.
				if (MCLicenseManager.isWorkFlowFeatureEnabled() && !MCLicenseManager.isWorkflowFeatureExpired()) {
					break;
				} else {
					// A disabled or expired workflow shows a toast and returns before any lookup.
					Toast.makeText(context, context.getString(R.string.workflow_disabled_msg), Toast.LENGTH_LONG).show();
					return;
				}

			case 20:
			case 21:
			case 22:
				fragment = new MicroBiologyFragment();
				argument.putString("patient_id", attachment.getPatientId());
				argument.putString("patient_mrn", attachment.getPatientMRN());
				// A microbiology report opened this way is always flagged as a call attachment and
				// never as a patient-record attachment.
				argument.putBoolean("call_attachment", true);
				argument.putBoolean("pat_rec_att",false);
				argument.putString("device_flag", attachment.getmVisiDevice());
				argument.putString("lab_result_id", attachment.getLabResultId());
				fragment.setArguments(argument);
				break;
			}
			// workflow attachments need the patient info fetched before the fragment opens
			if (reportId == 19) {
				// The workflow pane is built only inside the success callback; on failure the
				// error text is shown as a toast and the detail pane is left as it is.
				MCAlertAdapter.getPatientInfo(context, attachment, new MCAlertAdapter.OnPatientInfoRecievedListener() {
					@Override
					public void onSucess(EChartPatient mPatient) {
						Bundle argument = new Bundle();
						argument.putParcelable("patient_info", mPatient);
						WorkFlowFragment mWorkFlowFragment = new WorkFlowFragment();
						mWorkFlowFragment.setArguments(argument);
						transaction = fragManager.beginTransaction();
						transaction.add(R.id.frag_alert_details, mWorkFlowFragment);
						transaction.addToBackStack(null);
						// commitAllowingStateLoss is used because this callback is not tied to a
						// fixed lifecycle point and may run after the activity state has been
						// saved.
						transaction.commitAllowingStateLoss();

						//creating WorkFlowPresenter object
						WorkFlowAdapter workFlowAdapter = MCController.getInstance().getWorkFlowAdapter();
						// The repository gets null as its first argument plus the controller's
						// workflow adapter.
						WorkFlowRepository model = new WorkFlowRepository(null,workFlowAdapter);
						// The presenter is created with the same bundle and the new fragment, and
						// is not kept in any field here.
						new WorkFlowPresenter(argument, model, mWorkFlowFragment);
					}

					@Override
					public void onError(String error) {
						Toast.makeText(context, error, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				// Reached for every id except 19; a null fragment (unknown id) leaves the panes
				// unchanged.
				if (fragment != null) {
					fragment.setArguments(argument);
					transaction = fragManager.beginTransaction();
					transaction.add(R.id.frag_alert_details, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}

		} else {
			// Shown when patient linking is disabled, before the report id is even parsed.
			Toast.makeText(context, context.getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG).show();
		}
	}
}
