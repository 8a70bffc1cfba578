/*
 * Shows one patient's chart details and offers the actions that start from them: calls, messages,
 * self-assignment, attaching the details as a report, and opening the patient home screen. Each
 * onStart binds the views once, reads the patient id, MRN and mode flags from the arguments, then
 * starts PopulatePatientDetailsAsyncTask. The task fetches the details through MCController off
 * the main thread and hands them back to updatePatientDetail, which fills the screen. onClick
 * routes every tap by view id, and most branches read mPatientDetails, which the fetch stores. Two
 * host callbacks captured in onAttach serve the tablet layout, while phones start activities or
 * finish the host instead.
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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.ClinicianRole;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.ResponseSelfAssign;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.SelfAssignHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>PatientDetailFragment</code>
 *
 * Loads the details of a patient through MCController and shows them on the patient detail screen.
 *
 */
public class PatientDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity captured in onAttach; every toast, dialog, result and navigation in this class
     * goes through it rather than getActivity().
     */
    private Activity actContext;
    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    private RelativeLayout mParentView, mHeader;
    private TextView mPatientFullName, mPatientAge, mPatientRoomLocationName, mPatientRoomLocation, mPatientBedId, mPatientMRN, mPatientGender;
    private ImageView mImgAvtar, mGendarIcon, mConfidential;
    private TextView mAddNotes,txtContactHome,txtContactoffice,txtNKPhone;
    private TextView txtPatientDOB,txtPatientAddress,txtPatientMarital,txtPatientEthnicity,txtNKName,txtNKRelation;
    private String mPatientId, mPatientMRNStr;
    private LinearLayout patientCommunicationlayout, videoCallLayout, audioCallLayout, messageLayout;
    private ImageView addSelfAssing, addedSelfAssing;
    private CardView patientSelfAssingLayout;
    private TextView titleAssign, subTitleAssign;
    /**
     * Role list shared between updatePatientInfo, which fills, marks and sorts it, and the
     * self-assign dialog in onClick, which receives it; it is cleared and refilled on each
     * successful fetch.
     */
    private List<ClinicianRole> rolesList =  new ArrayList<>();

    private static final String TAG = "PatientDetailFragment";
    /**
     * Set only by a fetch that returns a non-blank MRN; the click branches that build reports,
     * calls or dialogs read their patient data from here.
     */
    private EChartPatientDetails mPatientDetails;
    /**
     * Flags for the attachment modes, read from the arguments bundle.
     */
    private boolean isAttachment, isMsgAttachment;
    /**
     * When true, the right header button is hidden and the flag is passed on to the patient home
     * and attachment screens.
     */
    private boolean hideClinician;

    /**
     * Both callbacks are cast from the host in onAttach and stay null when the host does not
     * implement the matching interface.
     */
    private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    private MCPatientAvatarDownloader patientAvtarDownloader;
    /**
     * The latest fetch. It is replaced on each onStart and after each successful self-assignment,
     * and onDetach closes only this task's progress dialog.
     */
    private PopulatePatientDetailsAsyncTask mPopulateTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflating the layout resource
        LogAdapter.debug(TAG, "In PatientDetailsFragment");
        // attachToRoot is false, so the fragment manager attaches the returned view itself; the
        // views inside it are looked up later, once getView() is valid.
        View v = inflater.inflate(R.layout.patient_details_screen, container, false);

        return v;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
        try {
            // A failed cast is swallowed, which leaves the header-tap callback null for hosts that
            // do not implement it.
            mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
        } catch (ClassCastException e) {

        }

        try {
            // Same pattern for the report callback, which the tablet attach branch of onClick
            // calls.
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
        } catch (ClassCastException e) {

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mPopulateTask != null && mPopulateTask.mPopulatePatientDetailPopup != null
                && mPopulateTask.mPopulatePatientDetailPopup.isShowing()) {
            mPopulateTask.mPopulatePatientDetailPopup.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mParentView is set in initViews, so this check binds views and listeners only on the
        // first start; later starts reuse them.
        if (mParentView == null) {
            initViews();
        }
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are read before the fetch starts because the patient id and MRN passed to
            // the task come from here.
            extractDataFromBundle(args);
        }

        mPopulateTask = new PopulatePatientDetailsAsyncTask();
        // Runs on the thread pool executor, so this fetch does not queue behind other AsyncTasks.
        // params[0] is the patient id and params[1] is the MRN, matching doInBackground.
        mPopulateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);


        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }

        // This check always runs last, so the final visibility comes from it alone. For example,
        // with isAttachment true, a host other than MCTStaffAssignment and hideClinician false,
        // the INVISIBLE set above becomes VISIBLE again; only the text and background set for
        // message attachments last.
        if (getActivity() instanceof MCTStaffAssignment ||  hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1111 is handled. An OK result is copied onto the host and the host
        // finishes, which passes the data one screen further back.
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                actContext.setResult(Activity.RESULT_OK, data);
                actContext.finish();
            }
        }
    }

    /**
     * Keys that are missing give null strings and false flags; the two patient strings go straight
     * into the fetch.
     */
    public void extractDataFromBundle(Bundle b) {
        mPatientId = b.getString("patient_id");
        mPatientMRNStr = b.getString("patient_mrn");
        isAttachment = b.getBoolean("call_attachment");
        isMsgAttachment = b.getBoolean("pat_rec_att");
        hideClinician = b.getBoolean("KEY_HIDE_CLINICIAN",false);

    }

    /**
     * Needs getView(), so it must run after onCreateView; onStart guarantees that order.
     */
    private void initViews() {

        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(R.string.patient_detail);

        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);

        mTitleRight.setOnClickListener(this);

        mParentView = (RelativeLayout) getView().findViewById(R.id.patient_parent_detail_layout);
        // The details area stays hidden until a successful fetch makes it visible in
        // onPostExecute, so fields still holding layout defaults are never shown.
        mParentView.setVisibility(View.INVISIBLE);


        initCommunicationViews();

    }

    private void initCommunicationViews() {
        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);

        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);

        // The video, audio and message row appears only when the monitor feature is licensed and
        // not expired.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);
        }

        patientSelfAssingLayout = (CardView) getView().findViewById(R.id.patient_self_assing_layout);
        addSelfAssing = (ImageView) getView().findViewById(R.id.add_self_assing);
        addedSelfAssing = (ImageView) getView().findViewById(R.id.added_self_assing);
        titleAssign = (TextView) getView().findViewById(R.id.title_assign);
        subTitleAssign = (TextView) getView().findViewById(R.id.sub_title_assign);


        // Taps on the self-assign card open the role dialog in onClick.
        patientSelfAssingLayout.setOnClickListener(this);
    }

    /**
     * This method will update the UI with new information of the Patient passed as an argument to this method.
     *
     * @param patientDetails
     */
    private void updatePatientInfo(EChartPatientDetails patientDetails) {

        // Views here are looked up on every fetch, so a refetch after self-assignment rewrites the
        // same views with fresh data.
        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.downloadPatientAvatar(mPatientId, patientDetails.getPatientAvatarLUT(), mImgAvtar, patientDetails.getFullName());
        patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
        mHeader = (RelativeLayout) getView().findViewById(R.id.patient_header);
        mHeader.setOnClickListener(this);
        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientFullName.setText(patientDetails.getFullName());
        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        mPatientAge.setText(patientDetails.getAge() + " | ");
        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        mPatientGender.setText(patientDetails.getGender());

        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        String location_name = patientDetails.getRoomLocationName();
        // A trailing space is added only to a non-empty name, so "North" becomes "North " and an
        // empty name adds nothing before the room text.
        mPatientRoomLocationName.setText(location_name.equalsIgnoreCase("") ? (location_name) : (location_name + " "));
        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        String location = patientDetails.getRoomLocation();
        // Same rule with a trailing ", ", so an empty location leaves no stray separator before
        // the bed text.
        mPatientRoomLocation.setText(location.equalsIgnoreCase("") ? (location) : (location + ", "));
        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientDetails.getRoomId(),patientDetails.getBedId()));

        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        mPatientMRN.setText(getString(R.string.mrn) + " " + patientDetails.getPatientMRN());

        mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // Only "M" or "F", in any case, sets an icon; any other gender leaves the icon background
        // from the layout.
        if (patientDetails.getGender().equalsIgnoreCase("M")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (patientDetails.getGender().equalsIgnoreCase("F")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }

        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // "Y" or "1" shows the confidential icon; this method never hides it, so it keeps its
        // layout visibility otherwise.
        if (patientDetails.getConfidential().equalsIgnoreCase("Y") || patientDetails.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }

        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            mAddNotes.setVisibility(View.GONE);
        } else {
            mAddNotes.setVisibility(View.GONE);
        }
        mAddNotes.setOnClickListener(this);



        // Marks each role "1" or "0" so the list can be ordered for the self-assign dialog.
        if(patientDetails.getClinicianRoles()!=null){
            rolesList.clear();
            rolesList.addAll(patientDetails.getClinicianRoles());

            for(ClinicianRole roles:rolesList){

                // The clinician role id is turned into text with "" + so it can be compared
                // case-insensitively with each role id.
                if(roles.getRoleId().equalsIgnoreCase(""+patientDetails.getClinicianRoleId())){

                    // A role is marked "1" only when it matches the clinician's role and the
                    // patient is self-assigned with "1"; every other role gets "0".
                    if(patientDetails.getIsSelfAssigned() != null && patientDetails.getIsSelfAssigned().equalsIgnoreCase("1")){
                        roles.setAssignedStatus("1");
                    }else{
                        roles.setAssignedStatus("0");
                    }
                }else{
                    roles.setAssignedStatus("0");
                }
            }

            // Sorts in descending order of status, so the assigned role comes first. For example,
            // statuses 0, 1, 0 become 1, 0, 0. Every status was set to "0" or "1" just above, so
            // parseLong always succeeds, and the stable sort keeps equal roles in their original
            // order.
            Collections.sort(rolesList, (o1, o2) -> new Long(Long.parseLong(o2.getAssignedStatus())).compareTo(Long.parseLong(o1.getAssignedStatus())));
        }

        // Built with "" +, so a null value becomes the text "null", which never equals "1"; the
        // card is then shown if self-assignment is licensed.
        String isAssigned =""+ patientDetails.getIsAssigned();

        if(MCLicenseManager.isSelfAssignmentEnabled()  && !isAssigned.equalsIgnoreCase("1")){
            patientSelfAssingLayout.setVisibility(View.VISIBLE);
        }else{
            patientSelfAssingLayout.setVisibility(View.GONE);
        }


        // A self-assigned patient shows the assigned icon and role name; otherwise the card offers
        // to add an assignment and clears the subtitle.
        if(patientDetails.getIsSelfAssigned() != null && patientDetails.getIsSelfAssigned().equalsIgnoreCase("1")){
            addSelfAssing.setVisibility(View.GONE);
            addedSelfAssing.setVisibility(View.VISIBLE);
            titleAssign.setText(actContext.getString(R.string.self_assigned));
            subTitleAssign.setText(""+patientDetails.getClinicianRoleName());
        }else{
            addSelfAssing.setVisibility(View.VISIBLE);
            addedSelfAssing.setVisibility(View.GONE);
            titleAssign.setText(actContext.getString(R.string.add_self_assign));
            subTitleAssign.setText("");
        }


    }

    /**
     * Fills the header and self-assign section through updatePatientInfo first, then the
     * demographic and contact fields.
     */
    private void updatePatientDetail(EChartPatientDetails patientDetails) {

        updatePatientInfo(patientDetails);
        txtPatientDOB = (TextView) getView().findViewById(R.id.dob_value);
        // The date of birth is formatted with the pattern "MMM dd yyyy" through MCUtil.
        txtPatientDOB.setText(MCUtil.getStringDate(patientDetails.getDOB(),"MMM dd yyyy"));

        txtContactHome = (TextView) getView().findViewById(R.id.contact_phone_home);
        // An empty home phone hides its row; a non-empty one is prefixed with the R.string.h
        // label.
        if(patientDetails.getHomePhone().equals(""))
            txtContactHome.setVisibility(View.GONE);
        else
            txtContactHome.setText(getString(R.string.h)+patientDetails.getHomePhone());

        txtContactoffice = (TextView) getView().findViewById(R.id.contact_phone_office);

        // Same rule for the office number, using the R.string.o label.
        if(patientDetails.getContactPhone().equals(""))
            txtContactoffice.setVisibility(View.GONE);
        else
            txtContactoffice.setText(getString(R.string.o)+patientDetails.getContactPhone());

        txtPatientAddress = (TextView) getView().findViewById(R.id.address_value);
        txtPatientAddress.setText(patientDetails.getAddress());

        txtPatientMarital = (TextView) getView().findViewById(R.id.marital_value);
        txtPatientMarital.setText(patientDetails.getMaritalStatus());

        txtPatientEthnicity = (TextView) getView().findViewById(R.id.ethnicity_value);
        txtPatientEthnicity.setText(patientDetails.getRace());

        txtNKName = (TextView) getView().findViewById(R.id.nk_name_value);
        txtNKName.setText(patientDetails.getPatientNkName());

        txtNKRelation = (TextView) getView().findViewById(R.id.nk_relation_value);
        txtNKRelation.setText(patientDetails.getPatientNkRelation());

        txtNKPhone = (TextView) getView().findViewById(R.id.nk_phone_value);
        // The next-of-kin phone is trimmed only for display; the call in onClick uses the raw
        // value.
        if(patientDetails.getPatientNkPhone().equals(""))
            txtNKPhone.setVisibility(View.GONE);
        else
            txtNKPhone.setText(getString(R.string.p)+patientDetails.getPatientNkPhone().trim());

        // Phone rows become tappable only while IPBX is licensed and not expired; otherwise they
        // are greyed out and get no click listener, so onClick never receives their ids.
        if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired()) {
            txtContactHome.setOnClickListener(this);
            txtContactoffice.setOnClickListener(this);
            txtNKPhone.setOnClickListener(this);
        } else {
            txtContactHome.setTextColor(getResources().getColor(android.R.color.darker_gray));
            txtContactoffice.setTextColor(getResources().getColor(android.R.color.darker_gray));
            txtNKPhone.setTextColor(getResources().getColor(android.R.color.darker_gray));

        }
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        switch (v.getId()) {

            case R.id.patient_header_left:
                selDeviceBack();
                break;
            case R.id.patient_header_right_most:

                // On tablets the header button attaches the report through the host callback or
                // opens a contact dialog; on phones it returns a result or opens the clinician
                // list.
                if (MobileCare.sIsTablet) {
                    if (isMsgAttachment) {
                        // code to attach the patient details report.
                        EChartReportAttachment report = new EChartReportAttachment(mPatientDetails.getPatientId(),
                                mPatientDetails.getPatientMRN(), mPatientDetails.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_DETAIL),
                                "Patient details", "", "",
                                "",mPatientDetails.getDeviceFlag());
                        // Hands the report built from the loaded details to the host implementing
                        // OnPatientReportAttachment.
                        mReportAttachedCallBack.onPatientReportAttached(report);
                    } else {
                        ContactDialog contactDialog = new ContactDialog(actContext, mPatientDetails.getPatientId(), mPatientDetails.getPatientMRN(),mPatientDetails.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_DETAIL), "Patient details",
                                "", "", "");
                        contactDialog.show();
                    }
                } else {
                    if (isMsgAttachment) {
                        // The result intent carries the report fields under named keys, with the
                        // lab and imaging fields left empty, and the host finishes so its caller
                        // receives them.
                        Intent intent = new Intent();
                        intent.putExtra("patient_id", mPatientDetails.getPatientId());
                        intent.putExtra("patient_mrn", mPatientDetails.getPatientMRN());
                        intent.putExtra("patient_name", mPatientDetails.getFullName());
                        intent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_DETAIL));
                        intent.putExtra("report_name", "Patient details");
                        intent.putExtra("lab_result_id", "");
                        intent.putExtra("imaging_report_type", "");
                        intent.putExtra("imaging_report_no", "");
                        actContext.setResult(Activity.RESULT_OK, intent);
                        actContext.finish();
                    } else {
                        MCAllContact.actionClinicianList(actContext, getClass().getName(), 3, mPatientDetails.getPatientId(), mPatientDetails.getPatientMRN(),
                                mPatientDetails.getFullName(),String.valueOf(EChartReportAttachment.PATIENT_DETAIL), "Patient details",
                                "", "", "",mPatientDetails.getDeviceFlag());
                    }
                }

                break;
            case R.id.patient_header:
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        // On tablets, every mode hands the id, MRN and both flags to the host,
                        // which decides what to show.
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(actContext, mPatientId, mPatientMRNStr);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        // In attachment mode the phone opens the patient home screen variant that
                        // carries the attachment and hideClinician flags.
                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, getClass().getName(), mPatientId, mPatientMRNStr, isAttachment,hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, getClass().getName(), mPatientId, mPatientMRNStr,false);
                    }
                }
                // After starting the patient home screen on a phone, the current host is closed;
                // tablets keep it.
                if (!MobileCare.sIsTablet) {
                    actContext.finish();
                }
                break;
            case R.id.contact_phone_home:
                // The same number is passed as both number arguments of the outgoing call.
                MCCallScreen.actionOutgoingCall(actContext,false, mPatientDetails.getHomePhone(), mPatientDetails.getHomePhone());
                break;
            case R.id.contact_phone_office:
                MCCallScreen.actionOutgoingCall(actContext,false, mPatientDetails.getContactPhone(), mPatientDetails.getContactPhone());
                break;
            case R.id.addNotes:
                // Add-notes does nothing in message-attachment mode.
                if (!isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment report = new EChartReportAttachment(mPatientDetails.getPatientId(), mPatientDetails.getPatientMRN(),
                                "", "","","", "","", mPatientDetails.getDeviceFlag());

                        Activity activity = actContext;
                        // The host is cast to the attachment listener; when present it receives a
                        // report with only id, MRN and device flag, otherwise the notes activity
                        // opens directly.
                        PatientHomeFragment.OnAttachmentSelectedListener mReportAttachmentSelectedListener = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
                        if (mReportAttachmentSelectedListener != null)
                            mReportAttachmentSelectedListener.onAttachmentSelectListener(report, isAttachment, isMsgAttachment, 18, hideClinician);
                        else
                            PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(activity, mPatientDetails.getPatientId(), mPatientDetails.getPatientMRN(),
                                    mPatientDetails.getDeviceFlag());


                    } else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientDetails.getPatientId(), mPatientDetails.getPatientMRN(),mPatientDetails.getDeviceFlag());
                    }
                }
                break;
            case R.id.nk_phone_value:
                MCCallScreen.actionOutgoingCall(actContext,false,mPatientDetails.getPatientNkPhone(), mPatientDetails.getPatientNkPhone());
                break;
            case R.id.videoCallLayout:
                // The checker looks the patient up as a contact and then either starts the video
                // call with the found address or shows its message as a toast; the audio and
                // message branches work the same way with their own action.
                new PatientAsContactChecker(2, actContext, mPatientDetails, new PatientAsContactChecker.PatientAsContactPresenceListener() {

                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeVideoCall(actContext, address);
                    }

                    @Override
                    public void onContactNotPresence(String message) {

                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();

                break;
            case R.id.audioCallLayout:
                new PatientAsContactChecker(1, actContext, mPatientDetails, new PatientAsContactChecker.PatientAsContactPresenceListener() {

                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeAudioCall(actContext, address);
                    }

                    @Override
                    public void onContactNotPresence(String message) {

                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            case R.id.messageLayout:
                new PatientAsContactChecker(3, actContext, mPatientDetails, new PatientAsContactChecker.PatientAsContactPresenceListener() {

                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeChatRequest(actContext, address);
                    }

                    @Override
                    public void onContactNotPresence(String message) {

                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;

            case R.id.patient_self_assing_layout:
                // Shows the role dialog with the current role id and the sorted role list; on
                // success the details are fetched again so the card and roles reflect the new
                // assignment.
                SelfAssignHelper.showRoles(actContext, mPatientDetails.getClinicianRoleId(), rolesList, new SelfAssignHelper.OnSelfAssignListener() {
                    @Override
                    public void onSuccess(ClinicianRole role, ResponseSelfAssign responseSelfAssign) {
                        mPopulateTask = new PopulatePatientDetailsAsyncTask();
                        mPopulateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(actContext, error, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Fetches the details on a background thread and updates the screen on the main thread,
     * showing a progress dialog while the fetch runs.
     */
    public class PopulatePatientDetailsAsyncTask extends AsyncTask<String, Void, EChartPatientDetails> {

        /**
         * Filled from a NetworkException or IOException in doInBackground; onPostExecute decides
         * failure only from the returned details.
         */
        int errorCode = 0;
        String errorMessage = null;
        private EChartPatientDetails details;
        private MCCustomProgressDialog mPopulatePatientDetailPopup;

        @Override
        protected EChartPatientDetails doInBackground(String... params) {
            try {

                // If either exception is thrown, details keeps its last value, null on a fresh
                // task, so onPostExecute takes the failure path.
                details = MCController.getInstance().fetchEchartPatientDetail(params[0], params[1]);
            } catch (NetworkException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                e.printStackTrace();
                e.printStackTrace();
            } catch (IOException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return details;
        }

        @Override
        protected void onPostExecute(EChartPatientDetails patientDetail) {
            super.onPostExecute(patientDetail);
            // A fragment that is no longer attached skips all UI work; its dialog is closed by
            // onDetach instead.
            if (PatientDetailFragment.this.getActivity() == null) {
                return;
            }
            // Null details or a blank MRN count as failure; for example, an MRN of "  " trims to
            // length 0. Null details also add the internet-down text to the toast.
            if (patientDetail == null || patientDetail.getPatientMRN() == null || patientDetail.getPatientMRN().trim().length() <= 0) {
                if (patientDetail != null) {
                    Toast.makeText(actContext, actContext.getString(R.string.no_patient_detail), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext, actContext.getString(R.string.no_patient_detail) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                }

                // On failure the screen closes: tablets go back one step, phones finish the host.
                if (MobileCare.sIsTablet) {
                    actContext.onBackPressed();
                } else {
                    actContext.finish();
                }

            } else {
                mPatientDetails = patientDetail;
                updatePatientDetail(mPatientDetails);
                mParentView.setVisibility(View.VISIBLE);
            }

            // The progress dialog is closed on both success and failure.
            if (mPopulatePatientDetailPopup != null && mPopulatePatientDetailPopup.isShowing()) {
                mPopulatePatientDetailPopup.dismiss();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that is already showing is not created twice.
            if (mPopulatePatientDetailPopup != null && mPopulatePatientDetailPopup.isShowing())
                return;
            mPopulatePatientDetailPopup = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_patient_detail);
            mPopulatePatientDetailPopup.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Back handling used by the left header button: tablets pop back through the host, phones
     * finish it.
     */
    public void selDeviceBack(){
        if (MobileCare.sIsTablet) {
            actContext.onBackPressed();
        } else {
            actContext.finish();
        }
    }
}
