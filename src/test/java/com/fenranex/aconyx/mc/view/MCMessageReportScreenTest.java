/*
 * Covers the message report and recipients screens and the report row adapter. The first test
 * fetches a seeded thread and its reports into the controller, opens both screens and waits for
 * names, status and time to render. The second runs in a large-screen landscape configuration and
 * presses each screen's back button, then checks the recipients screen still renders. The third
 * builds three reports by hand and renders them through one reused row view, checking that fields
 * set for an earlier report are cleared for the next.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.MCMessageReportListAdapter;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MCMessageReportScreenTest extends StandInTest {

    /** The report of a sent message shows its recipient with the status the server holds; the recipients list their names. */
    @Test
    public void reportShowsRecipientStatusFromServer() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The seeded thread and the report data are fetched before the screen opens. The screen is
        // then expected to show the status held by the server.
        MCController.getInstance().fetchThreadConversations("T-seed-1", 1);
        MCController.getInstance().syncMessageReports(true);
        MCMessageReportScreen.actionMessageReport(RuntimeEnvironment.getApplication(), "M-seed-1",
                new ArrayList<String>(Collections.singletonList("asmith@demo")));
        Activity screen = TestSupport.next();
        // The name text is built as last name, first name, title; the wait needs the name, the
        // status label and the formatted time together.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(Arrays.asList("Smith, Alan, Dr.",
                "Delivered", "Nov 14, 2023, 22:13")), 10000));

        MCMessageRecipientsScreen.actionMessageRecipients(RuntimeEnvironment.getApplication(),
                new ArrayList<String>(Arrays.asList("asmith@demo", "mlee@demo")));
        Activity recipients = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(recipients).containsAll(Arrays.asList("Smith, Alan, Dr.",
                "Lee, Mary, RN")), 10000));
    }

    /** On a tablet the report and recipients screens are their own activities; their back button must not crash them. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletBackOnStandaloneReportAndRecipientsScreens() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCMessageReportScreen.actionMessageReport(RuntimeEnvironment.getApplication(), "M-seed-1",
                new ArrayList<String>(Collections.singletonList("asmith@demo")));
        Activity screen = TestSupport.next();
        screen.findViewById(R.id.btn_back).performClick();

        MCMessageRecipientsScreen.actionMessageRecipients(RuntimeEnvironment.getApplication(),
                new ArrayList<String>(Arrays.asList("asmith@demo", "mlee@demo")));
        Activity recipients = TestSupport.next();
        recipients.findViewById(R.id.btn_back).performClick();
        // Waiting after back checks that the recipients screen still finishes rendering its list
        // without a crash.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(recipients).contains("Lee, Mary, RN"), 10000));
    }

    /** A report row reused for the next recipient shows that recipient's state, not the previous one's label, "Accepted" or read time. */
    @Test
    public void reusedReportRowShowsOnlyItsRecipient() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The three reports differ only in recipient, the twelfth argument and the extras set
        // below; all share one send time.
        MessageStatusReport inactive = new MessageStatusReport("M-1", "T-1", "0", "asmith@demo", "Dr.", "Alan", "Smith",
                "", "", "", "", "6", 1700000000000L, "", "");
        // Row 0 gets an inactive user status, row 1 a read time 600000 ms (ten minutes) after the
        // shared time, and row 2 neither.
        inactive.setUserStatus(UserStatus.INACTIVE.getId());
        MessageStatusReport read = new MessageStatusReport("M-1", "T-1", "0", "mlee@demo", "RN", "Mary", "Lee",
                "", "", "", "", "4", 1700000000000L, "", "");
        read.setReadTime(1700000600000L);
        MessageStatusReport delivered = new MessageStatusReport("M-1", "T-1", "0", "jdoe@demo", "Dr.", "Jane", "Doe",
                "", "", "", "", "1", 1700000000000L, "", "");
        Activity activity = Robolectric.setupActivity(Activity.class);
        MCMessageReportListAdapter adapter = new MCMessageReportListAdapter(activity,
                new ArrayList<MessageStatusReport>(Arrays.asList(inactive, read, delivered)));
        FrameLayout parent = new FrameLayout(activity);
        // The row is built once for position 0, then passed back as convertView for positions 1
        // and 2, as a recycling ListView would.
        View row = adapter.getView(0, null, parent);

        adapter.getView(1, row, parent);
        // Reused for mlee, the row must hide the local-read and accepted/declined views while
        // showing the read time set on this report.
        assertEquals(View.GONE, row.findViewById(R.id.local_report_read).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.accepted_declined).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.report_read_time).getVisibility());

        adapter.getView(2, row, parent);
        // jdoe's report has no read time, so the reused row's read-time text must be empty rather
        // than mlee's.
        assertEquals("", ((TextView) row.findViewById(R.id.report_read_time)).getText().toString());
    }
}
