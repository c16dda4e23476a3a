/*
 * Four-digit PIN keypad: it inflates its layout, wires ten digit keys and a backspace to a shared
 * buffer, and mirrors the buffer length into four dot views. When the fourth digit lands it calls
 * the listener. The buffer then stays full, and further digits are ignored, until backspace, reset
 * or shakeAndClear shortens it.
 */
package com.brisalix.imergency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.brisalix.imergency.R;

public class PinPadView extends LinearLayout {

    public interface OnPinEnteredListener {
        void onPinEntered(String pin);
    }

    /**
     * init fills exactly four dot slots from dot_0 to dot_3, so this value and those ids must
     * agree.
     */
    private static final int PIN_LENGTH = 4;

    private OnPinEnteredListener listener;
    private final StringBuilder buffer = new StringBuilder();
    private final View[] dots = new View[PIN_LENGTH];

    public PinPadView(Context context) {
        super(context);
        init(context);
    }

    public PinPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the inflated keys and dots become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_pin_pad, this, true);

        dots[0] = findViewById(R.id.dot_0);
        dots[1] = findViewById(R.id.dot_1);
        dots[2] = findViewById(R.id.dot_2);
        dots[3] = findViewById(R.id.dot_3);

        wireKey(R.id.key_0, "0");
        wireKey(R.id.key_1, "1");
        wireKey(R.id.key_2, "2");
        wireKey(R.id.key_3, "3");
        wireKey(R.id.key_4, "4");
        wireKey(R.id.key_5, "5");
        wireKey(R.id.key_6, "6");
        wireKey(R.id.key_7, "7");
        wireKey(R.id.key_8, "8");
        wireKey(R.id.key_9, "9");

        // No-op on an empty buffer. After a full PIN it shortens the buffer, so typing the fourth
        // digit again calls the listener a second time.
        findViewById(R.id.key_backspace).setOnClickListener(v -> {
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
                updateDots();
            }
        });
    }

    private void wireKey(int viewId, String digit) {
        findViewById(viewId).setOnClickListener(v -> {
            if (buffer.length() >= PIN_LENGTH) return;
            buffer.append(digit);
            updateDots();
            // With no listener set, a full PIN gives no callback, and setting one later does not
            // replay it.
            if (buffer.length() == PIN_LENGTH && listener != null) {
                listener.onPinEntered(buffer.toString());
            }
        });
    }

    private void updateDots() {
        for (int i = 0; i < dots.length; i++) {
            // For buffer "37", dots 0 and 1 are filled and dots 2 and 3 are empty.
            dots[i].setBackgroundResource(i < buffer.length()
                    ? R.drawable.bg_pin_dot_filled
                    : R.drawable.bg_pin_dot_empty);
        }
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.listener = listener;
    }

    /** Clears the buffer without animation. */
    public void reset() {
        buffer.setLength(0);
        updateDots();
    }

    /** Shakes the dot row and clears the buffer. */
    public void shakeAndClear() {
        // Moves up to 12 px right for 80 ms, then repeats 4 times reversing direction: five
        // passes, about 400 ms in all.
        TranslateAnimation shake = new TranslateAnimation(0, 12, 0, 0);
        shake.setDuration(80);
        shake.setRepeatCount(4);
        shake.setRepeatMode(TranslateAnimation.REVERSE);
        findViewById(R.id.layout_pin_dots).startAnimation(shake);
        // Runs at once, so the dots are already empty while the row shakes.
        reset();
    }
}
