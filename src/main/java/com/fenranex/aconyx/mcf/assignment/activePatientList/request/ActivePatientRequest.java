/*
 * Carries the active patient list request for Gson, under the same hyphenated envelope keys that
 * AlertRequests writes by hand. The type, version and priority come from constants, and the
 * constructor fills the id, timestamp and expiry. The sender, session, account and body stay null
 * until the caller sets them, and by default Gson leaves null fields out of the JSON.
 */
package com.fenranex.aconyx.mcf.assignment.activePatientList.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request for the active (admitted) patients of a department: the common message envelope around
 * a {@link MessageBody}.
 */
public class ActivePatientRequest {
    /**
     * Gson does not serialize static fields; these only seed the instance defaults below.
     */
    private static final String ACTIVE_PATIENT_LIST_REQUEST = "active-patient-list-request";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    @SerializedName("message-type")
    @Expose
    private String messageType = ACTIVE_PATIENT_LIST_REQUEST;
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
    private String messageTimestamp;
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("session-id")
    @Expose
    private String sessionId;
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;
    /**
     * Stays null until setMessageBody is called; under Gson's default, "message-body" is then
     * omitted.
     */
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

    public ActivePatientRequest() {
        // One clock reading gives the id, the timestamp and the expiry.
        long time = System.currentTimeMillis();
        // For a reading of 12345 all three become "12345", so two requests built within the same
        // millisecond share an id.
        messageId = time + "";
        messageTimestamp = time + "";
        messageExpiryDate = time + "";
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * The setters replace the constructor and constant defaults; nothing validates the new values.
     */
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

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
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

    public String getMessageExpiryDate() {
        return messageExpiryDate;
    }

    /**
     * Overrides the expiry only; the id and timestamp keep the constructor's reading.
     */
    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
