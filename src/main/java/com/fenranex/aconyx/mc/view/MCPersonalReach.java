/*
 * Runs the phone personal reach screen inside the sliding home menu. The static starter picks the
 * tablet container or this activity from MobileCare.sIsTablet. onCreate sets the layout,
 * configures the menu and commits PersonalReachFragment into frag_personal_reach. The menu opens
 * either by a swipe, through the OnOpenListener, or by the fragment's left header button, through
 * OnHeaderButtonTapped. Both paths hide the keyboard and rebuild the menu before showing it. A
 * tapped menu item toggles the drawer at once and starts the chosen screen after
 * MCUtil.DRAWER_DELAY through mDrawerHandler.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.PersonalReachFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTPersonalReachContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Phone screen for the user's personal reach number: hosts PersonalReachFragment under the home
 * menu. Tablets open MCTPersonalReachContainer instead.
 */
public class MCPersonalReach extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
        PersonalReachFragment.OnHeaderButtonTapListener {

    /**
     * Created with the looper of the constructing thread, which is the main thread for an
     * activity, so the delayed navigation runs on the UI thread.
     */
    private final Handler mDrawerHandler = new Handler();

    public MCPersonalReach() {
        super(R.menu.menu_home);
    }

    /**
     * The choice rests only on the static sIsTablet flag as it stands at call time.
     */
    public static void actionMCPersonalReach(Context context, String callerScreenName) {
        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTPersonalReachContainer.class);
        } else {
            intent.setClass(context, MCPersonalReach.class);
        }
        context.startActivity(intent);
    }

    /** Back goes to the home screen, as from the other left-menu screens. */
    @Override
    public void onBackPressed() {
        MCUtil.showHomeScreen(this, getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_reach);
        prepareMenu();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Uses replace, so a fragment restored into frag_personal_reach after recreation is
        // swapped for a new one.
        fragmentTransaction.replace(R.id.frag_personal_reach, new PersonalReachFragment());
        fragmentTransaction.commit();
    }

    private void prepareMenu() {
        // A static value shared across screens. It is set on each onCreate so that this screen's
        // value is the one in place while its menu is built.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 11;
        // Registers this activity so that menu taps reach onHomeMenuItemClick.
        setOnHomeMenuItemClickListener(this);
        final SlidingMenu homeMenu = getSlidingMenu();
        homeMenu.setMode(SlidingMenu.LEFT);
        homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Both ways of opening the menu end in displayHomeMenu, so a swipe and a header tap leave
        // the menu in the same state.
        homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Hides the soft keyboard before the menu is shown, so it does not stay over the
                // drawer.
                MCUtil.hideKeyboard(MCPersonalReach.this, homeMenu);
                displayHomeMenu();
            }
        });
    }

    private void displayHomeMenu() {
        // The menu is rebuilt each time before showMenu is called.
        setUpHomeMenu();
        showMenu();
    }

    @Override
    public void OnHeaderButtonTapped(int buttonID) {
        // Any other header button is ignored here.
        if (buttonID == R.id.ic_tablet_header_left) {
            MCUtil.hideKeyboard(MCPersonalReach.this, getSlidingMenu());
            displayHomeMenu();
        }
    }

    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        // Drops any navigation still pending from an earlier tap, so quick repeated taps start
        // only the last chosen screen.
        mDrawerHandler.removeCallbacksAndMessages(null);
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCPersonalReach.this, getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCPersonalReach.this, getClass().getName(), 0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(MCPersonalReach.this, getClass().getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCPersonalReach.this);
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_video_visit) {
                    String role = MobileCare.getAppUser().getRole();
                    // Only the role TCC STAFF, in any letter case, opens MCVideoVisit. A null or
                    // any other role opens MCVideoVisitDr.
                    if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCPersonalReach.this, getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(MCPersonalReach.this, getClass().getName());
                    }
                } else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    // already on this screen
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCPersonalReach.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCPersonalReach.this);
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCPersonalReach.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCPersonalReach.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        // Runs at once while the navigation posted above waits DRAWER_DELAY, so the drawer is
        // toggled before the next screen starts.
        toggle();
    }
}
