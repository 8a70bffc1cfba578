/*
 * Binds four JSON message types and one HTTP route on the given server. Each JSON handler first
 * maps the session-id to a user and answers session-timeout-response when there is none. The
 * handlers then read or change the server's named lists in place, so a notification, answer,
 * stored message or seen flag shows up in later replies. The chat route reads an XML body and
 * answers with XML, giving null for any other path under it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The stand-in server's answers for calls and SIP chat (call logs, call notifications, chat history).
 * Call logs live in data "call-logs", one record per call of its "owner" with the other party in
 * "caller-no" (call-type 0 missed, 1 dialed, 2 received; seen-status 0 until acknowledged); the
 * other party's details come from "users". Call-start notifications are kept in
 * "call-notifications", a woken callee's answers to its dialler in "sip-register-answers". The
 * chat server's history is "chat-messages" (from, to, content, timestamp, type), answered per
 * user pair as XML; the SIP MESSAGEs the amsip engine stand-in passes on are added to it.
 */
final class CallsApi {

    private CallsApi() {
    }

    static void register(StandInServer server) {
        server.on("get-call-logs-thread", CallsApi::callLogThreads);
        server.on("get-call-logs-thread-detail", CallsApi::callLogThreadDetail);
        server.on("notify-call-start-request", CallsApi::notifyCallStart);
        server.on("send-sip-register-response", CallsApi::sipRegisterAnswer);
        server.route("/CIM/cim/service/", CallsApi::chat);
    }

    // ---- helpers ----

    private static String plain(String id) {
        return id == null || !id.contains("@") ? id : id.substring(0, id.indexOf('@'));
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && plain(a).equalsIgnoreCase(plain(b));
    }

