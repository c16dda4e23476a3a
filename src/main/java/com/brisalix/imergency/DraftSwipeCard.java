/*
 * Lets the user drag this card to the left, between translation 0 and -revealPx, and snaps it open
 * or shut on release. onInterceptTouchEvent records where the touch went down and takes over the
 * gesture once a mostly horizontal move passes the touch slop; onTouchEvent then moves the card
 * and picks its final position. Both handlers share downX, downY, startTx and dragging. Every
 * translation change, whether from a drag or from the 180 ms slide animation, is reported through
 * Listener.onSlide; revealPx starts at 0, which keeps the card from moving until setRevealPx sets
 * it.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that slides horizontally. Swiping it left reveals up to
 * {@code revealPx} of whatever sits behind it; a tap while open closes it.
 */
public class DraftSwipeCard extends LinearLayout {

    public interface Listener {
        void onSlide(DraftSwipeCard card, float translationX);
        void onOpened(DraftSwipeCard card);
    }

    private float downX, downY, startTx;
    private boolean dragging;
    private final int slop;
    private int revealPx;
    private Listener listener;

    public DraftSwipeCard(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRevealPx(int px) { this.revealPx = px; }
    public void setListener(Listener l) { this.listener = l; }

    /**
     * The +1 px tolerance counts the card as open when it rests within a pixel of -revealPx; with
     * revealPx 120, any translation at or below -119 is open.
     */
    public boolean isOpen() { return getTranslationX() <= -revealPx + 1; }

    public void open() {
        slideTo(-revealPx);
        if (listener != null) listener.onOpened(this);
    }

    public void close() { slideTo(0); }

    private void slideTo(float tx) {
        animate().translationX(tx).setDuration(180)
                .setUpdateListener(a -> { if (listener != null) listener.onSlide(this, getTranslationX()); })
                .start();
    }

    @Override
    public void setTranslationX(float tx) {
        super.setTranslationX(tx);
        if (listener != null) listener.onSlide(this, tx);
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getRawX() - downX;
        float dy = ev.getRawY() - downY;
        // A move becomes a drag only when its horizontal distance exceeds the slop and is more
        // than 1.2 times the vertical distance, so mostly vertical scrolls are left to the parent.
        return Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f;
    }

    private void beginDrag() {
        dragging = true;
        // Keep ancestors (e.g. a scrolling container) from stealing the gesture.
        ViewParent p = getParent();
        while (p != null) { p.requestDisallowInterceptTouchEvent(true); p = p.getParent(); }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX(); downY = ev.getRawY();
                startTx = getTranslationX();
                dragging = false;
                // Stopping a running slide here makes startTx the position the card actually has
                // when the new gesture begins.
                animate().cancel();
                return isOpen(); // when open, taps go to us so we can close/handle
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsDrag(ev)) { beginDrag(); return true; }
                return dragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX(); downY = ev.getRawY();
                startTx = getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsDrag(ev)) beginDrag();
                if (dragging) {
                    float tx = startTx + (ev.getRawX() - downX);
                    // Clamps between -revealPx and 0: with revealPx 120, startTx 0 and a 200 px
                    // drag to the left, tx -200 becomes -120, and any rightward drag from closed
                    // stays at 0.
                    tx = Math.max(-revealPx, Math.min(0, tx));
                    setTranslationX(tx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Release past the halfway point snaps open: with revealPx 120, a release at
                    // -70 is below -60 and opens, while one at -50 closes.
                    if (getTranslationX() < -revealPx / 2f) open(); else close();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap without a drag closes an open card instead of clicking it, and clicks
                    // it only when it is closed.
                    if (isOpen()) close(); else performClick();
                }
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
