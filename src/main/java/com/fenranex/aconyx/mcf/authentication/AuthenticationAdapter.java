package com.fenranex.aconyx.mcf.authentication;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call opens its own NetworkAdapter with a 5000 connection timeout and a 20000 request
 * timeout.
 */
public class AuthenticationAdapter {
	private static final String TAG = "AuthenticationAdapter";
	private static final int REQUEST_TIMEOUT = 20000;
	private static final int CONNECTION_TIMEOUT = 5000;

	private final String mAccountNo;
	private final String mUser;
	private final String mPassword;

	/** note: this is only set on a failed authentication request. */
	private String mAuthFailureReason;
	/** note: this is only set on a failed authentication request. */
    private String mAgreementUrl;
	private String mForcedLoginOption;
	private String mAuthServer;

	//user who was returned on a successful authentication request.
	private UserProfile mAuthUser;


	public AuthenticationAdapter(String authServer, String accountNo,
								 String user, String password) {
		// Only one trailing slash is removed. "server/" becomes "server", but "server//" becomes
		// "server/".
		if(authServer.endsWith("/")){
			mAuthServer = authServer.substring(0, authServer.length()-1);
		}else{
			mAuthServer = authServer;
		}
		mAccountNo = accountNo;
		mUser = user;
		mPassword = password;

		// The reason starts empty, not null. If authenticate fails before any failure body is
		// parsed, getAuthFailureReason returns "" instead of the default message.
		mAuthFailureReason = "";
		mAuthUser = null;
	}

	/** <p> Authenticate user using the credentials passed in at AuthenticationAdapter's initialization </p>
	 * @param deviceId
	 * @param appMode
	 * @param appVer
	 * @param appType sent as the agreement status
	 * @param loginOption sent as the forced-login value
     * @return <code>true</code> if authentication was successful,
     * <code>false</code> otherwise
     *
     * <pre> This method performs the following steps in given order to communicate with the server:
     * (1) Create the JSON request object to be sent.
     * (2) Execute network communication to send the request object, get a response object back.
     * (3) Parse the response.
     * </pre>
	 * @throws IOException 
	 * @throws com.fenranex.aconyx.mcf.network.NetworkException
     * */
	public boolean authenticate(String deviceId, int appMode, String appVer, int appType, int loginOption) throws NetworkException, IOException {
		JSONObject request = AuthenticationRequests.
				getAuthenticationJSONRequest( mAccountNo, mUser, mPassword,
						deviceId, appMode, appVer, appType, loginOption );
        LogAdapter.debug(TAG, "Sending request for: " + mUser);
		//execute JSON request and get a response JSON object back
		NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		JSONObject responseJSON = adapter.executeJSONRequest( mAuthServer, request, REQUEST_TIMEOUT );

			// keep the password out of the logged request
			try {
				// The password is stripped only after the request has been sent. The request
				// object is changed, so it no longer holds the password afterwards.
				request.getJSONObject("message-body").remove("password");
			}catch(JSONException e2){
				e2.printStackTrace();
			}
			LogAdapter.debug(TAG, "Auth request: " + request.toString());
			// A null response returns false and leaves the failure reason, agreement URL and login
			// option as they were.
			if (responseJSON != null) {
				// The response is logged through authResponseForLog so that the session ids and
				// passcode stay out of the log.
				LogAdapter.debug(TAG, "Auth response: " + authResponseForLog(responseJSON));
				try {
					boolean authenticated = processJSONResponse(responseJSON);
					return authenticated;
				} catch (JSONException e) {
					LogAdapter.trace("authenticate", e);
				}
			}
		return false;
	}

	public void logout(String sessionId) throws NetworkException, IOException {
		//create request
		JSONObject request = AuthenticationRequests.
				getLogoutJSONRequest( mAccountNo, mUser, sessionId );
		LogAdapter.debug(TAG, "Logout request: " + request.toString());
		NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		//send and get a response from server
		JSONObject responseJSON = adapter.executeJSONRequest( mAuthServer, request, REQUEST_TIMEOUT );
		if(responseJSON != null) {
			LogAdapter.debug(TAG, "Logout response: " + responseJSON.toString());
		}
	}

	public String getAuthFailureReason() {
		// The "null" text covers a status-reason sent as JSON null, which optString renders as
		// "null".
		if(mAuthFailureReason == null || mAuthFailureReason.equals("null")){
			return "Authentication failed.";
		}

		return mAuthFailureReason;
	}

