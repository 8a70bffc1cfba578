package com.fenranex.aconyx.mcf.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

/** The authentication request and the two shapes of its answer. */
public class AuthenticationAdapterTest extends StandInTest {

    private AuthenticationAdapter adapter(String user, String password) {
        return new AuthenticationAdapter(server.baseUrl() + "/mcf/", "1001", user, password);
    }

    @Test
    public void successReadsTheUserTheSessionAndTheChangesTheServerRequires() throws Exception {
        // Listing mlee here makes the server require a password change, which reads back as
        // isChangePasswordRequired while the passcode change stays false.
        server.list("password-change-required").add(new JsonPrimitive("mlee"));
        AuthenticationAdapter adapter = adapter("mlee", TestSupport.PASSWORD);
        assertTrue(adapter.authenticate("device-1", 0, "105", 0, 0));

        UserProfile user = adapter.getAuthUser();
        assertEquals("Mary", user.getFirstName());
        assertEquals("1234", user.getPasscode());
        // The profile's session id is a key in the server's session map, and it maps back to mlee.
        assertEquals("mlee", server.sessions.get(user.getSessionId()));
        assertTrue(user.isChangePasswordRequired());
        assertFalse(user.isChangePasscodeRequired());
        assertTrue(user.isScreenCaptureEnabled());
    }

    @Test
    public void failureDecodesTheReasonAndTheAgreementUrl() throws Exception {
        JsonObject agreement = new JsonObject();
        agreement.addProperty("user-name", "asmith");
        // The expected URL has "${base}" replaced by the server's base URL, with the query string
        // kept intact.
        agreement.addProperty("agreement-url", "${base}/terms?lang=en&v=2");
        server.list("agreements").add(agreement);
        AuthenticationAdapter adapter = adapter("asmith", TestSupport.PASSWORD);
        assertFalse(adapter.authenticate("device-1", 0, "105", 0, 0));
        assertEquals("Please accept the user agreement to continue.", adapter.getAuthFailureReason());
        assertEquals(server.baseUrl() + "/terms?lang=en&v=2", adapter.getAgreementUrl());
    }
}
