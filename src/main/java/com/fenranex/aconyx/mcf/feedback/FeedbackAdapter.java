/*
 * Sends a user feedback report to a server. When a local log file path is given, the file is
 * uploaded first to the server URL plus the upload-log path, and the returned id goes into the
 * JSON feedback request. The request wraps user, app version, device and issue details in an
 * envelope that holds type, version, priority, sender, session, timestamps and account. The reply
 * counts as success only if its message-type is "user-feedback-response" and its body status is
 * "success".
 */
package com.fenranex.aconyx.mcf.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAdapter {

    private static final String TAG = "FeedbackAdapter";
    // 5 seconds
    private static final int CONNECTION_TIMEOUT = 5000;
    // 20 seconds
    private static final int REQUEST_TIMEOUT = 20000;
    private String mSessionId;
    private String mServer;
    private String mAppUser;
    private String mAccountNo;
    private String mUploadLogPath;
    private Context mContext;

    /**
     * Strips one trailing slash so that joining with the upload path, which always starts with
     * "/", gives one separator; for example "host/api/" becomes "host/api". The server argument
     * must be non-null.
     */
    public FeedbackAdapter(Context context, String server, String accountNo, String appUser, String sessionId) {

        mContext = context;
        if (server.endsWith("/")) {
            mServer = server.substring(0, server.length() - 1);
        } else {
            mServer = server;
        }
        mAccountNo = accountNo;
        mAppUser = appUser;
        mSessionId = sessionId;
        mUploadLogPath = "/UploadLog";

    }

    public String getUploadLogPath() {
        return mUploadLogPath;
    }

    /**
     * Adds a leading slash when it is missing, so "UploadLog" and "/UploadLog" both become
     * "/UploadLog"; the argument must be non-null because startsWith is called on it.
     */
    public void setUploadLogPath(String uploadLogPath) {
        if (uploadLogPath.startsWith("/")) {
            mUploadLogPath = uploadLogPath;
        } else {
            mUploadLogPath = "/" + uploadLogPath;
        }
    }

    /**
     * Submits user feedback, uploading the log file first when one is given.
     *
     * @param issueType   type of the reported issue
     * @param description free text of the feedback
     * @param logFile     local path of the log file to upload, may be null or empty
     * @return true if the server accepted the feedback
     * @throws NetworkException
     * @throws IOException
     */
    public boolean submitFeedback(String issueType, String description, String logFile) throws NetworkException, IOException {

        boolean retVal = false;
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject request = null;
        String logFileId = "";

        LogAdapter.debug(TAG, "Local LogFile: " + logFile);


        // Without a log file, logFileId stays empty and the feedback is still sent with an empty
        // "log-file-id".
        if (logFile != null && !logFile.equals("")) {
            // The upload comes first because its returned id is part of the feedback body; a
            // NetworkException or IOException thrown here propagates, and no feedback is sent.
            logFileId = networkAdapter.uploadFile(mServer + mUploadLogPath, logFile, REQUEST_TIMEOUT);
            LogAdapter.info(TAG, "Server Logfile: " + logFileId);
        }

        request = getSubmitFeedbackJSONRequest(issueType, description, logFileId);
        LogAdapter.info(TAG, "Send Feedback request: " + request.toString());
        // Feedback goes to the bare server URL, not to the upload path.
        JSONObject resp = networkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);

        // A null response leaves the result false.
        if (resp != null) {
            LogAdapter.info(TAG, "Send Feedback response: " + resp.toString());
            retVal = processSubmitFeedbackJSONResponse(resp);
        }

        return retVal;
    }

    /**
     * getString throws if "message-type" is absent and that exception is caught, so a malformed
     * reply gives false; optString returns an empty string for a missing status, which also gives
     * false.
     */
    private boolean processSubmitFeedbackJSONResponse(JSONObject jo) {
        boolean retVal = false;

        try {
            String msgType = jo.getString("message-type");
            if (msgType != null && msgType.equals("user-feedback-response")) {
                JSONObject msgBody = jo.getJSONObject("message-body");
                String status = msgBody.optString("status");
                if (status.equals("success")) {
                    retVal = true;

                }

            }
        } catch (JSONException je) {
            LogAdapter.trace("processSubmitFeedbackJSONResponse", je);
        }

        return retVal;
    }

    private JSONObject getSubmitFeedbackJSONRequest(String issueType, String description, String logFileId) {

        JSONObject messageBody = new JSONObject();
        JSONObject fullRequest = null;

        String appVersion = "";
        PackageInfo pInfo = null;
        try {
            // If the package lookup fails, appVersion stays empty and the request is still built.
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }


        try {
            // The description is URL-encoded as UTF-8 before it goes into the JSON, so "a b" is
            // sent as "a+b"; if encoding throws, the raw text is used.
            description = URLEncoder.encode(description,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            messageBody.put("user-name", mAppUser);
            messageBody.put("app-version", appVersion);
            messageBody.put("device-type", "ANDROID");
            messageBody.put("device-identifier", "ANDROID " + Build.MODEL);
            messageBody.put("device-os-version", Build.VERSION.RELEASE);
            messageBody.put("issue-type", issueType);
            messageBody.put("description", description);
            messageBody.put("log-file-id", logFileId);
            // Any JSONException while the body is being filled makes this method return null.
            fullRequest = getFullJSONRequest("user-feedback", mAccountNo, mAppUser, mSessionId, messageBody);
        } catch (JSONException je) {
            LogAdapter.trace("getSubmitFeedbackJSONRequest", je);
            fullRequest = null;
        }

        return fullRequest;
    }

    /**
     * Builds the shared envelope with a fixed version "1.0" and priority "P1"; message-id, expiry
     * date and timestamp are each the current epoch milliseconds as a string, read by separate
     * calls.
     */
    private static JSONObject getFullJSONRequest(String type, String accountNo, String appUser, String sessionId, JSONObject messageBody) throws JSONException {

        JSONObject fullRequest = new JSONObject();

        try {
            fullRequest.put("message-type", type);
            fullRequest.put("message-ver", "1.0");
            fullRequest.put("message-priority", "P1");
            fullRequest.put("message-from", appUser);
            fullRequest.put("session-id", sessionId);
            fullRequest.put("message-id", "" + System.currentTimeMillis());
            fullRequest.put("message-expiry-date", "" + System.currentTimeMillis());
            fullRequest.put("message-timestamp", "" + System.currentTimeMillis());
            fullRequest.put("account-no", accountNo);
            fullRequest.put("message-body", messageBody);
        } catch (JSONException je) {
            LogAdapter.trace("getFullJSONRequest", je);
        }

        return fullRequest;
    }
}
