/*
 * Runs the tablet patient screen: a patient list pane, a patient info pane, a fixed left menu
 * column and a sliding home menu. On first creation it fills the panes in one of two ways. Without
 * an attachment it shows the list and a patient home view. With a report attachment it shows a
 * list given that patient's id, MRN and device flag, plus the report view chosen by the
 * attachment's numeric report id. Fragment callbacks for selection, attachments, header taps,
 * refresh, favorite and flag changes come back here and push new fragments onto the info pane
 * through the static helpers patientOptionSelector and showPatientHome. Between onResume and
 * onPause a listener registered with the MCController singleton rebuilds the left menu on the UI
 * thread.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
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
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorGraphFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorTableFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorDetailsFragment;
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
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The activity is its own listener for the fragments' callbacks and for home menu clicks, so every
 * pane change here goes through the methods below. The state these methods share is small: the
 * list fragment reference, the user profile read from MobileCare, the left menu views and the
 * notification listener.
 */
public class MCTPatientContainer extends BaseLeftMenuAppCompatActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, PatientListeners.OnPatientSelectedListener,
        PatientListFragment.OnPatientRowClickListener,
        PatientListeners.OnMenuButtonTappedListener,
        PatientListeners.OnPatientListRefreshListener, PatientHomeFragment.OnAttachmentSelectedListener,
        PatientListeners.OnPatientHeaderTappedListener {
    /**
     * Assigned only in onCreate when savedInstanceState is null. After a recreation it stays null,
     * and the refresh, favorite and flag callbacks then do nothing because each of them checks it
     * for null first.
     */
    private PatientListFragment patientListFrag;
    /**
     * Intent extra key written by actionPatientAttachment and read by onCreate. Both sides must
     * use this same constant, or the attachment is never found and the default list-and-home
     * layout is shown instead.
     */
    private static final String KEY_PAT_REPORT_ATT = "pat_report_attachment";

    private RelativeLayout mLeftMenu;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    private UserProfile userProfile;
    private ListView mLeftMenuListView;
    private ImageView mLeftMenuOnCallIcon;
    private ImageView mLeftMenuStatusIcon;
    private ImageView mLeftMenuProfIcon;
    /**
     * Created on the first onResume and reused afterwards, so the controller is always handed the
     * same instance; onPause detaches it again.
     */
    private LeftMenuRefreshListener mNotificationListener;

    /**
     * Builds an explicit intent for this activity with the attachment as an extra and starts it
     * from the given context. onCreate reads it back with getParcelableExtra, so the attachment
     * travels as a Parcelable. The branch that uses it runs only on a fresh creation, not when the
     * activity is restored from saved state.
     */
    public static void actionPatientAttachment(Context context, EChartReportAttachment reportAttachment) {
        Intent intent = new Intent();
        intent.setClass(context, MCTPatientContainer.class);
        intent.putExtra(KEY_PAT_REPORT_ATT, reportAttachment);
        context.startActivity(intent);
    }

    /**
     * Passes the home menu resource to the BaseLeftMenuAppCompatActivity constructor, which takes
     * it as its only argument.
     */
    public MCTPatientContainer() {
        super(R.menu.menu_home);
    }

    /**
     * Back behaviour is decided only by the fragment currently in the info pane; the list pane is
     * never checked. Any other fragment falls through to the default handling, which pops the
     * fragment back stack when it has entries and otherwise finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // If current fragment is PatientHomeFragment, then we should
        // show the MCT home screen activity instead of finishing current
        // activity, unless in call mode
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frag_patient_info);
        if (f instanceof PatientHomeFragment) {
            if (MCController.getInstance().isCallMode()) {
                finish();
            } else {
                MCUtil.showHomeScreen(this, getClass().getName());
            }
        } else if (f instanceof PatientVitalSignFragment) {

            // A vital sign view whose isVisiPatient is true leaves through the same home screen
            // call as PatientHomeFragment, without the call mode check. Otherwise the default
            // handling pops the back stack, and the pane returns to whatever lies below it.
            if (((PatientVitalSignFragment) f).isVisiPatient()) {
                MCUtil.showHomeScreen(this, getClass().getName());
            } else {
                super.onBackPressed();
            }

        } else if (f instanceof PatientMonitorDetailsFragment) {
            // A device authorised patient goes back to the home screen
            if (((PatientMonitorDetailsFragment) f).isVisiPatient()) {
                MCUtil.showHomeScreen(this, getClass().getName());
            } else {
                // don't go back to home screen from patient monitors
                super.onBackPressed();
            }
            // Microbiology fragment: remove it unless it handled the back press itself
        } else if (f instanceof MicroBiologyFragment) {
            // onBackPress returns true when the microbiology fragment consumed the press itself,
            // and only a false result removes it. The removal is committed without addToBackStack,
            // so it cannot itself be undone with back.
            boolean flag = ((MicroBiologyFragment) f).onBackPress();
            if (!flag) {
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here: the layout must be set before any findViewById. The left menu is
     * prepared before the sliding menu because prepareLeftMenu loads userProfile, which the
     * sliding menu's close listener later passes to setStatus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_patient_container);

        // The content view is already set when this check runs. Returning right after finish skips
        // every view lookup and fragment transaction, so nothing else here runs for a user without
        // patient access. MobileCare.getAppUser() must be non-null, since its result is
        // dereferenced directly.
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(this, this.getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);

        prepareLeftMenu();
        prepareMenu();

        // Fragments are built only on the first creation. On a recreation after a configuration
        // change, the FragmentManager restores the panes and back stack itself, and adding them
        // again would stack duplicate fragments.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            EChartReportAttachment attachment = null;
            // Without the extra, attachment stays null and the default layout below is used.
            if (intent.hasExtra(KEY_PAT_REPORT_ATT)) {
                attachment = intent.getParcelableExtra(KEY_PAT_REPORT_ATT);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Default layout: a fresh patient list and a PatientHomeFragment without patient
            // arguments. Both replacements go into one transaction added to the back stack, so
            // popping that entry would reverse both panes together.
            if (attachment == null) {
                patientListFrag = new PatientListFragment();
                transaction.replace(R.id.frag_patient_list, patientListFrag);
                transaction.replace(R.id.frag_patient_info, new PatientHomeFragment());
                transaction.addToBackStack(null);
                transaction.commit();

            } else {
                // With an attachment, the list fragment gets the attachment's patient id, MRN and
                // device flag under the same keys the info fragments use. This transaction is not
                // added to the back stack.
                patientListFrag = new PatientListFragment();
                Bundle args = new Bundle();
                args.putString("patient_id", attachment.getPatientId());
                args.putString("patient_mrn", attachment.getPatientMRN());
                args.putString("device_flag", attachment.getmVisiDevice());
                patientListFrag.setArguments(args);
                transaction.replace(R.id.frag_patient_list, patientListFrag);

                // openPatientReport adds its info pane replacement to this same transaction, so
                // both panes change in one commit. For report ids 20 to 22 it commits a separate
                // transaction instead, and this one carries only the list.
                openPatientReport(attachment, transaction);
                transaction.commit();
            }
        }
    }

    /**
     * Registering here and removing in onPause means the controller holds this activity's listener
     * only while the activity is between onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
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
     * Reloads the user profile and rebuilds the fixed left column: status icons, avatar, and a new
     * adapter over MCUtil.getLeftMenuListItem(). It runs from onCreate and again from
     * LeftMenuRefreshListener.updateMenu. Each run replaces the adapter and the item click
     * listener rather than updating the old ones.
     */
    private void prepareLeftMenu() {
        // Writes 7 to the shared static selection index; prepareMenu writes the same value. Any
        // other value set elsewhere is overwritten whenever either method runs here.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 7;
        userProfile = MobileCare.getAppUser();
        // A null profile skips only the status icons and the avatar; the menu list below is still
        // built.
        if (userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }
        mLeftMenuAdapter = new MCLeftMenuAdapter(MCTPatientContainer.this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);

        // A tap in the left column goes straight to onHomeMenuItemSelected, without the toggle
        // that onHomeMenuItemClick performs, because this column is a fixed view in the layout and
        // not the sliding menu.
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items must be MCHomeMenuAdapter.MCMenuItem objects, or this cast
                // throws ClassCastException on the tap.
                MCHomeMenuAdapter.MCMenuItem mcMenuItem = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position);
                onHomeMenuItemSelected(mcMenuItem.id);

            }
        });

    }

    /**
     * With an empty avatar file name, the icon becomes a drawable made from the formatted title,
     * first and last name; for an empty string, equalsIgnoreCase acts as an emptiness test.
     * Otherwise the shared UserAvtarDownloader is given the bundled avatar image as a placeholder
     * and fetches by user id into the same ImageView. getAvtarFileName() must not return null, or
     * the comparison throws.
     */
    private void setUserAvatar() {
        String userName = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(),
                userProfile.getLastName());
        if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, userName));
        } else {
            UserAvtarDownloader instance = UserAvtarDownloader.getInstance();
            // The placeholder bitmap is decoded from resources again on every call to this method.
            Bitmap placeholder = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
            instance.setPlaceholder(placeholder);
            instance.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, userName, true);
        }
    }

    /**
     * Set status of user
     */
    private void setStatus(UserProfile userProfile) {

        // The on-call icon is driven by the field this.userProfile, while the status icon is
        // driven by the parameter. Both callers shown pass the field itself, so the two refer to
        // the same profile.
        if (this.userProfile.isOnCall()) {
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftMenuOnCallIcon.setVisibility(View.GONE);
        }

        // The status string is compared case-sensitively and must not be null. Anything other than
        // "Available", "Busy" or "Away", including "away" in lower case, falls to the away icon,
        // the same as "Away".
        if (userProfile.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        } else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }

        // Checked last, so a telemedicine user shows the telemed icon whatever the status string
        // was. For example, status "Busy" with telemedicine on ends with ic_status_telemed.
        if (userProfile.isTeleMedicineStatus()) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }



    /**
     * Configures the inherited sliding menu to open from the left with full screen touch, with its
     * behind width taken from a dimension resource. The open and close listeners swap visibility
     * with the fixed left column, so only one of the two menus shows at a time. Opening hides the
     * column; closing shows it again and refreshes its status icons.
     */
    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 7;
        setOnHomeMenuItemClickListener(this);

        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // The keyboard is hidden before the home menu is set up and shown.
                MCUtil.hideKeyboard(MCTPatientContainer.this, mLeftMenuListView);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });

        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                // Uses the profile cached by the last prepareLeftMenu run; it does not read
                // MobileCare again.
                setStatus(userProfile);
            }
        });
    }

    /**
     * Every click routed to this handler vibrates first, then the base class handles it.
     */
    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        super.onClick(v);
    }

    /**
     * The home menu content is set up before showMenu, so it opens with current items. Both the
     * sliding menu's open listener and onMenuButtonTapped call this method.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    /**
     * Handles taps inside the sliding home menu. toggle switches the sliding menu's state, closing
     * it after a tap made in it, and its close listener then restores the left column. The chosen
     * item is then handled exactly as a left column tap would be.
     */
    @Override
    public void onHomeMenuItemClick(int menuItemId) {
        toggle();
        onHomeMenuItemSelected(menuItemId);
    }

    /**
     * Maps a menu resource id to a screen launcher. Each launcher gets this activity and, for
     * most, this class's name. The call logs id and any id without a branch only produce the click
     * vibration.
     */
    public void onHomeMenuItemSelected(int menuItemId) {
        MCUtil.performClickVibrate();
        if (menuItemId == R.id.menu_item_home) {
            MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
        } else if (menuItemId == R.id.menu_item_contacts) {
            MCAllContact.actionMCAllContact(this, getClass().getName(), 0);
        } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
            MCAnyDocContact.actionMCAnyDocContact(this, getClass().getName(), 6);
        } else if (menuItemId == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_call_logs) {
            // call logs open nothing from here
        } else if (menuItemId == R.id.menu_item_my_meetings) {
            MCMyMeetingsScreen.actionMyMeetings(this);
        } else if (menuItemId == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_video_visit) {
            // The profile is fetched fresh and must not be null. The role check ignores case, so
            // "tcc staff" also opens MCVideoVisit. A null role or any other role opens
            // MCVideoVisitDr.
            final UserProfile mUserProfile = MobileCare.getAppUser();
            if (mUserProfile.getRole() != null) {
                if (mUserProfile.getRole().equalsIgnoreCase("TCC STAFF")) {
                    MCVideoVisit.actionVideoVisit(this, getClass().getName());
                } else {
                    MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
                }
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());

            }
        } else if (menuItemId == R.id.menu_item_alerts) {
            MCAlertListScreen.actionMCAlert(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_personal_reach) {
            MCPersonalReach.actionMCPersonalReach(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_settings) {
            MCSettings.actionSettings(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_logout) {
            MCUtil.logOut(this);
        }
        else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        }
        else if(menuItemId==R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
        }
    }

    /*
        Call this method when coming from another activity and the patient detail is
        to be launched directly
    */
    private void openPatientReport(EChartReportAttachment attachment, FragmentTransaction transaction) {

        // The report id must be a decimal integer string; anything else makes Integer.parseInt
        // throw NumberFormatException from inside onCreate. Ids without a case, for example 14, 18
        // or 19, add nothing to the info pane, and onCreate's transaction then holds only the list
        // replacement.
        int reportType = Integer.parseInt(attachment.getReportId());
        // Unlike patientOptionSelector, these cases replace whatever is in the info pane, add no
        // back stack entry, and pass no call or hide-clinician flags. Ids 3, 4, 12, 15, 16 and 17
        // also pass the device flag. For example, report id "6" opens
        // PatientLabResultDetailFragment with lab_result_id, patient_id and patient_mrn.
        switch (reportType) {
            case 1:
                PatientHomeFragment patientHomeFragment = new PatientHomeFragment();

                Bundle arguments = new Bundle();
                arguments.putString("patient_id", attachment.getPatientId());
                arguments.putString("patient_mrn", attachment.getPatientMRN());
                patientHomeFragment.setArguments(arguments);

                transaction.replace(R.id.frag_patient_info, patientHomeFragment);
                break;

            case 2:
                PatientDetailFragment patientDetailFragment = new PatientDetailFragment();

                Bundle patientDetailArgs = new Bundle();
                patientDetailArgs.putString("patient_id", attachment.getPatientId());
                patientDetailArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientDetailFragment.setArguments(patientDetailArgs);

                transaction.replace(R.id.frag_patient_info, patientDetailFragment);
                break;

            case 3:
                PatientVitalSignFragment patientVitalSignFragment = new PatientVitalSignFragment();

                Bundle vitalSignArgs = new Bundle();
                vitalSignArgs.putString("patient_id", attachment.getPatientId());
                vitalSignArgs.putString("patient_mrn", attachment.getPatientMRN());
                vitalSignArgs.putString("device_flag", attachment.getmVisiDevice());
                patientVitalSignFragment.setArguments(vitalSignArgs);

                transaction.replace(R.id.frag_patient_info, patientVitalSignFragment);
                break;

            case 4:
                VitalSignGraphFragment vitalSignGraphFragment = new VitalSignGraphFragment();

                Bundle vitalSignGraphArgs = new Bundle();
                vitalSignGraphArgs.putString("patient_id", attachment.getPatientId());
                vitalSignGraphArgs.putString("patient_mrn", attachment.getPatientMRN());
                vitalSignGraphArgs.putString("device_flag", attachment.getmVisiDevice());
                vitalSignGraphFragment.setArguments(vitalSignGraphArgs);

                transaction.replace(R.id.frag_patient_info, vitalSignGraphFragment);
                break;

            case 5:
                PatientLabResultFragment patientLabResultFragment = new PatientLabResultFragment();
                Bundle labResultArgs = new Bundle();
                labResultArgs.putString("patient_id", attachment.getPatientId());
                labResultArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientLabResultFragment.setArguments(labResultArgs);

                transaction.replace(R.id.frag_patient_info, patientLabResultFragment);
                break;

            case 6:
                PatientLabResultDetailFragment patientLabResultDetailFragment = new PatientLabResultDetailFragment();
                Bundle labResultDetailArgs = new Bundle();
                labResultDetailArgs.putString("lab_result_id", attachment.getLabResultId());
                labResultDetailArgs.putString("patient_id", attachment.getPatientId());
                labResultDetailArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientLabResultDetailFragment.setArguments(labResultDetailArgs);

                transaction.replace(R.id.frag_patient_info, patientLabResultDetailFragment);
                break;

            case 7:
                PatientLabHistoryFragment patientLabHistoryFragment = new PatientLabHistoryFragment();
                Bundle labHistoryArgs = new Bundle();
                labHistoryArgs.putString("lab_result_id", attachment.getLabResultId());
                labHistoryArgs.putString("patient_id", attachment.getPatientId());
                labHistoryArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientLabHistoryFragment.setArguments(labHistoryArgs);

                transaction.replace(R.id.frag_patient_info, patientLabHistoryFragment);
                break;

            case 8:
                PatientMedicationFragment patientMedicationFragment = new PatientMedicationFragment();
                Bundle medicationArgs = new Bundle();
                medicationArgs.putString("patient_id", attachment.getPatientId());
                medicationArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientMedicationFragment.setArguments(medicationArgs);

                transaction.replace(R.id.frag_patient_info, patientMedicationFragment);
                break;

            case 9:
                PatientClinicalNotesFragment patientClinicalNotesFragment = new PatientClinicalNotesFragment();
                Bundle clinicalNoteArgs = new Bundle();
                clinicalNoteArgs.putString("patient_id", attachment.getPatientId());
                clinicalNoteArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientClinicalNotesFragment.setArguments(clinicalNoteArgs);

                transaction.replace(R.id.frag_patient_info, patientClinicalNotesFragment);
                break;

            case 10:
                PatientImagingReportFragment patientImagingReportFragment = new PatientImagingReportFragment();
                Bundle imagingReportArgs = new Bundle();
                imagingReportArgs.putString("patient_id", attachment.getPatientId());
                imagingReportArgs.putString("patient_mrn", attachment.getPatientMRN());
                patientImagingReportFragment.setArguments(imagingReportArgs);

                transaction.replace(R.id.frag_patient_info, patientImagingReportFragment);
                break;

            case 11:
                PatientImagingDetailFragment patientImagingDetailFragment = new PatientImagingDetailFragment();
                Bundle imagingDetailArgs = new Bundle();
                imagingDetailArgs.putString("patient_id", attachment.getPatientId());
                imagingDetailArgs.putString("patient_mrn", attachment.getPatientMRN());
                imagingDetailArgs.putString("report_name", attachment.getReportName());
                imagingDetailArgs.putString("imaging_report_type", attachment.getReportOrderType());
                imagingDetailArgs.putString("imaging_report_no", attachment.getReportOrderNumber());
                patientImagingDetailFragment.setArguments(imagingDetailArgs);

                transaction.replace(R.id.frag_patient_info, patientImagingDetailFragment);
                break;

            case 12:
                VitalSignTableFragment vitalSignTableFragment = new VitalSignTableFragment();

                Bundle vitalSignTblArgs = new Bundle();
                vitalSignTblArgs.putString("patient_id", attachment.getPatientId());
                vitalSignTblArgs.putString("patient_mrn", attachment.getPatientMRN());
                vitalSignTblArgs.putString("device_flag", attachment.getmVisiDevice());
                vitalSignTableFragment.setArguments(vitalSignTblArgs);

                transaction.replace(R.id.frag_patient_info, vitalSignTableFragment);
                break;

            case 13:
                PatientImagingGroupFragment patientImagingGroupFragment = new PatientImagingGroupFragment();
                Bundle imagingGroupArgs = new Bundle();
                imagingGroupArgs.putString("patient_id", attachment.getPatientId());
                imagingGroupArgs.putString("patient_mrn", attachment.getPatientMRN());
                imagingGroupArgs.putString("report_name", attachment.getLabResultId());
                patientImagingGroupFragment.setArguments(imagingGroupArgs);

                transaction.replace(R.id.frag_patient_info, patientImagingGroupFragment);
                break;

            case 15:
                PatientMonitorDetailsFragment patientMonitorDetailsFragment = new PatientMonitorDetailsFragment();
                Bundle monitorDetailArgs = new Bundle();
                monitorDetailArgs.putString("patient_id", attachment.getPatientId());
                monitorDetailArgs.putString("patient_mrn", attachment.getPatientMRN());
                monitorDetailArgs.putString("device_flag", attachment.getmVisiDevice());
                patientMonitorDetailsFragment.setArguments(monitorDetailArgs);

                transaction.replace(R.id.frag_patient_info, patientMonitorDetailsFragment);
                break;

            case 16:
                MonitorGraphFragment monitorGraphFragment = new MonitorGraphFragment();

                Bundle vitalSignMonitorGraphArgs = new Bundle();
                vitalSignMonitorGraphArgs.putString("patient_id", attachment.getPatientId());
                vitalSignMonitorGraphArgs.putString("patient_mrn", attachment.getPatientMRN());
                vitalSignMonitorGraphArgs.putString("device_flag", attachment.getmVisiDevice());
                monitorGraphFragment.setArguments(vitalSignMonitorGraphArgs);

                transaction.replace(R.id.frag_patient_info, monitorGraphFragment);
                break;

            case 17:
                MonitorTableFragment monitorTableFragment = new MonitorTableFragment();

                Bundle vitalSignMonitorTblArgs = new Bundle();
                vitalSignMonitorTblArgs.putString("patient_id", attachment.getPatientId());
                vitalSignMonitorTblArgs.putString("patient_mrn", attachment.getPatientMRN());
                vitalSignMonitorTblArgs.putString("device_flag", attachment.getmVisiDevice());
                monitorTableFragment.setArguments(vitalSignMonitorTblArgs);

                transaction.replace(R.id.frag_patient_info, monitorTableFragment);
                break;

            // microbiology reports are added in their own transaction
            case 20:
            case 21:
            case 22:
                // The local reference is swapped for a new transaction, so the microbiology
                // fragment is added with a back stack entry and committed on its own. This happens
                // before onCreate commits the original transaction with the list replacement,
                // which the caller still commits because only the local variable changed.
                transaction = getSupportFragmentManager().beginTransaction();
                MicroBiologyFragment microBiologyFragment = new MicroBiologyFragment();
                Bundle args = new Bundle();
                args.putString("patient_id", attachment.getPatientId());
                args.putString("patient_mrn", attachment.getPatientMRN());
                args.putString("device_flag", attachment.getmVisiDevice());
                args.putString("lab_result_id", attachment.getLabResultId());
                microBiologyFragment.setArguments(args);
                transaction.add(R.id.frag_patient_info, microBiologyFragment);
                transaction.addToBackStack(null);
                transaction.commit();

                break;

        }
    }

    /**
     * A device patient, whose deviceFlag is exactly "1", goes to the vital signs view through
     * patientOptionSelector option 3. That option adds the view on top with a back stack entry and
     * the call flags from the arguments. Any other flag, including null, replaces the info pane
     * with a PatientHomeFragment committed without a back stack entry. The transaction and bundle
     * built above are used only in that second branch.
     */
    @Override
    public void onPatientSelected(String patientId, String patientMrn, String deviceFlag, boolean resumeCall, boolean resumePatientChat) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("patient_id", patientId);
        bundle.putString("patient_mrn", patientMrn);
        if (deviceFlag != null && deviceFlag.equals("1")) {
            // Option 3 reads only the patient id, MRN and device flag from this attachment, so the
            // empty string fields passed here are never used by it.
            EChartReportAttachment eChartReportAttachment = new EChartReportAttachment(patientId, patientMrn, "", "", "", "", "", "", deviceFlag);

            patientOptionSelector(eChartReportAttachment, resumeCall, resumePatientChat, 3, R.id.frag_patient_info, getSupportFragmentManager(), false);
        } else {
            PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
            patientHomeFragment.setArguments(bundle);
            transaction.replace(R.id.frag_patient_info, patientHomeFragment);
            transaction.commit();
        }

    }

    /**
     * Does nothing, so the info pane keeps whatever it already shows.
     */
    @Override
    public void onPatientNotSelected() {

    }

    @Override
    public void onMenuButtonTapped() {
        displayHomeMenu();
    }

    /**
     * Fetches the list again for the current app user's id, which needs a non-null app user. Does
     * nothing while patientListFrag is null, as it is after a recreation.
     */
    @Override
    public void onPatientListRefresh() {
        if (patientListFrag != null) {
            patientListFrag.fetchPatients(MobileCare.getAppUser().getUserId());
        }
    }

    /**
     * Being public and static, it depends only on its arguments and works with any FragmentManager
     * and container id. Each handled option adds a new fragment on top of the container, leaving
     * the one below attached, and pushes a back stack entry, so back removes just that fragment.
     * Options without a case, such as 1, 14 or 19, do nothing.
     */
    public static void patientOptionSelector(EChartReportAttachment reportAttachment, boolean isPatientinCall, boolean isPatCallReceivedThroughCall, int optionSelected, int containerId, FragmentManager fragManager, boolean hideClinician) {
        // Every option except 18 passes patient_id, patient_mrn and three booleans:
        // call_attachment from isPatientinCall, pat_rec_att from isPatCallReceivedThroughCall, and
        // KEY_HIDE_CLINICIAN from hideClinician. For example, option 5 with isPatientinCall true
        // and hideClinician false gives PatientLabResultFragment the id and MRN,
        // call_attachment=true, pat_rec_att as passed and KEY_HIDE_CLINICIAN=false, but no
        // device_flag.
        switch (optionSelected) {
            case 2:
                // Later cases reuse the transaction and args variables declared in this case,
                // because all switch cases share one scope. Each case must therefore assign both
                // afresh before use, as every case below does.
                FragmentTransaction transaction = fragManager.beginTransaction();
                PatientDetailFragment patientDetailFragment = new PatientDetailFragment();
                Bundle args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);

                patientDetailFragment.setArguments(args);
                transaction.add(containerId, patientDetailFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 3: // Vital Signs
                transaction = fragManager.beginTransaction();
                PatientVitalSignFragment patientVitalSignFragment = new PatientVitalSignFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                patientVitalSignFragment.setArguments(args);
                transaction.add(containerId, patientVitalSignFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 4: // Vital Signs Graph
                transaction = fragManager.beginTransaction();
                VitalSignGraphFragment vitalSignGraphFragment = new VitalSignGraphFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                vitalSignGraphFragment.setArguments(args);
                transaction.add(containerId, vitalSignGraphFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 5: // Lab Results
                transaction = fragManager.beginTransaction();
                PatientLabResultFragment patientLabResultFragment = new PatientLabResultFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);

                patientLabResultFragment.setArguments(args);
                transaction.add(containerId, patientLabResultFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 6: // Lab Result Detail
                transaction = fragManager.beginTransaction();
                PatientLabResultDetailFragment patientLabResultDetailFragment = new PatientLabResultDetailFragment();
                args = new Bundle();
                args.putString("lab_result_id", reportAttachment.getLabResultId());
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientLabResultDetailFragment.setArguments(args);
                transaction.add(containerId, patientLabResultDetailFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 7: // Lab History
                transaction = fragManager.beginTransaction();
                PatientLabHistoryFragment patientLabHistoryFragment = new PatientLabHistoryFragment();
                args = new Bundle();
                args.putString("lab_result_id", reportAttachment.getLabResultId());
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientLabHistoryFragment.setArguments(args);
                transaction.add(containerId, patientLabHistoryFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 8: // Medications
                transaction = fragManager.beginTransaction();
                PatientMedicationFragment patientMedicationFragment = new PatientMedicationFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientMedicationFragment.setArguments(args);
                transaction.add(containerId, patientMedicationFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 9: // Clinical Notes
                transaction = fragManager.beginTransaction();
                PatientClinicalNotesFragment patientClinicalNotesFragment = new PatientClinicalNotesFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientClinicalNotesFragment.setArguments(args);
                transaction.add(containerId, patientClinicalNotesFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 10: // Imaging Report
                transaction = fragManager.beginTransaction();
                PatientImagingReportFragment patientImagingReportFragment = new PatientImagingReportFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientImagingReportFragment.setArguments(args);
                transaction.add(containerId, patientImagingReportFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 11: // Imaging Detail
                transaction = fragManager.beginTransaction();
                PatientImagingDetailFragment patientImagingDetailFragment = new PatientImagingDetailFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putString("report_name", reportAttachment.getReportName());
                args.putString("imaging_report_type", reportAttachment.getReportOrderType());
                args.putString("imaging_report_no", reportAttachment.getReportOrderNumber());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientImagingDetailFragment.setArguments(args);
                transaction.add(containerId, patientImagingDetailFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 12: // Vital Sign Table
                transaction = fragManager.beginTransaction();
                VitalSignTableFragment vitalSignTableFragment = new VitalSignTableFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                vitalSignTableFragment.setArguments(args);
                transaction.add(containerId, vitalSignTableFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            // Option 13 passes the attachment's lab result id under the report_name key, the same
            // mapping openPatientReport uses for report id 13.
            case 13:
                transaction = fragManager.beginTransaction();
                PatientImagingGroupFragment patientImagingGroupFragment = new PatientImagingGroupFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putString("report_name", reportAttachment.getLabResultId());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                patientImagingGroupFragment.setArguments(args);
                transaction.add(containerId, patientImagingGroupFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 15:
                transaction = fragManager.beginTransaction();
                PatientMonitorDetailsFragment patientMonitorDetailsFragment = new PatientMonitorDetailsFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                patientMonitorDetailsFragment.setArguments(args);
                transaction.add(containerId, patientMonitorDetailsFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 16:
                transaction = fragManager.beginTransaction();
                MonitorGraphFragment monitorGraphFragment = new MonitorGraphFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                monitorGraphFragment.setArguments(args);
                transaction.add(containerId, monitorGraphFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 17:
                transaction = fragManager.beginTransaction();
                MonitorTableFragment monitorTableFragment = new MonitorTableFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                monitorTableFragment.setArguments(args);
                transaction.add(containerId, monitorTableFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 18:
                transaction = fragManager.beginTransaction();
                // Option 18 is built by the fragment's own factory, with null as the first
                // argument, and receives none of the call or hide-clinician flags.
                PatientMonitorAddNotesFragment patientMonitorAddNotesFragment = PatientMonitorAddNotesFragment.getPatientMonitorAddNotesFragment(null, reportAttachment.getPatientId(), reportAttachment.getPatientMRN(), reportAttachment.getmVisiDevice());
                transaction.add(containerId, patientMonitorAddNotesFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            // microbiology reports
            case 20:
            case 21:
            case 22:
                // Options 20, 21 and 22 produce the same fragment with identical argument keys;
                // the option number itself is not passed on.
                transaction = fragManager.beginTransaction();
                MicroBiologyFragment microBiologyFragment = new MicroBiologyFragment();
                args = new Bundle();
                args.putString("patient_id", reportAttachment.getPatientId());
                args.putString("patient_mrn", reportAttachment.getPatientMRN());
                args.putBoolean("call_attachment", isPatientinCall);
                args.putBoolean("pat_rec_att", isPatCallReceivedThroughCall);
                args.putString("device_flag", reportAttachment.getmVisiDevice());
                args.putString("lab_result_id", reportAttachment.getLabResultId());
                args.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
                microBiologyFragment.setArguments(args);
                transaction.add(containerId, microBiologyFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    /**
     * Forwards to patientOptionSelector with this activity's info pane and FragmentManager, so
     * option numbers coming from PatientHomeFragment follow that method's cases.
     */
    @Override
    public void onAttachmentSelectListener(EChartReportAttachment reportAttachment, boolean isPatientinCall, boolean isPatCallReceivedThroughCall, int optionSelected, boolean hideClinician) {
        patientOptionSelector(reportAttachment, isPatientinCall, isPatCallReceivedThroughCall, optionSelected, R.id.frag_patient_info, getSupportFragmentManager(), hideClinician);
    }

    /**
     * Passes the changed patient to the list fragment so the list pane shows the new favorite
     * state; skipped while patientListFrag is null.
     */
    @Override
    public void setPatientFavoriteStatus(EChartPatient echartPatient) {
        if (patientListFrag != null) {
            patientListFrag.updatePatientFavoriteStatus(echartPatient);
        }
    }

    /**
     * Same null guard as setPatientFavoriteStatus, written as an early return; the patient then
     * goes to updatePatientFlagStatus.
     */
    @Override
    public void setPatientFlagStatus(EChartPatient echartPatient) {
        if (patientListFrag == null) {
            return;
        }
        patientListFrag.updatePatientFlagStatus(echartPatient);
    }

    /**
     * Static counterpart of patientOptionSelector for the patient home view: it adds a
     * PatientHomeFragment with a back stack entry into any container. It sets only the two call
     * booleans, not KEY_HIDE_CLINICIAN or device_flag. In this activity onBackPressed handles a
     * PatientHomeFragment in the info pane itself, so back does not pop this entry here.
     */
    public static void showPatientHome(String patientId,
                                       String patientMRN, boolean isPatInCallMode, boolean isPatientCallRecThroughCall,
                                       int containerId, FragmentManager fragManager) {
        FragmentTransaction transaction = fragManager.beginTransaction();
        PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
        Bundle args = new Bundle();
        args.putString("patient_id", patientId);
        args.putString("patient_mrn", patientMRN);
        args.putBoolean("call_attachment", isPatInCallMode);
        args.putBoolean("pat_rec_att", isPatientCallRecThroughCall);
        patientHomeFragment.setArguments(args);

        transaction.add(containerId, patientHomeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Each header tap stacks one more patient home view on the info pane through showPatientHome,
     * so repeated taps add one fragment per tap.
     */
    @Override
    public void onPatientHeaderTapped(String patientId,
                                      String patientMRN, boolean isPatInCallMode, boolean isPatientCallRecThroughCall) {
        showPatientHome(patientId, patientMRN, isPatInCallMode, isPatientCallRecThroughCall, R.id.frag_patient_info, getSupportFragmentManager());
    }

    /**
     * A non-static inner class, so it can call prepareLeftMenu on the enclosing activity; it keeps
     * a reference to that activity for as long as the controller holds it.
     */
    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            // updateMenu may be called from any thread. runOnUiThread posts the rebuild to the UI
            // thread, or runs it at once when already there, because prepareLeftMenu touches
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareLeftMenu();
                }
            });
        }
    }
}
