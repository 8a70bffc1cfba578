/*
 * Loads a patient's monitor vital history in the background and shows it as a table, with one
 * header label per vital that switches the table when tapped, above a patient header and a row of
 * call and message actions. onAttach keeps the host activity and whichever listener interfaces it
 * implements. onStart reads the arguments and looks up views once. Each onResume starts a new
 * PatientVitalGraphsTask, whose onPostExecute either fills the header and table or leaves the
 * screen. mPatientInfo is set only by a successful fetch, and the click handlers read it to build
 * attachments, contact dialogs and call requests.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCVitalTableAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistory;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistoryMain;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click listener for the header, communication and notes views. onClick dispatches
 * on view id, while the vital labels get their own anonymous listeners.
 */
public class MonitorTableFragment extends Fragment implements View.OnClickListener {
    /*-------------------------------------------------------------------------
     * Static data members [START]
     *------------------------------------------------------------------------*/

    private final static String TAG = "MonitorTableFragment";
    /*-------------------------------------------------------------------------
     * Static data members [END]
     *------------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * Member data members [START]
     *------------------------------------------------------------------------*/
    /**
     * Patient communication layouts
     */
    private LinearLayout patientCommunicationlayout;
    /**
     * Each of these three gets this fragment as click listener in initViews. onClick maps them to
     * the video, audio and message cases.
     */
    private LinearLayout videoCallLayout;
    private LinearLayout messageLayout;
    private LinearLayout audioCallLayout;
    /**
     * Flag to differentiate a message call
     */
    private boolean isMsgAttachment;
    /**
     * Boolean to check whether Clinician needs to be hide or not
     */
    private boolean hideClinician;
    /**
     * Adapter for the vital table
     */
    private MCVitalTableAdapter mMessageListAdapter;
    /*-------------------------------------------------------------------------
     * UI Components
     *------------------------------------------------------------------------*/
    /**
     * Add notes label
     */
    private TextView mAddNotes;
    /**
     * Left header title label
     */
    private TextView mTitleLeft;
    /**
     * centre header title label
     */
    private TextView mTitleCentre;
    /**
     * Right header title label
     */
    private TextView mTitleRight;
    /**
     * Patient avatar image
     */
    private ImageView mAvtarImage;
    /**
     * Patient confidential image mark
     */
    private ImageView mConfidential;
    /**
     * Patient gender ico
     */
    private ImageView imgPatientGender;
    /**
     * Patient full name label
     */
    private TextView mPatientFullName;
    /**
     * Patient age label
     */
    private TextView mPatientAge;
    /**
     * Patient gender label
     */
    private TextView mPatientGender;
    /**
     * Patient MRN label
     */
    private TextView mPatientMRN;
    /**
     * Patient bed id label
     */
    private TextView mPatientBedId;
    /**
     * Patient room location name
     */
    private TextView mPatientRoomLocationName;
    /**
     * Patient room location
     */
    private TextView mPatientRoomLocation;
    /**
     * ListView to show vital measurement's table
     */
    private ListView mVitalTableListView;
    /**
     * Root layout
     */
    private RelativeLayout mParentLayoutView;
    /**
     * Layout that contains patient header
     */
    private RelativeLayout mHeaderLayout;
    /*-------------------------------------------------------------------------
     * Other helpers
     *------------------------------------------------------------------------*/
    /**
     * Patient field details
     */
    private String mPatientId;
    /**
     * Read from the arguments bundle. Together with mPatientId it is passed to the fetch task and
     * to every header tap navigation.
     */
    private String mPatientMRNStr;
    /**
     * Set from call_attachment. It makes onStart hide the right label before the final visibility
     * rule runs, and it picks the attachment branch on header taps.
     */
    private boolean isAttachment;
    /**
     * Assigned only in onPostExecute when the fetch returned a patient with a non-blank MRN and a
     * non-empty vital list.
     */
    private EChartPatient mPatientInfo;
    /**
     * Cast from the host activity in onAttach and left null if the activity does not implement the
     * interface. Only the tablet branches of the header tap use it.
     */
    private PatientListeners.OnPatientHeaderTappedListener mOnPatientHeaderTappedListener;
    /**
     * Shared instance from getInstance, given the avatar placeholder in initViews and used by
     * updatePatientInfo.
     */
    private MCPatientAvatarDownloader mPatientAvtarDownloader;
    /**
     * Host activity kept in onAttach. It serves as Context, as the target of finish and
     * onBackPressed, and as the activity whose result is set.
     */
    private Activity mContext;
    /**
     * Report attachment listener
     */
    private PatientListeners.OnPatientReportAttachment mOnPatientReportAttachmentListener;

