/*
 * Turns a drop-conference XML response into a MyMeeting with either the dropped conference id or
 * an error status. A DroppedConference start creates the object and ConfId text is stored on it,
 * while an ErrorDescription close always puts a new object holding only the status in its place.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DropConferenceParser extends DefaultHandler {

    private StringBuilder tmpVal;
    private MyMeeting myMeeting;

    public MyMeeting getDropConfResponse() {
        return myMeeting;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes)
            throws SAXException {
        if (elementName.equalsIgnoreCase("DroppedConference")) {
            myMeeting = new MyMeeting();
        }
        if (elementName.equalsIgnoreCase("ConfId")) {
            tmpVal = new StringBuilder();
        }

        if (elementName.equalsIgnoreCase("ErrorDescription")) {
            tmpVal = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {

        if (element.equalsIgnoreCase("ConfId")) {
            if (myMeeting != null) {
                myMeeting.setConferenceId(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("ErrorDescription")) {
            // Because a new object is made here, an error is reported even when no
            // DroppedConference element came first, and any conference id read earlier is
            // discarded.
            myMeeting = new MyMeeting();
            myMeeting.setResponseStatus(tmpVal.toString());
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
