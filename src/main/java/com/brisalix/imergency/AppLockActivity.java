package com.brisalix.imergency;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * AppLockActivity
 * ---------------
 * The app lock screen (see AppLockManager): 4-digit PIN keypad, optional
 * biometric unlock, and a "Forgot PIN?" link to ForgotAppLockActivity.
 */
public class AppLockActivity extends AppCompatActivity {

    private static final int PIN_LENGTH = AppLockManager.PIN_LENGTH; // 4

    private final StringBuilder pinBuffer = new StringBuilder();

    private LinearLayout layoutPinDots;
    private TextView tvError;
    private View[] dots;
    private boolean biometricAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        layoutPinDots = findViewById(R.id.layout_pin_dots);
        tvError = findViewById(R.id.tv_app_lock_error);
        TextView tvForgot = findViewById(R.id.tv_app_lock_forgot);
        TextView tvUseBiometric = findViewById(R.id.tv_app_lock_use_biometric);

        // There are exactly PIN_LENGTH dot views. updateDots fills one per entered digit, so this
        // array must stay in step with PIN_LENGTH.
        dots = new View[]{
                findViewById(R.id.dot_0),
                findViewById(R.id.dot_1),
                findViewById(R.id.dot_2),
                findViewById(R.id.dot_3),
        };

        setupPinPad();

        tvForgot.setText("Forgot PIN?");
        tvForgot.setOnClickListener(v -> startActivity(new Intent(this, ForgotAppLockActivity.class)));

        // Biometric unlock is only offered if the user enabled it in
        // Settings AND the device can authenticate right now.
        biometricAvailable = AppLockManager.isBiometricEnabled(this)
                && BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;

        tvUseBiometric.setVisibility(biometricAvailable ? View.VISIBLE : View.GONE);
        tvUseBiometric.setOnClickListener(v -> showBiometricPrompt());

        if (biometricAvailable) {
            // Prompt straight away so the user doesn't have to tap the
            // "Use Biometric" button just to get the prompt to appear.
            showBiometricPrompt();
        }
    }

    private void showBiometricPrompt() {
        BiometricPrompt prompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlock();
                    }

                    // This also fires when the "Use PIN" negative button is tapped, so that path
                    // quietly returns to the keypad.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Deliberately not surfaced — the user can still fall
                        // back to PIN entry, or re-tap the biometric button to
                        // try again.
                    }
                });

        // Any class of biometric is accepted; the negative button returns
        // the user to the PIN keypad.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock iMERGEncy")
                .setSubtitle("Use your fingerprint or face instead of your PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText("Use PIN")
                .build();

        prompt.authenticate(promptInfo);
    }

    private void setupPinPad() {
        wireDigitKey(R.id.key_0, "0");
        wireDigitKey(R.id.key_1, "1");
        wireDigitKey(R.id.key_2, "2");
        wireDigitKey(R.id.key_3, "3");
        wireDigitKey(R.id.key_4, "4");
        wireDigitKey(R.id.key_5, "5");
        wireDigitKey(R.id.key_6, "6");
        wireDigitKey(R.id.key_7, "7");
        wireDigitKey(R.id.key_8, "8");
        wireDigitKey(R.id.key_9, "9");

        // Backspace on an empty buffer does nothing.
        findViewById(R.id.key_backspace).setOnClickListener(v -> {
            if (pinBuffer.length() > 0) {
                pinBuffer.deleteCharAt(pinBuffer.length() - 1);
                updateDots();
            }
        });
    }

    private void wireDigitKey(int viewId, String digit) {
        findViewById(viewId).setOnClickListener(v -> onDigitEntered(digit));
    }

    private void onDigitEntered(String digit) {
        // Once four digits are in, further taps are ignored until the buffer is cleared.
        if (pinBuffer.length() >= PIN_LENGTH) return;

        pinBuffer.append(digit);
        updateDots();

        // Verification runs only when the buffer reaches exactly PIN_LENGTH digits, that is, on
        // the fourth tap.
        if (pinBuffer.length() == PIN_LENGTH) {
            if (AppLockManager.verify(this, pinBuffer.toString())) {
                unlock();
            } else {
                showError("Incorrect PIN. Try again.");
                // A wrong PIN clears the buffer, so the next tap starts a fresh four-digit entry.
                pinBuffer.setLength(0);
                updateDots();
            }
        }
    }

    private void updateDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundResource(i < pinBuffer.length()
                    ? R.drawable.bg_pin_dot_filled
                    : R.drawable.bg_pin_dot_empty);
        }
    }

    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);

        // Small horizontal shake on the dots row itself — purely cosmetic
        // feedback for a wrong PIN, no state change tied to it.
        TranslateAnimation shake = new TranslateAnimation(0, 12, 0, 0);
        // Each pass takes 80 ms. Repeating 4 times in reverse gives 5 passes of 12 px, about 400
        // ms in all.
        shake.setDuration(80);
        shake.setRepeatCount(4);
        shake.setRepeatMode(TranslateAnimation.REVERSE);
        layoutPinDots.startAnimation(shake);
    }

    private void unlock() {
        // The session flag is set before finishing, so isUnlockedThisSession() already reports
        // true once this screen is gone.
        AppLockManager.markUnlocked();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back must not dismiss the lock screen; minimize the app instead.
        moveTaskToBack(true);
    }
}
