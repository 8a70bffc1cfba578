/*
 * Shows the latest vital signs and header details for one patient, and routes taps on that screen
 * to graph, table, contact, call and attachment flows. Each onStart reads the patient id, MRN and
 * mode flags from the arguments, binds the header views once, then starts
 * PopulatePatientVitalSignReportAsyncTask on the thread pool. On success, that task's
 * onPostExecute binds the vital views, fills them, stores the fetched patient in mPatientInfo and
 * fills the header. onClick dispatches by view id. It picks host-activity callbacks or new
 * activities according to MobileCare.sIsTablet, isMsgAttachment and isAttachment. Until a fetch
 * succeeds, mPatientInfo is an empty EChartPatient, so click handlers read its empty values.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignGraph;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignTable;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.EChartVitalReport;
import com.fenranex.aconyx.mcf.echart.EChartVitalReportMain;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Every clickable view in the layout registers this fragment as its listener, so all taps arrive
 * at the single onClick and are told apart by view id. The host activity may implement any of
 * three listener interfaces. onAttach stores each one that it implements.
 */
public class PatientVitalSignFragment extends Fragment implements View.OnClickListener{

    /**
     * The tag is 23 characters long, which fits the tag length limit that older Android releases
     * applied to android.util.Log tags.
     */
    private static final String TAG = "PatientVitalSignFragmen";
    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    private LinearLayout mVitalGraphLayout, mVitalTableLayout;
    private ImageView mVitalGraphNext, mVitalTableNext;
    private TextView mPatientFullName, mPatientAge, mPatientGender, mPatientRoomLocationName, mPatientRoomLocation, mPatientBedId, mPatientMRN;
    private ScrollView mParentView;
    private ImageView mImgAvtar;
    private ImageView mGendarIcon;
    private ImageView mConfidential;
    /**
     * Stays null when the host does not implement the interface. onClick calls it for header taps
     * on tablets without a null check, so a tablet host must implement it whenever the header is
     * clickable.
     */
    private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
    /**
     * Set in onAttach and used for dialogs, toasts, date formatting, finishing the activity and
     * starting other screens.
     */
    private Activity actContext;
    private TextView mTemperatureVal, mTemperatureObservationDate, mHeartRateVal, mHeartRateObservationDate,
            mRespirationVal, mRespirationObservationDate, mBpVal, mBpObservationDate, mWeightVal, mHeightVal, mOxygenVal, mOxygenObservationDate,
            mOxygenPLMVal, mOxygenPLMObservationDate, mOxygenSRCVal, mOxygenSRCObservationDate ;
    private ImageView mTempDevType, mHRDevType, mBPDevType, mRRDevType, mOxDevType, mOxPLMDevType, mOxSRCDevType ;
    private TextView mAddNotes;
    /**
     * Read from the arguments in onStart and passed to the fetch task as params[0].
     * Bundle.getString returns null when the key is missing.
     */
    private String mPatientId;
    /**
     * The MRN from the arguments, passed as params[1]. Some onClick branches use this value and
     * others use the MRN of the fetched patient, which can differ if the server reports another
     * MRN.
     */
    private String mPatientMRNStr;
    /**
     * Starts as an empty patient so click handlers never see a null field. onPostExecute replaces
     * it only after a fetch passes its checks.
     */
    private EChartPatient mPatientInfo = new EChartPatient();
    private PatientHomeFragment.OnAttachmentSelectedListener mAttachmentSelectCallBack;
    /**
     * Call-attachment mode from the "call_attachment" argument. It selects the attachment variants
     * of the graph, table and home-screen launches on phones.
     */
    private boolean isAttachment;
    private boolean hideClinician;
    /**
     * Message-attachment mode from the "pat_rec_att" argument. The right title becomes an attach
     * action, and graph or table picks on phones return a result through request code 1111.
     */
    private boolean isMsgAttachment;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    private EChartReportAttachment mReportAttachment;
    private LinearLayout patientCommunicationlayout;
    /**
     * Only the exact value "1" counts as set here. The header becomes clickable only for null,
     * empty or "0", so other values leave it without a listener.
     */
    private String deviceFlag;
    private LinearLayout videoCallLayout;
    private LinearLayout audioCallLayout;
    private LinearLayout messageLayout;
    private RelativeLayout mPatientInfoParent, mHeader;
    private MCPatientAvatarDownloader patientAvtarDownloader ;
    /**
     * Holds the most recently started fetch. onStart replaces it each time, so onDetach can only
     * close the dialog of the latest task.
     */
    private PopulatePatientVitalSignReportAsyncTask mVitalsTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation happens here. All findViewById work waits for onStart, because getView()
        // returns null until this method has returned the view.
        LogAdapter.debug(TAG, "In PatientVitalSignFragment");
        View fragmentView = inflater.inflate(R.layout.patient_vitalsigns_screen, container, false);
        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        // Each cast has its own try block, so a host that implements only some of the interfaces
        // still gets those stored. The others stay null.
        super.onAttach(activity);
        actContext = activity;
        try {
            mAttachmentSelectCallBack = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
        } catch (ClassCastException e) {
            // host activity does not provide this listener
        }

