/*
 * Builds meeting-server XML bodies with the static MMCRequests methods and checks the text
 * directly, with no server involved.
 */
package com.fenranex.aconyx.mcf.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Request bodies of the meeting server: escaping and the elements left out. */
public class MMCRequestsTest {

    @Test
    public void textIsEscapedAndEmptyInviteesAreLeftOut() {
        // The title holds &, < and >, and the second address list starts with an empty string that
        // should not become an Invitee.
        String body = MMCRequests.getScheduleMeetingRequest("k", "R&D <review>", "", "2030-01-02", "09:00 AM",
                "2030-01-02", "10:00 AM", "UTC", false, "Audio Only", "Duration Expired",
                new ArrayList<String>(Arrays.asList("asmith@demo")), new ArrayList<String>(Arrays.asList("", "a@b.example")),
                0, null, null, 0);
        // Characters special to XML are written as entities, so a title cannot break the element
        // structure.
        assertTrue(body.contains("<ConfTitle>R&amp;D &lt;review&gt;</ConfTitle>"));
        assertTrue(body.contains("<Invitees><Invitee>a@b.example</Invitee></Invitees>"));
        // A 0 alert and a null recurrence pattern are still written, as Alert 0 and an empty
        // Recurrence element.
        assertTrue(body.contains("<Alert>0</Alert>"));
        assertTrue(body.contains("<Recurrence></Recurrence>"));
    }

    @Test
    public void rescheduleSendsOnlyWhatChanged() {
        // Every null or 0 argument is left out, so the body holds only the key, the conference id,
        // the new title, and the pattern with its end date.
        assertEquals("<Reschedule><AuthKey>k</AuthKey><ConfId>42</ConfId><ConfInfo><ConfTitle>New</ConfTitle>"
                        + "<Recurrence><Pattern>D</Pattern><EndDate>2030-02-01 11:59 PM UTC</EndDate></Recurrence>"
                        + "</ConfInfo></Reschedule>",
                MMCRequests.getRescheduleRequest("k", "42", "New", null, null, null, 0, null, null, null, null,
                        "D", "2030-02-01 11:59 PM UTC", 0));
    }
}
