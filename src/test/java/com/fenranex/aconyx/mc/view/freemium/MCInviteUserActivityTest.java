/*
 * Tests the invite screen. A list with an invalid address is refused with a toast naming it, while
 * a valid list is sent to the server as one invitation, after which the box is cleared.
 */
package com.fenranex.aconyx.mc.view.freemium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** A freemium user invites co-workers by e-mail. */
public class MCInviteUserActivityTest extends StandInTest {

    @Test
    public void typedAddressesAreInvited() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCInviteUserActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity invite = TestSupport.next();
        EditText emails = invite.findViewById(R.id.invite_email_box);

        emails.setText("ann@clinic.example, not-an-address");
        invite.findViewById(R.id.invite_send).performClick();
        // The whole list is refused because of one bad entry, and the toast names the entry that
        // failed.
        assertEquals(invite.getString(R.string.invite_invalid_email, "not-an-address"), ShadowToast.getTextOfLatestToast());

        // Semicolons work as separators as well as commas, and spaces around the addresses are
        // dropped.
        emails.setText("ann@clinic.example; bob@clinic.example");
        invite.findViewById(R.id.invite_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> invite.getString(R.string.invite_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));
        JsonObject invitation = server.list("invitations").get(0).getAsJsonObject();
        assertEquals("jdoe", StandInServer.str(invitation, "user-name"));
        // The addresses are stored as a JSON array in the order typed.
        assertEquals("[\"ann@clinic.example\",\"bob@clinic.example\"]", invitation.get("mail-ids").toString());
        // The box is emptied once the invitation is sent.
        assertEquals("", emails.getText().toString());
    }
}
