/*
 * Checks that refreshContactStatus copies a contact's presence from the server into MCStorage and,
 * without the force flag, skips a contact fetched within the refresh interval. The server's user
 * record changes in between, so only the forced refresh shows the new status.
 */
package com.fenranex.aconyx.mc.util;

import static org.junit.Assert.assertEquals;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Contact presence fetched from the server and stored, spaced by the refresh interval. */
public class PresenceManagerTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void contactFetchedWithinTheIntervalIsSkippedUnlessForced() throws Exception {
        MCController controller = MCController.getInstance();
        ArrayList<String> smith = new ArrayList<>(List.of("asmith@demo"));
        controller.refreshContactStatus(false, smith);
        // The first unforced call fetches, storing the server's status 1.
        assertEquals(1, MobileCare.getMCStorage().getUserById("asmith@demo").getMCStatus());

        server.find("users", "user-name", "asmith").addProperty("current-mc-status", 2);
        // Called again at once, within the interval, the unforced refresh keeps the stored 1
        // although the server now says 2.
        controller.refreshContactStatus(false, smith);
        assertEquals(1, MobileCare.getMCStorage().getUserById("asmith@demo").getMCStatus());
        controller.refreshContactStatus(true, smith);
        assertEquals(2, MobileCare.getMCStorage().getUserById("asmith@demo").getMCStatus());
    }
}
