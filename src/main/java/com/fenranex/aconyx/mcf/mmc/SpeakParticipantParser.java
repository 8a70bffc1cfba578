/*
 * SAX handler that reads a speak-participant reply into a ConferenceDetails holding the conference
 * id and a participant list, or into a status-only ConferenceDetails when an ErrorDescription is
 * present. A SpeakParticipant start creates the details and one Participant. ParticipantName and
 * StateValue fill that participant, and the SpeakParticipant end adds it to the list and attaches
 * the list to the details.
 */
package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class SpeakParticipantParser.
 */
public class SpeakParticipantParser extends DefaultHandler {

	/** The conference details. */
	private ConferenceDetails conferenceDetails;

	/** The participant. */
	private Participant participant;
	
	/** The participant list. */
	ArrayList<Participant> participantList;

	/** The tmp val. */
	private StringBuilder tmpVal;

	/**
	 * Gets the speak participant response.
	 *
	 * @return the speak participant response
	 */
	public ConferenceDetails getSpeakParticipantResponse() {

		// Null when neither a SpeakParticipant nor an ErrorDescription element appeared.
		return conferenceDetails;

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("SpeakParticipant")) {
			conferenceDetails = new ConferenceDetails();
			participant = new Participant();
		}
		if (qName.equalsIgnoreCase("ConfId")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("ParticipantName")) {
			tmpVal = new StringBuilder();
			// The list is created here rather than at SpeakParticipant, and each ParticipantName
			// starts a new one; if no ParticipantName has been seen, the list stays null, nothing
			// is added, and the details receive a null list.
			participantList = new ArrayList<Participant>();
		}
		if (qName.equalsIgnoreCase("StateValue")) {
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
		if (qName.equalsIgnoreCase("ConfId")) {
			if (conferenceDetails != null) {
				conferenceDetails.setConfId(tmpVal.toString());
			}
		}

		if (qName.equalsIgnoreCase("ParticipantName")) {
			if (participant != null) {
				participant.setParticipantId(tmpVal.toString());
			}
		}

		if (qName.equalsIgnoreCase("StateValue")) {
			if (participant != null) {
				participant.setSpeakState(tmpVal.toString());
			}
		}

		// Example: a SpeakParticipant with ConfId c1, ParticipantName p1 and StateValue s gives
		// details with id c1 and a one-element list holding a participant with id p1 and speak
		// state s.
		if (qName.equalsIgnoreCase("SpeakParticipant")) {
			if (participantList != null) {
				participantList.add(participant);
			}
			if (conferenceDetails != null) {
				conferenceDetails.setParticipantList(participantList);
			}
		}

		if (qName.equalsIgnoreCase("ErrorDescription")) {
			// A fresh object replaces the details, so any conference id and participant list
			// parsed earlier are dropped and only the response status remains.
			conferenceDetails = new ConferenceDetails();
			conferenceDetails.setResponseStatus(tmpVal.toString());
		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// Only text inside a tracked element after its start tag reaches the builder, because each
		// tracked start replaces the previous one.
		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}

	}

}
