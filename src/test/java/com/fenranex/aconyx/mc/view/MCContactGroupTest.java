/*
 * Exercises the group picker MCContactGroup against the test server, after setUp signs in and
 * syncs. Each test starts the screen with an empty group list and waits up to five seconds for the
 * server's group names to appear as screen text. One test picks a row and reads the result from a
 * local broadcast. Others drive the activity lifecycle to see a new fetch after a restart and a
 * destroy before the fetch is answered, and one runs under a tablet configuration.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** A group of the server picked as recipients. */
public class MCContactGroupTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Reuses the sign-in and sync helper of MCAllContactTest, so every test here starts from
        // the same signed-in state on the shared server.
        MCAllContactTest.signInAndSync(server);
    }

    @Test
    public void groupPickedAsRecipients() throws Exception {
        List<AddressGroup> picked = new ArrayList<>();
        // The receiver is registered before the screen starts, so the "group_list" broadcast sent
        // on Done is caught; it appends every AddressGroup under the "GroupList" extra to picked.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                picked.addAll(intent.<AddressGroup>getParcelableArrayListExtra("GroupList"));
            }
        }, new IntentFilter("group_list"));
        MCContactGroup.actionMCContactGroup(RuntimeEnvironment.getApplication(), new ArrayList<AddressGroup>());
        Activity groups = TestSupport.next();
        // Polls until both names the server returns are among the screen's texts, failing after
        // 5000 ms.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(groups).containsAll(List.of("Cardiology team", "Imaging desk")), 5000));

        // The view found is the label, which need not carry the click handler, so the loop climbs
        // to the nearest ancestor that has one: the row a user would tap.
        View row = MCContactDetailTest.find(groups.getWindow().getDecorView(), "Imaging desk");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        // The row click marks Imaging desk, and the Done menu action then broadcasts the picked
        // groups and finishes the screen.
        row.performClick();
        ((Toolbar) groups.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        TestSupport.idle();
        // Exactly one group arrives, and its id G2 is the one the server gives Imaging desk.
        assertEquals(1, picked.size());
        assertEquals("G2", picked.get(0).getGroupId());
        assertTrue(groups.isFinishing());
    }

    @Test
    public void startedAgainShowsTheGroupsFetchedThen() throws Exception {
        MCContactGroup.actionMCContactGroup(RuntimeEnvironment.getApplication(), new ArrayList<AddressGroup>());
        // Builds a controller from the started intent rather than taking the next activity, so the
        // test can drive its lifecycle afterwards.
        ActivityController<?> screen = Robolectric.buildActivity(MCContactGroup.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen.get()).contains("Imaging desk"), 5000));

        // Night shift is added only after the first fetch has shown, so it can appear only through
        // a second fetch.
        server.list("groups").add(JsonParser.parseString("{\"group-id\": \"G3\", \"group-name\": \"Night shift\"}"));
        // A full stop and restart; seeing Night shift afterwards shows the screen fetches again on
        // coming back instead of keeping the first answer.
        screen.pause().stop().restart().start().resume();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen.get()).contains("Night shift"), 5000));
    }

    /** Left while the groups are still on their way, the screen takes their late answer quietly. */
    @Test
    public void leftBeforeTheGroupsComeTakesTheirAnswerQuietly() throws Exception {
        // Holds back the server's answer to the group fetch until the screen is gone.
        CountDownLatch reply = new CountDownLatch(1);
        // The handler blocks its thread up to five seconds on the latch, then replies with a
        // success response.
        server.on("fetch-group-request", (req, s) -> {
            reply.await(5, TimeUnit.SECONDS);
            return s.reply(req, "fetch-group-response", StandInServer.success());
        });
        MCContactGroup.actionMCContactGroup(RuntimeEnvironment.getApplication(), new ArrayList<AddressGroup>());
        ActivityController<?> screen = Robolectric.buildActivity(MCContactGroup.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The screen is destroyed while its fetch is still unanswered.
        screen.pause().stop().destroy();
        // Releasing the latch and idling delivers the late answer to the destroyed screen; with no
        // assertion, the test passes only if that delivery throws nothing.
        reply.countDown();
        TestSupport.idle();
    }

    /**
     * The same start under the sw600dp landscape qualifier, so tablet resources are loaded.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensTheGroupList() throws Exception {
        MCContactGroup.actionMCContactGroup(RuntimeEnvironment.getApplication(), new ArrayList<AddressGroup>());
        Activity groups = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(groups).contains("Imaging desk"), 5000));
    }
}
