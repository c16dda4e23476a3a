/*
 * Shows an office's live work queue in four tabs: cases split into To do, Responding and Done; SOS
 * alerts; a map; and history. onCreate checks the office session, builds a fixed header, content
 * and bottom-nav column, and hands off to showTab, which rebuilds the content area for the current
 * tab and calls render to fill the list from the shared cases, sos and history arrays. refresh
 * fetches those arrays and the session over OfficeApi, and each callback redraws only the parts
 * the visible tab shows. While the screen is resumed, a main-thread handler repeats refresh every
 * 20 seconds. The map tab instead hosts a WebView on a bundled page, and drawMap pushes the same
 * data into it as JSON.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Office mode home: Cases / SOS / Map / History, refreshed every 20 s while shown.
 */
public class OfficeHomeActivity extends AppCompatActivity {

    /**
     * Intent extra key read by both onCreate and onNewIntent; its value becomes the tab key
     * ("cases", "sos", "map" or "history").
     */
    static final String EXTRA_TAB = "tab";
    /**
     * Intent extra holding a report id; any value above 0 opens OfficeCaseActivity on top of this
     * screen, while 0 or a missing extra does nothing.
     */
    static final String EXTRA_OPEN_CASE = "openCase";
    /**
     * Boolean intent extra; when true the welcome sheet is shown, and this is checked only in
     * onCreate, not in onNewIntent.
     */
    static final String EXTRA_JUST_LINKED = "justLinked";

    /**
     * Stays null when onCreate stops early for a signed-out session, and onResume uses that null
     * to skip all work.
     */
    private OfficeUi ui;
    private LinearLayout header;
    private LinearLayout nav;
    private LinearLayout content;
    private SwipeRefreshLayout swipe;
    private TextView title;
    /**
     * Every tab switch sets this and then calls buildNav and showTab in that order, so the nav
     * highlight and the content always describe the same tab.
     */
    private String tab = "cases";
    /**
     * Only the cases tab shows this choice, but "done" also makes showTab and refresh load
     * history, and render then shows the history list instead of live cases.
     */
    private String seg = "todo"; // todo | responding | done

    /**
     * Whole list from cases.php, replaced on each successful refresh; each item's "bucket" decides
     * which segment it appears in.
     */
    private JSONArray cases = new JSONArray();
    /**
     * Null means history has not arrived yet: render shows "Loading…" and showTab fetches it. Once
     * set, it is reloaded only by refresh or an explicit loadHistory.
     */
    private JSONArray history = null;
    /**
     * Filled only from sos.php, which is requested only when the office handles SOS; otherwise it
     * stays empty, so no banners, badge or SOS markers appear.
     */
    private JSONArray sos = new JSONArray();

    /**
     * Exists only while the map tab is shown; showTab and onDestroy destroy it and set it back to
     * null.
     */
    private WebView mapView;
    /**
     * Becomes true in onPageFinished; until then drawMap returns without touching the page.
     */
    private boolean mapReady = false;
    /**
     * Column inside the scroll view that render fills; it is created by showTab on every tab
     * except the map, and render does nothing while it is null.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle b) {
        // The sign-in check runs before any layout is built. On failure, the method returns with
        // ui still null.
        super.onCreate(b);
        if (!OfficeSession.signedIn(this)) {
            OfficeApi.signedOut(this, "Office mode is signed out (24 hours are over). Scan your office's code to sign in again.");
            return;
        }
        EdgeToEdge.enable(this);
        ui = new OfficeUi(this);
        // Marks the app as being in office mode for this session.
        OfficeSession.setOfficeMode(this, true);

        LinearLayout root = ui.column();
        root.setBackgroundColor(0xFFF3F5F9);
        header = ui.column();
        header.setBackgroundColor(0xFFFFFFFF);
        // Base horizontal padding, captured by the insets listener so that insets are added on top
        // of the same starting value each time.
        int hp = ui.dp(18);
        header.setPadding(hp, ui.dp(14), hp, ui.dp(12));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        content = ui.column();
        // Height 0 with weight 1 lets the content area take all the space between the header and
        // the nav bar.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        nav = ui.row();
        nav.setBackgroundColor(0xFFFFFFFF);
        nav.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(10));
        nav.setElevation(ui.dp(6));
        root.addView(nav, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);

        // Adds the system bar heights to the base paddings on every dispatch instead of to the
        // current padding, so repeated inset passes never stack up extra space.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            header.setPadding(hp, ui.dp(14) + sb.top, hp, ui.dp(12));
            nav.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(10) + sb.bottom);
            return insets;
        });

        // Must run before showTab, because showTab writes to the title view that buildHeader
        // creates.
        buildHeader();
        // The tab from the intent is applied before buildNav so the first highlight matches the
        // first content.
        String t = getIntent().getStringExtra(EXTRA_TAB);
        if (t != null) tab = t;
        buildNav();
        showTab();
        OfficeSession.registerPushToken(this);

        // These run after the screen is built; openCase starts another activity, so this screen
        // stays underneath it.
        if (getIntent().getBooleanExtra(EXTRA_JUST_LINKED, false)) welcome();
        int oc = getIntent().getIntExtra(EXTRA_OPEN_CASE, 0);
        if (oc > 0) openCase(oc);
    }

    @Override
    protected void onNewIntent(Intent i) {
        // A new intent switches tabs only when the requested tab differs, so the same tab keeps
        // its segment and scroll position; a case id is opened either way.
        super.onNewIntent(i);
        String t = i.getStringExtra(EXTRA_TAB);
        if (t != null && !t.equals(tab)) {
            tab = t;
            buildNav();
            showTab();
        }
        int oc = i.getIntExtra(EXTRA_OPEN_CASE, 0);
        if (oc > 0) openCase(oc);
    }

    /**
     * Bound to the main looper, so tick runs on the UI thread and can rebuild views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only between onResume and onPause; tick checks it and stops repeating once it is false.
     */
    private boolean resumed = false;

