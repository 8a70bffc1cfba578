/*
 * Checks that submitFeedback refuses to send when its log file cannot be read: the IOException
 * reaches the caller and the server's feedback list stays empty.
 */
package com.fenranex.aconyx.mcf.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

/** Feedback and its log file. */
public class FeedbackAdapterTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void feedbackIsNotSentWithoutItsLog() throws Exception {
        try {
            MCController.getInstance().submitFeedback("Bug report", "It froze", "/nonexistent/MobileCare.log");
            fail();
        } catch (IOException expected) {
            // the log could not be read
        }
        // Nothing was posted, so the log is read before any request goes out.
        assertEquals(0, server.list("feedback").size());
    }
}
