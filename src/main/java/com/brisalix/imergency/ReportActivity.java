/*
 * Runs the whole report flow on one screen by switching between four step views: start, describe,
 * report and success. A draft is created from a camera result, a copied gallery image or typed
 * words, handed to ReportAnalyzeWorker, and then opened. refreshDraft polls it once a second until
 * it is ready, then renders it. The needs section reports the user's choices back through the Host
 * callbacks; these update the shared fields (type, answers, extraDeps, declared, noPhotoReason)
 * and re-run render or preview. A preview reply that matches the latest request sets previewOk,
 * and missing() uses it to gate the send button. submit posts a multipart form; on success it
 * deletes the draft and shows the success step.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The report tab (bottom nav centre button): the drafts, a photo (camera or gallery) or a
 * description to start from, then the draft's analysis, what happened, the pin, who receives it,
 * the declaration and the send.
 */
public class ReportActivity extends BaseActivity implements ReportNeedsSection.Host {

    /**
     * Keys for the reasons a photo cannot be taken. onCantTakePhoto builds its dialog labels in
     * this same order, so the chosen index maps straight back to a key. Each key is stored in
     * noPhotoReason and sent as no_photo_reason.
     */
    private static final String[] REASONS = {"cantsee", "notsafe", "toofar"};

    /** The draft the last camera shot started: the tracker's refined fix belongs to it. */
    private static String sShutterDraftId;

    /**
     * Main-looper handler used for the once-a-second draft poll and for the urgent countdown. Both
     * are cancelled through it in onPause, showStart, refreshDraft and onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(tick) can cancel the poll that refreshDraft
     * re-posts for itself while a draft is analyzing.
     */
    private final Runnable tick = this::refreshDraft;
    /**
     * Kept as a field so the same listener instance can be removed later, in show() and onDestroy.
     * While the describe step is up, each new fix from the tracker refreshes that step's location
     * line.
     */
    private final CaptureLocationTracker.Listener fixListener = l -> showDescribeLocation();

    /**
     * Exactly one of these is visible at a time; show() hides the other three.
     */
    private View stepStart, stepDescribe, stepReport, stepSuccess;
    private LinearLayout draftsList;
    private EditText etDescription, descInput;
    private TextView tvDescriptionHint, descCount, descLocation, tvStatus, tvTip, tvStep1, tvStep2,
            tvLocation, tvSubmitHint;
    private View analyzing, btnRetry, checkAgainRow, btnSubmit;
    private ImageView ivPhoto;
    private ReportNeedsSection needs;
    /**
     * pendingVoice holds the input that asked for microphone permission until the permission
     * result arrives.
     */
    private VoiceInput voice, descVoice, pendingVoice;
    /**
     * The field that the fallback speech recognizer's result is appended to. It is set each time
     * the fallback dialog is requested.
     */
    private EditText speechTarget;

    /**
     * A null draftId means no draft is open; refreshDraft and keepDescription then do nothing with
     * the store. shownState is the last state refreshDraft saw, so the report is rendered only on
     * a change into ready. pendingDescription and replaceDraftId are set just before newDraft and
     * are read by it.
     */
    private String draftId, shownState, pendingDescription = "", replaceDraftId;
    /**
     * draft is the copy last read from the store. analysis is its "analysis" object once it is
     * ready. type is the candidate the user chose, and it stays null until a choice is made.
     */
    private JSONObject draft, analysis, type;
    /**
     * Answers keyed by integer. submit sends them as a JSON object whose keys are the same numbers
     * as strings. They are cleared whenever the type changes or another draft opens.
     */
    private final Map<Integer, String> answers = new HashMap<>();
    /**
     * The LinkedHashSet drops duplicates and keeps insertion order, so the preview's JSON array
     * and submit's comma-joined field list each department once, in the order it was added.
     */
    private final Set<String> extraDeps = new LinkedHashSet<>();
    /**
     * previewOk becomes true only when the latest preview request succeeds. needsDeclaration comes
     * from that reply's evidence. sending blocks a second submit while one is in flight.
     */
    private boolean declared, needsDeclaration, previewOk, sending;
    /**
     * Null, or one of the REASONS keys picked in onCantTakePhoto.
     */
    private String noPhotoReason;
    /**
     * Bumped by each preview and by openDraft. A reply whose captured sequence number is no longer
     * current is ignored, so a slow answer for an older choice or another draft cannot overwrite
     * the newest one.
     */
    private int previewSeq;

