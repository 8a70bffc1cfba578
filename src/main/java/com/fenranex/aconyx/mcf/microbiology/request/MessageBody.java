/*
 * Gson model of the request body, with the user name, patient id and MRN under their JSON keys;
 * each is set through its setter before the body is serialised.
 */
package com.fenranex.aconyx.mcf.microbiology.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the microbiology report request: the user asking and the patient.
 */
public class MessageBody {
    @SerializedName("user-name")
    @Expose
    private String userName;
    @SerializedName("patient-id")
    @Expose
    private String patientId;
    /**
     * Sent under the key mrn; while it is null, Gson by default leaves the key out.
     */
    @SerializedName("mrn")
    @Expose
    private String mrn;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getMrn() {
        return mrn;
    }

    public void setMrn(String mrn) {
        this.mrn = mrn;
    }
}
