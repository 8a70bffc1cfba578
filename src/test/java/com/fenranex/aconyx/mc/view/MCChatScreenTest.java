package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.chat.ChatUtil;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MCChatScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /**
     * J29: a conversation opened from the chat list shows its history from the chat server; a new
     * message can't go out (SIP is not registered without a voice licence); the chat list then
     * holds the conversation.
     */
    @Test
    public void chatShowsHistoryAndSendIsRefused() throws Exception {
        MCChatHomeScreen.actionMCChat(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity home = TestSupport.next();
        assertEquals(Arrays.asList("Chat", "Search messages"), TestSupport.texts(home));
        ChatUtil.openChatScreen(home, new Contact("asmith@demo", "Dr.", "Alan", "Smith"));
        Activity chat = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(chat).contains("On my way."), 8000));
        assertTrue(TestSupport.texts(chat).contains("Can you look at the echo for bed 12A?"));

        ((EditText) chat.findViewById(R.id.message_box)).setText("Thanks");
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> "Could not send the message.".equals(ShadowToast.getTextOfLatestToast()), 8000));

        chat.findViewById(R.id.title_left_view).performClick();
        Activity list = TestSupport.next();
        assertEquals(MCChatHomeScreen.class, list.getClass());
        assertTrue(TestSupport.texts(list).contains("On my way."));
    }
}
