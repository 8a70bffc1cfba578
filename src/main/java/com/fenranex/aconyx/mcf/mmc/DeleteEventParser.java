/*
 * Reads a cancellation XML response into a MyMeeting holding the conference id or the error
 * description. The MyMeeting exists only once a Cancelled element starts, and both text values are
 * stored only after that, so getResponse returns null for a response without Cancelled.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeleteEventParser extends DefaultHandler {

    private MyMeeting myMeetingImpl;
    private StringBuilder tempVal;

    public MyMeeting getResponse() {
        return myMeetingImpl;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes)
            throws SAXException {

        if (elementName.equalsIgnoreCase("Cancelled")) {
            myMeetingImpl = new MyMeeting();
        }
        if (elementName.equalsIgnoreCase("ConfId")) {
            tempVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ErrorDescription")) {
            tempVal = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {

        if (element.equalsIgnoreCase("ConfId")) {
            if (myMeetingImpl != null) {
                myMeetingImpl.setConferenceId(tempVal.toString());
            }
        }

        // An error description is kept only when it follows a Cancelled start; before that it is
        // dropped.
        if (element.equalsIgnoreCase("ErrorDescription")) {
            if (myMeetingImpl != null) {
                myMeetingImpl.setResponseStatus(tempVal.toString());
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // Appends each chunk into the buffer opened by the latest ConfId or ErrorDescription
        // start.
        if (tempVal != null) {
            for (int i = start; i < start + length; i++) {
                tempVal.append(ch[i]);
            }
        }

    }
}
