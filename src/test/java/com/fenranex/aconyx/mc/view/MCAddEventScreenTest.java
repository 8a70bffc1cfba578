/*
 * Drives MCAddEventScreen and its tablet containers through their widgets, as a user would. The
 * toolbar's done action checks and submits the meeting. The repeat row opens a dialog with
 * interval, until and weekday controls, and invitees arrive by local broadcast. Submitted meetings
 * are read back from the server's meetings list, and the reminder alarm is delivered by hand to
 * MeetingAlertReceiver. Each test signs in as jdoe first, and the phone-screen tests take the
 * screen that actionAddMeetings starts from TestSupport.follow(null).
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MeetingAlertReceiver;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.MCContactFilterSetting;
import com.fenranex.aconyx.mc.view.tablet.MCTAddEventContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTAddInviteesContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/** Scheduling a meeting. */
public class MCAddEventScreenTest extends StandInTest {

    /** A meeting without a title, then one starting earlier today, is refused and nothing is sent. */
    @Test
    public void refusesMissingTitleAndPastStart() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCAddEventScreen.actionAddMeetings(RuntimeEnvironment.getApplication(), null, false);
        MCAddEventScreen screen = (MCAddEventScreen) TestSupport.follow(null);
        Toolbar toolbar = screen.findViewById(R.id.secondary_toolbar);
        // With the title empty, done is refused with a toast.
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        assertEquals("Please enter a title for the meeting.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.title)).setText("Ward round");
        screen.findViewById(R.id.txt_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime(0, 0) sets midnight, which has already passed whenever the test runs, so the
        // start lies in the past.
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        assertEquals("The start time has already passed.", ShadowToast.getTextOfLatestToast());
        // Idling lets any posted send run, so an empty meetings list shows that nothing went out.
        TestSupport.idle();
        assertTrue(!screen.isFinishing() && server.list("meetings").size() == 0);
    }

    /**
     * A daily meeting scheduled with an invitee from the directory is stored on the server, ending
     * after it starts; its reminder shows a notification.
     */

    @Test
    public void schedulesWithAnInviteeFromTheDirectory() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCAddEventScreen.actionAddMeetings(RuntimeEnvironment.getApplication(), null, false);
        MCAddEventScreen screen = (MCAddEventScreen) TestSupport.follow(null);
        ((EditText) screen.findViewById(R.id.title)).setText("Ward round");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Picking tomorrow keeps the start in the future whatever the clock says.
        screen.onDateSelected(tomorrow);
        screen.findViewById(R.id.txt_repeat).performClick();
        Dialog repeat = ShadowDialog.getLatestDialog();
        ((Spinner) repeat.findViewById(R.id.repeat_interval)).setSelection(1);
        // Idling lets the spinner's selection listener update the dialog before Done.
        TestSupport.idle();
        repeat.findViewById(R.id.done).performClick();
        // The directory's pick comes back as MCAllContact sends it.
        ArrayList<Address> picked = new ArrayList<Address>();
        picked.add(new Address("asmith@demo", "Dr.", "Alan", "Smith"));
        // The action meeting_contact_name_from_list and the addressList extra carry one Address,
        // for asmith@demo.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("meeting_contact_name_from_list").putParcelableArrayListExtra("addressList", picked));
        TestSupport.idle();

        ((Toolbar) screen.findViewById(R.id.secondary_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // Waits up to 5 seconds for the screen to finish before reading the server.
        assertTrue(TestSupport.idleUntil(screen::isFinishing, 5000));
        assertEquals(1, server.list("meetings").size());
        JsonObject meeting = server.list("meetings").get(0).getAsJsonObject();
        assertEquals("Ward round", meeting.get("title").getAsString());
        assertEquals("asmith@demo", meeting.getAsJsonArray("umc-participants").get(0).getAsString());
        assertEquals("D", meeting.get("pattern").getAsString());
        // recur-end is compared as a yyyy-MM-dd string, in which string order matches date order,
        // so it must fall after tomorrow.
        String start = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        assertTrue(meeting.get("recur-end").getAsString().compareTo(start) > 0);
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the next scheduled alarm's PendingIntent is the reminder; it is
        // delivered by hand in place of the alarm going off.
        Intent reminder = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new MeetingAlertReceiver().onReceive(screen, reminder);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's text must include the meeting title.
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("Ward round"));
    }

    /**
     * Turned, the tablet screens keep what they show: the title typed for the meeting, and one
     * invitee list, or the open filter, whose Done brings the list back.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletScreensKeepTheirPanesWhenTurned() throws Exception {
        TestSupport.signIn(server, "jdoe");
        ActivityController<MCTAddEventContainer> event = Robolectric.buildActivity(MCTAddEventContainer.class).setup();
        ((EditText) event.get().findViewById(R.id.title)).setText("Ward round");
        // recreate saves instance state, destroys the activity and builds it again, so the title
        // surviving shows that it was saved.
        event.recreate();
        assertEquals("Ward round", ((EditText) event.get().findViewById(R.id.title)).getText().toString());

        ActivityController<MCTAddInviteesContainer> invitees = Robolectric.buildActivity(MCTAddInviteesContainer.class).setup();
        invitees.recreate();
        // Exactly one ContactListFragment after the rebuild, so recreation adds no second list.
        assertEquals(1, invitees.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactListFragment).count());
        // The right-most header button puts the filter into frag_contact_list.
        invitees.get().OnHeaderButtonTapped(R.id.ic_tablet_header_right_most);
        TestSupport.idle();
        invitees.recreate();
        MCContactFilterSetting filter = (MCContactFilterSetting) invitees.get().getSupportFragmentManager()
                .findFragmentById(R.id.frag_contact_list);
        // Done on the rebuilt filter must bring a ContactListFragment back into the same
        // container.
        filter.getView().findViewById(R.id.contact_filter_done).performClick();
        assertTrue(TestSupport.idleUntil(() -> invitees.get().getSupportFragmentManager()
                .findFragmentById(R.id.frag_contact_list) instanceof ContactListFragment, 5000));
    }

    /** A new meeting's repeat dialog, open and set to weekly; returns the add-event screen. */
    private MCAddEventScreen weeklyRepeat() throws Exception {
        // Interval position 3 is weekly here; the dialog stays open for the caller to read from
        // ShadowDialog.
        TestSupport.signIn(server, "jdoe");
        MCAddEventScreen.actionAddMeetings(RuntimeEnvironment.getApplication(), null, false);
        MCAddEventScreen screen = (MCAddEventScreen) TestSupport.follow(null);
        screen.findViewById(R.id.txt_repeat).performClick();
        // Idling lets the repeat dialog show before its spinner is changed.
        TestSupport.idle();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.repeat_interval)).setSelection(3);
        TestSupport.idle();
        return screen;
    }

    /** The repeat dialog shows the days for weekly, and Done with an over-long count closes it. */
    @Test
    public void repeatDialogShowsWeekDaysAndTakesAnOverlongCount() throws Exception {
        weeklyRepeat();
        Dialog repeat = ShadowDialog.getLatestDialog();
        ((Spinner) repeat.findViewById(R.id.spinner_repeat_until)).setSelection(1);
        TestSupport.idle();
        // The mon_thu view is visible once weekly is chosen.
        assertEquals(View.VISIBLE, repeat.findViewById(R.id.mon_thu).getVisibility());
        ((EditText) repeat.findViewById(R.id.until_events_number)).setText("99999999999");
        repeat.findViewById(R.id.done).performClick();
        assertTrue(!repeat.isShowing());
    }

    /** A weekly repeat opened again shows the days chosen before. */
    @Test
    public void repeatDialogOpenedAgainKeepsTheWeekDays() throws Exception {
        MCAddEventScreen screen = weeklyRepeat();
        Dialog repeat = ShadowDialog.getLatestDialog();
        // Monday is checked and Done pressed, so the choice is held before the dialog is opened
        // again.
        repeat.findViewById(R.id.mon).performClick();
        repeat.findViewById(R.id.done).performClick();
        screen.findViewById(R.id.txt_repeat).performClick();
        TestSupport.idle();
        // Once the dialog is reopened, the latest dialog's Monday toggle must still be checked.
        assertTrue(((ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.mon)).isChecked());
    }
}
