/*
 * Exercises the message inbox. jdoe's threads load from the server, and one is archived through
 * the list fragment's context menu handler. A message sent meanwhile by another user appears only
 * after a pull to refresh. Neither the context menu nor the swipe is driven by gestures; the test
 * calls the fragment's onContextItemSelected and onRefresh itself.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import standin.StandInServer;

public class MCPagerListScreenTest extends StandInTest {

    @Test
    public void inboxShowsThreadsAndArchivesOne() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        // The cast gives access to getSupportFragmentManager, which both the archive and refresh
        // steps use to reach the list fragment.
        AppCompatActivity screen = (AppCompatActivity) TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(Arrays.asList(
                "Reviewed: no acute findings.", "Photo of the wound dressing")), 10000));

        ListView list = screen.findViewById(android.R.id.list);
        Fragment inbox = screen.getSupportFragmentManager().findFragmentById(R.id.frag_message_list);
        // A real context menu would supply the row that was long-pressed; overriding getMenuInfo
        // hands the handler row 0 and its view instead.
        inbox.onContextItemSelected(new RoboMenuItem(R.id.archive_message) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 0 and id 0 point at the first thread, the one that disappears below
                // once archived.
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        });
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.texts(screen).contains("Reviewed: no acute findings."), 10000));
        // The archive is recorded against thread T-seed-1 and the user who archived it.
        JsonObject archive = server.find("message-archives", "thread-id", "T-seed-1");
        assertEquals("jdoe", StandInServer.str(archive, "user-name"));
        // Archiving removes only the chosen thread; the other one stays listed.
        assertTrue(TestSupport.texts(screen).contains("Photo of the wound dressing"));
    }

    /** A message another user sends while the inbox is shown appears on pull to refresh. */
    @Test
    public void pullToRefreshShowsMessageSentMeanwhile() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        AppCompatActivity screen = (AppCompatActivity) TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Photo of the wound dressing"), 10000));

        // Registers a session S-asmith for asmith so the adapter below can send as that user.
        server.sessions.put("S-asmith", "asmith");
        // Sends through MessageAdapter directly, as asmith, to jdoe@demo; a non-null result means
        // the send went through.
        assertTrue(new MessageAdapter(server.baseUrl() + "/mcf", "1001", "asmith", "S-asmith").sendMessage(new Message(),
                "M-new", "T-new", new String[] {"jdoe@demo"}, "Bed 4 needs a consult", MessageAdapter.MESSAGE_PRIORITY_NORMAL,
                null, null, true, null, null, null, false, false) != null);
        TestSupport.idle();
        // Without a refresh, the inbox has not picked up the new message.
        assertFalse(TestSupport.texts(screen).contains("Bed 4 needs a consult"));

        ((SwipeRefreshLayout.OnRefreshListener) screen.getSupportFragmentManager().findFragmentById(R.id.frag_message_list)).onRefresh();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Bed 4 needs a consult"), 10000));
    }
}
