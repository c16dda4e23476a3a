/*
 * Shows the safety tips fetched from tips.php, filtered by a hazard set and a search box, and
 * opens one tip's steps in a bottom sheet. The fetched array lives in the static sCachedTips,
 * filled either by preload before the screen opens or by load() here, and saved through
 * OfflineCache so a failed fetch can fall back to the last copy. load() ends in loaded(), which
 * restores that copy when needed, asks TipTranslator for missing translations and opens a tip
 * requested by Home. Every change of search text, hazard set or language calls render(), which
 * rebuilds the featured card and the grid from scratch. The four hazard arrays are parallel and
 * indexed by a key's position in HAZARDS.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.brisalix.imergency.network.ApiClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Tips tab. Its loaded list is kept for the tab and saved for the offline screen. */
public class TipsActivity extends BaseActivity {

    /**
     * Shared by preload and every TipsActivity instance; null means no list is loaded or restored
     * yet, which render() shows as the load error.
     */
    private static JSONArray sCachedTips;
    /**
     * Guards only preload against starting a second fetch; load() does not consult it.
     */
    private static boolean sTipsLoading;

    public static void preload(Context context) {
        preload(context, null);
    }

    /**
     * Starts loading tips.php unless they are loaded or loading. {@code onDone} runs exactly once:
     * when the fetch settles (success or failure), or at once when nothing is fetched.
     */
    public static void preload(Context context, final Runnable onDone) {
        // A list already held or a fetch in flight means nothing new is started; onDone does not
        // wait for that fetch.
        if (sCachedTips != null || sTipsLoading) {
            if (onDone != null) onDone.run();
            return;
        }
        sTipsLoading = true;
        // The callback keeps the application context, so a pending request holds no reference to
        // the calling Activity.
        final Context app = context.getApplicationContext();
        ApiClient.getInstance(app).get("tips.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                // The flag is cleared on both outcomes, so a failed preload can be retried by a
                // later call.
                sTipsLoading = false;
                store(app, body);
                if (onDone != null) onDone.run();
            }
            @Override public void onError(String message) {
                sTipsLoading = false;
                if (onDone != null) onDone.run();
            }
        });
    }

    /** Keeps a successful tips.php reply's list, here and for the offline screen. */
    private static void store(Context context, JSONObject body) {
        // A reply without success:true leaves any earlier list in place rather than emptying it.
        if (!body.optBoolean("success", false)) return;
        JSONArray arr = body.optJSONArray("tips");
        // A successful reply with no tips array becomes an empty list, which render() shows as "No
        // safety tips yet." instead of the load error.
        sCachedTips = arr != null ? arr : new JSONArray();
        OfflineCache.saveTips(context, sCachedTips.toString());
    }

    // ── The screen ────────────────────────────────────────────────────────────

    /** Hazard keys (tips.php relatedHazardId) in filter order; any other value counts as OTHER. */
    private static final String[] HAZARDS = {"FIRE", "FLOOD", "LANDSLIDE", "STRUCTURAL_DAMAGE",
            "ROAD_ACCIDENT", "MEDICAL", "DROWNING", "ANIMAL_HAZARD", "CRIME", "OTHER"};
    /** The menu_tip_hazards item of each hazard, which holds its label. */
    private static final int[] HAZARD_ITEMS = {R.id.hz_fire, R.id.hz_flood, R.id.hz_landslide,
            R.id.hz_structural, R.id.hz_road, R.id.hz_medical, R.id.hz_drowning, R.id.hz_animal,
            R.id.hz_crime, R.id.hz_other};
    /**
     * Index i of each of these arrays belongs to HAZARDS[i], so all four must keep the same length
     * and order.
     */
    private static final int[] HAZARD_COLORS = {0xFFD9695C, 0xFF0D6CEB, 0xFFA97155, 0xFF64748B,
            0xFFC08A2E, 0xFF3F9C7C, 0xFF3B8FA8, 0xFF8067C2, 0xFF334155, 0xFF6B7280};
    private static final int[] HAZARD_ICONS = {R.drawable.ui_ic_flame, R.drawable.ui_ic_waves,
            R.drawable.ui_ic_mountain, R.drawable.ui_ic_building, R.drawable.ui_ic_car,
            R.drawable.ui_ic_heart, R.drawable.ui_ic_drop, R.drawable.ui_ic_paw,
            R.drawable.ui_ic_shield, R.drawable.ui_ic_alert};

    private EditText etSearch;
    private View btnSearchClear;
    private LinearLayout rowChips;
    private View progress;
    private TextView tvError;
    private View disclaimer;
    private LinearLayout containerFeatured;
    private View gridHeader;
    private TextView tvCount;
    private LinearLayout containerTips;
    private TextView tvLangEn;
    private TextView tvLangTl;
    private Menu hazardMenu;

    /**
     * The current tip language, TipTranslator.EN or TipTranslator.TL; render() and bindSheet()
     * read it each time they run.
     */
    private String lang;
    /** The chosen hazards; none chosen shows every tip. */
    private final Set<String> hazards = new LinkedHashSet<>();
    /** The tip Home asked for (extra tipId, -1 for none), opened once the list is there. */
    private int pendingTipId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tips);
        Fit.attach(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and the keyboard, so the
            // content stays above the keyboard while the search field is typed into.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });
        setupBottomNav("tips");

        etSearch          = findViewById(R.id.et_tips_search);
        btnSearchClear    = findViewById(R.id.btn_tips_search_clear);
        rowChips          = findViewById(R.id.row_tip_chips);
        progress          = findViewById(R.id.progress_tips);
        tvError           = findViewById(R.id.tv_tips_error);
        disclaimer        = findViewById(R.id.layout_tips_disclaimer);
        containerFeatured = findViewById(R.id.container_tip_featured);
        gridHeader        = findViewById(R.id.layout_tips_grid_header);
        tvCount           = findViewById(R.id.tv_tips_count);
        containerTips     = findViewById(R.id.container_tips);
        tvLangEn          = findViewById(R.id.tv_tips_lang_en);
        tvLangTl          = findViewById(R.id.tv_tips_lang_tl);
        View rowFilters   = findViewById(R.id.row_tip_filters);

        // The popup is only used to hold the hazard labels that label() reads; this class never
        // shows it.
        PopupMenu menu = new PopupMenu(this, rowFilters);
        menu.inflate(R.menu.menu_tip_hazards);
        hazardMenu = menu.getMenu();
        lang = TipTranslator.language(this);
        // Any value of 0 or less is treated as no request, since loaded() only searches while
        // pendingTipId > 0.
        pendingTipId = getIntent().getIntExtra("tipId", -1);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text, and the list is rebuilt on
                // every keystroke.
                btnSearchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                render();
            }
        });
        // Clearing the text fires afterTextChanged, which hides the button and redraws the full
        // list.
        btnSearchClear.setOnClickListener(v -> etSearch.setText(""));
        rowFilters.setOnClickListener(v -> showHazardSheet());
        findViewById(R.id.tips_lang_switch).setBackground(Ui12.rounded(this, 0xFFE9EEF5, 18, 0, 0));
        tvLangEn.setOnClickListener(v -> setLanguage(TipTranslator.EN));
        tvLangTl.setOnClickListener(v -> setLanguage(TipTranslator.TL));
        // The error text is tapped to try again.
        tvError.setOnClickListener(v -> { if (sCachedTips == null) load(); });

        styleLanguage();
        renderChips();
        // Tips kept from start-up show at once; the list is fetched again either way.
        load();
        render();
    }

    private void load() {
        // The spinner shows only when nothing is cached; cached tips stay visible while the
        // refresh runs.
        progress.setVisibility(sCachedTips == null ? View.VISIBLE : View.GONE);
        tvError.setVisibility(View.GONE);
        ApiClient.getInstance(this).get("tips.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                store(TipsActivity.this, body);
                loaded();
            }
            @Override public void onError(String message) {
                loaded();
            }
        });
    }

    /**
     * A fetch settled. A failure keeps the tips already shown; with none, the copy saved by an
     * earlier load shows, and without one the error.
     */
    private void loaded() {
        // The reply can arrive after the screen is gone, when its views must no longer be touched.
        if (isDestroyed()) return;
        progress.setVisibility(View.GONE);
        if (sCachedTips == null) {
            String saved = OfflineCache.getTips(this);
            // Only used when neither this fetch nor an earlier one produced a list in memory.
            if (saved != null) sCachedTips = HotlineSheet.parse(saved);
        }
        // Redraws even on failure, so the spinner is replaced by tips, the saved copy, or the
        // error text.
        render();
        if (sCachedTips == null) return;
        // render() runs again as missing translations arrive.
        TipTranslator.translateMissing(this, sCachedTips, lang, this::render);
        JSONObject tip = null;
        // The loop runs only while a tip was requested; a later match for the same tipId replaces
        // an earlier one.
        for (int i = 0; pendingTipId > 0 && i < sCachedTips.length(); i++) {
            JSONObject t = sCachedTips.optJSONObject(i);
            if (t != null && t.optInt("tipId", -1) == pendingTipId) tip = t;
        }
        // Reset before opening so a later fetch, such as a retry, does not open the tip a second
        // time.
        pendingTipId = -1;
        if (tip != null) openTip(tip);
    }

    private void render() {
        // render() can be called back by translations after the screen has been destroyed.
        if (isDestroyed()) return;
        containerFeatured.removeAllViews();
        containerTips.removeAllViews();
        gridHeader.setVisibility(View.GONE);
        disclaimer.setVisibility(View.GONE);
        if (sCachedTips == null) {
            tvError.setText("Couldn't load the safety tips. Tap to try again.");
            // While the spinner is up, the error text stays hidden so the two never show together.
            tvError.setVisibility(progress.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        String query = etSearch.getText().toString();
        List<JSONObject> shown = new ArrayList<>();
        List<String[]> texts = new ArrayList<>();
        boolean translated = false;
        for (int i = 0; i < sCachedTips.length(); i++) {
            JSONObject tip = sCachedTips.optJSONObject(i);
            if (tip == null) continue;
            // text holds the title in [0], the body in [1], and in [2] the value "auto" when the
            // text is a machine translation.
            String[] text = TipTranslator.text(this, tip, lang);
            if (!matches(tip, text, hazards, query)) continue;
            shown.add(tip);
            texts.add(text);
            // One machine-translated tip among those shown is enough to show the disclaimer.
            translated |= "auto".equals(text[2]);
        }
        if (shown.isEmpty()) {
            tvError.setText(sCachedTips.length() == 0
                    ? "No safety tips yet." : "No tips match your search or filter.");
            tvError.setVisibility(View.VISIBLE);
            return;
        }
        tvError.setVisibility(View.GONE);
        disclaimer.setVisibility(translated ? View.VISIBLE : View.GONE);
        gridHeader.setVisibility(View.VISIBLE);
        tvCount.setText(shown.size() + (shown.size() == 1 ? " tip" : " tips"));

        // A search lists its results as rows; otherwise the first tip is featured above a grid.
        boolean searching = !TipTranslator.normalize(query).isEmpty();
        // Index into shown where the grid starts: 0 when searching, 1 when shown[0] is the
        // featured card.
        int first = 0;
        if (!searching) {
            bindFeatured(shown.get(0), texts.get(0));
            first = 1;
        }
        // Example: 5 tips, no search, two columns: tip 0 is featured, and tips 1 to 4 fill two
        // rows, since (i - 1) % 2 is 0 at i = 1 and i = 3.
        int columns = searching || Fit.small(this) ? 1 : 2;
        LinearLayout row = null;
        for (int i = first; i < shown.size(); i++) {
            // The first pass has i - first = 0, so row is always created before it is used.
            if ((i - first) % columns == 0) {
                row = new LinearLayout(this);
                containerTips.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View v = tipView(searching ? R.layout.item_tip : R.layout.item_tip_card, row,
                    shown.get(i), texts.get(i));
            // Inflating with row as parent gives LinearLayout params, which makes this cast hold;
            // width 0 and weight 1 split the row evenly.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = 0;
            lp.weight = 1;
            row.addView(v, lp);
            if (!searching) Fit.tipGridCard(this, v);
        }
        // A lone card in the last grid row keeps its column's width.
        if (row != null && row.getChildCount() < columns) {
            // Example: 3 grid tips in two columns leave the last row with one card; an empty view
            // of weight 1 takes the second half so the card is not stretched.
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        }
    }

    /**
     * True when the tip is of a chosen hazard (none chosen: any) and its shown title or body
     * holds the query, ignoring case, accents and extra spaces.
     */
    static boolean matches(JSONObject tip, String[] text, Set<String> hazards, String query) {
        // hazardOf maps unknown ids to OTHER, so choosing OTHER also shows tips with missing or
        // unrecognised hazards.
        if (!hazards.isEmpty() && !hazards.contains(hazardOf(tip))) return false;
        String q = TipTranslator.normalize(query);
        // Title and body are joined by a newline so a query cannot match across the seam between
        // them.
        return q.isEmpty() || TipTranslator.normalize(text[0] + "\n" + text[1]).contains(q);
    }

    /** The tip's hazard key; a missing or unknown relatedHazardId counts as OTHER. */
    static String hazardOf(JSONObject tip) {
        String id = tip.optString("relatedHazardId", "");
        // The value returned is always in HAZARDS, so index() on it is never -1 and the parallel
        // arrays can be indexed directly.
        return index(id) >= 0 ? id : "OTHER";
    }

    private static int index(String hazard) {
        // Returns -1 for a key that is not listed; callers pass only keys from HAZARDS or from
        // hazardOf.
        for (int i = 0; i < HAZARDS.length; i++) if (HAZARDS[i].equals(hazard)) return i;
        return -1;
    }

    private String label(String hazard) {
        // The label comes from the inflated menu resource, so labels live in the menu XML rather
        // than in code.
        return String.valueOf(hazardMenu.findItem(HAZARD_ITEMS[index(hazard)]).getTitle());
    }

    /**
     * The body's non-blank lines, each as {number, text}: a numbered "N. text" line is a step,
     * any other line has a null number.
     */
    static List<String[]> steps(String body) {
        List<String[]> lines = new ArrayList<>();
        // Splits on both \n and \r\n line ends.
        for (String line : body.split("\\r?\\n")) {
            Matcher m = MainActivity.TIP_STEP_LINE.matcher(line);
            // Example, following the documented line form: "1. Stay low\nKeep calm\n\n2. Exit"
            // gives {"1","Stay low"}, {null,"Keep calm"}, {"2","Exit"}; the blank line is dropped.
            if (m.matches()) lines.add(new String[] {m.group(1), m.group(2).trim()});
            else if (!line.trim().isEmpty()) lines.add(new String[] {null, line.trim()});
        }
        return lines;
    }

    /** "3 steps" for a body with three numbered lines; "Safety tip" for one with none. */
    private static String stepsText(String body) {
        // Only numbered lines are counted, so plain lines add nothing: a body with two steps and a
        // note gives "2 steps", one with a single step gives "1 step".
        int n = 0;
        for (String[] line : steps(body)) if (line[0] != null) n++;
        return n == 0 ? "Safety tip" : n + (n == 1 ? " step" : " steps");
    }

    /** The card caption: the steps, and a mark when the text is a machine translation. */
    private static String meta(String[] text) {
        return stepsText(text[1]) + ("auto".equals(text[2]) ? " · Machine-translated" : "");
    }

    /** The tip's cover photo URL (a relative one on the backend's origin), or null. */
    private static String coverUrl(JSONObject tip) {
        // isNull is checked first because optString turns a JSON null into the text "null", which
        // would be taken for a URL.
        return OfficeUi.absolute(tip.isNull("coverImageUrl") ? null : tip.optString("coverImageUrl", ""));
    }

    /** Shows the cover photo in {@code photo}, or hides it when the tip has none. */
    private void cover(ImageView photo, JSONObject tip) {
        String url = coverUrl(tip);
        // The view is hidden rather than left with an old picture when the tip has no cover.
        photo.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url != null) Glide.with(this).load(url).centerCrop().into(photo);
    }

    private void bindFeatured(JSONObject tip, String[] text) {
        View card = getLayoutInflater().inflate(R.layout.item_tip_card_large, containerFeatured, false);
        // The index comes from hazardOf, so it always lands inside the hazard arrays.
        int i = index(hazardOf(tip));
        ImageView photo = card.findViewById(R.id.iv_tip_large_photo);
        ((View) photo.getParent()).setBackgroundColor(HAZARD_COLORS[i]);
        cover(photo, tip);
        ((ImageView) card.findViewById(R.id.iv_tip_large_icon)).setImageResource(HAZARD_ICONS[i]);
        ((TextView) card.findViewById(R.id.tv_tip_large_category)).setText(label(HAZARDS[i]));
        ((TextView) card.findViewById(R.id.tv_tip_large_title)).setText(text[0]);
        ((TextView) card.findViewById(R.id.tv_tip_large_meta)).setText(meta(text));
        // Each card opens the tip object it was built from.
        card.setOnClickListener(v -> openTip(tip));
        Ui12.pressable(card);
        containerFeatured.addView(card);
        Fit.tipFeatured(this, card);
    }

    /** A grid card (item_tip_card) or a search result row (item_tip) for one tip. */
    private View tipView(int layout, ViewGroup parent, JSONObject tip, String[] text) {
        View v = getLayoutInflater().inflate(layout, parent, false);
        // Same hazard index as in bindFeatured, used for the icon, tint, label and backdrop.
        int i = index(hazardOf(tip));
        ImageView icon = v.findViewById(R.id.iv_tip_icon);
        icon.setImageResource(HAZARD_ICONS[i]);
        icon.setImageTintList(ColorStateList.valueOf(HAZARD_COLORS[i]));
        // The two layouts name their hazard label differently: item_tip has a badge view,
        // item_tip_card a category view.
        TextView hazard = v.findViewById(layout == R.layout.item_tip
                ? R.id.tv_tip_hazard_badge : R.id.tv_tip_category);
        hazard.setText(label(HAZARDS[i]));
        hazard.setTextColor(HAZARD_COLORS[i]);
        ((TextView) v.findViewById(R.id.tv_tip_title)).setText(text[0]);
        ((TextView) v.findViewById(R.id.tv_tip_steps)).setText(meta(text));
        ImageView photo = v.findViewById(R.id.iv_tip_photo);
        // Only a layout that has a photo view gets the backdrop and cover.
        if (photo != null) {
            ((View) photo.getParent()).setBackgroundColor(HAZARD_COLORS[i] & 0x00FFFFFF | 0x24000000);
            cover(photo, tip);
        }
        v.setOnClickListener(x -> openTip(tip));
        Ui12.pressable(v);
        return v;
    }

    /** The tip in a sheet: its text in the chosen language, its steps, a hotline call, done. */
    private void openTip(JSONObject tip) {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        // Inflated without a parent because the dialog supplies the container on setContentView.
        View v = getLayoutInflater().inflate(R.layout.bottom_sheet_tip_detail, null);
        sheet.setContentView(v);
        bindSheet(v, tip);
        // The language in use when the sheet opened, compared with the current one when a late
        // translation arrives.
        String shownLang = lang;
        // A missing translation is fetched now; the sheet and the list redraw when it lands.
        TipTranslator.translateOne(this, tip, lang, () -> {
            render();
            // The sheet is refilled only while open and still in the same language; otherwise the
            // late result only redraws the list.
            if (sheet.isShowing() && shownLang.equals(lang)) bindSheet(v, tip);
        });
        v.findViewById(R.id.btn_sheet_tip_call).setOnClickListener(x -> HotlineSheet.show(this,
                "Emergency hotlines", "Call the office that can help. Your phone app opens first;"
                        + " nothing dials until you press call there.", true));
        // Done and the close button both just dismiss the sheet.
        v.findViewById(R.id.btn_sheet_tip_done).setOnClickListener(x -> sheet.dismiss());
        v.findViewById(R.id.btn_sheet_tip_close).setOnClickListener(x -> sheet.dismiss());
        sheet.show();
    }

    private void bindSheet(View v, JSONObject tip) {
        String[] text = TipTranslator.text(this, tip, lang);
        int i = index(hazardOf(tip));
        ImageView image = v.findViewById(R.id.iv_sheet_tip_image);
        // The hazard colour is the image's rounded background, visible behind the icon when there
        // is no cover photo.
        image.setBackground(Ui12.rounded(this, HAZARD_COLORS[i], 16, 0, 0));
        String url = coverUrl(tip);
        if (url != null) {
            Glide.with(this).load(url).centerCrop().into(image);
        } else {
            image.setImageResource(HAZARD_ICONS[i]);
        }
        ((TextView) v.findViewById(R.id.tv_sheet_tip_title)).setText(text[0]);
        ((TextView) v.findViewById(R.id.tv_sheet_tip_meta))
                .setText(label(HAZARDS[i]) + " · " + stepsText(text[1]));
        // The badge text and its icon share one visibility.
        int badge = "auto".equals(text[2]) ? View.VISIBLE : View.GONE;
        v.findViewById(R.id.tv_sheet_tip_badge).setVisibility(badge);
        v.findViewById(R.id.iv_sheet_tip_badge_icon).setVisibility(badge);

        LinearLayout body = v.findViewById(R.id.container_sheet_tip_body);
        // Cleared first because bindSheet runs again when a translation lands, and the step rows
        // would otherwise repeat.
        body.removeAllViews();
        for (String[] line : steps(text[1])) {
            // Lines without a number are drawn as plain paragraphs; numbered ones use the step row
            // with its number.
            if (line[0] == null) {
                TextView plain = new TextView(this);
                plain.setText(line[1]);
                plain.setTextSize(14);
                plain.setTextColor(ContextCompat.getColor(this, R.color.ui_ink));
                plain.setTypeface(ResourcesCompat.getFont(this, R.font.poppins));
                plain.setPadding(0, Ui12.dpi(this, 6), 0, Ui12.dpi(this, 6));
                body.addView(plain);
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.item_tip_step_row, body, false);
            ((TextView) row.findViewById(R.id.tv_step_number)).setText(line[0]);
            ((TextView) row.findViewById(R.id.tv_step_text)).setText(line[1]);
            body.addView(row);
        }
    }

    /** The hazard filter sheet: a row per hazard; a tap adds or removes it at once. */
    private void showHazardSheet() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.bottom_sheet_hazard_filter, null);
        LinearLayout options = v.findViewById(R.id.container_hazard_options);
        for (int i = 0; i < HAZARDS.length; i++) {
            String hazard = HAZARDS[i];
            View row = getLayoutInflater().inflate(R.layout.item_hazard_filter_row, options, false);
            Ui12.tintDot(row.findViewById(R.id.dot_hazard_color), HAZARD_COLORS[i]);
            ((TextView) row.findViewById(R.id.tv_hazard_row_label)).setText(label(hazard));
            View check = row.findViewById(R.id.iv_hazard_row_check);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the hazard
            // is chosen.
            check.setVisibility(hazards.contains(hazard) ? View.VISIBLE : View.INVISIBLE);
            row.setOnClickListener(x -> {
                // remove() returns false when the hazard was not chosen, so the same tap adds it
                // instead.
                if (!hazards.remove(hazard)) hazards.add(hazard);
                check.setVisibility(hazards.contains(hazard) ? View.VISIBLE : View.INVISIBLE);
                // The chips and the list update at once while the sheet stays open.
                renderChips();
                render();
            });
            options.addView(row);
        }
        sheet.setContentView(v);
        sheet.show();
    }

    /** One chip per chosen hazard (a tap removes it), or an "All hazards" chip. */
    private void renderChips() {
        rowChips.removeAllViews();
        // The "All hazards" chip shows only when the set is empty, which is the show-every-tip
        // state; tapping it opens the filter sheet.
        if (hazards.isEmpty()) {
            rowChips.addView(chip("All hazards", ContextCompat.getColor(this, R.color.ui_slate),
                    v -> showHazardSheet()));
        }
        // LinkedHashSet keeps the chips in the order the hazards were chosen.
        for (String hazard : hazards) {
            rowChips.addView(chip(label(hazard) + "  ✕", HAZARD_COLORS[index(hazard)], v -> {
                hazards.remove(hazard);
                renderChips();
                render();
            }));
        }
    }

    /**
     * Builds one outlined pill: the text and its 1dp border share the given colour on a white
     * background, 34dp tall with 8dp after it.
     */
    private TextView chip(String text, int color, View.OnClickListener onClick) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(12.5f);
        chip.setTextColor(color);
        chip.setTypeface(ResourcesCompat.getFont(this, R.font.poppins_medium));
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Ui12.dpi(this, 12), 0, Ui12.dpi(this, 12), 0);
        chip.setBackground(Ui12.rounded(this, 0xFFFFFFFF, 17, 1, color));
        chip.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui12.dpi(this, 34));
        lp.setMarginEnd(Ui12.dpi(this, 8));
        chip.setLayoutParams(lp);
        return chip;
    }

    /** Shows the tips in English or Tagalog; translations still missing are fetched. */
    private void setLanguage(String language) {
        // Choosing the language already shown does nothing, so no redraw or translation request is
        // made.
        if (language.equals(lang)) return;
        lang = language;
        TipTranslator.setLanguage(this, language);
        styleLanguage();
        render();
        // Tips lacking text in the new language are fetched, with render() called as they arrive.
        if (sCachedTips != null) TipTranslator.translateMissing(this, sCachedTips, lang, this::render);
    }

    private void styleLanguage() {
        boolean tagalog = TipTranslator.TL.equals(lang);
        for (TextView t : new TextView[] {tvLangEn, tvLangTl}) {
            // Example: with lang TL, tvLangTl gives (true == true) and is on, while tvLangEn gives
            // (false == true) and is off.
            boolean on = (t == tvLangTl) == tagalog;
            t.setBackground(on ? Ui12.rounded(this, 0xFFFFFFFF, 15, 0, 0) : null);
            t.setTextColor(ContextCompat.getColor(this, on ? R.color.ui_blue : R.color.ui_slate));
        }
    }
}
