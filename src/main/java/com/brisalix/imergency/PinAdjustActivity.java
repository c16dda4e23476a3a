/*
 * Full-screen map screen where the user drags a pin away from a detection point and gets back the
 * chosen spot. onCreate reads the intent extras and shows a WebView map through ReportMap, handing
 * it a Bridge that the map's script calls on every pin move. Each move updates pinLat, pinLng and
 * pinDistance at once, then after a pause asks location_preview.php which barangay the spot falls
 * in. Those fields, together with lastPreview and previewOk, are read by renderPinText to set the
 * labels and enable the Use button, and by finishWithResult to build the result intent.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Adjust the pin" - full-screen map where the user corrects the auto-placed
 * pin.
 *
 * Re-resolving the barangay for candidate positions is preview-only: we hit
 * location_preview.php, which returns the barangay and distance for the spot.
 *
 * Intents in:  det_lat, det_lng (detection point), accuracy (float, m),
 *              limit_m, photo_url (nullable), barangay_name (nullable),
 *              last_seen (bool), landmarks (JSON string, nullable),
 *              pin_lat, pin_lng (restored pin, optional)
 * Result out:  adjusted (bool), adj_lat, adj_lng, adj_distance (int, m),
 *              preview (serialized location_preview.php JSON, nullable)
 */
public class PinAdjustActivity extends AppCompatActivity {

    public static final String EXTRA_DET_LAT = "det_lat";
    public static final String EXTRA_DET_LNG = "det_lng";
    public static final String EXTRA_ACCURACY = "accuracy";
    public static final String EXTRA_LIMIT = "limit_m";
    public static final String EXTRA_PHOTO_URL = "photo_url";
    public static final String EXTRA_BARANGAY = "barangay_name";
    public static final String EXTRA_LAST_SEEN = "last_seen";
    public static final String EXTRA_LANDMARKS = "landmarks";

    // Restored adjustment
    public static final String EXTRA_PIN_LAT = "pin_lat";
    public static final String EXTRA_PIN_LNG = "pin_lng";

    public static final String RESULT_ADJUSTED = "adjusted";
    public static final String RESULT_LAT = "adj_lat";
    public static final String RESULT_LNG = "adj_lng";
    public static final String RESULT_DISTANCE = "adj_distance";
    public static final String RESULT_PREVIEW = "preview";

    /**
     * A pin closer than this to the detection point counts as not moved: no preview is fetched,
     * the Use button stays enabled and the result reports adjusted=false.
     */
    private static final int MIN_MOVE_M = 3;
    /**
     * Quiet period after the last pin move before a preview request is sent, so dragging does not
     * fire a request per frame.
     */
    private static final long PREVIEW_DEBOUNCE_MS = 500;

    private double detLat, detLng;
    private int limit;
    private String photoUrl, detBarangay;
    private boolean lastSeen;

    private double pinLat, pinLng;
    /**
     * Rounded metres between the detection point and the current pin; drives the labels, the limit
     * check and the result.
     */
    private int pinDistance = 0;

    private JSONObject lastPreview;
    /**
     * Gates the Use button once the pin has moved: false after a failed, unrouted or over-limit
     * preview, true after a network error so an offline user can still confirm.
     */
    private boolean previewOk = true;
    /**
     * Generation counter: each fetch captures its incremented value and its callback drops the
     * response if the counter has changed since, so only the newest request can update the screen.
     */
    private int previewSeq = 0;

