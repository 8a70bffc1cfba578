/*
 * Reads only the "status" field of the set-reason reply body; Gson ignores any other keys in that
 * object.
 */
package com.fenranex.aconyx.mcf.workflow.setNotAssessedReason.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the set-reason reply.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