    /**
     * Visi Device flag
     */
    private String visiDeviceFlag;

    /**
     * Attachment selection listener
     */
    private PatientHomeFragment.OnAttachmentSelectedListener mOnAttachmentSelectedListener;
    /**
     * The task most recently started by onResume. onDetach reads its dialog, and each resume
     * replaces the reference with a new task.
     */
    private PatientVitalGraphsTask patientVitalTablesTask;
    /*-------------------------------------------------------------------------
     * Member data members [END]
     *------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In MonitorTableFragment ");
        // Inflated without attaching to the container. The views are looked up later through
        // getView, from onStart on.
        return inflater.inflate(R.layout.patient_vital_sign_table, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        // Each cast is tried on its own, so an activity that implements only some of the
        // interfaces still gets those. A failed cast leaves that field null.
        try {
            mOnPatientHeaderTappedListener = (PatientListeners.OnPatientHeaderTappedListener) activity;
        } catch (ClassCastException ignored) {
        }
        try {
            mOnPatientReportAttachmentListener = (PatientListeners.OnPatientReportAttachment) mContext;
        } catch (ClassCastException ignored) {

        }

        try {
            mOnAttachmentSelectedListener = (PatientHomeFragment.OnAttachmentSelectedListener) mContext;
        } catch (ClassCastException ignored) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (patientVitalTablesTask != null && patientVitalTablesTask.monitorTableProgressDialog != null
                && patientVitalTablesTask.monitorTableProgressDialog.isShowing()) {
            patientVitalTablesTask.monitorTableProgressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The arguments are read again on every start, so the id, MRN and flags are current before
        // onResume passes them to the fetch.
        Bundle bundle = getArguments();
        if (bundle != null) {
            extractDataFromBundle(bundle);
        }
        // mParentLayoutView serves as the marker that views were looked up, so initViews runs only
        // while it is still null.
        if (mParentLayoutView == null) {
            initViews();
        }

        // The two attachment rules run first, but the last if/else always sets the label's
        // visibility, so it decides the outcome. For example, isAttachment true with hideClinician
        // false ends VISIBLE.
        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        // For message attachments the label shows the attach text with no background. A tap still
        // lands in the patient_header_right_most case, where isMsgAttachment selects the attach
        // path.
        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }
        // On the staff assignment screen, or when hideClinician is set, the label is removed from
        // layout with GONE rather than left as empty space.
        if (getActivity() instanceof MCTStaffAssignment || hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Update date formates
        MCFHelper.getInstance(mContext).refreshDateFormats(mContext);
        // A new task starts on every resume, so coming back to the fragment fetches again. The
        // thread pool executor lets it run alongside other AsyncTasks instead of waiting on the
        // serial executor. The params order, id then MRN, matches params[0] and params[1] in
        // doInBackground.
        patientVitalTablesTask = new PatientVitalGraphsTask();
        patientVitalTablesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);

    }

    /**
     * Reads patient details and flags from bundle
     *
     * @param bundle Bundle which is received from caller activity
     */
    public void extractDataFromBundle(Bundle bundle) {
        // Keys must match those the caller puts in the bundle. A missing string reads as null and
        // a missing boolean as false.
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN");
        // A null, empty or "0" value lets updatePatientInfo wire header taps. The value is also
        // forwarded unchanged on the attachment, clinician list and notes paths.
        visiDeviceFlag = bundle.getString("device_flag");

    }

