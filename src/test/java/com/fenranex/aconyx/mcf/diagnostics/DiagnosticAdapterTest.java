/*
 * Checks that a failed connectivity diagnosis does not shorten a later one on the same
 * DiagnosticAdapter singleton; the /probe route answers 200 and counts the hit only for paths
 * ending in /up, and 503 otherwise.
 */
package com.fenranex.aconyx.mcf.diagnostics;

import static org.junit.Assert.assertEquals;

import com.fenranex.aconyx.mc.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/** The server latency check of the diagnostics. */
public class DiagnosticAdapterTest extends StandInTest {

    /**
     * Counts each successful probe before answering, so the test can tell how many requests a
     * diagnosis sent.
     */
    private static StandInServer.Reply reply(AtomicInteger hits) {
        hits.incrementAndGet();
        return StandInServer.Reply.text(200, "text/plain", "OK");
    }

    @Test
    public void failedChecksDoNotShortenALaterDiagnosis() {
        AtomicInteger up = new AtomicInteger();
        server.route("/probe", (method, path, query, body, s) -> path.endsWith("/up")
                ? reply(up)
                : StandInServer.Reply.text(503, "text/plain", "down"));
        DiagnosticAdapter adapter = DiagnosticAdapter.getInstance(RuntimeEnvironment.getApplication());

        DiagnosticReport down = new DiagnosticReport();
        adapter.diagnoseServerConnectivity(server.baseUrl() + "/probe/down", down);
        // A host that only answers 503 leaves the highest latency at 0.
        assertEquals(0, down.getHighestLatencyTimeMs());

        adapter.diagnoseServerConnectivity(server.baseUrl() + "/probe/up", new DiagnosticReport());
        // Five hits mean the second run sent its full set of probes despite the earlier failures.
        assertEquals(5, up.get());
    }
}
