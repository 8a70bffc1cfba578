/*
 * Shows the components of one lab result for one patient, under a patient header row and a
 * lab-history header row. Each time the fragment starts, onStart reads the patient id, MRN, lab
 * result id and mode flags from the arguments, builds the views once, and runs
 * PopulatePatientLabResultDetailAsyncTask. That task fetches the result history off the main
 * thread, turns each component into one list row and fills the patient header; if the data is
 * missing it closes the screen. The isAttachment and isMsgAttachment flags and the tablet flag
 * decide where header taps and the right title button send the user: host-activity callbacks on
 * tablets, activity launches or a finishing result on phones.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.fenranex.aconyx.mc.view.MCPatientLabResultHistory;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCLabResultDetailAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartLabResultDetail;
import com.fenranex.aconyx.mcf.echart.EChartLabResultHistoryMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.MCLabResultDetailsHistory;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * On a tablet, click handling goes through the three callback fields, which are taken from the
 * host activity in onAttach.
 */
public class PatientLabResultDetailFragment extends ListFragment implements
        OnClickListener {

    private static final String TAG = "PatientLabResultDetailF";
    private TextView mTitleLeft, mTitleCentre, mTitleRight;

    private ListView mLabResultDetailList = null;
    private MCLabResultDetailAdapter mLabResultAdaprer = null;

    private TextView mPatientFullName;
    private TextView mPatientGender;
    private TextView mPatientAge;
    private TextView mPatientRoomLocationName;
    private TextView mPatientRoomLocation;
    private TextView mPatientBedId;
    private ImageView mImgAvtar;
    private TextView mPatientMRN;
    private ImageView mGendarIcon;
    private ImageView mConfidential;
    private TextView mAddNotes;
    private RelativeLayout mListHeaderView;
    private LayoutInflater mInflater;

    private Activity actContext;

    private String mPatientId;
    private String mPatientMRNStr;
    private String mLabResultId;

    /**
     * Both flags are read from the "call_attachment" and "pat_rec_att" arguments. They pick which
     * navigation branch each tap takes.
     */
    private boolean isAttachment, isMsgAttachment;
    private boolean hideClinician;// Hide Clinician
    /**
     * Starts as an empty EChartPatient, so click handlers that read it before the fetch finishes
     * get its default values, not a null reference. The task replaces it with the fetched patient.
     */
    private EChartPatient mPatientInfo = new EChartPatient();

    private LinearLayout audioCallLayout;
    private LinearLayout messageLayout;
    private LinearLayout videoCallLayout;
    private LinearLayout patientCommunicationlayout;
    private MCPatientAvatarDownloader patientAvtarDownloader;

    /**
     * The second list header. Tapping it opens the history of this lab result.
     */
    private LinearLayout mLabHistoryLayout;

    private EChartReportAttachment mReportAttachment;
    private PatientHomeFragment.OnAttachmentSelectedListener mAttachmentSelectCallBack;
    private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    /**
     * Holds the most recent fetch so onDetach can reach its progress dialog.
     */
    private PopulatePatientLabResultDetailAsyncTask mPopulateLabResultDetailAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In PatientLabResultDetailsFragment");
        View view = inflater.inflate(R.layout.patient_lab_result_detail_screen,
                container, false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for dialogs, toasts, intents and finishing, including in the task's
        // callbacks.
        actContext = activity;

        try {
            // Each cast is tried on its own. If the host does not implement that interface, the
            // matching callback field stays null and the other casts still run.
            mAttachmentSelectCallBack = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
        } catch (ClassCastException e) {
        }

        try {
            mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
        } catch (ClassCastException e) {
        }

        try {
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mPopulateLabResultDetailAsyncTask != null
                && mPopulateLabResultDetailAsyncTask.mPopulateLabResultDetailDialog != null
                && mPopulateLabResultDetailAsyncTask.mPopulateLabResultDetailDialog.isShowing()) {
            mPopulateLabResultDetailAsyncTask.mPopulateLabResultDetailDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are read on every start, before initViews, because initViews puts mLabResultId
        // into both titles.
        Bundle bundle = getArguments();
        if (bundle != null) {
            extractDataFromBundle(bundle);
        }

        // ListView headers can only be added once per view, so the views are built only on the
        // first start. Later starts skip straight to the fetch.
        if (mListHeaderView == null)
            initViews();

        // A new task runs on every start, so coming back to the fragment fetches the data again.
        // It reads the fields directly, and the varargs carry the same three values.
        mPopulateLabResultDetailAsyncTask = new PopulatePatientLabResultDetailAsyncTask();
        mPopulateLabResultDetailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                mPatientId, mPatientMRNStr, mLabResultId);

        // These steps set the right title's text and background in message-attachment mode. The
        // check after them decides its final visibility: GONE in an MCTStaffAssignment host or
        // when hideClinician is set, VISIBLE otherwise.
        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }
        if (getActivity() instanceof MCTStaffAssignment || hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Missing keys give Bundle's defaults: null for the strings and false for the flags.
     */
    public void extractDataFromBundle(Bundle bundle) {
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        mLabResultId = bundle.getString("lab_result_id");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN");
    }

    /**
     * Uses getView, so it needs the layout from onCreateView. It is called from onStart, after the
     * view exists.
     */
    private void initViews() {

        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        int img = R.drawable.ic_arrow_back_white_black_24dp;
        Drawable drawable = getResources().getDrawable(img);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        // When the id is null, the centre title keeps its text from the layout.
        if (mLabResultId != null)
            mTitleCentre.setText(mLabResultId);

        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);

        // Both headers are added here, before showLabResultList sets the adapter. The two header
        // rows sit above all component rows.
        mLabResultDetailList = getListView();

        // Add patient header info
        mInflater = actContext.getLayoutInflater();
        mListHeaderView = (RelativeLayout) mInflater
                .inflate(R.layout.patient_info_header, null);
        mLabResultDetailList.addHeaderView(mListHeaderView);
        // A tap on the patient header opens the patient's home screen. On a tablet every branch
        // hands the ids and both flags to the host instead, so the host does the navigation.
        mListHeaderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(
                                mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(actContext, mPatientId, mPatientMRNStr);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(
                                mPatientId, mPatientMRNStr,
                                isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, getClass().
                                        getName(),
                                mPatientId, mPatientMRNStr, isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(
                                mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, getClass().getName(),
                                mPatientId,
                                mPatientMRNStr, false);
                    }
                }
                // On a phone this activity finishes after launching the home screen, so Back does
                // not return to this detail.
                if (!MobileCare.sIsTablet) {
                    actContext.finish();
                }
            }
        });

        mLabHistoryLayout = (LinearLayout) mInflater.inflate(
                R.layout.patient_lab_history_view, null);

        TextView headerTitleText = (TextView) mLabHistoryLayout
                .findViewById(R.id.headerTitle);
        // The concatenation turns a null id into the text "null" rather than failing.
        headerTitleText.setText("" + mLabResultId);

        mLabResultDetailList.addHeaderView(mLabHistoryLayout);
        // On a tablet each branch builds an attachment that carries only the ids and the lab
        // result id. It sends it to the host with selector 7. On a phone each mode opens
        // MCPatientLabResultHistory its own way.
        mLabHistoryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(
                                mPatientId, mPatientMRNStr, "", "", "",
                                mLabResultId, "", "", null);
                        mAttachmentSelectCallBack
                                .onAttachmentSelectListener(mReportAttachment,
                                        isAttachment, isMsgAttachment,
                                        7,
                                        hideClinician);

                    } else {
                        Intent intent = new Intent(actContext,
                                MCPatientLabResultHistory.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientId);
                        intent.putExtra("patient_mrn",
                                mPatientMRNStr);
                        intent.putExtra("lab_result_id", mLabResultId);

                        // Request code 1111 pairs with onActivityResult, which passes a picked
                        // attachment back up the activity chain.
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(
                                mPatientId, mPatientMRNStr, "", "", "",
                                mLabResultId, "", "", null);
                        mAttachmentSelectCallBack
                                .onAttachmentSelectListener(mReportAttachment,
                                        isAttachment, isMsgAttachment,
                                        7,
                                        hideClinician);
                    } else {
                        MCPatientLabResultHistory.actionMCLabResultDetailsAttachment(
                                actContext, getClass().getName(), mPatientId,
                                mPatientMRNStr, mLabResultId,
                                isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(
                                mPatientId, mPatientMRNStr, "", "", "",
                                mLabResultId, "", "", null);
                        mAttachmentSelectCallBack
                                .onAttachmentSelectListener(mReportAttachment,
                                        isAttachment, isMsgAttachment,
                                        7,
                                        hideClinician);
                    } else {
                        MCPatientLabResultHistory.actionMCLabResultDetails(
                                actContext, mPatientId, mPatientMRNStr,
                                mLabResultId, hideClinician);
                    }
                }
            }
        });

        // Every avatar this downloader loads shows the bundled avatar bitmap until its own image
        // is ready.
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();

        Bitmap placeholder = BitmapFactory.decodeResource(
                MobileCare.app.getResources(), R.drawable.avatar);
        patientAvtarDownloader.setPlaceholder(placeholder);

        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);

        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);

        // The call and message bar shows only while the monitor feature is licensed and not
        // expired.
        if (MCLicenseManager.isMonitorFeatureEnabled() &&
                !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called only after a successful fetch. It fills the header views that initViews added to the
     * list.
     */
    private void updatePatientInfo(EChartPatient patient) {

        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
        patientAvtarDownloader.downloadPatientAvatar(mPatientId,
                patient.getPatientAvatarLUT(),
                mImgAvtar,
                patient.getFullName());

        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientFullName.setText(patient.getFullName());

        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        // For an age of 45 this shows "45 | ", which separates age from the gender text next to
        // it.
        mPatientAge.setText(patient.getAge() + " | ");

        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        mPatientGender.setText(patient.getGender());

        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        // A separator is added only to non-empty parts. A name "ICU" and location "3" become "ICU
        // " and "3, ", and empty parts add no stray space or comma.
        String roomLocName = patient.getRoomLocationName();
        // Calls equalsIgnoreCase on the value, so it must be non-null.
        if (!roomLocName.equalsIgnoreCase("")) {
            roomLocName = roomLocName + " ";
        }
        mPatientRoomLocationName.setText(roomLocName);

        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        String roomLoc = patient.getRoomLocation();
        if (!roomLoc.equalsIgnoreCase("")) {
            roomLoc = roomLoc + ", ";
        }
        mPatientRoomLocation.setText(roomLoc);

        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        String formatedLocation = MCUtil.formatPatientBedLocation(patient.getRoomId(), patient.getBedId());
        mPatientBedId.setText(formatedLocation);

        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        String text = getString(R.string.mrn) + " " + patient.getPatientMRN();
        mPatientMRN.setText(text);

        mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        String gendar = patient.getGender();

        // The match ignores case. Any other gender value leaves the icon as the layout draws it.
        if (gendar.equalsIgnoreCase("M")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (gendar.equalsIgnoreCase("F")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }

        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        String confidential = patient.getConfidential();
        // Only "Y" or "1" (any case) shows the confidential icon. Other values leave its
        // visibility as the layout sets it.
        if (confidential.equalsIgnoreCase("Y")
                || confidential.equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }

        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
        // Both license branches hide the view. The click listener still sends taps to onClick's
        // addNotes branch.
        if (mAddNotes != null) {
            if (MCLicenseManager.isMonitorFeatureEnabled() &&
                    !MCLicenseManager.isPatientMonitorFeatureExpired()) {
                mAddNotes.setVisibility(View.GONE);
            } else {
                mAddNotes.setVisibility(View.GONE);
            }
            mAddNotes.setOnClickListener(this);
        }
    }

    private void showLabResultList(ArrayList<EChartLabResultDetail> labResultlist) {

        // Builds a new adapter on each call, so each fetch replaces the rows instead of adding to
        // them.
        mLabResultAdaprer = new MCLabResultDetailAdapter(actContext, labResultlist);
        mLabResultDetailList.setAdapter(mLabResultAdaprer);
        mLabResultAdaprer.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the history screen started with request code 1111 is forwarded. Its result intent
        // goes unchanged to this activity's caller, and this activity then finishes.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            actContext.setResult(Activity.RESULT_OK, intent);
            actContext.finish();
        }
    }

    /**
     * On a tablet Back lets the host pop this fragment. On a phone the fragment fills its own
     * activity, so finishing that activity closes the screen.
     */
    public void selDeviceBack() {
        if (MobileCare.sIsTablet) {
            actContext.onBackPressed();
        } else {
            actContext.finish();
        }
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.addNotes) {
            // Notes are offered only outside message-attachment mode.
            if (!isMsgAttachment) {
                if (MobileCare.sIsTablet) {

                    // On a tablet the host gets an attachment that holds only the patient ids and
                    // device flag, with selector 18. It opens the notes screen only when that
                    // listener reference is null.
                    EChartReportAttachment reportAttachment = new
                            EChartReportAttachment(mPatientInfo.getPatientId(),
                                    mPatientInfo.getPatientMRN(),
                                    "", "", "",
                                    "", "",
                                    "", mPatientInfo.getDeviceFlag());
                    Activity activity = actContext;
                    PatientHomeFragment.OnAttachmentSelectedListener listener =
                            (PatientHomeFragment.OnAttachmentSelectedListener) actContext;

                    if (listener != null) {

                        listener.onAttachmentSelectListener(reportAttachment, isAttachment,
                                isMsgAttachment,
                                18,
                                hideClinician);
                    } else {
                        PatientMonitorAddNotesActivity
                                .openPatientMonitorAddNotesActivity(activity,
                                        mPatientInfo.getPatientId(),
                                        mPatientInfo.getPatientMRN(),
                                        mPatientInfo.getDeviceFlag());
                    }
                } else {
                    PatientMonitorAddNotesActivity
                            .openPatientMonitorAddNotesActivity(actContext,
                                    mPatientInfo.getPatientId(),
                                    mPatientInfo.getPatientMRN(),
                                    mPatientInfo.getDeviceFlag());
                }
            }

        } else if (id == R.id.patient_header_left) {
            selDeviceBack();

        } else if (id == R.id.patient_header_right_most) {
            // The right title either attaches this lab result detail to a message or shares it
            // with a clinician. Both use the same fields: patient ids, name, the
            // PATIENT_LAB_RESULT_DETAIL report id, the label "Lab result details" and
            // mLabResultId.
            if (MobileCare.sIsTablet) {
                if (isMsgAttachment) {

                    EChartReportAttachment reportAttachment = new EChartReportAttachment(
                            mPatientInfo.getPatientId(),
                            mPatientInfo.getPatientMRN(),
                            mPatientInfo.getFullName(),
                            String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_DETAIL),
                            "Lab result details",
                            mLabResultId, "", "", mPatientInfo.getDeviceFlag());
                    // In tablet message mode the host gets the attachment through the callback
                    // taken in onAttach.
                    mReportAttachedCallBack.onPatientReportAttached(reportAttachment);
                } else {
                    new ContactDialog(
                            actContext,
                            mPatientInfo.getPatientId(),
                            mPatientInfo.getPatientMRN(),
                            mPatientInfo.getFullName(),
                            String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_DETAIL),
                            "Lab result details",
                            mLabResultId, "", "")
                            .show();
                }
            } else {
                if (isMsgAttachment) {
                    // On a phone in message mode the attachment goes back as a RESULT_OK intent,
                    // and this activity finishes. Empty imaging fields mark it as no imaging
                    // report.
                    Intent intent = new Intent();
                    intent.putExtra("patient_id", mPatientInfo.getPatientId());
                    intent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                    intent.putExtra("patient_name", mPatientInfo.getFullName());
                    intent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_DETAIL));
                    intent.putExtra("report_name", "Lab result details");
                    intent.putExtra("lab_result_id", mLabResultId);

                    intent.putExtra("imaging_report_type", "");
                    intent.putExtra("imaging_report_no", "");
                    actContext.setResult(Activity.RESULT_OK, intent);
                    actContext.finish();
                } else {
                    // Otherwise it opens the clinician list in mode 3 with the report fields, so
                    // the lab result can be shared.
                    MCAllContact
                            .actionClinicianList(actContext,
                                    getClass().getName(),
                                    3,
                                    mPatientInfo.getPatientId(),
                                    mPatientInfo.getPatientMRN(),
                                    mPatientInfo.getFullName(),
                                    String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_DETAIL),
                                    "Lab result details",
                                    mLabResultId, "", "",
                                    mPatientInfo.getDeviceFlag());
                }
            }

        } else if (id == R.id.videoCallLayout) {
            // The checker runs with mode 2 here, 1 for audio and 3 for messages. It looks the
            // patient up as a contact, then calls the listener. A found address starts the video
            // call, and a miss shows the reason as a toast.
            new PatientAsContactChecker(2,
                    actContext,
                    mPatientInfo,
                    new PatientAsContactChecker.PatientAsContactPresenceListener() {

                        @Override
                        public void onContactPresence(Address address) {
                            PatientAsContactChecker.makeVideoCall(actContext, address);
                        }

                        @Override
                        public void onContactNotPresence(String reason) {

                            Toast.makeText(actContext, reason,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }).execute();
        } else if (id == R.id.audioCallLayout) {
            new PatientAsContactChecker(1,
                    actContext,
                    mPatientInfo,
                    new PatientAsContactChecker.PatientAsContactPresenceListener() {

                        @Override
                        public void onContactPresence(Address address) {

                            PatientAsContactChecker.makeAudioCall(actContext, address);
                        }

                        @Override
                        public void onContactNotPresence(String reason) {

                            Toast.makeText(actContext, reason,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }).execute();
        } else if (id == R.id.messageLayout) {

            new PatientAsContactChecker(3,
                    actContext, mPatientInfo,
                    new PatientAsContactChecker.PatientAsContactPresenceListener() {

                        @Override
                        public void onContactPresence(Address address) {

                            PatientAsContactChecker.makeChatRequest(actContext, address);
                        }

                        @Override
                        public void onContactNotPresence(String reason) {

                            Toast.makeText(actContext, reason,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }).execute();
        }
    }

    /**
     * onPreExecute shows a progress dialog. doInBackground fetches. onPostExecute either fills the
     * list and header or reports the failure and leaves the screen. Each path closes the dialog.
     */
    public class PopulatePatientLabResultDetailAsyncTask extends
            AsyncTask<String, Void, EChartLabResultHistoryMain> {

        private MCCustomProgressDialog mPopulateLabResultDetailDialog;
        int errorCode = 0;
        /**
         * doInBackground fills these from a NetworkException or an IOException.
         */
        String errorMessage = null;
        EChartLabResultHistoryMain labResultHistoryList = null;

        @Override
        protected EChartLabResultHistoryMain doInBackground(String... params) {

            // Each listed exception is caught, so a failed fetch returns null and onPostExecute
            // takes its failure branch.
            try {
                labResultHistoryList = MCController.getInstance()
                        .fetchLabResultHistory(mPatientId, mPatientMRNStr, mLabResultId);
            } catch (NetworkException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (IOException ioEx) {
                errorMessage = ioEx.getMessage();
                ioEx.printStackTrace();
            } catch (EChartException e) {
                e.printStackTrace();
            }
            return labResultHistoryList;
        }

        @Override
        protected void onPostExecute(EChartLabResultHistoryMain result) {
            super.onPostExecute(result);

            // A task that finishes after the fragment has left its activity touches no views.
            if (getActivity() == null) {
                return;
            }

            // Success needs patient info with a non-blank MRN and at least one history component.
            // A result that fails any check, or a null result, goes to the failure branch.
            if (result != null && result.getPatientInfo() != null
                    && result.getPatientInfo().getPatientMRN() != null
                    && result.getPatientInfo().getPatientMRN().trim().length() > 0
                    && result.getLabResultHistoryList() != null
                    && result.getLabResultHistoryList().size() > 0) {

                ArrayList<MCLabResultDetailsHistory> labResultHistoryList = result.getLabResultHistoryList();
                ArrayList<EChartLabResultDetail> labResultDetailList = new ArrayList<EChartLabResultDetail>();
                // Each history component becomes one row, in the order received. A component with
                // no observations still gets a row, with only its name and unit set.
                for (MCLabResultDetailsHistory labResultHistory : labResultHistoryList) {
                    EChartLabResultDetail labResultDetail = new EChartLabResultDetail();
                    labResultDetail.setName(labResultHistory.getLabResultComponentName());
                    labResultDetail.setUnit(labResultHistory.getLabResultComponentUnit());

                    // The latest observation fills the summary fields of the row
                    if (labResultHistory.getLabResultData() != null
                            && labResultHistory.getLabResultData().size() > 0) {
                        // Only the first observation fills the row's value, range, time and flags.
                        // The whole observation list is still kept on the row.
                        labResultDetail.setLabresultObserVationList(labResultHistory.getLabResultData());
                        labResultDetail.setAbnormal(labResultHistory.getLabResultData().get(0).getAbnormal());
                        labResultDetail.setCritical(labResultHistory.getLabResultData().get(0).getCritical());
                        labResultDetail.setObservationTime(labResultHistory.getLabResultData().get(0).getLabResultObservationTime());
                        labResultDetail.setValue(labResultHistory.getLabResultData().get(0).getLabResultObservationValue());
                        labResultDetail.setReferenceRange(labResultHistory.getLabResultData().get(0).getReferenceRange());
                    }
                    labResultDetailList.add(labResultDetail);
                }

                showLabResultList(labResultDetailList);

                // mPatientInfo is replaced before the header is filled, so later clicks use the
                // fetched patient's ids and device flag.
                mPatientInfo = result.getPatientInfo();
                updatePatientInfo(mPatientInfo);

                if ((mPopulateLabResultDetailDialog != null)
                        && (mPopulateLabResultDetailDialog.isShowing())) {
                    mPopulateLabResultDetailDialog.dismiss();
                }

            } else {

                if ((mPopulateLabResultDetailDialog != null)
                        && (mPopulateLabResultDetailDialog.isShowing())) {
                    mPopulateLabResultDetailDialog.dismiss();
                }

                // A non-null result means data came back but failed the checks, so only "no detail
                // found" is shown. A null result means the fetch threw or returned nothing, so the
                // internet-down message is added.
                if (result != null) {
                    Toast.makeText(actContext,
                            actContext.getString(R.string.msg_no_lab_result_detail_found),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext,
                            actContext.getString(R.string.msg_no_lab_result_detail_found)
                                    + " "
                                    + actContext.getString(R.string.internet_down_msg),
                            Toast.LENGTH_LONG).show();
                }

                // Leaves the screen the same way selDeviceBack does: Back on a tablet, finishing
                // the activity on a phone.
                if (MobileCare.sIsTablet) {
                    actContext.onBackPressed();
                } else {
                    actContext.finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Returns early if this task's dialog is already showing, so a second one is not
            // stacked on top. Each task starts with no dialog, so normally one is created.
            if ((mPopulateLabResultDetailDialog != null)
                    && (mPopulateLabResultDetailDialog.isShowing())) {
                return;
            }

            // The dialog is created with false as its second argument, and its text is the
            // lab-result-history message.
            mPopulateLabResultDetailDialog = new MCCustomProgressDialog(actContext,
                    false, R.string.msg_lab_result_history);
            mPopulateLabResultDetailDialog.show();
        }
    }
}
