/*
 * Part of the stand-in backend (see Backend.java): making a report. report_analyze.php,
 * report_types.php, report_preview.php, report_submit.php and location_preview.php.
 *
 * The real server has an image model judge the report photo. The stand-in can't judge a photo: its
 * analysis only matches the words of the description against the names of the seeded report types
 * (seed "reports.types"); where no name matches, ai_available is false and the resident chooses
 * from the full list. It keeps the photo and where it was taken, for the pin's distance check.
 * Who receives a report follows the chosen type's departments (seed offices); without a photo they
 * wait for the barangay to check it, and the resident declares it true. A sent report is one of
 * Store's reports, the ones my_reports.php and the office desk list.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.Backend.decimal;
import static standin.Backend.error;
import static standin.Backend.json;

public final class ReportApi {
    private ReportApi() {}

    /** Where each analysed photo (stored name) was taken: lat, lng. */
    private static final Map<String, double[]> PHOTO_SPOTS = new HashMap<>();
    /** The fields each report came with, by report id (for tests). */
    private static final Map<Integer, JSONObject> SENT = new HashMap<>();

    static void register(Backend b) {
        Store store = b.store;

        // The full list the resident chooses from.
        b.on("api", "report_types.php", "GET", true, call -> json("success", true, "types", types(store)));

        // The worker: {description, latitude?, longitude?, accuracy_m?} + photo (optional).
        b.on("api", "report_analyze.php", "POST", true, call -> {
            Double lat = decimal(call.str("latitude")), lng = decimal(call.str("longitude"));
            String photoUrl = null;
            Store.Upload photo = call.files.get("photo");
            if (photo != null) {
                String name = "report_photo_" + (store.uploads.size() + 1) + ".jpg";
                store.uploads.put(name, photo);
                if (lat != null && lng != null) PHOTO_SPOTS.put(name, new double[] {lat, lng});
                photoUrl = b.uploadUrl(name);
            }
            Set<String> words = new LinkedHashSet<>(List.of(call.text("description").toLowerCase(Locale.ROOT).split("[^\\p{L}]+")));
            List<JSONObject> candidates = new ArrayList<>();
            JSONArray all = types(store);
            for (int i = 0; i < all.length(); i++) {
                JSONObject t = all.getJSONObject(i);
                String[] name = t.getString("name").toLowerCase(Locale.ROOT).split("\\s+");
                int hits = 0;
                for (String w : name) if (words.contains(w)) hits++;
                if (hits > 0) candidates.add(new JSONObject(t.toString()).put("confidence", (double) hits / name.length));
            }
            candidates.sort((x, y) -> Double.compare(y.optDouble("confidence"), x.optDouble("confidence")));
            JSONArray departments = new JSONArray();
            for (Store.Office o : store.offices.values()) {
                if (!o.type.equals("Barangay")) departments.put(json("department_id", o.id, "department_name", o.name));
            }
            JSONArray landmarks = new JSONArray();
            JSONArray seeded = store.reportSeed.optJSONArray("landmarks");
            for (int i = 0; lat != null && lng != null && seeded != null && i < seeded.length(); i++) {
                JSONObject l = seeded.getJSONObject(i);
                if (Store.metres(lat, lng, l.getDouble("latitude"), l.getDouble("longitude")) <= 300) landmarks.put(l);
            }
            boolean matched = !candidates.isEmpty();
            return json("success", true, "ai_available", matched,
                    "ai_message", matched ? null : "The photo can't be checked here. Choose what happened from the list.",
                    "incident_seen", matched ? true : null, "unsure", candidates.size() != 1,
                    "candidates", new JSONArray(candidates), "departments", departments,
                    "photo_url", photoUrl, "barangay_name", store.barangayName(barangay(store, call.account, lat, lng)),
                    "adjust_limit_m", store.reportSeed.optInt("adjustLimitM", 50), "landmarks", landmarks);
        });

        // Who would receive it: {type_id, latitude?, longitude?, has_photo, extra_departments[]}.
        b.on("api", "report_preview.php", "POST", true, call -> {
            JSONObject type = type(store, "type_id", call.text("type_id"));
            if (type == null) return error("Choose what happened first.");
            Double lat = decimal(call.str("latitude")), lng = decimal(call.str("longitude"));
            JSONArray extra = call.json.optJSONArray("extra_departments");
            List<String> extras = new ArrayList<>();
            for (int i = 0; extra != null && i < extra.length(); i++) extras.add(extra.getString(i));
            return preview(store, call.account, type, lat, lng, call.json.optBoolean("has_photo"), extras);
        });

        // The report: {type_id, description, latitude?, longitude?, accuracy_m?, captured_at, is_mock,
        // pin_adjusted, pin_distance_m?, answers (JSON), extra_departments (ids, comma-separated),
        // declared, no_photo_reason?, urgent} + photo (optional).
        b.on("api", "report_submit.php", "POST", true, call -> {
            Store.Account a = call.account;
            int limit = store.reportSeed.optInt("dailyLimit", 10);
            String today = Store.stamp(System.currentTimeMillis()).substring(0, 10);
            int sent = 0;
            for (Store.Report r : store.reports.values()) {
                if (r.accountId == a.id && r.submittedAt.startsWith(today)) sent++;
            }
            if (sent >= limit) {
                return json("success", false, "code", "report_daily_limit",
                        "error", "You have reached today's report limit.", "limits", json("report_limit", limit));
            }
            JSONObject type = type(store, "type_id", call.text("type_id"));
            if (type == null || type.optString("form_kind").equals("MissingPerson")) {
                return DetailApi.field("type_id", "Choose what happened.");
            }
            String description = call.text("description");
            if (description.length() < 10 || description.length() > 1000) {
                return DetailApi.field("description", "Describe what happened in 10 to 1000 characters.");
            }
            Store.Upload photo = call.files.get("photo");
            if (photo == null && type.getString("photo_mode").equals("Required") && call.text("no_photo_reason").isEmpty()) {
                return DetailApi.field("photo", "A photo is needed for this report.");
            }
            Double lat = decimal(call.str("latitude")), lng = decimal(call.str("longitude"));
            List<String> extras = new ArrayList<>();
            for (String id : call.text("extra_departments").split(",")) if (!id.isEmpty()) extras.add(id);
            JSONObject routing = preview(store, a, type, lat, lng, photo != null, extras);
            if (routing.getJSONObject("evidence").getBoolean("needs_declaration") && !call.text("declared").equals("1")) {
                return DetailApi.field("declared", "Confirm the declaration to send.");
            }
            boolean urgent = call.text("urgent").equals("1") || type.getString("urgency").equals("Urgent");
            Store.Report r = store.addReport(a, type.getString("name"), barangay(store, a, lat, lng), lat, lng, urgent);
            r.hazard = type.getString("hazard");
            JSONArray own = type.getJSONArray("departments");
            for (int i = 0; i < own.length(); i++) r.sentTo.add(own.getString(i));
            for (String id : extras) if (store.offices.containsKey(id)) r.sentTo.add(id);
            r.description = description;
            if (photo != null) {
                r.photo = "report_" + r.id + ".jpg";
                store.uploads.put(r.photo, photo);
            }
            JSONObject fields = new JSONObject(call.fields).put("photo", photo != null);
            SENT.put(r.id, fields);
            return json("success", true, "report_id", r.id, "barangay_name", store.barangayName(r.barangayId),
                    "urgency", urgent ? "Urgent" : "Normal");
        });

        // PinAdjustActivity: ?latitude=&longitude=&photo_url= -> the barangay there, and whether the
        // pin is still within the limit of where the photo was taken.
        b.on("api", "location_preview.php", "GET", true, call -> {
            Double lat = decimal(call.str("latitude")), lng = decimal(call.str("longitude"));
            if (lat == null || lng == null) return error("No location was given.");
            int limit = store.reportSeed.optInt("adjustLimitM", 50);
            String url = call.text("photo_url");
            double[] spot = PHOTO_SPOTS.get(url.substring(url.lastIndexOf('/') + 1));
            Integer id = store.barangayAt(lat, lng);
            return json("success", true, "barangay_id", id, "barangay_name", id == null ? null : store.barangayName(id),
                    "message", id == null ? "This spot is outside Balete." : null,
                    "within_limit", spot == null || Store.metres(spot[0], spot[1], lat, lng) <= limit, "adjust_limit_m", limit);
        });
    }

    /** What report_preview.php answers: the barangay, the departments and their reasons, the lead, the evidence. */
    private static JSONObject preview(Store store, Store.Account a, JSONObject type, Double lat, Double lng,
                                      boolean photo, List<String> extras) throws JSONException {
        List<String> names = new ArrayList<>(), reasons = new ArrayList<>();
        Set<String> own = new LinkedHashSet<>(), ids = new LinkedHashSet<>();
        JSONArray deps = type.getJSONArray("departments");
        for (int i = 0; i < deps.length(); i++) own.add(deps.getString(i));
        ids.addAll(own);
        ids.addAll(extras);
        for (String id : ids) {
            Store.Office o = store.offices.get(id);
            if (o == null) continue;
            names.add(o.name);
            reasons.add(o.name + (!own.contains(id) ? " added because you chose it."
                    : " receives it because it handles " + type.getString("name").toLowerCase(Locale.ROOT) + " reports."));
        }
        int brgy = barangay(store, a, lat, lng);
        boolean noFalse = true;
        for (Store.Report r : store.reports.values()) {
            if (r.accountId == a.id && r.status.equals("FlaggedFraudulent")) noFalse = false;
        }
        JSONObject declaration = json("caption", "Declaration is required due to lack of photo evidence",
                "title", "I declare that", "intro", "Without a photo, the offices rely on your word.",
                "points", new JSONArray(List.of("What I reported is true and happening now.",
                        "I am at or near the place.", "I know false reports may be penalised.")),
                "confirm_label", "I confirm this declaration");
        return json("success", true, "barangay_name", store.barangayName(brgy),
                "departments", new JSONArray(photo ? names : List.of()),
                "reasons", new JSONArray(photo ? reasons : List.of()),
                "pending_departments", new JSONArray(photo ? List.of() : names),
                "urgency", type.getString("urgency"),
                "lead", photo && !names.isEmpty() ? json("type", "Department", "id", names.get(0))
                        : json("type", "Barangay", "id", store.barangayName(brgy)),
                "evidence", json("photo_proof", photo, "needs_declaration", !photo && !names.isEmpty(),
                        "declaration", declaration, "checks", json("verified", a.status.equals("Verified"),
                                "at_place", store.barangayAt(lat, lng) != null, "no_false", noFalse)));
    }

    /** The seeded types as the app reads them (hazard and departments are the portal's own). */
    static JSONArray types(Store store) {
        JSONArray t = store.reportSeed.optJSONArray("types");
        return t == null ? new JSONArray() : t;
    }

    /** The seeded type whose field key (type_id, name) has this value, or null. */
    static JSONObject type(Store store, String key, String value) throws JSONException {
        JSONArray all = types(store);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value)) return all.getJSONObject(i);
        }
        return null;
    }

    /** The barangay at the place, else the resident's own. */
    private static int barangay(Store store, Store.Account a, Double lat, Double lng) {
        Integer id = store.barangayAt(lat, lng);
        return id != null ? id : a.barangayId;
    }

    // ---- Test hooks ----

    /** The fields a report came with (photo: whether one was sent), or null. */
    public static JSONObject sent(Backend b, int reportId) {
        synchronized (b.lock) {
            return SENT.get(reportId);
        }
    }

    /** The portal's daily report limit. */
    public static void dailyLimit(Backend b, int limit) throws JSONException {
        synchronized (b.lock) {
            b.store.reportSeed.put("dailyLimit", limit);
        }
    }
}
