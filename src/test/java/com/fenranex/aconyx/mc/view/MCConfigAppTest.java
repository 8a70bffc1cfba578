/*
 * Tests the organisation-domain screen that a launch opens while the app is unconfigured. The
 * helper configure types a domain, presses the button, and waits until the screen finishes or an
 * error dialog shows. A known domain stores the server URL and moves on to sign-in. An unknown
 * domain shows a dialog, and a blank one is refused with a toast while the screen stays open.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The organisation's domain typed on the configuration screen. */
public class MCConfigAppTest extends StandInTest {

    private Activity configure(String domain) throws Exception {
        Activity screen = LaunchTest.launch();
        ((EditText) screen.findViewById(R.id.configure_domain_value)).setText(domain);
        screen.findViewById(R.id.configureBtn).performClick();
        // The && binds tighter than ||: the wait ends when the screen finishes, or when a showing
        // dialog is something other than the progress dialog, which would otherwise end the wait
        // while the request is still running.
        TestSupport.idleUntil(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog()
                instanceof com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog), 10000);
        return screen;
    }

    @Test
    public void knownDomainIsStoredAndOpensSignIn() throws Exception {
        Activity screen = configure("demo");
        assertTrue(screen.isFinishing());
        // The stored server is the test server's base URL with "/mcf" appended.
        assertEquals(server.baseUrl() + "/mcf", MCController.getInstance().getMCFServer());
        assertEquals(MCAuthenticate.class, TestSupport.follow(screen).getClass());
    }

    @Test
    public void emptyOrUnknownDomainShowsItsErrorAndStaysUnconfigured() throws Exception {
        Activity screen = configure("nowhere");
        assertFalse(screen.isFinishing());
        // The dialog's text is passed as the failure message, so a wrong dialog shows what it
        // said.
        assertTrue(TestSupport.dialogText(ShadowDialog.getLatestDialog()),
                TestSupport.dialogText(ShadowDialog.getLatestDialog()).contains("This domain is not registered"));

        // An empty domain is refused before any request.
        ((EditText) screen.findViewById(R.id.configure_domain_value)).setText("  ");
        screen.findViewById(R.id.configureBtn).performClick();
        assertEquals("Please enter your organisation domain.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The configuration adapter for this URL must still report that it is unconfigured.
        assertFalse(ConfigurationAdapter.getInstance(screen, "https://primary.cloud.example/commonprov/Device").isConfigured());
    }
}
