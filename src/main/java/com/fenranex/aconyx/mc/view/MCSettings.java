/*
 * Shows the settings list on phones, with a left sliding home menu, and sends each choice to the
 * screen that handles it. SettingsListFragment reports a tapped entry to onSettingSelectedListener
 * as an integer code and a header tap to onHeaderButtonClikListener, and this activity turns each
 * into a launcher call. A pick in the home menu clears any pending navigation and posts the new
 * one on mDrawerHandler after MCUtil.DRAWER_DELAY, then toggles the drawer. Back does not finish
 * the activity; it goes to the home screen through MCUtil.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.fragments.SettingsListFragment;
import com.fenranex.aconyx.mc.view.freemium.MCInviteUserActivity;
import com.fenranex.aconyx.mc.view.freemium.MCSalesSupportActivity;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.operatorUpdate.MCOperatorUpdateActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTSettingsContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCSettings extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
		View.OnClickListener, SettingsListFragment.OnSettingSelectedListener,
		SettingsListFragment.OnHeaderButtonClickListener {

	private SettingsListFragment settingListFragment;
	/**
	 * Holds the pending menu navigation, so each new menu pick can cancel one that has not run
	 * yet.
	 */
	private final Handler mDrawerHandler = new Handler();

	public MCSettings() {
		super(R.menu.menu_home);
	}

	/**
	 * Tablets get MCTSettingsContainer and phones get this activity. No extras are put on the
	 * intent, so callerScreenName never reaches the screen that starts.
	 */
	public static void actionSettings(Context context, String callerScreenName) {
		Intent intentSettings = new Intent();
		if (MobileCare.sIsTablet) {
			intentSettings.setClass(context, MCTSettingsContainer.class);
		} else {
			intentSettings.setClass(context, MCSettings.class);
		}
		context.startActivity(intentSettings);
	}

	/**
	 * The activity does not call finish or super here; it leaves through MCUtil.showHomeScreen,
	 * passing this class name.
	 */
	public void onBackPressed() {
		MCUtil.showHomeScreen(this, this.getClass().getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// prepareMenu runs before the fragment is committed. The replace runs on every creation,
		// including recreation, so a new SettingsListFragment takes the container each time.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_screen);
		prepareMenu();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		settingListFragment = new SettingsListFragment();
		fragTransaction.replace(R.id.frag_setting_list, settingListFragment);
		fragTransaction.commit();
	}

	private void prepareMenu() {
		// Writes the static MENU_SELECTED_ITEM that MCHomeMenuAdapter shares with other screens.
		// The staff assignment screen writes 15 here, so the value belongs to whichever screen
		// last ran prepareMenu.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 10;
		setOnHomeMenuItemClickListener(this);
		SlidingMenu homeMenu = getSlidingMenu();
		homeMenu.setMode(SlidingMenu.LEFT);
		// enable right swipe
		homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// menu width
		homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// The menu is rebuilt through setUpHomeMenu each time the drawer opens, whether it was
		// swiped open or opened by a click.
		homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				displayHomeMenu();
			}
		});
	}

	/**
	 * Three paths share this: the drawer's open listener, the left title view and the tablet
	 * header's left button.
	 */
	private void displayHomeMenu() {
		setUpHomeMenu();
		showMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PINSecurityAdapter.setAppLastUsedTime();

	}

	@Override
	public void onClick(View v) {
		// The click vibrates and is passed to the base class first, whatever view it came from.
		// Only the two title views get extra handling here.
		MCUtil.performClickVibrate();
		super.onClick(v);
		int clickedId = v.getId();
		if (clickedId == R.id.title_left_view) {
			displayHomeMenu();
		} else if (clickedId == R.id.title_right_view) {
			MCAbout.actionAbout(this, this.getClass().getName());
		}

	}

	@Override
	public void onHomeMenuItemClick(final int menuItemId) {

		// Passing null removes every pending runnable and message. Two quick picks then launch
		// only the second screen.
		mDrawerHandler.removeCallbacksAndMessages(null);
		// The target screen starts after MCUtil.DRAWER_DELAY, while toggle() below changes the
		// drawer at once. The drawer is open while an item is being picked.
		mDrawerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (menuItemId == R.id.menu_item_home) {
					MCHomeScreen.actionMCHomeScreen(MCSettings.this, MCSettings.this.getClass().getName(), false);
				} else if (menuItemId == R.id.menu_item_contacts) {
					MCAllContact.actionMCAllContact(MCSettings.this, MCSettings.this.getClass().getName(), 0);
				} else if (menuItemId == R.id.menu_item_ph_book_contacts) {
					MCAnyDocContact.actionMCAnyDocContact(MCSettings.this, MCSettings.this.getClass().getName(), 6);
				} else if (menuItemId == R.id.menu_item_messages) {
					MCPagerListScreen.actionMCMessage(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_chat) {
					MCChatHomeScreen.actionMCChat(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_phone) {
					MCCallDialScreen.actionMCCallDialScreen(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_call_logs) {
					MCCallLogScreen.actionMCCallLog(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_my_meetings) {
					MCMyMeetingsScreen.actionMyMeetings(MCSettings.this);
				} else if (menuItemId == R.id.menu_item_oncall) {
					MCOnCall.actionOnCall(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_patients) {
					MCPatientListScreen.actionPatientList(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_video_visit) {
					// A role equal to "TCC STAFF", ignoring case, opens MCVideoVisit. A null role
					// or any other value opens MCVideoVisitDr.
					String register_as = MobileCare.getAppUser().getRole();
					if (register_as != null && (register_as.equalsIgnoreCase("TCC STAFF"))) {
						MCVideoVisit.actionVideoVisit(MCSettings.this, MCSettings.this.getClass().getName());
					} else {
						MCVideoVisitDr.actionMCVideoVisitDr(MCSettings.this, MCSettings.this.getClass().getName());
					}
				} else if (menuItemId == R.id.menu_item_alerts) {
					MCAlertListScreen.actionMCAlert(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_personal_reach) {
					MCPersonalReach.actionMCPersonalReach(MCSettings.this, MCSettings.this.getClass().getName());

				} else if (menuItemId == R.id.menu_item_settings) {
					// Choosing Settings from inside Settings goes through the same launcher, so it
					// starts another settings activity.
					MCSettings.actionSettings(MCSettings.this, MCSettings.this.getClass().getName());
				} else if (menuItemId == R.id.menu_item_logout) {
					MCUtil.logOut(MCSettings.this);
				} else if (menuItemId == R.id.menu_item_staff_assignment) {
					MCStaffAssignment.actionMCStaffAssignment(MCSettings.this);
				} else if (menuItemId == R.id.menu_item_workflow) {
					// An id that matches no branch launches nothing, but the drawer is still
					// toggled.
					PatientListWithWorkFlowActivity.openActivity(MCSettings.this);
				}
			}
		}, MCUtil.DRAWER_DELAY);

		toggle();
	}

	@Override
	public void onSettingSelectedListener(int settingCode) {
		// Codes 8 and 10, and any code not listed, fall through the switch and do nothing.
		switch (settingCode) {
		case 1:
			MCUserAccount.actionUserAccount(this, this.getClass().getName());
			break;
		case 2:
			MCAlertSeting.actionMCAlertSetting(this, this.getClass().getName());
			break;
		case 3:
			// A diagnostic run is refused while a call is in progress. In unify mode, or when
			// MobileCare.isMCUnifyMixed() is true, the toast names unify_app_name; otherwise it
			// names mc_app_name.
			if (MCController.getInstance().isCallMode()) {
				if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
					Toast.makeText(MCSettings.this,
							getString(R.string.diagnostic_error_already_in_call, getString(R.string.unify_app_name)),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MCSettings.this,
							getString(R.string.diagnostic_error_already_in_call, getString(R.string.mc_app_name)),
							Toast.LENGTH_LONG).show();
				}
			} else {
				MCDiagnoseScreen.actionMCDiagnoseScreen(this, this.getClass().getName());
			}

			break;
		case 4:
			MCVideoSettingScreen.actionVideoSetting(this);
			break;
		case 5:
			// Feedback opens only after storage permission is granted. A rejection does nothing
			// and leaves the list showing.
			PermissionHelper.checkStoragePermission(this, new PermissionHelper.MCPermissionListener() {
				@Override
				public void onPermissionGranted() {
					MCFeedbackPage.actionFeedbackPage(MCSettings.this, MCSettings.this.getClass().getName());
				}

				@Override
				public void onPermissionReject() {

				}
			});

			break;
		case 6:
			MCSoundSetting.actionSoundSetting(this, this.getClass().getName());
			break;
		case 7:
			MCFLaggedPatient.actionMCFlaggedPatient(this, this.getClass().getName());
			break;
		case 9:
			// The tutorial file also waits for storage permission, and
			// SettingsListFragment.showTutorialFile opens it with this activity as context.
			PermissionHelper.checkStoragePermission(this, new PermissionHelper.MCPermissionListener() {
				@Override
				public void onPermissionGranted() {
					SettingsListFragment.showTutorialFile(MCSettings.this);
				}

				@Override
				public void onPermissionReject() {

				}
			});

			break;
		case 11:
			MCInviteUserActivity.openActivity(this);
			break;
		case 12:
			MCSalesSupportActivity.openActivity(this);
			break;
		case 13:
			MCUtil.displaySupportVideoActivity(this);
			break;
		case 14:
			MCProximityScreen.actionProximitySetting(this);
			break;
		case 15:
			MCOperatorUpdateActivity.openActivity(this);
			break;
		}
	}

	@Override
	public void onHeaderButtonClikListener(int clickedId) {
		// Only the tablet header's left button is handled here; it opens the home menu.
		if (clickedId == R.id.ic_tablet_header_left) {
			displayHomeMenu();
		}
	}
}
