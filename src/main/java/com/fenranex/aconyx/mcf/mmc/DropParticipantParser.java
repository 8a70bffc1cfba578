/*
 * Parses a dropped-participant XML response into a ConferenceDetails with the conference id and a
 * list holding the dropped participant. A DroppedParticipant start creates both holders, ConfId
 * and ParticipantName text fill them, and the closing DroppedParticipant tag puts the participant
 * into the list and attaches the list. An ErrorDescription close swaps in a status-only details
 * object.
 */
package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DropParticipantParser extends DefaultHandler {

    private ConferenceDetails conferenceDetails;
    private Participant participant;
    private ArrayList<Participant> participantList;
    private StringBuilder tmpVal;

    public ConferenceDetails getDropParticipantResponse() {
        return conferenceDetails;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes)
            throws SAXException {

        if (elementName.equalsIgnoreCase("DroppedParticipant")) {
            conferenceDetails = new ConferenceDetails();
            participant = new Participant();
        }
        if (elementName.equalsIgnoreCase("ConfId")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ParticipantName")) {
            tmpVal = new StringBuilder();
            // The list is created here, not at the DroppedParticipant start, so a response with no
            // ParticipantName leaves it null and the closing tag attaches null.
            participantList = new ArrayList<Participant>();
        }
        if (elementName.equalsIgnoreCase("ErrorDescription")) {
            tmpVal = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {

        if (element.equalsIgnoreCase("ConfId")) {
            if (conferenceDetails != null) {
                conferenceDetails.setConfId(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("ParticipantName")) {
            if (participant != null) {
                // The name text is stored as the participant id.
                participant.setParticipantId(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("DroppedParticipant")) {
            // Adds the participant once per closing DroppedParticipant tag, so a single dropped
            // participant gives a one-entry list.
            if (participantList != null)
                participantList.add(participant);
            if (conferenceDetails != null) {
                conferenceDetails.setParticipantList(participantList);
            }
        }

        if (element.equalsIgnoreCase("ErrorDescription")) {
            // Fields parsed before the error, including the participant list, are left out of the
            // result.
            conferenceDetails = new ConferenceDetails();
            conferenceDetails.setResponseStatus(tmpVal.toString());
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
