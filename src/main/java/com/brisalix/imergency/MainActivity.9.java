package com.brisalix.imergency;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen for the signed-in resident.
 */
public class MainActivity extends BaseActivity {

    // ── SOS ───────────────────────────────────────────────────────────────────
    private Double sosLatitude, sosLongitude;
    private static MainActivity sActiveInstance;
    private Float  sosAccuracyM;
    private boolean sosSending = false;
    private LiveLocation liveLocation;                // shared precise-location engine (see LiveLocation)
    private LiveLocation.Listener sosFixWaiter;
    private LocationManager locationManager;

    private MediaPlayer notifDingPlayer;
    private TaskCalls.Poller taskCallPoller;
    LottieAnimationView alarm;
    private final Handler handler = new Handler();
    private NestedScrollView scrollHomeContent;
    private int lastAppBarOffset = 0;
    private static int sHomeScrollY;
    private static int sHomeAppBarOffset;
    private static boolean sLockTaskActive;
    private static boolean sStayOpenBannerDismissed;
    private final Handler stayOpenBannerHandler = new Handler(Looper.getMainLooper());

    // ── Recent reports ───────────────────────────────────────────────────────
    private static JSONArray sAllReports;
    private static boolean sReportsLoaded;
    private static boolean sReportsLoading;
    private LinearLayout containerRecentReports;

    // ── HOLD-to-SOS ──────────────────────────────────────────────────────────
    private boolean holding = false;
    private ProgressBar progressSosHold;
    private final Handler holdHandler = new Handler(Looper.getMainLooper());

    private final Handler badgePollHandler = new Handler(Looper.getMainLooper());
    private final Runnable badgePollRunnable = new Runnable() {
        @Override public void run() {
            refreshBellBadge();
            refreshChatBadge();
            badgePollHandler.postDelayed(this, 5_000);
        }
    };
    private final java.util.List<android.animation.Animator> sosPulse =
            new java.util.ArrayList<>();
    private boolean sosPulseLocked = false;

