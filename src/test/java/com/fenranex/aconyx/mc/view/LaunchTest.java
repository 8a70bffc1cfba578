package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the launcher routes as MCActivitySelector.getLaunchMode says. */
public class LaunchTest extends StandInTest {

    /** Runs the launcher as the platform would and returns the screen the app rests on. */
    static Activity launch() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        splash.mThread.join();
        return TestSupport.follow(splash);
    }

    @Test
    public void freshInstallRestsOnConfiguration() throws Exception {
        Activity screen = launch();
        // The README's start command: the screen the app rests on, with its visible texts.
        System.out.println(screen.getClass().getName() + " " + TestSupport.texts(screen));
        assertEquals(MCConfigApp.class, screen.getClass());
    }

    @Test
    public void configuredAppRestsOnSignIn() throws Exception {
        TestSupport.configure();
        assertEquals(MCAuthenticate.class, launch().getClass());
    }

    @Test
    public void signedInUserRestsOnHome() throws Exception {
        TestSupport.signIn(server, "jdoe");
        assertEquals(MCHomeScreen.class, launch().getClass());
    }

    @Test
    public void lockedAppRestsOnPinLock() throws Exception {
        TestSupport.signIn(server, "jdoe");
        PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
        assertEquals(MCLockApp.class, launch().getClass());
    }
}
