/*
 * Turns user-profile actions into requests against one server address: profile edits, password and
 * passcode changes, security questions, status, sound settings, avatar and logo transfer, and
 * sign-up with a one-time code. Most methods follow the same path: a UserProfileRequests factory
 * builds a JSON request from the account number, the session id and the profile's user id; a new
 * NetworkAdapter sends it; and a private process method checks the reply's "message-type" and
 * reads its "message-body". The server, account, session and profile are final fields set once.
 * Three mutable paths are appended to the server address for file transfer, and the password and
 * passcode parsers write failure-reason strings that callers read afterwards through getters.
 * Failures come back as null, "" or a failure code; JSON parse errors are logged and swallowed,
 * while network and IO exceptions mostly reach the caller.
 */
package com.fenranex.aconyx.mcf.userprofile;

import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;
import com.fenranex.aconyx.mcf.userprofile.updateShiftTime.request.MessageBody;
import com.fenranex.aconyx.mcf.userprofile.updateShiftTime.request.UpdateShiftTimeRequest;
import com.fenranex.aconyx.mcf.userprofile.updateShiftTime.response.UpdateShiftTimeResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** UserProfileAdapter provides methods to perform user profile related operations.
 *
 */
public class UserProfileAdapter
{

    /**
     * Codes 0 to 2 are the only results changePassword returns, and codes 3 to 5 are the only
     * results changePasscode returns, so callers can test one integer against these constants.
     */
    public static final int PASSWORD_CHANGE_FAILED = 0;
    public static final int PASSWORD_CHANGED = 1;
    public static final int MATCHES_PREVIOUS_PASSWORDS = 2;
    public static final int PASSCODE_CHANGE_FAILED = 3;
    public static final int PASSCODE_CHANGED = 4;
    public static final int MATCHES_PREVIOUS_PASSCODES = 5;
    public static final String SUCCESS = "Success";
    private final String mServer;
    private final String mAccountNo;
    private final String mSessionId;
    private final UserProfile mUserProfile;
    /**
     * Holds the last "status-reason" from a failed password change. Starts as "" and is written
     * only by processChangePasswordJSONResponse. A later success leaves it unchanged, so read it
     * only right after changePassword returns PASSWORD_CHANGE_FAILED.
     */
    private String mPasswordChangeFailureReason;
    /**
     * Written only by processChangePasscodeJSONResponse when the reply status is neither "success"
     * nor the matches-previous value; otherwise it keeps its earlier value.
     */
    private String mPasscodeChangeFailureReason;

    private static final String TAG = "UserProfileAdapter";
    /**
     * Passed to each executeJSONRequest, uploadFile and downloadFile call, while
     * CONNECTION_TIMEOUT goes to each NetworkAdapter constructor, so every request gets a fresh
     * adapter with the same two limits.
     */
    private static final int REQUEST_TIMEOUT = 20000; // milliseconds
    private static final int CONNECTION_TIMEOUT = 5000; // milliseconds

    /**
     * Only stores its arguments and sets the defaults; nothing is sent until a method is called.
     * Every URL and request built later uses these values, so a wrong server or an expired session
     * id shows up only when the first request fails.
     */
    public UserProfileAdapter(String server, String accountNo, String sessionId, UserProfile userProfile)
    {
        mServer = server;
        mAccountNo = accountNo;
        mSessionId = sessionId;
        mUserProfile = userProfile;
        mPasswordChangeFailureReason = "";
        mPasscodeChangeFailureReason = "";
        // Default relative paths, each with a leading "/" because they are appended straight after
        // mServer when building transfer URLs.
        mUploadUserPicPath = "/UploadAvatarImage";
        mDownloadUserPicPath = "/DownloadVoicePage";
        mDownloadHomeLogoPath = "/LogoDownloadServlet";
    }
    private String mUploadUserPicPath;
    private String mDownloadUserPicPath;
    private String mDownloadHomeLogoPath;

    public String getUploadUserPicPath() {
 		return mUploadUserPicPath;
 	}

