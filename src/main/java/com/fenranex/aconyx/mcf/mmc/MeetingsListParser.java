/*
 * SAX handler that turns a meetings-list XML reply into a list of MyMeeting objects, one per
 * Conference element, plus one status-only entry per ErrorDescription. startElement opens a fresh
 * StringBuilder for each text element it tracks and creates the containers: the list, the current
 * meeting, the invitee and participant lists, and the recurrence with its date list. characters
 * fills the open builder, and endElement reads it and stores the value on whichever container is
 * current. All parse state lives in fields, so the caller runs one parse and then reads
 * getResponse.
 */
package com.fenranex.aconyx.mcf.mmc;

import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class MeetingsListParser.Class returning list of meeting obj
 */
public class MeetingsListParser extends DefaultHandler {

	/** The meeting list. */
	//variable of listing meeting 

	private ArrayList<MyMeeting> meetingList;

	/** The my meetings. */
	private MyMeeting myMeetings;

	/** The tmp val. */
	private StringBuilder tmpVal;

	/** The invitee list. */
	private ArrayList<String> inviteeList;

	/** The participants list. */
	private ArrayList<String> umcParticipantsList;
	
	/** The dial number. */
	private String dialNumber;
	/**
	 * Set at a Recurrence start and cleared at its end when a meeting is open; while it is
	 * non-null, EndDate goes to it rather than to the meeting, and Pattern, OccurrenceCount and
	 * Date values are collected into it.
	 */
	private Recurrence recurrence; 
	/**
	 * Created at a Dates start only when a recurrence is open, filled by each Date, and handed to
	 * the recurrence when Dates closes.
	 */
	private ArrayList<String> recurringDateList;
	
	/**
	 * Gets the response.
	 *
	 * @return the response
	 */
	public ArrayList<MyMeeting> getResponse() {

		// Null until a Conferences start tag has been seen; otherwise meetings appear in document
		// order, with any error entries placed where their ErrorDescription closed.
		return meetingList;

	}

	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// A second Conferences element in the same document replaces the list, so meetings
		// gathered before it are lost.
		if (qName.equalsIgnoreCase("Conferences")) {
			
			meetingList = new ArrayList<MyMeeting>(); 
		}
		
		// DialNumber is kept in a field rather than on a meeting, so one value can be shared by
		// several conferences.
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
		if (qName.equalsIgnoreCase("ConfAgenda")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("StartDate")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("EndDate")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("AdminFirstName")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("AdminLastName")) {
			tmpVal = new StringBuilder();
		}

		if (qName.equalsIgnoreCase("ConfType")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("ConfControl")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("AdminPin")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("PartyPin")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("Invitees")) {
			inviteeList = new ArrayList<String>();
		}
		if (qName.equalsIgnoreCase("Invitee")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("UMCParticipants")) {
			umcParticipantsList = new ArrayList<String>();
		}
		if (qName.equalsIgnoreCase("UMCParticipant")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("UserPersenceAs")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("ConfStatus")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("ErrorDescription")) {
			tmpVal = new StringBuilder();
		}
		
		if (qName.equalsIgnoreCase("Alert")) {
			tmpVal = new StringBuilder();
		}
		
		if (qName.equalsIgnoreCase("MeetNowFlag")) {
			tmpVal = new StringBuilder();
		}
		
		if (qName.equalsIgnoreCase("Recurrence")) {
			recurrence = new Recurrence();
		}
		
		if (qName.equalsIgnoreCase("Pattern")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("OccurrenceCount")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("Dates")) {
			if(recurrence != null){
			recurringDateList = new ArrayList<String>();
			
			}
		}
		
		if (qName.equalsIgnoreCase("Date")) {
			tmpVal = new StringBuilder();
			
		}
		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// The number is copied onto each meeting at its Conference end, so a DialNumber given once
		// before the conferences reaches all of them; one inside a Conference applies to that
		// conference and to later ones that carry none.
		if (qName.equalsIgnoreCase("DialNumber")) {
			dialNumber = tmpVal.toString();
		}
		
