/*
 * Loads a patient's assessment record for one workflow and pushes it to the record view. The
 * constructor reads the patient id under "patient_id" and a ClinicalWorkflow parcelable under
 * "WORKFLOW" from the bundle. It takes the workflow id and name from that parcelable and registers
 * itself with the view. start sends the ids to the repository with a callback. That callback
 * routes answers to showWorkFlowRecord and failure to showError with a generic message.
 */
package com.fenranex.aconyx.mc.view.workflow.workflowRecord;

import android.os.Bundle;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.workflow.data.WorkFlowRepository;
import com.fenranex.aconyx.mcf.workflow.WorkFlowDataSource;
import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response.AssessmentQuestionAnswer;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.List;

public class WorkflowRecordListPresenter implements WorkflowRecordContract.Presenter {

    private final WorkflowRecordContract.View view;
    private final WorkFlowRepository repository;
    private String title;
    private String patientID;
    private String workFlowID;
    private final Bundle bundle;
    private ClinicalWorkflow workFlow;

    /**
     * The bundle must contain a "WORKFLOW" parcelable, because its id and name are read straight
     * away.
     */
    public WorkflowRecordListPresenter(Bundle bundle, WorkFlowRepository repository, WorkflowRecordContract.View view) {
        this.bundle = bundle;
        this.repository = repository;
        this.view = view;
        this.patientID = bundle.getString("patient_id");
        this.workFlow  = bundle.getParcelable("WORKFLOW");
        this.workFlowID = workFlow.getWorkflowId();
        this.title = workFlow.getWorkflowName();
        // Registration comes last, so the view receives a presenter whose ids and title are
        // already filled.
        view.setPresenter(this);
    }

    @Override
    public void start() {
        repository.getAssessmentRecord(patientID, workFlowID, new WorkFlowDataSource.GetAssessmentRecordResponseCallback() {
            @Override
            public void onQuestionAnswers(List<AssessmentQuestionAnswer> questionAnswer) {
                view.showWorkFlowRecord(questionAnswer);
            }

            @Override
            public void onFailure() {
                view.showError(R.string.something_went_wrong);
            }
        });
        // The title is set as soon as the request is issued, whatever its outcome.
        view.setToolbar(title);
    }

    @Override
    public void getWorkflowRecord() {

    }
}
