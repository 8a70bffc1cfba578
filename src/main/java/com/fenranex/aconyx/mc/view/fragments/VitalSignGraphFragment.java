/*
 * Fetches a patient's vital-sign history on a background task and draws it as time charts, one
 * vital at a time, under a patient header. onStart reads the arguments and builds the views once,
 * and onResume starts PatientVitalGraphsTask. The task's onPostExecute fills the vital label
 * strip, the first chart and the header, then reveals the root layout. The chart helpers share the
 * graphRenderer and dataSet fields, so the renderer must be built before the dataset and both
 * before the chart view. Taps on the header, notes and communication views all go through onClick,
 * whose behaviour depends on tablet versus phone and on the attachment flags from the arguments.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistory;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistoryMain;
import com.fenranex.aconyx.mcf.echart.EChartVitalObservation;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Registered as the click listener for the header, notes and call views, so a single onClick
 * dispatches on view id for all of them; vital labels and the chart use their own anonymous
 * listeners instead.
 */
public class VitalSignGraphFragment extends Fragment implements OnClickListener {


    private static final String TAG = "VitalSignGraphFragment";
    private TextView mTitleLeft, mTitleCentre, mTitleRight, txtPatientFullName, txtPatientAge, txtPatientGender,
            txtPatientMRN, mPatientRoomLocationName, mPatientRoomLocation, mPatientBedId, mAddNotes;

    private RelativeLayout mParentView, mHeader;
    private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
    private ImageView mImgAvtar, mConfidential, imgPatientGender;
    /**
     * Read from the arguments and passed, together with the MRN, as the two parameters of the
     * fetch task in that order.
     */
    private String mPatientId;
    /**
     * Assigned only after a successful fetch in onPostExecute; the notes, clinician, attachment
     * and call cases of onClick read it.
     */
    private EChartPatient mPatientInfo;
    private String mPatientMRNStr;
    /**
     * Host activity kept from onAttach; used for toasts, dialogs, inflation, results and for
     * leaving the screen.
     */
    private Activity actContext;
    private boolean isAttachment,isMsgAttachment;
    private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
    /**
     * Shared by createRenderer, both dataset builders and createVitalGraph; every chart draw
     * replaces both objects before the chart view reads them.
     */
    private XYMultipleSeriesRenderer graphRenderer;
    private XYMultipleSeriesDataset dataSet;
    private LinearLayout chartLayoutContainer;
    /**
     * Width of the chart area in pixels, written once by the first layout pass set up in
     * initViews; it stays 0 until that pass runs.
     */
    private int screenWidth;
    private boolean hideClinician;
    private String visiDeviceFlag;
    private MCPatientAvatarDownloader patientAvtarDownloader;
    private LinearLayout messageLayout, videoCallLayout, audioCallLayout, patientCommunicationlayout;
    /**
     * Latest fetch task; onResume replaces it on every resume, and onDetach looks at its progress
     * dialog.
     */
    private PatientVitalGraphsTask vitals;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In VitalSignGraphFragment");

