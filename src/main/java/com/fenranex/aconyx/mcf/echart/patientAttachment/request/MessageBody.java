/*
 * Gson model of the patient-link body. @SerializedName maps each field to its hyphenated JSON key,
 * and @Expose includes the field when Gson requires that annotation.
 */
package com.fenranex.aconyx.mcf.echart.patientAttachment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the native-dialer-patient-link message: who sends the patient link, to whom, and the
 * patient.
 */
public class MessageBody {
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("message-to")
    @Expose
    private String messageTo;
    /**
     * Written as a nested JSON object under patient-info; while it is null, Gson by default leaves
     * the key out.
     */
    @SerializedName("patient-info")
    @Expose
    private PatientInfo patientInfo;

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public String getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(String messageTo) {
        this.messageTo = messageTo;
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = patientInfo;
    }
}
