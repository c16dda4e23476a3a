/*
 * Shows the signed-in user's account screen: it fetches settings.php, binds the name, avatar,
 * account status pill, household count and app-lock state, and sends row taps to other screens. A
 * static JSONObject, shared across the process, holds the last successful response, so a new
 * instance can bind it at once before the request returns. The settingsLoadedOnce flag decides how
 * each loadSettings call behaves: a first load hides sections and shows errors, while a refresh
 * keeps content, hides failures and restores scroll. Picking an avatar copies, previews, uploads
 * and reloads. Logout gets the FCM token, posts logout, clears cookies and the cache, then opens
 * login in a fresh task.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are looked up once in onCreate, and every bind and load helper dereferences them
 * without null checks, so those helpers must only run after onCreate has set the fields.
 */
public class SettingsActivity extends AppCompatActivity {

    private ScrollView scrollSettings;
    private View progressSettings;
    private View progressAvatarUpload;
    private TextView tvError;
    private TextView tvName;
    private ImageView ivAvatar;
    private TextView tvInitials;
    private View btnEditAvatar;
    private View sectionInfo;
    private View sectionSecurity;
    private TextView tvHouseholdValue;
    private View btnMyDetails;
    private View btnHousehold;
    private View btnSecurity;
    private View btnAppLock;
    private View btnLogout;
    private View btnReportBug;
    private View btnCompatibilityCheck;
    private View btnAbout;
    private View pillAccountStatus;
    private ImageView ivAccountStatusIcon;
    private TextView tvAccountStatus;
    private TextView tvMemberSinceInline;
    private TextView tvAppLockStatus;
    private SwitchCompat switchNotificationSound;

    /**
     * The GetContent contract hands onAvatarPicked the chosen content Uri, or null when the picker
     * is dismissed.
     */
    private ActivityResultLauncher<String> pickAvatarLauncher;

    /** Process-lifetime cache so we can show data instantly on revisit. */
    private static JSONObject sCachedSettings = null;

    /** True after we've successfully bound data once for this Activity. */
    private boolean settingsLoadedOnce = false;

    /** Drop the cached settings so the next Settings open doesn't show cached data first. */
    public static void clearCache() { sCachedSettings = null; }

    /**
     * Returns the same object reference stored by loadSettings or cacheProfile, not a copy; it is
     * null until the first successful load or after clearCache.
     */
    static JSONObject cachedProfile() {
        return sCachedSettings;
    }

    /**
     * Stores the body as-is; the next Settings open binds it immediately in loadSettings, so it
     * needs the same keys bind reads (fullName, accountStatus, householdCount and so on).
     */
    static void cacheProfile(JSONObject body) {
        sCachedSettings = body;
    }

