package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Meet now creates the conference on the server and dials into it as its organiser. */
public class MCInstantMeetingScreenTest extends StandInTest {

    /**
     * The SIP leg into the bridge: the call screen is refused as the SIP stand-in gives no voice
     * licence.
     */
    static boolean callRefused() {
        return TestSupport.idleUntil(
                () -> "Service Unavailable, Please try again".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** The call permissions, and the phone and storage a meeting call also asks for. */
    static void grantCallPermissions() {
        TestSupport.grantCallPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void meetNowCreatesTheConferenceAndCallsIn() throws Exception {
        TestSupport.signIn(server, "jdoe");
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
