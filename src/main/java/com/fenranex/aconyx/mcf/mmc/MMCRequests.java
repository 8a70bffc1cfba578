/*
 * Builds the XML request bodies sent to a conference-management server, one static method per
 * operation, each returning one document assembled by string concatenation. Every string value
 * except the key in getPCRRequest passes through escapeXml first, so markup characters in user
 * input become entities rather than tags. The methods share no state, so they can be called in any
 * order and from any thread. Some builders always write every element, while the delete and
 * reschedule builders leave out an element whose argument is null. Booleans become fixed words
 * such as yes or no and Enable or Disable.
 */
package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

public class MMCRequests {

	/**
	 * Builds a LoginRequest. For example, (ann, pw, true) gives
	 * <LoginRequest><UserName>ann</UserName><Password>pw</Password><Encrypted>yes</Encrypted></LoginRequest>,
	 * and false writes no instead of yes.
	 */
	public static String getAuthenticateRequest(String username,
			String password, boolean isEncrypted) {
		StringBuilder templateText = new StringBuilder();
		templateText.append("<LoginRequest>");
		templateText.append("<UserName>");
		templateText.append(escapeXml(username));
		templateText.append("</UserName>");
		templateText.append("<Password>");
		templateText.append(escapeXml(password));
		templateText.append("</Password>");
		templateText.append("<Encrypted>");
		if (isEncrypted) {
			templateText.append("yes");
		} else {
			templateText.append("no");
		}
		templateText.append("</Encrypted>");
		templateText.append("</LoginRequest>");
		return templateText.toString();
	}

	/**
	 * Builds a MeetNowRequest whose children come in a fixed order: key, title, agenda, type,
	 * control, duration, mail flag, invitees, participants. The duration is written as a plain
	 * decimal with no conversion, so 30 becomes <DurationInMinutes>30</DurationInMinutes>.
	 */
	public static String getMeetNowRequest(String authKey, String confName,
			String agenda, int duration, boolean mailViaOutlook,
			String confType, String confControl,
			ArrayList<String> umcParticipants, ArrayList<String> invitees) {
		StringBuilder templateText = new StringBuilder();

		templateText.append("<MeetNowRequest>");
		templateText.append("<AuthKey>");
		templateText.append(escapeXml(authKey));
		templateText.append("</AuthKey>");

		templateText.append("<ConfTitle>");
		templateText.append(escapeXml(confName));
		templateText.append("</ConfTitle>");

		templateText.append("<ConfAgenda>");
		templateText.append(escapeXml(agenda));
		templateText.append("</ConfAgenda>");

		templateText.append("<ConfType>");
		templateText.append(escapeXml(confType));
		templateText.append("</ConfType>");

		templateText.append("<ConfControl>");
		templateText.append(escapeXml(confControl));
		templateText.append("</ConfControl>");

		templateText.append("<DurationInMinutes>");
		templateText.append(duration);
		templateText.append("</DurationInMinutes>");

		templateText.append("<MailViaOutlook>");
		if (mailViaOutlook) {
			templateText.append("Enable");
		} else {
			templateText.append("Disable");
		}
		templateText.append("</MailViaOutlook>");

		// Invitees list handling...
		templateText.append("<Invitees>");
		for (String invitee : invitees) {
			// Null and empty entries are skipped, so a list of ann, an empty string and null
			// yields a single Invitee element. Comparing with equalsIgnoreCase against the empty
			// string only tests for emptiness.
			if (invitee != null && !invitee.equalsIgnoreCase("")) {
				templateText.append("<Invitee>");
				templateText.append(escapeXml(invitee));
				templateText.append("</Invitee>");
			}
		}
		templateText.append("</Invitees>");

		// participants...
		templateText.append("<UMCParticipants>");
		// A null participant list still produces an empty UMCParticipants element. Entries are not
		// filtered, so a null entry becomes the text null, because escapeXml returns null and
		// append writes it as that word.
		if (umcParticipants != null) {
			for (String participant : umcParticipants) {
				templateText.append("<UMCParticipant>");
				templateText.append(escapeXml(participant));
				templateText.append("</UMCParticipant>");
			}
		}
		templateText.append("</UMCParticipants>");

		templateText.append("</MeetNowRequest>");
		return templateText.toString();
	}