    private void postSos() {
        if (sosLatitude == null || sosLongitude == null) {
            sosSending = false;
            showSosResult(false, getString(com.brisalix.imergency.R.string.home_location_not_ready), getString(com.brisalix.imergency.R.string.home_we_couldn_t_get_your_2));
            return;
        }
        // Every path out of postSos clears this flag again: the missing-fix return, both callbacks
        // and the JSON failure.
        sosSending = true;  // marks an SOS send as in flight

        try {
            JSONObject p = new JSONObject();
            p.put("latitude", sosLatitude);
            p.put("longitude", sosLongitude);
            if (sosAccuracyM != null) p.put("accuracy_m", Math.round(sosAccuracyM));
            ApiClient.getInstance(this).postAbsolute(
                    ApiConfig.USER_BASE_URL + "trigger_sos.php", p,
                    new ApiClient.JsonCallback() {
                        @Override public void onSuccess(int code, JSONObject d) {
                            sosSending = false;
                            // The daily-limit reply is checked before "success". It shows the
                            // hotline sheet instead of a result dialog.
                            if ("sos_daily_limit".equals(d.optString("code", ""))) {
                                JSONObject lim = d.optJSONObject("limits");
                                // If the reply has no "limits" object, the title shows 10.
                                int maxSos = (lim != null) ? lim.optInt("sos_limit", 10) : 10;
                                HotlineSheet.show(MainActivity.this,
                                        getString(com.brisalix.imergency.R.string.home_sos_limit_title, maxSos),
                                        getString(com.brisalix.imergency.R.string.home_that_s_the_daily_limit),
                                        true,
                                        getString(com.brisalix.imergency.R.string.home_to_add_details_to_an));
                                return;
                            }
                            if (d.optBoolean("success", false)) {
                                String brgy = d.optString("barangay_name", "your area");
                                String msg = getString(com.brisalix.imergency.R.string.home_sos_sent_message, brgy);
                                String outsideNote = d.optString("outside_area_note", null);
                                // optString returns the text "null" for a JSON null, so that value
                                // is treated as no note, the same as absent or empty.
                                boolean outside = outsideNote != null && !outsideNote.isEmpty() && !"null".equals(outsideNote);
                                if (outside) msg = msg + "\n\n⚠ " + outsideNote;
                                // The call poller and stay-open lock start only on devices not
                                // known to support online calls. They also need a positive sos_id.
                                // The spoken and written reminders still run when sos_id is
                                // missing.
                                if (!FcmTokenHelper.isKnownToSupportOnlineCalls(MainActivity.this.getApplicationContext())) {
                                    int sosId = d.optInt("sos_id", 0);
                                    if (sosId > 0) {
                                        IncomingCallPoller.start(MainActivity.this.getApplicationContext(), String.valueOf(sosId));
                                        activateStayOpenLock(String.valueOf(sosId));
                                    }
                                    String sosReminderEn = "S O S sent. You are required to stay online and keep this app open to receive an incoming call regarding your S O S report. Please do not close or exit the app.";
                                    String sosReminderTl = "Naipadala na ang inyong S O S. Kinakailangan pong manatiling naka-on at bukas ang app upang matanggap ang tawag tungkol sa inyong S O S na ulat. Mangyaring huwag isara o lumabas sa app.";
                                    msg = msg + "\n\nYou are required to stay online and keep this app open to receive any incoming call regarding your SOS report.";
                                    TtsHelper.speakBilingual(MainActivity.this.getApplicationContext(), sosReminderEn, sosReminderTl);
                                }

                                // An SOS sent from outside the area shows a WARNING dialog instead
                                // of SUCCESS.
                                showSosResult(true, getString(com.brisalix.imergency.R.string.home_sos_sent), msg, outside);
                            } else {
                                showSosResult(false, getString(com.brisalix.imergency.R.string.home_sos_not_sent),
                                        d.optString("error", getString(com.brisalix.imergency.R.string.home_failed_to_send_sos)));
                            }
                        }
                        @Override public void onError(String message) {
                            sosSending = false;
                            showSosResult(false, getString(com.brisalix.imergency.R.string.home_network_error), getString(com.brisalix.imergency.R.string.home_couldn_t_reach_the_server));
                        }
                    });
        } catch (JSONException e) {
            sosSending = false;
            showSosResult(false, getString(com.brisalix.imergency.R.string.home_sos_not_sent), getString(com.brisalix.imergency.R.string.home_something_went_wrong_please_try));
        }
    }
/**
 * This overload is for results with no outside-area note.
 */
private void showSosResult(boolean ok, String title, String msg) {
        showSosResult(ok, title, msg, false);
    }

    private void showSosResult(boolean ok, String title, String msg, boolean outsideBarangay) {
        NoticeDialog.show(this,
                ok ? (outsideBarangay
                        ? NoticeDialog.Type.WARNING
                        : NoticeDialog.Type.SUCCESS)
                        : NoticeDialog.Type.ERROR,
                title, msg, !ok);
    }

