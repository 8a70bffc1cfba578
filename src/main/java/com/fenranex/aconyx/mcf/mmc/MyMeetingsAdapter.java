/*
 * Wraps an XML-over-HTTP meeting service. Each public call builds a request body with MMCRequests,
 * sends it through a NetworkAdapter to the configured server base plus a fixed path, and runs the
 * reply through a SAX handler with Xml.parse, returning a MyMeeting, ConferenceDetails,
 * MCFResponse or list. One process-wide instance holds the server base, the stored credentials and
 * a cached session key that most calls send. When that key is null, those calls first run
 * authenticate with the stored credentials and keep the result. A reply whose status starts with
 * "Invalid key" clears the key so the next call logs in again, and most failures come back as
 * status text starting with "Error:" rather than as exceptions.
 */
package com.fenranex.aconyx.mcf.mmc;

import android.util.Xml;

import com.fenranex.aconyx.mcf.helper.MCFResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.network.NetworkResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Only getInstance and clearInstance are synchronized; the request methods read and write the
 * cached key and the profile fields without any locking.
 */
public class MyMeetingsAdapter {
	/**
	 * Like every path constant below, this is concatenated directly onto mMMCServer, so the base
	 * is expected without a trailing slash; a base ending in "/" would produce a double slash
	 * before "mmc".
	 */
	public static final String AUTHENTICATE_URL = "/mmc/v1/login";

	/**
	 * Filled by authenticate from the login reply and handed out unchanged by getLogoUrl.
	 */
	private String mLogoUrl;

	/**
	 * Set from the login reply in authenticate; deleteConference turns it into the label it puts
	 * on the returned meeting.
	 */
	public enum ConferenceType {
		AUDIOCONFERENCE, VIDEOCONFERENCE
	};

	public enum ConferenceControl {
		OWNERDISCONNECT,
		LASTPARTICIPANT,
		DURATIONEXPIRED
	};

	private static final String TAG = "MyMeetingsAdapter";

	/**
	 * Passed to every NetworkAdapter this class creates, both the shared one and the ones built
	 * per call, so all requests use the same limit.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Selector passed as the last argument of executeXMLRequest. GET_REQUEST_TYPE is used by
	 * permanentConference, getMeetingStatus and fetchMeetingDateList, and POST_REQUEST_TYPE by
	 * every other request here.
	 */
	private static final int GET_REQUEST_TYPE = 3;
	private static final int POST_REQUEST_TYPE = 2;

	public static final String MEET_NOW_URL = "/mmc/v1/meetnow";
	public static final String SCHEDULE_MEETING_URL = "/mmc/v1/schedule";
	public static final String SEARCH_MEETING_URL = "/mmc/v1/searchconferences";
	public static final String PARTY_AUTHENTICATION_URL = "/mmc/v1/partyauthentication";
	public static final String PCR_URL = "/mmc/v1/getPCRforOrganizer";
	public static final String CONF_LIST_URL = "/mmc/v1/conflistwithdate";
	public static final String DROP_CONF_URL = "/mmc/v1/dropconference";
	public static final String DROP_PARTICIPANT_URL = "/mmc/v1/dropparticipant";
	public static final String DELETE_MEETING_URL = "/mmc/v1/cancelconf";
	public static final String RESCHEDULE_MEETING_URL = "/mmc/v1/reschedule";
	public static final String UPDATE_REC_SINGLE_INSTANCE = "/mmc/v1/updaterecurringinstance";
	public static final String CURRENT_CONF_LIST_URL = "/mmc/v1/conferenceDetails";
	public static final String LISTEN_PARTICIPANT_URL = "/mmc/v1/listenpartcipant";
	public static final String SPEAK_PARTICIPANT_URL = "/mmc/v1/speakpartcipant";
	public static final String ADD_DIALOUT_PARTICIPANT = "/mmc/v1/addDialoutParticipant";
	public static final String DELETE_DIALOUT_PARTICIPANT = "/mmc/v1/deleteDialoutParticipant";
	public static final String MEETING_STATUS_URL = "/mmc/v1/futureconfList";
	public static final String OCCUPIED_LIST_OF_TIMESLOT_URL = "/mmc/v1/getOccupiedTimesOfUser";
	// constants
	public static final int ERROR_SERVER_REQUEST_FAIL = 111;

	public static final int CONFERENCE_STATUS_SCHEDULED = 0;
	public static final int CONFERENCE_STATUS_ONGOING = 1;
	public static final int CONFERENCE_STATUS_DONE = 2;
	public static final int CONFERENCE_STATUS_EXPIRED = 3;
	public static final int CONFERENCE_STATUS_READY = 4;
	public static final int PCR_CONFERENCE_STATUS = 5;


	// meeting flags
	public static final int SCHEDULE_MEETING_FLAG = 0;
	public static final int INSTANT_MEETING_FLAG = 1;
	public static final int PCR_MEETING_FLAG = 2;

