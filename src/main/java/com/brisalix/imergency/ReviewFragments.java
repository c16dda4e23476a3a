package com.brisalix.imergency;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.chip.ChipGroup;
import com.brisalix.imergency.network.ApiConfig;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Review step of registration. It reads every value from the activity-scoped shared ViewModel and
 * rebuilds the display whenever one changes, so it always reflects the earlier steps' current
 * input.
 */
public class ReviewFragments extends Fragment {

    // --- Header card ---
    private TextView txtSeniorBadge;
    private TextView txtFullName, txtAge, txtAgeLine, txtBirthDate, txtSex, txtContact, txtEmail;
    private TextView txtBarangay, txtAddress;

    // --- Review Assistance ---
    private ChipGroup chipsAssistance;

    // --- Final Verification Checkbox ---
    private CheckBox cbConfirmAccurate;
    private CheckBox cbAgreeTerms;

    private SharedRegistrationViewModel sharedViewModel;

    private static final String TERMS_URL = ApiConfig.ORIGIN + "/web/public/terms.php";
    private static final String PRIVACY_URL = ApiConfig.ORIGIN + "/web/public/privacy.php";

    public ReviewFragments() {
        super(R.layout.activity_review_fragments);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, not the fragment, so this step sees the same instance the
        // earlier steps wrote into.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedRegistrationViewModel.class);

        // Must run before setupAgreeTermsLink(), because that method uses tvAgreeTermsLabel, which
        // is only assigned here.
        initializeViews(view);
        setupAgreeTermsLink();

        // --- EMAIL ---
        sharedViewModel.email.observe(getViewLifecycleOwner(), email -> setValue(txtEmail, email));

        // --- BARANGAY + ADDRESS ---
        sharedViewModel.barangay.observe(getViewLifecycleOwner(), barangay ->
                setValue(txtBarangay, (barangay == null || barangay.isEmpty()) ? null : "Brgy. " + barangay));
        // A null or empty address hides the extra line entirely instead of showing a dash.
        sharedViewModel.houseAddress.observe(getViewLifecycleOwner(), addr -> {
            txtAddress.setText(addr == null ? "" : addr);
            txtAddress.setVisibility(addr == null || addr.isEmpty() ? View.GONE : View.VISIBLE);
        });

        // --- SEX ---
        sharedViewModel.sex.observe(getViewLifecycleOwner(), sex -> setValue(txtSex, sex == null ? "" : sex));

        // --- PHONE NUMBER ---
        sharedViewModel.phoneNumber.observe(getViewLifecycleOwner(), phone -> {
            // Only an 11-digit number starting "09" is grouped 4-3-4, e.g. "09171234567" becomes
            // "0917 123 4567". Anything else is shown as entered, or as a dash when blank.
            if (phone != null && phone.length() == 11 && phone.startsWith("09")) {
                txtContact.setText(phone.substring(0, 4) + " " + phone.substring(4, 7) + " " + phone.substring(7));
            } else {
                setValue(txtContact, phone);
            }
        });

        // --- NAME (Combined) ---
        // Both observers call the same updater: whenever EITHER value changes, we rebuild
        // "First Last" from whatever's current.
        sharedViewModel.firstName.observe(getViewLifecycleOwner(), f -> updateName());
        // updateName() reads both values itself, so it does not matter which observer fires first
        // or whether the other value is set yet.
        sharedViewModel.lastName.observe(getViewLifecycleOwner(), l -> updateName());

        // --- BIRTH DATE & AGE ---
        sharedViewModel.birthDate.observe(getViewLifecycleOwner(), dob -> {
            setValue(txtBirthDate, getFormattedDate(dob));
            // A missing or unparseable birthdate gives 0. Then the age line is hidden, but txtAge
            // still shows "0".
            int age = calculateAge(dob);
            txtAge.setText(String.valueOf(age));
            txtAgeLine.setText(age > 0 ? age + " years old" : "");
            txtAgeLine.setVisibility(age > 0 ? View.VISIBLE : View.GONE);
            // The badge text switches at exactly 60 full years.
            txtSeniorBadge.setText(age >= 60 ? "Senior citizen: you get priority"
                    : "Senior citizen priority starts at 60");
        });

        // All three flags trigger a full rebuild of the chips from the current values, so each
        // chip reflects all three flags at once.
        sharedViewModel.isPwd.observe(getViewLifecycleOwner(), x -> renderChips());
        sharedViewModel.isPregnant.observe(getViewLifecycleOwner(), x -> renderChips());
        sharedViewModel.needsMedical.observe(getViewLifecycleOwner(), x -> renderChips());
    }

