/*
 * Builds the request envelope for setting a clinician's self-assigned role. It uses the same
 * hyphenated JSON keys and defaults as PatientAttachmentFCM, except that the type defaults to
 * "set-self-assigned-patient-request" and the body is a ClinicianRole. Callers fill the timestamp,
 * sender, recipient, session, expiry, account and role through the setters before serializing.
 */
package com.fenranex.aconyx.mcf.echart.selfAssignRequest;

import com.fenranex.aconyx.mcf.echart.ClinicianRole;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SelfRoleRequest {
    /**
     * Static, so Gson leaves it out of the JSON by default; it only seeds messageVer.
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
    /**
     * Has the same constant name as in PatientAttachmentFCM but a different string, so importing
     * it from the wrong class yields the other message type.
     */
    public static final String NATIVE_DIALER_PATIENT_LINK = "set-self-assigned-patient-request";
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
    private ClinicianRole messageBody;
    /**
     * Static and separate from messagePriority, so it is not serialized and changing it has no
     * effect on the default.
     */
    private static final String PRIORITY = "P1";

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public ClinicianRole getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(ClinicianRole messageBody) {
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
