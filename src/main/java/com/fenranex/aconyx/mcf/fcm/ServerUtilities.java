/*
 * Registers a device's push token with a server by posting a device-info message, retrying with
 * exponential backoff. Both register methods build their request through getRegisterJSONRequest,
 * which differs only in the gcm_type value for FCM or Pushy tokens. Each method then posts that
 * one request through a NetworkAdapter up to five times, and waitBeforeRetry sleeps between failed
 * attempts. register also parses the reply into a DeviceInfoResponse. When that reply asks for a
 * retry, register stops FCM through FCMAdapter and counts the stop in a static counter that is
 * shared across calls and reset on success.
 */
package com.fenranex.aconyx.mcf.fcm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.fcm.sipStatus.deviceInfo.response.DeviceInfoResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to register push tokens with the server.
 */
public final class ServerUtilities {

    /**
     * Attempt cap for each register call. The backoff starts at BACKOFF_MILLI_SECONDS plus 0 to
     * 999 ms of random jitter and doubles after each attempt that waits.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_TIMEOUT = 20000;
    private static final String TAG = "FCMAdapter";
    private static final int MAX_FCM_REGENERATE_ATTEMPTS = 2;
    /**
     * Mutable static counter shared by every register call. It is incremented each time a
     * retry-required reply stops FCM, reset to zero on any successful reply, and not reset
     * anywhere else.
     */
    private static int FCM_REGENERATE_ATTEMPTS = 0;