	/**
	 * Builds a Schedule request. Unlike getRescheduleRequest, every scalar field is written even
	 * when its argument is null, and the end date and time come after the participants rather than
	 * beside the start values.
	 */
	public static String getScheduleMeetingRequest(String authKey,
			String confName, String agenda, String startDate, String startTime,
			String endDate, String endTime, String timezone,
			boolean mailViaOutlook, String confType, String confControl,
			ArrayList<String> umcParticipants, ArrayList<String> invitees,
			int reminderTime, String recurEndDate, String recurType,
			int recurCount) {
		StringBuilder templateText = new StringBuilder();

		templateText.append("<Schedule>");

		templateText.append("<AuthKey>");
		templateText.append(escapeXml(authKey));
		templateText.append("</AuthKey>");

		templateText.append("<ConfTitle>");
		templateText.append(escapeXml(confName));
		templateText.append("</ConfTitle>");

		templateText.append("<ConfAgenda>");
		templateText.append(escapeXml(agenda));
		templateText.append("</ConfAgenda>");

		templateText.append("<StartDate>");
		templateText.append(escapeXml(startDate));
		templateText.append("</StartDate>");

		templateText.append("<StartTime>");
		templateText.append(escapeXml(startTime));
		templateText.append("</StartTime>");

		templateText.append("<TimeZone>");
		templateText.append(escapeXml(timezone));
		templateText.append("</TimeZone>");

		templateText.append("<ConfType>");
		templateText.append(escapeXml(confType));
		templateText.append("</ConfType>");

		templateText.append("<ConfControl>");
		templateText.append(escapeXml(confControl));
		templateText.append("</ConfControl>");

		// Invitees list handling...
		templateText.append("<Invitees>");
		for (String invitee : invitees) {
			if (invitee != null && !invitee.equalsIgnoreCase("")) {
				templateText.append("<Invitee>");
				templateText.append(escapeXml(invitee));
				templateText.append("</Invitee>");
			}
		}
		templateText.append("</Invitees>");

		// The reminder time is written as given, including zero or a negative number.
		templateText.append("<Alert>");
		templateText.append(reminderTime);
		templateText.append("</Alert>");

		// participants...
		templateText.append("<UMCParticipants>");
		if (umcParticipants != null) {
			for (String participant : umcParticipants) {
				templateText.append("<UMCParticipant>");
				templateText.append(escapeXml(participant));
				templateText.append("</UMCParticipant>");
			}
		}
		templateText.append("</UMCParticipants>");

		templateText.append("<EndDate>");
		templateText.append(escapeXml(endDate));
		templateText.append("</EndDate>");

		templateText.append("<EndTime>");
		templateText.append(escapeXml(endTime));
		templateText.append("</EndTime>");

		templateText.append("<MailViaOutlook>");
		if (mailViaOutlook) {
			templateText.append("Enable");
		} else {
			templateText.append("Disable");
		}
		templateText.append("</MailViaOutlook>");

		// Recurrence settings...
		templateText.append("<Recurrence>");
		// The recurrence children are written only when recurType has non-blank text; otherwise an
		// empty Recurrence element is still sent. Inside, the end date appears when it is non-null
		// and the count only when it is positive. For example, a pattern P with a null end date
		// and a count of 0 gives just <Pattern>P</Pattern>.
		if (recurType != null && !recurType.trim().isEmpty()) {
			if (recurType != null) {
				templateText.append("<Pattern>");
				templateText.append(escapeXml(recurType));
				templateText.append("</Pattern>");
			}
			if (recurEndDate != null) {
				templateText.append("<EndDate>");
				templateText.append(escapeXml(recurEndDate));
				templateText.append("</EndDate>");
			}
			if (recurCount > 0) {
				templateText.append("<OccurrenceCount>");
				templateText.append(recurCount);
				templateText.append("</OccurrenceCount>");
			}
		}

		templateText.append("</Recurrence>");

		templateText.append("</Schedule>");

		return templateText.toString();
	}

	/**
	 * Builds a DateListRequest. The literal spaces after the root start tag and after its end tag
	 * become whitespace text in the request.
	 */
	public static String prepareDateParseString(String userName, String month) {
		return "<DateListRequest> <AconyxUsername>" + escapeXml(userName)
				+ "</AconyxUsername><MONTH>" + escapeXml(month)
				+ "</MONTH></DateListRequest> ";
	}

