package com.fenranex.aconyx.mcf.oncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;

import standin.StandInServer;

/** On-call requests and their parsing, through the controller calls the screens make. */
public class OnCallAdapterTest extends StandInTest {

    private MCController controller;

    @Before
    public void setUp() throws Exception {
        controller = MCController.getInstance();
    }

    /**
     * Searches this month's schedule and then next month's, and returns null if neither holds the
     * id. This keeps seeded shifts findable when the run falls near a month end.
     */
    private OnCallSchedule shift(String id) throws Exception {
        for (OnCallSchedule shift : controller.getOCMonthSchedule(Calendar.getInstance())) {
            if (shift.getScheduleId().equals(id)) {
                return shift;
            }
        }
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        for (OnCallSchedule shift : controller.getOCMonthSchedule(next)) {
            if (shift.getScheduleId().equals(id)) {
                return shift;
            }
        }
        return null;
    }

    @Test
    public void declinedRequestShowsUntilAcknowledged() throws Exception {
        TestSupport.signIn(server, "jdoe");
        ArrayList<OnCallSchedule> today = controller.getOCSchedule(Calendar.getInstance());
        assertEquals(1, today.size());
        assertEquals(OnCallSchedule.SWITCH_NONE, today.get(0).getSwitchStatus());

        // Only one switch may be pending per schedule. A second request for OC-3, even to another
        // user, returns the server's reason instead of "success".
        assertEquals("success", controller.switchScheduleRequest("OC-3", "asmith@demo"));
        assertEquals("A switch request of this schedule is pending", controller.switchScheduleRequest("OC-3", "mlee@demo"));
        assertEquals(OnCallSchedule.SWITCH_PENDING, shift("OC-3").getSwitchStatus());
        // The sent list carries the target user's details, such as user id and department.
        ArrayList<OnCallPendingSchedule> sent = controller.getSendOncallScheduleSwitch();
        assertEquals("asmith@demo", sent.get(0).getUserDetails().getUserId());
        assertEquals("Radiology", sent.get(0).getUserDetails().getDepartment());

        TestSupport.signIn(server, "asmith");
        // Fetching incoming switches stores them in MobileCare storage, which is why the pending
        // count is read from there.
        controller.getIncomingSwitchSchedule(false);
        assertEquals(1, com.fenranex.aconyx.mc.MobileCare.getMCStorage().getPendingSchedulesCount());
        // After this response the pending count falls back to 0, and jdoe later sees the switch as
        // declined.
        assertEquals("success", controller.switchScheduleResponse("OC-3", "jdoe@demo", 2, 0));
        assertEquals(0, com.fenranex.aconyx.mc.MobileCare.getMCStorage().getPendingSchedulesCount());

        TestSupport.signIn(server, "jdoe");
        // A declined switch stays visible to the requester until acknowledged. The acknowledgement
        // resets it to SWITCH_NONE and leaves jdoe as the shift's owner.
        assertEquals(OnCallSchedule.SWITCH_DECLINED, shift("OC-3").getSwitchStatus());
        assertEquals("success", controller.ackSwitchSchedule("OC-3", 2));
        assertEquals(OnCallSchedule.SWITCH_NONE, shift("OC-3").getSwitchStatus());
        assertEquals("jdoe", StandInServer.str(server.find("oncall-schedules", "schedule-id", "OC-3"), "user-name"));
    }

    @Test
    public void cancelledRequestLeavesTheOtherUsersList() throws Exception {
        TestSupport.signIn(server, "jdoe");
        assertEquals("success", controller.switchScheduleRequest("OC-1", "asmith@demo"));
        // Cancelling twice gives the server's reason on the second call, since nothing is pending
        // any more.
        assertEquals("success", controller.cancelSchedule("OC-1"));
        assertEquals("No pending switch request", controller.cancelSchedule("OC-1"));
        TestSupport.signIn(server, "asmith");
        controller.getIncomingSwitchSchedule(false);
        assertEquals(0, com.fenranex.aconyx.mc.MobileCare.getMCStorage().getOnCallPendingSchedules().size());
    }

    @Test
    public void listRepliesAreParsedOrRefused() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The reply's entry has no switch status, so parsing gives SWITCH_NONE; the end time is
        // read as 2.
        server.on("get-oncall-schedule", (req, s) -> s.reply(req, "get-oncall-schedule-response",
                JsonParser.parseString("{'status':'success','oncall-schedule':[{'schedule-id':'S','start-time':1,'end-time':2}]}")
                        .getAsJsonObject()));
        OnCallSchedule parsed = controller.getOCSchedule(Calendar.getInstance()).get(0);
        assertEquals(OnCallSchedule.SWITCH_NONE, parsed.getSwitchStatus());
        assertEquals(2, parsed.getScheduleEnd());
        // A failure status becomes an AddressbookException whose message is the server's reason.
        server.on("get-oncall-schedule", (req, s) -> s.reply(req, "get-oncall-schedule-response",
                StandInServer.failure("No roster")));
        try {
            controller.getOCSchedule(Calendar.getInstance());
            fail();
        } catch (AddressbookException e) {
            assertEquals("No roster", e.getMessage());
        }
        // A reply typed Common-Response, not get-oncall-schedule-response, gives null instead of a
        // list.
        server.on("get-oncall-schedule", (req, s) -> s.reply(req, "Common-Response", StandInServer.success()));
        assertNull(controller.getOCSchedule(Calendar.getInstance()));
    }
}
