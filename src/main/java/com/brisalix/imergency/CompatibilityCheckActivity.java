package com.brisalix.imergency;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether the app's permission-driven features can actually work on this device, and lets the
 * user grant a missing permission in place. Each item shows an "OK", "action needed" or informational
 * verdict.
 *
 * Two entry points:
 *  - Launched with {@link #EXTRA_ONBOARDING_MODE}: a non-dismissable run-through whose Continue button
 *    enables once every non-optional, non-push-notification checklist item is no longer "action needed".
 *    Push Notifications is checked and reported alongside the rest but never blocks Continue.
 *  - Launched without the extra: a regular screen with a back arrow that simply reports current status.
 *
 * A SharedPreferences flag ("asked before") tells a permission that can still be requested in-app apart
 * from one that can only be changed in the app's Settings page.
 */
public class CompatibilityCheckActivity extends AppCompatActivity {

    public static final String EXTRA_ONBOARDING_MODE = "onboarding_mode";

    private static final int STATUS_OK = 0;
    private static final int STATUS_ACTION_NEEDED = 1;
    private static final int STATUS_INFO = 2;

    private static final String PREFS_NAME = "compatibility_check_prefs";

    private LinearLayout container;
    private View progressSummary;
    private ImageView ivSummaryIcon;
    private TextView tvSummaryTitle;
    private TextView tvSummarySubtitle;
    private Button btnOnboardingContinue;
    private TextView tvOnboardingContinueHint;
    private boolean onboardingMode;

    private final List<Row> rows = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean firstRun = true;

    private final List<Row> optionalRows = new ArrayList<>();
    private Row pushNotificationsRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility_check);

        onboardingMode = getIntent().getBooleanExtra(EXTRA_ONBOARDING_MODE, false);

        View backBtn = findViewById(R.id.btn_back);
        if (onboardingMode) {
            // Invisible rather than gone: an INVISIBLE View still reserves its layout space, so the
            // title keeps its position in both modes.
            backBtn.setVisibility(View.INVISIBLE);
            backBtn.setClickable(false);
            // The system back gesture must be a no-op here too, not just the hidden button.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Swallow back so the user can't skip the compatibility step.
                }
            });
        } else {
            backBtn.setOnClickListener(v -> finish());
        }

        container = findViewById(R.id.container_check_items);
        progressSummary = findViewById(R.id.progress_summary);
        ivSummaryIcon = findViewById(R.id.iv_summary_icon);
        tvSummaryTitle = findViewById(R.id.tv_summary_title);
        tvSummarySubtitle = findViewById(R.id.tv_summary_subtitle);

        if (onboardingMode) {
            // Reveal the bottom Continue bar and pad the scrolling content so its last row isn't
            // hidden behind the fixed bar.
            findViewById(R.id.bar_onboarding_continue).setVisibility(View.VISIBLE);
            // Padding is in pixels. For example, 88dp at density 2.0 gives 176px, enough to clear
            // the fixed Continue bar.
            findViewById(R.id.scroll_compat_check).setPadding(0, 0, 0, dp(88));

            btnOnboardingContinue = findViewById(R.id.btn_onboarding_continue);
            tvOnboardingContinueHint = findViewById(R.id.tv_onboarding_continue_hint);
            // Continue starts disabled and enables only once every row has resolved.
            setContinueEnabled(false);
            btnOnboardingContinue.setOnClickListener(v -> {
                startActivity(new android.content.Intent(CompatibilityCheckActivity.this, MainActivity.class)
                        .putExtra("show_coachmarks", true));
                // finish() removes this screen from the back stack, so backing out of MainActivity
                // doesn't return here.
                finish();
            });
        }

        buildRows();
        runChecks();
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds rather than truncates. For example, 88 × 1.5 = 132 and 88 × 2.625 = 231.
        return Math.round(value * density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from Settings may have changed any row's state.
        if (!firstRun) {
            for (Row row : rows) row.evaluateNow();
        }
    }

    // ---------------------------------------------------------------- rows

    private void buildRows() {
        // Location — either FINE or COARSE counts as granted.
        PermissionGate locationGate = new PermissionGate(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, true,
                "asked_location");
        rows.add(addRow(R.drawable.ic_location2, "Location Access",
                "Tags your reports and SOS alerts with your location.",
                cb -> cb.onResult(locationGate.evaluate("Location access is on", "Location access is off"))));
        // The gate is created before its row exists, so the row is attached afterwards. The
        // launcher callback skips re-evaluation while row is still null.
        locationGate.row = rows.get(rows.size() - 1);

        // Location Services — a device-wide switch, distinct from the app-level location permission above.
        // It cannot be turned on from inside the app, so its action opens the system Location settings.
        rows.add(addRow(R.drawable.ic_location2, "Location Turned On",
                "Your device's Location Services must also be switched on, separately from app permission.",
                cb -> cb.onResult(checkLocationServicesOn())));

        // Camera
        PermissionGate cameraGate = new PermissionGate(
                new String[]{Manifest.permission.CAMERA}, false, "asked_camera");
        rows.add(addRow(R.drawable.ic_camera, "Camera Access",
                "Lets you attach photos when submitting a report.",
                cb -> cb.onResult(cameraGate.evaluate("Camera access is on", "Camera access is off"))));
        cameraGate.row = rows.get(rows.size() - 1);

        // Microphone
        PermissionGate micGate = new PermissionGate(
                new String[]{Manifest.permission.RECORD_AUDIO}, false, "asked_microphone");
        rows.add(addRow(R.drawable.ic_mic, "Microphone Access",
                "Needed for voice calls with officials during an SOS.",
                cb -> cb.onResult(micGate.evaluate("Microphone access is on", "Microphone access is off"))));
        micGate.row = rows.get(rows.size() - 1);

        // Notifications
        PermissionGate notificationGate = Build.VERSION.SDK_INT >= 33 ? new PermissionGate(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, false, "asked_notifications") : null;
        rows.add(addRow(R.drawable.ic_notification, "Notifications",
                "Alerts you about report updates, chat messages, and calls.",
                // Below API 33 there is no runtime notification permission, so the gate is null.
                cb -> cb.onResult(checkNotifications(notificationGate))));
        // Below API 33 no gate exists, so this row has no permission request to re-evaluate.
        if (notificationGate != null) notificationGate.row = rows.get(rows.size() - 1);

        // Full-Screen Call Alerts — derived from system state, not a runtime prompt. Optional: never
        // blocks Continue.
        rows.add(addRow(R.drawable.ic_call, "Full-Screen Call Alerts (optional)",
                "Lets an incoming SOS call ring and show full-screen, even if your phone is locked.",
                cb -> cb.onResult(checkFullScreenIntent())));
        // Optional rows still appear in the list but are excluded from the summary count and from
        // the Continue rule.
        optionalRows.add(rows.get(rows.size() - 1));

        // App Lock (fingerprint/face instead of PIN) — optional: never blocks Continue.
        rows.add(addRow(R.drawable.ic_lock_outline, "App Lock (optional)",
                "Lets App Lock use your fingerprint or face instead of a PIN. You can set it up later in Settings.",
                cb -> cb.onResult(checkBiometric())));
        optionalRows.add(rows.get(rows.size() - 1));

        // Push Notifications — reported alongside the other checks, but deliberately NOT required to
        // continue onboarding: a device without working Google Play Services shouldn't be stuck here.
        rows.add(addRow(R.drawable.ic_refresh, "Push Notifications",
                "Delivers alerts and incoming calls in the background.",
                this::checkPushNotifications));
        // Kept by reference so updateContinueButtonState can exempt this row.
        pushNotificationsRow = rows.get(rows.size() - 1);
    }

    private Row addRow(int iconRes, String title, String subtitle, RowChecker checker) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_compatibility_check, container, false);
        ((ImageView) itemView.findViewById(R.id.iv_check_icon)).setImageResource(iconRes);
        ((TextView) itemView.findViewById(R.id.tv_check_title)).setText(title);
        ((TextView) itemView.findViewById(R.id.tv_check_subtitle)).setText(subtitle);
        container.addView(itemView);
        return new Row(itemView, checker);
    }

    // ---------------------------------------------------------------- run

    private void runChecks() {
        // Rows resolve one after another for a staggered reveal. With the 8 rows built here they
        // fire at 200, 420, … 1740 ms.
        long delay = 200;
        for (Row row : rows) {
            row.showChecking();
            handler.postDelayed(row::evaluateNow, delay);
            delay += 220;
        }
        // Posted one step after the last row (1960 ms for 8 rows). Until then onResume leaves the
        // staggered checks alone instead of evaluating every row at once.
        handler.postDelayed(() -> firstRun = false, delay);
    }

    private void updateSummary() {
        boolean anyPending = false;
        int needAction = 0;
        for (Row row : rows) {
            // A null status means the row's check hasn't called back yet. Any pending row keeps
            // Continue disabled and the summary in its "checking" state.
            if (row.status == null) anyPending = true;
            else if (row.status == STATUS_ACTION_NEEDED && !optionalRows.contains(row)) needAction++;
        }
        updateContinueButtonState(anyPending);
        if (anyPending) {
            progressSummary.setVisibility(View.VISIBLE);
            ivSummaryIcon.setVisibility(View.GONE);
            tvSummaryTitle.setText("Checking your device...");
            tvSummarySubtitle.setText("Looking at permissions and device features");
            return;
        }
        progressSummary.setVisibility(View.GONE);
        ivSummaryIcon.setVisibility(View.VISIBLE);
        if (needAction == 0) {
            ivSummaryIcon.setImageResource(R.drawable.ic_check_circle_outline);
            ivSummaryIcon.setColorFilter(ContextCompat.getColor(this, R.color.home_success));
            tvSummaryTitle.setText("You're all set!");
            tvSummarySubtitle.setText("Every feature this app uses is ready to go.");
        } else {
            ivSummaryIcon.setImageResource(R.drawable.ic_info_outline);
            ivSummaryIcon.setColorFilter(ContextCompat.getColor(this, R.color.pending));
            tvSummaryTitle.setText(needAction == 1 ? "1 item needs your attention"
                    : needAction + " items need your attention");
            tvSummarySubtitle.setText(
                    "Turning these on helps make sure alerts and SOS calls "
                            + "actually reach you.");
        }
    }

    /** No-op outside onboarding mode (there's no continue button to enable in a plain re-check screen). */
    private void updateContinueButtonState(boolean anyStillChecking) {
        if (btnOnboardingContinue == null) return;
        if (anyStillChecking) {
            setContinueEnabled(false);
            return;
        }
        boolean nonOptionalActionNeeded = false;
        for (Row row : rows) {
            // Rows are skipped by identity. Push and optional rows can show "action needed"
            // without blocking onboarding.
            if (row == pushNotificationsRow || optionalRows.contains(row)) continue;
            // status is an Integer. The null check stops unboxing from throwing while comparing
            // with the int constant.
            if (row.status != null && row.status == STATUS_ACTION_NEEDED) {
                nonOptionalActionNeeded = true;
                break;
            }
        }
        setContinueEnabled(!nonOptionalActionNeeded);
    }

    private void setContinueEnabled(boolean enabled) {
        btnOnboardingContinue.setEnabled(enabled);
        btnOnboardingContinue.setBackgroundResource(
                enabled ? R.drawable.btn_primary_modern : R.drawable.btn_solid_disabled_light);
        btnOnboardingContinue.setTextColor(ContextCompat.getColor(this,
                enabled ? R.color.white : R.color.home_text_secondary));
        if (tvOnboardingContinueHint != null) {
            tvOnboardingContinueHint.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------- permission gating

    /**
     * The device-wide Location Services toggle — separate from the app-level
     * ACCESS_FINE_LOCATION/COARSE_LOCATION grant above, which can be granted while this switch is off.
     * No permission dialog handles this one; the only fix is the system Location settings screen.
     */
    private CheckResult checkLocationServicesOn() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null manager is treated as Location Services being off.
        boolean on = lm != null && LocationManagerCompat.isLocationEnabled(lm);
        return on
                ? CheckResult.ok("Location Services is on")
                : CheckResult.actionNeeded("Location Services is off", "Open Settings",
                () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    private CheckResult checkNotifications(PermissionGate gate) {
        // An enabled state wins outright. This covers pre-33 devices, and on 33+ a granted
        // permission with the app's notifications switched on.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return CheckResult.ok("Notifications are on");
        }
        // With no gate, or with the permission already granted, a runtime request can't change
        // anything. Only the app's notification settings can turn notifications back on.
        if (gate == null || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // No runtime permission to request (or it's already granted), but notifications are still
            // off for this app: only the system notification settings can fix that.
            return CheckResult.actionNeeded("Notifications are off", "Open Settings", () -> {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            });
        }
        // Reached only on API 33+ while POST_NOTIFICATIONS is not granted.
        return gate.evaluate("Notifications are on", "Notifications are off");
    }

    /**
     * Full-screen call alerts: on Android 14+ (API 34) the app may not be allowed to use full-screen
     * intents, in which case the row links to the system screen where the user can allow it. Older
     * versions don't need this.
     */
    private CheckResult checkFullScreenIntent() {
        // canUseFullScreenIntent and the matching settings action exist only from API 34, so this
        // check must come first.
        if (Build.VERSION.SDK_INT < 34) {
            return CheckResult.info("Not needed on this Android version");
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        boolean allowed = nm != null && nm.canUseFullScreenIntent();
        return allowed
                ? CheckResult.ok("Full-screen call alerts are on")
                : CheckResult.actionNeeded("Optional: full-screen call alerts are off", "Set up now",
                () -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    // The package URI opens the full-screen setting for this app specifically.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                });
    }

    /** Optional — never blocks Continue. */
    private CheckResult checkBiometric() {
        int canAuth = BiometricManager.from(this)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (canAuth == BiometricManager.BIOMETRIC_SUCCESS) {
            return CheckResult.ok("Fingerprint/face unlock is ready");
        }
        if (canAuth == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            // The biometric enroll screen only exists on API 30+; older versions land on the generic
            // Security settings instead.
            return CheckResult.actionNeeded("Optional: no fingerprint or face is set up yet", "Set up now",
                    () -> {
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= 30) {
                            intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                    BiometricManager.Authenticators.BIOMETRIC_WEAK);
                        } else {
                            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        }
                        startActivity(intent);
                    });
        }
        // Any other result: nothing the user can do about it by tapping a button, so this reads as
        // plain information, not a failed check.
        return CheckResult.info("Not available on this device");
    }

    private void checkPushNotifications(ResultCallback callback) {
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int playServices = api.isGooglePlayServicesAvailable(this);
            // A failure Play Services can't resolve for the user is reported as information, not
            // "action needed". No button is offered.
            if (playServices != ConnectionResult.SUCCESS && !api.isUserResolvableError(playServices)) {
                callback.onResult(CheckResult.info(
                        "Push notifications aren't available on this device. Keep the app open during an SOS so you can still receive the call."));
                return;
            }
            if (playServices != ConnectionResult.SUCCESS) {
                callback.onResult(CheckResult.actionNeeded(
                        "Google Play Services needs attention. Keep the app open during an SOS so you can still receive the call.",
                        "Fix", () -> {
                            // The prompt may be a dialog or a Play Store page, so the outcome
                            // isn't known when this returns.
                            FcmTokenHelper.checkPlayServicesAndPromptIfNeeded(this);
                            // Re-verify shortly after rather than implying the fix already resolved it.
                            handler.postDelayed(() -> checkPushNotifications(callback), 1500);
                        }));
                return;
            }
        } catch (Exception ignored) {
            callback.onResult(CheckResult.info(
                    "Couldn't check push notification support. Keep the app open during an SOS so you can still receive the call."));
            return;
        }

        // The helper's callback is marshalled to the UI thread before touching views. These
        // branches match message text produced by FcmTokenHelper. If those strings change there,
        // results fall into the final "not available" branch.
        FcmTokenHelper.registerIfPossible(getApplicationContext(), message -> runOnUiThread(() -> {
            if ("FCM token registered OK".equals(message)
                    || message.startsWith("register_fcm_token.php failed")) {
                // A server-side registration failure still means a token was obtained on this device,
                // which is what this row measures.
                callback.onResult(CheckResult.ok("Push notifications are working"));
            } else if (message.startsWith("getToken() failed")) {
                callback.onResult(CheckResult.actionNeeded(
                        "Push notifications aren't working on this device. Keep the app open during an SOS so you can still receive the call.",
                        "Recheck", () -> checkPushNotifications(callback)));
            } else {
                // Some other reason it can't be checked here — not something a user tapping a button can fix.
                callback.onResult(CheckResult.info(
                        "Push notifications aren't available in this build. Keep the app open during an SOS so you can still receive the call."));
            }
        }));
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- row + check plumbing

    private interface ResultCallback {
        void onResult(CheckResult result);
    }

    private interface RowChecker {
        void check(ResultCallback callback);
    }

    private static class CheckResult {
        final int status;
        final String label;
        final String actionLabel;
        final Runnable action;

        private CheckResult(int status, String label, String actionLabel, Runnable action) {
            this.status = status;
            this.label = label;
            this.actionLabel = actionLabel;
            this.action = action;
        }

        static CheckResult ok(String label) {
            return new CheckResult(STATUS_OK, label, null, null);
        }

        static CheckResult actionNeeded(String label, String actionLabel, Runnable action) {
            return new CheckResult(STATUS_ACTION_NEEDED, label, actionLabel, action);
        }

        static CheckResult info(String label) {
            return new CheckResult(STATUS_INFO, label, null, null);
        }
    }

    /** Encapsulates requesting, re-prompting, and deep-linking to app Settings for one or more permissions. */
    private class PermissionGate {
        final String[] permissions;
        final boolean anyGrantedCounts;
        final String askedPrefsKey;
        final ActivityResultLauncher<String[]> launcher;
        Row row;
        boolean offerFixNext = true;

        PermissionGate(String[] permissions, boolean anyGrantedCounts, String askedPrefsKey) {
            this.permissions = permissions;
            this.anyGrantedCounts = anyGrantedCounts;
            this.askedPrefsKey = askedPrefsKey;
            // registerForActivityResult may only be called before the activity reaches STARTED.
            // Gates are built from buildRows() inside onCreate, so creating a PermissionGate
            // later, from onResume or a click handler, would throw IllegalStateException.
            this.launcher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Any answer, including a denial, switches this gate's next evaluation from "Fix"
                // to "Recheck". Tapping "Recheck" restores "Fix".
                offerFixNext = false;
                if (row != null) {
                    row.evaluateNow();
                    updateSummary();
                }
            });
        }

        boolean isGranted() {
            boolean anyGranted = false;
            boolean allGranted = true;
            for (String p : permissions) {
                boolean granted = ContextCompat.checkSelfPermission(CompatibilityCheckActivity.this, p)
                        == PackageManager.PERMISSION_GRANTED;
                if (granted) anyGranted = true; else allGranted = false;
            }
            // For location, coarse-only (or fine-only) counts as granted. Single-permission gates
            // need their one permission.
            return anyGrantedCounts ? anyGranted : allGranted;
        }

        /**
         * True if the permissions were never requested from this screen, or if the system would still
         * show a rationale for any of them; otherwise a request can no longer be shown in-app.
         */
        boolean canStillAskInApp() {
            // shouldShowRequestPermissionRationale is also false for a permission that was never
            // requested, so this flag tells "never asked" apart from "denied for good". Without
            // it, a fresh install would be sent straight to app Settings.
            if (!prefs().getBoolean(askedPrefsKey, false)) return true;
            for (String p : permissions) {
                // Any permission in the group that can still show a rationale means the system
                // dialog will still appear.
                if (ActivityCompat.shouldShowRequestPermissionRationale(CompatibilityCheckActivity.this, p)) {
                    return true;
                }
            }
            return false;
        }

        CheckResult evaluate(String okLabel, String deniedLabel) {
            if (isGranted()) return CheckResult.ok(okLabel);
            // Settings is checked before the Fix/Recheck flag, so a gate that can no longer ask
            // in-app always links to app Settings.
            if (!canStillAskInApp()) {
                return CheckResult.actionNeeded(deniedLabel, "Open Settings", CompatibilityCheckActivity.this::openAppSettings);
            }
            if (offerFixNext) {
                return CheckResult.actionNeeded(deniedLabel, "Fix", () -> {
                    // The flag is written before the request is launched, so it is already set
                    // when the result callback re-evaluates the row. From then on the rationale
                    // check decides between "Fix" and "Open Settings".
                    prefs().edit().putBoolean(askedPrefsKey, true).apply();
                    launcher.launch(permissions);
                });
            }
            // After a request was answered without a grant: re-check, which offers "Fix" again.
            return CheckResult.actionNeeded(deniedLabel, "Recheck", () -> {
                offerFixNext = true;
                // row is always set here. evaluate() first runs from the runnables runChecks()
                // posts, and buildRows() has assigned every gate's row before those run.
                row.evaluateNow();
                updateSummary();
            });
        }
    }

    /** One checklist row: a title/subtitle plus a "checking..." spinner that later becomes this row's readout, optionally with a tappable action button. */
    private class Row {
        final RowChecker checker;
        /**
         * Reset to null by showChecking(). Only apply() sets a real status.
         */
        Integer status; // null until resolved
        private final ProgressBar progress;
        private final ImageView ivStatus;
        private final TextView tvStatusLabel;
        private final Button btnAction;

        Row(View itemView, RowChecker checker) {
            this.progress = itemView.findViewById(R.id.progress_checking);
            this.ivStatus = itemView.findViewById(R.id.iv_check_status);
            this.tvStatusLabel = itemView.findViewById(R.id.tv_check_status_label);
            this.btnAction = itemView.findViewById(R.id.btn_check_action);
            this.checker = checker;
        }

        void showChecking() {
            status = null;
            progress.setVisibility(View.VISIBLE);
            ivStatus.setVisibility(View.GONE);
            tvStatusLabel.setVisibility(View.GONE);
            btnAction.setVisibility(View.GONE);
        }

        void evaluateNow() {
            // Gate-based checkers call back synchronously. The push checker calls back later,
            // possibly more than once through its Fix and Recheck actions.
            checker.check(this::apply);
        }

        private void apply(CheckResult result) {
            status = result.status;
            progress.setVisibility(View.GONE);

            int iconRes;
            int color;
            switch (result.status) {
                case STATUS_OK:
                    iconRes = R.drawable.ic_check_circle_outline;
                    color = ContextCompat.getColor(CompatibilityCheckActivity.this, R.color.home_success);
                    break;
                case STATUS_ACTION_NEEDED:
                    iconRes = R.drawable.ic_info_outline;
                    color = ContextCompat.getColor(CompatibilityCheckActivity.this, R.color.pending);
                    break;
                case STATUS_INFO:
                // Any unknown status is styled as information.
                default:
                    iconRes = R.drawable.ic_info_outline;
                    color = ContextCompat.getColor(CompatibilityCheckActivity.this, R.color.home_text_secondary);
                    break;
            }
            ivStatus.setImageResource(iconRes);
            ivStatus.setColorFilter(color);
            ivStatus.setVisibility(View.VISIBLE);
            // Pop the status icon in with a small bounce instead of snapping it in.
            ivStatus.setScaleX(0.4f);
            ivStatus.setScaleY(0.4f);
            ivStatus.setAlpha(0f);
            ivStatus.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(280).setInterpolator(new OvershootInterpolator(2.2f)).start();

            tvStatusLabel.setText(result.label);
            tvStatusLabel.setTextColor(color);
            tvStatusLabel.setVisibility(View.VISIBLE);

            // A button appears only when both a label and an action are present. ok() and info()
            // results never carry either.
            if (result.actionLabel != null && result.action != null) {
                btnAction.setText(result.actionLabel);
                btnAction.setOnClickListener(v -> result.action.run());
                btnAction.setVisibility(View.VISIBLE);
            } else {
                btnAction.setVisibility(View.GONE);
            }

            // Every resolved row refreshes the summary and the Continue state, so they reflect the
            // latest row even while others are still pending.
            updateSummary();
        }
    }
}
