/*
 * Collects the basic-info part of a registration form, checks it, and copies it into a
 * SharedRegistrationViewModel shared across the activity. onViewCreated binds the views, builds
 * the sex dropdown and the birthdate dialog picker, hooks up watchers that clear stale errors, and
 * finally starts loadBarangays. loadBarangays fills the barangay dropdown asynchronously and
 * builds a name-to-id map. validateInputs uses that map to reject barangay text that wasn't picked
 * from the list, and saveData uses it to store the barangay_id. Both public methods read fields
 * bound in onViewCreated, so they only work once the view exists.
 */
package com.brisalix.imergency;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brisalix.imergency.network.ApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * validateInputs and saveData are the public entry points; neither reloads barangays, so both work
 * against whatever list the last successful load produced.
 */
public class BasicInfoFragments extends Fragment {

    // Basic info inputs
    private TextInputEditText inputFirstName, inputLastName, inputBirthDate, inputEmail,inputHouseAddress, inputPassword, inputConfirmPassword;
    /**
     * dropdown is the barangay field; inputSex is bound later in onViewCreated than the other
     * inputs, just before its adapter is set.
     */
    private AutoCompleteTextView dropdown, inputSex;
    /**
     * Fetched with the activity as owner, so every fragment of the same activity gets the same
     * instance and the same registration data.
     */
    private SharedRegistrationViewModel sharedViewModel;
    private TextInputLayout tilFirstName, tilLastName, tilBirthDate, tilPassword, tilConfirmPassword, tilEmail, tilBarangay, tilSex, tilHouseAddress;
    /**
     * The phone field is a plain EditText with no TextInputLayout, so its error goes on boxPhone
     * and tvPhoneError instead of setError.
     */
    private EditText inputPhoneNumber;
    private View boxPhone;
    private TextView tvPhoneError;

    // Barangays are loaded from barangays.php. The dropdown displays names,
    // and this map resolves the picked name to its barangay_id.
    private final Map<String, String> barangayNameToId = new LinkedHashMap<>();

    /**
     * Passing the layout id lets Fragment inflate it itself, which is why there is no onCreateView
     * and setup starts in onViewCreated.
     */
    public BasicInfoFragments() {
        super(R.layout.activity_basic_info_fragments);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedRegistrationViewModel.class);

        // ---- Bind views ----
        inputFirstName       = view.findViewById(R.id.inputFirstName);
        inputLastName        = view.findViewById(R.id.inputLastName);
        inputBirthDate       = view.findViewById(R.id.inputBirthDate);
        inputPhoneNumber     = view.findViewById(R.id.inputPhoneNumber);
        inputEmail           = view.findViewById(R.id.inputEmail);
        inputPassword        = view.findViewById(R.id.inputPassword);
        inputConfirmPassword = view.findViewById(R.id.inputConfirmPassword);
        inputHouseAddress    = view.findViewById(R.id.inputHouseAddress);
        dropdown             = view.findViewById(R.id.inputBarangay);

        // TextInputLayouts
        tilFirstName       = view.findViewById(R.id.til_first_name);
        tilLastName        = view.findViewById(R.id.til_last_name);
        tilBirthDate       = view.findViewById(R.id.til_birth_date);
        tilEmail           = view.findViewById(R.id.til_email);
        tilBarangay        = view.findViewById(R.id.til_barangay);
        tilSex             = view.findViewById(R.id.til_sex);
        tilHouseAddress    = view.findViewById(R.id.til_house_address);
        tilPassword        = view.findViewById(R.id.til_password);
        tilConfirmPassword = view.findViewById(R.id.til_confirm_password);

        // PH phone number box + its error text
        boxPhone     = view.findViewById(R.id.box_phone);
        tvPhoneError = view.findViewById(R.id.tv_phone_error);

        // Live password-requirement checklist under the password field
        PasswordChecklist.attach(inputPassword,
                view.findViewById(R.id.tv_req_length),
                view.findViewById(R.id.tv_req_uppercase),
                view.findViewById(R.id.tv_req_digit),
                16);

        // Barangay popup gets its own background (bg_dropdown_popup).
        dropdown.setDropDownBackgroundResource(R.drawable.bg_dropdown_popup);

        // Barangay list starts empty on purpose — it's filled by
        // loadBarangays() below, not hardcoded here.

        // Sex dropdown adapter
        inputSex = view.findViewById(R.id.inputSex);

        // validateInputs compares the chosen text exactly against "Male" and "Female", so
        // relabelling these items needs that check changed too.
        ArrayAdapter<String> sexAdapter = new ArrayAdapter<>(
                requireContext(),
                R.layout.item_dropdown,
                new String[]{"Male", "Female"}
        );
        inputSex.setAdapter(sexAdapter);
        inputSex.setDropDownBackgroundResource(R.drawable.bg_dropdown_popup);

