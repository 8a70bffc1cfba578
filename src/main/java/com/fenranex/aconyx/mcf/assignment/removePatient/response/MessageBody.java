package com.fenranex.aconyx.mcf.assignment.removePatient.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the remove-patient reply; "status" is "Success" when the patients left the shift.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
