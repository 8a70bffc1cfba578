/*
 * Marks the signed-in jdoe as needing a password change, both in the saved preferences and on the
 * server, so launching the app opens MCSetPwd. The test picks a question, answers it and sets a
 * new password. It then checks the toast, the next started screen (home), the cleared flag, and
 * the values stored on the server and in preferences.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The password change the server requires at sign-in, with a new security question. */
public class MCSetPwdTest extends StandInTest {

    @Test
    public void requiredPasswordChangeIsSavedAndOpensHome() throws Exception {
        UserProfile user = TestSupport.signIn(server, "jdoe");
        user.setChangePasswordRequired(true);
        // The flag is set on the profile and then saved, so the launch reads it from preferences;
        // the server list gives the same user the same requirement.
        MCController.getInstance().saveUserInPreference(user);
        server.list("password-change-required").add(new JsonPrimitive("jdoe"));

        Activity screen = LaunchTest.launch();
        assertEquals(MCSetPwd.class, screen.getClass());
        screen.findViewById(R.id.security_question).performClick();
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 10000);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.all_tone_list)).performItemClick(null, 0, 0);
        ((EditText) screen.findViewById(R.id.security_answer)).setText("Rex");
        ((EditText) screen.findViewById(R.id.new_password)).setText("Summer#2025");
        ((EditText) screen.findViewById(R.id.conform_password)).setText("Summer#2025");
        // Reset so the wait ends on the toast of this save.
        ShadowToast.reset();
        screen.findViewById(R.id.change_pwd_ok).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);

        assertEquals("The password has been changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(MCHomeScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MobileCare.getAppUser().isChangePasswordRequired());
        assertEquals("Summer#2025", StandInServer.str(server.find("users", "user-name", "jdoe"), "password"));
        // List position 0 was picked above, and it is stored as security-question-id 1.
        assertEquals("1", StandInServer.str(server.find("security-answers", "user-name", "jdoe"), "security-question-id"));
        // Index 1 of the saved user info holds the password, which must now be the new one.
        assertEquals("Summer#2025", MCController.getInstance().getSavedUserInfo()[1]);
    }
}
