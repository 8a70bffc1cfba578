/*
 * Signs jdoe in, sets a known phone number on the app user and opens the reach screen. It then
 * drives the dial pad and the header save button, checking both the user record on the server and
 * the in-memory user.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The user sets the number others reach them on. */
public class MCPersonalReachTest extends StandInTest {

    @Test
    public void dialledNumberIsSavedAsTheUsersReachNumber() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MobileCare.getAppUser().setPhoneNumber("5550101");
        MCPersonalReach.actionMCPersonalReach(Robolectric.setupActivity(Activity.class), "test");
        Activity screen = TestSupport.next();
        EditText number = screen.findViewById(R.id.txt_add_contact);
        assertEquals("5550101", number.getText().toString());
        // a number with a '#' is refused and nothing changes
        screen.findViewById(R.id.dial_hash).performClick();
        // With '#' appended, the save is refused with a toast. idle lets pending work finish
        // before the server and app values are checked as unchanged.
        screen.findViewById(R.id.ic_tablet_header_right_most).performClick();
        assertEquals(screen.getString(R.string.phone_number_not_valid), ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        assertEquals("5550101", StandInServer.str(server.find("users", "user-name", "jdoe"), "phone-number"));
        assertEquals("5550101", MobileCare.getAppUser().getPhoneNumber());

        // The expected +15552007 is '+' followed by exactly the eight digits tapped below. So the
        // long click on img_add_contact must empty the field (the 5550101 and the refused '#'),
        // and the long press on zero must enter '+'.
        screen.findViewById(R.id.img_add_contact).performLongClick();
        screen.findViewById(R.id.dial_zero).performLongClick();
        for (int key : new int[] {R.id.dial_one, R.id.dial_five, R.id.dial_five, R.id.dial_five, R.id.dial_two, R.id.dial_zero,
                R.id.dial_zero, R.id.dial_seven}) {
            screen.findViewById(key).performClick();
        }
        screen.findViewById(R.id.ic_tablet_header_right_most).performClick();
        assertTrue(TestSupport.idleUntil(() -> screen.getString(R.string.personal_reach_updated).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("+15552007", StandInServer.str(server.find("users", "user-name", "jdoe"), "phone-number"));
        assertEquals("+15552007", MobileCare.getAppUser().getPhoneNumber());
    }

    @Test
    public void numberTheServerRefusesIsNotKept() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MobileCare.getAppUser().setPhoneNumber("5550101");
        // Every edit-profile request now gets a failure reply, so saving the extra 7 must leave
        // the app user's number at 5550101.
        server.on("edit-profile-request", (req, s) -> s.reply(req, "Common-Response", StandInServer.failure("Not saved")));
        MCPersonalReach.actionMCPersonalReach(Robolectric.setupActivity(Activity.class), "test");
        Activity screen = TestSupport.next();
        screen.findViewById(R.id.dial_seven).performClick();
        screen.findViewById(R.id.ic_tablet_header_right_most).performClick();
        TestSupport.idle();
        assertEquals("5550101", MobileCare.getAppUser().getPhoneNumber());
    }
}
