package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local-only store for report drafts (up to 3 active).
 *
 * Every draft is a small JSON object kept in one file
 * (report_drafts/drafts.json), optionally pointing at a photo file and an
 * upload file that are deleted together with the draft.
 *
 * Lifecycle states:
 *   analyzing   — the draft is being checked right now.
 *   ready       — the check finished.
 *   failed      — the check failed.
 *   interrupted — the check stopped without finishing (no heartbeat for
 *                 STALE_MS and no worker running it in this process).
 *   expired     — more than EXPIRE_MS passed since capture.
 */
public final class ReportDraftStore {

    public static final String ANALYZING = "analyzing";
    public static final String READY = "ready";
    public static final String FAILED = "failed";
    public static final String INTERRUPTED = "interrupted";
    public static final String EXPIRED = "expired";

    /**
     * Checked against activeCount, so every state except expired takes a slot, including failed
     * and interrupted.
     */
    public static final int MAX_DRAFTS = 3;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, measured from baseTime, so the capture time counts when the
     * draft has one.
     */
    public static final long EXPIRE_MS = 60L * 60L * 1000L;          // 1 hour grace
    // An analyzing draft whose heartbeat has been silent this long is
    // marked interrupted.
    public static final long STALE_MS = 2L * 60L * 1000L;

    private ReportDraftStore() {}

