package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's answers for the directory (address book, search, labels, departments, contact status).
 * Contacts are the users of data.json; the app names a server contact "user@domain" (ids without "@" are
 * phone-book entries), so contacts go out as user-name@hospital-domain and either form is accepted back.
 * Labels (a "Favorite" label with id 1 for everyone), contact filters, groups and escalation paths are kept
 * in their own top-level lists. A search narrowed to patients keeps their care team ("care-team").
 * A contact's on-call shifts are its shifts of "oncall-schedules" that overlap today.
 */
final class DirectoryApi {

    private DirectoryApi() {
    }

    static void register(StandInServer server) {
        server.on("search_address_book", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            String me = plain(s.userOf(req));
            String text = StandInServer.str(body, "search-text");
            text = text == null ? "" : text.trim().toLowerCase();
            List<String> depts = names(s, "departments", "id", "departmentName", body.getAsJsonArray("dept-filter"));
            List<String> practices = names(s, "practices", "practice-id", "practice-name", body.getAsJsonArray("practice-filter"));
            JsonArray labels = body.getAsJsonArray("label-filter");
            JsonArray found = new JsonArray();
            for (JsonElement e : s.list("users")) {
                JsonObject u = e.getAsJsonObject();
                String name = StandInServer.str(u, "user-name");
                if (name.equalsIgnoreCase(me) || !matches(u, text)
                        || (depts != null && !depts.contains(lower(u, "department")))
                        || (practices != null && !practices.contains(lower(u, "practice")))
                        || (intOf(body, "available-filter") == 1 && intOf(u, "current-mc-status") != 1)
                        || (intOf(body, "oncall-filter") == 1 && intOf(u, "on-call-status") != 1)
                        || !inLabels(s, me, name, labels)
                        || !onCareTeam(s, name, arr(body, "patient-id"))) {
                    continue;
                }
                found.add(contact(s, me, u));
            }
            JsonObject reply = StandInServer.success();
            reply.add("contact-detail", found);
            return s.reply(req, "search_address_book_response", reply);
        });
        server.on("get-contact-status-request", (req, s) -> {
            String me = plain(s.userOf(req));
            JsonArray found = new JsonArray();
            for (JsonElement id : arr(StandInServer.body(req), "contact-list")) {
                JsonObject u = s.find("users", "user-name", plain(id.getAsString()));
                if (u != null) {
                    found.add(contact(s, me, u));
                }
            }
            JsonObject reply = StandInServer.success();
            reply.add("contact-detail", found);
            return s.reply(req, "get-contact-status-response", reply);
        });
        server.on("contact-detail-request", (req, s) -> {
            String me = plain(s.userOf(req));
            JsonObject u = s.find("users", "user-name", plain(StandInServer.str(StandInServer.body(req), "contact-user-name")));
            if (u == null) {
                return s.reply(req, "contact-detail-response", StandInServer.failure("Invalid user"));
            }
            JsonObject detail = contact(s, me, u);
            JsonObject path = s.find("escalation-paths", "user-name", StandInServer.str(u, "user-name"));
            if (path != null) {
                JsonArray levels = new JsonArray();
                int level = 1;
                for (JsonElement id : path.getAsJsonArray("path")) {
                    JsonObject step = s.find("users", "user-name", id.getAsString());
                    if (step != null) {
                        JsonObject entry = contact(s, me, step);
                        entry.addProperty("escalation-level", level++);
                        levels.add(entry);
                    }
                }
                detail.add("escalation-path", levels);
            }
            JsonObject reply = StandInServer.success();
            reply.add("Contact-detail", detail);
            return s.reply(req, "contact-detail-response", reply);
        });
        server.on("get_department_list", (req, s) -> {
            JsonObject reply = StandInServer.success();
            reply.add("department-list", s.list("departments"));
            return s.reply(req, "get_department_list_response", reply);
        });
        server.on("get-practice-list-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            reply.add("practice", s.list("practices"));
            return s.reply(req, "get-practice-list-response", reply);
        });
        server.on("get-languages-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            reply.add("languages", s.list("languages"));
            return s.reply(req, "get-languages-response", reply);
        });
        server.on("get-specialties-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            reply.add("specialties", s.list("specialties"));
            return s.reply(req, "get-specialties-response", reply);
        });
        server.on("fetch-group-request", (req, s) -> {
            JsonArray groups = new JsonArray();
            for (JsonElement e : s.list("groups")) {
                JsonObject g = e.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.add("group-id", g.get("group-id"));
                out.add("group-name", g.get("group-name"));
                groups.add(out);
            }
            JsonObject reply = StandInServer.success();
            reply.add("groups", groups);
            return s.reply(req, "fetch-group-response", reply);
        });
        server.on("label-list-request", (req, s) -> {
            JsonArray labels = new JsonArray();
            for (JsonObject l : labelsOf(s, plain(s.userOf(req)))) {
                labels.add(label(l));
            }
            JsonObject reply = StandInServer.success();
            reply.add("label-list", labels);
            return s.reply(req, "label-list-response", reply);
        });
        server.on("create-label-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            String me = plain(s.userOf(req));
            String name = StandInServer.str(body, "label-name");
            for (JsonObject l : labelsOf(s, me)) {
                if (StandInServer.str(l, "label-name").equalsIgnoreCase(name) || intOf(l, "label-id") == intOf(body, "label-id")) {
                    return s.reply(req, "Common-Response", StandInServer.failure("Label already exists"));
                }
            }
            JsonObject l = label(body);
            l.addProperty("owner", me);
            l.add("members", new JsonArray());
            s.list("labels").add(l);
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("delete-label-request", (req, s) -> {
            JsonObject l = labelOf(s, plain(s.userOf(req)), intOf(StandInServer.body(req), "label-id"));
            if (l == null || intOf(l, "label-id") == 1) {
                return s.reply(req, "Common-Response", StandInServer.failure("No such label"));
            }
            s.list("labels").remove(l);
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("set-label-to-user-request", (req, s) -> tag(req, s, true));
        server.on("remove-label-from-user-request", (req, s) -> tag(req, s, false));
        server.on("get-contact-filter-request", (req, s) -> {
            JsonObject f = s.find("contact-filters", "user-name", plain(s.userOf(req)));
            JsonObject reply = StandInServer.success();
            reply.addProperty("oncall-filter", f == null ? 0 : intOf(f, "oncall-filter"));
            reply.addProperty("available-filter", f == null ? 0 : intOf(f, "available-filter"));
            reply.addProperty("phonebook-filter", f == null ? 0 : intOf(f, "phonebook-filter"));
            for (String key : new String[] {"dept-filter", "practice-filter", "label-filter"}) {
                reply.add(key, f == null ? new JsonArray() : arr(f, key));
            }
            return s.reply(req, "get-contact-filter-response", reply);
        });
        server.on("set-contact-filter-request", (req, s) -> {
            String me = plain(s.userOf(req));
            JsonObject f = StandInServer.body(req).deepCopy();
            f.addProperty("user-name", me);
            JsonObject old = s.find("contact-filters", "user-name", me);
            if (old != null) {
                s.list("contact-filters").remove(old);
            }
            s.list("contact-filters").add(f);
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("send-pushkit-for-register", (req, s) -> {
            String callee = plain(StandInServer.str(StandInServer.body(req), "user-name"));
            if (s.find("users", "user-name", callee) == null) {
                return s.reply(req, "Common-Response", StandInServer.failure("Invalid user"));
            }
            JsonObject wake = new JsonObject();
            wake.addProperty("user-name", callee);
            wake.addProperty("from", plain(s.userOf(req)));
            s.list("register-pushes").add(wake);
            return s.reply(req, "Common-Response", StandInServer.success());
        });
    }

    /** Adds the contact to (or takes it off) one of the requester's labels. */
    private static JsonObject tag(JsonObject req, StandInServer s, boolean add) {
        JsonObject body = StandInServer.body(req);
        JsonObject l = labelOf(s, plain(s.userOf(req)), intOf(body, "label-id"));
        String contact = plain(StandInServer.str(body, "contact-user-name"));
        if (l == null || s.find("users", "user-name", contact) == null) {
            return s.reply(req, "Common-Response", StandInServer.failure(l == null ? "No such label" : "Invalid user"));
        }
        JsonArray members = l.getAsJsonArray("members");
        JsonArray kept = new JsonArray();
        for (JsonElement m : members) {
            if (!m.getAsString().equalsIgnoreCase(contact)) {
                kept.add(m);
            }
        }
        if (add) {
            kept.add(contact);
        }
        l.add("members", kept);
        return s.reply(req, "Common-Response", StandInServer.success());
    }

    /** A user as the app reads a contact: presence, labels of the requester, id with its domain. */
    private static JsonObject contact(StandInServer s, String me, JsonObject u) {
        String name = StandInServer.str(u, "user-name");
        JsonObject c = new JsonObject();
        c.addProperty("user-name", name + "@" + domain(s));
        for (String key : new String[] {"title", "first-name", "last-name", "department", "practice", "role", "location", "phone-number"}) {
            if (u.has(key)) {
                c.add(key, u.get(key));
            }
        }
        int status = intOf(u, "current-mc-status");
        c.addProperty("mc-status", status);
        c.addProperty("sip-status", status == 0 ? 0 : 1);
        c.addProperty("login-device", status == 0 ? 0 : 2);
        c.addProperty("on-call-status", intOf(u, "on-call-status"));
        c.addProperty("contact-type", "0");
        c.addProperty("user-status", 1);
        JsonArray labels = new JsonArray();
        for (JsonObject l : labelsOf(s, me)) {
            for (JsonElement m : l.getAsJsonArray("members")) {
                if (m.getAsString().equalsIgnoreCase(name)) {
                    labels.add(label(l));
                }
            }
        }
        c.add("label-list", labels);
        JsonArray shifts = new JsonArray();
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (JsonElement e : s.list("oncall-schedules")) {
            JsonObject shift = e.getAsJsonObject();
            if (name.equalsIgnoreCase(StandInServer.str(shift, "user-name"))
                    && shift.get("start-time").getAsLong() < today + 24 * 3600 * 1000L && shift.get("end-time").getAsLong() > today) {
                shifts.add(StandInServer.str(shift, "shift-name"));
            }
        }
        c.add("on-call-shifts", shifts);
        return c;
    }

    private static JsonObject label(JsonObject l) {
        JsonObject out = new JsonObject();
        out.addProperty("label-name", StandInServer.str(l, "label-name"));
        out.addProperty("label-id", intOf(l, "label-id"));
        out.addProperty("label-color-id", intOf(l, "label-color-id"));
        return out;
    }

    /** The user's labels; everyone has the "Favorite" label, id 1. */
    private static List<JsonObject> labelsOf(StandInServer s, String owner) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : s.list("labels")) {
            if (owner.equalsIgnoreCase(StandInServer.str(e.getAsJsonObject(), "owner"))) {
                mine.add(e.getAsJsonObject());
            }
        }
        if (mine.stream().noneMatch(l -> intOf(l, "label-id") == 1)) {
            JsonObject fav = new JsonObject();
            fav.addProperty("owner", owner);
            fav.addProperty("label-id", 1);
            fav.addProperty("label-name", "Favorite");
            fav.addProperty("label-color-id", 0);
            fav.add("members", new JsonArray());
            s.list("labels").add(fav);
            mine.add(0, fav);
        }
        return mine;
    }

    private static JsonObject labelOf(StandInServer s, String owner, int id) {
        for (JsonObject l : labelsOf(s, owner)) {
            if (intOf(l, "label-id") == id) {
                return l;
            }
        }
        return null;
    }

    /** Whether the user wears every label of the filter (no filter: yes). */
    private static boolean inLabels(StandInServer s, String me, String user, JsonArray ids) {
        if (ids == null) {
            return true;
        }
        for (JsonElement id : ids) {
            JsonObject l = labelOf(s, me, id.getAsInt());
            boolean member = false;
            for (JsonElement m : l == null ? new JsonArray() : l.getAsJsonArray("members")) {
                member |= m.getAsString().equalsIgnoreCase(user);
            }
            if (!member) {
                return false;
            }
        }
        return true;
    }

    /** Whether the user is on the care team of one of the patients (no patient: yes). */
    private static boolean onCareTeam(StandInServer s, String user, JsonArray patientIds) {
        if (patientIds.size() == 0) {
            return true;
        }
        for (JsonElement e : s.list("care-team")) {
            JsonObject m = e.getAsJsonObject();
            if (user.equalsIgnoreCase(StandInServer.str(m, "user-name")) && patientIds.contains(m.get("patient-id"))) {
                return true;
            }
        }
        return false;
    }

    /** The lower-case names of the listed ids, or null when no id is given (no filter). */
    private static List<String> names(StandInServer s, String list, String idKey, String nameKey, JsonArray ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject o = s.find(list, idKey, id.getAsString());
            if (o != null) {
                out.add(StandInServer.str(o, nameKey).toLowerCase());
            }
        }
        return out;
    }

    private static boolean matches(JsonObject u, String text) {
        if (text.isEmpty()) {
            return true;
        }
        for (String key : new String[] {"user-name", "first-name", "last-name", "phone-number", "role", "department"}) {
            if (lower(u, key).contains(text)) {
                return true;
            }
        }
        return (lower(u, "first-name") + " " + lower(u, "last-name")).contains(text);
    }

    private static String domain(StandInServer s) {
        JsonElement h = s.list("hospitals").get(0);
        return StandInServer.str(h.getAsJsonObject(), "domain");
    }

    /** The user name without its "@domain". */
    static String plain(String id) {
        return id == null || !id.contains("@") ? id : id.substring(0, id.indexOf('@'));
    }

    private static String lower(JsonObject o, String key) {
        String v = StandInServer.str(o, key);
        return v == null ? "" : v.toLowerCase();
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
