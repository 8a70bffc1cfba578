/*
 * Checks patient list rules for the signed-in user. The self_group menu item switches from the
 * user's own list to the group list. A search that matches nobody shows the empty message. The
 * workflow list's completion average leaves out patients without any assessment.
 */
package com.fenranex.aconyx.mc.view.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The rules of the patient list: self and group lists, searches that find nobody, the workflow average. */
public class PatientListFragmentTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Both tests read the user's lists, so sign-in runs before each.
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void groupListAndSearchWithoutMatch() throws Exception {
        MCPatientListScreen.actionPatientList(Robolectric.setupActivity(Activity.class), "home");
        Activity screen = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Brown, Robert"), 5000));
        shadowOf(screen).clickMenuItem(R.id.self_group);
        // Switching to the group list adds another patient while keeping the first one and the
        // "Self" label.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Green, Linda"), 5000));
        assertTrue(TestSupport.texts(screen).containsAll(Arrays.asList("Brown, Robert", "Self")));

        // getInsance returns the fragment on screen; a query that matches no patient must replace
        // the rows with the empty message.
        PatientListFragment.getInsance().onQueryTextSubmit("nobody");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("No patient found"), 5000));
    }

    @Test
    public void workflowAverageLeavesOutPatientsNotAssessed() throws Exception {
        JsonObject done = new JsonObject();
        done.addProperty("process-instance-id", "PI1");
        done.addProperty("user-name", "jdoe");
        done.addProperty("patient-id", "P100");
        done.addProperty("workflow-id", "WF1");
        done.addProperty("status", "Assessed");
        done.add("answers", new JsonArray());
        // The assessment is added before the screen opens so the first load includes it: the first
        // patient's WF1 workflow has status Assessed and no answers.
        server.list("workflow-assessments").add(done);

        PatientListWithWorkFlowActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Brown, Robert"), 5000));
        shadowOf(screen).clickMenuItem(R.id.self_group);
        // The average is read only after the group list has loaded both patients.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Green, Linda"), 5000));
        // Robert Brown has one of his two workflows assessed, Linda Green none.
        assertTrue(TestSupport.texts(screen).toString(), TestSupport.texts(screen).contains("50.00%"));
    }
}
