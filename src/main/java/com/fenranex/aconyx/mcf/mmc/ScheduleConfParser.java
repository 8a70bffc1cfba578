/*
 * SAX handler that reads a schedule-meeting reply into one MyMeeting. The conference id, dial
 * number and pins go straight onto it, a Recurrence block is built into a Recurrence object and
 * attached, and an ErrorDescription is stored as the response status on the same object.
 * startDocument creates the meeting before any element is seen; tracked start tags open a fresh
 * StringBuilder, characters fills it, and endElement reads it. Each element name matches at most
 * one branch of the else-if chains, so an element sets at most one value.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class ScheduleConfParser. Helper Parser class for parsing and extracting
 * req parameters in Schedule-Meeting xml
 */
public class ScheduleConfParser extends DefaultHandler {

	/** The meetingImpl. */
	private MyMeeting myMeetingImpl;


	/**
	 * The temp val.
	 */

	private StringBuilder tempVal;

	/** The start date. */
	private String startDate;

	/** The start time. */
	private String startTime;
	
	/** The TimeZone. */
	private String timezone;

	/**
	 * The current Recurrence ref.
	 */

	private Recurrence recurrence;

	/**
	 * Gets the response.
	 * 
	 * @return the response
	 */
	public MyMeeting getResponse() {

		// Non-null after any parse, since startDocument creates the meeting; error replies return
		// that same object with its response status set.
		return myMeetingImpl;

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Creating the meeting here lets the endElement branches write to it without null checks,
		// and each parse with this handler starts from an empty meeting.
		myMeetingImpl = new MyMeeting();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("ConfId")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("StartDate")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("StartTime")) {
			
			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("TimeZone")) {
			
			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("DialNumber")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("AdminPin")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("PartyPin")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("Pattern")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("EndDate")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("OccurenceCount")) {

			tempVal = new StringBuilder();

		} else if (qName.equalsIgnoreCase("Recurrence")) {
			// Pattern and OccurenceCount write straight to this object, so they are expected only
			// after a Recurrence start tag; it is not cleared at the Recurrence end, so a later
			// EndDate still reaches it.
			recurrence = new Recurrence();

		} else if (qName.equalsIgnoreCase("ErrorDescription")) {
			tempVal = new StringBuilder();

		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (qName.equalsIgnoreCase("ConfId")) {
			myMeetingImpl.setConferenceId(tempVal.toString());
			
		} else if (qName.equalsIgnoreCase("StartDate")) {
			
			startDate = tempVal.toString();
			

		} else if (qName.equalsIgnoreCase("StartTime")) {

			startTime = tempVal.toString();

		} else if (qName.equalsIgnoreCase("TimeZone")) {

			timezone = tempVal.toString();

		} else if (qName.equalsIgnoreCase("DialNumber")) {

			myMeetingImpl.setAccessNumber(tempVal.toString());

		} else if (qName.equalsIgnoreCase("AdminPin")) {

			myMeetingImpl.setAdminPin(tempVal.toString());

		} else if (qName.equalsIgnoreCase("PartyPin")) {

			myMeetingImpl.setPartyPin(tempVal.toString());

		} else if (qName.equalsIgnoreCase("Pattern")) {

			recurrence.setRepeatIntervalPattern(tempVal.toString());

		} else if (qName.equalsIgnoreCase("EndDate")) {
			// An EndDate is kept only as the series end of an open recurrence; with no Recurrence
			// seen, it is ignored.
			if (myMeetingImpl != null) {
				if (recurrence != null) {
					recurrence.setRecurringEndDate(tempVal.toString());
				}
			}

		}

		else if (qName.equalsIgnoreCase("OccurenceCount")) {

			// Integer.valueOf needs a bare whole number such as 3; text with spaces or letters
			// throws NumberFormatException out of the handler.
			recurrence.setRecurringOcurrence(Integer.valueOf(tempVal
							.toString()));
		} else if (qName.equalsIgnoreCase("Recurrence")) {

			myMeetingImpl.setRecurrence(recurrence);

		} else if (qName.equalsIgnoreCase("ErrorDescription")) {

			// The status is written onto the same meeting, so fields parsed before the
			// ErrorDescription stay set alongside it.
			myMeetingImpl.setResponseStatus(tempVal.toString());

		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {

		// Text is collected only after a tracked start tag has opened a builder; the value read at
		// an end tag is everything appended since that start.
		if (tempVal != null) {
			for (int i = start; i < start + length; i++) {
				tempVal.append(ch[i]);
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