        try {
            mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
        } catch (ClassCastException e) {
            // host activity does not provide this listener
        }

        try {
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
        } catch (ClassCastException e) {
            // host activity does not provide this listener
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mVitalsTask != null && mVitalsTask.mPopulateVitalsDialog != null
                && mVitalsTask.mPopulateVitalsDialog.isShowing()) {
            mVitalsTask.mPopulateVitalsDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle mBundle = getArguments();
        if (null != mBundle) {
            extractDataFromBundle(mBundle);
        }

        // initViews must run before the task. onPostExecute relies on the scroll view and the
        // avatar downloader that it sets up.
        if (mParentView == null) {
            initViews();
        }

        mVitalsTask = new PopulatePatientVitalSignReportAsyncTask();
        // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mVitalsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);
        // In message-attachment mode the right title reads as attach, with its background cleared.
        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }

        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        // This last if/else sets the visibility in every case, so it decides what shows. For
        // example, isAttachment true with hideClinician false on a host other than
        // MCTStaffAssignment ends VISIBLE. Either flag condition true ends GONE.
        if ((getActivity() instanceof MCTStaffAssignment) || (hideClinician)) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Missing keys give null for the strings and false for the booleans. Callers that omit
     * "patient_id" therefore start a fetch with a null id.
     */
    public void extractDataFromBundle(Bundle mBundle) {
        mPatientId = mBundle.getString("patient_id");
        mPatientMRNStr = mBundle.getString("patient_mrn");
        isAttachment = mBundle.getBoolean("call_attachment");
        isMsgAttachment = mBundle.getBoolean("pat_rec_att");
        hideClinician = mBundle.getBoolean("KEY_HIDE_CLINICIAN");
        deviceFlag = mBundle.getString("device_flag");
    }

