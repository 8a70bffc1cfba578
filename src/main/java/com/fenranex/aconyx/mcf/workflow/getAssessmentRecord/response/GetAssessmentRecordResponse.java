/*
 * Gson target for the reply. Only message-body is mapped, and it stays null when the reply lacks
 * that key.
 */
package com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "get-assessment-record-request".
 */
public class GetAssessmentRecordResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
