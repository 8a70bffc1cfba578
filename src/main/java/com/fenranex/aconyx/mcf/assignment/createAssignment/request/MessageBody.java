/*
 * Gson body of the create request, carrying the user name, the department, the start and end, and
 * the patients put on the shift.
 */
package com.fenranex.aconyx.mcf.assignment.createAssignment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of "create-assignment-request". Start and end are epoch milliseconds sent as text.
 */
public class MessageBody {

    @Expose
    @SerializedName("user-name")
    private String userName;

    /**
     * The department id is an int, so one that is never set is sent as 0 rather than omitted.
     */
    @Expose
    @SerializedName("department-id")
    private int deptId;

    /**
     * Start and end are strings, so the caller turns the millisecond values into text before
     * calling the setters.
     */
    @Expose
    @SerializedName("start-time")
    private String startTime;

    @Expose
    @SerializedName("end-time")
    private String endTime;

    /**
     * The list is empty by default, so an unset list is sent as an empty array. The setter stores
     * the caller's list itself.
     */
    @Expose
    @SerializedName("patient-list")
    private List<PatientToBeAdded> patientToBeAddedList = new ArrayList<PatientToBeAdded>();

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeptId(int deptId) {
        this.deptId = deptId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setPatientToBeAddedList(List<PatientToBeAdded> patientToBeAddedList) {
        this.patientToBeAddedList = patientToBeAddedList;
    }
}
