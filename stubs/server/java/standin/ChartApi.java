/*
 * register first puts a 16×16 one-colour PNG into server.files under each seeded imaging
 * image-file and cold-feed file-name, and then binds the handlers. Most chart handlers go through
 * chart. It finds the patient by patient-id, then patientId, then MRN, and replies with a failure
 * when no patient is found. Otherwise it copies the patientInfo fields into the body and lets a
 * Filler add its section. perPatient and table create empty entries in s.data the first time they
 * are read, so merely reading a patient's chart can add empty records.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in server's answers for the patient chart: patient detail, favourite/flag, avatar,
 * lab results, vitals (and the monitor's), medications, clinical notes, imaging, microbiology,
 * monitor notes and the cold feed. Chart records are kept per patient id under the top-level keys
 * patientDetails, labResults, vitals, medications, clinicalNotes, imaging, microbiology,
 * monitorNotes and coldFeed of data.json. Favourites and flags are kept on the patient record as
 * the users who set them (favorite-of, flagged-by).
 */
final class ChartApi {

    private ChartApi() {
    }

    static void register(StandInServer server) {
        // The pictures the seeded imaging reports and cold feeds link to, one small PNG each.
        for (Map.Entry<String, JsonElement> reports : table(server, "imaging").entrySet()) {
            for (JsonElement r : reports.getValue().getAsJsonArray()) {
                String image = StandInServer.str(r.getAsJsonObject(), "image-file");
                if (image != null) {
                    server.files.put(image, png(new Color(90, 140, 200)));
                }
            }
        }
        for (Map.Entry<String, JsonElement> feeds : table(server, "coldFeed").entrySet()) {
            for (JsonElement f : feeds.getValue().getAsJsonArray()) {
                server.files.put(StandInServer.str(f.getAsJsonObject(), "file-name"), png(new Color(200, 120, 90)));
            }
        }

        server.on("patient-detail-request", (req, s) -> {
            JsonObject patient = patientOf(req, s);
            if (patient == null) {
                return s.reply(req, "patient-detail-response", StandInServer.failure("Patient not found"));
            }
            JsonObject detail = patientInfo(s, patient, s.userOf(req));
            JsonObject extra = perPatient(s, "patientDetails", patient).getAsJsonObject();
            for (String key : extra.keySet()) {
                detail.add(key, extra.get(key));
            }
            JsonObject body = StandInServer.success();
            body.add("patient-detail", detail);
            return s.reply(req, "patient-detail-response", body);
        });

        server.on("set-favorite-patient-request", (req, s) -> mark(req, s, "favorite-of",
                "favoriteStatus", "set-favorite-patient-response"));
        server.on("set-flag-patient-request", (req, s) -> mark(req, s, "flagged-by", "flagStatus",
                "set-flag-patient-response"));

        // The avatar file itself is uploaded first (stored by the file route); this request links it.
        server.on("upload-patient-avatar-request", (req, s) -> {
            JsonObject patient = patientOf(req, s);
            String file = StandInServer.str(StandInServer.body(req), "patient-avatar-filename");
            if (patient == null || file == null || !s.files.containsKey(file)) {
                return s.reply(req, "Common-Response", StandInServer.failure("No such patient or file"));
            }
            patient.addProperty("patient-avatar-filename", file);
            patient.addProperty("patient-avatar-last-updated-time", System.currentTimeMillis());
            return s.reply(req, "Common-Response", StandInServer.success());
        });
        server.on("remove-patient-avatar-request", (req, s) -> {
            JsonObject patient = patientOf(req, s);
            if (patient == null) {
                return s.reply(req, "Common-Response", StandInServer.failure("Patient not found"));
            }
            String file = StandInServer.str(patient, "patient-avatar-filename");
            if (file != null) {
                s.files.remove(file);
            }
            patient.remove("patient-avatar-filename");
            patient.addProperty("patient-avatar-last-updated-time", 0);
            return s.reply(req, "Common-Response", StandInServer.success());
        });

        server.on("patient-lab-results-request", (req, s) -> chart(req, s, "patient-lab-results-response",
                (patient, body) -> {
                    JsonArray list = new JsonArray();
                    for (JsonElement e : perPatient(s, "labResults", patient).getAsJsonArray()) {
                        JsonObject result = e.getAsJsonObject();
                        JsonObject item = new JsonObject();
                        item.add("observation-time", result.get("observation-time"));
                        item.add("lab-result-description", result.get("lab-result-description"));
                        list.add(item);
                    }
                    body.add("lab-results-list", list);
                }));
        // The lab result id the app sends is the description of the lab result.
        server.on("patient-lab-results-history-request", (req, s) -> chart(req, s,
                "patient-lab-results-history-response", (patient, body) -> {
                    String id = StandInServer.str(StandInServer.body(req), "lab-result-id");
                    JsonArray list = new JsonArray();
                    for (JsonElement e : perPatient(s, "labResults", patient).getAsJsonArray()) {
                        JsonObject result = e.getAsJsonObject();
                        if (id != null && id.equals(StandInServer.str(result, "lab-result-description"))) {
                            list = result.getAsJsonArray("lab-result-history-list").deepCopy();
                        }
                    }
                    // Each component's observations go newest first: the detail screen shows the first.
                    for (JsonElement component : list) {
                        JsonArray history = component.getAsJsonObject().getAsJsonArray("lab-result-history");
                        List<JsonElement> sorted = new ArrayList<JsonElement>();
                        history.forEach(sorted::add);
                        sorted.sort((a, b) -> Long.compare(b.getAsJsonObject().get("lab-result-component-time").getAsLong(),
                                a.getAsJsonObject().get("lab-result-component-time").getAsLong()));
                        JsonArray newest = new JsonArray();
                        sorted.forEach(newest::add);
                        component.getAsJsonObject().add("lab-result-history", newest);
                    }
                    body.add("lab-result-history-list", list);
                }));

        server.on("patient-vital-request", (req, s) -> chart(req, s, "patient-vital-response",
                (patient, body) -> body.add("vital-sign-list", latestVitals(s, patient))));
        server.on("patient-monitor-request", (req, s) -> chart(req, s, "patient-vital-response",
                (patient, body) -> body.add("vital-sign-list", latestVitals(s, patient))));
        server.on("patient-vital-history-request", (req, s) -> chart(req, s,
                "patient-vital-history-response", (patient, body) -> body.add("vital-sign-history-list",
                        vitalHistory(s, patient))));
        server.on("patient-monitor-history-request", (req, s) -> chart(req, s,
                "patient-vital-history-response", (patient, body) -> body.add("vital-sign-history-list",
                        vitalHistory(s, patient))));

        server.on("patient-medication-request", (req, s) -> chart(req, s, "patient-medication-response",
                (patient, body) -> {
                    JsonObject meds = perPatient(s, "medications", patient).getAsJsonObject();
                    body.add("medication-list", meds.has("medication-list") ? meds.get("medication-list") : new JsonArray());
                    body.add("Allergies", meds.has("Allergies") ? meds.get("Allergies") : new JsonArray());
                }));
        server.on("patient-clinical-notes-request", (req, s) -> chart(req, s,
                "patient-clinical-notes-response", (patient, body) -> body.add("cllinical-notes-list",
                        perPatient(s, "clinicalNotes", patient))));

        server.on("imaging-report-list-request", (req, s) -> chart(req, s, "imaging-report-list-response",
                (patient, body) -> {
                    JsonArray list = new JsonArray();
                    List<String> seen = new ArrayList<String>();
                    for (JsonElement e : perPatient(s, "imaging", patient).getAsJsonArray()) {
                        String procedure = StandInServer.str(e.getAsJsonObject(), "procedure");
                        if (!seen.contains(procedure)) {
                            seen.add(procedure);
                            JsonObject item = new JsonObject();
                            item.addProperty("procedure", procedure);
                            list.add(item);
                        }
                    }
                    body.add("imaging-report-list", list);
                }));
        server.on("imaging-report-group-request", (req, s) -> chart(req, s, "imaging-report-group-response",
                (patient, body) -> {
                    String procedure = StandInServer.str(StandInServer.body(req), "procedure");
                    JsonArray list = new JsonArray();
                    for (JsonElement e : perPatient(s, "imaging", patient).getAsJsonArray()) {
                        if (procedure != null && procedure.equals(StandInServer.str(e.getAsJsonObject(), "procedure"))) {
                            JsonObject report = imagingReport(s, e.getAsJsonObject(), patient);
                            report.add("image-url", report.remove("image"));
                            list.add(report);
                        }
                    }
                    body.add("imaging-report-list", list);
                }));
        server.on("imaging-report-detail-request", (req, s) -> {
            JsonObject patient = patientOf(req, s);
            JsonObject q = StandInServer.body(req);
            JsonObject report = null;
            if (patient != null) {
                for (JsonElement e : perPatient(s, "imaging", patient).getAsJsonArray()) {
                    JsonObject r = e.getAsJsonObject();
                    if (eq(StandInServer.str(q, "order-no"), StandInServer.str(r, "order-no"))
                            && eq(StandInServer.str(q, "order-type"), StandInServer.str(r, "order-type"))) {
                        report = r;
                    }
                }
            }
            if (report == null) {
                return s.reply(req, "imaging-report-detail-response", StandInServer.failure("Report not found"));
            }
            JsonObject body = StandInServer.success();
            addAll(body, patientInfo(s, patient, s.userOf(req)));
            addAll(body, imagingReport(s, report, patient));
            return s.reply(req, "imaging-report-detail-response", body);
        });

        // Sent through Retrofit to the same /mcf address.
        server.on("microbiology-report-request", (req, s) -> chart(req, s, "microbiology-report-response",
                (patient, body) -> {
                    body.addProperty("first-name", StandInServer.str(patient, "first-name"));
                    body.addProperty("last-name", StandInServer.str(patient, "last-name"));
                    body.add("microbiology-report-list", perPatient(s, "microbiology", patient));
                }));

        server.on("get-patient-notes", (req, s) -> {
            JsonObject patient = patientOf(req, s);
            if (patient == null) {
                return s.reply(req, "get-patient-notes-response", StandInServer.failure("Patient not found"));
            }
            JsonObject body = StandInServer.success();
            body.add("notes-list", perPatient(s, "monitorNotes", patient));
            return s.reply(req, "get-patient-notes-response", body);
        });
        server.on("send-patient-notes", (req, s) -> {
            JsonObject patient = patientOf(req, s);
            String text = StandInServer.str(StandInServer.body(req), "notes");
            if (patient == null || text == null || text.trim().isEmpty()) {
                return s.reply(req, "send-patient-notes-response", StandInServer.failure("No patient or note"));
            }
            JsonObject note = new JsonObject();
            note.addProperty("note", text);
            note.addProperty("date-time", System.currentTimeMillis());
            note.addProperty("user-name", s.userOf(req));
            perPatient(s, "monitorNotes", patient).getAsJsonArray().add(note);
            return s.reply(req, "send-patient-notes-response", StandInServer.success());
        });

        // One page of cold feed images, newest first: the patient's own, or (others 1) those of
        // every other patient. start-range is the 1-based position of the first row, end-range
        // the position after the last.
        server.on("get-cold-feed-request", (req, s) -> {
            JsonObject q = StandInServer.body(req);
            String patientId = StandInServer.str(q, "patient-id");
            boolean others = "1".equals(StandInServer.str(q, "others"));
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (Map.Entry<String, JsonElement> e : table(s, "coldFeed").entrySet()) {
                if (e.getKey().equals(patientId) != others) {
                    for (JsonElement feed : e.getValue().getAsJsonArray()) {
                        rows.add(feed.getAsJsonObject());
                    }
                }
            }
            rows.sort((a, b) -> Long.compare(b.get("upload-time").getAsLong(), a.get("upload-time").getAsLong()));
            int start = Math.max(1, q.get("start-range").getAsInt());
            int end = Math.min(rows.size() + 1, q.get("end-range").getAsInt());
            JsonArray page = new JsonArray();
            for (int i = start; i < end; i++) {
                page.add(rows.get(i - 1));
            }
            JsonObject body = StandInServer.success();
            body.add("cold-feed-data", page);
            return s.reply(req, "get-cold-feed-response", body);
        });
        // The image is uploaded first (stored by the file route, with the patient in its address);
        // the request names the stored file.
        server.on("upload-cold-feed-request", (req, s) -> {
            String file = StandInServer.str(StandInServer.body(req), "file-name");
            String patientId = s.uploads.containsKey(file) ? s.uploads.get(file).get("patientId") : null;
            JsonObject patient = patientId == null ? null : s.find("patients", "patient-id", patientId);
            if (patient == null || file == null || !s.files.containsKey(file)) {
                return s.reply(req, "upload-cold-feed-response", StandInServer.failure("No such patient or file"));
            }
            JsonObject feed = new JsonObject();
            feed.addProperty("file-name", file);
            feed.addProperty("upload-time", String.valueOf(System.currentTimeMillis()));
            feed.addProperty("patient-id", patientId);
            feed.addProperty("first-name", StandInServer.str(patient, "first-name") + " "
                    + StandInServer.str(patient, "last-name"));
            feed.addProperty("user-name", s.userOf(req));
            perPatient(s, "coldFeed", patient).getAsJsonArray().add(feed);
            return s.reply(req, "upload-cold-feed-response", StandInServer.success());
        });
    }

