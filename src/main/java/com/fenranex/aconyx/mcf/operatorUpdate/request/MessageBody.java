/*
 * Body of the operator-detail request, written by Gson as a single "userName" field.
 */
package com.fenranex.aconyx.mcf.operatorUpdate.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBody {

    @SerializedName("userName")
    @Expose
    private String userName;

    public MessageBody(String userName) {
        this.userName = userName;
    }
}
