/*
 * Walks a full fall risk assessment on a phone-sized screen and provides the view helpers the
 * other workflow tests import. The test goes from the patient list to Brown, Robert's workflows
 * and answers each question. It then fills the notes, submits, closes the finished view, reloads
 * the workflow list and opens the historical record to check the stored answers. All helpers
 * search the whole decor view tree: find collects views by type, last picks the final visible
 * match of a text, click climbs to a clickable ancestor, and submitOf climbs to the row holding
 * R.id.submit.
 */
package com.fenranex.aconyx.mc.view.workflow.workflow_list;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A clinical workflow assessed question by question to the end, submitted, and its record shown. */
@Config(qualifiers = "w360dp-h760dp")
public class PatientWorkFlowActivityTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void assessSubmitAndShowRecord() throws Exception {
        PatientListWithWorkFlowActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity list = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).contains("Brown, Robert"), 5000));
        click(last(list, "Brown, Robert"));
        // The workflow list is built from the started intent through an ActivityController rather
        // than via TestSupport.next. This keeps a handle for the later pause and resume that makes
        // it reload.
        ActivityController<PatientWorkFlowActivity> workflows = Robolectric.buildActivity(PatientWorkFlowActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity screen = workflows.get();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Fall risk assessment"), 5000));
        click(last(screen, "Fall risk assessment"));

        Activity questions = TestSupport.next();
        answer(questions, "Yes");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(questions).contains("Has the patient fallen in the last 3 months?"), 5000));
        answer(questions, "No");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(questions).contains("Patient uses a walking aid"), 5000));
        answer(questions, "Patient uses a walking aid");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(questions).contains("Notes"), 5000));
        // get(0) takes the first EditText in tree order as the notes field, so another editable
        // field placed earlier in the tree would be picked instead.
        EditText notes = find(questions, EditText.class).get(0);
        notes.requestFocus();
        notes.setText("Steady gait");
        // The submit button is found by climbing from the notes field itself, so it is the button
        // of the notes row and not one from an earlier question.
        click(submitOf(notes));
        View finished = questions.findViewById(R.id.finished);
        // The finished view is fetched once and then polled until it turns visible, which happens
        // only after the submission has gone through.
        assertTrue(TestSupport.idleUntil(() -> finished.getVisibility() == View.VISIBLE, 5000));
        click(finished);
        assertTrue(TestSupport.idleUntil(questions::isFinishing, 5000));

        // Back on the workflow list, which reloads on resume: the historical list opens the record.
        workflows.pause().resume();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("50.00%"), 5000));
        // In the historical list the same workflow title opens the saved record, which must show
        // the note and the answered fall question with its "No".
        click(last(screen, "Historical Workflows"));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Fall risk assessment"), 5000));
        click(last(screen, "Fall risk assessment"));
        Activity record = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(record).contains("Steady gait"), 5000));
        assertTrue(TestSupport.texts(record).containsAll(Arrays.asList("Has the patient fallen in the last 3 months?", "No")));
    }

    /** Picks the option with the given text in the last question shown and submits it. */
    public static void answer(Activity screen, String option) {
        // last() returns the final visible match, so when two questions offer the same option,
        // such as "Yes" on both, the newest question's option is picked.
        TextView choice = last(screen, option);
        click(choice);
        click(submitOf(choice));
    }

    /** The submit button of the question row that holds the view. */
    public static View submitOf(View inRow) {
        View row = inRow;
        // findViewById searches a view and all its descendants, so the first ancestor whose
        // subtree contains R.id.submit is taken as the question row.
        while (row.findViewById(R.id.submit) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.submit);
    }

    /**
     * Returns the last view in pre-order that is shown and whose text equals the given text
     * exactly. If nothing matches, the test fails with the text as the message. For example, with
     * "No" visible on questions one and two, the one on question two is returned.
     */
    public static TextView last(Activity screen, String text) {
        TextView found = null;
        for (TextView view : find(screen, TextView.class)) {
            // contentEquals compares against the CharSequence from getText directly, so styled
            // text matches as long as its characters are equal.
            if (text.contentEquals(view.getText()) && view.isShown()) {
                found = view;
            }
        }
        assertNotNull(text, found);
        return found;
    }

    /** Clicks the view, or its nearest ancestor that listens for clicks, and lets the app work. */
    public static void click(View view) {
        View target = view;
        // Option labels often sit inside a clickable row, so the walk goes up until it reaches a
        // view that takes clicks.
        while (!target.isClickable()) {
            target = (View) target.getParent();
        }
        target.performClick();
        // Running pending work after the click lets its effects, such as new questions or started
        // activities, appear before the caller checks them.
        TestSupport.idle();
    }

    public static <T extends View> List<T> find(Activity screen, Class<T> type) {
        List<T> out = new ArrayList<T>();
        // The walk starts at the decor view so that views from every part of the window are
        // included.
        collect(screen.getWindow().getDecorView(), type, out);
        return out;
    }

    /**
     * Collects depth first: a view is added before its children, and earlier siblings before later
     * ones. This order is what lets last() favour views further down the screen tree.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
