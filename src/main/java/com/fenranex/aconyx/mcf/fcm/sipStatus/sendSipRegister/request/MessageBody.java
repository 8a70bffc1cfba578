/*
 * Holds the body of the SIP register message as a Gson-mapped object: a fixed acknowledge type,
 * the dialler and a nested ReceiverInfo. Each field is written under the JSON key given in its
 * @SerializedName.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBody {
    /**
     * Static, so Gson does not serialize it; it only gives acknowledgeType its starting value.
     */
    private static final String ACKNOWLEDGE_TYPE = "push-kit-response";
    @SerializedName("acknowledge_type")
    @Expose
    private String acknowledgeType = ACKNOWLEDGE_TYPE;
    @SerializedName("dialler")
    @Expose
    private String dialler;
    /**
     * Serialized as a nested object under "receiver-info"; it stays null until setReceiverInfo is
     * called.
     */
    @SerializedName("receiver-info")
    @Expose
    private ReceiverInfo receiverInfo;

    public String getAcknowledgeType() {
        return acknowledgeType;
    }

    public void setAcknowledgeType(String acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
    }

    public String getDialler() {
        return dialler;
    }

    public void setDialler(String dialler) {
        this.dialler = dialler;
    }

    public ReceiverInfo getReceiverInfo() {
        return receiverInfo;
    }

    public void setReceiverInfo(ReceiverInfo receiverInfo) {
        this.receiverInfo = receiverInfo;
    }
}
