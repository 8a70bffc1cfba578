package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInServer;

public class MCConversationScreenTest extends StandInTest {

    /**
     * The inbox row opens the conversation: both messages shown, the sent one with its recipient's
     * read status, and the received one is marked read on the server.
     */
    @Test
    public void conversationShowsThreadAndMarksItRead() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        TestSupport.idleUntil(() -> TestSupport.texts(inbox).contains("Reviewed: no acute findings."), 10000);
        ListView list = inbox.findViewById(android.R.id.list);
        list.getChildAt(0).performClick();
        Activity screen = TestSupport.follow(inbox);
        assertEquals(MCConversationScreen.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(Arrays.asList(
                "Can you review the chest X-ray of Robert Brown?", "Read", "Reviewed: no acute findings.")), 10000));
        assertTrue(TestSupport.idleUntil(() -> "READ".equals(StandInServer.str(server.find("messages", "pager-id", "M-seed-2")
                .getAsJsonArray("recipients").get(0).getAsJsonObject(), "status")), 10000));
    }
}