    /**
     * Register this account/device pair within the server.
     *
     * @param fcmId     FCM token of this device
     * @param accId     account number
     * @param authName  user name
     * @param sessionId session id
     * @param serverUrl server to send the request to
     * @return true if the server accepted the token
     */
    static boolean register(final Context context, final String fcmId, final String accId, final String authName, final String sessionId, final String serverUrl) {
        // Worked example with a jitter of 500: if all five attempts end in I/O errors, the waits
        // are 2500, 5000, 10000, 20000 and 40000 ms, and the fifth wait still happens before the
        // loop exits and false is returned.
        long backoff = BACKOFF_MILLI_SECONDS + new SecureRandom().nextInt(1000);
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        // The request is built once before the loop, so every attempt resends the same message-id
        // and timestamps.
        JSONObject deviceInfoJSONRequest = getRegisterJSONRequest(fcmId, authName, sessionId, accId, true);
        LogAdapter.debug(TAG, "Send token request: " + deviceInfoJSONRequest);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            LogAdapter.debug(TAG, "Attempt #" + i + " to register");

            try {
                JSONObject register = networkAdapter.executeJSONRequest(serverUrl, deviceInfoJSONRequest, REQUEST_TIMEOUT);
                if (register != null) {
                    LogAdapter.debug(TAG, "FCM Id sent to server:" + register.toString());
                    Gson gson = networkAdapter.getGson();
                    DeviceInfoResponse deviceInfoResponse = gson.fromJson(register.toString(), DeviceInfoResponse.class);
                    // A reply asking for a retry counts as failure. The counter check lets stopFCM
                    // run while the counter is 0, 1 or 2, so at most three times until a success
                    // resets it. After that, such replies only return false.
                    if (deviceInfoResponse.getMessageBody().isRetryRequired()) {
                        //reGenerate FCM Token
                        if (FCM_REGENERATE_ATTEMPTS <= MAX_FCM_REGENERATE_ATTEMPTS) {
                            LogAdapter.debug(TAG, "FCM token Retry " + FCM_REGENERATE_ATTEMPTS);
                            FCMAdapter.getInstance(context).stopFCM();
                            FCM_REGENERATE_ATTEMPTS++;
                        }
                        return false;
                    } else {
                        // Any reply without the retry flag counts as success and clears the
                        // regenerate counter.
                        LogAdapter.debug(TAG, "FCM token Success" + FCM_REGENERATE_ATTEMPTS);
                        FCM_REGENERATE_ATTEMPTS = 0;
                    }
                    return true;
                }
                // No response: retry without increasing the backoff
                continue;
            } catch (NetworkException e) {
                LogAdapter.trace("register Network", e);
                int errorCodeForResponse = e.getErrorCode();
                // These three error codes skip both the sleep and the backoff doubling, so the
                // next attempt is sent at once. Any other network error code waits first.
                if (errorCodeForResponse == NetworkAdapter.INVALID_URL_ERROR
                        || errorCodeForResponse == NetworkAdapter.INVALID_JSON_REQUEST_ERROR
                        || errorCodeForResponse == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    continue;
                }
                waitBeforeRetry(backoff);
            } catch (IOException e) {
                // Retry on any I/O error.
                LogAdapter.trace("register IO", e);
                waitBeforeRetry(backoff);
            }
            backoff *= 2;
        }
        return false;
    }

    /**
     * Wait before retrying to register.
     *
     * @param backoff time to sleep in milliseconds
     */
    static private void waitBeforeRetry(long backoff) {
        try {
            LogAdapter.debug(TAG, "Sleeping for " + backoff + " ms before retry");
            // If the sleep is interrupted, the exception is only logged and the caller goes on to
            // its next attempt without further delay.
            Thread.sleep(backoff);
        } catch (InterruptedException e1) {
            LogAdapter.trace("waitBeforeRetry", e1);
        }
    }

    /**
     * Returns device info JSON request
     *
     * @param fcmId     push token of this device
     * @param authName  user name
     * @param sessionId session id
     * @param accId     account number
     * @param isFCM     true for an FCM token, false for a Pushy token
     * @return the device info request
     */
    static private JSONObject getRegisterJSONRequest(String fcmId, String authName, String sessionId, String accId, boolean isFCM) {
        // Builds a header envelope and nests the device description under message-body. For FCM
        // and Pushy requests the only difference is the gcm_type value.
        JSONObject messageJson = new JSONObject();
        JSONObject deviceInfoJson = new JSONObject();
        JSONArray deviceInfoAttributes = new JSONArray();
        try {
            messageJson.put("message-type", "device-info");
            messageJson.put("message-ver", "1.0");
            messageJson.put("message-priority", "P1");
            messageJson.put("message-from", authName); //userId
            messageJson.put("session-id", sessionId);
            // The message-id, expiry date and timestamp each read the clock separately, so they
            // hold the same or nearly the same millisecond value, stored as strings.
            messageJson.put("message-id", System.currentTimeMillis() + "");
            messageJson.put("message-expiry-date", System.currentTimeMillis() + "");
            messageJson.put("message-timestamp", System.currentTimeMillis() + "");
            messageJson.put("account-no", accId);

            deviceInfoJson.put("user-name", authName); //userId
            deviceInfoJson.put("device-identifier", fcmId);
            deviceInfoJson.put("app-version", MCController.getInstance().getAppVersion(MobileCare.app) + "");
            if (isFCM)
                deviceInfoJson.put("gcm_type", "FCM");
            else
                deviceInfoJson.put("gcm_type", "PUSHY");
            deviceInfoJson.put("device-type", "ANDROID");

            try {
                // Concatenating with an empty string turns a null ANDROID_ID into the text null.
                // If the lookup throws, an empty device-id is sent instead.
                String android_id = Settings.Secure.getString(MobileCare.app.getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceInfoJson.put("device-id", android_id + "");
            } catch (Exception e) {
                deviceInfoJson.put("device-id", "");
                LogAdapter.trace(TAG, e);
            }

            // Builds seven key/value attribute objects, where OSVersion and BuildVersion both
            // carry Build.VERSION.RELEASE. The array is attached only after every entry is added,
            // so an exception in this block is swallowed and the request goes out without
            // device-attributes.
            try {
                JSONObject osVersion = new JSONObject();
                osVersion.put("device-key", "OSVersion");
                osVersion.put("device-value", "" + Build.VERSION.RELEASE);

                JSONObject mbDevice = new JSONObject();
                mbDevice.put("device-key", "device");
                mbDevice.put("device-value", "" + Build.DEVICE);

                JSONObject mbPhoneBrand = new JSONObject();
                mbPhoneBrand.put("device-key", "DeviceModel");
                mbPhoneBrand.put("device-value", "" + Build.MODEL);

                JSONObject mbProduct = new JSONObject();
                mbProduct.put("device-key", "product");
                mbProduct.put("device-value", "" + Build.PRODUCT);

                JSONObject mbManufacture = new JSONObject();
                mbManufacture.put("device-key", "manufacturer");
                mbManufacture.put("device-value", "" + Build.MANUFACTURER);

                JSONObject mcAppVersion = new JSONObject();
                mcAppVersion.put("device-key", "AppVersion");
                mcAppVersion.put("device-value", "" + MCController.getInstance().getAppVersion(MobileCare.app));

                JSONObject mbOsVesrion = new JSONObject();
                mbOsVesrion.put("device-key", "BuildVersion");
                mbOsVesrion.put("device-value", "" + Build.VERSION.RELEASE);

                deviceInfoAttributes.put(osVersion);
                deviceInfoAttributes.put(mbDevice);
                deviceInfoAttributes.put(mbPhoneBrand);
                deviceInfoAttributes.put(mbProduct);
                deviceInfoAttributes.put(mbManufacture);
                deviceInfoAttributes.put(mcAppVersion);
                deviceInfoAttributes.put(mbOsVesrion);
                deviceInfoJson.put("device-attributes", deviceInfoAttributes);
            } catch (Exception e) {

            }

            messageJson.put("message-body", deviceInfoJson);
            return messageJson;
        } catch (JSONException e2) {
            // On a JSONException the partly filled envelope is still returned, possibly without
            // message-body, so callers never receive null.
            LogAdapter.trace("getRegisterJSONRequest", e2);
        }

        return messageJson;
    }

    /**
     * Register this pushy id account/device pair within the server.
     *
     * @param pushyId   Pushy token of this device
     * @param accId     account number
     * @param authName  user name
     * @param sessionId session id
     * @param serverUrl server to send the request to
     * @return true if the server answered
     */
    static boolean registerPushyIdOnServer(final Context context, final String pushyId, final String accId, final String authName, final String sessionId, final String serverUrl) {
        // Uses the same request shape and retry schedule as register, but with the Pushy gcm_type.
        // The reply is not parsed: any non-null response counts as success, and the regenerate
        // counter is never touched.
        long backoff = BACKOFF_MILLI_SECONDS + new SecureRandom().nextInt(1000);
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject deviceInfoJSONRequest = getRegisterJSONRequest(pushyId, authName, sessionId, accId, false);
        LogAdapter.debug(TAG, "Send Pushy token request: " + deviceInfoJSONRequest);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            LogAdapter.debug(TAG, "Attempt #" + i + " to register");

            try {
                JSONObject register = networkAdapter.executeJSONRequest(serverUrl, deviceInfoJSONRequest, REQUEST_TIMEOUT);
                if (register != null) {
                    LogAdapter.debug(TAG, "Pushy Id sent to server " + register.toString());
                    return true;
                }
                // No response: retry without increasing the backoff
                continue;
            } catch (NetworkException e) {
                LogAdapter.trace("register Network", e);
                int errorCodeForResponse = e.getErrorCode();
                if (errorCodeForResponse == NetworkAdapter.INVALID_URL_ERROR
                        || errorCodeForResponse == NetworkAdapter.INVALID_JSON_REQUEST_ERROR
                        || errorCodeForResponse == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    continue;
                }
                waitBeforeRetry(backoff);
            } catch (IOException e) {
                // Retry on any I/O error.
                LogAdapter.trace("register IO", e);
                waitBeforeRetry(backoff);
            }
            backoff *= 2;
        }
        return false;
    }

}
