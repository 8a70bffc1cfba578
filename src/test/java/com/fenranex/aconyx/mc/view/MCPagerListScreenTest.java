package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MCPagerListScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * TestSupport.signIn after forgetting what an earlier test in this JVM left in statics: the
     * database path MobileCare opened, the threads ConversationFragment marked as fetched (the
     * sign-in screen clears them) and the group / broadcast thread flags.
     */
    public static void signIn(StandInServer server, String user) throws Exception {
        for (String name : new String[] {"sMCStorage", "sUserAvtarStorage", "sDbPath"}) {
            Field field = MobileCare.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        MCUtil.threadMap.clear();
        MCUtil.IS_GROUP_THREAD = false;
        MCUtil.IS_BROADCAST_THREAD = false;
        TestSupport.signIn(server, user);
    }

    @Test
    public void inboxShowsThreadsAndArchivesOne() throws Exception {
        signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        AppCompatActivity screen = (AppCompatActivity) TestSupport.start(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(Arrays.asList(
                "Reviewed: no acute findings.", "Photo of the wound dressing")), 10000));

        ListView list = screen.findViewById(android.R.id.list);
        Fragment inbox = screen.getSupportFragmentManager().findFragmentById(R.id.frag_message_list);
        inbox.onContextItemSelected(new RoboMenuItem(R.id.archive_message) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        });
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.texts(screen).contains("Reviewed: no acute findings."), 10000));
        JsonObject archive = server.find("message-archives", "thread-id", "T-seed-1");
        assertEquals("jdoe", StandInServer.str(archive, "user-name"));
        assertTrue(TestSupport.texts(screen).contains("Photo of the wound dressing"));
    }
}
