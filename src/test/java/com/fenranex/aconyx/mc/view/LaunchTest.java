package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The start: the launcher routes as MCActivitySelector.getLaunchMode says. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /** Runs the launcher as the platform would and returns the screen the app rests on. */
    static Activity launch() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        splash.mThread.join();
        return TestSupport.follow(splash);
    }

    @Test
    public void freshInstallRestsOnConfiguration() throws Exception {
        Activity screen = launch();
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
        TestSupport.signIn(server, "jdoe").setRole("Physician");
        assertEquals(MCHomeScreen.class, launch().getClass());
    }

    @Test
    public void lockedAppRestsOnPinLock() throws Exception {
        TestSupport.signIn(server, "jdoe");
        PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
        assertEquals(MCLockApp.class, launch().getClass());
    }
}
