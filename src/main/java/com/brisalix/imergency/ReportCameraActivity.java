/*
 * Runs a full-screen back-camera screen that takes one report photo and returns it to the caller
 * together with the location fix it was tagged with. onCreate wires the views, gestures and result
 * launchers. onResume binds the preview and capture use cases, starts the orientation listener and
 * asks for location. onPause unbinds the camera and stops the shared CaptureLocationTracker,
 * except while a system settings dialog is open or after the photo has been saved. requestLocation
 * checks permission, then location providers, then starts tracking and reports fix quality through
 * showFix. The shutter fires only with a fresh fix, and the saved file path plus that fix's
 * coordinates, accuracy, time and mock flag go back as RESULT_OK extras.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ReportCameraActivity extends AppCompatActivity {

    /**
     * How long requestLocation waits before replacing the "getting your location" notice with
     * "unavailable" if the tracker still has no best fix: 15 seconds.
     */
    private static final long LOCATION_TIMEOUT_MS = 15_000;

    /**
     * Accuracy radius at or below which showFix shows the lock message, otherwise the "improving"
     * message; for example 20.0 m counts as a lock and 20.4 m does not.
     */
    private static final float GOOD_ACCURACY_METERS = 20f;

    /**
     * SharedPreferences file and key holding the wall-clock millisecond time of the last accuracy
     * prompt; a missing key reads as 0, so the first check passes.
     */
    private static final String PREFS = "report_location";
    private static final String PREF_ACCURACY_PROMPT_AT = "accuracy_prompt_at";

    /**
     * Minimum gap between accuracy prompts: 24 hours, which is 86,400,000 ms.
     */
    private static final long ACCURACY_PROMPT_EVERY_MS = 24L * 60 * 60 * 1000;

    /**
     * Keys of the extras that takePhoto puts on the result Intent once the image is saved.
     */
    public static final String EXTRA_PHOTO_PATH  = "photo_path";

    public static final String EXTRA_LATITUDE    = "latitude";

    public static final String EXTRA_LONGITUDE   = "longitude";

    /**
     * Carries -1f when the tagged fix has no accuracy value.
     */
    public static final String EXTRA_ACCURACY    = "accuracy";

    /**
     * Carries the fix's wall-clock time as given by CaptureLocationTracker.fixWallTimeMs, not the
     * time the shutter was pressed.
     */
    public static final String EXTRA_CAPTURED_AT = "location_captured_at";

    public static final String EXTRA_IS_MOCK     = "location_is_mock";

    private PreviewView previewView;
    private ImageCapture imageCapture;
    private ImageView btnCapture;
    private ImageView ivLocationIcon;
    private TextView tvLocationStatus;
    private LinearLayout zoomChips;
    private View focusRing;
    private View btnFlash;
    private ImageView ivFlash;
    private TextView tvFlash;
    /**
     * Set by startCamera once binding succeeds, and cleared in onDestroy; zoom, focus and torch
     * code return early while it is null.
     */
    private Camera camera;

    /**
     * Latest rotation from the orientation listener; startCamera builds each new ImageCapture with
     * it, so a rebind keeps the current device orientation.
     */
    private int lastRotation = Surface.ROTATION_0;

    /** True while a photo is being captured; blocks a second shutter press. */
    private boolean capturing = false;

    /** True once the photo has been saved; the tracker is then left running. */
    private boolean captured = false;

    /**
     * Launcher for the system location-settings resolution dialog started in
     * promptLocationSettings.
     */
    private ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher;
    /**
     * Launcher for the fine-location runtime permission request, started from the in-app
     * permission dialog.
     */
    private ActivityResultLauncher<String> locationPermissionLauncher;

    /**
     * Set true when requestLocation stops for missing permission or disabled providers, and false
     * once both checks pass.
     */
    private boolean awaitingLocationFix = false;
    private CaptureLocationTracker tracker;
    /**
     * Main-thread handler for the location timeout; onPause and onDestroy drop every callback
     * posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from launching the resolution dialog until its result arrives; that dialog pauses this
     * activity, and onPause returns early while this is set so the camera and tracker keep
     * running.
     */
    private boolean settingsPromptOpen = false;

    /**
     * True between calling checkLocationSettings and its success or failure callback, so a second
     * check cannot start while one is pending.
     */
    private boolean settingsCheckInFlight = false;

    /**
     * Makes the system "turn on location" prompt appear at most once per activity instance; later
     * times that providers are found off, the in-app dialog is shown instead.
     */
    private boolean locationOnPromptShown = false;

    /**
     * Held in a field so addListener and removeListener get the same object; a fresh method
     * reference would be a different instance and would not be removed.
     */
    private final CaptureLocationTracker.Listener fixListener = this::showFix;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    /**
     * Zoom range the chips were last built for; -1 never equals a real zoom ratio, so the first
     * ZoomState always builds the chips.
     */
    private float chipsMin = -1f;
    private float chipsMax = -1f;

    /**
     * Zoom ratios offered as chips, in ascending order; zoomChipViews holds the chip for each stop
     * at the same index.
     */
    private final java.util.List<Float> zoomStops = new java.util.ArrayList<>();

    private final java.util.List<TextView> zoomChipViews = new java.util.ArrayList<>();
    /**
     * Zoom LiveData and its observer, kept so the observer can be detached when the camera is
     * rebound or the activity is destroyed.
     */
    private androidx.lifecycle.LiveData<ZoomState> observedZoom;
    private final Observer<ZoomState> zoomObserver = this::renderZoom;

    /**
     * Torch state, independent of sFlashMode; startCamera clears it on every bind.
     */
    private boolean torchOn = false;

    /**
     * Process-wide flash mode (OFF / AUTO / ON) so the user's choice sticks across reopens within
     * the same session (resets on an app kill).
     */
    private static int sFlashMode = ImageCapture.FLASH_MODE_OFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind transparent system bars using the dark style; the insets listener then pads
        // the root so content stays clear of them.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.activity_report_camera);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime        = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding uses whichever is taller, the navigation bar or the keyboard.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        previewView      = findViewById(R.id.previewView);
        btnCapture       = findViewById(R.id.btnCapture);
        tvLocationStatus = findViewById(R.id.tvLocationStatus);
        ivLocationIcon   = findViewById(R.id.ivLocationIcon);
        zoomChips        = findViewById(R.id.cam12ZoomChips);
        focusRing        = findViewById(R.id.cam12FocusRing);

        // Close goes through the back dispatcher, so it takes the same path as the system back
        // gesture.
        findViewById(R.id.cam12BtnClose).setOnClickListener(
                v -> getOnBackPressedDispatcher().onBackPressed());

        btnFlash   = findViewById(R.id.cam12BtnFlash);
        ivFlash    = findViewById(R.id.cam12IvFlash);
        tvFlash    = findViewById(R.id.cam12TvFlash);
        // A tap cycles the flash mode and a long press toggles the torch; the long-click listener
        // returns toggleTorch's result, so it reports the press as unhandled when there is no
        // camera or flash unit.
        btnFlash.setOnClickListener(v -> cycleFlash());
        btnFlash.setOnLongClickListener(v -> toggleTorch());
        Ui12.pressable(btnFlash);

        setUpGestures();

        setUpShutterPress();

        tracker = CaptureLocationTracker.get(this);
        tracker.reset();

        // The result itself is ignored; clearing the flag is enough because the following onResume
        // calls requestLocation again, which re-checks the providers.
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> settingsPromptOpen = false);

        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // On a grant, requestLocation re-runs the checks and passes the permission
                    // step; on a denial, only a toast is shown.
                    if (granted) requestLocation();
                    else Toast.makeText(this, getString(R.string.report_location_is_required_to_tag), Toast.LENGTH_LONG).show();
                });

        // Also called from every onResume; startCamera unbinds everything first, so repeated calls
        // replace the use cases instead of adding more.
        startCamera();

        btnCapture.setOnClickListener(v -> takePhoto());
    }

    /**
     * Called from onResume, after a permission grant, after a successful settings check while
     * location was off, and by takePhoto when the fix is missing or stale. The steps run in order:
     * permission, open settings dialog, providers, periodic accuracy prompt, then tracking. Each
     * blocking step returns early and relies on a later call to continue.
     */
    private void requestLocation() {

        if (!tracker.hasPermission()) {
            awaitingLocationFix = true;
            showLocationPermissionDialog();
            return;
        }

        // While the resolution dialog is up, nothing is done; the resume that follows the dialog's
        // result re-enters this method.
        if (settingsPromptOpen) return;

        if (!tracker.providersEnabled()) {
            awaitingLocationFix = true;
            // The first time providers are found off on a device using Google Play location, the
            // system resolution dialog is tried; after that, or without Play, the in-app dialog
            // sends the user to location settings.
            if (!locationOnPromptShown && tracker.usesGooglePlay()) {
                locationOnPromptShown = true;
                promptLocationSettings(true);
            } else {
                showEnableLocationServicesDialog();
            }
            return;
        }
        awaitingLocationFix = false;

        maybePromptAccuracy();

        tracker.addListener(fixListener);
        // When start fails, the notice shows "unavailable" and no timeout is posted.
        if (!tracker.start()) {
            setLocationNotice(getString(R.string.report_location_unavailable), false);
            return;
        }

        Location best = tracker.getBest();
        // This is the same freshness test takePhoto applies, so a fix shown as ready here is one
        // the shutter would accept at this moment.
        if (best == null || CaptureLocationTracker.fixAgeMs(best) > CaptureLocationTracker.MAX_SHUTTER_FIX_AGE_MS) {
            setLocationNotice(getString(R.string.report_getting_your_location), null);
            // The timeout only checks whether any best fix exists, not its age. Each call posts
            // another timeout, and onPause clears them all.
            handler.postDelayed(() -> {
                if (tracker.getBest() == null) setLocationNotice(getString(R.string.report_location_unavailable), false);
            }, LOCATION_TIMEOUT_MS);
        } else {
            showFix(best);
        }
    }

    /**
     * Asks for high-accuracy settings at most once every 24 hours, across launches, and only on
     * devices using Google Play location. The time is saved before prompting, so a dismissed or
     * failed prompt still counts. For example, a prompt shown 10 hours ago means the check is
     * skipped. Any preferences error skips the prompt.
     */
    private void maybePromptAccuracy() {
        if (!tracker.usesGooglePlay()) return;
        long last;
        try {
            last = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(PREF_ACCURACY_PROMPT_AT, 0L);
        } catch (RuntimeException e) {
            return;
        }
        if (System.currentTimeMillis() - last < ACCURACY_PROMPT_EVERY_MS) return;
        if (settingsCheckInFlight || settingsPromptOpen) return;

        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putLong(PREF_ACCURACY_PROMPT_AT, System.currentTimeMillis()).apply();
        } catch (RuntimeException e) {
            return;
        }
        promptLocationSettings(false);
    }

    /**
     * Asks the Play settings client whether the high-accuracy request can be met. When it can and
     * location was off, requestLocation runs again. When it can't and the failure is resolvable,
     * the system dialog is launched. Otherwise the in-app dialog is shown, but only when location
     * was off.
     */
    private void promptLocationSettings(boolean locationOff) {
        if (settingsCheckInFlight || settingsPromptOpen) return;
        settingsCheckInFlight = true;

        com.google.android.gms.location.LocationSettingsRequest req =
                new com.google.android.gms.location.LocationSettingsRequest.Builder()
                        .addLocationRequest(CaptureLocationTracker.highAccuracyRequest())
                        .setAlwaysShow(true)
                        .build();
        com.google.android.gms.location.LocationServices.getSettingsClient(this)
                .checkLocationSettings(req)
                .addOnSuccessListener(this, r -> {
                    settingsCheckInFlight = false;

                    if (locationOff && !isFinishing()) requestLocation();
                })
                .addOnFailureListener(this, e -> {
                    settingsCheckInFlight = false;
                    if (isFinishing() || isDestroyed()) return;
                    if (settingsPromptOpen) return;
                    if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
                        try {
                            // The flag is set before launching, so a launch that throws resets it
                            // and falls through to the in-app dialog when location is off.
                            settingsPromptOpen = true;
                            locationSettingsLauncher.launch(new IntentSenderRequest.Builder(
                                    ((com.google.android.gms.common.api.ResolvableApiException) e).getResolution()
                            ).build());
                            return;
                        } catch (RuntimeException ignore) {
                            settingsPromptOpen = false;
                        }
                    }
                    if (locationOff) showEnableLocationServicesDialog();
                });
    }

    private void showFix(@Nullable Location fix) {
        if (fix == null || isFinishing()) return;
        // A fix without accuracy counts as 9999 m, so it shows the "improving" message with that
        // number. Both messages show the rounded value: 12.4 m gives a lock at 12 and 35.6 m gives
        // "improving" at 36.
        float acc = fix.hasAccuracy() ? fix.getAccuracy() : 9999f;
        String msg = acc <= GOOD_ACCURACY_METERS
                ? getString(R.string.cam_gps_lock, Math.round(acc))
                : getString(R.string.cam_location_improving, Math.round(acc));
        setLocationNotice(msg, true);
    }

    /**
     * A null success means the fix is pending; true shows the check icon; false and null share the
     * plain location icon and differ only by their text.
     */
    private void setLocationNotice(String text, @Nullable Boolean success) {
        tvLocationStatus.setText(text);
        if (success == null) {
            ivLocationIcon.setImageResource(R.drawable.ic_location2);
        } else {

            ivLocationIcon.setImageResource(success
                    ? R.drawable.ic_check_circle_outline : R.drawable.ic_location2);
        }
    }

    /**
     * Shows a non-cancelable dialog at 90% of the screen width, so the user must pick. Allow
     * launches the system permission request, and Decline marks location unavailable.
     */
    private void showLocationPermissionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_location_permission);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = (int) (displayMetrics.widthPixels * 0.9);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(false);

        Button btnAllow   = dialog.findViewById(R.id.btn_Allow_Access_Location);
        Button btnDecline = dialog.findViewById(R.id.btn_Decline_Location);

        btnAllow.setOnClickListener(v -> {
            dialog.dismiss();
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        });
        btnDecline.setOnClickListener(v -> {
            dialog.dismiss();
            setLocationNotice(getString(R.string.report_location_unavailable), false);
        });

        dialog.show();
    }

    /**
     * Shows a non-cancelable dialog at 86% of the screen width, with a pulse that scales from 1 to
     * 1.9 while fading from 0.45 to 0 every 1.4 s. Enable opens the system location settings, and
     * the resume on return runs requestLocation again.
     */
    private void showEnableLocationServicesDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_location_prompt, null);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout((int) (screenWidth * 0.86), LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        View pulse = dialogView.findViewById(R.id.view_location_dialog_pulse);
        android.animation.ObjectAnimator pulseAnimator = android.animation.ObjectAnimator.ofPropertyValuesHolder(
                pulse,
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.9f),
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.9f),
                android.animation.PropertyValuesHolder.ofFloat(View.ALPHA, 0.45f, 0.0f));
        pulseAnimator.setDuration(1400);
        pulseAnimator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(android.animation.ObjectAnimator.RESTART);
        pulseAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        pulseAnimator.start();
        // The animator repeats forever, so it is cancelled on dismiss rather than left running.
        dialog.setOnDismissListener(d -> pulseAnimator.cancel());

        dialogView.findViewById(R.id.btn_location_dialog_enable).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
        dialogView.findViewById(R.id.btn_location_dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            setLocationNotice(getString(R.string.report_location_unavailable), false);
        });

        dialog.show();
    }

    /**
     * Gets the camera provider asynchronously and binds on the main executor. The preview and an
     * ImageCapture carrying the current flash mode and rotation are bound to the back camera, and
     * the zoom observer is then rebound to the new camera. The flash button is hidden when there
     * is no flash unit. On failure the exception is only printed and camera keeps its previous
     * value, which is null on the first start.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                imageCapture = new ImageCapture.Builder()
                        .setFlashMode(sFlashMode)
                        .setTargetRotation(lastRotation)
                        .build();

                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(
                        this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);

                observeZoom();

                // A new binding starts with the torch off, so the flag is reset to match before
                // the flash control is drawn.
                torchOn = false;
                btnFlash.setVisibility(camera.getCameraInfo().hasFlashUnit() ? View.VISIBLE : View.GONE);
                renderFlash();

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private void setUpGestures() {
        // A pinch multiplies the current ratio by the gesture's scale factor, so 2.0 with a factor
        // of 1.1 requests 2.2; setZoom then clamps it.
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        if (camera == null) return false;
                        ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
                        if (zs == null) return false;
                        setZoom(zs.getZoomRatio() * d.getScaleFactor());
                        return true;
                    }
                });

        tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector follow the rest of the gesture, so it
            // can report the single tap.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                focusAt(e.getX(), e.getY());
                return true;
            }
        });

        // Both detectors see every event, so a pinch and a tap are recognised independently. The
        // touch is always consumed, and performClick on finger-up keeps accessibility click
        // handling working.
        previewView.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            tapDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) v.performClick();
            return true;
        });
    }

    /**
     * Clamps to the camera's current zoom range: with a range of 0.6 to 8, a request of 10 becomes
     * 8 and a request of 0.3 becomes 0.6.
     */
    private void setZoom(float ratio) {
        if (camera == null) return;
        ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
        if (zs == null) return;
        float clamped = Math.max(zs.getMinZoomRatio(), Math.min(zs.getMaxZoomRatio(), ratio));
        camera.getCameraControl().setZoomRatio(clamped);
    }

    /**
     * Converts view coordinates into a metering point for autofocus and auto-exposure, which is
     * cancelled after 3 seconds. The ring is shown right away, whatever the focus result.
     */
    private void focusAt(float x, float y) {
        if (camera == null) return;
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(x, y);
        FocusMeteringAction action = new FocusMeteringAction.Builder(point,
                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build();
        camera.getCameraControl().startFocusAndMetering(action);
        showFocusRing(x, y);
    }

    /**
     * Centers the ring on the tap using its layout width for both offsets and cancels any running
     * animation, so rapid taps restart it. It shrinks from 1.35 to 1 in 200 ms, waits 700 ms,
     * fades out over 220 ms, and is then hidden.
     */
    private void showFocusRing(float x, float y) {
        if (focusRing == null) return;
        focusRing.animate().cancel();
        int size = focusRing.getLayoutParams().width;
        focusRing.setX(x - size / 2f);
        focusRing.setY(y - size / 2f);
        focusRing.setScaleX(1.35f);
        focusRing.setScaleY(1.35f);
        focusRing.setAlpha(1f);
        focusRing.setVisibility(View.VISIBLE);

        focusRing.animate().scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(200)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> focusRing.animate().alpha(0f)
                        .setStartDelay(700).setDuration(220)
                        .withEndAction(() -> focusRing.setVisibility(View.GONE))
                        .start())
                .start();
    }

    private void observeZoom() {
        if (camera == null) return;
        // Each rebind returns the new camera's zoom LiveData; the old observer is removed first so
        // only one stays attached.
        if (observedZoom != null) observedZoom.removeObserver(zoomObserver);
        observedZoom = camera.getCameraInfo().getZoomState();
        observedZoom.observe(this, zoomObserver);
    }

    /**
     * Rebuilds the chips when the zoom range changes, then highlights the highest stop at or below
     * the ratio plus 0.05. With stops 0.6, 1, 2 and 5, a ratio of 1.97 activates 2 and is labelled
     * "2×" because it is within 0.05. A ratio of 3.4 also activates 2, but that chip shows "3.4×".
     */
    private void renderZoom(@Nullable ZoomState zs) {
        if (zs == null || zoomChips == null) return;
        float min = zs.getMinZoomRatio();
        float max = zs.getMaxZoomRatio();

        if (min != chipsMin || max != chipsMax) buildZoomChips(min, max);
        if (zoomStops.size() < 2) return;

        float ratio = zs.getZoomRatio();

        int active = 0;
        for (int i = 0; i < zoomStops.size(); i++) {
            if (ratio + 0.05f >= zoomStops.get(i)) active = i;
        }
        for (int i = 0; i < zoomChipViews.size(); i++) {
            TextView chip = zoomChipViews.get(i);
            boolean on = (i == active);
            float stop = zoomStops.get(i);
            String label;
            if (on && Math.abs(ratio - stop) >= 0.05f) {
                label = zoomLabel(ratio);
            } else {
                label = zoomLabel(stop);
            }
            chip.setText(label);
            chip.setBackgroundResource(on ? R.drawable.cam12_zoom_chip_on : R.drawable.cam12_zoom_chip_off);
            // The active chip uses the ink color on its "on" background; the others stay white.
            chip.setTextColor(on ? ContextCompat.getColor(this, R.color.ui_ink) : 0xFFFFFFFF);
            chip.setSelected(on);
        }
    }

    /**
     * Picks stops from the range: min when it is below 0.95, always 1, then 2 and 5 when max
     * reaches them. A range of 0.5 to 10 gives 0.5, 1, 2 and 5. A range of 1 to 1.5 gives only 1,
     * and the row is made INVISIBLE so it still keeps its space.
     */
    private void buildZoomChips(float min, float max) {
        chipsMin = min;
        chipsMax = max;
        zoomStops.clear();
        zoomChipViews.clear();
        zoomChips.removeAllViews();

        if (min < 0.95f) zoomStops.add(min);
        zoomStops.add(1.0f);
        if (max >= 2.0f) zoomStops.add(2.0f);
        if (max >= 5.0f) zoomStops.add(5.0f);

        if (zoomStops.size() < 2) {
            zoomChips.setVisibility(View.INVISIBLE);
            return;
        }

        // Sizes are in dp and scaled by density: 34 dp for height and minimum width, 8 dp side
        // padding and 4 dp between chips. When the font can't be loaded, the default typeface
        // stays.
        float d = getResources().getDisplayMetrics().density;
        android.graphics.Typeface tf =
                androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins_semibold);

        for (int i = 0; i < zoomStops.size(); i++) {
            float stop = zoomStops.get(i);
            TextView chip = new TextView(this);
            chip.setText(zoomLabel(stop));
            chip.setTextSize(12);
            if (tf != null) chip.setTypeface(tf);
            chip.setIncludeFontPadding(false);
            chip.setGravity(android.view.Gravity.CENTER);
            chip.setMinWidth(Math.round(34 * d));
            chip.setPadding(Math.round(8 * d), 0, Math.round(8 * d), 0);
            chip.setTextColor(0xFFFFFFFF);
            chip.setBackgroundResource(R.drawable.cam12_zoom_chip_off);
            chip.setContentDescription(getString(R.string.cam_zoom, zoomLabel(stop)));
            // Each chip captures its own stop, so a tap jumps straight to that ratio through
            // setZoom's clamping.
            chip.setOnClickListener(v -> setZoom(stop));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(34 * d));
            if (i > 0) lp.setMarginStart(Math.round(4 * d));
            zoomChips.addView(chip, lp);
            zoomChipViews.add(chip);
        }
        zoomChips.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds to one decimal and drops ".0" from whole numbers: 1.96 gives "2×", 2.34 gives "2.3×"
     * and 0.6 gives "0.6×". Locale.US keeps a period as the decimal mark.
     */
    private static String zoomLabel(float ratio) {

        float r = Math.round(ratio * 10f) / 10f;
        String n = (r == Math.round(r)) ? String.valueOf(Math.round(r))
                : String.format(Locale.US, "%.1f", r);
        return n + "×";
    }

    private void cycleFlash() {
        Ui12.tick(btnFlash);

        // While the torch is on, a tap turns it off instead of changing the mode; otherwise the
        // mode goes OFF to AUTO to ON and back to OFF.
        if (torchOn) { toggleTorch(); return; }
        if (sFlashMode == ImageCapture.FLASH_MODE_OFF) {
            sFlashMode = ImageCapture.FLASH_MODE_AUTO;
        } else if (sFlashMode == ImageCapture.FLASH_MODE_AUTO) {
            sFlashMode = ImageCapture.FLASH_MODE_ON;
        } else {
            sFlashMode = ImageCapture.FLASH_MODE_OFF;
        }
        // The live ImageCapture gets the new mode now, and the static field carries it into the
        // next build in startCamera.
        if (imageCapture != null) imageCapture.setFlashMode(sFlashMode);
        renderFlash();
    }

    /**
     * Returns false without changing anything when there is no camera or flash unit; the return
     * value becomes the long-click result.
     */
    private boolean toggleTorch() {
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return false;
        torchOn = !torchOn;
        camera.getCameraControl().enableTorch(torchOn);
        Ui12.tick(btnFlash);
        renderFlash();
        return true;
    }

    /**
     * The torch takes display priority over the flash mode; the description always appends the
     * long-press hint.
     */
    private void renderFlash() {
        int icon;
        String label, desc;
        if (torchOn) {
            icon = R.drawable.cam12_ic_flash_torch;
            label = getString(R.string.cam_torch);
            desc = getString(R.string.cam_torch_on_desc);
        } else if (sFlashMode == ImageCapture.FLASH_MODE_AUTO) {
            icon = R.drawable.cam12_ic_flash_auto;
            label = getString(R.string.cam_auto);
            desc = getString(R.string.cam_flash_auto);
        } else if (sFlashMode == ImageCapture.FLASH_MODE_ON) {
            icon = R.drawable.cam12_ic_flash_on;
            label = getString(R.string.cam_on);
            desc = getString(R.string.cam_flash_on);
        } else {
            icon = R.drawable.cam12_ic_flash_off;
            label = getString(R.string.report_off);
            desc = getString(R.string.cam_flash_off);
        }
        ivFlash.setImageResource(icon);
        tvFlash.setText(label);
        btnFlash.setContentDescription(desc + ". " + getString(R.string.cam_long_press_torch));
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private void setUpShutterPress() {
        // Scales the shutter down on press and back on release or cancel. It returns false so the
        // click listener still receives the tap and runs takePhoto.
        btnCapture.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.90f).scaleY(0.90f).setDuration(110)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(180)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                    break;
            }
            return false;
        });
    }

    /**
     * A missing or stale fix blocks capture and triggers requestLocation again. Otherwise the fix
     * values are copied before the asynchronous save, so the result carries the fix seen at the
     * shutter. The file is named from a second-resolution timestamp and saved in the app-specific
     * external files directory.
     */
    private void takePhoto() {
        if (imageCapture == null || capturing) return;

        Location fix = tracker.getBest();
        if (fix == null || CaptureLocationTracker.fixAgeMs(fix) > CaptureLocationTracker.MAX_SHUTTER_FIX_AGE_MS) {
            Toast.makeText(this, getString(R.string.report_waiting_on_your_location_make), Toast.LENGTH_LONG).show();
            requestLocation();
            return;
        }

        capturing = true;
        String fileName = "report_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(System.currentTimeMillis()) + ".jpg";
        File photoFile = new File(getExternalFilesDir(null), fileName);
        ImageCapture.OutputFileOptions outputOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        final double taggedLat = fix.getLatitude();
        final double taggedLng = fix.getLongitude();
        final float  taggedAccuracy = fix.hasAccuracy() ? fix.getAccuracy() : -1f;
        final long   taggedAt   = CaptureLocationTracker.fixWallTimeMs(fix);
        final boolean taggedMock = CaptureLocationTracker.isMock(fix);

        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        // The flag is set before finish, so the onPause and onDestroy that follow
                        // skip tracker.stop.
                        captured = true;
                        tracker.markShutter(fix);
                        Intent result = new Intent();
                        result.putExtra(EXTRA_PHOTO_PATH, photoFile.getAbsolutePath());
                        result.putExtra(EXTRA_LATITUDE, taggedLat);
                        result.putExtra(EXTRA_LONGITUDE, taggedLng);
                        result.putExtra(EXTRA_ACCURACY, taggedAccuracy);
                        result.putExtra(EXTRA_CAPTURED_AT, taggedAt);
                        result.putExtra(EXTRA_IS_MOCK, taggedMock);
                        setResult(android.app.Activity.RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        // Clearing the flag lets the shutter be pressed again after a failed save.
                        capturing = false;
                        Toast.makeText(ReportCameraActivity.this,
                                getString(R.string.cam_error, exception.getMessage()),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Created once and re-enabled on each resume, when the sensor can detect orientation.
     */
    private OrientationEventListener orientationListener;

    private void startOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) return;
                    int rotation;
                    // Maps device degrees to the opposite surface rotation: 100 gives
                    // ROTATION_270, 200 gives 180, 300 gives 90, and 10 or 330 gives 0. Only
                    // actual changes reach the ImageCapture.
                    if (orientation >= 45 && orientation < 135)       rotation = Surface.ROTATION_270;
                    else if (orientation >= 135 && orientation < 225) rotation = Surface.ROTATION_180;
                    else if (orientation >= 225 && orientation < 315) rotation = Surface.ROTATION_90;
                    else                                               rotation = Surface.ROTATION_0;

                    if (rotation == lastRotation) return;
                    lastRotation = rotation;
                    if (imageCapture != null) imageCapture.setTargetRotation(rotation);
                }
            };
        }
        if (orientationListener.canDetectOrientation()) orientationListener.enable();
    }

    /**
     * Always removes the fix listener and pending timeouts. While the settings dialog is open it
     * returns there, leaving the camera bound and the tracker running. Otherwise it stops the
     * tracker unless the photo was saved, and unbinds every use case asynchronously.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (orientationListener != null) orientationListener.disable();

        tracker.removeListener(fixListener);
        handler.removeCallbacksAndMessages(null);

        if (settingsPromptOpen) return;

        if (!captured) tracker.stop();
        ProcessCameraProvider.getInstance(this).addListener(() -> {
            try {
                ProcessCameraProvider.getInstance(this).get().unbindAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Re-enables orientation tracking and rebinds the camera on every resume; location is
     * requested again unless the photo was already saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startOrientationListener();

        startCamera();

        if (!captured) requestLocation();
    }

    /**
     * Releases the listeners and animations tied to this instance and drops the camera reference.
     * The tracker is stopped only when no photo was saved.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) orientationListener.disable();
        if (previewView != null) previewView.setOnTouchListener(null);
        if (focusRing != null) focusRing.animate().cancel();
        if (observedZoom != null) observedZoom.removeObserver(zoomObserver);
        camera = null;
        tracker.removeListener(fixListener);

        if (!captured) tracker.stop();
        handler.removeCallbacksAndMessages(null);
    }
}
