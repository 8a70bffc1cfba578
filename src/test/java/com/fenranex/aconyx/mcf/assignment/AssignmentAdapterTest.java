package com.fenranex.aconyx.mcf.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.MessageBody;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.Patient;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.response.ShiftLeader;
import com.fenranex.aconyx.mcf.echart.EChartPatient;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The staff assignment requests and the statuses their replies carry. */
public class AssignmentAdapterTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    private static ArrayList<EChartPatient> patients(String... ids) {
        ArrayList<EChartPatient> list = new ArrayList<EChartPatient>();
        for (String id : ids) {
            EChartPatient patient = new EChartPatient();
            patient.setPatientId(id);
            // substring(1) drops the leading letter, so "P100" gives "MRN100", which the
            // assignment reply is later expected to echo.
            patient.setPatientMRN("MRN" + id.substring(1));
            list.add(patient);
        }
        return list;
    }

    private static List<String> ids(MessageBody body) {
        List<String> ids = new ArrayList<String>();
        for (Patient patient : body.getPatients()) {
            ids.add(patient.getId());
        }
        return ids;
    }

    @Test
    public void shiftRoundTrip() throws Exception {
        MCController c = MCController.getInstance();
        // Before any shift exists, the details reply carries NO_RECORD_FOUND in its message.
        assertEquals(AssignmentAdapter.NO_RECORD_FOUND, c.getAssignmentDetails().getMessageBody().getMessage());
        long start = System.currentTimeMillis();
        // Start and end are epoch milliseconds sent as strings, with the end one hour (3600000 ms)
        // after the start.
        String shiftId = c.createAssignment(1, "" + start, "" + (start + 3600000), patients("P100"))
                .getMessageBody().getShiftId();
        // A second create while the first shift is active gives SHIFT_ALREADY_ACTIVE in the
        // status, even with no patients.
        assertEquals(AssignmentAdapter.SHIFT_ALREADY_ACTIVE,
                c.createAssignment(1, "" + start, "" + (start + 3600000), patients()).getMessageBody().getStatus());

        MessageBody shift = c.getAssignmentDetails().getMessageBody();
        // Details replies carry their outcome in getMessage, while the change calls below carry it
        // in getStatus.
        assertEquals(AssignmentAdapter.SUCCESS, shift.getMessage());
        assertEquals(shiftId, shift.getShiftId());
        assertEquals(1, shift.getDeptId());
        assertEquals(start + 3600000, shift.getEndTime());
        Patient robert = shift.getPatients().get(0);
        // The name comes back as "Last,First" with no space, with bed "A" in the location.
        assertEquals("Brown,Robert", robert.getPatientName());
        assertEquals("MRN100", robert.getMrn());
        assertEquals("A", robert.getLocation().getBedId());

        assertEquals(AssignmentAdapter.SUCCESS, c.addPatientToAssignment(shiftId, patients("P101")).getMessageBody().getStatus());
        assertEquals(AssignmentAdapter.SUCCESS, c.removePatientFromAssignment(shiftId, patients("P100")).getMessageBody().getStatus());
        // Adding P101 and then removing P100 leaves only P101 on the shift.
        assertEquals("[P101]", ids(c.getAssignmentDetails().getMessageBody()).toString());

        // Department 1 lists jdoe's shift with its end time as a string, and department 2 has no
        // leaders.
        List<ShiftLeader> leaders = c.getShiftLeaderResponse(1).getMessageBody().getShiftLeadersList();
        assertEquals("Jane Doe", leaders.get(0).getLeaderName());
        assertEquals("" + (start + 3600000), leaders.get(0).getSlotEndTime());
        assertTrue(c.getShiftLeaderResponse(2).getMessageBody().getShiftLeadersList().isEmpty());

        assertEquals(AssignmentAdapter.SUCCESS, c.cancelStaffAssignment(shiftId, patients("P101")).getMessageBody().getStatus());
        assertEquals(AssignmentAdapter.NO_RECORD_FOUND, c.getAssignmentDetails().getMessageBody().getMessage());
        // Once cancelled, the old shift id is unknown, so adding to it gives NO_RECORD_FOUND.
        assertEquals(AssignmentAdapter.NO_RECORD_FOUND, c.addPatientToAssignment(shiftId, patients("P100")).getMessageBody().getStatus());
    }
}
