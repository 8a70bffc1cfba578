package com.fenranex.aconyx.mcf.oncall;

import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-call schedule requests of the logged-in user on the MCF server: the user's shifts, asking
 * another user to take a shift (switch), cancelling or acknowledging such a request, and the switch
 * requests received and sent. The schedule belongs to the directory, so a list request the server
 * refuses raises an AddressbookException, as address book requests do.
 */
public class OnCallAdapter {

	private static final String TAG = "OnCallAdapter";

	private static final int CONNECTION_TIMEOUT = 5 * 1000;
	private static final int REQUEST_TIMEOUT = 20 * 1000;

	private final String mServer;
	private final String mAccountNo;
	private final String mUser;
	private final String mSessionId;
	private final NetworkAdapter mNetworkAdapter;

	public OnCallAdapter(String server, String accountNo, String user, String sessionId) {
		if (server != null && server.endsWith("/")) {
			mServer = server.substring(0, server.length() - 1);
		} else {
			mServer = server;
		}
		mAccountNo = accountNo;
		mUser = user;
		mSessionId = sessionId;
		mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
	}

	private JSONObject getFullJSONRequest(String messageType, JSONObject body) throws JSONException {
		body.put("user-name", mUser);
		JSONObject json = new JSONObject();
		json.put("message-type", messageType);
		json.put("message-ver", "1.0");
		json.put("message-priority", "P1");
		json.put("message-from", mUser);
		json.put("session-id", mSessionId);
		json.put("message-id", "" + System.currentTimeMillis());
		json.put("message-expiry-date", "" + System.currentTimeMillis());
		json.put("message-timestamp", "" + System.currentTimeMillis());
		json.put("account-no", mAccountNo);
		json.put("message-body", body);
		return json;
	}

	private JSONObject execute(String messageType, JSONObject body) throws NetworkException, IOException {
		JSONObject request;
		try {
			request = getFullJSONRequest(messageType, body);
		} catch (JSONException e) {
			LogAdapter.trace(TAG, e);
			return null;
		}
		LogAdapter.debug(TAG, messageType + " request: " + request.toString());
		JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
		if (response != null) {
			LogAdapter.debug(TAG, messageType + " response: " + response.toString());
		}
		return response;
	}

	/**
	 * "success", or the server's reason (empty when it gives none) for a Common-Response; null when
	 * nothing or another reply came back.
	 */
	private String processCommonJSONResponse(JSONObject response) {
		if (response == null || !"Common-Response".equals(response.optString("message-type"))) {
			return null;
		}
		JSONObject body = response.optJSONObject("message-body");
		if (body == null) {
			return null;
		}
		String status = body.optString("status");
		return status.equals("success") ? status : body.optString("status-reason");
	}

	/**
	 * The entries of the list reply of the given type; an AddressbookException when the server
	 * refused, null when another reply came back.
	 */
	private JSONArray processListJSONResponse(JSONObject response, String responseType, String listKey)
			throws AddressbookException {
		if (response == null || !responseType.equals(response.optString("message-type"))) {
			return null;
		}
		JSONObject body = response.optJSONObject("message-body");
		if (body == null) {
			return null;
		}
		if (!body.optString("status").equals("success")) {
			throw new AddressbookException(AddressbookAdapter.ERROR_SERVER_REQUEST_FAIL, body.optString("status-reason"));
		}
		JSONArray list = body.optJSONArray(listKey);
		return list != null ? list : new JSONArray();
	}

