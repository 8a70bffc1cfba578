package com.fenranex.aconyx.mcf.mmc;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsAdapter.ConferenceType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class MMCAuthenticateParser. Reads the login response of the meeting server: the session
 * key and the user's profile (name, conference type, mobile template, logo and phone number), or
 * the error description of a failed login.
 */
public class MMCAuthenticateParser extends DefaultHandler {

	/** The session key, null when the login failed. */
	private String authKey;

	private String firstName;
	private String lastName;

	/** Conference type the user may create; video unless the server says audio only. */
	private ConferenceType confType = ConferenceType.VIDEOCONFERENCE;

	private int mobileTemplate = -1;
	private String logoUrl;
	private String phNumber;
	private String errorDescription;

	/** The tmp val. */
	private StringBuilder tmpVal;

	public String getAuthKey() {
		return authKey;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public ConferenceType getConfType() {
		return confType;
	}

	public int getMobileTemplate() {
		return mobileTemplate;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getPhNumber() {
		return phNumber;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("AuthKey")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("FirstName")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("LastName")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("ConfType")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("MobileTemplate")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("LogoUrl")) {
			tmpVal = new StringBuilder();
		}
		if (qName.equalsIgnoreCase("PhoneNumber")) {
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

		if (qName.equalsIgnoreCase("AuthKey")) {
			authKey = tmpVal.toString();
		}
		if (qName.equalsIgnoreCase("FirstName")) {
			firstName = tmpVal.toString();
		}
		if (qName.equalsIgnoreCase("LastName")) {
			lastName = tmpVal.toString();
		}
		if (qName.equalsIgnoreCase("ConfType")) {
			// The same labels as in the meeting lists: "Audio Only" or "Audio/Video".
			String type = tmpVal.toString().trim();
			if (type.equalsIgnoreCase("Audio Only")
					|| type.equalsIgnoreCase(ConferenceType.AUDIOCONFERENCE.name())) {
				confType = ConferenceType.AUDIOCONFERENCE;
			} else {
				confType = ConferenceType.VIDEOCONFERENCE;
			}
		}
		if (qName.equalsIgnoreCase("MobileTemplate")) {
			try {
				mobileTemplate = Integer.valueOf(tmpVal.toString().trim());
			} catch (NumberFormatException e) {
				LogAdapter.trace("Could not parse mobile template", e);
			}
		}
		if (qName.equalsIgnoreCase("LogoUrl")) {
			logoUrl = tmpVal.toString();
		}
		if (qName.equalsIgnoreCase("PhoneNumber")) {
			phNumber = tmpVal.toString();
		}
		if (qName.equalsIgnoreCase("ErrorDescription")) {
			errorDescription = tmpVal.toString();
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
