/*
 * Covers the cold feed screen opened from a patient's chart. It lists the patient's images next to
 * an Others tab, and a photo taken through the toolbar's add action is uploaded. The test then
 * checks the patient's entry under coldFeed on the server and the stored file behind it. In the
 * second test the add screen's fragment is removed right after the picture, and the upload must
 * still end with its success toast and its server entry.
 */
package com.fenranex.aconyx.mc.view.coldfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreenTest;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cold feed of a patient and of the others, and a photo uploaded to it. */
public class ColdFeedActivityTest extends StandInTest {

    @Test
    public void photoTakenFromTheColdFeedIsUploadedAndListed() throws Exception {
        // The chart is opened first because the feed is started from an activity, and the patient
        // detail it gets is the one the controller fetches for that id and record number.
        Activity home = MCPatientHomeScreenTest.openChart(server);
        ColdFeedActivity.actionStartColdFeed((FragmentActivity) home,
                MCController.getInstance().fetchEchartPatientDetail("P100", "MRN100"));
        Activity feed = TestSupport.follow(home);
        // The patient has none yet; the others tab has Linda Green's.
        assertTrue(TestSupport.texts(feed).containsAll(java.util.Arrays.asList(
                "Brown, Robert", "Others", "No cold feed images", "Linda Green")));

        ((Toolbar) feed.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_cold_feed, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing the dialog's first entry leads to the picture taken here, which starts the
        // upload with no further tap.
        MCPatientHomeScreenTest.takePicture(feed);

        // The upload is asynchronous, and the patient's key appears under coldFeed only after the
        // server has stored it, so the test waits for it before reading the array.
        assertTrue(TestSupport.idleUntil(() -> server.data.getAsJsonObject("coldFeed").has("P100"), 5000));
        JsonArray feeds = server.data.getAsJsonObject("coldFeed").getAsJsonArray("P100");
        // Exactly one entry, so the single photo was stored once.
        assertEquals(1, feeds.size());
        // The entry's file name must be a key in the server's files, which ties the feed record to
        // the uploaded content.
        assertTrue(server.files.containsKey(feeds.get(0).getAsJsonObject().get("file-name").getAsString()));
        // The patient's tab reloads and lists it under the patient's name.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(feed).contains("Robert Brown"), 5000));
    }

    /** The add screen closed while its photo uploads: the upload still ends with its notice. */
    @Test
    public void uploadEndsAfterTheAddScreenIsClosed() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        ColdFeedActivity.actionStartColdFeed((FragmentActivity) home,
                MCController.getInstance().fetchEchartPatientDetail("P100", "MRN100"));
        // The cast is needed here because this test reaches the fragment manager below.
        FragmentActivity feed = (FragmentActivity) TestSupport.follow(home);
        ((Toolbar) feed.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_cold_feed, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        MCPatientHomeScreenTest.takePicture(feed);
        // The add screen is the fragment in the container. commitNow removes it at once while its
        // upload is still under way.
        Fragment add = feed.getSupportFragmentManager().findFragmentById(R.id.container);
        feed.getSupportFragmentManager().beginTransaction().remove(add).commitNow();

        // The toast is the only sign of completion. Matching it to the app's success string shows
        // the result was still reported after the fragment was gone.
        assertTrue(TestSupport.idleUntil(() -> feed.getString(R.string.cold_feed_successful)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // This runs after the toast, so the server entry is checked without another wait.
        assertTrue(server.data.getAsJsonObject("coldFeed").has("P100"));
    }
}
