/*
 * Maps the same message keys as the common response, but with looser types. The flags are boxed
 * Booleans, and most ids, dates and addresses are typed Object, so Gson fills them with whatever
 * JSON shape arrives. Only the message type is read as a String, which makes it the one field a
 * caller can compare without checking its type. The body binds to this package's own MessageBody,
 * a different class from the one the common response uses.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.deviceInfo.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfoResponse {

    /**
     * Gson fills an Object field by JSON shape: a string becomes String, a number Double, an
     * object a map and an array a list. A caller must check the type before casting.
     */
    @SerializedName("accId")
    @Expose
    private Object accId;
    /**
     * Boxed, so a missing key leaves null. Unboxing that into a boolean throws
     * NullPointerException, unlike the primitive flags of the common response.
     */
    @SerializedName("acknowledgement-needed")
    @Expose
    private Boolean acknowledgementNeeded;
    @SerializedName("attached")
    @Expose
    private Boolean attached;
    @SerializedName("loggingDisabled")
    @Expose
    private Boolean loggingDisabled;
    /**
     * Not imported, so this resolves to MessageBody in this response package.
     */
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;
    @SerializedName("message-expiry-date")
    @Expose
    private Object messageExpiryDate;
    /**
     * An id sent as a JSON number comes back as a Double, e.g. 42 reads as 42.0, so comparing it
     * with a text id fails.
     */
    @SerializedName("message-id")
    @Expose
    private Object messageId;
    @SerializedName("message-priority")
    @Expose
    private Object messagePriority;
    @SerializedName("message-timestamp")
    @Expose
    private Object messageTimestamp;
    @SerializedName("message-to")
    @Expose
    private Object messageTo;
    @SerializedName("message-type")
    @Expose
    private String messageType;
    @SerializedName("message-ver")
    @Expose
    private Object messageVer;
    @SerializedName("soundEnabled")
    @Expose
    private Boolean soundEnabled;
    @SerializedName("threadId")
    @Expose
    private Object threadId;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Returns null when the key was absent.
     */
    public Boolean getLoggingDisabled() {
        return loggingDisabled;
    }

    public void setLoggingDisabled(Boolean loggingDisabled) {
        this.loggingDisabled = loggingDisabled;
    }


    public Object getAccId() {
        return accId;
    }

    public void setAccId(Object accId) {
        this.accId = accId;
    }

    public Object getThreadId() {
        return threadId;
    }

    public void setThreadId(Object threadId) {
        this.threadId = threadId;
    }

    public Boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(Boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }


    public Boolean getAttached() {
        return attached;
    }

    public void setAttached(Boolean attached) {
        this.attached = attached;
    }

    public Object getMessageVer() {
        return messageVer;
    }

    public void setMessageVer(Object messageVer) {
        this.messageVer = messageVer;
    }

    public Object getMessageId() {
        return messageId;
    }

    public void setMessageId(Object messageId) {
        this.messageId = messageId;
    }

    public Object getMessagePriority() {
        return messagePriority;
    }

    public void setMessagePriority(Object messagePriority) {
        this.messagePriority = messagePriority;
    }

    public Object getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(Object messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public Object getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(Object messageTo) {
        this.messageTo = messageTo;
    }

    public Object getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(Object messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public Boolean getAcknowledgementNeeded() {
        return acknowledgementNeeded;
    }

    public void setAcknowledgementNeeded(Boolean acknowledgementNeeded) {
        this.acknowledgementNeeded = acknowledgementNeeded;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

}
