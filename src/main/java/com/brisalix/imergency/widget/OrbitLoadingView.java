/*
 * Draws a loading spinner of three translucent circles that rotate about the view's centre. The
 * animator exists only while the view is attached to a window, and each animation frame stores the
 * angle and triggers a redraw.
 */
package com.brisalix.imergency.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class OrbitLoadingView extends View {
    /**
     * ARGB colours; the top byte 0xE6 of 0xFF makes each circle slightly translucent.
     */
    private static final int COLOR_A = 0xE60298CA;
    private static final int COLOR_B = 0xE601DAFA;
    private static final int COLOR_C = 0xE617BDBE;

    private final Paint paintA = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintB = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintC = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null while detached; startAnimating checks it so a repeated attach never starts a second
     * animator.
     */
    private ValueAnimator animator;
    private float angleDegrees = 0f;

    public OrbitLoadingView(Context context) {
        super(context);
        init();
    }

    public OrbitLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paintA.setColor(COLOR_A);
        paintB.setColor(COLOR_B);
        paintC.setColor(COLOR_C);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimating();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimating();
        super.onDetachedFromWindow();
    }

    private void startAnimating() {
        if (animator != null) {
            return;
        }
        // One full turn every 1400 ms at constant speed, repeating until cancelled.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1400L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            angleDegrees = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Nulling the field lets the next attach build a fresh animator.
     */
    private void stopAnimating() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Circles are laid out in a 64-unit box scaled to the shorter side. For a 128×200 view,
        // unit is 2 and cx is 64, cy is 100, so the first circle has radius 26 and sits at (52,
        // 92).
        float unit = Math.min(getWidth(), getHeight()) / 64f;

        // save/restore keeps the rotation from affecting anything drawn after this view.
        canvas.save();
        canvas.rotate(angleDegrees, cx, cy);
        canvas.drawCircle(cx - (6f * unit), cy - (4f * unit), 13f * unit, paintA);
        canvas.drawCircle(cx + (8f * unit), cy + (6f * unit), 12f * unit, paintB);
        canvas.drawCircle(cx - (8f * unit), cy + (10f * unit), 8f * unit, paintC);
        canvas.restore();
    }
}