	/**
	 * Builds a ConfListWithDate request for a date and time window. GetPartyConfList always holds
	 * the word true, since concatenating the boolean literal writes it as text.
	 */
	public static String getMeetingListRequest(String authKey, String startDate,
			String startTime, String endDate, String endTime, String timezone) {
		String meetingListRequest = "<ConfListWithDate>"
				+ "<AuthKey>"
				+ escapeXml(authKey)
				+ "</AuthKey>"
				+ "<StartDate>"
				+ escapeXml(startDate)
				+ "</StartDate>"
				+ "<StartTime>"
				+ escapeXml(startTime)
				+ "</StartTime>"
				+ "<EndDate>"
				+ escapeXml(endDate)
				+ "</EndDate>"
				+ "<EndTime>"
				+ escapeXml(endTime)
				+ "</EndTime>"
				+ "<TimeZone>"
				+ escapeXml(timezone)
				+ "</TimeZone>"
				+ "<GetPartyConfList>"
				+ true
				+ "</GetPartyConfList>"
				+ "</ConfListWithDate>";

		return meetingListRequest;
	}

	/**
	 * Builds a CancelConf request. AuthKey and ConfId are always written, while Date, Time and
	 * TimeZone each appear only when their argument is non-null. For example, null for all three
	 * sends just the key and the id.
	 */
	public static String getDeleteEventRequest(String authKey, String confId,
			String startDate, String startTime, String timezone) {
		StringBuilder templateText = new StringBuilder();
		templateText.append("<CancelConf>");

		templateText.append("<AuthKey>");
		templateText.append(escapeXml(authKey));
		templateText.append("</AuthKey>");

		templateText.append("<ConfId>");
		templateText.append(escapeXml(confId));
		templateText.append("</ConfId>");

		if (startDate != null) {
			templateText.append("<Date>");
			templateText.append(escapeXml(startDate));
			templateText.append("</Date>");
		}

		if (startTime != null) {
			templateText.append("<Time>");
			templateText.append(escapeXml(startTime));
			templateText.append("</Time>");
		}

		if (timezone != null) {
			templateText.append("<TimeZone>");
			templateText.append(escapeXml(timezone));
			templateText.append("</TimeZone>");
		}

		templateText.append("</CancelConf>");
		return templateText.toString();
	}

	/**
	 * Builds a Reschedule request where every conference field sits inside ConfInfo and is left
	 * out when null, so only the given fields are sent. For example, a call with only a new title,
	 * null lists and zeros writes ConfTitle and an empty Recurrence, and nothing else, under
	 * ConfInfo.
	 */
	public static String getRescheduleRequest(String authKey, String confId,
			String confName, String agenda, String startDateTime,
			String endDateTime, int reminderTime, String confType,
			String confControl, ArrayList<String> umcParticipants,
			ArrayList<String> invitees, String recurType, String recurEndDate,
			int recurCount) {
		StringBuilder templateText = new StringBuilder();

		templateText.append("<Reschedule>");

		templateText.append("<AuthKey>");
		templateText.append(escapeXml(authKey));
		templateText.append("</AuthKey>");

		templateText.append("<ConfId>");
		templateText.append(escapeXml(confId));
		templateText.append("</ConfId>");

		templateText.append("<ConfInfo>");

		if (confName != null) {
			templateText.append("<ConfTitle>");
			templateText.append(escapeXml(confName));
			templateText.append("</ConfTitle>");
		}

		if (agenda != null) {
			templateText.append("<ConfAgenda>");
			templateText.append(escapeXml(agenda));
			templateText.append("</ConfAgenda>");
		}

		if (startDateTime != null) {
			templateText.append("<StartDateTime>");
			templateText.append(escapeXml(startDateTime));
			templateText.append("</StartDateTime>");
		}

		if (endDateTime != null) {
			templateText.append("<EndDateTime>");
			templateText.append(escapeXml(endDateTime));
			templateText.append("</EndDateTime>");
		}

		// Here a null invitee list omits the Invitees element entirely, while an empty list still
		// writes an empty one.
		if (invitees != null) {
			templateText.append("<Invitees>");
			for (String invitee : invitees) {
				if (invitee != null && !invitee.equalsIgnoreCase("")) {
					templateText.append("<Invitee>");
					templateText.append(escapeXml(invitee));
					templateText.append("</Invitee>");
				}
			}
			templateText.append("</Invitees>");
		}

		// A reminder time of zero or less leaves out the Alert element.
		if (reminderTime > 0) {
			templateText.append("<Alert>");
			templateText.append(reminderTime);
			templateText.append("</Alert>");
		}

		if (umcParticipants != null) {
			templateText.append("<UMCParticipants>");
			for (String participant : umcParticipants) {
				templateText.append("<UMCParticipant>");
				templateText.append(escapeXml(participant));
				templateText.append("</UMCParticipant>");
			}
			templateText.append("</UMCParticipants>");
		}

		if (confType != null) {
			templateText.append("<ConfType>");
			templateText.append(escapeXml(confType));
			templateText.append("</ConfType>");
		}

		if (confControl != null) {
			templateText.append("<ConfControl>");
			templateText.append(escapeXml(confControl));
			templateText.append("</ConfControl>");
		}

		// Recurrence is always written, even when all three of its children are absent. Unlike
		// getScheduleMeetingRequest, each child depends only on its own argument, so an end date
		// or count can be sent without a pattern.
		templateText.append("<Recurrence>");

		if (recurType != null) {
			templateText.append("<Pattern>");
			templateText.append(escapeXml(recurType));
			templateText.append("</Pattern>");
		}

		if (recurEndDate != null) {
			templateText.append("<EndDate>");
			templateText.append(escapeXml(recurEndDate));
			templateText.append("</EndDate>");
		}

		if (recurCount > 0) {
			templateText.append("<OccurrenceCount>");
			templateText.append(recurCount);
			templateText.append("</OccurrenceCount>");
		}

		templateText.append("</Recurrence>");

		templateText.append("</ConfInfo>");

		templateText.append("</Reschedule>");

		return templateText.toString();
	}

