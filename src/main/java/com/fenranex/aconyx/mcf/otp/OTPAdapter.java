/*
 * Sends OTP generation and validation requests to an OTP server as JSON and returns the server's
 * response code. The constructor stores the server base URL and the caller's account, user,
 * password, session and device identifiers, and every request uses them. Each public call builds a
 * body with OTPRequests, posts it through a new NetworkAdapter to the base URL plus "/generateOTP"
 * or "/validateOTP", and passes the reply to processCommonOTPJSONResponse. That method reads
 * messageParams.responseCode. A null reply, a missing field or a JSON error all give a null
 * result.
 */
package com.fenranex.aconyx.mcf.otp;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPAdapter {
    private static final String TAG = "OTPAdapter";
    private String mOTPServer;


    /**
     * The connection timeout goes into each NetworkAdapter's constructor, while REQUEST_TIMEOUT is
     * passed with each request call.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * These are fixed at construction and copied into every request body that OTPRequests builds.
     */
    private final String mAccountNo;
    private final String mUser;
    private final String mPassword;
    private final String mSessionId;
    private final String mDeviceId;

    public OTPAdapter(String OTPServer, String mAccountNo, String mUser,
                      String mPassword, String mSessionId, String mDeviceId) {
        if (OTPServer.endsWith("/")) {
            mOTPServer = OTPServer.substring(0, OTPServer.length() - 1);

        } else {
            mOTPServer = OTPServer;
        }
        this.mAccountNo = mAccountNo;
        this.mUser = mUser;
        this.mPassword = mPassword;
        this.mSessionId = mSessionId;
        this.mDeviceId = mDeviceId;
    }

    /**
     * Method to trigger OTP validation request
     */
    public String validateOTP(String otp) throws NetworkException, IOException {

        String status = null;
        // Unlike the generation request, the validation body does not include the password. It
        // carries the OTP the user entered instead.
        JSONObject otpValidationRequest = OTPRequests.getOTPValidationJSONRequest(
                mAccountNo, mUser, mSessionId,
                mDeviceId, otp);
        // A new adapter is made on every call, so no connection state is shared between requests
        // or between the two methods.
        NetworkAdapter mNwAdapter = new NetworkAdapter(
                CONNECTION_TIMEOUT);

        JSONObject response =
                mNwAdapter.executeOTPRequest("" + mOTPServer + "/validateOTP",
                        otpValidationRequest, REQUEST_TIMEOUT);
        // The request body carries the OTP, so it is not written to the log
        LogAdapter.debug(TAG, "OTP validation request sent");
        // A null reply skips parsing, and the method returns null, the same value the caller gets
        // when the reply has no response code.
        if (response != null) {
            LogAdapter.debug(TAG, "OTP validation response: " + response.toString());
            status = processCommonOTPJSONResponse(response);
        }

        return status;
    }

    /**
     * Method to trigger OTP generation request
     */
    public String generateOTP() throws NetworkException, IOException {

        String status = null;
        // The generation body includes mPassword along with the session and device identifiers.
        JSONObject otpGenerataionRequest = OTPRequests.getOTPGenerationJSONRequest(
                mAccountNo, mUser, mPassword, mSessionId,
                mDeviceId);
        NetworkAdapter mNwAdapter = new NetworkAdapter(
                CONNECTION_TIMEOUT);
        JSONObject response =
                mNwAdapter.executeOTPRequest("" + mOTPServer + "/generateOTP",
                        otpGenerataionRequest, REQUEST_TIMEOUT);
        // The request body carries the password, so it is not written to the log
        LogAdapter.debug(TAG, "OTP generation request sent");
        if (response != null) {
            LogAdapter.debug(TAG, "OTP generation response: " + response.toString());
            status = processCommonOTPJSONResponse(response);
        }
        return status;
    }

    /**
     * Extracts responseCode from the nested messageParams object and returns it, or null. JSON
     * errors are logged and swallowed here, so callers of generateOTP and validateOTP see only
     * null, never a JSONException.
     */
    private String processCommonOTPJSONResponse(JSONObject response) {
        String responseCode = null;
        try {
            // If the messageParams key is absent, getString throws JSONException, which the catch
            // below handles. The null test is not what guards the missing-key case.
            if (response.getString("messageParams") != null) {
                responseCode = response.getJSONObject("messageParams").getString("responseCode");
            }
        } catch (JSONException exception) {
            // The exception message is appended with no separator, and the method goes on to
            // return the null responseCode.
            LogAdapter.debug(TAG, "processCommonOTPJSONResponse" + exception.getMessage());
        }
        return responseCode;
    }

}
