/*
 * Builds the outgoing notify-call-start request that Gson serializes to JSON, with type, version
 * and priority preset from constants. Its one piece of logic links the header to the body:
 * setMessageBody writes the current message id into the body as its request id. The two carry the
 * same value only if setMessageId runs first.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.notifyCall.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CallNotifyRequest
{
    private static final String NOTIFY_CALL_START_REQUEST="notify-call-start-request";
    private static final String VERSION="1.0";
    private static final String PRIORITY="P1";
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    @SerializedName("message-body")
    @Expose
    private MessageBodyCallNotifyRequest messageBody;
    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("message-id")
    @Expose
    private String messageId;
    @SerializedName("message-priority")
    @Expose
    private String messagePriority =PRIORITY;
    @SerializedName("message-type")
    @Expose
    private String messageType =NOTIFY_CALL_START_REQUEST;
    @SerializedName("message-ver")
    @Expose
    private String messageVer=VERSION;
    @SerializedName("message-timestamp")
    @Expose
    private String  messageTimestamp;
    @SerializedName("session-id")
    @Expose
    private String sessionId;

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public MessageBodyCallNotifyRequest getMessageBody() {
        return messageBody;
    }

    /**
     * Copies messageId at the moment of the call, so calling setMessageId later does not update
     * the body. A null argument throws NullPointerException before anything is stored. E.g.
     * setMessageId("m1") then setMessageBody(b) gives b a request id of m1, while the reverse
     * order leaves it null.
     */
    public void setMessageBody(MessageBodyCallNotifyRequest messageBody) {
        //set messageId as requestId
        messageBody.setRequestId(messageId);
        this.messageBody = messageBody;
    }

    public String getMessagePriority() {
        return messagePriority;
    }

    public void setMessagePriority(String messagePriority) {
        this.messagePriority = messagePriority;
    }

    public String getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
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

    /**
     * Changes only the header id; a body already attached keeps its old request id.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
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
}
