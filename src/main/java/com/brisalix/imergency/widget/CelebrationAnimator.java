package com.brisalix.imergency.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a small celebration animation: the icon springs in with an
 * overshoot (scale + fade), then each given follow-up view fades up after it.
 */
public final class CelebrationAnimator {

    private CelebrationAnimator() {
    }

    /**
     * Animates {@code icon} in (spring scale-up + fade), followed by
     * {@code followUps} fading/rising into place. This method sets the
     * initial state of all views itself.
     */
    public static void play(ImageView icon, View... followUps) {
        // Initial state
        icon.setScaleX(0.3f);
        icon.setScaleY(0.3f);
        icon.setAlpha(0f);

        // The icon grows from 0.3 to full size while fading in, over 500 ms.
        AnimatorSet iconSet = new AnimatorSet();
        iconSet.playTogether(
                ObjectAnimator.ofFloat(icon, View.SCALE_X, 0.3f, 1f),
                ObjectAnimator.ofFloat(icon, View.SCALE_Y, 0.3f, 1f),
                ObjectAnimator.ofFloat(icon, View.ALPHA, 0f, 1f));
        iconSet.setDuration(500);
        // Tension 2 makes the scale pass 1 briefly before settling, which gives the spring look.
        iconSet.setInterpolator(new OvershootInterpolator(2f));

        AnimatorSet all = new AnimatorSet();
        if (followUps.length > 0) {
            List<Animator> textAnims = new ArrayList<>();
            for (View v : followUps) {
                // Follow-ups start invisible and 20 px low, matching their animators' start values
                // so nothing jumps on start.
                v.setAlpha(0f);
                v.setTranslationY(20f);
                textAnims.add(ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f));
                textAnims.add(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 20f, 0f));
            }
            AnimatorSet textSet = new AnimatorSet();
            textSet.playTogether(textAnims);
            textSet.setDuration(350);
            // Follow-ups run from 250 ms to 600 ms, overlapping the end of the 500 ms icon spring.
            textSet.setStartDelay(250);
            all.playTogether(iconSet, textSet);
        } else {
            all.play(iconSet);
        }
        all.start();
    }
}
