package com.fenranex.aconyx.mcf.workflow.getWorkFlows.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A workflow of a patient as the workflow list reply carries it. Parcelable, because the question
 * and record screens receive it in their bundle under "WORKFLOW".
 */
public class ClinicalWorkflow implements Parcelable {

    @Expose
    @SerializedName("workflow-id")
    private String workflowId;

    @Expose
    @SerializedName("workflow-name")
    private String workflowName;

    /**
     * "Assessed", "Not Assessed", "Incomplete" or "UnDocumented", as the patient list tags show.
     */
    @Expose
    @SerializedName("workflow-status")
    private String workflowStatus;

    @Expose
    @SerializedName("workflow-description")
    private String workflowDescription;

    @Expose
    @SerializedName("assessed-by")
    private String assessedBy;

    /**
     * Epoch milliseconds of the last assessment, 0 when it was never assessed.
     */
    @Expose
    @SerializedName("assessed-time")
    private long assessedTime;

    public ClinicalWorkflow() {
    }

    protected ClinicalWorkflow(Parcel in) {
        workflowId = in.readString();
        workflowName = in.readString();
        workflowStatus = in.readString();
        workflowDescription = in.readString();
        assessedBy = in.readString();
        assessedTime = in.readLong();
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public String getWorkflowDescription() {
        return workflowDescription;
    }

    public String getAssessedBy() {
        return assessedBy;
    }

    public long getAssessedTime() {
        return assessedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workflowId);
        dest.writeString(workflowName);
        dest.writeString(workflowStatus);
        dest.writeString(workflowDescription);
        dest.writeString(assessedBy);
        dest.writeLong(assessedTime);
    }

    public static final Creator<ClinicalWorkflow> CREATOR = new Creator<ClinicalWorkflow>() {
        @Override
        public ClinicalWorkflow createFromParcel(Parcel in) {
            return new ClinicalWorkflow(in);
        }

        @Override
        public ClinicalWorkflow[] newArray(int size) {
            return new ClinicalWorkflow[size];
        }
    };
}
