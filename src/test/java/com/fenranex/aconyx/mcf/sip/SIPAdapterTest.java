package com.fenranex.aconyx.mcf.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.beldanix.vbyantisip.AmsipService;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

public class SIPAdapterTest extends StandInTest {

    /** The raw tones in the order of the call_ringtone list. */
    private static final String[] TONES = {"ringtone_default", "after_hours", "ringtone_alert", "ringtone_beacon",
            "ringtone_bell", "ringtone_chime", "ringtone_classic", "ringtone_digital", "ringtone_echo",
            "ringtone_harmony", "ringtone_marimba", "ringtone_pulse", "ringtone_ripple"};

    private MCController mc;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        mc = MCController.getInstance();
    }

    /**
     * Fetches the thread list for all call types, starting at first and taking count; the tests
     * page with (0, 1) and then (1, 20).
     */
    private ArrayList<SipCallLogs> threads(long first, long count) throws Exception {
        return SIPAdapter.getCallLogsThreadByRange(mc.getMCFServer(), mc.getAccountNo(), "jdoe", mc.getSessionId(),
                SIPAdapter.CALL_TYPE_ALL, first, count);
    }

    /**
     * Fetches one caller's calls over the 0..20 range.
     */
    private ArrayList<SipCallLogs> detail(String caller) throws Exception {
        return SIPAdapter.getCallLogsThreadDetailByRange(mc.getMCFServer(), mc.getAccountNo(), "jdoe", mc.getSessionId(),
                SIPAdapter.CALL_TYPE_ALL, 0, 20, caller);
    }

    /** Threads come a page at a time, newest first, with the caller's details; a thread's detail has all its calls. */
    @Test
    public void callLogPagesAndDetailAreParsed() throws Exception {
        // A page of one holds the newest thread, an unseen missed call from asmith with the
        // caller's name and role.
        ArrayList<SipCallLogs> first = threads(0, 1);
        assertEquals(1, first.size());
        SipCallLogs latest = first.get(0);
        assertEquals("asmith@demo", latest.getCallerNumber());
        assertEquals("Alan", latest.getCallerFirstName());
        assertEquals("Radiologist", latest.getCallerRole());
        assertEquals(SipCallLogs.CALL_TYPE_MISSED, latest.getCallType());
        assertEquals(0, latest.getSeenStatus());
        // Offset 1 returns the remaining thread, a dialed call lasting 42.
        ArrayList<SipCallLogs> next = threads(1, 20);
        assertEquals(1, next.size());
        assertEquals(SipCallLogs.CALL_TYPE_DIALED, next.get(0).getCallType());
        assertEquals(42, next.get(0).getCallDuration());

        List<String> ids = new ArrayList<>();
        for (SipCallLogs call : detail("asmith@demo")) {
            ids.add(call.getCallId());
        }
        // The detail lists asmith's calls newest first.
        assertEquals(List.of("CL-2", "CL-1"), ids);
    }

    /** A refused fetch tells the server's reason; a reply of another type than the request's is no answer. */
    @Test
    public void callLogFailuresAndForeignRepliesAreTold() throws Exception {
        // A failure status becomes a SipCallLogsException that carries the server's reason.
        server.on("get-call-logs-thread", (req, s) -> s.reply(req, "get-call-logs-thread-response",
                StandInServer.failure("Call history unavailable")));
        try {
            threads(0, 20);
            fail();
        } catch (SipCallLogsException e) {
            assertEquals("Call history unavailable", e.getMessage());
        }
        // The detail request gets a reply typed as the thread response. Even with a success status
        // and an empty call list, this gives null.
        server.on("get-call-logs-thread-detail", (req, s) -> {
            JsonObject body = StandInServer.success();
            body.add("call", new JsonArray());
            return s.reply(req, "get-call-logs-thread-response", body);
        });
        assertNull(detail("asmith@demo"));
    }

    /** The missed call acknowledgement names the calls; the server marks them seen. */
    @Test
    public void missedCallAcknowledgementMarksCallsSeen() throws Exception {
        boolean acknowledged = SIPAdapter.getInstance(RuntimeEnvironment.getApplication()).acknowledgeMissedCallRead(
                mc.getMCFServer(), mc.getAccountNo(), "jdoe", mc.getSessionId(), new String[]{"CL-2"});
        assertEquals(true, acknowledged);
        // Acknowledging CL-2 sets its stored seen-status to 1.
        assertEquals(1, server.find("call-logs", "call-id", "CL-2").get("seen-status").getAsInt());
    }

    /**
     * The ringtone is the user's choice, by its index in the call_ringtone list (each index names a
     * raw tone by a fixed resource id); when the user may not choose, it is the tone named like the
     * caller, else the first.
     */
    @Test
    public void ringtoneIsTheChosenOrTheCallersTone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each data source is given a 1000 duration so the shadow player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each assertion reads the data source of the first player created, so every play is
        // expected to go through that one player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SIPAdapter sip = SIPAdapter.getInstance(app);
        for (int i = 0; i < TONES.length; i++) {
            // Setting index i as the user's choice must play TONES[i].
            MobileCare.getAppUser().setCallRingTone(i);
            sip.playRingtone("Alan Smith");
            assertEquals(TONES[i], tone(app, players.get(0).getDataSource()));
        }

        // A server-only CALL_RINGTONE_MODIFY of "0" is added and the configuration reloaded, which
        // takes the choice away from the user.
        JsonObject modify = new JsonObject();
        modify.addProperty("setting-key", "CALL_RINGTONE_MODIFY");
        modify.addProperty("setting-value", "0");
        modify.addProperty("parameter-type", "server-only-parameter");
        server.list("user-configuration").add(modify);
        mc.getConfigurationAdapter().getUserConfigurationsFromServer(mc.getMCFServer(), "jdoe", TestSupport.PASSWORD,
                mc.getHospitalName());
        // Without a choice, "After Hours" matches the tone after_hours. "Alan Smith" matches no
        // tone, so the first tone is played.
        sip.playRingtone("After Hours");
        assertEquals("after_hours", tone(app, players.get(0).getDataSource()));
        sip.playRingtone("Alan Smith");
        assertEquals("ringtone_default", tone(app, players.get(0).getDataSource()));
    }

    /** A connected call put on hold is told as held, and no longer once it is resumed. */
    @Test
    public void heldCallIsToldAsHeldUntilResumed() throws Exception {
        TestSupport.registerSip();
        SIPAdapter sip = SIPAdapter.getInstance(RuntimeEnvironment.getApplication());
        AtomicBoolean established = new AtomicBoolean();
        // The listener only records the established callback, and the wait below depends on it.
        SipCall call = sip.initiateCall("asmith", false, null, new SipCallListener() {
            @Override
            public void onCallEstablished(SipCall call) {
                established.set(true);
            }
        });
        assertTrue(TestSupport.signalUntil(null, established::get));
        // Toggling hold once marks the call held; toggling again resumes it.
        sip.toggleHold(call);
        assertTrue(sip.isCallOnhold());
        sip.toggleHold(call);
        assertFalse(sip.isCallOnhold());
        sip.endCall(call);
    }

    /** A registration after the SIP service died leaves one incoming call receiver, not the old one besides. */
    @Test
    public void reRegistrationAfterServiceDeathKeepsOneCallReceiver() throws Exception {
        TestSupport.registerSip();
        // Destroying the service and registering again must leave exactly one SIPCallReceiver
        // among the application's registered receivers.
        AmsipService.getService().onDestroy();
        TestSupport.registerSip();
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof SIPCallReceiver) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }

    /** The raw resource a played android.resource://package/id source names. */
    private static String tone(Application app, DataSource source) {
        // Builds each tone's android.resource URI from its raw resource id and compares it with
        // the played source. With no match, the source's own text is returned, so a failed
        // assertion shows what was played.
        for (String name : TONES) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/"
                    + app.getResources().getIdentifier(name, "raw", app.getPackageName()));
            if (DataSource.toDataSource(app, uri).equals(source)) {
                return name;
            }
        }
        return String.valueOf(source);
    }
}
