/*
 * Covers booking a teleconsult slot. A helper gives the doctor a meeting tomorrow from 06:00 to
 * 06:30, the time screen is opened for that doctor, and a day is chosen. Slot rows are bound
 * straight from the adapter to read and click them. A free slot leads to the type screen, whose
 * done action stores a second meeting. A slot taken between picking and booking is refused, and
 * under the Korean locale the day still has all its slots.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Booking a teleconsult slot with a doctor; the doctor's booked slots can't be picked. */
public class ActivityAppointmentTimeSelectionTest extends StandInTest {

    /** The row of the screen's time slot at that position, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static android.view.View slot(android.app.Activity screen, int position) {
        // The row is created and bound straight from the adapter, so any position can be reached
        // whether or not the list has laid it out; view type 0 is passed for every row.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.timeSlotsRecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Signs in and books the doctor tomorrow from 06:00 to 06:30; returns tomorrow at midnight. */
    private Calendar doctorBookedTomorrowAtSix() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        // These steps give midnight at the start of tomorrow in the default time zone, and later
        // slot times are computed as offsets from this instant.
        tomorrow.set(Calendar.MILLISECOND, 0);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        ArrayList<String> doctor = new ArrayList<String>();
        doctor.add("asmith@demo");
        // The date is sent as yyyy-MM-dd text with 12-hour times. This meeting is the first stored
        // one, so the tests count from it.
        MCController.getInstance().scheduleConference("Rounds", "", date, "06:00 AM", date, "06:30 AM",
                TimeZone.getDefault().getID(), doctor, new ArrayList<String>(), 5, "Audio Only", "Duration Expired",
                null, null, 0);
        return tomorrow;
    }

    @Test
    public void booksAFreeSlotWithTheDoctor() throws Exception {
        // The booked half hour covers slots 0 and 1.
        Calendar tomorrow = doctorBookedTomorrowAtSix();

        ActivityAppointmentTimeSelection.openActivityAppointmentTimeSelection(RuntimeEnvironment.getApplication(),
                new Address("asmith@demo", "Dr.", "Alan", "Smith"));
        ActivityAppointmentTimeSelection screen = (ActivityAppointmentTimeSelection) TestSupport.follow(null);
        // The doctor's booked times have come once the wait dialog is gone.
        assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // A clone is passed so that the screen cannot change this calendar, which the expected
        // start time below still uses.
        screen.onDateSelected((Calendar) tomorrow.clone());
        android.view.View first = slot(screen, 0);
        assertEquals("06:00 AM", ((TextView) first.findViewById(R.id.dateTime)).getText().toString());
        first.performClick();
        TestSupport.idle();
        // Slot 0 is inside the doctor's booking, so clicking it must start no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Slots step by 15 minutes from 06:00, so position 2 is 06:30, the first time after the
        // booking; slot 1, at 06:15, is booked too.
        slot(screen, 2).performClick();

        ActivityAppointmentTypeSelection type = (ActivityAppointmentTypeSelection) TestSupport.follow(screen);
        ((EditText) type.findViewById(R.id.titleEt)).setText("Chest pain follow-up");
        type.findViewById(R.id.doneIcon).performClick();
        // The booking is the second meeting, after the doctor's own.
        assertTrue(TestSupport.idleUntil(() -> server.list("meetings").size() == 2, 5000));
        JsonObject booked = server.list("meetings").get(1).getAsJsonObject();
        assertEquals("Chest pain follow-up", booked.get("title").getAsString());
        // The start time is midnight + (6 × 60 + 30) × 60000 = midnight + 23,400,000 ms, which is
        // the 06:30 slot.
        assertEquals(tomorrow.getTimeInMillis() + (6 * 60 + 30) * 60000L, booked.get("start").getAsLong());
        assertEquals("asmith@demo", booked.getAsJsonArray("umc-participants").get(0).getAsString());
        // The message view is checked for null first, because the latest dialog may not yet be the
        // confirmation.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "Your appointment has been booked.".equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString()), 5000));
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() throws Exception {
        Calendar tomorrow = doctorBookedTomorrowAtSix();
        TimeSlot taken = new TimeSlot();
        taken.setTimeSlot("06:15 AM");
        // 06:15 lies inside the doctor's booking, at midnight + (6 × 60 + 15) × 60000 = midnight +
        // 22,500,000 ms.
        taken.setTimeSlotInMilliSeconds(tomorrow.getTimeInMillis() + (6 * 60 + 15) * 60000L);
        Address doctor = new Address("asmith@demo", "Dr.", "Alan", "Smith");
        ActivityAppointmentTimeSelection.openActivityAppointmentTimeSelection(RuntimeEnvironment.getApplication(), doctor);
        ActivityAppointmentTimeSelection screen = (ActivityAppointmentTimeSelection) TestSupport.follow(null);
        // The slot was picked while it was still free.
        ActivityAppointmentTypeSelection.openAppointmentTypeActivity(screen, taken, doctor);
        ActivityAppointmentTypeSelection type = (ActivityAppointmentTypeSelection) TestSupport.follow(screen);
        ((EditText) type.findViewById(R.id.titleEt)).setText("Second opinion");
        type.findViewById(R.id.doneIcon).performClick();
        // The type screen closes once the booking is refused.
        assertTrue(TestSupport.idleUntil(type::isFinishing, 5000));
        assertEquals("This time slot has just been taken. Please pick another one.", ShadowToast.getTextOfLatestToast());
        // Still one meeting, so the refused slot was not stored.
        assertEquals(1, server.list("meetings").size());
    }

    /** Where the clock's am and pm read otherwise, a later day still lists 06:00 to 11:45 pm. */
    @Test
    @Config(qualifiers = "ko")
    public void slotsKeepTheirHoursInAnyLanguage() throws Exception {
        Calendar tomorrow = doctorBookedTomorrowAtSix();
        ActivityAppointmentTimeSelection.openActivityAppointmentTimeSelection(RuntimeEnvironment.getApplication(),
                new Address("asmith@demo", "Dr.", "Alan", "Smith"));
        ActivityAppointmentTimeSelection screen = (ActivityAppointmentTimeSelection) TestSupport.follow(null);
        assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        screen.onDateSelected((Calendar) tomorrow.clone());
        // 72 rows: from 06:00 to 11:45 pm in 15-minute steps is 17 h 45 min, which is 71 steps,
        // plus the first slot. Booked slots stay in the list; the first test shows slot 0 at 06:00
        // listed but not bookable.
        assertEquals(72, ((RecyclerView) screen.findViewById(R.id.timeSlotsRecyclerView)).getAdapter().getItemCount());
    }
}