	public String getAgreementUrl() {
		return mAgreementUrl;
	}

	public String getForcedLoginOption() {
		return mForcedLoginOption;
	}

	public UserProfile getAuthUser() {
		return mAuthUser;
	}

	/**
	 * @return "success" if the lock was successful, the status reason if the server reported a failure,
	 * or null if there was no response or the response was not a Common-Response
	 */
	public String lockAccount(String lockReason) throws NetworkException, IOException{
		JSONObject request = AuthenticationRequests.
				getAccountLockJSONRequest( mAccountNo, mUser, lockReason );
		LogAdapter.debug(TAG, "Account lock request: " + request.toString());
		//execute JSON request and get a response JSON object back
		NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		JSONObject json = adapter.executeJSONRequest( mAuthServer, request, REQUEST_TIMEOUT );

		if(json != null) {
			LogAdapter.debug(TAG, "Account lock response: " + json.toString());
			return processCommonJSONResponse(json);
		}
		return null;
	}

	/**
	 * The server reply is only logged, and this method always returns null.
	 */
	public String acknowledgeRemoteWipe(String deviceId) throws NetworkException, IOException {
		JSONObject request = AuthenticationRequests.
				getRemoteWipeAckJSONRequest( mAccountNo, mUser, deviceId );
		LogAdapter.debug(TAG, "Remote wipe ack request: " + request.toString());
		//execute JSON request and get a response JSON object back
		NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		JSONObject json = adapter.executeJSONRequest( mAuthServer, request, REQUEST_TIMEOUT );

		if(json != null) {
			LogAdapter.debug(TAG, "Remote wipe ack response: " + json.toString());
		}

		return null;
	}

	/**
	 * The reply is only logged; its status is never checked.
	 */
	public void sendHearbeatRequest(String sessionId) throws NetworkException, IOException {
		JSONObject request = AuthenticationRequests.
				getHeartbeatJSONRequest( mAccountNo, mUser, sessionId );

		LogAdapter.debug(TAG, "Heartbeat request: " + request.toString());
		//execute JSON request and get a response JSON object back
		NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		JSONObject json = adapter.executeJSONRequest( mAuthServer, request, REQUEST_TIMEOUT );

		if(json != null) {
			LogAdapter.debug(TAG, "Heartbeat response: " + json.toString());
		}
	}





/**
	 * Deal with success/failure of the authentication request.
	 * @param response
	 */
	private boolean processJSONResponse(JSONObject response) throws JSONException{

		//check server responded with an authentication response
		boolean authenticated = false;

		String messageType = response.getString("message-type");
		if( messageType == null || !messageType.equals("authentication-response") ) {
		//come here with when server responded with an unexpected message such as Common-Response
			return false;
		} else {
		//got the right response but may not be authenticated
			JSONObject body = response.getJSONObject("message-body");
			String status = body.getString("status");
			// Only an exact lowercase "success" authenticates. Any other status fills the failure
			// fields instead.
			if(status != null && status.equals("success")) {
				mAuthUser = popuateUserFromJSONObject(body);
				authenticated = true;
			} else {
			//come here when the authentication failed
				mAuthFailureReason = decode(body.optString("status-reason"));
                mAgreementUrl = decode(body.optString("agreement-url"));
				mForcedLoginOption = decode(body.optString("login-option"));
			}
		}
		return authenticated;
	}
	
