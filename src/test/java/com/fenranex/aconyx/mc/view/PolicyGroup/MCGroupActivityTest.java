package com.fenranex.aconyx.mc.view.PolicyGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.MCPagerListScreenTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MCGroupActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /** The user's policy group from the server opens a group conversation whose message reaches its members. */
    @Test
    public void policyGroupMessageReachesMembers() throws Exception {
        MCPagerListScreenTest.signIn(server, "jdoe");
        MCGroupActivity.actionMCContactGroup(RuntimeEnvironment.getApplication());
        Activity groups = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(groups).contains("Cardiology On Call"), 10000));
        ListView list = groups.findViewById(android.R.id.list);
        list.getChildAt(0).findViewById(R.id.group_row).performClick();
        Activity conversation = TestSupport.follow(groups);
        assertEquals(MCConversationScreen.class, conversation.getClass());
        ((EditText) conversation.findViewById(R.id.message_box)).setText("Rounds at 9");
        conversation.findViewById(R.id.btn_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.find("messages", "message", "Rounds at 9") != null, 10000));
        JsonObject stored = server.find("messages", "message", "Rounds at 9");
        assertEquals("G1_policy_group", StandInServer.str(stored, "thread-id"));
        assertEquals(1, stored.getAsJsonArray("recipients").size());
        assertEquals("mlee", StandInServer.str(stored.getAsJsonArray("recipients").get(0).getAsJsonObject(), "to-user-id"));
        assertTrue(StandInServer.str(stored, "group-details").contains("Cardiology On Call"));
    }
}