 	/**
 	 * Keeps the leading "/" that URL building relies on: "UploadAvatarImage" is stored as
 	 * "/UploadAvatarImage", and "/UploadAvatarImage" is stored unchanged. A null argument throws
 	 * NullPointerException at startsWith.
 	 */
 	public void setUploadUserPicPath(String uploadUserPicPath) {
 		if (uploadUserPicPath.startsWith("/"))
 			this.mUploadUserPicPath = uploadUserPicPath;
 		else
 			this.mUploadUserPicPath="/"+uploadUserPicPath;
 	}

 	public String getDownloadUserPicPath() {
 		return mDownloadUserPicPath;
 	}

 	/**
 	 * Applies the same leading "/" rule as setUploadUserPicPath; the stored path is used by both
 	 * downloadUserAvatarPicture and downloadUserAvatar.
 	 */
 	public void setDownloadUserPicPath(String downloadUserPicPath) {
 		if (downloadUserPicPath.startsWith("/"))
 			this.mDownloadUserPicPath = downloadUserPicPath;
 		else
 			this.mDownloadUserPicPath = "/"+downloadUserPicPath;
 	}

 	public String getDownloadHomeLogoPath() {
 		return mDownloadHomeLogoPath;
 	}

 	/**
 	 * Applies the same leading "/" rule; the stored path is read only by downloadHomeScreenLogo.
 	 */
 	public void setDownloadHomeLogoPath(String downloadHomeLogoPath) {
 		if (downloadHomeLogoPath.startsWith("/"))
 			this.mDownloadHomeLogoPath = downloadHomeLogoPath;
 		else
 			this.mDownloadHomeLogoPath ="/"+ downloadHomeLogoPath;
 	}

	/** Returns reason that caused password change failure.
     *
     * @return String reason why password change failed.
     */
    public String getPasswordChangeFailureReason()
    {
        // Returns "" until a password change has failed with a reason, and after that it returns
        // the most recent such reason.
        return mPasswordChangeFailureReason;
    }

    /** Returns reason that caused passcode change failure.
    *
    * @return String reason why passcode change failed.
    */

    public String getPINChangeFailureReason()
    {
        return mPasscodeChangeFailureReason;
    }

