/*
 * Shows the signed-in user's telemedicine availability as a toggle and lets them switch it, with a
 * left sliding menu for moving to other screens. The toggle is redrawn from the app user profile
 * on resume and on every user interaction. A tap updates that profile in place and starts
 * UpdateStatusTask, which asks the controller to change the status off the main thread. On success
 * the task stores the profile back as the app user; on failure it restores the old values and
 * redraws the toggle. changeStatus relies on mUserProfile, which updateVideoVisitStatus assigns in
 * onResume before any click can arrive.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;

public class MCVideoVisitDr  extends BaseLeftMenuActivity implements View.OnClickListener, OnHomeMenuItemClickListener {
    private TextView mTitleLeft;

    private TextView mTitleCentre;

    private TextView mTitleRight;

    private UserProfile mUserProfile;

    private ToggleButton mChangeStatus;

    private final Handler mDrawerHandler = new Handler();

    /**
     * The name argument is not put into the intent, so this screen always starts without extras.
     */
    public static void actionMCVideoVisitDr(Context context, String name) {
        Intent intent = new Intent(context, MCVideoVisitDr.class);
        context.startActivity(intent);
    }

    public MCVideoVisitDr() {
        super(R.menu.menu_home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_visit_dr_screen);

        mTitleLeft = (TextView) findViewById(R.id.title_left_view);
        mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_video_visit);

        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setVisibility(View.INVISIBLE);

        mChangeStatus = findViewById(R.id.vv_change_status);

        prepareMenu();


        mChangeStatus.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here means a status changed on another screen shows correctly when the user
        // comes back.
        updateVideoVisitStatus();
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs on every touch or key event, so the toggle keeps matching the stored app user
        // between resumes.
        updateVideoVisitStatus();
    }

    /**
     * Also replaces mUserProfile with the current app user, which is the object that changeStatus
     * and UpdateStatusTask later change. Both branches set the checked state to the flag; the only
     * difference is the background: active_option when true, inactive_option when false.
     */
    private void updateVideoVisitStatus() {
        mUserProfile = MobileCare.getAppUser();
        boolean b = mUserProfile.isTeleMedicineStatus();
        if( b) {
            mChangeStatus.setChecked( b);
            mChangeStatus.setBackgroundResource(R.drawable.active_option);
        } else  {
            mChangeStatus.setChecked( b);
            mChangeStatus.setBackgroundResource(R.drawable.inactive_option);
        }
    }

    private void prepareMenu() {
        // Sets the adapter's static selected index before the menu is built, so entry 8 is the one
        // highlighted while this screen is open.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 8;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        // set the Touch mode above[To show the menu drawer on the fragment view
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // set the behind offset i.e, view behind a responsive slide
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Opening the drawer by swiping goes through the same rebuild path as tapping the title
        // icon.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                displayHomeMenu();
            }
        });
    }

    /**
     * homeMenuListView stays null until the base class has built the list, so there is nothing to
     * refresh before the first setUpHomeMenu.
     */
    private void updateHomeMenu() {
        if (homeMenuListView != null)
        {
            MCHomeMenuAdapter adapter = (MCHomeMenuAdapter)homeMenuListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Build first, then refresh the adapter so the selected index is drawn, then show the drawer.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        updateHomeMenu();
        showMenu();
    }

    @Override
    public void onHomeMenuItemClick(final int menuItemId)
    {
        // Drops any navigation still pending from an earlier tap, so quick repeated taps open only
        // the last chosen screen.
        mDrawerHandler.removeCallbacksAndMessages(null);
        // The screen switch waits MCUtil.DRAWER_DELAY while toggle() below closes the drawer at
        // once.
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCVideoVisitDr.this, getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCVideoVisitDr.this, getClass().getName(), 0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact
                            (MCVideoVisitDr.this, getClass().getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCVideoVisitDr.this, getClass().getName());
                }else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCVideoVisitDr.this);
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_video_visit) {
                    // A role of "TCC STAFF", in any letter case, opens the staff video visit list.
                    // Any other role, including null, opens this doctor screen again.
                    String role = MobileCare.getAppUser().getRole();
                    if(role != null && role.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCVideoVisitDr.this, getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(MCVideoVisitDr.this, getClass().getName());
                    }
                } else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCVideoVisitDr.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCVideoVisitDr.this);
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCVideoVisitDr.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCVideoVisitDr.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        toggle();
    }

    /**
     * Hides the keyboard attached to the title view before the drawer covers the screen.
     */
    private void openHomeMenu() {
        MCUtil.hideKeyboard(this, mTitleLeft);
        displayHomeMenu();
    }


    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int viewId = view.getId();
        if (viewId == R.id.title_left_view){
            openHomeMenu();
        } else if (viewId == R.id.vv_change_status) {
            // By the time onClick runs, isChecked already holds the new state. The status string
            // is "Available" either way; only the telemedicine flag changes.
            if(mChangeStatus.isChecked()) {
                changeStatus( "Available", true);
                mChangeStatus.setBackgroundResource(R.drawable.active_option);
            } else {
                changeStatus( "Available", false);
                mChangeStatus.setBackgroundResource(R.drawable.inactive_option);
            }
        }
        // Local handling comes first, then the base class gets the same click.
        super.onClick(view);
    }



    /**
     * Updates the profile before the server answers. The old status and the requested flag go to
     * the task so a failure can undo the change; mcStatus reaches doInBackground as params[0].
     */
    private void changeStatus(String mcStatus, boolean b) {
        String oldStatus = mUserProfile.getCurrentMCStatus();
        mUserProfile.setCurrentMCStatus(mcStatus);
        mUserProfile.setTeleMedicineStatus(b);
        // Running on THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        new UpdateStatusTask(oldStatus, b).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mcStatus);
    }

    /**
     * The task is an inner class so that onPostExecute can reach mUserProfile and
     * updateVideoVisitStatus.
     */
    public class UpdateStatusTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Status from before the tap, restored if the server call fails.
         */
        private String currentStatus;
        private boolean telemedStatus;

        public UpdateStatusTask(String _currentStatus, boolean _telemedStatus)
        {
            currentStatus = _currentStatus;
            telemedStatus = _telemedStatus;
        }

        @Override
        protected Boolean doInBackground(String ...params)
        {
            // Stays false on NetworkException or IOException, and onPostExecute treats false the
            // same way as a refusal from the server.
            boolean result = false;
            try
            {
                result = MCController.getInstance().changeStatus(params[0], telemedStatus);
            } catch (NetworkException e)
            {
                LogAdapter.trace("UpdateStatusTask", e);
            } catch (IOException e)
            {
                LogAdapter.trace("UpdateStatusTask", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // doInBackground always returns a non-null Boolean, so unboxing here cannot hit null.
            if(result)
            {
                // store the updated profile
                MobileCare.setAppUser(mUserProfile);
                Toast.makeText(MobileCare.app,
                        getString(R.string.msg_status_change_success),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                //revert
                mUserProfile.setCurrentMCStatus(currentStatus);
                // Undoes the flag by negating the requested value: a tap to true that fails sets
                // it back to false.
                mUserProfile.setTeleMedicineStatus(!telemedStatus);
                // Redraws the toggle from MobileCare.getAppUser() and reassigns mUserProfile to
                // that object.
                updateVideoVisitStatus();
                Toast.makeText(MobileCare.app,
                        "Unable to change status",
                        Toast.LENGTH_SHORT).show();
            }
        }//end onPostExecute
    }//end UpdateStatusTask



    @Override
    public void onBackPressed() {
        // Back always goes to the home screen instead of popping to the previous activity.
        MCUtil.showHomeScreen(MCVideoVisitDr.this, getClass().getName());

    }

}
