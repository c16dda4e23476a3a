/*
 * Collects a missing-person report over three form panes (who the person is, when and where they
 * were last seen, what happened and how to reach the reporter) and uploads it as a multipart POST
 * with a required photo, then shows a fourth "sent" pane built from the server's reply. All form
 * state lives in the activity's fields; chip taps, pickers and launcher callbacks write to them,
 * showPage swaps the visible pane, next checks only the current pane, and confirmThenSubmit checks
 * everything before a confirm sheet calls submit. onCreate must bind views and register the result
 * launchers before any click can fire, and must build the chips before applyAgeRule styles them.
 * The shared location tracker starts early when permission allows. It is stopped when a send ends
 * with the screen gone or the send succeeds, or on destroy when no send is in flight.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.chip.ChipGroup;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Missing person report, posted to missing_person_submit.php.
 *
 * Four panes in one ScrollView: Person → Last seen → Send → Sent. The form
 * keeps its state while moving between steps.
 */
public class MissingPersonActivity extends AppCompatActivity {

    /** Distance limit passed to the pin adjuster, in metres. */
    private static final int PIN_LIMIT_M = 15000;

    /** Fallback centre for the pin when there is no location fix. */
    private static final double DEFAULT_LAT = 14.0199;
    private static final double DEFAULT_LNG = 121.0944;

    /**
     * Status text that clearLeave-free resets restore: clearPin puts this back, in the slate
     * colour, whenever the pin is removed.
     */
    private static final String NOT_PINNED = "Not pinned. The office will use the place you typed.";

    /**
     * The first entry is a placeholder: the "More…" dialog copies from index 1, so "Choose…" is
     * never offered or stored. Any entry picked there that matches a quick chip's label lights
     * that chip instead of the "More…" chip.
     */
    private static final String[] RELATIONSHIPS = {
            "Choose\u2026", "Parent", "Child", "Spouse or partner", "Sibling", "Grandparent",
            "Grandchild", "Other relative", "Guardian", "Neighbor", "Friend", "Co-worker", "Other",
    };
    /** The one-tap chips; every other value is offered under "More…". */
    private static final String[] QUICK_RELATIONSHIPS = {
            "Parent", "Child", "Sibling", "Grandparent", "Spouse or partner", "Other relative",
    };
    /**
     * The label text is also the stored and submitted value of the "sex" field; matching is done
     * by comparing chip text.
     */
    private static final String[] SEXES = {"Male", "Female"};

    /**
     * Index 0 is empty so that the page number 1 to 3 indexes its own name; page 4 never reads
     * this because showPage skips the step text on the sent pane.
     */
    private static final String[] STEP_NAMES = {"", "Person", "Last seen", "Send"};

    // ─── Chip states ──────────────────────────────────────────────────────────
    private static final int ST_OFF = 0;        // unselected, tappable
    private static final int ST_ON = 1;         // selected, tappable (toggle off)
    /**
     * Both age-driven states also make the chip disabled in styleChip, so a tap cannot change the
     * child or senior flag.
     */
    private static final int ST_LOCKED_ON = 2;  // selected, set from the age
    private static final int ST_DISABLED = 3;   // not set, set from the age

    /**
     * Palette read only by styleChip: ink, line and blue for the normal and selected looks, and
     * the three C_OFF values for the dashed disabled look.
     */
    private static final int C_INK = 0xFF26354B;
    private static final int C_LINE = 0xFFDCE4EF;
    private static final int C_BLUE = 0xFF0D6CEB;
    private static final int C_OFF_BG = 0xFFF1F4F8;
    private static final int C_OFF_LINE = 0xFFD3DBE6;
    private static final int C_OFF_TEXT = 0xFFA9B4C4;

    /**
     * Bound once in onCreate; showPage only changes their visibility, so typed text and chip
     * choices survive moving between panes.
     */
    private View header, page1, page2, page3, pageSent, sendRow, sentRow;
    private View bar1, bar2, bar3;
    private ImageView ivPhoto, ivSumPhoto;
    private EditText etName, etAge, etClothing, etMarks, etPlace, etMedicalNotes, etContact, etStory;
    private SwitchCompat swNearWater;
    private Button btnNext, btnSubmit;
    private TextView tvPinStatus, tvPinRemove, tvError, tvStep, tvAgeNote;
    private TextView chipChild, chipSenior, chipPwd, chipMedical, chipDementia, tvWhenText,
            tvSumTitle, tvSumLine, tvSumBadge;
    private ChipGroup sexGroup, flagsGroup, whenGroup, relGroup, receiveGroup;
    private ScrollView scroll;

    /**
     * Each list keeps its group's chips so a tap can restyle the whole group; the selected chip is
     * found by comparing its text with the stored value.
     */
    private final List<TextView> sexChips = new ArrayList<>();
    private final List<TextView> whenChips = new ArrayList<>();
    private final List<TextView> relChips = new ArrayList<>();
    /**
     * Shows "More…" when the relationship is empty or a quick value, and shows the chosen value
     * itself, selected, when it came from the dialog.
     */
    private TextView relMore;

    // ─── State ────────────────────────────────────────────────────────────────
    private int page = 1;
    /**
     * child and senior are written only by applyAgeRule; the other three flip with their chips.
     * All five feed the summary badge and the submitted is_* fields.
     */
    private boolean child, senior, pwd, medical, dementia;
    /**
     * The empty string means nothing chosen: an empty relationship blocks sending, while an empty
     * sex is sent as is.
     */
    private String sex = "", whenChoice = "", relationship = "";
    /**
     * Stays null until a when chip or the picker sets it; page 2 and the final check both refuse
     * to go on while it is null. Sent as epoch milliseconds.
     */
    private Long lastSeenMs;
    /**
     * Set together by the pin result and cleared together by clearPin; the coordinates are only
     * sent when both are non-null.
     */
    private Double pinLat, pinLng;
    private String pinBarangay = "";
    /**
     * Filled from settings.php by prefillContact and read by renderReceive; empty means the
     * generic "Your barangay" tag.
     */
    private String homeBarangay = "";
    /**
     * photoFile is the re-encoded upload file and photoBitmap its preview; usePhoto sets both only
     * after every step succeeds, so they always describe the same photo.
     */
    private File photoFile;
    private Bitmap photoBitmap;
    /**
     * The file the camera app writes into. It is saved in onSaveInstanceState and restored at the
     * top of onCreate, and the TakePicture callback clears it after each result.
     */
    private File pendingCameraFile;

    private VoiceInput voice;
    /**
     * Holds the VoiceInput that asked for the microphone until the permission result arrives; the
     * result handler reads it once and clears it.
     */
    private VoiceInput pendingVoice;

    /**
     * True from the moment the upload starts until either callback runs; it blocks a second send
     * and Back, and keeps onDestroy from stopping the location tracker mid-send.
     */
    private boolean sending = false;
    private int sentReportId = 0;

