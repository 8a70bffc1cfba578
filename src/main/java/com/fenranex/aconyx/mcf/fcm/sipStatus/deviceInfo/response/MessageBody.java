package com.fenranex.aconyx.mcf.fcm.sipStatus.deviceInfo.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the device-info reply: its status, and whether the server asks for a new push token.
 */
public class MessageBody {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("status-reason")
    @Expose
    private String statusReason;
    @SerializedName("retry-required")
    @Expose
    private boolean retryRequired;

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

    public boolean isRetryRequired() {
        return retryRequired;
    }
}
