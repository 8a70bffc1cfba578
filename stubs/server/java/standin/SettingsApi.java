package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stand-in server's answers for settings, telemedicine, feedback and support. What a user saves
 * is kept per user: the profile and status on the user's record in "users", the sound settings in
 * "sound-settings", the operator details in "operator-details". Physicians taking video visits are
 * the users named in "telemedicine-physicians" (with their specialty, language, gender and first
 * telemedicine status) whose telemedicine status is on; video visit sessions and their notes go to "virtual-visits", feedback
 * to "feedback", invitations to "invitations"; the sales contacts come from "sales-contacts".
 */
final class SettingsApi {

    /** The presence texts the app sends and the numbers the user records keep. */
    private static final String[] STATUSES = {"", "Available", "Busy", "Away"};

    /** The word a user's own presence goes out as (the directory sends the number). */
    static String statusWord(int status) {
        return status == 2 || status == 3 ? STATUSES[status] : status == 4 ? STATUSES[3] : STATUSES[1];
    }

    private SettingsApi() {
    }

    static void register(StandInServer server) {
        server.on("edit-profile-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            JsonObject user = user(s, s.userOf(req));
            if (user == null) {
                return common(s, req, StandInServer.failure("Unknown user"));
            }
            copy(body, user, "phone-number", "display-order", "last-active-time");
            return common(s, req, StandInServer.success());
        });
        server.on("change-status-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            JsonObject user = user(s, s.userOf(req));
            if (user == null) {
                return common(s, req, StandInServer.failure("Unknown user"));
            }
            String status = StandInServer.str(body, "current-mc-status");
            for (int i = 1; i < STATUSES.length; i++) {
                if (STATUSES[i].equalsIgnoreCase(status)) {
                    user.addProperty("current-mc-status", i);
                }
            }
            user.add("telemedicine-status", body.get("telemedicine-status"));
            return common(s, req, StandInServer.success());
        });
        server.on("set-sound-settings-request", (req, s) -> {
            JsonObject settings = own(s, "sound-settings", s.userOf(req));
            for (Map.Entry<String, JsonElement> e : StandInServer.body(req).entrySet()) {
                settings.add(e.getKey(), e.getValue());
            }
            return common(s, req, StandInServer.success());
        });
        server.on("get-sound-settings-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            for (Map.Entry<String, JsonElement> e : own(s, "sound-settings", s.userOf(req)).entrySet()) {
                reply.add(e.getKey(), e.getValue());
            }
            return s.reply(req, "get-sound-settings-response", reply);
        });
        server.on("update-shift-time-request", (req, s) -> {
            JsonObject user = user(s, s.userOf(req));
            if (user == null) {
                return s.reply(req, "update-shift-time-response", StandInServer.failure("Unknown user"));
            }
            copy(StandInServer.body(req), user, "shift-length");
            return s.reply(req, "update-shift-time-response", StandInServer.success());
        });
        server.on("upload-user-avatar-request", (req, s) -> {
            JsonObject user = user(s, s.userOf(req));
            String file = StandInServer.str(StandInServer.body(req), "avatar-filename");
            if (user == null || file == null || !s.files.containsKey(file)) {
                return common(s, req, StandInServer.failure("No such file"));
            }
            user.addProperty("avatar-filename", file);
            user.addProperty("avatar-last-updated-time", System.currentTimeMillis());
            return common(s, req, StandInServer.success());
        });
        server.on("remove-user-avatar-request", (req, s) -> {
            JsonObject user = user(s, s.userOf(req));
            if (user == null || !user.has("avatar-filename")) {
                return common(s, req, StandInServer.failure("No picture to remove"));
            }
            s.files.remove(StandInServer.str(user, "avatar-filename"));
            user.remove("avatar-filename");
            user.addProperty("avatar-last-updated-time", System.currentTimeMillis());
            return common(s, req, StandInServer.success());
        });

        server.on("search-telemedicine-physician-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            String text = lower(body, "search-string");
            int wanted = body.has("telemedicine-status") ? body.get("telemedicine-status").getAsInt() : 1;
            JsonArray found = new JsonArray();
            for (JsonElement e : s.list("telemedicine-physicians")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject u = user(s, StandInServer.str(p, "user-name"));
                if (u == null || intOf(u.has("telemedicine-status") ? u : p, "telemedicine-status") != wanted
                        || !(lower(u, "first-name") + " " + lower(u, "last-name")).contains(text)
                        || !lower(p, "specialty").startsWith(lower(body, "specialty"))
                        || !lower(p, "language").startsWith(lower(body, "language"))
                        || !lower(p, "gender").startsWith(lower(body, "gender"))) {
                    continue;
                }
                JsonObject out = new JsonObject();
                copy(u, out, "user-name", "title", "first-name", "last-name", "department", "practice", "role",
                        "location", "phone-number", "avatar-last-updated-time");
                copy(p, out, "specialty", "language", "gender");
                out.addProperty("mc-status", intOf(u, "current-mc-status"));
                out.addProperty("sip-status", 1);
                out.addProperty("user-status", 1);
                found.add(out);
            }
            JsonObject reply = StandInServer.success();
            reply.add("physician-detail", found);
            return s.reply(req, "search-telemedicine-physician-response", reply);
        });
        server.on("create-virtual-visit-session-request", (req, s) -> {
            JsonObject visit = StandInServer.body(req).deepCopy();
            if (StandInServer.str(visit, "virtual-visit-id") == null
                    || s.find("virtual-visits", "virtual-visit-id", StandInServer.str(visit, "virtual-visit-id")) != null) {
                return common(s, req, StandInServer.failure("Invalid virtual visit id"));
            }
            visit.add("notes", new JsonArray());
            visit.addProperty("status", "open");
            s.list("virtual-visits").add(visit);
            return common(s, req, StandInServer.success());
        });
        server.on("add-virtual-visit-notes-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            JsonObject visit = s.find("virtual-visits", "virtual-visit-id", StandInServer.str(body, "virtual-visit-id"));
            if (visit == null) {
                return common(s, req, StandInServer.failure("No such virtual visit"));
            }
            JsonObject note = new JsonObject();
            copy(body, note, "note-id", "note");
            note.addProperty("user-name", s.userOf(req));
            visit.getAsJsonArray("notes").add(note);
            return common(s, req, StandInServer.success());
        });

        server.on("user-feedback", (req, s) -> {
            JsonObject feedback = StandInServer.body(req).deepCopy();
            String description = StandInServer.str(feedback, "description");
            feedback.addProperty("description", description == null ? "" : URLDecoder.decode(description, StandardCharsets.UTF_8));
            s.list("feedback").add(feedback);
            return s.reply(req, "user-feedback-response", StandInServer.success());
        });
        server.on("sales-contact-detail-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            JsonObject contacts = s.data.getAsJsonObject("sales-contacts");
            for (Map.Entry<String, JsonElement> e : contacts.entrySet()) {
                reply.add(e.getKey(), e.getValue());
            }
            return s.reply(req, "sales-contact-detail-response", reply);
        });
        server.on("send-freemiun-mail", (req, s) -> {
            JsonArray mails = StandInServer.body(req).getAsJsonArray("mail-ids");
            if (mails == null || mails.size() == 0) {
                return s.reply(req, "send-freemiun-mail-response", StandInServer.failure("No mail ids"));
            }
            JsonObject invitation = new JsonObject();
            invitation.addProperty("user-name", s.userOf(req));
            invitation.add("mail-ids", mails);
            s.list("invitations").add(invitation);
            return s.reply(req, "send-freemiun-mail-response", StandInServer.success());
        });
        server.on("user-operator-detail-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            copy(own(s, "operator-details", StandInServer.str(StandInServer.body(req), "userName")), reply,
                    "operatorAddress", "noAnswerTime");
            return s.reply(req, "user-operator-detail-response", reply);
        });
        server.on("update-user-operator-detail-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            copy(body, own(s, "operator-details", StandInServer.str(body, "userName")),
                    "operatorAddress", "noAnswerTime", "priority", "startTime", "endTime");
            return s.reply(req, "update-user-operator-detail-response", StandInServer.success());
        });
    }

    private static JsonObject common(StandInServer s, JsonObject req, JsonObject body) {
        return s.reply(req, "Common-Response", body);
    }

    /** The user's record; a name may carry the domain ("jdoe@demo"). */
    private static JsonObject user(StandInServer s, String name) {
        return s.find("users", "user-name", plain(name));
    }

    /** The user's entry of a per-user list, made when the user has none yet. */
    private static JsonObject own(StandInServer s, String list, String name) {
        JsonObject entry = s.find(list, "user-name", plain(name));
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("user-name", plain(name));
            s.list(list).add(entry);
        }
        return entry;
    }

    static String plain(String name) {
        return name == null || !name.contains("@") ? name : name.substring(0, name.indexOf('@'));
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key) && !from.get(key).isJsonNull()) {
                to.add(key, from.get(key));
            }
        }
    }

    private static String lower(JsonObject o, String key) {
        String value = StandInServer.str(o, key);
        return value == null ? "" : value.trim().toLowerCase();
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }
}
