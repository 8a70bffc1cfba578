package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.StaffAssignmentFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandInServer;

/**
 * A shift leader opens a staff assignment, looks up the shift leaders and cancels it; a
 * patient taken by self-assignment.
 */
public class MCStaffAssignmentTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        signInAsShiftLeader(server);
    }

    /**
     * Signed in as jdoe, a Cardiology shift leader (data.json "shift-leaders") as the sign-in reply
     * says, with the directory synced.
     */
    public static void signInAsShiftLeader(StandInServer server) throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCController.getInstance().syncAddressbook();
    }

    @Test
    public void createLookUpLeadersAndCancel() throws Exception {
        MCStaffAssignment.actionMCStaffAssignment(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(TestSupport.idleUntil(() -> toolbar.getMenu().findItem(R.id.action_done).isVisible(), 5000));
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Assignment created"), 5000));
        JsonObject shift = server.list("staff-assignments").get(0).getAsJsonObject();
        assertEquals(1, shift.get("department-id").getAsInt());

        toolbar.getMenu().performIdentifierAction(R.id.action_shiftLeader, 0);
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        Dialog leaders = ShadowDialog.getLatestDialog();
        TestSupport.idle();
        assertEquals("Current shift leader", ((TextView) leaders.findViewById(R.id.headingText)).getText().toString());
        assertTrue(((TextView) leaders.findViewById(R.id.leaderName)).getText().toString().startsWith("Jane Doe scheduled to go off shift at"));
        leaders.dismiss();

        // Picking patients needs the eChart licence, which the stand-in does not issue.
        screen.findViewById(R.id.select_patients_text).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.texts(screen).contains("You have no access to patient records"));

        screen.findViewById(R.id.card_view_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Assignment cancelled"), 5000));
        assertTrue(shift.get("cancelled").getAsBoolean());

        // On Linda Green's chart the self-assign card (the sign-in's user configuration allows it)
        // takes her in a role and then shows it.
        MCController.getInstance().getAllUserConfigParams();
        MCPatientHomeScreen.actionMCPatientHomeScreen(screen, "P101", "MRN101", false);
        Activity chart = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(chart).contains("Add self assignment"), 5000));
        chart.findViewById(R.id.patient_self_assing_layout).performClick();
        TestSupport.idle();
        RecyclerView roles = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        roles.getChildAt(1).findViewById(R.id.assign_btn).performClick();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(chart).containsAll(List.of("Self assigned", "Primary nurse")), 5000));
    }

    /** Turned, the screen shows its one assignment again, not a second one over it. */
    @Test
    public void recreatedScreenHoldsOneAssignment() throws Exception {
        ActivityController<MCStaffAssignment> screen = Robolectric.buildActivity(MCStaffAssignment.class).setup();
        TestSupport.idle();
        screen.recreate();
        TestSupport.idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StaffAssignmentFragment).count());
    }

    /** With the server gone the leader lookup says so, not that nobody leads the shift. */
    @Test
    public void unreachableServerIsNotReportedAsNoShiftLeader() throws Exception {
        MCStaffAssignment.actionMCStaffAssignment(Robolectric.setupActivity(Activity.class));
        Activity screen = TestSupport.next();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(TestSupport.idleUntil(() -> toolbar.getMenu().findItem(R.id.action_done).isVisible(), 5000));
        server.stop();
        toolbar.getMenu().performIdentifierAction(R.id.action_shiftLeader, 0);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Network not available"), 10000));
    }
}
