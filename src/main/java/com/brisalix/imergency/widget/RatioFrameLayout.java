/*
 * Same 16:9 rule as the card: the width spec's size fixes an exact height unless ratioEnabled is
 * cleared.
 */
package com.brisalix.imergency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** FrameLayout that sets its height to a 16:9 ratio derived from width while enabled. */
public class RatioFrameLayout extends FrameLayout {
    /**
     * Starts true; only setRatioEnabled(false) restores plain FrameLayout measuring.
     */
    private boolean ratioEnabled = true;

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatioEnabled(boolean enabled) {
        // Unchanged value means no requestLayout.
        if (ratioEnabled == enabled) return;
        ratioEnabled = enabled;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!ratioEnabled) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Spec size is used regardless of mode, so a size of 0 gives height 0. For 720 px the
        // height is 405.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = Math.round(measuredWidth * 9f / 16f);
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
