/*
 * Drives the app's push handling under Robolectric. Each test builds a push with push(), hands it
 * to a freshly set-up FCMIntentService or sends Pushy's broadcast, then waits with TestSupport. It
 * stops waiting once notifications, local storage, preferences, scheduled alarms or records on the
 * inherited server show the effect. setUp signs the user in before each test, so pushes naming
 * that user are acted on. State shared between steps lives in storage, preferences and the server,
 * never in the service object, which push() recreates on every call.
 */
package com.fenranex.aconyx.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.service.ChatHeadService;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Pushes handed to the app's FCM service (or Pushy's receiver) as the platform hands them. */
public class FCMIntentServiceTest extends StandInTest {

    /**
     * Both fields are reassigned in setUp before every test, so no test sees another's
     * notification manager.
     */
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Signs in the same user that the pushes below name in "userName"; a push naming anyone
        // else is expected to be ignored.
        TestSupport.signIn(server, "jdoe");
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. Each call sets up a new service instance and delivers the message
     * synchronously to onMessageReceived.
     */
    private static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push@fcm");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(FCMIntentService.class).onMessageReceived(message.build());
    }

    /**
     * Returns null when nothing has been posted under that id, which the assertNull checks rely
     * on.
     */
    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void newMessagePushFetchesTheMessageAndNotifies() throws Exception {
        // The push carries only a message id; the text asserted below must come from the server
        // fetch the service starts, not from the push data.
        push("messageType", "receive-pager", "messageID", "M-seed-2", "userName", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> notification(MCController.MESSAGE_NOTIFICATION_ID) != null, 10000));
        assertEquals("Reviewed: no acute findings.",
                shadowOf(notification(MCController.MESSAGE_NOTIFICATION_ID)).getContentText().toString());
        // The seeded message belongs to thread "T-seed-1", so one stored conversation there proves
        // the fetched message was saved, not just shown.
        assertEquals(1, MobileCare.getMCStorage().getThreadConversations("T-seed-1").size());
    }

    @Test
    public void pushForAnotherUserOrWithoutUserIsIgnored() throws Exception {
        push("messageType", "receive-pager", "messageID", "M-seed-2", "userName", "asmith");
        // The second push has no "userName" at all; both must leave nothing behind, as the
        // assertions after idling show.
        push("messageType", "receive-pager", "messageID", "M-seed-2");
        TestSupport.idle();
        assertNull(notification(MCController.MESSAGE_NOTIFICATION_ID));
        assertEquals(0, MobileCare.getMCStorage().getThreadConversations("T-seed-1").size());
    }

    @Test
    public void alertPushFetchesThatAlertNotifiesAndArmsReminders() throws Exception {
        // Read before the push so each alarm's trigger time minus this value gives its delay. An
        // alarm due 2 min 3 s later gives 123000 / 60000 = 2 by integer division.
        long now = SystemClock.elapsedRealtime();
        push("messageType", "get_alerts_response", "messageID", "AL-1", "userName", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> notification(MCConstants.ALERT_NOTFICATION_ID) != null, 10000));
        assertEquals("Potassium 6.1 mmol/L", shadowOf(notification(MCConstants.ALERT_NOTFICATION_ID)).getContentText().toString());
        assertEquals("Robert", MobileCare.getMCStorage().getPatientAlerts("P100").get(0).getPatient().getFirstName());
        assertEquals(1, MobileCare.getMCStorage().getPatientAlerts("P100").size());
        // Only the alert named in the push is marked delivered on the server; the other seeded
        // alert keeps its status, so the fetch is per alert id.
        assertEquals("DELIVERED", StandInServer.str(server.find("alerts", "alert_id", "AL-1"), "status"));
        assertEquals("TO_BE_DELIVERED", StandInServer.str(server.find("alerts", "alert_id", "AL-2"), "status"));

        // Six reminders, one a minute (the user's alert interval 0), armed on the fetching thread after
        // the notification and its tone; one going off alerts the user.
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The result is not asserted here; if fewer than six alarms appear, the sorted-minutes
        // comparison below fails instead.
        TestSupport.idleUntil(() -> alarmManager.getScheduledAlarms().size() == 6, 10000);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            minutes.add((alarm.triggerAtTime - now) / 60000);
        }
        // Sorting makes the check independent of the order in which the shadow returns scheduled
        // alarms.
        Collections.sort(minutes);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), minutes);
        // Only the first alarm's saved intent is inspected; the test takes it as representative of
        // all six.
        Intent reminder = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(MessageReminderReceiver.class.getName(), reminder.getComponent().getClassName());
        // Turning vibration on before firing the reminder is what lets the vibrator assertion
        // observe the alert.
        MobileCare.getAppUser().setIsVibrate(true);
        new MessageReminderReceiver().onReceive(app, reminder);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Without Play services the push comes as Pushy's broadcast, handled alike; one without a
        // type is dropped with nothing left uncaught, and the next is still handled.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        // Collects exceptions thrown on any thread during the broadcasts, since a crash on a
        // background thread would not otherwise fail this test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // This first broadcast has no "messageType" and must be dropped; the next one checks
            // that handling still works afterwards.
            app.sendBroadcast(new Intent("pushy.me").setPackage(app.getPackageName()).putExtra("userName", "jdoe"));
            app.sendBroadcast(new Intent("pushy.me").setPackage(app.getPackageName())
                    .putExtra("messageType", "get_alerts_response").putExtra("messageID", "AL-2").putExtra("userName", "jdoe"));
            // Waits for the text to change to the second alert's text, which proves the broadcast
            // after the typeless one was handled.
            assertTrue(TestSupport.idleUntil(() -> "Heart rate 128 bpm".equals(
                    shadowOf(notification(MCConstants.ALERT_NOTFICATION_ID)).getContentText().toString()), 10000));
        } finally {
            // Cleared in finally so exceptions from later tests are not routed into this list even
            // if an assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void logOutPushEndsTheSession() throws Exception {
        // The device name arrives URL-encoded; the notification check below expects it decoded,
        // with "%20" shown as a space.
        push("messageType", "log-out", "deviceName", "Ward%20Tablet", "userName", "jdoe");
        // Checked straight after the push with no idling, so the log-out must take effect within
        // onMessageReceived itself.
        assertFalse(MCController.getInstance().getAuthenticationStatus());
        assertTrue(shadowOf(notification(10)).getContentText().toString().contains("Ward Tablet"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MCAuthenticate.class.getName(), next.getComponent().getClassName());
    }

    /**
     * After a remote wipe the stored user id is empty and the session is off. The server must also
     * have recorded a wiped-device entry naming the user, and the app must restart at the activity
     * selector.
     */
    @Test
    public void remoteWipePushAcknowledgesAndClearsTheUser() throws Exception {
        push("messageType", "remote-wipe", "userName", "jdoe");
        assertTrue(TextUtils.isEmpty(MobileCare.getAppUser().getUserId()));
        assertFalse(MCController.getInstance().getAuthenticationStatus());
        assertEquals("jdoe", StandInServer.str(server.list("wiped-devices").get(0).getAsJsonObject(), "user-name"));
        assertEquals(MCActivitySelector.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A notice push without "noticeContent" posts nothing under id 8. Only the complete one posts
     * its type as title and its content as text, and stores the content in preferences.
     */
    @Test
    public void activityNoticeNeedsTypeAndContent() throws Exception {
        push("messageType", "activity-notice", "noticeType", "Maintenance", "userName", "jdoe");
        assertNull(notification(8));
        push("messageType", "activity-notice", "noticeType", "Maintenance", "noticeContent", "Downtime at 22:00",
                "userName", "jdoe");
        assertEquals("Maintenance", shadowOf(notification(8)).getContentTitle().toString());
        assertEquals("Downtime at 22:00", shadowOf(notification(8)).getContentText().toString());
        assertEquals("Downtime at 22:00", PreferenceAdapter.getInstance(app).getPreferences()
                .getString(MCController.PREF_KEY_NOTICE_CONTENT, null));
    }

    @Test
    public void switchRequestPushStoresThePendingRequest() throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("schedule-id", "OC-2");
        request.addProperty("from", "asmith");
        request.addProperty("to", "jdoe");
        request.addProperty("status", 0);
        // The pending request is added to the server before the push, because the push only names
        // the schedule and the service fetches the request details from the server.
        server.list("switch-requests").add(request);
        push("messageType", "switch-schedule-request", "scheduleId", "OC-2", "requestSender", "Alan Smith",
                "userName", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> notification(MCConstants.ONCALL_PENDING_NOTIFICATION_ID) != null, 10000));
        assertEquals(1, MobileCare.getMCStorage().getPendingSchedulesCount());
        // The stored sender id carries the suffix shown, although the server record holds the
        // plain user name.
        assertEquals("asmith@demo", MobileCare.getMCStorage().getOnCallPendingSchedules().get(0).getUserDetails().getUserId());
    }

    @Test
    public void patientLinkPushShowsThePatientDuringTheCallAndATapOpensTheChart() throws Exception {
        // Permissions, overlay rights and the chat head binding must be in place before the push,
        // or the call cannot show the patient.
        allowPatientLinkChatHead();
        push("messageType", "native-dialer-patient-link", "patient-id-link", "P100", "userName", "jdoe");
        TestSupport.idle();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The link push shows nothing by itself; the call must go ringing and then off-hook before
        // notification 7 is expected.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");
        TestSupport.idle();
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550199");
        assertTrue(TestSupport.idleUntil(() -> notification(7) != null, 10000));

        // The tap intent is read from the notification's pending intent and delivered by hand, as
        // the platform would on a tap.
        Intent tap = shadowOf(notification(7).contentIntent).getSavedIntent();
        assertEquals(PatientLinkReceiver.class.getName(), tap.getComponent().getClassName());
        new PatientLinkReceiver().onReceive(app, tap);
        // Handling the tap must cancel the patient notification and start the chart with the
        // linked patient's id.
        assertNull(notification(7));
        Intent chart = shadowOf(app).getNextStartedActivity();
        assertEquals(MCPatientHomeScreen.class.getName(), chart.getComponent().getClassName());
        assertEquals("P100", chart.getStringExtra("patient_id"));
    }

    /** A call answered while the patient's details are still on their way goes on; they show once they come. */
    @Test
    public void patientLinkCallAnsweredBeforeTheDetailsComeIsNotHeldUp() throws Exception {
        allowPatientLinkChatHead();
        CountDownLatch reply = new CountDownLatch(1);
        // Holds the patient detail reply on the server thread until the latch is released, up to
        // five seconds, to simulate slow details.
        server.on("patient-detail-request", (req, s) -> {
            reply.await(5, TimeUnit.SECONDS);
            JsonObject body = StandInServer.success();
            body.add("patient-detail", new JsonObject());
            return s.reply(req, "patient-detail-response", body);
        });
        push("messageType", "native-dialer-patient-link", "patient-id-link", "P100", "userName", "jdoe");
        TestSupport.idle();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550199");
        // Checked while the server still holds its reply: no notification yet, and the call-state
        // changes above returned without waiting for the details.
        assertNull(notification(7));
        // Releasing the held reply lets the details arrive; the notification is then expected
        // without any further call-state change.
        reply.countDown();
        assertTrue(TestSupport.idleUntil(() -> notification(7) != null, 10000));
    }

    /** Phone state and overlays are allowed, and the chat head the call shows binds as the platform binds it. */
    private void allowPatientLinkChatHead() {
        TestSupport.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        ChatHeadService chatHead = Robolectric.setupService(ChatHeadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatHeadService.class),
                chatHead.onBind(new Intent(app, ChatHeadService.class)));
    }

    @Test
    public void newTokenIsRegisteredWithTheServerForTheUser() throws Exception {
        // The token passed here is not the one asserted below; the test expects the registration
        // to send the token FirebaseMessaging reports.
        Robolectric.setupService(FCMIntentService.class).onNewToken("issued");
        assertTrue(TestSupport.idleUntil(() -> server.list("devices").size() == 1, 10000));
        JsonObject device = server.list("devices").get(0).getAsJsonObject();
        assertEquals("jdoe", StandInServer.str(device, "user-name"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), StandInServer.str(device, "device-identifier"));
        assertEquals("FCM", StandInServer.str(device, "gcm_type"));
    }

    @Test
    public void switchAnswerPushSaysAcceptedOrDeclinedAndOpensTheShiftsDay() throws Exception {
        push("messageType", "switch-request-status", "schId", "OC-1", "resFrom", "Alan Smith", "status", "Accepted",
                "schStart", "1700000000000", "userName", "jdoe");
        // Kept in a local so the lambdas below can use the short name; both pushes post under this
        // one id.
        int id = MCConstants.ONCALL_RECEIVED_NOTIFICATION_ID;
        assertTrue(TestSupport.idleUntil(() -> notification(id) != null, 10000));
        assertEquals("Alan Smith accepted your switch request", shadowOf(notification(id)).getContentText().toString());
        // The shift start from "schStart" must reach the tap intent unchanged, as a string extra.
        assertEquals("1700000000000", shadowOf(notification(id).contentIntent).getSavedIntent()
                .getStringExtra("oc_schedule_start"));
        // A second answer for the same schedule replaces the text under the same id. The test
        // expects status "2" to read as declined, just as "Accepted" read as accepted.
        push("messageType", "switch-request-status", "schId", "OC-1", "resFrom", "Alan Smith", "status", "2",
                "userName", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> shadowOf(notification(id)).getContentText().toString()
                .equals("Alan Smith declined your switch request"), 10000));
    }

    /** A read report push fetches the recipients' reports of the sent message and keeps them on it. */
    @Test
    public void readReportPushUpdatesTheSentMessage() throws Exception {
        // The first recipient of the seeded sent message is edited in place on the server, so
        // later fetches see each status change.
        JsonObject asmith = server.find("messages", "pager-id", "M-seed-1").getAsJsonArray("recipients").get(0).getAsJsonObject();
        asmith.addProperty("status", "DELIVERED");
        MCController.getInstance().fetchThreadConversations("T-seed-1", 1);
        MCStorage storage = MobileCare.getMCStorage();
        // After the fetch with a DELIVERED recipient, the stored response status is 1; the read
        // report must later raise it to 4.
        assertEquals(1, storage.getMessageDetails("M-seed-1").getResponseStatus());
        asmith.addProperty("status", "READ");
        push("messageType", "pager-read-report", "messageID", "M-seed-1", "userName", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> reports("M-seed-1").size() == 1, 10000));
        assertEquals("asmith@demo", reports("M-seed-1").get(0).getRecipient());
        assertEquals("4", reports("M-seed-1").get(0).getMessageStatus());
        // The result is not asserted; a storage error counts as not yet, so polling continues, and
        // the assertion after the loop does the real check.
        TestSupport.idleUntil(() -> {
            try {
                return storage.getMessageDetails("M-seed-1").getResponseStatus() == 4;
            } catch (UnavailableStorageException e) {
                return false;
            }
        }, 10000);
        assertEquals(4, storage.getMessageDetails("M-seed-1").getResponseStatus());
    }

    /**
     * Wraps the checked storage exception so the lookup can be called inside the lambdas passed to
     * idleUntil.
     */
    private static List<MessageStatusReport> reports(String messageId) {
        try {
            return MobileCare.getMCStorage().fetchMessageReports(messageId);
        } catch (UnavailableStorageException e) {
            throw new IllegalStateException(e);
        }
    }
}
