package com.brisalix.imergency;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared source of location fixes.
 *
 * The provider family is chosen once at construction from whether Google Play Services is
 * available: the fused Google Play client (FusedLocationProviderClient) when it is, otherwise
 * the plain-Android LocationManager path in startManager().
 */
public final class CaptureLocationTracker {

    public interface Listener { void onBestFix(Location l); }

    private static final long UPDATE_INTERVAL_MS = 2_000;
    /** Oldest cached fix the fused request may deliver. */
    private static final long MAX_CACHED_FIX_AGE_MS = 30_000;
    /** When a shutter fix exists, only a notably better (lower accuracy number) fix may replace
     *  it as the refined fix — avoids jitter yet still updates when accuracy genuinely
     *  improves. e.g. 25 → 22 replaces, 25 → 23 doesn't. */
    private static final float MIN_IMPROVEMENT_M = 3f;
    /** Fixes older than this are ignored entirely. */
    public static final long MAX_SHUTTER_FIX_AGE_MS = 60_000;
    /** After the shutter, refine is frozen after this much elapsed window. */
    public static final long REFINE_WINDOW_MS = 80_000;
    /** How long the fused provider may stay silent before the manager providers are started. */
    private static final long FUSED_FALLBACK_MS = 5_000;

    private static CaptureLocationTracker sInstance;

    public static synchronized CaptureLocationTracker get(Context c) {
        if (sInstance == null) sInstance = new CaptureLocationTracker(c);
        return sInstance;
    }

    private final Context appContext;
    private final LocationManager locationManager;
    /** True when Google Play Services are available — selects the Fused implementation. */
    private final boolean playServices;

    // Google Play (Fused) implementation — FusedLocationProviderClient. This is the primary
    // path; it fails safely to the Android LocationManager fallback if the client/listener
    // rejects or reports a failure (e.g. the provider plumbing is unavailable).
    private FusedLocationProviderClient fused;
    private final LocationCallback fusedCallback = new LocationCallback() {
        @Override public void onLocationResult(LocationResult result) {
            // One result can carry several locations. Each passes through onFix in delivery order.
            for (Location l : result.getLocations()) onFix(l);
        }
    };
    /** Set while fused.requestLocationUpdates() is accepted (it reports rejection async). */
    private boolean fusedActive, managerActive;

    private boolean running;

    private final List<Listener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** If fused calls succeeded but nothing arrived (common on non-GMS devices, where the request
     *  "succeeds" silently), fall back to manager providers. */
    private final Runnable fusedWatchdog = new Runnable() {
        @Override public void run() {
            // Only fires while running with no fix yet beyond the shutter fix; if the manager
            // providers are already on, it does nothing.
            if (running && (best == null || best == shutterFix) && !managerActive) startManager();
        }
    };

    /** The best fix seen so far (the refine candidate when a shutter fix exists). */
    private Location best;
    /** The fix attached at shutter. Null until markShutter(). */
    private Location shutterFix;
    /** Elapsed-realtime ms of the shutter fix; bounds the refine window. */
    private long shutterElapsedMs;

    private final Runnable windowEnd = new Runnable() { @Override public void run() { stop(); } };

    private CaptureLocationTracker(Context context) {
        // Holding the application context keeps the process-wide singleton from retaining an
        // Activity.
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // Select the provider family once: Google Play (Fused) when GMS is available,
        // otherwise the plain-Android LocationManager fallback.
        boolean gms = false;
        try {
            gms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
                    == ConnectionResult.SUCCESS;
        } catch (RuntimeException ignored) { gms = false; }
        playServices = gms;
        if (playServices) fused = LocationServices.getFusedLocationProviderClient(appContext);
    }

    /** True when this tracker selected the Google Play (Fused) provider family. */
    public boolean usesGooglePlay() { return playServices; }