    /**
     * The Activity Result API requires launchers to be registered before the activity starts,
     * which is why all of these are created in onCreate.
     */
    private ActivityResultLauncher<String> cameraPermission, locationPermission, micPermission, gallery;
    private ActivityResultLauncher<Intent> camera, pin, speech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_report);
        Fit.attach(this);
        Fit.report(this);
        // Bottom padding is the larger of the system bar and the keyboard inset, so content stays
        // above the keyboard. Example: a bar of 48 px with the keyboard at 800 px gives 800 px of
        // padding; with the keyboard closed it gives 48 px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });
        setupBottomNav("report_center");

        stepStart = findViewById(R.id.layoutStep1);
        stepDescribe = findViewById(R.id.rep12DescRoot);
        stepReport = findViewById(R.id.layoutStep2);
        stepSuccess = findViewById(R.id.layoutSuccess);
        draftsList = findViewById(R.id.rep2DraftsCard);
        etDescription = findViewById(R.id.etDescription);
        tvDescriptionHint = findViewById(R.id.tvDescriptionHint);
        descInput = findViewById(R.id.rep12DescInput);
        descCount = findViewById(R.id.rep12DescCount);
        descLocation = findViewById(R.id.rep12DescLocStatus);
        analyzing = findViewById(R.id.layoutAnalyzingOverlay);
        tvStatus = findViewById(R.id.tvAnalyzingStatus);
        tvTip = findViewById(R.id.tvAnalyzingTip);
        tvStep1 = findViewById(R.id.rep2StepTitle1);
        tvStep2 = findViewById(R.id.rep2StepTitle2);
        btnRetry = findViewById(R.id.btnAnalyze);
        checkAgainRow = findViewById(R.id.rep2CheckAgainRow);
        ivPhoto = findViewById(R.id.ivConfirmPhoto);
        tvLocation = findViewById(R.id.rep3RowLocValue);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvSubmitHint = findViewById(R.id.rep12TvSubmitHint);
        // The four containers passed here are the same ids that refreshDraft hides while the draft
        // is not ready. This activity is the section's Host, and the section calls back through
        // it.
        needs = new ReportNeedsSection(this, findViewById(R.id.layoutNeeds),
                findViewById(R.id.layoutNeedsRouting), findViewById(R.id.layoutWhatHappened),
                findViewById(R.id.layoutAiExtra), this);

        // If permission is granted, the camera opens at once. If it is refused, only a toast
        // explains why; no draft is started.
        cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) openCamera();
                    else toast(getString(R.string.report_imergency_needs_camera_access_to));
                });
        // A grant re-runs the location line, which also starts the tracker. A refusal leaves the
        // "permission needed" text in place.
        locationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> { if (granted) showDescribeLocation(); });
        micPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // pendingVoice is cleared before start(), so a later permission result cannot
                    // restart an input that is no longer waiting.
                    VoiceInput v = pendingVoice;
                    pendingVoice = null;
                    if (v != null && granted) v.start();
                });
        gallery = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onGalleryPhoto);
        camera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraPhoto);
        pin = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPin);
        // Only the recognizer's first candidate is used. It is appended after a space to any text
        // already in the target, or replaces empty text. A cancelled result, an empty result or no
        // target leaves the field as it was.
        speech = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            ArrayList<String> heard = r.getData() == null ? null
                    : r.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r.getResultCode() != RESULT_OK || heard == null || heard.isEmpty() || speechTarget == null) return;
            String before = speechTarget.getText().toString().trim();
            speechTarget.setText(before.isEmpty() ? heard.get(0) : before + " " + heard.get(0));
        });

        // A null id means a new draft rather than a retake, so the draft limit is checked inside
        // takePhoto.
        findViewById(R.id.btnTakePhoto).setOnClickListener(v -> takePhoto(null));
        findViewById(R.id.row_choose_gallery).setOnClickListener(v -> {
            if (roomForDraft()) gallery.launch("image/*");
        });
        findViewById(R.id.btnDescribeInstead).setOnClickListener(v -> {
            if (roomForDraft()) showDescribe();
        });
        findViewById(R.id.rep12DescBack).setOnClickListener(v -> showStart());
        findViewById(R.id.rep12DescTakePhoto).setOnClickListener(v -> takePhoto(null));
        findViewById(R.id.rep12DescContinue).setOnClickListener(v -> startFromDescription());
        findViewById(R.id.btnRetakeMediaTop).setOnClickListener(v -> onRetakePhoto());
        findViewById(R.id.btnAdjustPin).setOnClickListener(v -> openPin());
        findViewById(R.id.rep2BtnCheckAgain).setOnClickListener(v -> onCheckAgain());
        btnRetry.setOnClickListener(v -> onCheckAgain());
        findViewById(R.id.btnCancel).setOnClickListener(v -> showStart());
        // The send button asks for confirmation first, and then submits as a normal, not urgent,
        // report.
        btnSubmit.setOnClickListener(v -> SendConfirmSheet.show(this, () -> submit(false)));
        // The report id comes from the tag that sent() placed on this button.
        findViewById(R.id.rep12BtnViewReport).setOnClickListener(v -> startActivity(
                new Intent(this, ReportDetailActivity.class).putExtra("report_id", (int) v.getTag())));
        // Edits in the report's description re-evaluate the check-again row and the send gate. The
        // describe step's input only updates its counter.
        watch(etDescription, tvDescriptionHint, () -> { showCheckAgain(); updateSubmit(); });
        watch(descInput, descCount, null);

        // One host is shared by both voice inputs. Permission requests and the fallback dialog
        // record which input or field they serve, so results go back to the right one.
        VoiceInput.Host voiceHost = new VoiceInput.Host() {
            @Override public void requestMicPermission(VoiceInput v) {
                pendingVoice = v;
                micPermission.launch(Manifest.permission.RECORD_AUDIO);
            }
            @Override public void fallbackDialog(EditText target) {
                speechTarget = target;
                // Free-form recognition with a fixed language tag. When no activity can handle the
                // intent, launch throws ActivityNotFoundException, and the user gets a toast
                // instead.
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fil-PH");
                try {
                    speech.launch(i);
                } catch (ActivityNotFoundException e) {
                    toast(getString(R.string.report_voice_typing_is_not_available));
                }
            }
            // State changes of the voice inputs need no handling here.
            @Override public void onVoiceState(VoiceInput v, boolean on) {}
        };
        voice = new VoiceInput(this, etDescription, findViewById(R.id.rep3BtnSpeak), voiceHost);
        descVoice = new VoiceInput(this, descInput, findViewById(R.id.rep12DescSpeak), voiceHost);
    }

    /** Brought back as a tab: the start page with the drafts. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this newest intent, not the one the activity was
        // first created with.
        setIntent(intent);
        showStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The start page is rebuilt because drafts may have changed while the screen was away. An
        // open report is re-read, which also restarts the poll that onPause removed.
        if (stepStart.getVisibility() == View.VISIBLE) showStart();
        else if (stepReport.getVisibility() == View.VISIBLE) refreshDraft();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling and listening stop while the activity is not in front. onResume restarts the
        // poll through refreshDraft.
        handler.removeCallbacks(tick);
        voice.stop();
        descVoice.stop();
    }

    @Override
    protected void onDestroy() {
        // The typed description is saved first, while draftId and the field are still in place.
        keepDescription();
        // Passing null removes every pending callback, both the poll and any countdown step posted
        // by onSendNow.
        handler.removeCallbacksAndMessages(null);
        // Without this the tracker would keep calling fixListener, and so keep touching this
        // activity's views, after it is gone.
        CaptureLocationTracker.get(this).removeListener(fixListener);
        voice.release();
        descVoice.release();
        super.onDestroy();
    }

    // ── Steps ────────────────────────────────────────────────────────────

    private void show(View step) {
        for (View v : new View[] {stepStart, stepDescribe, stepReport, stepSuccess}) {
            v.setVisibility(v == step ? View.VISIBLE : View.GONE);
        }
        Ui12.stepIn(step, true);
        // Location updates matter only on the describe step, so the listener is dropped on every
        // other step.
        if (step != stepDescribe) CaptureLocationTracker.get(this).removeListener(fixListener);
    }

    /** The start page: take a photo, choose one, or describe; below, the drafts to resume. */
    private void showStart() {
        // The description is saved before draftId is cleared. In the other order, the text would
        // have no draft to be stored on.
        keepDescription();
        draftId = null;
        handler.removeCallbacks(tick);
        show(stepStart);
        // Stale states are marked before the list is read, the same order refreshDraft uses before
        // reading one draft.
        ReportDraftStore.markStale(this);
        List<JSONObject> drafts = ReportDraftStore.list(this);
        draftsList.setVisibility(drafts.isEmpty() ? View.GONE : View.VISIBLE);
        // The title and the caption stay; the rows after them are rebuilt.
        draftsList.removeViews(2, draftsList.getChildCount() - 2);
        // All cards on the page, so that opening one can close the others.
        List<DraftSwipeCard> cards = new ArrayList<>();
        // 96 dp is both the delete button's width and the distance a card can slide, so a fully
        // opened card uncovers exactly the button.
        int reveal = Ui12.dpi(this, 96);
        for (JSONObject d : drafts) {
            String id = d.optString("id");
            FrameLayout row = new FrameLayout(this);
            TextView delete = new TextView(this);
            delete.setText(R.string.report_delete);
            delete.setGravity(android.view.Gravity.CENTER);
            delete.setTextColor(0xFFFFFFFF);
            delete.setBackgroundColor(ContextCompat.getColor(this, R.color.ui_red));
            // The button starts invisible and fades in as the card slides left. alpha is -tx /
            // reveal, capped at 1. Example: with reveal 288 px, a slide of tx = -144 gives 0.5.
            delete.setAlpha(0f);
            // After the delete the page is rebuilt from the store, which removes this row.
            delete.setOnClickListener(v -> {
                ReportDraftStore.delete(this, id);
                toast(getString(R.string.report_draft_deleted));
                showStart();
            });
            row.addView(delete, new FrameLayout.LayoutParams(reveal, ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.Gravity.END));
            DraftSwipeCard card = new DraftSwipeCard(this);
            card.setBackgroundResource(R.drawable.ui_card);
            int pad = Ui12.dpi(this, 14);
            card.setPadding(pad, pad, pad, pad);
            TextView text = new TextView(this);
            String desc = d.optString("description");
            // The row reads as the state tag, a dot, then the saved description. When there is no
            // description, a photo or no-photo label is shown instead, depending on whether the
            // draft has photo_path.
            text.setText(getString(tag(d.optString("state"))) + " · "
                    + (desc.isEmpty() ? getString(d.has("photo_path") ? R.string.report_draft_photo
                    : R.string.report_draft_no_photo) : desc));
            text.setTextColor(ContextCompat.getColor(this, R.color.ui_ink));
            card.addView(text);
            card.setRevealPx(reveal);
            card.setListener(new DraftSwipeCard.Listener() {
                @Override public void onSlide(DraftSwipeCard c, float tx) {
                    delete.setAlpha(Math.min(1f, -tx / reveal));
                }
                @Override public void onOpened(DraftSwipeCard c) {
                    // At most one card stays open: opening this one closes every other card on the
                    // page.
                    for (DraftSwipeCard other : cards) if (other != c) other.close();
                }
            });
            card.setOnClickListener(v -> openDraft(id));
            cards.add(card);
            row.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui12.dpi(this, 8);
            draftsList.addView(row, lp);
        }
    }

    /** Keeps what was typed in the open draft (none open: nothing), so it reopens with it. */
    private void keepDescription() {
        ReportDraftStore.update(this, draftId, "description", etDescription.getText().toString().trim());
    }

    /**
     * Ready, analyzing and expired get their own tags. Any other state, such as failed or
     * interrupted, shows the interrupted tag.
     */
    private static int tag(String state) {
        switch (state) {
            case ReportDraftStore.READY: return R.string.report_tag_ready;
            case ReportDraftStore.ANALYZING: return R.string.report_tag_analyzing;
            case ReportDraftStore.EXPIRED: return R.string.report_tag_expired;
            default: return R.string.report_tag_interrupted;
        }
    }

    /**
     * Compares the store's active draft count with MAX_DRAFTS. When the limit is reached it shows
     * a toast and refuses a new draft.
     */
    private boolean roomForDraft() {
        if (ReportDraftStore.activeCount(this) < ReportDraftStore.MAX_DRAFTS) return true;
        toast(getString(R.string.report_you_can_add_up_to));
        return false;
    }

    // ── Starting a draft: camera, gallery or words ──────────────────────

    /** Opens the camera for a new draft, or for one that replaces the draft with this id. */
    private void takePhoto(String replaceId) {
        // A retake skips the limit check, because newDraft deletes the draft being replaced. Only
        // a new draft is refused when there is no room.
        if (replaceId == null && !roomForDraft()) return;
        replaceDraftId = replaceId;
        // A retake keeps the description already typed in the report. A shot taken from the
        // describe step carries over the words typed there. A shot from the start page starts with
        // no text.
        pendingDescription = replaceId != null ? etDescription.getText().toString().trim()
                : stepDescribe.getVisibility() == View.VISIBLE ? descInput.getText().toString().trim() : "";
        // Without camera permission the launcher asks first, and its callback opens the camera
        // once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) openCamera();
        else cameraPermission.launch(Manifest.permission.CAMERA);
    }

    private void openCamera() {
        camera.launch(new Intent(this, ReportCameraActivity.class));
    }

    private void onCameraPhoto(ActivityResult r) {
        Intent d = r.getData();
        if (r.getResultCode() != RESULT_OK || d == null) return;
        // An accuracy of -1 marks "none" and becomes null. lat and lng are read only when their
        // extras exist, so a missing fix is passed as null rather than as 0, 0.
        float acc = d.getFloatExtra(ReportCameraActivity.EXTRA_ACCURACY, -1f);
        JSONObject created = newDraft(d.getStringExtra(ReportCameraActivity.EXTRA_PHOTO_PATH),
                d.hasExtra(ReportCameraActivity.EXTRA_LATITUDE) ? d.getDoubleExtra(ReportCameraActivity.EXTRA_LATITUDE, 0) : null,
                d.hasExtra(ReportCameraActivity.EXTRA_LONGITUDE) ? d.getDoubleExtra(ReportCameraActivity.EXTRA_LONGITUDE, 0) : null,
                acc < 0 ? null : acc, d.getLongExtra(ReportCameraActivity.EXTRA_CAPTURED_AT, 0),
                d.getBooleanExtra(ReportCameraActivity.EXTRA_IS_MOCK, false));
        // Remembers which draft this shot created, so applyRefinedFix only ever rewrites that
        // draft's fix. A null result means the store refused the draft.
        if (created != null) sShutterDraftId = created.optString("id");
    }

    /** A gallery photo is copied in first; its place is where the reporter is now. */
    private void onGalleryPhoto(Uri uri) {
        if (uri == null) return;
        // The timestamped name keeps each copy apart inside the store's upload directory.
        File copy = new File(ReportDraftStore.uploadDir(this), "gallery_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            // A null stream is treated as a read failure, so it takes the same toast-and-return
            // path. try-with-resources closes both streams on every path.
            if (in == null) throw new IOException();
            byte[] buf = new byte[8192];
            // Copies in 8 KB blocks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            toast(getString(R.string.report_something_went_wrong_preparing_your));
            return;
        }
        // A gallery photo never replaces a draft and starts with no text. Its place is the
        // tracker's current best fix, its capture time is 0 and it is not marked as mock.
        replaceDraftId = null;
        pendingDescription = "";
        Location here = CaptureLocationTracker.get(this).getBest();
        newDraft(copy.getPath(), here == null ? null : here.getLatitude(), here == null ? null : here.getLongitude(),
                here != null && here.hasAccuracy() ? here.getAccuracy() : null, 0, false);
    }

    private void showDescribe() {
        show(stepDescribe);
        CaptureLocationTracker tracker = CaptureLocationTracker.get(this);
        // Permission is requested only when it is missing. The listener is added either way, so a
        // fix that arrives later still updates the line.
        if (!tracker.hasPermission()) locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        tracker.addListener(fixListener);
        showDescribeLocation();
    }

    private void showDescribeLocation() {
        CaptureLocationTracker tracker = CaptureLocationTracker.get(this);
        // The tracker is started each time. The line shows ready when a best fix exists, finding
        // when only permission exists, and otherwise asks for permission.
        tracker.start();
        descLocation.setText(tracker.getBest() != null ? R.string.report_location_ready
                : tracker.hasPermission() ? R.string.report_finding_your_location
                : R.string.report_location_permission_needed);
    }

    /** A report without a photo starts from its words and the reporter's place. */
    private void startFromDescription() {
        String words = descInput.getText().toString().trim();
        // Fewer than 10 characters after trimming are refused, and the reason is shown on the
        // counter line. This is the same 10-character minimum used by watch and missing().
        if (words.length() < 10) {
            descCount.setText(R.string.report_please_describe_it_in_a);
            return;
        }
        replaceDraftId = null;
        pendingDescription = words;
        Location here = CaptureLocationTracker.get(this).getBest();
        // The capture time is the fix's wall-clock time, and the mock flag comes from the same
        // fix. With no fix, both fall back to 0 and false.
        newDraft(null, here == null ? null : here.getLatitude(), here == null ? null : here.getLongitude(),
                here != null && here.hasAccuracy() ? here.getAccuracy() : null,
                here == null ? 0 : CaptureLocationTracker.fixWallTimeMs(here), here != null && CaptureLocationTracker.isMock(here));
    }

    /** Stores the draft (replacing the one being retaken), starts its check and opens it. */
    private JSONObject newDraft(String photo, Double lat, Double lng, Float acc, long capturedMs, boolean mock) {
        // The draft being retaken is deleted before the new one is created. A null result from
        // create is reported with the same message as the draft limit.
        if (replaceDraftId != null) ReportDraftStore.delete(this, replaceDraftId);
        JSONObject d = ReportDraftStore.create(this, photo, lat, lng, acc, capturedMs, mock, pendingDescription);
        if (d == null) {
            toast(getString(R.string.report_you_can_add_up_to));
            return null;
        }
        // The describe input is cleared once a draft exists, so its text is not reused by
        // accident.
        descInput.setText("");
        // Analysis starts before the draft is opened, so the first refreshDraft already sees the
        // worker's state.
        ReportAnalyzeWorker.start(this, d.optString("id"));
        openDraft(d.optString("id"));
        return d;
    }

    // ── The draft: its check, then the report ───────────────────────────

    private void openDraft(String id) {
        // Every piece of per-draft state is reset, so no type, answers, declaration or reason
        // carries over from a previously opened draft.
        draftId = id;
        shownState = null;
        // The bump makes any preview reply still in flight for the previous draft count as stale.
        previewSeq++;
        analysis = type = null;
        answers.clear();
        extraDeps.clear();
        declared = false;
        noPhotoReason = null;
        draft = ReportDraftStore.get(this, id);
        // A draft that no longer exists in the store sends the user back to the start page.
        if (draft == null) { showStart(); return; }
        etDescription.setText(draft.optString("description"));
        String photo = draft.optString("photo_path", null);
        ivPhoto.setImageBitmap(PhotoPrep.decodeForView(photo, 1024));
        // Description-only drafts have no photo_path, so their photo card is hidden.
        findViewById(R.id.rep12CardConfirmPhoto).setVisibility(photo != null ? View.VISIBLE : View.GONE);
        show(stepReport);
        refreshDraft();
    }

    /** Reads the draft again and shows its check; renders the report once it is ready. */
    private void refreshDraft() {
        // Removing the pending tick first keeps at most one poll queued, even when this is called
        // from onResume or onCheckAgain while one is already waiting.
        handler.removeCallbacks(tick);
        if (draftId == null) return;
        ReportDraftStore.markStale(this);
        // Any refined fix is written into the draft before its state and location are shown.
        draft = applyRefinedFix(ReportDraftStore.get(this, draftId));
        if (draft == null) { showStart(); return; }
        String state = draft.optString("state");
        showLocation();
        boolean ready = ReportDraftStore.READY.equals(state);
        analyzing.setVisibility(ready ? View.GONE : View.VISIBLE);
        // The report sections stay hidden while the draft is not ready.
        for (int id : new int[] {R.id.layoutNeeds, R.id.layoutNeedsRouting, R.id.layoutWhatHappened, R.id.layoutAiExtra}) {
            if (!ready) findViewById(id).setVisibility(View.GONE);
        }
        // Try again appears only for failed and interrupted drafts. An analyzing draft is still
        // running, and an expired one is not offered a retry.
        btnRetry.setVisibility(ReportDraftStore.FAILED.equals(state) || ReportDraftStore.INTERRUPTED.equals(state)
                ? View.VISIBLE : View.GONE);
        // The first step counts as done when there is no photo to prepare, or when the prepared
        // upload_path exists.
        boolean prepared = !draft.has("photo_path") || draft.has("upload_path");
        tvStep1.setAlpha(prepared ? 1f : 0.5f);
        tvStep1.setCompoundDrawablesRelativeWithIntrinsicBounds(prepared ? R.drawable.ui_ic_check : 0, 0, 0, 0);
        tvStep2.setAlpha(prepared ? 1f : 0.5f);
        if (ReportDraftStore.ANALYZING.equals(state)) {
            // Elapsed time is measured from started_ms, falling back to created_ms. Example:
            // started 12,400 ms ago gives 12 s. The poll then re-runs a second later while
            // analysis continues.
            long secs = (System.currentTimeMillis() - draft.optLong("started_ms", draft.optLong("created_ms"))) / 1000;
            tvStatus.setText(getString(R.string.report_ai_checking_secs, (int) secs));
            // A positive typical duration is shown as the usual wait. Otherwise the tip says the
            // screen can be left.
            int usual = ReportDraftStore.typicalAiSeconds(this);
            tvTip.setText(usual > 0 ? getString(R.string.report_usually_secs, usual)
                    : getString(R.string.report_you_can_leave_this_screen));
            handler.postDelayed(tick, 1000);
        } else if (ReportDraftStore.EXPIRED.equals(state)) {
            tvStatus.setText(R.string.report_this_photo_was_taken_more);
            tvTip.setText("");
        } else if (!ready) {
            // The draft's own error text is shown when it has one, and a generic message
            // otherwise.
            tvStatus.setText(draft.optString("error", getString(R.string.report_this_report_could_not_be)));
            tvTip.setText(R.string.report_tap_try_again_below);
        }
        // The report renders only on the change into ready. Repeated refreshes, such as on resume,
        // therefore do not re-render it or repeat the preview request. After a check-again the
        // state leaves ready and comes back, so the new analysis renders. openDraft clears
        // shownState so a reopened ready draft renders too.
        if (ready && !state.equals(shownState)) {
            analysis = draft.optJSONObject("analysis");
            render();
        }
        shownState = state;
        showCheckAgain();
        updateSubmit();
    }

    /** After the shot the tracker keeps refining; a better fix replaces the draft's own. */
    private JSONObject applyRefinedFix(JSONObject d) {
        // Applies only to the draft the last camera shot created, and only when the refined
        // coordinates differ. A draft without lat reads as NaN, which equals nothing, so it does
        // take the refined fix. The returned object is the draft after update.
        Location refined = CaptureLocationTracker.get(this).getRefinedFix();
        if (d == null || refined == null || !draftId.equals(sShutterDraftId)
                || d.optDouble("lat") == refined.getLatitude() && d.optDouble("lng") == refined.getLongitude()) return d;
        return ReportDraftStore.update(this, draftId, "lat", refined.getLatitude(), "lng", refined.getLongitude(),
                "accuracy", refined.getAccuracy());
    }

    private void showLocation() {
        // Whether a fix exists is judged by "lat". The pin can be adjusted only when there is one.
        // The text distinguishes a moved pin (with its distance) from one left at the photo's or
        // the reporter's place.
        boolean fix = draft.has("lat");
        findViewById(R.id.btnAdjustPin).setVisibility(fix ? View.VISIBLE : View.GONE);
        tvLocation.setText(!fix ? getString(R.string.report_location_not_found)
                : draft.has("pin_lat") ? getString(draft.has("photo_path") ? R.string.report_pin_moved_photo
                : R.string.report_pin_moved_you, draft.optInt("pin_distance"))
                : getString(draft.has("photo_path") ? R.string.report_pinned_where_the_photo_was
                : R.string.report_pinned_where_you_are_now));
    }

    /**
     * The row appears when the typed text differs from the stored description, has at least 10
     * characters and the draft is ready. Only then is a new check worth offering.
     */
    private void showCheckAgain() {
        if (draft == null) return;
        String words = etDescription.getText().toString().trim();
        boolean changed = !words.equals(draft.optString("description").trim());
        checkAgainRow.setVisibility(changed && words.length() >= 10
                && ReportDraftStore.READY.equals(draft.optString("state")) ? View.VISIBLE : View.GONE);
    }

    // ── What happened, and who receives it ──────────────────────────────

    private void render() {
        // Nothing is rendered before the analysis arrives.
        if (analysis == null) return;
        needs.setDeclared(declared);
        // The reason is passed in its lower-case form, for the section to show inside its own
        // text.
        needs.setNoPhotoReason(noPhotoReason == null ? null : getString(reasonText(noPhotoReason, true)));
        // The final argument tells the section whether the description has been edited since it
        // was stored.
        needs.render(analysis, type, answers, extraDeps, draft.has("photo_path"),
                !etDescription.getText().toString().trim().equals(draft.optString("description").trim()));
        preview();
    }

    /** Asks who would receive the report as it stands now; the section shows the answer. */
    private void preview() {
        // The sequence number is captured for this request. previewOk is cleared and the send
        // button re-gated right away, so nothing can be sent on an older answer while the new one
        // is pending.
        int seq = ++previewSeq;
        previewOk = false;
        updateSubmit();
        // With no type, or a missing-person type, no request is made. previewOk stays false and
        // missing() explains why.
        if (type == null || "MissingPerson".equals(type.optString("form_kind"))) return;
        JSONObject body = new JSONObject();
        try {
            double[] at = place();
            body.put("type_id", type.optString("type_id"))
                    .put("has_photo", draft.has("photo_path"))
                    .put("extra_departments", new JSONArray(extraDeps));
            if (at != null) body.put("latitude", at[0]).put("longitude", at[1]);
        } catch (JSONException ignored) {}
        ApiClient.getInstance(this).postAbsolute(ApiConfig.USER_BASE_URL + "report_preview.php", body,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject reply) {
                        // Replies for an older request, or arriving after the activity is gone,
                        // are dropped.
                        if (seq != previewSeq || isDestroyed()) return;
                        if (!reply.optBoolean("success")) {
                            needs.setPreview(null, reply.optString("error", getString(R.string.report_preview_failed_msg)));
                            return;
                        }
                        JSONObject ev = reply.optJSONObject("evidence");
                        // The declaration is needed only when the reply's evidence says so. A
                        // missing evidence object means it is not needed.
                        needsDeclaration = ev != null && ev.optBoolean("needs_declaration");
                        previewOk = true;
                        needs.setPreview(reply, null);
                        updateSubmit();
                    }
                    @Override public void onError(String message) {
                        // A failed request leaves previewOk false, so sending stays blocked until
                        // a later preview succeeds.
                        if (seq == previewSeq && !isDestroyed()) needs.setPreview(null, message);
                    }
                });
    }

    /** The report's place: the adjusted pin, else the draft's (refined) fix; null without one. */
    private double[] place() {
        // An adjusted pin wins over the draft's fix. With neither, the report has no place.
        if (draft.has("pin_lat")) return new double[] {draft.optDouble("pin_lat"), draft.optDouble("pin_lng")};
        return draft.has("lat") ? new double[] {draft.optDouble("lat"), draft.optDouble("lng")} : null;
    }

    /** The first thing still missing before the report can go, or null when it can. */
    private Integer missing() {
        // Conditions are checked in a fixed order, and the first one that fails is the hint shown.
        // Example: a type is chosen, 12 characters are typed, there is a photo, and the preview
        // has not returned yet, so the hint is needs_checking.
        if (type == null || "MissingPerson".equals(type.optString("form_kind"))) return R.string.report_choose_what_happened_first;
        if (etDescription.getText().toString().trim().length() < 10) return R.string.report_please_describe_it_in_a;
        // A photo blocks sending only when the type's photo_mode is Required, there is none, and
        // no reason has been chosen.
        if (!draft.has("photo_path") && noPhotoReason == null && "Required".equals(type.optString("photo_mode"))) {
            return R.string.report_a_photo_is_needed_for;
        }
        if (!previewOk) return R.string.needs_checking;
        if (needsDeclaration && !declared) return R.string.report_check_details_below;
        return null;
    }

    private void updateSubmit() {
        // A draft that is not ready shows the waiting message regardless of anything else. The
        // button's alpha follows only why, but it also stays disabled while a send is running.
        Integer why = draft == null || !ReportDraftStore.READY.equals(draft.optString("state"))
                ? Integer.valueOf(R.string.report_waiting_for_the_photo) : missing();
        btnSubmit.setEnabled(why == null && !sending);
        btnSubmit.setAlpha(why == null ? 1f : 0.5f);
        tvSubmitHint.setText(why == null ? "" : getString(why));
        tvSubmitHint.setVisibility(why == null ? View.GONE : View.VISIBLE);
    }

    // ── ReportNeedsSection.Host ─────────────────────────────────────────

    @Override public void onAnswerChanged() { render(); }

    @Override public void onTypeChosen(JSONObject candidate) {
        // Answers belong to the previous type's questions, so they are cleared before the new type
        // renders.
        type = candidate;
        answers.clear();
        render();
    }

    @Override public void onChooseFromFullList() {
        // Fetches every report type and lists their names. A pick goes through onTypeChosen,
        // exactly like choosing a suggested candidate.
        ApiClient.getInstance(this).getAbsolute(ApiConfig.USER_BASE_URL + "report_types.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int code, JSONObject body) {
                JSONArray types = body.optJSONArray("types");
                if (isDestroyed()) return;
                if (!body.optBoolean("success") || types == null || types.length() == 0) {
                    toast(body.optString("error", getString(R.string.report_the_list_is_empty_please)));
                    return;
                }
                String[] names = new String[types.length()];
                for (int i = 0; i < names.length; i++) names[i] = types.optJSONObject(i).optString("name");
                new AlertDialog.Builder(ReportActivity.this).setTitle(R.string.report_choose_what_happened)
                        .setItems(names, (dlg, which) -> onTypeChosen(types.optJSONObject(which))).show();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    /** Checks the draft again with the description as it is now (also "try again"). */
    @Override public void onCheckAgain() {
        // The current text is saved before analysis restarts, so the worker sees the edited
        // description. Re-reading the draft then shows its new state.
        ReportDraftStore.update(this, draftId, "description", etDescription.getText().toString().trim());
        ReportAnalyzeWorker.start(this, draftId);
        refreshDraft();
    }

    /**
     * Both retake paths replace the open draft rather than starting another one.
     */
    @Override public void onRetakePhoto() { takePhoto(draftId); }

    @Override public void onTakePhoto() { takePhoto(draftId); }

    @Override public void onCantTakePhoto() {
        String[] labels = new String[REASONS.length];
        // Labels use the capitalised form, while render passes the lower-case one to the section.
        for (int i = 0; i < labels.length; i++) labels[i] = getString(reasonText(REASONS[i], false));
        new AlertDialog.Builder(this).setTitle(R.string.report_why_no_photo).setItems(labels, (d, which) -> {
            noPhotoReason = REASONS[which];
            render();
        }).show();
    }

    /**
     * "toofar" and any other unknown key share the default text.
     */
    private static int reasonText(String key, boolean lowerCase) {
        switch (key) {
            case "cantsee": return lowerCase ? R.string.report_reason_cantsee_lc : R.string.report_reason_cantsee;
            case "notsafe": return lowerCase ? R.string.report_reason_notsafe_lc : R.string.report_reason_notsafe;
            default: return lowerCase ? R.string.report_reason_toofar_lc : R.string.report_reason_toofar;
        }
    }

    /** An urgent type goes at once after a short countdown that can be cancelled. */
    @Override public void onSendNow() {
        // Counts down 3, 2, 1 one second apart, then dismisses the dialog and sends the report as
        // urgent. The array holders let the lambda re-post itself and change its counter.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_sos_confirm);
        TextView count = dialog.findViewById(R.id.tvSosCountdown);
        Runnable[] step = new Runnable[1];
        int[] left = {3};
        step[0] = () -> {
            if (left[0] == 0) {
                dialog.dismiss();
                submit(true);
                return;
            }
            count.setText(String.valueOf(left[0]--));
            handler.postDelayed(step[0], 1000);
        };
        dialog.findViewById(R.id.btnCancelSos).setOnClickListener(v -> dialog.dismiss());
        // Any dismissal, including cancel, removes the pending step, so a cancelled countdown
        // never sends.
        dialog.setOnDismissListener(d -> handler.removeCallbacks(step[0]));
        dialog.show();
        step[0].run();
    }

    @Override public void onOpenMissingPersonForm() {
        startActivity(new Intent(this, MissingPersonActivity.class));
    }

    /**
     * The departments change who receives the report, so the preview is asked again.
     */
    @Override public void onExtraDepartmentsChanged() { preview(); }

    /**
     * Agreeing only changes the send gate; the preview does not depend on it.
     */
    @Override public void onDeclarationChanged(boolean agreed) {
        declared = agreed;
        updateSubmit();
    }

    // ── The pin ─────────────────────────────────────────────────────────

    private void openPin() {
        // The refined fix is applied first, so the pin screen opens at the newest coordinates.
        draft = applyRefinedFix(draft);
        JSONObject a = analysis != null ? analysis : new JSONObject();
        // An absent accuracy is passed as -1. The adjust limit falls back to 50 when the analysis
        // lacks one. Optional extras are added only when present and not JSON null. An existing
        // pin is passed so the screen reopens at it.
        Intent i = new Intent(this, PinAdjustActivity.class)
                .putExtra(PinAdjustActivity.EXTRA_DET_LAT, draft.optDouble("lat"))
                .putExtra(PinAdjustActivity.EXTRA_DET_LNG, draft.optDouble("lng"))
                .putExtra(PinAdjustActivity.EXTRA_ACCURACY, (float) draft.optDouble("accuracy", -1))
                .putExtra(PinAdjustActivity.EXTRA_LIMIT, a.optInt("adjust_limit_m", 50))
                .putExtra(PinAdjustActivity.EXTRA_LAST_SEEN, false);
        if (!a.isNull("photo_url")) i.putExtra(PinAdjustActivity.EXTRA_PHOTO_URL, a.optString("photo_url"));
        if (!a.isNull("barangay_name")) i.putExtra(PinAdjustActivity.EXTRA_BARANGAY, a.optString("barangay_name"));
        if (a.optJSONArray("landmarks") != null) i.putExtra(PinAdjustActivity.EXTRA_LANDMARKS, a.optJSONArray("landmarks").toString());
        if (draft.has("pin_lat")) {
            i.putExtra(PinAdjustActivity.EXTRA_PIN_LAT, draft.optDouble("pin_lat"))
                    .putExtra(PinAdjustActivity.EXTRA_PIN_LNG, draft.optDouble("pin_lng"));
        }
        pin.launch(i);
    }

    private void onPin(ActivityResult r) {
        Intent d = r.getData();
        if (r.getResultCode() != RESULT_OK || d == null || draftId == null) return;
        // When the pin was not moved, the pin fields are written as null. The new place is then
        // shown and previewed again, because routing depends on it.
        boolean moved = d.getBooleanExtra(PinAdjustActivity.RESULT_ADJUSTED, false);
        draft = ReportDraftStore.update(this, draftId,
                "pin_lat", moved ? d.getDoubleExtra(PinAdjustActivity.RESULT_LAT, 0) : null,
                "pin_lng", moved ? d.getDoubleExtra(PinAdjustActivity.RESULT_LNG, 0) : null,
                "pin_distance", moved ? d.getIntExtra(PinAdjustActivity.RESULT_DISTANCE, 0) : null);
        if (draft == null) return;
        showLocation();
        preview();
    }

    // ── Send ────────────────────────────────────────────────────────────

    private void submit(boolean urgentNow) {
        // Does nothing while a send is running, or when there is no draft or no type.
        if (sending || draft == null || type == null) return;
        draft = applyRefinedFix(draft);
        double[] at = place();
        Map<String, String> f = new HashMap<>();
        f.put("type_id", type.optString("type_id"));
        f.put("description", etDescription.getText().toString().trim());
        if (at != null) {
            f.put("latitude", String.valueOf(at[0]));
            f.put("longitude", String.valueOf(at[1]));
        }
        // Accuracy is sent in whole metres. Example: 12.6 is sent as "13".
        if (draft.has("accuracy")) f.put("accuracy_m", String.valueOf(Math.round(draft.optDouble("accuracy"))));
        // A draft without captured_ms sends 0.
        f.put("captured_at", String.valueOf(draft.optLong("captured_ms")));
        f.put("is_mock", draft.optBoolean("is_mock") ? "1" : "0");
        f.put("pin_adjusted", draft.has("pin_lat") ? "1" : "0");
        if (draft.has("pin_lat")) f.put("pin_distance_m", String.valueOf(draft.optInt("pin_distance")));
        JSONObject a = new JSONObject();
        // Integer keys become string keys. Example: {3 → "yes"} is sent as {"3":"yes"}.
        for (Map.Entry<Integer, String> e : answers.entrySet()) {
            try { a.put(String.valueOf(e.getKey()), e.getValue()); } catch (JSONException ignored) {}
        }
        f.put("answers", a.toString());
        // Example: departments a and b, in that order, are sent as "a,b".
        f.put("extra_departments", android.text.TextUtils.join(",", extraDeps));
        f.put("declared", declared ? "1" : "0");
        if (noPhotoReason != null) f.put("no_photo_reason", noPhotoReason);
        f.put("urgent", urgentNow ? "1" : "0");
        // The file uploaded is the prepared upload_path, not the original photo. Without one, null
        // is passed.
        File photo = draft.has("upload_path") ? new File(draft.optString("upload_path")) : null;

        // sending is set and the button re-gated before the request starts, and the overlay cannot
        // be dismissed, so the same report cannot be sent twice.
        sending = true;
        updateSubmit();
        View overlay = getLayoutInflater().inflate(R.layout.dialog_sending_overlay, null);
        ((TextView) overlay.findViewById(R.id.sending_status_text)).setText(R.string.report_sending_your_report);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(overlay).setCancelable(false).create();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // The draft that was sent is captured now, so that draft is the one deleted on success.
        String sentDraft = draftId;
        ApiClient.getInstance(this).postMultipartAbsolute(ApiConfig.USER_BASE_URL + "report_submit.php",
                f, "photo", photo, new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject body) {
                        // sending is reset before the destroyed check, so the flag never stays
                        // stuck on.
                        sending = false;
                        if (isDestroyed()) return;
                        dialog.dismiss();
                        // A daily-limit reply shows the limit card with the server's limit, or 0
                        // when the reply gives none.
                        if ("report_daily_limit".equals(body.optString("code"))) {
                            JSONObject limits = body.optJSONObject("limits");
                            ((TextView) findViewById(R.id.rep2LimitText)).setText(getString(
                                    R.string.report_you_ve_sent_10_reports, limits != null ? limits.optInt("report_limit") : 0));
                            findViewById(R.id.rep2LimitCard).setVisibility(View.VISIBLE);
                        } else if (!body.optBoolean("success")) {
                            toast(body.optString("error", getString(R.string.report_network_error_submit)));
                        } else {
                            // On success the step changes, so the button is not re-gated.
                            sent(sentDraft, body);
                            return;
                        }
                        updateSubmit();
                    }
                    @Override public void onError(String message) {
                        sending = false;
                        if (isDestroyed()) return;
                        dialog.dismiss();
                        toast(message);
                        updateSubmit();
                    }
                }, 90);
    }

    private void sent(String sentDraft, JSONObject body) {
        // Clearing draftId stops polling and stops keepDescription from writing to a draft that is
        // gone.
        ReportDraftStore.delete(this, sentDraft);
        draftId = null;
        int id = body.optInt("report_id");
        ((TextView) findViewById(R.id.tvSuccessMessage)).setText(getString(R.string.report_success_sent, id));
        // The new report's id is kept on the button for its click handler.
        findViewById(R.id.rep12BtnViewReport).setTag(id);
        show(stepSuccess);
    }

    // ── Small helpers ───────────────────────────────────────────────────

    /** Keeps a description's counter line: at least 10 characters, at most 1000. */
    private void watch(EditText field, TextView counter, Runnable then) {
        TextWatcher w = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable e) {
                // The 10-character minimum uses the trimmed length, while the count shows the raw
                // length. Example: "   abc   " gives the minimum message with 9/1000.
                int n = e.toString().trim().length();
                counter.setText(e.length() >= 1000 ? getString(R.string.report_the_description_is_full_1000)
                        : n < 10 ? getString(R.string.report_at_least_10_characters_u00b7) + " " + e.length() + "/1000"
                        : e.length() + "/1000");
                if (then != null) then.run();
            }
        };
        field.addTextChangedListener(w);
        // Runs once straight away, so the counter and any follow-up action are correct before the
        // first edit.
        w.afterTextChanged(field.getText());
    }

    private void toast(String text) {
        // A long toast is used for every message on this screen.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
