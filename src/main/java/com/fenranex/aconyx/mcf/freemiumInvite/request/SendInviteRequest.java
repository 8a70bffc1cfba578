/*
 * Gson-serialized envelope for a "send-freemiun-mail" message whose body, a MessageBody, lists the
 * email addresses to invite. Type, version and priority start as constants, and id, timestamp and
 * expiry start at the clock value at construction. Sender, session id and account number stay null
 * until set. The server field names the endpoint for the sender of the request and is kept out of
 * the JSON.
 */
package com.fenranex.aconyx.mcf.freemiumInvite.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendInviteRequest {


    private static final String SEND_FREEMIUM_MAILS = "send-freemiun-mail";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    /**
     * Marked transient, which Gson's default exclusion rules skip during serialization.
     */
    transient String server;


    @Expose
    @SerializedName("message-type")
    private String messageType = SEND_FREEMIUM_MAILS;

    @Expose
    @SerializedName("message-ver")
    private String messageVer = VERSION;

    /**
     * Taken from its own currentTimeMillis call, like the timestamp and expiry below, so two
     * envelopes made in the same millisecond share a messageId.
     */
    @Expose
    @SerializedName("message-id")
    private long messageId = System.currentTimeMillis();

    @Expose
    @SerializedName("message-priority")
    private String messagePriority = PRIORITY;

    @Expose
    @SerializedName("message-timestamp")
    private long messageTimestamp = System.currentTimeMillis();

    @Expose
    @SerializedName("message-from")
    private String messageFrom;

    @Expose
    @SerializedName("session-id")
    private String sessionId;

    @Expose
    @SerializedName("account-no")
    private String accountNo;

    @Expose
    @SerializedName("message-expiry-date")
    private long messageExpiryDate = System.currentTimeMillis();

    @Expose
    @SerializedName("message-body")
    MessageBody messageBody;


    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setMessageVer(String messageVer) {
        this.messageVer = messageVer;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setMessagePriority(String messagePriority) {
        this.messagePriority = messagePriority;
    }

    public void setMessageTimestamp(int messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    /**
     * Takes an int that widens into the long field, unlike setMessageId, which takes a long.
     */
    public void setMessageExpiryDate(int messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
