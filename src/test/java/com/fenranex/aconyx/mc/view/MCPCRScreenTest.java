package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** J33: the permanent conference room, fetched with the dashboard, and a call into it. */
public class MCPCRScreenTest extends StandInTest {

    @Test
    public void showsTheRoomAndCallsIn() throws Exception {
        // The room is offered where the organisation runs both app modes.
        server.find("hospitals", "domain", TestSupport.DOMAIN).getAsJsonObject("configuration")
                .addProperty("app-mode", "2");
        TestSupport.signIn(server, "jdoe");
        MCInstantMeetingScreenTest.grantCallPermissions();
        MCMyMeetingsScreen.actionMyMeetings(RuntimeEnvironment.getApplication());
        MCMyMeetingsScreen dashboard = (MCMyMeetingsScreen) TestSupport.follow(null);
        assertTrue(TestSupport.idleUntil(() -> MCController.getInstance().getPCRDetails() != null, 5000));

        dashboard.findViewById(R.id.pcr_layout).performClick();
        MCPCRScreen screen = (MCPCRScreen) TestSupport.follow(dashboard);
        assertTrue(TestSupport.texts(screen).containsAll(Arrays.asList("7000101", "5550100", "4411", "2211")));
        screen.findViewById(R.id.btn_audio_call).performClick();
        assertTrue(MCInstantMeetingScreenTest.callRefused());
    }
}
