/*
 * Reads a party-authentication XML response into a MyMeeting with the dial-in number, title,
 * conference type and any error description. The object is created when
 * PartyAuthenticationResponse starts, and title, type and error text go straight onto it. The dial
 * number is held in a field and only copied as the access number when the root element closes, so
 * getResponse is complete only after the end of the document.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JoinConferenceParser extends DefaultHandler {
    private MyMeeting myMeetings;
    private StringBuilder tmpVal;
    /**
     * Stays null if no DialNumber element appears, in which case the access number is set to null
     * at the root's close.
     */
    private String dialNumber;

    public MyMeeting getResponse() {
        return myMeetings;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes)
            throws SAXException {

        if (elementName.equalsIgnoreCase("PartyAuthenticationResponse")) {
            myMeetings = new MyMeeting();
        }

        if (elementName.equalsIgnoreCase("DialNumber")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ConfTitle")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ConfType")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ErrorDescription")) {
            tmpVal = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {

        if (element.equalsIgnoreCase("DialNumber")) {
            dialNumber = tmpVal.toString();
        }
        if (element.equalsIgnoreCase("PartyAuthenticationResponse")) {
            // Runs after all child elements have closed, so the position of DialNumber inside the
            // response does not matter.
            myMeetings.setAccessNumber(dialNumber);
        }

        if (element.equalsIgnoreCase("ConfTitle")) {
            if (myMeetings != null) {
                myMeetings.setTitle(tmpVal.toString());
            }
        }
        if (element.equalsIgnoreCase("ConfType")) {
            if (myMeetings != null) {
                myMeetings.setConferenceType(tmpVal.toString());
            }
        }
        if (element.equalsIgnoreCase("ErrorDescription")) {
            if (myMeetings != null) {
                // The status is stored only on the object created at the root start; an error text
                // that comes before that root is ignored.
                myMeetings.setResponseStatus(tmpVal.toString());
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        if (tmpVal != null) {
            for (int i = start; i < start + length; i++) {
                tmpVal.append(ch[i]);
            }
        }

    }
}
