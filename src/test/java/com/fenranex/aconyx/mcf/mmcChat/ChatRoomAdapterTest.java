package com.fenranex.aconyx.mcf.mmcChat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The meeting chat client against the stand-in's chat room: room and private chats, party list, leaving. */
public class ChatRoomAdapterTest extends StandInTest {

    /** A party in room 81000001 whose listener calls are kept as "method [arguments]". */
    private ChatRoomAdapter party(String identity, String name, List<String> events) throws Exception {
        String host = server.find("hospitals", "domain", TestSupport.DOMAIN).getAsJsonObject("configuration")
                .get("websocket-host").getAsString();
        ChatRoomAdapter room = new ChatRoomAdapter(host, "81000001", identity, name);
        // The listener is a dynamic proxy, so every ChatListener method reaches one handler, and
        // calls added to the interface are still recorded.
        room.connect(10, (ChatListener) Proxy.newProxyInstance(ChatListener.class.getClassLoader(),
                new Class<?>[]{ChatListener.class}, (proxy, method, args) -> {
                    // The participant list is flattened to identity=name pairs, and trim drops the
                    // last space; Ann then Bob gives "list dev-a=Ann dev-b=Bob".
                    if (method.getName().equals("onParticipantList")) {
                        StringBuilder names = new StringBuilder();
                        for (ChatParticipant p : (List<ChatParticipant>) args[0]) {
                            names.append(p.getIdentityName()).append('=').append(p.getDisplayName()).append(' ');
                        }
                        events.add("list " + names.toString().trim());
                    } else if (!method.getName().equals("onOpen")) {
                        events.add(method.getName() + " " + Arrays.toString(args));
                    }
                    return null;
                }));
        return room;
    }

    private static boolean waitFor(List<String> events, String event) {
        return TestSupport.idleUntil(() -> events.contains(event), 15000);
    }

    @Test
    public void chatsGoToTheRoomOrToOnePartyAndBackToTheSender() throws Exception {
        List<String> a = new CopyOnWriteArrayList<String>();
        List<String> b = new CopyOnWriteArrayList<String>();
        List<String> c = new CopyOnWriteArrayList<String>();
        ChatRoomAdapter ann = party("dev-a", "Ann", a);
        // Ann's own list is awaited before Bob joins, so the later three-name list has a fixed
        // order.
        assertTrue(waitFor(a, "list dev-a=Ann"));
        ChatRoomAdapter bob = party("dev-b", "Bob", b);
        assertTrue(waitFor(a, "onParticipantJoined [Bob]"));
        party("dev-c", "Cy", c);
        assertTrue(waitFor(a, "list dev-a=Ann dev-b=Bob dev-c=Cy"));

        ann.sendRoomChat("Hello room");
        // A room chat reaches every party, including its sender, and its last argument is
        // "togroup".
        assertTrue(waitFor(c, "onMessage [Ann, Hello room, dev-a, togroup]"));
        assertTrue(waitFor(a, "onMessage [Ann, Hello room, dev-a, togroup]"));

        bob.sendPrivateChat("dev-a", "Just you");
        // A private chat carries the recipient's identity in place of "togroup" and is echoed back
        // to the sender.
        assertTrue(waitFor(a, "onMessage [Bob, Just you, dev-b, dev-a]"));
        assertTrue(waitFor(b, "onMessage [Bob, Just you, dev-b, dev-a]"));

        bob.sendInfo("is typing some text..");
        assertTrue(waitFor(a, "onTypingStart [Bob]"));
        bob.close();
        assertTrue(waitFor(a, "onParticipantDisconnect [Bob]"));
        // The waits above have already let later events arrive, so the private chat's absence from
        // Cy's list is meaningful.
        assertFalse(c.contains("onMessage [Bob, Just you, dev-b, dev-a]"));
    }

    /** Chats sent right after joining, before the socket is open, reach the room in their order. */
    @Test
    public void chatsSentBeforeTheSocketOpensArriveInOrder() throws Exception {
        List<String> a = new CopyOnWriteArrayList<String>();
        party("dev-a", "Ann", a);
        assertTrue(waitFor(a, "list dev-a=Ann"));
        // Bob sends without waiting for any of his own events, so both chats are queued before his
        // socket opens.
        ChatRoomAdapter bob = party("dev-b", "Bob", new CopyOnWriteArrayList<String>());
        bob.sendRoomChat("One");
        bob.sendRoomChat("Two");
        String one = "onMessage [Bob, One, dev-b, togroup]";
        String two = "onMessage [Bob, Two, dev-b, togroup]";
        assertTrue(waitFor(a, two));
        // indexOf finds first occurrences, so this checks that One arrived before Two.
        assertTrue(a.contains(one) && a.indexOf(one) < a.indexOf(two));
    }
}
