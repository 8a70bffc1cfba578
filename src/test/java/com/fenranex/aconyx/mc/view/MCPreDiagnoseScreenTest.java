package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** J9: the device and server diagnostics offered on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class MCPreDiagnoseScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.configure();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void diagnosticsReportTheNetworkAndTheServersLatency() throws Exception {
        // The device is on Wi-Fi (a connection that names its type, as a device's does).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Activity signIn = LaunchTest.launch();
        signIn.findViewById(R.id.predignostic).performClick();
        Activity screen = TestSupport.follow(signIn);
        assertEquals(MCPreDiagnoseScreen.class, screen.getClass());

        TextView maxLatency = screen.findViewById(R.id.row_right_text5);
        TestSupport.idleUntil(() -> maxLatency.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Available", ((TextView) screen.findViewById(R.id.row_right_text1)).getText().toString());
        assertTrue(maxLatency.getText().toString(), maxLatency.getText().toString().matches("\\d+ ms"));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar5).getVisibility());
    }
}
