/*
 * Sends shift-assignment operations to one server and turns each JSON reply into a typed response
 * object; the operations are create, add patients, remove patients, get, cancel and fetch shift
 * leaders. Every method follows the same path: fill an operation-specific MessageBody, stamp the
 * envelope with the stored session id, account number and user name, serialise it with Gson, post
 * it through the shared NetworkAdapter, then parse the reply with the same Gson. A method returns
 * null when the adapter hands back no reply. In five of the operations a NetworkException goes
 * through handleSessionTimeoutException, which may log the user out and always rethrows.
 * getAssignmentShiftLeaders only logs the failure and returns null.
 */
package com.fenranex.aconyx.mcf.assignment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.assignment.addPatient.request.AddPatientRequest;
import com.fenranex.aconyx.mcf.assignment.addPatient.response.AddPatientResponse;
import com.fenranex.aconyx.mcf.assignment.cancelAssignment.request.CancelAssignmentRequest;
import com.fenranex.aconyx.mcf.assignment.cancelAssignment.request.PatientToBeDeleted;
import com.fenranex.aconyx.mcf.assignment.cancelAssignment.response.CancelAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.createAssignment.request.CreateAssignmentReq;
import com.fenranex.aconyx.mcf.assignment.createAssignment.request.MessageBody;
import com.fenranex.aconyx.mcf.assignment.createAssignment.request.PatientToBeAdded;
import com.fenranex.aconyx.mcf.assignment.createAssignment.response.CreateAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.getAssignment.request.GetAssignmentRequest;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.GetAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.removePatient.request.PatientToBeRemoved;
import com.fenranex.aconyx.mcf.assignment.removePatient.request.RemovePatientRequest;
import com.fenranex.aconyx.mcf.assignment.removePatient.response.RemovePatientResponse;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.request.GetShiftLeadersRequest;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.response.GetShiftLeaderResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AssignmentAdapter {

	// The server address
	private final String server;

	// The Account No
	private final String accountNo;

	// The User Name
	private final String username;

	/**
	 * Sent in every request envelope; final, so a new session needs a new adapter.
	 */
	private final String sessionID;

	// The timeout in milliseconds for establishing the connection.
	private static final int CONNECTION_TIMEOUT = 5 * 1000;
	/**
	 * Passed on each executeGSONRequest call, whereas CONNECTION_TIMEOUT is given once to the
	 * NetworkAdapter constructor.
	 */
	private static final int REQUEST_TIMEOUT = 20 * 1000;
	// The Network Adapter
	private final NetworkAdapter networkAdapter;

	// Debugging TAG
	private static final String TAG = "AssignmentAdapter";

	public static final String SHIFT_ALREADY_ACTIVE = "SHIFT ALREADY ACTIVE";
	public static final String SHIFT_EXPIRED = "SHIFT EXPIRED";
	public static final String SUCCESS = "Success";
	public static final String NO_RECORD_FOUND="NO RECORD FOUND";
	

	private static final String JSON_REQUEST_PREFIX = "?jsonRequest=";

	public AssignmentAdapter(String server, String accountNo, String username,
			String sessionid) {

		// Initialise the values.
		if (server.endsWith("/")) {
			// Drops exactly one trailing slash, e.g. "host/api/" becomes "host/api" but
			// "host/api//" keeps one slash; server must be non-null.
			this.server = server.substring(0, server.length() - 1);
		} else {
			this.server = server;
		}

		this.accountNo = accountNo;
		this.username = username;
		this.sessionID = sessionid;

		// Create the network adapter with the connection timeout
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
	}


	/**
	 * Times are passed through as given strings; the user name goes both into the body and into
	 * messageFrom.
	 */
	public CreateAssignmentResponse createAssignment(int deptID,
			String startTime, String endTime,
			List<PatientToBeAdded> patientToBeAddedList)throws NetworkException, IOException{
		

		CreateAssignmentReq request = new CreateAssignmentReq();
		MessageBody messageBody = new MessageBody();
		messageBody.setDeptId(deptID);
		messageBody.setStartTime(startTime);
		messageBody.setEndTime(endTime);
		messageBody.setPatientToBeAddedList(patientToBeAddedList);
		messageBody.setUserName(username);

		request.setMessageBody(messageBody);

		request.setSessionId(sessionID);
		request.setAccountNo(accountNo);
		request.setMessageFrom(username);

		// One millisecond reading serves as message id, timestamp and expiry, so two requests
		// built in the same millisecond share an id.
		long messageId = System.currentTimeMillis();
		request.setMessageId(messageId + "");
		request.setMessageTimestamp(messageId);
		request.setMessageExpiryDate(messageId);

		// Built per call and reused below to parse the reply, so McfUtil's
		// NullToEmptyStringAdapterFactory applies in both directions.
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(
						new McfUtil.NullToEmptyStringAdapterFactory()).create();

		// The request serialises to a JSON object, which is the form executeGSONRequest takes.
		JsonElement element = gson.toJsonTree(request);
		JsonObject jsonRequest = element.getAsJsonObject();

		LogAdapter.debug(TAG, "createAssignment request : "
				+ jsonRequest.toString());
		JSONObject jsonResponse = null;
		CreateAssignmentResponse response = null;

		try {

			jsonResponse = networkAdapter.executeGSONRequest(server,
					jsonRequest, REQUEST_TIMEOUT);

		} catch (com.fenranex.aconyx.mcf.network.NetworkException exception) {
			// Always throws, so a failure leaves the method here after any session-timeout
			// handling.
			handleSessionTimeoutException(exception);
			LogAdapter.debug(TAG, "createAssignment: " + exception);
			jsonResponse = null;
		}
		if (jsonResponse != null) {
			LogAdapter.debug(TAG, "createAssignment responce : "
					+ jsonResponse.toString());
			// The reply is an org.json JSONObject, so it is turned back into text for Gson to map
			// onto the response class.
			response = gson.fromJson(jsonResponse.toString(),
					CreateAssignmentResponse.class);
		}
		return response;

	}

	/**
	 * Unlike createAssignment, the body carries no user name; the shift is identified only by
	 * shiftID.
	 */
	public AddPatientResponse addPatientToAssignment(String shiftID,
			List<PatientToBeAdded> patientToBeAddedList) throws NetworkException,
			IOException {
		AddPatientRequest request = new AddPatientRequest();

		// Fully qualified because each operation has its own MessageBody class, and the
		// createAssignment one holds the short name through the import.
		com.fenranex.aconyx.mcf.assignment.addPatient.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.assignment.addPatient.request.MessageBody();
		messageBody.setShiftId(shiftID);
		messageBody.setPatientToBeAddedList(patientToBeAddedList);
		request.setMessageBody(messageBody);

		request.setSessionId(sessionID);
		request.setAccountNo(accountNo);
		request.setMessageFrom(username);

		long messageId = System.currentTimeMillis();
		request.setMessageId(messageId + "");
		request.setMessageTimestamp(messageId);
		request.setMessageExpiryDate(messageId);

		Gson gson = new GsonBuilder().registerTypeAdapterFactory(
						new McfUtil.NullToEmptyStringAdapterFactory()).create();
		

		JsonElement element = gson.toJsonTree(request);
		JsonObject jsonRequest = element.getAsJsonObject();

		JSONObject jsonResponse = null;
		AddPatientResponse response = null;

		try {

			jsonResponse = networkAdapter.executeGSONRequest(server,
					jsonRequest, REQUEST_TIMEOUT);

		} catch (com.fenranex.aconyx.mcf.network.NetworkException exception) {
			handleSessionTimeoutException(exception);
			LogAdapter.debug(TAG, "addPatientToAssignment: " + exception);
			jsonResponse = null;
		}
		if (jsonResponse != null) {
			// Only the arrival of the reply is logged, not its content or the request.
			LogAdapter.debug(TAG, "addPatientToAssignment response recievd ");
			response = gson.fromJson(jsonResponse.toString(),
					AddPatientResponse.class);
		}
		return response;

	}

	/**
	 * Patients are passed as PatientToBeRemoved entries rather than the PatientToBeAdded type used
	 * by the add and create calls.
	 */
	public RemovePatientResponse removePatientFromAssignment(String shiftID,
			List<PatientToBeRemoved> patientList)throws NetworkException, IOException{
		RemovePatientRequest request = new RemovePatientRequest();

		com.fenranex.aconyx.mcf.assignment.removePatient.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.assignment.removePatient.request.MessageBody();
		messageBody.setShiftId(shiftID);
		messageBody.setPatientList(patientList);
		request.setMessageBody(messageBody);

		request.setSessionId(sessionID);
		request.setAccountNo(accountNo);
		request.setMessageFrom(username);

		long messageId = System.currentTimeMillis();
		request.setMessageId(messageId + "");
		request.setMessageTimestamp(messageId);
		request.setMessageExpiryDate(messageId);

		Gson gson = new GsonBuilder().registerTypeAdapterFactory(
						new McfUtil.NullToEmptyStringAdapterFactory()).create();

		JsonElement element = gson.toJsonTree(request);
		JsonObject jsonRequest = element.getAsJsonObject();

		JSONObject jsonResponse = null;
		RemovePatientResponse response = null;

		try {

			jsonResponse = networkAdapter.executeGSONRequest(server,
					jsonRequest, REQUEST_TIMEOUT);

		} catch (com.fenranex.aconyx.mcf.network.NetworkException exception) {
			handleSessionTimeoutException(exception);
			LogAdapter.debug(TAG, "removePatientFromAssignment: " + exception);
			jsonResponse = null;
		}
		if (jsonResponse != null) {
			LogAdapter
					.debug(TAG, "removePatientFromAssignment response received ");
			response = gson.fromJson(jsonResponse.toString(),
					RemovePatientResponse.class);

		}
		return response;

	}

	/**
	 * Takes no arguments; the body carries only the user name, and the session, account and user
	 * come from the fields.
	 */
	public GetAssignmentResponse getAssignment() throws NetworkException, IOException{
		GetAssignmentRequest request = new GetAssignmentRequest();

		com.fenranex.aconyx.mcf.assignment.getAssignment.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.assignment.getAssignment.request.MessageBody();
		messageBody.setUserName(username);
		long messageId = System.currentTimeMillis();

		request.setMessageBody(messageBody);

		request.setSessionId(sessionID);
		request.setAccountNo(accountNo);
		request.setMessageFrom(username);
		request.setMessageId(messageId + "");
		request.setMessageTimestamp(messageId);
		request.setMessageExpiryDate(messageId);

		Gson gson = new GsonBuilder().registerTypeAdapterFactory(
						new McfUtil.NullToEmptyStringAdapterFactory()).create();

		JsonElement element = gson.toJsonTree(request);
		JsonObject jsonRequest = element.getAsJsonObject();

		JSONObject jsonResponse = null;
		GetAssignmentResponse response = null;

		try {

			jsonResponse = networkAdapter.executeGSONRequest(server,
					jsonRequest, REQUEST_TIMEOUT);

		} catch (com.fenranex.aconyx.mcf.network.NetworkException exception) {
			handleSessionTimeoutException(exception);

			LogAdapter.debug(TAG, "getAssignment: " + exception);
			jsonResponse = null;
		}

		// The request is logged after the call, so it appears only when no exception was thrown.
		LogAdapter.debug(TAG, "getAssignment request: "+ jsonRequest.toString());

		if (jsonResponse != null) {
			LogAdapter.debug(TAG, "getAssignment response: "+ jsonResponse.toString());

			response = gson.fromJson(jsonResponse.toString(),
					GetAssignmentResponse.class);
		}
		return response;
	}

	/**
	 * Requires an ArrayList rather than any List, unlike the other operations.
	 */
	public CancelAssignmentResponse cancelAssignment(String shiftID,
			ArrayList<PatientToBeDeleted> deletePatientRequestList)throws NetworkException, IOException{
		CancelAssignmentRequest request = new CancelAssignmentRequest();

		com.fenranex.aconyx.mcf.assignment.cancelAssignment.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.assignment.cancelAssignment.request.MessageBody();
		messageBody.setShiftId(shiftID);
		messageBody.setPatientToBeDeletedList(deletePatientRequestList);

		long messageId = System.currentTimeMillis();

		request.setMessageBody(messageBody);

		request.setSessionId(sessionID);
		request.setAccountNo(accountNo);
		request.setMessageFrom(username);
		request.setMessageId(messageId + "");
		request.setMessageTimestamp(messageId);
		request.setMessageExpiryDate(messageId);

		Gson gson = new GsonBuilder().registerTypeAdapterFactory(
						new McfUtil.NullToEmptyStringAdapterFactory()).create();

		JsonElement element = gson.toJsonTree(request);
		JsonObject jsonRequest = element.getAsJsonObject();

		JSONObject jsonResponse = null;
		CancelAssignmentResponse response = null;

		try {

			jsonResponse = networkAdapter.executeGSONRequest(server,jsonRequest, REQUEST_TIMEOUT);
			
		} catch (com.fenranex.aconyx.mcf.network.NetworkException exception) {
			handleSessionTimeoutException(exception);
			LogAdapter.debug(TAG, "cancelAssignment: " + exception);
			jsonResponse = null;
		}
		if (jsonResponse != null) {
			LogAdapter.debug(TAG, "cancelAssignment response: "+ jsonResponse.toString());

			response = gson.fromJson(jsonResponse.toString(),
					CancelAssignmentResponse.class);

		}
		return response;
	}

	// Logs the user out on a session timeout (error code 104), then rethrows.
	private synchronized void handleSessionTimeoutException(
			NetworkException exception) throws NetworkException {
		// Any other error code skips straight to the rethrow, leaving the session untouched.
		if (exception.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {

			// The logout runs on its own thread, concurrently with the actionSessionTimeout call
			// that follows on the calling thread.
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Reads the current app user when the thread runs, not when the exception was
					// caught.
					MCController.getInstance().logoutUser(
							MobileCare.getAppUser().getUserId(), true);
				}
			};
			thread.start();
			MCAuthenticate.actionSessionTimeout(MobileCare.app);
		}
		// Rethrown in every case, including after a timeout, so callers still see the failure.
		throw exception;
	}

	/**
	 * Body sets both the user name and the department id; the department is passed as an int.
	 */
	public GetShiftLeaderResponse getAssignmentShiftLeaders(int deptID)throws NetworkException, IOException {

		GetShiftLeadersRequest request = new GetShiftLeadersRequest();

		com.fenranex.aconyx.mcf.assignment.shiftLeader.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.assignment.shiftLeader.request.MessageBody();
		messageBody.setUserName(username);
		messageBody.setDepartmentid(deptID);
		long messageId = System.currentTimeMillis();

		request.setMessageBody(messageBody);

		request.setSessionId(sessionID);
		request.setAccountNo(accountNo);
		request.setMessageFrom(username);
		request.setMessageId(messageId + "");
		request.setMessageTimestamp(messageId);
		request.setMessageExpiryDate(messageId);

		Gson gson = new GsonBuilder().registerTypeAdapterFactory(
						new McfUtil.NullToEmptyStringAdapterFactory()).create();

		JsonElement element = gson.toJsonTree(request);
		JsonObject jsonRequest = element.getAsJsonObject();

		JSONObject jsonResponse = null;
		GetShiftLeaderResponse response = null;

		try {

			jsonResponse = networkAdapter.executeGSONRequest(server,
					jsonRequest, REQUEST_TIMEOUT);

		} catch (com.fenranex.aconyx.mcf.network.NetworkException exception) {
			// A NetworkException is not passed to handleSessionTimeoutException here: it is logged
			// and swallowed, so a session timeout causes no logout and the method returns null.
			LogAdapter.debug(TAG, "getShiftLeader: " + exception);
			jsonResponse = null;
		}

		// Logged only when no IOException has left the method.
		LogAdapter.debug(TAG, "getShiftLeader request: "+ jsonRequest.toString());

		if (jsonResponse != null) {
			LogAdapter.debug(TAG, "getShiftLeader response: "+ jsonResponse.toString());

			// Parsing goes through the same Gson as the request, and only when a reply object
			// exists.
			response = gson.fromJson(jsonResponse.toString(),
					GetShiftLeaderResponse.class);
		}
		return response;
	}

}