    private ActivityResultLauncher<String> pickPhotoLauncher;
    private ActivityResultLauncher<Uri> takePhotoLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<Intent> pinLauncher;
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String> micPermissionLauncher;
    private ActivityResultLauncher<Intent> speechLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else so that a camera result delivered to a recreated activity
        // still finds the file it was written to.
        String savedCameraPath = savedInstanceState != null
                ? savedInstanceState.getString("pending_camera_file") : null;
        if (savedCameraPath != null) pendingCameraFile = new File(savedCameraPath);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_missing_person);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and the keyboard, so
            // fields stay above the keyboard; for example bars.bottom 48 and ime.bottom 900 give
            // 900.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });

        ivPhoto = findViewById(R.id.mp_photo);
        ivSumPhoto = findViewById(R.id.mp_sum_photo);
        etName = findViewById(R.id.mp_name);
        etAge = findViewById(R.id.mp_age);
        etClothing = findViewById(R.id.mp_clothing);
        etMarks = findViewById(R.id.mp_marks);
        etPlace = findViewById(R.id.mp_place);
        etMedicalNotes = findViewById(R.id.mp_medical_notes);
        etContact = findViewById(R.id.mp_contact);
        etStory = findViewById(R.id.mp_story);
        swNearWater = findViewById(R.id.mp_near_water);
        btnNext = findViewById(R.id.mp_next);
        btnSubmit = findViewById(R.id.mp_submit);
        tvPinStatus = findViewById(R.id.mp_pin_status);
        tvPinRemove = findViewById(R.id.mp_pin_remove);
        tvError = findViewById(R.id.mp_error);
        tvStep = findViewById(R.id.mp_step_text);
        tvAgeNote = findViewById(R.id.mp_age_note);
        tvWhenText = findViewById(R.id.mp_when_text);
        tvSumTitle = findViewById(R.id.mp_sum_title);
        tvSumLine = findViewById(R.id.mp_sum_line);
        tvSumBadge = findViewById(R.id.mp_sum_badge);

        page1 = findViewById(R.id.mp_page1);
        page2 = findViewById(R.id.mp_page2);
        page3 = findViewById(R.id.mp_page3);
        pageSent = findViewById(R.id.mp_page_sent);
        header = findViewById(R.id.mp_header);
        sendRow = findViewById(R.id.mp_send_row);
        sentRow = findViewById(R.id.mp_sent_row);

        bar1 = findViewById(R.id.mp_bar1);
        bar2 = findViewById(R.id.mp_bar2);
        bar3 = findViewById(R.id.mp_bar3);

        sexGroup = findViewById(R.id.mp_sex_group);
        flagsGroup = findViewById(R.id.mp_flags_group);
        whenGroup = findViewById(R.id.mp_when_group);
        relGroup = findViewById(R.id.mp_rel_group);
        receiveGroup = findViewById(R.id.mp_receive_group);
        scroll = findViewById(R.id.mp_scroll);

        // Clipping to the outline lets the rounded background shape trim the image corners.
        ivPhoto.setClipToOutline(true);
        ivSumPhoto.setClipToOutline(true);

        registerLaunchers();

        findViewById(R.id.mp_back).setOnClickListener(v -> goBack());
        findViewById(R.id.mp_pick_photo).setOnClickListener(v -> pickPhotoLauncher.launch("image/*"));
        findViewById(R.id.mp_take_photo).setOnClickListener(v -> takePhoto());

        // Without location permission the permission result opens the pin adjuster whether granted
        // or not; with it the tracker is started first so a fix can arrive.
        findViewById(R.id.mp_pin).setOnClickListener(v -> {
            CaptureLocationTracker tracker = CaptureLocationTracker.get(this);
            if (!tracker.hasPermission()) {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                tracker.start();
                openPin();
            }
        });
        tvPinRemove.setOnClickListener(v -> clearPin());

        // Tapping anywhere on the row toggles the switch.
        findViewById(R.id.mp_near_water_row).setOnClickListener(v -> swNearWater.toggle());
        // Each switch change re-renders the receiver row.
        swNearWater.setOnCheckedChangeListener((b, checked) -> renderReceive());

        findViewById(R.id.mp_sum_edit).setOnClickListener(v -> showPage(1));
        btnNext.setOnClickListener(v -> next());
        findViewById(R.id.mp_cancel).setOnClickListener(v -> confirmLeave());
        btnSubmit.setOnClickListener(v -> confirmThenSubmit());
        findViewById(R.id.mp_sent_done).setOnClickListener(v -> goHome());

        // VoiceInput dictates into the story field; the host lets it ask for the microphone
        // through this activity's launcher and fall back to the system speech dialog.
        voice = new VoiceInput(this, etStory, findViewById(R.id.mp_story_speak),
                new VoiceInput.Host() {
                    @Override public void requestMicPermission(VoiceInput v) {
                        pendingVoice = v;
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    }
                    @Override public void fallbackDialog(EditText target) {
                        startSpeechDialog();
                    }
                    @Override public void onVoiceState(VoiceInput v, boolean on) { }
                });

        // ─── Chips ────────────────────────────────────────────────────────────
        buildSexChips();
        buildFlagChips();
        buildWhenChips();
        buildRelationshipChips();

        // Every edit to the age re-derives the child and senior flags and their chips at once.
        etAge.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) { applyAgeRule(); }
        });
        // Runs once for the empty field so both age chips start in the disabled look with the
        // prompt text.
        applyAgeRule();

        // Start location early when allowed, so a fix is ready for the pin and the submit.
        CaptureLocationTracker tracker = CaptureLocationTracker.get(this);
        if (tracker.hasPermission()) tracker.start();

        // Asynchronous; showPage below does not wait for it, and its results fill in whenever the
        // reply comes.
        prefillContact();
        showPage(1);
    }

    private void registerLaunchers() {
        // GetContent returns a null Uri when the reporter backs out of the picker, which leaves
        // the current photo unchanged.
        pickPhotoLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) usePhoto(uri);
        });
        takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            // A result is only used when the camera reported success and the target file actually
            // has bytes; the file Uri makes usePhoto use it in place instead of copying it.
            if (ok && pendingCameraFile != null && pendingCameraFile.length() > 0L) {
                usePhoto(Uri.fromFile(pendingCameraFile));
            }
            pendingCameraFile = null;
        });
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                launchCamera();
            } else {
                Toast.makeText(this,
                        "Camera permission is needed. You can choose a photo from the gallery instead.",
                        Toast.LENGTH_LONG).show();
            }
        });

        // A cancelled adjuster or a missing result Intent leaves any existing pin as it was.
        pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
            Intent d = result.getData();
            // The start point is the best location fix or the fallback centre; it becomes the pin
            // when the reporter did not move it, and the default for missing adjusted extras.
            double startLat = pinStartLat();
            double startLng = pinStartLng();
            if (d.getBooleanExtra("adjusted", false)) {
                pinLat = d.getDoubleExtra("adj_lat", startLat);
                pinLng = d.getDoubleExtra("adj_lng", startLng);
            } else {
                pinLat = startLat;
                pinLng = startLng;
            }
            // Cleared before parsing so a missing or unreadable preview cannot leave the previous
            // pin's barangay name on the status line.
            pinBarangay = "";
            String preview = d.getStringExtra("preview");
            if (preview != null) {
                try {
                    JSONObject p = new JSONObject(preview);
                    // The isNull check keeps a JSON null from being shown as text; a parse failure
                    // simply leaves the name empty.
                    if (!p.isNull("barangay_name")) pinBarangay = p.optString("barangay_name", "");
                } catch (Exception ignored) { }
            }
            tvPinStatus.setText(pinBarangay.isEmpty() ? "Pinned" : "Pinned · Brgy. " + pinBarangay);
            tvPinStatus.setTextColor(ContextCompat.getColor(this, R.color.ui_ink_body));
            tvPinRemove.setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.mp_pin)).setText("Change pin");
        });

        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) CaptureLocationTracker.get(this).start();
            // The adjuster opens even when permission was denied; it then starts from the fallback
            // centre because there is no fix.
            openPin();
        });

        micPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // The pending VoiceInput is consumed exactly once; a denied permission falls back to
            // the system speech dialog instead of in-app dictation.
            VoiceInput v = pendingVoice;
            pendingVoice = null;
            if (v == null) return;
            if (granted) v.start();
            else startSpeechDialog();
        });

        speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
            ArrayList<String> heard = result.getData().getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (heard == null || heard.isEmpty()) return;
            String before = etStory.getText().toString().trim();
            String words = heard.get(0).trim();
            if (words.isEmpty()) return;
            // Only the first of the returned results is used, with its first letter upper-cased
            // before it is joined to the story.
            String capitalised = Character.toUpperCase(words.charAt(0)) + words.substring(1);
            // Joins with a space after ., ! or ? and with ". " otherwise: "He left at noon" plus
            // "went to the market" becomes "He left at noon. Went to the market".
            etStory.setText(before.isEmpty() ? capitalised
                    : before + (before.matches(".*[.!?]$") ? " " : ". ") + capitalised);
            // Puts the cursor at the end so further typing or dictation continues after the new
            // text.
            etStory.setSelection(etStory.getText().length());
        });
    }

    // ─── Prefill: receivers + the number to call ─────────────────────────────

    /**
     * Loads settings.php: the home barangay fills the receiver row, and the
     * account's phone number prefills the contact field when it is still empty.
     * Errors are ignored.
     */
    private void prefillContact() {
        ApiClient.getInstance(getApplicationContext())
                .get("settings.php", new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int c, JSONObject body) {
                        // The reply can arrive after the screen closed, so no views are touched
                        // then.
                        if (isFinishing() || isDestroyed()) return;
                        if (!body.optBoolean("success", false)) return;
                        // Only a non-null barangay name replaces the default receiver label.
                        if (!body.isNull("barangayName")) {
                            homeBarangay = body.optString("barangayName", "");
                            renderReceive();
                        }
                        if (body.isNull("phoneNumber")) return;
                        String phone = EditProfileActivity.toLocalPhone(
                                body.optString("phoneNumber", ""));
                        if (phone.isEmpty()) return;
                        // The account number is only filled into an empty field, so a number the
                        // reporter already typed is kept; the note then says where it came from.
                        if (etContact.getText().toString().trim().isEmpty()) {
                            etContact.setText(phone);
                            findViewById(R.id.mp_contact_note).setVisibility(View.VISIBLE);
                        }
                    }
                    @Override public void onError(String message) { }
                });
    }

    // ─── Paging ───────────────────────────────────────────────────────────────

    private void showPage(int p) {
        // Stopping dictation first keeps speech from going into a field on a pane that is about to
        // be hidden.
        if (voice != null) voice.stop();
        page = p;
        boolean sent = p == 4;
        page1.setVisibility(p == 1 ? View.VISIBLE : View.GONE);
        page2.setVisibility(p == 2 ? View.VISIBLE : View.GONE);
        page3.setVisibility(p == 3 ? View.VISIBLE : View.GONE);
        pageSent.setVisibility(sent ? View.VISIBLE : View.GONE);
        header.setVisibility(sent ? View.GONE : View.VISIBLE);
        // Next shows on steps 1 and 2, the send row on step 3, and the sent row on page 4; exactly
        // one bottom control set is visible per page.
        btnNext.setVisibility(p == 1 || p == 2 ? View.VISIBLE : View.GONE);
        sendRow.setVisibility(p == 3 ? View.VISIBLE : View.GONE);
        sentRow.setVisibility(sent ? View.VISIBLE : View.GONE);

        if (!sent) {
            tvStep.setText("Step " + p + " of 3 · " + STEP_NAMES[p]);
            // Cumulative: every bar up to and including the current step is on.
            bar1.setBackgroundResource(R.drawable.rep12_bar_on);
            bar2.setBackgroundResource(p >= 2 ? R.drawable.rep12_bar_on : R.drawable.rep12_bar_off);
            bar3.setBackgroundResource(p >= 3 ? R.drawable.rep12_bar_on : R.drawable.rep12_bar_off);
        }
        // Rebuilt each time step 3 opens so edits made on earlier steps show in the summary and
        // receiver row.
        if (p == 3) { renderSummary(); renderReceive(); }
        tvError.setVisibility(View.GONE);
        // Posted so the scroll runs after the new pane has been laid out.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    /**
     * Checks only the current step's required fields; step 3 has no Next and is checked in
     * confirmThenSubmit. Names shorter than two trimmed characters fail, so "Al" passes and " A "
     * does not.
     */
    private void next() {
        tvError.setVisibility(View.GONE);
        if (page == 1) {
            if (photoFile == null) {
                showError("Add a photo of the person (any clear photo of the face, even an old one).",
                        findViewById(R.id.mp_pick_photo));
                return;
            }
            if (etName.getText().toString().trim().length() < 2) {
                showError("Enter the name of the missing person.", etName);
                return;
            }
            showPage(2);
        } else if (page == 2) {
            if (lastSeenMs == null) {
                showError("Choose when the person was last seen.", whenGroup);
                return;
            }
            if (etPlace.getText().toString().trim().length() < 2) {
                showError("Type where the person was last seen (a street, purok or landmark).", etPlace);
                return;
            }
            showPage(3);
        }
    }

    private void goBack() {
        // Ignored while sending so the form cannot be left or paged back during an upload.
        if (sending) return;
        if (page == 4) {
            goHome();
        } else if (page > 1) {
            showPage(page - 1);
        } else {
            confirmLeave();
        }
    }

    @Override public void onBackPressed() { goBack(); }

    // ─── Confirm-to-leave ─────────────────────────────────────────────────────

    /**
     * "Leave this report? What you entered will be lost" - offered on Back
     * and Cancel instead of silently discarding work.
     */
    private void confirmLeave() {
        // Closes without asking only when the name is blank and there is no photo; text in other
        // fields alone does not bring up the dialog.
        if (etName.getText().toString().trim().isEmpty() && photoFile == null) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Leave this report?")
                .setMessage("What you entered will be lost.")
                .setPositiveButton("Leave", (d, w) -> finish())
                .setNegativeButton("Stay", null)
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (voice != null) voice.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the dictation resources whether or not a send is still running.
        if (voice != null) voice.release();
        // The tracker is left running while a send is in flight.
        if (!sending) CaptureLocationTracker.get(this).stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target file across recreation while the camera app is in front.
        if (pendingCameraFile != null) outState.putString("pending_camera_file", pendingCameraFile.getAbsolutePath());
    }

    // ─── Chips ────────────────────────────────────────────────────────────────

    /**
     * A tappable chip added to the group; see {@link #styleChip} for how each
     * state looks.
     */
    private TextView chip(ChipGroup group, String label, View.OnClickListener onClick) {
        // Builds a chip at runtime: 36dp tall, wrapping its text, with the selection icon drawn at
        // the start via compound drawable padding.
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        Typeface poppins = ResourcesCompat.getFont(this, R.font.poppins_semibold);
        if (poppins != null) t.setTypeface(poppins);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinHeight(dp(36));
        t.setPadding(dp(14), 0, dp(14), 0);
        t.setCompoundDrawablePadding(dp(6));
        t.setClickable(true);
        t.setFocusable(true);
        t.setOnClickListener(onClick);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for the width.
        group.addView(t, new ViewGroup.LayoutParams(-2, dp(36)));
        styleChip(t, ST_OFF);
        return t;
    }

    /**
     * Maps one of the four ST_ states to colours, border, icon, enabled state and content
     * description; every chip change goes through here so look and accessibility stay in step.
     */
    private void styleChip(TextView t, int state) {
        int bg, fg, line;
        switch (state) {
            case ST_ON:
            case ST_LOCKED_ON:
                bg = C_BLUE; fg = 0xFFFFFFFF; line = 0; break;
            case ST_DISABLED:
                bg = C_OFF_BG; fg = C_OFF_TEXT; line = C_OFF_LINE; break;
            default:
                bg = 0xFFFFFFFF; fg = C_INK; line = C_LINE; break;
        }
        // A border is drawn only when the state has a line colour, so the selected states are
        // borderless blue.
        GradientDrawable d = Ui12.rounded(this, bg, 18f, line != 0 ? 1 : 0, line);
        if (state == ST_DISABLED) d.setStroke(dp(1), line, dp(4), dp(3)); // dashed "off" edge
        t.setBackground(d);
        t.setTextColor(fg);
        Drawable icon = null;
        if (state == ST_ON || state == ST_LOCKED_ON) {
            icon = ContextCompat.getDrawable(this,
                    state == ST_LOCKED_ON ? R.drawable.mp_ic_lock : R.drawable.ui_ic_check);
            if (icon != null) {
                // mutate gives this chip its own drawable state so tinting and bounds do not
                // change the shared resource used by other chips.
                icon = icon.mutate();
                icon.setTint(0xFFFFFFFF);
                icon.setBounds(0, 0, dp(12), dp(12));
            }
        }
        t.setCompoundDrawablesRelative(icon, null, null, null);
        // The locked and disabled states are not enabled, so the age-driven chips cannot be
        // toggled even though they look selected or not.
        t.setEnabled(state != ST_DISABLED && state != ST_LOCKED_ON);
        // Selection is shown by colour and an icon, and also spoken in the content description.
        t.setSelected(state == ST_ON || state == ST_LOCKED_ON);
        // For example "PWD, selected" for a tapped chip, or "A child (under 18), selected, set
        // from the age" for a locked one.
        String cd = t.getText() + (state == ST_ON || state == ST_LOCKED_ON ? ", selected" : "")
                + (state == ST_LOCKED_ON || state == ST_DISABLED ? ", set from the age" : "");
        t.setContentDescription(cd);
    }

    private void buildSexChips() {
        for (String s : SEXES) {
            sexChips.add(chip(sexGroup, s, v -> {
                sex = s.equals(sex) ? "" : s; // tap the selected one to clear
                // Only the chip whose text equals the stored value is styled on, so at most one
                // sex chip is selected.
                for (TextView c : sexChips) styleChip(c, c.getText().toString().equals(sex) ? ST_ON : ST_OFF);
            }));
        }
    }

    private void buildFlagChips() {
        // Child / Senior are outputs of the age rule below; tapping them
        // is a no-op, so they carry no OnClickListener.
        chipChild = chip(flagsGroup, "A child (under 18)", null);
        chipSenior = chip(flagsGroup, "Senior (60+)", null);
        // Each flag chip flips its boolean and restyles itself; medicine and confusion also show
        // or hide the medical notes field.
        chipPwd = chip(flagsGroup, "PWD", v -> {
            pwd = !pwd;
            styleChip(chipPwd, pwd ? ST_ON : ST_OFF);
        });
        chipMedical = chip(flagsGroup, "Needs medicine", v -> {
            medical = !medical;
            styleChip(chipMedical, medical ? ST_ON : ST_OFF);
            renderMedicalNotes();
        });
        chipDementia = chip(flagsGroup, "Gets confused easily", v -> {
            dementia = !dementia;
            styleChip(chipDementia, dementia ? ST_ON : ST_OFF);
            renderMedicalNotes();
        });
    }

    /** Medical notes show only when medicine or confusion is flagged. */
    private void renderMedicalNotes() {
        etMedicalNotes.setVisibility(medical || dementia ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null for blank text or anything Integer.parseInt rejects, such as "12a" or a number
     * too large for an int; null sets neither age flag.
     */
    private Integer age() {
        String a = etAge.getText().toString().trim();
        if (a.isEmpty()) return null;
        try { return Integer.parseInt(a); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Child and Senior follow the age (<18 / >=60) and cannot be toggled by
     * the reporter.
     */
    private void applyAgeRule() {
        Integer a = age();
        // The bounds are half-open: 17 gives child, 18 to 59 give neither, 60 gives senior.
        child = a != null && a < 18;
        senior = a != null && a >= 60;
        styleChip(chipChild, child ? ST_LOCKED_ON : ST_DISABLED);
        styleChip(chipSenior, senior ? ST_LOCKED_ON : ST_DISABLED);
        if (a == null) tvAgeNote.setText("Type the age above: child or senior is set from it.");
        else if (!child && !senior) tvAgeNote.setText("Not a child or senior (age " + a + ").");
        else tvAgeNote.setText("Child or senior is set from the age (" + a + ").");
    }

    // ─── Last seen ────────────────────────────────────────────────────────────
    private void buildWhenChips() {
        // Quick choices for the common cases; "This morning" (7:00) only once it is over an hour ago.
        whenChips.add(chip(whenGroup, "Just now", v -> setWhen(System.currentTimeMillis(), "Just now")));
        // 3,600,000 ms is one hour, measured from the moment of the tap.
        whenChips.add(chip(whenGroup, "1 hour ago", v -> setWhen(System.currentTimeMillis() - 3_600_000L, "1 hour ago")));
        // Today at 7:00:00.000 local time.
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 7);
        morning.set(Calendar.MINUTE, 0);
        morning.set(Calendar.SECOND, 0);
        morning.set(Calendar.MILLISECOND, 0);
        // Decided once when the chips are built: at 9:30 the 7:00 mark is before 8:30 so the chip
        // is added; at 7:45 it is not.
        if (morning.getTimeInMillis() < System.currentTimeMillis() - 3_600_000L) {
            final long m = morning.getTimeInMillis();
            whenChips.add(chip(whenGroup, "This morning", v -> setWhen(m, "This morning")));
        }
        // Yesterday opens the picker preset to the same time of day yesterday instead of setting a
        // time directly.
        whenChips.add(chip(whenGroup, "Yesterday", v -> pickWhen(true)));
        whenChips.add(chip(whenGroup, "Pick date and time", v -> pickWhen(false)));
    }

    private void setWhen(long ms, String choice) {
        lastSeenMs = ms;
        whenChoice = choice;
        // Lights the chip whose label equals the choice; custom picks use the "Pick date and time"
        // label so that chip lights.
        for (TextView c : whenChips) styleChip(c, c.getText().toString().equals(choice) ? ST_ON : ST_OFF);
        // The line under the chips shows the absolute time and the recency built by whenLine.
        tvWhenText.setText(whenLine(ms));
        tvWhenText.setTextColor(ContextCompat.getColor(this, R.color.ui_ink_body));
    }

    /**
     * "Jul 19, 4:40 PM · about 3 hours ago" - absolute time first, recency
     * second; today and yesterday are named.
     */
    private static String whenLine(long ms) {
        // Compares the moment with today, then with the day before, in the device's default time
        // zone; older days get a "MMM d" date.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        Calendar today = Calendar.getInstance();
        String day;
        if (sameDay(c, today)) {
            day = "Today";
        } else {
            // Moving today back one day lets the same sameDay check detect yesterday.
            today.add(Calendar.DAY_OF_YEAR, -1);
            day = sameDay(c, today) ? "Yesterday"
                    : new SimpleDateFormat("MMM d", Locale.US).format(c.getTime());
        }
        String time = new SimpleDateFormat("h:mm a", Locale.US).format(c.getTime());
        return day + ", " + time + " · " + ago(ms);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Same year and same day of the year means the same calendar day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Rough recency: "just now", "about 2 hours ago", "3 days ago". */
    private static String ago(long ms) {
        // Whole minutes, floored, with any future time clamped to zero so it reads "just now".
        long min = Math.max(0, (System.currentTimeMillis() - ms) / 60000);
        if (min < 5) return "just now";
        if (min < 60) return "about " + min + " minutes ago";
        // Hours are rounded: 90 minutes is 1.5 and gives "about 2 hours ago"; 1,410 minutes is
        // 23.5, rounds to 24 and falls through to "1 day ago".
        long h = Math.round(min / 60.0);
        if (h < 24) return "about " + h + (h == 1 ? " hour ago" : " hours ago");
        long d = Math.round(h / 24.0);
        return d + (d == 1 ? " day ago" : " days ago");
    }

    // ─── Relationship ─────────────────────────────────────────────────────────
    private void buildRelationshipChips() {
        for (String r : QUICK_RELATIONSHIPS) {
            relChips.add(chip(relGroup, r, v -> setRelationship(r)));
        }
        relMore = chip(relGroup, "More…", v -> {
            // Skips the "Choose…" placeholder at index 0.
            String[] items = Arrays.copyOfRange(RELATIONSHIPS, 1, RELATIONSHIPS.length);
            new AlertDialog.Builder(this)
                    .setTitle("You are their…")
                    .setItems(items, (d, which) -> setRelationship(items[which]))
                    .show();
        });
    }

    /**
     * Stores the value and restyles the quick chips by label; quick ends true only if one of them
     * matched.
     */
    private void setRelationship(String r) {
        relationship = r;
        boolean quick = false;
        for (TextView c : relChips) {
            boolean on = c.getText().toString().equals(r);
            quick |= on;
            styleChip(c, on ? ST_ON : ST_OFF);
        }
        // A value outside the quick row is shown, selected, on the "More…" chip.
        relMore.setText(quick ? "More…" : r);
        styleChip(relMore, quick ? ST_OFF : ST_ON);
    }

    // ─── Summary + receivers ──────────────────────────────────────────────────
    private void renderSummary() {
        // Builds the title as name, then age and sex when present, for example "Ana Cruz · 12 ·
        // Female".
        StringBuilder t = new StringBuilder(etName.getText().toString().trim());
        Integer a = age();
        if (a != null) t.append(" · ").append(a);
        if (!sex.isEmpty()) t.append(" · ").append(sex);
        tvSumTitle.setText(t.toString());

        String place = etPlace.getText().toString().trim();
        // Recency comes from ago, so the summary reads like "Last seen about 3 hours ago · Purok
        // 2".
        tvSumLine.setText("Last seen " + (lastSeenMs != null ? ago(lastSeenMs) : "")
                + (!place.isEmpty() ? " · " + place : ""));

        // Any flag makes the report URGENT; the flags are listed after it.
        List<String> b = new ArrayList<>();
        if (child) b.add("CHILD");
        if (senior) b.add("SENIOR");
        if (pwd) b.add("PWD");
        if (medical) b.add("NEEDS MEDICINE");
        if (dementia) b.add("GETS CONFUSED");
        boolean urgent = child || senior || pwd || medical || dementia;
        // URGENT is put first only when at least one flag is set; with child and PWD the badge
        // reads "URGENT · CHILD · PWD".
        if (urgent) b.add(0, "URGENT");
        tvSumBadge.setText(TextUtils.join(" · ", b));
        // No flags means an empty list and a hidden badge.
        tvSumBadge.setVisibility(b.isEmpty() ? View.GONE : View.VISIBLE);

        // A null bitmap clears and hides the summary photo.
        ivSumPhoto.setImageBitmap(photoBitmap);
        ivSumPhoto.setVisibility(photoBitmap == null ? View.GONE : View.VISIBLE);
    }

    /** Receiver row: PNP as lead plus the home barangay. */
    private void renderReceive() {
        if (receiveGroup == null) return; // guard: views not bound yet
        // Cleared first so the repeated calls from showPage, the switch and prefillContact never
        // stack duplicate tags.
        receiveGroup.removeAllViews();
        receiveTag("PNP · Lead", true);
        // The lead tag is always first, followed by the home barangay or a generic label until
        // settings.php answers.
        receiveTag(homeBarangay.isEmpty() ? "Your barangay" : "Brgy. " + homeBarangay, false);
    }

    /**
     * The lead tag is filled dark with a white star icon; the other is light with dark text, both
     * 26dp tall.
     */
    private void receiveTag(String label, boolean lead) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        Typeface poppins = ResourcesCompat.getFont(this, R.font.poppins_semibold);
        if (poppins != null) t.setTypeface(poppins);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(10), 0, dp(10), 0);
        t.setTextColor(lead ? 0xFFFFFFFF : 0xFF0B3F90);
        t.setBackground(Ui12.rounded(this, lead ? 0xFF0B3F90 : 0xFFEEF4FD, 13f, 0, 0));
        if (lead) {
            Drawable star = ContextCompat.getDrawable(this, R.drawable.rep3_ic_star);
            if (star != null) {
                star = star.mutate();
                star.setTint(0xFFFFFFFF);
                star.setBounds(0, 0, dp(11), dp(11));
                t.setCompoundDrawablesRelative(star, null, null, null);
                t.setCompoundDrawablePadding(dp(5));
            }
        }
        receiveGroup.addView(t, new ViewGroup.LayoutParams(-2, dp(26)));
    }

    // ─── Photo ────────────────────────────────────────────────────────────────
    private void takePhoto() {
        // Opens the camera directly when permission is held; otherwise the permission result calls
        // launchCamera or explains the gallery option.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void launchCamera() {
        try {
            File dir = new File(getCacheDir(), "missing");
            // A missing folder that cannot be made throws into the catch, which clears the target
            // and shows the gallery hint.
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no camera folder");
            // A timestamped name keeps each capture in its own file.
            pendingCameraFile = new File(dir, "missing_camera_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider"; getUriForFile throws for a
            // file outside the provider's configured paths, which also lands in the catch.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", pendingCameraFile);
            takePhotoLauncher.launch(uri);
        } catch (Exception e) {
            pendingCameraFile = null;
            Toast.makeText(this, "Couldn't open the camera. Choose a photo from the gallery instead.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies a picked photo into the cache, re-encodes it for upload with
     * PhotoPrep and shows a preview. Any failure leaves the current photo as it was.
     */
    private void usePhoto(Uri uri) {
        try {
            File raw;
            // A file Uri here only comes from the camera callback, so that file is read in place.
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                raw = new File(uri.getPath()); // our own camera file: use it in place
            } else {
                // Any other Uri is copied into a cache file first so PhotoPrep can work from a
                // file path.
                raw = new File(getCacheDir(), "missing_pick_" + System.currentTimeMillis() + ".jpg");
                try (InputStream in = getContentResolver().openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(raw)) {
                    if (in == null) throw new IllegalStateException("not readable");
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }

            // The re-encoded file, not the original, becomes the upload.
            File out = PhotoPrep.prepareForUpload(
                    raw.getAbsolutePath(),
                    new File(getCacheDir(), "missing_upload"), 1600, 80).file;
            // An empty output or a file that cannot be decoded for preview is treated as a
            // failure.
            if (out.length() == 0L) throw new IllegalStateException("photo not written");
            Bitmap bmp = PhotoPrep.decodeForView(out.getAbsolutePath(), 1080);
            if (bmp == null) throw new IllegalStateException("not an image");

            // The fields and preview change only after every step succeeded, so any exception
            // leaves the earlier photo in place.
            photoFile = out;
            photoBitmap = bmp;
            ivPhoto.setImageBitmap(bmp);
            ivPhoto.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.mp_photo_hint))
                    .setText("Photo added. Tap Gallery or Camera to change it.");
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, "That photo could not be used. Try another one.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void removePhoto() {
        // Clears the photo fields, preview and hint together, which also makes the photo checks
        // fail again.
        photoFile = null;
        photoBitmap = null;
        ivPhoto.setImageDrawable(null);
        ivPhoto.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.mp_photo_hint)).setText("Any clear photo of the face, even an old one.");
    }

    // ─── Date + time picker ───────────────────────────────────────────────────

    /**
     * Two-step dialog: step 1 picks the date (within the last 30 days),
     * step 2 the time. A time more than a minute in the future is refused.
     */
    private void pickWhen(boolean yesterday) {
        // Starts at the same time of day yesterday, at the earlier pick when there is one, or at
        // now.
        Calendar c = Calendar.getInstance();
        if (yesterday) c.add(Calendar.DAY_OF_YEAR, -1);
        else if (lastSeenMs != null) c.setTimeInMillis(lastSeenMs);

        // One dialog view holds both the date and time pickers; the step flag decides which is
        // visible.
        View pv = getLayoutInflater().inflate(R.layout.mp12_dialog_last_seen, null);
        DatePicker dpk = pv.findViewById(R.id.mp12_ls_date);
        TimePicker tp = pv.findViewById(R.id.mp12_ls_time);
        TextView step = pv.findViewById(R.id.mp12_ls_step);
        Button ok = pv.findViewById(R.id.mp12_ls_ok);
        Button cancel = pv.findViewById(R.id.mp12_ls_cancel);

        // The pickers are scrolled, never typed into: keep the keyboard away.
        noKeyboard(dpk);
        noKeyboard(tp);

        long now = System.currentTimeMillis();
        // 30 days is 2,592,000,000 ms; the 30L keeps the product in long arithmetic.
        dpk.setMinDate(now - 30L * 24 * 3600 * 1000); // at most 30 days back
        dpk.setMaxDate(now);                          // ... and not in the future
        dpk.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        tp.setIs24HourView(false);
        tp.setHour(c.get(Calendar.HOUR_OF_DAY));
        tp.setMinute(c.get(Calendar.MINUTE));

        Dialog dialog = new Dialog(this);
        dialog.setContentView(pv);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A one-element array lets both button lambdas share and change the current step.
        final boolean[] onTime = {false};
        ok.setOnClickListener(v -> {
            // On the date step OK stores the picked date into the calendar, swaps in the time
            // picker and relabels both buttons.
            if (!onTime[0]) {
                c.set(Calendar.YEAR, dpk.getYear());
                c.set(Calendar.MONTH, dpk.getMonth());
                c.set(Calendar.DAY_OF_MONTH, dpk.getDayOfMonth());
                onTime[0] = true;
                dpk.setVisibility(View.GONE);
                tp.setVisibility(View.VISIBLE);
                step.setText("Step 2 of 2 · Scroll to set the time");
                ok.setText("Done");
                cancel.setText("Back");
                return;
            }
            c.set(Calendar.HOUR_OF_DAY, tp.getHour());
            c.set(Calendar.MINUTE, tp.getMinute());
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // One minute of slack: at 14:00:30 a pick of 14:01 (14:01:00) is accepted, while 14:02
            // is refused and the dialog stays open.
            if (c.getTimeInMillis() > System.currentTimeMillis() + 60_000L) {
                Toast.makeText(this, "That time is in the future.", Toast.LENGTH_LONG).show();
                return;
            }
            Calendar y = Calendar.getInstance();
            y.add(Calendar.DAY_OF_YEAR, -1);
            // "Yesterday" is kept only when the dialog was opened from that chip and the final
            // date is still yesterday; any other result lights "Pick date and time".
            String choice = !yesterday || !sameDay(c, y) ? "Pick date and time" : "Yesterday";
            setWhen(c.getTimeInMillis(), choice);
            dialog.dismiss();
        });

        // On the time step this goes back to the date; on the date step it closes the dialog.
        cancel.setOnClickListener(v -> {
            if (onTime[0]) {
                onTime[0] = false;
                tp.setVisibility(View.GONE);
                dpk.setVisibility(View.VISIBLE);
                step.setText("Step 1 of 2 · Scroll to set the date");
                ok.setText("Next");
                cancel.setText("Cancel");
            } else {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Walks the whole view tree so the EditText fields inside the date and time pickers never get
     * focus or the soft keyboard.
     */
    private static void noKeyboard(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setShowSoftInputOnFocus(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                noKeyboard(group.getChildAt(i));
            }
        }
    }

    // ─── Pin adjustment ───────────────────────────────────────────────────────
    private double pinStartLat() {
        // Falls back to the fixed centre when the tracker has no fix yet.
        android.location.Location l = CaptureLocationTracker.get(this).getBest();
        return l != null ? l.getLatitude() : DEFAULT_LAT;
    }

    private double pinStartLng() {
        android.location.Location l = CaptureLocationTracker.get(this).getBest();
        return l != null ? l.getLongitude() : DEFAULT_LNG;
    }

    /** Clears the pin and restores the default status row. */
    private void clearPin() {
        pinLat = null;
        pinLng = null;
        pinBarangay = "";
        tvPinStatus.setText(NOT_PINNED);
        tvPinStatus.setTextColor(ContextCompat.getColor(this, R.color.ui_slate));
        tvPinRemove.setVisibility(View.GONE);
        ((Button) findViewById(R.id.mp_pin)).setText("Pin on map (optional)");
    }

    /**
     * Opens the pin adjuster at the current location fix, or at the kept pin
     * when one is set.
     */
    private void openPin() {
        // The detected point is always the current fix or fallback; the kept pin is added only
        // when both coordinates are set, and accuracy is -1 when the fix has none.
        Intent i = new Intent(this, PinAdjustActivity.class);
        i.putExtra("det_lat", pinStartLat());
        i.putExtra("det_lng", pinStartLng());
        android.location.Location l = CaptureLocationTracker.get(this).getBest();
        i.putExtra("accuracy", l != null && l.hasAccuracy() ? l.getAccuracy() : -1f);
        if (pinLat != null && pinLng != null) {
            i.putExtra("pin_lat", pinLat.doubleValue());
            i.putExtra("pin_lng", pinLng.doubleValue());
        }
        // Besides the distance limit, the adjuster is told this is a last-seen pin.
        i.putExtra("limit_m", PIN_LIMIT_M);
        i.putExtra("last_seen", true);
        pinLauncher.launch(i);
    }

    // ─── Voice ────────────────────────────────────────────────────────────────
    private void startSpeechDialog() {
        // Asks the system recognizer for one free-form result, preferring Filipino, with a prompt
        // that also invites English.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fil-PH");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say what happened (Filipino or English)");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            speechLauncher.launch(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Voice typing is not available on this phone. Type instead.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ─── Errors ───────────────────────────────────────────────────────────────
    private void showError(String msg, View focus) {
        // Switch to the page that holds the field, then scroll it into view.
        if (focus != null) {
            // Moves to the pane that holds the field only when it differs from the current one, so
            // a server error on the name shown from step 3 brings back step 1.
            if (isInside(focus, page1) && page != 1) showPage(1);
            else if (isInside(focus, page2) && page != 2) showPage(2);
            else if (isInside(focus, page3) && page != 3) showPage(3);
        }
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
        if (focus != null) {
            focus.requestFocus();
            // Posted so the scroll runs after any page switch has been laid out; 56dp of room
            // keeps the field clear of the top edge.
            scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0,
                    topInScroll(focus) - Ui12.dpi(this, 56f))));
        } else {
            // Errors with no field, such as network failures, scroll to the error text itself.
            scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0,
                    topInScroll(tvError) - Ui12.dpi(this, 24f))));
        }
    }

    /**
     * Follows the parent chain upward and stops when a parent is not a View, which is the top of
     * the window.
     */
    private static boolean isInside(View v, View parent) {
        for (View cur = v; cur != null; cur = (View) cur.getParent()) {
            if (cur == parent) return true;
            if (!(cur.getParent() instanceof View)) return false;
        }
        return false;
    }

    /** Y of a view inside the ScrollView's coordinate space. */
    private int topInScroll(View v) {
        // Adds each view's top offset up to the ScrollView; a field 40px into a card that sits
        // 300px down its page gives 340.
        int y = 0;
        for (View cur = v; cur != null && cur != scroll; cur = (View) cur.getParent()) {
            y += cur.getTop();
            if (!(cur.getParent() instanceof View)) break;
        }
        return y;
    }

    /** Step 3's button: validate everything first, then confirm-to-send. */
    private void confirmThenSubmit() {
        // Checks run in a fixed order and the first failure is shown, switching pane when needed;
        // only when all pass does the confirm sheet appear.
        if (sending) return;
        tvError.setVisibility(View.GONE);
        if (etName.getText().toString().trim().length() < 2) {
            showError("Enter the name of the missing person.", etName); return;
        }
        if (lastSeenMs == null) {
            showError("Choose when the person was last seen.", whenGroup); return;
        }
        if (etPlace.getText().toString().trim().length() < 2) {
            showError("Type where the person was last seen (a street, purok or landmark).", etPlace); return;
        }
        if (etStory.getText().toString().trim().isEmpty()) {
            showError("Tell us what happened: where they were going, who they were with.", etStory); return;
        }
        if (relationship.isEmpty()) {
            showError("Choose how you are related to the person.", relGroup); return;
        }
        // Counts digits only, so "0917-123" has seven and passes while "(02) 12" has four and
        // fails.
        if (etContact.getText().toString().trim().replaceAll("[^0-9]", "").length() < 7) {
            showError("Enter a number the office can call.", etContact); return;
        }
        if (photoFile == null) {
            showError("Add a photo of the person (any clear photo of the face, even an old one).",
                    findViewById(R.id.mp_pick_photo)); return;
        }
        // The sheet calls submit once the reporter confirms.
        SendConfirmSheet.show(this, this::submit);
    }

    // ─── Submit ───────────────────────────────────────────────────────────────
    private void submit() {
        // A second confirm while a send runs does nothing.
        if (sending) return;
        String contact = etContact.getText().toString().trim();
        String place = etPlace.getText().toString().trim();

        Map<String, String> f = new HashMap<>();
        f.put("person_name", etName.getText().toString().trim());
        f.put("age", etAge.getText().toString().trim());
        f.put("sex", sex);
        f.put("clothing", etClothing.getText().toString().trim());
        f.put("distinctive_marks", etMarks.getText().toString().trim());
        // Validation has already made lastSeenMs non-null, so this is the epoch milliseconds as
        // text.
        f.put("last_seen_at", String.valueOf(lastSeenMs));
        f.put("last_seen_place", place);
        // Coordinates of the last-seen pin are sent only when a pin is set; otherwise the office
        // works from the typed place.
        if (pinLat != null && pinLng != null) {
            f.put("last_seen_latitude", String.valueOf(pinLat));
            f.put("last_seen_longitude", String.valueOf(pinLng));
        }
        f.put("near_water", swNearWater.isChecked() ? "1" : "0");
        f.put("is_child", child ? "1" : "0");
        f.put("is_senior", senior ? "1" : "0");
        f.put("is_pwd", pwd ? "1" : "0");
        f.put("has_medical_condition", medical ? "1" : "0");
        f.put("has_dementia", dementia ? "1" : "0");
        // The notes go out only when medicine or confusion is flagged, even if text is left in the
        // now hidden field.
        f.put("medical_notes", medical || dementia ? etMedicalNotes.getText().toString().trim() : "");
        f.put("relationship", relationship);
        f.put("contact_number", contact);
        f.put("description", etStory.getText().toString().trim());

        // The reporter's current position, when there is a fix.
        android.location.Location now = CaptureLocationTracker.get(this).getBest();
        if (now != null) {
            f.put("current_latitude", String.valueOf(now.getLatitude()));
            f.put("current_longitude", String.valueOf(now.getLongitude()));
        }

        // Set before the request so Back, Cancel and repeat taps are ignored until a callback
        // runs.
        sending = true;
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Sending…");

        ApiClient.getInstance(getApplicationContext())
                .postMultipartAbsolute(ApiConfig.USER_BASE_URL + "missing_person_submit.php",
                        f, "photo", photoFile,
                        new ApiClient.JsonCallback() {
                            @Override public void onSuccess(int code, JSONObject body) {
                                // Reset first so onDestroy logic and later sends see the finished
                                // state even when the screen is gone.
                                sending = false;
                                // The screen may have closed during the send: stop location and
                                // touch no views.
                                if (isFinishing() || isDestroyed()) {
                                    CaptureLocationTracker.get(MissingPersonActivity.this).stop();
                                    return;
                                }
                                btnSubmit.setEnabled(true);
                                btnSubmit.setText("Send report");
                                // A refusal keeps the form; a refusal naming the photo goes to
                                // photoFailed, and any other named field is focused through
                                // fieldView.
                                if (!body.optBoolean("success", false)) {
                                    // The server may name the offending field:
                                    // jump to it instead of only showing the message.
                                    if (photoFile != null && "photo".equals(body.optString("field", ""))) {
                                        photoFailed(body.optString("error",
                                                "The photo could not be sent."));
                                        return;
                                    }
                                    showError(body.optString("error",
                                            "The report could not be sent. Please try again, "
                                                    + "or call the police."),
                                            fieldView(body.isNull("field") ? ""
                                                    : body.optString("field", "")));
                                    return;
                                }
                                // The tracker is stopped on success; after a refusal or error it
                                // keeps running so a retry still has a fix.
                                CaptureLocationTracker.get(MissingPersonActivity.this).stop();
                                showSent(body);
                            }
                            @Override public void onError(String message) {
                                sending = false;
                                if (isFinishing() || isDestroyed()) {
                                    CaptureLocationTracker.get(MissingPersonActivity.this).stop();
                                    return;
                                }
                                btnSubmit.setEnabled(true);
                                btnSubmit.setText("Send report");
                                // An upload rejected as too large is reported as a photo problem.
                                if (photoFile != null && message != null
                                        && message.contains("HTTP 413")) {
                                    photoFailed("The photo is too large for the server.");
                                    return;
                                }
                                showError(message + " If this keeps happening, call the police (PNP) or your barangay.", null);
                            }
                        },
                        90);
    }

    /**
     * The photo is required, so a failed photo keeps the form and offers to
     * pick or take another one.
     */
    private void photoFailed(String message) {
        // Shows the error on the photo control and also offers gallery, camera or cancel in a
        // dialog.
        showError(message, findViewById(R.id.mp_pick_photo));
        new AlertDialog.Builder(this)
                .setTitle("Photo not sent")
                .setMessage(message + "\n\nA photo is required. Choose another photo,"
                        + " or take one with the camera.")
                .setPositiveButton("Choose another photo",
                        (d, w) -> pickPhotoLauncher.launch("image/*"))
                .setNegativeButton("Take a photo", (d, w) -> takePhoto())
                .setNeutralButton("Cancel", null)
                .show();
    }

    /**
     * Maps the server's error {@code field} to the view that owns it. Unknown
     * names give null, so only the message is shown.
     */
    private View fieldView(String field) {
        // Only the listed field names map to a control; anything else returns null and showError
        // then scrolls to the message.
        switch (field) {
            case "person_name":     return etName;
            case "age":             return etAge;
            case "last_seen_at":    return whenGroup;
            case "last_seen_place": return etPlace;
            case "relationship":    return relGroup;
            case "contact_number":  return etContact;
            case "photo":           return findViewById(R.id.mp_pick_photo);
            case "description":     return etStory;
            case "last_seen":       return findViewById(R.id.mp_pin);
            default:                return null;
        }
    }

    private void showSent(JSONObject body) {
        // optInt gives 0 when the reply has no report_id.
        sentReportId = body.optInt("report_id");
        String brgy = body.optString("barangay_name", "");
        StringBuilder m = new StringBuilder("PNP leads the search. ");
        // Both an empty name and the text "null" fall back to the generic "Your barangay".
        m.append(brgy.isEmpty() || "null".equals(brgy) ? "Your barangay" : "Brgy. " + brgy)
                .append(" was told at once and records it in the blotter.");
        // The urgency line is added only when the server's urgency is exactly "Urgent".
        if ("Urgent".equals(body.optString("urgency", ""))) m.append(" Marked URGENT.");
        m.append(" They may call you at ").append(etContact.getText().toString().trim()).append(".");

        ((TextView) findViewById(R.id.mp_sent_text)).setText(m.toString());
        ((TextView) findViewById(R.id.mp_sent_case)).setText("Report #" + sentReportId);

        // Photo and privacy notes come from the response.
        StringBuilder more = new StringBuilder();
        String photoNote = body.isNull("photo_note") ? "" : body.optString("photo_note", "");
        if (!photoNote.isEmpty()) more.append(photoNote);
        String privacy = body.isNull("privacy_note") ? "" : body.optString("privacy_note", "");
        // The two optional notes are separated by a blank line only when both are present; with
        // neither the text view is hidden.
        if (!privacy.isEmpty()) more.append(more.length() > 0 ? "\n\n" : "").append(privacy);
        TextView tvMore = findViewById(R.id.mp_sent_more);
        tvMore.setText(more.toString());
        tvMore.setVisibility(more.length() > 0 ? View.VISIBLE : View.GONE);

        showPage(4);
    }

    private void goHome() {
        Intent home = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the activities
        // above it instead of adding a new copy.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);
        finish();
    }

    /**
     * Converts dp to whole pixels for the current screen density, rounded; 36dp at density 2.0
     * gives 72px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }
}
