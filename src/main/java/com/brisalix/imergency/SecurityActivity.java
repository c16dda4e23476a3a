/*
 * Changes the account password from three fields: onCreate pads the layout for system bars and the
 * keyboard, attaches a requirement checklist to the new-password field, adds an eye toggle to each
 * field and wires the update button. updatePassword validates locally, then posts the three values
 * as JSON to security.php. The button stays disabled while the request runs and either callback
 * re-enables it. A success flag closes the screen with a toast; a server or network failure shows
 * its message in the error line.
 */
package com.brisalix.imergency;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityActivity extends AppCompatActivity {

    private TextView tvError;
    private EditText etOldPassword, etNewPassword, etConfirmPassword;
    private TextView tvReqLength, tvReqUppercase, tvReqDigit;
    private View btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_security);

        // The bottom padding takes whichever is larger, the navigation bar or the keyboard, so
        // with a 48px bar and an 800px keyboard open the padding is 800px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Also respect the keyboard (IME) inset so the fields never get hidden behind it.
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        tvError = findViewById(R.id.tv_security_error);
        etOldPassword = findViewById(R.id.et_old_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnUpdate = findViewById(R.id.btn_update_password);
        tvReqLength = findViewById(R.id.tv_req_length);
        tvReqUppercase = findViewById(R.id.tv_req_uppercase);
        tvReqDigit = findViewById(R.id.tv_req_digit);

        PasswordChecklist.attach(etNewPassword, tvReqLength, tvReqUppercase, tvReqDigit, 16);

        // Wires each password field's show/hide eye toggle.
        setupPasswordToggle(etOldPassword);
        setupPasswordToggle(etNewPassword);
        setupPasswordToggle(etConfirmPassword);

        btnUpdate.setOnClickListener(v -> updatePassword());
    }

    /**
     * Handles showing/hiding a password — listens for a tap on the field's end compound-drawable
     * "eye" icon and switches between hidden and visible text, swapping the icon
     * between ic_eye and ic_eye_off.
     */
    private void setupPasswordToggle(EditText et) {
        // Only the finger-up event can toggle; returning false for every other event leaves normal
        // EditText handling such as focus and cursor placement untouched.
        et.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            // Index 2 of the relative compound drawables is the end slot, where the eye icon sits;
            // a field without one never toggles.
            android.graphics.drawable.Drawable end = et.getCompoundDrawablesRelative()[2];
            if (end == null) return false;

            int drawableWidth = end.getBounds().width();
            // A tap counts as on the icon when its x lies within the icon's width of the inner end
            // padding, so a 600px field with 32px end padding and a 48px icon toggles for x from
            // 520 upward.
            boolean tappedEndDrawable = event.getX() >= (et.getWidth() - et.getPaddingEnd() - drawableWidth);
            if (!tappedEndDrawable) return false;

            // A field with no transformation method is treated as hidden too, so the first tap on
            // it switches to visible text.
            boolean isHidden = et.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
                    || et.getTransformationMethod() == null;
            if (isHidden) {
                et.setTransformationMethod(android.text.method.HideReturnsTransformationMethod.getInstance());
                et.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_off, 0);
            } else {
                et.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                et.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
            }
            // The cursor is moved to the end of the text after the switch.
            et.setSelection(et.getText() != null ? et.getText().length() : 0);
            // Consuming the tap keeps it from also being handled as an ordinary touch on the
            // field.
            return true;
        });
    }

    private void updatePassword() {
        String oldPassword = etOldPassword.getText() != null ? etOldPassword.getText().toString() : "";
        String newPassword = etNewPassword.getText() != null ? etNewPassword.getText().toString() : "";
        String confirmPassword = etConfirmPassword.getText() != null ? etConfirmPassword.getText().toString() : "";

        // Backgrounds are reset first so a field fixed since the last attempt loses its red
        // outline.
        clearFieldErrors();
        String firstError = null;

        // Every check runs so each failing field is marked, but only the first message in the
        // order current, new, confirm is shown; an empty current password plus a mismatch marks
        // two fields and shows "Enter your current password".
        if (oldPassword.isEmpty()) {
            markFieldError(etOldPassword);
            firstError = "Enter your current password";
        }
        if (!PasswordChecklist.isValid(newPassword)) {
            markFieldError(etNewPassword);
            if (firstError == null) firstError = "New password doesn't meet the requirements below";
        }
        if (!newPassword.equals(confirmPassword)) {
            markFieldError(etConfirmPassword);
            if (firstError == null) firstError = "Passwords do not match";
        }

        // Client-side checks: stop before the network call if any of them failed.
        if (firstError != null) {
            showError(firstError);
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);
            body.put("confirm_password", confirmPassword);
        } catch (JSONException ignored) {
            // JSONObject.put never realistically fails for plain String values; nothing to do.
            return;
        }

        // The button stays disabled until a callback runs, which blocks repeat submissions, and
        // any earlier error is hidden.
        btnUpdate.setEnabled(false);
        tvError.setVisibility(View.GONE);

        ApiClient.getInstance(this).post("security.php", body, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject json) {
                btnUpdate.setEnabled(true);
                // A response missing the success flag counts as a failure, showing the server's
                // error text or a default message.
                if (json.optBoolean("success", false)) {
                    Toast.makeText(SecurityActivity.this, "Password updated.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showError(json.optString("error", "Couldn't update your password."));
                }
            }

            @Override
            public void onError(String message) {
                // The button is re-enabled so the user can retry after a network failure.
                btnUpdate.setEnabled(true);
                showError(message);
            }
        });
    }

    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    private void markFieldError(EditText et) {
        et.setBackgroundResource(R.drawable.bg_phone_box_error);
    }

    private void clearFieldErrors() {
        // Reset all three password fields back to the neutral, non-error background.
        etOldPassword.setBackgroundResource(R.drawable.bg_phone_box_normal);
        etNewPassword.setBackgroundResource(R.drawable.bg_phone_box_normal);
        etConfirmPassword.setBackgroundResource(R.drawable.bg_phone_box_normal);
    }
}
