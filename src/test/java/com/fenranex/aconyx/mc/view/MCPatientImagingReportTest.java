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

import org.junit.Test;

import java.util.Arrays;

/** Imaging procedures, the reports of one, a report and its picture. */
public class MCPatientImagingReportTest extends StandInTest {

    @Test
    public void procedureOpensItsReportsAReportAndItsPicture() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        MCPatientImagingReport.actionMCPatientReport(home, home.getClass().getName(), "P100", "MRN100", false);
        Activity procedures = TestSupport.follow(home);
        assertTrue(TestSupport.texts(procedures).containsAll(Arrays.asList("Chest X-Ray", "CT Head")));

        MCPatientLabResultTest.tap(procedures, 1);
        Activity group = TestSupport.follow(procedures);
        assertEquals(MCPatientImagingGroup.class, group.getClass());
        assertTrue(TestSupport.texts(group).containsAll(Arrays.asList("XR ORD-501", "XR ORD-502")));

        MCPatientLabResultTest.tap(group, 1);
        Activity detail = TestSupport.follow(group);
        assertEquals(MCPatientImagingDetail.class, detail.getClass());
        assertTrue(TestSupport.texts(detail).containsAll(Arrays.asList("No acute cardiopulmonary findings.", "Dr. Alan Smith")));

        detail.findViewById(R.id.imaging_attachment_layout).performClick();
        Activity viewer = TestSupport.follow(detail);
        assertEquals(MCReportAttachmentViewer.class, viewer.getClass());
        ImageView picture = (ImageView) ((FrameLayout) viewer.findViewById(R.id.preview_image_older)).getChildAt(0);
        assertTrue(TestSupport.idleUntil(() -> picture.getDrawable() != null, 5000));
        assertNotNull(picture.getDrawable());
    }
}