    /**
     * Needs getView() to be non-null, which holds because onStart runs after onCreateView. The
     * scroll view stays invisible until setView reveals it after a successful fetch.
     */
    private void initViews() {
        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        Drawable imgLeftArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(imgLeftArrow, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(R.string.vital_signs);

        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);


        mParentView = (ScrollView) getView().findViewById(R.id.patient_vitals_scrollview);
        mParentView.setVisibility(View.INVISIBLE);

        // The downloader is a shared instance. Setting its placeholder here means
        // updatePatientInfo's avatar request shows the default avatar bitmap until an image is
        // available.
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        Bitmap placeHolderBitmap = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
        patientAvtarDownloader.setPlaceholder(placeHolderBitmap);
        // Date formats are refreshed before any fetch result arrives, so displayVitalSigns formats
        // observation times with the current settings.
        MCFHelper.getInstance(actContext).refreshDateFormats(actContext);

        // On tablets, a patient whose device flag is "1" loses the back arrow unless the screen is
        // picking a message attachment.
        if (deviceFlag != null && deviceFlag.equals("1") && MobileCare.sIsTablet && !isMsgAttachment) {

            mTitleLeft.setVisibility(View.GONE);
        }


        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);

        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);




        // The call, video and message row shows only when the monitor feature is enabled and its
        // patient-monitor licence has not expired. In every other combination it is hidden.
        if (!(((MCLicenseManager.isMonitorFeatureEnabled()) &&
                (!MCLicenseManager.isPatientMonitorFeatureExpired())))) {
            patientCommunicationlayout.setVisibility(View.GONE);
        } else {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when deviceFlag is exactly "1". A null flag, an empty flag or any other
     * value gives false.
     */
    public boolean isVisiPatient(){
        if(deviceFlag != null && deviceFlag.equals("1")){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Called only from onPostExecute after a successful fetch, and before displayVitalSigns,
     * because it binds every value, date and device-icon view that method writes to. It also makes
     * the scroll view visible.
     */
    private void setView() {
        mParentView.setVisibility(View.VISIBLE);
        mVitalGraphLayout = (LinearLayout) getView().findViewById(R.id.vital_graphical_view_layout);
        mVitalGraphLayout.setOnClickListener(this);

        mVitalGraphNext = (ImageView) getView().findViewById(R.id.vital_signs_graph_next);
        mVitalGraphNext.setOnClickListener(this);
        mVitalTableLayout = (LinearLayout) getView().findViewById(R.id.vital_tabular_view_layout);
        mVitalTableLayout.setOnClickListener(this);

        mVitalTableNext = (ImageView) getView().findViewById(R.id.vital_tabular_next);
        mVitalTableNext.setOnClickListener(this);

        mTemperatureVal = (TextView) getView().findViewById(R.id.temperature_value);
        mTemperatureObservationDate = (TextView) getView().findViewById(R.id.temperature_date);

        mHeartRateVal = (TextView) getView().findViewById(R.id.heart_value);
        mHeartRateObservationDate = (TextView) getView().findViewById(R.id.heart_date);


        mRespirationVal = (TextView) getView().findViewById(R.id.respiration_value);
        mRespirationObservationDate = (TextView) getView().findViewById(R.id.respiration_date);

        mBpVal = (TextView) getView().findViewById(R.id.blood_pressure_value);
        mBpObservationDate = (TextView) getView().findViewById(R.id.blood_pressure_date);

        mOxygenVal = (TextView) getView().findViewById(R.id.oxygen_value);
        mOxygenObservationDate = (TextView) getView().findViewById(R.id.oxygen_date);

        mOxygenPLMVal = (TextView) getView().findViewById(R.id.oxygen_plm_value);
        mOxygenPLMObservationDate = (TextView) getView().findViewById(R.id.oxygen_plm_date);

        mOxygenSRCVal = (TextView) getView().findViewById(R.id.oxygen_src_value);
        mOxygenSRCObservationDate = (TextView) getView().findViewById(R.id.oxygen_src_date);

        mWeightVal = (TextView) getView().findViewById(R.id.weight_value);
        mHeightVal = (TextView) getView().findViewById(R.id.height_value);

        // Each device-type icon belongs to one vital row. displayVitalSigns shows it when that
        // vital's report has device flag 1 and hides it otherwise.
        mTempDevType = (ImageView)getView().findViewById(R.id.temp_device_type);
        mBPDevType =(ImageView)getView().findViewById(R.id.bp_device_type);
        mHRDevType = (ImageView)getView().findViewById(R.id.heart_device_type);
        mRRDevType = (ImageView)getView().findViewById(R.id.respiration_device_type);
        mOxDevType = (ImageView)getView().findViewById(R.id.oxygen_device_type);
        mOxPLMDevType = (ImageView)getView().findViewById(R.id.oxygen_plm_device_type);
        mOxSRCDevType = (ImageView)getView().findViewById(R.id.oxygen_src_device_type);
    }

    /**
     * Called with the fetched patient after the vitals are shown. It binds the header views and
     * starts the avatar download, keyed by patient id and the avatar value from the report, with
     * the full name passed along.
     */
    private void updatePatientInfo(EChartPatient patientInfo) {
        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
        patientAvtarDownloader.downloadPatientAvatar(mPatientId, patientInfo.getPatientAvatarLUT(), mImgAvtar, patientInfo.getFullName());
        mHeader = (RelativeLayout) getView().findViewById(R.id.patient_parent_vital_layout);
        mPatientInfoParent = (RelativeLayout) getView().findViewById(R.id.patient_header);
        // The header and its parent layout take taps only for a null, empty or "0" device flag.
        // For "1", taps on them do nothing.
        if(deviceFlag == null || deviceFlag.isEmpty() || deviceFlag.equals("0")){
            mHeader.setOnClickListener(this);
            mPatientInfoParent.setOnClickListener(this);
        }
        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);

        mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);

        mPatientFullName.setText(patientInfo.getFullName());
        // A present age is shown with a separator, e.g. "42" becomes "42 | ". A null or empty age
        // hides the view instead.
        if (patientInfo.getAge() != null && !patientInfo.getAge().isEmpty()) {
            mPatientAge.setText(patientInfo.getAge() + " | ");
        } else {
            mPatientAge.setVisibility(View.GONE);
        }
        if (patientInfo.getGender() != null && !patientInfo.getGender().isEmpty()) {
            mPatientGender.setText(patientInfo.getGender());
        } else {
            mPatientGender.setVisibility(View.GONE);
        }

        // Only "M" or "F", in either case, set a gender icon. Any other value leaves the icon as
        // the layout defines it.
        if (patientInfo.getGender() != null) {
            if (patientInfo.getGender().equalsIgnoreCase("M")) {
                mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
            } else if (patientInfo.getGender().equalsIgnoreCase("F")) {
                mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
            }
        }

        String roomLocationName = patientInfo.getRoomLocationName();
        // A present room location name gets a trailing space, e.g. "North" becomes "North ", so it
        // reads before the room location. A null or empty name hides the view.
        if (roomLocationName != null && !roomLocationName.isEmpty()) {

            if(!roomLocationName.equalsIgnoreCase("")){
                roomLocationName = roomLocationName + " ";
            }

            mPatientRoomLocationName.setText(roomLocationName);
        } else {
            mPatientRoomLocationName.setVisibility(View.GONE);
        }

        String roomLocation = patientInfo.getRoomLocation();
        // A present room location gets a trailing comma, e.g. "Ward 3" becomes "Ward 3,", to
        // separate it from the bed text. A null or empty value hides the view.
        if (roomLocation != null && !roomLocation.isEmpty()) {
            if(!roomLocation.equalsIgnoreCase("")){
                roomLocation = roomLocation + ",";
            }
            mPatientRoomLocation.setText(roomLocation);
        } else {
            mPatientRoomLocation.setVisibility(View.GONE);
        }
        // MCUtil builds the combined room and bed text from the two ids. A null or empty result
        // hides the bed view.
        String roomBedId = MCUtil.formatPatientBedLocation(patientInfo.getRoomId(), patientInfo.getBedId());
        if (roomBedId != null && !roomBedId.isEmpty()) {
            mPatientBedId.setText(roomBedId);
        } else {
            mPatientBedId.setVisibility(View.GONE);
        }

        // onPostExecute already rejected a null or blank MRN, so this label always has a non-blank
        // number after the prefix.
        mPatientMRN.setText(getString(R.string.mrn) + " " + patientInfo.getPatientMRN());
        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // The confidential icon is shown for "Y", "y" or "1". For other values it stays as the
        // layout sets it. getConfidential() must not return null here.
        if (patientInfo.getConfidential().equalsIgnoreCase("Y") || patientInfo.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }

        // The add-notes view may be absent from the layout, hence the null check. The click
        // listener is attached whatever visibility was set.
        mAddNotes = (TextView)getView().findViewById(R.id.addNotes);
        if(mAddNotes != null) {
            if(!((MCLicenseManager.isMonitorFeatureEnabled()) && (!MCLicenseManager.isPatientMonitorFeatureExpired()))){
                mAddNotes.setVisibility(View.GONE);
            }else{
                mAddNotes.setVisibility(View.GONE);
            }
            mAddNotes.setOnClickListener(this);
        }
    }

    /**
     * Each report is matched to one row by vital name, ignoring case, and a name that matches no
     * branch is skipped. If two reports share a name, the later one overwrites the earlier, so the
     * last wins. An empty list leaves the rows as the layout defines them. A critical value of
     * exactly 1 turns the text red, and any other value turns it black.
     */
    private void displayVitalSigns(ArrayList<EChartVitalReport> eChartVitalReportList){
        for(EChartVitalReport vitalReport : eChartVitalReportList)
        {
            // Temperature alone puts the source between value and unit. For value "98.6", source
            // "Oral" and unit "F", the text is "98.6 Oral F".
            if (vitalReport.getVitalName().equalsIgnoreCase("T")) {
                mTemperatureVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalSource() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mTemperatureVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mTemperatureVal.setTextColor(getResources().getColor(R.color.black));
                }
                mTemperatureObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));

                // Device flag 1 shows this row's device icon, and any other value hides it. The
                // same rule repeats for each vital that has a date.
                if(vitalReport.getDeviceFlag() == 1){
                    mTempDevType.setVisibility(View.VISIBLE);
                }else{
                    mTempDevType.setVisibility(View.GONE);
                }
            } else if (vitalReport.getVitalName().equalsIgnoreCase("HR")) {
                mHeartRateVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mHeartRateVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mHeartRateVal.setTextColor(getResources().getColor(R.color.black));
                }
                mHeartRateObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));
                if(vitalReport.getDeviceFlag() == 1){
                    mHRDevType.setVisibility(View.VISIBLE);
                }else{
                    mHRDevType.setVisibility(View.GONE);
                }
            } else if (vitalReport.getVitalName().equalsIgnoreCase("RR")) {
                mRespirationVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mRespirationVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mRespirationVal.setTextColor(getResources().getColor(R.color.black));
                }
                mRespirationObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));
                if(vitalReport.getDeviceFlag() == 1){
                    mRRDevType.setVisibility(View.VISIBLE);
                }else{
                    mRRDevType.setVisibility(View.GONE);
                }
            } else if (vitalReport.getVitalName().equalsIgnoreCase("BP")) {
                mBpVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mBpVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mBpVal.setTextColor(getResources().getColor(R.color.black));
                }
                mBpObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));
                if(vitalReport.getDeviceFlag() == 1){
                    mBPDevType.setVisibility(View.VISIBLE);
                }else {
                    mBPDevType.setVisibility(View.GONE);
                }
            } else if (vitalReport.getVitalName().equalsIgnoreCase("O2")) {
                mOxygenVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mOxygenVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mOxygenVal.setTextColor(getResources().getColor(R.color.black));
                }
                mOxygenObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));
                if(vitalReport.getDeviceFlag() == 1){
                    mOxDevType.setVisibility(View.VISIBLE);
                }else{
                    mOxDevType.setVisibility(View.GONE);
                }
            }
            else if (vitalReport.getVitalName().equalsIgnoreCase("O2LPM")) {
                mOxygenPLMVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mOxygenPLMVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mOxygenPLMVal.setTextColor(getResources().getColor(R.color.black));
                }
                mOxygenPLMObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));
                if(vitalReport.getDeviceFlag() == 1){
                    mOxPLMDevType.setVisibility(View.VISIBLE);
                }else{
                    mOxPLMDevType.setVisibility(View.GONE);
                }
            }
            else if (vitalReport.getVitalName().equalsIgnoreCase("O2SRC")) {
                mOxygenSRCVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mOxygenSRCVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mOxygenSRCVal.setTextColor(getResources().getColor(R.color.black));
                }
                mOxygenSRCObservationDate.setText(MCFHelper.getInstance(actContext).getDateTimeString(vitalReport.getObservationTime(), MobileCare.sIsTablet));
                if(vitalReport.getDeviceFlag() == 1){
                    mOxSRCDevType.setVisibility(View.VISIBLE);
                }else{
                    mOxSRCDevType.setVisibility(View.GONE);
                }
            }
            else if (vitalReport.getVitalName().equalsIgnoreCase("Weight")) {
                mWeightVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mWeightVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mWeightVal.setTextColor(getResources().getColor(R.color.black));
                }
            }
            else if (vitalReport.getVitalName().equalsIgnoreCase("Height")) {
                mHeightVal.setText(vitalReport.getVitalValue() + " " + vitalReport.getVitalUnit());
                if (vitalReport.getCritical() == 1) {
                    mHeightVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mHeightVal.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                actContext.setResult(Activity.RESULT_OK, data);
                actContext.finish();
            }
        }
    }

    /**
     * Tablets go back through the host's onBackPressed, phones finish the host activity.
     * onPostExecute uses the same split when a fetch fails.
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
        // Ignored in message-attachment mode. On tablets, an attachment that carries only patient
        // id, MRN and device flag goes to the host listener with 18. On phones, the add-notes
        // activity opens directly.
        if (id == R.id.addNotes) {
                if(!isMsgAttachment) {
                    if(MobileCare.sIsTablet){
                        EChartReportAttachment attachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        PatientHomeFragment.OnAttachmentSelectedListener listener = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;
                        if (listener != null) {
                            listener.onAttachmentSelectListener(attachment, isAttachment, isMsgAttachment, 18, hideClinician);
                        }else{
                            PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
                        }
                    }else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
                    }
                }
        } else if (id == R.id.patient_header_left) {
                selDeviceBack();
        } else if (id == R.id.patient_header_right_most) {
                if (MobileCare.sIsTablet) {
                    if (isMsgAttachment) {
                        EChartReportAttachment attachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN),
                                "Vital signs", "", "", "", deviceFlag);
                        mReportAttachedCallBack.onPatientReportAttached(attachment);
                        return;
                    }
                    ContactDialog contactDialog = new ContactDialog(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                            mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN), "Vital signs", "", "", "");
                    contactDialog.show();

                } else {
                    // In message-attachment mode on phones, the same report details go back as the
                    // activity result and the screen closes. Otherwise the clinician list opens
                    // with this report as context.
                    if (isMsgAttachment) {
                        Intent attachmentIntent = new Intent();
                        attachmentIntent.putExtra("patient_id", mPatientInfo.getPatientId());
                        attachmentIntent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        attachmentIntent.putExtra("patient_name", mPatientInfo.getFullName());
                        attachmentIntent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN));
                        attachmentIntent.putExtra("report_name", "Vital signs");
                        attachmentIntent.putExtra("lab_result_id", "");
                        attachmentIntent.putExtra("imaging_report_type", "");
                        attachmentIntent.putExtra("imaging_report_no", "");
                        attachmentIntent.putExtra("device_flag", deviceFlag);
                        actContext.setResult(Activity.RESULT_OK, attachmentIntent);
                        actContext.finish();
                    } else {
                        MCAllContact.actionClinicianList(actContext, getClass().getName(), 3,
                                mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN), "Vital signs",
                                "", "", "", deviceFlag);
                    }
                }
        } else if (id == R.id.vital_graphical_view_layout || id == R.id.vital_signs_graph_next) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
                                isMsgAttachment, 4, hideClinician);
                    } else {
                        Intent attachmentIntent = new Intent(actContext, MCPatientVitalSignGraph.class);
                        attachmentIntent.putExtra("pat_rec_att", true);
                        attachmentIntent.putExtra("patient_id", mPatientInfo.getPatientId());
                        attachmentIntent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        attachmentIntent.putExtra("device_flag", deviceFlag);
                        startActivityForResult(attachmentIntent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
                                isMsgAttachment, 4, hideClinician);
                    } else {
                        MCPatientVitalSignGraph.actionMCPatientVitalSignDetailsAttachment(actContext, getClass().getName(),
                                mPatientInfo.getPatientId(), mPatientMRNStr, isAttachment, deviceFlag, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
                                isMsgAttachment, 4, hideClinician);
                    } else {
                        MCPatientVitalSignGraph.actionMCPatientVitalSignDetails(actContext, getClass().getName(),
                                mPatientInfo.getPatientId(), mPatientMRNStr, hideClinician, deviceFlag);
                    }
                }
        } else if (id == R.id.vital_tabular_view_layout || id == R.id.vital_tabular_next) {
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
                                isMsgAttachment, 12, hideClinician);
                    } else {
                        Intent attachmentIntent = new Intent(actContext, MCPatientVitalSignTable.class);
                        attachmentIntent.putExtra("pat_rec_att", true);
                        attachmentIntent.putExtra("patient_id", mPatientInfo.getPatientId());
                        attachmentIntent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        attachmentIntent.putExtra("device_flag", deviceFlag);
                        startActivityForResult(attachmentIntent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
                                isMsgAttachment, 12, hideClinician);
                    } else {
                        MCPatientVitalSignTable.actionMCPatientVitalSignDetailsAttachment(actContext, getClass().getName(),
                                mPatientInfo.getPatientId(), mPatientMRNStr, isAttachment, deviceFlag, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", deviceFlag);
                        mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
                                isMsgAttachment, 12, hideClinician);
                    } else {
                        MCPatientVitalSignTable.actionMCPatientVitalSignDetails(actContext, getClass().getName(),
                                mPatientInfo.getPatientId(), mPatientMRNStr, hideClinician, deviceFlag);
                    }
                }
        } else if (id == R.id.patient_header || id == R.id.patient_parent_vital_layout) {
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
                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, getClass().getName(),
                                mPatientId, mPatientMRNStr, isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, getClass().getName(),
                                mPatientId, mPatientMRNStr, false);
                    }
                }
                // On phones the current activity closes after the home screen starts in every
                // mode, so back does not return to this vitals screen.
                if (!MobileCare.sIsTablet) {
                    actContext.finish();
                }
        } else if (id == R.id.videoCallLayout) {
                // The checker resolves the patient as a contact before calling. If the patient is
                // present, a video call starts to the returned address. Otherwise its message
                // shows in a short toast.
                PatientAsContactChecker vcChecker = new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address presenceAddress) {
                        PatientAsContactChecker.makeVideoCall(actContext, presenceAddress);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                vcChecker.execute();
        } else if (id == R.id.audioCallLayout) {
                // Same presence check as the video branch with a different first argument. On
                // presence, an audio call starts instead.
                PatientAsContactChecker acChecker = new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address presenceAddress) {
                        PatientAsContactChecker.makeAudioCall(actContext, presenceAddress);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                acChecker.execute();
        } else if (id == R.id.messageLayout) {
                // Same presence check again, ending in a chat request to the found address.
                PatientAsContactChecker mChecker = new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address presenceAddress) {
                        PatientAsContactChecker.makeChatRequest(actContext, presenceAddress);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                mChecker.execute();
        }
    }

    /**
     * An inner, non-static class, so it reads and writes the fragment's fields and views directly.
     * Its dialog lives per task instance, which is why onDetach reaches it through mVitalsTask.
     */
    public class PopulatePatientVitalSignReportAsyncTask extends AsyncTask<String, Void, EChartVitalReportMain> {
        private MCCustomProgressDialog mPopulateVitalsDialog;
        private EChartVitalReportMain mvitalreport;

        /**
         * params[0] is the patient id and params[1] the MRN, either possibly null. The three
         * checked exceptions are only logged, so any fetch failure returns null. onPostExecute
         * treats that null as failure.
         */
        @Override
        protected EChartVitalReportMain doInBackground(String... params) {
            try {
                mvitalreport = MCController.getInstance().fetchEchartPatientVitalsReport(params[0], params[1]);
            } catch (EChartException e) {
                LogAdapter.trace("PopulatePatientVitalSignReportAsyncTask", e);
            } catch (IOException e) {
                LogAdapter.trace("PopulatePatientVitalSignReportAsyncTask", e);
            } catch (NetworkException e) {
                LogAdapter.trace("PopulatePatientVitalSignReportAsyncTask", e);
            }
            return mvitalreport;
        }

        @Override
        protected void onPostExecute(EChartVitalReportMain result) {
            super.onPostExecute(result);

            if (getActivity() == null) {
                return;
            }
            if (result == null || result.getPatientInfo() == null
                    || result.getPatientInfo().getPatientMRN() == null || result.getPatientInfo().getPatientMRN().trim().length() <= 0) {
                if (mPopulateVitalsDialog != null && mPopulateVitalsDialog.isShowing()) {
                    mPopulateVitalsDialog.dismiss();
                }
                Toast.makeText(actContext, actContext.getString(R.string.no_vital) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                if (MobileCare.sIsTablet) {
                    actContext.onBackPressed();
                } else {
                    actContext.finish();
                }
                return;
            }

            // The order matters. setView binds the value views that displayVitalSigns fills, and
            // mPatientInfo is replaced before updatePatientInfo so that later taps use the fetched
            // patient.
            setView();
            displayVitalSigns(result.getVitalsReport());
            mPatientInfo = result.getPatientInfo();

            updatePatientInfo(mPatientInfo);


            if (mPopulateVitalsDialog != null && mPopulateVitalsDialog.isShowing()) {
                mPopulateVitalsDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPopulateVitalsDialog != null && mPopulateVitalsDialog.isShowing()) {
                return;
            } else {
                mPopulateVitalsDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_vital_signs);
                mPopulateVitalsDialog.show();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


    }
}
