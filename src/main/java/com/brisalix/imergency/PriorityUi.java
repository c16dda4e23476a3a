package com.brisalix.imergency;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Priority presentation for Urgent / Important items.
 *
 * <p>All styling here is built programmatically. Three variants are provided:
 * <ul>
 *   <li>{@link #smallPill} - compact soft-colored chip.</li>
 *   <li>{@link #solidPill} - filled white-on-color badge.</li>
 *   <li>{@link #banner} - prominent alert strip with a title and a short
 *       instruction.</li>
 * </ul>
 */
final class PriorityUi {

    private PriorityUi() {
    }

    static final int RED = 0xFFD92D20;
    static final int RED_DEEP = 0xFF912018;
    static final int RED_INK = 0xFFB42318;
    static final int RED_SOFT = 0xFFFEF3F2;
    static final int RED_LINE = 0xFFFECDCA;
    static final int AMBER = 0xFFF79009;
    static final int AMBER_DEEP = 0xFF93370D;
    static final int AMBER_INK = 0xFFB54708;
    static final int AMBER_SOFT = 0xFFFFFAEB;
    static final int AMBER_LINE = 0xFFFEDF89;

    static final int URGENT_ROW = 0xFFFFF8F7;

    static boolean isUrgent(String level) {
        // Exact, case-sensitive match. Null or any other spelling reads as not urgent.
        return "Urgent".equals(level);
    }

    /** True for any priority that should be visually flagged (Urgent/Important). */
    static boolean isMarked(String level) {
        // Null or unknown levels are unmarked, and every builder below returns null for them.
        return "Urgent".equals(level)
                || "Important".equals(level);
    }

    private static TextView base(Context c, String text, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Without font padding, the single line centres properly inside the fixed-height pills.
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMaxLines(1);
        // Font loading failures fall back to the default typeface
        try {
            t.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(c, R.font.poppins_semibold));
        } catch (Exception ignored) {
        }
        return t;
    }

    /** Sets a small alert icon (or a dot when not urgent) at the start of a bold label. */
    private static void startIcon(Context c, TextView t, boolean urgent, int tint, float sizeDp) {
        Drawable d;
        if (urgent) {
            d = ContextCompat.getDrawable(c, R.drawable.ui_ic_alert);
            if (d != null) {
                // Mutate first so tinting this copy does not recolor other users of the same
                // drawable resource.
                d = d.mutate();
                d.setTint(tint);
            }
        } else {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(tint);
            d = dot;
            // A non-urgent mark is always a fixed 6dp dot, whatever size the caller passed, so the
            // Important chip shows a small dot where Urgent shows the alert icon.
            sizeDp = 6f;
        }
        if (d == null) return;
        int s = Ui12.dpi(c, sizeDp);
        // Compound drawables are drawn with the bounds already set on them, so the bounds must be
        // fixed before attaching.
        d.setBounds(0, 0, s, s);
        t.setCompoundDrawablesRelative(d, null, null, null);
        t.setCompoundDrawablePadding(Ui12.dpi(c, 4));
    }

    /**
     * Compact flag pill for a light card. Returns {@code null} when the item is
     * neither Urgent nor Important so callers can {@code if (pill != null)}.
     */
    static TextView smallPill(Context c, String level) {
        if (!isMarked(level)) return null;
        boolean u = isUrgent(level);
        TextView t = base(c, u ? "URGENT" : "IMPORTANT", 10f,
                u ? RED_INK : AMBER_INK);
        t.setLetterSpacing(0.06f);
        startIcon(c, t, u, u ? RED_INK : AMBER, 11f);
        t.setPadding(Ui12.dpi(c, 7), 0, Ui12.dpi(c, 7), 0);
        t.setBackground(Ui12.rounded(c, u ? RED_SOFT : AMBER_SOFT, 6f, 0, 0));
        t.setContentDescription(u ? "Urgent" : "Important");
        // Fixed 20dp height. These params assume a LinearLayout parent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui12.dpi(c, 20));
        lp.setMarginEnd(Ui12.dpi(c, 8));
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * A high-contrast, filled white-on-color "Urgent"/"Important" badge whose
     * corners are rounded to half of {@code heightDp}. Returns {@code null}
     * for non-marked items.
     */
    static TextView solidPill(Context c, String level, float heightDp) {
        if (!isMarked(level)) return null;
        boolean u = isUrgent(level);
        TextView t = base(c, u ? "Urgent" : "Important", 11.5f, 0xFFFFFFFF);
        // Passing true gives both levels the white alert icon here, so only the fill colour tells
        // Urgent from Important.
        startIcon(c, t, true, 0xFFFFFFFF, 13f);
        t.setPadding(Ui12.dpi(c, 10), 0, Ui12.dpi(c, 10), 0);
        // A radius of half the height gives fully round ends, e.g. heightDp 24 gives a 12dp
        // radius. No layout params are set, so the caller must size the pill to that same height.
        t.setBackground(Ui12.rounded(c, u ? RED : AMBER, heightDp / 2f, 0, 0));
        return t;
    }

    /**
     * Prominent alert strip for a high-contrast background. Returns
     * {@code null} for non-marked items.
     */
    static View banner(Context c, String level) {
        if (!isMarked(level)) return null;
        boolean u = isUrgent(level);

        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setPadding(Ui12.dpi(c, 14), Ui12.dpi(c, 12),
                Ui12.dpi(c, 14), Ui12.dpi(c, 12));
        box.setBackground(Ui12.rounded(c, u ? RED_SOFT : AMBER_SOFT, 16f,
                1, u ? RED_LINE : AMBER_LINE));

        FrameLayout badge = new FrameLayout(c);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(u ? RED : AMBER);
        badge.setBackground(circle);

        ImageView ic = new ImageView(c);
        ic.setImageResource(R.drawable.ui_ic_alert);
        ic.setColorFilter(0xFFFFFFFF);
        // The 15dp icon sits centred in a 28dp circle.
        int iv = Ui12.dpi(c, 15);
        badge.addView(ic, new FrameLayout.LayoutParams(iv, iv, Gravity.CENTER));
        int bd = Ui12.dpi(c, 28);
        box.addView(badge, new LinearLayout.LayoutParams(bd, bd));

        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = base(c, u ? "Urgent" : "Important", 13.5f,
                u ? RED_INK : AMBER_INK);
        TextView body = base(c, u
                ? "Needs immediate action. Please read and follow the instructions below."
                : "Please take note of this announcement.", 12.5f,
                u ? RED_DEEP : AMBER_DEEP);
        // Lifts the single-line limit set in base so the instruction can wrap.
        body.setMaxLines(4);
        try {
            // Replaces the semibold face from base with the regular one for body text.
            body.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(c, R.font.poppins));
        } catch (Exception ignored) {
        }
        body.setLineSpacing(Ui12.dp(c, 2), 1f);
        texts.addView(title);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = Ui12.dpi(c, 3);
        texts.addView(body, blp);
        // Zero width with weight 1 lets the text column take all the width left beside the 28dp
        // badge.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.setMarginStart(Ui12.dpi(c, 10));
        box.addView(texts, tlp);

        box.setContentDescription(u
                ? "Urgent. Needs immediate action."
                : "Important. Please take note.");
        return box;
    }
}
