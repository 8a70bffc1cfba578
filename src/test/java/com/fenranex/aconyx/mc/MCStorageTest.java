package com.fenranex.aconyx.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mcf.addressbook.Contact;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The sources of the home screen's notification feed, filled by the fetches the home screen starts. */
public class MCStorageTest extends StandInTest {

    @Test
    public void feedRowsHaveTheirPeopleAndSeenMissedCallsLeaveTheFeed() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCController.getInstance().syncMessages(false);
        MCController.getInstance().getCallLogsThread();
        MCStorage storage = MobileCare.getMCStorage();

        List<String> people = new ArrayList<>();
        for (MCNotificationDetails row : storage.getUnreadMessages("jdoe")) {
            for (Contact contact : storage.fetchRecipientDetails(row.getMessageThreadId())) {
                people.add(row.getMessageThreadId() + " " + contact.getUserId());
            }
        }
        assertEquals("[T-seed-1 asmith@demo, T-seed-2 mlee@demo]", people.toString());

        // A missed call is a row without a thread: it has no recipients (a single chat row).
        MCNotificationDetails missed = storage.getMissedCallLogs().get(0);
        assertTrue(storage.fetchRecipientDetails(missed.getMessageThreadId()).isEmpty());
        storage.updateCallLogsSeenStatus(storage.getUnseenMissedCallIds(missed.getSenderId()).toArray(new String[0]));
        assertTrue(storage.getMissedCallLogs().isEmpty());
    }
}
