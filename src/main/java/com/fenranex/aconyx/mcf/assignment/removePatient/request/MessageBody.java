/*
 * Gson body of the remove-patient request, carrying the shift id and the list of patients to take
 * off it.
 */
package com.fenranex.aconyx.mcf.assignment.removePatient.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of "remove-assignment-patient-request".
 */
public class MessageBody {

    @Expose
    @SerializedName("shift-id")
    private String shiftId;

    /**
     * The list is empty by default, so an unset list is sent as an empty array. The setter keeps
     * the given list itself.
     */
    @Expose
    @SerializedName("patient-list")
    private List<PatientToBeRemoved> patientList = new ArrayList<PatientToBeRemoved>();

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public void setPatientList(List<PatientToBeRemoved> patientList) {
        this.patientList = patientList;
    }
}
