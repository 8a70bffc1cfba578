package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J32: joining a meeting by its id and pin; a wrong pin is refused. */
@RunWith(RobolectricTestRunner.class)
public class MCJoinTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void joinsByIdAndPin() throws Exception {
        MCMyMeetingsScreenTest.signIn(server, "mlee");
        MCInstantMeetingScreenTest.grantCallPermissions();
        MCJoin.actionMCJoin(RuntimeEnvironment.getApplication());
        MCJoin screen = (MCJoin) TestSupport.follow(null);
        EditText id = (EditText) screen.findViewById(R.id.meeting_id);
        EditText pin = (EditText) screen.findViewById(R.id.pin);
        id.setText("7000101");
        pin.setText("9999");
        screen.findViewById(R.id.btn_audio_call).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 3000);
        assertEquals("Invalid conference id or pin", ShadowToast.getTextOfLatestToast());

        pin.setText("2211");
        screen.findViewById(R.id.btn_audio_call).performClick();
        assertTrue(MCInstantMeetingScreenTest.callRefused());
        assertEquals(1, server.data.getAsJsonObject("mmc-live").getAsJsonObject("7000101")
                .getAsJsonArray("parties").size());
    }
}
