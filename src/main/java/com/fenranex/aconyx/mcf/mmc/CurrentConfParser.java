/*
 * Builds a ConferenceDetails from a SAX stream of a conference-details XML response, covering the
 * organizer, ids, pins, status flags, participants and dial-out participants. startElement creates
 * the holder objects and opens a fresh StringBuilder for each recognised text element, characters
 * appends text into whichever builder is open, and endElement copies that text into the current
 * conference, participant or dial-out participant. Element names are matched on the qualified-name
 * argument, ignoring case. getResponse is only complete after the parser has delivered the whole
 * document to this handler.
 */
package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CurrentConfParser extends DefaultHandler {

    /**
     * The object getResponse returns; it is created when ConferenceDetailsResponse starts and
     * replaced by a status-only object when an ErrorDescription closes.
     */
    private ConferenceDetails conferenceDetails;
    /**
     * The participant being filled; it is set at each Participant start and cleared once it is
     * added to the list.
     */
    private Participant participant;
    /**
     * The dial-out participant being filled; it is not cleared after being added, but the next
     * DialOutParticipant start replaces it.
     */
    private Participant dialoutParticipant;
    private ArrayList<Participant> dialoutParticipantList;
    private ArrayList<Participant> participantList;
    /**
     * Collects conferenceDetails each time a Conference element closes; it exists only after a
     * ConferenceDetailsResponse start.
     */
    private ArrayList<ConferenceDetails> conferenceDetailsList;
    /**
     * Shared text buffer: each recognised start tag replaces it, so a value holds only text
     * arriving after its own start tag, and text before the first such tag is dropped while it is
     * null.
     */
    private StringBuilder tmpVal;

    public ConferenceDetails getResponse() {
        return conferenceDetails;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
        // A new response root resets both the details object and the conference list.
        if (elementName.equalsIgnoreCase("ConferenceDetailsResponse")) {
            conferenceDetails = new ConferenceDetails();
            conferenceDetailsList = new ArrayList<ConferenceDetails>();
        }
        if (elementName.equalsIgnoreCase("Organizer")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("OrganizerFirstName")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("OrganizerLastName")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ConfId")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("RecordingStatus")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("AdminPin")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("PartyPin")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ConfStatus")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ConfType")) {
            tmpVal = new StringBuilder();
        }
        // Container elements create a list or an object here rather than a text buffer.
        if (elementName.equalsIgnoreCase("Participants")) {
            participantList = new ArrayList<Participant>();
        }
        if (elementName.equalsIgnoreCase("Participant")) {
            participant = new Participant();
        }
        if (elementName.equalsIgnoreCase("Name")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("FirstName")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("LastName")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("SpeakState")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ListenState")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("Device")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("Presenter")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("DialOutParticipants")) {
            dialoutParticipantList = new ArrayList<Participant>();
        }
        if (elementName.equalsIgnoreCase("DialOutParticipant")) {
            dialoutParticipant = new Participant();
        }
        if (elementName.equalsIgnoreCase("ParticipantName")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("SipUriName")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("PhoneNumber")) {
            tmpVal = new StringBuilder();
        }

        if (elementName.equalsIgnoreCase("VideoConf")) {
            tmpVal = new StringBuilder();
        }

        if (elementName.equalsIgnoreCase("ScreenShared")) {
            tmpVal = new StringBuilder();
        }

        if (elementName.equalsIgnoreCase("PresenterDisplayName")) {
            tmpVal = new StringBuilder();
        }

        if (elementName.equalsIgnoreCase("ScreenshareSessionId")) {
            tmpVal = new StringBuilder();
        }

        if (elementName.equalsIgnoreCase("ErrorDescription")) {
            tmpVal = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {

        // Nothing is added if the response root never appeared, because the list is then null.
        if (element.equalsIgnoreCase("Conference")) {
            if (conferenceDetailsList != null) {
                conferenceDetailsList.add(conferenceDetails);
            }
        }

        // Each conference text setter below is skipped while no details object exists, so fields
        // that come before the root element are ignored.
        if (element.equalsIgnoreCase("Organizer")) {
            if (conferenceDetails != null) {
                conferenceDetails.setOrganizerId(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("OrganizerFirstName")) {
            if (conferenceDetails != null) {
                conferenceDetails.setOrganizerFirstName(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("OrganizerLastName")) {
            if (conferenceDetails != null) {
                conferenceDetails.setOrganizerLastName(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("ConfId")) {
            if (conferenceDetails != null) {
                conferenceDetails.setConfId(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("RecordingStatus")) {
            if (conferenceDetails != null) {
                conferenceDetails.setRecordingStatus(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("AdminPin")) {
            if (conferenceDetails != null) {
                conferenceDetails.setAdminPin(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("PartyPin")) {
            if (conferenceDetails != null) {
                conferenceDetails.setPartyPin(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("ConfStatus")) {
            if (conferenceDetails != null) {
                // Compares with "true" ignoring case: "TRUE" gives true, while "1", "yes" or empty
                // text give false.
                conferenceDetails.setConfStatus(tmpVal.toString().equalsIgnoreCase("true"));
            }
        }

        if (element.equalsIgnoreCase("ConfType")) {
            if (conferenceDetails != null) {
                conferenceDetails.setConfType(tmpVal.toString());
            }
        }

        // Attaches the list gathered from the Participant children once their container closes.
        if (element.equalsIgnoreCase("Participants")) {
            if (participantList != null) {
                conferenceDetails.setParticipantList(participantList);
            }
        }
        // Clearing the participant after adding it stops Name, FirstName and similar elements
        // outside a Participant from overwriting the one just stored.
        if (element.equalsIgnoreCase("Participant")) {
            if (participantList != null) {
                participantList.add(participant);
                participant = null;
            }
        }
        // Name fills the participant id, while FirstName and LastName carry the name parts.
        if (element.equalsIgnoreCase("Name")) {
            if (participant != null)
                participant.setParticipantId(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("FirstName")) {
            if (participant != null)
                participant.setFirstName(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("LastName")) {
            if (participant != null)
                participant.setLastName(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("SpeakState")) {
            if (participant != null)
                participant.setSpeakState(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("ListenState")) {
            if (participant != null)
                participant.setListenState(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("Device")) {
            if (participant != null)
                participant.setLoginDevice(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("Presenter")) {
            // A single-character value inside a participant is its presenter flag; otherwise it is the conference presenter id
            if (participant != null && tmpVal.toString().length() == 1) {
                // "1" sets the flag true; any other single character, such as "0", sets it false.
                participant.setPresenter(tmpVal.toString().equals("1"));
            } else {
                if (conferenceDetails != null) {
                    conferenceDetails.setPresenterId(tmpVal.toString());
                }
            }


        }
        if (element.equalsIgnoreCase("DialOutParticipants")) {
            if (dialoutParticipantList != null) {
                conferenceDetails.setDialOutParticipantList(dialoutParticipantList);
            }
        }
        if (element.equalsIgnoreCase("DialOutParticipant")) {
            if (dialoutParticipantList != null) {
                // Adds the object that ParticipantName, SipUriName and PhoneNumber filled;
                // ParticipantName goes into the first-name field.
                dialoutParticipantList.add(dialoutParticipant);
            }
        }
        if (element.equalsIgnoreCase("ParticipantName")) {
            if (dialoutParticipant != null)
                dialoutParticipant.setFirstName(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("SipUriName")) {
            if (dialoutParticipant != null) dialoutParticipant.setSipUri(tmpVal.toString());
        }
        if (element.equalsIgnoreCase("PhoneNumber")) {
            if (dialoutParticipant != null) dialoutParticipant.setPhNumber(tmpVal.toString());
        }

        if (element.equalsIgnoreCase("VideoConf")) {
            if (conferenceDetails != null) {
                // Passed on as raw text, unlike ConfStatus and ScreenShared, which are turned into
                // booleans here.
                conferenceDetails.setIsVideoConf(tmpVal.toString());
            }
        }

        if (element.equalsIgnoreCase("ScreenShared")) {
            if (conferenceDetails != null) {
                // Boolean.parseBoolean also ignores case, so "True" gives true and anything else,
                // including empty text, gives false.
                conferenceDetails.setScreenShared(Boolean.parseBoolean(tmpVal.toString()));
            }
        }
        if (element.equalsIgnoreCase("ErrorDescription")) {
            // An error replaces the details object with a new one carrying only the description as
            // its response status, so fields parsed before it are not returned by getResponse.
            conferenceDetails = new ConferenceDetails();
            conferenceDetails.setResponseStatus(tmpVal.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start,
                           int length) throws SAXException {

        // One element's text may arrive in several chunks, so each call appends rather than
        // replaces: chunks "Con" then "f1" give "Conf1".
        if (tmpVal != null) {
            for (int i = start; i < start + length; i++) {
                tmpVal.append(ch[i]);
            }
        }
    }

}
