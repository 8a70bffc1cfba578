package com.fenranex.aconyx.mc.view.freemium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J52: a freemium user invites co-workers by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MCInviteUserActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        MobileCare.deleteMCStorage();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void typedAddressesAreInvited() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCInviteUserActivity.openActivity(Robolectric.setupActivity(Activity.class));
        Activity invite = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        EditText emails = invite.findViewById(R.id.invite_email_box);

        emails.setText("ann@clinic.example, not-an-address");
        invite.findViewById(R.id.invite_send).performClick();
        assertEquals(invite.getString(R.string.invite_invalid_email, "not-an-address"), ShadowToast.getTextOfLatestToast());

        emails.setText("ann@clinic.example; bob@clinic.example");
        invite.findViewById(R.id.invite_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> invite.getString(R.string.invite_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));
        JsonObject invitation = server.list("invitations").get(0).getAsJsonObject();
        assertEquals("jdoe", StandInServer.str(invitation, "user-name"));
        assertEquals("[\"ann@clinic.example\",\"bob@clinic.example\"]", invitation.get("mail-ids").toString());
        assertEquals("", emails.getText().toString());
    }
}
