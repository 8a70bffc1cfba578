/*
 * Runs the tablet on-call screen, which has a list pane and a calendar pane side by side, plus a
 * fixed left menu and a sliding home menu. The list pane shows either OnCallFragment or
 * OnCallPendingFragment, chosen by the "oc_schedule_type" intent extra and later swapped by header
 * popup choices and child callbacks. The calendar pane holds one OnCallCalendarFragment, refreshed
 * when the list's schedule changes. The child fragments report taps, date picks and refreshes
 * through the listener interfaces this activity implements, and the activity answers by replacing
 * the list fragment. A notification listener is registered only between onResume and onPause, and
 * it rebuilds the left menu on the UI thread.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.OnCallCalendarFragment;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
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
import com.fenranex.aconyx.mc.view.SetCalenderListener;
import com.fenranex.aconyx.mc.view.fragments.OnCallFragment;
import com.fenranex.aconyx.mc.view.fragments.OnCallPendingFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;

/**
 * Acts as the single callback target for both list fragments and the calendar fragment, so each
 * fragment swap goes through this activity's FragmentManager rather than between fragments.
 */
public class MCTOnCallContainer extends BaseLeftMenuActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, OnCallFragment.OnHomeMenuUpdateListener,
        OnCallPendingFragment.OnHeaderButtonTapListener, OnCallPendingFragment.OnOCEmptyListRefreshListener,
        OnCallCalendarFragment.OnCurrentMonthSelected, OnCallFragment.OnSwitchRequestListener,
        OnCallCalendarFragment.OnDateSelected, OnCallFragment.OnContactSelectListener,
        OnCallFragment.OnOCListRefreshListener {

    /**
     * Latest OnCallFragment placed in the list pane; replaced by a fresh instance each time that
     * view is shown, so it may refer to a fragment no longer on screen.
     */
    private OnCallFragment onCallfragment;
    /**
     * Latest OnCallPendingFragment placed in the list pane, recreated with new arguments on every
     * switch.
     */
    private OnCallPendingFragment onCallPendingFragment;
    /**
     * Calendar pane fragment; created in showCurrentMonthView or looked up after recreation, and
     * checked for null before each refresh.
     */
    private OnCallCalendarFragment onCallCalendarFragment;

    private UserProfile userProfile;
    /**
     * Holds the schedule type read by extractDataFromBundle from the most recent intent that
     * carried one.
     */
    private int mScheduleType;
    /**
     * Rebuilt on every displayOnCallOptionsPopup call; the click handlers dismiss whichever popup
     * was shown last.
     */
    private PopupWindow mOnCallPopup;
    private TextView mOnCallrecieveSwitch, mOnCallSchedules, mOnCallSendSwitch;
    private TextView mHeaderOptions;
    private RelativeLayout mHeaderSelecter;
    /**
     * Points at the last OnCallFragment created, so onNewIntent can pass it a schedule start;
     * stays null until one has been made.
     */
    private SetCalenderListener setCalenderCallback;
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuOnCallIcon;
    private ImageView mLeftMenuStatusIcon;
    private ImageView mLeftMenuProfIcon;
    private ListView mLeftMenuListView;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Created once in onResume and reused, so the same instance is handed to MCController each
     * time the screen resumes.
     */
    private LeftMenuRefreshListener mNotificationListener;


    /**
     * Starts this screen with a schedule type, which makes onCreate show the pending list instead
     * of the default schedule list.
     */
    public static void actionMCTOCPending(Context activity, String name, int type) {
        Intent intent = new Intent(activity, MCTOnCallContainer.class);
        intent.putExtra("oc_schedule_type", type);
        activity.startActivity(intent);
    }

    /**
     * Returns the intent without starting it; SINGLE_TOP with REORDER_TO_FRONT brings a running
     * instance forward, so the extras arrive through onNewIntent instead of onCreate.
     */
    public static Intent actionOCPendingFromNotification(Context activity, int type) {
        Intent intent = new Intent(activity, MCTOnCallContainer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("oc_schedule_type", type);
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        return intent;
    }

    /**
     * Passes the home menu resource to the base activity, which builds the sliding menu from it.
     */
    public MCTOnCallContainer() {
        super(R.menu.menu_home);
    }

    /**
     * Back always leads to the home screen rather than finishing back to whatever screen came
     * before.
     */
    @Override
    public void onBackPressed() {
        MCUtil.showHomeScreen(this, this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.on_call_container);

        //Initialising UI view
        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);

        prepareMenu();
        prepareLeftMenu();

        // A null bundle means no schedule type was passed, and that choice picks which list
        // fragment fills the pane.
        Bundle bundle = extractDataFromBundle(getIntent());

        //Replacing fragment view with the Selected page here:
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the OnCallFragment branch sets setCalenderCallback; the pending branch leaves it as
        // it was.
        if (bundle == null) {

            onCallfragment = new OnCallFragment();
            setCalenderCallback = onCallfragment;
            fragmentTransaction.replace(R.id.frag_on_call_list, onCallfragment);
            fragmentTransaction.commit();

        } else {

            // The extracted bundle carries only the schedule type, so the pending fragment takes
            // its mode from that single int.
            onCallPendingFragment = new OnCallPendingFragment();
            onCallPendingFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.frag_on_call_list, onCallPendingFragment);
            fragmentTransaction.commit();
        }

        // The calendar pane is added only on a fresh start, because the FragmentManager restores
        // it after recreation. After recreation, onCallCalendarFragment is taken from the restored
        // fragment so that later calendar refreshes still reach it.
        if (savedInstanceState == null) {
            showCurrentMonthView();
        } else {
            onCallCalendarFragment = (OnCallCalendarFragment) fragmentManager.findFragmentById(R.id.frag_on_call_calendar);
        }
    }

    /**
     * Registering here and removing in onPause limits left menu refreshes to the time the screen
     * is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mNotificationListener == null) {
            mNotificationListener = new LeftMenuRefreshListener();
        }
        // Re-registered on every resume because onPause removes it from the controller.
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the controller's listener without naming this instance, so it relies on this
        // screen's listener being the one registered.
        MCController.getInstance().removeNotificationListener();
    }

    /**
     * Handles intents delivered to an existing instance, such as the notification intent built
     * with SINGLE_TOP.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = extractDataFromBundle(intent);
        if (bundle != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            onCallPendingFragment = new OnCallPendingFragment();
            onCallPendingFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.frag_on_call_list, onCallPendingFragment);
            fragmentTransaction.commit();
        }
        // The start value arrives as a string and is parsed to long, so the extra must hold a
        // decimal number or parseLong throws NumberFormatException; it is skipped while no
        // OnCallFragment has been created.
        if (intent.hasExtra("oc_schedule_start") && setCalenderCallback != null) {
            setCalenderCallback.setCalenderListener(Long.parseLong(intent.getStringExtra("oc_schedule_start")));
        }
    }

    /**
     * Extracts the schedule type from the intent into a bundle, or returns null when it is absent.
     */
    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = null;
        if (intent.hasExtra("oc_schedule_type")) {
            // Also stores the type in mScheduleType as a side effect, so each call overwrites the
            // last value even if the caller drops the returned bundle.
            mScheduleType = intent.getIntExtra("oc_schedule_type", 1);
            bundle = new Bundle();
            bundle.putInt("oc_schedule_type", mScheduleType);
        }
        return bundle;
    }

    /**
     * Prepare Menu.
     */
    private void prepareMenu() {
        // MENU_SELECTED_ITEM is a static field shared by every user of MCHomeMenuAdapter, so it is
        // set again each time this screen builds its menus.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 6;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
        // While the sliding menu is open, the fixed left pane is hidden and the keyboard closed,
        // so the two menus are never shown together.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTOnCallContainer.this, mLeftMenuListView);
                mLeftMenu.setVisibility(View.GONE);
                displayHomeMenu();
            }
        });
        // On close the left pane returns and its status icons are redrawn, since the user's status
        // may have changed while the menu was open.
        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                setStatus(userProfile);
            }
        });
    }

    /**
     * Asks both adapters to redraw with their current items; each list is skipped while it is
     * null, and the casts assume the adapters set by the base class and prepareLeftMenu.
     */
    private void updateHomeMenu() {
        if (homeMenuListView != null) {
            ((MCHomeMenuAdapter) homeMenuListView.getAdapter()).notifyDataSetChanged();
        }
        if (mLeftMenuListView != null) {
            ((MCLeftMenuAdapter) mLeftMenuListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Inner, non-static class so updateMenu can reach this activity's views and runOnUiThread.
     */
    public class LeftMenuRefreshListener extends MCViewListener {
        @Override
        public void updateMenu() {
            // Posts to the main thread because prepareLeftMenu touches views, whatever thread the
            // controller calls updateMenu from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareLeftMenu();
                }
            });
        }
    }


    /**
     * Used to display the menu at side
     */
    private void displayHomeMenu() {
        // Rebuilds and refreshes the home menu before showing it, so it reflects the latest counts
        // and selection when it slides in.
        setUpHomeMenu();
        updateHomeMenu();
        showMenu();
    }

    /**
     * Prepare Menu for Left Side
     */
    private void prepareLeftMenu() {
        // Reset here too, because this also runs from the notification listener after the static
        // value may have changed.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 6;
        // Read fresh each time; status and avatar are drawn only when a profile exists, but the
        // menu list is built in either case.
        userProfile = MobileCare.getAppUser();
        if (userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }

        // A new adapter is built on every call, so a refresh picks up the current item list from
        // MCUtil.
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        // Left pane taps go to onHomeMenuItemSelected directly, without the toggle that sliding
        // menu taps go through.
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id);
            }
        });
    }

    private void setUserAvatar() {
        // The formatted name is used both for the text avatar and as the fallback passed to the
        // downloader.
        String fullnameAbbreviation = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());

        // With no avatar file name, a text drawable built from the name is shown and no image is
        // fetched.
        if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this,
                    fullnameAbbreviation));
        } else {
            // The downloader is a shared instance, so the placeholder set here stays in place for
            // its later users.
            UserAvtarDownloader mUserImageDownloader = UserAvtarDownloader.getInstance();
            mUserImageDownloader.setPlaceholder(BitmapFactory.decodeResource(
                    MobileCare.app.getResources(), R.drawable.avatar));
            mUserImageDownloader
                    .fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, fullnameAbbreviation, true);
        }
    }

    private void setStatus(UserProfile userProfile) {
        // The on-call badge shows only while the profile reports on-call.
        if (userProfile.isOnCall()) {
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftMenuOnCallIcon.setVisibility(View.GONE);
        }

        // Available and Busy have their own icons; Away and any other status string get the away
        // icon.
        if (userProfile.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        } else {
            if (userProfile.getCurrentMCStatus().equals("Busy")) {
                mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
            } else {
                if (userProfile.getCurrentMCStatus().equals("Away")) {
                    mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
                } else {
                    mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
                }
            }
        }

        // Checked last so the telemedicine icon takes precedence over whatever status icon was set
        // above.
        if (userProfile.isTeleMedicineStatus()) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }

    /**
     * Offsets are screen coordinates from the header tap, so the popup is placed with NO_GRAVITY
     * at that exact point.
     */
    public void displayOnCallOptionsPopup(int popUpWidth, int xOff, int yOff) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.on_call_schedule_popup, null);

        // The final true makes the popup focusable, so it takes key and touch focus while shown.
        mOnCallPopup = new PopupWindow(customView, popUpWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Set Pop Up background
        mOnCallPopup.setBackgroundDrawable(new BitmapDrawable());
        // Set Pop Up Outside touch able
        mOnCallPopup.setOutsideTouchable(true);
        // Shown before the views are found, which is fine because the inflated view already holds
        // its children.
        mOnCallPopup.showAtLocation(customView, Gravity.NO_GRAVITY, xOff, yOff);
        // The header row only closes the popup; the three option rows are routed to this
        // activity's onClick.
        mHeaderOptions = (TextView) customView.findViewById(R.id.header_options);
        mOnCallrecieveSwitch = (TextView) customView.findViewById(R.id.oncall_receive_switch);
        mOnCallSchedules = (TextView) customView.findViewById(R.id.oncall_schedules);
        mOnCallSendSwitch = (TextView) customView.findViewById(R.id.oncall_send_switch);
        mHeaderSelecter = (RelativeLayout) customView.findViewById(R.id.selector_header);
        // Vibrates before dismissing so the tap gives feedback even though no fragment changes.
        mHeaderOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mOnCallPopup.dismiss();
            }
        });
        // All three rows share this activity as listener, and onClick tells them apart by view id.
        mOnCallrecieveSwitch.setOnClickListener(this);
        mOnCallSendSwitch.setOnClickListener(this);
        mOnCallSchedules.setOnClickListener(this);
    }

    @Override
    public void onHomeMenuUpdateListener() {
        updateHomeMenu();
    }

    @Override
    public void onHomeMenuItemClick(int id) {
        // Closes the sliding menu first, then acts on the choice the same way a left pane tap
        // does.
        toggle();
        onHomeMenuItemSelected(id);
    }

    /**
     * Used to take certain action when a home menu item is selected
     *
     * @param id - Id of selected menu item
     */
    public void onHomeMenuItemSelected(int id) {
        // Vibrates for every id, including ones that match no branch and do nothing else.
        MCUtil.performClickVibrate();
        if (id == R.id.menu_item_home) {
            MCHomeScreen.actionMCHomeScreen(this, this.getClass().getName(), false);

        } else if (id == R.id.menu_item_contacts) {
            MCAllContact
                    .actionMCAllContact(this, this.getClass().getName(), 0);
        } else if (id == R.id.menu_item_ph_book_contacts) {
            MCAnyDocContact.actionMCAnyDocContact(this, this.getClass().getName(), 6);
        } else if (id == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(this, this.getClass().getName());
        } else if (id == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(this, this.getClass().getName());
        } else if (id == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(this, this.getClass().getName());
        } else if (id == R.id.menu_item_call_logs) {
            // Call logs have no action here
        } else if (id == R.id.menu_item_my_meetings) {
            MCMyMeetingsScreen.actionMyMeetings(MCTOnCallContainer.this);
        } else if (id == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(this, this.getClass().getName());
        } else if (id == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(this, this.getClass().getName());
        } else if (id == R.id.menu_item_video_visit) {
            // The role check ignores case, and a null role goes to the doctor video visit screen.
            String role = MobileCare.getAppUser().getRole();
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, this.getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, this.getClass().getName());
            }
        } else if (id == R.id.menu_item_alerts) {
            MCAlertListScreen.actionMCAlert(this, this.getClass().getName());
        } else if (id == R.id.menu_item_personal_reach) {
            MCPersonalReach.actionMCPersonalReach(this, this.getClass().getName());
        } else if (id == R.id.menu_item_settings) {
            MCSettings.actionSettings(this, this.getClass().getName());
        } else if (id == R.id.menu_item_logout) {
            MCUtil.logOut(this);
        } else if (id == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        } else if (id == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Lets the base activity handle its own clicks before the popup ids are checked here.
        super.onClick(v);
        int id = v.getId();
        // Schedules shows the default OnCallFragment with no date argument and makes it the target
        // of setCalenderCallback.
        if (id == R.id.oncall_schedules) {
            mOnCallPopup.dismiss();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            onCallfragment = new OnCallFragment();
            setCalenderCallback = onCallfragment;
            fragmentTransaction.replace(R.id.frag_on_call_list, onCallfragment);
            fragmentTransaction.commit();

        } else if (id == R.id.oncall_send_switch) {
            // Send shows the pending fragment with schedule type 4; the receive branch below does
            // the same with type 3.
            mOnCallPopup.dismiss();

            Bundle bundleSend = new Bundle();
            bundleSend.putInt("oc_schedule_type", 4);

            FragmentManager sendFragManager = getSupportFragmentManager();
            FragmentTransaction sendFragTransaction = sendFragManager.beginTransaction();
            onCallPendingFragment = new OnCallPendingFragment();
            onCallPendingFragment.setArguments(bundleSend);
            sendFragTransaction.replace(R.id.frag_on_call_list, onCallPendingFragment);
            sendFragTransaction.commit();

        } else if (id == R.id.oncall_receive_switch) {
            // Any other click id falls through every branch, leaving the popup and list pane
            // unchanged.
            mOnCallPopup.dismiss();

            Bundle bundleReceive = new Bundle();
            bundleReceive.putInt("oc_schedule_type", 3);

            FragmentManager receiveFragManager = getSupportFragmentManager();
            FragmentTransaction receiveFragTransaction = receiveFragManager.beginTransaction();
            onCallPendingFragment = new OnCallPendingFragment();
            onCallPendingFragment.setArguments(bundleReceive);
            receiveFragTransaction.replace(R.id.frag_on_call_list, onCallPendingFragment);
            receiveFragTransaction.commit();
        }
    }

    @Override
    public void OnHeaderButtonTapped(int resourceId, int popUpWidth, int xOff, int yOff) {
        // The right-most header icon opens the options popup, the left icon opens the sliding home
        // menu, and any other id is ignored.
        if (resourceId == R.id.ic_oncall_header_right_most) {
            displayOnCallOptionsPopup(popUpWidth, xOff, yOff);
        } else if (resourceId == R.id.ic_oncall_header_left) {
            displayHomeMenu();
        }
    }

    /**
     * Shows the calendar view for the current month.
     */
    private void showCurrentMonthView() {
        // Always makes a new calendar fragment and replaces the pane, so choosing the current
        // month discards the one shown before.
        onCallCalendarFragment = new OnCallCalendarFragment();
        Bundle bundle = new Bundle();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so adding one gives months 1 to 12; for March, get
        // returns 2 and the bundle holds 3.
        int mMonth = c.get(Calendar.MONTH) + 1;
        int mYear = c.get(Calendar.YEAR);
        bundle.putInt("month", mMonth);
        bundle.putInt("year", mYear);
        onCallCalendarFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frag_on_call_calendar, onCallCalendarFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onCurrentMonthSelected() {
        // Returns the calendar to today's month by rebuilding the fragment rather than changing
        // the existing one.
        showCurrentMonthView();
    }

    /**
     * Implementing the callback function which is called from the OnCallFragment, Once the user
     * taps on the Switch Button from Child Fragment
     */
    @Override
    public void onSwitchListener() {
        // The switch from the schedule list opens the pending view with schedule type 0.
        Bundle bundle = new Bundle();
        bundle.putInt("oc_schedule_type", 0);

        //Replacing fragment view with the Selected page here:
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        onCallPendingFragment = new OnCallPendingFragment();
        onCallPendingFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frag_on_call_list, onCallPendingFragment);
        fragmentTransaction.commit();

        // The calendar is refreshed in place, so its fragment and shown month are kept.
        if (onCallCalendarFragment != null) {
            onCallCalendarFragment.refreshCalendarView();
        }

    }

    @Override
    public void onDateSelected(Calendar calendar) {
        // Each date pick builds a new OnCallFragment for that day instead of updating the one on
        // screen.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        // The date goes in as epoch milliseconds from the picked Calendar, so its time zone is
        // already applied.
        bundle.putLong("oncall_selected_date", calendar.getTimeInMillis());
        onCallfragment = new OnCallFragment();
        onCallfragment.setArguments(bundle);
        setCalenderCallback = onCallfragment;
        fragmentTransaction.replace(R.id.frag_on_call_list, onCallfragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onContactSelectListener(String selectedOnCallData) {
        // Forwards straight to the current onCallfragment field, so it relies on the schedule list
        // having been created.
        onCallfragment.showContactSelectionPopup(selectedOnCallData);
    }

    @Override
    public void onOCEmptyListRefreshListener() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // An empty pending list sends the user back to the default schedule list, which again
        // becomes the target of setCalenderCallback.
        onCallfragment = new OnCallFragment();
        setCalenderCallback = onCallfragment;
        fragmentTransaction.replace(R.id.frag_on_call_list, onCallfragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onOCListRefreshListener() {
        // Refetches the list and redraws the calendar so both panes agree; each step is skipped if
        // its fragment was never created.
        if (onCallfragment != null) {
            onCallfragment.fetchOnCallSchedule(true);
        }
        if (onCallCalendarFragment != null) {
            onCallCalendarFragment.refreshCalendarView();
        }
    }
}
