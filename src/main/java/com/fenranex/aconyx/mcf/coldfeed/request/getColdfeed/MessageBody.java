package com.fenranex.aconyx.mcf.coldfeed.request.getColdfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the cold feed list request: the page bounds, the patient and whether the feeds of the
 * other patients (1) or of this patient (0) are asked for.
 */
public class MessageBody {
    @SerializedName("start-range")
    @Expose
    private int startRange;
    @SerializedName("end-range")
    @Expose
    private int endRange;
    @SerializedName("patient-id")
    @Expose
    private String patientId;
    @SerializedName("others")
    @Expose
    private int others;

    public MessageBody(int startRange, int endRange, String patientId, int others) {
        this.startRange = startRange;
        this.endRange = endRange;
        this.patientId = patientId;
        this.others = others;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
}
