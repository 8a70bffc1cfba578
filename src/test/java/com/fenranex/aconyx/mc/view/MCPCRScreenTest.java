/*
 * Opens the permanent conference room from the meetings dashboard. Before that, it sets the
 * hospital's app-mode to "2" and waits for MCController to hold the room's details. One test reads
 * the room's values on screen and tries an audio call, which is refused. The other test signs in
 * asmith and checks that the conf-id the server stored for him is shown, under a title with his
 * name.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.util.Arrays;

/** The permanent conference room, fetched with the dashboard, and a call into it. */
public class MCPCRScreenTest extends StandInTest {

    /** The user opens the room from the meetings dashboard. */
    private MCPCRScreen openRoom(String user) throws Exception {
        // The room is offered where the organisation runs both app modes.
        server.find("hospitals", "domain", TestSupport.DOMAIN).getAsJsonObject("configuration")
                .addProperty("app-mode", "2");
        TestSupport.signIn(server, user);
        MCInstantMeetingScreenTest.grantCallPermissions();
        MCMyMeetingsScreen.actionMyMeetings(RuntimeEnvironment.getApplication());
        MCMyMeetingsScreen dashboard = (MCMyMeetingsScreen) TestSupport.follow(null);
        // The click waits for the details, which come only after the dashboard has opened.
        assertTrue(TestSupport.idleUntil(() -> MCController.getInstance().getPCRDetails() != null, 5000));
        dashboard.findViewById(R.id.pcr_layout).performClick();
        return (MCPCRScreen) TestSupport.follow(dashboard);
    }

    @Test
    public void showsTheRoomAndCallsIn() throws Exception {
        MCPCRScreen screen = openRoom("jdoe");
        // All four values must appear among the room screen's texts.
        assertTrue(TestSupport.texts(screen).containsAll(Arrays.asList("7000101", "5550100", "4411", "2211")));
        screen.findViewById(R.id.btn_audio_call).performClick();
        assertTrue(MCInstantMeetingScreenTest.callRefused());
    }

    @Test
    public void givesAnOrganiserWithoutARoomANewOne() throws Exception {
        MCPCRScreen screen = openRoom("asmith");
        // The server's permanent-rooms record for organizer asmith; its conf-id must be what the
        // screen shows.
        String confId = StandInServer.str(server.find("permanent-rooms", "organizer", "asmith"), "conf-id");
        assertTrue(TestSupport.texts(screen).contains(confId));
        assertEquals("Alan Smith's room", MCController.getInstance().getPCRDetails().getTitle());
    }
}
