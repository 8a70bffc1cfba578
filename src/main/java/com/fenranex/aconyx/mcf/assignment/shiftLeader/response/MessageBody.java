package com.fenranex.aconyx.mcf.assignment.shiftLeader.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the shift-leader reply: the leaders on shift in the department.
 */
public class MessageBody {

    @Expose
    @SerializedName("shift-leaders")
    private List<ShiftLeader> shiftLeadersList;

    public List<ShiftLeader> getShiftLeadersList() {
        return shiftLeadersList;
    }
}
