/*
 * Signs in as jdoe, asks MCController to notify asmith@demo of a call start, and checks both the
 * parsed CommonResponse and what the server recorded in its call-notifications list.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus;

import static org.junit.Assert.assertEquals;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse.CommonResponse;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import standin.StandInServer;

public class SipStatusAdaptorTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    /** notify-call-start-request asks the server to wake the callee on the caller's behalf; its answer is read. */
    @Test
    public void callStartNotificationReachesTheServer() throws Exception {
        CommonResponse response = MCController.getInstance().notifyCallRequest("jdoe", List.of("asmith@demo"));
        assertEquals("Common-Response", response.getMessageType());
        // The status sits in the message body, while the message type is read from the envelope.
        assertEquals("success", response.getMessageBody().getStatus());
        // The first recorded notification must name jdoe as the party acting on behalf and list
        // asmith@demo first among the recipients.
        JsonObject notification = server.list("call-notifications").get(0).getAsJsonObject();
        assertEquals("jdoe", StandInServer.str(notification, "action-on-behalf"));
        assertEquals("asmith@demo", notification.getAsJsonArray("recipients").get(0).getAsString());
    }
}
