/*
 * Rearranges and restyles Android view trees at run time when the configuration leaves the normal
 * tier. A font scale of 1.25 or more gives LARGE; otherwise a screen under 360dp wide or under
 * 640dp tall gives SMALL. attach styles the bottom-nav labels once and runs cleanUp over the whole
 * content tree now and on every global layout. cleanUp hides scroll-view scrollbars and, at LARGE,
 * lifts short line caps and turns fixed heights into minimum heights. The other package-level
 * methods each adjust one screen's views: they move views between parents, build LinearLayout
 * wrappers and recolour text. Two view tags link these parts: fit-keep protects a line cap from
 * cleanUp, and fit-done marks a view already rearranged.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.brisalix.imergency.widget.RatioCardView;
import com.brisalix.imergency.widget.RatioFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime layout adjustments for small screens and large font scales.
 *
 * <p>Purely presentational: views are re-parented, resized and restyled, but no
 * content is read or changed. Everything branches on the {@link #mode} tier.
 */
final class Fit {

  /**
   * Set by lines() on a caption whose cap must stay; cleanUp skips its LARGE-tier changes on any
   * view carrying this tag.
   */
  private static final String KEEP = "fit-keep";
  /**
   * Marks a view as already rearranged; photoOnTop, homeHotlines and homeReports check it first,
   * so repeat calls on the same view change nothing.
   */
  private static final String DONE = "fit-done";

  /**
   * Tier values returned by mode(); callers only compare against these constants.
   */
  static final int NORMAL = 0;
  static final int SMALL = 1;
  static final int LARGE = 2;

  // Font scale at or above which the LARGE tier applies.
  private static final float LARGEST_FONT = 1.25f;

  private Fit() {}

  /** The presentation tier for the phone's current screen and type scale. */
  static int mode(@NonNull Context context) {
    // The configuration is re-read on every call. Font scale is tested first, so it wins over
    // screen size: 320×560dp at scale 1.3 is LARGE, the same screen at 1.0 is SMALL, and 360×640dp
    // at 1.0 is NORMAL. NORMAL needs both dimensions to meet their bound.
    Configuration c = context.getResources().getConfiguration();
    if (c.fontScale >= LARGEST_FONT) return LARGE;
    if (c.screenWidthDp >= 360 && c.screenHeightDp >= 640) return NORMAL;
    return SMALL;
  }

  /** True on any setup this layout needs to act for. */
  static boolean on(@NonNull Context c) {
    return mode(c) != NORMAL;
  }

  /** True only on the small-screen tier. */
  static boolean small(@NonNull Context c) {
    return mode(c) == SMALL;
  }

  /** True only at the largest type scale. */
  static boolean large(@NonNull Context c) {
    return mode(c) == LARGE;
  }

