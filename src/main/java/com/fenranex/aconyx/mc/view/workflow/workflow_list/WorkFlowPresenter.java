package com.fenranex.aconyx.mc.view.workflow.workflow_list;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.tablet.MCTAlertContainer;
import com.fenranex.aconyx.mc.view.workflow.data.WorkFlowRepository;
import com.fenranex.aconyx.mc.view.workflow.patientlist.MCTPatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListFragment;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListPresenter;
import com.fenranex.aconyx.mc.view.workflow.workflowRecord.WorkflowRecordFragment;
import com.fenranex.aconyx.mc.view.workflow.workflowRecord.WorkflowRecordListPresenter;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.workflow.WorkFlowDataSource;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.List;

/**
 * Loads one patient's workflows (bundle key "patient_info") for {@link WorkFlowFragment} and opens
 * a workflow: a current workflow starts its assessment questions, a historical one shows its
 * recorded answers. The tablet hosts open them in their own workflow pane, everywhere else they
 * open in a {@link PatientWorkFlowActivity} of their own.
 */
public class WorkFlowPresenter implements WorkFlowContract.Presenter {

    private static final String TAG = "WorkFlowPresenter";

    private final WorkFlowContract.View view;
    private final WorkFlowRepository repository;
    private final EChartPatient patient;
    /**
     * True while the historical list is shown, so a tap opens the record rather than the questions.
     */
    private boolean isHistoricalShown;

    public WorkFlowPresenter(Bundle arguments, WorkFlowRepository repository, WorkFlowContract.View view) {
        this.repository = repository;
        this.view = view;
        this.patient = arguments.getParcelable("patient_info");
        this.view.setPresenter(this);
    }

    /**
     * Runs on every resume of the view: the header is bound again and the current list is fetched
     * anew, so an assessment finished meanwhile shows in the list and the percentage.
     */
    @Override
    public void start() {
        view.bindViews();
        view.setPatientData(patient);
        repository.clearWorkflows();
        showClinicalList();
    }

    @Override
    public void showClinicalList() {
        isHistoricalShown = false;
        repository.getClinicalWorkFlows(patient.getPatientId(), new WorkFlowDataSource.LoadClinicalWorkFlowsCallback() {
            @Override
            public void onWorkFlowLoaded(List<ClinicalWorkflow> workFlows) {
                if (workFlows == null || workFlows.isEmpty()) {
                    view.showNoWorkflowView(R.string.no_clinical_workflows);
                } else {
                    view.showClinicalWorkFlows(workFlows);
                }
            }

            @Override
            public void onPercentageLoaded(String percentage) {
                // The view hides the bar on the text "null"; an absent percentage is passed that way.
                view.updatePercentageBar(percentage == null || percentage.trim().length() == 0
                        ? "null" : percentage);
            }

            @Override
            public void onFailure() {
                view.showError(R.string.something_went_wrong);
            }
        });
    }

    @Override
    public void showHistoricalList() {
        isHistoricalShown = true;
        repository.getHistoricalWorkFlows(patient.getPatientId(), new WorkFlowDataSource.LoadHistoricalWorkFlowsCallback() {
            @Override
            public void onWorkFlowLoaded(List<ClinicalWorkflow> workFlows) {
                if (workFlows == null || workFlows.isEmpty()) {
                    view.showNoWorkflowView(R.string.no_historical_workflows);
                } else {
                    view.showHistoricalWorkFlows(workFlows);
                }
            }

            @Override
            public void onPercentageLoaded(String percentage) {
                // The historical list shows no percentage bar.
            }

            @Override
            public void onFailure() {
                view.showError(R.string.something_went_wrong);
            }
        });
    }

    @Override
    public void startRespectiveActivity(Context context, ClinicalWorkflow clinicalWorkflow) {
        Bundle arguments = new Bundle();
        arguments.putString("patient_id", patient.getPatientId());
        arguments.putParcelable("WORKFLOW", clinicalWorkflow);
        LogAdapter.debug(TAG, "open workflow " + clinicalWorkflow.getWorkflowId()
                + (isHistoricalShown ? " record" : " questions"));

        if (context instanceof MCTPatientListWithWorkFlowActivity) {
            // Both screens go on top of the workflow list in the tablet workflow pane.
            showInPane((FragmentActivity) context, R.id.container_workflow, arguments, isHistoricalShown);
        } else if (context instanceof MCTAlertContainer && !isHistoricalShown) {
            // The alert details pane handles a question list on back and menu navigation.
            showInPane((FragmentActivity) context, R.id.frag_alert_details, arguments, false);
        } else {
            PatientWorkFlowActivity.actionWorkflow(context, arguments, isHistoricalShown);
        }
    }

    private void showInPane(FragmentActivity activity, int containerId, Bundle arguments, boolean record) {
        Fragment fragment;
        if (record) {
            WorkflowRecordFragment recordFragment = new WorkflowRecordFragment();
            new WorkflowRecordListPresenter(arguments, repository, recordFragment);
            fragment = recordFragment;
        } else {
            QuestionListFragment questionListFragment = new QuestionListFragment();
            new QuestionListPresenter(arguments, repository, questionListFragment);
            fragment = questionListFragment;
        }
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Shows what the list row cannot hold: the workflow's description, status and last assessment.
     */
    @Override
    public void onOptionClick(ClinicalWorkflow clinicalWorkflow, Context context) {
        String assessed;
        if (clinicalWorkflow.getAssessedTime() > 0) {
            MCFHelper helper = MCFHelper.getInstance(context);
            assessed = context.getString(R.string.workflow_assessed_on,
                    helper.getMonthDateTimeAssesed(clinicalWorkflow.getAssessedTime()),
                    helper.getMillatryTime(clinicalWorkflow.getAssessedTime()));
            if (clinicalWorkflow.getAssessedBy() != null && clinicalWorkflow.getAssessedBy().length() > 0) {
                assessed = assessed + " " + context.getString(R.string.workflow_assessed_by,
                        clinicalWorkflow.getAssessedBy());
            }
        } else {
            assessed = context.getString(R.string.workflow_not_assessed_yet);
        }
        String description = clinicalWorkflow.getWorkflowDescription() != null
                ? clinicalWorkflow.getWorkflowDescription() : "";
        String status = clinicalWorkflow.getWorkflowStatus() != null
                ? clinicalWorkflow.getWorkflowStatus() : "";
        view.showInfoDialog(R.string.workflow_details, new SpannableString(context.getString(
                R.string.workflow_info_text, clinicalWorkflow.getWorkflowName(), description, status, assessed)));
    }
}
