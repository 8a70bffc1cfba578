package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MCMessageReportScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /** The report of a sent message shows its recipient with the status the server holds; the recipients list their names. */
    @Test
    public void reportShowsRecipientStatusFromServer() throws Exception {
        MCPagerListScreenTest.signIn(server, "jdoe");
        MCController.getInstance().fetchThreadConversations("T-seed-1", 1);
        MCController.getInstance().syncMessageReports(true);
        MCMessageReportScreen.actionMessageReport(RuntimeEnvironment.getApplication(), "M-seed-1",
                new ArrayList<String>(Collections.singletonList("asmith@demo")));
        Activity screen = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(Arrays.asList("Smith, Alan, Dr.",
                "Delivered", "Nov 14, 2023, 22:13")), 10000));

        MCMessageRecipientsScreen.actionMessageRecipients(RuntimeEnvironment.getApplication(),
                new ArrayList<String>(Arrays.asList("asmith@demo", "mlee@demo")));
        Activity recipients = TestSupport.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(recipients).containsAll(Arrays.asList("Smith, Alan, Dr.",
                "Lee, Mary, RN")), 10000));
    }
}