    // Asks the hosting CreateAccountActivity to switch to the given step.
    private void goToStep(int stepIndex) {
        // Does nothing when the fragment is hosted by any other activity.
        if (requireActivity() instanceof CreateAccountActivity) {
            ((CreateAccountActivity) requireActivity()).goToStep(stepIndex);
        }
    }

    // True only when both consent checkboxes are checked.
    public boolean areConsentsChecked() {
        // The null checks make this return false if it is called before the view exists.
        return cbConfirmAccurate != null && cbConfirmAccurate.isChecked()
                && cbAgreeTerms != null && cbAgreeTerms.isChecked();
    }

    private void initializeViews(View v) {
        // The two card headers each get an edit button that jumps back to the step where
        // that card's data was entered; the personal info card's rows are built in code.
        View headBasic = v.findViewById(R.id.head_basic);
        // Step indexes are zero-based: "From step 1" jumps to index 0 and "From step 2" to index
        // 1.
        headBasic(headBasic, R.drawable.ui_ic_idcard, "Personal Information", "From step 1", 0);
        View headAssist = v.findViewById(R.id.head_assistance);
        headBasic(headAssist, R.drawable.ui_ic_shield, "Help you may need", "From step 2", 1);

        LinearLayout rowsBasic = v.findViewById(R.id.rows_basic);
        txtFullName = row(rowsBasic, R.drawable.ui_ic_user, "Full name", false);
        txtBirthDate = row(rowsBasic, R.drawable.ui_ic_cake, "Birthdate", false);
        // Extra line under the birthdate that shows the age
        txtAgeLine = extraLine(txtBirthDate);
        txtSex = row(rowsBasic, R.drawable.ui_ic_user2, "Sex", false);
        txtContact = row(rowsBasic, R.drawable.ui_ic_phone, "Mobile number", false);
        txtEmail = row(rowsBasic, R.drawable.ui_ic_mail, "Email (will be used to sign in)", false);
        txtBarangay = row(rowsBasic, R.drawable.ui_ic_pin, "Barangay and house address", false);
        txtAddress = extraLine(txtBarangay);

        // Password row: the password itself is never shown, only a static green confirmation.
        TextView tvPassword = row(rowsBasic, R.drawable.ui_ic_lock, "Password", true);
        tvPassword.setText("Set and hidden");
        int greenPassword = ContextCompat.getColor(requireContext(), R.color.home_success);
        tvPassword.setTextColor(greenPassword);
        android.graphics.drawable.Drawable okDot = ContextCompat.getDrawable(requireContext(), R.drawable.ui_ic_check);
        if (okDot != null) {
            // mutate() keeps the green tint from changing other users of the same check drawable.
            okDot = okDot.mutate();
            okDot.setTint(greenPassword);
            int s = dp(15);
            // setCompoundDrawablesRelative draws with the bounds as given, so they must be set
            // first.
            okDot.setBounds(0, 0, s, s);
            tvPassword.setCompoundDrawablesRelative(okDot, null, null, null);
            tvPassword.setCompoundDrawablePadding(dp(6));
        }

        // Age, senior badge and assistance chips
        txtAge = v.findViewById(R.id.txt_Age);
        txtSeniorBadge = v.findViewById(R.id.txt_senior_badge);
        chipsAssistance = v.findViewById(R.id.chips_assistance);

        // Checkboxes for Final Verification
        cbConfirmAccurate = v.findViewById(R.id.cb_confirm_accurate);
        cbAgreeTerms = v.findViewById(R.id.cb_agree_terms);

        // Each checkbox state change re-evaluates the next button to keep it synced
        CompoundButton.OnCheckedChangeListener refreshBtn = (b, c) -> {
            if (requireActivity() instanceof CreateAccountActivity) {
                ((CreateAccountActivity) requireActivity()).refreshNextButtonLook();
            }
        };
        cbConfirmAccurate.setOnCheckedChangeListener(refreshBtn);
        cbAgreeTerms.setOnCheckedChangeListener(refreshBtn);

        // Tapping the label text (not just the tiny checkbox box) should also toggle the checkbox
        v.findViewById(R.id.tv_confirm_label).setOnClickListener(cv -> cbConfirmAccurate.toggle());

        // Must be assigned before setupAgreeTermsLink() runs.
        tvAgreeTermsLabel = v.findViewById(R.id.tv_agree_terms_label);
    }

