package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J32: meet now creates the conference on the server and dials into it as its organiser. */
@RunWith(RobolectricTestRunner.class)
public class MCInstantMeetingScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * The SIP leg into the bridge: the call screen is refused as the SIP stand-in gives no voice
     * licence.
     */
    static boolean callRefused() {
        return TestSupport.idleUntil(
                () -> "Service Unavailable, Please try again".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    static void grantCallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void meetNowCreatesTheConferenceAndCallsIn() throws Exception {
        MCMyMeetingsScreenTest.signIn(server, "jdoe");
        grantCallPermissions();
        MCInstantMeetingScreen.actionInstantMeeting(RuntimeEnvironment.getApplication(), false, null);
        MCInstantMeetingScreen screen = (MCInstantMeetingScreen) TestSupport.follow(null);
        ((EditText) screen.findViewById(R.id.meeting_name)).setText("Quick huddle");
        ((EditText) screen.findViewById(R.id.participants_email)).setText("guest@example.com");
        ((RadioButton) screen.findViewById(R.id.audio_only)).setChecked(true);
        ((Toolbar) screen.findViewById(R.id.secondary_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);

        assertTrue(callRefused());
        assertEquals(1, server.list("meetings").size());
        JsonObject meeting = server.list("meetings").get(0).getAsJsonObject();
        assertEquals("Quick huddle", meeting.get("title").getAsString());
        assertEquals(1, meeting.get("meet-now").getAsInt());
        assertEquals("guest@example.com", meeting.getAsJsonArray("invitees").get(0).getAsString());
        assertTrue(screen.isFinishing());
    }
}
