package com.brisalix.imergency;

import android.view.View;
import android.view.ViewGroup;

/**
 * Compile-time feature flags. Being constant {@code static final boolean}
 * values, branches guarded by them are removed by the compiler when false.
 */
@SuppressWarnings("ConstantConditions")
final class Features {

    /** Dev-team chat. */
    static final boolean DEV_CHAT = false;

    /** "Report a bug" settings row. */
    static final boolean REPORT_BUG = false;

    private Features() {}

    /**
     * Hides a settings row and, if the sibling directly after it is a plain
     * {@link View} (a separator line), hides that too.
     */
    static void hideRow(View row) {
        if (row == null) return;
        row.setVisibility(View.GONE);
        // A row with no ViewGroup parent is only hidden itself.
        if (!(row.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) row.getParent();
        int idx = parent.indexOfChild(row);
        if (idx >= 0 && idx + 1 < parent.getChildCount()) {
            View next = parent.getChildAt(idx + 1);
            // Requires exactly View, not a subclass, so a TextView or layout that follows (the
            // next real row) is never hidden by mistake.
            if (next.getClass() == View.class) next.setVisibility(View.GONE);
        }
    }
}
