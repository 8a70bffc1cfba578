/*
 * Top-level object Gson fills from the assessment reply; getMessageBody() returns null when the
 * reply has no "message-body" key.
 */
package com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "get-workflow-assessment-request".
 */
public class WorkFlowAssessmentResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
