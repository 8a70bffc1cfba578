package com.fenranex.aconyx.mcf.alerts;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link AlertAdapter}. A builder that fails logs the
 * JSONException and returns the envelope built so far.
 */
public class AlertRequests {

	/**
	 * Builds the shared envelope around the given body.
	 */
	private static JSONObject getFullJSONRequest(JSONObject json, String messageType, String accountNo,
			String userId, String sessionId, JSONObject body) throws JSONException {
		json.put("message-type", messageType);
		json.put("message-ver", "1.0");
		json.put("message-priority", "P1");
		json.put("message-from", userId);
		json.put("session-id", sessionId);
		json.put("message-id", "" + System.currentTimeMillis());
		json.put("message-expiry-date", "" + System.currentTimeMillis());
		json.put("message-timestamp", "" + System.currentTimeMillis());
		json.put("account-no", accountNo);
		json.put("message-body", body);
		return json;
	}

	private static JSONArray toJSONArray(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	private static JSONObject getRequest(String messageType, String accountNo, String user, String sessionId,
			JSONObject body, String builderName) {
		JSONObject json = new JSONObject();
		try {
			body.put("user-name", user);
			getFullJSONRequest(json, messageType, accountNo, user, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace(builderName, e);
		}
		return json;
	}

	/**
	 * Alerts of the user (reply "get_alerts_response"): those after startTime for numOfDays days
	 * (0: all of them), in the given statuses, and only the given ids when ids is not null.
	 */
	public static JSONObject getFetchAlertsJSONRequest(String accountNo, String user, String sessionId,
			long startTime, long numOfDays, String[] statuses, String[] ids) {
		JSONObject body = new JSONObject();
		try {
			body.put("start-time", startTime);
			body.put("number-of-days", numOfDays);
			body.put("alert-status", toJSONArray(statuses));
			if (ids != null) {
				body.put("alert-ids", toJSONArray(ids));
			}
		} catch (JSONException e) {
			LogAdapter.trace("getFetchAlertsJSONRequest", e);
		}
		return getRequest("get_alerts", accountNo, user, sessionId, body, "getFetchAlertsJSONRequest");
	}

	/**
	 * Alerts of one patient (reply "get-patient-alerts-response") sent after dateBegin and before
	 * dateEnd; 0 leaves that end open. The server answers at most a page of 20, newest first.
	 */
	public static JSONObject getFetchPatientAlertsJSONRequest(String accountNo, String user, String sessionId,
			String patientId, long dateBegin, long dateEnd) {
		JSONObject body = new JSONObject();
		try {
			body.put("patient-id", patientId);
			body.put("date-begin", dateBegin);
			body.put("date-end", dateEnd);
		} catch (JSONException e) {
			LogAdapter.trace("getFetchPatientAlertsJSONRequest", e);
		}
		return getRequest("get-patient-alerts", accountNo, user, sessionId, body,
				"getFetchPatientAlertsJSONRequest");
	}

	/**
	 * The latest alert of each of the user's alert threads (reply "get-alert-thread-response").
	 */
	public static JSONObject getFetchAlertThreadsJSONRequest(String accountNo, String user, String sessionId) {
		return getRequest("get-alert-thread", accountNo, user, sessionId, new JSONObject(),
				"getFetchAlertThreadsJSONRequest");
	}

	/**
	 * Tells the server that the alerts were read; ids is one id or several separated by commas.
	 */
	public static JSONObject getAlertReadAckJSONRequest(String accountNo, String user, String sessionId,
			String ids) {
		JSONObject body = new JSONObject();
		try {
			body.put("alert-ids", toJSONArray(ids == null ? null : ids.split(",")));
			body.put("alert-status", AlertAdapter.ALERT_READ);
		} catch (JSONException e) {
			LogAdapter.trace("getAlertReadAckJSONRequest", e);
		}
		return getRequest("alert-read-acknowledge", accountNo, user, sessionId, body,
				"getAlertReadAckJSONRequest");
	}

	/**
	 * Tells the server that these alerts of a patient were read.
	 */
	public static JSONObject getPatientAlertsReadAckJSONRequest(String accountNo, String user,
			String sessionId, ArrayList<String> msgIds) {
		JSONObject body = new JSONObject();
		try {
			body.put("alert-ids", toJSONArray(msgIds == null ? null : msgIds.toArray(new String[0])));
			body.put("alert-status", AlertAdapter.ALERT_READ);
		} catch (JSONException e) {
			LogAdapter.trace("getPatientAlertsReadAckJSONRequest", e);
		}
		return getRequest("alert-read-acknowledge", accountNo, user, sessionId, body,
				"getPatientAlertsReadAckJSONRequest");
	}

	/**
	 * The user's answer to an alert: ACCEPTED or DECLINED.
	 */
	public static JSONObject getAlertResponseAckJSONRequest(String accountNo, String user, String sessionId,
			String msgId, String responseStatus) {
		JSONObject body = new JSONObject();
		try {
			body.put("alert-id", msgId);
			body.put("alert-status", responseStatus);
		} catch (JSONException e) {
			LogAdapter.trace("getAlertResponseAckJSONRequest", e);
		}
		return getRequest("alert-response-acknowledge", accountNo, user, sessionId, body,
				"getAlertResponseAckJSONRequest");
	}

	/**
	 * Stores the user's filter of the other patients' alerts (reply "Common-Response"), under the
	 * keys the settings reply uses.
	 */
	public static JSONObject getUpdateAlertFilterSettingsJSONRequest(String accountNo, String user,
			String sessionId, AlertSettings settings) {
		JSONObject body = new JSONObject();
		try {
			JSONObject other = new JSONObject();
			other.put("bedside-monitor-alert", settings.isBedSideMonitorAlert() ? 1 : 0);
			other.put("nurse-call-alert", settings.isNurseCallAlert() ? 1 : 0);
			other.put("lab-result-alert", settings.isLabResultAlert() ? 1 : 0);
			other.put("min-alert-criticality", settings.getMinAlertCriticality());
			body.put("other-patient-settings", other);
		} catch (JSONException e) {
			LogAdapter.trace("getUpdateAlertFilterSettingsJSONRequest", e);
		}
		return getRequest("update_alert_settings", accountNo, user, sessionId, body,
				"getUpdateAlertFilterSettingsJSONRequest");
	}

	/**
	 * The user's filter of the other patients' alerts (reply "get_alert_settings_response").
	 */
	public static JSONObject getFetchAlertFilterSettingsJSONRequest(String accountNo, String user,
			String sessionId) {
		return getRequest("get_alert_settings", accountNo, user, sessionId, new JSONObject(),
				"getFetchAlertFilterSettingsJSONRequest");
	}

	/**
	 * The patients the user may flag, each with its flag (reply "flagged_patients_settings_response").
	 */
	public static JSONObject getFlaggedPatientListJSONRequest(String accountNo, String user, String sessionId) {
		return getRequest("flagged_patients_settings", accountNo, user, sessionId, new JSONObject(),
				"getFlaggedPatientListJSONRequest");
	}

	/**
	 * Stores the flags of the patients (reply "Common-Response"), under the keys the list reply uses.
	 */
	public static JSONObject getUpdateFlaggedPatientsJSONRequest(String accountNo, String user,
			String sessionId, ArrayList<PatientDetails> patients) {
		JSONObject body = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			if (patients != null) {
				for (PatientDetails patient : patients) {
					JSONObject entry = new JSONObject();
					entry.put("patient-id", patient.getPatientId());
					entry.put("patient-name", patient.getPatientName());
					entry.put("flagged", patient.isFlagged() ? 1 : 0);
					array.put(entry);
				}
			}
			body.put("flagged-patient-settings", array);
		} catch (JSONException e) {
			LogAdapter.trace("getUpdateFlaggedPatientsJSONRequest", e);
		}
		return getRequest("update_flagged_patients_settings", accountNo, user, sessionId, body,
				"getUpdateFlaggedPatientsJSONRequest");
	}

	/**
	 * Archives (isArchived true) or unarchives the thread of the alert.
	 */
	public static JSONObject getArchiveAlertJSONRequest(String accountNo, String user, String sessionId,
			String alertId, boolean isArchived) {
		JSONObject body = new JSONObject();
		try {
			body.put("alert-id", alertId);
			body.put("archived", isArchived ? 1 : 0);
		} catch (JSONException e) {
			LogAdapter.trace("getArchiveAlertJSONRequest", e);
		}
		return getRequest("archive-alert-thread", accountNo, user, sessionId, body,
				"getArchiveAlertJSONRequest");
	}

	/**
	 * Deletes the alerts for the user (reply "Common-Response" whose status is "success").
	 */
	public static JSONObject getDeleteMessagesJSONRequest(String accountNo, String user, String sessionId,
			List<Alert> alerts) {
		JSONObject body = new JSONObject();
		try {
			JSONArray ids = new JSONArray();
			if (alerts != null) {
				for (Alert alert : alerts) {
					ids.put(alert.getId());
				}
			}
			body.put("alert-ids", ids);
		} catch (JSONException e) {
			LogAdapter.trace("getDeleteMessagesJSONRequest", e);
		}
		return getRequest("delete-alerts", accountNo, user, sessionId, body, "getDeleteMessagesJSONRequest");
	}
}
