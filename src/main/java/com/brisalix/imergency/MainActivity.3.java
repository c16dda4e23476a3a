package com.brisalix.imergency;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    /**
     * Static, so it outlives any single instance. The call-delivered listener reads it, not the
     * instance that registered the listener.
     */
    private static MainActivity sActiveInstance = null;
    /** True while the coach-mark tour is being replayed. */
    private boolean replayingTour = false;
    private boolean pendingCoachMarkTour;

    LottieAnimationView alarm;
    private NestedScrollView scrollHomeContent;

    // ── Permission launchers ──────────────────────────────────────────────────
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String[]> allPermissionsLauncher;

    // ── Filter pills ──────────────────────────────────────────────────────────
    private TextView   tvFilterPending, tvFilterActive, tvFilterResolved, tvFilterClosed;
    private ProgressBar progressRecentReports;
    private TextView   tvRecentReportsEmpty;
    private android.widget.ImageView ivRecentReportsEmpty;
    private LinearLayout containerRecentReports;
    private TextView   tvRecentReportsToggle;
    private PopupWindow openHeaderPopup;

    // ── Recent Reports data ───────────────────────────────────────────────────
    private static JSONArray sAllReports;
    private boolean reportsExpanded = false;

    // ── Hotlines ──────────────────────────────────────────────────────────────
    private ProgressBar progressHotlines;
    private HorizontalScrollView scrollHotlines;
    private LinearLayout containerHotlines;
    private static JSONArray sHotlines;
    private static boolean sHotlinesLoaded = false;

    // ── Announcements ─────────────────────────────────────────────────────────
    private ProgressBar progressAnnouncements;
    private HorizontalScrollView scrollAnnouncements;
    private LinearLayout containerAnnouncements;
    private TextView tvAnnouncementsSeeAll;
    // ── Live location tracking ────────────────────────────────────────────
    private android.location.LocationManager locationManager;
    private LiveLocation liveLocation;

    // ── Stay Open / Auto-open notifications ─────────────────────────────────
    private boolean pendingOpenNotifications = false;
    private View bannerStayOpen;
    private TextView tvBannerStayOpenCountdown;

        private static JSONArray sAnnouncements;
    private static boolean sAnnouncementsLoaded = false;

    // ── Tips and Safety ───────────────────────────────────────────────────────
    private ProgressBar progressTips;
    private HorizontalScrollView scrollTips;
    private LinearLayout containerTips;
    private TextView tvTipsSeeAll;
    private static JSONArray sTips;
    private static boolean sTipsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set when the hero-logo fly-in should run.
        boolean heroTransition = getIntent().getBooleanExtra("hero_transition", false);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        Fit.attach(this);
        Fit.homeHeader(this);
        Fit.homeFilters(this);
        scrollHomeContent = findViewById(R.id.scroll_home);
        // EdgeToEdge draws under the system bars, so the root is padded by the bar insets. The
        // bottom also covers the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Always apply bottom — keyboard inset is 0 when closed, full height when open
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });
        setupBottomNav("home");

        // Coach marks tour is shown later (flag set here)
        pendingCoachMarkTour = getIntent().getBooleanExtra("show_coachmarks", false);

        // Replaying the tour — re-arm it, keeping this Home instance.
        if (getIntent().getBooleanExtra("replay_tour", false)) {
            // Removing the extra means later reads of this intent no longer see the replay
            // request.
            getIntent().removeExtra("replay_tour");
            pendingCoachMarkTour = true;
            replayingTour = true;
        }

        pendingOpenNotifications = getIntent().getBooleanExtra("openNotifications", false);

        // ── Notification permission (Android 13+) ─────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // The call-capability notice is shown here only when no notification permission
            // request is raised.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2001);
        } else {
            showCallCapabilityNoticeDelayed();
        }

        // Ensure FCM device token is registered with the server
        FcmTokenHelper.registerIfPossible(getApplicationContext());

        // Start background poller if online calls are not known to be supported
        if (!FcmTokenHelper.isKnownToSupportOnlineCalls(getApplicationContext())) {
            resumePollingForActiveSosIfAny();
        }

        setupSwipeToRefresh();

        alarm = findViewById(R.id.alarm);
        // The animation plays once, and each end posts a replay 3 seconds later. This gives a
        // pause between runs that a repeat count cannot.
        alarm.setRepeatCount(0); // play once
        alarm.addAnimatorListener(new android.animation.Animator.AnimatorListener() {
            @Override public void onAnimationStart(android.animation.Animator animation) {}
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                // Wait 3 seconds then play again
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> alarm.playAnimation(), 3000);
            }
            @Override public void onAnimationCancel(android.animation.Animator animation) {}
            @Override public void onAnimationRepeat(android.animation.Animator animation) {}
        });
        alarm.playAnimation();


        // Request location permission for SOS
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        requestSosLocation();
                    }
                });

        // Permission launcher for several permissions at once
        allPermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onAllPermissionsResult);

        // Init location tracking
        locationManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        liveLocation    = new LiveLocation(this);

        // Request location immediately on app open
        requestSosLocation();

        // ── SOS card ──────────────────────────────────────────────────────────
        setupSosCard();

        // ── Filter pills + Recent Reports ─────────────────────────────────────
        tvFilterPending  = findViewById(R.id.tv_filter_pending);
        tvFilterActive   = findViewById(R.id.tv_filter_active);
        tvFilterResolved = findViewById(R.id.tv_filter_resolved);
        tvFilterClosed   = findViewById(R.id.tv_filter_closed);
        progressRecentReports = findViewById(R.id.progress_recent_reports);
        tvRecentReportsEmpty  = findViewById(R.id.tv_recent_reports_empty);
        ivRecentReportsEmpty  = findViewById(R.id.iv_recent_reports_empty);
        containerRecentReports= findViewById(R.id.container_recent_reports);
        tvRecentReportsToggle = findViewById(R.id.tv_recent_reports_toggle);

        tvFilterPending.setOnClickListener(v -> selectStatusGroup("Pending"));
        tvFilterActive.setOnClickListener(v -> selectStatusGroup("Active"));
        tvFilterResolved.setOnClickListener(v -> selectStatusGroup("Resolved"));
        tvFilterClosed.setOnClickListener(v -> selectStatusGroup("Closed"));
        // Tapping the empty-state text forces a reload of recent reports.
        tvRecentReportsEmpty.setOnClickListener(v -> loadRecentReports(true));
        tvRecentReportsToggle.setOnClickListener(v -> {
            // Re-renders from the cached list, so toggling never triggers a reload.
            reportsExpanded = !reportsExpanded;
            renderReports(sAllReports);
        });
        updateFilterPillStyles();

        // ── Hotlines ──────────────────────────────────────────────────────────
        progressHotlines      = findViewById(R.id.progress_hotlines);
        scrollHotlines        = findViewById(R.id.scroll_hotlines);
        containerHotlines     = findViewById(R.id.container_hotlines);
        // The static cache survives across Home instances. A new instance renders the last loaded
        // list without a network load.
        if (sHotlinesLoaded) {
            renderHotlines(sHotlines);
        } else {
            loadHotlines(true);
        }

        // ── Announcements ─────────────────────────────────────────────────────
        progressAnnouncements = findViewById(R.id.progress_announcements);
        scrollAnnouncements   = findViewById(R.id.scroll_announcements);
        containerAnnouncements= findViewById(R.id.container_announcements);
        tvAnnouncementsSeeAll = findViewById(R.id.tv_announcements_see_all);
        tvAnnouncementsSeeAll.setOnClickListener(v -> {
            // Suppress the system default activity transition.
            startActivity(new android.content.Intent(this, AnnounceActivity.class));
            overridePendingTransition(0, 0);
        });
        if (sAnnouncementsLoaded) {
            renderAnnouncements(sAnnouncements);
        } else {
            loadAnnouncements(true);
        }

        // ── Tips and Safety ───────────────────────────────────────────────────
        progressTips      = findViewById(R.id.progress_tips);
        scrollTips        = findViewById(R.id.scroll_tips);
        containerTips     = findViewById(R.id.container_tips);
        tvTipsSeeAll      = findViewById(R.id.tv_tips_see_all);
        tvTipsSeeAll.setOnClickListener(v -> {
            startActivity(new android.content.Intent(this, TipsActivity.class));
            overridePendingTransition(0, 0);
        });
        if (sTipsLoaded) {
            renderTips(sTips);
        } else {
            loadTips(true);
        }

        // ── Header location + bell popups ─────────────────────────────────────
        findViewById(R.id.ic_location).setOnClickListener(this::showCurrentLocationPopup);
        findViewById(R.id.ic_bell).setOnClickListener(this::showNotificationsPopup);

        // ── Profile icon → open Settings ──────────────────────────────────────
        findViewById(R.id.ic_profile).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));

        if (heroTransition) {
            // Isolated: must never crash onCreate — if anything throws, just show the screen.
            try { runHeroLogoOverlay(); } catch (Throwable ignored) { /* non-fatal */ }
        }

        getOnBackPressedDispatcher().addCallback(
                this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // A back press with a header popup open only closes the popup.
                        if (openHeaderPopup != null && openHeaderPopup.isShowing()) {
                            openHeaderPopup.dismiss();
                            return;
                        }
                        // Disabling this callback before re-dispatching hands the press to the
                        // next handler or the default finish. Without it the dispatcher would call
                        // back into this method.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                });

        // ── Stay Open banner ─────────────────────────────────────────────────
        bannerStayOpen = findViewById(R.id.banner_stay_open);
        tvBannerStayOpenCountdown = findViewById(R.id.tv_banner_stay_open_countdown);

        findViewById(R.id.btn_banner_stay_open_dismiss)
                .setOnClickListener(v -> releaseStayOpenLock());

        IncomingCallPoller.setCallDeliveredListener(() -> {
            // Capture the id before markStayOpenResolved() runs.
            String deliveredSosId = IncomingCallPoller.getActiveSosId();
            markStayOpenResolved(deliveredSosId);
            // With no live Home instance to release the stay-open lock, the poller is stopped
            // directly.
            if (sActiveInstance != null) {
                sActiveInstance.releaseStayOpenLock();
            } else {
                IncomingCallPoller.stop();
            }
        });

        setupAppBarColorBlend();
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
        // Resolved outside the try so the catch can still restore the children if setup throws
        // part way through.
        ViewGroup contentArea = findHeroContentArea();
        // The whole setup is wrapped so nothing here can ever propagate and crash
        // onCreate. If it throws, the content is made visible immediately instead.
        try {
            runHeroLogoOverlaySetup(contentArea);
        } catch (Throwable t) {
            // Undoes the alpha and offset applied during setup, so Home is never left invisible.
            if (contentArea != null) {
                for (int i = 0; i < contentArea.getChildCount(); i++) {
                    View child = contentArea.getChildAt(i);
                    child.setAlpha(1f);
                    child.setTranslationY(0f);
                }
            }
        }
    }

    private void runHeroLogoOverlaySetup(final ViewGroup contentArea) {
        Intent intent = getIntent();
        final int startX   = intent.getIntExtra("hero_start_x", -1);
        final int startY   = intent.getIntExtra("hero_start_y", -1);
        final int startSize = intent.getIntExtra("hero_start_size", -1);
        final Bitmap snapshot = HeroLogoTransition.takeSnapshot();
        // Missing extras read as -1, and a missing snapshot is null. In either case no overlay or
        // scrim is added and the content keeps its normal alpha.
        if (startX < 0 || startY < 0 || startSize <= 0 || snapshot == null) return;

        // The decor view is used so the scrim and logo cover the whole window, including the area
        // under the system bars.
        final ViewGroup root = (ViewGroup) getWindow().getDecorView();
        final View ivAppLogo = findViewById(R.id.iv_app_logo);
        if (root == null || ivAppLogo == null) return;

        // The child count is captured once here. The hide, reveal and stagger loops all use this
        // count, so children added afterwards are not touched.
        final int childCount = (contentArea != null) ? contentArea.getChildCount() : 0;
        final float dp = getResources().getDisplayMetrics().density;

        // Children start 24 dp below their resting place and slide up during the reveal.
        final float hideOffset = 24f * dp;

        // Hide the content from frame 0 — this is what kills the double-draw flicker.
        if (contentArea != null) {
            for (int i = 0; i < childCount; i++) {
                View child = contentArea.getChildAt(i);
                child.setAlpha(0f);
                child.setTranslationY(hideOffset);
            }
        }

        // Full-screen colour scrim covering everything under the overlay.
        final View scrim = new View(this);
        // The scrim is added before the overlay, so the logo draws above it. The elevation keeps
        // the logo above the scrim and every other decor child.
        scrim.setBackgroundColor(ContextCompat.getColor(this, R.color.login_bg));
        root.addView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final ImageView overlay = new ImageView(this);
        overlay.setImageBitmap(snapshot);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Pivot at top-left keeps the overlay's top-left corner on the animated X/Y while it
        // scales. That lets the corner land exactly on the target logo's corner. A centre pivot
        // would shift the end position by half the size change.
        overlay.setPivotX(0);
        overlay.setPivotY(0);
        overlay.setElevation(999f);
        root.addView(overlay, new ViewGroup.LayoutParams(startSize, startSize));
        // Raw screen coordinates are used until the runnable recomputes them relative to the root.
        // This positions the overlay for the frames before the flight starts.
        overlay.setX(startX);
        overlay.setY(startY);

        // The runnable can be reached twice, from the pre-draw path and from the 1500 ms fallback.
        // This flag makes the first caller win, so the flight never starts twice and the overlay
        // is never removed twice.
        final boolean[] started = { false };
        final int childCountCopy = childCount;
        final Runnable go = () -> {
                            // Skips the flight if the activity is already closing when the delayed
                            // runnable fires.
                            if (started[0] || isFinishing()) return;
                            started[0] = true;

                            try {

                            int[] rootLoc = new int[2];
                            root.getLocationOnScreen(rootLoc);

                            // Target = footprint of Home's toolbar app logo, recomputed
                            // live each attempt so any late layout/inset shift is covered.
                            int[] targetLoc = new int[2];
                            ivAppLogo.getLocationOnScreen(targetLoc);
                            int targetSize = ivAppLogo.getWidth();
                            // Reachable through the timeout path when the logo never got a width.
                            // The scale would otherwise divide into zero.
                            if (targetSize <= 0) {
                                // Defensive: unexpected layout state — remove the
                                // overlay and reveal Home so it is never left blank.
                                root.removeView(overlay);
                                root.removeView(scrim);
                                if (contentArea != null) {
                                    for (int i = 0; i < childCountCopy; i++) {
                                        View child = contentArea.getChildAt(i);
                                        child.setAlpha(1f);
                                        child.setTranslationY(0f);
                                    }
                                }
                                return;
                            }

                            // getLocationOnScreen gives screen coordinates, but setX/setY are
                            // relative to the root. Root location is subtracted from both ends, so
                            // with the root at (0, 63) a start of (300, 500) becomes (300, 437).
                            float sx  = startX - rootLoc[0];
                            float sy  = startY - rootLoc[1];
                            float tx  = targetLoc[0] - rootLoc[0];
                            float ty  = targetLoc[1] - rootLoc[1];
                            // Start and target are both treated as squares of their width. A 240
                            // px start flying to a 96 px logo scales to 0.4.
                            float tgtScale = (float) targetSize / startSize;

                            overlay.setX(sx);
                            overlay.setY(sy);
                            overlay.setScaleX(1f);
                            overlay.setScaleY(1f);

                            ObjectAnimator mx = ObjectAnimator.ofFloat(overlay, View.X, sx, tx);
                            ObjectAnimator my = ObjectAnimator.ofFloat(overlay, View.Y, sy, ty);
                            ObjectAnimator sxA = ObjectAnimator.ofFloat(overlay, View.SCALE_X, 1f, tgtScale);
                            ObjectAnimator syA = ObjectAnimator.ofFloat(overlay, View.SCALE_Y, 1f, tgtScale);
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(mx, my, sxA, syA);
                            // The flight lasts 550 ms. The content reveal starts only after it
                            // ends.
                            set.setDuration(550L);
                            set.setInterpolator(HeroLogoTransition.easeInOut());
                            set.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator a) {
                                    root.removeView(scrim);
                                    root.removeView(overlay);
                                    if (contentArea == null) return;
                                    // Caps the stagger index so long lists do not delay the last
                                    // children.
                                    int staggered = Math.min(childCountCopy, 6);
                                    long stepMs = 30L;
                                    for (int i = 0; i < childCountCopy; i++) {
                                        View child = contentArea.getChildAt(i);
                                        // Delay grows 30 ms per child up to the sixth index and
                                        // then stays flat. Child 0 starts at once, child 3 after
                                        // 90 ms, and every child from index 6 on after 180 ms.
                                        long delay = Math.min(i, staggered) * stepMs;
                                        child.animate()
                                                .alpha(1f)
                                                .translationY(0f)
                                                .setStartDelay(delay)
                                                .setDuration(260L)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .start();
                                    }
                                }
                            });
                            set.start();

                            } catch (Throwable t) {
                                // Anything during animation setup/start fails: remove
                                // the overlay and reveal Home so it is never left blank.
                                root.removeView(overlay);
                                root.removeView(scrim);
                                if (contentArea != null) {
                                    for (int i = 0; i < childCountCopy; i++) {
                                        View child = contentArea.getChildAt(i);
                                        child.setAlpha(1f);
                                        child.setTranslationY(0f);
                                    }
                                }
                            }
        };

        // Wait for Home's app logo to be laid out, then drive the animation.
        root.getViewTreeObserver().addOnPreDrawListener(
                new android.view.ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Returning true lets the frame draw while the listener stays attached. It
                        // waits for a frame where the logo has a width.
                        if (ivAppLogo.getWidth() <= 0) return true;
                        // Removing a listener through an observer that is no longer alive throws
                        // IllegalStateException.
                        if (root.getViewTreeObserver().isAlive()) {
                            root.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // Two frames after first valid layout so we read a settled position.
                        root.postOnAnimation(() -> root.postOnAnimation(go));
                        return true;
                    }
                });
        // Fallback: run the same path after a timeout if the logo is never laid out.
        root.postDelayed(go, 1500);
    }

    /** Returns the first child of R.id.scroll_home if it is a ViewGroup, else null. */
    private ViewGroup findHeroContentArea() {
        View scroll = findViewById(R.id.scroll_home);
        if (!(scroll instanceof ViewGroup)) return null;
        ViewGroup sv = (ViewGroup) scroll;
        if (sv.getChildCount() == 0) return null;
        View child = sv.getChildAt(0);
        return (child instanceof ViewGroup) ? (ViewGroup) child : null;
    }

}
