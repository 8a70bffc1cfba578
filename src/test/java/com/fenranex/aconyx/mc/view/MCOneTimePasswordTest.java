/*
 * Tests the one-time password screen opened from the sign-in screen for jdoe. The test waits until
 * the server has stored a password for jdoe, then types either that value or a wrong one. A right
 * value starts MCAuthenticate again with the same user id and password, sets the controller's OTP
 * flag to "1" and removes the server's record. A wrong value shows a toast and leaves the flag
 * unset.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The one-time password step of a sign-in (result 5), opened as the sign-in screen opens it.
 */
public class MCOneTimePasswordTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    private Activity open() throws Exception {
        Activity signIn = LaunchTest.launch();
        MCOneTimePassword.actionValidateOTP(signIn, "jdoe", TestSupport.PASSWORD);
        Activity screen = TestSupport.follow(signIn);
        // Returns once the server holds an otps record for jdoe, which is where the valid-value
        // test reads the password from.
        TestSupport.idleUntil(() -> server.find("otps", "user-name", "jdoe") != null, 10000);
        return screen;
    }

    private void enter(Activity screen, String otp) {
        // Clearing earlier toasts lets the wait below tell a new toast from an old one.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.otp_value)).setText(otp);
        screen.findViewById(R.id.btn_validate_otp).performClick();
        // Either outcome ends the wait: a toast for a refusal, or the screen finishing on success.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0 || screen.isFinishing(), 10000);
    }

    @Test
    public void validOtpSignsInAgainWithTheSameCredentials() throws Exception {
        Activity screen = open();
        JsonObject sent = server.find("otps", "user-name", "jdoe");
        enter(screen, StandInServer.str(sent, "otp"));

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MCAuthenticate.class.getName(), next.getComponent().getClassName());
        assertEquals("jdoe", next.getStringExtra("user-id"));
        assertEquals(TestSupport.PASSWORD, next.getStringExtra("password"));
        assertEquals("1", MCController.getInstance().getOTPFlag());
        assertNull(server.find("otps", "user-name", "jdoe"));
    }

    @Test
    public void wrongOtpIsRefusedAndNothingIsRemembered() throws Exception {
        Activity screen = open();
        enter(screen, "000000");
        assertEquals("The one-time password is not valid.", ShadowToast.getTextOfLatestToast());
        assertNull(MCController.getInstance().getOTPFlag());
    }
}
