/*
 * Self-assigns jdoe to patient P101 in role R2 through MCController, reads the self list to see
 * the effect, and then releases the assignment. role builds the ClinicianRole with the assigned
 * status as text, "1" to assign and "0" to release. linda scans the self list for P101 and returns
 * null when the patient is not there.
 */
package com.fenranex.aconyx.mcf.echart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.Before;
import org.junit.Test;

/** Self-assignment in a clinician role: the patient joins the user's own list in that role, and leaves it. */
public class SendPatientAdapterTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    private static ClinicianRole role(String status) {
        ClinicianRole role = new ClinicianRole();
        role.setPatientId("P101");
        role.setMrn("MRN101");
        role.setRoleId("R2");
        role.setAssignedStatus(status);
        return role;
    }

    private static EChartPatient linda() throws Exception {
        for (EChartPatient patient : MCController.getInstance().fetchEchartPatientsList("jdoe", "self")) {
            if (patient.getPatientId().equals("P101")) {
                return patient;
            }
        }
        return null;
    }

    @Test
    public void selfAssignAndRelease() throws Exception {
        // Only checks that a response came back; the effect is checked by reading the list again.
        assertNotNull(MCController.getInstance().setSelfAssignStatus(role("1")));
        EChartPatient linda = linda();
        assertEquals("Green, Linda", linda.getFullName());
        assertEquals("1", linda.getIsSelfAssigned());
        // The list entry carries the name of the role the patient was assigned in, R2 here.
        assertEquals("Primary nurse", linda.getClinicianRoleName());

        // The release's own response is not checked; the patient missing from the self list is
        // what shows it took effect.
        MCController.getInstance().setSelfAssignStatus(role("0"));
        assertNull(linda());
    }
}
