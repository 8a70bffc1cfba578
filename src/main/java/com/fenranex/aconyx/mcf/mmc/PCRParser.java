/*
 * SAX handler that builds one MyMeeting describing a permanent conference room from the reply's
 * Conference element, or a status-only MyMeeting when the reply carries an ErrorDescription.
 * Tracked start tags open a fresh StringBuilder, characters fills it, and endElement copies the
 * text onto the current meeting. The meeting and the dial number are fields, so the caller parses
 * once and then reads getResponse.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class PCRParser. Class to parse and extract req params of the Permanent
 * Conference Room
 */
public class PCRParser extends DefaultHandler {

	/**
	 * The parsed meeting.
	 */

	private MyMeeting myMeetings;

	/** The dial number. */
	private String dialNumber;

	/** The tmp val. */
	private StringBuilder tmpVal;

	/**
	 * Gets the response.
	 * 
	 * @return the response
	 */
	public MyMeeting getResponse() {

		// Null when the reply had neither a Conference nor an ErrorDescription element.
		return myMeetings;

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("DialNumber")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("Conference")) {
			myMeetings = new MyMeeting();
		}

		if (qName.equalsIgnoreCase("ConfId")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("ConfTitle")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("AdminPin")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("PartyPin")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("VideoConf")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("ErrorDescription")) {
			tmpVal = new StringBuilder();
		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// The dial number is held aside and copied onto the meeting at the Conference end, so it
		// counts whether it appears inside the Conference or before it.
		if (qName.equalsIgnoreCase("DialNumber")) {
			dialNumber = tmpVal.toString();
		}

		if (qName.equalsIgnoreCase("Conference")) {
			myMeetings.setAccessNumber(dialNumber);
		}
		if (qName.equalsIgnoreCase("ConfId")) {
			if (myMeetings != null) {
				myMeetings.setConferenceId(tmpVal.toString());
			}
		}

		if (qName.equalsIgnoreCase("ConfTitle")) {
			if (myMeetings != null) {
				myMeetings.setTitle(tmpVal.toString());
			}
		}

		if (qName.equalsIgnoreCase("AdminPin")) {
			if (myMeetings != null) {
				myMeetings.setAdminPin(tmpVal.toString());
			}

		}
		if (qName.equalsIgnoreCase("PartyPin")) {
			if (myMeetings != null) {
				myMeetings.setPartyPin(tmpVal.toString());
			}
		}

		if (qName.equalsIgnoreCase("VideoConf")) {
			if (myMeetings != null) {
				// The comparison is exact: only the text 1 gives Audio/Video, while anything else,
				// such as 0, an empty value or 1 with surrounding whitespace, gives Audio Only.
				if (tmpVal.toString().equals("1")) {
					myMeetings.setConferenceType("Audio/Video");
				} else {
					myMeetings.setConferenceType("Audio Only");
				}
			}
		}

		if (qName.equalsIgnoreCase("ErrorDescription")) {

			// A fresh object replaces the meeting, so conference fields parsed earlier are dropped
			// and the caller sees only the response status.
			myMeetings = new MyMeeting();
			myMeetings.setResponseStatus(tmpVal.toString());

		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {

		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {

		super.endDocument();

	}

}
