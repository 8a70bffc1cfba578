/*
 * Gson-mapped body that carries email addresses under the JSON key "mail-ids" and a statusReason,
 * which stays null until setStatusReason sets it.
 */
package com.fenranex.aconyx.mcf.freemiumInvite.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBody {

    @Expose
    @SerializedName("mail-ids")
    private String[] emailsList;

    @Expose
    private String statusReason;

    public MessageBody(String[] emailsList) {
        this.emailsList = emailsList;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }
}
