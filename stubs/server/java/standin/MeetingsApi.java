package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The stand-in server's answers for meetings: the meeting server's XML API at /mmc/v1/ and the meeting
 * chat websocket. State kept in data: "meetings" (one per conference: conf-id, organizer, title, agenda,
 * start/end in ms, time-zone, conf-type, conf-control, alert, invitees, umc-participants, pins, meet-now,
 * and for a series pattern D/W/WD, recur-end (yyyy-MM-dd) or count, cancelled and moved occurrences),
 * "permanent-rooms" (an organiser's permanent conference room, made at its first request),
 * "meeting-server" (the dial-in number), "mmc-auth-keys" (AuthKey -> user) and "mmc-live" (per
 * conference id: whether the organiser is in, the parties in it, each named "sip:<its name in the
 * meeting chat>@<host>", after the user and with the device type of its push registration in
 * "devices", and whether the meeting chat made it presenter, and the dial-out parties). A login
 * answers the user's own conf-type. An unknown AuthKey is answered with "Invalid key".
 * The chat runs on its own port (the JDK's HTTP server can't upgrade a connection); the configuration
 * value "${websocket}" is filled in with its URL.
 */
final class MeetingsApi {

    private static final String BASE = "/mmc/v1/";
    private static final String INVALID_KEY = "Invalid key";
    private static final long SLOT = 15 * 60 * 1000L;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("hh:mm a").toFormatter(Locale.US);
    private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("yyyy-MM-dd hh:mm a").toFormatter(Locale.US);
    private static final Random RANDOM = new Random();
    private static final Map<StandInServer, ChatServer> CHATS = new ConcurrentHashMap<>();

    private MeetingsApi() {
    }

    static void register(StandInServer server) {
        server.route(BASE, (method, path, query, body, s) -> {
            synchronized (s.data) {
                return answer(s, path.substring(BASE.length()), query, body);
            }
        });
        startChat(server);
    }

    /** Stops the meeting chat of the server. */
    static void stop(StandInServer server) {
        ChatServer chat = CHATS.remove(server);
        if (chat != null) {
            try {
                chat.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static StandInServer.Reply answer(StandInServer s, String op, Map<String, String> query, byte[] body)
            throws Exception {
        Element req = body.length == 0 ? null : parse(body);
        String xml;
        switch (op) {
            case "login":
                xml = login(s, req);
                break;
            case "conflistwithdate":
                xml = list(s, req, false);
                break;
            case "searchconferences":
                xml = list(s, req, true);
                break;
            case "schedule":
                xml = schedule(s, req);
                break;
            case "meetnow":
                xml = meetNow(s, req);
                break;
            case "reschedule":
                xml = reschedule(s, req);
                break;
            case "cancelconf":
                xml = cancel(s, req);
                break;
            case "updaterecurringinstance":
                xml = moveOccurrence(s, req);
                break;
            case "getOccupiedTimesOfUser":
                xml = occupied(s, req);
                break;
            case "getPCRforOrganizer":
                xml = permanentRoom(s, query.get("key"));
                break;
            case "partyauthentication":
                xml = join(s, req);
                break;
            case "conferenceDetails":
                xml = details(s, req);
                break;
            case "dropparticipant":
            case "speakpartcipant":
            case "listenpartcipant":
                xml = control(s, op, req);
                break;
            case "addDialoutParticipant":
            case "deleteDialoutParticipant":
                xml = dialout(s, op, req);
                break;
            default:
                return null;
        }
        return StandInServer.Reply.text(200, "text/xml", xml);
    }

    // ---- login ----

    private static String login(StandInServer s, Element req) {
        JsonObject user = s.find("users", "user-name", text(req, "UserName"));
        if (user == null || !String.valueOf(StandInServer.str(user, "password")).equals(text(req, "Password"))) {
            return "<LoginResponse>" + error("Invalid user name or password") + "</LoginResponse>";
        }
        String key = "K" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        keys(s).addProperty(key, StandInServer.str(user, "user-name"));
        return "<LoginResponse>" + tag("AuthKey", key) + tag("FirstName", StandInServer.str(user, "first-name"))
                + tag("LastName", StandInServer.str(user, "last-name")) + tag("ConfType", StandInServer.str(user, "conf-type"))
                + tag("PhoneNumber", StandInServer.str(user, "phone-number")) + "</LoginResponse>";
    }

    private static JsonObject keys(StandInServer s) {
        if (!s.data.has("mmc-auth-keys")) {
            s.data.add("mmc-auth-keys", new JsonObject());
        }
        return s.data.getAsJsonObject("mmc-auth-keys");
    }

    /** The user an AuthKey was given to, or null. */
    private static String userOfKey(StandInServer s, String key) {
        JsonElement user = key == null ? null : keys(s).get(key);
        return user == null ? null : user.getAsString();
    }

    // ---- meeting lists ----

    private static String list(StandInServer s, Element req, boolean search) {
        String root = search ? "SearchConferencesResponse" : "ConfListWithDateResponse";
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<" + root + "><Conferences>" + error(INVALID_KEY) + "</Conferences></" + root + ">";
        }
        ZoneId zone = zone(text(req, "TimeZone"));
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("<" + root + "><Conferences>");
        for (JsonObject m : objects(s.list("meetings"))) {
            if (!takesPart(m, user)) {
                continue;
            }
            List<long[]> occurrences = occurrences(m);
            if (search) {
                String needle = String.valueOf(text(req, "SearchText")).toLowerCase(Locale.ROOT);
                String hay = (str(m, "title") + " " + str(m, "agenda")).toLowerCase(Locale.ROOT);
                if (!hay.contains(needle) || occurrences.isEmpty()) {
                    continue;
                }
                long[] shown = occurrences.get(occurrences.size() - 1);
                for (long[] o : occurrences) {
                    if (o[2] > now) {
                        shown = o;
                        break;
                    }
                }
                writeConference(out, s, m, user, shown, zone, now);
            } else {
                long from = at(text(req, "StartDate"), text(req, "StartTime"), zone);
                long to = at(text(req, "EndDate"), text(req, "EndTime"), zone);
                for (long[] o : occurrences) {
                    if (o[1] < to && o[2] > from) {
                        writeConference(out, s, m, user, o, zone, now);
                    }
                }
            }
        }
        return out.append("</Conferences></").append(root).append(">").toString();
    }

    /** One occurrence of a meeting as the user sees it. */
    private static void writeConference(StringBuilder out, StandInServer s, JsonObject m, String user, long[] o,
                                        ZoneId zone, long now) {
        JsonObject organizer = s.find("users", "user-name", str(m, "organizer"));
        boolean admin = same(str(m, "organizer"), user);
        out.append("<Conference>").append(tag("ConfId", str(m, "conf-id"))).append(tag("ConfTitle", str(m, "title")))
                .append(tag("ConfAgenda", str(m, "agenda")))
                .append(tag("StartDate", DATE_TIME.format(Instant.ofEpochMilli(o[1]).atZone(zone))))
                .append(tag("EndDate", DATE_TIME.format(Instant.ofEpochMilli(o[2]).atZone(zone))))
                .append(tag("AdminFirstName", organizer == null ? "Unknown" : StandInServer.str(organizer, "first-name")))
                .append(tag("AdminLastName", organizer == null ? "Unknown" : StandInServer.str(organizer, "last-name")))
                .append(tag("ConfType", str(m, "conf-type"))).append(tag("ConfControl", str(m, "conf-control")));
        if (admin) {
            out.append(tag("AdminPin", str(m, "admin-pin")));
        }
        out.append(tag("PartyPin", str(m, "party-pin"))).append(tag("DialNumber", dialNumber(s)))
                .append(names("Invitees", "Invitee", m.getAsJsonArray("invitees")))
                .append(names("UMCParticipants", "UMCParticipant", m.getAsJsonArray("umc-participants")))
                .append(tag("UserPersenceAs", admin ? "admin" : "party"))
                .append(tag("ConfStatus", String.valueOf(status(s, m, o, now))))
                .append(tag("Alert", String.valueOf(num(m, "alert"))))
                .append(tag("MeetNowFlag", String.valueOf(num(m, "meet-now"))))
                .append("<Recurrence>");
        if (str(m, "pattern") != null) {
            out.append(tag("Pattern", str(m, "pattern")));
            if (num(m, "count") > 0) {
                out.append(tag("OccurrenceCount", String.valueOf(num(m, "count"))));
            } else {
                out.append(tag("EndDate", str(m, "recur-end")));
            }
        }
        out.append("</Recurrence></Conference>");
    }

    /** 0 scheduled, 1 ongoing (the organiser is in), 4 ready (started, organiser not in), 2 held, 3 expired. */
    private static int status(StandInServer s, JsonObject m, long[] o, long now) {
        JsonObject live = live(s, str(m, "conf-id"));
        if (now < o[1]) {
            return 0;
        }
        if (now < o[2]) {
            return live.get("admin").getAsBoolean() ? 1 : 4;
        }
        return live.get("held").getAsBoolean() ? 2 : 3;
    }

    // ---- scheduling ----

    private static String schedule(StandInServer s, Element req) {
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<ScheduleResponse>" + error(INVALID_KEY) + "</ScheduleResponse>";
        }
        String title = text(req, "ConfTitle");
        if (title == null || title.trim().isEmpty()) {
            return "<ScheduleResponse>" + error("Conference title is required") + "</ScheduleResponse>";
        }
        String timeZone = text(req, "TimeZone");
        ZoneId zone = zone(timeZone);
        long start;
        long end;
        try {
            start = at(text(req, "StartDate"), text(req, "StartTime"), zone);
            end = at(directText(req, "EndDate"), text(req, "EndTime"), zone);
        } catch (RuntimeException e) {
            return "<ScheduleResponse>" + error("Invalid start or end time") + "</ScheduleResponse>";
        }
        if (end <= start) {
            return "<ScheduleResponse>" + error("End time must be after start time") + "</ScheduleResponse>";
        }
        JsonObject m = newMeeting(s, user, title, text(req, "ConfAgenda"), text(req, "ConfType"),
                text(req, "ConfControl"), req);
        m.addProperty("start", start);
        m.addProperty("end", end);
        m.addProperty("time-zone", timeZone);
        m.addProperty("alert", parseInt(text(req, "Alert")));
        Element recurrence = child(req, "Recurrence");
        setRecurrence(m, recurrence == null ? null : text(recurrence, "Pattern"),
                recurrence == null ? null : text(recurrence, "EndDate"),
                recurrence == null ? 0 : parseInt(text(recurrence, "OccurrenceCount")));
        s.list("meetings").add(m);
        return scheduled(s, m);
    }

    private static String meetNow(StandInServer s, Element req) {
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<MeetNowResponse>" + error(INVALID_KEY) + "</MeetNowResponse>";
        }
        JsonObject m = newMeeting(s, user, text(req, "ConfTitle"), text(req, "ConfAgenda"), text(req, "ConfType"),
                text(req, "ConfControl"), req);
        long start = System.currentTimeMillis() / 60000 * 60000;
        int duration = parseInt(text(req, "DurationInMinutes"));
        m.addProperty("start", start);
        m.addProperty("end", start + (duration > 0 ? duration : 30) * 60000L);
        m.addProperty("time-zone", "UTC");
        m.addProperty("meet-now", 1);
        s.list("meetings").add(m);
        return "<MeetNowResponse>" + tag("ConfId", str(m, "conf-id")) + tag("ConfTitle", str(m, "title"))
                + tag("DialNumber", dialNumber(s)) + tag("AdminPin", str(m, "admin-pin"))
                + tag("PartyPin", str(m, "party-pin")) + "</MeetNowResponse>";
    }

    private static JsonObject newMeeting(StandInServer s, String user, String title, String agenda, String confType,
                                         String confControl, Element req) {
        JsonObject m = newConference(s, user, title, confType == null ? "Audio Only" : confType);
        m.addProperty("agenda", agenda);
        m.addProperty("conf-control", confControl);
        m.addProperty("meet-now", 0);
        m.add("invitees", texts(req, "Invitee"));
        m.add("umc-participants", texts(req, "UMCParticipant"));
        m.add("cancelled", new JsonArray());
        m.add("moved", new JsonObject());
        return m;
    }

    /** A conference with an id no meeting or room has, and two different pins. */
    private static JsonObject newConference(StandInServer s, String user, String title, String confType) {
        JsonObject m = new JsonObject();
        int next = 81000001 + s.list("meetings").size() + RANDOM.nextInt(1000) * 100;
        while (conference(s, String.valueOf(next)) != null) {
            next++;
        }
        m.addProperty("conf-id", String.valueOf(next));
        m.addProperty("organizer", user);
        m.addProperty("title", title);
        m.addProperty("conf-type", confType);
        String adminPin = String.valueOf(1000 + RANDOM.nextInt(9000));
        String partyPin;
        do {
            partyPin = String.valueOf(1000 + RANDOM.nextInt(9000));
        } while (partyPin.equals(adminPin));
        m.addProperty("admin-pin", adminPin);
        m.addProperty("party-pin", partyPin);
        return m;
    }

    /**
     * A series repeats daily (D), weekly (W) or on weekdays (WD) until an end date (sent as
     * "yyyy-MM-dd 11:59 PM zone") or for a number of occurrences; with neither it runs three months.
     */
    private static void setRecurrence(JsonObject m, String pattern, String endDate, int count) {
        if (pattern == null || pattern.trim().isEmpty() || pattern.equalsIgnoreCase("Non Recurring")) {
            m.remove("pattern");
            m.remove("recur-end");
            m.remove("count");
            return;
        }
        m.addProperty("pattern", pattern.trim());
        m.addProperty("count", Math.max(count, 0));
        if (endDate != null && !endDate.trim().isEmpty()) {
            m.addProperty("recur-end", endDate.trim().split("\\s+")[0]);
        } else if (count <= 0) {
            ZoneId zone = zone(str(m, "time-zone"));
            m.addProperty("recur-end", DATE.format(Instant.ofEpochMilli(m.get("start").getAsLong()).atZone(zone)
                    .toLocalDate().plusMonths(3)));
        }
    }

    private static String scheduled(StandInServer s, JsonObject m) {
        ZonedDateTime start = Instant.ofEpochMilli(m.get("start").getAsLong()).atZone(zone(str(m, "time-zone")));
        StringBuilder out = new StringBuilder("<ScheduleResponse>").append(tag("ConfId", str(m, "conf-id")))
                .append(tag("StartDate", DATE.format(start))).append(tag("StartTime", TIME.format(start)))
                .append(tag("TimeZone", str(m, "time-zone"))).append(tag("DialNumber", dialNumber(s)))
                .append(tag("AdminPin", str(m, "admin-pin"))).append(tag("PartyPin", str(m, "party-pin")));
        if (str(m, "pattern") != null) {
            out.append("<Recurrence>").append(tag("Pattern", str(m, "pattern")));
            if (str(m, "recur-end") != null) {
                out.append(tag("EndDate", str(m, "recur-end")));
            }
            if (num(m, "count") > 0) {
                out.append(tag("OccurenceCount", String.valueOf(num(m, "count"))));
            }
            out.append("</Recurrence>");
        }
        return out.append("</ScheduleResponse>").toString();
    }

    /** Changes what ConfInfo carries; a new start without a new end keeps the length. */
    private static String reschedule(StandInServer s, Element req) {
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<ScheduleResponse>" + error(INVALID_KEY) + "</ScheduleResponse>";
        }
        JsonObject m = findMeeting(s, text(req, "ConfId"));
        if (m == null || !same(str(m, "organizer"), user)) {
            return "<ScheduleResponse>" + error("Conference not found") + "</ScheduleResponse>";
        }
        Element info = child(req, "ConfInfo");
        if (info == null) {
            return "<ScheduleResponse>" + error("Nothing to update") + "</ScheduleResponse>";
        }
        long start = m.get("start").getAsLong();
        long end = m.get("end").getAsLong();
        String startText = text(info, "StartDateTime");
        String endText = text(info, "EndDateTime");
        try {
            if (startText != null) {
                String[] parts = startText.trim().split("\\s+");
                m.addProperty("time-zone", parts.length > 3 ? parts[3] : str(m, "time-zone"));
                long newStart = at(parts[0], parts[1] + " " + parts[2], zone(str(m, "time-zone")));
                end = newStart + (end - start);
                start = newStart;
            }
            if (endText != null) {
                String[] parts = endText.trim().split("\\s+");
                end = at(parts[0], parts[1] + " " + parts[2], zone(parts.length > 3 ? parts[3] : str(m, "time-zone")));
            }
        } catch (RuntimeException e) {
            return "<ScheduleResponse>" + error("Invalid start or end time") + "</ScheduleResponse>";
        }
        if (end <= start) {
            return "<ScheduleResponse>" + error("End time must be after start time") + "</ScheduleResponse>";
        }
        m.addProperty("start", start);
        m.addProperty("end", end);
        String[][] fields = {{"ConfTitle", "title"}, {"ConfAgenda", "agenda"}, {"ConfType", "conf-type"},
                {"ConfControl", "conf-control"}};
        for (String[] f : fields) {
            if (child(info, f[0]) != null) {
                m.addProperty(f[1], text(info, f[0]));
            }
        }
        if (child(info, "Alert") != null) {
            m.addProperty("alert", parseInt(text(info, "Alert")));
        }
        if (child(info, "Invitees") != null) {
            m.add("invitees", texts(info, "Invitee"));
        }
        if (child(info, "UMCParticipants") != null) {
            m.add("umc-participants", texts(info, "UMCParticipant"));
        }
        Element recurrence = child(info, "Recurrence");
        if (recurrence != null && child(recurrence, "Pattern") != null) {
            setRecurrence(m, text(recurrence, "Pattern"), text(recurrence, "EndDate"),
                    parseInt(text(recurrence, "OccurrenceCount")));
        }
        return scheduled(s, m);
    }

    /** The whole meeting, or with Date and Time one occurrence of a series. */
    private static String cancel(StandInServer s, Element req) {
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<CancelConfResponse><Cancelled>" + error(INVALID_KEY) + "</Cancelled></CancelConfResponse>";
        }
        JsonObject m = findMeeting(s, text(req, "ConfId"));
        if (m == null || !same(str(m, "organizer"), user)) {
            return "<CancelConfResponse><Cancelled>" + error("Conference not found") + "</Cancelled></CancelConfResponse>";
        }
        if (text(req, "Date") == null) {
            s.list("meetings").remove(m);
        } else {
            long[] o = occurrenceAt(m, text(req, "Date"), text(req, "Time"), zone(text(req, "TimeZone")));
            if (o == null) {
                return "<CancelConfResponse><Cancelled>" + error("No occurrence at that time")
                        + "</Cancelled></CancelConfResponse>";
            }
            m.getAsJsonArray("cancelled").add(o[0]);
        }
        return "<CancelConfResponse><Cancelled>" + tag("ConfId", str(m, "conf-id")) + "</Cancelled></CancelConfResponse>";
    }

    private static String moveOccurrence(StandInServer s, Element req) {
        String root = "UpdateRecurringInstanceResponse";
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<" + root + ">" + error(INVALID_KEY) + "</" + root + ">";
        }
        JsonObject m = findMeeting(s, text(req, "ConfId"));
        if (m == null || !same(str(m, "organizer"), user) || str(m, "pattern") == null) {
            return "<" + root + ">" + error("Recurring conference not found") + "</" + root + ">";
        }
        ZoneId zone = zone(text(req, "TimeZone"));
        long[] o = occurrenceAt(m, text(req, "CurrentDate"), text(req, "CurrentTime"), zone);
        if (o == null) {
            return "<" + root + ">" + error("No occurrence at that time") + "</" + root + ">";
        }
        long newStart;
        try {
            newStart = at(text(req, "NewDate"), text(req, "NewTime"), zone);
        } catch (RuntimeException e) {
            return "<" + root + ">" + error("Invalid new time") + "</" + root + ">";
        }
        m.getAsJsonObject("moved").addProperty(String.valueOf(o[0]), newStart);
        return "<" + root + ">" + tag("ConfId", str(m, "conf-id")) + "</" + root + ">";
    }

    /** Start of every quarter hour the user is booked in, from now on. */
    private static String occupied(StandInServer s, Element req) {
        if (userOfKey(s, text(req, "AuthKey")) == null) {
            return "<OccupiedTimesResponse>" + error(INVALID_KEY) + "</OccupiedTimesResponse>";
        }
        String who = text(req, "UserName");
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("<OccupiedTimesResponse>");
        for (JsonObject m : objects(s.list("meetings"))) {
            if (!takesPart(m, who)) {
                continue;
            }
            for (long[] o : occurrences(m)) {
                for (long t = o[1]; t < o[2]; t += SLOT) {
                    if (t + SLOT > now) {
                        out.append(tag("OccupiedTime", String.valueOf(t)));
                    }
                }
            }
        }
        return out.append("</OccupiedTimesResponse>").toString();
    }

    private static String permanentRoom(StandInServer s, String key) {
        String user = userOfKey(s, key);
        if (user == null) {
            return "<PCRResponse>" + error(INVALID_KEY) + "</PCRResponse>";
        }
        JsonObject room = s.find("permanent-rooms", "organizer", user);
        if (room == null) {
            JsonObject organizer = s.find("users", "user-name", user);
            room = newConference(s, user, StandInServer.str(organizer, "first-name") + " "
                    + StandInServer.str(organizer, "last-name") + "'s room", StandInServer.str(organizer, "conf-type"));
            s.list("permanent-rooms").add(room);
        }
        return "<PCRResponse><Conference>" + tag("ConfId", str(room, "conf-id")) + tag("ConfTitle", str(room, "title"))
                + tag("AdminPin", str(room, "admin-pin")) + tag("PartyPin", str(room, "party-pin"))
                + tag("VideoConf", "Audio/Video".equals(str(room, "conf-type")) ? "1" : "0")
                + tag("DialNumber", dialNumber(s)) + "</Conference></PCRResponse>";
    }

    // ---- the running conference ----

    /** Checks id and pin; the organiser's pin brings the organiser in, a party pin the device. */
    private static String join(StandInServer s, Element req) {
        JsonObject conf = conference(s, text(req, "ConfId"));
        String pin = text(req, "Pin");
        if (conf == null || pin == null || !(pin.equals(str(conf, "admin-pin")) || pin.equals(str(conf, "party-pin")))) {
            return "<PartyAuthenticationResponse>" + error("Invalid conference id or pin") + "</PartyAuthenticationResponse>";
        }
        enter(s, conf, pin, text(req, "DeviceName"));
        return "<PartyAuthenticationResponse>" + tag("ConfTitle", str(conf, "title")) + tag("ConfType", str(conf, "conf-type"))
                + tag("DialNumber", dialNumber(s)) + "</PartyAuthenticationResponse>";
    }

    private static void enter(StandInServer s, JsonObject conf, String pin, String device) {
        JsonObject live = live(s, str(conf, "conf-id"));
        live.addProperty("held", true);
        if (pin.equals(str(conf, "admin-pin"))) {
            live.addProperty("admin", true);
        } else if (device != null && findByName(live.getAsJsonArray("parties"), partyName(s, device)) == null) {
            JsonObject party = new JsonObject();
            // the app names its device "MC" + the device id it registers for push
            JsonObject registered = s.find("devices", "device-id", device.startsWith("MC") ? device.substring(2) : device);
            JsonObject user = registered == null ? null : s.find("users", "user-name", StandInServer.str(registered, "user-name"));
            party.addProperty("name", partyName(s, device));
            party.addProperty("first-name", user == null ? "Guest " + (live.getAsJsonArray("parties").size() + 1)
                    : StandInServer.str(user, "first-name"));
            party.addProperty("last-name", user == null ? "Unknown" : StandInServer.str(user, "last-name"));
            party.addProperty("speak", "UnMute");
            party.addProperty("listen", "UnMute");
            party.addProperty("presenter", false);
            party.addProperty("device", registered == null ? "" : StandInServer.str(registered, "device-type"));
            live.getAsJsonArray("parties").add(party);
        }
    }

    private static String details(StandInServer s, Element req) {
        String root = "ConferenceDetailsResponse";
        JsonObject conf = conference(s, text(req, "ConfId"));
        String pin = text(req, "Pin");
        if (conf == null || pin == null || !(pin.equals(str(conf, "admin-pin")) || pin.equals(str(conf, "party-pin")))) {
            return "<" + root + ">" + error("Invalid conference id or pin") + "</" + root + ">";
        }
        if (pin.equals(str(conf, "admin-pin"))) {
            enter(s, conf, pin, null);
        }
        JsonObject live = live(s, str(conf, "conf-id"));
        boolean admin = live.get("admin").getAsBoolean();
        JsonObject organizer = s.find("users", "user-name", str(conf, "organizer"));
        StringBuilder out = new StringBuilder("<" + root + "><Conference>");
        if (admin) {
            out.append(tag("Organizer", str(conf, "organizer")))
                    .append(tag("OrganizerFirstName", StandInServer.str(organizer, "first-name")))
                    .append(tag("OrganizerLastName", StandInServer.str(organizer, "last-name")));
        }
        out.append(tag("ConfId", str(conf, "conf-id"))).append(tag("RecordingStatus", "false"))
                .append(tag("PartyPin", str(conf, "party-pin")));
        if (pin.equals(str(conf, "admin-pin"))) {
            out.append(tag("AdminPin", str(conf, "admin-pin")));
        }
        out.append(tag("ConfStatus", String.valueOf(admin))).append(tag("ConfType", str(conf, "conf-type")))
                .append(tag("VideoConf", "Audio/Video".equals(str(conf, "conf-type")) ? "1" : "0"))
                .append(tag("ScreenShared", "false")).append("<Participants>");
        for (JsonObject p : objects(live.getAsJsonArray("parties"))) {
            out.append("<Participant>").append(tag("Name", str(p, "name"))).append(tag("FirstName", str(p, "first-name")))
                    .append(tag("LastName", str(p, "last-name"))).append(tag("SpeakState", str(p, "speak")))
                    .append(tag("ListenState", str(p, "listen"))).append(tag("Device", str(p, "device")))
                    .append(tag("Presenter", p.get("presenter").getAsBoolean() ? "1" : "0")).append("</Participant>");
        }
        out.append("</Participants><DialOutParticipants>");
        for (JsonObject p : objects(live.getAsJsonArray("dialouts"))) {
            out.append("<DialOutParticipant>").append(tag("ParticipantName", str(p, "name")))
                    .append(tag("SipUriName", str(p, "sip-uri"))).append(tag("PhoneNumber", str(p, "phone")))
                    .append("</DialOutParticipant>");
        }
        return out.append("</DialOutParticipants></Conference></").append(root).append(">").toString();
    }

    /** Drop, mute or unmute a party; only the organiser may. */
    private static String control(StandInServer s, String op, Element req) {
        String root;
        String item;
        if (op.equals("dropparticipant")) {
            root = "DropPartyResponse";
            item = "DroppedParticipant";
        } else if (op.equals("speakpartcipant")) {
            root = "SpeakStatusResponse";
            item = "SpeakParticipant";
        } else {
            root = "ListenStatusResponse";
            item = "ListenParticipant";
        }
        String user = userOfKey(s, text(req, "AuthKey"));
        if (user == null) {
            return "<" + root + ">" + error(INVALID_KEY) + "</" + root + ">";
        }
        JsonObject conf = conference(s, text(req, "ConfId"));
        if (conf == null || !same(str(conf, "organizer"), user)) {
            return "<" + root + ">" + error("Only the organizer can control participants") + "</" + root + ">";
        }
        JsonArray parties = live(s, str(conf, "conf-id")).getAsJsonArray("parties");
        String name = text(req, "ParticipantName");
        JsonObject party = findByName(parties, name);
        if (party == null) {
            return "<" + root + ">" + error("Participant not found") + "</" + root + ">";
        }
        String state = text(req, "StateValue");
        if (op.equals("dropparticipant")) {
            parties.remove(party);
        } else {
            party.addProperty(op.equals("speakpartcipant") ? "speak" : "listen", state);
        }
        return "<" + root + "><" + item + ">" + tag("ConfId", str(conf, "conf-id")) + tag("ParticipantName", name)
                + (state == null ? "" : tag("StateValue", state)) + "</" + item + "></" + root + ">";
    }

    private static String dialout(StandInServer s, String op, Element req) {
        boolean add = op.equals("addDialoutParticipant");
        String root = add ? "AddDialoutPartyResponse" : "DeleteDialoutPartyResponse";
        JsonObject conf = conference(s, text(req, "ConfId"));
        String pin = text(req, "Pin");
        if (conf == null || pin == null || !(pin.equals(str(conf, "admin-pin")) || pin.equals(str(conf, "party-pin")))) {
            return "<" + root + ">" + error("Invalid conference id or pin") + "</" + root + ">";
        }
        JsonArray dialouts = live(s, str(conf, "conf-id")).getAsJsonArray("dialouts");
        String sipUri = text(req, "SipUriName");
        JsonObject existing = null;
        for (JsonObject p : objects(dialouts)) {
            if (String.valueOf(str(p, "sip-uri")).equals(sipUri)) {
                existing = p;
            }
        }
        if (add) {
            if (existing == null) {
                existing = new JsonObject();
                dialouts.add(existing);
            }
            existing.addProperty("name", text(req, "ParticipantName"));
            existing.addProperty("sip-uri", sipUri);
            existing.addProperty("phone", text(req, "PhoneNumber"));
            return "<" + root + ">" + tag("Status", "Participant added") + "</" + root + ">";
        }
        if (existing == null) {
            return "<" + root + ">" + error("Participant not found") + "</" + root + ">";
        }
        dialouts.remove(existing);
        return "<" + root + ">" + tag("Status", "Participant removed") + "</" + root + ">";
    }

    /** A scheduled meeting or a permanent room by conference id. */
    private static JsonObject conference(StandInServer s, String confId) {
        JsonObject m = findMeeting(s, confId);
        return m != null ? m : s.find("permanent-rooms", "conf-id", confId);
    }

    private static JsonObject live(StandInServer s, String confId) {
        if (!s.data.has("mmc-live")) {
            s.data.add("mmc-live", new JsonObject());
        }
        JsonObject all = s.data.getAsJsonObject("mmc-live");
        if (!all.has(confId)) {
            JsonObject live = new JsonObject();
            live.addProperty("admin", false);
            live.addProperty("held", false);
            live.add("parties", new JsonArray());
            live.add("dialouts", new JsonArray());
            all.add(confId, live);
        }
        return all.getAsJsonObject(confId);
    }

    // ---- occurrences ----

    /** Each occurrence as {original start, start, end}, leaving out cancelled ones. */
    private static List<long[]> occurrences(JsonObject m) {
        long start = m.get("start").getAsLong();
        long length = m.get("end").getAsLong() - start;
        List<long[]> out = new ArrayList<>();
        String pattern = str(m, "pattern");
        if (pattern == null) {
            out.add(new long[]{start, start, start + length});
            return out;
        }
        ZonedDateTime t = Instant.ofEpochMilli(start).atZone(zone(str(m, "time-zone")));
        LocalDate until = str(m, "recur-end") == null ? null : LocalDate.parse(str(m, "recur-end"), DATE);
        int count = num(m, "count");
        JsonArray cancelled = m.getAsJsonArray("cancelled");
        JsonObject moved = m.getAsJsonObject("moved");
        for (int n = 0; n < (count > 0 ? count : 400); ) {
            if (until != null && t.toLocalDate().isAfter(until)) {
                break;
            }
            boolean weekend = t.getDayOfWeek() == DayOfWeek.SATURDAY || t.getDayOfWeek() == DayOfWeek.SUNDAY;
            if (!(pattern.equalsIgnoreCase("WD") && weekend)) {
                long original = t.toInstant().toEpochMilli();
                n++;
                boolean isCancelled = false;
                for (JsonElement c : cancelled) {
                    isCancelled |= c.getAsLong() == original;
                }
                if (!isCancelled) {
                    JsonElement to = moved.get(String.valueOf(original));
                    long begin = to == null ? original : to.getAsLong();
                    out.add(new long[]{original, begin, begin + length});
                }
            }
            t = pattern.equalsIgnoreCase("W") ? t.plusWeeks(1) : t.plusDays(1);
        }
        return out;
    }

    /** The occurrence that starts at the date and time given. */
    private static long[] occurrenceAt(JsonObject m, String date, String time, ZoneId zone) {
        long when;
        try {
            when = at(date, time, zone);
        } catch (RuntimeException e) {
            return null;
        }
        for (long[] o : occurrences(m)) {
            if (o[1] == when) {
                return o;
            }
        }
        return null;
    }

    // ---- helpers ----

    private static JsonObject findMeeting(StandInServer s, String confId) {
        return confId == null ? null : s.find("meetings", "conf-id", confId.trim());
    }

    /** The organiser or one of the app users invited; user ids may carry "@domain". */
    private static boolean takesPart(JsonObject m, String user) {
        if (same(str(m, "organizer"), user)) {
            return true;
        }
        for (JsonElement e : m.getAsJsonArray("umc-participants")) {
            if (same(e.getAsString(), user)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.split("@")[0].trim().equalsIgnoreCase(b.split("@")[0].trim());
    }

    private static JsonObject findByName(JsonArray parties, String name) {
        for (JsonObject p : objects(parties)) {
            if (String.valueOf(str(p, "name")).equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** A party by the device name it joined with, which is also its name in the meeting chat. */
    private static String partyName(StandInServer s, String device) {
        return "sip:" + device + "@" + URI.create(s.baseUrl()).getHost();
    }

    private static String dialNumber(StandInServer s) {
        JsonElement settings = s.data.get("meeting-server");
        return settings == null ? "" : StandInServer.str(settings.getAsJsonObject(), "dial-number");
    }

    private static long at(String date, String time, ZoneId zone) {
        return LocalDateTime.parse(date.trim() + " " + time.trim(), DATE_TIME).atZone(zone).toInstant().toEpochMilli();
    }

    private static ZoneId zone(String id) {
        return id == null || id.trim().isEmpty() ? ZoneId.of("UTC") : TimeZone.getTimeZone(id.trim()).toZoneId();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        return StandInServer.str(o, key);
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        return doc.getDocumentElement();
    }

    /** Text of the first element of that name below e, or null. */
    private static String text(Element e, String name) {
        if (e == null) {
            return null;
        }
        NodeList nodes = e.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** Text of a direct child of that name (the meeting's own EndDate, not the recurrence's). */
    private static String directText(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent();
    }

    private static Element child(Element e, String name) {
        if (e == null) {
            return null;
        }
        for (int i = 0; i < e.getChildNodes().getLength(); i++) {
            if (e.getChildNodes().item(i) instanceof Element && ((Element) e.getChildNodes().item(i)).getTagName().equals(name)) {
                return (Element) e.getChildNodes().item(i);
            }
        }
        return null;
    }

    private static JsonArray texts(Element e, String name) {
        JsonArray out = new JsonArray();
        if (e != null) {
            NodeList nodes = e.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                String value = nodes.item(i).getTextContent().trim();
                if (!value.isEmpty()) {
                    out.add(value);
                }
            }
        }
        return out;
    }

    private static String names(String list, String item, JsonArray values) {
        StringBuilder out = new StringBuilder("<" + list + ">");
        for (JsonElement v : values) {
            out.append(tag(item, v.getAsString()));
        }
        return out.append("</").append(list).append(">").toString();
    }

    private static String error(String description) {
        return tag("ErrorDescription", description);
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- meeting chat ----

    /** Starts the chat and puts its URL into the configuration the domains hand out. */
    private static void startChat(StandInServer server) {
        ChatServer chat = new ChatServer(server);
        chat.start();
        try {
            if (!chat.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("meeting chat did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        CHATS.put(server, chat);
        String url = "http://127.0.0.1:" + chat.getPort();
        for (JsonObject hospital : objects(server.list("hospitals"))) {
            JsonObject configuration = hospital.getAsJsonObject("configuration");
            if (configuration != null && configuration.has("websocket-host")) {
                configuration.addProperty("websocket-host",
                        configuration.get("websocket-host").getAsString().replace("${websocket}", url));
            }
        }
    }

    /** A party in a meeting's chat room. */
    private static final class Member {
        private static long joins;
        final String room;
        final String identity;
        final String name;
        final long joined = ++joins;

        Member(String room, String identity, String name) {
            this.room = room;
            this.identity = identity;
            this.name = name;
        }
    }

    /**
     * Rooms by conference id. A chat goes to everyone in the room ("togroup") or to the party named,
     * and always back to its sender; joins, leaves and typing go to the others, and the room's party
     * list (in the order they came) to everyone whenever it changes; making or revoking a presenter
     * marks the meeting's party of that chat name and is acknowledged to everyone. Events are handled
     * one at a time, so every party sees them in the same order.
     */
    private static final class ChatServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final StandInServer server;

        ChatServer(StandInServer server) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.server = server;
            setDaemon(true);
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> query = StandInServer.parseForm(URI.create(handshake.getResourceDescriptor()).getRawQuery());
            Member member = new Member(query.get("confid"), query.get("username"), query.get("dispname"));
            conn.setAttachment(member);
            sendInRoom(member.room, event("Info", member, "has joined."), conn);
            sendInRoom(member.room, userList(member.room), null);
        }

        @Override
        public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Member member = conn.getAttachment();
            if (member != null) {
                conn.setAttachment(null);
                sendInRoom(member.room, event("Info", member, "has left."), conn);
                sendInRoom(member.room, userList(member.room), conn);
            }
        }

        @Override
        public synchronized void onMessage(WebSocket conn, String text) {
            Member member = conn.getAttachment();
            JsonObject message;
            try {
                message = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            String action = StandInServer.str(message, "Action");
            if (member == null || action == null) {
                return;
            }
            if (action.equals("Chat")) {
                String to = StandInServer.str(message, "To");
                JsonObject chat = event("Chat", member, StandInServer.str(message, "Message"));
                chat.addProperty("From", member.identity);
                chat.addProperty("To", to);
                for (WebSocket c : inRoom(member.room)) {
                    Member other = c.getAttachment();
                    if (c == conn || "togroup".equals(to) || other.identity.equals(to)) {
                        c.send(chat.toString());
                    }
                }
            } else if (action.equals("Info")) {
                String info = StandInServer.str(message, "Message");
                if (info != null && info.startsWith("is typing")) {
                    sendInRoom(member.room, event("Info", member, info), conn);
                }
            } else if (action.equals("MakePresenterEvent") || action.equals("RevokePresenterEvent")) {
                synchronized (server.data) {
                    JsonObject party = findByName(live(server, member.room).getAsJsonArray("parties"),
                            partyName(server, StandInServer.str(message, "presenter")));
                    if (party != null) {
                        party.addProperty("presenter", action.equals("MakePresenterEvent"));
                    }
                }
                JsonObject ack = new JsonObject();
                ack.addProperty("type", action + "Ack");
                ack.addProperty("user", StandInServer.str(message, "presenter"));
                sendInRoom(member.room, ack, null);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                started.countDown();
            }
        }

        private List<WebSocket> inRoom(String room) {
            List<WebSocket> out = new ArrayList<>();
            for (WebSocket c : getConnections()) {
                Member m = c.getAttachment();
                if (m != null && String.valueOf(m.room).equals(String.valueOf(room)) && c.isOpen()) {
                    out.add(c);
                }
            }
            out.sort((x, y) -> Long.compare(x.<Member>getAttachment().joined, y.<Member>getAttachment().joined));
            return out;
        }

        private void sendInRoom(String room, JsonObject message, WebSocket except) {
            for (WebSocket c : inRoom(room)) {
                if (c != except) {
                    c.send(message.toString());
                }
            }
        }

        private JsonObject userList(String room) {
            JsonArray list = new JsonArray();
            for (WebSocket c : inRoom(room)) {
                Member m = c.getAttachment();
                JsonObject entry = new JsonObject();
                entry.addProperty("identityName", m.identity);
                entry.addProperty("name", m.name);
                list.add(entry);
            }
            JsonObject message = new JsonObject();
            message.addProperty("type", "userlist");
            message.add("list1", list);
            return message;
        }

        private static JsonObject event(String type, Member from, String data) {
            JsonObject message = new JsonObject();
            message.addProperty("type", type);
            message.addProperty("data", data);
            message.addProperty("user", from.name);
            return message;
        }
    }
}
