/*
 * A SAX handler that builds a MyMeeting from an UpdateRecurringInstanceResponse document. The
 * response element creates the object. The text of ConfId and ErrorDescription is buffered by
 * characters and copied into the conference id and response status at their end tags. getResponse
 * returns the result, or null if no response element was seen.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateRecSingleInstanceParser extends DefaultHandler {

	private MyMeeting myMeetingImpl;
	private StringBuilder tempVal;

	public MyMeeting getResponse() {
		return myMeetingImpl;
	}

	@Override
	public void startElement(String uri, String localName, String elementName,
			Attributes attributes) throws SAXException {
		if (elementName.equalsIgnoreCase("UpdateRecurringInstanceResponse")) {
			myMeetingImpl = new MyMeeting();
		}

		// Each ConfId or ErrorDescription gets a fresh buffer, so the end tag reads only that
		// element's text and none of the earlier text.
		if (elementName.equalsIgnoreCase("ConfId")) {
			tempVal = new StringBuilder();
		}

		if (elementName.equalsIgnoreCase("ErrorDescription")) {
			tempVal = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String element)
			throws SAXException {

		if (element.equalsIgnoreCase("ConfId")) {
			// Values found outside a response element are dropped, because no object exists yet to
			// hold them.
			if (myMeetingImpl != null) {
				myMeetingImpl.setConferenceId(tempVal.toString());
			}
		}

		if (element.equalsIgnoreCase("ErrorDescription")) {
			if (myMeetingImpl != null) {
				myMeetingImpl.setResponseStatus(tempVal.toString());
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tempVal != null) {
			// SAX may split one element's text across several calls, so each call appends only its
			// slice, from start up to start + length.
			for (int index = start; index < start + length; index++) {
				tempVal.append(ch[index]);
			}
		}

	}

}
