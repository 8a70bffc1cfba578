/*
 * Submits a bug report from the settings feedback page and checks what the server stored: the
 * issue type picked in a popup list, the comment, the user name, and an uploaded log. The image
 * read permissions are granted before each test.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Feedback from the settings, a bug report sent with the app's log. */
public class MCFeedbackPageTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Both the newer media permission and the older storage one are granted, so whichever the
        // running API level checks is held.
        TestSupport.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void bugReportIsStoredWithItsLog() throws Exception {
        // The page also diagnoses the device in the background for its log.
        TestSupport.onWifi();
        // Opens settings as jdoe and picks the entry labelled with the feedback string.
        Activity page = MCSettingsTest.choose(MCSettingsTest.openSettings(server), R.string.lbl_feedback);
        assertEquals(MCFeedbackPage.class, page.getClass());

        page.findViewById(R.id.feedback_screen_type).performClick();
        // The latest popup is the type chooser that the click just opened.
        PopupWindow types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = types.getContentView().findViewById(R.id.feedback_list);
        // Row 0 is the type the server later reports as Bug report; OK confirms the choice.
        list.performItemClick(null, 0, 0);
        types.getContentView().findViewById(R.id.feedback_ok).performClick();
        ((EditText) page.findViewById(R.id.feedback_screen_comments)).setText("The list does not refresh");
        page.findViewById(R.id.feedback_screen_submit).performClick();

        // The submitted toast appears only after the server accepts the report, so the stored
        // record can be read right away.
        assertTrue(TestSupport.idleUntil(() -> page.getString(R.string.feedback_submitted).equals(ShadowToast.getTextOfLatestToast()), 10000));
        JsonObject feedback = server.list("feedback").get(0).getAsJsonObject();
        assertEquals("Bug report", StandInServer.str(feedback, "issue-type"));
        assertEquals("The list does not refresh", StandInServer.str(feedback, "description"));
        assertEquals("jdoe", StandInServer.str(feedback, "user-name"));
        // The log id in the report points to a file the server holds, whose text includes the ADB
        // Logs section.
        assertTrue(new String(server.files.get(StandInServer.str(feedback, "log-file-id"))).contains("ADB Logs"));
    }
}
