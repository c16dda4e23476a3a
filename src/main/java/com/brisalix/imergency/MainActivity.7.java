package com.brisalix.imergency;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    // ── Static backing fields (survive activity recreation) ─────────────────
    private static String     sSelectedStatusGroup;
    private static long       sLastPermissionAsk;
    private static JSONArray  sAllReports;
    private static String     sLastRenderedReportsJson;

    // ── Constants ───────────────────────────────────────────────────────────
    private static final int REPORT_DEFAULT_LIMIT = 3;

    // hazardId -> ui_ic_* drawable; unknown ids fall back to the generic icon.
    private static final Map<String, Integer> UI_HAZARD_ICON;
    // A line of a tip body that counts as one step.
    private static final Pattern TIP_STEP_LINE;

    /** Server timestamp -> readable «MMM d, yyyy · h:mm a»; empty for no value. */
    private static String formatDateTimeShort(String raw) {
        // A JSON null arrives from optString as the string "null", so it is treated as no value.
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return "";
        try {
            // New formatters on every call because SimpleDateFormat is not thread-safe. Locale.US
            // keeps month names and AM/PM in English, so "14:07:00" becomes "2:07 PM".
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy · h:mm a", Locale.US);
            return out.format(in.parse(raw));
        } catch (Exception e) {
            // Text that does not match "yyyy-MM-dd HH:mm:ss" is shown unchanged instead of being
            // dropped.
            return raw;
        }
    }

    /** Counts the lines of a tip body that match TIP_STEP_LINE. */
    private static int countTipSteps(String body) {
        if (body == null || body.isEmpty() || "null".equals(body)) return 0;
        int count = 0;
        // Splits on both \n and \r\n. Each line is trimmed before matching, so leading indentation
        // does not stop a step from counting.
        for (String line : body.split("\\r?\\n"))
            if (TIP_STEP_LINE.matcher(line.trim()).matches()) count++;
        return count;
    }

    // ── Views ───────────────────────────────────────────────────────────────
    private ImageView ivRecentReportsEmpty;
    private LinearLayout containerRecentReports;
    private TextView tvRecentReportsEmpty;
    private TextView tvRecentReportsToggle;
    private NestedScrollView scrollHomeContent;
    // ── State ───────────────────────────────────────────────────────────────
    private boolean reportsExpanded = false;

    private LiveLocation liveLocation;

    private ActivityResultLauncher<String[]> allPermissionsLauncher;
    private ActivityResultLauncher<String> locationPermissionLauncher;

    private void renderReports(JSONArray reports) {
        // Records the JSON text of the list being drawn, before any filtering.
        sLastRenderedReportsJson = reports.toString();
        containerRecentReports.removeAllViews();
        tvRecentReportsEmpty.setVisibility(View.GONE);
        ivRecentReportsEmpty.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Keep only reports that belong to the selected status group.
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.optJSONObject(i);
            // sSelectedStatusGroup must be set before any render, or this call throws on null. A
            // report with no statusGroup counts as "Pending".
            if (r != null && sSelectedStatusGroup.equals(
                    r.optString("statusGroup", "Pending"))) {
                matching.add(r);
            }
        }
        final int totalMatching = matching.size();
        // Cap at REPORT_DEFAULT_LIMIT unless expanded.
        int shown = (!reportsExpanded && totalMatching > REPORT_DEFAULT_LIMIT)
                ? REPORT_DEFAULT_LIMIT
                : totalMatching;

        for (int idx = 0; idx < shown; idx++) {
            JSONObject r = matching.get(idx);
                // Inflated with attachToRoot false so the container supplies layout params. The
                // card is added explicitly at the end of the loop.
                View card = inflater.inflate(R.layout.item_report, containerRecentReports, false);

                TextView tvTitle       = card.findViewById(R.id.tv_report_title);
                TextView tvSeverity    = card.findViewById(R.id.tv_report_severity);
                TextView tvDescription = card.findViewById(R.id.tv_report_description);
                TextView tvBarangay    = card.findViewById(R.id.tv_report_barangay);
                TextView tvStatus      = card.findViewById(R.id.tv_report_status);
                TextView tvSubmitted   = card.findViewById(R.id.tv_report_submitted);
                ImageView ivHazardIcon = card.findViewById(R.id.iv_report_hazard_icon);
                View statusDot         = card.findViewById(R.id.view_report_status_dot);
                View severityGroup     = card.findViewById(R.id.layout_report_severity);

                String severity = r.optString("severityTier", "Moderate");
                String barangay = r.optString("barangayName", "");
                String hazardId = r.optString("hazardId", "OTHER");

                // Title = the hazard name when the API sends one, else the report's title.
                String rawTitle   = r.optString("title", "");
                String hazardName = r.optString("hazardName", "");
                String title = !hazardName.isEmpty() ? hazardName : rawTitle;
                tvTitle.setText(title);

                tvDescription.setText(r.optString("description", ""));
                tvBarangay.setText(!barangay.isEmpty()
                        ? barangay
                        : getString(R.string.home_outside_balete));
                tvStatus.setText(r.optString("status", ""));
                // Meta row: report number leads (the user's reference id), date after.
                int metaId = r.optInt("reportId", 0);
                String when = formatDateTimeShort(r.optString("submittedAt", ""));
                // With an id, the row reads "#42 · <date>", or just "#42" when the date is empty.
                // Without an id, the resource string gets the date, which may be empty.
                tvSubmitted.setText(metaId > 0
                        ? ("#" + metaId + (when.isEmpty() ? "" : " · " + when))
                        : getString(R.string.home_submitted_when, when));

                // These comparisons are case-sensitive. Any other tier, including the "Moderate"
                // default, hides the severity badge.
                boolean serious = "High".equals(severity)
                        || "Critical".equals(severity)
                        || "Urgent".equals(severity);
                tvSeverity.setText(severity);
                severityGroup.setVisibility(serious ? View.VISIBLE : View.GONE);

                // Hazard icon from the ui_* drawables by category id.
                Integer uiIc = UI_HAZARD_ICON.get(hazardId);
                // A missing hazardId defaults to "OTHER", and any id not in the map falls back to
                // ui_ic_alert.
                ivHazardIcon.setImageResource(uiIc != null ? uiIc : R.drawable.ui_ic_alert);

                // Report photo when the report has one; otherwise clear and hide the view.
                ImageView ivPhoto = card.findViewById(R.id.iv_report_photo);
                String photoUrl = r.optString("photoUrl", "");
                // The "null" check covers a JSON null, which optString returns as the text "null".
                if (!photoUrl.isEmpty() && !"null".equals(photoUrl)) {
                    ivPhoto.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .load(resolveAttachmentUrl(photoUrl))
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(150))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                        Target<Drawable> target, boolean first) {
                                    ivPhoto.setVisibility(View.GONE);
                                    // Returning true means this listener handled the failure, so
                                    // Glide does not draw an error drawable, and the view is
                                    // hidden instead.
                                    return true;
                                }
                                @Override
                                public boolean onResourceReady(Drawable res, Object model,
                                        Target<Drawable> target, DataSource src, boolean first) {
                                    // Returning false lets Glide set the drawable itself with the
                                    // 150 ms cross-fade.
                                    return false;
                                }
                            })
                            .into(ivPhoto);
                } else {
                    Glide.with(this).clear(ivPhoto);
                    ivPhoto.setVisibility(View.GONE);
                }

                // Every card shown belongs to the selected group, so all share its status color.
                Ui12.tintDot(statusDot,
                        Ui12.statusColor(this, sSelectedStatusGroup));

                int reportId = r.optInt("reportId", 0);
                // Reports without a positive reportId get no click handler and no pressed effect.
                if (reportId > 0) {
                    final int rid = reportId;
                    card.setOnClickListener(v -> {
                        Intent intent = new Intent(MainActivity.this, ReportDetailActivity.class);
                        intent.putExtra("report_id", rid);
                        startActivity(intent);
                    });
                    Ui12.pressable(card);
                }

                containerRecentReports.addView(card);
        }

            // Runs after every card is added and before the Hide row is appended, so it never sees
            // the Hide row.
            Fit.homeReports(this, containerRecentReports);
            if (totalMatching == 0) {
                // Group-aware empty message: "no [pending] reports yet", not a
                // generic "no reports yet" when the user has some in other tabs.
                tvRecentReportsEmpty.setText(reports.length() == 0
                        ? getString(R.string.home_you_haven_t_submitted_any)
                        : getString(R.string.home_no_group_reports,
                                getString(statusGroupLabel(sSelectedStatusGroup)).toLowerCase(Locale.getDefault())));
                tvRecentReportsEmpty.setVisibility(View.VISIBLE);
                ivRecentReportsEmpty.setVisibility(View.VISIBLE);
            }

        // "Hide" action after the full list — collapses back to the first 3
        // and smooth-scrolls to the card header so the page doesn't jump.
        if (totalMatching > REPORT_DEFAULT_LIMIT && reportsExpanded) {
            TextView hide = new TextView(this);
            hide.setText(getString(R.string.home_hide_reports));
            hide.setGravity(Gravity.CENTER);
            hide.setTextSize(13.5f);
            hide.setTypeface(ResourcesCompat.getFont(this, R.font.poppins_semibold));
            hide.setTextColor(ContextCompat.getColor(this, R.color.ui_blue));
            hide.setBackgroundResource(R.drawable.ui_btn_add_dashed);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            hlp.topMargin = dp(4);
            hide.setLayoutParams(hlp);
            hide.setContentDescription(getString(R.string.home_hide_the_full_list_of));
            hide.setOnClickListener(v -> {
                // Re-renders from sAllReports rather than the array this render received, so
                // sAllReports must hold the current list whenever the Hide row can be tapped.
                reportsExpanded = false;
                renderReports(sAllReports);
                View header = findViewById(R.id.row_recent_header);
                if (scrollHomeContent != null && header != null) {
                    // Posted so the scroll target is read after the collapsed list has been laid
                    // out. Math.max keeps the offset from going negative when the header sits
                    // within 12dp of the top.
                    scrollHomeContent.post(() ->
                            scrollHomeContent.smoothScrollTo(0,
                                    Math.max(0, header.getTop() - dp(12))));
                }
            });
            containerRecentReports.addView(hide);
        }

        // Toggle label flips based on state; hide entirely when no overflow.
        if (totalMatching <= REPORT_DEFAULT_LIMIT) {
            tvRecentReportsToggle.setVisibility(View.GONE);
        } else {
            tvRecentReportsToggle.setText(reportsExpanded
                    ? R.string.hide_all
                    : R.string.view_all);
            tvRecentReportsToggle.setVisibility(View.VISIBLE);
        }
    }

    // ── Permissions ─────────────────────────────────────────────────────────

    private String[] appPermissions() {
        List<String> p = new ArrayList<>(Arrays.asList(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO));
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            p.add(android.Manifest.permission.POST_NOTIFICATIONS);
        return p.toArray(new String[0]);
    }

    private void checkAllPermissionsOnOpen() {
        // Ask the system dialog at most once every five minutes.
        if (System.currentTimeMillis() - sLastPermissionAsk < 300_000) return;
        List<String> missing = new ArrayList<>();
        for (String p : appPermissions())
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) return;
        // The timestamp is stamped only when something is actually requested, so a check where
        // everything is already granted does not start the five-minute wait.
        sLastPermissionAsk = System.currentTimeMillis();
        allPermissionsLauncher.launch(missing.toArray(new String[0]));
    }

    private void onAllPermissionsResult(Map<String, Boolean> result) {
        // Any location grant starts live location for SOS coordinates.
        boolean granted =
                Boolean.TRUE.equals(result.get(
                        android.Manifest.permission.ACCESS_FINE_LOCATION))
                || Boolean.TRUE.equals(result.get(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION));
        // The result map holds only the permissions asked for in this request, so a location
        // permission granted earlier does not appear here and does not start location from this
        // path.
        if (granted) requestSosLocation();

        List<String> blocked = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : result.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) continue;
            // Location is listed once, under fine location.
            if (android.Manifest.permission.ACCESS_COARSE_LOCATION
                    .equals(e.getKey())) continue;
            // A permission that still shows a rationale was only denied, not blocked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, e.getKey()))
                continue;
            blocked.add(permissionName(e.getKey()));
        }
        // Skipped while the activity is finishing, because a dialog cannot be shown on a window
        // that is going away.
        if (!blocked.isEmpty() && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.home_some_permissions_are_off))
                    .setMessage(getString(R.string.home_permissions_needed,
                            TextUtils.join(", ", blocked)))
                    .setNegativeButton(getString(R.string.home_later), null)
                    .setPositiveButton(getString(R.string.home_open_settings), (d, w) -> {
                        Intent i = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                    }).show();
        }
    }

    /** Pending/Active/Resolved/Closed -> its display string resource. */
    private static int statusGroupLabel(String group) {
        if ("Active".equals(group)) return R.string.active;
        if ("Resolved".equals(group)) return R.string.resolved;
        if ("Closed".equals(group)) return R.string.closed;
        // Any unrecognised or null group is labelled Pending, matching the default used when
        // filtering.
        return R.string.pending;
    }

    private String permissionName(String p) {
        if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(p))
            return getString(R.string.perm_location);
        if (android.Manifest.permission.CAMERA.equals(p))
            return getString(R.string.perm_camera);
        if (android.Manifest.permission.RECORD_AUDIO.equals(p))
            return getString(R.string.perm_microphone);
        // Every permission not matched above, including POST_NOTIFICATIONS, gets the notifications
        // label. Coarse location is filtered out before this is called. A new entry in
        // appPermissions needs its own branch here.
        return getString(R.string.perm_notifications);
    }

    private void showLocationDialog() {
        Dialog dialog = new Dialog(this);
        View view = LayoutInflater.from(this)
                .inflate(R.layout.activity_location_permission, null);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            // The dialog is 90% of the screen width, so a 1080 px wide screen gives 972 px.
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Back and outside taps do nothing, so only the two buttons close this dialog.
        dialog.setCancelable(false);
        Button btnAllow = view.findViewById(R.id.btn_Allow_Access_Location);
        Button btnDecline = view.findViewById(R.id.btn_Decline_Location);
        btnAllow.setOnClickListener(v -> {
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            dialog.dismiss();
        });
        btnDecline.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // ── Live location (SOS coordinates) ─────────────────────────────────────

    private void requestSosLocation() {
        // Created once and reused. start() runs on every grant.
        if (liveLocation == null) liveLocation = new LiveLocation(this);
        liveLocation.start();
    }

}
