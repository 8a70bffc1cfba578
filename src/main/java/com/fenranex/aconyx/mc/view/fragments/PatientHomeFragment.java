/*
 * Drives one patient's home screen. On each start it reads the patient id, MRN and mode flags from
 * the arguments, builds the option list and buttons, and fetches the patient's details in a
 * background task. The result is kept in mPatientDetails and drawn into the header, demographics,
 * favourite/flag controls and self-assignment card. Nearly every later action reads
 * mPatientDetails. A tapped record option goes to the host's attachment listener on tablets, or to
 * a separate screen on phones. The message-attachment and attachment flags decide whether that
 * screen is opened for viewing, for attaching, or to return the choice to the caller. Avatar
 * changes pass through camera, crop and activity results into upload and remove tasks. Cold feed
 * images are uploaded through an activity-scoped view model that posts a progress notification.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.CustomFloatingActionsMenu;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientClinicalNotes;
import com.fenranex.aconyx.mc.view.MCPatientDetails;
import com.fenranex.aconyx.mc.view.MCPatientImagingReport;
import com.fenranex.aconyx.mc.view.MCPatientLabResult;
import com.fenranex.aconyx.mc.view.MCPatientMedication;
import com.fenranex.aconyx.mc.view.MCPatientVitalSigns;
import com.fenranex.aconyx.mc.view.coldfeed.ColdFeedActivity;
import com.fenranex.aconyx.mc.view.coldfeed.ColdFeedViewModel;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.PatientHomeAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.coldfeed.ColdFeedUploadHelper;
import com.fenranex.aconyx.mcf.echart.ClinicianRole;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.FavouriteFlagPatientTaskHelper;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.ResponseSelfAssign;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.SelfAssignHelper;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.microbiology.LoadMicroBiologyCallback;
import com.fenranex.aconyx.mcf.microbiology.response.MessageBody;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used to show patient home screen.
 * <p>
 * Lists the patient's details and the patient record options the license allows,
 * and handles the patient avatar, cold feed, notes and self assignment actions.
 */

