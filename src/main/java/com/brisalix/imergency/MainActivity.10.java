package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final long NOTIF_POPUP_POLL_MS = 5000;

    // Set when the coach-mark tour is being replayed on request.
    private boolean replayingTour = false;

    // Header popup currently open, and the header icon it belongs to - only one at a time.
    private PopupWindow openHeaderPopup;
    private View openHeaderPopupAnchor;
    private final Handler locationPopupHandler = new Handler(Looper.getMainLooper());
    private final Handler notifPopupPollHandler = new Handler(Looper.getMainLooper());
    private Runnable locationPopupRefreshRunnable;
    private LiveLocation liveLocation;
    private PopupWindow currentLocationPopup;
    private PopupWindow notifPopupWindow;
    private View notifPopupView;
    private Runnable notifPopupPoll;
    private LocationManager locationManager;
    private LocationListener currentLocationPopupListener;

    // Latest fix shown in the location popup, its accuracy and when it arrived.
    private Double lastPopupLat, lastPopupLng;
    private Float lastPopupAccuracyM;
    private long lastPopupUpdateAt;
    private LiveLocation.Listener popupFixListener;
    // Last lat/lng the address line was resolved for, so the popup re-resolves the address
    // only once the fix has moved noticeably.
    private Double lastResolvedLat, lastResolvedLng;

    private JSONArray cachedNotifications;

    // Time of the last touch on the notifications list. Plus the anchor/time of a
    // notifications popup that was just dismissed, so that same tap doesn't re-open it.
    private long notifTouchAtMs = 0;
    private View justAutoDismissedAnchor;
    private long justAutoDismissedAtMs;

    private void onCurrentLocationPopupFix(View popupView, Location location) {
        lastPopupLat = location.getLatitude();
        lastPopupLng = location.getLongitude();
        lastPopupAccuracyM = location.hasAccuracy() ? location.getAccuracy() : null;
        lastPopupUpdateAt = System.currentTimeMillis();
        TextView tvCoords = popupView.findViewById(R.id.tv_location_popup_coords);
        tvCoords.setText(String.format(Locale.US, "%.6f, %.6f", lastPopupLat, lastPopupLng));
        updateLocationPopupTimestampLabel(popupView);
        // Re-resolve the address as the fix changes, but only when we've actually moved
        // more than 20 m. Small jitter is ignored to avoid hammering the resolver.
        boolean moved = true;
        if (lastResolvedLat != null) {
            float[] jump = new float[1];
            Location.distanceBetween(lastResolvedLat, lastResolvedLng, lastPopupLat, lastPopupLng, jump);
            moved = jump[0] > 20f;
        }
        if (moved) {
            lastResolvedLat = lastPopupLat;
            lastResolvedLng = lastPopupLng;
            resolveAndRenderAddress(popupView, lastPopupLat, lastPopupLng);
        }
    }

    private void updateLocationPopupTimestampLabel(View popupView) {
        // No fix has arrived yet, so the label keeps whatever it shows.
        if (lastPopupUpdateAt == 0) return;
        TextView tvUpdated = popupView.findViewById(R.id.tv_location_popup_updated);
        // Whole seconds since the last fix. Under 60 it reads as just now; 150 s reads as 2
        // minutes ago, since the division truncates.
        long diff = (System.currentTimeMillis() - lastPopupUpdateAt) / 1000L;
        String when;
        if (diff < 60) {
            when = getString(R.string.home_just_now_lower);
        } else {
            when = getString(R.string.home_min_ago, diff / 60);
        }
        String acc = "";
        if (lastPopupAccuracyM != null) {
            // Accuracy above 100 m uses the rough wording. 100.4 m still counts as precise but
            // rounds to 100.
            acc = (lastPopupAccuracyM > 100
                    ? getString(R.string.home_accuracy_rough, Math.round(lastPopupAccuracyM))
                    : getString(R.string.home_accuracy, Math.round(lastPopupAccuracyM)))
                    + " \u00b7 ";
        }
        tvUpdated.setText(acc + getString(R.string.home_updated_when, when));
    }

    private void resolveAndRenderAddress(View popupView, double lat, double lng) {
        TextView tvAddress = popupView.findViewById(R.id.tv_location_popup_address);

        String url = ApiConfig.USER_BASE_URL + "resolve_location.php?lat=" + lat + "&lng=" + lng;
        ApiClient.getInstance(getApplicationContext())
                .getAbsolute(url, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(int httpCode, JSONObject body) {
                        // The reply can arrive after the popup closed;
                        // stopCurrentLocationPopupUpdates nulls currentLocationPopup, so late
                        // results are dropped here instead of writing into a dismissed view.
                        if (currentLocationPopup == null || !currentLocationPopup.isShowing()) return;
                        String name = body.optBoolean("success", false)
                                ? body.optString("barangay_name", null) : null;
                        // Besides a missing or empty name, the literal text "null" (how a JSON
                        // null can come back through optString) also counts as no name and
                        // triggers the fallback.
                        if (name == null || name.isEmpty() || "null".equals(name)) {
                            resolveAndRenderAddressExternally(popupView, lat, lng);
                            return;
                        }
                        tvAddress.setText(name + ", Balete, Batangas");
                    }
                    @Override
                    public void onError(String message) {
                        if (currentLocationPopup == null || !currentLocationPopup.isShowing()) return;
                        resolveAndRenderAddressExternally(popupView, lat, lng);
                    }
                });
    }

    /**
     * Fallback when the app's own resolve_location fails: try OpenStreetMap Nominatim via
     * OkHttp with a custom User-Agent, then Android's Geocoder.
     */
    private void resolveAndRenderAddressExternally(View popupView, double lat, double lng) {
        TextView tvAddress = popupView.findViewById(R.id.tv_location_popup_address);
        // Both lookups block on network or I/O, so they run off the main thread and only the label
        // update is posted back to it.
        new Thread(() -> {
            String address = reverseGeocodeViaNominatim(lat, lng);
            if (address == null) {
                address = reverseGeocodeViaAndroid(this, lat, lng);
            }
            final String finalAddress = address;
            runOnUiThread(() -> {
                if (currentLocationPopup == null || !currentLocationPopup.isShowing()) return;
                // When both lookups fail, the label falls back to the raw coordinates with six
                // decimals.
                tvAddress.setText(finalAddress != null ? finalAddress
                        : String.format(Locale.US, "%.6f, %.6f", lat, lng));
            });
        }).start();
    }

    /**
     * Blocking call; must not run on the main thread. Any failure, non-2xx reply or empty result
     * gives null so the caller can try the platform Geocoder next.
     */
    private static String reverseGeocodeViaNominatim(double lat, double lng) {
        try {
            String url = "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=16&addressdetails=1"
                    + "&lat=" + lat + "&lon=" + lng;
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "iMERGEncy-BaleteApp/1.0 (Android; report emergencies app)")
                    .build();
            try (Response res = new OkHttpClient().newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) return null;
                JSONObject body = new JSONObject(res.body().string());
                JSONObject a = body.optJSONObject("address");
                if (a != null) {
                    // Builds "village, town, province" from whichever parts exist, e.g. only town
                    // and state give "Town, State". The full display_name is used only when none
                    // of them is present.
                    String village = firstNonEmpty(a, "village", "suburb", "hamlet", "neighbourhood");
                    String town = firstNonEmpty(a, "town", "municipality", "city");
                    String province = firstNonEmpty(a, "county", "state");
                    StringBuilder sb = new StringBuilder();
                    if (village != null) sb.append(village);
                    if (town != null) { if (sb.length() > 0) sb.append(", "); sb.append(town); }
                    if (province != null) { if (sb.length() > 0) sb.append(", "); sb.append(province); }
                    if (sb.length() > 0) return sb.toString();
                }
                String display = body.optString("display_name", null);
                return (display != null && !display.isEmpty() && !"null".equals(display)) ? display : null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keys are tried in the order given, so earlier keys take priority.
     */
    private static String firstNonEmpty(JSONObject obj, String... keys) {
        for (String k : keys) {
            String v = obj.optString(k, null);
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        }
        return null;
    }

    private static String reverseGeocodeViaAndroid(Context context, double lat, double lng) {
        if (!Geocoder.isPresent()) return null;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // getFromLocation blocks and may throw, for example when the lookup service is
            // unreachable; any exception yields null.
            List<Address> list = geocoder.getFromLocation(lat, lng, 1);
            if (list != null && !list.isEmpty()) {
                return list.get(0).getAddressLine(0);
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Safe to call repeatedly; every field is nulled. Clearing currentLocationPopup is what makes
     * in-flight address callbacks drop their results.
     */
    private void stopCurrentLocationPopupUpdates() {
        // Only unsubscribe from the shared fix stream; the stream itself is not stopped here.
        if (liveLocation != null && popupFixListener != null) {
            liveLocation.removeListener(popupFixListener);
        }
        popupFixListener = null;
        if (locationManager != null && currentLocationPopupListener != null) {
            try {
                // removeUpdates can throw SecurityException, for example once location permission
                // is gone; the listener reference is dropped either way.
                locationManager.removeUpdates(currentLocationPopupListener);
            } catch (SecurityException ignored) {
            }
        }
        currentLocationPopupListener = null;
        if (locationPopupRefreshRunnable != null) {
            locationPopupHandler.removeCallbacks(locationPopupRefreshRunnable);
            locationPopupRefreshRunnable = null;
        }
        currentLocationPopup = null;
    }

    /** Notes a request to open the notifications popup or to replay the coach-mark tour. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls, and the extra removal in openNotificationsIfAsked, act
        // on this newest intent.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("openNotifications", false)) {
            pendingOpenNotifications = true;
        }
        if (intent != null && intent.getBooleanExtra("replay_tour", false)) {
            // Removed so a recreated activity does not replay the tour again.
            intent.removeExtra("replay_tour");
            replayingTour = true;
            // Defer so the coach marks see the settled layout.
            View decor = findViewById(android.R.id.content);
            decor.postDelayed(this::maybeStartCoachMarkTour, 400);
        }
    }

    /** Set when an intent asks to open the notifications popup (handled once). */
    private boolean pendingOpenNotifications = false;

    private void openNotificationsIfAsked() {
        if (!pendingOpenNotifications) return;
        // Cleared before the bell lookup, so if the bell is missing the request is dropped, not
        // retried.
        pendingOpenNotifications = false;
        getIntent().removeExtra("openNotifications"); // don't replay on recreate

        View bell = findViewById(R.id.ic_bell);
        if (bell == null) return;
        // Small delay lets the home screen settle first, then open the popup from the bell.
        bell.postDelayed(() -> {
            if (isFinishing()) return;
            // Popup may already be open.
            if (openHeaderPopup != null && openHeaderPopup.isShowing() && openHeaderPopupAnchor == bell) return;
            showNotificationsPopup(bell);
        }, 700);
    }

    /** Confirm + launch the call-back flow. */
    private void confirmCallBack(int notificationId, String title, PopupWindow popup, View button, TextView note) {
        NoticeDialog.show(this,
                NoticeDialog.Type.WARNING,
                title.isEmpty() ? getString(R.string.home_missed_call) : title,
                getString(R.string.home_you_can_call_this_office),
                true, getString(R.string.home_call_back),
                () -> {
                    if (popup != null) popup.dismiss();
                    // The button is hidden and the used note shown before the flow starts, so this
                    // row cannot start the same call-back twice.
                    button.setVisibility(View.GONE);
                    note.setText(getString(R.string.home_call_back_used));
                    note.setVisibility(View.VISIBLE);
                    Intent cb = new Intent(this, CallBackActivity.class);
                    cb.putExtra("notificationId", notificationId);
                    startActivity(cb);
                });
    }

    private void showNotificationsPopup(View anchor) {
        if (openHeaderPopup != null && openHeaderPopup.isShowing() && openHeaderPopupAnchor == anchor) {
            openHeaderPopup.dismiss();
            return;
        }
        // A tap on the icon while its popup is open dismisses the popup first (outside
        // touch); don't re-open it from that same tap.
        if (anchor == justAutoDismissedAnchor
                && System.currentTimeMillis() - justAutoDismissedAtMs < 400) {
            justAutoDismissedAnchor = null;
            return;
        }
        // Only one header popup is shown at a time; any other one is closed first.
        if (openHeaderPopup != null && openHeaderPopup.isShowing()) {
            openHeaderPopup.dismiss();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_notifications, null);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int margin = dp(20);
        // E.g. if dp(20) is 60 px on a 1080 px wide screen, the popup is 960 px wide.
        int popupWidth = screenWidth - (margin * 2);

        // The popup spans the screen width minus side margins.
        PopupWindow popup = new PopupWindow(popupView, popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        // A background drawable lets outside touches dismiss the popup on older platform versions.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(dp(10));
        // Keep the tapped header icon highlighted while its popup is open.
        setHeaderIconActive(anchor, true);
        popup.setOnDismissListener(() -> {
            setHeaderIconActive(anchor, false);
            // Only clears the shared slot if no newer header popup has taken it.
            if (openHeaderPopup == popup) {
                openHeaderPopup = null;
                openHeaderPopupAnchor = null;
            }
            // Remember the dismissed anchor so an immediate re-tap on it is a no-op.
            justAutoDismissedAnchor = anchor;
            justAutoDismissedAtMs = System.currentTimeMillis();
            stopNotifPopupPoll();
            if (notifPopupWindow == popup) { notifPopupWindow = null; notifPopupView = null; }
            refreshBellBadge();
        });
        openHeaderPopup = popup;
        openHeaderPopupAnchor = anchor;

        // Retry - tap the error text itself to reload.
        popupView.findViewById(R.id.tv_notif_popup_error).setOnClickListener(
                v -> loadNotificationsPopup(popupView, popup));
        // "Clear all" - mark every notification read.
        popupView.findViewById(R.id.tv_notif_popup_clear_all).setOnClickListener(v -> markAllNotificationsReadPopup(popupView));

        // Reopen: paint the last-seen list instantly, then refresh quietly. On a cold open
        // with no cache yet, show skeleton rows instead.
        if (cachedNotifications != null) {
            renderNotificationsPopup(popupView, popup, cachedNotifications);
        } else {
            SkeletonView.fill(
                    (ViewGroup) popupView.findViewById(R.id.container_notif_popup), 10, 4);
        }
        popupView.findViewById(R.id.scroll_notif_popup).setVisibility(View.VISIBLE);
        showPopupCenteredBelowHeader(popup, anchor);
        // Runs even when the cached list was painted, so a reopen shows stale data only until this
        // reply arrives.
        loadNotificationsPopup(popupView, popup);

        // While this popup is open, keep polling so new notifications show up here live.
        notifPopupView = popupView;
        notifPopupWindow = popup;
        // Cancels any earlier loop so just one poll runs at a time.
        stopNotifPopupPoll();
        notifPopupPoll = new Runnable() {
            @Override
            public void run() {
                // The loop ends itself once the popup closes or the activity finishes. When not
                // resumed it skips the request but keeps rescheduling.
                if (!popup.isShowing() || isFinishing() || isDestroyed()) return;
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    loadNotificationsPopup(popupView, popup);
                }
                notifPopupPollHandler.postDelayed(this, NOTIF_POPUP_POLL_MS);
            }
        };
        // First poll 5 s after opening, since a load was just started above.
        notifPopupPollHandler.postDelayed(notifPopupPoll, NOTIF_POPUP_POLL_MS);
    }

    private void stopNotifPopupPoll() {
        if (notifPopupPoll != null) notifPopupPollHandler.removeCallbacks(notifPopupPoll);
        notifPopupPoll = null;
    }

    private void loadNotificationsPopup(View popupView, PopupWindow popup) {
        TextView tvError = popupView.findViewById(R.id.tv_notif_popup_error);
        ScrollView scroll = popupView.findViewById(R.id.scroll_notif_popup);

        tvError.setVisibility(View.GONE);

        // Nothing cached yet and nothing rendered -> show the skeleton placeholder.
        LinearLayout notifContainer = popupView.findViewById(R.id.container_notif_popup);
        // Skeleton rows go in only when nothing is cached and nothing is shown, so a refresh never
        // blanks a real list.
        if (cachedNotifications == null && notifContainer.getChildCount() == 0) {
            SkeletonView.fill(notifContainer, 10, 4);
            scroll.setVisibility(View.VISIBLE);
        }

        ApiClient.getInstance(this).get("notifications.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                boolean success = body.optBoolean("success", false);
                if (!success) {
                    // An unsuccessful reply shows the error only without a cached list; with one,
                    // the last good list stays.
                    if (cachedNotifications == null) showNotifPopupError(popupView);
                    return;
                }
                View bellBadge = findViewById(R.id.view_bell_badge);
                // Any successful fetch hides the bell badge, even if the popup has already closed.
                if (bellBadge != null) bellBadge.setVisibility(View.GONE);

                JSONArray notifications = body.optJSONArray("notifications");
                if (notifications == null) notifications = new JSONArray();

                // The result is still cached when the popup closed mid-request, so the next open
                // paints it at once instead of showing skeleton rows.
                if (!popup.isShowing()) { // closed while the request was in flight
                    cachedNotifications = notifications;
                    return;
                }
                LinearLayout list = popupView.findViewById(R.id.container_notif_popup);
                // Unchanged poll result - don't rebuild, don't jump the scroll.
                if (cachedNotifications != null && list.getChildCount() > 0
                        && cachedNotifications.toString().equals(notifications.toString())) {
                    return;
                }
                // Don't rebuild the list right after the user touched it.
                if (cachedNotifications != null && System.currentTimeMillis() - notifTouchAtMs < 1500) {
                    // The result is neither rendered nor cached here, so the next poll still sees
                    // a difference and rebuilds then, after the 1500 ms guard has passed.
                    return;
                }
                // Silent refresh preserves scroll: while a list is shown, remember where the
                // user was and restore it after the rebuild.
                boolean hadList = cachedNotifications != null && list.getChildCount() > 0;
                // Scroll is restored in a post because the rebuilt rows are not laid out yet.
                final int keepScrollY = hadList ? scroll.getScrollY() : 0;
                cachedNotifications = notifications;
                renderNotificationsPopup(popupView, popup, cachedNotifications);
                scroll.setVisibility(View.VISIBLE);
                if (keepScrollY > 0) scroll.post(() -> scroll.scrollTo(0, keepScrollY));
            }

            @Override
            public void onError(String message) {
                // Keep showing the last-good cached list if we have one instead of
                // blanking it out with an error.
                if (cachedNotifications == null) showNotifPopupError(popupView);
            }
        });
    }

    private void showNotifPopupError(View popupView) {
        ((ViewGroup) popupView.findViewById(R.id.container_notif_popup)).removeAllViews();
        popupView.findViewById(R.id.scroll_notif_popup).setVisibility(View.GONE);
        popupView.findViewById(R.id.tv_notif_popup_error).setVisibility(View.VISIBLE);
    }

}
