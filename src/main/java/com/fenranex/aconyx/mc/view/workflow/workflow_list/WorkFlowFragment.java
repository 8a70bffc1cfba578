/*
 * Shows a patient header above a list of that patient's clinical or historical workflows and lets
 * the user switch between the two lists. The presenter is restarted on every resume and pushes
 * patient data, a list or an empty message, and errors back through the contract methods. Row
 * clicks come from WorkFlowListAdapter through ItemListener and are forwarded to the presenter.
 * The switch button's label is the only record of which list is showing: each show method and
 * onClick set it to the other list's name. The patient bound in the header is reused by
 * updatePercentageBar and onClick, and percentage changes are copied into the host activity's
 * patient list.
 */
package com.fenranex.aconyx.mc.view.workflow.workflow_list;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTAlertContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.MCTPatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class WorkFlowFragment extends Fragment implements
        WorkFlowContract.View,WorkFlowListAdapter.ItemListener,View.OnClickListener {
    private static final String TAG = "WorkFlowFragment";
    /**
     * Set by bindPatientView. Read by updatePercentageBar, which guards against null, and by the
     * clinical branch of onClick.
     */
    private EChartPatient patient;
    private WorkFlowContract.Presenter presenter;
    private RecyclerView recyclerView;
    /**
     * Host context captured in onAttach and used for the layout manager, resources, dialogs and
     * host-type checks.
     */
    private Context context;
    private Toolbar toolbar;
    private FrameLayout recyclerViewParentLayout;
    private TextView noWorkflowTv;
    /**
     * Latest info dialog, kept so that a new one can dismiss it first.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView switchWorkflows;


    // patient details
    private RelativeLayout parentView;
    private ImageView patientAvtar;
    private TextView patientFullName;
    private TextView patientLocation;
    private TextView alreadySelected;
    private TextView patientAge;
    private TextView patientMRN;
    private ImageView patientGenderIcon;
    private ImageView confidential;
    private ImageView favourite;
    private ImageView flaggedPatient;
    private RelativeLayout patientAvatarParent;
    private TextView patientWorkFlowTag;
    private MCPatientAvatarDownloader patientAvtarDownloader;

    /**
     * Progress bar
     */
    private ProgressBar mProgressBarHorizontal;
    /**
     * Wraps the horizontal bar and its text. It stays hidden until updatePercentageBar gets a
     * value other than "null".
     */
    private RelativeLayout mProgressPercentageLayout;
    private TextView mProgressPercentage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setPresenter(WorkFlowContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Restarting here reloads the screen each time the fragment returns to the foreground.
     * setPresenter must already have been called.
     */
    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_work_flow, container, false);
        initView(root);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        LogAdapter.debug(TAG, "In WorkFlowFragment");
        return root;
    }

    /**
     * Finds every view, wires the switch button to this fragment's onClick and sets the loading
     * state. The list and the empty message are hidden and the spinner is shown until a show or
     * error method changes them.
     */
    private void initView(View root) {
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        patientFullName = (TextView) root.findViewById(R.id.row_patient_full_name);
        parentView = root.findViewById(R.id.parent_view);
        patientAvtar = root.findViewById(R.id.row_patient_avtar);
        patientLocation = root.findViewById(R.id.row_patient_location);
        alreadySelected = root.findViewById(R.id.row_patient_already_selected);
        patientAge = root.findViewById(R.id.row_patient_age);
        patientMRN = root.findViewById(R.id.row_patient_mrn);
        patientGenderIcon = root.findViewById(R.id.row_patient_gender_icon);
        confidential = root.findViewById(R.id.patient_list_conf_icon);
        favourite = root.findViewById(R.id.patient_list_fav_icon);
        flaggedPatient = root.findViewById(R.id.flagged_patient);
        patientAvatarParent = root.findViewById(R.id.patient_avtar_layout);
        patientWorkFlowTag = root.findViewById(R.id.work_flow_tag);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerViewParentLayout = root.findViewById(R.id.recycler_view_wrapper);
        noWorkflowTv = root.findViewById(R.id.noWorkflowTv);

        switchWorkflows = root.findViewById(R.id.switch_workflows);
        switchWorkflows.setOnClickListener(this);

        progressBar = root.findViewById(R.id.progressBar);
        recyclerViewParentLayout.setVisibility(View.GONE);
        noWorkflowTv.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        //Init Progress percentage bar
        mProgressPercentageLayout = root.findViewById(R.id.progressLayout);
        mProgressBarHorizontal = root.findViewById(R.id.progressBarHorizontal);
        mProgressPercentage = root.findViewById(R.id.progressPercentage);

        //Hidden initially, shown once a workflow percentage is available
        mProgressPercentageLayout.setVisibility(View.GONE);
    }

    @Override
    public void onWorkFlowClicked(ClinicalWorkflow clinicalWorkflow) {
        presenter.startRespectiveActivity(context, clinicalWorkflow);
    }

    @Override
    public void onOptionClick(ClinicalWorkflow workflow) {
        presenter.onOptionClick(workflow, getContext());
    }

    @Override
    public void showClinicalWorkFlows(List<ClinicalWorkflow> clinicalWorkflows) {
        // This fragment is passed in as the adapter's listener, so row taps reach
        // onWorkFlowClicked and onOptionClick. The label then offers the historical list as the
        // next switch.
        showWorkFlowView(new WorkFlowListAdapter(clinicalWorkflows, WorkFlowFragment.this));
        switchWorkflows.setText(R.string.historical_workflows);
    }

    /**
     * Shared by both lists: installs the adapter, reveals the list and clears both the empty
     * message and the spinner.
     */
    private void showWorkFlowView(WorkFlowListAdapter adapter) {
        recyclerView.setAdapter(adapter);
        recyclerViewParentLayout.setVisibility(View.VISIBLE);
        noWorkflowTv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void setPatientData(EChartPatient eChartPatient) {
        bindPatientView(eChartPatient);
    }

    @Override
    public void bindViews() {
        toolbar.setTitle(R.string.clinical_workflows);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Play click sound and vibrate
                MCUtil.performClickVibrate();
                // An MCTAlertContainer host keeps this screen on its back stack, so back pops it
                // there. Any other host activity is finished.
                if (context instanceof MCTAlertContainer) {
                    ((MCTAlertContainer) context).getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }

            }
        });
        // On the MCTPatientListWithWorkFlowActivity host the icon is removed after the listener is
        // set, so no back button appears there.
        if (context instanceof MCTPatientListWithWorkFlowActivity) {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Mirror of showWorkFlowView: hides the list and spinner and shows the given message instead.
     */
    @Override
    public void showNoWorkflowView(int messageId) {
        recyclerViewParentLayout.setVisibility(View.GONE);
        noWorkflowTv.setText(messageId);
        noWorkflowTv.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showInfoDialog(int title, Spanned info) {
        // Only one info dialog is shown at a time. An open one is closed before its replacement is
        // built.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).create();
        dialog.show();

    }

    @Override
    public void showError(int message) {
        // Only the spinner is cleared. Whatever list or empty message was showing stays as it was.
        progressBar.setVisibility(View.GONE);
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showHistoricalWorkFlows(List<ClinicalWorkflow> workflows) {
        // The label now offers a return to the clinical list. The extra true argument is the only
        // difference from the clinical adapter.
        switchWorkflows.setText(R.string.clinical_workflows);
        showWorkFlowView(new WorkFlowListAdapter(workflows, true, WorkFlowFragment.this));
    }

    @Override
    public void updatePercentageBar(String percentage) {
        // A case-insensitive "null" means no percentage. Any other text is parsed as a double.
        if (!percentage.equalsIgnoreCase("null")) {
            double d = Double.parseDouble(percentage);
            int p = 0;
            try {
                mProgressPercentageLayout.setVisibility(View.VISIBLE);
                if (d > 0) {
                    // Positive values keep two decimals in the default locale, so "37.456" shows
                    // as "37.46%".
                    mProgressPercentage.setText(String.format("%.2f", d) + "%");
                    try {

                        // On the MCTPatientListWithWorkFlowActivity host the new percentage is
                        // stored on the patient and pushed into that activity's patient list
                        // fragment. Otherwise the static PatientListWithWorkFlowActivity instance
                        // is used when one exists, and if none does only the patient object is
                        // updated.
                        if (context instanceof MCTPatientListWithWorkFlowActivity && patient != null) {
                            patient.setWorkFlowPercentage(percentage);
                            MCTPatientListWithWorkFlowActivity activity = (MCTPatientListWithWorkFlowActivity) context;
                            activity.patientListFragment.setWorkflowPercentage(activity.patientListFragment.adapterList, patient);
                        } else if (patient != null) {
                            PatientListWithWorkFlowActivity patientListWithWorkFlowActivity = PatientListWithWorkFlowActivity.getInstance();
                            patient.setWorkFlowPercentage(percentage);
                            if (patientListWithWorkFlowActivity != null)
                                patientListWithWorkFlowActivity.patientListFragment.setWorkflowPercentage(patientListWithWorkFlowActivity.patientListFragment.adapterList, patient);

                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Zero or negative values are cast to int, which truncates toward zero, so "0"
                    // shows "0%" and "-2.7" shows "-2%".
                    p = (int) d;
                    mProgressPercentage.setText(p + "%");
                }
                // The bar also takes the truncated value, so "37.9" sets progress 37.
                mProgressBarHorizontal.setProgress((int) d);
            } catch (Exception e) {

            }

        } else {
            mProgressPercentageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds patient data with view
     *
     * @param eChartPatient Patient object
     */
    private void bindPatientView(EChartPatient eChartPatient) {
        // Stored so that later percentage updates and the switch button work on the same patient.
        this.patient = eChartPatient;
        //Show patient name on view
        patientFullName.setText(eChartPatient.getFullName());
        patientFullName.setTextColor(context.getResources().getColor(R.color.black));
        //Show patient age and gender on list
        String gender = eChartPatient.getGender();
        String age = eChartPatient.getAge();
        // A missing or empty age hides the whole age row, so the gender text is hidden with it.
        if (age != null && !age.isEmpty()) {
            patientAge.setText(age + " | " + gender);
        } else {
            patientAge.setVisibility(View.GONE);
        }

        //Show patient location data on list
        String patientLocationData = MCUtil.formatPatientLocation(eChartPatient.getRoomLocationName(),
                eChartPatient.getRoomLocation(),
                eChartPatient.getRoomId(),
                eChartPatient.getBedId());

        if (patientLocationData == null || !patientLocationData.equalsIgnoreCase("")) {
            patientLocation.setText(patientLocationData);
        } else {
            patientLocation.setVisibility(View.GONE);
        }


        alreadySelected.setVisibility(View.GONE);
        // The MRN is shown after the localized MRN label.
        patientMRN.setText(context.getString(R.string.mrn) + " " + eChartPatient.getPatientMRN());
        String deviceFlag = eChartPatient.getDeviceFlag();

        // A device flag of "1" shows the watch icon instead of a gender icon. Genders other than M
        // or F leave the icon unchanged.
        if (deviceFlag != null && deviceFlag.equals("1")) {
            patientGenderIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watch_black_24dp));
        } else {
            if (gender.equalsIgnoreCase("M")) {
                patientGenderIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_gender_male_blue_24dp));
            } else if (gender.equalsIgnoreCase("F")) {
                patientGenderIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_gender_female_pink_24dp));
            }
        }

        // Either "Y" (any case) or "1" marks the patient as confidential.
        if (eChartPatient.getConfidential().equalsIgnoreCase("Y") || eChartPatient.getConfidential().equalsIgnoreCase("1")) {
            confidential.setVisibility(View.VISIBLE);
        } else {
            confidential.setVisibility(View.GONE);
        }

        // This header never shows the flag or favourite icons, and their click listeners are
        // cleared.
        flaggedPatient.setVisibility(View.GONE);
        flaggedPatient.setOnClickListener(null);

        favourite.setVisibility(View.GONE);
        favourite.setOnClickListener(null);
        // The avatar downloader is a shared instance. Its placeholder is reset on each bind before
        // the avatar for this patient id and LUT is requested into the image view.
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
        patientAvtarDownloader.downloadPatientAvatar(eChartPatient.getPatientId(), eChartPatient.getPatientAvatarLUT(), patientAvtar, eChartPatient.getFullName());

        MCPatientListAdapter.setWorkflowStatusBackground(context, eChartPatient.getWorkFlowStatus(), patientWorkFlowTag);
        // Concatenating with "" turns a null percentage into the text "null", which makes
        // updatePercentageBar hide the bar.
        updatePercentageBar("" + eChartPatient.getWorkFlowPercentage());

    }

    @Override
    public void onClick(View view) {
        //Play click sound and vibrate
        MCUtil.performClickVibrate();

        // Only the switch button is registered with this listener, in initView.
        if (view.getId() == R.id.switch_workflows) {
            // The branch follows the button label, so the label and the shown list must stay in
            // step. Going back to clinical shows the percentage bar again only when the patient
            // has a percentage.
            if (switchWorkflows.getText().toString().equalsIgnoreCase(getResources().getString(R.string.historical_workflows))) {
                toolbar.setTitle(R.string.historical_workflows);
                presenter.showHistoricalList();
                switchWorkflows.setText(R.string.clinical_workflows);
                mProgressPercentageLayout.setVisibility(View.GONE);
            } else if (switchWorkflows.getText().toString().equalsIgnoreCase(getResources().getString(R.string.clinical_workflows))) {
                toolbar.setTitle(R.string.clinical_workflows);
                presenter.showClinicalList();
                switchWorkflows.setText(R.string.historical_workflows);
                // The same "" + value test as in bindPatientView: a null percentage keeps the bar
                // hidden.
                mProgressPercentageLayout.setVisibility(
                        !("" + patient.getWorkFlowPercentage()).equalsIgnoreCase("null") ? View.VISIBLE : View.GONE);

            } else {
                // Reached only if the label matches neither string resource, for example after it
                // was set to some other text.
                LogAdapter.debug(TAG, "THIS SHOULD NOT HAPPEN onClick() called with: v = [" + view + "]");
            }
        }
    }

}
