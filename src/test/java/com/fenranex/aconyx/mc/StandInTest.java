package com.fenranex.aconyx.mc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A Robolectric test against the stand-in server: each test gets fresh singletons and its own
 * server (TestSupport.startServer), stopped after it. A subclass's own @Before methods run once the
 * server is up, its @After methods before the server stops.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;

    @Before
    public final void startStandIn() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public final void stopStandIn() {
        TestSupport.stopServer(server);
    }
}
