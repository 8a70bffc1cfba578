/*
 * Drives the call history screen against the test server, on a phone layout and on a tablet
 * layout, after signing in as jdoe before each test. The phone test adds one extra call record to
 * the server, opens the list, waits for it to load, opens a caller's detail screen, and then
 * filters the list by number. The tablet tests tap a caller and wait for that caller's calls to
 * show in the detail pane. One of them instead moves the screen through its lifecycle by hand,
 * delivering a selection while it is stopped.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.fragments.CallLogDetailFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class MCCallLogScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /**
     * One thread per caller from the server, the missed call acknowledged, a thread's calls in its
     * detail; a number search lists its phone-number caller once.
     */
    @Test
    public void callHistoryListsThreadsAndDetail() throws Exception {
        // deepCopy gives a separate record, so the properties set below change only the new record
        // and leave CL-3 as it is on the server.
        JsonObject phoneCall = server.find("call-logs", "call-id", "CL-3").deepCopy();
        // A new call-id and a caller number make this record a separate phone-number caller, which
        // the number search at the end relies on.
        phoneCall.addProperty("caller-no", "2125550147");
        phoneCall.addProperty("call-id", "CL-9");
        phoneCall.addProperty("call-time", 1700000000000L);
        server.list("call-logs").add(phoneCall);
        MCCallLogScreen.actionMCCallLog(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity list = TestSupport.next();
        // The list fills asynchronously, so the test waits up to 8000 ms for one name before
        // checking the others without waiting.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).toString().contains("Mary Lee"), 8000));
        assertTrue(TestSupport.texts(list).contains("Alan Smith"));
        JsonObject missed = server.find("call-logs", "call-id", "CL-2");
        // missed is the server's own object, so polling it sees the screen's update; the call
        // counts as acknowledged once its seen-status becomes 1.
        assertTrue(TestSupport.idleUntil(() -> missed.get("seen-status").getAsInt() == 1, 5000));

        ListView threads = list.findViewById(android.R.id.list);
        // getView builds the row for position 0 so that performItemClick has a view to pass; the
        // row does not need to be on screen.
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
        Activity detail = TestSupport.next();
        ListView calls = detail.findViewById(R.id.phone_call_detail_list_view);
        // Footer views are subtracted so that only call rows are counted; the first thread is
        // expected to hold exactly 2 calls.
        assertTrue(TestSupport.idleUntil(() -> calls.getAdapter() != null
                && calls.getAdapter().getCount() - calls.getFooterViewsCount() == 2, 8000));
        assertEquals(MCCallLogDetail.class, detail.getClass());
        assertTrue(TestSupport.texts(detail).containsAll(java.util.Arrays.asList("Radiologist", "Missed call")));

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("212555", false);
        // "212555" is a prefix of the number 2125550147 added above, so a count of 1 (footers
        // excluded) means that caller is listed once.
        assertEquals(1, threads.getAdapter().getCount() - threads.getFooterViewsCount());
    }

    /** On a tablet, tapping a caller lists that caller's calls in the detail pane. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletPaneListsTheTappedCallersCalls() throws Exception {
        MCCallLogScreen.actionMCCallLog(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        Activity phone = TestSupport.next();
        ListView threads = phone.findViewById(android.R.id.list);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(phone).contains("Mary Lee"), 8000));
        // Position 1 is the second caller thread; its pane is expected to list a single call.
        threads.performItemClick(threads.getAdapter().getView(1, null, threads), 1, 0);
        assertTrue(TestSupport.idleUntil(() -> {
            // The detail list is looked up again on every poll rather than once before waiting.
            ListView calls = phone.findViewById(R.id.phone_call_detail_list_view);
            return calls.getAdapter() != null && calls.getAdapter().getCount() - calls.getFooterViewsCount() == 1;
        }, 8000));
    }

    /** On a tablet, a caller picked once the screen has stopped shows in the pane on return. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletCallerPickedWhileStoppedShowsOnReturn() throws Exception {
        ActivityController<MCTPhoneContainer> phone = Robolectric.buildActivity(MCTPhoneContainer.class).setup();
        // The screen is paused and stopped first, so the selection below arrives while it is
        // stopped.
        phone.pause().stop();
        phone.get().onCallSelectListener("asmith@demo", "0");
        phone.start().resume();
        // Idling runs the work queued on return before the fragment manager is checked.
        TestSupport.idle();
        assertTrue(phone.get().getSupportFragmentManager().findFragmentById(R.id.frag_call_log_detail)
                instanceof CallLogDetailFragment);
    }
}
