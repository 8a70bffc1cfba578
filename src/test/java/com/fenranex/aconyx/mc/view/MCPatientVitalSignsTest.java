/*
 * Runs one chart through its vital-signs, medication and clinical-notes screens. Each screen is
 * started from the chart or from the vitals screen, reached with TestSupport.follow, and checked
 * by the texts it shows.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Test;

import java.util.Arrays;

/** Vital signs with their graph and table, medications and clinical notes. */
public class MCPatientVitalSignsTest extends StandInTest {

    @Test
    public void vitalsGraphTableMedicationsAndNotes() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        MCPatientVitalSigns.actionMCPatientVitalSigns(home, home.getClass().getName(), "P100", "MRN100", false, "");
        Activity vitals = TestSupport.follow(home);
        // The latest value of each vital.
        assertTrue(TestSupport.texts(vitals).containsAll(Arrays.asList("99.7 Oral F", "112 bpm", "128/82 mmHg")));

        // Both the graph and the table are started from the vitals screen, so each follow is
        // called on vitals, not on the previous screen.
        vitals.findViewById(R.id.vital_graphical_view_layout).performClick();
        Activity graph = TestSupport.follow(vitals);
        assertEquals(MCPatientVitalSignGraph.class, graph.getClass());
        assertTrue(TestSupport.texts(graph).containsAll(Arrays.asList("HR", "BP", "T")));

        vitals.findViewById(R.id.vital_tabular_view_layout).performClick();
        Activity table = TestSupport.follow(vitals);
        assertEquals(MCPatientVitalSignTable.class, table.getClass());
        // The table shows past readings too: 94 as well as the latest 112.
        assertTrue(TestSupport.texts(table).containsAll(Arrays.asList("112 Monitor bpm", "94 Monitor bpm")));

        MCPatientMedication.actionMCPatientMedication(home, home.getClass().getName(), "P100", "MRN100", false);
        Activity medication = TestSupport.follow(home);
        // The allergies appear as one text, with each name followed by a newline.
        assertTrue(TestSupport.texts(medication).containsAll(Arrays.asList("Penicillin\nLatex\n", "Metoprolol", "25 mg Tablet")));
        // Header and footer views are subtracted from the count, so only medication rows are
        // compared with 2.
        ListView medicines = medication.findViewById(R.id.patient_medication_report_list);
        // The course that has ended is listed too (in grey).
        assertEquals(2, medicines.getCount() - medicines.getHeaderViewsCount() - medicines.getFooterViewsCount());

        MCPatientClinicalNotes.actionPatientClinicalNotes(home, home.getClass().getName(), "P100", "MRN100", false);
        assertTrue(TestSupport.texts(TestSupport.follow(home)).containsAll(Arrays.asList(
                "Dr. Jane Doe", "Progress Note", "Chest pain resolved overnight; continue telemetry.")));
    }
}
