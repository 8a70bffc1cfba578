/*
 * Signs jdoe in, opens the settings list and reaches its screens through choose, which finds a row
 * by its title and follows what it opens. The tests cover the diagnostics report sent as feedback,
 * the account, sound, video and about screens, and a password change checked with
 * authenticateUser. The tablet test covers the layout where the chosen setting opens in the same
 * activity. Results are checked on the server's users, sound-settings and feedback records and
 * through toasts.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.tablet.MCTSettingsContainer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandInServer;

/** Diagnostics from the settings (and their report), and the settings hub. */
public class MCSettingsTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Image and storage read permissions are granted before each test.
        TestSupport.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The settings screen as the left menu opens it for the signed-in user. */
    public static Activity openSettings(StandInServer server) throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCSettings.actionSettings(Robolectric.setupActivity(Activity.class), "test");
        return TestSupport.next();
    }

    /** Taps the settings row with the title, as the user does; returns the screen it opens. */
    public static Activity choose(Activity settings, int title) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        // Each row is built with getView(i, null, list) just to read its settings_field title, and
        // the first row whose title equals the string resource is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView item = list.getAdapter().getView(i, null, list).findViewById(R.id.settings_field);
            if (item.getText().toString().equals(settings.getString(title))) {
                list.performItemClick(null, i, i);
                // On the tablet layout, follow hands back the settings activity itself, as the
                // tablet test asserts.
                TestSupport.idle();
                return TestSupport.follow(settings);
            }
        }
        // A missing title fails the test, with the resolved string in the message.
        throw new AssertionError("no setting " + settings.getString(title));
    }

    @Test
    public void diagnosticsRunAndTheReportIsSentAsFeedback() throws Exception {
        TestSupport.onWifi();
        Activity screen = choose(openSettings(server), R.string.lbl_diagnostics);
        assertEquals(MCDiagnoseScreen.class, screen.getClass());
        // Network, the server's latency over five GETs, then the SIP test registration, which the
        // SIP engine refuses without a voice licence.
        TextView registration = screen.findViewById(R.id.row_right_text7);
        // The registration row is the last step, so waiting for it, up to 60000, covers the
        // network and latency rows checked next.
        assertTrue(TestSupport.idleUntil(() -> registration.getVisibility() == View.VISIBLE, 60000));
        assertEquals("WIFI", ((TextView) screen.findViewById(R.id.row_right_text2)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.row_right_text6)).getText().toString().matches("\\d+ ms"));
        assertEquals(screen.getString(R.string.not_registered), registration.getText().toString());

        // Next, a comment, Submit: the report goes to the server as feedback with the log uploaded.
        Button submit = screen.findViewById(R.id.submitBtn);
        submit.performClick();
        ((EditText) screen.findViewById(R.id.commentBox)).setText("Calls drop on ward 3");
        submit.performClick();
        // Waiting for exactly one feedback entry also catches a second submission from the two
        // clicks.
        assertTrue(TestSupport.idleUntil(() -> server.list("feedback").size() == 1, 10000));
        JsonObject feedback = server.list("feedback").get(0).getAsJsonObject();
        assertEquals("Diagnostics Report", StandInServer.str(feedback, "issue-type"));
        assertTrue(StandInServer.str(feedback, "description").endsWith("Report Message : Calls drop on ward 3"));
        // The log-file-id must name a file the server received, so the log upload completed along
        // with the feedback.
        assertTrue(server.files.containsKey(StandInServer.str(feedback, "log-file-id")));
    }

    @Test
    public void accountSoundAndAboutFromTheSettingsList() throws Exception {
        Activity settings = openSettings(server);

        // My account: a new phone number is saved on the server.
        Activity account = choose(settings, R.string.lbl_account_setting);
        assertEquals(MCUserAccount.class, account.getClass());
        // The shift length (updateShiftTime) needs the staff-assignment licence, which nobody has here.
        assertEquals(View.GONE, account.findViewById(R.id.parent_shift_length).getVisibility());
        account.findViewById(R.id.phone_layout).performClick();
        // The phone dialog is the latest AlertDialog shown. Its positive button saves the typed
        // number, which both the account screen and the server record then show.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("5550999111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(account).contains("5550999111"), 10000));
        assertEquals("5550999111", StandInServer.str(server.find("users", "user-name", "jdoe"), "phone-number"));

        // Sound settings: critical message tones on, saved; the screen shows it when opened again.
        Activity sound = choose(settings, R.string.lbl_sound_settings);
        CheckBox critical = sound.findViewById(R.id.critical_message_tone_toggle);
        // The toggle starts unchecked. After checking it, the saved record holds msg_critical_tone
        // 0 and msg_non_critical_tone 1, so a checked box is stored as 0.
        assertFalse(critical.isChecked());
        critical.performClick();
        ((Toolbar) sound.findViewById(R.id.secondary_toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // The screen finishing is the signal that the save completed.
        assertTrue(TestSupport.idleUntil(sound::isFinishing, 10000));
        JsonObject saved = server.find("sound-settings", "user-name", "jdoe");
        assertEquals(0, saved.get("msg_critical_tone").getAsInt());
        assertEquals(1, saved.get("msg_non_critical_tone").getAsInt());
        // Choosing the row again builds a new sound screen, which must read the saved value back
        // as checked.
        assertTrue(((CheckBox) choose(settings, R.string.lbl_sound_settings).findViewById(R.id.critical_message_tone_toggle)).isChecked());

        // Video settings: HD chosen and saved with the other sound settings.
        Activity video = choose(settings, R.string.video_setting);
        video.findViewById(R.id.hd).performClick();
        ((Toolbar) video.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        assertTrue(TestSupport.idleUntil(() -> video.getString(R.string.video_setting_saved)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // saved is the record fetched before the video save and is read again. HD must appear in
        // it as video_stream_type 2, while the critical tone stays 0.
        assertEquals(2, saved.get("video_stream_type").getAsInt());
        assertEquals(0, saved.get("msg_critical_tone").getAsInt());

        // About, from the options menu: the support contacts of the organisation's configuration.
        shadowOf(settings).clickMenuItem(R.id.about);
        Activity about = TestSupport.follow(settings);
        assertTrue(TestSupport.texts(about).containsAll(Arrays.asList("5550199", "support@demo.example")));
    }

    /** The password change from the settings: after the change the server takes the new password only. */
    @Test
    public void passwordChangedInTheAccountReplacesTheOldOne() throws Exception {
        Activity account = choose(openSettings(server), R.string.lbl_account_setting);
        account.findViewById(R.id.change_pwd_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_old_password_value)).setText(TestSupport.PASSWORD);
        ((EditText) dialog.findViewById(R.id.user_new_password_value)).setText("Autumn#2025");
        ((EditText) dialog.findViewById(R.id.user_repassword_value)).setText("Autumn#2025");
        dialog.findViewById(R.id.saveButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> account.getString(R.string.pswd_chngd_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The saved user info is the app's local copy, and its index 1 now holds the new password.
        MCController controller = MCController.getInstance();
        assertEquals("Autumn#2025", controller.getSavedUserInfo()[1]);

        // With the old password, authenticateUser returns 0 and sets the invalid-credentials
        // reason. With the new one it returns the licence-missing code instead, so the credentials
        // passed.
        assertEquals(0, controller.authenticateUser("jdoe", TestSupport.PASSWORD, true, 0, 0));
        assertEquals("Invalid user name or password", controller.getAuthFailureReason());
        assertEquals(MCLicenseManager.ANDROID_LICENSE_NOT_AVAILABLE,
                controller.authenticateUser("jdoe", "Autumn#2025", true, 0, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsTheChosenSettingBesideTheList() throws Exception {
        Activity settings = openSettings(server);
        assertEquals(MCTSettingsContainer.class, settings.getClass());
        assertTrue(TestSupport.texts(settings).contains(settings.getString(R.string.my_account)));

        // On the tablet, choose returns the settings activity itself: the sound settings open
        // beside the list, not as a new screen.
        assertEquals(settings, choose(settings, R.string.lbl_sound_settings));
        ((CheckBox) settings.findViewById(R.id.sms_toggle)).performClick();
        ((Toolbar) settings.findViewById(R.id.secondary_toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        assertTrue(TestSupport.idleUntil(() -> settings.getString(R.string.notification_setting_saved)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Toggling sms_toggle and saving stores sms_alert 0 on the server, and the container stays
        // open after the save.
        assertEquals(0, server.find("sound-settings", "user-name", "jdoe").get("sms_alert").getAsInt());
        assertFalse(settings.isFinishing());
    }
}
