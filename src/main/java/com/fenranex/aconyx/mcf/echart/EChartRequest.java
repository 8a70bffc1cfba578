/*
 * Builds JSON request messages for the server from a RequestCarrier. Each public method puts a few
 * carrier values into a small message body. It then writes a request-type string back into the
 * carrier and passes both to getFullJSONRequest. That method wraps the body in an envelope holding
 * account number, sender, session id, timestamps, priority, version and the request type it reads
 * from the carrier. Because the type is read from the carrier, it must be set before the envelope
 * is built. A carrier reused across calls keeps the type from the last call.
 */
package com.fenranex.aconyx.mcf.echart;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-Chart request classS
 */
public class EChartRequest {

    /**
     * The private constructor means only the static methods are used; no instance is ever created.
     */
    private EChartRequest() {
        super();
    }

    /**
     * Each envelope field comes from the carrier or from fixed text, except three separate
     * System.currentTimeMillis calls, which can differ by a millisecond. The expiry and the id are
     * both the creation clock as decimal strings, and an org.json put with a null value leaves
     * that key out.
     */
    private static JSONObject getFullJSONRequest(RequestCarrier carrier, JSONObject msgBody) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("account-no", carrier.getAccountNo());
        deviceSpec.put("message-body", msgBody);
        deviceSpec.put("message-expiry-date", System.currentTimeMillis() + "");
        deviceSpec.put("message-from", carrier.getMsgFrom());
        deviceSpec.put("message-id", System.currentTimeMillis() + "");
        deviceSpec.put("message-priority", "P1");
        deviceSpec.put("message-timestamp", System.currentTimeMillis() + "");
        deviceSpec.put("message-type", carrier.getRequestType());
        deviceSpec.put("message-ver", "1.0");
        deviceSpec.put("session-id", carrier.getSessionId());

        return deviceSpec;
    }

    public static JSONObject getPatientListReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        // The user name is the carrier's sender, so the body and the envelope's message-from carry
        // the same value.
        deviceSpec.put("user-name", carrier.getMsgFrom());
        deviceSpec.put("patient-type", carrier.getPatientType());
        // Mutates the caller's carrier; getFullJSONRequest then copies this string into
        // message-type.
        carrier.setRequestType("patient-list-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientWorkflowListReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("user-name", carrier.getMsgFrom());
        deviceSpec.put("patient-type", carrier.getPatientType());
        carrier.setRequestType("patient-list-workflow-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * Unlike most bodies here, this one uses camelCase keys; favoriteStatus is whatever getStatus
     * holds, for example 1 to set or 0 to clear.
     */
    public static JSONObject getFavouritePatientReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patientId", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        deviceSpec.put("favoriteStatus", carrier.getStatus());
        carrier.setRequestType("set-favorite-patient-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * Same shape as the favourite request, but the status goes under flagStatus and the type is
     * the flag request.
     */
    public static JSONObject setFlaggedPatientReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patientId", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        deviceSpec.put("flagStatus", carrier.getStatus());
        carrier.setRequestType("set-flag-patient-request");
        return getFullJSONRequest(carrier,deviceSpec);
    }

    /**
     * The search text travels in the carrier's patient id slot, not in a separate field.
     */
    public static JSONObject getPatientSearchListReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("search-string", carrier.getPatientId());
        carrier.setRequestType("search-patient-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * Identical body to the plain search; only the request type differs.
     */
    public static JSONObject getPatientSearchLisWorkflowtReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("search-string", carrier.getPatientId());
        carrier.setRequestType("search-patient-workflow-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * The avatar file name is passed in directly rather than read from the carrier.
     */
    public static JSONObject getPatientAvatarUploadReq(RequestCarrier carrier,
                                                       String avatarFileName) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("patient-avatar-filename", avatarFileName);
        carrier.setRequestType("upload-patient-avatar-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientAvatarRemovalReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        carrier.setRequestType("remove-patient-avatar-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientMedicationListReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());

        carrier.setRequestType("patient-medication-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getClinicalNotesListReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());

        carrier.setRequestType("patient-clinical-notes-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getLabResultReq(RequestCarrier carrier) throws JSONException {

        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("patient-lab-results-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * This is the only request sent with version "2.0": put replaces the "1.0" that
     * getFullJSONRequest wrote, so the override must come after the envelope is built.
     */
    public static JSONObject getPatientDetail(RequestCarrier carrier) throws JSONException {

        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("patient-detail-request");

        JSONObject jsonObj = getFullJSONRequest(carrier, deviceSpec);
        jsonObj.put("message-ver", "2.0");
        return jsonObj;
    }

    public static JSONObject getPatientVitalReportReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("patient-vital-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientMonitorVitalReportReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("patient-monitor-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientMonitorVitalHistoryReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("patient-monitor-history-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientVitalHistoryReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("patient-vital-history-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * History and detail requests both add the carrier's lab result id; only the request type
     * tells them apart.
     */
    public static JSONObject getLabResultHistoryReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        deviceSpec.put("lab-result-id", carrier.getLabResultId());
        carrier.setRequestType("patient-lab-results-history-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getLabResultDetailReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        deviceSpec.put("lab-result-id", carrier.getLabResultId());
        carrier.setRequestType("patient-lab-result-details-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getRadiologyReportReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        carrier.setRequestType("imaging-report-list-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * The procedure key is filled from the carrier's lab result id slot.
     */
    public static JSONObject getRadiologyReportGroupReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        deviceSpec.put("procedure", carrier.getLabResultId());
        carrier.setRequestType("imaging-report-group-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * The imaging detail request needs both order number and order type from the carrier,
     * alongside the patient id and MRN.
     */
    public static JSONObject getRadiologyReportDetailsReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());
        deviceSpec.put("order-no", carrier.getOrderNo());
        deviceSpec.put("order-type", carrier.getOrderType());

        carrier.setRequestType("imaging-report-detail-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    public static JSONObject getPatientAttendeeListReq(RequestCarrier carrier) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("patient-id", carrier.getPatientId());
        deviceSpec.put("mrn", carrier.getPatientMRN());

        carrier.setRequestType("patient-attendant-list-request");
        return getFullJSONRequest(carrier, deviceSpec);
    }

    /**
     * The order number comes from an argument, not the carrier, and is left out when null or
     * empty. isList picks between two underscore-style type names; for example, isList false with
     * order "A1" gives rad_report_detail_request carrying order-no "A1".
     */
    public static JSONObject getFetchRadiologyReportReq(RequestCarrier carrier, String orderNo,
                                                          boolean isList) throws JSONException {
        JSONObject deviceSpec = new JSONObject();
        deviceSpec.put("user-name", carrier.getMsgFrom());
        deviceSpec.put("patient-id", carrier.getPatientId());
        if (orderNo != null && !orderNo.equals("")) {
            deviceSpec.put("order-no", orderNo);
        }
        if (isList) {
            carrier.setRequestType("radiology_report_list_request");
        } else {
            carrier.setRequestType("rad_report_detail_request");
        }
        return getFullJSONRequest(carrier, deviceSpec);
    }
}
