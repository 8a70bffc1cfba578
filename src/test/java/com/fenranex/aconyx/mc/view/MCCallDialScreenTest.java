package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class MCCallDialScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        TestSupport.grantCallPermissions();
    }

    private static void press(Activity screen, int... keys) {
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
    }

    /**
     * Dialling with an empty pad is refused before any call; behind the licence check with SIP
     * registered, a number typed on the dial pad and dialled connects; the pad is cleared.
     */
    @Test
    public void dialledNumberConnects() throws Exception {
        TestSupport.registerSip();
        MCCallDialScreen.actionMCCallDialScreen(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity screen = TestSupport.next();
        TextView number = screen.findViewById(R.id.tie_add_contact);
        press(screen, R.id.fab_audio_call);
        assertEquals("Please add a contact or a phone number to call.", ShadowToast.getTextOfLatestToast());
        press(screen, R.id.dial_five, R.id.dial_five, R.id.dial_five, R.id.dial_zero, R.id.dial_one,
                R.id.dial_zero, R.id.dial_two);
        assertEquals("5550102", number.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.fab_video_call).getVisibility());

        press(screen, R.id.fab_audio_call);
        assertEquals("", number.getText().toString());
        ActivityController<MCCallScreen> call = MCCallScreenTest.callScreen();
        assertTrue(MCCallScreenTest.shows(call, "Connected"));
        assertEquals("5550102", ((TextView) call.get().findViewById(R.id.call_remote_name)).getText().toString());
        MCCallScreenTest.hangUp(call);
    }

    /**
     * On a tablet: the phone entry opens the phone container on the call history; without an
     * IP-PBX licence it offers no dial pad and shows the latest caller beside the list.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensPhoneContainer() throws Exception {
        MCCallDialScreen.actionMCCallDialScreen(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity screen = TestSupport.next();
        assertEquals(MCTPhoneContainer.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(
                Arrays.asList("Mary Lee", "Alan Smith", "Radiologist")), 8000));
        assertNull(screen.findViewById(R.id.dial_one));
    }
}
