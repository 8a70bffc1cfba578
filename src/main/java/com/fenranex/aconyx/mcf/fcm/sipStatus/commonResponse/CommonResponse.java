/*
 * Holds one JSON message as Gson maps it, with each field bound to a hyphenated or camel-case key
 * through @SerializedName and reached through plain getters and setters. Nothing here checks or
 * converts a value, so ids, dates, priority and timestamp stay as the raw strings the sender
 * wrote. The nested body is handed to MessageBody.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommonResponse {

    @SerializedName("accId")
    @Expose
    private String accId;
    /**
     * Primitive boolean: a missing key or a JSON null leaves it false, so a caller cannot tell an
     * absent flag from an explicit false.
     */
    @SerializedName("acknowledgement-needed")
    @Expose
    private boolean acknowledgementNeeded;
    @SerializedName("attached")
    @Expose
    private boolean attached;
    @SerializedName("loggingDisabled")
    @Expose
    private boolean loggingDisabled;
    /**
     * No MessageBody is imported, so this resolves to the MessageBody class of this package; it
     * stays null when the key is absent.
     */
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;
    /**
     * Kept as text; nothing here parses or validates the date, nor the timestamp further down.
     */
    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;
    @SerializedName("message-id")
    @Expose
    private String messageId;
    @SerializedName("message-priority")
    @Expose
    private String messagePriority;
    @SerializedName("message-timestamp")
    @Expose
    private String messageTimestamp;
    @SerializedName("message-to")
    @Expose
    private String messageTo;
    @SerializedName("message-type")
    @Expose
    private String messageType;
    @SerializedName("message-ver")
    @Expose
    private String messageVer;
    /**
     * Like the other flags, stays false when the key is not sent.
     */
    @SerializedName("soundEnabled")
    @Expose
    private boolean soundEnabled;
    @SerializedName("threadId")
    @Expose
    private String threadId;

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public boolean getAcknowledgementNeeded() {
        return acknowledgementNeeded;
    }

    public void setAcknowledgementNeeded(boolean acknowledgementNeeded) {
        this.acknowledgementNeeded = acknowledgementNeeded;
    }

    public boolean getAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean getLoggingDisabled() {
        return loggingDisabled;
    }

    public void setLoggingDisabled(boolean loggingDisabled) {
        this.loggingDisabled = loggingDisabled;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    /**
     * Stores the reference as given and accepts null; under Gson's default null handling a null
     * body is left out of the JSON.
     */
    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public String getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessagePriority() {
        return messagePriority;
    }

    public void setMessagePriority(String messagePriority) {
        this.messagePriority = messagePriority;
    }

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public String getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(String messageTo) {
        this.messageTo = messageTo;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageVer() {
        return messageVer;
    }

    public void setMessageVer(String messageVer) {
        this.messageVer = messageVer;
    }

    public boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

}