	/**
	 * Returns "success", the status-reason on failure ("" if that key is absent), or null for any
	 * other message type or a malformed reply.
	 */
	private String processCommonJSONResponse(JSONObject json) {
		try {
			String messageType = json.getString("message-type");
			if( messageType == null || !messageType.equals("Common-Response") ) {
			//come here when server responded with an unexpected message
				return null;
			} else {
				JSONObject body = json.getJSONObject("message-body");
				String status = body.getString("status");
				if(status != null && status.equals("success")) {
					return status;
				} else {
				//failure carries the reason in status-reason
					return body.optString("status-reason");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String authResponseForLog(JSONObject response) {
		try {
			// The copy is made by re-parsing the text, so removals do not touch the caller's
			// response. The top level uses "session-id" and the body uses "session_id", and each
			// is removed where it appears. Returns "" if the copy fails.
			JSONObject copy = new JSONObject(response.toString());
			copy.remove("session-id");
			JSONObject body = copy.optJSONObject("message-body");
			if (body != null) {
				body.remove("session_id");
				body.remove("passcode");
			}
			return copy.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	private String decode(String msg) {
		String reason;
		try {
			reason = URLDecoder.decode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback text is not
			// expected in practice.
			reason = "Couldn't decode error message";
		}
		return reason;		
	}
	
	/**
	 * Every field is read with an opt* call. A missing key gives "", 0 or false instead of
	 * throwing, and flags are true only for the integer 1.
	 */
	private UserProfile popuateUserFromJSONObject( JSONObject body ) {
		UserProfile user = new UserProfile();
		user.setUserId(body.optString("user-name"));
		user.setTitle(body.optString("title"));
		user.setFirstName( body.optString("first-name"));
		user.setLastName(body.optString("last-name"));
		user.setDepartment(body.optString("department"));
		user.setPractice(body.optString("practice"));
		user.setRole(body.optString("role"));
		user.setPhoneNumber(body.optString("phone-number"));
		user.setShiftLength(body.optString("shift-length"));
		user.setGroup(body.optString("group"));
		user.setHospital(body.optString("hospital"));
		user.setAddress(body.optString("address"));
		user.setCurrentMCStatus(body.optString("current-mc-status"));
		user.setBusyStatusReason(body.optString("current-status-reason"));
		user.setSessionId(body.optString("session_id"));

		user.setPromoMessage(body.optString("promo-message"));
		user.setLocation(body.optString("location"));
	    user.setLastLoginTimeMs(body.optLong("last-login-time"));
	    user.setLastLoginDevice(decode(body.optString("last-logged-device")));
	    user.setExpiryReminder(body.optString("expiry-reminder"));
	    user.setPageNumber(body.optString("page-number"));
	    user.setChangePasswordRequired(body.optInt("change-password-required") == 1);
	    user.setChangePasscodeRequired(body.optInt("change-passcode-required") == 1);
	    user.setLdapAuthenticationEnabled(body.optInt("ldap-enabled") == 1);
	    user.setRemoteWipe(body.optInt("remote-wipe") == 1);
	    user.setOnCallIntegrationStatus(body.optInt("is-oncall-integrated") == 1);
	    user.setAvtarFileName(body.optString("avatar-filename"));
	    user.setPasscode(body.optString("passcode"));
	    user.setOnCall(body.optInt("oncall-status") == 1);
	    user.setCoverType(body.optInt("cover-type"));
	    user.setCoverUser(body.optString("cover-user"));
	    user.setCoverFirstName(body.optString("cover-first-name"));
	    user.setCoverLastName(body.optString("cover-last-name"));
	    user.setEscalationPathAvailable(body.optInt("escalation_path_available") == 1);
	    user.setTeleMedicineStatus(body.optInt("telemedicine-status") == 1);
	    user.setTCCLocation(body.optString("tcc-location"));
	    user.setNameMode(body.optInt("display-order"));
	    user.setPatientDisabled(body.optInt("patient-disabled") == 1);
	    user.setPatientLinkEnabled(body.optInt("patient-link") == 1);
		user.setBroadcastEnabled(body.optInt("broadcast-enabled") == 1);
		user.setMCAuthEnabled(body.optInt("mc-auth-enabled") == 1);
		user.setShiftLeader(body.optInt("shift-leader") == 1);
		user.setLastSeenInfo(body.optInt("last-active-time"));
		// The setter runs only for 1; for any other value it is not called at all.
		if(body.optInt("is-freemium-user") == 1){
			user.setIsFreemiumUser(true);
		}
		// Screen capture stays enabled when the key is absent. Only a value that reads as 0
		// disables it, and that includes a non-numeric value, since optInt falls back to 0.
		if(body.has("screen-capture")) {
			if (body.optInt("screen-capture") == 0) {
				user.setScreenCaptureEnabled(false);
			} else {
				user.setScreenCaptureEnabled(true);
			}
		}else{
			user.setScreenCaptureEnabled(true);
		}

	    ArrayList<String> pushyDeviceIdList = new ArrayList<String>();
	    JSONArray deviceIdArray = body.optJSONArray("pushy-device-ids");
		if(deviceIdArray != null){
			// An entry that fails getString is skipped, and the rest are kept.
			for(int i = 0; i < deviceIdArray.length(); i++){
				try {
					pushyDeviceIdList.add(deviceIdArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The list is set only when it has at least one id; otherwise the setter is not
			// called.
			if(pushyDeviceIdList.size() > 0){
				user.setPushyDeviceIdList(pushyDeviceIdList);
			}
		}

		return user;
	}

}
