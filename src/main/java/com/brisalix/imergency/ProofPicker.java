/*
 * Implements the proof box's Host by registering gallery, camera and permission result launchers
 * in the constructor. pickProof records the requesting box, then launches the gallery, the camera,
 * or a camera permission request that leads to openCamera on grant. The camera writes into a cache
 * file shared through FileProvider. Both result paths feed prepare(), which copies gallery content
 * into the cache on a worker thread, runs PhotoPrep.prepareForUpload, and posts either box.setFile
 * or a failure toast back to the main thread.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Camera / gallery pipeline for the shared proof box, owned by an Activity or
 * Fragment: permission prompt, result launchers, content-URI copying and the
 * off-main PhotoPrep run.
 *
 * Create one instance per host before it reaches STARTED, since result
 * launchers may only be registered then.
 */
public final class ProofPicker implements ProofBox.Host {

    /** Host context for toasts/permission checks; may be null after destroy. */
    public interface ContextSource { Context get(); }

    private final ActivityResultLauncher<String> gallery;
    private final ActivityResultLauncher<Uri> camera;
    private final ActivityResultLauncher<String> permission;
    /**
     * Used to return from the worker thread, because setFile rebuilds views and must run on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ContextSource ctx;

    /**
     * Holds the most recent box that asked; one picker serves every box, so a new request
     * redirects the next result.
     */
    private ProofBox target;
    /**
     * Non-null only between openCamera() and the camera result.
     */
    private File cameraFile;

    public ProofPicker(ActivityResultCaller caller, ContextSource ctx) {
        this.ctx = ctx;
        gallery = caller.registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    // A null uri means the user left the picker without choosing.
                    if (uri != null && target != null) prepare(target, uri, null);
                });
        camera = caller.registerForActivityResult(
                new ActivityResultContracts.TakePicture(), ok -> {
                    // A cancelled capture reports false, and the length check skips an empty file
                    // even when the result is true.
                    if (ok && cameraFile != null && cameraFile.length() > 0 && target != null) {
                        prepare(target, null, cameraFile);
                    } else if (ok && cameraFile == null) {
                        // The host was recreated while the camera was open, so this new picker
                        // no longer knows the file or its box; the photo can't be attached.
                        toast("That photo could not be used. Try another one.");
                    }
                    // Cleared on every outcome so a later capture never reuses a stale path.
                    cameraFile = null;
                });
        permission = caller.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (granted) openCamera();
                    else toast("Camera permission is needed to take a photo. You can choose from the gallery instead.");
                });
    }

    @Override
    public void pickProof(ProofBox box, boolean fromCamera) {
        // The target is recorded before the context check, so it is set even when no launch
        // follows.
        target = box;
        Context c = ctx.get();
        if (c == null) return;
        if (!fromCamera) {
            gallery.launch("image/*");
        } else if (ContextCompat.checkSelfPermission(c, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            permission.launch(Manifest.permission.CAMERA);
        }
    }

    private void openCamera() {
        Context c = ctx.get();
        if (c == null) return;
        try {
            File dir = new File(c.getCacheDir(), "proof");
            // A folder that can't be created falls into the catch below and shows the gallery
            // fallback toast.
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no folder");
            cameraFile = new File(dir, "proof_camera_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider"; a failure here is caught
            // below like any other.
            Uri uri = FileProvider.getUriForFile(c,
                    c.getPackageName() + ".fileprovider", cameraFile);
            camera.launch(uri);
        } catch (Exception e) {
            cameraFile = null;
            toast("Couldn't open the camera. Choose a photo from the gallery instead.");
        }
    }

    /** Prepare off the main thread, then hand the upload file to the box on it. */
    private void prepare(ProofBox box, Uri uri, File existing) {
        Context c = ctx.get();
        if (c == null) return;
        // Only the application context is used on the worker thread, so the thread does not hold
        // the Activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            File ready = null;
            try {
                File raw = existing;
                if (raw == null) {
                    File dir = new File(app.getCacheDir(), "proof");
                    if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no folder");
                    // nanoTime keeps repeated gallery copies from overwriting each other.
                    raw = new File(dir, "proof_pick_" + System.nanoTime() + ".jpg");
                    try (InputStream in = app.getContentResolver().openInputStream(uri);
                         FileOutputStream out = new FileOutputStream(raw)) {
                        // openInputStream can return null for some providers, which is treated as
                        // a failed pick.
                        if (in == null) throw new IllegalStateException("not readable");
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
                ready = PhotoPrep
                        .prepareForUpload(raw.getAbsolutePath(),
                                new File(app.getCacheDir(), "proof_upload"), 1600, 85).file;
            } catch (Exception | OutOfMemoryError ignored) {
            }
            final File done = ready;
            // Posts to the box passed in, not the current target, so a newer pick can't redirect
            // this result.
            main.post(() -> {
                if (done == null) toast("That photo could not be used. Try another one.");
                else box.setFile(done);
            });
        }, "proof-photo-prep").start();
    }

    private void toast(String msg) {
        Context c = ctx.get();
        // The toast is silently skipped when the host has already been destroyed.
        if (c != null) Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }
}
