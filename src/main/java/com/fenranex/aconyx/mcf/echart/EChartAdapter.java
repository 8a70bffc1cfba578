/*
 * Client for a patient-chart server: each public method builds a request, posts it to the one
 * server URL given at construction, and turns the JSON reply into model objects. The results
 * include patient lists, patient details, vital, lab, medication and imaging reports, attendant
 * address lists and monitor notes. Requests come from EChartRequest or, for active patients and
 * monitor notes, from Gson-serialised request objects. Most JSON calls share one static
 * NetworkAdapter, while avatar upload, removal and download each create their own adapter per
 * call. For the list, detail and report calls, a process*Response step checks message-type and the
 * message-body status, then a builder maps fields and usually attaches a patient header from
 * getEchartPatientInfo. A non-success status there becomes EChartException; a null reply, an
 * unexpected type or a JSON error becomes null.
 */
package com.fenranex.aconyx.mcf.echart;

import com.fenranex.aconyx.mc.view.feature_monitor.request.MonitorNotesRequest;
import com.fenranex.aconyx.mc.view.feature_monitor.response.MoniterNotesAddResponse;
import com.fenranex.aconyx.mc.view.feature_monitor.response.MoniterNotesListResponse;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.assignment.activePatientList.request.ActivePatientRequest;
import com.fenranex.aconyx.mcf.assignment.activePatientList.request.MessageBody;
import com.fenranex.aconyx.mcf.assignment.activePatientList.response.ActivePatient;
import com.fenranex.aconyx.mcf.assignment.activePatientList.response.ActivePatientListResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EChartAdapter {

    /**
     * Tag passed to every LogAdapter.debug and LogAdapter.error call in this class; the
     * LogAdapter.trace calls pass their own method-name strings instead.
     */
    private static final String TAG = "EChartAdapter";

    /**
     * Error code carried by every EChartException thrown here, both when EChartRequest cannot
     * build a request and when the server answers with a status other than success, so callers
     * cannot tell these two cases apart by code alone.
     */
    public static final int ERROR_SERVER_REQUEST_FAIL = 111;

    /**
     * Handed to the NetworkAdapter constructor, both for the shared static adapter and for the
     * adapters created inside the avatar methods; the separate per-call limit is REQUEST_TIMEOUT.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Passed as the timeout argument on every executeJSONRequest, executeGSONRequest, uploadFile
     * and downloadFile call made by this class.
     */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * Static, so a single adapter is shared by all EChartAdapter instances and whichever threads
     * call them; the target URL is supplied on each call rather than stored in the adapter.
     */
    private static final NetworkAdapter mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);

    /**
     * Base URL of the server. JSON requests are posted to it unchanged, while the avatar methods
     * append one of the path fields below plus a query string.
     */
    private final String mServer;

    /**
     * Path appended to mServer for avatar uploads; setUploadPatientAvatarPath keeps it starting
     * with a slash.
     */
    private String mUploadPatientAvatarPath;

    /**
     * Path appended to mServer for avatar downloads; setDownloadPatientAvatarPath keeps it
     * starting with a slash.
     */
    private String mDownloadPatientAvatarPath;

    /**
     * Stores the server and seeds both avatar paths with their defaults; a later setter call
     * replaces the path for all uploads or downloads made after it, since the URLs are rebuilt on
     * every call.
     */
    public EChartAdapter(String server) {
        this.mServer = server;

        this.mUploadPatientAvatarPath = "/UploadAvatarImage";
        this.mDownloadPatientAvatarPath = "/DownloadVoicePage";

    }

    public String getUploadPatientAvatarPath() {
        return mUploadPatientAvatarPath;
    }

    /**
     * Guarantees a leading slash so that mServer + path forms a valid URL: "UploadAvatarImage" is
     * stored as "/UploadAvatarImage", while "/x" is kept as is. The argument must not be null,
     * because startsWith is called on it directly.
     */
    public void setUploadPatientAvatarPath(String path) {
        if (path.startsWith("/")) {
            this.mUploadPatientAvatarPath = path;
        } else {
            this.mUploadPatientAvatarPath = "/" + path;
        }
    }

    public String getDownloadPatientAvatarPath() {
        return mDownloadPatientAvatarPath;
    }

    /**
     * Same slash rule as the upload setter: "pics" becomes "/pics" and "/pics" is unchanged; a
     * null argument fails at startsWith.
     */
    public void setDownloadPatientAvatarPath(String path) {
        if (path.startsWith("/")) {
            this.mDownloadPatientAvatarPath = path;
        } else {
            this.mDownloadPatientAvatarPath = "/" + path;
        }
    }

    /**
     * Pure delegate to getPatientListResponse, so it has the same results, the same null return
     * when the server does not answer, and the same exceptions.
     */
    public List<EChartPatient> getAssignedPatients(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        return getPatientListResponse(requestCarrier);
    }

    /**
     * Builds the patient-list request, sends it on the shared adapter and hands the reply to
     * processPatientListResponse. The result is the parsed list, or null when the server returns
     * nothing, the message type is unexpected or the JSON cannot be read.
     */
    public List<EChartPatient> getPatientListResponse(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {

        JSONObject request;
        // A JSONException while building the request is rethrown as EChartException with
        // ERROR_SERVER_REQUEST_FAIL, so callers see one checked type for request failures.
        try {
            request = EChartRequest.getPatientListReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientListReport -- Patient List request: "
                + request.toString());

        // A null reply is only logged as an error here; nothing is thrown, and the method falls
        // through to return null.
        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientListReport " +
                    " -- Patient List response received ");
            return processPatientListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientListReport " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Pure delegate to getPatientWorkflowListResponse.
     */
    public List<EChartPatient> getAssignedPatientsWorkflow(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        return getPatientWorkflowListResponse(requestCarrier);
    }

    /**
     * Same flow as getPatientListResponse but with the workflow request;
     * processPatientListResponse also accepts the workflow message types, so both variants share
     * one parser.
     */
    public List<EChartPatient> getPatientWorkflowListResponse(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {

        JSONObject request;
        try {
            request = EChartRequest.getPatientWorkflowListReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientListWorkflowReport -- " +
                "Patient List request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientListWorkflowReport " +
                    " -- Patient List response received ");
            return processPatientListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientListWorkflowReport " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Sends the favourite-patient request and returns the text from processFavPatientJSONResponse:
     * "success", the server's status-reason, or null when the message type differs or no reply
     * arrives.
     */
    public String getFavPatientResponse(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException, JSONException {

        JSONObject request;
        try {
            request = EChartRequest.getFavouritePatientReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        // Unlike the other calls, this one also logs the server URL before the request body.
        LogAdapter.debug(TAG, "EChartAdapter.getFavouritePatient -- Favourite Patient url: "
                + mServer);
        LogAdapter.debug(TAG, "EChartAdapter.getFavouritePatient -- Favourite Patient request: "
                + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getFavouritePatient " +
                    " -- Favourite Patient response received ");
            // A missing message-type or message-body throws JSONException here, which propagates
            // out of this method because it declares JSONException.
            return processFavPatientJSONResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getFavouritePatient " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Despite its set* name, this performs a full network round trip and returns the result of
     * processFlaggedPatientJSONResponse: "success", the status-reason, or null.
     */
    public String setFlaggedPatient(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException, JSONException {

        JSONObject request;
        try {
            request = EChartRequest.setFlaggedPatientReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.setFlaggedPatient -- Flagged Patient request: "
                + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getFlaggedPatient " +
                    " -- Flagged Patient response: Recieved");
            return processFlaggedPatientJSONResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getFlaggedPatient " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Patient search using the same parser as the plain list, so a search reply must carry
     * message-type "search-patient-response" (any case) to be accepted.
     */
    public List<EChartPatient> getPatientSearchListResponse(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {

        JSONObject request;
        try {
            request = EChartRequest.getPatientSearchListReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientListReport -- " +
                "Patient Search List request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientListReport " +
                    " -- Patient Search List response received");
            return processPatientListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientListReport " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Workflow variant of the search; its reply is accepted when message-type is
     * "search-patient-workflow-response" in any letter case.
     */
    public List<EChartPatient> getPatientSearchListWorkflowResponse(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {

        JSONObject request;
        try {
            request = EChartRequest.getPatientSearchLisWorkflowtReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientListReport -- " +
                "Patient Search List request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientListReport " +
                    " -- Patient Search List response received");
            return processPatientListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientListReport " +
                    " -- response null from server");
        }
        return null;
    }


    /**
     * Two-step avatar upload: the image file is first sent to the upload path, and the text it
     * returns is then registered with the server through a JSON request. The result is "success",
     * the status-reason, "" when the reason is missing, or null if either step yields nothing
     * usable.
     */
    public String uploadPatientAvatar(RequestCarrier requestCarrier, String accountNo,
                                      String fileId, String fileName, String filePath)
            throws IOException, NetworkException, EChartException {

        // A fresh adapter is created for this call instead of the shared one; it is used for both
        // the file upload and the follow-up JSON request.
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);

        // The extension is fixed at png. For example, with accountNo 42 and fileName a.png, the
        // URL is mServer + "/UploadAvatarImage?accountNo=42&fileExtension=png&fileName=a.png" when
        // the default path is in use.
        String url = mServer + getUploadPatientAvatarPath()
                + "?accountNo=" + accountNo + "&fileExtension=png&fileName=" + fileName;

        String responseFile = networkAdapter.uploadFile(url, filePath, REQUEST_TIMEOUT);

        String responseFilePath = null;
        // The registration step only runs when the upload returned non-empty text, because that
        // text is put into the follow-up request by getPatientAvatarUploadReq.
        if ((responseFile != null) && !responseFile.equals("")) {
            try {
                JSONObject request = EChartRequest.getPatientAvatarUploadReq(requestCarrier,
                        responseFile);
                LogAdapter.debug(TAG, "Upload patient avtar request: " + request.toString());
                JSONObject response = networkAdapter.executeJSONRequest(mServer,
                        request, REQUEST_TIMEOUT);
                if (response != null) {
                    LogAdapter.debug(TAG, "Upload patient avtar response received ");
                    // The Common-Response parser turns the reply into "success" or the reason
                    // text; a different message type leaves responseFilePath null.
                    responseFilePath = processCommonJSONResponse(response);
                }
            } catch (JSONException e) {
                // A JSON failure in building or parsing is only traced, so the caller receives
                // null just as if the server had not replied.
                LogAdapter.trace("uploadPatientAvtar", e);
            }
        }
        return responseFilePath;
    }

    /**
     * Sends the avatar-removal request on a new adapter and returns the Common-Response status:
     * "success", the reason text, or null when no reply arrives, the type differs or JSON parsing
     * fails. Network and I/O errors still propagate.
     */
    public String removePatientAvatar(RequestCarrier carrier) throws NetworkException, IOException {
        String status = null;

        try {
            JSONObject obj = EChartRequest.getPatientAvatarRemovalReq(carrier);
            LogAdapter.debug(TAG, "Remove patient avtar request: " + obj.toString());

            NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);
            JSONObject response = adapter.executeJSONRequest(mServer, obj, REQUEST_TIMEOUT);

            if (response != null) {
                LogAdapter.debug(TAG, "Remove patient avtar response received");
                status = processCommonJSONResponse(response);
            }
        } catch (JSONException e) {
            LogAdapter.trace("removeUserAvatarPicture", e);
        }
        return status;
    }

    /**
     * Returns the raw stream from downloadFile without reading it; consuming and closing it is
     * left to the caller.
     */
    public InputStream downloadPatientAvatar(RequestCarrier carrier, String filePath)
            throws NetworkException, IOException {

        // The query takes fileName from the filePath argument and accountNo from the carrier, for
        // example mServer + "/DownloadVoicePage?fileName=p.png&accountNo=42" with the default
        // path.
        String url = mServer + getDownloadPatientAvatarPath() + "?fileName=" + filePath
                + "&accountNo=" + carrier.getAccountNo();
        LogAdapter.debug(TAG, "Getting Patient avtar download path  ");

        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        return networkAdapter.downloadFile(url, REQUEST_TIMEOUT);
    }

    /**
     * Parser shared by the avatar upload and removal calls. It returns null unless message-type is
     * exactly "Common-Response"; otherwise it returns "success" or, for any other status, the
     * status-reason.
     */
    private String processCommonJSONResponse(JSONObject response) throws JSONException {
        String status = null;

        // getString throws JSONException when message-type is missing, which the callers catch and
        // log.
        String messageType = response.getString("message-type");

        if ((messageType != null) && messageType.equals("Common-Response")) {

            JSONObject messageBody = response.getJSONObject("message-body");

            status = messageBody.getString("status");
            // When the status is anything but "success", the reason replaces it; optString yields
            // "" if status-reason is absent, so the result can be empty text.
            if ((status == null) || !status.equals("success")) {
                status = messageBody.optString("status-reason");
            }
        }

        return status;
    }

    /**
     * Same rules as processCommonJSONResponse, but it accepts only message-type
     * "set-favorite-patient-response" and lets JSONException reach the caller.
     */
    private String processFavPatientJSONResponse(JSONObject response) throws JSONException {
        String status = null;

        String messageType = response.getString("message-type");

        if ((messageType != null) && messageType.equals("set-favorite-patient-response")) {

            JSONObject messageBody = response.getJSONObject("message-body");

            status = messageBody.getString("status");
            if ((status == null) || !status.equals("success")) {
                status = messageBody.optString("status-reason");
            }
        }

        return status;
    }

    /**
     * Same rules as processCommonJSONResponse, but it accepts only message-type
     * "set-flag-patient-response"; a missing message-body or status throws JSONException to the
     * caller.
     */
    private String processFlaggedPatientJSONResponse(JSONObject response) throws JSONException {
        String status = null;

        String messageType = response.getString("message-type");

        if ((messageType != null) && messageType.equals("set-flag-patient-response")) {

            JSONObject messageBody = response.getJSONObject("message-body");

            status = messageBody.getString("status");
            if ((status == null) || !status.equals("success")) {
                status = messageBody.optString("status-reason");
            }
        }

        return status;
    }

    /**
     * Single parser for all four patient list and search replies. A non-success status is thrown
     * as EChartException, while an unexpected type or any JSON problem is logged and gives null.
     */
    private List<EChartPatient> processPatientListResponse(JSONObject response)
            throws EChartException {

        try {
            String messageType = response.getString("message-type");

            // Compared ignoring case, unlike the other parsers here, which require an exact match:
            // "PATIENT-LIST-RESPONSE" is accepted, while "patient-list" is not.
            if ((messageType != null) && (messageType
                    .equalsIgnoreCase("patient-list-response") ||
                    (messageType.equalsIgnoreCase("search-patient-response"))
                    || (messageType.equalsIgnoreCase("patient-list-workflow-response"))
                    || (messageType.equalsIgnoreCase("search-patient-workflow-response")))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                // optString gives "" when status is missing, so a body without a status is treated
                // as a failure and thrown with the status-reason, which may itself be "".
                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                // JSONExceptions raised while building the list are caught below, so one malformed
                // entry makes the whole call return null rather than a partial list.
                return getPatientListFromJSONResp(response);

            } else {
                LogAdapter.error(TAG, "EChartAdapter.processPatientListResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processPatientListResponse " +
                    "JSON exception occured", e);
        }
        // Reached on an unexpected message type or a caught JSONException; callers pass this null
        // through to their own callers.
        return null;
    }

    /**
     * Maps each object in message-body.patient-list to an EChartPatient in array order. The array
     * is required (getJSONArray throws if it is missing), while every per-patient field is
     * optional: missing text becomes "" and missing numbers become 0.
     */
    private List<EChartPatient> getPatientListFromJSONResp(JSONObject response)
            throws JSONException {

        JSONArray patientList = response.getJSONObject("message-body")
                .getJSONArray("patient-list");
        List<EChartPatient> patients = new ArrayList<EChartPatient>();

        for (int i = 0; i < patientList.length(); i++) {

            JSONObject patient = patientList.getJSONObject(i);

            EChartPatient obj = new EChartPatient();
            obj.setPatientId(patient.optString("patient-id"));
            obj.setFirstName(patient.optString("first-name"));
            obj.setGender(patient.optString("patient-gender"));
            obj.setAge(patient.optString("patient-age"));
            obj.setMaritalStatus(patient.optString("marital-status"));
            obj.setAddress(patient.optString("patient-address"));
            obj.setPatientMRN(patient.optString("patient-mrn"));
            obj.setRoomLocationName(patient.optString("room-location-name"));
            obj.setRoomLocation(patient.optString("room-location"));
            obj.setRoomId(patient.optString("room-id"));
            obj.setBedId(patient.optString("bed-id"));
            // optLong gives 0 when the avatar timestamp is missing, so 0 stands for a timestamp
            // the server did not send.
            obj.setPatientAvatarLUT(patient
                    .optLong("patient-avatar-last-updated-time"));
            obj.setConfidential(patient.optString("confidential"));
            // These three flags are true only when the value reads as exactly 1: 1 gives true,
            // while 0, 2 or a missing key gives false.
            obj.setGroupPatient(patient.optInt("isGroupPatient") == 1);
            obj.setFavPatient(patient.optInt("isFavorite") == 1);
            obj.setPatientFlagged(patient.optInt("isFlagged") == 1);
            obj.setDeviceFlag(patient.optString("device-flag"));
            // This key is upper case, unlike its neighbours; JSON keys are matched
            // case-sensitively, so the server must send it exactly as written here.
            obj.setWorkFlowTag(patient.optString("WORK-FLOW-TAG"));
            obj.setWorkFlowStatus(patient.optString("workflow-status"));
            obj.setWorkFlowPercentage(patient.optString("workflow-percentage"));
            obj.setClinicianRoleId(patient.optString("clinician-role-id"));
            obj.setClinicianRoleName(patient.optString("clinician-role-name"));
            obj.setIsAssigned(patient.optString("isAssigned"));
            obj.setIsSelfAssigned(patient.optString("isSelfAssigned"));

            patients.add(obj);
        }
        return patients;
    }

    /**
     * Public entry for patient details; it delegates to the private request method and shares its
     * null and exception behaviour.
     */
    public EChartPatientDetails getPatientDetails(RequestCarrier carrier)
            throws EChartException, NetworkException, IOException {
        return getPatientDetailResponse(carrier);
    }

    /**
     * Sends the patient-detail request on the shared adapter and parses the reply with
     * processPatientDetailsResponse, returning null when the server sends nothing.
     */
    private EChartPatientDetails getPatientDetailResponse(RequestCarrier carrier)
            throws EChartException, NetworkException, IOException {

        JSONObject request;
        try {
            request = EChartRequest.getPatientDetail(carrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientDetail -- Patient detail request: "
                + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientDetail " +
                    " -- Patient detail response received");
            return processPatientDetailsResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientDetail " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Builds an EChartPatientDetails from message-body.patient-detail after checking for an exact
     * "patient-detail-response" type and a success status. JSON errors and unexpected types are
     * logged and give null.
     */
    private EChartPatientDetails processPatientDetailsResponse(JSONObject response)
            throws EChartException {

        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType
                    .equals("patient-detail-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                // A missing status reads as "" and is therefore thrown as a failure carrying the
                // status-reason.
                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }

                EChartPatientDetails obj = new EChartPatientDetails();

                // The detail object is required; if it is missing, getJSONObject throws and the
                // catch below turns the call into null.
                JSONObject patientDetails = response.getJSONObject("message-body")
                        .getJSONObject("patient-detail");

                obj.setPatientId(patientDetails.optString("patient-id"));
                obj.setFirstName(patientDetails.optString("first-name"));
                obj.setGender(patientDetails.optString("patient-gender"));
                obj.setAge(patientDetails.optString("patient-age"));
                obj.setMaritalStatus(patientDetails.optString("marital-status"));
                obj.setPatientMRN(patientDetails.optString("patient-mrn"));
                obj.setRoomLocationName(patientDetails
                        .optString("room-location-name"));
                obj.setRoomLocation(patientDetails.optString("room-location"));
                obj.setRoomId(patientDetails.optString("room-id"));
                obj.setBedId(patientDetails.optString("bed-id"));
                obj.setPatientAvatarLUT(patientDetails
                        .optLong("patient-avatar-last-updated-time"));
                obj.setConfidencial(patientDetails.optString("confidential"));
                obj.setHomePhone(patientDetails
                        .optString("home-phone"));
                obj.setContactPhone(patientDetails
                        .optString("cell-phone"));
                // patient-mrn is written twice, through setPatientMRN and setMrn, so both
                // properties of the result carry the same value.
                obj.setMrn(patientDetails.optString("patient-mrn"));
                obj.setPatientClass(patientDetails.optString("patient-class"));
                // Date of birth and the admission date from recordDate are read as longs, with 0
                // when absent.
                obj.setDOB(patientDetails
                        .optLong("patient-dob"));
                obj.setOccupation(patientDetails.optString("patient-occupation"));
                obj.setRace(patientDetails.optString("patient-race"));
                obj.setPatientNkRelation(patientDetails
                        .optString("patient-nk-relation"));
                obj.setPatientNkName(patientDetails
                        .optString("patient-nk-name"));
                obj.setPatientNkPhone(patientDetails
                        .optString("patient-nk-phone"));
                obj.setAddress(patientDetails.optString("patient-address"));
                // The language is read from the camel-case key prefferedLanguage, spelled exactly
                // as the server must send it.
                obj.setLanguage(patientDetails.optString("prefferedLanguage"));
                obj.setAdmissionDate(patientDetails
                        .optLong("recordDate"));
                obj.setClinicianRoleId(patientDetails.optString("clinician-role-id"));
                obj.setClinicianRoleName(patientDetails.optString("clinician-role-name"));
                obj.setFavPatient(patientDetails.optInt("isFavorite") == 1);
                obj.setPatientFlagged(patientDetails.optInt("isFlagged") == 1);
                obj.setIsAssigned(patientDetails.optString("isAssigned"));
                obj.setIsSelfAssigned(patientDetails.optString("isSelfAssigned"));


                // clinician-roles is optional: when it is absent, the result gets an empty role
                // list rather than null.
                JSONArray jsonArray = patientDetails.optJSONArray("clinician-roles");
                List<ClinicianRole> clinicianRoles = new ArrayList<ClinicianRole>();

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject role = jsonArray.getJSONObject(i);

                        if (role != null) {
                            ClinicianRole clinicianRoleObj = new ClinicianRole();

                            clinicianRoleObj.setRoleId(role
                                    .optString("role-id"));
                            clinicianRoleObj.setRoleName(role
                                    .optString("role-name"));
                            // Each role takes the patient id and MRN straight from obj's fields,
                            // which is why the roles are built only after the patient fields above
                            // are filled.
                            clinicianRoleObj.setPatientId(obj.mPatientId);
                            clinicianRoleObj.setMrn(obj.mpatientMRN);

                            clinicianRoles.add(clinicianRoleObj);
                        }
                    }
                }
                obj.setClinicianRoles(clinicianRoles);
                return obj;
            } else {
                // The log text names the vital-report parser although this is the detail parser;
                // the LogAdapter.trace call below uses the same text.
                LogAdapter.error(TAG, "EChartAdapter.processVitalReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processVitalReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }


    /**
     * Sends the attendant-list request and returns a map with the contact and on-call address
     * lists. It returns null only when the server gives no reply; request-building failures become
     * EChartException.
     */
    public Map<String, ArrayList<Address>> getPatientAttendantListResponse(RequestCarrier carrier)
            throws NetworkException, IOException, EChartException {
        JSONObject request;
        try {
            request = EChartRequest.getPatientAttendeeListReq(carrier);
        } catch (JSONException e) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, e.getMessage());
        }

        LogAdapter.debug(TAG, "get Attendant list request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "get Attendant list response received ");
            return processAttendantListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientMedicationListReport " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Turns an attendant reply into a two-entry map. The keys are "contact-detail", filled from
     * the attendant-list array, and "oncall-detail", filled from the oncall-detail array. Unlike
     * the report parsers, it does not check message-body.status.
     */
    private Map<String, ArrayList<Address>> processAttendantListResponse(JSONObject response) {

        List<Address> attendantList = null;
        List<Address> onCallList = null;

        ArrayList<Address> contactsPayload = null;
        ArrayList<Address> onCallPayload = null;

        // Sized for the two keys put below; the map itself is returned even when parsing fails.
        Map<String, ArrayList<Address>> attendantListMap = new HashMap<String, ArrayList<Address>>(2);

        try {
            String messageType = response.getString("message-type");

            // For any other message type both payload lists stay null, and the map ends up holding
            // two null values rather than empty lists.
            if ((messageType != null) && messageType.equals("patient-attendant-list-response")) {

                JSONArray jArray = response.getJSONObject("message-body")
                        .getJSONArray("attendant-list");
                contactsPayload = new ArrayList<Address>(jArray.length());

                addAttendantsIntoList(contactsPayload, jArray);

                // If oncall-detail is missing, the JSONException skips both puts, so the caller
                // receives an empty map even though the contact list was already parsed.
                jArray = response.getJSONObject("message-body")
                        .getJSONArray("oncall-detail");
                onCallPayload = new ArrayList<Address>(jArray.length());

                addAttendantsIntoList(onCallPayload, jArray);
            }

            //both keys are always put in the map; the lists are null when the
            //response type does not match
            attendantList = contactsPayload;
            onCallList = onCallPayload;

            attendantListMap.put("contact-detail", (ArrayList<Address>) attendantList);
            attendantListMap.put("oncall-detail", (ArrayList<Address>) onCallList);

        } catch (JSONException e) {
            LogAdapter.trace("processAttendantListResponse", e);
        }
        return attendantListMap;
    }

    /**
     * Appends one Address per element of jArray, in array order, to the given list. Missing text
     * fields become "" and missing numeric fields become 0.
     */
    private void addAttendantsIntoList(List<Address> list, JSONArray jArray)
            throws JSONException {

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject object = jArray.getJSONObject(i);
            ArrayList<ContactLabel> labelList = new ArrayList<>();
            // label-list is optional; without it, the address gets an empty label list.
            JSONArray array = object.optJSONArray("label-list");
            if (array != null) {
                for (int j = 0; j < array.length(); j++) {
                    JSONObject labelObject = array.optJSONObject(j);
                    // Each label becomes a ContactLabel built from its name, its id and its colour
                    // id, read as ints with 0 when missing.
                    labelList.add(new ContactLabel(labelObject.optString("label-name"),
                            labelObject.optInt("label-id"),
                            labelObject.optInt("label-color-id")));
                }
            }
            Address address = new Address();
            address.setTitle(object.optString("title"));
            // The server key user-name feeds setUserId.
            address.setUserId(object.optString("user-name"));
            address.setFirstName(object.optString("first-name"));
            address.setLastName(object.optString("last-name"));
            address.setLocation(object.optString("location"));
            address.setDepartment(object.optString("department"));
            address.setPractice(object.optString("practice"));
            address.setRole(object.optString("role"));
            address.setMCStatus(object.optInt("mc-status"));
            address.setSipStatus(object.optInt("sip-status"));
            address.setOnCallStatus(object.optInt("on-call-status"));
            address.setBusyStatusReason(object.optString("user-status-reason"));
            address.setCoverUserId(object.optString("cover"));
            address.setPhoneNumber(object.optString("phone-number"));
            address.setHospitalName(object.optString("hospital"));
            address.setAvtarLastUpdatedTime(object.optLong("avatar-last-updated-time"));
            address.setUserStatus(object.optInt("user-status"));
            address.setLabelList(labelList);

            list.add(address);
        }
    }

    /**
     * Fetches a patient's clinical notes and returns them together with the patient header, or
     * null when there is no reply, the type is unexpected or the JSON is malformed.
     */
    public EChartClinicalNotesMain getClinicalNotes(RequestCarrier requestCarrier)
            throws NetworkException, IOException, EChartException {

        JSONObject request;
        try {
            request = EChartRequest.getClinicalNotesListReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getClinicalNotes -- " +
                "Clinical Notes List request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getClinicalNotes " +
                    " -- Clinical Notes List response received ");
            return processClinicalNotesListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getClinicalNotes " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-clinical-notes-response"; a non-success status is thrown as
     * EChartException, and other problems are logged and give null.
     */
    private EChartClinicalNotesMain processClinicalNotesListResponse(JSONObject response)
            throws EChartException {

        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType.equals(
                    "patient-clinical-notes-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getClinicalNotesListFromJSONResp(response);

            } else {
                LogAdapter.error(TAG, "EChartAdapter.processVitalReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processVitalReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Builds one EChartClinicalNotes per entry, then attaches the patient header read from the
     * same message-body.
     */
    private EChartClinicalNotesMain getClinicalNotesListFromJSONResp(JSONObject response)
            throws JSONException {

        // The array key is matched exactly as written, including the doubled l; a reply without it
        // throws here and ends as null in the caller.
        JSONArray clinicalNoteList = response.getJSONObject("message-body")
                .getJSONArray("cllinical-notes-list");
        ArrayList<EChartClinicalNotes> clinicalNotesList = new ArrayList<EChartClinicalNotes>();

        for (int i = 0; i < clinicalNoteList.length(); i++) {

            JSONObject clinicalNote = clinicalNoteList.getJSONObject(i);
            EChartClinicalNotes obj = new EChartClinicalNotes();

            obj.setClinicalNotes(clinicalNote.optString("clinical-note"));
            // Observation times are longs with 0 when missing.
            obj.setObservationTime(clinicalNote.optLong("observation-time"));
            obj.setObserverDoctor(clinicalNote.optString("observer-doctor"));
            obj.setObservationType(clinicalNote.optString("observation-type"));
            obj.setNotesStatus(clinicalNote.optString("notes-status"));

            clinicalNotesList.add(obj);
        }

        EChartPatient mPatient = getEchartPatientInfo(response);
        return new EChartClinicalNotesMain(mPatient, clinicalNotesList);
    }

    /**
     * Fetches the lab result list for a patient on the shared adapter and parses it with
     * processLabResultListResponse.
     */
    public EChartLabResultMain getPatientLabResults(RequestCarrier requestCarrier)
            throws NetworkException, IOException, EChartException {

        JSONObject request;
        try {
            request = EChartRequest.getLabResultReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientLabResults -- " +
                "Lab Result List request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientLabResults " +
                    " -- Lab Result List response received");
            return processLabResultListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientLabResults " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-lab-results-response" type with status "success"; its log
     * lines reuse the vital-report wording.
     */
    private EChartLabResultMain processLabResultListResponse(JSONObject response)
            throws EChartException {

        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType.equals(
                    "patient-lab-results-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getLabResultListFromJSONResp(response);

            } else {
                LogAdapter.error(TAG, "EChartAdapter.processVitalReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processVitalReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Each entry becomes an EChartLabResult from its observation time (0 if absent) and
     * description ("" if absent), and the patient header is attached at the end.
     */
    private EChartLabResultMain getLabResultListFromJSONResp(JSONObject response)
            throws JSONException {

        JSONArray labResultList = response.getJSONObject("message-body")
                .getJSONArray("lab-results-list");
        ArrayList<EChartLabResult> resultList = new ArrayList<>();

        for (int i = 0; i < labResultList.length(); i++) {
            JSONObject labResult = labResultList.getJSONObject(i);
            resultList.add(new EChartLabResult(labResult.optLong("observation-time"),
                    labResult.optString("lab-result-description")));
        }

        EChartPatient mPatient = getEchartPatientInfo(response);
        return new EChartLabResultMain(mPatient, resultList);
    }

    /**
     * Fetches the component breakdown of one lab result and returns it with the patient header and
     * the lab-result-id, or null on an empty reply.
     */
    public EChartLabResultDetailMain getLabResultDetails(final RequestCarrier requestCarrier)
            throws EChartException, IOException, NetworkException {
        JSONObject request;
        try {
            request = EChartRequest.getLabResultDetailReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getLabResultDetails" +
                " -- Patient lab result Detail request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getLabResultDetails " +
                    " -- Patient lab result detail response received");
            return processLabResultDetailResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getLabResultDetails " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-lab-result-details-response"; a non-success status is thrown,
     * and an unexpected type or JSON error is logged and gives null.
     */
    private EChartLabResultDetailMain processLabResultDetailResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType
                    .equals("patient-lab-result-details-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");
                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }

                return getLabResultDetailListFromJsonResponse(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processLabResultDetailResponse "
                        + "response type received null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processLabResultDetailResponse JSON "
                    + "exception occurred", e);
        }
        return null;
    }

    /**
     * Reads message-body.lab-result-detail-list into EChartLabResultDetail items, keeping the
     * server's order.
     */
    private EChartLabResultDetailMain getLabResultDetailListFromJsonResponse(JSONObject response)
            throws JSONException {
        JSONArray labResultDetailListJsonArray = response.getJSONObject("message-body")
                .getJSONArray("lab-result-detail-list");
        ArrayList<EChartLabResultDetail> list = new ArrayList<>();
        int size = labResultDetailListJsonArray.length();

        for (int i = 0; i < size; i++) {
            JSONObject object = labResultDetailListJsonArray.getJSONObject(i);
            EChartLabResultDetail labResultDetail = new EChartLabResultDetail();
            labResultDetail.setName(object.optString("name"));
            labResultDetail.setValue(object.optString("value"));
            labResultDetail.setUnit(object.optString("unit"));
            labResultDetail.setMinThreshold(object.optString("min-threshold"));
            // This key uses an underscore, while min-threshold uses a hyphen; both are looked up
            // exactly as written.
            labResultDetail.setMaxThreshold(object.optString("max_threshold"));
            // critical is read as an int with 0 when missing, while the abnormal flag stays as
            // text.
            labResultDetail.setCritical(object.optInt("critical"));
            labResultDetail.setAbnormal(object.optString("abnormal-flag"));
            labResultDetail.setObservationTime(object.optLong("lab-result-component-time"));
            labResultDetail.setReferenceRange(object.optString("lab-result-reference-range"));
            list.add(labResultDetail);
        }
        // The lab-result-id sits directly in message-body, next to the patient header fields read
        // by getEchartPatientInfo.
        return new EChartLabResultDetailMain(response.getJSONObject("message-body")
                .optString("lab-result-id"), getEchartPatientInfo(response), list);
    }

    /**
     * Fetches the history of each lab component for a patient and parses it with
     * processLabResultHistoryResponse.
     */
    public EChartLabResultHistoryMain getLabResultHistory(final RequestCarrier requestCarrier)
            throws EChartException, IOException, NetworkException {
        JSONObject request;
        try {
            request = EChartRequest.getLabResultHistoryReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getLabResultHistory" +
                " -- Patient lab result history request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getLabResultHistory " +
                    " -- Patient lab result history response received");
            return processLabResultHistoryResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getLabResultHistory " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-lab-results-history-response" with status "success"; other
     * types and JSON errors are logged and give null.
     */
    private EChartLabResultHistoryMain processLabResultHistoryResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType.equals(
                    "patient-lab-results-history-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");
                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }

                return getLabResultHistoryListFromJsonResponse(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processLabResultHistoryResponse "
                        + "response type received null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processLabResultHistoryResponse JSON "
                    + "exception occurred", e);
        }
        return null;
    }

    /**
     * Two-level mapping: each entry of lab-result-history-list becomes an
     * MCLabResultDetailsHistory holding a component name and unit, plus the list of its timed
     * observations.
     */
    private EChartLabResultHistoryMain getLabResultHistoryListFromJsonResponse(JSONObject response)
            throws JSONException {
        JSONArray jsonArray = response.getJSONObject("message-body")
                .getJSONArray("lab-result-history-list");
        ArrayList<MCLabResultDetailsHistory> list = new ArrayList<>();
        int size = jsonArray.length();

        for (int i = 0; i < size; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            MCLabResultDetailsHistory mcLabResultDetailsHistory = new MCLabResultDetailsHistory();
            mcLabResultDetailsHistory.setLabResultComponentName(
                    object.optString("lab-result-component-name"));
            mcLabResultDetailsHistory.setLabResultComponentUnit(
                    object.optString("lab-result-component-unit"));

            // Unlike the fields around it, each component's lab-result-history array is required;
            // if a single component lacks it, the whole reply is discarded as null by the caller.
            JSONArray array = object.getJSONArray("lab-result-history");
            // Sized to the array length, since exactly one observation is added per element.
            ArrayList<MCLabResultObservation> labResultObservations = new ArrayList<>(array.length());
            int length = array.length();

            for (int j = 0; j < length; j++) {
                MCLabResultObservation labResultObservation = new MCLabResultObservation();
                JSONObject labResultHistory = array.getJSONObject(j);
                labResultObservation.setLabResultObservationTime(
                        labResultHistory.optLong("lab-result-component-time"));
                labResultObservation.setLabResultObservationValue(
                        labResultHistory.optString("lab-result-component-value"));
                labResultObservation.setCritical(labResultHistory.optInt("critical"));
                labResultObservation.setAbnormal(labResultHistory.optString("abnormal-flag"));
                labResultObservation.setReferenceRange(
                        labResultHistory.optString("lab-result-reference-range"));
                labResultObservations.add(labResultObservation);
            }
            mcLabResultDetailsHistory.setLabResultComponentData(labResultObservations);
            list.add(mcLabResultDetailsHistory);
        }
        return new EChartLabResultHistoryMain(getEchartPatientInfo(response), list);
    }

    /**
     * Reads the patient header from message-body itself, not from a nested object, so every report
     * builder that calls it expects these keys beside its list. Missing text becomes "", missing
     * numbers 0, and the two flags are true only for the value 1.
     */
    private EChartPatient getEchartPatientInfo(JSONObject response) throws JSONException {
        JSONObject mPatientInfo = response.getJSONObject("message-body");

        EChartPatient obj = new EChartPatient();

        obj.setPatientId(mPatientInfo.optString("patient-id"));
        obj.setFirstName(mPatientInfo.optString("first-name"));
        obj.setGender(mPatientInfo.optString("patient-gender"));
        obj.setAge(mPatientInfo.optString("patient-age"));
        obj.setMaritalStatus(mPatientInfo.optString("marital-status"));
        obj.setPatientMRN(mPatientInfo.optString("patient-mrn"));
        obj.setFavPatient(mPatientInfo.optInt("isFavorite") == 1);
        obj.setPatientFlagged(mPatientInfo.optInt("isFlagged") == 1);
        obj.setRoomLocationName(mPatientInfo.optString("room-location-name"));
        obj.setRoomLocation(mPatientInfo.optString("room-location"));
        obj.setRoomId(mPatientInfo.optString("room-id"));
        obj.setBedId(mPatientInfo.optString("bed-id"));
        obj.setPatientAvatarLUT(mPatientInfo
                .optLong("patient-avatar-last-updated-time"));
        obj.setConfidential(mPatientInfo.optString("confidential"));

        return obj;
    }

    /**
     * Fetches the current vital-sign report; processVitalReportResponse is shared with the monitor
     * variant below.
     */
    public EChartVitalReportMain getPatientVitals(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        JSONObject request;
        try {
            request = EChartRequest.getPatientVitalReportReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientVitals -- " +
                "Patient vitals report request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientVitals " +
                    " -- Patient vitals report response received");
            return processVitalReportResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientVitals " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Monitor variant of getPatientVitals. It uses a different request, but its reply must still
     * carry message-type "patient-vital-response", and it logs no request body.
     */
    public EChartVitalReportMain getPatientMonitorVitals(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        JSONObject request;
        try {
            request = EChartRequest.getPatientMonitorVitalReportReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request, REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientVitalsMonitor " +
                    " -- Patient vitals Monitor report response received");
            return processVitalReportResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientVitalsMonitor " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-vital-response"; a non-success status is thrown as
     * EChartException, while other types and JSON errors are logged and give null.
     */
    private EChartVitalReportMain processVitalReportResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType.equals("patient-vital-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");
                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }

                return getVitalListFromJSONResp(response);

            } else {
                LogAdapter.error(TAG, "EChartAdapter.processVitalReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processVitalReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Maps message-body.vital-sign-list to EChartVitalReport items and attaches the patient
     * header.
     */
    private EChartVitalReportMain getVitalListFromJSONResp(JSONObject response)
            throws JSONException {

        // The list is first read as text so that a null marker can be detected before it is read
        // as an array; getString throws if the key is absent, which makes the caller return null.
        String vitalSignList = response.getJSONObject("message-body")
                .getString("vital-sign-list");

        // If that text is null or reads "null" in any letter case, the method returns an empty
        // report that still has the patient header, instead of trying to read an array.
        if (vitalSignList == null || vitalSignList.equalsIgnoreCase("null")) {
            return new EChartVitalReportMain(getEchartPatientInfo(response),
                    new ArrayList<EChartVitalReport>());
        }

        JSONArray vitalList = response.getJSONObject("message-body")
                .getJSONArray("vital-sign-list");

        ArrayList<EChartVitalReport> vitalsList = new ArrayList<EChartVitalReport>();

        for (int i = 0; i < vitalList.length(); i++) {
            JSONObject vital = vitalList.getJSONObject(i);
            EChartVitalReport obj = new EChartVitalReport();

            obj.setVitalName(vital.optString("vital-name"));
            obj.setVitalValue(vital.optString("vital-value"));
            obj.setVitalUnit(vital.optString("vital-unit"));
            obj.setVitalSource(vital.optString("source"));
            obj.setObservationTime(vital.optLong("observation-time"));
            // Thresholds are read as ints with 0 when missing, so 0 cannot be told apart from an
            // absent threshold.
            obj.setMaxThreshold(vital.optInt("max-threshold"));
            obj.setMinThreshold(vital.optInt("min-threshold"));
            obj.setCritical(vital.optInt("critical"));
            obj.setDeviceFlag(vital.optInt("device-flag"));

            vitalsList.add(obj);
        }
        EChartPatient mPatient = getEchartPatientInfo(response);
        return new EChartVitalReportMain(mPatient, vitalsList);
    }

    /**
     * Fetches the history of vital signs and parses it with processVitalHistoryResponse, which the
     * monitor variant also uses.
     */
    public EChartVitalHistoryMain getPatientVitalsHistory(RequestCarrier requestCarrier)
            throws EChartException, IOException, NetworkException {
        JSONObject request;
        try {
            request = EChartRequest.getPatientVitalHistoryReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientVitalsHistory" +
                " -- Patient vital sign history request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);

        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientVitalsHistory " +
                    " -- Patient vital sign history response received");
            return processVitalHistoryResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientVitalsHistory " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Monitor variant of the vital history request; its reply must still be typed
     * "patient-vital-history-response", and its request log reuses the non-monitor wording.
     */
    public EChartVitalHistoryMain getPatientMonitorVitalsHistory(RequestCarrier requestCarrier)
            throws EChartException, IOException, NetworkException {
        JSONObject request;
        try {
            request = EChartRequest.getPatientMonitorVitalHistoryReq(requestCarrier);
        } catch (JSONException je) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, je.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getPatientVitalsHistory" +
                " -- Patient vital sign history request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);

        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getPatientVitalsMonitorHistory " +
                    " -- Patient vital sign history response received");
            return processVitalHistoryResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getPatientVitalsMonitorHistory " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-vital-history-response" with status "success"; otherwise it
     * throws, or logs and returns null, as the other report parsers do.
     */
    private EChartVitalHistoryMain processVitalHistoryResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType.equals(
                    "patient-vital-history-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");
                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getVitalHistoryListFromJsonResponse(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processVitalHistoryResponse "
                        + "response type received null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processVitalHistoryResponse "
                    + "JSON exception occurred", e);
        }
        return null;
    }

    /**
     * Fetches the medication list together with the patient's allergies, or returns null when the
     * server gives no reply.
     */
    public EChartMedicationReportMain getMedications(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        JSONObject request;
        try {
            request = EChartRequest.getPatientMedicationListReq(requestCarrier);
        } catch (JSONException e) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, e.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getMedications -- Medication List request: "
                + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);
        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getMedications " +
                    " -- Medication List response received");
            return processPatientMedicationListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getMedications " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "patient-medication-response"; a non-success status is thrown with the
     * status-reason.
     */
    private EChartMedicationReportMain processPatientMedicationListResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType.equals(
                    "patient-medication-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getMedicationReportListFromJSONResp(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processPatientMedicationListResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processPatientMedicationListResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Builds the medication list from the required medication-list array, collects the optional
     * Allergies array as strings, and pairs both with the patient header.
     */
    private EChartMedicationReportMain getMedicationReportListFromJSONResp(JSONObject response)
            throws JSONException {

        JSONArray medList = response.getJSONObject("message-body").getJSONArray("medication-list");
        ArrayList<EChartMedicationReport> medications = new ArrayList<EChartMedicationReport>();

        for (int i = 0; i < medList.length(); i++) {

            JSONObject medication = medList.getJSONObject(i);

            EChartMedicationReport obj = new EChartMedicationReport();

            obj.setMedName(medication
                    .optString("medicine-name"));
            obj.setMedQty(medication
                    .optString("medicine-quantity"));
            obj.setMedUnit(medication
                    .optString("medicine-quantity-unit"));
            obj.setMedFrequency(medication
                    .optString("medicine-frequency"));
            obj.setMedIntake(medication
                    .optString("medicine-intake"));
            obj.setMedForm(medication
                    .optString("medicine-form"));
            // Start and end dates are longs with 0 when missing; expired is an int with 0 when
            // missing.
            obj.setMedStartDate(medication
                    .optLong("medicine-start"));
            obj.setMedEndDate(medication
                    .optLong("medicine-end"));
            obj.setMedExpired(medication.optInt("expired"));

            medications.add(obj);
        }

        // Allergies is optional and capitalised as written; without it, the report gets an empty
        // intolerance list.
        JSONArray intolerences = response.getJSONObject("message-body")
                .optJSONArray("Allergies");

        ArrayList<String> drugIntolerances = new ArrayList<String>();

        if (intolerences != null) {
            for (int i = 0; i < intolerences.length(); i++) {
                // optString(i) turns each element into text, so numbers or other values in the
                // array end up as their string form.
                drugIntolerances.add(intolerences.optString(i));
            }
        }
        EChartPatient mPatient = getEchartPatientInfo(response);

        return new EChartMedicationReportMain(mPatient, drugIntolerances, medications);
    }

    /**
     * Fetches the imaging report list, in which each report carries only its procedure name.
     */
    public EChartImagingReportMain getImagingReports(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        JSONObject request;
        try {
            request = EChartRequest.getRadiologyReportReq(requestCarrier);
        } catch (JSONException e) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, e.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getImagingReports -- " +
                "Patient list rad report request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);

        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getImagingReports -- " +
                    "Patient list rad report  response received");
            return processImageReportListResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getImagingReports " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Fetches the grouped imaging reports; the reply uses the same imaging-report-list key as the
     * plain list, but its entries are mapped with all order and report fields.
     */
    public EChartImagingReportMain getImagingReportGroups(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        JSONObject request;
        try {
            request = EChartRequest.getRadiologyReportGroupReq(requestCarrier);
        } catch (JSONException e) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, e.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getImagingReportGroups -- " +
                "Patient list rad report request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);

        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getImagingReportGroups -- " +
                    "Patient list rad report  response received");
            return processImageReportGruopResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getImagingReportGroups " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Fetches one imaging report whose fields lie directly in message-body rather than in a list.
     */
    public EChartImagingReportDetailMain getImagingReportDetails(RequestCarrier requestCarrier)
            throws EChartException, NetworkException, IOException {
        JSONObject request;
        try {
            request = EChartRequest.getRadiologyReportDetailsReq(requestCarrier);
        } catch (JSONException e) {
            throw new EChartException(ERROR_SERVER_REQUEST_FAIL, e.getMessage());
        }

        LogAdapter.debug(TAG, "EChartAdapter.getImagingReportDetails -- " +
                "Patient list rad report request: " + request.toString());

        JSONObject response = mNetworkAdapter.executeJSONRequest(mServer, request,
                REQUEST_TIMEOUT);

        if (response != null) {
            LogAdapter.debug(TAG, "EChartAdapter.getImagingReportDetails -- " +
                    "Patient list rad report  response received");
            return processImageReportDetailsResponse(response);
        } else {
            LogAdapter.error(TAG, "EChartAdapter.getImagingReportDetails " +
                    " -- response null from server");
        }
        return null;
    }

    /**
     * Accepts only an exact "imaging-report-detail-response"; the three imaging parsers share the
     * processListRadReportResponse log text.
     */
    private EChartImagingReportDetailMain processImageReportDetailsResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType
                    .equals("imaging-report-detail-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getImageReportDetails(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processListRadReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processListRadReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Accepts only an exact "imaging-report-list-response", then builds a report list that holds
     * procedure names only.
     */
    private EChartImagingReportMain processImageReportListResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType
                    .equals("imaging-report-list-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getImageReportListFromJsonResponse(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processListRadReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processListRadReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Accepts only an exact "imaging-report-group-response", then builds fully populated reports.
     */
    private EChartImagingReportMain processImageReportGruopResponse(JSONObject response)
            throws EChartException {
        try {
            String messageType = response.getString("message-type");

            if ((messageType != null) && (messageType
                    .equals("imaging-report-group-response"))) {

                String status = response.getJSONObject("message-body")
                        .optString("status");

                if (!status.equals("success")) {
                    status = response.getJSONObject("message-body")
                            .optString("status-reason");
                    throw new EChartException(ERROR_SERVER_REQUEST_FAIL, status);
                }
                return getImageReportGroupFromJsonResponse(response);
            } else {
                LogAdapter.error(TAG, "EChartAdapter.processListRadReportResponse " +
                        "response type recieved null");
            }
        } catch (JSONException e) {
            LogAdapter.trace("EChartAdapter.processListRadReportResponse " +
                    "JSON exception occured", e);
        }
        return null;
    }

    /**
     * Only the procedure of each entry is read; the other EChartImagingReport properties are left
     * at whatever values a new object holds.
     */
    private EChartImagingReportMain getImageReportListFromJsonResponse(JSONObject response)
            throws JSONException {
        JSONArray jsonArray = response.getJSONObject("message-body")
                .getJSONArray("imaging-report-list");
        ArrayList<EChartImagingReport> listOfReports = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject imagingReport = jsonArray.getJSONObject(i);
            EChartImagingReport obj = new EChartImagingReport();
            obj.setProcedure(imagingReport.optString("procedure"));
            listOfReports.add(obj);
        }

        EChartPatient mPatient = getEchartPatientInfo(response);

        return new EChartImagingReportMain(mPatient, listOfReports);
    }

    /**
     * Maps every order and report field of each entry; order and verification dates are longs with
     * 0 when missing.
     */
    private EChartImagingReportMain getImageReportGroupFromJsonResponse(JSONObject response)
            throws JSONException {
        JSONArray jsonArray = response.getJSONObject("message-body")
                .getJSONArray("imaging-report-list");
        ArrayList<EChartImagingReport> listOfReports = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject childObject = jsonArray.getJSONObject(i);
            EChartImagingReport obj = new EChartImagingReport();

            obj.setProcedure(childObject.optString("procedure"));
            obj.setOrderBy(childObject.optString("order-by"));
            obj.setOrderDate(childObject.optLong("order-date"));
            obj.setOrderType(childObject.optString("order-type"));
            obj.setOrderNo(childObject.optString("order-no"));
            obj.setPatientId(childObject.optString("patient-id"));
            obj.setPatientSSN(childObject.optString("patient-ssn"));
            obj.setReportStatus(childObject.optString("report-status"));
            obj.setUrgency(childObject.optString("urgency"));
            obj.setCollectedFrom(childObject.optString("collected-from"));
            obj.setOccupation(childObject.optString("patient-occupation"));
            obj.setFindings(childObject.optString("report-finding"));
            obj.setVerifier(childObject.optString("verified-by"));
            obj.setVerifiedDate(childObject.optLong("verified-date"));
            // In list entries the image link comes from image-url, whereas the single-report
            // parser below reads it from image.
            obj.setImageReportUrl(childObject.optString("image-url"));
            obj.setReportUrl(childObject.optString("report-url"));
            listOfReports.add(obj);
        }
        EChartPatient mPatient = getEchartPatientInfo(response);

        return new EChartImagingReportMain(mPatient, listOfReports);
    }

    /**
     * Two-level mapping: each vital name and unit gets the list of its timed observations, and the
     * patient header is attached last.
     */
    private EChartVitalHistoryMain getVitalHistoryListFromJsonResponse(JSONObject response)
            throws JSONException {
        JSONArray jsonArray = response.getJSONObject("message-body")
                .getJSONArray("vital-sign-history-list");
        ArrayList<EChartVitalHistory> vitalHistories = new ArrayList<>();
        int size = jsonArray.length();

        for (int i = 0; i < size; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            EChartVitalHistory vitalHistory = new EChartVitalHistory();
            vitalHistory.setVitalName(object.optString("vital-name"));
            vitalHistory.setVitalUnit(object.optString("vital-unit"));

            // Each entry's vital-history array is required; if one entry lacks it, the whole reply
            // becomes null in the caller.
            JSONArray array = object.getJSONArray("vital-history");
            ArrayList<EChartVitalObservation> observations = new ArrayList<>(array.length());
            int length = array.length();

            for (int j = 0; j < length; j++) {
                EChartVitalObservation observation = new EChartVitalObservation();
                JSONObject vitalObject = array.getJSONObject(j);
                observation.setObservationTime(vitalObject.optLong("observation-time"));
                observation.setObservationValue(vitalObject.optString("vital-value"));
                observation.setCritical(vitalObject.optInt("critical"));
                observation.setVitalSource(vitalObject.optString("source"));
                observation.setDeviceFlag(vitalObject.optInt("device-flag"));
                observations.add(observation);
            }
            vitalHistory.setVitalData(observations);
            vitalHistories.add(vitalHistory);
        }
        return new EChartVitalHistoryMain(getEchartPatientInfo(response), vitalHistories);
    }

    /**
     * Builds a single EChartImagingReport from fields that sit directly in message-body, the same
     * object the patient header is read from.
     */
    private EChartImagingReportDetailMain getImageReportDetails(JSONObject response)
            throws JSONException {
        JSONObject jsonObject = response.getJSONObject("message-body");
        EChartImagingReport obj = new EChartImagingReport();
        obj.setProcedure(jsonObject.optString("procedure"));
        obj.setOrderBy(jsonObject.optString("order-by"));
        obj.setOrderDate(jsonObject.optLong("order-date"));
        obj.setOrderType(jsonObject.optString("order-type"));
        obj.setOrderNo(jsonObject.optString("order-no"));
        obj.setPatientId(jsonObject.optString("patient-id"));
        obj.setPatientSSN(jsonObject.optString("patient-ssn"));
        obj.setReportStatus(jsonObject.optString("report-status"));
        obj.setUrgency(jsonObject.optString("urgency"));
        obj.setCollectedFrom(jsonObject.optString("collected-from"));
        obj.setOccupation(jsonObject.optString("patient-occupation"));
        obj.setFindings(jsonObject.optString("report-finding"));
        obj.setVerifier(jsonObject.optString("verified-by"));
        obj.setVerifiedDate(jsonObject.optLong("verified-date"));
        // Here the image link is read from the key image, not from image-url as in the group list.
        obj.setImageReportUrl(jsonObject.optString("image"));
        obj.setReportUrl(jsonObject.optString("report-url"));

        EChartPatient mPatient = getEchartPatientInfo(response);

        return new EChartImagingReportDetailMain(mPatient, obj);
    }


    /**
     * Downloads a report attachment URL on the shared adapter and writes it to downloadPath.
     * Images go through writeToSecureFile and everything else through writeToFile.
     */
    public void downloadReportAttachment(String reportAttachment, String downloadPath, boolean
            isImage) throws NetworkException, IOException {
        // Only spaces are escaped: "a b.pdf" becomes "a%20b.pdf", while every other character
        // reaches downloadFile unchanged.
        reportAttachment = reportAttachment.replace(" ", "%20");

        LogAdapter.debug(TAG, "Report attachment link: " + reportAttachment);
        // Only the absolute path of this File is used, as the target for FileAdapter.
        File file = new File(downloadPath);

        InputStream response = mNetworkAdapter.downloadFile(reportAttachment, REQUEST_TIMEOUT);
        FileAdapter fileAdapter = new FileAdapter(file.getAbsolutePath());
        if (isImage) {
            fileAdapter.writeToSecureFile(response);
        } else {
            fileAdapter.writeToFile(response);
        }
    }

    /**
     * Builds a Gson request object for the active patient list; unlike the EChartRequest-based
     * calls, it returns an empty list rather than null when nothing usable comes back.
     */
    public ArrayList<EChartPatient> getActivePatientList(String accountNo, String messageFrom,
                                                         String sessionID, String department)
            throws NetworkException, IOException {

        ActivePatientRequest activePatientRequest = new ActivePatientRequest(); // POJO class for request body
        activePatientRequest.setAccountNo(accountNo);
        activePatientRequest.setMessageFrom(messageFrom);
        activePatientRequest.setSessionId(sessionID);

        MessageBody messageBody = new MessageBody();
        // A null department is sent as "" so that the request body always carries the field.
        messageBody.setPatientDepartment(department == null ? "" : department);

        activePatientRequest.setMessageBody(messageBody);

        return executeGetActivePatientListRequest(activePatientRequest);
    }

    /**
     * Serialises the request with Gson, posts it, and maps each ActivePatient in the reply to an
     * EChartPatient. A NetworkException is logged instead of thrown, so a failed call yields an
     * empty list; IOException can still propagate.
     */
    private ArrayList<EChartPatient> executeGetActivePatientListRequest(
            ActivePatientRequest activePatientRequest)
            throws NetworkException, IOException {

        // The NullToEmptyStringAdapterFactory is registered here and used both to serialise the
        // request and to parse the reply.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(
                        new McfUtil.NullToEmptyStringAdapterFactory<>())
                .create();

        JsonObject requestBodyObject = gson.toJsonTree(activePatientRequest).getAsJsonObject();

        JSONObject responseObject = null;

        try {
            responseObject = mNetworkAdapter.executeGSONRequest(mServer, requestBodyObject,
                    REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG, "getActivePatientList: " + e);
        }

        // Created before the reply is checked, so every failure path below returns this empty
        // list.
        ArrayList<EChartPatient> activePatientList = new ArrayList<>();

        if (responseObject != null) {
            LogAdapter.debug(TAG, "getActivePatientList response received");

            ActivePatientListResponse activePatientListResponse =
                    gson.fromJson(responseObject.toString(),
                            ActivePatientListResponse.class);

            com.fenranex.aconyx.mcf.assignment.activePatientList.response.MessageBody
                    messageBodyResponse = activePatientListResponse.getMessageBody();

            if (messageBodyResponse != null) {
                List<ActivePatient> activePatientsList = messageBodyResponse.getActivePatients();

                // A body without active patients is only logged, so the empty list is returned; a
                // missing message body is treated the same way.
                if (activePatientsList == null) {
                    LogAdapter.debug(TAG, "getActivePatientList: No Active Patient Found");
                } else {
                    for (final ActivePatient activePatient : activePatientsList) {
                        EChartPatient eChartPatient = new EChartPatient();

                        // Only these fields are copied; the flag, workflow and clinician fields of
                        // EChartPatient are not set from this reply.
                        eChartPatient.setPatientId(activePatient.getPatientId());
                        eChartPatient.setLastName(activePatient.getLastName());
                        eChartPatient.setFirstName(activePatient.getFirstName());
                        eChartPatient.setGender(activePatient.getPatientGender());
                        eChartPatient.setAge(activePatient.getPatientAge());
                        eChartPatient.setMaritalStatus(activePatient.getMaritalStatus());
                        eChartPatient.setAddress(activePatient.getPatientAddress());
                        eChartPatient.setPatientMRN(activePatient.getPatientMrn());
                        eChartPatient.setRoomLocationName(activePatient.getRoomLocationName());
                        eChartPatient.setRoomLocation(activePatient.getRoomLocation());
                        eChartPatient.setRoomId(activePatient.getRoomId());
                        eChartPatient.setBedId(activePatient.getBedId());
                        eChartPatient.setPatientAvatarLUT(
                                activePatient.getPatientAvatarLastUpdatedTime());
                        eChartPatient.setConfidential(activePatient.getConfidential());
                        eChartPatient.setDeviceFlag(activePatient.getVisiDeviceFlag());

                        activePatientList.add(eChartPatient);
                    }
                }
            }
        }
        return activePatientList;
    }

    /**
     * Fetches the monitor notes for one patient through a Gson "get-patient-notes" request. It
     * returns the parsed response, or null when the network call fails or the reply is null.
     */
    public MoniterNotesListResponse getMoniterNotesList(String patientId, String accountNo, String
            sessionId, String gSuitId, String messageFrom) throws NetworkException, IOException {
        MoniterNotesListResponse moniterNotesListResponse = null;

        MonitorNotesRequest monitorNotesRequest = new MonitorNotesRequest();

        com.fenranex.aconyx.mc.view.feature_monitor.request.MessageBody messageBody = new
                com.fenranex.aconyx.mc.view.feature_monitor.request.MessageBody();
        messageBody.setPatientId(patientId);

        // One clock reading feeds the message id, the timestamp and the expiry: at a reading of
        // 123456, the id is "123456" and both the timestamp and the expiry are 123456.
        long currentTimeInMillis = System.currentTimeMillis();

        monitorNotesRequest.setMessageBody(messageBody);
        monitorNotesRequest.setSessionId(sessionId);
        // The account number in the request is taken from the gSuitId argument, not from
        // accountNo.
        monitorNotesRequest.setAccountNo(gSuitId);
        monitorNotesRequest.setMessageFrom(messageFrom);
        monitorNotesRequest.setMessageId(currentTimeInMillis + "");
        monitorNotesRequest.setMessageTimestamp(currentTimeInMillis);
        monitorNotesRequest.setMessageExpiryDate(currentTimeInMillis);
        monitorNotesRequest.setMessageType("get-patient-notes");

        // The same null-to-empty factory is registered as for the active patient list, for both
        // the request and the parsed reply.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(
                        new McfUtil.NullToEmptyStringAdapterFactory<>())
                .create();

        JsonObject monitorNotesListRequestObjects =
                gson.toJsonTree(monitorNotesRequest).getAsJsonObject();

        JSONObject responseObject = null;

        try {
            // only the message body is logged so the session id stays out of the log
            LogAdapter.debug(TAG, "getMoniterNotesListRequest: " +
                    gson.toJson(messageBody));
            // A NetworkException is logged and swallowed, leaving responseObject null, so the
            // method returns null instead of throwing.
            responseObject = mNetworkAdapter.executeGSONRequest(mServer,
                    monitorNotesListRequestObjects, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG, "getMoniterNotesList: " + e);
        }

        if (responseObject != null) {
            LogAdapter.debug(TAG, "getMoniterNotesList response recieved");

            // The reply is converted to text and read back through Gson into the response class.
            moniterNotesListResponse = gson.fromJson(responseObject.toString(),
                    MoniterNotesListResponse.class);
        }

        return moniterNotesListResponse;
    }

    /**
     * Sends a "send-patient-notes" request that adds notes for a patient and returns the parsed
     * reply, or null when the network call fails or nothing comes back.
     */
    public MoniterNotesAddResponse addMonitorNotesRequest(String patientId, String userId,
                                                          String sessionId, String gSuitId,
                                                          String messageFrom, String notes)
            throws NetworkException, IOException {
        MoniterNotesAddResponse moniterNotesAddResponse = null;

        MonitorNotesRequest monitorNotesRequest = new MonitorNotesRequest();

        com.fenranex.aconyx.mc.view.feature_monitor.request.MessageBody messageBody = new
                com.fenranex.aconyx.mc.view.feature_monitor.request.MessageBody();
        messageBody.setPatientId(patientId);
        // Apart from the notes text and the message type, the request is built exactly as in
        // getMoniterNotesList, including gSuitId as the account number and one clock reading for
        // id, timestamp and expiry.
        messageBody.setNotes(notes);

        long currentTimeInMillis = System.currentTimeMillis();

        monitorNotesRequest.setMessageBody(messageBody);
        monitorNotesRequest.setSessionId(sessionId);
        monitorNotesRequest.setAccountNo(gSuitId);
        monitorNotesRequest.setMessageFrom(messageFrom);
        monitorNotesRequest.setMessageId(currentTimeInMillis + "");
        monitorNotesRequest.setMessageTimestamp(currentTimeInMillis);
        monitorNotesRequest.setMessageExpiryDate(currentTimeInMillis);
        monitorNotesRequest.setMessageType("send-patient-notes");

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(
                        new McfUtil.NullToEmptyStringAdapterFactory<>())
                .create();

        JsonObject monitorNotesListRequestObjects =
                gson.toJsonTree(monitorNotesRequest).getAsJsonObject();

        JSONObject responseObject = null;

        try {
            // only the message body is logged so the session id stays out of the log
            LogAdapter.debug(TAG, "addMonitorNotesRequest: " + gson.toJson(messageBody));
            responseObject = mNetworkAdapter.executeGSONRequest(mServer,
                    monitorNotesListRequestObjects, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG, "addMonitorNotesRequest: " + e);
        }

        if (responseObject != null) {
            // Unlike the list call, this logs the whole reply text before parsing it.
            LogAdapter.debug(TAG, "addMonitorNotesRequest response: " + responseObject.toString());

            moniterNotesAddResponse = gson.fromJson(responseObject.toString(),
                    MoniterNotesAddResponse.class);
        }

        return moniterNotesAddResponse;
    }
}
