package com.fenranex.aconyx.mcf.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.StandInTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The JSON envelope over a form field, the reply's 9-character prefix, and the error codes. */
public class NetworkAdapterTest extends StandInTest {

    private String mcf;
    private final NetworkAdapter adapter = new NetworkAdapter(30000);

    @Before
    public void setUp() throws Exception {
        mcf = server.baseUrl() + "/mcf";
    }

    private static JSONObject heartBeat(String session) throws Exception {
        return new JSONObject().put("message-type", "heart-beat-message-request").put("message-from", "jdoe")
                .put("session-id", session).put("message-body", new JSONObject().put("user-name", "jdoe"));
    }

    /**
     * fail() throws an AssertionError, not a NetworkException, so a call that does not throw is
     * reported instead of being caught here.
     */
    private void assertRefused(int code, String url, JSONObject request) throws Exception {
        try {
            adapter.executeJSONRequest(url, request, 30000);
            fail("no error " + code);
        } catch (NetworkException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void theReplyWithoutItsPrefixIsReadAndAnExpiredSessionIs104() throws Exception {
        // Mapping S-1 to jdoe makes the session known; S-gone is never registered.
        server.sessions.put("S-1", "jdoe");
        JSONObject reply = adapter.executeJSONRequest(mcf, heartBeat("S-1"), 30000);
        assertEquals("Common-Response", reply.getString("message-type"));
        assertEquals("success", reply.getJSONObject("message-body").getString("status"));

        assertRefused(NetworkAdapter.SESSION_TIMEOUT_ERROR, mcf, heartBeat("S-gone"));
    }

    @Test
    public void emptyRequestNoUrlBlankReplyAndHttpFailureEachHaveTheirCode() throws Exception {
        // An empty object and a null request both give the invalid-request code; an empty and a
        // null URL both give the invalid-URL code.
        assertRefused(NetworkAdapter.INVALID_JSON_REQUEST_ERROR, mcf, new JSONObject());
        assertRefused(NetworkAdapter.INVALID_JSON_REQUEST_ERROR, mcf, null);
        assertRefused(NetworkAdapter.INVALID_URL_ERROR, "", heartBeat("S-1"));
        assertRefused(NetworkAdapter.INVALID_URL_ERROR, null, heartBeat("S-1"));
        // The upload path answers with the stored name alone: a reply shorter than the prefix.
        assertRefused(NetworkAdapter.BLANK_RESPONSE_ERROR, mcf + "/upload?fileName=x", heartBeat("S-1"));
        try {
            // For an unknown path, the HTTP status 404 is the error code, and the network code is
            // ERROR_200.
            adapter.executeJSONRequest(server.baseUrl() + "/nowhere", heartBeat("S-1"), 30000);
            fail("no http error");
        } catch (NetworkException e) {
            assertEquals(404, e.getErrorCode());
            assertEquals(NetworkErrorCode.ERROR_200, e.getNwErrorCode());
        }
    }
}
