/*
 * Gson body of the add-patient request: the shift id picks the shift, and the list reuses the
 * create request's PatientToBeAdded type for each patient.
 */
package com.fenranex.aconyx.mcf.assignment.addPatient.request;

import com.fenranex.aconyx.mcf.assignment.createAssignment.request.PatientToBeAdded;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of "add-assignment-patient-request".
 */
public class MessageBody {

    @Expose
    @SerializedName("shift-id")
    private String shiftId;

    /**
     * The list starts empty, so a body whose list was never set sends an empty array. The setter
     * stores the given list itself.
     */
    @Expose
    @SerializedName("patient-list")
    private List<PatientToBeAdded> patientToBeAddedList = new ArrayList<PatientToBeAdded>();

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public void setPatientToBeAddedList(List<PatientToBeAdded> patientToBeAddedList) {
        this.patientToBeAddedList = patientToBeAddedList;
    }
}
