package com.fenranex.aconyx.mcf.workflow.getWorkFlows.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the workflow list reply: the workflows still to assess, the ones done before, and the
 * patient's completion percentage as text.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("clinical-workflows")
    private List<ClinicalWorkflow> clinicalWorkflows;

    @Expose
    @SerializedName("historical-workflows")
    private List<ClinicalWorkflow> historicalWorkflows;

    @Expose
    @SerializedName("workflow-percentage")
    private String workflowPercentage;

    public String getStatus() {
        return status;
    }

    public List<ClinicalWorkflow> getClinicalWorkflows() {
        return clinicalWorkflows;
    }

    public List<ClinicalWorkflow> getHistoricalWorkflows() {
        return historicalWorkflows;
    }

    public String getWorkflowPercentage() {
        return workflowPercentage;
    }
}
