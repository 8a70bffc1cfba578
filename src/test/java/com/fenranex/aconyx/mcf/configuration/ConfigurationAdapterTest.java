/*
 * Exercises ConfigurationAdapter against the server's /mcf address: fetching the user
 * configuration, reading what was stored locally, and sending changes. The adapter is a singleton
 * built with a fixed provisioning address, but each call is given the server's /mcf address
 * explicitly. These tests therefore depend on the per-call address and not on the provisioning
 * one. Fetching stores the parameters, which loadConfigurationsParamsFromDB reads back, so the
 * stored-value checks depend on a fetch having run earlier in the same test.
 */
package com.fenranex.aconyx.mcf.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Provisioning and the user configuration: the five arrays, their storage and their update. */
public class ConfigurationAdapterTest extends StandInTest {

    private ConfigurationAdapter adapter;
    private String mcf;

    @Before
    public void setUp() throws Exception {
        adapter = ConfigurationAdapter.getInstance(RuntimeEnvironment.getApplication(),
                "https://primary.cloud.example/commonprov/Device/");
        // The user-configuration calls below all take this base plus /mcf as their address.
        mcf = server.baseUrl() + "/mcf";
    }

    @Test
    public void userConfigurationKeepsEachArraysTypeAndCarriesNoLicence() throws Exception {
        HashMap<String, ConfigurationParameter> params = adapter.getUserConfigurationsFromServer(mcf, "jdoe",
                TestSupport.PASSWORD, "Demo General Hospital");
        // Each of these four keys comes from a different array and keeps its own parameter type, 1
        // to 4; the licence value is not returned as a parameter at all.
        assertEquals(1, params.get("AUTO_LOGIN_ENABLED").getParameterType());
        assertEquals(2, params.get("APP_LOCK_TIMEOUT").getParameterType());
        assertArrayEquals(new String[]{"60", "300", "900"}, params.get("APP_LOCK_TIMEOUT").getPredefinedValue());
        assertEquals(3, params.get("ENTERPRISE_COUNTRY_CODE").getParameterType());
        assertEquals(4, params.get("AUTO_CONFIG_REFRESH_INTERVAL").getParameterType());
        assertNull(params.get("license-value"));

        // Reading the database after the fetch shows that value, display type and parameter type
        // were all persisted.
        HashMap<String, ConfigurationParameter> stored = adapter.loadConfigurationsParamsFromDB();
        assertEquals("+1", stored.get("ENTERPRISE_COUNTRY_CODE").getValue());
        assertEquals("DROPDOWN", stored.get("APP_LOCK_TIMEOUT").getDisplayType());
        assertEquals(2, stored.get("APP_LOCK_TIMEOUT").getParameterType());

        // A wrong password gets no configuration and leaves the stored one alone.
        assertTrue(adapter.getUserConfigurationsFromServer(mcf, "jdoe", "wrong", "Demo General Hospital").isEmpty());
        // 300 is the value the earlier successful fetch stored; the refused fetch left it in
        // place.
        assertEquals("300", adapter.loadConfigurationsParamsFromDB().get("APP_LOCK_TIMEOUT").getValue());
    }

    @Test
    public void anEditableSettingIsUpdatedAndAReadOnlyOneRefused() throws Exception {
        HashMap<String, String> change = new HashMap<>();
        change.put("APP_LOCK_TIMEOUT", "60");
        // A successful update returns the literal "success"; a refusal returns the server's reason
        // as text, as the second change shows.
        assertEquals("success", adapter.updateUserConfiguration(mcf, "jdoe", TestSupport.PASSWORD,
                "Demo General Hospital", change));
        // Fetching again shows the new value reached the server, not only a local copy.
        assertEquals("60", adapter.getUserConfigurationsFromServer(mcf, "jdoe", TestSupport.PASSWORD,
                "Demo General Hospital").get("APP_LOCK_TIMEOUT").getValue());

        change.clear();
        // AUTO_LOGIN_ENABLED is refused by the server, and its message comes back word for word.
        change.put("AUTO_LOGIN_ENABLED", "0");
        assertEquals("Setting AUTO_LOGIN_ENABLED cannot be changed", adapter.updateUserConfiguration(mcf, "jdoe",
                TestSupport.PASSWORD, "Demo General Hospital", change));
    }
}