    @Override
    protected void onResume() {
        // ui is null when onCreate returned early for a signed-out session, so nothing here may
        // run in that case.
        super.onResume();
        if (ui == null) return;
        if (!OfficeSession.signedIn(this)) {
            OfficeApi.signedOut(this, "Office mode is signed out (24 hours are over). Scan your office's code to sign in again.");
            return;
        }
        resumed = true;
        // Fetches once right away, then schedules the first tick 20 s later.
        refresh();
        // Removes any pending tick first so at most one is queued; otherwise each resume would add
        // another chain of refreshes.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 20000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy, and the field is cleared so
        // later drawMap calls return early.
        if (mapView != null) {
            content.removeView(mapView);
            mapView.destroy();
            mapView = null;
        }
        super.onDestroy();
    }

    private final Runnable tick = new Runnable() {
        // Each run checks the session again, so an expired session signs the screen out even while
        // it stays open. The next run is posted only after a successful check, which ends the loop
        // once signed out.
        @Override public void run() {
            if (!resumed) return;
            if (!OfficeSession.signedIn(OfficeHomeActivity.this)) {
                OfficeApi.signedOut(OfficeHomeActivity.this, null);
                return;
            }
            refresh();
            handler.postDelayed(this, 20000);
        }
    };

    @Override
    public void onBackPressed() {
        if (!"cases".equals(tab)) {
            tab = "cases";
            buildNav();
            showTab();
        } else {
            moveTaskToBack(true);
        }
    }

    // ───────── header / nav ─────────