    /**
     * Initializes different view components and takes references of them
     */
    private void initViews() {
        //area header
        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        // The back arrow goes on the left of the label, with a compound padding of 10 pixels, and
        // a tap on it reaches selDeviceBack through onClick.
        Drawable backArrowIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(backArrowIcon, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(R.string.lbl_monitor_table);

        // Right most title label
        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);
        mVitalTableListView = (ListView) getView().findViewById(R.id.layout_charts);
        mParentLayoutView = (RelativeLayout) getView().findViewById(R.id.root_layout);
        // The root stays invisible until onPostExecute has data, so the empty header and table are
        // not shown during the fetch.
        mParentLayoutView.setVisibility(View.INVISIBLE);

        mPatientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        // The placeholder is decoded from the application resources each time initViews runs and
        // set on the shared downloader.
        mPatientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar));

        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);

        // If license for monitor is not present then do not show patient communication layout
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update patient info fields on UI
     */
    private void updatePatientInfo(EChartPatient patientInfo) {


        // Views are looked up again on each call. The downloader gets the patient id, the avatar
        // LUT value, the target view and the full name.
        mAvtarImage = (ImageView) getView().findViewById(R.id.patient_avtar);
        mPatientAvtarDownloader.downloadPatientAvatar(mPatientId, patientInfo.getPatientAvatarLUT(), mAvtarImage, patientInfo.getFullName());

        mHeaderLayout = (RelativeLayout) getView().findViewById(R.id.patient_header);
        // Header taps are wired only for a null, empty or "0" device flag. Any other value, such
        // as "1", leaves the header without this listener.
        if (visiDeviceFlag == null || visiDeviceFlag.isEmpty() || visiDeviceFlag.equals("0")) {
            mHeaderLayout.setOnClickListener(this);
        }

        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientFullName.setText(patientInfo.getFullName());

        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        // This setText runs before the age check below, so a null age shows "null | " only until
        // the else branch hides the view.
        mPatientAge.setText(patientInfo.getAge() + " | ");

        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        // A non-empty age keeps the "age | " text. A null or empty age hides the age view.
        if (patientInfo.getAge() != null && !patientInfo.getAge().isEmpty()) {
            mPatientAge.setText(patientInfo.getAge() + " | ");
        } else {
            mPatientAge.setVisibility(View.GONE);
            mPatientAge.setVisibility(View.GONE);
        }

        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        // The MRN is prefixed with the localized label and a space.
        mPatientMRN.setText(getString(R.string.mrn) + " " + patientInfo.getPatientMRN());

        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        String nameLocation = patientInfo.getRoomLocationName();
        // A separator is added only to a non-empty value, so an empty room part leaves no stray
        // space or comma. For example, "ICU" and "12" become "ICU " and "12, " ahead of the bed
        // text. Both getters must return non-null strings, because equalsIgnoreCase is called on
        // them.
        if (!nameLocation.equalsIgnoreCase("")) {
            nameLocation += " ";
        }
        mPatientRoomLocationName.setText(nameLocation);

        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        String roomLocation = patientInfo.getRoomLocation();
        //if room location has value then add ", "
        if (!roomLocation.equalsIgnoreCase("")) {
            roomLocation += ", ";
        }
        mPatientRoomLocation.setText(roomLocation);

        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        // Room id and bed id are combined into the bed text by MCUtil.formatPatientBedLocation.
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientInfo.getRoomId(), patientInfo.getBedId()));

        // Add notes label
        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);

        // Both branches set GONE, so the notes label stays hidden whatever the license state,
        // while its click listener is still set below.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            mAddNotes.setVisibility(View.GONE);

        } else {
            mAddNotes.setVisibility(View.GONE);
        }
        mAddNotes.setOnClickListener(this);

        imgPatientGender = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // "M" in any case gets the male icon, and any other value, including empty, gets the
        // female icon. getGender must not return null.
        if (patientInfo.getGender().equalsIgnoreCase("M")) {
            imgPatientGender.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else {
            imgPatientGender.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }

        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // "Y" or "1", ignoring case, shows the mark. Any other value leaves the visibility the
        // layout gave it.
        if (patientInfo.getConfidential().equalsIgnoreCase("Y") || patientInfo.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }


    }


    /**
     * @param vitalHistoryList - list of vital histories, one header label per vital
     */
    private void setUpTableViews(List<EChartVitalHistory> vitalHistoryList) {
        final LinearLayout chartHeaderLayout = (LinearLayout) getView().findViewById(R.id.layout_chart_header);
        // The header row is cleared first because each resume fetches again and calls this method
        // again. Without the clear, a second set of labels would be appended.
        chartHeaderLayout.removeAllViews();

        final int vitalListSize = vitalHistoryList.size();
        // Labels are added in list order. Index 0 starts selected and its table is drawn during
        // this loop.
        for (int i = 0; i < vitalListSize; i++) {
            final EChartVitalHistory vitalHistory = vitalHistoryList.get(i);

            final TextView txtVitalLabel = new TextView(mContext);
            // On tablets each label gets zero width and weight 1, so the vitals share the row
            // equally. On phones each label gets the fixed vital_label_width dimension instead.
            if (MobileCare.sIsTablet) {
                LinearLayout.LayoutParams vitalTextLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                txtVitalLabel.setLayoutParams(vitalTextLayoutParams);
            } else {
                // Update fixed width of label rather than using weight.
                Resources resources = mContext.getResources();
                int width = resources.getDimensionPixelSize(R.dimen.vital_label_width);
                LinearLayout.LayoutParams vitalTextLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                txtVitalLabel.setLayoutParams(vitalTextLayoutParams);
            }

            txtVitalLabel.setText(vitalHistory.getVitalName());
            // The text appearance is applied before setTextColor, so the explicit dark gray
            // overrides the appearance's color.
            txtVitalLabel.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            txtVitalLabel.setGravity(Gravity.CENTER);
            txtVitalLabel.setTextColor(Color.DKGRAY);

            //Make the first vital field selected initially
            if (i == 0) {
                // The BOLD_ITALIC call replaces the BOLD one, so the selected label ends up bold
                // italic with the border drawable behind it.
                txtVitalLabel.setTypeface(null, Typeface.BOLD);
                txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                txtVitalLabel.setBackgroundResource(R.drawable.border);
                drawVitalHistoryTable(vitalHistory);
            } else {
                // setBackgroundResource(0) after the white color clears the background, so
                // unselected labels end with none.
                txtVitalLabel.setTypeface(null, Typeface.NORMAL);
                txtVitalLabel.setBackgroundColor(Color.WHITE);
                txtVitalLabel.setBackgroundResource(0);

            }

            // Each listener captures its own label and vitalHistory, so a tap restyles that label
            // and redraws that vital's table.
            txtVitalLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    // Every child is reset to normal with no background, and the tapped label is
                    // restyled as selected inside the same loop. After the last iteration only the
                    // tapped label looks selected. The cast holds because this method adds only
                    // TextViews after clearing the row.
                    for (int i = 0; i < chartHeaderLayout.getChildCount(); i++) {
                        TextView tv = (TextView) chartHeaderLayout.getChildAt(i);
                        tv.setTypeface(null, Typeface.NORMAL);
                        tv.setBackgroundColor(Color.WHITE);
                        tv.setBackgroundResource(0);

                        txtVitalLabel.setTypeface(null, Typeface.BOLD);
                        txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                        txtVitalLabel.setBackgroundResource(R.drawable.border);
                    }



                    drawVitalHistoryTable(vitalHistory);
                }
            });
            chartHeaderLayout.addView(txtVitalLabel);

        }

    }

    /**
     * Shows vital history data in the table list
     *
     * @param vitalHistory - vital history whose data is shown
     */
    private void drawVitalHistoryTable(EChartVitalHistory vitalHistory) {


        // Collections.sort orders the vital data by the elements' natural ordering, which requires
        // them to be Comparable. The adapter then receives getVitalData() together with the
        // vital's unit.
        Collections.sort(vitalHistory.getVitalData());

        mMessageListAdapter = new MCVitalTableAdapter(mContext, vitalHistory.getVitalData(), vitalHistory.getVitalUnit());
        // A new adapter replaces the old one on every draw, whether on the first load or on a
        // label tap.
        mVitalTableListView.setAdapter(mMessageListAdapter);

    }

    /**
     * Tablets use the activity's back handling, and phones finish the activity. The same split is
     * used when the fetch yields nothing.
     */
    public void selDeviceBack() {
        if (MobileCare.sIsTablet) {
            mContext.onBackPressed();
        } else {
            mContext.finish();
        }
    }

    /*-------------------------------------------------------------------------
   * Implementation of click/tap listener on view [START]
   *-----------------------------------------------------------------------*/

    /**
     * Handles taps on header, communication and notes views
     *
     * @param view Tapped view
     */
    @Override
    public void onClick(View view) {
        // Vibrates on every tap routed here, including views with no matching case.
        MCUtil.performClickVibrate();
        switch (view.getId()) {
            case R.id.patient_header_left:
                selDeviceBack();
                break;

            case R.id.patient_header_right_most:
                if (MobileCare.sIsTablet) {
                    if (isMsgAttachment) {
                        // On tablets a message attachment goes to the activity listener as an
                        // EChartReportAttachment. Otherwise a ContactDialog opens. Both use report
                        // id "17" and the name "Monitor - Tabular trending", the same values as
                        // the phone branches.
                        EChartReportAttachment mEChartReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(17), "Monitor - Tabular trending", "", "", "", visiDeviceFlag);
                        mOnPatientReportAttachmentListener.onPatientReportAttached(mEChartReportAttachment);
                    } else {
                        ContactDialog contactDialog = new ContactDialog(mContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(17), "Monitor - Tabular trending", "", "", "");
                        contactDialog.show();
                    }
                } else {
                    if (isMsgAttachment) {
                        // On phones a message attachment returns the report fields as extras
                        // through setResult and finishes the activity. The extra keys follow the
                        // fields of the tablet attachment object.
                        Intent data = new Intent();
                        data.putExtra("patient_id", mPatientInfo.getPatientId());
                        data.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        data.putExtra("patient_name", mPatientInfo.getFullName());
                        data.putExtra("report_id", String.valueOf(17));
                        data.putExtra("report_name", "Monitor - Tabular trending");
                        data.putExtra("lab_result_id", "");
                        data.putExtra("imaging_report_type", "");
                        data.putExtra("imaging_report_no", "");
                        data.putExtra("device_flag", visiDeviceFlag);
                        mContext.setResult(Activity.RESULT_OK, data);
                        mContext.finish();

                    } else {
                        // Otherwise the clinician list opens with this class's name, 3, the
                        // patient fields, the same report id and name, and the device flag.
                        MCAllContact.actionClinicianList(mContext, getClass().getName(), 3, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(17), "Monitor - Tabular trending", "", "", "", visiDeviceFlag);
                    }
                }
                break;
            case R.id.patient_header:
                // Tablets always defer to the header listener with both flags. Phones choose by
                // mode: a message attachment visits the home screen through MCUtil, a call
                // attachment opens the attachment variant with hideClinician, and any other case
                // opens the normal home screen.
                if (isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId,
                                mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(mContext, mPatientId,
                                mPatientMRNStr);
                    }

                } else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId,
                                mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(mContext,
                                getClass().getName(), mPatientId, mPatientMRNStr,
                                isAttachment, hideClinician);
                    }

                } else {
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId,
                                mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(mContext, getClass().getName(),
                                mPatientId, mPatientMRNStr, false);
                    }
                }
                // Phones finish this activity after starting the next screen, so it leaves the
                // back stack. Tablets keep it.
                if (!MobileCare.sIsTablet) {
                    mContext.finish();
                }
                break;
            case R.id.videoCallLayout:
                // Each communication tap runs a PatientAsContactChecker on mPatientInfo with a
                // different first argument (2 for video, 1 for audio, 3 for message). Its listener
                // places the request with the found address or shows the returned message as a
                // toast.
                new PatientAsContactChecker(2, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address patientAddress) {
                        PatientAsContactChecker.makeVideoCall(mContext, patientAddress);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            case R.id.audioCallLayout:
                new PatientAsContactChecker(1, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address patientAddress) {
                        PatientAsContactChecker.makeAudioCall(mContext, patientAddress);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            case R.id.messageLayout:
                new PatientAsContactChecker(3, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address patientAddress) {
                        PatientAsContactChecker.makeChatRequest(mContext, patientAddress);

                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            case R.id.addNotes:
                // Ignored in message attachment mode. Tablets pass the listener an attachment that
                // has only id, MRN and device flag, plus 18 and both flags. Phones open the add
                // notes activity directly.
                if (!isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment mEChartReportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                "", "", "", "", "", "", visiDeviceFlag);
                        mOnAttachmentSelectedListener.onAttachmentSelectListener(mEChartReportAttachment, isAttachment,
                                isMsgAttachment, 18, hideClinician);
                    } else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(mContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), visiDeviceFlag);

                    }

                }
                break;
        }
    }
    /*-------------------------------------------------------------------------
     * Implementation of click/tap listener on view [END]
     *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * [Asynchronous Tasks]
     *-----------------------------------------------------------------------*/
    public class PatientVitalGraphsTask extends AsyncTask<String, Void, EChartVitalHistoryMain> {


        /**
         * The dialog is dismissed in onPostExecute whether or not the fetch succeeded; once the
         * fragment has detached, onDetach has dismissed it.
         */
        private MCCustomProgressDialog monitorTableProgressDialog;
        /**
         * Filled by doInBackground from the caught exception. An IOException sets only the message
         * and leaves errorCode at 0.
         */
        private int errorCode = 0;
        private String errorMessage = null;

        @Override
        protected EChartVitalHistoryMain doInBackground(String... params) {
            try {
                // Any of the three caught exceptions is logged and ends in the null return below,
                // which onPostExecute treats as no history found.
                return MCController.getInstance().fetchPatientMonitorHistory(params[0], params[1]);
            } catch (NetworkException ne) {
                errorCode = ne.getErrorCode();
                errorMessage = ne.getMessage();
                LogAdapter.trace("PatientVitalTablesTask", ne);
            } catch (EChartException ce) {
                errorCode = ce.getErrorCode();
                errorMessage = ce.getMessage();
                LogAdapter.trace("PatientVitalTablesTask", ce);
            } catch (IOException ioe) {
                errorMessage = ioe.getMessage();
                LogAdapter.trace("PatientVitalTablesTask", ioe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(EChartVitalHistoryMain messageList) {
            super.onPostExecute(messageList);

            // Check if user is still on activity
            if (getActivity() == null) {
                return;
            }


            // Check progress bar is present then cancel it
            if (monitorTableProgressDialog != null && monitorTableProgressDialog.isShowing()) {
                monitorTableProgressDialog.dismiss();
            }
            // A null result, or a patient with a null or blank MRN, counts as a failed fetch. The
            // toast joins the no-history and internet-down messages, and the screen is left. For
            // example, an MRN of "  " trims to length 0 and takes this path.
            if (messageList == null || messageList.getPatientInfo() == null
                    || messageList.getPatientInfo().getPatientMRN() == null
                    || messageList.getPatientInfo().getPatientMRN().trim().length() == 0) {
                Toast.makeText(mContext, mContext.getString(R.string.msg_no_monitor_history_found)
                        + " " + mContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                if (MobileCare.sIsTablet) {
                    mContext.onBackPressed();
                } else {
                    mContext.finish();
                }
            } else {
                final ArrayList<EChartVitalHistory> vitalHistoryList = messageList.getVitalHistoryList();

                // A valid patient with no vitals gets only the no-history toast and leaves the
                // screen the same way.
                if (vitalHistoryList == null || vitalHistoryList.isEmpty()) {
                    Toast.makeText(mContext, getString(R.string.msg_no_monitor_history_found), Toast.LENGTH_LONG).show();
                    if (MobileCare.sIsTablet) {
                        mContext.onBackPressed();
                    } else {
                        mContext.finish();
                    }
                } else {
                    // The table is built first, then the patient fields are filled, then the root
                    // is shown. mPatientInfo is assigned here before the click handlers can read
                    // it.
                    setUpTableViews(vitalHistoryList);

                    // Update patient info top of the list
                    mPatientInfo = messageList.getPatientInfo();
                    updatePatientInfo(mPatientInfo);

                    mParentLayoutView.setVisibility(View.VISIBLE);
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task is created new in onResume, so this field starts null and a fresh dialog
            // is created and shown before the fetch begins.
            if (monitorTableProgressDialog == null || !monitorTableProgressDialog.isShowing()) {
                monitorTableProgressDialog = new MCCustomProgressDialog(mContext, false, R.string.msg_fetch_monitor_history);
                monitorTableProgressDialog.show();
            }
        }
    }

    // Pick on activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1111 with RESULT_OK is handled. Its data becomes this activity's
        // result and the activity finishes, and any other result is ignored.
        if (requestCode == 1111 &&
                resultCode == Activity.RESULT_OK) {
            mContext.setResult(Activity.RESULT_OK, data);
            //close current activity stack
            mContext.finish();
        }

    }
}
