/*
 * Signs in through the screen the launcher opens and checks how each server answer surfaces. The
 * answers covered are a toast for a wrong password, the terms screen when an agreement is pending,
 * a dialog when jdoe has another session, and, where sign-in goes through, the toast about the
 * missing Android licence. signIn types the credentials, taps sign-in and calls awaitAnswer, which
 * polls until a toast, an AlertDialog or a started screen appears. Other tests reuse both helpers,
 * so they are static. The agreement tests send the terms screen's result back to
 * AuthenticateFragment by hand and expect a second sign-in that removes the server's agreement
 * record.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.fragments.AuthenticateFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTAuthenticateContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTPreDiagnoseContainer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in on the sign-in screen, and the server's refusals. */
public class MCAuthenticateTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    /** The sign-in screen the launcher opens, with the credentials typed and sign-in tapped. */
    static Activity signIn(String user, String password) throws Exception {
        // With phone qualifiers the launcher opens MCAuthenticate; the tablet test below gets
        // MCTAuthenticateContainer instead.
        Activity screen = LaunchTest.launch();
        assertEquals(MCAuthenticate.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.user_id_value)).setText(user);
        ((EditText) screen.findViewById(R.id.user_password_value)).setText(password);
        // Toasts are reset before the tap so that awaitAnswer's count sees only this attempt's
        // toasts.
        ShadowToast.reset();
        screen.findViewById(R.id.loginBtn).performClick();
        // awaitAnswer's result is ignored; a timeout shows up as a failure in the caller's own
        // assertions.
        awaitAnswer();
        return screen;
    }

    /** Waits until the sign-in has an outcome: a toast, a dialog or a started screen. */
    static void awaitAnswer() {
        // peekNextStartedActivity leaves the intent queued, so callers can still take it with
        // getNextStartedActivity.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() instanceof AlertDialog
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
    }

    @Test
    public void signInEndsInTheMissingAndroidLicence() throws Exception {
        Activity screen = signIn("jdoe", TestSupport.PASSWORD);
        assertEquals("Your organisation has no licence for the Android app.", ShadowToast.getTextOfLatestToast());
        // The server signed the session out again.
        assertTrue(server.sessions.isEmpty());
        // The hospital's logo heads the screen.
        ImageView logo = screen.findViewById(R.id.authscreen_top_image);
        // The logo is loaded asynchronously, so the drawable is polled for rather than read at
        // once.
        assertTrue(TestSupport.idleUntil(() -> logo.getDrawable() != null, 5000));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        Activity screen = signIn("jdoe", "wrong");
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        // A refused password leaves the sign-in screen open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void agreementOpensTheTermsAndAcceptingSignsInAgain() throws Exception {
        JsonObject agreement = new JsonObject();
        agreement.addProperty("user-name", "jdoe");
        agreement.addProperty("agreement-url", "${base}/agreement.html");
        // A pending agreement for jdoe makes sign-in start TermsAndConditions instead of
        // finishing.
        server.list("agreements").add(agreement);
        Activity screen = signIn("jdoe", TestSupport.PASSWORD);
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TermsAndConditions.class.getName(), terms.getComponent().getClassName());

        AuthenticateFragment fragment = (AuthenticateFragment) ((MCAuthenticate) screen).getSupportFragmentManager()
                .findFragmentById(R.id.frag_signin_screen);
        // Feeds back the result the terms screen would return for REQUEST_CODE_AGREE; the fragment
        // then signs in again, and the server removes the agreement.
        fragment.onActivityResult(AuthenticateFragment.REQUEST_CODE_AGREE, 1001, null);
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals("Your organisation has no licence for the Android app.", ShadowToast.getTextOfLatestToast());
        assertNull(server.find("agreements", "user-name", "jdoe"));
    }

    /** Credentials handed over at a logout sign in at once; accepting the terms sends them again. */
    @Test
    public void agreementAfterHandedOverCredentialsSignsInAgain() throws Exception {
        JsonObject agreement = new JsonObject();
        agreement.addProperty("user-name", "jdoe");
        agreement.addProperty("agreement-url", "${base}/agreement.html");
        server.list("agreements").add(agreement);
        // A plain Robolectric-built Activity serves as the caller; the true flag with the
        // credentials starts MCAuthenticate, which signs in without any typing.
        MCAuthenticate.actionMCLogoutWithUserIdPass(Robolectric.buildActivity(Activity.class).setup().get(), true,
                "jdoe", TestSupport.PASSWORD);
        Activity screen = TestSupport.next();
        awaitAnswer();
        assertEquals(TermsAndConditions.class.getName(), TestSupport.nextStarted());

        AuthenticateFragment fragment = (AuthenticateFragment) ((MCAuthenticate) screen).getSupportFragmentManager()
                .findFragmentById(R.id.frag_signin_screen);
        // This reset is needed here because, unlike signIn, the handed-over path did not reset
        // toasts before its sign-in.
        ShadowToast.reset();
        fragment.onActivityResult(AuthenticateFragment.REQUEST_CODE_AGREE, 1001, null);
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals("Your organisation has no licence for the Android app.", ShadowToast.getTextOfLatestToast());
        assertNull(server.find("agreements", "user-name", "jdoe"));
    }

    @Test
    public void signedInElsewhereAsksAndForcedLoginSignsTheOtherDeviceOut() throws Exception {
        JsonObject other = new JsonObject();
        other.addProperty("user-name", "jdoe");
        other.addProperty("device-id", "tablet-7");
        other.addProperty("device-name", "ANDROID Tab");
        other.addProperty("session-id", "S-other");
        server.list("logins").add(other);
        // The extra login record and its live session make the server report jdoe as signed in on
        // "ANDROID Tab".
        server.sessions.put("S-other", "jdoe");

        signIn("jdoe", TestSupport.PASSWORD);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.dialogText(dialog).contains("You are signed in on ANDROID Tab"));

        // The positive button forces the login, and the server then drops session S-other.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals("Your organisation has no licence for the Android app.", ShadowToast.getTextOfLatestToast());
        assertFalse(server.sessions.containsKey("S-other"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletSignInOpensTheTabletDiagnostics() throws Exception {
        Activity screen = LaunchTest.launch();
        assertEquals(MCTAuthenticateContainer.class, screen.getClass());
        screen.findViewById(R.id.predignostic).performClick();
        // On the tablet sign-in screen, the predignostic button starts MCTPreDiagnoseContainer.
        assertEquals(MCTPreDiagnoseContainer.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
