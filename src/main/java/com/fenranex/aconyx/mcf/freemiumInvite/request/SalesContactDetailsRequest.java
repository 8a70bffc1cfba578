/*
 * Gson-serialized envelope for a "sales-contact-detail-request" message. Type, version and
 * priority start as fixed constants, and id, timestamp and expiry start at the clock value at
 * construction. The caller supplies the sender, session, account and a MessageBodySalesContact
 * body. The endpoint sits in server, which travels with the object but stays out of the JSON, and
 * any setter can override a default before Gson serializes the object.
 */
package com.fenranex.aconyx.mcf.freemiumInvite.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SalesContactDetailsRequest {

    private static final String SALES_CONTACT_DETAIL_REQUEST = "sales-contact-detail-request";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    /**
     * Transient, so Gson's default rules skip it; it only carries the endpoint for whoever sends
     * the request.
     */
    transient String server;


    @Expose
    @SerializedName("message-type")
    private String messageType = SALES_CONTACT_DETAIL_REQUEST;

    @Expose
    @SerializedName("message-ver")
    private String messageVer = VERSION;

    /**
     * The three clock fields each call currentTimeMillis separately, so they can differ by a
     * millisecond, for example 5000, 5000 and 5001.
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
    MessageBodySalesContact messageBody;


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
     * The int argument widens to long; setMessageExpiryDate likewise takes an int for a long
     * field.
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

    public void setMessageBody(MessageBodySalesContact messageBody) {
        this.messageBody = messageBody;
    }
}
