/*
 * Follows a broadcast from the inbox to its recipients list. The compose action opens
 * MCMessageComposeScreen, and the contact button is checked only for starting MCContactGroup. The
 * picker's answer is then injected as the "group_list" local broadcast carrying one AddressGroup,
 * G2. After Done, the conversation sends the text, and the server's "messages" record is checked
 * for a jdoe_broadcast_ thread id and asmith as recipient. The recipients screen lists the group
 * name straight after sending, but lists the member "Alan" once the thread is reopened from the
 * inbox.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.StandInServer;

/** A broadcast to a contact group, and the list of its recipients. */
public class MCBroadcastListTest extends StandInTest {

    /**
     * A broadcast composed to a contact group reaches the group's member and lists the group as its
     * recipient; its thread, opened again from the inbox, lists that member.
     */
    @Test
    public void broadcastReachesGroupAndListsItsRecipients() throws Exception {
        MCAllContactTest.signInAndSync(server);
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        Menu menu = ((Toolbar) inbox.findViewById(R.id.toolbar)).getMenu();
        // The broadcast compose item must be visible in the inbox toolbar before it is triggered.
        assertTrue(menu.findItem(R.id.compose_broadcast).isVisible());
        menu.performIdentifierAction(R.id.compose_broadcast, 0);
        Activity compose = TestSupport.follow(inbox);
        assertEquals(MCMessageComposeScreen.class, compose.getClass());
        compose.findViewById(R.id.img_add_contact).performClick();
        // Only the start of the group picker is checked; the picker itself never runs.
        assertEquals(MCContactGroup.class.getName(), TestSupport.nextStarted());
        // the group picker's choice, as MCContactGroupTest shows it sent
        ArrayList<AddressGroup> picked = new ArrayList<AddressGroup>();
        AddressGroup imaging = new AddressGroup();
        imaging.setGroupId("G2");
        imaging.setGroupName("Imaging desk");
        picked.add(imaging);
        // The action "group_list" and the extra "GroupList" must match what the compose screen's
        // receiver reads.
        LocalBroadcastManager.getInstance(compose).sendBroadcast(new Intent("group_list").putParcelableArrayListExtra("GroupList", picked));
        // Idling lets the local broadcast reach the compose screen before Done is pressed.
        TestSupport.idle();
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        Activity conversation = TestSupport.follow(compose);
        assertEquals(MCConversationScreen.class, conversation.getClass());

        ((EditText) conversation.findViewById(R.id.message_box)).setText("Clinic closes at 5");
        conversation.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous, so the server's messages are polled for the text.
        assertTrue(TestSupport.idleUntil(() -> server.find("messages", "message", "Clinic closes at 5") != null, 10000));
        JsonObject sent = server.find("messages", "message", "Clinic closes at 5");
        assertTrue(StandInServer.str(sent, "thread-id").startsWith("jdoe_broadcast_"));
        // asmith is the member of group G2, so the group resolves to that user on the server.
        assertEquals("asmith", StandInServer.str(sent.getAsJsonArray("recipients").get(0).getAsJsonObject(), "to-user-id"));
        // right after sending, the recipients are the group it went to
        conversation.findViewById(R.id.layout_title).performClick();
        ListView sentTo = TestSupport.follow(conversation).findViewById(R.id.group_users_list_view);
        // Right after sending, the list holds the group's name; the item's text is trimmed before
        // it is compared.
        assertEquals("Imaging desk", sentTo.getAdapter().getItem(0).toString().trim());

        // the thread, opened again from the inbox, lists the group's members as its recipients
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity again = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(again).contains("Clinic closes at 5"), 10000));
        ((ListView) again.findViewById(android.R.id.list)).getChildAt(0).performClick();
        Activity thread = TestSupport.follow(again);
        TestSupport.idle();
        thread.findViewById(R.id.layout_title).performClick();
        Activity recipients = TestSupport.follow(thread);
        assertEquals(MCBroadcastList.class, recipients.getClass());
        ListView names = recipients.findViewById(R.id.group_users_list_view);
        // One member is listed, shown as "Alan", rather than the group's name.
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Alan", names.getAdapter().getItem(0).toString().trim());
    }
}
