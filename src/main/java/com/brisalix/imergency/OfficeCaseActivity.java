/*
 * Shows one report case to a signed-in office user: it fetches the case as JSON, draws it as a
 * column of cards and offers actions, most of them gated by the case's "can" flags. onCreate
 * builds a fixed shell with a header, a pull-to-refresh scroll and a body column. load stores the
 * fetched case in caseData, and render rebuilds the header and every card from it, so caseData is
 * the state all the builders share. Most actions are sent through op, status, groupOp or a web
 * post that ends in after(), which clears busy, shows the server's message and reloads. While the
 * screen is resumed, a 30-second tick reloads the case when no action is pending, and a live-share
 * listener redraws when sharing for this report starts or stops.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The office case screen. Every action is shown only when the server's
 * "can" object allows it.
 */
public class OfficeCaseActivity extends AppCompatActivity {

    /**
     * Intent extra key holding the report id; other screens and the grouped-case links in this
     * class use it to open a case.
     */
    static final String EXTRA_ID = "reportId";

    /**
     * Built in onCreate only after the sign-in and id checks pass, so a null ui means the screen
     * never set up its views; onResume relies on this.
     */
    private OfficeUi ui;
    /**
     * Main-thread handler that runs the periodic reload and the delayed redraw after sharing
     * starts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The report this screen was opened for, always positive after onCreate; the server may file
     * it under a different case id, see caseId().
     */
    private int reportId;
    /**
     * Last successfully loaded case object; null until the first load succeeds and never cleared
     * by a later failure, so a failed refresh keeps the old case on screen.
     */
    private JSONObject caseData;

    /**
     * headerBox is rebuilt by buildHeader on every render; body holds all the cards and is emptied
     * before each render.
     */
    private LinearLayout headerBox, body;
    private SwipeRefreshLayout swipe;
    private ScrollView scroll;

    /**
     * True only between onResume and onPause; the tick checks it so a posted reload that slips
     * past removeCallbacks does nothing.
     */
    private boolean resumed = false;
    /**
     * Set when an action request is sent and cleared when its reply arrives, so the periodic tick
     * does not reload while an action is in flight.
     */
    private boolean busy = false;

    /**
     * Leaves early if the user is signed out or the extra has no valid id; ui stays null in both
     * cases, which later callbacks use as the sign that nothing was built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any view is built so a signed-out user never sees a half-made screen.
        if (!OfficeSession.signedIn(this)) {
            OfficeApi.signedOut(this, null);
            return;
        }
        // A missing extra gives 0, which the next check treats like any non-positive id and closes
        // the screen.
        reportId = getIntent().getIntExtra(EXTRA_ID, 0);
        if (reportId <= 0) {
            finish();
            return;
        }

        // Draws behind the system bars; the insets listener below adds the bar sizes back as
        // padding.
        EdgeToEdge.enable(this);
        ui = new OfficeUi(this);

        // Layout: root column with a fixed header row on top and a SwipeRefreshLayout taking the
        // remaining height, holding a ScrollView around the body column.
        LinearLayout root = ui.column();
        root.setBackgroundColor(-788999);

        headerBox = ui.row();
        headerBox.setBackgroundColor(Color.WHITE);
        headerBox.setGravity(Gravity.CENTER_VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the header
        // content.
        root.addView(headerBox, new LinearLayout.LayoutParams(-1, -2));

        // The swipe wraps the scroll view, so pulling down at the top of the case triggers a
        // reload.
        swipe = new SwipeRefreshLayout(this);
        scroll = new ScrollView(this);
        body = ui.column();
        body.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(32));
        scroll.addView(body);
        swipe.addView(scroll);
        // Pull-to-refresh uses the same load as the tick and the post-action reload; load turns
        // the spinner off on every reply.
        swipe.setOnRefreshListener(this::load);
        // Zero height with weight 1 lets the refresh area fill whatever the header leaves.
        root.addView(swipe, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        // The padding set here repeats the base values used above and adds the top bar inset to
        // the header and the bottom inset to the body, so the content clears both bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            headerBox.setPadding(ui.dp(8), ui.dp(8) + sb.top, ui.dp(8), ui.dp(8));
            body.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(32) + sb.bottom);
            return insets;
        });

        // Placeholder title and loading text until the first load; render replaces both with the
        // case's own id and type.
        buildHeader("Case #" + reportId);
        TextView loading = ui.small("Loading the case…");
        loading.setGravity(Gravity.CENTER);
        body.addView(loading, ui.full(40));
    }

    /**
     * Starts live updates each time the screen comes to the front: listener, immediate load and
     * the 30-second tick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // ui is null when onCreate returned early, so there is nothing to refresh or listen for.
        if (ui == null) return;
        resumed = true;
        // Hear about live location sharing changes while this case is open.
        LiveShareService.setListener(this::onShareChanged);
        // Reloads on every resume so a case changed elsewhere while this screen was hidden is
        // current again.
        load();
        // Removing first keeps a single pending tick even if onResume runs several times without a
        // tick firing.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 30000L);
    }

    /** Reloads the case every 30 seconds while the screen is resumed. */
    private final Runnable tick = new Runnable() {
        // Runs on the main looper; each run reschedules itself, so one post keeps a 30-second
        // chain going until onPause removes it.
        @Override
        public void run() {
            // Ends the chain without rescheduling when the screen has been paused.
            if (!resumed) return;
            // Skips the reload while an action is pending, since after() reloads when that action
            // returns; the chain still continues.
            if (!busy) load();
            handler.postDelayed(this, 30000L);
        }
    };

