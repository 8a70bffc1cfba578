/*
 * Opens the diagnostics screen from the sign-in screen of a configured app with nobody signed in,
 * on Wi-Fi. The first test waits for the last latency row and checks the rows. The second drives
 * the screen through an ActivityController so it can be destroyed mid-run, then checks the SIP
 * adapter's forced-busy flag.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.beldanix.vbyantisip.AmsipService;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device and server diagnostics offered on the sign-in screen. */
public class MCPreDiagnoseScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    @Test
    public void diagnosticsReportTheNetworkAndTheServersLatency() throws Exception {
        TestSupport.onWifi();
        Activity signIn = LaunchTest.launch();
        signIn.findViewById(R.id.predignostic).performClick();
        Activity screen = TestSupport.follow(signIn);
        assertEquals(MCPreDiagnoseScreen.class, screen.getClass());

        TextView maxLatency = screen.findViewById(R.id.row_right_text5);
        // The wait's result is not asserted; if the row never shows, the text and progress-bar
        // checks below fail instead.
        TestSupport.idleUntil(() -> maxLatency.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Available", ((TextView) screen.findViewById(R.id.row_right_text1)).getText().toString());
        // The shown text is the assertion message, so a failure reports what was displayed; it
        // must be digits followed by " ms".
        assertTrue(maxLatency.getText().toString(), maxLatency.getText().toString().matches("\\d+ ms"));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar5).getVisibility());
    }

    /** Leaving the screen while the diagnosis runs still lets the running SIP service take calls once it ends. */
    @Test
    public void leavingDuringTheDiagnosisEndsTheForcedBusy() throws Exception {
        TestSupport.onWifi();
        // The SIP service is created first, so a running service exists while the diagnosis holds
        // it busy.
        Robolectric.buildService(AmsipService.class).create();
        Activity signIn = LaunchTest.launch();
        signIn.findViewById(R.id.predignostic).performClick();
        // The started intent goes through buildActivity rather than follow, so the test owns the
        // controller and can pause, stop and destroy the screen.
        ActivityController<?> screen = Robolectric.buildActivity(MCPreDiagnoseScreen.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        SIPAdapter sip = SIPAdapter.getInstance(screen.get());
        assertTrue(sip.getForcedBusyStatus());
        screen.pause().stop().destroy();
        assertTrue(TestSupport.idleUntil(() -> !sip.getForcedBusyStatus(), 30000));
    }
}
