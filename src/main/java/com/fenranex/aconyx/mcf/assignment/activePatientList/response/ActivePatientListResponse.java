/*
 * Gson maps the reply's "message-type" key to a plain string and its "message-body" object to the
 * nested MessageBody. The getters and setters only read and write these two fields, and either
 * field is null when its key is missing.
 */
package com.fenranex.aconyx.mcf.assignment.activePatientList.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the active patient list request.
 */
public class ActivePatientListResponse {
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
}
