package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's FCM token with the server (register_fcm_token.php),
 * checks Google Play Services availability, and offers a one-time notice
 * (notifyCallCapabilityOnce()) telling the user whether online calls can be
 * received automatically on this device.
 */
public class FcmTokenHelper {

    private static final String TAG = "FcmTokenHelper";

    /** Receives a readable description of a registration attempt's outcome. */
    public interface DebugCallback {
        void onResult(String message);
    }

    private static final String PREFS_NAME = "fcm_token_helper_prefs";
    private static final String KEY_CAPABILITY_NOTICE_SHOWN = "sos_call_capability_notice_shown";
    private static final String KEY_CAPABILITY_RESULT = "sos_call_capability_result";

    /**
     * Whether token registration succeeded the last time
     * notifyCallCapabilityOnce() recorded a result. Defaults to true until
     * such a result has been recorded on this device.
     */
    public static boolean isKnownToSupportOnlineCalls(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_CAPABILITY_RESULT, true);
    }

    /**
     * Runs a registration attempt and, once a conclusive result is known,
     * shows a dialog about online-call support and stores that result. Does
     * nothing after the notice has been shown once.
     */
    public static void notifyCallCapabilityOnce(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The notice is shown at most once per install; after that this returns without attempting
        // registration.
        if (prefs.getBoolean(KEY_CAPABILITY_NOTICE_SHOWN, false)) return;

        registerIfPossible(activity.getApplicationContext(), result -> {
            // Only a successful registration or a getToken() failure is
            // conclusive; any other outcome is not recorded, so the check
            // can run again later.
            boolean fcmRegistered = "FCM token registered OK".equals(result);
            // These literals must match the strings registerIfPossible passes to the callback.
            // Rewording either side makes every result inconclusive, so the notice would never
            // show.
            boolean definitive = fcmRegistered
                    || result.startsWith("getToken() failed");
            if (!definitive) return;

            // A result arriving after the screen is gone is dropped unrecorded, so a later call
            // tries again.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            String title = fcmRegistered
                    ? "Online Calls Supported"
                    : "Online Calls Available (App Must Stay Open)";
            String message = fcmRegistered
                    ? "This device supports SOS Online Calls."
                    : "This device can't receive the automatic incoming-call alert. "
                            + "If you send an SOS, please keep the app open afterward so you don't "
                            + "miss a call from officials — or they can always reach you by phone instead.";
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .show();
            // Record the outcome together with the notice so
            // isKnownToSupportOnlineCalls() reflects what the dialog said.
            prefs.edit()
                    .putBoolean(KEY_CAPABILITY_NOTICE_SHOWN, true)
                    .putBoolean(KEY_CAPABILITY_RESULT, fcmRegistered)
                    .apply();
        });
    }

    /**
     * Logs when Google Play Services is unavailable and, if the user can
     * resolve the problem, shows the standard error dialog.
     */
    public static void checkPlayServicesAndPromptIfNeeded(Activity activity) {
        // Any failure here is only logged, so the check never interrupts the calling screen.
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int code = availability.isGooglePlayServicesAvailable(activity);
            if (code != ConnectionResult.SUCCESS) {
                Log.w(TAG, "Google Play Services unavailable, code=" + code);
                if (availability.isUserResolvableError(code)) {
                    // 9002 is the request code the activity receives when the resolution dialog's
                    // flow returns.
                    availability.getErrorDialog(activity, code, 9002).show();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Play Services check failed", e);
        }
    }

    /**
     * Same registration with no outcome reporting.
     */
    public static void registerIfPossible(Context context) {
        registerIfPossible(context, null);
    }

    /**
     * Fetches the FCM token and posts it to the server, reporting the
     * outcome to debugCallback when one is given.
     */
    public static void registerIfPossible(Context context, DebugCallback debugCallback) {
        // Without an initialized Firebase app there is nothing to register;
        // skip quietly instead of letting FirebaseMessaging fail.
        if (FirebaseApp.getApps(context).isEmpty()) {
            // This outcome is not treated as conclusive by notifyCallCapabilityOnce, so its notice
            // stays pending.
            if (debugCallback != null) debugCallback.onResult("Firebase not initialized (no google-services.json at build time?)");
            return;
        }
        try {
            // The listener runs later, after this method has returned; every outcome below reaches
            // debugCallback at most once.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    String msg = task.getException() != null ? task.getException().toString() : "unknown";
                    Log.w(TAG, "getToken() failed: " + msg);
                    // This exact "getToken() failed" prefix is what notifyCallCapabilityOnce
                    // records as "not supported".
                    if (debugCallback != null) debugCallback.onResult("getToken() failed: " + msg);
                    return;
                }
                String token = task.getResult();
                if (token == null) {
                    // Reported but not conclusive, so the capability notice is retried later.
                    if (debugCallback != null) debugCallback.onResult("getToken() succeeded but returned null");
                    return;
                }
                try {
                    JSONObject body = new JSONObject();
                    // The server receives {"fcm_token": token} and nothing else.
                    body.put("fcm_token", token);
                    ApiClient.getInstance(context).post("register_fcm_token.php", body, new ApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            // Any successful reply is reported as registered;
                            // the response body is not inspected.
                            if (debugCallback != null) debugCallback.onResult("FCM token registered OK");
                        }
                        @Override
                        public void onError(String message) {
                            // A server or network failure is not conclusive, so the notice is
                            // retried rather than claiming calls are unsupported.
                            if (debugCallback != null) debugCallback.onResult("register_fcm_token.php failed: " + message);
                        }
                    });
                } catch (JSONException ignored) {}
            });
        } catch (Exception e) {
            // Only synchronous failures land here. The "threw:" prefix is not conclusive for the
            // capability notice.
            Log.w(TAG, "registerIfPossible() threw", e);
            if (debugCallback != null) debugCallback.onResult("threw: " + e);
        }
    }
}