	public static final int MEETING_TYPE_INSTANT = 1;
	public static final int MEETING_TYPE_FUTURE = 2;
	public static final int MEETING_TYPE_DELETE = 3;
	public static final int MEETING_TYPE_RESCHEDULED = 4;
	public static final int MEETING_TYPE_PATIENT_APPOINTMENT_TO_DOCTOR = 5;

	public static final int MEETNOW_DEFAULT_DURATION_MINUTES = 30;

	/**
	 * short recurrence pattern codes used in requests
	 */
	public static final String RECURRING_PATTERN_DAILY = "D";
	public static final String RECURRING_PATTERN_WEEKLY = "W";
	public static final String RECURRING_PATTERN_WEEK_DAYS = "WD";

	public static final String NON_RECURRING_PATTERN = "Non Recurring";

	// singleton instance
	private static MyMeetingsAdapter sMyMeetingsAdapterInstance = null;
	/**
	 * Stored user name used for every implicit login; fetchMeetingDateList and getMeetingStatus
	 * also send it in their request bodies.
	 */
	private String mAppUser = null;
	/**
	 * Stored password, sent only through the implicit authenticate calls.
	 */
	private String mPassword = null;
	/**
	 * Server base that every path constant is appended to. Only authenticate and
	 * fetchCurrentConfDetails check it for null or empty before building a URL.
	 */
	private String mMMCServer = null;
	/**
	 * Cached session key. Null means the next keyed call must log in first. It is written only
	 * from a successful authenticate result and set back to null whenever a reply status starts
	 * with "Invalid key".
	 */
	private String mAuthKey = null;
	private String mFirstName = null;
	private String mLastName = null;
	/**
	 * Stays -1 until a login reply supplies a value through the parser.
	 */
	private int mMobileTemplate = -1;
	private String mPhNumber = null;

	/**
	 * Public and mutable. It starts as VIDEOCONFERENCE and is overwritten by each authenticate
	 * call with whatever the login parser reports.
	 */
	public ConferenceType mConfType = ConferenceType.VIDEOCONFERENCE;
	private boolean mOutlookEnable = false;

	/**
	 * Shared adapter used by meetNowConference, permanentConference, the drop, speak and listen
	 * calls and both dial-out calls; the other requests each build a fresh NetworkAdapter with the
	 * same timeout.
	 */
	final private NetworkAdapter mNetworkAdapter;

	// get singleton instance of the class
	public static synchronized MyMeetingsAdapter getInstance(String mmcServer, String appUser,
			String password, boolean outlookEnable) {
		if (sMyMeetingsAdapterInstance == null) {
			sMyMeetingsAdapterInstance = new MyMeetingsAdapter(mmcServer, appUser, password,
					outlookEnable);
		}
		return sMyMeetingsAdapterInstance;

	}

	/**
	 * Drops the shared instance, and with it the cached key and profile, so the next getInstance
	 * builds a new one from its arguments.
	 */
	public static synchronized void clearInstance() {
		sMyMeetingsAdapterInstance = null;
	}

	/**
	 * Only stores its inputs and creates the shared network adapter; no request is made until a
	 * method is called.
	 */
	private MyMeetingsAdapter(String mmcServer, String appUser, String password,
			boolean outlookEnable) {
		mMMCServer = mmcServer;
		mAppUser = appUser;
		mPassword = password;
		mOutlookEnable = outlookEnable;
		mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
	}

	/**
	 * Logs in with the given credentials, which may differ from the stored ones, and returns
	 * either the session key or a message starting with "Error:". Every path returns a non-null
	 * string. Only a successful login writes the field mAuthKey, so a failed attempt leaves any
	 * earlier key in place. The name, conference type, template, logo and phone fields are
	 * overwritten from the parser whether or not a key came back.
	 */
	public String authenticate(String userName, String password, boolean fbConnectFlag)
			throws MyMeetingsException {
		if ((mMMCServer != null) && (!mMMCServer.equalsIgnoreCase(""))) {
			// This local shadows the field of the same name; the field itself changes only in the
			// success branch below.
			String mAuthKey = null;

			try {
				String postBody = MMCRequests.getAuthenticateRequest(userName, password,
						fbConnectFlag);

				String xmlOutput = mNetworkAdapter.executeXMLRequest(mMMCServer
						+ AUTHENTICATE_URL, postBody, POST_REQUEST_TYPE);

				MMCAuthenticateParser mmcAuthParser = new MMCAuthenticateParser();
				Xml.parse(xmlOutput, mmcAuthParser);
				mAuthKey = mmcAuthParser.getAuthKey();
				mFirstName = mmcAuthParser.getFirstName();
				mLastName = mmcAuthParser.getLastName();
				mConfType = mmcAuthParser.getConfType();
				mMobileTemplate = mmcAuthParser.getMobileTemplate();
				mLogoUrl = mmcAuthParser.getLogoUrl();
				mPhNumber = mmcAuthParser.getPhNumber();

				// The parser found no key, so its error description becomes the result: a
				// description D yields "Error: D", which callers recognise by the prefix.
				if (mAuthKey == null) {
					String errDesc = mmcAuthParser.getErrorDescription();
					mAuthKey = "Error: " + errDesc;
				} else {
					this.mAuthKey = mAuthKey;
				}

			} catch (NetworkException e) {
				// A network failure yields "Error: " followed by the adapter's error code value,
				// and the same value is logged.
				mAuthKey = "Error: " + e.getNwErrorCode().getValue();
				LogAdapter.error("authenticate", e.getNwErrorCode().getValue());
			} catch (SAXException e) {
				// A malformed reply yields a fixed message instead of a partly filled key.
				mAuthKey = "Error: Response parsing failed";
				LogAdapter.error("authenticate", "PARSE_EXCEPTION");
			}

			// The configured-server path ends here; the message below is returned only when no
			// server base is set.
			return mAuthKey;
		}

		return "Error: MMC server url is not configured.";
	}

