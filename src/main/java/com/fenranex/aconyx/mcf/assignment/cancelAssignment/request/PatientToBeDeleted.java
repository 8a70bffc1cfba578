/*
 * Gson value for one patient in the cancel request, with setters only and no getters. A field that
 * is never set stays null, and Gson by default leaves it out of the JSON.
 */
package com.fenranex.aconyx.mcf.assignment.cancelAssignment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A patient sent in the "patient-list" of a cancel-assignment request.
 */
public class PatientToBeDeleted {

    @Expose
    @SerializedName("patient-id")
    private String patientId;

    @Expose
    @SerializedName("patient-mrn")
    private String patientMrn;

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setPatientMrn(String patientMrn) {
        this.patientMrn = patientMrn;
    }
}
