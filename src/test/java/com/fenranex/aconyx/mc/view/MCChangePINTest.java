/*
 * Checks a PIN change that is required both in the saved user profile and in the server's
 * passcode-change-required list. After the singletons are reset, a launch opens the change-PIN
 * screen. The helper save fills both PIN fields, submits, and waits for a toast. A first attempt
 * with a reused PIN is refused; a second is accepted, and the test then checks the server record,
 * the local flag and local PIN validation.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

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

/** Setting a new PIN when the server requires it; the new PIN then unlocks the app. */
public class MCChangePINTest extends StandInTest {

    /**
     * Toasts are reset before the click so that the wait below is ended only by a toast from this
     * save; a 10000 ms timeout does not fail here, and the caller's toast assertion decides
     * instead.
     */
    private static Activity save(Activity screen, String pin, String again) {
        ((EditText) screen.findViewById(R.id.user_new_PIN_value)).setText(pin);
        ((EditText) screen.findViewById(R.id.user_rePIN_value)).setText(again);
        ShadowToast.reset();
        screen.findViewById(R.id.title_right_view).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        return screen;
    }

    @Test
    public void requiredPinChangeIsSavedAndTheNewPinUnlocks() throws Exception {
        UserProfile user = TestSupport.signIn(server, "jdoe");
        // The flag is saved to preferences and then the singletons are reset, so the launch reads
        // the stored user rather than state held in memory.
        user.setChangePasscodeRequired(true);
        MCController.getInstance().saveUserInPreference(user);
        server.list("passcode-change-required").add(new JsonPrimitive("jdoe"));
        TestSupport.resetSingletons();

        Activity screen = LaunchTest.launch();
        assertEquals(MCChangePIN.class, screen.getClass());
        save(screen, "1234", "1234");
        // The test expects 1234 to count as a previous PIN of jdoe, so this save is refused and
        // the screen stays open.
        assertEquals("The new PIN matches one of your previous PINs.", ShadowToast.getTextOfLatestToast());
        save(screen, "4321", "4321");

        assertEquals("The PIN has been changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(MCHomeScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The server's user record must now hold the new PIN.
        assertEquals("4321", StandInServer.str(server.find("users", "user-name", "jdoe"), "passcode"));
        assertFalse(MobileCare.getAppUser().isChangePasscodeRequired());
        // Validation is checked both ways: the new PIN passes and the old one is refused.
        assertTrue(MCController.getInstance().validatePIN("4321"));
        assertFalse(MCController.getInstance().validatePIN("1234"));
    }
}
