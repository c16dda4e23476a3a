package com.brisalix.imergency;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.view.WindowCompat;

/**
 * Custom Application class — the hook point for anything that must run
 * before every Activity's onCreate() in the process.
 *
 * Installs {@link CrashReporter}, which catches uncaught exceptions app-wide,
 * and registers process-wide activity lifecycle callbacks that enforce the
 * app lock after a return from the background, keep light status bar icons,
 * and open MaintenanceActivity on resumed screens while maintenance blocks
 * the app.
 */
public class ImergencyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * True whenever any activity in this process is visible to the user
     * (started and not yet stopped). Volatile because it may be read from
     * other threads while writes only happen on the main thread via the
     * lifecycle callbacks below.
     */
    private static volatile boolean sInForeground = false;

    /** Number of activities in this process that are currently started. */
    private int startedActivityCount = 0;

    /**
     * Set when the currently-stopping activity is undergoing a configuration
     * change (rotation, etc.) rather than truly going away — checked in
     * onActivityStopped to decide whether this counts as backgrounding.
     */
    private boolean isChangingConfigurations = false;

    /**
     * True when the next non-exempt activity to start should run the lock
     * check, i.e. after the process went fully to the background. Starts
     * true so a fresh process start is checked as well.
     */
    private boolean lockCheckPending = true;

    /**
     * SystemClock.elapsedRealtime() of the moment the app last went to the
     * background, or 0 if not known. Consulted when {@link #lockCheckPending}
     * runs on the next visible activity.
     *
     * elapsedRealtime() (not currentTimeMillis) so a user changing the
     * wall clock can't manipulate this.
     */
    private long backgroundedAt = 0;

    /**
     * How long the app may stay in the background before the session unlock
     * is dropped and the lock screen is required again.
     */
    private static final long LOCK_GRACE_MS = 8_000L;

    /** True while any activity of this app is started. */
    public static boolean isInForeground() {
        return sInForeground;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before ContentProviders and onCreate() run, so
        // crashes during early startup are captured too.
        CrashReporter.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here, not per-Activity — this fires for every screen in
        // the process, so nothing that gets added later needs to opt in.
        registerActivityLifecycleCallbacks(this);

        // Send any crash log left on disk from a previous run, in the background.
        CrashReporter.sendPendingInBackground(this);
    }

    /** Screens the session lock is never enforced on, by type. */
    private boolean isExempt(Activity activity) {
        return activity instanceof AppLockActivity
                || activity instanceof ForgotAppLockActivity
                || activity instanceof SplashActivity
                || activity instanceof IntroActivity
                || activity instanceof LoginActivity
                || activity instanceof CreateAccountActivity
                // Ringing / in-call screens must not be held back by the lock screen.
                || activity instanceof IncomingCallActivity
                || activity instanceof CallActivity
                || activity instanceof CrashActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        keepLightStatusBar(activity);
        // Counts every start, exempt screens included, so the matching decrement in
        // onActivityStopped keeps the total balanced.
        startedActivityCount++;
        sInForeground = true;

        // Exempt screens leave the check pending. If the app returns on an exempt screen, the
        // check runs on the first non-exempt screen after it, measured from backgroundedAt.
        if (lockCheckPending && !isExempt(activity)) {
            // Run the check only once per return from the background.
            lockCheckPending = false;
            // 0 means no background time was recorded, as on a fresh process. lockSession() is
            // skipped here, but the enabled/unlocked check below still runs.
            if (backgroundedAt != 0) {
                long backgroundedFor = SystemClock.elapsedRealtime() - backgroundedAt;
                // Inclusive: backgrounded for 8,000 ms locks, 7,999 ms does not.
                if (backgroundedFor >= LOCK_GRACE_MS) {
                    AppLockManager.lockSession();
                }
            }
            // Cleared so a later start in the same foreground period can't reuse a stale
            // timestamp.
            backgroundedAt = 0;

            // Show the lock screen on top if the lock is on and not yet unlocked.
            if (AppLockManager.isEnabled(activity)
                    && !AppLockManager.isUnlockedThisSession()) {
                Intent lockIntent = new Intent(activity, AppLockActivity.class);
                lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(lockIntent);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A rotation stops the old instance before the new one starts, so the count can briefly
        // hit 0. The flag keeps that from being treated as going to the background.
        isChangingConfigurations = activity.isChangingConfigurations();
        startedActivityCount--;
        if (startedActivityCount == 0 && !isChangingConfigurations) {
            sInForeground = false;
            // Record when we actually left (see backgroundedAt) — the check
            // it feeds runs lazily on the next visible activity, not here.
            backgroundedAt = SystemClock.elapsedRealtime();
            lockCheckPending = true;
        }
    }

    /**
     * Re-applies the light status bar appearance for activities whose theme
     * sets android:windowLightStatusBar.
     */
    private static void keepLightStatusBar(Activity activity) {
        // No window means there is no status bar to style.
        if (activity.getWindow() == null) return;
        boolean lightStatusBar = false;
        // Reads the attribute from the activity's own theme. The TypedArray is recycled in finally
        // even if the read throws.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowLightStatusBar});
        try {
            lightStatusBar = ta.getBoolean(0, false);
        } finally {
            ta.recycle();
        }
        if (!lightStatusBar) return;
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Checked on every resume, not just start, so a screen returning to the front while
        // maintenance is active is redirected again.
        if (MaintenanceActivity.blocks() && !MaintenanceActivity.allowedDuring(activity)) {
            MaintenanceActivity.open(activity);
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