    /**
     * Creates the directory on first use. A failed mkdirs is not checked here, so later reads and
     * writes see it as an IOException.
     */
    private static File dir(Context c) {
        File d = new File(c.getApplicationContext().getFilesDir(), "report_drafts");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Private directory where incoming photos are staged before prep. */
    public static File uploadDir(Context c) {
        File d = new File(dir(c), "upload");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File file(Context c) {
        return new File(dir(c), "drafts.json");
    }

    /**
     * A missing, unreadable or unparsable file reads as an empty list, so no exception reaches
     * callers from here.
     */
    private static JSONArray readAll(Context c) {
        File f = file(c);
        if (!f.exists()) return new JSONArray();
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length. The loop keeps reading because one read
            // may return fewer bytes, and it stops early at end of file, so only the off bytes
            // actually read are decoded.
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            return new JSONArray(new String(buf, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Atomic write: write the full payload to a temp file, FSYNC it, then
     * rename over the list file. Without the sync, a power-loss could rename
     * a truncated file into place and readAll's JSONException fallback would
     * lose every draft at once.
     */
    private static void writeAll(Context c, JSONArray all) {
        File f = file(c);
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(all.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();   // power-durable before the rename points at it
        } catch (IOException e) {
            return;               // keep the previous list file intact
        }
        // renameTo may refuse to replace an existing file. In that case the old list is removed
        // and the rename is tried again.
        if (!tmp.renameTo(f)) { //noinspection ResultOfMethodCallIgnored
            f.delete();
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(f);
        }
    }

    /** All live drafts, newest first. Purges drafts older than 25 hours
     *  (and their files) and marks drafts past EXPIRE_MS as expired. */
    public static synchronized List<JSONObject> list(Context c) {
        JSONArray all = readAll(c);
        List<JSONObject> out = new ArrayList<>();
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            if (d == null) continue;
            // Hard-stale by capture age (falls back to creation time).
            if (now - baseTime(d) > 25L * 60L * 60L * 1000L) {
                deleteFile(d.optString("photo_path", null));
                deleteFile(d.optString("upload_path", null));
                changed = true;
                continue;
            }
            // Analyzing drafts are never marked expired here; the 25 h purge still removes them.
            if (!EXPIRED.equals(d.optString("state")) && !ANALYZING.equals(d.optString("state"))
                    && now - baseTime(d) > EXPIRE_MS) {
                try { d.put("state", EXPIRED); changed = true; } catch (JSONException ignored) {}
            }
            out.add(d);
        }
        // The file is written before sorting, so it keeps insertion order. Entries that are not
        // JSON objects are dropped on this rewrite.
        if (changed) writeAll(c, toArray(out));
        // Sorted by created_ms, not baseTime, so a draft with an older capture can still rank
        // first.
        Collections.sort(out, (a, b) ->
                Long.compare(b.optLong("created_ms"), a.optLong("created_ms")));
        return out;
    }

    /**
     * Time base for age-based rules: the capture time when the draft carries
     * one, else its creation time.
     */
    public static long baseTime(JSONObject d) {
        long cap = d.optLong("captured_ms", 0);
        return cap > 0 ? cap : d.optLong("created_ms", 0);
    }

    /**
     * Returns a fresh parse of the file. Changes to the returned object are kept only through save
     * or update.
     */
    public static synchronized JSONObject get(Context c, String id) {
        if (id == null) return null;
        JSONArray all = readAll(c);
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            if (d != null && id.equals(d.optString("id"))) return d;
        }
        return null;
    }

    /** The newest draft in the analyzing state, or null if there is none. */
    public static synchronized JSONObject analyzing(Context c) {
        // list is newest first, so the first match is the newest. Calling list may also purge
        // drafts and rewrite the file.
        for (JSONObject d : list(c)) {
            if (ANALYZING.equals(d.optString("state"))) return d;
        }
        return null;
    }

    /**
     * Counts every draft that is not expired. list runs first, so drafts past 25 h are purged
     * before counting.
     */
    public static synchronized int activeCount(Context c) {
        int n = 0;
        for (JSONObject d : list(c)) {
            if (!EXPIRED.equals(d.optString("state"))) n++;
        }
        return n;
    }

    /**
     * Create a new draft in the analyzing state. Returns null when
     * MAX_DRAFTS drafts are already active.
     */
    public static synchronized JSONObject create(Context c, String photoPath, Double lat, Double lng,
                                                 Float accuracyM, long capturedMs, boolean isMock,
                                                 String description) {
        // Count-check INSIDE the lock: outside it, two parallel creates both
        // read MAX-1 active, both pass, and the store exceeds MAX_DRAFTS.
        if (activeCount(c) >= MAX_DRAFTS) return null;
        // Read after activeCount, so any purge it wrote is already in the array this appends to.
        JSONArray all = readAll(c);
        JSONObject d = new JSONObject();
        try {
            d.put("id", UUID.randomUUID().toString());
            d.put("created_ms", System.currentTimeMillis());
            d.put("state", ANALYZING);
            // Heartbeat starts at creation so a fresh row is not marked stale.
            d.put("heartbeat_ms", System.currentTimeMillis());
            if (photoPath != null) d.put("photo_path", photoPath);
            // Coordinates are stored only as a pair; one without the other stores neither.
            if (lat != null && lng != null) { d.put("lat", lat); d.put("lng", lng); }
            if (accuracyM != null) d.put("accuracy", accuracyM.floatValue());
            // Always stored, even as 0. baseTime treats 0 or less as absent and falls back to
            // created_ms.
            d.put("captured_ms", capturedMs);
            d.put("is_mock", isMock);
            d.put("description", description == null ? "" : description);
        } catch (JSONException e) {
            return null;
        }
        all.put(d);
        writeAll(c, all);
        return d;
    }

    /**
     * Replaces the stored entry that has the same id. If that id is no longer in the file, nothing
     * is written, so a deleted draft does not come back.
     */
    public static synchronized void save(Context c, JSONObject draft) {
        JSONArray all = readAll(c);
        String id = draft.optString("id");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            if (d != null && id.equals(d.optString("id"))) {
                try { all.put(i, draft); } catch (JSONException ignored) {}
                writeAll(c, all);
                return;
            }
        }
    }

    /**
     * Atomically mutate one draft under the store lock, so concurrent updates
     * can never clobber each other via a stale read-modify-write. Pass
     * key/value pairs; a null value REMOVES the key. Returns the updated JSON,
     * or null if the draft is gone.
     */
    public static JSONObject update(Context c, String id, Object... keyValues) {
        // This is the same monitor as the synchronized static methods, so get and save re-enter it
        // and no other store call runs between the read and the write.
        synchronized (ReportDraftStore.class) {
            JSONObject d = get(c, id);
            if (d == null) return null;
            try {
                // Keys must be Strings. A trailing key with no value is ignored.
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    Object v = keyValues[i + 1];
                    if (v == null) d.remove((String) keyValues[i]);
                    else d.put((String) keyValues[i], v);
                }
            } catch (JSONException e) {
                // Nothing is saved, but pairs applied before the failure still show in the
                // returned object.
                return d;
            }
            save(c, d);
            return d;
        }
    }

    /**
     * Always rewrites the file, even when no id matches. Entries that are not objects are dropped
     * along the way.
     */
    public static synchronized void delete(Context c, String id) {
        JSONArray all = readAll(c);
        JSONArray keep = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            if (d == null) continue;
            if (id != null && id.equals(d.optString("id"))) {
                deleteFile(d.optString("photo_path", null));
                deleteFile(d.optString("upload_path", null));
            } else {
                keep.put(d);
            }
        }
        writeAll(c, keep);
    }

