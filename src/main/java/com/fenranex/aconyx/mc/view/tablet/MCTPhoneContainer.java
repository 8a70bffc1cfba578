/*
 * Runs a two-pane phone screen: a call list in frag_call_log_list and a detail pane,
 * frag_call_log_detail, that shows the dialer, one caller's detail or stacked patient record
 * screens. Fragments report user actions through the listener interfaces implemented here. Each
 * callback packs strings and booleans into a Bundle and replaces or adds the fragment for the
 * detail pane. The dialer and call detail replace the pane without back-stack entries. Patient
 * screens are added with entries that removeBackStack clears before a new patient flow. A fixed
 * left menu and a sliding home menu carry navigation and the signed-in user's status icons.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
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
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorGraphFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorTableFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorDetailsFragment;
import com.fenranex.aconyx.mc.view.fragments.CallDialFragment;
import com.fenranex.aconyx.mc.view.fragments.CallLogDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.CallLogScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientClinicalNotesFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingGroupFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingReportFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabHistoryFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientMedicationFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientVitalSignFragment;
import com.fenranex.aconyx.mc.view.fragments.VitalSignGraphFragment;
import com.fenranex.aconyx.mc.view.fragments.VitalSignTableFragment;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Each callback assumes onCreate has already run, because callLogFragment is created there and
 * used without a null check by onNewCallSelectListener and onListRefresh. Navigation changes only
 * the detail container. Once onCreate commits the list fragment, it stays in place and is only
 * told to change its selection or handle menu ids.
 */
