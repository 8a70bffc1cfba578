package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's answers for alerts, the on-call schedule and push registration.
 * Alerts live in data "alerts", one per recipient ("to"), each naming its patient ("patient-id" of
 * "patients") and holding its status (TO_BE_DELIVERED, DELIVERED, READ, ACCEPTED, DECLINED) and
 * whether the recipient archived its patient's thread. Alert filters are kept per user in
 * "alert-settings". Shifts are in "oncall-schedules": the seed gives each a day (from today), a
 * start hour and a length, made into times when the server starts; switch requests between users
 * are in "switch-requests". Push registrations of devices are kept in "devices".
 */
final class AlertsApi {

    private static final int SWITCH_NONE = -1;
    private static final int SWITCH_PENDING = 0;
    private static final int SWITCH_ACCEPTED = 1;
    private static final int SWITCH_DECLINED = 2;
    /** Patient alerts answered at once, newest first. */
    private static final int PATIENT_ALERTS_PAGE = 20;

    private AlertsApi() {
    }

    static void register(StandInServer server) {
        placeShifts(server);
        server.on("get_alerts", AlertsApi::getAlerts);
        server.on("get-alert-thread", AlertsApi::getAlertThreads);
        server.on("get-patient-alerts", AlertsApi::getPatientAlerts);
        server.on("alert-read-acknowledge", AlertsApi::acknowledgeRead);
        server.on("alert-response-acknowledge", AlertsApi::acknowledgeResponse);
        server.on("archive-alert-thread", AlertsApi::archiveThread);
        server.on("delete-alerts", AlertsApi::deleteAlerts);
        server.on("get_alert_settings", AlertsApi::getSettings);
        server.on("update_alert_settings", AlertsApi::updateSettings);
        server.on("get-oncall-schedule", AlertsApi::getSchedule);
        server.on("switch-schedule-request", AlertsApi::requestSwitch);
        server.on("switch-schedule-cancel", AlertsApi::cancelSwitch);
        server.on("switch-schedule-response", AlertsApi::respondToSwitch);
        server.on("switch-request-status-acknowledge", AlertsApi::acknowledgeSwitch);
        server.on("get-incoming-switch-requests", (req, s) -> switchRequests(req, s, true));
        server.on("get-sent-switch-requests", (req, s) -> switchRequests(req, s, false));
        server.on("device-info", AlertsApi::deviceInfo);
    }

    // ---- helpers ----

    /** The signed-in user of the request's session, or null when the session is unknown. */
    private static String sessionUser(JsonObject request, StandInServer server) {
        String sid = StandInServer.str(request, "session-id");
        return sid == null ? null : server.sessions.get(sid);
    }

    private static JsonObject timeout(JsonObject request, StandInServer server) {
        return server.reply(request, "session-timeout-response", StandInServer.failure("Session expired"));
    }

    /** The user name without its "@domain" (the app names server contacts user@domain). */
    private static String plain(String id) {
        return id == null || !id.contains("@") ? id : id.substring(0, id.indexOf('@'));
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && plain(a).equalsIgnoreCase(plain(b));
    }

    private static String domain(StandInServer server) {
        JsonArray hospitals = server.list("hospitals");
        return hospitals.size() == 0 ? "" : StandInServer.str(hospitals.get(0).getAsJsonObject(), "domain");
    }

    private static String orEmpty(JsonObject o, String key) {
        String value = o == null ? null : StandInServer.str(o, key);
        return value == null ? "" : value;
    }

