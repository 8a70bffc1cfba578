/*
 * Tablet screen that hosts the staff assignment fragment beside a fixed left menu and a sliding
 * home menu, and shows a patient's home fragment in a side holder when a patient is picked.
 * onCreate inflates the layout and looks up the menu views first, because prepareMenu and
 * prepareLeftMenu write into them. Both menus lead to onHomeMenuItemSelected, which finishes this
 * screen and opens another. The isFragmentEdited flag is set by the fragment's callback, read by
 * menu routing and back handling, and cleared only by the confirm dialog's yes button. While it is
 * true, leaving waits for that confirmation.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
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
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.fragments.StaffAssignmentFragment;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Implements the fragment and menu listener interfaces so its fragments and menus call back into
 * this activity rather than into each other.
 */
public class MCTStaffAssignment extends BaseLeftMenuAppCompatActivity implements StaffAssignmentFragment.OnFragmentInteractionListener, OnHomeMenuItemClickListener
        , PatientListeners.OnPatientSelectedListener, PatientHomeFragment.OnAttachmentSelectedListener,
        PatientListeners.OnPatientHeaderTappedListener {


    private static final String TAG = "MCTStaffAssignment";
    //Menu Components

    private RelativeLayout mLeftMenu;
    /**
     * Read from MobileCare.getAppUser() in prepareLeftMenu and may be null, in which case the
     * status icons and avatar are left untouched, and the closed listener skips refreshing them.
     */
    private UserProfile userProfile;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    private ImageView mLeftMenuOnCallIcon;
    private ImageView mLeftMenuStatusIcon;
    private ImageView mLeftMenuProfIcon;
    private TextView mAllAlertIcon;
    private ListView mLeftMenuListView;
    private SlidingMenu homeMenu;
    /**
     * Kept in a field so that a second unsaved-edits prompt while one is on screen reuses it
     * instead of stacking another dialog.
     */
    private AlertDialog alertDialog;

    /**
     * True while the assignment fragment reports unsaved changes; it blocks menu navigation and
     * finishing on back until the user answers yes in the dialog.
     */
    public boolean isFragmentEdited = false;

    /**
     * Passes the home options menu resource up to the base activity.
     */
    public MCTStaffAssignment() {
        super(R.menu.menu_home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_mctstaff_assignment);
        mLeftMenu  = findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = findViewById(R.id.ic_tablet_left_menu_list);
        mAllAlertIcon = findViewById(R.id.left_menu_all_count);

        // The menus are prepared only after every view field is found, since their setup writes to
        // the left menu, status icons, badge and list.
        prepareMenu();
        prepareLeftMenu();

        // The assignment fragment goes in on first creation only and is kept on the back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.staff_fragment_holder, new StaffAssignmentFragment()).addToBackStack(null).commit();
        }
    }

    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 15;
        this.setOnHomeMenuItemClickListener(this);
        // Configures the base activity's sliding menu; the open listener below captures this local
        // reference to hide the keyboard.
        final SlidingMenu homeMenu = getSlidingMenu();
        homeMenu.setMode(SlidingMenu.LEFT);
        // Full-screen touch mode lets a swipe anywhere on the content open the menu.
        homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        homeMenu.setBehindWidthRes(R.dimen.slidingmenu_offset);

        // Opening the sliding menu hides the fixed left menu so only one menu shows; closing
        // brings it back and reapplies status icons from the cached profile.
        homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTStaffAssignment.this, homeMenu);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }

        });
        homeMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                if (userProfile != null) {
                    setStatus(userProfile);
                }
            }
        });
    }

    private void prepareLeftMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 15;
        userProfile = MobileCare.getAppUser();
        if(userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }

        // A positive count shows the badge with its number, so 3 becomes the text "3"; zero or a
        // negative count hides it.
        int allNotifivationCount = MCUtil.getAllNotifivationCount();
        if(allNotifivationCount > 0) {
            mAllAlertIcon.setVisibility(View.VISIBLE);
            mAllAlertIcon.setText(allNotifivationCount+"");
        }
        else {
            mAllAlertIcon.setVisibility(View.GONE);
        }


        // Items from MCUtil.getLeftMenuListItem feed the adapter. A tap maps its position to the
        // item's id and takes the same route as the sliding menu, except that no menu toggle
        // happens.
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);

        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes every adapter item is an MCHomeMenuAdapter.MCMenuItem.
                onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id);
            }
        });

    }

    private void setUserAvatar() {
        String fullName = MCUtil.formatName(userProfile.getTitle(),
                userProfile.getFirstName(), userProfile.getLastName());
        // An empty avatar file name shows a text drawable built from the formatted full name.
        // Otherwise the shared downloader fills the icon, with the bundled avatar bitmap set as
        // placeholder before the fetch.
        if(userProfile.getAvtarFileName().equalsIgnoreCase("")){
            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, fullName));
        }
        else {
            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            avtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
            avtarDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, fullName, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back depends on what the side holder shows. If it is empty, the activity finishes, or
        // the dialog is shown first if there are unsaved edits. A MicroBiologyFragment may consume
        // back by closing its sheet, and is removed only when it does not. For any other fragment
        // the activity finishes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.staff_patient_list_holder);
        if(fragment == null) {
            if(isFragmentEdited) {
                // After yes clears the flag, the dialog calls onBackPressed again, and this time
                // the empty-holder branch finishes.
                showAlert("BACK_PRESSED", 0);
            }
            else
                finish();
        }
        else if(fragment instanceof MicroBiologyFragment) {
            boolean isSheetClosed = ((MicroBiologyFragment)fragment).onBackPress();
            if(!isSheetClosed) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        else
            finish();
    }

    private void showAlert(final String clickType, final int menuItemId) {
        // Rebuilt unless showing, so the buttons act on the current click
        if(alertDialog == null || !alertDialog.isShowing()) {
            // The button listeners capture this call's clickType and menuItemId, so a yes replays
            // exactly the action that triggered the prompt.
            alertDialog = new AlertDialog.Builder(this).setTitle(R.string.msg_assignment_not_saved)
                    .setMessage(R.string.confirm_leave_assignment)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is cleared before the action is replayed, or the replay
                            // would reach this dialog again instead of navigating.
                            isFragmentEdited = false;
                            dialog.dismiss();
                            // Only "BACK_PRESSED" and "MENU_CLICK" replay anything; no other
                            // clickType does more than dismiss.
                            if(clickType.equals("BACK_PRESSED"))
                                onBackPressed();
                            else if(clickType.equals("MENU_CLICK"))
                                onHomeMenuItemSelected(menuItemId);
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
        if(!alertDialog.isShowing())
            alertDialog.show();
    }

    /**
     * Shows or hides the on-call marker and picks a status icon from the profile's status string
     * by exact, case-sensitive comparison.
     */
    private void setStatus(UserProfile userProfile) {

        if (userProfile.isOnCall()) {
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftMenuOnCallIcon.setVisibility(View.GONE);
        }

        if (userProfile.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon
                    .setImageResource(R.drawable.ic_status_available);
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        } else {
            // Any other status falls back to the away icon
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }

        // Checked last, so telemedicine overrides any icon picked above; "Busy" with telemedicine
        // on ends with the telemed icon.
        if (userProfile.isTeleMedicineStatus()) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }

    /**
     * Rebuilds the home menu, then opens it; it runs both from the header button and from the open
     * listener.
     */
    public void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    @Override
    public void onHomeMenuItemClick(final int itemId) {
        toggle();
        onHomeMenuItemSelected(itemId);
    }

    /**
     * Vibrates on every call, including the replay after confirmation. With no unsaved edits, most
     * branches finish this screen and then start the target. Workflow starts its activity before
     * finishing, while logout and staff assignment do not finish this screen here. An id matching
     * no branch does nothing beyond the vibration.
     */
    public void onHomeMenuItemSelected(final int itemId) {
        MCUtil.performClickVibrate();
        if(!isFragmentEdited) {
            if (itemId == (R.id.menu_item_home)) {
                finish();
                MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
            } else if (itemId == (R.id.menu_item_contacts)) {
                finish();
                MCAllContact.actionMCAllContact(this, getClass().getName(), 0);
            } else if (itemId == (R.id.menu_item_messages)) {
                finish();
                MCPagerListScreen.actionMCMessage(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_chat)) {
                finish();
                MCChatHomeScreen.actionMCChat(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_phone)) {
                finish();
                MCCallDialScreen.actionMCCallDialScreen(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_call_logs)) {
                finish();
                MCCallLogScreen.actionMCCallLog(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_my_meetings)) {
                finish();
                MCMyMeetingsScreen.actionMyMeetings(this);
            } else if (itemId == (R.id.menu_item_oncall)) {
                finish();
                MCOnCall.actionOnCall(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_patients)) {
                finish();
                MCPatientListScreen.actionPatientList(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_video_visit)) {
                finish();
                // Role "TCC STAFF", compared case-insensitively, opens MCVideoVisit; any other or
                // null role opens MCVideoVisitDr.
                String role = MobileCare.getAppUser().getRole();
                if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                    MCVideoVisit.actionVideoVisit(this, getClass().getName());
                } else {
                    MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
                }
            } else if (itemId == (R.id.menu_item_alerts)) {
                finish();
                MCAlertListScreen.actionMCAlert(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_personal_reach)) {
                finish();
                MCPersonalReach.actionMCPersonalReach(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_settings)) {
                finish();
                MCSettings.actionSettings(this, getClass().getName());
            } else if (itemId == (R.id.menu_item_logout)) {
                MCUtil.logOut(this);
            } else if (itemId == R.id.menu_item_staff_assignment) {
                MCStaffAssignment.actionMCStaffAssignment(MCTStaffAssignment.this);
            } else if (itemId == R.id.menu_item_workflow) {
                PatientListWithWorkFlowActivity.openActivity(MCTStaffAssignment.this);
                finish();
            }
        }
        else {
            // Instead of navigating, prompts. Yes clears the flag and calls this method again with
            // the same itemId.
            showAlert("MENU_CLICK", itemId);
        }
    }

    @Override
    public void onFragmentInteraction(int buttonId) {
        // Only the tablet header's left button is handled, by opening the home menu; any other
        // button id is ignored.
        if(buttonId == R.id.ic_tablet_header_left) {
            displayHomeMenu();
        }
    }

    @Override
    public void onFragmentEditListener(boolean isFragmentEdited) {
        this.isFragmentEdited = isFragmentEdited;
    }

    // Shows the selected patient's home fragment in the side holder
    @Override
     public void onPatientSelected(String patientId, String mrn, final String patName,
                                   boolean quickShareState, boolean oneShotState) {
        LogAdapter.debug(TAG, "onPatientSelected: ");

        // A new fragment is built on every call but committed only when the holder is empty. If a
        // patient is already shown, that fragment stays and the new one is dropped, though the
        // holder is still made visible.
        PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle fragmentBundle = new Bundle();
        // Only the patient id and MRN reach the fragment; the name and the share and one-shot
        // flags are not passed on.
        fragmentBundle.putString("patient_id", patientId);
        fragmentBundle.putString("patient_mrn", mrn);
        patientHomeFragment.setArguments(fragmentBundle);
        // Sets enter and exit animations for the add and pop-enter and pop-exit animations for the
        // back stack.
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit
                , R.anim.pop_enter, R.anim.pop_exit);

        // The holder view may be absent from the layout, hence the null check before it is made
        // visible.
        View view = findViewById(R.id.staff_patient_list_holder);
        if(view != null)
            view.setVisibility(View.VISIBLE);

        if(fragmentManager.findFragmentById(R.id.staff_patient_list_holder) == null)
            fragmentTransaction.add(R.id.staff_patient_list_holder, patientHomeFragment).commit();
    }

    @Override
    public void onPatientNotSelected() {
        // Removes whatever fragment occupies the side holder, then hides the holder view; with
        // nothing there, only the hiding happens.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.staff_patient_list_holder);
        if(fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        View view = findViewById(R.id.staff_patient_list_holder);
        if(view != null)
            view.setVisibility(View.GONE);
    }

    @Override
    public void onAttachmentSelectListener(final EChartReportAttachment attachment, boolean isCallNReplyEnabled,
                                           boolean isVideoEnabled, final int selectedPosition, final boolean shareState) {
        // Hands the attachment to MCTPatientContainer.patientOptionSelector, targeting the side
        // holder with this activity's fragment manager; shareState is not forwarded.
        MCTPatientContainer.patientOptionSelector(attachment, isCallNReplyEnabled, isVideoEnabled, selectedPosition,
                R.id.staff_patient_list_holder, getSupportFragmentManager(), false);
    }

    @Override
    public void onPatientHeaderTapped(String patientId, String patientMrn, boolean isCallEnabled, boolean isVideoEnabled) {

    }
}
