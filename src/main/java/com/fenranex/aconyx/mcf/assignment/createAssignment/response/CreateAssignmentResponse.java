/*
 * Gson reads the create reply's "message-body" object into this class and ignores other keys. The
 * getter returns null when that object is absent.
 */
package com.fenranex.aconyx.mcf.assignment.createAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "create-assignment-request".
 */
public class CreateAssignmentResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
