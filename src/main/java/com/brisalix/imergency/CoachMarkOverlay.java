package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * A guided tour over a screen: one highlighted view at a time with a title and a text.
 * Built in code as a view over the activity's decor view; it takes every touch while it shows.
 */
public final class CoachMarkOverlay extends FrameLayout {

    public static final class Step {
        final View target;
        final String title;
        final String body;

        public Step(View target, String title, String body) {
            this.target = target;
            this.title = title;
            this.body = body;
        }
    }

    private final List<Step> steps;
    private final Runnable onFinished;
    private final RectF hole = new RectF();
    private final Path dim = new Path();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout card;
    private final TextView title;
    private final TextView body;
    private final TextView next;
    private int index = -1;
    private boolean finished;

    /** Runs the tour; {@code onFinished} runs however it ends, also when there are no steps. */
    public static void start(Activity activity, List<Step> steps, Runnable onFinished) {
        CoachMarkOverlay overlay = new CoachMarkOverlay(activity, steps, onFinished);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
        overlay.advance();
    }

    private CoachMarkOverlay(Context c, List<Step> steps, Runnable onFinished) {
        super(c);
        this.steps = steps;
        this.onFinished = onFinished;
        // Clickable and focused: touches and the Back key stay with the tour.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        dimPaint.setColor(0xB3000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(2));
        ringPaint.setColor(Color.WHITE);

        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(10));
        card.setBackground(Ui12.rounded(c, Color.WHITE, 16, 0, 0));
        title = text(c, 16f, ContextCompat.getColor(c, R.color.ui_ink));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        body = text(c, 14f, ContextCompat.getColor(c, R.color.ui_slate));
        card.addView(title);
        card.addView(body);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        TextView skip = text(c, 14f, ContextCompat.getColor(c, R.color.ui_slate));
        skip.setText("Skip");
        next = text(c, 14f, ContextCompat.getColor(c, R.color.ui_blue));
        next.setTypeface(Typeface.DEFAULT_BOLD);
        for (TextView b : new TextView[] {skip, next}) {
            b.setPadding(dp(14), dp(10), dp(14), dp(10));
            buttons.addView(b);
        }
        skip.setOnClickListener(v -> finish());
        next.setOnClickListener(v -> advance());
        card.addView(buttons);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(20);
        lp.rightMargin = dp(20);
        addView(card, lp);
    }

    private static TextView text(Context c, float sp, int color) {
        TextView t = new TextView(c);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** A target that is gone, or not on screen at all, has nothing to point at. */
    private static boolean showable(Step s) {
        return s.target != null && s.target.isShown();
    }

    /** Moves to the next step that can be shown; ends the tour after the last. */
    private void advance() {
        do {
            index++;
        } while (index < steps.size() && !showable(steps.get(index)));
        if (index >= steps.size()) {
            finish();
            return;
        }
        boolean last = true;
        for (int i = index + 1; i < steps.size(); i++) if (showable(steps.get(i))) last = false;
        Step s = steps.get(index);
        title.setText(s.title);
        body.setText(s.body);
        next.setText(last ? R.string.home_got_it : R.string.next_button);
        // Scrolls a target that sits outside the visible part of its scroller into view.
        s.target.requestRectangleOnScreen(new Rect(0, 0, s.target.getWidth(), s.target.getHeight()), true);
        post(this::place);
    }

    /** Puts the highlight around the target and the card below it, or above it when low. */
    private void place() {
        if (finished) return;
        View t = steps.get(index).target;
        int[] me = new int[2];
        int[] at = new int[2];
        getLocationInWindow(me);
        t.getLocationInWindow(at);
        float pad = dp(6);
        float left = at[0] - me[0];
        float top = at[1] - me[1];
        hole.set(left - pad, top - pad, left + t.getWidth() + pad, top + t.getHeight() + pad);
        LayoutParams lp = (LayoutParams) card.getLayoutParams();
        boolean below = hole.centerY() < getHeight() / 2f;
        lp.gravity = below ? Gravity.TOP : Gravity.BOTTOM;
        lp.topMargin = below ? Math.round(hole.bottom) + dp(12) : 0;
        lp.bottomMargin = below ? 0 : getHeight() - Math.round(hole.top) + dp(12);
        card.setLayoutParams(lp);
        invalidate();
    }

    private void finish() {
        if (finished) return;
        finished = true;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (onFinished != null) onFinished.run();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dim covers everything but the highlighted hole (even-odd fill), then the ring.
        dim.reset();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!hole.isEmpty()) dim.addRoundRect(hole, dp(12), dp(12), Path.Direction.CW);
        canvas.drawPath(dim, dimPaint);
        if (!hole.isEmpty()) canvas.drawRoundRect(hole, dp(12), dp(12), ringPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ends the tour the same way Skip does.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
