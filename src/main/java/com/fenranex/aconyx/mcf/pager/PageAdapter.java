package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for all the communication between local pager
 * system and the pager server and provide collection of local pagers
 */
public class PageAdapter {
	/**
	 * Matched as a prefix of the sender id, not as an exact value.
	 */
	public static final String BROADCAST_USER_ID = "noreply";
	public static final String BROADCAST_USER_NAME = "BROADCAST";

	/**
	 * Compared case-insensitively with the "readFlag" field. The fetch methods use the same texts
	 * as literals, so keep both in step.
	 */
	public static final String PAGER_ACCEPTED = "ACCEPTED";
	public static final String PAGER_CANNOT_DELIVERED = "CANNOT_BE_DELIVERED";
	public static final String PAGER_DECLINED = "DECLINED";
	public static final String PAGER_DELIVERED = "DELIVERED";
	public static final String PAGER_NOT_IN_QUEUE = "NOT_IN_QUEUE";
	public static final String PAGER_READ = "READ";
	public static final String PAGER_TO_BE_DELIVERED = "TO_BE_DELIVERED";

	public static final String PAGER_PRIORITY_CRITICAL = "CRITICAL";
	public static final String PAGER_PRIORITY_NORMAL = "NORMAL";
	public static final String PAGER_PRIORITY_URGENT = "URGENT";

	public static final int PAGER_INBOX = 1;
	public static final int PAGER_SENTBOX = 2;
	public static final int PAGER_OUTBOX = 3;
	public static final int PAGER_TRASH = 4;

	/**
	 * These are the values setResponseStatus receives from the readFlag mapping. They do not
	 * overlap the folder numbers 1 to 4.
	 */
	public static final int PAGER_NO_RESPONSE = 5;
	public static final int PAGER_RESPONSE_ACCEPTED = 6;
	public static final int PAGER_RESPONSE_DECLINED = 7;

	/**
	 * Connection timeout for the http request
	 */
	private static final int CONNECTION_TIMEOUT = 5000;

	/**
	 * read timeout for the http request
	 */
	private static final int REQUEST_TIMEOUT = 20000;

	/**
	 * Account number, sender and session id go into every request and cannot change, so a new
	 * session needs a new adapter.
	 */
	private final String mAccountNo;
	private final String mSender;
	private final String mSessionId;

	/**
	 * Subscriber server address including the port
	 */
	private String mServer;

	/**
	 * Adapter used to send/receive message from the subscriber server with
	 * request/response in json format.
	 */
	private final NetworkAdapter mNetworkAdapter;

	/**
	 * path for uploading the voice and image attachement in the subscriber
	 * server
	 */
	private String mUploadPagerAttachmentPath;
	private String mUploadPagerPath;

	/**
	 * path for downloading the voice and image attachement in the subscriber
	 * server
	 */
	private String mDownloadPagerPath;

	/**
	 * Constructor to initialize the required variables
	 * 
	 * @param serverAddress
	 *            Subscriber server address including the port number
	 * @param accountNo
	 *            Account number of the subscriber
	 * @param sender
	 *            client user id
	 * @param sessionId
	 *            session Id
	 */
	public PageAdapter(String serverAddress, String accountNo, String sender,
			String sessionId) {
		if (serverAddress.endsWith("/"))
			mServer = serverAddress.substring(0, serverAddress.length() - 1);
		else
			mServer = serverAddress;
		mAccountNo = accountNo;
		mSender = sender;
		mSessionId = sessionId;

		// provide default values
		mUploadPagerPath = "/uploadAndroidVoicePage";
		// The defaults begin with "/", the same rule the setters enforce, because URLs are built
		// as mServer + path.
		mDownloadPagerPath = "/DownloadVoicePage";
		mUploadPagerAttachmentPath = "/UploadImagePage";

		// The connection timeout is fixed here, while REQUEST_TIMEOUT is passed separately with
		// every request and upload.
		mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
	}

	public String getUploadPagerPath() {
		return mUploadPagerPath;
	}

	public String getUploadPagerAttachmentPath() {
		return mUploadPagerAttachmentPath;
	}

	public String getDownloadPagerPath() {
		return mDownloadPagerPath;
	}

	/**
	 * Set the upload pager page path
	 * 
	 * @param uploadPagerPath
	 *            pager voice upload path in the server
	 */
	public void setUploadPagerPath(String uploadPagerPath) {
		// Keeps every path starting with "/", because URLs are built as mServer + path:
		// "uploadVoice" becomes "/uploadVoice". A null argument throws NullPointerException.
		if (uploadPagerPath.startsWith("/")) {
			mUploadPagerPath = uploadPagerPath;
		} else {
			mUploadPagerPath = "/" + uploadPagerPath;
		}
	}

	/**
	 * Set the upload pager attachment path
	 * 
	 * @param uploadPagerAttachmentPath
	 *            pager attachment upload path in the server
	 */
	public void setUploadPagerAttachmentPath(String uploadPagerAttachmentPath) {
		// Same leading-slash rule as setUploadPagerPath. A null argument throws
		// NullPointerException.
		if (uploadPagerAttachmentPath.startsWith("/")) {
			mUploadPagerAttachmentPath = uploadPagerAttachmentPath;
		} else {
			mUploadPagerAttachmentPath = "/" + uploadPagerAttachmentPath;
		}
	}

	/**
	 * Set the download pager attachment path
	 * 
	 * @param downloadPagerPath
	 *            pager attachment download path in the server
	 */
	public void setDownloadPagerPath(String downloadPagerPath) {
		// Same leading-slash rule. This path serves both voice pages and attachments.
		if (downloadPagerPath.startsWith("/")) {
			mDownloadPagerPath = downloadPagerPath;
		} else {
			mDownloadPagerPath = "/" + downloadPagerPath;
		}
	}

	// //////////////////////////// Send pager Methods //////////////////////

