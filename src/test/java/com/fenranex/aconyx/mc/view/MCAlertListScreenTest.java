/*
 * Drives the alert screens under Robolectric and checks both what they show and what ends up in
 * the server's "alerts" records. Each phone test starts from openRefreshedList, which signs jdoe
 * in, opens the alert list, refreshes it and waits for a known patient name. The tests then open a
 * patient's alerts, delete one, filter by surname, archive a thread or inspect attachment rows.
 * Screen and server updates finish asynchronously, so every check on them polls through
 * TestSupport.idleUntil with a timeout in milliseconds. The tablet test skips the list and builds
 * MCTAlertContainer directly under the sw600dp-land qualifier.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.fragments.AlertListFragment;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTAlertContainer;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The alert list after a refresh, a patient's alerts, deleting one, archiving a thread. */
public class MCAlertListScreenTest extends StandInTest {

    /**
     * Finds an alert record in the server's "alerts" list by alert_id; the delete check waits for
     * this to come back null.
     */
    static JsonObject alert(StandInServer server, String id) {
        return server.find("alerts", "alert_id", id);
    }

    /**
     * Returns the list fragment only after the wait for "Green, Linda" passes, because callers
     * click and count rows straight away and would otherwise see an empty list.
     */
    private AlertListFragment openRefreshedList() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCAlertListScreen.actionMCAlert(RuntimeEnvironment.getApplication(), "test");
        // TestSupport.next yields the screen that actionMCAlert started, which must be a
        // FragmentActivity hosting frag_alert_list for the cast below to hold.
        Activity screen = TestSupport.next();
        AlertListFragment list = (AlertListFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.frag_alert_list);
        // The refresh is triggered by hand so the alerts are fetched from the server; the
        // assertion fails the test if the name has not shown within 10000 ms.
        list.onRefresh();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Green, Linda"), 10000));
        return list;
    }

    @Test
    public void refreshListsAlertsOpensPatientAndDeletes() throws Exception {
        AlertListFragment list = openRefreshedList();
        assertTrue(TestSupport.texts(list.getActivity()).containsAll(java.util.Arrays.asList("Brown, Robert", "Heart rate 128 bpm",
                "Patient asks for assistance")));

        // Position 0 is Brown, Robert's thread, which holds AL-1 and AL-2.
        list.mAlertListView.performItemClick(null, 0, 0);
        Activity alerts = TestSupport.next();
        assertEquals(MCAlertScreen.class, alerts.getClass());
        ListView rows = alerts.findViewById(R.id.alert_list);
        // The patient header, the two alerts and the load-more footer.
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 4, 10000));
        // On this screen, index 0 of the row views is the patient header, so the alerts begin at
        // index 1.
        assertTrue(TestSupport.texts(alerts).contains("Heart rate 128 bpm"));
        // Opening the patient's alerts tells the server they were read; no escalation licence, no accept.
        assertTrue(TestSupport.idleUntil(() -> "READ".equals(StandInServer.str(alert(server, "AL-1"), "status")), 5000));
        // Row 1 is the newest alert, AL-2, and its accept/decline controls must be hidden.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.accept_decline_layout).getVisibility());

        // Long-press the latest alert, delete the selection and confirm.
        rows.getChildAt(1).performLongClick();
        // The long-press above selects the row; this button deletes the selection and opens a
        // dialog whose positive button confirms.
        alerts.findViewById(R.id.deleteSelectedAlert).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The record must disappear from the server first; the adapter then drops from 4 to 3
        // rows: header, AL-1 and footer.
        assertTrue(TestSupport.idleUntil(() -> alert(server, "AL-2") == null, 10000));
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 3, 5000));

        // A surname finds the patient's alerts.
        list.onQueryTextChange("gree");
        // "gree" matches only Green, Linda, whose single thread's item is AL-3.
        assertEquals(1, list.mAlertListView.getAdapter().getCount());
        assertEquals("AL-3", ((Alert) list.mAlertListView.getAdapter().getItem(0)).getId());
    }

    /** A patient's alert that carries a link shows its attachment row; one without a link shows none. */
    @Test
    public void alertWithLinkShowsItsAttachment() throws Exception {
        // The link fields are added before the list is opened and refreshed, so the screen loads
        // AL-1 with them.
        alert(server, "AL-1").addProperty("alert_link", "http://127.0.0.1/alert/AL-1.png");
        alert(server, "AL-1").addProperty("alert_link_content_type", "IMAGE");
        AlertListFragment list = openRefreshedList();
        list.mAlertListView.performItemClick(null, 0, 0);
        Activity alerts = TestSupport.next();
        ListView rows = alerts.findViewById(R.id.alert_list);
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 4, 10000));
        // Newest first: row 1 is AL-2 (no link), row 2 is AL-1.
        assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.attachment_layout).getVisibility());
        // getView with a null convertView inflates a fresh row, so the check does not depend on
        // which rows the ListView has laid out.
        View linked = rows.getAdapter().getView(2, null, rows).findViewById(R.id.attachment_layout);
        assertEquals(View.VISIBLE, linked.getVisibility());
        // The attachment name is the content type followed by a trailing space, so the expected
        // text is "IMAGE " rather than "IMAGE".
        assertEquals("IMAGE ", ((android.widget.TextView) linked.findViewById(R.id.lab_report_name)).getText().toString());
    }

    @Test
    public void archivingMovesThreadToArchived() throws Exception {
        AlertListFragment list = openRefreshedList();
        // Child 0 is Brown, Robert's thread, covering AL-1 and AL-2.
        View robert = list.mAlertListView.getChildAt(0);
        robert.findViewById(R.id.alert_archive_action).performClick();
        // Archiving acts on the whole thread: AL-2 and AL-1 both become 1, while Green's AL-3
        // stays 0.
        assertTrue(TestSupport.idleUntil(() -> alert(server, "AL-2").get("archived").getAsInt() == 1, 10000));
        assertEquals(1, alert(server, "AL-1").get("archived").getAsInt());
        assertEquals(0, alert(server, "AL-3").get("archived").getAsInt());
        Activity screen = list.getActivity();
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.texts(screen).contains("Brown, Robert"), 5000));
        // The archived entry's label is formatted with a count of 1, for the one archived thread.
        assertTrue(TestSupport.texts(screen).contains(screen.getString(R.string.archived_alerts_with_count, 1)));
    }

    /** On a tablet, Back inside an alert's microbiology attachment steps back within it. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletBackStepsWithinMicrobiology() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCTAlertContainer alerts = Robolectric.setupActivity(MCTAlertContainer.class);
        // Opening this attachment for patient P100 loads the microbiology list, which the next
        // wait confirms by its "Blood Culture" entry.
        alerts.onAttachmentClick(new EChartReportAttachment("P100", "MRN100", "Brown, Robert", "20", "", "-1", "", "", ""));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(alerts).contains("Blood Culture"), 5000));
        ((RecyclerView) alerts.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // Clicking the first recycler row drills into a report detail, identified by "SP-71".
        TestSupport.idle();
        assertTrue(TestSupport.texts(alerts).contains("SP-71"));
        // Back must step within the microbiology fragment: afterwards frag_alert_details still
        // holds a MicroBiologyFragment, which shows its list again.
        alerts.onBackPressed();
        TestSupport.idle();
        assertTrue(alerts.getSupportFragmentManager().findFragmentById(R.id.frag_alert_details) instanceof MicroBiologyFragment);
        assertTrue(TestSupport.texts(alerts).contains("Blood Culture"));
    }
}
