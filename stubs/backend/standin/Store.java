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
        JSONArray assistanceTags = new JSONArray();
        String photoUrl;            // null until an avatar is uploaded
        String lockQuestion;        // app-lock recovery question, null if none
        String lockAnswer;          // kept trimmed and lower-cased
        String lockCode;            // last e-mailed app-lock code
        long lockCodeExpiresAt;
        long privacyAcceptedAt;
        String privacyReason;
        final Set<String> fcmTokens = new HashSet<>();
    }

    final Map<Integer, String> barangays = new LinkedHashMap<>();   // id -> name
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();            // stored name -> file
    JSONArray hotlines = new JSONArray();
    JSONArray announcements = new JSONArray();
    JSONArray tips = new JSONArray();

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
                if (a.optJSONArray("assistanceTags") != null) acc.assistanceTags = a.getJSONArray("assistanceTags");
                s.accounts.put(acc.id, acc);
            }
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
}
