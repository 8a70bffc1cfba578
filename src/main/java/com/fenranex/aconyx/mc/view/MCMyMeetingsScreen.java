/*
 * Shows the meetings dashboard on phones and routes the user elsewhere through two sliding menus.
 * actionMyMeetings is the entry point: it shows a freemium error instead of navigating, or starts
 * the tablet container or this activity. onCreate may first send the user to authentication or the
 * lock screen, then puts a MeetingsDashboardFragment into frag_meetings_dashboard and builds the
 * menus. The left home menu is built for every user, and the right meetings-options menu only for
 * doctor logins. A calendar dialog opened by the dashboard reports a picked date back through
 * onDateSelected, which refreshes the dashboard list.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.MeetingsDashboardFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTMyMeetingsContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;

public class MCMyMeetingsScreen extends BaseLeftMenuAppCompatActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, MeetingsDashboardFragment.ShowCalender, MeetingsCalenderFragment.OnDateSelected,
        MCMeetingsMenu.OnMeetingsMenuSelectListener {
    /**
     * Set in onCreate and read again from the fragment manager in onDateSelected, so it tracks
     * whatever dashboard is in the container; the left menu's open listener calls it to reach the
     * search box.
     */
    private MeetingsDashboardFragment meetingDashboard;
    /**
     * Holds the most recent calendar dialog created by showCalender, so onDateSelected can dismiss
     * it; stays null until the first call.
     */
    private MeetingsCalenderFragment meetingCalenderFragment;
    /**
     * Only created for doctor logins, so it stays null for everyone else.
     */
    private MCMeetingsMenu mMeetingOption;
    /**
     * Holds navigation posted from onHomeMenuItemClick; it is cleared before each post, so only
     * the latest menu click runs.
     */
    private final Handler mDrawerHandler = new Handler();

    public static void actionMyMeetings(Context context) {
        // Freemium users get an error dialog whose title depends on login and license. A doctor
        // with the monitor feature enabled and not expired sees lbl__my_appointments, any other
        // doctor sees lbl_my_meetings, and a non-doctor sees lbl_appointments.
        if (MobileCare.getAppUser()!= null && MobileCare.getAppUser().isFreemiumUser()){
            MCUtil.showErrorMessageForFreemiumService(context,
                    MCUtil.isLoginAsDoctor()?MCLicenseManager.isMonitorFeatureEnabled()
                            && !MCLicenseManager.isPatientMonitorFeatureExpired()?
                            context.getString(R.string.lbl__my_appointments):context.getString(R.string.lbl_my_meetings):context.getString(R.string.lbl_appointments),
                    context.getResources().getString(R.string.error_message_my_meeting),
                    context.getResources().getString(R.string.feature_message_my_meeting),
                    R.drawable.ic_menu_my_meetings_grey_24dp);
            // Returns without starting any activity.
            return ;
        }
        Intent mMyMeetingsIntent = new Intent();
        if(MobileCare.sIsTablet){
            mMyMeetingsIntent.setClass(context, MCTMyMeetingsContainer.class);
        }else{
            mMyMeetingsIntent.setClass(context, MCMyMeetingsScreen.class);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity, so callers may pass an application context.
        mMyMeetingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mMyMeetingsIntent);
    }

    public MCMyMeetingsScreen() {
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the home screen, not to whatever activity came before.
        MCUtil.showHomeScreen(this, this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock and auto-login checks apply only in APP_MODE_MC.
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
            if (MCController.getInstance().isAppLocked() || MCController.getInstance().getAutoLoginStatus()) {
                // When an auto-login status is set but auto-login is disabled, the activity
                // finishes and opens authentication. The return skips building the layout.
                if (!MCController.getInstance().isAutoLoginEnable() && MCController.getInstance().getAutoLoginStatus()) {
                    finish();
                    MCAuthenticate.actionMCAuthenticate(this,
                            this.getClass().getName());
                    return;
                } else if (MCController.getInstance().isApplockEnabled()) {
                    // With app lock enabled, the lock is recorded and a toast is shown before the
                    // lock screen opens. The activity finishes only when auto-login status is set.
                    // Otherwise it stays under the lock screen, and onCreate continues to build
                    // its layout.
                    PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
                    Toast.makeText(MobileCare.app,R.string.msg_app_locked,Toast.LENGTH_LONG).show();
                    if (MCController.getInstance().getAutoLoginStatus()) {
                        finish();
                        MCLockApp.actionMCLockApp(this, true);
                    } else {
                        MCLockApp.actionMCLockApp(this, false);
                    }
                }
            }
        }
        // During a call that is not already in the background,
        // AudioCallScreenFragment.putCallInBackground is called before this screen's layout is
        // built.
        if(MCController.getInstance().isCallMode()) {
            if (!MCController.getInstance().isCallInBackground()) {
                AudioCallScreenFragment.putCallInBackground(MobileCare.app, false);
            }
        }
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meetings_dashboard_container);
        // The left menu's open listener uses meetingDashboard, which is assigned just below; it is
        // only read when the menu actually opens.
        prepareMenu();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        meetingDashboard = new MeetingsDashboardFragment();
        ft.replace(R.id.frag_meetings_dashboard, meetingDashboard);
        ft.commit();
    }




    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MENU_SELECTED_ITEM is a static shared by every screen (MCOnCall sets 6), so it is reset
        // to 13 on each resume to mark this screen in the home menu.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
    }

    /**
     * Configures the sliding menu: the highlighted home item, the click listener, the mode, the
     * touch area and the offset, plus listeners that run when either side opens. For doctors it
     * also fills the secondary frame with the meetings options fragment.
     */
    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu menu = getSlidingMenu();
        
        // Only doctors get the right-hand drawer, which matches the secondary menu being attached
        // only for them below.
        if(MCUtil.isLoginAsDoctor()){
            menu.setMode(SlidingMenu.LEFT_RIGHT);
        }else{
            menu.setMode(SlidingMenu.LEFT);
        }

        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                // Hides the keyboard from the dashboard search box before the home menu is set up
                // and shown.
                MCUtil.hideKeyboard(MCMyMeetingsScreen.this, meetingDashboard.getSearchBox());
                displayHomeMenu();
            }
        });
         
        menu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                displayMeetingsOptions();
            }
        });
        
        // commitAllowingStateLoss lets the transaction go through even if state was already saved.
        // The listener is set on the instance after commit, which is fine because the commit only
        // schedules the transaction.
        if(MCUtil.isLoginAsDoctor()){
            mMeetingOption = new MCMeetingsMenu();
            menu.setSecondaryMenu(R.layout.menu_frame_two);
            getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.menu_frame_two,
                    mMeetingOption)
            .commitAllowingStateLoss();
    
            mMeetingOption.setMeetingsOptionSetListener(this);
        }
    }
    
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    private void displayMeetingsOptions(){
        showSecondaryMenu();
    }
    /**
     * Cancels any pending navigation, schedules the new one after MCUtil.DRAWER_DELAY, and toggles
     * the drawer at once, so the target screen starts only after the drawer has moved. This screen
     * does not finish itself before navigating.
     */
    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        mDrawerHandler.removeCallbacksAndMessages(null);
        mDrawerHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {                        
                    MCHomeScreen.actionMCHomeScreen(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCMyMeetingsScreen.this, 
                            MCMyMeetingsScreen.this.getClass().getName(), 0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(
                            MCMyMeetingsScreen.this,MCMyMeetingsScreen.this.getClass().getName(), 
                            6);   
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                }else if(menuItemId == R.id.menu_item_my_meetings){
                    // already on this screen
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                }else if (menuItemId == R.id.menu_item_video_visit) {
                    
                    // A role equal to "TCC STAFF", ignoring case, opens MCVideoVisit. A null role
                    // or any other role opens MCVideoVisitDr.
                    if (MobileCare.getAppUser().getRole() != null && MobileCare.getAppUser().getRole().equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCMyMeetingsScreen.this, 
                                MCMyMeetingsScreen.this.getClass().getName());
                    }else{
                        MCVideoVisitDr.actionMCVideoVisitDr(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                    }
                }else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                }else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCMyMeetingsScreen.this, MCMyMeetingsScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCMyMeetingsScreen.this);
                }else if(menuItemId == R.id.menu_item_staff_assignment){ 
                    MCStaffAssignment.actionMCStaffAssignment(MCMyMeetingsScreen.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCMyMeetingsScreen.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        
        toggle();
    }

    /**
     * Looks up the fragment now in the container, not the cached field. instanceof is false for
     * null, so no refresh happens when the container is empty. The list is refreshed with the
     * date's epoch milliseconds.
     */
    @Override
    public void onDateSelected(Calendar calendar) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_meetings_dashboard);
        if( frag instanceof  MeetingsDashboardFragment){
            meetingDashboard = (MeetingsDashboardFragment) frag;
            meetingDashboard.refreshList(calendar.getTimeInMillis());
        }
        // The dialog is dismissed only if it exists and is showing; a date picked with no dialog
        // open only refreshes the list.
        if(meetingCalenderFragment != null && meetingCalenderFragment.isVisible())
            meetingCalenderFragment.dismiss();
    }

    /**
     * Builds a new calendar dialog on each call and replaces the stored reference. It starts at
     * the current month and year.
     */
    @Override
    public void showCalender(int tabItem) {
        FragmentManager manager = getSupportFragmentManager();
        meetingCalenderFragment = new MeetingsCalenderFragment();
        Bundle args = new Bundle();
        Calendar mCal = Calendar.getInstance();
        args.putInt("width", LayoutParams.MATCH_PARENT);
        // Calendar.MONTH is zero-based, so March gives 2 and is sent as 3.
        args.putInt("month", mCal.get(Calendar.MONTH) + 1);
        args.putInt("year", mCal.get(Calendar.YEAR));
        meetingCalenderFragment.setArguments(args);
        meetingCalenderFragment.show(manager, "tag");
    }

    /**
     * The header's home button opens the home menu, and action_cancel opens the meetings-options
     * menu. Other ids are ignored.
     */
    @Override
    public void headerButtonClickListener(int menuItemId) {
        if(menuItemId == android.R.id.home){
            displayHomeMenu();
        }else if (menuItemId == R.id.action_cancel) {
            displayMeetingsOptions();
        }
    }
    /**
     * Closes the drawer, then passes the chosen report type to the dashboard. The dashboard field
     * must already be set by onCreate.
     */
    @Override
    public void onMeetingsMenuSelected(int reportType) {
        toggle();
        meetingDashboard.selectMeetingsOptions(reportType);
    }

}