    /** This method sends request to server to edit user profile information.
     *
     * @return String "success" if profile is edited successfully otherwise failure reason from server, null if no valid response.
     * @throws NetworkException
     * @throws IOException
     */
    public String editProfile() throws NetworkException, IOException
    {
        // The request carries the whole mUserProfile, so field changes must be made on that object
        // before this call.
        JSONObject request = UserProfileRequests.getEditProfileJSONRequest(mAccountNo, mSessionId, mUserProfile);
        LogAdapter.debug(TAG, "Edit profile request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Edit profile response: " + response.toString());
            try
            {
                // Returns "success" on success, the server's "status-reason" on failure, or null
                // when the "message-type" is not "Common-Response".
                return processCommonJSONResponse(response);
            } catch (JSONException ex)
            {
                // A malformed reply, such as one with no "message-type" or "message-body", ends up
                // here and gives null, the same result as no reply at all.
                LogAdapter.trace("editProfile", ex);
            }
        }
        return null;
    }

    /**
     * This method sends request to server to change user's password.
     *
     * @param {String} userId Contact number of the user.
     * @param {String} oldPassword current password.
     * @param {String} newPassword replacement password.
     * @param {String} question secret question for password hint.
     * @param {String} answer secret answer for password hint.
     * @return int request status, success or fail.
     * @throws NetworkException
     * @throws IOException
     */
    public int changePassword(String userId, String oldPassword, String newPassword, String question, String answer) throws NetworkException, IOException
    {
        // A null userId falls back to the profile's own user id, so callers changing their own
        // password can pass null.
        if(null == userId)
        {
            userId = mUserProfile.getUserId();
        }
        JSONObject request = UserProfileRequests.getChangePasswordJSONRequest(mAccountNo, mSessionId, userId, oldPassword, newPassword, question, answer);
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Change Password response: " + response.toString());
            try
            {
                // May also record mPasswordChangeFailureReason as a side effect before returning
                // PASSWORD_CHANGE_FAILED.
                return processChangePasswordJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("changePassword", ex);
            }
        }
        // Reached when there is no reply or the reply cannot be parsed; in this case
        // mPasswordChangeFailureReason is not updated.
        return PASSWORD_CHANGE_FAILED;
    }

    /** This method sends request to server to change user's shift time.
    *
    * @param {String} userId Contact number of the user.
    * @param {String} shiftLength for shift
    * @return UpdateShiftTimeResponse server response, null if none received.
    * @throws NetworkException
    * @throws IOException
    */
    public UpdateShiftTimeResponse updateShiftTime(String userId, String shiftLength) throws NetworkException, IOException
   {
        // Falls back to the profile's user id, as changePassword does, and the resolved id is used
        // both as the body's user name and as the sender.
        if(null == userId)
        {
            userId = mUserProfile.getUserId();
        }

        UpdateShiftTimeRequest updateShiftTimeRequest= new UpdateShiftTimeRequest();
        MessageBody body= new MessageBody();
        body.setUserName(userId);
        body.setShiftLength(shiftLength);
        // One clock reading supplies the message id as decimal text, the timestamp and the expiry
        // date. For example, 1700000000000 gives the id "1700000000000" and the same number for
        // both time fields.
        long reqTime= System.currentTimeMillis();
        updateShiftTimeRequest.setMessageBody(body);
        updateShiftTimeRequest.setSessionId(mSessionId);
        updateShiftTimeRequest.setAccountNo(mAccountNo);
        updateShiftTimeRequest.setMessageFrom(userId);
        updateShiftTimeRequest.setMessageId(""+reqTime);
        updateShiftTimeRequest.setMessageTimestamp(reqTime);
        updateShiftTimeRequest.setMessageExpiryDate(reqTime);

        // The same Gson instance, with the McfUtil factory registered, serializes the request and
        // parses the reply, so the factory applies in both directions.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonElement messageElement = gson.toJsonTree(updateShiftTimeRequest);
        JsonObject message = messageElement.getAsJsonObject();
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        // Unlike the other calls, this one sends a Gson JsonObject through executeGSONRequest, yet
        // still gets an org.json JSONObject back.
        JSONObject response = adapter.executeGSONRequest(mServer, message, REQUEST_TIMEOUT);
        UpdateShiftTimeResponse updateShiftTimeResponse= null;
        if (response != null)
        {
            LogAdapter.debug(TAG, "updateShiftTime response: " + response.toString());
            // The reply is converted back to text and mapped by Gson onto UpdateShiftTimeResponse
            // without any "message-type" check. A reply Gson cannot map throws its unchecked
            // syntax exception to the caller instead of returning null.
            updateShiftTimeResponse = gson.fromJson(response.toString(), UpdateShiftTimeResponse.class);
        }
        return updateShiftTimeResponse;
    }

    /** This method sends request to server to validate user answer to security question.
     *
     * @param questionId identifier for security question.
     * @param question security question.
     * @param securityAnswer secret answer for password hint.
     * @return String validation status from server, null if no valid response.
     * @throws NetworkException
     * @throws IOException
     */
    public String validateSqcQes(String questionId, String question, String securityAnswer) throws NetworkException, IOException
    {
        // The answer is sent in the request but not logged; only the reply is written to the debug
        // log.
        JSONObject request = UserProfileRequests.getValidateSecQuesJSONRequest(mAccountNo, mSessionId, questionId, question, securityAnswer);
        LogAdapter.debug(TAG, "Validate Qeustion request");
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Validate Qeustion response " + response.toString());
            try
            {
                // Yields the body's "status" text, "" when that key is missing, or null when the
                // "message-type" is not "validate-security-question-response".
                return processValidateSecQuesJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("validateSqcQes", ex);
            }
        }
        return null;
    }

    /** This method sends request to server to get user's security questions.
    *
    * @return security questions list {null} if get security question list failed.
    * @throws NetworkException
    * @throws IOException
    */
    public ArrayList<SecurityQuestions> getSecurityQuestions() throws NetworkException, IOException
    {
        // Asks for the questions of the profile's own user id; unlike changePassword, this method
        // takes no user id argument.
        JSONObject request = UserProfileRequests.getSecurityQuestionJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId());
        LogAdapter.debug(TAG, "Get Security Questions request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Get Security Questions response: " + response.toString());
            try
            {
                // Null here means the status was not "success" or the message type was wrong; an
                // empty list means success with no "security-question-list".
                return processSecQuesJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("changePassword", ex);
            }
        }
        return null;
    }

    /** This method sends request to server to change user's passcode.
     *
     * @param {String} passcode new passcode to be set.
     * @return status of request
     * @throws NetworkException
     * @throws IOException
     */
    public int changePasscode(String passcode) throws NetworkException, IOException
    {
        // Always targets the profile's own user id; the passcode is not logged.
        JSONObject request = UserProfileRequests.getChangePasscodeJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId(), passcode);
        LogAdapter.debug(TAG, "Change Passcode request");
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Change Passcode response: " + response.toString());
            try
            {
                // Returns PASSCODE_CHANGED, MATCHES_PREVIOUS_PASSCODES or PASSCODE_CHANGE_FAILED,
                // and in the last case may record mPasscodeChangeFailureReason.
                return processChangePasscodeJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("changePasscode", ex);
            }
        }
        return PASSCODE_CHANGE_FAILED;
    }

    /** This method sends request to server to change user's status.
     *
     * @param {String} statusMsg status message or text.
     * @param {boolean} isTextStatus the telemedicine (video visit) status sent with it.
     * @return String condition of user status change.
     * @throws NetworkException
     * @throws IOException
     */
    public String changeStatus(String statusMsg, boolean isTextStatus) throws NetworkException, IOException
    {
        // statusMsg and isTextStatus are passed through unchanged to the request builder; how the
        // flag shapes the request is decided there.
        JSONObject request = UserProfileRequests.getChangeStatusJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId(), statusMsg, isTextStatus);
        LogAdapter.debug(TAG, "Change Status request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Change Status response: " + response.toString());
            try
            {
                return processCommonJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("changeStatus", ex);
            }
        }
        return null;
    }

    /** This method gets user custom status list from server
    *
    * @return ArrayList<CustomStatus> custom status list
    *
    */
   public ArrayList<CustomStatus> getCustomStatusList() throws NetworkException, IOException
   {
       // Results are told apart by value: null means no reply or a parse error, while an empty
       // list means a reply of another type or one without "custom-status-list".
       JSONObject request = UserProfileRequests.getCustomStatusJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId());

       LogAdapter.debug(TAG, "Get custom status request: " + request.toString());
       NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
       JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
       if (response != null)
       {
           LogAdapter.debug(TAG, "Get custom status response: " + response.toString());
           try
           {
               return processCustomStatusJSONResponse(response);
           } catch (JSONException ex)
           {
               LogAdapter.trace("editProfile", ex);
           }
       }
       return null;
   }

    /** This method uploads the user's avatar to server and registers it for the user.
     *
     * @param filePath path of the avatar file.
     * @return String status of the registration from server, "" if upload failed or no response received.
     * @throws NetworkException
     * @throws IOException
     */
    public String uploadUserAvatarPicture(String filePath) throws IOException, NetworkException
    {
        // Uploading is done in two steps: the raw file goes to the upload path, then the name the
        // server returns is registered with a JSON request. The second step runs only when the
        // first returns a non-empty name.
        String fileName = "";
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        String url = mServer + getUploadUserPicPath();
        // In a query string a literal "+" decodes as a space, so it is sent as %2B; for example,
        // "+15551234" becomes "%2B15551234". No other character is escaped, and the extension is
        // always sent as png whatever the file is.
        String userId = mUserProfile.getUserId().replace("+", "%2B");//Encoding "+" if exists
    	String query = "?accountNo=" + mAccountNo +"&fileExtension=png"+ "&fileName=" + userId;
        fileName = adapter.uploadFile(url + query, filePath, REQUEST_TIMEOUT);
        if (fileName != null && !"".equals(fileName))
        {
            try
            {
                // The JSON request uses the unescaped user id, because it travels in the body
                // rather than in a URL.
                JSONObject request = UserProfileRequests.getUploadUserPicJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId(), fileName);
                LogAdapter.debug(TAG, "Upload user pic request: " + request.toString());
                String url1 = mServer;
                // The same adapter instance is reused for the registration call, which goes to the
                // bare server address rather than the upload path.
                JSONObject response = adapter.executeJSONRequest(url1, request, REQUEST_TIMEOUT);
                if (response != null)
                {
                    LogAdapter.debug(TAG, "Upload user pic response: " + response.toString());
                    // Can return null when the reply's "message-type" is not "Common-Response", so
                    // callers get null as well as "" and status strings.
                    return processCommonJSONResponse(response);
                }
            } catch (JSONException ex)
            {
                LogAdapter.trace("uploadUserAvatarPicture", ex);
            }
        }
        // Returned when the upload gave no name, the registration got no reply, or the reply could
        // not be parsed.
        return "";
    }

    /** This method sends request to server to remove user's avatar.
     *
     * @return String status of the removal from server, "" if no response received.
     * @throws NetworkException
     * @throws IOException
     */
    public String removeUserAvatarPicture() throws NetworkException, IOException
    {
        JSONObject request = UserProfileRequests.getRemoveUserPicJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId());
        LogAdapter.debug(TAG, "Remove user pic request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        String url = mServer;
        JSONObject response = adapter.executeJSONRequest(url, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Remove user pic response: " + response.toString());
            try
            {
                // Null is possible here for an unexpected "message-type", distinct from the ""
                // returned when there is no reply or it cannot be parsed.
                return processCommonJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("removeUserAvatarPicture", ex);
            }
        }
        return "";
    }

    /** This method downloads user's avatar picture.
     *
     * @param fileName file name of user picture at server side.
     * @param filePath file name of user picture at client side.
     * @throws NetworkException
     * @throws IOException
     */
    public void downloadUserAvatarPicture(String fileName, String filePath) throws NetworkException, IOException
    {
      //Encoding "+" if exists in the file name
        fileName = fileName.replace("+", "%2B");
        // Only "+" in fileName is escaped; the account number and any other characters are put
        // into the query as given.
        String url = mServer + getDownloadUserPicPath() + "?fileName=" + fileName +"&accountNo=" + mAccountNo;
        LogAdapter.debug(TAG, "user pic download path: " + url);
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        // An exception from the download itself propagates before any file is created, so no
        // cleanup is needed in that case.
        InputStream stream = adapter.downloadFile(url, REQUEST_TIMEOUT);
        FileAdapter fileAdapter = new FileAdapter(filePath);
        try
        {
            // If writing fails, the partial file is deleted and the IOException is swallowed, so
            // the caller gets a normal return with no file at filePath.
            fileAdapter.writeToFile(stream);
        } catch (IOException ex)
        {
            fileAdapter.deleteFile();
        }
    }

    /** This method downloads user's avatar picture.
    *
    * @param fileName file name of user picture at server side.
    *
    * @throws NetworkException
    * @throws IOException
    */
   public InputStream downloadUserAvatar(String fileName) throws NetworkException, IOException
   {
   	//Encoding "+" if exists in the file name
   	   fileName = fileName.replace("+", "%2B");
       // Builds the same URL as downloadUserAvatarPicture but returns the stream instead of saving
       // it. The caller receives the open stream and must read and close it.
       String url = mServer + getDownloadUserPicPath() + "?fileName=" + fileName+"&accountNo=" + mAccountNo;
       LogAdapter.debug(TAG, "user avtar download path: " + url);
       NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
       InputStream stream = adapter.downloadFile(url, REQUEST_TIMEOUT);
       return stream;
   }

    /** This method downloads home screen logo.
     *
     * @param phoneType phone type submitted as parameter in url.
     * @param filePath file name of home screen logo at client side.
     * @throws NetworkException
     * @throws IOException
     */
    public void downloadHomeScreenLogo(String phoneType, String filePath) throws NetworkException, IOException
    {
        // phoneType and the account number are appended without escaping, so they must already be
        // safe to use in a query string.
        String url = mServer + getDownloadHomeLogoPath()+ "?phoneType=" + phoneType +"&accountNo=" + mAccountNo;
        LogAdapter.debug(TAG, "Home screen logo download path: " + url);
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        InputStream stream = adapter.downloadFile(url, REQUEST_TIMEOUT);
        FileAdapter fileAdapter = new FileAdapter(filePath);
        try
        {
            // Like the avatar download, a write failure removes the partial file and is not
            // reported to the caller.
            fileAdapter.writeToFile(stream);
        } catch (IOException ex)
        {
            fileAdapter.deleteFile();
        }
    }

    /**
     * Builds one CustomStatus per array entry, in array order. getString and getJSONObject throw
     * JSONException when "message-type" or "message-body" is missing, which the caller turns into
     * null; the list comes back empty when the type differs.
     */
    private ArrayList<CustomStatus> processCustomStatusJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject customStatusMsgBody;
        JSONObject statusJson;
        JSONArray statusArray;
        ArrayList<CustomStatus> customStatusList = new ArrayList<CustomStatus>();

        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("get-custom-status-response"))
        {
            customStatusMsgBody = response.getJSONObject("message-body");
            statusArray = customStatusMsgBody.optJSONArray("custom-status-list");

            if ( statusArray != null)
            {
                for(int i=0;i<statusArray.length();i++)
                {
                    statusJson=statusArray.getJSONObject(i);
                    // Missing keys in an entry give the defaults "" and 0 from optString and
                    // optLong instead of throwing, but a non-object entry throws at getJSONObject.
                    customStatusList.add(new CustomStatus(statusJson.optString("custom-status"), statusJson.optLong("custom-status-time")));
                }
            }
        }

        return customStatusList;
    }

    /** This method sends request to server to get user's sound profile.
     *
     * @return UserSoundProfile user sound profile {null} if get user sound profile failed.
     * @throws NetworkException
     * @throws IOException
     */
    public UserSoundProfile getUserSoundProfile() throws NetworkException, IOException
    {
        JSONObject request = UserProfileRequests.getUserSoundProfileJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId());
        LogAdapter.debug(TAG, "Get user sound profile request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Get user sound profile response: " + response.toString());
            try
            {
                // Gives null when the "message-type" is not "get-sound-settings-response";
                // otherwise every setting is filled in, with defaults for any keys that are
                // missing.
                return processUsedrSoundJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("editProfile", ex);
            }
        }
        return null;
    }

    /** This method sends request to server to set user's sound profile.
     *
     * @param {UserSoundProfile} user sound profile.
     * @return String "success" if sound profile is updated successfully otherwise failure reason, null if no valid response.
     * @throws NetworkException
     * @throws IOException
     */
    public String setUserSoundProfile(UserSoundProfile userSoundProfile) throws NetworkException, IOException
    {
        // The whole UserSoundProfile is handed to the request builder, so all of its settings are
        // sent together, not only the changed ones.
        JSONObject request = UserProfileRequests.setUserSoundProfileJSONRequest(mAccountNo, mSessionId, mUserProfile.getUserId(), userSoundProfile);
        LogAdapter.debug(TAG, "Set user sound profile request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Set user sound profile response: " + response.toString());
            try
            {
                return processCommonJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("editProfile", ex);
            }
        }
        return null;
    }

    /**
     * Copies the integer settings straight across and turns the flags into booleans. optInt makes
     * any missing key 0, except video_stream_type, which defaults to 1.
     */
    private UserSoundProfile processUsedrSoundJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject soundProfileMsgBody;
        UserSoundProfile userSoundProfile = null;

        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("get-sound-settings-response"))
        {
            soundProfileMsgBody = response.getJSONObject("message-body");
            userSoundProfile = new UserSoundProfile();
            userSoundProfile.setIsSound(soundProfileMsgBody.optInt("sound"));
            userSoundProfile.setIsVibrate(soundProfileMsgBody.optInt("vibration"));
            userSoundProfile.setSilentModeNotifactionSound(soundProfileMsgBody.optInt("device_slient_mode_critical_msg_alert_tone"));
            userSoundProfile.setCallRingTone(soundProfileMsgBody.optInt("call-tone"));
            userSoundProfile.setAlertRingTone(soundProfileMsgBody.optInt("alert-tone"));
            userSoundProfile.setMessageRingTone(soundProfileMsgBody.optInt("message-tone"));
            userSoundProfile.setMessageAlertInterval(soundProfileMsgBody.optInt("msg_alert_interval"));
            // The flags use two rules: conversation tone and the two read-report flags are on when
            // the value is non-zero, while the tone flags and sms_alert are on when it is zero.
            // For example, {"msg_conv_tone":0,"msg_critical_tone":0} gives conversation tone off
            // and critical tone on, so missing keys leave every tone flag on and the read reports
            // off.
            userSoundProfile.setMsgConversationToneEnable(soundProfileMsgBody.optInt("msg_conv_tone") != 0);
            userSoundProfile.setMsgCriticalToneEnable(soundProfileMsgBody.optInt("msg_critical_tone") == 0);
            userSoundProfile.setMsgNonCriticalToneEnable(soundProfileMsgBody.optInt("msg_non_critical_tone") == 0);
            userSoundProfile.setMsgGrpCriticalToneEnable(soundProfileMsgBody.optInt("msg_grp_critical_tone") == 0);
            userSoundProfile.setMsgGrpNonCriticalToneEnable(soundProfileMsgBody.optInt("msg_grp_non_critical_tone") == 0);
            userSoundProfile.setMsgCriticalReadReportEnable(soundProfileMsgBody.optInt("msg_critical_rr") != 0);
            userSoundProfile.setMsgNonCriticalReadReportEnable(soundProfileMsgBody.optInt("msg_non_critical_rr") != 0);
            userSoundProfile.setOfflineSmsEnable(soundProfileMsgBody.optInt("sms_alert") == 0);
            userSoundProfile.setVideoStream(soundProfileMsgBody.optInt("video_stream_type",1));
        }
        return userSoundProfile;
    }

    /**
     * Shared parser for every operation that gets a "Common-Response" reply. For example, a body
     * of {"status":"failure","status-reason":"Invalid session"} gives "Invalid session", and
     * {"status":"success"} gives "success". The comparison is case-sensitive, and a missing
     * "status" throws JSONException.
     */
    private String processCommonJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject commonMsgBody;
        String status;
        String statusReason;
        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("Common-Response"))
        {
            commonMsgBody = response.getJSONObject("message-body");
            status = commonMsgBody.getString("status");
            if (status == null || !status.equals("success"))
            {
                // optString gives "" when "status-reason" is missing, so a failure without a
                // reason cannot be told apart from an empty reason.
                statusReason = commonMsgBody.optString("status-reason");
                return statusReason;
            }
            return status;
        }
        return null;
    }

    /**
     * Maps the reply to a code: "success" gives PASSWORD_CHANGED (1), "MATCHES_PREV_PASSWORDS"
     * gives MATCHES_PREVIOUS_PASSWORDS (2), and any other status gives PASSWORD_CHANGE_FAILED (0)
     * after storing its reason. A reply of another type returns 0 without touching the stored
     * reason.
     */
    private int processChangePasswordJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject changePasswordMsgBody;
        String status;

        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("Change-Password-Response"))
        {
            changePasswordMsgBody = response.getJSONObject("message-body");
            // optString turns a missing "status" into "", which falls into the final branch and
            // records the reason.
            status = changePasswordMsgBody.optString("status");
            if (status != null)
            {
                if (status.equals("success"))
                {
                    return PASSWORD_CHANGED;
                } else if(status.equals("MATCHES_PREV_PASSWORDS") )
                {
                    return MATCHES_PREVIOUS_PASSWORDS;
                }else {
                        mPasswordChangeFailureReason = changePasswordMsgBody.optString("status-reason");
                    }
            }
        }
        return PASSWORD_CHANGE_FAILED;
    }

    /**
     * Returns the status text as given by the server, with no mapping; the caller must compare it
     * itself.
     */
    private String processValidateSecQuesJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject validSecQuestionMsgBody;
        String status = null;

        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("validate-security-question-response"))
        {
            validSecQuestionMsgBody = response.getJSONObject("message-body");
            status = validSecQuestionMsgBody.optString("status");
        }

        return status;
    }

    private ArrayList<SecurityQuestions> processSecQuesJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject secQuestionsMsgBody;
        String status;

        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("get-security-question-list-response"))
        {
            secQuestionsMsgBody = response.getJSONObject("message-body");
            status = secQuestionsMsgBody.optString("status");
            // optString gives "" for a missing status, so such a reply fails this test and returns
            // null rather than throwing.
            if ( status.equals("success"))
            {
                return getQuestionsfromResponse(secQuestionsMsgBody);
            }
        }
        return null;
    }

    /**
     * Pairs each entry's "security-question-id" with its "security-question" text, in array order.
     * Missing keys become "", and a missing array gives an empty list.
     */
    private ArrayList<SecurityQuestions> getQuestionsfromResponse(JSONObject json) throws JSONException
    {
        JSONArray questonsArray;
        JSONObject quesJson;
        ArrayList<SecurityQuestions> questionsList = new ArrayList<SecurityQuestions>();
        questonsArray = json.optJSONArray("security-question-list");
        if ( questonsArray != null)
        {
            for(int i=0;i<questonsArray.length();i++)
            {
                quesJson=questonsArray.getJSONObject(i);
                questionsList.add(new SecurityQuestions(quesJson.optString("security-question-id"), quesJson.optString("security-question")));
            }
        }

        return questionsList;
    }

    /**
     * Works like the password parser, but returns codes 3 to 5. The matches-previous case is
     * chosen by the status text "MATCHES_PREV_PASSWORDS", the same value the password parser
     * checks.
     */
    private int processChangePasscodeJSONResponse(JSONObject response) throws JSONException
    {
        String messageType;
        JSONObject changePasswordMsgBody;
        String status;

        messageType = response.getString("message-type");
        if (messageType != null && messageType.equals("Change-Passcode-Response"))
        {
            changePasswordMsgBody = response.getJSONObject("message-body");
            status = changePasswordMsgBody.optString("status");
            if (status != null)
            {
                if (status.equals("success"))
                {
                    return PASSCODE_CHANGED;
                } else if(status.equals("MATCHES_PREV_PASSWORDS"))
                {
                    return MATCHES_PREVIOUS_PASSCODES;
                }
                else {
                    mPasscodeChangeFailureReason = changePasswordMsgBody.optString("status-reason");
                }
            }
        }
        return PASSCODE_CHANGE_FAILED;
    }

    /**
     * Sends a sign-up request built from the account number and the given fields; no session id is
     * passed, so it can run before any login. The password and answer are not logged, and the
     * result is read through processCommonJSONResponse.
     */
    public String registerUser(String mobileNo,
                               String password,
                               String firstName,
                               String lastName,
                               String email,
                               String phoneNo,
                               String address,
                               String city,
                               String state,
                               String country,
                               String zipcode,
                               String gender,
                               String dob,
                               String language,
                               String timeZone,
                               String securityQuestion,
                               String securityAnswer,
                               String deviceType,
                               String deviceId,
                               String referralCode) throws NetworkException, IOException
    {
        JSONObject request = UserProfileRequests.getUserSignupJSONRequest(mAccountNo, mobileNo, password, firstName, lastName, email,
                phoneNo, address, city, state, country, zipcode,
                gender, dob, language, timeZone, securityQuestion,
                securityAnswer, deviceType, deviceId, referralCode);
        LogAdapter.debug(TAG, "Sign up user request");
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null)
        {
            LogAdapter.debug(TAG, "Sign up user response: " + response.toString());
            try
            {
                return processCommonJSONResponse(response);
            } catch (JSONException ex)
            {
                LogAdapter.trace("registerUser", ex);
            }
        }
        return null;
    }

    /**
     * Sends the code the user received for mobileNo; the result follows the
     * processCommonJSONResponse rules, with null for no reply or a parse error.
     */
    public String validateSignUpOTP(String mobileNo, String otp) throws NetworkException, IOException
    {
        JSONObject request = UserProfileRequests.getUserSignupValidationOTPJSONRequest(mAccountNo, mobileNo, otp);
        LogAdapter.debug(TAG, "Sign up validation request");
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "Sign up validation response: " + response.toString());
            try {
                return processCommonJSONResponse(response);
            } catch (JSONException ex) {
                LogAdapter.trace("validateSIgnUpOTP", ex);
            }
        }
        return null;
    }

    /**
     * Asks the server to send a new sign-up code to mobileNo; the request is logged in full
     * because it holds only the account and the number.
     */
    public String resendSignUpOTP(String mobileNo) throws NetworkException, IOException
    {
        JSONObject request = UserProfileRequests.getUserSignupResendOTPJSONRequest(mAccountNo, mobileNo);
        LogAdapter.debug(TAG, "Sign up OTP resend request: " + request.toString());
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        JSONObject response = adapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "Sign up  OTP resend response: " + response.toString());
            try {
                return processCommonJSONResponse(response);
            } catch (JSONException ex) {
                LogAdapter.trace("resendSIgnUpOTP", ex);
            }
        }
        return null;
    }
}
