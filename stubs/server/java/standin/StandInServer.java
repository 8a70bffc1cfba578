/*
 * Stand-in for the app's own backend (provisioning, the MCF JSON server, OTP, the meetings XML API,
 * file upload and download), which can't be had: a small working server on the JDK's HTTP server.
 * It keeps its data in memory, loaded from stubs/server/data.json, so that what one request stores
 * the next one returns. It issues no licence.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Answers one message-type of the JSON envelope; returns the reply envelope. */
    public interface JsonHandler {
        JsonObject handle(JsonObject request, StandInServer server) throws Exception;
    }

    /** Answers one path (prefix) with raw bytes: meetings XML, OTP, files. */
    public interface RawHandler {
        Reply handle(String method, String path, Map<String, String> query, byte[] body, StandInServer server) throws Exception;
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(int status, String contentType, String body) {
            return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The 9 characters the app strips before the JSON of a reply. */
    public static final String PREFIX = "STANDIN::";
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    public final JsonObject data;
    /** session id -> user name */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** stored files: name -> bytes */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** stored file name -> the query of its upload */
    public final Map<String, Map<String, String>> uploads = new ConcurrentHashMap<>();

    private final Map<String, JsonHandler> jsonHandlers = new ConcurrentHashMap<>();
    private final Map<String, RawHandler> routes = new LinkedHashMap<>();
    private HttpServer http;

    public StandInServer(JsonObject data) {
        this.data = data;
        Apis.registerAll(this);
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    public static StandInServer start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        StandInServer server = new StandInServer(data);
        server.listen(port);
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on " + server.baseUrl());
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        MeetingsApi.stop(this);
        if (http != null) {
            http.stop(0);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the base of every URL the configuration list hands out. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The provisioning URL that the app's fixed provisioning addresses are sent to. */
    public String provisioningUrl() {
        return baseUrl() + "/commonprov/Device";
    }

    public void on(String messageType, JsonHandler handler) {
        jsonHandlers.put(messageType, handler);
    }

    public void route(String pathPrefix, RawHandler handler) {
        synchronized (routes) {
            routes.put(pathPrefix, handler);
        }
    }

    // ---- the JSON envelope ----

    /** A reply envelope of the given message-type around the given body. */
    public JsonObject reply(JsonObject request, String messageType, JsonObject body) {
        JsonObject env = new JsonObject();
        env.addProperty("message-type", messageType);
        env.addProperty("message-ver", "1.0");
        env.addProperty("message-id", request != null && request.has("message-id") ? request.get("message-id").getAsString() : "" + System.currentTimeMillis());
        env.addProperty("message-timestamp", "" + System.currentTimeMillis());
        env.add("message-body", body);
        return env;
    }

    /** A body with status success. */
    public static JsonObject success() {
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        return body;
    }

    /** A body with status failure and its reason. */
    public static JsonObject failure(String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "failure");
        body.addProperty("status-reason", reason);
        return body;
    }

    public static JsonObject body(JsonObject request) {
        JsonElement b = request.get("message-body");
        return b != null && b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The user name of the session the request carries, or its message-from. */
    public String userOf(JsonObject request) {
        String sid = str(request, "session-id");
        String user = sid == null ? null : sessions.get(sid);
        return user != null ? user : str(request, "message-from");
    }

    public JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    public JsonObject find(String listName, String key, String value) {
        for (JsonElement e : list(listName)) {
            if (e.isJsonObject() && value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/commonprov/Device")) {
                reply = provisioning(parseEnvelope(body));
            } else if (path.equals("/mcf") && "GET".equals(ex.getRequestMethod())) {
                reply = Reply.text(200, "text/plain", "OK");
            } else if (path.equals("/mcf")) {
                reply = dispatch(parseEnvelope(body));
            } else if (path.startsWith("/mcf/") && path.toLowerCase().startsWith("/mcf/upload")) {
                reply = upload(query, body);
            } else if (path.startsWith("/mcf/") && path.toLowerCase().startsWith("/mcf/download")) {
                reply = download(query);
            } else {
                reply = null;
                RawHandler handler = null;
                synchronized (routes) {
                    for (Map.Entry<String, RawHandler> r : routes.entrySet()) {
                        if (path.startsWith(r.getKey())) {
                            handler = r.getValue();
                        }
                    }
                }
                if (handler != null) {
                    reply = handler.handle(ex.getRequestMethod(), path, query, body, this);
                }
                if (reply == null) {
                    reply = Reply.text(404, "text/plain", "not found: " + path);
                }
            }
        } catch (Exception e) {
            reply = Reply.text(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(JsonObject request) throws Exception {
        String type = str(request, "message-type");
        JsonHandler handler = type == null ? null : jsonHandlers.get(type);
        JsonObject env = handler != null ? handler.handle(request, this)
                : reply(request, "Common-Response", failure("unknown message-type " + type));
        return Reply.text(200, "text/plain", PREFIX + new Gson().toJson(env));
    }

    /** A file upload: the raw body is stored; the reply is the stored file name. */
    private Reply upload(Map<String, String> query, byte[] body) {
        String name = query.get("fileName");
        if (name == null || name.isEmpty()) {
            name = "file" + (files.size() + 1) + "_" + System.currentTimeMillis();
        } else if (query.containsKey("fileExtension")) {
            name = name + "." + query.get("fileExtension");
        }
        files.put(name, body);
        uploads.put(name, query);
        return Reply.text(200, "text/plain", name);
    }

    /** A file download by fileName (or filename); 404 when nothing is stored under it. */
    private Reply download(Map<String, String> query) {
        String name = query.containsKey("fileName") ? query.get("fileName") : query.get("filename");
        byte[] file = name == null ? null : files.get(name);
        return file == null ? Reply.text(404, "text/plain", "no file " + name) : new Reply(200, "application/octet-stream", file);
    }

    /** configuration-list-response: the hospital of the domain, its URLs pointing at this server. */
    private Reply provisioning(JsonObject request) {
        String domain = str(body(request), "domain");
        JsonObject hospital = find("hospitals", "domain", domain);
        JsonObject body = new JsonObject();
        JsonArray list = new JsonArray();
        if (hospital != null) {
            JsonObject entry = new JsonObject();
            for (Map.Entry<String, JsonElement> e : hospital.getAsJsonObject("configuration").entrySet()) {
                entry.addProperty(e.getKey(), e.getValue().getAsString().replace("${base}", baseUrl())
                        .replace("${hostport}", "127.0.0.1:" + port()));
            }
            list.add(entry);
            body.addProperty("status", "success");
        } else {
            body.addProperty("status", "failure");
            body.addProperty("status-reason", "Invalid domain");
        }
        body.add("configuration-list", list);
        return Reply.text(200, "text/plain", PREFIX + new Gson().toJson(reply(request, "configuration-list-response", body)));
    }

    /** The JSON of a form body jsonRequest=..., or of a raw JSON body. */
    public static JsonObject parseEnvelope(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) {
            String json = parseForm(text).get("jsonRequest");
            text = json == null ? "{}" : json;
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    public static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
