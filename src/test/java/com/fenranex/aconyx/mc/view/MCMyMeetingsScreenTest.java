/*
 * Checks the meetings dashboard. A meeting is scheduled through MCController for tomorrow, the
 * dashboard opens through its launcher, and the day is picked by calling onDateSelected directly,
 * as the calendar would. The first test then opens the listed meeting and deletes it through its
 * confirm dialog. It reads the server's meetings and messages to see the removal and the
 * cancellation notice. The second test schedules a further meeting after the day has loaded and
 * fires the contact status refresh, then expects the picked day to be reloaded.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import standin.StandInServer;

/** The meetings dashboard lists the server's meetings for a day picked on the calendar; one is deleted. */
public class MCMyMeetingsScreenTest extends StandInTest {

    /** Schedules a meeting of the signed-in user with Alan Smith tomorrow at the given time; returns tomorrow. */
    public static Calendar scheduleTomorrow(String title, String time) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Start and end share this yyyy-MM-dd date, so the meeting runs from the given time to the
        // fixed end of 11:30 AM on the same day.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        ArrayList<String> noEmail = new ArrayList<String>();
        noEmail.add("");
        // The only invitee is asmith@demo, and the meeting uses the device's default time zone, so
        // it falls on the calendar day held by the returned Calendar.
        MCController.getInstance().scheduleConference(title, "", date, time, date, "11:30 AM",
                TimeZone.getDefault().getID(), new ArrayList<String>(Arrays.asList("asmith@demo")), noEmail, 15, "Audio Only",
                "Last Participant Disconnect", null, null, 0);
        return day;
    }

    @Test
    public void listsTheDayPickedAndDeletesAMeeting() throws Exception {
        MCAllContactTest.signInAndSync(server);
        Calendar tomorrow = scheduleTomorrow("Budget review", "10:00 AM");
        MCMyMeetingsScreen.actionMyMeetings(RuntimeEnvironment.getApplication());
        MCMyMeetingsScreen screen = (MCMyMeetingsScreen) TestSupport.follow(null);
        // Tomorrow already has a meeting, yet nothing is listed until that day is picked.
        assertTrue(TestSupport.texts(screen).contains("No events"));

        screen.onDateSelected(tomorrow);
        TestSupport.idle();
        assertTrue(TestSupport.texts(screen).contains("Budget review"));
        assertTrue(TestSupport.texts(screen).contains("Organized by me"));
        // The permanent conference room is fetched once the dashboard list has come.
        assertTrue(TestSupport.idleUntil(() -> MCController.getInstance().getPCRDetails() != null, 3000));

        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Asks the adapter for a fresh view of row 0 instead of a child of the list, then clicks
        // it to open that meeting.
        list.getAdapter().getView(0, null, list).performClick();
        Activity event = TestSupport.follow(screen);
        assertEquals(MCAddEventScreen.class, event.getClass());
        event.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the event screen to finish gives the delete time to reach the server before
        // its meetings are counted.
        assertTrue(TestSupport.idleUntil(event::isFinishing, 3000));
        assertEquals(0, server.list("meetings").size());
        // the invited user is told of the cancellation
        assertTrue(TestSupport.idleUntil(() -> server.list("messages").size() == 4, 3000));
        // Index 3 is the last of the four messages counted above, and it holds the cancellation
        // notice.
        JsonObject notice = server.list("messages").get(3).getAsJsonObject();
        assertTrue(StandInServer.str(notice, "message").startsWith("This meeting has been cancelled."));
        assertEquals("asmith@demo", StandInServer.str(notice.getAsJsonArray("recipients").get(0).getAsJsonObject(), "to-user-id"));
    }

    /** The auto-refresh reloads the day picked on the calendar, so a meeting added there meanwhile shows up. */
    @Test
    public void autoRefreshReloadsTheDayPicked() throws Exception {
        MCAllContactTest.signInAndSync(server);
        Calendar tomorrow = scheduleTomorrow("Budget review", "10:00 AM");
        MCMyMeetingsScreen.actionMyMeetings(RuntimeEnvironment.getApplication());
        MCMyMeetingsScreen screen = (MCMyMeetingsScreen) TestSupport.follow(null);
        screen.onDateSelected(tomorrow);
        TestSupport.idle();
        assertTrue(TestSupport.texts(screen).contains("Budget review"));

        // This meeting is added on the server after the day was loaded, so only a reload of that
        // day can show it.
        scheduleTomorrow("Ward round", "09:00 AM");
        // Fires the refresh notification that the dashboard's auto-refresh reacts to, so the
        // reload runs now.
        MCController.getInstance().notifyContactStatusRefreshed();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Ward round"), 5000));
        // The reload replaces the day's list, and the earlier meeting must still be in it.
        assertTrue(TestSupport.texts(screen).contains("Budget review"));
    }
}
