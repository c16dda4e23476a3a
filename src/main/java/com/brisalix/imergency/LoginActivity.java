/*
 * Sign-in screen that checks an email and password locally, posts them as JSON through the shared
 * ApiClient, and only when the reply carries a true success flag records that the first run is
 * over, preloads other screens and routes through a privacy-note step to the main screen. A
 * window-insets listener and configuration changes both feed applyLayoutMode, which sizes the hero
 * header and login card from screen class, orientation, font scale, keyboard state and status-bar
 * height, caching a key so repeated inset passes skip the work. A forgot-password dialog posts an
 * email the same way, and other buttons open hotlines, office mode or account creation.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private View heroPanel;
    private View heroContent;
    private View logoBadge;
    private View logoApp;
    private View heroText;
    private View loginCard;
    private TextView appName;
    private TextView appTagline;
    private View btnEmergency;

    Button loginButton,  createAccount;
    TextInputEditText emailInput, passwordInput;
    TextInputLayout tilUsername, tilPassword;
    TextView forgotPassword, tvLoginError;
    /**
     * Normal stroke colors of the username box, restored by clearUsernameRed after markUsernameRed
     * has painted every state red.
     */
    private ColorStateList usernameStroke;
    /**
     * True only between markUsernameRed and the next clearUsernameRed, so clearing does nothing
     * when the box was never turned red.
     */
    private boolean usernameRed = false;
    /**
     * Top system-bar inset in pixels from the insets listener; it is 0 until the first inset pass
     * and is added to the hero's top padding and minimum height.
     */
    private int statusBarTop = 0;
    private boolean keyboardOpen = false;
    /**
     * Signature of the last layout applyLayoutMode applied; empty means none yet, so the first
     * call always runs the full pass.
     */
    private String layoutKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        heroPanel = findViewById(R.id.heroPanel);
        heroContent = findViewById(R.id.heroContent);
        logoBadge = findViewById(R.id.logoBadge);
        logoApp = findViewById(R.id.logo_app);
        heroText = findViewById(R.id.heroText);
        loginCard = findViewById(R.id.loginCard);
        appName = findViewById(R.id.app_name);
        appTagline = findViewById(R.id.app_tagline);
        btnEmergency = findViewById(R.id.btnLoginEmergency);
        tvLoginError = findViewById(R.id.tvLoginError);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Top padding stays 0 so the hero can draw behind the status bar, which
            // applyLayoutMode pads instead. Bottom padding takes the larger of navigation bar and
            // keyboard, e.g. a 48px bar and an 800px keyboard give 800px, keeping the form above
            // both.
            v.setPadding(systemBars.left, 0, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            statusBarTop = systemBars.top;
            boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Every inset change passes through applyLayoutMode, which skips the full layout pass
            // unless the keyboard, the status-bar height or another input changed.
            keyboardOpen = open;
            applyLayoutMode();
            return insets;
        });
        // Runs once before any insets arrive, with statusBarTop 0 and the keyboard closed; the
        // first insets callback then yields a different key and lays out again with real values.
        applyLayoutMode();

        btnEmergency.setOnClickListener(v -> HotlineSheet.show(this, "Emergency hotlines",
                "Call the office that can help. Your phone app opens first; nothing dials until you press call there.",
                true));

        // FIND YOUR LOGIN BUTTON
        loginButton = findViewById(R.id.loginButton);


        // FIND YOUR FIELDS
        emailInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        tilUsername = findViewById(R.id.til_username);
        tilPassword = findViewById(R.id.til_password);
        // Loaded from the color resource, not read from the box, so it holds the normal stroke
        // whatever state the box is in.
        usernameStroke = ContextCompat.getColorStateList(this, R.color.login_input_stroke);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Typing removes a shown error at once; disabling error mode also collapses the
                // error area under the field.
                if (tilUsername.getError() != null) {
                    tilUsername.setError(null);
                    tilUsername.setErrorEnabled(false);
                }
                // The red box left by a rejected sign-in clears when the email is edited; the
                // password watcher clears only its own error, so the red lasts until the email
                // changes or a new attempt starts.
                clearUsernameRed();
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (tilPassword.getError() != null) {
                    tilPassword.setError(null);
                    tilPassword.setErrorEnabled(false);
                }
            }
        });

        // LOGIN BUTTON CLICK
        loginButton.setOnClickListener(view -> attemptLogin());

        // FIND YOUR FORGOT PASSWORD TEXT
        forgotPassword = findViewById(R.id.forgotPassword);


        forgotPassword.setOnClickListener(v -> {
            // 1. Inflate the custom layout
            android.view.View dialogView = getLayoutInflater().inflate(R.layout.activity_reset_password, null);

            AlertDialog.Builder builderReset = new AlertDialog.Builder(this);
            builderReset.setView(dialogView);

            AlertDialog alertDialog = builderReset.create();

            // Transparent window background
            if (alertDialog.getWindow() != null) {
                // Only the inflated layout's own background is drawn, not the default dialog
                // frame.
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            // 2. Link views
            AppCompatButton btnSend = dialogView.findViewById(R.id.btn_send_reset);
            AppCompatButton btnCancel = dialogView.findViewById(R.id.btn_cancel);
            // Shadows the activity's emailInput field; inside this lambda the name means the
            // dialog's field.
            EditText emailInput = dialogView.findViewById(R.id.email_input);
            TextView tvEmailError = dialogView.findViewById(R.id.tv_reset_email_error);

            // 3. Logic for Sending
            btnSend.setOnClickListener(v1 -> {
                String email = emailInput.getText().toString().trim();
                // Error styling is reset first so each tap shows only the newest problem.
                emailInput.setBackgroundResource(R.drawable.bg_phone_box_normal);
                tvEmailError.setVisibility(View.GONE);

                // Non-empty text failing the platform email pattern stops here; empty text falls
                // to the final else. Example: "ana@" gives the format message, "" gives "Please
                // enter your email".
                if (!email.isEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInput.setBackgroundResource(R.drawable.bg_phone_box_error);
                    tvEmailError.setText("Invalid email format");
                    tvEmailError.setVisibility(View.VISIBLE);
                    return;
                }

                if (!email.isEmpty()) {
                    // Blocks repeat sends while the request runs; only onError enables it again,
                    // because success closes the dialog.
                    btnSend.setEnabled(false);
                    JSONObject forgot = new JSONObject();
                    try {
                        forgot.put("email", email);
                    } catch (JSONException e) {
                        // no-op
                    }
                    // The overlay cannot be dismissed by the user, so both callbacks below close
                    // it.
                    AlertDialog sendingDialog = showSendingOverlay();
                    ApiClient.getInstance(this).post("forgot_password.php", forgot, new ApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(int httpCode, JSONObject body) {
                            // Both the overlay and the reset dialog close before the success
                            // notice, leaving the login form underneath.
                            sendingDialog.dismiss();
                            alertDialog.dismiss();
                            showFormalNotice(getString(R.string.reset_link_sent_title),
                                    getString(R.string.reset_link_sent_message));
                        }

                        @Override
                        public void onError(String message) {
                            // On failure the reset dialog stays open with the message under the
                            // field so the user can correct and resend.
                            sendingDialog.dismiss();
                            btnSend.setEnabled(true);
                            emailInput.setBackgroundResource(R.drawable.bg_phone_box_error);
                            tvEmailError.setText(message);
                            tvEmailError.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    emailInput.setBackgroundResource(R.drawable.bg_phone_box_error);
                    tvEmailError.setText("Please enter your email");
                    tvEmailError.setVisibility(View.VISIBLE);
                }
            });

            // 4. Cancel closes the dialog
            btnCancel.setOnClickListener(v2 -> alertDialog.dismiss());

            // 5. SHOW IT
            alertDialog.show();
        });

        // With an office session present, office mode is switched on and the office home opens
        // directly; otherwise the scan screen opens. This screen is not finished in either case.
        findViewById(R.id.officeModeSignIn).setOnClickListener(v -> {
            if (OfficeSession.signedIn(this)) {
                OfficeSession.setOfficeMode(this, true);
                startActivity(new Intent(this, OfficeHomeActivity.class));
            } else {
                startActivity(new Intent(this, OfficeScanActivity.class));
            }
        });

        // POINTS TO THE PART WHERE USER HAVE NO ACCOUNT
        createAccount = findViewById(R.id.createAccount);

        // CREATE THE CLICK LISTENER
        createAccount.setOnClickListener(view -> {


            Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);


            startActivity(intent);
        });
    }

    /**
     * Chooses a compact horizontal hero or a tall stacked hero, then makes the card a floating box
     * on wide screens or a bottom sheet on phones. Every dp value is multiplied by density to get
     * pixels.
     */
    private void applyLayoutMode() {
        Configuration cfg = getResources().getConfiguration();
        float density = getResources().getDisplayMetrics().density;

        int screenHeightDp = cfg.screenHeightDp;
        // A smallest width of at least 600dp marks a tablet-class screen in either orientation.
        boolean wide = cfg.smallestScreenWidthDp >= 600;
        boolean landscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean largeFont = cfg.fontScale >= 1.3f;

        // Compact hero when the keyboard is open, or on phones that are short, landscape or use a large font.
        boolean compactPhone = keyboardOpen || (!wide && (screenHeightDp < 700 || landscape || largeFont));

        // The key joins screen class, compact flag, keyboard state, dp size and status-bar pixels.
        // Example: a 411x891dp phone with a 24px bar and keyboard closed gives "pf891/411/24";
        // opening the keyboard gives "pck891/411/24", forcing a new pass.
        String key = (wide ? "t" : "p") + (compactPhone ? "c" : "f")
                + (keyboardOpen ? "k" : "") + screenHeightDp + "/" + cfg.screenWidthDp + "/" + statusBarTop;

        // Set before the cache check so the hero clears the status bar even when the rest is
        // skipped.
        heroPanel.setPadding(0, statusBarTop, 0, 0);
        if (key.equals(layoutKey)) {
            return;
        }
        layoutKey = key;

        // These casts need the hero content and text to be LinearLayouts inside a FrameLayout and
        // the card to sit in a LinearLayout; other parents in the XML throw ClassCastException
        // here.
        LinearLayout heroContentLL = (LinearLayout) heroContent;
        LinearLayout heroTextLL = (LinearLayout) heroText;
        FrameLayout.LayoutParams heroContentLp = (FrameLayout.LayoutParams) heroContent.getLayoutParams();
        ViewGroup.LayoutParams badgeLp = logoBadge.getLayoutParams();
        ViewGroup.LayoutParams logoLp = logoApp.getLayoutParams();
        LinearLayout.LayoutParams textLp = (LinearLayout.LayoutParams) heroText.getLayoutParams();
        LinearLayout.LayoutParams cardLp = (LinearLayout.LayoutParams) loginCard.getLayoutParams();

        // How far the card is pulled up over the hero, e.g. 84px at density 3; the hero reserves
        // the same space as bottom padding so its content stays visible.
        int cardOverlapPx = Math.round(28 * density);

        if (compactPhone) {
            // Horizontal: logo left, title right — vertically centered in hero
            heroContentLL.setOrientation(LinearLayout.HORIZONTAL);
            heroContentLL.setGravity(Gravity.CENTER_VERTICAL);
            heroTextLL.setGravity(Gravity.START);
            heroContentLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            // The logo is 69% of the badge: at density 3 a 52dp badge is 156px and the logo 108px;
            // with the keyboard open 44dp gives 132px and 91px.
            int badgePx = Math.round((keyboardOpen ? 44 : 52) * density);
            badgeLp.width = badgePx;
            badgeLp.height = badgePx;
            logoLp.width = Math.round(badgePx * 0.69f);
            logoLp.height = logoLp.width;

            textLp.topMargin = 0;
            textLp.leftMargin = Math.round(12 * density);
            appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, keyboardOpen ? 19f : 21f);
            appTagline.setVisibility(keyboardOpen || largeFont ? View.GONE : View.VISIBLE);

            // Example at density 3 with a 24px bar: 96dp is 288px, plus 84px overlap and 24px
            // gives a 396px minimum.
            int heroH = Math.round((keyboardOpen ? 72 : 96) * density) + cardOverlapPx + statusBarTop;
            heroPanel.setMinimumHeight(heroH);
            heroContentLL.setPadding(Math.round(20 * density), 0,
                    Math.round(20 * density), cardOverlapPx);
        } else {
            // Vertical: stacked
            heroContentLL.setOrientation(LinearLayout.VERTICAL);
            heroContentLL.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            heroTextLL.setGravity(Gravity.CENTER);
            heroContentLp.gravity = Gravity.CENTER;

            int badgePx = Math.round((wide ? 96 : 84) * density);
            badgeLp.width = badgePx;
            badgeLp.height = badgePx;
            logoLp.width = Math.round(badgePx * 0.69f);
            logoLp.height = logoLp.width;

            textLp.topMargin = Math.round(10 * density);
            textLp.leftMargin = 0;
            appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, wide ? 34f : 28f);
            appTagline.setVisibility(View.VISIBLE);

            // Takes the larger of 220dp and a share of screen height, 42% on wide screens and 33%
            // on phones. Example: a phone at density 2.75 with 800dp height gives max(605, 726) =
            // 726px, then the status bar is added.
            int heroH = Math.round(Math.max(
                    wide ? 220 * density : 220 * density,
                    cfg.screenHeightDp * density * (wide ? 0.42f : 0.33f)));
            heroPanel.setMinimumHeight(heroH + statusBarTop);

            // Wide screens reserve 180dp below the hero, the area the card covers once pulled up
            // 200dp further down.
            int bottomPad = wide ? Math.round(180 * density) : cardOverlapPx;
            heroContentLL.setPadding(Math.round(20 * density), Math.round(36 * density),
                    Math.round(20 * density), bottomPad);
        }

        if (wide) {
            int maxCardW = Math.round(440 * density);
            // Width is the screen minus 48dp, capped at 440dp, e.g. 800dp wide gives min(440, 752)
            // = 440dp.
            int cardW = Math.min(maxCardW, Math.round((cfg.screenWidthDp - 48) * density));
            cardLp.width = cardW;
            cardLp.gravity = Gravity.CENTER_HORIZONTAL;
            cardLp.weight = 0f;
            cardLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // On wide screens compact happens only with the keyboard open, so the card lifts 28dp
            // then and 200dp otherwise.
            cardLp.topMargin = -Math.round((compactPhone ? 28 : 200) * density);
            cardLp.bottomMargin = Math.round(32 * density);
            loginCard.setBackgroundResource(R.drawable.bg_login_card_float);
            loginCard.setElevation(10 * density);
            findViewById(R.id.main).setBackgroundColor(ContextCompat.getColor(this, R.color.login_bg));
        } else {
            // On phones the card fills the remaining height through weight 1 with height 0 and
            // overlaps the hero by the 28dp the hero pads at its bottom.
            cardLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cardLp.weight = 1f;
            cardLp.height = 0;
            cardLp.topMargin = -cardOverlapPx;
            cardLp.bottomMargin = 0;
            loginCard.setBackgroundResource(R.drawable.bg_login_sheet);
            loginCard.setElevation(2 * density);
        }

        // The params were changed in place; setting them back requests a new layout so the changes
        // take effect.
        heroContent.setLayoutParams(heroContentLp);
        logoBadge.setLayoutParams(badgeLp);
        logoApp.setLayoutParams(logoLp);
        heroText.setLayoutParams(textLp);
        loginCard.setLayoutParams(cardLp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the key forces a full pass even when the new configuration yields the same key.
        layoutKey = "";
        applyLayoutMode();
    }

    /**
     * Paints the username box red in every state, using the layout's error stroke color or else
     * the theme's colorError, without error text under the field; the empty state set last is the
     * fallback.
     */
    private void markUsernameRed() {
        ColorStateList err = tilUsername.getBoxStrokeErrorColor();
        int red = err != null ? err.getDefaultColor()
                : MaterialColors.getColor(tilUsername, androidx.appcompat.R.attr.colorError);
        tilUsername.setBoxStrokeColorStateList(new ColorStateList(
                new int[][]{
                        {android.R.attr.state_focused},
                        {android.R.attr.state_hovered},
                        {android.R.attr.state_enabled},
                        {}
                },
                new int[]{red, red, red, red}
        ));
        usernameRed = true;
    }

    private void clearUsernameRed() {
        if (!usernameRed) {
            return;
        }
        usernameRed = false;
        if (usernameStroke != null) {
            tilUsername.setBoxStrokeColorStateList(usernameStroke);
        }
    }

    /**
     * Email is trimmed but the password is kept as typed, so spaces count. Both fields are checked
     * before returning so both errors can show together.
     */
    private void attemptLogin() {
        String email = emailInput.getText() != null
                ? emailInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null
                ? passwordInput.getText().toString() : "";

        // Earlier errors, the red stroke and the general error text are cleared so only this
        // attempt's problems show.
        tilUsername.setError(null);
        tilPassword.setError(null);
        clearUsernameRed();
        tvLoginError.setVisibility(View.GONE);

        boolean ok = true;
        if (email.isEmpty()) {
            tilUsername.setError("Enter your email");
            ok = false;
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilUsername.setError("Invalid email format");
            ok = false;
        }
        if (password.isEmpty()) {
            tilPassword.setError("Enter your password");
            ok = false;
        }
        if (!ok) {
            return;
        }

        // Blocks double submits; each path after this point calls resetLoginButton.
        loginButton.setEnabled(false);
        loginButton.setText("Signing in…");

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            resetLoginButton();
            return;
        }

        ApiClient.getInstance(this).post("login.php", body, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject data) {
                resetLoginButton();
                // onSuccess alone does not mean signed in: only a true success field counts, and a
                // missing field counts as failure.
                if (data.optBoolean("success", false)) {
                    // CLEARS THE "FIRST TIME" STATUS
                    SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                    prefs.edit().putBoolean("isFirstTime", false).apply();
                    // Preloads take the application context so the work is not tied to this
                    // activity, which finishes right after.
                    MainActivity.preload(getApplicationContext());
                    ChatActivity.preload(getApplicationContext());
                    AnnounceActivity.preload(getApplicationContext());
                    TipsActivity.preload(getApplicationContext());
                    registerFcmToken();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // The main-screen intent goes through the privacy-note step with the resident
                    // role; finish drops the login screen from the back stack.
                    startActivity(PrivacyNoteActivity.afterSignIn(LoginActivity.this, "resident", intent));
                    finish();
                } else {
                    // The server's error text, or a default, goes under the password while the
                    // email box is only outlined red, marking the pair as rejected.
                    String msg = data.optString("error", "Incorrect email or password.");
                    tilPassword.setError(msg);
                    markUsernameRed();
                }
            }

            @Override
            public void onError(String message) {
                resetLoginButton();
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private void registerFcmToken() {
        FcmTokenHelper.checkPlayServicesAndPromptIfNeeded(this);
        FcmTokenHelper.registerIfPossible(getApplicationContext());
    }

    private void resetLoginButton() {
        loginButton.setEnabled(true);
        loginButton.setText(R.string.login_button);
    }

    /**
     * Shows a non-cancelable overlay and returns it; back presses and outside taps cannot close
     * it, so the caller must dismiss it on every outcome.
     */
    private AlertDialog showSendingOverlay() {
        View sendView = getLayoutInflater().inflate(R.layout.dialog_sending_overlay, null);
        AlertDialog.Builder sendBuilder = new AlertDialog.Builder(this);
        sendBuilder.setView(sendView);
        sendBuilder.setCancelable(false);

        AlertDialog sendingDialog = sendBuilder.create();

        if (sendingDialog.getWindow() != null) {
            sendingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        sendingDialog.show();

        return sendingDialog;
    }

    private void showFormalNotice(String title, String message) {
        NoticeDialog.show(this, NoticeDialog.Type.SUCCESS, title, message);
    }
}