	/**
	 * Send pager message. The message is sent to the server in json format.
	 * 
	 * @param pagerId
	 *            Pager id of the message to be sent
	 * @param threadId
	 *            thread id if the message is replied otherwise null
	 * @param recipients
	 *            list of id of the recipienets
	 * @param priority
	 *            priority of the message
	 * @param message
	 *            message string
	 * @param voicePagePath
	 *            voice attachemnt file path. If there is no voice attachement
	 *            just put empty string or null.
	 * @param imageAttPath
	 *            image attachemnt file path. If there is no image attachement
	 *            just put empty string or null.
	 * @param needEscalation
	 *            true in case of need of escalation and otherwise false
	 * @param patientReportAttachment
	 *            patient report attachment or null
	 * @param messageTags
	 *            message tags
	 * @return server message timestamp if success otherwise 0
	 * @throws NetworkException
	 *             throw exception if Errors in communication with the server
	 */
	public long sendPager(String pagerId, String threadId,
			String[] recipients, String priority, String message,
			String voicePagePath, String imageAttPath, boolean needEscalation,
			EChartReportAttachment patientReportAttachment,
			ArrayList<String> messageTags) throws NetworkException {
		JSONObject optinalValueObject = null;
		long messageTime = 0;
		try {
			// Both null and "" mean no voice attachment. The optional object is created only when
			// something goes into it, so a text-only page passes null to PagerRequests.
			if (voicePagePath != null && !voicePagePath.equals("")) {
				optinalValueObject = new JSONObject();
				uploadVoiceFile(optinalValueObject, voicePagePath);
			}

			if (imageAttPath != null && !imageAttPath.equals("")) {
				// Reuses the object from the voice step, so voice and image keys land in one
				// optional payload.
				if (optinalValueObject == null)
					optinalValueObject = new JSONObject();
				uploadImageFile(optinalValueObject, imageAttPath);
			}
			// patient report attachment, fields separated by "|"
			if (patientReportAttachment != null) {
				if (optinalValueObject == null)
					optinalValueObject = new JSONObject();
				// The report travels as one string of seven fields joined by "|": patient id,
				// patient name, report id, report name, lab result id, order type, order number,
				// for example "P1|Ann|R9|CBC|L3|LAB|42". The reading side splits on "|" and maps
				// fields by position, so a value that contains "|" shifts every later field. Each
				// getter must return non-null because trim() is called on it.
				JSONArray patientReport = new JSONArray();
				StringBuilder patientRepoatInfoBidList = new StringBuilder();
				patientRepoatInfoBidList.append(patientReportAttachment
						.getPatientId().trim());
				patientRepoatInfoBidList.append("|");
				patientRepoatInfoBidList.append(patientReportAttachment
						.getPatientName().trim());
				patientRepoatInfoBidList.append("|");
				patientRepoatInfoBidList.append(patientReportAttachment
						.getReportId().trim());
				patientRepoatInfoBidList.append("|");
				patientRepoatInfoBidList.append(patientReportAttachment
						.getReportName().trim());
				patientRepoatInfoBidList.append("|");
				patientRepoatInfoBidList.append(patientReportAttachment
						.getLabResultId().trim());
				patientRepoatInfoBidList.append("|");
				patientRepoatInfoBidList.append(patientReportAttachment
						.getReportOrderType().trim());
				patientRepoatInfoBidList.append("|");
				patientRepoatInfoBidList.append(patientReportAttachment
						.getReportOrderNumber().trim());
				// A one-element array, because the reading side only decodes element 0 of
				// "patient-attachment".
				patientReport.put(patientRepoatInfoBidList.toString());
				try {
					optinalValueObject.put("patient-attachment", patientReport);
				} catch (JSONException e) {
					LogAdapter.trace("patientAttachment", e);
				}

			}

			// Built only after the uploads finish, because the request carries the server-side
			// names the uploads returned.
			JSONObject sendPagerJSONRequest = PagerRequests
					.getSendPagerJSONRequest(mAccountNo, mSender, mSessionId,
							pagerId, threadId, recipients, priority, message,
							optinalValueObject, needEscalation, messageTags);
			LogAdapter.debug("Send pager request: "
					+ sendPagerJSONRequest.toString());

			// execute the send pager request
			JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					sendPagerJSONRequest, REQUEST_TIMEOUT);
			if (jsonReceivedResponse != null) {
				LogAdapter.debug("Send pager response: "
						+ jsonReceivedResponse.toString());
				// json response is recieved. So the message is sent
				// successfully
				// Hence process the json for the updation of the status of the
				// pager

				try {
					// A response that parses but is not an exact success leaves messageTime at 0,
					// the same value as a failed send.
					messageTime = processSendPagerJSONResonse(jsonReceivedResponse);
				} catch (JSONException e) {
					LogAdapter.trace("sendPager", e);
				}
			}
		} catch (IOException e) {
			LogAdapter.trace("Could not send messgae.", e);
		}
		// NetworkException to be thrown to the higher layer
		return messageTime;
	}

	/**
	 * Uploads the voice attachment to the subscriber server. A plain file name
	 * is treated as already uploaded.
	 */
	private void uploadVoiceFile(JSONObject optinalValueObject,
			String voicePagePath) throws IOException, NetworkException {
		String uploadedFilePath = "";
		// it is a heuristic algorithm
		if (voicePagePath.contains("/") || voicePagePath.contains("\\")) {

			// get the upload url
			String pagerUrl = mServer + this.getUploadPagerPath();

			// setting up the accountNo parameter with the url
			pagerUrl = pagerUrl + "?accountNo=" + mAccountNo;
			// execute upload
			uploadedFilePath = mNetworkAdapter.uploadFile(pagerUrl,
					voicePagePath, REQUEST_TIMEOUT);
		} else { // this should be file name
			uploadedFilePath = voicePagePath;
		}

		// When uploadFile returns null no "voiceFile" key is added. The optional object already
		// exists, so the request then carries it without a voice entry.
		if (uploadedFilePath != null) {
			try {
				JSONArray pageFileName = new JSONArray();
				pageFileName.put(uploadedFilePath);
				optinalValueObject.put("voiceFile", pageFileName);
			} catch (JSONException e) {
				LogAdapter.trace("uploadVoiceFile", e);
			}
		}
	}

	/**
	 * Method to Implement Upload the Pager Image attachment to the Subscriber
	 * Server
	 */
	private void uploadImageFile(JSONObject optinalValueObject,
			String imageAttPath) throws IOException, NetworkException {
		String uploadedFilePath = "";
		// this is a heuristic algorithm
		if (imageAttPath.contains("/") || imageAttPath.contains("\\")) {
			// get the upload Image url
			String pagerUrl = mServer + this.getUploadPagerAttachmentPath();

			// setting up the accountNo parameter with the url
			pagerUrl = pagerUrl + "?accountNo=" + mAccountNo;
			// execute upload
			uploadedFilePath = mNetworkAdapter.uploadFile(pagerUrl,
					imageAttPath, REQUEST_TIMEOUT);
		} else { // this should be file name which has been already successfully
					// upoaded
			uploadedFilePath = imageAttPath;
		}
		// A null upload result adds no "attachmentFile" key, while any voice entry already in the
		// object stays.
		if (uploadedFilePath != null) {
			try {
				JSONArray pageFileName = new JSONArray();
				pageFileName.put(uploadedFilePath);
				optinalValueObject.put("attachmentFile", pageFileName);
			} catch (JSONException e) {
				LogAdapter.trace("uploadImageFile", e);
			}
		}
	}

	/**
	 * Process the received json to extract the server timestamp variable
	 * 
	 * @param jsonResponse
	 *            json to process
	 * @return server timestamp variable i.e., last modified time
	 * @throws JSONException
	 *             throws exception if there is error during data extraction
	 */
	private long processSendPagerJSONResonse(JSONObject jsonResponse)
			throws JSONException {
		long serverTime = 0;
		// getString throws JSONException when a key is missing. sendPager logs that and returns 0.
		String responseType = jsonResponse.getString("message-type");
		if (responseType != null
				&& responseType.equals("Send-Pager-Response")) {
			JSONObject messageBody = jsonResponse.getJSONObject("message-body");

			String responseDescription = messageBody.getString("description");
			// Success needs response-code "200" compared as a string and a description of exactly
			// "Message Received". Any other wording returns 0.
			if (messageBody.getString("response-code").equals("200")
					&& responseDescription.equals("Message Received")) {
				// The timestamp is read from the top-level object, not from "message-body".
				serverTime = jsonResponse.getLong("message-timestamp");
			}
		}
		return serverTime;
	}

	// /////////////// fetch inbox pagers related methods //////////////////

	/**
	 * Fetches all the pending (to-be-delivered, unarchived) pagers from the
	 * server.
	 * 
	 * @return List of pending pagers
	 * @throws NetworkException
	 *             throws if Errors in communication with the server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<Pager> fetchPendingPagers() throws NetworkException,
			IOException {
		// 0-- unarchived pager
		String[] pagerType = {"TO_BE_DELIVERED" };

		// The literal must match PAGER_TO_BE_DELIVERED. deleteStatus 0 selects unarchived pagers,
		// with zero timestamps and a zero range.
		return fetchPagers(0, 0, 0, pagerType, null, 0, 0);
	}

	/**
	 * Fetches all the delivered and read unarchived pagers from the server in a
	 * time duration
	 * 
	 * @param fromTimestamp
	 * @param toTimestamp
	 * @return List of delivered pagers
	 * @throws NetworkException
	 *             throws if Errors in communication with the server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<Pager> fetchDeliveredPagers(long fromTimestamp,
			long toTimestamp) throws NetworkException, IOException {
		// 0-- unarchived pager
		String[] pagerType = { "DELIVERED","READ" ,"ACCEPTED","DECLINED" };

		// The arguments are positional: fromTimestamp fills the beforeTimestamp slot and
		// toTimestamp the afterTimestamp slot. The status literals equal PAGER_DELIVERED,
		// PAGER_READ, PAGER_ACCEPTED and PAGER_DECLINED.
		return fetchPagers(0, fromTimestamp, toTimestamp, pagerType, null, 0, 0);
	}

	public ArrayList<Pager> fetchPagersWithId(String[] pagerIds)
			throws NetworkException, IOException {
		// 0-- unarchived pager
		String[] pagerType = { "TO_BE_DELIVERED"};

		// Only unarchived TO_BE_DELIVERED pagers among the given ids are requested.
		return fetchPagers(0, 0, 0, pagerType, pagerIds, 0, 0);
	}

	/**
	 * Fetches all the delivered and read unarchived pagers from the server in a
	 * specified range
	 * 
	 * @param timestamp
	 * @param rangeStart
	 * @param rangeEnd
	 * @return List of delivered pagers
	 * @throws NetworkException
	 *             throws if Errors in communication with the server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<Pager> fetchDeliveredPagersByRange(long timestamp,
			int rangeStart, int rangeEnd) throws NetworkException, IOException {
		// 0--unarchived pager
		String[] pagerType = { "DELIVERED","READ","ACCEPTED","DECLINED" };

		// beforeTimestamp is 0 and timestamp fills the afterTimestamp slot. rangeStart and
		// rangeEnd pass through unchanged.
		return fetchPagers(0, 0, timestamp, pagerType, null, rangeStart,
				rangeEnd);
	}

	/**
	 * Fetches all the deleted pagers (delivered & read) from the server
	 * 
	 * @param fromTimestamp
	 * @param toTimestamp
	 * @return List of delivered & read deleted pagers
	 * @throws NetworkException
	 *             throws if Errors in communication with the server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<Pager> fetchDeletedPagers(long fromTimestamp,
			long toTimestamp) throws NetworkException, IOException {
		// 1-- archived pager
		String[] pagerType = { "DELIVERED", "READ" };

		// deleteStatus 1 selects archived pagers. Only DELIVERED and READ are asked for, so
		// archived ACCEPTED or DECLINED pagers are not requested.
		return fetchPagers(1, fromTimestamp, toTimestamp, pagerType, null, 0, 0);
	}

	/**
	 * Fetches all the pagers for a given set of pager types (deleted/
	 * undeleted). The pagers are fetched for a time duration or for the given
	 * pager IDs or for a specified range
	 * 
	 * @param deleteStatus
	 *            0 for unarchived and 1 for archived pagers
	 * @param beforeTimestamp
	 * @param afterTimestamp
	 * @param pagerType
	 *            list of pager types to fetch
	 * @param pagerIds
	 * @param rangeStart
	 * @param rangeEnd
	 * @return List of pagers
	 * @throws NetworkException
	 *             throws if Errors in communication with the server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<Pager> fetchPagers(int deleteStatus, long beforeTimestamp,
			long afterTimestamp, String[] pagerType, String[] pagerIds,
			int rangeStart, int rangeEnd) throws NetworkException, IOException {

		// Return contract: an empty list on error code 103, and null when executeJSONRequest
		// returns null. Otherwise the result is whatever the parser gives, which is null for an
		// unexpected message-type. Every other NetworkException reaches the caller.
		ArrayList<Pager> pagerList = null;
		JSONObject jsonReceivedResponse = null;

		JSONObject fetchDeliveredPagerFromJSON = PagerRequests
				.getFetchPagerJSONRequest(mAccountNo, mSender, mSessionId,
						deleteStatus, beforeTimestamp, afterTimestamp,
						pagerType, pagerIds, rangeStart, rangeEnd);
		LogAdapter.debug("fetch pager request: "
				+ fetchDeliveredPagerFromJSON.toString());

		// execute the fetch pager request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					fetchDeliveredPagerFromJSON, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// if error code is 103 (no record found) then empty list is
			// returned else, the same exception is thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				pagerList = new ArrayList<Pager>();
			} else {
				throw ex;
			}
		}
		// The acknowledgement goes out only after parsing, and it goes out even when parsing
		// returned null. If it throws, the parsed list is lost along with the exception.
		if (jsonReceivedResponse != null) {
			LogAdapter.debug("fetch pager response: "
					+ jsonReceivedResponse.toString());
			// process json response and create array of pagers
			pagerList = processFetchPagersJSONResponse(jsonReceivedResponse);
			// send read acknowledge back to server
			mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId,
					jsonReceivedResponse, REQUEST_TIMEOUT);
		}
		return pagerList;
	}

	/**
	 * Same 103 handling as fetchPagers, but no acknowledgement is sent. Each element is the latest
	 * message of one thread.
	 */
	public ArrayList<Pager> fetchMessageThreads() throws NetworkException,
			IOException {

		ArrayList<Pager> pagerList = null;
		JSONObject jsonReceivedResponse = null;

		JSONObject getMessageThreadJSONRequest = PagerRequests
				.getMessageThreadJSONRequest(mAccountNo, mSender, mSessionId);
		LogAdapter.debug("fetch all message threads request: "
				+ getMessageThreadJSONRequest.toString());

		// execute the fetch threads request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					getMessageThreadJSONRequest, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// if error code is 103 (no record found) then empty list is
			// returned else, the same exception is thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				pagerList = new ArrayList<Pager>();
			} else {
				throw ex;
			}
		}
		if (jsonReceivedResponse != null) {
			LogAdapter.debug("fetch all message threads response: "
					+ jsonReceivedResponse.toString());
			// process json response and create array of pagers
			pagerList = processGetThreadsJSONResponse(jsonReceivedResponse);
		}
		return pagerList;
	}

	/**
	 * Parses "get-message-tags-response", which reuses the "message-thread" array and the thread
	 * mapper. Unlike fetchPagers, no acknowledgement is sent.
	 */
	public ArrayList<Pager> fetchMessageTags() throws NetworkException,
			IOException {
		ArrayList<Pager> messageList = null;
		JSONObject jsonReceivedResponse = null;
		JSONObject getTagConversationsRequest = PagerRequests
				.getMessageTagsJSONRequest(mAccountNo, mSender, mSessionId);
		LogAdapter.debug("fetch all message tags request: "
				+ getTagConversationsRequest.toString());
		// execute the fetch tags request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					getTagConversationsRequest, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// if error code is 103 (no record found) then empty list is
			// returned else, the same exception is thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				messageList = new ArrayList<Pager>();
			} else
				throw ex;

		}

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("fetch all message tags response: "
					+ jsonReceivedResponse.toString());
			// process json response and create array of pagers
			messageList = processGetTagsJSONResponse(jsonReceivedResponse);
		}
		return messageList;
	}

	/**
	 * Same 103 rule and null-on-no-response as fetchPagers, without the acknowledgement step.
	 */
	public ArrayList<Pager> fetchTagConversations(ArrayList<String> tagList,
			int rangeStart, int rangeEnd) throws NetworkException, IOException {
		ArrayList<Pager> pagerList = null;
		JSONObject jsonReceivedResponse = null;
		JSONObject getTagConversationsRequest = PagerRequests
				.getTagConversationsJSONRequest(mAccountNo, mSender,
						mSessionId, tagList, rangeStart, rangeEnd);
		LogAdapter.debug("fetch tag conversations request: "
				+ getTagConversationsRequest.toString());
		// execute the fetch tag conversations request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					getTagConversationsRequest, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// if error code is 103 (no record found) then empty list is
			// returned else, the same exception is thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				pagerList = new ArrayList<Pager>();
			} else
				throw ex;
		}
		if (jsonReceivedResponse != null) {
			LogAdapter.debug("fetch tag conversations response: "
					+ jsonReceivedResponse.toString());
			// process json response and create array of pagers
			pagerList = processGetTagConversationsJSONResponse(jsonReceivedResponse);
		}
		return pagerList;
	}

	/**
	 * Same 103 rule and null-on-no-response as fetchPagers, without the acknowledgement step.
	 */
	public ArrayList<Pager> fetchThreadConversations(String threadId,
			int rangeStart, int rangeEnd) throws NetworkException, IOException {
		ArrayList<Pager> pagerList = null;
		JSONObject jsonReceivedResponse = null;
		JSONObject getThreadConversationsRequest = PagerRequests
				.getThreadConversationsJSONRequest(mAccountNo, mSender,
						mSessionId, threadId, rangeStart, rangeEnd);
		LogAdapter.debug("fetch thread conversations request: "
				+ getThreadConversationsRequest.toString());
		// execute the fetch thread conversations request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					getThreadConversationsRequest, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// if error code is 103 (no record found) then empty list is
			// returned else, the same exception is thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				pagerList = new ArrayList<Pager>();
			} else
				throw ex;
		}
		if (jsonReceivedResponse != null) {
			LogAdapter.debug("fetch thread conversations response: "
					+ jsonReceivedResponse.toString());
			// process json response and create array of pagers
			pagerList = processGetThreadConversationsJSONResponse(jsonReceivedResponse);
		}
		return pagerList;
	}

	/**
	 * Process the received json and create array of pager object
	 * 
	 * @param jsonResponse
	 *            json to process
	 * @return list of pagers
	 */
	private ArrayList<Pager> processFetchPagersJSONResponse(
			JSONObject jsonResponse) {
		ArrayList<Pager> pagerList = null;
		try {
			// The result is null unless message-type is exactly "receive-pager".
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null
					&& responseType
							.equals("receive-pager")) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray pagerArray = messageBody.getJSONArray("pager");

				// The JSONException catch sits outside the loop, so a failing entry stops parsing
				// and the list keeps only the pagers parsed before it. For 5 entries where the
				// third lacks "optional-value", 2 pagers come back. Null results (no recipients)
				// are skipped without stopping the loop.
				pagerList = new ArrayList<Pager>(pagerArray.length());
				for (int i = 0; i < pagerArray.length(); i++) {
					// process pager array
					JSONObject pagerJSONObject = pagerArray.getJSONObject(i);
					Pager pager = populatePagerFromJSONObject(pagerJSONObject);
					// add the pager to list
					if (pager != null)
						pagerList.add(pager);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processFetchPagersJSONResponse", e);
		}
		return pagerList;
	}

	/**
	 * Process the received json. It process all the messages for get thread
	 * messages response and create arrays of past messages
	 * 
	 * @param jsonResponse
	 * @return ArrayList<Pager>
	 */
	private ArrayList<Pager> processGetThreadConversationsJSONResponse(
			JSONObject jsonResponse) {
		ArrayList<Pager> pagerList = null;
		try {
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null
					&& responseType
							.equals("get-thread-messages-response")) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray pagerArray = messageBody.getJSONArray("pager");

				// A JSONException stops the loop and returns the conversations parsed so far.
				pagerList = new ArrayList<Pager>(pagerArray.length());
				for (int pagerCounter = 0; pagerCounter < pagerArray.length(); pagerCounter++) {
					// process pager array
					JSONObject pagerJSONObject = pagerArray
							.getJSONObject(pagerCounter);
					Pager pager = populateThreadConversationFromJSONObject(pagerJSONObject);
					// add the pager to list
					if (pager != null)
						pagerList.add(pager);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetThreadConversationsJSONResponse", e);
		}
		return pagerList;
	}

	/**
	 * Keyed on "get-tag-messages-response" and built with the thread conversation mapper, so the
	 * entries have the same shape as thread messages.
	 */
	private ArrayList<Pager> processGetTagConversationsJSONResponse(
			JSONObject jsonResponse) {
		ArrayList<Pager> messageList = null;
		try {
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null
					&& responseType
							.equals("get-tag-messages-response")) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray pagerArray = messageBody.getJSONArray("pager");

				messageList = new ArrayList<Pager>(pagerArray.length());
				for (int pagerCounter = 0; pagerCounter < pagerArray.length(); pagerCounter++) {
					// process pager array
					JSONObject pagerJSONObject = pagerArray
							.getJSONObject(pagerCounter);
					Pager pager = populateThreadConversationFromJSONObject(pagerJSONObject);
					// add the pager to list
					if (pager != null)
						messageList.add(pager);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetTagConversationsJSONResponse", e);
		}
		return messageList;
	}

	/**
	 * Process the received json. It process all the message threads and
	 * creates a list with the latest message of each thread
	 * 
	 * @param jsonResponse
	 * @return ArrayList<Pager>
	 */
	private ArrayList<Pager> processGetThreadsJSONResponse(JSONObject jsonResponse) {
		ArrayList<Pager> pagerList = null;
		try {
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null
					&& responseType
							.equals("get-message-thread-response")) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray pagerArray = messageBody
						.getJSONArray("message-thread");

				pagerList = new ArrayList<Pager>(pagerArray.length());
				for (int pagerCounter = 0; pagerCounter < pagerArray.length(); pagerCounter++) {
					// process pager array
					JSONObject pagerJSONObject = pagerArray
							.getJSONObject(pagerCounter);

					Pager pager = populateMessageThreadFromJSONObject(pagerJSONObject);
					// add the pager to list
					if (pager != null)
						pagerList.add(pager);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetThreadsJSONResponse", e);
		}
		return pagerList;
	}

	/**
	 * Tags arrive in a "message-thread" array and are mapped like thread summaries, so each one
	 * needs a "latest-pager".
	 */
	private ArrayList<Pager> processGetTagsJSONResponse(JSONObject jsonResponse) {
		ArrayList<Pager> messageList = null;
		try {
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null
					&& responseType
							.equals("get-message-tags-response")) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray pagerArray = messageBody
						.getJSONArray("message-thread");

				messageList = new ArrayList<Pager>(pagerArray.length());
				for (int pagerCounter = 0; pagerCounter < pagerArray.length(); pagerCounter++) {
					// process pager array
					JSONObject pagerJSONObject = pagerArray
							.getJSONObject(pagerCounter);

					Pager pager = populateMessageThreadFromJSONObject(pagerJSONObject);
					// add the pager to list
					if (pager != null)
						messageList.add(pager);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetTagsJSONResponse", e);
		}
		return messageList;
	}

	/**
	 * Fetch the information from the json and assign it to the pager object
	 * 
	 * @param jsonObject
	 *            Pager JSON object containing pager information
	 * @return pager object, or null if it has no recipients
	 * @throws JSONException
	 *             throws exception if there is error during data extraction
	 */
	private Pager populatePagerFromJSONObject(JSONObject jsonObject)
			throws JSONException {
		Pager pager = new Pager();

		// optString, optInt and optLong return "", 0 and 0 for absent keys, so each scalar field
		// is filled even when the server omits it. Only "optional-value" and "to-user-list" are
		// mandatory for this object.
		pager.setId(jsonObject.optString("pager-id"));
		pager.setThreadId(jsonObject.optString("thread-id"));
		pager.setEscalationFlag(jsonObject.optInt("escalation-flag"));

		pager.setSenderId(jsonObject.optString("pager-sender"));
		pager.setSenderFirstName(jsonObject.optString("first-name"));
		pager.setSenderLastName(jsonObject.optString("last-name"));
		pager.setSenderHospital(jsonObject.optString("hospital-name"));
		pager.setSenderDepartment(jsonObject.optString("department"));
		pager.setSenderLocation(jsonObject.optString("location"));
		pager.setSenderRole(jsonObject.optString("role"));
		pager.setSenderPractice(jsonObject.optString("practice"));
		pager.setSenderTitle(jsonObject.optString("title"));

		pager.setMessage(jsonObject.optString("message"));
		pager.setPriority(jsonObject.optString("pager-priority"));
		pager.setDeleteStatus(jsonObject.optInt("isDeleted"));
		pager.setExpiryDate(jsonObject.optLong("expiry-date"));
		pager.setServerTime(jsonObject.optLong("message-time"));
		pager.setSenderPhoneNumber(jsonObject.optString("phone-number"));

		// readFlag is compared case-insensitively. ACCEPTED and DECLINED mark the pager read and
		// record the response. READ marks it read with no response. Any other value, including
		// DELIVERED or a missing key (optString gives ""), leaves it unread with no response.
		String readFlagStr = jsonObject.optString("readFlag");
		if (readFlagStr.equalsIgnoreCase(PAGER_ACCEPTED)) {
			pager.setLocalReadFlag(1);
			pager.setResponseStatus(PAGER_RESPONSE_ACCEPTED);
		} else if (readFlagStr.equalsIgnoreCase(PAGER_DECLINED)) {
			pager.setLocalReadFlag(1);
			pager.setResponseStatus(PAGER_RESPONSE_DECLINED);
		}

		else {
			if (readFlagStr.equalsIgnoreCase(PAGER_READ)) {
				pager.setLocalReadFlag(1);
				pager.setResponseStatus(PAGER_NO_RESPONSE);
			} else {
				pager.setLocalReadFlag(0);
				pager.setResponseStatus(PAGER_NO_RESPONSE);
			}
		}
		// "label-list" may be missing in the response
		try {
			// getJSONArray throws when the key is absent or not an array. That lands in the catch
			// and gives an empty label list instead of failing the pager. Only ids survive: each
			// ContactLabel gets an empty name and 0, and a non-numeric entry becomes id 0 through
			// optInt.
			JSONArray labelArray = jsonObject.getJSONArray("label-list");
			ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>(
					labelArray.length());
			int labelId;
			for (int i = 0; i < labelArray.length(); i++) {
				labelId = labelArray.optInt(i);
				labelList.add(new ContactLabel("", labelId, 0));
			}
			pager.setLabelList(labelList);
		} catch (JSONException e) {
			LogAdapter.debug("Label list is null");
			pager.setLabelList(new ArrayList<ContactLabel>());
		}

		/*-----------------------------------------------------
		 * Code for Extracting optional value of the Voice Page
		 * ---------------------------------------------------
		 */

		JSONObject optinalValueObject = jsonObject
				.getJSONObject("optional-value");
		// getJSONObject throws when "optional-value" is absent. That ends this pager, and through
		// the caller's catch it also ends every pager after it in the same response. An empty
		// object takes the else branch and blanks all three attachment fields.
		if (optinalValueObject != null && optinalValueObject.length() > 0) {
			JSONArray voiceFileNameArray = optinalValueObject
					.optJSONArray("voiceFile");

			if (voiceFileNameArray != null && voiceFileNameArray.length() > 0) {

				pager.setVoicePageId(voiceFileNameArray.optString(0));
			} else {
				pager.setVoicePageId("");
			}
			JSONArray imageFileNameArray = optinalValueObject
					.optJSONArray("attachmentFile");
			if (imageFileNameArray != null && imageFileNameArray.length() > 0) {
				pager.setImageAttId(imageFileNameArray.optString(0));
			} else {
				pager.setImageAttId("");
			}

			// Patient Attachment
			JSONArray patientAttachmentArray = optinalValueObject
					.optJSONArray("patient-attachment");
			if (patientAttachmentArray != null
					&& patientAttachmentArray.length() > 0) {
				// Only the first element is decoded. getEchartAttachment shows how the field count
				// maps to the attachment.
				String[] reportarrayValue = patientAttachmentArray.optString(0)
						.split("\\|");
				pager.setPatientReportAttachment(getEchartAttachment(reportarrayValue));
			} else {
				pager.setPatientReportAttachment(null);
			}
		} else {
			pager.setVoicePageId("");
			pager.setImageAttId("");
			pager.setPatientReportAttachment(null);
		}

		/*---------------------------------------------
		 * Code for Extracting Message Label of the Page
		 * --------------------------------------------
		 */

		JSONArray messageLabelArray = jsonObject.optJSONArray("message_tag_list");

		ArrayList<String> tagList;
		// A missing or empty "message_tag_list" gives an empty list, so the tag list set on the
		// pager is never null.
		if (messageLabelArray == null || messageLabelArray.length() == 0) {
			tagList = new ArrayList<String>(0);
		} else {

			tagList = new ArrayList<String>(messageLabelArray.length());
			for (int labelCounter = 0; labelCounter < messageLabelArray.length(); labelCounter++) {
				tagList.add(messageLabelArray.optString(labelCounter));
			}
		}

		pager.setTagList(tagList);

		ArrayList<PagerAddress> toUserList = new ArrayList<PagerAddress>();
		JSONArray toUserListsArray = jsonObject.getJSONArray("to-user-list");
		JSONObject toUserObject;
		// A pager with no recipients yields null, and the list processors skip it. Everything read
		// above is discarded in that case. getJSONArray runs first, so a missing "to-user-list"
		// throws instead of returning null.
		if (toUserListsArray.length() == 0) {
			return null;
		}

		for (int toUserCounter = 0; toUserCounter < toUserListsArray.length(); toUserCounter++) {
			toUserObject = toUserListsArray.getJSONObject(toUserCounter);

			toUserList.add(new PagerAddress(toUserObject
					.optString("to-user-id"), toUserObject.optString("title"),
					toUserObject.optString("first-name"), toUserObject
							.optString("last-name"), toUserObject
							.optString("practice"), toUserObject
							.optString("role"), toUserObject
							.optString("department"), toUserObject
							.optString("location"), toUserObject
							.optString("hospital-name"), toUserObject
							.optLong("avatar-last-updated-time")));
		}
		pager.setToUserList(toUserList);
		// check brodcase message status and set in the pager
		if (pager.getSenderId().startsWith(BROADCAST_USER_ID)) {
			pager.setSenderFirstName("");
			pager.setSenderLastName(BROADCAST_USER_NAME);
			pager.setSenderHospital("");
			pager.setSenderDepartment("");
			pager.setSenderLocation("");
			pager.setBroadcastMsgStatus(true);
		}
		return pager;
	}

	/**
	 * this method will return the eChart Report Attachment;
	 * 
	 * @return EChartReportAttachment, or null for an unexpected field count
	 */
	private EChartReportAttachment getEchartAttachment(
			String[] reportarrayValue) {
		EChartReportAttachment prAttachment=null;
		
		// The count of "|"-separated fields decides the mapping. Four to seven fields fill the
		// constructor in order, and any missing trailing fields become "". Any other count gives
		// null, so the pager keeps no report attachment. String.split drops trailing empty
		// strings, so "P1|Ann|R9|CBC|||" yields 4 fields, not 7, and still maps.
		if (reportarrayValue.length == 4) {
			prAttachment = new EChartReportAttachment(reportarrayValue[0],
					reportarrayValue[1], reportarrayValue[2],
					reportarrayValue[3], "", "", "");
		} else if (reportarrayValue.length == 5) {
			prAttachment = new EChartReportAttachment(reportarrayValue[0],
					reportarrayValue[1], reportarrayValue[2],
					reportarrayValue[3], reportarrayValue[4], "", "");
		} else if (reportarrayValue.length == 6) {
			prAttachment = new EChartReportAttachment(reportarrayValue[0],
					reportarrayValue[1], reportarrayValue[2],
					reportarrayValue[3], reportarrayValue[4], reportarrayValue[5],
					"");
		} else if (reportarrayValue.length == 7) {
			prAttachment = new EChartReportAttachment(reportarrayValue[0],
					reportarrayValue[1], reportarrayValue[2],
					reportarrayValue[3], reportarrayValue[4], reportarrayValue[5],
					reportarrayValue[6]);
		}
		return prAttachment;
	}

	/**
	 * Fetch the information from the json and assign it to the pager object
	 * 
	 * @param jsonObject
	 *            Pager JSON object containing pager information
	 * @return pager object
	 * @throws JSONException
	 *             throws exception if there is error during data extraction
	 */
	private Pager populateMessageThreadFromJSONObject(JSONObject jsonObject)
			throws JSONException {
		Pager pager = new Pager();

		pager.setThreadId(jsonObject.optString("thread-id"));
		pager.setEscalationFlag(jsonObject.optInt("escalation-flag"));

		// "latest-pager" is mandatory: its absence throws and ends parsing of the whole thread
		// list. An empty object leaves the pager with only thread id and escalation flag. That
		// pager is still returned and added, since the recipient check sits inside this block.
		JSONObject messageObject = jsonObject.getJSONObject("latest-pager");
		if (messageObject != null && messageObject.length() > 0) {
			pager.setSenderDepartment(messageObject.optString("department"));
			pager.setExpiryDate(messageObject.optLong("expiry-date"));
			pager.setSenderFirstName(messageObject.optString("first-name"));
			pager.setSenderHospital(messageObject.optString("hospital-name"));
			pager.setDeleteStatus(messageObject.optInt("isDeleted"));
			pager.setSenderLastName(messageObject.optString("last-name"));
			pager.setSenderLocation(messageObject.optString("location"));
			pager.setMessage(messageObject.optString("message"));
			pager.setServerTime(messageObject.optLong("message-time"));

			/*-----------------------------------------------------
			 * Code for Extracting optional value of the Voice Page
			 * ---------------------------------------------------
			 */

			JSONObject optinalValueObject = messageObject
					.getJSONObject("optional-value");
			// "optional-value" inside "latest-pager" is mandatory as well. An empty object blanks
			// the three attachment fields.
			if (optinalValueObject != null && optinalValueObject.length() > 0) {
				JSONArray voiceFileNameArray = optinalValueObject
						.optJSONArray("voiceFile");

				if (voiceFileNameArray != null
						&& voiceFileNameArray.length() > 0) {
					pager.setVoicePageId(voiceFileNameArray.optString(0));
				} else {
					pager.setVoicePageId("");
				}
				JSONArray imageFileNameArray = optinalValueObject
						.optJSONArray("attachmentFile");
				if (imageFileNameArray != null
						&& imageFileNameArray.length() > 0) {
					pager.setImageAttId(imageFileNameArray.optString(0));
				} else {
					pager.setImageAttId("");
				}

				// Patient Attachment
				JSONArray patientAttachmentArray = optinalValueObject
						.optJSONArray("patient-attachment");
				if (patientAttachmentArray != null
						&& patientAttachmentArray.length() > 0) {
					String[] reportarrayValue = patientAttachmentArray
							.optString(0).split("\\|");
					pager.setPatientReportAttachment(getEchartAttachment(reportarrayValue));
				} else {
					pager.setPatientReportAttachment(null);
				}

			} else {
				pager.setVoicePageId("");
				pager.setImageAttId("");
				pager.setPatientReportAttachment(null);
			}
			// Must stay before the sender comparison and the broadcast check below, both of which
			// read getSenderId().
			pager.setId(messageObject.optString("pager-id"));
			pager.setPriority(messageObject.optString("pager-priority"));
			pager.setSenderId(messageObject.optString("pager-sender"));
			pager.setSenderPhoneNumber(messageObject.optString("phone-number"));
			// if message by other else assign the proper informatio bout the
			// local and response flag
			if (pager.getSenderId().equalsIgnoreCase(
					MobileCare.getAppUser().getUserId())) {
				pager.setLocalReadFlag(1);
			} else {

				String readFlagStr = messageObject.optString("readFlag");
				if (readFlagStr.equalsIgnoreCase(PAGER_ACCEPTED)) {
					pager.setLocalReadFlag(1);
					pager.setResponseStatus(PAGER_RESPONSE_ACCEPTED);
				} else if (readFlagStr.equalsIgnoreCase(PAGER_DECLINED)) {
					pager.setLocalReadFlag(1);
					pager.setResponseStatus(PAGER_RESPONSE_DECLINED);
				} else if (readFlagStr
						.equalsIgnoreCase(PAGER_READ)) {
					pager.setLocalReadFlag(1);
					pager.setResponseStatus(PAGER_NO_RESPONSE);
				} else if (readFlagStr
						.equalsIgnoreCase(PAGER_CANNOT_DELIVERED)) {
					pager.setLocalReadFlag(0);
					pager.setResponseStatus(PAGER_NO_RESPONSE);
				} else {
					pager.setLocalReadFlag(0);
					pager.setResponseStatus(PAGER_NO_RESPONSE);
				}
			}

			pager.setSenderRole(messageObject.optString("role"));
			pager.setSenderPractice(messageObject.optString("practice"));
			pager.setSenderTitle(messageObject.optString("title"));

			// "label-list" may be missing in the response
			try {
				JSONArray labelArray = messageObject.getJSONArray("label-list");
				ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>(
						labelArray.length());
				int labelId;
				for (int i = 0; i < labelArray.length(); i++) {
					labelId = labelArray.optInt(i);
					labelList.add(new ContactLabel("", labelId, 0));
				}
				pager.setLabelList(labelList);
			} catch (JSONException e) {
				LogAdapter.debug("Label list is null");
				pager.setLabelList(new ArrayList<ContactLabel>());
			}

			/*---------------------------------------------
			 * Code for Extracting Message Label of the Page
			 * --------------------------------------------
			 */

			JSONArray messageTagArray = messageObject
					.optJSONArray("message_tag_list");

			ArrayList<String> messageTagList;
			if (messageTagArray == null || messageTagArray.length() == 0) {
				messageTagList = new ArrayList<String>(0);
			} else {
				messageTagList = new ArrayList<String>(messageTagArray.length());
				for (int labelCounter = 0; labelCounter < messageTagArray
						.length(); labelCounter++) {
					messageTagList.add(messageTagArray.optString(labelCounter));
				}
			}

			pager.setTagList(messageTagList);

			ArrayList<PagerAddress> toUserList = new ArrayList<PagerAddress>();
			JSONArray toUserListsArray = messageObject
					.getJSONArray("to-user-list");
			JSONObject toUserObject;
			// Returns null for a thread whose latest message has no recipients, so the caller
			// drops the whole thread.
			if (toUserListsArray.length() == 0) {
				return null;
			}

			for (int toUserCounter = 0; toUserCounter < toUserListsArray
					.length(); toUserCounter++) {
				toUserObject = toUserListsArray.getJSONObject(toUserCounter);

				toUserList.add(new PagerAddress(toUserObject
						.optString("to-user-id"), toUserObject
						.optString("title"), toUserObject
						.optString("first-name"), toUserObject
						.optString("last-name"), toUserObject
						.optString("practice"), toUserObject.optString("role"),
						toUserObject.optString("department"), toUserObject
								.optString("location"), toUserObject
								.optString("hospital-name"), toUserObject
								.optLong("avatar-last-updated-time")));
				// take the last message status
				pager.setMessageStatus(toUserObject.optString("status"));
				// Overwritten for each recipient, so the pager keeps the status and time of the
				// last recipient in the array. For recipients DELIVERED at 100, READ at 250 and
				// ACCEPTED at 180, the pager ends with ACCEPTED and 180, not the latest time.
				pager.setResponseTime(toUserObject
						.optLong("lastModifiedTime"));
			}
			pager.setToUserList(toUserList);
			// check brodcase message status and set in the pager
			if (pager.getSenderId().startsWith(BROADCAST_USER_ID)) {
				pager.setSenderTitle("");
				pager.setSenderFirstName("");
				pager.setSenderLastName(BROADCAST_USER_NAME);
				pager.setSenderHospital("");
				pager.setSenderRole("");
				pager.setSenderPractice("");
				pager.setSenderDepartment("");
				pager.setSenderLocation("");
				pager.setBroadcastMsgStatus(true);
			}
		}
		return pager;
	}

	/**
	 * Fetch the information from the json and assign it to the pager object
	 * 
	 * @param jsonObject
	 *            Pager JSON object containing pager information
	 * @return pager object, or null if it has no recipients
	 * @throws JSONException
	 *             throws exception if there is error during data extraction
	 */
	private Pager populateThreadConversationFromJSONObject(JSONObject jsonObject)
			throws JSONException {
		Pager pager = new Pager();

		pager.setThreadId(jsonObject.optString("thread-id"));
		pager.setEscalationFlag(jsonObject.optInt("escalation-flag"));

		pager.setSenderDepartment(jsonObject.optString("department"));
		pager.setExpiryDate(jsonObject.optLong("expiry-date"));

		pager.setSenderFirstName(jsonObject.optString("first-name"));
		pager.setSenderHospital(jsonObject.optString("hospital-name"));

		pager.setDeleteStatus(jsonObject.optInt("isDeleted"));

		pager.setSenderLastName(jsonObject.optString("last-name"));
		pager.setSenderLocation(jsonObject.optString("location"));
		pager.setMessage(jsonObject.optString("message"));
		pager.setServerTime(jsonObject.optLong("message-time"));

		/*-----------------------------------------------------
		 * Code for Extracting optional value of the Voice Page
		 * ---------------------------------------------------
		 */

		JSONObject optinalValueObject = jsonObject
				.getJSONObject("optional-value");
		// "optional-value" is mandatory for each conversation entry. A missing one throws and
		// stops the caller's loop.
		if (optinalValueObject != null && optinalValueObject.length() > 0) {
			JSONArray voiceFileNameArray = optinalValueObject
					.optJSONArray("voiceFile");

			if (voiceFileNameArray != null && voiceFileNameArray.length() > 0) {
				pager.setVoicePageId(voiceFileNameArray.optString(0));
			} else {
				pager.setVoicePageId("");
			}
			JSONArray imageFileNameArray = optinalValueObject
					.optJSONArray("attachmentFile");
			if (imageFileNameArray != null && imageFileNameArray.length() > 0) {
				pager.setImageAttId(imageFileNameArray.optString(0));
			} else {
				pager.setImageAttId("");
			}

			// Patient Attachment
			JSONArray patientAttachmentArray = optinalValueObject
					.optJSONArray("patient-attachment");
			if (patientAttachmentArray != null
					&& patientAttachmentArray.length() > 0) {
				String[] reportarrayValue = patientAttachmentArray.optString(0)
						.split("\\|");
				pager.setPatientReportAttachment(getEchartAttachment(reportarrayValue));
			} else {
				pager.setPatientReportAttachment(null);
			}

		} else {
			pager.setVoicePageId("");
			pager.setImageAttId("");
			pager.setPatientReportAttachment(null);
		}
		// Must stay before the sender comparison and the broadcast check below, both of which read
		// getSenderId().
		pager.setId(jsonObject.optString("pager-id"));
		pager.setPriority(jsonObject.optString("pager-priority"));
		pager.setSenderId(jsonObject.optString("pager-sender"));
		pager.setSenderPhoneNumber(jsonObject.optString("phone-number"));
		// if message by other else assign the proper informatio bout the local
		// and response flag
		if (pager.getSenderId().equalsIgnoreCase(
				MobileCare.getAppUser().getUserId())) {
			pager.setLocalReadFlag(1);
		} else {

			String readFlagStr = jsonObject.optString("readFlag");
			if (readFlagStr.equalsIgnoreCase(PAGER_ACCEPTED)) {
				pager.setLocalReadFlag(1);
				pager.setResponseStatus(PAGER_RESPONSE_ACCEPTED);
			} else if (readFlagStr.equalsIgnoreCase(PAGER_DECLINED)) {
				pager.setLocalReadFlag(1);
				pager.setResponseStatus(PAGER_RESPONSE_DECLINED);
			} else if (readFlagStr
					.equalsIgnoreCase(PAGER_READ)) {
				pager.setLocalReadFlag(1);
				pager.setResponseStatus(PAGER_NO_RESPONSE);
			} else {
				pager.setLocalReadFlag(0);
				pager.setResponseStatus(PAGER_NO_RESPONSE);
			}

		}
		pager.setSenderRole(jsonObject.optString("role"));
		pager.setSenderPractice(jsonObject.optString("practice"));
		pager.setSenderTitle(jsonObject.optString("title"));


		// "label-list" may be missing in the response
		try {
			JSONArray labelArray = jsonObject.getJSONArray("label-list");
			ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>(
					labelArray.length());
			int labelId;
			for (int i = 0; i < labelArray.length(); i++) {
				labelId = labelArray.optInt(i);
				labelList.add(new ContactLabel("", labelId, 0));
			}
			pager.setLabelList(labelList);
		} catch (JSONException e) {
			LogAdapter.debug("Label list is null");
			pager.setLabelList(new ArrayList<ContactLabel>());
		}

		/*---------------------------------------------
		 * Code for Extracting Message Label of the Page
		 * --------------------------------------------
		 */

		JSONArray messageTagArray = jsonObject.optJSONArray("message_tag_list");

		ArrayList<String> messageTagList;
		if (messageTagArray == null || messageTagArray.length() == 0) {
			messageTagList = new ArrayList<String>(0);
		} else {
			messageTagList = new ArrayList<String>(messageTagArray.length());
			for (int labelCounter = 0; labelCounter < messageTagArray.length(); labelCounter++) {
				messageTagList.add(messageTagArray.optString(labelCounter));
			}
		}

		pager.setTagList(messageTagList);

		ArrayList<PagerAddress> toUserList = new ArrayList<PagerAddress>();
		JSONArray toUserListsArray = jsonObject.getJSONArray("to-user-list");
		JSONObject toUserObject;
		if (toUserListsArray.length() == 0) {
			return null;
		}

		for (int toUserCounter = 0; toUserCounter < toUserListsArray.length(); toUserCounter++) {
			toUserObject = toUserListsArray.getJSONObject(toUserCounter);

			toUserList.add(new PagerAddress(toUserObject
					.optString("to-user-id"), toUserObject.optString("title"),
					toUserObject.optString("first-name"), toUserObject
							.optString("last-name"), toUserObject
							.optString("practice"), toUserObject
							.optString("role"), toUserObject
							.optString("department"), toUserObject
							.optString("location"), toUserObject
							.optString("hospital-name"), toUserObject
							.optLong("avatar-last-updated-time")));
			// take the last message status
			pager.setMessageStatus(toUserObject.optString("status"));
			// Overwritten for each recipient, so the last entry's status and lastModifiedTime win,
			// not the most recent one.
			pager.setResponseTime(toUserObject
					.optLong("lastModifiedTime"));

		}
		pager.setToUserList(toUserList);
		// check brodcase message status and set in the pager
		if (pager.getSenderId().startsWith(BROADCAST_USER_ID)) {
			pager.setSenderTitle("");
			pager.setSenderFirstName("");
			pager.setSenderLastName(BROADCAST_USER_NAME);
			pager.setSenderHospital("");
			pager.setSenderRole("");
			pager.setSenderPractice("");
			pager.setSenderDepartment("");
			pager.setSenderLocation("");
			pager.setBroadcastMsgStatus(true);
		}

		return pager;
	}

	// ////////////////////////////// Feature Get Pager Status Report //////

	/**
	 * Fetches the delivery status of the pagers assigned to other doctors.
	 * 
	 * @param pagerIds
	 * @return List of pager status report
	 * @throws NetworkException
	 *             the exception throws when Errors in communication with the
	 *             server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<PagerStatusReport> fetchPagerDeliveryReports(
			String[] pagerIds) throws NetworkException, IOException {

		// Zero timestamps, so the pager ids alone select what is reported.
		return fetchPagerStatusReports("DELIVERY_REPORT", 0, 0,
				pagerIds);
	}

	/**
	 * Fetches the read status of the given pagers.
	 * 
	 * @param pagerIds
	 * @return List of pager status report
	 * @throws NetworkException
	 *             the exception throws when Errors in communication with the
	 *             server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<PagerStatusReport> fetchPagerReadReports(
			String[] pagerIds) throws NetworkException, IOException {

		return fetchPagerStatusReports("MESSAGE_READ_REPORT", 0, 0,
				pagerIds);
	}

	/**
	 * Fetches the response status of the given pagers.
	 * 
	 * @param pagerIds
	 * @return List of pager status report
	 * @throws NetworkException
	 *             the exception throws when Errors in communication with the
	 *             server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<PagerStatusReport> fetchPagerResponseReports(
			String[] pagerIds) throws NetworkException, IOException {

		return fetchPagerStatusReports("MESSAGE_RESPONSE_REPORT", 0, 0,
				pagerIds);
	}

	/**
	 * Fetch the pager status reports of the sent pagers in the given time
	 * duration
	 * 
	 * @param pagerReportType
	 * @param bebeforeTimeStamp
	 * @param afterTimeStamp
	 * @param pagerIds
	 * @return List of pager status report
	 * @throws NetworkException
	 *             the exception throws when Errors in communication with the
	 *             server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public ArrayList<PagerStatusReport> fetchPagerStatusReports(
			String pagerReportType, long bebeforeTimeStamp,
			long afterTimeStamp, String[] pagerIds) throws NetworkException,
			IOException {

		// Same contract as fetchPagers: an empty list on 103, null on no response, and an
		// acknowledgement after parsing.
		ArrayList<PagerStatusReport> pagerStatusReportList = null;
		JSONObject jsonReceivedResponse = null;

		JSONObject fetchPagerStatusReportJSONRequest = PagerRequests
				.getFetchReportJSONRequest(mAccountNo, mSender, mSessionId,
						pagerReportType, bebeforeTimeStamp, afterTimeStamp,
						pagerIds);
		LogAdapter.debug("delivery report request: "
				+ fetchPagerStatusReportJSONRequest.toString());

		// execute the fetch report request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					fetchPagerStatusReportJSONRequest, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// if error code is 103 (no record found) then empty list is
			// returned else, the same exception is thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				pagerStatusReportList = new ArrayList<PagerStatusReport>();
			} else
				throw ex;
		}

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("delivery report response: "
					+ jsonReceivedResponse.toString());
			// process the json data and assign data to the objects
			pagerStatusReportList = processPagerStatusReportJSONResponse(jsonReceivedResponse);
			mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId,
					jsonReceivedResponse, REQUEST_TIMEOUT);
		}
		return pagerStatusReportList;
	}

	// ///////////////////// feature get sent pagers by id /////////////////
	/**
	 * Fetch the sent pagers and their status reports in the given time
	 * duration
	 * 
	 * @param beforeTimeStamp
	 * @param afterTimeStamp
	 * @param pagerList
	 *            list the sent pagers are added to
	 * @param pagerStatusReportList
	 *            list the status reports are added to
	 * @throws NetworkException
	 *             the exception throws when Errors in communication with the
	 *             server
	 * @throws IOException
	 *             It is thrown in case there is IO error writing file into file
	 *             system Error in communicating with the server
	 */
	public void fetchSentPagersByTimePeriod(long beforeTimeStamp,
			long afterTimeStamp, ArrayList<Pager> pagerList,
			ArrayList<PagerStatusReport> pagerStatusReportList)
			throws NetworkException, IOException {

		fetchSentPagers(beforeTimeStamp, afterTimeStamp, null, 0, 0, pagerList,
				pagerStatusReportList);
	}

	public void fetchSentPagersById(String[] pagerIds,
			ArrayList<Pager> pagerList,
			ArrayList<PagerStatusReport> pagerStatusReportList)
			throws NetworkException, IOException {

		fetchSentPagers(0, 0, pagerIds, 0, 0, pagerList, pagerStatusReportList);
	}

	/**
	 * Results are appended to the caller's lists, which must be non-null and are not cleared
	 * first. On error 103 both lists are left untouched. The report type is always
	 * DELIVERY_REPORT, and no acknowledgement is sent.
	 */
	public void fetchSentPagers(long beforeTimeStamp, long afterTimeStamp,
			String[] pagerIds, int rangeStart, int rangeEnd,
			ArrayList<Pager> pagerList,
			ArrayList<PagerStatusReport> pagerStatusReportList)
			throws NetworkException, IOException {

		JSONObject jsonReceivedResponse = null;

		String pagerType = "DELIVERY_REPORT";
		JSONObject fetchPagerStatusReportJSONRequest = PagerRequests
				.getFetchSentPagerJSONRequest(mAccountNo, mSender, mSessionId,
						pagerType, beforeTimeStamp, afterTimeStamp, pagerIds,
						rangeStart, rangeEnd);
		LogAdapter.debug("fetch sent pager request: "
				+ fetchPagerStatusReportJSONRequest.toString());

		// execute the fetch sent pager request
		try {
			jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
					fetchPagerStatusReportJSONRequest, REQUEST_TIMEOUT);
		} catch (NetworkException ex) {
			// error code 103 (no record found) is ignored, any other error is
			// thrown
			if (ex.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
				// do nothing as the array list is already initilzed
			} else
				throw ex;
		}

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("fetch sent pager response: "
					+ jsonReceivedResponse.toString());
			// process the json data and assign data to the objects
			processSentPagerJSONResponse(jsonReceivedResponse, pagerList,
					pagerStatusReportList);
		}
	}

	/**
	 * Process the received status report json and create the list of
	 * recipient status reports
	 * 
	 * @param jsonResponse
	 *            server json response
	 * @return list of individual pager status
	 */
	private ArrayList<PagerStatusReport> processPagerStatusReportJSONResponse(
			JSONObject jsonResponse) {
		ArrayList<PagerStatusReport> pagerStatusReport = null;
		try {
			String responseType = jsonResponse.getString("message-type");
			// All three report types are accepted whichever pagerReportType was requested.
			if (responseType != null
					&& (responseType.equals("pager-status-report")
							|| responseType.equals("pager-read-report")
							|| responseType.equals("pager-response-report"))) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray pagerArray = messageBody
						.getJSONArray("message-detail");

				pagerStatusReport = new ArrayList<PagerStatusReport>(
						pagerArray.length());
				// Reports are flattened to one per recipient, each repeating its pager id and
				// thread id. Two pagers with 3 and 2 recipients give 5 reports. An empty
				// "recipient-detail" adds nothing, and a missing one throws and ends parsing with
				// the reports gathered so far.
				for (int pagerCounter = 0; pagerCounter < pagerArray.length(); pagerCounter++) {
					JSONObject pagerJSONObject = pagerArray
							.getJSONObject(pagerCounter);
					String pagerId = pagerJSONObject.optString("pager-id");
					String threadId = pagerJSONObject.optString("thread-id");

					JSONArray recipientDetailsArray = pagerJSONObject
							.getJSONArray("recipient-detail");

					// process all the repocipient details
					JSONObject userArrayJSONObj;
					for (int userCounter = 0; userCounter < recipientDetailsArray
							.length(); userCounter++) {
						userArrayJSONObj = recipientDetailsArray
								.getJSONObject(userCounter);
						pagerStatusReport.add(new PagerStatusReport(pagerId,
								threadId, userArrayJSONObj.optString("recipient-address"),
								userArrayJSONObj.optString("title"),
								userArrayJSONObj.optString("first-name"),
								userArrayJSONObj.optString("last-name"),
								userArrayJSONObj.optString("department"),
								userArrayJSONObj.optString("practice"),
								userArrayJSONObj.optString("role"),
								userArrayJSONObj.optString("location"),
								userArrayJSONObj.optString("status"),
								userArrayJSONObj.optLong("lastModifiedTime"),
								userArrayJSONObj.optString("phone-number"),
								userArrayJSONObj.optString("hospital-name")));
					}
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processPagerStatusReportJSONResponse", e);
		}
		return pagerStatusReport;
	}

	/**
	 * Process the received json. It process all the messages and create arrays
	 * of pagers.
	 * 
	 * @param jsonResponse
	 *            server json response
	 * @param pagerList
	 *            list of pagers to add the pagers pareced form the sever
	 *            response json
	 * @param pagerStatusReport
	 *            list of individual pager status
	 */
	private void processSentPagerJSONResponse(JSONObject jsonResponse,
			ArrayList<Pager> pagerList,
			ArrayList<PagerStatusReport> pagerStatusReport) {

		try {
			String responseType = jsonResponse.getString("message-type");
			// Only status and read reports are accepted here. A "pager-response-report" leaves
			// both lists unchanged.
			if (responseType != null
					&& (responseType
							.equals("pager-status-report") || responseType
							.equals("pager-read-report"))) {
				// process pager array

				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray sentPagerArray = messageBody
						.getJSONArray("message-detail");

				for (int pagerCounter = 0; pagerCounter < sentPagerArray
						.length(); pagerCounter++) {

					JSONObject sentPagerArrayJSONObject = sentPagerArray
							.getJSONObject(pagerCounter);
					// The pager is added before its recipients are read. A JSONException in
					// "recipient-detail" therefore leaves this pager in pagerList without any
					// reports. If populateSentPagerFromJSONObject itself throws, nothing is added
					// for this entry.
					pagerList
							.add(populateSentPagerFromJSONObject(sentPagerArrayJSONObject));

					String pagerId = sentPagerArrayJSONObject.optString("pager-id");
					String threadId = sentPagerArrayJSONObject
							.optString("thread-id");

					JSONArray recipientDetailsArray = sentPagerArrayJSONObject
							.getJSONArray("recipient-detail");

					// process all the repocipient details
					JSONObject userArrayJSONObj;
					for (int userCounter = 0; userCounter < recipientDetailsArray
							.length(); userCounter++) {
						userArrayJSONObj = recipientDetailsArray
								.getJSONObject(userCounter);
						pagerStatusReport.add(new PagerStatusReport(pagerId,
								threadId, userArrayJSONObj.optString("recipient-address"),
								userArrayJSONObj.optString("title"),
								userArrayJSONObj.optString("first-name"),
								userArrayJSONObj.optString("last-name"),
								userArrayJSONObj.optString("department"),
								userArrayJSONObj.optString("practice"),
								userArrayJSONObj.optString("role"),
								userArrayJSONObj.optString("location"),
								userArrayJSONObj.optString("status"),
								userArrayJSONObj.optLong("lastModifiedTime"),
								userArrayJSONObj.optString("phone-number"),
								userArrayJSONObj.optString("hospital-name")));
					}
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processSentPagerJSONResponse", e);
		}
	}

	/**
	 * 
	 * Fetch the information from the json and assign it to the pager object
	 * 
	 * @param jsonObject
	 * @return sent pager object
	 * @throws JSONException
	 */
	private Pager populateSentPagerFromJSONObject(JSONObject jsonObject)
			throws JSONException {
		// Sent pagers use camelCase keys ("sender", "messageText", "pagerPriority", "messageTime",
		// "optionalMessageValue") where inbox pagers use hyphenated ones. readFlag, labels and
		// recipients are not read here.
		Pager pager = new Pager();
		// set all the necessary attributes of the pager object from json
		// response
		pager.setId(jsonObject.optString("pager-id"));
		pager.setThreadId(jsonObject.optString("thread-id"));
		pager.setSenderId(jsonObject.optString("sender"));
		pager.setSenderFirstName(jsonObject.optString("first-name"));
		pager.setSenderLastName(jsonObject.optString("last-name"));
		pager.setSenderHospital(jsonObject.optString("hospital-name"));
		pager.setSenderDepartment(jsonObject.optString("department"));
		pager.setSenderLocation(jsonObject.optString("location"));
		pager.setSenderRole(jsonObject.optString("role"));
		pager.setMessage(jsonObject.optString("messageText"));
		pager.setPriority(jsonObject.optString("pagerPriority"));

		pager.setServerTime(jsonObject.optLong("messageTime"));
		pager.setSenderPhoneNumber(jsonObject.optString("phone-number"));

		/*-----------------------------------------------------
		 * Code for Extracting optional value of the Voice Page
		 * ---------------------------------------------------
		 */

		JSONObject optinalValueObject = jsonObject
				.getJSONObject("optionalMessageValue");
		// "optionalMessageValue" is mandatory: getJSONObject throws when it is absent, and that
		// entry is then not added.
		if (optinalValueObject != null && optinalValueObject.length() > 0) {
			JSONArray voiceFileNameArray = optinalValueObject
					.optJSONArray("voiceFile");

			if (voiceFileNameArray != null && voiceFileNameArray.length() > 0) {
				pager.setVoicePageId(voiceFileNameArray.optString(0));
			} else {
				pager.setVoicePageId("");
			}
			JSONArray imageFileNameArray = optinalValueObject
					.optJSONArray("attachmentFile");
			if (imageFileNameArray != null && imageFileNameArray.length() > 0) {
				pager.setImageAttId(imageFileNameArray.optString(0));
			} else {
				pager.setImageAttId("");
			}
			// Patient Attachment
			JSONArray patientAttachmentArray = optinalValueObject
					.optJSONArray("patient-attachment");
			if (patientAttachmentArray != null
					&& patientAttachmentArray.length() > 0) {
				String[] reportarrayValue = patientAttachmentArray
						.optString(0).split("\\|");
				pager.setPatientReportAttachment(getEchartAttachment(reportarrayValue));
			} else {
				pager.setPatientReportAttachment(null);
			}
		} else {
			pager.setVoicePageId("");
			pager.setImageAttId("");
			pager.setPatientReportAttachment(null);
		}

		/*---------------------------------------------
		 * Code for Extracting Message Label of the Page
		 * --------------------------------------------
		 */
		JSONArray messageTagArray = jsonObject.optJSONArray("message_tag_list");
		ArrayList<String> messageTagList;
		if (messageTagArray == null || messageTagArray.length() == 0) {
			messageTagList = new ArrayList<String>(0);
		} else {
			messageTagList = new ArrayList<String>(messageTagArray.length());
			for (int labelCounter = 0; labelCounter < messageTagArray.length(); labelCounter++) {
				messageTagList.add(messageTagArray.optString(labelCounter));
			}
		}
		pager.setTagList(messageTagList);

		return pager;
	}

	/**
	 * Download the voice page from the server
	 * 
	 * @param fileToDownload
	 *            file name to download form the server
	 * @param localPathToSaveFile
	 *            local path to save the file downloaded
	 */
	public void downloadVoicePage(String fileToDownload,
			String localPathToSaveFile) throws NetworkException, IOException {
		String downloadPath = mServer + this.getDownloadPagerPath()
				+ "?fileName=" + fileToDownload;

		// setting up the accountNo parameter with the url
		downloadPath = downloadPath + "&accountNo=" + mAccountNo;

		LogAdapter.debug("download path: " + downloadPath);
		InputStream inputStream = mNetworkAdapter.downloadFile(downloadPath,
				REQUEST_TIMEOUT);

		// write to file: passed in the localpath
		FileAdapter file = new FileAdapter(localPathToSaveFile);
		try {
			// On a write IOException the partial file is deleted and the exception is not passed
			// on. The method returns normally in either case, so callers must check the file.
			file.writeToFile(inputStream);
		} catch (IOException e) {
			file.deleteFile();
		}
	}

	/**
	 * Download the attachment from the server
	 * 
	 * @param fileToDownload
	 *            filename that needs to be downloaded
	 * @param localPathToSaveFile
	 *            Complete filepath where it needs to be downloaded
	 * @param compressFlag
	 *            true or false - compressed or decompressed
	 * @throws NetworkException
	 *             Errors in communication with the server
	 */
	public void downloadAttachment(String fileToDownload,
			String localPathToSaveFile, boolean compressFlag)
			throws NetworkException, IOException {
		// Uses the same download path as voice pages. The only difference is the extra
		// compressFlag, which is 1 for true and 0 for false.
		String downloadPath = mServer + this.getDownloadPagerPath()
				+ "?fileName=" + fileToDownload;

		// setting up the accountNo parameter with the url
		downloadPath = downloadPath + "&accountNo=" + mAccountNo;

		// setting up the compressFlag param. compfressFlag == true ? 1:0
		downloadPath = downloadPath + "&compressFlag="
				+ (compressFlag ? 1 : 0);

		LogAdapter.debug("attachment download path: " + downloadPath);
		InputStream inputStream = mNetworkAdapter.downloadFile(downloadPath,
				REQUEST_TIMEOUT);

		// write to file
		FileAdapter file = new FileAdapter(localPathToSaveFile);
		try {
			// As in downloadVoicePage, a failed write deletes the file and the method still
			// returns normally.
			file.writeToFile(inputStream);
		} catch (IOException e) {
			file.deleteFile();
		}
	}

	/**
	 * Send read acknowledgement for a pager to the server
	 * 
	 * @param pagerId
	 *            pager id for which the read ack to be sent
	 * @return true for successfully ack sending else false
	 * @throws NetworkException
	 *             Errors in communication with the server
	 */
	public boolean acknowledgePagerRead(String pagerId)
			throws NetworkException, IOException {
		boolean isSuccess = false;

		// build read ack request
		JSONObject pagerReadAcknolwedgeJSONRequest = PagerRequests
				.getPagerReadAckJSONRequest(mAccountNo, mSender, mSessionId,
						pagerId);
		LogAdapter.debug("Read Ack Request: "
				+ pagerReadAcknolwedgeJSONRequest.toString());

		// send read ack request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				pagerReadAcknolwedgeJSONRequest, REQUEST_TIMEOUT);

		// Success means only that a non-empty JSON object came back; its fields are not read. A
		// NetworkException propagates instead of returning false.
		if (jsonReceivedResponse != null && jsonReceivedResponse.length() > 0) {
			LogAdapter.debug("Read Ack Response: "
					+ jsonReceivedResponse.toString());
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Send read acknowledgement for the messages of a thread to the server
	 * 
	 * @param threadMessageList
	 *            message ids for which the read ack to be sent
	 * @return true for successfully ack sending else false
	 * @throws NetworkException
	 *             Errors in communication with the server
	 */
	public boolean acknowledgeThreadRead(ArrayList<String> threadMessageList)
			throws NetworkException, IOException {
		boolean isSuccess = false;

		// build read ack request
		JSONObject threadReadAcknolwedgeJSONRequest = PagerRequests
				.getThreadReadAckJSONRequest(mAccountNo, mSender, mSessionId,
						threadMessageList);
		LogAdapter.debug("Thread Read Ack Request: "
				+ threadReadAcknolwedgeJSONRequest.toString());

		// send read ack request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				threadReadAcknolwedgeJSONRequest, REQUEST_TIMEOUT);

		// Same rule as acknowledgePagerRead: any non-empty response counts as success.
		if (jsonReceivedResponse != null && jsonReceivedResponse.length() > 0) {
			LogAdapter.debug("Thread Read Ack Response: "
					+ jsonReceivedResponse.toString());
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Send the response (accept/decline) for a pager to the server
	 * 
	 * @param pagerId
	 *            pager id for which the response to be sent
	 * @param response
	 *            response to the pager
	 * @return true for successfully ack sending else false
	 * @throws NetworkException
	 *             Errors in communication with the server
	 */
	public boolean acknowledgePagerResponse(String pagerId, String response)
			throws NetworkException, IOException {
		boolean isSuccess = false;

		// build response ack request
		JSONObject pagerAcknolwedgeJSONRequest = PagerRequests
				.getPagerResponseAckJSONRequest(mAccountNo, mSender,
						mSessionId, pagerId, response);
		LogAdapter.debug("Pager Response Ack Request: "
				+ pagerAcknolwedgeJSONRequest.toString());

		// send response ack request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				pagerAcknolwedgeJSONRequest, REQUEST_TIMEOUT);

		// Any non-empty response counts as success, whatever response value was sent.
		if (jsonReceivedResponse != null && jsonReceivedResponse.length() > 0) {
			LogAdapter.debug("Pager Response Ack Response: "
					+ jsonReceivedResponse.toString());
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * delete pagers in the server
	 * 
	 * @param pagerIds
	 *            pager ids
	 * @return true for sucess ad false for failure
	 * @throws NetworkException
	 *             Exception in case of http protocol errors
	 * @throws IOException
	 *             Exception in case of file system error
	 */
	public boolean deletePagers(String[] pagerIds) throws NetworkException,
			IOException {
		boolean isSuccess = false;

		// build delete request
		JSONObject deletePagerJSONRequest = PagerRequests
				.getDeletePagerJSONRequest(mAccountNo, mSender, mSessionId,
						pagerIds);
		LogAdapter.debug("delete pager Request: "
				+ deletePagerJSONRequest.toString());

		// send delete request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				deletePagerJSONRequest, REQUEST_TIMEOUT);

		// Any non-empty response counts as success. The response does not report which ids were
		// deleted.
		if (jsonReceivedResponse != null && jsonReceivedResponse.length() > 0) {
			LogAdapter.debug("delete pager Response: "
					+ jsonReceivedResponse.toString());
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * restore pager at server side
	 * 
	 * @param pagerIds
	 *            pager ids
	 * @return true for sucess ad false for failure
	 * @throws NetworkException
	 *             Exception in case of http protocol errors
	 * @throws IOException
	 *             Exception in case of file system error
	 */
	public boolean restorePagers(String[] pagerIds) throws NetworkException,
			IOException {
		boolean isSuccess = false;

		// build restore request
		JSONObject restorePagerJSONRequest = PagerRequests
				.getRestorePagerJSONRequest(mAccountNo, mSender, mSessionId,
						pagerIds);
		LogAdapter.debug("restore pager Request: "
				+ restorePagerJSONRequest.toString());

		// send restore request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				restorePagerJSONRequest, REQUEST_TIMEOUT);

		// Any non-empty response counts as success. The response does not report which ids were
		// restored.
		if (jsonReceivedResponse != null && jsonReceivedResponse.length() > 0) {
			LogAdapter.debug("restore pager Response: "
					+ jsonReceivedResponse.toString());
			isSuccess = true;
		}
		return isSuccess;
	}

	// ///////////////////Message Template ///////////////////////

	public ArrayList<MessageTemplate> fetchTemplates() throws NetworkException,
			IOException {
		// There is no 103 handling here, so "no record found" reaches the caller as a
		// NetworkException instead of an empty list. The result is null only when the response is
		// null.
		ArrayList<MessageTemplate> templatesList = null;
		JSONObject jsonReceivedResponse = null;

		JSONObject getTemplatesRequest = PagerRequests
				.getFetchTemplatesJSONRequest(mAccountNo, mSender, mSessionId);
		LogAdapter.debug("get template Request: "
				+ getTemplatesRequest.toString());

		// execute the get templates request
		jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				getTemplatesRequest, REQUEST_TIMEOUT);

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("get template response: "
					+ jsonReceivedResponse.toString());
			// process json response and create array of templates
			templatesList = processFetchTemplatesJSONResponse(jsonReceivedResponse);
		}
		return templatesList;
	}

	private ArrayList<MessageTemplate> processFetchTemplatesJSONResponse(
			JSONObject jsonResponse) {
		// Starts non-null, so an unexpected type, a missing "templates-list" or a JSON error gives
		// an empty or partial list.
		ArrayList<MessageTemplate> templateList = new ArrayList<MessageTemplate>();
		try {
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null
					&& responseType.equals("get_templates_response")) {

				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");
				JSONArray templatesJsonArray = messageBody
						.optJSONArray("templates-list");
				if (templatesJsonArray != null) {
					for (int customStatusCounter = 0; customStatusCounter < templatesJsonArray
							.length(); customStatusCounter++) {
						// process template array
						JSONObject customStatusJsonObject = templatesJsonArray
								.getJSONObject(customStatusCounter);
						// add the template to list
						templateList.add(new MessageTemplate(
								customStatusJsonObject
										.optString("template-id"),
								customStatusJsonObject
										.optString("template-text")));

					}
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processFetchTemplatesJSONResponse", e);
		}
		return templateList;
	}

	/**
	 * add template to the server
	 * 
	 * @param templateKey
	 *            template id
	 * @param templateValue
	 *            template text
	 * @return "success" on success, otherwise the status reason or null
	 * @throws NetworkException
	 *             Exception in case of http protocol errors
	 * @throws IOException
	 *             Exception in case of file system error
	 */
	public String addTemplate(String templateKey, String templateValue)
			throws NetworkException, IOException {
		// Stays null when there is no response or the response is not a Common-Response.
		String status = null;

		// build add template request
		JSONObject addTemplateJSONRequest = PagerRequests
				.getAddTemplateJSONRequest(mAccountNo, mSender, mSessionId,
						templateKey, templateValue);
		LogAdapter.debug("add templater request: "
				+ addTemplateJSONRequest.toString());

		// send add template request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				addTemplateJSONRequest, REQUEST_TIMEOUT);

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("add templater response: "
					+ jsonReceivedResponse.toString());

			status = processCommonJSONResponse(jsonReceivedResponse);
		}

		return status;
	}

	/**
	 * delete template in the server
	 * 
	 * @param templateKey
	 *            template id
	 * @return "success" on success, otherwise the status reason or null
	 * @throws NetworkException
	 *             Exception in case of http protocol errors
	 * @throws IOException
	 *             Exception in case of file system error
	 */
	public String deleteTemplate(String templateKey) throws NetworkException,
			IOException {
		// null means no response or an unexpected message-type, "success" means done, and any
		// other text is the server's reason.
		String status = null;

		// build delete request
		JSONObject deleteTemplateJSONRequest = PagerRequests
				.getDeleteTemplateJSONRequest(mAccountNo, mSender, mSessionId,
						templateKey);
		LogAdapter.debug("delete template request: "
				+ deleteTemplateJSONRequest.toString());

		// send delete template request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				deleteTemplateJSONRequest, REQUEST_TIMEOUT);

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("delete template response: "
					+ jsonReceivedResponse.toString());
			status = processCommonJSONResponse(jsonReceivedResponse);

		}

		return status;
	}
	
	/**
	 * update template last used time in the server
	 * 
	 * @param templateKey
	 *            template id
	 * @return "success" on success, otherwise the status reason or null
	 * @throws NetworkException
	 *             Exception in case of http protocol errors
	 * @throws IOException
	 *             Exception in case of file system error
	 */
	public String updateTemplateLUT(String templateKey) throws NetworkException,
			IOException {
		// Same result rule as addTemplate: null, "success", or the server's reason.
		String status = null;

		// build update request
		JSONObject templetLTUJSONRequest = PagerRequests
				.getTempletLTURequest(mAccountNo, mSender, mSessionId,
						templateKey);
		LogAdapter.debug("templetLUT template request: "
				+ templetLTUJSONRequest.toString());

		// send update template request
		JSONObject jsonReceivedResponse = mNetworkAdapter.executeJSONRequest(mServer,
				templetLTUJSONRequest, REQUEST_TIMEOUT);

		if (jsonReceivedResponse != null) {
			LogAdapter.debug("templetLUT template response: "
					+ jsonReceivedResponse.toString());
			status = processCommonJSONResponse(jsonReceivedResponse);

		}

		return status;
	}

	/**
	 * Process a common response
	 * 
	 * @param jsonResponse
	 * @return "success" on success, otherwise the status reason; null if the
	 *         response is not a common response
	 */
	private String processCommonJSONResponse(JSONObject jsonResponse) {
		String status = null;
		try {
			String responseType = jsonResponse.getString("message-type");
			if (responseType != null && responseType.equals("Common-Response")) {
				JSONObject messageBody = jsonResponse
						.getJSONObject("message-body");

				String statusStr = messageBody.getString("status");
				// Exactly "success" is returned as it is. Anything else returns "status-reason",
				// or "" when that key is absent. getString throws when "status" is missing, which
				// leaves null.
				if (statusStr == null || !statusStr.equals("success")) {
					status = messageBody.optString("status-reason");
				} else {
					status = statusStr;
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("PageAdapter: processCommonJSONResponse", e);
		}
		return status;
	}
}
