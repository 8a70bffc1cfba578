/*
 * Gson model of the shift length update envelope. A caller fills sender, session, id, times,
 * account and a request MessageBody through the setters, then serialises the object; type, version
 * and priority are preset.
 */
package com.fenranex.aconyx.mcf.userprofile.updateShiftTime.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the shift length update ("update-shift-time-request").
 */
public class UpdateShiftTimeRequest {

    /**
     * Gson skips static fields, so these constants reach the JSON only through the instance fields
     * initialised from them.
     */
    private static final String UPDATE_SHIFT_TIME_REQUEST = "update-shift-time-request";
    private static final String VERSION = "1.0";
    private static final String PRIORITY = "P1";

    @SerializedName("message-type")
    @Expose
    private String messageType = UPDATE_SHIFT_TIME_REQUEST;
    @SerializedName("message-ver")
    @Expose
    private String messageVer = VERSION;
    @SerializedName("message-priority")
    @Expose
    private String messagePriority = PRIORITY;
    /**
     * String fields left unset stay null, and Gson leaves them out unless serializeNulls is
     * enabled.
     */
    @SerializedName("message-from")
    @Expose
    private String messageFrom;
    @SerializedName("session-id")
    @Expose
    private String sessionId;
    @SerializedName("message-id")
    @Expose
    private String messageId;
    /**
     * Unlike the org.json requests, the two times are longs and go out as JSON numbers; left unset
     * they are sent as 0.
     */
    @SerializedName("message-timestamp")
    @Expose
    private long messageTimestamp;
    @SerializedName("message-expiry-date")
    @Expose
    private long messageExpiryDate;
    @SerializedName("account-no")
    @Expose
    private String accountNo;
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public void setMessageExpiryDate(long messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
