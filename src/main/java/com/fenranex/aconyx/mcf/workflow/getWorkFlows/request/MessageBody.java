/*
 * Carries the single field of the workflow list request body, written by Gson as "patient-id"; it
 * has a setter but no getter, since it is only sent.
 */
package com.fenranex.aconyx.mcf.workflow.getWorkFlows.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of "get-patient-workflows-request".
 */
public class MessageBody {

    @Expose
    @SerializedName("patient-id")
    private String patientId;

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
}
