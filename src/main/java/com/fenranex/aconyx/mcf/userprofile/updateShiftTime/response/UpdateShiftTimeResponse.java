/*
 * Gson target for the shift length reply. Only message-type and message-body are mapped, so other
 * envelope keys are ignored on parsing.
 */
package com.fenranex.aconyx.mcf.userprofile.updateShiftTime.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the shift length update: the envelope with a body holding "status" and
 * "status-reason".
 */
public class UpdateShiftTimeResponse {

    @SerializedName("message-type")
    @Expose
    private String messageType;

    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

    public String getMessageType() {
        return messageType;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    /**
     * Static, so Gson can create it without an outer instance; absent keys leave status and
     * statusReason null.
     */
    public static class MessageBody {

        @SerializedName("status")
        @Expose
        private String status;

        @SerializedName("status-reason")
        @Expose
        private String statusReason;

        public String getStatus() {
            return status;
        }

        public String getStatusReason() {
            return statusReason;
        }
    }
}
