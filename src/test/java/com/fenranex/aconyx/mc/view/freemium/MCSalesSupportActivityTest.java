/*
 * Reaches sales support through settings, waits for the sales numbers loaded from the server, then
 * sends a typed message. That message is checked in the server's feedback list, along with its
 * issue type.
 */
package com.fenranex.aconyx.mc.view.freemium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.MCSettingsTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The sales contacts from the server, and a message to sales sent as feedback. */
public class MCSalesSupportActivityTest extends StandInTest {

    @Test
    public void salesNumbersShownAndMessageSent() throws Exception {
        // The screen is reached through the settings entry, the same way a user gets to it.
        Activity support = MCSettingsTest.choose(MCSettingsTest.openSettings(server), R.string.sales_support);
        assertEquals(MCSalesSupportActivity.class, support.getClass());
        TextView numbers = support.findViewById(R.id.call_tv);
        // Each number from the server is put on its own line, with a newline after every number
        // including the last.
        assertTrue(TestSupport.idleUntil(() -> "5550170\n5550171\n".equals(numbers.getText().toString()), 10000));

        support.findViewById(R.id.email_tv).performClick();
        // Idling lets the screen react to the e-mail tap before the message is typed.
        TestSupport.idle();
        ((EditText) support.findViewById(R.id.message)).setText("Please call me about licences");
        support.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.idleUntil(() -> support.getString(R.string.message_success_email_sales)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        JsonObject feedback = server.list("feedback").get(0).getAsJsonObject();
        assertEquals("freemium-support", StandInServer.str(feedback, "issue-type"));
        assertEquals("Please call me about licences", StandInServer.str(feedback, "description"));
        // No log is attached, so the log file id is sent as an empty string.
        assertEquals("", StandInServer.str(feedback, "log-file-id"));
    }
}
