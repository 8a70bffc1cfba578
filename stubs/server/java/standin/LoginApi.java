package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The stand-in server's answers for onboarding and sign-in (authentication, user configuration, OTP,
 * passwords, PIN, session). State kept in data: "logins" (one per signed-in device: user-name,
 * device-id, device-name, session-id), "sign-ins" (every sign-in: the same with its time; a sign-in's
 * reply names the user's previous one), "agreements" (users who must accept the agreement first),
 * "password-change-required" / "passcode-change-required" (user names), "wiped-devices" (the
 * devices that acknowledged a remote wipe),
 * "security-questions" and "security-answers", "user-configuration" (the settings every user gets,
 * each naming its array in "parameter-type") with "user-settings" (a user's own values),
 * "otps" (one-time passwords sent, by purpose) and "sign-ups" (registrations waiting for their OTP).
 * The licence array stays empty.
 */
final class LoginApi {

    /** The failure text the app recognises as "accept the agreement first". */
    static final String AGREEMENT_REASON = "Please accept the user agreement to continue.";
    private static final String[] CONFIG_ARRAYS = {"user-read-only", "hidden-parameter", "server-only-parameter",
            "user-editable", "license-parameter"};
    private static final Random RANDOM = new Random();

    private LoginApi() {
    }

    static void register(StandInServer server) {
        server.on("authentication", LoginApi::authenticate);
        server.on("logout", (req, s) -> {
            String session = StandInServer.str(req, "session-id");
            endLogin(s, session);
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("heart-beat-message-request", (req, s) -> {
            String session = StandInServer.str(req, "session-id");
            if (session == null || !s.sessions.containsKey(session)) {
                return s.reply(req, "session-timeout-response", StandInServer.failure("Session expired"));
            }
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("remote-data-wipe-ack", (req, s) -> {
            String device = StandInServer.str(StandInServer.body(req), "device-id");
            JsonObject wipe = new JsonObject();
            wipe.addProperty("user-name", StandInServer.str(req, "message-from"));
            wipe.addProperty("device-id", device);
            s.list("wiped-devices").add(wipe);
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("get-user-configuration-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            JsonObject user = checkPassword(s, StandInServer.str(body, "user-name"), StandInServer.str(body, "password"));
            if (user == null) {
                return s.reply(req, "Common-Response", StandInServer.failure("Invalid user name or password"));
            }
            return s.reply(req, "get-user-configuration-response", userConfiguration(s, StandInServer.str(user, "user-name")));
        });
        server.on("update-user-configuration-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            JsonObject user = checkPassword(s, StandInServer.str(body, "user-name"), StandInServer.str(body, "password"));
            if (user == null) {
                return s.reply(req, "Common-Response", StandInServer.failure("Invalid user name or password"));
            }
            String name = StandInServer.str(user, "user-name");
            for (JsonElement e : body.getAsJsonArray("user-configuration")) {
                String key = StandInServer.str(e.getAsJsonObject(), "setting-key");
                JsonObject setting = s.find("user-configuration", "setting-key", key);
                if (setting == null || !"user-editable".equals(StandInServer.str(setting, "parameter-type"))) {
                    return s.reply(req, "Common-Response", StandInServer.failure("Setting " + key + " cannot be changed"));
                }
            }
            for (JsonElement e : body.getAsJsonArray("user-configuration")) {
                JsonObject change = e.getAsJsonObject();
                JsonObject own = userSetting(s, name, StandInServer.str(change, "setting-key"));
                if (own == null) {
                    own = new JsonObject();
                    own.addProperty("user-name", name);
                    own.addProperty("setting-key", StandInServer.str(change, "setting-key"));
                    s.list("user-settings").add(own);
                }
                own.addProperty("setting-value", StandInServer.str(change, "setting-value"));
            }
            return s.reply(req, "Common-Response", StandInServer.success());
        });

        // -- passwords, security questions, PIN --
        server.on("get-security-question-list-request", (req, s) -> {
            JsonObject reply = StandInServer.success();
            reply.add("security-question-list", s.list("security-questions"));
            return s.reply(req, "get-security-question-list-response", reply);
        });
        server.on("validate-security-question-request", (req, s) -> {
            // The app names the user in security-question; the question itself goes by its id.
            JsonObject body = StandInServer.body(req);
            String user = SettingsApi.plain(StandInServer.str(body, "security-question"));
            JsonObject answer = null;
            for (JsonElement e : s.list("security-answers")) {
                JsonObject a = e.getAsJsonObject();
                if (user != null && user.equalsIgnoreCase(StandInServer.str(a, "user-name"))) {
                    answer = a;
                }
            }
            String given = StandInServer.str(body, "security-answer");
            boolean valid = answer != null
                    && StandInServer.str(answer, "security-question-id").equals(StandInServer.str(body, "security-question-id"))
                    && given != null && given.trim().equalsIgnoreCase(StandInServer.str(answer, "security-answer"));
            if (!valid) {
                return s.reply(req, "validate-security-question-response", StandInServer.failure("Invalid answer"));
            }
            addName(s, "password-resets", StandInServer.str(answer, "user-name"));
            return s.reply(req, "validate-security-question-response", StandInServer.success());
        });
        server.on("Change-Password-Request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            JsonObject user = s.find("users", "user-name", SettingsApi.plain(StandInServer.str(body, "user-name")));
            String name = user == null ? null : StandInServer.str(user, "user-name");
            String oldPassword = StandInServer.str(body, "old-password");
            // The old password, or an answered security question (forgot password), allows it.
            boolean allowed = user != null && (StandInServer.str(user, "password").equals(oldPassword)
                    || hasName(s, "password-resets", name));
            if (!allowed) {
                return s.reply(req, "Change-Password-Response", StandInServer.failure("Old password is incorrect"));
            }
            String newPassword = StandInServer.str(body, "new-password");
            if (newPassword == null || newPassword.length() < 6) {
                return s.reply(req, "Change-Password-Response", StandInServer.failure("The password is too short"));
            }
            if (newPassword.equals(StandInServer.str(user, "password"))) {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "MATCHES_PREV_PASSWORDS");
                return s.reply(req, "Change-Password-Response", reply);
            }
            user.addProperty("password", newPassword);
            removeName(s, "password-resets", name);
            removeName(s, "password-change-required", name);
            String question = StandInServer.str(body, "security-question");
            String answer = StandInServer.str(body, "security-answer");
            if (question != null && !question.isEmpty() && answer != null && !answer.isEmpty()) {
                for (Iterator<JsonElement> it = s.list("security-answers").iterator(); it.hasNext(); ) {
                    if (name.equalsIgnoreCase(StandInServer.str(it.next().getAsJsonObject(), "user-name"))) {
                        it.remove();
                    }
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("user-name", name);
                entry.addProperty("security-question-id", question);
                entry.addProperty("security-answer", answer);
                s.list("security-answers").add(entry);
            }
            return s.reply(req, "Change-Password-Response", StandInServer.success());
        });
        server.on("Change-Passcode-Request", (req, s) -> {
            String session = StandInServer.str(req, "session-id");
            String name = session == null ? null : s.sessions.get(session);
            JsonObject user = s.find("users", "user-name", name);
            if (user == null) {
                return s.reply(req, "session-timeout-response", StandInServer.failure("Session expired"));
            }
            String passcode = StandInServer.str(StandInServer.body(req), "new-passcode");
            if (passcode == null || !passcode.matches("\\d{4}")) {
                return s.reply(req, "Change-Passcode-Response", StandInServer.failure("The PIN must have four digits"));
            }
            if (passcode.equals(StandInServer.str(user, "passcode"))) {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "MATCHES_PREV_PASSWORDS");
                return s.reply(req, "Change-Passcode-Response", reply);
            }
            user.addProperty("passcode", passcode);
            removeName(s, "passcode-change-required", name);
            return s.reply(req, "Change-Passcode-Response", StandInServer.success());
        });

        // -- sign-up --
        server.on("user-sign-up-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            String name = StandInServer.str(body, "user-name");
            if (name == null || name.isEmpty() || s.find("users", "user-name", name) != null) {
                return s.reply(req, "Common-Response", StandInServer.failure("This user id is already taken"));
            }
            JsonObject pending = s.find("sign-ups", "user-name", name);
            if (pending != null) {
                s.list("sign-ups").remove(pending);
            }
            s.list("sign-ups").add(body.deepCopy());
            sendOtp(s, name, "sign-up");
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("resend-sign-up-otp-request", (req, s) -> {
            String name = StandInServer.str(StandInServer.body(req), "user-name");
            if (s.find("sign-ups", "user-name", name) == null) {
                return s.reply(req, "Common-Response", StandInServer.failure("No sign-up for this user id"));
            }
            sendOtp(s, name, "sign-up");
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("validate-sign-up-otp-request", (req, s) -> {
            JsonObject body = StandInServer.body(req);
            String name = StandInServer.str(body, "user-name");
            JsonObject pending = s.find("sign-ups", "user-name", name);
            if (pending == null || !takeOtp(s, name, "sign-up", StandInServer.str(body, "otp"))) {
                return s.reply(req, "Common-Response", StandInServer.failure("Invalid OTP"));
            }
            s.list("sign-ups").remove(pending);
            JsonObject user = new JsonObject();
            for (String key : new String[]{"user-name", "first-name", "last-name", "email", "phone-number", "address",
                    "city", "state", "country", "zip-code", "dob"}) {
                user.addProperty(key, StandInServer.str(pending, key));
            }
            // The new user signs in with a temporary password sent by e-mail, then sets an own one.
            user.addProperty("password", "Tmp#" + (100000 + RANDOM.nextInt(900000)));
            user.addProperty("current-mc-status", 1);
            s.list("users").add(user);
            addName(s, "password-change-required", name);
            return s.reply(req, "Common-Response", StandInServer.success());
        });

        // -- the OTP server: plain JSON, no prefix --
        server.route("/otp/generateOTP", (method, path, query, raw, s) -> {
            JsonObject params = otpParams(raw);
            JsonObject user = checkPassword(s, StandInServer.str(params, "userName"), StandInServer.str(params, "password"));
            if (user == null) {
                return otpReply("401", "Invalid user name or password");
            }
            sendOtp(s, StandInServer.str(user, "user-name"), "login");
            return otpReply("200", "OTP sent");
        });
        server.route("/otp/validateOTP", (method, path, query, raw, s) -> {
            JsonObject params = otpParams(raw);
            JsonObject user = s.find("users", "user-name", StandInServer.str(params, "userName"));
            if (user == null || !takeOtp(s, StandInServer.str(user, "user-name"), "login", StandInServer.str(params, "otp"))) {
                return otpReply("401", "Invalid OTP");
            }
            return otpReply("200", "OTP valid");
        });

        // -- the hospital's logo for the sign-in screen --
        server.route("/mcf/LogoDownloadServlet", (method, path, query, raw, s) -> {
            JsonObject hospital = null;
            for (JsonElement e : s.list("hospitals")) {
                JsonObject config = e.getAsJsonObject().getAsJsonObject("configuration");
                if (config != null && String.valueOf(query.get("accountNo")).equals(StandInServer.str(config, "account-no"))) {
                    hospital = config;
                }
            }
            if (hospital == null) {
                return StandInServer.Reply.text(404, "text/plain", "no logo");
            }
            return new StandInServer.Reply(200, "image/png", logo(StandInServer.str(hospital, "hospital-name")));
        });
    }

    private static JsonObject authenticate(JsonObject req, StandInServer s) {
        JsonObject body = StandInServer.body(req);
        String name = StandInServer.str(body, "user-name");
        JsonObject user = checkPassword(s, name, StandInServer.str(body, "password"));
        if (user == null) {
            return s.reply(req, "authentication-response", failure("Invalid user name or password"));
        }
        name = StandInServer.str(user, "user-name");
        JsonObject agreement = s.find("agreements", "user-name", name);
        if (agreement != null) {
            if (intOf(body, "agreement-status") != 1) {
                JsonObject reply = failure(AGREEMENT_REASON);
                reply.addProperty("agreement-url", encode(StandInServer.str(agreement, "agreement-url")
                        .replace("${base}", s.baseUrl())));
                return s.reply(req, "authentication-response", reply);
            }
            s.list("agreements").remove(agreement);
        }
        String device = StandInServer.str(body, "device-id");
        for (JsonObject other : loginsOf(s, name)) {
            if (String.valueOf(device).equals(StandInServer.str(other, "device-id"))) {
                endLogin(s, StandInServer.str(other, "session-id"));
            } else if (intOf(body, "forced-login") == 1) {
                // The other device is signed out (its push tells it so).
                endLogin(s, StandInServer.str(other, "session-id"));
            } else {
                JsonObject reply = failure("You are signed in on " + StandInServer.str(other, "device-name")
                        + ". Sign in here and sign out there?");
                reply.addProperty("login-option", "1");
                return s.reply(req, "authentication-response", reply);
            }
        }
        String session = "S-" + name + "-" + System.nanoTime();
        s.sessions.put(session, name);
        JsonObject login = new JsonObject();
        login.addProperty("user-name", name);
        login.addProperty("device-id", device);
        login.addProperty("device-name", StandInServer.str(body, "device-name"));
        login.addProperty("session-id", session);
        s.list("logins").add(login);
        JsonObject previous = null;
        for (JsonElement e : s.list("sign-ins")) {
            if (name.equals(StandInServer.str(e.getAsJsonObject(), "user-name"))) {
                previous = e.getAsJsonObject();
            }
        }
        JsonObject signIn = login.deepCopy();
        signIn.addProperty("time", System.currentTimeMillis());
        s.list("sign-ins").add(signIn);

        JsonObject reply = StandInServer.success();
        for (String key : new String[]{"user-name", "first-name", "last-name", "title", "department", "practice", "role",
                "location", "phone-number", "passcode", "broadcast-enabled", "promo-message", "patient-link"}) {
            if (user.has(key)) {
                reply.add(key, user.get(key));
            }
        }
        reply.addProperty("current-mc-status", SettingsApi.statusWord(
                user.has("current-mc-status") ? user.get("current-mc-status").getAsInt() : 1));
        reply.addProperty("session_id", session);
        reply.addProperty("change-password-required", hasName(s, "password-change-required", name) ? 1 : 0);
        reply.addProperty("change-passcode-required", hasName(s, "passcode-change-required", name) ? 1 : 0);
        reply.addProperty("screen-capture", 1);
        reply.addProperty("shift-leader", hasName(s, "shift-leaders", name) ? 1 : 0);
        if (previous != null) {
            reply.addProperty("last-login-time", previous.get("time").getAsLong());
            reply.addProperty("last-logged-device", encode(StandInServer.str(previous, "device-name")));
        }
        return s.reply(req, "authentication-response", reply);
    }

    /** The five arrays of the user configuration: the common settings with the user's own values. */
    private static JsonObject userConfiguration(StandInServer s, String name) {
        JsonObject reply = StandInServer.success();
        for (String array : CONFIG_ARRAYS) {
            reply.add(array, new JsonArray());
        }
        for (JsonElement e : s.list("user-configuration")) {
            JsonObject setting = e.getAsJsonObject();
            String array = StandInServer.str(setting, "parameter-type");
            if ("license-parameter".equals(array) || !reply.has(array)) {
                continue;
            }
            JsonObject entry = setting.deepCopy();
            entry.remove("parameter-type");
            JsonObject own = userSetting(s, name, StandInServer.str(setting, "setting-key"));
            if (own != null) {
                entry.add("setting-value", own.get("setting-value"));
            }
            reply.getAsJsonArray(array).add(entry);
        }
        return reply;
    }

    private static JsonObject userSetting(StandInServer s, String name, String key) {
        for (JsonElement e : s.list("user-settings")) {
            JsonObject own = e.getAsJsonObject();
            if (name.equalsIgnoreCase(StandInServer.str(own, "user-name")) && key.equals(StandInServer.str(own, "setting-key"))) {
                return own;
            }
        }
        return null;
    }

    private static JsonObject checkPassword(StandInServer s, String name, String password) {
        JsonObject user = s.find("users", "user-name", name);
        return user != null && password != null && password.equals(StandInServer.str(user, "password")) ? user : null;
    }

    private static List<JsonObject> loginsOf(StandInServer s, String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.list("logins")) {
            if (name.equalsIgnoreCase(StandInServer.str(e.getAsJsonObject(), "user-name"))) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private static void endLogin(StandInServer s, String session) {
        if (session == null) {
            return;
        }
        s.sessions.remove(session);
        JsonObject login = s.find("logins", "session-id", session);
        if (login != null) {
            s.list("logins").remove(login);
        }
    }

    /** A new one-time password for the user, kept where the user would read it (SMS / e-mail). */
    private static void sendOtp(StandInServer s, String name, String purpose) {
        for (Iterator<JsonElement> it = s.list("otps").iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (name.equalsIgnoreCase(StandInServer.str(o, "user-name")) && purpose.equals(StandInServer.str(o, "purpose"))) {
                it.remove();
            }
        }
        JsonObject otp = new JsonObject();
        otp.addProperty("user-name", name);
        otp.addProperty("purpose", purpose);
        otp.addProperty("otp", String.valueOf(100000 + RANDOM.nextInt(900000)));
        s.list("otps").add(otp);
    }

    /** True, and the password used up, when it is the one last sent to the user for this purpose. */
    private static boolean takeOtp(StandInServer s, String name, String purpose, String given) {
        for (Iterator<JsonElement> it = s.list("otps").iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (name.equalsIgnoreCase(StandInServer.str(o, "user-name")) && purpose.equals(StandInServer.str(o, "purpose"))
                    && StandInServer.str(o, "otp").equals(given)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static JsonObject otpParams(byte[] raw) {
        JsonElement params = StandInServer.parseEnvelope(raw).get("messageParams");
        return params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject();
    }

    private static StandInServer.Reply otpReply(String code, String description) {
        JsonObject params = new JsonObject();
        params.addProperty("responseCode", code);
        params.addProperty("description", description);
        JsonObject reply = new JsonObject();
        reply.addProperty("messageType", "otp-response");
        reply.add("messageParams", params);
        return StandInServer.Reply.text(200, "application/json", reply.toString());
    }

    private static JsonObject failure(String reason) {
        return StandInServer.failure(encode(reason));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static boolean hasName(StandInServer s, String list, String name) {
        for (JsonElement e : s.list(list)) {
            if (e.getAsString().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static void addName(StandInServer s, String list, String name) {
        if (!hasName(s, list, name)) {
            s.list(list).add(new JsonPrimitive(name));
        }
    }

    private static void removeName(StandInServer s, String list, String name) {
        for (Iterator<JsonElement> it = s.list(list).iterator(); it.hasNext(); ) {
            if (it.next().getAsString().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /** The hospital's logo: a square in a colour of its own name. */
    private static byte[] logo(String hospitalName) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(hospitalName.hashCode() & 0x7F7F7F));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillRect(24, 40, 48, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
