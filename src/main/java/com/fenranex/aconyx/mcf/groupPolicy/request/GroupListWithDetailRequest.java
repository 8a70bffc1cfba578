/*
 * Gson-serialized envelope for a "group-list-with-details-request" message, built and sent by
 * GetGroupPolicyListHelper. Its header fields default to a fixed type, version "1.0" and priority
 * "P1", and to clock values taken at construction for id, timestamp and expiry. Sender, session
 * id, account number and body stay null until set. server holds the endpoint and is kept out of
 * the JSON.
 */
package com.fenranex.aconyx.mcf.groupPolicy.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupListWithDetailRequest {

    private static final String GROUP_LIST_WITH_DETAILS_REQUEST = "group-list-with-details-request";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    /**
     * Transient, so Gson skips it; GetGroupPolicyListHelper reads it through getServer to choose
     * where the request goes.
     */
    transient String server;


    @Expose
    @SerializedName("message-type")
    private String messageType = GROUP_LIST_WITH_DETAILS_REQUEST;

    @Expose
    @SerializedName("message-ver")
    private String messageVer = VERSION;

    /**
     * Id, timestamp and expiry each read the clock separately at construction, so a tick between
     * calls can leave them one millisecond apart.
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

    /**
     * Package-private and typed as this package's MessageBody, which declares no fields.
     */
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

    /**
     * The int argument widens into the long field; setMessageExpiryDate works the same way.
     */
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

    public void setMessageExpiryDate(int messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
