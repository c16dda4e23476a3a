/*
 * Runs the resident's home screen. A press-and-hold control fires an SOS after three seconds,
 * using the best location fix it can get. The screen also shows cached sections for reports,
 * hotlines, announcements and tips, header popups for location and notifications, and a stay-open
 * lock while an SOS call window runs. Static fields keep fetched lists, scroll offsets and lock
 * state across activity recreation. sActiveInstance is set in onResume and cleared in onPause, and
 * it routes asynchronous fetch results to the visible instance. onCreate wires views and listeners
 * once; onResume restarts polling, reloads account status and either re-arms or releases the
 * stay-open lock; onPause stops every handler loop and location listener it started.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Home screen for the signed-in resident.
 * Home screen of the app:
 *   - Announcements section: fetched from announcements.php and rendered as cards
 *     (category pill + title + body + meta) directly on this page.
 *   - Tips section: cards that open the tip on TipsActivity.
 */
public class MainActivity extends BaseActivity {

    /**
     * Its value is the same text as the literal "openNotifications" that onCreate, onNewIntent and
     * openNotificationsIfAsked read, so renaming one without the others breaks the auto-open path.
     */
    public static final String EXTRA_OPEN_NOTIFICATIONS = "openNotifications";

    /** Intent: show the Home coach-mark tour on this open. */
    public static final String EXTRA_SHOW_COACHMARKS = "show_coachmarks";
    /** Intent: replay the tour. */
    public static final String EXTRA_REPLAY_TOUR = "replay_tour";

    /** Hero-card transition extras. */
    public static final String EXTRA_HERO_TRANSITION = "hero_transition";
    /**
     * Read by runHeroLogoOverlaySetup with a default of -1; a missing or negative X abandons the
     * overlay and Home shows without the fly-in.
     */
    public static final String EXTRA_HERO_START_X = "hero_start_x";
    /**
     * Same rule as the X extra: below zero means no overlay.
     */
    public static final String EXTRA_HERO_START_Y = "hero_start_y";
    /**
     * Side length in pixels of the square overlay; zero or less aborts the transition, because it
     * is also the divisor for the target scale.
     */
    public static final String EXTRA_HERO_START_SIZE = "hero_start_size";
    /**
     * Set from the intent in onCreate and consumed only by startPendingCoachMarkTourIfAny, which
     * runs after loadAccountStatus answers, so the tour sees the account banner in its final
     * state.
     */
    private boolean pendingCoachMarkTour;
    /** True while the coach-mark tour is being replayed. */
    // When replaying, the tour skips the WelcomeActivity redirect.
    // Set when the coach-mark tour is being replayed on request.
    private boolean replayingTour = false;
    // ── Stay Open / Auto-open notifications ─────────────────────────────────
    /** Set when an intent asks to open the notifications popup (handled once). */
    private boolean pendingOpenNotifications = false;

    // Prefs holding the resolved SOS id.
    private static final String SEEN_PREFS = "imergency_report_seen";
    /**
     * Key inside STAY_OPEN_PREFS (not SEEN_PREFS) that markStayOpenResolved and isStayOpenResolved
     * use; only one id is kept, so resolving a newer SOS overwrites the older one.
     */
    private static final String KEY_RESOLVED_SOS_ID = "resolved_sos_id";

    // Main emergency-report button. Holding it for HOLD_DURATION_MS sends the SOS.
    // The progress bar shows hold progress.
    private ProgressBar progressSosHold;
    /**
     * holdTick turns elapsed time into a percentage of this: 1500 ms held gives 1500*100/3000 = 50
     * percent, and any hold of 3000 ms or more fires sendSos.
     */
    private static final long HOLD_DURATION_MS   = 3000; // 3 seconds to fill
    /**
     * Wall-clock time of ACTION_DOWN; progress comes from the difference to now, so a late tick
     * still shows the true fill.
     */
    private long holdStartTime;
    // ── HOLD-to-SOS ──────────────────────────────────────────────────────────
    private boolean holding = false;
    /**
     * Also carries sosWaitTimeout, so cancelSosHold's removeCallbacks(holdTick) leaves a pending
     * location-wait timeout in place.
     */
    private final Handler holdHandler = new Handler(Looper.getMainLooper());
    // Advances the hold progress about every 16 ms; sends the SOS once the hold is complete.
    private final Runnable holdTick = new Runnable() {
        // Each tick recomputes progress from the clock rather than adding a step, so skipped
        // frames cannot make the hold longer than three seconds.
        @Override public void run() {
            // A tick can already be queued when the finger lifts; this check stops it from
            // advancing progress or firing the SOS after cancellation.
            if (!holding) {
                return;
            }
            long elapsed = System.currentTimeMillis() - holdStartTime;
            // Clamped at 100 so a tick that arrives late (say at 3016 ms) does not overfill the
            // bar.
            int pct = (int) Math.min(100L, elapsed * 100L / HOLD_DURATION_MS);
            setSosHoldProgress(pct);
            // Reaching the threshold fires exactly once, because holding is cleared before sendSos
            // runs.
            if (elapsed >= HOLD_DURATION_MS) {
                // Cleared first so the ACTION_UP that follows the completed hold finds holding
                // false, and cancelSosHold returns without touching the labels sendSos may have
                // just set.
                holding = false;
                setSosHoldProgress(0);
                progressSosHold.setVisibility(View.GONE);
                // The default labels are restored before sendSos, which may replace them at once
                // with the "getting your location" copy when it has to wait for a fix.
                resetEmergencyLabel();
                // Only this path, a full hold, reaches sendSos.
                sendSos();
            } else {
                // Reposts itself about every 16 ms, roughly one frame, until the hold completes or
                // is cancelled.
                holdHandler.postDelayed(this, 16L);
            }
        }
    };
    /**
     * Guards startSosHold and sendSos so a second SOS cannot start while a location wait or the
     * network post is in flight; every exit of postSos and finishSosLocationWait clears it.
     */
    private boolean sosSending = false;
    /**
     * Holds one AnimatorSet per ring; a non-empty list means the pulse is running, which makes
     * startSosPulse a no-op.
     */
    private final List<Animator> sosPulse = new ArrayList<>();
    /**
     * True while the account is suspended, so onResume does not restart the ring pulse on a locked
     * card.
     */
    private boolean sosPulseLocked = false;

    /**
     * Plays once, then its end listener schedules a replay 3 s later, giving a repeat with a pause
     * rather than a seamless loop.
     */
    LottieAnimationView alarm;

    /**
     * The full SOS card; its touch listener is shared with the compact bar.
     */
    private MaterialCardView cardUrgent;
    /**
     * Its visibility is what syncSosCompactText reads to choose the lock or siren icon for the
     * compact bar.
     */
    private ImageView ivEmergencyLocked;
    private TextView tvEmergencyTitle;
    private TextView tvEmergencySubtitle;
    /**
     * Its height is pinned by lockSosCardHeight during a hold or location wait and released by
     * resetEmergencyLabel.
     */
    private LinearLayout sosHeaderRow;
    /**
     * Shown only for Pending or Suspended accounts; the coach-mark tour includes it only while
     * visible, and testModeBar is inserted just before it.
     */
    private LinearLayout accountStatusBanner;
    private TextView tvAccountStatusBanner;
    private ImageView ivAccountStatusBannerIcon;
    // Lazily built amber strip placed just above the account banner, shown only
    // while test mode is on. Separate from accountStatusBanner because that one
    // is account-state-specific (Pending/Suspended).
    private TextView testModeBar;
    /**
     * Its scrollY is saved into sHomeScrollY on pause and restored on resume.
     */
    private NestedScrollView scrollHomeContent;
    /**
     * Latest AppBarLayout offset, zero or negative; onPause copies it to sHomeAppBarOffset.
     */
    private int lastAppBarOffset = 0;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the creating thread,
     * the main thread here; onPause removes every callback and message on it.
     */
    private final Handler handler = new Handler();
    /**
     * Created lazily on first resume with the "user" role, started on every resume and stopped on
     * every pause.
     */
    private TaskCalls.Poller taskCallPoller;

    // Bell and chat unread badge refresh every 5s.
    private static final long BADGE_POLL_INTERVAL_MS = 5000;
    /**
     * Main-looper handler for badgePollRunnable; onResume posts it and onPause removes it, so
     * badges poll only while Home is in front.
     */
    private final Handler badgePollHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes both badges, then reposts itself every BADGE_POLL_INTERVAL_MS, a loop that ends
     * only when onPause removes it.
     */
    private final Runnable badgePollRunnable = new Runnable() {
        @Override public void run() {
            refreshBellBadge();
            refreshChatBadge();
            // Rescheduled after both requests are started, not after they answer, so slow
            // responses can overlap with the next poll.
            badgePollHandler.postDelayed(this, BADGE_POLL_INTERVAL_MS);
        }
    };

    // ── Notification popup ────────────────────────────────────────────────
    private static final long NOTIF_POPUP_POLL_MS = 5000;
    /**
     * Runs notifPopupPoll only while the notifications popup is showing.
     */
    private final android.os.Handler notifPopupPollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Replaced each time the notifications popup opens; stopNotifPopupPoll removes and clears it.
     */
    private Runnable notifPopupPoll;
    /**
     * Non-null only while the notifications popup is open; refreshBellBadge reads it to hide the
     * dot and to reload the list when unread rises.
     */
    private android.widget.PopupWindow notifPopupWindow;
    /**
     * Paired with notifPopupWindow; the dismiss listener clears both only if they still refer to
     * the popup being dismissed.
     */
    private android.view.View notifPopupView;
    // The most recently fetched notifications.
    private org.json.JSONArray cachedNotifications;
    // Popup card inset from each screen edge, in dp.
    private static final int NOTIF_POPUP_SIDE_MARGIN_DP = 20;
    // Time of the last touch on the notifications list. Plus the anchor/time of a
    // notifications popup that was just dismissed, so that same tap doesn't re-open it.
    // Time of the last touch on the notification popup.
    private long notifTouchAtMs = 0L;
    // Notification sound player.
    private android.media.MediaPlayer notifDingPlayer;
    /**
     * Keyed by the server's notification "type"; an unknown type falls back to ic_info in
     * renderNotificationsPopup.
     */
    private static final Map<String, Integer> NOTIF_TYPE_ICON = new HashMap<>();
    /**
     * Every type in NOTIF_TYPE_ICON except MissedCall has an entry here; types without one take
     * the fallback literal 0xFF6B7280.
     */
    private static final Map<String, Integer> NOTIF_TYPE_COLOR = new HashMap<>();

    // Persisted unread counts.
    private static final String NOTIF_PREFS_NAME         = "imergency_notif_state";
    /**
     * Stored inside NOTIF_PREFS_NAME; the default -1 means no poll has succeeded yet, which
     * suppresses the ding on the first poll.
     */
    private static final String NOTIF_PREFS_LAST_UNREAD  = "last_unread_count";
    /**
     * Same first-poll rule as the bell count, but for the chat badge.
     */
    private static final String NOTIF_PREFS_LAST_CHAT_UNREAD = "last_chat_unread_count";
    // Remembers the last SOS whose stay-open lock was released, across process restarts.
    private static final String STAY_OPEN_PREFS = "imergency_stay_open_state";

    // Header popup currently open, and the header icon it belongs to - only one at a time.
    // Home-only "more info" popup anchored under the tapped header strip.
    private android.widget.PopupWindow openHeaderPopup;
    // The view the header popup is currently anchored under.
    private android.view.View openHeaderPopupAnchor;
    /**
     * An anchor tap within 400 ms of its popup's dismissal is ignored, so the tap that closed the
     * popup by touching outside does not reopen it.
     */
    private static final long HEADER_POPUP_REOPEN_GUARD_MS = 400L;
    /**
     * Header icon whose popup was dismissed last; cleared once the guard has swallowed one tap.
     */
    private View justAutoDismissedAnchor;
    /**
     * Time of that dismissal, compared against HEADER_POPUP_REOPEN_GUARD_MS.
     */
    private long justAutoDismissedAtMs;

    // Waits briefly for a location fix before sending the SOS.
    private LiveLocation.Listener sosFixWaiter;
    /**
     * Posted on holdHandler by sendSos; finishSosLocationWait returns early once sosFixWaiter is
     * null, so the timeout and a good fix cannot both send.
     */
    private final Runnable sosWaitTimeout = this::finishSosLocationWait;
    private static final long SOS_WAIT_FOR_FIX_MS = 8000L;
    // Caps the "wait for a precise fix before sending" window so a phone that
    // can't get sub-50 m doesn't wait forever; after this we fall back to the
    // best fix we have.
    private static final long SOS_FIX_WAIT_TIMEOUT_MS = 8000L;
    /**
     * 600000 ms is ten minutes; an OS last-known fix older than this is not used for an SOS.
     */
    private static final long SOS_LAST_KNOWN_MAX_AGE_MS = 600000L;
    /**
     * A fix with accuracy 35 m is sent at once; one at 80 m triggers the wait for a better fix.
     */
    private static final float SOS_GOOD_ACCURACY_M = 50.0F;

    // ── Live location tracking ────────────────────────────────────────────
    // One-shot pending location capture before sending SOS
    private LocationManager locationManager;
    // Coordinates and accuracy handed from the hold to postSos().
    // ── SOS ───────────────────────────────────────────────────────────────────
    private Double sosLatitude;
    /**
     * Set together with sosLatitude by postSosWith or the one-shot listener; postSos refuses to
     * send while either is null.
     */
    private Double sosLongitude;
    /**
     * Null when the fix has no accuracy, in which case accuracy_m is left out of the SOS payload.
     */
    private Float sosAccuracyM;
    /**
     * One-shot listener: it copies the first fix it receives and unregisters itself; onPause also
     * removes it in case it never fired.
     */
    private final LocationListener sosLocationListener = new LocationListener() {
        // Only coordinates are copied here, not accuracy, so a send that relies on this listener
        // goes out without accuracy_m.
        @Override public void onLocationChanged(Location location) {
            sosLatitude = location.getLatitude();
            sosLongitude = location.getLongitude();
            // Unregisters after the first fix so the GPS is not kept running for this listener.
            locationManager.removeUpdates(this);
        }

        // Empty bodies are kept because older API levels declare these LocationListener methods
        // without defaults.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override public void onProviderEnabled(String provider) {}

        @Override public void onProviderDisabled(String provider) {}
    };

    // Permission request launchers
    private ActivityResultLauncher<String[]> allPermissionsLauncher;
    // ── Permission launchers ──────────────────────────────────────────────────
    private ActivityResultLauncher<String> locationPermissionLauncher;
    /**
     * 300000 ms is five minutes; the static sLastPermissionAsk applies this gap across Home
     * instances, so recreation does not reopen the dialog.
     */
    private static final long PERMISSION_ASK_GAP_MS = 300000L;
    /**
     * Matched in onRequestPermissionsResult to tell the notification request apart from others.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 2001;
    /** True while the notification permission request from onCreate is still open. */
    private boolean notifPermissionPending = false;
    /**
     * Static on purpose: the ask gap survives new MainActivity instances within the process.
     */
    private static long sLastPermissionAsk;

    /**
     * Static, so it outlives any single instance. The call-delivered listener reads it, not the
     * instance that registered the listener.
     */
    // ─── Reports data ────────────────────────────────────────────────────────
    // Static cache shared across Activity instances, so it can be warmed before
    // the dashboard opens (see preload()).
    /**
     * Compared in finishSosLocationWait to decide whether this instance may stop the shared
     * tracker.
     */
    // Static state that survives activity recreation
    private static MainActivity sActiveInstance;

    // ── Recent Reports data ───────────────────────────────────────────────────
    // ── Recent reports ───────────────────────────────────────────────────────
    // Shared report cache and the last rendered payload, kept across activity instances.
    private static JSONArray sAllReports = new JSONArray();
    /**
     * Set only when my_reports.php answers with success; showReportsError resets it so the next
     * load retries.
     */
    private static boolean sReportsLoaded;
    /**
     * Shared by preload and loadRecentReports so only one my_reports.php request runs at a time.
     */
    private static boolean sReportsLoading;
    /**
     * JSON text of the list last drawn; onReportsFetched compares against it to skip redrawing
     * identical data.
     */
    private static String  sLastRenderedReportsJson;

    // ── State ───────────────────────────────────────────────────────────────
    // ── Recent Reports state ──────────────────────────────────────────────
    // Default is collapsed.
    private boolean reportsExpanded = false;

    private static final int HOME_REPORTS_LIMIT = 3;
    // ── Constants ───────────────────────────────────────────────────────────
    private static final int REPORT_DEFAULT_LIMIT = 3;
    /**
     * Holds skeleton rows, report cards and the optional "hide" button, in that lifecycle order.
     */
    private LinearLayout containerRecentReports;
    /**
     * Hidden by onReportsFetched whatever the outcome.
     */
    private ProgressBar progressRecentReports;
    /**
     * Doubles as the empty message and the error message; tapping it reloads with a skeleton.
     */
    private TextView tvRecentReportsEmpty;
    // ── Views ───────────────────────────────────────────────────────────────
    private ImageView ivRecentReportsEmpty;
    /**
     * Visible only when more reports match the selected group than REPORT_DEFAULT_LIMIT.
     */
    private TextView tvRecentReportsToggle;
    /**
     * Keyed by severity tier text; Critical and Urgent share one value.
     */
    private static final Map<String, Integer> SEVERITY_COLOR = new HashMap<>();
    /**
     * Keys are the four status group names also used by the filter pills.
     */
    private static final Map<String, Integer> STATUS_GROUP_COLOR = new HashMap<>();
    /**
     * Keyed by hazard id; the OTHER key maps to the generic warning triangle.
     */
    private static final Map<String, Integer> HAZARD_ICON = new HashMap<>();
    // hazardId -> ui_ic_* drawable; unknown ids fall back to the generic icon.
    /** Hazard glyphs for the UI. */
    private static final Map<String, Integer> UI_HAZARD_ICON = new HashMap<>();

    // ── Static backing fields (survive activity recreation) ─────────────────
    // Recent Reports status filter; null shows all reports.
    private static String sSelectedStatusGroup = "Pending";
    // ── Filter pills ──────────────────────────────────────────────────────────
    private TextView tvFilterPending, tvFilterActive;
    /**
     * The four pills are styled by setPillStyle and badged by setPillDot.
     */
    private TextView tvFilterResolved, tvFilterClosed;

    // ─── Hotlines ────────────────────────────────────────────────────────────
    // Same static-cache shape as the reports section above.
    // ── Hotlines preview ──────────────────────────────────────────────────
    private static JSONArray sHotlines = new JSONArray();
    /**
     * Once true, onCreate redraws the cached list instead of fetching; only pull-to-refresh
     * fetches hotlines again.
     */
    private static boolean sHotlinesLoaded;
    /**
     * Cleared and refilled on every render, one chip per hotline.
     */
    private LinearLayout containerHotlines;
    // ── Hotlines ──────────────────────────────────────────────────────────────
    private ProgressBar progressHotlines;
    /**
     * Hidden when there is nothing to show, including after a failed first fetch.
     */
    private HorizontalScrollView scrollHotlines;

    // Hotline-category colors.
    /** Hotline tints matched by {@code Category} text. */
    private static final java.util.Map<String, Integer> HOTLINE_CATEGORY_COLOR = new java.util.HashMap<String, Integer>();
    /**
     * Keys are lower-case icon names; hotlineIconRes trims and lower-cases the server value before
     * lookup, and anything unmatched gets the phone icon.
     */
    private static final Map<String, Integer> UI_HOTLINE_ICON = new HashMap<>();

    // ── Safety Tips preview ───────────────────────────────────────────────
    private static final int HOME_TIPS_LIMIT = 3;

    // Per-hazard tip labels and colors.
    /** Tip hazard storage values -> display labels. */
    private static final java.util.Map<String, String> TIP_HAZARD_LABEL = new java.util.HashMap<String, String>();
    /** Tip hazard storage values -> hazard accent color. */
    private static final Map<String, Integer> TIP_HAZARD_COLOR = new HashMap<>();

    // ── Announcements preview ─────────────────────────────────────────────
    private static final int HOME_ANNOUNCEMENTS_LIMIT = 3;
    /** In-memory cache of the last loaded lists. */
    private static JSONArray sAnnouncements = new JSONArray();
    /**
     * Once true, onCreate renders the cached list instead of fetching again.
     */
    private static boolean sAnnouncementsLoaded;
    /**
     * Holds at most HOME_ANNOUNCEMENTS_LIMIT cards.
     */
    private LinearLayout containerAnnouncements;
    // ── Announcements ─────────────────────────────────────────────────────────
    private ProgressBar progressAnnouncements;
    /**
     * Hidden together with the "see all" link when the list is empty.
     */
    private HorizontalScrollView scrollAnnouncements;
    /**
     * Hidden while the skeleton shows and when there are no announcements.
     */
    private TextView tvAnnouncementsSeeAll;

    // Per-category accent color.
    private static final java.util.Map<String, Integer> ANNOUNCEMENT_CATEGORY_COLOR = new java.util.HashMap<String, Integer>();
    /**
     * Matched case-sensitively against the raw category text; an unknown category uses ui_ic_mega.
     */
    private static final Map<String, Integer> UI_ANNOUNCEMENT_ICON = new HashMap<>();

    // A line of a tip body that counts as one step.
    // Numbered step line in a tip body.
    /** Matches numbered "N. instruction" tip step lines. */
    static final Pattern TIP_STEP_LINE =
            java.util.regex.Pattern.compile("^\\s*(\\d+)\\.\\s+(.*)$");

    // Saved Home scroll position and app bar offset.
    private static int     sHomeScrollY;
    /**
     * Saved on pause and clamped to the app bar's scroll range on resume.
     */
    private static int     sHomeAppBarOffset;

    static {
        // Keys are the severityTier strings the report cards read.
        SEVERITY_COLOR.put("Low",      0xFF16A34A);
        SEVERITY_COLOR.put("Moderate", 0xFFD97706);
        SEVERITY_COLOR.put("High",     0xFFDC2626);
        SEVERITY_COLOR.put("Critical", 0xFFB91C1C);
        // Urgent is given the same value as Critical.
        SEVERITY_COLOR.put("Urgent",   0xFFB91C1C);
        SEVERITY_COLOR.put("Normal",   0xFF2563EB);
    }

    static {
        // Keys must equal the statusGroup values in report JSON and the strings the filter pills
        // pass to selectStatusGroup.
        STATUS_GROUP_COLOR.put("Pending",  0xFFF9A825);
        STATUS_GROUP_COLOR.put("Active",   0xFF4CAF50);
        STATUS_GROUP_COLOR.put("Resolved", 0xFF9C27B0);
        STATUS_GROUP_COLOR.put("Closed",   0xFF6B7280);
    }

    static {
        // Keys must match the hotline category text exactly, including spacing and punctuation.
        HOTLINE_CATEGORY_COLOR.put("Local Government",                   0xFF0B3F90);
        HOTLINE_CATEGORY_COLOR.put("Ambulance",                           0xFFDC2626);
        HOTLINE_CATEGORY_COLOR.put("Fire/Bumbero",                        0xFFEA580C);
        HOTLINE_CATEGORY_COLOR.put("Public Health",                       0xFF059669);
        HOTLINE_CATEGORY_COLOR.put("Police",                              0xFF1E3A8A);
        HOTLINE_CATEGORY_COLOR.put("Electricity",                         0xFFCA8A04);
        HOTLINE_CATEGORY_COLOR.put("Municipal Agriculture Office",        0xFF65A30D);
        HOTLINE_CATEGORY_COLOR.put("Municipal Social Welfare & Development", 0xFF9333EA);
        HOTLINE_CATEGORY_COLOR.put("Water",                               0xFF0891B2);
    }

    static {
        // Keys are the relatedHazardId storage values; a tip whose id is not here has its hazard
        // badge hidden in renderTips.
        TIP_HAZARD_LABEL.put("FIRE", "Fire");
        TIP_HAZARD_LABEL.put("FLOOD", "Flood");
        TIP_HAZARD_LABEL.put("LANDSLIDE", "Landslide");
        TIP_HAZARD_LABEL.put("STRUCTURAL_DAMAGE", "Earthquake/Structural");
        TIP_HAZARD_LABEL.put("ROAD_ACCIDENT", "Road Accident");
        TIP_HAZARD_LABEL.put("MEDICAL", "Medical");
        TIP_HAZARD_LABEL.put("DROWNING", "Water/Drowning");
        TIP_HAZARD_LABEL.put("ANIMAL_HAZARD", "Animal");
        TIP_HAZARD_LABEL.put("CRIME", "Crime");
        // OTHER is labelled "General" rather than "Other".
        TIP_HAZARD_LABEL.put("OTHER", "General");

        // Same key set as TIP_HAZARD_LABEL, so every labelled hazard also has an accent.
        TIP_HAZARD_COLOR.put("FIRE", 0xFFD9695C);
        TIP_HAZARD_COLOR.put("FLOOD", 0xFF0D6CEB);
        TIP_HAZARD_COLOR.put("LANDSLIDE", 0xFFA97155);
        TIP_HAZARD_COLOR.put("STRUCTURAL_DAMAGE", 0xFF64748B);
        TIP_HAZARD_COLOR.put("ROAD_ACCIDENT", 0xFFC08A2E);
        TIP_HAZARD_COLOR.put("MEDICAL", 0xFF3F9C7C);
        TIP_HAZARD_COLOR.put("DROWNING", 0xFF3B8FA8);
        TIP_HAZARD_COLOR.put("ANIMAL_HAZARD", 0xFF8067C2);
        TIP_HAZARD_COLOR.put("CRIME", 0xFF334155);
        TIP_HAZARD_COLOR.put("OTHER", 0xFF6B7280);
    }

    static {
        // The same hazard ids key HAZARD_ICON, UI_HAZARD_ICON and the tip maps.
        HAZARD_ICON.put("FIRE",              R.drawable.ic_hazard_fire);
        HAZARD_ICON.put("FLOOD",             R.drawable.ic_hazard_flood);
        HAZARD_ICON.put("LANDSLIDE",         R.drawable.ic_hazard_landslide);
        HAZARD_ICON.put("STRUCTURAL_DAMAGE", R.drawable.ic_hazard_structural);
        HAZARD_ICON.put("ROAD_ACCIDENT",     R.drawable.ic_hazard_road);
        HAZARD_ICON.put("MEDICAL",           R.drawable.ic_hazard_medical);
        HAZARD_ICON.put("DROWNING",          R.drawable.ic_hazard_drowning);
        HAZARD_ICON.put("ANIMAL_HAZARD",     R.drawable.ic_hazard_animal);
        HAZARD_ICON.put("CRIME",             R.drawable.ic_hazard_crime);
        HAZARD_ICON.put("OTHER",             R.drawable.ic_warning_triangle);
    }

    static {
        // renderReports and renderTips read this map; reports fall back to ui_ic_alert and tips to
        // ui_ic_bulb.
        UI_HAZARD_ICON.put("FIRE",              R.drawable.ui_ic_flame);
        UI_HAZARD_ICON.put("FLOOD",             R.drawable.ui_ic_waves);
        UI_HAZARD_ICON.put("LANDSLIDE",         R.drawable.ui_ic_mountain);
        UI_HAZARD_ICON.put("STRUCTURAL_DAMAGE", R.drawable.ui_ic_building);
        UI_HAZARD_ICON.put("ROAD_ACCIDENT",     R.drawable.ui_ic_car);
        UI_HAZARD_ICON.put("MEDICAL",           R.drawable.ui_ic_heart);
        UI_HAZARD_ICON.put("DROWNING",          R.drawable.ui_ic_drop);
        UI_HAZARD_ICON.put("ANIMAL_HAZARD",     R.drawable.ui_ic_paw);
        UI_HAZARD_ICON.put("CRIME",             R.drawable.ui_ic_shield);
        UI_HAZARD_ICON.put("OTHER",             R.drawable.ui_ic_alert);
    }

    static {
        // "heart-pulse" and "hand-heart" share one drawable, and "wheat" maps to the layers icon.
        UI_HOTLINE_ICON.put("shield",       R.drawable.ui_ic_shield);
        UI_HOTLINE_ICON.put("ambulance",    R.drawable.ui_ic_amb);
        UI_HOTLINE_ICON.put("flame",        R.drawable.ui_ic_flame);
        UI_HOTLINE_ICON.put("heart-pulse",  R.drawable.ui_ic_heart);
        UI_HOTLINE_ICON.put("badge",        R.drawable.ui_ic_badge);
        UI_HOTLINE_ICON.put("zap",          R.drawable.ui_ic_zap);
        UI_HOTLINE_ICON.put("wheat",        R.drawable.ui_ic_layers);
        UI_HOTLINE_ICON.put("hand-heart",   R.drawable.ui_ic_heart);
        UI_HOTLINE_ICON.put("droplet",      R.drawable.ui_ic_drop);
    }

    static {
        // Categories outside these five fall back to ui_ic_mega.
        UI_ANNOUNCEMENT_ICON.put("Weather",    R.drawable.ui_ic_cloud);
        UI_ANNOUNCEMENT_ICON.put("Advisory",   R.drawable.ui_ic_info);
        UI_ANNOUNCEMENT_ICON.put("Evacuation", R.drawable.ui_ic_evac);
        UI_ANNOUNCEMENT_ICON.put("Health",     R.drawable.ui_ic_heart);
        UI_ANNOUNCEMENT_ICON.put("General",    R.drawable.ui_ic_mega);
    }

