/*
 * Covers on-call shifts: the switch request jdoe sends for shift OC-1 to asmith@demo, and asmith's
 * accept or decline on the pending screen. On a tablet layout it also covers the month calendar
 * and notification taps. A request is made by one user and answered by another, so the switch
 * tests sign in twice through TestSupport, once as each user. The server's oncall-schedules and
 * switch-requests records are read back to see the effect, with waits of up to ten seconds while
 * the screens load. The tablet tests use the sw600dp-land qualifier so the container and calendar
 * grid layouts are used.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.OnCallPendingFragment;
import com.fenranex.aconyx.mc.view.helper.OnCallCalendarGridAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTOnCallContainer;
import com.google.gson.JsonObject;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.StandInServer;

/** The day's shifts, a switch request sent to another user, who accepts or declines it. */
public class MCOnCallTest extends StandInTest {

    @Test
    public void switchRequestIsAcceptedByTheOtherUser() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The left menu starts it from the screen in front.
        MCOnCall.actionOnCall(Robolectric.setupActivity(Activity.class), "test");
        // The launcher was given a plain activity, so the on-call screen is the next one started.
        Activity onCall = TestSupport.next();
        ListView shifts = onCall.findViewById(android.R.id.list);
        // The shift name appears once the day's shifts have loaded into the list.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(onCall).contains("Cardiology night"), 10000));

