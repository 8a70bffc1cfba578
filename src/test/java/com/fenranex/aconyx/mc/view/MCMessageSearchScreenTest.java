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

public class MCMessageSearchScreenTest extends StandInTest {

    /**
     * A server search finds the thread by its older message and opens it; a patient tag opens its
     * messages from the server.
     */
    @Test
    public void searchFindsThreadAndTagShowsItsMessages() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCMessageSearchScreen.actionMCServerMessage(RuntimeEnvironment.getApplication(), "X-ray");
        Activity search = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(search).contains("Can you review the chest X-ray of Robert Brown?"), 10000));
        ListView list = search.findViewById(android.R.id.list);
        list.getChildAt(0).performClick();
        Activity conversation = TestSupport.follow(search);
        assertEquals(MCSearchConversationScreen.class, conversation.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(conversation).containsAll(Arrays.asList(
                "Can you review the chest X-ray of Robert Brown?", "Reviewed: no acute findings.")), 10000));

        MCTagConversationScreen.actionViewTagConversations(RuntimeEnvironment.getApplication(), "mrn::MRN100");
        Activity tag = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(tag).containsAll(Arrays.asList(
                "Can you review the chest X-ray of Robert Brown?", "Reviewed: no acute findings.")), 10000));
    }
}
