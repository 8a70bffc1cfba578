package com.fenranex.aconyx.mcf.assignment.shiftLeader.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A shift leader and the end of the slot he leads, in epoch milliseconds as text.
 */
public class ShiftLeader {

    @Expose
    @SerializedName("leader-name")
    private String leaderName;

    @Expose
    @SerializedName("slot-end-time")
    private String slotEndTime;

    public String getLeaderName() {
        return leaderName;
    }

    public String getSlotEndTime() {
        return slotEndTime;
    }
}
