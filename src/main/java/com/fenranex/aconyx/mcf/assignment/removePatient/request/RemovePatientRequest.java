/*
 * Holds the JSON envelope of a remove-patient request for Gson to serialize. The class constants
 * give the type, priority and version fields their values at construction, and no setters change
 * them. The caller sets account, sender, message id, expiry, timestamp, session and the body
 * before serialization. Every setter assigns its argument as is.
 */
package com.fenranex.aconyx.mcf.assignment.removePatient.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of "remove-assignment-patient-request": takes patients off an active shift.
 */
public class RemovePatientRequest {
    /**
     * Only the field initializers read these, so every instance starts with these three values and
     * no setter replaces them.
     */
    private static final String PRIORITY = "P1";
    private static final String VERSION = "1.0";
    private static final String MESSAGE_TYPE = "remove-assignment-patient-request";

    @Expose
    @SerializedName("account-no")
    private String accountNo;

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    /**
     * As primitive longs, an expiry or timestamp that is never set is written as 0. Unset string
     * fields stay null instead.
     */
    @Expose
    @SerializedName("message-expiry-date")
    private long messageExpiryDate;

    @Expose
    @SerializedName("message-from")
    private String messageFrom;

    @Expose
    @SerializedName("message-id")
    private String messageId;

    @Expose
    @SerializedName("message-priority")
    private String messagePriority = PRIORITY;

    @Expose
    @SerializedName("message-timestamp")
    private long messageTimestamp;

    @Expose
    @SerializedName("message-type")
    private String messageType = MESSAGE_TYPE;

    @Expose
    @SerializedName("message-ver")
    private String messageVer = VERSION;

    @Expose
    @SerializedName("session-id")
    private String sessionId;

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public void setMessageExpiryDate(long messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
