/*
 * Provides the shared base for the tab screens: bottom-nav wiring and highlighting, an offline
 * snackbar, a two-press exit, and a repeating account-status check. Subclasses call setupBottomNav
 * with their tab key once their layout is set. Lifecycle order drives the rest: onCreate installs
 * the back handler, onStart/onStop register and release the network callback and banner, and
 * onResume/onPause start and stop the status loop. The status loop writes AccountStatusCache,
 * which the center report button later reads to decide whether to block reporting.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;

/**
 * Chrome shared by every tab: the bottom nav, the "no internet" banner, the
 * "press back again to exit" confirmation, and the live account-status poll.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Tab containers found in setupBottomNav; they stay null until it runs, and stay null for
     * layouts without those ids.
     */
    protected LinearLayout nav_home;
    protected LinearLayout nav_chat;
    protected LinearLayout nav_announce;
    protected LinearLayout nav_tips;
    /** Center report action; unlike the other tabs it is a {@link FrameLayout}. */
    protected FrameLayout nav_report_center;

    /**
     * Icons tinted by resetNav and setNavSelected; iv_report_center is looked up by the
     * camera_report id rather than a matching name.
     */
    protected ImageView iv_home;
    protected ImageView iv_chat;
    protected ImageView iv_announce;
    protected ImageView iv_tips;
    protected ImageView iv_report_center;

    protected TextView textHome;
    protected TextView textChat;
    protected TextView textAnnounce;
    protected TextView textTips;
    protected TextView textReportCenter;

    /**
     * The connectivity manager and callback are set in startNetworkMonitor; the snackbar is
     * non-null only while an offline banner has been built and not yet dismissed.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Snackbar noInternetSnackbar;

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
     * always falls outside the 2000 ms window.
     */
    private long lastBackPressAt = 0;
    private static final long EXIT_CONFIRM_WINDOW_MS = 2000;
    private Toast exitToast;

    /** How often to re-fetch the account status while the screen is open. */
    private static final long STATUS_POLL_MS = 15000;
    /**
     * Bound to the main looper, so every poll and the request it starts begin on the UI thread.
     */
    private final android.os.Handler statusHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Reschedules itself after each check, so the loop runs until removeCallbacks ends it. On a
     * non-main screen resumed at t=0, checks run at 0, 15000, 30000 ms and so on.
     */
    private final Runnable statusPoll = new Runnable() {
        @Override public void run() {
            checkAccountStatus();
            statusHandler.postDelayed(this, STATUS_POLL_MS);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Show the periodic privacy note for residents when it is due.
        PrivacyNoteActivity.showMonthlyIfDue(this, "resident");
        // Clearing first leaves at most one pending copy of the loop, even if onResume runs again.
        statusHandler.removeCallbacks(statusPoll);
        // MainActivity waits a full interval before its first poll; every
        // other screen polls right away.
        if (this instanceof MainActivity) {
            statusHandler.postDelayed(statusPoll, STATUS_POLL_MS);
        } else {
            statusHandler.post(statusPoll);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop polling while the screen is not in the foreground.
        statusHandler.removeCallbacks(statusPoll);
    }

    /**
     * Fetches the current account status, updates the cache and calls
     * {@link #onAccountStatusChanged} when it differs from the cached status.
     */
    protected void checkAccountStatus() {
        // Each check is one request; a failed request does not stop the loop, since statusPoll
        // reposts itself anyway.
        ApiClient.getInstance(this).get("account_status.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                // A declined or removed account (code account_declined / account_removed) ends here.
                String code = body.optString("code", "");
                // Any code starting with account_ hands off to AccountEndedActivity and skips the
                // cache update below.
                if (code.startsWith("account_")) { AccountEndedActivity.show(BaseActivity.this, code); return; }
                if (!body.optBoolean("success", false)) return;
                // A missing accountStatus counts as "Active". The old value is read before
                // overwriting so a change can be spotted: cached "Pending" with a response of
                // "Active" stores "Active", then calls the hook with "Active".
                String newStatus = body.optString("accountStatus", "Active");
                String newName   = body.optString("barangayName", "");
                String oldStatus = AccountStatusCache.getStatus(BaseActivity.this);
                AccountStatusCache.set(BaseActivity.this, newStatus, newName);
                if (!newStatus.equals(oldStatus)) onAccountStatusChanged(newStatus, newName);
            }
            // Errors leave the cache untouched, so a later successful poll still compares against
            // the last known status.
            @Override public void onError(String message) { /* network blip: try again next poll */ }
        });
    }

    /**
     * Called when a status poll detects the account status has changed.
     */
    protected void onAccountStatusChanged(String newStatus, String newBarangayName) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled from creation, so the system back gesture never closes a tab directly; every
        // press goes through handleTabBackPress.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleTabBackPress();
            }
        });
    }

    /**
     * Two presses within 2000 ms exit. A press at 10000 ms shows the toast; a press at 11500 ms
     * (gap 1500) calls finishAffinity; a press at 12500 ms instead (gap 2500) shows the toast
     * again and restarts the window.
     */
    private void handleTabBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressAt < EXIT_CONFIRM_WINDOW_MS) {
            finishAffinity();
            return;
        }
        lastBackPressAt = now;
        // Cancelling the earlier toast stops slow repeated presses from queueing several toasts.
        if (exitToast != null) {
            exitToast.cancel();
        }
        exitToast = Toast.makeText(this, getString(R.string.nav_press_back_again_to_exit), Toast.LENGTH_SHORT);
        exitToast.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The monitor is tied to start/stop, so the banner is only managed while the screen is
        // visible.
        startNetworkMonitor();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopNetworkMonitor();
    }

    // ─── Network monitoring ────────────────────────────────────────────────

    private void startNetworkMonitor() {
        // If the service is unavailable, monitoring is skipped, and isConnected treats the device
        // as online.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // Every callback re-evaluates the whole state instead of trusting the event type.
        // Callbacks arrive on a ConnectivityManager thread, so the work is moved to the UI thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> safeUpdateConnectivityBanner());
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(() -> safeUpdateConnectivityBanner());
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                runOnUiThread(() -> safeUpdateConnectivityBanner());
            }
        };

        // A registration failure is ignored; the banner then reflects only the initial check
        // below.
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }

        // No callback fires while there is no default network, so the state is evaluated once here
        // to show the banner when the screen starts offline.
        updateConnectivityBanner();
    }

    /** Keeps connectivity callbacks on the UI thread without crashing if the activity is tearing down. */
    private void safeUpdateConnectivityBanner() {
        // Work posted by runOnUiThread can run after the activity has started finishing, when the
        // view tree may be gone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            updateConnectivityBanner();
        } catch (RuntimeException e) {
            Log.e("BaseActivity", "connectivity notice", e);
        }
    }

    /**
     * Dismissing and dropping the banner here means the next onStart builds a fresh one if still
     * offline.
     */
    private void stopNetworkMonitor() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        if (noInternetSnackbar != null) {
            noInternetSnackbar.dismiss();
            noInternetSnackbar = null;
        }
    }

    private boolean isConnected() {
        // With no manager to ask, this reports connected, so no banner appears.
        if (connectivityManager == null) return true;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Online means an active network whose capabilities include INTERNET; a missing network or
        // capabilities object counts as offline.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void updateConnectivityBanner() {
        if (isConnected()) {
            if (noInternetSnackbar != null) {
                noInternetSnackbar.dismiss();
                noInternetSnackbar = null;
            }
        } else {
            showNoInternetBanner();
        }
    }

    private void showNoInternetBanner() {
        // Several callbacks can fire close together while offline; this keeps a single banner
        // instead of stacking duplicates.
        if (noInternetSnackbar != null && noInternetSnackbar.isShownOrQueued()) return;

        View root = findViewById(android.R.id.content);
        if (root == null) return;

        // Indefinite duration: the banner stays until updateConnectivityBanner sees a connection
        // or stopNetworkMonitor dismisses it.
        noInternetSnackbar = Snackbar.make(
                root,
                getString(R.string.nav_no_internet),
                Snackbar.LENGTH_INDEFINITE
        );

        // Anchor directly above the bottom nav bar
        View bottomNav = findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) noInternetSnackbar.setAnchorView(bottomNav);

        // Style the Snackbar to look like a compact iMergency alert pill
        float density = getResources().getDisplayMetrics().density;
        View snackView = noInternetSnackbar.getView();

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(this, R.color.ui_ink));
        bg.setCornerRadius(16f * density);
        // The Material background tint is cleared so it does not recolor the custom rounded
        // background.
        snackView.setBackgroundTintList(null);
        snackView.setBackground(bg);
        snackView.setElevation(8f * density);

        TextView tvText = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tvText != null) {
            // The visible text is replaced with a different string resource than the one passed to
            // make.
            tvText.setText(getString(R.string.nav_no_internet_connection_some_things));
            tvText.setTextColor(0xFFFFFFFF);
            tvText.setTextSize(13f);
            tvText.setMaxLines(2);
            // Left-side offline icon
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_offline_wifi);
            if (icon != null) {
                // mutate gives this drawable its own state, so the tint does not change other uses
                // of the same icon resource.
                icon = icon.mutate();
                icon.setTint(Color.parseColor("#FDA29B")); // soft red tint
                // 18 dp icon; at density 2.0 this is 36 px square, with 20 px padding to the text.
                int size = Math.round(18f * density);
                icon.setBounds(0, 0, size, size);
                tvText.setCompoundDrawablesRelative(icon, null, null, null);
                tvText.setCompoundDrawablePadding(Math.round(10f * density));
            }
            // If the font cannot load, the default typeface stays.
            try {
                tvText.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins_medium));
            } catch (Exception ignored) {
            }
        }

        noInternetSnackbar.show();
    }

    // ─── Bottom nav wiring ─────────────────────────────────────────────────

    protected void setupBottomNav(String selectedTab) {
        // All lookups tolerate missing ids; views absent from the layout stay null.
        nav_home          = findViewById(R.id.nav_home);
        nav_chat          = findViewById(R.id.nav_chat);
        nav_announce      = findViewById(R.id.nav_announce);
        nav_tips          = findViewById(R.id.nav_tips);
        nav_report_center = findViewById(R.id.nav_report_center);

        iv_home          = findViewById(R.id.iv_home);
        iv_chat          = findViewById(R.id.iv_chat);
        iv_announce      = findViewById(R.id.iv_announce);
        iv_tips          = findViewById(R.id.iv_tips);
        iv_report_center = findViewById(R.id.camera_report);

        textHome          = findViewById(R.id.tv_home);
        textChat          = findViewById(R.id.tv_chat);
        textAnnounce      = findViewById(R.id.tv_announce);
        textTips          = findViewById(R.id.tv_tips);
        textReportCenter  = findViewById(R.id.tv_report_center);

        // Only nav_home is checked: a layout without it gets no listeners, gesture exclusion,
        // badge request or highlighting.
        if (nav_home == null) return;

        excludeBottomNavFromSystemGestures();
        refreshChatNavBadge();

        applySqueezeAnimation(nav_home);
        applySqueezeAnimation(nav_chat);
        applySqueezeAnimation(nav_announce);
        applySqueezeAnimation(nav_tips);
        applySqueezeAnimation(nav_report_center);

        // Tapping the tab already shown does nothing; the keys compared are "home", "chat",
        // "announce", "tips" and "report_center".
        nav_home.setOnClickListener(v -> {
            if (!selectedTab.equals("home")) {
                switchTab(MainActivity.class);
            }
        });

        nav_chat.setOnClickListener(v -> {
            if (!selectedTab.equals("chat")) {
                switchTab(ChatActivity.class);
            }
        });

        nav_announce.setOnClickListener(v -> {
            if (!selectedTab.equals("announce")) {
                switchTab(AnnounceActivity.class);
            }
        });

        nav_tips.setOnClickListener(v -> {
            if (!selectedTab.equals("tips")) {
                switchTab(TipsActivity.class);
            }
        });

        nav_report_center.setOnClickListener(v -> {
            // Blocked accounts see a dialog, not the report screen. Any blocked status other than
            // exactly "Suspended" gets the pending-approval title and message, with the cached
            // barangay name filled in.
            if (AccountStatusCache.isSuspended(this)) {
                // Blocked accounts get an explanation instead of the report screen.
                String status = AccountStatusCache.getStatus(this);
                String barangayName = AccountStatusCache.getBarangayName(this);
                String message;
                if ("Suspended".equals(status)) {
                    message = getString(R.string.home_dialog_suspended, barangayName);
                } else {
                    message = getString(R.string.nav_reporting_pending, barangayName);
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString("Suspended".equals(status) ? R.string.home_account_suspended : R.string.home_account_pending_approval))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok_button), null)
                        .show();
                return;
            }
            if (!selectedTab.equals("report_center")) {
                // The switch is passed as a callback to confirmUnverifiedThen, so it only happens
                // if that method runs the callback.
                AccountStatusCache.confirmUnverifiedThen(this, () -> switchTab(ReportActivity.class));
            }
        });

        // Highlighting runs last, after the listeners are set up.
        setSelectedTab(selectedTab);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and drops activities
     * above it, and the transition has no animation. MainActivity is never finished here, but
     * other tabs finish themselves, so at most one non-home tab sits above home.
     */
    private void switchTab(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        if (!(this instanceof MainActivity)) {
            finish();
        }
    }

    /**
     * Every icon, label and dot is reset before the chosen one is lit. "report" and
     * "report_center" both light the center button, which passes dot id 0 because it has no dot.
     * An unknown key leaves all tabs inactive.
     */
    protected void setSelectedTab(String tab) {
        resetNav();

        if (tab.equals("home")) {
            setNavSelected(iv_home, textHome, R.id.nav_dot_home);
        } else if (tab.equals("chat")) {
            setNavSelected(iv_chat, textChat, R.id.nav_dot_chat);
        } else if (tab.equals("report") || tab.equals("report_center")) {
            setNavSelected(iv_report_center, textReportCenter, 0);
        } else if (tab.equals("announce")) {
            setNavSelected(iv_announce, textAnnounce, R.id.nav_dot_announce);
        } else if (tab.equals("tips")) {
            setNavSelected(iv_tips, textTips, R.id.nav_dot_tips);
        }
    }

    private void resetNav() {
        int inactiveColor = ContextCompat.getColor(this, R.color.ui_nav_inactive);

        if (iv_home         != null) iv_home.setColorFilter(inactiveColor);
        if (iv_chat         != null) iv_chat.setColorFilter(inactiveColor);
        if (iv_announce     != null) iv_announce.setColorFilter(inactiveColor);
        if (iv_tips         != null) iv_tips.setColorFilter(inactiveColor);

        if (textHome     != null) textHome.setTextColor(inactiveColor);
        if (textChat     != null) textChat.setTextColor(inactiveColor);
        if (textAnnounce != null) textAnnounce.setTextColor(inactiveColor);
        if (textTips     != null) textTips.setTextColor(inactiveColor);

        // Dots become INVISIBLE, not GONE, so they keep their space and labels do not shift when
        // the selection moves.
        int[] dotIds = {R.id.nav_dot_home, R.id.nav_dot_chat, R.id.nav_dot_announce, R.id.nav_dot_tips};
        for (int id : dotIds) {
            View dot = findViewById(id);
            if (dot != null) dot.setVisibility(View.INVISIBLE);
        }
    }

    private void setNavSelected(ImageView icon, TextView text, int dotId) {
        int white = ContextCompat.getColor(this, R.color.white);

        if (icon != null) icon.setColorFilter(white);
        if (text != null) text.setTextColor(white);

        // A dotId of 0 means the tab has no dot to show.
        if (dotId != 0) {
            View dot = findViewById(dotId);
            if (dot != null) dot.setVisibility(View.VISIBLE);
        }
    }

    protected void refreshChatNavBadge() {
        // Screens whose layout has no badge view make no request at all.
        View badge = findViewById(R.id.view_chat_badge);
        if (badge == null) return;
        com.brisalix.imergency.network.ApiClient.getInstance(this).getAbsolute(
                com.brisalix.imergency.network.ApiConfig.USER_BASE_URL + "chat_unread.php",
                new com.brisalix.imergency.network.ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(int httpCode, org.json.JSONObject body) {
                        // The badge shows only when the response succeeds and unread is above 0:
                        // unread 3 shows it, unread 0 or a failed response hides it.
                        boolean show = body.optBoolean("success", false)
                                && body.optInt("unread", 0) > 0;
                        badge.setVisibility(show ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(String message) { /* leave badge as-is */ }
                });
    }

    /**
     * Excludes the bottom navigation bar from Android's system gesture zone.
     * Without this, swiping from the bottom edge of the screen can trigger the
     * system navigation instead of the touch on the nav bar itself, so the
     * whole bottom nav view is set as a gesture exclusion rect.
     * Called from setupBottomNav().
     */
    private void excludeBottomNavFromSystemGestures() {
        // The gesture exclusion API exists only on API 29 and above; older versions skip this.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return;


        final View bar = findViewById(R.id.bottom_nav_container);
        if (bar == null) return;


        // Before layout the bar measures 0, which would give an empty rect, so nothing is applied
        // until it has a real size.
        Runnable applyExclusion = () -> {
            if (bar.getWidth() == 0 || bar.getHeight() == 0) return;
            Rect r = new Rect(0, 0, bar.getWidth(), bar.getHeight());
            bar.setSystemGestureExclusionRects(java.util.Collections.singletonList(r));
        };

        // Apply once now and again whenever the bar's layout changes.
        bar.post(applyExclusion);
        // The rect is re-applied on every layout pass, keeping it matched to the bar's current
        // size. The listener is never removed.
        bar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyExclusion.run());
    }

    /** Adds a smooth "squeeze" effect to any given view. */
    private void applySqueezeAnimation(View view) {
        if (view == null) return;

        // The listener replaces the view's normal touch handling. A press shrinks the view to 85%
        // over 100 ms, and release or cancel restores it over 150 ms.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start();
                    break;

                // Both UP and CANCEL restore the scale. A click fires only on UP inside the view's
                // local bounds (0 to width, 0 to height), so dragging off the tab or a cancelled
                // gesture does not navigate.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                    // Fire the click on touch up so animation and navigation stay in sync.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && event.getX() >= 0 && event.getX() <= v.getWidth()
                            && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                        v.performClick();
                    }
                    break;
            }
            // Because every event is consumed, the view's own click detection never runs; the
            // performClick call above is the only way the click listeners get called.
            return true; // consume the event to prevent duplicate clicks.
        });
    }
}
