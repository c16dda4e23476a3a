package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private LinearLayout containerHotlines;
    private LinearLayout containerRecentReports;
    private ImageView ivRecentReportsEmpty;
    private View notifPopupView;
    private PopupWindow notifPopupWindow;
    private ProgressBar progressHotlines;
    private ProgressBar progressRecentReports;
    private HorizontalScrollView scrollHotlines;
    private TextView tvFilterActive;
    private TextView tvFilterClosed;
    private TextView tvFilterPending;
    private TextView tvFilterResolved;
    private TextView tvRecentReportsEmpty;
    private TextView tvRecentReportsToggle;
    private boolean reportsExpanded = false;

    // ─── Unread notification badge ────────────────────────────────────────────
    // Bell icon shows a red dot while there are unread in-app notifications.
    // Silent on any error — the badge just stays as it is.
    private void refreshBellBadge() {
        final View badge = findViewById(R.id.view_bell_badge);
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.USER_BASE_URL + "notifications_unread.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        boolean ok = body.optBoolean("success", false);
                        int unread = body.optInt("unread", 0);
                        // While the popup is open the dot is hidden —
                        // the open popup is itself the signal that you're reading.
                        boolean popupOpen = notifPopupWindow != null
                                && notifPopupWindow.isShowing() && notifPopupView != null;
                        // The dot shows only when the request succeeded, the count is positive and
                        // the popup is closed. Any of those failing hides it.
                        badge.setVisibility(ok && unread > 0 && !popupOpen
                                ? View.VISIBLE : View.GONE);

                        // If unread rose while the popup is open, redraw its list
                        // so new notifications appear by themselves.
                        SharedPreferences nprefs = getSharedPreferences("imergency_notif_state",
                                MODE_PRIVATE);
                        // -1 means no count has been stored in this prefs file yet. It must be
                        // read before the write below, which replaces it with the current count.
                        int prevUnread = nprefs.getInt("last_unread_count", -1);
                        // Math.max keeps the -1 "never stored" marker from counting as a lower
                        // baseline. With no stored count and 2 unread, 2 > 0 redraws the list,
                        // while 0 unread never does.
                        if (ok && popupOpen && unread > Math.max(0, prevUnread)) {
                            loadNotificationsPopup(notifPopupView, notifPopupWindow);
                        }

                        // Play the ding only when the count rose between polls, and
                        // never on the first successful poll.
                        if (ok) {
                            if (prevUnread != -1 && unread > prevUnread) {
                                playNotifDing();
                            }
                            // Only successful responses update the baseline. A failed body reports
                            // unread 0, and storing that would make the next good poll ding for
                            // messages that were already there.
                            nprefs.edit().putInt("last_unread_count", unread).apply();
                        }
                    }
                    @Override public void onError(String message) { /* silent */ }
                });
    }

    // Same poll as the notifications bell: new unread chat messages dot the
    // chat button in the header and play the ding.
    private void refreshChatBadge() {
        final View badge = findViewById(R.id.view_chat_badge);
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.USER_BASE_URL + "chat_unread.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        boolean ok = body.optBoolean("success", false);
                        int unread = body.optInt("unread", 0);
                        if (badge != null) {
                            badge.setVisibility(ok && unread > 0 ? View.VISIBLE : View.GONE);
                        }
                        if (ok) {
                            // Same first-poll guard as the notifications bell: a backlog
                            // already unread at launch doesn't count as "just arrived".
                            SharedPreferences cprefs =
                                    getSharedPreferences("imergency_notif_state", MODE_PRIVATE);
                            // Kept under a separate key from the bell count, so each badge's
                            // baseline moves on its own even though both live in the same prefs
                            // file.
                            int prev = cprefs.getInt("last_chat_unread_count", -1);
                            if (prev != -1 && unread > prev) {
                                playNotifDing();
                            }
                            cprefs.edit().putInt("last_chat_unread_count", unread).apply();
                        }
                    }
                    @Override public void onError(String message) { /* silent */ }
                });
    }

    // ─── System notice → dismissible popup dialog ────────────────────────────
    // A pending system notice is shown as a dialog; dismissing it acknowledges
    // it server-side.
    private void checkPendingSystemNotice() {
        ApiClient.getInstance(this).getAbsolute(
                "https://app.example/imergency-web/public/api/system_notice_pending.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        if (!body.optBoolean("success", false)) return;
                        JSONObject notice = body.optJSONObject("notice");
                        if (notice == null) return;
                        // A notice without an id is shown with 0, and dismissing it acknowledges
                        // id 0.
                        showSystemNoticeDialog(notice.optInt("notificationId", 0),
                                notice.optString("title", ""),
                                notice.optString("body", ""));
                    }
                    @Override public void onError(String message) { /* silent */ }
                });
    }

    private void showSystemNoticeDialog(int notificationId, String title, String message) {
        // The network callback can arrive after the Activity has begun finishing, so no dialog is
        // shown on a dead window.
        if (isFinishing() || isDestroyed()) return;
        NoticeDialog.show(this, NoticeDialog.Type.INFO, title, message, false,
                getString(R.string.home_got_it), () -> ackSystemNotice(notificationId));
    }

    private void ackSystemNotice(int notificationId) {
        try {
            JSONObject body = new JSONObject();
            body.put("notification_id", notificationId);
            ApiClient.getInstance(this).postAbsolute(
                    ApiConfig.USER_BASE_URL + "system_notice_ack.php", body,
                    new ApiClient.JsonCallback() {
                        @Override public void onSuccess(int httpCode, JSONObject response) {}
                        @Override public void onError(String message) { /* silent */ }
                    });
        } catch (JSONException e) {
        }
    }

    // ─── Status-group filter tabs ────────────────────────────────────────────
    // Tapping a tab marks its reports as seen and switches the list in place.
    private void selectStatusGroup(final String group) {
        // Runs before the same-group check, so tapping the already-selected tab still clears its
        // dot.
        markGroupSeen(group);
        if (group.equals(sSelectedStatusGroup)) {
            updateFilterBadges();
            return;
        }
        sSelectedStatusGroup = group;
        // Switching groups always starts the new list collapsed.
        reportsExpanded = false;
        updateFilterPillStyles();
        // Before the reports arrive only the pill styles change; onReportsFetched renders the
        // chosen group later.
        if (sReportsLoaded) renderReports(sAllReports);
    }

    private void updateFilterPillStyles() {
        setPillStyle(tvFilterPending, "Pending".equals(sSelectedStatusGroup));
        setPillStyle(tvFilterActive, "Active".equals(sSelectedStatusGroup));
        setPillStyle(tvFilterResolved, "Resolved".equals(sSelectedStatusGroup));
        setPillStyle(tvFilterClosed, "Closed".equals(sSelectedStatusGroup));
        updateFilterBadges();
    }

    // ─── Unread filter badges ────────────────────────────────────────────────
    // A local registry maps each report id to a key of its status group and last
    // update time. A group gets an "updated" dot when one of its already-seen
    // reports has a changed key. The first time a report id is encountered it is
    // recorded as seen without a badge.

    private JSONObject loadSeen() {
        try {
            return new JSONObject(getSharedPreferences("imergency_report_seen", MODE_PRIVATE)
                    .getString("seen", "{}"));
        } catch (Exception e) {
            // Stored text that fails to parse gives an empty registry, which the badge logic
            // treats as a first run and reseeds without dots.
            return new JSONObject();
        }
    }

    private void saveSeen(JSONObject seen) {
        getSharedPreferences("imergency_report_seen", MODE_PRIVATE).edit()
                .putString("seen", seen.toString()).apply();
    }

    /**
     * The key combines the group and the update time, falling back to submittedAt when lastUpdate
     * is absent, e.g. "Active|<lastUpdate>". A status move or a new update both change it, and
     * either one dots the report's current group.
     */
    private static String seenKey(JSONObject report) {
        return report.optString("statusGroup", "Pending") + "|"
                + report.optString("lastUpdate", report.optString("submittedAt", ""));
    }

    // Records every report currently in the group as seen.
    private void markGroupSeen(final String group) {
        if (!sReportsLoaded) return;
        JSONObject seen = loadSeen();
        for (int i = 0; i < sAllReports.length(); i++) {
            JSONObject r = sAllReports.optJSONObject(i);
            if (r == null) continue;
            if (!group.equals(r.optString("statusGroup", "Pending"))) continue;
            try {
                // A missing reportId becomes 0, so every such report shares the registry entry
                // "0".
                seen.put(String.valueOf(r.optInt("reportId")), seenKey(r));
            } catch (Exception ignored) {}
        }
        saveSeen(seen);
    }

    // Recomputes which group(s) deserve an unread dot against sAllReports and
    // the local seen registry, seeding unseen reports without badges.
    private void updateFilterBadges() {
        // Does nothing until the filter views are bound and the reports are loaded, because
        // preload callbacks can reach here before then.
        if (tvFilterPending == null || !sReportsLoaded) return;
        JSONObject seen = loadSeen();
        // With an empty registry, every report is recorded as seen and no group is dotted, so a
        // first launch never lights all four tabs.
        boolean firstRun = seen.length() == 0;
        Set<String> changedGroups = new HashSet<>();
        boolean registryGrew = false;
        for (int i = 0; i < sAllReports.length(); i++) {
            JSONObject r = sAllReports.optJSONObject(i);
            if (r == null) continue;
            String id = String.valueOf(r.optInt("reportId"));
            String key = seenKey(r);
            // A report id seen for the first time is recorded under its current key without a dot.
            if (!seen.has(id) || firstRun) {
                try { seen.put(id, key); registryGrew = true; } catch (Exception ignored) {}
                continue;
            }
            // The stored key is left unchanged here, so the dot stays on each refresh until
            // markGroupSeen runs for that group.
            if (!key.equals(seen.optString(id))) {
                changedGroups.add(r.optString("statusGroup", "Pending"));
            }
        }
        // Prefs are written only when new ids were added, not on every recompute.
        if (registryGrew) saveSeen(seen);
        setPillDot(tvFilterPending, changedGroups.contains("Pending"));
        setPillDot(tvFilterActive, changedGroups.contains("Active"));
        setPillDot(tvFilterResolved, changedGroups.contains("Resolved"));
        setPillDot(tvFilterClosed, changedGroups.contains("Closed"));
    }

    private void setPillDot(TextView pill, boolean show) {
        if (!show) {
            // This clears every compound drawable on the pill, not only the end dot.
            pill.setCompoundDrawables(null, null, null, null);
            pill.setContentDescription(null);
            return;
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(this, R.color.home_danger));
        // 7dp at density 2.0 gives 14px, and the 4dp padding below gives 8px.
        int size = Math.round(7f * getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws with the drawable's own bounds, and a bare GradientDrawable
        // has no intrinsic size. Without these bounds the dot would not appear.
        dot.setBounds(0, 0, size, size);
        pill.setCompoundDrawablePadding(Math.round(4f * getResources().getDisplayMetrics().density));
        pill.setCompoundDrawables(null, null, dot, null);
        // Screen readers announce the pill as updated, since the dot alone is only visual.
        pill.setContentDescription(getString(R.string.home_filter_updated_desc, pill.getText()));
    }

    // Active = highlighted segment background; inactive = transparent, dimmed.
    private void setPillStyle(TextView pill, boolean active) {
        // A resource id of 0 removes the background, leaving the inactive pill transparent.
        pill.setBackgroundResource(active ? R.drawable.ui_seg_on : 0);
        pill.setTextColor(ContextCompat.getColor(this, active ? R.color.ui_navy : R.color.ui_slate));
        // If the font fails to load, the pill keeps its current typeface instead of crashing.
        try {
            Typeface tf = ResourcesCompat.getFont(
                    this, active ? R.font.poppins_semibold : R.font.poppins_medium);
            if (tf != null) pill.setTypeface(tf);
        } catch (Exception ignored) {}
    }

    // ─── Reports data ────────────────────────────────────────────────────────
    // Static cache shared across Activity instances, so it can be warmed before
    // the dashboard opens (see preload()).
    private static MainActivity sActiveInstance;
    private static String sSelectedStatusGroup;
    private static JSONArray sAllReports;
    private static boolean sReportsLoaded;
    private static boolean sReportsLoading;
    private static String sLastRenderedReportsJson;

    // Fetches my_reports.php with no UI attached; `onDone` runs once the fetch
    // finishes, or right away when the reports are already loaded or loading.
    public static void preload(final Context context) { preload(context, null); }

    public static void preload(final Context context, final Runnable onDone) {
        // While a fetch is still in flight, onDone runs right away, before that data exists.
        if (sReportsLoaded || sReportsLoading) {
            if (onDone != null) onDone.run();
            return;
        }
        sReportsLoading = true;
        // Uses the application context because this static request may outlive any dashboard
        // instance.
        ApiClient.getInstance(context.getApplicationContext()).get("my_reports.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                sReportsLoading = false;
                // A body without success leaves the previous reports and loaded flag untouched.
                if (body.optBoolean("success", false)) {
                    JSONArray reports = body.optJSONArray("reports");
                    sAllReports = reports != null ? reports : new JSONArray();
                    sReportsLoaded = true;
                }
                // Results go to whichever dashboard is current. With none showing, the call only
                // warms the cache.
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
                if (onDone != null) onDone.run();
            }
            @Override
            public void onError(String message) {
                sReportsLoading = false;
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
                if (onDone != null) onDone.run();
            }
        });
    }

    // True if the container held only a skeleton and has been cleared for real
    // content.
    private boolean clearSkeleton(ViewGroup container) {
        // Clears only when the sole child is a SkeletonView. Real content already shown is left in
        // place.
        if (container.getChildCount() == 1 && container.getChildAt(0) instanceof SkeletonView) {
            container.removeAllViews();
            return true;
        }
        return false;
    }

    private void loadRecentReports(boolean expectSkeleton) {
        if (expectSkeleton) {
            tvRecentReportsEmpty.setVisibility(View.GONE);
            ivRecentReportsEmpty.setVisibility(View.GONE);
            SkeletonView.fill(containerRecentReports, 0, 3);
        }

        // Shares the loading flag with preload. An in-flight preload will call onReportsFetched
        // itself, so the skeleton stays until then.
        if (sReportsLoading) return;
        sReportsLoading = true;
        ApiClient.getInstance(this).get("my_reports.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                sReportsLoading = false;
                if (body.optBoolean("success", false)) {
                    JSONArray reports = body.optJSONArray("reports");
                    sAllReports = reports != null ? reports : new JSONArray();
                    sReportsLoaded = true;
                }
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
            }

            @Override
            public void onError(String message) {
                sReportsLoading = false;
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
            }
        });
    }

    private void onReportsFetched() {
        progressRecentReports.setVisibility(View.GONE);
        clearSkeleton(containerRecentReports);
        if (sReportsLoaded) {
            // Skip the full re-render when the list is already shown and the
            // data hasn't changed since it was last rendered.
            updateFilterPillStyles();
            // Re-renders when the container is empty or the JSON text differs from
            // sLastRenderedReportsJson.
            if (containerRecentReports.getChildCount() == 0
                    || !sAllReports.toString().equals(sLastRenderedReportsJson)) {
                renderReports(sAllReports);
            }
        } else {
            showReportsError();
        }
    }

    private void showReportsError() {
        // Clear cache so a subsequent load retries rather than serving stale error state.
        sReportsLoaded = false;
        containerRecentReports.removeAllViews();
        tvRecentReportsToggle.setVisibility(View.GONE);
        ivRecentReportsEmpty.setVisibility(View.GONE);
        tvRecentReportsEmpty.setText(getString(R.string.home_couldn_t_load_your_reports));
        tvRecentReportsEmpty.setVisibility(View.VISIBLE);
    }

    // ─── Hotlines ────────────────────────────────────────────────────────────
    // Same static-cache shape as the reports section above.
    private static JSONArray sHotlines;
    private static boolean sHotlinesLoaded;

    private void loadHotlines(boolean expectSkeleton) {
        if (expectSkeleton) {
            SkeletonView.fill(containerHotlines, 4, 3);
            scrollHotlines.setVisibility(View.VISIBLE);
        }

        ApiClient.getInstance(this).get("hotlines.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                progressHotlines.setVisibility(View.GONE);
                if (!body.optBoolean("success", false)) {
                    // The strip is hidden only if a skeleton was showing. Previously rendered
                    // chips stay up after a failed refresh.
                    if (clearSkeleton(containerHotlines)) scrollHotlines.setVisibility(View.GONE);
                } else {
                    JSONArray hotlines = body.optJSONArray("hotlines");
                    sHotlines = hotlines != null ? hotlines : new JSONArray();
                    sHotlinesLoaded = true;
                    renderHotlines(sHotlines);
                    // Saved only after a successful response, so a failure never overwrites the
                    // offline copy.
                    OfflineCache.saveHotlines(MainActivity.this, sHotlines.toString()); // offline-first cache
                }
            }

            @Override
            public void onError(String message) {
                progressHotlines.setVisibility(View.GONE);
                if (clearSkeleton(containerHotlines)) scrollHotlines.setVisibility(View.GONE);
            }
        });
    }

    private void renderHotlines(JSONArray hotlines) {
        containerHotlines.removeAllViews();

        // An empty list hides the whole strip rather than showing an empty row.
        if (hotlines.length() == 0) {
            scrollHotlines.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < hotlines.length(); i++) {
            JSONObject h = hotlines.optJSONObject(i);
            if (h == null) continue;

            View chip = inflater.inflate(R.layout.item_hotline_chip, containerHotlines, false);

            ((TextView) chip.findViewById(R.id.tv_hotline_office)).setText(h.optString("officeName", ""));

            // Agency-specific bundled icon.
            ImageView ivIcon = chip.findViewById(R.id.iv_hotline_icon);
            ivIcon.setImageResource(hotlineIconRes(h));

            JSONArray nums = h.optJSONArray("numbers");
            int numCount = nums != null ? nums.length() : 0;
            // With a missing or empty numbers array, the chip shows a blank number.
            JSONObject firstNum = numCount > 0 ? nums.optJSONObject(0) : null;
            ((TextView) chip.findViewById(R.id.tv_hotline_number))
                    .setText(firstNum != null ? firstNum.optString("phoneNumber", "") : "");

            // Shows how many numbers beyond the first one the agency has;
            // empty when there is only one.
            ((TextView) chip.findViewById(R.id.tv_hotline_more)).setText(
                    numCount > 1 ? getString(R.string.home_more_count, numCount - 1) : "");

            // Always opens the full numbers list, even for a single number.
            chip.setOnClickListener(v -> showHotlineNumbersDialog(h));
            Ui12.pressable(chip);

            containerHotlines.addView(chip);
        }

        Fit.homeHotlines(this, scrollHotlines, containerHotlines);
        scrollHotlines.setVisibility(View.VISIBLE);
    }

}
