/*
 * Keeps the best recent position fix on the main thread, with fused and platform-provider fixes
 * all going through onFix. start() and stop() each bump gen, so a fused failure callback from an
 * earlier run sees a different value and does nothing. Both the watchdog and the fused failure
 * listener fall back to startManager, and managerActive keeps the platform providers from being
 * registered twice in one run. getBest() expires the held fix by age when it is read, while
 * listeners are pushed each newly accepted fix.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a running best location fix for the phone.
 *
 * With Play Services, the FUSED provider is asked first; if no fix has come
 * back after FUSED_FALLBACK_MS (or the FUSED request fails), the raw
 * LocationManager GPS and network providers are asked as well. Without Play
 * Services, LocationManager is used straight away.
 * All fixes go through the same predicate (CaptureLocationTracker.isBetterFix),
 * so the held position is only replaced by a better fix.
 *
 * Usage: new LiveLocation(context) → start() → read getBest() or add a
 * Listener → stop().
 */
public final class LiveLocation
{
    /**
     * Called on the main thread, because both providers deliver on the main looper, each time
     * onFix accepts a fix as the new best.
     */
    public interface Listener
    {
        void onBestFix(@NonNull Location fix);
    }

    /** How long FUSED gets alone before LocationManager is asked too. */
    private static final long FUSED_FALLBACK_MS = 5000;

    /**
     * Fixes older than one minute (60 × 1000 ms) are refused in onFix and dropped from the held
     * slot.
     */
    public static final long MAX_FIX_AGE_MS = 60 * 1000;
    /**
     * Minimum time between platform-provider updates, passed to requestLocationUpdates with a zero
     * distance filter.
     */
    private static final long UPDATE_INTERVAL_MS = 2000;

    private final Context appContext;
    private final LocationManager locationManager;
    /**
     * Main-looper handler that runs fusedWatchdog; both start and stop remove any pending post
     * from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Fixed at construction; when false, fused stays null and start goes straight to startManager.
     */
    private final boolean playServices;
    @Nullable private FusedLocationProviderClient fused;
    @Nullable private Location best;
    private boolean running = false;
    private boolean managerActive = false;
    /**
     * Incremented by every start and stop; the fused failure listener compares it with the value
     * it captured.
     */
    private int gen = 0;

    /**
     * Adds the platform providers only if still running, no fix is held and they are not already
     * active; a fresh fix kept from an earlier run also holds the fallback back, since stop never
     * clears best.
     */
    private final Runnable fusedWatchdog = () -> {
        if (running && getBest() == null && !managerActive) startManager();
    };

    /**
     * Only location changes matter here; status and enable/disable events are ignored.
     */
    private final LocationListener managerListener = new LocationListener()
    {
        @Override public void onLocationChanged(@NonNull Location location) { onFix(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    private final LocationCallback fusedCallback = new LocationCallback()
    {
        @Override public void onLocationResult(@NonNull LocationResult result)
        {
            // A batch may hold several fixes; each one goes through onFix, so the best of them is
            // kept.
            for (Location location : result.getLocations()) onFix(location);
        }
    };

    public LiveLocation(@NonNull Context context)
    {
        this.appContext = context.getApplicationContext();
        this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        boolean playServicesOk = false;
        try
        {
            // Any runtime error from the availability check is treated as Play Services being
            // unavailable.
            playServicesOk = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
                == ConnectionResult.SUCCESS;
        }
        catch (RuntimeException ignored) { }
        playServices = playServicesOk;
        if (playServicesOk) fused = LocationServices.getFusedLocationProviderClient(appContext);
    }
    /** @return false when permission is missing, location services are
     *  disabled, or no provider could be asked. */
    @SuppressLint("MissingPermission")
    public boolean start()
    {
        // A repeated start while running registers nothing new and still reports success.
        if (running) return true;
        if (locationManager == null || !hasPermission()) return false;
        boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off, nothing is registered and running stays false.
        if (!gpsOn && !netOn) return false;
        running = true;
        final int myGen = ++gen;
        boolean asked = false;
        if (playServices)
        {
            try
            {
                fused.requestLocationUpdates(CaptureLocationTracker.highAccuracyRequest(), fusedCallback, Looper.getMainLooper())
                     .addOnFailureListener(error -> {
                         // Ignores a failure that belongs to a run since superseded by stop or
                         // another start, and one that arrives after the platform providers are
                         // already active.
                         if (myGen != gen || !running || managerActive) return;
                         // If the platform providers are refused too, the tracker reports itself
                         // as not running.
                         if (!startManager()) running = false;
                     });
                asked = true;
                // Removing the old post first keeps only one watchdog pending.
                handler.removeCallbacks(fusedWatchdog);
                handler.postDelayed(fusedWatchdog, FUSED_FALLBACK_MS);
            }
            catch (SecurityException | IllegalStateException ignored) { asked = false; }
        }
        // asked is false either without Play Services or when the fused request threw; the
        // platform providers are then the only source.
        if (!asked && !startManager())
        {
            running = false;
            return false;
        }
        return true;
    }

    /** Asks LocationManager directly, on each of the GPS and network
     *  providers that is enabled. Returns false when permission is refused. */
    @SuppressLint("MissingPermission")
    private boolean startManager()
    {
        try
        {
            // Each provider is asked only if enabled; managerActive becomes true even if neither
            // was registered.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_MS, 0f, managerListener, Looper.getMainLooper());
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL_MS, 0f, managerListener, Looper.getMainLooper());
        }
        catch (SecurityException ignored) { return false; }
        managerActive = true;
        return true;
    }

    /** Safe to call repeatedly. */
    public void stop()
    {
        handler.removeCallbacks(fusedWatchdog);
        // gen moves on even when not running, so a late fused failure callback is ignored.
        gen++;
        if (!running) return;
        if (fused != null) fused.removeLocationUpdates(fusedCallback);
        if (managerActive)
        {
            try { locationManager.removeUpdates(managerListener); } catch (SecurityException ignored) { }
            managerActive = false;
        }
        running = false;
    }

    public boolean isRunning() { return running; }

    /** Best fix so far, null until the first good one lands. A held position
     *  older than MAX_FIX_AGE_MS is dropped and null is returned. */
    @Nullable public Location getBest()
    {
        // A fix 61 s old is cleared here and null is returned; the next onFix then compares
        // incoming fixes against null.
        if (best != null && CaptureLocationTracker.fixAgeMs(best) > MAX_FIX_AGE_MS) best = null;
        return best;
    }

    public void addListener(@NonNull Listener listener)
    {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener)
    {
        listeners.remove(listener);
    }

    private void onFix(@Nullable Location location)
    {
        if (location == null || CaptureLocationTracker.fixAgeMs(location) > MAX_FIX_AGE_MS) return;
        // The held fix is revalidated here too, not only in getBest(), so a
        // stale holder cannot keep out a fresher but less accurate fix.
        if (best != null && CaptureLocationTracker.fixAgeMs(best) > MAX_FIX_AGE_MS) best = null;
        if (!CaptureLocationTracker.isBetterFix(location, best)) return;
        best = location;
        // Iterating a copy lets a listener add or remove listeners from inside its callback.
        for (Listener listener : new ArrayList<>(listeners)) listener.onBestFix(best);
    }

    /**
     * Only fine location is checked; with coarse permission alone, start returns false.
     */
    public boolean hasPermission()
    {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }
}
