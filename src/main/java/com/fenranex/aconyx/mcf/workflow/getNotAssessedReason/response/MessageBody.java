/*
 * Gson target for the reply body: a status and the list of Reason entries.
 */
package com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the not-assessed reasons reply.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Empty by default, so a reply lacking "reasons" gives an empty list, not null.
     */
    @Expose
    @SerializedName("reasons")
    private List<Reason> reasons = new ArrayList<Reason>();

    public String getStatus() {
        return status;
    }

    public List<Reason> getReasons() {
        return reasons;
    }
}
