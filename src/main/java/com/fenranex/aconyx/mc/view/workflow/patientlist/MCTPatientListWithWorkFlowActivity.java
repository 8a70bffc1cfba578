/*
 * Shows a patient list with a workflow area beside it, and handles both the tablet left menu and
 * the sliding home menu. onCreate first checks that the app user has patient linking enabled, then
 * wires both menus and adds or recovers the PatientListFragment in R.id.container.
 * displayPatientWorkflow clears the back stack and places a new WorkFlowFragment, bound to a fresh
 * WorkFlowPresenter, in R.id.container_workflow. When more than one entry is stacked and a
 * QuestionListFragment sits in that container, back presses go to it, and menu navigation or a
 * patient switch first asks the user to confirm leaving the assessment. A LeftMenuRefreshListener
 * is registered with the MCController singleton only between onResume and onPause, and it rebuilds
 * the left menu on the UI thread.
 */
package com.fenranex.aconyx.mc.view.workflow.patientlist;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.data.WorkFlowRepository;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListFragment;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.WorkFlowFragment;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.WorkFlowPresenter;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.aconyx.mcf.workflow.WorkFlowAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Implements several fragment listener interfaces. Of these callbacks, only the list refresh,
 * favorite and flag callbacks and the menu button do any work.
 */
