/*
 * Walks the imaging screens from a patient chart opened with MCPatientHomeScreenTest.openChart.
 * Each step launches or taps into a screen, TestSupport.follow yields the next screen, and that
 * screen's class and shown texts are checked. The second test adds a hidden FILE_ENCRYPTION entry
 * to the server's user configuration and opens the attachment viewer straight on a download URL.
 * It waits for the picture, then scans the app's external files directory for a byte-for-byte copy
 * of the served file.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Imaging procedures, the reports of one, a report and its picture. */
public class MCPatientImagingReportTest extends StandInTest {

    @Test
    public void procedureOpensItsReportsAReportAndItsPicture() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        MCPatientImagingReport.actionMCPatientReport(home, home.getClass().getName(), "P100", "MRN100", false);
        Activity procedures = TestSupport.follow(home);
        assertTrue(TestSupport.texts(procedures).containsAll(Arrays.asList("Chest X-Ray", "CT Head")));

        // Row position 1 is tapped with the lab test's tap helper, and the group it opens must
        // list both orders.
        MCPatientLabResultTest.tap(procedures, 1);
        Activity group = TestSupport.follow(procedures);
        assertEquals(MCPatientImagingGroup.class, group.getClass());
        assertTrue(TestSupport.texts(group).containsAll(Arrays.asList("XR ORD-501", "XR ORD-502")));

        MCPatientLabResultTest.tap(group, 1);
        Activity detail = TestSupport.follow(group);
        assertEquals(MCPatientImagingDetail.class, detail.getClass());
        assertTrue(TestSupport.texts(detail).containsAll(Arrays.asList("No acute cardiopulmonary findings.", "Dr. Alan Smith")));

        // The attachment row starts the viewer. Its picture is the first child of the preview
        // frame and may not be set at once, so the test waits for a drawable before asserting.
        detail.findViewById(R.id.imaging_attachment_layout).performClick();
        Activity viewer = TestSupport.follow(detail);
        assertEquals(MCReportAttachmentViewer.class, viewer.getClass());
        ImageView picture = (ImageView) ((FrameLayout) viewer.findViewById(R.id.preview_image_older)).getChildAt(0);
        assertTrue(TestSupport.idleUntil(() -> picture.getDrawable() != null, 5000));
        assertNotNull(picture.getDrawable());
    }

    /** With file encryption on, the report picture is shown and no readable copy of it is left on shared storage. */
    @Test
    public void encryptedReportPictureLeavesNoPlainCopyOnSharedStorage() throws Exception {
        JsonObject encryption = new JsonObject();
        encryption.addProperty("setting-key", "FILE_ENCRYPTION");
        encryption.addProperty("setting-value", "1");
        encryption.addProperty("parameter-type", "hidden-parameter");
        // The order matters: the setting is on the server before the chart opens, then the
        // configuration is fetched again and the attachment controller instance is cleared, all
        // before the viewer below starts.
        server.list("user-configuration").add(encryption);
        Activity home = MCPatientHomeScreenTest.openChart(server);
        MCController.getInstance().getAllUserConfigParams();
        MCAttechmentController.clearInstance();

        MCReportAttachmentViewer.actionMCReportAttachmentViewer(home,
                server.baseUrl() + "/mcf/DownloadReport?fileName=ORD-501.png", "Chest X-RayORD-501");
        Activity viewer = TestSupport.follow(home);
        ImageView picture = (ImageView) ((FrameLayout) viewer.findViewById(R.id.preview_image_older)).getChildAt(0);
        assertTrue(TestSupport.idleUntil(() -> picture.getDrawable() != null, 5000));
        byte[] plain = server.files.get("ORD-501.png");
        try (Stream<Path> shared = Files.walk(viewer.getExternalFilesDir(null).toPath())) {
            // Files whose bytes equal the served picture are collected, and comparing with an
            // empty list prints any such path on failure. IOException is wrapped because the
            // lambda cannot throw a checked exception.
            assertEquals(Collections.emptyList(), shared.filter(Files::isRegularFile).filter(f -> {
                try {
                    return Arrays.equals(plain, Files.readAllBytes(f));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).collect(Collectors.toList()));
        }
    }
}
