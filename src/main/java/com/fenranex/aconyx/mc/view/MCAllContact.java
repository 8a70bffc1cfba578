/*
 * Shows the contact list screen and sets up the sliding home menu and the filter menu around it.
 * The static launchers build an intent that targets either the tablet container or this activity,
 * depending on MobileCare.sIsTablet. They store the contact type and any caller data as extras and
 * start it through checkPermissionBeforeOpenContacts. onCreate and onNewIntent copy those extras
 * into the arguments of a new ContactListFragment. prepareMenu sets the menu modes from
 * mContactType and from whether the user's department is "patient". Callbacks from the fragments
 * then come back here to refresh the list, broadcast picked contacts, or move to another screen.
 */
package com.fenranex.aconyx.mc.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.PermissionHelper.MCPermissionListener;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment.OnContactSelectedListener;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment.OnHeaderButtonTapListener;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment.SetFilterVisibilityListener;
import com.fenranex.aconyx.mc.view.fragments.MCContactFilterSetting;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnContactFilterSetListener;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTContactContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact list screen with the home menu and the contact filter menu.
 */

public class MCAllContact extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,OnContactSelectedListener,OnHeaderButtonTapListener, OnContactFilterSetListener,SetFilterVisibilityListener {

    /**
     * Replaced by a fresh instance on every onCreate and onNewIntent; the menu open listeners and
     * header taps call getSearchView on it, so it must exist before a menu is opened.
     */
    private ContactListFragment contactListFragment;
    /**
     * Recreated every time setFilterMenu runs, so it always starts from the filter that was just
     * loaded.
     */
    private MCContactFilterSetting mContactFilterSetting;
    /**
     * Runs menu navigation after a delay so the drawer can close first; its pending posts are
     * cleared on each menu click.
     */
    private final Handler mDrawerHandler = new Handler();
    /**
     * Chooses the behaviour of back, the menus and the header. Types 0 and 6 show the home menu, 3
     * uses the preference-backed filter, 5 clears OC_DATA and 10 broadcasts a meeting selection.
     * It stays 0 when no "contact_type" extra arrives.
     */
    private int mContactType;
    /**
     * Extras of the launching intent, with selectedId and other entries added. It becomes the
     * fragment's arguments and is also read by filterFrmPreference.
     */
    private Bundle dataBundle;
    private Intent mDataIntent;

    /**
     * These keys serve both as intent extras and as preference names. The lab and imaging values
     * come in under different extra names ("lab_result_id", "imaging_report_type",
     * "imaging_report_no") and are saved under the constants below.
     */
    private static final String PATIENT_ID = "patient_id";
    private static final String PATIENT_MRN = "patient_mrn";
    private static final String PATIENT_NAME = "patient_name";
    private static final String REPORT_ID = "report_id";
    private static final String REPORT_NAME = "report_name";
    private static final String LAB_REPORT_ID = "lab_report_id";
    private static final String ORDER_TYPE = "order_type";
    private static final String ORDER_NUMBER = "order_number";
    private static final String CLINITIAN_DATA = "clinitian_data";
    private static final String CLINITIAN_ON_CALL = "clinitian_on_call";
    private static final String CLINITIAN_AVAILABLE = "clinitian_available";
    private static final String FILTER_PATIENT = "filter_patient";
    private static final String CLINITIAN_DEPARTMENT = "clinitian_department";
    private static final String CLINITIAN_LABEL = "clinitian_label";
    private static final String CLINITIAN_PRACTICE = "clinitian_practice";
    private static final String OC_DATA = "oc_data";


    /**
     * The className argument is not read in this body. The target class is MCTContactContainer on
     * tablets, so there this activity's own lifecycle methods do not run.
     */
    public static void actionMCAllContact(final Context context, String className, int contactType) {
        final Intent mIntent = new Intent();
        if (MobileCare.sIsTablet)
            mIntent.setClass(context, MCTContactContainer.class);
        else
            mIntent.setClass(context, MCAllContact.class);
        mIntent.putExtra("contact_type", contactType);
        // NEW_TASK lets a non-Activity context, such as an application context, start the screen.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkPermissionBeforeOpenContacts(context, mIntent);
    }
    /**
     * Carries contacts that cannot be edited under "selected_non_editable_contact"; onCreate
     * copies that list into the fragment arguments.
     */
    public static void actionMCAllContact(final Context context, int contactType, ArrayList<Address> addresses) {
        final Intent mIntent = new Intent();
        if (MobileCare.sIsTablet)
            mIntent.setClass(context, MCTContactContainer.class);
        else
            mIntent.setClass(context, MCAllContact.class);
        mIntent.putExtra("contact_type", contactType);
        mIntent.putParcelableArrayListExtra("selected_non_editable_contact", addresses);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkPermissionBeforeOpenContacts(context, mIntent);
    }