        // ---- Date Picker ----
        inputBirthDate.setOnClickListener(v -> {
            // This default is used only when the field is empty or its text fails to parse below.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -18); // default to 18 years ago so the cursor lands on a sensible date for most people

            View customView = getLayoutInflater().inflate(
                    R.layout.dialog_birthdate_picker, null);

            DatePicker datePicker = customView.findViewById(R.id.date_picker);
            disableDatePickerKeyboard(datePicker); // user must tap the calendar itself, not type a date

            // Minimum: Jan 1, 1926 | Maximum: must be at least 18 yrs old
            Calendar minDate = Calendar.getInstance();
            // Calendar months are zero-based, so 0 is January; the time of day stays at the
            // current time.
            minDate.set(1926, 0, 1);
            datePicker.setMinDate(minDate.getTimeInMillis());

            Calendar maxDate = Calendar.getInstance();
            // Same computation as the default above, so the opening date is never later than the
            // allowed maximum.
            maxDate.add(Calendar.YEAR, -18);
            datePicker.setMaxDate(maxDate.getTimeInMillis());

            // If a date was already chosen, start the cursor there instead
            // of always defaulting to today-18 years — setText() alone only
            // changes what's displayed, it doesn't move the picker itself.
            String existingText = inputBirthDate.getText() != null
                    ? inputBirthDate.getText().toString().trim() : "";
            if (!existingText.isEmpty()) {
                // Text that doesn't parse is ignored and the picker falls back to the 18-years-ago
                // default.
                try {
                    // The pattern matches what the OK button writes, unpadded month/day/four-digit
                    // year, so a previously picked date parses back exactly.
                    Date parsed = new SimpleDateFormat("M/d/yyyy", Locale.US).parse(existingText);
                    if (parsed != null) cal.setTime(parsed);
                } catch (ParseException ignored) { }
            }
            datePicker.updateDate(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));

            Dialog dialog = new Dialog(requireContext());
            dialog.setContentView(customView);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Dialog width is 90% of the screen, e.g. a 1080 px wide display gives (int)(1080
                // * 0.9) = 972 px; height follows the content.
                dialog.getWindow().setLayout(
                        (int)(getResources().getDisplayMetrics().widthPixels * 0.9),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            customView.findViewById(R.id.btn_birthdate_ok).setOnClickListener(btn -> {
                // getMonth() is zero-based, so a picker month of 2 is written as "3"; day and
                // month are not zero-padded.
                String date = (datePicker.getMonth() + 1) + "/"
                        + datePicker.getDayOfMonth() + "/"
                        + datePicker.getYear();
                inputBirthDate.setText(date);
                dialog.dismiss();
            });
            customView.findViewById(R.id.btn_birthdate_cancel).setOnClickListener(btn -> dialog.dismiss());
            dialog.show();
        });

        // The end icon reuses the field's click listener, so both open the same dialog.
        tilBirthDate.setEndIconOnClickListener(v -> inputBirthDate.performClick());

        // ---- Clear an error the moment the user starts typing again ----
        clearOnChange(tilFirstName, inputFirstName);
        clearOnChange(tilLastName, inputLastName);
        // setText from the dialog's OK button also fires this watcher, so picking a date clears a
        // "Please select your birthdate" error.
        clearOnChange(tilBirthDate, inputBirthDate);
        clearOnChange(tilEmail, inputEmail);
        clearOnChange(tilBarangay, dropdown);
        clearOnChange(tilSex, inputSex);
        clearOnChange(tilHouseAddress, inputHouseAddress);
        clearOnChange(tilPassword, inputPassword);
        clearOnChange(tilConfirmPassword, inputConfirmPassword);
        // Watching the password field for either side of the match — retyping
        // the password alone must clear a stale "don't match" error there too,
        // not just editing the confirm field.
        inputPassword.addTextChangedListener(new SimpleWatcher(
                () -> clearError(tilConfirmPassword)));

        // The phone field has no TextInputLayout, so it uses the custom clear that resets the box
        // background and hides the error text.
        inputPhoneNumber.addTextChangedListener(new SimpleWatcher(this::clearPhoneError));
        // Choosing a list item clears the barangay error directly, in addition to the text watcher
        // on the same field.
        dropdown.setOnItemClickListener((parent, v, pos, id) -> clearError(tilBarangay));
        inputSex.setOnItemClickListener((parent, v, pos, id) -> clearError(tilSex));

        // Started last, after every view is bound, because the callback touches dropdown and
        // tilBarangay.
        loadBarangays();
    }