	/**
	 * The user's shifts overlapping the period from startTime to endTime (milliseconds), by start.
	 */
	public ArrayList<OnCallSchedule> fetchSchedules(long startTime, long endTime)
			throws NetworkException, IOException, AddressbookException {
		JSONObject body = new JSONObject();
		try {
			body.put("start-time", startTime);
			body.put("end-time", endTime);
		} catch (JSONException e) {
			LogAdapter.trace("fetchSchedules", e);
		}
		JSONArray list = processListJSONResponse(execute("get-oncall-schedule", body),
				"get-oncall-schedule-response", "oncall-schedule");
		if (list == null) {
			return null;
		}
		ArrayList<OnCallSchedule> schedules = new ArrayList<OnCallSchedule>(list.length());
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.optJSONObject(i);
			if (entry != null) {
				schedules.add(new OnCallSchedule(entry.optString("schedule-id"), entry.optString("shift-name"),
						entry.optString("switch-to"), entry.optLong("start-time"), entry.optLong("end-time"),
						entry.optInt("switch-status", OnCallSchedule.SWITCH_NONE)));
			}
		}
		return schedules;
	}

	/**
	 * Asks the user switchToUserId to take the shift; "success" or the server's reason.
	 */
	public String requestSwitch(String scheduleId, String switchToUserId) throws NetworkException, IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("schedule-id", scheduleId);
			body.put("switch-to", switchToUserId);
		} catch (JSONException e) {
			LogAdapter.trace("requestSwitch", e);
		}
		return processCommonJSONResponse(execute("switch-schedule-request", body));
	}

	/**
	 * Withdraws the pending switch request of the shift; "success" or the server's reason.
	 */
	public String cancelSwitch(String scheduleId) throws NetworkException, IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("schedule-id", scheduleId);
		} catch (JSONException e) {
			LogAdapter.trace("cancelSwitch", e);
		}
		return processCommonJSONResponse(execute("switch-schedule-cancel", body));
	}

	/**
	 * Confirms that the user saw the outcome (1 accepted, 2 declined) of the switch request of the
	 * shift, which then leaves the schedule; "success" or the server's reason.
	 */
	public String acknowledgeSwitchStatus(String scheduleId, int switchStatus) throws NetworkException, IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("schedule-id", scheduleId);
			body.put("switch-status", switchStatus);
		} catch (JSONException e) {
			LogAdapter.trace("acknowledgeSwitchStatus", e);
		}
		return processCommonJSONResponse(execute("switch-request-status-acknowledge", body));
	}

	/**
	 * Answers the switch request of requesterId for the shift starting at startTime: 1 accept,
	 * 2 decline; "success" or the server's reason.
	 */
	public String respondToSwitch(String scheduleId, String requesterId, int response, long startTime)
			throws NetworkException, IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("schedule-id", scheduleId);
			body.put("request-from", requesterId);
			body.put("switch-status", response);
			body.put("start-time", startTime);
		} catch (JSONException e) {
			LogAdapter.trace("respondToSwitch", e);
		}
		return processCommonJSONResponse(execute("switch-schedule-response", body));
	}

	/**
	 * The switch requests other users sent to this user. Each carries the requester's name,
	 * department and role.
	 */
	public ArrayList<OnCallPendingSchedule> fetchIncomingSwitchRequests()
			throws NetworkException, IOException, AddressbookException {
		JSONArray list = processListJSONResponse(execute("get-incoming-switch-requests", new JSONObject()),
				"get-incoming-switch-requests-response", "switch-requests");
		return list == null ? null : parseSwitchRequests(list, "request-from");
	}

	/**
	 * The switch requests this user sent. Each names the user asked (only the id is sure to be
	 * there).
	 */
	public ArrayList<OnCallPendingSchedule> fetchSentSwitchRequests()
			throws NetworkException, IOException, AddressbookException {
		JSONArray list = processListJSONResponse(execute("get-sent-switch-requests", new JSONObject()),
				"get-sent-switch-requests-response", "switch-requests");
		return list == null ? null : parseSwitchRequests(list, "switch-to");
	}

	private ArrayList<OnCallPendingSchedule> parseSwitchRequests(JSONArray list, String userKey) {
		ArrayList<OnCallPendingSchedule> schedules = new ArrayList<OnCallPendingSchedule>(list.length());
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.optJSONObject(i);
			if (entry == null) {
				continue;
			}
			Address user = new Address(entry.optString(userKey), entry.optString("title"),
					entry.optString("first-name"), entry.optString("last-name"));
			user.setDepartment(entry.optString("department"));
			user.setRole(entry.optString("role"));
			schedules.add(new OnCallPendingSchedule(entry.optString("schedule-id"), entry.optString("shift-name"),
					entry.optLong("start-time"), entry.optLong("end-time"), entry.optInt("switch-status"), user));
		}
		return schedules;
	}
}