    /**
     * Adds "from_locate" and "SHOW_SEARCH" flags, which reach the fragment through the extras
     * bundle.
     */
    public static void actionMCAllContact(final Context context, String className, int contactType, boolean isFromLocate, boolean showSearch) {
        final Intent mIntent = new Intent();
        if (MobileCare.sIsTablet)
            mIntent.setClass(context, MCTContactContainer.class);
        else
            mIntent.setClass(context, MCAllContact.class);
        mIntent.putExtra("contact_type", contactType);
        mIntent.putExtra("from_locate", isFromLocate);
        mIntent.putExtra("SHOW_SEARCH",showSearch);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkPermissionBeforeOpenContacts(context, mIntent);
    }

    /**
     * Adds the "oc_schedule_id" extra with the chosen schedule id.
     */
    public static void actionMCAllContact(final Context context, String className, int contactType, String scheduleId) {
        final Intent mIntent = new Intent();
        if (MobileCare.sIsTablet)
            mIntent.setClass(context, MCTContactContainer.class);
        else
            mIntent.setClass(context, MCAllContact.class);
        mIntent.putExtra("contact_type", contactType);
        mIntent.putExtra("oc_schedule_id", scheduleId);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkPermissionBeforeOpenContacts(context, mIntent);
    }
    /**
     * Launches the clinician list with patient, report and order details. filterFrmPreference
     * reads these back from dataBundle the first time no clinician data is saved. Unlike the other
     * launchers, this one sets no intent flags.
     */
    public static void actionClinicianList(final Context context, String className, int contactType, String patientId, String patientMRN
            , String patientName, String reportId, String reportName, String labReportId, String orderType, String orderNumber, String isCall) {
        final Intent mIntent = new Intent();
        if (MobileCare.sIsTablet)
            mIntent.setClass(context, MCTContactContainer.class);
        else
            mIntent.setClass(context, MCAllContact.class);
        mIntent.putExtra("contact_type", contactType);
        mIntent.putExtra(PATIENT_ID, patientId);
        mIntent.putExtra(PATIENT_MRN, patientMRN);
        mIntent.putExtra(PATIENT_NAME, patientName);
        mIntent.putExtra(REPORT_ID, reportId);
        mIntent.putExtra(REPORT_NAME, reportName);
        mIntent.putExtra("lab_result_id", labReportId);
        mIntent.putExtra("imaging_report_type", orderType);
        mIntent.putExtra("imaging_report_no", orderNumber);
        mIntent.putExtra("device_flag", isCall);

        checkPermissionBeforeOpenContacts(context, mIntent);
    }