public class PatientHomeFragment extends Fragment implements View.OnClickListener,
        PatientListeners.OnRecyclerClickListener {

    /**
     * Log tag shared by the fragment and its inner tasks for LogAdapter.debug calls.
     */
    private static final String TAG = "PatientHomeFragment";
    /**
     * The patient list refresh callback.
     */

    private PatientListeners.OnPatientListRefreshListener mPatRefreshCallback;
    /**
     * The m attachment select call back.
     */
    private OnAttachmentSelectedListener mAttachmentSelectCallBack;
    /**
     * The m patient sel cb.
     */
    private PatientListeners.OnPatientSelectedListener mPatientSelCallback;
    /**
     * The m report attached call back.
     */
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    /**
     * The mAttechment contoller.
     */
    private MCAttechmentController mAttechmentContoller;
    /**
     * The m captured file name.
     */
    private String mCapturedFileName;
    /**
     * The m patient id.
     */
    private String mPatientId;
    /**
     * The m patient mrn str.
     */
    private String mPatientMRNStr;
    /**
     * The m header left.
     */
    private TextView mHeaderLeft;
    /**
     * The m header centre.
     */
    private TextView mHeaderCentre;
    /**
     * The m header right.
     */
    private TextView mHeaderRight;
    /**
     * Header button whose role depends on the mode. It opens the clinician list by default and
     * becomes an attach button in message-attachment mode. It is invisible in attachment mode, and
     * gone on staff-assignment screens or when hideClinician is true.
     */
    private TextView mHeaderRightMost;
    /**
     * The m add notes.
     */
    private TextView mAddNotes;
    /**
     * The m img avtar.
     */
    private ImageView mImgAvtar;
    /**
     * The m img remove avtar.
     */
    private ImageView mImgRemoveAvtar;
    /**
     * The m image uri.
     */
    private Uri mImageUri;

    /**
     * Read from the "call_attachment" argument in onStart. It hides the avatar actions and the
     * right-most header, and onRecyclerClick then opens the attachment variants of the record
     * screens.
     */
    private boolean isAttachment;
    /**
     * Read from the "pat_rec_att" argument. In this mode a chosen record is handed back as a
     * result or through a listener instead of just being shown, and onRecyclerClick checks it
     * before isAttachment.
     */
    private boolean isMsgAttachment;
    /**
     * Starts true, so with no arguments the clinician button stays hidden. When arguments exist,
     * onStart overwrites it with "KEY_HIDE_CLINICIAN", which defaults to false. It is passed on to
     * every record screen and listener call.
     */
    private boolean hideClinician = true;
    /**
     * Kept across recreation through onSaveInstanceState. It holds the timestamp name of a camera
     * capture until the avatar is saved, when it becomes "<patientId>.png".
     */
    private String mImageName = "";
    /**
     * Null until a fetch returns details with a non-blank MRN. Only the add-notes and right-most
     * header handlers check it for null, so the other actions rely on the fetch having finished.
     */
    private EChartPatientDetails mPatientDetails;
    /**
     * Host activity captured in onAttach. It serves as Context for dialogs, toasts and intents,
     * and as the target of setResult and finish when a choice is returned.
     */
    private Activity actContext;
    /**
     * The audio call layout.
     */
    private LinearLayout audioCallLayout;
    /**
     * The video call layout.
     */
    private LinearLayout videoCallLayout;
    /**
     * The message layout.
     */
    private LinearLayout messageLayout;

    /**
     * Floating menu grouping the add-notes, view-cold-feed and add-cold-feed buttons. initViews
     * shows it only when at least one of them is visible and the user is not a freemium user.
     */
    private CustomFloatingActionsMenu fabMenu;
    private FloatingActionButton fabAddColdfeed;
    private FloatingActionButton fabAddNotes;
    private FloatingActionButton fabViewCold;
    /**
     * Created once. The null check in initViews keeps the same view and layout manager when
     * onStart runs again; only the adapter is replaced each start.
     */
    private RecyclerView recyclerView;
    /**
     * Labels shown by the adapter. onRecyclerClick compares a tapped label with the same string
     * resources, so each entry must equal its resource text exactly.
     */
    private ArrayList<String> patientOptionList;
    /**
     * Main content container, kept hidden until a fetch succeeds and onPostExecute shows it.
     */
    private LinearLayout parentHome;

    /**
     * Row with the video, audio and message actions, visible only while the monitor feature is
     * licensed and not expired.
     */
    private LinearLayout patientCommunicationlayout;

    /**
     * Holds the avatar capture and remove controls. initViews shows it and onStart hides it again
     * in either attachment mode.
     */
    private RelativeLayout patientAvtarActionLayout;
    /**
     * True only between onResume and onPause. The cold feed upload callbacks skip their dialog and
     * toast work while it is false.
     */
    private boolean isVisible;
    /**
     * Shared downloader that loads avatars into image views and caches them by patient id. The
     * upload and remove tasks update the same cache.
     */
    private MCPatientAvatarDownloader patientAvtarDownloader;
    /**
     * The most recently started details fetch. Each reload replaces it, so onDetach can only close
     * the dialog of the latest one.
     */
    private PopulatePatientDetailsAsyncTask patientDetailsAsyncTask;

    /**
     * Set to this fragment in onAttach and handed to PatientHomeAdapter in onStart, so option taps
     * arrive in onRecyclerClick.
     */
    private PatientListeners.OnRecyclerClickListener onRecyclerClickListener;
    private CardView patientSelfAssingLayout;
    private ImageView addedSelfAssing;
    private TextView titleAssign;
    private TextView subTitleAssign;
    private ImageView addSelfAssing;
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity and outlives this fragment's view.
     */
    private ColdFeedViewModel coldFeedViewModel;
    /**
     * Id of the view group holding this fragment, read in onStart. The microbiology screen is
     * loaded into the same container.
     */
    private int containerId;
    /**
     * Clinician roles copied from the latest details. Each role is marked assigned or not and
     * sorted with assigned roles first, then handed to SelfAssignHelper.showRoles. It is cleared
     * and refilled on each update rather than appended to.
     */
    private List<ClinicianRole> rolesList = new ArrayList<>();

    /**
     * Call to Activity.onCreateView
     *
     * @param layoutInflater     the layout inflater.
     * @param viewGroup          the view group.
     * @param savedInstanceState the saved instance state.
     * @return the view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        // Restores the camera image name and URI, so a capture or crop result that arrives after
        // the fragment was recreated still finds its file.
        if (savedInstanceState != null) {
            mImageName = savedInstanceState.getString("IMG_NAME");
            mImageUri = savedInstanceState.getParcelable("IMG_URI");
        }
        LogAdapter.debug(TAG, "In PatientHomeFragment");
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.patient_home_screen, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity is used as the ViewModel owner, so the same ColdFeedViewModel instance is
        // returned for every fragment of that activity.
        coldFeedViewModel = new ViewModelProvider(getActivity()).get(ColdFeedViewModel.class);
    }

    /**
     * Call to Activity.onAttach
     *
     * @param activity the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        // Uses the Activity overload of onAttach. The activity reference is kept for the whole
        // time the fragment is attached.
        super.onAttach(activity);
        actContext = activity;
        // Each listener cast is tried on its own, so the host may implement any subset of the
        // interfaces. An interface the host lacks leaves its field null.
        try {
            mPatRefreshCallback = (PatientListeners.OnPatientListRefreshListener) activity;
        } catch (ClassCastException ex) {
        }

        // Used by tablet paths in onClick and onRecyclerClick to hand a selected report to the
        // host.
        try {
            mAttachmentSelectCallBack = (OnAttachmentSelectedListener) activity;
        } catch (ClassCastException ex) {
        }

        // When this stays null, selDeviceBack finishes the activity instead of notifying the host.
        try {
            mPatientSelCallback = (PatientListeners.OnPatientSelectedListener) activity;
        } catch (ClassCastException ex) {
        }
        try {
            // Receives the patient-home report when the attach button is used on a tablet in
            // message-attachment mode.
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
        } catch (ClassCastException ex) {
        }

        try {
            // The fragment itself serves as the recycler click listener given to
            // PatientHomeAdapter.
            onRecyclerClickListener = this;
        } catch (ClassCastException ex) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A details fetch still running keeps its progress dialog, which is closed before the
        // activity goes.
        if (patientDetailsAsyncTask != null
                && patientDetailsAsyncTask.mPopulatePatientDetailPopup != null
                && patientDetailsAsyncTask.mPopulatePatientDetailPopup.isShowing()) {
            // Only the dialog is closed here. The task keeps running, and its onPostExecute
            // returns early once getActivity() is null.
            patientDetailsAsyncTask.mPopulatePatientDetailPopup.dismiss();
        }
    }

    /**
     * Call to Activity.onStart
     */
    @Override
    public void onStart() {
        // Runs on every start, so the views, option list and details fetch are rebuilt whenever
        // the fragment returns to the foreground, for example after a launched screen closes.
        super.onStart();

        // getView() is set by this point because onCreateView has returned. Its parent's id is
        // stored for the microbiology screen.
        containerId = ((ViewGroup) getView().getParent()).getId();
        // Arguments must be read before initViews, because initViews reads hideClinician to set up
        // the right-most header. Missing booleans default to false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPatientId = bundle.getString("patient_id");
            mPatientMRNStr = bundle.getString("patient_mrn");
            isMsgAttachment = bundle.getBoolean("pat_rec_att", false);
            hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN", false);
            isAttachment = bundle.getBoolean("call_attachment", false);
        }

        // Finds and configures every view and rebuilds patientOptionList. The mode handling below
        // depends on the fields it sets.
        initViews();

        // Without a patient id the menu and content stay hidden and the method returns. No fetch
        // starts, no header mode is applied and no adapter is set.
        if (null == mPatientId) {
            fabMenu.setVisibility(View.GONE);
            parentHome.setVisibility(View.GONE);
            return;
        } else {
            patientDetailsAsyncTask =
                    new PopulatePatientDetailsAsyncTask();
            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting in the serial queue. The MRN may be null when the argument is absent.
            patientDetailsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new
                    String[]{mPatientId, mPatientMRNStr});
        }

        // Applied after initViews, so it overrides the clinician-button setup. When both flags are
        // set, the message-attachment block below runs last and its settings win.
        if (isAttachment) {
            //if from attachment hide(not GONE) attach button
            mHeaderRightMost.setVisibility(View.INVISIBLE);
            patientAvtarActionLayout.setVisibility(View.GONE);
        }
        if (isMsgAttachment) {
            //if from message attachment show attach button
            mHeaderRightMost.setText(R.string.lbl_attach);
            mHeaderRightMost.setOnClickListener(this);
            // A resource id of 0 clears any background the header button had.
            mHeaderRightMost.setBackgroundResource(0);
            patientAvtarActionLayout.setVisibility(View.GONE);
            mHeaderRightMost.setVisibility(View.VISIBLE);
        }

        // On tablets the left header text depends on the host container. Staff assignment keeps
        // the back arrow with its default text, and any other host hides it while keeping its
        // space.
        if (MobileCare.sIsTablet) {

            if (getActivity() instanceof MCTPhoneContainer) {
                mHeaderLeft.setText(R.string.new_call);
            } else if (getActivity() instanceof MCTMessageContainer) {
                mHeaderLeft.setText(R.string.lbl_message);
            } else if (getActivity() instanceof MCTStaffAssignment) {
                mHeaderLeft.setVisibility(View.VISIBLE);
            } else {
                mHeaderLeft.setVisibility(View.INVISIBLE);
            }
        }

        // A new adapter is built from the freshly rebuilt option list each time the fragment
        // starts.
        PatientHomeAdapter option = new PatientHomeAdapter(patientOptionList,
                onRecyclerClickListener);
        recyclerView.setAdapter(option);
    }

    /**
     * Used to initialise views.
     */
    private void initViews() {

        // Every lookup goes through getView(), so initViews must run after onCreateView has
        // returned a view.
        mHeaderLeft = (TextView) getView().findViewById(R.id.patient_header_left);

        mHeaderCentre = (TextView) getView().findViewById(R.id.patient_header_centre);

        mHeaderRight = (TextView) getView().findViewById(R.id.patient_header_right);

        mHeaderRightMost = (TextView) getView().findViewById(R.id.patient_header_right_most);

        Drawable imgDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        // Puts a back arrow before the left header text. Clicks on it reach onClick and then
        // selDeviceBack.
        mHeaderLeft.setCompoundDrawablesWithIntrinsicBounds(imgDrawable, null, null, null);
        mHeaderLeft.setCompoundDrawablePadding(10);
        mHeaderLeft.setOnClickListener(this);
        mHeaderCentre.setText(R.string.patient_home);

        // The clinician button is hidden on staff-assignment screens or when hideClinician is set.
        // Otherwise it is shown with the clinicians label.
        if (getActivity() instanceof MCTStaffAssignment || hideClinician) {
            mHeaderRightMost.setVisibility(View.GONE);
        } else {
            mHeaderRightMost.setText(R.string.clinicians);
            mHeaderRightMost.setOnClickListener(this);
            mHeaderRightMost.setVisibility(View.VISIBLE);
        }

        // Patient detail is always first. The other options are appended in this fixed order, each
        // only if its feature is enabled and not expired. For example, a license with only vitals
        // and medications gives: patient detail, vital signs, medications.
        patientOptionList = new ArrayList<>();
        patientOptionList.add(getString(R.string.patient_detail));

        if (MCLicenseManager.isPatientVitalsEnabled() && !MCLicenseManager.isPatientVitalsExpired()) {
            patientOptionList.add(getString(R.string.vital_signs));
        }
        if (MCLicenseManager.isPatientLabresultsEnabled() && !MCLicenseManager.isPatientLabresultsExpired()) {
            patientOptionList.add(getString(R.string.lbl_lab_results));
        }
        if (MCLicenseManager.isPatientMedicationoEnabled() && !MCLicenseManager.isPatientMedicationoExpired()) {
            patientOptionList.add(getString(R.string.lbl_medications));
        }
        if (MCLicenseManager.isPatientClinicalNotesEnabled() && !MCLicenseManager.isPatientClinicalNotesExpired()) {
            patientOptionList.add(getString(R.string.clinical_notes));
        }
        if (MCLicenseManager.isImagingReportEnabled() && !MCLicenseManager.isImagingReportExpired()) {
            patientOptionList.add(getString(R.string.radiology));
        }
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientOptionList.add(getString(R.string.monitor));
        }

        if (MCLicenseManager.isMicroBiologyEnabled() && !MCLicenseManager.isMicroBiologyFeatureExpired()) {
            patientOptionList.add(getString(R.string.micro_biology));
        }

        parentHome = (LinearLayout) getView().findViewById(R.id.patient_home);
        // Hidden until PopulatePatientDetailsAsyncTask succeeds, so partial or stale fields are
        // never shown while loading.
        parentHome.setVisibility(View.GONE);

        patientAvtarActionLayout = (RelativeLayout) getView().findViewById(R.id.patient_avtar_action_layout);
        // Shown by default. onStart hides it afterwards when either attachment flag is set.
        patientAvtarActionLayout.setVisibility(View.VISIBLE);

        ImageView mImgCapturePatientAvtar = (ImageView) getView().findViewById(R.id.img_capture_patient_avtar);
        mImgCapturePatientAvtar.setOnClickListener(this);
        // The capture button is removed when MCController reports no camera option for this view.
        // The remove button keeps its own visibility, which updatePatientDetail sets from the
        // avatar time stamp.
        if (!MCController.isCameraOptionAvailableForView()) {
            mImgCapturePatientAvtar.setVisibility(View.GONE);
        }
        mImgRemoveAvtar = (ImageView) getView().findViewById(R.id.img_remove_patient_avtar);
        mImgRemoveAvtar.setOnClickListener(this);

        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);

        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();


        // The placeholder is decoded from the application's resources and set on the shared
        // downloader before any avatar download starts.
        Bitmap defaultAvatarBitmap = BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar);
        patientAvtarDownloader.setPlaceholder(defaultAvatarBitmap);

        // Tablets get a two-column grid and phones a single list, chosen only when the recycler is
        // first created.
        if (null == recyclerView) {
            recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            if (MobileCare.sIsTablet) {
                recyclerView.setLayoutManager(new GridLayoutManager(actContext, 2));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(actContext));
            }
        }


        patientCommunicationlayout = (LinearLayout) getView().findViewById(
                R.id.patientCommunicationlayout);

        // Video, audio and message rows all route to onClick, which checks whether the patient is
        // a reachable contact first.
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);


        // The communication row follows the same monitor license check as the monitor option and
        // the add-notes button.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);
        }

        fabMenu = getView().findViewById(R.id.fab_menu);
        fabAddColdfeed = getView().findViewById(R.id.fab_add_coldfeed);
        fabAddNotes = getView().findViewById(R.id.fab_add_notes);
        fabViewCold = getView().findViewById(R.id.fab_view_cold);
        fabMenu.setOnClickListener(this);
        // All menu buttons start hidden. Each licensed feature below then reveals its own buttons
        // and the menu.
        fabMenu.setVisibility(View.GONE);
        fabAddNotes.setVisibility(View.GONE);
        fabViewCold.setVisibility(View.GONE);
        fabAddColdfeed.setVisibility(View.GONE);
        fabAddColdfeed.setOnClickListener(this);
        fabViewCold.setOnClickListener(this);
        fabAddNotes.setOnClickListener(this);

        // Monitor feature: reveals the add-notes button and the menu.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            fabAddNotes.setVisibility(View.VISIBLE);
            fabMenu.setVisibility(View.VISIBLE);
        }

        // Cold feed feature: reveals both cold feed buttons and the menu.
        if (MCLicenseManager.isColdFeatureEnabled() && !MCLicenseManager.isColdFeedFeatureExpired()) {
            fabViewCold.setVisibility(View.VISIBLE);
            fabAddColdfeed.setVisibility(View.VISIBLE);
            fabMenu.setVisibility(View.VISIBLE);
        }

        // Hides the menu when none of its three buttons is visible. With neither feature licensed,
        // all three stay gone and the menu is gone.
        if (fabViewCold.getVisibility() == View.GONE && fabAddColdfeed.getVisibility() == View.GONE
                && fabAddNotes.getVisibility() == View.GONE) {
            fabMenu.setVisibility(View.GONE);
        }

        // Freemium users do not get the menu even when features are licensed. This check runs last
        // so it overrides the checks above.
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser()) {
            fabMenu.setVisibility(View.GONE);
        }

        patientSelfAssingLayout = getView().findViewById(R.id.patient_self_assing_layout);
        addSelfAssing = getView().findViewById(R.id.add_self_assing);
        addedSelfAssing = getView().findViewById(R.id.added_self_assing);
        titleAssign = getView().findViewById(R.id.title_assign);
        subTitleAssign = getView().findViewById(R.id.sub_title_assign);
        // The whole self-assignment card is the click target. The add and added icons inside it
        // are toggled by updatePatientInfo.
        patientSelfAssingLayout.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first so upload callbacks arriving while paused skip their UI work.
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Refreshed on each resume. Activity results are delivered before onResume, so the camera
        // and save paths fetch the controller again when it is still null.
        mAttechmentContoller = MCAttechmentController.getInstance();
    }

    /**
     * Update patient information.
     *
     * @param patientDetails the patient details.
     */
    private void updatePatientInfo(EChartPatientDetails patientDetails) {
        ((TextView) getView().findViewById(R.id.patient_full_name)).setText(patientDetails.getFullName());
        ((TextView) getView().findViewById(R.id.patient_age)).setText(patientDetails.getAge() + " | ");
        ((TextView) getView().findViewById(R.id.patient_gender)).setText(patientDetails.getGender());
        // Location text is built from three parts: name, location and bed. Separators are added
        // only after non-empty parts, so missing parts leave no stray spaces or commas.
        TextView roomLocation = (TextView) getView().findViewById(R.id.patient_room_location_name);
        String value = patientDetails.getRoomLocationName();

        // Example: name "North" becomes "North ". An empty name stays empty. The getter's value
        // must not be null, since equalsIgnoreCase is called on it.
        if (!value.equalsIgnoreCase("")) {
            value += " ";
        }

        roomLocation.setText(value);
        roomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        value = patientDetails.getRoomLocation();

        // Example: location "Ward 3" becomes "Ward 3, ", which the formatted room and bed text
        // then follows.
        if (!value.equalsIgnoreCase("")) {
            value += ", ";
        }

        roomLocation.setText(value);
        ((TextView) getView().findViewById(R.id.patient_room_bed_id)).setText(MCUtil.formatPatientBedLocation(
                patientDetails.getRoomId(), patientDetails.getBedId()));
        ((TextView) getView().findViewById(R.id.patient_mr)).setText(actContext.getString(R.string.mrn) + " "
                + patientDetails.getPatientMRN());

        ImageView patientGenderIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // The gender icon is set only for "M" or "F", ignoring case. Any other value keeps the
        // layout's default background.
        if (patientDetails.getGender().equalsIgnoreCase("M")) {
            patientGenderIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (patientDetails.getGender().equalsIgnoreCase("F")) {
            patientGenderIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }

        ImageView patientConfIcon = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // The confidential icon is shown for "Y" or "1". Nothing here hides it again, so it stays
        // visible after a later update.
        if (patientDetails.getConfidential().equalsIgnoreCase("Y") || patientDetails.getConfidential().equalsIgnoreCase("1")) {
            patientConfIcon.setVisibility(View.VISIBLE);
        }

        if (patientDetails.getClinicianRoles() != null) {

            // Clearing first makes a reload replace the roles instead of adding duplicates.
            rolesList.clear();
            rolesList.addAll(patientDetails.getClinicianRoles());

            for (ClinicianRole clinicianRole : rolesList) {

                // A role counts as assigned ("1") only when its id equals the patient's clinician
                // role id converted to text and the patient is self-assigned. Example: role id
                // "12", clinician role id 12, self-assigned "1" gives "1". Every other role gets
                // "0".
                if (clinicianRole.getRoleId().equalsIgnoreCase("" + patientDetails.getClinicianRoleId()) && patientDetails.getIsSelfAssigned() != null && patientDetails.getIsSelfAssigned().equalsIgnoreCase("1")) {
                    clinicianRole.setAssignedStatus("1");
                } else {
                    clinicianRole.setAssignedStatus("0");
                }
            }

            // Sorts in descending order of assigned status parsed as a long, so assigned roles
            // move to the front. Collections.sort is stable, so the others keep their order.
            // Example: statuses 0, 1, 0 become 1, 0, 0.
            Collections.sort(rolesList, (lhs, rhs) -> {
                // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
                return new Long(Long.parseLong(rhs.getAssignedStatus())).compareTo(Long.parseLong(lhs.getAssignedStatus()));
            });
        }

        // String concatenation turns a null into "null", which never equals "1". A missing value
        // is therefore treated as not assigned.
        String isAssigned = "" + patientDetails.getIsAssigned();
        String isSelfAssigned = patientDetails.getIsSelfAssigned();

        // The card is offered only when self assignment is licensed and the patient is not already
        // assigned.
        if (MCLicenseManager.isSelfAssignmentEnabled() && !isAssigned.equalsIgnoreCase("1")) {

            patientSelfAssingLayout.setVisibility(View.VISIBLE);

        } else {
            patientSelfAssingLayout.setVisibility(View.GONE);
        }

        // When self-assigned, the card shows the assigned icon, the self-assigned title and the
        // role name. Otherwise it shows the add icon and prompt with an empty subtitle.
        if (isSelfAssigned != null && isSelfAssigned.equalsIgnoreCase("1")) {
            addSelfAssing.setVisibility(View.GONE);
            addedSelfAssing.setVisibility(View.VISIBLE);

            titleAssign.setText(actContext.getString(R.string.self_assigned));
            subTitleAssign.setText("" + patientDetails.getClinicianRoleName());
        } else {
            addSelfAssing.setVisibility(View.VISIBLE);
            addedSelfAssing.setVisibility(View.GONE);

            titleAssign.setText(actContext.getString(R.string.add_self_assign));
            subTitleAssign.setText("");

        }

    }

    /**
     * Update patient detail.
     *
     * @param patientDetails the patient details.
     */
    private void updatePatientDetail(EChartPatientDetails patientDetails) {
        // The avatar time stamp is passed to the downloader along with the id and name, then used
        // to decide whether the remove button is shown.
        patientAvtarDownloader.downloadPatientAvatar(mPatientId,
                patientDetails.getPatientAvatarLUT(), mImgAvtar, patientDetails.getFullName());
        // A time stamp of 0 is what RemovePatientAvatarTask stores after removal. In that case the
        // remove button is made invisible but keeps its space in the layout.
        if (patientDetails.getPatientAvatarLUT() == 0) {
            mImgRemoveAvtar.setVisibility(View.INVISIBLE);
        } else {
            mImgRemoveAvtar.setVisibility(View.VISIBLE);
        }
        // Demographics, location and self-assignment are drawn first. The fields below add phone,
        // class, dates and language.
        updatePatientInfo(patientDetails);
        ((TextView) getView().findViewById(R.id.home_phone_value)).setText(patientDetails.getHomePhone());
        ((TextView) getView().findViewById(R.id.class_value)).setText(patientDetails.getPatientClass());

        //for echart if admission date is not present then show DOB
        if (patientDetails.getAdmissionDate() != 0) {
            ((TextView) getView().findViewById(R.id.dob_field)).setText(
                    actContext.getString(R.string.admission_date));
            ((TextView) getView().findViewById(R.id.dob_value)).setText(MCFHelper.
                    getInstance(MobileCare.app).formatDateTime(patientDetails.getAdmissionDate()));
        } else {
            ((TextView) getView().findViewById(R.id.dob_value)).setText(
                    (CharSequence) MCUtil.getStringDate(patientDetails.getDOB(),
                            "MMM dd yyyy"));
        }

        //set language
        ((TextView) getView().findViewById(R.id.language_value)).setText(" " + patientDetails.getLanguage());

        // FavouriteFlagPatientTaskHelper wires the favourite and flag controls. Success starts a
        // new fetch, which replaces patientDetailsAsyncTask and redraws the whole screen. Failure
        // only shows a toast.
        FavouriteFlagPatientTaskHelper.initViews(getView(),
                patientDetails, new FavouriteFlagPatientTaskHelper.OnFavoriteFlagListener() {
                    @Override
                    public void onFavoriteSuccess() {
                        //reload patient details
                        patientDetailsAsyncTask =
                                new PopulatePatientDetailsAsyncTask();
                        // A new task instance is needed for each reload, because an AsyncTask can
                        // be executed only once.
                        patientDetailsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new
                                String[]{mPatientId, mPatientMRNStr});

                    }

                    @Override
                    public void onFlagSuccess() {
                        //reload patient details
                        patientDetailsAsyncTask =
                                new PopulatePatientDetailsAsyncTask();
                        patientDetailsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new
                                String[]{mPatientId, mPatientMRNStr});

                    }

                    @Override
                    public void onFavoriteFailed() {
                        Toast.makeText(actContext, R.string.update_patient_favorite_status, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFlagFailed() {
                        Toast.makeText(actContext, R.string.update_patient_flagged_status, Toast.LENGTH_LONG).show();
                    }

                });

    }

    /**
     * Called when device back button is pressed.
     */
    public void selDeviceBack() {
        // A host without a patient-selection listener, such as a phone activity, is finished. A
        // host with one is told that no patient is selected, so it can change its own panes.
        if (null == mPatientSelCallback) {
            actContext.finish();
        } else {
            mPatientSelCallback.onPatientNotSelected();
        }
    }

    /**
     * Used to handle UI events.
     *
     * @param view the view.
     */
    @Override
    public void onClick(View view) {

        // The click vibration happens for every view before the switch, including clicks that end
        // up doing nothing.
        MCUtil.performClickVibrate();

        switch (view.getId()) {

            case R.id.fab_add_notes:
                // Notes are added only outside message-attachment mode and once details are
                // loaded. A tablet host that implements the attachment listener receives code 18
                // with id, MRN and device flag. Any other host opens the add-notes activity
                // directly.
                if (!isMsgAttachment && null != mPatientDetails) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        // The activity type is checked rather than the field, but onAttach sets
                        // the field from the same cast, so both hold together.
                        if (actContext instanceof OnAttachmentSelectedListener) {
                            mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 18, hideClinician);
                        } else {
                            PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext
                                    , mPatientDetails.getPatientId()
                                    , mPatientDetails.getPatientMRN()
                                    , mPatientDetails.getDeviceFlag());
                        }
                    } else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext
                                , mPatientDetails.getPatientId()
                                , mPatientDetails.getPatientMRN()
                                , mPatientDetails.getDeviceFlag());
                    }
                }
                // The menu collapses after every add-notes tap, even when nothing was opened.
                fabMenu.collapse();
                break;

            case R.id.patient_header_left:
                selDeviceBack();
                break;

            case R.id.patient_header_right_most:
                // Needs loaded details. Without them a no-clinician toast is shown instead.
                if (null != mPatientDetails) {
                    if (MobileCare.sIsTablet) {
                        // On a tablet in message-attachment mode, the patient-home report goes
                        // straight to the host. Otherwise a contact dialog opens for the same
                        // report.
                        if (isMsgAttachment) {

                            //if clinician, patient or any other report selected and its a message attachment,
                            //return selected entry
                            EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientDetails.getPatientId(),
                                    mPatientDetails.getPatientMRN(),
                                    mPatientDetails.getFullName(), "" + EChartReportAttachment.PATIENT_HOME, "Patient home",
                                    "", "",
                                    "",
                                    mPatientDetails.getDeviceFlag());
                            // This listener is set only when the host implements
                            // OnPatientReportAttachment.
                            mReportAttachedCallBack.onPatientReportAttached(reportAttachment);
                        } else {
                            new ContactDialog(actContext, mPatientDetails.getPatientId(), mPatientDetails
                                    .getPatientMRN(), mPatientDetails.getFullName(), "" + EChartReportAttachment.PATIENT_HOME, "Patient home", "",
                                    "", "").show();
                        }

                    } else {
                        if (isMsgAttachment) {
                            // Prepare the intent carrying the selected patient report

                            Intent intent = new Intent();
                            // The extras mirror the report fields used on tablets. Report fields
                            // with no meaning for the patient home are sent as empty strings.
                            intent.putExtra("patient_id", mPatientDetails.getPatientId());
                            intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                            intent.putExtra("patient_name", mPatientDetails.getFullName());
                            intent.putExtra("report_id", "" + EChartReportAttachment.PATIENT_HOME);
                            intent.putExtra("report_name", "Patient home");
                            intent.putExtra("lab_result_id", "");
                            intent.putExtra("imaging_report_type", "");
                            intent.putExtra("imaging_report_no", "");

                            // Set the intent as a result and close the
                            // activity
                            actContext.setResult(Activity.RESULT_OK, intent);
                            // Finishing hands the result to whichever activity started this one
                            // for a result.
                            actContext.finish();
                        } else {
                            //select action screen
                            MCAllContact.actionClinicianList(actContext, getClass().getName(),
                                    3, mPatientDetails.getPatientId(),
                                    mPatientDetails.getPatientMRN(), mPatientDetails.getFullName(), "" + EChartReportAttachment.PATIENT_HOME,
                                    "Patient home", "", "", "",
                                    mPatientDetails.getDeviceFlag());
                        }
                    }
                } else {
                    Toast.makeText(actContext, R.string.no_clinitian_found, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.img_capture_patient_avtar:
                // The camera is refused during a call with a toast. Otherwise camera permission is
                // checked first.
                if (MCController.getInstance().isCallMode()) {
                    Toast.makeText(actContext,
                            R.string.camera_warning_during_call,
                            Toast.LENGTH_SHORT).show();
                } else {

                    PermissionHelper.checkCameraPermission(actContext, new PermissionHelper.MCPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // Runs only after permission is granted. A rejection does nothing and
                            // shows no message.
                            openCameraToCaptureImage();
                        }

                        @Override
                        public void onPermissionReject() {

                        }
                    });
                }
                break;

            case R.id.img_remove_patient_avtar: {

                // Removal first needs storage permission, then a yes/no confirmation. Only "yes"
                // starts RemovePatientAvatarTask; both buttons close the dialog.
                PermissionHelper.checkStoragePermission(actContext, new PermissionHelper.MCPermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        new AlertDialog.Builder(getView().getContext(),
                                R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.remove_patient_picture).setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface paramDialogInterface,
                                                        int paramInt) {
                                        RemovePatientAvatarTask removePatientAvatarTask = new RemovePatientAvatarTask();
                                        removePatientAvatarTask.executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                        paramDialogInterface.dismiss();
                                    }

                                }).setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface paramDialogInterface,
                                                        int paramInt) {
                                        paramDialogInterface.dismiss();
                                    }

                                }).show();
                    }

                    @Override
                    public void onPermissionReject() {

                    }
                });

            }

            break;

            case R.id.videoCallLayout:
                // Each communication action builds a PatientAsContactChecker with its own first
                // argument (2 video, 1 audio, 3 message). The call or chat starts only when the
                // checker reports the patient as a contact; otherwise its message is shown as a
                // toast.
                new PatientAsContactChecker(2, actContext, mPatientDetails,
                        new PatientAsContactChecker.PatientAsContactPresenceListener() {
                            @Override
                            public void onContactPresence(Address contactAddr) {
                                PatientAsContactChecker.makeVideoCall(actContext, contactAddr);
                            }

                            @Override
                            public void onContactNotPresence(String message) {
                                Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                            }
                        }).execute();
                break;
            case R.id.audioCallLayout:
                new PatientAsContactChecker(1, actContext, mPatientDetails,
                        new PatientAsContactChecker.PatientAsContactPresenceListener() {
                            @Override
                            public void onContactPresence(Address contactAddr) {
                                PatientAsContactChecker.makeAudioCall(actContext, contactAddr);
                            }

                            @Override
                            public void onContactNotPresence(String message) {
                                Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                            }
                        }).execute();
                break;
            case R.id.messageLayout:
                new PatientAsContactChecker(3, actContext,
                        mPatientDetails, new PatientAsContactChecker
                        .PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address contactAddr) {
                        PatientAsContactChecker.makeChatRequest(actContext, contactAddr);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;

            case R.id.fab_view_cold:
                // Opens the cold feed list for the loaded patient, then collapses the menu.
                ColdFeedActivity.actionStartColdFeed(getActivity(), mPatientDetails);
                fabMenu.collapse();
                break;

            case R.id.fab_add_coldfeed:
                // The timestamp file name is kept in mCapturedFileName, so the request 1005 result
                // can find the captured file and upload it.
                mCapturedFileName = "" + System.currentTimeMillis();
                MCUtil.showPictureChooserDialog(this, mCapturedFileName, 1005);
                fabMenu.collapse();
                break;

            case R.id.patient_self_assing_layout:
                // Shows the role picker with the roles sorted in updatePatientInfo and the current
                // role id. Success starts a new fetch so the card and roles redraw; an error shows
                // the message.
                SelfAssignHelper.showRoles(actContext, mPatientDetails.getClinicianRoleId(), rolesList, new SelfAssignHelper.OnSelfAssignListener() {
                    @Override
                    public void onSuccess(ClinicianRole role, ResponseSelfAssign selfAssign) {
                        patientDetailsAsyncTask =
                                new PopulatePatientDetailsAsyncTask();
                        patientDetailsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new
                                String[]{mPatientId, mPatientMRNStr});
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Used to handle UI event for recycle view .
     *
     * @param view the view.
     */
    @Override
    public void onRecyclerClick(View view) {

        // An option is matched by the text of the tapped view. Within each option the modes are
        // checked in order: message attachment, then attachment, then normal viewing. On tablets
        // every mode sends the host the same attachment with an option code: 2 details, 3 vitals,
        // 5 labs, 8 medications, 9 notes, 10 radiology, 15 monitor.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String optionName = textView.getText().toString();
            if (optionName.equals(getString(R.string.patient_detail))) {
                // In message-attachment mode, phones open the screen for result 1111 with
                // "pat_rec_att" set. onActivityResult then forwards a confirmed choice to this
                // activity's caller.
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 2, hideClinician);
                    } else {
                        // The same four extras are used for every record screen opened in
                        // message-attachment mode.
                        Intent intent = new Intent(actContext, MCPatientDetails.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment,
                                isMsgAttachment, 2, hideClinician);
                    } else {
                        // In attachment mode, phones open the attachment variant of the details
                        // screen, passing this class name and the patient's MRN.
                        MCPatientDetails.actionMCPatientDetailsAttachment(actContext, getClass().getName(), mPatientDetails.getPatientId(),
                                mPatientDetails.getMRN(), isAttachment, hideClinician);
                    }
                } else {

                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 2, hideClinician);
                    } else
                        MCPatientDetails.actionMCPatientDetails(actContext, getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientDetails.getMRN(), hideClinician);

                }
            } else if (optionName.equals(getString(R.string.vital_signs))) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 3,
                                hideClinician);
                    } else {
                        Intent intent = new Intent(actContext, MCPatientVitalSigns.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 3, hideClinician);
                    } else {
                        // The vitals attachment screen gets the MRN argument given to this
                        // fragment rather than the one in the fetched details, plus the device
                        // flag.
                        MCPatientVitalSigns.actionMCPatientVitalSignsAttachment(actContext,
                                getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, mPatientDetails.getDeviceFlag(), isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 3, hideClinician);
                    } else {
                        // Normal vitals viewing passes the argument MRN and an empty string as its
                        // last value.
                        MCPatientVitalSigns.actionMCPatientVitalSigns(actContext,
                                getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, hideClinician, "");
                    }

                }
            } else if (optionName.equals(getString(R.string.lbl_lab_results))) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 5, hideClinician);
                    } else {
                        Intent intent = new Intent(actContext, MCPatientLabResult.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 5, hideClinician);
                    } else {
                        // The lab results attachment screen receives the argument MRN, like
                        // vitals.
                        MCPatientLabResult.actionPatientLabResultAttachment(actContext,
                                getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 5, hideClinician);
                    } else {
                        MCPatientLabResult.actionPatientLabResult(actContext, getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, hideClinician);
                    }
                }
            } else if (optionName.equals(getString(R.string.lbl_medications))) {

                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment,
                                isMsgAttachment, 8, hideClinician);
                    } else {
                        Intent intent = new Intent(actContext, MCPatientMedication.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 8, hideClinician);
                    } else {
                        // The medication screens are also opened with the argument MRN.
                        MCPatientMedication.actionMCPatientMedicationAttachment(actContext,
                                getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, isAttachment, hideClinician);
                    }

                } else {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 8, hideClinician);
                    } else {
                        MCPatientMedication.actionMCPatientMedication(actContext, getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, hideClinician);
                    }
                }
            } else if (optionName.equals(getString(R.string.clinical_notes))) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment,
                                isMsgAttachment, 9, hideClinician);
                    } else {
                        Intent intent = new Intent(actContext, MCPatientClinicalNotes.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 9, hideClinician);
                    } else {
                        // Clinical notes use getMRN() from the fetched details, as the patient
                        // detail option does.
                        MCPatientClinicalNotes.actionPatientClinicalNotesAttachment(actContext,
                                getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientDetails.getMRN(), isAttachment, hideClinician);
                    }

                } else {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 9, hideClinician);
                    } else {
                        MCPatientClinicalNotes.actionPatientClinicalNotes(actContext,
                                getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientDetails.getMRN(), hideClinician);
                    }
                }
            } else if (optionName.equals(getString(R.string.radiology))) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment,
                                isMsgAttachment, 10, hideClinician);
                    } else {
                        Intent intent = new Intent(actContext, MCPatientImagingReport.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 10, hideClinician);
                    } else {
                        // The imaging report screens are opened with the argument MRN.
                        MCPatientImagingReport.actionMCPatientReportAttachment(actContext, getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, isAttachment, hideClinician);
                    }

                } else {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 10, hideClinician);
                    } else {
                        MCPatientImagingReport.actionMCPatientReport(actContext, getClass().getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, hideClinician);
                    }
                }

            } else if (optionName.equals(getString(R.string.monitor))) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 15, hideClinician);
                    } else {
                        Intent intent = new Intent(actContext, PatientMonitorActivity.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 15, hideClinician);
                    }

                } else {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment =
                                new EChartReportAttachment(
                                        mPatientDetails.getPatientId(),
                                        mPatientDetails.getPatientMRN(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        mPatientDetails.getDeviceFlag());
                        mAttachmentSelectCallBack.onAttachmentSelectListener(reportAttachment,
                                isAttachment, isMsgAttachment, 15, hideClinician);
                    } else {
                        // Normal monitor viewing passes the argument MRN and the patient's device
                        // flag.
                        PatientMonitorActivity.openMonitorDetailsActivity(actContext, getClass().
                                        getName(),
                                mPatientDetails.getPatientId(), mPatientMRNStr, hideClinician,
                                mPatientDetails.getDeviceFlag());
                    }
                }

            } else if (optionName.equals(getString(R.string.micro_biology))) {
                // Microbiology data is fetched first. The screen is loaded into containerId only
                // once the data arrives, and the current attachment flags are carried over. A
                // failure only shows a toast. A fragment detached meanwhile does neither.
                LogAdapter.debug(TAG, "onRecyclerClick() called with: v = [" + view + "] " +
                        " micro_biology");
                // The request uses the patient id and getMRN() from the loaded details. The result
                // comes back through the callback below, not as a return value.
                MCController.getInstance().getMicroBiologyAdapter().getMicroBiology(
                        mPatientDetails.getPatientId(),
                        mPatientDetails.getMRN(),
                        new LoadMicroBiologyCallback() {
                            @Override
                            public void onMicroBiologyLoaded(MessageBody messageBody) {
                                if (getActivity() == null)
                                    return;
                                MicroBiologyLoader.loadFragment((AppCompatActivity) actContext,
                                        messageBody, mPatientDetails, containerId, isMsgAttachment,
                                        hideClinician);
                                LogAdapter.debug(TAG, "onMicroBiologyLoaded() called with: " +
                                        "messageBody = [" + messageBody.toString() + "]");
                            }

                            @Override
                            public void onFailure() {
                                LogAdapter.debug(TAG, "onFailure() called");
                                if (getActivity() == null)
                                    return;
                                Toast.makeText(getContext(), "No microbiology data found",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }

    /**
     * Open camera to capture image.
     */
    private void openCameraToCaptureImage() {
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The timestamp name is stored in mImageName, which survives recreation, so
            // performCropping can later find this same file.
            mImageName = "" + System.currentTimeMillis();
            if (null == mAttechmentContoller) {
                mAttechmentContoller = MCAttechmentController.getInstance();
            }
            // The output file lives under the upload directory, at the path returned by
            // sanitizeImagePath for this name.
            String path = mAttechmentContoller
                    .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName);

            File file = new File(path);

            // Before API 23 a plain file URI is passed. From API 23 on, a FileProvider content URI
            // is used, and the platform camera package is given read and write access to it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mImageUri = Uri.fromFile(file);
            } else {
                mImageUri = FileProvider.getUriForFile(actContext,
                        "com.fenranex.aconyx.mc.fileprovider", file);
                actContext.grantUriPermission(
                        "com.android.camera", mImageUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // EXTRA_OUTPUT makes the camera write the full image to mImageUri. The CAMERA_REQUEST
            // result then carries no image of its own.
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            camIntent.putExtra("return-data", true);

            // A missing camera activity shows a toast. The outer catch only logs, which covers an
            // IOException while building the path.
            try {
                startActivityForResult(camIntent, MCConstants.CAMERA_REQUEST);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(actContext, R.string.access_to_camera_unavailable,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | ActivityNotFoundException ex) {
            LogAdapter.trace("openCameraToCaptureImage",ex);
        }
    }

    /**
     * Call to Activity.onActivityResult
     *
     * @param requestCode the request code.
     * @param resultCode  the result code.
     * @param data        the data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of a record screen opened for message attachment on a phone. A confirmed
            // choice is passed on to this activity's caller and the activity closes; a cancel
            // leaves the screen open.
            case 1111:
                if (resultCode == Activity.RESULT_OK) {
                    actContext.setResult(Activity.RESULT_OK, data);
                    actContext.finish();
                }
                break;
            // A successful capture moves on to cropping. A cancel leaves the captured file alone.
            case MCConstants.CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    performCropping(MCConstants.CAMERA_REQUEST);
                }
                break;
            case 1004:
                if (resultCode == Activity.RESULT_OK) {

                    // Both branches pass the extras as they are, null when absent.
                    // saveCroppedAvtar uses them only if reading mImageUri's file throws.
                    Bundle dataBundle = data.getExtras();
                    if (null == dataBundle) {
                        saveCroppedAvtar(null);
                    } else {
                        saveCroppedAvtar(dataBundle);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The cropped image's URI replaces mImageUri, so saveCroppedAvtar reads the
                // cropped file rather than the original capture. A crop error is logged and shown;
                // a cancel does nothing.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {

                    Bundle dataBundle = data.getExtras();
                    mImageUri = result.getUri();
                    if (null == dataBundle) {

                        saveCroppedAvtar(null);
                    } else {
                        saveCroppedAvtar(dataBundle);
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    LogAdapter.trace("cropAvatar", error);
                    Toast.makeText(actContext, R.string.avatar_change_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1005:
                // MCUtil resolves the captured cold feed file from the name set in onClick. A null
                // or empty path means nothing to upload.
                String filePath = MCUtil.onCameraResult(resultCode, this, mCapturedFileName);
                if (null != filePath && !filePath.equalsIgnoreCase("")) {
                    uploadColdFeed(filePath);
                }
                break;
            case MCConstants.GALLERY_REQUEST:
                // Gallery picks are handed to MCUtil.onGalleryResult; no upload starts directly
                // from this case.
                MCUtil.onGalleryResult(resultCode, this, data);
                break;
            case 1003:
                // Preview results carry the chosen file path. A non-empty path is uploaded as cold
                // feed.
                String filePath2 = MCUtil.onPreviewResult(resultCode, this, data);
                if (null != filePath2 && !filePath2.equalsIgnoreCase("")) {
                    uploadColdFeed(filePath2);
                }
                break;
        }
    }

    private void uploadColdFeed(String filePath) {

        // The notification is created in uploading() and updated under the same NOTIF_ID on
        // success, which replaces the progress notification. onSuccess therefore needs uploading()
        // to have run first. While the fragment is paused, both outcomes return before any dialog
        // or toast work, after onSuccess has updated the notification.
        coldFeedViewModel.uploadColdFeed(mPatientDetails, filePath, new ColdFeedUploadHelper.OnColdFeedUploadListener() {

            private ProgressDialog dialog;

            @Override
            public void onSuccess() {
                builder.setContentText(actContext.getString(R.string.coldfeed_image_submitted))
                        // Removes the progress bar
                        .setProgress(0, 0, false);
                manager.notify(NOTIF_ID, builder.build());

                if (!isVisible) {
                    return;
                }

                if (null != dialog) {
                    dialog.dismiss();
                }

                Toast.makeText(actContext, R.string.cold_feed_successful, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFailure(int messageId) {
                if (!isVisible) {
                    return;
                }

                if (null != dialog) {
                    dialog.dismiss();
                }

                Toast.makeText(actContext, messageId, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void uploading() {
                builder = MCController.getNotificationBuilder(actContext);
                builder.setContentText("Submitting");
                builder.setSmallIcon(R.drawable.upload_codfeed);
                // enable progress bar and make the progress as indeterminate
                builder.setProgress(0, 0, true);
                manager = (NotificationManager) actContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(NOTIF_ID, builder.build());
            }

            // Each uploadColdFeed call gets its own listener with its own builder and manager. All
            // of them post under id 1001, so a newer upload's notification replaces an older one.
            public int NOTIF_ID = 1001;
            public NotificationManager manager;
            public NotificationCompat.Builder builder;
        });
    }

    /**
     * Save Cropped Avatar.
     *
     * @param dataBundle : image data
     */
    private void saveCroppedAvtar(Bundle dataBundle) {

        // The controller may still be null here, because activity results are delivered before
        // onResume sets it.
        if (null == mAttechmentContoller) {
            mAttechmentContoller = MCAttechmentController.getInstance();
        }

        ByteArrayOutputStream bs;
        // The main source is the file at mImageUri's path, resized to 200x200. If that file is
        // missing, the change fails with a toast and nothing is saved.
        if (null != mImageUri) {
            try {
                File file = new File(mImageUri.getPath());
                if (file.exists()) {
                    String path = file.getAbsolutePath();
                    bs = mAttechmentContoller.resizeGalleryImage(path, 200, 200);
                } else {
                    Toast.makeText(actContext, R.string.avatar_change_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                LogAdapter.trace("imageUpdate_failed,setting to _data",ex);
                // Fallback when reading the file throws: the "data" bitmap in the result extras is
                // compressed. Without extras, the MediaStore DATA column for the URI gives a real
                // path to resize.
                if (null != dataBundle) {
                    Bitmap bp = (Bitmap) dataBundle.get("data");
                    bs = mAttechmentContoller.compressPhoto(bp);
                } else if (null != mImageUri) {
                    String[] projection = {MediaStore.Images.Media.DATA};

                    Cursor cursor = actContext.getContentResolver().query(mImageUri, projection,
                            null, null, null);

                    // A null cursor means the content resolver could not answer the query, so the
                    // change fails with a toast.
                    if (null == cursor) {
                        Toast.makeText(actContext, R.string.avatar_change_failed, Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        cursor.moveToFirst();
                        String imgDecodableString = cursor.getString(cursor
                                .getColumnIndex(projection[0]));
                        // The cursor is closed as soon as the path string has been read.
                        cursor.close();
                        String path = imgDecodableString;
                        bs = mAttechmentContoller.resizeGalleryImage(path, 200, 200);
                    }
                } else {
                    bs = null;
                }
            }

        } else {
            bs = null;
        }

        // With image bytes in hand, the avatar is saved as "<patientId>.png" in the upload
        // directory. That path is resolved again and uploaded. UploadPatientAvatarTask deletes the
        // file when it finishes.
        if (null != bs) {
            mImageName = mPatientId + ".png";
            try {

                MCAttechmentController.getInstance().saveAvtarPicture(bs, mImageName);

                String path = mAttechmentContoller
                        .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName);

                File file = new File(path);
                String strPath = file.getAbsolutePath();
                UploadPatientAvatarTask uploadPatientAvatarTask = new UploadPatientAvatarTask();
                uploadPatientAvatarTask.executeOnExecutor(AsyncTask
                        .THREAD_POOL_EXECUTOR, strPath);
            } catch (IOException e) {
                // Only a save failure is caught here. It is logged, and no upload starts.
                LogAdapter.trace("saveCroppedAvtar",e);
            }
        }
    }

    /**
     * Save Avatar with out cropping.
     *
     * @param requestCode the request code.
     */
    private void saveAvtarwithoutCropping(int requestCode) {

        if (null == mAttechmentContoller) {
            mAttechmentContoller = MCAttechmentController.getInstance();
        }
        // Same save and upload sequence as saveCroppedAvtar, without the fallback sources. The
        // image is resized straight from mImageUri's path to 200x200. Without a URI nothing is
        // saved.
        if (null == mImageUri) {
            return;
        }
        ByteArrayOutputStream bs = mAttechmentContoller.resizeGalleryImage(mImageUri.getPath(), 200, 200);

        mImageName = mPatientId + ".png";
        try {

            MCAttechmentController.getInstance().saveAvtarPicture(bs, mImageName);

            String path = mAttechmentContoller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH,
                    mImageName);

            File file = new File(path);
            String strPath = file.getAbsolutePath();
            // As in saveCroppedAvtar, the saved file is uploaded and then deleted by the task when
            // it finishes.
            UploadPatientAvatarTask uploadPatientAvatarTask = new UploadPatientAvatarTask();
            uploadPatientAvatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strPath);
        } catch (IOException e) {
            LogAdapter.trace("saveAvtarwithoutCropping",e);
        }
    }

    /**
     * Perform Image Cropping.
     *
     * @param requestCode the request code.
     */
    private void performCropping(int requestCode) {

        // For camera captures, the file named mImageName in the upload directory is passed to
        // RotateAndSaveBitmap before cropping. An IOException is only logged, and cropping goes
        // on.
        if (requestCode == MCConstants.CAMERA_REQUEST) {
            try {
                if (null == mAttechmentContoller) {
                    mAttechmentContoller = MCAttechmentController.getInstance();
                }
                mAttechmentContoller.RotateAndSaveBitmap(MCConstants.UPLOAD_FILE_PATH, mImageName);
            } catch (IOException e) {
                LogAdapter.trace("performCropping",e);
            }
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        // Looks up activities that can handle the platform crop action. The count picks the branch
        // below.
        List<ResolveInfo> list = actContext.getPackageManager().queryIntentActivities(intent, 0);
        String manufacturer = Build.MANUFACTURER;

        // After a camera capture, MCUtil removes the newest DCIM entry, except when
        // Build.MANUFACTURER matches the one name excluded here.
        if (requestCode == MCConstants.CAMERA_REQUEST && !manufacturer.equalsIgnoreCase("samsung")) {
            MCUtil.deleteLastFromDCIM(actContext);
        }

        // With no crop handler and no URI, saveAvtarwithoutCropping returns at once, so only the
        // two toasts show. With a URI, the cropping library's activity is started from this
        // fragment either way, and its result arrives as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        int size = list.size();
        if (size == 0) {

            if (null == mImageUri) {
                Toast.makeText(actContext, R.string.err_msg_crop_avtar, Toast.LENGTH_LONG).show();
                saveAvtarwithoutCropping(requestCode);
                Toast.makeText(actContext, R.string.err_msg_camera_attachment, Toast.LENGTH_LONG).show();
            } else {
                //open aspect ratio
                CropImage.activity(mImageUri)
                        .start(getView().getContext(), this);
            }

        } else {
            // Even when crop handlers exist, a missing URI ends the flow with the camera
            // attachment error toast.
            if (null == mImageUri) {
                Toast.makeText(actContext, R.string.err_msg_camera_attachment, Toast.LENGTH_LONG).show();
            } else {
                intent.setData(mImageUri);
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);

                CropImage.activity(mImageUri)
                        .start(getView().getContext(), this);
            }
        }
    }

    /**
     * Call to Activity.onSavedInstanceState
     *
     * @param outState the out state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The image name and URI are saved so that a camera or crop result delivered after
        // recreation can still locate its file.
        outState.putString("IMG_NAME", mImageName);
        outState.putParcelable("IMG_URI", mImageUri);
    }

    /**
     * Updates the avatar time stamp in PatientListFragment's in-memory list, so that list redraws
     * without a new query. Only the first patient whose id matches, ignoring case, is changed. A
     * missing fragment or list leaves nothing to update.
     */
    private void refreshPatientList(String patientId, long patientAvtarLUT) {
        PatientListFragment patientListFragment = PatientListFragment.getInsance();
        if (null != patientListFragment && null != patientListFragment.adapterList) {
            for (EChartPatient patient : patientListFragment.adapterList) {
                if (patient.getPatientId().equalsIgnoreCase(patientId)) {
                    patient.setPatientAvatarLUT(patientAvtarLUT);
                    if (null != patientListFragment.mPatientListAdapter) {
                        patientListFragment.mPatientListAdapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Implemented by host activities that show record screens themselves. They receive an
     * attachment with patient id, MRN and device flag, both mode flags, an option code and
     * hideClinician.
     */
    public interface OnAttachmentSelectedListener {
        void onAttachmentSelectListener(EChartReportAttachment reportAttachment,
                                        boolean isAttachment, boolean isMsgAttachment,
                                        int requestCode, boolean hideClinician);
    }

    /**
     * An inner class, so it reads and writes the fragment's fields directly. It takes the patient
     * id and MRN, in that order, as parameters.
     */
    class PopulatePatientDetailsAsyncTask extends AsyncTask<String, Void, EChartPatientDetails> {
        private MCCustomProgressDialog mPopulatePatientDetailPopup;

        @Override
        protected EChartPatientDetails doInBackground(String... strings) {
            try {
                // A network or I/O error is printed and returns null, which onPostExecute treats
                // like a missing MRN.
                return MCController.getInstance().fetchEchartPatientDetail(strings[0], strings[1]);
            } catch (NetworkException nwe) {
                nwe.printStackTrace();
                nwe.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            }
            return null;
        }

        /**
         * Call to AsyncTask.onPreExecute
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task has no dialog yet, so each fetch shows its own progress dialog.
            if ((null == mPopulatePatientDetailPopup) || !mPopulatePatientDetailPopup.isShowing()) {
                mPopulatePatientDetailPopup = new MCCustomProgressDialog(actContext, false,
                        R.string.msg_fetch_patient_detail);
                mPopulatePatientDetailPopup.show();
            }
        }

        /**
         * Call to AsyncTask.onPostExecute
         *
         * @param results the results.
         */
        @Override
        protected void onPostExecute(EChartPatientDetails results) {
            super.onPostExecute(results);
            // A detached fragment skips all UI work. onDetach has already closed the dialog.
            if (getActivity() == null)
                return;

            // A null result or a blank MRN counts as failure. Tablets hide the header titles and
            // go back only in the message or phone containers. Phones finish the activity.
            if ((null == results) || (null == results.getPatientMRN()) ||
                    (results.getPatientMRN().trim().length() <= 0)) {
                Toast.makeText(actContext, (actContext.getString(R.string.no_patient_detail)) +
                        " " + actContext.getString(R.string.internet_down_msg), Toast
                        .LENGTH_LONG).show();
                if (MobileCare.sIsTablet) {
                    //hide header center title
                    mHeaderCentre.setVisibility(View.INVISIBLE);
                    //hide header right most title
                    mHeaderRightMost.setVisibility(View.INVISIBLE);
                    //hide header right title
                    mHeaderRight.setVisibility(View.INVISIBLE);
                    //return back to patient list for tablet view
                    if (actContext instanceof MCTMessageContainer ||
                            actContext instanceof MCTPhoneContainer) {
                        //device back
                        selDeviceBack();
                    }
                } else {
                    actContext.finish();
                }
            } else {
                // On success the details are stored before the UI update, because later clicks and
                // callbacks read this field.
                mPatientDetails = results;
                updatePatientDetail(mPatientDetails); // update UI with patient detail
                parentHome.setVisibility(View.VISIBLE);
            }

            // The dialog is closed after both success and failure, but not after the early return
            // for a detached fragment.
            if ((null != mPopulatePatientDetailPopup) && mPopulatePatientDetailPopup.isShowing()) {
                mPopulatePatientDetailPopup.dismiss();
            }
        }
    }

    /**
     * Uploads the saved "<patientId>.png" file, whose path is its single parameter. Afterwards it
     * updates the view, caches and stored time stamp, then deletes the file.
     */
    class UploadPatientAvatarTask extends AsyncTask<String, Void, Boolean> {

        private MCCustomProgressDialog mUploadAvatarDialog;
        /**
         * Set to false after a session timeout error. The dialog is then left open instead of
         * being dismissed in onPostExecute.
         */
        private boolean isDialogVisible = true;

        /**
         * Call to AsyncTask.onPreExecute
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null == mUploadAvatarDialog || !mUploadAvatarDialog.isShowing()) {
                mUploadAvatarDialog = new MCCustomProgressDialog(actContext, false,
                        R.string.txt_uploading_patient_avtar);
                mUploadAvatarDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... paramArrayOfParams) {
            try {
                // Returns the controller's result. Any caught exception yields false.
                return MCController.getInstance().changePatientAvatarPicture(
                        mPatientId, paramArrayOfParams[0]);
            } catch (NetworkException e) {
                LogAdapter.debug(TAG, "UploadPatientAvatarTask->" + e.getMessage());
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    isDialogVisible = false;
                }
            } catch (IOException e) {
                LogAdapter.debug(TAG, "UploadPatientAvatarTask->" + e.getMessage());
            }
            return false;
        }

        /**
         * Call to AsyncTask.onPostExecute
         *
         * @param isSuccess the result.
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            if (isSuccess) {
                // The current time becomes the new avatar time stamp. It is kept in the details,
                // the storage and the patient list, so downloads can tell that the avatar changed.
                long patientAvtarLUT = System.currentTimeMillis();
                Toast.makeText(MobileCare.app, R.string.success_msg_upload_patient_avtar, Toast
                        .LENGTH_SHORT).show();
                mImgRemoveAvtar.setVisibility(View.VISIBLE);

                MCPatientAvatarDownloader patientAvatarDownloader = MCPatientAvatarDownloader
                        .getInstance();
                // The old cached avatar is dropped before the new file is read, so the downloader
                // does not serve the previous image.
                patientAvatarDownloader.removeAvatarFromCache(mPatientId);

                //getAvatar image from update storage and update view
                try {

                    String path = MCAttechmentController.getInstance().sanitizeImagePath
                            (MCConstants.UPLOAD_FILE_PATH, mPatientId + ".png");

                    File file = new File(path);
                    boolean isExist = file.exists();
                    // When the saved file exists, its bytes are rounded into the view and added to
                    // the cache. Otherwise only the time stamps below change.
                    if (isExist) {
                        //get avatar and roundify; already in byte format
                        mImgAvtar.setImageDrawable(MCUtil.roundImage(mAttechmentContoller
                                .openAttachment(MCConstants.UPLOAD_FILE_PATH, mPatientId + ".png")));
                        mPatientDetails.setPatientAvatarLUT(patientAvtarLUT);
                        patientAvatarDownloader.addAvatarToCache(mPatientId,
                                MCAttechmentController.getInstance().openAttachment(MCConstants.UPLOAD_FILE_PATH,
                                        mPatientId + ".png"));
                    }
                } catch (IOException e) {
                    LogAdapter.debug(TAG, "UploadPatientAvatarTask->" + e.getMessage());
                }

                try {
                    // The time stamp is stored before the patient list is refreshed. An
                    // unavailable storage skips both, and the exception is only logged.
                    MobileCare.getMCStorage().updatePatientAvatarLUT(mPatientId, patientAvtarLUT);
                    refreshPatientList(mPatientId, patientAvtarLUT);
                } catch (UnavailableStorageException e) {
                    LogAdapter.debug(TAG, "UploadPatientAvatarTask->" + e.getMessage());
                }

                //hide popup
                if (isDialogVisible && null != mUploadAvatarDialog && mUploadAvatarDialog
                        .isShowing()) {
                    mUploadAvatarDialog.dismiss();
                }

                //refresh patient list avtar
                if (mPatRefreshCallback != null) {
                    // The host refreshes its patient list view, when it implements the refresh
                    // listener.
                    mPatRefreshCallback.onPatientListRefresh();
                }

            } else {
                //hide popup
                if (isDialogVisible && (null != mUploadAvatarDialog) && mUploadAvatarDialog
                        .isShowing()) {
                    mUploadAvatarDialog.dismiss();
                }

                Toast.makeText(MobileCare.app, R.string.err_msg_upload_patient_avtar, Toast
                        .LENGTH_SHORT).show();
            }

            // Runs after success and after failure alone, so the local png exists only between
            // saving and the end of the upload.
            try {
                String path = MCAttechmentController.getInstance().sanitizeImagePath
                        (MCConstants.UPLOAD_FILE_PATH, mPatientId + ".png");
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            } catch (IOException e) {
                LogAdapter.debug(TAG, "UploadPatientAvatarTask->" + e.getMessage());
            }
        }
    }

    /**
     * Asks the server to remove the patient's avatar, then clears the local image, cache, avatar
     * storage and time stamp, and updates the patient list.
     */
    class RemovePatientAvatarTask extends AsyncTask<Void, Void, Boolean> {

        private boolean isDialogVisible = true;
        private MCCustomProgressDialog mRemoveAvatarDialog;

        /**
         * Call to AsyncTask.onPreExecute
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if ((null == mRemoveAvatarDialog) || !mRemoveAvatarDialog.isShowing()) {
                mRemoveAvatarDialog = new MCCustomProgressDialog(actContext, false, R.string
                        .txt_removing_patient_avtar);
                mRemoveAvatarDialog.show();
            }
        }

        /**
         * Call to AsyncTask.doInBackground
         *
         * @param paramArrayOfParams the array of params.
         * @return boolean success or failure.
         */
        @Override
        protected Boolean doInBackground(Void... paramArrayOfParams) {
            try {
                // Returns the controller's result. Caught I/O or network errors yield false, and a
                // session timeout also leaves the dialog open.
                return MCController.getInstance().removePatientAvatarPicture(
                        mPatientId);
            } catch (IOException e) {
                LogAdapter.debug(TAG, "RemovePatientAvatarTask->" + e.getMessage());
            } catch (NetworkException e) {
                LogAdapter.debug(TAG, "RemovePatientAvatarTask->" + e.getMessage());
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    isDialogVisible = false;
                }
            }
            return false;
        }

        /**
         * Call to AsyncTask.OnPostExecute
         *
         * @param isSuccess the result.
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            if (isSuccess) {
                try {
                    // The default image and an invisible remove button are set first. If storage
                    // is unavailable, the remaining clean-up steps in this block are skipped, but
                    // the success toast still shows.
                    mImgAvtar.setImageResource(R.drawable.avatar);
                    mImgRemoveAvtar.setVisibility(View.INVISIBLE);
                    patientAvtarDownloader.removeAvatarFromCache(mPatientId);
                    MobileCare.getMCAvtarStorage().removePatientAvatar(mPatientId);
                    MobileCare.getMCStorage().resetPatientAvatarLUT(mPatientId);
                } catch (UnavailableStorageException e) {
                    LogAdapter.debug(TAG, "RemovePatientAvatarTask->" + e.getMessage());
                }
                Toast.makeText(MobileCare.app, R.string.success_msg_remove_patient_avtar, Toast
                        .LENGTH_SHORT).show();

                //hide popup
                if (isDialogVisible && null != mRemoveAvatarDialog && mRemoveAvatarDialog
                        .isShowing()) {
                    mRemoveAvatarDialog.dismiss();
                }

                //refresh patient list with updated avtar
                if (mPatRefreshCallback != null) {
                    mPatRefreshCallback.onPatientListRefresh();
                }

                //refresh patient list pojo with updated value so that we don't need query on patient list selection event
                refreshPatientList(mPatientId, 0);

            } else {
                //hide popup
                if (isDialogVisible && null != mRemoveAvatarDialog && mRemoveAvatarDialog
                        .isShowing()) {
                    mRemoveAvatarDialog.dismiss();
                }
                Toast.makeText(MobileCare.app, R.string.err_msg_remove_patient_avtar, Toast
                        .LENGTH_SHORT).show();
            }
        }
    }

}
