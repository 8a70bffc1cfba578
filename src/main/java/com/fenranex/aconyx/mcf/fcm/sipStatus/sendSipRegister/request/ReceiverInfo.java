/*
 * Carries the receiver's id, SIP status, presence and push-kit type as strings, which Gson maps to
 * hyphenated JSON keys; MessageBody nests it under "receiver-info".
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReceiverInfo {

    /**
     * Each field here stays null until its setter runs, except pushkitType, which has a default.
     */
    @SerializedName("receiver-id")
    @Expose
    private String receiverId;
    @SerializedName("receiver-sip-status")
    @Expose
    private String receiverSipStatus;
    @SerializedName("receiver-mobilecare-presence")
    @Expose
    private String receiverMobilecarePresence;
    /**
     * Defaults to "0" so the key has a value even when setPushkitType is never called; any value
     * passed to the setter replaces it.
     */
    @SerializedName("pushkit-type")
    @Expose
    private String pushkitType="0";

    public String getPushkitType() {
        return pushkitType;
    }

    public void setPushkitType(String pushkitType) {
        this.pushkitType = pushkitType;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverMobilecarePresence() {
        return receiverMobilecarePresence;
    }

    public void setReceiverMobilecarePresence(String receiverMobilecarePresence) {
        this.receiverMobilecarePresence = receiverMobilecarePresence;
    }

    public String getReceiverSipStatus() {
        return receiverSipStatus;
    }

    public void setReceiverSipStatus(String receiverSipStatus) {
        this.receiverSipStatus = receiverSipStatus;
    }
}