	/**
	 * Returns a fragment of four sibling elements, the key, the user name, the conference id and
	 * the status, with no root element around them.
	 */
	public static String prepareMeetingStatusParseString(String authKey,
			String aconyxUserName, String conferenceId, String status) {
		return "<AuthKey>" + escapeXml(authKey) + "</AuthKey>" + "<AconyxUsername>"
				+ escapeXml(aconyxUserName) + "</AconyxUsername>" + "<ConferenceId>"
				+ escapeXml(conferenceId) + "</ConferenceId>" + "<Status>" + escapeXml(status)
				+ "</Status>";
	}

	public static String getSearchConferenceRequest(String authKey,
			String searchString, String timezone) {
		return "<SearchConferencesRequest>" + "<AuthKey>" + escapeXml(authKey)
				+ "</AuthKey>" + "<SearchText>" + escapeXml(searchString) + "</SearchText>"
				+ "<TimeZone>" + escapeXml(timezone) + "</TimeZone>"
				+ "</SearchConferencesRequest>";
	}

	/**
	 * Builds a PartyAuthenticationRequest from the conference id, its pin and the device name,
	 * with no auth key.
	 */
	public static String getJoinConferenceRequest(String confId, String confPin,
			String deviceName) {
		return "<PartyAuthenticationRequest>" + "<ConfId>" + escapeXml(confId)
				+ "</ConfId>" + "<Pin>" + escapeXml(confPin) + "</Pin>" + "<DeviceName>"
				+ escapeXml(deviceName) + "</DeviceName>"
				+ "</PartyAuthenticationRequest>";
	}

	/**
	 * Returns a URL query fragment rather than XML, so abc gives ?key=abc. The key is appended as
	 * given, without escaping.
	 */
	public static String getPCRRequest(String authkey) {
		StringBuilder lTemplateText = new StringBuilder();
		lTemplateText.append("?key=" + authkey);
		return lTemplateText.toString();
	}

	/**
	 * Carries the same three values as getJoinConferenceRequest, only under a
	 * ConferenceDetailsRequest root.
	 */
	public static String getCurrentConfDetailsRequest(String confId,
			String confPin, String deviceName) {
		return "<ConferenceDetailsRequest>" + "<ConfId>" + escapeXml(confId) + "</ConfId>"
				+ "<Pin>" + escapeXml(confPin) + "</Pin>" + "<DeviceName>" + escapeXml(deviceName)
				+ "</DeviceName>" + "</ConferenceDetailsRequest>";
	}

	public static String getDropConferenceRequest(String authKey, String confId) {
		return "<DropConference>" + "<AuthKey>" + escapeXml(authKey) + "</AuthKey>"
				+ "<ConfId>" + escapeXml(confId) + "</ConfId>" + "</DropConference>";
	}

	public static String getDropParticipantRequest(String authKey,
			String confId, String partcName) {
		return "<DropParty>" + "<AuthKey>" + escapeXml(authKey) + "</AuthKey>"
				+ "<ConfId>" + escapeXml(confId) + "</ConfId>" + "<ParticipantName>"
				+ escapeXml(partcName) + "</ParticipantName>" + "</DropParty>";
	}

