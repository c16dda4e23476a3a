/*
 * Part of the stand-in backend (see Backend.java): a resident's own report and the missing-person
 * form. report_detail.php, responder_location.php, missing_person_submit.php and
 * missing_person_found.php (all under user/, which answers as api/).
 *
 * A report's page is Store's report with its case file (Store.CaseFile, which the office desk
 * keeps): the history is its timeline, the offices that see it are the ones handling it, and the
 * phones sharing their location (live_share.php, CaseDeskApi) are the responders on its map.
 * Another resident's report is answered as not found. A missing-person report is one of Store's
 * reports (my_reports.php and the office desk list it) with the person in its case file, in the
 * office case's field names. Like the web server in front of the real backend, a request body over
 * the upload limit is refused with an HTML 413 page, not JSON.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static standin.Backend.decimal;
import static standin.Backend.error;
import static standin.Backend.json;

public final class DetailApi {
    private DetailApi() {}

    private static final List<String> RELATIONSHIPS = List.of("Parent", "Child", "Spouse or partner", "Sibling",
            "Grandparent", "Grandchild", "Other relative", "Guardian", "Neighbor", "Friend", "Co-worker", "Other");
    private static final long STALE_MS = 60_000, DAY_MS = 24 * 3_600_000L;
    private static int uploadLimit = 8 << 20;

    static void register(Backend b) {
        Store store = b.store;

        // ReportDetailActivity: ?id= -> the report, its timeline, the offices and a missing person.
        b.on("api", "report_detail.php", "GET", true, call -> {
            Store.Report r = own(store, call, "id");
            if (r == null) return notFound(call);
            Store.CaseFile f = store.caseFile(r);
            JSONArray timeline = new JSONArray().put(json("title", "Report sent", "at", r.submittedAt));
            for (JSONObject h : f.history) timeline.put(h);
            JSONArray handlers = new JSONArray();
            for (Store.Office o : store.offices.values()) {
                Store.Desk d = r.desks.getOrDefault(o.id, new Store.Desk());
                if (Store.sees(o, r) && !d.state.equals("Declined")) {
                    handlers.put(json("name", o.name, "lead", o.id.equals(r.lead), "state", d.state, "eta", d.eta));
                }
            }
            String[] state = HomeApi.state(r);
            return json("success", true, "reportId", r.id, "title", r.type, "hazardName", r.type,
                    "hazardId", r.hazard != null ? r.hazard : "OTHER", "description", r.description,
                    "status", r.status, "statusGroup", state[0], "statusLabel", state[1], "urgent", r.urgent,
                    "barangayName", store.barangayName(r.barangayId), "submittedAt", r.submittedAt,
                    "latitude", r.lat, "longitude", r.lng,
                    "photoUrl", r.photo == null ? null : b.uploadUrl(r.photo),
                    "timeline", timeline, "handlers", handlers, "responderSharing", responders(r, f).length() > 0,
                    "missingPerson", f.missingPerson);
        });

        // ResponderMapActivity every 5 s: ?id= -> report{lat,lng}, responders[], ended.
        b.on("api", "responder_location.php", "GET", true, call -> {
            Store.Report r = own(store, call, "id");
            if (r == null) return notFound(call);
            Store.CaseFile f = store.caseFile(r);
            String ended = null;
            for (Store.Share s : f.shares.values()) if (s.ended != null) ended = s.ended;
            JSONArray list = responders(r, f);
            return json("success", true, "report", r.lat == null ? null : json("lat", r.lat, "lng", r.lng),
                    "responders", list, "ended", list.length() == 0 ? ended : null);
        });

        // MissingPersonActivity: multipart fields (E-infra §3) + photo -> report_id, barangay_name, urgency.
        b.on("api", "missing_person_submit.php", "POST", true, call -> {
            if (call.body.length > uploadLimit) {
                call.status = 413;
                return new JSONObject() {
                    @Override public String toString() {
                        return "<html><body><h1>413 Request Entity Too Large</h1></body></html>";
                    }
                };
            }
            Store.Upload photo = call.files.get("photo");
            String name = call.text("person_name"), age = call.text("age"), place = call.text("last_seen_place");
            String contact = call.text("contact_number");
            long now = System.currentTimeMillis(), seen = number(call.text("last_seen_at"));
            if (photo == null) return field("photo", "A photo of the person is needed.");
            if (name.length() < 2) return field("person_name", "Enter the name of the missing person.");
            if (!age.isEmpty() && (!age.matches("\\d{1,3}") || Integer.parseInt(age) > 120)) {
                return field("age", "Enter the age in years (0 to 120), or leave it empty.");
            }
            if (seen < now - 30 * DAY_MS || seen > now + 60_000) return field("last_seen_at", "Choose a time in the last 30 days.");
            if (place.length() < 2) return field("last_seen_place", "Type where the person was last seen.");
            if (call.text("description").isEmpty()) return field("description", "Tell what happened.");
            if (!RELATIONSHIPS.contains(call.text("relationship"))) return field("relationship", "Choose how you are related.");
            if (contact.replaceAll("[^0-9]", "").length() < 7) return field("contact_number", "Enter a number the office can call.");
            boolean nearWater = flag(call, "near_water"), child = flag(call, "is_child"), senior = flag(call, "is_senior"),
                    pwd = flag(call, "is_pwd"), medical = flag(call, "has_medical_condition"), dementia = flag(call, "has_dementia");
            boolean urgent = nearWater || child || senior || pwd || medical || dementia;
            Store.Account a = call.account;
            Double lat = decimal(call.str("last_seen_latitude")), lng = decimal(call.str("last_seen_longitude"));
            Store.Report r = store.addReport(a, "Missing person", a.barangayId, lat, lng, urgent);
            r.hazard = "OTHER";
            r.description = call.text("description");
            r.photo = "missing_" + r.id + ".jpg";
            store.uploads.put(r.photo, photo);
            store.caseFile(r).missingPerson = json("name", name, "age", age.isEmpty() ? null : Integer.parseInt(age),
                    "sex", call.text("sex"), "clothing", call.text("clothing"), "marks", call.text("distinctive_marks"),
                    "last_seen_at", Store.stamp(seen), "last_seen_place", place, "near_water", nearWater,
                    "child", child, "senior", senior, "pwd", pwd, "medical", medical, "dementia", dementia,
                    "medical_notes", call.text("medical_notes"), "relationship", call.text("relationship"),
                    "contact", contact, "photo", Backend.UPLOADS + r.photo);
            return json("success", true, "report_id", r.id, "barangay_name", store.barangayName(r.barangayId),
                    "urgency", urgent ? "Urgent" : "Normal", "photo_note", null,
                    "privacy_note", "Only the offices searching see the photo and your number.");
        });

        // ReportDetailActivity's found bar: {report_id} -> the family says the person was found.
        b.on("api", "missing_person_found.php", "POST", true, call -> {
            Store.Report r = own(store, call, "report_id");
            if (r == null) return notFound(call);
            JSONObject mp = store.caseFile(r).missingPerson;
            if (mp == null) return error("This is not a missing-person report.");
            if (!mp.has("found_at")) {
                mp.put("found_at", Store.stamp(System.currentTimeMillis())).put("found_note", "The family says they are safe.");
                store.caseFile(r).history.add(json("title", mp.optString("name") + " was found", "who", call.account.fullName,
                        "at", mp.getString("found_at"), "remark", mp.getString("found_note"), "status", r.status));
            }
            return json("success", true);
        });
    }

    /** The signed-in resident's own report by the id in that parameter, else null. */
    private static Store.Report own(Store store, Call call, String param) {
        Store.Report r = store.reports.get((int) number(call.text(param)));
        return r != null && r.accountId == call.account.id ? r : null;
    }

    /** The phones sharing now, in the order they started: label, lat, lng, distance_m, age_s, stale. */
    private static JSONArray responders(Store.Report r, Store.CaseFile f) {
        JSONArray list = new JSONArray();
        for (Store.Share s : f.shares.values()) {
            if (s.ended != null) continue;
            long age = System.currentTimeMillis() - s.atMs;
            Integer distance = r.lat == null || r.lng == null ? null : (int) Math.round(Store.metres(r.lat, r.lng, s.lat, s.lng));
            list.put(json("label", s.label, "lat", s.lat, "lng", s.lng, "accuracy_m", s.accuracy,
                    "distance_m", distance, "age_s", age / 1000, "stale", age > STALE_MS));
        }
        return list;
    }

    private static JSONObject notFound(Call call) {
        call.status = 404;
        return error("This report was not found among your reports.");
    }

    /** Rejected input, with the form field it is about. */
    static JSONObject field(String field, String message) {
        return json("success", false, "field", field, "error", message);
    }

    private static boolean flag(Call call, String name) {
        return call.text(name).equals("1");
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- Test hooks ----

    /** The web server's upload limit in bytes (default 8 MB). */
    public static void uploadLimit(Backend b, int bytes) {
        synchronized (b.lock) {
            uploadLimit = bytes;
        }
    }

    /** The missing person a report was sent with (office case field names), or null. */
    public static JSONObject missingPerson(Backend b, int reportId) {
        synchronized (b.lock) {
            return b.store.caseFile(b.store.reports.get(reportId)).missingPerson;
        }
    }
}