    static {
        // Same five category keys as UI_ANNOUNCEMENT_ICON.
        ANNOUNCEMENT_CATEGORY_COLOR.put("Weather",    0xFF175CD3);
        ANNOUNCEMENT_CATEGORY_COLOR.put("Advisory",   0xFF0E7090);
        ANNOUNCEMENT_CATEGORY_COLOR.put("Evacuation", 0xFF6927DA);
        ANNOUNCEMENT_CATEGORY_COLOR.put("Health",     0xFF067647);
        ANNOUNCEMENT_CATEGORY_COLOR.put("General",    0xFF475467);
    }

    static {
        // SOSTriggered reuses PriorityAlert's siren icon, and AnnouncementReply reuses the chat
        // icon.
        NOTIF_TYPE_ICON.put("ReportStatusUpdate", R.drawable.ic_info);
        NOTIF_TYPE_ICON.put("NewAnnouncement",    R.drawable.ic_announcement);
        NOTIF_TYPE_ICON.put("PriorityAlert",      R.drawable.ic_siren);
        NOTIF_TYPE_ICON.put("SOSTriggered",       R.drawable.ic_siren);
        NOTIF_TYPE_ICON.put("NewChatMessage",     R.drawable.ic_chat);
        NOTIF_TYPE_ICON.put("NewTip",             R.drawable.ic_tips);
        NOTIF_TYPE_ICON.put("SystemMessage",      R.drawable.ic_info);
        NOTIF_TYPE_ICON.put("SystemNotice",       R.drawable.ic_announcement);
        NOTIF_TYPE_ICON.put("AnnouncementReply",  R.drawable.ic_chat);
        // MissedCall is the only type given an icon with no matching color entry below.
        NOTIF_TYPE_ICON.put("MissedCall",          R.drawable.ic_call);

        // Read with containsKey before get, because unboxing a missing value would throw.
        NOTIF_TYPE_COLOR.put("ReportStatusUpdate", 0xFF2563EB);
        NOTIF_TYPE_COLOR.put("NewAnnouncement",    0xFF7C3AED);
        NOTIF_TYPE_COLOR.put("PriorityAlert",      0xFFDC2626);
        NOTIF_TYPE_COLOR.put("SOSTriggered",       0xFFDC2626);
        NOTIF_TYPE_COLOR.put("NewChatMessage",     0xFF0891B2);
        NOTIF_TYPE_COLOR.put("NewTip",             0xFFD97706);
        NOTIF_TYPE_COLOR.put("SystemMessage",      0xFF6B7280);
        NOTIF_TYPE_COLOR.put("SystemNotice",       0xFF0EA5A4);
        NOTIF_TYPE_COLOR.put("AnnouncementReply",  0xFF7C3AED);
    }

    // Stay-open banner with a countdown.
    private android.view.View bannerStayOpen;
    /**
     * Written only by stayOpenBannerTick.
     */
    private android.widget.TextView tvBannerStayOpenCountdown;
    /**
     * Runs stayOpenBannerTick; activateStayOpenLock removes it before posting, so only one
     * countdown chain exists.
     */
    private final android.os.Handler stayOpenBannerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Static, so dismissal and lock state outlive a recreated activity within the same process.
     */
    // Set once the user dismisses the stay-open banner.
    private static boolean sStayOpenBannerDismissed;
    // True while lock task mode is active.
    private static boolean sLockTaskActive;
    // Ticks the countdown every second; releases the stay-open lock once it runs out
    // or the banner is dismissed.
    private final Runnable stayOpenBannerTick = new Runnable() {
        // Reads the remaining time from IncomingCallPoller on each tick, so the countdown follows
        // the poller's clock rather than a local one.
        @Override public void run() {
            // Zero or less means the call window is over.
            long ms = IncomingCallPoller.getRemainingMs();
            // Releasing here also stops the poller and marks the SOS resolved, so the lock is not
            // re-armed on the next resume.
            if (ms <= 0 || sStayOpenBannerDismissed) {
                releaseStayOpenLock();
                return;
            }
            // Worked example: 125000 ms gives 125 s, which is 2 minutes and 5 seconds for the
            // format string.
            long totalSecs = ms / 1000L;
            long mm = totalSecs / 60L;
            long ss = totalSecs % 60L;
            tvBannerStayOpenCountdown.setText(getString(R.string.home_stay_open_countdown, mm, ss));
            // One-second cadence; this tick chain is stopped by releaseStayOpenLock and onPause.
            stayOpenBannerHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Filled by loadTips; the home card strip shows at most HOME_TIPS_LIMIT of them.
     */
    private static JSONArray sTips = new JSONArray();
    /**
     * Once true, onCreate renders the cached tips instead of fetching.
     */
    private static boolean sTipsLoaded;
    /**
     * Holds skeleton cards first and tip cards later.
     */
    private LinearLayout containerTips;
    // ── Tips and Safety ───────────────────────────────────────────────────────
    private ProgressBar progressTips;
    /**
     * Hidden with the "see all" link when there are no tips or the first fetch fails.
     */
    private HorizontalScrollView scrollTips;
    /**
     * Opens TipsActivity without a transition animation.
     */
    private android.widget.TextView tvTipsSeeAll;

    // ── Location-popup refresh ────────────────────────────────────────────
    private static final long LOCATION_POPUP_REFRESH_MS = 60_000L;
    /**
     * Drives the one-minute address and timestamp refresh of the location popup.
     */
    private final Handler locationPopupHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while the location popup is open; stopCurrentLocationPopupUpdates removes and clears it.
     */
    private Runnable locationPopupRefreshRunnable;
    /**
     * Non-null only while the location popup is open; async callbacks check it to drop results
     * that arrive after dismissal.
     */
    private PopupWindow currentLocationPopup;
    /**
     * Removed from locationManager in stopCurrentLocationPopupUpdates when set.
     */
    private LocationListener currentLocationPopupListener;

    // ── Live location for popup ───────────────────────────────────────────
    private LiveLocation liveLocation;
    /**
     * Listener that feeds new fixes into the open location popup; replaced on each open and
     * removed on dismissal.
     */
    private LiveLocation.Listener popupFixListener;

    // Latest fix shown in the location popup, its accuracy and when it arrived.
    // Last fix shown in the current-location popup.
    private Double lastPopupLat, lastPopupLng;
    /**
     * Null when the fix reported no accuracy; then the label omits the accuracy part.
     */
    private Float  lastPopupAccuracyM;
    /**
     * Zero until the first fix arrives, so updateLocationPopupTimestampLabel draws nothing before
     * then.
     */
    private long   lastPopupUpdateAt;
    // Last lat/lng the address line was resolved for, so the popup re-resolves the address
    // only once the fix has moved noticeably.
    private Double lastResolvedLat;
    /**
     * Paired with lastResolvedLat; both are reset to null each time the popup opens, so the first
     * fix always resolves an address.
     */
    private Double lastResolvedLng;

    // ── SOS compact bar ──────────────────────────────────────────────────
    private View sosCompactTag, sosCompactCore, sosCompactHalo, sosCompactGlow;
    /**
     * The fill view is scaled horizontally by setSosHoldProgress to show hold progress.
     */
    private View sosCompactBar, sosCompactFill;
    /**
     * The big and small text groups cross-fade as the bar collapses in applySosMorph.
     */
    private View sosCompactSmall, sosCompactBig;
    /**
     * Its start margin is lerped between 14 and 12 dp during the morph.
     */
    private View sosCompactTexts;
    // The compact SOS button. It shares the hold handling with cardUrgent and
    // mirrors the card's title and subtitle.
    private View sosCompactWrap;
    /**
     * Its horizontal padding shrinks as the bar collapses.
     */
    private LinearLayout sosCompactRow;
    /**
     * Shows the lock or siren icon, chosen by syncSosCompactText.
     */
    private ImageView ivSosCompactIcon;
    /**
     * Short copy for the fully collapsed bar.
     */
    private TextView tvSosCompactTitle, tvSosCompactSub;
    /**
     * Mirrors of the card's own title and subtitle, shown while the bar is still large.
     */
    private TextView tvSosCompactBigTitle, tvSosCompactBigSub;
    /**
     * Tracks the last applied visibility so setSosCompactShown toggles views only on real changes.
     */
    private boolean sosCompactShown = false;
    /**
     * True while the SOS hold was started on the compact pinned bar. Lets
     * setSosCompactShown() cancel that hold when the bar is hidden.
     */
    private boolean sosHoldFromCompact = false;


    /**
     * Sets up everything once; per-visit work such as polling, status reload and lock sync is left
     * to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any view or launcher work; registerForActivityResult has to run during
        // creation, which is why both launchers are registered here.
        super.onCreate(savedInstanceState);

        // Set when the hero-logo fly-in should run.
        boolean heroTransition = getIntent().getBooleanExtra("hero_transition", false);

        // Enabled before setContentView so the layout is drawn edge to edge from the first frame,
        // with the insets listener below supplying padding.
        EdgeToEdge.enable(this);
        // Every findViewById below depends on this layout.
        setContentView(R.layout.activity_main);

        // Fit helpers size the header and filter rows for the screen before content is bound.
        Fit.attach(this);
        Fit.homeHeader(this);
        Fit.homeFilters(this);
        // Stored before the insets listener so onResume and the coach-mark tour can scroll it.
        scrollHomeContent = findViewById(R.id.scroll_home);
        // Pads the root by the system bar insets, using the larger of the bottom bar or the
        // keyboard for the bottom edge.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // Status and navigation bar sizes.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Keyboard inset; zero while the keyboard is closed.
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Always apply bottom — keyboard inset is 0 when closed, full height when open
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            // The insets are returned unconsumed so child views can still react to them.
            return insets;
        });
        // Highlights the Home tab in the shared bottom navigation.
        setupBottomNav("home");

        // Coach marks tour is shown later (flag set here)
        pendingCoachMarkTour = getIntent().getBooleanExtra("show_coachmarks", false);
        // Removed so a configuration change that recreates the activity does not show the tour
        // again.
        getIntent().removeExtra("show_coachmarks");

        // Replaying the tour — re-arm it, keeping this Home instance.
        if (getIntent().getBooleanExtra("replay_tour", false)) {
            // Consumed here for the same reason as show_coachmarks.
            getIntent().removeExtra("replay_tour");
            // A replay also starts the tour only after account status loads, through
            // startPendingCoachMarkTourIfAny.
            pendingCoachMarkTour = true;
            // Makes maybeStartCoachMarkTour skip the WelcomeActivity hand-off at the end.
            replayingTour = true;
        }

        // Only noted here; openNotificationsIfAsked acts on it in onResume, after the layout
        // exists.
        pendingOpenNotifications = getIntent().getBooleanExtra("openNotifications", false);

        // ── Notification permission (Android 13+) ─────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // Holds back checkAllPermissionsOnOpen so the all-permissions dialog is not stacked on
            // top of this one.
            notifPermissionPending = true;
            // The answer arrives in onRequestPermissionsResult, which shows the call-capability
            // notice afterwards.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
        } else {
            // With nothing to ask, the notice is shown right away, after the same short delay.
            showCallCapabilityNoticeDelayed();
        }

        // Ensure FCM device token is registered with the server
        FcmTokenHelper.registerIfPossible(getApplicationContext());

        // Start background poller if online calls are not known to be supported
        if (!FcmTokenHelper.isKnownToSupportOnlineCalls(getApplicationContext())) {
            // Only devices not known to support online calls resume the in-app call polling and
            // stay-open lock for an SOS that is still running.
            resumePollingForActiveSosIfAny();
        }

        // Pull-to-refresh reloads every section plus account status.
        setupSwipeToRefresh();

        // Lottie view behind the SOS card.
        alarm = findViewById(R.id.alarm);
        // Set to play once so the end listener can add a pause between plays.
        alarm.setRepeatCount(0); // play once
        // Replays forever with a 3 s pause; applyAccountRestrictions and onPause cancel it, and
        // onResume starts it again.
        alarm.addAnimatorListener(new android.animation.Animator.AnimatorListener() {
            // The other callbacks are required by the interface and left empty.
            @Override public void onAnimationStart(android.animation.Animator animation) {}
            // Each end schedules another play; a cancelled animation also ends, so this can
            // schedule a play after cancellation.
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                // Wait 3 seconds then play again
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> alarm.playAnimation(), 3000);
            }
            // Empty: only the end event matters.
            @Override public void onAnimationCancel(android.animation.Animator animation) {}
            // Empty: repeat count is zero, so there are no repeat events.
            @Override public void onAnimationRepeat(android.animation.Animator animation) {}
        });
        // Starts the first cycle.
        alarm.playAnimation();


        // Request location permission for SOS
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // A denial leaves location off without further prompts from this launcher.
                    if (isGranted) {
                        // Starts the shared live-location tracker.
                        requestSosLocation();
                    }
                });

        // Permission launcher for several permissions at once
        allPermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onAllPermissionsResult);

        // Init location tracking
        locationManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        // Created here and also lazily in requestSosLocation and the popup, since those can run
        // first in some paths.
        liveLocation    = new LiveLocation(this);

        // Request location immediately on app open
        requestSosLocation();

        // ── SOS card ──────────────────────────────────────────────────────────
        setupSosCard();

        // ── Filter pills + Recent Reports ─────────────────────────────────────
        tvFilterPending  = findViewById(R.id.tv_filter_pending);
        // The filter pills are found before any code that styles them.
        tvFilterActive   = findViewById(R.id.tv_filter_active);
        // Its group label is passed as the literal "Resolved", matching the statusGroup values.
        tvFilterResolved = findViewById(R.id.tv_filter_resolved);
        // Wired to selectStatusGroup("Closed") below.
        tvFilterClosed   = findViewById(R.id.tv_filter_closed);
        // Hidden by onReportsFetched on every outcome.
        progressRecentReports = findViewById(R.id.progress_recent_reports);
        // Also serves as a retry button; see its click listener below.
        tvRecentReportsEmpty  = findViewById(R.id.tv_recent_reports_empty);
        // Shown only for the empty state, never with the error message.
        ivRecentReportsEmpty  = findViewById(R.id.iv_recent_reports_empty);
        // Filled with skeleton rows before the first load.
        containerRecentReports= findViewById(R.id.container_recent_reports);
        // Toggles between the capped list and the full list.
        tvRecentReportsToggle = findViewById(R.id.tv_recent_reports_toggle);

        // Each pill passes its exact group name, which must match the report JSON's statusGroup.
        tvFilterPending.setOnClickListener(v -> selectStatusGroup("Pending"));
        tvFilterActive.setOnClickListener(v -> selectStatusGroup("Active"));
        tvFilterResolved.setOnClickListener(v -> selectStatusGroup("Resolved"));
        tvFilterClosed.setOnClickListener(v -> selectStatusGroup("Closed"));
        // Reloading with a skeleton after an error gives visible feedback while the retry is in
        // flight.
        tvRecentReportsEmpty.setOnClickListener(v -> loadRecentReports(true));
        // Expanding or collapsing only redraws the cached list; no request is made.
        tvRecentReportsToggle.setOnClickListener(v -> {
            // Reset to false whenever the selected group changes.
            reportsExpanded = !reportsExpanded;
            // Draws from sAllReports, the shared cache, not a fresh fetch.
            renderReports(sAllReports);
        });
        // Styles the pills right away; updateFilterBadges inside returns early until reports have
        // loaded.
        updateFilterPillStyles();

        // ── Hotlines ──────────────────────────────────────────────────────────
        progressHotlines      = findViewById(R.id.progress_hotlines);
        // Shown while skeleton chips are loading.
        scrollHotlines        = findViewById(R.id.scroll_hotlines);
        // Filled with skeleton chips on a cold load, real chips later.
        containerHotlines     = findViewById(R.id.container_hotlines);
        // A cached list is drawn without fetching; only pull-to-refresh fetches hotlines again.
        if (sHotlinesLoaded) {
            // Redraws from the static cache on recreation.
            renderHotlines(sHotlines);
        } else {
            // true fills the strip with skeleton chips before the request.
            loadHotlines(true);
        }

        // ── Announcements ─────────────────────────────────────────────────────
        progressAnnouncements = findViewById(R.id.progress_announcements);
        // Shown while skeleton cards load and hidden when empty.
        scrollAnnouncements   = findViewById(R.id.scroll_announcements);
        // Holds at most three announcement cards.
        containerAnnouncements= findViewById(R.id.container_announcements);
        // Hidden during the skeleton and for an empty list.
        tvAnnouncementsSeeAll = findViewById(R.id.tv_announcements_see_all);
        // Opens the full announcements screen.
        tvAnnouncementsSeeAll.setOnClickListener(v -> {
            // Suppress the system default activity transition.
            startActivity(new android.content.Intent(this, AnnounceActivity.class));
            // Zero resources suppress the enter and exit animations for this switch.
            overridePendingTransition(0, 0);
        });
        // A cached list is drawn without fetching.
        if (sAnnouncementsLoaded) {
            // Recreation reuses the last successful fetch.
            renderAnnouncements(sAnnouncements);
        } else {
            // Cold load: skeleton first, then fetch.
            loadAnnouncements(true);
        }

        // ── Tips and Safety ───────────────────────────────────────────────────
        progressTips      = findViewById(R.id.progress_tips);
        // Hidden on empty lists and on a failed first load.
        scrollTips        = findViewById(R.id.scroll_tips);
        // Filled with skeleton cards first.
        containerTips     = findViewById(R.id.container_tips);
        // Hidden until tips render.
        tvTipsSeeAll      = findViewById(R.id.tv_tips_see_all);
        // Opens the full tips screen with no tip preselected.
        tvTipsSeeAll.setOnClickListener(v -> {
            // No tipId extra here, unlike a card tap.
            startActivity(new android.content.Intent(this, TipsActivity.class));
            // Suppresses the transition animation, matching the other in-app switches.
            overridePendingTransition(0, 0);
        });
        // Cached tips render at once; otherwise a cold fetch with skeleton runs.
        if (sTipsLoaded) {
            // Draws from the static cache.
            renderTips(sTips);
        } else {
            // Cold load with skeleton cards.
            loadTips(true);
        }

        // ── Header location + bell popups ─────────────────────────────────────
        findViewById(R.id.ic_location).setOnClickListener(this::showCurrentLocationPopup);
        // Both header icons share the open-popup and reopen-guard fields, so only one popup is
        // open at a time.
        findViewById(R.id.ic_bell).setOnClickListener(this::showNotificationsPopup);

        // ── Profile icon → open Settings ──────────────────────────────────────
        findViewById(R.id.ic_profile).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));

        // Set from the hero_transition extra at the top of onCreate.
        if (heroTransition) {
            // Isolated: must never crash onCreate — if anything throws, just show the screen.
            try { runHeroLogoOverlay(); } catch (Throwable ignored) { /* non-fatal */ }
        }

