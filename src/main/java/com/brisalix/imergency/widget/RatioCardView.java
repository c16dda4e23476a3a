/*
 * Forces height from the width spec's size while ratioEnabled is set; otherwise it measures like a
 * normal card.
 */
package com.brisalix.imergency.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.card.MaterialCardView;

/** Material card that sets its height to a 16:9 ratio derived from width while enabled. */
public class RatioCardView extends MaterialCardView {
    /**
     * True by default, so the ratio applies until a caller turns it off.
     */
    private boolean ratioEnabled = true;

    public RatioCardView(Context context) {
        super(context);
    }

    public RatioCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatioEnabled(boolean enabled) {
        // Skips a needless relayout when the value is unchanged.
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
        // Takes the spec size whatever its mode. For 1080 px the height is 607.5, rounded to 608.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = Math.round(measuredWidth * 9f / 16f);
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
