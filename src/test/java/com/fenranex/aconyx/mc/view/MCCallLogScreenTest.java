package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MCCallLogScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /** J28: one thread per caller from the server, the missed call acknowledged, a thread's calls in its detail. */
    @Test
    public void callHistoryListsThreadsAndDetail() throws Exception {
        MCCallLogScreen.actionMCCallLog(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity list = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).toString().contains("Mary Lee"), 8000));
        assertTrue(TestSupport.texts(list).contains("Alan Smith"));
        JsonObject missed = server.find("call-logs", "call-id", "CL-2");
        assertTrue(TestSupport.idleUntil(() -> missed.get("seen-status").getAsInt() == 1, 5000));

        ListView threads = list.findViewById(android.R.id.list);
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
        Activity detail = TestSupport.next();
        ListView calls = detail.findViewById(R.id.phone_call_detail_list_view);
        assertTrue(TestSupport.idleUntil(() -> calls.getAdapter() != null
                && calls.getAdapter().getCount() - calls.getFooterViewsCount() == 2, 8000));
        assertEquals(MCCallLogDetail.class, detail.getClass());
        assertTrue(TestSupport.texts(detail).containsAll(java.util.Arrays.asList("Radiologist", "Missed call")));
    }
}
