/*
 * Registration step that collects assistance details: PWD, pregnancy and medical-need checkboxes,
 * a pregnancy due month, proof photos for the PWD and medical items, and front and back ID photos.
 * All state lives in an activity-scoped SharedRegistrationViewModel. onViewCreated reads it back
 * into the widgets, so a recreated view shows earlier answers, and each listener writes changes
 * back at once. ID photos come from IdVerificationActivity through two result launchers that
 * return a "photo_path" extra. The host calls validateInputs to check and flag required items, and
 * saveData to copy the checkbox states into the view model.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.card.MaterialCardView;

import java.io.File;

public class AssistanceInfoFragments extends Fragment {

    /**
     * Assigned in onViewCreated. The launcher callbacks and saveData read it, so they rely on the
     * view having been created first; saveData checks for null.
     */
    private SharedRegistrationViewModel sharedViewModel;

    private CheckBox cbPwd, cbPregnant, cbMedical;
    private MaterialCardView cardScanId;
    private MaterialCardView cardScanPreview;
    private MaterialCardView cardScanPreviewBack;
    private ImageView ivScanPreview;
    private ImageView ivScanPreviewBack;
    private Button btnScanFront;
    private Button btnScanBack;
    private TextView txtScanLabel;
    private TextView txtScanLabelBack;
    private View frameScanIconFront;
    private View frameScanIconBack;
    private View regDueWrap;
    private TextView tvDueMonth;

    // Proof pickers for the support items the member claims (PWD/medical)
    private final ProofPicker proofPicker = new ProofPicker(this, () -> getContext());
    private ProofBox pwdProof;
    private ProofBox medicalProof;

    // Launcher for front of ID
    private final ActivityResultLauncher<Intent> frontIdLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Only RESULT_OK with data and a non-null "photo_path" changes anything,
                        // so a cancelled capture keeps the previous photo. The path is stored
                        // before the preview is shown. clearFrontError then removes the red border
                        // that validateInputs may have set.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            String photoPath = result.getData().getStringExtra("photo_path");
                            if (photoPath != null) {
                                sharedViewModel.idPhotoPath.setValue(photoPath);
                                showFrontCaptured(photoPath);
                                clearFrontError();
                            }
                        }
                    }
            );

    // Launcher for back of ID
    private final ActivityResultLauncher<Intent> backIdLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Same flow as the front launcher but without clearing an error, because
                        // validateInputs never flags the back side.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            String photoPath = result.getData().getStringExtra("photo_path");
                            if (photoPath != null) {
                                sharedViewModel.idPhotoBackPath.setValue(photoPath);
                                showBackCaptured(photoPath);
                            }
                        }
                    }
            );

    public AssistanceInfoFragments() {
        // Passing the layout to the Fragment constructor lets Fragment inflate it itself, so no
        // onCreateView override is needed.
        super(R.layout.activity_assistance_info_fragments);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoping to the activity gives every registration step the same view model instance, so
        // values survive this fragment's view being destroyed.
        sharedViewModel = new ViewModelProvider(requireActivity())
                .get(SharedRegistrationViewModel.class);

        cbPwd = view.findViewById(R.id.cb_pwd);
        cbPregnant = view.findViewById(R.id.cb_pregnant);
        cbMedical = view.findViewById(R.id.cb_medical);
        // Boolean.TRUE.equals treats a never-set (null) value as false. The boxes are checked
        // before any listener is attached, so restoring them does not write back to the view
        // model.
        cbPwd.setChecked(Boolean.TRUE.equals(sharedViewModel.isPwd.getValue()));
        cbPregnant.setChecked(Boolean.TRUE.equals(sharedViewModel.isPregnant.getValue()));
        cbMedical.setChecked(Boolean.TRUE.equals(sharedViewModel.needsMedical.getValue()));

        txtScanLabel = view.findViewById(R.id.txt_scan_label);
        txtScanLabelBack = view.findViewById(R.id.txt_scan_label_back);
        btnScanFront = view.findViewById(R.id.btn_scan_front);
        btnScanBack = view.findViewById(R.id.btn_scan_back);
        cardScanId = view.findViewById(R.id.card_scan_id);
        cardScanPreview = view.findViewById(R.id.card_scan_preview);
        cardScanPreviewBack = view.findViewById(R.id.card_scan_preview_back);
        ivScanPreview = view.findViewById(R.id.iv_scan_preview);
        ivScanPreviewBack = view.findViewById(R.id.iv_scan_preview_back);
        frameScanIconFront = view.findViewById(R.id.frame_scan_icon_front);
        frameScanIconBack = view.findViewById(R.id.frame_scan_icon_back);
        regDueWrap = view.findViewById(R.id.reg_due_wrap);
        tvDueMonth = view.findViewById(R.id.tv_reg_due_month);

        // Due month/year picker — prefilled
        HouseholdUi.setDue(tvDueMonth, sharedViewModel.pregnancyDueMonth.getValue());
        // The due-month row is visible only while the stored pregnancy flag is true.
        regDueWrap.setVisibility(
                Boolean.TRUE.equals(sharedViewModel.isPregnant.getValue()) ? View.VISIBLE : View.GONE);
        tvDueMonth.setOnClickListener(v ->
                HouseholdUi.pickDueMonth(requireContext(), tvDueMonth, val -> {
                    // Storing the picked value and resetting the background clears the error state
                    // that validateInputs sets when the due month is missing.
                    sharedViewModel.pregnancyDueMonth.setValue(val);
                    tvDueMonth.setBackgroundResource(R.drawable.bg_phone_box_normal);
                }));

        // Keeps the stored flag and the due-row visibility in step with the checkbox. The due
        // month itself is kept when the box is unticked.
        cbPregnant.setOnCheckedChangeListener((b, checked) -> {
            sharedViewModel.isPregnant.setValue(checked);
            regDueWrap.setVisibility(checked ? View.VISIBLE : View.GONE);
        });

        // Medical special needs save live
        cbMedical.setOnCheckedChangeListener((b, checked) -> {
            sharedViewModel.needsMedical.setValue(checked);
            // medicalProof is only created further down in this method, hence the null check.
            if (medicalProof != null) medicalProof.setVisible(checked);
        });

        // Proof uploader embedded just under each support checkbox; shown only
        // when its checkbox is ticked.
        pwdProof = addProofBox(view.findViewById(R.id.row_pwd),
                "A photo of your PWD ID. The barangay checks it before your priority is added.",
                sharedViewModel.pwdProofPath);
        // Each box is inserted into the layout right after its row and saves its file path into
        // its own view-model field.
        medicalProof = addProofBox(view.findViewById(R.id.row_medical),
                "A photo of a medical certificate, prescription or dialysis card. The barangay checks it before your priority is added.",
                sharedViewModel.medicalProofPath);
        // Initial visibility follows the restored checkbox state; the listeners below keep it in
        // sync afterwards.
        pwdProof.setVisible(cbPwd.isChecked());
        medicalProof.setVisible(cbMedical.isChecked());

        // listen to checkbox changes
        cbPwd.setOnCheckedChangeListener((b, c) ->
                { sharedViewModel.isPwd.setValue(c); pwdProof.setVisible(c); });
        // Tapping anywhere on a row toggles its checkbox, which fires that checkbox's change
        // listener and so updates the view model too.
        view.findViewById(R.id.row_pwd).setOnClickListener(v -> cbPwd.toggle());
        view.findViewById(R.id.row_pregnant).setOnClickListener(v -> { cbPregnant.toggle(); });

        // Pregnancy is female-only — hide the row for Male, clear if it was on.
        View rowPregnant = view.findViewById(R.id.row_pregnant);
        // Only the exact string "Male" hides the pregnancy row; null or any other value shows it.
        // Unchecking fires the pregnancy listener. The flag is then set false and the due row
        // hidden again unconditionally, which also covers a stored true with an unchecked box.
        sharedViewModel.sex.observe(getViewLifecycleOwner(), sx -> {
            boolean male = "Male".equals(sx);
            rowPregnant.setVisibility(male ? View.GONE : View.VISIBLE);
            if (male && cbPregnant.isChecked()) cbPregnant.setChecked(false);
            if (male) { sharedViewModel.isPregnant.setValue(false); regDueWrap.setVisibility(View.GONE); }
        });
        view.findViewById(R.id.row_medical).setOnClickListener(v -> cbMedical.toggle());

        // Restore front photo if returning to this step
        String existingFrontPath = sharedViewModel.idPhotoPath.getValue();
        // Returning to this step shows any saved photo again. A null or empty path means no photo.
        if (existingFrontPath != null && !existingFrontPath.isEmpty()) {
            showFrontCaptured(existingFrontPath);
        }
        // Restore back photo if returning to this step
        String existingBackPath = sharedViewModel.idPhotoBackPath.getValue();
        if (existingBackPath != null && !existingBackPath.isEmpty()) {
            showBackCaptured(existingBackPath);
        }

        // Front card / front button
        View.OnClickListener launchFront = v -> {
            // The "side" extra tells the capture screen which face to take. Each side has its own
            // launcher, so results never mix.
            Intent intent = new Intent(requireContext(), IdVerificationActivity.class);
            intent.putExtra("side", "front");
            frontIdLauncher.launch(intent);
        };
        cardScanId.setOnClickListener(launchFront);
        btnScanFront.setOnClickListener(launchFront);

        // Back card / back button
        View.OnClickListener launchBack = v -> {
            Intent intent = new Intent(requireContext(), IdVerificationActivity.class);
            intent.putExtra("side", "back");
            backIdLauncher.launch(intent);
        };
        view.findViewById(R.id.card_scan_id_back).setOnClickListener(launchBack);
        btnScanBack.setOnClickListener(launchBack);
    }

    // Creates a ProofBox with the given hint, restores any saved proof, wires
    // onChange to persist the file path into the shared view model, and inserts
    // the box as a sibling directly after its checkbox row so it shows under
    // that row. The caller sets its visibility from the checkbox.
    private ProofBox addProofBox(View rowCard, String hint, MutableLiveData<String> store) {
        // A saved proof is restored only if the path is non-empty and the file still exists on
        // disk. On change, the absolute path is stored, or "" once the box has no file. The box is
        // added at the row's index plus one in the row's parent, which must be a ViewGroup. For
        // example, a row at index 2 puts the box at 3. The -4dp top margin pulls it up against the
        // row.
        ProofBox box = new ProofBox(requireContext(), proofPicker, hint);
        String saved = store.getValue();
        if (saved != null && !saved.isEmpty() && new File(saved).exists()) {
            box.setFile(new File(saved));
        }
        box.setOnChange(() ->
                store.setValue(box.file() != null ? box.file().getAbsolutePath() : ""));
        ViewGroup parent = (ViewGroup) rowCard.getParent();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = -dp(4);
        lp.bottomMargin = dp(10);
        parent.addView(box.view(), parent.indexOfChild(rowCard) + 1, lp);
        return box;
    }

    // ----------------------------------------------------------------
    // Show captured front photo inside the card
    // ----------------------------------------------------------------
    private void showFrontCaptured(String path) {
        // decodeFile returns null for a missing or unreadable file. The card still switches to the
        // captured state, just without an image.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            ivScanPreview.setImageBitmap(bitmap);
        }
        cardScanPreview.setVisibility(View.VISIBLE);
        frameScanIconFront.setVisibility(View.GONE);
        txtScanLabel.setText("Front ID attached — tap to retake");
        btnScanFront.setText("Retake Photo");
    }

    // ----------------------------------------------------------------
    // Show captured back photo inside the card
    // ----------------------------------------------------------------
    private void showBackCaptured(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            ivScanPreviewBack.setImageBitmap(bitmap);
        }
        cardScanPreviewBack.setVisibility(View.VISIBLE);
        frameScanIconBack.setVisibility(View.GONE);
        txtScanLabelBack.setText("Back ID attached — tap to retake");
    }

    // ----------------------------------------------------------------
    // Validation — front scan is required
    // Turns the card border red if no photo yet
    // ----------------------------------------------------------------
    public boolean validateInputs() {
        // Checks the stored path, not the preview, so a photo restored from the view model counts.
        // Every check below runs, so all failing fields are marked in a single pass.
        String frontPath = sharedViewModel.idPhotoPath.getValue();
        boolean hasFront = frontPath != null && !frontPath.isEmpty();

        if (!hasFront) {
            cardScanId.setStrokeColor(
                    ContextCompat.getColor(requireContext(), R.color.home_danger));
            // A 2dp red stroke marks the missing front photo. At density 2.0 that is 4 px.
            cardScanId.setStrokeWidth(dp(2));
        } else {
            clearFrontError();
        }

        // Ticked items must have their due month or proof photo.
        // Unticked items never block anything.
        boolean dueOk = true;
        // Widget null checks let this run even if the view was never created; in that case the
        // optional items pass.
        if (cbPregnant != null && cbPregnant.isChecked()) {
            String due = sharedViewModel.pregnancyDueMonth.getValue();
            dueOk = due != null && !due.isEmpty();
            // An empty due string counts as missing, matching how the date is stored.
            tvDueMonth.setBackgroundResource(dueOk ? R.drawable.bg_phone_box_normal
                    : R.drawable.bg_phone_box_error);
            if (!dueOk) android.widget.Toast.makeText(requireContext(),
                    "Choose your due month and year", android.widget.Toast.LENGTH_SHORT).show();
        }
        boolean proofOk = true;
        // Each ticked support item needs its ProofBox to pass validate(); unticked items are
        // skipped. A single toast covers both failures.
        if (cbPwd != null && cbPwd.isChecked() && pwdProof != null) {
            if (!pwdProof.validate()) proofOk = false;
        }
        if (cbMedical != null && cbMedical.isChecked() && medicalProof != null) {
            if (!medicalProof.validate()) proofOk = false;
        }
        if (!proofOk) {
            android.widget.Toast.makeText(requireContext(),
                    "Add a photo of the proof for each checked item",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
        // The result is true only when the front photo, the due month (if pregnant) and the proofs
        // (if ticked) are all present.
        return hasFront && dueOk && proofOk;
    }

    private void clearFrontError() {
        // Restores the normal 1dp border colour used while no error is shown.
        cardScanId.setStrokeColor(
                ContextCompat.getColor(requireContext(), R.color.home_input_border));
        cardScanId.setStrokeWidth(dp(1));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, at density 2.625, dp(4) gives 10.5,
        // which rounds to 11; dp(10) gives 26.25, which rounds to 26.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    // Save checkboxes into SharedRegistrationViewModel
    public void saveData() {
        // An unbound checkbox is written as false. The PWD and medical proof paths and the due
        // month are left unchanged here.
        if (sharedViewModel != null) {
            sharedViewModel.isPwd.setValue(cbPwd != null && cbPwd.isChecked());
            sharedViewModel.isPregnant.setValue(cbPregnant != null && cbPregnant.isChecked());
            sharedViewModel.needsMedical.setValue(cbMedical != null && cbMedical.isChecked());
        }
    }
}
