/*
 * Top-level object Gson fills from the workflow list reply; the workflows and completion
 * percentage are reached through getMessageBody().
 */
package com.fenranex.aconyx.mcf.workflow.getWorkFlows.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "get-patient-workflows-request".
 */
public class WorkFlowListResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
