/*
 * Shares this phone's position for one case at a time as a foreground service, driven by START and
 * STOP intents from the static start and stop helpers. On START it stores the case id in private
 * preferences, shows an ongoing notification and asks the fused provider for high-accuracy
 * updates. Each fix goes through onFix, which throttles it and posts it with a reply callback that
 * decides whether sharing goes on. The static running and startAskedMs fields are shared between
 * the service and the static helpers, and every path that ends sharing goes through finish.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that publishes this phone's position for a case to
 * live_share.php while sharing is on.
 *
 * The first fix is sent with op "start", later ones with "update". Sharing
 * stops through the STOP notification button, stop(), a server reply that
 * refuses or ends sharing, or missing location permission; the listener is
 * told in each case.
 */
public class LiveShareService extends Service
{
    static final String ACTION_START = "imergency.live_share.START";
    static final String ACTION_STOP = "imergency.live_share.STOP";
    static final String EXTRA_REPORT_ID = "reportId";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_REASON = "reason";

    private static final String CHANNEL = "live_share";
    /**
     * A fixed id, so a new START replaces the same notification instead of adding one.
     */
    private static final int NOTIF_ID = 4417;
    private static final String PREFS = "live_share";

    /**
     * Used both as the requested update interval and as the send throttle in onFix.
     */
    private static final long INTERVAL_MS = 8000;

    /**
     * sharing is true once the server accepts the first fix; false comes from finish with the
     * ending reason.
     */
    interface Listener { void onLiveShareChanged(int reportId, boolean sharing, @Nullable String reason); }

    /**
     * One static listener; setting a new one replaces the old, and the service never clears it.
     */
    @Nullable private static Listener listener;

    static void setListener(@Nullable Listener l) { listener = l; }

    static void start(@NonNull Context context, int reportId, @NonNull String title)
    {
        Intent intent = new Intent(context, LiveShareService.class)
            .setAction(ACTION_START)
            .putExtra(EXTRA_REPORT_ID, reportId)
            .putExtra(EXTRA_TITLE, title);
        // The id and timestamp are stored before the service starts, so sharingReportId still
        // reports the case in the gap before onStartCommand sets running.
        remember(context, reportId);
        startAskedMs = System.currentTimeMillis();
        ContextCompat.startForegroundService(context, intent);
    }

    static void stop(@NonNull Context context, @NonNull String reason)
    {
        Intent intent = new Intent(context, LiveShareService.class)
            .setAction(ACTION_STOP)
            .putExtra(EXTRA_REASON, reason);
        // Delivered to onStartCommand, which sends the closing op and calls finish.
        context.startService(intent);
    }

    /** Which case this phone is sharing on, or 0. The prefs value is believed
     *  only while the service is running or a start was asked for within the
     *  last five seconds; otherwise it is cleared. */
    static int sharingReportId(@NonNull Context context)
    {
        int id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("report_id", 0);
        // Stored id 12, running false and a start asked 6 s ago: 6000 > 5000, so the key is
        // removed and 0 is returned; at 3 s, 12 is returned.
        if (id > 0 && !running && System.currentTimeMillis() - startAskedMs > 5000)
        {
            remember(context, 0);
            return 0;
        }
        return id;
    }

