package com.fenranex.aconyx.mcf.assignment.addPatient.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the add-patient reply; "status" is "Success" when the patients joined the shift.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
