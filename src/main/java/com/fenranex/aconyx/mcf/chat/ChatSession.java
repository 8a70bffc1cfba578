/*
 * Holds one conversation: the contact it is with and that conversation's chat messages, which are
 * kept in timestamp order by sorting them each time they are read. Two sessions are equal when
 * their recipients are equal, whatever messages they hold.
 */
package com.fenranex.aconyx.mcf.chat;

import com.fenranex.aconyx.mcf.addressbook.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * class specifies all the properties and behavior of a ChatSession with all the IM messages .
 *
 */
public class ChatSession {

	private Contact recipient;
	
	private List<ChatMessage> imMessages = new ArrayList<ChatMessage>();
	
	/**
	 * Sorts the backing list in place with ChatMessage.compareTo before wrapping it, so callers
	 * see messages oldest first; the wrapper writes through to the same list, which is how the
	 * parsers add and clear messages.
	 */
	public List<ChatMessage> getIMMessages() {
		Collections.sort(imMessages);
		return Collections.synchronizedList(imMessages);
	}
			
	public void setRecipient(Contact recipient){
		this.recipient = recipient;
	}
	
	public Contact getRecipient()
	{
		return recipient;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((recipient == null) ? 0 : recipient.hashCode());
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
		ChatSession other = (ChatSession) obj;
		if (recipient == null) {
			if (other.recipient != null)
				return false;
		} else if (!recipient.equals(other.recipient))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ChatSession [recipient=" + recipient + ", imMessages="
				+ imMessages + "]";
	}
	
	
}
