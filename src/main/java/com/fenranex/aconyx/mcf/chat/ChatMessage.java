package com.fenranex.aconyx.mcf.chat;

import java.util.concurrent.TimeUnit;

/**
 * Class specifies all the properties and behavior of mobile chat message .
 * 
 */
public class ChatMessage implements Comparable<ChatMessage>  {

	private String message;

	// Type of chat message
	private String type;

	// Time of the message
	private long timestamp;

	// Response for sending the message
	private int response;

	// Status of the message
	private MessageStatus direction;
   
	
	/**
	 * This method is to get the chat message string.
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * This method is to set the chat message string.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * This method is to get the timestamp value.
	 * @return
	 */
	
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * This method is to get the status of the message
	 * 
	 * @return
	 */

	public MessageStatus getDirection() {
		return direction;
	}

	/**
	 * This method is to set the status of the message
	 */
	public void setDirection(MessageStatus direction) {
		this.direction = direction;
	}

	/**
	 * This method is to set the timestamp value
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * This method is to get the type of the message.
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * This method is to set the type of the message.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * This method is to say what is the response for sending the message . (
	 * success or failure)
	 * 
	 * @return
	 */
	public int getResponse() {
		return response;
	}

	/**
	 * This method is to set the response for sending the message . ( success or
	 * failure)
	 */
	public void setResponse(int response) {
		this.response = response;
	}

	public enum MessageStatus {SENT_MESSAGE , DELIVERED_MESSAGE , RECEIVED_MESSAGE, WAITING_MESSAGE, FAILED_MESSAGE}
	
	@Override
	public int compareTo(ChatMessage another) {
		// Sort in Chronological order
		long anotherTime = another.timestamp;
		long currentTime = this.timestamp;
		int diff = (int) (TimeUnit.MILLISECONDS.toDays(currentTime) - TimeUnit.MILLISECONDS.toDays(anotherTime));
		if(diff != 0){
			return diff;
		}
		return (int) (currentTime-anotherTime);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((direction == null) ? 0 : direction.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + response;
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatMessage other = (ChatMessage) obj;
		if (direction != other.direction)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (response != other.response)
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ChatMessage [message=" + message + ", direction=" + direction
				+ ", response=" + response + ", timestamp=" + timestamp
				+ ", type=" + type + "]";
	}
	

}
