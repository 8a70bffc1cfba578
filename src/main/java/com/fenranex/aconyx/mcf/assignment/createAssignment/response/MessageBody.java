package com.fenranex.aconyx.mcf.assignment.createAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the create reply: "status" is "Success" or "SHIFT ALREADY ACTIVE"; on success
 * "shift-id" names the new shift.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("shift-id")
    private String shiftId;

    public String getStatus() {
        return status;
    }

    public String getShiftId() {
        return shiftId;
    }
}
