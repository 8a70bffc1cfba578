package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.Test;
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
        MCController.getInstance().fetchThreadConversations("T-seed-1", 1);
        MCController.getInstance().syncMessageReports(true);
        MCMessageReportScreen.actionMessageReport(RuntimeEnvironment.getApplication(), "M-seed-1",
                new ArrayList<String>(Collections.singletonList("asmith@demo")));
        Activity screen = TestSupport.next();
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
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(recipients).contains("Lee, Mary, RN"), 10000));
    }
}
