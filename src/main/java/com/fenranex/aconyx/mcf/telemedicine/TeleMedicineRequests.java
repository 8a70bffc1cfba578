/*
 * Builds the JSON requests for video visit work, each one a shared envelope wrapped around a
 * per-request body. The public builders fill the body. getFullJSONRequest then adds the message
 * type, version, priority, sender, the session id read from MCController, the time fields and the
 * account number. The session requests share getSessionJSONRequest for the user name and visit id,
 * and the two notes requests then add fields to the returned body. If a put fails after the
 * envelope exists, the partly filled envelope is returned instead of an empty object.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link TeleMedicineAdapter}. The adapter holds no
 * session, so the envelope takes the signed-in user's session from MCController. Each method
 * returns an empty object when the request cannot be built.
 */
public class TeleMedicineRequests {

    /**
     * The session id is read when the request is built, so the request carries whatever
     * MCController holds at that moment. Each time field calls currentTimeMillis on its own and
     * writes it as decimal text; a clock of 1234 ms gives "1234". The three fields can therefore
     * differ by a millisecond.
     */
    private static JSONObject getFullJSONRequest(String messageType, String accountNo,
            String appUser, JSONObject body) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message-type", messageType);
        json.put("message-ver", "1.0");
        json.put("message-priority", "P1");
        // The sender is always appUser, even where the body's user-name comes from a different
        // argument (from or userName).
        json.put("message-from", appUser);
        json.put("session-id", MCController.getInstance().getSessionId());
        json.put("message-id", "" + System.currentTimeMillis());
        json.put("message-expiry-date", "" + System.currentTimeMillis());
        json.put("message-timestamp", "" + System.currentTimeMillis());
        json.put("account-no", accountNo);
        json.put("message-body", body);
        return json;
    }

    /**
     * The physician's availability for video visits: userAction is the new state, with the
     * reason and comment of an "away" state.
     */
    public static JSONObject getTMStatusChangeJSONRequest(String accountNo, String appUser,
            String sipAddress, String userAction, String awayReason, String awayComment) {
        JSONObject json = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            body.put("user-name", appUser);
            body.put("sip-address", sipAddress);
            body.put("user-action", userAction);
            // With org.json, putting a null value removes the key, so a null away reason or
            // comment is left out of the body rather than sent as null.
            body.put("away-reason", awayReason);
            body.put("away-comment", awayComment);
            // The envelope replaces the empty object only if every put above succeeded.
            json = getFullJSONRequest("telemedicine-status-change-request", accountNo, appUser, body);
        } catch (JSONException e) {
            LogAdapter.trace("getTMStatusChangeJSONRequest", e);
        }
        return json;
    }

    /**
     * Search for physicians taking video visits: the search text and the filter's speciality,
     * language, gender ("M", "F" or "") and telemedicine status.
     */
    public static JSONObject getTeleMedicinePhysicianJSONRequest(String accountNo, String appUser,
            String suffixString, TeleMedicineFilter filter) {
        JSONObject json = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            body.put("user-name", appUser);
            body.put("search-string", suffixString);
            // Without a filter, the body holds only user-name and search-string; the four filter
            // keys are left out rather than sent empty.
            if (filter != null) {
                body.put("specialty", filter.getSpeciality());
                body.put("language", filter.getLanguage());
                body.put("gender", filter.getGenderInitials());
                body.put("telemedicine-status", filter.getTeleMedicineStatus());
            }
            json = getFullJSONRequest("search-telemedicine-physician-request", accountNo, appUser, body);
        } catch (JSONException e) {
            LogAdapter.trace("getTeleMedicinePhysicianJSONRequest", e);
        }
        return json;
    }

    /**
     * A new session with its patient details, under the keys get-virtual-visit-session-response
     * returns them with.
     */
    public static JSONObject getCreateVVSessionJSONRequest(String accountNo, String appUser,
            String from, VideoVisitSession vvSession) {
        JSONObject json = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            body.put("user-name", from);
            // vvSession is dereferenced directly, so it must not be null; only the patient details
            // are checked for null.
            body.put("virtual-visit-id", vvSession.getVVid());
            body.put("created-by", vvSession.getCreatedBy());
            body.put("notes", vvSession.getNotes());
            body.put("tcc-location", vvSession.getTCCLocation());
            TeleMedicine patient = vvSession.getTeleMedicine();
            // Patient keys are written only when details exist. The complaint goes under the
            // server key "complain".
            if (patient != null) {
                body.put("patient-name", patient.getPatientName());
                body.put("patient-age", patient.getPatientAge());
                body.put("patient-gender", patient.getPatientGender());
                body.put("complain", patient.getComplaint());
                body.put("vital-temp", patient.getTemperature());
                body.put("vital-hr", patient.getHeartRate());
                body.put("vital-bp", patient.getBloodPressure());
                body.put("vital-ht", patient.getHeight());
                body.put("vital-wt", patient.getWeight());
            }
            json = getFullJSONRequest("create-virtual-visit-session-request", accountNo, appUser, body);
        } catch (JSONException e) {
            LogAdapter.trace("getCreateVVSessionJSONRequest", e);
        }
        return json;
    }

    /**
     * Throws instead of catching, so each public caller logs the failure under its own tag.
     */
    private static JSONObject getSessionJSONRequest(String messageType, String accountNo,
            String appUser, String userName, String vvSessionId) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("user-name", userName);
        body.put("virtual-visit-id", vvSessionId);
        return getFullJSONRequest(messageType, accountNo, appUser, body);
    }

    public static JSONObject getVVSessionJSONRequest(String accountNo, String appUser,
            String userName, String vvSessionId) {
        JSONObject json = new JSONObject();
        try {
            json = getSessionJSONRequest("get-virtual-visit-session-request", accountNo, appUser, userName, vvSessionId);
        } catch (JSONException e) {
            LogAdapter.trace("getVVSessionJSONRequest", e);
        }
        return json;
    }

    public static JSONObject getSendNotesToVVSessionJSONRequest(String accountNo, String appUser,
            String userName, String vvSessionId, String vvNote, String vvNoteId) {
        JSONObject json = new JSONObject();
        try {
            json = getSessionJSONRequest("add-virtual-visit-notes-request", accountNo, appUser, userName, vvSessionId);
            // getJSONObject returns the body that is nested inside the envelope, so these puts
            // change the request that is returned.
            JSONObject body = json.getJSONObject("message-body");
            body.put("note", vvNote);
            body.put("note-id", vvNoteId);
        } catch (JSONException e) {
            LogAdapter.trace("getSendNotesToVVSessionJSONRequest", e);
        }
        return json;
    }

    public static JSONObject getVVSessionNoteJSONRequest(String accountNo, String appUser,
            String userName, String vvSessionId, String note) {
        JSONObject json = new JSONObject();
        try {
            json = getSessionJSONRequest("get-virtual-visit-notes-request", accountNo, appUser, userName, vvSessionId);
            // Adds the note to the nested body in the same way, this time without a note id.
            json.getJSONObject("message-body").put("note", note);
        } catch (JSONException e) {
            LogAdapter.trace("getVVSessionNoteJSONRequest", e);
        }
        return json;
    }

    public static JSONObject getCloseVVSessionJSONRequest(String accountNo, String appUser,
            String userName, String vvSessionId) {
        JSONObject json = new JSONObject();
        try {
            // The body is the same as the session fetch; only the message type differs.
            json = getSessionJSONRequest("close-virtual-visit-session-request", accountNo, appUser, userName, vvSessionId);
        } catch (JSONException e) {
            LogAdapter.trace("getCloseVVSessionJSONRequest", e);
        }
        return json;
    }
}
