/*
 * Shows a patient's monitor vital-sign history as time charts under a patient header, and routes
 * taps on the header and action buttons to other screens. onStart reads the fragment arguments and
 * builds the views once; onResume starts a background fetch, and its result fills the header, adds
 * one label per vital and draws the first vital's chart. Tapping a label redraws the chart for
 * that vital. Each chart is built in a fixed order: createRenderer, then a dataset method that
 * also changes that renderer's X range, then createVitalGraph, all through two shared fields. Most
 * taps branch on tablet versus phone and on the two attachment flags.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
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

public class MonitorGraphFragment extends Fragment implements OnClickListener {
    private static final String TAG = "MonitorGraphFragment";

    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private RelativeLayout mParentViewLayout;
    private TextView mTitleRight;
    private RelativeLayout mHeaderLayout;
    private ImageView mAvtarImage;
    private LinearLayout mChartContainerLayout;
    /**
     * Renderer for the chart now on screen; drawVitalHistoryGraph replaces it on every redraw, and
     * the dataset methods and createVitalGraph read it from here.
     */
    private XYMultipleSeriesRenderer mXYMultipleSeriesRendererGraph;
    /**
     * Dataset paired with the renderer above; it is rebuilt alongside it and handed to the chart
     * factory in createVitalGraph.
     */
    private XYMultipleSeriesDataset mXYMultipleSeriesRendererDataSet;
    private TextView mPatientFullName;
    private TextView mPatientAge;
    private TextView mPatientGender;
    private TextView mPatientMRN;
    private TextView mPatientRoomLocationName;
    private TextView mPatientRoomLocation;
    private ImageView mPatientGenderImageView;
    private ImageView mConfidential;
    private TextView mPatientBedId;
    /**
     * Width of the chart base layout in pixels, captured once after the first layout pass; until
     * then it stays 0. It sizes the chart view in createVitalGraph.
     */
    private int mScreenWidth;
    private String mPatientId;
    private String mPatientMRNStr;
    /**
     * Set from the "call_attachment" argument; it hides the right header button and changes where
     * header and notes taps lead.
     */
    private boolean isAttachment;
    private PatientHomeFragment.OnAttachmentSelectedListener mOnAttachmentSelectedListener;
    private Activity mContext;
    private PatientListeners.OnPatientHeaderTappedListener mOnPatientHeaderTappedListener;
    private PatientListeners.OnPatientReportAttachment mOnPatientReportAttachment;
    /**
     * Set from the "pat_rec_att" argument; when true the right header button becomes an attach
     * action that returns this report instead of opening contacts.
     */
    private boolean isMsgAttachment;


    private MCPatientAvatarDownloader mcPatientAvatarDownloader;
    /**
     * Fetch started by the latest onResume; onDetach reads its progress dialog to close it.
     */
    private PatientMonitorGraphsTask mGraphsTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In MonitorGraphFragment ");
        return inflater.inflate(R.layout.patient_vital_sign_graph, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;

        try {
            mOnPatientHeaderTappedListener = (PatientListeners.OnPatientHeaderTappedListener) activity;
        } catch (ClassCastException e) {
        }

        try {
            mOnPatientReportAttachment = (PatientListeners.OnPatientReportAttachment) activity;
        } catch (ClassCastException e) {
        }

        try {
            mOnAttachmentSelectedListener = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mGraphsTask != null && mGraphsTask.monitorGraphDownload != null
                && mGraphsTask.monitorGraphDownload.isShowing()) {
            mGraphsTask.monitorGraphDownload.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments are read on every start, so the patient id and MRN are in place before
        // onResume passes them to the fetch.
        Bundle bundle = getArguments();
        if (bundle != null) {
            extractDataFromBundle(bundle);
        }
        // The root layout is null only before the first build, so the views are looked up and
        // listeners attached once; this needs getView(), so it runs after onCreateView.
        if (mParentViewLayout == null) {
            initViews();
        }
        if (isAttachment) {
            mTitleRight.setVisibility(View.INVISIBLE);
        }
        if(isMsgAttachment){
        	mTitleRight.setText(R.string.lbl_attach);
        	mTitleRight.setBackgroundResource(0);
        	mTitleRight.setVisibility(View.VISIBLE);
        }
        
        // The staff assignment host and the hide-clinician argument both remove the right header
        // button.
        if (getActivity() instanceof MCTStaffAssignment || hideClinician) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Date formats are refreshed before the fetch so the data arriving afterwards is read with
        // current settings.
        MCFHelper.getInstance(mContext).refreshDateFormats(mContext);
        // A new fetch is started on each resume, on the thread pool executor so it runs alongside
        // other AsyncTasks instead of waiting behind them in the serial queue.
        mGraphsTask = new PatientMonitorGraphsTask();
        mGraphsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);
    }

    /**
     * Keys missing from the bundle leave the strings null and the booleans false; a null or "0"
     * device flag later keeps the patient header tappable.
     */
    public void extractDataFromBundle(Bundle bundle) {
        mPatientId = bundle.getString("patient_id");
        mPatientMRNStr = bundle.getString("patient_mrn");
        isAttachment = bundle.getBoolean("call_attachment");
        isMsgAttachment = bundle.getBoolean("pat_rec_att");
        hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN");
        visiDeviceFlag = bundle.getString("device_flag");

    }

    // initialize the view
    private void initViews() {
        
        mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);
        mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
        mTitleCentre.setText(R.string.lbl_monitor_graphs);
        mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
        mTitleRight.setText(R.string.clinicians);
        mTitleRight.setOnClickListener(this);
        mChartContainerLayout = (LinearLayout) getView().findViewById(R.id.layout_charts);
        mParentViewLayout = (RelativeLayout) getView().findViewById(R.id.root_layout);
        // The whole screen is hidden until a fetch succeeds and onPostExecute makes it visible.
        mParentViewLayout.setVisibility(View.INVISIBLE);
        final RelativeLayout baseChartLayout = (RelativeLayout) getView().findViewById(R.id.base_layout_charts);

        ViewTreeObserver vto = baseChartLayout.getViewTreeObserver();
        // The listener removes itself after its first call, so the width is taken from the first
        // layout pass only and later size changes are not picked up.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScreenWidth = baseChartLayout.getWidth();
                baseChartLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // The shared avatar downloader gets the bundled avatar image as its placeholder before
        // updatePatientInfo asks it for the patient's picture.
        mcPatientAvatarDownloader = MCPatientAvatarDownloader.getInstance();
        Bitmap icon = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
        mcPatientAvatarDownloader.setPlaceholder(icon);
        patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
        videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
        audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
        messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);
        videoCallLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        // Call and message buttons show only when the monitor license feature is enabled and not
        // expired.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            patientCommunicationlayout.setVisibility(View.VISIBLE);
        } else {
            patientCommunicationlayout.setVisibility(View.GONE);

        }
    }


    /**
     * Fills the patient header from the fetched record; it runs only after a successful fetch,
     * since the views it fills sit in the layout that is revealed afterwards.
     */
    private void updatePatientInfo(EChartPatient patientInfo) {

        mAvtarImage = (ImageView) getView().findViewById(R.id.patient_avtar);
        mcPatientAvatarDownloader.downloadPatientAvatar(mPatientId, patientInfo.getPatientAvatarLUT(), mAvtarImage, patientInfo.getFullName());
        mHeaderLayout = (RelativeLayout) getView().findViewById(R.id.patient_header);
        // The header becomes tappable only when the device flag is null, empty or "0"; any other
        // value leaves it without a click listener.
        if(visiDeviceFlag == null || visiDeviceFlag.isEmpty() || visiDeviceFlag.equals("0")){
        mHeaderLayout.setOnClickListener(this);
        }

        mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
        mPatientFullName.setText(patientInfo.getFullName());

        mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
        // With an age such as "64" the view shows "64 | " ahead of the gender; with no age the
        // view is removed.
        if (patientInfo.getAge() != null && !patientInfo.getAge().isEmpty()) {
            mPatientAge.setText(patientInfo.getAge() + " | ");
        } else {
            mPatientAge.setVisibility(View.GONE);
            mPatientAge.setVisibility(View.GONE);
        }

        mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
        mPatientGender.setText(patientInfo.getGender());
        mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
        mPatientMRN.setText(getString(R.string.mrn) + " " + patientInfo.getPatientMRN());


        mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
        String roomName = patientInfo.getRoomLocationName();
        // A non-empty room name gets a trailing space, so "ICU" shows as "ICU "; an empty name is
        // shown as is. The room location below gets ", " in the same way, so "3B" shows as "3B, ".
        mPatientRoomLocationName.setText((!roomName.equalsIgnoreCase("")) ? roomName + " " : roomName);

        mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
        String roomLocation = patientInfo.getRoomLocation();
        mPatientRoomLocation.setText((!roomLocation.equalsIgnoreCase("")) ? roomLocation + ", " : roomLocation);

        mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
        mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientInfo.getRoomId(), patientInfo.getBedId()));
        mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            mAddNotes.setVisibility(View.GONE);
        } else {
            mAddNotes.setVisibility(View.GONE);
        }
        mAddNotes.setOnClickListener(this);
        mPatientGenderImageView = (ImageView) getView().findViewById(R.id.patient_gender_icon);
        // Gender is matched case-insensitively; only "M" and "F" set an icon, and any other value
        // leaves the icon background unchanged.
        if (patientInfo.getGender().equalsIgnoreCase("M")) {
            mPatientGenderImageView.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
        } else if (patientInfo.getGender().equalsIgnoreCase("F")) {
            mPatientGenderImageView.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
        }
        mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
        // The confidential icon is shown for "Y" or "1", case-insensitively, and is left as the
        // layout set it otherwise.
        if (patientInfo.getConfidential().equalsIgnoreCase("Y") || patientInfo.getConfidential().equalsIgnoreCase("1")) {
            mConfidential.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the row of vital labels, one per history entry in list order, and draws the chart
     * of the first entry straight away; the caller passes a non-empty list.
     */
    private void setUpGraphViews(List<EChartVitalHistory> vitalHistoryList) {

        final LinearLayout layoutChartHeader = (LinearLayout) getView().findViewById(R.id.layout_chart_header);
        layoutChartHeader.removeAllViews();
        int size = vitalHistoryList.size();
        int width = (mScreenWidth - 10) / size;

        for (int i = 0; i < size; i++) {

            final EChartVitalHistory vitalHistory = vitalHistoryList.get(i);
            final TextView txtVitalLabel = new TextView(mContext);
            // On tablets the labels share the row equally by weight; on phones each takes a fixed
            // width from resources.
            if (MobileCare.sIsTablet) {
                txtVitalLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            } else {
                int labelWidth = mContext.getResources().getDimensionPixelSize(R.dimen.vital_label_width);
                txtVitalLabel.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            txtVitalLabel.setText(vitalHistory.getVitalName());
            txtVitalLabel.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            txtVitalLabel.setGravity(Gravity.CENTER);
            txtVitalLabel.setTextColor(Color.DKGRAY);

            // The first label starts out marked as selected with bold italic text and a border,
            // matching the chart drawn for it.
            if (i == 0) {
                txtVitalLabel.setTypeface(null, Typeface.BOLD);
                txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                txtVitalLabel.setBackgroundResource(R.drawable.border);

                drawVitalHistoryGraph(vitalHistory);
            } else {
                txtVitalLabel.setTypeface(null, Typeface.NORMAL);
                txtVitalLabel.setBackgroundColor(Color.WHITE);
                txtVitalLabel.setBackgroundResource(0);
            }
            // Tapping a label resets every label in the row to normal text with no background,
            // marks the tapped one, and redraws the chart for its vital.
            txtVitalLabel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    for (int i = 0; i < layoutChartHeader.getChildCount(); i++) {
                        final TextView textView = (TextView) layoutChartHeader.getChildAt(i);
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
            layoutChartHeader.addView(txtVitalLabel);
        }
    }

    /**
     * Builds a fresh chart for one vital and replaces whatever chart the container held, so only
     * one chart is shown at a time.
     */
    private void drawVitalHistoryGraph(EChartVitalHistory vitalHistory) {
        LinearLayout linearLayout = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.vital_graph, null);
        int numberOfGraphs = 1;
        // Vital names are matched case-insensitively; "BP" is the only one drawn as two series,
        // systolic and diastolic, on a fixed 50 to 200 axis.
        if (vitalHistory.getVitalName().equalsIgnoreCase("BP")) {
            numberOfGraphs = 2;
            mXYMultipleSeriesRendererGraph = createRenderer(numberOfGraphs,vitalHistory.getVitalUnit(),50,200);
            List<EChartVitalObservation> vitalData = vitalHistory.getVitalData();

            mXYMultipleSeriesRendererDataSet = createDataSetForBloodPressure(vitalData, numberOfGraphs);

        } else {
            // Vitals other than the four named below keep the default Y range of 0 to 150.
            int minValue =0, maxValue = 150;

            if (vitalHistory.getVitalName().equalsIgnoreCase("T")) {
                minValue = 94;

                maxValue = 106;
            }
            else if (vitalHistory.getVitalName().equalsIgnoreCase("O2")) {
                minValue = 80;
                maxValue = 100;
            }
             else if (vitalHistory.getVitalName().equalsIgnoreCase("HR")) {
                minValue = 30;
                maxValue = 180;
            } else if (vitalHistory.getVitalName().equalsIgnoreCase("RR")) {
                minValue = 4;
                maxValue = 45;
            }
            
            // The renderer must exist before the dataset is made, because createDataSet sets the X
            // axis start on it.
            mXYMultipleSeriesRendererGraph = createRenderer(numberOfGraphs,vitalHistory.getVitalUnit(),minValue,maxValue);
            mXYMultipleSeriesRendererDataSet = createDataSet(vitalHistory.getVitalData(), vitalHistory.getVitalName());
        }

        createVitalGraph(linearLayout, numberOfGraphs);

        mChartContainerLayout.removeAllViews();
        mChartContainerLayout.addView(linearLayout);

    }

    /**
     * Builds the shared renderer with fixed Y bounds and one series renderer per series;
     * seriesNumber can be 1 or 2, since the color and point style arrays hold two entries. The
     * first series is cyan diamonds and the second red squares.
     */
    private XYMultipleSeriesRenderer createRenderer(int seriesNumber, String vitalUnit, double minValue, double maxValue) {
        // Create the chart renderer with one series renderer per series
        final int[] colorValue = {Color.CYAN, Color.RED};
        final PointStyle[] pointStyle = {PointStyle.DIAMOND, PointStyle.SQUARE};
        mXYMultipleSeriesRendererGraph = new XYMultipleSeriesRenderer();

        mXYMultipleSeriesRendererGraph.setMargins(new int[]{30, 100, 83, 30});

        mXYMultipleSeriesRendererGraph.setLegendTextSize(getResources().getDimension(R.dimen.mc_graph_legend_size));
        mXYMultipleSeriesRendererGraph.setAxisTitleTextSize(getResources().getDimension(R.dimen.mc_graph_axis_size));
        mXYMultipleSeriesRendererGraph.setLabelsTextSize(getResources().getDimension(R.dimen.mc_graph_label_size));

        mXYMultipleSeriesRendererGraph.setPointSize(10f);
        mXYMultipleSeriesRendererGraph.setAxesColor(Color.BLACK);
        mXYMultipleSeriesRendererGraph.setLabelsColor(Color.BLACK);
        mXYMultipleSeriesRendererGraph.setXTitle("\n" + getString(R.string.lbl_days));
        mXYMultipleSeriesRendererGraph.setYTitle(vitalUnit);

        mXYMultipleSeriesRendererGraph.setXLabelsPadding(20f);
        // X labels are rotated by -45 degrees so the two-line time and date labels from
        // createVitalGraph can sit close together.
        mXYMultipleSeriesRendererGraph.setXLabelsAngle(-45);
        mXYMultipleSeriesRendererGraph.setYLabelsPadding(20f);

        mXYMultipleSeriesRendererGraph.setYAxisMin(minValue);
        mXYMultipleSeriesRendererGraph.setYAxisMax(maxValue);

        mXYMultipleSeriesRendererGraph.setShowGrid(true);

        mXYMultipleSeriesRendererGraph.setXLabelsAlign(Paint.Align.CENTER);
        mXYMultipleSeriesRendererGraph.setYLabelsAlign(Paint.Align.RIGHT);

        mXYMultipleSeriesRendererGraph.setApplyBackgroundColor(true);
        mXYMultipleSeriesRendererGraph.setBackgroundColor(Color.WHITE);
        mXYMultipleSeriesRendererGraph.setMarginsColor(Color.WHITE);
        // Zoom buttons are shown so the user can widen the view beyond the initial X range set by
        // the dataset methods.
        mXYMultipleSeriesRendererGraph.setZoomButtonsVisible(true);

        for (int i = 0; i < seriesNumber; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colorValue[i]);
            r.setLineWidth(5);
            r.setPointStyle(pointStyle[i]);
            r.setFillPoints(true);
            mXYMultipleSeriesRendererGraph.addSeriesRenderer(r);
        }
        return mXYMultipleSeriesRendererGraph;
    }

    /**
     * Turns the observations into one time series named after the vital; X values are observation
     * times and Y values the parsed readings, in list order.
     */
    private XYMultipleSeriesDataset createDataSet(List<EChartVitalObservation> vitalData, String vitalName) {
        // Creating a time series for the vital
        mXYMultipleSeriesRendererDataSet = new XYMultipleSeriesDataset();
        int size = vitalData.size();
        long[] xval = new long[size];
        int i = 0;
        for (EChartVitalObservation observation : vitalData) {
            xval[i++] = observation.getObservationTime();
        }
        // With more than five observations the visible X range starts at the sixth observation's
        // time; with eight, it starts at the time of the one at index 5. Five or fewer leave the
        // range to the chart.
        if (size > 5) {
            mXYMultipleSeriesRendererGraph.setXAxisMin(xval[5]);
        }

        TimeSeries series = new TimeSeries(vitalName);
        double[] yval = new double[vitalData.size()];
        size = vitalData.size();
        for (i = 0; i < size; i++) {
            try {
                // A reading that does not parse, such as "n/a", is plotted as 0.0 instead of being
                // skipped, so every observation keeps its point.
                yval[i] = Double.parseDouble(vitalData.get(i).getObservationValue());
            } catch (NumberFormatException ex) {
                yval[i] = 0.0;//for default/invalid value
            }
            series.add(xval[i], yval[i]);

        }
        mXYMultipleSeriesRendererDataSet.addSeries(series);
        return mXYMultipleSeriesRendererDataSet;
    }

    /**
     * Splits each reading on "/" into systolic and diastolic values and builds one time series for
     * each, sharing the same observation times.
     */
    private  XYMultipleSeriesDataset createDataSetForBloodPressure(List<EChartVitalObservation> vitalData, int numberOfGraphs) {
        String[] titles = {getString(R.string.lbl_systolic), getString(R.string.lbl_diastolic)};
        int i=0;
        mXYMultipleSeriesRendererDataSet = new XYMultipleSeriesDataset();
        int size = vitalData.size();
        long[] xval = new long[size];
        List<double[]> yvals = new ArrayList<double[]>(2);
        double[] yval = new double[vitalData.size()];
        double[] yval2 = new double[vitalData.size()];
        String[] bpValue;
        for (EChartVitalObservation observation : vitalData) {
            xval[i] = observation.getObservationTime();
            // For "120/80" the two parts give 120.0 and 80.0; for "120" only the first part
            // exists, so the second lookup fails and diastolic falls back to 0.0.
            bpValue = observation.getObservationValue().split("/");

            try {
                yval[i]= Double.parseDouble(bpValue[0]) ;
            } catch (NumberFormatException ex) {
                yval[i] =0.0;//for default/invalid value
                // Each part that fails shows its own toast, so one bad reading such as "abc" gives
                // two toasts and plots both values at 0.0.
                Toast.makeText(mContext, getResources().getString(R.string.data_not_valid), Toast.LENGTH_SHORT).show();
            }
            try {
                yval2[i]=Double.parseDouble(bpValue[1]);
            } catch (NumberFormatException |ArrayIndexOutOfBoundsException ex) {
                yval2[i]= 0.0;//for default/invalid value
                Toast.makeText(mContext, getResources().getString(R.string.data_not_valid), Toast.LENGTH_SHORT).show();
            }
            i++;
        }
        // As in createDataSet, more than five readings start the visible X range at the sixth
        // reading's time.
        if (size > 5) {
            mXYMultipleSeriesRendererGraph.setXAxisMin(xval[5]);
        }
        yvals.add(yval);

        yvals.add(yval2);
        // Series index 0 is systolic and 1 diastolic, matching the titles array and the order the
        // renderers were added; the chart tap handler relies on this order.
        for (i = 0; i < numberOfGraphs; i++) {
            TimeSeries series = new TimeSeries(titles[i]);
            double[] v = yvals.get(i);
            int seriesLength = v.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(xval[k], v[k]);
            }
            mXYMultipleSeriesRendererDataSet.addSeries(series);
        }
        return mXYMultipleSeriesRendererDataSet;
    }

    /**
     * Wraps the shared dataset and renderer in a time chart view and puts it in the inflated graph
     * layout, 20 pixels narrower than the measured base width.
     */
    private void createVitalGraph(LinearLayout linearLayout, final int numberOfGraphs) {

        final LinearLayout layout = (LinearLayout) linearLayout.findViewById(R.id.graph_layout);
        final GraphicalView vitalChart = ChartFactory.getTimeChartView(mContext,
                mXYMultipleSeriesRendererDataSet, mXYMultipleSeriesRendererGraph, "HH:mm \n yyyy-MM-dd");
        mXYMultipleSeriesRendererGraph.setClickEnabled(true);
        // Clicking is enabled with a 10 pixel buffer, so a tap near a point selects it.
        mXYMultipleSeriesRendererGraph.setSelectableBuffer(10);
        layout.addView(vitalChart, mScreenWidth - 20, LayoutParams.MATCH_PARENT);

        vitalChart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // A tap away from any point gives no selection and shows nothing.
                SeriesSelection seriesSelection = vitalChart.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    long time = (long) seriesSelection.getXValue();
                    Date date = new Date(time);
                    // The X value is the observation time in milliseconds, shown in local time as,
                    // say, "2024-03-05 14:30"; the reading is cast to int, so 98.6 is shown as 98.
                    String dateValue = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);


                    int value = (int) seriesSelection.getValue();
                    // Two series means blood pressure, so the series index picks the systolic or
                    // diastolic label for the toast.
                    if (numberOfGraphs == 2) {
                        String  recordedOn =   (seriesSelection.getSeriesIndex() == 0)? getString(R.string.lbl_systolic):getString(R.string.lbl_diastolic);
                        Toast.makeText(mContext, recordedOn+" recorded on " + dateValue + " : " + value, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, dateValue + " : " + value, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // An OK result for this request code is passed up unchanged as the activity's result, and
        // the activity then closes.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {

            mContext.setResult(Activity.RESULT_OK, data);
            mContext.finish();
        }
    }

    /**
     * Fetches the patient's monitor history off the main thread with a progress dialog shown, then
     * fills the screen or closes it when nothing usable comes back.
     */
    private class PatientMonitorGraphsTask extends AsyncTask<String, Void, EChartVitalHistoryMain> {

        private MCCustomProgressDialog monitorGraphDownload;
        private int errorCode = 0;
        private String errorMessage = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task object starts with no dialog, so a new dialog is made for every fetch.
            if (monitorGraphDownload != null && monitorGraphDownload.isShowing()) {
                return;
            } else {
                monitorGraphDownload = new MCCustomProgressDialog(mContext, false, R.string.msg_fetch_monitor_history);
            }
            monitorGraphDownload.show();
        }

        @Override
        protected EChartVitalHistoryMain doInBackground(String... params) {
            // params[0] is the patient id and params[1] the MRN, in the order onResume passes
            // them.
            try {
                return MCController.getInstance().fetchPatientMonitorHistory(params[0], params[1]);
            } catch (NetworkException ne) {
                errorCode = ne.getErrorCode();
                errorMessage = ne.getMessage();
                LogAdapter.trace("PatientVitalGraphsTask", ne);
            } catch (EChartException ee) {
                errorCode = ee.getErrorCode();
                errorMessage = ee.getMessage();
                LogAdapter.trace("PatientVitalGraphsTask", ee);
            } catch (IOException io) {
                errorMessage = io.getMessage();
                LogAdapter.trace("PatientVitalGraphsTask", io);
            }

            return null;
        }

        @Override
        protected void onPostExecute(EChartVitalHistoryMain vitalHistoryMain) {
            super.onPostExecute(vitalHistoryMain);
            // When the fragment has lost its activity the result is dropped, and onDetach has
            // already closed the dialog.
            if (getActivity() == null) {
                return;
            }
            if (monitorGraphDownload != null && monitorGraphDownload.isShowing()) {
                monitorGraphDownload.dismiss();
            }
            // A missing record, patient or blank MRN counts as no data: a toast also mentions the
            // internet message, and the screen closes with back on tablets or finish on phones.
            if (vitalHistoryMain == null || vitalHistoryMain.getPatientInfo() == null || vitalHistoryMain.getPatientInfo().getPatientMRN() == null
                    || vitalHistoryMain.getPatientInfo().getPatientMRN().trim().length() == 0) {
                Toast.makeText(mContext, mContext.getString(R.string.msg_no_monitor_history_found) + " " + mContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                if (MobileCare.sIsTablet) {
                    mContext.onBackPressed();
                } else {
                    mContext.finish();
                }
                return;
            }

            ArrayList<EChartVitalHistory> vitalHistoryList = vitalHistoryMain.getVitalHistoryList();
            if (vitalHistoryList != null && !vitalHistoryList.isEmpty()) {
                // The vital labels and first chart are built before the patient is stored, so the
                // tap handlers that read the patient only work once this method has finished.
                setUpGraphViews(vitalHistoryList);
            } else {
                Toast.makeText(mContext, getString(R.string.msg_no_monitor_history_found), Toast.LENGTH_LONG).show();
                if (MobileCare.sIsTablet) {
                    mContext.onBackPressed();
                } else {
                    mContext.finish();
                }

                return;
            }
            mPatientInfo = vitalHistoryMain.getPatientInfo();
            updatePatientInfo(mPatientInfo);
            // The root layout hidden in initViews is shown only on this success path.
            mParentViewLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Leaves the screen: on tablets through the activity's back handling, on phones by finishing
     * the activity.
     */
    public void selDeviceBack() {
        if (MobileCare.sIsTablet) {
            mContext.onBackPressed();
        } else {
            mContext.finish();
        }
    }
    private TextView mAddNotes;
	private EChartPatient mPatientInfo;
	private String visiDeviceFlag;
    private LinearLayout patientCommunicationlayout;
    private LinearLayout videoCallLayout;
    private LinearLayout audioCallLayout;
    private boolean hideClinician;
    private LinearLayout messageLayout;

    /**
     * Dispatches taps by view id; all branches other than back read the patient stored by a
     * successful fetch.
     */
    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        switch (v.getId()) {
            case R.id.addNotes:
	            // Notes open only when not attaching to a message: on tablets through the
	            // attachment listener, on phones by starting the notes activity.
	            if(!isMsgAttachment){
						if (MobileCare.sIsTablet) {
							EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(),
									mPatientInfo.getPatientMRN(), "", "", "", "","","",visiDeviceFlag);
							mOnAttachmentSelectedListener.onAttachmentSelectListener(reportAttachment, isAttachment, isMsgAttachment, 18, hideClinician);
						} else {
							PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(mContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),visiDeviceFlag);

						}
					}
                break;
            case R.id.patient_header_left:
                selDeviceBack();
                break;
            case R.id.patient_header_right_most:
                // On tablets an attachment goes to the report listener and otherwise a contact
                // dialog opens; on phones an attachment is returned as the activity result with
                // the same fields, and otherwise the clinician list opens.
                if (MobileCare.sIsTablet) {
                    if (isMsgAttachment){
                        EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientInfo.getPatientId(),
                                mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(16), "Monitor - Graphical trending", "", "", "",visiDeviceFlag);
                        mOnPatientReportAttachment.onPatientReportAttached(reportAttachment);
                    } else {
                        new ContactDialog(mContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),mPatientInfo.getFullName(), String.valueOf(16), "Monitor - Graphical trending", "", "", "").show();
                    }
                } else {

                    if (isMsgAttachment){
                        Intent intent = new Intent();
                        intent.putExtra("patient_id", mPatientInfo.getPatientId());
                        intent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
                        intent.putExtra("patient_name", mPatientInfo.getFullName());
                        intent.putExtra("report_id", String.valueOf(16));
                        intent.putExtra("report_name", "Monitor - Graphical trending");
                        intent.putExtra("lab_result_id", "");
                        intent.putExtra("imaging_report_type", "");
                        intent.putExtra("imaging_report_no", "");
						intent.putExtra("device_flag", visiDeviceFlag);
                        mContext.setResult(Activity.RESULT_OK, intent);
                        mContext.finish();
                    } else {
                        MCAllContact.actionClinicianList(mContext, getClass().getName(), 3, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(16), "Monitor - Graphical trending", "", "", "",visiDeviceFlag);
                    }
                }
                break;

            case R.id.patient_header:
                // On tablets every header tap goes to the header listener with both flags; on
                // phones the home screen opened depends on which attachment flag is set.
                if (isMsgAttachment){
                    if (MobileCare.sIsTablet) {
                        mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);
                    } else {
                        MCUtil.visitPatientHomeScreen(mContext, mPatientId, mPatientMRNStr);
                    }
                } else {
                    if (isAttachment) {
                        if (MobileCare.sIsTablet) {
                            mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);

                        } else {
                            MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(mContext, getClass().getName(), mPatientId, mPatientMRNStr, isAttachment, hideClinician);
                        }
                    } else {

                        if (MobileCare.sIsTablet) {
                            mOnPatientHeaderTappedListener.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment, isMsgAttachment);

                        } else {
                            MCPatientHomeScreen.actionMCPatientHomeScreen(mContext, getClass().getName(), mPatientId, mPatientMRNStr, false);

                        }
                    }
                }

                // On phones this activity finishes after the home screen is opened, so back does
                // not return to the graphs.
                if (!MobileCare.sIsTablet) {
                    mContext.finish();
                }
                break;

            case R.id.videoCallLayout:
                // The checker looks up the patient as a contact; when found, the call or chat
                // starts with that address, and otherwise its message is shown as a toast. The
                // three buttons differ only in the code passed first and the action taken on
                // success.
                new PatientAsContactChecker(2, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeVideoCall(mContext, address);

                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();

                    }
                }).execute();
                break;
            case R.id.audioCallLayout:
                new PatientAsContactChecker(1, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeAudioCall(mContext, address);

                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();

                    }
                }).execute();
                break;
            case R.id.messageLayout:
                new PatientAsContactChecker(3, mContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
                    @Override
                    public void onContactPresence(Address address) {
                        PatientAsContactChecker.makeChatRequest(mContext, address);

                    }

                    @Override
                    public void onContactNotPresence(String message) {
                        Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();

                    }
                }).execute();
                break;


            default:
                break;
        }

    }
}
