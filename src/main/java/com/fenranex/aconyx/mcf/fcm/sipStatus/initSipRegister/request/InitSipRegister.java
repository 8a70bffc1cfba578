/*
 * Builds an outgoing JSON request whose message type defaults to the send-pushkit-for-register
 * constant, and Gson writes it under the annotated keys. Type, version and priority start from the
 * class constants. A caller fills the account, sender, ids, timestamp, expiry, session and body
 * before serializing.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.initSipRegister.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InitSipRegister {

    /**
     * Gson skips static fields, so these constants are never serialized themselves; they only seed
     * the field defaults below.
     */
    private static final String INIT_SIP_REGISTER = "send-pushkit-for-register";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";
    /**
     * Requests use the account-no, message-from and session-id keys, which the response classes do
     * not read.
     */
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;
    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("message-id")
    @Expose
    private String messageId;
    /**
     * Field initializers run in the no-arg constructor, so a fresh instance already serializes
     * with priority P1, version 1.0 and the fixed type. The setters can overwrite any of these,
     * including with null.
     */
    @SerializedName("message-priority")
    @Expose
    private String messagePriority = PRIORITY;
    @SerializedName("message-type")
    @Expose
    private String messageType = INIT_SIP_REGISTER;
    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;
    /**
     * Stays null until set. Gson omits null fields by default, so an unset timestamp, id or body
     * is simply missing from the JSON.
     */
    @SerializedName("message-timestamp")
    @Expose
    private String messageTimestamp;
    @SerializedName("session-id")
    @Expose
    private String sessionId;

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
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
