/*
 * Drives the staff assignment screen for a shift leader in the case where the same user opens a
 * shift from elsewhere before saving here. The shift is opened on the server through the
 * controller, and saving then takes over that shift instead of adding a second one. The first test
 * checks that the taken-over shift shows its patient, its department and a locked department
 * field. The second test checks that a patient both picked here and in the fetched shift is listed
 * once.
 */
package com.fenranex.aconyx.mc.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCStaffAssignmentTest;
import com.fenranex.aconyx.mcf.echart.EChartPatient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;

/** Staff assignment branches: a shift opened meanwhile elsewhere is taken over with its patients. */
public class StaffAssignmentFragmentTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Both tests need a user who may lead a shift, so sign-in runs before each.
        MCStaffAssignmentTest.signInAsShiftLeader(server);
    }

    @Test
    public void shiftAlreadyActiveIsFetched() throws Exception {
        MCStaffAssignment.actionMCStaffAssignment(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The test waits for the done action to become visible so that the screen is ready before
        // the shift is created elsewhere.
        assertTrue(TestSupport.idleUntil(() -> toolbar.getMenu().findItem(R.id.action_done).isVisible(), 5000));

        // The same user opens a shift from another device before this one is saved.
        EChartPatient robert = new EChartPatient();
        robert.setPatientId("P100");
        ArrayList<EChartPatient> patients = new ArrayList<EChartPatient>();
        patients.add(robert);
        long now = System.currentTimeMillis();
        // The shift runs from now for 3600000 ms, one hour, and both times are sent as decimal
        // strings of epoch milliseconds.
        MCController.getInstance().createAssignment(2, "" + now, "" + (now + 3600000), patients);

        // Saving now runs into the shift opened elsewhere and takes it over.
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Brown, Robert"), 5000));
        // One stored assignment shows that no second shift was created.
        assertEquals(1, server.list("staff-assignments").size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_view_cancel).getVisibility());
        assertTrue(TestSupport.texts(screen).contains("Radiology"));
        // The taken-over shift is shown as active: the cancel card is visible, its department is
        // shown, and the department field is disabled.
        assertTrue(!screen.findViewById(R.id.department).isEnabled());
    }

    @Test
    public void shiftAlreadyActiveShowsItsPatientsOnce() throws Exception {
        MCStaffAssignment.actionMCStaffAssignment(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(TestSupport.idleUntil(() -> toolbar.getMenu().findItem(R.id.action_done).isVisible(), 5000));

        // Robert Brown is picked here, as the patient list sends him, while another device opens
        // a shift with him.
        ArrayList<EChartPatient> patients = new ArrayList<EChartPatient>(
                MCController.getInstance().fetchEchartPatientsSearchList("MRN100"));
        // The action and extra key are the ones the patient list sends, which puts the patient
        // into this screen's unsaved selection.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("SELECTED_PATIENT_FILTER")
                .putExtra("SELECTED_EDITABLE_PATIENT_INTENT_KEY", patients));
        // Local broadcasts are delivered on the main looper, so idling makes the screen receive
        // the selection before the shift is created.
        TestSupport.idle();
        long now = System.currentTimeMillis();
        // The same list goes into the shift opened elsewhere, so the patient is both selected here
        // and part of the fetched shift.
        MCController.getInstance().createAssignment(2, "" + now, "" + (now + 3600000), patients);

        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        // The cancel card becoming visible marks the takeover as done.
        assertTrue(TestSupport.idleUntil(() -> screen.findViewById(R.id.card_view_cancel).getVisibility() == View.VISIBLE, 5000));
        // One more idle lets any pending list update run before the rows are counted.
        TestSupport.idle();
        // Exactly one row: the local pick and the fetched shift's patient must be merged, not
        // shown twice.
        assertEquals(1, Collections.frequency(TestSupport.texts(screen), "Brown, Robert"));
    }
}
