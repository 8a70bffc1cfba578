/*
 * Shows one patient's microbiology results on three screens: the report list, one report's
 * specimens grouped by observation date, and one date's observations, under a patient header with
 * call, chat and clinician actions. onStart reads the arguments, fetches patient details on a
 * background task unless they are supplied, then loads microbiology data through the controller.
 * The loaded MessageBody goes to seperateTag, which rebuilds the screen that microBiologyTag
 * names. Item clicks go down a level, onBackPress goes back up, and each inflate method clears the
 * shared adapter, sets currentScreen and resets the tag fields. getMicroBiologyTag turns those
 * fields back into a path string that is sent with attachments, clinician lists and refreshes, so
 * the same level can be restored.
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.microbiology.items.MicroBiologyItem;
import com.fenranex.aconyx.mc.view.microbiology.items.ObservationDatewiseDetailsItem;
import com.fenranex.aconyx.mc.view.microbiology.items.ObservationDetailItem;
import com.fenranex.aconyx.mc.view.microbiology.items.OnBackPressCallback;
import com.fenranex.aconyx.mc.view.microbiology.items.SpecimenHeaderItem;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.microbiology.LoadMicroBiologyCallback;
import com.fenranex.aconyx.mcf.microbiology.response.MessageBody;
import com.fenranex.aconyx.mcf.microbiology.response.MicrobiologyReport;
import com.fenranex.aconyx.mcf.microbiology.response.ObservationDatewiseDetails;
import com.fenranex.aconyx.mcf.microbiology.response.ObservationDetailsList;
import com.fenranex.aconyx.mcf.microbiology.response.SpecimenReport;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.GroupAdapter;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemClickListener;

import java.io.IOException;

/**
 * Serves as click handler for the header and communication views, item click listener for the
 * adapter, back-press callback and swipe-refresh listener, and all of these paths share the
 * currentScreen and tag fields.
 */
