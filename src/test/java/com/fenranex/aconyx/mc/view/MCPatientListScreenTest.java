package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** J36: the patient list and its search. */
@RunWith(RobolectricTestRunner.class)
public class MCPatientListScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "jdoe");
        // A sign-in records the app version, or the menu screens sign in again as after an update.
        MCController.getInstance().saveVersionCodeToPreference(RuntimeEnvironment.getApplication(), 105);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void listAndSearch() throws Exception {
        MCPatientListScreen.actionPatientList(Robolectric.setupActivity(Activity.class), "home");
        Activity screen = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MCPatientListScreen.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Brown, Robert"), 5000));
        assertFalse(TestSupport.texts(screen).contains("Green, Linda"));

        PatientListFragment.getInsance().onQueryTextSubmit("green");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Green, Linda"), 5000));
        assertFalse(TestSupport.texts(screen).contains("Brown, Robert"));
    }
}
