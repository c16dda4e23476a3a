/*
 * Runs the App Lock settings screen: a main switch that mirrors the stored lock state, and a
 * wizard that moves through creating a PIN, confirming it, picking a security question, optionally
 * turning on biometrics, and a success step. The wizard's position is held only in which step
 * layout is visible, and handleBack reads those visibilities to decide where Back goes. The PIN
 * from the first pad waits in pendingPin until the question is saved; only then is it stored
 * through AppLockManager, and the question and answer are posted to the server. The outcome of
 * that request travels in pendingWarningMessage to the biometric and success steps. The two
 * suppress flags let code set switches without running their listeners.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.widget.CelebrationAnimator;
import com.brisalix.imergency.widget.PinPadView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLockSetupActivity extends AppCompatActivity {

    private Switch switchAppLock;
    private LinearLayout layoutAlreadyOn;
    private LinearLayout layoutSetupWizard;
    private LinearLayout stepCreatePin;
    private LinearLayout stepConfirmPin;
    private LinearLayout stepSecurityQuestion;
    private LinearLayout stepEnableBiometric;
    private LinearLayout stepSuccess;
    private Switch switchBiometric;
    private TextView tvBiometricSub;
    private TextView tvSetupError;
    private TextView tvCreatePinError;
    private TextView tvConfirmPinError;
    private Button btnChangeLock;
    private Button btnSave;
    private Button btnSuccessDone;
    private TextInputEditText etCustomQuestion;
    private TextInputEditText etAnswer;
    private TextInputLayout tilCustomQuestion;
    private RadioGroup radioGroupQuestion;
    private PinPadView pinPadCreate;
    private PinPadView pinPadConfirm;
    private ImageView ivSuccessIcon;

    /**
     * Held between the create and confirm pads, and passed to AppLockManager.setLock once the
     * security question is saved; startWizard clears it to null.
     */
    private String pendingPin;
    /**
     * Null when the server accepted the security question, otherwise the text shown as a toast on
     * the success step, whether it is reached by enabling or by skipping biometrics.
     */
    private String pendingWarningMessage;
    /**
     * Set true around programmatic setChecked calls so onToggleChanged returns early instead of
     * treating the change as a user action, which would restart the wizard or open the turn-off
     * dialog.
     */
    private boolean suppressToggleListener = false;
    private boolean suppressBiometricListener = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_lock_setup);
        // The bottom padding takes the larger of the navigation bar and the keyboard inset, so the
        // question fields stay above the keyboard when it opens. For example, a 48px bar with a
        // 900px keyboard gives 900px of padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> handleBack());

        switchAppLock = findViewById(R.id.switch_app_lock);
        layoutAlreadyOn = findViewById(R.id.layout_already_on);
        layoutSetupWizard = findViewById(R.id.layout_setup_wizard);
        stepCreatePin = findViewById(R.id.step_create_pin);
        stepConfirmPin = findViewById(R.id.step_confirm_pin);
        stepSecurityQuestion = findViewById(R.id.step_security_question);
        stepEnableBiometric = findViewById(R.id.step_enable_biometric);
        stepSuccess = findViewById(R.id.step_success);
        switchBiometric = findViewById(R.id.switch_biometric);
        tvBiometricSub = findViewById(R.id.tv_biometric_sub);
        tvSetupError = findViewById(R.id.tv_setup_error);
        tvCreatePinError = findViewById(R.id.tv_create_pin_error);
        tvConfirmPinError = findViewById(R.id.tv_confirm_pin_error);
        btnChangeLock = findViewById(R.id.btn_change_lock);
        btnSave = findViewById(R.id.btn_save_app_lock);
        btnSuccessDone = findViewById(R.id.btn_success_done);
        etCustomQuestion = findViewById(R.id.et_custom_question);
        etAnswer = findViewById(R.id.et_question_answer);
        NestedScrollView scrollRoot = findViewById(R.id.main);
        // The scroll is posted so it runs after the view has settled into its focused state, then
        // scrolls to the field's bottom edge so the whole input shows.
        View.OnFocusChangeListener scrollIntoView = (fv, hasFocus) -> {
            if (hasFocus) {
                fv.post(() -> scrollRoot.smoothScrollTo(0, fv.getBottom()));
            }
        };
        etCustomQuestion.setOnFocusChangeListener(scrollIntoView);
        etAnswer.setOnFocusChangeListener(scrollIntoView);
        tilCustomQuestion = findViewById(R.id.til_custom_question);
        radioGroupQuestion = findViewById(R.id.radio_group_question);
        pinPadCreate = findViewById(R.id.pin_pad_create);
        pinPadConfirm = findViewById(R.id.pin_pad_confirm);
        ivSuccessIcon = findViewById(R.id.iv_success_icon);

        // The custom-question field is shown only while the custom radio button is checked; any
        // other choice hides it, but its text is kept.
        radioGroupQuestion.setOnCheckedChangeListener((group, checkedId) ->
                tilCustomQuestion.setVisibility(checkedId == R.id.radio_custom_question ? View.VISIBLE : View.GONE));

        btnChangeLock.setOnClickListener(v -> startWizard());
        btnSave.setOnClickListener(v -> saveSecurityQuestion());
        btnSuccessDone.setOnClickListener(v -> goHome());
        findViewById(R.id.btn_enable_biometric).setOnClickListener(v -> promptEnableBiometric());
        findViewById(R.id.btn_skip_biometric).setOnClickListener(v -> showSuccessStep(pendingWarningMessage));

        switchAppLock.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(isChecked));

        switchBiometric.setOnCheckedChangeListener((buttonView, isChecked) -> onBiometricToggleChanged(isChecked));

        // A finished PIN on the first pad is held without checks and the wizard moves on, so all
        // matching happens on the confirm pad.
        pinPadCreate.setOnPinEnteredListener(pin -> {
            pendingPin = pin;
            tvCreatePinError.setVisibility(View.GONE);
            showStep(stepConfirmPin);
        });

        // A mismatch keeps the user on the confirm step with pendingPin unchanged; the confirm pad
        // shakes and clears for another attempt, and only Back returns to the create pad.
        pinPadConfirm.setOnPinEnteredListener(pin -> {
            if (pin.equals(pendingPin)) {
                tvConfirmPinError.setVisibility(View.GONE);
                showStep(stepSecurityQuestion);
            } else {
                tvConfirmPinError.setText("Those don't match. Try again.");
                tvConfirmPinError.setVisibility(View.VISIBLE);
                pinPadConfirm.shakeAndClear();
            }
        });

        // Called last so the switch and panels reflect stored state once every listener and view
        // reference above is ready.
        refreshUiFromCurrentState();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back steps the wizard one page at a time. From the question step it also resets the confirm
     * pad so the PIN is typed again. From the create step it closes the wizard, and the refresh
     * below puts the main switch back to the stored state. From success it goes home, and with no
     * wizard open it leaves the screen.
     */
    private void handleBack() {
        if (stepSuccess.getVisibility() == View.VISIBLE) {
            goHome();
        } else if (layoutSetupWizard.getVisibility() == View.VISIBLE) {
            if (stepConfirmPin.getVisibility() == View.VISIBLE) {
                showStep(stepCreatePin);
            } else if (stepSecurityQuestion.getVisibility() == View.VISIBLE) {
                pinPadConfirm.reset();
                showStep(stepConfirmPin);
            } else if (stepEnableBiometric.getVisibility() == View.VISIBLE) {
                showStep(stepSecurityQuestion);
            } else {
                hideWizard();
                refreshUiFromCurrentState();
            }
        } else {
            finish();
        }
    }

    /**
     * Exactly one step layout ends up visible (the passed one), which keeps handleBack's
     * visibility checks unambiguous; passing any other layout hides all five.
     */
    private void showStep(LinearLayout step) {
        stepCreatePin.setVisibility(step == stepCreatePin ? View.VISIBLE : View.GONE);
        stepConfirmPin.setVisibility(step == stepConfirmPin ? View.VISIBLE : View.GONE);
        stepSecurityQuestion.setVisibility(step == stepSecurityQuestion ? View.VISIBLE : View.GONE);
        stepEnableBiometric.setVisibility(step == stepEnableBiometric ? View.VISIBLE : View.GONE);
        stepSuccess.setVisibility(step == stepSuccess ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears every leftover from an earlier run (PIN, warning, pads, error texts, answer fields)
     * before showing the first step, so a restarted wizard never reuses old input. The selected
     * radio button is left as it was.
     */
    private void startWizard() {
        layoutAlreadyOn.setVisibility(View.GONE);
        layoutSetupWizard.setVisibility(View.VISIBLE);
        pendingPin = null;
        pendingWarningMessage = null;
        pinPadCreate.reset();
        pinPadConfirm.reset();
        tvCreatePinError.setVisibility(View.GONE);
        tvConfirmPinError.setVisibility(View.GONE);
        tvSetupError.setVisibility(View.GONE);
        etAnswer.setText("");
        etCustomQuestion.setText("");
        showStep(stepCreatePin);
    }

    private void hideWizard() {
        layoutSetupWizard.setVisibility(View.GONE);
    }

    /**
     * The clear-task flags drop this screen and everything under it, so Back from the main screen
     * cannot return to the finished wizard.
     */
    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Setting the switch with the suppress flag raised keeps onToggleChanged from firing, so this
     * method can safely undo a user toggle, as it does after a cancelled dialog. The biometric row
     * is refreshed only when the lock is on.
     */
    private void refreshUiFromCurrentState() {
        boolean enabled = AppLockManager.isEnabled(this);
        suppressToggleListener = true;
        switchAppLock.setChecked(enabled);
        suppressToggleListener = false;
        layoutAlreadyOn.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            refreshBiometricRow();
        }
    }

    /**
     * On a device without usable biometrics the switch is forced off and disabled, whatever
     * AppLockManager has stored, and the subtitle explains why.
     */
    private void refreshBiometricRow() {
        boolean supported = deviceSupportsBiometrics();
        suppressBiometricListener = true;
        switchBiometric.setChecked(supported && AppLockManager.isBiometricEnabled(this));
        suppressBiometricListener = false;
        switchBiometric.setEnabled(supported);
        tvBiometricSub.setText(supported
                ? "Use your phone's fingerprint or face unlock instead of typing"
                : "No fingerprint or face unlock is set up on this device");
    }

    /**
     * Both strong and weak biometrics count as available.
     */
    private boolean deviceSupportsBiometrics() {
        // Strong and weak authenticators are combined, so a weak-class sensor on its own is enough
        // for BIOMETRIC_SUCCESS; any other result code, such as none enrolled, counts as
        // unsupported.
        BiometricManager manager = BiometricManager.from(this);
        int result = manager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
        return result == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void onBiometricToggleChanged(boolean isChecked) {
        if (suppressBiometricListener) {
            return;
        }
        // Turning biometrics off needs no verification and is saved at once, while turning it on
        // waits for a successful prompt below.
        if (!isChecked) {
            AppLockManager.setBiometricEnabled(this, false);
            return;
        }
        // Until the prompt succeeds, nothing is stored even though the switch already shows on.
        BiometricPrompt confirmPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        AppLockManager.setBiometricEnabled(AppLockSetupActivity.this, true);
                        Toast.makeText(AppLockSetupActivity.this, "Biometric unlock enabled.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Any error, including the Cancel button, turns the switch back off with
                        // the listener suppressed, so no second prompt opens and the stored value
                        // stays unchanged.
                        suppressBiometricListener = true;
                        switchBiometric.setChecked(false);
                        suppressBiometricListener = false;
                    }
                });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm it's you")
                .setSubtitle("Verify to turn on biometric unlock")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText("Cancel")
                .build();
        confirmPrompt.authenticate(promptInfo);
    }

    /**
     * Checking the switch always opens the wizard. Unchecking it when no lock is stored just
     * closes the wizard, for example when the user toggles off while still on the PIN step.
     * Unchecking an active lock asks for confirmation first.
     */
    private void onToggleChanged(boolean isChecked) {
        if (suppressToggleListener) {
            return;
        }
        if (isChecked) {
            startWizard();
        } else if (!AppLockManager.isEnabled(this)) {
            hideWizard();
            refreshUiFromCurrentState();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Turn off App Lock?")
                    .setMessage("Anyone who opens this app will be able to use it without a PIN.")
                    .setPositiveButton("Turn Off", (dialog, which) -> {
                        AppLockManager.disable(this);
                        refreshUiFromCurrentState();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> refreshUiFromCurrentState())
                    .show();
        }
    }

    /**
     * Returns the fixed text for a preset choice, or the trimmed custom text. It returns null when
     * the custom text is blank or when no button is checked (id -1), and the caller treats both
     * cases as a missing question.
     */
    private String resolveSelectedQuestion() {
        int checkedId = radioGroupQuestion.getCheckedRadioButtonId();
        if (checkedId == R.id.radio_mother_name) {
            return "What is your mother's name?";
        } else if (checkedId == R.id.radio_father_name) {
            return "What is your father's name?";
        } else if (checkedId == R.id.radio_favorite_color) {
            return "What is your favorite color?";
        } else if (checkedId == R.id.radio_custom_question) {
            String custom = etCustomQuestion.getText() != null
                    ? etCustomQuestion.getText().toString().trim() : "";
            return custom.isEmpty() ? null : custom;
        }
        return null;
    }

    /**
     * The answer is checked before the question, so with both missing only the answer error shows;
     * both errors share tvSetupError and stay visible until the wizard restarts.
     */
    private void saveSecurityQuestion() {
        String answer = etAnswer.getText() != null ? etAnswer.getText().toString().trim() : "";
        if (answer.isEmpty()) {
            showError("Please answer the security question — it's needed if you ever forget your PIN.");
            return;
        }
        String question = resolveSelectedQuestion();
        if (question == null) {
            showError("Please enter your custom question.");
            return;
        }

        // The PIN is stored before the server request, so the lock is active even if the security
        // question fails to sync; that failure only produces a warning later.
        AppLockManager.setLock(this, pendingPin);
        syncSecurityQuestion(question, answer);
    }

    /**
     * Success and error both continue the wizard; only the error path carries a warning message.
     * The HTTP code is not inspected, so any response reported through onSuccess counts as saved.
     */
    private void syncSecurityQuestion(String question, String answer) {
        try {
            JSONObject body = new JSONObject();
            body.put("question", question);
            body.put("answer", answer);
            ApiClient.getInstance(this).post("set_app_lock_security.php", body, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(int httpCode, JSONObject response) {
                    proceedAfterSecurityQuestion(null);
                }

                @Override
                public void onError(String message) {
                    proceedAfterSecurityQuestion("App Lock is set, but the security question couldn't be saved: "
                            + message);
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * The warning is kept in the field because the biometric step may be left later through either
     * enable or skip, and both need it. Without biometric support the step is skipped and the
     * warning is shown right away.
     */
    private void proceedAfterSecurityQuestion(String warningMessage) {
        pendingWarningMessage = warningMessage;
        if (deviceSupportsBiometrics()) {
            showStep(stepEnableBiometric);
        } else {
            showSuccessStep(warningMessage);
        }
    }

    /**
     * Used only inside the wizard. Unlike the settings switch, success here also advances to the
     * success step, while errors and cancel leave the user on the biometric step.
     */
    private void promptEnableBiometric() {
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        AppLockManager.setBiometricEnabled(AppLockSetupActivity.this, true);
                        showSuccessStep(pendingWarningMessage);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Stay on this step so the user can try again or skip.
                    }
                });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm it's you")
                .setSubtitle("Verify to turn on biometric unlock")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText("Cancel")
                .build();
        prompt.authenticate(promptInfo);
    }

    /**
     * The warning is shown as a long toast before the step appears, so a failed question sync is
     * still reported. The title, subtitle and Done button are passed for the celebration
     * animation.
     */
    private void showSuccessStep(String warningMessage) {
        if (warningMessage != null) {
            Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();
        }
        showStep(stepSuccess);
        CelebrationAnimator.play(ivSuccessIcon,
                findViewById(R.id.tv_success_title),
                findViewById(R.id.tv_success_subtitle),
                btnSuccessDone);
    }

    private void showError(String message) {
        tvSetupError.setText(message);
        tvSetupError.setVisibility(View.VISIBLE);
    }
}
