package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class MeetNowConfParser. Reads the reply to a meet-now request: the new conference's id,
 * title, dial-in number and pins, or the error description.
 */
public class MeetNowConfParser extends DefaultHandler {

	/** The meeting created for this document. */
	private MyMeeting myMeetingImpl;

	/** The temp val. */
	private StringBuilder tempVal;

	/**
	 * Gets the response.
	 *
	 * @return the response
	 */
	public MyMeeting getResponse() {
		return myMeetingImpl;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		myMeetingImpl = new MyMeeting();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("ConfId")) {
			tempVal = new StringBuilder();
		} else if (qName.equalsIgnoreCase("ConfTitle")) {
			tempVal = new StringBuilder();
		} else if (qName.equalsIgnoreCase("DialNumber")) {
			tempVal = new StringBuilder();
		} else if (qName.equalsIgnoreCase("AdminPin")) {
			tempVal = new StringBuilder();
		} else if (qName.equalsIgnoreCase("PartyPin")) {
			tempVal = new StringBuilder();
		} else if (qName.equalsIgnoreCase("ErrorDescription")) {
			tempVal = new StringBuilder();
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equalsIgnoreCase("ConfId")) {
			myMeetingImpl.setConferenceId(tempVal.toString());
		} else if (qName.equalsIgnoreCase("ConfTitle")) {
			myMeetingImpl.setTitle(tempVal.toString());
		} else if (qName.equalsIgnoreCase("DialNumber")) {
			myMeetingImpl.setAccessNumber(tempVal.toString());
		} else if (qName.equalsIgnoreCase("AdminPin")) {
			myMeetingImpl.setAdminPin(tempVal.toString());
		} else if (qName.equalsIgnoreCase("PartyPin")) {
			myMeetingImpl.setPartyPin(tempVal.toString());
		} else if (qName.equalsIgnoreCase("ErrorDescription")) {
			myMeetingImpl.setResponseStatus(tempVal.toString());
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (tempVal != null) {
			for (int i = start; i < start + length; i++) {
				tempVal.append(ch[i]);
			}
		}
	}
}
