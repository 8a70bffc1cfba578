/*
 * Gson target for the not-assessed reasons reply; message-body is null when the reply has no such
 * key.
 */
package com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "get-not-assessed-reasons-request".
 */
public class AssessedListResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
