package com.brisalix.imergency;

import android.animation.Animator;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.card.MaterialCardView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    public static final String EXTRA_OPEN_NOTIFICATIONS = "openNotifications";

    /** Intent: show the Home coach-mark tour on this open. */
    public static final String EXTRA_SHOW_COACHMARKS = "show_coachmarks";
    /** Intent: replay the tour. */
    public static final String EXTRA_REPLAY_TOUR = "replay_tour";

    /** Hero-card transition extras. */
    public static final String EXTRA_HERO_TRANSITION = "hero_transition";
    public static final String EXTRA_HERO_START_X = "hero_start_x";
    public static final String EXTRA_HERO_START_Y = "hero_start_y";
    public static final String EXTRA_HERO_START_SIZE = "hero_start_size";
    private boolean pendingCoachMarkTour;
    private boolean replayingTour = false;
    private boolean pendingOpenNotifications = false;

    // Prefs holding the resolved SOS id.
    private static final String SEEN_PREFS = "imergency_report_seen";
    private static final String KEY_RESOLVED_SOS_ID = "resolved_sos_id";

    // Main emergency-report button. Holding it for HOLD_DURATION_MS sends the SOS.
    // The progress bar shows hold progress.
    private ProgressBar progressSosHold;
    private static final long HOLD_DURATION_MS   = 3000; // 3 seconds to fill
    private long holdStartTime;
    private boolean holding = false;
    private final Handler holdHandler = new Handler(Looper.getMainLooper());
    // Advances the hold progress about every 16 ms; sends the SOS once the hold is complete.
    private final Runnable holdTick = new Runnable() {
        @Override public void run() {
            // A tick that runs after the hold was released stops here without rescheduling, which
            // ends the loop.
            if (!holding) {
                return;
            }
            // Elapsed time is measured from holdStartTime, so that must be set when the hold
            // begins, before the first tick.
            long elapsed = System.currentTimeMillis() - holdStartTime;
            // Percent of the hold done, capped at 100. For example, 1500 ms into a 3000 ms hold
            // gives 1500 * 100 / 3000 = 50.
            int pct = (int) Math.min(100L, elapsed * 100L / HOLD_DURATION_MS);
            setSosHoldProgress(pct);
            if (elapsed >= HOLD_DURATION_MS) {
                // Cleared before sendSos so that any tick still queued returns early and one
                // completed hold sends only once.
                holding = false;
                // Resets and hides the bar before sending, so the button looks idle while the SOS
                // goes out.
                setSosHoldProgress(0);
                progressSosHold.setVisibility(View.GONE);
                resetEmergencyLabel();
                sendSos();
            } else {
                // 16 ms is about one frame at 60 Hz, so the bar fills smoothly.
                holdHandler.postDelayed(this, 16L);
            }
        }
    };
    private boolean sosSending = false;
    private final List<Animator> sosPulse = new ArrayList<>();
    private boolean sosPulseLocked = false;

    LottieAnimationView alarm;

    private MaterialCardView cardUrgent;
    private ImageView ivEmergencyLocked;
    private TextView tvEmergencyTitle;
    private TextView tvEmergencySubtitle;
    private LinearLayout sosHeaderRow;
    private LinearLayout accountStatusBanner;
    private TextView tvAccountStatusBanner;
    private ImageView ivAccountStatusBannerIcon;
    private TextView testModeBar;
    private NestedScrollView scrollHomeContent;
    private int lastAppBarOffset = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread.
     */
    private final Handler handler = new Handler();
    private TaskCalls.Poller taskCallPoller;

    // Bell and chat unread badge refresh every 5s.
    private static final long BADGE_POLL_INTERVAL_MS = 5000;
    private final Handler badgePollHandler = new Handler(Looper.getMainLooper());
    private final Runnable badgePollRunnable = new Runnable() {
        @Override public void run() {
            refreshBellBadge();
            refreshChatBadge();
            // Reschedules itself, so badges keep refreshing every 5 s until this runnable is
            // removed from badgePollHandler.
            badgePollHandler.postDelayed(this, BADGE_POLL_INTERVAL_MS);
        }
    };

    // ── Notification popup ────────────────────────────────────────────────
    private static final long NOTIF_POPUP_POLL_MS = 5000;
    private final android.os.Handler notifPopupPollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable notifPopupPoll;
    private android.widget.PopupWindow notifPopupWindow;
    private android.view.View notifPopupView;
    // The most recently fetched notifications.
    private org.json.JSONArray cachedNotifications;
    // Popup card inset from each screen edge, in dp.
    private static final int NOTIF_POPUP_SIDE_MARGIN_DP = 20;
    // Time of the last touch on the notification popup.
    private long notifTouchAtMs = 0L;
    // Notification sound player.
    private android.media.MediaPlayer notifDingPlayer;
    private static final Map<String, Integer> NOTIF_TYPE_ICON;
    private static final Map<String, Integer> NOTIF_TYPE_COLOR;

    // Persisted unread counts.
    private static final String NOTIF_PREFS_NAME         = "imergency_notif_state";
    private static final String NOTIF_PREFS_LAST_UNREAD  = "last_unread_count";
    private static final String NOTIF_PREFS_LAST_CHAT_UNREAD = "last_chat_unread_count";
    private static final String STAY_OPEN_PREFS = "imergency_stay_open_state";

    // Home-only "more info" popup anchored under the tapped header strip.
    private android.widget.PopupWindow openHeaderPopup;
    // The view the header popup is currently anchored under.
    private android.view.View openHeaderPopupAnchor;
    /**
     * Time window, in ms, used with justAutoDismissedAnchor and justAutoDismissedAtMs.
     */
    private static final long HEADER_POPUP_REOPEN_GUARD_MS = 400L;
    private View justAutoDismissedAnchor;
    private long justAutoDismissedAtMs;

    // Waits briefly for a location fix before sending the SOS.
    private LiveLocation.Listener sosFixWaiter;
    /**
     * Bound to this instance, so it must be removed from its handler before the activity goes
     * away.
     */
    private final Runnable sosWaitTimeout = this::finishSosLocationWait;
    /**
     * Waits at most 8 s for a fresh fix before the SOS continues without one.
     */
    private static final long SOS_WAIT_FOR_FIX_MS = 8000L;
    /**
     * A last-known position up to 600000 ms (10 minutes) old is accepted.
     */
    private static final long SOS_LAST_KNOWN_MAX_AGE_MS = 600000L;
    /**
     * A fix within 50 m is treated as good enough to stop waiting.
     */
    private static final float SOS_GOOD_ACCURACY_M = 50.0F;

    // One-shot pending location capture before sending SOS
    private LocationManager locationManager;
    private Double sosLatitude;
    private Double sosLongitude;
    private Float sosAccuracyM;
    private final LocationListener sosLocationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            sosLatitude = location.getLatitude();
            sosLongitude = location.getLongitude();
            // Unregisters after the first fix, so only that one position is captured. This
            // listener sets latitude and longitude but not sosAccuracyM.
            locationManager.removeUpdates(this);
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override public void onProviderEnabled(String provider) {}

        @Override public void onProviderDisabled(String provider) {}
    };

    // Permission request launchers
    private ActivityResultLauncher<String[]> allPermissionsLauncher;
    private ActivityResultLauncher<String> locationPermissionLauncher;
    /**
     * 300000 ms = 5 minutes between permission prompts.
     */
    private static final long PERMISSION_ASK_GAP_MS = 300000L;
    private static final int REQUEST_POST_NOTIFICATIONS = 2001;
    /**
     * Static, so the 5-minute gap also holds across activity recreation.
     */
    private static long sLastPermissionAsk;

    // Static state that survives activity recreation
    private static MainActivity sActiveInstance;

    // Shared report cache and the last rendered payload, kept across activity instances.
    private static JSONArray sAllReports;
    /**
     * Static load flags outlive the activity, so a recreated Home can reuse data that has already
     * been loaded instead of refetching it.
     */
    private static boolean sReportsLoaded;
    private static boolean sReportsLoading;
    private static String  sLastRenderedReportsJson;

    // ── Recent Reports state ──────────────────────────────────────────────
    // Default is collapsed.
    private boolean reportsExpanded = false;

    /**
     * Home shows at most 3 reports in the collapsed list.
     */
    private static final int HOME_REPORTS_LIMIT = 3;
    private LinearLayout containerRecentReports;
    private ProgressBar progressRecentReports;
    private TextView tvRecentReportsEmpty;
    private ImageView ivRecentReportsEmpty;
    private TextView tvRecentReportsToggle;
    private static final Map<String, Integer> SEVERITY_COLOR = new HashMap<>();
    private static final Map<String, Integer> STATUS_GROUP_COLOR = new HashMap<>();
    private static final Map<String, Integer> HAZARD_ICON;
    private static final Map<String, Integer> UI_HAZARD_ICON;

    // Recent Reports status filter; null shows all reports.
    private static String sSelectedStatusGroup;
    private TextView tvFilterPending, tvFilterActive;
    private TextView tvFilterResolved, tvFilterClosed;

    // ── Hotlines preview ──────────────────────────────────────────────────
    private static JSONArray sHotlines;
    private static boolean sHotlinesLoaded;
    private LinearLayout containerHotlines;
    private ProgressBar progressHotlines;
    private HorizontalScrollView scrollHotlines;

    // Hotline-category colors.
    private static final java.util.Map<String, Integer> HOTLINE_CATEGORY_COLOR;
    private static final Map<String, Integer> UI_HOTLINE_ICON;

    // ── Safety Tips preview ───────────────────────────────────────────────
    private static final int HOME_TIPS_LIMIT = 3;

    // Per-hazard tip labels and colors.
    private static final java.util.Map<String, String> TIP_HAZARD_LABEL;
    private static final Map<String, Integer> TIP_HAZARD_COLOR;

    // ── Announcements preview ─────────────────────────────────────────────
    private static final int HOME_ANNOUNCEMENTS_LIMIT = 3;
    private static JSONArray sAnnouncements;
    private static boolean sAnnouncementsLoaded;
    private LinearLayout containerAnnouncements;
    private ProgressBar progressAnnouncements;
    private HorizontalScrollView scrollAnnouncements;
    private TextView tvAnnouncementsSeeAll;

    // Per-category accent color.
    private static final java.util.Map<String, Integer> ANNOUNCEMENT_CATEGORY_COLOR;
    private static final Map<String, Integer> UI_ANNOUNCEMENT_ICON;

    // Numbered step line in a tip body.
    private static final Pattern TIP_STEP_LINE;

    // Saved Home scroll position and app bar offset.
    private static int     sHomeScrollY;
    private static int     sHomeAppBarOffset;

    // Stay-open banner with a countdown.
    private android.view.View bannerStayOpen;
    private android.widget.TextView tvBannerStayOpenCountdown;
    private final android.os.Handler stayOpenBannerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    // Set once the user dismisses the stay-open banner.
    private static boolean sStayOpenBannerDismissed;
    // True while lock task mode is active.
    private static boolean sLockTaskActive;
    // Ticks the countdown every second; releases the stay-open lock once it runs out
    // or the banner is dismissed.
    private final Runnable stayOpenBannerTick = new Runnable() {
        @Override public void run() {
            long ms = IncomingCallPoller.getRemainingMs();
            // Dismissing the banner ends the countdown the same way running out does: the
            // stay-open lock is released and no further tick is posted.
            if (ms <= 0 || sStayOpenBannerDismissed) {
                releaseStayOpenLock();
                return;
            }
            // Integer division truncates. For example, 125400 ms left gives 125 s, shown as 2 min
            // 5 s. Anything under 1000 ms but above 0 shows as 0:00 for one more tick.
            long totalSecs = ms / 1000L;
            long mm = totalSecs / 60L;
            long ss = totalSecs % 60L;
            tvBannerStayOpenCountdown.setText(getString(R.string.home_stay_open_countdown, mm, ss));
            // Reschedules itself every second until the countdown ends or the banner is dismissed.
            stayOpenBannerHandler.postDelayed(this, 1000L);
        }
    };
    private static JSONArray sTips;
    private static boolean sTipsLoaded;
    private LinearLayout containerTips;
    private ProgressBar progressTips;
    private HorizontalScrollView scrollTips;
    private android.widget.TextView tvTipsSeeAll;

    // ── Location-popup refresh ────────────────────────────────────────────
    private static final long LOCATION_POPUP_REFRESH_MS = 60_000L;
    private final Handler locationPopupHandler = new Handler(Looper.getMainLooper());
    private Runnable locationPopupRefreshRunnable;
    private PopupWindow currentLocationPopup;
    private LocationListener currentLocationPopupListener;

    // ── Live location for popup ───────────────────────────────────────────
    private LiveLocation liveLocation;
    private LiveLocation.Listener popupFixListener;

    // Last fix shown in the current-location popup.
    private Double lastPopupLat, lastPopupLng;
    private Float  lastPopupAccuracyM;
    private long   lastPopupUpdateAt;
    private Double lastResolvedLat;
    private Double lastResolvedLng;

    // ── SOS compact bar ──────────────────────────────────────────────────
    private View sosCompactTag, sosCompactCore, sosCompactHalo, sosCompactGlow;
    private View sosCompactBar, sosCompactFill;
    private View sosCompactSmall, sosCompactBig;
    private View sosCompactTexts;
    private View sosCompactWrap;
    private LinearLayout sosCompactRow;
    private ImageView ivSosCompactIcon;
    private TextView tvSosCompactTitle, tvSosCompactSub;
    private TextView tvSosCompactBigTitle, tvSosCompactBigSub;
    private boolean sosCompactShown = false;
    private boolean sosHoldFromCompact = false;

}
