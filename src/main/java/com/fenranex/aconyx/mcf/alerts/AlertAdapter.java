package com.fenranex.aconyx.mcf.alerts;

import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides an interface through which a application can fetch archivalAlert through the mcf stack provided
 * the user has logged in and obtained the Session Id
 */
public class AlertAdapter {
	/* these are used while issuing requests to server
	 */

	private static final int CONNECTION_TIMEOUT	=	5 * 1000;   //5 seconds
	/**
	 * Each request and download may take up to 20 seconds. Connection setup is limited separately
	 * to 5 seconds.
	 */
	private static final int REQUEST_TIMEOUT	=	20 * 1000; // 20 seconds

	/**
	 * This field holds the server address without a trailing slash. It is the endpoint for every
	 * JSON request.
	 */
	private String mServer;
	private final String mAccountNo;
	private final String mUser;
	private final String mSessionId;
	private final NetworkAdapter mNetworkAdapter;

	private static final String TAG = "AlertAdapter";

	/**
	 * These values are stored as an alert's read status by the parsers below.
	 */
	public final static int UNREAD = 0;
	public final static int READ = 1;

	public final static String ALERT_ACCEPTED = "ACCEPTED";
	public final static String ALERT_DECLINED = "DECLINED";
	public final static String ALERT_DELIVERED = "DELIVERED";
	public final static String ALERT_READ = "READ";
	public final static String ALERT_TO_BE_DELIVERED = "TO_BE_DELIVERED";

	/**
	 * These values are stored as an alert's response status. Only ACCEPTED and DECLINED read flags
	 * produce a value other than ALERT_NO_RESPONSE.
	 */
	public final static int ALERT_NO_RESPONSE = 0;
	public final static int ALERT_RESPONSE_ACCEPTED = 1;
	public static final int ALERT_RESPONSE_DECLINED = 2;
	
	public static final String ALERT_CATEGORY_MONITOR = "MONITOR";
	public static final String ALERT_CATEGORY_NURSECALL = "NURSECALL";
	public static final String ALERT_CATEGORY_RADIOLOGY = "RADIOLOGY";
	/**
	 * Unlike the other categories, this value has mixed case and a space, so it must be compared
	 * as written.
	 */
	public static final String ALERT_CATEGORY_LABRESULT = "Lab Result";
	
	public static final String ALERT_PRIORITY_CRITICAL = "CRITICAL";
	public static final String ALERT_PRIORITY_ABNORMAL= "ABNORMAL";
	public static final String ALERT_PRIORITY_NORMAL = "NORMAL";

	/**
	 * The type of resource that is sent along with the archivalAlert message.
	 * Its could be the content type of the data we are obtaining from the downloadable url
	 * in the archivalAlert 
	 */
	public static final String TEST_REPORT_TEXT = "TEXT";
	public static final String TEST_REPORT_WAVEFORM = "WAVEFORM";
	public static final String TEST_REPORT_IMAGE = "IMAGE";
	public static final String TEST_REPORT_VIDEO = "VIDEO";
	
