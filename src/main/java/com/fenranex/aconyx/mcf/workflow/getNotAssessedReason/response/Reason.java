package com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A reason the user may give for not assessing a workflow.
 */
public class Reason {

    @Expose
    @SerializedName("reason")
    private String reason;

    public String getReason() {
        return reason;
    }
}
