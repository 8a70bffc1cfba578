package com.fenranex.aconyx.mcf.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** MessageAdapter's requests and parsers against the stand-in server. */
public class MessageAdapterTest extends StandInTest {

    private MessageAdapter adapterOf(String user) {
        server.sessions.put("S-" + user, user);
        return new MessageAdapter(server.baseUrl() + "/mcf/", "1001", user, "S-" + user);
    }

    /**
     * Keeps the message order, so the assertions also check how the server sorted the list.
     */
    private static List<String> ids(List<Message> messages) {
        List<String> ids = new ArrayList<String>();
        for (Message message : messages) {
            ids.add(message.getId());
        }
        return ids;
    }

    /** A sent message comes back to its recipient with its attachments, tag and sender; only once as pending. */
    @Test
    public void pendingMessageKeepsAttachmentsAndIsDeliveredOnce() throws Exception {
        EChartReportAttachment report = new EChartReportAttachment("P100", "MRN100", "Robert Brown", "3", "Vitals", "L1",
                "T", "O", "");
        // asmith sends to jdoe with pager id P-7 in thread T-7. The message carries voice and
        // image ids, a report attachment and the tag "*MRN100".
        Message sent = adapterOf("asmith").sendMessage(null, "P-7", "T-7", new String[] {"jdoe"}, "See the vitals",
                MessageAdapter.MESSAGE_PRIORITY_URGENT, "VoicePage7.amr", "Image7.png", true, report,
                new ArrayList<String>(Arrays.asList("*MRN100")), null, false, false);
        assertNotNull(sent);
        // The server time is filled in from the reply, so a positive value shows the send was
        // answered.
        assertTrue(sent.getServerTime() > 0);

        MessageAdapter jdoe = adapterOf("jdoe");
        ArrayList<Message> pending = jdoe.fetchPendingMessages();
        // The new message P-7 comes before the seeded pending M-seed-2.
        assertEquals(Arrays.asList("P-7", "M-seed-2"), ids(pending));
        Message received = pending.get(0);
        assertEquals("asmith@demo", received.getSenderId());
        assertEquals("Alan", received.getSenderFirstName());
        assertEquals("URGENT", received.getPriority());
        assertEquals("VoicePage7.amr", received.getVoiceMessageId());
        assertEquals("Image7.png", received.getImageAttId());
        assertEquals("P100", received.getPatientReportAttachment().getPatientId());
        assertEquals("MRN100", received.getPatientReportAttachment().getPatientMRN());
        assertEquals("Vitals", received.getPatientReportAttachment().getReportName());
        // The tag was sent as "*MRN100" and is read back in the server's form "mrn::MRN100".
        assertEquals(Arrays.asList("mrn::MRN100"), received.getTagList());
        assertEquals(MessageAdapter.MESSAGE_UNREAD, received.getLocalReadFlag());
        assertEquals("jdoe", received.getToUserList().get(0).getId());

        // The first fetch marked the message delivered, so a second fetch is empty and the stored
        // recipient status is DELIVERED.
        assertTrue(jdoe.fetchPendingMessages().isEmpty());
        assertEquals("DELIVERED", StandInServer.str(server.find("messages", "pager-id", "P-7")
                .getAsJsonArray("recipients").get(0).getAsJsonObject(), "status"));
    }

    /** Thread pages run newest first over 1-based ranges; the archive flag splits the thread list. */
    @Test
    public void threadPagesAndArchiveFilter() throws Exception {
        MessageAdapter jdoe = adapterOf("jdoe");
        // Ranges are 1-based and newest first: 1..1 gives M-seed-2, and 2..20 gives the older
        // M-seed-1, already read.
        assertEquals(Arrays.asList("M-seed-2"), ids(jdoe.fetchThreadConversations("T-seed-1", null, 1, 1)));
        ArrayList<Message> older = jdoe.fetchThreadConversations("T-seed-1", null, 2, 20);
        assertEquals(Arrays.asList("M-seed-1"), ids(older));
        assertEquals(MessageAdapter.MESSAGE_READ, older.get(0).getLocalReadFlag());
        assertEquals("READ", older.get(0).getMessageStatus());

        // After T-seed-1 is archived, filter "1" lists archived threads, "0" lists the others, and
        // null lists both. Each thread is shown by one of its messages.
        assertTrue(jdoe.archiveMessageThread("T-seed-1", true));
        assertEquals(Arrays.asList("M-seed-2"), ids(jdoe.fetchMessageThreads("1")));
        assertTrue(jdoe.fetchMessageThreads("1").get(0).isArchivedThread());
        assertEquals(Arrays.asList("M-seed-3"), ids(jdoe.fetchMessageThreads("0")));
        assertEquals(Arrays.asList("M-seed-2", "M-seed-3"), ids(jdoe.fetchMessageThreads(null)));
    }

    /** Common-Response status: "success" or the server's reason; the latest used template comes first. */
    @Test
    public void templateRequestsGiveStatusOrReason() throws Exception {
        MessageAdapter jdoe = adapterOf("jdoe");
        // The server rejects blank template text and unknown template ids, and returns its reason
        // text in place of "success".
        assertEquals("success", jdoe.addTemplate("tpl-3", "Call the lab"));
        assertEquals("Template text is empty", jdoe.addTemplate("tpl-4", " "));
        assertEquals("success", jdoe.updateTemplateLUT("tpl-2"));
        assertEquals("Template not found", jdoe.deleteTemplate("tpl-9"));
        assertEquals("success", jdoe.deleteTemplate("tpl-1"));
        // tpl-1 is deleted and tpl-3 added. tpl-2 ("On my way.") comes first because
        // updateTemplateLUT just made it the most recently used.
        ArrayList<MessageTemplate> templates = jdoe.fetchTemplates();
        assertEquals(2, templates.size());
        assertEquals("On my way.", templates.get(0).getTemplateText());
        assertEquals("Call the lab", templates.get(1).getTemplateText());
    }

    /** A session the server no longer knows ends in error 104. */
    @Test
    public void unknownSessionIsSessionTimeout() throws Exception {
        // This base URL has no trailing slash but still reaches the server, since the failure is a
        // session timeout and not a URL error.
        MessageAdapter stale = new MessageAdapter(server.baseUrl() + "/mcf", "1001", "jdoe", "S-gone");
        try {
            stale.fetchMessageThreads(null);
            fail();
        } catch (NetworkException e) {
            assertEquals(NetworkAdapter.SESSION_TIMEOUT_ERROR, e.getErrorCode());
        }
    }
}
