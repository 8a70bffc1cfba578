package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class OccupiedTimeSlotsParser. Class for Occupied Time Slots of user
 * using Meeting Service
 */
public class OccupiedTimeSlotsParser extends DefaultHandler {

	/** The occupied time list. */
	private ArrayList<Long> occupiedTimeList; // list to store the o-time

	/** The tmp val. */
	private StringBuilder tmpVal; // temp string builder

	/**
	 * The my meetings.
	 */
	
	private MyMeeting myMeetings;

	/**
	 * Gets the occupied time list.
	 * 
	 * @return the occupied time list
	 */
	public ArrayList<Long > getOccupiedTimeList() {
		// Created in the constructor, so it is never null; it is empty when the response held no
		// OccupiedTime.
		return occupiedTimeList;

	}
	
	/**
	 * Null unless the response contained an ErrorDescription.
	 */
	public MyMeeting getErrorResponse(){
		return myMeetings;
		
	}
	/**
	 * Instantiates a new occupied time slots parser.
	 */
	public OccupiedTimeSlotsParser() {
		super();
		occupiedTimeList = new ArrayList<Long>();

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("OccupiedTime")) {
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

		if (qName.equalsIgnoreCase("OccupiedTime")) {
			// Values are added in document order and duplicates are kept; the text must be digits
			// only, and surrounding whitespace makes parseLong throw.
			occupiedTimeList.add(Long.parseLong(tmpVal.toString()));
		}
		if (qName.equalsIgnoreCase("ErrorDescription")) {
	
			myMeetings = new MyMeeting();
			myMeetings.setResponseStatus(tmpVal.toString());
			

		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {

		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}

	}

}
