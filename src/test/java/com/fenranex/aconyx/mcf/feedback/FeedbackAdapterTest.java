package com.fenranex.aconyx.mcf.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.StandInServer;

/** Feedback and its log file. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAdapterTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        MobileCare.deleteMCStorage();
        TestSupport.signIn(server, "jdoe");
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void feedbackIsNotSentWithoutItsLog() throws Exception {
        try {
            MCController.getInstance().submitFeedback("Bug report", "It froze", "/nonexistent/MobileCare.log");
            fail();
        } catch (IOException expected) {
            // the log could not be read
        }
        assertEquals(0, server.list("feedback").size());
    }
}
