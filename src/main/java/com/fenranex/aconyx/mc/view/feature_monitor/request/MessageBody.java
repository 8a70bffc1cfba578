package com.fenranex.aconyx.mc.view.feature_monitor.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a monitor notes request: the patient, and the note text when one is added.
 */
public class MessageBody {
    @SerializedName("patient-id")
    @Expose
    private String patientId;
    @SerializedName("notes")
    @Expose
    private String notes;

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
