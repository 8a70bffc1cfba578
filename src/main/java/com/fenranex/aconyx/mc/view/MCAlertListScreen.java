/*
 * Phone screen for the alert list, with a left sliding home menu. Launching goes through
 * actionMCAlert, which shows a message to freemium users and otherwise opens the tablet container
 * or this activity. onCreate sets up the menu and adds AlertListFragment. Menu taps go through a
 * delayed handler to the matching screen's launcher, and the fragment calls back here to refresh
 * the menu list.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AlertListFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTAlertContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * This class is used to list of various alerts.
 */
public class MCAlertListScreen extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener, AlertListFragment.OnHomeMenuUpdateListener {

    /**
     * AlertListFragment
     */
    private AlertListFragment alertListFragment;

    /**
     * This Activity needs to be called for displaying alerts
     */
    public static void actionMCAlert(Context context, String tag) {
        // getAppUser is checked for null first, and a null user falls through to the normal
        // launch.
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser()) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources()
                            .getString(R.string.lbl_alerts),
                    context.getResources()
                            .getString(R.string.error_message_on_alerts), context.getResources()
                            .getString(R.string.feature_message_on_alerts),
                    R.drawable.ic_notification_alerts);
        } else {

            Intent intent = new Intent();
            if (MobileCare.sIsTablet) {
                intent.setClass(context, MCTAlertContainer.class);
            } else {
                intent.setClass(context, MCAlertListScreen.class);
            }
            // NEW_TASK allows the launch from any context, including non-activity ones.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // While the fragment's search item is hidden, Back reloads the alert list instead of
        // leaving. When the search item is visible, or before the fragment exists, Back goes to
        // the home screen.
        if (alertListFragment != null && !alertListFragment.searchItem.isVisible()) {
            alertListFragment.populateAlerts();
        } else
            MCUtil.showHomeScreen(this, getClass()
                    .getName());

    }

    public MCAlertListScreen() {
        // The base class receives the home menu resource through this constructor.
        super(R.menu.menu_home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_container);

        // prepareMenu runs on every create, so the menu selection and the open listener are set
        // again after recreation.
        prepareMenu();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        alertListFragment = new AlertListFragment();
        fragmentTransaction.replace(R.id.frag_alert_list, alertListFragment);
        fragmentTransaction.commit();
    }

    private void displayHomeMenu() {
        // The menu is rebuilt with setUpHomeMenu before it is shown. Both the open listener and
        // the left header button use this path.
        setUpHomeMenu();
        showMenu();
    }

    private void updateMenuList() {
        // homeMenuListView is a base-class field; while it is null, the refresh is skipped.
        if (homeMenuListView != null) {
            ((MCHomeMenuAdapter) homeMenuListView.getAdapter()).notifyDataSetChanged();
        }

    }

    private void prepareMenu() {

        // MENU_SELECTED_ITEM is static on the adapter, so this value is shared by every menu
        // adapter, not only this screen's.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 9;
        setOnHomeMenuItemClickListener(this);
        final SlidingMenu homeMenu = getSlidingMenu();
        homeMenu.setMode(SlidingMenu.LEFT);
        // In full-screen touch mode a swipe anywhere on the content opens the menu. The offset
        // resource sets how much of the content stays visible while the menu is open.
        homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                // Hides the soft keyboard for the menu's view before the menu is rebuilt and
                // shown.
                MCUtil.hideKeyboard(MCAlertListScreen.this, homeMenu.getMenu());
                displayHomeMenu();

            }
        });

    }

    /**
     * The handler is created with the activity on the main thread, so posted navigation runs on
     * the main looper.
     */
    private final Handler mDrawerHandler = new Handler();

    @Override
    public void onHomeMenuItemClick(final int menuItemId) {

        // Any navigation still pending from an earlier tap is dropped, so only the latest tap
        // within DRAWER_DELAY takes effect.
        mDrawerHandler.removeCallbacksAndMessages(null);

        // Navigation waits DRAWER_DELAY, while toggle() below slides the drawer at once.
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCAlertListScreen.this, getClass().getName(), false);

                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCAlertListScreen.this, getClass().getName(), 0);

                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact
                            .actionMCAnyDocContact(MCAlertListScreen.this, getClass().getName(), 6);

                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen
                            .actionMCCallDialScreen(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCAlertListScreen.this);

                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCAlertListScreen.this,
                            getClass().getName());

                } else if (menuItemId == R.id.menu_item_video_visit) {


                    // A role equal to TCC STAFF, in any letter case, opens the staff video visit
                    // screen; any other role, or none, opens MCVideoVisitDr.
                    String appRole = MobileCare.getAppUser().getRole();

                    if (appRole != null && appRole.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCAlertListScreen.this, getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(MCAlertListScreen.this, getClass().getName());
                    }

                } else if (menuItemId == R.id.menu_item_alerts) {
                    // Choosing alerts from this screen goes through actionMCAlert again, so the
                    // freemium check and the tablet choice still apply.
                    MCAlertListScreen.actionMCAlert(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCAlertListScreen.this, getClass().getName());

                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCAlertListScreen.this);

                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCAlertListScreen.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCAlertListScreen.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        toggle();

    }

    @Override
    public void onHomeMenuUpdatListener() {
        // Turns the fragment's update request into a refresh of the menu list adapter.
        updateMenuList();

    }

    @Override
    public void onHeaderButtonTapListener(int id) {
        // Only the tablet header's left button opens the menu; other ids are ignored.
        if (id == R.id.ic_tablet_header_left) {
            displayHomeMenu();

        }

    }

}
