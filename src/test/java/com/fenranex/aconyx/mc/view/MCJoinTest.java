/*
 * Opens the join screen as mlee with call permissions granted and tries meeting 7000101 with pin
 * 9999, expecting the invalid id or pin toast. It then retries with pin 2211 and expects the call
 * attempt that follows a successful join, with a party recorded on the live conference.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Joining a meeting by its id and pin; a wrong pin is refused. */
public class MCJoinTest extends StandInTest {

    @Test
    public void joinsByIdAndPin() throws Exception {
        TestSupport.signIn(server, "mlee");
        MCInstantMeetingScreenTest.grantCallPermissions();
        MCJoin.actionMCJoin(RuntimeEnvironment.getApplication());
        MCJoin screen = (MCJoin) TestSupport.follow(null);
        EditText id = (EditText) screen.findViewById(R.id.meeting_id);
        EditText pin = (EditText) screen.findViewById(R.id.pin);
        id.setText("7000101");
        pin.setText("9999");
        screen.findViewById(R.id.btn_audio_call).performClick();
        // The wait's result is not asserted; if no toast appears, the next assertion fails on a
        // null text.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 3000);
        assertEquals("Invalid conference id or pin", ShadowToast.getTextOfLatestToast());

        pin.setText("2211");
        screen.findViewById(R.id.btn_audio_call).performClick();
        assertTrue(MCInstantMeetingScreenTest.callRefused());
        // Exactly one party after both attempts, so the refused pin must not have added one.
        assertEquals(1, server.data.getAsJsonObject("mmc-live").getAsJsonObject("7000101")
                .getAsJsonArray("parties").size());
    }
}
