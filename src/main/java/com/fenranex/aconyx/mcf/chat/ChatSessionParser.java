/*
 * Reads the latest-message response with SAX and, for each LatestMessage element, builds a new
 * ChatSession holding that one message and stores it in the controller's chat map under the
 * recipient's user id. startElement opens a fresh text buffer for each known child, characters
 * fills it, and endElement copies the text into the current message or remote user id. Because
 * these are shared fields, a Buddy element must close before its LatestMessage does for the
 * session to get the right user.
 */
package com.fenranex.aconyx.mcf.chat;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the latest chat messages response xml and caches a chat session
 * for each remote user.
 */
public class ChatSessionParser extends DefaultHandler {

	private static String TAG = "ChatSessionParser";
	/**
	 * Text of the child element being read; replaced at each child's start so text never carries
	 * over from an earlier element.
	 */
	private StringBuilder tmpVal;
	// temporary current chat message object
	private ChatMessage tmpPCC;
	// remote user of the current message
	private String remoteUserId;

	public ChatSessionParser() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("LatestMessage")) {
			tmpPCC = new ChatMessage();
		} 
		if (qName.equalsIgnoreCase("Buddy")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("Content")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("Timestamp")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("Type")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("Direction")) {
			tmpVal = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Buddy text is kept only once a LatestMessage has started, because tmpPCC is null until
		// the first one does.
		if (qName.equalsIgnoreCase("Buddy")) {
			if(tmpPCC != null){
				remoteUserId = tmpVal.toString();
				LogAdapter.debug(TAG, "buddy :: " + tmpVal.toString());
			}
		} else if (qName.equalsIgnoreCase("Content")) {
			if(tmpPCC != null){
				tmpPCC.setMessage(tmpVal.toString());
				LogAdapter.debug(TAG, "content :: " + tmpVal.toString());
			}
		} else if (qName.equalsIgnoreCase("Timestamp")) {
			tmpPCC.setTimestamp(Long.parseLong(tmpVal.toString()));
			LogAdapter.debug(TAG, "timestamp :: " + tmpVal.toString());
		} else if (qName.equalsIgnoreCase("Type")) {
			tmpPCC.setType(tmpVal.toString());
			LogAdapter.debug(TAG, "type :: " + tmpVal.toString());
		} else if (qName.equalsIgnoreCase("Direction")) {
			// A Direction value that is not a MessageStatus constant name, e.g. "sent" in lower
			// case, makes valueOf throw, and the message is then marked DELIVERED_MESSAGE.
			try{
				tmpPCC.setDirection(ChatMessage.MessageStatus.valueOf(tmpVal.toString()));
				}catch(Exception e){
					// unknown status falls back to delivered
					LogAdapter.trace("Cant convert to message status :: "+tmpVal.toString(),e);
					tmpPCC.setDirection(ChatMessage.MessageStatus.DELIVERED_MESSAGE); 
				}
			LogAdapter.debug(TAG, "Direction :: "+tmpVal);
		} else if (qName.equalsIgnoreCase("LatestMessage")) {
			// add chat details in the chat hashmap for the particular user
			ChatSession session = new ChatSession();
			Contact rUser = MCController.getInstance().getRemoteUser(remoteUserId);
			session.getIMMessages().add(tmpPCC);
			session.setRecipient(rUser);
			LogAdapter.debug(TAG+".LatestMessage", "Adding session in cache:: "+session+" to user id :: "+remoteUserId);
			// A later LatestMessage whose contact has the same user id replaces the earlier
			// session in the map.
			MCController.getInstance().getChatHashMap().put(rUser.getUserId(), session);
		}

	}

	/**
	 * sets the field values in appropriate fileds.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