public class MCTPhoneContainer extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
        CallLogScreenFragment.OnHomeMenuUpdateListener, OnAttachmentSelectListener,
        CallLogScreenFragment.OnHeaderButtonClik, CallLogScreenFragment.OnCallSelectListener,
        PatientListeners.OnPatientHeaderTappedListener, CallLogDetailFragment.OnNewCallSelect,
        PatientListeners.OnPatientSelectedListener, PatientListeners.OnPatientReportAttachment,
        PatientHomeFragment.OnAttachmentSelectedListener, CallLogScreenFragment.OnListRefreshListener {

    /**
     * Set in onCreate; later callbacks forward menu clicks, selection changes and refresh lookups
     * to this instance.
     */
    private CallLogScreenFragment callLogFragment;
    /**
     * Points at the newest dialer this class created and is replaced each time the detail pane
     * returns to dialing. It stays null when onCreate skips the dialer after the IPBX license
     * check and no later callback has made one.
     */
    private CallDialFragment callDialFragment;
    /**
     * Last call detail fragment created here; onListRefresh reads the caller id from it rather
     * than from the fragment found in the container.
     */
    private CallLogDetailFragment callLogDetailFragment;
    /**
     * recipientText and calleeId are held only for their public accessors; no other method in this
     * class reads or writes them.
     */
    private String recipientText;
    private String calleeId;
    private String mCallerId;
    /**
     * Starts at 0 and changes only through setScreenMode; nothing in this class branches on it.
     */
    private int screenMode = 0;
    private RelativeLayout mLeftMenu;
    /**
     * Icons of the fixed left menu: profile picture, on-call badge and presence status, filled by
     * setUserAvatar and setStatus.
     */
    private ImageView mLeftMenuProfIcon, mLeftMenuOnCallIcon, mLeftMenuStatusIcon;
    private ListView mLeftMenuListView;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Signed-in user's profile, re-read from MobileCare.getAppUser on each prepareLeftMenu call.
     * The sliding menu's close handler reuses this stored copy without reading again.
     */
    private UserProfile userProfile;
    /**
     * Created on the first onResume and reused afterwards, so each resume registers the same
     * instance with MCController.
     */
    private LeftMenuRefreshListener mNotificationListener;
    /**
     * The patient, report, lab, order and device fields are set and read only through the public
     * accessors. The fragment callbacks in this class pass such values in Bundles and never store
     * them here.
     */
    private String mPatientId;
    private String mPatientMRN;
    private String mPatientName;
    private String mReportId;
    private String mReportName;
    private String mLabResultId;
    private String mOrderType;
    private String mOrderNumber;
    private String mVisiDeviceFlag;

    /**
     * Launch Intent, read in onCreate for the caller id.
     */
    Intent mDataIntent;

    /**
     * Builds the launch Intent with callerId under the caller_id key that onCreate reads, then
     * starts this activity from srcContext.
     */
    public static void actionMCTCallLogScreen(Context srcContext, String src, String callerId) {
        Intent actionMCMyMeetings = new Intent(srcContext, MCTPhoneContainer.class);
        actionMCMyMeetings.putExtra("caller_id", callerId);
        srcContext.startActivity(actionMCMyMeetings);
    }

    /**
     * Passes the home menu resource to BaseLeftMenuAppCompatActivity at construction, before
     * onCreate runs.
     */
    public MCTPhoneContainer() {
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        // Back is decided by whichever fragment the manager reports for the detail container, so
        // the screen currently in the pane picks the behaviour.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_call_log_detail);
        // With an empty pane, none of the instanceof checks match and the chain ends in the
        // default handling.
        if (fragment instanceof CallDialFragment) {
            // On the dialer, back opens the home screen instead of finishing through the default
            // path.
            MCUtil.showHomeScreen(MCTPhoneContainer.this, getClass().getName());
        } else if (fragment instanceof CallLogDetailFragment) {
            // On a call detail, back clears the list selection and swaps in a fresh dialer. This
            // is the same path as the detail fragment's new-call action, so the activity stays
            // open.
            onNewCallSelectListener();
        } else if (fragment instanceof PatientHomeFragment) {
            ((PatientHomeFragment) fragment).selDeviceBack();
        } else if (fragment instanceof MicroBiologyFragment) {
            // The patient home screen handles back itself through selDeviceBack, with no pop here.
            // For microbiology, a false result from onBackPress means the press was not consumed,
            // and the fragment is then taken out by a separate remove transaction. A true result
            // leaves it in place.
            if (((MicroBiologyFragment) fragment).onBackPress() == false)
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } else {
            // Every other fragment, such as the patient record screens added with back-stack
            // entries, gets the default handling. That pops the newest entry and finishes the
            // activity only when the stack is empty.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stays null unless the launch Intent carries a caller id; null later selects the dialer
        // for the detail pane.
        Bundle bundle = null;
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or each lookup returns null.
        setContentView(R.layout.call_log_container);

        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);

        // Runs after the views are found, since it writes to the status icons and sets the adapter
        // on mLeftMenuListView.
        prepareLeftMenu();
        // Its open and close handlers use mLeftMenu, found above.
        this.prepareMenu();

        mDataIntent = getIntent();
        // actionMCTCallLogScreen always puts the key, so its value tells a caller's detail from
        // the dialer: a null caller id opens the dialer.
        if (mDataIntent.getStringExtra("caller_id") != null) {
            mCallerId = mDataIntent.getStringExtra("caller_id");
            // The same Bundle is given to both the list fragment and the detail fragment, so each
            // receives the same caller id.
            bundle = new Bundle();
            bundle.putString("caller_id", mCallerId);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        callLogFragment = new CallLogScreenFragment();
        // With no caller id, the list fragment gets null arguments.
        callLogFragment.setArguments(bundle);
        // Uses replace rather than add, so on recreation any fragment the manager restored into
        // this container is swapped for a new one.
        fragmentTransaction.replace(R.id.frag_call_log_list, callLogFragment);

        if (bundle == null) {
            // The dialer is shown only when IPBX is enabled and not expired. Otherwise nothing is
            // put in the detail pane and callDialFragment stays null.
            if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired()) {
                callDialFragment = new CallDialFragment();
                fragmentTransaction.replace(R.id.frag_call_log_detail, callDialFragment);
            }
        } else {
            callLogDetailFragment = new CallLogDetailFragment();
            callLogDetailFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.frag_call_log_detail, callLogDetailFragment);
        }
        // Both panes are set by this one transaction, so they appear together.
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lazy creation keeps one listener per activity instance across pause and resume cycles.
        if (mNotificationListener == null)
            mNotificationListener = new LeftMenuRefreshListener();
        // Together with the removal in onPause, this limits MCController's hold on this activity's
        // listener to the resumed period.
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        MCController.getInstance().removeNotificationListener();
    }

    /**
     * Rebuilds the fixed left menu: the shared selection index, status icons, avatar, a new
     * adapter and a new click handler. It runs from onCreate and again on the UI thread for each
     * LeftMenuRefreshListener.updateMenu. Each refresh therefore replaces the adapter with items
     * freshly taken from MCUtil.getLeftMenuListItem.
     */
    private void prepareLeftMenu() {
        // Writes a static field on MCHomeMenuAdapter, so the value is shared by every user of that
        // class; prepareMenu writes the same 5.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 5;
        userProfile = MobileCare.getAppUser();
        // With no signed-in user, the icons keep whatever they showed before and the field becomes
        // null.
        if (userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }
        mLeftMenuAdapter = new MCLeftMenuAdapter(MCTPhoneContainer.this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Vibrates on every tap, including taps on the phone and call log items, whose
                // branches do nothing.
                MCUtil.performClickVibrate();
                int menuId;
                MCHomeMenuAdapter.MCMenuItem actionItem = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter
                        .getItem(position);
                // Dispatch goes by the item's resource id, not its position, so reordering the
                // list does not change which screen a row opens.
                menuId = actionItem.id;
                if (menuId == R.id.menu_item_home) {
                    // Each launcher that takes a source receives this class's name, as
                    // getClass().getName() resolves on the activity.
                    MCHomeScreen.actionMCHomeScreen(MCTPhoneContainer.this, getClass().getName(), false);
                } else if (menuId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCTPhoneContainer.this, getClass().getName(), 0);
                } else if (menuId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(MCTPhoneContainer.this, getClass().getName(), 6);
                } else if (menuId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCTPhoneContainer.this, getClass().getName());
                } else if (menuId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCTPhoneContainer.this, getClass().getName());

                } else if (menuId == R.id.menu_item_phone) {
                    // already on the phone screen
                } else if (menuId == R.id.menu_item_call_logs) {
                    // already on the call log screen
                } else if (menuId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCTPhoneContainer.this);
                } else if (menuId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCTPhoneContainer.this, getClass().getName());
                } else if (menuId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCTPhoneContainer.this, getClass().getName());
                } else if (menuId == R.id.menu_item_video_visit) {
                    // The role is read fresh from MobileCare rather than from userProfile. A
                    // case-insensitive match on TCC STAFF opens MCVideoVisit; any other role, or a
                    // null one, opens MCVideoVisitDr.
                    String role = MobileCare.getAppUser().getRole();
                    if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCTPhoneContainer.this, getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(MCTPhoneContainer.this, getClass().getName());
                    }
                } else if (menuId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCTPhoneContainer.this, getClass().getName());
                } else if (menuId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCTPhoneContainer.this, getClass().getName());
                } else if (menuId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCTPhoneContainer.this, getClass().getName());
                } else if (menuId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCTPhoneContainer.this);
                } else if (menuId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCTPhoneContainer.this);
                } else if (menuId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCTPhoneContainer.this);
                }
            }
        });

    }

    /**
     * Shows the user's avatar in mLeftMenuProfIcon and is called only when userProfile is
     * non-null. The name from formatName serves both branches. It is drawn as text when no avatar
     * file name is stored, and passed to the downloader otherwise.
     */
    private void setUserAvatar() {

        String name = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(),
                userProfile.getLastName());
        // An empty file name means no stored picture, so the icon is drawn from the name text
        // instead.
        if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
            Drawable drawable;
            drawable = MCUtil.getReversedTextDrawable(this, name);
            mLeftMenuProfIcon.setImageDrawable(drawable);
        } else {
            UserAvtarDownloader userAvtarDownloader = UserAvtarDownloader.getInstance();
            // The placeholder, decoded from R.drawable.avatar through the application's resources,
            // is set on the shared downloader instance before each fetch.
            userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
            userAvtarDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, name, true);
        }
    }

    /**
     * Sets the on-call badge and the status icon. The on-call check reads the field while the
     * status checks read the argument. Every caller in this class passes the field or the value
     * just stored in it, so both refer to the same profile.
     */
    private void setStatus(UserProfile userProfile) {

        if (this.userProfile.isOnCall()) {
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftMenuOnCallIcon.setVisibility(View.GONE);
        }

        // Matches are exact and case-sensitive: "Away" and any other value, for example
        // "available" in lower case, get the away icon.
        if (userProfile.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        } else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }
        // Checked last so the telemedicine icon overrides whichever status icon was just set; for
        // example, a Busy user with telemedicine on shows the telemed icon.
        if (userProfile.isTeleMedicineStatus()) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }

    /**
     * Sets up the sliding home menu provided by the base class. Opening it hides the keyboard,
     * builds and shows the home menu and hides the fixed left menu. Closing it shows the left menu
     * again and redraws its status icons from the stored profile.
     */
    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 5;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu menu = getSlidingMenu();
        // The menu slides from the left and opens by a swipe anywhere on the screen; its width
        // comes from the slidingmenu_offset dimension.
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTPhoneContainer.this, mLeftMenu);
                MCTPhoneContainer.this.displayHomeMenu();
                // The fixed left menu is hidden while the sliding menu is open, so only one menu
                // shows at a time.
                mLeftMenu.setVisibility(View.GONE);
            }
        });
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                // Status may have changed while the menu was open. This redraws the icons from the
                // profile stored at the last prepareLeftMenu, without asking MobileCare again.
                setStatus(userProfile);
            }
        });
    }

    public int getScreenMode() {
        return screenMode;
    }

    public void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
    }


    public String getRecipientText() {
        return recipientText;
    }

    public void setRecipientText(String recipientText) {
        this.recipientText = recipientText;
    }

    public String getCalleeId() {
        return calleeId;
    }

    public void setCalleeId(String calleeId) {
        this.calleeId = calleeId;
    }

    public String getPatientId() {
        return mPatientId;
    }

    public void setPatientId(String mPatientId) {
        this.mPatientId = mPatientId;
    }

    public String getPatientMRN() {
        return mPatientMRN;
    }

    public void setPatientMRN(String mPatientMRN1) {
        this.mPatientMRN = mPatientMRN1;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public void setPatientName(String mPatientName) {
        this.mPatientName = mPatientName;
    }

    public String getReportId() {
        return mReportId;
    }

    public void setReportId(String mReportId) {
        this.mReportId = mReportId;
    }

    public String getReportName() {
        return mReportName;
    }

    public void setReportName(String mReportName) {
        this.mReportName = mReportName;
    }

    public String getLabResultId() {
        return mLabResultId;
    }

    public void setLabResultId(String mLabResultId) {
        this.mLabResultId = mLabResultId;
    }

    public String getOrderType() {
        return mOrderType;
    }

    public void setOrderType(String mOrderType) {
        this.mOrderType = mOrderType;
    }

    public String getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(String mOrderNumber) {
        this.mOrderNumber = mOrderNumber;
    }

    public String getmVisiDeviceFlag() {
        return mVisiDeviceFlag;
    }

    public void setmVisiDeviceFlag(String mVisiDeviceFlag) {
        this.mVisiDeviceFlag = mVisiDeviceFlag;
    }

    @Override
    public void onHomeMenuItemClick(int menuId) {
        // Toggles the sliding menu through the base class, then hands the chosen id to the list
        // fragment if it exists.
        toggle();
        if (callLogFragment != null)
            callLogFragment.onHomeMenuItemClick(menuId);
    }

    /**
     * Tells both menu adapters to redraw from their current data. Each list is checked for null
     * before its adapter is cast and notified; the casts assume the adapter types set in this
     * class and the base class.
     */
    private void updateHomeMenu() {
        if (homeMenuListView != null)
            ((MCHomeMenuAdapter) homeMenuListView.getAdapter()).notifyDataSetChanged();
        if (mLeftMenuListView != null) {
            ((MCLeftMenuAdapter) mLeftMenuListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the home menu through the base class and then shows the sliding menu; used by the
     * left header button and the sliding menu's open handler.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    @Override
    public void onHomeMenuUpdateListener() {
        // Called back by the list fragment so both menus redraw.
        updateHomeMenu();
    }

    @Override
    public void onHeaderButtonClikListener(int id) {
        // Only the tablet left header button is handled; any other id falls through the switch and
        // does nothing.
        switch (id) {
            case R.id.ic_tablet_header_left:
                MCUtil.hideKeyboard(MCTPhoneContainer.this, mLeftMenu);
                displayHomeMenu();
                break;
        }
    }

    @Override
    public void onCallSelectListener(String callerId, String contactName) {
        //call_log replace
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        callLogDetailFragment = new CallLogDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("caller_id", callerId);
        bundle.putString("KEY_CONTACT_TYPE", contactName);
        callLogDetailFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frag_call_log_detail, callLogDetailFragment);
        // commit throws IllegalStateException once the activity has saved its state. The catch
        // then repeats the replace in a new transaction with commitAllowingStateLoss and logs the
        // exception. A change committed that way can be lost if the activity is later restored.
        try {
            fragmentTransaction.commit();
        }catch (Exception ex){
            // The retry reuses the same fragment instance, and the log entry records why the
            // normal commit failed.
            fragmentManager.beginTransaction().replace(R.id.frag_call_log_detail, callLogDetailFragment).commitAllowingStateLoss();
            LogAdapter.trace("Could not commit callLogDetailFragment", ex);
        }
    }

    @Override
    public void onNewCallSelectListener() {
        callLogFragment.setListUnselected();
        //replace with new call
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        callDialFragment = new CallDialFragment();
        fragmentTransaction.replace(R.id.frag_call_log_detail, callDialFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAttachmentSelected(int attachmentType) {
        switch (attachmentType) {
            default:
                toggle();
                callDialFragment.onAttachmentSelected(attachmentType);
        }
    }

    @Override
    public void onPatientSelected(String patientId, String patientMrn,String isDevicePatient, boolean attachedByTcc, boolean patRecAtt) {
        // Opens a patient. Stacked patient screens are popped first, and a dialog in the fragment
        // tagged TAG_PATIENT_LIST is closed. pat_rec_att is stored as true whatever patRecAtt
        // holds, and attachedByTcc is not put in this Bundle.
        removeBackStack();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("TAG_PATIENT_LIST");
        // The instanceof check also covers a missing tag, where findFragmentByTag returns null.
        if (fragment instanceof PatientListFragment)
            ((PatientListFragment) fragment).closeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("patient_id", patientId);
        bundle.putString("patient_mrn", patientMrn);
        bundle.putBoolean("pat_rec_att", true);

        // The device route goes through onAttachmentSelectListener with type 3, patRecAtt true and
        // hideClinician false. The empty strings fill the attachment's other fields.
        if (isDevicePatient != null && isDevicePatient.equals("1")) {
            // device patients open straight on the vital sign screen
            onAttachmentSelectListener(new EChartReportAttachment(patientId, patientMrn, "", "", "", "", "", "",isDevicePatient), attachedByTcc, true, 3, false);
        } else {
            PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
            patientHomeFragment.setArguments(bundle);
            // Adding with a back-stack entry stacks the patient home over the current detail
            // screen; the removeBackStack above means it starts a fresh stack.
            fragmentTransaction.add(R.id.frag_call_log_detail, patientHomeFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onPatientNotSelected() {
        // Clears stacked patient screens and replaces the detail pane with a new dialer that has
        // no arguments.
        removeBackStack();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        callDialFragment = new CallDialFragment();
        fragmentTransaction.replace(R.id.frag_call_log_detail, callDialFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onPatientHeaderTapped(String patientId, String patientMrn, boolean attachedByTcc, boolean patRecAtt) {
        // Begin the transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Opens the patient home from a header tap. Unlike onPatientSelected, it keeps the
        // existing back stack, so each tap adds another entry. It passes attachedByTcc and
        // patRecAtt through as call_attachment and pat_rec_att.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("patient_id", patientId);
        bundle.putString("patient_mrn", patientMrn);
        bundle.putBoolean("call_attachment", attachedByTcc);
        bundle.putBoolean("pat_rec_att", patRecAtt);
        patientHomeFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.frag_call_log_detail, patientHomeFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onPatientReportAttached(EChartReportAttachment eChartReportAttachment) {
        // Attaches a report to the dialer: the back stack is cleared, then a new dialer replaces
        // the detail pane with each attachment field in its arguments. Values are stored as the
        // getters return them, so a null string is kept as null.
        removeBackStack();
        Bundle bundle = new Bundle();
        bundle.putString("patient_id", eChartReportAttachment.getPatientId());
        bundle.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
        bundle.putString("patient_name", eChartReportAttachment.getPatientName());
        bundle.putString("report_id", eChartReportAttachment.getReportId());
        bundle.putString("report_name", eChartReportAttachment.getReportName());
        bundle.putString("lab_result_id", eChartReportAttachment.getLabResultId());
        bundle.putString("imaging_report_type", eChartReportAttachment.getReportOrderType());
        bundle.putString("imaging_report_no", eChartReportAttachment.getReportOrderNumber());
        bundle.putString("device_flag", eChartReportAttachment.getmVisiDevice());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        callDialFragment = new CallDialFragment();
        callDialFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frag_call_log_detail, callDialFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAttachmentSelectListener(EChartReportAttachment eChartReportAttachment, boolean attachedByTcc, boolean patRecAtt, int attachmentType, boolean hideClinician) {
        // attachmentType selects which patient record screen is pushed onto the detail pane
        switch (attachmentType) {
            // Type 2 opens the patient detail with only the common keys.
            case 2:
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                PatientDetailFragment patientDetailFragment = new PatientDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle.putBoolean("call_attachment", attachedByTcc);
                bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle.putBoolean("pat_rec_att", patRecAtt);
                patientDetailFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.frag_call_log_detail, patientDetailFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            // Type 3 opens vital signs with device_flag as well; onPatientSelected routes device
            // patients here.
            case 3:
                FragmentManager fragmentManager1 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction1 = fragmentManager1.beginTransaction();
                PatientVitalSignFragment patientVitalSignFragment = new PatientVitalSignFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle1.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle1.putBoolean("call_attachment", attachedByTcc);
                bundle1.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle1.putBoolean("pat_rec_att", patRecAtt);
                bundle1.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                patientVitalSignFragment.setArguments(bundle1);
                fragmentTransaction1.add(R.id.frag_call_log_detail, patientVitalSignFragment);
                fragmentTransaction1.addToBackStack(null);
                fragmentTransaction1.commit();
                break;

            // Type 4 opens the vital sign graph, also given device_flag.
            case 4:
                FragmentManager fragmentManager8 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction8 = fragmentManager8.beginTransaction();
                VitalSignGraphFragment vitalSignGraphFragment = new VitalSignGraphFragment();
                Bundle bundle8 = new Bundle();
                bundle8.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle8.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle8.putBoolean("call_attachment", attachedByTcc);
                bundle8.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle8.putBoolean("pat_rec_att", patRecAtt);
                bundle8.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                vitalSignGraphFragment.setArguments(bundle8);
                fragmentTransaction8.add(R.id.frag_call_log_detail, vitalSignGraphFragment);
                fragmentTransaction8.addToBackStack(null);
                fragmentTransaction8.commit();
                break;
            // Type 5 opens the lab result list with only the common keys.
            case 5:
                FragmentManager fragmentManager2 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                PatientLabResultFragment patientLabResultFragment = new PatientLabResultFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle2.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle2.putBoolean("call_attachment", attachedByTcc);
                bundle2.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle2.putBoolean("pat_rec_att", patRecAtt);
                patientLabResultFragment.setArguments(bundle2);
                fragmentTransaction2.add(R.id.frag_call_log_detail, patientLabResultFragment);
                fragmentTransaction2.addToBackStack(null);
                fragmentTransaction2.commit();
                break;
            // Type 6 opens one lab result, identified by lab_result_id.
            case 6:
                FragmentManager fragmentManager3 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction3 = fragmentManager3.beginTransaction();
                PatientLabResultDetailFragment patientLabResultDetailFragment = new PatientLabResultDetailFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putString("lab_result_id", eChartReportAttachment.getLabResultId());
                bundle3.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle3.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle3.putBoolean("call_attachment", attachedByTcc);
                bundle3.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle3.putBoolean("pat_rec_att", patRecAtt);
                patientLabResultDetailFragment.setArguments(bundle3);
                fragmentTransaction3.add(R.id.frag_call_log_detail, patientLabResultDetailFragment);
                fragmentTransaction3.addToBackStack(null);
                fragmentTransaction3.commit();
                break;
            // Type 7 opens lab history, which also receives lab_result_id.
            case 7:
                FragmentManager fragmentManager4 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
                PatientLabHistoryFragment patientLabHistoryFragment = new PatientLabHistoryFragment();
                Bundle bundle4 = new Bundle();
                bundle4.putString("lab_result_id", eChartReportAttachment.getLabResultId());
                bundle4.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle4.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle4.putBoolean("call_attachment", attachedByTcc);
                bundle4.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle4.putBoolean("pat_rec_att", patRecAtt);
                patientLabHistoryFragment.setArguments(bundle4);
                fragmentTransaction4.add(R.id.frag_call_log_detail, patientLabHistoryFragment);
                fragmentTransaction4.addToBackStack(null);
                fragmentTransaction4.commit();
                break;
            // Type 8 opens medications with only the common keys.
            case 8:
                FragmentManager fragmentManager5 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction5 = fragmentManager5.beginTransaction();
                PatientMedicationFragment patientMedicationFragment = new PatientMedicationFragment();
                Bundle bundle5 = new Bundle();
                bundle5.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle5.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle5.putBoolean("call_attachment", attachedByTcc);
                bundle5.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle5.putBoolean("pat_rec_att", patRecAtt);
                patientMedicationFragment.setArguments(bundle5);
                fragmentTransaction5.add(R.id.frag_call_log_detail, patientMedicationFragment);
                fragmentTransaction5.addToBackStack(null);
                fragmentTransaction5.commit();
                break;
            // Type 9 opens clinical notes with only the common keys.
            case 9:
                FragmentManager fragmentManager6 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction6 = fragmentManager6.beginTransaction();
                PatientClinicalNotesFragment patientClinicalNotesFragment = new PatientClinicalNotesFragment();
                Bundle bundle6 = new Bundle();
                bundle6.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle6.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle6.putBoolean("call_attachment", attachedByTcc);
                bundle6.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle6.putBoolean("pat_rec_att", patRecAtt);
                patientClinicalNotesFragment.setArguments(bundle6);
                fragmentTransaction6.add(R.id.frag_call_log_detail, patientClinicalNotesFragment);
                fragmentTransaction6.addToBackStack(null);
                fragmentTransaction6.commit();
                break;
            // Type 10 opens the imaging report list with only the common keys.
            case 10:
                FragmentManager fragmentManager7 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction7 = fragmentManager7.beginTransaction();
                PatientImagingReportFragment patientImagingReportFragment = new PatientImagingReportFragment();
                Bundle bundle7 = new Bundle();
                bundle7.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle7.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle7.putBoolean("call_attachment", attachedByTcc);
                bundle7.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle7.putBoolean("pat_rec_att", patRecAtt);
                patientImagingReportFragment.setArguments(bundle7);
                fragmentTransaction7.add(R.id.frag_call_log_detail, patientImagingReportFragment);
                fragmentTransaction7.addToBackStack(null);
                fragmentTransaction7.commit();
                break;
            // Type 11 opens one imaging report, keyed by report_name and by imaging_report_type
            // and imaging_report_no, taken from the attachment's order type and number.
            case 11:
                FragmentManager fragmentManager9 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction9 = fragmentManager9.beginTransaction();
                PatientImagingDetailFragment patientImagingDetailFragment = new PatientImagingDetailFragment();
                Bundle bundle9 = new Bundle();
                bundle9.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle9.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle9.putString("report_name", eChartReportAttachment.getReportName());
                bundle9.putString("imaging_report_type", eChartReportAttachment.getReportOrderType());
                bundle9.putString("imaging_report_no", eChartReportAttachment.getReportOrderNumber());
                bundle9.putBoolean("call_attachment", attachedByTcc);
                bundle9.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle9.putBoolean("pat_rec_att", patRecAtt);
                patientImagingDetailFragment.setArguments(bundle9);
                fragmentTransaction9.add(R.id.frag_call_log_detail, patientImagingDetailFragment);
                fragmentTransaction9.addToBackStack(null);
                fragmentTransaction9.commit();
                break;
            // Type 12 opens the vital sign table with device_flag.
            case 12:
                FragmentManager fragmentManager10 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction10 = fragmentManager10.beginTransaction();
                VitalSignTableFragment vitalSignTableFragment = new VitalSignTableFragment();
                Bundle bundle10 = new Bundle();
                bundle10.putString("patient_id", eChartReportAttachment.getPatientId());
                bundle10.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundle10.putBoolean("call_attachment", attachedByTcc);
                bundle10.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundle10.putBoolean("pat_rec_att", patRecAtt);
                bundle10.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                vitalSignTableFragment.setArguments(bundle10);
                fragmentTransaction10.add(R.id.frag_call_log_detail, vitalSignTableFragment);
                fragmentTransaction10.addToBackStack(null);
                fragmentTransaction10.commit();
                break;
            // Type 13 opens an imaging group, which also receives report_name.
            case 13:
                FragmentManager fragmentImagingGroup = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionImaginggroup = fragmentImagingGroup.beginTransaction();
                PatientImagingGroupFragment patientImagingGroupFragment = new PatientImagingGroupFragment();
                Bundle bundlergroup = new Bundle();
                bundlergroup.putString("patient_id", eChartReportAttachment.getPatientId());
                bundlergroup.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundlergroup.putString("report_name", eChartReportAttachment.getReportName());
                bundlergroup.putBoolean("call_attachment", attachedByTcc);
                bundlergroup.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundlergroup.putBoolean("pat_rec_att", patRecAtt);
                patientImagingGroupFragment.setArguments(bundlergroup);
                fragmentTransactionImaginggroup.add(R.id.frag_call_log_detail, patientImagingGroupFragment);
                fragmentTransactionImaginggroup.addToBackStack(null);
                fragmentTransactionImaginggroup.commit();
                break;
            // Types 15, 16 and 17 open the monitor details, graph and table screens, each with
            // device_flag.
            case 15:
                FragmentManager fragmentDetailsManager = getSupportFragmentManager();
                FragmentTransaction fragmentMonitorDetailsTransaction = fragmentDetailsManager.beginTransaction();
                PatientMonitorDetailsFragment patientMonitorDetailsFragment = new PatientMonitorDetailsFragment();
                Bundle bundleMonitorDetails = new Bundle();
                bundleMonitorDetails.putString("patient_id", eChartReportAttachment.getPatientId());
                bundleMonitorDetails.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundleMonitorDetails.putBoolean("call_attachment", attachedByTcc);
                bundleMonitorDetails.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundleMonitorDetails.putBoolean("pat_rec_att", patRecAtt);
                bundleMonitorDetails.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                patientMonitorDetailsFragment.setArguments(bundleMonitorDetails);
                fragmentMonitorDetailsTransaction.add(R.id.frag_call_log_detail, patientMonitorDetailsFragment);
                fragmentMonitorDetailsTransaction.addToBackStack(null);
                fragmentMonitorDetailsTransaction.commit();
                break;

            case 16:
                FragmentManager fragmentMonitorGraph = getSupportFragmentManager();
                FragmentTransaction fragmentMonitorTransactionGraph = fragmentMonitorGraph.beginTransaction();
                MonitorGraphFragment monitorGraphFragment = new MonitorGraphFragment();
                Bundle bundleMonitorGraph = new Bundle();
                bundleMonitorGraph.putString("patient_id", eChartReportAttachment.getPatientId());
                bundleMonitorGraph.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                bundleMonitorGraph.putBoolean("call_attachment", attachedByTcc);
                bundleMonitorGraph.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                bundleMonitorGraph.putBoolean("pat_rec_att", patRecAtt);
                bundleMonitorGraph.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                monitorGraphFragment.setArguments(bundleMonitorGraph);
                fragmentMonitorTransactionGraph.add(R.id.frag_call_log_detail, monitorGraphFragment);
                fragmentMonitorTransactionGraph.addToBackStack(null);
                fragmentMonitorTransactionGraph.commit();
                break;

            case 17:
                FragmentManager fragmentManagerTabel = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionTabelMonitor = fragmentManagerTabel.beginTransaction();
                MonitorTableFragment monitorTableFragment = new MonitorTableFragment();
                Bundle monitorTableBundle = new Bundle();
                monitorTableBundle.putString("patient_id", eChartReportAttachment.getPatientId());
                monitorTableBundle.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                monitorTableBundle.putBoolean("call_attachment", attachedByTcc);
                monitorTableBundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                monitorTableBundle.putBoolean("pat_rec_att", patRecAtt);
                monitorTableBundle.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                monitorTableFragment.setArguments(monitorTableBundle);
                fragmentTransactionTabelMonitor.add(R.id.frag_call_log_detail, monitorTableFragment);
                fragmentTransactionTabelMonitor.addToBackStack(null);
                fragmentTransactionTabelMonitor.commit();
                break;
            // Types 20, 21 and 22 share one branch. The Bundle holds no attachment type, so all
            // three build the same arguments for the microbiology screen, including lab_result_id
            // and device_flag. Back on this screen goes through onBackPressed's microbiology
            // branch.
            case 20:
            case 21:
            case 22:
                FragmentManager fragmentManagerMicrobiologicaltest = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionMicrobiologicaltest = fragmentManagerMicrobiologicaltest.beginTransaction();
                MicroBiologyFragment microBiologyFragment = new MicroBiologyFragment();
                Bundle microbiologicalTestBundle = new Bundle();
                microbiologicalTestBundle.putString("patient_id", eChartReportAttachment.getPatientId());
                microbiologicalTestBundle.putString("patient_mrn", eChartReportAttachment.getPatientMRN());
                microbiologicalTestBundle.putBoolean("call_attachment", attachedByTcc);
                microbiologicalTestBundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                microbiologicalTestBundle.putBoolean("pat_rec_att", patRecAtt);
                microbiologicalTestBundle.putString("device_flag",eChartReportAttachment.getmVisiDevice());
                microbiologicalTestBundle.putString("lab_result_id", eChartReportAttachment.getLabResultId());
                microBiologyFragment.setArguments(microbiologicalTestBundle);
                fragmentTransactionMicrobiologicaltest.add(R.id.frag_call_log_detail, microBiologyFragment);
                fragmentTransactionMicrobiologicaltest.addToBackStack(null);
                fragmentTransactionMicrobiologicaltest.commit();
                break;
        }
    }

    /**
     * Pops every back-stack entry at once and synchronously, so the caller's following transaction
     * starts from an empty stack. Only screens added with a back-stack entry are undone; a dialer
     * or call detail placed by replace stays in the pane.
     */
    private void removeBackStack() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onListRefresh() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_call_log_detail);
        if (fragment instanceof CallLogDetailFragment) {
            String selId = callLogDetailFragment.getCallerId();
            callLogFragment.setSelectedListItem(selId);
        }
    }

    /**
     * Receives MCController's menu notifications while registered in onResume. runOnUiThread runs
     * prepareLeftMenu at once on the UI thread or posts it there from any other thread, since the
     * rebuild touches views.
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
