/*
 * Exercises MCController's messaging end to end against the test server. Messages queued in
 * MCStorage's outbox are sent by sendPager. A second MessageAdapter signed in as asmith acts as
 * the recipient, and syncMessageReports brings that recipient's actions back into storage. Each
 * test starts signed in as jdoe. Recall and delete are checked from both sides: in this device's
 * storage and in what asmith then fetches.
 */
package com.fenranex.aconyx.mc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.MCStorage;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The messaging section of MCController: outbox, reports, recall, against the stand-in server. */
public class MCControllerMessagingTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /**
     * Builds a message from jdoe whose thread id is T- plus the id, so outgoing("P-1") lands in
     * thread T-P-1. Each recipient string fills two of its Contact's four constructor arguments,
     * and with no recipients the list is empty.
     */
    private static Message outgoing(String id, String... recipients) {
        Message message = new Message();
        message.setId(id);
        message.setThreadId("T-" + id);
        message.setSenderId("jdoe");
        message.setMessage("Labs are back");
        message.setPriority(MessageAdapter.MESSAGE_PRIORITY_NORMAL);
        message.setImageAttId(null);
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        for (String recipient : recipients) {
            contacts.add(new Contact(recipient, "", recipient, ""));
        }
        message.setRecipientList(contacts);
        return message;
    }

    /**
     * The outbox goes to the server; the recipients' delivery and read then come back as reports,
     * one per recipient, and the sent message keeps the latest status.
     */
    @Test
    public void sentMessageGetsRecipientReports() throws Exception {
        MCStorage storage = MobileCare.getMCStorage();
        storage.insertOutgoingMessage(outgoing("P-1", "asmith@demo", "nobody"));
        // Two recipients here; sendPager returns true and the outbox is then empty.
        assertTrue(MCController.getInstance().sendPager());
        assertTrue(storage.getOutboxMessages().isEmpty());

        // Registers session S-asmith for asmith on the server, so a second adapter can act as the
        // recipient without signing in through the controller.
        server.sessions.put("S-asmith", "asmith");
        MessageAdapter asmith = new MessageAdapter(server.baseUrl() + "/mcf", "1001", "asmith", "S-asmith");
        assertEquals("P-1", asmith.fetchPendingMessages().get(0).getId());
        // Fetching the pending message and acknowledging its thread as read are the recipient's
        // actions that the reports synced below reflect.
        assertTrue(asmith.acknowledgeThreadRead(new ArrayList<String>(Collections.singletonList("P-1"))));

        MCController.getInstance().syncMessageReports(false);
        Map<String, MessageStatusReport> reports = new HashMap<String, MessageStatusReport>();
        // Reports are keyed by recipient, so the checks below do not depend on their order.
        for (MessageStatusReport report : storage.fetchMessageReports("P-1")) {
            reports.put(report.getRecipient(), report);
        }
        // asmith, who fetched and read, has status 4 and a read time; nobody, who did neither, has
        // status 2.
        assertEquals("4", reports.get("asmith@demo").getMessageStatus());
        assertTrue(reports.get("asmith@demo").getReadTime() > 0);
        assertEquals("2", reports.get("nobody").getMessageStatus());
        Message stored = storage.getMessageDetails("P-1");
        assertEquals(MessageAdapter.MESSAGE_SENTBOX, stored.getmMessageFolder());
        // The stored message sits in the sent folder with response status 4, the same as asmith's
        // report.
        assertEquals(4, stored.getResponseStatus());
    }

    /** A message the server refuses stays in the outbox; an id with no stored message sends nothing. */
    @Test
    public void refusedMessageStaysInOutbox() throws Exception {
        MCStorage storage = MobileCare.getMCStorage();
        storage.insertOutgoingMessage(outgoing("P-2"));
        // outgoing("P-2") has no recipients; sendPager returns false and the message stays queued.
        assertFalse(MCController.getInstance().sendPager());
        assertEquals("P-2", storage.getOutboxMessages().get(0).getId());
        assertFalse(MCController.getInstance().sendSinglePager("P-unknown"));
        // The server holds no message with pager-id P-2, so the refusal stored nothing.
        assertNull(server.find("messages", "pager-id", "P-2"));
    }

    /**
     * A recalled message leaves this device and the recipient's conversation; a deleted one only
     * this user's.
     */
    @Test
    public void recallRemovesForEveryoneDeleteForTheUser() throws Exception {
        // The thread T-seed-1 is fetched first, so its messages are in local storage before recall
        // and delete act on them.
        MCController.getInstance().fetchThreadConversations("T-seed-1", 1);
        assertTrue(MCController.getInstance().recallMessage("M-seed-1"));
        assertTrue(MCController.getInstance().deleteMessage(new String[] {"M-seed-2"}));
        // getMessageDetails still returns an object for an id it no longer holds, with a null id,
        // so the check reads getId rather than testing the object for null.
        assertNull(MobileCare.getMCStorage().getMessageDetails("M-seed-1").getId());
        assertNull(MobileCare.getMCStorage().getMessageDetails("M-seed-2").getId());
        // Fetched again, the thread is empty for jdoe: the recalled message is gone everywhere and
        // the deleted one for this user.
        assertTrue(MCController.getInstance().fetchThreadConversations("T-seed-1", 1).isEmpty());

        server.sessions.put("S-asmith", "asmith");
        ArrayList<Message> theirs = new MessageAdapter(server.baseUrl() + "/mcf", "1001", "asmith", "S-asmith")
                .fetchThreadConversations("T-seed-1", null, 1, 20);
        // asmith still sees the deleted M-seed-2 but not the recalled M-seed-1.
        assertEquals(1, theirs.size());
        assertEquals("M-seed-2", theirs.get(0).getId());
    }
}
