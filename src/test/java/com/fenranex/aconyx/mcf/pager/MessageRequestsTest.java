/*
 * Builds pager request JSON with MessageRequests alone, with no server, under Robolectric, and
 * checks the exact keys and values written. The tests cover the send request's recipients, tags,
 * flags and policy fields. They also cover the thread list's optional archive filter, the archive
 * and recall requests, and a thread page request with and without a starting pager id.
 */
package com.fenranex.aconyx.mcf.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageRequestsTest {

    /** Send-Pager: trimmed receivers, tags in the server's form, the message's policy fields and flags. */
    @Test
    public void sendRequestCarriesRecipientsTagsAndPolicy() throws Exception {
        // The message supplies the group details, reply policy pager id and pager type that the
        // request copies into its body.
        Message message = new Message();
        message.setGroupDetails("{\"group-id\":\"G1\"}");
        message.setReplyPolicyPagerId("M-1");
        message.setPagerType(2);
        message.setNeedEscalation(true);
        JSONObject request = MessageRequests.getSendMessageJSONRequest("1001", "jdoe", "S1", message, "P-1", "T-1",
                new String[] {" asmith "}, "Hi", MessageAdapter.MESSAGE_PRIORITY_CRITICAL, null, true,
                new ArrayList<String>(Arrays.asList("#lab", "*MRN100")), true);

        assertEquals("Send-Pager", request.getString("message-type"));
        assertEquals("P-1", request.getString("message-id"));
        JSONObject body = request.getJSONObject("message-body");
        // The receiver " asmith " is trimmed before it goes into receiver-no.
        assertEquals("[\"asmith\"]", body.getJSONArray("receiver-no").toString());
        // Tag prefixes are rewritten in the server's form: "#lab" becomes "type::lab" and
        // "*MRN100" becomes "mrn::MRN100".
        assertEquals("[\"type::lab\",\"mrn::MRN100\"]", body.getJSONArray("message_tag_list").toString());
        assertEquals("CRITICAL", body.getString("pager-priority"));
        assertFalse(body.has("escalate-message"));
        // The true secure and broadcast arguments are written as the number 1.
        assertEquals(1, body.getInt("secure-message"));
        assertEquals(1, body.getInt("broadcast-message"));
        assertEquals("{\"group-id\":\"G1\"}", body.getString("group-details"));
        assertEquals("M-1", body.getString("reply-policy-group-pagerId"));
        assertEquals(2, body.getInt("pager-type"));
        assertFalse(body.has("optional-value"));
    }

    /** Thread list with and without the archive filter, archive, recall and a thread page from a message. */
    @Test
    public void threadArchiveRecallAndPageRequests() throws Exception {
        // A null filter leaves out the archived key; "1" is passed through as a string.
        assertFalse(MessageRequests.getMessageThreadJSONRequest("1001", "jdoe", "S1", null)
                .getJSONObject("message-body").has("archived"));
        assertEquals("1", MessageRequests.getMessageThreadJSONRequest("1001", "jdoe", "S1", "1")
                .getJSONObject("message-body").getString("archived"));

        // The archive flag false is written as the string "0".
        JSONObject archive = MessageRequests.getArchiveMessagesJSONRequest("1001", "jdoe", "S1", "T-1", false);
        assertEquals("archive-message-thread-request", archive.getString("message-type"));
        assertEquals("T-1", archive.getJSONObject("message-body").getString("thread-id"));
        assertEquals("0", archive.getJSONObject("message-body").getString("archived"));

        // A recall goes out as an acknowledge-message whose acknowledge_type is message_recall.
        JSONObject recall = MessageRequests.getMessageRecallJSONRequest("1001", "jdoe", "S1", "P-1");
        assertEquals("acknowledge-message", recall.getString("message-type"));
        assertEquals("message_recall", recall.getJSONObject("message-body").getString("acknowledge_type"));
        assertEquals("P-1", recall.getJSONObject("message-body").getString("messageIdToAcknowledge"));

        // The range numbers are passed unchanged; a null pager id leaves out the pager-id key.
        JSONObject page = MessageRequests.getThreadConversationsJSONRequest("1001", "jdoe", "S1", "T-1", "P-9", 21, 40)
                .getJSONObject("message-body");
        assertEquals("T-1", page.getString("thread-id"));
        assertEquals("P-9", page.getString("pager-id"));
        assertEquals(21, page.getInt("rangeStart"));
        assertEquals(40, page.getInt("rangeEnd"));
        assertFalse(MessageRequests.getThreadConversationsJSONRequest("1001", "jdoe", "S1", "T-1", null, 1, 20)
                .getJSONObject("message-body").has("pager-id"));
    }
}
