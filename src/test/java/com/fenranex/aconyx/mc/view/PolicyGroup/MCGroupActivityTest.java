/*
 * Runs the policy group flow against the server: after sign-in the group screen loads the user's
 * groups, and tapping the first row opens a conversation screen. A message typed there is then
 * sent and read back from the server's messages, where its thread id, its one recipient and its
 * group details are checked.
 */
package com.fenranex.aconyx.mc.view.PolicyGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class MCGroupActivityTest extends StandInTest {

    /** The user's policy group from the server opens a group conversation whose message reaches its members. */
    @Test
    public void policyGroupMessageReachesMembers() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCGroupActivity.actionMCContactGroup(RuntimeEnvironment.getApplication());
        Activity groups = TestSupport.next();
        // The list fills asynchronously, so the test waits for the group name before clicking; on
        // an empty list getChildAt(0) would return null.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(groups).contains("Cardiology On Call"), 10000));
        ListView list = groups.findViewById(android.R.id.list);
        // The click goes to the row's inner view, which is what opens the conversation.
        list.getChildAt(0).findViewById(R.id.group_row).performClick();
        Activity conversation = TestSupport.follow(groups);
        assertEquals(MCConversationScreen.class, conversation.getClass());
        ((EditText) conversation.findViewById(R.id.message_box)).setText("Rounds at 9");
        conversation.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous, so the test polls the server until a message with this text is
        // stored before reading its fields.
        assertTrue(TestSupport.idleUntil(() -> server.find("messages", "message", "Rounds at 9") != null, 10000));
        JsonObject stored = server.find("messages", "message", "Rounds at 9");
        assertEquals("G1_policy_group", StandInServer.str(stored, "thread-id"));
        // There is exactly one recipient: the group's member, not the sender.
        assertEquals(1, stored.getAsJsonArray("recipients").size());
        assertEquals("mlee", StandInServer.str(stored.getAsJsonArray("recipients").get(0).getAsJsonObject(), "to-user-id"));
        // The group details only need to contain the group name, not equal it.
        assertTrue(StandInServer.str(stored, "group-details").contains("Cardiology On Call"));
    }
}
