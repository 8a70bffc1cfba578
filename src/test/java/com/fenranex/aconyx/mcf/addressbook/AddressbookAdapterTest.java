package com.fenranex.aconyx.mcf.addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import standin.StandInServer;

/** The address book requests and the parsing of their replies. */
public class AddressbookAdapterTest extends StandInTest {

    /**
     * The controller singleton taken after sign-in, used by every server-backed test.
     */
    private MCController controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        controller = MCController.getInstance();
    }

    @Test
    public void filterStoredOnTheServerComesBackAtSyncAndNarrowsTheSearch() throws Exception {
        AddressbookSearchFilter filter = new AddressbookSearchFilter();
        filter.setDepartmentIds(new int[] {1, 2});
        filter.setPracticeIds(new int[] {2});
        filter.setLabelIds(new int[] {2});
        filter.setOnCallOnly(1);
        // The controller returns the server's status text, so "success" means the filter was
        // stored on the server side.
        assertEquals("success", controller.setSearchFilter(filter));

        // The sync is what brings the filter, labels and departments into local storage, so the
        // reads below depend on it.
        controller.syncAddressbook();
        AddressbookSearchFilter stored = MobileCare.getMCStorage().getSearchFilter();
        assertArrayEquals(new int[] {1, 2}, stored.getDepartmentIds());
        assertArrayEquals(new int[] {2}, stored.getPracticeIds());
        assertArrayEquals(new int[] {2}, stored.getLabelIds());
        assertEquals(1, stored.getOnCallOnly());
        // Available-only was never set on the sent filter, so it comes back as 0.
        assertEquals(0, stored.getAvailableOnly());
        assertEquals("Favorite", MobileCare.getMCStorage().getLabel(1).getLabelName());
        assertEquals(2, MobileCare.getMCStorage().getDepartmentID("Radiology"));

        // The stored filter narrows the search to one user, asmith, who is on call and carries the
        // label "Night shift".
        ArrayList<Address> found = controller.searchServerUsers(stored);
        assertEquals(1, found.size());
        Address smith = found.get(0);
        assertEquals("asmith@demo", smith.getUserId());
        assertEquals(1, smith.getOnCallStatus());
        assertEquals("Night shift", smith.getLabelList().get(0).getLabelName());
    }

    @Test
    public void filterReplyWithoutALabelListLeavesTheDefaults() throws Exception {
        // The handler replaces the seeded filter reply with one that has available-filter 1 but no
        // label list. The test expects the stored filter to keep available-only at 0 anyway.
        server.on("get-contact-filter-request", (req, s) -> {
            JsonObject body = StandInServer.success();
            body.addProperty("available-filter", 1);
            body.add("dept-filter", new JsonArray());
            body.add("practice-filter", new JsonArray());
            return s.reply(req, "get-contact-filter-response", body);
        });
        controller.syncAddressbook();
        assertEquals(0, MobileCare.getMCStorage().getSearchFilter().getAvailableOnly());
    }

    @Test
    public void searchFailureCarriesTheReasonAnotherReplyGivesNull() throws Exception {
        // A failure reply of the expected type raises AddressbookException carrying the reply's
        // reason text.
        server.on("search_address_book", (req, s) -> s.reply(req, "search_address_book_response",
                StandInServer.failure("No Users Found")));
        try {
            controller.searchServerUsers(new AddressbookSearchFilter());
            fail();
        } catch (AddressbookException e) {
            assertEquals("No Users Found", e.getMessage());
        }
        // A reply of another type gives null, even though its status is success.
        server.on("search_address_book", (req, s) -> s.reply(req, "Common-Response", StandInServer.success()));
        assertNull(controller.searchServerUsers(new AddressbookSearchFilter()));
    }

    @Test
    public void detailBringsEscalationLevelsAndIsStoredUnknownUserFails() throws Exception {
        // The detail fetch brings the escalation path in level order, with jdoe at level 1.
        // getUserDetailsById then reads the user as stored by that fetch, with MC status 2.
        Address lee = controller.getUserDetails("mlee@demo");
        assertEquals(2, lee.getEscalationPath().size());
        assertEquals("jdoe@demo", lee.getEscalationPath().get(0).getUserId());
        assertEquals(1, lee.getEscalationPath().get(0).getEscalationLabel());
        assertEquals(2, lee.getEscalationPath().get(1).getEscalationLabel());
        assertEquals(2, controller.getUserDetailsById("mlee@demo").getMCStatus());
        assertFalse(lee.isCovering007());
        try {
            controller.getUserDetails("nobody@demo");
            fail();
        } catch (AddressbookException e) {
            assertEquals("Invalid user", e.getMessage());
        }
        // For an unknown user the fetch throws "Invalid user", and the stored lookup gives null.
        assertNull(controller.getUserDetailsById("nobody@demo"));
    }

    @Test
    public void sameUserWithAnotherStatusIsFoundInAHashSet() {
        HashSet<Address> picked = new HashSet<>();
        picked.add(new Address("mlee@demo", "", "Mary", "Lee", 1, 0));
        // The two addresses differ only in their last two constructor arguments (1, 0 against 2,
        // 1), yet the set finds the second one. So equals and hashCode must ignore those values.
        assertTrue(picked.contains(new Address("mlee@demo", "", "Mary", "Lee", 2, 1)));
    }

    @Test
    public void phoneBookEntryWithoutNumberComparesBothWays() {
        // A member carrying phone number 4711 and a type 6 phone-book entry with user id 4711 must
        // be unequal in both directions, which keeps equals symmetric.
        Address member = new Address("4711", "", "", "4711");
        member.setPhoneNumber("4711");
        Address phoneBook = new Address("4711", "", "Ann", "Lee");
        phoneBook.setAddressType(6);
        assertFalse(member.equals(phoneBook));
        assertFalse(phoneBook.equals(member));
    }

    @Test
    public void entriesWithMissingNamesSortByFirstNameOrElseLastName() {
        // Name mode 0 sorts by first name, or by last name when the first name is null. Traced:
        // "a" has an empty first name and comes first, then "n" (Ann), then "b" with null first
        // name sorting as Brown, then "c" (Carl).
        MobileCare.getAppUser().setNameMode(0);
        ArrayList<Address> list = new ArrayList<>();
        list.add(new Address("c", "", "Carl", "Doe"));
        list.add(new Address("b", "", null, "Brown"));
        list.add(new Address("a", "", "", null));
        list.add(new Address("n", "", "Ann", "Lee"));
        Collections.sort(list);
        assertEquals("a", list.get(0).getUserId());
        assertEquals("n", list.get(1).getUserId());
        assertEquals("b", list.get(2).getUserId());
        assertEquals("c", list.get(3).getUserId());
    }

    @Test
    public void simEntryKeepsItsPhoneBookTypeThroughAParcel() {
        Address sim = new Address("4711", "", "Ann", "Lee");
        sim.setPhnBookType(Address.PhoneBookType.SIM);
        Parcel parcel = Parcel.obtain();
        sim.writeToParcel(parcel, 0);
        // The position is rewound to 0 before reading, otherwise createFromParcel would start at
        // the end of what was written.
        parcel.setDataPosition(0);
        Address back = Address.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Address.PhoneBookType.SIM, back.getPhnBookType());
    }
}
