/*
 * Drives the app end to end from sign-in. The inbox lists a thread, tapping its row opens the
 * conversation, and tapping the first visible image attachment opens the image viewer. The test
 * waits for the viewer's ImageView to get a drawable. It then compares the file at the download
 * path with the bytes the server holds for the image, so a pass needs both the on-screen load and
 * the on-disk copy.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.util.MCConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MCImageViewerTest extends StandInTest {

    /** The shown image attachment of the conversation's rows, or null. */
    private static View imageOf(ListView messages) {
        // Only rows already laid out in the ListView are searched, since getChildCount counts
        // attached children, not adapter items. A row whose image layout exists but is not VISIBLE
        // is skipped.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View image = messages.getChildAt(i).findViewById(R.id.image_view_layout);
            if (image != null && image.getVisibility() == View.VISIBLE) {
                return image;
            }
        }
        return null;
    }

    /** The image of a received message, tapped in its conversation, is downloaded from the server and shown. */
    @Test
    public void receivedImageIsDownloadedAndShown() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        boolean listed = TestSupport.idleUntil(() -> TestSupport.texts(inbox).contains("Photo of the wound dressing"), 10000);
        assertTrue(TestSupport.texts(inbox).toString(), listed);
        ListView threads = inbox.findViewById(android.R.id.list);
        // Clicks the second laid-out row, which must be the thread holding the photo for the later
        // waits to succeed.
        threads.getChildAt(1).performClick();
        Activity conversation = TestSupport.follow(inbox);
        ListView messages = conversation.findViewById(R.id.conversation_list);
        // The image row exists only once the conversation's messages have loaded, hence polling
        // for up to 10 s rather than checking once.
        assertTrue(TestSupport.idleUntil(() -> imageOf(messages) != null, 10000));
        imageOf(messages).performClick();
        Activity screen = TestSupport.follow(conversation);
        assertEquals(MCImageViewer.class, screen.getClass());
        ImageView image = (ImageView) ((FrameLayout) screen.findViewById(R.id.preview_image_older)).getChildAt(0);
        assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null, 10000));
        assertFalse(screen.isFinishing());
        // The expected path comes from the same sanitizer the app uses for downloads, so the
        // comparison reads the exact file written.
        String path = MCAttechmentController.getInstance().sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, "Image42.png");
        assertArrayEquals(server.files.get("Image42.png"), Files.readAllBytes(Paths.get(path)));
    }
}
