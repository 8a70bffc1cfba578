/*
 * Builds the JSON request for monitor notes: Gson writes each field under its hyphenated name, and
 * the caller fills the envelope and the body through the setters before sending. Version and
 * priority start with fixed defaults, and every other field stays null or zero until it is set.
 */
package com.fenranex.aconyx.mc.view.feature_monitor.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request to read (get-patient-notes) or add (send-patient-notes) the monitor notes of a patient:
 * the common message envelope around a {@link MessageBody}.
 */
public class MonitorNotesRequest {
    /**
     * Defaults for message-ver and message-priority; the setters change them on one request object
     * only.
     */
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    @SerializedName("message-type")
    @Expose
    private String messageType;
    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;
    @SerializedName("message-id")
    @Expose
    private String messageId;
    @SerializedName("message-priority")
    @Expose
    private String messagePriority = PRIORITY;
    @SerializedName("message-timestamp")
    @Expose
    private long messageTimestamp;
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("session-id")
    @Expose
    private String sessionId;
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    /**
     * A long field defaults to zero in Java, so an expiry that is never set is sent as 0.
     */
    @SerializedName("message-expiry-date")
    @Expose
    private long messageExpiryDate;
    /**
     * The nested body carries the patient id and, for an add, the note text; if it is left null,
     * Gson omits it unless it was configured to serialize nulls.
     */
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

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

    public long getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public long getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(long messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