    /**
     * Passes the home menu resource to the base activity, which builds the left menu from it.
     */
    public MCAllContact() {
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        // With both menus active (LEFT_RIGHT), back goes to the home screen instead of popping
        // this activity.
        if (getSlidingMenu().getMode() == SlidingMenu.LEFT_RIGHT) {
            MCUtil.showHomeScreen(this, MCAllContact.this.getClass().getName());
        } else {
            // A patient-department user on type 0 or 6 also goes home. Any other case does a
            // normal back and then clears the stored contact preferences.
            if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient")
                    && (mContactType == 0 || mContactType == 6)){
                MCUtil.showHomeScreen(this, MCAllContact.this.getClass().getName());
            }else {
                super.onBackPressed();
                MCUtil.removeContactPreference(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_contact_screen);
        // The extras bundle gets more entries below and then becomes the fragment arguments, so
        // the fragment sees the launcher's extras plus these additions.
        dataBundle = getIntent().getExtras();
        mDataIntent = getIntent();
        if(mDataIntent.hasExtra("contact_type"))
            mContactType = mDataIntent.getIntExtra("contact_type", 0);
        if (mDataIntent.hasExtra("selected_non_editable_contact")) {
            // Puts the parcelable list into the bundle the fragment receives, under the same key.
            ArrayList<Address> nonEditableContacts = mDataIntent.getParcelableArrayListExtra("selected_non_editable_contact");
            dataBundle.putParcelableArrayList("selected_non_editable_contact", nonEditableContacts);
        }
        if (mDataIntent.hasExtra("isFwdMsg")) {
            boolean isfwdMsg = mDataIntent.getBooleanExtra("isFwdMsg", false);
            dataBundle.putBoolean("isFwdMsg", isfwdMsg);
        }
        // This must run after dataBundle and mContactType are set. For type 3 with the filter
        // enabled, prepareMenu calls setFilterMenu, which calls filterFrmPreference, and that
        // reads dataBundle.
        prepareMenu(true);
        // Tells the fragment which tab id to start on (my_favorite).
        dataBundle.putInt("selectedId",R.id.my_favorite);
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        contactListFragment = new ContactListFragment();
        contactListFragment.setArguments(dataBundle);
        // replace swaps out any fragment already in the container, so recreating never stacks two
        // lists.
        mFragmentTransaction.replace(R.id.frag_contact_list, contactListFragment);
        mFragmentTransaction.commit();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogAdapter.debug("temp","onNewIntent: ");
        dataBundle = intent.getExtras();
        mDataIntent = intent;
        if(mDataIntent.hasExtra("contact_type"))
            mContactType = mDataIntent.getIntExtra("contact_type", 0);
        dataBundle.putInt("selectedId",R.id.my_favorite);
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        contactListFragment = new ContactListFragment();
        contactListFragment.setArguments(dataBundle);
        mFragmentTransaction.replace(R.id.frag_contact_list, contactListFragment);
        mFragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The home menu highlight is a static field shared by screens, so it is set again each
        // time this screen resumes.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 2;
    }

    /**
     * Builds the clinician filter. If CLINITIAN_DATA is already true, it rebuilds the filter from
     * comma-separated lists saved in preferences. Otherwise it saves the intent's patient and
     * report data, marks CLINITIAN_DATA true and returns a filter holding only the patient id.
     */
    private AddressbookSearchFilter filterFrmPreference() {
        AddressbookSearchFilter filter;
        SharedPreferences preferences = PreferenceAdapter.getInstance(MobileCare.app).getPreferences();
        if (preferences.getBoolean(CLINITIAN_DATA, false)) {
            filter = new AddressbookSearchFilter();
            filter.setOnCallOnly(preferences.getInt(CLINITIAN_ON_CALL, 0));
            filter.setAvailableOnly(preferences.getInt(CLINITIAN_AVAILABLE, 0));
            String patientValue = preferences.getString(FILTER_PATIENT, "");
            // Java's split drops trailing empty pieces. For example, "p1," gives ["p1"], while ""
            // gives [""], which the empty check then skips, so no blank id is added.
            String[] str = patientValue.split(",");
            for (int i = 0; i < str.length; i++) {
                if (!str[i].equals(""))
                    filter.setPatientId(MCUtil.addValueintoStringArray(filter.getPatientId(), str[i]));
            }

            patientValue = preferences.getString(CLINITIAN_DEPARTMENT, "");
            str = patientValue.split(",");
            for (int i = 0; i < str.length; i++) {
                if (!str[i].equals(""))
                    filter.setDepartmentIds(MCUtil.addValueintoIntArray(filter.getDepartmentIds(), Integer.parseInt(str[i])));
            }

            patientValue = preferences.getString(CLINITIAN_LABEL, "");
            str = patientValue.split(",");
            for (int i = 0; i < str.length; i++) {
                if (!str[i].equals(""))
                    filter.setLabelIds(MCUtil.addValueintoIntArray(filter.getLabelIds(), Integer.parseInt(str[i])));
            }

            patientValue = preferences.getString(CLINITIAN_PRACTICE, "");
            str = patientValue.split(",");
            for (int i = 0; i < str.length; i++) {
                if (!str[i].equals(""))
                    filter.setPracticeIds(MCUtil.addValueintoIntArray(filter.getPracticeIds(), Integer.parseInt(str[i])));
            }
        } else {
            SharedPreferences.Editor editor = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
            editor.putBoolean(CLINITIAN_DATA, true);
            editor.putString(PATIENT_ID, dataBundle.getString(PATIENT_ID));
            editor.putString(PATIENT_MRN, dataBundle.getString(PATIENT_MRN));
            editor.putString(PATIENT_NAME, dataBundle.getString(PATIENT_NAME));
            editor.putString(REPORT_ID, dataBundle.getString(REPORT_ID));
            editor.putString(REPORT_NAME, dataBundle.getString(REPORT_NAME));
            editor.putString(LAB_REPORT_ID, dataBundle.getString("lab_result_id"));
            editor.putString(ORDER_TYPE, dataBundle.getString("imaging_report_type"));
            editor.putString(ORDER_NUMBER, dataBundle.getString("imaging_report_no"));
            String filterStr = dataBundle.getString(PATIENT_ID);
            // A trailing comma is stored, so later reads split "123," into just ["123"].
            editor.putString(FILTER_PATIENT, filterStr + ",");
            editor.commit();
            filter = new AddressbookSearchFilter();
            // On the first visit, only the patient id from the intent filters the list; on-call
            // and availability keep their default values.
            filter.setPatientId(MCUtil.addValueintoStringArray(filter.getPatientId(), dataBundle.getString(PATIENT_ID)));
        }
        return filter;
    }

    /**
     * Returns early if a menu is showing, so the mode never changes under an open drawer.
     */
    private void prepareMenu(boolean isFilterNeeded) {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 2;
        SlidingMenu menu = getSlidingMenu();
        if(menu.isMenuShowing()){
            return;
        }
        // Types 0 and 6 keep the left home menu. Non-patients who need the filter get both sides
        // (LEFT_RIGHT), and onBackPressed tests for that mode.
        if (mContactType == 0 || mContactType == 6) {
            if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient")) {
                menu.setMode(SlidingMenu.LEFT);
            } else {
                if (isFilterNeeded)
                    menu.setMode(SlidingMenu.LEFT_RIGHT);
                else
                    menu.setMode(SlidingMenu.LEFT);
            }
            setOnHomeMenuItemClickListener(this);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            // Other types: patient users cannot open menus by swiping. Non-patients get a
            // right-only filter menu when it is needed; otherwise swiping is turned off.
            if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient")) {
                menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                setOnHomeMenuItemClickListener(this);

            } else {
                    if (isFilterNeeded) {
                        menu.setMode(SlidingMenu.RIGHT);
                        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    } else {
                        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    }
            }
        }
        // The primary menu rebuilds the home menu on each open. The secondary menu rebuilds the
        // filter fragment on each open, so it shows the latest saved filter. Both hide the
        // keyboard tied to the fragment's search view.
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setOnOpenListener(new OnOpenListener() {

            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCAllContact.this, contactListFragment.getSearchView());
                MCAllContact.this.displayHomeMenu();
            }
        });
        menu.setSecondaryOnOpenListner(new OnOpenListener() {

            @Override
            public void onOpen() {
                MCAllContact.this.setFilterMenu();
                MCUtil.hideKeyboard(MCAllContact.this, contactListFragment.getSearchView());
            }
        });
        // The secondary layout is inflated only here, and setFilterMenu needs menu_frame_two. The
        // secondary open listener and header taps assume this has run.
        if(!MobileCare.getAppUser().getDepartment().equalsIgnoreCase
                ("patient") && isFilterNeeded) {
            menu.setSecondaryMenu(R.layout.menu_frame_two);
            setFilterMenu();
        }
    }

    /**
     * Type 3 takes its previous filter from preferences through filterFrmPreference; other types
     * read it from storage. If storage is unavailable, the trace is printed and a null filter is
     * passed on.
     */
    private void setFilterMenu() {
        AddressbookSearchFilter previousFilter = null;
        if (mContactType == 3) {
            previousFilter = filterFrmPreference();
        } else {
            try {
                previousFilter = MobileCare.getMCStorage()
                        .getSearchFilter();
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
        }
        mContactFilterSetting = new MCContactFilterSetting();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss avoids an exception when this runs after the activity has saved
        // its state, for example from a menu open listener.
        fragmentTransaction.replace(R.id.menu_frame_two, mContactFilterSetting)
                .commitAllowingStateLoss();
        // The listener, the previous filter and the type are set right after the commit is queued,
        // so they are in place before the fragment's views are built.
        mContactFilterSetting.setOnContactFilterSetListener(this, previousFilter, mContactType);
    }

    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        // Cancels any navigation still pending, so only the last of several quick taps opens a
        // screen.
        mDrawerHandler.removeCallbacksAndMessages(null);
        // Waits for MCUtil.DRAWER_DELAY so the toggle below can close the drawer before the next
        // screen starts.
        mDrawerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCAllContact.this, getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCAllContact.this, getClass()
                            .getName(), 0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(MCAllContact.this, getClass()
                            .getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCAllContact.this,
                            getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCAllContact.this, getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCAllContact.this,
                            getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCAllContact.this, getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_my_meetings) {
            	   MCMyMeetingsScreen.actionMyMeetings(MCAllContact.this);
        	   } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCAllContact.this, getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCAllContact.this,getClass().getName());
                } else if (menuItemId == R.id.menu_item_video_visit) {
                    /** start flow specific to device and staff **/
                    String staffRole = MobileCare.getAppUser().getRole();
                    if (staffRole != null && staffRole.equalsIgnoreCase(
                            "TCC STAFF"))
                        MCVideoVisit
                                .actionVideoVisit(MCAllContact.this,
                                        getClass()
                                                .getName());
                    else
                        MCVideoVisitDr.actionMCVideoVisitDr(MCAllContact.this,
                                getClass().getName());

                } else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCAllContact.this,
                            getClass().getName());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCAllContact.this,
                            getClass().getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCAllContact.this, getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCAllContact.this);
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCAllContact.this
                    );
                }
                else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCAllContact.this);
                }

            }
        }, MCUtil.DRAWER_DELAY);
        // toggle runs at once and closes the drawer while the posted navigation waits.
        toggle();
    }

    /**
     * Rebuilds the home menu items before showing the primary menu, so they reflect the current
     * state.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    @Override
    public void onContactFilterSet(AddressbookSearchFilter filter, int contactType) {
        // Only the clinician list (type 3) saves the chosen filter through MCUtil; other types
        // leave saving to the filter fragment or storage.
        if (contactType == 3) {
            MCUtil.saveClinicianFilter(filter);
        }
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // If no list exists yet, one is created with the current arguments; otherwise the existing
        // list reloads through updateList. Either way, toggle then closes the filter menu.
        if (contactListFragment == null) {
            contactListFragment = new ContactListFragment();
            contactListFragment.setArguments(dataBundle);
            mFragmentTransaction.replace(R.id.frag_contact_list, contactListFragment);
            mFragmentTransaction.commit();
        } else {
            contactListFragment.updateList();
        }
        toggle();
    }

    @Override
    public void onPBContactSelected(int contactType) {
        finish();
        MCAllContact.actionMCAllContact(MCAllContact.this, MCAllContact.this
                .getClass().getName(), contactType);
    }

    @Override
    public void OnHeaderButtonTapped(int rightButtonId) {
        if(rightButtonId==R.id.ic_tablet_header_right_most) {
            MCUtil.hideKeyboard(this,contactListFragment.getSearchView());
            setFilterMenu();
            showSecondaryMenu();
        }else if(rightButtonId==R.id.ic_tablet_header_left){
            if(mContactType==0 || mContactType==6){
                displayHomeMenu();
            }else  if (mContactType == 3) {
                finish();
                MCUtil.removeContactPreference(this);
            } else if (mContactType == 5) {
                finish();
                SharedPreferences.Editor editor = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
                editor.remove(OC_DATA);
                editor.commit();
            } else if (mContactType == 10){
                // Type 10 takes the checked contacts from this fragment instance. A null list just
                // finishes; otherwise the list is broadcast locally as
                // "meeting_contact_name_from_list" before finishing.
                final List<Address> selectedEditableContactList = contactListFragment.getCheckBoxList();
                if(selectedEditableContactList == null){
                    finish();
                }else {

                    Intent intent = new Intent("meeting_contact_name_from_list");
                    intent.putParcelableArrayListExtra("addressList", ((ArrayList<? extends Parcelable>) selectedEditableContactList));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    finish();
                }

            }else {
                    // All other types read the static selectedEditableContactList on
                    // ContactListFragment and broadcast it as "contact_name_from_list". A null
                    // list finishes without a broadcast.
                    final List<Address> selectedEditableContactList = ContactListFragment.selectedEditableContactList;
                    if(selectedEditableContactList == null){
                        finish();
                    }else {

                        Intent intent = new Intent("contact_name_from_list");
                        intent.putParcelableArrayListExtra("addressList", ((ArrayList<? extends Parcelable>) selectedEditableContactList));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        finish();
                    }
                }
            }
        }

    @Override
    public void onContactSelected(Address selectedContact, String department, String picPath,
                                  boolean isOnline, String presence, String statusMessage) {
        MCContactDetail.actionMCContactDetail(MCAllContact.this, selectedContact, department, picPath,
                isOnline, presence, statusMessage);
    }
    @Override
    public void setFilterVisibility(boolean isVisible) {
        prepareMenu(isVisible);
    }

    /**
     * Starts the intent directly with no permission step; every launcher in this class goes
     * through it.
     */
    public static void checkPermissionBeforeOpenContacts(Context context, Intent intent) {

        context.startActivity(intent);

    }


    /**
     * A non-cancelable wait dialog is shown only when read-contacts permission is not yet held.
     * Both outcomes dismiss it if it is showing, and the intent starts only when permission is
     * granted.
     */
    public static void checkPermissionBeforeOpenAnyDoc(final Context context, final Intent intent) {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.please_wait_while_fetching));

        if(!PermissionHelper.validateReadContacsPermission(context)){
            progressDialog.show();
        }

        PermissionHelper.checkReadContactsPermission(context, new MCPermissionListener() {
            @Override
            public void onPermissionGranted() {

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                context.startActivity(intent);
            }

            @Override
            public void onPermissionReject() {

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        });
    }
}
