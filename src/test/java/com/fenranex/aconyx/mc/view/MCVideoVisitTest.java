/*
 * Checks video visits from two sides: a doctor switching them on, which updates the server record
 * and the local profile, and staff creating a visit session then picking that doctor from the
 * physician list. Two more tests have the server refuse the status change, once from the doctor
 * screen's toggle and once from the home menu's status popup, and check that the setting falls
 * back to off. Each test signs in before launching a screen and then waits on the server data or
 * on toasts.
 */
package com.fenranex.aconyx.mc.view;

import static com.fenranex.aconyx.mc.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** A doctor takes video visits; staff open a visit and find the doctor among the physicians. */
public class MCVideoVisitTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // The call screens need call permissions granted before any of them starts.
        TestSupport.grantCallPermissions();
    }

    @Test
    public void doctorTurnsVideoVisitsOnAndStaffStartAVisitWithThem() throws Exception {
        // The doctor turns video visits on.
        TestSupport.signIn(server, "jdoe");
        MCVideoVisitDr.actionMCVideoVisitDr(Robolectric.setupActivity(Activity.class), "test");
        Activity doctor = TestSupport.next();
        doctor.findViewById(R.id.vv_change_status).performClick();
        // The user record is fetched once and read only after the success toast shows.
        JsonObject jdoe = server.find("users", "user-name", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> doctor.getString(R.string.msg_status_change_success)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, jdoe.get("telemedicine-status").getAsInt());
        assertEquals(1, jdoe.get("current-mc-status").getAsInt());
        // The signed-in user's local profile follows the server change as well.
        assertTrue(MobileCare.getAppUser().isTeleMedicineStatus());

        // Staff enter the patient, create the session and look for a physician.
        TestSupport.signIn(server, "mlee");
        MCVideoVisit.actionVideoVisit(Robolectric.setupActivity(Activity.class), "test");
        Activity visit = TestSupport.next();
        type(visit, R.id.patient_name_edit, "Robert Brown");
        type(visit, R.id.patient_age_edit, "67");
        visit.findViewById(R.id.patient_gender_edit_male).performClick();
        type(visit, R.id.patient_complaint_edit, "Chest pain");
        type(visit, R.id.vital_hr_edit, "96");
        // The same done view serves twice: its first tap creates the session and relabels it with
        // the start_session text, its second opens the physician list.
        TextView done = visit.findViewById(R.id.vv_done);
        done.performClick();
        assertTrue(TestSupport.idleUntil(() -> visit.getString(R.string.start_session).equals(done.getText().toString()), 10000));
        JsonObject session = server.list("virtual-visits").get(0).getAsJsonObject();
        assertEquals("Robert Brown", StandInServer.str(session, "patient-name"));
        // Typed values are stored with units added, so "67" arrives as "67 Years" and "96" as "96
        // bpm".
        assertEquals("67 Years", StandInServer.str(session, "patient-age"));
        assertEquals("96 bpm", StandInServer.str(session, "vital-hr"));
        assertEquals("mlee", StandInServer.str(session, "created-by"));

        done.performClick();
        Activity physicians = TestSupport.next();
        assertEquals(MCAllPhysician.class, physicians.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(physicians).contains("Doe, Jane, Dr."), 10000));
        ListView list = physicians.findViewById(R.id.all_physician_list);
        // Only the list's laid-out children are scanned; if none shows the doctor's name, row
        // stays null and the click below throws, while several matches leave the last one.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.contact_full_name);
            if (name != null && "Doe, Jane, Dr.".equals(name.getText().toString())) {
                row = child.findViewById(R.id.contact_row_parent_layout);
            }
        }
        row.performClick();
        // The video call itself is the SIP part: without a voice licence the SIP stack does not
        // start, and the call is refused.
        assertTrue(TestSupport.idleUntil(() -> "Service Unavailable, Please try again".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The server refuses the change: video visits stay off in the profile and on the toggle. */
    @Test
    public void refusedChangeLeavesVideoVisitsOff() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // Every status change request now gets a failure reply carrying "Busy".
        server.on("change-status-request", (req, s) -> s.reply(req, "Common-Response", StandInServer.failure("Busy")));
        MCVideoVisitDr.actionMCVideoVisitDr(Robolectric.setupActivity(Activity.class), "test");
        Activity doctor = TestSupport.next();
        ToggleButton toggle = doctor.findViewById(R.id.vv_change_status);
        toggle.performClick();
        // The toggle flips at once on the tap, before the server answers; the wait below sees it
        // turned back once the refusal arrives.
        assertTrue(toggle.isChecked());
        assertTrue(TestSupport.idleUntil(() -> !toggle.isChecked(), 10000));
        assertFalse(MobileCare.getAppUser().isTeleMedicineStatus());
    }

    /** Refused from the home menu's status popup, video visits are off again in the profile. */
    @Test
    public void refusedVideoVisitFromTheMenuIsTurnedBackOff() throws Exception {
        TestSupport.signIn(server, "jdoe");
        server.on("change-status-request", (req, s) -> s.reply(req, "Common-Response", StandInServer.failure("Busy")));
        MCCallDialScreen screen = Robolectric.setupActivity(MCCallDialScreen.class);
        TestSupport.idle();
        // Pressing the home header button comes before the status layout is clicked, and that
        // click opens the popup whose telemedicine icon is tapped.
        screen.onHeaderButtonPressedListener(android.R.id.home);
        screen.findViewById(R.id.status_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.img_tm_status).performClick();
        // The profile is switched on at once and is only reset when the refusal comes back.
        assertTrue(MobileCare.getAppUser().isTeleMedicineStatus());
        assertTrue(TestSupport.idleUntil(() -> !MobileCare.getAppUser().isTeleMedicineStatus(), 10000));
    }
}
