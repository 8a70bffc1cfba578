/*
 * Exercises two ways into conversations: a server-side message search and a patient tag. Each
 * screen is started through its static launcher and then awaited with TestSupport's polling waits.
 * Every test signs in first, since both screens load their data from the server that the
 * StandInTest base supplies. The second test drives a tag screen through a stop and restart, then
 * plays back the contact picker's broadcast to check that only one compose screen starts.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.Address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

public class MCMessageSearchScreenTest extends StandInTest {

    /**
     * A server search finds the thread by its older message and opens it; a patient tag opens its
     * messages from the server.
     */
    @Test
    public void searchFindsThreadAndTagShowsItsMessages() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCMessageSearchScreen.actionMCServerMessage(RuntimeEnvironment.getApplication(), "X-ray");
        // The launcher starts the activity from the application context, so TestSupport.next()
        // picks up the activity it started.
        Activity search = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(search).contains("Can you review the chest X-ray of Robert Brown?"), 10000));
        ListView list = search.findViewById(android.R.id.list);
        // The first row is the thread the search matched, and clicking it opens that thread's
        // conversation.
        list.getChildAt(0).performClick();
        Activity conversation = TestSupport.follow(search);
        assertEquals(MCSearchConversationScreen.class, conversation.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(conversation).containsAll(Arrays.asList(
                "Can you review the chest X-ray of Robert Brown?", "Reviewed: no acute findings.")), 10000));

        // The tag has the form mrn:: followed by the record number, here MRN100.
        MCTagConversationScreen.actionViewTagConversations(RuntimeEnvironment.getApplication(), "mrn::MRN100");
        Activity tag = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(tag).containsAll(Arrays.asList(
                "Can you review the chest X-ray of Robert Brown?", "Reviewed: no acute findings.")), 10000));
    }

    /** A tag screen left and come back to opens the compose screen once for a picked contact. */
    @Test
    public void tagScreenShownAgainComposesOnceForAPickedContact() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCTagConversationScreen.actionViewTagConversations(RuntimeEnvironment.getApplication(), "mrn::MRN100");
        // The started intent is taken raw so the test can build the activity itself and keep its
        // controller for the lifecycle steps below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MCTagConversationScreen> tag = Robolectric.buildActivity(MCTagConversationScreen.class, intent).setup();
        TestSupport.idle();
        // Leaving and coming back runs onStart and onResume a second time; the broadcast below
        // then checks that the screen still reacts only once.
        tag.pause().stop().restart().start().resume();
        TestSupport.idle();
        ArrayList<Address> picked = new ArrayList<Address>();
        picked.add(new Address("asmith@demo", "Dr.", "Alan", "Smith"));
        // Plays back what the contact list sends when a contact is picked: the action
        // contact_name_from_list, with the picked addresses under addressList.
        LocalBroadcastManager.getInstance(tag.get()).sendBroadcast(
                new Intent("contact_name_from_list").putParcelableArrayListExtra("addressList", picked));
        TestSupport.idle();
        assertEquals(MCConversationScreen.class.getName(), TestSupport.nextStarted());
        // A second started activity here would mean the pick was handled more than once.
        assertNull(TestSupport.nextStarted());
    }
}
