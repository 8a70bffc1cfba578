package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The stand-in server's answers for secure messaging (pagers, threads, reports, templates, tags,
 * groups). Messages live in data "messages": each with its sender, text, attachments, tags and one
 * entry per recipient holding that recipient's status (TO_BE_DELIVERED, DELIVERED,
 * CANNOT_BE_DELIVERED, READ, ACCEPTED, DECLINED) and whether the recipient deleted it. Archived
 * threads are kept per user in "message-archives", templates in "message-templates" and the policy
 * groups in "policy-groups".
 */
final class MessagingApi {

    private MessagingApi() {
    }

    static void register(StandInServer server) {
        // The pictures the seeded messages carry as attachments, one small PNG each.
        for (JsonElement e : server.list("messages")) {
            JsonObject optional = e.getAsJsonObject().getAsJsonObject("optional-value");
            if (optional != null && optional.has("attachmentFile")) {
                for (JsonElement file : optional.getAsJsonArray("attachmentFile")) {
                    server.files.put(file.getAsString(), ChartApi.png(new Color(120, 180, 120)));
                }
            }
        }
        server.on("get_pager_messages", MessagingApi::getPagerMessages);
        server.on("get-message-thread-request", MessagingApi::getThreads);
        server.on("get-thread-messages-request", MessagingApi::getThreadMessages);
        server.on("get-message-tags-request", MessagingApi::getTags);
        server.on("get-tag-messages-request", MessagingApi::getTagMessages);
        server.on("Send-Pager", MessagingApi::sendPager);
        server.on("acknowledge-message", MessagingApi::acknowledge);
        server.on("delete-messages", (req, s) -> setDeleted(req, s, true));
        server.on("restore-messages", (req, s) -> setDeleted(req, s, false));
        server.on("archive-message-thread-request", MessagingApi::archiveThread);
        server.on("get_templates", MessagingApi::getTemplates);
        server.on("add_template_request", MessagingApi::addTemplate);
        server.on("delete_template_request", MessagingApi::deleteTemplate);
        server.on("latest_template_used", MessagingApi::templateUsed);
        server.on("group-list-with-details-request", MessagingApi::groupList);
    }

    // ---- helpers ----

    /** The body of a request: these requests carry it as "message-body" or "messageBody". */
    private static JsonObject bodyOf(JsonObject request) {
        JsonElement b = request.get("messageBody");
        return b != null && b.isJsonObject() ? b.getAsJsonObject() : StandInServer.body(request);
    }

    /** The signed-in user of the request's session, or null when the session is unknown. */
    private static String sessionUser(JsonObject request, StandInServer server) {
        String sid = StandInServer.str(request, "session-id");
        return sid == null ? null : server.sessions.get(sid);
    }

    private static JsonObject timeout(JsonObject request, StandInServer server) {
        return server.reply(request, "session-timeout-response", StandInServer.failure("Session expired"));
    }

    /** The user name of an address: the directory hands out "user@domain", sign-in uses "user". */
    private static String base(String id) {
        return id == null || id.indexOf('@') < 0 ? id : id.substring(0, id.indexOf('@'));
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && base(a).equalsIgnoreCase(base(b));
    }

    private static JsonObject user(StandInServer server, String id) {
        return server.find("users", "user-name", base(id));
    }

    /**
     * A participant's id as the viewer gets it: the viewer's own as signed in, another user's as
     * "user@domain" (the form the directory hands out), anything else (a number) as it was sent.
     */
    private static String idFor(StandInServer server, String id, String viewer) {
        if (same(id, viewer)) {
            return viewer;
        }
        if (user(server, id) == null) {
            return id;
        }
        return base(id) + "@" + StandInServer.str(server.list("hospitals").get(0).getAsJsonObject(), "domain");
    }

