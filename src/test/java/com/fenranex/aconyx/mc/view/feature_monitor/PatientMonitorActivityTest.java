/*
 * Drives the patient monitor screens for one patient: the monitor opens as it would from a
 * conversation or alert, and shows the latest vitals with units. Tapping its graph and table areas
 * opens a separate activity for each. The notes screen opened from the graph shows the existing
 * note, and a new note goes to the server trimmed and then appears on screen. Two further tests
 * check the fragment's own opener and that the table opened from a call attachment receives the
 * attachment flags.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreenTest;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The patient monitor's vitals, graph and table, and a note added to it. */
public class PatientMonitorActivityTest extends StandInTest {

    @Test
    public void monitorShowsVitalsGraphTableAndTakesANote() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        // As a monitor attachment in a conversation or an alert opens it.
        PatientMonitorActivity.openMonitorDetailsActivity(home, home.getClass().getName(), "P100", "MRN100", false, "1");
        Activity monitor = TestSupport.follow(home);
        // Heart rate and blood pressure are read from the server's data for this patient and shown
        // with their units.
        assertTrue(TestSupport.texts(monitor).containsAll(Arrays.asList("112 bpm", "128/82 mmHg")));

        monitor.findViewById(R.id.monitor_graphical_view_layout).performClick();
        // The graph activity is kept because the notes screen is opened from it below.
        Activity graph = TestSupport.follow(monitor);
        assertEquals(PatientMonitorOnGraphActivity.class, graph.getClass());
        // The graph shows its three series labels.
        assertTrue(TestSupport.texts(graph).containsAll(Arrays.asList("HR", "BP", "T")));

        monitor.findViewById(R.id.monitor_tabular_view_layout).performClick();
        Activity table = TestSupport.follow(monitor);
        assertEquals(PatientMonitorOnTableActivity.class, table.getClass());

        // The same last argument, "1", is passed as the monitor was opened with.
        PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(graph, "P100", "MRN100", "1");
        Activity notes = TestSupport.follow(graph);
        // The patient's existing note is already listed once the notes screen is followed.
        assertTrue(TestSupport.texts(notes).contains("Telemetry leads replaced."));
        // The add button is pressed before typing, as a user would.
        notes.findViewById(R.id.addNoteButton).performClick();
        ((EditText) notes.findViewById(R.id.addNoteEditText)).setText("  Patient resting  ");
        // The typed text has two spaces on each side, and the stored note is expected without
        // them.
        notes.findViewById(R.id.submit).performClick();

        // The array reference is taken once, and the wait below rereads its size, so it only
        // passes if the server appends to this same array.
        JsonArray stored = server.data.getAsJsonObject("monitorNotes").getAsJsonArray("P100");
        // Two entries are expected: the note already present plus the new one at index 1.
        assertTrue(TestSupport.idleUntil(() -> stored.size() == 2, 5000));
        assertEquals("Patient resting", stored.get(1).getAsJsonObject().get("note").getAsString());
        // The notes list then reloads and shows the new note.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(notes).contains("Patient resting"), 2000));
    }

    /** The notes screen's own opener starts the notes screen with the patient's notes. */
    @Test
    public void notesHelperOfTheFragmentOpensTheNotes() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the fragment class's static opener. Unlike the activity's opener, it takes no
        // monitor id, yet it must start the notes activity.
        PatientMonitorAddNotesFragment.openPatientMonitorAddNotesActivity(from, "P100", "MRN100");
        Activity notes = TestSupport.follow(from);
        assertEquals(PatientMonitorAddNotesActivity.class, notes.getClass());
        // The existing note arrives asynchronously, hence the wait.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(notes).contains("Telemetry leads replaced."), 5000));
    }

    /** The table opened from a monitor attached to a call is opened for the call attachment too. */
    @Test
    public void tableFromACallAttachmentKeepsAttachmentMode() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        // The attachment variant is used here, and its flags must be passed on to the table.
        PatientMonitorActivity.openMonitorDetailsActivityForAttachment(home, home.getClass().getName(), "P100", "MRN100", true, "1", false);
        Activity monitor = TestSupport.follow(home);
        monitor.findViewById(R.id.monitor_tabular_view_layout).performClick();
        // The started intent is taken from the application's queue instead of being followed, so
        // its extras can be read directly.
        Intent table = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PatientMonitorOnTableActivity.class.getName(), table.getComponent().getClassName());
        assertTrue(table.getBooleanExtra("call_attachment", false));
        // The default here is true, so a false result proves the extra was set to false and is not
        // just missing.
        assertFalse(table.getBooleanExtra("KEY_HIDE_CLINICIAN", true));
    }
}
