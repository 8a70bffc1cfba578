/*
 * Reads only the "status" field of the submit reply body; Gson ignores any other keys in that
 * object.
 */
package com.fenranex.aconyx.mcf.workflow.submitWorkFlowRequest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the submit reply.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