	/**
	 * Starts an immediate conference. If no key is cached it logs in with the stored credentials
	 * first, and a failed login returns a MyMeeting whose status holds the login error, without
	 * any request being sent. The reply is parsed by MeetNowConfParser, and an "Invalid key"
	 * status clears the key without retrying, leaving the retry to the caller's next call.
	 */
	public MyMeeting meetNowConference(String agenda, String bodyWithJoinUrl, int duration,
			String impact, String location, ArrayList<String> attendeeList,
			ArrayList<String> dialoutNumbers) throws MyMeetingsException {
		MyMeeting response = new MyMeeting();
		// The empty branch means a cached key is used as is; only a null key leads to a login.
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			// A login counts as successful only when the result lacks the "Error:" prefix that
			// authenticate puts on every failure.
			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				// The login error text goes back as the response status, for example "Error:
				// Response parsing failed" when the login reply could not be parsed.
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			String postBody = MMCRequests.getMeetNowRequest(this.mAuthKey, agenda, bodyWithJoinUrl,
					duration, this.mOutlookEnable, impact, location, attendeeList, dialoutNumbers);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ MEET_NOW_URL, postBody, POST_REQUEST_TYPE);

			MeetNowConfParser meetNowConfParser = new MeetNowConfParser();
			Xml.parse(xmlOutput, meetNowConfParser);
			response = meetNowConfParser.getResponse();
			// The caller's impact value is copied onto the meeting only when the server returned a
			// conference id, so failure replies keep just their parsed status.
			if (response.getConferenceId() != null) {
				response.setConferenceType(impact);
			}
			// Clearing the key here makes the next keyed call log in again before sending.
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			// Both failures happen before response is replaced by the parsed one, so the status
			// lands on the empty MyMeeting created at the top.
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("meetNowConference", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("meetNowConference", "PARSE_EXCEPTION");
		}

