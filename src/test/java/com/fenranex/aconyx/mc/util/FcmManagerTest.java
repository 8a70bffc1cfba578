/*
 * Checks FcmManager's rule for waking a callee's device before a call. checkReceiversFcmStatus
 * accepts a contact with MC status 1, login device type 2, address type 0 and contact type "0". It
 * refuses each case below that changes one of those fields. It then checks that send, for the
 * signed-in jdoe, leaves the server's register-pushes list empty.
 */
package com.fenranex.aconyx.mc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.Address;

import org.junit.Before;
import org.junit.Test;

/** The push that wakes a callee's device before a call. */
public class FcmManagerTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /**
     * Sets only the four fields these cases vary; every other field keeps the Address default.
     */
    private static Address contact(int mcStatus, int device, int addressType, String contactType) {
        Address a = new Address();
        a.setMCStatus(mcStatus);
        a.setLoginDeviceType(device);
        a.setAddressType(addressType);
        a.setContactType(contactType);
        return a;
    }

    @Test
    public void onlyAvailableMobileUsersAreWokenAndNeverWithoutVoiceLicence() {
        assertTrue(FcmManager.checkReceiversFcmStatus(contact(1, 2, 0, "0")));
        assertFalse(FcmManager.checkReceiversFcmStatus(contact(1, 1, 0, "0"))); // web client
        assertFalse(FcmManager.checkReceiversFcmStatus(contact(2, 2, 0, "0"))); // busy
        assertFalse(FcmManager.checkReceiversFcmStatus(contact(0, 2, 0, "0"))); // offline
        assertFalse(FcmManager.checkReceiversFcmStatus(contact(1, 2, 6, "0"))); // phone book
        assertFalse(FcmManager.checkReceiversFcmStatus(contact(1, 2, 0, "1"))); // department

        // The test idles so that any request send posts has run before the server's
        // register-pushes list is counted.
        FcmManager.getInstance().setUserId("asmith@demo").send();
        TestSupport.idle();
        assertEquals(0, server.list("register-pushes").size());
    }
}
