/*
 * Checks when PINSecurityAdapter's lockApp really locks the app and starts the lock screen, and
 * when it only re-arms its idle alarm. Setup signs jdoe in, sets a 300-second idle time with
 * MCLockApp as the lock screen, and sets PIN 1234. The test then varies the idle time and the
 * change-password flag. After each lockApp call it checks the locked state and which activity was
 * started.
 */
package com.fenranex.aconyx.mcf.pinsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.MCLockApp;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import org.junit.Before;
import org.junit.Test;

/** The idle lock's rules: when lockApp locks, and when it only re-arms its alarm. */
public class PINSecurityAdapterTest extends StandInTest {

    private PINSecurityAdapter pin;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        pin = PINSecurityAdapter.getInstance(MobileCare.app);
        pin.setPinSettings(new PINSettings(MCLockApp.class, 300));
        pin.onApplicationIdleLock();
        pin.setPIN("1234");
    }

    @Test
    public void lockAppLocksOnlyAfterTheIdleTimeAndNotDuringARequiredChange() throws Exception {
        // Marking the app as just used makes lockApp re-arm the alarm instead of locking. With 300
        // seconds set, the next alarm falls more than 290 seconds ahead.
        PINSecurityAdapter.setAppLastUsedTime();
        pin.lockApp();
        assertFalse(pin.isAppLocked());
        assertNull(TestSupport.nextStarted());
        AlarmManager alarms = (AlarmManager) MobileCare.app.getSystemService(Context.ALARM_SERVICE);
        long trigger = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(trigger > System.currentTimeMillis() + 290 * 1000L);

        // An idle time of 0 and a 5 ms sleep make the idle time pass. The required password change
        // still keeps lockApp from locking.
        pin.setPinSettings(new PINSettings(MCLockApp.class, 0));
        UserProfile user = MobileCare.getAppUser();
        user.setChangePasswordRequired(true);
        Thread.sleep(5);
        pin.lockApp();
        assertFalse(pin.isAppLocked());

        user.setChangePasswordRequired(false);
        pin.lockApp();
        assertTrue(pin.isAppLocked());
        assertEquals(MCLockApp.class.getName(), TestSupport.nextStarted());
        // Already locked: screen off starts no second lock screen.
        pin.forcedLockApp();
        assertNull(TestSupport.nextStarted());
        // A wrong PIN leaves the app locked; the right one unlocks it.
        assertFalse(pin.validatePIN("4321"));
        assertTrue(pin.isAppLocked());
        assertTrue(pin.validatePIN("1234"));
        assertFalse(pin.isAppLocked());
    }
}