    /**
     * Runs only for configuration changes the manifest marks as handled by the activity. Instead
     * of rebinding in place, it starts a fresh instance with the same extras and finishes this
     * one, so the layout and resources are re-inflated for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without this guard, a change arriving while the activity is already closing would launch
        // a second copy.
        if (isFinishing()) return;
        Intent again = new Intent(this, SettingsActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            again.putExtras(getIntent().getExtras());
        }
        startActivity(again);
        // The fade transition is set both after startActivity and after finish, so both the
        // entering and the leaving side of the swap use it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        // setContentView must come first because applyBars and these helpers look up R.id.main and
        // the top bar in the inflated layout.
        Fit.attach(this);
        Fit.settings(this);
        applyBars(this);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        scrollSettings = findViewById(R.id.scroll_settings);
        progressSettings = findViewById(R.id.progress_settings);
        progressAvatarUpload = findViewById(R.id.progress_avatar_upload);
        tvError = findViewById(R.id.tv_settings_error);
        tvName = findViewById(R.id.tv_settings_name);
        ivAvatar = findViewById(R.id.iv_settings_avatar);
        tvInitials = findViewById(R.id.tv_settings_initials);
        btnEditAvatar = findViewById(R.id.btn_edit_avatar);
        sectionInfo = findViewById(R.id.section_settings_info);
        sectionSecurity = findViewById(R.id.section_settings_security);
        tvHouseholdValue = findViewById(R.id.tv_household_value);
        btnMyDetails = findViewById(R.id.btn_my_details);
        btnHousehold = findViewById(R.id.btn_household);
        btnSecurity = findViewById(R.id.btn_security);
        btnAppLock = findViewById(R.id.btn_app_lock);
        findViewById(R.id.btn_language).setOnClickListener(v -> AppLanguage.showPicker(this, null));
        btnLogout = findViewById(R.id.btn_logout);
        btnReportBug = findViewById(R.id.btn_report_bug);
        btnCompatibilityCheck = findViewById(R.id.btn_compatibility_check);
        btnAbout = findViewById(R.id.btn_about);
        pillAccountStatus = findViewById(R.id.pill_account_status);
        ivAccountStatusIcon = findViewById(R.id.iv_account_status_icon);
        tvAccountStatus = findViewById(R.id.tv_account_status);
        tvMemberSinceInline = findViewById(R.id.tv_member_since_inline);
        tvAppLockStatus = findViewById(R.id.tv_app_lock_status);
        switchNotificationSound = findViewById(R.id.switch_notification_sound);

        // Registration happens in onCreate because activity result launchers must be registered
        // before the activity is started.
        pickAvatarLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), this::onAvatarPicked);

        // Tapping the error text retries; since nothing has been bound yet, the retry again takes
        // the first-load path with the progress view.
        tvError.setOnClickListener(v -> loadSettings());
        btnEditAvatar.setOnClickListener(v -> pickAvatarLauncher.launch("image/*"));

        btnMyDetails.setOnClickListener(v -> startActivity(new Intent(this, MyDetailsActivity.class)));
        btnHousehold.setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));
        btnSecurity.setOnClickListener(v -> startActivity(new Intent(this, SecurityActivity.class)));
        btnAppLock.setOnClickListener(v -> startActivity(new Intent(this, AppLockSetupActivity.class)));
        btnReportBug.setOnClickListener(v -> startActivity(new Intent(this, ReportBugActivity.class)));
        // The report-bug row is passed to Features.hideRow after its click listener is attached.
        Features.hideRow(btnReportBug);
        btnCompatibilityCheck.setOnClickListener(v -> startActivity(new Intent(this, CompatibilityCheckActivity.class)));
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity below this one rather than
        // stacking a new one, and hands it the replay_tour extra; this screen then finishes.
        findViewById(R.id.btn_replay_tour).setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("replay_tour", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        });
        btnAbout.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        // A linked device turns office mode on and opens the office home; an unlinked one goes to
        // the scan screen first.
        findViewById(R.id.btn_office_mode).setOnClickListener(v -> {
            if (OfficeSession.signedIn(this)) {
                OfficeSession.setOfficeMode(this, true);
                startActivity(new Intent(this, OfficeHomeActivity.class));
            } else {
                startActivity(new Intent(this, OfficeScanActivity.class));
            }
        });

        btnLogout.setOnClickListener(v -> confirmLogout());

        // The saved value is applied before the listener is attached, so the initial setChecked
        // does not write the preference back.
        switchNotificationSound.setChecked(NotificationPrefs.isSoundEnabled(this));
        switchNotificationSound.setOnCheckedChangeListener(
                (buttonView, isChecked) -> NotificationPrefs.setSoundEnabled(this, isChecked));

        bindAppVersion();
        loadSettings();
    }

    /** Applies dark status-bar icons + adaptive top/bottom padding for an AppCompatActivity. */
    static void applyBars(AppCompatActivity activity) {
        // Light status bars make the system draw dark status-bar icons.
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        View root = activity.findViewById(R.id.main);
        View bar = activity.findViewById(R.id.settings_top_bar);
        // Read once, outside the listener, so each inset pass sets top padding to sb.top plus the
        // layout's own value instead of adding the inset again on every pass.
        int barTop = bar.getPaddingTop(); // consistent top offset under the status bar
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The root takes only the side insets; the top inset goes to the bar, and the bottom
            // inset goes to the scroll content below.
            v.setPadding(sb.left, 0, sb.right, 0);
            bar.setPadding(bar.getPaddingLeft(), sb.top + barTop,
                    bar.getPaddingRight(), bar.getPaddingBottom());
            // The second child of the root is expected to be the ScrollView; if it is not, or the
            // ScrollView is empty, no bottom inset is applied.
            View scroll = ((ViewGroup) v).getChildAt(1);
            if (scroll instanceof ScrollView && ((ScrollView) scroll).getChildCount() > 0) {
                View content = ((ScrollView) scroll).getChildAt(0);
                // Add the bottom inset once, on top of the layout's base padding.
                Object base = content.getTag(R.id.main);
                // The first pass stores the layout's bottom padding in the view tag, and later
                // passes reuse it. For example, base 16 px with a 48 px inset gives 64 px, and a
                // second pass stays at 64 rather than 112.
                int baseBottom = base instanceof Integer ? (int) base : content.getPaddingBottom();
                content.setTag(R.id.main, baseBottom);
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                        content.getPaddingRight(), sb.bottom + baseBottom);
            }
            // The insets are returned unconsumed so child views can still read them.
            return insets;
        });
    }

    private void bindAppVersion() {
        TextView tv = findViewById(R.id.tv_app_version);
        String version = "";
        // Any failure reading package info leaves the version empty, and a null or empty
        // versionName drops the space, so the label never shows "null".
        try {
            android.content.pm.PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) { }
        tv.setText("iMERGEncy" + (version == null || version.isEmpty() ? "" : " " + version)
                + " \u00b7 " + getString(R.string.settings_municipality));
    }

    /** Reflect whether the device is linked to an office in the row + hint text. */
    private void refreshOfficeRow() {
        // If either view is missing from the inflated layout, the row text is left as inflated.
        TextView title = findViewById(R.id.tv_office_mode_title);
        TextView sub = findViewById(R.id.tv_office_mode_sub);
        if (title == null || sub == null) return;
        if (OfficeSession.signedIn(this)) {
            title.setText(getString(R.string.settings_switch_to_office_mode)); // switch to Office Mode
            sub.setText(getString(R.string.settings_linked_to, OfficeSession.officeName(this))); // linked to X
        } else {
            title.setText(getString(R.string.settings_office_mode));
            sub.setText(getString(R.string.settings_scan_your_office_s_code));
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so edits made in the detail, household, app-lock
        // and language screens show up without a restart.
        super.onResume();
        ((TextView) findViewById(R.id.tv_language_value)).setText(AppLanguage.label(this));
        loadSettings();
        refreshOfficeRow();
        bindAppLockStatus();
    }

    // ─── Loading ─────────────────────────────────────────────────────────────

    private void loadSettings() {
        // Show cached data on first open
        if (!settingsLoadedOnce && sCachedSettings != null) {
            // Binding the cache here also sets the flag, so the network load below counts as a
            // refresh: no progress view, and failures stay silent.
            bind(sCachedSettings);
            settingsLoadedOnce = true;
        }

        // Both values are captured before the request so the callbacks use the state at call time,
        // not whatever it is when the response arrives.
        final boolean isRefresh = settingsLoadedOnce;
        final int scrollY = scrollSettings.getScrollY();
        if (!isRefresh) {
            // First-time load: show skeleton, hide content
            progressSettings.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            sectionInfo.setVisibility(View.GONE);
            sectionSecurity.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
            pillAccountStatus.setVisibility(View.GONE);
        }
        // Refresh: keep existing content visible; data only updates if the API
        // returns success, and the scroll position is restored afterwards.

        ApiClient.getInstance(this).get("settings.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // The progress view is hidden in every outcome, including a response that reports
                // failure.
                progressSettings.setVisibility(View.GONE);
                // A body counts as good only if "success" is true; a missing flag is treated as
                // false.
                if (!body.optBoolean("success", false)) {
                    // Refresh failures stay silent — first-load failures show the error.
                    if (!isRefresh) showError();
                    return;
                }
                settingsLoadedOnce = true;
                // The body is cached before binding, so a later instance sees the same data this
                // one shows.
                sCachedSettings = body;
                bind(body);
                if (isRefresh) {
                    // Re-apply the previous scroll position after rebinding.
                    restoreScroll(scrollY);
                }
            }

            @Override
            public void onError(String message) {
                progressSettings.setVisibility(View.GONE);
                if (!isRefresh) showError();
            }
        });
    }

    /** Re-apply the saved scroll offset after the next layout pass — no animation. */
    private void restoreScroll(int scrollY) {
        // An offset of zero or less needs no restore; post queues the scroll behind the pending
        // layout pass so it applies after the rebind.
        if (scrollY <= 0) return;
        scrollSettings.post(() -> scrollSettings.scrollTo(0, scrollY));
    }

    private void showError() {
        tvName.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Each key is read with an opt method and a default, so a missing key falls back instead of
     * throwing.
     */
    private void bind(JSONObject data) {
        String fullName = data.optString("fullName", "");
        String barangay = data.optString("barangayName", "");
        // isNull is true for both a missing key and a JSON null, so either case yields Java null
        // rather than text.
        String photoUrl = data.isNull("profilePhotoUrl") ? null : data.optString("profilePhotoUrl", null);
        String memberSince = data.isNull("memberSince") ? null : data.optString("memberSince", null);
        // A missing status defaults to "Pending", which bindAccountStatus shows with the waiting
        // pill.
        String accountStatus = data.optString("accountStatus", "Pending");
        // Assistance tags are read but not shown on this screen.
        data.optJSONArray("assistanceTags");

        // Binding can run from the cache before the request finishes, so it clears the loading and
        // error states itself.
        progressSettings.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);

        tvName.setText(fullName);
        tvName.setVisibility(View.VISIBLE);

        bindAvatar(photoUrl, fullName);
        bindAccountStatus(accountStatus, memberSince, barangay);
        bindAppLockStatus();

        // -1 marks the count as unknown and blanks the value. For example, 1 uses the singular
        // string, 3 fills the plural string with 3, and 0 shows the "none added" text.
        int householdCount = data.optInt("householdCount", -1);
        if (householdCount > 0) {
            tvHouseholdValue.setText(householdCount == 1
                    ? getString(R.string.settings_1_member)
                    : getString(R.string.settings_n_members, householdCount));
        } else if (householdCount == 0) {
            tvHouseholdValue.setText(getString(R.string.settings_none_added));
        } else {
            tvHouseholdValue.setText(""); // unknown
        }

        // These sections are hidden by the first-load path and only revealed here, after data is
        // bound.
        sectionInfo.setVisibility(View.VISIBLE);
        sectionSecurity.setVisibility(View.VISIBLE);
        btnLogout.setVisibility(View.VISIBLE);
    }

    private void bindAvatar(String photoUrl, String fullName) {
        // Glide rejects a destroyed activity, so a late callback returns here before starting a
        // load.
        if (isDestroyed()) return;
        if (photoUrl != null && !photoUrl.isEmpty()) {
            String fullUrl = resolveUrl(photoUrl);
            ivAvatar.setVisibility(View.VISIBLE);
            tvInitials.setVisibility(View.GONE);
            // onLoadFailed returns true to tell Glide the failure is handled, so nothing is set on
            // the target and the initials view replaces the image. onResourceReady returns false
            // so Glide still sets the loaded drawable itself.
            Glide.with(this)
                    .load(fullUrl)
                    .transform(new CircleCrop())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            ivAvatar.setVisibility(View.GONE);
                            tvInitials.setVisibility(View.VISIBLE);
                            tvInitials.setText(initialsOf(fullName));
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(ivAvatar);
        } else {
            ivAvatar.setVisibility(View.GONE);
            tvInitials.setVisibility(View.VISIBLE);
            tvInitials.setText(initialsOf(fullName));
        }
    }

    private void bindAccountStatus(String accountStatus, String memberSince, String barangay) {
        // Builds a subtitle from the barangay and the first four characters of memberSince, joined
        // by a middle dot. A memberSince shorter than four characters, or null, is left out.
        StringBuilder sub = new StringBuilder(barangay == null ? "" : barangay);
        if (memberSince != null && memberSince.length() >= 4) {
            if (sub.length() > 0) sub.append(" \u00b7 ");
            sub.append(getString(R.string.settings_since_year, memberSince.substring(0, 4)));
        }
        tvMemberSinceInline.setText(sub);
        // The subtitle line is hidden when both parts are empty.
        tvMemberSinceInline.setVisibility(sub.length() == 0 ? View.GONE : View.VISIBLE);

        int bgRes, iconRes, color;
        String label;
        // Unknown status strings fall through to the pending style, like "Pending" itself.
        switch (accountStatus) {
            case "Verified":
                bgRes = R.drawable.bg_settings_pill_ok;
                iconRes = R.drawable.ui_ic_check;
                // Each ARGB color is used both to tint the icon and to color the label text.
                color = 0xFF067647;
                label = getString(R.string.settings_status_verified);
                break;
            case "Suspended":
                bgRes = R.drawable.bg_settings_pill_danger;
                iconRes = R.drawable.ui_ic_info;
                color = 0xFFC0362C;
                label = getString(R.string.settings_status_suspended);
                break;
            case "Pending":
            default:
                bgRes = R.drawable.bg_settings_pill_pending;
                iconRes = R.drawable.ui_ic_clock;
                color = 0xFFB54708;
                label = getString(R.string.settings_status_waiting);
                break;
        }
        pillAccountStatus.setBackgroundResource(bgRes);
        ivAccountStatusIcon.setImageResource(iconRes);
        ivAccountStatusIcon.setColorFilter(color);
        tvAccountStatus.setText(label);
        tvAccountStatus.setTextColor(color);
        pillAccountStatus.setVisibility(View.VISIBLE);
    }

    private void bindAppLockStatus() {
        // Runs from both onResume and bind, so the row matches the stored setting after returning
        // from lock setup.
        boolean enabled = AppLockManager.isEnabled(this);
        tvAppLockStatus.setText(enabled
                ? getString(R.string.settings_on)
                : getString(R.string.report_off));
        tvAppLockStatus.setBackgroundResource(
                enabled ? R.drawable.bg_settings_on_pill : 0);
        tvAppLockStatus.setTextColor(ContextCompat.getColor(this,
                enabled ? R.color.brand_blue : R.color.ui_muted));
        int hPad = enabled ? dp(9) : 0;
        int vPad = enabled ? dp(2) : 0;
        tvAppLockStatus.setPadding(hPad, vPad, hPad, vPad);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, a density of 2.75 turns 9 dp into
        // 24.75, rounded to 25 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    // ─── Avatar upload ───────────────────────────────────────────────────────

    /**
     * Copies the picked image to the cache, shows the local file as a preview
     * and uploads it (see uploadAvatar).
     */
    private void onAvatarPicked(Uri uri) {
        // A null Uri means the picker was dismissed, so there is nothing to do.
        if (uri == null) return;
        // The timestamp gives each pick its own cache file name; the .jpg suffix is fixed whatever
        // format was picked.
        File tempFile = new File(getCacheDir(), "avatar_upload_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tempFile)) {
            // openInputStream may return null, which is routed into the same toast path as a read
            // failure.
            if (in == null) throw new IOException("Couldn't open picked image.");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.settings_couldn_t_read_that_photo), Toast.LENGTH_SHORT).show();
            return;
        }
        // The local copy is shown right away as a preview, before the server confirms the upload.
        ivAvatar.setVisibility(View.VISIBLE);
        tvInitials.setVisibility(View.GONE);
        Glide.with(this).load(tempFile).transform(new CircleCrop()).into(ivAvatar);
        uploadAvatar(tempFile);
    }

    private void uploadAvatar(File file) {
        // The edit button stays disabled while an upload is in flight, so a second pick cannot
        // start a parallel upload; both callbacks enable it again.
        progressAvatarUpload.setVisibility(View.VISIBLE);
        btnEditAvatar.setEnabled(false);

        // No extra form fields are sent; the file goes as the multipart part named "avatar".
        Map<String, String> fields = new HashMap<>();
        // Absolute URL on the user API.
        ApiClient.getInstance(this).postMultipartAbsolute(
                ApiConfig.USER_BASE_URL + "update_avatar.php",
                fields, "avatar", file, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(int httpCode, JSONObject body) {
                        progressAvatarUpload.setVisibility(View.GONE);
                        btnEditAvatar.setEnabled(true);
                        // Success, a server-reported failure and a transport error all call
                        // loadSettings. Because data is already bound, that reload is a refresh:
                        // the preview is replaced by the server state, and scroll is kept.
                        if (body.optBoolean("success", false)) {
                            Toast.makeText(SettingsActivity.this,
                                    getString(R.string.settings_profile_photo_updated),
                                    Toast.LENGTH_SHORT).show();
                            // Swap to server URL (and refresh household count)
                            loadSettings();
                        } else {
                            // The server's "error" text is shown if present; otherwise the generic
                            // failure string is used.
                            Toast.makeText(SettingsActivity.this,
                                    body.optString("error", getString(R.string.settings_couldnt_update_photo)),
                                    Toast.LENGTH_LONG).show();
                            // Drop the optimistic preview by reloading the real state
                            loadSettings();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        progressAvatarUpload.setVisibility(View.GONE);
                        btnEditAvatar.setEnabled(true);
                        Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
                        loadSettings();
                    }
                });
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private String initialsOf(String fullName) {
        StringBuilder sb = new StringBuilder();
        // Uppercases the first letter of the first two non-empty words; for example, "ana maria
        // cruz" gives "AM". A blank name yields "?".
        for (String part : fullName.trim().split("\\s+")) {
            if (!part.isEmpty()) sb.append(Character.toUpperCase(part.charAt(0)));
            if (sb.length() >= 2) break;
        }
        return sb.length() > 0 ? sb.toString() : "?";
    }

    /** Resolves a possibly-relative profilePhotoUrl against the API origin. */
    private String resolveUrl(String raw) {
        // Absolute http or https URLs are used as-is. Otherwise only the scheme and authority of
        // the API base are kept, and a leading slash is added when needed: "uploads/a.jpg" and
        // "/uploads/a.jpg" both become origin plus "/uploads/a.jpg".
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        // Take the server origin so Glide gets a fully-qualified URL.
        try {
            Uri base = Uri.parse(ApiConfig.ORIGIN + "/web/public/api/");
            String origin = base.getScheme() + "://" + base.getAuthority();
            return raw.startsWith("/") ? (origin + raw) : (origin + "/" + raw);
        } catch (Exception e) {
            // If building the origin throws, the raw value goes to Glide unchanged.
            return raw;
        }
    }

    // ─── Logout ──────────────────────────────────────────────────────────────

    private void confirmLogout() {
        // The negative button has a null listener, so Cancel only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_log_out_2))
                .setMessage(getString(R.string.settings_are_you_sure_you_want))
                .setPositiveButton(getString(R.string.settings_log_out_2), (dialog, which) -> doLogout())
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void doLogout() {
        // Token retrieval is asynchronous, so the logout request waits for it to finish; a failed
        // task or a null result sends an empty token.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        String fcmToken = "";
                        if (task.isSuccessful() && task.getResult() != null) {
                            fcmToken = task.getResult();
                        }
                        sendLogoutRequest(fcmToken);
                    });
        } catch (Exception e) {
            // If the Firebase call throws synchronously, logout still proceeds without a token.
            sendLogoutRequest("");
        }
    }

    private void sendLogoutRequest(String fcmToken) {
        JSONObject body = new JSONObject();
        // fcm_token is added only when a token was obtained, so an empty string sends an empty
        // JSON body.
        try { if (!fcmToken.isEmpty()) body.put("fcm_token", fcmToken); }
        catch (JSONException ignored) { }
        // Both callbacks call finishLogout, so the local sign-out happens whatever the server
        // answers.
        ApiClient.getInstance(this).post("logout.php", body,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject b) { finishLogout(); }
                    @Override public void onError(String message) { finishLogout(); }
                });
    }

    private void finishLogout() {
        // Clearing cookies drops the API session, and clearing the cache stops the next account
        // from seeing this profile first.
        ApiClient.getInstance(this).clearCookies();
        // The next account signed in on this phone must not see this one's profile first.
        clearCache();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen cannot
        // return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
