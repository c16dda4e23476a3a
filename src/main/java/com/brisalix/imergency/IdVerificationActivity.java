/*
 * Runs a camera screen that photographs one side of an ID card and can take the shot by itself
 * when on-device text recognition sees a card held still. onCreate reads the side, wires the views
 * and creates the recognizer and a one-thread analysis executor; onResume and startCamera bind the
 * preview, the capture and, when possible, a frame analyzer. analyze feeds frames to onTextRead on
 * the main thread, which moves the int state from LOOKING to FOUND, while the tick loop handles
 * timeouts and hold progress and calls takePhoto. A saved photo goes to a review layer, where the
 * user either retakes it (file deleted, camera restarted) or returns its path and side as the
 * activity result.
 */
package com.brisalix.imergency;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IdVerificationActivity extends AppCompatActivity {
    /**
     * EXTRA_PHOTO_PATH and EXTRA_SIDE are keys of the result intent; EXTRA_SIDE is also read from
     * the launching intent and carries SIDE_FRONT or SIDE_BACK.
     */
    public static final String EXTRA_PHOTO_PATH = "photo_path";
    public static final String EXTRA_SIDE = "side";
    public static final String SIDE_FRONT = "front";
    public static final String SIDE_BACK = "back";

    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int REQUEST_CAMERA = 100;

    // auto-capture timings
    private static final long HINT_AFTER_MS = 4000;
    /**
     * Compared against SystemClock.uptimeMillis deltas in onTick: the hint appears after 4 s of
     * looking, the manual button after 10 s, a found card counts as lost after 600 ms without an
     * accepted frame, and the photo is taken once the card has been steady for 1 s.
     */
    private static final long MANUAL_AFTER_MS = 10_000;
    private static final long LOST_AFTER_MS = 600;
    private static final long HOLD_MS = 1000;

    /**
     * States of the capture flow; analysis results are acted on only in LOOKING and FOUND, and
     * TAKING and REVIEW block another capture.
     */
    private static final int LOOKING = 0, FOUND = 1, TAKING = 2, REVIEW = 3;

    private PreviewView previewView;
    private ImageCapture imageCapture;
    private Camera camera;
    /**
     * Toggled by the flip button; startCamera picks the back or front default camera from it.
     */
    private boolean usingBackCamera = true;
    private boolean torchOn = false;

    private String side = SIDE_FRONT;
    /**
     * Derived from side in onCreate; chooses the title, instruction and badge texts and is passed
     * to the ID text check.
     */
    private boolean isFront = true;

    private TextRecognizer recognizer;
    private ExecutorService analysisExec;
    /**
     * Set on the analysis thread and cleared on the main thread, so volatile; while true, arriving
     * frames are closed unread, keeping at most one recognition in flight.
     */
    private volatile boolean reading = false;

    private View autoStatus, colCapture, reviewLayer, hintBox, btnFlash;
    private CircularProgressIndicator ring;
    private TextView tvAutoStatus, tvScanTitle;
    private ImageView ivReview;
    private ImageView[] corners;

    private int state = LOOKING;
    /**
     * Uptime stamps: when looking began, when the current steady hold began, and when an accepted
     * frame was last seen.
     */
    private long lookStart, foundSince, lastSeen;
    /**
     * Normalised centre of the last accepted text region; -1 means none, so the first accepted
     * frame never counts as moved.
     */
    private float lastCx = -1, lastCy = -1;
    /**
     * Make the hint and the manual button appear once; nothing in this class resets them.
     */
    private boolean hintShown = false, manualShown = false;
    /**
     * Cleared when the recognizer or executor cannot be created, which makes startCamera bind
     * without analysis.
     */
    private boolean autoAvailable = true;
    private String takenPath = null;
    /**
     * Set once the photo is handed back, so onDestroy leaves that file in place for the caller.
     */
    private boolean photoUsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_id_verification);
        // Edge-to-edge drawing puts content behind the system bars, so the root view is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        side = getIntent().getStringExtra(EXTRA_SIDE);
        // A missing extra means the front side; any value other than SIDE_FRONT is treated as the
        // back side.
        if (side == null) side = SIDE_FRONT;
        isFront = SIDE_FRONT.equals(side);

        TextView tvIdTitle = findViewById(R.id.tv_scan_id_title);
        TextView tvBadge = findViewById(R.id.tv_scan_badge);
        TextView tvInstruction = findViewById(R.id.tv_scan_instruction);
        tvIdTitle.setText(isFront ? R.string.id_scan_front_title : R.string.id_scan_back_title);
        tvInstruction.setText(isFront ? R.string.id_auto_front_instruction : R.string.id_auto_back_instruction);
        if (isFront) {
            tvBadge.setText(R.string.id_scan_required);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.home_success));
            tvBadge.setBackgroundResource(R.drawable.bg_pill_success_soft);
        } else {
            tvBadge.setText(R.string.id_scan_optional);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.home_text_secondary));
            tvBadge.setBackgroundResource(R.drawable.bg_pill_neutral_soft);
        }

        previewView = findViewById(R.id.previewView);
        autoStatus = findViewById(R.id.auto_status);
        ring = findViewById(R.id.auto_ring);
        tvAutoStatus = findViewById(R.id.tv_auto_status);
        hintBox = findViewById(R.id.hint_box);
        colCapture = findViewById(R.id.col_capture);
        reviewLayer = findViewById(R.id.review_layer);
        ivReview = findViewById(R.id.iv_review);
        tvScanTitle = findViewById(R.id.tv_scan_title);
        btnFlash = findViewById(R.id.btn_flash);

        corners = new ImageView[]{findViewById(R.id.corner_tl), findViewById(R.id.corner_tr), findViewById(R.id.corner_br), findViewById(R.id.corner_bl)};

        findViewById(R.id.btn_back).setOnClickListener(v -> onBack());
        // The system back gesture and the on-screen back button both go through onBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
        // Rebinds at once when permission exists; otherwise the new choice is used the next time
        // the camera starts.
        findViewById(R.id.btn_flip).setOnClickListener(v -> {
            usingBackCamera = !usingBackCamera;
            if (hasCameraPermission()) startCamera();
        });
        btnFlash.setOnClickListener(v -> toggleFlash());
        findViewById(R.id.btnCapture).setOnClickListener(v -> takePhoto());
        findViewById(R.id.btn_retake).setOnClickListener(v -> retake());
        // Does nothing until a photo has been saved.
        findViewById(R.id.btn_use_photo).setOnClickListener(v -> {
            if (takenPath != null) finishWithPhoto(takenPath);
        });

        // A failure here only disables auto-capture; manual capture still works.
        try {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            analysisExec = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            autoAvailable = false;
        }

        // The camera is not started here: onResume starts it when permission is already held, and
        // onRequestPermissionsResult starts it after a grant.
        if (!hasCameraPermission()) showPermissionDialog();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * In review, back discards the photo and returns to the camera instead of closing the screen.
     */
    private void onBack() {
        if (state == REVIEW) retake();
        else finish();
    }

    /**
     * Needs a bound camera with a flash unit; otherwise only a toast is shown and torchOn is left
     * unchanged.
     */
    private void toggleFlash() {
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
            Toast.makeText(this, "No flash available on this camera.", Toast.LENGTH_SHORT).show();
            return;
        }
        torchOn = !torchOn;
        camera.getCameraControl().enableTorch(torchOn);
        updateFlashIcon();
    }

    private void updateFlashIcon() {
        ImageView flashIcon = findViewById(R.id.iv_flash_icon);
        int tint = torchOn ? R.color.pending : R.color.white;
        flashIcon.setColorFilter(ContextCompat.getColor(this, tint));
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: Allow asks the system for the
     * camera permission, Decline closes the activity.
     */
    private void showPermissionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_camera_permission);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(false);
        Button btnAllow = dialog.findViewById(R.id.btn_Allow_Access);
        Button btnDecline = dialog.findViewById(R.id.btn_Decline);
        btnAllow.setOnClickListener(v -> {
            dialog.dismiss();
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        });
        btnDecline.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    /**
     * The provider arrives asynchronously and the listener runs on the main thread, so review and
     * finishing are checked again there, since either can change before the future completes.
     * unbindAll runs first so a rebind after a flip or resume does not stack onto existing use
     * cases.
     */
    private void startCamera() {
        if (state == REVIEW) return;
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            if (isFinishing() || isDestroyed() || state == REVIEW) return;
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
                CameraSelector selector = usingBackCamera ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;

                provider.unbindAll();

                // First tries preview, capture and analysis together; if that bind throws,
                // everything is unbound and preview plus capture are bound alone, and
                // startLooking(false) then shows the manual button immediately.
                boolean analysisBound = false;
                if (autoAvailable) {
                    try {
                        // Keep-only-latest drops frames that arrive while the analyzer still holds
                        // one, so recognition never builds a backlog.
                        ImageAnalysis analysis = new ImageAnalysis.Builder().setTargetResolution(new Size(960, 1280)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                        analysis.setAnalyzer(analysisExec, this::analyze);
                        camera = provider.bindToLifecycle(this, selector, preview, imageCapture, analysis);
                        analysisBound = true;
                    } catch (Exception e) {
                        provider.unbindAll();
                    }
                }
                if (!analysisBound) {
                    camera = provider.bindToLifecycle(this, selector, preview, imageCapture);
                }

                // The torch flag and icon are reset on every bind so they start in the off state.
                torchOn = false;
                updateFlashIcon();
                startLooking(analysisBound);
            } catch (Exception e) {
                Toast.makeText(this, "Couldn't open the camera. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * The tick loop stops at once; the unbind happens later, when the provider future resolves on
     * the main thread, and its failures are ignored.
     */
    private void stopCamera() {
        ui.removeCallbacks(tick);
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                future.get().unbindAll();
            } catch (Exception ignored) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Resets the look timer and the last centre, then restarts the tick loop; removing the
     * callback first keeps repeated calls from stacking two loops. Without analysis the manual
     * button is shown straight away.
     */
    private void startLooking(boolean auto) {
        state = LOOKING;
        lookStart = SystemClock.uptimeMillis();
        lastCx = lastCy = -1;
        showLookingUi();
        autoStatus.setVisibility(auto ? View.VISIBLE : View.GONE);
        if (auto) {
            ui.removeCallbacks(tick);
            ui.post(tick);
        } else {
            showManual();
        }
    }

    /**
     * Runs on analysisExec. A frame is closed at once when it has no image, a recognition is
     * already running, there is no recognizer, or the state is neither LOOKING nor FOUND.
     */
    private void analyze(@NonNull ImageProxy proxy) {
        Image media = proxy.getImage();
        if (media == null || reading || recognizer == null || (state != LOOKING && state != FOUND)) {
            proxy.close();
            return;
        }
        int rot = proxy.getImageInfo().getRotationDegrees();
        // For 90 or 270 degrees the buffer dimensions are swapped so w and h describe the upright
        // image in which the recognizer reports boxes; for example a 1280x960 buffer at 90 gives
        // w=960, h=1280.
        boolean swap = rot == 90 || rot == 270;
        int w = swap ? proxy.getHeight() : proxy.getWidth();
        int h = swap ? proxy.getWidth() : proxy.getHeight();
        reading = true;
        // Both listeners run on the main thread; the complete listener closes the frame and clears
        // reading whether recognition succeeded or failed.
        recognizer.process(InputImage.fromMediaImage(media, rot))
                .addOnSuccessListener(ContextCompat.getMainExecutor(this), text -> onTextRead(text, w, h))
                .addOnCompleteListener(ContextCompat.getMainExecutor(this), t -> {
                    proxy.close();
                    reading = false;
                });
    }

    /**
     * Works out the centred part of the upright image that has the preview's aspect ratio, falling
     * back to 4:3 before the preview is measured. Example: w=960, h=1280 gives ia=0.75; a
     * 1080x2000 preview gives fa=0.54, so ia>fa and ch=1280, cw=691.2, cl=134.4, ct=0.
     */
    private void onTextRead(Text text, int w, int h) {
        if (state != LOOKING && state != FOUND) return;

        float fa = previewView.getHeight() > 0 ? (float) previewView.getWidth() / previewView.getHeight() : 4f / 3f;
        float ia = (float) w / h;
        float cw, ch, cl = 0, ct = 0;
        if (ia > fa) {
            ch = h;
            cw = h * fa;
            cl = (w - cw) / 2f;
        } else {
            cw = w;
            ch = w / fa;
            ct = (h - ch) / 2f;
        }

        // Keeps only lines whose box centre lies inside that region, joining their texts and
        // uniting their boxes.
        StringBuilder sb = new StringBuilder();
        Rect union = null;
        for (Text.TextBlock b : text.getTextBlocks()) {
            for (Text.Line line : b.getLines()) {
                Rect r = line.getBoundingBox();
                if (r == null || r.exactCenterX() < cl || r.exactCenterX() > cl + cw || r.exactCenterY() < ct || r.exactCenterY() > ct + ch) continue;
                sb.append(line.getText()).append('\n');
                if (union == null) union = new Rect(r);
                else union.union(r);
            }
        }

        // The united box must span at least 40% of the region width (276.5 px when cw=691.2) and
        // the joined text must pass IdTextCheck.looksLikeId. A rejected frame leaves lastSeen
        // untouched, which lets onTick declare the card lost.
        boolean ok = union != null && union.width() >= 0.40f * cw && IdTextCheck.looksLikeId(sb.toString(), isFront);
        long now = SystemClock.uptimeMillis();
        if (!ok) return;

        // The centre is normalised to 0..1 within the region; a jump above 0.06 on either axis,
        // such as cx going from 0.50 to 0.57, restarts the hold timer.
        float cx = (union.exactCenterX() - cl) / cw;
        float cy = (union.exactCenterY() - ct) / ch;
        boolean moved = lastCx >= 0 && (Math.abs(cx - lastCx) > 0.06f || Math.abs(cy - lastCy) > 0.06f);
        lastCx = cx;
        lastCy = cy;
        lastSeen = now;

        // The first accepted frame switches to FOUND and starts the hold; later accepted frames
        // only refresh lastSeen, or restart the hold after a move.
        if (state == LOOKING) {
            state = FOUND;
            foundSince = now;
            showFoundUi();
        } else if (moved) foundSince = now;
    }

    /**
     * Main-thread handler; the tick reposts itself every 60 ms until stopCamera, startLooking or
     * onDestroy removes it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
            ui.postDelayed(this, 60);
        }
    };

    /**
     * In LOOKING it reveals the hint and manual button, timed from lookStart, which a fall back
     * from FOUND does not reset. In FOUND it reverts to LOOKING after 600 ms without an accepted
     * frame, otherwise fills the ring: 450 ms held gives 450*100/1000 = 45%, and at 1000 ms
     * takePhoto runs.
     */
    private void onTick() {
        long now = SystemClock.uptimeMillis();
        if (state == LOOKING) {
            if (!hintShown && now - lookStart > HINT_AFTER_MS) {
                hintShown = true;
                hintBox.setAlpha(0f);
                hintBox.setVisibility(View.VISIBLE);
                hintBox.animate().alpha(1f).setDuration(220).start();
            }
            if (!manualShown && now - lookStart > MANUAL_AFTER_MS) showManual();
        } else if (state == FOUND) {
            if (now - lastSeen > LOST_AFTER_MS) {
                state = LOOKING;
                lastCx = lastCy = -1;
                showLookingUi();
                return;
            }
            int p = (int) Math.min(100, (now - foundSince) * 100 / HOLD_MS);
            ring.setProgressCompat(p, false);
            if (now - foundSince >= HOLD_MS) takePhoto();
        }
    }

    /**
     * Fades the capture column in unless already visible; manualShown is set either way so onTick
     * stops calling this.
     */
    private void showManual() {
        manualShown = true;
        if (colCapture.getVisibility() != View.VISIBLE) {
            colCapture.setAlpha(0f);
            colCapture.setVisibility(View.VISIBLE);
            colCapture.animate().alpha(1f).setDuration(220).start();
        }
    }

    /**
     * Blue corners, the neutral pill, the looking text and an indeterminate ring signal that no
     * card is accepted.
     */
    private void showLookingUi() {
        int blue = 0xFF4DA8DA;
        for (ImageView c : corners) c.setColorFilter(blue);
        autoStatus.setBackgroundResource(R.drawable.bg_id_status_pill);
        tvAutoStatus.setText(R.string.id_auto_looking);
        setRingIndeterminate(true);
    }

    /**
     * Green corners and a determinate ring starting at 0 show hold progress, with a haptic tick
     * when the card is first accepted.
     */
    private void showFoundUi() {
        int green = 0xFF22C55E;
        for (ImageView c : corners) c.setColorFilter(green);
        autoStatus.setBackgroundResource(R.drawable.bg_id_status_pill_found);
        tvAutoStatus.setText(R.string.id_auto_found);
        setRingIndeterminate(false);
        ring.setProgressCompat(0, false);
        previewView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Does nothing when the ring is already in the requested mode; otherwise hides it around the
     * mode change.
     */
    private void setRingIndeterminate(boolean on) {
        if (ring.isIndeterminate() == on) return;
        ring.setVisibility(View.INVISIBLE);
        ring.setIndeterminate(on);
        ring.setVisibility(View.VISIBLE);
    }

    /**
     * The manual button and the tick can both call this; the guard prevents a second capture while
     * one is running or under review. The file goes to the app's external files directory, named
     * from the local time to the second.
     */
    private void takePhoto() {
        if (imageCapture == null || state == TAKING || state == REVIEW) return;
        state = TAKING;
        tvAutoStatus.setText(R.string.id_auto_taking);
        setRingIndeterminate(true);
        File photoFile = new File(getExternalFilesDir(null), new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis()) + ".jpg");
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults out) {
                // Saving finished; showReview checks again whether the activity is still usable.
                showReview(photoFile.getAbsolutePath());
            }

            @Override
            public void onError(@NonNull ImageCaptureException exc) {
                // On error the flow returns to LOOKING, where the still-running tick loop picks up
                // again.
                if (isFinishing()) return;
                Toast.makeText(IdVerificationActivity.this, "Couldn't take the photo. Please try again.", Toast.LENGTH_SHORT).show();
                state = LOOKING;
                showLookingUi();
            }
        });
    }

    private void showReview(String path) {
        // The save callback can arrive after the activity has started finishing; the unused file
        // is then deleted here.
        if (isFinishing() || isDestroyed()) {
            new File(path).delete();
            return;
        }
        // Stopping the camera also ends the torch, so the flag is cleared to keep the next flash
        // toggle in step.
        state = REVIEW;
        takenPath = path;
        stopCamera();
        if (torchOn) torchOn = false; // reset torch state

        // Glide's memory and disk caches are skipped, so the view shows the file as it is on disk.
        Glide.with(this).load(new File(path)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivReview);

        tvScanTitle.setText(R.string.id_review_title);
        btnFlash.setVisibility(View.INVISIBLE);
        reviewLayer.setAlpha(0f);
        reviewLayer.setVisibility(View.VISIBLE);
        reviewLayer.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * The photo is deleted before the camera restarts; state must leave REVIEW before startCamera,
     * whose guard would otherwise return at once.
     */
    private void retake() {
        deleteTaken();
        reviewLayer.setVisibility(View.GONE);
        tvScanTitle.setText(R.string.id_verification_title);
        btnFlash.setVisibility(View.VISIBLE);
        state = LOOKING;
        if (hasCameraPermission()) startCamera();
    }

    /**
     * Clears takePath so a later call or onDestroy does not try the same file again.
     */
    private void deleteTaken() {
        if (takenPath != null) {
            new File(takenPath).delete();
            takenPath = null;
        }
    }

    /**
     * Ownership of the file passes to the caller; photoUsed stops onDestroy from deleting it.
     */
    private void finishWithPhoto(String path) {
        photoUsed = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_PHOTO_PATH, path);
        result.putExtra(EXTRA_SIDE, side);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Any result other than a grant of this request only shows a toast; the activity stays open
     * without a camera.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(reqCode, perms, res);
        if (reqCode == REQUEST_CAMERA && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (state != REVIEW && hasCameraPermission()) {
            state = LOOKING;
            startCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ui.removeCallbacks(tick);
        if (!photoUsed) deleteTaken();
        if (recognizer != null) recognizer.close();
        if (analysisExec != null) analysisExec.shutdown();
    }
}
