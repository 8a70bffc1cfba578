/*
 * Gson fills the status, the status reason and the patient list from the keys named on each field.
 * Status and reason have getters and setters, while the list has only a getter.
 */
package com.fenranex.aconyx.mcf.assignment.activePatientList.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the active patient list reply: the status and the patients.
 */
public class MessageBody {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("status-reason")
    @Expose
    private String statusReason;
    /**
     * The list has no initializer, so it is null when the reply lacks the key. The getter hands
     * back the stored list itself, not a copy.
     */
    @SerializedName("active-patient-list")
    @Expose
    private List<ActivePatient> activePatients;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public List<ActivePatient> getActivePatients() {
        return activePatients;
    }
}
