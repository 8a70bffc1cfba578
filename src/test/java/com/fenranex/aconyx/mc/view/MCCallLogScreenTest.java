package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MCCallLogScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "jdoe");
        // The version code a sign-in saves; without it the menu screens sign out "after an update".
        MCController.getInstance().saveVersionCodeToPreference(RuntimeEnvironment.getApplication(), 105);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /** J28: one thread per caller from the server, the missed call acknowledged, a thread's calls in its detail. */
    @Test
    public void callHistoryListsThreadsAndDetail() throws Exception {
        MCCallLogScreen.actionMCCallLog(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity list = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).toString().contains("Mary Lee"), 8000));
        assertTrue(TestSupport.texts(list).contains("Alan Smith"));
        JsonObject missed = server.find("call-logs", "call-id", "CL-2");
        assertTrue(TestSupport.idleUntil(() -> missed.get("seen-status").getAsInt() == 1, 5000));

        ListView threads = list.findViewById(android.R.id.list);
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
        Activity detail = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView calls = detail.findViewById(R.id.phone_call_detail_list_view);
        assertTrue(TestSupport.idleUntil(() -> calls.getAdapter() != null
                && calls.getAdapter().getCount() - calls.getFooterViewsCount() == 2, 8000));
        assertEquals(MCCallLogDetail.class, detail.getClass());
        assertTrue(TestSupport.texts(detail).containsAll(java.util.Arrays.asList("Radiologist", "Missed call")));
    }
}
