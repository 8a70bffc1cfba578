/*
 * Hosts StaffAssignmentFragment next to the left sliding home menu and guards against leaving with
 * unsaved edits. The fragment reports its edited state through onFragmentEditListener. While that
 * state is true, back and menu picks open a confirm dialog instead of leaving. Yes clears the flag
 * and replays the original action, which then takes the normal path. Without edits, menu
 * navigation is posted after MCUtil.DRAWER_DELAY while toggle() closes the drawer.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.StaffAssignmentFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCStaffAssignment extends BaseLeftMenuAppCompatActivity
		implements StaffAssignmentFragment.OnFragmentInteractionListener, OnHomeMenuItemClickListener {
	private final Handler mDrawerHandler = new Handler();
	/**
	 * Written by the fragment's edit callback and cleared only by the dialog's Yes button.
	 */
	public boolean isFragmentEdited;
	private SlidingMenu homeMenu;
	/**
	 * BACK_PRESSED and MENU_CLICK tell showAlert which action the Yes button should replay.
	 */
	public static final String BACK_PRESSED = "BACK_PRESSED";
	public static final String MENU_CLICK = "MENU_CLICK";
	/**
	 * Kept between calls, so a dialog already on screen is reused rather than a second one being
	 * stacked on it.
	 */
	private AlertDialog alertDialog;

	public MCStaffAssignment() {
		super(R.menu.menu_home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff_assignment);
		prepareMenu();
		// The fragment is added only on first creation; after recreation the FragmentManager
		// restores it. The transaction is put on the back stack, but onBackPressed below never
		// calls super, so the back key does not pop it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.staff_fragment_holder, new StaffAssignmentFragment()).addToBackStack(null).commit();
		}
	}

	public static void actionMCStaffAssignment(Context context) {
		// Freemium users get an error message and nothing starts. A null app user skips the check
		// and the screen opens.
		if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser()) {
			MCUtil.showErrorMessageForFreemiumService(context,
					context.getResources().getString(R.string.staff_assignment),
					context.getResources().getString(R.string.error_message_on_staff_assignment),
					context.getResources().getString(R.string.feature_message_on_staff_assignment),
					R.drawable.ic_action_assignment_ind_grey_24dp);
			return;
		}
		Intent intentStaffAssignment = new Intent();
		if (MobileCare.sIsTablet) {
			intentStaffAssignment.setClass(context, MCTStaffAssignment.class);
		} else {
			intentStaffAssignment.setClass(context, MCStaffAssignment.class);
		}
		context.startActivity(intentStaffAssignment);
	}

	private void prepareMenu() {
		// Writes 15 to the static value the menu adapter shares with other screens, replacing the
		// 10 that the settings screen writes.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 15;
		setOnHomeMenuItemClickListener(this);
		homeMenu = getSlidingMenu();
		homeMenu.setMode(SlidingMenu.LEFT);
		// enable right swipe
		homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// menu width
		homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// The keyboard is hidden, using homeMenu as the view, before the menu is rebuilt
				// and shown.
				MCUtil.hideKeyboard(MCStaffAssignment.this, homeMenu);
				displayHomeMenu();
			}
		});
	}

	public void displayHomeMenu() {
		setUpHomeMenu();
		showMenu();
	}

	@Override
	public void onFragmentInteraction(int clickedId) {
		if (clickedId == R.id.ic_tablet_header_left) {
			displayHomeMenu();
		}
	}

	@Override
	public void onFragmentEditListener(boolean isFragmentEdited) {
		this.isFragmentEdited = isFragmentEdited;
	}

	@Override
	public void onBackPressed() {
		// With edits pending, the dialog asks first. With none, the activity finishes.
		if (isFragmentEdited) {
			showAlert(BACK_PRESSED, 0);
		} else {
			finish();
		}
	}

	/**
	 * Example: with edits pending, back calls showAlert(BACK_PRESSED, 0). Yes clears the flag and
	 * calls onBackPressed again, which now finishes. A menu pick passes MENU_CLICK and its id, so
	 * Yes re-runs onHomeMenuItemClick, which then navigates and toggles the drawer. The menu id is
	 * ignored for BACK_PRESSED.
	 */
	private void showAlert(final String click, final int menuItemID) {
		// rebuilt whenever not on screen so the buttons act on the current click
		if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.msg_assignment_not_saved)
					.setMessage(R.string.confirm_leave_assignment)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isFragmentEdited = false;
							dialog.dismiss();
							if (click.equals(BACK_PRESSED)) {
								onBackPressed();
							} else if (click.equals(MENU_CLICK)) {
								onHomeMenuItemClick(menuItemID);
							}
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closes the drawer after a menu click. It is still open here, because
							// the edited path skips toggle().
							if (click.equals(MENU_CLICK)) {
								toggle();
							}
							dialog.dismiss();
						}
					}).create();
		}
		// If a dialog is already showing, a second click is ignored, and its buttons still replay
		// the first click's action.
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	@Override
	public void onHomeMenuItemClick(final int menuItemId) {
		// On the edited path nothing is posted and the drawer stays open until the dialog is
		// answered.
		if (isFragmentEdited) {
			showAlert(MENU_CLICK, menuItemId);
		} else {
			// Passing null drops any navigation still pending, so only the latest pick runs after
			// MCUtil.DRAWER_DELAY.
			mDrawerHandler.removeCallbacksAndMessages(null);
			mDrawerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (menuItemId == R.id.menu_item_home) {
						MCHomeScreen.actionMCHomeScreen(MCStaffAssignment.this, getClass().getName(), false);
					} else if (menuItemId == R.id.menu_item_contacts) {
						MCAllContact.actionMCAllContact(MCStaffAssignment.this, getClass().getName(), 0);
					} else if (menuItemId == R.id.menu_item_ph_book_contacts) {
						MCAnyDocContact.actionMCAnyDocContact(MCStaffAssignment.this, getClass().getName(), 6);
					} else if (menuItemId == R.id.menu_item_messages) {
						MCPagerListScreen.actionMCMessage(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_chat) {
						MCChatHomeScreen.actionMCChat(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_phone) {
						MCCallDialScreen.actionMCCallDialScreen(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_call_logs) {
						MCCallLogScreen.actionMCCallLog(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_my_meetings) {
						MCMyMeetingsScreen.actionMyMeetings(MCStaffAssignment.this);
					} else if (menuItemId == R.id.menu_item_oncall) {
						MCOnCall.actionOnCall(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_patients) {
						MCPatientListScreen.actionPatientList(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_video_visit) {
						// The role "TCC STAFF", ignoring case, opens MCVideoVisit. A null or any
						// other role opens MCVideoVisitDr.
						String register_as = MobileCare.getAppUser().getRole();
						if (register_as != null && (register_as.equalsIgnoreCase("TCC STAFF"))) {
							MCVideoVisit.actionVideoVisit(MCStaffAssignment.this, getClass().getName());
						} else {
							MCVideoVisitDr.actionMCVideoVisitDr(MCStaffAssignment.this, getClass().getName());
						}
					} else if (menuItemId == R.id.menu_item_alerts) {
						MCAlertListScreen.actionMCAlert(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_personal_reach) {
						MCPersonalReach.actionMCPersonalReach(MCStaffAssignment.this, getClass().getName());

					} else if (menuItemId == R.id.menu_item_settings) {
						MCSettings.actionSettings(MCStaffAssignment.this, getClass().getName());
					} else if (menuItemId == R.id.menu_item_logout) {
						MCUtil.logOut(MCStaffAssignment.this);
					} else if (menuItemId == R.id.menu_item_staff_assignment) {
						// Choosing this screen from its own menu goes through the static launcher
						// again, including its freemium check, and starts a new instance.
						MCStaffAssignment.actionMCStaffAssignment(MCStaffAssignment.this);
					} else if (menuItemId == R.id.menu_item_workflow) {
						PatientListWithWorkFlowActivity.openActivity(MCStaffAssignment.this);
					}
				}
			}, MCUtil.DRAWER_DELAY);

			toggle();
		}
	}
}
