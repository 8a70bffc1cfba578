package com.fenranex.aconyx.mcf.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import standin.StandInServer;

/** Alert requests and their parsing, and how the controller stores what they bring. */
public class AlertAdapterTest extends StandInTest {

    private AlertAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
        adapter = MCController.getInstance().getAlertAdapter();
    }

    /** The server answers the message type with this body once. */
    private void answer(String type, String replyType, String body) {
        // Gson's JsonParser reads leniently, which is why the single-quoted bodies built in these
        // tests parse.
        server.on(type, (req, s) -> s.reply(req, replyType, JsonParser.parseString(body).getAsJsonObject()));
    }

    /**
     * Every alert built here has alert_time 5, archived 1 and the flagged patient P9 in room 3.
     * Only the id and the readFlag vary.
     */
    private static String alert(String id, String readFlag) {
        return "{'alert_id':'" + id + "','alert_time':5,'readFlag':'" + readFlag + "','archived':1,"
                + "'patient-info':{'patient_id':'P9','patient_first_name':'Ann','patient_room_id':'3','isFlagged':1}}";
    }

    @Test
    public void readFlagGivesReadAndResponseStatusAndPatientInfoIsRead() throws Exception {
        answer("get_alerts", "get_alerts_response", "{'alerts':[" + alert("a", "ACCEPTED") + "," + alert("b", "declined")
                + "," + alert("c", "Read") + "," + alert("d", "DELIVERED") + "]}");
        ArrayList<Alert> alerts = adapter.fetchAlerts(0, 0, null, null);
        // Read and response status for each readFlag: ACCEPTED gives 1,1; "declined" in lower case
        // still gives 1,2; Read gives 1,0; DELIVERED gives 0,0.
        int[][] expected = {{1, 1}, {1, 2}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], alerts.get(i).getReadStatus());
            assertEquals(expected[i][1], alerts.get(i).getResponseStatus());
        }
        Alert first = alerts.get(0);
        assertEquals("P9", first.getPatient().getPatientId());
        assertEquals("Ann", first.getPatient().getFirstName());
        assertEquals("3", first.getPatient().getRoomId());
        assertTrue(first.getPatient().isPatientFlagged());
        assertEquals(1, first.getArchived());
    }

    @Test
    public void alertWithoutPatientEndsTheListAndOtherRepliesGiveNone() throws Exception {
        // The bare entry "b" has no patient-info. The test expects only "a" back, so parsing stops
        // at that entry and "c" is dropped as well.
        answer("get_alerts", "get_alerts_response", "{'alerts':[" + alert("a", "READ") + ",{'alert_id':'b'},"
                + alert("c", "READ") + "]}");
        assertEquals(1, adapter.fetchAlerts(0, 0, null, null).size());
        // A reply of another message type gives null rather than an empty list.
        answer("get_alerts", "Common-Response", "{'status':'failure'}");
        assertNull(adapter.fetchAlerts(0, 0, null, null));
        // A thread whose latest-alert is empty still yields an Alert, with a null id.
        answer("get-alert-thread", "get-alert-thread-response", "{'alert-thread':[{'latest-alert':" + alert("t", "READ")
                + "},{'latest-alert':{}}]}");
        ArrayList<Alert> threads = adapter.fetchAlertThreads();
        assertEquals("t", threads.get(0).getId());
        assertEquals(1, threads.get(0).getArchived());
        assertNull(threads.get(1).getId());
    }

    @Test
    public void deleteCountsOnlyWhenTheServerSaysSuccess() throws Exception {
        // An empty list gives false. With one alert, the server removes AL-3 and the call gives
        // true.
        assertFalse(adapter.deleteAlert(Collections.<Alert>emptyList()));
        Alert alert = new Alert();
        alert.setId("AL-3");
        assertTrue(adapter.deleteAlert(Collections.singletonList(alert)));
        assertNull(server.find("alerts", "alert_id", "AL-3"));
    }

    @Test
    public void patientAlertsComeInPagesOfTwentyFromTheOldestStored() throws Exception {
        JsonArray alerts = server.list("alerts");
        // Adds 25 copies of the first seeded alert, X0 to X24, with rising times. The test expects
        // 27 alerts for P100 in all.
        for (int i = 0; i < 25; i++) {
            JsonObject a = alerts.get(0).getAsJsonObject().deepCopy();
            a.addProperty("alert_id", "X" + i);
            a.addProperty("alert_time", 1600000000000L + i);
            alerts.add(a);
        }
        MCController controller = MCController.getInstance();
        // The second argument is the starting position. From 1 a full page of 20 comes back, and
        // from 21 the remaining 7. Storage keeps both pages, 20 and then 27.
        assertEquals(20, controller.fetchPatientAlerts("P100", 1).size());
        assertEquals(20, MobileCare.getMCStorage().getPatientAlerts("P100").size());
        assertEquals(7, controller.fetchPatientAlerts("P100", 21).size());
        assertEquals(27, MobileCare.getMCStorage().getPatientAlerts("P100").size());
    }

    @Test
    public void answeringAnAlertIsStoredOnTheServerAndHere() throws Exception {
        // Pending alerts are fetched first so the stored alert exists for the answer to update.
        MCController.getInstance().fetchPendingAlerts(null);
        assertTrue(MCController.getInstance().acknowledgeAlertResponse("AL-1", AlertAdapter.ALERT_DECLINED));
        assertEquals("DECLINED", StandInServer.str(server.find("alerts", "alert_id", "AL-1"), "status"));
        // AL-1 is expected at index 1 of P100's stored alerts. Declining marks it both declined
        // and read.
        Alert stored = MobileCare.getMCStorage().getPatientAlerts("P100").get(1);
        assertEquals("AL-1", stored.getId());
        assertEquals(AlertAdapter.ALERT_RESPONSE_DECLINED, stored.getResponseStatus());
        assertEquals(AlertAdapter.READ, stored.getReadStatus());
    }
}
