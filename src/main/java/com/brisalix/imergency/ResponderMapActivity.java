/*
 * Shows a full-screen map of the responders for one report id from the intent, with a close
 * button, a live badge and a bottom status card. While the activity is resumed, a Runnable on the
 * main-thread Handler calls fetch every POLL_MS; fetch requests the location endpoint and passes a
 * successful body to show. show forwards the whole body to the page's update function and rewrites
 * the card from the first responder. The busy flag skips a poll while a request is outstanding,
 * and scripts issued before the page loads wait in pendingJs.
 */
package com.brisalix.imergency;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brisalix.imergency.network.ApiClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reporter's live map of the responders assigned to one report.
 *
 * Shows the bundled map/responder_map.html page and, while the screen is
 * resumed, polls {@code responder_location.php} every POLL_MS.
 */
public class ResponderMapActivity extends AppCompatActivity {

    /**
     * Intent extra key; the value must be a positive int, otherwise onCreate finishes the activity
     * at once.
     */
    static final String EXTRA_REPORT_ID = "reportId";

    private static final String PAGE = "file:///android_asset/map/responder_map.html";
    private static final long POLL_MS = 5_000L;

    private int reportId;
    private WebView web;
    private TextView tvTitle, tvSub, tvLive;
    private boolean loaded = false;
    /**
     * Only the latest script is kept, so an update arriving before the page loads replaces any
     * earlier queued one.
     */
    private String pendingJs;
    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean resumed = false;
    /**
     * True from the start of a request until either callback runs, so at most one request is in
     * flight; a tick that finds it set does nothing and the next tick tries again.
     */
    private boolean busy = false;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // A tick already posted before onPause ends the loop here instead of rescheduling
            // itself.
            if (!resumed) return;
            fetch();
            // The next tick is scheduled from this tick, not from the response, so a slow reply
            // makes later ticks return early through busy.
            h.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportId = getIntent().getIntExtra(EXTRA_REPORT_ID, 0);
        // On this path web stays null, which is why onDestroy checks it before destroying.
        if (reportId <= 0) { finish(); return; }
        EdgeToEdge.enable(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFE9EDF2);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
            @Override public void onPageFinished(WebView v, String url) {
                loaded = true;
                if (pendingJs != null) { String js = pendingJs; pendingJs = null; web.evaluateJavascript(js, null); }
            }
        });
        // -1 is MATCH_PARENT in both directions; the later -2 values are WRAP_CONTENT.
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        ImageView close = new ImageView(this);
        close.setImageResource(R.drawable.ui_ic_x);
        close.setColorFilter(0xFF101828);
        close.setPadding(dp(13), dp(13), dp(13), dp(13));
        close.setBackground(round(0xFFFFFFFF, 22));
        close.setElevation(dp(4));
        close.setContentDescription("Close the map");
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.START);
        clp.setMargins(dp(16), dp(16), 0, 0);
        root.addView(close, clp);

        tvLive = new TextView(this);
        tvLive.setText("● LIVE");
        tvLive.setTextSize(11);
        tvLive.setTextColor(0xFF16A34A);
        tvLive.setTypeface(font(R.font.poppins_bold));
        tvLive.setPadding(dp(10), dp(6), dp(10), dp(6));
        // A 999 dp radius exceeds half the badge height, so both ends are fully rounded.
        tvLive.setBackground(round(0xFFFFFFFF, 999));
        tvLive.setElevation(dp(4));
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        llp.setMargins(0, dp(24), dp(16), 0);
        root.addView(tvLive, llp);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(round(0xFFFFFFFF, 18));
        card.setElevation(dp(8));
        tvTitle = new TextView(this);
        tvTitle.setText("Finding the responder…");
        tvTitle.setTextSize(15);
        tvTitle.setTextColor(0xFF101828);
        tvTitle.setTypeface(font(R.font.poppins_bold));
        card.addView(tvTitle);
        tvSub = new TextView(this);
        tvSub.setTextSize(12.5f);
        tvSub.setTextColor(0xFF667085);
        tvSub.setTypeface(font(R.font.poppins));
        tvSub.setPadding(0, dp(2), 0, 0);
        card.addView(tvSub);
        TextView legend = new TextView(this);
        legend.setText("Red pin: your report · Blue: the responder");
        legend.setTextSize(11.5f);
        legend.setTextColor(0xFF98A2B3);
        legend.setTypeface(font(R.font.poppins));
        legend.setPadding(0, dp(8), 0, 0);
        card.addView(legend);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        cardLp.setMargins(dp(12), 0, dp(12), dp(14));
        root.addView(card, cardLp);

        setContentView(root);
        // EdgeToEdge lets content draw under the system bars, so their heights are added to the
        // margins; each call starts from the fixed base values, so repeated inset passes do not
        // pile up.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            clp.topMargin = dp(16) + sb.top; close.setLayoutParams(clp);
            llp.topMargin = dp(24) + sb.top; tvLive.setLayoutParams(llp);
            cardLp.bottomMargin = dp(14) + sb.bottom; card.setLayoutParams(cardLp);
            return insets;
        });

        web.loadUrl(PAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Removing first leaves a single poll chain even if resume runs twice; posting without
        // delay makes the first fetch run immediately.
        h.removeCallbacks(poll);
        h.post(poll);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        h.removeCallbacks(poll);
    }

    @Override
    protected void onDestroy() {
        // Clears every pending post, including the poll, before the WebView is destroyed.
        h.removeCallbacksAndMessages(null);
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }

    private void fetch() {
        if (busy) return;
        busy = true;
        ApiClient.getInstance(this).get("responder_location.php?id=" + reportId,
            new ApiClient.JsonCallback() {
                @Override public void onSuccess(int code, JSONObject b) {
                    busy = false;
                    // A reply can arrive after the screen is closed; returning here keeps it from
                    // touching the finished views.
                    if (isFinishing() || isDestroyed()) return;
                    if (!b.optBoolean("success", false)) {
                        // Show the server's reason instead of the map.
                        tvSub.setText(b.optString("error", "The map could not be loaded."));
                        return;
                    }
                    show(b);
                }
                @Override public void onError(String message) {
                    busy = false;
                    if (!isFinishing()) tvSub.setText("No connection. Trying again…");
                }
            });
    }

    private void show(JSONObject b) {
        JSONArray rs = b.optJSONArray("responders");
        // The whole body goes to the page before the responder check, so the page also receives
        // the empty-list case.
        run("IM.update(" + b.toString() + ");");

        if (rs == null || rs.length() == 0) {
            // isNull is true for a missing key or a JSON null, and both fall through to the third
            // message.
            String ended = b.isNull("ended") ? "" : b.optString("ended");
            tvLive.setVisibility(View.GONE);
            if ("arrived".equals(ended)) {
                tvTitle.setText("The responder has arrived");
                tvSub.setText("Their location is no longer shown.");
            } else if ("closed".equals(ended)) {
                tvTitle.setText("This case is closed");
                tvSub.setText("The responder's location is no longer shown.");
            } else {
                tvTitle.setText("The responder is not sharing their location");
                tvSub.setText("You will still see updates on your report.");
            }
            return;
        }

        JSONObject r = rs.optJSONObject(0);
        // Only the first responder drives the badge and the card; the others are counted, e.g.
        // three responders give "Label +2 more".
        boolean stale = r.optBoolean("stale", false);
        tvLive.setVisibility(stale ? View.GONE : View.VISIBLE);
        tvTitle.setText((r.optString("label", "Responder")) +
                (rs.length() > 1 ? " +" + (rs.length() - 1) + " more" : ""));

        StringBuilder sub = new StringBuilder();
        // With no distance the subtitle holds only the age text.
        if (!r.isNull("distance_m")) {
            sub.append(distance(r.optInt("distance_m"))).append(" away · ");
        }
        sub.append(age(r.isNull("age_s") ? -1 : r.optInt("age_s"), stale));
        tvSub.setText(sub.toString());
        tvSub.setTextColor(stale ? 0xFFB54708 : 0xFF667085);
    }

    private static String distance(int m) {
        // For example 950 gives "950 m" and 1234 gives "1.2 km"; Locale.US keeps the decimal point
        // a dot.
        if (m < 1000) return m + " m";
        return String.format(Locale.US, "%.1f km", m / 1000f);
    }

    /**
     * Describes the age of the responder's last position as reported by the
     * server; a negative age means no position has arrived yet.
     */
    private static String age(int s, boolean stale) {
        if (s < 0) return "waiting for the first update";
        // When fresh, ages 0 to 5 read "updated just now" and 42 reads "updated 42 s ago".
        if (!stale) return s <= 5 ? "updated just now" : "updated " + s + " s ago";
        // Whole minutes rounded down with a floor of one: 30 s gives 1 min, 150 s gives 2 min.
        int min = Math.max(1, s / 60);
        return "Last updated " + min + " min ago · waiting for the responder's signal";
    }

    private void run(String js) {
        // Before the page has loaded, the script is stored and onPageFinished runs it.
        if (loaded) web.evaluateJavascript(js, null);
        else pendingJs = js;
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    private Typeface font(int res) {
        // A font that fails to load yields null, which setTypeface accepts.
        try { return ResourcesCompat.getFont(this, res); } catch (Exception e) { return null; }
    }

    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.75 is 44 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