    /**
     * Stops the tick and the share listener so nothing redraws this screen while it is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(tick);
        // Clearing the listener pairs with setting it in onResume, so only a resumed screen gets
        // share changes.
        LiveShareService.setListener(null);
    }

    /** The header: a back button, the title, and a "…" when there is more. */
    private void buildHeader(String t) {
        // Emptied first because render calls this on every load; without it each reload would add
        // another back button and title.
        headerBox.removeAllViews();

        // A drawn back arrow.
        FrameLayout back = new FrameLayout(this);
        ImageView backIcon = ui.icon(R.drawable.ui_ic_back, 22, -15853010);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22));
        bp.gravity = Gravity.CENTER;
        back.addView(backIcon, bp);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finish());
        headerBox.addView(back, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));

        TextView tt = ui.bold(t, 17);
        tt.setMaxLines(1);
        tt.setEllipsize(TextUtils.TruncateAt.END);
        headerBox.addView(tt, ui.weight(4));

        // The "more" button appears only after a case has loaded and only if at least one of the
        // options in more() is allowed; the first, placeholder header never has it.
        if (caseData != null && hasMore()) {
            TextView more = ui.text("⋯", 22, R.font.poppins_bold, -15853010);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription("More actions");
            more.setOnClickListener(v -> more());
            headerBox.addView(more, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        }
    }

    /**
     * Fetches the case and chooses one of three outcomes: render the new data, show an error card
     * when nothing has loaded yet, or keep the old data and toast the message.
     */
    private void load() {
        // The same request serves the first load, pull-to-refresh, the tick and the reload after
        // each action.
        OfficeApi.get(this, "case.php?id=" + reportId, (ok, data, m) -> {
            // Cleared on every reply, success or failure, so a pull-to-refresh spinner never stays
            // on.
            swipe.setRefreshing(false);
            // A reply counts only if it carries a "case" object; an ok reply without one falls
            // through to the failure branches.
            if (ok && data != null && data.optJSONObject("case") != null) {
                caseData = data.optJSONObject("case");
                // Read before render, because render empties the body and the scroll position
                // would otherwise be lost.
                int keepTop = scroll.getScrollY();   // remember where we read
                render();
                // Put the reader back where they were. On the first load host
                // has no content yet, so this keeps the top.
                scroll.post(() -> scroll.scrollTo(0, keepTop));
            } else if (caseData == null) {
                // Only reached while caseData is still null, so this replaces the loading text
                // with a retry card; its button calls load again.
                body.removeAllViews();
                LinearLayout card = ui.card(20);
                card.addView(ui.bold("Couldn't open this case", 15));
                card.addView(ui.small(m != null ? m : "Please try again."), ui.full(6));
                card.addView(ui.button("Try again", "blue", 46, v -> load()), ui.full(12));
                body.addView(card, ui.full(0));
            } else if (m != null) {
                // Returned from an action and then failed to refresh: keep what
                // is visible and say so, instead of wiping the case.
                ui.toast(m);
            }
        });
    }

    // --- case actions ---------------------------------------------------

    /** The lead office's name, or the fallback when the case has none; a JSON null is none. */
    private String leadOr(String fallback) {
        // isNull is true for a missing key as well as a JSON null, so both give the fallback; for
        // example, no "lead" gives "the lead office" in the next-step card.
        return caseData.isNull("lead") ? fallback : caseData.optString("lead");
    }

    /**
     * Permission check for every action button: true only when caseData is loaded, has a "can"
     * object and that object holds true for the key; a missing key or a non-boolean value gives
     * false.
     */
    private boolean can(String k) {
        JSONObject cn = caseData != null ? caseData.optJSONObject("can") : null;
        return cn != null && cn.optBoolean(k);
    }

    /**
     * The case this report belongs to, which can differ from reportId when the report was grouped
     * into another case; falls back to reportId before loading or when "case_id" is absent.
     */
    private int caseId() {
        return caseData != null ? caseData.optInt("case_id", reportId) : reportId;
    }

    /**
     * Makes the reply callback for one action and marks busy at the moment it is made, which is
     * just before the request is sent.
     */
    private OfficeApi.Done after() {
        // Set here rather than in each caller so every action path that uses after() blocks the
        // tick the same way.
        busy = true;
        return (ok, data, m) -> {
            // Cleared before the reload so the tick can run again once this action is answered.
            busy = false;
            if (m != null) ui.toast(m);
            // A failed action still reloads: the page might be stale.
            load();
        };
    }

    /**
     * Sends a case operation: the op name and caseId() as report_id, plus any extra fields from
     * kv; later extras overwrite earlier keys.
     */
    private void op(String op, Map<String, Object> extra) {
        JSONObject p = new JSONObject();
        try {
            p.put("op", op);
            p.put("report_id", caseId());
            // Extras are copied as they are, so a JSONArray value stays an array in the request.
            if (extra != null) for (Map.Entry<String, Object> e : extra.entrySet()) p.put(e.getKey(), e.getValue());
        } catch (JSONException e) { return; }
        // If put threw above, the method has already returned, nothing is sent and busy stays
        // false because after() was never called.
        OfficeApi.caseOp(this, p, after());
    }

    /**
     * Turns alternating key, value arguments into a map; kv("eta", 15, "remark", "x") gives
     * {eta=15, remark=x}. With an odd count the last key is dropped, and a key that is not a
     * String throws ClassCastException.
     */
    private Map<String, Object> kv(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        // i + 1 < length stops before a trailing key that has no value.
        for (int i = 0; i + 1 < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /**
     * Changes the case status through the status endpoint; eta is sent only when given, and null
     * remarks become an empty string.
     */
    private void status(String newStatus, Integer eta, String remarks) {
        Map<String, String> f = new HashMap<>();
        f.put("new_status", newStatus);
        f.put("remarks", remarks == null ? "" : remarks);
        // Sends back the expected_status from the last load, so the request carries the state this
        // screen was showing when the user acted.
        f.put("expected_status", caseData.optString("expected_status"));
        // Sent as text because the form fields are a String map; for example eta 15 becomes "15".
        if (eta != null) f.put("eta_minutes", String.valueOf(eta));
        OfficeApi.status(this, caseId(), f, after());
    }

    /**
     * Resolves the case, a variant of status() that can add the flag asking to close while other
     * offices are still responding.
     */
    private void statusClose(String remarks, boolean others) {
        Map<String, String> f = new HashMap<>();
        f.put("new_status", "Resolved");
        f.put("remarks", remarks == null ? "" : remarks);
        f.put("expected_status", caseData.optString("expected_status"));
        // Only sent when resolve() was told some offices are still busy; others is true exactly
        // when that busy text was non-empty.
        if (others) f.put("confirm_close", "1");
        OfficeApi.status(this, caseId(), f, after());
    }

    // --- render ---------------------------------------------------------

    private void render() {
        // The header shows the loaded id and type, so it can differ from reportId's "Case #"
        // placeholder.
        buildHeader("#" + caseData.optInt("id") + " " + caseData.optString("type"));
        // Every card is rebuilt from caseData, so a card that no longer applies simply disappears
        // on the next load.
        body.removeAllViews();

        // Card order on screen follows this call order; each builder returns early without adding
        // anything when its data is absent.
        hero();
        claimBanner();
        nextStep();
        shareCard();
        reported();
        verify();
        missingPerson();
        where();
        reporter();
        offices();
        similar();
        timeline();
    }

    /** Photo carousel, status tags and the title. */
    private void hero() {
        // Photos come first, as a horizontally scrolling strip, only when the array is non-empty.
        JSONArray photos = caseData.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout strip = ui.row();
            for (int i = 0; i < photos.length(); i++) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(ui.rounded(-1775119, 20, 0, 0));
                iv.setClipToOutline(true);
                ui.photo(iv, photos.optString(i));
                final String url = OfficeUi.absolute(photos.optString(i));
                iv.setOnClickListener(v -> {
                    if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                });
                // A single photo fills the body width, which is the screen width minus the 16dp
                // side padding on each side; with two or more, each is 260dp so the next one peeks
                // in and invites scrolling.
                int w = (photos.length() == 1) ? (getResources().getDisplayMetrics().widthPixels - ui.dp(32)) : ui.dp(260);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ui.dp(190));
                // The start margin goes on every photo but the first, giving 8dp gaps between them
                // and none at the edge.
                if (i > 0) lp.setMarginStart(ui.dp(8));
                strip.addView(iv, lp);
            }
            hs.addView(strip);
            body.addView(hs, ui.full(0));
        }

        LinearLayout top = ui.column();
        OfficeUi.FlowLayout tags = ui.tags();
        // The status chip always comes first; the urgent, hold and priority chips follow only when
        // the case has them.
        tags.addView(ui.status(caseData.optString("status_label"), caseData.optString("status")));
        if (caseData.optBoolean("urgent")) tags.addView(ui.urgent());
        // Any "hold" object marks this office's part as paused; its contents are not read here.
        if (caseData.optJSONObject("hold") != null)
            tags.addView(ui.chip("❚❚ Your part on hold", -1813, -4959479, -665176));
        JSONArray pr = caseData.optJSONArray("priority");
        for (int i = 0; pr != null && i < pr.length(); i++) tags.addView(ui.priority(pr.optString(i)));
        // The lead chip is shown only when this office is lead and at least two offices share the
        // case; with one office, being lead says nothing.
        if (caseData.optBoolean("is_lead") && caseData.optJSONArray("offices") != null
                && caseData.optJSONArray("offices").length() > 1) tags.addView(ui.lead());
        top.addView(tags);

        TextView t = ui.bold(caseData.optString("type"), 21);
        top.addView(t, ui.full(8));
        JSONObject loc = caseData.optJSONObject("location");
        // A missing location leaves the barangay part empty, but both " · " separators are kept.
        String line = "#" + caseData.optInt("id") + " · "
            + (loc != null ? "Brgy. " + loc.optString("barangay") : "") + " · "
            + OfficeUi.time(caseData.optString("submitted_at"));
        top.addView(ui.small(line), ui.full(3));
        // The title block gets a 14dp gap only when a photo strip sits above it.
        body.addView(top, ui.full(photos != null && photos.length() > 0 ? 14 : 0));

        // The progress tracker.
        body.addView(tracker(), ui.full(14));
    }

    /**
     * Four-dot progress card. step maps the status to the last reached dot: Verified 1, InProgress
     * 2, Resolved 3, any other status 0.
     */
    private View tracker() {
        String st = caseData.optString("status");
        boolean verified = "Verified".equals(st);
        // For example "InProgress" gives step 2: the first three dots are done and the fourth
        // stays grey.
        int step = verified ? 1 : "InProgress".equals(st) ? 2 : "Resolved".equals(st) ? 3 : 0;
        boolean declined = "Rejected".equals(st);
        LinearLayout card = ui.card(14);
        LinearLayout r = ui.row();
        // A flagged status sets declined too, so it takes the declined path below and differs only
        // in its last label.
        boolean flagged = "FlaggedFraudulent".equals(st);
        // A flagged report ends like a declined one.
        if (flagged) declined = true;
        // The fourth label depends on how the case ended: "Flagged", "Declined" or "Resolved".
        String[] names = {"Under review", "Verified", "In progress",
            flagged ? "Flagged" : declined ? "Declined" : "Resolved"};
        for (int i = 0; i < 4; i++) {
            LinearLayout col = ui.column();
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            // A declined or flagged case marks only the first and last dots as done, skipping
            // Verified and In progress; otherwise every dot up to step is done.
            boolean done = declined ? (i == 0 || i == 3) : (i <= step);
            // The last dot of a declined case has its own color; done dots change color once the
            // case is resolved (step 3); undone dots share a third color.
            int color = declined && i == 3 ? -1755349 : done ? (step == 3 ? -15293622 : -15897365) : -2300948;
            View dot = new View(this);
            dot.setBackground(ui.rounded(color, 7, 0, 0));
            col.addView(dot, new LinearLayout.LayoutParams(ui.dp(14), ui.dp(14)));
            TextView l = ui.text(names[i], 10.5f, R.font.poppins_bold, done ? -15853010 : -7694422);
            l.setGravity(Gravity.CENTER);
            col.addView(l, ui.wrap(0, 5));
            r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        }
        card.addView(r);
        // The ETA line needs both a non-null "eta" and the InProgress status; an ETA left over on
        // another status is not shown.
        if (!caseData.isNull("eta") && "InProgress".equals(st)) {
            TextView e = ui.small("ETA " + caseData.optInt("eta") + " min");
            e.setGravity(Gravity.CENTER);
            card.addView(e, ui.full(8));
        }
        return card;
    }

    /** A banner when another device handles this case now. */
    private void claimBanner() {
        // No claim object, or a claim by this device ("mine"), shows nothing.
        JSONObject claim = caseData.optJSONObject("claim");
        // The banner only informs; any change made here still goes through the normal action
        // calls.
        if (claim == null || claim.optBoolean("mine")) return;
        LinearLayout banner = ui.row();
        banner.setBackground(ui.rounded(-1813, 16, 1, -665176));
        banner.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        TextView t = ui.text("📱 " + claim.optString("label")
            + " handles this case now. A change here asks to take it over.",
            12.5f, R.font.poppins_semibold, -4959479);
        banner.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(banner, ui.full(12));
    }

    /** The next-step card, built from "next" and can(). */
    private void nextStep() {
        // The server decides the step through next.kind; this method only chooses colors, the
        // wording and which buttons the kind and can() allow.
        JSONObject n = caseData.optJSONObject("next");
        if (n == null) return;
        String kind = n.optString("kind");
        boolean isLead = caseData.optBoolean("is_lead");
        String lead = leadOr("the lead office");
        int tone, ink;
        // Colors by kind: warning colors for check, take and hold; one pair for part_done; a
        // status-based pair for closed; muted for view, left and grouped; a default pair for any
        // other kind.
        switch (kind) {
            case "check": case "take": case "hold":
                tone = -1813;
                ink = -4959479;
                break;
            case "part_done":
                tone = -1443601;
                ink = -15368131;
                break;
            case "closed":
                tone = "Resolved".equals(caseData.optString("status")) ? -1443601
                    : "FlaggedFraudulent".equals(caseData.optString("status")) ? -135956
                    : -788999;
                ink = "Resolved".equals(caseData.optString("status")) ? -15368131
                    : "FlaggedFraudulent".equals(caseData.optString("status")) ? -4971752 : -10851710;
                break;
            case "view": case "left": case "grouped":
                tone = -788999;
                ink = -10851710;
                break;
            default:
                tone = -1116931;
                ink = -16040048;
                break;
        }
        // The label line reads ON HOLD or CLOSED for those kinds and NEXT STEP for every other
        // kind, in the kind's ink color.
        LinearLayout card = ui.column();
        card.setBackground(ui.rounded(tone, 20, 0, 0));
        card.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(16));
        card.addView(ui.text("hold".equals(kind) ? "ON HOLD · ONLY YOUR OFFICE'S PART"
            : "closed".equals(kind) ? "CLOSED" : "NEXT STEP", 11, R.font.poppins_bold, ink));
        card.addView(ui.bold(n.optString("title"), 16.5f), ui.full(4));
        card.addView(ui.body(n.optString("text")), ui.full(4));

        // Each kind sets at most one main button and any number of secondary links; both can stay
        // empty, for example for "view".
        View main = null;
        List<View> links = new ArrayList<>();
        // Kinds not listed here, such as "view", "part_done" and "closed", show only the title,
        // text and the shared hold and back links.
        switch (kind) {
            case "grouped":
                // A grouped report points to its case; caseId() differs from reportId here, so the
                // button opens a new screen for the case.
                main = ui.button("Open case #" + caseId(), "blue", 48, v -> {
                    Intent i = new Intent(this, OfficeCaseActivity.class);
                    i.putExtra(EXTRA_ID, caseId());
                    startActivity(i);
                });
                break;
            case "left":
                // Rejoining is offered only when allowed; otherwise the "left" card has no main
                // button.
                if (can("undo_decline"))
                    main = ui.button("Join the case again", "out", 48, v -> op("board_undo", null));
                break;
            case "take":
                // Confirming asks first and only then sends board_confirm.
                main = ui.button("Confirm", "blue", 48, v -> OfficeApi.ask(this,
                    "Confirm your office is on this case?",
                    "The other offices and the reporter see that your office is on it.",
                    "Yes, confirm", () -> op("board_confirm", null), null));
                // Leaving uses its own sheet, which reloads through this::load instead of after();
                // more() hides its own copy of this action while the kind is "take".
                if (can("decline")) links.add(link("Leave this case…", -4971752,
                    () -> OfficeSheets.decline(this, caseId(), this::load)));
                break;
            case "check":
                // Verifying allows empty remarks (minimum 0), while declining and flagging below
                // require at least 3 characters; all three go through status().
                main = ui.button("Verify report", "blue", 48, v -> OfficeSheets.note(this,
                    "Verify this report?",
                    "The status becomes Verified. Then it goes on to In progress and Resolved. The reporter sees your remarks.",
                    "Remarks (optional), e.g. Called the reporter; confirmed at the place.", 0,
                    "Yes, verify", "blue", remarks -> status("Verified", null, remarks)));
                // Both final outcomes set the status directly: Rejected for decline and
                // FlaggedFraudulent for flag.
                links.add(link("Decline…", -4971752, () -> OfficeSheets.note(this,
                    "Decline this report?", "Declined is final. The reporter is told why.",
                    "Remarks (required), e.g. Nothing found at the place.", 3,
                    "Yes, decline", "red", r -> status("Rejected", null, r))));
                // The minimum length passed here matches the "required" hint in the sheet text.
                links.add(link("Flag as fake…", -4971752, () -> OfficeSheets.note(this,
                    "Flag this report as fake?",
                    "Final. It counts as a false report on the reporter's account for 60 days. Use it only when you are sure.",
                    "Remarks (required), e.g. The photo is from the internet.", 3,
                    "Yes, flag as fake", "red", r -> status("FlaggedFraudulent", null, r))));
                break;
            case "respond":
                // The label changes for a missing-person case, but both versions open the same
                // respond() sheet.
                main = ui.button(caseData.optJSONObject("missing_person") != null
                    ? "Start searching…" : "Set to In progress…", "blue", 48, v -> respond());
                // A lead office may also resolve straight from Verified, without passing through
                // In progress.
                if (isLead && can("resolve") && "Verified".equals(caseData.optString("status")))
                    links.add(link("Mark resolved…", -15897365, () -> resolve("")));
                break;
            case "responding":
                // The lead closes the case; any other office can only finish its own part, and the
                // note under the buttons names the lead.
                main = isLead
                    ? ui.button("Mark resolved…", "blue", 48, v -> resolve(n.optString("busy", "")))
                    : ui.button("Our part is done…", "blue", 48, v -> partDone());
                // Changing the ETA reuses the stage sheet, prefilled with this office's current
                // ETA (null when "my_eta" is JSON null) and with no minimum remark length.
                if (can("eta")) links.add(link("Change ETA", -15897365,
                    () -> OfficeSheets.stage(this, "Change your ETA?",
                        "The reporter sees the new ETA.",
                        caseData.isNull("my_eta") ? null : caseData.optInt("my_eta"), 0,
                        "Save ETA", (eta, remark) -> op("stage_respond", kv(
                            "eta", eta, "remark", remark,
                            "expected_status", caseData.optString("expected_status"))))));
                break;
            case "finish":
                // "finish" offers only the part-done path, which sets this office's status to
                // Resolved through status().
                main = ui.button("Our part is done…", "blue", 48, v -> partDone());
                break;
            case "lead_others":
                // The busy text names the offices still responding so the confirmation can mention
                // them; it defaults to empty.
                main = ui.button("Mark resolved…", "blue", 48, v -> resolve(n.optString("busy", "")));
                if (can("respond")) links.add(link("Set your team to In progress…", -15897365, this::respond));
                break;
            case "hold":
                // Resuming asks first and sends the "resume" op only after the user confirms.
                main = ui.button("▶ Resume", "blue", 48, v -> OfficeApi.ask(this,
                    "Resume your part?", "Your office's part is active again.", "Resume", () -> op("resume", null), null));
                break;
            default: break;
        }

        // Hold and back are added after the kind's own links, for any kind, whenever can() allows
        // them.
        if (can("hold")) links.add(link("Put on hold", -15897365, () -> OfficeSheets.hold(this,
            caseData.optJSONObject("hold_codes"),
            (code, t, at) -> op("hold", kv("code", code, "reason", t, "resume_at", at)))));
        // Going back needs a reason of at least 5 characters and is sent as the stage_back op.
        if (can("back")) links.add(link("↩ Back to Verified", -15853010, () -> OfficeSheets.note(this,
            "Go back to Verified?",
            "Your ETA is removed. If no other office is on the way, the case goes back to Verified. The reason stays with the offices.",
            "Reason (required), e.g. Team returned to the station.", 5,
            "Back to Verified", "blue", r -> op("stage_back", kv("reason", r)))));

        // The main button goes above the row of links; the row is added only when at least one
        // link exists.
        if (main != null) card.addView(main, ui.full(12));
        if (!links.isEmpty()) {
            OfficeUi.FlowLayout fl = ui.tags();
            for (View l : links) fl.addView(l);
            card.addView(fl, ui.full(6));
        }
        // Applies only to the non-lead "responding" case, the one kind where this office sees a
        // part-done button instead of the close button.
        if ("responding".equals(kind) && !isLead) {
            // Only the lead can close the case, so the reason is named
            // instead of a silent hidden button.
            TextView dis = ui.small("Mark resolved: only " + lead + " (the lead) can close this case.");
            card.addView(dis, ui.full(8));
        }
        JSONArray offs = caseData.optJSONArray("offices");
        // The lead line appears only with a named lead and at least two offices, the same
        // condition under which the lead chip is meaningful.
        if (!caseData.isNull("lead") && offs != null && offs.length() > 1) {
            LinearLayout lr = ui.row();
            lr.addView(ui.small("Lead office: "));
            lr.addView(ui.text(lead + (isLead ? " (your office)" : ""), 12, R.font.poppins_bold, -15853010));
            card.addView(lr, ui.full(10));
        }
        body.addView(card, ui.full(12));
    }

    /**
     * Text-only action link in the given color; the right padding spaces links apart when they
     * wrap in the flow row.
     */
    private TextView link(String label, int color, Runnable r) {
        TextView t = ui.text(label, 13, R.font.poppins_bold, color);
        t.setPadding(0, ui.dp(10), ui.dp(18), ui.dp(10));
        t.setOnClickListener(v -> r.run());
        return t;
    }

    /**
     * Opens the ETA sheet with no preset ETA and a 3-character minimum remark, then sends
     * stage_respond with the same expected_status check as status().
     */
    private void respond() {
        OfficeSheets.stage(this, "Update the status to In progress?",
            "Choose when your team arrives. The reporter sees the ETA and your remarks.", null, 3,
            "Yes, update status", (eta, remark) -> op("stage_respond", kv(
                "eta", eta, "remark", remark,
                "expected_status", caseData.optString("expected_status"))));
    }

    /**
     * busy lists the offices still responding. A comma is read as several names; for example
     * "Fire, Police" gives "Fire, Police are still responding", and "Fire" gives "Fire is".
     */
    private void resolve(String busy) {
        // An empty or null busy adds nothing, leaving just the finality warning.
        String sub = "Resolved is final. The case can no longer be changed."
            + (busy != null && !busy.isEmpty()
            ? " " + busy + (busy.contains(",") ? " are" : " is")
            + " still responding: they will see \"Finishing up\" and can still mark their part done." : "");
        // The second argument becomes confirm_close in statusClose, sent only when busy named
        // other offices.
        OfficeSheets.note(this, "Mark the case resolved?", sub,
            "Remarks (required), e.g. Fire out; area cleared.", 3,
            "Yes, mark resolved", "blue", r -> statusClose(r, busy != null && !busy.isEmpty()));
    }

    /**
     * Sets this office's part to Resolved; the sheet text names the lead, or "The lead office"
     * when none is set.
     */
    private void partDone() {
        OfficeSheets.note(this, "Mark your part as done?",
            leadOr("The lead office") + " (the lead) is told and closes the case.",
            "Remarks (required), e.g. Two injured taken to the hospital.", 3,
            "Yes, our part is done", "blue", r -> status("Resolved", null, r));
    }

    /**
     * Always adds the card; the caption counts as its first child, which the empty check at the
     * end uses.
     */
    private void reported() {
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("What was reported"));
        // isNull is checked as well, so a JSON null description does not reach the text.
        String d = caseData.optString("description", "");
        // Both checks must pass before the description is shown.
        if (!caseData.isNull("description") && !d.isEmpty()) card.addView(ui.body(d), ui.full(8));
        JSONArray ans = caseData.optJSONArray("answers");
        for (int i = 0; ans != null && i < ans.length(); i++) {
            JSONObject a = ans.optJSONObject(i);
            if (a == null) continue;
            // The divider goes above the first answer only, separating the answers from the
            // description.
            if (i == 0) card.addView(ui.line(), ui.full(8));
            LinearLayout row = ui.kv(a.optString("q"), a.optString("a"));
            // An urgent answer recolors the row's second child, the answer text placed by ui.kv.
            if (a.optBoolean("urgent")) ((TextView) row.getChildAt(1)).setTextColor(-4971752);
            card.addView(row);
        }
        String ev = caseData.optString("evidence", "");
        if (!ev.isEmpty()) card.addView(ui.small(ev), ui.full(8));
        // A JSON null caption becomes empty so no "Photo:" line is added.
        String cap = caseData.isNull("ai_caption") ? "" : caseData.optString("ai_caption");
        if (!cap.isEmpty()) card.addView(ui.small("Photo: " + cap), ui.full(6));
        // A count of 1 means only the caption was added: no description, answers, evidence or
        // photo caption.
        if (card.getChildCount() == 1) card.addView(ui.small("No details were added."), ui.full(6));
        body.addView(card, ui.full(12));
    }

    /**
     * Lists the follow-up items to check; each can be sent on, handled by this barangay, dismissed
     * or marked false, depending on its state and its own "can" flag.
     */
    private void verify() {
        JSONArray items = caseData.optJSONArray("verify");
        // No array or an empty array adds no card.
        if (items == null || items.length() == 0) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("To check"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            int id = it.optInt("id");
            boolean handled = "Handled".equals(it.optString("state"));
            String to = it.optString("sends_to", "");
            // Dividers go between items; i rather than a count of shown items decides, so a null
            // first entry still leaves a divider before the second.
            if (i > 0) card.addView(ui.line(), ui.full(10));

            // A handled item gets a Done chip; an unhandled urgent one gets the urgent chip;
            // others get neither.
            if (handled) card.addView(ui.status("Your barangay is handling it", "Done"), ui.wrap(0, 10));
            else if (it.optBoolean("urgent")) card.addView(ui.urgent(), ui.wrap(0, 10));

            card.addView(ui.body(it.optString("text")), ui.full(6));
            if (!to.isEmpty())
                card.addView(ui.small(handled
                    ? to + " was not told."
                    : "Can be sent to " + to + "."), ui.full(3));
            // Items this office may not act on show their text only.
            if (!it.optBoolean("can")) continue;

            // The same send button is reused below for handled and unhandled items; with no target
            // it reads "Confirm", and it sends verify_send with an empty reason.
            View send = ui.button(to.isEmpty() ? "Confirm" : "Send to " + to, "blue", 42,
                v -> op("verify_send", kv("item_id", id, "reason", "")));
            // Once handled, only sending remains, since handling already happened; the note says
            // it stays available until the case closes.
            if (handled) {
                card.addView(send, ui.full(10));
                card.addView(ui.small("Use it any time the situation gets worse, until the case is closed."),
                    ui.full(4));
            } else {
                // "We'll handle it" pairs with Send only when there is somewhere to send; with no
                // target the single Confirm button stands alone.
                if (!to.isEmpty()) {
                    card.addView(ui.buttons(
                        ui.button("We'll handle it", "green", 42, v -> op("verify_handle", kv("item_id", id, "reason", ""))),
                        send), ui.full(10));
                } else card.addView(send, ui.full(10));
                // Dismissing and marking false both need a reason of at least 3 characters, sent
                // with the item id.
                card.addView(ui.buttons(
                    ui.button("Not needed", "out", 40, v -> OfficeSheets.note(this, "Not needed?", null,
                        "Why? e.g. Already handled.", 3, "Save", "blue",
                        r -> op("verify_dismiss", kv("item_id", id, "reason", r)))),
                    ui.button("False", "redout", 40, v -> OfficeSheets.note(this, "Not true?", null,
                        "Why? e.g. Nobody is trapped.", 3, "Save", "red",
                        r -> op("verify_false", kv("item_id", id, "reason", r))))
                ), ui.full(8));
            }
        }
        body.addView(card, ui.full(12));
    }

    /**
     * Shows the missing-person details when the case has them, with a found status or a Mark as
     * found button and a family call button.
     */
    private void missingPerson() {
        JSONObject mp = caseData.optJSONObject("missing_person");
        if (mp == null) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("Missing person"));
        LinearLayout r = ui.row();
        r.setGravity(Gravity.TOP);
        // The photo is optional; without it the text column gets weight 0 instead of 12.
        if (!mp.isNull("photo")) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(ui.rounded(-1775119, 14, 0, 0));
            iv.setClipToOutline(true);
            ui.photo(iv, mp.optString("photo"));
            r.addView(iv, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        }
        LinearLayout t = ui.column();
        // A JSON null age adds nothing; otherwise it follows the name, as in "Ana, 7".
        String age = mp.isNull("age") ? "" : ", " + mp.optInt("age");
        t.addView(ui.bold(mp.optString("name") + age, 15));
        // Each flag adds its label plus " · ", and the trailing 3 characters are cut when shown;
        // "Child · Senior · " becomes "Child · Senior".
        StringBuilder flags = new StringBuilder();
        if (mp.optBoolean("child")) flags.append("Child · ");
        if (mp.optBoolean("senior")) flags.append("Senior · ");
        if (mp.optBoolean("pwd")) flags.append("PWD · ");
        if (mp.optBoolean("dementia")) flags.append("Dementia · ");
        if (mp.optBoolean("medical")) flags.append("Medical needs · ");
        // With no flags set the line is skipped, so substring never runs on an empty builder.
        if (flags.length() > 0)
            t.addView(ui.text(flags.substring(0, flags.length() - 3), 12, R.font.poppins_bold, -4971752), ui.full(3));
        // With no photo the column fills the row on its own.
        r.addView(t, ui.weight(mp.isNull("photo") ? 0 : 12));
        card.addView(r, ui.full(8));
        addKv(card, "Sex", mp, "sex");
        addKv(card, "Clothing", mp, "clothing");
        addKv(card, "Marks", mp, "marks");
        addKv(card, "Last seen", mp, "last_seen_place");
        if (!mp.isNull("last_seen_at"))
            card.addView(ui.kv("Last seen at", OfficeUi.time(mp.optString("last_seen_at"))));
        addKv(card, "Medical notes", mp, "medical_notes");
        addKv(card, "Reported by", mp, "relationship");
        // A found time replaces the Mark as found button; otherwise the button needs
        // can("mp_found") and a 3-character note.
        if (!mp.isNull("found_at")) {
            card.addView(ui.status("Found " + OfficeUi.time(mp.optString("found_at")), "Resolved"), ui.wrap(0, 10));
            addKv(card, "How", mp, "found_note");
        } else if (can("mp_found")) {
            card.addView(ui.button("Mark as found", "green", 46, v -> OfficeSheets.note(this,
                "The person was found?", "The family and the other offices are told.",
                "Where or how was the person found?", 3, "Mark as found", "green",
                txt -> op("mp_found", kv("reason", txt)))), ui.full(12));
        }
        // The call button needs a contact that is neither JSON null nor empty.
        if (!mp.isNull("contact") && !mp.optString("contact").isEmpty())
            card.addView(ui.button("Call the family", "soft", 42, v -> ui.dial(mp.optString("contact"))),
                ui.full(8));
        body.addView(card, ui.full(12));
    }

    /**
     * Adds a key/value row only when the value is present, not JSON null and not empty.
     */
    private void addKv(LinearLayout card, String k, JSONObject o, String key) {
        if (o.isNull(key)) return;
        String v = o.optString(key, "");
        if (!v.isEmpty()) card.addView(ui.kv(k, v));
    }

    /** True while the case is open, so the share card is actionable. */
    private boolean caseOpen() {
        // Only these four statuses count as open; any other status, including before a load, is
        // closed.
        String st = caseData != null ? caseData.optString("status") : "";
        return "Submitted".equals(st) || "UnderReview".equals(st)
            || "Verified".equals(st) || "InProgress".equals(st);
    }

    /**
     * True only while the share service runs for this very report; sharing for another report
     * gives false.
     */
    private boolean sharingHere() {
        return LiveShareService.sharingReportId(this) == reportId;
    }

    /**
     * Live location sharing. The reporter sees this responder moving on a map.
     */
    private void shareCard() {
        // This office's own state on the case; empty when null or missing.
        String mine = caseData.isNull("my_state") ? "" : caseData.optString("my_state");
        // Read once per render; the card, icon colors and switch all follow this value.
        boolean on = sharingHere();
        // Nothing to share for a case this office cleared or already closed,
        // unless we are still running for it (the case closed under us).
        if (!on && (!caseOpen() || mine.isEmpty() || "Declined".equals(mine))) return;

        LinearLayout card = ui.card(16);
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);

        // A round, tinted navigation icon.
        FrameLayout ic = new FrameLayout(this);
        // Icon background and tint show on or off in two colors each.
        ic.setBackground(ui.rounded(on ? -1510915 : -854793, 18, 0, 0));
        ic.addView(ui.icon(R.drawable.ui_ic_navigate, 18, on ? -15897365 : -10063739),
            new FrameLayout.LayoutParams(ui.dp(18), ui.dp(18), Gravity.CENTER));
        row.addView(ic, new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));

        LinearLayout t = ui.column();
        t.addView(ui.bold("Share my location with the reporter", 14));
        // The hint depends on the state: how sharing stops itself when on, and what the reporter
        // sees when off, using the office's short name.
        t.addView(ui.small(on
            ? "Sending your location every few seconds. Turns off by itself when you tap Arrived, the case is resolved, or after 2 hours."
            : "The reporter sees \"" + OfficeSession.officeShort(this) + " responder\" moving on a map. Your name and number are not shown."),
            ui.full(2));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
        tlp.setMargins(ui.dp(12), 0, ui.dp(8), 0);
        row.addView(t, tlp);

        // The switch is rebuilt with every render; its listener is attached after setChecked, so
        // setting the initial state does not trigger it.
        SwitchCompat sw = new SwitchCompat(this);
        sw.setChecked(on);
        // TalkBack reads the switch on its own; give it the action, not the kind.
        sw.setContentDescription("Share my location with the reporter");
        // Ignore a change that already matches the sharing state.
        sw.setOnCheckedChangeListener((b, checked) -> {
            // Compares against the live service state, not the card's "on", so a stale card cannot
            // start or stop twice.
            if (checked == sharingHere()) return;
            // Turning on may first need permissions; turning off stops at once with reason
            // "stopped", which onShareChanged does not toast.
            if (checked) askThenShare(); else LiveShareService.stop(this, "stopped");
        });
        row.addView(sw);
        card.addView(row);

        if (on) {
            // Arriving stops the sharing.
            card.addView(ui.button("I have arrived", "green", 46, v -> {
                // The "arrived" reason gives no toast in onShareChanged, so the toast here is the
                // user's feedback.
                LiveShareService.stop(this, "arrived");
                ui.toast("Marked as arrived. Your location is no longer shared.");
            }), ui.full(12));
        }
        body.addView(card, ui.full(12));
    }

    /** The phone may not grant fine location yet; ask, and start on grant. */
    private void askThenShare() {
        // With fine location already granted, sharing starts without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startSharing();
            return;
        }
        // Coarse location is requested along with fine, but only fine is checked afterwards to
        // decide whether to start.
        List<String> ask = new ArrayList<>();
        ask.add(Manifest.permission.ACCESS_FINE_LOCATION);
        ask.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The notification permission exists only from API 33, so it is added to the request only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ask.add(Manifest.permission.POST_NOTIFICATIONS);
        // The grant result arrives in locationAsk's callback.
        locationAsk.launch(ask.toArray(new String[0]));
    }

    /** Starts sharing once fine location is granted. */
    private final ActivityResultLauncher<String[]> locationAsk =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), res -> {
            // Checks the real permission state rather than the result map, so sharing starts
            // however fine location came to be granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) startSharing();
            else {
                // On refusal the switch is still on from the tap; the redraw below puts it back to
                // match the service.
                ui.toast("Location permission is needed to share your location with the reporter.");
                // Redraw so the switch goes back off.
                if (caseData != null) render();
            }
        });

    /**
     * Starts the share service for this report and redraws the card once it is running.
     */
    private void startSharing() {
        // On Android 13+ the sharing notification needs the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 71);
        // The title is "Case #" plus the id, with " · type" only when the loaded case has a
        // non-empty type.
        String title = "Case #" + reportId
            + (caseData != null && !caseData.optString("type").isEmpty()
            ? " · " + caseData.optString("type") : "");
        // The notification request above does not block this; the service starts whatever the
        // answer.
        try {
            LiveShareService.start(this, reportId, title);
        } catch (Exception e) {
            // Starting the service can throw; say so instead of crashing.
            ui.toast("Could not start sharing. Please try again.");
            return;
        }
        // Reached only when start returned without throwing.
        ui.toast("Sharing your location with the reporter.");
        // Shown after the first successful start only, through the stored flag.
        batteryTipOnce();
        // Redraw shortly so the card shows the sharing state.
        if (caseData != null) handler.postDelayed(() -> {
            if (caseData != null && !isFinishing()) render();
        }, 300);
    }

    /** Shows the battery tip once. */
    private void batteryTipOnce() {
        // A private preferences file holds the single flag remembering that the tip was shown.
        SharedPreferences p = getSharedPreferences("live_share", MODE_PRIVATE);
        // Already shown once, so no dialog.
        if (p.getBoolean("battery_tip", false)) return;
        // The flag is saved before the dialog opens, so dismissing it with Later or Back still
        // counts as shown.
        p.edit().putBoolean("battery_tip", true).apply();
        // Open settings goes to this app's system details page; an exception from startActivity is
        // swallowed and the dialog just closes.
        new AlertDialog.Builder(this)
            .setTitle("Keep sharing while the phone is locked")
            .setMessage("Some phones pause apps to save battery. To keep sharing your location, set "
                + "iMERGEncy's battery use to \"No restrictions\" (or \"Don't optimize\").")
            .setPositiveButton("Open settings", (d, w) -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {
                }
            })
            .setNegativeButton("Later", null)
            .show();
    }

    /** Called by LiveShareService when sharing starts or stops; only this
     *  case's changes matter here. */
    private void onShareChanged(int id, boolean sharing, String reason) {
        // Changes for other reports, or arriving while the screen closes, are ignored.
        if (id != reportId || isFinishing()) return;
        // Only a stop with a reason can toast; a start goes straight to the redraw.
        if (!sharing && reason != null) {
            String msg;
            // Known reasons map to fixed messages; user-made stops get none, and any other reason
            // is shown as its raw text.
            switch (reason) {
                case "stopped":
                case "arrived":
                    msg = null;   // the action itself was the feedback
                    break;
                case "closed":
                    msg = "The case was closed, so your location is no longer shared.";
                    break;
                case "expired":
                    msg = "Sharing turned off after 2 hours.";
                    break;
                case "unlinked":
                    msg = "This phone's Office mode ended, so sharing stopped.";
                    break;
                case "permission":
                    msg = "Location permission is needed to share your location.";
                    break;
                default:
                    msg = reason;
            }
            if (msg != null) ui.toast(msg);
        }
        // Redraws for every change to this report, so the switch and card follow the service even
        // when it stops by itself.
        if (caseData != null) render();
    }

    /**
     * Where card: barangay, landmark, approximate-pin note, distance from this phone and a
     * Navigate button when coordinates exist.
     */
    private void where() {
        JSONObject location = caseData.optJSONObject("location");
        if (location == null) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("Where"));
        card.addView(ui.bold("Brgy. " + location.optString("barangay"), 14.5f), ui.full(8));
        // The landmark needs to be neither JSON null nor empty.
        if (!location.isNull("landmark") && !location.optString("landmark").isEmpty())
            card.addView(ui.small(location.optString("landmark")), ui.full(3));
        if (location.optBoolean("unpinned"))
            card.addView(ui.small("The reporter did not pin the place. The location is approximate."), ui.full(4));
        // Both coordinates must be present; one alone gives no distance or Navigate button.
        if (!location.isNull("lat") && !location.isNull("lng")) {
            double lat = location.optDouble("lat");
            double lng = location.optDouble("lng");
            // Distance from the phone's last known fix; the line is shown only when this returns
            // non-null.
            String d = OfficeUi.distance(OfficeUi.lastFix(this), lat, lng);
            if (d != null) card.addView(ui.small(d + " from this phone"), ui.full(3));
            // The lat and lng read above are captured by the button.
            card.addView(ui.button("Navigate", "blue", 46, v -> ui.navigate(lat, lng)), ui.full(12));
        }
        body.addView(card, ui.full(12));
    }

    /**
     * Reporter card: name, address, priority chips and the call buttons this office is allowed.
     */
    private void reporter() {
        JSONObject r = caseData.optJSONObject("reporter");
        if (r == null) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("Reporter"));
        card.addView(ui.bold(r.optString("name"), 14.5f), ui.full(8));
        if (!r.isNull("address") && !r.optString("address").isEmpty())
            card.addView(ui.small(r.optString("address")), ui.full(3));
        JSONArray pr = r.optJSONArray("priority");
        if (pr != null && pr.length() > 0) {
            OfficeUi.FlowLayout tags = ui.tags();
            for (int i = 0; i < pr.length(); i++) tags.addView(ui.priority(pr.optString(i)));
            card.addView(tags, ui.full(6));
        }
        // Call buttons: the registered number when there is one, and a call
        // in the app when allowed.
        List<View> b = new ArrayList<>();
        // A JSON null phone becomes empty, so no Call button.
        String phone = r.isNull("phone") ? "" : r.optString("phone");
        if (!phone.isEmpty()) b.add(ui.button("Call", "soft", 44, v -> ui.dial(phone)));
        // Calling in the app is gated by can(), while the plain Call only needs a number.
        if (can("call_in_app")) b.add(ui.button("Call in app", "soft", 44, v -> OfficeApi.callReporter(this, caseId())));
        // The row is added only when at least one of the two buttons exists.
        if (!b.isEmpty()) card.addView(ui.buttons(b.toArray(new View[0])), ui.full(12));
        body.addView(card, ui.full(12));
    }

    /**
     * Lists each office on the case with its role, ETA, note and state chip, plus a lead button
     * when allowed.
     */
    private void offices() {
        JSONArray offs = caseData.optJSONArray("offices");
        if (offs == null || offs.length() == 0) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("Offices on this case"));
        for (int i = 0; i < offs.length(); i++) {
            JSONObject o = offs.optJSONObject(i);
            if (o == null) continue;
            // Dividers sit between rows, decided by index.
            if (i > 0) card.addView(ui.line());
            LinearLayout r = ui.row();
            r.setPadding(0, ui.dp(10), 0, ui.dp(10));
            LinearLayout t = ui.column();
            LinearLayout nr = ui.row();
            // This office's own row gets a suffix so the user can find it.
            nr.addView(ui.bold(o.optString("name") + (o.optBoolean("me") ? " (your office)" : ""), 13.5f));
            // A lead chip follows the name of the lead office.
            if (o.optBoolean("lead")) nr.addView(ui.lead(), ui.wrap(6, 0));
            t.addView(nr);
            // The sub line starts with "via", or empty when that is null.
            String sub = o.isNull("via") ? "" : o.optString("via");
            // The ETA is added only for an office in the Responding state; "via · ETA 12 min" when
            // both exist, "ETA 12 min" alone otherwise.
            if (!o.isNull("eta") && "Responding".equals(o.optString("state")))
                sub = sub + (sub.isEmpty() ? "" : " · ") + "ETA " + o.optInt("eta") + " min";
            if (!sub.isEmpty()) t.addView(ui.small(sub), ui.full(2));
            // A reason is preferred and shown in quotes; a remark is used only when there is no
            // reason.
            String rem = "";
            if (!o.isNull("reason")) rem = "“" + o.optString("reason") + "”";
            else if (!o.isNull("remark")) rem = o.optString("remark");
            if (!rem.isEmpty()) t.addView(ui.small(rem), ui.full(2));
            r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            r.addView(ui.status(o.optString("label"), o.optString("state")), ui.wrap(8, 0));
            card.addView(r);
        }
        // Same permission and same handOver() action as the more sheet, with the label depending
        // on whether this office is lead.
        if (can("lead_set"))
            card.addView(ui.button(caseData.optBoolean("is_lead")
                ? "Hand over the lead…" : "Change lead…", "out", 42, v -> handOver()), ui.full(8));
        body.addView(card, ui.full(12));
    }

    /**
     * Other reports grouped into this case, each opening its own screen, with confirm or separate
     * for groupings the app made.
     */
    private void similar() {
        JSONArray s = caseData.optJSONArray("similar");
        if (s == null || s.length() == 0) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("Reports grouped into this case"));
        for (int i = 0; i < s.length(); i++) {
            JSONObject sim = s.optJSONObject(i);
            if (sim == null) continue;
            // Captured per row so each tap and button acts on its own report.
            int similarId = sim.optInt("id");
            if (i > 0) card.addView(ui.line(), ui.full(8));
            // A JSON null reporter gives an empty name, which drops its separator.
            String who = sim.isNull("reporter") ? "" : sim.optString("reporter");
            // For example id 42, reporter "Ana", and 80 m give "#42 · Ana · <ago> · 80 m away";
            // each missing part drops its " · ".
            String line = "#" + similarId
                + (who.isEmpty() ? "" : " · " + who)
                + (sim.isNull("at") ? "" : " · " + OfficeUi.ago(sim.optString("at")))
                + (sim.isNull("distance_m") ? "" : " · " + sim.optInt("distance_m") + " m away");
            // The whole line opens that report's case screen.
            TextView lt = ui.semi(line, 13, -15853010);
            lt.setOnClickListener(v -> {
                Intent in = new Intent(this, OfficeCaseActivity.class);
                in.putExtra(EXTRA_ID, similarId);
                startActivity(in);
            });
            card.addView(lt, ui.full(8));
            // Confirm and Separate only for a grouping the app made.
            if (sim.optBoolean("auto") && can("act")) {
                card.addView(ui.small("Grouped by the app. Is it the same incident?"), ui.full(2));
                card.addView(ui.buttons(
                    ui.button("Same incident", "soft", 40, v -> groupOp("group_confirm", similarId, "")),
                    ui.button("Separate", "out", 40, v -> OfficeSheets.note(this, "Make it a separate case?",
                        null, "Why? (optional)", 0, "Separate", "blue",
                        r -> groupOp("group_separate", similarId, r)))), ui.full(8));
            }
        }
        body.addView(card, ui.full(12));
    }

    /**
     * Like op(), but report_id is the grouped child report rather than caseId(), and the reason is
     * always sent, empty for a confirm.
     */
    private void groupOp(String op, int childId, String reason) {
        JSONObject p = new JSONObject();
        try {
            p.put("op", op);
            // The child id decides which report is confirmed or separated.
            p.put("report_id", childId);
            p.put("reason", reason);
        } catch (JSONException e) { return; }
        OfficeApi.caseOp(this, p, after());
    }

    /**
     * Timeline card: one row per event with a dot, title, who and when, and an optional quoted
     * remark.
     */
    private void timeline() {
        JSONArray t = caseData.optJSONArray("timeline");
        if (t == null || t.length() == 0) return;
        LinearLayout card = ui.card(16);
        card.addView(ui.cap("Timeline"));
        for (int i = 0; i < t.length(); i++) {
            JSONObject e = t.optJSONObject(i);
            if (e == null) continue;
            LinearLayout r = ui.row();
            r.setGravity(Gravity.TOP);
            r.setPadding(0, ui.dp(10), 0, 0);
            View dot = new View(this);
            // The first entry gets its own dot color, marking the top of the list as shown in the
            // array's order.
            dot.setBackground(ui.rounded(i == 0 ? -15897365 : -3550239, 5, 0, 0));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ui.dp(10), ui.dp(10));
            dp.topMargin = ui.dp(5);
            r.addView(dot, dp);
            LinearLayout col = ui.column();
            col.addView(ui.bold(e.optString("title"), 13.5f));
            col.addView(ui.small(e.optString("who") + " · " + OfficeUi.time(e.optString("at"))), ui.full(2));
            // Only a non-null remark is shown, wrapped in quotes.
            if (!e.isNull("remark"))
                col.addView(ui.body("“" + e.optString("remark") + "”"), ui.full(3));
            r.addView(col, ui.weight(12));
            card.addView(r);
        }
        body.addView(card, ui.full(12));
    }

    // --- more actions ---------------------------------------------------

    private boolean hasMore() {
        // Same permissions as the more() options; the header shows the "more" button when any is
        // true.
        return can("type_correct") || can("group_move") || can("lead_set")
            || can("not_for_app") || can("coord_add") || can("assist")
            || can("ask_departments") || can("report_user") || can("decline");
    }

    /**
     * Builds the more-actions sheet, adding one option per allowed action in a fixed order.
     */
    private void more() {
        // The sheet title uses caseId(), the case and not necessarily this report.
        OfficeSheets.Sheet s = new OfficeSheets.Sheet(this, "Case #" + caseId(), "The same actions as the web.");
        // The get-help label appears only when at least one of the two help actions below is
        // allowed, naming who stays lead.
        if (can("ask_departments") || can("assist"))
            s.add(ui.text(caseData.optBoolean("is_lead")
                ? "GET HELP · YOUR BARANGAY STAYS THE LEAD"
                : "GET HELP · " + leadOr("THE LEAD OFFICE").toUpperCase() + " STAYS THE LEAD",
                11, R.font.poppins_bold, -10851710), 8);
        // Each addMore adds its option only when its flag is true.
        addMore(s, can("ask_departments"), "Ask help from the departments…", this::askDepartments);
        addMore(s, can("assist"), "Ask another barangay for help…", this::assist);
        addMore(s, can("type_correct"), "Wrong type…", this::wrongType);
        addMore(s, can("group_move"), "Same incident as another case…", this::groupMove);
        addMore(s, can("lead_set"), caseData.optBoolean("is_lead")
            ? "Hand over the lead…" : "Change lead…", this::handOver);
        addMore(s, can("coord_add"), "Add an agency…", this::addAgency);
        addMore(s, can("not_for_app"), "Not for iMERGEncy…", this::notForApp);
        // Hidden while the next step is "take", because the next-step card already has the same
        // leave link.
        addMore(s, can("decline") && !"take".equals(nextKind()),
            "Leave this case…", () -> OfficeSheets.decline(this, caseId(), this::load));
        addMore(s, can("report_user"), "Report this user to the barangay…", this::reportUser);
        // Shown after all options are added.
        s.show();
    }

    /**
     * The next step's kind, or empty when there is no "next" object.
     */
    private String nextKind() {
        JSONObject n = caseData.optJSONObject("next");
        return n != null ? n.optString("kind") : "";
    }

    /**
     * Adds one option to the sheet when show is true; tapping closes the sheet and then runs the
     * action.
     */
    private void addMore(OfficeSheets.Sheet s, boolean show, String label, Runnable r) {
        if (!show) return;
        TextView o = ui.option(label, false);
        // The sheet is dismissed first so the action's own dialog or sheet is not stacked under
        // it.
        o.setOnClickListener(v -> { s.dismiss(); r.run(); });
        s.add(o, 8);
    }

    /**
     * Fetches the lead options from the web endpoint, then opens a picker; the choice is sent as
     * op lead_set with target and an optional reason.
     */
    private void handOver() {
        // Keyed by caseId(), so the choices belong to the case as a whole.
        OfficeApi.getWeb(this, "official/report_case_action.php?op=lead_options&report_id=" + caseId(),
            (ok, data, m) -> {
            // On failure the server message is toasted and no picker opens.
            if (!ok || data == null) { ui.toast(m); return; }
            // The title and line use the fetched isLead and lead, not caseData, so they match the
            // list just fetched.
            OfficeSheets.pick(this, data.optBoolean("isLead")
                    ? "Hand over the lead" : "Change the lead office",
                "Lead now: " + data.optString("lead") + ". The lead office closes the case.",
                OfficeSheets.items(data.optJSONArray("offices"), "key", "name"), null,
                "Reason (optional)", 0, "Save", "blue",
                (id, t) -> op("lead_set", kv("target", id, "reason", t)));
        });
    }

    /**
     * Loads the type list, preselects the current type and sends type_correct with a reason of at
     * least 3 characters.
     */
    private void wrongType() {
        // Keyed by reportId, this report's own id, unlike the lead and agency lookups.
        OfficeApi.getWeb(this, "official/report_case_action.php?op=type_options&report_id=" + reportId, (ok, data, m) -> {
            if (!ok || data == null) { ui.toast(m); return; }
            JSONArray types = data.optJSONArray("types");
            List<String[]> items = new ArrayList<>();
            String cur = null;
            // Null entries are skipped; each item is {id, "name · category"}.
            for (int i = 0; types != null && i < types.length(); i++) {
                JSONObject t = types.optJSONObject(i);
                if (t == null) continue;
                items.add(new String[]{t.optString("id"), t.optString("name") + " · " + t.optString("category")});
                // If several entries are flagged current, the last one wins the preselection.
                if (t.optBoolean("current")) cur = t.optString("id");
            }
            // The preselected id goes to the picker as cur; null when none is flagged.
            OfficeSheets.pick(this, "Correct the type", "The case goes to the offices of the new type.",
                items, cur, "Why? e.g. It is a grass fire, not a house fire.", 3,
                "Change type", "blue", (id, t) -> {
                JSONObject p = new JSONObject();
                try {
                    p.put("op", "type_correct");
                    // Sent with reportId, matching the lookup above, rather than through op(),
                    // which would use caseId().
                    p.put("report_id", reportId);
                    p.put("type_id", id);
                    p.put("reason", t);
                } catch (JSONException e) { return; }
                OfficeApi.caseOp(this, p, after());
            });
        });
    }

    /**
     * Lists candidate cases and sends group_move with the chosen case's numeric id.
     */
    private void groupMove() {
        // Targets are fetched for reportId, this report.
        OfficeApi.getWeb(this, "official/report_case_action.php?op=group_targets&report_id=" + reportId,
            (ok, data, m) -> {
            if (!ok || data == null) { ui.toast(m); return; }
            JSONArray ts = data.optJSONArray("targets");
            List<String[]> items = new ArrayList<>();
            for (int i = 0; ts != null && i < ts.length(); i++) {
                JSONObject t = ts.optJSONObject(i);
                if (t == null) continue;
                // Each label reads "#id hazard · submitted", with " · distance" only when distance
                // is not JSON null.
                items.add(new String[]{t.optString("id"),
                    "#" + t.optInt("id") + " " + t.optString("hazard") + " · " + t.optString("submitted")
                        + (t.isNull("distance") ? "" : " · " + t.optString("distance"))});
            }
            OfficeSheets.pick(this, "Same incident as…",
                "This report joins that case and follows it.", items, null, null, 0,
                "Group", "blue", (id, t) -> {
                JSONObject p = new JSONObject();
                try {
                    p.put("op", "group_move");
                    p.put("report_id", reportId);
                    // The picked id comes back as text; a value that is not a number throws, the
                    // catch returns, and nothing is sent.
                    p.put("target_id", Integer.parseInt(id));
                } catch (Exception e) { return; }
                OfficeApi.caseOp(this, p, after());
            });
        });
    }

    /**
     * Lists departments from the web endpoint and sends coord_add with the chosen id and a reason
     * of at least 3 characters.
     */
    private void addAgency() {
        OfficeApi.getWeb(this, "official/report_case_action.php?op=coord_options&report_id=" + caseId(),
            (ok, data, m) -> {
            if (!ok || data == null) { ui.toast(m); return; }
            OfficeSheets.pick(this, "Add an agency", "The agency is asked to join the case.",
                OfficeSheets.items(data.optJSONArray("departments"), "id", "name"), null,
                "Why? e.g. Road blocked, need DPWH.", 3, "Add", "blue",
                (id, t) -> op("coord_add", kv("department_id", id, "reason", t)));
        });
    }

    /**
     * Picks one or more barangays from the case's own assist_options, with no extra request, and
     * posts an assist request.
     */
    private void assist() {
        // The options come from the loaded case, so they are as current as the last load.
        OfficeSheets.picks(this, "Ask another barangay", "They can see the case and help.",
            OfficeSheets.items(caseData.optJSONArray("assist_options"), "id", "name"),
            "What help is needed?", true, "Send request", (ids, t) -> {
            JSONObject p = new JSONObject();
            try {
                p.put("action", "create");
                p.put("report_id", caseId());
                // The picked ids are wrapped in a JSONArray so they go out as a list.
                p.put("receiving_barangay_ids", new JSONArray(ids));
                p.put("reason", t);
            } catch (JSONException e) { return; }
            // Posted to a separate web endpoint, but the reply still goes through after(), which
            // reloads the case.
            OfficeApi.postWeb(this, "official/barangay/assist_request_action.php", p, after());
        });
    }

    /** Asks departments to join the case without giving the case away. */
    private void askDepartments() {
        // Built from the loaded case; an empty list means no department is left to ask.
        List<String[]> items = OfficeSheets.items(caseData.optJSONArray("ask_department_options"), "id", "name");
        // Stops before opening the picker when there is nobody to ask.
        if (items.isEmpty()) { ui.toast("Every department is already on this case."); return; }
        OfficeSheets.picks(this, "Ask help from the departments",
            "They join the case to help. Each confirms, sets its own ETA and ends with \"Our part is done\", "
                + "or answers \"We can't help\". To give the case away, use Hand over the lead.",
            items, "What help do you need? (required)", true, "Ask for help", (ids, t) -> {
            // The reason must have at least 5 characters; a shorter one only toasts, and no
            // request is sent.
            if (t.length() < 5) { ui.toast("Say what help you need (at least 5 characters)."); return; }
            // The ids go as a JSON array along with the reason, through op() with caseId().
            op("ask_departments", kv("department_ids", new JSONArray(ids), "reason", t));
        });
    }

    /**
     * Closes the case as not an emergency, through op not_for_app with a reason of at least 3
     * characters.
     */
    private void notForApp() {
        OfficeSheets.note(this, "Not for iMERGEncy?",
            "For a household matter or a report that is not an emergency (not a false report). "
                + "The case closes and the reporter is told.",
            "Why? e.g. A family argument, settle at the barangay hall.", 3,
            "Close it", "blue", r -> op("not_for_app", kv("reason", r)));
    }

    /**
     * Reports the case's reporter, by the case's user_id, through the web endpoint with a reason
     * of at least 5 characters.
     */
    private void reportUser() {
        OfficeSheets.note(this, "Report this user?",
            "Their barangay is asked to look into it.", "What happened?", 5, "Report user", "red", r -> {
            JSONObject p = new JSONObject();
            try {
                // optInt gives 0 when user_id is missing; that value is sent as it is.
                p.put("user_id", caseData.optInt("user_id"));
                p.put("reason", r);
                p.put("report_id", caseId());
            } catch (JSONException e) { return; }
            // Posted on its own path, but finished by after(), so busy is cleared and the case
            // reloads like any other action.
            OfficeApi.postWeb(this, "official/municipal/report_user_action.php", p, after());
        });
    }
}
