/*
 * Covers browsing and searching the contact directory through MCAllContact. Before each test,
 * signInAndSync signs jdoe in and syncs the address book through MCController; other test classes
 * reuse it, so it is public and static. The first test moves from the favorites view to All, sets
 * the Available filter (saved in the server's "contact-filters"), and then searches. The second
 * test saves an empty filter, and the third checks that a tablet starts MCTContactContainer
 * instead. Screen contents are checked as exact visible strings through shows.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTContactContainer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Browsing and searching the directory. */
public class MCAllContactTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Every test in this class needs a signed-in user with a synced directory before any
        // screen opens.
        signInAndSync(server);
    }

    /** Signed in as jdoe, with the directory synced. */
    public static void signInAndSync(StandInServer server) throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCController.getInstance().syncAddressbook();
    }

    /**
     * Compares whole visible strings, so "Lee, Mary, RN" must match a view's text exactly, not as
     * a substring.
     */
    static boolean shows(Activity screen, String text) {
        return TestSupport.texts(screen).contains(text);
    }

    @Test
    public void favoritesThenAvailableFilterThenSearch() throws Exception {
        MCAllContact.actionMCAllContact(RuntimeEnvironment.getApplication(), "home", 0);
        MCAllContact screen = (MCAllContact) TestSupport.next();
        // the list opens on the favorites: jdoe's Favorite label holds Mary Lee
        assertTrue(TestSupport.idleUntil(() -> shows(screen, "Lee, Mary, RN"), 5000));
        // Alan Smith is absent because he is not in jdoe's Favorite label.
        assertFalse(shows(screen, "Smith, Alan, Dr."));

        // All, with no filter stored yet, offers the filters; Available keeps the available ones
        screen.findViewById(R.id.all_contacts).performClick();
        TestSupport.idle();
        assertTrue(shows(screen, "No filter is set. Show contacts that are:"));
        screen.findViewById(R.id.available_filter).performClick();
        // After the Available filter, Smith shows and Lee does not, so Lee counts as unavailable.
        assertTrue(TestSupport.idleUntil(() -> shows(screen, "Smith, Alan, Dr."), 5000));
        assertFalse(shows(screen, "Lee, Mary, RN"));
        JsonObject filter = server.find("contact-filters", "user-name", "jdoe");
        // The filter choice is stored on the server as 1 in available-filter.
        assertEquals(1, filter.get("available-filter").getAsInt());

        // a search text looks through the whole directory
        ContactListFragment list = (ContactListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frag_contact_list);
        // A search ignores the Available filter: "nurse" brings Lee back and leaves Smith out.
        list.onQueryTextSubmit("nurse");
        assertTrue(TestSupport.idleUntil(() -> shows(screen, "Lee, Mary, RN"), 5000));
        assertFalse(shows(screen, "Smith, Alan, Dr."));

        // no match shows the empty text
        list.onQueryTextSubmit("zzyzx");
        // A search with no match shows "No user found" and clears the earlier results.
        assertTrue(TestSupport.idleUntil(() -> shows(screen, "No user found"), 5000));
        assertFalse(shows(screen, "Lee, Mary, RN"));
    }

    /** With no filter stored, the filter screen edits an empty one, and Done saves it. */
    @Test
    public void filterDoneWithNoStoredFilterSavesIt() throws Exception {
        // Storing null clears any saved filter, so the screen starts with nothing to edit.
        MobileCare.getMCStorage().insertSearchFilter(null);
        MCAllContact.actionMCAllContact(RuntimeEnvironment.getApplication(), "home", 0);
        MCAllContact screen = (MCAllContact) TestSupport.next();
        TestSupport.idle();
        screen.findViewById(R.id.contact_filter_done).performClick();
        // Done with the empty filter creates jdoe's record on the server, and a filter is also
        // kept in local storage.
        assertTrue(TestSupport.idleUntil(() -> server.find("contact-filters", "user-name", "jdoe") != null, 5000));
        assertNotNull(MobileCare.getMCStorage().getSearchFilter());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensTheContainer() throws Exception {
        MCAllContact.actionMCAllContact(RuntimeEnvironment.getApplication(), "home", 0);
        // On sw600dp-land, actionMCAllContact starts MCTContactContainer; the intent is taken here
        // and started by hand through TestSupport.start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MCTContactContainer.class.getName(), next.getComponent().getClassName());
        Activity screen = TestSupport.start(next);
        assertTrue(TestSupport.idleUntil(() -> shows(screen, "Lee, Mary, RN"), 5000));
    }
}
