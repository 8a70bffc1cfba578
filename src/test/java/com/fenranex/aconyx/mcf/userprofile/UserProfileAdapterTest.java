/*
 * Exercises UserProfileAdapter, taken from MCController after setUp signs in as "jdoe", against
 * the test server. The tests read its stored records with server.find and its uploaded files from
 * server.files. The sound test reads the defaults, saves a full profile, checks how four flags
 * were written and reads the profile back. The avatar test uploads a temporary file and then
 * removes it twice. The shift test saves a length without naming a user.
 */
package com.fenranex.aconyx.mcf.userprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/** The sound settings, shift time and avatar requests and the parsing of their replies. */
public class UserProfileAdapterTest extends StandInTest {

    private UserProfileAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        adapter = MCController.getInstance().getUserProfileAdapter();
    }

    @Test
    public void soundSettingsReadBackAsSavedThoughTheFlagsAreEncodedBothWays() throws Exception {
        // Nothing saved yet: tone flags sent as 0 for "on" read as on, the others as off.
        UserSoundProfile fresh = adapter.getUserSoundProfile();
        assertTrue(fresh.isMsgCriticalToneEnable());
        assertTrue(fresh.isOfflineSmsEnable());
        assertFalse(fresh.isMsgConversationToneEnable());
        assertFalse(fresh.isMsgCriticalReadReportEnable());
        assertEquals(1, fresh.getVideoStream());

        UserSoundProfile sound = new UserSoundProfile();
        sound.setIsSound(1);
        sound.setCallRingTone(3);
        sound.setMessageAlertInterval(2);
        sound.setMsgConversationToneEnable(true);
        sound.setMsgCriticalToneEnable(false);
        sound.setMsgNonCriticalToneEnable(true);
        sound.setMsgGrpCriticalToneEnable(false);
        sound.setMsgGrpNonCriticalToneEnable(true);
        sound.setMsgCriticalReadReportEnable(true);
        sound.setMsgNonCriticalReadReportEnable(false);
        sound.setOfflineSmsEnable(false);
        sound.setVideoStream(0);
        assertEquals("success", adapter.setUserSoundProfile(sound));
        JsonObject stored = server.find("sound-settings", "user-name", "jdoe");
        // The raw fields show the mixed encoding: conversation tone set true is stored 1, while
        // critical tone set false is stored 1, non-critical tone set true is stored 0 and offline
        // SMS set false is stored as sms_alert 1, so those three keep 0 for on.
        assertEquals(1, stored.get("msg_conv_tone").getAsInt());
        assertEquals(1, stored.get("msg_critical_tone").getAsInt());
        assertEquals(0, stored.get("msg_non_critical_tone").getAsInt());
        assertEquals(1, stored.get("sms_alert").getAsInt());

        UserSoundProfile read = adapter.getUserSoundProfile();
        assertEquals(1, read.getIsSound());
        assertEquals(3, read.getCallRingTone());
        assertEquals(2, read.getMessageAlertInterval());
        // The expected array follows the order of the setters above, so each of the eight flags
        // comes back as it was set in spite of the two encodings.
        assertArrayEquals(new boolean[] {true, false, true, false, true, true, false, false},
                new boolean[] {read.isMsgConversationToneEnable(), read.isMsgCriticalToneEnable(),
                        read.isMsgNonCriticalToneEnable(), read.isMsgGrpCriticalToneEnable(),
                        read.isMsgGrpNonCriticalToneEnable(), read.isMsgCriticalReadReportEnable(),
                        read.isMsgNonCriticalReadReportEnable(), read.isOfflineSmsEnable()});
        assertEquals(0, read.getVideoStream());
    }

    @Test
    public void avatarIsUploadedUnderTheUsersNameAndRemoved() throws Exception {
        File picture = File.createTempFile("avatar", ".png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The upload takes a local path; the temporary file is named avatar, random digits and
        // .png, yet the server keeps it as jdoe.png.
        assertEquals("success", adapter.uploadUserAvatarPicture(picture.getPath()));
        JsonObject jdoe = server.find("users", "user-name", "jdoe");
        assertEquals("jdoe.png", StandInServer.str(jdoe, "avatar-filename"));
        // server.files maps the stored file name to the bytes received, here the three written
        // above.
        assertArrayEquals(new byte[] {1, 2, 3}, server.files.get("jdoe.png"));

        assertEquals("success", adapter.removeUserAvatarPicture());
        // After removal the file is gone from server.files, so the second removal is refused.
        assertFalse(server.files.containsKey("jdoe.png"));
        // A refusal comes back as the server's reason.
        assertEquals("No picture to remove", adapter.removeUserAvatarPicture());
    }

    @Test
    public void shiftLengthIsSavedForTheSignedInUserByDefault() throws Exception {
        // A null user name saves the length for the signed-in user, as the check on jdoe's record
        // shows; the reply's status is read from its message body.
        assertEquals("success", adapter.updateShiftTime(null, "10").getMessageBody().getStatus());
        assertEquals("10", StandInServer.str(server.find("users", "user-name", "jdoe"), "shift-length"));
    }
}
