/*
 * Gson model of the get-not-assessed-reasons-request envelope, the same shape as
 * GetAssessmentRecordRequest. Setters fill account, sender, session, id and string times, and
 * setMessageBody adds the patient and workflow ids. Gson then serialises the result, with type,
 * version and priority preset.
 */
package com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of "get-not-assessed-reasons-request": the reasons a workflow may be left unassessed.
 */
public class GetNotAssessedReasonRequest {
    /**
     * Gson leaves static fields out, so these values appear only through the instance fields that
     * copy them.
     */
    private static final String PRIORITY = "P1";
    private static final String VERSION = "1.0";
    private static final String MESSAGE_TYPE = "get-not-assessed-reasons-request";

    @Expose
    @SerializedName("account-no")
    private String accountNo;

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    @Expose
    @SerializedName("message-expiry-date")
    private String messageExpiryDate;

    @Expose
    @SerializedName("message-from")
    private String messageFrom;

    @Expose
    @SerializedName("message-id")
    private String messageId;

    @Expose
    @SerializedName("message-priority")
    private String messagePriority = PRIORITY;

    /**
     * Times are strings here; whatever text the caller gives is sent as is.
     */
    @Expose
    @SerializedName("message-timestamp")
    private String messageTimestamp;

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

    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Each call replaces the body with a new one; if it is never called, message-body stays null
     * and is omitted.
     */
    public void setMessageBody(String patientId, String workflowId) {
        MessageBody body = new MessageBody();
        body.patientId = patientId;
        body.workflowId = workflowId;
        this.messageBody = body;
    }

    /**
     * Body of "get-not-assessed-reasons-request".
     */
    static class MessageBody {
        /**
         * Same keys as the assessment record body: patient-id and workflow-id.
         */
        @Expose
        @SerializedName("patient-id")
        private String patientId;

        @Expose
        @SerializedName("workflow-id")
        private String workflowId;
    }
}
