/*
 * Holds the header and body of a user-operator-detail-request message, which Gson writes under the
 * hyphenated keys given by each annotation. The id and all time fields default to the clock at
 * construction, setters let a caller replace every header field, and the server address travels
 * with the object without being written to JSON.
 */
package com.fenranex.aconyx.mcf.operatorUpdate.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetOperatorDetailsRequest {
    /**
     * Default for messageType, sent under "message-type".
     */
    private final static String GET_USER_OPERATOR_DETAILS = "user-operator-detail-request";
    private final static String VERSION = "1.0";
    private final static String PRIORITY = "P1";

    @SerializedName("message-type")
    @Expose
    private String messageType = GET_USER_OPERATOR_DETAILS;
    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;
    /**
     * Id, timestamp and expiry each read the clock separately at construction, so they can differ
     * by a millisecond; the expiry equals creation time unless setMessageExpiryDate changes it.
     */
    @SerializedName("message-id")
    @Expose
    private long messageId = System.currentTimeMillis();
    @SerializedName("message-priority")
    @Expose
    private String messagePriority = PRIORITY;
    @SerializedName("message-timestamp")
    @Expose
    private long messageTimestamp = System.currentTimeMillis();
    @SerializedName("message-expiry-date")
    @Expose
    private long messageExpiryDate = System.currentTimeMillis();
    /**
     * messageFrom, sessionId and accountNo stay null until their setters run, because no
     * initializer or constructor fills them.
     */
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("session-id")
    @Expose
    private String sessionId;
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    /**
     * Package-private; GetOperatorDetailsHelper sets it through setMessageBody after the
     * controller call.
     */
    @SerializedName("message-body")
    @Expose
    MessageBody messageBody;
    /**
     * transient keeps Gson from writing the server into the JSON, while the helper reads it
     * through getServer as the request target.
     */
    transient String server;

    /**
     * Returns null until setServer has been called.
     */
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
    /**
     *
     * @param messageType
     *     Constant value
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     *
     * @param messageVer
     *     "1.0"
     */
    public void setMessageVer(String messageVer) {
        this.messageVer = messageVer;
    }

    /**
     *
     * @param messageId
     *     message id
     */
    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    /**
     *
     * @param messagePriority
     *     "P1" by default
     */
    public void setMessagePriority(String messagePriority) {
        this.messagePriority = messagePriority;
    }

    /**
     *
     * @param messageTimestamp
     *     Current system time with respect to UTC
     */
    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }


    /**
     *
     * @param messageFrom
     *     MSISDN of the client originating this request
     */
    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    /**
     *
     * @param sessionId
     *     Session id
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     *
     * @param accountNo
     *     Account number
     */
    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }


    /**
     *
     * @param messageExpiryDate
     * Current system time with respect to UTC
     */
    public void setMessageExpiryDate(long messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
