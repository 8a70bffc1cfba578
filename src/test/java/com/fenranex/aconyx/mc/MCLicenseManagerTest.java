package com.fenranex.aconyx.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Feature licensing: nothing is licensed without a valid key; the expiry alarm's receiver. */
public class MCLicenseManagerTest extends StandInTest {

    @After
    public void tearDown() {
        // The manager keeps what it parsed in static fields: leave none to the next test.
        MCLicenseManager.disable();
    }

    /** The licence getters that are true for a licensed feature (the two user-configuration switches aside). */
    private static List<String> licensedFeatures() throws Exception {
        List<String> licensed = new ArrayList<>();
        for (Method m : MCLicenseManager.class.getMethods()) {
            String name = m.getName();
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && m.getReturnType() == boolean.class
                    && (name.endsWith("Enabled") || name.endsWith("Supported"))
                    && !name.equals("isNativeDialerEnabled") && !name.equals("isSelfAssignmentEnabled")
                    && (Boolean) m.invoke(null)) {
                licensed.add(name);
            }
        }
        return licensed;
    }

    private static int armedAlarms() {
        return shadowOf((AlarmManager) MobileCare.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void noKeyAndMalformedKeysLicenseNothing() throws Exception {
        long now = System.currentTimeMillis();
        MCLicenseManager.initialize(MobileCare.app, now, null);
        assertEquals(new ArrayList<String>(), licensedFeatures());
        MCLicenseManager.initialize(MobileCare.app, now, "");
        assertEquals(new ArrayList<String>(), licensedFeatures());
        for (String malformed : new String[]{"not a licence", "1:soon|1:0"}) {
            try {
                MCLicenseManager.initialize(MobileCare.app, now, malformed);
            } catch (RuntimeException refused) {
                // A key that does not parse is refused before anything is stored.
            }
            assertEquals(malformed, new ArrayList<String>(), licensedFeatures());
        }
        assertFalse(MCLicenseManager.isAndroidSupported());
        assertEquals(0, armedAlarms());
    }

    @Test
    public void expiryReceiverReappliesTheStoredLicence() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Intent expired = new Intent("com.fenranex.BroadcastReceiver.licenseExpiryIntent")
                .setClass(MobileCare.app, MCLicenseExpiryReceiver.class).putExtra("licenseFeatureId", 11);
        // The receiver the alarm names is declared (this throws when it is not).
        MobileCare.app.getPackageManager().getReceiverInfo(expired.getComponent(), 0);

        new MCLicenseExpiryReceiver().onReceive(MobileCare.app, expired);
        assertEquals(new ArrayList<String>(), licensedFeatures());
        assertFalse(MCLicenseManager.isEchartEnabled());
        assertEquals(0, armedAlarms());
    }
}
