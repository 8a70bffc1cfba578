/*
 * Sends a device's GCM registration id to the app server as a JSON device-info message and keeps
 * GCMRegistrar's registered-on-server flag. register tries up to five times with exponential
 * backoff and blocks its thread, which is why GCMAdapter calls it on a new thread. The server URL,
 * account number, user and session id come from GCMAdapter's static settings, so startGCM must run
 * first.
 */
package com.fenranex.aconyx.mcf.gcm;

import android.content.Context;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 5;

	private static final int BACKOFF_MILLI_SECONDS = 2000;

	private static final int CONNECTION_TIMEOUT = 5000;

	private static final int REQUEST_TIMEOUT = 20000;

	private static final Random random = new Random();

	private static final String TAG = "GCMAdapter";

	static boolean register(final Context context, final String regId) {
		LogAdapter.info("registering device (regId = " + regId + ")");

		// Adds 0 to 999 ms of random jitter. For example, a start of 2500 ms gives waits of 2500,
		// 5000, 10000, 20000 and 40000 ms, and the last wait still happens after the fifth
		// failure, before false is returned.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		NetworkAdapter nwAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);

		// Built once, so every attempt sends the same message-id and timestamps.
		JSONObject jsonRequest = getRegisterJSONRequest(
				GCMAdapter.sAccountNo, GCMAdapter.sUser,
				GCMAdapter.sSessionId, regId);

		LogAdapter.debug("Send token request: " + jsonRequest);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			LogAdapter.debug("Attempt #" + i + " to register");

			try {
				JSONObject jObj = nwAdapter.executeJSONRequest(
						GCMAdapter.sServerUrl, jsonRequest, REQUEST_TIMEOUT);
				// Any non-null response counts as success; a null response goes straight to the
				// next attempt without waiting.
				if (jObj != null) {
					GCMRegistrar.setRegisteredOnServer(context, true);
					return true;
				}
			} catch (NetworkException e) {
				LogAdapter.trace("register Network", e);
				// no backoff wait for error codes 102 and 101
				if (e.getErrorCode() != NetworkAdapter.INVALID_URL_ERROR
						&& e.getErrorCode() != NetworkAdapter.INVALID_JSON_REQUEST_ERROR) {
					waitBeforeRetry(backoff);
					backoff *= 2;
				}
			} catch (IOException e) {
				LogAdapter.trace("register IO", e);
				waitBeforeRetry(backoff);
				backoff *= 2;
			}
		}
		return false;
	}

	static void unregister(final Context context, final String regId) {
		// Only clears the local flag; no request is sent to the server.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static void waitBeforeRetry(long backoff) {
		try {
			LogAdapter.debug("Sleeping for " + backoff
					+ " ms before retry");
			// An interrupt only ends this wait early; the loop then goes on to the next attempt.
			Thread.sleep(backoff);
		} catch (InterruptedException e) {
			LogAdapter.trace("waitBeforeRetry", e);
		}
	}

	private static JSONObject getRegisterJSONRequest(String accountNo,
			String user, String sessionId, String gcmToken) {

		JSONObject jsonRequest = new JSONObject();
		JSONObject jsonMsgBody = new JSONObject();

		try {

			jsonRequest.put("message-type", "device-info");
			jsonRequest.put("message-ver", "1.0");
			jsonRequest.put("message-priority", "P1");
			// org.json's put removes the key when the value is null, so a null user, session id or
			// account number is left out of the request.
			jsonRequest.put("message-from", user);
			jsonRequest.put("session-id", sessionId);
			// The clock is read three separate times, so message-id, expiry and timestamp can
			// differ slightly.
			jsonRequest.put("message-id",
					System.currentTimeMillis() + "");
			jsonRequest
					.put("message-expiry-date",
							System.currentTimeMillis() + "");
			jsonRequest.put("message-timestamp",
					System.currentTimeMillis() + "");
			jsonRequest.put("account-no", accountNo);

			jsonMsgBody.put("user-name", user);
			jsonMsgBody.put("device-identifier",
					gcmToken);
			jsonMsgBody.put("device-type",
					"ANDROID");

			jsonRequest.put("message-body",
					jsonMsgBody);
		} catch (JSONException e) {
			// On failure, the partly filled object is still returned and sent.
			LogAdapter.trace("getRegisterJSONRequest", e);
		}
		return jsonRequest;
	}
}
