/*
 * Reaches the security-question screen from the sign-in screen of a configured app, fills in jdoe,
 * picks a question from a popup and submits an answer. The right answer leads on to MCChangePwd
 * and a password saved on the server; the wrong one leads only to an error toast.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Forgot password: the security question answered, then a new password set. */
public class MCSecurityQuestionTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    /** The security question screen opened from the sign-in screen, with question 2 picked and answered. */
    private Activity answer(String answer) throws Exception {
        Activity signIn = LaunchTest.launch();
        signIn.findViewById(R.id.forget_password).performClick();
        Activity screen = TestSupport.follow(signIn);
        assertEquals(MCSecurityQuestion.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.user_id)).setText("jdoe");
        screen.findViewById(R.id.security_question).performClick();
        // The question list opens in a popup. The test waits for it, then picks list position 1,
        // which is question 2.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 10000);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView questions = popup.getContentView().findViewById(R.id.all_tone_list);
        questions.performItemClick(null, 1, 1);
        ((EditText) screen.findViewById(R.id.security_answer)).setText(answer);
        // Toasts are reset before validating, so the wait below ends only on the toast this answer
        // produces.
        ShadowToast.reset();
        screen.findViewById(R.id.validate_btn).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        return screen;
    }

    @Test
    public void rightAnswerLeadsToANewPassword() throws Exception {
        Activity screen = answer("boston");
        assertEquals("Please set a new password.", ShadowToast.getTextOfLatestToast());
        Activity change = TestSupport.follow(screen);
        assertEquals(MCChangePwd.class, change.getClass());

        ((EditText) change.findViewById(R.id.user_new_password_value)).setText("Winter#2025");
        ((EditText) change.findViewById(R.id.user_repassword_value)).setText("Winter#2025");
        // Reset again, so the earlier "set a new password" toast does not end the wait at once.
        ShadowToast.reset();
        change.findViewById(R.id.title_right_view).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals("The password has been changed.", ShadowToast.getTextOfLatestToast());
        // The password is read from the jdoe record on the server, so the change must have reached
        // the server, not just the screen.
        assertEquals("Winter#2025", StandInServer.str(server.find("users", "user-name", "jdoe"), "password"));
    }

    @Test
    public void wrongAnswerIsRefused() throws Exception {
        Activity screen = answer("Paris");
        assertEquals("The user ID or the answer is not correct.", ShadowToast.getTextOfLatestToast());
        // A null next started activity shows that the refusal opened no screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
