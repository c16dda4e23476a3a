/*
 * Runs the recovery screen as one activity whose five step layouts are swapped by showStep, while
 * handleBack reads which step is visible to decide where to go. The chosen method is kept in
 * recoveryMethod: the question path shows a text field and a submit button, and the email path
 * shows six slots fed by an on-screen digit pad that submits by itself on the sixth digit. A
 * positive verify_app_lock_recovery.php reply opens the create-PIN pad, whose value is held in
 * pendingNewPin until the confirm pad matches it.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.widget.CelebrationAnimator;
import com.brisalix.imergency.widget.PinPadView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-lock recovery flow: pick a verification method, prove account
 * ownership (security question answer, or a code emailed via
 * {@code request_app_lock_email_code.php}, both checked by
 * {@code verify_app_lock_recovery.php}), then create and confirm a new PIN.
 * A success screen ({@link CelebrationAnimator}) is shown before continuing
 * to {@code MainActivity}.
 */
public class ForgotAppLockActivity extends AppCompatActivity {

    /**
     * Number of digits in the email code; it matches the six views in codeSlots and is the buffer
     * length at which the pad submits automatically.
     */
    private static final int CODE_LENGTH = 6;

    /**
     * The five step containers; showStep keeps only one of them visible, and handleBack relies on
     * that to tell which step the user is on.
     */
    private LinearLayout stepChooseMethod, stepVerify, stepNewPinCreate, stepNewPinConfirm, stepNewPinSuccess;
    private TextInputLayout tilVerifyInput;
    private LinearLayout layoutCodeSlots, layoutCodePad;
    private TextView tvVerifyPrompt, tvResendCode, tvVerifyError, tvNewPinCreateError, tvNewPinConfirmError;
    private TextInputEditText etVerifyInput;
    private Button btnVerifySubmit;
    private PinPadView pinPadNewCreate, pinPadNewConfirm;
    private ImageView ivNewPinSuccessIcon;

    /**
     * Slot views in display order, redrawn from codeBuffer by updateCodeSlots.
     */
    private TextView[] codeSlots;
    /**
     * Digits typed on the custom pad; the email path submits this buffer and never reads
     * etVerifyInput.
     */
    private final StringBuilder codeBuffer = new StringBuilder();

