package com.brisalix.imergency;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brisalix.imergency.network.ApiClient;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CallActivity hosts an active in-app voice call using the Agora Voice SDK.
 *
 * It joins a channel with the credentials passed in the intent, streams microphone
 * audio, routes playback to the loudspeaker, and reports the "ended" lifecycle event
 * (to call_status.php, or to TaskCalls for alert calls) when the call ends.
 */
public class CallActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the microphone prompt;
     * results for any other code are ignored there.
     */
    private static final int REQUEST_RECORD_AUDIO = 9001;

    private RtcEngine rtcEngine;

    // Call details
    private String callId;
    private String channelName;
    private String agoraAppId;
    private String agoraToken;
    /**
     * Parsed from a string extra; stays 0 when the extra is missing or not a number, and that 0 is
     * passed to joinChannel as is.
     */
    private int agoraUid;
    private String callerName;

    // Alert call (reports to TaskCalls instead of call_status.php).
    private boolean taskCall = false;
    // Role of the local session for the alert call.
    private String callAs = "user";

    // State
    private boolean isMuted = false;
    private boolean isSpeakerOn = true;
    private boolean callConnected = false;
    /**
     * Guards the single "ended" report. endCall, finishAfterDelay, onDestroy and the ring poll all
     * check or set it, so the status is posted at most once.
     */
    private boolean resolved = false; // true once we've reported a final status

    // UI
    private TextView tvTimer;
    // Outgoing alert calls ring until the other side answers.
    private boolean outgoing = false;
    /**
     * Kept apart from timerHandler so onUserJoined can cancel the ringing polls without touching
     * the clock; onDestroy clears both queues.
     */
    private final Handler ringPollHandler =
            new Handler(Looper.getMainLooper());
    private ImageView ivMuteIcon;
    private ImageView ivSpeakerIcon;

    // Elapsed-time timer shown while the call is connected.
    private final Handler timerHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every second until removed by endCall or onDestroy. For example, 125 s
     * elapsed shows "02:05".
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // It is only posted from onUserJoined, after callStartElapsedMs is set, so it never
            // counts from the initial 0.
            long elapsedSec = (System.currentTimeMillis() - callStartElapsedMs) / 1000L;
            long m = elapsedSec / 60;
            long s = elapsedSec % 60;
            tvTimer.setText(String.format("%02d:%02d", m, s));
            timerHandler.postDelayed(this, 1000);
        }
    };

    private long callStartElapsedMs = 0;

    /**
     * Each callback moves to the UI thread with runOnUiThread before touching views or the state
     * fields that the main-looper handlers also read.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            runOnUiThread(() -> {
                applySpeaker();
                tvTimer.setText(outgoing ? "Ringing…" : "Waiting for the other side…");
                // Only outgoing alert calls poll; the first poll runs RING_POLL_MS (2 s) after
                // joining.
                if (outgoing) ringPollHandler.postDelayed(ringPoll, RING_POLL_MS);
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            runOnUiThread(() -> {
                callConnected = true;
                applySpeaker(); // re-apply once the call is live
                // The ring is answered, so pending polls stop; ringPoll also returns early once
                // callConnected is true.
                ringPollHandler.removeCallbacks(ringPoll);
                // Ring is answered — the clock counts UP from here.
                callStartElapsedMs = System.currentTimeMillis();
                timerHandler.post(timerRunnable);
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // A remote hang-up ends the local call too, reporting "ended" through endCall's
            // single-report guard.
            runOnUiThread(() -> endCall());
        }

        @Override
        public void onError(int err) {
            runOnUiThread(() -> {
                // Errors after the other side has joined are ignored here; only a failure before
                // that closes the screen.
                if (!callConnected) {
                    tvTimer.setText("Connection failed.");
                    finishAfterDelay();
                }
            });
        }
    };

    // ══════════════════════════════════════════════════════════════════════
    //  LIFECYCLE
    // ══════════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // Read call data from intent
        Intent intent = getIntent();
        callId = intent.getStringExtra("callId");
        channelName = intent.getStringExtra("channelName");
        agoraAppId = intent.getStringExtra("agoraAppId");
        agoraToken = intent.getStringExtra("agoraToken");
        callerName = intent.getStringExtra("callerName");

        // taskCall sends status reports through TaskCalls; outgoing turns on the ringing text and
        // the polling.
        taskCall = intent.getBooleanExtra("taskCall", false);
        outgoing = intent.getBooleanExtra("outgoing", false);
        String asExtra = intent.getStringExtra("as");
        if (asExtra != null) callAs = asExtra;

        String uidStr = intent.getStringExtra("agoraUid");
        agoraUid = 0;
        if (uidStr != null) {
            try { agoraUid = Integer.parseInt(uidStr); } catch (NumberFormatException ignored) {}
        }

        // Populate UI
        TextView tvName = findViewById(R.id.tv_call_name);
        // Falls back to a fixed title when the caller name is null or empty, with a different one
        // for alert calls.
        tvName.setText(callerName != null && !callerName.isEmpty()
                ? callerName : (taskCall ? "Call" : "Balete Safety Office"));
        tvTimer = findViewById(R.id.tv_call_timer);
        ivMuteIcon = findViewById(R.id.iv_call_mute_icon);
        ivSpeakerIcon = findViewById(R.id.iv_call_speaker_icon);

        // Button listeners
        findViewById(R.id.btn_call_mute).setOnClickListener(v -> toggleMute());
        findViewById(R.id.btn_call_speaker).setOnClickListener(v -> toggleSpeaker());
        findViewById(R.id.btn_call_end).setOnClickListener(v -> endCall());

        // Request microphone permission, then join the channel
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Joining then waits for onRequestPermissionsResult, which relies on tvTimer already
            // being bound above.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else {
            initAgoraAndJoin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // An empty grantResults, as when the prompt is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initAgoraAndJoin();
            } else {
                tvTimer.setText("Microphone permission is needed for calls.");
                finishAfterDelay();
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  AGORA
    // ══════════════════════════════════════════════════════════════════════

    private void initAgoraAndJoin() {
        // callId is not required here; without it the call still runs, but reportStatus reports
        // nothing.
        if (agoraAppId == null || agoraToken == null || channelName == null) {
            tvTimer.setText("Missing call details.");
            finishAfterDelay();
            return;
        }

        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = getApplicationContext();
            config.mAppId = agoraAppId;
            config.mEventHandler = rtcEventHandler;
            // Any exception from setup or joining lands in the catch below, which shows the
            // message and closes after the delay.
            rtcEngine = RtcEngine.create(config);

            // Two-way call: both sides publish their microphone as broadcasters and subscribe to
            // each other's audio.
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            rtcEngine.enableAudio();
            // The first route follows isSpeakerOn, which starts true, so calls begin on the
            // loudspeaker.
            rtcEngine.setDefaultAudioRoutetoSpeakerphone(isSpeakerOn);

            ChannelMediaOptions options = new ChannelMediaOptions();
            options.autoSubscribeAudio = true;
            options.publishMicrophoneTrack = true;
            options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;

            rtcEngine.joinChannel(agoraToken, channelName, agoraUid, options);
        } catch (Exception e) {
            tvTimer.setText("Could not start the call.");
            finishAfterDelay();
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  CONTROLS
    // ══════════════════════════════════════════════════════════════════════

    private void toggleMute() {
        isMuted = !isMuted;
        // The flag and icon change even when no engine exists yet; the engine is only told when it
        // does.
        if (rtcEngine != null) rtcEngine.muteLocalAudioStream(isMuted);
        ivMuteIcon.setImageResource(isMuted ? R.drawable.ic_mic_off : R.drawable.ic_mic);
    }

    private void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        applySpeaker();
        ivSpeakerIcon.setImageResource(isSpeakerOn ? R.drawable.ic_speaker : R.drawable.ic_speaker_off);
    }

    /**
     * Routes the live call to the loudspeaker (or off it, for earpiece playback).
     *
     * Sets the communication audio mode and then explicitly picks the device: Agora's
     * speaker API on the engine, plus, on Android 12+, the platform's communication
     * device override.
     */
    private void applySpeaker() {
        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(isSpeakerOn);
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // The mode is set before the device is picked; resetAudio undoes it last by returning
            // to MODE_NORMAL.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isSpeakerOn) {
                    // If no built-in speaker is listed, no device is set and the route stays as it
                    // was.
                    for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices()) {
                        if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            am.setCommunicationDevice(dev);
                            break;
                        }
                    }
                } else {
                    // Clearing the override hands the device choice back to the system.
                    am.clearCommunicationDevice();
                }
            } else {
                // Pre-Android-12 path.
                am.setSpeakerphoneOn(isSpeakerOn);
            }
        } catch (Exception ignored) {
        }
    }

    /** Hands audio back to the normal routing once the call is over. */
    private void resetAudio() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // Undoes applySpeaker in reverse order: first the device override, then the mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            } else {
                am.setSpeakerphoneOn(false);
            }
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  END CALL
    // ══════════════════════════════════════════════════════════════════════

    /** Polls TaskCalls while an outgoing alert call is still ringing. */
    private static final long RING_POLL_MS = 2000;

    private final Runnable ringPoll = new Runnable() {
        @Override
        public void run() {
            // Checked before each request and again on the response, since the call may connect or
            // end while a request is in flight.
            if (resolved || callConnected) return;
            TaskCalls.status(getApplicationContext(), callAs, callId, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(int httpCode, JSONObject body) {
                    if (resolved || callConnected) return;
                    // A missing status counts as still ringing, so polling goes on.
                    String st = body.optString("status", "Ringing");
                    // Only these four statuses close the screen; any other value polls again after
                    // 2 s.
                    if ("Declined".equals(st) || "Missed".equals(st)
                            || "Ended".equals(st) || "Failed".equals(st)) {
                        tvTimer.setText("Declined".equals(st) ? "Call declined."
                                : "Missed".equals(st) ? "No answer." : "Call ended.");
                        // Set before finishAfterDelay, so no "ended" is reported for a call the
                        // server has already closed.
                        resolved = true;
                        finishAfterDelay();
                        return;
                    }
                    ringPollHandler.postDelayed(ringPoll, RING_POLL_MS);
                }

                @Override
                public void onError(String message) {
                    // After a failed request the poll retries in 3 s and keeps retrying until the
                    // call connects or is resolved.
                    ringPollHandler.postDelayed(ringPoll, 3000);
                }
            });
        }
    };

    private void endCall() {
        if (resolved) return; // already ended / ending
        resolved = true;
        // The ring poll is not removed here; it stops on its own because resolved is now true.
        timerHandler.removeCallbacks(timerRunnable);
        reportStatus("ended");
        cleanupAgora();
        finish();
    }

    /** Posts the call lifecycle event to call_status.php on a best-effort basis. */
    private void reportStatus(String action) {
        // Without a callId nothing is reported on either path.
        if (callId == null) return;
        // Alert calls report through TaskCalls.
        if (taskCall) {
            TaskCalls.report(getApplicationContext(), callAs, callId, action);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("call_id", callId);
            payload.put("action", action);
            ApiClient.getInstance(getApplicationContext()).post("call_status.php", payload, new ApiClient.JsonCallback() {
                // The response and any failure are ignored; the call closes either way.
                @Override public void onSuccess(int httpCode, JSONObject body) { /* no-op */ }
                @Override public void onError(String message) { /* best-effort reporting */ }
            });
        } catch (JSONException ignored) {
            // best-effort reporting
        }
    }

    private void cleanupAgora() {
        if (rtcEngine != null) {
            // Leaves before the static destroy. Nulling the field makes a second call, such as
            // onDestroy after endCall, skip this block, while resetAudio still runs every time.
            rtcEngine.leaveChannel();
            RtcEngine.destroy();
            rtcEngine = null;
        }
        // Give audio back to the normal routing; the call is over.
        resetAudio();
    }

    /** Brief delay so the status message is readable before closing on hard failure. */
    private void finishAfterDelay() {
        // Posted on timerHandler, so onDestroy's removeCallbacksAndMessages cancels it if the
        // activity dies first; onDestroy then reports and cleans up by itself.
        timerHandler.postDelayed(() -> {
            // Reports only if nothing else has. A declined or missed ring has already set resolved
            // without reporting.
            if (!resolved) {
                resolved = true;
                reportStatus("ended");
            }
            cleanupAgora();
            finish();
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending timer ticks, ring polls and any delayed finish.
        timerHandler.removeCallbacksAndMessages(null);
        ringPollHandler.removeCallbacksAndMessages(null);
        // endCall and the delayed finish set resolved first, so this reports only when the
        // activity is torn down some other way. A configuration change only rebuilds the screen,
        // and the new one joins the same channel again.
        if (!resolved && !isChangingConfigurations()) {
            // Activity torn down without a clean end (e.g. killed) — still close cleanly.
            resolved = true;
            reportStatus("ended");
        }
        cleanupAgora();
    }
}
