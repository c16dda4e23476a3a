/*
 * Runs the analysis of one report draft at a time per draft id, in the background. start() marks
 * the id as running, stamps the draft ANALYZING and starts a repeating heartbeat on the main
 * looper. It then hands the draft to a single worker thread, which prepares the upload copy when
 * needed and posts the form. finish() writes READY or FAILED and frees the id. The RUNNING set is
 * the state shared by start(), the heartbeat, isRunningHere() and finish().
 */
package com.brisalix.imergency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the analysis of a report draft's photo in this process: prepares the upload copy, sends it
 * with the description to report_analyze.php and keeps the draft's heartbeat while it runs. The
 * draft ends ready (with the reply under "analysis") or failed (with "error").
 */
public final class ReportAnalyzeWorker {

    /** Draft ids whose analysis runs in this process now. */
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<>());

    /** Well under ReportDraftStore.STALE_MS, so a running draft is never marked interrupted. */
    private static final long HEARTBEAT_MS = 30_000;
    /**
     * One thread, so photo preparation for several drafts runs one after another and off the main
     * thread.
     */
    private static final ExecutorService PREP = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every start() with the application context; BEAT and finish() read it.
     */
    private static Context app;
    private static final Runnable BEAT = new Runnable() {
        @Override public void run() {
            // Iterates a copy, so ids added or removed by other threads meanwhile cannot disturb
            // the loop.
            for (String id : RUNNING.toArray(new String[0])) {
                ReportDraftStore.update(app, id, "heartbeat_ms", System.currentTimeMillis());
            }
            // The chain stops by itself once no draft runs; the next start() posts it again.
            if (!RUNNING.isEmpty()) MAIN.postDelayed(this, HEARTBEAT_MS);
        }
    };

    private ReportAnalyzeWorker() {}

    public static boolean isRunningHere(String draftId) {
        return RUNNING.contains(draftId);
    }

    /** Starts (or restarts) the check of a draft with its current description. */
    public static void start(Context c, String draftId) {
        app = c.getApplicationContext();
        // add() returns false for an id already running, so a second call leaves the draft and the
        // running request untouched.
        if (!RUNNING.add(draftId)) return;
        long now = System.currentTimeMillis();
        // Clears any earlier error and sets both timestamps to now, so the draft looks freshly
        // alive.
        ReportDraftStore.update(app, draftId, "state", ReportDraftStore.ANALYZING, "error", null,
                "started_ms", now, "heartbeat_ms", now);
        // Removing first keeps a single BEAT chain however many drafts start.
        MAIN.removeCallbacks(BEAT);
        MAIN.postDelayed(BEAT, HEARTBEAT_MS);
        PREP.execute(() -> {
            JSONObject d = ReportDraftStore.get(app, draftId);
            // A draft deleted meanwhile just frees its id; no state is written.
            if (d == null) { RUNNING.remove(draftId); return; }
            File upload = null;
            String photo = d.optString("photo_path", null);
            if (photo != null) {
                // Reuses the stored upload copy while it still exists; a missing key gives an
                // empty path, which is not a file.
                upload = new File(d.optString("upload_path", ""));
                if (!upload.isFile()) {
                    try {
                        upload = PhotoPrep.prepareForUpload(photo, ReportDraftStore.uploadDir(app)).file;
                    } catch (IOException e) {
                        // The 0 send time is harmless: finish() reads it only when an analysis is
                        // given.
                        finish(draftId, 0, null, e.getMessage());
                        return;
                    }
                    ReportDraftStore.update(app, draftId, "upload_path", upload.getAbsolutePath());
                }
            }
            Map<String, String> f = new HashMap<>();
            f.put("description", d.optString("description"));
            // "lng" is read only when "lat" exists, as both come together.
            if (d.has("lat")) {
                f.put("latitude", String.valueOf(d.optDouble("lat")));
                f.put("longitude", String.valueOf(d.optDouble("lng")));
            }
            // Accuracy is sent as whole metres, e.g. 12.6 gives "13".
            if (d.has("accuracy")) f.put("accuracy_m", String.valueOf(Math.round(d.optDouble("accuracy"))));
            long sent = System.currentTimeMillis();
            ApiClient.getInstance(app).postMultipartAbsolute(ApiConfig.USER_BASE_URL + "report_analyze.php",
                    f, "photo", upload, new ApiClient.JsonCallback() {
                        @Override public void onSuccess(int code, JSONObject body) {
                            // A reply without success counts as failed, with the server's error or
                            // the fallback text.
                            finish(draftId, sent, body.optBoolean("success") ? body : null,
                                    body.optString("error", app.getString(R.string.report_this_report_could_not_be)));
                        }
                        @Override public void onError(String message) {
                            finish(draftId, 0, null, message);
                        }
                    }, 90);
        });
    }

    /** Ends a run: ready with the analysis, or failed with the error. */
    private static void finish(String draftId, long sentMs, JSONObject analysis, String error) {
        if (analysis != null) {
            // Elapsed time since sending, in whole seconds and at least 1: 400 ms rounds to 0 and
            // is raised to 1, 2600 ms gives 3.
            ReportDraftStore.recordAiSeconds(app, Math.max(1, Math.round((System.currentTimeMillis() - sentMs) / 1000.0)));
            ReportDraftStore.update(app, draftId, "state", ReportDraftStore.READY, "analysis", analysis);
        } else {
            ReportDraftStore.update(app, draftId, "state", ReportDraftStore.FAILED, "error", error);
        }
        // Freed only after the final state is written, so isRunningHere() stays true until then.
        RUNNING.remove(draftId);
    }
}
