/*
 * Checks that on a wide landscape tablet screen the patient list activity shows a workflow's
 * questions in its own side container instead of starting another screen. After jdoe signs in, the
 * list starts from a bare host activity. The test waits for "Pain assessment", taps its last
 * visible copy, and then expects the first question's text and a QuestionListFragment in
 * R.id.container_workflow, all on the same activity object. The click and last helpers are shared
 * with the phone-sized workflow test.
 */
package com.fenranex.aconyx.mc.view.workflow.patientlist;

import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.click;
import static com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivityTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** On a tablet the workflows and their questions open in the pane beside the patient list. */
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class MCTPatientListWithWorkFlowActivityTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // jdoe's account has patient link, as the sign-in reply sets it.
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void workflowsOpenInThePane() throws Exception {
        // openActivity launches the list from a plain host activity. TestSupport.next hands back
        // the activity that was started, and with this tablet qualifier it is expected to be the
        // MCT subclass.
        PatientListWithWorkFlowActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        assertEquals(MCTPatientListWithWorkFlowActivity.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Pain assessment"), 5000));
        click(last(screen, "Pain assessment"));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Do you want to continue with this assessment?"), 5000));
        // The fragment is looked up on the same screen object used before the click, so the
        // question list must have gone into the side container rather than into a new activity.
        assertTrue(((MCTPatientListWithWorkFlowActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.container_workflow) instanceof QuestionListFragment);
    }
}
