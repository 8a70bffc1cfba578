/*
 * Gson-mapped envelope for a group-list message: the header values are kept as plain strings and
 * booleans, and the payload sits in messageBody. The accessors do no conversion, unlike those in
 * Group. Boolean fields stay false when their key is missing from the JSON, and object fields stay
 * null.
 */
package com.fenranex.aconyx.mcf.groupPolicy.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * It is top layer class encapsulate the mcf-object
 */
public class GroupListResponse {

	@Expose
	@SerializedName("message-type")
	private String messageType;

	@Expose
	@SerializedName("loggingDisabled")
	private boolean loggingDisabled;

	@Expose
	@SerializedName("accId")
	private String accId;

	@Expose
	@SerializedName("threadId")
	private String threadId;

	@Expose
	@SerializedName("soundEnabled")
	private boolean soundEnabled;

	@Expose
	@SerializedName("attached")
	private boolean attached;

	@Expose
	@SerializedName("message-ver")
	private String messageVer;

	@Expose
	@SerializedName("message-id")
	private String messageId;

	@Expose
	@SerializedName("message-priority")
	private String messagePriority;

	/**
	 * Timestamp and expiry date are stored as received text and are not parsed here.
	 */
	@Expose
	@SerializedName("message-timestamp")
	private String messageTimestamp;

	@Expose
	@SerializedName("message-to")
	private String messageTo;

	@Expose
	@SerializedName("message-expiry-date")
	private String messageExpiryDate;

	@Expose
	@SerializedName("acknowledgement-needed")
	private boolean acknowledgementNeeded;

	/**
	 * Holds the message payload as a MessageBody object; it is null when the JSON has no
	 * "message-body" key.
	 */
	@Expose
	@SerializedName("message-body")
	private MessageBody messageBody;

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public boolean isLoggingDisabled() {
		return loggingDisabled;
	}

	public void setLoggingDisabled(boolean loggingDisabled) {
		this.loggingDisabled = loggingDisabled;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public boolean isAttached() {
		return attached;
	}

	public void setAttached(boolean attached) {
		this.attached = attached;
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

	public String getMessageTo() {
		return messageTo;
	}

	public void setMessageTo(String messageTo) {
		this.messageTo = messageTo;
	}

	public String getMessageExpiryDate() {
		return messageExpiryDate;
	}

	public void setMessageExpiryDate(String messageExpiryDate) {
		this.messageExpiryDate = messageExpiryDate;
	}

	public boolean isAcknowledgementNeeded() {
		return acknowledgementNeeded;
	}

	public void setAcknowledgementNeeded(boolean acknowledgementNeeded) {
		this.acknowledgementNeeded = acknowledgementNeeded;
	}

	public MessageBody getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(MessageBody messageBody) {
		this.messageBody = messageBody;
	}

}
