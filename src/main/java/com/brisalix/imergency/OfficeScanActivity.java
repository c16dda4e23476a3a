/*
 * Scans QR codes with the back camera and uses the first one whose raw text starts with the prefix
 * to link this device to an office. Each camera frame goes to a single-thread executor, where
 * analyze passes at most one frame at a time to ML Kit. Results come back on the main thread to
 * onCodes, which sets the done flag before calling link, so no more frames are read. link wipes
 * any local office session and posts the code with a device model string; on success it stores the
 * session, turns office mode on, registers push and opens the office home screen as a fresh task.
 * A failed link shows a dialog, and its "Scan again" button is the only place that clears done and
 * restarts scanning. startCamera binds the camera from onResume or the permission callback, and
 * onPause unbinds it.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.brisalix.imergency.network.ApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Office mode entry point: scan the office's QR code, link this device, land on
 * OfficeHomeActivity.
 *
 * ML Kit reads QR codes from the camera stream; decoding runs on a background executor so the
 * camera preview never stalls.
 */
public class OfficeScanActivity extends AppCompatActivity {

    /**
     * The whole raw value, prefix included, is sent to the server as "code".
     */
    static final String PREFIX = "IMOFFICE:";
    /**
     * Intent extra key for the sign-out reason; OfficeApi.signedOut fills it and onCreate shows it
     * in a dialog.
     */
    static final String EXTRA_SIGNED_OUT = "signedOut";

    private PreviewView previewView;
    private TextView tvStatus;
    private ImageView[] corners;
    private BarcodeScanner scanner;
    private Camera camera;
    private ExecutorService exec;
    private boolean torchOn = false;
    /**
     * Volatile because the main-thread completion listener writes it and the analyzer executor
     * reads it. While true, a frame is still with ML Kit and new frames are closed unread.
     */
    private volatile boolean reading = false;
    /**
     * Stays true from a matching code until "Scan again" in fail. It also stops onResume from
     * overwriting the "Signing in…" status.
     */
    private volatile boolean done = false;
    /**
     * Uptime in milliseconds of the last "not an office code" message, used to rate-limit it in
     * onCodes.
     */
    private long lastWrongAt = 0;

