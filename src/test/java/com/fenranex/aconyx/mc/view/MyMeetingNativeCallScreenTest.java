package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.ParticipantDialog;
import com.fenranex.aconyx.mc.service.ChatHeadService;
import com.fenranex.aconyx.mcf.mmcChat.Chat;
import com.flipkart.chatheads.ChatHead;
import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In the meeting call the organiser sees the parties from the meeting server, mutes one and
 * stops its listening, makes a web party presenter, sees the chat head, and chats with the room over
 * the meeting chat.
 */
public class MyMeetingNativeCallScreenTest extends StandInTest {

    /** Another device enters the room with the party pin, as its own app would. */
    private void guestJoins(String device) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/mmc/v1/partyauthentication").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("<PartyAuthenticationRequest><ConfId>7000101</ConfId><Pin>2211</Pin><DeviceName>" + device
                    + "</DeviceName></PartyAuthenticationRequest>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    /** A web party whose device is registered to Alan Smith joins. */
    private void webPartyOfAlanJoins() throws Exception {
        JsonObject web = new JsonObject();
        web.addProperty("user-name", "asmith");
        web.addProperty("device-id", "web-1");
        web.addProperty("device-type", "web");
        server.list("devices").add(web);
        guestJoins("MCweb-1");
    }

    /** A chat client of another party in the room; keeps what it receives. */
    static WebSocketClient chatClient(String identity, String name, List<String> received) throws Exception {
        WebSocketClient client = new WebSocketClient(new URI(MCController.getInstance().getWebSocketHost()
                .replace("http", "ws") + "/websocket/chat?username=" + identity + "&confid=7000101&dispname=" + name
                + "&sipusername=" + identity)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(client.connectBlocking());
        return client;
    }

    @Test
    public void showsPartiesMutesOneAndChats() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The organisation has its meetings dialled over the phone network.
        JsonObject nativeDial = new JsonObject();
        nativeDial.addProperty("setting-key", "NATIVE_DIAL_FEATURE");
        nativeDial.addProperty("setting-value", "1");
        nativeDial.addProperty("parameter-type", "hidden-parameter");
        server.list("user-configuration").add(nativeDial);
        MCController.getInstance().getAllUserConfigParams();
        MCInstantMeetingScreenTest.grantCallPermissions();
        guestJoins("guest-device");
        webPartyOfAlanJoins();

        MCJoin.actionMCJoin(RuntimeEnvironment.getApplication());
        MCJoin join = (MCJoin) TestSupport.follow(null);
        ((EditText) join.findViewById(R.id.meeting_id)).setText("7000101");
        ((EditText) join.findViewById(R.id.pin)).setText("4411");
        join.findViewById(R.id.btn_audio_call).performClick();
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        MyMeetingNativeCallScreen screen = (MyMeetingNativeCallScreen) TestSupport.follow(join);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(
                java.util.Arrays.asList("Jane Doe's room", "7000101", "2211", "4411")), 5000));

        // The chat head service binds as the platform would bind it.
        android.content.Intent head = new android.content.Intent(screen, ChatHeadService.class);
        ServiceController<ChatHeadService> headService = Robolectric.buildService(ChatHeadService.class, head).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(head,
                head.getComponent(), headService.get().onBind(head));
        // The phone call into the bridge is up: the meeting chat connects, and the chat head is
        // started for the meeting and shows over other apps.
        shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(TestSupport.idleUntil(() -> MCController.getInstance().getParticipantsList() != null, 10000));
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isMyMeeting", false));
        headService.withIntent(started).startCommand(0, 1);
        WindowManager windows = (WindowManager) headService.get().getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().anyMatch(v -> v instanceof ChatHead));

        screen.findViewById(R.id.participant_list_layout).performClick();
        TestSupport.idle();
        DialogFragment parties = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(1);
        ListView list = (ListView) parties.getDialog().findViewById(R.id.list_view);
        ListAdapter rows = list.getAdapter();
        assertEquals("Jane Doe (Organizer)", ((TextView) rows.getView(0, null, list).findViewById(R.id.participant_name)).getText().toString());
        assertEquals("Alan Smith", ((TextView) rows.getView(1, null, list).findViewById(R.id.participant_name)).getText().toString());
        assertEquals("Guest 1", ((TextView) rows.getView(2, null, list).findViewById(R.id.participant_name)).getText().toString().trim());
        rows.getView(2, null, list).findViewById(R.id.mic_layout).performClick();
        assertTrue(TestSupport.idleUntil(() -> "Mute".equals(server.data.getAsJsonObject("mmc-live").getAsJsonObject("7000101")
                .getAsJsonArray("parties").get(0).getAsJsonObject().get("speak").getAsString()), 5000));
        rows.getView(2, null, list).findViewById(R.id.hearing_layout).performClick();
        assertTrue(TestSupport.idleUntil(() -> "Mute".equals(server.data.getAsJsonObject("mmc-live").getAsJsonObject("7000101")
                .getAsJsonArray("parties").get(0).getAsJsonObject().get("listen").getAsString()), 5000));

        // With a screen share session open in the meeting (as the chat's ScreenshareInfo tells), the
        // web party is made presenter over the meeting chat; the list opened again shows it so.
        MCController.getInstance().setPresenterSessionId("share-1");
        rows.getView(1, null, list).findViewById(R.id.presenter_layout).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("MCweb-1 can share screen now."), 5000));
        screen.findViewById(R.id.participant_list_layout).performClick();
        TestSupport.idle();
        List<Fragment> dialogs = screen.getSupportFragmentManager().getFragments();
        ListView again = (ListView) ((DialogFragment) dialogs.get(dialogs.size() - 1)).getDialog().findViewById(R.id.list_view);
        assertTrue(((ToggleButton) again.getAdapter().getView(1, null, again).findViewById(R.id.presenter)).isChecked());

        List<String> guestReceived = new CopyOnWriteArrayList<String>();
        WebSocketClient guest = chatClient("guest-device", "Guest", guestReceived);
        guest.send("{\"Action\":\"Chat\",\"To\":\"togroup\",\"Message\":\"Hello all\",\"From\":\"guest-device\"}");
        assertTrue(TestSupport.idleUntil(() -> MCController.getInstance().getChatList() != null
                && "Hello all".equals(MCController.getInstance().getChatList().get(0).getMessage()), 5000));

        screen.findViewById(R.id.message_layout).performClick();
        MCMMCChatScreen chat = (MCMMCChatScreen) TestSupport.follow(screen);
        ((EditText) chat.findViewById(R.id.tie_msg_box)).setText("Welcome");
        chat.findViewById(R.id.send_msg).performClick();
        assertTrue(TestSupport.idleUntil(() -> guestReceived.stream().anyMatch(m -> m.contains("Welcome")), 5000));
        // The room echoes a chat to its sender.
        assertTrue(TestSupport.idleUntil(() -> MCController.getInstance().getChatList().size() == 2, 5000));
        Chat own = MCController.getInstance().getChatList().get(1);
        assertEquals("Welcome", own.getMessage());
        assertEquals("togroup", own.getRecipientId());
        guest.closeBlocking();
    }

    /** The parties dialog as the meeting call opens it, for a user in the room with this pin. */
    private static ListView partiesWithPin(String pin) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ParticipantDialog parties = new ParticipantDialog();
        Bundle args = new Bundle();
        args.putString("confId", "7000101");
        args.putString("partyPin", pin);
        parties.setArguments(args);
        parties.show(host.getSupportFragmentManager(), "parties");
        TestSupport.idle();
        ListView list = (ListView) parties.getDialog().findViewById(R.id.list_view);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        return list;
    }

    private JsonObject firstParty() {
        return server.data.getAsJsonObject("mmc-live").getAsJsonObject("7000101").getAsJsonArray("parties")
                .get(0).getAsJsonObject();
    }

    /** A party that is already muted when the list opens is unmuted by a tap on its mic. */
    @Test
    public void mutedPartyIsUnmutedByItsMic() throws Exception {
        TestSupport.signIn(server, "jdoe");
        guestJoins("guest-device");
        firstParty().addProperty("speak", "Mute");
        ListView list = partiesWithPin("4411");
        list.getAdapter().getView(1, null, list).findViewById(R.id.mic_layout).performClick();
        assertTrue(TestSupport.idleUntil(() -> "UnMute".equals(firstParty().get("speak").getAsString()), 5000));
    }

    /** A mute the server refuses, as the party has left meanwhile, leaves the mic usable. */
    @Test
    public void refusedMuteLeavesTheMicUsable() throws Exception {
        TestSupport.signIn(server, "jdoe");
        guestJoins("guest-device");
        ListView list = partiesWithPin("4411");
        View row = list.getAdapter().getView(1, null, list);
        server.data.getAsJsonObject("mmc-live").getAsJsonObject("7000101").getAsJsonArray("parties").remove(0);
        row.findViewById(R.id.mic_layout).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("Participant not found"), 5000));
        assertTrue(row.findViewById(R.id.mic).isEnabled());
    }

    /** With the party pin the presenter's row shows the presentation mark, not a drop control. */
    @Test
    public void partyPinMarksThePresenterWithoutADrop() throws Exception {
        TestSupport.signIn(server, "jdoe");
        guestJoins("guest-device");
        firstParty().addProperty("presenter", true);
        ListView list = partiesWithPin("2211");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.presenter_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.remove_dialout_layout).getVisibility());
    }

    /** A touch on the presenter toggle that turns into a scroll leaves the presenter as it is. */
    @Test
    public void presenterTouchScrolledAwayKeepsThePresenter() throws Exception {
        TestSupport.signIn(server, "jdoe");
        webPartyOfAlanJoins();
        guestJoins("guest-device");
        firstParty().addProperty("presenter", true);
        MCController.getInstance().connectChatRoom("7000101");
        ListView list = partiesWithPin("4411");
        View row = list.getAdapter().getView(1, null, list);
        View presenter = row.findViewById(R.id.presenter);
        presenter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        presenter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // As the list scrolls, the presenter's row is drawn for the guest, then for the presenter again.
        list.getAdapter().getView(2, row, list);
        assertTrue(((ToggleButton) list.getAdapter().getView(1, null, list).findViewById(R.id.presenter)).isChecked());
    }
}
