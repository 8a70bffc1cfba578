/*
 * Envelope that Gson serializes into the jsonRequest form field of a microbiology request, using
 * the hyphenated JSON keys set by SerializedName. Type, version and priority start with fixed
 * defaults. The id, timestamp, sender, session, account, expiry and nested patient body are filled
 * by the caller before serialization.
 */
package com.fenranex.aconyx.mcf.microbiology.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetMicroBiologyRequest {

    /**
     * Gson skips static fields, so these constants reach the JSON only through their copies in the
     * instance fields below.
     */
    private static final String GET_ASSESSED_WORKFLOW_RECORD = "microbiology-report-request";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    /**
     * Every new request starts with this default; a setter call replaces it for that instance
     * alone.
     */
    @SerializedName("message-type")
    @Expose
    private String messageType = GET_ASSESSED_WORKFLOW_RECORD;

    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;

    /**
     * Null until set; Gson omits null fields by default, so an unset value is left out of the JSON
     * rather than sent as null.
     */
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
     * Nested object from this request package, serialized under message-body; the adapter puts the
     * user name, patient id and MRN in it.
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