        // Inflated without attaching to the container; the child views are looked up later through
        // getView in initViews and updatePatientInfo.
        return inflater.inflate(R.layout.patient_vital_sign_graph, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
        // A failed cast is swallowed and leaves the callback null; the tablet header-tap cases of
        // onClick call it without a null check.
        try {
            mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
        } catch (ClassCastException e) {
        }

        // Same pattern for the attachment callback, which only the tablet message-attachment case
        // of onClick uses.
        try {
            mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (vitals != null && vitals.vitalGraphDialog != null && vitals.vitalGraphDialog.isShowing()) {
            vitals.vitalGraphDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are re-read on every start; a missing key gives null for the strings and false
        // for the flags.
        Bundle args = getArguments();
        if (args != null) {
            extractDataFromBundle(args);
        }

        // mParentView is assigned inside initViews, so views and listeners are built only on the
        // first start of this fragment instance and reused afterwards.
        if (mParentView == null) {
            initViews();
        }

        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        if (isMsgAttachment) {
            mTitleRight.setText(R.string.lbl_attach);
            mTitleRight.setBackgroundResource(0);
            mTitleRight.setVisibility(View.VISIBLE);
        }

        //hide clinician button for tablet layout in staff assignment
        if (getActivity() instanceof MCTStaffAssignment || hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            // This final branch overrides the two settings above: with isAttachment true and
            // isMsgAttachment false the button becomes INVISIBLE, while with both true it stays
            // VISIBLE showing the attach label.
            mTitleRight.setVisibility(isAttachment && !isMsgAttachment ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MCFHelper.getInstance(actContext).refreshDateFormats(actContext);

        // A new task starts on every resume, so returning to the screen reloads the history; the
        // thread pool executor lets it run alongside other AsyncTasks rather than queueing behind
        // them on the default serial executor.
        vitals = new PatientVitalGraphsTask();
        vitals.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);
    }

    public void extractDataFromBundle(Bundle args) {
        mPatientId = args.getString("patient_id");
        mPatientMRNStr = args.getString("patient_mrn");
        isAttachment = args.getBoolean("call_attachment");
        isMsgAttachment = args.getBoolean("pat_rec_att");
        hideClinician = args.getBoolean("KEY_HIDE_CLINICIAN");
        visiDeviceFlag = args.getString("device_flag");

    }

    private void initViews() {
        mTitleLeft = getView().findViewById(R.id.patient_header_left);
        Drawable mBackArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(mBackArrow, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(R.string.lbl_vital_sign_graph);

        mTitleRight = getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);

        chartLayoutContainer = getView().findViewById(R.id.layout_charts);
        mParentView = getView().findViewById(R.id.root_layout);
        // Kept invisible until onPostExecute has filled the charts and header, so the user never
        // sees the empty layout.
        mParentView.setVisibility(View.INVISIBLE);
        final RelativeLayout baseChartLayout = getView().findViewById(R.id.base_layout_charts);
        // The width is only known after layout, so it is captured by a one-shot global layout
        // listener that removes itself on its first call and ignores later layouts.
        baseChartLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                screenWidth = baseChartLayout.getWidth();
                baseChartLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

        //Patient Communication code:
        patientCommunicationlayout = getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = getView().findViewById(R.id.audioCallLayout);
        messageLayout = getView().findViewById(R.id.messageLayout);
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        // The communication row is shown only when the monitor feature is licensed and not
        // expired; otherwise it is removed from the layout.
        if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired())
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        else patientCommunicationlayout.setVisibility(View.GONE);

    }

    private void updatePatientInfo(EChartPatient patient) {
        mImgAvtar = getView().findViewById(R.id.patient_avtar);
        // Loads the avatar into the header image keyed by patient id, passing the patient's full
        // name along with it.
        patientAvtarDownloader.downloadPatientAvatar(mPatientId,
                patient.getPatientAvatarLUT(), mImgAvtar, patient.getFullName());

        mHeader = getView().findViewById(R.id.patient_header);

        // the header is tappable only when no device flag is set
        if(visiDeviceFlag==null||visiDeviceFlag.isEmpty()||visiDeviceFlag.equals("0"))
            mHeader.setOnClickListener(this);

        txtPatientFullName = getView().findViewById(R.id.patient_full_name);
        txtPatientFullName.setText(patient.getFullName());

        txtPatientAge = getView().findViewById(R.id.patient_age);
        txtPatientGender = getView().findViewById(R.id.patient_gender);
        // When age is missing, both the age and gender texts are hidden, though the gender text is
        // still set below; an age of "45" shows as "45 | " ahead of the gender.
        if(patient.getAge()!=null && !patient.getAge().isEmpty())
            txtPatientAge.setText(patient.getAge() + " | ");
        else {
            txtPatientAge.setVisibility(View.GONE);
            txtPatientGender.setVisibility(View.GONE);
        }
        txtPatientGender.setText(patient.getGender());

        txtPatientMRN = getView().findViewById(R.id.patient_mr);
        txtPatientMRN.setText(getString(R.string.mrn) + " " + patient.getPatientMRN());

        mPatientRoomLocationName = getView().findViewById(R.id.patient_room_location_name);

        String locationName = patient.getRoomLocationName();
        // A present location name gets a trailing space and a room location a trailing comma, so
        // the pieces read as "North Wing " then "Ward 3, " then the bed text; absent parts are
        // hidden.
        if (locationName != null && !locationName.isEmpty()) {
            if (!locationName.equalsIgnoreCase(""))
                locationName += " ";
            mPatientRoomLocationName.setText(locationName);

        }else{
            mPatientRoomLocationName.setVisibility(View.GONE);
        }
        mPatientRoomLocation = getView().findViewById(R.id.patient_room_location);

        String roomLocation = patient.getRoomLocation();
        if (roomLocation != null && !roomLocation.isEmpty()) {
            if (!roomLocation.equalsIgnoreCase(""))
                roomLocation += ", ";
            mPatientRoomLocation.setText(roomLocation);

        }else{
            mPatientRoomLocation.setVisibility(View.GONE);
        }
        mPatientBedId = getView().findViewById(R.id.patient_room_bed_id);

        // MCUtil combines the room and bed ids into one string; an empty result hides the bed
        // view.
        String roomBedId = MCUtil.formatPatientBedLocation(patient.getRoomId(), patient.getBedId());
        if (!roomBedId.isEmpty()) {
            mPatientBedId.setText(roomBedId);
        }else {
            mPatientBedId.setVisibility(View.GONE);
        }

        imgPatientGender = getView().findViewById(R.id.patient_gender_icon);

        // Gender codes other than M or F leave the icon's layout background untouched.
        if (patient.getGender().equalsIgnoreCase("M")) {
            // BLUE IMAGE
            imgPatientGender.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (patient.getGender().equalsIgnoreCase("F")) {
            // PINK IMAGE
            imgPatientGender.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }
        mConfidential = getView().findViewById(R.id.patient_conf_icon);

        // Only "Y" or "1", in either case, show the confidential icon; other values leave it as
        // the layout declares it.
        if (patient.getConfidential().equalsIgnoreCase("Y")
                || patient.getConfidential().equalsIgnoreCase("1")) {

            mConfidential.setVisibility(View.VISIBLE);
        }

        mAddNotes = getView().findViewById(R.id.addNotes);
        if (mAddNotes != null) {
            if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired())
                mAddNotes.setVisibility(View.GONE);
            else mAddNotes.setVisibility(View.GONE);
            mAddNotes.setOnClickListener(this);
        }
    }

    private void setUpGraphViews(List<EChartVitalHistory> vitalHistoryList) {
        final LinearLayout chartHeaderLayout = getView().findViewById(R.id.layout_chart_header);
        // Clearing first keeps labels from piling up, since every resume refetches and calls this
        // again.
        chartHeaderLayout.removeAllViews(); 

        // add one label per vital to the chart header

        int vitalsCount = vitalHistoryList.size();
        int distance = 10;
        int itemWidth = (screenWidth - distance) / vitalsCount;

        for (int i = 0; i < vitalsCount; i++) {
            final EChartVitalHistory vitalHistory = vitalHistoryList.get(i);

            final TextView txtVitalLabel = new TextView(actContext);
            // On tablets the labels share the strip equally by weight; on phones each one gets a
            // fixed width from resources.
            if (MobileCare.sIsTablet) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                txtVitalLabel.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(actContext.getResources().getDimensionPixelSize(R.dimen.vital_label_width),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                txtVitalLabel.setLayoutParams(layoutParams);
            }
            txtVitalLabel.setText(vitalHistory.getVitalName());
            txtVitalLabel.setTextAppearance(actContext, android.R.style.TextAppearance_Medium);
            txtVitalLabel.setGravity(Gravity.CENTER);
            txtVitalLabel.setTextColor(Color.DKGRAY);


            if (i == 0) { // set initial selection on this view
                txtVitalLabel.setTypeface(null, Typeface.BOLD);
                txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                txtVitalLabel.setBackgroundResource(R.drawable.border);

                // Only the first vital is drawn during setup; the others are drawn when their
                // label is tapped.
                drawVitalHistoryGraph(vitalHistory);
            } else {
                txtVitalLabel.setTypeface(null, Typeface.NORMAL);
                txtVitalLabel.setBackgroundColor(Color.WHITE);
                txtVitalLabel.setBackgroundResource(0);
            }

            // Each listener captures its own label and vitalHistory, so a tap resets every label
            // to plain, marks the tapped one and redraws only that vital.
            txtVitalLabel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    // set selection on the selected view and remove selection from rest of the views
                    for (int i = 0; i < chartHeaderLayout.getChildCount(); i++) {
                        TextView textView = (TextView) chartHeaderLayout.getChildAt(i);
                        textView.setTypeface(null, Typeface.NORMAL);
                        textView.setBackgroundColor(Color.WHITE);
                        textView.setBackgroundResource(0);
                        txtVitalLabel.setTypeface(null, Typeface.BOLD);
                        txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                        txtVitalLabel.setBackgroundResource(R.drawable.border);
                    }

                    drawVitalHistoryGraph(vitalHistory);
                }
            });

            chartHeaderLayout.addView(txtVitalLabel);
        }
    }

    private void drawVitalHistoryGraph(EChartVitalHistory vitalHistory) {
        int numOfGraphs = 1;
        // A fresh container is inflated for every draw and replaces the previous chart in
        // chartLayoutContainer at the end.
        LinearLayout graphContainer = (LinearLayout) actContext.getLayoutInflater().inflate(R.layout.vital_graph, null);

        // Vital names are matched case-insensitively; "BP" becomes two series on a fixed 50 to 200
        // axis.
        if (vitalHistory.getVitalName().equalsIgnoreCase("BP")) {
            numOfGraphs = 2; // 2 graphs for diatolic and systolic

            createRenderer(numOfGraphs, vitalHistory.getVitalUnit(), 50d, 200d); // min 50, max 200 in axis
            createDataSetForBloodPressure(vitalHistory.getVitalData(), numOfGraphs);
        } else {
            // y axis range per vital
            int minYValue = 0;
            int maxYValue = 150;
            if (vitalHistory.getVitalName().equalsIgnoreCase("T")) {
                minYValue = 94;
                maxYValue = 106;
            } else if (vitalHistory.getVitalName().equalsIgnoreCase("O2")) {
                minYValue = 80;
                maxYValue = 100;
            } else if (vitalHistory.getVitalName().equalsIgnoreCase("HR")) {
                minYValue = 30;
                maxYValue = 180;
            } else if (vitalHistory.getVitalName().equalsIgnoreCase("RR")) {
                minYValue = 4;
                maxYValue = 45;
            }

            // createRenderer must run before createDataSet, because the dataset builders write the
            // x-axis minimum into the graphRenderer it creates.
            createRenderer(numOfGraphs, vitalHistory.getVitalUnit(), minYValue, maxYValue);
            createDataSet(vitalHistory.getVitalData(), vitalHistory.getVitalName());
        }

        // createVitalGraph reads the renderer and dataset fields just built, not return values.
        createVitalGraph(graphContainer, numOfGraphs);

        chartLayoutContainer.removeAllViews();
        chartLayoutContainer.addView(graphContainer);
    }

    private XYMultipleSeriesRenderer createRenderer(int numOfGraphs, String title, double minYValue, double maxYValue) {

        // Only two colours and two point styles exist, so numOfGraphs must not exceed 2; the first
        // series draws as cyan diamonds, the second as red squares.
        int[] colors = new int[]{Color.CYAN, Color.RED};
        PointStyle[] styles = new PointStyle[]{PointStyle.DIAMOND, PointStyle.SQUARE};

        graphRenderer = new XYMultipleSeriesRenderer();
        // achartengine reads margins in top, left, bottom, right order, in pixels.
        int[] margin = {30, 100, 150, 30};
        graphRenderer.setMargins(margin);

        graphRenderer.setLegendTextSize(getResources().getDimension(R.dimen.mc_graph_legend_size));
        graphRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.mc_graph_axis_size));
        graphRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.mc_graph_label_size));
        graphRenderer.setPointSize(10f);
        graphRenderer.setAxesColor(Color.BLACK);
        graphRenderer.setLabelsColor(Color.BLACK);

        graphRenderer.setXTitle("\n" + getString(R.string.lbl_days));
        // The y-axis title is the vital's unit string that callers pass as title.
        graphRenderer.setYTitle(title);

        graphRenderer.setXLabelsPadding(20f);
        graphRenderer.setXLabelsAngle(-45f);

        graphRenderer.setYLabelsPadding(20f);
        graphRenderer.setYAxisMin(minYValue);
        graphRenderer.setYAxisMax(maxYValue);
        graphRenderer.setShowGrid(true);
        graphRenderer.setXLabelsAlign(Paint.Align.CENTER);
        graphRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        graphRenderer.setApplyBackgroundColor(true);
        graphRenderer.setBackgroundColor(Color.WHITE);
        graphRenderer.setMarginsColor(Color.WHITE);
        graphRenderer.setZoomButtonsVisible(true);

        XYSeriesRenderer vitalRenderer;
        for (int i = 0; i < numOfGraphs; i++) {
            vitalRenderer = new XYSeriesRenderer();
            vitalRenderer.setColor(colors[i]);
            vitalRenderer.setLineWidth(5);
            vitalRenderer.setPointStyle(styles[i]);
            vitalRenderer.setFillPoints(true);
            graphRenderer.addSeriesRenderer(vitalRenderer);
        }

        // Callers rely on the graphRenderer field rather than this return value.
        return graphRenderer;
    }

    private XYMultipleSeriesDataset createDataSet(List<EChartVitalObservation> vitalsData, String vitalName) {
        dataSet = new XYMultipleSeriesDataset();

        // Times and values go into parallel arrays indexed by list position, then are paired into
        // one series.
        long[] dateList = new long[vitalsData.size()];
        double[] valuesList = new double[vitalsData.size()];

        int index = 0;
        for (EChartVitalObservation observation : vitalsData) {
            dateList[index++] = observation.getObservationTime();
        }
        // With eight observations the initial view begins at dateList[5]; a list of five or fewer
        // leaves the minimum to the renderer's own default.
        if (vitalsData.size() > 5) {
            graphRenderer.setXAxisMin(dateList[5]); // start the x axis at the sixth observation
        }

        // Creating a Time Series for vital data values
        TimeSeries vitalDataValuesSeries = new TimeSeries(vitalName);

        for (int i = 0; i < vitalsData.size(); i++) {
            double observationValue;
            String observationStrValue = vitalsData.get(i).getObservationValue();
            // Values that are not numbers plot as 0 without any message: "98.6" plots 98.6, while
            // "n/a" plots 0.
            try{
                observationValue = Double.parseDouble(observationStrValue);
            } catch (NumberFormatException e) {
                observationValue = 0;
            }
            valuesList[i] = observationValue;
        }

        int length = vitalsData.size();
        for (int i = 0; i < length; i++) {
            vitalDataValuesSeries.add(dateList[i], valuesList[i]);
        }


        // Adding data to vital data values
        dataSet.addSeries(vitalDataValuesSeries);

        return dataSet;
    }

    private XYMultipleSeriesDataset createDataSetForBloodPressure(List<EChartVitalObservation> vitalsData, int numOfGraphs) {
        // Title order matches series order, with index 0 systolic and 1 diastolic, which the
        // chart's click handler relies on.
        String[] titles = new String[]{getString(R.string.lbl_systolic), getString(R.string.lbl_diastolic)};

        dataSet = new XYMultipleSeriesDataset();

        long[] dateList = new long[vitalsData.size()];
        List<double[]> valuesList = new ArrayList<double[]>(2);
        double[] systolic = new double[vitalsData.size()];
        double[] dystolic = new double[vitalsData.size()];

        int index = 0;
        int count = 0;
        for (EChartVitalObservation observation : vitalsData) {
            dateList[index++] = observation.getObservationTime();

            String observationValue = observation.getObservationValue();
            // "120/80" splits into 120 systolic and 80 diastolic; "120" alone has no second part,
            // so diastolic becomes 0 with a toast, and any half that does not parse also becomes 0
            // with a toast.
            String[] bpValues = observationValue.split("/");
            try {
                systolic[count] = Double.parseDouble(bpValues[0]);
            } catch (NumberFormatException ex) {
                systolic[count] = 0;
                Toast.makeText(actContext, getResources().getString(R.string.data_not_valid), Toast.LENGTH_SHORT).show();
            }

            try {
                dystolic[count] = Double.parseDouble(bpValues[1]);
            } catch (NumberFormatException ex) {
                dystolic[count] = 0;
                Toast.makeText(actContext, getResources().getString(R.string.data_not_valid), Toast.LENGTH_SHORT).show();
            } catch (ArrayIndexOutOfBoundsException ex) {
                dystolic[count] = 0;
                Toast.makeText(actContext, getResources().getString(R.string.data_not_valid), Toast.LENGTH_SHORT).show();
            }
            count++;
        }
        if (vitalsData.size() > 5) {
            graphRenderer.setXAxisMin(dateList[5]); // start the x axis at the sixth observation
        }

        //adding values as list for systolic and diastolic
        valuesList.add(systolic);
        valuesList.add(dystolic);

        // numOfGraphs is 2 from the caller, matching the two arrays placed in valuesList.
        for (int i = 0; i < numOfGraphs; i++) {
            TimeSeries vitalDataValuesSeries = new TimeSeries(titles[i]);
            double[] valuesData = valuesList.get(i);
            for (int k = 0, length = valuesData.length; k < length; k++) {
                vitalDataValuesSeries.add(dateList[k], valuesData[k]);
            }
            // Adding data to vital data values
            dataSet.addSeries(vitalDataValuesSeries);
        }

        return dataSet;
    }

    private void createVitalGraph(View graphContainer, final int numOfGraphs) {
        //we add the graphical view to the XML layout
        final LinearLayout graphLayout = (LinearLayout) graphContainer.findViewById(R.id.graph_layout);

        // The pattern formats x labels as time above date; the dataset and renderer fields must
        // already hold the current vital.
        final GraphicalView vitalChart = ChartFactory.getTimeChartView(actContext, dataSet, graphRenderer,
                "HH:mm \n yyyy-MM-dd");
        graphRenderer.setClickEnabled(true);
        // Selection tolerance around each point, in pixels; click handling is turned on in the
        // same renderer object the view already holds.
        graphRenderer.setSelectableBuffer(10);
        // The width is the measured chart area minus 20 pixels; the height fills the container.
        graphLayout.addView(vitalChart, screenWidth - 20, LinearLayout.LayoutParams.MATCH_PARENT);

        vitalChart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();

                // Null when the tap was not near any point, in which case nothing is shown.
                SeriesSelection seriesSelection = vitalChart.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {

                    long xValue = (long) seriesSelection.getXValue();

                    // format date yyyy-MM-dd HH:mm
                    Date d = new Date(xValue);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String date = df.format(d);

                    // The reading is cut to an int, so 98.6 shows as 98; the x value is
                    // milliseconds, formatted above as yyyy-MM-dd HH:mm.
                    int yValue = (int) seriesSelection.getValue();
                    if (numOfGraphs == 2) {
                        String axisTitle;

                        // Series index 0 is the systolic series, added first in
                        // createDataSetForBloodPressure.
                        if (seriesSelection.getSeriesIndex() == 0) {
                            axisTitle = getString(R.string.lbl_systolic);
                        } else {
                            axisTitle = getString(R.string.lbl_diastolic);
                        }
                        Toast.makeText(actContext, axisTitle + " recorded on " + date + " : " + yValue, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(actContext, date + " : " + yValue, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 1111 with RESULT_OK, the returned intent becomes the host activity's result
        // and the screen closes; any other result is ignored.
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                actContext.setResult(Activity.RESULT_OK, data);
                actContext.finish();
            }
        }
    }

    /**
     * Fetches the history off the main thread; params[0] is the patient id and params[1] the MRN,
     * as onResume passes them.
     */
    public class PatientVitalGraphsTask extends AsyncTask<String, Void, EChartVitalHistoryMain> {
        private MCCustomProgressDialog vitalGraphDialog;
        private int errorCode = 0;
        private String errorMessage = null;

        @Override
        protected EChartVitalHistoryMain doInBackground(String... params) {
            try {
                // Each caught failure is logged and ends in a null result, which onPostExecute
                // treats like a missing patient; the error code and message stay on the task, and
                // IOException sets only the message.
                return MCController.getInstance().fetchPatientVitalHistory(params[0], params[1]);
            } catch (NetworkException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                LogAdapter.trace("PatientVitalGraphsTask", e);
            } catch (EChartException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
                LogAdapter.trace("PatientVitalGraphsTask", e);
            } catch (IOException e) {
                errorMessage = e.getMessage();
                LogAdapter.trace("PatientVitalGraphsTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(EChartVitalHistoryMain result) {
            super.onPostExecute(result);
            // With no activity, the fragment has no views to fill, so the result is dropped before
            // any view is touched.
            if (getActivity() == null) {
                return;
            }

            if (vitalGraphDialog != null && vitalGraphDialog.isShowing()) {
                vitalGraphDialog.dismiss();
            }

            // Success needs a result with patient info and an MRN that is not blank after
            // trimming; otherwise a combined no-history and network message is shown and the
            // screen is left.
            if (result != null && result.getPatientInfo() != null && result.getPatientInfo().getPatientMRN()
                    != null && result.getPatientInfo().getPatientMRN().trim().length() != 0) {

                ArrayList<EChartVitalHistory> vitalHistoryData = result.getVitalHistoryList();

                // A missing or empty history list also leaves the screen: back navigation on
                // tablets, finishing the activity on phones.
                if (vitalHistoryData == null || vitalHistoryData.isEmpty()) {
                    Toast.makeText(actContext, getString(R.string.msg_no_vital_history_found), Toast.LENGTH_LONG).show();

                    if (MobileCare.sIsTablet) {
                        actContext.onBackPressed();
                    } else {
                        actContext.finish();
                    }
                    return;
                }

                // The labels and first chart are built before the header, and the root is revealed
                // only after both are filled.
                setUpGraphViews(vitalHistoryData);
                mPatientInfo = result.getPatientInfo();
                updatePatientInfo(mPatientInfo);
                mParentView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(actContext, actContext.getString(R.string.msg_no_vital_history_found) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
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
            // Keeps one progress dialog per task; it is dismissed in onPostExecute, or in onDetach
            // if the fragment goes first.
            if (vitalGraphDialog != null && vitalGraphDialog.isShowing()) {
                return;
            }

            vitalGraphDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_vital_history);
            vitalGraphDialog.show();
        }
    }

    /**
     * The header back arrow calls this: tablets go back through the activity, phones finish it.
     */
    public void selDeviceBack() {
        if (MobileCare.sIsTablet) {
            actContext.onBackPressed();
        } else {
            actContext.finish();
        }
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();

        switch (v.getId()) {
            case R.id.addNotes:
                // Adding notes does nothing in message-attachment mode.
                if (!isMsgAttachment) {
                    if (MobileCare.sIsTablet) {
                        EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(),
                                mPatientInfo.getPatientMRN(), "", "", "", "", "", "",visiDeviceFlag);
                        // The host activity is cast straight to the listener, which then gets an
                        // attachment carrying only patient id, MRN and device flag, plus 18 and
                        // the two flags.
                        PatientHomeFragment.OnAttachmentSelectedListener listener = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;

                        if (listener != null) {
                            listener.onAttachmentSelectListener(reportAttachment, isAttachment,isMsgAttachment, 18, hideClinician);
                        } else {
                            PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),mPatientInfo.getDeviceFlag());
                        }
                    } else {
                        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),mPatientInfo.getDeviceFlag());
                    }
                }
                break;
            case R.id.patient_header_left:
                selDeviceBack();
                break;
            case R.id.patient_header_right_most:
                // Four paths: a tablet in message-attachment mode hands a report to the attachment
                // callback, other tablets open a ContactDialog, a phone in message-attachment mode
                // returns the report as its activity result, and other phones open MCAllContact's
                // clinician list.
                if (MobileCare.sIsTablet) {
                    if (isMsgAttachment){
                        EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(),
                                mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(),
                                String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_DETAIL), "Vital signs - Graphical trending",
                                "", "", "",visiDeviceFlag);
                        mReportAttachedCallBack.onPatientReportAttached(reportAttachment);

                    }else{
                        new ContactDialog(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(),
                                String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_DETAIL), "Vital signs - Graphical trending", "", "", "").show();
                    }
                } else {
                    if (isMsgAttachment){
                        // The extras describe the vital-sign report; empty strings fill the lab
                        // and imaging fields that do not apply.
                        Intent attachmentData = new Intent();
                        attachmentData.putExtra("patient_id", mPatientInfo.getPatientId());
                        attachmentData.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        attachmentData.putExtra("patient_name", mPatientInfo.getFullName());
                        attachmentData.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_DETAIL));
                        attachmentData.putExtra("report_name", "Vital signs - Graphical trending");
                        attachmentData.putExtra("lab_result_id", "");
                        attachmentData.putExtra("imaging_report_type", "");
                        attachmentData.putExtra("imaging_report_no", "");
                        attachmentData.putExtra("device_flag", visiDeviceFlag);

                        actContext.setResult(Activity.RESULT_OK, attachmentData);
                        actContext.finish();

                    }else{
                        MCAllContact.actionClinicianList(actContext, getClass().getName(), 3,
                                mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                                mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_DETAIL), "Vital signs - Graphical trending",
                                "", "", "",visiDeviceFlag);
                    }
                }
                break;

            case R.id.patient_header:

                // Every mode leads to the patient home screen: tablets go through the header
                // callback from onAttach, while phones start the screen variant for their mode.
                if (isMsgAttachment){
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(actContext,mPatientId,mPatientMRNStr);
                    }

                }else if (isAttachment) {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, getClass().getName(), mPatientId, mPatientMRNStr, isAttachment,hideClinician);
                    }
                } else {
                    if (MobileCare.sIsTablet) {
                        mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, getClass().getName(), mPatientId, mPatientMRNStr, false);
                    }
                }
                // Phones finish this activity after starting the home screen; tablets keep it.
                if (!MobileCare.sIsTablet) {
                    actContext.finish();
                }
                break;

            case R.id.videoCallLayout:
            {
                // PatientAsContactChecker looks up the patient as a contact and calls back,
                // starting the action when the contact is present or toasting its message when it
                // is not; the first argument is 2 here, 1 for audio and 3 for messages.
                PatientAsContactChecker videoCall = new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address patientAsContact) {
                        PatientAsContactChecker.makeVideoCall(actContext, patientAsContact);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                videoCall.execute();
            }break;

            case R.id.audioCallLayout:
            {
                // Same lookup as the video case, but a present contact starts an audio call.
                PatientAsContactChecker audioCall = new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address patientAsContact) {
                        PatientAsContactChecker.makeAudioCall(actContext, patientAsContact);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                audioCall.execute();
            }break;

            case R.id.messageLayout:
            {
                // Same lookup again, but a present contact gets a chat request.
                PatientAsContactChecker message = new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address patientAsContact) {
                        PatientAsContactChecker.makeChatRequest(actContext, patientAsContact);
                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
                message.execute();
            }break;


        }
    }

}