    private static Set<String> strings(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonArray()) {
            return null;
        }
        Set<String> set = new HashSet<>();
        for (JsonElement item : e.getAsJsonArray()) {
            set.add(item.getAsString().toUpperCase());
        }
        return set;
    }

    private static long time(JsonObject message) {
        return message.get("message-time").getAsLong();
    }

    private static JsonObject recipient(JsonObject message, String user) {
        for (JsonElement r : message.getAsJsonArray("recipients")) {
            if (same(StandInServer.str(r.getAsJsonObject(), "to-user-id"), user)) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isSender(JsonObject message, String user) {
        return same(StandInServer.str(message, "pager-sender"), user);
    }

    /** Whether the user still sees the message: sent and not deleted, or received and not deleted. */
    private static boolean visible(JsonObject message, String user) {
        if (message.has("recalled") && message.get("recalled").getAsBoolean()) {
            return false;
        }
        if (isSender(message, user)) {
            return !(message.has("sender-deleted") && message.get("sender-deleted").getAsBoolean());
        }
        JsonObject r = recipient(message, user);
        return r != null && !r.get("deleted").getAsBoolean();
    }

    private static JsonObject message(StandInServer server, String pagerId) {
        return server.find("messages", "pager-id", pagerId);
    }

    /** Messages the user sees, newest first, that the filter keeps. */
    private static List<JsonObject> visibleMessages(StandInServer server, String user, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.list("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (visible(m, user) && filter.test(m)) {
                out.add(m);
            }
        }
        out.sort(Comparator.comparingLong(MessagingApi::time).reversed());
        return out;
    }

    /** The 1-based inclusive range rangeStart..rangeEnd of the list when the body asks for one. */
    private static List<JsonObject> range(List<JsonObject> list, JsonObject body) {
        if (!body.has("rangeStart") && !body.has("rangeEnd")) {
            return list;
        }
        int start = Math.max(1, body.has("rangeStart") ? body.get("rangeStart").getAsInt() : 1);
        int end = body.has("rangeEnd") ? body.get("rangeEnd").getAsInt() : list.size();
        end = Math.min(end, list.size());
        return start > end ? new ArrayList<>() : list.subList(start - 1, end);
    }

    private static boolean archived(StandInServer server, String user, String threadId) {
        for (JsonElement e : server.list("message-archives")) {
            JsonObject a = e.getAsJsonObject();
            if (same(StandInServer.str(a, "user-name"), user) && threadId.equals(StandInServer.str(a, "thread-id"))) {
                return true;
            }
        }
        return false;
    }

    /** A person's details as the pager and report entries carry them. */
    private static void addPerson(JsonObject target, StandInServer server, String userId) {
        JsonObject u = user(server, userId);
        for (String key : new String[] {"title", "first-name", "last-name", "department", "practice", "role", "location",
                "phone-number"}) {
            String value = u == null ? null : StandInServer.str(u, key);
            target.addProperty(key, value == null ? (key.equals("first-name") ? userId : "") : value);
        }
        target.addProperty("hospital-name", server.list("hospitals").size() > 0
                ? StandInServer.str(server.list("hospitals").get(0).getAsJsonObject().getAsJsonObject("configuration"),
                "hospital-name") : "");
    }

    /** The message as the viewer gets it: sender details, the viewer's read flag, all recipients. */
    private static JsonObject pagerJson(JsonObject m, StandInServer server, String viewer) {
        JsonObject p = new JsonObject();
        String sender = StandInServer.str(m, "pager-sender");
        p.addProperty("pager-id", StandInServer.str(m, "pager-id"));
        p.addProperty("thread-id", StandInServer.str(m, "thread-id"));
        p.addProperty("pager-sender", idFor(server, sender, viewer));
        addPerson(p, server, sender);
        p.addProperty("message", StandInServer.str(m, "message"));
        p.addProperty("pager-priority", StandInServer.str(m, "pager-priority"));
        p.addProperty("message-time", time(m));
        p.addProperty("expiry-date", 0);
        for (String key : new String[] {"escalation-flag", "pager-type"}) {
            p.addProperty(key, m.has(key) ? m.get(key).getAsInt() : 0);
        }
        for (String key : new String[] {"group-details", "reply-policy-group-pagerId"}) {
            String value = StandInServer.str(m, key);
            p.addProperty(key, value == null ? "" : value);
        }
        JsonObject mine = recipient(m, viewer);
        p.addProperty("readFlag", mine == null ? "" : StandInServer.str(mine, "status"));
        p.addProperty("isDeleted", mine != null && mine.get("deleted").getAsBoolean() ? 1 : 0);
        p.addProperty("archived", archived(server, viewer, StandInServer.str(m, "thread-id")) ? 1 : 0);
        p.add("label-list", new JsonArray());
        p.add("optional-value", m.has("optional-value") ? m.get("optional-value") : new JsonObject());
        p.add("message_tag_list", m.has("message_tag_list") ? m.get("message_tag_list") : new JsonArray());
        JsonArray to = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("recipients")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject t = new JsonObject();
            t.addProperty("to-user-id", idFor(server, StandInServer.str(r, "to-user-id"), viewer));
            addPerson(t, server, StandInServer.str(r, "to-user-id"));
            t.addProperty("avatar-last-updated-time", 0);
            t.addProperty("status", StandInServer.str(r, "status"));
            t.addProperty("lastModifiedTime", r.get("lastModifiedTime").getAsLong());
            to.add(t);
        }
        p.add("to-user-list", to);
        return p;
    }

    private static JsonObject bodyWith(String key, JsonArray array) {
        JsonObject body = StandInServer.success();
        body.add(key, array);
        return body;
    }

    // ---- pagers and reports ----

    /**
     * get_pager_messages: deliveryType MESSAGE gives the messages the user received in the asked
     * states (pending ones are delivered by this fetch); the report types give, for the user's sent
     * messages, the recipients in the asked states.
     */
    private static JsonObject getPagerMessages(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        Set<String> states = strings(body, "ackStatus");
        Set<String> ids = strings(body, "pagerIds");
        String type = StandInServer.str(body, "deliveryType");
        if ("MESSAGE".equals(type)) {
            boolean deleted = body.has("isDeleted") && body.get("isDeleted").getAsInt() == 1;
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : server.list("messages")) {
                JsonObject m = e.getAsJsonObject();
                JsonObject r = recipient(m, user);
                if (r == null || (m.has("recalled") && m.get("recalled").getAsBoolean())
                        || r.get("deleted").getAsBoolean() != deleted
                        || (states != null && !states.contains(StandInServer.str(r, "status").toUpperCase()))
                        || (ids != null && !ids.contains(StandInServer.str(m, "pager-id").toUpperCase()))) {
                    continue;
                }
                found.add(m);
            }
            found.sort(Comparator.comparingLong(MessagingApi::time).reversed());
            JsonArray pagers = new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonObject m : range(found, body)) {
                pagers.add(pagerJson(m, server, user));
                JsonObject r = recipient(m, user);
                if ("TO_BE_DELIVERED".equals(StandInServer.str(r, "status"))) {
                    r.addProperty("status", "DELIVERED");
                    r.addProperty("lastModifiedTime", now);
                }
            }
            return server.reply(req, "receive-pager", bodyWith("pager", pagers));
        }
        JsonArray details = new JsonArray();
        for (JsonElement e : server.list("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!isSender(m, user) || (ids != null && !ids.contains(StandInServer.str(m, "pager-id").toUpperCase()))) {
                continue;
            }
            JsonObject d = pagerJson(m, server, user);
            d.addProperty("pagerPriority", StandInServer.str(m, "pager-priority"));
            d.addProperty("sender", user);
            d.addProperty("messageText", StandInServer.str(m, "message"));
            d.addProperty("messageTime", time(m));
            d.add("optionalMessageValue", d.get("optional-value"));
            JsonArray recipients = new JsonArray();
            for (JsonElement re : m.getAsJsonArray("recipients")) {
                JsonObject r = re.getAsJsonObject();
                if (states != null && !states.contains(StandInServer.str(r, "status").toUpperCase())) {
                    continue;
                }
                JsonObject rd = new JsonObject();
                rd.addProperty("recipient-address", idFor(server, StandInServer.str(r, "to-user-id"), user));
                addPerson(rd, server, StandInServer.str(r, "to-user-id"));
                rd.addProperty("status", StandInServer.str(r, "status"));
                rd.addProperty("lastModifiedTime", r.get("lastModifiedTime").getAsLong());
                recipients.add(rd);
            }
            d.add("recipient-detail", recipients);
            details.add(d);
        }
        String replyType = "MESSAGE_READ_REPORT".equals(type) ? "pager-read-report"
                : "MESSAGE_RESPONSE_REPORT".equals(type) ? "pager-response-report" : "pager-status-report";
        return server.reply(req, replyType, bodyWith("message-detail", details));
    }

    /**
     * Send-Pager: stores the message once for its recipients (the sender, who may be among them in a
     * group, excluded; a broadcast's contact groups stand for their members); unknown recipients
     * cannot be reached.
     */
    private static JsonObject sendPager(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        String pagerId = StandInServer.str(body, "pager-id");
        String threadId = StandInServer.str(body, "thread-id");
        JsonArray receivers = body.has("receiver-no") ? body.getAsJsonArray("receiver-no") : new JsonArray();
        if (pagerId == null || pagerId.isEmpty() || threadId == null || threadId.isEmpty() || receivers.size() == 0) {
            JsonObject failed = new JsonObject();
            failed.addProperty("response-code", "400");
            failed.addProperty("description", "Invalid message");
            return server.reply(req, "Send-Pager-Response", failed);
        }
        JsonObject m = message(server, pagerId);
        if (m == null) {
            long now = System.currentTimeMillis();
            m = new JsonObject();
            m.addProperty("pager-id", pagerId);
            m.addProperty("thread-id", threadId);
            m.addProperty("pager-sender", user);
            m.addProperty("message", StandInServer.str(body, "message"));
            m.addProperty("pager-priority", StandInServer.str(body, "pager-priority"));
            m.addProperty("message-time", now);
            m.addProperty("escalation-flag", 0);
            m.addProperty("pager-type", body.has("pager-type") ? body.get("pager-type").getAsInt() : 0);
            m.addProperty("group-details", StandInServer.str(body, "group-details"));
            m.addProperty("reply-policy-group-pagerId", StandInServer.str(body, "reply-policy-group-pagerId"));
            m.add("optional-value", body.has("optional-value") ? body.get("optional-value") : new JsonObject());
            m.add("message_tag_list", body.has("message_tag_list") ? body.get("message_tag_list") : new JsonArray());
            JsonArray recipients = new JsonArray();
            m.add("recipients", recipients);
            for (JsonElement e : broadcast(server, body, receivers)) {
                JsonObject r = new JsonObject();
                String id = e.getAsString();
                if (same(id, user) || recipient(m, id) != null) {
                    continue;
                }
                r.addProperty("to-user-id", id);
                r.addProperty("status", user(server, id) != null ? "TO_BE_DELIVERED"
                        : "CANNOT_BE_DELIVERED");
                r.addProperty("lastModifiedTime", now);
                r.addProperty("deleted", false);
                recipients.add(r);
            }
            server.list("messages").add(m);
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("response-code", "200");
        ok.addProperty("description", "Message Received");
        JsonObject reply = server.reply(req, "Send-Pager-Response", ok);
        reply.addProperty("message-timestamp", time(m));
        return reply;
    }

    /** The receivers of a send; a broadcast names contact groups, which reach their members. */
    private static JsonArray broadcast(StandInServer server, JsonObject body, JsonArray receivers) {
        if (!body.has("broadcast-message") || body.get("broadcast-message").getAsInt() != 1) {
            return receivers;
        }
        JsonArray members = new JsonArray();
        for (JsonElement e : receivers) {
            JsonObject group = server.find("groups", "group-id", e.getAsString());
            if (group == null) {
                members.add(e);
            } else {
                members.addAll(group.getAsJsonArray("members"));
            }
        }
        return members;
    }

    /**
     * acknowledge-message: a recipient read or answered messages (their status becomes READ,
     * ACCEPTED or DECLINED), the sender recalled one, or a recipient removed a recalled one.
     */
    private static JsonObject acknowledge(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        String type = StandInServer.str(body, "acknowledge_type");
        if ("missed_call_acknowledge".equals(type)) {
            return CallsApi.acknowledgeMissedCalls(req, server, user);
        }
        Set<String> ids = new HashSet<>();
        JsonElement data = body.get("acknowledge_Data");
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("pager_Id")) {
            for (JsonElement id : data.getAsJsonObject().getAsJsonArray("pager_Id")) {
                ids.add(id.getAsString());
            }
        }
        if (body.has("messageIdToAcknowledge")) {
            ids.add(StandInServer.str(body, "messageIdToAcknowledge"));
        }
        long now = System.currentTimeMillis();
        for (String id : ids) {
            JsonObject m = message(server, id);
            if (m == null) {
                continue;
            }
            JsonObject r = recipient(m, user);
            if ("message_recall".equals(type)) {
                if (!isSender(m, user)) {
                    return server.reply(req, "Common-Response", StandInServer.failure("Only the sender can recall"));
                }
                m.addProperty("recalled", true);
            } else if ("message_recall_acknowledge".equals(type) && r != null) {
                r.addProperty("deleted", true);
            } else if ("pager_read_acknowledge".equals(type) && r != null) {
                String status = StandInServer.str(r, "status");
                if (!"ACCEPTED".equals(status) && !"DECLINED".equals(status)) {
                    r.addProperty("status", "READ");
                    r.addProperty("lastModifiedTime", now);
                }
            } else if ("pager_response_acknowledge".equals(type) && r != null) {
                String answer = String.valueOf(StandInServer.str(body, "status")).toUpperCase();
                if (!answer.equals("ACCEPTED") && !answer.equals("DECLINED")) {
                    return server.reply(req, "Common-Response", StandInServer.failure("Unknown response " + answer));
                }
                r.addProperty("status", answer);
                r.addProperty("lastModifiedTime", now);
            }
        }
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    /** delete-messages / restore-messages: for the user only (sent or received). */
    private static JsonObject setDeleted(JsonObject req, StandInServer server, boolean deleted) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        if (body.has("pagerIds") && body.get("pagerIds").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("pagerIds")) {
                JsonObject m = message(server, id.getAsString());
                if (m == null) {
                    continue;
                }
                if (isSender(m, user)) {
                    m.addProperty("sender-deleted", deleted);
                }
                JsonObject r = recipient(m, user);
                if (r != null) {
                    r.addProperty("deleted", deleted);
                }
            }
        }
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    // ---- threads and tags ----

    /** Whether the message's text, or the id or name of its sender or a recipient, contains the lower-case text. */
    private static boolean matches(StandInServer server, JsonObject m, String text) {
        List<String> ids = new ArrayList<>();
        ids.add(StandInServer.str(m, "pager-sender"));
        for (JsonElement r : m.getAsJsonArray("recipients")) {
            ids.add(StandInServer.str(r.getAsJsonObject(), "to-user-id"));
        }
        List<String> words = new ArrayList<>(ids);
        words.add(StandInServer.str(m, "message"));
        for (String id : ids) {
            JsonObject u = user(server, id);
            if (u != null) {
                words.add(StandInServer.str(u, "first-name") + " " + StandInServer.str(u, "last-name"));
            }
        }
        for (String word : words) {
            if (word != null && word.toLowerCase().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get-message-thread-request: the user's threads (archived "1" / "0" or all), newest first, each
     * with its latest message; with a search text, its latest message that matches it.
     */
    private static JsonObject getThreads(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        String archived = StandInServer.str(bodyOf(req), "archived");
        String text = StandInServer.str(bodyOf(req), "search-text");
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject m : visibleMessages(server, user, m -> text == null || matches(server, m, text.toLowerCase()))) {
            latest.putIfAbsent(StandInServer.str(m, "thread-id"), m);
        }
        JsonArray threads = new JsonArray();
        for (Map.Entry<String, JsonObject> e : latest.entrySet()) {
            boolean isArchived = archived(server, user, e.getKey());
            if (archived != null && isArchived != "1".equals(archived)) {
                continue;
            }
            JsonObject pager = pagerJson(e.getValue(), server, user);
            JsonObject thread = new JsonObject();
            thread.addProperty("thread-id", e.getKey());
            thread.addProperty("group-details", pager.get("group-details").getAsString());
            thread.addProperty("reply-policy-group-pagerId", pager.get("reply-policy-group-pagerId").getAsString());
            thread.addProperty("pager-type", pager.get("pager-type").getAsInt());
            thread.add("latest-pager", pager);
            threads.add(thread);
        }
        return server.reply(req, "get-message-thread-response", bodyWith("message-thread", threads));
    }

    /** get-thread-messages-request: the thread's messages, newest first, in the asked range. */
    private static JsonObject getThreadMessages(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        String threadId = StandInServer.str(body, "thread-id");
        JsonArray pagers = new JsonArray();
        for (JsonObject m : range(visibleMessages(server, user, m -> StandInServer.str(m, "thread-id").equals(threadId)),
                body)) {
            pagers.add(pagerJson(m, server, user));
        }
        return server.reply(req, "get-thread-messages-response", bodyWith("pager", pagers));
    }

    private static boolean hasTag(JsonObject m, Set<String> tags) {
        if (m.has("message_tag_list")) {
            for (JsonElement t : m.getAsJsonArray("message_tag_list")) {
                if (tags.contains(t.getAsString().toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** get-message-tags-request: one entry per tag of the user's messages, with its latest message. */
    private static JsonObject getTags(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject m : visibleMessages(server, user, m -> m.has("message_tag_list"))) {
            for (JsonElement t : m.getAsJsonArray("message_tag_list")) {
                latest.putIfAbsent(t.getAsString(), m);
            }
        }
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, JsonObject> e : latest.entrySet()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("thread-id", e.getKey());
            tag.add("latest-pager", pagerJson(e.getValue(), server, user));
            tags.add(tag);
        }
        return server.reply(req, "get-message-tags-response", bodyWith("message-thread", tags));
    }

    /** get-tag-messages-request: the user's messages carrying any of the tags, newest first, in range. */
    private static JsonObject getTagMessages(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        Set<String> tags = strings(body, "message_tag_list");
        JsonArray pagers = new JsonArray();
        if (tags != null) {
            for (JsonObject m : range(visibleMessages(server, user, m -> hasTag(m, tags)), body)) {
                pagers.add(pagerJson(m, server, user));
            }
        }
        return server.reply(req, "get-tag-messages-response", bodyWith("pager", pagers));
    }

    /** archive-message-thread-request: archives ("1") or unarchives the thread for the user. */
    private static JsonObject archiveThread(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        String threadId = StandInServer.str(body, "thread-id");
        if (threadId == null || visibleMessages(server, user, m -> threadId.equals(StandInServer.str(m, "thread-id")))
                .isEmpty()) {
            return server.reply(req, "Common-Response", StandInServer.failure("Unknown thread"));
        }
        JsonArray archives = server.list("message-archives");
        for (int i = archives.size() - 1; i >= 0; i--) {
            JsonObject a = archives.get(i).getAsJsonObject();
            if (same(StandInServer.str(a, "user-name"), user) && threadId.equals(StandInServer.str(a, "thread-id"))) {
                archives.remove(i);
            }
        }
        if ("1".equals(StandInServer.str(body, "archived"))) {
            JsonObject a = new JsonObject();
            a.addProperty("user-name", user);
            a.addProperty("thread-id", threadId);
            archives.add(a);
        }
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    // ---- templates ----

    private static JsonObject template(StandInServer server, String user, String templateId) {
        for (JsonElement e : server.list("message-templates")) {
            JsonObject t = e.getAsJsonObject();
            if (same(StandInServer.str(t, "user-name"), user) && templateId != null
                    && templateId.equals(StandInServer.str(t, "template-id"))) {
                return t;
            }
        }
        return null;
    }

    /** get_templates: the user's templates, the latest used first. */
    private static JsonObject getTemplates(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : server.list("message-templates")) {
            if (same(StandInServer.str(e.getAsJsonObject(), "user-name"), user)) {
                mine.add(e.getAsJsonObject());
            }
        }
        mine.sort(Comparator.comparingLong((JsonObject t) -> t.has("last-used") ? t.get("last-used").getAsLong() : 0)
                .reversed());
        JsonArray list = new JsonArray();
        for (JsonObject t : mine) {
            JsonObject out = new JsonObject();
            out.addProperty("template-id", StandInServer.str(t, "template-id"));
            out.addProperty("template-text", StandInServer.str(t, "template-text"));
            list.add(out);
        }
        return server.reply(req, "get_templates_response", bodyWith("templates-list", list));
    }

    private static JsonObject addTemplate(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject body = bodyOf(req);
        String id = StandInServer.str(body, "template-id");
        String text = StandInServer.str(body, "template-text");
        if (id == null || id.isEmpty() || text == null || text.trim().isEmpty()) {
            return server.reply(req, "Common-Response", StandInServer.failure("Template text is empty"));
        }
        JsonObject t = template(server, user, id);
        if (t == null) {
            t = new JsonObject();
            t.addProperty("user-name", user);
            t.addProperty("template-id", id);
            server.list("message-templates").add(t);
        }
        t.addProperty("template-text", text);
        t.addProperty("last-used", System.currentTimeMillis());
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    private static JsonObject deleteTemplate(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject t = template(server, user, StandInServer.str(bodyOf(req), "template-id"));
        if (t == null) {
            return server.reply(req, "Common-Response", StandInServer.failure("Template not found"));
        }
        server.list("message-templates").remove(t);
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    private static JsonObject templateUsed(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonObject t = template(server, user, StandInServer.str(bodyOf(req), "template-id"));
        if (t == null) {
            return server.reply(req, "Common-Response", StandInServer.failure("Template not found"));
        }
        t.addProperty("last-used", System.currentTimeMillis());
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    // ---- policy groups ----

    /** group-list-with-details-request: the policy groups the user belongs to. */
    private static JsonObject groupList(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return timeout(req, server);
        }
        JsonArray groups = new JsonArray();
        for (JsonElement e : server.list("policy-groups")) {
            JsonObject g = e.getAsJsonObject();
            for (JsonElement u : g.getAsJsonArray("group-users")) {
                if (same(StandInServer.str(u.getAsJsonObject(), "user-name"), user)) {
                    groups.add(g);
                    break;
                }
            }
        }
        return server.reply(req, "group-list-with-details-response", bodyWith("group-list", groups));
    }
}
