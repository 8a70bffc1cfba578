/*
 * Gson reads only the remove reply's "message-body" object into this class and ignores other keys.
 * The getter returns null if that object is missing.
 */
package com.fenranex.aconyx.mcf.assignment.removePatient.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "remove-assignment-patient-request".
 */
public class RemovePatientResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