    private void startSosPulse() {
        // A non-empty list means the rings are already pulsing, so repeat calls are no-ops.
        if (!sosPulse.isEmpty()) return;
        int[] rings = { com.brisalix.imergency.R.id.home12SosRing1, com.brisalix.imergency.R.id.home12SosRing2, com.brisalix.imergency.R.id.home12SosRing3 };
        for (int i = 0; i < rings.length; i++) {
            View ring = findViewById(rings[i]);
            // Rings missing from the layout are skipped. The list then holds fewer sets.
            if (ring == null) continue;

            android.animation.ObjectAnimator sx = android.animation.ObjectAnimator
                    .ofFloat(ring, View.SCALE_X, 0.80f, 1.75f);
            android.animation.ObjectAnimator sy = android.animation.ObjectAnimator
                    .ofFloat(ring, View.SCALE_Y, 0.80f, 1.75f);
            android.animation.ObjectAnimator fa = android.animation.ObjectAnimator
                    .ofFloat(ring, View.ALPHA, 0.90f, 0f);
            for (android.animation.ObjectAnimator a : new android.animation.ObjectAnimator[]{sx, sy, fa}) {
                // Repeat is set on each child animator because an AnimatorSet does not repeat on
                // its own.
                a.setRepeatCount(android.animation.ValueAnimator.INFINITE);
                a.setRepeatMode(android.animation.ValueAnimator.RESTART);
            }

            android.animation.AnimatorSet set = new android.animation.AnimatorSet();
            set.playTogether(sx, sy, fa);
            set.setDuration(2400);
            // Start delays of 0, 800 and 1600 ms against a 2400 ms cycle space the three rings a
            // third of a cycle apart.
            set.setStartDelay(i * 800L);  // stagger → continuous ripple wave
            set.setInterpolator(new android.view.animation.DecelerateInterpolator());
            set.start();
            sosPulse.add(set);
        }
    }

    private void stopSosPulse() {
        for (android.animation.Animator a : sosPulse) a.cancel();
        // The list is cleared so the next startSosPulse call is not blocked by its empty-check.
        sosPulse.clear();
        int[] rings = { com.brisalix.imergency.R.id.home12SosRing1, com.brisalix.imergency.R.id.home12SosRing2, com.brisalix.imergency.R.id.home12SosRing3 };
        for (int rid : rings) {
            View ring = findViewById(rid);
            // After cancelling, rings are left invisible at alpha 0 and their natural scale, not
            // frozen mid-pulse.
            if (ring != null) { ring.setAlpha(0f); ring.setScaleX(1f); ring.setScaleY(1f); }
        }
    }


