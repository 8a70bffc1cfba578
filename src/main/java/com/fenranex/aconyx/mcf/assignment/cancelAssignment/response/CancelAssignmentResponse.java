/*
 * Gson fills only the "message-body" object of the cancel reply here and ignores unknown keys. The
 * getter gives null if that object is absent.
 */
package com.fenranex.aconyx.mcf.assignment.cancelAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "cancel-assignment-request".
 */
public class CancelAssignmentResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
