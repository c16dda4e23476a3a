/*
 * Draws a loading placeholder made of rounded blocks laid out like a chosen screen shape and
 * repeated a number of times, with a bright band sweeping across them. The shape and count come
 * from XML attributes, from setShape or from the static fill helper, and each of these rebuilds
 * every child through build(). Small helpers stack blocks into bars, two-line text columns, cards
 * and icon rows. While the view is attached and shown, an endless animator moves sweepAt from 0 to
 * 1 and invalidates, and dispatchDraw paints a gradient over only the block pixels by using an
 * offscreen layer.
 */
package com.brisalix.imergency;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class SkeletonView extends LinearLayout {

    /**
     * These are shape ids. Any value without its own case in build(), including DETAIL, goes to
     * the default branch, which draws the detail layout.
     */
    public static final int ROWS = 0;
    public static final int THREADS = 1;
    public static final int MESSAGES = 2;
    public static final int HCARDS = 3;
    public static final int CHIPS = 4;
    public static final int FEED = 5;
    public static final int SETTINGS = 6;
    public static final int FORM = 7;
    public static final int NOTIF = 10;
    public static final int DETAIL = 8;
    public static final int COMMENTS = 9;


    /**
     * Fill color shared by every placeholder block; the sweep brightens it only where it passes.
     */
    private static final int BLOCK = Color.parseColor("#E6ECF5");

    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator sweep;
    /**
     * Animation progress from 0 to 1, which dispatchDraw reads to place the gleam.
     */
    private float sweepAt = 0f;

    private int shape = ROWS;
    private int count = 3;


    public SkeletonView(Context context) {
        this(context, null);
    }

    public SkeletonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the ViewGroup default of skipping its own drawing.
        setWillNotDraw(false);

        //drawn ON TOP of the block children and only where they are, so it reads as one shimmer over all of them
        sweepPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        if (attrs != null) {
            //shape and count can come from the XML attributes
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SkeletonView);
            shape = ta.getInt(R.styleable.SkeletonView_skShape, ROWS);
            // Without skCount the count follows the shape, e.g. THREADS gives 7. A count of zero
            // or less read here is kept, so repeated items are skipped, whereas setShape swaps
            // such a count for the default.
            count = ta.getInt(R.styleable.SkeletonView_skCount, defaultCount(shape));
            ta.recycle();
        } else {
            // A view built in code starts as ROWS with 3 items until setShape or fill changes it.
            count = defaultCount(shape);
        }

        //so screen readers dont read each bar, just say something is loading
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("Loading");

        build();
    }

    //replaces the container's content with a skeleton of the given shape
    public static SkeletonView fill(ViewGroup parent, int shape, int count) {
        // Every existing child of the container is removed first, so the skeleton becomes its only
        // content until the caller replaces it.
        parent.removeAllViews();
        SkeletonView skeleton = new SkeletonView(parent.getContext());
        skeleton.setShape(shape, count);

        // HCARDS and CHIPS place their items side by side at fixed widths, so they wrap their
        // content; every other shape fills the parent's width.
        boolean horizontal = (shape == HCARDS || shape == CHIPS);
        int width = horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        parent.addView(skeleton, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return skeleton;
    }


    public void setShape(int newShape, int newCount) {
        shape = newShape;
        // A count of zero or less means the shape's default, e.g. setShape(FORM, 0) builds 5
        // fields.
        count = newCount > 0 ? newCount : defaultCount(newShape);
        build();
    }


    private static int defaultCount(int shape) {
        //how many times each shape is repeated when no count is given
        switch (shape) {
            case FEED:     return 3;
            case THREADS:  return 7;
            case MESSAGES: return 6;
            case HCARDS:   return 2;
            case FORM:     return 5;
            case DETAIL:   return 1;
            case CHIPS:    return 3;
            case NOTIF:    return 4;
            // ROWS, SETTINGS and any unknown id get 3. The value 1 for DETAIL is never used,
            // because build always draws a single detail layout.
            default:       return 3;
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Width and height are already in pixels (callers pass dp() results, or -1 for MATCH_PARENT),
     * while the corner radius is given in dp.
     */
    private View block(int width, int height, float cornerDp) {
        View view = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(BLOCK);
        shape.setCornerRadius(dp(cornerDp));
        view.setBackground(shape);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return view;
    }

    private View bar(float fraction, int height) {
        //one text-like bar: a block taking the given fraction of the width, the rest is an empty spacer
        View fill = block(0, dp(height), height / 2f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(height));
        params.weight = fraction;

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.addView(fill, params);
        View rest = new View(getContext());
        LinearLayout.LayoutParams restParams = new LinearLayout.LayoutParams(0, 1);
        // The two weights add up to 1, so the block spans exactly the given fraction of the row,
        // e.g. 0.62 leaves 38% empty. The spacer is only 1px tall.
        restParams.weight = 1f - fraction;
        row.addView(rest, restParams);
        return row;
    }


    //two stacked bars: a taller first one and a thinner second one, gapDp apart
    private LinearLayout lines(float first, float second, int gapDp) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.addView(bar(first, 12));
        View last = bar(second, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(gapDp);
        column.addView(last, params);
        return column;
    }

    /**
     * Padding and corner radius are in dp; the panel gets the surface color with a 1dp border in
     * the line color.
     */
    private LinearLayout card(int padHDp, int padVDp, float cornerDp) {
        LinearLayout panel = new LinearLayout(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ContextCompat.getColor(getContext(), R.color.ui_surface));
        shape.setCornerRadius(dp(cornerDp));
        shape.setStroke(dp(1), ContextCompat.getColor(getContext(), R.color.ui_line));
        panel.setBackground(shape);
        panel.setPadding(dp(padHDp), dp(padVDp), dp(padHDp), dp(padVDp));
        return panel;
    }

    private LinearLayout iconRow(int iconSizeDp, float iconCornerDp,
                                 boolean withCard, float lead, float tail) {
        // With withCard the row sits inside a card with 14dp/12dp padding and an 18dp corner;
        // otherwise it is a bare row.
        LinearLayout row = withCard ? card(14, 12, 18) : new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(block(dp(iconSizeDp), dp(iconSizeDp), iconCornerDp));
        LinearLayout text = lines(lead, tail, 8);
        // Zero width with weight 1 lets the text column take all the width left after the square
        // icon and the 12dp gap.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dp(12);
        row.addView(text, textParams);
        return row;
    }

    //adds a full-width child with a top margin, keeping any fixed height from its params
    private void add(View child, int topMarginDp) {
        ViewGroup.LayoutParams existing = child.getLayoutParams();
        // Positive fixed heights are kept, e.g. a block made with dp(50) stays 50dp tall. Negative
        // MATCH_PARENT or WRAP_CONTENT heights, or missing params, become WRAP_CONTENT, and the
        // width is always forced to MATCH_PARENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (existing != null && existing.height > 0)
                        ? existing.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        addView(child, params);
    }

    private void build() {
        // Clearing the previous children means each call shows only the current shape.
        removeAllViews();

        //the varying weight for first and second bars so lines dont look identical which is a giveaway for skeletons
        float[] lead = {0.62f, 0.48f, 0.70f, 0.55f, 0.66f, 0.50f, 0.60f};
        // Each table holds seven widths read with i % 7, so the eighth item reuses the first
        // item's widths.
        float[] tail = {0.40f, 0.32f, 0.45f, 0.36f, 0.42f, 0.30f, 0.38f};

        switch (shape) {

            case ROWS: {
                setOrientation(VERTICAL);
                for (int i = 0; i < count; i++) {
                    // Only the first item has no top margin, so the items end up 10dp apart.
                    LinearLayout row = iconRow(40, 12, true, lead[i % 7], tail[i % 7]);
                    add(row, i == 0 ? 0 : 10);
                }
                break;
            }

            case FEED: {
                setOrientation(VERTICAL);
                setPadding(dp(20), dp(12), dp(20), 0);
                for (int i = 0; i < count; i++) {
                    LinearLayout panel = card(0, 0, 20);
                    panel.setOrientation(VERTICAL);
                    panel.addView(block(-1, dp(150), 0));
                    // Adding 0.15 keeps the widest lead at 0.85, so the spacer weight in bar()
                    // stays positive.
                    LinearLayout labels = lines(lead[i % 7] + 0.15f, tail[i % 7], 8);
                    labels.setPadding(dp(16), dp(14), dp(16), dp(16));
                    panel.addView(labels);
                    add(panel, i == 0 ? 0 : 14);
                }
                break;
            }

            case THREADS: {
                setOrientation(VERTICAL);
                for (int i = 0; i < count; i++) {
                    // The lead shrinks to 80% of its table value, e.g. 0.62 becomes about 0.50,
                    // and the second line is fixed at 0.8.
                    LinearLayout row = iconRow(48, 24, false,
                            lead[i % 7] * 0.8f, 0.8f);
                    row.setPadding(dp(20), dp(12), dp(20), dp(12));
                    add(row, 0);
                }
                break;
            }

            case MESSAGES: {
                setOrientation(VERTICAL);
                setPadding(dp(16), dp(16), dp(16), dp(16));
                int[] widths = {200, 150, 230, 120, 180, 210};
                for (int i = 0; i < count; i++) {
                    // With i % 3 == 1, items 1 and 4 align to the end and the others align to the
                    // start.
                    boolean mine = (i % 3 == 1);
                    FrameLayout wrap = new FrameLayout(getContext());
                    View bubble = block(dp(widths[i % 6]), dp(i % 2 == 0 ? 54 : 40), 18);
                    // These FrameLayout params replace the LinearLayout params that block() set,
                    // so the size is given again here; heights alternate between 54dp and 40dp by
                    // parity.
                    FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(
                            dp(widths[i % 6]), dp(i % 2 == 0 ? 54 : 40));
                    bubbleParams.gravity = mine ? Gravity.END : Gravity.START;
                    wrap.addView(bubble, bubbleParams);
                    add(wrap, i == 0 ? 0 : 12);
                }
                break;
            }

            case HCARDS: {
                setOrientation(HORIZONTAL);
                for (int i = 0; i < count; i++) {
                    LinearLayout panel = card(0, 0, 20);
                    panel.setOrientation(VERTICAL);
                    View photo = block(-1, dp(120), 0);
                    panel.addView(photo);
                    LinearLayout labels = lines(0.80f, 0.45f, 8);
                    labels.setPadding(dp(14), dp(12), dp(14), dp(14));
                    panel.addView(labels);

                    // Added with addView rather than add() so each card keeps its fixed 232dp
                    // width; -2 is a WRAP_CONTENT height.
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(232), -2);
                    cardParams.rightMargin = dp(12);
                    addView(panel, cardParams);
                }
                break;
            }

            case CHIPS: {
                setOrientation(HORIZONTAL);
                for (int i = 0; i < count; i++) {
                    // The second chip is 132dp wide and the others 112dp; a 23dp radius on a 46dp
                    // height gives round ends.
                    View chip = block(dp(i == 1 ? 132 : 112), dp(46), 23);
                    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                            dp(i == 1 ? 132 : 112), dp(46));
                    chipParams.rightMargin = dp(10);
                    chipParams.topMargin = dp(6);
                    addView(chip, chipParams);
                }
                break;
            }

            case SETTINGS: {
                setOrientation(VERTICAL);
                setGravity(Gravity.CENTER_HORIZONTAL);

                //identity block, generates in the center, no card
                LinearLayout ident = new LinearLayout(getContext());
                ident.setOrientation(VERTICAL);
                ident.setGravity(Gravity.CENTER_HORIZONTAL);
                ident.addView(block(dp(150), dp(18), 9));
                View sub = block(dp(190), dp(12), 6);
                LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(dp(190), dp(12));
                subParams.topMargin = dp(12);
                ident.addView(sub, subParams);
                addView(ident, new LinearLayout.LayoutParams(-1, -2));

                //one card with the rows inside
                LinearLayout card = card(16, 4, 20);
                card.setOrientation(VERTICAL);
                // All count rows go inside this one card instead of one card each.
                for (int i = 0; i < count; i++) {
                    LinearLayout row = iconRow(40, 12, false, 0.45f, 0.7f);
                    row.setPadding(0, dp(14), 0, dp(14));
                    card.addView(row, new LinearLayout.LayoutParams(-1, -2));
                }
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                cardParams.topMargin = dp(30);
                cardParams.leftMargin = dp(20);
                cardParams.rightMargin = dp(20);
                addView(card, cardParams);
                break;
            }

            case FORM: {
                setOrientation(VERTICAL);
                setPadding(dp(20), dp(8), dp(20), 0);
                // Each item is a short caption bar with a 50dp field block 8dp below it, and
                // consecutive items are 20dp apart.
                for (int i = 0; i < count; i++) {
                    View caption = bar(0.30f, 10);
                    add(caption, i == 0 ? 0 : 20);
                    View field = block(-1, dp(50), 14);
                    add(field, 8);
                }
                break;
            }

            case COMMENTS: {
                setOrientation(VERTICAL);
                for (int i = 0; i < count; i++) {
                    LinearLayout row = iconRow(32, 16, false, lead[i % 7] * 0.6f, 0.85f);
                    add(row, i == 0 ? 0 : 16);
                }
                break;
            }

            case NOTIF: {
                setOrientation(VERTICAL);
                for (int i = 0; i < count; i++) {
                    LinearLayout row = iconRow(36, 11, false, lead[i % 7], 0.85f);
                    //notifs become white panels with content
                    GradientDrawable fill = new GradientDrawable();
                    fill.setColor(Color.WHITE);
                    fill.setCornerRadius(dp(14));
                    row.setBackground(fill);
                    row.setPadding(dp(12), dp(10), dp(12), dp(10));
                    add(row, 8);
                }
                break;
            }

            // Shape 8 and any id without its own case land here. Count is ignored, and the layout
            // is always one hero, two bars and a card holding four bars.
            default: { //detail
                setOrientation(VERTICAL);
                setPadding(dp(20), dp(8), dp(20), 0);
                add(block(-1, dp(200), 20), 0); //the hero
                add(bar(0.70f, 18), 18);
                add(bar(0.45f, 11), 10);
                LinearLayout meta = card(16, 14, 18);
                meta.setOrientation(VERTICAL);
                for (int i = 0; i < 4; i++) {
                    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
                    barParams.topMargin = (i == 0) ? 0 : dp(12);
                    // Uses the first four leads plus 0.2, e.g. 0.62 becomes 0.82.
                    meta.addView(bar(lead[i] + 0.2f, 10), barParams);
                }
                add(meta, 20);
                break;
            }
        }
    }

    //children are drawn into an offscreen layer first, so the SRC_ATOP sweep only lands on the drawn blocks
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // With no area there is nothing to sweep, so the children are drawn normally without a
        // layer.
        if (width == 0 || height == 0) {
            super.dispatchDraw(canvas);
            return;
        }

        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.dispatchDraw(canvas); 

        // E.g. a 1000px width at density 2: 0.45 × 1000 = 450, which is more than 160dp = 320px,
        // so the gleam is 450px.
        float gleam = Math.max(width * 0.45f, dp(160)); //half width of the gleam
        // The center runs from -gleam to width + gleam, so the band starts fully off the left edge
        // and leaves fully off the right. With a gleam of 450 and a width of 1000, sweepAt 0.5
        // gives 500, the middle.
        float center = -gleam + (width + 2f * gleam) * sweepAt;
        // The gradient goes from transparent to translucent white and back across 2 × gleam. CLAMP
        // keeps everything outside the band transparent, and a new shader is created every frame.
        sweepPaint.setShader(new LinearGradient(center - gleam, 0, center + gleam, 0,
                new int[] {0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF},
                new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, sweepPaint);

        // Restoring composites the layer, with the blocks and the gleam, back onto the canvas.
        canvas.restoreToCount(layer);
    }

    private void startSweep() {
        if (sweep != null) return; //keep going rather than starting a second ValueAnimator
        sweep = ValueAnimator.ofFloat(0f, 1f);
        // One left-to-right pass takes 1200 ms at constant speed and repeats until cancelled.
        sweep.setDuration(1200);
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        sweep.setInterpolator(new LinearInterpolator());
        sweep.addUpdateListener(a -> {
            sweepAt = (float) a.getAnimatedValue();
            // Each frame stores the progress and redraws, which runs dispatchDraw with the new
            // position.
            invalidate();
        });
        sweep.start();
    }

    private void stopSweep() {
        if (sweep != null) {
            sweep.cancel();
            // Setting it to null lets the next startSweep create a fresh animator, which starts
            // again from 0.
            sweep = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //only animate when actually shown, so unused skeletons cost nothing
        if (isShown()) startSweep();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the endless animator from invalidating a view that is no
        // longer on screen.
        stopSweep();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Before attachment nothing starts here; onAttachedToWindow checks visibility at that
        // point instead.
        if (!isAttachedToWindow()) return;
        // isShown is false if this view or any ancestor is not visible, so hiding a parent also
        // stops the sweep.
        if (isShown()) startSweep();
        else stopSweep();
    }
}