    private void refreshHomeDraftsCard() {
        View card = findViewById(com.brisalix.imergency.R.id.home_drafts_card);
        if (card == null) return;

        ReportDraftStore.markStale(this);

        java.util.List<JSONObject> drafts = ReportDraftStore.list(this);
        if (drafts.isEmpty()) { card.setVisibility(View.GONE); return; }

        // Any state other than "ready" or "analyzing", including a missing one, counts as needing
        // attention.
        int ready = 0, analyzing = 0, other = 0;
        for (JSONObject d : drafts) {
            String s = d.optString("state");
            if ("ready".equals(s)) ready++;
            else if ("analyzing".equals(s)) analyzing++;
            else other++;   // any other state
        }

        ((TextView) findViewById(com.brisalix.imergency.R.id.home_drafts_title)).setText(
                getResources().getQuantityString(
                        com.brisalix.imergency.R.plurals.home_unfinished_reports, drafts.size(), drafts.size()));

        // Only non-zero counts are listed. For example, 2 ready and 1 other gives "2 ready to send
        // · 1 need attention". There is always at least one part, because an empty list returns
        // earlier.
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (ready     > 0) parts.add(ready     + " ready to send");
        if (analyzing > 0) parts.add(analyzing + " still analyzing");
        if (other     > 0) parts.add(other     + " need attention");
        ((TextView) findViewById(com.brisalix.imergency.R.id.home_drafts_sub))
                .setText(TextUtils.join(" · ", parts));

        card.setVisibility(View.VISIBLE);
        card.setOnClickListener(v -> {
            // Open the report center, via its nav item when available.
            if (nav_report_center != null) nav_report_center.performClick();
            else startActivity(new android.content.Intent(this, ReportActivity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static pointer to the resumed home screen. onPause clears it only if it still refers to
        // this instance.
        sActiveInstance = this;
        // The poller is created once per instance, started on every resume and stopped in onPause.
        if (taskCallPoller == null) taskCallPoller = new TaskCalls.Poller(this, "user");
        taskCallPoller.start();
        if (!sosPulseLocked) startSosPulse();
        if (!alarm.isAnimating()) alarm.playAnimation();
        requestSosLocation();
        checkAllPermissionsOnOpen();
        // The runnable is posted without delay so the badges refresh at once, then every 5 s.
        // onPause removes it, so resumes don't stack loops.
        badgePollHandler.post(badgePollRunnable);
        // Re-read drafts whenever home comes back.
        refreshHomeDraftsCard();
        openNotificationsIfAsked();
        checkPendingSystemNotice();

        loadAccountStatus();

        // Re-sync the stay-open lock while the SOS call window is still running;
        // a dismissed banner is not re-shown.
        if (!sStayOpenBannerDismissed && IncomingCallPoller.getRemainingMs() > 0L) {
            // This reapplies the lock for the SOS whose call window is still open.
            activateStayOpenLock(IncomingCallPoller.getActiveSosId());
        } else if (sLockTaskActive) {
            // The SOS window ended while we were away — drop the lock.
            releaseStayOpenLock();
        }

        // Reports load once; revisits render the cached list and refresh
        // silently in the background.
        if (sReportsLoaded) {
            // The cache is static, but the views belong to this instance. No children means a new
            // instance that hasn't drawn the cached list yet.
            if (containerRecentReports.getChildCount() == 0) {
                updateFilterPillStyles();
                renderReports(sAllReports);   // cached but not yet rendered
            }
            loadRecentReports(false);
        } else if (!sReportsLoading) {
            loadRecentReports(true);          // first visit: spinner
        }
        // Restore the home scroll position if user left mid-scroll
        if (sHomeScrollY != 0 && scrollHomeContent != null) {
            // The scroll is posted so it runs after layout. Scrolling before that would be clamped
            // to zero.
            scrollHomeContent.post(() -> scrollHomeContent.scrollTo(0, sHomeScrollY));
        }
        // Restore the top app bar's offset too, clamped to its scroll range.
        if (sHomeAppBarOffset != 0) {
            final com.google.android.material.appbar.AppBarLayout abl =
                    findViewById(com.brisalix.imergency.R.id.app_bar);
            final int want = sHomeAppBarOffset;
            abl.post(() -> {
                androidx.coordinatorlayout.widget.CoordinatorLayout.Behavior<?> b =
                        ((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)
                                abl.getLayoutParams()).getBehavior();
                if (b instanceof com.google.android.material.appbar.AppBarLayout.Behavior) {
                    // App bar offsets are negative. With a saved -300 and a scroll range of 200,
                    // the offset becomes -200.
                    int r = Math.max(want, -abl.getTotalScrollRange());
                    ((com.google.android.material.appbar.AppBarLayout.Behavior) b).setTopAndBottomOffset(r);
                    updateSosMorph(r);
                }
            });
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // This comparison keeps a newer instance that has already resumed from being cleared.
        if (sActiveInstance == this) sActiveInstance = null;
        if (taskCallPoller != null) taskCallPoller.stop();
        stopSosPulse();

        if (scrollHomeContent != null) {
            sHomeScrollY = scrollHomeContent.getScrollY();
        }
        sHomeAppBarOffset = lastAppBarOffset;
        // This cancels everything queued on the general handler, not only specific runnables.
        handler.removeCallbacksAndMessages(null);
        badgePollHandler.removeCallbacks(badgePollRunnable);
        stayOpenBannerHandler.removeCallbacks(stayOpenBannerTick);

        alarm.cancelAnimation();

        holdHandler.removeCallbacks(holdTick);
        // An unfinished hold is cancelled and its progress and label are reset, so returning never
        // resumes a partial hold.
        if (holding) {
            holding = false;
            setSosHoldProgress(0);
            progressSosHold.setVisibility(View.GONE);
            resetEmergencyLabel();
        }

        // Stop the persistent listener; onResume/requestSosLocation restarts it.
        if (locationManager != null) {
            // Permission may have been revoked meanwhile. Removal failing that way is ignored.
            try { locationManager.removeUpdates(sosLocationListener); }
            catch (SecurityException ignored) {}
        }
        // LiveLocation keeps running while an SOS is still waiting for a fix.
        if (liveLocation != null && sosFixWaiter == null) liveLocation.stop();
        // Close the live-location popup — it must not float over other screens.
        if (currentLocationPopup != null && currentLocationPopup.isShowing())
            currentLocationPopup.dismiss();
        stopCurrentLocationPopupUpdates();
        if (notifDingPlayer != null) {
            notifDingPlayer.release();
            // The field is nulled after release so the released player is never reused.
            notifDingPlayer = null;
        }
    }

    private PopupWindow currentLocationPopup;
    private PopupWindow openHeaderPopup;     // which header-icon popup is open (currently only the pin popup)
    private View        openHeaderPopupAnchor;
    private View     justAutoDismissedAnchor;
    private long     justAutoDismissedAtMs;
    private final Handler locationPopupHandler = new Handler(Looper.getMainLooper());
    private Runnable locationPopupRefreshRunnable;
    private LiveLocation.Listener popupFixListener;
    private Double lastPopupLat;
    private Double lastPopupLng;
    private Double lastResolvedLat;
    private Double lastResolvedLng;

    /**
     * Show a small "Current location" popup centered below the tapped header
     * icon. The popup uses {@link PopupWindow} (focusable=false) so an
     * outside tap dismisses it.
     */
    private void showCurrentLocationPopup(View anchor) {
        // Toggle: second tap on the same pin closes the popup.
        if (openHeaderPopup != null && openHeaderPopup.isShowing()
                && openHeaderPopupAnchor == anchor) {
            openHeaderPopup.dismiss();
            return;
        }
        // Tap-to-open race guard: the popup's dismiss listener can fire before
        // the anchor's click in the same tap. Ignore the immediate reopen.
        if (anchor == justAutoDismissedAnchor
                && (System.currentTimeMillis() - justAutoDismissedAtMs) < 400) {
            // The anchor is cleared so only that one click is swallowed. A later tap opens
            // normally.
            justAutoDismissedAnchor = null;
            return;
        }
        // Only one header popup is shown at a time. Any other popup that is still open is closed
        // first.
        if (openHeaderPopup != null && openHeaderPopup.isShowing())
            openHeaderPopup.dismiss();

        View popupView = LayoutInflater.from(this)
                .inflate(com.brisalix.imergency.R.layout.popup_current_location, null);

        PopupWindow popup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Outside-tap dismisses the popup.
        popup.setOutsideTouchable(true);
        // A background drawable is set so outside touches can dismiss the popup on older Android
        // releases. It is fully transparent, so the layout draws its own chrome.
        popup.setBackgroundDrawable(new ColorDrawable(0x00000000)); // no chrome
        popup.setElevation(dp(10));
        setHeaderIconActive(anchor, true);
        popup.setOnDismissListener(() -> {
            stopCurrentLocationPopupUpdates();
            setHeaderIconActive(anchor, false);
            // The shared fields are cleared only if they still point at this popup. A newer popup
            // may already have replaced it.
            if (openHeaderPopup == popup) {
                openHeaderPopup = null;
                openHeaderPopupAnchor = null;
            }
            // This records which anchor was just dismissed and when, for the 400 ms reopen guard
            // above.
            justAutoDismissedAnchor = anchor;
            justAutoDismissedAtMs = System.currentTimeMillis();
        });

        // The fix listener and onPause check this field. It must be set before updates start.
        currentLocationPopup = popup;
        openHeaderPopup = popup;
        openHeaderPopupAnchor = anchor;
        showPopupCenteredBelowHeader(popup, anchor);
        startCurrentLocationPopupUpdates(popupView);
    }

    private void showPopupCenteredBelowHeader(PopupWindow popup, View anchor) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // The y value is a screen coordinate: the anchor's bottom edge plus 8 dp. The popup is
        // centred horizontally across the whole window, not under the icon itself.
        int y = loc[1] + anchor.getHeight() + dp(8);
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    private void setHeaderIconActive(View iconButton, boolean active) {
        iconButton.setBackgroundResource(active
                ? com.brisalix.imergency.R.drawable.bg_home_icon_button_active
                : com.brisalix.imergency.R.drawable.ui_circle_button);
    }



    private void startCurrentLocationPopupUpdates(View popupView) {
        TextView tvPermission = popupView.findViewById(com.brisalix.imergency.R.id.tv_location_popup_permission);
        View contentGroup = popupView.findViewById(com.brisalix.imergency.R.id.group_location_popup_content);

        boolean fine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // If neither fine nor coarse permission is granted, only the permission text is shown. No
        // listener or refresh timer is started for this popup.
        if (!fine && !coarse) {
            tvPermission.setVisibility(View.VISIBLE);
            contentGroup.setVisibility(View.GONE);
            return;
        }
        tvPermission.setVisibility(View.GONE);
        contentGroup.setVisibility(View.VISIBLE);

        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (liveLocation == null)
            liveLocation = new LiveLocation(this);
        liveLocation.start();  // keep the shared service warm while this popup is open
        lastResolvedLat = null;
        lastResolvedLng = null;

        Location current = liveLocation.getBest();
        if (current != null) {
            onCurrentLocationPopupFix(popupView, current);
        } else {
            // Fall back to a last-known fix no older than five minutes.
            Location fallback = bestLastKnownLocation();
            // A last-known fix is used only if it is at most 5 × 60 × 1000 = 300000 ms old. Its
            // timestamp label is then replaced with the "approximate" text.
            if (fallback != null && CaptureLocationTracker.fixAgeMs(fallback) <= 5L * 60 * 1000) {
                onCurrentLocationPopupFix(popupView, fallback);
                TextView tvUpdated = popupView.findViewById(com.brisalix.imergency.R.id.tv_location_popup_updated);
                tvUpdated.setText(getString(com.brisalix.imergency.R.string.home_approximate_getting_a_precise_location));
            }
        }

        // Replace any previous listener; new fixes update the popup while it shows.
        if (popupFixListener != null) liveLocation.removeListener(popupFixListener);
        popupFixListener = fix -> {
            // Fixes that arrive after the popup has closed are dropped.
            if (currentLocationPopup == null || !currentLocationPopup.isShowing()) {
                return;
            }
            onCurrentLocationPopupFix(popupView, fix);
        };
        liveLocation.addListener(popupFixListener);

        // Re-resolve the address and refresh the timestamp label every minute.
        locationPopupRefreshRunnable = new Runnable() {
            @Override public void run() {
                if (lastPopupLat != null && lastPopupLng != null) {
                    resolveAndRenderAddress(popupView, lastPopupLat, lastPopupLng);
                }
                updateLocationPopupTimestampLabel(popupView);
                locationPopupHandler.postDelayed(this, 60_000L);
            }
        };
        // The first refresh runs 60 s after opening, because the initial fix is already rendered
        // above. After that the runnable reschedules itself every 60 s.
        locationPopupHandler.postDelayed(locationPopupRefreshRunnable, 60_000L);
    }

    private Location bestLastKnownLocation() {
        if (locationManager == null) return null;
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // If either provider has no fix, the other is returned. Both null gives null.
            if (gps == null) return net;
            if (net == null) return gps;
            // When both providers have a fix, the newer one by fix time wins, not the more
            // accurate one.
            return gps.getTime() >= net.getTime() ? gps : net;
        } catch (SecurityException e) {
            // Permission can be revoked at any time, so this is treated as "no fix".
            return null;
        }
    }

}
