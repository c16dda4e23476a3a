/*
 * Loads the resident's profile from edit_profile.php, fills an edit form with it, and sends the
 * edited contact details, needs flags and household members back to the same endpoint. onCreate
 * wires the views and listeners and then calls loadProfile, whose success path hands the body to
 * bind; bind fills the fields, swaps in server-sent member-type and relationship lists and
 * rebuilds one block per household member through addDependentRow. Each block keeps a fixed child
 * order and carries its ProofBox as its view tag, and saveProfile depends on both when it walks
 * the blocks to validate and collect them. One ProofPicker serves every proof box, and saveProfile
 * posts plain JSON when no new photo was picked or a multipart request when one was.
 */
package com.brisalix.imergency;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brisalix.imergency.network.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editable profile page.
 *
 * Editable: phone, email, PWD, pregnancy + due month, medical-assistance
 * need, and the household members (add, edit, remove).
 *
 * Each household member has a name, a type, a relationship and, for Pregnant,
 * a due month. The member-type and relationship lists are loaded from the
 * server when it sends them.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * progress and scrollContent are toggled opposite each other while the profile loads, so the
     * form is hidden until bind has data to show.
     */
    private View progress, scrollContent;
    private ScrollView plainScrollView;
    private TextView tvError;
    private EditText etFullName, etPhone, etEmail;
    private CheckBox cbPwd;
    private CheckBox cbPregnant;
    private View rowDueMonth;
    private TextView tvDueMonth;
    private CheckBox cbNeedsMedical;
    private LinearLayout containerDependentRows;
    private View btnAddDependent, btnSave;
    /**
     * Proof boxes for the resident's own PWD and medical needs; each is inserted under its row and
     * shown only while that row's checkbox is checked.
     */
    private ProofBox pwdProof, medicalProof;
    private ProofPicker proofPicker;

    // Defaults, replaced by the lists from edit_profile.php when present.
    private String[][] memberTypes = HouseholdUi.DEFAULT_TYPES;
    /**
     * bind replaces this whole list rather than appending to it. Pickers read the field at tap
     * time, so after bind every row offers the server list.
     */
    private List<String> relationships = new ArrayList<>(HouseholdUi.DEFAULT_RELATIONSHIPS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_edit_profile);

        // The bottom padding takes the larger of the navigation-bar and keyboard insets, so the
        // form sits above an open keyboard. For example, a 48 px bar with an 800 px keyboard gives
        // 800 px of padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        progress = findViewById(R.id.progress_edit_profile);
        scrollContent = findViewById(R.id.scroll_edit_profile);
        // This is the same view as scrollContent, typed as a ScrollView so it can be scrolled from code.
        plainScrollView = findViewById(R.id.scroll_edit_profile);
        tvError = findViewById(R.id.tv_edit_profile_error);

        etFullName = findViewById(R.id.et_full_name);
        etPhone = findViewById(R.id.et_phone);
        etEmail = findViewById(R.id.et_email);
        cbPwd = findViewById(R.id.cb_is_pwd);
        cbPregnant = findViewById(R.id.cb_is_pregnant);
        cbNeedsMedical = findViewById(R.id.cb_needs_medical);

        containerDependentRows = findViewById(R.id.container_dependent_rows);
        btnAddDependent = findViewById(R.id.btn_add_dependent);
        btnSave = findViewById(R.id.btn_save_profile);

        rowDueMonth = findViewById(R.id.row_due_month);
        tvDueMonth = findViewById(R.id.tv_due_month);
        // The due month starts empty; bind fills it from the server later.
        HouseholdUi.setDue(tvDueMonth, "");
        // After a month is picked, the background is reset to normal, which clears any error
        // border saveProfile set on this field.
        tvDueMonth.setOnClickListener(v -> HouseholdUi.pickDueMonth(this, tvDueMonth,
                val -> tvDueMonth.setBackgroundResource(R.drawable.bg_phone_box_normal)));
        // The due-month row follows the pregnancy checkbox whenever its state changes.
        cbPregnant.setOnCheckedChangeListener((b, on) ->
                rowDueMonth.setVisibility(on ? View.VISIBLE : View.GONE));

        // Tap the row to toggle its checkbox.
        findViewById(R.id.row_is_pwd).setOnClickListener(v -> cbPwd.toggle());
        findViewById(R.id.row_is_pregnant).setOnClickListener(v -> cbPregnant.toggle());
        findViewById(R.id.row_needs_medical).setOnClickListener(v -> cbNeedsMedical.toggle());

        // One picker shared by every proof box.
        proofPicker = new ProofPicker(this, () -> this);
        // Each self proof box is inserted directly after its needs row and starts hidden.
        pwdProof = addSelfProof(findViewById(R.id.row_is_pwd), "A photo of your PWD ID. The barangay checks it before your priority is added.");
        medicalProof = addSelfProof(findViewById(R.id.row_needs_medical), "A photo of a medical certificate, prescription or dialysis card. The barangay checks it before your priority is added.");
        // These listeners are set before loadProfile, so the setChecked calls in bind reach them
        // whenever the loaded state differs.
        cbPwd.setOnCheckedChangeListener((b, on) -> pwdProof.setVisible(on));
        cbNeedsMedical.setOnCheckedChangeListener((b, on) -> medicalProof.setVisible(on));

        // A new row starts blank with no review, so its proof box begins in the "none" state.
        btnAddDependent.setOnClickListener(v -> addDependentRow("", "", "", "", null));
        btnSave.setOnClickListener(v -> saveProfile());

        // The load runs last, after every listener is in place.
        loadProfile();
    }

    /**
     * Shows the spinner and hides the form, then fetches the profile. A failed request, or a body
     * without success true, shows a toast and closes the screen, so the user never edits a form
     * that was not filled.
     */
    private void loadProfile() {
        progress.setVisibility(View.VISIBLE);
        scrollContent.setVisibility(View.GONE);

        ApiClient.getInstance(this).get("edit_profile.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                progress.setVisibility(View.GONE);
                scrollContent.setVisibility(View.VISIBLE);
                // Only the body's success flag decides the outcome; httpCode is not examined.
                if (!body.optBoolean("success", false)) {
                    Toast.makeText(EditProfileActivity.this,
                            body.optString("error", "Couldn't load your profile."),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                bind(body);
            }
            @Override
            public void onError(String message) {
                progress.setVisibility(View.GONE);
                Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /** Shows a stored number in the local 09XXXXXXXXX form. */
    static String toLocalPhone(String raw) {
        if (raw == null) return "";
        String d = raw.replaceAll("[^0-9]", "");
        if (d.length() == 10 && d.startsWith("9")) return "0" + d;   // 9XXXXXXXXX -> 09XXXXXXXXX
        if (d.length() == 12 && d.startsWith("639")) return "0" + d.substring(2);   // 639XXXXXXXXX -> 09XXXXXXXXX
        return d;
    }

    private void bind(JSONObject d) {
        etFullName.setText(d.optString("fullName", ""));
        // Phone and email are checked with isNull first, so a JSON null gives an empty field
        // instead of literal text.
        etPhone.setText(d.isNull("phoneNumber") ? "" : toLocalPhone(d.optString("phoneNumber", "")));
        etEmail.setText(d.isNull("email") ? "" : d.optString("email", ""));
        cbPwd.setChecked(d.optBoolean("isPwd", false));
        cbPregnant.setChecked(d.optBoolean("isPregnant", false));
        // A male resident can't be pregnant — hide and clear the row.
        if ("Male".equals(d.optString("sex", ""))) {
            cbPregnant.setChecked(false);
            findViewById(R.id.row_is_pregnant).setVisibility(View.GONE);
        }
        // Visibility is set explicitly here because the checked-change listener fires only when
        // the state actually changes.
        rowDueMonth.setVisibility(cbPregnant.isChecked() ? View.VISIBLE : View.GONE);
        HouseholdUi.setDue(tvDueMonth, d.isNull("pregnancyDueMonth")
                ? "" : d.optString("pregnancyDueMonth", ""));
        cbNeedsMedical.setChecked(d.optBoolean("needsMedical", false));

        // Latest barangay review of the resident's own proofs.
        bindReview(pwdProof, d.optJSONObject("pwdReview"));
        bindReview(medicalProof, d.optJSONObject("medicalReview"));
        // The boxes are shown only after their reviews are bound, and only for needs that are
        // checked.
        pwdProof.setVisible(cbPwd.isChecked());
        medicalProof.setVisible(cbNeedsMedical.isChecked());

        // Server member types replace the defaults only when the array is non-empty. Each entry
        // becomes a {value, label} pair, with the label falling back to the value. For example,
        // {"value":"Senior"} gives {"Senior","Senior"}, and an entry that is not an object gives
        // {"",""}.
        JSONArray mt = d.optJSONArray("memberTypes");
        if (mt != null && mt.length() > 0) {
            String[][] list = new String[mt.length()][2];
            for (int i = 0; i < mt.length(); i++) {
                JSONObject o = mt.optJSONObject(i);
                list[i][0] = o != null ? o.optString("value", "") : "";
                list[i][1] = o != null ? o.optString("label", list[i][0]) : "";
            }
            memberTypes = list;
        }
        JSONArray rel = d.optJSONArray("relationships");
        // Relationships are replaced only by a non-empty array; an entry read as missing becomes
        // "".
        if (rel != null && rel.length() > 0) {
            relationships = new ArrayList<>();
            for (int i = 0; i < rel.length(); i++) relationships.add(rel.optString(i, ""));
        }

        // Rows are cleared before rebuilding, so binding again does not duplicate members.
        containerDependentRows.removeAllViews();
        JSONArray deps = d.optJSONArray("dependents");
        if (deps != null) {
            for (int i = 0; i < deps.length(); i++) {
                JSONObject dep = deps.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (dep == null) continue;
                // Member keys use snake_case, unlike the camelCase top-level fields. A JSON-null
                // type or due month becomes "".
                addDependentRow(dep.optString("full_name", ""),
                        dep.optString("relationship", ""),
                        dep.isNull("member_type") ? "" : dep.optString("member_type", ""),
                        dep.isNull("due_month") ? "" : dep.optString("due_month", ""),
                        dep.optJSONObject("review"));
            }
        }
    }

    // ---- Proof boxes ----

    /** Place a hidden proof box directly under an own-profile needs row. */
    private ProofBox addSelfProof(View row, String hint) {
        ProofBox box = new ProofBox(this, proofPicker, hint);
        ViewGroup parent = (ViewGroup) row.getParent();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(12));
        lp.setMarginEnd(dp(12));
        lp.bottomMargin = dp(12);
        parent.addView(box.view(), parent.indexOfChild(row) + 1, lp);
        box.setVisible(false);
        return box;
    }

    /** Shows the server's review state in the box; no review means "none". */
    private static void bindReview(ProofBox box, JSONObject r) {
        if (r == null) {
            box.setServerState("none", null, false);
            return;
        }
        box.setServerState(r.optString("status", "none"),
                r.isNull("reason") ? null : r.optString("reason", null),
                r.optBoolean("has_photo", false));
    }

    /** True when this member type needs a proof photo. */
    private static boolean needsProof(String type) {
        // Only Child, Senior and PWD need proof. Pregnant, an empty value or null all return
        // false.
        return "Child".equals(type) || "Senior".equals(type) || "PWD".equals(type);
    }

    /** The advisory sentence shown above the slot for {@code type}. */
    private static String proofHint(String type) {
        // Any type other than Child or Senior gets the PWD sentence, including types whose box
        // stays hidden.
        if ("Child".equals(type))
            return "A photo of the birth certificate, school ID or any ID that shows the birthdate.";
        if ("Senior".equals(type))
            return "A photo of the senior citizen ID or any ID that shows the birthdate.";
        return "A photo of the PWD ID.";
    }

    // ---- Dependent rows: name + type + relationship (+ due month for Pregnant) ----

    /** Identity of a member (normalised name + type), used to tell an edited row from the loaded one. */
    private static String keyOf(String name, String type) {
        // Whitespace is collapsed and the name lower-cased, so spacing or case edits still match
        // the loaded member; the type is compared exactly. For example, " X  Y " with Child gives
        // "x y|Child".
        return (name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT))
                + "|" + (type != null ? type : "");
    }

    /**
     * One family-member block: a name box + remove button on top, with tappable
     * Type ▾ and Relationship ▾ fields underneath, then a due-month field (for
     * Pregnant) and a proof slot. Loaded rows fill the fields in.
     */
    private void addDependentRow(String name, String relationship,
            String memberType, String dueMonth, final JSONObject review) {
        // The two text colours are resolved once and reused by the name field in this block.
        final int textPrimary = ContextCompat.getColor(this, R.color.home_text_primary);
        final int textSecondary = ContextCompat.getColor(this, R.color.home_text_secondary);

        // The outer vertical block holds the whole member; its 14 dp bottom margin separates
        // consecutive members.
        final LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams blockLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blockLp.bottomMargin = dp(14);
        block.setLayoutParams(blockLp);

        // Row 1: name + remove
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);

        final EditText etName = new EditText(this);
        etName.setHint("Name");
        etName.setText(name);
        etName.setSingleLine(true);
        etName.setBackgroundResource(R.drawable.bg_phone_box_normal);
        etName.setTextColor(textPrimary);
        etName.setHintTextColor(textSecondary);
        etName.setTextSize(14);
        etName.setPadding(dp(12), dp(10), dp(12), dp(10));
        // Zero width with weight 1 lets the name box take all the width left beside the remove
        // button.
        etName.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1f));
        // On focus, scroll to the bottom of the block so the pickers below stay in view.
        etName.setOnFocusChangeListener((v, hasFocus) -> {
            // The scroll is posted so it runs after the current focus change is handled. The
            // target adds the container's top to the block's bottom, because getBottom is measured
            // inside the container.
            if (hasFocus) v.post(() -> plainScrollView.smoothScrollTo(0,
                    containerDependentRows.getTop() + block.getBottom()));
        });

        TextView btnRemove = new TextView(this);
        btnRemove.setText("✕");
        btnRemove.setContentDescription("Remove family member");
        btnRemove.setTextColor(ContextCompat.getColor(this, R.color.home_danger));
        btnRemove.setTextSize(16);
        btnRemove.setPadding(dp(12), dp(8), dp(4), dp(8));
        // Removing the block also drops its proof box; saveProfile only reads the blocks still
        // attached.
        btnRemove.setOnClickListener(v -> containerDependentRows.removeView(block));

        top.addView(etName);
        top.addView(btnRemove);

        // Row 2: type + relationship pickers side by side, sharing the width.
        LinearLayout pickers = new LinearLayout(this);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams pickLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickLp.topMargin = dp(8);
        pickers.setLayoutParams(pickLp);

        final TextView tvType = pickerField("Type");
        // The raw type value is kept as the tag, while the text shows the matching label from
        // memberTypes.
        tvType.setTag(memberType == null ? "" : memberType);
        tvType.setText(HouseholdUi.typeLabel(memberTypes, memberType));
        LinearLayout.LayoutParams typeLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
        typeLp.setMarginEnd(dp(8));
        tvType.setLayoutParams(typeLp);

        // Due-month picker — spans the full width under the pair, shown only
        // while Pregnant is the selected type.
        final TextView tvDue = pickerField("Due month and year");
        LinearLayout.LayoutParams dueLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        dueLp.topMargin = dp(8);
        tvDue.setLayoutParams(dueLp);
        HouseholdUi.setDue(tvDue, dueMonth);
        // At creation, the due field is visible only for a loaded Pregnant member; the type picker
        // updates it after that.
        tvDue.setVisibility("Pregnant".equals(memberType) ? View.VISIBLE : View.GONE);
        tvDue.setOnClickListener(v -> HouseholdUi.pickDueMonth(this, tvDue,
                val -> tvDue.setBackgroundResource(R.drawable.bg_phone_box_normal)));

        // Proof slot for this member, starting from the loaded review.
        final ProofBox proof = new ProofBox(this, proofPicker, proofHint(memberType));
        // The key is captured from the values the row was created with. A new blank row has key
        // "|" and a null review, so edits to it only ever leave the box at "none".
        final String origKey = keyOf(name, memberType);
        bindReview(proof, review);
        LinearLayout.LayoutParams proofLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        proofLp.topMargin = dp(8);
        proof.view().setLayoutParams(proofLp);
        // The box starts visible only when the loaded type needs proof.
        proof.setVisible(needsProof(memberType));

        // Keep the slot in step as the row is edited: show the right sentence for
        // the chosen type, hide it for types without proof, and drop the loaded
        // review once the row no longer matches the member it was loaded for.
        final Runnable refreshProof = () -> {
            String t = HouseholdUi.value(tvType);
            String n = etName.getText() != null ? etName.getText().toString() : "";
            proof.setHint(proofHint(t));
            proof.setVisible(needsProof(t));
            if (keyOf(n, t).equals(origKey)) {
                bindReview(proof, review);
            } else if (!"none".equals(proof.status())) {
                proof.setServerState("none", null, false);
            }
        };
        etName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each finished edit to the name recomputes the key and the box state.
            @Override public void afterTextChanged(Editable s) { refreshProof.run(); }
        });

        // memberTypes is read when the field is tapped. After a pick, the callback clears the
        // error border, shows the due field only for Pregnant, and refreshes the proof box.
        tvType.setOnClickListener(v -> HouseholdUi.pick(this, "Type", memberTypes, tvType, val -> {
            tvType.setBackgroundResource(R.drawable.bg_phone_box_normal);
            tvDue.setVisibility("Pregnant".equals(HouseholdUi.value(tvType))
                    ? View.VISIBLE : View.GONE);
            refreshProof.run();
        }));

        // Relationship picker, offering the relationship list with the current value.
        final TextView tvRel = pickerField("Relationship");
        // A null relationship is stored as an empty tag, while the text is set to the value as
        // given.
        tvRel.setTag(relationship != null ? relationship : "");
        tvRel.setText(relationship);
        tvRel.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1f));
        // The choices are rebuilt on every tap from the current relationships list and the row's
        // current value.
        tvRel.setOnClickListener(v -> HouseholdUi.pick(this, "Relationship",
                HouseholdUi.relationshipChoices(relationships, HouseholdUi.value(tvRel)), tvRel,
                val -> tvRel.setBackgroundResource(R.drawable.bg_phone_box_normal)));

        pickers.addView(tvType);
        pickers.addView(tvRel);

        // Children go in at index 0 (name row), 1 (pickers) and 2 (due field), followed by the
        // proof view. saveProfile casts by these indexes, so reordering them would break its
        // reads.
        block.addView(top);
        block.addView(pickers);
        block.addView(tvDue);
        block.addView(proof.view());

        // saveProfile reads the fields by position and the proof box from the tag.
        block.setTag(proof);

        containerDependentRows.addView(block);
    }

    /** Styled, read-only, tappable "Field ▾" box used for the pickers + due month. */
    private TextView pickerField(String hint) {
        // Builds a field that looks like an input but is a tappable TextView; values are chosen
        // through pickers, not typed.
        TextView tv = new TextView(this);
        tv.setHint(hint);                 // shown when no value is set
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
        tv.setBackgroundResource(R.drawable.bg_phone_box_normal);
        tv.setTextColor(ContextCompat.getColor(this, R.color.home_text_primary));
        tv.setHintTextColor(ContextCompat.getColor(this, R.color.home_text_secondary));
        tv.setTextSize(14);
        tv.setPadding(dp(12), 0, dp(8), 0);
        tv.setClickable(true);
        tv.setFocusable(true);
        // Tint the chevron with the secondary text colour.
        Drawable chev = ContextCompat.getDrawable(this, R.drawable.ic_chevron_down);
        if (chev != null) {
            // mutate gives this field its own drawable state, so the tint does not spread to other
            // uses of the same chevron.
            chev = chev.mutate();
            chev.setTint(ContextCompat.getColor(this, R.color.home_text_secondary));
            // setCompoundDrawables uses the bounds as given, so they must be set first; here they
            // are 20 dp square.
            chev.setBounds(0, 0, dp(20), dp(20));
            tv.setCompoundDrawables(null, null, chev, null);
        }
        return tv;
    }

    // ---- Save ----

    private void saveProfile() {
        String phone = etPhone.getText() != null ? etPhone.getText().toString().trim() : "";
        String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";

        // Validate all fields first, then report one message with all invalid borders.
        etPhone.setBackgroundResource(R.drawable.bg_phone_box_normal);
        etEmail.setBackgroundResource(R.drawable.bg_phone_box_normal);

        boolean phoneValid = true;
        boolean emailValid = true;
        String firstError = null;

        if (phone.isEmpty()) {
            phoneValid = false;
            etPhone.setBackgroundResource(R.drawable.bg_phone_box_error);
            firstError = "Phone number is required";
        } else if (!phone.matches("^09\\d{9}$")) {
            phoneValid = false;
            etPhone.setBackgroundResource(R.drawable.bg_phone_box_error);
            firstError = "Enter your 11-digit mobile number starting with 09 (e.g., 09061234567)";
        }

        // An empty email and one that fails Android's EMAIL_ADDRESS pattern are treated alike.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailValid = false;
            etEmail.setBackgroundResource(R.drawable.bg_phone_box_error);
            if (firstError == null) firstError = "A valid email is required";
        }

        // When both fields fail, the phone message wins because it was set first, but both borders
        // turn red.
        if (!phoneValid || !emailValid) {
            showError(firstError);
            return;
        }

        String due = HouseholdUi.value(tvDueMonth);
        tvDueMonth.setBackgroundResource(R.drawable.bg_phone_box_normal);
        // The due month is required only while pregnancy is checked, and it is sent only in that
        // case.
        if (cbPregnant.isChecked() && due.isEmpty()) {
            tvDueMonth.setBackgroundResource(R.drawable.bg_phone_box_error);
            showError("Choose your due month and year");
            return;
        }

        // Proofs: every checked self box must validate; a newly picked photo is uploaded.
        Map<String, File> files = new HashMap<>();
        boolean proofsOk = true;
        if (cbPwd.isChecked()) {
            // A box that validates but has no newly picked file adds nothing to files.
            if (!pwdProof.validate()) proofsOk = false;
            else if (pwdProof.file() != null) files.put("proof_pwd", pwdProof.file());
        }
        if (cbNeedsMedical.isChecked()) {
            if (!medicalProof.validate()) proofsOk = false;
            else if (medicalProof.file() != null) files.put("proof_medical", medicalProof.file());
        }
        if (!proofsOk) {
            showError("Add a photo of the proof for each checked item");
            return;
        }

        JSONArray dependents = new JSONArray();
        // The loop index i counts every child, including skipped blank rows, so the proof part
        // name follows the block's position. For example, the third block's photo is sent as
        // "proof_f2".
        for (int i = 0; i < containerDependentRows.getChildCount(); i++) {
            View blockView = containerDependentRows.getChildAt(i);
            if (!(blockView instanceof LinearLayout)) continue;
            LinearLayout block = (LinearLayout) blockView;
            // A child without at least a name row and a picker row is skipped.
            if (block.getChildCount() < 2) continue;
            EditText etName = (EditText) ((LinearLayout) block.getChildAt(0)).getChildAt(0);
            // Second row holds the type + relationship pickers side by side.
            LinearLayout pickers = (LinearLayout) block.getChildAt(1);
            TextView tvType = (TextView) pickers.getChildAt(0);
            TextView tvRel = (TextView) pickers.getChildAt(1);
            String dn = etName.getText() != null ? etName.getText().toString().trim() : "";
            String dt = HouseholdUi.value(tvType);
            String dr = HouseholdUi.value(tvRel);
            // Skip rows that were left completely blank.
            if (dn.isEmpty() && dt.isEmpty() && dr.isEmpty()) continue;
            // Only the name border is reset here; the picker fields clear their own borders when a
            // value is chosen.
            etName.setBackgroundResource(R.drawable.bg_phone_box_normal);
            if (dn.isEmpty()) { etName.setBackgroundResource(R.drawable.bg_phone_box_error);
                showError("Enter the name of each family member"); return; }
            if (dt.isEmpty()) { tvType.setBackgroundResource(R.drawable.bg_phone_box_error);
                showError("Choose Child, Senior citizen, PWD or Pregnant for " + dn); return; }
            // Third child is the due-month field.
            TextView tvDue = block.getChildCount() > 2 ? (TextView) block.getChildAt(2) : null;
            String dd = tvDue != null ? HouseholdUi.value(tvDue) : "";
            if ("Pregnant".equals(dt) && dd.isEmpty()) {
                if (tvDue != null) tvDue.setBackgroundResource(R.drawable.bg_phone_box_error);
                showError("Choose the due month and year for " + dn); return;
            }
            if (dr.isEmpty()) { tvRel.setBackgroundResource(R.drawable.bg_phone_box_error);
                showError("Choose the relationship of " + dn); return; }
            // The proof box is read from the block tag set in addDependentRow.
            ProofBox proof = block.getTag() instanceof ProofBox ? (ProofBox) block.getTag() : null;
            String proofField = null;
            // A proof photo is checked only for types that need one; other types send no
            // proof_field.
            if (proof != null && needsProof(dt)) {
                if (!proof.validate()) {
                    showError("Add a proof photo for " + dn);
                    plainScrollView.smoothScrollTo(0, containerDependentRows.getTop() + block.getTop());
                    return;
                }
                if (proof.file() != null) {
                    // proof_field in the member's JSON names the multipart part carrying that
                    // member's photo.
                    proofField = "proof_f" + i;
                    files.put(proofField, proof.file());
                }
            }
            try {
                JSONObject dep = new JSONObject();
                dep.put("full_name", dn);
                dep.put("relationship", dr);
                dep.put("member_type", dt);
                // due_month is sent only for Pregnant members.
                if ("Pregnant".equals(dt)) dep.put("due_month", dd);
                if (proofField != null) dep.put("proof_field", proofField);
                dependents.put(dep);
            } catch (JSONException ignored) {}
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("phone_number", phone);
            payload.put("email", email);
            payload.put("is_pwd", cbPwd.isChecked());
            payload.put("is_pregnant", cbPregnant.isChecked());
            if (cbPregnant.isChecked()) payload.put("pregnancy_due_month", due);
            payload.put("needs_medical", cbNeedsMedical.isChecked());
            payload.put("dependents", dependents);
        } catch (JSONException e) {
            return;
        }

        // The button stays disabled until either callback runs, so the form cannot be sent twice
        // at once.
        btnSave.setEnabled(false);
        tvError.setVisibility(View.GONE);

        ApiClient.JsonCallback done = new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                btnSave.setEnabled(true);
                if (body.optBoolean("success", false)) {
                    String msg = body.optString("message", "Profile updated.");
                    // When proofs were sent, mention the barangay review instead of the generic line.
                    if (!files.isEmpty() && "Profile updated.".equals(msg)) {
                        msg = "Profile updated. Your barangay will review the proof.";
                    }
                    Toast.makeText(EditProfileActivity.this, msg, Toast.LENGTH_LONG).show();
                    // RESULT_OK tells the calling screen that the profile changed.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showError(body.optString("error", "Couldn't save your changes."));
                }
            }
            @Override
            public void onError(String message) {
                btnSave.setEnabled(true);
                showError(message);
            }
        };
        // Proof photos ride in one multipart request with the JSON as the `payload` field.
        if (files.isEmpty()) {
            // Without new photos, the payload goes out as a plain JSON body to the same endpoint.
            ApiClient.getInstance(this).post("edit_profile.php", payload, done);
        } else {
            Map<String, String> fields = new HashMap<>();
            fields.put("payload", payload.toString());
            ApiClient.getInstance(this).postMultipart("edit_profile.php", fields, files, done);
        }
    }

    // ---- helpers ----

    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, at density 2.75, dp(14) =
     * round(38.5) = 39.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
