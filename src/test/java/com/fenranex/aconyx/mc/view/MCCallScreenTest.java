package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.fenranex.aconyx.mc.FCMIntentService;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Calls without a voice licence: the stand-in issues none, so SIP never registers. */
public class MCCallScreenTest extends StandInTest {

    private static final String REFUSED = "Service Unavailable, Please try again";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantCallPermissions();
    }

    /** The call history detail of Alan Smith, loaded from the server. */
    private Activity callLogDetail() throws Exception {
        MCCallLogDetail.actionMCCallLogDetail(Robolectric.buildActivity(Activity.class).setup().get(), "test",
                "asmith@demo", "0");
        Activity detail = TestSupport.next();
        ListView calls = detail.findViewById(R.id.phone_call_detail_list_view);
        assertTrue(TestSupport.idleUntil(() -> calls.getAdapter() != null, 8000));
        return detail;
    }

    /**
     * J25: an audio call to a user ends in the voice licence refusal and opens no call screen; a
     * callee woken by push for a call cannot register either and tells the dialler so.
     */
    @Test
    public void audioCallIsRefusedWithoutVoiceLicence() throws Exception {
        Activity detail = callLogDetail();
        detail.findViewById(R.id.contact_call).performClick();
        assertTrue(TestSupport.idleUntil(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MCController.getInstance().isCallMode());

        FCMIntentService push = Robolectric.buildService(FCMIntentService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("push").addData("messageType", "send-pushkit-for-register")
                .addData("userName", "jdoe").addData("call-to", "asmith@demo").build());
        JsonObject answer = server.find("sip-register-answers", "dialler", "asmith@demo");
        assertEquals("0", StandInServer.str(answer, "receiver-sip-status"));
    }

    /**
     * J26: without a video licence the call history offers no video call, and a video call to the
     * user (as the contact screens place it) meets the same refusal: no video screen opens.
     */
    @Test
    public void videoCallIsRefusedWithoutLicence() throws Exception {
        Activity detail = callLogDetail();
        assertEquals(View.GONE, detail.findViewById(R.id.contact_video_call).getVisibility());
        MCCallScreen.actionOutgoingCall(detail, true, "Alan Smith", "asmith@demo");
        assertTrue(TestSupport.idleUntil(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
