/*
 * Gson body holding only the user name whose shift is asked for. If it is never set, the name
 * stays null.
 */
package com.fenranex.aconyx.mcf.assignment.getAssignment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of "get-assignment-request".
 */
public class MessageBody {

    @Expose
    @SerializedName("user-name")
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
