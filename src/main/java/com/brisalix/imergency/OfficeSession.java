package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session, URL and device-push plumbing for Office mode. State lives in its own prefs file and
 * the office {@link ApiClient} has its own cookie jar.
 */
public final class OfficeSession {

    /**
     * API_BASE includes the office/ folder; get and link.php resolve here.
     */
    private static final String API_BASE =
            ApiConfig.ORIGIN + "/app-web/public/api/office/";
    /**
     * web() removes "/api/", so ".../public/api/" becomes ".../public/" before the path is
     * appended.
     */
    private static final String WEB_BASE =
            ApiConfig.ORIGIN + "/app-web/public/api/"; // web() strips the api/ segment

    private static final String PREFS = "office_mode_prefs";

    private OfficeSession() {}

    private static SharedPreferences prefs(Context c) {
        // The application context gives the same prefs file no matter which screen asks.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ==========  URLs  ========== */

    public static ApiClient api(Context c) {
        return ApiClient.getOfficeInstance(c);
    }

    public static String api(String queryAndParams) {
        return API_BASE + queryAndParams;
    }

    /** Web endpoints that live outside the api/ folder (task_call.php, ...). */
    public static String web(String queryAndParams) {
        return WEB_BASE.replace("/api/", "/") + queryAndParams;
    }

    /* ==========  session state  ========== */

    /** True while signed in and the stored expiry (if any) has not passed. */
    public static boolean signedIn(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("signed_in", false)) return false;
        long exp = p.getLong("expires_at_ms", 0);
        // 0 means no expiry was stored, which happens when the link body had no device object.
        return exp == 0 || exp > System.currentTimeMillis();
    }

    /** Office mode is on only while signed in and the mode flag is set. */
    public static boolean isOfficeMode(Context c) {
        return signedIn(c) && prefs(c).getBoolean("mode_office", false);
    }

    public static void setOfficeMode(Context c, boolean on) {
        prefs(c).edit().putBoolean("mode_office", on).apply();
    }

    public static String csrf(Context c) { return prefs(c).getString("csrf", ""); }
    public static String officeName(Context c) { return prefs(c).getString("office_name", ""); }
    public static String officeShort(Context c) { return prefs(c).getString("office_short", ""); }
    public static String officeType(Context c) { return prefs(c).getString("office_type", ""); }
    public static String officeId(Context c) { return prefs(c).getString("office_id", ""); }
    public static boolean handlesSos(Context c) { return prefs(c).getBoolean("handles_sos", false); }
    public static String label(Context c) { return prefs(c).getString("label", ""); }
    public static String model(Context c) { return prefs(c).getString("model", ""); }
    public static String linkedAt(Context c) { return prefs(c).getString("linked_at", ""); }
    public static long expiresAtMs(Context c) { return prefs(c).getLong("expires_at_ms", 0); }

    /** True when the linked office's type is Barangay. */
    public static boolean isBarangay(Context c) {
        return "Barangay".equals(officeType(c));
    }

    /* ==========  save / clear  ========== */

    /** Store the link response body: office, device, expiry and CSRF token. */
    public static void save(Context c, JSONObject body) {
        if (body == null) return;
        JSONObject office = body.optJSONObject("office");
        JSONObject device = body.optJSONObject("device");
        SharedPreferences.Editor e = prefs(c).edit()
                .putBoolean("signed_in", true);
        if (office != null) {
            e.putString("office_name", office.optString("name"))
                    .putString("office_short", office.optString("short"))
                    .putString("office_type", office.optString("type"))
                    .putString("office_id", office.optString("id"))
                    .putBoolean("handles_sos", office.optBoolean("handles_sos"));
        }
        if (device != null) {
            e.putString("label", device.optString("label"))
                    .putString("model", device.optString("model"))
                    .putString("linked_at", device.optString("linked_at"))
                    .putLong("expires_at_ms", System.currentTimeMillis()
                            + device.optLong("expires_in", 0) * 1000L);
        }
        String csrf = body.optString("csrf", "");
        // An empty or missing token keeps the one already stored.
        if (!csrf.isEmpty()) e.putString("csrf", csrf);
        e.apply();
    }

    /** A 401, or a body with signed_out true, means the session is gone. */
    public static boolean isSignedOut(int httpCode, JSONObject data) {
        return httpCode == 401 || (data != null && data.optBoolean("signed_out", false));
    }

    /** Wipe local state + the office cookie jar (callers navigate back to the scanner themselves). */
    public static void signOutLocal(Context c) {
        // clear() removes every key, including mode_office and csrf.
        prefs(c).edit().clear().apply();
        ApiClient.getOfficeInstance(c).clearCookies();
    }

    /** POST logout, then wipe local state. */
    public static void signOut(Context c, Runnable onFinished) {
        api(c).postAbsolute(api("logout.php"), new JSONObject(), new ApiClient.JsonCallback() {
            @Override public void onSuccess(int code, JSONObject data) {
                signOutLocal(c);
                if (onFinished != null) onFinished.run();
            }
            @Override public void onError(String message) {
                signOutLocal(c); // signing out locally always happens, even offline
                if (onFinished != null) onFinished.run();
            }
        });
    }

    /* ==========  device push  ========== */

    public static void registerPushToken(Context c) {
        // Tokens are only sent with a session; sendPushToken checks again because the token
        // arrives later.
        if (!signedIn(c)) return;
        try {
            // With no Firebase app initialized, FirebaseMessaging.getInstance cannot be used, so
            // registration is skipped.
            if (FirebaseApp.getApps(c).isEmpty()) return;
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null)
                    sendPushToken(c, task.getResult());
            });
        } catch (Exception ignored) {}
    }

    public static void sendPushToken(Context c, String token) {
        if (!signedIn(c) || token == null) return;
        JSONObject body = new JSONObject();
        try { body.put("fcm_token", token); } catch (JSONException e) { return; }
        api(c).postAbsolute(api("fcm_token.php"), body, new ApiClient.JsonCallback() {
            // The reply is ignored; sending the token never affects the session.
            @Override public void onSuccess(int code, JSONObject data) { }
            @Override public void onError(String message) { }
        });
    }
}
