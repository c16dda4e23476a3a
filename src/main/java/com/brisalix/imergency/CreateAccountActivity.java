package com.brisalix.imergency;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brisalix.imergency.network.ApiClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Onboarding shell: hosts the four account-creation steps (basic info, assistance info,
// review/consent, email verification).
// The step screens are BasicInfoFragments, AssistanceInfoFragments, ReviewFragments and
// VerifyEmailFragment. This activity shows the step indicator, moves between the steps,
// asks the server for the email code and sends the final registration.
// Input values are shared through SharedRegistrationViewModel so they survive going back
// and forward; the ID photos are kept as file paths until they are sent.
public class CreateAccountActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private Button btnNext;

    // Also holds codeSentTo and resendAllowedAt: where the last code went and when another
    // one may be asked for, so coming back with the same email doesn't send a new code.
    private SharedRegistrationViewModel sharedViewModel;

    // The step indicator row: a circle, its number/check text, and a short title label for each step.
    private FrameLayout[] stepCircles;
    private TextView[] stepTexts;
    private TextView[] stepLabels;
    // The bar between two circles is split into two halves that fill separately:
    // the first half fills once the step on its left is current, the second once the next step is reached.
    private View[] stepLineFirstHalves;
    private View[] stepLineSecondHalves;

    // Highest step index that has been shown during this sign-up (0 to 3).
    // Only steps up to this index can be pressed to jump to them, so earlier steps can be
    // revisited without losing input, but steps can't be skipped.
    private int maxReachedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_create_account);

        // handles the top/bottom safe areas and the keyboard so the next button stays tappable.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets keyboard  = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, keyboard.bottom));
            return insets;
        });

        viewPager = findViewById(R.id.view_pager);
        btnNext   = findViewById(R.id.btn_next);

        // Shared ViewModel so all four fragments access the same input values.
        sharedViewModel = new ViewModelProvider(this).get(SharedRegistrationViewModel.class);

        // Step indicator row (4 steps). Each circle is one step.
        stepCircles = new FrameLayout[]{
                findViewById(R.id.step_circle_1), findViewById(R.id.step_circle_2),
                findViewById(R.id.step_circle_3), findViewById(R.id.step_circle_4)
        };
        stepTexts = new TextView[]{
                findViewById(R.id.step_text_1), findViewById(R.id.step_text_2),
                findViewById(R.id.step_text_3), findViewById(R.id.step_text_4)
        };
        stepLabels = new TextView[]{
                findViewById(R.id.step_label_1), findViewById(R.id.step_label_2),
                findViewById(R.id.step_label_3), findViewById(R.id.step_label_4)
        };
        // between circles 1-2, 2-3 and 3-4.
        stepLineFirstHalves = new View[]{
                findViewById(R.id.step_line_1a), findViewById(R.id.step_line_2a),
                findViewById(R.id.step_line_3a)
        };
        stepLineSecondHalves = new View[]{
                findViewById(R.id.step_line_1b), findViewById(R.id.step_line_2b),
                findViewById(R.id.step_line_3b)
        };

        // Pressing a step circle or label jumps to any step already reached (index <= maxReachedIndex).
        // The verify step instead goes through sendVerificationCode, which only asks for a new code
        // when the email changed or the cooldown is over.
        for (int i = 0; i < stepCircles.length; i++) {
            final int index = i; // copy for the lambda
            View.OnClickListener goToIfReached = v -> {
                // Checked before the general case, so pressing step 4 goes through
                // sendVerificationCode. That call either moves to step 4 itself or asks for a new
                // code first.
                if (index == 3 && maxReachedIndex >= 3) {
                    if (!btnNext.isEnabled()) return;
                    sendVerificationCode(false);
                } else if (index <= maxReachedIndex) {
                    viewPager.setCurrentItem(index, false);
                }
            };
            stepCircles[i].setOnClickListener(goToIfReached);
            stepLabels[i].setOnClickListener(goToIfReached);
        }

        // Back press goes to the previous step if there is one. On the first step the callback
        // is disabled and the dispatcher is called again so the normal close behavior runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                int current = viewPager.getCurrentItem();
                if (current > 0) {
                    viewPager.setCurrentItem(current - 1, false); // false: no slide animation.
                } else {
                    // Disabling must come before the second dispatch; while this callback is
                    // enabled, the dispatcher would call it again and loop.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // the top bar back button does the same as the phone back button.
        View btnBack = findViewById(R.id.btn_back);
        // Goes through the dispatcher so the step-back logic above runs here too.
        btnBack.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // set the indicator to step 1 before anything is shown.
        updateStepIndicator(0);

        FormPagerAdapter adapter = new FormPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // swipe is disabled; the buttons (next / back) navigate so required inputs get checked.
        viewPager.setUserInputEnabled(false);
        // UI effect when moving between steps.
        viewPager.setPageTransformer(Ui12.STEP_PAGE_TRANSFORMER);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // highest step reached so far, updated before the indicator.
                maxReachedIndex = Math.max(maxReachedIndex, position);
                updateStepIndicator(position);

                // On the review step the button sends the email code.
                btnNext.setText(nextLabel(position));

                // Step 4 (verify email) has its own confirm button, so this one is hidden.
                btnNext.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
                // Button color if it is ready or not, based on the consent boxes.
                refreshNextButtonLook();
            }
        });

        btnNext.setOnClickListener(v -> {
            int current = viewPager.getCurrentItem();
            // FragmentStateAdapter tags each fragment "f" plus its item id, and the item id here
            // is the position.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + current);

            if (current == 0 && fragment instanceof BasicInfoFragments) {
                BasicInfoFragments basic = (BasicInfoFragments) fragment;
                // Invalid input stops here: nothing is saved and the page stays where it is.
                if (!basic.validateInputs()) return;
                basic.saveData();
            }

            if (current == 1 && fragment instanceof AssistanceInfoFragments) {
                AssistanceInfoFragments assistance = (AssistanceInfoFragments) fragment;
                if (!assistance.validateInputs()) return;
                assistance.saveData();
            }

            if (current < 2) {
                // Steps 1 and 2 just move forward.
                viewPager.setCurrentItem(current + 1, false);
            } else if (fragment instanceof ReviewFragments
                    && !((ReviewFragments) fragment).areConsentsChecked()) {
                // Step 3 (review): both consents must be checked before going to step 4.
                Toast.makeText(this, "Please confirm your information and agree to the Terms before continuing.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Step 3 button "Send the code to my email": asks the server to send a code,
                // then goes to step 4.
                sendVerificationCode(false);
            }
        });
    }

    // The main button's label on a step: the review step's button sends the email code.
    private static String nextLabel(int position) {
        return position == 2 ? "Send the code to my email" : "Next";
    }

    // Colors the next button: blue when it can go ahead, gray otherwise. Only on the
    // review step, when the consents are not both checked, does it turn gray.
    // Other steps are checked by validateInputs() when pressed, so they always stay blue.
    public void refreshNextButtonLook() {
        // Fragments may call this before onCreate has set up the views; in that case it does
        // nothing.
        if (btnNext == null || viewPager == null) return;
        boolean ready = true;
        if (viewPager.getCurrentItem() == 2) {
            // When the review fragment hasn't been created yet this is null, and the button turns
            // gray.
            Fragment step3 = getSupportFragmentManager().findFragmentByTag("f2");
            ready = step3 instanceof ReviewFragments
                    && ((ReviewFragments) step3).areConsentsChecked();
        }
        btnNext.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(this,
                        ready ? R.color.brand_blue : R.color.ui_line_strong)));
        btnNext.setTextColor(ContextCompat.getColor(this,
                ready ? R.color.white : R.color.ui_muted));
    }

    // Lets fragment code ask the activity to move between steps.
    public void goToStep(int index) {
        viewPager.setCurrentItem(index, false);
    }

    private void updateStepIndicator(int currentIndex) {
        int blue = ContextCompat.getColor(this, R.color.brand_blue);
        int gray = ContextCompat.getColor(this, R.color.home_border);
        int white = ContextCompat.getColor(this, R.color.white);
        int textDark = ContextCompat.getColor(this, R.color.home_text_primary);
        int textDim = ContextCompat.getColor(this, R.color.home_text_secondary);

        for (int i = 0; i < stepCircles.length; i++) {
            // Example: with currentIndex 2, circles 1 and 2 show a check, circle 3 shows "3", and
            // circle 4 is inactive with "4".
            boolean done = i < currentIndex;
            boolean current = i == currentIndex;

            if (done || current) {
                // Active circle: steps done show a check mark; current shows the number.
                stepCircles[i].setBackgroundResource(R.drawable.bg_step_circle_active);
                stepTexts[i].setTextColor(white);
                stepTexts[i].setText(done ? "\u2713" : String.valueOf(i + 1));
            } else {
                // Inactive circle for steps not reached yet.
                stepCircles[i].setBackgroundResource(R.drawable.bg_step_circle_inactive);
                stepTexts[i].setTextColor(textDim);
                stepTexts[i].setText(String.valueOf(i + 1));
            }

            stepLabels[i].setTextColor(done ? blue : (current ? textDark : textDim));
        }

        // Line N sits between circle N and N+1: its first half is blue once circle N is
        // current or done, its second half once circle N is done.
        for (int line = 0; line < stepLineFirstHalves.length; line++) {
            boolean before = currentIndex > line;
            boolean cursor = currentIndex == line;
            stepLineFirstHalves[line].setBackgroundColor(before || cursor ? blue : gray);
            stepLineSecondHalves[line].setBackgroundColor(before ? blue : gray);
        }
    }

    // ── Step 3 → 4: ask the server to send a verification code to the email from step 1 ──

    /**
     * Asks for a verification code for the email from step 1, then moves to step 4 (the code page).
     *
     * resend: true when the user asked for a new code, which skips the cooldown shortcut.
     *
     * If the same email already got a code and the cooldown is still running, no new
     * code is requested; it just moves to step 4.
     */
    void sendVerificationCode(boolean resend) {
        // A missing email counts as empty. The email is trimmed, then compared with codeSentTo
        // ignoring case.
        String email = sharedViewModel.email.getValue() == null
                ? "" : sharedViewModel.email.getValue().trim();
        String codeSentTo = sharedViewModel.codeSentTo == null ? "" : sharedViewModel.codeSentTo;
        // The request is skipped only when all three hold: this is not a resend, the email matches
        // the last code, and the cooldown is not over.
        if (!resend && email.equalsIgnoreCase(codeSentTo)
                && System.currentTimeMillis() < sharedViewModel.resendAllowedAt) {
            viewPager.setCurrentItem(3, false);
            return;
        }

        JSONObject body = new JSONObject();
        // put only throws for a null key or a non-finite number, so the empty catch is not reached
        // with these values.
        try {
            body.put("email", email);
            body.put("device_id", DeviceId.get(this));
        } catch (JSONException ignored) {}

        // Disabled while the request runs so it can't be sent twice; every callback path turns it
        // back on.
        btnNext.setEnabled(false);
        btnNext.setText("Sending code…");

        ApiClient.getInstance(this).post("register_send_code.php", body, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int statusCode, JSONObject response) {
                btnNext.setEnabled(true);
                btnNext.setText(nextLabel(viewPager.getCurrentItem()));

                if (response.optBoolean("success", false)) {
                    // codeSentTo is set only on success, so a failed send never enables the
                    // shortcut. resend_in is multiplied by 1000L so the product is a long: 60
                    // becomes 60000 ms.
                    sharedViewModel.codeSentTo = email;
                    // Start the cooldown from the server's "resend_in" seconds (60 if missing).
                    sharedViewModel.resendAllowedAt = System.currentTimeMillis()
                            + response.optInt("resend_in", 60) * 1000L;
                    // Code is sent, so now go to step 4.
                    viewPager.setCurrentItem(3, false);
                    // Looked up after the page switch. When the step 4 fragment doesn't exist yet,
                    // this is null and onCodeSent isn't called.
                    VerifyEmailFragment vf = verifyFragment();
                    if (vf != null) vf.onCodeSent();
                } else if (statusCode == 429
                        && response.has("resend_in")
                        && email.equalsIgnoreCase(sharedViewModel.codeSentTo == null
                        ? "" : sharedViewModel.codeSentTo)) {
                    // Too soon for another code to the same email: keep the earlier code,
                    // update the cooldown and go to step 4.
                    sharedViewModel.resendAllowedAt = System.currentTimeMillis()
                            + response.optInt("resend_in", 60) * 1000L;
                    viewPager.setCurrentItem(3, false);
                } else {
                    // 409, 400 or 502 offer going back to step 1 to change the email.
                    AlertDialog.Builder ad = new AlertDialog.Builder(CreateAccountActivity.this)
                            .setTitle("device_limit".equals(response.optString("code"))
                                            ? "Too many accounts on this phone"
                                            : statusCode == 409 ? "Email already used"
                                            : "Couldn't send the code")
                            .setMessage(response.optString("message",
                            "The code could not be sent. Please try again."));
                    // Only these statuses get a way back to step 1; others just show OK. The title
                    // checks device_limit before 409, so a 409 with code device_limit still reads
                    // "Too many accounts on this phone".
                    if (statusCode == 409 || statusCode == 400 || statusCode == 502) {
                        ad.setPositiveButton("Change email",
                                        (d, w) -> viewPager.setCurrentItem(0, false))
                                .setNegativeButton("Close", null);
                    } else {
                        ad.setPositiveButton("OK", null);
                    }
                    ad.show();
                }
            }

            @Override public void onError(String errorMessage) {
                // A transport error leaves codeSentTo and the cooldown unchanged, so the next
                // press sends a new request.
                btnNext.setEnabled(true);
                btnNext.setText(nextLabel(viewPager.getCurrentItem()));
                new AlertDialog.Builder(CreateAccountActivity.this)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    // The verify step fragment (tag "f3"), or null if it isn't there.
    private VerifyEmailFragment verifyFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("f3");
        return f instanceof VerifyEmailFragment ? (VerifyEmailFragment) f : null;
    }

    // ── Registration: all the form values are collected here and sent together ──
    // emailVerifyToken is the token VerifyEmailFragment got after the code was accepted.
    // Field names are the ones register.php reads.
    void submitRegistration(String emailVerifyToken) {
        // Birthdate: stored as M/d/yyyy, sent as yyyy-MM-dd.
        String birthDateStored = sharedViewModel.birthDate.getValue();
        // Stays null when there is no birthdate or it can't be parsed, and then the birthdate
        // field is left out.
        String birthDateForApi = null;
        if (birthDateStored != null && !birthDateStored.isEmpty()) {
            try {
                // Locale.US keeps parsing and formatting independent of the device language.
                // Example: "3/7/1990" becomes "1990-03-07".
                SimpleDateFormat input = new SimpleDateFormat("M/d/yyyy", Locale.US);
                Date date = input.parse(birthDateStored);
                birthDateForApi = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
            } catch (ParseException ignored) {
                // If the format is not correct then do not send birthdate field.
            }
        }

        Map<String, String> fields = new HashMap<>();
        fields.put("first_name",             sharedViewModel.firstName.getValue());
        fields.put("last_name",              sharedViewModel.lastName.getValue());
        fields.put("email",                  sharedViewModel.email.getValue());
        fields.put("password",               sharedViewModel.password.getValue());
        fields.put("contact_number",         sharedViewModel.phoneNumber.getValue());
        fields.put("barangay_id",            sharedViewModel.barangayId.getValue());
        fields.put("sex",                    sharedViewModel.sex.getValue());
        fields.put("house_address",          sharedViewModel.houseAddress.getValue());
        if (birthDateForApi != null) {
            fields.put("birthdate", birthDateForApi);
        }
        // A null value counts as false, so unset flags are sent as "0".
        fields.put("is_pwd",                 Boolean.TRUE.equals(sharedViewModel.isPwd.getValue())
                                             ? "1" : "0");
        fields.put("is_pregnant",            Boolean.TRUE.equals(sharedViewModel.isPregnant.getValue())
                                             ? "1" : "0");
        // The due month is sent only for pregnant users, and as "" when it isn't set.
        if (Boolean.TRUE.equals(sharedViewModel.isPregnant.getValue())) {
            String due = sharedViewModel.pregnancyDueMonth.getValue();
            fields.put("pregnancy_due_month", due == null ? "" : due);
        }
        fields.put("needs_medical",          Boolean.TRUE.equals(sharedViewModel.needsMedical.getValue())
                                             ? "1" : "0");
        fields.put("email_verify_token",
                emailVerifyToken != null ? emailVerifyToken : "");
        fields.put("device_id", DeviceId.get(this));

        // File paths are read here and the upload photos are prepared in the background.
        final String idPhotoPath     = sharedViewModel.idPhotoPath.getValue();
        final String idPhotoBackPath = sharedViewModel.idPhotoBackPath.getValue();

        btnNext.setEnabled(false);
        btnNext.setText("Submitting...");

        new Thread(() -> {
            // Photo preparation runs off the UI thread.
            Map<String, File> files = new HashMap<>();
            // An entry is null when that photo has no path.
            files.put("id_photo",      smallerIdPhoto(idPhotoPath, "id_front"));
            files.put("id_photo_back", smallerIdPhoto(idPhotoBackPath, "id_back"));
            // Proof files are attached only when their flag is set. existing() gives null for a
            // missing path or a missing file.
            if (Boolean.TRUE.equals(sharedViewModel.isPwd.getValue())) {
                files.put("pwd_proof", existing(sharedViewModel.pwdProofPath.getValue()));
            }
            if (Boolean.TRUE.equals(sharedViewModel.needsMedical.getValue())) {
                files.put("medical_proof", existing(sharedViewModel.medicalProofPath.getValue()));
            }

            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return; // the screen is gone; nothing to send from.
                sendRegistration(fields, files);
            });
        }, "id-photo-prep").start();
    }

    // Turns a stored file path into a File safe to attach to the upload,
    // or null when there is none to send.
    private static File existing(String path) {
        if (path == null || path.isEmpty()) return null;
        File f = new File(path);
        // A path whose file is gone is treated like no path at all.
        return f.exists() ? f : null;
    }

    /**
     * Prepares an ID photo for upload in the given cache subfolder.
     * Falls back to the original file if preparation fails; null when there is no path.
     */
    private File smallerIdPhoto(String path, String slot) {
        // No path means nothing to attach; the original-file fallback applies only when
        // preparation fails.
        if (path == null || path.isEmpty()) return null;
        File original = new File(path);
        try {
            // Front and back use separate cache subfolders. Catching Throwable also covers Errors
            // raised during preparation, not just exceptions. Unlike existing(), the fallback file
            // is not checked for existence.
            return PhotoPrep.prepareForUpload(path, new File(getCacheDir(), slot)).file;
        } catch (Throwable t) {
            // Preparation failed, so the original file is uploaded instead.
            return original;
        }
    }

    // Sends the registration form with its files and handles the result.
    private void sendRegistration(Map<String, String> fields, Map<String, File> files) {
        ApiClient.getInstance(this).postMultipart("register.php", fields, files, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int statusCode, JSONObject response) {
                // Reset first so the button is usable again whatever the result.
                resetSubmitButton();
                boolean success = response.optBoolean("success", false);
                String message  = response.optString("message",
                        success ? "Registration submitted." : "Registration failed. Please try again.");
                if (success) {
                    autoLoginAfterRegistration(message);
                } else {
                    // Unlock the verify step.
                    VerifyEmailFragment vf = verifyFragment();
                    // The flag tells the verify step whether the server wants the email verified
                    // again; a missing flag counts as false.
                    if (vf != null) vf.onRegisterFailed(
                            response.optBoolean("needs_email_verification", false));

                    new AlertDialog.Builder(CreateAccountActivity.this)
                            .setTitle("device_limit".equals(response.optString("code"))
                                            ? "Too many accounts on this phone" : "Couldn't register")
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }

            @Override public void onError(String errorMessage) {
                resetSubmitButton();
                // Unlock the verify step without asking for a new verification.
                VerifyEmailFragment vf = verifyFragment();
                if (vf != null) vf.onRegisterFailed(false);

                new AlertDialog.Builder(CreateAccountActivity.this)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    // Turns the "Submitting..." button back to its normal state after success or failure.
    private void resetSubmitButton() {
        btnNext.setEnabled(true);
        // The label is the step 3 one because the same button is used there; on step 4 it is
        // hidden.
        btnNext.setText("Send the code to my email");
    }

    // Logs in right away with the new account; falls back to the login screen if that isn't possible.
    private void autoLoginAfterRegistration(String registrationMessage) {
        String email    = sharedViewModel.email.getValue();
        String password = sharedViewModel.password.getValue();

        Toast.makeText(this, registrationMessage, Toast.LENGTH_LONG).show();

        // Auto login needs both values; without them the user signs in by hand.
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            goToLoginScreen();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            goToLoginScreen();
            return;
        }

        ApiClient.getInstance(this).post("login.php", body, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int statusCode, JSONObject res) {
                if (!res.optBoolean("success", false)) {
                    // login failed; the account still exists, so the user logs in by hand.
                    goToLoginScreen();
                    return;
                }
                SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                // Set only after a successful login, so a failed auto login leaves the flag as it
                // was.
                prefs.edit().putBoolean("isFirstTime", false).apply();

                // The application context is used because this activity finishes right after.
                MainActivity.preload(getApplicationContext());
                ChatActivity.preload(getApplicationContext());
                AnnounceActivity.preload(getApplicationContext());
                TipsActivity.preload(getApplicationContext());
                FcmTokenHelper.registerIfPossible(getApplicationContext());

                Intent intent = new Intent(CreateAccountActivity.this, CompatibilityCheckActivity.class);
                intent.putExtra("onboarding_mode", true);
                // The privacy note comes first, then the compatibility check in onboarding mode.
                Intent next = PrivacyNoteActivity.afterSignIn(
                        CreateAccountActivity.this, "resident", intent);
                startActivity(next);
                finish(); // closes the sign up screen.
            }

            @Override public void onError(String errorMessage) {
                // The account still exists; the user can log in from the login screen.
                goToLoginScreen();
            }
        });
    }

    private void goToLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish() so pressing back from the login screen doesn't return to the sign-up form.
        finish();
    }

    // Positions match the "f" + position fragment tags looked up above; don't reorder.
    private class FormPagerAdapter extends FragmentStateAdapter {

        public FormPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0: return new BasicInfoFragments();       // step 1
                case 1: return new AssistanceInfoFragments();  // step 2
                case 2: return new ReviewFragments();          // step 3 (review + consents)
                case 3: return new VerifyEmailFragment();      // step 4 (email code)
                // Never reached while getItemCount returns 4.
                default: return new BasicInfoFragments();
            }
        }

        @Override
        public int getItemCount() {
            // Must match the four step circles and the tags f0 to f3 looked up above.
            return 4;
        }
    }
}
