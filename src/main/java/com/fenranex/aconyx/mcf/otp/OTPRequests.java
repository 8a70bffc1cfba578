package com.fenranex.aconyx.mcf.otp;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link OTPAdapter}. The OTP server speaks its own
 * format: the request carries its values in "messageParams", and the reply answers with
 * "messageParams.responseCode".
 */
public class OTPRequests {

	private static JSONObject getFullJSONRequest(String messageType, JSONObject params) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("messageType", messageType);
		json.put("messageId", "" + System.currentTimeMillis());
		json.put("messageTimestamp", "" + System.currentTimeMillis());
		json.put("messageParams", params);
		return json;
	}

	/**
	 * Get JSON request object used by {@link OTPAdapter#generateOTP()}.
	 */
	public static JSONObject getOTPGenerationJSONRequest(String accountNo, String user,
			String password, String sessionId, String deviceId) {
		JSONObject json = null;
		try {
			JSONObject params = new JSONObject();
			params.put("accountNo", accountNo);
			params.put("userName", user);
			params.put("password", password);
			params.put("sessionId", sessionId);
			params.put("deviceId", deviceId);
			params.put("deviceType", "ANDROID");
			json = getFullJSONRequest("generateOTP", params);
		} catch (JSONException e) {
			LogAdapter.trace("getOTPGenerationJSONRequest", e);
		}
		return json;
	}

	/**
	 * Get JSON request object used by {@link OTPAdapter#validateOTP(String)}.
	 */
	public static JSONObject getOTPValidationJSONRequest(String accountNo, String user,
			String sessionId, String deviceId, String otp) {
		JSONObject json = null;
		try {
			JSONObject params = new JSONObject();
			params.put("accountNo", accountNo);
			params.put("userName", user);
			params.put("sessionId", sessionId);
			params.put("deviceId", deviceId);
			params.put("otp", otp);
			json = getFullJSONRequest("validateOTP", params);
		} catch (JSONException e) {
			LogAdapter.trace("getOTPValidationJSONRequest", e);
		}
		return json;
	}
}
