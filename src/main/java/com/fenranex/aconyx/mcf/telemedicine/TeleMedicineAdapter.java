/*
 * Single process-wide client for a telemedicine server. Each public method builds a JSON request
 * through TeleMedicineRequests, stamped with the stored account number and app user, logs it, and
 * sends it to mServer through one shared NetworkAdapter. It then parses the reply according to its
 * "message-type". Status change, session creation, note sending and session closing expect a
 * common response and return a status string. Physician search, session fetch and notes fetch
 * parse the reply into Address lists, VideoVisitSession and VideoVisitSessionNotes. A null reply
 * from the network makes any of these return null, and network or I/O failures propagate to the
 * caller.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleMedicineAdapter {
    /**
     * Holds the adapter built by the first getInstance call after start-up or after clearInstance.
     */
    private static TeleMedicineAdapter sTeleMedicineAdapterInstance = null;
    private String mServer = null;
    private String mAccountNo = null;
    private String mAppUser = null;
    /**
     * Passed with every request, while CONNECTION_TIMEOUT goes once to the NetworkAdapter
     * constructor.
     */
    private static final int REQUEST_TIMEOUT = 20 * 1000;
    private static final int CONNECTION_TIMEOUT = 5 * 1000;  
    private static final String TAG = "TeleMedicineAdapter";
    private final NetworkAdapter mNetworkAdapter;

    /**
     * Carried by TeleMedicineException when a typed response reports any status other than
     * "success".
     */
    public static final int ERROR_SERVER_REQUEST_FAIL = 111;
    
    private TeleMedicineAdapter(String server, String accountNo, String appUser) {
        mServer = server;
        mAccountNo = accountNo;
        mAppUser = appUser;
        mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
    }    
    
    /**
     * Arguments are ignored once an instance exists, so a second call naming another server still
     * returns the adapter for the first server until clearInstance runs.
     */
    public static synchronized TeleMedicineAdapter getInstance(String server, String accountNo, String appUser) {
        if (sTeleMedicineAdapterInstance == null) {
            sTeleMedicineAdapterInstance = new TeleMedicineAdapter(server, accountNo, appUser);
        }
        return sTeleMedicineAdapterInstance;
    }

    /**
     * The next getInstance builds a new adapter with its own NetworkAdapter; references already
     * handed out keep pointing at the old one.
     */
    public static synchronized void clearInstance() {        
        sTeleMedicineAdapterInstance = null;
    }
    
    /**
     * Returns "success", the server's status-reason, or null when the reply is missing, is not a
     * Common-Response, or cannot be parsed.
     */
    public String changeTelemedicineStatus(String sipAddress, String userAction, String awayReason, String awayComment) throws NetworkException, IOException,
    TeleMedicineException {
        JSONObject jsonRequest = TeleMedicineRequests.getTMStatusChangeJSONRequest(mAccountNo, mAppUser, sipAddress, userAction, awayReason, awayComment);
        LogAdapter.debug(TAG, "Change TeleMedicine status request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest, REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "Change TeleMedicine status response: " + jsonResponse.toString());
            return processCommonJSONResponse(jsonResponse);
        }
        return null;
    }
    
    /**
     * Returns the parsed physicians, which may be an empty list, or null when there is no reply or
     * the reply has the wrong type or is malformed.
     */
    public ArrayList<Address> searchTMPhysician(String suffixString, TeleMedicineFilter filter) throws NetworkException, IOException,
    TeleMedicineException {
        JSONObject jsonRequest = TeleMedicineRequests.getTeleMedicinePhysicianJSONRequest(mAccountNo, mAppUser, suffixString, filter);
        LogAdapter.debug(TAG, "TeleMedicine Physician request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest, REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "TeleMedicine Physician response recieved ");
            return processSearchTMPhysicianResponse(jsonResponse);
        }
        return null;
    }
    
    /**
     * Accepts only "search-telemedicine-physician-response"; other types return null. A missing
     * message-body throws JSONException, which is logged and also gives null. A non-success status
     * is raised to the caller as TeleMedicineException with the server's reason.
     */
    private ArrayList<Address> processSearchTMPhysicianResponse(JSONObject jsonResponse) throws TeleMedicineException {
        String type = null;
        try {
            type = jsonResponse.getString("message-type");
            if (type != null && type.equals("search-telemedicine-physician-response")) {
                String returnStatus = jsonResponse.getJSONObject("message-body").optString("status");
                // optString yields "" when status is absent, so a body with no status is treated
                // as a failure rather than as success.
                if (!returnStatus.equals("success")) {
                    String reason = jsonResponse.getJSONObject("message-body").optString("status-reason");
                    throw new TeleMedicineException(ERROR_SERVER_REQUEST_FAIL, reason);
                }
                return getTMPhysicianListFromJSONResponse(jsonResponse);
            }
        } catch (JSONException je) {
            LogAdapter.trace("processPhysicianServerAddressResponse", je);
        }
        return null;
    }
    
    /**
     * A JSONException part way through keeps what was already parsed: if entries 0 and 1 are
     * objects and entry 2 is not, two physicians are returned. A missing array gives an empty
     * list.
     */
    private ArrayList<Address> getTMPhysicianListFromJSONResponse(JSONObject jsonResponse) {
        
        ArrayList<Address> physicians = new ArrayList<Address>();
        try {
            JSONArray physicianArray = jsonResponse.getJSONObject("message-body").getJSONArray("physician-detail");
            for(int index = 0; index < physicianArray.length(); index++) {
                JSONObject physicianObject  = physicianArray.getJSONObject(index);
                Address physician = getTMPhysician(physicianObject);
                physicians.add(physician);
            }            
        } catch (JSONException je) {
            LogAdapter.trace("processPhysicianServerAddressResponse", je);
       } 
        return physicians;
    }
    
    /**
     * Every field is read with opt*, so a missing key becomes "" or 0 instead of an error; labels
     * come from the optional label-list array.
     */
    private Address getTMPhysician(JSONObject physicianObject) {
        if (physicianObject == null) {
            return null;
        }
        ArrayList<ContactLabel> labelsList = new ArrayList<ContactLabel>();
        JSONArray labelArray = physicianObject.optJSONArray("label-list");
        JSONObject labelObject = null;
        if (labelArray != null) {
            for (int labelIndex = 0; labelIndex < labelArray.length(); labelIndex++) {
                labelObject = labelArray.optJSONObject(labelIndex);
                ContactLabel label = new ContactLabel(labelObject.optString("label-name"), labelObject.optInt("label-id"), labelObject.optInt("label-color-id") );
                labelsList.add(label);
            } 
        } 
        Address physician = new Address();
        physician.setUserId(physicianObject.optString("user-name"));
        physician.setTitle(physicianObject.optString("title"));
        physician.setFirstName(physicianObject.optString("first-name"));
        physician.setLastName(physicianObject.optString("last-name"));
        physician.setDepartment(physicianObject.optString("department"));
        physician.setPractice(physicianObject.optString("practice"));
        physician.setRole(physicianObject.optString("role"));
        physician.setLocation(physicianObject.optString("location"));
        physician.setMCStatus(physicianObject.optInt("mc-status"));
        physician.setSipStatus(physicianObject.optInt("sip-status"));
        physician.setOnCallStatus(physicianObject.optInt("on-call-status"));
        physician.setBusyStatusReason(physicianObject.optString("user-status-reason"));
        physician.setCoverUserId(physicianObject.optString("cover"));
        physician.setPhoneNumber(physicianObject.optString("phone-number"));         
        physician.setHospitalName(physicianObject.optString("hospital-name"));
        physician.setAvtarLastUpdatedTime(physicianObject.optLong("avatar-last-updated-time"));
        physician.setSpeciality(physicianObject.optString("specialty"));
        physician.setGender(physicianObject.optString("gender")); 
        physician.setLanguage(physicianObject.optString("language"));
        physician.setUserStatus(physicianObject.optInt("user-status"));
        physician.setLabelList(labelsList);
        return physician;
    }
    
    public String createVideoVisitSession(String from, VideoVisitSession vvSession)
            throws NetworkException, IOException, TeleMedicineException {
        JSONObject jsonRequest = TeleMedicineRequests.getCreateVVSessionJSONRequest(
                mAccountNo, mAppUser, from, vvSession);
        LogAdapter.debug(TAG, "Create Video Visit Session request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest,
                REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "Create Video Visit Session response: " + jsonResponse.toString());
            return processCommonJSONResponse(jsonResponse);
        }
        return null;
    }
    
    public VideoVisitSession getVideoVisitSession(String userName, String vvsessionId)
            throws NetworkException, IOException, TeleMedicineException {
        JSONObject jsonRequest = TeleMedicineRequests.getVVSessionJSONRequest(
                mAccountNo, mAppUser, userName, vvsessionId);
        LogAdapter.debug(TAG, "Get Video Visit Session request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest,
                REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "Get Video Visit Session response: " + jsonResponse.toString());
            return processVVSessionJSONResponse(jsonResponse);
        }
        return null;
    }
    
    /**
     * Accepts only "get-virtual-visit-session-response"; it checks status the same way as the
     * physician search and returns null for other types or malformed JSON.
     */
    private VideoVisitSession processVVSessionJSONResponse(
            JSONObject jsonResponse) throws TeleMedicineException {
        String type = null;
        try {
            type = jsonResponse.getString("message-type");
            if (type != null && type.equals("get-virtual-visit-session-response")) {
                String returnStatus = jsonResponse.getJSONObject("message-body").optString("status");
                if (!returnStatus.equals("success")) {
                    String reason = jsonResponse.getJSONObject("message-body").optString("status-reason");
                    throw new TeleMedicineException(ERROR_SERVER_REQUEST_FAIL, reason);
                }
                return getVVSessionFromJSONResponse(jsonResponse);
            }
        } catch (JSONException je) {
            LogAdapter.trace("processGetVVSessionResponse", je);
        }
        return null;
    }

    /**
     * Patient, vitals and session fields are read from the top level of the response, not from
     * message-body where the status was checked; the fourth session argument is always an empty
     * string here.
     */
    private VideoVisitSession getVVSessionFromJSONResponse(
            JSONObject jsonResponse) {
        if (jsonResponse == null) {
            return null;
        }
        TeleMedicine vvInfo = new TeleMedicine(jsonResponse.optString("patient-name"), jsonResponse.optString("patient-age"),
                jsonResponse.optString("patient-gender"), jsonResponse.optString("complain"),
                jsonResponse.optString("vital-temp"), jsonResponse.optString("vital-hr"), jsonResponse.optString("vital-bp"),
                jsonResponse.optString("vital-ht"), jsonResponse.optString("vital-wt"));
        VideoVisitSession vvSession = new VideoVisitSession(jsonResponse.optString("virtual-visit-id"), jsonResponse.optString("created-by"),
                jsonResponse.optString("notes"), "", vvInfo);
        return vvSession;
    }
    public String sendNotesToVvSession(String userName, String vvSessionId, String vvNote, String vvNoteId)
            throws NetworkException, IOException, TeleMedicineException {
        JSONObject jsonRequest = TeleMedicineRequests.getSendNotesToVVSessionJSONRequest(
                mAccountNo, mAppUser, userName, vvSessionId, vvNote, vvNoteId);
        LogAdapter.debug(TAG, "Send Notes to VVSession request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest,
                REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "Send Notes to VVSession response: " + jsonResponse.toString());
            return processCommonJSONResponse(jsonResponse);
        }
        return null;
    }
    
    public VideoVisitSessionNotes getVVSessionNotes(String userName, String vvSessionId, String note )
            throws NetworkException, IOException, TeleMedicineException {
        JSONObject jsonRequest = TeleMedicineRequests.getVVSessionNoteJSONRequest(
                mAccountNo, mAppUser, userName, vvSessionId, note);
        LogAdapter.debug(TAG, "Get VV Session Note request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest,
                REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "Get VV Session Note response: " + jsonResponse.toString());
            return  processgetVVSessionNotesResponse(jsonResponse);  
        }
        return null;
    }
    
    /**
     * Accepts only "get-virtual-visit-notes-response"; any JSONException raised by the note parser
     * is caught here, logged, and turned into null.
     */
    private VideoVisitSessionNotes processgetVVSessionNotesResponse(
            JSONObject jsonResponse) throws TeleMedicineException {
        String type = null;
        try {
            type = jsonResponse.getString("message-type");
            if (type != null && type.equals("get-virtual-visit-notes-response")) {
                String returnStatus = jsonResponse.getJSONObject("message-body").optString("status");
                if (!returnStatus.equals("success")) {
                    String reason = jsonResponse.getJSONObject("message-body").optString("status-reason");
                    throw new TeleMedicineException(ERROR_SERVER_REQUEST_FAIL, reason);
                }
                return getNoteListFromJSONResponse(jsonResponse);
            }
        } catch (JSONException je) {
            LogAdapter.trace("processSearchServerAddressResponse", je);
        }
        return null;
    }
    
    /**
     * Unlike the physician list, one bad note entry throws out of this method, so the caller
     * discards the whole result. With two good notes the result holds both, plus the
     * virtual-visit-id from message-body.
     */
    private VideoVisitSessionNotes getNoteListFromJSONResponse(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        ArrayList<TeleMedicineNote> mNotes = new ArrayList<TeleMedicineNote>();
        JSONArray notesArray = jsonObject.getJSONObject(
        "message-body").getJSONArray("notes");
        for (int index = 0; index < notesArray.length(); index++) {
            JSONObject notesObject = notesArray.getJSONObject(index);
            TeleMedicineNote note = new TeleMedicineNote(
                    notesObject.optString("note-id"),
                    notesObject.optString("note"));
            mNotes.add(note);
        }
            return new VideoVisitSessionNotes(jsonObject.getJSONObject(
                    "message-body").optString("virtual-visit-id"), mNotes);
    } 
    
    /**
     * Unlike the other request methods, this one declares no TeleMedicineException, since the
     * common parser never throws one.
     */
    public String closeVvSession(String userName, String vvSessionId)
            throws NetworkException, IOException {
        JSONObject jsonRequest = TeleMedicineRequests.getCloseVVSessionJSONRequest(
                mAccountNo, mAppUser, userName, vvSessionId);
        LogAdapter.debug(TAG, "Close VVSession request: " + jsonRequest.toString());
        JSONObject jsonResponse = mNetworkAdapter.executeJSONRequest(mServer, jsonRequest,
                REQUEST_TIMEOUT);
        if (jsonResponse != null) {
            LogAdapter.debug(TAG, "Close VVSession response: " + jsonResponse.toString());
            return processCommonJSONResponse(jsonResponse);
        }
        return null;
    }
    
    /**
     * Never throws. For example,
     * {"message-type":"Common-Response","message-body":{"status":"busy","status-reason":"x"}}
     * gives "x", a status of "success" gives "success", and a missing status makes getString
     * throw, which is logged and gives null. A failure reply with no reason gives "".
     */
    private String processCommonJSONResponse(JSONObject jsonObject) {
        String type = null;
        String status = null;
        String responseStr = null;
        try {
            type = jsonObject.getString("message-type");
            if (type != null && type.equals("Common-Response")) {
                JSONObject messageBody = jsonObject.getJSONObject("message-body");
                status = messageBody.getString("status");
                if (status != null && status.equals("success")) {
                    responseStr =  status;
                }else{
                    String reason = messageBody.optString("status-reason");
                    responseStr =  reason;               
                }
            }
        } catch (JSONException je) {
            LogAdapter.trace("processCommonJSONResponse", je);
       }
        return responseStr;
    }

}