  /**
   * Converts dp to whole pixels, rounding to nearest: at density 2.625, 14dp is 36.75 and becomes
   * 37px.
   */
  static int dp(@NonNull Context c, float value) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, c.getResources().getDisplayMetrics()));
  }

  private static int color(@NonNull Context c, int colorResId) {
    return ContextCompat.getColor(c, colorResId);
  }

  /**
   * Screen width in pixels less 40dp. At 360dp and density 3 that is 1080 − 120 = 960px, and the
   * 9/16 heights built from it come to 540px.
   */
  private static int pageWidth(@NonNull Context c) {
    return dp(c, c.getResources().getConfiguration().screenWidthDp) - dp(c, 40);
  }

  // -------------------------------------------------------------------------
  // Entry point.
  // -------------------------------------------------------------------------

  /** Apply the nav and generic fixes app-wide. No-op on the NORMAL tier. */
  static void attach(@NonNull Activity activity) {
    // The tier is read once here; the listener captures it, so later layout passes reuse the tier
    // seen by this call.
    int mode = mode(activity);
    if (mode == NORMAL) return;

    // The content frame is null if no content view is set yet, and then nothing is installed.
    View root = activity.findViewById(android.R.id.content);
    if (root == null) return;

    // The scan below skips the nav, so it gets its own treatment here.
    View nav = activity.findViewById(R.id.bottom_nav_container);
    // nav runs only once; cleanUp stops at the nav container, so the single-line labels set here
    // are never uncapped.
    if (nav != null) nav(activity, nav);

    // The first pass covers the current tree. The listener reruns it on every layout, so views
    // added later get the same treatment. Each change cleanUp makes is guarded, so a second pass
    // over the same view leaves it as is.
    cleanUp(activity, root, mode == LARGE);
    root.getViewTreeObserver()
        .addOnGlobalLayoutListener(() -> cleanUp(activity, root, mode == LARGE));
  }

  // -------------------------------------------------------------------------
  // The generic fix: hide scrollbars, and at LARGE release line caps on short
  // captions and turn fixed heights of text holders into minimum heights.
  // -------------------------------------------------------------------------

  private static void cleanUp(@NonNull Context c, @NonNull View v, boolean large) {
    // Returning before the recursion below also skips every descendant of the nav.
    if (v.getId() == R.id.bottom_nav_container) return;

    if (v instanceof ScrollView || v instanceof NestedScrollView || v instanceof HorizontalScrollView) {
      // Scrollbars are only switched off while still enabled, so repeated passes make no calls.
      if (v.isVerticalScrollBarEnabled()) v.setVerticalScrollBarEnabled(false);
      if (v.isHorizontalScrollBarEnabled()) v.setHorizontalScrollBarEnabled(false);
    }

    // The tag guards only this view; its children are still visited below.
    if (large && !KEEP.equals(v.getTag())) {
      ViewGroup.LayoutParams lp = v.getLayoutParams();

      // EditText extends TextView, so it has to be excluded explicitly.
      if (v instanceof TextView && !(v instanceof EditText)) {
        TextView tv = (TextView) v;
        // Caps of 1 to 4 lines are lifted; a cap of 5 or more, or none, is left. The lifted cap
        // becomes Integer.MAX_VALUE, outside the range, so later passes skip the view.
        int lines = tv.getMaxLines();
        if (lines >= 1 && lines <= 4) {
          tv.setMaxLines(Integer.MAX_VALUE);
          tv.setEllipsize(null);
        }
        // A positive height is an exact pixel size, since MATCH_PARENT and WRAP_CONTENT are
        // negative; a fixed width excludes the view. A 48px caption becomes WRAP_CONTENT with a
        // 48px minimum, so it can only grow, and the next pass sees a non-positive height.
        if (lp != null && lp.height > 0 && lp.width <= 0) {
          tv.setMinHeight(lp.height);
          lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          tv.setLayoutParams(lp);
        }
      } else if (v instanceof ViewGroup
          && lp != null
          && lp.height > 0
          && lp.width <= 0
          && hasTextChild((ViewGroup) v)) {
        // Same height swap for a container with a caption among its direct children; hasTextChild
        // does not search deeper.
        v.setMinimumHeight(lp.height);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(lp);
      }
    }

    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      // Depth-first walk over every child, KEEP-tagged or not.
      for (int i = 0; i < vg.getChildCount(); i++) cleanUp(c, vg.getChildAt(i), large);
    }
  }

  /**
   * Scans only direct children, returning on the first non-editable TextView.
   */
  private static boolean hasTextChild(@NonNull ViewGroup vg) {
    for (int i = 0; i < vg.getChildCount(); i++) {
      View child = vg.getChildAt(i);
      if (child instanceof TextView && !(child instanceof EditText)) return true;
    }
    return false;
  }

  // -------------------------------------------------------------------------
  // Bottom nav: cap the label size and keep each label on one line.
  // -------------------------------------------------------------------------

  private static void nav(@NonNull Context c, @NonNull View nav) {
    // The label size follows the font scale only up to 1.20. At 1.0 the size is 10.5dp; at 1.3 it
    // is 10.5 × 1.2 = 12.6dp.
    float scale = Math.min(c.getResources().getConfiguration().fontScale, 1.20f);
    // Text size is set in DIP, which the system does not grow with font scale, so the capped scale
    // above is applied by hand. Ids missing from the nav are skipped.
    int[] ids = {
      R.id.tv_home, R.id.tv_chat, R.id.tv_report_center, R.id.tv_announce, R.id.tv_tips
    };
    for (int id : ids) {
      TextView label = nav.findViewById(id);
      if (label == null) continue;
      label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f * scale);
      // One line with ellipsis cleared, so a long label is cut rather than wrapped.
      label.setMaxLines(1);
      label.setEllipsize(null);
    }
  }

  // -------------------------------------------------------------------------
  // Home header (LARGE): the brand takes the full width and the icons move to a
  // row below it.
  // -------------------------------------------------------------------------

  static void homeHeader(@NonNull Activity activity) {
    // Nothing changes below LARGE or when the brand is absent or not inside a ConstraintLayout.
    if (!large(activity)) return;

    View brand = activity.findViewById(R.id.header_brand);
    if (brand == null) return;
    ViewParent parent = brand.getParent();
    if (!(parent instanceof ConstraintLayout)) return;

    // Edits go into a copy of the header's constraints and take effect only at applyTo; the icon
    // ids refer to siblings of the brand in the same layout.
    ConstraintLayout header = (ConstraintLayout) parent;
    ConstraintSet set = new ConstraintSet();
    set.clone(header);

    // The brand drops its bottom and end anchors and is pinned to the parent end with a 20dp
    // margin, so it spans the row the icons used to share.
    set.clear(R.id.header_brand, ConstraintSet.BOTTOM);
    set.clear(R.id.header_brand, ConstraintSet.END);
    set.connect(R.id.header_brand, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END,
            dp(activity, 20));
    // The profile icon hangs 12dp below the brand, starting the new icon row.
    set.clear(R.id.ic_profile, ConstraintSet.TOP);
    set.connect(R.id.ic_profile, ConstraintSet.TOP, R.id.header_brand, ConstraintSet.BOTTOM,
            dp(activity, 12));
    // The other icons line up with the profile icon.
    for (int icon : new int[] {R.id.ic_location, R.id.ic_bell}) {
      set.clear(icon, ConstraintSet.TOP);
      set.clear(icon, ConstraintSet.BOTTOM);
      set.connect(icon, ConstraintSet.TOP, R.id.ic_profile, ConstraintSet.TOP);
      set.connect(icon, ConstraintSet.BOTTOM, R.id.ic_profile, ConstraintSet.BOTTOM);
    }
    set.applyTo(header);

    // lines() tags these captions, so cleanUp's lifting of 1..4 caps does not undo the single line
    // on the next layout.
    for (int id : new int[] {
        R.id.tvSosCompactBigTitle, R.id.tvSosCompactBigSub,
        R.id.tvSosCompactTitle, R.id.tvSosCompactSub, R.id.sosCompactTag}) {
      oneLine(activity.findViewById(id));
    }
  }

  // -------------------------------------------------------------------------
  // Home filters (LARGE): four columns become two rows of two.
  // -------------------------------------------------------------------------

  static void homeFilters(@NonNull Activity activity) {
    if (!large(activity)) return;

    LinearLayout row = activity.findViewById(R.id.layout_filters);
    // Needs exactly four items. After the rebuild the row holds two children, so a repeat call
    // stops here.
    if (row == null || row.getChildCount() != 4) return;

    // Children are copied out before removeAllViews detaches them, so they can be re-added.
    List<View> items = new ArrayList<>();
    for (int i = 0; i < 4; i++) items.add(row.getChildAt(i));

    row.removeAllViews();
    row.setOrientation(LinearLayout.VERTICAL);
    for (int r = 0; r < 2; r++) {
      LinearLayout line = new LinearLayout(activity);
      line.setOrientation(LinearLayout.HORIZONTAL);
      for (int c = 0; c < 2; c++) {
        // Index r*2+c puts items 0 and 1 on the first line and 2 and 3 on the second.
        View item = items.get(r * 2 + c);
        // Width 0 with weight 1 splits each line into equal halves, with 2dp on every side.
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(activity, 2), dp(activity, 2), dp(activity, 2), dp(activity, 2));
        // Only TextView items get the 56dp minimum height.
        if (item instanceof TextView) ((TextView) item).setMinHeight(dp(activity, 56));
        line.addView(item, lp);
      }
      row.addView(line, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  // -------------------------------------------------------------------------
  // Carousels (LARGE): hide the scrollbar and fix each card's size.
  // -------------------------------------------------------------------------

  static void homeHotlines(@NonNull Activity activity, @Nullable HorizontalScrollView scroll,
      @Nullable LinearLayout container) {
    if (!large(activity) || container == null) return;
    if (scroll != null) scroll.setHorizontalScrollBarEnabled(false);

    for (int i = 0; i < container.getChildCount(); i++) {
      View card = container.getChildAt(i);
      // The DONE tag on the card makes the split and widening run once per card.
      if (DONE.equals(card.getTag())) continue;
      card.setTag(DONE);

      // Give the number its own row, then widen the card.
      splitNumber(activity, card);
      ViewGroup.LayoutParams lp = card.getLayoutParams();
      // The card gets a fixed 250dp width.
      lp.width = dp(activity, 250);
      card.setLayoutParams(lp);

      oneLine(card.findViewById(R.id.tv_hotline_office));
      oneLine(card.findViewById(R.id.tv_hotline_number));
      oneLine(card.findViewById(R.id.tv_hotline_more));
    }
  }

  /** Move a hotline's number and its extra caption out of their shared row into the column. */
  private static void splitNumber(@NonNull Context c, @NonNull View card) {
    // Expects number and caption inside one holder whose parent is the column: column → [holder →
    // [number, caption]] becomes column → [number, caption], in the holder's old place.
    TextView num = card.findViewById(R.id.tv_hotline_number);
    TextView more = card.findViewById(R.id.tv_hotline_more);
    if (num == null || more == null) return;
    ViewParent p = num.getParent();
    if (!(p instanceof ViewGroup)) return;
    ViewGroup holder = (ViewGroup) p;
    ViewParent gp = holder.getParent();
    if (!(gp instanceof ViewGroup)) return;
    ViewGroup column = (ViewGroup) gp;

    // The index is read before removal, so the pair lands where the holder was.
    int at = column.indexOfChild(holder);
    // Detaching from the holder is required first: a view that still has a parent cannot be added
    // elsewhere.
    holder.removeAllViews();
    column.removeView(holder);

    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    np.topMargin = dp(c, 3);
    column.addView(num, at, np);

    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mp.topMargin = dp(c, 3);
    column.addView(more, at + 1, mp);
    // An empty or null caption is set to GONE, which takes no space, so its 3dp margin disappears
    // with it.
    if (more.getText() == null || more.getText().length() == 0) more.setVisibility(View.GONE);
  }

  // -------------------------------------------------------------------------
  // Cards — Announcements, Tips and links (LARGE). Optionally move the photo on
  // top and let the card wrap its content; cap headings and captions.
  // -------------------------------------------------------------------------

  static void homeCards(@NonNull Activity activity, @Nullable HorizontalScrollView scroll,
      @Nullable LinearLayout container, boolean imagePack) {
    if (!large(activity) || container == null) return;
    if (scroll != null) scroll.setHorizontalScrollBarEnabled(false);

    for (int i = 0; i < container.getChildCount(); i++) {
      View card = container.getChildAt(i);
      if (imagePack) {
        // photoOnTop checks its own DONE tag, and resetting the height to WRAP_CONTENT again is
        // harmless, so repeat calls are stable.
        photoOnTop(activity, card, dp(activity, 140));
        ViewGroup.LayoutParams lp = card.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        card.setLayoutParams(lp);
      }
      // Ids of announcement, tip and link cards are tried on every card; ids a card lacks give
      // null, which lines() ignores.
      lines(card.findViewById(R.id.tv_announcement_title), 2);
      oneLine(card.findViewById(R.id.tv_announcement_meta));
      lines(card.findViewById(R.id.tv_tip_large_title), 2);
      oneLine(card.findViewById(R.id.tv_tip_large_category));

      oneLine(card.findViewById(R.id.tv_balete_link_title));
      oneLine(card.findViewById(R.id.tv_balete_link_visit));
    }
  }

  // -------------------------------------------------------------------------
  // Report cards (LARGE): move the status pill below the "submitted" caption.
  // -------------------------------------------------------------------------

  static void homeReports(@NonNull Activity activity, @Nullable LinearLayout container) {
    if (!large(activity) || container == null) return;
    for (int i = 0; i < container.getChildCount(); i++) {
      View card = container.getChildAt(i);
      View pill = card.findViewById(R.id.layout_report_status);
      View submitted = card.findViewById(R.id.tv_report_submitted);
      // The DONE tag on the pill makes the move happen once per card.
      if (pill == null || submitted == null || DONE.equals(pill.getTag())) continue;
      if (!(pill.getParent() instanceof ViewGroup) || !(submitted.getParent() instanceof ViewGroup)) continue;

      ((ViewGroup) pill.getParent()).removeView(pill);
      // The pill was detached first, since addView rejects a view with a parent; it is appended at
      // the end of the caption's parent with an 8dp gap.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = dp(activity, 8);
      pill.setMinimumHeight(dp(activity, 32));
      pill.setTag(DONE);
      ((ViewGroup) submitted.getParent()).addView(pill, lp);
    }
  }

  // -------------------------------------------------------------------------
  // Shared card helpers.
  // -------------------------------------------------------------------------

  /** Keep a TextView on one line, ellipsized at the end. */
  private static void oneLine(@Nullable View view) {
    lines(view, 1);
  }

  /**
   * Cap a TextView's line count and ellipsize at the end. The view is tagged so the
   * generic clean-up leaves the cap in place.
   */
  private static void lines(@Nullable View view, int maxLines) {
    // Null and non-TextViews are ignored, so findViewById results can be passed directly. Every
    // cap set here is in the 1..4 range cleanUp lifts at LARGE, which is why the KEEP tag is
    // needed.
    if (!(view instanceof TextView)) return;
    TextView tv = (TextView) view;
    tv.setTag(KEEP);
    tv.setMaxLines(maxLines);
    tv.setEllipsize(TextUtils.TruncateAt.END);
  }

  /**
   * Put a card's photo above its text: card → frame → [photo layers…, text]
   * becomes card → column → [frame of the given height, text]. Runs once per card.
   */
  static void photoOnTop(@NonNull Context c, @NonNull View root, int imgHeight) {
    // No tier check here; callers decide. The card must be a MaterialCardView whose first child is
    // a FrameLayout holding at least two layers, the last a LinearLayout of text.
    if (!(root instanceof MaterialCardView) || DONE.equals(root.getTag())) return;
    MaterialCardView outer = (MaterialCardView) root;
    if (outer.getChildCount() == 0 || !(outer.getChildAt(0) instanceof FrameLayout)) return;
    FrameLayout crop = (FrameLayout) outer.getChildAt(0);
    if (crop.getChildCount() < 2) return;

    View text = crop.getChildAt(crop.getChildCount() - 1);
    if (!(text instanceof LinearLayout)) return;

    // The tag is set only after every shape check passes, so a card of another shape stays
    // untouched and untagged.
    outer.setTag(DONE);
    // The ratio is switched off so the card's height comes from the new column.
    if (outer instanceof RatioCardView) ((RatioCardView) outer).setRatioEnabled(false);

    // The text is detached first, so the loop below sees only photo layers.
    crop.removeView(text);

    // Hide scrims and plain overlay views; the text no longer sits on the photo.
    for (int i = 0; i < crop.getChildCount(); i++) {
      View over = crop.getChildAt(i);
      // The class test is exact, so subclasses such as ImageView stay visible; only bare View
      // overlays and the scrim are hidden.
      if (over.getId() == R.id.view_tip_large_scrim || over.getClass() == View.class) {
        over.setVisibility(View.GONE);
      }
    }

    // The frame must leave the card before it can join the new column.
    outer.removeView(crop);

    LinearLayout vertical = new LinearLayout(c);
    vertical.setOrientation(LinearLayout.VERTICAL);
    // The photo frame gets the full width and exactly imgHeight pixels.
    vertical.addView(
        crop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight));

    // Carry over only the horizontal margins of the text's old frame params.
    FrameLayout.LayoutParams flp =
        text.getLayoutParams() instanceof FrameLayout.LayoutParams
        ? (FrameLayout.LayoutParams) text.getLayoutParams() : null;
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Top and bottom margins are dropped; they placed the text over the photo.
    if (flp != null) tlp.setMargins(flp.leftMargin, 0, flp.rightMargin, 0);
    // Side padding keeps the larger of the existing value and 14dp; top and bottom become 14dp and
    // 16dp. At density 2, a 20px left padding rises to 28px while 40px stays.
    int pad = Math.max(text.getPaddingLeft(), dp(c, 14));
    text.setPadding(pad, dp(c, 14), Math.max(text.getPaddingRight(), dp(c, 14)),
        dp(c, 16));
    vertical.addView(text, tlp);
    outer.addView(vertical, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    outer.setCardBackgroundColor(color(c, R.color.ui_surface));
    outer.setStrokeColor(color(c, R.color.ui_line));
    outer.setStrokeWidth(dp(c, 1));

    // Text that was white over the photo now sits on the card surface.
    ink(c, text);
  }

  /**
   * Recolour white text (opaque → ui_ink, translucent → ui_slate) and single-icon
   * badges so they read on the card surface.
   */
  private static void ink(@NonNull Context c, @NonNull View view) {
    // Walks the subtree, changing only white text and one-icon badges.
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      int argb = tv.getCurrentTextColor();
      // Only the RGB bits are compared, so white at any opacity counts.
      boolean literal = (argb & 0xFFFFFF) == 0xFFFFFF;
      if (literal) {
        // The unsigned shift yields alpha as 0..255: 0xFFFFFFFF has 255 and becomes ui_ink,
        // 0xB3FFFFFF has 179 and becomes ui_slate.
        boolean firm = (argb >>> 24) >= 240;
        tv.setTextColor(color(c, firm ? R.color.ui_ink : R.color.ui_slate));
        // Compound drawables are tinted only when the text was white.
        for (Drawable d : tv.getCompoundDrawablesRelative()) {
          if (d != null) d.setTint(color(c, R.color.ui_slate));
        }
      }
    } else if (view instanceof FrameLayout
        && ((FrameLayout) view).getChildCount() == 1
        && ((FrameLayout) view).getChildAt(0) instanceof ImageView) {
      // A FrameLayout with exactly one ImageView child is a badge: dark ui_ink fill with a white
      // icon.
      view.setBackgroundTintList(ColorStateList.valueOf(
          color(c, R.color.ui_ink)));
      ((ImageView) ((FrameLayout) view).getChildAt(0))
          .setImageTintList(ColorStateList.valueOf(color(c, R.color.white)));
    }
    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      // Recursion also enters badges, but their ImageView matches neither branch.
      for (int i = 0; i < vg.getChildCount(); i++) ink(c, vg.getChildAt(i));
    }
  }

  // -------------------------------------------------------------------------
  // Announcements.
  // -------------------------------------------------------------------------

  /** The featured announcement card: photo on top, and the list loses its background. */
  static void annFeatured(@NonNull Activity activity) {
    int mode = mode(activity);
    if (mode == NORMAL) return;
    View card = activity.findViewById(R.id.card_ann_featured);
    if (card != null) {
      // SMALL uses 150dp; LARGE uses 16:9 of pageWidth, so 960px gives 540px.
      photoOnTop(activity, card, mode == SMALL ? dp(activity, 150) : pageWidth(activity) * 9 / 16);
    }

    View list = activity.findViewById(R.id.container_announcements);
    if (list != null) list.setBackground(null);
  }

  /**
   * An announcement row becomes a standalone card. At LARGE the thumbnail goes on
   * top at 16:9; otherwise text and thumbnail share a row, with the body and the
   * social bar below them.
   */
  static void annRow(@NonNull Activity activity, @NonNull View card) {
    int mode = mode(activity);
    // Needs a LinearLayout row with at least two children.
    if (mode == NORMAL || !(card instanceof LinearLayout) || ((LinearLayout) card).getChildCount() < 2) return;
    LinearLayout inner = (LinearLayout) card;
    View edge = card.findViewById(R.id.view_ann_divider);
    if (edge != null) edge.setVisibility(View.GONE);

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(color(activity, R.color.ui_surface));
    bg.setCornerRadius(dp(activity, 20));
    bg.setStroke(dp(activity, 1), color(activity, R.color.ui_line));
    inner.setBackground(bg);
    // The outline follows the rounded background and clipToOutline clips the children to it, so
    // the thumbnail does not poke past the corners.
    inner.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    inner.setClipToOutline(true);

    // Tap feedback from the theme.
    TypedValue tapFill = new TypedValue();
    // The foreground is set only when the theme resolves the attribute; resolving references
    // yields a drawable resource id.
    if (activity.getTheme()
        .resolveAttribute(android.R.attr.selectableItemBackground, tapFill, true)) {
      inner.setForeground(ContextCompat.getDrawable(activity, tapFill.resourceId));
    }

    ViewGroup.LayoutParams old = card.getLayoutParams();
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(activity, 12);
    // The 12dp bottom margin applies only when the row's current params are LinearLayout params;
    // otherwise plain MATCH_PARENT × WRAP_CONTENT params without a margin are used.
    card.setLayoutParams(old instanceof LinearLayout.LayoutParams ? lp : new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The card styling above stays even if the body checks below fail and return.
    if (!(inner.getChildAt(1) instanceof LinearLayout)) return;
    LinearLayout body = (LinearLayout) inner.getChildAt(1);
    // Lookups happen before body.removeAllViews, while all these views are still attached where
    // findViewById can reach them.
    View thumb = card.findViewById(R.id.card_ann_thumb);
    View preview = card.findViewById(R.id.tv_ann_body);
    View footer = card.findViewById(R.id.layout_ann_social);
    if (thumb == null || body.getChildCount() < 2) return;

    // The body's first child is the text column.
    View text = body.getChildAt(0);
    body.removeAllViews();
    body.setOrientation(LinearLayout.VERTICAL);

    if (mode == LARGE) {
      // Example: pageWidth 960px with 42px padding each side gives 876px, and 876 × 9 / 16 = 492
      // after integer truncation.
      int width = pageWidth(activity) - body.getPaddingLeft() - body.getPaddingRight();
      LinearLayout.LayoutParams image =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16);
      image.bottomMargin = dp(activity, 12);
      body.addView(thumb, image);
      body.addView(text, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // LARGE returns here, so the preview and social bar are only moved on SMALL.
      return;
    } else {
      // Text one side, thumbnail the other.
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      // The text takes the remaining width beside an 84dp square thumbnail with a 14dp start gap.
      row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      LinearLayout.LayoutParams image = new LinearLayout.LayoutParams(dp(activity, 84), dp(activity, 84));
      image.setMarginStart(dp(activity, 14));
      row.addView(thumb, image);
      body.addView(row, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // The preview moves only if it still has a parent, and it is removed from that parent before
    // addView.
    if (preview != null && preview.getParent() instanceof ViewGroup) {
      ((ViewGroup) preview.getParent()).removeView(preview);
      LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      pp.topMargin = dp(activity, 10);
      body.addView(preview, pp);
    }

    if (footer != null && footer.getParent() instanceof ViewGroup) {
      ((ViewGroup) footer.getParent()).removeView(footer);
      // A hairline above the social bar.
      View rule = new View(activity);
      // A 1dp ui_line rule 12dp below the content, then the social bar 10dp below the rule.
      rule.setBackgroundColor(color(activity, R.color.ui_line));
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1));
      rp.topMargin = dp(activity, 12);
      body.addView(rule, rp);

      LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      fp.topMargin = dp(activity, 10);
      body.addView(footer, fp);
    }
  }

  // -------------------------------------------------------------------------
  // Tips.
  // -------------------------------------------------------------------------

  static void tipFeatured(@NonNull Activity activity, @NonNull View card) {
    int mode = mode(activity);
    if (mode == NORMAL) return;
    // SMALL uses 130dp; LARGE uses 16:9 of pageWidth.
    photoOnTop(activity, card, mode == SMALL ? dp(activity, 130) : pageWidth(activity) * 9 / 16);
  }

  /**
   * On the SMALL tier a grid tip card becomes a row: a rounded 60dp thumbnail, the
   * text beside it, and a chevron at the end.
   */
  static void tipGridCard(@NonNull Activity activity, @NonNull View card) {
    int mode = mode(activity);
    if (mode == NORMAL || !(card instanceof ViewGroup)) return;

    // NORMAL has returned and LARGE fails this test, so the change runs only on SMALL; at LARGE
    // the method does nothing.
    if (mode != LARGE && ((ViewGroup) card).getChildCount() != 0 && ((ViewGroup) card).getChildAt(0) instanceof LinearLayout) {
      LinearLayout panel = (LinearLayout) ((ViewGroup) card).getChildAt(0);
      // The panel must hold the photo first and the texts second.
      if (panel.getChildCount() < 2) return;
      View photo = panel.getChildAt(0);
      View texts = panel.getChildAt(1);

      panel.setOrientation(LinearLayout.HORIZONTAL);
      panel.setGravity(Gravity.CENTER_VERTICAL);
      panel.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 14), dp(activity, 12));

      if (photo instanceof RatioFrameLayout) ((RatioFrameLayout) photo).setRatioEnabled(false);
      // The photo's params are replaced by a 60dp square.
      photo.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 60), dp(activity, 60)));
      final int radius = dp(activity, 14);
      // The outline is computed from the view's size when it is drawn, so it fits the 60dp box
      // after layout, with 14dp corners.
      photo.setOutlineProvider(new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
      });
      photo.setClipToOutline(true);
      View glyph = photo.findViewById(R.id.frame_tip_icon);
      if (glyph != null) glyph.setVisibility(View.GONE);

      // Width 0 with weight 1 lets the texts fill the space between photo and chevron.
      LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
      body.setMarginStart(dp(activity, 14));
      texts.setLayoutParams(body);
      texts.setPadding(0, 0, 0, 0);

      // The title's height is set to WRAP_CONTENT.
      View title = card.findViewById(R.id.tv_tip_title);
      if (title != null) {
        ViewGroup.LayoutParams tlp = title.getLayoutParams();
        tlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        title.setLayoutParams(tlp);
      }
      // Decorative chevron, hidden from accessibility.
      ImageView chevron = new ImageView(activity);
      chevron.setImageResource(R.drawable.ui_ic_right);
      chevron.setImageTintList(ColorStateList.valueOf(
          color(activity, R.color.ui_faint)));
      chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(activity, 16), dp(activity, 16));
      cp.setMarginStart(dp(activity, 8));
      // The chevron is appended last, at the row's end.
      panel.addView(chevron, cp);
      return;
    }
  }

  // -------------------------------------------------------------------------
  // Report.
  // -------------------------------------------------------------------------

  /**
   * The retake button leaves its row: on SMALL it becomes a pill over the photo
   * card's top-end corner, otherwise a full-width button below the photo. At LARGE
   * the viewfinder grows and the Submit/Cancel bar stacks vertically, Submit first.
   */
  static void report(@NonNull Activity activity) {
    int mode = mode(activity);
    if (mode == NORMAL) return;
    View button = activity.findViewById(R.id.btnRetakeMediaTop);
    View tile = activity.findViewById(R.id.rep12CardConfirmPhoto);
    // The button moves only when both views have the expected types and the button has a parent.
    if (button instanceof TextView && tile instanceof ViewGroup
        && button.getParent() instanceof ViewGroup) {
      TextView btn = (TextView) button;

      ((ViewGroup) button.getParent()).removeView(button);

      // SMALL branch: the photo card shrinks to 160dp and the button overlays it.
      if (mode != LARGE) {
        ViewGroup.LayoutParams tp = tile.getLayoutParams();
        tp.height = dp(activity, 160);
        tile.setLayoutParams(tp);

        ViewGroup target = (ViewGroup) tile;
        // The pill goes into the card's first child when that is a FrameLayout, otherwise into the
        // card itself.
        if (target.getChildCount() > 0 && target.getChildAt(0) instanceof FrameLayout) {
          target = (ViewGroup) target.getChildAt(0);
        }
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xF2FFFFFF); // white at 95% opacity
        // A 22dp radius on the 44dp height gives fully round ends.
        pill.setCornerRadius(dp(activity, 22));
        btn.setBackground(pill);
        btn.setTextColor(color(activity, R.color.ui_ink));
        btn.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
        btn.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bp =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 44),
                Gravity.END | Gravity.TOP);
        // END|TOP gravity with 10dp top and right margins puts the pill in the corner.
        bp.setMargins(0, dp(activity, 10), dp(activity, 10), 0);
        target.addView(btn, bp);
      } else if (tile.getParent() instanceof ViewGroup) {
        ViewGroup column = (ViewGroup) tile.getParent();
        btn.setBackgroundResource(R.drawable.ui_btn_secondary);
        btn.setTextColor(color(activity, R.color.ui_ink));
        btn.setGravity(Gravity.CENTER);
        btn.setMinHeight(dp(activity, 56));
        btn.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(activity, 12);
        // Inserted at the index right after the photo card.
        column.addView(btn, column.indexOfChild(tile) + 1, bp);
      }
    }

    if (mode == LARGE) viewfinder(activity);

    if (mode == LARGE) {
      View cancel = activity.findViewById(R.id.btnCancel);
      View submit = activity.findViewById(R.id.btnSubmit);
      if (cancel == null || submit == null) return;
      // Cancel's parent must be a LinearLayout holding both buttons; Submit sits inside its own
      // wrapper.
      if (!(cancel.getParent() instanceof LinearLayout) || !(submit.getParent() instanceof View)) return;

      LinearLayout cta = (LinearLayout) cancel.getParent();
      // The wrapper, not the Submit button, is what moves.
      View submitWrap = (View) submit.getParent();
      cta.setOrientation(LinearLayout.VERTICAL);
      ViewGroup.LayoutParams ctaLp = cta.getLayoutParams();
      ctaLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      cta.setLayoutParams(ctaLp);

      // Submit first.
      cta.removeView(submitWrap);
      // The wrapper is removed and reinserted at index 0, so Submit comes first.
      cta.addView(submitWrap, 0);

      LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      submitWrap.setLayoutParams(wrapLp);
      // The wrapper, Submit and Cancel each get a 60dp minimum height; Cancel also gets a 10dp top
      // gap.
      submitWrap.setMinimumHeight(dp(activity, 60));

      ViewGroup.LayoutParams sLp = submit.getLayoutParams();
      sLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      submit.setLayoutParams(sLp);
      submit.setMinimumHeight(dp(activity, 60));

      LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      cancelLp.topMargin = dp(activity, 10);
      cancel.setLayoutParams(cancelLp);
      cancel.setMinimumHeight(dp(activity, 60));
    }
  }

  /** The viewfinder's height grows with the font scale, capped at 1.3x of 400dp. */
  private static void viewfinder(@NonNull Activity activity) {
    View frame = activity.findViewById(R.id.rep12Viewfinder);
    if (!(frame instanceof FrameLayout)) return;
    FrameLayout box = (FrameLayout) frame;

    // Examples: fontScale 1.25 gives 500dp; 1.5 is capped to 1.3, giving 520dp.
    float x = Math.min(activity.getResources().getConfiguration().fontScale, 1.3f);
    ViewGroup.LayoutParams lp = box.getLayoutParams();
    lp.height = dp(activity, 400 * Math.max(1f, x));
    box.setLayoutParams(lp);
  }

  // -------------------------------------------------------------------------
  // Settings: the profile row stacks the name block under the initials badge
  // (centred on SMALL, start-aligned at LARGE). At LARGE the household and app
  // lock rows put their values under their titles.
  // -------------------------------------------------------------------------

  static void settings(@NonNull Activity activity) {
    int mode = mode(activity);
    if (mode == NORMAL) return;
    View badge = activity.findViewById(R.id.tv_settings_initials);
    View name = activity.findViewById(R.id.tv_settings_name);
    // The badge sits inside a wrapper; the row is the wrapper's parent, and the name's parent is
    // the text block.
    if (badge != null && name != null
        && badge.getParent() instanceof View
        && ((View) badge.getParent()).getParent() instanceof LinearLayout
        && name.getParent() instanceof LinearLayout) {

      LinearLayout row = (LinearLayout) ((View) badge.getParent()).getParent();
      LinearLayout block = (LinearLayout) name.getParent();

      row.setOrientation(LinearLayout.VERTICAL);
      // SMALL centres the stack horizontally, LARGE aligns it to the start.
      row.setGravity(mode == SMALL ? Gravity.CENTER_HORIZONTAL : Gravity.START);

      LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      blp.topMargin = dp(activity, 10);
      // The name block gets the full width with a 10dp gap under the badge.
      block.setLayoutParams(blp);
      block.setGravity(mode == SMALL ? Gravity.CENTER_HORIZONTAL : Gravity.START);
      if (name instanceof TextView) {
        ((TextView) name).setGravity(mode == SMALL ? Gravity.CENTER_HORIZONTAL : Gravity.START);
      }
    }

    if (mode == LARGE) {
      // LARGE only: each value moves under its title.
      stackValue(activity, R.id.btn_household, R.id.tv_household_value);
      stackValue(activity, R.id.btn_app_lock, R.id.tv_app_lock_status);
    }
  }

  /** [title · value · …] → [[title over value] · …], the stack taking the title's place and weight 1. */
  private static void stackValue(@NonNull Activity activity, int rowId, int valueId) {
    View raw = activity.findViewById(rowId);
    View value = activity.findViewById(valueId);
    if (!(raw instanceof LinearLayout) || value == null) return;
    LinearLayout row = (LinearLayout) raw;
    if (value.getParent() != row) return;
    int at = row.indexOfChild(value);
    // The title must be a TextView immediately before the value in the same row.
    if (at < 1 || !(row.getChildAt(at - 1) instanceof TextView)) return;
    View label = row.getChildAt(at - 1);

    // The title's params are read before removal; only their start and end margins are reused.
    ViewGroup.LayoutParams lp = label.getLayoutParams();
    // Example: [icon, title, value, chevron] gives at = 2; removing both leaves [icon, chevron],
    // and the stack goes in at index 1, giving [icon, stack, chevron].
    row.removeView(value);
    row.removeView(label);

    LinearLayout stack = new LinearLayout(activity);
    stack.setOrientation(LinearLayout.VERTICAL);
    // Width 0 and weight 1 let the stack fill the free width, whatever weight the title had.
    LinearLayout.LayoutParams slp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      slp.setMarginStart(((ViewGroup.MarginLayoutParams) lp).getMarginStart());
      slp.setMarginEnd(((ViewGroup.MarginLayoutParams) lp).getMarginEnd());
    }
    stack.addView(
        label, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The value sits 4dp under the title and keeps its own width.
    vlp.topMargin = dp(activity, 4);
    stack.addView(value, vlp);

    row.addView(stack, at - 1, slp);
  }
}
