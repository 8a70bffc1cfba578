/*
 * Top-level object Gson fills from the set-reason reply; getMessageBody() returns null when the
 * reply lacks "message-body".
 */
package com.fenranex.aconyx.mcf.workflow.setNotAssessedReason.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "set-not-assessed-reason-request".
 */
public class SetNotAssessedReasonResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
