/*
 * Shows a patient's latest monitor vital signs with a demographic header, and sends taps on to the
 * graph, table, notes, clinician-contact and call screens. onViewCreated reads the arguments into
 * ids and flags, and initViews wires the title bar and communication bar.
 * GetMonitorDetailsFromServerAsync then fetches the report off the main thread. Only when it
 * returns a patient with a non-blank MRN and at least one vital do setView, displayVitalSigns and
 * updatePatientInfo run, in that order; otherwise the screen closes with a toast. In onClick, the
 * flags isAttachment, isMsgAttachment and hideClinician, together with MobileCare.sIsTablet and
 * deviceFlag, choose between handing an attachment to the host activity's listeners on tablets and
 * starting or finishing activities on phones.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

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
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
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
 * fragment responsible for displaying patient monitor details for mobile and
 * tablet (visipatient)
 */

public class PatientMonitorDetailsFragment extends Fragment implements
        View.OnClickListener {

    //Constants
    private static final String TAG = "PatientMonitorDetailsFr";


    //Views
    private TextView mTitleLeft;
    private TextView mTitleCentre;
    /**
     * Right-hand title action. It opens the clinician or contact flow, or reads Attach in
     * message-attachment mode; onStart decides whether it is shown.
     */
    private TextView mTitleRight;
    /**
     * Host activity captured in onAttach. It is used for toasts, finishing, back handling and
     * navigation, including from the async task's callbacks.
     */
    private Activity mContext;
    /**
     * Set only by initViews, so a non-null value tells onViewCreated that views and listeners are
     * already wired. It starts invisible and setView reveals it after a successful fetch.
     */
    private ScrollView mParentScrollView;


    //Monitor views
    private LinearLayout mMonitorGraphLayout, mMonitorTableLayout;
    /**
     * The arrow buttons share a click case with their row layouts, so tapping the row or its arrow
     * opens the same graph or table screen.
     */
    private ImageView mMonitorGraphNextBtn, mMonitorTableNextBtn;
    /**
     * Each vital has a value view and an observation-time view, both filled by displayVitalSigns.
     * Weight and height have only a value view.
     */
    private TextView mTemperatureVal, mTemperatureObservationDate;
    private TextView mHeartRateVal, mHeartRateObservationDate;
    private TextView mRespirationVal, mRespirationObservationDate;
    private TextView mBpVal, mBpObservationDate;
    private TextView mOxygenVal, mOxygenObservationDate;
    private TextView mOxygenPLMVal, mOxygenPLMObservationDate;
    private TextView mOxygenSRCVal, mOxygenSRCObservationDate;
    private TextView mWeightVal;
    private TextView mHeightVal;
    private TextView mAddNotes;
    /**
     * Filled by the shared avatar downloader in updatePatientInfo, using the placeholder
     * configured in initViews.
     */
    private ImageView mImgAvtar;

    /**
     * Device-type icons beside each vital. displayVitalSigns shows an icon only when its report's
     * device flag is 1 and hides it otherwise.
     */
    private ImageView mTempDevType;
    private ImageView mBPDevType;
    private ImageView mHRDevType;
    private ImageView mRRDevType;

    private ImageView mOxDevType;
    private ImageView mOxPLMDevType;
    private ImageView mOxSRCDevType;

    //Some patient info views
    private TextView mPatientFullName;
    private TextView mPatientAge;
    private TextView mPatientRoomLocationName;
    private TextView mPatientRoomLocation;
    private TextView mPatientBedId;
    private TextView mPatientMRN;
    private TextView mPatientGender;
    private ImageView mGendarIcon;

    //to load patient avatar
    private MCPatientAvatarDownloader mcPatientAvatarDownloader;
    /**
     * Kept so that onDetach can reach the running task's progress dialog. A new task is created
     * each time onViewCreated runs.
     */
    private GetMonitorDetailsFromServerAsync mDetailsTask;



    //Flags
    private boolean isAttachment;

    //This field indicates if it is called for attaching vital signs of type monitor to the patient record.
    private boolean isMsgAttachment;
    /**
     * Read from KEY_HIDE_CLINICIAN. onStart uses it to remove the right title action, and several
     * navigation calls in onClick pass it on.
     */
    private boolean hideClinician;
    //Layout present at top to easing the navigation(redirect to patient home screen)
    private RelativeLayout mHeaderLayout;


    //to display some inforamtion related to patient on UI

    private RelativeLayout mPatientInfoParentLayout;

    //Custom icon which needs to be visible when patient is marked Confidential

    private ImageView mConfidential;
    /**
     * Stays null when the host activity does not implement the interface, because onAttach
     * swallows the cast failure. On tablets it receives the graph, table and notes selections.
     */
    private PatientHomeFragment.OnAttachmentSelectedListener mOnAttachmentSelectedListener;

    /**
     * Rebuilt in each tablet branch of onClick from the patient id, MRN and deviceFlag before it
     * is handed to mOnAttachmentSelectedListener.
     */
    private EChartReportAttachment mReportAttachment;

    //Patient information
    private EChartPatient mPatientInfo = new EChartPatient(); //Contains patient demographic details and it will be used by sub "screens"

    /**
     * Patient id and MRN from the arguments; they become the two fetch parameters. Both stay null
     * when the fragment has no arguments, and the fetch still runs with nulls.
     */
    private String mPatientId;
    private String mPatientMRNStr;

    /**
     * Taken from the device_flag argument. The string "1" marks visit-patient mode (see
     * isVisiPatient); null, empty or "0" mark the normal mode, in which the header is tappable.
     * Most attachment and navigation calls in onClick pass it along.
     */
    private String deviceFlag;

    /**
     * Video, audio and message bar. initViews shows it only when the monitor feature is both
     * enabled and not expired.
     */
    private LinearLayout patientCommunicationlayout;
    private LinearLayout videoCallLayout;
    private LinearLayout audioCallLayout;
    private LinearLayout messageLayout;

    /**
     * Both stay null when the host does not implement them. Tablet header taps use the header
     * listener, and the tablet Attach action uses the report listener.
     */
    private PatientListeners.OnPatientHeaderTappedListener mOnPatientHeaderTappedListener;
    private PatientListeners.OnPatientReportAttachment mOnPatientReportAttachmentListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In MonitorDetailsFragment ");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.patient_monitor_screen_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Read patient arguments if present
        Bundle bundle = getArguments();
        // Without arguments, the id, MRN and deviceFlag stay null and the three flags stay false.
        if (bundle != null) {
            extractDataFromBundle(bundle);
        }

        // Because mParentScrollView is assigned only inside initViews, the title bar, the
        // communication bar and their listeners are wired once per fragment instance.
        if (mParentScrollView == null)
            initViews();

        mDetailsTask = new GetMonitorDetailsFromServerAsync();
        // Runs on the shared thread pool rather than the default serial executor, so this fetch is
        // not queued behind other AsyncTasks. params[0] is the patient id and params[1] is the
        // MRN.
        mDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Kept for the whole attachment. onClick and the task callbacks use it directly;
        // onPostExecute first checks getActivity so it does nothing after detachment.
        mContext = context;

        try {
            // Each listener is optional. A host that lacks an interface leaves that field null
            // rather than making attachment fail.
            mOnAttachmentSelectedListener = (PatientHomeFragment.OnAttachmentSelectedListener) context;
        } catch (ClassCastException e) {
            //Nothing to do with this.
        }

        try {
            mOnPatientHeaderTappedListener = (PatientListeners.OnPatientHeaderTappedListener) context;
        } catch (ClassCastException e) {
            //Nothing to do with this.
        }

        try {
            mOnPatientReportAttachmentListener = (PatientListeners.OnPatientReportAttachment) context;
        } catch (ClassCastException e) {
            //Nothing to do with this.
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mDetailsTask != null && mDetailsTask.mProgressDialog != null
                && mDetailsTask.mProgressDialog.isShowing()) {
            mDetailsTask.mProgressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Message-attachment mode relabels the right action as Attach and removes its background
        // drawable (resource 0).
        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }
        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);

        }
        // The staff-assignment activity and the hide-clinician flag both remove the right action
        // from the layout; in any other case it is made visible.
        if ((getActivity() instanceof MCTStaffAssignment) || hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }
    }

    public void extractDataFromBundle(Bundle bundle) {
        // The keys must match those used by the code that launches this fragment. A missing string
        // yields null and a missing boolean yields false.
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN");
        deviceFlag = bundle.getString("device_flag");
    }

    private void initViews() {
        // getView() is non-null here because initViews runs from onViewCreated, after onCreateView
        // has returned the inflated layout.
        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        Drawable dw = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
        // 10 is the padding in pixels between the back arrow drawable and the title text.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(R.string.monitor_details);


        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);

        //Main parent scroll view


        mParentScrollView = (ScrollView) getView().findViewById(R.id.patient_monitor_scrollview);
        // INVISIBLE keeps the scroll view's space in the layout but hides the empty vital rows
        // until setView shows them.
        mParentScrollView.setVisibility(View.INVISIBLE);

        //Avatar downloader with its placeholder image
        mcPatientAvatarDownloader = MCPatientAvatarDownloader.getInstance();
        // The placeholder is decoded from the application resources and set on the shared
        // downloader instance that updatePatientInfo later uses.
        mcPatientAvatarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

        //Updating date format
        MCFHelper.getInstance(mContext).refreshDateFormats(mContext);

        //check if visitpatient and hide appproperly
        if (deviceFlag != null && deviceFlag.equals("1") && MobileCare.sIsTablet) {
            // On a tablet in visit-patient mode the back arrow is removed, except in
            // message-attachment mode, where it stays.
            if (!isMsgAttachment) mTitleLeft.setVisibility(View.GONE);
        }

        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);

        // All three entries go to onClick, which looks the patient up as a contact before starting
        // the call or chat.
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);


        // The bar needs both license checks to pass. For example, an enabled but expired monitor
        // license hides it, and so does a disabled one.
        if (MCLicenseManager.isMonitorFeatureEnabled()) {
            if (!MCLicenseManager.isPatientMonitorFeatureExpired()) {
                patientCommunicationlayout.setVisibility(View.VISIBLE);
            } else {
                patientCommunicationlayout.setVisibility(View.GONE);
            }
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);
        }

    }

    /**
     * True only for the exact string "1". Null, "0" or any other value means the normal mode.
     */
    public boolean isVisiPatient() {
        if (deviceFlag != null && deviceFlag.equals("1")) return true;
        else return false;
    }

    private void setView() {
        // Called only from a successful fetch, so the content appears together with the filled
        // values. It must run before displayVitalSigns, which writes to the views looked up here.
        mParentScrollView.setVisibility(View.VISIBLE);

        mMonitorGraphLayout = (LinearLayout) getView().findViewById(R.id.monitor_graphical_view_layout);
        // Both rows and both arrows register this fragment as their listener. onClick groups each
        // row with its arrow in one case.
        mMonitorGraphLayout.setOnClickListener(this);

        mMonitorGraphNextBtn = (ImageView) getView().findViewById(R.id.monitor_signs_graph_next);
        mMonitorGraphNextBtn.setOnClickListener(this);


        mMonitorTableLayout = (LinearLayout) getView().findViewById(R.id.monitor_tabular_view_layout);
        mMonitorTableLayout.setOnClickListener(this);

        mMonitorTableNextBtn = (ImageView) getView().findViewById(R.id.monitor_tabular_next);
        mMonitorTableNextBtn.setOnClickListener(this);

        //Vital sign values and observation dates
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

        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
        if (MCLicenseManager.isMonitorFeatureEnabled()) {
            if (!MCLicenseManager.isPatientMonitorFeatureExpired()) {
                mAddNotes.setVisibility(View.GONE);
            } else {
                mAddNotes.setVisibility(View.GONE);
            }
        } else {
            mAddNotes.setVisibility(View.GONE);
        }

        mAddNotes.setOnClickListener(this);

        //add device icons
        mTempDevType = (ImageView) getView().findViewById(R.id.temp_device_type);
        mBPDevType = (ImageView) getView().findViewById(R.id.bp_device_type);
        mHRDevType = (ImageView) getView().findViewById(R.id.heart_device_type);
        mRRDevType = (ImageView) getView().findViewById(R.id.respiration_device_type);

        mOxDevType = (ImageView) getView().findViewById(R.id.oxygen_device_type);
        mOxPLMDevType = (ImageView) getView().findViewById(R.id.oxygen_plm_device_type);
        mOxSRCDevType = (ImageView) getView().findViewById(R.id.oxygen_src_device_type);


    }


    /**
     * Method Responsible to refresh PatientName, PatientBed id
     *
     * @param patient patient whose details are shown in the header
     */
    private void updatePatientInfo(EChartPatient patient) {
        // The avatar is requested with the argument patient id, the patient's avatar LUT and full
        // name. The downloader fills mImgAvtar itself.
        mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
        mcPatientAvatarDownloader.downloadPatientAvatar(mPatientId, patient.getPatientAvatarLUT(), mImgAvtar, patient.getFullName());

        //Patient Info header
        mHeaderLayout = (RelativeLayout) getView()
                .findViewById(R.id.patient_parent_monitor_layout);
        // The listener is cleared first so that the header becomes tappable only in the normal
        // mode checked just below.
        mHeaderLayout.setOnClickListener(null);

        mPatientInfoParentLayout = (RelativeLayout) getView().findViewById(R.id.patient_header);

        //check if intent for vist patien
        if (deviceFlag == null || deviceFlag.isEmpty() || deviceFlag.equals("0")) {
            // For example, deviceFlag "0" or no flag lets both header layouts open the patient
            // home screen through onClick; "1" leaves them inert.
            mHeaderLayout.setOnClickListener(this);
            mPatientInfoParentLayout.setOnClickListener(this);
        }

        mPatientFullName = (TextView) getView()
                .findViewById(R.id.patient_full_name);

        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        mPatientAge.setText(patient.getAge() + " | ");

        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        mPatientBedId = (TextView) getView()
                .findViewById(R.id.patient_room_bed_id);
        // MCUtil formats the room and bed ids into one display string. The same value is computed
        // again below, and the view is hidden when it is null or empty.
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(patient.getRoomId(), patient.getBedId()));

        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        mPatientMRN.setText(getString(R.string.mrn) + " " + patient.getPatientMRN());

        mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // Only M or F, in any case, sets a gender icon; any other value leaves the icon as the
        // layout defines it.
        if (patient.getGender().equalsIgnoreCase("M")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (patient.getGender().equalsIgnoreCase("F")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }


        mPatientFullName.setText(patient.getFullName());
        // A null or empty age hides the age view instead of showing a lone separator; otherwise it
        // reads as the age followed by " | ".
        if (patient.getAge() != null && !patient.getAge().isEmpty()) {
            mPatientAge.setText(patient.getAge() + " | ");
        } else {
            mPatientAge.setVisibility(View.GONE);
        }

        String roomLocationName = patient.getRoomLocationName();
        // Room name, room location and bed are each hidden when null or empty. Present values get
        // a trailing separator: for example, name "ICU" becomes "ICU " and location "East" becomes
        // "East,".
        if (roomLocationName != null && !roomLocationName.isEmpty()) {
            mPatientRoomLocationName.setText(roomLocationName.equalsIgnoreCase("") ? roomLocationName : roomLocationName + " ");
        } else {
            mPatientRoomLocationName.setVisibility(View.GONE);
        }

        String roomLocation = patient.getRoomLocation();
        if (roomLocation != null && !roomLocation.isEmpty()) {
            mPatientRoomLocation.setText(roomLocation.equalsIgnoreCase("") ? roomLocation : roomLocation + ",");
        } else {
            mPatientRoomLocation.setVisibility(View.GONE);
        }

        String bedId = MCUtil.formatPatientBedLocation(patient.getRoomId(), patient.getBedId());
        if (bedId != null && !bedId.isEmpty()) {
            mPatientBedId.setText(bedId);
        } else {
            mPatientBedId.setVisibility(View.GONE);
        }


        mPatientMRN.setText(getString(R.string.mrn) + " " + patient.getPatientMRN());

        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);

        // "Y" or "1", in any case, shows the confidential icon. Other values leave its visibility
        // as the layout set it.
        if (patient.getConfidential().equalsIgnoreCase("Y") || patient.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }
    }


    /**
     * displays vital signs on screen
     *
     * @param reports list of vital signs
     */
    private void displayVitalSigns(ArrayList<EChartVitalReport> reports) {
        // Each report is matched on its vital name, ignoring case. A name outside the nine handled
        // ones is skipped, and when a name repeats, the later report overwrites the earlier one in
        // the same views.
        EChartVitalReport report;
        for (int i = 0; i < reports.size(); i++) {
            report = reports.get(i);
            if (report.getVitalName().equalsIgnoreCase("T")) {
                // Only temperature puts the source between value and unit; for example, value
                // 37.2, source Oral and unit C give "37.2 Oral C".
                mTemperatureVal.setText(report.getVitalValue() + " " + report.getVitalSource() + " " + report.getVitalUnit());
                // A critical flag of 1 paints the value red; any other value sets it to black, so
                // each update resets the colour.
                if (report.getCritical() == 1) {
                    mTemperatureVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mTemperatureVal.setTextColor(getResources().getColor(R.color.black));
                }
                // The time is formatted by the shared date helper, whose formats initViews
                // refreshed; the tablet flag is passed to choose the format.
                mTemperatureObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                // A device flag of 1 shows the device icon for this vital; any other value hides
                // it.
                if (report.getDeviceFlag() == 1) {
                    mTempDevType.setVisibility(View.VISIBLE);
                } else mTempDevType.setVisibility(View.GONE);

            } else if (report.getVitalName().equalsIgnoreCase("HR")) {
                mHeartRateVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mHeartRateVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mHeartRateVal.setTextColor(getResources().getColor(R.color.black));
                }
                mHeartRateObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                if (report.getDeviceFlag() == 1) {
                    mHRDevType.setVisibility(View.VISIBLE);
                } else mHRDevType.setVisibility(View.GONE);

            } else if (report.getVitalName().equalsIgnoreCase("RR")) {
                mRespirationVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mRespirationVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mRespirationVal.setTextColor(getResources().getColor(R.color.black));
                }
                mRespirationObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                if (report.getDeviceFlag() == 1) {
                    mRRDevType.setVisibility(View.VISIBLE);
                } else mRRDevType.setVisibility(View.GONE);
            } else if (report.getVitalName().equalsIgnoreCase("BP")) {
                // Blood pressure follows the same steps as the other vitals: value and unit, red
                // when critical, formatted time, and the device icon.
                mBpVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mBpVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mBpVal.setTextColor(getResources().getColor(R.color.black));
                }

                mBpObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                if (report.getDeviceFlag() == 1) {
                    mBPDevType.setVisibility(View.VISIBLE);
                } else mBPDevType.setVisibility(View.GONE);

            } else if (report.getVitalName().equalsIgnoreCase("O2")) {
                mOxygenVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mOxygenVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mOxygenVal.setTextColor(getResources().getColor(R.color.black));
                }
                mOxygenObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                if (report.getDeviceFlag() == 1) {
                    mOxDevType.setVisibility(View.VISIBLE);
                } else mOxDevType.setVisibility(View.GONE);

            } else if (report.getVitalName().equalsIgnoreCase("O2LPM")) {
                mOxygenPLMVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mOxygenPLMVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mOxygenPLMVal.setTextColor(getResources().getColor(R.color.black));
                }
                mOxygenPLMObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                if (report.getDeviceFlag() == 1) {
                    mOxPLMDevType.setVisibility(View.VISIBLE);
                } else mOxPLMDevType.setVisibility(View.GONE);

            } else if (report.getVitalName().equalsIgnoreCase("O2SRC")) {
                mOxygenSRCVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mOxygenSRCVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mOxygenSRCVal.setTextColor(getResources().getColor(R.color.black));
                }
                mOxygenSRCObservationDate.setText(MCFHelper.getInstance(mContext).getDateTimeString(report.getObservationTime(), MobileCare.sIsTablet));
                if (report.getDeviceFlag() == 1) {
                    mOxSRCDevType.setVisibility(View.VISIBLE);
                } else mOxSRCDevType.setVisibility(View.GONE);

            } else if (report.getVitalName().equalsIgnoreCase("Weight")) {
                // Weight and height set only the value text and its colour; they have no
                // observation date or device icon.
                mWeightVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
                    mWeightVal.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mWeightVal.setTextColor(getResources().getColor(R.color.black));
                }
            } else if (report.getVitalName().equalsIgnoreCase("Height")) {
                mHeightVal.setText(report.getVitalValue() + " " + report.getVitalUnit());
                if (report.getCritical() == 1) {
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
        // 1111 is the request code onClick uses when a phone in message-attachment mode opens the
        // graph or table activity. An OK result passes its data intent unchanged as this
        // activity's result and closes it; any other result leaves the screen open.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            mContext.setResult(Activity.RESULT_OK, data);
            mContext.finish();
        }
    }

    /**
     * Method Responsible to go back or close the activity
     */
    public void selDeviceBack() {
        //for back in case of bot visipatient and normal call
        if (MobileCare.sIsTablet) {
            // Tablets delegate to the activity's back handling; phones close the activity
            // outright.
            mContext.onBackPressed();
        } else {
            mContext.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first triggers MCUtil's vibration, whatever the target.
        MCUtil.performClickVibrate();
        switch (v.getId()) {
            case R.id.patient_header_left:
                selDeviceBack();
                break;

            case R.id.patient_header_right_most:

                // There are four outcomes. A tablet in attach mode hands a monitor attachment to
                // the report listener. Any other tablet case opens ContactDialog. A phone in
                // attach mode returns the same fields as the activity result and finishes. Any
                // other phone case opens the clinician list. All four use report id "15" and
                // report name Monitor.
                if (MobileCare.sIsTablet) {
                    if (isMsgAttachment) {
                        EChartReportAttachment monitorReportAttachmenr = new EChartReportAttachment(mPatientInfo.getPatientId(),
                                mPatientInfo.getPatientMRN(),
                                mPatientInfo.getFullName(),
                                String.valueOf(15),
                                "Monitor", "", "", "", deviceFlag);

                        mOnPatientReportAttachmentListener.onPatientReportAttached(monitorReportAttachmenr);
                    } else {
                        new ContactDialog(
                                mContext,
                                mPatientInfo.getPatientId(),
                                mPatientInfo.getPatientMRN(),
                                mPatientInfo.getFullName(),
                                String.valueOf(15),
                                "Monitor", "", "", "").show();
                    }
                } else {
                    if (isMsgAttachment) {
                        Intent intent = new Intent();
                        intent.putExtra("patient_id", mPatientInfo.getPatientId());
                        intent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        intent.putExtra("patient_name", mPatientInfo.getFullName());
                        intent.putExtra("report_id", String.valueOf(15));
                        intent.putExtra("report_name", "Monitor");
                        intent.putExtra("lab_result_id", "");
                        intent.putExtra("imaging_report_type", "");
                        intent.putExtra("imaging_report_no", "");
                        // The extras carry the same values that the tablet branch puts into
                        // EChartReportAttachment, so the caller receives one set of fields on
                        // either platform.
                        intent.putExtra("device_flag", deviceFlag);
                        mContext.setResult(Activity.RESULT_OK, intent);
                        mContext.finish();
                    } else {
                        MCAllContact.actionClinicianList(mContext, getClass().getName(),
                                3,
                                mPatientInfo.getPatientId(),
                                mPatientInfo.getPatientMRN(),
                                mPatientInfo.getFullName(),
                                String.valueOf(15),
                                "Monitor", "", "", "", deviceFlag);
                    }
                }
                break;

            case R.id.patient_header:
            case R.id.patient_parent_monitor_layout:

                // On tablets every mode goes through the header listener. On phones,
                // message-attachment mode visits the patient home through MCUtil, attachment mode
                // opens the home screen for attachment, and normal mode opens it plainly.
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(mContext, mPatientId, mPatientMRNStr);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(mContext,
                                PatientMonitorDetailsFragment.this.getClass().getName(),
                                mPatientId, mPatientMRNStr, isAttachment, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(mContext,
                                PatientMonitorDetailsFragment.this.getClass().getName(),
                                mPatientId, mPatientMRNStr, false);
                    }
                }

                // Each phone branch above starts another screen, so this activity is closed
                // afterwards. Tablets keep it, because navigation went through the host listener.
                if (!MobileCare.sIsTablet) {
                    mContext.finish();
                }

                break;
            case R.id.monitor_graphical_view_layout:
            case R.id.monitor_signs_graph_next:
                // In every mode a tablet sends an attachment holding only the id, MRN and
                // deviceFlag, with code 16, to the host listener. A phone opens the graph
                // activity: for a 1111 result in message-attachment mode, for attachment in
                // attachment mode, and plainly otherwise.
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 16, hideClinician);
                    } else {
                        Intent intent = new Intent(getContext(), PatientMonitorOnGraphActivity.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientInfo.getPatientId());
                        intent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        intent.putExtra("device_flag", deviceFlag);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 16, hideClinician);
                    } else {
                        PatientMonitorOnGraphActivity.openPatientMonitorOnGraphActivityForAttachment(mContext, PatientMonitorDetailsFragment.this.getClass().getName(), mPatientInfo.getPatientId(), mPatientMRNStr, isAttachment, deviceFlag, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 16, hideClinician);
                    } else {
                        PatientMonitorOnGraphActivity.openPatientMonitorOnGraphActivity(mContext, PatientMonitorDetailsFragment.this.getClass().getName(),
                                mPatientInfo.getPatientId(), mPatientMRNStr, hideClinician, deviceFlag);
                    }
                }
                break;

            case R.id.monitor_tabular_view_layout:
            case R.id.monitor_tabular_next:
                // Mirrors the graph case, using code 17 and the table activity. A 1111 result
                // comes back through onActivityResult in the same way.
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 17, hideClinician);
                    } else {
                        Intent intent = new Intent(getContext(), PatientMonitorOnTableActivity.class);
                        intent.putExtra("pat_rec_att", true);
                        intent.putExtra("patient_id", mPatientInfo.getPatientId());
                        intent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        intent.putExtra("device_flag", deviceFlag);
                        startActivityForResult(intent, 1111);
                    }
                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 17, hideClinician);
                    } else {
                        PatientMonitorOnTableActivity.openPatientMonitorOnTableActivityForAttachment(mContext, PatientMonitorDetailsFragment.this.getClass().getName(), mPatientInfo.getPatientId(), mPatientMRNStr, isAttachment, deviceFlag, hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, isAttachment, isMsgAttachment, 17, hideClinician);
                    } else {
                        PatientMonitorOnTableActivity.openPatientMonitorOnTableActivity(mContext, PatientMonitorDetailsFragment.this.getClass().getName(), mPatientInfo.getPatientId(), mPatientMRNStr, hideClinician, deviceFlag);
                    }
                }
                break;


            case R.id.addNotes:
                // Notes taps are ignored in message-attachment mode. Tablets pass code 18 with
                // isAttachment forced to false, and phones open the notes activity with the id,
                // MRN and deviceFlag.
                if (!isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "", deviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mReportAttachment, false, isMsgAttachment, 18, hideClinician);
                    } else
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(mContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), deviceFlag);
                }
                break;

            case R.id.videoCallLayout:
                // Each communication button builds a PatientAsContactChecker for the patient,
                // using 2 for video, 1 for audio and 3 for messaging. A found address starts the
                // call or chat; otherwise the returned message is shown as a short toast.
                PatientAsContactChecker pacVideo = new PatientAsContactChecker(2, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeVideoCall(mContext, address);
                    }

                    @Override
                    public void onContactNotPresence(String msg) {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                // execute() starts the lookup. The listener callbacks use mContext, the activity
                // captured in onAttach.
                pacVideo.execute();
                break;
            case R.id.audioCallLayout:
                PatientAsContactChecker pacAudio = new PatientAsContactChecker(1, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeAudioCall(mContext, address);
                    }

                    @Override
                    public void onContactNotPresence(String msg) {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                pacAudio.execute();
                break;
            case R.id.messageLayout:
                PatientAsContactChecker pacMessage = new PatientAsContactChecker(3, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeChatRequest(mContext, address);
                    }

                    @Override
                    public void onContactNotPresence(String msg) {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                pacMessage.execute();
                break;
        }
    }

    /**
     * This class is responsible to get the patient's monitor vital reports.
     */
    private class GetMonitorDetailsFromServerAsync extends AsyncTask<String, Void, EChartVitalReportMain> {

        /**
         * Created in onPreExecute and dismissed on every exit path of onPostExecute, or in onDetach.
         */
        private MCCustomProgressDialog mProgressDialog;
        /**
         * Stays null when the fetch throws, because each caught exception is only logged.
         * onPostExecute then treats the null as a failed fetch.
         */
        private EChartVitalReportMain mMonitorReports;

        @Override
        protected EChartVitalReportMain doInBackground(String... params) {

            try {
                // Runs on a pool thread with the patient id and MRN passed in onViewCreated.
                // EChartException, IOException and NetworkException are logged and swallowed, so
                // null is returned.
                mMonitorReports = MCController.getInstance().fetchEchartPatientMonitorVitalsReport(params[0], params[1]);
            } catch (EChartException e) {
                LogAdapter.trace(GetMonitorDetailsFromServerAsync.class.getSimpleName(), e);
            } catch (IOException e) {
                LogAdapter.trace(GetMonitorDetailsFromServerAsync.class.getSimpleName(), e);
            } catch (NetworkException e) {
                LogAdapter.trace(GetMonitorDetailsFromServerAsync.class.getSimpleName(), e);
            }
            return mMonitorReports;
        }

        @Override
        protected void onPostExecute(EChartVitalReportMain monitorReports) {
            super.onPostExecute(monitorReports);


            // The fragment may have been detached while the fetch ran; with no activity there is
            // nothing to update or close.
            if (getActivity() == null) {
                return;
            }

            // Success needs a non-null result whose patient has an MRN that is non-blank after
            // trimming; for example, an MRN of "  " counts as missing.
            if (monitorReports != null && monitorReports.getPatientInfo() != null && monitorReports.getPatientInfo().getPatientMRN() != null
                    && monitorReports.getPatientInfo().getPatientMRN().trim().length() > 0) {

                // Show reports
                if (monitorReports.getVitalsReport() != null && monitorReports.getVitalsReport().size() != 0) {

                    // Order matters: setView looks up the views that displayVitalSigns fills, and
                    // mPatientInfo is replaced with the fetched patient before onClick or the
                    // header reads it.
                    setView();
                    displayVitalSigns(monitorReports.getVitalsReport());
                    mPatientInfo = monitorReports.getPatientInfo();
                    updatePatientInfo(mPatientInfo);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                } else {
                    // No vitals: show a toast, close the dialog and finish the activity, on
                    // tablets as well as phones.
                    Toast.makeText(mContext, mContext.getString(R.string.msg_no_monitor_history_found), Toast.LENGTH_LONG).show();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    PatientMonitorDetailsFragment.this.getActivity().finish();
                }
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A null result, which includes any swallowed fetch exception, adds the
                // connectivity message. A result that lacks a usable MRN gets only the no-history
                // message.
                if (monitorReports != null)
                {
                    Toast.makeText(mContext, mContext.getString(R.string.msg_no_monitor_history_found), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(mContext, mContext.getString(R.string.msg_no_monitor_history_found) + " " + mContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                }

                // Exit activity
                if (MobileCare.sIsTablet) {
                    // As in selDeviceBack, tablets leave through back handling and phones finish
                    // the activity.
                    mContext.onBackPressed();
                } else {
                    mContext.finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Does not create a second dialog if this task's dialog is already showing.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                return;
            }

            // Shown on the main thread before doInBackground starts, attached to the activity
            // captured in onAttach.
            mProgressDialog = new MCCustomProgressDialog(mContext, false, R.string.msg_fetch_monitor_history);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

}
