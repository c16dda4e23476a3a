/*
 * Rings and vibrates over the lock screen for an incoming call until one of four things ends it:
 * the user accepts, the user declines, 30 seconds pass, or a status poll sees the call is no
 * longer "Ringing". Every ending path goes through the shared resolved flag, then stops the sound
 * and vibration, cancels the timeout and removes the pending poll, so only the first ending takes
 * effect. Task calls use TaskCalls for their status checks and reports, and other calls use
 * ApiClient endpoints. Accepting forwards the call extras to CallActivity.
 */
package com.brisalix.imergency;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown when the office rings the user.
 * Vibrates + rings until the user answers or declines, the call ends on
 * the backend, or 30 seconds pass (then marked missed).
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Entries are delay, on, off: start at once, buzz 800 ms, pause 800 ms. The repeat index 1
     * passed to createWaveform loops from the buzz entry, so this repeats until vibrator.cancel().
     */
    private static final long[] VIBRATE_PATTERN = {0, 800, 800};

    /* How often to poll the call status to detect that the call has ended. */
    private static final long STATUS_POLL_INTERVAL_MS = 2_000L;

    /* Ring timeout: if the user doesn't act in 30s, mark as missed */
    private static final int RING_TIMEOUT_MS = 30_000;

    /**
     * Only one sound source is used. ringPlayer is kept when the bundled tone starts, and ringtone
     * is set only as the fallback, which is why stopRinging checks both.
     */
    private MediaPlayer  ringPlayer;
    private Ringtone     ringtone;
    private Vibrator     vibrator;
    private CountDownTimer timeoutTimer;

    /**
     * Bound to the main looper, so every poll runnable runs on the UI thread.
     */
    private final Handler  statusPollHandler = new Handler(Looper.getMainLooper());
    private Runnable       statusPollRunnable;

    private String callId, channelName, agoraAppId, agoraToken, agoraUid, callerName, sosId;
    /**
     * Set by whichever ending runs first; accept, resolve, the poll callback and onDestroy all
     * test it, so at most one status is reported per screen.
     */
    private boolean resolved = false; // prevents double-report
    /** Task-management call — see TaskCalls.java. */
    private boolean taskCall = false;
    /**
     * Defaults to "user" unless the "as" extra is given. It is passed to TaskCalls and forwarded
     * to CallActivity.
     */
    private String  callAs   = "user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show over the lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }

        setContentView(R.layout.activity_incoming_call);

        // Any of these extras may be null. A null callId turns off both status polling and status
        // reporting.
        callId      = getIntent().getStringExtra("callId");
        sosId       = getIntent().getStringExtra("sosId");
        channelName = getIntent().getStringExtra("channelName");
        agoraAppId  = getIntent().getStringExtra("agoraAppId");
        agoraToken  = getIntent().getStringExtra("agoraToken");
        agoraUid    = getIntent().getStringExtra("agoraUid");
        callerName  = getIntent().getStringExtra("callerName");
        taskCall    = getIntent().getBooleanExtra("taskCall", false);
        String asExtra = getIntent().getStringExtra("as");
        if (asExtra != null) callAs = asExtra;
        if (taskCall) TaskCalls.Poller.markShown(callAs, callId);

        TextView tvName = findViewById(R.id.tv_incoming_call_name);
        tvName.setText(callerName != null && !callerName.isEmpty()
            ? callerName : "Emergency Desk");

        findViewById(R.id.btn_incoming_call_accept).setOnClickListener(v -> accept());
        findViewById(R.id.btn_incoming_call_decline).setOnClickListener(v -> resolve("declined"));

        // Dismiss the heads-up notification that triggered this screen (if any).
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(5501);

        // All three start only after the layout and extras are in place, because the poll and
        // timeout callbacks read callId and taskCall.
        startRinging();
        startTimeout();
        startStatusPoll();
    }

    private void startRinging() {
        try {
            // If building, preparing or starting this player throws, the catch releases the
            // half-built player and falls back to the device's default ringtone.
            Uri ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/raw/imergency_call_ringtone");
            ringPlayer = new MediaPlayer();
            ringPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ringPlayer.setDataSource(this, ringtoneUri);
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
            ringPlayer.start();
        } catch (Exception e) {
            if (ringPlayer != null) {
                try { ringPlayer.release(); } catch (Exception ignored) {}
                ringPlayer = null;
            }
            try {
                ringtone = RingtoneManager.getRingtone(this,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    // Ringtone.setLooping exists only from API 28. On older versions the fallback
                    // ringtone plays once, while vibration keeps repeating.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { ringtone.setLooping(true); }
                    ringtone.play();
                }
            } catch (Exception ignored) {}
        }

        // From API 31 the default vibrator comes from VibratorManager. On earlier versions the
        // older VIBRATOR_SERVICE is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager)
                    getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = vm != null ? vm.getDefaultVibrator() : null;
        } else {
            @SuppressWarnings("deprecation")
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator = v;
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 1));
        }
    }

    private void stopRinging() {
        if (ringPlayer != null) {
            try { if (ringPlayer.isPlaying()) ringPlayer.stop(); } catch (Exception ignored) {}
            try { ringPlayer.release(); } catch (Exception ignored) {}
            ringPlayer = null;
        }
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        if (vibrator != null) vibrator.cancel();
    }

    private void startTimeout() {
        // The tick interval equals the whole timeout, so onTick does nothing useful. After 30 s,
        // onFinish calls resolve("missed"), which returns early if the call was already answered
        // or declined.
        timeoutTimer = new CountDownTimer(RING_TIMEOUT_MS, RING_TIMEOUT_MS) {
            @Override public void onTick(long millisUntilFinished) {}
            @Override public void onFinish() { resolve("missed"); }
        }.start();
    }

    private void startStatusPoll() {
        // Without a callId there is nothing to query, so the screen ends only by user action or
        // timeout.
        if (callId == null) return;
        statusPollRunnable = () -> {
            if (resolved) return;

            ApiClient.JsonCallback cb = new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(int httpCode, JSONObject body) {
                    if (resolved) return;
                    // The fallback applies only when the body has no "status". Example: a task
                    // call answered with 404 and an empty body gets "Ended", so the screen closes.
                    // Any other reply without a status gets "Ringing", and polling continues.
                    String status = body.optString("status",
                            taskCall && httpCode == 404 ? "Ended" : "Ringing");
                    if (!"Ringing".equals(status)) {
                        // This path reports nothing back, because the backend already considers
                        // the call over.
                        resolved = true;
                        stopRinging();
                        if (timeoutTimer != null) timeoutTimer.cancel();
                        stopStatusPoll();
                        Toast.makeText(getApplicationContext(), "The call has ended.", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // The next poll is scheduled only after a reply arrives, so at most one
                        // request is in flight. The 2 s gap counts from that reply.
                        statusPollHandler.postDelayed(statusPollRunnable, STATUS_POLL_INTERVAL_MS);
                    }
                }
                @Override
                public void onError(String error) {
                    // Failed requests are retried at the same interval until the call is resolved.
                    if (!resolved) statusPollHandler.postDelayed(statusPollRunnable, STATUS_POLL_INTERVAL_MS);
                }
            };
            // Task-management calls use their own status endpoint via TaskCalls.
            if (taskCall) {
                TaskCalls.status(getApplicationContext(), callAs, callId, cb);
            } else {
                ApiClient.getInstance(getApplicationContext())
                        .get("call_poll_status.php?call_id=" + callId, cb);
            }
        };
        // The first check runs at once; later checks follow STATUS_POLL_INTERVAL_MS after each
        // reply.
        statusPollHandler.post(statusPollRunnable);
    }

    private void stopStatusPoll() {
        if (statusPollRunnable != null) statusPollHandler.removeCallbacks(statusPollRunnable);
    }

    private void accept() {
        if (resolved) return;
        resolved = true;
        stopRinging();
        if (timeoutTimer != null) timeoutTimer.cancel();
        stopStatusPoll();
        // "answered" is reported before CallActivity opens. The extras are copied one by one so
        // CallActivity gets the same channel, credentials and task-call settings.
        reportStatus("answered");

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("callId",      callId);
        intent.putExtra("sosId",       sosId);
        intent.putExtra("channelName", channelName);
        intent.putExtra("agoraAppId",  agoraAppId);
        intent.putExtra("agoraToken",  agoraToken);
        intent.putExtra("agoraUid",    agoraUid);
        intent.putExtra("callerName",  callerName);
        intent.putExtra("taskCall",    taskCall);
        intent.putExtra("as",          callAs);
        startActivity(intent);
        finish();
    }

    private void resolve(String action) {
        if (resolved) return;
        resolved = true;
        stopRinging();
        if (timeoutTimer != null) timeoutTimer.cancel();
        stopStatusPoll();
        reportStatus(action);
        finish();
    }

    /**
     * The server response is ignored, and a JSONException while building the payload drops the
     * report silently.
     */
    private void reportStatus(String action) {
        if (callId == null) return;
        if (taskCall) {
            TaskCalls.report(getApplicationContext(), callAs, callId, action);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("call_id", callId);
            payload.put("action",  action);
            ApiClient.getInstance(getApplicationContext())
                .post("call_status.php", payload, new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {}
                    @Override public void onError(String error) {}
                });
        } catch (JSONException ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs again even after an ending path already ran. stopRinging and the null
        // checks make this repeat harmless.
        stopRinging();
        if (timeoutTimer != null) timeoutTimer.cancel();
        stopStatusPoll();
        // If activity died without a resolution (e.g. app killed), mark missed. A configuration
        // change only rebuilds the screen, and the new one keeps ringing.
        if (!resolved && !isChangingConfigurations()) { resolved = true; reportStatus("missed"); }
    }
}
