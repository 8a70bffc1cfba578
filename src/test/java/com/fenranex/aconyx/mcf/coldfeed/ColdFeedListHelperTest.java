/*
 * Runs ColdFeedListHelper for patient P100 and records whichever listener callback fires into two
 * fields, which the tests then check. fetch clears both fields, starts the helper on the thread
 * pool and polls up to 5000 ms until one of them is set, so each call sees only its own outcome.
 */
package com.fenranex.aconyx.mcf.coldfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import standin.StandInServer;

/** One page of cold feeds: the patient's or the others', and the errors a listener is told. */
public class ColdFeedListHelperTest extends StandInTest {

    private EChartPatientDetails patient;
    private List<ColdFeed> received;
    /**
     * Boxed so that null can mean onFailure has not been called; a plain int would start at 0.
     */
    private Integer error;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        patient = MCController.getInstance().fetchEchartPatientDetail("P100", "MRN100");
    }

    /**
     * others goes in as the helper's third argument; the tests expect 0 to give the patient's own
     * page and 1 the others' page. The poll result is not checked, so a timeout shows up later as
     * a null field.
     */
    private void fetch(int others) {
        received = null;
        error = null;
        new ColdFeedListHelper(patient, 1, others, new ColdFeedListHelper.OnColdFeedListReceiveListener() {
            @Override
            public void onSuccess(List<ColdFeed> list) {
                received = list;
            }

            @Override
            public void onFailure(int errorID) {
                error = errorID;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.idleUntil(() -> received != null || error != null, 5000);
    }

    @Test
    public void patientsOwnPageOrTheOthers() {
        fetch(0);
        assertTrue(received.isEmpty());
        fetch(1);
        assertEquals(1, received.size());
        assertEquals("Linda Green", received.get(0).getFirstName());
    }

    @Test
    public void replyWithoutFeedsAndAnUnreachableServerAreTold() {
        // The server now answers with a success status but no feed list, which the helper reports
        // as something_went_wrong.
        server.on("get-cold-feed-request", (req, s) -> s.reply(req, "get-cold-feed-response", StandInServer.success()));
        fetch(0);
        assertEquals(Integer.valueOf(R.string.something_went_wrong), error);
        // With the server stopped the request cannot connect, and the listener gets global_err
        // instead.
        server.stop();
        fetch(0);
        assertEquals(Integer.valueOf(R.string.global_err), error);
    }
}