		if (qName.equalsIgnoreCase("Conference")) {
			myMeetings.setAccessNumber(dialNumber);
			meetingList.add(myMeetings);
			// Clearing the current meeting makes the null checks below ignore field tags that
			// appear outside a Conference.
			myMeetings = null;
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
		if (qName.equalsIgnoreCase("ConfAgenda")) {
			if (myMeetings != null) {
				myMeetings.setAgenda(tmpVal.toString());
			}
		}
		if (qName.equalsIgnoreCase("StartDate")) {
			if (myMeetings != null) {

				myMeetings.setStartTime(MCFHelper.convertDateStringToMillis(tmpVal.toString()));
			}
		}
		if (qName.equalsIgnoreCase("EndDate")) {
			if (myMeetings != null) {
				// Inside an open Recurrence, EndDate is the series end and is kept as raw text;
				// otherwise it is the meeting's own end, converted to milliseconds like StartDate.
				if(recurrence == null){
				myMeetings.setEndTime(MCFHelper.convertDateStringToMillis(tmpVal.toString()));
				}else{
					recurrence.setRecurringEndDate(tmpVal.toString());
				}
			}
		}
		if (qName.equalsIgnoreCase("AdminFirstName")) {
			if (myMeetings != null) {
				myMeetings.setOrganizerFirstName(tmpVal.toString());
			}
		}
		if (qName.equalsIgnoreCase("AdminLastName")) {
			if (myMeetings != null) {
				myMeetings.setOrganizerLastName(tmpVal.toString());
			}
		}

		if (qName.equalsIgnoreCase("ConfType")) {
			if (myMeetings != null) {
				myMeetings.setConferenceType(tmpVal.toString());
			}
		}
		if (qName.equalsIgnoreCase("ConfControl")) {
			if (myMeetings != null) {
				myMeetings.setConfControl(tmpVal.toString());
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
		if (qName.equalsIgnoreCase("Invitees")) {
			if (myMeetings != null) {
				myMeetings.setInvitees(inviteeList);
			}
		}
		// Each Invitee's text goes into the list opened by the enclosing Invitees start, and the
		// whole list is attached to the meeting when Invitees closes.
		if (qName.equalsIgnoreCase("Invitee")) {
			// add it to the list
			if (inviteeList != null) {
				inviteeList.add(tmpVal.toString());
			}

		}
		if (qName.equalsIgnoreCase("UMCParticipants")) {
			if (myMeetings != null) {
				myMeetings.setUmcParticipants(umcParticipantsList);
			}
		}
		if (qName.equalsIgnoreCase("UMCParticipant")) {
			// add it to the list
			if (umcParticipantsList != null) {
				umcParticipantsList.add(tmpVal.toString());
			}

		}
		if (qName.equalsIgnoreCase("UserPersenceAs")) {
			if (myMeetings != null) {
				// True only when the text is admin in any letter case, such as Admin or ADMIN; any
				// other value, including an empty one, gives false.
				myMeetings.setAdminMeeting(tmpVal.toString().equalsIgnoreCase(
						"admin"));
			}
		}
		if (qName.equalsIgnoreCase("ConfStatus")) {
			if (myMeetings != null) {
				// Integer.valueOf needs a bare whole number: 2 passes, while text with spaces or
				// letters throws NumberFormatException out of the handler.
				myMeetings.setStatus(Integer.valueOf(tmpVal.toString()));
			}
		}

		if (qName.equalsIgnoreCase("ErrorDescription")) {
			// The error becomes its own MyMeeting carrying only the response status and is added
			// to the list, so callers find it as a list entry; this relies on a Conferences start
			// having created the list.
			myMeetings = new MyMeeting();
			myMeetings.setResponseStatus(tmpVal.toString());
			meetingList.add(myMeetings);
		}
		
		if (qName.equalsIgnoreCase("Alert")) {
			if (myMeetings != null) {
				try{
				myMeetings.setAlertTime(Integer.valueOf(tmpVal.toString()));
				}catch(NumberFormatException e){
					// A non-numeric alert value falls back to 5 and is traced, so this one field
					// never stops the parse.
					myMeetings.setAlertTime(5);
					LogAdapter.trace("Could not parse Meeting attachment", e);
				}
			}
		}
		
		if (qName.equalsIgnoreCase("MeetNowFlag")) {
			if (myMeetings != null) {
				myMeetings.setMeetingFlag(Integer.valueOf(tmpVal.toString()));
			}
		}
		
		if (qName.equalsIgnoreCase("Pattern")) {
			if(recurrence != null){
			recurrence.setRepeatIntervalPattern(tmpVal.toString());
			}
		}
		if (qName.equalsIgnoreCase("OccurrenceCount")) {
			if(recurrence != null){
			recurrence.setRecurringOcurrence(Integer.valueOf(tmpVal.toString()));
			}
		}
		
		if (qName.equalsIgnoreCase("Recurrence")) {
			if (myMeetings != null) {
			// Attaching and clearing here ends the routing of EndDate to the recurrence, so an
			// EndDate after this point sets the meeting's own end time.
			myMeetings.setRecurrence(recurrence);
			recurrence = null;
			}
		}
		
		if (qName.equalsIgnoreCase("Dates")) {
			if (myMeetings != null) {
			if(recurrence != null){
				recurrence.setRecurringDateList(recurringDateList);
				}
			}
		}
		
		if (qName.equalsIgnoreCase("Date")) {
			// A Date outside a recurrence's Dates block is dropped.
			if(recurrence != null && recurringDateList != null){
			recurringDateList.add(tmpVal.toString());
			}
		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		
		
		// Builders are not closed at end tags, so whitespace between elements also lands in the
		// last builder; each tracked start tag replaces it before its value is read.
		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}

	}

}
