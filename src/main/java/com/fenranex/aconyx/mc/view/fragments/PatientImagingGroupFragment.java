/*
 * Shows one named group of imaging reports for a patient, with a patient header row above the
 * list. On each start it reads the patient id, MRN, report name and mode flags from the arguments
 * and builds the views once. It then runs a background fetch through MCController. On success it
 * fills the list and the header; on failure it shows a toast and leaves the screen. Taps are
 * routed by mode (message attachment, call attachment or plain browsing) and by device: on a
 * tablet they go to host-activity callbacks, and on a phone they start activities or finish with a
 * result.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientImagingDetail;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCPatientImageGroupAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartImagingReport;
import com.fenranex.aconyx.mcf.echart.EChartImagingReportMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The host activity may implement up to three listener interfaces. Each one found in onAttach is
 * kept in a field, and any the host does not implement stays null.
 */
public class PatientImagingGroupFragment extends ListFragment implements View.OnClickListener {
    private static final String TAG = "PatientImagingGroupFrag";
    private RelativeLayout mListHeaderView;

    private LayoutInflater mInflater;
    private Activity actContext;
    private TextView mTitleLeft;
    private TextView mTitleRight;
    private TextView mTitleCentre;
    private ListView mPatientImageReportList;
    private MCPatientImageGroupAdapter mPatientGroupListAdapter;
    private String mPatientId;
    private String mPatientMRNStr;
    private String mReportName;


    private ImageView mImgAvtar;
    private TextView mPatientFullName;
    private TextView mPatientAge;
    private TextView mPatientGender;
    private TextView mPatientRoomLocationName;
    private TextView mPatientRoomLocation;
    private TextView mPatientBedId;
    private TextView mPatientMRN;
    private ImageView mGendarIcon;
    private ImageView mConfidential;
    private EChartPatient mPatientInfo;

    /**
     * Used on tablets when the patient header row is tapped, in every mode.
     */
    private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
    /**
     * Used on tablets when a report row is tapped, always with selector 11.
     */
    private PatientHomeFragment.OnAttachmentSelectedListener mAttachmentSelectCallBack;
    private EChartReportAttachment mReportAttachment;
    /**
     * Set from the "call_attachment" argument; false when the key is missing.
     */
    private boolean isAttachment;
    /**
     * Set from the "pat_rec_att" argument; false when the key is missing.
     */
    private boolean isMsgAttachment;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    /**
     * Reports from the last successful fetch. The list header takes position 0, so the report at
     * index i sits at list position i + 1.
     */
    private ArrayList<EChartImagingReport> mImageResultArray = new ArrayList<EChartImagingReport>();

    private MCPatientAvatarDownloader patientAvtarDownloader;

    private TextView mAddNotes;
    private boolean hideClinician;
    /**
     * Kept so onDetach can reach the progress dialog of the task that is still running.
     */
    private PopulatePatientRadiologyGroupAsyncTask mGroupTask;