@SuppressWarnings("ALL")
public class MicroBiologyFragment extends Fragment implements View.OnClickListener, OnItemClickListener, OnBackPressCallback, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "MicroBiologyFragment";

    private TextView mHeaderLeft;
    private TextView mHeaderCentre;
    private TextView mHeaderRight;
    /**
     * Right-most header action. It shows the clinicians label normally and the attach label when
     * isMsgAttachment is set, and it is hidden for MCTStaffAssignment hosts or when hideClinician
     * is set.
     */
    private TextView mHeaderRightMost;
    /**
     * Hidden on the report list and shown on the two deeper screens.
     */
    private CardView card_view;
    /**
     * One Groupie adapter serves all three screens, and each inflate method clears it before
     * adding that screen's items.
     */
    private GroupAdapter<GroupieViewHolder> adapter;
    private RecyclerView recyclerView;
    /**
     * The report whose specimens are shown, kept so that back from the date screen can rebuild the
     * specimen screen.
     */
    private MicrobiologyReport microbiologyReport;
    /**
     * The date whose observations are shown, kept so that currentScreenSelector can redraw that
     * screen.
     */
    private ObservationDatewiseDetails observationDatewiseDetails;

    // Screens: 20 = report list, 21 = specimens of a report, 22 = observations of a date
    private int initialScreen = -1;
    /**
     * Stays -1 until the first inflate, then holds the screen last built, and is sent as the
     * report id with attachments and clinician lists.
     */
    private int currentScreen = -1;
    /**
     * breadcrumb shows the test name, breadcrumb1 the specimen id and breadcrumb2 the formatted
     * observation date. The last two are visible only on the date screen.
     */
    private TextView breadcrumb;
    private TextView breadcrumb1;
    private TextView breadcrumb2;

    /**
     * Path parts for each level. firstScreenTag stays "-1", secondScreenTag is a test name,
     * thirdScreenTag1 a specimen id and thirdScreenTag2 an observation date. An empty string means
     * that level is not open, which getMicroBiologyTag relies on.
     */
    private String firstScreenTag = "-1";
    private String secondScreenTag = "";
    private String thirdScreenTag1 = "";
    /**
     * Must hold a decimal number whenever the date screen is built, because
     * inflateObservationDateWise parses it with Long.parseLong.
     */
    private String thirdScreenTag2 = "";

    /*
     *Variable for Adding Notes to Patient
     */
    private TextView mAddNotes;
    /**
     * Read from "call_attachment"; when true, onStart makes the right-most header invisible.
     */
    private boolean isAttachment;
    /**
     * Read from "pat_rec_att"; when true, the right-most header returns the current report path as
     * an attachment instead of opening a clinician list.
     */
    private boolean isMsgAttachment;
    private boolean hideClinician;
    /**
     * Patient id and MRN passed to PopulatePatientDetailsAsyncTask when no patient details come in
     * the arguments.
     */
    private String mPatientId;
    private String mPatientMRNStr;
    /**
     * Loaded microbiology data, null until it comes from the arguments or from fetchMicroBiology.
     * Every inflate and filter method reads the report list from it.
     */
    private MessageBody messageBody;
    private SwipeRefreshLayout swipeLayout;
    /*
     *Patient Communication Layout(Video+Audio)
     */
    private LinearLayout patientCommunicationLayout;
    /**
     * Each of these three rows starts a PatientAsContactChecker with its own mode number in
     * onClick.
     */
    private LinearLayout videoCallLayout;
    private LinearLayout audioCallLayout;
    private LinearLayout messageLayout;

        /*
         * Patient Information views
         */
    private MCPatientAvatarDownloader patientAvtarDownloader;
    private ImageView mImgAvtar;
    private ImageView mConfidential;
    private TextView mPatientAge;
    private TextView mPatientRoomLocation;
    private TextView mPatientRoomLocationName;
    private TextView mPatientGender;
    private TextView mPatientFullName;
    private TextView mPatientMRN;
    private TextView mPatientBedId;
    private RelativeLayout mHeader;
    private ImageView mGendarIcon;
    /**
     * The activity from onAttach. It serves as Context for dialogs, toasts and the layout manager,
     * and as the target for back and finish.
     */
    private Activity actContext;
    /**
     * Each callback is set only when the activity implements that interface, and stays null
     * otherwise.
     */
    private PatientHomeFragment.OnAttachmentSelectedListener mAttachmentSelectCallBack;
    private PatientListeners.OnPatientSelectedListener mPatientSelCallback;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    /**
     * The last patient details task, kept so that onDetach can close its progress dialog.
     */
    private PopulatePatientDetailsAsyncTask mDetailsTask;

    /**
     * A public no-argument constructor, which the fragment framework needs to recreate the
     * fragment.
     */
    public MicroBiologyFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        actContext=activity;
        super.onAttach(activity);
        // Each cast is tried separately, so a host that implements only some of the interfaces
        // still gets those set, and a failed cast is ignored.
        try {
            mAttachmentSelectCallBack = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
        } catch (ClassCastException e) {
        }
        try {
            mPatientSelCallback = (PatientListeners.OnPatientSelectedListener) activity;
        } catch (ClassCastException e) {
        }
        try{
            mReportAttachedCallBack=(PatientListeners.OnPatientReportAttachment)activity;
        }catch(ClassCastException e){}
    }

    /**
     * Only the dialog is handled here. The task keeps running, and its onPostExecute returns early
     * once getActivity() is null, so it would not close the dialog itself.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mDetailsTask != null && mDetailsTask.mPopulatePatientDetailPopup != null
                && mDetailsTask.mPopulatePatientDetailPopup.isShowing()) {
            mDetailsTask.mPopulatePatientDetailPopup.dismiss();
        }
    }

    /**
     * Communication, header and toolbar views are bound before the list. The toolbar reads
     * hideClinician before onStart has read the arguments, so extractDataFromBundle applies that
     * flag again later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_micro_biology, container, false);
        initCommunicationViews(rootView);
        inflatePatientInfoViews(rootView);
        initToolbar(rootView);
        initViews(rootView);
        return rootView;
    }

    /**
     * The adapter is attached to the recycler with this fragment as its click listener, and a
     * pull-down gesture calls onRefresh.
     */
    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        breadcrumb = rootView.findViewById(R.id.bread_crumb);
        breadcrumb1 = rootView.findViewById(R.id.bread_crumb1);
        breadcrumb2 = rootView.findViewById(R.id.bread_crumb2);
        card_view = rootView.findViewById(R.id.card_view);
        adapter = new GroupAdapter<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(actContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        swipeLayout = rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
    }

    /**
     * Only two item types navigate: a report row opens its specimens, and a date row opens that
     * date's observations. Any other item, such as a specimen header or an observation row,
     * reaches the else branch and only logs here.
     */
    @Override
    public void onItemClick(@NonNull Item item, @NonNull View view) {
        LogAdapter.debug(TAG, "onItemClick() called with: item = [" + item + "], view = [" + view + "]");
        if (item instanceof MicroBiologyItem) {
            MicroBiologyItem internalItem = (MicroBiologyItem) item;
            inflateObservationDatewiseDetailsItems(internalItem.microbiologyReport);
        } else if (item instanceof ObservationDatewiseDetailsItem) {
            ObservationDatewiseDetailsItem internalItem = (ObservationDatewiseDetailsItem) item;
            // The date tags are set before inflating, because inflateObservationDateWise fills its
            // breadcrumbs from them and parses thirdScreenTag2.
            thirdScreenTag1 = internalItem.parent.getSpecimenId();
            thirdScreenTag2 = internalItem.details.getObservationDate();
            LogAdapter.debug(TAG, "onItemClick: " + getMicroBiologyTag());
            inflateObservationDateWise(internalItem.details);
        } else {
            LogAdapter.debug(TAG, "microbiology else");
        }
    }

    /**
     * Returns the path of the deepest open level. For example, test "Urine", specimen "S2" and
     * date "12345" give "Urine#S2#12345"; with only the test name set it gives "Urine"; on the
     * list it gives "-1". seperateTag splits exactly this format.
     */
    private String getMicroBiologyTag() {
        if(!thirdScreenTag2.equalsIgnoreCase("")){
            return secondScreenTag + "#" + thirdScreenTag1 + "#" + thirdScreenTag2;
        }else if(!secondScreenTag.equalsIgnoreCase("")){
            return secondScreenTag;
        }else{
            return firstScreenTag;
        }
    }

    /**
     * Report list. The adapter and the deeper levels' tags are cleared first so items from a
     * deeper screen don't remain. Requires messageBody to be loaded.
     */
    private void inflateMicroBiologyItems() {
        secondScreenTag = thirdScreenTag1 = thirdScreenTag2 = "";
        card_view.setVisibility(View.GONE);
        breadcrumb.setText(firstScreenTag);
        // currentScreen is set before the adapter is refilled, so back navigation sees the list
        // screen.
        currentScreen = EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST;
        adapter.clear();
        LogAdapter.debug(TAG, "inflateObservationDatewiseDetailsItems: " + microBiologyTag);
        // Reports appear in the order of the loaded list, and an empty list leaves an empty
        // screen.
        for (MicrobiologyReport report : messageBody.getMicrobiologyReportList()) {
            adapter.add(new MicroBiologyItem(report));
        }
    }

    /**
     * Shows the specimens of one report, each as an expanded group of its observation dates. This
     * is the only place microbiologyReport is set, and back from screen 22 returns to it with the
     * date's tags cleared.
     */
    private void inflateObservationDatewiseDetailsItems(MicrobiologyReport microbiologyReport) {
        thirdScreenTag1 = thirdScreenTag2 = "";
        card_view.setVisibility(View.VISIBLE);
        // The specimen and date breadcrumbs are hidden because no date is open at this level.
        breadcrumb1.setVisibility(View.GONE);
        breadcrumb2.setVisibility(View.GONE);
        secondScreenTag = microbiologyReport.getTestName();
        breadcrumb.setText(secondScreenTag);
        this.microbiologyReport = microbiologyReport;
        currentScreen = EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATEWISE_DETAILS_LIST;
        adapter.clear();
        LogAdapter.debug(TAG, "inflateObservationDatewiseDetailsItems: " + microBiologyTag);
        // Each specimen becomes an expanded header group whose children are its date rows. Each
        // row keeps its specimen, so that onItemClick can read the specimen id from it.
        for (SpecimenReport report : microbiologyReport.getSpecimenReportList()) {
            SpecimenHeaderItem specimenHeaderItem = new SpecimenHeaderItem(report, microbiologyReport);
            ExpandableGroup expandableGroup = new ExpandableGroup(specimenHeaderItem);
            expandableGroup.setExpanded(true);
            for (ObservationDatewiseDetails details : report.getObservationDatewiseDetailsList()) {
                expandableGroup.add(new ObservationDatewiseDetailsItem(details, report));
            }
            adapter.add(expandableGroup);
        }
    }

    /**
     * Fills its breadcrumbs from the tag fields rather than from details, so callers must set
     * thirdScreenTag1 and thirdScreenTag2 to match first. onItemClick and the filter methods do
     * this.
     */
    private void inflateObservationDateWise(ObservationDatewiseDetails details) {
        card_view.setVisibility(View.VISIBLE);
        breadcrumb1.setVisibility(View.VISIBLE);
        breadcrumb2.setVisibility(View.VISIBLE);
        breadcrumb.setText(secondScreenTag);
        breadcrumb1.setText(thirdScreenTag1);
        // A non-numeric observation date throws NumberFormatException here, before the screen
        // changes.
        String dateWithTime = MCFHelper.getDateWithTime(Long.parseLong(thirdScreenTag2));

        breadcrumb2.setText(dateWithTime);
        currentScreen = EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATE_LIST;
        adapter.clear();
        // Stored so that currentScreenSelector can redraw this screen.
        observationDatewiseDetails = details;
        for (ObservationDetailsList observationDetailsList : details.getObservationDetailsList()) {
            adapter.add(new ObservationDetailItem(observationDetailsList, details));
        }
    }


    /**
     * Runs on every start. When patient details come in the arguments they are shown at once and
     * microbiology is loaded if it is missing; otherwise the details task fetches them and its
     * onPostExecute takes the same steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Once initialScreen holds the list value from an earlier start, later starts return here,
        // so coming back to the fragment does not reload anything.
        if(initialScreen==EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST)return;
        Bundle bundle = getArguments();
        if (bundle != null) {
            extractDataFromBundle(bundle);
        }
        // The details task runs on the thread-pool executor with the patient id and MRN as its two
        // parameters.
        if(patientDetails==null) {
            mDetailsTask = new PopulatePatientDetailsAsyncTask();
            mDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mPatientId, mPatientMRNStr);
        }else{
            updatePatientInfo(patientDetails);
            // As in onPostExecute, microbiology data missing from the arguments is fetched.
            if(messageBody==null){
                fetchMicroBiology(patientDetails);
            }else if (initialScreen == EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST) {
                inflateMicroBiologyItems();
            }
        }
        // isMsgAttachment is checked last, so when both flags are set the attach button ends up
        // visible.
        if (isAttachment) {
            mHeaderRightMost.setVisibility(View.INVISIBLE);
        }
        if (isMsgAttachment) {
            mHeaderRightMost.setText(R.string.lbl_attach);
            mHeaderRightMost.setBackgroundResource(0);
            mHeaderRightMost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the argument keys into fields. Missing booleans read as false, a missing screen
     * defaults to the report list, and a missing "lab_result_id" defaults to "-1", which
     * seperateTag treats as the list alone.
     */
    public void extractDataFromBundle(Bundle bundle) {
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN");
        patientDetails = bundle.getParcelable("PATIENT_DETAILS");
        messageBody = bundle.getParcelable("MICRO_BIOLOGY_DETAILS");
        initialScreen = bundle.getInt("KEY_MICROBIOLOGY_SCREEN", EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST);
        microBiologyTag = bundle.getString("lab_result_id", "-1");
        // Repeats the hiding from initToolbar now that hideClinician holds the argument value,
        // since initToolbar ran in onCreateView before the value was read.
        if (getActivity() instanceof MCTStaffAssignment || (hideClinician)) {
            if (mHeaderRightMost != null)
                mHeaderRightMost.setVisibility(View.GONE);
        }
    }

    /**
     * Path of the level to restore after data loads, in getMicroBiologyTag's format. It is set
     * from the arguments and replaced by the current path in onRefresh.
     */
    String microBiologyTag = "-1";

    /**
     * Rebuilds navigation from microBiologyTag. "-1" shows only the report list, a single test
     * name opens that report's specimens, and "testName#specimenId#observationDate" opens one
     * date's observations. Lower screens are inflated first, even when they are replaced at once,
     * because they set secondScreenTag and microbiologyReport, which back navigation and
     * getMicroBiologyTag rely on. A level no longer in the data leaves the last level found shown.
     * Test names and specimen ids must not contain "#", or the split yields the wrong parts.
     */
    private void seperateTag() {

        // For example, "Urine#S2#12345" splits into three parts: the list is built, then Urine's
        // specimens, then date 12345 of S2 if both are found. String.split drops trailing empty
        // parts, so "Urine##" yields one part.
        String[] tags = microBiologyTag.split("#");
        // A path with four or more parts matches no case, so the adapter and screen are left as
        // they were.
        switch (tags.length) {
            case 1:
                infalteFirstScreen();
                if(!microBiologyTag.equals("-1"))
                    inflateSecondScreen(tags);
                break;
            case 2:
            case 3:
                infalteFirstScreen();
                inflateSecondScreen(tags);
                MicrobiologyReport microbiologyReport = filterMicrobiologyReport(tags[0], messageBody);
                // Each lookup runs only if the level above it was found, and the filters set
                // thirdScreenTag1 and thirdScreenTag2 as they match.
                SpecimenReport specimenReport = microbiologyReport == null ? null : filterSpecimenReport(tags[1], microbiologyReport);
                ObservationDatewiseDetails observationDatewiseDetails = specimenReport == null ? null : filterDateWiseDetails(tags[2], specimenReport);
                if (observationDatewiseDetails != null)
                    inflateObservationDateWise(observationDatewiseDetails);
                break;
        }
    }

    /**
     * An unknown test name leaves the report list that was built just before.
     */
    private void inflateSecondScreen(String[] tags) {
        MicrobiologyReport microbiologyReport = filterMicrobiologyReport(tags[0], messageBody);
        if (microbiologyReport != null)
            inflateObservationDatewiseDetailsItems(microbiologyReport);
    }

    /**
     * Compares test names ignoring case and returns the first match, or null. On a match it also
     * stores the data's own spelling in secondScreenTag, so tag "urine" matching "Urine" stores
     * "Urine".
     */
    private MicrobiologyReport filterMicrobiologyReport(String tag, MessageBody messageBody) {
        MicrobiologyReport reportFound = null;
        for (MicrobiologyReport report : messageBody.getMicrobiologyReportList()) {
            String testName = report.getTestName();
            if (testName.equalsIgnoreCase(tag)) {
                secondScreenTag = testName;
                reportFound = report;
                break;
            }
        }
        if (reportFound == null) {
            LogAdapter.debug(TAG, "filterMicrobiologyReport: Not Found");
        }
        return reportFound;
    }

    /**
     * Same first-match, case-insensitive search over specimen ids, which stores the matched id in
     * thirdScreenTag1.
     */
    private SpecimenReport filterSpecimenReport(String specimenId, MicrobiologyReport microbiologyReport) {
        SpecimenReport specimenReport = null;
        for (SpecimenReport report : microbiologyReport.getSpecimenReportList()) {
            String specimenId1 = report.getSpecimenId();
            if (specimenId1.equalsIgnoreCase(specimenId)) {
                thirdScreenTag1 = specimenId1;
                specimenReport = report;
                break;
            }
        }
        if (specimenReport == null) {
            LogAdapter.debug(TAG, "filterSpecimenId: Not Found");
        }
        return specimenReport;
    }

    /**
     * Unlike the other two filters, this loop has no break, so when several dates match ignoring
     * case, the last one is returned and stored in thirdScreenTag2.
     */
    private ObservationDatewiseDetails filterDateWiseDetails(String observationDateTag, SpecimenReport specimenReport) {
        ObservationDatewiseDetails observationDatewiseDetails = null;
        for (ObservationDatewiseDetails details : specimenReport.getObservationDatewiseDetailsList()) {
            String observationDate = details.getObservationDate();
            if (observationDate.equalsIgnoreCase(observationDateTag)) {
                thirdScreenTag2 = observationDate;
                observationDatewiseDetails = details;
            }
        }
        if (observationDatewiseDetails == null) {
            LogAdapter.debug(TAG, "filterSpecimenId: Not Found");
        }
        return observationDatewiseDetails;
    }

    /**
     * Used by seperateTag and onBackPress to return to the report list.
     */
    private void infalteFirstScreen() {
        inflateMicroBiologyItems();
    }

    /**
     * The left arrow routes through onClick to the activity's back handling.
     * setCompoundDrawablePadding takes its 10 in pixels.
     */
    private void initToolbar(View rootView) {
        mHeaderLeft = rootView.findViewById(R.id.patient_header_left);
        mHeaderCentre = rootView.findViewById(R.id.patient_header_centre);
        mHeaderRight = rootView.findViewById(R.id.patient_header_right);
        mHeaderRightMost = rootView.findViewById(R.id.patient_header_right_most);
        Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mHeaderLeft.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        mHeaderLeft.setCompoundDrawablePadding(10);
        mHeaderLeft.setOnClickListener(this);
        mHeaderCentre.setText(R.string.micro_biology);
        if ((getActivity() instanceof MCTStaffAssignment) || (hideClinician)) {
            mHeaderRightMost.setVisibility(View.GONE);
        } else {
            mHeaderRightMost.setText(R.string.clinicians);
            mHeaderRightMost.setOnClickListener(this);
            mHeaderRightMost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the patient header. A non-empty room name gets a trailing space and a non-empty
     * location gets ", " so the parts run together: "Ward A" and "12" give "Ward A 12, " before
     * the bed text. Empty parts stay empty.
     */
    private void updatePatientInfo(EChartPatientDetails patientDetails) {
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
        patientAvtarDownloader.downloadPatientAvatar(patientDetails.getPatientId(), patientDetails.getPatientAvatarLUT(), mImgAvtar, patientDetails.getFullName());
        mHeader.setOnClickListener(this);
        mPatientFullName.setText(patientDetails.getFullName());
        mPatientAge.setText(patientDetails.getAge() + " | ");
        mPatientGender.setText(patientDetails.getGender());


        String floorName = patientDetails.getRoomLocationName();
        mPatientRoomLocationName.setText((floorName.equalsIgnoreCase("") ? floorName : floorName + " "));
        String roomLocation = patientDetails.getRoomLocation();
        mPatientRoomLocation.setText((roomLocation.equalsIgnoreCase("") ? roomLocation : roomLocation + ", "));
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientDetails.getRoomId(), patientDetails.getBedId()));
        mPatientMRN.setText(getString(R.string.mrn) + " " + patientDetails.getPatientMRN());
        // A gender other than M or F, in either case, leaves the icon background as the layout
        // sets it.
        if (patientDetails.getGender().equalsIgnoreCase("M")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (patientDetails.getGender().equalsIgnoreCase("F")) {
            mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }
        // The confidential icon is shown for "Y" or "1", ignoring case; otherwise it keeps its
        // layout visibility.
        if (patientDetails.getConfidential().equalsIgnoreCase("Y") || patientDetails.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }

        if (MCLicenseManager.isMonitorFeatureEnabled() && (!MCLicenseManager.isPatientMonitorFeatureExpired())) {
            mAddNotes.setVisibility(View.GONE);
        } else {
            mAddNotes.setVisibility(View.GONE);
        }
        mAddNotes.setOnClickListener(MicroBiologyFragment.this);
    }

    /**
     * Binds the header views only; updatePatientInfo fills them once details exist.
     */
    private void inflatePatientInfoViews(View rootView) {
        mImgAvtar = (ImageView) rootView.findViewById(R.id.patient_avtar);
        mHeader = (RelativeLayout) rootView.findViewById(R.id.patient_header);
        mPatientRoomLocation = (TextView) rootView.findViewById(R.id.patient_room_location);
        mPatientRoomLocationName = (TextView) rootView.findViewById(R.id.patient_room_location_name);
        mPatientGender = (TextView) rootView.findViewById(R.id.patient_gender);
        mPatientAge = (TextView) rootView.findViewById(R.id.patient_age);
        mPatientFullName = (TextView) rootView.findViewById(R.id.patient_full_name);
        mAddNotes = (TextView) rootView.findViewById(R.id.addNotes);
        mConfidential = (ImageView) rootView.findViewById(R.id.patient_conf_icon);
        mGendarIcon = (ImageView) rootView.findViewById(R.id.patient_gender_icon);
        mPatientMRN = (TextView) rootView.findViewById(R.id.patient_mr);
        mPatientBedId = (TextView) rootView.findViewById(R.id.patient_room_bed_id);
    }

    /**
     * The call and chat row is shown only while the monitor feature is enabled and not expired.
     */
    private void initCommunicationViews(View v) {
        patientCommunicationLayout = (LinearLayout) v.findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) v.findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) v.findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) v.findViewById(R.id.messageLayout);
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        if (!MCLicenseManager.isMonitorFeatureEnabled() || MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationLayout.setVisibility(View.GONE);
        } else {
            patientCommunicationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches by view id after a click vibration. The right-most header sends the current
     * level, with currentScreen as the report id and getMicroBiologyTag as the result id, either
     * as an attachment or to a clinician chooser. The route depends on tablet or phone.
     */
    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int vId = v.getId();
        if (vId == R.id.patient_header_left) {
            selDeviceBack();
        } else if (vId == R.id.patient_header_right_most) {
            // Needs loaded patient details; until the details task succeeds, this action only
            // shows a toast.
            if (patientDetails != null) {
                if (MobileCare.sIsTablet) {
                    // On a tablet, an attachment goes to the host through mReportAttachedCallBack;
                    // otherwise a ContactDialog opens with the same report fields.
                    if (isMsgAttachment) {
                        EChartReportAttachment reportAttachment=new EChartReportAttachment(patientDetails.getPatientId(),
                                patientDetails.getPatientMRN(),
                                patientDetails.getFullName(),
                                String.valueOf(currentScreen),
                                "Microbiology",
                                getMicroBiologyTag(),
                                "",
                                "",
                                patientDetails.getDeviceFlag());
                        mReportAttachedCallBack.onPatientReportAttached(reportAttachment);
                    } else {
                        new ContactDialog(actContext, patientDetails.getPatientId(), patientDetails.getPatientMRN(), patientDetails.getFullName(), String.valueOf(currentScreen),"Microbiology",getMicroBiologyTag(), "", "").show();
                    }
                } else {
                    // On a phone, the attachment returns as the activity result, with these fields
                    // as extras, and the activity then closes.
                    if (isMsgAttachment) {
                        Intent i = new Intent();
                        i.putExtra("patient_id", patientDetails.getPatientId());
                        i.putExtra("patient_mrn", patientDetails.getPatientMRN());
                        i.putExtra("patient_name", patientDetails.getFullName());
                        i.putExtra("report_id", String.valueOf(currentScreen));
                        i.putExtra("report_name", "Microbiology");
                        i.putExtra("lab_result_id", getMicroBiologyTag());
                        i.putExtra("imaging_report_type", "");
                        i.putExtra("imaging_report_no", "");

                        actContext.setResult(Activity.RESULT_OK, i);
                        actContext.finish();
                    } else {
                        MCAllContact.actionClinicianList(actContext, getClass().getName(), 3, patientDetails.getPatientId(),
                                patientDetails.getPatientMRN(), patientDetails.getFullName(), String.valueOf(currentScreen),"Microbiology", getMicroBiologyTag(), "", "",patientDetails.getDeviceFlag());
                    }
                }
            } else {
                Toast.makeText(actContext, R.string.no_clinitian_found, Toast.LENGTH_SHORT).show();
            }
        } else if (vId == R.id.videoCallLayout) {
            // The checker runs with a mode number and reports whether the patient exists as a
            // contact. If so, the call or chat starts; otherwise the error text is shown as a
            // toast.
            new PatientAsContactChecker(2, actContext, patientDetails, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeVideoCall(actContext, address);
                }

                @Override
                public void onContactNotPresence(String err) {
                    Toast.makeText(actContext, err, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } else if (vId == R.id.audioCallLayout) {
            new PatientAsContactChecker(1, actContext, patientDetails, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeAudioCall(actContext, address);
                }

                @Override
                public void onContactNotPresence(String err) {
                    Toast.makeText(actContext, err, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } else if (vId == R.id.messageLayout) {
            new PatientAsContactChecker(3, actContext, patientDetails, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                @Override
                public void onContactPresence(Address address) {
                    PatientAsContactChecker.makeChatRequest(actContext, address);
                }

                @Override
                public void onContactNotPresence(String err) {
                    Toast.makeText(actContext, err, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        }

    }

    /**
     * Sends the header arrow to the activity's own back handling rather than changing screens
     * directly.
     */
    public void selDeviceBack() {
        actContext.onBackPressed();
    }

    /**
     * Returns true when it moved up a level, and false to let the host go back. Back stops at the
     * screen the fragment opened on. From the date screen it rebuilds the stored report's
     * specimens, and from the specimens it shows the list. Any other value, such as -1, counts as
     * handled and changes nothing.
     */
    @Override
    public boolean onBackPress() {
        boolean isHandled = false;
        if (initialScreen == currentScreen) return isHandled;
        switch (currentScreen) {
            case EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST:
                return isHandled;
            case EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATEWISE_DETAILS_LIST:
                infalteFirstScreen();
                isHandled = true;
                break;
            case EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATE_LIST:
                inflateObservationDatewiseDetailsItems(microbiologyReport);
                isHandled = true;
                break;
            default:
                isHandled = true;
                break;
        }
        return isHandled;
    }

    /**
     * Redraws the current screen from the stored report or date, without changing the tag fields.
     */
    private void currentScreenSelector() {
        switch (currentScreen) {
            case EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST:
                inflateMicroBiologyItems();
                break;
            case EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATEWISE_DETAILS_LIST:
                inflateObservationDatewiseDetailsItems(microbiologyReport);
                break;
            case EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATE_LIST:
                inflateObservationDateWise(observationDatewiseDetails);
                break;
        }
    }

    /**
     * Saves the current path before reloading, so seperateTag returns to the same level with fresh
     * data.
     */
    @Override
    public void onRefresh() {
        microBiologyTag = getMicroBiologyTag();
        fetchMicroBiology(patientDetails);
    }

    /**
     * Asks the controller's microbiology adapter for data by patient id and MRN. On success the
     * data is stored, navigation is rebuilt from microBiologyTag and the refresh spinner stops.
     */
    private void fetchMicroBiology(EChartPatientDetails patientDetails) {
        MCController.getInstance().getMicroBiologyAdapter().getMicroBiology(patientDetails.getPatientId(), patientDetails.getMRN(), new LoadMicroBiologyCallback() {
            @Override
            public void onMicroBiologyLoaded(MessageBody messageBody) {
                LogAdapter.debug(TAG, "onMicroBiologyLoaded() called with: messageBody = [" + messageBody.toString() + "]");
                // A fragment detached while the load ran leaves its views and context alone.
                if (getActivity() == null) return;
                MicroBiologyFragment.this.messageBody = messageBody;
                seperateTag();
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onFailure() {
                LogAdapter.debug(TAG, "onFailure() called");
                if (getActivity() == null) return;
                swipeLayout.setRefreshing(false);
                // On failure, the screen and earlier data are kept; only the spinner stops and a
                // toast is shown.
                Toast.makeText(getContext(), "No microbiology data found", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * The patient shown in the header, taken from the arguments or the details task. It stays null
     * until then, which onClick checks before the clinician action.
     */
    EChartPatientDetails patientDetails;
    /**
     * Fetches patient details by id and MRN off the main thread, showing a progress dialog while
     * the fetch runs.
     */
    private class PopulatePatientDetailsAsyncTask extends AsyncTask<String, Void, EChartPatientDetails> {

        private MCCustomProgressDialog mPopulatePatientDetailPopup;
        /**
         * Filled when the fetch throws, alongside the null result.
         */
        int errorCode = 0;
        String errorMessage = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that is already showing is kept rather than opening a second one.
            if (mPopulatePatientDetailPopup != null && mPopulatePatientDetailPopup.isShowing()) {
                return;
            }
            mPopulatePatientDetailPopup = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_patient_detail);
            mPopulatePatientDetailPopup.show();
        }

        private EChartPatientDetails details;

        /**
         * On NetworkException or IOException, details stays null, which onPostExecute reports with
         * the network message.
         */
        @Override
        protected EChartPatientDetails doInBackground(String... param) {

            try {
                details = MCController.getInstance().fetchEchartPatientDetail(param[0], param[1]);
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
        protected void onPostExecute(EChartPatientDetails details) {
            super.onPostExecute(details);
            if (getActivity() == null) {
                return;
            }
            // Details are accepted only with a non-blank MRN, so an MRN of "  " counts as no
            // patient.
            if (details != null && details.getPatientMRN() != null && details.getPatientMRN().trim().length() > 0) {
                patientDetails = details;
                updatePatientInfo(patientDetails);
                if(messageBody==null){
                    fetchMicroBiology(patientDetails);
                }else {
                    if (initialScreen == EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST) {
                        inflateMicroBiologyItems();
                    }
                }
            } else {
                // A result without an MRN shows only the no-patient message, while a null result
                // adds the network message. In both cases the screen is left: back on a tablet,
                // finish on a phone.
                if (details != null) {
                    Toast.makeText(actContext, actContext.getString(R.string.no_patient_detail), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext, actContext.getString(R.string.no_patient_detail) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                }
                if (MobileCare.sIsTablet) {
                    actContext.onBackPressed();
                } else {
                    actContext.finish();
                }
            }
            // Closes the dialog after either outcome; a detached fragment returned earlier, and
            // onDetach closes the dialog in that case.
            if (mPopulatePatientDetailPopup != null && mPopulatePatientDetailPopup.isShowing()) {
                mPopulatePatientDetailPopup.dismiss();
            }
        }
    }

}
