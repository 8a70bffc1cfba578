/*
 * Defines the view and presenter pair for the workflow list screen. The view shows current or
 * historical workflows, an empty message, a patient header, an info dialog, a completion
 * percentage and errors. The presenter opens a chosen workflow, handles a row's option action and
 * switches between the two lists.
 */
package com.fenranex.aconyx.mc.view.workflow.workflow_list;

import android.content.Context;
import android.text.Spanned;

import com.fenranex.aconyx.mc.view.workflow.BasePresenter;
import com.fenranex.aconyx.mc.view.workflow.BaseView;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.List;

public interface WorkFlowContract {

    interface View extends BaseView<WorkFlowContract.Presenter> {

        void bindViews();

        void showClinicalWorkFlows(List<ClinicalWorkflow> clinicalWorkflows);

        void showHistoricalWorkFlows(List<ClinicalWorkflow> workflows);

        /**
         * messageId is a string resource id shown in place of the list.
         */
        void showNoWorkflowView(int messageId);

        void setPatientData(EChartPatient patientData);

        void showInfoDialog(int title, Spanned info);

        /**
         * The percentage arrives as text. In the fragment the string "null" hides the bar and any
         * other value must parse as a number.
         */
        void updatePercentageBar(String percentage);

        void showError(int s);
    }

    interface Presenter extends BasePresenter {

        void startRespectiveActivity(Context context, ClinicalWorkflow clinicalWorkflow);

        void showHistoricalList();

        void showClinicalList();

        void onOptionClick(ClinicalWorkflow clinicalWorkflow, Context context);
    }
}
