package com.brisalix.imergency;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Small, general UI-effect helpers for the whole app.
 */
public final class Ui12 {

    /** Step animation duration in milliseconds. */
    public static final long STEP_MS = 220L;

    /** Cross-fades ViewPager2 pages in place with a small 24dp slide. */
    public static final ViewPager2.PageTransformer STEP_PAGE_TRANSFORMER = (page, position) -> {
        float w = page.getWidth();
        float abs = Math.abs(position);
        // Pages a full step or more away are hidden and reset, so off-screen pages never show
        // through the fade.
        if (abs >= 1f) {
            page.setAlpha(0f);
            page.setTranslationX(0f);
            return;
        }
        page.setAlpha(1f - abs);
        // Subtracting position * width cancels the pager's own scroll so the page stays in place,
        // and the 24dp term adds a small slide. For example, at density 3 (24dp = 72px) and
        // position 0.5, the page sits 36px right of centre at half alpha.
        page.setTranslationX(-position * w + dp(page.getContext(), 24f) * position);
    };

    /** Light haptic tick for smaller taps. */
    public static void tick(View v) {
        if (v != null) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Stronger confirmation haptic for primary (call-to-action) buttons. */
    public static void confirm(View v) {
        if (v != null) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }


    private Ui12() { }

    /**
     * Resets any leftover transform on the page that just became selected.
     *
     * @param root    root of the page that just became selected
     * @param forward true for Next, false for Back
     */
    public static void stepIn(View root, boolean forward) {
        if (root == null) return;
        // Cancel any running animation first, or it could overwrite the alpha and translation
        // reset below.
        root.animate().cancel();
        root.setAlpha(1f);
        root.setTranslationX(0f);
    }




    /** Subtle press-scale effect. The owning button still handles clicks. */
    public static void pressable(View v) {
        if (v == null) return;
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(110)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                    break;
                // Cancel also restores full scale, so an aborted gesture never leaves the button
                // shrunk.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(160)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                    break;
                default: break;
            }
            // Returning false leaves the event to the view, so clicks and ripples still work.
            return false;
        });
    }

    /* -------------------------- status color -------------------------- */

    /** Status color for a status string. */
    public static int statusColor(Context c, String status) {
        String s = status == null ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
        final int res;
        // The first matching prefix wins. Null, empty or unknown statuses fall through to the
        // active color.
        if      (s.startsWith("pend") || s.startsWith("new") || s.startsWith("submit")) res = R.color.ui_status_pending;
        else if (s.startsWith("resol") || s.startsWith("done") || s.startsWith("complet")) res = R.color.ui_status_resolved;
        else if (s.startsWith("clos") || s.startsWith("cancel") || s.startsWith("reject")
                || s.startsWith("archiv") || s.startsWith("dismiss")) res = R.color.ui_status_closed;
        else res = R.color.ui_status_active;
        return ContextCompat.getColor(c, res);
    }

    /** Colors a small status dot view. */
    public static void tintDot(View dot, int color) {
        if (dot != null) dot.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /* -------------------------- reusable drawables -------------------------- */

    /** Rounded rectangle fill, with a stroke when {@code strokeWidthDp} is positive. */
    public static GradientDrawable rounded(Context c, int fill, float radiusDp,
                                                  int strokeWidthDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        if (strokeWidthDp > 0) {
            // The stroke width is rounded to whole pixels because setStroke takes an int.
            g.setStroke(Math.round(dp(c, strokeWidthDp)), strokeColor);
        }
        return g;
    }

    /**
     * dp-to-pixel scale. For example, 24dp at density 2.75 gives 66px.
     */
    public static float dp(Context c, float v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    public static int dpi(Context c, float v) {
        return Math.round(dp(c, v));
    }
}
