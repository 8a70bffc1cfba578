/*
 * Tests the operator screen, which loads the user's stored operator number and no-answer time from
 * the server. Edits are checked locally before a save is sent. The second test closes the screen
 * before the server answers and expects the save to land and its toast to still appear.
 */
package com.fenranex.aconyx.mc.view.operatorUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The operator a user's unanswered calls go to, read from and saved on the server. */
public class MCOperatorUpdateActivityTest extends StandInTest {

    @Test
    public void storedOperatorIsShownAndUpdated() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCOperatorUpdateActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        EditText operator = screen.findViewById(R.id.operator_et);
        EditText noAnswer = screen.findViewById(R.id.no_ans_time_et);
        // Both values come from the server asynchronously. The time is checked without a wait
        // because it arrives together with the operator number.
        assertTrue(TestSupport.idleUntil(() -> "5550180".equals(operator.getText().toString()), 10000));
        assertEquals("20", noAnswer.getText().toString());

        operator.setText("+1555+0181");
        // The field drops a plus sign that is not the first character, so "+1555+0181" reads back
        // as "+15550181".
        assertEquals("+15550181", operator.getText().toString());
        noAnswer.setText("61");
        screen.findViewById(R.id.update_operator_btn).performClick();
        // 61 is outside the accepted no-answer range, so the save is stopped with an error on that
        // field.
        assertEquals(screen.getString(R.string.valid_operator_no_ans_time), noAnswer.getError().toString());

        // 30 lies within the range, so this save goes through.
        noAnswer.setText("30");
        screen.findViewById(R.id.update_operator_btn).performClick();
        assertTrue(TestSupport.idleUntil(() -> screen.getString(R.string.operator_details_saved_sucessfully)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        JsonObject stored = server.find("operator-details", "user-name", "jdoe");
        assertEquals("+15550181", StandInServer.str(stored, "operatorAddress"));
        // Both values are stored as strings under the user's record.
        assertEquals("30", StandInServer.str(stored, "noAnswerTime"));
    }

    /** Left before the server answers, the save still lands and its answer crashes nothing. */
    @Test
    public void saveAnsweredAfterTheScreenIsClosed() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The screen is built through its controller so that its lifecycle can be driven; setup
        // runs it through to resumed.
        ActivityController<MCOperatorUpdateActivity> screen = Robolectric.buildActivity(MCOperatorUpdateActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.operator_et)).setText("5550199");
        screen.get().findViewById(R.id.update_operator_btn).performClick();
        // The screen is destroyed before the looper runs, so the server's answer arrives after it
        // is gone.
        screen.pause().stop().destroy();
        // get() still returns the destroyed activity, which is used here only to read the string
        // resource.
        assertTrue(TestSupport.idleUntil(() -> screen.get().getString(R.string.operator_details_saved_sucessfully)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("5550199", StandInServer.str(server.find("operator-details", "user-name", "jdoe"), "operatorAddress"));
    }
}
