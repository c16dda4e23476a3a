package com.brisalix.imergency;

import android.graphics.Bitmap;
import android.view.animation.PathInterpolator;

/**
 * Shared timing, interpolator and logo snapshot for the hero-logo transition
 * between screens, so every activity taking part uses the same values.
 */
final class HeroLogoTransition {
    // Durations of the logo's travel and of the content reveal, in ms.
    static final long TRAVEL_DURATION_MS = 550;
    /**
     * Both values are shared by every activity taking part so the two sides of the transition stay
     * in step.
     */
    static final long CONTENT_REVEAL_MS = 260;

    // Bitmap of the logo handed from the outgoing activity to the incoming one.
    private static Bitmap pendingSnapshot;

    private HeroLogoTransition() {}

    static void setSnapshot(Bitmap bitmap) {
        // Only one snapshot is held; a second call replaces the first. The bitmap stays referenced
        // until it is taken.
        pendingSnapshot = bitmap;
    }

    /**
     * Consumed (cleared) on read, so a stale snapshot from some earlier
     * navigation can never leak into a later, unrelated transition.
     */
    static Bitmap takeSnapshot() {
        // Returns null when nothing was set or it was already taken, so callers must handle null.
        Bitmap b = pendingSnapshot;
        pendingSnapshot = null;
        return b;
    }

    // Material-style ease-in-out (0.4, 0, 0.2, 1) curve.
    static PathInterpolator easeInOut() {
        return new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    }
}