    // ---- Card headers + rows ----

    // Fills a card header's icon, title, "From step" subtitle, and the edit button
    // that goes back to the step for that card.
    private void headBasic(View h, int iconRes, String title, String sub, int targetStepIndex) {
        ((ImageView) h.findViewById(R.id.rh_icon)).setImageResource(iconRes);
        ((TextView) h.findViewById(R.id.rh_title)).setText(title);
        ((TextView) h.findViewById(R.id.rh_sub)).setText(sub);
        View edit = h.findViewById(R.id.rh_edit);
        edit.setContentDescription("Edit " + title);
        edit.setOnClickListener(v -> goToStep(targetStepIndex));
    }

    // Builds one labeled review row: a blue-tinted icon box on the left, then a
    // small grey label over a bold value underneath. Appends a hairline divider unless
    // this is the last row. Returns the value TextView.
    private TextView row(LinearLayout parent, int iconRes, String label, boolean last) {
        LinearLayout r = new LinearLayout(requireContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.TOP);
        r.setPadding(0, dp(12), 0, dp(12));

        // the icon box on the left
        android.widget.FrameLayout iconBox = new android.widget.FrameLayout(requireContext());
        iconBox.setBackgroundResource(R.drawable.bg_review_icon);
        android.widget.ImageView icon = new android.widget.ImageView(requireContext());
        icon.setImageResource(iconRes);
        icon.setImageTintList(android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.brand_blue)));
        // The icon is decorative, so TalkBack reads only the label and value.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        android.widget.FrameLayout.LayoutParams ip = new android.widget.FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER);
        iconBox.addView(icon, ip);
        r.addView(iconBox, new LinearLayout.LayoutParams(dp(34), dp(34)));

        // label + value column
        LinearLayout col = new LinearLayout(requireContext());
        col.setOrientation(LinearLayout.VERTICAL);
        TextView lab = text(label, 11.5f, R.font.poppins, R.color.home_text_secondary);
        col.addView(lab);
        TextView val = text("", 14.5f, R.font.poppins_semibold, R.color.home_text_primary);
        val.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(val);
        // Zero width with weight 1 gives the column all width left after the 34dp icon box.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cp.setMarginStart(dp(12));
        r.addView(col, cp);
        parent.addView(r);

        // a hairline divider between rows (not after the last one)
        if (!last) {
            View line = new View(requireContext());
            line.setBackgroundColor(0xFFF0F3F7);
            // At least 1 pixel, because dp(1) rounds to 0 on screens with a density below 0.5.
            parent.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        }
        return val;
    }

    // Adds an extra small secondary-colored line under a row's value — used for the
    // age under Birthdate and the house address under the Barangay value.
    // Starts GONE until there's something to show.
    private TextView extraLine(TextView value) {
        TextView t = text("", 12.5f, R.font.poppins, R.color.home_text_secondary);
        t.setVisibility(View.GONE);
        ((ViewGroup) value.getParent()).addView(t);
        return t;
    }

    // Creates a TextView styled from code (used by row() and chip()) so we don't need a
    // separate XML layout for every dynamic row. sizeSp is in scaled pixels.
    private TextView text(String s, float sizeSp, int fontRes, int colorRes) {
        TextView t = new TextView(requireContext());
        t.setText(s);
        // setTextSize(float) treats the number as sp, so the text follows the user's font scale.
        t.setTextSize(sizeSp);
        t.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
        Typeface tf = ResourcesCompat.getFont(requireContext(), fontRes);
        if (tf != null) t.setTypeface(tf);
        return t;
    }

    // Shows a placeholder dash when a value is missing or blank.
    private void setValue(TextView tv, String value) {
        // Whitespace-only text counts as missing too.
        tv.setText((value == null || value.trim().isEmpty()) ? "—" : value);
    }

    private int dp(float dp) {
        // Rounded to whole pixels. For example, 12dp at density 2.75 is 33px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---- "Help you may need" assistance chips (read-only mirror of step 2) ----
    // Always shows all three needs, each with a tick (yes) or cross (no)
    // and its own tinted background, non-interactive.
    private void renderChips() {
        // Cleared first because three observers call this, and some calls repeat; appending alone
        // would duplicate the chips.
        chipsAssistance.removeAllViews();
        // A flag that is null or not yet set is shown as "no".
        chip("Person with disability", Boolean.TRUE.equals(sharedViewModel.isPwd.getValue()));
        chip("Pregnant", Boolean.TRUE.equals(sharedViewModel.isPregnant.getValue()));
        chip("Medical condition", Boolean.TRUE.equals(sharedViewModel.needsMedical.getValue()));
    }

    // Builds one mirror chip: label + a tinted tick/cross icon on a rounded tinted background,
    // with no tap handling. setContentDescription makes TalkBack announce these as "...: yes/no".
    private void chip(String label, boolean need) {
        TextView c = text(label, 12.5f, R.font.poppins_semibold, need ? R.color.brand_blue : R.color.home_text_secondary);
        c.setPadding(dp(12), dp(7), dp(12), dp(7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(need ? 0xFFEEF4FF : 0xFFF2F4F7);
        bg.setCornerRadius(dp(14));
        c.setBackground(bg);
        android.graphics.drawable.Drawable icon = ContextCompat.getDrawable(requireContext(), need ? R.drawable.ui_ic_check : R.drawable.ui_ic_x);
        if (icon != null) {
            // mutate() keeps this tint from leaking into the shared tick and cross drawables used
            // by other chips.
            icon = icon.mutate();
            icon.setTint(need ? ContextCompat.getColor(requireContext(), R.color.brand_blue) : 0xFF98A2B3);
            icon.setBounds(0, 0, dp(13), dp(13));
            c.setCompoundDrawablePadding(dp(6));
            c.setCompoundDrawablesRelative(icon, null, null, null);
        }
        c.setContentDescription(label + (need ? ": yes" : ": no"));
        chipsAssistance.addView(c);
    }

    // Builds the "I agree to the Terms of Service and Privacy Policy." label as a
    // SpannableString — only the two phrases are linked, not the whole sentence.
    private TextView tvAgreeTermsLabel;
    private void setupAgreeTermsLink() {
        String full = "I agree to the Terms of Service and Privacy Policy.";
        SpannableString ss = new SpannableString(full);

        int linkColor = ContextCompat.getColor(requireContext(), R.color.brand_blue);

        applyLinkSpan(ss, full, "Terms of Service", TERMS_URL, linkColor);
        applyLinkSpan(ss, full, "Privacy Policy", PRIVACY_URL, linkColor);

        tvAgreeTermsLabel.setText(ss);
        // Without LinkMovementMethod, taps never reach the ClickableSpan's onClick.
        tvAgreeTermsLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Finds `phrase` inside `full` and attaches a tappable, colored, underlined ClickableSpan
    // to just that substring — the rest of the sentence stays plain.
    private void applyLinkSpan(SpannableString ss, String full, String phrase, String url, int linkColor) {
        // Links only the first occurrence of the phrase.
        int start = full.indexOf(phrase);
        if (start < 0) return; // safety: skip rather than crash if the sentence ever changes
        int end = start + phrase.length();
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either edge.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(linkColor);
                ds.setUnderlineText(true);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void updateName() {
        String f = sharedViewModel.firstName.getValue();
        String l = sharedViewModel.lastName.getValue();
        // trim() drops the joining space when one part is missing. If both are missing the result
        // is "", which setValue shows as a dash.
        String full = ((f != null ? f : "") + " " + (l != null ? l : "")).trim();
        setValue(txtFullName, full);
    }

    // --- Logic to Calculate Age for 'M/d/yyyy' format ---
    private int calculateAge(String dateOfBirth) {
        try {
            // "M" and "d" accept one or two digits, so both "8/5/2003" and "08/05/2003" parse.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

            LocalDate birthDate = LocalDate.parse(dateOfBirth, formatter);
            LocalDate currentDate = LocalDate.now();

            // Counts full years only, so one day before the 20th birthday still gives 19.
            return Period.between(birthDate, currentDate).getYears();
        } catch (Exception e) {
            // Also covers a null birthdate, because parse throws on null.
            return 0; // Fallback if the date string is messed up
        }
    }
    // --- Logic to Format Date for Display (e.g., "August 18, 2003") ---
    private String getFormattedDate(String serverDate) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
            Date date = inputFormat.parse(serverDate);

            // The desired format for the Review Screen
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
            return outputFormat.format(date);
        } catch (Exception e) {
            // Returns the raw string as is. A null input comes back null, and setValue then shows
            // a dash.
            return serverDate; // Fallback
        }
    }
}