    private static long longOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) {
            return -1;
        }
        return e.getAsLong();
    }

    private static String domain(StandInServer server) {
        JsonArray hospitals = server.list("hospitals");
        return hospitals.size() == 0 ? "" : StandInServer.str(hospitals.get(0).getAsJsonObject(), "domain");
    }

    /** A known user as the app names users (user@domain, as the address book does); others as they are. */
    private static String appId(StandInServer server, String name) {
        JsonObject user = server.find("users", "user-name", plain(name));
        return user == null ? name : orEmpty(user, "user-name") + "@" + domain(server);
    }

    private static String orEmpty(JsonObject o, String key) {
        String value = o == null ? null : StandInServer.str(o, key);
        return value == null ? "" : value;
    }

    // ---- call logs ----

    /** The user's calls, newest first, within the body's beforeThisDate / afterThisDate. */
    private static List<JsonObject> callsOf(StandInServer server, String user, JsonObject body) {
        long before = longOf(body, "beforeThisDate");
        long after = longOf(body, "afterThisDate");
        List<JsonObject> calls = new ArrayList<>();
        for (JsonElement e : server.list("call-logs")) {
            JsonObject call = e.getAsJsonObject();
            long time = call.get("call-time").getAsLong();
            if (same(StandInServer.str(call, "owner"), user) && (before <= 0 || time < before) && (after <= 0 || time > after)) {
                calls.add(call);
            }
        }
        calls.sort(Comparator.comparingLong((JsonObject c) -> c.get("call-time").getAsLong()).reversed());
        return calls;
    }

    /** The page of the list that firstIndex (from 0) and count ask for; all when they are absent. */
    private static List<JsonObject> page(List<JsonObject> calls, JsonObject body) {
        long first = Math.max(0, longOf(body, "firstIndex"));
        long count = longOf(body, "count");
        int from = (int) Math.min(first, calls.size());
        int to = count < 0 ? calls.size() : (int) Math.min(calls.size(), from + count);
        return calls.subList(from, to);
    }

    /** A call as the app reads it: the call and the other party's details. */
    private static JsonObject callEntry(StandInServer server, JsonObject call) {
        String other = StandInServer.str(call, "caller-no");
        JsonObject user = server.find("users", "user-name", plain(other));
        JsonObject entry = new JsonObject();
        String id = appId(server, other);
        entry.addProperty("username", user == null ? "" : id);
        entry.addProperty("caller-no", id);
        String name = user == null ? other : (orEmpty(user, "first-name") + " " + orEmpty(user, "last-name")).trim();
        entry.addProperty("display-name", name);
        for (String key : new String[]{"title", "first-name", "last-name", "practice", "department", "location", "role", "phone-number"}) {
            entry.addProperty(key, orEmpty(user, key));
        }
        JsonArray hospitals = server.list("hospitals");
        entry.addProperty("hospital-name", hospitals.size() == 0 ? ""
                : orEmpty(hospitals.get(0).getAsJsonObject().getAsJsonObject("configuration"), "hospital-name"));
        for (String key : new String[]{"call-id", "call-type", "call-time", "call-duration", "seen-status"}) {
            entry.add(key, call.get(key));
        }
        entry.addProperty("last-active-time", call.get("call-time").getAsLong());
        return entry;
    }

    private static JsonObject callsReply(StandInServer server, JsonObject req, String type, List<JsonObject> calls) {
        JsonArray list = new JsonArray();
        for (JsonObject call : calls) {
            list.add(callEntry(server, call));
        }
        JsonObject body = StandInServer.success();
        body.add("call", list);
        return server.reply(req, type, body);
    }

    private static String sessionUser(JsonObject req, StandInServer server) {
        String sid = StandInServer.str(req, "session-id");
        return sid == null ? null : server.sessions.get(sid);
    }

    /** get-call-logs-thread: the latest call with each other party, newest first. */
    private static JsonObject callLogThreads(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return server.reply(req, "session-timeout-response", StandInServer.failure("Session expired"));
        }
        JsonObject body = StandInServer.body(req);
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject call : callsOf(server, user, body)) {
            latest.putIfAbsent(plain(StandInServer.str(call, "caller-no")).toLowerCase(), call);
        }
        return callsReply(server, req, "get-call-logs-thread-response", page(new ArrayList<>(latest.values()), body));
    }

    /** get-call-logs-thread-detail: the calls with contacted-username, newest first. */
    private static JsonObject callLogThreadDetail(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return server.reply(req, "session-timeout-response", StandInServer.failure("Session expired"));
        }
        JsonObject body = StandInServer.body(req);
        String other = StandInServer.str(body, "contacted-username");
        List<JsonObject> calls = new ArrayList<>();
        for (JsonObject call : callsOf(server, user, body)) {
            if (same(StandInServer.str(call, "caller-no"), other)) {
                calls.add(call);
            }
        }
        return callsReply(server, req, "get-call-logs-response", page(calls, body));
    }

    /**
     * acknowledge-message of type missed_call_acknowledge (dispatched from MessagingApi's
     * acknowledge-message): the user's missed calls in acknowledge_Data.call_ids are seen.
     */
    static JsonObject acknowledgeMissedCalls(JsonObject req, StandInServer server, String user) {
        JsonElement data = StandInServer.body(req).get("acknowledge_Data");
        Set<String> ids = new HashSet<>();
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("call_ids")) {
            for (JsonElement id : data.getAsJsonObject().getAsJsonArray("call_ids")) {
                ids.add(id.getAsString());
            }
        }
        for (JsonElement e : server.list("call-logs")) {
            JsonObject call = e.getAsJsonObject();
            if (same(StandInServer.str(call, "owner"), user) && ids.contains(StandInServer.str(call, "call-id"))
                    && call.get("call-type").getAsInt() == 0) {
                call.addProperty("seen-status", 1);
            }
        }
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    /** notify-call-start-request: the caller asks to wake the recipients' devices for a call. */
    private static JsonObject notifyCallStart(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return server.reply(req, "session-timeout-response", StandInServer.failure("Session expired"));
        }
        JsonObject body = StandInServer.body(req);
        JsonElement recipients = body.get("recipients");
        if (recipients == null || !recipients.isJsonArray() || recipients.getAsJsonArray().size() == 0) {
            return server.reply(req, "Common-Response", StandInServer.failure("No recipients"));
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("from", user);
        notification.addProperty("action-on-behalf", StandInServer.str(body, "action-on-behalf"));
        notification.add("recipients", recipients);
        notification.addProperty("time", System.currentTimeMillis());
        server.list("call-notifications").add(notification);
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    /**
     * send-sip-register-response: the callee woken by push tells its dialler whether it registered
     * with the SIP server (receiver-info.receiver-sip-status "1" or "0").
     */
    private static JsonObject sipRegisterAnswer(JsonObject req, StandInServer server) {
        String user = sessionUser(req, server);
        if (user == null) {
            return server.reply(req, "session-timeout-response", StandInServer.failure("Session expired"));
        }
        JsonObject body = StandInServer.body(req);
        JsonElement info = body.get("receiver-info");
        JsonObject answer = new JsonObject();
        answer.addProperty("from", user);
        answer.addProperty("dialler", StandInServer.str(body, "dialler"));
        answer.addProperty("receiver-sip-status", info != null && info.isJsonObject()
                ? StandInServer.str(info.getAsJsonObject(), "receiver-sip-status") : null);
        server.list("sip-register-answers").add(answer);
        return server.reply(req, "Common-Response", StandInServer.success());
    }

    // ---- SIP chat history (XML) ----

    private static String tag(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One message as the user sees it: sent by the user it is delivered, otherwise received. */
    private static String messageXml(String element, JsonObject m, String user, String buddy) {
        String direction = same(StandInServer.str(m, "from"), user) ? "DELIVERED_MESSAGE" : "RECEIVED_MESSAGE";
        return "<" + element + ">" + (buddy == null ? "" : "<Buddy>" + xml(buddy) + "</Buddy>")
                + "<Content>" + xml(StandInServer.str(m, "content")) + "</Content>"
                + "<Timestamp>" + m.get("timestamp").getAsLong() + "</Timestamp>"
                + "<Type>" + xml(m.has("type") ? StandInServer.str(m, "type") : "text") + "</Type>"
                + "<Direction>" + direction + "</Direction></" + element + ">";
    }

    /**
     * POST v2/userChatHistory (Username, Buddy): the pair's messages, oldest first.
     * POST v1/latestUserChat (Username): the latest message with each chat partner.
     * POST v1/storeMessage (From, To: SIP addresses; Content): a MESSAGE that passed, kept from now on.
     */
    private static StandInServer.Reply chat(String method, String path, Map<String, String> query, byte[] body,
                                            StandInServer server) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        if (path.endsWith("/storeMessage")) {
            JsonObject m = new JsonObject();
            m.addProperty("from", tag(doc, "From").replaceAll("^.*sip:|@.*$", ""));
            m.addProperty("to", tag(doc, "To").replaceAll("^.*sip:|@.*$", ""));
            m.addProperty("content", tag(doc, "Content"));
            m.addProperty("timestamp", System.currentTimeMillis());
            m.addProperty("type", "text");
            server.list("chat-messages").add(m);
            return StandInServer.Reply.text(200, "text/xml", "<StoreMessageResponse/>");
        }
        String user = tag(doc, "Username");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : server.list("chat-messages")) {
            JsonObject m = e.getAsJsonObject();
            if (same(StandInServer.str(m, "from"), user) || same(StandInServer.str(m, "to"), user)) {
                mine.add(m);
            }
        }
        mine.sort(Comparator.comparingLong(m -> m.get("timestamp").getAsLong()));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (path.endsWith("/userChatHistory")) {
            String buddy = tag(doc, "Buddy");
            out.append("<UserChatHistoryResponse>");
            for (JsonObject m : mine) {
                if (same(StandInServer.str(m, "from"), buddy) || same(StandInServer.str(m, "to"), buddy)) {
                    out.append(messageXml("Message", m, user, null));
                }
            }
            out.append("</UserChatHistoryResponse>");
        } else if (path.endsWith("/latestUserChat")) {
            Map<String, JsonObject> latest = new LinkedHashMap<>();
            for (JsonObject m : mine) {
                String buddy = appId(server, same(StandInServer.str(m, "from"), user) ? StandInServer.str(m, "to") : StandInServer.str(m, "from"));
                latest.remove(buddy);
                latest.put(buddy, m);
            }
            out.append("<LatestUserChatResponse>");
            for (Map.Entry<String, JsonObject> e : latest.entrySet()) {
                out.append(messageXml("LatestMessage", e.getValue(), user, e.getKey()));
            }
            out.append("</LatestUserChatResponse>");
        } else {
            return null;
        }
        return StandInServer.Reply.text(200, "text/xml", out.toString());
    }
}