    private LinearLayout patientCommunicationlayout, videoCallLayout,audioCallLayout,messageLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In PatientImagingGroupFragment");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.patient_radiology_group, container, false);
    }


    @Override
    public void onAttach(Activity actContext) {
        super.onAttach(actContext);
        this.actContext = actContext;
        // safe coding
        try {
            // Each cast sits in its own try, so a host that implements only some interfaces still
            // gets those callbacks stored.
            mAttachmentSelectCallBack =(PatientHomeFragment.OnAttachmentSelectedListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) actContext;
        } catch (ClassCastException e) {
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mGroupTask != null && mGroupTask.mPopulatePatientReportDialog != null
                && mGroupTask.mPopulatePatientReportDialog.isShowing()) {
            mGroupTask.mPopulatePatientReportDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are read on every start, before initViews, because initViews puts mReportName
        // into the centre title.
        Bundle arg = getArguments();
        if (arg != null) {
            extractDataFromBundle(arg);
        }
        // Views are built only on the first start; a second call would add the patient header to
        // the list again.
        if (mPatientImageReportList == null) {
            initViews();
        }
        // An AsyncTask can run only once, so each start makes a new one and fetches again. The
        // thread pool lets it run alongside other AsyncTasks instead of waiting behind them.
        mGroupTask = new PopulatePatientRadiologyGroupAsyncTask();
        mGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }

        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }

        // This check runs after the two mode checks and sets visibility in both branches, so it
        // decides the final visibility. The attach label and the cleared background set above
        // remain in place.
        if(!(getActivity() instanceof MCTStaffAssignment) && !hideClinician){
            mTitleRight.setVisibility(View.VISIBLE);
        }else {
            mTitleRight.setVisibility(View.GONE);
        }
    }

    /**
     * A missing string key yields null and a missing boolean yields false, so a bundle without
     * "pat_rec_att" or "call_attachment" means plain browsing.
     */
    public void extractDataFromBundle(Bundle bundle) {
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        mReportName = bundle.getString("report_name");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN");
    }

    /**
     * getView() must already be non-null, which holds because this is called from onStart, after
     * onCreateView.
     */
    private void initViews() {
        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        Drawable img = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(mReportName);

        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);

        mTitleRight.setOnClickListener(this);

        // ListFragment finds its list by the standard android list id, so the inflated layout must
        // contain a ListView with that id.
        mPatientImageReportList = getListView();


        mInflater = actContext.getLayoutInflater();
        // Inflated without a parent and added as the list's first row. This is why report rows
        // start at position 1 in onListItemClick.
        mListHeaderView = (RelativeLayout) mInflater.inflate(R.layout.patient_info_header, null);

        // The header is added here, before onPostExecute sets any adapter.
        mPatientImageReportList.addHeaderView(mListHeaderView);
        // On a tablet every mode makes the same callback, passing both mode flags. On a phone,
        // message-attachment mode opens the plain home screen, call-attachment mode opens its
        // attachment variant, and plain mode opens the home screen with false.
        mListHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {

                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(actContext, mPatientId, mPatientMRNStr);
                    }

                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {

                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {

                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, this.getClass().getName(), mPatientId, mPatientMRNStr, isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, this.getClass().getName(), mPatientId, mPatientMRNStr, false);
                    }

                }
                // need to remove entry from backstack
                if (!MobileCare.sIsTablet) {
                    actContext.finish();
                }
            }
        });

        // The downloader is a shared instance, and its placeholder is reset to the default avatar
        // each time the views are built.
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

        //refresh date format
        MCFHelper.getInstance(actContext).refreshDateFormats(actContext);


        patientCommunicationlayout = (LinearLayout)getView().findViewById(R.id.patientCommunicationlayout);

        videoCallLayout= (LinearLayout)getView().findViewById(R.id.videoCallLayout);
        audioCallLayout= (LinearLayout)getView().findViewById(R.id.audioCallLayout);
        messageLayout= (LinearLayout)getView().findViewById(R.id.messageLayout);
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        // The call and message row is shown only when the monitor feature is enabled and has not
        // expired.
        if(MCLicenseManager.isMonitorFeatureEnabled()&& !MCLicenseManager.isPatientMonitorFeatureExpired()){
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        }else{
            patientCommunicationlayout.setVisibility(View.GONE);
        }
    }


    /**
     * Runs only after a successful fetch, so info has a non-blank MRN. Each view is looked up in
     * the header again on every call.
     */
    private void updatePatientInfo(EChartPatient info) {

        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
        patientAvtarDownloader.downloadPatientAvatar(info.getPatientId(), info.getPatientAvatarLUT(), mImgAvtar,info.getFullName());


        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientFullName.setText(info.getFullName());

        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        mPatientAge.setText(info.getAge() + " | ");

        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        mPatientGender.setText(info.getGender());

        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        String mPatientRoomLocationNmae = info.getRoomLocationName();

        // A separator is added only when the value is non-empty, so an empty field leaves no stray
        // space. For example, location name "ICU" with location "4B" shows "ICU " then "4B, "
        // before the bed text.
        if (!mPatientRoomLocationNmae.equalsIgnoreCase("")) {
            mPatientRoomLocationName.setText(mPatientRoomLocationNmae + " ");
        }else{
            mPatientRoomLocationName.setText(mPatientRoomLocationNmae);
        }

        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        String mPatientRoomLocationStr = info.getRoomLocation();
        if (!mPatientRoomLocationStr.equalsIgnoreCase("")) {
            mPatientRoomLocation.setText(mPatientRoomLocationStr + ", ");
        }
        else {
            mPatientRoomLocation.setText(mPatientRoomLocationStr);
        }

        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(info.getRoomId(), info.getBedId()));

        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        mPatientMRN.setText(getString(R.string.mrn) + " " + info.getPatientMRN());

        mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // The match ignores case, so "m" and "f" work too. Any other gender value keeps the icon
        // background from the layout.
        if (info.getGender().equalsIgnoreCase("M")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (info.getGender().equalsIgnoreCase("F")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }
        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // "Y" or "1" marks the patient as confidential. Other values leave the icon with its
        // layout visibility.
        if(info.getConfidential().equalsIgnoreCase("Y") || info.getConfidential().equalsIgnoreCase("1")){
            mConfidential.setVisibility(View.VISIBLE);
        }
        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
        // The view may be absent from the header layout, so it is used only when found.
        if(mAddNotes!=null){

            if (MCLicenseManager.isMonitorFeatureEnabled()&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
                mAddNotes.setVisibility(View.GONE);
            } else {
                mAddNotes.setVisibility(View.GONE);
            }
            mAddNotes.setOnClickListener(this);
        }



    }



    /**
     * Each fetch result gets a new adapter, which replaces the list contents.
     */
    private void showPatientRadioilogyListReport(ArrayList<EChartImagingReport> result) {
        mPatientGroupListAdapter = new MCPatientImageGroupAdapter(actContext, result);
        mPatientImageReportList.setAdapter(mPatientGroupListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1111 is the request code used when a phone in message-attachment mode opens a report
        // detail. On RESULT_OK the detail's data is passed unchanged to the host, which then
        // finishes, so the attachment travels up one more screen.
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                actContext.setResult(Activity.RESULT_OK, data);
                actContext.finish();
            }
        }
    }

    // task to fetch radiology report group
    public class PopulatePatientRadiologyGroupAsyncTask extends AsyncTask<Void, Void, EChartImagingReportMain> {
        int errorCode = 0;
        String errorMessage = null;
        /**
         * Owned by the task, and also read by onDetach so it can be dismissed if the fragment
         * leaves mid-fetch.
         */
        private MCCustomProgressDialog mPopulatePatientReportDialog;

        @Override
        protected EChartImagingReportMain doInBackground(Void... params) {
            try {
                // Runs off the main thread. Any NetworkException, EChartException or IOException
                // ends in a null result, which onPostExecute treats as "no report".
                return MCController.getInstance().fetchPatientImagingGroupReport(mPatientId, mPatientMRNStr, mReportName);
            } catch (NetworkException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                e.printStackTrace();
                e.printStackTrace();

            } catch (EChartException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (IOException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(EChartImagingReportMain result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached, the result is dropped; onDetach has already
            // handled the dialog.
            if(getActivity()== null){
                return;
            }

            // Success needs all of these: a result, patient info, an MRN that is not blank after
            // trimming, and at least one report. For example, an MRN of "  " trims to length 0 and
            // takes the failure path.
            if (result != null && result.getPatientInfo() != null && result.getPatientInfo().getPatientMRN() != null && result.getPatientInfo().getPatientMRN().trim().length() > 0 && result.getImagingReport().size() > 0) {
                mImageResultArray = result.getImagingReport();
                showPatientRadioilogyListReport(mImageResultArray);
                mPatientInfo = result.getPatientInfo();
                updatePatientInfo(mPatientInfo);

                if (mPopulatePatientReportDialog != null && mPopulatePatientReportDialog.isShowing()) {
                    mPopulatePatientReportDialog.dismiss();
                }
            } else {
                if (mPopulatePatientReportDialog != null && mPopulatePatientReportDialog.isShowing()) {
                    mPopulatePatientReportDialog.dismiss();
                }
                // The no-report and connection messages are joined into one toast, whatever the
                // cause of failure.
                Toast.makeText(actContext, actContext.getString(R.string.no_report_found) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                // On a tablet the fragment sits in the host's back stack and back pops it; on a
                // phone the whole activity is closed.
                if (MobileCare.sIsTablet){
                    actContext.onBackPressed();
                } else{
                    actContext.finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips making a second dialog while one from this task is still showing.
            if (mPopulatePatientReportDialog != null && mPopulatePatientReportDialog.isShowing()) {
                return;
            }
            mPopulatePatientReportDialog = new MCCustomProgressDialog(actContext, false, R.string.radiology_fetch_progress);
            mPopulatePatientReportDialog.show();
        }
    }

    /**
     * Leaves this screen: a back press on tablets, so the host can pop the fragment, and finish on
     * phones.
     */
    public void selDeviceBack() {
        if (MobileCare.sIsTablet) {
            actContext.onBackPressed();
        } else {
            actContext.finish();
        }
    }

    /**
     * Dispatches on the tapped view's id. Most branches read mPatientInfo, which is set only after
     * a successful fetch.
     */
    @Override
    public void onClick(View v) {

        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.patient_header_left) {
            selDeviceBack();
        } else if (id == R.id.patient_header_right_most) {
            // Right button: on a tablet, message-attachment mode hands an attachment to the host
            // and other modes open a contact dialog. On a phone, message-attachment mode returns
            // the attachment as a result and other modes open the clinician list with mode 3.
            if (MobileCare.sIsTablet) {
                if (isMsgAttachment) {


                    EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(),
                            mPatientInfo.getPatientMRN(),
                            mPatientInfo.getFullName(),
                            String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_GROUP),
                            "Radiology report groups",
                            mReportName,
                            "",
                            "", mPatientInfo.getDeviceFlag());

                    mReportAttachedCallBack.onPatientReportAttached(reportAttachment);
                } else {

                    new ContactDialog(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                            mPatientInfo.getFullName(),
                            String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_GROUP),
                            "Radiology report groups",
                            mReportName,
                            "",
                            "").show();
                }
            } else {

                if (isMsgAttachment) {
                    // Several keys match the argument keys, but "report_name" holds the fixed
                    // group label, and the group name itself goes under "lab_result_id".
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("patient_id", mPatientInfo.getPatientId());
                    resultIntent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                    resultIntent.putExtra("patient_name", mPatientInfo.getFullName());
                    resultIntent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_GROUP));
                    resultIntent.putExtra("report_name", "Radiology report groups");
                    resultIntent.putExtra("lab_result_id", mReportName);
                    resultIntent.putExtra("imaging_report_type", "");
                    resultIntent.putExtra("imaging_report_no", "");
                    actContext.setResult(Activity.RESULT_OK, resultIntent);
                    actContext.finish();
                } else {
                    MCAllContact.actionClinicianList(actContext, this.getClass().getName(),
                            3, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                            mPatientInfo.getFullName(),
                            String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT_GROUP),
                            "Radiology report groups",
                            mReportName,
                            "",
                            "",mPatientInfo.getDeviceFlag());
                }
            }
        } else if (id == R.id.videoCallLayout) {

            // The checker first resolves the patient as a contact. The first argument is 2 here, 1
            // for audio and 3 for messaging, and the matching call or chat starts only when the
            // patient is found.
            new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeVideoCall(actContext, address);
                }

                @Override
                public void onContactNotPresence(String error) {
                    Toast.makeText(actContext, error, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } else if (id == R.id.audioCallLayout) {

            new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeAudioCall(actContext, address);
                }

                @Override
                public void onContactNotPresence(String error) {
                    Toast.makeText(actContext, error, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } else if (id == R.id.messageLayout) {
            // check patient presence before messaging
            new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeChatRequest(actContext, address);
                }

                @Override
                public void onContactNotPresence(String error) {
                    Toast.makeText(actContext, error, Toast.LENGTH_SHORT).show();
                }
            }).execute();

        } else if (id == R.id.addNotes) {
            // Notes can be added only outside message-attachment mode. On tablets the host is cast
            // again here rather than read from the field set in onAttach, and selector 18 is
            // passed, against 11 for report rows.
            if (!isMsgAttachment) {
                if (MobileCare.sIsTablet) {
                    EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(),
                            mPatientInfo.getPatientMRN(),
                            "",
                            "",
                            "",
                            "","","", mPatientInfo.getDeviceFlag());

                    Activity activity = actContext;
                    PatientHomeFragment.OnAttachmentSelectedListener attachmentCallBack = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
                    if (attachmentCallBack != null) {
                        attachmentCallBack.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 18, hideClinician);
                    } else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(activity, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
                    }
                } else {
                    PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MCUtil.performClickVibrate();
        super.onListItemClick(l, v, position, id);

        // position 0 is the patient info header
        if (position > 0) {
            // Tablets build the same attachment in all three modes and pass it to the host. On
            // phones, message-attachment mode opens the detail screen for a result (request 1111),
            // call-attachment mode opens its attachment detail, and plain mode opens the ordinary
            // detail. For example, tapping the third row gives position 3 and reads index 2.
            if (isMsgAttachment) {
                if (MobileCare.sIsTablet) {
                    // The attachment carries the argument patient id and MRN, the group name, and
                    // the tapped row's order type and number; the device flag is null.
                    mReportAttachment = new EChartReportAttachment(mPatientId, mPatientMRNStr, "", "", mReportName,
                            "", mImageResultArray.get(position - 1).getOrderType(), mImageResultArray.get(position - 1).getOrderNo(), null);

                    mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 11, hideClinician);
                } else {

                    Intent radiologyDetailIntent = new Intent(actContext, MCPatientImagingDetail.class);
                    radiologyDetailIntent.putExtra("pat_rec_att", true);
                    radiologyDetailIntent.putExtra("patient_id", mPatientId);
                    radiologyDetailIntent.putExtra("patient_mrn", mPatientMRNStr);
                    radiologyDetailIntent.putExtra("imaging_report_type", mImageResultArray.get(position - 1).getOrderType());
                    radiologyDetailIntent.putExtra("imaging_report_no", mImageResultArray.get(position - 1).getOrderNo());
                    startActivityForResult(radiologyDetailIntent, 1111);

                }
            } else if (isAttachment) {

                if (MobileCare.sIsTablet) {
                    mReportAttachment = new EChartReportAttachment(mPatientId, mPatientMRNStr, "", "", mReportName,
                            "", mImageResultArray.get(position - 1).getOrderType(), mImageResultArray.get(position - 1).getOrderNo(), null);

                    mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 11, hideClinician);
                } else {
                    Activity activity = actContext;
                    // The patient id comes from the tapped report row here, while the MRN still
                    // comes from the arguments.
                    MCPatientImagingDetail.actionPatientImageReportDetailAttachment(activity, this.getClass().getName(), mImageResultArray.get(position - 1).getPatientId(), mPatientMRNStr,
                            mImageResultArray.get(position - 1).getOrderType(), mImageResultArray.get(position - 1).getOrderNo(),
                            true, hideClinician);

                }
            } else {

                if (MobileCare.sIsTablet) {
                    mReportAttachment = new EChartReportAttachment(mPatientId, mPatientMRNStr, "", "", mReportName,
                            "", mImageResultArray.get(position - 1).getOrderType(), mImageResultArray.get(position - 1).getOrderNo(), null);

                    mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 11, hideClinician);
                } else {
                    Activity activity = actContext;
                    MCPatientImagingDetail.actionPatientImageReportDetail(activity, this.getClass().getName(), mImageResultArray.get(position - 1).getPatientId(), mPatientMRNStr,
                            mImageResultArray.get(position - 1).getOrderType(), mImageResultArray.get(position - 1).getOrderNo(), hideClinician);
                }
            }
        }
    }
}
