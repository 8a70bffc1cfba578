/*
 * Top-level object Gson fills from the submit reply; getMessageBody() returns null when the reply
 * lacks "message-body".
 */
package com.fenranex.aconyx.mcf.workflow.submitWorkFlowRequest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "submit-workflow-request".
 */
public class SubmitWorkFlowResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
