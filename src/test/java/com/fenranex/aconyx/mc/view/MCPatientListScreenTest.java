/*
 * Signs jdoe in before each test and opens the patient list from a bare activity, then waits for
 * names to appear. It searches through the fragment's static instance and taps a patient to reach
 * the chart. The tablet test repeats the launch under a sw600dp-land configuration.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTPatientContainer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The patient list and its search. */
public class MCPatientListScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void listAndSearch() throws Exception {
        MCPatientListScreen.actionPatientList(Robolectric.setupActivity(Activity.class), "home");
        Activity screen = TestSupport.next();
        assertEquals(MCPatientListScreen.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Brown, Robert"), 5000));
        // Green, Linda must be absent before the search and Brown, Robert after it, so the search
        // replaces the list rather than adding to it.
        assertFalse(TestSupport.texts(screen).contains("Green, Linda"));

        PatientListFragment.getInsance().onQueryTextSubmit("green");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Green, Linda"), 5000));
        assertFalse(TestSupport.texts(screen).contains("Brown, Robert"));

        // a tap on the patient opens the chart
        View row = MCContactDetailTest.find(screen.getWindow().getDecorView(), "Green, Linda");
        // find returns the view holding the name, but the click listener sits on an ancestor, so
        // the walk goes up to the first view that has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity chart = TestSupport.next();
        assertEquals(MCPatientHomeScreen.class, chart.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(chart).contains("MRN: MRN101"), 5000));
        assertTrue(TestSupport.texts(chart).contains("Green, Linda"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensTheTwinWithThePatients() throws Exception {
        MCPatientListScreen.actionPatientList(Robolectric.setupActivity(Activity.class), "home");
        Activity screen = TestSupport.next();
        // Under the tablet qualifiers the same action starts MCTPatientContainer instead of
        // MCPatientListScreen.
        assertEquals(MCTPatientContainer.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Brown, Robert"), 5000));
    }
}
