/*
 * Carries the reply that MCController.setSelfAssignStatus returns to SelfAssignHelper, which
 * passes it on to the listener's onSuccess. Each value is a public field that also has a plain
 * getter and setter, so both routes read and write the same state. Several ids and envelope values
 * are typed Object, and the flags and timestamp are boxed, so any of them can be null.
 */
package com.fenranex.aconyx.mcf.echart.selfAssignRequest;

public class ResponseSelfAssign {
    public String messageType;
    /**
     * Boxed Boolean: unboxing a null value, as in if (getLoggingDisabled()), throws
     * NullPointerException, so compare with Boolean.TRUE when the value may be absent.
     */
    public Boolean loggingDisabled;
    /**
     * Typed Object, so the stored value comes back untyped; callers must test its runtime type
     * before casting, since a wrong cast throws ClassCastException.
     */
    public Object accId;
    public Object threadId;
    public Boolean soundEnabled;
    public Boolean attached;
    public Object messageVer;
    public Object messageId;
    public Object messagePriority;
    /**
     * A boxed Long, unlike the String timestamps in the request classes; a null value throws when
     * it is unboxed to long.
     */
    public Long messageTimestamp;
    public Object messageTo;
    public Object messageExpiryDate;
    public Boolean acknowledgementNeeded;
    /**
     * May be null, so check it before reading any of the body's fields.
     */
    public MessageBody messageBody;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Boolean getLoggingDisabled() {
        return loggingDisabled;
    }

    public void setLoggingDisabled(Boolean loggingDisabled) {
        this.loggingDisabled = loggingDisabled;
    }

    public Object getAccId() {
        return accId;
    }

    public void setAccId(Object accId) {
        this.accId = accId;
    }

    public Object getThreadId() {
        return threadId;
    }

    public void setThreadId(Object threadId) {
        this.threadId = threadId;
    }

    public Boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(Boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public Boolean getAttached() {
        return attached;
    }

    public void setAttached(Boolean attached) {
        this.attached = attached;
    }

    public Object getMessageVer() {
        return messageVer;
    }

    public void setMessageVer(Object messageVer) {
        this.messageVer = messageVer;
    }

    public Object getMessageId() {
        return messageId;
    }

    public void setMessageId(Object messageId) {
        this.messageId = messageId;
    }

    public Object getMessagePriority() {
        return messagePriority;
    }

    public void setMessagePriority(Object messagePriority) {
        this.messagePriority = messagePriority;
    }

    public Long getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(Long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public Object getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(Object messageTo) {
        this.messageTo = messageTo;
    }

    public Object getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(Object messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public Boolean getAcknowledgementNeeded() {
        return acknowledgementNeeded;
    }

    public void setAcknowledgementNeeded(Boolean acknowledgementNeeded) {
        this.acknowledgementNeeded = acknowledgementNeeded;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }
}
