package com.fenranex.aconyx.mc.view.workflow.questions;

import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.answer;
import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.click;
import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.StandInServer;

/** The branches of an assessment: a reason for not assessing, and an earlier answer changed. */
@Config(qualifiers = "w360dp-h760dp")
public class QuestionListPresenterTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /** The questions of the named workflow of jdoe's patient, opened from the patient's workflow list. */
    private static Activity open(String workflow) throws Exception {
        PatientWorkFlowActivity.action(Robolectric.setupActivity(Activity.class),
                MCController.getInstance().fetchEchartPatientsWorkflowList("jdoe", "self").get(0));
        Activity list = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).contains(workflow), 5000));
        click(last(list, workflow));
        // Tapping the workflow starts the questions activity, and next() returns it so the test
        // can act on it directly.
        return TestSupport.next();
    }

    @Test
    public void notAssessedReasonCloses() throws Exception {
        Activity questions = open("Pain assessment");
        // "No" to the opening question leads to the reason prompt rather than to the assessment
        // questions.
        answer(questions, "No");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(questions).contains("Choose Your Reason:"), 5000));
        answer(questions, "Patient asleep");
        // Picking a reason ends the flow. The activity finishes, and the server holds an
        // assessment for WF2 with status "Not Assessed" whose first answer is the reason text.
        assertTrue(TestSupport.idleUntil(questions::isFinishing, 5000));
        JsonObject closed = server.list("workflow-assessments").get(0).getAsJsonObject();
        assertEquals("Not Assessed", StandInServer.str(closed, "status"));
        assertEquals("WF2", StandInServer.str(closed, "workflow-id"));
        assertEquals("Patient asleep", StandInServer.str(closed.getAsJsonArray("answers").get(0).getAsJsonObject(), "answer"));
    }

    @Test
    public void changedAnswerReplacesTheLaterOnes() throws Exception {
        Activity questions = open("Fall risk assessment");
        answer(questions, "Yes");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(questions).contains("Has the patient fallen in the last 3 months?"), 5000));
        answer(questions, "Yes");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(questions).contains("Patient uses a walking aid"), 5000));
        // The "No" tapped is the last visible one. The test then expects the walking-aid text
        // exactly once and a single stored answer, "No", so any answers given after the changed
        // one must not stay in the stored assessment.
        answer(questions, "No");
        // A plain idle is used here because the expected state is that no duplicate appears, which
        // cannot be polled for. The app only needs its pending work run before the count is taken.
        TestSupport.idle();
        assertEquals(1, Collections.frequency(TestSupport.texts(questions), "Patient uses a walking aid"));
        JsonArray answers = server.list("workflow-assessments").get(0).getAsJsonObject().getAsJsonArray("answers");
        assertEquals(1, answers.size());
        assertEquals("No", StandInServer.str(answers.get(0).getAsJsonObject(), "answer"));
    }
}