    private void buildHeader() {
        // Clears and rebuilds the top row (office pill, account button) and the large title. The
        // title view is kept in a field for showTab to update.
        header.removeAllViews();
        LinearLayout top = ui.row();
        LinearLayout pill = ui.row();
        pill.setBackground(ui.rounded(0xFFEEF4FD, 15, 0, 0));
        pill.setPadding(ui.dp(4), ui.dp(4), ui.dp(12), ui.dp(4));
        TextView av = ui.text(shortName(), 8.5f, R.font.poppins_bold, 0xFFFFFFFF);
        // Gravity 17 is Gravity.CENTER, used throughout this file for centred text and icons.
        av.setGravity(17);
        av.setBackground(ui.rounded(0xFF0B2A5B, 11, 0, 0));
        pill.addView(av, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(22)));
        TextView who = ui.text(OfficeSession.officeName(this) + " · Office mode", 12,
                R.font.poppins_bold, 0xFF0B3F90);
        who.setMaxLines(1);
        who.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-2, -2);
        wlp.setMarginStart(ui.dp(8));
        pill.addView(who, wlp);
        top.addView(pill, new LinearLayout.LayoutParams(0, -2, 1));

        FrameLayout me = new FrameLayout(this);
        me.setBackground(ui.rounded(0xFFF3F5F9, 19, 0, 0));
        ImageView user = ui.icon(R.drawable.ui_ic_user, 18, 0xFF0E1A2E);
        FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(ui.dp(18), ui.dp(18));
        ulp.gravity = 17;
        me.addView(user, ulp);
        me.setContentDescription("Office mode account");
        // The round user button opens the account sheet.
        me.setOnClickListener(v -> account());
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38));
        mlp.setMarginStart(ui.dp(10));
        top.addView(me, mlp);
        header.addView(top);

        title = ui.text("Cases", 25, R.font.poppins_bold, 0xFF0E1A2E);
        header.addView(title, ui.full(12));
    }

    /**
     * An empty short name or "BRGY" gives "BRGY"; otherwise the name is cut to five characters,
     * e.g. "MDRRMO" becomes "MDRRM". Assumes officeShort never returns null.
     */
    private String shortName() {
        String s = OfficeSession.officeShort(this);
        return (s.isEmpty() || "BRGY".equals(s)) ? "BRGY" : (s.length() > 5 ? s.substring(0, 5) : s);
    }

    /**
     * Rebuilds the whole bar each time: three buttons, or four when the office handles SOS, each
     * with equal weight. refresh also calls this after SOS data arrives so the badge count stays
     * current.
     */
    private void buildNav() {
        nav.removeAllViews();
        addNav("cases", "Cases", R.drawable.ui_ic_list);
        if (OfficeSession.handlesSos(this)) addNav("sos", "SOS", R.drawable.ui_ic_siren);
        addNav("map", "Map", R.drawable.ic_map);
        addNav("history", "History", R.drawable.ui_ic_history);
    }

    private void addNav(String key, String label, int icon) {
        // The button for the current tab gets a tinted pill and blue icon and label; the others
        // are grey.
        boolean on = key.equals(tab);
        LinearLayout b = ui.column();
        b.setGravity(1);
        FrameLayout pillBox = new FrameLayout(this);
        pillBox.setBackground(on ? ui.rounded(0xFFE8F0FF, 15, 0, 0) : null);
        ImageView iv = ui.icon(icon, 20, on ? 0xFF0D6CEB : 0xFF8A97AA);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(ui.dp(20), ui.dp(20));
        ip.gravity = 17;
        pillBox.addView(iv, ip);
        if ("sos".equals(key)) {
            // The badge shows the number of Active SOS entries and is left out at zero.
            int n = countActiveSos();
            if (n > 0) {
                TextView dot = ui.text(String.valueOf(n), 10, R.font.poppins_bold, 0xFFFFFFFF);
                dot.setGravity(17);
                dot.setBackground(ui.rounded(0xFFE5372B, 8, 0, 0));
                FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(ui.dp(16), ui.dp(16));
                dp.gravity = Gravity.TOP | Gravity.END;
                pillBox.addView(dot, dp);
            }
        }
        b.addView(pillBox, new LinearLayout.LayoutParams(ui.dp(56), ui.dp(30)));
        TextView t = ui.text(label, 11, R.font.poppins_bold, on ? 0xFF0D6CEB : 0xFF8A97AA);
        b.addView(t, ui.wrap(0, 4));
        b.setContentDescription(label);
        // Tapping the current tab does nothing; any other tab rebuilds the nav and content.
        b.setOnClickListener(v -> {
            if (!key.equals(tab)) {
                tab = key;
                buildNav();
                showTab();
            }
        });
        nav.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Counts only entries whose status is exactly "Active"; null entries are skipped.
     */
    private int countActiveSos() {
        int n = 0;
        for (int i = 0; i < sos.length(); i++) {
            JSONObject s = sos.optJSONObject(i);
            if (s != null && "Active".equals(s.optString("status"))) n++;
        }
        return n;
    }

    // ───────── content ─────────

    private void showTab() {
        // Rebuilds the content area from scratch on every call, including segment taps and
        // refreshes of the cases tab.
        content.removeAllViews();
        // The old WebView is destroyed. Resetting the flags makes drawMap calls from in-flight
        // requests do nothing until the new map page has loaded.
        if (mapView != null) mapView.destroy();
        mapView = null;
        mapReady = false;
        // Any tab key other than cases, sos or map shows the "History" title.
        title.setText("cases".equals(tab) ? "Cases" :
                "sos".equals(tab) ? "SOS" : "map".equals(tab) ? "Map" : "History");
        // The map tab has no list or swipe-to-refresh; its data is drawn later by drawMap once the
        // page loads.
        if ("map".equals(tab)) {
            buildMap();
            return;
        }

        if ("cases".equals(tab)) {
            LinearLayout segBox = ui.row();
            segBox.setBackground(ui.rounded(0xFFFFFFFF, 22, 0, 0));
            segBox.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
            segBox.setElevation(ui.dp(1));
            // To do and Responding show counts of live cases. Done passes -1 so it gets no badge,
            // because its items come from history and are not counted.
            addSeg(segBox, "todo", "To do", count("todo"));
            addSeg(segBox, "responding", "Responding", count("responding"));
            addSeg(segBox, "done", "Done", -1);
            LinearLayout.LayoutParams sp = ui.full(12);
            sp.leftMargin = ui.dp(16);
            sp.rightMargin = ui.dp(16);
            content.addView(segBox, sp);
        }

        // A fresh swipe, scroll and list set is made on each call. Pulling down triggers a full
        // refresh, and the cases and history callbacks stop the spinner.
        swipe = new SwipeRefreshLayout(this);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        list = ui.column();
        list.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(24));
        sv.addView(list);
        swipe.addView(sv);
        swipe.setOnRefreshListener(this::refresh);
        content.addView(swipe, new LinearLayout.LayoutParams(-1, 0, 1));
        render();
        // History is fetched here only on first need; after that, refresh reloads it.
        if ("history".equals(tab) || "done".equals(seg)) {
            if (history == null) loadHistory();
        }
    }

    private void addSeg(LinearLayout box, String key, String label, int n) {
        // The selected segment gets a dark pill with white text and a white count chip.
        boolean on = key.equals(seg);
        LinearLayout b = ui.row();
        b.setGravity(17);
        b.setMinimumHeight(ui.dp(38));
        b.setBackground(on ? ui.rounded(0xFF0B2A5B, 19, 0, 0) : null);
        b.addView(ui.text(label, 13, R.font.poppins_bold, on ? 0xFFFFFFFF : 0xFF5A6A82));
        // Counts of 0 and below show no chip, which is how the Done segment's -1 hides it.
        if (n > 0) {
            TextView c = ui.text(String.valueOf(n), 11, R.font.poppins_bold,
                    on ? 0xFF0B2A5B : 0xFF3E4C63);
            c.setGravity(17);
            c.setPadding(ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(2));
            c.setBackground(ui.rounded(on ? 0xFFFFFFFF : 0xFFE4E9F1, 10, 0, 0));
            b.addView(c, ui.wrap(6, 0));
        }
        // A segment tap rebuilds the whole tab so the segment bar and the list change together.
        b.setOnClickListener(v -> {
            if (!key.equals(seg)) {
                seg = key;
                showTab();
            }
        });
        box.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private int count(String bucket) {
        int n = 0;
        for (int i = 0; i < cases.length(); i++) {
            JSONObject c = cases.optJSONObject(i);
            if (c != null && bucket.equals(c.optString("bucket"))) n++;
        }
        return n;
    }

    /**
     * Draws the list from the arrays already in memory, with no network call. The SOS tab lists
     * every SOS; To do and Responding list active SOS banners and then matching cases; the history
     * tab and the Done segment list history.
     */
    private void render() {
        if (list == null) return;
        list.removeAllViews();
        // May be null; it is passed to OfficeUi.distance as is, and a null distance leaves that
        // part out of each line.
        Location me = OfficeUi.lastFix(this);

        if ("sos".equals(tab)) {
            if (sos.length() == 0) {
                empty("No SOS right now", "New SOS alerts show here and ring this phone.");
                return;
            }
            for (int i = 0; i < sos.length(); i++) {
                JSONObject s = sos.optJSONObject(i);
                // The first card gets no top margin, and each later card gets 12.
                if (s != null) list.addView(sosCard(s, me), ui.full(i == 0 ? 0 : 12));
            }
            return;
        }

        // Reached only for the cases tab with the To do or Responding segment, because the SOS and
        // map tabs never get here.
        if (!"history".equals(tab) && !"done".equals(seg)) {
            int shown = 0;
            boolean any = false;
            for (int i = 0; i < sos.length(); i++) {
                JSONObject s = sos.optJSONObject(i);
                if (s != null && "Active".equals(s.optString("status"))) {
                    // Banners come first and only for Active SOS, so an unacknowledged alert sits
                    // above every case.
                    list.addView(sosBanner(s, me), ui.full(any ? 10 : 0));
                    any = true;
                }
            }
            for (int i = 0; i < cases.length(); i++) {
                JSONObject c = cases.optJSONObject(i);
                // Cases are shown in the order cases.php returns them; this code does not sort
                // them.
                if (c == null || !seg.equals(c.optString("bucket"))) continue;
                // The gap is 12 whenever a banner or an earlier card is above; otherwise 0.
                list.addView(caseCard(c, me, true), ui.full(any || shown > 0 ? 12 : 0));
                shown++;
            }
            // The empty state depends only on the case count, so banners can still appear above
            // it.
            if (shown == 0) {
                if ("todo".equals(seg)) {
                    empty("All caught up", "New cases for your office show here by themselves.");
                } else {
                    empty("Nothing in progress", "Cases your office is responding to show here.");
                }
            } else {
                TextView note = ui.small("Sorted like the web: Urgent first, then Priority, then oldest.");
                note.setGravity(17);
                note.setTextColor(0xFF8A97AA);
                list.addView(note, ui.full(14));
            }
            return;
        }

        // History view.
        if (this.history == null) {
            empty("Loading…", "");
            return;
        }
        if (this.history.length() == 0) {
            empty("Nothing finished yet", "Closed cases and cases your office finished or declined show here (60 days).");
            return;
        }
        for (int i = 0; i < this.history.length(); i++) {
            JSONObject c = this.history.optJSONObject(i);
            if (c != null) list.addView(caseCard(c, me, false), ui.full(i == 0 ? 0 : 12));
        }
    }

    /**
     * Adds a centred card to the list; an empty sub text leaves out the second line.
     */
    private void empty(String msg, String sub) {
        LinearLayout c = ui.card(22);
        c.setGravity(1);
        TextView a = ui.bold(msg, 15);
        a.setGravity(17);
        c.addView(a);
        if (!sub.isEmpty()) {
            TextView b = ui.small(sub);
            b.setGravity(17);
            c.addView(b, ui.full(6));
        }
        list.addView(c, ui.full(0));
    }

    // ───────── case card ─────────

    private View caseCard(JSONObject c, Location me, boolean actions) {
        // actions is true only from the live To do and Responding list, so history cards never get
        // buttons. The id defaults to 0 when the field is missing.
        LinearLayout card = ui.card(14);
        final int id = c.optInt("id");
        boolean urgent = c.optBoolean("urgent");

        LinearLayout top = ui.row();
        top.setGravity(48);

        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(ui.rounded(0xFFE4E9F1, 14, 0, 0));
        thumb.setClipToOutline(true);
        // Passes null when the case has no "photo" field.
        ui.photo(thumb, c.optString("photo", null));
        top.addView(thumb, new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)));

        LinearLayout info = ui.column();
        LinearLayout tr = ui.row();
        tr.setGravity(48);
        TextView name = ui.bold(c.optString("type"), 14.5f);
        tr.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        tr.addView(ui.text("#" + id, 11.5f, R.font.poppins, 0xFF8A97AA), ui.wrap(8, 0));
        info.addView(tr);

        StringBuilder where = new StringBuilder("Brgy. " + c.optString("barangay"));
        // Distance is computed only when "lat" is present and not null, and "lng" is read along
        // with it.
        String d = c.isNull("lat") ? null : OfficeUi.distance(me, c.optDouble("lat"), c.optDouble("lng"));
        if (d != null) where.append(" · ").append(d);
        where.append(" · ").append(OfficeUi.ago(c.optString("submitted_at")));
        info.addView(ui.small(where.toString()), ui.full(4));

        OfficeUi.FlowLayout tags = ui.tags();
        // Defaults to an empty string so a missing my_state matches neither None nor Seen.
        String mine = c.optString("my_state", "");
        tags.addView(ui.status(stateLabel(c), stateKey(c)));
        if (urgent) tags.addView(ui.urgent());
        JSONArray pr = c.optJSONArray("priority");
        for (int i = 0; pr != null && i < pr.length(); i++) tags.addView(ui.priority(pr.optString(i)));
        if (c.optBoolean("is_lead")) tags.addView(ui.lead());
        if (c.optBoolean("missing_person")) tags.addView(ui.chip("Missing person", 0xFFEEF4FD, 0xFF0B3F90, 0));
        JSONObject claim = c.optJSONObject("claim");
        // claim tells which linked phone holds the case: a green "On this phone" chip when it is
        // this phone, otherwise a grey chip with the other phone's label.
        if (claim != null) {
            tags.addView(ui.chip(claim.optBoolean("mine") ? "On this phone" : "📱 " + claim.optString("label"),
                    claim.optBoolean("mine") ? 0xFFE9F8EF : 0xFFF3F5F9,
                    claim.optBoolean("mine") ? 0xFF15803D : 0xFF3E4C63, 0));
        }
        info.addView(tags, ui.full(6));

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.setMarginStart(ui.dp(12));
        top.addView(info, ilp);
        card.addView(top);

        // Confirm and Decline appear only for To do cases this office has not acted on (my_state
        // None or Seen). A barangay office does not get them for cases still under check: e.g. a
        // Submitted case there shows the "Check" label and no buttons.
        boolean decide = actions && "todo".equals(c.optString("bucket"))
                && ("None".equals(mine) || "Seen".equals(mine))
                && !(OfficeSession.isBarangay(this) && isCheck(c));
        if (decide) {
            LinearLayout row = ui.buttons(
                    ui.button("Confirm", "blue", 42, v -> confirm(id)),
                    ui.button("Decline…", "out", 42, v -> OfficeSheets.decline(this, id, this::refresh)));
            card.addView(row, ui.full(12));
        }
        // Tapping anywhere else on the card opens the case detail screen.
        card.setOnClickListener(v -> openCase(id));
        Ui12.pressable(card);
        return card;
    }

    /**
     * Submitted, UnderReview and FlaggedFraudulent count as still under check.
     */
    private boolean isCheck(JSONObject c) {
        String s = c.optString("status");
        return "Submitted".equals(s) || "UnderReview".equals(s) || "FlaggedFraudulent".equals(s);
    }

    private String stateLabel(JSONObject c) {
        // Turns stateKey into text. Responding adds the ETA when "eta" is not null, e.g. eta 12
        // gives "Responding · ETA 12 min". Rejected and Declined both read "Declined".
        String k = stateKey(c);
        switch (k) {
            case "Responding": {
                String t = "Responding";
                if (!c.isNull("eta")) t += " · ETA " + c.optInt("eta") + " min";
                return t;
            }
            case "Confirmed": return "Confirmed";
            case "Done": return "Our part done";
            case "Rejected": return "Declined";
            case "Resolved": return "Resolved";
            case "Declined": return "Declined";
            // Any key not listed above, including "New" and raw status strings passed through by
            // stateKey for closed cases, reads "Check" for a barangay office's case under check
            // and "New" otherwise.
            default: return OfficeSession.isBarangay(this) && isCheck(c) ? "Check" : "New";
        }
    }

    /**
     * For closed cases the order is a Resolved status, then this office's Declined or Done, then
     * the raw status. For open cases, Responding (my_state or status InProgress) wins over
     * Confirmed (my_state or status Verified), so an InProgress case this office merely confirmed
     * still shows Responding. The key is also the style key for ui.status.
     */
    private String stateKey(JSONObject c) {
        String bucket = c.optString("bucket");
        String mine = c.optString("my_state", "");
        if ("closed".equals(bucket)) {
            String st = c.optString("status");
            return st.equals("Resolved") ? "Resolved"
                    : "Declined".equals(mine) ? "Declined"
                    : "Done".equals(mine) ? "Done" : c.optString("status");
        }
        if ("Responding".equals(mine) || "InProgress".equals(c.optString("status"))) return "Responding";
        if ("Confirmed".equals(mine) || "Verified".equals(c.optString("status"))) return "Confirmed";
        return "New";
    }

    // ───────── SOS ─────────

    private View sosBanner(JSONObject s, Location me) {
        LinearLayout b = ui.row();
        b.setBackground(ui.rounded(0xFFE5372B, 18, 0, 0));
        b.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        TextView ic = ui.text("SOS", 11, R.font.poppins_bold, 0xFFFFFFFF);
        ic.setGravity(17);
        ic.setBackground(ui.rounded(0x33FFFFFF, 19, 0, 0));
        b.addView(ic, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        LinearLayout t = ui.column();
        t.addView(ui.text("SOS · Brgy. " + s.optString("barangay"), 14, R.font.poppins_bold, 0xFFFFFFFF));
        String d = s.isNull("lat") ? null : OfficeUi.distance(me, s.optDouble("lat"), s.optDouble("lng"));
        t.addView(ui.text(OfficeUi.ago(s.optString("triggered_at"))
                + (d != null ? " · " + d : "") + " · not acknowledged", 12, R.font.poppins, 0xFFFFE4E1),
                ui.full(3));
        b.addView(t, ui.weight(12));
        b.addView(ui.text("Open ›", 12.5f, R.font.poppins_bold, 0xFFFFFFFF));
        b.setOnClickListener(v -> {
            tab = "sos";
            buildNav();
            showTab();
        });
        return b;
    }

    /**
     * Card for one SOS in the SOS tab, with a red badge only while the status is Active.
     */
    private View sosCard(JSONObject s, Location me) {
        LinearLayout card = ui.card(16);
        String st = s.optString("status");
        boolean active = "Active".equals(st);
        LinearLayout top = ui.row();
        TextView ic = ui.text("SOS", 12, R.font.poppins_bold, active ? 0xFFFFFFFF : 0xFF0B3F90);
        ic.setGravity(17);
        ic.setBackground(ui.rounded(active ? 0xFFE5372B : 0xFFEEF4FD, 24, 0, 0));
        top.addView(ic, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));
        LinearLayout t = ui.column();
        t.addView(ui.bold(s.optString("name"), 15));
        String d = s.isNull("lat") ? null : OfficeUi.distance(me, s.optDouble("lat"), s.optDouble("lng"));
        String line = "Brgy. " + s.optString("barangay") + " · "
                + OfficeUi.ago(s.optString("triggered_at")) + (d != null ? " · " + d : "");
        t.addView(ui.small(line), ui.full(3));
        OfficeUi.FlowLayout tags = ui.tags();
        // Active is labelled "Waiting" with the New style, and Acknowledged is labelled with an
        // ETA if one exists and uses the Responding style. Any other status is used as both label
        // and style key.
        tags.addView(ui.status("Active".equals(st) ? "Waiting"
                : "Acknowledged".equals(st)
                ? "Acknowledged" + (!s.isNull("eta") ? " · ETA " + s.optInt("eta") + " min" : "") : st,
                "Active".equals(st) ? "New" : "Acknowledged".equals(st) ? "Responding" : st));
        if (s.optBoolean("high_priority")) tags.addView(ui.priority("High priority"));
        JSONArray pr = s.optJSONArray("priority");
        for (int i = 0; pr != null && i < pr.length(); i++) tags.addView(ui.priority(pr.optString(i)));
        if (s.optBoolean("brgy_done")) tags.addView(ui.status("Barangay part done", "Done"));
        t.addView(tags, ui.full(6));
        top.addView(t, ui.weight(12));
        card.addView(top);

        int id = s.optInt("id");
        // Read once with a default of 0 and captured by the Navigate button.
        double lat = s.optDouble("lat", 0), lng = s.optDouble("lng", 0);
        // Resolved and Cancelled alerts lose the Navigate and Call buttons.
        boolean closed = "Resolved".equals(st) || "Cancelled".equals(st);
        if (!closed) {
            card.addView(ui.buttons(
                    ui.button("Navigate", "soft", 42, v -> ui.navigate(lat, lng)),
                    ui.button("Call", "soft", 42, v -> ui.dial(s.optString("phone")))), ui.full(12));
        }
        // At most one action button is added, chosen by the server's flags in the order
        // acknowledge, resolve, then barangay part done.
        if (s.optBoolean("can_ack")) {
            card.addView(ui.button("Acknowledge", "red", 50, v ->
                    OfficeSheets.responding(this, "Acknowledge SOS", null, (eta, r) -> {
                        Map<String, String> f = new HashMap<>();
                        f.put("action", "acknowledge");
                        // The ETA sent is capped at 180 minutes, e.g. an entry of 240 is sent as
                        // "180".
                        f.put("eta_minutes", String.valueOf(Math.min(eta, 180)));
                        // The server's message is shown whether or not the call succeeded, then
                        // everything is reloaded.
                        OfficeApi.sos(this, id, f, (ok, b, m) -> {
                            ui.toast(m);
                            refresh();
                        });
                    })), ui.full(10));
        } else if (s.optBoolean("can_resolve")) {
            card.addView(ui.button("Mark resolved", "green", 48, v ->
                    OfficeSheets.note(this, "Mark the SOS resolved?",
                            "The person and the other office are told.",
                            "What happened? e.g. The person is safe.", 3, "Resolve", "green", txt -> {
                                Map<String, String> f = new HashMap<>();
                                f.put("action", "resolve");
                                f.put("resolution_notes", txt);
                                OfficeApi.sos(this, id, f, (ok, b, m) -> {
                                    ui.toast(m);
                                    refresh();
                                });
                            })), ui.full(10));
        } else if (s.optBoolean("can_brgy_done")) {
            card.addView(ui.button("Our part is done", "green", 48, v ->
                    OfficeSheets.note(this, "Your barangay's part is done?",
                            "MDRRMO leads SOS alerts and closes them. MDRRMO is told.",
                            "What did your barangay do?", 3, "Our part is done", "green", txt -> {
                                // Same request shape as resolve but with action "brgy_done"; the
                                // notes entered in the sheet are sent as resolution_notes.
                                Map<String, String> f = new HashMap<>();
                                f.put("action", "brgy_done");
                                f.put("resolution_notes", txt);
                                OfficeApi.sos(this, id, f, (ok, b, m) -> {
                                    ui.toast(m);
                                    refresh();
                                });
                            })), ui.full(10));
        }
        return card;
    }

    // ───────── map ─────────

    private void buildMap() {
        // The page runs with JavaScript on and file, content and mixed-content access off. Its
        // only way back to the app is the "Android" bridge, and the map is drawn once the page
        // finishes loading.
        mapView = new WebView(this);
        WebSettings s = mapView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mapView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void open(String kind, int id) {
                // Bridge methods are called on a WebView background thread, so the tab switch or
                // case opening is posted to the main handler before any view is touched.
                handler.post(() -> {
                    // An SOS marker opens the SOS tab; any other kind opens the case with that id.
                    if ("sos".equals(kind)) {
                        tab = "sos";
                        buildNav();
                        showTab();
                    } else {
                        openCase(id);
                    }
                });
            }
        }, "Android");
        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // the bundled map page.
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // Draws straight away with whatever data is already loaded; later refreshes call
                // drawMap again.
                mapReady = true;
                drawMap();
            }
        });
        mapView.loadUrl("file:///android_asset/map/office_map.html");
        content.addView(mapView, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Builds {items:[...], me:{lat,lng}} and passes it to IM.show in the page. Items are every
     * case with coordinates, whatever its segment, plus every SOS with coordinates that is not
     * Resolved or Cancelled. "me" is added only when a last location fix exists.
     */
    private void drawMap() {
        if (mapView == null || !mapReady) return;
        try {
            JSONObject cfg = new JSONObject();
            JSONArray items = new JSONArray();
            for (int i = 0; i < cases.length(); i++) {
                JSONObject c = cases.optJSONObject(i);
                if (c == null || c.isNull("lat")) continue;
                JSONObject it = new JSONObject();
                it.put("kind", "case");
                it.put("id", c.optInt("id"));
                it.put("lat", c.optDouble("lat"));
                it.put("lng", c.optDouble("lng"));
                it.put("title", "#" + c.optInt("id") + " " + c.optString("type"));
                it.put("sub", stateLabel(c) + (c.optBoolean("urgent") ? " · Urgent" : ""));
                // Urgent cases are red, cases in the responding bucket blue, and all others amber;
                // SOS items carry no color field.
                it.put("color", c.optBoolean("urgent") ? "#E5372B"
                        : "responding".equals(c.optString("bucket")) ? "#0D6CEB" : "#F59E0B");
                items.put(it);
            }
            for (int i = 0; i < sos.length(); i++) {
                JSONObject s = sos.optJSONObject(i);
                if (s == null || s.isNull("lat")) continue;
                String st = s.optString("status");
                if ("Resolved".equals(st) || "Cancelled".equals(st)) continue;
                JSONObject it = new JSONObject();
                it.put("kind", "sos");
                it.put("id", s.optInt("id"));
                it.put("lat", s.optDouble("lat"));
                it.put("lng", s.optDouble("lng"));
                it.put("title", "SOS · " + s.optString("name"));
                it.put("sub", "Active".equals(st) ? "Waiting" : "Acknowledged");
                items.put(it);
            }
            cfg.put("items", items);
            Location me = OfficeUi.lastFix(this);
            if (me != null) {
                JSONObject m = new JSONObject();
                m.put("lat", me.getLatitude());
                m.put("lng", me.getLongitude());
                cfg.put("me", m);
            }
            // cfg.toString() produces a JSON literal, which is a valid JavaScript argument for the
            // call.
            mapView.evaluateJavascript("IM.show(" + cfg.toString() + ")", null);
        } catch (JSONException ignored) {
        }
    }

    // ───────── data ─────────

    private void refresh() {
        OfficeApi.get(this, "cases.php", (ok, b, m) -> {
            // The spinner stops on any response, success or failure.
            if (swipe != null) swipe.setRefreshing(false);
            if (ok && b != null) {
                // A response without "cases" empties the list instead of keeping the old one.
                cases = b.optJSONArray("cases") != null ? b.optJSONArray("cases") : new JSONArray();
                // The cases tab is rebuilt rather than only re-rendered, so the segment counts
                // refresh too, and the scroll position is kept. On the SOS and history tabs cases
                // are not shown, so nothing is redrawn.
                if ("cases".equals(tab)) showTabKeepScroll();
                else if ("map".equals(tab)) drawMap();
            } else if (m != null && b == null) ui.toast(m);
        });
        if (OfficeSession.handlesSos(this)) {
            OfficeApi.get(this, "sos.php", (ok, b, m) -> {
                if (ok && b != null) {
                    sos = b.optJSONArray("sos") != null ? b.optJSONArray("sos") : new JSONArray();
                    // The nav bar is rebuilt so the SOS badge matches the new data.
                    buildNav();
                    // The cases tab re-renders too, because it shows active SOS banners.
                    if ("sos".equals(tab) || "cases".equals(tab)) render();
                    else if ("map".equals(tab)) drawMap();
                }
            });
        }
        if ("history".equals(tab) || "done".equals(seg)) loadHistory();
        // Reload the office session and show any take-over notices.
        OfficeApi.get(this, "me.php", (ok, b, m) -> {
            if (!ok || b == null) return;
            // Stores the fresh session data from me.php.
            OfficeSession.save(this, b);
            JSONArray n = b.optJSONArray("notices");
            // All notices are joined, one per line, into a single dialog, which is skipped when
            // the activity is finishing.
            if (n != null && n.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n.length(); i++) {
                    JSONObject x = n.optJSONObject(i);
                    if (x != null) sb.append(sb.length() > 0 ? "\n" : "").append(x.optString("message"));
                }
                if (!isFinishing()) {
                    new AlertDialog.Builder(this).setTitle("Case taken over")
                            .setMessage(sb.toString()).setPositiveButton("OK", null).show();
                }
            }
        });
    }

    /**
     * Rebuilds the tab while keeping the list's scroll position. With no list yet, it only
     * rebuilds.
     */
    private void showTabKeepScroll() {
        if (list == null) { showTab(); return; }
        ViewGroup sv = (ViewGroup) list.getParent();
        // list's parent is the ScrollView that showTab made around it, so its scroll Y is the
        // current position.
        int y = sv != null ? sv.getScrollY() : 0;
        showTab();
        if (list != null && list.getParent() instanceof android.widget.ScrollView) {
            android.widget.ScrollView s2 = (android.widget.ScrollView) list.getParent();
            // Posted so the scroll runs after the new list is laid out; before that the content
            // has no height and ScrollView would clamp the position to 0.
            s2.post(() -> s2.scrollTo(0, y));
        }
    }

    private void loadHistory() {
        // Replaces history with the response, or with an empty array if "cases" is missing, which
        // ends the "Loading…" state. render then redraws whatever the current tab shows.
        OfficeApi.get(this, "cases.php?history=1", (ok, b, m) -> {
            if (swipe != null) swipe.setRefreshing(false);
            if (ok && b != null) {
                history = b.optJSONArray("cases") != null ? b.optJSONArray("cases") : new JSONArray();
                render();
            }
        });
    }

    private void confirm(int id) {
        // Sends op "board_confirm" with the report id, shows the server's message, then reloads so
        // the card moves to its new bucket.
        JSONObject p = new JSONObject();
        try {
            p.put("op", "board_confirm");
            p.put("report_id", id);
        } catch (JSONException e) {
            return;
        }
        OfficeApi.caseOp(this, p, (ok, b, m) -> {
            ui.toast(m);
            refresh();
        });
    }

    private void openCase(int id) {
        // OfficeCaseActivity receives the id under the "reportId" extra.
        Intent i = new Intent(this, OfficeCaseActivity.class);
        i.putExtra("reportId", id);
        startActivity(i);
    }

    // ───────── account ─────────

    private void account() {
        OfficeSheets.Sheet s = new OfficeSheets.Sheet(this, OfficeSession.officeName(this),
                "This phone works as your office: the same cases and buttons as the web.");
        LinearLayout box = ui.column();
        box.setBackground(ui.rounded(0xFFFFFFFF, 16, 1, 0xFFE7EDF5));
        box.setPadding(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(4));
        box.addView(ui.kv("Signed in as", OfficeSession.officeName(this) + " (office)"));
        box.addView(ui.line());
        box.addView(ui.kv("This phone", OfficeSession.label(this)
                + (OfficeSession.model(this).isEmpty() ? "" : " · " + OfficeSession.model(this))));
        box.addView(ui.line());
        box.addView(ui.kv("Linked", OfficeUi.time(OfficeSession.linkedAt(this))));
        box.addView(ui.line());
        // Whole minutes until expiry; at 60 or more it shows whole hours, e.g. 150 gives "in 2 h",
        // while 45 gives "in 45 min", and 0 or less shows "in 1 min".
        long left = (OfficeSession.expiresAtMs(this) - System.currentTimeMillis()) / 60000;
        box.addView(ui.kv("Signs out by itself",
                "in " + (left >= 60 ? left / 60 + " h" : Math.max(1, left) + " min")));
        s.add(box, 12);
        s.add(ui.small("Several phones of your office can be linked. One phone handles a case at a time; another phone must tap Take over. Your office can unlink this phone from the web at any time."), 12);
        // The sheet is dismissed before the confirmation opens. After sign-out completes,
        // SplashActivity starts with CLEAR_TASK and NEW_TASK, which clears the back stack, and
        // this activity finishes.
        s.add(ui.button("Leave Office mode", "redout", 50, v -> {
            s.dismiss();
            OfficeApi.ask(this, "Leave Office mode?",
                    "This phone signs out of " + OfficeSession.officeName(this)
                            + ". Cases it handles become free for your office.",
                    "Leave", () -> OfficeSession.signOut(this, () -> {
                        Intent i = new Intent(this, SplashActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }), null);
        }), 16);
        s.show();
    }

    /**
     * One-time sheet after linking. The sign-out time is fixed text, not computed from the
     * session, and "Open cases" only closes the sheet.
     */
    private void welcome() {
        OfficeSheets.Sheet s = new OfficeSheets.Sheet(this,
                "You're in " + OfficeSession.officeName(this),
                "This phone works as your office on the web: the same cases and the same buttons.");
        LinearLayout box = ui.column();
        box.setBackground(ui.rounded(0xFFFFFFFF, 16, 1, 0xFFE7EDF5));
        box.setPadding(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(4));
        box.addView(ui.kv("Office", OfficeSession.officeName(this)));
        box.addView(ui.line());
        box.addView(ui.kv("This phone", OfficeSession.label(this)));
        box.addView(ui.line());
        box.addView(ui.kv("Signs out by itself", "in 24 hours"));
        s.add(box, 12);
        s.add(ui.button("Open cases", "blue", 50, v -> s.dismiss()), 16);
        s.show();
    }
}