	/**
	 * The state is nested as SpeakState then StateValue inside SpeakStatus.
	 */
	public static String getspeakParticipantRequest(String authKey,
			String confId, String partcName, String stateVal) {
		return "<SpeakStatus>" + "<AuthKey>" + escapeXml(authKey) + "</AuthKey>"
				+ "<ConfId>" + escapeXml(confId) + "</ConfId>" + "<ParticipantName>"
				+ escapeXml(partcName) + "</ParticipantName>" + "<SpeakState>"
				+ "<StateValue>" + escapeXml(stateVal) + "</StateValue>" + "</SpeakState>"
				+ "</SpeakStatus>";
	}

	/**
	 * The state is nested as ListenState then StateValue, the same StateValue name that
	 * ListenParticipantParser reads back from the response.
	 */
	public static String getlistenParticipantRequest(String authKey,
			String confId, String partcName, String stateVal) {
		return "<ListenStatus>" + "<AuthKey>" + escapeXml(authKey) + "</AuthKey>"
				+ "<ConfId>" + escapeXml(confId) + "</ConfId>" + "<ParticipantName>"
				+ escapeXml(partcName) + "</ParticipantName>" + "<ListenState>"
				+ "<StateValue>" + escapeXml(stateVal) + "</StateValue>" + "</ListenState>"
				+ "</ListenStatus>";
	}

	/*
	 * addDialoutPartyRequest - Adds a new dialout party to the conference
	 */
	public static String addDialoutPartyRequest(String confId, String pin,
			String partcName, String sipUri, String phoneNum) {
		// removing '<' and '>' from sip uri if present as its not required
		sipUri = sipUri.replaceAll("<", "");
		sipUri = sipUri.replaceAll(">", "");
		// The angle brackets are removed before escaping, so <sip:x> is sent as sip:x rather than
		// as &lt;sip:x&gt;. A null sipUri throws NullPointerException at the first replaceAll,
		// before any element is built.
		return "<AddDialoutPartyRequest>" + "<ConfId>" + escapeXml(confId) + "</ConfId>"
				+ "<Pin>" + escapeXml(pin) + "</Pin>" + "<ParticipantName>" + escapeXml(partcName)
				+ "</ParticipantName>" + "<SipUriName>" + escapeXml(sipUri)
				+ "</SipUriName>" + "<PhoneNumber>" + escapeXml(phoneNum)
				+ "</PhoneNumber>" + "</AddDialoutPartyRequest>";
	}

	/*
	 * deleteDialoutPartyRequest - Deletes a dialout party from the conference
	 */
	public static String deleteDialoutPartyRequest(String confId, String pin,
			String sipUri) {
		// Identifies the party by conference id, pin and sip URI only; no participant name or
		// phone number is sent.
		return "<DeleteDialoutPartyRequest>" + "<ConfId>" + escapeXml(confId)
				+ "</ConfId>" + "<Pin>" + escapeXml(pin) + "</Pin>" + "<SipUriName>"
				+ escapeXml(sipUri) + "</SipUriName>" + "</DeleteDialoutPartyRequest>";
	}

	public static String prepareRecUpdateRequest(String authKey,
			String confId, String currDate, String currTime, String newDate,
			String newTime, String timezone) {

		// Sends both the current and the new date and time as four separate Date and Time
		// elements, with a single TimeZone shared by both pairs. The end tag is appended in a
		// second step, which gives the same text as one concatenation.
		String request = "<UpdateRecurringInstanceRequest>" + "<AuthKey>"
				+ escapeXml(authKey) + "</AuthKey>" + "<ConfId>" + escapeXml(confId) + "</ConfId>"
				+ "<CurrentDate>" + escapeXml(currDate) + "</CurrentDate>"
				+ "<CurrentTime>" + escapeXml(currTime) + "</CurrentTime>" + "<NewDate>"
				+ escapeXml(newDate) + "</NewDate>" + "<NewTime>" + escapeXml(newTime) + "</NewTime>"
				+ "<TimeZone>" + escapeXml(timezone) + "</TimeZone>";
		request = request + "</UpdateRecurringInstanceRequest>";

		return request;
	}

	public static String getOccupiedTimesRequest(String authKey, String startDate) {
		return "<OccupiedTimesRequest>" + "<AuthKey>" + escapeXml(authKey) + "</AuthKey>"
				+ "<UserName>" + escapeXml(startDate) + "</UserName>"
				+ "</OccupiedTimesRequest>";
	}

	/**
	 * Escapes the five XML special characters, e.g. a<b & c becomes a&lt;b &amp; c. Null returns
	 * null, which StringBuilder.append and string concatenation write as the four letters null.
	 * The buffer starts at the input length and grows as entities lengthen the text.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
