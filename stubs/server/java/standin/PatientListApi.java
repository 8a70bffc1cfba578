package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The stand-in server's answers for patient lists, staff assignment and workflows.
 * <ul>
 * <li>A user's own ("self") patients are those on the user's care team ("care-team": user, patient,
 * role, self-assigned) and those of the user's active shift; the "group" patients are those of the
 * user's department. Names go out as "last,first" in first-name, as the app splits them. Flags and
 * favourites are kept on the patient record as the users who set them ("flagged-by",
 * "favorite-of"), as the chart's answers keep them.</li>
 * <li>Staff assignments ("staff-assignments") are shifts of one user in one department with their
 * patients; a shift is active until it is cancelled or its end time passes. Users in "shift-leaders"
 * are listed as the leaders of the departments where they have an active shift.</li>
 * <li>Workflows ("workflows": id, name, description, the patients they apply to, the questions) are
 * assessed question by question: each request carries the answer to the question before, which the
 * process instance ("workflow-assessments") records, until the instance is submitted or a
 * not-assessed reason ("not-assessed-reasons") closes it. The record fetch returns the answers of the
 * latest closed instance.</li>
 * </ul>
 */
final class PatientListApi {

    static final String SUCCESS = "Success";
    static final String SHIFT_ALREADY_ACTIVE = "SHIFT ALREADY ACTIVE";
    static final String SHIFT_EXPIRED = "SHIFT EXPIRED";
    static final String NO_RECORD_FOUND = "NO RECORD FOUND";
    static final String ASSESSED = "Assessed";
    static final String NOT_ASSESSED = "Not Assessed";

    private PatientListApi() {
    }