    /**
     * Flags analyzing drafts as interrupted when no worker in this process is
     * running them and their heartbeat has been silent for STALE_MS.
     */
    public static synchronized void markStale(Context c) {
        JSONArray all = readAll(c);
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            if (d == null || !ANALYZING.equals(d.optString("state"))) continue;
            String id = d.optString("id");
            // A draft that a worker in this process is still running stays analyzing, even with an
            // old heartbeat.
            if (ReportAnalyzeWorker.isRunningHere(id)) continue;
            // A missing heartbeat reads as 0, which is always older than STALE_MS. For example, a
            // heartbeat 90 s ago stays analyzing; one 120 s or more ago becomes interrupted.
            if (now - d.optLong("heartbeat_ms", 0) < STALE_MS) continue;
            try {
                d.put("state", INTERRUPTED);
                d.put("error", "The check stopped before it finished "
                        + "(the app was closed or the signal was lost).");
                changed = true;
            } catch (JSONException ignored) {}
        }
        if (changed) writeAll(c, all);
    }

    /**
     * Null or empty paths and files already gone are skipped. A failed delete is not reported.
     */
    private static void deleteFile(String path) {
        if (path == null || path.isEmpty()) return;
        File f = new File(path);
        if (f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    private static JSONArray toArray(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        return a;
    }

    // ---- Adaptive wait: remember how long past AI checks have taken -----------
    private static final int AI_SECONDS_KEEP = 4;   // earlier runs kept after the newest one

    /**
     * Records how long one AI check took, as a tiny rolling history (newest
     * first) so one outlier doesn't swing the estimate.
     */
    public static void recordAiSeconds(Context c, long seconds) {
        // Accepted range is 1 to 300 s inclusive.
        if (seconds <= 0 || seconds > 300) return;   // ignore absurd/aborted runs
        SharedPreferences p = c.getSharedPreferences("report_timing", Context.MODE_PRIVATE);
        String old = p.getString("ai_seconds", "");
        StringBuilder sb = new StringBuilder(String.valueOf(seconds));
        // The history is a comma-separated string, newest first. At most AI_SECONDS_KEEP older
        // values follow the new one, so five are kept: "20,18,22,19,25" plus 30 becomes
        // "30,20,18,22,19".
        String[] parts = old.isEmpty() ? new String[0] : old.split(",");
        for (int i = 0; i < parts.length && i < AI_SECONDS_KEEP; i++) {
            sb.append(',').append(parts[i]);
        }
        p.edit().putString("ai_seconds", sb.toString()).apply();
    }

    /** Learned average AI-check duration in seconds, or 0 if never measured. */
    public static int typicalAiSeconds(Context c) {
        String s = c.getSharedPreferences("report_timing", Context.MODE_PRIVATE)
                .getString("ai_seconds", "");
        if (s.isEmpty()) return 0;
        long sum = 0; int n = 0;
        // Entries that don't parse are skipped and not counted. For example, "30,20,18,22,19"
        // gives 109 / 5 = 21.8, rounded to 22.
        for (String t : s.split(",")) {
            try { sum += Long.parseLong(t.trim()); n++; } catch (NumberFormatException ignored) {}
        }
        return n == 0 ? 0 : (int) Math.round((double) sum / n);
    }
}