    /**
     * Registered as a field initializer, because an activity must register result launchers before
     * it is started. A denial closes the screen, since scanning cannot work without the camera.
     */
    private final ActivityResultLauncher<String> askCamera =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startCamera();
                else {
                    Toast.makeText(this, "Allow the camera to scan your office's code.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_office_scan);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        previewView = findViewById(R.id.os_preview);
        tvStatus = findViewById(R.id.os_status);
        corners = new ImageView[]{
                findViewById(R.id.os_c1), findViewById(R.id.os_c2),
                findViewById(R.id.os_c3), findViewById(R.id.os_c4)
        };
        findViewById(R.id.os_back).setOnClickListener(v -> leave());
        findViewById(R.id.os_flash).setOnClickListener(v -> toggleTorch());

        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build());
        exec = Executors.newSingleThreadExecutor();

        String signedOutReason = getIntent().getStringExtra(EXTRA_SIGNED_OUT);
        if (signedOutReason != null)
            new AlertDialog.Builder(this)
                    .setTitle("Office mode signed out")
                    .setMessage(signedOutReason)
                    .setPositiveButton("OK", null)
                    .show();

        // Only requests the permission here; when it is already granted, onResume starts the
        // camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            askCamera.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onBackPressed() { leave(); }

    /**
     * When this is the only activity in its task, for example after a sign-out cleared the task,
     * finishing would leave the app. So the splash screen is started first in a new, cleared task.
     */
    private void leave() {
        if (isTaskRoot()) {
            Intent s = new Intent(this, SplashActivity.class);
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(s);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a link is in progress, so the pause and resume around a dialog do not
        // reset the status text.
        if (!done) {
            setCorners(0xFF4DA8DA);
            tvStatus.setText("Looking for your office's code…");
            tvStatus.setBackgroundResource(R.drawable.bg_id_status_pill);
        }
        // Rebinds on every resume because onPause unbinds all use cases; without permission,
        // askCamera's callback starts the camera instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release the camera while the screen is not visible.
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        f.addListener(() -> {
            try { f.get().unbindAll(); } catch (Exception ignored) {}
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ML Kit client and lets the analyzer thread end once its queued work
        // finishes.
        if (scanner != null) scanner.close();
        if (exec != null) exec.shutdown();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        f.addListener(() -> {
            // The provider future can complete after the screen has begun closing, and binding
            // then would be pointless.
            if (isFinishing() || isDestroyed()) return;
            try {
                ProcessCameraProvider provider = f.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy and keeps
                // only the newest.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(exec, this::analyze);

                // Unbinding first lets startCamera run more than once, from resume and from the
                // permission grant, without binding the use cases twice.
                provider.unbindAll();
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
                // A newly bound camera starts with the torch off, so the flag and the white icon
                // are reset to match.
                torchOn = false;
                ((ImageView) findViewById(R.id.os_flash_icon)).setColorFilter(0xFFFFFFFF);
            } catch (Exception e) {
                Toast.makeText(this, "Couldn't open the camera. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Needed because ImageProxy.getImage is an experimental CameraX API.
     */
    @androidx.camera.core.ExperimentalGetImage
    private void analyze(ImageProxy imageProxy) {
        Image media = imageProxy.getImage();
        // Drop the frame if a read is in flight or a code was already accepted.
        if (media == null || reading || done) {
            imageProxy.close();
            return;
        }
        // Cleared in the complete listener, which runs after both success and failure. That
        // listener also closes the proxy so CameraX can deliver the next frame.
        reading = true;
        scanner.process(InputImage.fromMediaImage(media, imageProxy.getImageInfo().getRotationDegrees()))
                .addOnSuccessListener(ContextCompat.getMainExecutor(this), this::onCodes)
                .addOnCompleteListener(ContextCompat.getMainExecutor(this), t -> {
                    imageProxy.close();
                    reading = false;
                });
    }

    /**
     * Runs on the main thread; done is checked again because results can arrive after a match was
     * already accepted.
     */
    private void onCodes(java.util.List<Barcode> codes) {
        if (done || codes == null || codes.isEmpty()) return;
        for (Barcode b : codes) {
            String raw = b.getRawValue();
            if (raw != null && raw.startsWith(PREFIX)) {
                done = true;
                setCorners(0xFF32D583);
                tvStatus.setText("Signing in…");
                tvStatus.setBackgroundResource(R.drawable.bg_id_status_pill_found);
                previewView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                link(raw);
                return;
            }
        }
        // A code was seen but it is not ours: say so, at most once every couple of seconds.
        long now = android.os.SystemClock.uptimeMillis();
        if (now - lastWrongAt > 2500) {
            lastWrongAt = now;
            tvStatus.setText("That is not an iMERGEncy office code");
            tvStatus.postDelayed(() -> { if (!done) tvStatus.setText("Looking for your office's code…"); }, 2200);
        }
    }

    private void link(String qr) {
        // Clear any old session first so the link is always a fresh one.
        OfficeSession.signOutLocal(this);
        JSONObject body = new JSONObject();
        try {
            body.put("code", qr);
            // Builds the model as capitalized manufacturer, a space, then model; for example
            // "maker" and "X1" give "Maker X1". A null manufacturer gives an empty prefix, and a
            // null model is left out.
            body.put("model", (android.os.Build.MANUFACTURER == null ? "" : capital(android.os.Build.MANUFACTURER) + " ")
                    + (android.os.Build.MODEL != null ? android.os.Build.MODEL : ""));
        } catch (JSONException ignored) { return; }

        // Uses the link endpoint under the office API folder, through the office client and its
        // own cookie jar.
        OfficeSession.api(this).postAbsolute(OfficeSession.api("link.php"), body,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject data) {
                        if (isFinishing()) return;
                        if (data.optBoolean("success", false)) {
                            // save must run before registerPushToken, because registerPushToken
                            // returns early unless the saved signed-in flag is set.
                            OfficeSession.save(OfficeScanActivity.this, data);
                            OfficeSession.setOfficeMode(OfficeScanActivity.this, true);
                            OfficeSession.registerPushToken(OfficeScanActivity.this);
                            Intent home = new Intent(OfficeScanActivity.this, OfficeHomeActivity.class);
                            home.putExtra("justLinked", true);
                            // Clearing the task removes the scanner, so Back from home does not
                            // return here.
                            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(home);
                            finish();
                        } else {
                            // Shows the server's error text, or a default text when the response
                            // has none.
                            fail(data.optString("error", "This code did not work. Ask your office to make a new one."));
                        }
                    }
                    @Override public void onError(String message) { fail(message); }
                });
    }

    /**
     * The dialog cannot be cancelled, so "Scan again" is the only way out. It is also the only
     * step that clears done; without it, every frame would stay ignored.
     */
    private void fail(String message) {
        if (isFinishing()) return;
        setCorners(0xFFF97066);
        tvStatus.setText("Code not accepted");
        tvStatus.setBackgroundResource(R.drawable.bg_id_status_pill);
        new AlertDialog.Builder(this)
                .setTitle("Could not sign in")
                .setMessage(message)
                .setPositiveButton("Scan again", (d, w) -> {
                    done = false;
                    setCorners(0xFF4DA8DA);
                    tvStatus.setText("Looking for your office's code…");
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Upper-cases only the first character; an empty string is returned unchanged.
     */
    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void setCorners(int color) {
        for (ImageView c : corners) c.setColorFilter(color);
    }

    /**
     * Works only with a bound camera that reports a flash unit. While the torch is on, the icon is
     * tinted with the pending colour.
     */
    private void toggleTorch() {
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            torchOn = !torchOn;
            camera.getCameraControl().enableTorch(torchOn);
            ((ImageView) findViewById(R.id.os_flash_icon))
                    .setColorFilter(ContextCompat.getColor(this, torchOn ? R.color.pending : R.color.white));
        } else {
            Toast.makeText(this, "No flash on this camera.", Toast.LENGTH_SHORT).show();
        }
    }
}
