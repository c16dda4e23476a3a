/*
 * Part of the stand-in backend (see Backend.java): the in-memory data. It starts from seed.json,
 * the data office staff would enter on the web portal, and then changes as the app calls in.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class Store {

    /** An uploaded file, served back under Backend.UPLOADS + its stored name. */
    record Upload(String filename, String contentType, byte[] bytes) {}

    static final class Account {
        int id;
        String email;
        String password;
        String fullName;
        int barangayId;
        String phone;
        String status;              // Verified, Pending, Suspended
        String memberSince;         // yyyy-MM-dd
        int householdCount;
        JSONArray assistanceTags = new JSONArray();   // retag() derives it from the fields below
        String photoUrl;            // null until an avatar is uploaded
        String lockQuestion;        // app-lock recovery question, null if none
        String lockAnswer;          // kept trimmed and lower-cased
        String lockCode;            // last e-mailed app-lock code
        long lockCodeExpiresAt;
        long privacyAcceptedAt;
        String privacyReason;
        final Set<String> fcmTokens = new HashSet<>();
        String sex, birthdate, houseAddress;      // given at sign-up (register.php); birthdate yyyy-MM-dd
        boolean isPwd, isPregnant, needsMedical;
        String pregnancyDueMonth;                 // "YYYY-MM", or null
        JSONObject pwdReview, medicalReview;      // own proofs' review {status, reason, has_photo}, or null
        JSONArray dependents = new JSONArray();   // {full_name, relationship, member_type, due_month, review}
        JSONObject transferOpen;                  // the open residency transfer request, or null

        /** Sets assistanceTags from the fields: 60 or older, and each own need (PWD and medical once approved). */
        void retag() {
            assistanceTags = new JSONArray();
            String sixty = java.time.LocalDate.now().minusYears(60).toString();   // born on or before: a senior
            if (birthdate != null && birthdate.compareTo(sixty) <= 0) assistanceTags.put("Senior");
            if (isPwd && pwdReview != null && pwdReview.optString("status").equals("Approved")) assistanceTags.put("PWD");
            if (isPregnant) assistanceTags.put("Pregnant");
            if (needsMedical && medicalReview != null && medicalReview.optString("status").equals("Approved")) assistanceTags.put("Medical");
        }
    }

    final Map<Integer, String> barangays = new LinkedHashMap<>();   // id -> name
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();            // stored name -> file
    JSONArray hotlines = new JSONArray();
    JSONArray announcements = new JSONArray();
    JSONArray tips = new JSONArray();
    JSONArray chatOffices = new JSONArray();                       // offices residents chat with

    static Store load() throws IOException {
        Path path = Path.of(System.getProperty("standin.seed", "stubs/backend/seed.json"));
        if (!Files.exists(path)) {
            throw new IOException("seed file not found: " + path.toAbsolutePath()
                    + " (run from the project root or set -Dstandin.seed=<path>)");
        }
        try {
            JSONObject seed = new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
            Store s = new Store();
            JSONArray brgys = seed.getJSONArray("barangays");
            for (int i = 0; i < brgys.length(); i++) {
                JSONObject b = brgys.getJSONObject(i);
                s.barangays.put(b.getInt("id"), b.getString("name"));
            }
            s.hotlines = seed.optJSONArray("hotlines") != null ? seed.getJSONArray("hotlines") : s.hotlines;
            s.announcements = seed.optJSONArray("announcements") != null ? seed.getJSONArray("announcements") : s.announcements;
            s.tips = seed.optJSONArray("tips") != null ? seed.getJSONArray("tips") : s.tips;
            for (int i = 0; i < s.announcements.length(); i++) {   // photos the portal uploaded: files beside the seed
                JSONArray att = s.announcements.getJSONObject(i).optJSONArray("attachmentUrls");
                for (int j = 0; att != null && j < att.length(); j++) {
                    String name = att.getString(j).substring(Backend.UPLOADS.length());
                    s.uploads.put(name, new Upload(name, "image/jpeg", Files.readAllBytes(path.resolveSibling(name))));
                }
            }
            s.chatOffices = seed.optJSONArray("chatOffices") != null ? seed.getJSONArray("chatOffices") : s.chatOffices;
            s.home = seed.optJSONObject("home") != null ? seed.getJSONObject("home") : s.home;
            JSONArray accts = seed.optJSONArray("accounts");
            for (int i = 0; accts != null && i < accts.length(); i++) {
                JSONObject a = accts.getJSONObject(i);
                Account acc = new Account();
                acc.id = s.accounts.size() + 1;
                acc.email = a.getString("email").trim().toLowerCase();
                acc.password = a.getString("password");
                acc.fullName = a.getString("fullName");
                acc.barangayId = s.barangayId(a.getString("barangay"));
                acc.phone = a.optString("phone", "");
                acc.status = a.optString("accountStatus", "Pending");
                acc.memberSince = a.optString("memberSince", "2025-01-01");
                acc.householdCount = a.optInt("householdCount", 0);
                acc.sex = a.optString("sex", null);
                acc.birthdate = a.optString("birthdate", null);
                acc.houseAddress = a.optString("houseAddress", null);
                acc.isPwd = a.optBoolean("isPwd");
                acc.pwdReview = a.optJSONObject("pwdReview");
                acc.retag();
                if (a.optJSONArray("dependents") != null) acc.dependents = a.getJSONArray("dependents");
                s.accounts.put(acc.id, acc);
            }
            s.loadOffices(seed);
            if (seed.optJSONObject("reports") != null) s.reportSeed = seed.getJSONObject("reports");
            if (seed.optJSONObject("holdCodes") != null) s.holdCodes = seed.getJSONObject("holdCodes");
            return s;
        } catch (JSONException e) {
            throw new IOException("seed file " + path + " is not valid: " + e.getMessage(), e);
        }
    }

    Account account(int id) {
        return accounts.get(id);
    }

    Account accountByEmail(String email) {
        String e = email == null ? "" : email.trim().toLowerCase();
        for (Account a : accounts.values()) if (a.email.equals(e)) return a;
        return null;
    }

    String barangayName(int id) {
        return barangays.getOrDefault(id, "");
    }

    private int barangayId(String name) throws JSONException {
        for (Map.Entry<Integer, String> b : barangays.entrySet()) {
            if (b.getValue().equalsIgnoreCase(name)) return b.getKey();
        }
        throw new JSONException("unknown barangay in seed: " + name);
    }

    // ---- Office mode: the offices (seed), and the cases and SOS alerts residents send them ----

    static final class Office {
        String id, name, shortName, type;
        int barangayId;                 // a barangay's office sees that barangay only; 0 = all
        boolean handlesSos;
        boolean leads;                  // leads the cases it sees
        final Map<String, String> linkCodes = new HashMap<>();   // code -> expires "yyyy-MM-dd HH:mm:ss"
    }

    /** A resident's report: a case for every office that sees its barangay. */
    static final class Report {
        int id, accountId, barangayId;
        String type, description = "", photo, submittedAt, status = "Submitted";
        Double lat, lng;
        boolean urgent;
        String lead;                                              // office id, or null
        String hazard;                  // the type's hazard key (FIRE...) when sent by report_submit.php
        final Map<String, Desk> desks = new HashMap<>();          // office id -> its part
        final Set<String> sentTo = new HashSet<>();               // departments (office ids); none: all
    }

    /** One office's part in a case: my_state None/Seen/Confirmed/Responding/Done/Declined. */
    static final class Desk {
        String state = "None";
        Integer eta;
        String claim;                   // the linked phone handling it, or null
        String reason = "";
    }

    /** An SOS alert (trigger_sos.php): Active, Acknowledged, Resolved or Cancelled. */
    static final class Sos {
        int id, accountId, barangayId;
        double lat, lng;
        Integer accuracyM, eta;
        String triggeredAt, status = "Active", notes = "";
        boolean brgyDone;
    }

    final Map<String, Office> offices = new LinkedHashMap<>();
    final Map<Integer, Report> reports = new LinkedHashMap<>();
    final Map<Integer, Sos> sosAlerts = new LinkedHashMap<>();
    JSONArray declineCodes = new JSONArray();
    int officeLinkHours = 24;

    /** A phone linked to an office, by its session cookie; ended says why it was unlinked. */
    static final class Link {
        String session, officeId, label, model, csrf, linkedAt, ended, fcmToken;
        long expiresAtMs;
        JSONArray notices = new JSONArray();
    }

    final Map<String, Link> links = new LinkedHashMap<>();

    Report addReport(Account a, String type, int barangayId, Double lat, Double lng, boolean urgent) {
        Report r = new Report();
        r.id = reports.size() + 1;
        r.accountId = a.id;
        r.type = type;
        r.barangayId = barangayId;
        r.lat = lat;
        r.lng = lng;
        r.urgent = urgent;
        r.submittedAt = stamp(System.currentTimeMillis());
        for (Office o : offices.values()) if (o.leads && sees(o, barangayId)) r.lead = o.id;
        reports.put(r.id, r);
        return r;
    }

    Sos addSos(Account a, double lat, double lng, Integer accuracyM) {
        Sos s = new Sos();
        s.id = sosAlerts.size() + 1;
        s.accountId = a.id;
        s.barangayId = a.barangayId;
        s.lat = lat;
        s.lng = lng;
        s.accuracyM = accuracyM;
        s.triggeredAt = stamp(System.currentTimeMillis());
        sosAlerts.put(s.id, s);
        return s;
    }

    static boolean sees(Office o, int barangayId) {
        return o.barangayId == 0 || o.barangayId == barangayId;
    }

    /** A report reaches its barangay's office and the departments it was sent to. */
    static boolean sees(Office o, Report r) {
        return o.barangayId != 0 ? o.barangayId == r.barangayId : r.sentTo.isEmpty() || r.sentTo.contains(o.id);
    }

    /** A time as the app reads it: "yyyy-MM-dd HH:mm:ss" in this machine's zone. */
    static String stamp(long ms) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(ms));
    }

    private void loadOffices(JSONObject seed) throws JSONException {
        officeLinkHours = seed.optInt("officeLinkHours", officeLinkHours);
        if (seed.optJSONArray("declineCodes") != null) declineCodes = seed.getJSONArray("declineCodes");
        JSONArray list = seed.optJSONArray("offices");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            Office o = new Office();
            o.id = j.getString("id");
            o.name = j.getString("name");
            o.shortName = j.getString("short");
            o.type = j.getString("type");
            o.barangayId = j.has("barangay") ? barangayId(j.getString("barangay")) : 0;
            o.handlesSos = j.optBoolean("handlesSos");
            o.leads = j.optBoolean("leads");
            JSONArray codes = j.getJSONArray("linkCodes");
            for (int k = 0; k < codes.length(); k++) {
                o.linkCodes.put(codes.getJSONObject(k).getString("code"), codes.getJSONObject(k).getString("expiresAt"));
            }
            offices.put(o.id, o);
        }
    }

    // ---- Home (HomeApi): the seed's "home" settings, and each account's notifications ----

    JSONObject home = new JSONObject();                                   // sosDailyLimit, barangayCenters
    final Map<Integer, java.util.List<JSONObject>> notifications = new HashMap<>();   // newest first
    int lastNotificationId;

    // ---- Making a report (ReportApi): the seed's "reports" (types, landmarks, limits) ----

    JSONObject reportSeed = new JSONObject();

    // ---- Voice calls (CallsApi): placed by the web desk, or asked for by a call back; by id ----

    final java.util.concurrent.ConcurrentSkipListMap<Integer, CallsApi.VoiceCall> calls =
            new java.util.concurrent.ConcurrentSkipListMap<>();

    // ---- Case work (CaseDeskApi): what the offices' work on a report adds to it ----

    /** A phone sharing its location with the reporter (live_share.php). */
    static final class Share {
        String officeId, label;         // label: "<office short> responder", what the reporter sees
        double lat, lng;
        Integer accuracy;               // metres, or null
        long startedMs, atMs;           // when sharing started, when the last fix came
        String ended;                   // null while sharing; stopped, arrived, closed, expired
    }

    /** A report's case file: its history and the offices' work on it. */
    static final class CaseFile {
        final java.util.List<JSONObject> history = new java.util.ArrayList<>();   // {title, who, at, remark, status}, oldest first; status: the report's after it
        final Map<String, Share> shares = new LinkedHashMap<>();           // the sharing phone's link session -> its share
        final Map<String, JSONObject> holds = new HashMap<>();             // office id -> {code, label, reason, resume_at}
        final Map<String, String> remarks = new HashMap<>();               // office id -> its last remark
        final Map<String, String> via = new HashMap<>();                   // office id -> how it joined, if asked in
        final java.util.List<JSONObject> checks = new java.util.ArrayList<>();     // {id, text, sends_to (office id), urgent, state}
        JSONObject missingPerson;       // the missing person's details, with found_at, found_note once found; or null
        Integer groupedInto;            // the case this report was grouped into, or null
        boolean autoGrouped;            // grouped by the server's similar-report check, not yet confirmed
        final Set<String> reportedUser = new HashSet<>();                  // offices that reported the reporter
    }

    JSONObject holdCodes = new JSONObject();                              // code -> label (seed "holdCodes")
    final Map<Report, CaseFile> caseFiles = new HashMap<>();              // by the report itself
    final Map<Integer, String> officeCalls = new HashMap<>();             // call id -> the office phone's office id

    CaseFile caseFile(Report r) {
        return caseFiles.computeIfAbsent(r, k -> new CaseFile());
    }

    /** The barangay whose centre (seed "home.barangayCenters", approximate) is nearest, within 4 km; else null. */
    Integer barangayAt(Double lat, Double lng) {
        JSONObject centres = home.optJSONObject("barangayCenters");
        if (lat == null || lng == null || centres == null) return null;
        Integer best = null;
        double bestM = 4000;
        for (Map.Entry<Integer, String> e : barangays.entrySet()) {
            JSONArray c = centres.optJSONArray(e.getValue());
            if (c == null) continue;
            double m = metres(c.optDouble(0), c.optDouble(1), lat, lng);
            if (m < bestM) {
                bestM = m;
                best = e.getKey();
            }
        }
        return best;
    }

    /** Metres between two places (flat-earth, close enough within a town). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }
}
