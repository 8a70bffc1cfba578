/*
 * Gson model whose one field is written under patient-id-link; it has only a setter, so it is set
 * before serialising.
 */
package com.fenranex.aconyx.mcf.echart.patientAttachment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The patient a native-dialer-patient-link message points to.
 */
public class PatientInfo {
    @SerializedName("patient-id-link")
    @Expose
    private String patientIdLink;

    public void setPatientIdLink(String patientIdLink) {
        this.patientIdLink = patientIdLink;
    }
}
