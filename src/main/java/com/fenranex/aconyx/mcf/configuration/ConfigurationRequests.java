package com.fenranex.aconyx.mcf.configuration;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link ConfigurationAdapter}.
 */
public class ConfigurationRequests {

	/**
	 * Builds the shared envelope. No session exists while configuring, so the session id and the
	 * account number are empty.
	 */
	private static JSONObject getFullJSONRequest(String messageType, String userId,
			JSONObject body) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("message-type", messageType);
		json.put("message-ver", "1.0");
		json.put("message-priority", "P1");
		json.put("message-from", userId);
		json.put("session-id", "");
		json.put("message-id", "" + System.currentTimeMillis());
		json.put("message-expiry-date", "" + System.currentTimeMillis());
		json.put("message-timestamp", "" + System.currentTimeMillis());
		json.put("account-no", "");
		json.put("message-body", body);
		return json;
	}

	/**
	 * Asks the provisioning server for the hospitals configured for the organisation domain the
	 * user typed.
	 */
	public static JSONObject getConfigurationListJSONRequest(String domain) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("domain", domain);
			body.put("device_type", "ANDROID");
			json = getFullJSONRequest("configuration-list-request", "", body);
		} catch (JSONException e) {
			LogAdapter.trace("getConfigurationListJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getUserConfigurationsJSONRequest(String userName, String password,
			String hospitalName) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userName);
			body.put("password", password);
			body.put("hospital-name", hospitalName);
			json = getFullJSONRequest("get-user-configuration-request", userName, body);
		} catch (JSONException e) {
			LogAdapter.trace("getUserConfigurationsJSONRequest", e);
		}
		return json;
	}

	/**
	 * Sends the changed settings as setting-key/setting-value pairs, the same names the user
	 * configuration reply uses.
	 */
	public static JSONObject getUpdateUserConfigurationsJSONRequest(String userName, String password,
			String hospitalName, HashMap<String, String> parameters) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userName);
			body.put("password", password);
			body.put("hospital-name", hospitalName);
			JSONArray settings = new JSONArray();
			if (parameters != null) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					JSONObject setting = new JSONObject();
					setting.put("setting-key", entry.getKey());
					setting.put("setting-value", entry.getValue());
					settings.put(setting);
				}
			}
			body.put("user-configuration", settings);
			json = getFullJSONRequest("update-user-configuration-request", userName, body);
		} catch (JSONException e) {
			LogAdapter.trace("getUpdateUserConfigurationsJSONRequest", e);
		}
		return json;
	}
}
