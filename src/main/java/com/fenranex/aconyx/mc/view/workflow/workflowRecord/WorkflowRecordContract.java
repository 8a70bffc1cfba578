/*
 * Pairs a view that shows a list of answered assessment questions, a toolbar title and errors
 * given as string resource ids with a presenter that loads that record.
 */
package com.fenranex.aconyx.mc.view.workflow.workflowRecord;

import com.fenranex.aconyx.mc.view.workflow.BasePresenter;
import com.fenranex.aconyx.mc.view.workflow.BaseView;
import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response.AssessmentQuestionAnswer;

import java.util.List;

public interface WorkflowRecordContract {

    interface View extends BaseView<Presenter> {

        void showWorkFlowRecord(List<AssessmentQuestionAnswer> clinicalWorkflows);

        void setToolbar(String title);

        void showError(int s);
    }

    interface Presenter extends BasePresenter {

        void getWorkflowRecord();
    }
}
