package com.brisalix.imergency;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.brisalix.imergency.network.ApiClient;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Static, so dismissal and lock state outlive a recreated activity within the same process.
     */
    private static boolean sStayOpenBannerDismissed;
    private static boolean sLockTaskActive;

    private LinearLayout accountStatusBanner;
    private View bannerStayOpen;
    private ImageView ivEmergencyLocked;
    private MediaPlayer notifDingPlayer;
    private ProgressBar progressSosHold;
    private NestedScrollView scrollHomeContent;
    private TextView tvEmergencyTitle, tvEmergencySubtitle;
    private TextView tvFilterPending;

    // When replaying, the tour skips the WelcomeActivity redirect.
    private boolean replayingTour = false;

    private View sosCompactWrap, sosCompactBar, sosCompactTexts;
    private LinearLayout sosCompactRow;
    private View sosCompactHalo, sosCompactCore, sosCompactGlow, sosCompactFill;
    private View sosCompactBig, sosCompactSmall, sosCompactTag;
    private TextView tvSosCompactBigTitle, tvSosCompactBigSub;
    private TextView tvSosCompactTitle, tvSosCompactSub;
    private ImageView ivSosCompactIcon;
    private boolean sosCompactShown = false;
    private int lastAppBarOffset = 0;

    /**
     * True while the SOS hold was started on the compact pinned bar. Lets
     * setSosCompactShown() cancel that hold when the bar is hidden.
     */
    private boolean sosHoldFromCompact = false;

    private boolean holding = false;

    private final Handler stayOpenBannerHandler = new Handler(Looper.getMainLooper());

    private void maybeStartCoachMarkTour() {
        List<CoachMarkOverlay.Step> steps = new ArrayList<>();
        boolean restricted = AccountStatusCache.isRestricted(this);
        boolean suspended = "Suspended".equals(AccountStatusCache.getStatus(this));

        // The account-status banner is only highlighted while it is visible.
        if (accountStatusBanner != null && accountStatusBanner.getVisibility() == View.VISIBLE) {
            steps.add(new CoachMarkOverlay.Step(accountStatusBanner,
                    getString(suspended ? R.string.home_your_account_is_on_hold : R.string.home_your_account_is_being_checked),
                    suspended ? getString(R.string.home_please_contact_your_barangay_office) : getString(R.string.home_your_barangay_checks_your_id)));
        }

        // "Emergency" card — the SOS hold action.
        View sosCard = findViewById(R.id.card_urgent);
        if (sosCard != null) {
            steps.add(new CoachMarkOverlay.Step(sosCard,
                    getString(restricted ? R.string.home_sos_once_you_are_approved : R.string.home_sos_hold_for_3_seconds),
                    restricted ? getString(R.string.home_this_card_unlocks_when_your) : getString(R.string.home_for_an_emergency_happening_to)));
        }

        // Emergency hotlines section header.
        View hotlines = findViewById(R.id.row_hotlines_header);
        if (hotlines != null) {
            steps.add(new CoachMarkOverlay.Step(hotlines,
                    getString(R.string.home_emergency_hotlines),
                    getString(R.string.home_call_the_right_office_in)));
        }

        // "My Reports" section — the filter the step points at lives inside its header row.
        if (tvFilterPending != null && tvFilterPending.getParent() instanceof View) {
            steps.add(new CoachMarkOverlay.Step((View) tvFilterPending.getParent(),
                    getString(R.string.home_your_reports),
                    getString(R.string.home_follow_each_report_pending_being)));
        }

        // Bottom nav tabs.
        if (nav_report_center != null) { steps.add(new CoachMarkOverlay.Step(nav_report_center,
                getString(R.string.home_report_an_incident),
                getString(R.string.home_take_a_photo_of_what))); }
        if (nav_chat != null) { steps.add(new CoachMarkOverlay.Step(nav_chat,
                getString(R.string.home_chat_with_the_office),
                getString(R.string.home_message_your_barangay_or_a))); }
        if (nav_announce != null) { steps.add(new CoachMarkOverlay.Step(nav_announce,
                getString(R.string.home_announcements_and_tips),
                getString(R.string.home_official_advisories_from_your_barangay))); }

        // Notifications bell in the header.
        View bell = findViewById(R.id.ic_bell);
        if (bell != null) {
            steps.add(new CoachMarkOverlay.Step(bell,
                    getString(R.string.home_notifications),
                    getString(R.string.home_updates_on_your_reports_messages)));
        }

        AppBarLayout appBar = findViewById(R.id.app_bar);
        if (appBar != null) appBar.setExpanded(true, false);
        if (scrollHomeContent != null) scrollHomeContent.scrollTo(0, 0);

        // The replay flag is captured and reset before the delayed start, so a later tour counts
        // as a first run unless the flag is set again.
        final boolean replay = replayingTour;
        replayingTour = false;
        // Give the just-expanded layout a beat to settle before measuring targets.
        View anchor = findViewById(android.R.id.content);
        anchor.postDelayed(() -> {
            // When the tour finishes on a first run (not a replay), continue to WelcomeActivity.
            CoachMarkOverlay.start(this, steps, () -> {
                // Only a first-run tour continues to WelcomeActivity. A replay just ends.
                if (!replay) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                }
            });
        }, 250);
    }

    private void bindBaleteLinks() {
        LinearLayout container = findViewById(R.id.container_balete_links);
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
            Fit.homeCards(this, (HorizontalScrollView) container.getParent(), container, false);
        }
    }

    private void addBaleteLinkCard(LinearLayout container, String name, int imageResId, String url) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The card is inflated against the container for its layout params but not attached. It is
        // added explicitly at the end.
        View card = inflater.inflate(R.layout.item_balete_link_card, container, false);

        ShapeableImageView ivThumb = card.findViewById(R.id.iv_balete_link_thumb);
        TextView tvTitle = card.findViewById(R.id.tv_balete_link_title);

        tvTitle.setText(name);

        // A 0 resource id means no thumbnail, so a tinted, padded shield icon is shown instead.
        if (imageResId != 0) {
            ivThumb.setImageResource(imageResId);
            ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivThumb.setPadding(0, 0, 0, 0);
        } else {
            ivThumb.setImageResource(R.drawable.ic_shield_outline);
            ivThumb.setImageTintList(ContextCompat.getColorStateList(this, R.color.brand_navy));
            ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int p = dp(28);
            ivThumb.setPadding(p, p, p, p);
        }

        card.setOnClickListener(v -> {
            try {
                // A link with no app to open it throws, and a toast is shown instead of crashing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.home_couldn_t_open_the_link), Toast.LENGTH_SHORT).show();
            }
        });

        Ui12.pressable(card);
        container.addView(card);
    }

    // ---------- UPPER ZONE: SOS "pinned morph" ----------
    // Once the SOS card scrolls up to its pin point under the toolbar, it is hidden and
    // a compact bar takes its place, shrinking down to 56 dp as the app bar keeps scrolling.

    private void setupAppBarColorBlend() {
        AppBarLayout appBar = findViewById(R.id.app_bar);
        MaterialCardView hero = findViewById(R.id.card_urgent);

        // Clip the compact bar to its rounded outline.
        sosCompactBar.setClipToOutline(true);

        appBar.addOnOffsetChangedListener((layout, verticalOffset) -> updateSosMorph(verticalOffset));
    }

    private void updateSosMorph(int verticalOffset) {
        lastAppBarOffset = verticalOffset;
        MaterialCardView sosCard = findViewById(R.id.card_urgent);
        int pinTop = dp(8);
        int cardHeight = sosCard.getHeight();
        // AppBarLayout reports 0 when fully expanded and negative values as it collapses, so this
        // is where the card currently sits on screen.
        int cardTop = sosCard.getTop() + verticalOffset;
        float fraction = 1.0f;
        // The card stays laid out while the compact bar stands in for it, so getTop() and
        // getHeight() keep feeding this math. A height of 0 means the card has not been measured
        // yet, and the morph is skipped.
        if (cardHeight != 0 && cardTop < pinTop) {
            int minHeight = dp(56);
            // With density 1, pinTop 8, cardHeight 200 and cardTop -40, the height is max(56, -40
            // + 200 - 8) = 152.
            int height = Math.max(minHeight, cardTop + cardHeight - pinTop);
            if (cardHeight > minHeight) {
                // Continuing that example, fraction = 1 - (152 - 56) / (200 - 56) = 1 - 96/144 ≈
                // 0.33. A card no taller than 56 dp skips this division and stays at fraction 1,
                // fully collapsed.
                fraction = 1.0f - (float) (height - minHeight) / (cardHeight - minHeight);
            }
            applySosMorph(fraction, height);
            setSosCompactShown(true);
            // Alpha 0, not GONE, hides the card but keeps its position and size measurable for the
            // next offset change.
            sosCard.setAlpha(0f);
            return;
        }
        setSosCompactShown(false);
        sosCard.setAlpha(1f);
    }

    // fraction 0 = full-size pinned bar, 1 = fully collapsed compact bar.
    private void applySosMorph(float fraction, int height) {
        // The fraction is clamped to 0..1 so the interpolations below never overshoot their dp
        // endpoints.
        float t = Math.max(0f, Math.min(1f, fraction));

        ViewGroup.MarginLayoutParams bar = (ViewGroup.MarginLayoutParams) sosCompactBar.getLayoutParams();
        int side = lerpDp(20f, 16f, t);
        // Layout params are reassigned only when a value changed, so an unchanged scroll frame
        // does not request a new layout.
        if (bar.height != height || bar.leftMargin != side) {
            bar.height = height;
            bar.leftMargin = side;
            bar.rightMargin = side;
            sosCompactBar.setLayoutParams(bar);
        }

        ViewGroup.LayoutParams halo = sosCompactHalo.getLayoutParams();
        int haloSize = lerpDp(58f, 44f, t);
        // The core is resized only together with the halo, because both sizes come from the same
        // t.
        if (halo.width != haloSize) {
            halo.width = haloSize;
            halo.height = haloSize;
            sosCompactHalo.setLayoutParams(halo);
            ViewGroup.LayoutParams core = sosCompactCore.getLayoutParams();
            core.width = lerpDp(46f, 34f, t);
            core.height = core.width;
            sosCompactCore.setLayoutParams(core);
        }

        sosCompactRow.setPadding(lerpDp(18f, 6f, t), 0, lerpDp(18f, 10f, t), 0);

        ViewGroup.MarginLayoutParams texts = (ViewGroup.MarginLayoutParams) sosCompactTexts.getLayoutParams();
        int textStart = lerpDp(14f, 12f, t);
        if (texts.getMarginStart() != textStart) {
            texts.setMarginStart(textStart);
            sosCompactTexts.setLayoutParams(texts);
        }

        // Big texts fade out early; the small texts and tag fade in over the second half.
        sosCompactGlow.setAlpha(1f - t);
        // The big texts reach 0 at t ≈ 0.45 (1 / 2.2).
        sosCompactBig.setAlpha(Math.max(0f, 1f - 2.2f * t));
        // This is 0 up to t = 0.5, 0.5 at t = 0.75 and 1 at t = 1.
        float late = Math.max(0f, (t - 0.5f) / 0.5f);
        sosCompactSmall.setAlpha(late);
        sosCompactTag.setAlpha(late);
    }

    // Interpolates between two dp values and returns the result in pixels.
    private int lerpDp(float from, float to, float fraction) {
        // Going from 20 to 16 at fraction 0.5 gives 18 dp, which is 36 px at density 2.
        return Math.round(((to - from) * fraction + from) * getResources().getDisplayMetrics().density);
    }

    private void setSosCompactShown(boolean show) {
        // This returns early when the state is unchanged, so the hold cancel and visibility change
        // run only on an actual show/hide transition.
        if (sosCompactWrap == null || show == sosCompactShown) return;
        sosCompactShown = show;
        // A hold started on the compact bar is cancelled when the bar goes away.
        if (!show && holding && sosHoldFromCompact) {
            cancelSosHold();
        }
        sosCompactWrap.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setSosHoldProgress(int pct) {
        progressSosHold.setProgress(pct);
        if (sosCompactFill != null) {
            // pct is a 0–100 percentage mapped to a 0–1 horizontal scale, so 50 fills half the
            // bar. Out-of-range values are clamped.
            sosCompactFill.setScaleX(Math.max(0f, Math.min(1f, pct / 100f)));
        }
    }

    // Mirrors the SOS card's title, subtitle and lock state onto the compact bar.
    private void syncSosCompactText() {
        if (tvSosCompactTitle == null) return;
        CharSequence title = tvEmergencyTitle.getText();
        // While the card shows its default title, the compact bar shows the hold prompt. Any other
        // state text is mirrored as is.
        boolean resting = getString(R.string.emergency_title).contentEquals(title);
        tvSosCompactBigTitle.setText(title);
        tvSosCompactBigSub.setText(tvEmergencySubtitle.getText());
        tvSosCompactTitle.setText(resting ? getString(R.string.home_hold_for_sos) : title);
        tvSosCompactSub.setText(resting
                ? getString(R.string.home_3_seconds_sends_your_location_2)
                : tvEmergencySubtitle.getText());
        boolean locked = ivEmergencyLocked != null && ivEmergencyLocked.getVisibility() == View.VISIBLE;
        ivSosCompactIcon.setImageResource(locked ? R.drawable.ui_ic_lock : R.drawable.ui_ic_siren);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for request 2001 shows the notice, whether or not the permission was granted.
        if (requestCode == 2001) {
            showCallCapabilityNoticeDelayed();
        }
    }

    private void showCallCapabilityNoticeDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> FcmTokenHelper.notifyCallCapabilityOnce(this), 400);
    }

    // Remembers the last SOS whose stay-open lock was released, across process restarts.
    private static final String STAY_OPEN_PREFS = "imergency_stay_open_state";
    private static final String KEY_RESOLVED_SOS_ID = "resolved_sos_id";

    // Resumes call polling and the stay-open lock for an SOS that is still active and
    // within the IncomingCallPoller window; a stale one is only marked resolved.
    private void resumePollingForActiveSosIfAny() {
        ApiClient.getInstance(this).get("active_sos.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int http, JSONObject json) {
                if (!json.optBoolean("active", false)) return;
                String sosId = json.optString("sosId", null);
                if (sosId == null) return;
                // elapsedSeconds is converted to ms: 90 becomes 90000. A missing value counts as
                // 0, a just-started SOS.
                long elapsedMs = json.optLong("elapsedSeconds", 0) * 1000L;
                if (!IncomingCallPoller.isWithinWindow(elapsedMs)) {
                    markStayOpenResolved(sosId);
                    return;
                }
                // The application context is passed, not the activity, so polling is not tied to
                // this screen instance.
                IncomingCallPoller.start(getApplicationContext(), sosId, elapsedMs);
                activateStayOpenLock(sosId);
            }
            // Failures are ignored: this is a best-effort recovery of in-app state.
            @Override public void onError(String message) {}
        });
    }

    /**
     * Only one resolved id is kept. Marking a new SOS overwrites the previous one.
     */
    private void markStayOpenResolved(String sosId) {
        if (sosId == null) return;
        getApplicationContext().getSharedPreferences(STAY_OPEN_PREFS, MODE_PRIVATE)
                .edit().putString(KEY_RESOLVED_SOS_ID, sosId).apply();
    }

    private boolean isStayOpenResolved(String sosId) {
        if (sosId == null) return false;
        String resolved = getApplicationContext()
                .getSharedPreferences(STAY_OPEN_PREFS, MODE_PRIVATE)
                .getString(KEY_RESOLVED_SOS_ID, null);
        // With nothing stored, the lookup returns null and no SOS counts as resolved.
        return sosId.equals(resolved);
    }

    // Shows the stay-open banner, keeps the screen on and pins the task while the SOS is active.
    private void activateStayOpenLock(String sosId) {
        // An SOS that was already resolved releases the lock instead of arming it again.
        if (isStayOpenResolved(sosId)) {
            releaseStayOpenLock();
            return;
        }

        sStayOpenBannerDismissed = false;
        if (bannerStayOpen != null) bannerStayOpen.setVisibility(View.VISIBLE);
        // Removing pending ticks first keeps a second activation from running two tick loops at
        // once.
        stayOpenBannerHandler.removeCallbacks(stayOpenBannerTick);
        stayOpenBannerHandler.post(stayOpenBannerTick);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // startLockTask() can throw; the rest of the stay-open surface works without it.
        if (!sLockTaskActive) {
            try {
                startLockTask();
                sLockTaskActive = true;
            } catch (Exception e) {
                Log.w("MainActivity", "startLockTask() failed, continuing without exit-prevention lock", e);
            }
        }
    }

    private void releaseStayOpenLock() {
        // The active id is read before stop(), and marked resolved so a later resume does not
        // re-arm the lock for it.
        markStayOpenResolved(IncomingCallPoller.getActiveSosId());
        IncomingCallPoller.stop();

        sStayOpenBannerDismissed = true;
        stayOpenBannerHandler.removeCallbacks(stayOpenBannerTick);
        if (bannerStayOpen != null) bannerStayOpen.setVisibility(View.GONE);

        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (sLockTaskActive) {
            try {
                stopLockTask();
            } catch (Exception e) {
                Log.w("MainActivity", "stopLockTask() failed", e);
            }
            // The flag is cleared even when stopLockTask() throws, so a later activation can try
            // to pin again.
            sLockTaskActive = false;
        }
    }

    private void setupSwipeToRefresh() {
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe_refresh_home);
        
        // Colors matching the app theme
        swipeRefresh.setColorSchemeColors(0xFF0D6CEB); // #0D6CEB

        swipeRefresh.setOnRefreshListener(() -> {
            // 1. Re-fetch data from servers
            loadRecentReports(false);
            loadAnnouncements(false);
            loadTips(false);
            loadHotlines(false);
            loadAccountStatus();

            // 2. Stop the spinner after a soft delay (1 second) 
            // to ensure the user sees the 'refreshing' state.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The spinner stops after a fixed second, whether or not the loads above have
                // finished.
                swipeRefresh.setRefreshing(false);
            }, 1000);
        });
    }

    private void playNotifDing() {
        if (!NotificationPrefs.isSoundEnabled(this)) return;
        try {
            // The player is created once and reused. create() can return null, and then no ding is
            // played.
            if (notifDingPlayer == null) {
                notifDingPlayer = MediaPlayer.create(this, R.raw.imergency_notification);
            }
            if (notifDingPlayer == null) return;
            // A ding that is already playing restarts from the beginning instead of overlapping.
            if (notifDingPlayer.isPlaying()) {
                notifDingPlayer.seekTo(0);
            } else {
                notifDingPlayer.start();
            }
        } catch (Exception ignored) {}
    }
}
