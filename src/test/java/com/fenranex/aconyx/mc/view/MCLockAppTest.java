/*
 * Signs a user in and sets the PIN, then resets the app's singletons so each launch behaves like a
 * fresh process that restores the user and locks. The first test stores a zero idle timeout on the
 * server. It checks the lock three ways: at launch, when the alarm armed by the unlock fires, and
 * on screen off, with a wrong PIN toasting and leaving the screen open. The second test stops and
 * restarts the lock screen before dialling the PIN, then checks that home is started exactly once.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.pinsecurity.LockAppReceiver;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The PIN lock: on relaunch, after the idle time and on screen off; a wrong PIN is refused, the PIN unlocks. */
public class MCLockAppTest extends StandInTest {

    /**
     * Indexed by digit value, so DIALS[d] must be the button for digit d; dial depends on this
     * order.
     */
    private static final int[] DIALS = {R.id.dial_zero, R.id.dial_one, R.id.dial_two, R.id.dial_three, R.id.dial_four,
            R.id.dial_five, R.id.dial_six, R.id.dial_seven, R.id.dial_eight, R.id.dial_nine};

    /**
     * A signed-in user whose PIN is the server's passcode (as sign-in leaves it), then the app
     * process started again: new singletons, the user read back from the preferences.
     */
    public static void signedInThenRelaunched(StandInServer server) throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCController.getInstance().getAllUserConfigParams();
        PINSecurityAdapter.getInstance(MobileCare.app).setPIN("1234");
        TestSupport.resetSingletons();
    }

    private static void dial(Activity screen, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns the character into its index, e.g. '7' gives 7 and clicks
            // dial_seven, so pin must hold digits only.
            screen.findViewById(DIALS[digit - '0']).performClick();
        }
        // Pending work is run so the PIN check has happened before the caller asserts on toasts or
        // finishing.
        TestSupport.idle();
    }

    @Test
    public void relaunchIdleAndScreenOffLockTheAppAndThePinUnlocks() throws Exception {
        JsonObject idle = new JsonObject();
        idle.addProperty("user-name", "jdoe");
        idle.addProperty("setting-key", "APP_LOCK_TIMEOUT");
        // A timeout of "0" makes the idle alarm due right after the unlock, which the alarm part
        // of this test relies on.
        idle.addProperty("setting-value", "0");
        server.list("user-settings").add(idle);
        signedInThenRelaunched(server);

        Activity lock = LaunchTest.launch();
        assertEquals(MCLockApp.class, lock.getClass());
        assertTrue(MCController.getInstance().isAppLocked());
        // A wrong PIN first: it must toast and leave the lock screen open.
        dial(lock, "9876");
        assertEquals("The PIN is not correct.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        dial(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(MCHomeScreen.class.getName(), TestSupport.nextStarted());
        assertFalse(MCController.getInstance().isAppLocked());

        // The idle alarm armed by the unlock fires after the (zero) idle time.
        Thread.sleep(5);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) MobileCare.app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent is unwrapped to its saved intent and handed to a new receiver
        // directly, since the shadow alarm manager does not fire alarms itself.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LockAppReceiver.LOCK_APP_INTENT, alarm.getAction());
        new LockAppReceiver().onReceive(MobileCare.app, alarm);
        assertEquals(MCLockApp.class.getName(), TestSupport.nextStarted());
        assertTrue(MCController.getInstance().isAppLocked());

        // The app is unlocked again here, so the lock screen expected next must come from the
        // screen-off broadcast.
        assertTrue(MCController.getInstance().validatePIN("1234"));
        MobileCare.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle();
        assertEquals(MCLockApp.class.getName(), TestSupport.nextStarted());
    }

    /** The lock screen left and brought back opens home once for the right PIN. */
    @Test
    public void pinOpensHomeOnceAfterTheLockComesBack() throws Exception {
        signedInThenRelaunched(server);
        Activity lock = LaunchTest.launch();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start replay leaving the app and coming back, without destroying the
        // lock screen.
        instrumentation.callActivityOnStop(lock);
        instrumentation.callActivityOnRestart(lock);
        instrumentation.callActivityOnStart(lock);
        dial(lock, "1234");
        assertEquals(MCHomeScreen.class.getName(), TestSupport.nextStarted());
        // Null means no second home screen was started after the one checked above.
        assertNull(TestSupport.nextStarted());
    }
}
