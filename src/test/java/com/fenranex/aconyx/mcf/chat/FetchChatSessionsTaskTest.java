/*
 * Checks how the chat fetch task and the history parser fill the chat map shared through the
 * MCController singleton, keyed by partner address. The first test signs in, runs
 * FetchChatSessionsTask on the thread pool and polls the map until it holds two sessions, so the
 * assertions run only after the background work has landed. The second test seeds the map with an
 * open session holding a stale message. It then feeds an inline XML reply straight to
 * ChatHistoryParser through a SAX parser, with no network call. What one step puts in the map is
 * what the next step reads.
 */
package com.fenranex.aconyx.mcf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Contact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/** The chat server's XML: the latest message per partner (after SIP registration) and a partner's history. */
public class FetchChatSessionsTaskTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Signing in as jdoe gives the fetch task an account whose latest chats the server can
        // answer; the tests expect asmith@demo and mlee@demo among the partners.
        TestSupport.signIn(server, "jdoe");
    }

    /** latestUserChat gives one session per partner holding its latest message, seen from the user's side. */
    @Test
    public void latestChatsBecomeSessions() throws Exception {
        // executeOnExecutor on the thread pool runs the task off the main looper, so its result
        // has to be awaited, not assumed.
        new FetchChatSessionsTask(RuntimeEnvironment.getApplication(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Map<String, ChatSession> sessions = MCController.getInstance().getChatHashMap();
        // Waits up to 8000 ms for exactly two entries; the lambda re-reads the size of the same
        // map object on each poll, so it sees entries the task adds later.
        assertTrue(TestSupport.idleUntil(() -> sessions.size() == 2, 8000));
        List<ChatMessage> withSmith = sessions.get("asmith@demo").getIMMessages();
        assertEquals(1, withSmith.size());
        assertEquals("On my way.", withSmith.get(0).getMessage());
        // DELIVERED_MESSAGE marks the latest message with asmith as one the signed-in user sent,
        // while mlee's latest, checked next, is RECEIVED_MESSAGE.
        assertEquals(ChatMessage.MessageStatus.DELIVERED_MESSAGE, withSmith.get(0).getDirection());
        assertEquals(ChatMessage.MessageStatus.RECEIVED_MESSAGE, sessions.get("mlee@demo").getIMMessages().get(0).getDirection());
        // The timestamp is compared as a long in milliseconds.
        assertEquals(1700000500000L, sessions.get("mlee@demo").getIMMessages().get(0).getTimestamp());
    }

    /**
     * A history replaces the messages of the partner's open session, oldest first; a message still
     * waiting is now received and an unknown direction counts as delivered. Without a session the
     * history is dropped.
     */
    @Test
    public void historyReplacesTheOpenSession() throws Exception {
        ChatSession open = new ChatSession();
        open.setRecipient(new Contact("asmith@demo", "Dr.", "Alan", "Smith"));
        ChatMessage stale = new ChatMessage();
        stale.setMessage("stale");
        open.getIMMessages().add(stale);
        // The session is keyed by the bare partner address, the same string ChatHistoryParser is
        // given below, which is how the parser finds it.
        MCController.getInstance().getChatHashMap().put("asmith@demo", open);
        // The XML lists the newer message first; the assertions expect "first" (timestamp 1000) at
        // index 0 and "second" (2000) at index 1 afterwards.
        String xml = "<UserChatHistoryResponse>"
                + "<Message><Content>second</Content><Timestamp>2000</Timestamp><Type>text</Type><Direction>WAITING_MESSAGE</Direction></Message>"
                + "<Message><Content>first</Content><Timestamp>1000</Timestamp><Type>text</Type><Direction>SEEN</Direction></Message>"
                + "</UserChatHistoryResponse>";
        parse(xml, new ChatHistoryParser("asmith@demo"));
        List<ChatMessage> messages = open.getIMMessages();
        // Two messages, not three: the stale one was replaced, not kept alongside the history.
        assertEquals(2, messages.size());
        assertEquals("first", messages.get(0).getMessage());
        assertEquals(ChatMessage.MessageStatus.DELIVERED_MESSAGE, messages.get(0).getDirection());
        assertEquals(ChatMessage.MessageStatus.RECEIVED_MESSAGE, messages.get(1).getDirection());

        // The same XML for mlee, who has no entry in the map; the lookup afterwards shows the
        // parser did not create a session for it.
        parse(xml, new ChatHistoryParser("mlee@demo"));
        assertEquals(null, MCController.getInstance().getChatHashMap().get("mlee@demo"));
    }

    /**
     * Parses the string synchronously with a default SAX parser, so the handler's effects are
     * complete when this returns; any DefaultHandler subclass can be passed.
     */
    private static void parse(String xml, org.xml.sax.helpers.DefaultHandler handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    }
}
