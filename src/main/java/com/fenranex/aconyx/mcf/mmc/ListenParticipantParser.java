/*
 * Reads a ListenParticipant XML response through SAX callbacks and gathers it into one
 * ConferenceDetails. startElement opens a fresh text buffer for each captured element, characters
 * appends text into it, and endElement copies that text into the conference id, the participant's
 * id or its listen state. When ListenParticipant closes, the single participant is added to the
 * list and attached. An ErrorDescription instead replaces the whole result with one that holds
 * only the error text. getListenParticipantResponse returns null if neither element was seen.
 */
package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListenParticipantParser extends DefaultHandler {

	private ConferenceDetails conferenceDetails;
	private StringBuilder tmpVal;
	private ArrayList<Participant> participantsList;
	private Participant participant;

	public ConferenceDetails getListenParticipantResponse() {
		return conferenceDetails;
	}

	@Override
	public void startElement(String url, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("ListenParticipant")) {
			conferenceDetails = new ConferenceDetails();
			participant = new Participant();
		}
		
		if (qName.equalsIgnoreCase("ConfId")) {
			tmpVal = new StringBuilder();
		}
		
		// participant details
		if (qName.equalsIgnoreCase("ParticipantName")) {
			tmpVal = new StringBuilder();
			// The list is created only here, so a response with no ParticipantName leaves it null,
			// and closing ListenParticipant then attaches null.
			participantsList = new ArrayList<Participant>();
		}

		if (qName.equalsIgnoreCase("StateValue")) {
			tmpVal = new StringBuilder();
		}
		
		if (qName.equalsIgnoreCase("ErrorDescription")) {
			tmpVal = new StringBuilder();
		}

	}

	@Override
	public void endElement(String url, String localName, String qName)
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
				participant.setListenState(tmpVal.toString());
			}
		}
		
		// participant details
		if (qName.equalsIgnoreCase("ListenParticipant")) {
			if (participantsList != null){
				participantsList.add(participant);
			}
			if (conferenceDetails != null) {
				conferenceDetails.setParticipantList(participantsList);
			}

		}
		
		if (qName.equalsIgnoreCase("ErrorDescription")) {
			conferenceDetails = new ConferenceDetails();
			conferenceDetails.setResponseStatus(tmpVal.toString());
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}
	}

}
