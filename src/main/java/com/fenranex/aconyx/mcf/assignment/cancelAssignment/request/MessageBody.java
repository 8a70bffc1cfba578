package com.fenranex.aconyx.mcf.assignment.cancelAssignment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class MessageBody.
 */
public class MessageBody {

    @Expose
    @SerializedName("shift-id")
    /** The shift id. */
    private String shiftId;

    /**
     * Starts as an empty list, not null, so a body built in code carries an empty "patient-list";
     * the setter can still replace it with null.
     */
    @Expose
    @SerializedName("patient-list")
    /** The patient to be deleted from shift. */
    private List<PatientToBeDeleted> patientToBeDeletedList = new ArrayList<PatientToBeDeleted>();

    /**
     * Gets the shift id.
     *
     * @return the shift id
     */
    public String getShiftId() {
        return shiftId;
    }

    /**
     * Sets the shift id.
     *
     * @param shiftId
     *            the new shift id
     */
    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    /**
     * Gets the patient to be deleted list.
     *
     * @return the patient to be deleted list
     */
    public List<PatientToBeDeleted> getPatientToBeDeletedList() {
        // Returns the live list, so a caller adding to it changes this body.
        return patientToBeDeletedList;
    }

    /**
     * Sets the patient to be deleted list.
     *
     * @param patientToBeDeletedList
     *            the new patient to be deleted list
     */
    public void setPatientToBeDeletedList(List<PatientToBeDeleted> patientToBeDeletedList) {
        this.patientToBeDeletedList = patientToBeDeletedList;
    }

}
