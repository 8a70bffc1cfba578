package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** J1: the organisation's domain typed on the configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class MCConfigAppTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    private Activity configure(String domain) throws Exception {
        Activity screen = LaunchTest.launch();
        ((EditText) screen.findViewById(R.id.configure_domain_value)).setText(domain);
        screen.findViewById(R.id.configureBtn).performClick();
        TestSupport.idleUntil(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog()
                instanceof com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog), 10000);
        return screen;
    }

    /** The visible texts of a dialog, one a line. */
    public static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void knownDomainIsStoredAndOpensSignIn() throws Exception {
        Activity screen = configure("demo");
        assertTrue(screen.isFinishing());
        assertEquals(server.baseUrl() + "/mcf", MCController.getInstance().getMCFServer());
        assertEquals(MCAuthenticate.class, TestSupport.follow(screen).getClass());
    }

    @Test
    public void unknownDomainShowsItsErrorAndStaysUnconfigured() throws Exception {
        Activity screen = configure("nowhere");
        assertFalse(screen.isFinishing());
        assertTrue(dialogText(ShadowDialog.getLatestDialog()),
                dialogText(ShadowDialog.getLatestDialog()).contains("This domain is not registered"));
        assertFalse(ConfigurationAdapter.getInstance(screen, "https://primary.cloud.example/commonprov/Device").isConfigured());
    }
}