    interface Filler {
        void fill(JsonObject patient, JsonObject body) throws Exception;
    }

    /** A chart reply: the patient's fields at the top of the body, then the part the filler adds. */
    private static JsonObject chart(JsonObject req, StandInServer s, String type, Filler filler) throws Exception {
        JsonObject patient = patientOf(req, s);
        if (patient == null) {
            return s.reply(req, type, StandInServer.failure("Patient not found"));
        }
        JsonObject body = StandInServer.success();
        addAll(body, patientInfo(s, patient, s.userOf(req)));
        filler.fill(patient, body);
        return s.reply(req, type, body);
    }

    /** The patient a request names by patient-id (or patientId), else by its MRN. */
    static JsonObject patientOf(JsonObject req, StandInServer s) {
        JsonObject q = StandInServer.body(req);
        String id = StandInServer.str(q, "patient-id");
        if (id == null) {
            id = StandInServer.str(q, "patientId");
        }
        JsonObject patient = s.find("patients", "patient-id", id);
        if (patient == null && StandInServer.str(q, "mrn") != null) {
            patient = s.find("patients", "patient-mrn", StandInServer.str(q, "mrn"));
        }
        return patient;
    }

    /**
     * The patient fields the app reads, with the user's assignment as the lists send it; the name
     * goes as "last,first", as the app splits it.
     */
    static JsonObject patientInfo(StandInServer s, JsonObject patient, String user) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"patient-id", "patient-mrn", "patient-gender", "patient-age",
                "marital-status", "room-location-name", "room-location", "room-id", "bed-id", "confidential"}) {
            String value = StandInServer.str(patient, key);
            info.addProperty(key, value == null ? "" : value);
        }
        info.addProperty("first-name", StandInServer.str(patient, "last-name") + ","
                + StandInServer.str(patient, "first-name"));
        info.addProperty("patient-avatar-last-updated-time", patient.has("patient-avatar-last-updated-time")
                ? patient.get("patient-avatar-last-updated-time").getAsLong() : 0);
        info.addProperty("isFavorite", has(patient, "favorite-of", user) ? 1 : 0);
        info.addProperty("isFlagged", has(patient, "flagged-by", user) ? 1 : 0);
        PatientListApi.addAssignment(s, user, StandInServer.str(patient, "patient-id"), info);
        return info;
    }

    /** Sets (1) or clears (0) the user's favourite or flag on the patient. */
    private static JsonObject mark(JsonObject req, StandInServer s, String listKey, String statusKey, String type) {
        JsonObject patient = patientOf(req, s);
        JsonElement status = StandInServer.body(req).get(statusKey);
        if (patient == null || status == null) {
            return s.reply(req, type, StandInServer.failure("Patient not found"));
        }
        if (!patient.has(listKey)) {
            patient.add(listKey, new JsonArray());
        }
        JsonArray users = patient.getAsJsonArray(listKey);
        String user = s.userOf(req);
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).getAsString().equals(user)) {
                users.remove(i);
            }
        }
        if (status.getAsInt() == 1) {
            users.add(user);
        }
        return s.reply(req, type, StandInServer.success());
    }

    private static boolean has(JsonObject patient, String listKey, String user) {
        if (user == null || !patient.has(listKey)) {
            return false;
        }
        for (JsonElement e : patient.getAsJsonArray(listKey)) {
            if (e.getAsString().equals(user)) {
                return true;
            }
        }
        return false;
    }

    /** The latest observation of each vital. */
    private static JsonArray latestVitals(StandInServer s, JsonObject patient) {
        JsonArray list = new JsonArray();
        for (JsonElement e : perPatient(s, "vitals", patient).getAsJsonArray()) {
            JsonObject vital = e.getAsJsonObject();
            JsonObject last = null;
            for (JsonElement o : vital.getAsJsonArray("vital-history")) {
                if (last == null || o.getAsJsonObject().get("observation-time").getAsLong()
                        > last.get("observation-time").getAsLong()) {
                    last = o.getAsJsonObject();
                }
            }
            if (last != null) {
                JsonObject item = last.deepCopy();
                item.add("vital-name", vital.get("vital-name"));
                item.add("vital-unit", vital.get("vital-unit"));
                item.add("min-threshold", vital.get("min-threshold"));
                item.add("max-threshold", vital.get("max-threshold"));
                list.add(item);
            }
        }
        return list;
    }

    private static JsonArray vitalHistory(StandInServer s, JsonObject patient) {
        JsonArray list = new JsonArray();
        for (JsonElement e : perPatient(s, "vitals", patient).getAsJsonArray()) {
            JsonObject vital = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("vital-name", vital.get("vital-name"));
            item.add("vital-unit", vital.get("vital-unit"));
            item.add("vital-history", vital.get("vital-history"));
            list.add(item);
        }
        return list;
    }

    /** A report as the app reads it, with its image and report links on this server. */
    private static JsonObject imagingReport(StandInServer s, JsonObject stored, JsonObject patient) {
        JsonObject report = stored.deepCopy();
        String image = StandInServer.str(report, "image-file");
        report.remove("image-file");
        String url = image == null ? "" : s.baseUrl() + "/mcf/DownloadReport?fileName=" + image;
        report.addProperty("image", url);
        report.addProperty("report-url", url);
        report.addProperty("patient-id", StandInServer.str(patient, "patient-id"));
        return report;
    }

    /** The record a top-level key keeps for the patient: an array, or an object for the details
     *  and medications; created empty when there is none. */
    private static JsonElement perPatient(StandInServer s, String key, JsonObject patient) {
        JsonObject table = table(s, key);
        String id = StandInServer.str(patient, "patient-id");
        if (!table.has(id)) {
            boolean object = key.equals("patientDetails") || key.equals("medications");
            table.add(id, object ? new JsonObject() : new JsonArray());
        }
        return table.get(id);
    }

    private static JsonObject table(StandInServer s, String key) {
        if (!s.data.has(key)) {
            s.data.add(key, new JsonObject());
        }
        return s.data.getAsJsonObject(key);
    }

    private static void addAll(JsonObject to, JsonObject from) {
        for (String key : from.keySet()) {
            to.add(key, from.get(key));
        }
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A small one-colour PNG. */
    static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
