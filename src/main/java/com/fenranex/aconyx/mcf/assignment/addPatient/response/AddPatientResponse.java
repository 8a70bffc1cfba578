/*
 * Gson reads only the reply's "message-body" object into this class and ignores other keys. The
 * getter returns null when that object is missing.
 */
package com.fenranex.aconyx.mcf.assignment.addPatient.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "add-assignment-patient-request".
 */
public class AddPatientResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
