package com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a Common-Response: the status of the request and the server's reason when it failed.
 */
public class MessageBody {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("status-reason")
    @Expose
    private String statusReason;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }
}
