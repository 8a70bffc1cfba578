package com.fenranex.aconyx.mc.view.feature_monitor.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to send-patient-notes: its status tells whether the note was stored.
 */
public class MoniterNotesAddResponse {
    @SerializedName("message-type")
    @Expose
    private String messageType;
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * Body of the add note reply: "success" or a failure with its reason.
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
