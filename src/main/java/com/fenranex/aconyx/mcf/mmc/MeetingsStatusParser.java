package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class MeetingsStatusParser. Class for getting the status of the meeting
 * ( The Success or Failure Status )
 */
public class MeetingsStatusParser extends DefaultHandler {

	/** The meeting impl. */
	private MyMeeting meetingImpl;// the parsed meeting

	/** The status. */
	private String status; // status of the meeting

	/** The tmp val. */
	private StringBuilder tmpVal; // temporary string builder

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public String getStatus() {

		// Null when no Status element was parsed; the text is returned raw, whitespace included.
		return status;

	}

	/**
	 * Gets the response.
	 * 
	 * @return the parsed meeting, null when the reply held neither MeetingStatus nor ErrorDescription
	 */
	public MyMeeting getResponse() {
		return meetingImpl;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("MeetingStatus")) {
			meetingImpl = new MyMeeting();
		}

		if (qName.equalsIgnoreCase("Status")) {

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

		if (qName.equalsIgnoreCase("Status")) {

			status = tmpVal.toString(); // got the status
		}
		if (qName.equalsIgnoreCase("ErrorDescription")) {
			// An error description replaces any earlier meeting with one that carries only the
			// response status.
			meetingImpl = new MyMeeting();

			meetingImpl.setResponseStatus(tmpVal.toString());
		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {

		// Only text inside Status or ErrorDescription matters; each of these elements resets the
		// buffer when it starts.
		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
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
