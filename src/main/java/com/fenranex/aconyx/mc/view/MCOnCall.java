/*
 * Shows the clinical on-call schedule. actionOnCall shows a freemium error instead, or starts the
 * tablet container or this activity. onCreate builds a header with a menu icon and an Options
 * label, hosts an OnCallFragment, and always attaches both a left home menu and a right on-call
 * options menu. Most home menu picks finish this activity before starting the target. Options
 * picks open MCOnCallPending with mode 3 or 4. A new intent carrying "oc_schedule_start" passes
 * that start time to the fragment.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.OnCallFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.menu.OnOnCallMenuSelectListener;
import com.fenranex.aconyx.mc.view.tablet.MCTOnCallContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCOnCall extends BaseLeftMenuActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, OnOnCallMenuSelectListener, OnCallFragment.OnHomeMenuUpdateListener {
    /**
     * Assigned in onCreate; onNewIntent calls it directly.
     */
    private OnCallFragment onCallfragment;
    private MCOnCallOptions mOnCallOption;
    private ImageView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;
    /**
     * Holds home menu navigation delayed by MCUtil.DRAWER_DELAY; it is cleared before each post,
     * so only the last pick runs.
     */
    private final Handler mDrawerHandler = new Handler();

    public static void actionOnCall(Context context, String callerName) {
        // Freemium users see the on-call scheduling error dialog and no activity starts.
        if (MobileCare.getAppUser()!= null && MobileCare.getAppUser().isFreemiumUser()){
            MCUtil.showErrorMessageForFreemiumService(context,
                    context.getResources().getString(R.string.oncall_schedules),
                    context.getResources().getString(R.string.error_message_on_call_scheduling),
                    context.getResources().getString(R.string.feature_message_on_call_scheduling),
                    R.drawable.ic_notification_oncall_grey);
            return ;
        }
        Intent mOnCallIntent = new Intent();
        if(MobileCare.sIsTablet){
            mOnCallIntent.setClass(context, MCTOnCallContainer.class);
        }else{
            mOnCallIntent.setClass(context, MCOnCall.class);
        }
        // No FLAG_ACTIVITY_NEW_TASK is set here, so the context must be able to start activities
        // on its own.
        context.startActivity(mOnCallIntent);
    }

    public MCOnCall() {
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        MCUtil.showHomeScreen(this, this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        // Must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.on_call_container);

        mTitleLeft = (ImageView) findViewById(R.id.ic_oncall_header_left);
        mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
        // Both the left icon and the right label send clicks to this activity's onClick.
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) findViewById(R.id.ic_oncall_header_centre);
        mTitleCentre.setText(R.string.lbl_clinical_oncall);
        mTitleCentre.setTextColor(getResources().getColor(R.color.white));
        mTitleRight = (TextView) findViewById(R.id.ic_oncall_header_right_most);
        mTitleRight.setText(R.string.options);
        mTitleRight.setOnClickListener(this);

        prepareMenu();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        onCallfragment = new OnCallFragment();
        ft.replace(R.id.frag_on_call_list, onCallfragment);
        ft.commit();
    }

    @Override 
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra is a string holding epoch milliseconds. Long.parseLong throws
        // NumberFormatException if the text is not a number.
        if(intent.hasExtra("oc_schedule_start")) {
            onCallfragment.setCalenderListener(Long.parseLong(intent.getStringExtra("oc_schedule_start")));
        }
    }

    private void prepareMenu() {
        // Marks the on-call entry (6) in the shared static selection used by the home menu
        // adapter.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 6;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu menu = getSlidingMenu();
        // Unlike the meetings screen, both drawers are available to every user.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                displayHomeMenu();
            }
        });

        menu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                displayOncallOptions();
            }
        });

        mOnCallOption = new MCOnCallOptions();
        // The options fragment fills menu_frame_two; commitAllowingStateLoss avoids an exception
        // if state was already saved.
        menu.setSecondaryMenu(R.layout.menu_frame_two);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame_two,
                        mOnCallOption)
                .commitAllowingStateLoss();

        mOnCallOption.setOnCallOptionSetListener(this);

    }

    private void displayOncallOptions(){
        showSecondaryMenu();
    }

    /**
     * homeMenuListView comes from the base class and is null until the home menu is built. The
     * adapter cast assumes an MCHomeMenuAdapter.
     */
    private void updateHomeMenu() {
        if(homeMenuListView != null) {
            MCHomeMenuAdapter adpt = (MCHomeMenuAdapter)homeMenuListView.getAdapter();
            adpt.notifyDataSetChanged();
        }
    }

    /**
     * Builds the menu, refreshes its adapter so changed item data shows, then opens it.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        updateHomeMenu();
        showMenu();
    }

    /**
     * Vibrates, lets the base class handle the click, then opens the home menu for the left icon
     * or the options menu for the right label.
     */
    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        super.onClick(v);

        if(v.getId() == R.id.ic_oncall_header_left){
            displayHomeMenu();
        } else if (v.getId() == R.id.ic_oncall_header_right_most) {
            displayOncallOptions();
        }

    }

    /**
     * Closes the drawer now and runs the selection after MCUtil.DRAWER_DELAY; any earlier pending
     * selection is dropped.
     */
    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        mDrawerHandler.removeCallbacksAndMessages(null);
        mDrawerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onHomeMenuItemSelected(menuItemId);
            }
        }, MCUtil.DRAWER_DELAY);

        toggle();
    }

    /**
     * Most branches call finish before starting the target, so this screen is removed from the
     * back stack. Logout and staff assignment leave it running, and workflow finishes it after
     * starting the target. The on-call item does nothing.
     */
    public void onHomeMenuItemSelected(int menuItemId) {
        if (menuItemId == R.id.menu_item_home) {
            finish();
            MCHomeScreen.actionMCHomeScreen(MCOnCall.this, this.getClass().getName(), false);
        } else if (menuItemId == R.id.menu_item_contacts) {
            finish();
            MCAllContact.actionMCAllContact(MCOnCall.this, MCOnCall.this.getClass()
                    .getName(), 0);
        } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
            finish();
            MCAnyDocContact.actionMCAnyDocContact(MCOnCall.this,
                    this.getClass().getName(), 6);
        } else if (menuItemId == R.id.menu_item_messages) {
            finish();
            MCPagerListScreen.actionMCMessage(MCOnCall.this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_chat) {
            finish();
            MCChatHomeScreen.actionMCChat(MCOnCall.this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_phone) {
            finish();
            MCCallDialScreen.actionMCCallDialScreen(MCOnCall.this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_call_logs) {
            finish();
            MCCallLogScreen.actionMCCallLog(MCOnCall.this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_my_meetings) {
            finish();
            MCMyMeetingsScreen.actionMyMeetings(MCOnCall.this);
        }else if (menuItemId == R.id.menu_item_oncall) {
            // already on this screen
        } else if (menuItemId == R.id.menu_item_patients) {
            finish();
            MCPatientListScreen.actionPatientList(MCOnCall.this, this.getClass().getName());
        }else if (menuItemId == R.id.menu_item_video_visit) {
            finish();
            // A role equal to "TCC STAFF", ignoring case, opens MCVideoVisit. A null or different
            // role opens MCVideoVisitDr.
            if (MobileCare.getAppUser().getRole()!=null && MobileCare.getAppUser().getRole().equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(MCOnCall.this,
                        this.getClass().getName());
            }else{
                MCVideoVisitDr.actionMCVideoVisitDr(MCOnCall.this, this.getClass().getName());
            }
        } else if (menuItemId == R.id.menu_item_alerts) {
            finish();
            MCAlertListScreen.actionMCAlert(MCOnCall.this, this.getClass().getName());
        }else if (menuItemId == R.id.menu_item_personal_reach) {
            finish();
            MCPersonalReach.actionMCPersonalReach(MCOnCall.this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_settings) {
            finish();
            MCSettings.actionSettings(MCOnCall.this, this.getClass().getName());
        } else if (menuItemId == R.id.menu_item_logout) {
            MCUtil.logOut(MCOnCall.this);
        }else if(menuItemId == R.id.menu_item_staff_assignment){ 
            MCStaffAssignment.actionMCStaffAssignment(MCOnCall.this);
        } else if (menuItemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(MCOnCall.this);
            finish();
        }
    }

    @Override
    public void OnOnCallMenuSelected(int menuItemId) {
        // Closes the drawer, then opens MCOnCallPending with mode 3 for the receive switch or 4
        // for the send switch. Other ids are ignored.
        if (menuItemId == R.id.oncall_receive_switch){
            toggle();
            MCOnCallPending.actionOCPending(MCOnCall.this, this.getClass().getName(), 3);
        } else if (menuItemId == R.id.oncall_send_switch) {
            toggle();
            MCOnCallPending.actionOCPending(MCOnCall.this, this.getClass().getName(), 4);
        }
    }

    @Override
    public void onHomeMenuUpdateListener() {
        updateHomeMenu();
    }
}