		return response;
	}

	/**
	 * Creates a future, optionally recurring, conference using the same lazy login, impact copy
	 * and key reset as meetNowConference, but through a fresh NetworkAdapter. Network and parse
	 * failures are caught and returned as status text.
	 */
	public MyMeeting scheduleConference(String agenda, String bodyWithJoinUrl, String startDate,
			String scheduleType, String startTime, String endTime, String timeZone,
			String impact, String location, ArrayList<String> attendeesAccount,
			ArrayList<String> dialoutNumbers, int durationMinutes, String recurrencePattern,
			String recurrenceEndDate, int occurrance) throws NetworkException, MyMeetingsException {
		MyMeeting response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			// The request builder takes recurrenceEndDate before recurrencePattern, the reverse of
			// this method's own parameter order, so keep the two in this order when editing the
			// call.
			String postBody = MMCRequests.getScheduleMeetingRequest(this.mAuthKey, agenda,
					bodyWithJoinUrl, startDate, scheduleType, startTime, endTime, timeZone,
					this.mOutlookEnable, impact, location, attendeesAccount, dialoutNumbers,
					durationMinutes, recurrenceEndDate, recurrencePattern, occurrance);

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + SCHEDULE_MEETING_URL, postBody, POST_REQUEST_TYPE);

			ScheduleConfParser scheduleConfParser = new ScheduleConfParser();
			Xml.parse(xmlOutput, scheduleConfParser);
			response = scheduleConfParser.getResponse();
			if (response.getConferenceId() != null) {
				response.setConferenceType(impact);
			}
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("scheduleConference", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("scheduleConference", "PARSE_EXCEPTION");
		}

		return response;
	}

	/**
	 * Lists meetings in a time range. A failed login returns a one-element list holding only the
	 * error status. A MyMeetingsException from the login is printed and the request still goes out
	 * with whatever key is cached. When the request or parsing fails, the list stays null and null
	 * is returned.
	 */
	public ArrayList<MyMeeting> fetchMeetings(String startTime, String endTime, String isHomeTz,
			String includeRecurrencingFlag, String mobileTemplate) {
		MyMeeting response = new MyMeeting();
		ArrayList<MyMeeting> meetingsArray = null;
		if (this.mAuthKey != null) {
		} else {
			try {
				String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);
				if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
					this.mAuthKey = mAuthKey;
				} else {
					response.setResponseStatus(mAuthKey);
					// Returning a list even for a login error lets callers read the status from
					// the first element instead of checking for an exception.
					meetingsArray = new ArrayList<MyMeeting>();
					meetingsArray.add(response);
					return meetingsArray;
				}
			} catch (MyMeetingsException e1) {
				e1.printStackTrace();
			}
		}

		try {
			String postBody = MMCRequests.getMeetingListRequest(this.mAuthKey, startTime, endTime,
					isHomeTz, includeRecurrencingFlag, mobileTemplate);

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + CONF_LIST_URL, postBody, POST_REQUEST_TYPE);

			MeetingsListParser meetingsListParser = new MeetingsListParser();
			Xml.parse(xmlOutput, meetingsListParser);
			meetingsArray = meetingsListParser.getResponse();

			// The first meeting whose status starts with "Invalid key" clears the cached key and
			// ends the scan; the list is still returned as parsed.
			for (MyMeeting normalMeeting : meetingsArray) {
				if ((normalMeeting.getResponseStatus() != null)
						&& (normalMeeting.getResponseStatus().startsWith("Invalid key"))) {
					this.mAuthKey = null;
					break;
				}
			}

		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("FetchMeetingsListTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("FetchMeetingsListTask", "PARSE_EXCEPTION");
		}

		return meetingsArray;
	}

	/**
	 * Searches meetings by text and returns their list. It follows fetchMeetings in every respect:
	 * a one-element error list after a failed login, null after a network or parse failure, and a
	 * key reset when any entry reports "Invalid key".
	 */
	public ArrayList<MyMeeting> searchMeetings(String searchText, String isRecFlagFroServer) {
		MyMeeting response = new MyMeeting();
		ArrayList<MyMeeting> meetingsArray = null;
		if (this.mAuthKey != null) {
		} else {
			try {
				String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);
				if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
					this.mAuthKey = mAuthKey;
				} else {
					response.setResponseStatus(mAuthKey);
					meetingsArray = new ArrayList<MyMeeting>();
					meetingsArray.add(response);
					return meetingsArray;
				}
			} catch (MyMeetingsException e1) {
				e1.printStackTrace(); // ignore it!
			}
		}
		try {
			String postBody = MMCRequests.getSearchConferenceRequest(this.mAuthKey, searchText,
					isRecFlagFroServer);

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + SEARCH_MEETING_URL, postBody, POST_REQUEST_TYPE);

			MeetingsListParser meetingsListParser = new MeetingsListParser();
			Xml.parse(xmlOutput, meetingsListParser);
			meetingsArray = meetingsListParser.getResponse();

			for (MyMeeting normalMeeting : meetingsArray) {
				if ((normalMeeting.getResponseStatus() != null)
						&& (normalMeeting.getResponseStatus().startsWith("Invalid key"))) {
					this.mAuthKey = null;
					break;
				}
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("SearchMeetingsTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("SearchMeetingsTask", "PARSE_EXCEPTION");
		}

		return meetingsArray;

	}

	/**
	 * Checks a conference id and pin with the server without any session key, so it never logs in
	 * and never touches mAuthKey. On failure the returned meeting carries only an "Error:" status.
	 */
	public MyMeeting joinConference(String confID, String pin, String confIdFrmScanOrUrl) {
		MyMeeting normalMeeting = new MyMeeting();
		try {
			String postBody = MMCRequests.getJoinConferenceRequest(confID, pin, confIdFrmScanOrUrl);

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + PARTY_AUTHENTICATION_URL, postBody, POST_REQUEST_TYPE);

			JoinConferenceParser checkConfresponse = new JoinConferenceParser();
			Xml.parse(xmlOutput, checkConfresponse);
			normalMeeting = checkConfresponse.getResponse();
		} catch (NetworkException e) {
			normalMeeting.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("JoinConferenceTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			normalMeeting.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("JoinConferenceTask", "PARSE_EXCEPTION");
		}

		return normalMeeting;
	}

	/**
	 * Fetches the organizer's permanent conference with the same lazy login as meetNowConference.
	 */
	public MyMeeting permanentConference() throws MyMeetingsException {
		MyMeeting response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}

		try {
			// The built string is both appended to the URL after PCR_URL and passed as the request
			// body of this GET call.
			String getData = MMCRequests.getPCRRequest(this.mAuthKey);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer + PCR_URL
					+ getData, getData, GET_REQUEST_TYPE);

			PCRParser pcrParser = new PCRParser();
			Xml.parse(xmlOutput, pcrParser);
			response = pcrParser.getResponse();
			// This is the only keyed call here that also checks the parsed response for null
			// before reading its status.
			if ((response != null) && (response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("permanentConference", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("permanentConference", "PARSE_EXCEPTION");
		}

		return response;
	}

	/**
	 * Cancels a meeting and optionally has the server send mail, with the same lazy login and key
	 * reset as meetNowConference.
	 */
	public MyMeeting deleteConference(String meetingID, String organizerEmail, String agenda,
			String sendEmailFlag) throws NetworkException, MyMeetingsException {
		MyMeeting response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}

		try {
			String postBody = MMCRequests.getDeleteEventRequest(this.mAuthKey, meetingID,
					organizerEmail, agenda, sendEmailFlag);
			LogAdapter.debug("MyMeetingsAdapter", "delete meeting Request");

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + DELETE_MEETING_URL, postBody, POST_REQUEST_TYPE);

			DeleteEventParser deleteEventParser = new DeleteEventParser();
			Xml.parse(xmlOutput, deleteEventParser);
			response = deleteEventParser.getResponse();

			// The label comes from the conference type of the last login rather than from any
			// argument: AUDIOCONFERENCE gives "Audio Only", and every other value, including the
			// default VIDEOCONFERENCE, gives "Audio/Video".
			if (response.getConferenceId() != null) {
				if (this.mConfType == ConferenceType.AUDIOCONFERENCE) {
					response.setConferenceType("Audio Only");
				} else {
					response.setConferenceType("Audio/Video");
				}
			}
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("deleteconference", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("deleteconference", "PARSE_EXCEPTION");
		}

		return response;

	}

	/**
	 * Moves an existing conference, reusing the schedule reply parser and the same login, impact
	 * and key-reset handling as scheduleConference. No end time or time zone is sent here; the
	 * length is given by durationMinutes.
	 */
	public MyMeeting rescheduleConference(String confId, String agenda, String startDate,
			String reScheduleType, String startTime, String impact, String location,
			ArrayList<String> attendeesAccount, ArrayList<String> dialoutNumbers,
			int durationMinutes, String recurrencePattern, String recurrenceEndDate, int occurrance)
			throws NetworkException, MyMeetingsException {
		MyMeeting response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			// Note the builder's argument order: durationMinutes comes right after startTime, and
			// recurrencePattern comes before recurrenceEndDate.
			String postBody = MMCRequests.getRescheduleRequest(this.mAuthKey, confId, agenda,
					startDate, reScheduleType, startTime, durationMinutes, impact, location,
					attendeesAccount, dialoutNumbers, recurrencePattern, recurrenceEndDate,
					occurrance);

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + RESCHEDULE_MEETING_URL, postBody, POST_REQUEST_TYPE);

			ScheduleConfParser scheduleConfParser = new ScheduleConfParser();
			Xml.parse(xmlOutput, scheduleConfParser);
			response = scheduleConfParser.getResponse();

			if (response.getConferenceId() != null) {
				response.setConferenceType(impact);
			}
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("rescheduleConference", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("rescheduleConference", "PARSE_EXCEPTION");
		}

		return response;

	}

	/**
	 * Changes a single occurrence of a recurring meeting, chosen by confID and occurrenceId, with
	 * the same lazy login and key reset as the other keyed calls.
	 */
	public MyMeeting updateRecMeeting(String confID, String occurrenceId, String agenda,
			String startDate, String startTime, String timeZone) throws NetworkException,
			MyMeetingsException {
		MyMeeting response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);
			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			String postBody = MMCRequests.prepareRecUpdateRequest(this.mAuthKey, confID,
					occurrenceId, agenda, startDate, startTime, timeZone);

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + UPDATE_REC_SINGLE_INSTANCE, postBody, POST_REQUEST_TYPE);

			UpdateRecSingleInstanceParser updateRecSingleInstanceParser = new UpdateRecSingleInstanceParser();
			Xml.parse(xmlOutput, updateRecSingleInstanceParser);
			response = updateRecSingleInstanceParser.getResponse();
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("updateRecMeeting", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("updateRecMeeting", "PARSE_EXCEPTION");
		}

		return response;
	}

	/**
	 * Reads the live details of a conference by organizer email and conference id, with the fixed
	 * client label "Android". No session key is sent and no login is attempted, yet an "Invalid
	 * key" status still clears the cached key. A null or empty server base short-circuits to an
	 * error status without any request.
	 */
	public ConferenceDetails fetchCurrentConfDetails(String organizerEmail, String conferenceID) {
		ConferenceDetails conferenceDetails;
		if ((this.mMMCServer != null) && (!this.mMMCServer.equalsIgnoreCase(""))) {
			try {
				String postBody = MMCRequests.getCurrentConfDetailsRequest(organizerEmail,
						conferenceID, "Android");

				String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
						this.mMMCServer + CURRENT_CONF_LIST_URL, postBody, POST_REQUEST_TYPE);

				CurrentConfParser currentConfParser = new CurrentConfParser();
				Xml.parse(xmlOutput, currentConfParser);
				conferenceDetails = currentConfParser.getResponse();
				if ((conferenceDetails.getResponseStatus() != null)
						&& (conferenceDetails.getResponseStatus().startsWith("Invalid key"))) {
					this.mAuthKey = null;
				}
			} catch (NetworkException e) {
				// Fresh objects are created in the failure branches because conferenceDetails has
				// no value until parsing succeeds.
				conferenceDetails = new ConferenceDetails();
				conferenceDetails.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
				LogAdapter.error("ConferenceDetailsTask", e.getNwErrorCode().getValue());
			} catch (SAXException e) {
				conferenceDetails = new ConferenceDetails();
				conferenceDetails.setResponseStatus("Error: Response parsing failed");
				LogAdapter.error("ConferenceDetailsTask", "PARSE_EXCEPTION");
			}
		} else {
			LogAdapter.debug("MyMeetingsAdapter", "fetchCurrentConfDetails: mmcServer is Null");
			conferenceDetails = new ConferenceDetails();
			conferenceDetails.setResponseStatus("Error:  mmcServer is Null");
		}
		return conferenceDetails;

	}

	/**
	 * Ends a whole conference. A MyMeetingsException from the implicit login is printed and the
	 * request still goes out, so it may be sent with a null key.
	 */
	public MyMeeting dropConference(String conferenceId) {
		MyMeeting response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			try {
				String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);
				if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
					this.mAuthKey = mAuthKey;
				} else {
					response.setResponseStatus(mAuthKey);
					return response;
				}
			} catch (MyMeetingsException e1) {
				e1.printStackTrace();
			}
		}
		try {
			String postBody = MMCRequests.getDropConferenceRequest(this.mAuthKey, conferenceId);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ DROP_CONF_URL, postBody, POST_REQUEST_TYPE);

			DropConferenceParser confParser = new DropConferenceParser();
			Xml.parse(xmlOutput, confParser);
			response = confParser.getDropConfResponse();
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("dropConferenceTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("dropConferenceTask", "PARSE_EXCEPTION");
		}

		return response;

	}

	/**
	 * Removes one participant and returns the parsed ConferenceDetails, with the same lazy login
	 * and key reset as the MyMeeting calls.
	 */
	public ConferenceDetails dropParticipant(String conferenceId, String participantId)
			throws MyMeetingsException {
		ConferenceDetails response = new ConferenceDetails();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			String postBody = MMCRequests.getDropParticipantRequest(this.mAuthKey, conferenceId,
					participantId);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ DROP_PARTICIPANT_URL, postBody, POST_REQUEST_TYPE);

			DropParticipantParser confParser = new DropParticipantParser();
			Xml.parse(xmlOutput, confParser);
			response = confParser.getDropParticipantResponse();
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("dropParticipantTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("dropParticipantTask", "PARSE_EXCEPTION");
		}

		return response;

	}

	/**
	 * Sends a participant speak change, with flag forwarded unchanged to the request builder.
	 * Login, parsing and key reset follow dropParticipant.
	 */
	public ConferenceDetails speakParticipant(String conferenceId, String participantId, String flag)
			throws MyMeetingsException {
		ConferenceDetails response = new ConferenceDetails();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			String postBody = MMCRequests.getspeakParticipantRequest(this.mAuthKey, conferenceId,
					participantId, flag);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ SPEAK_PARTICIPANT_URL, postBody, POST_REQUEST_TYPE);

			SpeakParticipantParser confParser = new SpeakParticipantParser();
			Xml.parse(xmlOutput, confParser);
			response = confParser.getSpeakParticipantResponse();
			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("speakParticipantTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("speakParticipantTask", "PARSE_EXCEPTION");
		}

		return response;

	}

	/**
	 * Sends a participant listen change, the counterpart of speakParticipant. Flag is forwarded as
	 * is, and the same login and key-reset rules apply.
	 */
	public ConferenceDetails listenParticipant(String conferenceId, String participantId,
			String flag) throws MyMeetingsException {
		ConferenceDetails response = new ConferenceDetails();
		if (this.mAuthKey != null) {
		} else {
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return response;
			}
		}
		try {
			String postBody = MMCRequests.getlistenParticipantRequest(this.mAuthKey, conferenceId,
					participantId, flag);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ LISTEN_PARTICIPANT_URL, postBody, POST_REQUEST_TYPE);

			ListenParticipantParser confParser = new ListenParticipantParser();
			Xml.parse(xmlOutput, confParser);
			response = confParser.getListenParticipantResponse();

			if ((response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				this.mAuthKey = null;
			}
		} catch (NetworkException e) {
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("listenParticipantTask", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("listenParticipantTask", "PARSE_EXCEPTION");
		}

		return response;

	}

	/**
	 * Adds a dial-out party without a session key. A non-empty success text from the parser gives
	 * code 200 with that text. Otherwise the code is 100 with the parser's error text, which may
	 * be null. Network and parse failures also give 100, with an "Error:" message.
	 */
	public MCFResponse addDialouParticipant(String confID, String displayName, String phoneNum,
			String location, String organiserEmailId) {
		MCFResponse mcfResponse = null;
		try {
			String postBody = MMCRequests.addDialoutPartyRequest(confID, displayName, phoneNum,
					location, organiserEmailId);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ ADD_DIALOUT_PARTICIPANT, postBody, POST_REQUEST_TYPE);

			AddDeleteDialoutPartyParser confParser = new AddDeleteDialoutPartyParser();
			Xml.parse(xmlOutput, confParser);

			String addResponse = confParser.getSuccessResponse();
			if ((addResponse != null) && (!addResponse.isEmpty())) {
				mcfResponse = new MCFResponse(200, addResponse);
			} else {
				addResponse = confParser.getErrorResponse();
				mcfResponse = new MCFResponse(100, addResponse);
			}

		} catch (NetworkException e) {

			mcfResponse = new MCFResponse(100, "Error: "
					+ e.getNwErrorCode().getValue());
			LogAdapter.error("addDialouParticipant", e.getNwErrorCode().getValue());

		} catch (SAXException e) {
			mcfResponse = new MCFResponse(100, "Error: Response parsing failed");
			LogAdapter.error("addDialouParticipant", "PARSE_EXCEPTION");
		}

		return mcfResponse;

	}

	/**
	 * Removes a dial-out number, using the same parser and the same 200 and 100 result rules as
	 * addDialouParticipant.
	 */
	public MCFResponse deleteDialoutParticipant(String confID, String dialoutNum,
			String organiserEmailId) {
		MCFResponse mcfResponse = null;
		try {
			String postBody = MMCRequests.deleteDialoutPartyRequest(confID, dialoutNum,
					organiserEmailId);

			String xmlOutput = this.mNetworkAdapter.executeXMLRequest(this.mMMCServer
					+ DELETE_DIALOUT_PARTICIPANT, postBody, POST_REQUEST_TYPE);

			AddDeleteDialoutPartyParser confParser = new AddDeleteDialoutPartyParser();
			Xml.parse(xmlOutput, confParser);

			String deleteResponse = confParser.getSuccessResponse();

			if ((deleteResponse != null) && (!deleteResponse.isEmpty())) {
				mcfResponse = new MCFResponse(200, deleteResponse);
			} else {
				deleteResponse = confParser.getErrorResponse();
				mcfResponse = new MCFResponse(100, deleteResponse);
			}

		} catch (NetworkException e) {

			mcfResponse = new MCFResponse(100, "Error: "
					+ e.getNwErrorCode().getValue());
			LogAdapter.error("deleteDialoutParticipant", e.getNwErrorCode().getValue());

		} catch (SAXException e) {
			mcfResponse = new MCFResponse(100, "Error: Response parsing failed");
			LogAdapter.error("deleteDialoutParticipant", "PARSE_EXCEPTION");
		}

		return mcfResponse;

	}

	/**
	 * Returns the status text of meetings between two times, or a login or request error message
	 * starting with "Error:". A MyMeetingsException from the implicit login is printed and the
	 * request continues.
	 */
	public String getMeetingStatus(String fromTime, String toTime) {
		MyMeeting response = null;
		response = new MyMeeting();
		if (this.mAuthKey != null) {
		} else {
			try {
				String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);

				if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
					this.mAuthKey = mAuthKey;
				} else {
					response.setResponseStatus(mAuthKey);
					return mAuthKey;
				}
			} catch (MyMeetingsException e2) {
				e2.printStackTrace();
			}
		}
		String result = null;
		String postBody;
		try {
			postBody = MMCRequests.prepareMeetingStatusParseString(this.mAuthKey, this.mAppUser,
					fromTime, toTime);

			// The key goes both in the request body and in a "key" query parameter on the URL.
			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + MEETING_STATUS_URL + "?key=" + this.mAuthKey, postBody,
					GET_REQUEST_TYPE);

			MeetingsStatusParser meetingStatusParser = new MeetingsStatusParser();
			Xml.parse(xmlOutput, meetingStatusParser);
			result = meetingStatusParser.getStatus();
			response = meetingStatusParser.getResponse();

			if ((response != null) && (response.getResponseStatus() != null)
					&& (response.getResponseStatus().startsWith("Invalid key"))) {
				// After an "Invalid key" reply the key is cleared and the method calls itself,
				// which logs in again before resending; the nested call's result replaces this
				// one.
				this.mAuthKey = null;
				result = getMeetingStatus(fromTime, toTime);
			}

		} catch (NetworkException e) {
			result = "Error: " + e.getNwErrorCode().getValue();
			response.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
			LogAdapter.error("getMeetingStatus", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			result = "Error: Response parsing failed";
			response.setResponseStatus("Error: Response parsing failed");
			LogAdapter.error("getMeetingStatus", "PARSE_EXCEPTION");
		}
		return result;

	}

	/**
	 * Fetches a list of meeting dates as long values for the stored user. If the body cannot be
	 * built, the error is traced and the request is still sent with a null body.
	 */
	public ArrayList<Long> fetchMeetingDateList(String isOutlook) {
		NetworkResponse netResponse = new NetworkResponse();
		ArrayList<Long> dateList = null;
		DateListParser dateListParser = null;
		String postBody = null;
		try {
			postBody = MMCRequests.prepareDateParseString(this.mAppUser, isOutlook);
		} catch (Exception e1) {
			LogAdapter.trace("MeetingsdateList.fetchMeetingDateList", e1);
		}

		try {
			// The list is created before the request, so each failure path returns an empty list
			// rather than null.
			dateList = new ArrayList<Long>();
			dateListParser = null;

			String xmlOutput = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					this.mMMCServer + MEET_NOW_URL, postBody, GET_REQUEST_TYPE);

			// parse the dates string

			dateListParser = new DateListParser();
			Xml.parse(xmlOutput, dateListParser);
			netResponse.setSuccessResponse(true);
		} catch (NetworkException e) {
			netResponse.setResponse(e.getNwErrorCode().getValue());
			netResponse.setSuccessResponse(false);
			LogAdapter.error("MeetingsdateList.fetchMeetingDateList", e.getNwErrorCode().getValue());
		} catch (SAXException e) {
			netResponse.setResponse("PARSE_EXCEPTION");
			netResponse.setSuccessResponse(false);
			LogAdapter.error("MeetingsdateList.fetchMeetingDateList", "PARSE_EXCEPTION");
		}

		// on failure the empty list is returned
		if (netResponse.isSuccessResponse()) {
			// The success flag is set only after parsing finishes, so dateListParser is non-null
			// whenever this line runs.
			dateList = dateListParser.getDateList();
		}
		return dateList;

	}

	/**
	 * Null before the first successful login, after clearInstance, and after any reply that
	 * reported "Invalid key".
	 */
	public String getAuthKey() {
		return this.mAuthKey;
	}

	public String getFirstName() {
		return this.mFirstName;
	}

	public String getLastName() {
		return this.mLastName;
	}

	/**
	 * Joins the names from the last login reply. With both present, they are joined by a space and
	 * the ends are trimmed, so " A" and "B " give "A B". A lone last name is trimmed, a lone first
	 * name is returned untrimmed, and with neither, null is returned.
	 */
	public String getDisplayName() {
		String result = null;

		if ((mFirstName != null) && (mLastName != null)) {
			result = (mFirstName + " " + mLastName).trim();
		} else if (mFirstName == null && mLastName != null) {
			result = mLastName.trim();
		} else if (mLastName == null && mFirstName != null) {
			result = mFirstName;
		}

		return result;
	}

	public int getMobileTemplate() {
		return this.mMobileTemplate;
	}

	public String getLogoUrl() {
		return this.mLogoUrl;
	}

	public String getPhNumber() {
		return this.mPhNumber;
	}

	/**
	 * Returns the user's occupied time values up to recEndDate. It returns null when the implicit
	 * login fails or the server reports "Invalid key", and an empty list when the reply cannot be
	 * parsed. Network failures are not turned into status text here but thrown to the caller.
	 */
	public List<Long> getOccupiedTimeSlots(String recEndDate) throws NetworkException,
			MyMeetingsException {
		if (null == this.mAuthKey) {
			MyMeeting response = new MyMeeting();
			String mAuthKey = authenticate(this.mAppUser, this.mPassword, false);
			if ((mAuthKey != null) && (!mAuthKey.startsWith("Error:"))) {
				this.mAuthKey = mAuthKey;
			} else {
				response.setResponseStatus(mAuthKey);
				return null;
			}
		}

		NetworkResponse result = new NetworkResponse();
		List<Long> occupiedTimeSlots = new ArrayList<Long>();
		try {
			String postBody = MMCRequests.getOccupiedTimesRequest(this.mAuthKey, recEndDate);
			String resStr;
			try {
				resStr = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(this.mMMCServer
						+ OCCUPIED_LIST_OF_TIMESLOT_URL, postBody, POST_REQUEST_TYPE);
			} catch (NetworkException ne) {
				result.setSuccessResponse(false);
				LogAdapter.error("getOccupiedTimeSlots", ne.getNwErrorCode().getValue());
				// The adapter's exception is logged and rethrown as a new NetworkException built
				// from the same error code and message.
				throw new NetworkException(ne.getErrorCode(), ne.getMessage());
			}

			OccupiedTimeSlotsParser occupiedTimeSlotsParser = new OccupiedTimeSlotsParser();
			Xml.parse(resStr, occupiedTimeSlotsParser);

			result.setSuccessResponse(true);

			MyMeeting normalMeeting = occupiedTimeSlotsParser.getErrorResponse();
			// A non-null error response with an "Invalid key" status means the session expired,
			// and the caller gets null rather than a list.
			if ((normalMeeting != null)
					&& (normalMeeting.getResponseStatus().startsWith("Invalid key"))) {
				// This is error response and session expired
				return null;
			}

			// Replaces the empty list created above, so the result reflects only what the parser
			// collected.
			occupiedTimeSlots = occupiedTimeSlotsParser.getOccupiedTimeList();

		} catch (SAXException e) {
			result.setSuccessResponse(false);
			LogAdapter.error("getOccupiedTimeSlots", "PARSE_EXCEPTION");
		}
		return occupiedTimeSlots;
	}

	/**
	 * Builds a fixed marker from the agenda text, an underscore and the same text reversed:
	 * "Appointment from Patient to doctor" becomes "Appointment from Patient to doctor_rotcod ot
	 * tneitaP morf tnemtnioppA". It needs no instance and uses no state.
	 */
	public static String getReversedStringOfAgenda() {

		String str = "Appointment from Patient to doctor";

		StringBuilder input1 = new StringBuilder(str);

		input1 = input1.reverse();

		str += "_" + input1.toString();

		return str;
	}
}
