/*
 * Shows a feed of announcements with a row of category filter chips, an optional featured card for
 * the newest pinned post and a list of cards for the rest. The cached feed, the chosen category,
 * the loading flag and the scroll position sit in static fields, so a recreated screen can redraw
 * at once without waiting for the network. Fetches come from either preload or loadAnnouncements;
 * both clear the loading flag and then call back through sActiveInstance, which renders the feed
 * or shows the retry text. onResume registers the instance and chooses between render-and-refresh,
 * wait, or a fresh fetch; onPause unregisters it and saves the scroll offset.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnounceActivity extends BaseActivity {

    /**
     * A LinkedHashMap keeps insertion order, so the chips appear after "All" as Weather, Advisory,
     * Evacuation, Health, General. categoryInk also reads this map, and keys match server category
     * strings only by exact, case-sensitive equality.
     */
    private static final Map<String, Integer> CATEGORY_COLORS = new LinkedHashMap<>();
    static {
        CATEGORY_COLORS.put("Weather", 0xFF175CD3);
        CATEGORY_COLORS.put("Advisory",0xFF0E7090);
        CATEGORY_COLORS.put("Evacuation", 0xFF6927DA);
        CATEGORY_COLORS.put("Health",     0xFF067647);
        // This is the same gray that categoryInk falls back to, so an unknown category is coloured
        // like General.
        CATEGORY_COLORS.put("General",    0xFF475467);
    }

    // ── Survives Activity recreation ──
    private static JSONArray sAllAnnouncements = null;
    /**
     * "All" turns filtering off; any other value is compared with each item's category in
     * renderAnnouncements.
     */
    private static String    sActiveCategory   = "All";
    /**
     * Shared by preload and loadAnnouncements so only one request runs at a time; both success and
     * error paths reset it.
     */
    private static boolean   sAnnouncementsLoading = false;
    /**
     * Written in onPause and read in onResume; 0 means no restore is scheduled.
     */
    private static int       sAnnouncementsScrollY = 0; // top of the cards list

    /**
     * The resumed screen that fetch callbacks update. It is null while paused, so a response
     * arriving then only fills the static cache, and the next onResume renders it.
     */
    private static AnnounceActivity sActiveInstance = null;

    // Category filter chip row
    private LinearLayout rowFilters;

    // Card list
    private LinearLayout containerAnnouncements;
    private android.view.View progressAnnouncements;
    private TextView         tvAnnouncementsError;
    private NestedScrollView scrollAnnouncements; // for scroll save/restore
    private AppBarLayout     appBarLayout;        // expanded again on return to top

    // Featured (latest pinned) card views
    private View      cardFeatured;
    private ImageView ivFeaturedPhoto;
    private ImageView ivFeaturedCategoryIcon;
    private TextView  tvFeaturedCategory;
    private TextView  tvFeaturedTitle;
    private TextView  tvFeaturedMeta;
    private TextView  tvFeaturedHearts;
    private TextView  tvFeaturedComments;
    private TextView  tvFeaturedViews;
    private View      layoutLatestHeader;
    private TextView  tvCount;
    private TextView  tvEmpty;

    /**
     * Keyed by category in row order; applyFilterStyles walks it to highlight the one matching
     * sActiveCategory.
     */
    private final Map<String, TextView> filterChips = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_announce);
        Fit.attach(this);
        Fit.annFeatured(this);

        // The bottom padding takes the larger of the system bar and keyboard insets, e.g.
        // bars.bottom 48 and ime.bottom 300 give 300, so content stays above whichever is taller.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime  = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });

        setupBottomNav("announce");

        rowFilters              = findViewById(R.id.row_filters);
        containerAnnouncements  = findViewById(R.id.container_announcements);
        progressAnnouncements   = findViewById(R.id.progress_announcements);
        tvAnnouncementsError    = findViewById(R.id.tv_announcements_error);
        scrollAnnouncements     = findViewById(R.id.scroll_announcements);
        appBarLayout            = findViewById(R.id.app_bar);
        cardFeatured            = findViewById(R.id.card_ann_featured);
        ivFeaturedPhoto         = findViewById(R.id.iv_ann_featured_photo);
        ivFeaturedCategoryIcon  = findViewById(R.id.iv_ann_featured_category_icon);
        tvFeaturedCategory      = findViewById(R.id.tv_ann_featured_category);
        tvFeaturedTitle         = findViewById(R.id.tv_ann_featured_title);
        tvFeaturedMeta          = findViewById(R.id.tv_ann_featured_meta);
        tvFeaturedHearts        = findViewById(R.id.tv_ann_featured_hearts);
        tvFeaturedComments      = findViewById(R.id.tv_ann_featured_comments);
        tvFeaturedViews         = findViewById(R.id.tv_ann_featured_views);
        layoutLatestHeader      = findViewById(R.id.layout_ann_latest_header);
        tvCount                 = findViewById(R.id.tv_ann_count);
        tvEmpty                 = findViewById(R.id.tv_ann_empty);
        Ui12.pressable(cardFeatured);

        // The error text also serves as the retry button; passing true clears the list and shows
        // the spinner first.
        tvAnnouncementsError.setOnClickListener(v -> loadAnnouncements(true));

        // Chips must exist before applyFilterStyles runs, so that the static category chosen
        // before recreation is highlighted again.
        buildFilterChips();
        applyFilterStyles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before choosing what to show, so a callback already in flight reaches this
        // instance.
        sActiveInstance = this;

        // With a cached feed it draws at once and refreshes quietly. If a request is already
        // running it shows only the spinner, which that request's callback hides. Otherwise it
        // starts a fetch with the spinner.
        if (sAllAnnouncements != null) {
            containerAnnouncements.post(() -> {
                renderAnnouncements();
                // Without the spinner the current cards stay visible; if a request is already
                // running this returns without starting another.
                loadAnnouncements(false); // background refresh
            });
        } else if (sAnnouncementsLoading) {
            progressAnnouncements.setVisibility(android.view.View.VISIBLE);
        } else {
            loadAnnouncements(true);
        }
        // Restore the announcement list scroll position (after layout)
        if (sAnnouncementsScrollY != 0 && scrollAnnouncements != null) {
            scrollAnnouncements.post(() -> scrollAnnouncements.scrollTo(0, sAnnouncementsScrollY));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears only its own registration, so an instance that has already registered is left in
        // place.
        if (sActiveInstance == this) sActiveInstance = null;
        // Save the scroll position so it survives Activity recreation
        if (scrollAnnouncements != null) sAnnouncementsScrollY = scrollAnnouncements.getScrollY();
    }

    /** Reused instance — return to the top. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that first
        // started the screen.
        setIntent(intent);
        if (scrollAnnouncements != null) scrollAnnouncements.scrollTo(0, 0);
        // Passing false expands the app bar without animation, so the return to the top is
        // immediate.
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }

    // ── Filter chips ──────────────────────────────────────────────────────────
    private void buildFilterChips() {
        // Removing old views and map entries lets this rebuild the chip row without duplicates.
        rowFilters.removeAllViews();
        filterChips.clear();
        addFilterChip("All");
        for (String cat : CATEGORY_COLORS.keySet()) addFilterChip(cat);
    }

    private void addFilterChip(String category) {
        TextView chip = new TextView(this);
        chip.setText(category);
        chip.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins_medium));
        chip.setTextSize(12.5f);
        chip.setIncludeFontPadding(false);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(14), 0, dp(14), 0);
        // The "All" chip has no icon. mutate gives the drawable its own state, so the tint set in
        // applyFilterStyles does not spread to other users of the same resource.
        if (!"All".equals(category)) {
            Drawable d = ContextCompat.getDrawable(this, categoryIcon(category));
            if (d != null) {
                d = d.mutate();
                // setCompoundDrawablesRelative uses the drawable's own bounds, so a 14dp square is
                // set here; without bounds the icon would not show at a usable size.
                d.setBounds(0, 0, dp(14), dp(14));
                chip.setCompoundDrawablesRelative(d, null, null, null);
                chip.setCompoundDrawablePadding(dp(6));
            }
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(34));
        lp.setMarginEnd(dp(8));
        chip.setLayoutParams(lp);

        chip.setOnClickListener(v -> setActiveCategory(category));
        rowFilters.addView(chip);
        filterChips.put(category, chip);
    }

    /**
     * Switching category only re-filters the cached feed; it makes no network request.
     */
    private void setActiveCategory(String category) {
        sActiveCategory = category;
        applyFilterStyles();
        renderAnnouncements();
    }

    private void applyFilterStyles() {
        int ink  = ContextCompat.getColor(this, R.color.ui_ink_body);
        int navy = ContextCompat.getColor(this, R.color.ui_navy);
        int blue = ContextCompat.getColor(this, R.color.brand_blue);
        for (Map.Entry<String, TextView> e : filterChips.entrySet()) {
            TextView chip = e.getValue();
            // At most one chip matches, because keys are unique and the comparison is exact.
            boolean on = e.getKey().equals(sActiveCategory);
            chip.setBackgroundResource(on ? R.drawable.ui_chip_on : R.drawable.ui_chip);
            chip.setTextColor(on ? blue : ink);
            chip.setCompoundDrawableTintList(
                    android.content.res.ColorStateList.valueOf(on ? blue : navy));
        }
    }

    // ── Category color/icon helpers ───────────────────────────────────────────
    static int categoryInk(String category) {
        // A null or unknown category falls back to the General gray.
        Integer c = category == null ? null : CATEGORY_COLORS.get(category);
        return c != null ? c : 0xFF475467;
    }

    /**
     * Null, General and any unknown value all map to ui_ic_mega.
     */
    static int categoryIcon(String category) {
        if (category == null) return R.drawable.ui_ic_mega;
        switch (category) {
            case "Weather":    return R.drawable.ui_ic_cloud;
            case "Advisory":   return R.drawable.ui_ic_info;
            case "Evacuation": return R.drawable.ui_ic_evac;
            case "Health":     return R.drawable.ui_ic_heart;
            default:           return R.drawable.ui_ic_mega;
        }
    }

    /**
     * Converts dp to pixels and rounds, e.g. 14 at density 2.75 gives 38.5, rounded to 39.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // ── Static preload ────────────────────────────────────────────────────────
    public static void preload(Context ctx) { preload(ctx, null); }

    /** {@code onDone} runs once the feed settles (loaded OR failed), or at once if it is
     *  already cached or loading. */
    public static void preload(Context ctx, Runnable onDone) {
        // If a feed is cached or a request is running, onDone runs synchronously and does not wait
        // for that request to finish.
        if (sAllAnnouncements != null || sAnnouncementsLoading) {
            if (onDone != null) onDone.run();
            return;
        }
        // Set before the request is sent so a second caller in the meantime sees it and backs off.
        sAnnouncementsLoading = true;
        // The application context is passed because the caller may be any Context and may be gone
        // before the response arrives.
        ApiClient.getInstance(ctx.getApplicationContext()).getAbsolute(
                ApiConfig.BASE_URL + "announcements.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject body) {
                        sAnnouncementsLoading = false;
                        // When success is false the existing cache, null or not, is left
                        // untouched. A missing array becomes an empty one, which renders the empty
                        // message rather than the error.
                        if (body.optBoolean("success", false)) {
                            JSONArray arr = body.optJSONArray("announcements");
                            sAllAnnouncements = (arr != null) ? arr : new JSONArray();
                        }
                        // Only a resumed screen is updated; with none, the result waits in the
                        // cache.
                        if (sActiveInstance != null) sActiveInstance.onAnnouncementsFetched();
                        if (onDone != null) onDone.run();
                    }
                    @Override public void onError(String msg) {
                        sAnnouncementsLoading = false;
                        if (sActiveInstance != null) sActiveInstance.onAnnouncementsFetched();
                        if (onDone != null) onDone.run();
                    }
                });
    }

    /**
     * Makes the same request as preload but without a completion callback. The spinner reset
     * happens even when a request is already running, and that request's callback later hides the
     * spinner.
     */
    private void loadAnnouncements(boolean showSpinner) {
        if (showSpinner) {
            tvAnnouncementsError.setVisibility(View.GONE);
            clearList();
            progressAnnouncements.setVisibility(View.VISIBLE);
        }
        if (sAnnouncementsLoading) return;
        sAnnouncementsLoading = true;
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.BASE_URL + "announcements.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject body) {
                        sAnnouncementsLoading = false;
                        if (body.optBoolean("success", false)) {
                            JSONArray arr = body.optJSONArray("announcements");
                            sAllAnnouncements = (arr != null) ? arr : new JSONArray();
                        }
                        // Calls through sActiveInstance rather than this, so if the screen was
                        // recreated mid-request the new instance receives the result.
                        if (sActiveInstance != null) sActiveInstance.onAnnouncementsFetched();
                    }
                    @Override public void onError(String msg) {
                        sAnnouncementsLoading = false;
                        // On failure the cache is kept, so a failed background refresh just
                        // redraws the old data. The error text appears only when nothing was ever
                        // cached.
                        if (sActiveInstance != null) sActiveInstance.onAnnouncementsFetched();
                    }
                });
    }

    private void onAnnouncementsFetched() {
        // The spinner is hidden on both outcomes before choosing between rendering and the error.
        progressAnnouncements.setVisibility(View.GONE);
        if (sAllAnnouncements != null) renderAnnouncements();
        else showError();
    }

    private void showError() {
        sAllAnnouncements = null;
        clearList();
        tvAnnouncementsError.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every section; renderAnnouncements then shows only the ones that apply.
     */
    private void clearList() {
        containerAnnouncements.removeAllViews();
        containerAnnouncements.setVisibility(View.GONE);
        cardFeatured.setVisibility(View.GONE);
        layoutLatestHeader.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
    }

    private void renderAnnouncements() {
        if (sAllAnnouncements == null) return;
        clearList();
        tvAnnouncementsError.setVisibility(View.GONE);

        // Entries that are not objects are skipped, and a missing category counts as General, so
        // the General filter includes posts without one.
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < sAllAnnouncements.length(); i++) {
            JSONObject o = sAllAnnouncements.optJSONObject(i);
            if (o == null) continue;
            if (!"All".equals(sActiveCategory)
                    && !sActiveCategory.equals(o.optString("category", "General"))) continue;
            filtered.put(o);
        }

        // No match leaves only the empty message; the count header and the featured card stay
        // hidden.
        if (filtered.length() == 0) { tvEmpty.setVisibility(View.VISIBLE); return; }

        // If any post is pinned, feature the most recent pinned one on top. Otherwise skip
        // the top-card section entirely — every announcement shows in the list below.
        JSONObject latestPinned = null;
        for (int i = 0; i < filtered.length(); i++) {
            JSONObject o = filtered.optJSONObject(i);
            if (o == null) continue;
            if (!o.optBoolean("isPinned", false)) continue;
            // publishedAt strings in one zero-padded format sort by time when compared as text.
            // The strict > keeps the first item in array order on ties, and a missing value ("")
            // loses to any set one.
            if (latestPinned == null
                    || o.optString("publishedAt", "").compareTo(
                            latestPinned.optString("publishedAt", "")) > 0) {
                latestPinned = o;
            }
        }
        if (latestPinned != null) bindFeatured(latestPinned);

        // The count includes the featured card, e.g. 5 matches with one featured gives "5 updates"
        // and 4 list cards.
        int totalCount = filtered.length();
        tvCount.setText(totalCount + (totalCount == 1 ? " update" : " updates"));

        LayoutInflater inflater = LayoutInflater.from(this);
        int rendered = 0;
        for (int i = 0; i < filtered.length(); i++) {
            JSONObject item = filtered.optJSONObject(i);
            if (item == null) continue;
            // This identity check skips only the exact object shown as featured; other pinned
            // posts still appear in the list with the pin icon.
            if (item == latestPinned) continue;

            // The parent is passed with attachToRoot false so its layout params apply; the card is
            // added at the end of the loop.
            View card = inflater.inflate(R.layout.item_announcement, containerAnnouncements, false);
            View      divider       = card.findViewById(R.id.view_ann_divider);
            ImageView ivCategoryIcon = card.findViewById(R.id.iv_ann_category_icon);
            TextView  tvCategory    = card.findViewById(R.id.tv_ann_category);
            View      ivPinned      = card.findViewById(R.id.iv_ann_pinned);
            TextView  tvTitle       = card.findViewById(R.id.tv_ann_title);
            TextView  tvBody        = card.findViewById(R.id.tv_ann_body);
            TextView  tvMeta        = card.findViewById(R.id.tv_ann_meta);
            View      cardThumb     = card.findViewById(R.id.card_ann_thumb);
            ImageView ivThumb       = card.findViewById(R.id.iv_ann_thumb);
            bindSocial(card.findViewById(R.id.tv_ann_hearts), card.findViewById(R.id.tv_ann_comments),
                    card.findViewById(R.id.tv_ann_views), item);

            String  category    = item.optString("category", "General");
            boolean pinned      = item.optBoolean("isPinned", false);
            boolean isMunicipal = item.optBoolean("isMunicipal", false);

            // This uses rendered rather than i, so the first card actually shown has no divider
            // even when the featured item or null entries were skipped.
            divider.setVisibility(rendered == 0 ? View.GONE : View.VISIBLE);
            ivCategoryIcon.setImageResource(categoryIcon(category));
            tvCategory.setText(category);
            int ink = categoryInk(category);
            tvCategory.setTextColor(ink);
            androidx.core.widget.ImageViewCompat.setImageTintList(ivCategoryIcon,
                    android.content.res.ColorStateList.valueOf(ink));

            // Priority pill next to the category; urgent posts also get a tinted row
            String priority = item.optString("priority", "Normal");
            // smallPill may return null, in which case no pill is added; otherwise it goes in at
            // index 0 of the icon's row, ahead of the icon.
            TextView priPill = PriorityUi.smallPill(this, priority);
            if (priPill != null) ((android.view.ViewGroup) ivCategoryIcon.getParent()).addView(priPill, 0);
            // The tint goes on the card root's second child, and only when the root is a ViewGroup
            // with more than one child, so it depends on the item_announcement layout structure.
            if (PriorityUi.isUrgent(priority) && card instanceof android.view.ViewGroup
                    && ((android.view.ViewGroup) card).getChildCount() > 1) {
                ((android.view.ViewGroup) card).getChildAt(1)
                        .setBackgroundColor(0xFFFFF8F7); // soft-urgent tint
            }

            ivPinned.setVisibility(pinned ? View.VISIBLE : View.GONE);
            tvTitle.setText(item.optString("title", ""));
            tvBody.setText(item.optString("body", ""));

            // Builds the author, an optional "Municipal" tag and the relative time, joined with "
            // · "; the time is left out when relativeTime returns "".
            String meta = authorLabel(item);
            if (isMunicipal) meta += " · Municipal";
            String rel = relativeTime(item.optString("publishedAt", ""));
            if (!rel.isEmpty()) meta += " · " + rel;
            tvMeta.setText(meta);

            // With no usable URL the thumbnail frame is hidden. Otherwise the placeholder shows
            // while loading and on error.
            String photo = firstPhotoUrl(item);
            if (photo != null) {
                cardThumb.setVisibility(View.VISIBLE);
                Glide.with(this).load(photo).centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(150))
                        .placeholder(R.drawable.ui_photo_placeholder)
                        .error(R.drawable.ui_photo_placeholder)
                        .into(ivThumb);
            } else {
                cardThumb.setVisibility(View.GONE);
            }

            // The lambda captures this item's object, so each card opens its own post.
            card.setOnClickListener(v -> openDetail(item));
            Fit.annRow(this, card);
            containerAnnouncements.addView(card);
            rendered++;
        }

        // When the only match is the featured post, rendered stays 0 and only the featured card is
        // visible.
        layoutLatestHeader.setVisibility(rendered > 0 ? View.VISIBLE : View.GONE);
        containerAnnouncements.setVisibility(rendered > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindFeatured(JSONObject item) {
        String  category    = item.optString("category", "General");
        boolean isMunicipal = item.optBoolean("isMunicipal", false);

        ivFeaturedCategoryIcon.setImageResource(categoryIcon(category));
        tvFeaturedCategory.setText(category);

        // Stable tag so re-binding doesn't stack pills
        android.view.ViewGroup featRow = (android.view.ViewGroup)
                ((android.view.View) ivFeaturedCategoryIcon.getParent()).getParent();
        android.view.View oldPill = featRow.findViewWithTag("priorityPill");
        if (oldPill != null) featRow.removeView(oldPill);
        // solidPill may return null, in which case the old pill is still removed and no new one is
        // added.
        TextView featPill = PriorityUi.solidPill(this, item.optString("priority", "Normal"), 28f);
        if (featPill != null) {
            featPill.setTag("priorityPill");
            LinearLayout.LayoutParams fplp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(28));
            fplp.setMarginEnd(dp(6));
            featRow.addView(featPill, 0, fplp);
        }

        tvFeaturedTitle.setText(item.optString("title", ""));

        // Unlike list rows, which add only "Municipal", the featured meta always names Municipal
        // or Barangay.
        String meta = authorLabel(item) + " · " + (isMunicipal ? "Municipal" : "Barangay");
        String rel  = relativeTime(item.optString("publishedAt", ""));
        if (!rel.isEmpty()) meta += " · " + rel;
        tvFeaturedMeta.setText(meta);

        String photo = firstPhotoUrl(item);
        if (photo != null) {
            // Unlike list thumbnails, no placeholder or error image is set here.
            Glide.with(this).load(photo).centerCrop()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(150))
                    .into(ivFeaturedPhoto);
        } else {
            // Cancel any in-flight load of the previously-featured photo, else it can
            // complete and overwrite a newly cleared/hidden placeholder.
            Glide.with(this).clear(ivFeaturedPhoto);
            ivFeaturedPhoto.setImageDrawable(null);
        }

        bindSocial(tvFeaturedHearts, tvFeaturedComments, tvFeaturedViews, item);

        // Replaces any earlier listener, so the card opens whichever post was bound last.
        cardFeatured.setOnClickListener(v -> openDetail(item));
        cardFeatured.setVisibility(View.VISIBLE);
    }

    /** Bind the hearts / comments / views pills for one announcement. */
    private void bindSocial(TextView hearts, TextView comments, TextView views, JSONObject item) {
        setStat(hearts,   item.optInt("heartCount", 0));
        setStat(comments, item.optInt("commentCount", 0));
        setStat(views,    item.optInt("viewCount", 0));
    }

    /** Set the count and (first time) size the icon, keeping its tint. */
    private void setStat(TextView tv, int n) {
        tv.setText(String.valueOf(n));
        // Only the start drawable is kept; the top, end and bottom slots are set to null when it
        // is resized.
        Drawable[] td = tv.getCompoundDrawablesRelative();
        Drawable d = td[0];
        // Comparing the width with 13dp means the bounds are reset only the first time a view is
        // bound, not on every re-render.
        if (d != null && d.getBounds().width() != dp(13)) {
            d.setBounds(0, 0, dp(13), dp(13));
            android.content.res.ColorStateList tint = tv.getCompoundDrawableTintList();
            tv.setCompoundDrawablesRelative(d, null, null, null);
            if (tint != null) tv.setCompoundDrawableTintList(tint);
        }
    }

    /** Patch the cached counts of one announcement from an API response. */
    static void updateCachedCounts(int announcementId, JSONObject c) {
        // Edits the cached objects in place, so new counts appear on the next render, e.g. when
        // onResume redraws. Only keys present in c are copied, to every item with the matching
        // announcementId.
        if (sAllAnnouncements == null || c == null) return;
        for (int i = 0; i < sAllAnnouncements.length(); i++) {
            JSONObject o = sAllAnnouncements.optJSONObject(i);
            // Items without an announcementId read as -1 and match only when -1 is passed.
            if (o != null && o.optInt("announcementId", -1) == announcementId) {
                try {
                    for (String k : new String[]{"heartCount", "commentCount", "viewCount", "myHearted"})
                        if (c.has(k)) o.put(k, c.get(k));
                } catch (Exception ignored) {}
            }
        }
    }

    private void openDetail(JSONObject item) {
        Intent i = new Intent(this, AnnouncementDetailActivity.class);
        // The detail screen gets a serialized copy, so its changes reach this cache only through
        // updateCachedCounts.
        i.putExtra("announcement_json", item.toString());
        startActivity(i);
    }

    // ── Shared announcement field helpers (used by list and featured card) ──
    private static String authorLabel(JSONObject o) {
        String name = o.optString("authorName", "");
        // isNull is checked first because optString turns a JSON null into the text "null".
        String dept = o.isNull("authorDept") ? null : o.optString("authorDept", null);
        // A municipal post with a non-empty department shows the department; otherwise the author
        // name is used, then an office label by scope.
        if (o.optBoolean("isMunicipal", false) && dept != null && !dept.isEmpty()) return dept;
        if (!name.isEmpty()) return name;
        return o.optBoolean("isMunicipal", false) ? "Municipal Office" : "Barangay Office";
    }

    private static String firstPhotoUrl(JSONObject o) {
        JSONArray urls = o.optJSONArray("attachmentUrls");
        if (urls == null) return null;
        for (int j = 0; j < urls.length(); j++) {
            String s = urls.optString(j, null);
            // Skips null, empty and literal "null" entries, and returns the first usable one
            // resolved to an absolute URL.
            if (s != null && !s.isEmpty() && !"null".equals(s)) return resolveAttachmentUrl(s);
        }
        return null;
    }

    /** Upload URLs may come back relative; resolve them against the site origin
     *  derived from the API base so relative values still load in Glide. */
    private static String resolveAttachmentUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        try {
            Uri api = Uri.parse(ApiConfig.BASE_URL);
            // Keeps only the scheme and authority of the API base and drops its path. A slash is
            // added when missing, so "/x" and "x" resolve to the same address.
            String origin = api.getScheme() + "://" + api.getAuthority();
            return url.startsWith("/") ? origin + url : origin + "/" + url;
        } catch (Exception e) {
            // If the base cannot be turned into an origin, the relative value is returned
            // unchanged.
            return url;
        }
    }

    private String relativeTime(String sqlDateTime) {
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        long then;
        try {
            // Timestamp.valueOf accepts only the SQL form with date and time separated by a space;
            // anything else is shown as the raw string.
            then = java.sql.Timestamp.valueOf(sqlDateTime).getTime();
        } catch (Exception e) {
            return sqlDateTime;
        }
        // The gap is in seconds; a future time gives a negative gap and so shows "Just now".
        long diff = (System.currentTimeMillis() - then) / 1000L;
        if (diff < 60)     return "Just now";
        // Integer division floors each bucket, e.g. 7300 seconds is under 86400 and 7300 / 3600
        // gives "2h ago".
        if (diff < 3600)   return (diff / 60) + "m ago";
        if (diff < 86400)  return (diff / 3600) + "h ago";
        if (diff < 604800) return (diff / 86400) + "d ago";
        // From 604800 seconds (seven days) on, only the date part before the first space is shown.
        String[] parts = sqlDateTime.split(" ");
        return parts.length > 0 ? parts[0] : sqlDateTime;
    }
}
