/*
 * Checks MCPBController copying the device phone book, served by DeviceContacts, into MCStorage
 * and reading it back by name or number. Nothing is copied until READ_CONTACTS is granted. Each
 * phone number becomes its own entry, so Ann's two numbers and the unnamed contact's one number
 * give three.
 */
package com.fenranex.aconyx.mc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.Address;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The device's phone book copied into storage, and looked up by name and number. */
public class MCPBControllerTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // Registers DeviceContacts, so the contacts queries made by the controller reach its fixed
        // rows.
        DeviceContacts.install();
    }

    @Test
    public void phoneBookIsReadOnlyWithPermissionOneEntryPerNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MCPBController.getInstance().savePhoneBookContacts(app);
        // Without the permission the save stores nothing and raises nothing.
        assertTrue(MobileCare.getMCStorage().fetchPhoneBookContacts(null).isEmpty());

        TestSupport.grantPermissions(Manifest.permission.READ_CONTACTS);
        MCPBController.getInstance().savePhoneBookContacts(app);
        ArrayList<Address> all = MobileCare.getMCStorage().fetchPhoneBookContacts(null);
        assertEquals(3, all.size());

        // Searching the last name finds both of Ann's entries, each tied to contact id 11, and
        // each has address type 6.
        ArrayList<Address> ann = MobileCare.getMCStorage().fetchPhoneBookContacts("Baker");
        assertEquals(2, ann.size());
        for (Address a : ann) {
            assertEquals("11", a.getUserId());
            assertEquals(Address.PhoneBookType.PHONE, a.getPhnBookType());
            assertEquals(6, a.getAddressType());
        }
        // Searching 5550100 finds the work number that the provider lists as (555) 0100.
        ArrayList<Address> work = MobileCare.getMCStorage().fetchPhoneBookContacts("5550100");
        assertEquals(1, work.size());
        assertEquals("Work:", work.get(0).getPhoneNumberType());
        // no name: the number stands for it
        Address unnamed = MobileCare.getMCStorage().fetchPhoneBookContacts("5550177").get(0);
        assertEquals("5550177", unnamed.getLastName());
        assertEquals("Home:", unnamed.getPhoneNumberType());

        // a caller's number, as dialled, is looked up without its punctuation
        Address caller = MCPBController.getInstance().getAddressDetails(app, "555-0199");
        assertEquals("11", caller.getUserId());
        assertEquals("5550199", caller.getPhoneNumber());
        assertEquals(Address.PhoneBookType.PHONE, caller.getPhnBookType());
    }
}
