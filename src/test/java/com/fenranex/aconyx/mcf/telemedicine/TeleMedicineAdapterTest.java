/*
 * Exercises TeleMedicineAdapter against the test server. setUp signs in as "mlee" and only then
 * gets the adapter, passing it the controller's server, account number and user name. The
 * physician search goes through MCController.searchTMPhysician with a TeleMedicineFilter and
 * returns Address entries. The refused search replaces the server's handler with server.on and
 * calls the adapter directly. The visit test creates a session through the controller, reads the
 * stored record with server.find and adds notes through the adapter.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import standin.StandInServer;

/** The physician search and the video visit session requests, their replies and refusals. */
public class TeleMedicineAdapterTest extends StandInTest {

    private TeleMedicineAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "mlee");
        MCController mc = MCController.getInstance();
        adapter = TeleMedicineAdapter.getInstance(mc.getMCFServer(), mc.getAccountNo(), mc.getAppUserName());
    }

    @Test
    public void searchSendsTheFilterAndReadsThePhysicians() throws Exception {
        TeleMedicineFilter filter = new TeleMedicineFilter();
        filter.setSpeciality("Radiology");
        filter.setGender(0);
        ArrayList<Address> found = MCController.getInstance().searchTMPhysician(filter);
        assertEquals(1, found.size());
        Address smith = found.get(0);
        assertEquals("asmith", smith.getUserId());
        assertEquals("Smith", smith.getLastName());
        assertEquals("Radiology", smith.getSpeciality());
        assertEquals("Spanish", smith.getLanguage());
        assertEquals("M", smith.getGender());

        // Code 0 returns the only Radiology physician, whose gender reads back as "M", and code 1
        // finds nobody, so the gender code takes part in the match.
        filter.setGender(1);
        assertTrue(MCController.getInstance().searchTMPhysician(filter).isEmpty());

        // A refused search reaches the caller as the server's reason.
        server.on("search-telemedicine-physician-request", (req, s) ->
                s.reply(req, "search-telemedicine-physician-response", StandInServer.failure("Search is not allowed")));
        try {
            // The handler answers every search with the failure, so the empty speciality and the
            // null second argument do not affect the outcome.
            adapter.searchTMPhysician("", null);
            fail();
        } catch (TeleMedicineException e) {
            assertEquals(TeleMedicineAdapter.ERROR_SERVER_REQUEST_FAIL, e.getErrorCode());
            assertEquals("Search is not allowed", e.getMessage());
        }
    }

    @Test
    public void sessionIsCreatedOnceAndTakesNotes() throws Exception {
        VideoVisitSession session = new VideoVisitSession("1700000000000", "mlee", "", "North Wing",
                new TeleMedicine("Robert Brown", "67 Years", "Male", "Chest pain", "99", "96 bpm", "130/85", "", ""));
        assertTrue(MCController.getInstance().createVVSession(session));
        // The first constructor argument, 1700000000000, is the id the server stores the visit
        // under as "virtual-visit-id".
        JsonObject stored = server.find("virtual-visits", "virtual-visit-id", "1700000000000");
        assertEquals("Chest pain", StandInServer.str(stored, "complain"));
        assertEquals("130/85", StandInServer.str(stored, "vital-bp"));
        assertEquals("North Wing", StandInServer.str(stored, "tcc-location"));
        // A second create with the same id gives false rather than an exception.
        assertFalse(MCController.getInstance().createVVSession(session));

        assertEquals("success", adapter.sendNotesToVvSession("jdoe", "1700000000000", "ECG sent", "n1"));
        assertEquals("ECG sent", StandInServer.str(stored.getAsJsonArray("notes").get(0).getAsJsonObject(), "note"));
        // Unlike the refused search, a note for an unknown visit ("42") throws nothing: the method
        // returns the server's reason in place of "success".
        assertEquals("No such virtual visit", adapter.sendNotesToVvSession("jdoe", "42", "lost", "n2"));
    }
}
