/*
 * Hosts the tablet meetings dashboard in an activity with a sliding home menu and a fixed left
 * menu panel. onCreate first runs the app-lock and auto-login checks, which may finish the
 * activity and open the authentication or lock screen. It then builds both menus and puts a
 * MeetingsDashboardFragment in the dashboard container. The dashboard calls showCalender to open a
 * calendar dialog, and the date picked there comes back through onDateSelected, which refreshes
 * the dashboard. Taps in either menu lead to onHomeMenuItemSelected, and while the activity is
 * resumed a registered listener rebuilds the left panel when the controller reports updates.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCLockApp;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.MCContactFilterSetting;
import com.fenranex.aconyx.mc.view.fragments.MeetingsDashboardFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;

public class MCTMyMeetingsContainer extends BaseLeftMenuActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, ContactListFragment.OnHeaderButtonTapListener,
        MCContactFilterSetting.OnHeaderButtonTapListener,
        MeetingsDashboardFragment.ShowCalender, MeetingsCalenderFragment.OnDateSelected {

    /**
     * Rebuilt on every prepareLeftMenu call, so item clicks always read from the newest list.
     */
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Fixed left panel; it is hidden while the sliding menu is open and shown again when it
     * closes.
     */
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuOnCallIcon;
    private ImageView mLeftMenuProfIcon;
    private ImageView mLeftMenuStatusIcon;
    private ListView mLeftMenuListView;
    private TextView mAllAlertIcon;
    /**
     * Loaded in prepareLeftMenu and read later by the sliding menu's close listener to redraw the
     * status icons.
     */
    private UserProfile userProfile;
    /**
     * Holds the most recently shown calendar dialog so onDateSelected can dismiss it.
     */
    private MeetingsCalenderFragment meetingCalenderFragment;
    /**
     * Set in onCreate and re-pointed in onDateSelected at whatever fragment the container holds at
     * that moment.
     */
    private MeetingsDashboardFragment meetingDashboard;
    private LeftMenuRefreshListener mNotificationListener;

    public MCTMyMeetingsContainer() {
        // Passes the home menu resource to the base activity.
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the default finish never runs; MCUtil opens the home screen
        // instead, given this class name.
        MCUtil.showHomeScreen(this, this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
            if (MCController.getInstance().isAppLocked()
                    || MCController.getInstance().getAutoLoginStatus()) {
                if (!MCController.getInstance().isAutoLoginEnable()
                        && MCController.getInstance().getAutoLoginStatus()) {
                    // With auto-login status set but auto-login disabled, the user must
                    // authenticate again; the return skips the layout setup below.
                    finish();
                    MCAuthenticate.actionMCAuthenticate(this, this.getClass().getName());
                    return;
                } else if (MCController.getInstance().isApplockEnabled()) {
                    // The lock flag is stored before the lock screen opens.
                    PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
                    Toast.makeText(MobileCare.app, R.string.msg_app_locked, Toast.LENGTH_LONG)
                            .show();
                    if (MCController.getInstance().getAutoLoginStatus()) {

                        // With auto-login status set, this activity finishes before the lock
                        // screen opens; otherwise it stays beneath it.
                        finish();
                        MCLockApp.actionMCLockApp(this, true);

                    } else {

                        MCLockApp.actionMCLockApp(this, false);
                    }
                }
            }
        }

        // Handle prompt for call in background
        if (MCController.getInstance().isCallMode()
                && !MCController.getInstance().isCallInBackground()) {

            // Applies only when a call is active and not already in the background.
            AudioCallScreenFragment.putCallInBackground(MobileCare.app, false);
        }

        setContentView(R.layout.meetings_dashboard_container);

        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
        mAllAlertIcon = (TextView) findViewById(R.id.left_menu_all_count);
        // prepareMenu runs first and sets up listeners that use userProfile, but they fire only
        // after prepareLeftMenu has loaded it.
        prepareMenu();
        prepareLeftMenu();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        meetingDashboard = new MeetingsDashboardFragment();
        fragmentTransaction.replace(R.id.frag_meetings_dashboard, meetingDashboard);
        // Runs on every onCreate, so a newly created dashboard replaces whatever the container
        // held.
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created once and reused across resumes.
        if (mNotificationListener == null) {
            mNotificationListener = new LeftMenuRefreshListener();
        }
        // Registered on resume and removed on pause, so updates reach this screen only while it is
        // in the foreground.
        MCController.getInstance().setNotificationListener(mNotificationListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeNotificationListener();
    }

    private void prepareLeftMenu() {
        // Both prepareMenu and prepareLeftMenu store this same value in the adapter's shared
        // static field.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        userProfile = MobileCare.getAppUser();
        if (userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }
        // The badge shows only for positive counts; a count of 3 shows "3", while zero or less
        // hides it.
        int count = MCUtil.getAllNotifivationCount();
        if (count > 0) {
            mAllAlertIcon.setVisibility(View.VISIBLE);
            mAllAlertIcon.setText(count + "");
        } else {
            mAllAlertIcon.setVisibility(View.GONE);
        }
        // Called from onCreate and from LeftMenuRefreshListener, so status, avatar, badge and list
        // are rebuilt on each update.
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                MCUtil.hideKeyboard(MCTMyMeetingsContainer.this, mLeftMenu);
                MCHomeMenuAdapter.MCMenuItem item = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter
                        .getItem(position);
                // Left-panel taps navigate directly without toggling the sliding menu, unlike
                // onHomeMenuItemClick.
                onHomeMenuItemSelected(item.id);
            }
        });
    }

    /**
     * Draws initials when the profile has no avatar file name; otherwise it sets a placeholder on
     * the shared downloader and asks it to fill the icon from cache or database, passing the
     * initials.
     */
    private void setUserAvatar() {
        String initials = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(),
                userProfile.getLastName());
        if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, initials));
        } else {
            UserAvtarDownloader instance = UserAvtarDownloader.getInstance();
            // set place holder image
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(
                    MobileCare.app.getResources(), R.drawable.avatar);
            instance.setPlaceholder(placeholderBitmap);
            // now fetch the cached image view
            instance.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon,
                    initials, true);
        }
    }

    /**
     * Shows the on-call badge and picks a status icon: "Available", "Busy" and "Away" each get
     * their own icon, and any other status gets the away icon.
     */
    private void setStatus(UserProfile userProfile) {
        if (userProfile.isOnCall()) {
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftMenuOnCallIcon.setVisibility(View.GONE);
        }
        if (userProfile.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        } else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }
        // Telemedicine overrides the status chosen above, so a Busy user with telemedicine shows
        // the telemed icon.
        if (userProfile.isTeleMedicineStatus()) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }

    /**
     * Configures a left sliding menu that can be swiped open anywhere on screen, with its width
     * taken from a dimension resource.
     */
    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTMyMeetingsContainer.this, mLeftMenu);
                // The home menu is filled each time the sliding menu opens, and the fixed panel is
                // hidden meanwhile.
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });

        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {

                mLeftMenu.setVisibility(View.VISIBLE);
                // Refreshes the status icons from the profile stored in userProfile.
                setStatus(userProfile);
            }
        });
    }

    @Override
    public void onHomeMenuItemClick(int menuItemId) {
        // Closes the sliding menu before navigating.
        toggle();
        onHomeMenuItemSelected(menuItemId);
    }

    /**
     * Shared by both menus; each known item id opens its screen, passing this class name where the
     * launcher takes one.
     */
    public void onHomeMenuItemSelected(int menuItemId) {
        MCUtil.performClickVibrate();
        if (menuItemId == R.id.menu_item_home) {
            MCHomeScreen.actionMCHomeScreen(MCTMyMeetingsContainer.this, this.getClass().getName(),
                    false);
        } else if (menuItemId == R.id.menu_item_contacts) {
            // Both contact items open the same screen and differ only in the third argument.
            MCAllContact.actionMCAllContact(this, this.getClass().getName(), 0);
        } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
            MCAllContact.actionMCAllContact(this, this.getClass().getName(), 6);
        } else if (menuItemId == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_call_logs) {
        } else if (menuItemId == R.id.menu_item_my_meetings) {
        } else if (menuItemId == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_video_visit) {
            // A role matching "TCC STAFF", ignoring case, opens the staff video visit; any other
            // role, or none, opens the doctor variant.
            String role = MobileCare.getAppUser().getRole();
            if (role != null) {
                if (role.equalsIgnoreCase("TCC STAFF")) {
                    MCVideoVisit.actionVideoVisit(this, this.getClass().getName());
                } else {
                    MCVideoVisitDr.actionMCVideoVisitDr(this, this.getClass().getName());
                }
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, this.getClass().getName());
            }
        } else if (menuItemId == R.id.menu_item_alerts) {
            MCAlertListScreen.actionMCAlert(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_personal_reach) {
            MCPersonalReach.actionMCPersonalReach(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_settings) {
            MCSettings.actionSettings(this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_logout) {
            MCUtil.logOut(this);
        } else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        } else if (menuItemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
        }
    }

    /**
     * Fills the home menu, then opens the sliding menu.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();

    }

    // header container buttons listener
    @Override
    public void OnHeaderButtonTapped(int buttonId) {

        if (buttonId == R.id.ic_tablet_header_right_most) {

        } else if (buttonId == R.id.ic_tablet_header_left) {
            // The left header button closes this screen.
            finish();
        }
    }

    @Override
    public void showCalender(int width) {
        FragmentManager fm = getSupportFragmentManager();
        meetingCalenderFragment = new MeetingsCalenderFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        args.putInt("width", width);
        // Calendar.MONTH counts from zero, so March (2) is passed as 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        meetingCalenderFragment.setArguments(args);
        meetingCalenderFragment.show(fm, "tag");
    }

    @Override
    public void onDateSelected(Calendar cal) {
        // Looks up the fragment now in the container instead of trusting the field, in case it was
        // replaced.
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frag_meetings_dashboard);
        if (frg instanceof MeetingsDashboardFragment) {
            meetingDashboard = (MeetingsDashboardFragment) frg;
            // The dashboard is refreshed using the picked date in epoch milliseconds.
            meetingDashboard.refreshList(cal.getTimeInMillis());
        }
        if (meetingCalenderFragment != null) {
            // Dismisses only a dialog that is still visible.
            if (meetingCalenderFragment.isVisible()) {
                meetingCalenderFragment.dismiss();
            }
        }
    }

    @Override
    public void headerButtonClickListener(int id) {

        // The action-bar home button opens the sliding home menu.
        if (id == android.R.id.home) {
            displayHomeMenu();
        }
    }

    /**
     * Receives controller update callbacks while registered in onResume.
     */
    public class LeftMenuRefreshListener extends MCViewListener {
        @Override
        public void updateMenu() {
            // The rebuild touches views, so it is posted to the main thread, or runs at once if
            // already on it.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    prepareLeftMenu();
                }
            });
        }
    }

}
