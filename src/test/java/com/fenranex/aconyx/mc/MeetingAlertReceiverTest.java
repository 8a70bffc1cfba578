/*
 * Tests meeting reminders end to end: a signed-in user schedules a meeting for tomorrow, dashboard
 * fetches store it, and the boot receiver rebuilds its alarm from storage. The alarm's saved
 * intent is then delivered twice to the alert receiver, first while the meeting is stored and then
 * after deleting it. The fetches must come before the boot broadcast, since the alarm is built
 * from what they stored.
 */
package com.fenranex.aconyx.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreenTest;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;

/** Meeting reminders: set again after a reboot from the stored meetings, shown only while the meeting is stored. */
public class MeetingAlertReceiverTest extends StandInTest {

    @Test
    public void bootSetsTheReminderAndItNotifiesWhileTheMeetingIsStored() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Calendar day = MCMyMeetingsScreenTest.scheduleTomorrow("Budget review", "10:00 AM");
        // The dashboard takes dates as yyyy-MM-dd and spans the whole day, 12:00 AM to 11:59 PM.
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        ArrayList<MyMeeting> stored = MCController.getInstance().fetchMeetingsListFromDashboard(date, "12:00 AM",
                date, "11:59 PM");
        long start = stored.get(0).getStartTime();
        // today's dashboard, fetched after, keeps tomorrow's meeting stored
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        MCController.getInstance().fetchMeetingsListFromDashboard(today, "12:00 AM", today, "11:59 PM");

        Application app = RuntimeEnvironment.getApplication();
        new SetMeetingAlertOnBooting().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The reminder is set 15 minutes ahead: 15 * 60 * 1000 = 900000 ms before the meeting's
        // start time.
        assertEquals(start - 15 * 60 * 1000, alarm.triggerAtTime);

        // Replaying the alarm's saved intent stands in for the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new MeetingAlertReceiver().onReceive(app, fired);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(shown).getContentText().toString().contains("Budget review"));

        // Cleared so that the final count sees only the second delivery.
        notifications.cancelAll();
        // Removes the stored row by conference id and start time, so the receiver finds no
        // meeting.
        MobileCare.getMCStorage().deleteMeeting(stored.get(0).getConferenceId(), start);
        new MeetingAlertReceiver().onReceive(app, fired);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