    // "question" or "email" - whichever the user picked on the choose-a-
    // method step; decides which body field (answer vs code) is sent.
    private String recoveryMethod;
    // Captured on the create step and compared on the confirm step - only
    // persisted (AppLockManager.setLock) once both match.
    private String pendingNewPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_app_lock);

        stepChooseMethod = findViewById(R.id.step_choose_method);
        stepVerify = findViewById(R.id.step_verify);
        stepNewPinCreate = findViewById(R.id.step_new_pin_create);
        stepNewPinConfirm = findViewById(R.id.step_new_pin_confirm);
        stepNewPinSuccess = findViewById(R.id.step_new_pin_success);
        tilVerifyInput = findViewById(R.id.til_verify_input);
        layoutCodeSlots = findViewById(R.id.layout_code_slots);
        layoutCodePad = findViewById(R.id.layout_code_pad);
        tvVerifyPrompt = findViewById(R.id.tv_verify_prompt);
        tvResendCode = findViewById(R.id.tv_resend_code);
        tvVerifyError = findViewById(R.id.tv_verify_error);
        tvNewPinCreateError = findViewById(R.id.tv_new_pin_create_error);
        tvNewPinConfirmError = findViewById(R.id.tv_new_pin_confirm_error);
        etVerifyInput = findViewById(R.id.et_verify_input);
        // Clears the field error as soon as the answer is edited, so a message set by
        // showVerifyError disappears on the next keystroke.
        etVerifyInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilVerifyInput.setError(null);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        btnVerifySubmit = findViewById(R.id.btn_verify_submit);
        pinPadNewCreate = findViewById(R.id.pin_pad_new_create);
        pinPadNewConfirm = findViewById(R.id.pin_pad_new_confirm);
        ivNewPinSuccessIcon = findViewById(R.id.iv_new_pin_success_icon);

        codeSlots = new TextView[]{
                findViewById(R.id.code_slot_0), findViewById(R.id.code_slot_1),
                findViewById(R.id.code_slot_2), findViewById(R.id.code_slot_3),
                findViewById(R.id.code_slot_4), findViewById(R.id.code_slot_5),
        };

        setupCodePad();

        findViewById(R.id.btn_forgot_lock_back).setOnClickListener(v -> handleBack());

        findViewById(R.id.option_security_question).setOnClickListener(v -> chooseSecurityQuestionMethod());
        findViewById(R.id.option_email_code).setOnClickListener(v -> chooseEmailMethod());

        btnVerifySubmit.setOnClickListener(v -> submitVerification());
        // Empties the pad before asking for a new code, so digits typed for the old code are not
        // submitted with the new one.
        tvResendCode.setOnClickListener(v -> {
            clearCodeBuffer();
            requestEmailCode(true);
        });

        findViewById(R.id.btn_new_pin_success_continue).setOnClickListener(v -> continueAfterSuccess());

        // The first entry is only held in memory; nothing is saved until the confirm pad produces
        // the same value.
        pinPadNewCreate.setOnPinEnteredListener(pin -> {
            pendingNewPin = pin;
            tvNewPinCreateError.setVisibility(View.GONE);
            showStep(stepNewPinConfirm);
        });

        pinPadNewConfirm.setOnPinEnteredListener(pin -> {
            // On a match the new PIN is stored with AppLockManager.setLock and markUnlocked is
            // called before the success step appears. On a mismatch pendingNewPin is kept, so the
            // user retries only the confirm entry.
            if (pin.equals(pendingNewPin)) {
                tvNewPinConfirmError.setVisibility(View.GONE);
                AppLockManager.setLock(this, pendingNewPin);
                AppLockManager.markUnlocked();
                showStep(stepNewPinSuccess);
                CelebrationAnimator.play(ivNewPinSuccessIcon,
                        findViewById(R.id.tv_new_pin_success_title),
                        findViewById(R.id.tv_new_pin_success_subtitle),
                        findViewById(R.id.btn_new_pin_success_continue));
            } else {
                tvNewPinConfirmError.setText("Those don't match. Try again.");
                tvNewPinConfirmError.setVisibility(View.VISIBLE);
                pinPadNewConfirm.shakeAndClear();
            }
        });
    }

    /**
     * System back goes through the same step logic as the on-screen back button instead of closing
     * the activity at once.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Shared back-navigation logic for both this screen's explicit back
     * button and the system back gesture - both go back one step the same way.
     */
    private void handleBack() {
        // Steps are checked from last to first: success continues to MainActivity, confirm returns
        // to create with a cleared pad, create and verify both return to the method choice, and
        // only the method choice finishes the activity.
        if (stepNewPinSuccess.getVisibility() == View.VISIBLE) {
            continueAfterSuccess();
        } else if (stepNewPinConfirm.getVisibility() == View.VISIBLE) {
            pinPadNewConfirm.reset();
            showStep(stepNewPinCreate);
        } else if (stepNewPinCreate.getVisibility() == View.VISIBLE
                || stepVerify.getVisibility() == View.VISIBLE) {
            showStep(stepChooseMethod);
        } else {
            finish();
        }
    }

    /**
     * Shows only the given step and hides the other four; a layout that is none of the five would
     * hide them all.
     */
    private void showStep(LinearLayout step) {
        stepChooseMethod.setVisibility(step == stepChooseMethod ? View.VISIBLE : View.GONE);
        stepVerify.setVisibility(step == stepVerify ? View.VISIBLE : View.GONE);
        stepNewPinCreate.setVisibility(step == stepNewPinCreate ? View.VISIBLE : View.GONE);
        stepNewPinConfirm.setVisibility(step == stepNewPinConfirm ? View.VISIBLE : View.GONE);
        stepNewPinSuccess.setVisibility(step == stepNewPinSuccess ? View.VISIBLE : View.GONE);
    }

    private void continueAfterSuccess() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // === Choose a method ===

    private void chooseSecurityQuestionMethod() {
        // The question is fetched first, and the verify step is shown only if a non-empty question
        // comes back; otherwise the user stays on the method choice with a toast.
        ApiClient.getInstance(this).get("get_app_lock_question.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String question = response.optString("question", null);
                // A JSON null can come back as the text "null", so that text is treated as no
                // question as well.
                if (question == null || question.isEmpty() || "null".equals(question)) {
                    Toast.makeText(ForgotAppLockActivity.this,
                            "No security question is set up for this account. Try email instead.", Toast.LENGTH_LONG).show();
                    return;
                }
                recoveryMethod = "question";
                tvVerifyPrompt.setText(question);
                tvResendCode.setVisibility(View.GONE);
                etVerifyInput.setText("");
                // Plain text input for the typed answer; the email path hides this field and uses
                // the pad instead.
                etVerifyInput.setInputType(InputType.TYPE_CLASS_TEXT);
                tvVerifyError.setVisibility(View.GONE);

                tilVerifyInput.setVisibility(View.VISIBLE);
                layoutCodeSlots.setVisibility(View.GONE);
                layoutCodePad.setVisibility(View.GONE);
                btnVerifySubmit.setVisibility(View.VISIBLE);

                showStep(stepVerify);
            }
            @Override
            public void onError(String message) {
                Toast.makeText(ForgotAppLockActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void chooseEmailMethod() {
        // Switches the verify step to the pad layout and requests a code straight away; isResend
        // false suppresses the toast about a new code on this first request.
        recoveryMethod = "email";
        tvVerifyPrompt.setText("Enter the 6-digit code sent to your registered email.");
        tvResendCode.setVisibility(View.VISIBLE);
        tvVerifyError.setVisibility(View.GONE);

        tilVerifyInput.setVisibility(View.GONE);
        layoutCodeSlots.setVisibility(View.VISIBLE);
        layoutCodePad.setVisibility(View.VISIBLE);
        btnVerifySubmit.setVisibility(View.GONE);
        clearCodeBuffer();

        showStep(stepVerify);
        requestEmailCode(false);
    }

    // === 6-digit email-code pad ===

    private void setupCodePad() {
        wireCodeKey(R.id.code_key_0, "0");
        wireCodeKey(R.id.code_key_1, "1");
        wireCodeKey(R.id.code_key_2, "2");
        wireCodeKey(R.id.code_key_3, "3");
        wireCodeKey(R.id.code_key_4, "4");
        wireCodeKey(R.id.code_key_5, "5");
        wireCodeKey(R.id.code_key_6, "6");
        wireCodeKey(R.id.code_key_7, "7");
        wireCodeKey(R.id.code_key_8, "8");
        wireCodeKey(R.id.code_key_9, "9");
        findViewById(R.id.code_key_backspace).setOnClickListener(v -> {
            // Backspace on an empty buffer does nothing.
            if (codeBuffer.length() > 0) {
                codeBuffer.deleteCharAt(codeBuffer.length() - 1);
                updateCodeSlots();
            }
        });
    }

    private void wireCodeKey(int viewId, String digit) {
        findViewById(viewId).setOnClickListener(v -> {
            // Extra digits are ignored once six are entered, and the sixth digit submits by
            // itself, which is why this path hides the submit button.
            if (codeBuffer.length() >= CODE_LENGTH) return;
            codeBuffer.append(digit);
            updateCodeSlots();
            if (codeBuffer.length() == CODE_LENGTH) submitVerification();
        });
    }

    /**
     * Filled slots show their digit on the filled background and the rest are blanked; for
     * example, buffer "427" fills slots 0 to 2 and empties 3 to 5.
     */
    private void updateCodeSlots() {
        for (int i = 0; i < codeSlots.length; i++) {
            if (i < codeBuffer.length()) {
                codeSlots[i].setText(String.valueOf(codeBuffer.charAt(i)));
                codeSlots[i].setBackgroundResource(R.drawable.bg_code_slot_filled);
            } else {
                codeSlots[i].setText("");
                codeSlots[i].setBackgroundResource(R.drawable.bg_code_slot_empty);
            }
        }
    }

    private void clearCodeBuffer() {
        codeBuffer.setLength(0);
        updateCodeSlots();
    }

    private void requestEmailCode(boolean isResend) {
        // Sends an empty body; errors are shown as a toast for both the first request and resends.
        ApiClient.getInstance(this).post("request_app_lock_email_code.php", new JSONObject(), new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (isResend) {
                    Toast.makeText(ForgotAppLockActivity.this, "A new code has been sent.", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(String message) {
                Toast.makeText(ForgotAppLockActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // === Verify the chosen method's proof ===

    private void showVerifyError(String message, boolean isEmail) {
        // Email errors go to tvVerifyError and wipe the pad so the next code starts fresh. Answer
        // errors go on the text field, whose TextWatcher clears them on edit, and the typed answer
        // is kept.
        if (isEmail) {
            tvVerifyError.setText(message);
            tvVerifyError.setVisibility(View.VISIBLE);
            clearCodeBuffer();
            shake(layoutCodeSlots);
        } else {
            tvVerifyError.setVisibility(View.GONE);
            tilVerifyInput.setError(message);
            shake(tilVerifyInput);
        }
    }

    private void shake(View view) {
        // Moves 12 px right and back over 70 ms per pass, repeated four times in reverse mode,
        // which gives a short side-to-side shake.
        TranslateAnimation anim = new TranslateAnimation(0, 12, 0, 0);
        anim.setDuration(70);
        anim.setRepeatCount(4);
        anim.setRepeatMode(android.view.animation.Animation.REVERSE);
        view.startAnimation(anim);
    }

    private void submitVerification() {
        // recoveryMethod is set by the chosen method before the verify step is shown. The email
        // path sends the buffer as typed, and the question path trims the answer.
        boolean isEmail = "email".equals(recoveryMethod);
        String proof = isEmail
                ? codeBuffer.toString()
                : etVerifyInput.getText() != null ? etVerifyInput.getText().toString().trim() : "";
        // An empty proof sends nothing, for example when submit is tapped with a blank answer.
        if (proof.isEmpty()) return;

        try {
            JSONObject body = new JSONObject();
            body.put("method", recoveryMethod);
            // The field name depends on the method, giving {method: email, code: 482913} or
            // {method: question, answer: the typed text}.
            body.put(recoveryMethod.equals("email") ? "code" : "answer", proof);

            ApiClient.getInstance(this).post("verify_app_lock_recovery.php", body, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    // Reaching onSuccess is not enough, because success must also be true in the
                    // body. On success both pads and pendingNewPin are reset, so an earlier
                    // attempt in this activity cannot carry into the new PIN.
                    if (response.optBoolean("success", false)) {
                        tvVerifyError.setVisibility(View.GONE);
                        pendingNewPin = null;
                        pinPadNewCreate.reset();
                        pinPadNewConfirm.reset();
                        tvNewPinCreateError.setVisibility(View.GONE);
                        tvNewPinConfirmError.setVisibility(View.GONE);
                        showStep(stepNewPinCreate);
                    } else {
                        String msg = response.optString("message", "");
                        // Falls back to a method-specific message when the server gives none, or
                        // gives a JSON null read as "null".
                        if (msg.isEmpty() || "null".equals(msg)) {
                            msg = isEmail ? "That code is incorrect or has expired."
                                    : "That answer doesn't match. Check the spelling and try again.";
                        }
                        showVerifyError(msg, isEmail);
                    }
                }
                @Override
                public void onError(String message) {
                    // Request failures use the same display path as a wrong proof, so they clear
                    // the email pad too.
                    showVerifyError(message, isEmail);
                }
            });
        } catch (JSONException ignored) {
        }
    }
}
