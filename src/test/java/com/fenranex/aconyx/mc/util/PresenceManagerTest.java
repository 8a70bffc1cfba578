package com.fenranex.aconyx.mc.util;

import static org.junit.Assert.assertEquals;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Contact presence fetched from the server and stored, spaced by the refresh interval. */
@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "jdoe");
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void contactFetchedWithinTheIntervalIsSkippedUnlessForced() throws Exception {
        MCController controller = MCController.getInstance();
        ArrayList<String> smith = new ArrayList<>(List.of("asmith@demo"));
        controller.refreshContactStatus(false, smith);
        assertEquals(1, MobileCare.getMCStorage().getUserById("asmith@demo").getMCStatus());

        server.find("users", "user-name", "asmith").addProperty("current-mc-status", 2);
        controller.refreshContactStatus(false, smith);
        assertEquals(1, MobileCare.getMCStorage().getUserById("asmith@demo").getMCStatus());
        controller.refreshContactStatus(true, smith);
        assertEquals(2, MobileCare.getMCStorage().getUserById("asmith@demo").getMCStatus());
    }
}
