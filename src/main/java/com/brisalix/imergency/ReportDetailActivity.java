/*
 * Shows one report of the signed-in resident and refreshes it on each resume. load() fetches the
 * report and passes the reply to show(), which rebuilds every section from scratch; failed() shows
 * an error the first time, or a toast later. A loading flag keeps refreshes from overlapping. On
 * an open missing-person report, markFound() posts the found notice and then calls load() again,
 * so the banner and bar update.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report of the signed-in resident, opened with the int extra {@code report_id}.
 *
 * Loads {@code report_detail.php?id=} (user root) on every resume and shows the status banner,
 * the step tracker, the report card with its facts, the offices handling it and the timeline. While
 * a responder shares their location, the status note opens ResponderMapActivity. On an open
 * missing-person report, the "found" bar tells the offices the person was found.
 */
public class ReportDetailActivity extends AppCompatActivity {

    /**
     * Labels of the four tracker columns; the last one reads "Closed" for a closed report.
     */
    private static final String[] STEPS = {"Submitted", "Under review", "In progress", "Resolved"};

    /**
     * 0 when the intent carries no report_id.
     */
    private int reportId;
    private View progress, scroll;
    private TextView tvError;
    /**
     * Set in load() and cleared in both callbacks; it blocks a second request while one is
     * pending.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        reportId = getIntent().getIntExtra("report_id", 0);
        progress = findViewById(R.id.progress_report_detail);
        scroll = findViewById(R.id.scroll_report_detail);
        tvError = findViewById(R.id.tv_report_detail_error);
        ((TextView) findViewById(R.id.tv_report_detail_title)).setText("Report #" + reportId);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // markFound() runs only from the dialog's positive button.
        findViewById(R.id.rep12_mp_found_btn).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Has the person been found?")
                .setMessage("The offices are told, and the search for them ends.")
                .setPositiveButton("Yes, found", (d, w) -> markFound())
                .setNegativeButton("Not yet", null)
                .show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded again on every return, so a status change or a responder who started sharing shows.
        load();
    }

    private void load() {
        if (loading) return;
        loading = true;
        // The spinner shows only before the first successful load; a refresh keeps the shown
        // report without it.
        if (scroll.getVisibility() != View.VISIBLE) progress.setVisibility(View.VISIBLE);
        ApiClient.getInstance(this).getAbsolute(ApiConfig.USER_BASE_URL + "report_detail.php?id=" + reportId,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject body) {
                        // Cleared before the lifecycle check, so the flag is reset even if the
                        // screen is closing.
                        loading = false;
                        // The reply may come after the screen was closed; its views are then left
                        // alone.
                        if (isFinishing() || isDestroyed()) return;
                        if (body.optBoolean("success")) show(body);
                        else failed(body.optString("error", "This report could not be loaded."));
                    }
                    @Override public void onError(String message) {
                        loading = false;
                        if (!isFinishing() && !isDestroyed()) failed(message);
                    }
                });
    }

    /** Before anything is shown the error takes the screen; a failed refresh keeps what is shown. */
    private void failed(String message) {
        progress.setVisibility(View.GONE);
        if (scroll.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    private void markFound() {
        JSONObject body = new JSONObject();
        // put() is declared to throw JSONException, so it must be caught.
        try { body.put("report_id", reportId); } catch (JSONException ignored) { }
        ApiClient.getInstance(this).postAbsolute(ApiConfig.USER_BASE_URL + "missing_person_found.php", body,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject b) {
                        if (isFinishing() || isDestroyed()) return;
                        // Reloading makes the banner read "Found" and hides the found bar.
                        if (b.optBoolean("success")) load();
                        else Toast.makeText(ReportDetailActivity.this,
                                b.optString("error", "Couldn't tell the offices. Try again."), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String message) {
                        if (!isFinishing()) Toast.makeText(ReportDetailActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void show(JSONObject b) {
        progress.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);

        // A reply without statusGroup is treated as Pending.
        String status = b.optString("status"), group = b.optString("statusGroup", "Pending");
        JSONObject mp = b.optJSONObject("missingPerson");
        // The person counts as found only when the missing-person object has a non-null found_at.
        boolean found = mp != null && !mp.isNull("found_at");
        // Only Pending and Active count as open; Resolved, Closed and any other group do not.
        boolean open = group.equals("Pending") || group.equals("Active");

        // Banner: the status in the status group's colour.
        int color = Ui12.statusColor(this, group);
        findViewById(R.id.banner_report_status).setBackgroundTintList(ColorStateList.valueOf(color));
        ((TextView) findViewById(R.id.tv_current_status)).setText(found ? "Found" : b.optString("statusLabel", status));
        ((TextView) findViewById(R.id.tv_status_banner)).setText(found ? "The person was found. Thank you for reporting."
                : group.equals("Active") ? "The offices are working on your report."
                : group.equals("Resolved") ? "Your report is resolved."
                : group.equals("Closed") ? "Your report was closed."
                : "Your report was sent. The offices are checking it.");
        ((ImageView) findViewById(R.id.iv_status_banner_icon)).setImageResource(group.equals("Resolved")
                ? R.drawable.ui_ic_check : group.equals("Closed") ? R.drawable.ui_ic_x
                : group.equals("Active") ? R.drawable.ui_ic_siren : R.drawable.ui_ic_clock);

        // The found bar shows only for a missing-person report that is still open and not yet
        // found.
        findViewById(R.id.rep12_mp_found_bar).setVisibility(mp != null && !found && open ? View.VISIBLE : View.GONE);

        // Step tracker: Submitted, Under review, In progress, then Resolved (or Closed).
        int step = !open ? 3 : group.equals("Active") ? 2 : status.equals("Submitted") ? 0 : 1;
        // The step for the status line above works out as follows. Pending with status "Submitted"
        // gives 0, any other Pending gives 1, Active gives 2, and a report that is not open gives
        // 3. Dots up to the step are filled, and the label at the step is bold.
        LinearLayout steps = findViewById(R.id.rep12_status_steps);
        // Cleared first, because show() runs on every load and would otherwise add the columns
        // again.
        steps.removeAllViews();
        for (int i = 0; i < STEPS.length; i++) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView dot = new ImageView(this);
            dot.setImageResource(i <= step ? R.drawable.rep12_dot_current : R.drawable.rep12_dot_ring);
            col.addView(dot, new LinearLayout.LayoutParams(Ui12.dpi(this, 14), Ui12.dpi(this, 14)));
            TextView label = new TextView(this);
            label.setText(i == 3 && group.equals("Closed") ? "Closed" : STEPS[i]);
            label.setTextSize(11);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(ContextCompat.getColor(this, i <= step ? R.color.ui_ink : R.color.ui_slate));
            // font() gives null when the font cannot be loaded.
            label.setTypeface(font(i == step ? R.font.poppins_semibold : R.font.poppins));
            col.addView(label);
            // Width 0 with weight 1 gives the four columns equal shares; -2 is wrap_content
            // height.
            steps.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        }
        JSONArray timeline = b.optJSONArray("timeline");
        // The last timeline entry is taken as the newest, matching the newest-first loop below.
        JSONObject last = timeline == null || timeline.length() == 0 ? null : timeline.optJSONObject(timeline.length() - 1);
        ((TextView) findViewById(R.id.rep12_tv_status_sub)).setText(last == null ? "" : "Updated " + when(last.optString("at")));
        String barangay = text(b, "barangayName");
        TextView pill = findViewById(R.id.rep12_tv_barangay_pill);
        pill.setText("Brgy. " + barangay);
        // No barangay hides the pill rather than showing "Brgy. " alone.
        pill.setVisibility(barangay.isEmpty() ? View.GONE : View.VISIBLE);

        // The live map's entry, only while a responder shares their location.
        TextView note = findViewById(R.id.rep12_status_note);
        // Sharing is ignored once the report is no longer open.
        boolean sharing = open && b.optBoolean("responderSharing");
        note.setVisibility(sharing ? View.VISIBLE : View.GONE);
        // The listener is reset to null when not sharing, so one left from an earlier load cannot
        // open the map.
        note.setOnClickListener(sharing ? v -> startActivity(new Intent(this, ResponderMapActivity.class)
                .putExtra(ResponderMapActivity.EXTRA_REPORT_ID, reportId)) : null);

        // The report card.
        ((TextView) findViewById(R.id.tv_report_hazard)).setText(text(b, "hazardName"));
        findViewById(R.id.tv_report_flag).setVisibility(b.optBoolean("urgent") ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_report_description)).setText(text(b, "description"));
        ImageView photo = findViewById(R.id.iv_report_photo);
        String photoUrl = text(b, "photoUrl");
        photo.setVisibility(photoUrl.isEmpty() ? View.GONE : View.VISIBLE);
        if (!photoUrl.isEmpty()) {
            Glide.with(this).load(photoUrl).centerCrop().into(photo);
            photo.setOnClickListener(v -> startActivity(new Intent(this, ImageViewerActivity.class)
                    .putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, photoUrl)));
        }

        LinearLayout details = rows(R.id.container_details);
        // The body's reportId is preferred; the extra is used when the body has none.
        fact(details, "Report", "#" + b.optInt("reportId", reportId));
        fact(details, "What happened", text(b, "hazardName"));
        LinearLayout where = rows(R.id.container_report_location);
        fact(where, "Barangay", barangay);
        // The pin needs both coordinates, shown with 5 decimals, e.g. 14.5995 and 120.9842 give
        // "14.59950, 120.98420".
        if (!b.isNull("latitude") && !b.isNull("longitude")) fact(where, "Pin",
                String.format(Locale.US, "%.5f, %.5f", b.optDouble("latitude"), b.optDouble("longitude")));
        LinearLayout timing = rows(R.id.container_report_timing);
        fact(timing, "Sent", when(b.optString("submittedAt")));
        // Missing-person facts go into the same three containers; fact() drops the empty ones.
        if (mp != null) {
            String age = text(mp, "age");
            // The age follows the name after a comma, only when present.
            fact(details, "Name", text(mp, "name") + (age.isEmpty() ? "" : ", " + age));
            fact(details, "Sex", text(mp, "sex"));
            fact(details, "Clothing", text(mp, "clothing"));
            fact(details, "Marks", text(mp, "marks"));
            fact(details, "You are their", text(mp, "relationship"));
            fact(where, "Last seen at", text(mp, "last_seen_place"));
            // Not near water gives an empty value, so no row is added.
            fact(where, "Near water", mp.optBoolean("near_water") ? "Yes" : "");
            fact(timing, "Last seen", when(text(mp, "last_seen_at")));
            // Shown as the found time, " · ", then the note.
            if (found) fact(timing, "Found", when(mp.optString("found_at")) + " · " + text(mp, "found_note"));
        }

        // The offices handling it.
        JSONArray handlers = b.optJSONArray("handlers");
        LinearLayout offices = rows(R.id.rep12_container_handlers);
        for (int i = 0; handlers != null && i < handlers.length(); i++) {
            JSONObject h = handlers.optJSONObject(i);
            String state = h.optString("state");
            // Any state other than these three reads "Notified".
            String doing = state.equals("Responding") ? "On the way" : state.equals("Confirmed") ? "Confirmed"
                    : state.equals("Done") ? "Done with its part" : "Notified";
            // The ETA in minutes is added only while the office is responding and sent one.
            if (!h.isNull("eta") && state.equals("Responding")) doing += " · ETA " + h.optInt("eta") + " min";
            fact(offices, h.optString("name"), (h.optBoolean("lead") ? "Leads · " : "") + doing);
        }
        // Counts rows actually added, so offices whose value was empty don't keep the card
        // visible.
        findViewById(R.id.rep12_card_handlers).setVisibility(offices.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // The timeline, newest first.
        LinearLayout list = rows(R.id.container_report_timeline);
        int n = timeline == null ? 0 : timeline.length();
        // Walks from the last entry back to the first. The newest (i == n - 1) gets the current
        // dot and no line above it, and the oldest (i == 0) gets no line below it.
        for (int i = n - 1; i >= 0; i--) {
            JSONObject t = timeline.optJSONObject(i);
            View row = LayoutInflater.from(this).inflate(R.layout.item_report_timeline, list, false);
            row.findViewById(R.id.view_timeline_dot).setBackgroundResource(i == n - 1 ? R.drawable.rep12_tl_current : R.drawable.rep12_tl_past);
            row.findViewById(R.id.view_timeline_line_top).setVisibility(i == n - 1 ? View.INVISIBLE : View.VISIBLE);
            row.findViewById(R.id.view_timeline_line_bottom).setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.tv_timeline_status)).setText(text(t, "title"));
            ((TextView) row.findViewById(R.id.tv_timeline_time)).setText(when(t.optString("at")));
            TextView remarks = row.findViewById(R.id.tv_timeline_remarks);
            remarks.setText(text(t, "remark"));
            // An entry without a remark hides the remarks line.
            remarks.setVisibility(text(t, "remark").isEmpty() ? View.GONE : View.VISIBLE);
            list.addView(row);
        }
        // The empty note shows only when there are no entries at all.
        findViewById(R.id.tv_timeline_empty).setVisibility(n == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Emptied before refilling, so a reload does not append duplicate rows.
     */
    private LinearLayout rows(int id) {
        LinearLayout l = findViewById(id);
        l.removeAllViews();
        return l;
    }

    /** A label and value row; an empty value adds none. */
    private void fact(LinearLayout into, String label, String value) {
        // Lets callers pass optional values without their own checks.
        if (value.isEmpty()) return;
        View row = LayoutInflater.from(this).inflate(R.layout.item_report_fact_row, into, false);
        ((TextView) row.findViewById(R.id.tv_fact_label)).setText(label);
        ((TextView) row.findViewById(R.id.tv_fact_value)).setText(value);
        into.addView(row);
    }

    /** The value as text, with "" for a missing key or a JSON null. */
    private static String text(JSONObject o, String key) {
        // Checking isNull first makes both a missing key and a JSON null come back empty.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /** "2025-07-19 16:40:00" gives "Jul 19, 4:40 PM"; text in another form is shown as it is. */
    private static String when(String stamp) {
        try {
            // Both formats use the device time zone, so the clock time is kept as sent. A null or
            // unparsable stamp throws and is returned unchanged.
            return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp));
        } catch (Exception e) {
            return stamp;
        }
    }

    private Typeface font(int res) {
        // Null on any failure, so a missing font never stops the screen.
        try { return ResourcesCompat.getFont(this, res); } catch (Exception e) { return null; }
    }
}
