package com.fenranex.aconyx.mcf.assignment.cancelAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the cancel reply; "status" is "Success" when the shift was cancelled.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
