package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.StandInServer;

public class MCMessageComposeScreenTest extends StandInTest {

    /** New message from the inbox: recipient picked, a stored template sent as important; it lands in the recipient's inbox. */
    @Test
    public void composedMessageReachesRecipientInbox() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        inbox.findViewById(R.id.group_message_fab).performClick();
        Activity compose = TestSupport.follow(inbox);
        assertEquals(MCMessageComposeScreen.class, compose.getClass());

        AutoCompleteTextView box = compose.findViewById(R.id.recipient_box);
        box.setText("Smi");
        assertTrue(TestSupport.idleUntil(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0, 10000));
        ListView dropDown = new ListView(compose);
        dropDown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        Activity conversation = TestSupport.follow(compose);
        assertEquals(MCConversationScreen.class, conversation.getClass());

        conversation.findViewById(R.id.layout_btn_priority).performClick();
        conversation.findViewById(R.id.layout_menu_item_template).performClick();
        ListView templates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.template_list);
        shadowOf(templates).performItemClick(2);
        assertEquals("On my way.", ((EditText) conversation.findViewById(R.id.message_box)).getText().toString());
        conversation.findViewById(R.id.btn_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.find("messages", "message", "On my way.") != null, 10000));
        JsonObject stored = server.find("messages", "message", "On my way.");
        assertEquals("jdoe", StandInServer.str(stored, "pager-sender"));
        assertEquals(MessageAdapter.MESSAGE_PRIORITY_CRITICAL, StandInServer.str(stored, "pager-priority"));

        String session = "S-asmith";
        server.sessions.put(session, "asmith");
        ArrayList<Message> inboxOfSmith = new MessageAdapter(server.baseUrl() + "/mcf", "1001", "asmith", session)
                .fetchPendingMessages();
        assertEquals(1, inboxOfSmith.size());
        assertEquals("On my way.", inboxOfSmith.get(0).getMessage());
        assertEquals("jdoe@demo", inboxOfSmith.get(0).getSenderId());
    }
}
