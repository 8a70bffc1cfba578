/*
 * Tests EChartAdapter in two ways. The list queries go through the MCController singleton after
 * signing in as jdoe. The chart queries build an adapter directly on the server's /mcf address and
 * pass a hand-made RequestCarrier. Several tests replace a message type's handler with answer, so
 * the server returns a crafted body that covers failure statuses, an unexpected reply type, and
 * missing or optional lists. Depending on the call, a failure arrives as an EChartException
 * carrying ERROR_SERVER_REQUEST_FAIL and the server's reason, as null, or as the reason text in
 * place of "success".
 */
package com.fenranex.aconyx.mcf.echart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import standin.StandInServer;

/** The patient list replies as the list screens and the staff assignment picker read them. */
public class EChartAdapterTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void searchReadsFlagsAndWorkflowStateAndReportsRefusals() throws Exception {
        // Marking P101 as flagged by jdoe in the server's data changes what the search reply
        // carries, so only that patient reads as flagged.
        JsonArray flaggedBy = new JsonArray();
        flaggedBy.add("jdoe");
        server.find("patients", "patient-id", "P101").add("flagged-by", flaggedBy);
        // The query mrn10 is expected to match two patients, the unflagged one first and Linda
        // Green second.
        List<EChartPatient> found = MCController.getInstance().fetchEchartPatientsSearchListWorkFlow("mrn10");
        assertEquals(2, found.size());
        assertFalse(found.get(0).isPatientFlagged());
        EChartPatient linda = found.get(1);
        assertTrue(linda.isPatientFlagged());
        // The full name is built as last name, comma, first name.
        assertEquals("Green, Linda", linda.getFullName());
        // A patient with no workflow progress reads as "Not Assessed", with the percentage "0" as
        // a string.
        assertEquals("Not Assessed", linda.getWorkFlowStatus());
        assertEquals("0", linda.getWorkFlowPercentage());
        try {
            // A blank query is refused, and the server's reason becomes the exception's message.
            MCController.getInstance().fetchEchartPatientsSearchList(" ");
            fail();
        } catch (EChartException e) {
            assertEquals(EChartAdapter.ERROR_SERVER_REQUEST_FAIL, e.getErrorCode());
            assertEquals("Enter text to search", e.getMessage());
        }
    }

    @Test
    public void activePatientsOfADepartment() throws Exception {
        // Cardiology lists Robert Brown first and MRN101 second; a department with no patients
        // gives an empty list, not null or an exception.
        List<EChartPatient> cardiology = MCController.getInstance().fetchActivePatientList("jdoe", "Cardiology");
        assertEquals("Brown, Robert", cardiology.get(0).getFullName());
        assertEquals("MRN101", cardiology.get(1).getPatientMRN());
        assertTrue(MCController.getInstance().fetchActivePatientList("jdoe", "Radiology").isEmpty());
    }

    // ---- the chart's replies ----

    private EChartAdapter chart() {
        // A new adapter on each call, all aimed at the same /mcf address.
        return new EChartAdapter(server.baseUrl() + "/mcf");
    }

    private static RequestCarrier carrier(String user, String patientId) {
        RequestCarrier carrier = new RequestCarrier("1001", user, null);
        carrier.setPatientId(patientId);
        // Derives the MRN from the patient id by replacing the leading P: P100 gives MRN100, P999
        // gives MRN999.
        carrier.setPatientMRN("MRN" + patientId.substring(1));
        return carrier;
    }

    /** Answers a message-type with the given reply body under the given reply type. */
    private void answer(String requestType, String replyType, JsonObject body) {
        // Replaces the server's answer for that message type, so a test can send a body under a
        // reply type the adapter may not expect.
        server.on(requestType, (req, s) -> s.reply(req, replyType, body));
    }

    @Test
    public void patientDetailSplitsTheNameAndGivesEachRoleThePatient() throws Exception {
        // The split puts Brown in getFirstName and Robert in getLastName.
        EChartPatientDetails detail = chart().getPatientDetails(carrier("jdoe", "P100"));
        assertEquals("Brown", detail.getFirstName());
        assertEquals("Robert", detail.getLastName());
        assertEquals(2, detail.getClinicianRoles().size());
        // Each role carries the patient's id and MRN from the detail, so a role holds them by
        // itself.
        assertEquals("P100", detail.getClinicianRoles().get(1).getPatientId());
        assertEquals("MRN100", detail.getClinicianRoles().get(1).getMrn());
    }

    @Test
    public void chartFailureIsAnExceptionAndAnotherReplyTypeIsNull() throws Exception {
        try {
            // P999 is unknown to the server, which answers with a failure status and the reason
            // "Patient not found".
            chart().getPatientLabResults(carrier("jdoe", "P999"));
            fail();
        } catch (EChartException e) {
            assertEquals(EChartAdapter.ERROR_SERVER_REQUEST_FAIL, e.getErrorCode());
            assertEquals("Patient not found", e.getMessage());
        }
        // Clinical notes answered under the Common-Response type make getClinicalNotes return null
        // instead of throwing.
        answer("patient-clinical-notes-request", "Common-Response", StandInServer.success());
        assertNull(chart().getClinicalNotes(carrier("jdoe", "P100")));
        // A body without a status counts as a failure too, with an empty reason.
        answer("patient-medication-request", "patient-medication-response", new JsonObject());
        try {
            chart().getMedications(carrier("jdoe", "P100"));
            fail();
        } catch (EChartException e) {
            assertEquals("", e.getMessage());
        }
    }

    @Test
    public void optionalAndMissingListsOfTheReports() throws Exception {
        // A vital list sent as "null" is an empty report that still names the patient.
        JsonObject vitals = StandInServer.success();
        // patient-id is what fills getPatientInfo, even though the list carries nothing.
        vitals.addProperty("patient-id", "P100");
        // The list is the string "null", neither a JSON array nor a JSON null, and still has to
        // read as an empty report.
        vitals.addProperty("vital-sign-list", "null");
        answer("patient-vital-request", "patient-vital-response", vitals);
        EChartVitalReportMain report = chart().getPatientVitals(carrier("jdoe", "P100"));
        assertTrue(report.getVitalsReport().isEmpty());
        assertEquals("P100", report.getPatientInfo().getPatientId());

        // One vital without its history fails the whole history.
        JsonObject history = StandInServer.success();
        JsonArray list = new JsonArray();
        JsonObject vital = new JsonObject();
        vital.addProperty("vital-name", "HR");
        // A vital entry with a name but no history list.
        list.add(vital);
        history.add("vital-sign-history-list", list);
        answer("patient-vital-history-request", "patient-vital-history-response", history);
        // The whole history call gives null, not a partial result.
        assertNull(chart().getPatientVitalsHistory(carrier("jdoe", "P100")));

        // Allergies may be left out.
        JsonObject meds = StandInServer.success();
        // The body has a medication list but no allergy list, and getAllergies must still return
        // an empty list.
        meds.add("medication-list", new JsonArray());
        answer("patient-medication-request", "patient-medication-response", meds);
        assertTrue(chart().getMedications(carrier("jdoe", "P100")).getAllergies().isEmpty());
    }

    @Test
    public void favouriteAndFlagAreSetAndClearedForTheUserAlone() throws Exception {
        RequestCarrier set = carrier("jdoe", "P100");
        // Status 1 sets the favourite and the flag; status 0 below clears the flag.
        set.setStatus(1);
        assertEquals("success", chart().getFavPatientResponse(set));
        assertEquals("success", chart().setFlaggedPatient(set));
        assertTrue(chart().getPatientDetails(carrier("jdoe", "P100")).isFavPatient());
        assertTrue(chart().getPatientDetails(carrier("jdoe", "P100")).isPatientFlagged());
        // The same patient read for asmith is not a favourite, so the mark is kept per user.
        assertFalse(chart().getPatientDetails(carrier("asmith", "P100")).isFavPatient());

        RequestCarrier clear = carrier("jdoe", "P100");
        clear.setStatus(0);
        assertEquals("success", chart().setFlaggedPatient(clear));
        assertFalse(chart().getPatientDetails(carrier("jdoe", "P100")).isPatientFlagged());
        // A reason comes back in place of success, from the favourite and the common replies.
        assertEquals("Patient not found", chart().getFavPatientResponse(carrier("jdoe", "P999")));
        assertEquals("Patient not found", chart().removePatientAvatar(carrier("jdoe", "P999")));
    }
}