    /** High-accuracy request used for fused updates; public so other callers can request with
     *  the same accuracy/priority. maxUpdateAgeMillis is pinned so cached deliveries stay
     *  within MAX_CACHED_FIX_AGE_MS. */
    public static LocationRequest highAccuracyRequest() {
        return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
                .setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS / 2)
                .setMaxUpdateAgeMillis(MAX_CACHED_FIX_AGE_MS)
                .setWaitForAccurateLocation(false)
                .build();
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean providersEnabled() {
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Start receiving updates (idempotent). Requires permission. Prefers Fused, falls back to
     *  plain Android providers. Returns true if updates were started. */
    public boolean start() {
        if (running) return true;
        if (locationManager == null || !hasPermission() || !providersEnabled()) return false;
        // Fused is only tried after the manager-based permission and provider checks pass. running
        // becomes true even though a fused rejection may arrive later.
        if (playServices && startFused()) { running = true; return true; }
        if (startManager()) { running = true; return true; }
        return false;
    }

    /** Fire-and-forget; a rejection is handled asynchronously via the failure listener.
     *  A watchdog restarts manager providers if no fix arrives on non-GMS devices, where the
     *  request is accepted silently yet delivers nothing. */
    private boolean startFused() {
        final int gen = ++fusedGen;
        try {
            fused.requestLocationUpdates(highAccuracyRequest(), fusedCallback, Looper.getMainLooper())
                .addOnFailureListener(e -> {
                    // Ignore failures from a stale (superseded/stopped) request — flipping the
                    // current fusedActive here would let updates stay on against a dead source.
                    if (gen != fusedGen || !running) return;
                    fusedActive = false;
                    // Keep running if the manager providers already deliver. Otherwise try them,
                    // and mark stopped only if they also can't start.
                    if (!managerActive && !startManager()) running = false;
                });
            fusedActive = true;
            handler.removeCallbacks(fusedWatchdog);
            handler.postDelayed(fusedWatchdog, FUSED_FALLBACK_MS);
            return true;
        } catch (SecurityException | IllegalStateException e) { fusedActive = false; return false; }
    }
    private int fusedGen;

    /** Plain-Android fallback provider family (LocationManager.requestLocationUpdates). */
    private boolean startManager() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !net) return false;
        try {
            // A minimum distance of 0 means updates are paced only by time. Both providers share
            // one listener, so their fixes compete in onFix.
            if (gps) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
            if (net) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) { return false; }
        // Set when at least one provider registered, so stop() knows to remove the listener.
        managerActive = true;
        return true;
    }

    /**
     * Stop receiving updates. Also ends any post-shutter refine window so the refined fix is
     * frozen.
     */
    public void stop() {
        // Manager listener and fusedCallback are registered on the main looper and cancelled
        // here. If this ever moves to a background thread, marshal removal onto that looper.
        // End any post-shutter refine window; without a shutter fix, drop the best fix too.
        handler.removeCallbacks(windowEnd);
        // With a shutter fix, best is kept so getRefinedFix can still read it after the window
        // ends. Without one, the next start() begins with no held fix.
        if (shutterFix == null) best = null;
        handler.removeCallbacks(fusedWatchdog);
        // Bump the generation so any in-flight requestLocationUpdates failure listener from
        // this round is treated as stale and can't flip fusedActive/running off for a NEW round.
        fusedGen++;
        if (!running) return;
        if (playServices && fused != null) fused.removeLocationUpdates(fusedCallback);
        fusedActive = false;
        if (managerActive) {
            try { locationManager.removeUpdates(locationListener); }
            catch (SecurityException ignored) { /* permission already revoked; nothing to remove */ }
            managerActive = false;
        }
        running = false;
    }

    /** Hard reset for a new capture event: updates off, best + shutter fix cleared. */
    public void reset() { stop(); best = null; shutterFix = null; shutterElapsedMs = 0; }

    public boolean isRunning() { return running; }

    /** Current best fix, or null. */
    public Location getBest() { return best; }

    /**
     * Call at shutter: attach the fix immediately and start the refine window. If the active
     * provider can't deliver in REFINE_WINDOW_MS, the attached fix simply becomes final.
     */
    public void markShutter(Location fix) {
        shutterFix = fix;
        // Seeding best with the shutter fix means a refine candidate must beat its accuracy.
        // getRefinedFix returns null while best is still this same object.
        best = fix;
        // Convert the shutter fix's elapsed-realtime nanoseconds to milliseconds, the unit used by
        // the refine-window check in onFix. The fix must be non-null.
        shutterElapsedMs = fix.getElapsedRealtimeNanos() / 1_000_000L;
        handler.removeCallbacks(windowEnd);
        // The window is measured from when the shutter fix was taken, not from this call. A fix 20
        // s old leaves 60 s of refining; a fix older than 80 s posts with 0 delay, so stop() runs
        // on the next main-loop turn.
        long remaining = Math.max(0, REFINE_WINDOW_MS - fixAgeMs(fix));
        handler.postDelayed(windowEnd, remaining);
        // If start() fails, windowEnd still fires and the shutter fix stands as final.
        start();
    }

    /**
     * After stop()/window expiry: the refined fix, or null if shutter location should stand.
     * Non-null only if a refine fix with accuracy exists, improves on the shutter accuracy by at
     * least MIN_IMPROVEMENT_M and is consistent with the shutter position.
     */
    public Location getRefinedFix() {
        if (shutterFix == null || best == null || best == shutterFix) return null;
        if (!best.hasAccuracy()) return null; // can't accept an unverified-accuracy refine
        float shutterAccNum = shutterFix.hasAccuracy() ? shutterFix.getAccuracy() : 100f;
        // Enforce MIN_IMPROVEMENT_M here, not at acceptance (onFix accepts any more accurate
        // fix for the live display): a near-tie must never replace the shutter fix.
        if (shutterFix.hasAccuracy()
                && best.getAccuracy() > shutterFix.getAccuracy() - MIN_IMPROVEMENT_M) return null;
        if (!isConsistent(best, shutterFix, shutterAccNum)) return null;
        return best;
    }

    /**
     * Adding the same listener twice is ignored, so it is notified once per fix.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    // --- internals ---

    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location l) {
            CaptureLocationTracker.this.onFix(l);
        }
        @Override public void onStatusChanged(String p, int s, Bundle b) { }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
    };

    private void onFix(Location l) {
        if (l == null) return;
        // Anything older than 60 s is dropped before any comparison, including during the refine
        // window.
        if (fixAgeMs(l) > MAX_SHUTTER_FIX_AGE_MS) return; // stale cached delivery; ignore entirely
        boolean better;
        if (shutterFix == null) {
            better = isBetterFix(l, best);
        } else {
            // Refine window: accept only a fix within REFINE_WINDOW_MS of the shutter fix,
            // more accurate than the current best and consistent with the shutter position.
            long fixElapsedMs = l.getElapsedRealtimeNanos() / 1_000_000L;
            // Unknown shutter accuracy is taken as 100 m for the distance check.
            float shutterAccNum = shutterFix.hasAccuracy() ? shutterFix.getAccuracy() : 100f;
            // A best fix without accuracy counts as 9999 m, so any fix with accuracy can replace
            // it.
            float currentAccNum = (best != null && best.hasAccuracy()) ? best.getAccuracy() : 9999f;
            // Example: a shutter fix at elapsed 1,000,000 ms accepts fixes up to 1,080,000 ms. A
            // fix without accuracy is never accepted here.
            better = l.hasAccuracy()
                    && fixElapsedMs <= shutterElapsedMs + REFINE_WINDOW_MS
                    && l.getAccuracy() < currentAccNum
                    && isConsistent(l, shutterFix, shutterAccNum);
        }
        if (!better) return;
        best = l;
        // Iterate over a copy so listeners may add or remove themselves.
        for (Listener x : new ArrayList<>(listeners)) x.onBestFix(best);
    }

    /**
     * Is the refine candidate PLAUSIBLY the shutter point — within the combined accuracy radii
     * plus 25 m slack? A legitimate refine sits metres from the shutter fix; a spoofed trace
     * jumps tens-to-hundreds of metres, which this rejects.
     */
    private static boolean isConsistent(Location candidate, Location shutter, float shutterAccNum) {
        float[] d = new float[1];
        Location.distanceBetween(shutter.getLatitude(), shutter.getLongitude(),
                candidate.getLatitude(), candidate.getLongitude(), d);
        // Example: candidate accuracy 10 m and shutter accuracy 20 m allow up to 55 m between the
        // two points.
        return d[0] <= candidate.getAccuracy() + shutterAccNum + 25f;
    }

    public static long fixAgeMs(Location l) {
        // Elapsed realtime is unaffected by wall-clock changes, so ages stay monotonic.
        long ageNanos = SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos();
        return ageNanos / 1_000_000L;
    }

    /** Wall-clock (epoch milliseconds) of the moment a location fix was taken, derived from its
     *  elapsed-realtime age. Best-effort approximation. */
    public static long fixWallTimeMs(Location l) {
        // Example: a fix 3 s old gives now minus 3,000 ms. A wall-clock change since the fix
        // shifts the result.
        return System.currentTimeMillis() - fixAgeMs(l);
    }

    /** API-level-safe mock-location check (Location.isMock is API 31+; fall back to the
     *  deprecated flag below that). */
    public static boolean isMock(Location l) {
        if (l == null) return false;
        // API 31 corresponds to Android 12.
        if (Build.VERSION.SDK_INT >= 31) return l.isMock();
        //noinspection deprecation
        return l.isFromMockProvider();
    }

    /**
     * Is {@code candidate} a better fix than {@code current}? A held fix older than 15 s is
     * replaced by any fresher one. Otherwise a same-or-better-accuracy fix wins unless it is
     * older with only equal accuracy, and a less accurate fix wins only if it is more than 10 s
     * fresher and at most 15 m worse.
     */
    static boolean isBetterFix(Location candidate, Location current) {
        if (current == null) return true;
        long ageDelta = fixAgeMs(current) - fixAgeMs(candidate); // > 0 == candidate is fresher
        // A missing accuracy counts as 9999 m, so a fix with any accuracy wins the comparison.
        float cAcc = candidate.hasAccuracy() ? candidate.getAccuracy() : 9999f;
        float kAcc = current.hasAccuracy() ? current.getAccuracy() : 9999f;
        // The held fix is grossly stale: any still-newer fix wins, never reject on accuracy.
        if (fixAgeMs(current) > 15_000 && ageDelta > 0) return true;
        if (cAcc <= kAcc) {
            // Same-or-better accuracy: reject only an older fix that is merely as accurate.
            return ageDelta >= 0 || cAcc < kAcc;
        }
        // LESS accurate fixes must be clearly fresher — more than 10 s newer.
        if (ageDelta <= 10_000) return false;
        // Fresher: accept unless it is worse by more than 15 m.
        return cAcc <= kAcc + 15f;
    }
}
