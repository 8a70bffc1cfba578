package com.fenranex.aconyx.mc.view.workflow.patientlist;

import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.click;
import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListFragment;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** On a tablet the workflows and their questions open in the pane beside the patient list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class MCTPatientListWithWorkFlowActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // jdoe's account has patient link and a status, as the sign-in reply sets them.
        UserProfile user = TestSupport.signIn(server, "jdoe");
        user.setPatientLinkEnabled(true);
        user.setCurrentMCStatus(server.find("users", "user-name", "jdoe").get("current-mc-status").getAsString());
        user.setAvtarFileName("");
        MCController.getInstance().saveVersionCodeToPreference(RuntimeEnvironment.getApplication(), 105);
        PatientWorkFlowActivityTest.androidRetrofit();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void workflowsOpenInThePane() throws Exception {
        PatientListWithWorkFlowActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MCTPatientListWithWorkFlowActivity.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Pain assessment"), 5000));
        click(last(screen, "Pain assessment"));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Do you want to continue with this assessment?"), 5000));
        assertTrue(((MCTPatientListWithWorkFlowActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.container_workflow) instanceof QuestionListFragment);
    }
}
