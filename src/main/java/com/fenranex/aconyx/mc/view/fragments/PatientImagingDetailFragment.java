/*
 * Shows one radiology (imaging) report for a patient, with a header of patient details above the
 * report fields. onStart reads the patient and report keys from the fragment arguments, builds the
 * header views once, and starts the inner AsyncTask, which fetches the report detail off the main
 * thread. On success the task fills the report fields and then the patient header; on failure it
 * shows a toast and leaves the screen. One onClick handler routes every tap by view id. The routes
 * depend on whether the device is a tablet and on the two attachment flags from the arguments.
 * mPatientInfo is the state the fetch and the click handlers share: it stays an empty
 * EChartPatient until the fetch succeeds.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ReportAttachmentDownloader;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCReportAttachmentViewer;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartImagingReport;
import com.fenranex.aconyx.mcf.echart.EChartImagingReportDetailMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

/**
 * The fragment is the click listener for the header, the title buttons, the call and message rows
 * and the notes view, so the single onClick below must recognise every id it is set on.
 */
public class PatientImagingDetailFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "PatientImagingDetailFra";
    private TextView mTitleLeft, mTitleRight, mTitleCentre, mPatientFullName, mPatientAge,
            mPatientGender, mPatientRoomLocation, mPatientBedId, mPatientMRN;
    private RelativeLayout mParentView, mHeader, mImageDetailLayout;
    private ImageView mConfidential, mGendarIcon, mImgAvtar, mReportIcon;

    private TextView mProcessName,mStatusValue,mUrgency,mColectedFrom,mFindings,mVerifiedBy,mDate,mPatientRoomLocationName;
    private LinearLayout mUrgencyLayout,mStatusLayout;
    private RelativeLayout mViewAttachment,mDetailReportView;

    /**
     * Starts as an empty patient so click handlers have an object to read before the fetch
     * returns. onPostExecute replaces it with the fetched patient.
     */
    private EChartPatient mPatientInfo = new EChartPatient();
    /**
     * The first four are filled from the arguments in extractDataFromBundle. mLabResultId is
     * filled only after a successful fetch, with the report's procedure name. mReportName is read
     * only on tablets.
     */
    private String mPatientId, mImagingReportType,mLabResultId,mReportName,mImagingReportNo;
    /**
     * Both callbacks are set in onAttach only when the host activity implements the interface;
     * otherwise they stay null.
     */
    private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    private LinearLayout patientCommunicationlayout, videoCallLayout, audioCallLayout, messageLayout,imaging_detail_verified_layout;
    private TextView mAddNotes;
    private Activity actContext;

    /**
     * Read from the arguments on every onStart; a missing key reads as false.
     */
    private boolean isAttachment, isMsgAttachment, hideClinician;
    private String mPatientMRNStr;
    private MCPatientAvatarDownloader patientAvtarDownloader;
    private ReportAttachmentDownloader mReportAttDownloader;
    /**
     * Kept as a field so onDetach can reach the progress dialog of the task that is running.
     */
    private PopulatePatientLabResultDetailAsyncTask populatePatientLabResultDetailAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In PatientImagingDetailFragment");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.patient_image_report_detail_screen, container, false);
    }

    @Override
    public void onAttach(Activity info) {
        super.onAttach(info);
        // The activity is stored for later use by toasts, dialogs, navigation and finishing. The
        // casts below pick up optional host interfaces.
        this.actContext = info;
        try {
            // A host that does not implement the listener throws ClassCastException, which is
            // caught, so the field stays null rather than the attach failing.
            mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) info;
        } catch (ClassCastException classCastException) {
        }

        try {
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) info;
        } catch (ClassCastException classCastException) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (populatePatientLabResultDetailAsyncTask != null
                && populatePatientLabResultDetailAsyncTask.mPopulateDemographicsDialog != null
                && populatePatientLabResultDetailAsyncTask.mPopulateDemographicsDialog.isShowing()) {
            populatePatientLabResultDetailAsyncTask.mPopulateDemographicsDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible again, so the arguments are read
        // again and a new fetch is started each time.
        Bundle bundle = getArguments();
        if (bundle != null) {
            extractDataFromBundle(bundle);
        }
        // mParentView is set inside initViews, so a non-null value shows the views have already
        // been looked up and their listeners set.
        if (mParentView == null) {
            initViews();
        }
        populatePatientLabResultDetailAsyncTask = new PopulatePatientLabResultDetailAsyncTask();
        // Uses the thread-pool executor so the fetch runs in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor. The argument order must match params[0]
        // to params[3] in doInBackground.
        populatePatientLabResultDetailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr, mImagingReportType,mImagingReportNo);
        if(isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        // For a message attachment the right title button becomes a plain "attach" label with no
        // background drawable.
        if(isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }

        // This block sets the right button's visibility in both branches, so whether it shows
        // depends only on these two conditions. The blocks above affect its text and background.
        if(getActivity() instanceof MCTStaffAssignment || hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing string key returns null and a missing boolean returns false. For example,
     * arguments with only patient_id leave the MRN, report type and report number null and all
     * three flags false.
     */
    public void extractDataFromBundle(Bundle bundle) {
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        mImagingReportType = bundle.getString("imaging_report_type");
        mImagingReportNo = bundle.getString("imaging_report_no");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN", false);

        // report_name is read only on tablets; on phones mReportName keeps its previous value,
        // which is null on first use.
        if(MobileCare.sIsTablet) {
            mReportName = bundle.getString("report_name");
        }
    }

    /**
     * Needs getView() to be non-null, which holds here because onStart runs after onCreateView has
     * returned the inflated layout.
     */
    private void initViews() {
        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        Drawable img = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        // The padding, in pixels, separates the back arrow from the header text.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);

        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);

        mParentView = (RelativeLayout) getView().findViewById(R.id.parent_layout);
        // The whole content stays hidden until updatePatientInfo makes it visible after a
        // successful fetch, so the user never sees empty fields.
        mParentView.setVisibility(View.INVISIBLE);

        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        // The shared avatar downloader shows this placeholder bitmap in an avatar view until the
        // patient picture is available.
        patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
        // Refreshes the date formats before showImageReportDetail calls formatDateTime on the same
        // helper.
        MCFHelper.getInstance(actContext).refreshDateFormats(actContext);

        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);
        imaging_detail_verified_layout = (LinearLayout) getView().findViewById(R.id.imaging_detail_verified_layout);


        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        // The video, audio and message row is shown only when the monitor feature is licensed and
        // has not expired.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only after a successful fetch. It shows the content and fills the header, and calls
     * equalsIgnoreCase directly on the room location name, room location, gender and confidential
     * values, so those must be non-null.
     */
    private void updatePatientInfo(EChartPatient echartPatientMinimal) {
        mHeader = (RelativeLayout) getView().findViewById(R.id.patient_header);
        mHeader.setOnClickListener(this);
        mParentView.setVisibility(View.VISIBLE);
        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
        patientAvtarDownloader.downloadPatientAvatar(echartPatientMinimal.getPatientId(), echartPatientMinimal.getPatientAvatarLUT(), mImgAvtar, echartPatientMinimal.getFullName());
        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientFullName.setText(echartPatientMinimal.getFullName());
        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        // The " | " suffix separates the age from the gender text that follows it.
        mPatientAge.setText(echartPatientMinimal.getAge() + " | ");
        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        mPatientGender.setText(echartPatientMinimal.getGender());
        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        String mRoomLocationName = echartPatientMinimal.getRoomLocationName();
        // A separator is added only to a non-empty value. For example, "ICU" becomes "ICU " and
        // the room location "Ward 3" becomes "Ward 3, ", while an empty value stays empty so no
        // stray space or comma appears.
        mPatientRoomLocationName.setText(!mRoomLocationName.equalsIgnoreCase("") ? mRoomLocationName + " " : mRoomLocationName);

        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        String mRoomLocation = echartPatientMinimal.getRoomLocation();
        mPatientRoomLocation.setText(!mRoomLocation.equalsIgnoreCase("") ? mRoomLocation + ", " : mRoomLocation);
        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        // MCUtil formats the room and bed ids together into one label.
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(echartPatientMinimal.getRoomId(), echartPatientMinimal.getBedId()));
        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        mPatientMRN.setText(getString(R.string.mrn) + " " + echartPatientMinimal.getPatientMRN());
        mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // Only "M" and "F" (in either case) set an icon; any other gender leaves the icon view as
        // the layout defines it.
        if (echartPatientMinimal.getGender().equalsIgnoreCase("M")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (echartPatientMinimal.getGender().equalsIgnoreCase("F")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }
        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // The confidential badge shows for "Y" (in either case) or "1". Any other value leaves it
        // as the layout defines it.
        if (echartPatientMinimal.getConfidential().equalsIgnoreCase("Y") || echartPatientMinimal.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }
        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
        if(mAddNotes != null) {
            if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
                mAddNotes.setVisibility(View.GONE);
            } else {
                mAddNotes.setVisibility(View.GONE);
            }
            mAddNotes.setOnClickListener(this);
        }
    }

    /**
     * Each optional section is shown only when its value is non-empty. The surrounding details
     * layout is made visible as soon as the procedure, status or urgency has a value.
     */
    private void showImageReportDetail(final EChartImagingReport imagingReport){
        mTitleCentre.setText(imagingReport.getProcedure());
        mImageDetailLayout = (RelativeLayout) getView().findViewById(R.id.imaging_details_layout);

        mProcessName = (TextView) getView().findViewById(R.id.imaging_detail_process_name);
        if(!imagingReport.getProcedure().equalsIgnoreCase("")) {
            mProcessName.setText(imagingReport.getProcedure());
            mProcessName.setVisibility(View.VISIBLE);
            mImageDetailLayout.setVisibility(View.VISIBLE);
        }

        mStatusLayout = (LinearLayout) getView().findViewById(R.id.imaging_detail_status_layout);
        mStatusValue = (TextView) getView().findViewById(R.id.imaging_detail_status_value);
        if(!imagingReport.getReportStatus().equalsIgnoreCase("")) {
            mStatusValue.setText(imagingReport.getReportStatus());
            mStatusLayout.setVisibility(View.VISIBLE);
            mImageDetailLayout.setVisibility(View.VISIBLE);
        }


        mUrgencyLayout = (LinearLayout) getView().findViewById(R.id.imaging_detail_urgency_layout);
        mUrgency = (TextView) getView().findViewById(R.id.imaging_detail_urgency_value);
        if(!imagingReport.getUrgency().equalsIgnoreCase("")) {
            mUrgency.setText(imagingReport.getUrgency());
            mUrgencyLayout.setVisibility(View.VISIBLE);
            mImageDetailLayout.setVisibility(View.VISIBLE);
        }


        mColectedFrom = (TextView) getView().findViewById(R.id.imaging_detail_collected_value);
        // The order date fills the collected field; zero or a negative value counts as no date and
        // shows an empty string.
        if(imagingReport.getOrderDate() > 0) {
            mColectedFrom.setText(MCFHelper.getInstance(actContext).formatDateTime(imagingReport.getOrderDate()));
        } else {
            mColectedFrom.setText("");
        }

        mViewAttachment = (RelativeLayout) getView().findViewById(R.id.imaging_attachment_layout);
        mViewAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                // The viewer is given the image URL and a title made by joining the procedure and
                // order number with no separator, so "CT Chest" and "1234" give "CT Chest1234".
                MCReportAttachmentViewer.actionMCReportAttachmentViewer(actContext,imagingReport.getImageReportUrl(),imagingReport.getProcedure()+imagingReport.getOrderNo());
            }
        });

        // The trimmed URL counts as absent when it is empty or is the literal text "null" in any
        // case, and then the attachment row is hidden.
        String str = imagingReport.getImageReportUrl().trim();
        if(str != null && str.length() > 0 && !str.equalsIgnoreCase("null")){
            mReportIcon = (ImageView) getView().findViewById(R.id.imaging_detail_report_icon);
            mReportAttDownloader = ReportAttachmentDownloader.getInstance();
            mReportAttDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.report_pic));
            // The downloader shows the report placeholder in the icon until it has fetched the
            // attachment for this URL and order number.
            mReportAttDownloader.fetchReportAttachment(imagingReport.getImageReportUrl(),imagingReport.getOrderNo(), mReportIcon);
        }else{
            mViewAttachment.setVisibility(View.GONE);
        }
        mFindings = (TextView) getView().findViewById(R.id.imaging_detail_finding_value);
        mFindings.setText(imagingReport.getFindings());
        mVerifiedBy = (TextView) getView().findViewById(R.id.imaging_detail_verified_value);
        if(imagingReport.getVerifier() == null || imagingReport.getVerifier().equalsIgnoreCase("")){
            // INVISIBLE rather than GONE keeps the verified row's space in the layout when there
            // is no verifier.
            imaging_detail_verified_layout.setVisibility(View.INVISIBLE);

        }
        mVerifiedBy.setText(imagingReport.getVerifier());
        mDate = (TextView) getView().findViewById(R.id.imaging_detail_date_value);
        // The verified date follows the same rule as the order date: only positive values are
        // formatted.
        if(imagingReport.getVerifiedDate() > 0) {
            mDate.setText(MCFHelper.getInstance(actContext).formatDateTime(imagingReport.getVerifiedDate()));
        } else {
            mDate.setText("");
        }
        mDetailReportView = (RelativeLayout) getView().findViewById(R.id.imaging_detail_view_report_layout);
        mDetailReportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                MCReportAttachmentViewer.actionMCReportAttachmentViewer(actContext,imagingReport.getReportUrl(),imagingReport.getProcedure()+imagingReport.getOrderNo());
            }
        });

        // The full-report row uses the same absence rule as the image URL: it is hidden when the
        // trimmed URL is empty or reads "null".
        String str1 = imagingReport.getReportUrl().trim();
        if(str1 == null || str1.length() == 0 || str1.equalsIgnoreCase("null")){
            mDetailReportView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a screen started with request code 1111 returns OK, its result data is handed on as
        // this activity's result and the activity finishes, passing the result to whatever started
        // this screen.
        if(requestCode == 1111) {
            if(resultCode == Activity.RESULT_OK) {
                actContext.setResult(Activity.RESULT_OK, data);
                actContext.finish();
            }
        }
    }


    /**
     * On tablets back goes through the activity's normal back handling; on phones the activity
     * hosting this screen is finished.
     */
    public void selDeviceBack() {
        if(MobileCare.sIsTablet) {
            actContext.onBackPressed();
        } else {
            actContext.finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Every tap vibrates before it is dispatched by view id.
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.patient_header_left) {
            selDeviceBack();
        } else if (id == R.id.patient_header_right_most) {
            // The right title button has four routes. On a tablet, a message attachment goes to
            // the host callback and anything else opens a ContactDialog. On a phone, a message
            // attachment returns a result intent and anything else opens the clinician list. The
            // tablet routes pass mLabResultId, the procedure name, while the phone routes pass an
            // empty lab result id.
            if (MobileCare.sIsTablet) {
                if (isMsgAttachment) {
                    EChartReportAttachment reportAttachment =new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_DETAIL), "Radiology report details", mLabResultId, mImagingReportType,mImagingReportNo, mPatientInfo.getDeviceFlag());
                    mReportAttachedCallBack.onPatientReportAttached(reportAttachment);
                } else {

                    ContactDialog dialog=new ContactDialog(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_DETAIL), "Radiology report details", mLabResultId, mImagingReportType,mImagingReportNo);
                    dialog.show();
                }
            } else {
                if (isMsgAttachment) {
                    // The report details travel back as extras on the activity result; finishing
                    // right after hands them to the caller.
                    Intent intent = new Intent();
                    intent.putExtra("patient_id", mPatientInfo.getPatientId());
                    intent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                    intent.putExtra("patient_name", mPatientInfo.getFullName());
                    intent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_DETAIL));
                    intent.putExtra("report_name", "Radiology report details");
                    intent.putExtra("lab_result_id", "");
                    intent.putExtra("imaging_report_type", mImagingReportType);
                    intent.putExtra("imaging_report_no", mImagingReportNo);
                    actContext.setResult(Activity.RESULT_OK, intent);
                    actContext.finish();
                } else {
                    // The clinician list is opened with this fragment's class name as its origin
                    // and the mode value 3, along with the report details.
                    MCAllContact.actionClinicianList(actContext, this.getClass().getName(), 3,mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_DETAIL), "Radiology report details", "", mImagingReportType,mImagingReportNo, mPatientInfo.getDeviceFlag());

                }
            }
        } else if (id == R.id.patient_header) {
            // Tablets hand the header tap to the host activity through the callback. Phones open
            // the patient home screen in one of three ways, depending on the attachment flags.
            if(isMsgAttachment){
                if(MobileCare.sIsTablet) {
                    mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                } else {
                    MCUtil.visitPatientHomeScreen(actContext,mPatientId,mPatientMRNStr);
                }
            }else if (isAttachment) {
                if(MobileCare.sIsTablet) {
                    mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                } else {
                    MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, this.getClass().getName(), mPatientId, mPatientMRNStr, isAttachment, hideClinician);
                }
            } else {
                if(MobileCare.sIsTablet) {
                    mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                } else {
                    MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, this.getClass().getName(), mPatientId, mPatientMRNStr, false);
                }
            }
            // On phones the detail activity closes after starting the home screen, so it is not
            // left on the back stack.
            if(!MobileCare.sIsTablet) {
                actContext.finish();
            }
        } else if (id == R.id.videoCallLayout) {
            // The checker looks up the patient as a contact and then calls back with either an
            // address or an error message. The first argument picks the action, shown by the
            // callbacks: 2 for video, 1 for audio and 3 for chat. It reads mPatientInfo, which is
            // the empty placeholder until the fetch succeeds.
            new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeVideoCall(actContext, address);
                }

                @Override
                public void onContactNotPresence(String errMsg) {
                    // When the patient cannot be reached as a contact, the checker's error message
                    // is shown briefly.
                    Toast.makeText(actContext, errMsg, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } else if (id == R.id.audioCallLayout) {
            new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeAudioCall(actContext, address);
                }

                @Override
                public void onContactNotPresence(String errMsg) {
                    Toast.makeText(actContext, errMsg, Toast.LENGTH_SHORT).show();
                }
            }).execute();

        } else if (id == R.id.messageLayout) {
            new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeChatRequest(actContext, address);
                }

                @Override
                public void onContactNotPresence(String errMsg) {
                    Toast.makeText(actContext, errMsg, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } else if (id == R.id.addNotes) {
            // Notes are offered only when the screen is not picking a message attachment. On
            // tablets the host activity, cast to the attachment listener, gets an attachment with
            // the patient id, MRN and device flag and the selection code 18. On phones the notes
            // activity is opened directly.
            if(!isMsgAttachment) {
                if(MobileCare.sIsTablet) {
                    EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "",
                            "", "", "",  mPatientInfo.getDeviceFlag());
                    PatientHomeFragment.OnAttachmentSelectedListener attachmentSelectedListener = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;
                    if(attachmentSelectedListener != null) {
                        attachmentSelectedListener.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 18, hideClinician);
                    } else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),  mPatientInfo.getDeviceFlag());
                    }
                } else {
                    PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),  mPatientInfo.getDeviceFlag());
                }
            }
        }
    }
    /**
     * The inner, non-static task reads and writes the fragment's fields and views directly from
     * its main-thread callbacks. Its parameters arrive in order: patient id, MRN, report type and
     * report number.
     */
    public class PopulatePatientLabResultDetailAsyncTask extends AsyncTask<String, Void, EChartImagingReportDetailMain> {

        /**
         * Created in onPreExecute and closed in onPostExecute on both paths, or in the fragment's
         * onDetach if the fragment detaches first.
         */
        private MCCustomProgressDialog mPopulateDemographicsDialog;
        int errorCode = 0;
        String errorMessage = null;

        @Override
        protected EChartImagingReportDetailMain doInBackground(String... params) {
            EChartImagingReportDetailMain echartImagingReportDetailMain = null;
            try {
                // Runs on a worker thread. A NetworkException, IOException or EChartException is
                // caught and leaves the result null, which onPostExecute treats as a failure.
                echartImagingReportDetailMain = MCController.getInstance().fetchPatientImagingReportDetails(params[0], params[1], params[2], params[3]);
            } catch (NetworkException e) {
                // The error code and message are kept on the task object; the failure message
                // shown to the user comes from string resources instead.
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                e.printStackTrace();
                e.printStackTrace();
            } catch (IOException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (EChartException e) {
                e.printStackTrace();
            }
            return echartImagingReportDetailMain;
        }

        @Override
        protected void onPostExecute(EChartImagingReportDetailMain echartImagingReportDetailMain) {
            super.onPostExecute(echartImagingReportDetailMain);
            // If the fragment is no longer attached to an activity, the result is dropped without
            // touching views or showing a toast.
            if (getActivity() == null) {
                return;
            }

            // Success needs a result, patient info and an MRN that is not blank after trimming.
            // For example, an MRN of "  " trims to length 0 and takes the failure path.
            if (echartImagingReportDetailMain != null && echartImagingReportDetailMain.getPatientInfo() !=null && echartImagingReportDetailMain.getPatientInfo().getPatientMRN() !=null && echartImagingReportDetailMain.getPatientInfo().getPatientMRN().trim().length()>0) {
                // The procedure name is stored as the lab result id and later passed by the tablet
                // attachment and contact routes.
                mLabResultId = echartImagingReportDetailMain.getImagingReport().getProcedure();
                showImageReportDetail(echartImagingReportDetailMain.getImagingReport());
                // The report is drawn first. Then mPatientInfo is replaced, so calls, messages and
                // attachments use the fetched patient, and the header is filled from it.
                mPatientInfo = echartImagingReportDetailMain.getPatientInfo();
                updatePatientInfo(mPatientInfo);
                if (mPopulateDemographicsDialog != null && mPopulateDemographicsDialog.isShowing()) {
                    mPopulateDemographicsDialog.dismiss();
                }
            } else {
                if (mPopulateDemographicsDialog != null && mPopulateDemographicsDialog.isShowing()) {
                    mPopulateDemographicsDialog.dismiss();
                }
                // A result that came back without a usable patient shows only the generic error. A
                // null result, which covers every caught exception, also appends the internet-down
                // message.
                if(echartImagingReportDetailMain != null) {
                    Toast.makeText(actContext, actContext.getString(R.string.err_msg_imaging_details), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext, actContext.getString(R.string.err_msg_imaging_details) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                }
                // Leaves the screen the same way selDeviceBack does: back handling on tablets,
                // finishing the activity on phones.
                if(MobileCare.sIsTablet) {
                    actContext.onBackPressed();
                } else {
                    actContext.finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Returns without creating a second dialog when this task's dialog is already showing.
            if (mPopulateDemographicsDialog != null && mPopulateDemographicsDialog.isShowing()) {
                return;
            }
            // Created and shown on the main thread before doInBackground starts, so the progress
            // indicator covers the whole fetch.
            mPopulateDemographicsDialog = new MCCustomProgressDialog(actContext, false, R.string.radiology_detail_progress);
            mPopulateDemographicsDialog.show();
        }

    }
}
