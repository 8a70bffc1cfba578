/*
 * Holds one outgoing message envelope. Its fields are written under hyphenated JSON keys such as
 * "message-priority" and "account-no". Priority, version and type start with the defaults "P1",
 * "1.0" and "native-dialer-patient-link". Timestamp, sender, recipient, session, expiry, account
 * and body stay null until a caller sets them, and the class does no checks or formatting of its
 * own.
 */
package com.fenranex.aconyx.mcf.echart.patientAttachment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PatientAttachmentFCM {
    /**
     * Static, so Gson leaves it out of the JSON by default; its only role is to seed messageVer.
     */
    private static final String VERSION = "1.0";
    @SerializedName("message-priority")
    @Expose
    private String messagePriority = "P1";
    @SerializedName("message-timestamp")
    @Expose
    private String messageTimestamp;
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("message-to")
    @Expose
    private String messageTo;
    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;
    @SerializedName("message-type")
    @Expose
    private String messageType = NATIVE_DIALER_PATIENT_LINK;
    public static final String NATIVE_DIALER_PATIENT_LINK = "native-dialer-patient-link";
    @SerializedName("session-id")
    @Expose
    private String sessionId;
    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;
    /**
     * Static, so it is not serialized and does not affect messagePriority.
     */
    private static final String PRIORITY = "P1";

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public String getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
