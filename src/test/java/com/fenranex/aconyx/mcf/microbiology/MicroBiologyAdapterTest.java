package com.fenranex.aconyx.mcf.microbiology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.microbiology.response.MessageBody;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CompletableFuture;

/** The microbiology report, posted through Retrofit to the server's own address. */
public class MicroBiologyAdapterTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /** The loaded body, or null when the adapter reported a failure. */
    private MessageBody load(String patientId, String mrn) throws Exception {
        CompletableFuture<MessageBody> result = new CompletableFuture<MessageBody>();
        MCController.getInstance().getMicroBiologyAdapter().getMicroBiology(patientId, mrn,
                new LoadMicroBiologyCallback() {
                    @Override
                    public void onMicroBiologyLoaded(MessageBody messageBody) {
                        result.complete(messageBody);
                    }

                    @Override
                    public void onFailure() {
                        result.complete(null);
                    }
                });
        // The answer may come on the main looper (as on Android) or on Retrofit's own thread.
        assertTrue(TestSupport.idleUntil(result::isDone, 10000));
        return result.getNow(null);
    }

    @Test
    public void reportIsLoadedAndAFailureStatusIsAFailure() throws Exception {
        MessageBody body = load("P100", "MRN100");
        assertEquals("Blood Culture", body.getMicrobiologyReportList().get(0).getTestName());
        assertNull(load("P999", "MRN999"));
    }
}
