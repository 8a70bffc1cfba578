/*
 * Gson maps only the get-assignment reply's "message-body" object here and ignores other keys. The
 * getter yields null when that object is missing.
 */
package com.fenranex.aconyx.mcf.assignment.getAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "get-assignment-request".
 */
public class GetAssignmentResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
