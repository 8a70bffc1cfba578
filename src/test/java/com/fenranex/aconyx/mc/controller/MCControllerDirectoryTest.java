/*
 * Checks how MCController turns SIP user names into user ids. With no multi-domain setting a name
 * passes through unchanged. Once the signed-in user's configuration holds the multi-domain
 * parameter set to 1 and is reloaded, a trailing _north becomes @north, a name already holding @
 * stays as it is, and removeDomainFromUser drops the @ part.
 */
package com.fenranex.aconyx.mc.controller;

import static org.junit.Assert.assertEquals;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

/** User ids as the SIP and chat servers name them, with and without multiple domains. */
public class MCControllerDirectoryTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Signs jdoe in against the test server before each test, so the controller's calls have a
        // session.
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void sipNamesBecomeUserIdsOnlyWithMultipleDomains() throws Exception {
        MCController controller = MCController.getInstance();
        // Before the setting is loaded, the underscore is left alone.
        assertEquals("dr_smith", controller.getUserFromMultipleDomainUser("dr_smith"));

        JsonObject setting = new JsonObject();
        setting.addProperty("setting-key", MCController.CONFIG_PARAM_MULTI_DOMAIN);
        setting.addProperty("setting-value", "1");
        setting.addProperty("parameter-type", "hidden-parameter");
        // The setting exists only on the server until getAllUserConfigParams fetches it below.
        server.list("user-configuration").add(setting);
        controller.getAllUserConfigParams();

        // dr_smith_north: the trailing _north becomes @north.
        assertEquals("dr_smith@north", controller.getUserFromMultipleDomainUser("dr_smith_north"));
        assertEquals("asmith@demo", controller.getUserFromMultipleDomainUser("asmith@demo"));
        assertEquals("asmith", controller.removeDomainFromUser("asmith@demo"));
    }
}
