package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;

/**
 * Client-side fallback for incoming calls on an active SOS: polls the
 * backend for a ringing call and, when a new one is found, opens the same
 * IncomingCallActivity a push-delivered call would open.
 *
 * Polling is limited to a 20-minute window measured from when the SOS was
 * sent, a hard ceiling rather than polling forever.
 */
public class IncomingCallPoller {

    private static final String TAG = "IncomingCallPoller";

    /** Poll every 5 seconds, for at most 20 minutes. */
    private static final long POLL_INTERVAL_MS = 5_000;
    /**
     * 20 × 60 × 1,000 = 1,200,000 ms, well within int range before widening to long.
     */
    private static final long MAX_DURATION_MS = 20 * 60 * 1_000;

    /**
     * Delay between notifying the listener of a delivered call and actually
     * launching the full-screen ringer.
     */
    private static final long UNLOCK_TO_LAUNCH_DELAY_MS = 350;

    /**
     * Bound to the main looper, so ticks, stop() and the launch all run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Notified when a poll discovers a ringing call and this object is about to
     * open IncomingCallActivity — once per actual delivery, not on
     * every tick that sees the same still-ringing call.
     */
    public interface CallDeliveredListener {
        void onCallDelivered();
    }

    /** Optional listener for newly delivered calls. */
    private static CallDeliveredListener callDeliveredListener;

    public static void setCallDeliveredListener(CallDeliveredListener listener) {
        callDeliveredListener = listener;
    }

    private static String activeSosId;
    private static String lastHandledCallId;
    private static Runnable pollRunnable;
    private static long stopAtElapsedMs;

    /**
     * Starts polling for ringing calls on this SOS for the next 20
     * minutes, from now. Any polling already running is stopped first.
     */
    public static void start(Context appContext, String sosId) {
        start(appContext, sosId, 0L);
    }

    /**
     * Overload for resuming a polling window that started earlier —
     * {@code alreadyElapsedMs} is how much of the original 20-minute window
     * has already passed, so only the remaining time is polled. A
     * non-positive remainder starts nothing and returns immediately.
     */
    public static void start(Context appContext, String sosId, long alreadyElapsedMs) {
        stop();
        // Example: alreadyElapsedMs of 300,000 (5 min) leaves a 900,000 ms (15 min) window.
        long windowMs = MAX_DURATION_MS - alreadyElapsedMs;
        if (windowMs <= 0) {
            Log.d(TAG, "Resumed SOS is already past its polling window, not starting.");
            return;
        }
        activeSosId = sosId;
        // Cleared per start, so a callId handled on an earlier SOS can ring again.
        lastHandledCallId = null;
        // The deadline uses elapsedRealtime(), so wall-clock changes don't shorten or extend the
        // window.
        stopAtElapsedMs = SystemClock.elapsedRealtime() + windowMs;

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // stop() clears activeSosId, so a run already dequeued before removeCallbacks
                // exits here.
                if (activeSosId == null) return;
                if (SystemClock.elapsedRealtime() >= stopAtElapsedMs) {
                    Log.d(TAG, "20-minute polling window elapsed, stopping.");
                    stop();
                    return;
                }
                tick(appContext);
                // Rescheduled right after sending, not after the response, so ticks stay 5 s apart
                // even when a request is slow.
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        handler.post(pollRunnable);
    }

    /**
     * True if a polling window that started {@code alreadyElapsedMs} ago
     * still has time left.
     */
    public static boolean isWithinWindow(long alreadyElapsedMs) {
        // Same arithmetic as start(): true exactly when start() would begin polling.
        return MAX_DURATION_MS - alreadyElapsedMs > 0;
    }

    public static void stop() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        activeSosId = null;
    }

    /**
     * Milliseconds left in the current polling window, or -1 if
     * nothing is being polled or the window has run out.
     */
    public static long getRemainingMs() {
        if (activeSosId == null) return -1;
        long left = stopAtElapsedMs - SystemClock.elapsedRealtime();
        return left > 0 ? left : -1;
    }

    public static String getActiveSosId() {
        return activeSosId;
    }

    private static void tick(final Context appContext) {
        // Captured so the request and the launched intent keep this SOS id even if polling is
        // restarted meanwhile.
        final String sosId = activeSosId;
        if (sosId == null) return;

        ApiClient.getInstance(appContext).get("check_incoming_call.php?sos_id=" + sosId,
                new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int code, JSONObject body) {
                // A reply for an SOS whose polling has stopped since is dropped.
                if (!sosId.equals(activeSosId)) return;
                // Every tick without a ringing call ends here; the HTTP code is not consulted.
                if (!body.optBoolean("ringing", false)) return;

                final String callId = body.optString("callId", null);
                // Deduplicates: a call still ringing on later ticks is delivered only once.
                if (callId == null || callId.equals(lastHandledCallId)) return;
                lastHandledCallId = callId;

                // The listener runs before the 350 ms delay, so it acts before the ringer opens.
                if (callDeliveredListener != null) {
                    callDeliveredListener.onCallDelivered();
                }

                handler.postDelayed(() -> {
                    Intent intent = new Intent(appContext, IncomingCallActivity.class);
                    // Required because the activity is started from an application context, not
                    // from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("callId", callId);
                    intent.putExtra("sosId", sosId);
                    // Missing fields become empty strings. taskCall and "as" are never set, so
                    // IncomingCallActivity treats the call as a non-task "user" call.
                    intent.putExtra("channelName", body.optString("channelName"));
                    intent.putExtra("agoraAppId", body.optString("agoraAppId"));
                    intent.putExtra("agoraToken", body.optString("agoraToken"));
                    intent.putExtra("agoraUid", body.optString("agoraUid"));
                    intent.putExtra("callerName", body.optString("callerName"));
                    appContext.startActivity(intent);
                }, UNLOCK_TO_LAUNCH_DELAY_MS);
            }

            @Override
            public void onError(String message) {
                // Best-effort safety net — one failed check is never worth
                // surfacing to the user; the next tick simply tries again.
            }
        });
    }
}
