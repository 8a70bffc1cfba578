/*
 * Opens the filter for other patients' alerts and checks that its two toggles and the level
 * spinner reflect jdoe's "alert-settings" record on the server: bedside on, nurse call off, level
 * ABNORMAL. It then turns nurse call on, picks a new level and presses Done. Finally it polls the
 * same server record until nurse call reads 1, the level reads CRITICAL and bedside is still 1.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The filter of other patients' alerts, read from and saved on the server. */
public class MCAlertSetingTest extends StandInTest {

    @Test
    public void filterSettingsShownAndSavedOnServer() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCAlertSeting.actionMCAlertSetting(RuntimeEnvironment.getApplication(), "test");
        Activity screen = TestSupport.next();
        Spinner level = screen.findViewById(R.id.patient_facility_alert_level);
        // A non-null spinner adapter marks that the settings have loaded, so the toggle states
        // read below are the stored ones.
        assertTrue(TestSupport.idleUntil(() -> level.getAdapter() != null, 10000));
        ToggleButton bedside = screen.findViewById(R.id.patient_facility_bedside_monitor_check);
        ToggleButton nurseCall = screen.findViewById(R.id.patient_facility_nurse_call_check);
        assertTrue(bedside.isChecked());
        assertFalse(nurseCall.isChecked());
        assertEquals("ABNORMAL", level.getSelectedItem());

        nurseCall.performClick();
        // Index 2 of the spinner's levels is the one saved as "CRITICAL", as the assertion below
        // expects.
        level.setSelection(2);
        shadowOf(screen).clickMenuItem(R.id.menu_item_done);
        // The record is fetched once, and its fields are then polled until the save arrives.
        JsonObject stored = server.find("alert-settings", "user-name", "jdoe");
        assertTrue(TestSupport.idleUntil(() -> stored.get("nurse-call-alert").getAsInt() == 1, 10000));
        assertEquals("CRITICAL", stored.get("min-alert-criticality").getAsString());
        assertEquals(1, stored.get("bedside-monitor-alert").getAsInt());
    }
}
