/*
 * Models the top-level envelope of the send-sip-register response as a Gson-mapped object, holding
 * account, session, sender, timestamps and a nested MessageBody. Type, priority and version start
 * from fixed constants. The account, sender, session, expiry, timestamp and body fields stay null
 * until their setters are called. Gson writes each field under the key in its @SerializedName.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendSipRegister {
    /**
     * These constants are static, so Gson skips them; they only supply the starting values of
     * messagePriority, messageVer and messageType.
     */
    private static final String PRIORITY = "P1";
    private static final String VERSION = "1.0";
    private static final String INIT_SIP_REGISTER = "send-sip-register-response";
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    /**
     * Nested body with the acknowledge type, dialler and receiver details; it is null unless
     * setMessageBody is called.
     */
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;
    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("message-priority")
    @Expose
    private String messagePriority = PRIORITY;
    @SerializedName("message-timestamp")
    @Expose
    private String messageTimestamp;
    /**
     * Starts as "send-sip-register-response"; setMessageType can overwrite it, just as the other
     * setters can overwrite their defaults.
     */
    @SerializedName("message-type")
    @Expose
    private String messageType = INIT_SIP_REGISTER;
    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;
    @SerializedName("session-id")
    @Expose
    private String sessionId;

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
