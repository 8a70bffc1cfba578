/*
 * Builds the JSON requests that AuthenticationAdapter sends for login, logout, account lock,
 * remote wipe acknowledgement and heartbeat. Each public builder fills a message body with its own
 * fields, then passes it to getFullJSONRequest, which wraps it in the shared envelope of type,
 * version, priority, sender, session id, account number and clock-based ids. Every builder catches
 * JSONException, logs it and returns null, so callers get either a complete request or null. Login
 * and logout also fetch a push registration id, choosing FCM or Pushy by a device check.
 */
package com.fenranex.aconyx.mcf.authentication;

import android.os.Build;
import android.provider.Settings;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link AuthenticationAdapter}.
 */
public class AuthenticationRequests {

	/**
	 * Message id, expiry date and timestamp each read the clock separately and are stored as
	 * strings, so they may differ by a millisecond, and two requests built in the same millisecond
	 * share a message id.
	 */
	private static JSONObject getFullJSONRequest(String messageType,
			String accountNo, String userId, String sessionId, JSONObject body) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("message-type", messageType);
		json.put("message-ver", "1.0");
		json.put("message-priority", "P1");
		json.put("message-from", userId);
		json.put("session-id", sessionId);
		json.put("message-id", "" + System.currentTimeMillis());
		json.put("message-expiry-date", "" + System.currentTimeMillis());
		json.put("message-timestamp", "" + System.currentTimeMillis() );
		json.put("account-no", accountNo);
		// The heartbeat builder passes a null body; Android's JSONObject.put with a null value
		// removes the key, so that request has no message-body at all.
		json.put("message-body", body);
		return json;
	}

	/**
	 * Get JSON request object used by {@link AuthenticationAdapter#authenticate(String, int, String, int, int)}.
     */
	public static JSONObject getAuthenticationJSONRequest(String accountNo,
			String user, String password, String intentId, int appMode, String appVersion, int agreementStatus, int loginOption) {
		// Stays null if any put below throws, and that null is what the method returns.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", user);
			body.put("password", password);
			body.put("device_type", "ANDROID");
			body.put("device-name", "ANDROID " + Build.MODEL);
			body.put("device-id", intentId);
			body.put("is-reauthenticate", 0);
			body.put("start_persistent_connection", "false");
			body.put("app-mode", appMode);
			body.put("agreement-status", agreementStatus);
			body.put("forced-login", loginOption);
			body.put("app-ver", appVersion);
			// The push id lookup has its own catch, so any exception there still yields a request,
			// typed FCM with the literal identifier "simulator". A null id from either lookup is
			// sent as the text "null" because of the string concatenation.
			try {
				if(MCUtil.isFCMEnabledForDevice(MobileCare.app)){
					body.put("gcm_type", "FCM");
					body.put("device-identifier", "" + MCController.getInstance().getFCMId(MobileCare.app));
				}else {
					body.put("gcm_type", "PUSHY");
					body.put("device-identifier", "" + Pushy.register(MobileCare.app));
				}

			} catch (Exception ex) {
				body.put("gcm_type", "FCM");
				body.put("device-identifier", "simulator");
				LogAdapter.trace("", ex);
			}
			// Login is sent with an empty session id; after sending, the adapter removes
			// "password" from this body before logging the request.
			json = getFullJSONRequest("authentication", accountNo, user, "", body);
		} catch (JSONException e) {
			LogAdapter.trace ("getAuthenticationJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getLogoutJSONRequest(String accountNo,
			String user, String sessionId) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-id", user);
			body.put("device_type", "ANDROID");

			try {
				if(MCUtil.isFCMEnabledForDevice(MobileCare.app)){
					body.put("gcm_type", "FCM");
					body.put("device-identifier", "" + MCController.getInstance().getFCMId(MobileCare.app));
				}else {
					body.put("gcm_type", "PUSHY");
					body.put("device-identifier", "" + Pushy.register(MobileCare.app));
				}

			} catch (Exception ex) {
				body.put("gcm_type", "FCM");
				body.put("device-identifier", "simulator");
				LogAdapter.trace("", ex);
			}

			// Guarded separately so that a failure leaves device-id as an empty string instead of
			// losing the whole request; a null ANDROID_ID is sent as "null".
			try {
				body.put("device-id", "" + Settings.Secure.getString(MobileCare.app.getContentResolver(), Settings.Secure.ANDROID_ID));
			}catch (Exception ex){
				body.put("device-id", "");
			}

			json = getFullJSONRequest("logout", accountNo, user, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace ("getLogoutJSONRequest", e);
		}
		return json;
	}
	

	public static JSONObject getAccountLockJSONRequest(String accountNo,
			String userName, String lockReason) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userName);
			body.put("lock-reason", lockReason);
			// Lock and wipe acknowledgement send an empty session id and use the user name as the
			// sender.
			json = getFullJSONRequest("account_lock_request", accountNo, userName, "", body);
		} catch (JSONException e) {
			LogAdapter.trace ("getAccountLockJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getRemoteWipeAckJSONRequest(String accountNo,
			String userName, String intentId) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("device-id", intentId);
			json = getFullJSONRequest("remote-data-wipe-ack", accountNo, userName, "", body);
		} catch (JSONException e) {
			LogAdapter.trace ("getRemoteWipeAckJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getHeartbeatJSONRequest(String accountNo,
			String userName, String sessionId) {
		JSONObject json = null;
		try {
			// The heartbeat is only the envelope, carrying the caller's session id.
			json = getFullJSONRequest("heart-beat-message-request", accountNo, userName, sessionId, null);
		} catch (JSONException e) {
			LogAdapter.trace ("getHeartbeatJSONRequest", e);
		}
		return json;
	}



	
}
