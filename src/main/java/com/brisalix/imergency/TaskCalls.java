package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers for task calls in family and office mode: reporting the call's end,
 * reading its status, opening the call screens and polling for incoming calls.
 * Office mode uses the office client and the office task_call endpoint; family mode uses
 * the regular client and task_call_status.php.
 */
public final class TaskCalls {
    private TaskCalls() {}

    public static final String EXTRA_TASK_CALL = "taskCall";
    public static final String EXTRA_AS = "as";
    public static final String EXTRA_OUTGOING = "outgoing";

    public static ApiClient api(Context ctx, String as) {
        // Any value other than "office", null included, selects the regular client.
        return "office".equals(as) ? ApiClient.getOfficeInstance(ctx) : ApiClient.getInstance(ctx);
    }

    /** Absolute URL of the office task call endpoint. */
    private static String officeUrl() { return OfficeSession.web("official/task_call.php"); }

    public static String statusUrl() { return ApiConfig.BASE_URL + "task_call_status.php"; }

    /** Best-effort close report. In office mode both "ended" and "cancelled" are sent
     *  as op "ended"; other actions are not reported there. */
    public static void report(Context ctx, String as, String callId, String action) {
        // A null id sends nothing and calls no callback.
        if (callId == null) return;
        JSONObject p = new JSONObject();
        boolean office = "office".equals(as);
        // Office: only the end of a call is reported, with call_id as an int.
        if (office && !"ended".equals(action) && !"cancelled".equals(action)) return;
        try {
            // Office ids must parse as an int. A non-numeric id ends the call silently, as does a
            // JSON error.
            if (office) { p.put("op", "ended"); p.put("call_id", Integer.parseInt(callId)); p.put("csrf", OfficeSession.csrf(ctx)); }
            else { p.put("call_id", callId); p.put("action", action); p.put("as", as); }
        } catch (JSONException e) { return; } catch (NumberFormatException e) { return; }
        // Fire-and-forget: both outcomes are ignored, so callers learn nothing about delivery.
        api(ctx, as).postAbsolute(office ? officeUrl() : statusUrl(), p, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int s, JSONObject b) {}
            @Override public void onError(String err) {}
        });
    }

    /** One-shot status GET for a call. */
    public static void status(Context ctx, String as, String callId, ApiClient.JsonCallback cb) {
        if ("office".equals(as)) api(ctx, as).getAbsolute(officeUrl() + "?op=status&call_id=" + callId, cb);
        else api(ctx, as).getAbsolute(statusUrl() + "?as=" + as + "&call_id=" + callId, cb);
    }

    /** Open the full-screen ringing UI for an incoming task call. */
    public static void showIncoming(Context ctx, JSONObject call, String as) {
        Intent i = new Intent(ctx, IncomingCallActivity.class);
        // NEW_TASK lets this start from a non-Activity context. CLEAR_TOP clears activities above
        // an IncomingCallActivity already in that task instead of stacking on them.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // call_id and agora_uid arrive as JSON numbers; pass them on as Strings.
        i.putExtra("callId", String.valueOf(call.optInt("call_id")));
        i.putExtra("channelName", call.optString("channel_name"));
        i.putExtra("agoraAppId", call.optString("agora_app_id"));
        i.putExtra("agoraToken", call.optString("agora_token"));
        i.putExtra("agoraUid", String.valueOf(call.optLong("agora_uid")));
        i.putExtra("callerName", call.optString("caller_name"));
        i.putExtra(EXTRA_TASK_CALL, true);
        i.putExtra(EXTRA_AS, as);
        ctx.startActivity(i);
    }

    /** Open CallActivity for an outgoing task call. */
    public static void showOutgoing(Activity a, JSONObject call, String as) {
        Intent i = new Intent(a, CallActivity.class);
        // Ints as String (see {@link #showIncoming}).
        i.putExtra("callId", String.valueOf(call.optInt("call_id")));
        i.putExtra("channelName", call.optString("channel_name"));
        i.putExtra("agoraAppId", call.optString("agora_app_id"));
        i.putExtra("agoraToken", call.optString("agora_token"));
        i.putExtra("agoraUid", String.valueOf(call.optLong("agora_uid")));
        // The other party of an outgoing call is the callee.
        i.putExtra("callerName", call.optString("callee_name"));
        i.putExtra(EXTRA_TASK_CALL, true);
        i.putExtra(EXTRA_AS, as);
        i.putExtra(EXTRA_OUTGOING, true);
        a.startActivity(i);
    }

    /** Polls for incoming task calls while running and shows each new one once. */
    public static final class Poller {
        private final Activity activity;
        private final String as;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean running = false;
        /** Bumped on each start so callbacks from an earlier chain do not reschedule. */
        private int generation = 0;
        /**
         * This field is static, so it is shared by every Poller and kept across stop and start. It
         * holds only the latest key, so calls A, then B, then A again show A twice.
         */
        private static String lastShown = "";

        public Poller(Activity activity, String as) {
            this.activity = activity;
            this.as = as;
        }

        public void start() {
            // Guard keeps a second start from creating a second tick chain.
            if (running) return;
            running = true;
            generation++;
            // First check shortly after start.
            handler.postDelayed(tick, 1500);
        }

        public void stop() {
            running = false;
            // A request already in flight still returns, but its callback checks running and so
            // does not reschedule.
            handler.removeCallbacks(tick);
        }

        private final Runnable tick = new Runnable() {
            public void run() {
                if (!running) return;
                // Office mode does not poll.
                if ("office".equals(as)) { stop(); return; }
                String url = statusUrl() + "?incoming=1";
                final int gen = generation;
                api(activity, as).getAbsolute(url, new ApiClient.JsonCallback() {
                    public void onSuccess(int status, JSONObject body) {
                        // Show each call id only once.
                        JSONObject c = body.optJSONObject("call");
                        if (running && c != null && !activity.isFinishing()) {
                            // The key is as + ":" + the call id, so for call 42 it is the mode
                            // followed by ":42". markShown must build the same string.
                            String key = as + ":" + c.optInt("call_id");
                            if (!key.equals(lastShown)) {
                                lastShown = key;
                                showIncoming(activity, c, as);
                            }
                        }
                        // The next check comes after 6 s; errors wait 10 s instead.
                        if (running && gen == generation) handler.postDelayed(tick, 6000);
                    }
                    public void onError(String error) {
                        // Quiet retry with a longer delay.
                        if (running && gen == generation) handler.postDelayed(tick, 10000);
                    }
                });
            }
        };

        /** Marks a call as already shown so the poller does not surface it again. */
        public static void markShown(String as, String callId) {
            // callId must be the decimal form of the id, since tick builds its key from optInt.
            lastShown = as + ":" + callId;
        }
    }
}