        // Switch: the contact list opens to pick whom to ask; the pick comes back as its broadcast.
        TextView option = shifts.getChildAt(0).findViewById(R.id.oncall_switch_option);
        // Before any request is made, the first row's option shows the switch label.
        assertEquals(onCall.getString(R.string.lbl_switch), option.getText().toString());
        option.performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MCAllContact.class.getName(), pick.getComponent().getClassName());
        // Plays back the contact list's answer: the chosen recipient, plus the shift id copied
        // from the picker's intent so the answer is tied to the same shift.
        LocalBroadcastManager.getInstance(onCall).sendBroadcast(new Intent("occontact_name_from_list")
                .putExtra("recipient_id", "asmith@demo").putExtra("oc_schedule_id", pick.getStringExtra("oc_schedule_id")));
        // The row's option changes to the pending label once the request has been sent.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(onCall).contains(onCall.getString(R.string.lbl_switch_pending)), 10000));

        // The other user finds the request among the received ones and accepts it.
        TestSupport.signIn(server, "asmith");
        // Opens the pending screen as asmith, the user who now has the request to answer.
        MCOnCallPending.actionOCPending(RuntimeEnvironment.getApplication(), "test", 3);
        Activity pending = TestSupport.next();
        // The request is listed under the requester's name, in last, first, title order.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(pending).contains("Doe, Jane, Dr."), 10000));
        assertTrue(TestSupport.texts(pending).contains("Cardiology night"));
        ListView requests = pending.findViewById(android.R.id.list);
        requests.getChildAt(0).findViewById(R.id.oncall_accept).performClick();
        // The wait below reads this same record object again, so it sees the server's change to
        // user-name on this object.
        JsonObject shift = server.find("oncall-schedules", "schedule-id", "OC-1");
        assertTrue(TestSupport.idleUntil(() -> "asmith".equals(StandInServer.str(shift, "user-name")), 10000));
        JsonObject request = server.list("switch-requests").get(0).getAsJsonObject();
        // An accepted request ends with status 1; the declined case below ends with 2.
        assertEquals(1, request.get("status").getAsInt());
    }

    /** Declined on the pending screen, the request is answered 2 and leaves the list; the shift stays. */
    @Test
    public void switchRequestIsDeclinedByTheOtherUser() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // Makes the request straight through the controller, skipping the contact pick that the
        // first test walks through.
        assertEquals("success", MCController.getInstance().switchScheduleRequest("OC-1", "asmith@demo"));

        TestSupport.signIn(server, "asmith");
        MCOnCallPending.actionOCPending(RuntimeEnvironment.getApplication(), "test", 3);
        Activity pending = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(pending).contains("Doe, Jane, Dr."), 10000));
        ListView requests = pending.findViewById(android.R.id.list);
        requests.getChildAt(0).findViewById(R.id.oncall_decline).performClick();
        JsonObject request = server.list("switch-requests").get(0).getAsJsonObject();
        assertTrue(TestSupport.idleUntil(() -> request.get("status").getAsInt() == 2, 10000));
        // Declining leaves the shift with its first owner.
        assertEquals("jdoe", StandInServer.str(server.find("oncall-schedules", "schedule-id", "OC-1"), "user-name"));
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast(pending.getString(R.string.oc_switch_declined)), 5000));
        // the list shown again has no request left, so the screen closes
        assertEquals(0, MobileCare.getMCStorage().getPendingSchedulesCount());
        // The screen closes because the reloaded pending list was empty.
        assertTrue(pending.isFinishing());
    }

    /** Tablet calendar: month after month, every day of the month is drawn, also in day cells reused from a neighbouring month's hidden days. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void calendarDrawsEveryDayOfEachMonth() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCOnCall.actionOnCall(Robolectric.setupActivity(Activity.class), "test");
        Activity onCall = TestSupport.next();
        // The grid of day cells, which can also hold days from the months on either side of the
        // one shown.
        GridView days = onCall.findViewById(R.id.calender_day_grid);
        // Tracks which month the screen should be showing, starting from the current one.
        Calendar month = Calendar.getInstance();
        for (int i = 0; i < 12; i++) {
            onCall.findViewById(R.id.calender_next_month).performClick();
            // Pinning the day to the 1st before adding a month keeps the tracked month exactly one
            // ahead per click, whatever today's date is.
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, 1);
            // The condition never turns true, so this simply idles the full 200 ms to let the grid
            // redraw for the new month.
            TestSupport.idleUntil(() -> false, 200);
            for (int c = 0; c < days.getChildCount(); c++) {
                // The grid's child c sits at adapter position first-visible plus c, so this reads
                // the date that cell is drawn for.
                DateTime day = ((OnCallCalendarGridAdapter) days.getAdapter()).getDatetimeList().get(days.getFirstVisiblePosition() + c);
                // Calendar counts months from 0 and DateTime counts them from 1, so for March the
                // check compares 3 with 2 + 1. A cell must be visible exactly when its date lies
                // in the month shown, including cells reused from a neighbouring month.
                assertEquals(day.toString(), day.getMonth() == month.get(Calendar.MONTH) + 1,
                        days.getChildAt(c).getVisibility() == View.VISIBLE);
            }
        }
    }

    /** Tablet: notification taps reach the running screen: pending requests, then a shift's answer. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletNotificationTapsReachTheRunningScreen() throws Exception {
        TestSupport.signIn(server, "jdoe");
        assertEquals("success", MCController.getInstance().switchScheduleRequest("OC-1", "asmith@demo"));
        TestSupport.signIn(server, "asmith");
        // Loads asmith's incoming switch requests through the controller before the tap is
        // delivered.
        MCController.getInstance().getIncomingSwitchSchedule(false);
        // Builds the intent that a notification tap on the pending requests carries.
        Intent pendingTap = MCTOnCallContainer.actionOCPendingFromNotification(RuntimeEnvironment.getApplication(), 0);
        ActivityController<MCTOnCallContainer> screen = Robolectric.buildActivity(MCTOnCallContainer.class).setup();
        // The container is already running when the tap arrives, so the tap goes through
        // onNewIntent rather than onCreate.
        screen.newIntent(pendingTap);
        TestSupport.idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.frag_on_call_list)
                instanceof OnCallPendingFragment);

        // This time the container is started by the tap itself.
        ActivityController<MCTOnCallContainer> pending = Robolectric.buildActivity(MCTOnCallContainer.class, pendingTap).setup();
        // A later intent carrying only a shift start time is delivered to it, and the list pane
        // must still show the pending fragment afterwards.
        pending.newIntent(new Intent().putExtra("oc_schedule_start", "1700000000000"));
        TestSupport.idle();
        assertTrue(pending.get().getSupportFragmentManager().findFragmentById(R.id.frag_on_call_list)
                instanceof OnCallPendingFragment);
    }
}
