/*
 * Shows the patient list in workflow-selection mode inside a left sliding-menu screen, and routes
 * menu choices to other screens. openActivity either shows a freemium error or starts the tablet
 * or phone activity class; onCreate publishes the instance in a static field, adds a
 * PatientListFragment with a workflow selection argument and sets up the menu. A menu tap closes
 * the drawer at once and posts the navigation through a Handler after a delay. Favorite and flag
 * updates are forwarded to the fragment, and onDestroy clears the static instance.
 */
package com.fenranex.aconyx.mc.view.workflow.patientlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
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
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Activity used to display list of patients.
 */
public class PatientListWithWorkFlowActivity extends BaseLeftMenuAppCompatActivity implements PatientListeners.OnMenuButtonTappedListener, OnHomeMenuItemClickListener,
        PatientListFragment.OnPatientRowClickListener {

    private static final String TAG = "PatientListWithWorkFlow";
    /**
     * Created in onCreate, so it is null before then; the two status setters check for that before
     * forwarding.
     */
    public PatientListFragment patientListFragment;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no live instance
     * has been registered.
     */
    private static PatientListWithWorkFlowActivity patientlistActivity;
    /**
     * Created with the no-argument constructor, so it is bound to the thread that builds the
     * activity; it holds at most the latest pending menu navigation.
     */
    private final Handler mDrawerHandler = new Handler();

    /**
     * Passes the home menu resource to the base sliding-menu activity.
     */
    public PatientListWithWorkFlowActivity() {
        super(R.menu.menu_home);
    }

    public static PatientListWithWorkFlowActivity getInstance() {

        return patientlistActivity;
    }

    public static void openActivity(Context context) {

        // getAppUser is called twice; if it returns null, the check fails and the screen opens
        // normally.
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser()) {
            MCUtil.showErrorMessageForFreemiumService(context,
                    context.getResources().getString(R.string.clinical_workflows),
                    context.getResources().getString(R.string.error_message_on_clinical_workflow),
                    context.getResources().getString(R.string.feature_message_on_clinical_workflow), R.drawable.ic_workflow_menu_grey_24dp);

        } else {
            final Intent intent = new Intent();
            // On tablets a separate activity class is launched instead of this one.
            if (MobileCare.sIsTablet) {
                intent.setClass(context, MCTPatientListWithWorkFlowActivity.class);
            } else {
                intent.setClass(context, PatientListWithWorkFlowActivity.class);
            }
            // NEW_TASK lets this start from a Context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list_with_work_flow);

        // Set before the fragment is added, so code reached from the fragment can find this
        // activity through getInstance.
        patientlistActivity = this;
        patientListFragment = new PatientListFragment();
        Bundle bundle = new Bundle();
        // These key and value strings must match what the fragment reads to choose workflow
        // selection mode.
        bundle.putString("PATIENT_SELECTION_TYPE", "PATIENT_SELECTION_WORKFLOW");
        patientListFragment.setArguments(bundle);
        // commit is asynchronous, so the fragment's view does not exist yet when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.container, patientListFragment).commit();
        prepareMenu();
        LogAdapter.debug(TAG, "In PatientListWithWorkFlowActivity");
    }

    private void prepareMenu() {
        // Static selection shared by the menu adapter; because it is static, it marks row 16 as
        // current for every screen that uses the adapter until another screen changes it.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 16;
        setOnHomeMenuItemClickListener(this);

        final SlidingMenu homeMenu = getSlidingMenu();

        homeMenu.setMode(SlidingMenu.LEFT);
        // menu can be opened by swiping anywhere on the content
        homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // on open listener
        homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {

                // The keyboard is hidden and the menu content is rebuilt each time the drawer
                // opens.
                MCUtil.hideKeyboard(PatientListWithWorkFlowActivity.this, homeMenu);
                displayHomeMenu();
            }
        });

        homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    }

    /**
     * The menu is set up again before each show so its content reflects the current state.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    @Override
    public void onHomeMenuItemClick(int menuItemId) {
        // Drops any navigation still waiting, so after rapid taps only the last choice runs.
        mDrawerHandler.removeCallbacksAndMessages(null);

        // The delay lets the drawer close, started by toggle below, before the next screen
        // launches.
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dashboard
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName(), 0);

                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(PatientListWithWorkFlowActivity.this);
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_video_visit) {
                    // A role equal to "TCC STAFF", in any case, opens MCVideoVisit; a null or any
                    // other role opens MCVideoVisitDr.
                    String role = MobileCare.getAppUser().getRole();
                    if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                    }
                } else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(PatientListWithWorkFlowActivity.this, PatientListWithWorkFlowActivity.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(PatientListWithWorkFlowActivity.this);
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    // An id matching none of these branches does nothing, though the drawer is
                    // still toggled.
                    MCStaffAssignment.actionMCStaffAssignment(PatientListWithWorkFlowActivity.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);

        // Runs right away, before the delayed runnable, so the drawer starts closing as soon as an
        // item is tapped.
        toggle();
    }

    @Override
    public void onMenuButtonTapped() {
        // The fragment's menu button opens the same drawer as a swipe does.
        displayHomeMenu();
    }

    @Override
    public void setPatientFavoriteStatus(EChartPatient patientData) {


        // Updates that arrive before onCreate has created the fragment are dropped.
        if (patientListFragment == null) {
            return;

        }

        patientListFragment.updatePatientFavoriteStatus(patientData);

    }

    @Override
    public void setPatientFlagStatus(EChartPatient patientData) {

        if (patientListFragment == null) {
            return;

        }

        // The fragment applies the patient's new flag state; this activity keeps no copy of it.
        patientListFragment.updatePatientFlagStatus(patientData);

    }

    @Override
    protected void onDestroy() {
        // Cleared before the base teardown so getInstance stops returning a destroyed activity.
        patientlistActivity = null;
        super.onDestroy();
    }
}
