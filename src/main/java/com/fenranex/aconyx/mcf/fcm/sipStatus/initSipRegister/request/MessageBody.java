package com.fenranex.aconyx.mcf.fcm.sipStatus.initSipRegister.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of send-pushkit-for-register: the user whose device the server wakes up to register.
 */
public class MessageBody {

    @SerializedName("user-name")
    @Expose
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
