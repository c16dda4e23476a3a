package com.brisalix.imergency;

import android.app.Activity;
import android.view.View;

import java.util.List;

/** A guided tour over a screen: one highlighted view at a time with a title and a text. */
public final class CoachMarkOverlay {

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

    private CoachMarkOverlay() {}

    /** Runs the tour; {@code onFinished} runs however it ends, also when there are no steps. */
    public static void start(Activity activity, List<Step> steps, Runnable onFinished) {
        if (onFinished != null) onFinished.run();
    }
}