    private static void remember(@NonNull Context context, int reportId)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // A zero or negative id removes the key, so later reads get the default 0.
        if (reportId > 0) editor.putInt("report_id", reportId); else editor.remove("report_id");
        editor.apply();
    }

    // ── service ──────────────────────────────────────────────────────────

    private static volatile boolean running = false;
    /**
     * Set only by start(); the initial 0 always counts as more than five seconds ago.
     */
    private static volatile long startAskedMs = 0;

    private final Handler main = new Handler(Looper.getMainLooper());
    @Nullable private FusedLocationProviderClient fused;
    @Nullable private LocationCallback callback;
    /**
     * reportId is nonzero while a case is shared; started turns true once the server accepts a
     * "start"; lastSentMs drives the throttle in onFix.
     */
    private int reportId = 0;
    private boolean started = false;
    private long lastSentMs = 0;

    /**
     * Started-only service; binding returns null.
     */
    @Nullable @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action))
        {
            String reason = intent.getStringExtra(EXTRA_REASON);
            // Falls back to the stored id when this instance holds no case, as in a fresh instance
            // created just to handle STOP.
            int id = reportId > 0 ? reportId : sharingReportId(this);
            // Only the reason "arrived" is sent as its own op; every other reason goes out as
            // "stop", with no reply checked.
            if (id > 0) send(id, "arrived".equals(reason) ? "arrived" : "stop", null, null);
            finish(id, reason != null ? reason : "stopped");
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(action))
        {
            // Neither START nor STOP (e.g. a null intent): close out.
            finish(sharingReportId(this), "stopped");
            return START_NOT_STICKY;
        }

        int id = intent.getIntExtra(EXTRA_REPORT_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A missing id or missing fine location permission ends sharing at once with the reason
        // "permission".
        if (id <= 0 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
        {
            try { startForeground(NOTIF_ID, notification(title != null ? title : "Case #" + id)); }
            catch (RuntimeException ignored) { }
            finish(id, "permission");
            return START_NOT_STICKY;
        }
        // Switching to another case: stop sharing on the old one.
        if (reportId > 0 && reportId != id) send(reportId, "stop", null, null);
        reportId = id;
        // Resetting started makes the first fix for this case go out as "start" and skip the
        // throttle.
        started = false;
        running = true;
        remember(this, id);

        Notification notification = notification(title != null ? title : "Case #" + id);
        // From Android 10 on, the location foreground-service type is passed to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(NOTIF_ID, notification);
        startLocation();
        return START_NOT_STICKY;
    }

    private Notification notification(@NonNull String title)
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on the first call only; later calls find it already there.
        if (manager != null && manager.getNotificationChannel(CHANNEL) == null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Sharing location", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while this phone shares its location with a reporter");
            manager.createNotificationChannel(channel);
        }
        // Request codes 1 and 2 keep the two pending intents apart, and FLAG_UPDATE_CURRENT
        // refreshes their extras, so the open intent carries the current reportId.
        PendingIntent stopPending = PendingIntent.getService(this, 1,
            new Intent(this, LiveShareService.class).setAction(ACTION_STOP).putExtra(EXTRA_REASON, "stopped"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent open = new Intent(this, OfficeCaseActivity.class).putExtra("reportId", reportId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPending = PendingIntent.getActivity(this, 2, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sharing location")
            .setContentText(title + " · the reporter can see you on the map")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setContentIntent(openPending)
            .addAction(0, "STOP", stopPending)
            .build();
    }

    @SuppressLint("MissingPermission")
    private void startLocation()
    {
        // Drops any earlier callback, so switching cases does not leave two update streams.
        stopLocation();
        fused = LocationServices.getFusedLocationProviderClient(this);
        // High-accuracy updates every INTERVAL_MS, at most one per 5 seconds.
        LocationRequest request = new LocationRequest.Builder(
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(5000)
            .build();
        callback = new LocationCallback()
        {
            @Override public void onLocationResult(@NonNull LocationResult result)
            {
                // Only the newest location of a batch is used.
                Location location = result.getLastLocation();
                if (location != null) onFix(location);
            }
        };
        try
        {
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
            // A cached last fix, if any, is sent at once instead of waiting
            // for the first update.
            fused.getLastLocation().addOnSuccessListener(last -> {
                // The cached fix is skipped once the server has already accepted a start.
                if (last != null && !started) onFix(last);
            });
        }
        catch (SecurityException e) { finish(reportId, "permission"); }
    }

    private void stopLocation()
    {
        if (fused != null && callback != null)
            try { fused.removeLocationUpdates(callback); } catch (Exception ignored) { }
        callback = null;
    }

    private void onFix(@NonNull Location location)
    {
        long now = System.currentTimeMillis();
        // Once started, send at most one fix per interval, with half a second of slack.
        if (started && now - lastSentMs < INTERVAL_MS - 500) return;
        // Stamped before the reply arrives, so a failed post still holds back the next send for
        // the interval.
        lastSentMs = now;
        int sentId = reportId;
        send(sentId, started ? "update" : "start", location, (ok, body) -> {
            if (body == null) return;    // network error: the next fix retries
            if (reportId != sentId) return;    // the case has since ended or changed
            if (!ok)
            {
                // A refused request ends sharing, using the server's "error" text as the reason,
                // or "stopped" if there is none.
                finish(reportId, body.optString("error", "stopped"));
                return;
            }
            // An accepted reply without "sharing" set to true means the server has ended sharing.
            if (!body.optBoolean("sharing", false))
            {
                finish(reportId, body.optString("reason", "stopped"));
                return;
            }
            if (!started)
            {
                started = true;
                // Tell the listener that sharing is on.
                if (listener != null) listener.onLiveShareChanged(reportId, true, null);
            }
        });
    }

    // ── net ──────────────────────────────────────────────────────────────

    private interface Reply { void reply(boolean ok, @Nullable JSONObject body); }

    /**
     * The payload always holds op, report_id and csrf; with a location it adds lat, lng and
     * accuracy rounded to whole metres, so 12.6 becomes 13.
     */
    private void send(int id, @NonNull String op, @Nullable Location location, @Nullable Reply replyTo)
    {
        JSONObject payload = new JSONObject();
        try
        {
            payload.put("op", op);
            payload.put("report_id", id);
            payload.put("csrf", OfficeSession.csrf(this));
            if (location != null)
            {
                payload.put("lat", location.getLatitude());
                payload.put("lng", location.getLongitude());
                if (location.hasAccuracy()) payload.put("accuracy", Math.round(location.getAccuracy()));
            }
        }
        catch (JSONException ignored) { return; }

        OfficeSession.api(this).postAbsolute(OfficeSession.api("live_share.php"), payload,
            new ApiClient.JsonCallback()
            {
                @Override public void onSuccess(int httpCode, @Nullable JSONObject body)
                {
                    // Sends without a reply target, such as the closing "stop" or "arrived",
                    // ignore the response.
                    if (replyTo == null) return;
                    if (OfficeSession.isSignedOut(httpCode, body))
                    {
                        // Signed out: an empty body carries no "sharing" flag,
                        // so the caller ends sharing with "stopped".
                        replyTo.reply(true, new JSONObject());
                        return;
                    }
                    // ok needs a body, "success" set to true and a status below 400; a failing
                    // reply with a body reaches onFix as a refusal and ends sharing.
                    replyTo.reply(body != null && body.optBoolean("success", false) && httpCode < 400, body);
                }

                @Override public void onError(@Nullable String message)
                {
                    // Transport errors pass a null body, which onFix takes as "retry on the next
                    // fix".
                    if (replyTo != null) replyTo.reply(false, null);
                }
            });
    }

    private void finish(int id, @NonNull String reason)
    {
        running = false;
        stopLocation();
        remember(this, 0);
        // Captured before reportId is zeroed, for the listener call posted below.
        int was = id;
        reportId = 0;
        started = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        if (listener != null)
        {
            // The listener is told on a later pass of the main loop.
            main.post(() -> {
                // Checked again because the listener may be cleared before the post runs.
                if (listener != null) listener.onLiveShareChanged(was, false, reason);
            });
        }
    }

    @Override public void onDestroy()
    {
        // Clears the running flag and location updates even when the service is destroyed without
        // finish; the stored id stays until sharingReportId drops it after five seconds.
        running = false;
        stopLocation();
        super.onDestroy();
    }
}