	public AlertAdapter (String server, String accountNo, String userEmail, String sessionId) {

		// Only one trailing slash is stripped, so "host/path/" becomes "host/path" but
		// "host/path//" becomes "host/path/". A null server throws NullPointerException here.
		if (server.endsWith("/")) {
			mServer = server.substring(0, server.length()-1);
		} else {
			mServer = server;
		}
		mAccountNo = accountNo;
		mUser = userEmail;
		mSessionId = sessionId;
		// The adapter is built with the connection timeout. The longer REQUEST_TIMEOUT is passed
		// separately to every request below.
		mNetworkAdapter = new NetworkAdapter (CONNECTION_TIMEOUT);

	}
	/**
	 * this is used to get archivalAlert notifications from the server
	 * @param ids array of alert ids to be fetched from eAlert
	 * @return null or all unread archivalAlert messages based on archivalAlert policy and history of archivalAlert messages
	 * @throws IOException if we are unable to establish connection with server or get any response
	 * @throws NetworkException if there are any network exceptions
	 */
	public ArrayList<Alert> fetchAlertsWithId(String[] ids) throws IOException, NetworkException {

		// Start time 0 and a day count of 0 ask for every matching alert. Only alerts still in
		// TO_BE_DELIVERED state are requested for the given ids.
		JSONObject fetchAlertsReqObject = AlertRequests.getFetchAlertsJSONRequest(mAccountNo, mUser, mSessionId, 0, 0,
				new String[]{ALERT_TO_BE_DELIVERED}, ids);

		LogAdapter.debug(TAG, "fetch archivalAlert request: " + fetchAlertsReqObject.toString());

		JSONObject fetchAlertsResObject = null;
		ArrayList<Alert> alerts = null;
		try {
			fetchAlertsResObject = mNetworkAdapter.executeJSONRequest(mServer, fetchAlertsReqObject, REQUEST_TIMEOUT);
		} catch (NetworkException e) {
			// Error code 103 is not treated as a failure: it becomes an empty list, so the caller
			// sees "no alerts" instead of an exception. Any other NetworkException is rethrown
			// unchanged.
			if (e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				alerts = new ArrayList<Alert>();
			} else {
				throw e;
			}
		}
		// A null response without an exception leaves alerts null, so callers must handle null, an
		// empty list and a filled list. The acknowledgement is sent only after parsing, and only
		// when a response object arrived.
		if (fetchAlertsResObject != null) {
			LogAdapter.debug(TAG, "fetch archivalAlert response: " + fetchAlertsResObject.toString());
			alerts = processFetchAlertsJSONResponse(fetchAlertsResObject);
			//acknowledge archivalAlert message
			mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId, fetchAlertsResObject, REQUEST_TIMEOUT);
		}
		// The result is either null, an empty list for error 103, or the parsed alerts.
		return alerts;

	}
	/**
	 * this is used to get archivalAlert notifications from the server
	 * @param startTime get archivalAlert after this time
	 * @param numOfDays can be 0 when server has to send all archivalAlert after startTime; otherwise the number of
	 * days in the period we need archivalAlert for.
	 * @param statuses the list of statuses of archivalAlert. One or more among TO_BE_DELIVERED, DELIVERED, READ,
	 * and ACCEPTED.
	 * @param ids a set of archivalAlert ids.
	 * @return null or all unread archivalAlert messages based on archivalAlert policy and history of archivalAlert messages
	 * @throws IOException if we are unable to establish connection with server or get any response
	 * @throws NetworkException if there are any network exceptions
	 */
	public ArrayList<Alert> fetchAlerts(long startTime, long numOfDays, String[] statuses, String[] ids) throws IOException, NetworkException {

		JSONObject fetchAlertsReqObject = AlertRequests.getFetchAlertsJSONRequest(mAccountNo, mUser, mSessionId, startTime, numOfDays,
				statuses, ids);

		LogAdapter.debug(TAG, "fetch archivalAlert request: " + fetchAlertsReqObject.toString());

		JSONObject fetchAlertsResObject = null;
		ArrayList<Alert> alerts = null;
		try {
			// Any NetworkException with a code other than 103, and any IOException, reaches the
			// caller. Nothing is acknowledged in that case.
			fetchAlertsResObject = mNetworkAdapter.executeJSONRequest(mServer, fetchAlertsReqObject, REQUEST_TIMEOUT);
		} catch (NetworkException e) {
			if (e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				alerts = new ArrayList<Alert>();
			} else {
				throw e;
			}
		}
		if (fetchAlertsResObject != null) {
			LogAdapter.debug(TAG, "fetch archivalAlert response: " + fetchAlertsResObject.toString());
			// If the response cannot be parsed, alerts is null here, yet the acknowledgement below
			// is still sent for the received object.
			alerts = processFetchAlertsJSONResponse(fetchAlertsResObject);
			//acknowledge archivalAlert message
			mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId, fetchAlertsResObject, REQUEST_TIMEOUT);
		}
		return alerts;

	}
	/**
	 * fetch archivalAlert related to a particular patient
	 * @param patientId the patient whose alerts are fetched
	 * @param dateBegin only archivalAlert after this time are fetched
	 * @param dateEnd only archivalAlert before this time are fetched
	 * @return null or all archivalAlert messages satisfying the condition of this method's parameters.
	 * @throws IOException if we are unable to establish connection with server or get any response
	 * @throws NetworkException if there are any network exceptions
	 */
	public ArrayList<Alert> fetchPatientAlerts(String patientId, long dateBegin, long dateEnd) throws IOException, NetworkException {

		JSONObject fetchAlertsReqObject = AlertRequests.getFetchPatientAlertsJSONRequest(mAccountNo, mUser, mSessionId, patientId, 
				dateBegin, dateEnd);

		LogAdapter.debug(TAG, "fetch patient alerts request: " + fetchAlertsReqObject.toString());

		JSONObject fetchAlertsResObject = null;
		ArrayList<Alert> alerts = null;
		// No acknowledgement follows patient alert fetches, so they are not marked on the server
		// by this call.
		try {
			fetchAlertsResObject = mNetworkAdapter.executeJSONRequest(mServer, fetchAlertsReqObject, REQUEST_TIMEOUT);
		} catch (NetworkException e) {
			if (e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				alerts = new ArrayList<Alert>();
			} else {
				throw e;
			}
		}
		// Unlike fetchAlerts, patient and thread fetches send no acknowledgement after parsing.
		if (fetchAlertsResObject != null) {
			LogAdapter.debug(TAG, "fetch patient alerts response recieved");
			alerts = processPatientAlertsJSONResponse(fetchAlertsResObject);
		}
		return alerts;

	}
	/**
	 * this is used fetch archivalAlert threads
	 * @return null or the latest archivalAlert of each thread of messages
	 * @throws IOException if we are unable to establish connection with server or get any response
	 * @throws NetworkException if there are any network exceptions
	 */
	public ArrayList<Alert> fetchAlertThreads() throws IOException, NetworkException {

		JSONObject fetchAlertsReqObject = AlertRequests.getFetchAlertThreadsJSONRequest(mAccountNo, mUser, mSessionId);

		LogAdapter.debug(TAG, "fetch archivalAlert threads request: " + fetchAlertsReqObject.toString());

		JSONObject fetchAlertsResObject = null;
		ArrayList<Alert> alerts = null;
		try {
			// The thread response lists only the latest alert of each thread, parsed by
			// populateAlertThreadFromJSONObject.
			fetchAlertsResObject = mNetworkAdapter.executeJSONRequest(mServer, fetchAlertsReqObject, REQUEST_TIMEOUT);
		} catch (NetworkException e) {
			if (e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				alerts = new ArrayList<Alert>();
			} else {
				throw e;
			}
		}
		if (fetchAlertsResObject != null) {
			LogAdapter.debug(TAG, "fetch archivalAlert threads response: " + fetchAlertsResObject.toString());
			alerts = processAlertThreadsJSONResponse(fetchAlertsResObject);
		}
		return alerts;

	}
	/**
	 * parses the JSON response sent by archivalAlert server, populates archivalAlert message object.
	 * @param  fetchAlertsResponse the JSONObject containing the response to a fetch archivalAlert request
	 * @return null or the archivalAlert messages (not threads) obtained from the server's response 
	 */

	private ArrayList<Alert> processFetchAlertsJSONResponse (JSONObject fetchAlertsResponse) {
		ArrayList<Alert> archivalAlerts = null;
		try {
			String messageType = fetchAlertsResponse.getString("message-type");
			// The message type must match exactly and with case. Each endpoint uses its own
			// spelling ("get_alerts_response" here, hyphens elsewhere), so these literals cannot
			// be shared between parsers.
			if (messageType != null && messageType.equals("get_alerts_response")) {
				JSONObject messageBody = fetchAlertsResponse.getJSONObject("message-body");
				JSONArray archivalAlertArray = messageBody.getJSONArray("alerts");
				int arraySize = archivalAlertArray.length();
				archivalAlerts = new ArrayList <Alert>(arraySize);

				// The list is assigned before this loop. A JSONException part-way through (for
				// example an alert without "patient-info") returns the alerts parsed so far, not
				// null. A wrong message type returns null.
				for (int index = 0; index < arraySize; index++) {
					JSONObject alertObject = archivalAlertArray.getJSONObject(index);
					Alert fetchedAlert = populateAlertFromJSONObject(alertObject);
					archivalAlerts.add(fetchedAlert);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processFetchAlertsJSONResponse", e);
		}
		return archivalAlerts;
	}
	/**
	 * parses the JSON response sent by archivalAlert server, populates archivalAlert message object.
	 * @param  fetchAlertsResponse the JSONObject containing the response to a fetch patient archivalAlert request
	 * @return null or the archivalAlert messages (not threads) obtained from the server's response 
	 */
	private ArrayList<Alert> processPatientAlertsJSONResponse (JSONObject fetchAlertsResponse) {
		ArrayList<Alert> archivalAlerts = null;
		try {
			String messageType = fetchAlertsResponse.getString("message-type");
			if (messageType != null && messageType.equals("get-patient-alerts-response")) {
				JSONObject messageBody = fetchAlertsResponse.getJSONObject("message-body");
				JSONArray archivalAlertArray = messageBody.getJSONArray("alerts");
				int arraySize = archivalAlertArray.length();
				archivalAlerts = new ArrayList <Alert>(arraySize);

				for (int index = 0; index < arraySize; index++) {
					JSONObject alertObject = archivalAlertArray.getJSONObject(index);
					Alert fetchedAlert = populateAlertFromJSONObject(alertObject);
					archivalAlerts.add(fetchedAlert);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processPatientAlertsJSONResponse", e);
		}
		return archivalAlerts;
	}
	/**
	 * parses the JSON response sent by archivalAlert server, populates archivalAlert threads
	 * @param  fetchAlertsResponse the JSONObject containing the response to a fetch archivalAlert threads request
	 * @return null or the archivalAlert messages (threads) obtained from the server's response 
	 */
	private ArrayList<Alert> processAlertThreadsJSONResponse (JSONObject fetchAlertsResponse) {
		ArrayList<Alert> archivalAlerts = null;
		try {
			String messageType = fetchAlertsResponse.getString("message-type");
			if (messageType != null && messageType.equals("get-alert-thread-response")) {
				JSONObject messageBody = fetchAlertsResponse.getJSONObject("message-body");
				// The threads are read from "alert-thread", not "alerts". A wrong key throws, and
				// the method returns null.
				JSONArray archivalAlertArray = messageBody.getJSONArray("alert-thread");
				int arraySize = archivalAlertArray.length();
				archivalAlerts = new ArrayList <Alert>(arraySize);

				for (int index = 0; index < arraySize; index++) {
					JSONObject alertObject = archivalAlertArray.getJSONObject(index);
					Alert fetchedAlert = populateAlertThreadFromJSONObject(alertObject);
					archivalAlerts.add(fetchedAlert);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processAlertThreadsJSONResponse", e);
		}
		return archivalAlerts;
	}

	/**
	 * parses the JSON response sent by archivalAlert server, populates archivalAlert message object.
	 * 
	 * @param  alertObject the JSONObject containing archivalAlert message data 
	 * @return the archivalAlert message object populated from the JSON object 
	 */
	private Alert populateAlertFromJSONObject(JSONObject alertObject) throws JSONException {

		Alert medAlert = new Alert();


		medAlert.setId(alertObject.optString("alert_id"));

		// The escalation flag is kept as the raw integer, 0 when absent.
		medAlert.setEscalationFlag(alertObject.optInt("escalation-flag"));
		// Times are read as longs with 0 when absent, so 0 means the server sent no time.
		medAlert.setSentTime(alertObject.optLong("alert_time"));
		medAlert.setSenderType(alertObject.optString("alert_sender_type"));
		medAlert.setSenderName(alertObject.optString("alert_sender_name"));

		medAlert.setCategory(alertObject.optString("alert_category"));
		medAlert.setCriticality(alertObject.optString("alert_criticality"));

		medAlert.setText(alertObject.optString("alert_text"));

		// The link is kept as received. downloadAlertLink encodes its spaces only at download
		// time.
		medAlert.setLink(alertObject.optString("alert_link"));
		medAlert.setLinkContentType(alertObject.optString("alert_link_content_type"));

		medAlert.setReplyTo(alertObject.optString("alert_reply_to"));
		medAlert.setReplyToTitle(alertObject.optString("alert_reply_to_title"));
		medAlert.setReplyToFirstName(alertObject.optString("alert_reply_to_first_name"));
		medAlert.setReplyToLastName(alertObject.optString("alert_reply_to_last_name"));
		medAlert.setReplyToDepartment(alertObject.optString("alert_reply_to_department"));
		medAlert.setReplyToPractice(alertObject.optString("alert_reply_to_practice"));
		medAlert.setReplyToRole(alertObject.optString("alert_reply_to_role"));
		medAlert.setReplyToLocation(alertObject.optString("alert_reply_to_location"));

		medAlert.setOccurredTime(alertObject.optLong("alert-occured-time"));
		// Only the value 1 counts as true. optString turns a JSON number 1 into "1", so both
		// string and numeric forms are accepted, and a missing key gives false.
		medAlert.setVisi(alertObject.optString("is-visi-alert").equalsIgnoreCase("1"));
		medAlert.setResolved(alertObject.optString("is-alert-resolved").equalsIgnoreCase("1"));
		medAlert.setPatientAttachment(alertObject.optString("patient-attachment"));
		// The archived value is kept as the raw integer, 0 when absent.
		medAlert.setArchived(alertObject.optInt("archived"));

		// This is the only required key in an alert. getJSONObject throws when "patient-info" is
		// missing, while every optString/optInt/optLong above and below falls back to "" or 0.
		JSONObject patientObject = alertObject.getJSONObject("patient-info");
		EChartPatient patient = new EChartPatient();

		patient.setPatientId(patientObject.optString("patient_id"));
		patient.setFirstName(patientObject.optString("patient_first_name"));
		patient.setLastName(patientObject.optString("patient_last_name"));
		patient.setGender(patientObject.optString("patient_gender"));
		patient.setAge(patientObject.optString("patient_age"));
		patient.setRoomLocation(patientObject.optString("patient_room_location"));
		patient.setRoomLocationName(patientObject.optString("patient_room_location_name"));
		patient.setRoomId(patientObject.optString("patient_room_id"));
		patient.setBedId(patientObject.optString("patient_bed_id"));
		patient.setPatientAvatarLUT(patientObject.optLong("patient-avatar-last-updated-time"));
		patient.setPatientMRN(patientObject.optString("patient_mrn"));
		// The favorite and flagged markers are true only for the integer 1. A missing key gives
		// false.
		patient.setFavPatient(patientObject.optInt("isFavorite") == 1 ? true : false);
		patient.setPatientFlagged(patientObject.optInt("isFlagged") == 1 ? true : false);

		medAlert.setPatient(patient);
		medAlert.setReadStatus(alertObject.optString("readFlag").equalsIgnoreCase("Read") ? 1 : 0);
		// The final read and response status comes from this chain and overrides the value set
		// just above. ACCEPTED and DECLINED count as read with a response, READ counts as read
		// without one, and any other or missing flag counts as unread. Comparison ignores case.
		String newStatus = alertObject.optString("readFlag");
		if (newStatus.equalsIgnoreCase(ALERT_ACCEPTED)) {
			medAlert.setReadStatus(READ);
			medAlert.setResponseStatus(ALERT_RESPONSE_ACCEPTED);
		} else if (newStatus.equalsIgnoreCase(ALERT_DECLINED)) {
			medAlert.setReadStatus(READ);
			medAlert.setResponseStatus(ALERT_RESPONSE_DECLINED);
		} else if (newStatus.equalsIgnoreCase(ALERT_READ)) {
			medAlert.setReadStatus(READ);
			medAlert.setResponseStatus(ALERT_NO_RESPONSE);
		} else {
			medAlert.setReadStatus(UNREAD);
			medAlert.setResponseStatus(ALERT_NO_RESPONSE);
		}

		return medAlert;
	}
	/**
	 * parses the JSON response sent by archivalAlert server, populates archivalAlert message object
	 * from the thread's latest alert.
	 * @param  alertThreadObject the JSONObject containing archivalAlert message data
	 * @return the archivalAlert message object populated from the JSON object 
	 */
	private Alert populateAlertThreadFromJSONObject(JSONObject alertThreadObject) throws JSONException {

		Alert medAlert = new Alert();

		// getJSONObject throws when "latest-alert" is absent, which aborts the whole thread list.
		// An empty object instead yields an Alert with no fields set.
		JSONObject alertObject = alertThreadObject.getJSONObject("latest-alert");
		if (alertObject != null && alertObject.length() > 0 ) {
			medAlert.setId(alertObject.optString("alert_id"));

			medAlert.setEscalationFlag(alertObject.optInt("escalation-flag"));

			medAlert.setSentTime(alertObject.optLong("alert_time"));
			medAlert.setSenderType(alertObject.optString("alert_sender_type"));
			medAlert.setSenderName(alertObject.optString("alert_sender_name"));

			medAlert.setCategory(alertObject.optString("alert_category"));
			medAlert.setCriticality(alertObject.optString("alert_criticality"));

			medAlert.setText(alertObject.optString("alert_text"));

			medAlert.setLink(alertObject.optString("alert_link"));
			medAlert.setLinkContentType(alertObject.optString("alert_link_content_type"));

			medAlert.setReplyTo(alertObject.optString("alert_reply_to"));
			medAlert.setReplyToTitle(alertObject.optString("alert_reply_to_title"));
			medAlert.setReplyToFirstName(alertObject.optString("alert_reply_to_first_name"));
			medAlert.setReplyToLastName(alertObject.optString("alert_reply_to_last_name"));
			medAlert.setReplyToDepartment(alertObject.optString("alert_reply_to_department"));
			medAlert.setReplyToPractice(alertObject.optString("alert_reply_to_practice"));
			medAlert.setReplyToRole(alertObject.optString("alert_reply_to_role"));
			medAlert.setReplyToLocation(alertObject.optString("alert_reply_to_location"));

			medAlert.setArchived(alertObject.optInt("archived"));
			medAlert.setOccurredTime(alertObject.optLong("alert-occured-time"));
			medAlert.setVisi(alertObject.optString("is-visi-alert").equalsIgnoreCase("1"));
			medAlert.setResolved(alertObject.optString("is-alert-resolved").equalsIgnoreCase("1"));

			// Unlike the plain alert parser, the thread parser does not set the patient attachment
			// or the favorite and flagged markers, so those stay at the defaults of Alert and
			// EChartPatient.
			JSONObject patientObject = alertObject.getJSONObject("patient-info");
			EChartPatient patient = new EChartPatient();
			patient.setPatientId(patientObject.optString("patient_id"));
			patient.setFirstName(patientObject.optString("patient_first_name"));
			patient.setLastName(patientObject.optString("patient_last_name"));
			patient.setGender(patientObject.optString("patient_gender"));
			patient.setAge(patientObject.optString("patient_age"));
			patient.setRoomLocation(patientObject.optString("patient_room_location"));
			patient.setRoomLocationName(patientObject.optString("patient_room_location_name"));
			patient.setRoomId(patientObject.optString("patient_room_id"));
			patient.setBedId(patientObject.optString("patient_bed_id"));
			patient.setPatientAvatarLUT(patientObject.optLong("patient-avatar-last-updated-time"));
			patient.setPatientMRN(patientObject.optString("patient_mrn"));

			medAlert.setPatient(patient);
			// The thread version repeats the same read-status rules as the plain alert parser. The
			// chain below sets the final value.
			medAlert.setReadStatus(alertObject.optString("readFlag").equalsIgnoreCase("Read") ? 1 : 0);

			String newStatus = alertObject.optString("readFlag");
			if (newStatus.equalsIgnoreCase(ALERT_ACCEPTED)) {
				medAlert.setReadStatus(READ);
				medAlert.setResponseStatus(ALERT_RESPONSE_ACCEPTED);
			} else if (newStatus.equalsIgnoreCase(ALERT_DECLINED)) {
				medAlert.setReadStatus(READ);
				medAlert.setResponseStatus(ALERT_RESPONSE_DECLINED);
			} else if (newStatus.equalsIgnoreCase(ALERT_READ)) {
				medAlert.setReadStatus(READ);
				medAlert.setResponseStatus(ALERT_NO_RESPONSE);
			} else {
				medAlert.setReadStatus(UNREAD);
				medAlert.setResponseStatus(ALERT_NO_RESPONSE);
			}
		}
		return medAlert;
	}
	/**
	 * downloads a file from the file server.
	 * @param  link the URL from where the file is to be fetched
	 * @param  donwloadedFilePath a file with that name is created and the data is written to it
	 */
	public void downloadAlertLink(String link, String donwloadedFilePath) throws NetworkException, IOException {

		// Only spaces are percent-encoded, so "a b.pdf" becomes "a%20b.pdf". Every other character
		// of the link is passed through as is.
		link = link.replace(" ", "%20");
		LogAdapter.debug(TAG, "archivalAlert link: " + link);
		InputStream fis = mNetworkAdapter.downloadFile(link, REQUEST_TIMEOUT);
		// The file at this path receives the downloaded data.
		File downloadPath = new File(donwloadedFilePath);
		// The target is resolved to an absolute path, so a relative name is placed under the
		// process working directory.
		FileAdapter downloadedAlert = new FileAdapter(downloadPath.getAbsolutePath());
		downloadedAlert.writeToFile(fis);

	}
	/**
	 * send acknowledgement to the server about archivalAlert messages read
	 * @param  ids ids of the messages read
	 * @return boolean to let you know whether the acknowledgement was successfully sent
	 */
	
	public boolean acknowledgeAlertRead (String ids)throws NetworkException, IOException {
		boolean success = false;
		JSONObject readAckReqObject = AlertRequests.getAlertReadAckJSONRequest(mAccountNo, mUser, mSessionId, ids);
		LogAdapter.debug(TAG, "Alert Read Ack Request: " + readAckReqObject.toString());
		JSONObject readAckObject = mNetworkAdapter.executeJSONRequest(mServer, readAckReqObject, REQUEST_TIMEOUT);
		// Success means only that a non-empty JSON object came back. The status inside the
		// response is not examined, so a server-side error reply still returns true.
		if (readAckObject != null && readAckObject.length() > 0) {
			LogAdapter.debug(TAG, "Alert Read Ack Response: " + readAckObject.toString());
			success = true;
		}

		return success;
	}
	
	/**
	 * send acknowledgement to the server about patient archivalAlert messages read
	 * @param  msgIds ids of the messages read
	 * @return boolean to let you know whether the acknowledgement was successfully sent
	 * @throws IOException 
	 * @throws NetworkException 
	 */
	
	public boolean acknowledgePatientAlertsRead (ArrayList<String> msgIds) throws NetworkException, IOException {
		boolean success = false;
		JSONObject readAckReqObject = AlertRequests.getPatientAlertsReadAckJSONRequest(mAccountNo, mUser, mSessionId, msgIds);
		LogAdapter.debug(TAG, "Patient alerts read Ack Request: " + readAckReqObject.toString());
		JSONObject readAckObject = mNetworkAdapter.executeJSONRequest(mServer, readAckReqObject, REQUEST_TIMEOUT);
		// Like acknowledgeAlertRead, this counts any non-empty reply as success without reading
		// its status.
		if (readAckObject != null && readAckObject.length() > 0) {
			LogAdapter.debug(TAG, "Patient alerts read Ack Response: " + readAckObject.toString());
			success = true;
		}

		return success;
	}

	
	/**
	 * send the response to an archivalAlert message to the server
	 * @param  msgId id of the message
	 * @param responseStatus ACCEPTED or DECLINED
	 * @return boolean to let you know whether the acknowledgement was successfully sent
	 */
	public boolean acknowledgeAlertResponse(String msgId, String responseStatus) throws NetworkException, IOException {
		boolean success = false;
		JSONObject responseAckReqObject = AlertRequests.getAlertResponseAckJSONRequest(mAccountNo, mUser, mSessionId, msgId, responseStatus);
		LogAdapter.debug(TAG, "Alert response Ack Request: " + responseAckReqObject.toString());
		JSONObject responseAckObject = mNetworkAdapter.executeJSONRequest(mServer, responseAckReqObject, REQUEST_TIMEOUT);
		// The responseStatus string is passed through as given. Callers are expected to use
		// ALERT_ACCEPTED or ALERT_DECLINED.
		if (responseAckObject != null && responseAckObject.length() > 0) {
			LogAdapter.debug(TAG, "Alert response Ack Response: " + responseAckObject.toString());
			success = true;
		}

		return success;
	}
	
	/**
	 * update the archivalAlert settings that filter the archivalAlert we will receive
	 */
	public String updateAlertFilterSettings (AlertSettings settings) throws NetworkException, IOException{
		String result = "";
		JSONObject reqObject = AlertRequests.getUpdateAlertFilterSettingsJSONRequest(mAccountNo, mUser, mSessionId, settings);
		LogAdapter.debug(TAG, "Update Alert filter settings Request: " + reqObject.toString());
		JSONObject resObject = mNetworkAdapter.executeJSONRequest(mServer, reqObject, REQUEST_TIMEOUT);
		if (resObject != null && resObject.length() > 0) {
			LogAdapter.debug(TAG, "Update Alert filter settings Response: " + resObject.toString());
			// The result stays "" when the server returns null or an empty object. Otherwise it is
			// whatever processCommonJSONResponse extracts.
			result = processCommonJSONResponse(resObject);
		}
		return result;
	}
	
	public String updateFlaggedPatientsSettings (ArrayList<PatientDetails> patients) throws NetworkException, IOException{
		String result = "";
		JSONObject reqObject = AlertRequests.getUpdateFlaggedPatientsJSONRequest(mAccountNo, mUser, mSessionId, patients);
		LogAdapter.debug(TAG, "Update flagged patients Request: " + reqObject.toString());
		JSONObject resObject = mNetworkAdapter.executeJSONRequest(mServer, reqObject, REQUEST_TIMEOUT);
		if (resObject != null && resObject.length() > 0) {
			// Only the update outcome string is returned. The flagged list on the server is not
			// read back.
			LogAdapter.debug(TAG, "Update flagged patients Response recieved ");
			result = processCommonJSONResponse(resObject);
		}
		return result;
	}
	
	/**
	 * get the archivalAlert settings that filter the archivalAlert we will receive
	 */
	public AlertSettings getAlertFilterSettings () throws NetworkException, IOException{
		AlertSettings settings = null;
		JSONObject reqObject = AlertRequests.getFetchAlertFilterSettingsJSONRequest(mAccountNo, mUser, mSessionId);
		LogAdapter.debug(TAG, "Fetch Alert Filter Setting Request: " + reqObject.toString());
		JSONObject resObject = mNetworkAdapter.executeJSONRequest(mServer, reqObject, REQUEST_TIMEOUT);
		if (resObject != null && resObject.length() > 0) {
			LogAdapter.debug(TAG, "Fetch Alert Filter Setting Response: " + resObject.toString());
			// Settings stay null on an empty response, a different message type or a JSON error.
			settings = processFetchAlertFilterSettingsJSONResponse(resObject);
		}
		return settings;
	}
	
	public ArrayList<PatientDetails> getFlaggedPatients() throws NetworkException, IOException{
		ArrayList<PatientDetails> patients =null;
		JSONObject reqObject = AlertRequests.getFlaggedPatientListJSONRequest(mAccountNo, mUser, mSessionId);
		LogAdapter.debug(TAG, "Fetch Flagged patient Request: " + reqObject.toString());
		JSONObject resObject = mNetworkAdapter.executeJSONRequest(mServer, reqObject, REQUEST_TIMEOUT);
		if (resObject != null && resObject.length() > 0) {
			LogAdapter.debug(TAG, "Fetch Flagged patient Response recievd");
			// Patients stay null unless the message type is "flagged_patients_settings_response".
			// A JSONException inside the loop returns the patients parsed so far.
			patients = processFetchFlaggedPatientListJSONResponse(resObject);
		}
		return patients;
	}

	private ArrayList<PatientDetails> processFetchFlaggedPatientListJSONResponse(JSONObject jsonObject) {
		ArrayList<PatientDetails> patients = null;
		try {
			String responseTag = jsonObject.getString("message-type");
			if (responseTag != null && responseTag.equals("flagged_patients_settings_response")) {
				JSONObject setings = jsonObject.getJSONObject("message-body");
				JSONArray patientsObject = setings.getJSONArray("flagged-patient-settings");
				// A missing array throws before this check, so the list is null only when parsing
				// failed earlier.
				if(patientsObject != null){
					patients = new ArrayList<PatientDetails>(patientsObject.length());
					for (int index = 0; index < patientsObject.length(); index++) {
						JSONObject alertObject = patientsObject.getJSONObject(index);
						PatientDetails details = new PatientDetails(alertObject.optString("patient-name"),
								alertObject.optString("patient-id"),
								alertObject.optInt("flagged") == 1?true : false);
						patients.add(details);
					}
				}
			} 

		} catch (JSONException e) {
			LogAdapter.trace("processFetchFlaggedPatientListJSONResponse", e);
		}
		return patients;
	}

	private AlertSettings processFetchAlertFilterSettingsJSONResponse(JSONObject jsonObject) {
		AlertSettings settings = null;
		try {
			String responseTag = jsonObject.getString("message-type");
			if (responseTag != null && responseTag.equals("get_alert_settings_response")) {
				JSONObject setings = jsonObject.getJSONObject("message-body");
				// Only the "other-patient-settings" block is read. Any other part of the message
				// body is ignored.
				settings = populateAlertSettings(setings.getJSONObject("other-patient-settings"));
			} 

		} catch (JSONException e) {
			LogAdapter.trace("processFetchAlertFilterSettingsJSONResponse", e);
		}
		return settings;
	}

	private AlertSettings populateAlertSettings(JSONObject setngsObj) {
		AlertSettings settings = null;
		if (setngsObj != null){
			settings = new AlertSettings();

			// Each alert type is enabled only when its flag is exactly 1. A missing key or any
			// other number gives false.
			settings.setBedSideMonitorAlert(setngsObj.optInt("bedside-monitor-alert") == 1 ? true:false);
			settings.setNurseCallAlert(setngsObj.optInt("nurse-call-alert") ==1?true:false);
			settings.setLabResultAlert(setngsObj.optInt("lab-result-alert")== 1?true:false);
			settings.setMinAlertCriticality(setngsObj.optString("min-alert-criticality"));
		}
		return settings;
	}

	/**
	 * parses the JSON response sent by archivalAlert server
	 * @param  response the JSONObject containing response information
	 * @return the status on success, otherwise the status reason; empty if the response is not a common response
	 */

	private String processCommonJSONResponse (JSONObject response) {
		String status = "";
		try {
			String responseTag = response.getString("message-type");
			// The result is "success" on success, otherwise the "status-reason" text, or "" when
			// no reason is given. A different message type or a JSON error also gives "", so ""
			// cannot tell these cases apart.
			if (responseTag != null && responseTag.equals("Common-Response")) {
				JSONObject responseBody = response.getJSONObject("message-body");
				status = responseBody.getString("status");

				if (status == null || !status.equals("success")) {
					status = responseBody.optString("status-reason");
				}
			} 

		} catch (JSONException e) {
			LogAdapter.trace("AlertAdapter.processCommonJSONResponse: ", e);
		}

		return status;
	}
	
	/**
	 * archive or unarchive an archivalAlert thread on the server
	 * @param  alertId id of the alert
	 * @param  isArchived whether the alert is to be archived
	 * @return boolean to let you know whether the request was successfully sent
	 */
	
	public boolean archiveUnArchiveAlertThread (String alertId, boolean isArchived)throws NetworkException, IOException {
		boolean success = false;
		// The isArchived flag chooses archive or unarchive inside the request. The result reports
		// only that a non-empty reply arrived.
		JSONObject archiveObject = AlertRequests.getArchiveAlertJSONRequest(mAccountNo, mUser, mSessionId, alertId, isArchived);
		LogAdapter.debug(TAG, "Archive Alert Request: " + archiveObject.toString());
		JSONObject readAckResObj = mNetworkAdapter.executeJSONRequest(mServer, archiveObject, REQUEST_TIMEOUT);
		if (readAckResObj != null && readAckResObj.length() > 0) {
			LogAdapter.debug(TAG, "archive archivalAlert Response: " + readAckResObj.toString());
			success = true;
		}

		return success;
	}
	
	/**
	 * delete archivalAlert messages on the server
	 * @param  alerts the alerts to be deleted
	 * @return true if the server reported success
	 */
	
	public boolean deleteAlert (List<Alert> alerts)throws NetworkException, IOException {
		boolean success = false;
		// All given alerts are sent in one request, so a single status covers the whole batch.
		JSONObject deleteObject = AlertRequests.getDeleteMessagesJSONRequest(mAccountNo, mUser, mSessionId, alerts);
		LogAdapter.debug(TAG, "delete Alert Request: " + deleteObject.toString());
		JSONObject readAckResObj = mNetworkAdapter.executeJSONRequest(mServer, deleteObject, REQUEST_TIMEOUT);
		if (readAckResObj != null && readAckResObj.length() > 0) {
			LogAdapter.debug(TAG, "delete Alert Response: " + readAckResObj.toString());
			if(readAckResObj.has("message-body")){
				try {
					JSONObject body = readAckResObj.getJSONObject("message-body");
					if (body.has("status"))
						success = ("" + body.getString("status")).equalsIgnoreCase("success")?true:false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}

		return success;
	}
}
