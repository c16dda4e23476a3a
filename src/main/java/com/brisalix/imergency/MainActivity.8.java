package com.brisalix.imergency;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Compared in finishSosLocationWait to decide whether this instance may stop the shared
     * tracker.
     */
    private static MainActivity sActiveInstance;

    LottieAnimationView alarm;

    private LinearLayout accountStatusBanner;
    private ImageView    ivAccountStatusBannerIcon;
    private TextView     tvAccountStatusBanner;
    private ImageView    ivEmergencyLocked;
    private TextView     tvEmergencyTitle;
    private TextView     tvEmergencySubtitle;
    private ProgressBar  progressSosHold;
    private MaterialCardView cardUrgent;
    private LinearLayout     sosHeaderRow;

    private boolean pendingCoachMarkTour;

    // The compact SOS button. It shares the hold handling with cardUrgent and
    // mirrors the card's title and subtitle.
    private View sosCompactWrap;
    private View sosCompactBar;
    private View sosCompactFill;
    private View sosCompactGlow;
    private View sosCompactHalo;
    private View sosCompactCore;
    private View sosCompactBig;
    private View sosCompactSmall;
    private View sosCompactTag;
    private View sosCompactTexts;
    private LinearLayout sosCompactRow;
    private TextView tvSosCompactBigTitle;
    private TextView tvSosCompactBigSub;
    private TextView tvSosCompactTitle;
    private TextView tvSosCompactSub;
    private ImageView ivSosCompactIcon;
    /**
     * Rewritten on every ACTION_DOWN, so it always names the control that began the latest hold.
     */
    private boolean sosHoldFromCompact = false;

    // Caps the "wait for a precise fix before sending" window so a phone that
    // can't get sub-50 m doesn't wait forever; after this we fall back to the
    // best fix we have.
    private static final long SOS_FIX_WAIT_TIMEOUT_MS = 8000L;
    /**
     * Bound to this instance, so removeCallbacks(sosWaitTimeout) cancels exactly what sendSos
     * posted.
     */
    private final Runnable sosWaitTimeout = this::finishSosLocationWait;

    private boolean sosSending = false;
    private LiveLocation liveLocation;
    private LiveLocation.Listener sosFixWaiter;
    // Coordinates and accuracy handed from the hold to postSos().
    private Double sosLatitude;
    private Double sosLongitude;
    private Float sosAccuracyM;

    private boolean holding = false;
    private long holdStartTime;
    private final Handler holdHandler = new Handler(Looper.getMainLooper());

    private void setupSosCard() {
        cardUrgent        = findViewById(R.id.card_urgent);
        sosHeaderRow      = findViewById(R.id.sosHeaderRow);
        tvEmergencyTitle  = findViewById(R.id.tvEmergencyTitle);
        tvEmergencySubtitle = findViewById(R.id.tvEmergencySubtitle);
        progressSosHold   = findViewById(R.id.progressSosHold);

        ivEmergencyLocked     = findViewById(R.id.ivEmergencyLocked);
        accountStatusBanner   = findViewById(R.id.accountStatusBanner);
        ivAccountStatusBannerIcon = findViewById(R.id.ivAccountStatusBannerIcon);
        tvAccountStatusBanner = findViewById(R.id.tvAccountStatusBanner);

        // ── Compact SOS button ──
        sosCompactWrap   = findViewById(R.id.sosCompactWrap);
        sosCompactBar    = findViewById(R.id.sosCompactBar);
        sosCompactFill   = findViewById(R.id.sosCompactFill);
        sosCompactGlow   = findViewById(R.id.sosCompactGlow);
        sosCompactHalo   = findViewById(R.id.sosCompactHalo);
        sosCompactCore   = findViewById(R.id.sosCompactCore);
        sosCompactBig    = findViewById(R.id.sosCompactBig);
        sosCompactSmall  = findViewById(R.id.sosCompactSmall);
        sosCompactTag    = findViewById(R.id.sosCompactTag);
        sosCompactTexts  = findViewById(R.id.sosCompactTexts);
        sosCompactRow    = findViewById(R.id.sosCompactRow);
        tvSosCompactBigTitle = findViewById(R.id.tvSosCompactBigTitle);
        tvSosCompactBigSub   = findViewById(R.id.tvSosCompactBigSub);
        tvSosCompactTitle    = findViewById(R.id.tvSosCompactTitle);
        tvSosCompactSub      = findViewById(R.id.tvSosCompactSub);
        ivSosCompactIcon = findViewById(R.id.ivSosCompactIcon);
        // The hold fill grows from the left edge.
        sosCompactFill.setPivotX(0f);

        // Keep the compact button's copy in sync whenever the card's copy changes.
        TextWatcher mirror = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { syncSosCompactText(); }
        };
        tvEmergencyTitle.addTextChangedListener(mirror);
        tvEmergencySubtitle.addTextChangedListener(mirror);
        syncSosCompactText();

        View.OnTouchListener sosTouch = (v, event) -> {
            // A Pending account that never acknowledged unverified sending gets the confirmation
            // instead of a hold. The continuation is empty, so this touch never starts a hold; the
            // user must press again.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && AccountStatusCache.isPending(this)
                    && !unverifiedSosAcked()) {
                AccountStatusCache.confirmUnverifiedThen(
                        this, () -> { });
                return true;
            }
            // Checked after the Pending case. A Suspended account consumes the touch and only
            // shows the dialog.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && AccountStatusCache.isSuspended(this)) {
                showAccountRestrictedDialog();
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking the gesture mid-hold. It is released
                    // again on UP or CANCEL.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Both controls share this listener, so v tells which one
                    // started the hold.
                    sosHoldFromCompact = (v == sosCompactBar);
                    startSosHold();
                    return true;
                // Consumed so the stream keeps arriving. Moving the finger does not cancel the
                // hold.
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    cancelSosHold();
                    return true;
                default:
                    return false;
            }
        };
        cardUrgent.setOnTouchListener(sosTouch);
        sosCompactBar.setOnTouchListener(sosTouch);
    }

    /**
     * False until the flag has been written, so a fresh install always gets the confirmation.
     */
    private boolean unverifiedSosAcked() {
        return getApplicationContext().getSharedPreferences("imergency_notif_state", MODE_PRIVATE)
                .getBoolean("unverified_send_ack", false);
    }

    private void showAccountRestrictedDialog() {
        String status = AccountStatusCache.getStatus(this);
        String barangay = AccountStatusCache.getBarangayName(this);
        // Any status other than "Suspended" gets the Pending wording.
        String message = "Suspended".equals(status)
                ? getString(R.string.home_dialog_suspended, barangay)
                : getString(R.string.home_dialog_pending, barangay);
        NoticeDialog.show(
                this,
                "Suspended".equals(status) ? NoticeDialog.Type.ERROR : NoticeDialog.Type.WARNING,
                getString("Suspended".equals(status) ? R.string.home_account_suspended : R.string.home_account_pending_approval),
                message);
    }

    private void loadAccountStatus() {
        ApiClient.getInstance(this)
                .getAbsolute("https://app.example/imergency-web/public/api/dashboard.php",
                        new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(int httpCode, JSONObject body) {
                        // On a failed response the cache and restrictions are left as they were.
                        if (!body.optBoolean("success", false)) {
                            // Let the first-run tour start even if refresh failed.
                            startPendingCoachMarkTourIfAny();
                            return;
                        }
                        // A missing status defaults to "Active", which applyAccountRestrictions
                        // treats as unrestricted.
                        String status = body.optString("accountStatus", "Active");
                        String barangayName = body.optString("barangayName", "your");
                        AccountStatusCache.set(MainActivity.this, status, barangayName);
                        applyAccountRestrictions(status, barangayName);
                        applyTestModeBar(
                                body.optBoolean("testMode", false),
                                body.optJSONArray("testModeSummary"));
                        startPendingCoachMarkTourIfAny();
                    }

                    @Override
                    public void onError(String message) {
                        startPendingCoachMarkTourIfAny();
                    }
                });
    }

    // Starts the first-run tour if one was flagged. Single-shot; safe to call
    // repeatedly.
    private void startPendingCoachMarkTourIfAny() {
        if (!pendingCoachMarkTour) return;
        // Cleared before posting, so a second call cannot queue the tour twice. The post defers it
        // to after the current layout pass.
        pendingCoachMarkTour = false;
        View root = findViewById(android.R.id.content);
        root.post(this::maybeStartCoachMarkTour);
    }

    // Lazily built amber strip placed just above the account banner, shown only
    // while test mode is on. Separate from accountStatusBanner because that one
    // is account-state-specific (Pending/Suspended).
    private TextView testModeBar;

    private void applyTestModeBar(boolean on, JSONArray summary) {
        if (!on) {
            if (testModeBar != null) testModeBar.setVisibility(View.GONE);
            return;
        }
        // Built once and reused; later calls only update text and visibility.
        if (testModeBar == null) {
            ViewGroup parent = (ViewGroup) accountStatusBanner.getParent();
            // Without a parent nothing is built and testModeBar stays null, so the next call tries
            // again.
            if (parent == null) return;
            testModeBar = new TextView(this);
            testModeBar.setTextSize(12f);
            testModeBar.setTextColor(0xFF7A2E0E);
            testModeBar.setLineSpacing(0f, 1.15f);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFFEF0C7);
            bg.setStroke(dp(1), 0xFFFEC84B);
            bg.setCornerRadius(dp(12));
            testModeBar.setBackground(bg);
            testModeBar.setPadding(dp(12), dp(9), dp(12), dp(9));
            try {
                Typeface tf = ResourcesCompat.getFont(this, R.font.poppins_medium);
                if (tf != null) testModeBar.setTypeface(tf);
            } catch (Exception ignored) {}
            // Reuse accountStatusBanner's LayoutParams type so the strip fits
            // the same parent.
            ViewGroup.LayoutParams blp = accountStatusBanner.getLayoutParams();
            ViewGroup.MarginLayoutParams lp;
            // Must be tested before MarginLayoutParams, because AppBarLayout.LayoutParams is a
            // subclass and would otherwise lose its scroll flags.
            if (blp instanceof AppBarLayout.LayoutParams) {
                lp = new AppBarLayout.LayoutParams((AppBarLayout.LayoutParams) blp);
            } else if (blp instanceof ViewGroup.MarginLayoutParams) {
                lp = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) blp);
            } else {
                lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Forced whatever size was copied from the banner.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Inserting at the banner's index pushes the banner down one slot, so the strip sits
            // directly above it.
            parent.addView(testModeBar, parent.indexOfChild(accountStatusBanner), lp);
        }
        StringBuilder sb = new StringBuilder("Test mode is on. Reports and SOS are marked TEST");
        // With a null or empty summary the text ends at "marked TEST." With ["A","B"] it reads
        // "marked TEST: A · B."
        if (summary != null && summary.length() > 0) {
            sb.append(": ");
            for (int i = 0; i < summary.length(); i++) {
                if (i > 0) sb.append(" · ");
                sb.append(summary.optString(i, ""));
            }
        }
        sb.append('.');
        testModeBar.setText(sb.toString());
        testModeBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAccountStatusChanged(String status, String barangayName) {
        applyAccountRestrictions(status, barangayName);
    }

    private boolean sosPulseLocked = false;

    /**
     * Only the exact strings "Suspended" and "Pending" restrict; anything else, null included,
     * counts as allowed.
     */
    private void applyAccountRestrictions(String status, String barangayName) {
        boolean suspended = "Suspended".equals(status);
        boolean pending = "Pending".equals(status);
        boolean allowed = !suspended && !pending;
        boolean restricted = !allowed;

        // ── Account status banner ──
        if (restricted) {
            accountStatusBanner.setVisibility(View.VISIBLE);
            int bannerColor = ContextCompat.getColor(this,
                    suspended ? R.color.home_danger : R.color.pending);
            ivAccountStatusBannerIcon.setColorFilter(bannerColor);
            ivAccountStatusBannerIcon.setImageResource(
                    suspended ? R.drawable.ic_lock_outline : R.drawable.ic_info_outline);
            tvAccountStatusBanner.setText(suspended
                    ? getString(R.string.home_banner_suspended, barangayName)
                    : getString(R.string.home_banner_pending, barangayName));
        } else {
            accountStatusBanner.setVisibility(View.GONE);
        }

        // ── SOS card: locked only for Suspended ──
        if (suspended) {
            alarm.setVisibility(View.GONE);
            alarm.cancelAnimation();
            ivEmergencyLocked.setVisibility(View.VISIBLE);
            sosPulseLocked = true;
            stopSosPulse();
            tvEmergencyTitle.setText(getString(R.string.home_emergency_sos_unavailable));
            tvEmergencySubtitle.setText(suspended
                    ? getString(R.string.home_your_account_is_suspended_reach)
                    : getString(R.string.home_sos_unlocks_once_your_account));
        } else {
            ivEmergencyLocked.setVisibility(View.GONE);
            alarm.setVisibility(View.VISIBLE);
            // Skips restarting the animation when a status refresh repeats an unlocked state.
            if (!alarm.isAnimating()) alarm.playAnimation();
            sosPulseLocked = false;
            startSosPulse();
            tvEmergencyTitle.setText(R.string.emergency_title);
            tvEmergencySubtitle.setText(R.string.emergency_subtitle);
        }
    }

    private void startSosHold() {
        // No new hold can start while an SOS is waiting for a fix or being sent.
        if (sosSending) return;
        holding = true;
        holdStartTime = System.currentTimeMillis();
        progressSosHold.setVisibility(View.VISIBLE);
        setSosHoldProgress(0);
        // Pin the header height so the shorter hold copy can't collapse the card.
        lockSosCardHeight();
        tvEmergencyTitle.setText(getString(R.string.home_keep_holding));
        // The first tick runs on the next main-loop pass, not inside the touch event.
        holdHandler.post(holdTick);
    }

    private void cancelSosHold() {
        // UP or CANCEL after a hold that never started, for example while sending, does nothing.
        if (!holding) return;
        holding = false;
        holdHandler.removeCallbacks(holdTick);
        setSosHoldProgress(0);
        progressSosHold.setVisibility(View.GONE);
        resetEmergencyLabel();
    }

    // Each hold state shows different-length copy, so the card's height would
    // jump. Lock the header to its current measured height while it lasts.
    private void lockSosCardHeight() {
        // Before the first layout the height is 0, and then no lock is applied.
        if (sosHeaderRow != null && sosHeaderRow.getHeight() > 0) {
            sosHeaderRow.setMinimumHeight(sosHeaderRow.getHeight());
        }
    }

    private void resetEmergencyLabel() {
        tvEmergencyTitle.setText(R.string.emergency_title);
        tvEmergencySubtitle.setText(R.string.emergency_subtitle);
        // Release the minHeight lock so the card hugs its content again.
        if (sosHeaderRow != null) sosHeaderRow.setMinimumHeight(0);
    }

    // Sends the SOS with a fix of 50 m or better if one is at hand; otherwise
    // waits for one, up to SOS_FIX_WAIT_TIMEOUT_MS, then falls back to the best
    // fix available.
    private void sendSos() {
        if (sosSending) return;

        // Use whatever the tracker has right now if it is precise enough.
        Location best = liveLocation != null ? liveLocation.getBest() : null;
        // Accuracy is in metres. A fix without an accuracy value never counts as precise enough
        // here.
        if (best != null && best.hasAccuracy() && best.getAccuracy() <= 50f) {
            postSosWith(best);
            return;
        }

        // No fix, or not precise enough: wait for the tracker to deliver a
        // sub-50 m fix, with a timeout.
        sosSending = true;
        if (liveLocation != null) liveLocation.start();
        lockSosCardHeight();
        tvEmergencyTitle.setText(getString(R.string.home_getting_your_exact_location));
        tvEmergencySubtitle.setText(getString(R.string.home_your_sos_is_sent_in));
        sosFixWaiter = fix -> {
            // Fixes without accuracy or worse than 50 m are ignored. Only the first qualifying fix
            // or the timeout ends the wait.
            if (!fix.hasAccuracy() || fix.getAccuracy() > 50f) return;
            finishSosLocationWait();
        };
        // With no tracker, only the timeout can end the wait.
        if (liveLocation != null) liveLocation.addListener(sosFixWaiter);
        holdHandler.postDelayed(sosWaitTimeout, SOS_FIX_WAIT_TIMEOUT_MS);
    }

    private void finishSosLocationWait() {
        // Runs first so a pending timeout cannot fire after a fix already ended the wait.
        holdHandler.removeCallbacks(sosWaitTimeout);
        // The listener and the timeout can both call this; the null check lets only the first one
        // proceed.
        if (sosFixWaiter == null) return;   // already finished
        if (liveLocation != null) liveLocation.removeListener(sosFixWaiter);
        sosFixWaiter = null;
        resetEmergencyLabel();

        Location best = liveLocation != null ? liveLocation.getBest() : null;

        // Fall back to the OS's last known fix if it is at most 10 minutes old.
        if (best == null) {
            Location last = bestLastKnownLocation();
            if (last != null && CaptureLocationTracker.fixAgeMs(last)
                    <= 10 * 60 * 1000L) {
                best = last;
            }
        }

        // Stop the tracker unless this is the active instance.
        if (sActiveInstance != this && liveLocation != null) {
            liveLocation.stop();
        }

        if (best == null) {
            // Cleared so the user can hold again after the failure message.
            sosSending = false;
            showSosResult(false, getString(R.string.home_location_not_ready),
                    getString(R.string.home_we_couldn_t_get_your));
            return;
        }
        postSosWith(best);
    }

    private void postSosWith(Location fix) {
        sosLatitude = fix.getLatitude();
        sosLongitude = fix.getLongitude();
        // Null when the fix carries no accuracy value, so postSos sees "unknown" rather than 0.
        sosAccuracyM = fix.hasAccuracy() ? fix.getAccuracy() : null;
        postSos();
    }
}
