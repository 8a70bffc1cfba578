package com.fenranex.aconyx.mcf.chat;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the chat history response xml and stores the messages in the chat
 * session of the remote user.
 */
public class ChatHistoryParser extends DefaultHandler {

	private static String TAG = "MCChatHistoryParser";
	//set of chat messages 
	private ArrayList<ChatMessage> chatHistoryItems = new ArrayList<ChatMessage>();
	//temporary string builder 
	private StringBuilder tmpVal;
	//temporary chat message object 
	private ChatMessage tmpMsg;
	//remote user number address
	private String remoteUserNum;

	public ChatHistoryParser(String userName) {
		remoteUserNum = userName;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("Message")) {
			tmpMsg = new ChatMessage();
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
		if (qName.equalsIgnoreCase("Message")) {
			// add it to the set
			chatHistoryItems.add(tmpMsg);
			tmpMsg = null;
		} 
		
		if (qName.equalsIgnoreCase("Content")) {
			if(tmpMsg!=null){
			tmpMsg.setMessage(tmpVal.toString());
			LogAdapter.debug("Chat History", "chat history content " + tmpVal.toString());
			}
		}
		
		if (qName.equalsIgnoreCase("Timestamp")) {
			tmpMsg.setTimestamp(Long.parseLong(tmpVal.toString()));
			LogAdapter.debug("Chat History", "chat history Timestamp " + tmpVal.toString());
		}
		
		if (qName.equalsIgnoreCase("Type")) {
			tmpMsg.setType(tmpVal.toString());
			LogAdapter.debug("Chat History", "chat history Type " + tmpVal);
		}
		
		if (qName.equalsIgnoreCase("Direction")) {
			try{
			tmpMsg.setDirection(ChatMessage.MessageStatus.valueOf(tmpVal.toString()));
			}catch(Exception e){
				// unknown status falls back to delivered
				LogAdapter.trace("Cant convert to message status :: "+tmpVal.toString(),e);
				tmpMsg.setDirection(ChatMessage.MessageStatus.DELIVERED_MESSAGE); 
			}
			LogAdapter.debug("Chat History", "chat history Direction " + tmpVal);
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
		ChatSession session = MCController.getInstance().getChatHashMap().get(remoteUserNum);
		LogAdapter.debug(TAG, "endDocument "+session);
		if(session!=null && chatHistoryItems!=null && chatHistoryItems.size()>0){
			//clear previous internal storage 
			session.getIMMessages().clear();
			for (ChatMessage item : chatHistoryItems) {
				if(item!=null && !session.getIMMessages().contains(item)){
					session.getIMMessages().add(item);
					LogAdapter.debug(TAG, "Added chatHistoryItem :: "+item);
				}
				//update the chat messages which were in waiting status and fetched with this  history update
				if(item != null && item.getDirection().compareTo(ChatMessage.MessageStatus.WAITING_MESSAGE)==0){
					LogAdapter.debug(TAG, "Marking msg as RECIEVED  .. "+item);
					item.setDirection(ChatMessage.MessageStatus.RECEIVED_MESSAGE);
				}
			}
		}
		super.endDocument();
	}
}
