package com.fenranex.aconyx.mcf.mmcChat;

/**
 * One meeting chat message: who sent it (user name and sender identity), to whom (recipient
 * identity, "togroup" for the whole room, and the recipient's display name) and the text.
 */
public class Chat {

	private String userName;
	private String senderId;
	private String recipientId;
	private String recipientName;
	private String message;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
