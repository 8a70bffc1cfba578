/*
 * Builds eChart request JSON with the static EChartRequest methods and inspects it without any
 * server. Each builder writes message-type and message-ver into the envelope and the carrier's
 * values into message-body. It also records the request type on the carrier, so one carrier reused
 * across builders ends up with the type of the last one built.
 */
package com.fenranex.aconyx.mcf.echart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The envelopes and bodies the eChart requests are built with. */
@RunWith(RobolectricTestRunner.class)
public class EChartRequestTest {

    private static RequestCarrier carrier() {
        // Passing null as the third argument is what lets the first test check that session-id is
        // omitted.
        RequestCarrier carrier = new RequestCarrier("1001", "jdoe", null);
        carrier.setPatientId("P100");
        carrier.setPatientMRN("MRN100");
        return carrier;
    }

    @Test
    public void patientDetailAloneGoesAsVersionTwo() throws Exception {
        RequestCarrier carrier = carrier();
        JSONObject detail = EChartRequest.getPatientDetail(carrier);
        // Patient detail goes out as version 2.0, while lab result history, built next from the
        // same carrier, goes out as 1.0.
        assertEquals("2.0", detail.getString("message-ver"));
        assertEquals("patient-detail-request", detail.getString("message-type"));
        // The builder stores the request type on the carrier as a side effect.
        assertEquals("patient-detail-request", carrier.getRequestType());
        // A null session is left out of the envelope.
        assertFalse(detail.has("session-id"));
        assertEquals("MRN100", detail.getJSONObject("message-body").getString("mrn"));

        JSONObject history = EChartRequest.getLabResultHistoryReq(carrier);
        assertEquals("1.0", history.getString("message-ver"));
        // The carrier's request type now reflects the second builder and overwrites the first.
        assertEquals("patient-lab-results-history-request", carrier.getRequestType());
    }

    @Test
    public void bodiesCarryTheCarriersChoices() throws Exception {
        RequestCarrier carrier = carrier();
        carrier.setStatus(1);
        // The carrier's status is sent as flagStatus, a number read back with getInt.
        assertEquals(1, EChartRequest.setFlaggedPatientReq(carrier).getJSONObject("message-body").getInt("flagStatus"));
        carrier.setLabResultId("Chest X-Ray");
        // The lab result id is sent under the key procedure for a radiology report group.
        assertEquals("Chest X-Ray", EChartRequest.getRadiologyReportGroupReq(carrier)
                .getJSONObject("message-body").getString("procedure"));
        carrier.setOrderNo("ORD-501");
        carrier.setOrderType("XR");
        JSONObject detail = EChartRequest.getRadiologyReportDetailsReq(carrier).getJSONObject("message-body");
        assertEquals("ORD-501", detail.getString("order-no"));
        assertEquals("XR", detail.getString("order-type"));
    }

    @Test
    public void radiologyFetchSendsTheOrderOnlyWhenThereIsOne() throws Exception {
        // With an empty order and true, the list message type is used and no order-no key is
        // written; with ORD-501 and false, the detail type is used and the order is sent.
        JSONObject list = EChartRequest.getFetchRadiologyReportReq(carrier(), "", true);
        assertEquals("radiology_report_list_request", list.getString("message-type"));
        assertFalse(list.getJSONObject("message-body").has("order-no"));
        JSONObject detail = EChartRequest.getFetchRadiologyReportReq(carrier(), "ORD-501", false);
        assertEquals("rad_report_detail_request", detail.getString("message-type"));
        assertEquals("ORD-501", detail.getJSONObject("message-body").getString("order-no"));
    }
}
