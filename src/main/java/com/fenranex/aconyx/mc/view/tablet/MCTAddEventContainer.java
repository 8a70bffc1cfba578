/*
 * Tablet activity that shows AddEventFragment beside a sliding home menu and a compact left menu.
 * onCreate reads the conference id, search mode and meeting time from the launching intent, hands
 * them to a new fragment as arguments (or finds the restored fragment), and builds both menus. A
 * later intent that carries an invitees map passes those contacts to the same fragment. Choices
 * from either menu go through onHomeMenuItemSelected, which mostly finishes this screen and opens
 * another. While the activity is resumed, a LeftMenuRefreshListener registered with MCController
 * rebuilds the left menu on the UI thread when it is notified.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.AddEventFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;

public class MCTAddEventContainer extends BaseLeftMenuActivity implements OnHomeMenuItemClickListener, MeetingsCalenderFragment.OnDateSelected, MeetingsCalenderFragment.OnCurrentMonthSelected {

    private UserProfile userProfile;
    private AddEventFragment addEventFragment;
    private String conferenceId;
    private boolean isSearchMode;
    private int meetingStatus;
    private long meetingStartTime;
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuOnCallIcon, mLeftMenuStatusIcon, mLeftMenuProfIcon;
    private ListView mLeftMenuListView;
    private TextView mAllAlertIcon;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    private LeftMenuRefreshListener mNotificationListener;
    /**
     * The invitees map is sent under "invitees_map", the key that onNewIntent reads.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
     */
    public static void actionInviteMeetings(Context context, ParcelableMap<Contact> inviteesMap) {
        Intent i = new Intent();
        i.putExtra("invitees_map", inviteesMap);
        i.setClass(context, MCTAddEventContainer.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Passes the home menu resource to BaseLeftMenuActivity.
     */
    public MCTAddEventContainer() {
        super(R.menu.menu_home);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relies on addEventFragment having been set in onCreate, whether it was created new or
        // found again.
        if (intent.hasExtra("invitees_map")) {
            ParcelableMap<Contact> inviteesMap = intent.getParcelableExtra("invitees_map");
            addEventFragment.setParticipants(inviteesMap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is added, so this call comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_container);
        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
        mAllAlertIcon = (TextView) findViewById(R.id.left_menu_all_count);

        prepareMenu();
        prepareLeftMenu();
        // Each extra is read only if it is present; otherwise the field keeps its default (null
        // id, false, 0 time).
        Intent intent=getIntent();
        if(intent.hasExtra("conference_id")){
            conferenceId=intent.getStringExtra("conference_id");
        }
        if(intent.hasExtra("search_mode")){
            isSearchMode=intent.getBooleanExtra("search_mode",false);
        }
        if(intent.hasExtra("meeting_status")){
            meetingStatus=intent.getIntExtra("meeting_status",-1);
        }
        if(intent.hasExtra("meeting_time")){
            meetingStartTime=intent.getLongExtra("meeting_time",0);
        }
        // The bundle is built on every create but is only attached to a newly created fragment.
        Bundle bundle=new Bundle();
        bundle.putString("conference_id",conferenceId);
        bundle.putBoolean("search_mode",isSearchMode);
        bundle.putLong("meeting_time",meetingStartTime);
        // On first creation a new fragment is added. After recreation the FragmentManager has
        // already restored it, so it is looked up by container id instead of adding a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            addEventFragment = new AddEventFragment();
            addEventFragment.setArguments(bundle);
            ft.replace(R.id.frag_add_event, addEventFragment);
            ft.commit();
        } else {
            addEventFragment = (AddEventFragment) getSupportFragmentManager().findFragmentById(R.id.frag_add_event);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // One listener is created and reused across resumes. It is registered in onResume and
        // removed in onPause, so menu refreshes only arrive while this screen is in front.
        if (mNotificationListener == null) {
            mNotificationListener = new LeftMenuRefreshListener();
        }
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeNotificationListener();
    }

    /**
     * Rebuilds the whole left menu: status icons, avatar, alert badge and list adapter. It runs
     * from onCreate and again each time the refresh listener fires. Status and avatar are skipped
     * when there is no app user.
     */
    private void prepareLeftMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        userProfile = MobileCare.getAppUser();
        if (userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }
        //check left menu alert count
        int count = MCUtil.getAllNotifivationCount();
        // The badge shows only for a positive count; for example, 3 shows "3" and 0 hides it.
        if (count > 0) {

            mAllAlertIcon.setVisibility(View.VISIBLE);
            mAllAlertIcon.setText(count + "");
        } else {
            mAllAlertIcon.setVisibility(View.GONE);
        }

        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);

        // A row click turns the row's position into the menu item id, then uses the same handler
        // as the sliding menu.
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int menuSelected = ((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id;
                onHomeMenuItemSelected(menuSelected);

            }
        });
    }

    /**
     * Update user's avatar
     */
    private void setUserAvatar() {
        String fullname = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());
        // An empty avatar file name falls back to a drawable built from the formatted name.
        // Otherwise the downloader fills the icon from cache or database, using the bundled avatar
        // image as its placeholder.
        if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, fullname));
        } else {
            UserAvtarDownloader userAvtarDownloader = UserAvtarDownloader.getInstance();
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
            userAvtarDownloader.setPlaceholder(placeholderBitmap);
            userAvtarDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, fullname, true);
        }
    }

    /**
     * Update user's status
     */
    private void setStatus(UserProfile user) {
        // The on-call icon follows isOnCall. The status text must match exactly, and any other
        // value shows the away icon.
        if (userProfile.isOnCall()) mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        else mLeftMenuOnCallIcon.setVisibility(View.GONE);

        if (user.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        } else if (user.getCurrentMCStatus().equals("Busy")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        } else if (user.getCurrentMCStatus().equals("Away")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        } else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }

        // This runs last, so a telemedicine status overrides whichever status image was chosen
        // above.
        if (user.isTeleMedicineStatus()) mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
    }

    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        this.setOnHomeMenuItemClickListener(this);

        // The sliding menu opens from the left, can be dragged from the screen margin, and takes
        // its width from a dimension resource.
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
        // Opening hides the keyboard, builds and shows the home menu, and hides the compact left
        // menu. Closing shows the left menu again and refreshes the status icons.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTAddEventContainer.this, mLeftMenu);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });
        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                setStatus(userProfile);
            }
        });
    }

    @Override
    public void onHomeMenuItemClick(int id) {
        // Toggling closes the sliding menu before the chosen item is handled.
        this.toggle();
        onHomeMenuItemSelected(id);
    }

    /**
     * Vibrates, then dispatches on the item id. Most items finish this screen and then open their
     * target. Call logs and my meetings return without navigating. Logout and staff assignment do
     * not finish this screen. Workflow opens its screen first and then finishes.
     */
    public void onHomeMenuItemSelected(int id) {

        MCUtil.performClickVibrate();
        if (id == R.id.menu_item_home) {

            finish();
            MCHomeScreen.actionMCHomeScreen(this, this.getClass().getName(), false);
        } else if (id == R.id.menu_item_contacts) {

            finish();
            MCAllContact.actionMCAllContact(this, this.getClass().getName(), 0);
        } else if (id == R.id.menu_item_messages) {

            finish();
            MCPagerListScreen.actionMCMessage(this, this.getClass().getName());
        } else if (id == R.id.menu_item_chat) {

            finish();
            MCChatHomeScreen.actionMCChat(this, this.getClass().getName());
        } else if (id == R.id.menu_item_phone) {

            finish();
            MCCallDialScreen.actionMCCallDialScreen(this, this.getClass().getName());
        } else if (id == R.id.menu_item_call_logs) {

            return;
        } else if (id == R.id.menu_item_my_meetings) {

            return;
        } else if (id == R.id.menu_item_oncall) {

            finish();
            MCOnCall.actionOnCall(this, this.getClass().getName());
        } else if (id == R.id.menu_item_patients) {

            finish();
            MCPatientListScreen.actionPatientList(this, this.getClass().getName());
        } else if (id == R.id.menu_item_video_visit) {

            finish();
            // A role of "TCC STAFF" in any case opens MCVideoVisit; any other role, including
            // null, opens MCVideoVisitDr.
            String role = MobileCare.getAppUser().getRole();
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, this.getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, this.getClass().getName());
            }
        } else if (id == R.id.menu_item_alerts) {

            finish();
            MCAlertListScreen.actionMCAlert(this, this.getClass().getName());
        } else if (id == R.id.menu_item_personal_reach) {

            finish();
            MCPersonalReach.actionMCPersonalReach(this, this.getClass().getName());

        } else if (id == R.id.menu_item_settings) {

            finish();
            MCSettings.actionSettings(this, this.getClass().getName());
        } else if (id == R.id.menu_item_logout) {

            MCUtil.logOut(this);
        } else if (id == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        }else if (id == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
            finish();
        }
    }

    /**
     * setUpHomeMenu fills the home menu before showMenu displays it; this runs from the sliding
     * menu's open listener.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    /**
     * Both calendar callbacks go straight to addEventFragment, which is set in onCreate.
     */
    @Override
    public void onDateSelected(Calendar selectedDate) {
        addEventFragment.onDateSelect(selectedDate);
    }

    @Override
    public void onCurrentMonthSelected() {
        addEventFragment.showCurrentMonthView();
    }

    /**
     * updateMenu goes through runOnUiThread, so prepareLeftMenu touches views on the main thread
     * whatever thread the controller calls from.
     */
    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareLeftMenu();
                }
            });
        }

    }
}
