/*
 * Checks UploadAvtarPictureAsynTask against the server's upload-user-avatar-request. setUp writes
 * the new picture, the two bytes 7 7, as jdoe.png and an older backup, one byte 1, as _jdoe.png in
 * the upload folder. On success the server receives the new bytes and the backup is deleted. On a
 * refusal the backup's byte returns to jdoe.png and the backup file is gone.
 */
package com.fenranex.aconyx.mc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/** A new avatar picture replacing the old one, kept as a "_" backup until the upload is settled. */
public class UploadAvtarPictureAsynTaskTest extends StandInTest {

    private File picture;
    private File backup;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The app user's avatar file name matches the picture's name, which the refused case
        // expects to find unchanged.
        MobileCare.getAppUser().setAvtarFileName("jdoe.png");
        MCAttechmentController files = MCAttechmentController.getInstance();
        picture = new File(files.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, "jdoe.png"));
        // The backup's name is the picture's name with a leading underscore, in the same folder.
        backup = new File(files.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, "_jdoe.png"));
        Files.write(picture.toPath(), new byte[] {7, 7});
        Files.write(backup.toPath(), new byte[] {1});
    }

    private void upload() {
        new UploadAvtarPictureAsynTask(true, true, null).execute(picture.getPath());
        // The task tells the outcome with a toast, then settles the files.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
    }

    @Test
    public void uploadedPictureReplacesTheBackup() throws Exception {
        upload();
        assertArrayEquals(new byte[] {7, 7}, server.files.get("jdoe.png"));
        assertTrue(picture.exists());
        assertFalse(backup.exists());
    }

    @Test
    public void refusedPictureGivesWayToTheOldOne() throws Exception {
        // Replaces the server's handler for the upload request with one that replies with a
        // failure, Too large.
        server.on("upload-user-avatar-request", (req, s) -> s.reply(req, "Common-Response", StandInServer.failure("Too large")));
        upload();
        assertFalse(backup.exists());
        // The picture now holds the backup's single byte 1, not the uploaded 7 7.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(picture.toPath()));
        assertEquals("jdoe.png", MobileCare.getAppUser().getAvtarFileName());
    }
}
