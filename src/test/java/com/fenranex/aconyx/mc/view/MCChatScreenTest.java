package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beldanix.amsip.AmsipTask;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mc.view.helper.ContactClickListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.chat.ChatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

/** Chat behind the licence check, with SIP registered. */
public class MCChatScreenTest extends StandInTest {

    private static final Contact ALAN = new Contact("asmith@demo", "Dr.", "Alan", "Smith");

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    private static Activity chatList() throws Exception {
        MCChatHomeScreen.actionMCChat(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        return TestSupport.next();
    }

    private static boolean shows(Activity screen, String text) {
        return TestSupport.signalUntil(null, () -> TestSupport.texts(screen).contains(text));
    }

    /**
     * A conversation opened from the chat list shows its history from the chat server; a text sent
     * there reaches the chat server through the SIP stand-in and is still there when the chat is
     * opened again.
     */
    @Test
    public void sentTextIsKeptOnReopening() throws Exception {
        TestSupport.registerSip();
        Activity list = chatList();
        assertEquals(Arrays.asList("Chat", "Search messages"), TestSupport.texts(list));
        ChatUtil.openChatScreen(list, ALAN);
        Activity chat = TestSupport.next();
        assertTrue(shows(chat, "On my way."));
        assertTrue(TestSupport.texts(chat).contains("Can you look at the echo for bed 12A?"));

        ((EditText) chat.findViewById(R.id.message_box)).setText("Thanks");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(shows(chat, "Thanks"));
        assertTrue(TestSupport.signalUntil(null, () -> server.find("chat-messages", "content", "Thanks") != null));
        assertEquals("asmith", StandInServer.str(server.find("chat-messages", "content", "Thanks"), "to"));

        chat.findViewById(R.id.title_left_view).performClick();
        Activity again = TestSupport.next();
        ChatUtil.openChatScreen(again, ALAN);
        assertTrue(shows(TestSupport.next(), "Thanks"));
    }

    /**
     * A text from Alan Smith's SIP user (no domain: the organisation's user domain is added) is
     * shown in the chat list and counted as unread; his chat, opened from the list, shows it and
     * counts it read.
     */
    @Test
    public void receivedTextIsShownAndCountedUnread() throws Exception {
        TestSupport.registerSip();
        Activity list = chatList();
        AmsipTask.getAmsipTask().remoteMessage("<sip:asmith@127.0.0.1>", "<sip:jdoe@127.0.0.1>", "Are you free?");
        assertTrue(shows(list, "Are you free?"));
        List<MCNotificationDetails> unread = MCController.getInstance().getChatNotifications();
        assertEquals(1, unread.size());
        assertEquals("asmith@demo", unread.get(0).getSenderId());
        assertEquals(1, unread.get(0).getUnseenCount());

        ListView chats = list.findViewById(R.id.message_list_view);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        Activity chat = TestSupport.next();
        assertTrue(shows(chat, "Are you free?"));
        assertEquals(0, MCController.getInstance().getChatNotifications().size());
    }

    /**
     * The chat list's compose picks a contact from the directory; the chat with her opens. Back on
     * the list (Back key), and on a new list (the chat's back arrow), a new chat opens one chat
     * screen, titled with her name.
     */
    @Test
    public void chatFromChatListOpensForPickedContact() throws Exception {
        MCController.getInstance().syncAddressbook();
        Activity list = chatList();
        MCChatScreen chat = pickFromChatList(list);
        assertEquals("mlee@demo", chat.mRemoteUserId);
        assertTrue(shows(chat, "Linda Green is asking for you."));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        MCChatScreen again = pickFromChatList(list);
        assertEquals("Lee, Mary, RN", ((TextView) again.findViewById(R.id.title_centre_view)).getText().toString());
        assertNull(TestSupport.nextStarted());

        again.findViewById(R.id.title_left_view).performClick();
        MCChatScreen third = pickFromChatList(TestSupport.next());
        assertEquals("Lee, Mary, RN", ((TextView) third.findViewById(R.id.title_centre_view)).getText().toString());
        assertNull(TestSupport.nextStarted());
    }

    /** A chat's row in the chat list shows the labels the user gave its contact. */
    @Test
    public void chatListRowShowsContactLabels() throws Exception {
        MCController.getInstance().syncAddressbook();
        TestSupport.registerSip();
        Activity list = chatList();
        AmsipTask.getAmsipTask().remoteMessage("<sip:asmith@127.0.0.1>", "<sip:jdoe@127.0.0.1>", "Are you free?");
        assertTrue(shows(list, "Are you free?"));
        assertTrue(TestSupport.texts(list).contains("Night shift"));
    }

    /** A contact tapped in a single-pick list, sent as separate extras, opens the chat with that user. */
    @Test
    public void chatOpensForContactTappedInSinglePickList() throws Exception {
        chatList();
        ArrayList<Address> contacts = new ArrayList<>(List.of(new Address("mlee@demo", "", "Mary", "Lee")));
        new ContactClickListener(contacts, MCConstants.MESSAGE_CONTACT, Robolectric.buildActivity(Activity.class).setup().get(),
                null, null).onItemClick(null, null, 0, 0);
        TestSupport.idle();
        assertEquals("mlee@demo", ((MCChatScreen) TestSupport.next()).mRemoteUserId);
    }

    private static MCChatScreen pickFromChatList(Activity list) throws Exception {
        list.findViewById(R.id.title_right_view).performClick();
        MCAllContact picker = (MCAllContact) TestSupport.next();
        ArrayList<View> names = new ArrayList<>();
        assertTrue(TestSupport.texts(picker).toString(), TestSupport.idleUntil(() -> {
            picker.getWindow().getDecorView().findViewsWithText(names, "Lee, Mary, RN", View.FIND_VIEWS_WITH_TEXT);
            return !names.isEmpty();
        }, 8000));
        ((View) names.get(0).getParent().getParent()).performClick();
        shadowOf(picker).clickMenuItem(R.id.done);
        TestSupport.idle();
        // The finished picker is destroyed, as the platform does, which clears its selection.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(picker);
        return (MCChatScreen) TestSupport.next();
    }
}
