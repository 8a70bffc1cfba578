package com.fenranex.aconyx.mcf.assignment.getAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the get-assignment reply. "message" is "Success" when the user has an active shift
 * (then shift, department, start and end in epoch milliseconds and its patients follow),
 * otherwise "NO RECORD FOUND" or "SHIFT EXPIRED".
 */
public class MessageBody {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("shift-id")
    private String shiftId;

    @Expose
    @SerializedName("department-id")
    private int deptId;

    @Expose
    @SerializedName("start-time")
    private long startTime;

    @Expose
    @SerializedName("end-time")
    private long endTime;

    @Expose
    @SerializedName("patient-list")
    private List<Patient> patients = new ArrayList<Patient>();

    public String getMessage() {
        return message;
    }

    public String getShiftId() {
        return shiftId;
    }

    public int getDeptId() {
        return deptId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Patient> getPatients() {
        return patients;
    }
}
