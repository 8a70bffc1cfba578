/*
 * Checks MCPatientAvatarDownloader, which takes a patient id, a last-updated time, a view and the
 * patient's name. With a non-zero time it fetches the picture from the server's files, stores it
 * with that time and puts a bitmap on the view. With time 0 it shows a text drawable and removes
 * the stored copy. Each test places an 8x8 PNG under P100.png on the server, and waits with
 * idleUntil where the result comes later.
 */
package com.fenranex.aconyx.mc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.Address;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** Where a patient's avatar comes from: the server, the avatar store, or the name's initial. */
public class MCPatientAvatarDownloaderTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void serverAvatarIsDownloadedAndStoredAndNoAvatarShowsTheInitial() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real encoded PNG, so the downloader can decode it into a bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.files.put("P100.png", png.toByteArray());
        MCPatientAvatarDownloader downloader = MCPatientAvatarDownloader.getInstance();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        downloader.downloadPatientAvatar("P100", 5, view, "Brown, Robert");
        // Both the stored row and the view's bitmap are awaited, as they may appear at different
        // moments; a lookup that throws meanwhile counts as not ready yet.
        assertTrue(TestSupport.idleUntil(() -> {
            try {
                return MobileCare.getMCAvtarStorage().fetchPatientAvatar("P100") != null
                        && view.getDrawable() instanceof BitmapDrawable;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        Address stored = MobileCare.getMCAvtarStorage().fetchPatientAvatar("P100");
        // The stored time is the one passed in, 5.
        assertEquals(5, stored.getAvtarLastUpdatedTime());

        // No avatar on the server: the initial stands in and the stored copy goes.
        downloader.downloadPatientAvatar("P100", 0, view, "Brown, Robert");
        // With time 0 the text drawable is already set when the call returns, since no wait comes
        // before this check.
        assertTrue(view.getDrawable() instanceof TextDrawable);
        assertNull(MobileCare.getMCAvtarStorage().fetchPatientAvatar("P100"));
    }

    @Test
    public void aNewerServerAvatarReplacesTheStoredOneOnTheView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.files.put("P100.png", png.toByteArray());
        MCPatientAvatarDownloader downloader = MCPatientAvatarDownloader.getInstance();
        downloader.downloadPatientAvatar("P100", 5, new ImageView(RuntimeEnvironment.getApplication()), "Brown, Robert");
        // Waits until the first download has stored time 5 before dropping it from the cache.
        assertTrue(TestSupport.idleUntil(() -> stored("P100") == 5, 5000));

        // Stored but no longer cached, and the server's copy is newer: the view ends on an image.
        downloader.removeAvatarFromCache("P100");
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        downloader.downloadPatientAvatar("P100", 6, view, "Brown, Robert");
        // The stored time must move to 6 and the view must hold a bitmap.
        assertTrue(TestSupport.idleUntil(() -> stored("P100") == 6
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null, 5000));
    }

    /** The last-updated time of the stored avatar, -1 while none is stored. */
    private static long stored(String patientId) {
        try {
            Address address = MobileCare.getMCAvtarStorage().fetchPatientAvatar(patientId);
            // -1 never equals a passed time such as 5 or 6, so waits keep polling while nothing is
            // stored or the lookup throws.
            return address == null ? -1 : address.getAvtarLastUpdatedTime();
        } catch (Exception e) {
            return -1;
        }
    }
}