    private TextView tvBarangay, tvDistance, tvWarning;
    private Button btnUse;
    private ReportMap reportMap;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel a pending debounced fetch.
     */
    private final Runnable previewRunnable = this::fetchPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pin_adjust);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        Intent in = getIntent();
        // NaN defaults mark a missing detection point, which closes the screen below.
        detLat = in.getDoubleExtra(EXTRA_DET_LAT, Double.NaN);
        detLng = in.getDoubleExtra(EXTRA_DET_LNG, Double.NaN);
        float acc = in.getFloatExtra(EXTRA_ACCURACY, -1f);
        limit = in.getIntExtra(EXTRA_LIMIT, 50);
        photoUrl = in.getStringExtra(EXTRA_PHOTO_URL);
        detBarangay = in.getStringExtra(EXTRA_BARANGAY);
        lastSeen = in.getBooleanExtra(EXTRA_LAST_SEEN, false);

        if (Double.isNaN(detLat) || Double.isNaN(detLng)) {
            finish();
            return;
        }

        // Start where the user left off if they came back here, else at the
        // auto-placed spot.
        boolean restored = in.hasExtra(EXTRA_PIN_LAT) && in.hasExtra(EXTRA_PIN_LNG);
        // A restored pin gets its distance computed locally, because the map has not reported a
        // move yet.
        pinLat = restored ? in.getDoubleExtra(EXTRA_PIN_LAT, detLat) : detLat;
        pinLng = restored ? in.getDoubleExtra(EXTRA_PIN_LNG, detLng) : detLng;
        pinDistance = (int) Math.round(distanceMeters(detLat, detLng, pinLat, pinLng));

        JSONArray landmarks = null;
        String lmJson = in.getStringExtra(EXTRA_LANDMARKS);
        if (lmJson != null) {
            // Malformed landmark JSON is ignored and the map is shown without landmarks.
            try { landmarks = new JSONArray(lmJson); } catch (JSONException ignored) { }
        }

        tvBarangay = findViewById(R.id.tvPinBarangay);
        tvDistance = findViewById(R.id.tvPinDistance);
        tvWarning = findViewById(R.id.tvPinWarning);
        btnUse = findViewById(R.id.btnPinUse);

        TextView tvHelp = findViewById(R.id.tvPinHelp);
        tvHelp.setText(lastSeen
                ? getString(R.string.report_the_gray_dot_is_where)
                : getString(R.string.pin_help_photo, limit));
        if (lastSeen) {
            ((TextView) findViewById(R.id.tvPinTitle))
                    .setText(getString(R.string.report_where_was_the_person_last));
        }

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btnPinReset).setOnClickListener(v -> {
            if (reportMap != null) reportMap.reset();
        });
        btnUse.setOnClickListener(v -> finishWithResult());

        WebView web = findViewById(R.id.webPinMap);
        reportMap = new ReportMap(web, new Bridge());
        // A negative accuracy means none was given and is passed as null; the pin coordinates are
        // null unless restored, so the map starts the pin on the detection point.
        reportMap.show(ReportMap.config("adjust",
                detLat, detLng,
                acc >= 0 ? acc : null,
                restored ? pinLat : null, restored ? pinLng : null,
                limit,
                landmarks));

        renderPinText(null);
        // Only a restored pin needs an immediate preview; a fresh pin sits on the detection point
        // at distance 0.
        if (restored) fetchPreview();
    }

    private void renderPinText(String warning) {
        // The colour is reset to red on every render because fetchPreview may have turned it
        // yellow for an earlier warning.
        tvWarning.setTextColor(getColor(R.color.home_danger));
        if (pinDistance < MIN_MOVE_M) {
            tvBarangay.setText(detBarangay != null && !detBarangay.isEmpty()
                    ? "Brgy. " + detBarangay
                    : getString(lastSeen
                            ? R.string.report_your_location
                            : R.string.report_photo_location));
            tvDistance.setText(getString(lastSeen
                    ? R.string.report_pinned_where_you_are_now
                    : R.string.report_pinned_where_the_photo_was));
        } else {
            String name = lastPreview != null ? lastPreview.optString("barangay_name", "") : "";
            // org.json's optString yields the text "null" for a JSON null, so that case is treated
            // as no name.
            if ("null".equals(name)) name = "";
            tvBarangay.setText(!name.isEmpty() ? "Brgy. " + name
                    : getString(lastPreview == null
                            ? R.string.pin_checking_barangay
                            : R.string.pin_outside_municipality));
            tvDistance.setText(getString(lastSeen ? R.string.pin_m_from_you : R.string.pin_m_from_photo, pinDistance));
        }

        // Warnings default to red; fetchPreview turns non-blocking ones yellow.
        if (warning == null && pinDistance > limit) {
            warning = getString(lastSeen ? R.string.pin_too_far_you : R.string.pin_too_far_photo, limit);
        }
        tvWarning.setText(warning != null ? warning : "");
        tvWarning.setVisibility(warning != null ? View.VISIBLE : View.GONE);

        // For example, with limit 50: distance 2 is always usable, distance 40 is usable unless
        // the preview failed, and distance 60 never is.
        boolean canUse = (pinDistance < MIN_MOVE_M) || (previewOk && pinDistance <= limit);
        btnUse.setEnabled(canUse);
        btnUse.setAlpha(canUse ? 1f : 0.5f);
    }

    private void fetchPreview() {
        final int seq = ++previewSeq;
        String url;
        try {
            // Locale.US keeps a dot as the decimal separator whatever the device locale;
            // coordinates are sent with six decimals.
            url = ApiConfig.USER_BASE_URL + "location_preview.php"
                    + "?latitude=" + String.format(Locale.US, "%.6f", pinLat)
                    + "&longitude=" + String.format(Locale.US, "%.6f", pinLng)
                    + (photoUrl != null ? "&photo_url=" + URLEncoder.encode(photoUrl, "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
            // On this path no request is sent and the current state stays as it is.
            return;
        }

        ApiClient.getInstance(getApplicationContext()).getAbsolute(url, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // Ignore responses that are out of date or that arrive after the screen is
                // closing.
                if (seq != previewSeq || isFinishing() || isDestroyed()) return;
                if (!body.optBoolean("success", false)) {
                    lastPreview = null;
                    previewOk = false;
                    renderPinText(body.optString("error", getString(R.string.pin_couldnt_check)));
                    return;
                }
                lastPreview = body;
                String msg = body.optString("message", "");
                // The spot counts as routed only when barangay_id is present, not JSON null and
                // not empty.
                boolean routed = !body.isNull("barangay_id")
                        && !body.optString("barangay_id", "").isEmpty();
                // A response without within_limit is treated as within the limit.
                boolean withinLimit = !body.has("within_limit") || body.optBoolean("within_limit", true);
                previewOk = routed && withinLimit;

                String warning = null;
                if (!routed) {
                    // The server's message is shown unless it is empty or the text "null", in
                    // which case a generic one is used.
                    warning = (!msg.isEmpty() && !"null".equals(msg))
                            ? msg : getString(R.string.pin_spot_outside);
                } else if (!withinLimit) {
                    // The limit in the message comes from the server's adjust_limit_m when
                    // present, falling back to the local limit.
                    warning = getString(lastSeen ? R.string.pin_too_far_you : R.string.pin_too_far_photo,
                            body.optInt("adjust_limit_m", limit));
                } else if (detBarangay != null && !detBarangay.isEmpty()
                        && !detBarangay.equals(body.optString("barangay_name", ""))) {
                    warning = getString(R.string.pin_other_barangay, body.optString("barangay_name", ""));
                }
                renderPinText(warning);
                // Only a non-blocking warning turns yellow; blocking ones keep the red set in
                // renderPinText.
                if (warning != null && previewOk) tvWarning.setTextColor(getColor(R.color.home_warning)); // other-barangay note = yellow
            }

            @Override
            public void onError(String message) {
                if (seq != previewSeq || isFinishing() || isDestroyed()) return;
                // Offline/transient failure - don't block confirming.
                lastPreview = null;
                previewOk = true;
                renderPinText(getString(R.string.pin_no_connection));
            }
        });
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // An unmoved pin returns only adjusted=false, so the caller keeps the original spot.
        if (pinDistance < MIN_MOVE_M) {
            data.putExtra(RESULT_ADJUSTED, false);
        } else {
            data.putExtra(RESULT_ADJUSTED, true);
            data.putExtra(RESULT_LAT, pinLat);
            data.putExtra(RESULT_LNG, pinLng);
            data.putExtra(RESULT_DISTANCE, pinDistance);
            // The preview is passed on as its JSON text because an intent cannot carry a
            // JSONObject.
            if (lastPreview != null) data.putExtra(RESULT_PREVIEW, lastPreview.toString());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Haversine great-circle distance on a sphere of mean radius 6371000 m; for example, 0.001
     * degrees of latitude gives 6371000 × 0.00001745 ≈ 111 m.
     */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        final double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public final class Bridge {
        @JavascriptInterface
        public void onPinMoved(double lat, double lng, int distanceM) {
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                previewSeq++; // invalidate any in-flight preview
                pinLat = lat;
                pinLng = lng;
                // A negative distance from the map is clamped to 0.
                pinDistance = Math.max(0, distanceM);
                // The preview for the old spot no longer applies; until a new one arrives, the
                // labels show the pending state and the Use button follows only the local limit.
                lastPreview = null;
                previewOk = pinDistance <= limit;
                renderPinText(null);
                // Each move cancels the pending fetch, so a request runs only after 500 ms without
                // moves; moving back within MIN_MOVE_M cancels it and sends none.
                handler.removeCallbacks(previewRunnable);
                if (pinDistance >= MIN_MOVE_M) {
                    handler.postDelayed(previewRunnable, PREVIEW_DEBOUNCE_MS);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending preview fetches and posted moves so nothing touches the views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (reportMap != null) reportMap.destroy();
        super.onDestroy();
    }
}