public class MCTPatientListWithWorkFlowActivity extends BaseLeftMenuAppCompatActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, PatientListeners.OnPatientSelectedListener,
        PatientListFragment.OnPatientRowClickListener, PatientListeners.OnMenuButtonTappedListener,
        PatientListeners.OnPatientListRefreshListener, PatientHomeFragment.OnAttachmentSelectedListener,
        PatientListeners.OnPatientHeaderTappedListener {

    private static final String TAG = "MCTPatientListWithWorkF";
    /**
     * Tablet left-menu panel. It is hidden while the sliding menu is open and shown again when
     * that menu closes.
     */
    private RelativeLayout mLeftMenu;
    /**
     * Cached app user profile. It is re-read only in prepareLeftMenu, and setStatus reads the
     * on-call flag from this field.
     */
    private UserProfile userProfile;
    private ListView mLeftMenuListView;
    private ImageView mLeftMenuOnCallIcon, mLeftMenuProfIcon;
    private ImageView mLeftMenuStatusIcon;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Created on the first onResume and reused on every later resume.
     */
    private LeftMenuRefreshListener mNotificationListener;


    public MCTPatientListWithWorkFlowActivity() {
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        // The patient list is never put on the back stack, so the count only covers workflow
        // entries. With zero or one entry, back finishes the activity instead of popping the lone
        // workflow list.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_workflow);
            QuestionListFragment questionListFragment = fragment instanceof QuestionListFragment ?
                    (QuestionListFragment) fragment : null;
            if (questionListFragment != null) {
                // The question list handles back itself, so stepping within an assessment stays
                // under its control instead of the whole entry being popped.
                questionListFragment.onBackPress();
            } else {
                getSupportFragmentManager().popBackStack();
            }

        } else {
            finish();
        }
    }

    /**
     * Stays null when the restored fragment in R.id.container is not a PatientListFragment. The
     * refresh, favorite and flag callbacks below check for that.
     */
    public PatientListFragment patientListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list_with_work_flow);
        // Checked before any view lookup. The early return after finish means no menu wiring or
        // fragment setup runs for a user without patient linking.
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(MCTPatientListWithWorkFlowActivity.this, getString(R.string.patient_disabled_msg),
                    Toast.LENGTH_LONG).show();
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
        // On recreation the fragment manager restores the list fragment, so adding it again would
        // duplicate it. In that case the restored fragment is looked up instead.
        if (savedInstanceState == null) {
            patientListFragment = new PatientListFragment();
            Bundle bundle = new Bundle();
            // The selection-type argument is set before the transaction, so the fragment has it
            // from its first lifecycle callback.
            bundle.putString("PATIENT_SELECTION_TYPE", "PATIENT_SELECTION_WORKFLOW");
            patientListFragment.setArguments(bundle);
            // Added without addToBackStack, so the list never counts toward the back stack checks
            // in this class.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, patientListFragment).commit();
        } else {
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
            if (restored instanceof PatientListFragment)
                patientListFragment = (PatientListFragment) restored;
        }
        LogAdapter.debug(TAG, "In MCTPatientListWithWorkFlowActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and paired with removeNotificationListener in onPause, so the
        // controller holds this listener only while the activity is in the foreground.
        if (mNotificationListener == null)
            mNotificationListener = new LeftMenuRefreshListener();
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeNotificationListener();
    }


    /**
     * Runs from onCreate and again on each controller menu update. Each run re-reads the app user,
     * redraws the status icons and avatar, and builds a new adapter from
     * MCUtil.getLeftMenuListItem. When the profile is null, the icons keep their previous state.
     */
    private void prepareLeftMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 16;
        userProfile = MobileCare.getAppUser();
        if (userProfile != null) {
            setStatus(userProfile);
            setUserAvatar();
        }
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is mapped to its menu item id and sent through onHomeMenuItemSelected,
                // so the same assessment guard applies here. Unlike onHomeMenuItemClick, it does
                // not toggle the sliding menu.
                int menuItemId = ((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id;
                onHomeMenuItemSelected(menuItemId);
            }
        });
    }


    /**
     * An empty avatar file name gives a drawable built from the formatted full name. Any other
     * name goes to the shared UserAvtarDownloader, with R.drawable.avatar set as its placeholder
     * first.
     */
    private void setUserAvatar() {
        String fullName = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(),
                userProfile.getLastName());
        if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
            mLeftMenuProfIcon
                    .setImageDrawable(MCUtil.getReversedTextDrawable(this, fullName));
        } else {
            UserAvtarDownloader downloader = UserAvtarDownloader.getInstance();
            downloader.setPlaceholder(BitmapFactory.decodeResource(
                    MobileCare.app.getResources(),
                    R.drawable.avatar));
            downloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, fullName, true);
        }
    }

    /**
     * The on-call flag comes from the cached field, while the status text comes from the argument.
     * The comparisons are exact and case-sensitive: "Busy" gives the busy icon, but "busy" or any
     * unknown value falls through to the away icon.
     */
    private void setStatus(UserProfile userProfile) {
        if (this.userProfile.isOnCall()) {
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

        // Checked last, so telemedicine status replaces whichever status icon was just chosen.
        if (userProfile.isTeleMedicineStatus()) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }

    /**
     * Sets up a left sliding menu that can be opened by dragging anywhere on screen. Opening it
     * hides the keyboard, shows the home menu and hides the tablet left panel, so the two menus
     * never show together.
     */
    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 16;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_offset);
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTPatientListWithWorkFlowActivity.this, mLeftMenuListView);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                // Redrawn from the cached profile, not from MobileCare.getAppUser(). Changes
                // arrive here only after prepareLeftMenu has refreshed the field.
                setStatus(userProfile);
            }
        });
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        super.onClick(view);
    }

    /**
     * Shared by the sliding menu's open listener and by onMenuButtonTapped.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    /**
     * updateMenu posts the rebuild with runOnUiThread because prepareLeftMenu changes views, which
     * Android allows only on the main thread.
     */
    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            MCTPatientListWithWorkFlowActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareLeftMenu();
                }
            });
        }
    }

    @Override
    public void onHomeMenuItemClick(int id) {
        // Toggles the sliding menu, which is open when one of its items is tapped, before handling
        // the selection.
        toggle();
        onHomeMenuItemSelected(id);
    }

    /**
     * The workflow item always goes straight to clickMenu, which has no branch for it, so nothing
     * happens. For any other item, the confirmation dialog appears only when more than one entry
     * is stacked and container_workflow holds a QuestionListFragment. For example, with two
     * entries and a question list showing, tapping Contacts asks first. With a single entry, it
     * navigates at once.
     */
    public void onHomeMenuItemSelected(final int id) {
        MCUtil.performClickVibrate();
        if (id != R.id.menu_item_workflow) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_workflow);

                QuestionListFragment questionListFragment = fragment instanceof
                        QuestionListFragment ? (QuestionListFragment) fragment : null;

                if (questionListFragment != null) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.assessment_incomplete)
                            .setMessage(R.string.do_you_want_to_exit_assessment)
                            .setCancelable(true)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // YES dismisses the dialog before navigating. NO only
                                    // dismisses it, leaving the assessment open.
                                    dialog.dismiss();
                                    clickMenu(id);
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();

                } else {
                    clickMenu(id);
                }
            } else {
                clickMenu(id);
            }
        } else {
            clickMenu(id);
        }
    }

    /**
     * Each destination branch finishes this activity and starts the target screen, passing this
     * class name as the caller where the action method takes one. Logout is the only branch that
     * does not call finish here. Ids that match no branch do nothing.
     */
    private void clickMenu(final int id) {
        if (id == R.id.menu_item_home) {
            finish();
            MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
        } else if (id == R.id.menu_item_contacts) {
            finish();
            MCAllContact.actionMCAllContact(this, getClass().getName(), 0);
        } else if (id == R.id.menu_item_ph_book_contacts) {
            finish();
            MCAnyDocContact.actionMCAnyDocContact(this, getClass().getName(), 6);
        } else if (id == R.id.menu_item_messages) {
            finish();
            MCPagerListScreen.actionMCMessage(this, getClass().getName());
        } else if (id == R.id.menu_item_chat) {
            finish();
            MCChatHomeScreen.actionMCChat(this, getClass().getName());
        } else if (id == R.id.menu_item_phone) {
            finish();
            MCCallDialScreen.actionMCCallDialScreen(this, getClass().getName());
        } else if (id == R.id.menu_item_call_logs) {
            finish();
            MCCallLogScreen.actionMCCallLog(this, getClass().getName());
        } else if (id == R.id.menu_item_my_meetings) {
            finish();
            MCMyMeetingsScreen.actionMyMeetings(this);
        } else if (id == R.id.menu_item_oncall) {
            finish();
            MCOnCall.actionOnCall(this, getClass().getName());
        } else if (id == R.id.menu_item_patients) {
            finish();
            MCPatientListScreen.actionPatientList(this, getClass().getName());
        } else if (id == R.id.menu_item_video_visit) {
            finish();
            // Matching is case-insensitive, so "tcc staff" also opens MCVideoVisit. A null or
            // different role opens MCVideoVisitDr.
            String role = MobileCare.getAppUser().getRole();
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
            }
        } else if (id == R.id.menu_item_alerts) {
            finish();
            MCAlertListScreen.actionMCAlert(this, getClass().getName());
        } else if (id == R.id.menu_item_personal_reach) {
            finish();
            MCPersonalReach.actionMCPersonalReach(this, getClass().getName());
        } else if (id == R.id.menu_item_settings) {
            finish();
            MCSettings.actionSettings(this, getClass().getName());
        } else if (id == R.id.menu_item_logout) {
            // Leaves this activity running; what happens next is decided by MCUtil.logOut.
            MCUtil.logOut(MCTPatientListWithWorkFlowActivity.this);
        } else if (id == R.id.menu_item_staff_assignment) {
            finish();
            MCStaffAssignment.actionMCStaffAssignment(this);
        }
    }

    @Override
    public void onMenuButtonTapped() {
        displayHomeMenu();
    }

    /**
     * Does nothing while patientListFragment is null. The
     * same holds for the favorite and flag updates below.
     */
    @Override
    public void onPatientListRefresh() {
        // Fetches by the current app user's id, read fresh rather than taken from the cached
        // userProfile field.
        if (patientListFragment != null)
            patientListFragment.fetchPatients(MobileCare.getAppUser().getUserId());
    }

    @Override
    public void setPatientFavoriteStatus(EChartPatient patient) {
        if (patientListFragment != null)
            patientListFragment.updatePatientFavoriteStatus(patient);
    }

    @Override
    public void setPatientFlagStatus(EChartPatient patient) {
        if (patientListFragment == null)
            return;
        patientListFragment.updatePatientFlagStatus(patient);
    }

    /**
     * The attachment, selection and header callbacks below have empty bodies, so events arriving
     * through these interfaces change nothing on this screen.
     */
    @Override
    public void onAttachmentSelectListener(EChartReportAttachment attachment,
                                           boolean isImage, boolean isFromFileStore, int fileStorePosition,
                                           boolean isLast) {

    }

    @Override
    public void onPatientNotSelected() {

    }

    @Override
    public void onPatientSelected(String patientId, String firstName, String lastName, boolean isFirsLast, boolean from_mobile) {

    }

    @Override
    public void onPatientHeaderTapped(String patientId, String firstName,
                                      boolean isClose, boolean from_mobile) {
    }

    /**
     * Uses the same guard as onHomeMenuItemSelected. An unfinished assessment on top triggers a
     * YES/NO prompt, and only YES replaces it with the new patient's workflow list.
     */
    public void displayPatientWorkFlow(EChartPatient mSelectedPatient) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_workflow);

            QuestionListFragment questionListFragment = fragment instanceof
                    QuestionListFragment ? (QuestionListFragment) fragment : null;

            if (questionListFragment != null) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.assessment_incomplete)
                        .setMessage(R.string.do_you_want_to_exit_assessment)
                        .setCancelable(true)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showPatientWorkflows(mSelectedPatient);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

            } else {
                showPatientWorkflows(mSelectedPatient);
            }

        } else {
            showPatientWorkflows(mSelectedPatient);
        }
    }

    /**
     * The patient is parceled under "patient_info" in a bundle that both the fragment and the
     * presenter receive. Afterwards the back stack holds exactly the new WorkFlowFragment entry,
     * so a later back press from it finishes the activity.
     */
    private void showPatientWorkflows(EChartPatient mSelectedPatient) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("patient_info", mSelectedPatient);
        WorkFlowFragment workFlowFragment = new WorkFlowFragment();
        workFlowFragment.setArguments(arguments);
        getSupportFragmentManager()
                .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_workflow, workFlowFragment)
                .addToBackStack(null).commit();

        // The repository gets the controller's shared WorkFlowAdapter, with null as its first
        // constructor argument. The presenter is not kept in any field of this activity.
        WorkFlowAdapter workFlowAdapter = MCController.getInstance().getWorkFlowAdapter();
        WorkFlowRepository workFlowRepository = new WorkFlowRepository(null, workFlowAdapter);
        new WorkFlowPresenter(arguments, workFlowRepository,
                workFlowFragment);
    }
}