        // Registered with this activity as lifecycle owner, so it is dropped on destroy.
        getOnBackPressedDispatcher().addCallback(
                this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // A back press first closes an open header popup.
                        if (openHeaderPopup != null && openHeaderPopup.isShowing()) {
                            // The dismiss listener then clears the popup fields and records the
                            // reopen guard.
                            openHeaderPopup.dismiss();
                            // This back press is consumed.
                            return;
                        }
                        // With no popup open, the callback disables itself so the dispatcher falls
                        // through to the default back handling.
                        setEnabled(false);
                        // Re-dispatches the same press to the next handler, which is the default
                        // behaviour now that this one is disabled.
                        getOnBackPressedDispatcher().onBackPressed();
                        // Re-enabled for the next press; if the default handling finished the
                        // activity, this has no effect.
                        setEnabled(true);
                    }
                });

        // ── Stay Open banner ─────────────────────────────────────────────────
        bannerStayOpen = findViewById(R.id.banner_stay_open);
        // Updated once per second by stayOpenBannerTick.
        tvBannerStayOpenCountdown = findViewById(R.id.tv_banner_stay_open_countdown);

        // The dismiss button releases the whole lock, not only the banner.
        findViewById(R.id.btn_banner_stay_open_dismiss)
                .setOnClickListener(v -> releaseStayOpenLock());

        // Registered on the poller's static hook, so it may fire after this instance is gone; it
        // reaches the activity through sActiveInstance.
        IncomingCallPoller.setCallDeliveredListener(() -> {
            // Marked resolved first, so a later resume or active_sos check does not re-arm the
            // lock for this SOS.
            markStayOpenResolved(IncomingCallPoller.getActiveSosId());
            // Only a visible instance can call stopLockTask and clear the window flag.
            if (sActiveInstance != null) {
                // Releases the banner, screen-on flag and lock task on the visible instance.
                sActiveInstance.releaseStayOpenLock();
            } else {
                // With no activity in front, only the poller is stopped; the next onResume
                // releases the remaining lock because the call window is then over.
                IncomingCallPoller.stop();
            }
        });

        // Hooks the app bar offset to the SOS card morph.
        setupAppBarColorBlend();
        // Adds the fixed community link cards.
        bindBaleteLinks();
    }

    // ── Hero logo transition into Home ────────────────────────────────────────
    // Overlays the logo snapshot from HeroLogoTransition at the recorded start
    // position, covers the root with a colour scrim and hides the Home content,
    // then flies the logo to Home's toolbar logo (see HeroLogoTransition.easeInOut)
    // and reveals the content staggered once the overlay is removed.
    //
    // Any exception here falls through harmlessly — the activity just shows.
    private void runHeroLogoOverlay() {
        // Looked up before the try so the catch can still reveal the content area.
        ViewGroup contentArea = findHeroContentArea();
        // The whole setup is wrapped so nothing here can ever propagate and crash
        // onCreate. If it throws, the content is made visible immediately instead.
        try {
            // Any failure inside falls through to the catch below.
            runHeroLogoOverlaySetup(contentArea);
        } catch (Throwable t) {
            // Undoes the alpha and offset the setup may have applied, so Home is never left
            // hidden.
            if (contentArea != null) {
                // Walks every direct child, matching the loop that hid them.
                for (int i = 0; i < contentArea.getChildCount(); i++) {
                    View child = contentArea.getChildAt(i);
                    // Restores full opacity.
                    child.setAlpha(1f);
                    // Clears the 24 dp start offset.
                    child.setTranslationY(0f);
                }
            }
        }
    }

    /**
     * Reads the start geometry, hides the content, covers the window with a scrim and overlay,
     * then waits for the target logo's layout before animating.
     */
    private void runHeroLogoOverlaySetup(final ViewGroup contentArea) {
        // The extras were written by the previous screen.
        Intent intent = getIntent();
        // Screen-space X of the logo's top-left corner at the start.
        final int startX   = intent.getIntExtra("hero_start_x", -1);
        // Screen-space Y of the same corner.
        final int startY   = intent.getIntExtra("hero_start_y", -1);
        // Square side in pixels.
        final int startSize = intent.getIntExtra("hero_start_size", -1);
        // The bitmap of the logo taken on the previous screen; null means nothing was captured.
        final Bitmap snapshot = HeroLogoTransition.takeSnapshot();
        // Any missing piece returns before anything is hidden, so Home shows normally.
        if (startX < 0 || startY < 0 || startSize <= 0 || snapshot == null) return;

        // The decor view is the parent for the scrim and overlay, so they cover the whole window,
        // system bar areas included.
        final ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // The fly-in target: Home's toolbar logo.
        final View ivAppLogo = findViewById(R.id.iv_app_logo);
        // Returning here also leaves content untouched.
        if (root == null || ivAppLogo == null) return;

        // Captured once; every hide and reveal loop below uses this same count.
        final int childCount = (contentArea != null) ? contentArea.getChildCount() : 0;
        // Used to convert the 24 dp offset into pixels.
        final float dp = getResources().getDisplayMetrics().density;

        // On a density of 2.0 this is 48 px.
        final float hideOffset = 24f * dp;

        // Hide the content from frame 0 — this is what kills the double-draw flicker.
        if (contentArea != null) {
            // Hides every direct child of the scroll content before the first frame.
            for (int i = 0; i < childCount; i++) {
                View child = contentArea.getChildAt(i);
                // Fully transparent until the reveal.
                child.setAlpha(0f);
                // Shifted down so the reveal can slide each child back up.
                child.setTranslationY(hideOffset);
            }
        }

        // Full-screen colour scrim covering everything under the overlay.
        final View scrim = new View(this);
        // Solid background in the previous screen's color, hiding the Home layout under the
        // overlay.
        scrim.setBackgroundColor(ContextCompat.getColor(this, R.color.login_bg));
        // Added to the decor view so it sits above all activity content.
        root.addView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Shows the snapshot bitmap as the flying logo.
        final ImageView overlay = new ImageView(this);
        // The snapshot bitmap taken on the previous screen.
        overlay.setImageBitmap(snapshot);
        // Keeps the bitmap's aspect ratio inside the square.
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A pivot at 0,0 makes scaling grow from the top-left, so X and Y stay the corner the
        // target location describes.
        overlay.setPivotX(0);
        // Same top-left pivot on the vertical axis.
        overlay.setPivotY(0);
        // Large elevation keeps the overlay drawn above the scrim.
        overlay.setElevation(999f);
        // A square of startSize pixels.
        root.addView(overlay, new ViewGroup.LayoutParams(startSize, startSize));
        // Placed at the raw screen coordinates first; go() corrects them into root coordinates.
        overlay.setX(startX);
        // Same initial placement for Y.
        overlay.setY(startY);

        // The pre-draw path and the 1500 ms fallback both call go; this one-element array lets the
        // lambda record that the first caller has already run it.
        final boolean[] started = { false };
        // Works out start and target positions, then runs the flight, revealing content when it
        // ends.
        final Runnable go = () -> {
                            // The first caller wins; a finishing activity skips the animation.
                            if (started[0] || isFinishing()) return;
                            // Set before any work so a re-entry during setup also returns.
                            started[0] = true;

                            // Any exception in this block removes the overlay and reveals content
                            // in the catch below.
                            try {

                            // Root's own screen position, used to turn screen coordinates into the
                            // root's coordinate space.
                            int[] rootLoc = new int[2];
                            // On edge-to-edge layouts this is usually 0,0, but the subtraction
                            // keeps it correct otherwise.
                            root.getLocationOnScreen(rootLoc);

                            // Target = footprint of Home's toolbar app logo, recomputed
                            // live each attempt so any late layout/inset shift is covered.
                            int[] targetLoc = new int[2];
                            // Read fresh at start time, after layout has settled.
                            ivAppLogo.getLocationOnScreen(targetLoc);
                            // The logo is treated as square, so width alone gives the target size.
                            int targetSize = ivAppLogo.getWidth();
                            // Zero width means the fallback timer fired before layout.
                            if (targetSize <= 0) {
                                // Defensive: unexpected layout state — remove the
                                // overlay and reveal Home so it is never left blank.
                                root.removeView(overlay);
                                // Without the scrim, Home becomes visible underneath.
                                root.removeView(scrim);
                                // Reveals everything hidden at frame 0.
                                if (contentArea != null) {
                                    // Same child count captured when hiding.
                                    for (int i = 0; i < childCount; i++) {
                                        View child = contentArea.getChildAt(i);
                                        // Full opacity.
                                        child.setAlpha(1f);
                                        // No offset.
                                        child.setTranslationY(0f);
                                    }
                                }
                                // No animation is started on this path.
                                return;
                            }

                            // Start relative to root; with root at 0,0 a startX of 300 stays 300.
                            float sx  = startX - rootLoc[0];
                            // Same conversion for Y.
                            float sy  = startY - rootLoc[1];
                            // Target relative to root.
                            float tx  = targetLoc[0] - rootLoc[0];
                            // Same conversion for the target Y.
                            float ty  = targetLoc[1] - rootLoc[1];
                            // For example, a 96 px target and a 240 px start give 0.4.
                            float tgtScale = (float) targetSize / startSize;

                            // Re-placed in root coordinates before animating.
                            overlay.setX(sx);
                            // Same correction for Y.
                            overlay.setY(sy);
                            // Starts unscaled so the animators interpolate from 1.
                            overlay.setScaleX(1f);
                            // Both axes scale together.
                            overlay.setScaleY(1f);

                            // X travels from start to target.
                            ObjectAnimator mx = ObjectAnimator.ofFloat(overlay, View.X, sx, tx);
                            // Y travels alongside.
                            ObjectAnimator my = ObjectAnimator.ofFloat(overlay, View.Y, sy, ty);
                            // Scale shrinks or grows to the target size.
                            ObjectAnimator sxA = ObjectAnimator.ofFloat(overlay, View.SCALE_X, 1f, tgtScale);
                            // Same factor on Y keeps the square.
                            ObjectAnimator syA = ObjectAnimator.ofFloat(overlay, View.SCALE_Y, 1f, tgtScale);
                            // The four animators run as one set so position and size stay in step.
                            AnimatorSet set = new AnimatorSet();
                            // All four start together.
                            set.playTogether(mx, my, sxA, syA);
                            // Duration and easing come from HeroLogoTransition so both screens
                            // share the timing.
                            set.setDuration(HeroLogoTransition.TRAVEL_DURATION_MS);
                            // The shared ease-in-out curve.
                            set.setInterpolator(HeroLogoTransition.easeInOut());
                            // Cleanup and reveal happen only when the flight ends.
                            set.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator a) {
                                    // Removes the scrim first, uncovering Home.
                                    root.removeView(scrim);
                                    // Then removes the flying logo.
                                    root.removeView(overlay);
                                    // Without a content area there is nothing to reveal.
                                    if (contentArea == null) return;
                                    // At most six distinct delays are used.
                                    int staggered = Math.min(childCount, 6);
                                    // 30 ms between children.
                                    long stepMs = 30L;
                                    // Every hidden child gets its own reveal animation.
                                    for (int i = 0; i < childCount; i++) {
                                        // Same order as the hiding loop.
                                        View child = contentArea.getChildAt(i);
                                        // Children 0 to 5 start at 0, 30, 60, 90, 120 and 150 ms;
                                        // any child from index 6 on starts at 180 ms.
                                        long delay = Math.min(i, staggered) * stepMs;
                                        // Fades in and slides back to its natural position.
                                        child.animate()
                                                .alpha(1f)
                                                .translationY(0f)
                                                .setStartDelay(delay)
                                                .setDuration(HeroLogoTransition.CONTENT_REVEAL_MS)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .start();
                                    }
                                }
                            });
                            // The set owns the four animators from here.
                            set.start();

                            } catch (Throwable t) {
                                // Anything during animation setup/start fails: remove
                                // the overlay and reveal Home so it is never left blank.
                                root.removeView(overlay);
                                // The catch removes the scrim after the overlay, the same order as
                                // the success path.
                                root.removeView(scrim);
                                // Same reveal as the zero-width path.
                                if (contentArea != null) {
                                    // Same child count as the hiding loop.
                                    for (int i = 0; i < childCount; i++) {
                                        View child = contentArea.getChildAt(i);
                                        // Full opacity.
                                        child.setAlpha(1f);
                                        // No offset.
                                        child.setTranslationY(0f);
                                    }
                                }
                            }
        };

        // Wait for Home's app logo to be laid out, then drive the animation.
        root.getViewTreeObserver().addOnPreDrawListener(
                new android.view.ViewTreeObserver.OnPreDrawListener() {
                    // Called before each frame until the listener removes itself.
                    @Override
                    public boolean onPreDraw() {
                        // Returning true lets the frame draw; the listener keeps waiting until the
                        // logo has a width.
                        if (ivAppLogo.getWidth() <= 0) return true;
                        // A dead observer cannot be modified, hence the check.
                        if (root.getViewTreeObserver().isAlive()) {
                            // Removed at once so the animation is scheduled only from this first
                            // valid frame.
                            root.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // Two frames after first valid layout so we read a settled position.
                        root.postOnAnimation(() -> root.postOnAnimation(go));
                        // The frame is never cancelled.
                        return true;
                    }
                });
        // Fallback: run the same path after a timeout if the logo is never laid out.
        root.postDelayed(go, 1500);
    }

    /** Returns the first child of R.id.scroll_home if it is a ViewGroup, else null. */
    private ViewGroup findHeroContentArea() {
        // The main scroll view that wraps Home's content.
        View scroll = findViewById(R.id.scroll_home);
        // Without a ViewGroup there are no children to hide.
        if (!(scroll instanceof ViewGroup)) return null;
        // Cast after the instanceof check above.
        ViewGroup sv = (ViewGroup) scroll;
        // An empty scroll view yields nothing to hide.
        if (sv.getChildCount() == 0) return null;
        // The scroll view's single content child.
        View child = sv.getChildAt(0);
        // Its children are the sections that get hidden and revealed.
        return (child instanceof ViewGroup) ? (ViewGroup) child : null;
    }

    /**
     * Builds the tour's steps from whichever targets exist and are visible, in the order they
     * appear below.
     */
    private void maybeStartCoachMarkTour() {
        // The list order is the tour order; each missing view simply drops its step.
        List<CoachMarkOverlay.Step> steps = new ArrayList<>();
        // Restricted covers both Pending and Suspended accounts, as decided by AccountStatusCache.
        boolean restricted = AccountStatusCache.isRestricted(this);
        // Suspended gets the "on hold" copy; other restricted states get the "being checked" copy.
        boolean suspended = "Suspended".equals(AccountStatusCache.getStatus(this));

        // The account-status banner is only highlighted while it is visible.
        if (accountStatusBanner != null && accountStatusBanner.getVisibility() == View.VISIBLE) {
            // Included only while the banner is on screen.
            steps.add(new CoachMarkOverlay.Step(accountStatusBanner,
                    getString(suspended ? R.string.home_your_account_is_on_hold : R.string.home_your_account_is_being_checked),
                    suspended ? getString(R.string.home_please_contact_your_barangay_office) : getString(R.string.home_your_barangay_checks_your_id)));
        }

        // "Emergency" card — the SOS hold action.
        View sosCard = findViewById(R.id.card_urgent);
        // The SOS card step explains the lock while restricted and the three-second hold
        // otherwise.
        if (sosCard != null) {
            // Step text depends on whether the account is restricted.
            steps.add(new CoachMarkOverlay.Step(sosCard,
                    getString(restricted ? R.string.home_sos_once_you_are_approved : R.string.home_sos_hold_for_3_seconds),
                    restricted ? getString(R.string.home_this_card_unlocks_when_your) : getString(R.string.home_for_an_emergency_happening_to)));
        }

        // Emergency hotlines section header.
        View hotlines = findViewById(R.id.row_hotlines_header);
        // The hotlines header is used instead of the chips so the highlight stays in place while
        // chips load.
        if (hotlines != null) {
            steps.add(new CoachMarkOverlay.Step(hotlines,
                    getString(R.string.home_emergency_hotlines),
                    getString(R.string.home_call_the_right_office_in)));
        }

        // "My Reports" section — the filter the step points at lives inside its header row.
        if (tvFilterPending != null && tvFilterPending.getParent() instanceof View) {
            // Highlights the whole filter row, which is the pill's parent.
            steps.add(new CoachMarkOverlay.Step((View) tvFilterPending.getParent(),
                    getString(R.string.home_your_reports),
                    getString(R.string.home_follow_each_report_pending_being)));
        }

        // Bottom nav tabs.
        if (nav_report_center != null) { steps.add(new CoachMarkOverlay.Step(nav_report_center,
                getString(R.string.home_report_an_incident),
                getString(R.string.home_take_a_photo_of_what))); }
        // The nav fields are null-checked; a missing view only drops its step.
        if (nav_chat != null) { steps.add(new CoachMarkOverlay.Step(nav_chat,
                getString(R.string.home_chat_with_the_office),
                getString(R.string.home_message_your_barangay_or_a))); }
        // Announcements and tips share one step.
        if (nav_announce != null) { steps.add(new CoachMarkOverlay.Step(nav_announce,
                getString(R.string.home_announcements_and_tips),
                getString(R.string.home_official_advisories_from_your_barangay))); }

        // Notifications bell in the header.
        View bell = findViewById(R.id.ic_bell);
        // Last step: the bell.
        if (bell != null) {
            steps.add(new CoachMarkOverlay.Step(bell,
                    getString(R.string.home_notifications),
                    getString(R.string.home_updates_on_your_reports_messages)));
        }

        // The app bar is expanded without animation so targets sit at their resting positions.
        AppBarLayout appBar = findViewById(R.id.app_bar);
        // false means no animation.
        if (appBar != null) appBar.setExpanded(true, false);
        // Scrolls to the top for the same reason.
        if (scrollHomeContent != null) scrollHomeContent.scrollTo(0, 0);

        // Captured into a local for the completion lambda.
        final boolean replay = replayingTour;
        // Cleared now so a later first-run tour is not treated as a replay.
        replayingTour = false;
        // Give the just-expanded layout a beat to settle before measuring targets.
        View anchor = findViewById(android.R.id.content);
        // The 250 ms delay lets the expanded layout settle before the overlay measures its
        // targets.
        anchor.postDelayed(() -> {
            // When the tour finishes on a first run (not a replay), continue to WelcomeActivity.
            CoachMarkOverlay.start(this, steps, () -> {
                // Only a first run continues to WelcomeActivity.
                if (!replay) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                }
            });
        }, 250);
    }

    /**
     * Adds six fixed link cards, each opening its web page.
     */
    private void bindBaleteLinks() {
        // Cards are added in the order of the calls below.
        LinearLayout container = findViewById(R.id.container_balete_links);
        // The card's title, image and page are fixed here rather than fetched.
        addBaleteLinkCard(container, "Balete Official Website", R.drawable.balete_website,
                "https://www.baletebatangas.gov.ph/");
        addBaleteLinkCard(container, "Balete Municipal Police Station", R.drawable.balete_mps,
                "https://www.facebook.com/profile.php?id=61581225705474");
        addBaleteLinkCard(container, "Balete MDRRMO", R.drawable.balete_mdrrmo,
                "https://www.facebook.com/profile.php?id=100068886472743");
        addBaleteLinkCard(container, "Balete Bureau of Fire Protection", R.drawable.balete_bfp,
                "https://www.facebook.com/bfp.riva.balete.fs");
        addBaleteLinkCard(container, "Balete Coast Guard Sub-Station", R.drawable.balete_pcg,
                "https://www.facebook.com/cgss.balete");
        addBaleteLinkCard(container, "Balete Parish Church", R.drawable.balete_church,
                "https://www.facebook.com/parokyangbalete.2020");

        // Fit the cards to the horizontal scroller that holds them.
        if (container != null && container.getParent() instanceof HorizontalScrollView) {
            // Sizes the cards to the scroller; false picks the layout mode used for announcements
            // rather than tips.
            Fit.homeCards(this, (HorizontalScrollView) container.getParent(), container, false);
        }
    }

    /**
     * Inflates one card, sets its title and image, and opens the page in a browser on tap.
     */
    private void addBaleteLinkCard(LinearLayout container, String name, int imageResId, String url) {
        // Inflater bound to this activity's theme.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without attaching, so the parent's layout params apply, then added at the end.
        View card = inflater.inflate(R.layout.item_balete_link_card, container, false);

        // Thumbnail view; cropped for real images and padded for the fallback icon.
        ShapeableImageView ivThumb = card.findViewById(R.id.iv_balete_link_thumb);
        // Card title.
        TextView tvTitle = card.findViewById(R.id.tv_balete_link_title);

        // The name passed by the caller.
        tvTitle.setText(name);

        // A resource id of 0 means no image, which switches to the padded fallback icon.
        if (imageResId != 0) {
            // Real image fills the frame.
            ivThumb.setImageResource(imageResId);
            // Center-crop fills the frame and trims the overflow.
            ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // No padding, so the image reaches the card edges.
            ivThumb.setPadding(0, 0, 0, 0);
        } else {
            // Fallback shield icon.
            ivThumb.setImageResource(R.drawable.ic_shield_outline);
            // Tinted with the brand color resource.
            ivThumb.setImageTintList(ContextCompat.getColorStateList(this, R.color.brand_navy));
            // Center-inside keeps the whole icon visible.
            ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 28 dp of padding on all sides.
            int p = dp(28);
            // Same padding on every edge.
            ivThumb.setPadding(p, p, p, p);
        }

        // Opens the page with a view intent.
        card.setOnClickListener(v -> {
            try {
                // Any browser or handler for the URL can take it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // No app can handle the link, so a short message is shown instead of crashing.
                Toast.makeText(this, getString(R.string.home_couldn_t_open_the_link), Toast.LENGTH_SHORT).show();
            }
        });

        // Adds the shared press feedback.
        Ui12.pressable(card);
        // The card is appended to the strip.
        container.addView(card);
    }

    // ---------- UPPER ZONE: SOS "pinned morph" ----------
    // Once the SOS card scrolls up to its pin point under the toolbar, it is hidden and
    // a compact bar takes its place, shrinking down to 56 dp as the app bar keeps scrolling.

    private void setupAppBarColorBlend() {
        // Found for its offset listener.
        AppBarLayout appBar = findViewById(R.id.app_bar);
        MaterialCardView hero = findViewById(R.id.card_urgent);

        // Clip the compact bar to its rounded outline.
        sosCompactBar.setClipToOutline(true);

        // Every change of the app bar offset re-runs the morph.
        appBar.addOnOffsetChangedListener((layout, verticalOffset) -> updateSosMorph(verticalOffset));
    }

    /**
     * Decides from the app bar offset whether the card has reached its pin line; if so it hides
     * the card and sizes the compact bar to the card's visible height.
     */
    private void updateSosMorph(int verticalOffset) {
        // Saved so onPause can persist it.
        lastAppBarOffset = verticalOffset;
        // Looked up on each call.
        MaterialCardView sosCard = findViewById(R.id.card_urgent);
        // The pin line is 8 dp below the top of the scrolling area.
        int pinTop = dp(8);
        // Zero before first layout, which treats the card as unpinned.
        int cardHeight = sosCard.getHeight();
        // The card's top shifted by the app bar offset, which is zero or negative.
        int cardTop = sosCard.getTop() + verticalOffset;
        // Fully compact by default, used when the card is no taller than the minimum.
        float fraction = 1.0f;
        // Once the card's top passes the pin line, the compact bar takes over.
        if (cardHeight != 0 && cardTop < pinTop) {
            // The bar never gets shorter than 56 dp.
            int minHeight = dp(56);
            // Visible height below the pin line; with density 1, card height 200, top 100 and
            // offset -120, cardTop is -20 and height is max(56, 172) = 172.
            int height = Math.max(minHeight, cardTop + cardHeight - pinTop);
            // Guards against dividing by zero when the card is already minimal.
            if (cardHeight > minHeight) {
                // With the numbers above, 1 - (172-56)/(200-56) = 1 - 116/144, about 0.19.
                fraction = 1.0f - (float) (height - minHeight) / (cardHeight - minHeight);
            }
            // Sizes and styles the compact bar for this fraction.
            applySosMorph(fraction, height);
            // Showing the bar may cancel nothing; hiding it may cancel a compact-started hold.
            setSosCompactShown(true);
            // Alpha rather than visibility, so the card keeps its place in the layout and the app
            // bar's scroll range stays fixed.
            sosCard.setAlpha(0f);
            // The unpinned path below is skipped.
            return;
        }
        // Above the pin line the compact bar is hidden.
        setSosCompactShown(false);
        // The full card shows again.
        sosCard.setAlpha(1f);
    }

    // fraction 0 = full-size pinned bar, 1 = fully collapsed compact bar.
    private void applySosMorph(float fraction, int height) {
        // Clamped to 0..1 so the lerps never overshoot.
        float t = Math.max(0f, Math.min(1f, fraction));

        // The bar's margins and height are edited in place.
        ViewGroup.MarginLayoutParams bar = (ViewGroup.MarginLayoutParams) sosCompactBar.getLayoutParams();
        // Side margins go from 20 dp to 16 dp as the bar collapses.
        int side = lerpDp(20f, 16f, t);
        // Layout params are set only when a value changed, which avoids a layout pass on every
        // scroll frame.
        if (bar.height != height || bar.leftMargin != side) {
            // Height comes straight from updateSosMorph.
            bar.height = height;
            // Both sides get the same margin.
            bar.leftMargin = side;
            // Right margin matches the left.
            bar.rightMargin = side;
            // Applies the new params.
            sosCompactBar.setLayoutParams(bar);
        }

        // The halo ring shrinks from 58 to 44 dp.
        ViewGroup.LayoutParams halo = sosCompactHalo.getLayoutParams();
        // Rounded pixels for this fraction.
        int haloSize = lerpDp(58f, 44f, t);
        // The core is resized only when the halo size changed.
        if (halo.width != haloSize) {
            // Square halo.
            halo.width = haloSize;
            // Height matches width.
            halo.height = haloSize;
            // Applies the halo size.
            sosCompactHalo.setLayoutParams(halo);
            // The core sits inside the halo.
            ViewGroup.LayoutParams core = sosCompactCore.getLayoutParams();
            // Core shrinks from 46 to 34 dp.
            core.width = lerpDp(46f, 34f, t);
            // Kept square.
            core.height = core.width;
            // Applies the core size.
            sosCompactCore.setLayoutParams(core);
        }

        // Start padding 18→6 dp and end padding 18→10 dp.
        sosCompactRow.setPadding(lerpDp(18f, 6f, t), 0, lerpDp(18f, 10f, t), 0);

        // The text block's start margin is adjusted below.
        ViewGroup.MarginLayoutParams texts = (ViewGroup.MarginLayoutParams) sosCompactTexts.getLayoutParams();
        // 14 dp at full size, 12 dp collapsed.
        int textStart = lerpDp(14f, 12f, t);
        // Only a change triggers a relayout.
        if (texts.getMarginStart() != textStart) {
            // Start margin respects right-to-left layouts.
            texts.setMarginStart(textStart);
            // Applies the new margin.
            sosCompactTexts.setLayoutParams(texts);
        }

        // Big texts fade out early; the small texts and tag fade in over the second half.
        sosCompactGlow.setAlpha(1f - t);
        // Reaches zero at t = 1/2.2, about 0.45.
        sosCompactBig.setAlpha(Math.max(0f, 1f - 2.2f * t));
        // 0 until t = 0.5, then rising linearly; t = 0.75 gives 0.5.
        float late = Math.max(0f, (t - 0.5f) / 0.5f);
        // Small text fades in with the late curve.
        sosCompactSmall.setAlpha(late);
        // The tag follows the same curve.
        sosCompactTag.setAlpha(late);
    }

    // Interpolates between two dp values and returns the result in pixels.
    private int lerpDp(float from, float to, float fraction) {
        // Example: from 58 to 44 dp at 0.5 is 51 dp, which at density 2 rounds to 102 px.
        return Math.round(((to - from) * fraction + from) * getResources().getDisplayMetrics().density);
    }

    private void setSosCompactShown(boolean show) {
        // Null before setupSosCard runs; an unchanged value is a no-op.
        if (sosCompactWrap == null || show == sosCompactShown) return;
        // Recorded before the view change.
        sosCompactShown = show;
        // A hold started on the compact bar is cancelled when the bar goes away.
        if (!show && holding && sosHoldFromCompact) {
            // Cancelling here resets the labels and progress, as a lifted finger would.
            cancelSosHold();
        }
        // GONE removes the bar from layout while the full card is visible.
        sosCompactWrap.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Drives both progress displays from one value.
     */
    private void setSosHoldProgress(int pct) {
        // The card's progress bar.
        progressSosHold.setProgress(pct);
        if (sosCompactFill != null) {
            // pct 50 gives scale 0.5; the fill's pivot is its left edge, so it grows rightwards.
            sosCompactFill.setScaleX(Math.max(0f, Math.min(1f, pct / 100f)));
        }
    }

    // Mirrors the SOS card's title, subtitle and lock state onto the compact bar.
    private void syncSosCompactText() {
        // Null until setupSosCard has found the compact views.
        if (tvSosCompactTitle == null) return;
        // The card title drives both bar states.
        CharSequence title = tvEmergencyTitle.getText();
        // Resting means the card shows its default title and no hold or wait copy.
        boolean resting = getString(R.string.emergency_title).contentEquals(title);
        // The big text always mirrors the card.
        tvSosCompactBigTitle.setText(title);
        // The big subtitle mirrors too.
        tvSosCompactBigSub.setText(tvEmergencySubtitle.getText());
        // At rest the small title shows the hold prompt; during a hold or wait it mirrors the
        // card.
        tvSosCompactTitle.setText(resting ? getString(R.string.home_hold_for_sos) : title);
        // Same choice for the small subtitle.
        tvSosCompactSub.setText(resting
                ? getString(R.string.home_3_seconds_sends_your_location_2)
                : tvEmergencySubtitle.getText());
        // Read from the card's lock icon, which applyAccountRestrictions toggles.
        boolean locked = ivEmergencyLocked != null && ivEmergencyLocked.getVisibility() == View.VISIBLE;
        // Lock icon while suspended, siren otherwise.
        ivSosCompactIcon.setImageResource(locked ? R.drawable.ui_ic_lock : R.drawable.ui_ic_siren);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes unrelated codes to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for this request shows the notice, whether or not the permission was granted.
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // Cleared so the next onResume can run checkAllPermissionsOnOpen.
            notifPermissionPending = false;
            // Shown on grant and on denial alike.
            showCallCapabilityNoticeDelayed();
        }
    }

    private void showCallCapabilityNoticeDelayed() {
        // A 400 ms delay lets the permission dialog finish closing; notifyCallCapabilityOnce is
        // expected to show at most once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> FcmTokenHelper.notifyCallCapabilityOnce(this), 400);
    }

    // Resumes call polling and the stay-open lock for an SOS that is still active and
    // within the IncomingCallPoller window; a stale one is only marked resolved.
    private void resumePollingForActiveSosIfAny() {
        // Asks the server whether this user has an SOS still running.
        ApiClient.getInstance(this).get("active_sos.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int http, JSONObject json) {
                // No active SOS: nothing to resume.
                if (!json.optBoolean("active", false)) return;
                // optString with a null fallback returns null when the key is missing.
                String sosId = json.optString("sosId", null);
                // Without an id there is nothing to poll for.
                if (sosId == null) return;
                // Seconds from the server become milliseconds; e.g. 90 becomes 90000.
                long elapsedMs = json.optLong("elapsedSeconds", 0) * 1000L;
                // Past the poller's window the SOS is only recorded as resolved.
                if (!IncomingCallPoller.isWithinWindow(elapsedMs)) {
                    // Recording it keeps onResume and activateStayOpenLock from re-arming the lock
                    // later.
                    markStayOpenResolved(sosId);
                    // No poller and no lock.
                    return;
                }
                // Resumes polling with the elapsed time so the poller's window continues where it
                // left off.
                IncomingCallPoller.start(getApplicationContext(), sosId, elapsedMs);
                // Shows the banner, keeps the screen on and pins the task.
                activateStayOpenLock(sosId);
            }
            // Failures are ignored: this is a best-effort recovery of in-app state.
            @Override public void onError(String message) {}
        });
    }

    /**
     * A null id is ignored, so the previously stored id stays.
     */
    private void markStayOpenResolved(String sosId) {
        // Written to application-level prefs so it survives process restarts.
        if (sosId == null) return;
        // apply() writes asynchronously; a read right after in the same process sees the new
        // value.
        getApplicationContext().getSharedPreferences(STAY_OPEN_PREFS, MODE_PRIVATE)
                .edit().putString(KEY_RESOLVED_SOS_ID, sosId).apply();
    }

    /**
     * True only for the exact id last marked resolved.
     */
    private boolean isStayOpenResolved(String sosId) {
        // A null id is never resolved.
        if (sosId == null) return false;
        // Reads the single stored id.
        String resolved = getApplicationContext()
                .getSharedPreferences(STAY_OPEN_PREFS, MODE_PRIVATE)
                .getString(KEY_RESOLVED_SOS_ID, null);
        // Plain string equality.
        return sosId.equals(resolved);
    }

    // Shows the stay-open banner, keeps the screen on and pins the task while the SOS is active.
    private void activateStayOpenLock(String sosId) {
        // An SOS that was already resolved releases the lock instead of arming it again.
        if (isStayOpenResolved(sosId)) {
            // Re-arming an already resolved SOS releases instead, which also clears a lock left
            // from an earlier visit.
            releaseStayOpenLock();
            // Nothing else is armed.
            return;
        }

        // A new arm clears any earlier dismissal.
        sStayOpenBannerDismissed = false;
        // Null-checked because this can run before the banner is found.
        if (bannerStayOpen != null) bannerStayOpen.setVisibility(View.VISIBLE);
        // Removes any existing countdown chain before posting, so only one runs.
        stayOpenBannerHandler.removeCallbacks(stayOpenBannerTick);
        // The first tick runs at once.
        stayOpenBannerHandler.post(stayOpenBannerTick);

        // Keeps the display awake while this window is in front.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // startLockTask() can throw; the rest of the stay-open surface works without it.
        if (!sLockTaskActive) {
            try {
                // Screen pinning can be refused or throw; the banner and keep-awake still work.
                startLockTask();
                // Set only after a successful call.
                sLockTaskActive = true;
            } catch (Exception e) {
                // Logged as a warning and otherwise ignored.
                Log.w("MainActivity", "startLockTask() failed, continuing without exit-prevention lock", e);
            }
        }
    }

    /**
     * Tears down everything activateStayOpenLock set up, and records the SOS as resolved.
     */
    private void releaseStayOpenLock() {
        // The active id is read before stop() so it is still available to record.
        markStayOpenResolved(IncomingCallPoller.getActiveSosId());
        // Stops polling for the incoming call.
        IncomingCallPoller.stop();

        // Also stops onResume from re-showing the banner while the poller still reports time.
        sStayOpenBannerDismissed = true;
        // Ends the countdown chain.
        stayOpenBannerHandler.removeCallbacks(stayOpenBannerTick);
        // Null-checked for calls made before the view is found.
        if (bannerStayOpen != null) bannerStayOpen.setVisibility(View.GONE);

        // Lets the screen sleep normally again.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only unpins if this process pinned the task.
        if (sLockTaskActive) {
            try {
                // Unpinning can throw; the flag is cleared below either way.
                stopLockTask();
            } catch (Exception e) {
                // Logged and ignored.
                Log.w("MainActivity", "stopLockTask() failed", e);
            }
            // Cleared even after a failure, so later code does not keep trying to unpin.
            sLockTaskActive = false;
        }
    }

    private void setupSwipeToRefresh() {
        // Layout's pull-to-refresh container.
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe_refresh_home);
        
        // Colors matching the app theme
        swipeRefresh.setColorSchemeColors(0xFF0D6CEB); // #0D6CEB

        // Refresh fires all loads in parallel.
        swipeRefresh.setOnRefreshListener(() -> {
            // 1. Re-fetch data from servers
            loadRecentReports(false);
            // Same for announcements, tips and hotlines below.
            loadAnnouncements(false);
            loadTips(false);
            loadHotlines(false);
            // Also reloads account status, which may re-run the pending tour start.
            loadAccountStatus();

            // 2. Stop the spinner after a soft delay (1 second) 
            // to ensure the user sees the 'refreshing' state.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The spinner stops after a fixed second, not when the requests finish.
                swipeRefresh.setRefreshing(false);
            }, 1000);
        });
    }

    /**
     * Plays the notification sound unless the user turned it off.
     */
    private void playNotifDing() {
        // The user setting is read on every call.
        if (!NotificationPrefs.isSoundEnabled(this)) return;
        try {
            // Created lazily; onPause releases it and sets it to null, so it is re-created on the
            // next ding.
            if (notifDingPlayer == null) {
                // create() returns null when the player cannot be prepared.
                notifDingPlayer = MediaPlayer.create(this, R.raw.imergency_notification);
            }
            // A failed create makes this call silent.
            if (notifDingPlayer == null) return;
            // A ding already playing restarts from the beginning instead of overlapping.
            if (notifDingPlayer.isPlaying()) {
                // Restart from 0 ms.
                notifDingPlayer.seekTo(0);
            } else {
                // Starts from the current position, which is 0 for a fresh or completed player.
                notifDingPlayer.start();
            }
        } catch (Exception ignored) {}
    }

    // ─── Unread notification badge ────────────────────────────────────────────
    // Bell icon shows a red dot while there are unread in-app notifications.
    // Silent on any error — the badge just stays as it is.
    private void refreshBellBadge() {
        // The dot inside the bell icon.
        final View badge = findViewById(R.id.view_bell_badge);
        // Absolute URL on the user endpoint base.
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.USER_BASE_URL + "notifications_unread.php",
                new ApiClient.JsonCallback() {
                    // Runs on each badge poll.
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        // A response without success leaves the dot hidden and the stored count
                        // unchanged.
                        boolean ok = body.optBoolean("success", false);
                        // Zero when missing.
                        int unread = body.optInt("unread", 0);
                        // While the popup is open the dot is hidden —
                        // the open popup is itself the signal that you're reading.
                        boolean popupOpen = notifPopupWindow != null
                                && notifPopupWindow.isShowing() && notifPopupView != null;
                        // Dot shows only for a successful positive count while the popup is
                        // closed.
                        badge.setVisibility(ok && unread > 0 && !popupOpen
                                ? View.VISIBLE : View.GONE);

                        // If unread rose while the popup is open, redraw its list
                        // so new notifications appear by themselves.
                        SharedPreferences nprefs = getSharedPreferences("imergency_notif_state",
                                MODE_PRIVATE);
                        // -1 until the first successful poll stores a count.
                        int prevUnread = nprefs.getInt("last_unread_count", -1);
                        // Math.max(0, prev) treats the first poll as a rise from zero, so an open
                        // popup reloads when anything is unread.
                        if (ok && popupOpen && unread > Math.max(0, prevUnread)) {
                            // Reloads the open popup's list in place.
                            loadNotificationsPopup(notifPopupView, notifPopupWindow);
                        }

                        // Play the ding only when the count rose between polls, and
                        // never on the first successful poll.
                        if (ok) {
                            // The first poll never dings; later polls ding only on an increase, so
                            // 2→3 dings and 3→2 does not.
                            if (prevUnread != -1 && unread > prevUnread) {
                                // Sound plays only if enabled in settings.
                                playNotifDing();
                            }
                            // Stored only after a successful poll.
                            nprefs.edit().putInt("last_unread_count", unread).apply();
                        }
                    }
                    @Override public void onError(String message) { /* silent */ }
                });
    }

    // Same poll as the notifications bell: new unread chat messages dot the
    // chat button in the header and play the ding.
    private void refreshChatBadge() {
        // The chat dot may be absent from this layout, hence the null check below.
        final View badge = findViewById(R.id.view_chat_badge);
        // Absolute URL on the user endpoint base.
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.USER_BASE_URL + "chat_unread.php",
                new ApiClient.JsonCallback() {
                    // Runs on each badge poll.
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        // A failure hides the dot.
                        boolean ok = body.optBoolean("success", false);
                        // Zero when missing.
                        int unread = body.optInt("unread", 0);
                        if (badge != null) {
                            // Shown only for a successful positive count.
                            badge.setVisibility(ok && unread > 0 ? View.VISIBLE : View.GONE);
                        }
                        if (ok) {
                            // Same first-poll guard as the notifications bell: a backlog
                            // already unread at launch doesn't count as "just arrived".
                            SharedPreferences cprefs =
                                    getSharedPreferences("imergency_notif_state", MODE_PRIVATE);
                            // -1 on the first successful poll.
                            int prev = cprefs.getInt("last_chat_unread_count", -1);
                            // Only a rise between two successful polls dings.
                            if (prev != -1 && unread > prev) {
                                // Sound plays only if enabled.
                                playNotifDing();
                            }
                            // Stored only on success.
                            cprefs.edit().putInt("last_chat_unread_count", unread).apply();
                        }
                    }
                    @Override public void onError(String message) { /* silent */ }
                });
    }

    // ─── System notice → dismissible popup dialog ────────────────────────────
    // A pending system notice is shown as a dialog; dismissing it acknowledges
    // it server-side.
    private void checkPendingSystemNotice() {
        // Checked on each resume.
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.BASE_URL + "system_notice_pending.php",
                new ApiClient.JsonCallback() {
                    // Shows a notice only if the server returned one.
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        // Failure shows nothing.
                        if (!body.optBoolean("success", false)) return;
                        // No notice means nothing is pending.
                        JSONObject notice = body.optJSONObject("notice");
                        // Nothing to show.
                        if (notice == null) return;
                        // An id of 0 is still passed through to the acknowledgement.
                        showSystemNoticeDialog(notice.optInt("notificationId", 0),
                                notice.optString("title", ""),
                                notice.optString("body", ""));
                    }
                    // Silent on network errors.
                    @Override public void onError(String message) { /* silent */ }
                });
    }

    /**
     * Returns early for a closing activity, which could not host a dialog.
     */
    private void showSystemNoticeDialog(int notificationId, String title, String message) {
        // Both checks are needed: onResume work can finish after a finish() call.
        if (isFinishing() || isDestroyed()) return;
        // The acknowledgement runs from the dialog's button callback.
        NoticeDialog.show(this, NoticeDialog.Type.INFO, title, message, false,
                getString(R.string.home_got_it), () -> ackSystemNotice(notificationId));
    }

    /**
     * Builds the acknowledgement body with the notice's id.
     */
    private void ackSystemNotice(int notificationId) {
        // JSONObject.put can throw only for invalid values, so the catch stays empty.
        try {
            // Single-field body.
            JSONObject body = new JSONObject();
            // Sent as notification_id.
            body.put("notification_id", notificationId);
            // Fire-and-forget: both callbacks are empty.
            ApiClient.getInstance(this).postAbsolute(
                    ApiConfig.USER_BASE_URL + "system_notice_ack.php", body,
                    new ApiClient.JsonCallback() {
                        // Nothing to update locally.
                        @Override public void onSuccess(int httpCode, JSONObject response) {}
                        // A failed acknowledgement is ignored.
                        @Override public void onError(String message) { /* silent */ }
                    });
        } catch (JSONException e) {
        }
    }

    // ─── Status-group filter tabs ────────────────────────────────────────────
    // Tapping a tab marks its reports as seen and switches the list in place.
    private void selectStatusGroup(final String group) {
        // Runs first, so even tapping the already selected tab clears that tab's dot.
        markGroupSeen(group);
        // Same group: only the dots need recomputing.
        if (group.equals(sSelectedStatusGroup)) {
            // Clears the dot just marked seen.
            updateFilterBadges();
            // The list stays as it is.
            return;
        }
        // Static, so the choice survives recreation.
        sSelectedStatusGroup = group;
        // A new group starts collapsed.
        reportsExpanded = false;
        // Also refreshes the dots.
        updateFilterPillStyles();
        // Without loaded reports the list stays as it is until the fetch lands.
        if (sReportsLoaded) renderReports(sAllReports);
    }

    private void updateFilterPillStyles() {
        // Exactly one pill is styled active, the one matching the selected group.
        setPillStyle(tvFilterPending, "Pending".equals(sSelectedStatusGroup));
        // The other pills follow the same rule.
        setPillStyle(tvFilterActive, "Active".equals(sSelectedStatusGroup));
        // Resolved pill.
        setPillStyle(tvFilterResolved, "Resolved".equals(sSelectedStatusGroup));
        // Closed pill.
        setPillStyle(tvFilterClosed, "Closed".equals(sSelectedStatusGroup));
        // Dots are recomputed with every style refresh.
        updateFilterBadges();
    }

    // ─── Unread filter badges ────────────────────────────────────────────────
    // A local registry maps each report id to a key of its status group and last
    // update time. A group gets an "updated" dot when one of its already-seen
    // reports has a changed key. The first time a report id is encountered it is
    // recorded as seen without a badge.

    private JSONObject loadSeen() {
        // Registry stored as one JSON object string, mapping report id to key.
        try {
            // "{}" is the default when nothing is stored yet.
            return new JSONObject(getSharedPreferences("imergency_report_seen", MODE_PRIVATE)
                    .getString("seen", "{}"));
        } catch (Exception e) {
            // An empty registry means no dots.
            return new JSONObject();
        }
    }

    /**
     * Overwrites the whole registry each time.
     */
    private void saveSeen(JSONObject seen) {
        // apply() writes asynchronously.
        getSharedPreferences("imergency_report_seen", MODE_PRIVATE).edit()
                .putString("seen", seen.toString()).apply();
    }

    /**
     * Example: an Active report with lastUpdate L gives "Active|L"; with neither lastUpdate nor
     * submittedAt it gives "Active|".
     */
    private static String seenKey(JSONObject report) {
        // Missing statusGroup counts as Pending, matching the list filter.
        return report.optString("statusGroup", "Pending") + "|"
                + report.optString("lastUpdate", report.optString("submittedAt", ""));
    }

    // Records every report currently in the group as seen.
    private void markGroupSeen(final String group) {
        // Without data there is nothing to mark.
        if (!sReportsLoaded) return;
        // Loaded once, updated in memory, saved once.
        JSONObject seen = loadSeen();
        // Scans the whole cache, not only rendered cards.
        for (int i = 0; i < sAllReports.length(); i++) {
            // Skips non-object entries.
            JSONObject r = sAllReports.optJSONObject(i);
            // Null entries are ignored.
            if (r == null) continue;
            // Only the tapped group's reports are marked.
            if (!group.equals(r.optString("statusGroup", "Pending"))) continue;
            // put only throws on invalid values.
            try {
                // reportId is stored as a string key; a missing id becomes "0".
                seen.put(String.valueOf(r.optInt("reportId")), seenKey(r));
            } catch (Exception ignored) {}
        }
        // Saved even when nothing changed.
        saveSeen(seen);
    }

    // Recomputes which group(s) deserve an unread dot against sAllReports and
    // the local seen registry, seeding unseen reports without badges.
    private void updateFilterBadges() {
        // Needs both the pill views and loaded data.
        if (tvFilterPending == null || !sReportsLoaded) return;
        // Current registry.
        JSONObject seen = loadSeen();
        // An empty registry means every report is recorded silently and no dot shows.
        boolean firstRun = seen.length() == 0;
        // Groups that get a dot.
        Set<String> changedGroups = new HashSet<>();
        // Saves only when new ids were added.
        boolean registryGrew = false;
        // Walks every cached report.
        for (int i = 0; i < sAllReports.length(); i++) {
            // Non-object entries are skipped.
            JSONObject r = sAllReports.optJSONObject(i);
            // Null entries are ignored.
            if (r == null) continue;
            // Registry key.
            String id = String.valueOf(r.optInt("reportId"));
            // Current status and update time.
            String key = seenKey(r);
            // New ids, and every id on a first run, are recorded without a dot.
            if (!seen.has(id) || firstRun) {
                // Marks the registry for saving.
                try { seen.put(id, key); registryGrew = true; } catch (Exception ignored) {}
                // No dot for newly seen reports.
                continue;
            }
            // A changed key dots the report's current group: report 12 seen as "Pending|t1" and
            // now "Active|t2" dots the Active pill.
            if (!key.equals(seen.optString(id))) {
                // The group is read from the report now, not from the stored key.
                changedGroups.add(r.optString("statusGroup", "Pending"));
            }
        }
        // Changed keys are not written back here, so a dot stays until markGroupSeen runs for that
        // group.
        if (registryGrew) saveSeen(seen);
        // Each pill's dot follows its group's membership in the set.
        setPillDot(tvFilterPending, changedGroups.contains("Pending"));
        // Active pill.
        setPillDot(tvFilterActive, changedGroups.contains("Active"));
        // Resolved pill.
        setPillDot(tvFilterResolved, changedGroups.contains("Resolved"));
        // Closed pill.
        setPillDot(tvFilterClosed, changedGroups.contains("Closed"));
    }

    /**
     * Adds or removes a small dot after the pill's text, with a matching accessibility
     * description.
     */
    private void setPillDot(TextView pill, boolean show) {
        // Hiding clears the drawable and the extra description.
        if (!show) {
            // Removes every compound drawable.
            pill.setCompoundDrawables(null, null, null, null);
            // Null restores the default description, the text itself.
            pill.setContentDescription(null);
            // Nothing else to do.
            return;
        }
        // Built in code so no extra drawable resource is needed.
        GradientDrawable dot = new GradientDrawable();
        // Circle shape.
        dot.setShape(GradientDrawable.OVAL);
        // Danger color resource.
        dot.setColor(ContextCompat.getColor(this, R.color.home_danger));
        // 7 dp, rounded to whole pixels.
        int size = Math.round(7f * getResources().getDisplayMetrics().density);
        // setCompoundDrawables needs explicit bounds, unlike the WithIntrinsicBounds variant.
        dot.setBounds(0, 0, size, size);
        // 4 dp gap between the text and the dot.
        pill.setCompoundDrawablePadding(Math.round(4f * getResources().getDisplayMetrics().density));
        // The end slot puts the dot after the text.
        pill.setCompoundDrawables(null, null, dot, null);
        // Screen readers hear that the filter has updates.
        pill.setContentDescription(getString(R.string.home_filter_updated_desc, pill.getText()));
    }

    // Active = highlighted segment background; inactive = transparent, dimmed.
    private void setPillStyle(TextView pill, boolean active) {
        // Resource 0 removes the background.
        pill.setBackgroundResource(active ? R.drawable.ui_seg_on : 0);
        // Text color follows the state.
        pill.setTextColor(ContextCompat.getColor(this, active ? R.color.ui_navy : R.color.ui_slate));
        // Font loading can fail; the pill then keeps its current typeface.
        try {
            // Semibold for active, medium for inactive.
            Typeface tf = ResourcesCompat.getFont(
                    this, active ? R.font.poppins_semibold : R.font.poppins_medium);
            // A null font is skipped.
            if (tf != null) pill.setTypeface(tf);
        } catch (Exception ignored) {}
    }

    // Fetches my_reports.php with no UI attached; `onDone` runs once the fetch
    // finishes, or right away when the reports are already loaded or loading.
    public static void preload(final Context context) { preload(context, null); }

    /**
     * Warms the static report cache from any Context before Home opens; onDone runs exactly once
     * per call.
     */
    public static void preload(final Context context, final Runnable onDone) {
        // With data present or a fetch in flight, onDone runs immediately and no second request
        // starts.
        if (sReportsLoaded || sReportsLoading) {
            // Runs synchronously in this case.
            if (onDone != null) onDone.run();
            // No request.
            return;
        }
        // Set before the request so concurrent calls return early.
        sReportsLoading = true;
        // The application context is used so the request does not hold on to a screen.
        ApiClient.getInstance(context.getApplicationContext()).get("my_reports.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // Cleared before any callback so a new load can start from within it.
                sReportsLoading = false;
                // Non-success responses keep the previous cache.
                if (body.optBoolean("success", false)) {
                    // A missing array counts as empty.
                    JSONArray reports = body.optJSONArray("reports");
                    // Replaces the shared cache.
                    sAllReports = reports != null ? reports : new JSONArray();
                    // Set only on success.
                    sReportsLoaded = true;
                }
                // Updates a visible Home; with none, the data simply waits in the cache.
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
                // Runs after the cache is updated.
                if (onDone != null) onDone.run();
            }
            @Override
            public void onError(String message) {
                // The cache keeps its old content.
                sReportsLoading = false;
                // A visible Home shows its error state if nothing was loaded before.
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
                // onDone runs on failure too.
                if (onDone != null) onDone.run();
            }
        });
    }

    // True if the container held only a skeleton and has been cleared for real
    // content.
    private boolean clearSkeleton(ViewGroup container) {
        // Only a lone SkeletonView counts; real content or an empty container is left untouched.
        if (container.getChildCount() == 1 && container.getChildAt(0) instanceof SkeletonView) {
            // Makes room for real content.
            container.removeAllViews();
            // True tells the caller the skeleton was showing.
            return true;
        }
        // Content was already real or empty.
        return false;
    }

    /**
     * Starts a fetch of the user's reports unless one is already running; results go to whichever
     * instance is active.
     */
    private void loadRecentReports(boolean expectSkeleton) {
        // Only a cold load shows the skeleton.
        if (expectSkeleton) {
            // The empty message and image are hidden during the skeleton.
            tvRecentReportsEmpty.setVisibility(View.GONE);
            // Empty image hidden too.
            ivRecentReportsEmpty.setVisibility(View.GONE);
            // Three skeleton rows.
            SkeletonView.fill(containerRecentReports, SkeletonView.ROWS, 3);
        }

        // The skeleton is still drawn when a fetch is already in flight; that fetch's
        // onReportsFetched clears it.
        if (sReportsLoading) return;
        // Shared with preload.
        sReportsLoading = true;
        // Same request and handling as preload, without onDone.
        ApiClient.getInstance(this).get("my_reports.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // Cleared before routing results.
                sReportsLoading = false;
                // Only success replaces the cache.
                if (body.optBoolean("success", false)) {
                    // Missing array counts as empty.
                    JSONArray reports = body.optJSONArray("reports");
                    // Replaces the shared cache.
                    sAllReports = reports != null ? reports : new JSONArray();
                    // Set only on success.
                    sReportsLoaded = true;
                }
                // Routed through the active instance, which may not be this one.
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
            }

            @Override
            public void onError(String message) {
                // Cleared so a later call can retry.
                sReportsLoading = false;
                // A visible Home shows the error if no data was ever loaded.
                if (sActiveInstance != null) sActiveInstance.onReportsFetched();
            }
        });
    }

    /**
     * Clears the spinner and skeleton, then either redraws changed data or shows the error state.
     */
    private void onReportsFetched() {
        // Spinner hidden on every outcome.
        progressRecentReports.setVisibility(View.GONE);
        // Removes the skeleton if it is still the only child.
        clearSkeleton(containerRecentReports);
        // After a failed refresh the cache keeps loaded data, so the old list stays.
        if (sReportsLoaded) {
            // Skip the full re-render when the list is already shown and the
            // data hasn't changed since it was last rendered.
            updateFilterPillStyles();
            // An empty container always redraws; otherwise the JSON text is compared with the last
            // drawn text.
            if (containerRecentReports.getChildCount() == 0
                    || !sAllReports.toString().equals(sLastRenderedReportsJson)) {
                // Redraws the selected group from the cache.
                renderReports(sAllReports);
            }
        } else {
            // Reached only when no fetch has ever succeeded in this process.
            showReportsError();
        }
    }

    /**
     * Replaces the list with the error message, which doubles as a retry button.
     */
    private void showReportsError() {
        // Clear cache so a subsequent load retries rather than serving stale error state.
        sReportsLoaded = false;
        // Any rows or skeleton go.
        containerRecentReports.removeAllViews();
        // No toggle without a list.
        tvRecentReportsToggle.setVisibility(View.GONE);
        // The empty image is for the empty state only.
        ivRecentReportsEmpty.setVisibility(View.GONE);
        // Tapping it calls loadRecentReports(true).
        tvRecentReportsEmpty.setText(getString(R.string.home_couldn_t_load_your_reports));
        // Shown until the next successful render hides it.
        tvRecentReportsEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the hotline list, shows it, and saves it for offline use.
     */
    private void loadHotlines(boolean expectSkeleton) {
        // Cold load only.
        if (expectSkeleton) {
            // Three skeleton chips.
            SkeletonView.fill(containerHotlines, SkeletonView.CHIPS, 3);
            // The strip shows during the skeleton.
            scrollHotlines.setVisibility(View.VISIBLE);
        }

        // Relative endpoint on ApiClient's base.
        ApiClient.getInstance(this).get("hotlines.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // Spinner hidden on every outcome.
                progressHotlines.setVisibility(View.GONE);
                // Failure keeps any list already drawn.
                if (!body.optBoolean("success", false)) {
                    // Hides the strip only if it held just the skeleton.
                    if (clearSkeleton(containerHotlines)) scrollHotlines.setVisibility(View.GONE);
                } else {
                    // Missing array counts as empty.
                    JSONArray hotlines = body.optJSONArray("hotlines");
                    // Replaces the static cache.
                    sHotlines = hotlines != null ? hotlines : new JSONArray();
                    // Later onCreate calls render from the cache.
                    sHotlinesLoaded = true;
                    // Redraws the strip.
                    renderHotlines(sHotlines);
                    // The raw JSON text is stored through OfflineCache.
                    OfflineCache.saveHotlines(MainActivity.this, sHotlines.toString()); // offline-first cache
                }
            }

            @Override
            public void onError(String message) {
                // Spinner hidden.
                progressHotlines.setVisibility(View.GONE);
                // An already drawn list stays visible on network errors.
                if (clearSkeleton(containerHotlines)) scrollHotlines.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rebuilds the hotline strip from scratch, one chip per object.
     */
    private void renderHotlines(JSONArray hotlines) {
        // Also removes any skeleton.
        containerHotlines.removeAllViews();

        // An empty list hides the whole strip.
        if (hotlines.length() == 0) {
            // The strip disappears rather than showing an empty row.
            scrollHotlines.setVisibility(View.GONE);
            // Nothing to draw.
            return;
        }

        // Inflater bound to this activity.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Entries that are not objects are skipped.
        for (int i = 0; i < hotlines.length(); i++) {
            // optJSONObject returns null for non-object entries.
            JSONObject h = hotlines.optJSONObject(i);
            // Skipped entries leave no gap.
            if (h == null) continue;

            // Not attached on inflation, so the container's params apply when it is added.
            View chip = inflater.inflate(R.layout.item_hotline_chip, containerHotlines, false);

            ((TextView) chip.findViewById(R.id.tv_hotline_office)).setText(h.optString("officeName", ""));

            // Agency-specific bundled icon.
            ImageView ivIcon = chip.findViewById(R.id.iv_hotline_icon);
            // Icon chosen from the hotline's icon name, with a phone fallback.
            ivIcon.setImageResource(hotlineIconRes(h));

            // Numbers array may be missing.
            JSONArray nums = h.optJSONArray("numbers");
            // Zero when missing.
            int numCount = nums != null ? nums.length() : 0;
            // Only the first number is shown on the chip.
            JSONObject firstNum = numCount > 0 ? nums.optJSONObject(0) : null;
            ((TextView) chip.findViewById(R.id.tv_hotline_number))
                    .setText(firstNum != null ? firstNum.optString("phoneNumber", "") : "");

            // Shows how many numbers beyond the first one the agency has;
            // empty when there is only one.
            ((TextView) chip.findViewById(R.id.tv_hotline_more)).setText(
                    numCount > 1 ? getString(R.string.home_more_count, numCount - 1) : "");

            // Always opens the full numbers list, even for a single number.
            chip.setOnClickListener(v -> showHotlineNumbersDialog(h));
            // Shared press feedback.
            Ui12.pressable(chip);

            // Appended in server order.
            containerHotlines.addView(chip);
        }

        // Sizes chips to the strip once all are added.
        Fit.homeHotlines(this, scrollHotlines, containerHotlines);
        // Shown after sizing.
        scrollHotlines.setVisibility(View.VISIBLE);
    }

    /** Opens a hotline's numbers as a bottom sheet; each row copies or dials. */
    private void showHotlineNumbersDialog(org.json.JSONObject hotline) {
        // The bottom sheet needs at least one number.
        org.json.JSONArray numbers = hotline.optJSONArray("numbers");
        // A hotline without numbers opens nothing.
        if (numbers == null || numbers.length() == 0) return;

        // Inflated without a parent; the dialog attaches it.
        View sheet = LayoutInflater.from(this).inflate(R.layout.dialog_hotline_numbers, null);
        // Bottom sheet host.
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        // Sets the sheet as the dialog content.
        dialog.setContentView(sheet);
        // Adjusts the sheet container once it exists.
        dialog.setOnShowListener(d -> {
            // The sheet's parent is the bottom-sheet container view.
            ViewParent sheetParent = sheet.getParent();
            // Only a real View can be styled.
            if (sheetParent instanceof View) {
                // The container that BottomSheetBehavior is attached to.
                View bs = (View) sheetParent;
                // Transparent so the layout's own rounded background shows.
                bs.setBackgroundColor(Color.TRANSPARENT);
                // Behavior lookup on the container.
                BottomSheetBehavior<View> b = BottomSheetBehavior.from(bs);
                // Skipping the collapsed state makes a drag down close the sheet directly.
                b.setSkipCollapsed(true);
                // Opens fully expanded.
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Office name header.
        TextView tvOffice = sheet.findViewById(R.id.tvHotlineDialogOffice);
        // Category plus count line.
        TextView tvCategory = sheet.findViewById(R.id.tvHotlineDialogCategory);
        // One row per number goes here.
        LinearLayout container = sheet.findViewById(R.id.containerHotlineDialogNumbers);
        // Same icon as the chip.
        ImageView ivIcon = sheet.findViewById(R.id.iv_hotline_dialog_icon);

        // Empty text when missing.
        tvOffice.setText(hotline.optString("officeName", ""));
        // Empty default when missing.
        String category = hotline.optString("category", "");
        // A JSON null read with optString becomes the text "null", treated here as no category.
        if ("null".equals(category)) {
            // Falls back to the count alone.
            category = "";
        }
        // One number gives "1 number"; three give "3 numbers".
        String countLabel = numbers.length() + (numbers.length() == 1 ? " number" : " numbers");
        // With a category it reads "Category · 3 numbers".
        tvCategory.setText(category.isEmpty() ? countLabel : category + " · " + countLabel);
        // Same lookup as the chip.
        ivIcon.setImageResource(hotlineIconRes(hotline));

        // Close button dismisses the sheet.
        sheet.findViewById(R.id.btn_hotline_dialog_close).setOnClickListener(v -> dialog.dismiss());

        // Inflater for the rows.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Indexes follow the numbers array so the last-row check below works.
        for (int i = 0; i < numbers.length(); i++) {
            // Non-object entries are skipped.
            org.json.JSONObject n = numbers.optJSONObject(i);
            // A skipped last entry leaves the previous row's divider visible.
            if (n == null) continue;
            // Empty text when missing.
            String phoneNumber = n.optString("phoneNumber", "");
            // Null when missing; the checks below also reject "" and "null".
            String extension = n.optString("extensionLabel", null);

            // Row inflated without attaching.
            View row = inflater.inflate(R.layout.item_hotline_number_row, container, false);
            // Number text.
            TextView tvNumber = row.findViewById(R.id.tv_hotline_number);
            // Extension label stays hidden unless present.
            TextView tvExtension = row.findViewById(R.id.tv_hotline_extension);
            // Shown as received.
            tvNumber.setText(phoneNumber);
            // Shown only for a real label.
            if (extension != null && !extension.isEmpty() && !"null".equals(extension)) {
                // Extension label text.
                tvExtension.setText(extension);
                // Becomes visible.
                tvExtension.setVisibility(View.VISIBLE);
            }
            // The last array index hides its divider.
            if (i == numbers.length() - 1) {
                // Divider removed.
                row.findViewById(R.id.view_hotline_row_divider).setVisibility(View.GONE);
            }

            // Copy button in each row.
            View btnCopy = row.findViewById(R.id.btn_hotline_copy);
            // Made visible explicitly.
            btnCopy.setVisibility(View.VISIBLE);
            // Copies the number as plain text.
            btnCopy.setOnClickListener(v -> {
                // Clipboard service lookup.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The service can be null; then nothing is copied.
                if (cm != null) {
                    // "Phone number" is the clip label.
                    cm.setPrimaryClip(ClipData.newPlainText("Phone number", phoneNumber));
                    // Confirms the copy.
                    Toast.makeText(this, getString(R.string.home_number_copied), Toast.LENGTH_SHORT).show();
                }
            });
            // A row tap closes the sheet, then dials.
            row.setOnClickListener(v -> {
                // Dismissed first so the sheet is not left open behind the dialer.
                dialog.dismiss();
                // Opens the dialer with the number filled in.
                openDialer(phoneNumber);
            });

            // Rows are appended in array order.
            container.addView(row);
        }

        // Shown after all rows are added.
        dialog.show();
    }

    /**
     * The icon name is trimmed and lower-cased before lookup, so " Shield " matches "shield";
     * unknown names get the phone icon.
     */
    private static int hotlineIconRes(org.json.JSONObject hotline) {
        // Empty default when missing.
        String key = hotline.optString("icon", "");
        // Lower-cased with Locale.ROOT so the default locale's case rules cannot change the key.
        Integer res = UI_HOTLINE_ICON.get(key != null ? key.trim().toLowerCase(Locale.ROOT) : "");
        // Generic phone fallback.
        return res != null ? res : R.drawable.ui_ic_phone;
    }

    /**
     * ACTION_DIAL only fills in the dialer and does not place the call, so no call permission is
     * needed.
     */
    private void openDialer(String phoneNumber) {
        try {
            // The tel: URI carries the raw number.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            // Throws if no dialer app exists, which the catch absorbs.
            startActivity(callIntent);
        } catch (Exception ignored) {
            // No dialer available; nothing to do.
        }
    }

    /**
     * Fetches announcements; a failure keeps an already drawn list and hides only a lone skeleton.
     */
    private void loadAnnouncements(boolean showSpinner) {
        // Cold load only.
        if (showSpinner) {
            // The "see all" link waits for real content.
            tvAnnouncementsSeeAll.setVisibility(View.GONE);
            // Two horizontal skeleton cards.
            SkeletonView.fill(containerAnnouncements, SkeletonView.HCARDS, 2);
            // Strip visible for the skeleton.
            scrollAnnouncements.setVisibility(View.VISIBLE);
        }
        // Relative endpoint.
        ApiClient.getInstance(this).get("announcements.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int code, JSONObject body) {
                // Spinner hidden on every outcome.
                progressAnnouncements.setVisibility(View.GONE);
                // On failure, the strip hides only when it held nothing but the skeleton.
                if (!body.optBoolean("success", false) && clearSkeleton(containerAnnouncements)) {
                    // Hidden rather than empty.
                    scrollAnnouncements.setVisibility(View.GONE);
                }
                // Success replaces the cache and redraws.
                if (body.optBoolean("success", false)) {
                    // Missing array counts as empty.
                    JSONArray arr = body.optJSONArray("announcements");
                    // Replaces the static cache.
                    sAnnouncements = arr != null ? arr : new JSONArray();
                    // Later onCreate calls render from the cache.
                    sAnnouncementsLoaded = true;
                    // Redraws the strip.
                    renderAnnouncements(sAnnouncements);
                }
            }

            @Override
            public void onError(String message) {
                // Spinner hidden.
                progressAnnouncements.setVisibility(View.GONE);
                // Only a lone skeleton is removed.
                if (clearSkeleton(containerAnnouncements)) {
                    // Strip hidden in that case.
                    scrollAnnouncements.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Draws up to three announcement cards from the list, in server order.
     */
    private void renderAnnouncements(JSONArray items) {
        // Also removes the skeleton.
        containerAnnouncements.removeAllViews();
        // Empty hides the strip and the link.
        if (items.length() == 0) {
            // Strip hidden.
            scrollAnnouncements.setVisibility(View.GONE);
            // Link hidden.
            tvAnnouncementsSeeAll.setVisibility(View.GONE);
            // Nothing to draw.
            return;
        }

        // Inflater for the cards.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Four items give three cards; two items give two.
        int max = Math.min(items.length(), HOME_ANNOUNCEMENTS_LIMIT);
        // The cap counts positions, so a skipped null entry lowers the number of cards.
        for (int i = 0; i < max; i++) {
            // optJSONObject returns null for non-objects.
            org.json.JSONObject a = items.optJSONObject(i);
            // No card for a null entry.
            if (a == null) continue;
            // Inflated without attaching.
            View card = inflater.inflate(R.layout.item_announcement_card, containerAnnouncements, false);

            // Category text inside the pill.
            TextView tvCategory = card.findViewById(R.id.tv_announcement_category);
            // Always hidden below; the pinned frame is used instead.
            TextView tvPinned = card.findViewById(R.id.tv_announcement_pinned);
            // Title text.
            TextView tvTitle = card.findViewById(R.id.tv_announcement_title);
            // Body text.
            TextView tvBody = card.findViewById(R.id.tv_announcement_body);
            // Author and date line.
            TextView tvMeta = card.findViewById(R.id.tv_announcement_meta);
            // Thumbnail, shown only for attachments.
            ShapeableImageView ivThumb = card.findViewById(R.id.iv_announcement_thumb);

            // The category pill group.
            View chipCategory = card.findViewById(R.id.layout_pills);
            // Category icon.
            ImageView ivCategoryIcon = card.findViewById(R.id.iv_announcement_category_icon);
            // Pinned marker frame.
            View framePinned = card.findViewById(R.id.frame_announcement_pinned);

            // "null" text marks a JSON null.
            String categoryRaw = a.optString("category", "");
            // A real category shows the pill; anything else hides it.
            if (categoryRaw != null && !categoryRaw.isEmpty() && !"null".equals(categoryRaw)) {
                // Raw category text.
                tvCategory.setText(categoryRaw);
                // Exact-case lookup.
                Integer catIcon = UI_ANNOUNCEMENT_ICON.get(categoryRaw);
                // Megaphone fallback.
                ivCategoryIcon.setImageResource(catIcon != null ? catIcon : R.drawable.ui_ic_mega);
                // Pill shown.
                chipCategory.setVisibility(View.VISIBLE);
            } else {
                // Pill hidden.
                chipCategory.setVisibility(View.GONE);
            }

            // Priority overlays the category pill on the image's top-left; the category
            // shifts right to sit beside it.
            TextView homePri = PriorityUi.solidPill(this, a.optString("priority", "Normal"), 26);
            // Added only when PriorityUi returns a pill and the category chip sits in a
            // FrameLayout to overlay.
            if (homePri != null && chipCategory.getParent() instanceof android.widget.FrameLayout) {
                // The image frame both pills sit in.
                android.widget.FrameLayout picFrame = (android.widget.FrameLayout) chipCategory.getParent();
                // 26 dp tall, top-start aligned.
                android.widget.FrameLayout.LayoutParams hp = new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Ui12.dpi(this, 26), Gravity.TOP | Gravity.START);
                // 10 dp from the start, 11 dp from the top.
                hp.setMargins(Ui12.dpi(this, 10), Ui12.dpi(this, 11), 0, 0);
                // Added on top of the image.
                picFrame.addView(homePri, hp);
                // The pill's width is known only after layout, so the shift is posted.
                homePri.post(() -> {
                    // The category chip's own margins.
                    ViewGroup.MarginLayoutParams cl = (ViewGroup.MarginLayoutParams) chipCategory.getLayoutParams();
                    // Starts the chip 10 dp + the pill's width + 6 dp in; a 60 px pill at density
                    // 2 gives 20 + 60 + 12 = 92 px.
                    cl.setMarginStart(Ui12.dpi(this, 10) + homePri.getWidth() + Ui12.dpi(this, 6));
                    // Applies the new margin.
                    chipCategory.setLayoutParams(cl);
                });
            }

            // False when missing.
            boolean pinned = a.optBoolean("isPinned", false);
            // The text marker is always hidden.
            tvPinned.setVisibility(View.GONE);
            // The frame marker follows isPinned.
            framePinned.setVisibility(pinned ? View.VISIBLE : View.GONE);

            // Empty when missing.
            tvTitle.setText(a.optString("title", ""));
            // Empty when missing.
            tvBody.setText(a.optString("body", ""));
            // Only attachments drive the card thumbnail; a card without one hides it.
            org.json.JSONArray att = a.optJSONArray("attachmentUrls");
            // First attachment URL; null when the array is missing or empty.
            String firstAttach = (att != null && att.length() > 0) ? att.optString(0, null) : null;
            // An empty string also hides the thumbnail.
            if (firstAttach != null && !firstAttach.isEmpty()) {
                // Shown before loading.
                ivThumb.setVisibility(View.VISIBLE);
                // Glide is tied to this activity's lifecycle.
                Glide.with(this)
                        .load(resolveAttachmentUrl(firstAttach))
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(150))
                        .placeholder(R.drawable.ui_photo_placeholder)
                        .error(R.drawable.ui_photo_placeholder)
                        .into(ivThumb);
            } else {
                // No attachment, no thumbnail.
                ivThumb.setVisibility(View.GONE);
            }

            // Department first.
            String author = a.optString("authorDept", "");
            // A missing, empty or "null" department falls back to the level.
            if (author == null || author.isEmpty() || "null".equals(author)) {
                // May itself be empty.
                author = a.optString("authorLevel", "");
            }
            // Reads "author · short date"; an unparseable date is shown raw.
            tvMeta.setText(author + " · " + formatDateShort(a.optString("publishedAt", "")));

            // The whole announcement JSON goes to the detail screen, so no refetch is needed.
            card.setOnClickListener(v -> {
                // Detail screen intent.
                Intent i2 = new Intent(this, AnnouncementDetailActivity.class);
                // Passed as a string.
                i2.putExtra("announcement_json", a.toString());
                // Default transition here.
                startActivity(i2);
            });
            // Shared press feedback.
            Ui12.pressable(card);

            // Appended in server order.
            containerAnnouncements.addView(card);
        }

        // false picks the announcement card mode.
        Fit.homeCards(this, scrollAnnouncements, containerAnnouncements, false);

        // Strip shown after sizing.
        scrollAnnouncements.setVisibility(View.VISIBLE);
        // Link shown once there are cards.
        tvAnnouncementsSeeAll.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches tips; mirrors loadAnnouncements, including keeping a drawn list on failure.
     */
    private void loadTips(boolean showSpinner) {
        // Cold load only.
        if (showSpinner) {
            // Link hidden during the skeleton.
            tvTipsSeeAll.setVisibility(View.GONE);
            // Two skeleton cards.
            SkeletonView.fill(containerTips, SkeletonView.HCARDS, 2);
            // Strip shown for the skeleton.
            scrollTips.setVisibility(View.VISIBLE);
        }
        // Relative endpoint.
        ApiClient.getInstance(this).get("tips.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int code, JSONObject body) {
                // Spinner hidden on every outcome.
                progressTips.setVisibility(View.GONE);
                // Failure hides the strip only if it held just the skeleton.
                if (!body.optBoolean("success", false) && clearSkeleton(containerTips)) {
                    // Hidden.
                    scrollTips.setVisibility(View.GONE);
                }
                // Success replaces the cache.
                if (body.optBoolean("success", false)) {
                    // Missing array counts as empty.
                    JSONArray arr = body.optJSONArray("tips");
                    // Replaces the static cache.
                    sTips = arr != null ? arr : new JSONArray();
                    // Later onCreate calls render from the cache.
                    sTipsLoaded = true;
                    // Redraws the strip.
                    renderTips(sTips);
                }
            }

            @Override
            public void onError(String message) {
                // Spinner hidden.
                progressTips.setVisibility(View.GONE);
                // Only a lone skeleton is removed.
                if (clearSkeleton(containerTips)) {
                    // Strip hidden in that case.
                    scrollTips.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Draws up to three tip cards with hazard badge, translated title, step count and optional
     * photo.
     */
    private void renderTips(JSONArray items) {
        // Removes the skeleton and old cards.
        containerTips.removeAllViews();
        // Empty hides the strip and link.
        if (items.length() == 0) {
            // Strip hidden.
            scrollTips.setVisibility(View.GONE);
            // Link hidden.
            tvTipsSeeAll.setVisibility(View.GONE);
            // Nothing to draw.
            return;
        }
        // Inflater for the cards.
        LayoutInflater inflater = LayoutInflater.from(this);
        // At most three positions.
        int max = Math.min(items.length(), HOME_TIPS_LIMIT);
        // A null entry uses up one of the three positions.
        for (int i = 0; i < max; i++) {
            // Null for non-objects.
            org.json.JSONObject t = items.optJSONObject(i);
            // Skipped.
            if (t == null) continue;
            // Inflated without attaching.
            View card = inflater.inflate(R.layout.item_tip_card_home, containerTips, false);

            // Hazard badge frame.
            View frameIcon = card.findViewById(R.id.frame_tip_large_icon);
            // Hazard label.
            TextView tvCategory = card.findViewById(R.id.tv_tip_large_category);
            // Tip title.
            TextView tvTitle = card.findViewById(R.id.tv_tip_large_title);
            // Cover photo, hidden unless a URL exists.
            ImageView ivPhoto = card.findViewById(R.id.iv_tip_large_photo);
            card.findViewById(R.id.view_tip_large_scrim);
            // Hazard glyph.
            ImageView ivTipIcon = card.findViewById(R.id.iv_tip_large_icon);
            // Step count, hidden unless steps exist.
            TextView tvSteps = card.findViewById(R.id.tv_tip_home_steps);

            // Empty when missing, which no map key matches.
            String hazardId = t.optString("relatedHazardId", "");
            // The label map decides whether the badge shows at all.
            String hazardLabel = TIP_HAZARD_LABEL.get(hazardId);
            // An unknown hazard hides the badge.
            if (hazardLabel == null) {
                // Badge frame hidden.
                frameIcon.setVisibility(View.GONE);
            } else {
                // Shows the mapped label, e.g. "FLOOD" → "Flood".
                tvCategory.setText(hazardLabel);
                // Glyph from the shared hazard map.
                Integer ic = UI_HAZARD_ICON.get(hazardId);
                // Bulb fallback.
                ivTipIcon.setImageResource(ic != null ? ic : R.drawable.ui_ic_bulb);
                // Badge shown.
                frameIcon.setVisibility(View.VISIBLE);
            }

            // Read the card's text in the reader's chosen language.
            String tipLang = TipTranslator.language(this);
            // Index 0 is the title and index 1 the body, in the chosen language.
            String[] tipTx = TipTranslator.text(this, t, tipLang);
            // Translated title.
            tvTitle.setText(tipTx[0]);

            // Only the step count is shown on the card.
            int steps = countTipSteps(tipTx[1]);
            // Zero steps leaves the label hidden.
            if (steps > 0) {
                // Plural resource chooses "1 step" or "N steps".
                tvSteps.setText(getResources().getQuantityString(R.plurals.home_tip_steps, steps, steps));
                // Shown.
                tvSteps.setVisibility(View.VISIBLE);
            }

            // Only render a photo when the tip actually has one; a dead URL hides it.
            String coverImageUrl = t.optString("coverImageUrl", null);
            // The text "null" from a JSON null counts as no photo.
            if (coverImageUrl != null && !coverImageUrl.isEmpty() && !"null".equals(coverImageUrl)) {
                // Shown before loading; a failure hides it again.
                ivPhoto.setVisibility(View.VISIBLE);
                // Tied to this activity's lifecycle.
                Glide.with(this)
                        .load(resolveAttachmentUrl(coverImageUrl))
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(150))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                // A dead URL hides the photo instead of leaving an empty frame.
                                ivPhoto.setVisibility(View.GONE);
                                // true stops Glide from applying its own error handling.
                                return true; // handled: the photo is hidden
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean isFirstResource) {
                                // false lets Glide place the image as usual.
                                return false;
                            }
                        })
                        .into(ivPhoto);
            }

            // A card tap opens TipsActivity focused on this tip.
            card.setOnClickListener(view -> {
                // Open the Tips page for this tip.
                Intent i2 = new Intent(this, TipsActivity.class);
                // -1 when the tip has no id.
                i2.putExtra("tipId", t.optInt("tipId", -1));
                // Starts the Tips screen.
                startActivity(i2);
                // No transition animation.
                overridePendingTransition(0, 0);
            });
            // Shared press feedback.
            Ui12.pressable(card);

            // Appended in server order.
            containerTips.addView(card);
        }
        // true picks the tip card sizing mode.
        Fit.homeCards(this, scrollTips, containerTips, true);
        // Strip shown.
        scrollTips.setVisibility(View.VISIBLE);
        // Link shown.
        tvTipsSeeAll.setVisibility(View.VISIBLE);
    }

    /** Prefixes the API origin onto relative attachment paths; absolute URLs pass through. */
    private static String resolveAttachmentUrl(String url) {
        // Absolute URLs are returned unchanged.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Absolute URL.
            return url;
        }
        // A base that does not parse returns the input unchanged.
        try {
            // Only scheme and host come from the base; its path is dropped.
            Uri base = Uri.parse(ApiConfig.BASE_URL);
            String origin = base.getScheme() + "://" + base.getAuthority();
            // "/uploads/a.jpg" becomes origin + "/uploads/a.jpg".
            if (url.startsWith("/")) {
                // Leading slash kept.
                return origin + url;
            }
            // "uploads/a.jpg" gets a slash inserted, giving the same result.
            return origin + "/" + url;
        } catch (Exception e) {
            // Returned as is.
            return url;
        }
    }

    /** "flood_warning" → "Flood Warning". */
    private static String formatLabel(String raw) {
        // Null or empty gives an empty string.
        if (raw == null || raw.isEmpty()) return "";
        // Lower-cased with the default locale; repeated underscores produce empty parts, skipped
        // below.
        String[] parts = raw.toLowerCase().replace('_', ' ').split(" ");
        // Builder for the result.
        StringBuilder sb = new StringBuilder();
        // Each word is capitalised.
        for (String p : parts) {
            // Empty parts add no extra spaces.
            if (p.isEmpty()) continue;
            // Single space between words.
            if (sb.length() > 0) sb.append(' ');
            // Upper-cases the first letter and keeps the rest lower-case.
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        // Capitalised result.
        return sb.toString();
    }

    /** "yyyy-MM-dd HH:mm:ss" timestamp → "MMM d, yyyy"; unparseable input is returned as is. */
    private static String formatDateShort(String raw) {
        // Null or empty returns an empty string.
        if (raw == null || raw.isEmpty()) return "";
        // Parse failures return the raw text.
        try {
            // Locale.US keeps parsing independent of the device language.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Locale.US also keeps the month abbreviations in English.
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            // Time of day is dropped.
            return out.format(in.parse(raw));
        } catch (Exception e) {
            // Raw text.
            return raw;
        }
    }

    /** Server timestamp -> readable «MMM d, yyyy · h:mm a»; empty for no value. */
    private static String formatDateTimeShort(String raw) {
        // Also treats the text "null" as no value.
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return "";
        // Parse failures return the raw text.
        try {
            // Same input pattern as formatDateShort.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Adds time with AM/PM.
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy · h:mm a", Locale.US);
            // Formatted result.
            return out.format(in.parse(raw));
        } catch (Exception e) {
            // Raw text.
            return raw;
        }
    }

    /** Counts the lines of a tip body that match TIP_STEP_LINE. */
    private static int countTipSteps(String body) {
        // No body, or the text "null", gives zero steps.
        if (body == null || body.isEmpty() || "null".equals(body)) return 0;
        // Counter.
        int count = 0;
        for (String line : body.split("\\r?\\n"))
            if (TIP_STEP_LINE.matcher(line.trim()).matches()) count++;
        // "1. Stay calm\n2. Move up\nNote" counts 2; lines without "N. " are ignored.
        return count;
    }

    /**
     * Redraws the report list for the selected status group, capped at three unless expanded, with
     * empty-state text and the toggle and hide controls.
     */
    private void renderReports(JSONArray reports) {
        // Recorded first so onReportsFetched can skip identical redraws.
        sLastRenderedReportsJson = reports.toString();
        // Also removes skeleton rows and any previous hide button.
        containerRecentReports.removeAllViews();
        // Hidden and re-shown below only for the empty case.
        tvRecentReportsEmpty.setVisibility(View.GONE);
        // Empty image hidden.
        ivRecentReportsEmpty.setVisibility(View.GONE);
        // Inflater for the cards.
        LayoutInflater inflater = LayoutInflater.from(this);

        // Keep only reports that belong to the selected status group.
        List<JSONObject> matching = new ArrayList<>();
        // Filters the whole cache by group.
        for (int i = 0; i < reports.length(); i++) {
            // Null for non-objects.
            JSONObject r = reports.optJSONObject(i);
            // Missing statusGroup counts as Pending.
            if (r != null && sSelectedStatusGroup.equals(
                    r.optString("statusGroup", "Pending"))) {
                // Server order is kept.
                matching.add(r);
            }
        }
        // Drives the cap, the toggle and the empty message.
        final int totalMatching = matching.size();
        // Cap at REPORT_DEFAULT_LIMIT unless expanded.
        int shown = (!reportsExpanded && totalMatching > REPORT_DEFAULT_LIMIT)
                ? REPORT_DEFAULT_LIMIT
                : totalMatching;

        // With 5 matches collapsed, 3 cards are drawn; expanded, all 5 plus a hide button.
        for (int idx = 0; idx < shown; idx++) {
            // Entries in the filtered list.
            JSONObject r = matching.get(idx);
                // Inflated without attaching.
                View card = inflater.inflate(R.layout.item_report, containerRecentReports, false);

                // Hazard name or title.
                TextView tvTitle       = card.findViewById(R.id.tv_report_title);
                // Severity text, shown only for serious tiers.
                TextView tvSeverity    = card.findViewById(R.id.tv_report_severity);
                // Description text.
                TextView tvDescription = card.findViewById(R.id.tv_report_description);
                // Barangay or the outside-area fallback.
                TextView tvBarangay    = card.findViewById(R.id.tv_report_barangay);
                // Raw status text from the server.
                TextView tvStatus      = card.findViewById(R.id.tv_report_status);
                // Id and date line.
                TextView tvSubmitted   = card.findViewById(R.id.tv_report_submitted);
                // Hazard glyph.
                ImageView ivHazardIcon = card.findViewById(R.id.iv_report_hazard_icon);
                // Dot tinted with the group's color.
                View statusDot         = card.findViewById(R.id.view_report_status_dot);
                // Severity group container.
                View severityGroup     = card.findViewById(R.id.layout_report_severity);

                // Missing tier counts as Moderate, which is not serious, so the pill stays hidden.
                String severity = r.optString("severityTier", "Moderate");
                // Empty means outside the covered area.
                String barangay = r.optString("barangayName", "");
                // Missing id uses OTHER.
                String hazardId = r.optString("hazardId", "OTHER");

                // Title = the hazard name when the API sends one, else the report's title.
                String rawTitle   = r.optString("title", "");
                // Empty when missing.
                String hazardName = r.optString("hazardName", "");
                // Hazard name wins over the report's own title.
                String title = !hazardName.isEmpty() ? hazardName : rawTitle;
                // Chosen title.
                tvTitle.setText(title);

                // Empty when missing.
                tvDescription.setText(r.optString("description", ""));
                // Empty barangay shows the "outside" string.
                tvBarangay.setText(!barangay.isEmpty()
                        ? barangay
                        : getString(R.string.home_outside_balete));
                // Raw status text.
                tvStatus.setText(r.optString("status", ""));
                // Meta row: report number leads (the user's reference id), date after.
                int metaId = r.optInt("reportId", 0);
                // Empty when the time is missing or the text "null".
                String when = formatDateTimeShort(r.optString("submittedAt", ""));
                // Id 42 with a date reads "#42 · date", and without a date just "#42"; id 0 falls
                // back to the "submitted" string.
                tvSubmitted.setText(metaId > 0
                        ? ("#" + metaId + (when.isEmpty() ? "" : " · " + when))
                        : getString(R.string.home_submitted_when, when));

                // Only High, Critical and Urgent show the severity pill.
                boolean serious = "High".equals(severity)
                        || "Critical".equals(severity)
                        || "Urgent".equals(severity);
                // Set even when hidden.
                tvSeverity.setText(severity);
                // Shown only for serious tiers.
                severityGroup.setVisibility(serious ? View.VISIBLE : View.GONE);

                // Hazard icon from the ui_* drawables by category id.
                Integer uiIc = UI_HAZARD_ICON.get(hazardId);
                // Unknown ids use ui_ic_alert.
                ivHazardIcon.setImageResource(uiIc != null ? uiIc : R.drawable.ui_ic_alert);

                // Report photo when the report has one; otherwise clear and hide the view.
                ImageView ivPhoto = card.findViewById(R.id.iv_report_photo);
                // Empty when missing.
                String photoUrl = r.optString("photoUrl", "");
                // The text "null" counts as no photo.
                if (!photoUrl.isEmpty() && !"null".equals(photoUrl)) {
                    // Shown before loading.
                    ivPhoto.setVisibility(View.VISIBLE);
                    // Tied to this activity's lifecycle.
                    Glide.with(this)
                            .load(resolveAttachmentUrl(photoUrl))
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade(150))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                        Target<Drawable> target, boolean first) {
                                    // A dead URL hides the photo.
                                    ivPhoto.setVisibility(View.GONE);
                                    // Handled; Glide does nothing more.
                                    return true;
                                }
                                @Override
                                public boolean onResourceReady(Drawable res, Object model,
                                        Target<Drawable> target, DataSource src, boolean first) {
                                    // Glide places the image.
                                    return false;
                                }
                            })
                            .into(ivPhoto);
                } else {
                    // Cancels any request on the view.
                    Glide.with(this).clear(ivPhoto);
                    // Hidden.
                    ivPhoto.setVisibility(View.GONE);
                }

                // Every card shown belongs to the selected group, so all share its status color.
                Ui12.tintDot(statusDot,
                        Ui12.statusColor(this, sSelectedStatusGroup));

                // Read again for the click target.
                int reportId = r.optInt("reportId", 0);
                // Only reports with a positive id are tappable and get press feedback.
                if (reportId > 0) {
                    // Opens the detail screen.
                    card.setOnClickListener(v -> {
                        // Detail intent.
                        Intent intent = new Intent(MainActivity.this, ReportDetailActivity.class);
                        // Passed as an int.
                        intent.putExtra("report_id", reportId);
                        // Starts the detail screen.
                        startActivity(intent);
                    });
                    // Press feedback only for tappable cards.
                    Ui12.pressable(card);
                }

                // Appended in filtered order.
                containerRecentReports.addView(card);
        }

            // Sizes the report cards.
            Fit.homeReports(this, containerRecentReports);
            // No match: the message depends on whether the user has any reports at all.
            if (totalMatching == 0) {
                // Group-aware empty message: "no [pending] reports yet", not a
                // generic "no reports yet" when the user has some in other tabs.
                tvRecentReportsEmpty.setText(reports.length() == 0
                        ? getString(R.string.home_you_haven_t_submitted_any)
                        : getString(R.string.home_no_group_reports,
                                getString(statusGroupLabel(sSelectedStatusGroup)).toLowerCase(Locale.getDefault())));
                // Empty message shown.
                tvRecentReportsEmpty.setVisibility(View.VISIBLE);
                // Empty image shown.
                ivRecentReportsEmpty.setVisibility(View.VISIBLE);
            }

        // "Hide" action after the full list — collapses back to the first 3
        // and smooth-scrolls to the card header so the page doesn't jump.
        if (totalMatching > REPORT_DEFAULT_LIMIT && reportsExpanded) {
            // Built in code and added after the last card, so it is removed along with the cards
            // on the next redraw.
            TextView hide = new TextView(this);
            // Hide label.
            hide.setText(getString(R.string.home_hide_reports));
            // Centered text.
            hide.setGravity(Gravity.CENTER);
            // 13.5 sp.
            hide.setTextSize(13.5f);
            // Semibold font.
            hide.setTypeface(ResourcesCompat.getFont(this, R.font.poppins_semibold));
            // Link color resource.
            hide.setTextColor(ContextCompat.getColor(this, R.color.ui_blue));
            // Dashed button background.
            hide.setBackgroundResource(R.drawable.ui_btn_add_dashed);
            // Full width, 46 dp tall.
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            // 4 dp gap above.
            hlp.topMargin = dp(4);
            // Applies the params.
            hide.setLayoutParams(hlp);
            // Accessibility label.
            hide.setContentDescription(getString(R.string.home_hide_the_full_list_of));
            // Collapses, redraws, then scrolls back to the section header.
            hide.setOnClickListener(v -> {
                // Back to three cards.
                reportsExpanded = false;
                // Redraws from the cache.
                renderReports(sAllReports);
                // Scroll target.
                View header = findViewById(R.id.row_recent_header);
                // Both views must exist.
                if (scrollHomeContent != null && header != null) {
                    // Posted so the scroll uses the collapsed layout.
                    scrollHomeContent.post(() ->
                            scrollHomeContent.smoothScrollTo(0,
                                    Math.max(0, header.getTop() - dp(12))));
                }
            });
            // Added after the last card.
            containerRecentReports.addView(hide);
        }

        // Toggle label flips based on state; hide entirely when no overflow.
        if (totalMatching <= REPORT_DEFAULT_LIMIT) {
            // Nothing extra to show.
            tvRecentReportsToggle.setVisibility(View.GONE);
        } else {
            // Label follows the expand state.
            tvRecentReportsToggle.setText(reportsExpanded
                    ? R.string.hide_all
                    : R.string.view_all);
            // Shown only when there is overflow.
            tvRecentReportsToggle.setVisibility(View.VISIBLE);
        }
    }

    // ── Permissions ─────────────────────────────────────────────────────────

    private String[] appPermissions() {
        // The base set is asked on every version.
        List<String> p = new ArrayList<>(Arrays.asList(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO));
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            p.add(android.Manifest.permission.POST_NOTIFICATIONS);
        // String array for the launcher.
        return p.toArray(new String[0]);
    }

    private void checkAllPermissionsOnOpen() {
        // Wait until the notification permission request has been answered; the next resume
        // after it asks again.
        if (notifPermissionPending) return;
        // Ask the system dialog at most once every five minutes.
        if (System.currentTimeMillis() - sLastPermissionAsk < PERMISSION_ASK_GAP_MS) return;
        // Collects what is not yet granted.
        List<String> missing = new ArrayList<>();
        // Checks each permission.
        for (String p : appPermissions())
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) missing.add(p);
        // Everything granted: no dialog and no timestamp update.
        if (missing.isEmpty()) return;
        // The timestamp is set before launching, so a quick second resume does not ask again.
        sLastPermissionAsk = System.currentTimeMillis();
        // Only missing permissions are requested.
        allPermissionsLauncher.launch(missing.toArray(new String[0]));
    }

    /**
     * Restarts location on any location grant and offers Settings for permissions that can no
     * longer be asked in-app.
     */
    private void onAllPermissionsResult(Map<String, Boolean> result) {
        // Any location grant starts live location for SOS coordinates.
        boolean granted =
                Boolean.TRUE.equals(result.get(
                        android.Manifest.permission.ACCESS_FINE_LOCATION))
                || Boolean.TRUE.equals(result.get(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION));
        // Fine or coarse alone is enough.
        if (granted) requestSosLocation();

        // Readable names of blocked permissions.
        List<String> blocked = new ArrayList<>();
        // Walks the launcher result.
        for (Map.Entry<String, Boolean> e : result.entrySet()) {
            // Granted entries are skipped.
            if (Boolean.TRUE.equals(e.getValue())) continue;
            // Location is listed once, under fine location.
            if (android.Manifest.permission.ACCESS_COARSE_LOCATION
                    .equals(e.getKey())) continue;
            // A permission that still shows a rationale was only denied, not blocked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, e.getKey()))
                continue;
            // No rationale right after a denial is treated as "don't ask again", so the user must
            // use Settings.
            blocked.add(permissionName(e.getKey()));
        }
        // Skipped if nothing is blocked or the activity is closing.
        if (!blocked.isEmpty() && !isFinishing()) {
            // Dialog offering a jump to app settings.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.home_some_permissions_are_off))
                    .setMessage(getString(R.string.home_permissions_needed,
                            TextUtils.join(", ", blocked)))
                    .setNegativeButton(getString(R.string.home_later), null)
                    .setPositiveButton(getString(R.string.home_open_settings), (d, w) -> {
                        // Opens this app's detail page in system settings.
                        Intent i = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // User changes there apply on return.
                        startActivity(i);
                    }).show();
        }
    }

    /** Pending/Active/Resolved/Closed -> its display string resource. */
    private static int statusGroupLabel(String group) {
        // Unknown or null groups fall back to Pending below.
        if ("Active".equals(group)) return R.string.active;
        // Resolved label.
        if ("Resolved".equals(group)) return R.string.resolved;
        // Closed label.
        if ("Closed".equals(group)) return R.string.closed;
        // Default label.
        return R.string.pending;
    }

    /**
     * Maps a permission to its display name; anything else is named as notifications.
     */
    private String permissionName(String p) {
        // Fine location names location; coarse is filtered out by the caller.
        if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(p))
            return getString(R.string.perm_location);
        // Camera label.
        if (android.Manifest.permission.CAMERA.equals(p))
            return getString(R.string.perm_camera);
        // Microphone label.
        if (android.Manifest.permission.RECORD_AUDIO.equals(p))
            return getString(R.string.perm_microphone);
        // POST_NOTIFICATIONS is the only other permission asked for.
        return getString(R.string.perm_notifications);
    }

    /**
     * Explains location access and offers to request fine location.
     */
    private void showLocationDialog() {
        // Plain dialog around a custom layout.
        Dialog dialog = new Dialog(this);
        // Inflated without a parent.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.activity_location_permission, null);
        // Content set.
        dialog.setContentView(view);
        // The window can be null before the dialog is shown.
        if (dialog.getWindow() != null) {
            // Transparent so the layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            // 90 percent of the screen width, height wraps content.
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Must be answered with a button.
        dialog.setCancelable(false);
        // Allow button.
        Button btnAllow = view.findViewById(R.id.btn_Allow_Access_Location);
        // Decline button.
        Button btnDecline = view.findViewById(R.id.btn_Decline_Location);
        // Allow requests fine location, then closes.
        btnAllow.setOnClickListener(v -> {
            // A grant calls requestSosLocation.
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            // Closed after launching.
            dialog.dismiss();
        });
        // Decline only closes.
        btnDecline.setOnClickListener(v -> dialog.dismiss());
        // Shows the dialog.
        dialog.show();
    }

    // ── Live location (SOS coordinates) ─────────────────────────────────────

    private void requestSosLocation() {
        // Created lazily in case this runs before onCreate's setup.
        if (liveLocation == null) liveLocation = new LiveLocation(this);
        // start() is called on each resume and before each fix wait.
        liveLocation.start();
    }

    /**
     * Finds the SOS card and compact bar views, keeps their texts in step, and gives both one
     * shared hold-to-send touch handler.
     */
    private void setupSosCard() {
        // Card that receives the hold.
        cardUrgent        = findViewById(R.id.card_urgent);
        // Header whose height is pinned during holds.
        sosHeaderRow      = findViewById(R.id.sosHeaderRow);
        // Title text.
        tvEmergencyTitle  = findViewById(R.id.tvEmergencyTitle);
        // Subtitle text.
        tvEmergencySubtitle = findViewById(R.id.tvEmergencySubtitle);
        // Hold progress bar.
        progressSosHold   = findViewById(R.id.progressSosHold);

        // Lock icon toggled by account state.
        ivEmergencyLocked     = findViewById(R.id.ivEmergencyLocked);
        // Banner for restricted accounts.
        accountStatusBanner   = findViewById(R.id.accountStatusBanner);
        // Banner icon.
        ivAccountStatusBannerIcon = findViewById(R.id.ivAccountStatusBannerIcon);
        // Banner text.
        tvAccountStatusBanner = findViewById(R.id.tvAccountStatusBanner);

        // ── Compact SOS button ──
        sosCompactWrap   = findViewById(R.id.sosCompactWrap);
        // The compact bar also receives the hold.
        sosCompactBar    = findViewById(R.id.sosCompactBar);
        // Fill scaled by hold progress.
        sosCompactFill   = findViewById(R.id.sosCompactFill);
        // Glow that fades as the bar collapses.
        sosCompactGlow   = findViewById(R.id.sosCompactGlow);
        // Halo resized by the morph.
        sosCompactHalo   = findViewById(R.id.sosCompactHalo);
        // Core resized by the morph.
        sosCompactCore   = findViewById(R.id.sosCompactCore);
        // Big text group.
        sosCompactBig    = findViewById(R.id.sosCompactBig);
        // Small text group.
        sosCompactSmall  = findViewById(R.id.sosCompactSmall);
        // Tag that fades in late.
        sosCompactTag    = findViewById(R.id.sosCompactTag);
        // Text block with a lerped margin.
        sosCompactTexts  = findViewById(R.id.sosCompactTexts);
        // Row with lerped padding.
        sosCompactRow    = findViewById(R.id.sosCompactRow);
        // Mirrors the card title.
        tvSosCompactBigTitle = findViewById(R.id.tvSosCompactBigTitle);
        // Mirrors the card subtitle.
        tvSosCompactBigSub   = findViewById(R.id.tvSosCompactBigSub);
        // Small title.
        tvSosCompactTitle    = findViewById(R.id.tvSosCompactTitle);
        // Small subtitle.
        tvSosCompactSub      = findViewById(R.id.tvSosCompactSub);
        // Lock or siren icon.
        ivSosCompactIcon = findViewById(R.id.ivSosCompactIcon);
        // The hold fill grows from the left edge.
        sosCompactFill.setPivotX(0f);

        // Keep the compact button's copy in sync whenever the card's copy changes.
        TextWatcher mirror = new TextWatcher() {
            // Only afterTextChanged matters.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Unused callback required by the interface.
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs after each change of either text.
            public void afterTextChanged(Editable s) { syncSosCompactText(); }
        };
        // Title changes mirror to the bar.
        tvEmergencyTitle.addTextChangedListener(mirror);
        // Subtitle changes mirror too.
        tvEmergencySubtitle.addTextChangedListener(mirror);
        // Initial sync before any change happens.
        syncSosCompactText();

        // A hold starts on press, is cancelled on lift or cancel, and ignores finger movement.
        View.OnTouchListener sosTouch = (v, event) -> {
            // Pending accounts must acknowledge the unverified-send notice before any hold starts.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && AccountStatusCache.isPending(this)
                    && !unverifiedSosAcked()) {
                // The runnable it is given does nothing, so a hold starts only on a later press.
                AccountStatusCache.confirmUnverifiedThen(
                        this, () -> { });
                // The touch is consumed and no hold starts.
                return true;
            }
            // Suspended accounts get the restriction dialog and no hold.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && AccountStatusCache.isSuspended(this)) {
                // Shows the restriction dialog.
                showAccountRestrictedDialog();
                // Consumed.
                return true;
            }

            // Normal hold handling.
            switch (event.getAction()) {
                // Press starts the hold.
                case MotionEvent.ACTION_DOWN:
                    // Stops the scrolling parent from taking over the gesture mid-hold.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Both controls share this listener, so v tells which one
                    // started the hold.
                    sosHoldFromCompact = (v == sosCompactBar);
                    // Starts the 3 s countdown.
                    startSosHold();
                    // Consumed.
                    return true;
                // Movement is consumed and never cancels the hold.
                case MotionEvent.ACTION_MOVE:
                    // Consumed.
                    return true;
                // Lift and cancel both end the hold.
                case MotionEvent.ACTION_UP:
                // Cancel covers the system taking the gesture away.
                case MotionEvent.ACTION_CANCEL:
                    // Lets the parent intercept again.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    // A no-op if the hold already completed.
                    cancelSosHold();
                    // Consumed.
                    return true;
                // Other actions are not handled.
                default:
                    // Not consumed.
                    return false;
            }
        };
        // The full card gets the handler.
        cardUrgent.setOnTouchListener(sosTouch);
        // The compact bar shares it, which sosHoldFromCompact tells apart.
        sosCompactBar.setOnTouchListener(sosTouch);
    }

    /**
     * True once the user acknowledged the unverified-send notice; read from the notification state
     * prefs.
     */
    private boolean unverifiedSosAcked() {
        // Defaults to false.
        return getApplicationContext().getSharedPreferences("imergency_notif_state", MODE_PRIVATE)
                .getBoolean("unverified_send_ack", false);
    }

    /**
     * Suspended gets the error type and suspended copy; anything else gets the warning and pending
     * copy.
     */
    private void showAccountRestrictedDialog() {
        // Cached status.
        String status = AccountStatusCache.getStatus(this);
        // Cached barangay name used in the message.
        String barangay = AccountStatusCache.getBarangayName(this);
        // Message chosen by status.
        String message = "Suspended".equals(status)
                ? getString(R.string.home_dialog_suspended, barangay)
                : getString(R.string.home_dialog_pending, barangay);
        // Title and type follow the same status test.
        NoticeDialog.show(
                this,
                "Suspended".equals(status) ? NoticeDialog.Type.ERROR : NoticeDialog.Type.WARNING,
                getString("Suspended".equals(status) ? R.string.home_account_suspended : R.string.home_account_pending_approval),
                message);
    }

    /**
     * Reloads account status, applies restrictions and the test-mode strip, then starts a pending
     * tour on every outcome.
     */
    private void loadAccountStatus() {
        // Absolute URL on the main API base.
        ApiClient.getInstance(this)
                .getAbsolute(ApiConfig.BASE_URL + "dashboard.php",
                        new ApiClient.JsonCallback() {
                    // Runs on each status reload.
                    @Override
                    public void onSuccess(int httpCode, JSONObject body) {
                        // A non-success response keeps the cached status.
                        if (!body.optBoolean("success", false)) {
                            // Let the first-run tour start even if refresh failed.
                            startPendingCoachMarkTourIfAny();
                            // Nothing else to apply.
                            return;
                        }
                        // Missing status counts as Active.
                        String status = body.optString("accountStatus", "Active");
                        // Fallback text "your" is inserted into the banner copy.
                        String barangayName = body.optString("barangayName", "your");
                        // Cached for other screens and dialogs.
                        AccountStatusCache.set(MainActivity.this, status, barangayName);
                        // Updates the banner and SOS lock.
                        applyAccountRestrictions(status, barangayName);
                        // Shows or hides the test-mode strip.
                        applyTestModeBar(
                                body.optBoolean("testMode", false),
                                body.optJSONArray("testModeSummary"));
                        // Started after restrictions apply, so the banner step is included when
                        // visible.
                        startPendingCoachMarkTourIfAny();
                    }

                    @Override
                    public void onError(String message) {
                        // A failed request still lets the tour start.
                        startPendingCoachMarkTourIfAny();
                    }
                });
    }

    // Starts the first-run tour if one was flagged. Single-shot; safe to call
    // repeatedly.
    private void startPendingCoachMarkTourIfAny() {
        // Single shot: the flag is cleared before posting.
        if (!pendingCoachMarkTour) return;
        // Cleared first.
        pendingCoachMarkTour = false;
        // Content root for posting.
        View root = findViewById(android.R.id.content);
        // Posted so the tour runs after the current layout pass.
        root.post(this::maybeStartCoachMarkTour);
    }

    /**
     * Shows, updates or hides an amber strip announcing test mode, building it on first use.
     */
    private void applyTestModeBar(boolean on, JSONArray summary) {
        // Off hides an existing strip.
        if (!on) {
            // Null when it was never built.
            if (testModeBar != null) testModeBar.setVisibility(View.GONE);
            // Nothing else to do.
            return;
        }
        // Built only once and reused afterwards.
        if (testModeBar == null) {
            // The strip joins the banner's parent.
            ViewGroup parent = (ViewGroup) accountStatusBanner.getParent();
            // A detached banner means no strip.
            if (parent == null) return;
            // Plain text view.
            testModeBar = new TextView(this);
            // 12 sp.
            testModeBar.setTextSize(12f);
            // Text color literal.
            testModeBar.setTextColor(0xFF7A2E0E);
            // 1.15 line spacing.
            testModeBar.setLineSpacing(0f, 1.15f);
            // Rounded, stroked background built in code.
            GradientDrawable bg = new GradientDrawable();
            // Fill color literal.
            bg.setColor(0xFFFEF0C7);
            // 1 dp stroke.
            bg.setStroke(dp(1), 0xFFFEC84B);
            // 12 dp corners.
            bg.setCornerRadius(dp(12));
            // Background set.
            testModeBar.setBackground(bg);
            // Padding around the text.
            testModeBar.setPadding(dp(12), dp(9), dp(12), dp(9));
            // Font loading can fail; the default typeface then stays.
            try {
                Typeface tf = ResourcesCompat.getFont(this, R.font.poppins_medium);
                // A null font is skipped.
                if (tf != null) testModeBar.setTypeface(tf);
            } catch (Exception ignored) {}
            // Reuse accountStatusBanner's LayoutParams type so the strip fits
            // the same parent.
            ViewGroup.LayoutParams blp = accountStatusBanner.getLayoutParams();
            // Params built below.
            ViewGroup.MarginLayoutParams lp;
            // Copies AppBarLayout params, scroll flags included, when the parent is an
            // AppBarLayout.
            if (blp instanceof AppBarLayout.LayoutParams) {
                // Copy of the banner's app bar params.
                lp = new AppBarLayout.LayoutParams((AppBarLayout.LayoutParams) blp);
            } else if (blp instanceof ViewGroup.MarginLayoutParams) {
                // Otherwise copies plain margin params.
                lp = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) blp);
            } else {
                // Fallback default params.
                lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Full width.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height wraps the text.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Inserted at the banner's index, which puts the strip just before it.
            parent.addView(testModeBar, parent.indexOfChild(accountStatusBanner), lp);
        }
        // Base sentence.
        StringBuilder sb = new StringBuilder("Test mode is on. Reports and SOS are marked TEST");
        // A summary array adds details.
        if (summary != null && summary.length() > 0) {
            // Colon before the details.
            sb.append(": ");
            // Joins the details.
            for (int i = 0; i < summary.length(); i++) {
                // " · " between items.
                if (i > 0) sb.append(" · ");
                // Non-string items become empty.
                sb.append(summary.optString(i, ""));
            }
        }
        // With ["A","B"] the text ends "...marked TEST: A · B."
        sb.append('.');
        // Text set.
        testModeBar.setText(sb.toString());
        // Shown.
        testModeBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAccountStatusChanged(String status, String barangayName) {
        // Callback from the base activity; re-applies the banner and SOS lock without reloading.
        applyAccountRestrictions(status, barangayName);
    }

    private void applyAccountRestrictions(String status, String barangayName) {
        // Suspended locks the SOS card.
        boolean suspended = "Suspended".equals(status);
        // Pending shows only the banner.
        boolean pending = "Pending".equals(status);
        // Either state shows the banner.
        boolean restricted = suspended || pending;

        // ── Account status banner ──
        if (restricted) {
            // Banner shown.
            accountStatusBanner.setVisibility(View.VISIBLE);
            // Danger color when suspended, pending color otherwise.
            int bannerColor = ContextCompat.getColor(this,
                    suspended ? R.color.home_danger : R.color.pending);
            // Tints the icon.
            ivAccountStatusBannerIcon.setColorFilter(bannerColor);
            // Lock icon when suspended, info icon otherwise.
            ivAccountStatusBannerIcon.setImageResource(
                    suspended ? R.drawable.ic_lock_outline : R.drawable.ic_info_outline);
            // Copy includes the barangay name.
            tvAccountStatusBanner.setText(suspended
                    ? getString(R.string.home_banner_suspended, barangayName)
                    : getString(R.string.home_banner_pending, barangayName));
        } else {
            // Active accounts hide the banner.
            accountStatusBanner.setVisibility(View.GONE);
        }

        // ── SOS card: locked only for Suspended ──
        if (suspended) {
            // Animation hidden.
            alarm.setVisibility(View.GONE);
            // Cancelled.
            alarm.cancelAnimation();
            // Lock icon shown; syncSosCompactText reads this.
            ivEmergencyLocked.setVisibility(View.VISIBLE);
            // Keeps onResume from restarting the pulse.
            sosPulseLocked = true;
            // Stops and resets the rings.
            stopSosPulse();
            // Changing the title also updates the compact bar through the text watcher.
            tvEmergencyTitle.setText(getString(R.string.home_emergency_sos_unavailable));
            // Subtitle set for the locked card.
            tvEmergencySubtitle.setText(suspended
                    ? getString(R.string.home_your_account_is_suspended_reach)
                    : getString(R.string.home_sos_unlocks_once_your_account));
        } else {
            // Unlocked state.
            ivEmergencyLocked.setVisibility(View.GONE);
            // Animation visible again.
            alarm.setVisibility(View.VISIBLE);
            // Restarted only if idle.
            if (!alarm.isAnimating()) alarm.playAnimation();
            // Pulse allowed.
            sosPulseLocked = false;
            // Returns early if already running.
            startSosPulse();
            // Default title.
            tvEmergencyTitle.setText(R.string.emergency_title);
            // Default subtitle.
            tvEmergencySubtitle.setText(R.string.emergency_subtitle);
        }
    }

    /**
     * Begins a hold unless an SOS is already being sent.
     */
    private void startSosHold() {
        // No hold while a send or location wait is in flight.
        if (sosSending) return;
        // Read by holdTick and cancelSosHold.
        holding = true;
        // Wall-clock start of the hold.
        holdStartTime = System.currentTimeMillis();
        // Progress bar shown.
        progressSosHold.setVisibility(View.VISIBLE);
        // Starts empty.
        setSosHoldProgress(0);
        // Pin the header height so the shorter hold copy can't collapse the card.
        lockSosCardHeight();
        // This text change also refreshes the compact bar.
        tvEmergencyTitle.setText(getString(R.string.home_keep_holding));
        // post rather than postDelayed, so the first tick runs on the next loop pass.
        holdHandler.post(holdTick);
    }

    /**
     * Ends a hold before it completes and restores the resting card.
     */
    private void cancelSosHold() {
        // No-op when not holding, e.g. on the lift after a completed hold.
        if (!holding) return;
        // Stops future ticks from acting.
        holding = false;
        // Removes any queued tick.
        holdHandler.removeCallbacks(holdTick);
        // Empty bar.
        setSosHoldProgress(0);
        // Hidden.
        progressSosHold.setVisibility(View.GONE);
        // Also releases the height pin.
        resetEmergencyLabel();
    }

    // Each hold state shows different-length copy, so the card's height would
    // jump. Lock the header to its current measured height while it lasts.
    private void lockSosCardHeight() {
        // Zero height before layout would pin nothing useful.
        if (sosHeaderRow != null && sosHeaderRow.getHeight() > 0) {
            // Pins the current height as a minimum.
            sosHeaderRow.setMinimumHeight(sosHeaderRow.getHeight());
        }
    }

    /**
     * Puts the default texts back and unpins the header.
     */
    private void resetEmergencyLabel() {
        // Default title.
        tvEmergencyTitle.setText(R.string.emergency_title);
        // Default subtitle.
        tvEmergencySubtitle.setText(R.string.emergency_subtitle);
        // Release the minHeight lock so the card hugs its content again.
        if (sosHeaderRow != null) sosHeaderRow.setMinimumHeight(0);
    }

    // Sends the SOS with a fix of 50 m or better if one is at hand; otherwise
    // waits for one, up to SOS_FIX_WAIT_TIMEOUT_MS, then falls back to the best
    // fix available.
    private void sendSos() {
        // Ignored while another send is in flight.
        if (sosSending) return;

        // Use whatever the tracker has right now if it is precise enough.
        Location best = liveLocation != null ? liveLocation.getBest() : null;
        // Needs a reported accuracy of 50 m or better.
        if (best != null && best.hasAccuracy() && best.getAccuracy() <= SOS_GOOD_ACCURACY_M) {
            // Sends at once with that fix.
            postSosWith(best);
            // No wait.
            return;
        }

        // No fix, or not precise enough: wait for the tracker to deliver a
        // sub-50 m fix, with a timeout.
        sosSending = true;
        // Makes sure the tracker is running.
        if (liveLocation != null) liveLocation.start();
        // Pins the header before the longer wait copy.
        lockSosCardHeight();
        // Wait title.
        tvEmergencyTitle.setText(getString(R.string.home_getting_your_exact_location));
        // Wait subtitle.
        tvEmergencySubtitle.setText(getString(R.string.home_your_sos_is_sent_in));
        // Ignores coarse fixes and finishes on the first fix within 50 m.
        sosFixWaiter = fix -> {
            // A fix without accuracy never ends the wait.
            if (!fix.hasAccuracy() || fix.getAccuracy() > SOS_GOOD_ACCURACY_M) return;
            // The best fix is re-read there.
            finishSosLocationWait();
        };
        // Fixes arrive through this listener.
        if (liveLocation != null) liveLocation.addListener(sosFixWaiter);
        // Ends the wait after 8000 ms at most.
        holdHandler.postDelayed(sosWaitTimeout, SOS_FIX_WAIT_TIMEOUT_MS);
    }

    /**
     * Ends the fix wait once, whether a good fix arrived or the timeout fired, then sends with the
     * best fix or reports failure.
     */
    private void finishSosLocationWait() {
        // Removes the timeout in case a good fix ended the wait.
        holdHandler.removeCallbacks(sosWaitTimeout);
        // A second caller returns here.
        if (sosFixWaiter == null) return;   // already finished
        // Unsubscribes the waiter.
        if (liveLocation != null) liveLocation.removeListener(sosFixWaiter);
        // Nulled to mark the wait as done.
        sosFixWaiter = null;
        // Restores the default card texts.
        resetEmergencyLabel();

        // Best fix so far, whatever its accuracy.
        Location best = liveLocation != null ? liveLocation.getBest() : null;

        // Fall back to the OS's last known fix if it is at most 10 minutes old.
        if (best == null) {
            // OS last-known fix, newest of GPS and network.
            Location last = bestLastKnownLocation();
            // Used only if at most 600000 ms old.
            if (last != null && CaptureLocationTracker.fixAgeMs(last)
                    <= SOS_LAST_KNOWN_MAX_AGE_MS) {
                // Fallback fix.
                best = last;
            }
        }

        // Stop the tracker unless this is the active instance.
        if (sActiveInstance != this && liveLocation != null) {
            // Called only when another instance or none is active.
            liveLocation.stop();
        }

        // No usable fix: report and stop.
        if (best == null) {
            // Allows a new attempt.
            sosSending = false;
            // Error dialog.
            showSosResult(false, getString(R.string.home_location_not_ready),
                    getString(R.string.home_we_couldn_t_get_your));
            // No post.
            return;
        }
        // Sends with the chosen fix.
        postSosWith(best);
    }

    /**
     * Copies the fix's coordinates and accuracy into the SOS fields, then posts.
     */
    private void postSosWith(Location fix) {
        // Latitude.
        sosLatitude = fix.getLatitude();
        // Longitude.
        sosLongitude = fix.getLongitude();
        // Null without accuracy.
        sosAccuracyM = fix.hasAccuracy() ? fix.getAccuracy() : null;
        // Performs the network send.
        postSos();
    }

    /**
     * Posts the SOS and handles the daily-limit, success and failure answers.
     */
    private void postSos() {
        // Missing coordinates end the attempt.
        if (sosLatitude == null || sosLongitude == null) {
            // Allows retry.
            sosSending = false;
            // Error dialog.
            showSosResult(false, getString(com.brisalix.imergency.R.string.home_location_not_ready), getString(com.brisalix.imergency.R.string.home_we_couldn_t_get_your_2));
            // No post.
            return;
        }
        // Also set for the direct path, where sendSos did not set it.
        sosSending = true;  // marks an SOS send as in flight

        try {
            // Request body.
            JSONObject p = new JSONObject();
            // Latitude.
            p.put("latitude", sosLatitude);
            // Longitude.
            p.put("longitude", sosLongitude);
            // Rounded to whole meters: 12.6 becomes 13.
            if (sosAccuracyM != null) p.put("accuracy_m", Math.round(sosAccuracyM));
            // Absolute URL on the user base.
            ApiClient.getInstance(this).postAbsolute(
                    ApiConfig.USER_BASE_URL + "trigger_sos.php", p,
                    new ApiClient.JsonCallback() {
                        // Runs for any HTTP answer the client parses.
                        @Override public void onSuccess(int code, JSONObject d) {
                            // Cleared first, whatever the outcome.
                            sosSending = false;
                            // The limit code is checked before success.
                            if ("sos_daily_limit".equals(d.optString("code", ""))) {
                                // Limits object may be missing.
                                JSONObject lim = d.optJSONObject("limits");
                                // Defaults to 10 when absent.
                                int maxSos = (lim != null) ? lim.optInt("sos_limit", 10) : 10;
                                // Shows a hotline sheet titled with the limit.
                                HotlineSheet.show(MainActivity.this,
                                        getString(com.brisalix.imergency.R.string.home_sos_limit_title, maxSos),
                                        getString(com.brisalix.imergency.R.string.home_that_s_the_daily_limit),
                                        true,
                                        getString(com.brisalix.imergency.R.string.home_to_add_details_to_an));
                                // Stops here.
                                return;
                            }
                            // Success builds the confirmation text.
                            if (d.optBoolean("success", false)) {
                                // Fallback "your area".
                                String brgy = d.optString("barangay_name", "your area");
                                // Confirmation message.
                                String msg = getString(com.brisalix.imergency.R.string.home_sos_sent_message, brgy);
                                // Null when absent.
                                String outsideNote = d.optString("outside_area_note", null);
                                // Empty and "null" mean no note.
                                boolean outside = outsideNote != null && !outsideNote.isEmpty() && !"null".equals(outsideNote);
                                // The note is appended after a warning sign.
                                if (outside) msg = msg + "\n\n⚠ " + outsideNote;
                                // Devices without known online-call support rely on the in-app
                                // poller.
                                if (!FcmTokenHelper.isKnownToSupportOnlineCalls(MainActivity.this.getApplicationContext())) {
                                    // 0 when missing.
                                    int sosId = d.optInt("sos_id", 0);
                                    // Only a positive id starts polling.
                                    if (sosId > 0) {
                                        // Starts call polling for this SOS.
                                        IncomingCallPoller.start(MainActivity.this.getApplicationContext(), String.valueOf(sosId));
                                        // Shows the banner and pins the task.
                                        activateStayOpenLock(String.valueOf(sosId));
                                    }
                                    // Spoken text, spaced letters included.
                                    String sosReminderEn = "S O S sent. You are required to stay online and keep this app open to receive an incoming call regarding your S O S report. Please do not close or exit the app.";
                                    // Spoken text in the second language.
                                    String sosReminderTl = "Naipadala na ang inyong S O S. Kinakailangan pong manatiling naka-on at bukas ang app upang matanggap ang tawag tungkol sa inyong S O S na ulat. Mangyaring huwag isara o lumabas sa app.";
                                    // Adds the stay-online notice to the message.
                                    msg = msg + "\n\nYou are required to stay online and keep this app open to receive any incoming call regarding your SOS report.";
                                    // Speaks both reminders.
                                    TtsHelper.speakBilingual(MainActivity.this.getApplicationContext(), sosReminderEn, sosReminderTl);
                                }

                                // A success with an outside-area note shows as a warning.
                                showSosResult(true, getString(com.brisalix.imergency.R.string.home_sos_sent), msg, outside);
                            } else {
                                // Server error text, or a default.
                                showSosResult(false, getString(com.brisalix.imergency.R.string.home_sos_not_sent),
                                        d.optString("error", getString(com.brisalix.imergency.R.string.home_failed_to_send_sos)));
                            }
                        }
                        @Override public void onError(String message) {
                            // Network failure.
                            sosSending = false;
                            // Error dialog.
                            showSosResult(false, getString(com.brisalix.imergency.R.string.home_network_error), getString(com.brisalix.imergency.R.string.home_couldn_t_reach_the_server));
                        }
                    });
        } catch (JSONException e) {
            // A failure building the body also clears the flag.
            sosSending = false;
            // Error dialog.
            showSosResult(false, getString(com.brisalix.imergency.R.string.home_sos_not_sent), getString(com.brisalix.imergency.R.string.home_something_went_wrong_please_try));
        }
    }