    private static long longOf(JsonObject o, String key, long otherwise) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? otherwise : e.getAsLong();
    }

    private static Set<String> strings(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        Set<String> set = new HashSet<>();
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                set.add(item.getAsString().toUpperCase());
            }
        } else {
            set.add(e.getAsString().toUpperCase());
        }
        return set;
    }

    private static JsonObject common(JsonObject request, StandInServer server, String failureReason) {
        return server.reply(request, "Common-Response",
                failureReason == null ? StandInServer.success() : StandInServer.failure(failureReason));
    }

    // ---- alerts ----

    private static List<JsonObject> alertsOf(StandInServer server, String user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.list("alerts")) {
            JsonObject a = e.getAsJsonObject();
            if (same(StandInServer.str(a, "to"), user)) {
                out.add(a);
            }
        }
        out.sort(Comparator.comparingLong((JsonObject a) -> longOf(a, "alert_time", 0)).reversed());
        return out;
    }

    private static JsonObject alertOf(StandInServer server, String user, String alertId) {
        for (JsonObject a : alertsOf(server, user)) {
            if (alertId != null && alertId.equals(StandInServer.str(a, "alert_id"))) {
                return a;
            }
        }
        return null;
    }

    /** Whether the patient record lists the user under key ("flagged-by", "favorite-of"). */
    private static boolean marked(JsonObject patient, String key, String user) {
        if (patient == null || !patient.has(key)) {
            return false;
        }
        for (JsonElement e : patient.getAsJsonArray(key)) {
            if (same(e.getAsString(), user)) {
                return true;
            }
        }
        return false;
    }

    /** The patient of data "patients" as the user's alert carries it in patient-info. */
    private static JsonObject patientInfo(StandInServer server, String patientId, String user) {
        JsonObject p = server.find("patients", "patient-id", patientId);
        JsonObject info = new JsonObject();
        info.addProperty("patient_id", patientId);
        info.addProperty("patient_first_name", orEmpty(p, "first-name"));
        info.addProperty("patient_last_name", orEmpty(p, "last-name"));
        info.addProperty("patient_gender", orEmpty(p, "patient-gender"));
        info.addProperty("patient_age", orEmpty(p, "patient-age"));
        info.addProperty("patient_room_location", orEmpty(p, "room-location"));
        info.addProperty("patient_room_location_name", orEmpty(p, "room-location-name"));
        info.addProperty("patient_room_id", orEmpty(p, "room-id"));
        info.addProperty("patient_bed_id", orEmpty(p, "bed-id"));
        info.addProperty("patient_mrn", orEmpty(p, "patient-mrn"));
        info.addProperty("patient-avatar-last-updated-time", 0);
        info.addProperty("isFavorite", marked(p, "favorite-of", user) ? 1 : 0);
        info.addProperty("isFlagged", marked(p, "flagged-by", user) ? 1 : 0);
        return info;
    }

    /** The alert as its recipient gets it: the sender to reply to, its status as readFlag, the patient. */
    private static JsonObject alertJson(StandInServer server, JsonObject a) {
        JsonObject out = new JsonObject();
        for (String key : new String[] {"alert_id", "alert_sender_type", "alert_sender_name", "alert_category",
                "alert_criticality", "alert_text", "alert_link", "alert_link_content_type"}) {
            out.addProperty(key, orEmpty(a, key));
        }
        out.addProperty("alert_time", longOf(a, "alert_time", 0));
        out.addProperty("alert-occured-time", longOf(a, "alert-occured-time", 0));
        out.addProperty("escalation-flag", longOf(a, "escalation-flag", 0));
        String replyTo = StandInServer.str(a, "alert_reply_to");
        JsonObject sender = replyTo == null ? null : server.find("users", "user-name", replyTo);
        out.addProperty("alert_reply_to", sender == null ? "" : StandInServer.str(sender, "user-name") + "@" + domain(server));
        out.addProperty("alert_reply_to_title", orEmpty(sender, "title"));
        out.addProperty("alert_reply_to_first_name", orEmpty(sender, "first-name"));
        out.addProperty("alert_reply_to_last_name", orEmpty(sender, "last-name"));
        out.addProperty("alert_reply_to_department", orEmpty(sender, "department"));
        out.addProperty("alert_reply_to_practice", orEmpty(sender, "practice"));
        out.addProperty("alert_reply_to_role", orEmpty(sender, "role"));
        out.addProperty("alert_reply_to_location", orEmpty(sender, "location"));
        out.addProperty("is-visi-alert", String.valueOf(longOf(a, "is-visi-alert", 0)));
        out.addProperty("is-alert-resolved", String.valueOf(longOf(a, "is-alert-resolved", 0)));
        out.addProperty("archived", longOf(a, "archived", 0));
        out.addProperty("readFlag", orEmpty(a, "status"));
        out.add("patient-info", patientInfo(server, StandInServer.str(a, "patient-id"), StandInServer.str(a, "to")));
        return out;
    }

    /** get_alerts: the user's alerts in the statuses asked for (all without), only the ids asked for. */
    private static JsonObject getAlerts(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        Set<String> statuses = strings(body, "alert-status");
        Set<String> ids = strings(body, "alert-ids");
        long start = longOf(body, "start-time", 0);
        long days = longOf(body, "number-of-days", 0);
        JsonArray alerts = new JsonArray();
        for (JsonObject a : alertsOf(s, user)) {
            long time = longOf(a, "alert_time", 0);
            if ((statuses != null && !statuses.isEmpty() && !statuses.contains(orEmpty(a, "status").toUpperCase()))
                    || (ids != null && !ids.contains(orEmpty(a, "alert_id").toUpperCase()))
                    || time < start || (days > 0 && time > start + days * 24 * 3600 * 1000L)) {
                continue;
            }
            alerts.add(alertJson(s, a));
            // Handed to the device: it is delivered now.
            if ("TO_BE_DELIVERED".equalsIgnoreCase(StandInServer.str(a, "status"))) {
                a.addProperty("status", "DELIVERED");
            }
        }
        JsonObject reply = StandInServer.success();
        reply.add("alerts", alerts);
        return s.reply(req, "get_alerts_response", reply);
    }

    /** get-alert-thread: the latest alert of each of the user's patients. */
    private static JsonObject getAlertThreads(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject a : alertsOf(s, user)) {
            latest.putIfAbsent(StandInServer.str(a, "patient-id"), a);
        }
        JsonArray threads = new JsonArray();
        for (JsonObject a : latest.values()) {
            JsonObject thread = new JsonObject();
            thread.add("latest-alert", alertJson(s, a));
            threads.add(thread);
        }
        JsonObject reply = StandInServer.success();
        reply.add("alert-thread", threads);
        return s.reply(req, "get-alert-thread-response", reply);
    }

    /** get-patient-alerts: a page of the patient's alerts sent after date-begin and before date-end. */
    private static JsonObject getPatientAlerts(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        String patientId = StandInServer.str(body, "patient-id");
        long begin = longOf(body, "date-begin", 0);
        long end = longOf(body, "date-end", 0);
        JsonArray alerts = new JsonArray();
        for (JsonObject a : alertsOf(s, user)) {
            long time = longOf(a, "alert_time", 0);
            if (alerts.size() < PATIENT_ALERTS_PAGE && patientId != null
                    && patientId.equals(StandInServer.str(a, "patient-id"))
                    && (begin == 0 || time > begin) && (end == 0 || time < end)) {
                alerts.add(alertJson(s, a));
            }
        }
        JsonObject reply = StandInServer.success();
        reply.add("alerts", alerts);
        return s.reply(req, "get-patient-alerts-response", reply);
    }

    /** alert-read-acknowledge: the alerts are read, unless already answered. */
    private static JsonObject acknowledgeRead(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        Set<String> ids = strings(StandInServer.body(req), "alert-ids");
        for (JsonObject a : alertsOf(s, user)) {
            String status = orEmpty(a, "status");
            if (ids != null && ids.contains(orEmpty(a, "alert_id").toUpperCase())
                    && !"ACCEPTED".equalsIgnoreCase(status) && !"DECLINED".equalsIgnoreCase(status)) {
                a.addProperty("status", "READ");
            }
        }
        return common(req, s, null);
    }

    /** alert-response-acknowledge: the user accepted or declined the alert. */
    private static JsonObject acknowledgeResponse(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        String status = StandInServer.str(body, "alert-status");
        JsonObject alert = alertOf(s, user, StandInServer.str(body, "alert-id"));
        if (alert == null) {
            return common(req, s, "No such alert");
        }
        if (!"ACCEPTED".equalsIgnoreCase(status) && !"DECLINED".equalsIgnoreCase(status)) {
            return common(req, s, "Invalid alert status");
        }
        alert.addProperty("status", status.toUpperCase());
        return common(req, s, null);
    }

    /** archive-alert-thread: archives (1) or unarchives (0) the thread of the alert's patient. */
    private static JsonObject archiveThread(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        JsonObject alert = alertOf(s, user, StandInServer.str(body, "alert-id"));
        if (alert == null) {
            return common(req, s, "No such alert");
        }
        long archived = longOf(body, "archived", 1) == 0 ? 0 : 1;
        for (JsonObject a : alertsOf(s, user)) {
            if (same(StandInServer.str(a, "patient-id"), StandInServer.str(alert, "patient-id"))) {
                a.addProperty("archived", archived);
            }
        }
        return common(req, s, null);
    }

    /** delete-alerts: the user's alerts with these ids are gone. */
    private static JsonObject deleteAlerts(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        Set<String> ids = strings(StandInServer.body(req), "alert-ids");
        if (ids == null || ids.isEmpty()) {
            return common(req, s, "No alerts");
        }
        for (JsonObject a : alertsOf(s, user)) {
            if (ids.contains(orEmpty(a, "alert_id").toUpperCase())) {
                s.list("alerts").remove(a);
            }
        }
        return common(req, s, null);
    }

    private static final String[] SETTING_FLAGS = {"bedside-monitor-alert", "nurse-call-alert", "lab-result-alert"};

    /** get_alert_settings: the user's filter of other patients' alerts (all on, from NORMAL, when unset). */
    private static JsonObject getSettings(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject stored = s.find("alert-settings", "user-name", user);
        JsonObject other = new JsonObject();
        for (String flag : SETTING_FLAGS) {
            other.addProperty(flag, stored == null ? 1 : longOf(stored, flag, 0));
        }
        other.addProperty("min-alert-criticality", stored == null ? "NORMAL" : orEmpty(stored, "min-alert-criticality"));
        JsonObject reply = StandInServer.success();
        reply.add("other-patient-settings", other);
        return s.reply(req, "get_alert_settings_response", reply);
    }

    /** update_alert_settings: stores the user's filter. */
    private static JsonObject updateSettings(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonElement e = StandInServer.body(req).get("other-patient-settings");
        if (e == null || !e.isJsonObject()) {
            return common(req, s, "No settings");
        }
        JsonObject other = e.getAsJsonObject();
        JsonObject stored = s.find("alert-settings", "user-name", user);
        if (stored == null) {
            stored = new JsonObject();
            stored.addProperty("user-name", user);
            s.list("alert-settings").add(stored);
        }
        for (String flag : SETTING_FLAGS) {
            stored.addProperty(flag, longOf(other, flag, 0) == 1 ? 1 : 0);
        }
        stored.addProperty("min-alert-criticality", orEmpty(other, "min-alert-criticality"));
        return common(req, s, null);
    }

    // ---- on-call schedule ----

    /** Gives each seeded shift its times: "day" days from today, at "start-hour", for "hours". */
    private static void placeShifts(StandInServer server) {
        for (JsonElement e : server.list("oncall-schedules")) {
            JsonObject shift = e.getAsJsonObject();
            if (shift.has("start-time")) {
                continue;
            }
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            start.add(Calendar.DAY_OF_MONTH, (int) longOf(shift, "day", 0));
            start.add(Calendar.HOUR_OF_DAY, (int) longOf(shift, "start-hour", 0));
            shift.addProperty("start-time", start.getTimeInMillis());
            shift.addProperty("end-time", start.getTimeInMillis() + longOf(shift, "hours", 0) * 3600 * 1000L);
        }
    }

    private static JsonObject shift(StandInServer s, String scheduleId) {
        return s.find("oncall-schedules", "schedule-id", scheduleId);
    }

    /** The user's latest switch request of the shift that the user has not yet acknowledged, or null. */
    private static JsonObject openRequest(StandInServer s, String scheduleId, String from) {
        JsonObject found = null;
        for (JsonElement e : s.list("switch-requests")) {
            JsonObject r = e.getAsJsonObject();
            if (same(StandInServer.str(r, "from"), from) && scheduleId != null
                    && scheduleId.equals(StandInServer.str(r, "schedule-id"))
                    && !(r.has("acknowledged") && r.get("acknowledged").getAsBoolean())) {
                found = r;
            }
        }
        return found;
    }

    private static int statusOf(JsonObject request) {
        return request == null ? SWITCH_NONE : (int) longOf(request, "status", SWITCH_PENDING);
    }

    /**
     * get-oncall-schedule: the user's shifts overlapping start-time..end-time, by start; a shift the
     * user handed over stays there, accepted, until the user acknowledges it.
     */
    private static JsonObject getSchedule(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        long from = longOf(body, "start-time", 0);
        long to = longOf(body, "end-time", Long.MAX_VALUE);
        List<JsonObject> shifts = new ArrayList<>();
        for (JsonElement e : s.list("oncall-schedules")) {
            JsonObject shift = e.getAsJsonObject();
            String id = StandInServer.str(shift, "schedule-id");
            JsonObject request = openRequest(s, id, user);
            boolean mine = same(StandInServer.str(shift, "user-name"), user);
            if ((mine || statusOf(request) == SWITCH_ACCEPTED)
                    && longOf(shift, "start-time", 0) < to && longOf(shift, "end-time", 0) > from) {
                JsonObject out = new JsonObject();
                out.addProperty("schedule-id", id);
                out.addProperty("shift-name", orEmpty(shift, "shift-name"));
                out.addProperty("start-time", longOf(shift, "start-time", 0));
                out.addProperty("end-time", longOf(shift, "end-time", 0));
                out.addProperty("switch-to", request == null ? "" : orEmpty(request, "to") + "@" + domain(s));
                out.addProperty("switch-status", statusOf(request));
                shifts.add(out);
            }
        }
        shifts.sort(Comparator.comparingLong(o -> o.get("start-time").getAsLong()));
        JsonArray list = new JsonArray();
        shifts.forEach(list::add);
        JsonObject reply = StandInServer.success();
        reply.add("oncall-schedule", list);
        return s.reply(req, "get-oncall-schedule-response", reply);
    }

    /** switch-schedule-request: asks switch-to to take the user's shift. */
    private static JsonObject requestSwitch(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        String id = StandInServer.str(body, "schedule-id");
        String to = plain(StandInServer.str(body, "switch-to"));
        JsonObject shift = shift(s, id);
        if (shift == null || !same(StandInServer.str(shift, "user-name"), user)) {
            return common(req, s, "No such schedule");
        }
        if (s.find("users", "user-name", to) == null || same(to, user)) {
            return common(req, s, "Invalid user");
        }
        if (statusOf(openRequest(s, id, user)) == SWITCH_PENDING) {
            return common(req, s, "A switch request of this schedule is pending");
        }
        JsonObject request = new JsonObject();
        request.addProperty("schedule-id", id);
        request.addProperty("from", user);
        request.addProperty("to", StandInServer.str(s.find("users", "user-name", to), "user-name"));
        request.addProperty("status", SWITCH_PENDING);
        s.list("switch-requests").add(request);
        return common(req, s, null);
    }

    /** switch-schedule-cancel: withdraws the user's pending request of the shift. */
    private static JsonObject cancelSwitch(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject request = openRequest(s, StandInServer.str(StandInServer.body(req), "schedule-id"), user);
        if (statusOf(request) != SWITCH_PENDING) {
            return common(req, s, "No pending switch request");
        }
        s.list("switch-requests").remove(request);
        return common(req, s, null);
    }

    /** switch-schedule-response: the asked user accepts (1, the shift becomes theirs) or declines (2). */
    private static JsonObject respondToSwitch(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        String id = StandInServer.str(body, "schedule-id");
        JsonObject request = openRequest(s, id, plain(StandInServer.str(body, "request-from")));
        int answer = (int) longOf(body, "switch-status", 0);
        if (statusOf(request) != SWITCH_PENDING || !same(StandInServer.str(request, "to"), user)) {
            return common(req, s, "No pending switch request");
        }
        if (answer != SWITCH_ACCEPTED && answer != SWITCH_DECLINED) {
            return common(req, s, "Invalid switch status");
        }
        request.addProperty("status", answer);
        if (answer == SWITCH_ACCEPTED) {
            shift(s, id).addProperty("user-name", StandInServer.str(request, "to"));
        }
        return common(req, s, null);
    }

    /** switch-request-status-acknowledge: the requester saw the answer; the request is closed. */
    private static JsonObject acknowledgeSwitch(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject request = openRequest(s, StandInServer.str(StandInServer.body(req), "schedule-id"), user);
        int status = statusOf(request);
        if (status != SWITCH_ACCEPTED && status != SWITCH_DECLINED) {
            return common(req, s, "No answered switch request");
        }
        request.addProperty("acknowledged", true);
        return common(req, s, null);
    }

    /**
     * The switch requests sent to the user and waiting for an answer (incoming), or those the user
     * sent and has not acknowledged (sent), each with the shift and the other user's details.
     */
    private static JsonObject switchRequests(JsonObject req, StandInServer s, boolean incoming) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("switch-requests")) {
            JsonObject r = e.getAsJsonObject();
            boolean open = !(r.has("acknowledged") && r.get("acknowledged").getAsBoolean());
            if (incoming ? !same(StandInServer.str(r, "to"), user) || statusOf(r) != SWITCH_PENDING
                    : !same(StandInServer.str(r, "from"), user) || !open) {
                continue;
            }
            JsonObject shift = shift(s, StandInServer.str(r, "schedule-id"));
            String other = StandInServer.str(r, incoming ? "from" : "to");
            JsonObject person = s.find("users", "user-name", other);
            JsonObject out = new JsonObject();
            out.addProperty("schedule-id", StandInServer.str(r, "schedule-id"));
            out.addProperty("shift-name", orEmpty(shift, "shift-name"));
            out.addProperty("start-time", shift == null ? 0 : longOf(shift, "start-time", 0));
            out.addProperty("end-time", shift == null ? 0 : longOf(shift, "end-time", 0));
            out.addProperty("switch-status", statusOf(r));
            out.addProperty(incoming ? "request-from" : "switch-to", other + "@" + domain(s));
            for (String key : new String[] {"title", "first-name", "last-name", "department", "role"}) {
                out.addProperty(key, orEmpty(person, key));
            }
            list.add(out);
        }
        JsonObject reply = StandInServer.success();
        reply.add("switch-requests", list);
        return s.reply(req, incoming ? "get-incoming-switch-requests-response" : "get-sent-switch-requests-response", reply);
    }

    // ---- push registration ----

    /** device-info: stores the device's push token for the user; an empty token asks for a new one. */
    private static JsonObject deviceInfo(JsonObject req, StandInServer s) {
        String user = sessionUser(req, s);
        if (user == null) {
            return timeout(req, s);
        }
        JsonObject body = StandInServer.body(req);
        String token = orEmpty(body, "device-identifier");
        JsonObject reply = StandInServer.success();
        if (token.isEmpty() || "null".equals(token)) {
            reply.addProperty("retry-required", true);
            return s.reply(req, "device-info-response", reply);
        }
        String deviceId = orEmpty(body, "device-id");
        for (JsonElement e : s.list("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (deviceId.equals(StandInServer.str(d, "device-id"))) {
                s.list("devices").remove(d);
                break;
            }
        }
        JsonObject device = new JsonObject();
        device.addProperty("user-name", user);
        device.addProperty("device-id", deviceId);
        device.addProperty("device-identifier", token);
        device.addProperty("gcm_type", orEmpty(body, "gcm_type"));
        device.addProperty("device-type", orEmpty(body, "device-type"));
        device.addProperty("app-version", orEmpty(body, "app-version"));
        s.list("devices").add(device);
        reply.addProperty("retry-required", false);
        return s.reply(req, "device-info-response", reply);
    }
}
