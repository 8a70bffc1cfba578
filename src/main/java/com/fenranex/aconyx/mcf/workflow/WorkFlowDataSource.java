/*
 * Declares the callback contracts through which workflow requests report their results, and six
 * request operations whose signatures match WorkFlowAdapter's public methods. Each callback pairs
 * one or two success methods with an onFailure that carries no detail, so a caller learns that a
 * request failed but not why.
 */
package com.fenranex.aconyx.mcf.workflow;

import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response.AssessmentQuestionAnswer;
import com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.response.Reason;
import com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response.AssessmentQuestion;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.List;

public interface WorkFlowDataSource {
    /**
     * On success WorkFlowAdapter calls onWorkFlowLoaded with both lists and then
     * onPercentageUpdate; on any failure only onFailure runs.
     */
    public interface LoadWorkFlowsCallback {

        void onWorkFlowLoaded(List<ClinicalWorkflow> clinicalworkflows, List<ClinicalWorkflow> historicalworkflows);

        void onPercentageUpdate(String percentage);

        void onFailure();
    }

    /**
     * Single-list form, which reports its percentage through onPercentageLoaded rather than
     * onPercentageUpdate.
     */
    public interface LoadClinicalWorkFlowsCallback {

        void onWorkFlowLoaded(List<ClinicalWorkflow> workFlows);

        void onPercentageLoaded(String percentage);

        void onFailure();
    }

    /**
     * Same shape as LoadClinicalWorkFlowsCallback, again taking a single list of ClinicalWorkflow.
     */
    public interface LoadHistoricalWorkFlowsCallback {

        void onWorkFlowLoaded(List<ClinicalWorkflow> workFlows);

        void onPercentageLoaded(String percentage);

        void onFailure();
    }

    public interface LoadNotAssessedReasonsCallback {
        void onReasonsLoaded(List<Reason> reasons);

        void onFailure();
    }

    public interface GetWorkflowAssessmentCallback {
        void onQuestionLoaded(AssessmentQuestion assessmentQuestion);

        void onFailure();
    }

    public interface GetAssessmentRecordResponseCallback {
        void onQuestionAnswers(List<AssessmentQuestionAnswer> questionAnswers);

        void onFailure();
    }

    public interface SubmitWorkflowCallback {
        void onSubmit();

        void onFailure();
    }

    public interface SetNotAssessedReasonCallback {
        void onReasonsSet();

        void onFailure();
    }

    public void getWorkFlows(String patientID, WorkFlowDataSource.LoadWorkFlowsCallback callback);

    public void getNotAssessedReasons(String patientID, String workFlowId, LoadNotAssessedReasonsCallback callback);

    /**
     * questionId, assessmentId and result are all sent with the request that loads the question.
     */
    public void getWorkflowAssessmentQuestion(String patientId, String workflowId, String questionId, long assessmentId, String result, GetWorkflowAssessmentCallback callback);

    public void getAssessmentRecord(String patientId, String workFlowId, GetAssessmentRecordResponseCallback callback);

    /**
     * The callback's success signal carries no data.
     */
    public void submitWorkFlow(String patientId, String workFlowId, SubmitWorkflowCallback callback);

    public void setNotAssessedReasons(String patientId, String workFlowId, String reasonId, SetNotAssessedReasonCallback callback);
}