/**
 * Overload with no outside-area flag.
 */
private void showSosResult(boolean ok, String title, String msg) {
        // Delegates with false.
        showSosResult(ok, title, msg, false);
    }

    /**
     * Chooses the dialog type from the outcome and the outside-area flag.
     */
    private void showSosResult(boolean ok, String title, String msg, boolean outsideBarangay) {
        // Success, warning or error; the last argument is true only for failures.
        NoticeDialog.show(this,
                ok ? (outsideBarangay
                        ? NoticeDialog.Type.WARNING
                        : NoticeDialog.Type.SUCCESS)
                        : NoticeDialog.Type.ERROR,
                title, msg, !ok);
    }

    /**
     * Starts three staggered ring animations unless they are already running.
     */
    private void startSosPulse() {
        // Running already.
        if (!sosPulse.isEmpty()) return;
        // The three ring view ids.
        int[] rings = { com.brisalix.imergency.R.id.home12SosRing1, com.brisalix.imergency.R.id.home12SosRing2, com.brisalix.imergency.R.id.home12SosRing3 };
        // Index i sets the stagger.
        for (int i = 0; i < rings.length; i++) {
            // Ring view.
            View ring = findViewById(rings[i]);
            // A missing ring is skipped.
            if (ring == null) continue;

            // Grows from 0.8 to 1.75.
            android.animation.ObjectAnimator sx = android.animation.ObjectAnimator
                    .ofFloat(ring, View.SCALE_X, 0.80f, 1.75f);
            // Same on Y.
            android.animation.ObjectAnimator sy = android.animation.ObjectAnimator
                    .ofFloat(ring, View.SCALE_Y, 0.80f, 1.75f);
            // Fades from 0.9 to 0.
            android.animation.ObjectAnimator fa = android.animation.ObjectAnimator
                    .ofFloat(ring, View.ALPHA, 0.90f, 0f);
            // All three repeat forever and restart from the start values.
            for (android.animation.ObjectAnimator a : new android.animation.ObjectAnimator[]{sx, sy, fa}) {
                // Infinite repeat.
                a.setRepeatCount(android.animation.ValueAnimator.INFINITE);
                // Restart mode.
                a.setRepeatMode(android.animation.ValueAnimator.RESTART);
            }

            // Runs the ring's three animators together.
            android.animation.AnimatorSet set = new android.animation.AnimatorSet();
            // Together.
            set.playTogether(sx, sy, fa);
            // 2400 ms per cycle.
            set.setDuration(2400);
            // Delays of 0, 800 and 1600 ms put the rings a third of a cycle apart.
            set.setStartDelay(i * 800L);  // stagger → continuous ripple wave
            // Decelerating.
            set.setInterpolator(new android.view.animation.DecelerateInterpolator());
            // Starts.
            set.start();
            // Kept so stopSosPulse can cancel it.
            sosPulse.add(set);
        }
    }

    /**
     * Cancels every ring animation and hides the rings.
     */
    private void stopSosPulse() {
        // Cancels each set.
        for (android.animation.Animator a : sosPulse) a.cancel();
        // Empty list lets startSosPulse run again.
        sosPulse.clear();
        // Same ids as startSosPulse.
        int[] rings = { com.brisalix.imergency.R.id.home12SosRing1, com.brisalix.imergency.R.id.home12SosRing2, com.brisalix.imergency.R.id.home12SosRing3 };
        // Each ring is reset.
        for (int rid : rings) {
            // Ring view.
            View ring = findViewById(rid);
            // Invisible and at natural scale.
            if (ring != null) { ring.setAlpha(0f); ring.setScaleX(1f); ring.setScaleY(1f); }
        }
    }


    /**
     * Shows a card counting saved report drafts by state, or hides it when there are none.
     */
    private void refreshHomeDraftsCard() {
        // Missing from some layouts.
        View card = findViewById(com.brisalix.imergency.R.id.home_drafts_card);
        // Nothing to do without the card.
        if (card == null) return;

        // Called before listing.
        ReportDraftStore.markStale(this);

        // Draft list.
        java.util.List<JSONObject> drafts = ReportDraftStore.list(this);
        // No drafts, no card.
        if (drafts.isEmpty()) { card.setVisibility(View.GONE); return; }

        // Three counters.
        int ready = 0, analyzing = 0, other = 0;
        // Counts by state.
        for (JSONObject d : drafts) {
            // Empty when missing.
            String s = d.optString("state");
            // "ready", "analyzing" or other.
            if ("ready".equals(s)) ready++;
            else if ("analyzing".equals(s)) analyzing++;
            else other++;   // any other state
        }

        ((TextView) findViewById(com.brisalix.imergency.R.id.home_drafts_title)).setText(
                getResources().getQuantityString(
                        com.brisalix.imergency.R.plurals.home_unfinished_reports, drafts.size(), drafts.size()));

        // Parts for the subtitle.
        java.util.List<String> parts = new java.util.ArrayList<>();
        // Only non-zero counts appear.
        if (ready     > 0) parts.add(ready     + " ready to send");
        // Analyzing count.
        if (analyzing > 0) parts.add(analyzing + " still analyzing");
        // e.g. 2 ready and 1 other gives "2 ready to send · 1 need attention".
        if (other     > 0) parts.add(other     + " need attention");
        ((TextView) findViewById(com.brisalix.imergency.R.id.home_drafts_sub))
                .setText(TextUtils.join(" · ", parts));

        // Shown.
        card.setVisibility(View.VISIBLE);
        // Opens the report center.
        card.setOnClickListener(v -> {
            // Open the report center, via its nav item when available.
            if (nav_report_center != null) nav_report_center.performClick();
            else startActivity(new android.content.Intent(this, ReportActivity.class));
        });
    }

    @Override
    protected void onResume() {
        // Superclass first.
        super.onResume();
        // Set first so callbacks that arrive during the rest of this method reach this instance.
        sActiveInstance = this;
        // Created once per instance.
        if (taskCallPoller == null) taskCallPoller = new TaskCalls.Poller(this, "user");
        // Started on every resume.
        taskCallPoller.start();
        // Skipped while suspended.
        if (!sosPulseLocked) startSosPulse();
        // Restarted if idle.
        if (!alarm.isAnimating()) alarm.playAnimation();
        // Restarts the tracker stopped in onPause.
        requestSosLocation();
        // Respects the pending notification request and the five-minute gap.
        checkAllPermissionsOnOpen();
        // Starts the 5 s badge loop; onPause removes it.
        badgePollHandler.post(badgePollRunnable);
        // Re-read drafts whenever home comes back.
        refreshHomeDraftsCard();
        // Opens the popup if an intent asked for it.
        openNotificationsIfAsked();
        // Checks for a pending system notice.
        checkPendingSystemNotice();

        // Reloads status, which also starts a pending tour.
        loadAccountStatus();

        // Re-sync the stay-open lock while the SOS call window is still running;
        // a dismissed banner is not re-shown.
        if (!sStayOpenBannerDismissed && IncomingCallPoller.getRemainingMs() > 0L) {
            // Re-shows the banner and lock for the running SOS.
            activateStayOpenLock(IncomingCallPoller.getActiveSosId());
        } else if (sLockTaskActive) {
            // The SOS window ended while we were away — drop the lock.
            releaseStayOpenLock();
        }

        // Reports load once; revisits render the cached list and refresh
        // silently in the background.
        if (sReportsLoaded) {
            // An empty container means the cache was never drawn on this instance.
            if (containerRecentReports.getChildCount() == 0) {
                // Styles and dots before drawing.
                updateFilterPillStyles();
                // Drawn from the cache.
                renderReports(sAllReports);   // cached but not yet rendered
            }
            // Quiet refresh with no skeleton.
            loadRecentReports(false);
        } else if (!sReportsLoading) {
            // First load with skeleton.
            loadRecentReports(true);          // first visit: spinner
        }
        // Restore the home scroll position if user left mid-scroll
        if (sHomeScrollY != 0 && scrollHomeContent != null) {
            // Posted so the scroll happens after layout.
            scrollHomeContent.post(() -> scrollHomeContent.scrollTo(0, sHomeScrollY));
        }
        // Restore the top app bar's offset too, clamped to its scroll range.
        if (sHomeAppBarOffset != 0) {
            // App bar to restore.
            final com.google.android.material.appbar.AppBarLayout abl =
                    findViewById(com.brisalix.imergency.R.id.app_bar);
            // Saved offset.
            final int want = sHomeAppBarOffset;
            // Posted so the scroll range is known.
            abl.post(() -> {
                // The offset is set through the app bar's layout behavior.
                androidx.coordinatorlayout.widget.CoordinatorLayout.Behavior<?> b =
                        ((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)
                                abl.getLayoutParams()).getBehavior();
                // Only the standard behavior supports this.
                if (b instanceof com.google.android.material.appbar.AppBarLayout.Behavior) {
                    // Clamped: a saved -300 with a range of 250 becomes -250.
                    int r = Math.max(want, -abl.getTotalScrollRange());
                    ((com.google.android.material.appbar.AppBarLayout.Behavior) b).setTopAndBottomOffset(r);
                    // Applied directly so the card and compact bar match the restored offset.
                    updateSosMorph(r);
                }
            });
        }
    }


    @Override
    protected void onPause() {
        // Superclass first.
        super.onPause();
        // Cleared only if no newer instance took over.
        if (sActiveInstance == this) sActiveInstance = null;
        // Stops task-call polling.
        if (taskCallPoller != null) taskCallPoller.stop();
        // Stops the rings.
        stopSosPulse();

        // Saves the scroll position.
        if (scrollHomeContent != null) {
            // Saved scroll.
            sHomeScrollY = scrollHomeContent.getScrollY();
        }
        // Saved app bar offset.
        sHomeAppBarOffset = lastAppBarOffset;
        // Clears the plain handler.
        handler.removeCallbacksAndMessages(null);
        // Ends the badge loop.
        badgePollHandler.removeCallbacks(badgePollRunnable);
        // Pauses the countdown; onResume restarts it through activateStayOpenLock.
        stayOpenBannerHandler.removeCallbacks(stayOpenBannerTick);

        // Stops the animation.
        alarm.cancelAnimation();

        // Stops hold ticks.
        holdHandler.removeCallbacks(holdTick);
        // A hold in progress is abandoned, not sent.
        if (holding) {
            // Cleared.
            holding = false;
            // Empty bar.
            setSosHoldProgress(0);
            // Hidden.
            progressSosHold.setVisibility(View.GONE);
            // Default texts.
            resetEmergencyLabel();
        }

        // Stop the persistent listener; onResume/requestSosLocation restarts it.
        if (locationManager != null) {
            // Removes the one-shot listener if still registered.
            try { locationManager.removeUpdates(sosLocationListener); }
            catch (SecurityException ignored) {}
        }
        // The tracker keeps running during an SOS fix wait so the wait can still finish.
        if (liveLocation != null && sosFixWaiter == null) liveLocation.stop();
        // Close the live-location popup — it must not float over other screens.
        if (currentLocationPopup != null && currentLocationPopup.isShowing())
            currentLocationPopup.dismiss();
        // Unsubscribes popup listeners and stops the refresh.
        stopCurrentLocationPopupUpdates();
        // The sound player is freed.
        if (notifDingPlayer != null) {
            // Released.
            notifDingPlayer.release();
            // playNotifDing re-creates it on the next ding.
            notifDingPlayer = null;
        }
    }

    /**
     * Show a small "Current location" popup centered below the tapped header
     * icon. The popup uses {@link PopupWindow} (focusable=false) so an
     * outside tap dismisses it.
     */
    private void showCurrentLocationPopup(View anchor) {
        // Toggle: second tap on the same pin closes the popup.
        if (openHeaderPopup != null && openHeaderPopup.isShowing()
                && openHeaderPopupAnchor == anchor) {
            // A second tap on the same icon closes the popup.
            openHeaderPopup.dismiss();
            // Handled.
            return;
        }
        // Tap-to-open race guard: the popup's dismiss listener can fire before
        // the anchor's click in the same tap. Ignore the immediate reopen.
        if (anchor == justAutoDismissedAnchor
                && (System.currentTimeMillis() - justAutoDismissedAtMs) < HEADER_POPUP_REOPEN_GUARD_MS) {
            // The guard applies once, then clears.
            justAutoDismissedAnchor = null;
            // Ignored tap.
            return;
        }
        // Closes a popup on the other icon first.
        if (openHeaderPopup != null && openHeaderPopup.isShowing())
            openHeaderPopup.dismiss();

        // Inflated without a parent.
        View popupView = LayoutInflater.from(this)
                .inflate(com.brisalix.imergency.R.layout.popup_current_location, null);

        // Not focusable, so touches outside reach the screen.
        PopupWindow popup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Outside-tap dismisses the popup.
        popup.setOutsideTouchable(true);
        // A background drawable is set so outside touches are handled.
        popup.setBackgroundDrawable(new ColorDrawable(0x00000000)); // no chrome
        // 10 dp shadow.
        popup.setElevation(dp(10));
        // Icon highlighted while open.
        setHeaderIconActive(anchor, true);
        // Cleans up and records the reopen guard.
        popup.setOnDismissListener(() -> {
            // Stops fix listening and the refresh.
            stopCurrentLocationPopupUpdates();
            // Icon back to normal.
            setHeaderIconActive(anchor, false);
            // Clears the fields only if they still point to this popup.
            if (openHeaderPopup == popup) {
                // Cleared.
                openHeaderPopup = null;
                // Cleared.
                openHeaderPopupAnchor = null;
            }
            // Remembered for the reopen guard.
            justAutoDismissedAnchor = anchor;
            // Time of dismissal.
            justAutoDismissedAtMs = System.currentTimeMillis();
        });

        // Checked by async callbacks.
        currentLocationPopup = popup;
        // The single open header popup.
        openHeaderPopup = popup;
        // Its anchor.
        openHeaderPopupAnchor = anchor;
        // Shown below the header.
        showPopupCenteredBelowHeader(popup, anchor);
        // Starts fixes and address lookups.
        startCurrentLocationPopupUpdates(popupView);
    }

    /**
     * Centers the popup horizontally on screen, 8 dp below the anchor.
     */
    private void showPopupCenteredBelowHeader(PopupWindow popup, View anchor) {
        // Screen position.
        int[] loc = new int[2];
        // Anchor location.
        anchor.getLocationOnScreen(loc);
        // Anchor at y 100 with height 48 at density 2 gives 100 + 48 + 16 = 164.
        int y = loc[1] + anchor.getHeight() + dp(8);
        // Centered horizontally on the screen, not on the icon.
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    /**
     * Swaps the icon background between active and normal.
     */
    private void setHeaderIconActive(View iconButton, boolean active) {
        // Active or normal drawable.
        iconButton.setBackgroundResource(active
                ? com.brisalix.imergency.R.drawable.bg_home_icon_button_active
                : com.brisalix.imergency.R.drawable.ui_circle_button);
    }



    /**
     * Shows a permission message or starts live fixes, address lookup and a one-minute refresh for
     * the open popup.
     */
    private void startCurrentLocationPopupUpdates(View popupView) {
        // Permission message.
        TextView tvPermission = popupView.findViewById(com.brisalix.imergency.R.id.tv_location_popup_permission);
        // Content group.
        View contentGroup = popupView.findViewById(com.brisalix.imergency.R.id.group_location_popup_content);

        // Fine permission.
        boolean fine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Coarse permission.
        boolean coarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without either, only the message shows.
        if (!fine && !coarse) {
            // Message shown.
            tvPermission.setVisibility(View.VISIBLE);
            // Content hidden.
            contentGroup.setVisibility(View.GONE);
            // No listeners or refresh start.
            return;
        }
        // Message hidden.
        tvPermission.setVisibility(View.GONE);
        // Content shown.
        contentGroup.setVisibility(View.VISIBLE);

        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (liveLocation == null)
            liveLocation = new LiveLocation(this);
        // Started here.
        liveLocation.start();  // keep the shared service warm while this popup is open
        // Nulls force the first fix to resolve an address.
        lastResolvedLat = null;
        // Same.
        lastResolvedLng = null;

        // Best fix so far.
        Location current = liveLocation.getBest();
        // Drawn at once if present.
        if (current != null) {
            // Draws coordinates and resolves the address.
            onCurrentLocationPopupFix(popupView, current);
        } else {
            // Fall back to a last-known fix no older than five minutes.
            Location fallback = bestLastKnownLocation();
            // Used only if at most five minutes old (300000 ms).
            if (fallback != null && CaptureLocationTracker.fixAgeMs(fallback) <= 5L * 60 * 1000) {
                // Drawn.
                onCurrentLocationPopupFix(popupView, fallback);
                // Updated label.
                TextView tvUpdated = popupView.findViewById(com.brisalix.imergency.R.id.tv_location_popup_updated);
                // Marks the location as approximate.
                tvUpdated.setText(getString(com.brisalix.imergency.R.string.home_approximate_getting_a_precise_location));
            }
        }

        // Replace any previous listener; new fixes update the popup while it shows.
        if (popupFixListener != null) liveLocation.removeListener(popupFixListener);
        // Drops fixes once the popup is closed.
        popupFixListener = fix -> {
            // Closed or dismissed.
            if (currentLocationPopup == null || !currentLocationPopup.isShowing()) {
                // Ignored.
                return;
            }
            // Draws the new fix.
            onCurrentLocationPopupFix(popupView, fix);
        };
        // Subscribed.
        liveLocation.addListener(popupFixListener);

        // Re-resolve the address and refresh the timestamp label every minute.
        locationPopupRefreshRunnable = new Runnable() {
            // Every minute.
            @Override public void run() {
                // Needs a fix.
                if (lastPopupLat != null && lastPopupLng != null) {
                    // Re-resolves the last fix.
                    resolveAndRenderAddress(popupView, lastPopupLat, lastPopupLng);
                }
                // Ages the "updated" label.
                updateLocationPopupTimestampLabel(popupView);
                // Reschedules.
                locationPopupHandler.postDelayed(this, LOCATION_POPUP_REFRESH_MS);
            }
        };
        // First run after one minute.
        locationPopupHandler.postDelayed(locationPopupRefreshRunnable, LOCATION_POPUP_REFRESH_MS);
    }

    /**
     * Newest of the GPS and network last-known fixes; null without permission or data.
     */
    private Location bestLastKnownLocation() {
        // None without a manager.
        if (locationManager == null) return null;
        // Throws SecurityException without permission.
        try {
            // GPS last fix.
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Network last fix.
            Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Either alone wins.
            if (gps == null) return net;
            // GPS alone.
            if (net == null) return gps;
            // Newer by timestamp; a tie picks GPS.
            return gps.getTime() >= net.getTime() ? gps : net;
        } catch (SecurityException e) {
            // No permission.
            return null;
        }
    }

    /**
     * Stores the fix, draws its coordinates and label, and re-resolves the address after moves
     * beyond 20 m.
     */
    private void onCurrentLocationPopupFix(View popupView, Location location) {
        // Latitude.
        lastPopupLat = location.getLatitude();
        // Longitude.
        lastPopupLng = location.getLongitude();
        // Null without accuracy.
        lastPopupAccuracyM = location.hasAccuracy() ? location.getAccuracy() : null;
        // Arrival time.
        lastPopupUpdateAt = System.currentTimeMillis();
        // Coordinates view.
        TextView tvCoords = popupView.findViewById(R.id.tv_location_popup_coords);
        // Six decimals, using US formatting so the separator is a dot.
        tvCoords.setText(String.format(Locale.US, "%.6f, %.6f", lastPopupLat, lastPopupLng));
        // Refreshes the label.
        updateLocationPopupTimestampLabel(popupView);
        // Re-resolve the address as the fix changes, but only when we've actually moved
        // more than 20 m. Small jitter is ignored to avoid hammering the resolver.
        boolean moved = true;
        // Null after a popup open, which forces a lookup.
        if (lastResolvedLat != null) {
            // Distance out-array.
            float[] jump = new float[1];
            // Great-circle distance in meters.
            Location.distanceBetween(lastResolvedLat, lastResolvedLng, lastPopupLat, lastPopupLng, jump);
            // A 15 m jitter is ignored; a 25 m move re-resolves.
            moved = jump[0] > 20f;
        }
        // Lookup only after a move.
        if (moved) {
            // Stored.
            lastResolvedLat = lastPopupLat;
            // Stored.
            lastResolvedLng = lastPopupLng;
            // Lookup.
            resolveAndRenderAddress(popupView, lastPopupLat, lastPopupLng);
        }
    }

    /**
     * Draws "accuracy · updated when" for the last fix.
     */
    private void updateLocationPopupTimestampLabel(View popupView) {
        // Nothing before the first fix.
        if (lastPopupUpdateAt == 0) return;
        // Label view.
        TextView tvUpdated = popupView.findViewById(R.id.tv_location_popup_updated);
        // Seconds since the fix.
        long diff = (System.currentTimeMillis() - lastPopupUpdateAt) / 1000L;
        String when;
        // Under a minute shows "just now".
        if (diff < 60) {
            // Just-now string.
            when = getString(R.string.home_just_now_lower);
        } else {
            // 150 s shows 2 minutes.
            when = getString(R.string.home_min_ago, diff / 60);
        }
        // Empty without accuracy.
        String acc = "";
        // Accuracy prefix.
        if (lastPopupAccuracyM != null) {
            // Over 100 m uses the "rough" wording, e.g. 140 m.
            acc = (lastPopupAccuracyM > 100
                    ? getString(R.string.home_accuracy_rough, Math.round(lastPopupAccuracyM))
                    : getString(R.string.home_accuracy, Math.round(lastPopupAccuracyM)))
                    + " \u00b7 ";
        }
        // Label set.
        tvUpdated.setText(acc + getString(R.string.home_updated_when, when));
    }

    /**
     * Asks the app's own endpoint for the barangay name and falls back to public geocoders.
     */
    private void resolveAndRenderAddress(View popupView, double lat, double lng) {
        // Address line.
        TextView tvAddress = popupView.findViewById(R.id.tv_location_popup_address);

        // Coordinates go straight into the query string.
        String url = ApiConfig.USER_BASE_URL + "resolve_location.php?lat=" + lat + "&lng=" + lng;
        // Application context.
        ApiClient.getInstance(getApplicationContext())
                .getAbsolute(url, new ApiClient.JsonCallback() {
                    // Runs when the endpoint answers.
                    @Override
                    public void onSuccess(int httpCode, JSONObject body) {
                        // Late answers for a closed popup are dropped.
                        if (currentLocationPopup == null || !currentLocationPopup.isShowing()) return;
                        // Name only on success.
                        String name = body.optBoolean("success", false)
                                ? body.optString("barangay_name", null) : null;
                        // No name uses the fallbacks.
                        if (name == null || name.isEmpty() || "null".equals(name)) {
                            // External lookup.
                            resolveAndRenderAddressExternally(popupView, lat, lng);
                            // Done.
                            return;
                        }
                        // Suffix appended to the name.
                        tvAddress.setText(name + ", Balete, Batangas");
                    }
                    @Override
                    public void onError(String message) {
                        // Dropped if closed.
                        if (currentLocationPopup == null || !currentLocationPopup.isShowing()) return;
                        // External lookup.
                        resolveAndRenderAddressExternally(popupView, lat, lng);
                    }
                });
    }

    /**
     * Fallback when the app's own resolve_location fails: try OpenStreetMap Nominatim via
     * OkHttp with a custom User-Agent, then Android's Geocoder.
     */
    private void resolveAndRenderAddressExternally(View popupView, double lat, double lng) {
        // Address line.
        TextView tvAddress = popupView.findViewById(R.id.tv_location_popup_address);
        // Blocking network and geocoder calls run off the main thread.
        new Thread(() -> {
            // Public service first.
            String address = reverseGeocodeViaNominatim(lat, lng);
            // Then the platform geocoder.
            if (address == null) {
                // Fallback.
                address = reverseGeocodeViaAndroid(this, lat, lng);
            }
            // Effectively final copy.
            final String finalAddress = address;
            // Views are updated on the UI thread.
            runOnUiThread(() -> {
                // Dropped if closed.
                if (currentLocationPopup == null || !currentLocationPopup.isShowing()) return;
                // Falls back to raw coordinates.
                tvAddress.setText(finalAddress != null ? finalAddress
                        : String.format(Locale.US, "%.6f, %.6f", lat, lng));
            });
        }).start();
    }

    /**
     * Blocking HTTP lookup that builds "village, town, province" or uses display_name.
     */
    private static String reverseGeocodeViaNominatim(double lat, double lng) {
        // Any failure returns null.
        try {
            // Zoom 16 asks for street-level detail.
            String url = "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=16&addressdetails=1"
                    + "&lat=" + lat + "&lon=" + lng;
            // The request carries its own User-Agent header.
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "iMERGEncy-BaleteApp/1.0 (Android; report emergencies app)")
                    .build();
            // try-with-resources closes the response.
            try (Response res = new OkHttpClient().newCall(req).execute()) {
                // Errors return null.
                if (!res.isSuccessful() || res.body() == null) return null;
                // Reads the whole body.
                JSONObject body = new JSONObject(res.body().string());
                // Structured address.
                JSONObject a = body.optJSONObject("address");
                // Present: build from parts.
                if (a != null) {
                    // First non-empty of these keys.
                    String village = firstNonEmpty(a, "village", "suburb", "hamlet", "neighbourhood");
                    // Town-level name.
                    String town = firstNonEmpty(a, "town", "municipality", "city");
                    // Province-level name.
                    String province = firstNonEmpty(a, "county", "state");
                    // Joined with ", ".
                    StringBuilder sb = new StringBuilder();
                    // Village.
                    if (village != null) sb.append(village);
                    // Town.
                    if (town != null) { if (sb.length() > 0) sb.append(", "); sb.append(town); }
                    // Province.
                    if (province != null) { if (sb.length() > 0) sb.append(", "); sb.append(province); }
                    // Empty parts fall through to display_name.
                    if (sb.length() > 0) return sb.toString();
                }
                // Full text address.
                String display = body.optString("display_name", null);
                // Null when missing.
                return (display != null && !display.isEmpty() && !"null".equals(display)) ? display : null;
            }
        } catch (Exception ignored) {
            // Failure.
            return null;
        }
    }

    /**
     * First value that is not null, empty or "null" across the keys, in order.
     */
    private static String firstNonEmpty(JSONObject obj, String... keys) {
        // In order.
        for (String k : keys) {
            // Null when missing.
            String v = obj.optString(k, null);
            // First valid value.
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        }
        // None found.
        return null;
    }

    /**
     * Blocking platform reverse geocode; first address line or null.
     */
    private static String reverseGeocodeViaAndroid(Context context, double lat, double lng) {
        // No geocoder present.
        if (!Geocoder.isPresent()) return null;
        // Failures return null.
        try {
            // Device locale.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // One result.
            List<Address> list = geocoder.getFromLocation(lat, lng, 1);
            // Empty lists give null.
            if (list != null && !list.isEmpty()) {
                // First line.
                return list.get(0).getAddressLine(0);
            }
        } catch (Exception ignored) { }
        // None.
        return null;
    }

    private void stopCurrentLocationPopupUpdates() {
        // Only unsubscribe from the shared fix stream; the stream itself is not stopped here.
        if (liveLocation != null && popupFixListener != null) {
            // Unsubscribes the popup listener.
            liveLocation.removeListener(popupFixListener);
        }
        // Cleared.
        popupFixListener = null;
        // Only if set.
        if (locationManager != null && currentLocationPopupListener != null) {
            // Can throw.
            try {
                // Removed.
                locationManager.removeUpdates(currentLocationPopupListener);
            } catch (SecurityException ignored) {
            }
        }
        // Cleared.
        currentLocationPopupListener = null;
        // Stops the minute refresh.
        if (locationPopupRefreshRunnable != null) {
            // Removed.
            locationPopupHandler.removeCallbacks(locationPopupRefreshRunnable);
            // Cleared.
            locationPopupRefreshRunnable = null;
        }
        // Marks the popup as gone for async callbacks.
        currentLocationPopup = null;
    }

    /** Notes a request to open the notifications popup or to replay the coach-mark tour. */
    @Override
    protected void onNewIntent(Intent intent) {
        // Superclass.
        super.onNewIntent(intent);
        // Later getIntent calls, such as openNotificationsIfAsked, see this intent.
        setIntent(intent);
        // Flags the popup open; onResume acts on it.
        if (intent != null && intent.getBooleanExtra("openNotifications", false)) {
            // Consumed in openNotificationsIfAsked.
            pendingOpenNotifications = true;
        }
        // Replays the tour directly.
        if (intent != null && intent.getBooleanExtra("replay_tour", false)) {
            // Consumed.
            intent.removeExtra("replay_tour");
            // Skips the WelcomeActivity hand-off.
            replayingTour = true;
            // Defer so the coach marks see the settled layout.
            View decor = findViewById(android.R.id.content);
            // 400 ms lets the layout settle.
            decor.postDelayed(this::maybeStartCoachMarkTour, 400);
        }
    }

    /**
     * Opens the notifications popup once per request, after a short delay.
     */
    private void openNotificationsIfAsked() {
        // No request.
        if (!pendingOpenNotifications) return;
        // Single shot.
        pendingOpenNotifications = false;
        // Removed so recreation does not open it again.
        getIntent().removeExtra("openNotifications"); // don't replay on recreate

        // Bell anchor.
        View bell = findViewById(R.id.ic_bell);
        // No bell.
        if (bell == null) return;
        // Small delay lets the home screen settle first, then open the popup from the bell.
        bell.postDelayed(() -> {
            // Not while closing.
            if (isFinishing()) return;
            // Popup may already be open.
            if (openHeaderPopup != null && openHeaderPopup.isShowing() && openHeaderPopupAnchor == bell) return;
            // Opens it.
            showNotificationsPopup(bell);
        }, 700);
    }

    /** Confirm + launch the call-back flow. */
    private void confirmCallBack(int notificationId, String title, PopupWindow popup, View button, TextView note) {
        // Confirms, then launches the call-back screen and marks the card as used.
        NoticeDialog.show(this,
                NoticeDialog.Type.WARNING,
                title.isEmpty() ? getString(R.string.home_missed_call) : title,
                getString(R.string.home_you_can_call_this_office),
                true, getString(R.string.home_call_back),
                () -> {
                    // Popup closed first.
                    if (popup != null) popup.dismiss();
                    // The button hides.
                    button.setVisibility(View.GONE);
                    // Note shown.
                    note.setText(getString(R.string.home_call_back_used));
                    // Visible.
                    note.setVisibility(View.VISIBLE);
                    // Call-back intent.
                    Intent cb = new Intent(this, CallBackActivity.class);
                    // Notification id.
                    cb.putExtra("notificationId", notificationId);
                    // Starts it.
                    startActivity(cb);
                });
    }

    /**
     * Toggles a full-width notifications popup, draws cached items at once, refreshes, and polls
     * every 5 s while it is open.
     */
    private void showNotificationsPopup(View anchor) {
        // A second tap on the bell closes it.
        if (openHeaderPopup != null && openHeaderPopup.isShowing() && openHeaderPopupAnchor == anchor) {
            // Dismissed.
            openHeaderPopup.dismiss();
            // Handled.
            return;
        }
        // A tap on the icon while its popup is open dismisses the popup first (outside
        // touch); don't re-open it from that same tap.
        if (anchor == justAutoDismissedAnchor
                && System.currentTimeMillis() - justAutoDismissedAtMs < HEADER_POPUP_REOPEN_GUARD_MS) {
            // The guard applies once.
            justAutoDismissedAnchor = null;
            // Ignored tap.
            return;
        }
        // Closes another header popup.
        if (openHeaderPopup != null && openHeaderPopup.isShowing()) {
            // Dismissed.
            openHeaderPopup.dismiss();
        }

        // Inflater.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Popup layout.
        View popupView = inflater.inflate(R.layout.popup_notifications, null);

        // Screen width in pixels.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // 20 dp.
        int margin = dp(NOTIF_POPUP_SIDE_MARGIN_DP);
        // Width 1080 with margin 53 gives 974 px.
        int popupWidth = screenWidth - (margin * 2);

        // The popup spans the screen width minus side margins.
        PopupWindow popup = new PopupWindow(popupView, popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Outside taps dismiss.
        popup.setOutsideTouchable(true);
        // Needed for outside handling.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shadow.
        popup.setElevation(dp(10));
        // Keep the tapped header icon highlighted while its popup is open.
        setHeaderIconActive(anchor, true);
        // Cleans up on dismissal.
        popup.setOnDismissListener(() -> {
            // Icon normal again.
            setHeaderIconActive(anchor, false);
            // Cleared only if current.
            if (openHeaderPopup == popup) {
                // Cleared.
                openHeaderPopup = null;
                // Cleared.
                openHeaderPopupAnchor = null;
            }
            // Remember the dismissed anchor so an immediate re-tap on it is a no-op.
            justAutoDismissedAnchor = anchor;
            // Time.
            justAutoDismissedAtMs = System.currentTimeMillis();
            // Stops the poll.
            stopNotifPopupPoll();
            // Only the current popup clears the fields.
            if (notifPopupWindow == popup) { notifPopupWindow = null; notifPopupView = null; }
            // Recomputes the dot now that the popup is closed.
            refreshBellBadge();
        });
        // Stored.
        openHeaderPopup = popup;
        // Stored.
        openHeaderPopupAnchor = anchor;

        // Retry - tap the error text itself to reload.
        popupView.findViewById(R.id.tv_notif_popup_error).setOnClickListener(
                v -> loadNotificationsPopup(popupView, popup));
        // "Clear all" - mark every notification read.
        popupView.findViewById(R.id.tv_notif_popup_clear_all).setOnClickListener(v -> markAllNotificationsReadPopup(popupView));

        // Reopen: paint the last-seen list instantly, then refresh quietly. On a cold open
        // with no cache yet, show skeleton rows instead.
        if (cachedNotifications != null) {
            // Instant redraw from the cache.
            renderNotificationsPopup(popupView, popup, cachedNotifications);
        } else {
            // Four skeleton rows.
            SkeletonView.fill(popupView.findViewById(R.id.container_notif_popup), SkeletonView.NOTIF, 4);
        }
        // List visible.
        popupView.findViewById(R.id.scroll_notif_popup).setVisibility(View.VISIBLE);
        // Shown.
        showPopupCenteredBelowHeader(popup, anchor);
        // Refresh.
        loadNotificationsPopup(popupView, popup);

        // While this popup is open, keep polling so new notifications show up here live.
        notifPopupView = popupView;
        // Stored.
        notifPopupWindow = popup;
        // Any older poll goes.
        stopNotifPopupPoll();
        // Poll loop for this popup.
        notifPopupPoll = new Runnable() {
            @Override
            public void run() {
                // Ends the loop once closed.
                if (!popup.isShowing() || isFinishing() || isDestroyed()) return;
                // Loads only while resumed, but keeps rescheduling.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    // Refresh.
                    loadNotificationsPopup(popupView, popup);
                }
                // Next poll in 5 s.
                notifPopupPollHandler.postDelayed(this, NOTIF_POPUP_POLL_MS);
            }
        };
        // First poll after 5 s.
        notifPopupPollHandler.postDelayed(notifPopupPoll, NOTIF_POPUP_POLL_MS);
    }

    /**
     * Removes the poll runnable if any.
     */
    private void stopNotifPopupPoll() {
        // Removed.
        if (notifPopupPoll != null) notifPopupPollHandler.removeCallbacks(notifPopupPoll);
        // Cleared.
        notifPopupPoll = null;
    }

    /**
     * Fetches notifications and redraws only when they changed and the user is not touching the
     * list.
     */
    private void loadNotificationsPopup(View popupView, PopupWindow popup) {
        // Error view.
        TextView tvError = popupView.findViewById(R.id.tv_notif_popup_error);
        // Scroll container.
        ScrollView scroll = popupView.findViewById(R.id.scroll_notif_popup);

        // Error hidden on each attempt.
        tvError.setVisibility(View.GONE);

        // Nothing cached yet and nothing rendered -> show the skeleton placeholder.
        LinearLayout notifContainer = popupView.findViewById(R.id.container_notif_popup);
        // Skeleton only when nothing is cached or drawn.
        if (cachedNotifications == null && notifContainer.getChildCount() == 0) {
            // Four rows.
            SkeletonView.fill(notifContainer, SkeletonView.NOTIF, 4);
            // Visible.
            scroll.setVisibility(View.VISIBLE);
        }

        // Relative endpoint.
        ApiClient.getInstance(this).get("notifications.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // Success flag.
                boolean success = body.optBoolean("success", false);
                // A failure with a cache keeps the list.
                if (!success) {
                    // Error only without a cache.
                    if (cachedNotifications == null) showNotifPopupError(popupView);
                    // Done.
                    return;
                }
                // The dot hides on a successful load.
                View bellBadge = findViewById(R.id.view_bell_badge);
                // Hidden.
                if (bellBadge != null) bellBadge.setVisibility(View.GONE);

                // Missing array counts as empty.
                JSONArray notifications = body.optJSONArray("notifications");
                // Empty.
                if (notifications == null) notifications = new JSONArray();

                // A closed popup still updates the cache for the next open.
                if (!popup.isShowing()) { // closed while the request was in flight
                    // Cached.
                    cachedNotifications = notifications;
                    // No drawing.
                    return;
                }
                // List container.
                LinearLayout list = popupView.findViewById(R.id.container_notif_popup);
                // Unchanged poll result - don't rebuild, don't jump the scroll.
                if (cachedNotifications != null && list.getChildCount() > 0
                        && cachedNotifications.toString().equals(notifications.toString())) {
                    // Identical data keeps the scroll position.
                    return;
                }
                // Don't rebuild the list right after the user touched it.
                if (cachedNotifications != null && System.currentTimeMillis() - notifTouchAtMs < 1500) {
                    // Skipped within 1.5 s of a swipe.
                    return;
                }
                // Silent refresh preserves scroll: while a list is shown, remember where the
                // user was and restore it after the rebuild.
                boolean hadList = cachedNotifications != null && list.getChildCount() > 0;
                // Zero on a first draw.
                final int keepScrollY = hadList ? scroll.getScrollY() : 0;
                // Cache updated.
                cachedNotifications = notifications;
                // Redrawn.
                renderNotificationsPopup(popupView, popup, cachedNotifications);
                // Visible.
                scroll.setVisibility(View.VISIBLE);
                // Restored after layout.
                if (keepScrollY > 0) scroll.post(() -> scroll.scrollTo(0, keepScrollY));
            }

            @Override
            public void onError(String message) {
                // Keep showing the last-good cached list if we have one instead of
                // blanking it out with an error.
                if (cachedNotifications == null) showNotifPopupError(popupView);
            }
        });
    }

    /**
     * Empties the list and shows the error text, which retries on tap.
     */
    private void showNotifPopupError(View popupView) {
        ((ViewGroup) popupView.findViewById(R.id.container_notif_popup)).removeAllViews();
        // Scroll hidden.
        popupView.findViewById(R.id.scroll_notif_popup).setVisibility(View.GONE);
        // Error shown.
        popupView.findViewById(R.id.tv_notif_popup_error).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the popup's list, the clear-all state and each card's tap action.
     */
    private void renderNotificationsPopup(View popupView, PopupWindow popup, JSONArray items) {
        // Container.
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);
        // Cleared.
        container.removeAllViews();

        // Any unread item enables clear-all.
        boolean anyUnread = false;
        // Scans the items.
        for (int k = 0; k < items.length(); k++) {
            // Item.
            JSONObject x = items.optJSONObject(k);
            // Stops at the first unread.
            if (x != null && !x.optBoolean("isRead", false)) { anyUnread = true; break; }
        }
        // Clear-all button.
        View clearAllBtn = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Enabled only with unread items.
        clearAllBtn.setEnabled(anyUnread);
        // Dimmed when disabled.
        clearAllBtn.setAlpha(anyUnread ? 1f : 0.4f);

        // Empty list shows a centered message.
        if (items.length() == 0) {
            // Built in code.
            TextView empty = new TextView(this);
            // Message text.
            empty.setText(getString(R.string.home_you_re_all_caught_up));
            // Secondary color.
            empty.setTextColor(getColor(R.color.home_text_secondary));
            // 12.5 sp.
            empty.setTextSize(12.5f);
            // Centered.
            empty.setGravity(Gravity.CENTER);
            // Padding.
            empty.setPadding(dp(16), dp(28), dp(16), dp(28));
            // Added.
            container.addView(empty);
            // Done.
            return;
        }

        // Inflater.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each item.
        for (int i = 0; i < items.length(); i++) {
            // Null for non-objects.
            JSONObject n = items.optJSONObject(i);
            // Skipped.
            if (n == null) continue;

            // Inflated without attaching.
            View card = inflater.inflate(R.layout.item_notification_popup, container, false);
            // Icon.
            ImageView ivIcon = card.findViewById(R.id.iv_notif_icon);
            // Dot.
            View unreadDot    = card.findViewById(R.id.view_notif_unread_dot);
            // Title.
            TextView tvTitle  = card.findViewById(R.id.tv_notif_title);
            // Body.
            TextView tvBody   = card.findViewById(R.id.tv_notif_body);
            // Time.
            TextView tvTime   = card.findViewById(R.id.tv_notif_time);

            // Missing type counts as SystemMessage.
            String type   = n.optString("type", "SystemMessage");
            // False when missing.
            boolean isRead = n.optBoolean("isRead", false);
            // 0 when missing.
            int notificationId = n.optInt("notificationId", 0);
            // Related report.
            int relatedReportId = n.optInt("relatedReportId", 0);
            // Related announcement.
            int relatedAnnouncementId = n.optInt("relatedAnnouncementId", 0);

            // Icon by type.
            Integer iconRes = NOTIF_TYPE_ICON.get(type);
            // Fallback color literal.
            int iconColor   = NOTIF_TYPE_COLOR.containsKey(type) ? NOTIF_TYPE_COLOR.get(type) : 0xFF6B7280;
            // Fallback icon.
            ivIcon.setImageResource(iconRes != null ? iconRes : R.drawable.ic_info);
            // mutate() keeps the tint from spreading to other cards sharing the background
            // drawable.
            ivIcon.getBackground().mutate().setTint(iconColor);

            // Unread dot only for unread notifications
            unreadDot.setVisibility(isRead ? View.GONE : View.VISIBLE);

            // Title.
            tvTitle.setText(n.optString("title", ""));
            // Body.
            tvBody.setText(n.optString("body", ""));
            // Relative time.
            tvTime.setText(notifRelativeTime(n.optString("createdAt", "")));

            // Captured for dialogs.
            final String title = n.optString("title", "");
            // Captured.
            final String body = n.optString("body", "");
            // Tap action.
            Runnable onTap;
            // A reply with an announcement id opens that announcement.
            if ("AnnouncementReply".equals(type) && relatedAnnouncementId > 0) {
                // Opens the announcement.
                onTap = () -> {
                    // Closed first.
                    if (popup != null) popup.dismiss();
                    // Detail intent.
                    Intent intent = new Intent(this, AnnouncementDetailActivity.class);
                    // By id.
                    intent.putExtra("announcement_id", relatedAnnouncementId);
                    // Started.
                    startActivity(intent);
                };
            } else if (relatedReportId > 0) {
                // Report-linked items open the report.
                onTap = () -> {
                    // Closed first.
                    if (popup != null) popup.dismiss();
                    // Report intent.
                    Intent intent = new Intent(this, ReportDetailActivity.class);
                    // By id.
                    intent.putExtra("report_id", relatedReportId);
                    // Started.
                    startActivity(intent);
                };
            } else {
                // Otherwise the text shows in a dialog.
                onTap = () -> NoticeDialog.show(this, NoticeDialog.Type.INFO, title, body);
            }

            // "MissedCall" gets an inline call-back action when a call-back is still available.
            TextView btnCallBack  = card.findViewById(R.id.tv_notif_callback);
            // Note view.
            TextView tvCallNote   = card.findViewById(R.id.tv_notif_callback_note);
            // Missed calls get extra handling.
            if ("MissedCall".equals(type)) {
                // Longer body.
                tvBody.setMaxLines(4);
                // A call-back that is still available shows the button.
                if (n.optBoolean("callbackAvailable", false)) {
                    // Shown.
                    btnCallBack.setVisibility(View.VISIBLE);
                    // Button confirms.
                    btnCallBack.setOnClickListener(v ->
                            confirmCallBack(notificationId, title, popup, btnCallBack, tvCallNote));
                    // A card tap also confirms.
                    onTap = () -> confirmCallBack(notificationId, title, popup, btnCallBack, tvCallNote);
                } else {
                    // No call-back left.
                    tvCallNote.setText(getString(R.string.home_call_back_is_no_longer));
                    // Note shown.
                    tvCallNote.setVisibility(View.VISIBLE);
                    // The card does nothing on tap.
                    onTap = null;
                }
            }

            // Unread items are marked read before their action runs.
            if (!isRead) {
                // Original action.
                Runnable then = onTap;
                // Wraps the action.
                onTap = () -> {
                    // Marks read.
                    markOneNotificationRead(n, notificationId, unreadDot, popupView);
                    // Then runs the original.
                    if (then != null) then.run();
                };
            }

            // Swipe or tap handling.
            attachSwipeToDismiss(card, notificationId, container, onTap);
            // Added.
            container.addView(card);
        }
    }

    /**
     * Horizontal swipe past 90 dp dismisses; movement within 8 dp counts as a tap.
     */
    private void attachSwipeToDismiss(View card, int notificationId, LinearLayout container, Runnable onTap) {
        // Press X.
        final float[] downX = {0f};
        // Press Y.
        final float[] downY = {0f};
        // True once a horizontal drag is detected.
        final boolean[] dragging = {false};
        // True once the 8 dp slop decided the gesture.
        final boolean[] resolved = {false};
        // 90 dp.
        final float dismissThreshold = dp(90);
        // 8 dp.
        final float tapSlop = dp(8);

        // Touch handling.
        card.setOnTouchListener((v, event) -> {
            // Per action.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen X.
                    downX[0] = event.getRawX();
                    // Raw screen Y.
                    downY[0] = event.getRawY();
                    // Reset.
                    dragging[0] = false;
                    // Reset.
                    resolved[0] = false;
                    // Consumed so MOVE and UP follow.
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Horizontal offset.
                    float dx = event.getRawX() - downX[0];
                    // Vertical offset.
                    float dy = event.getRawY() - downY[0];
                    // Decided once, on the first move past the slop.
                    if (!resolved[0] && (Math.abs(dx) > tapSlop || Math.abs(dy) > tapSlop)) {
                        // Decided.
                        resolved[0] = true;
                        // Mostly horizontal means a drag.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            // Dragging.
                            dragging[0] = true;
                            // Parent.
                            ViewParent parent = v.getParent();
                            // The scroll view stops intercepting.
                            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (dragging[0]) {
                        // Blocks list rebuilds during the drag.
                        notifTouchAtMs = System.currentTimeMillis();
                        // Follows the finger.
                        v.setTranslationX(dx);
                        // Width 900 and dx 405 give 1 - 405/810 = 0.5; alpha never goes below
                        // 0.25.
                        v.setAlpha(Math.max(0.25f, 1f - Math.abs(dx) / (v.getWidth() * 0.9f)));
                    }
                    // Consumed.
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Parent.
                    ViewParent parent = v.getParent();
                    // Intercept allowed again.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    // Final offset.
                    float dx = v.getTranslationX();
                    // Was dragging.
                    boolean wasDrag = dragging[0];
                    // Reset.
                    dragging[0] = false;
                    // Not a drag: a tap.
                    if (!wasDrag) {
                        // Only UP taps; CANCEL does nothing.
                        if (event.getAction() == MotionEvent.ACTION_UP && onTap != null) onTap.run();
                        // Done.
                        return true;
                    }
                    // Past 90 dp dismisses.
                    if (Math.abs(dx) > dismissThreshold) {
                        // Slides 1.2 widths off in the drag direction.
                        float target = (dx > 0 ? v.getWidth() : -v.getWidth()) * 1.2f;
                        // Fade out, then remove.
                        v.animate().translationX(target).alpha(0f).setDuration(180)
                                .withEndAction(() -> dismissNotification(notificationId, container, v))
                                .start();
                    } else {
                        // Snaps back.
                        v.animate().translationX(0f).alpha(1f).setDuration(150).start();
                    }
                    // Consumed.
                    return true;
                }
            }
            // Not handled.
            return false;
        });
    }

    /**
     * Removes the card at once, then tells the server; a server failure is ignored and the card
     * stays gone.
     */
    private void dismissNotification(int notificationId, LinearLayout container, View card) {
        // Collapse animation.
        collapseAndRemove(container, card);
        // Body build.
        try {
            // Payload.
            JSONObject payload = new JSONObject();
            // Id.
            payload.put("notification_id", notificationId);
            // Relative endpoint.
            ApiClient.getInstance(this).post("clear_notifications.php", payload,
                    new ApiClient.JsonCallback() {
                        // Nothing.
                        @Override public void onSuccess(int code, JSONObject json) {}
                        // Ignored.
                        @Override public void onError(String error) {}
                    });
        } catch (Exception ignored) {}
    }

    /**
     * Shrinks the card's height and bottom margin to nothing, then removes it.
     */
    private void collapseAndRemove(LinearLayout container, View card) {
        // Start height.
        int from = card.getHeight();
        // Its margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        // Start margin.
        int fromMargin = lp.bottomMargin;
        // An unmeasured card is removed at once.
        if (from <= 0) {
            // Removed.
            container.removeView(card);
            // Done.
            return;
        }
        // Factor from 1 down to 0.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        // 160 ms.
        animator.setDuration(160);
        // Decelerating.
        animator.setInterpolator(new DecelerateInterpolator());
        // Scales both values.
        animator.addUpdateListener(updateAnim -> {
            // Factor.
            float f = (float) updateAnim.getAnimatedValue();
            // At least 1 px, so no frame falls back to wrap content.
            lp.height = Math.max(1, Math.round(from * f));
            // Margin scaled.
            lp.bottomMargin = Math.round(fromMargin * f);
            // Applied.
            card.setLayoutParams(lp);
        });
        // Removes at the end.
        animator.addListener(new AnimatorListenerAdapter() {
            // On end.
            @Override public void onAnimationEnd(Animator animation) {
                // Removed.
                container.removeView(card);
            }
        });
        // Starts.
        animator.start();
    }

    /**
     * Marks everything read on the server, then fades the dots and zeroes the stored count.
     */
    private void markAllNotificationsReadPopup(View popupView) {
        // Button.
        View btn = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Disabled during the request.
        btn.setEnabled(false);
        // Dimmed.
        btn.setAlpha(0.4f);
        // An empty body means all notifications.
        ApiClient.getInstance(this).post("mark_notifications_read.php", new JSONObject(),
                new ApiClient.JsonCallback() {
                    // On answer.
                    @Override
                    public void onSuccess(int code, JSONObject json) {
                        // Failure re-enables the button.
                        if (!json.optBoolean("success", false)) { onError(""); return; }
                        // Updates the cache.
                        if (cachedNotifications != null) {
                            // Each item.
                            for (int j = 0; j < cachedNotifications.length(); j++) {
                                // Item.
                                JSONObject x = cachedNotifications.optJSONObject(j);
                                // Marked.
                                if (x != null) try { x.put("isRead", true); } catch (JSONException ignored) {}
                            }
                        }
                        // Fade out the per-card unread dots
                        LinearLayout list = popupView.findViewById(R.id.container_notif_popup);
                        // Each card.
                        for (int i = 0; i < list.getChildCount(); i++) {
                            // Dot.
                            View dot = list.getChildAt(i).findViewById(R.id.view_notif_unread_dot);
                            // Visible dots fade.
                            if (dot != null && dot.getVisibility() == View.VISIBLE) {
                                // Hidden, then alpha reset for reuse.
                                dot.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                                    dot.setVisibility(View.GONE); dot.setAlpha(1f);
                                }).start();
                            }
                        }
                        // Bell dot.
                        View badge = findViewById(R.id.view_bell_badge);
                        // Hidden.
                        if (badge != null) badge.setVisibility(View.GONE);
                        // Zero stops the next poll from counting old items as new.
                        getSharedPreferences("imergency_notif_state", MODE_PRIVATE)
                                .edit().putInt("last_unread_count", 0).apply();
                    }
                    // On error.
                    @Override
                    public void onError(String error) {
                        // Re-enabled.
                        btn.setEnabled(true);
                        // Full opacity.
                        btn.setAlpha(1f);
                        // Failure message.
                        Toast.makeText(MainActivity.this, getString(R.string.home_mark_read_failed), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Marks a single notification read on tap and updates local state:
     *  the card's unread dot, the "Mark all as read" header, and the stored unread count. */
    private void markOneNotificationRead(JSONObject n, int notificationId,
                                         View dot, View popupView) {
        // Already read: no-op.
        if (n.optBoolean("isRead", false)) return;
        // Local item marked.
        try { n.put("isRead", true); } catch (JSONException ignored) {}
        // Dot hidden.
        dot.setVisibility(View.GONE);

        // Update the cached list and recompute whether anything is still unread
        boolean anyUnread = false;
        // Cache scan.
        if (cachedNotifications != null) {
            // Each item.
            for (int k = 0; k < cachedNotifications.length(); k++) {
                // Item.
                JSONObject x = cachedNotifications.optJSONObject(k);
                // Matching id.
                if (x != null && x.optInt("notificationId", 0) == notificationId) {
                    // Marked.
                    try { x.put("isRead", true); } catch (JSONException ignored) {}
                }
                // Any remaining unread.
                if (x != null && !x.optBoolean("isRead", false)) anyUnread = true;
            }
        }
        // Button.
        View btn = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Enabled state.
        btn.setEnabled(anyUnread);
        // Dimmed when disabled.
        btn.setAlpha(anyUnread ? 1f : 0.4f);

        // Report to the server; on success decrement the stored unread count, not below zero
        JSONObject payload = new JSONObject();
        // Id.
        try { payload.put("notification_id", notificationId); } catch (JSONException ignored) {}
        // Relative endpoint.
        ApiClient.getInstance(this).post("mark_notifications_read.php", payload,
                new ApiClient.JsonCallback() {
                    // On success.
                    @Override public void onSuccess(int code, JSONObject json) {
                        // Prefs.
                        SharedPreferences p = getSharedPreferences(
                                "imergency_notif_state", MODE_PRIVATE);
                        // Stored count.
                        int last = p.getInt("last_unread_count", 0);
                        // 3 becomes 2; zero stays zero.
                        if (last > 0) p.edit().putInt("last_unread_count", last - 1).apply();
                    }
                    // Ignored.
                    @Override public void onError(String error) {}
                });
    }

    /**
     * Slides every row out while the clear request runs, then shows the empty state or restores
     * the old list.
     */
    private void clearAllNotificationsPopup(View popupView, PopupWindow popup) {
        // Container.
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);
        // Button.
        View clearAll = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Kept for restoring.
        JSONArray before = cachedNotifications;
        // Needs drawn rows and cached items.
        if (container.getChildCount() == 0 || before == null || before.length() == 0) return;

        // Disabled.
        clearAll.setEnabled(false);
        // Dimmed.
        clearAll.setAlpha(0.4f);

        // Set when the slide-out delay has passed.
        final boolean[] animDone = {false};
        // Set when the request fails.
        final boolean[] failed = {false};

        // Rows.
        int childCount = container.getChildCount();
        // Slide distance.
        float distance = container.getWidth();
        // Longest delay.
        long maxStagger = 0;
        // Each row.
        for (int i = 0; i < childCount; i++) {
            // Row.
            View row = container.getChildAt(i);
            // 0, 40, ... up to 320 ms for rows 8 and beyond.
            long delay = Math.min(i, 8) * 40L;
            // Longest.
            maxStagger = Math.max(maxStagger, delay);
            // Slides right and fades.
            row.animate()
                    .translationX(distance)
                    .alpha(0f)
                    .setStartDelay(delay)
                    .setDuration(180)
                    .setInterpolator(new AccelerateInterpolator(1.4f))
                    .start();
        }

        // After the slowest row finishes, 190 ms past its delay.
        container.postDelayed(() -> {
            // Marked done.
            animDone[0] = true;
            // Failed already: restore.
            if (failed[0]) {
                // Restore.
                restoreNotificationsAfterFailedClear(popupView, popup, before);
            } else {
                // Empty state.
                showClearedNotifications(popupView, popup);
            }
        }, 190 + maxStagger);

        // Relative endpoint.
        ApiClient.getInstance(this).post("clear_notifications.php", new JSONObject(),
                new ApiClient.JsonCallback() {
                    // A missing success flag counts as success.
                    @Override public void onSuccess(int code, JSONObject json) {
                        // Explicit false fails.
                        if (!json.optBoolean("success", true)) { onFail(); }
                    }
                    // Errors fail.
                    @Override public void onError(String error) { onFail(); }
                    // Restores now if the animation finished; otherwise the delayed runnable
                    // restores.
                    private void onFail() {
                        // Marked failed.
                        failed[0] = true;
                        // Restore.
                        if (animDone[0]) restoreNotificationsAfterFailedClear(popupView, popup, before);
                    }
                });
    }

    /**
     * Draws the empty state and animates the container's height down to it.
     */
    private void showClearedNotifications(View popupView, PopupWindow popup) {
        // Container.
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);

        // Current height.
        int from = container.getHeight();
        // Empty cache.
        cachedNotifications = new JSONArray();
        // Draws the empty message.
        renderNotificationsPopup(popupView, popup, cachedNotifications);

        // Fade the empty-state message in rather than popping in during the collapse
        View child = container.getChildCount() > 0 ? container.getChildAt(0) : null;
        // Hidden until the collapse ends.
        if (child != null) child.setAlpha(0f);

        // Exact width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY);
        // Height with no limit.
        container.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // From the current to the measured height.
        int[] to = {from, container.getMeasuredHeight()};
        // Params.
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Int animator.
        ValueAnimator animator = ValueAnimator.ofInt(to);
        // 200 ms.
        animator.setDuration(200);
        // Decelerating.
        animator.setInterpolator(new DecelerateInterpolator());
        // Height per frame.
        animator.addUpdateListener(updateAnim -> {
            // Height.
            lp.height = (int) updateAnim.getAnimatedValue();
            // Applied.
            container.setLayoutParams(lp);
        });
        // On end.
        animator.addListener(new AnimatorListenerAdapter() {
            // End.
            @Override public void onAnimationEnd(Animator animation) {
                // Back to wrap content.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Applied.
                container.setLayoutParams(lp);
                // Fades the message in.
                if (child != null) {
                    // 150 ms fade.
                    child.animate().alpha(1f).setDuration(150).start();
                }
            }
        });
        // Starts.
        animator.start();
    }

    /**
     * Puts back the old list after a failed clear, sliding rows in, and reports the failure.
     */
    private void restoreNotificationsAfterFailedClear(View popupView, PopupWindow popup, JSONArray before) {
        // Container.
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);
        // Params.
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Wrap content.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applied.
        container.setLayoutParams(lp);

        // Old cache.
        cachedNotifications = before;
        // Redrawn.
        renderNotificationsPopup(popupView, popup, before);

        // Slide distance.
        float distance = container.getWidth();
        // Each row.
        for (int i = 0; i < container.getChildCount(); i++) {
            // Row.
            View row = container.getChildAt(i);
            // Starts offscreen.
            row.setTranslationX(distance);
            // Invisible.
            row.setAlpha(0f);
            // Slides in with the same 40 ms stagger.
            row.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setStartDelay(Math.min(i, 8) * 40L)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // Button.
        View clearAll = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Enabled.
        clearAll.setEnabled(true);
        // Full opacity.
        clearAll.setAlpha(1f);
        // Message.
        Toast.makeText(this, getString(R.string.home_couldn_t_clear_notifications_please), Toast.LENGTH_SHORT).show();
    }

    /**
     * dp to pixels, rounded: 10 dp at density 2.75 gives 28 px.
     */
    private int dp(int value) {
        // Density.
        float density = getResources().getDisplayMetrics().density;
        // Rounded.
        return Math.round(value * density);
    }

    /**
     * "just now", minutes, hours or days ago, or the date part after a week.
     */
    private String notifRelativeTime(String sqlDateTime) {
        // Empty input.
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        // Millis.
        long then;
        // Timestamp.valueOf expects "yyyy-mm-dd hh:mm:ss"; anything else is returned raw.
        try {
            // Parsed.
            then = Timestamp.valueOf(sqlDateTime).getTime();
        } catch (Exception e) { return sqlDateTime; }
        // Seconds elapsed.
        long diff = (System.currentTimeMillis() - then) / 1000;
        // Under a minute.
        if (diff < 60) return getString(R.string.home_just_now);
        // 150 s gives 2 m.
        if (diff < 3600) return getString(R.string.home_m_ago, diff / 60);
        // 7200 s gives 2 h.
        if (diff < 86400) return getString(R.string.home_h_ago, diff / 3600);
        // Under 604800 s, i.e. seven days.
        if (diff < 604800) return getString(R.string.home_d_ago, diff / 86400);
        // Older: date part.
        String[] parts = sqlDateTime.split(" ");
        // Text before the first space.
        return parts.length > 0 ? parts[0] : sqlDateTime;
    }
}