    static void register(StandInServer server) {
        // ---- patient lists and search ----
        server.on("patient-list-request", (req, s) -> patientList(req, s, "patient-list-response"));
        server.on("patient-list-workflow-request", (req, s) -> patientList(req, s, "patient-list-workflow-response"));
        server.on("search-patient-request", (req, s) -> search(req, s, "search-patient-response"));
        server.on("search-patient-workflow-request", (req, s) -> search(req, s, "search-patient-workflow-response"));
        server.on("active-patient-list-request", (req, s) -> {
            String dept = StandInServer.str(StandInServer.body(req), "patient-department");
            JsonArray found = new JsonArray();
            synchronized (s.data) {
                for (JsonElement e : s.list("patients")) {
                    JsonObject p = e.getAsJsonObject();
                    if (dept == null || dept.isEmpty() || dept.equalsIgnoreCase(StandInServer.str(p, "department"))) {
                        found.add(activePatient(p));
                    }
                }
            }
            JsonObject body = StandInServer.success();
            body.add("active-patient-list", found);
            return s.reply(req, "active-patient-list-response", body);
        });

        // ---- flagged patient settings ----
        server.on("flagged_patients_settings", (req, s) -> {
            String user = s.userOf(req);
            JsonArray settings = new JsonArray();
            synchronized (s.data) {
                for (JsonElement e : s.list("patients")) {
                    JsonObject p = e.getAsJsonObject();
                    String id = StandInServer.str(p, "patient-id");
                    boolean flagged = marked(p, "flagged-by", user);
                    if (flagged || isOwnPatient(s, user, id)) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("patient-id", id);
                        entry.addProperty("patient-name", appName(p).replace(",", ", "));
                        entry.addProperty("flagged", flagged ? 1 : 0);
                        settings.add(entry);
                    }
                }
            }
            JsonObject body = StandInServer.success();
            body.add("flagged-patient-settings", settings);
            return s.reply(req, "flagged_patients_settings_response", body);
        });
        server.on("update_flagged_patients_settings", (req, s) -> {
            String user = s.userOf(req);
            JsonElement list = StandInServer.body(req).get("flagged-patient-settings");
            if (list == null || !list.isJsonArray()) {
                return s.reply(req, "Common-Response", StandInServer.failure("No patients"));
            }
            synchronized (s.data) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject entry = e.getAsJsonObject();
                    String id = StandInServer.str(entry, "patient-id");
                    JsonObject patient = s.find("patients", "patient-id", id);
                    if (patient != null) {
                        mark(patient, "flagged-by", user, entry.get("flagged").getAsInt() == 1);
                    }
                }
            }
            return s.reply(req, "Common-Response", StandInServer.success());
        });

        // ---- staff assignment ----
        server.on("create-assignment-request", (req, s) -> {
            JsonObject in = StandInServer.body(req);
            String user = s.userOf(req);
            JsonObject body = new JsonObject();
            synchronized (s.data) {
                if (activeShift(s, user) != null) {
                    body.addProperty("status", SHIFT_ALREADY_ACTIVE);
                } else {
                    JsonObject shift = new JsonObject();
                    String id = "SH" + (s.list("staff-assignments").size() + 1);
                    shift.addProperty("shift-id", id);
                    shift.addProperty("user-name", user);
                    shift.addProperty("department-id", in.get("department-id").getAsInt());
                    shift.addProperty("start-time", Long.parseLong(StandInServer.str(in, "start-time")));
                    shift.addProperty("end-time", Long.parseLong(StandInServer.str(in, "end-time")));
                    shift.addProperty("cancelled", false);
                    shift.add("patients", new JsonArray());
                    addPatients(s, shift, in.get("patient-list"));
                    s.list("staff-assignments").add(shift);
                    body.addProperty("status", SUCCESS);
                    body.addProperty("shift-id", id);
                }
            }
            return s.reply(req, "create-assignment-response", body);
        });
        server.on("get-assignment-request", (req, s) -> {
            String user = s.userOf(req);
            JsonObject body = new JsonObject();
            synchronized (s.data) {
                JsonObject shift = activeShift(s, user);
                if (shift == null) {
                    body.addProperty("message", hasExpiredShift(s, user) ? SHIFT_EXPIRED : NO_RECORD_FOUND);
                } else {
                    body.addProperty("message", SUCCESS);
                    for (String key : new String[] {"shift-id", "department-id", "start-time", "end-time"}) {
                        body.add(key, shift.get(key));
                    }
                    JsonArray patients = new JsonArray();
                    for (JsonElement id : shift.getAsJsonArray("patients")) {
                        JsonObject p = s.find("patients", "patient-id", id.getAsString());
                        if (p != null) {
                            patients.add(assignmentPatient(p));
                        }
                    }
                    body.add("patient-list", patients);
                }
            }
            return s.reply(req, "get-assignment-response", body);
        });
        server.on("add-assignment-patient-request", (req, s) -> changeShift(req, s, "add-assignment-patient-response", true));
        server.on("remove-assignment-patient-request", (req, s) -> changeShift(req, s, "remove-assignment-patient-response", false));
        server.on("cancel-assignment-request", (req, s) -> {
            JsonObject body = new JsonObject();
            synchronized (s.data) {
                JsonObject shift = ownShift(s, req);
                if (shift == null) {
                    body.addProperty("status", NO_RECORD_FOUND);
                } else {
                    shift.addProperty("cancelled", true);
                    body.addProperty("status", SUCCESS);
                }
            }
            return s.reply(req, "cancel-assignment-response", body);
        });
        server.on("get-shift-leader-detail", (req, s) -> {
            JsonElement dept = StandInServer.body(req).get("department-id");
            JsonArray leaders = new JsonArray();
            synchronized (s.data) {
                for (JsonElement e : s.list("shift-leaders")) {
                    JsonObject shift = activeShift(s, e.getAsString());
                    JsonObject u = s.find("users", "user-name", e.getAsString());
                    if (shift != null && u != null && dept != null
                            && shift.get("department-id").getAsInt() == dept.getAsInt()) {
                        JsonObject leader = new JsonObject();
                        leader.addProperty("leader-name", fullName(u));
                        leader.addProperty("slot-end-time", shift.get("end-time").getAsString());
                        leaders.add(leader);
                    }
                }
            }
            JsonObject body = StandInServer.success();
            body.add("shift-leaders", leaders);
            return s.reply(req, "get-shift-leader-detail-response", body);
        });
        server.on("set-self-assigned-patient-request", (req, s) -> {
            JsonObject in = StandInServer.body(req);
            String user = s.userOf(req);
            String patientId = StandInServer.str(in, "patientId");
            String roleId = StandInServer.str(in, "roleId");
            synchronized (s.data) {
                if (s.find("patients", "patient-id", patientId) == null
                        || s.find("clinician-roles", "role-id", roleId) == null) {
                    return s.reply(req, "set-self-assigned-patient-response", StandInServer.failure("Invalid patient or role"));
                }
                JsonArray team = s.list("care-team");
                JsonObject member = careTeamEntry(s, user, patientId);
                if (member != null) {
                    team.remove(member);
                }
                if ("1".equals(StandInServer.str(in, "assignedStatus"))) {
                    member = new JsonObject();
                    member.addProperty("user-name", user);
                    member.addProperty("patient-id", patientId);
                    member.addProperty("role-id", roleId);
                    member.addProperty("self-assigned", 1);
                    team.add(member);
                }
            }
            return s.reply(req, "set-self-assigned-patient-response", StandInServer.success());
        });

        // ---- workflows ----
        server.on("get-patient-workflows-request", (req, s) -> {
            String patientId = StandInServer.str(StandInServer.body(req), "patient-id");
            JsonArray clinical = new JsonArray();
            JsonArray historical = new JsonArray();
            JsonObject body = StandInServer.success();
            synchronized (s.data) {
                for (JsonElement e : s.list("workflows")) {
                    JsonObject wf = e.getAsJsonObject();
                    if (!appliesTo(wf, patientId)) {
                        continue;
                    }
                    JsonObject last = lastClosed(s, patientId, StandInServer.str(wf, "workflow-id"));
                    JsonObject item = new JsonObject();
                    item.add("workflow-id", wf.get("workflow-id"));
                    item.add("workflow-name", wf.get("workflow-name"));
                    item.add("workflow-description", wf.get("workflow-description"));
                    item.addProperty("workflow-status", last == null ? "UnDocumented" : StandInServer.str(last, "status"));
                    if (last != null) {
                        item.add("assessed-by", last.get("assessed-by"));
                        item.add("assessed-time", last.get("assessed-time"));
                        historical.add(item.deepCopy());
                    }
                    clinical.add(item);
                }
                body.addProperty("workflow-percentage", percentage(s, patientId));
            }
            body.add("clinical-workflows", clinical);
            body.add("historical-workflows", historical);
            return s.reply(req, "get-patient-workflows-response", body);
        });
        server.on("get-not-assessed-reasons-request", (req, s) -> {
            JsonObject body = StandInServer.success();
            body.add("reasons", s.list("not-assessed-reasons").deepCopy());
            return s.reply(req, "get-not-assessed-reasons-response", body);
        });
        server.on("get-workflow-assessment-request", (req, s) -> {
            JsonObject in = StandInServer.body(req);
            String user = s.userOf(req);
            String patientId = StandInServer.str(in, "patient-id");
            String workflowId = StandInServer.str(in, "workflow-id");
            int number = in.get("question-no").getAsInt();
            JsonObject body = StandInServer.success();
            synchronized (s.data) {
                JsonObject wf = s.find("workflows", "workflow-id", workflowId);
                if (wf == null || !appliesTo(wf, patientId) || number < 1) {
                    return s.reply(req, "get-workflow-assessment-response", StandInServer.failure("Invalid workflow"));
                }
                JsonArray questions = wf.getAsJsonArray("questions");
                JsonObject instance = openInstance(s, StandInServer.str(in, "process-instance-id"), user, patientId, workflowId);
                if (instance == null || number == 1) {
                    instance = newInstance(s, user, patientId, workflowId);
                } else if (number - 1 <= questions.size()) {
                    // The answer belongs to the question before; answering an earlier question
                    // again drops the answers after it.
                    JsonArray answers = instance.getAsJsonArray("answers");
                    while (answers.size() >= number - 1) {
                        answers.remove(answers.size() - 1);
                    }
                    JsonObject asked = questions.get(number - 2).getAsJsonObject();
                    JsonObject answer = new JsonObject();
                    answer.add("question-type", asked.get("assessment-type"));
                    answer.add("question", asked.get("question"));
                    answer.addProperty("answer", StandInServer.str(in, "answer"));
                    answers.add(answer);
                }
                JsonObject question = new JsonObject();
                question.add("process-instance-id", instance.get("process-instance-id"));
                if (number <= questions.size()) {
                    JsonObject q = questions.get(number - 1).getAsJsonObject();
                    question.add("question", q.get("question"));
                    question.add("assessment-type", q.get("assessment-type"));
                    JsonArray options = new JsonArray();
                    if (q.has("options")) {
                        for (JsonElement o : q.getAsJsonArray("options")) {
                            JsonObject option = new JsonObject();
                            option.add("option", o);
                            options.add(option);
                        }
                    }
                    question.add("option-key-value", options);
                }
                body.add("assessment-question", question);
            }
            return s.reply(req, "get-workflow-assessment-response", body);
        });
        server.on("submit-workflow-request", (req, s) -> {
            JsonObject in = StandInServer.body(req);
            String user = s.userOf(req);
            synchronized (s.data) {
                JsonObject instance = openInstance(s, null, user, StandInServer.str(in, "patient-id"),
                        StandInServer.str(in, "workflow-id"));
                JsonObject wf = s.find("workflows", "workflow-id", StandInServer.str(in, "workflow-id"));
                if (instance == null || wf == null
                        || instance.getAsJsonArray("answers").size() < wf.getAsJsonArray("questions").size()) {
                    return s.reply(req, "submit-workflow-response", StandInServer.failure(NO_RECORD_FOUND));
                }
                close(s, instance, user, ASSESSED);
            }
            return s.reply(req, "submit-workflow-response", StandInServer.success());
        });
        server.on("set-not-assessed-reason-request", (req, s) -> {
            JsonObject in = StandInServer.body(req);
            String user = s.userOf(req);
            String reason = StandInServer.str(in, "reason");
            String patientId = StandInServer.str(in, "patient-id");
            String workflowId = StandInServer.str(in, "workflow-id");
            synchronized (s.data) {
                JsonObject wf = s.find("workflows", "workflow-id", workflowId);
                if (wf == null || !appliesTo(wf, patientId) || s.find("not-assessed-reasons", "reason", reason) == null) {
                    return s.reply(req, "set-not-assessed-reason-response", StandInServer.failure("Invalid reason"));
                }
                JsonObject instance = openInstance(s, null, user, patientId, workflowId);
                if (instance == null) {
                    instance = newInstance(s, user, patientId, workflowId);
                }
                JsonArray answers = new JsonArray();
                JsonObject answer = new JsonObject();
                answer.addProperty("question-type", "option");
                answer.addProperty("question", "Reason not assessed");
                answer.addProperty("answer", reason);
                answers.add(answer);
                instance.add("answers", answers);
                close(s, instance, user, NOT_ASSESSED);
            }
            return s.reply(req, "set-not-assessed-reason-response", StandInServer.success());
        });
        server.on("get-assessment-record-request", (req, s) -> {
            JsonObject in = StandInServer.body(req);
            JsonObject body = StandInServer.success();
            synchronized (s.data) {
                JsonObject last = lastClosed(s, StandInServer.str(in, "patient-id"), StandInServer.str(in, "workflow-id"));
                if (last == null) {
                    return s.reply(req, "get-assessment-record-response", StandInServer.failure(NO_RECORD_FOUND));
                }
                body.add("assessment-question-answer", last.getAsJsonArray("answers").deepCopy());
            }
            return s.reply(req, "get-assessment-record-response", body);
        });
    }

    // ---- patient lists ----

    private static JsonObject patientList(JsonObject req, StandInServer s, String replyType) {
        JsonObject in = StandInServer.body(req);
        String user = StandInServer.str(in, "user-name");
        if (user == null || user.isEmpty()) {
            user = s.userOf(req);
        }
        boolean group = "group".equalsIgnoreCase(StandInServer.str(in, "patient-type"));
        JsonObject u = s.find("users", "user-name", user);
        JsonArray list = new JsonArray();
        synchronized (s.data) {
            for (JsonElement e : s.list("patients")) {
                JsonObject p = e.getAsJsonObject();
                String id = StandInServer.str(p, "patient-id");
                boolean mine = group ? u != null && StandInServer.str(u, "department") != null
                        && StandInServer.str(u, "department").equalsIgnoreCase(StandInServer.str(p, "department"))
                        : isOwnPatient(s, user, id);
                if (mine) {
                    list.add(listEntry(s, user, p));
                }
            }
        }
        JsonObject body = StandInServer.success();
        body.add("patient-list", list);
        return s.reply(req, replyType, body);
    }

    private static JsonObject search(JsonObject req, StandInServer s, String replyType) {
        String text = StandInServer.str(StandInServer.body(req), "search-string");
        if (text == null || text.trim().isEmpty()) {
            return s.reply(req, replyType, StandInServer.failure("Enter text to search"));
        }
        text = text.trim().toLowerCase();
        String user = s.userOf(req);
        JsonArray list = new JsonArray();
        synchronized (s.data) {
            for (JsonElement e : s.list("patients")) {
                JsonObject p = e.getAsJsonObject();
                for (String key : new String[] {"first-name", "last-name", "patient-mrn", "patient-id"}) {
                    String value = StandInServer.str(p, key);
                    if (value != null && value.toLowerCase().contains(text)) {
                        list.add(listEntry(s, user, p));
                        break;
                    }
                }
            }
        }
        JsonObject body = StandInServer.success();
        body.add("patient-list", list);
        return s.reply(req, replyType, body);
    }

    /**
     * A patient as the list replies carry it: the app reads the whole name from first-name. Every
     * list carries the workflow state, since the workflow screens open patients of any list.
     */
    private static JsonObject listEntry(StandInServer s, String user, JsonObject p) {
        JsonObject entry = p.deepCopy();
        String id = StandInServer.str(p, "patient-id");
        entry.addProperty("first-name", appName(p));
        entry.remove("last-name");
        entry.remove("flagged-by");
        entry.remove("favorite-of");
        entry.addProperty("isFlagged", marked(p, "flagged-by", user) ? 1 : 0);
        entry.addProperty("isFavorite", marked(p, "favorite-of", user) ? 1 : 0);
        addAssignment(s, user, id, entry);
        int done = 0;
        int total = 0;
        for (JsonElement e : s.list("workflows")) {
            JsonObject wf = e.getAsJsonObject();
            if (appliesTo(wf, id)) {
                total++;
                if (lastClosed(s, id, StandInServer.str(wf, "workflow-id")) != null) {
                    done++;
                }
            }
        }
        entry.addProperty("WORK-FLOW-TAG", total > 0 ? "1" : "0");
        entry.addProperty("workflow-status", done == 0 ? NOT_ASSESSED : done < total ? "incomplete" : ASSESSED);
        entry.addProperty("workflow-percentage", percentage(s, id));
        return entry;
    }

    /**
     * The user's assignment to the patient, as the lists and the chart carry it: isAssigned for one
     * made for the user (care team, shift), which hides the self-assign card; isSelfAssigned and
     * the clinician role for the user's own, which the card shows.
     */
    static void addAssignment(StandInServer s, String user, String id, JsonObject entry) {
        JsonObject member = careTeamEntry(s, user, id);
        boolean self = member != null && member.has("self-assigned") && member.get("self-assigned").getAsInt() == 1;
        entry.addProperty("isAssigned", !self && isOwnPatient(s, user, id) ? "1" : "0");
        entry.addProperty("isSelfAssigned", self ? "1" : "0");
        if (member != null) {
            JsonObject role = s.find("clinician-roles", "role-id", StandInServer.str(member, "role-id"));
            entry.add("clinician-role-id", member.get("role-id"));
            if (role != null) {
                entry.add("clinician-role-name", role.get("role-name"));
            }
        }
    }

    /** A patient's name as the app reads it from first-name: "last,first". */
    private static String appName(JsonObject patient) {
        return text(patient, "last-name") + "," + text(patient, "first-name");
    }

    private static String fullName(JsonObject record) {
        String first = StandInServer.str(record, "first-name");
        String last = StandInServer.str(record, "last-name");
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    private static boolean isOwnPatient(StandInServer s, String user, String patientId) {
        if (careTeamEntry(s, user, patientId) != null) {
            return true;
        }
        JsonObject shift = activeShift(s, user);
        return shift != null && shift.getAsJsonArray("patients").contains(new JsonPrimitive(patientId));
    }

    private static JsonObject careTeamEntry(StandInServer s, String user, String patientId) {
        for (JsonElement e : s.list("care-team")) {
            JsonObject m = e.getAsJsonObject();
            if (user != null && user.equalsIgnoreCase(StandInServer.str(m, "user-name"))
                    && StandInServer.str(m, "patient-id").equals(patientId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Whether the user is among those a patient record lists under the key ("flagged-by",
     * "favorite-of"), where the chart's answers keep the flags and favourites too.
     */
    private static boolean marked(JsonObject patient, String key, String user) {
        return user != null && patient.has(key) && patient.getAsJsonArray(key).contains(new JsonPrimitive(user));
    }

    private static void mark(JsonObject patient, String key, String user, boolean on) {
        if (!patient.has(key)) {
            patient.add(key, new JsonArray());
        }
        patient.getAsJsonArray(key).remove(new JsonPrimitive(user));
        if (on) {
            patient.getAsJsonArray(key).add(user);
        }
    }

    // ---- staff assignment ----

    /** The user's shift that is neither cancelled nor over. */
    private static JsonObject activeShift(StandInServer s, String user) {
        long now = System.currentTimeMillis();
        for (JsonElement e : s.list("staff-assignments")) {
            JsonObject shift = e.getAsJsonObject();
            if (user != null && user.equalsIgnoreCase(StandInServer.str(shift, "user-name"))
                    && !shift.get("cancelled").getAsBoolean() && shift.get("end-time").getAsLong() > now) {
                return shift;
            }
        }
        return null;
    }

    private static boolean hasExpiredShift(StandInServer s, String user) {
        long now = System.currentTimeMillis();
        for (JsonElement e : s.list("staff-assignments")) {
            JsonObject shift = e.getAsJsonObject();
            if (user != null && user.equalsIgnoreCase(StandInServer.str(shift, "user-name"))
                    && !shift.get("cancelled").getAsBoolean() && shift.get("end-time").getAsLong() <= now) {
                return true;
            }
        }
        return false;
    }

    /** The shift the request names, when it belongs to the requesting user. */
    private static JsonObject ownShift(StandInServer s, JsonObject req) {
        JsonObject shift = s.find("staff-assignments", "shift-id", StandInServer.str(StandInServer.body(req), "shift-id"));
        return shift != null && s.userOf(req).equalsIgnoreCase(StandInServer.str(shift, "user-name")) ? shift : null;
    }

    private static JsonObject changeShift(JsonObject req, StandInServer s, String replyType, boolean add) {
        JsonObject body = new JsonObject();
        synchronized (s.data) {
            JsonObject shift = ownShift(s, req);
            if (shift == null || shift.get("cancelled").getAsBoolean()) {
                body.addProperty("status", NO_RECORD_FOUND);
            } else if (shift.get("end-time").getAsLong() <= System.currentTimeMillis()) {
                body.addProperty("status", SHIFT_EXPIRED);
            } else {
                JsonElement list = StandInServer.body(req).get("patient-list");
                if (add) {
                    addPatients(s, shift, list);
                } else if (list != null && list.isJsonArray()) {
                    for (JsonElement e : list.getAsJsonArray()) {
                        shift.getAsJsonArray("patients").remove(e.getAsJsonObject().get("patient-id"));
                    }
                }
                body.addProperty("status", SUCCESS);
            }
        }
        return s.reply(req, replyType, body);
    }

    private static void addPatients(StandInServer s, JsonObject shift, JsonElement list) {
        if (list == null || !list.isJsonArray()) {
            return;
        }
        JsonArray patients = shift.getAsJsonArray("patients");
        for (JsonElement e : list.getAsJsonArray()) {
            JsonElement id = e.getAsJsonObject().get("patient-id");
            if (id != null && s.find("patients", "patient-id", id.getAsString()) != null && !patients.contains(id)) {
                patients.add(id);
            }
        }
    }

    /** A patient of the active patient list, every field present ("" when unknown). */
    private static JsonObject activePatient(JsonObject p) {
        JsonObject out = new JsonObject();
        for (String key : new String[] {"patient-id", "last-name", "patient-gender", "patient-age", "marital-status",
                "patient-address", "patient-mrn", "room-location-name", "room-location", "room-id", "bed-id",
                "confidential", "device-flag"}) {
            out.addProperty(key, text(p, key));
        }
        out.addProperty("first-name", appName(p));
        out.addProperty("patient-avatar-last-updated-time", 0);
        return out;
    }

    /** A patient as the get-assignment reply carries it, every field present ("" when unknown). */
    private static JsonObject assignmentPatient(JsonObject p) {
        JsonObject out = new JsonObject();
        out.addProperty("id", text(p, "patient-id"));
        out.addProperty("patient-name", appName(p));
        out.addProperty("sex", text(p, "patient-gender"));
        out.addProperty("age-with-units", text(p, "patient-age"));
        out.addProperty("maritial-status", text(p, "marital-status"));
        out.addProperty("permanent-address", text(p, "patient-address"));
        out.addProperty("mrn", text(p, "patient-mrn"));
        JsonObject location = new JsonObject();
        location.addProperty("id", text(p, "room-id"));
        location.addProperty("room-location-name", text(p, "room-location-name"));
        location.addProperty("room-location", text(p, "room-location"));
        location.addProperty("bed-id", text(p, "bed-id"));
        out.add("location", location);
        out.addProperty("visi-device-flag", text(p, "device-flag"));
        out.addProperty("patient-avatar-updated-time", 0);
        out.addProperty("confidential", text(p, "confidential"));
        return out;
    }

    private static String text(JsonObject record, String key) {
        String value = StandInServer.str(record, key);
        return value == null ? "" : value;
    }

    // ---- workflows ----

    private static boolean appliesTo(JsonObject workflow, String patientId) {
        return patientId != null && workflow.getAsJsonArray("patient-ids").contains(new JsonPrimitive(patientId));
    }

    /** The share of the patient's workflows that have been assessed, as a whole number of percent. */
    private static String percentage(StandInServer s, String patientId) {
        int total = 0;
        int assessed = 0;
        for (JsonElement e : s.list("workflows")) {
            JsonObject wf = e.getAsJsonObject();
            if (appliesTo(wf, patientId)) {
                total++;
                JsonObject last = lastClosed(s, patientId, StandInServer.str(wf, "workflow-id"));
                if (last != null && ASSESSED.equals(StandInServer.str(last, "status"))) {
                    assessed++;
                }
            }
        }
        return String.valueOf(total == 0 ? 0 : assessed * 100 / total);
    }

    /** The user's open instance: the one named, else the latest one of the patient's workflow. */
    private static JsonObject openInstance(StandInServer s, String instanceId, String user, String patientId, String workflowId) {
        JsonObject found = null;
        for (JsonElement e : s.list("workflow-assessments")) {
            JsonObject a = e.getAsJsonObject();
            if ("open".equals(StandInServer.str(a, "status")) && user.equalsIgnoreCase(StandInServer.str(a, "user-name"))
                    && a.get("patient-id").getAsString().equals(patientId)
                    && a.get("workflow-id").getAsString().equals(workflowId)) {
                if (instanceId != null && instanceId.equals(StandInServer.str(a, "process-instance-id"))) {
                    return a;
                }
                found = a;
            }
        }
        return found;
    }

    private static JsonObject newInstance(StandInServer s, String user, String patientId, String workflowId) {
        JsonArray all = s.list("workflow-assessments");
        JsonObject instance = new JsonObject();
        instance.addProperty("process-instance-id", "PI" + (all.size() + 1));
        instance.addProperty("user-name", user);
        instance.addProperty("patient-id", patientId);
        instance.addProperty("workflow-id", workflowId);
        instance.addProperty("status", "open");
        instance.add("answers", new JsonArray());
        all.add(instance);
        return instance;
    }

    private static void close(StandInServer s, JsonObject instance, String user, String status) {
        JsonObject u = s.find("users", "user-name", user);
        instance.addProperty("status", status);
        instance.addProperty("assessed-by", u != null ? fullName(u) : user);
        instance.addProperty("assessed-time", System.currentTimeMillis());
    }

    /** The latest submitted or not-assessed instance of the patient's workflow. */
    private static JsonObject lastClosed(StandInServer s, String patientId, String workflowId) {
        JsonObject last = null;
        for (JsonElement e : s.list("workflow-assessments")) {
            JsonObject a = e.getAsJsonObject();
            if (!"open".equals(StandInServer.str(a, "status")) && a.get("patient-id").getAsString().equals(patientId)
                    && a.get("workflow-id").getAsString().equals(workflowId)) {
                last = a;
            }
        }
        return last;
    }
}
