/*
 * Gson model read from the reply JSON: status and status-reason fill the two fields, which have
 * getters only.
 */
package com.fenranex.aconyx.mcf.echart.selfAssignRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the reply to "set-self-assigned-patient-request".
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("status-reason")
    private String statusReason;

    public String getStatus() {
        return status;
    }

    public String getStatusReason() {
        return statusReason;
    }
}
