/*
 * Runs MyMeetingsAdapter, a singleton tied to one server address and user, against the server's
 * meeting endpoints. Dates are built relative to today, so the tests do not age. schedule books a
 * meeting for tomorrow that invites asmith@demo, and the tests check the meeting as listed, moved,
 * thinned and refused. In the calls checked here, a null getResponseStatus means success and
 * otherwise holds the server's reason. Removing mmc-auth-keys from the server's data forgets every
 * issued key. The next call is then refused with "Invalid key" and clears the adapter's key, and
 * the call after it signs in again.
 */
package com.fenranex.aconyx.mcf.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.helper.MCFResponse;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The meeting server client against the stand-in: each call's request, its parser's success and
 * ErrorDescription paths, and signing in again after an "Invalid key".
 */
public class MyMeetingsAdapterTest extends StandInTest {

    /**
     * The JVM's default zone ID, so the strings sent and the milliseconds computed by at use the
     * same zone.
     */
    private static final String TZ = TimeZone.getDefault().getID();
    private MyMeetingsAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Tests that need a different user or password call clearInstance before getInstance.
        adapter = MyMeetingsAdapter.getInstance(server.baseUrl(), "jdoe", TestSupport.PASSWORD, false);
    }

    private static String day(int fromToday) {
        // Calendar.add rolls over into the next month or year as needed, so day(21) near a month's
        // end is still a valid date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static long at(String day, String time) throws Exception {
        // Parses a 12-hour time with AM/PM in the default zone into epoch milliseconds; at(day(1),
        // "07:15 AM") is 15 minutes after at(day(1), "07:00 AM").
        return new SimpleDateFormat("yyyy-MM-dd hh:mm a").parse(day + " " + time).getTime();
    }

    private static ArrayList<String> list(String... values) {
        // A mutable ArrayList, because the adapter's parameters are typed as ArrayList.
        return new ArrayList<String>(Arrays.asList(values));
    }

    private MyMeeting schedule(String title, String start, String end, String pattern, int count) throws Exception {
        // Start and end both fall on tomorrow; list("") goes in the same position as the empty
        // address that MMCRequestsTest shows being left out.
        return adapter.scheduleConference(title, "", day(1), start, day(1), end, TZ, "Audio Only",
                "Last Participant Disconnect", list("asmith@demo"), list(""), 10, pattern, null, count);
    }

    @Test
    public void signInGivesTheKeyAndProfileOrTheRefusal() throws Exception {
        // Drops the instance from setUp so that getInstance builds a new one with the wrong
        // password.
        MyMeetingsAdapter.clearInstance();
        MyMeetingsAdapter refused = MyMeetingsAdapter.getInstance(server.baseUrl(), "jdoe", "wrong", false);
        // A refusal comes back as a string prefixed "Error:", and no key is stored.
        assertEquals("Error: Invalid user name or password", refused.authenticate("jdoe", "wrong", false));
        assertNull(refused.getAuthKey());

        // The right password on the same instance stores the returned key and reads the profile,
        // the display name and conference type checked below.
        String key = refused.authenticate("jdoe", TestSupport.PASSWORD, false);
        assertEquals(key, refused.getAuthKey());
        assertFalse(key.startsWith("Error:"));
        assertEquals("Jane Doe", refused.getDisplayName());
        assertEquals(MyMeetingsAdapter.ConferenceType.VIDEOCONFERENCE, refused.mConfType);
    }

    @Test
    public void aWeeklySeriesIsListedMovedAndThinned() throws Exception {
        // Three weekly occurrences starting tomorrow: days 1, 8 and 15.
        MyMeeting series = schedule("Weekly sync", "09:00 AM", "09:30 AM", MyMeetingsAdapter.RECURRING_PATTERN_WEEKLY, 3);
        assertNull(series.getResponseStatus());
        assertEquals("5550100", series.getAccessNumber());

        // A three-week window from today catches all three; index 1 is the occurrence on day 8.
        ArrayList<MyMeeting> listed = adapter.fetchMeetings(day(0), "12:00 AM", day(21), "11:59 PM", TZ);
        assertEquals(3, listed.size());
        assertEquals(at(day(8), "09:00 AM"), listed.get(1).getStartTime());
        assertEquals(at(day(8), "09:30 AM"), listed.get(1).getEndTime());
        // The weekly pattern comes back as W.
        assertEquals("W", listed.get(1).getRecurrence().getRepeatIntervalPattern());
        assertEquals(true, listed.get(1).isAdminMeeting());

        String id = series.getConferenceId();
        // updateRecMeeting moves only the day-8 occurrence to 02:00 PM on day 9, and
        // deleteConference removes the day-15 one; both return the series' id.
        assertEquals(id, adapter.updateRecMeeting(id, day(8), "09:00 AM", day(9), "02:00 PM", TZ).getConferenceId());
        assertEquals(id, adapter.deleteConference(id, day(15), "09:00 AM", TZ).getConferenceId());
        listed = adapter.fetchMeetings(day(0), "12:00 AM", day(21), "11:59 PM", TZ);
        // Two occurrences remain: day 1 unchanged and the moved one on day 9.
        assertEquals(2, listed.size());
        assertEquals(at(day(9), "02:00 PM"), listed.get(1).getStartTime());
        // Deleting the day-15 occurrence a second time finds nothing and comes back as a refusal
        // text.
        assertEquals("No occurrence at that time",
                adapter.deleteConference(id, day(15), "09:00 AM", TZ).getResponseStatus());
    }

    @Test
    public void aScheduledSeriesComesBackWithItsRecurrence() throws Exception {
        Recurrence recurrence = schedule("Huddle", "08:00 AM", "08:15 AM",
                MyMeetingsAdapter.RECURRING_PATTERN_DAILY, 5).getRecurrence();
        // A daily pattern reads as D, and the count of 5 is kept.
        assertEquals("D", recurrence.getRepeatIntervalPattern());
        assertEquals(5, recurrence.getRecurringOcurrence());
    }

    @Test
    public void rescheduleMovesTheMeetingAndKeepsItsLength() throws Exception {
        String id = schedule("Case review", "10:00 AM", "11:00 AM", null, 0).getConferenceId();
        // Only the title and the new start are given; the nulls and zeros leave everything else
        // unchanged.
        MyMeeting moved = adapter.rescheduleConference(id, "Case review (moved)", null,
                day(2) + " 03:00 PM " + TZ, null, null, null, null, null, 0, null, null, 0);
        assertNull(moved.getResponseStatus());
        MyMeeting listed = adapter.fetchMeetings(day(0), "12:00 AM", day(3), "11:59 PM", TZ).get(0);
        assertEquals("Case review (moved)", listed.getTitle());
        assertEquals(at(day(2), "03:00 PM"), listed.getStartTime());
        // The start moves to 03:00 PM on day 2 and the end to 04:00 PM, keeping the original one
        // hour.
        assertEquals(at(day(2), "04:00 PM"), listed.getEndTime());
        // A one-off meeting still has a Recurrence object, with a null pattern.
        assertNull(listed.getRecurrence().getRepeatIntervalPattern());
    }

    @Test
    public void aForgottenKeyIsRefusedOnceThenTheClientSignsInAgain() throws Exception {
        schedule("Handover", "08:00 AM", "08:30 AM", null, 0);
        // Forgetting every key on the server makes the adapter's key invalid for the next call.
        server.data.remove("mmc-auth-keys");
        ArrayList<MyMeeting> refused = adapter.fetchMeetings(day(0), "12:00 AM", day(2), "11:59 PM", TZ);
        // The refusal arrives as a single MyMeeting carrying the status, not as an exception or an
        // empty list, and the adapter drops its key.
        assertEquals(1, refused.size());
        assertEquals("Invalid key", refused.get(0).getResponseStatus());
        assertNull(adapter.getAuthKey());
        // The next fetch signs in again and sees the meeting scheduled earlier.
        assertEquals("Handover", adapter.fetchMeetings(day(0), "12:00 AM", day(2), "11:59 PM", TZ).get(0).getTitle());

        server.data.remove("mmc-auth-keys");
        // For busy slots the refusal shows up as null instead of a status.
        assertNull(adapter.getOccupiedTimeSlots("asmith"));
        server.data.remove("mmc-auth-keys");
        // After a forgotten key, meetNowConference reports "Invalid key" once; the call that
        // follows gets a new conference id.
        assertEquals("Invalid key", adapter.meetNowConference("Now", "", 30, "Audio Only",
                "Last Participant Disconnect", list(), list("")).getResponseStatus());
        assertNotNull(adapter.meetNowConference("Now", "", 30, "Audio Only", "Last Participant Disconnect",
                list(), list("")).getConferenceId());
    }

    @Test
    public void busySlotsAreTheQuarterHoursOfTheUsersMeetings() throws Exception {
        schedule("Clinic", "07:00 AM", "07:30 AM", null, 0);
        // A meeting from 07:00 to 07:30 gives two 15-minute slot starts, 07:00 and 07:15, and the
        // 07:30 end is not a slot; a user with no meetings gets an empty list.
        assertEquals(Arrays.asList(at(day(1), "07:00 AM"), at(day(1), "07:15 AM")), adapter.getOccupiedTimeSlots("asmith@demo"));
        assertEquals(0, adapter.getOccupiedTimeSlots("mlee").size());
        // An end before the start is refused by the server with this text.
        assertEquals("End time must be after start time",
                schedule("Backwards", "07:00 AM", "06:00 AM", null, 0).getResponseStatus());
    }

    @Test
    public void theRunningConferenceAndItsErrors() throws Exception {
        // The wrong PIN for 7000101 is refused, and 2211 is accepted for joining.
        assertEquals("Invalid conference id or pin", adapter.joinConference("7000101", "0000", "dev-1").getResponseStatus());
        MyMeeting joined = adapter.joinConference("7000101", "2211", "dev-1");
        assertEquals("5550100", joined.getAccessNumber());
        assertEquals("Jane Doe's room", joined.getTitle());

        // The permanent room is the one joined above, with 4411 as its admin PIN; the participant
        // control calls below use that PIN.
        MyMeeting room = adapter.permanentConference();
        assertEquals("7000101", room.getConferenceId());
        assertEquals("Audio/Video", room.getConferenceType());
        assertEquals("4411", room.getAdminPin());

        // Removing a dial-out party that is not there gives code 100, and adding one gives 200.
        assertEquals(100, adapter.deleteDialoutParticipant("7000101", "4411", "sip:x@demo").getCode());
        // The SIP URI is given in angle brackets and is listed later without them.
        MCFResponse added = adapter.addDialouParticipant("7000101", "4411", "Front desk", "<sip:desk@demo>", "5550199");
        assertEquals(200, added.getCode());
        ConferenceDetails details = adapter.fetchCurrentConfDetails("7000101", "4411");
        assertEquals("jdoe", details.getOrganizerId());
        // A party is named after its name in the meeting chat, its device name.
        String party = "sip:dev-1@127.0.0.1";
        // The join with device dev-1 shows up under this id, which the control calls below must
        // name.
        assertEquals(party, details.getParticipantList().get(0).getParticipantId());
        assertEquals("sip:desk@demo", details.getDialOutParticipantList().get(0).getSipUri());
        assertEquals("Mute", adapter.speakParticipant("7000101", party, "Mute").getParticipantList().get(0).getSpeakState());
        // The drop's own reply still lists one participant, while a fresh fetch with PIN 2211
        // lists none.
        assertEquals(1, adapter.dropParticipant("7000101", party).getParticipantList().size());
        assertEquals(0, adapter.fetchCurrentConfDetails("7000101", "2211").getParticipantList().size());
        // Acting on the dropped party is refused.
        assertEquals("Participant not found", adapter.listenParticipant("7000101", party, "Mute").getResponseStatus());

        MyMeetingsAdapter.clearInstance();
        MyMeetingsAdapter other = MyMeetingsAdapter.getInstance(server.baseUrl(), "mlee", TestSupport.PASSWORD, false);
        // An organiser without a room is given one of the user's own conference type.
        assertEquals("Audio Only", other.permanentConference().getConferenceType());
        // mlee is not the organiser of 7000101, so its participant control is refused.
        assertEquals("Only the organizer can control participants",
                other.speakParticipant("7000101", "dev-1", "Mute").getResponseStatus());
    }
}
