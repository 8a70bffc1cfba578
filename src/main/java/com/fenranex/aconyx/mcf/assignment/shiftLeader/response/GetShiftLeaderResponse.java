/*
 * Gson fills only the shift-leader reply's "message-body" object here and ignores other keys. The
 * getter returns null when that object is absent.
 */
package com.fenranex.aconyx.mcf.assignment.shiftLeader.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to "get-shift-leader-detail".
 */
public class GetShiftLeaderResponse {

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    public MessageBody getMessageBody() {
        return messageBody;
    }
}