    /**
     * Every text change in field, typed or set by code, removes the error on its layout.
     */
    private void clearOnChange(TextInputLayout til, EditText field) {
        field.addTextChangedListener(new SimpleWatcher(() -> clearError(til)));
    }

    /**
     * Returns early when there is no error, so a watcher running on each keystroke doesn't keep
     * resetting the layout; disabling the error also collapses the space it reserved.
     */
    private static void clearError(TextInputLayout til) {
        if (til.getError() == null) return;
        til.setError(null);
        til.setErrorEnabled(false);
    }

    // ---- Barangay list ----
    private void loadBarangays() {
        // The response arrives in a callback after onViewCreated has returned, so the fragment may
        // no longer be attached when it runs.
        ApiClient.getInstance(requireContext()).get("barangays.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        // Without this check requireContext() below would throw if the fragment
                        // was detached before the response came back.
                        if (!isAdded()) return;
                        // Clearing first makes a reload replace the old entries rather than merge
                        // with them.
                        barangayNameToId.clear();
                        List<String> names = new ArrayList<>();
                        JSONArray barangays = body.optJSONArray("barangays");
                        if (barangays != null) {
                            for (int i = 0; i < barangays.length(); i++) {
                                JSONObject b = barangays.optJSONObject(i);
                                if (b == null) continue;
                                String id   = b.optString("barangay_id");
                                String name = b.optString("barangay_name");
                                // optString gives an empty string for a missing key, so entries
                                // lacking an id or a name are skipped; a repeated name keeps the
                                // later id in the map but appears twice in the list.
                                if (!id.isEmpty() && !name.isEmpty()) {
                                    barangayNameToId.put(name, id);
                                    names.add(name);
                                }
                            }
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                requireContext(),
                                R.layout.item_dropdown,
                                names);
                        // Replaces the empty adapter; until this runs, the map is empty and
                        // validateInputs rejects any barangay text.
                        dropdown.setAdapter(adapter);
                        // If the user tapped the field BEFORE this finished
                        // loading (it starts empty), the popup had nothing to
                        // show — re-open it now that real data exists.
                        if (dropdown.hasFocus()) {
                            dropdown.showDropDown();
                        }
                    }
                    @Override public void onError(String message) {
                        if (!isAdded()) return;
                        // This message stays until the user edits the field or validateInputs
                        // clears all errors and re-checks.
                        tilBarangay.setError("Couldn't load barangays. Check your " +
                                "connection and re-open this screen.");
                    }
                });
    }

    // ---- Save data to ViewModel ----
    public void saveData() {
        // Every value is trimmed before it goes into the ViewModel.
        sharedViewModel.firstName.setValue(inputFirstName.getText().toString().trim());
        sharedViewModel.lastName.setValue(inputLastName.getText().toString().trim());
        sharedViewModel.birthDate.setValue(inputBirthDate.getText().toString().trim());
        sharedViewModel.phoneNumber.setValue(inputPhoneNumber.getText().toString().trim());
        sharedViewModel.email.setValue(inputEmail.getText().toString().trim());
        // Dropdown shows barangay_name; its barangay_id is stored alongside.
        String barangayName = dropdown.getText().toString().trim();
        sharedViewModel.barangay.setValue(barangayName);
        // Yields null when the text isn't a loaded name, e.g. typed freehand or entered before the
        // list arrived; validateInputs reports that case.
        sharedViewModel.barangayId.setValue(barangayNameToId.get(barangayName));
        String sexText = inputSex.getText().toString().trim();
        sharedViewModel.sex.setValue(sexText);
        sharedViewModel.houseAddress.setValue(inputHouseAddress.getText().toString().trim());
        // Passwords are trimmed too, so leading or trailing spaces are dropped, and the match
        // check in validateInputs compares the trimmed forms as well.
        sharedViewModel.password.setValue(inputPassword.getText().toString().trim());
        sharedViewModel.confirmpassword.setValue(inputConfirmPassword.getText().toString().trim());
    }

    // ---- Validation ----
    /**
     * Checks every required field and puts each failure's message directly
     * under its own field. Also rejects a password mismatch.
     */
    public boolean validateInputs() {
        // Every check runs instead of returning at the first failure, so all bad fields show their
        // messages at once.
        boolean valid = true;
        // Clears errors from an earlier attempt, so only the current failures remain visible.
        clearAllErrors();

        if (isEmpty(inputFirstName)) {
            tilFirstName.setError("Please enter your first name");
            // Only the first-name check moves focus; other failures just show their message.
            inputFirstName.requestFocus();
            valid = false;
        }

        if (isEmpty(inputLastName)) {
            tilLastName.setError("Please enter your last name");
            valid = false;
        }

        if (isEmpty(inputBirthDate)) {
            tilBirthDate.setError("Please select your birthdate");
            valid = false;
        }

        // PH format: local 09XXXXXXXXX (11 digits). Error goes on the custom
        // box under the PH flag row, not a TextInputLayout.
        String phone = inputPhoneNumber.getText().toString().trim();
        // Exactly 11 digits starting with 09: "09061234567" passes, while "9061234567" (10 digits)
        // and "+639061234567" fail.
        if (!phone.matches("^09\\d{9}$")) {
            showPhoneError("Must start with 09 and be exactly 11 digits (e.g., 09061234567)");
            valid = false;
        }

        String email = inputEmail.getText().toString().trim();
        if (email.isEmpty() || !email.toLowerCase().endsWith("@gmail.com")) {
            tilEmail.setError("Must be a valid @gmail.com address");
            valid = false;
        }

        String barangayName = dropdown.getText().toString().trim();
        if (barangayName.isEmpty()) {
            tilBarangay.setError("Please select your barangay");
            valid = false;
        } else if (!barangayNameToId.containsKey(barangayName)) {
            // Guards against typed text that wasn't picked from the list —
            // there'd be no barangay_id for it.
            tilBarangay.setError("Please select a barangay from the list");
            valid = false;
        }

        String sex = inputSex.getText() != null
                ? inputSex.getText().toString().trim() : "";
        // Case-sensitive exact match against the two adapter labels, so an empty or hand-typed
        // value fails.
        if (!sex.equals("Male") && !sex.equals("Female")) {
            tilSex.setError("Please select your sex");
            valid = false;
        }

        if (isEmpty(inputHouseAddress)) {
            tilHouseAddress.setError("Please enter your house address");
            valid = false;
        }

        if (isEmpty(inputPassword)) {
            tilPassword.setError("Please enter a password");
            valid = false;
        } else if (!PasswordChecklist.isValid(inputPassword.getText())) {
            // Inline checklist under the field already shows exactly which
            // requirement(s) are unmet; this just reinforces it on submit.
            tilPassword.setError("Password doesn't meet the requirements below");
            valid = false;
        }

        if (isEmpty(inputConfirmPassword)) {
            tilConfirmPassword.setError("Please confirm your password");
            valid = false;
        }

        String password = inputPassword.getText().toString().trim();
        String confirmPassword = inputConfirmPassword.getText().toString().trim();
        // Runs even when a field is empty: password "Abc1" with an empty confirm first gets
        // "Please confirm your password", then this replaces it with "Passwords do not match". Two
        // empty fields are equal, so only the empty-field errors show.
        if (!password.equals(confirmPassword)) {
            tilConfirmPassword.setError("Passwords do not match");
            valid = false;
        }

        return valid;
    }

    /**
     * Includes the phone box, which is reset separately because it has no TextInputLayout.
     */
    private void clearAllErrors() {
        clearError(tilFirstName);
        clearError(tilLastName);
        clearError(tilBirthDate);
        clearPhoneError();
        clearError(tilEmail);
        clearError(tilBarangay);
        clearError(tilSex);
        clearError(tilHouseAddress);
        clearError(tilPassword);
        clearError(tilConfirmPassword);
    }

    private void showPhoneError(String message) {
        // The error state swaps the box background drawable; clearPhoneError restores the normal
        // one.
        boxPhone.setBackgroundResource(R.drawable.bg_phone_box_error);
        tvPhoneError.setText(message);
        tvPhoneError.setVisibility(View.VISIBLE);
    }

    private void clearPhoneError() {
        boxPhone.setBackgroundResource(R.drawable.bg_phone_box_normal);
        tvPhoneError.setVisibility(View.GONE);
    }

    /**
     * A null or whitespace-only text counts as empty.
     */
    private boolean isEmpty(TextInputEditText editText) {
        return editText.getText() == null || editText.getText().toString().trim().isEmpty();
    }

    /**
     * Walks the DatePicker's view tree recursively and makes every EditText in it unfocusable with
     * no soft keyboard, so dates can only be chosen by tapping.
     */
    private void disableDatePickerKeyboard(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setShowSoftInputOnFocus(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                disableDatePickerKeyboard(viewGroup.getChildAt(i));
            }
        }
    }

    /** Small inline TextWatcher so we can pass a simple one-line callback. */
    private static final class SimpleWatcher implements TextWatcher {
        /**
         * Runs after each change to the watched text, including changes made by setText.
         */
        private final Runnable callback;
        SimpleWatcher(Runnable callback) { this.callback = callback; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        /**
         * Only afterTextChanged does work; the other two callbacks are left empty.
         */
        @Override public void afterTextChanged(Editable s) { callback.run(); }
    }
}
