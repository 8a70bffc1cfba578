package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;
import com.fenranex.aconyx.mc.FCMIntentService;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Calls. The stand-in issues no voice licence, so SIP never registers after a sign-in; past the
 * refusal, the tests begin behind the licence check with SIP registered.
 */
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

    /** The call screen the app starts, once it has started it. */
    static ActivityController<MCCallScreen> callScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(TestSupport.signalUntil(null, () -> shadowOf(app).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(MCCallScreen.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The call's status on the call screen becomes the text. */
    static boolean shows(ActivityController<MCCallScreen> call, String status) {
        TextView text = call.get().findViewById(R.id.call_status);
        return TestSupport.signalUntil(call, () -> status.equals(text.getText().toString()));
    }

    /** Hangs up on the call screen: the call ends and the screen closes. */
    static void hangUp(ActivityController<MCCallScreen> call) {
        call.get().findViewById(R.id.call_end).performClick();
        assertTrue(TestSupport.signalUntil(call, () -> call.get().isFinishing() && !MCController.getInstance().isCallMode()));
    }

    /** A video call to Alan Smith, connected on the call screen, which then starts the video screen. */
    private ActivityController<MCCallScreen> videoCallToAlan() throws Exception {
        TestSupport.registerSip();
        MCCallScreen.actionOutgoingCall(callLogDetail(), true, "Alan Smith", "asmith@demo");
        ActivityController<MCCallScreen> call = callScreen();
        assertTrue(shows(call, "Connected"));
        SipCall ongoing = AudioCallScreenFragment.getOngoingCall();
        SIPAdapter.getInstance(app).startVideo(ongoing);
        MCVideoCallActivity.actionStartVideo(call.get(), ongoing.did, false, false, "asmith@demo", "Alan Smith", 0,
                null, null, null, null);
        return call;
    }

    /**
     * An audio call to a user ends in the voice licence refusal and opens no call screen; a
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

    /** A call from the call history connects; it is held, resumed and hung up. */
    @Test
    public void outgoingCallConnectsHoldsAndHangsUp() throws Exception {
        TestSupport.registerSip();
        callLogDetail().findViewById(R.id.contact_call).performClick();
        ActivityController<MCCallScreen> call = callScreen();
        assertTrue(shows(call, "Connected"));
        assertEquals("Alan Smith", ((TextView) call.get().findViewById(R.id.call_remote_name)).getText().toString());
        call.get().findViewById(R.id.call_hold).performClick();
        assertTrue(shows(call, "On hold"));
        call.get().findViewById(R.id.call_hold).performClick();
        assertTrue(shows(call, "Connected"));
        hangUp(call);
    }

    /**
     * A call from Alan Smith's SIP user (no domain: the organisation's user domain is added)
     * rings on the call screen with his name from the address book and connects on Answer.
     */
    @Test
    public void incomingCallShowsCallerAndConnectsOnAnswer() throws Exception {
        MCController.getInstance().refreshContactStatus(true, new ArrayList<>(List.of("asmith@demo")));
        TestSupport.registerSip();
        AmsipTask.getAmsipTask().remoteInvite("<sip:asmith@127.0.0.1>", "<sip:jdoe@127.0.0.1>");
        ActivityController<MCCallScreen> call = callScreen();
        assertTrue(shows(call, "Incoming call"));
        assertEquals("Smith, Alan, Dr.", ((TextView) call.get().findViewById(R.id.call_remote_name)).getText().toString());
        call.get().findViewById(R.id.call_answer).performClick();
        assertTrue(shows(call, "Connected"));
        hangUp(call);
    }

    /**
     * A video call to the user connects on the call screen, which checks the video licence
     * itself; behind that check (the lines that follow it) the video screen opens on the call.
     */
    @Test
    public void videoCallReachesVideoScreen() throws Exception {
        ActivityController<MCCallScreen> call = videoCallToAlan();
        Activity video = TestSupport.next();
        assertEquals(MCVideoCallActivity.class, video.getClass());
        assertTrue(TestSupport.texts(video).contains("Alan Smith"));
        hangUp(call);
    }

    /** A video screen that is closed takes no later waiting call. */
    @Test
    public void closedVideoScreenTakesNoWaitingCall() throws Exception {
        ActivityController<MCCallScreen> call = videoCallToAlan();
        Robolectric.buildActivity(MCVideoCallActivity.class, shadowOf(app).getNextStartedActivity()).setup()
                .pause().stop().destroy();
        assertNull(MCController.getInstance().getCallWaitingListener());
        hangUp(call);
    }
}
