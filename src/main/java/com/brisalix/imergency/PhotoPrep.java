package com.brisalix.imergency;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Prepares a photo for upload: downscales it to a sane resolution, honors the
 * camera's EXIF orientation, strips all metadata (a fresh JPEG carries no
 * GPS/EXIF tags), and re-encodes at a lower JPEG quality so it uploads fast.
 *
 * Runs on the caller's thread - call {@link #prepareForUpload} off the UI
 * thread.
 */
public final class PhotoPrep {

    /** Long edge for the uploaded copy. */
    public static final int UPLOAD_MAX_SIDE = 2048;
    public static final int UPLOAD_QUALITY = 85;

    /** Long edge for the chat copy - smaller than the upload copy. */
    public static final int CHAT_MAX_SIDE = 1600;
    public static final int CHAT_QUALITY = 80;

    private PhotoPrep() {}

    public static final class Prepared {
        /** The prepared copy - upload this, not the original from the camera. */
        public final File file;
        public final long originalBytes;
        public final long preparedBytes;

        Prepared(File file, long originalBytes, long preparedBytes) {
            this.file = file;
            this.originalBytes = originalBytes;
            this.preparedBytes = preparedBytes;
        }
    }

    /**
     * Decode {@code path} for on-screen display without holding a full-resolution
     * bitmap. Downsamples while decoding so a large camera shot doesn't run out
     * of heap. Returns null if the file is missing or undecodable.
     */
    public static Bitmap decodeForView(String path, int maxSide) {
        if (path == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            // A missing file or non-image leaves the bounds non-positive.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSide);
            Bitmap bmp = BitmapFactory.decodeFile(path, decode);
            if (bmp == null) return null;
            return rotate(bmp, orientation(path));
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Downscale + EXIF-rotate + re-encode {@code path} into {@code outDir},
     * compressed at {@link #UPLOAD_QUALITY}.
     *
     * @throws IOException if the photo can't be read or the prepared copy can't
     *                     be written (e.g. storage is full).
     */
    public static Prepared prepareForUpload(String path, File outDir) throws IOException {
        return prepareForUpload(path, outDir, UPLOAD_MAX_SIDE, UPLOAD_QUALITY);
    }

    /**
     * Same as {@link #prepareForUpload(String, File)} but with a configurable
     * target long edge and JPEG quality.
     */
    public static Prepared prepareForUpload(String path, File outDir, int maxSide, int quality)
            throws IOException {
        File src = new File(path);
        // This is 0 for a missing file; the bounds check below then throws.
        long originalBytes = src.length();

        // Read the bounds first so we only decode once at the right scale.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("The photo could not be read.");
        }

        Bitmap bmp;
        try {
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSide);
            bmp = BitmapFactory.decodeFile(path, decode);
        } catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to prepare the photo.");
        }
        if (bmp == null) throw new IOException("The photo could not be read.");

        // inSampleSize only lands on power-of-two steps, so for big shots the
        // result can still be well above maxSide - scale the rest of the way.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int longest = Math.max(w, h);
        if (longest > maxSide) {
            // Scales the long edge to exactly maxSide. A 3000x2250 decode with maxSide 2048 gets k
            // ≈ 0.683 and becomes 2048x1536.
            float k = (float) maxSide / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(
                    bmp, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
            // createScaledBitmap can hand back the same instance when the size doesn't change, and
            // recycling it would destroy the bitmap still in use.
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }

        // Orientation is read from the source file because a decoded bitmap carries no EXIF.
        // Rotating after the downscale means the matrix works on the smaller bitmap.
        Bitmap rotated = rotate(bmp, orientation(path));

        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IOException("No space to prepare the photo.");
        }
        // Characters outside [A-Za-z0-9_.-] become '_', so "IMG 01.jpeg" turns into
        // "upload_IMG_01.jpeg.jpg". Preparing the same source twice overwrites the earlier copy.
        File out = new File(outDir, "upload_" + src.getName().replaceAll("[^A-Za-z0-9_.-]", "_"));
        if (!out.getName().toLowerCase().endsWith(".jpg")) {
            out = new File(outDir, out.getName() + ".jpg");
        }

        // Writing the JPEG strips the source EXIF (including any GPS tags) too.
        FileOutputStream fos = new FileOutputStream(out);
        try {
            if (!rotated.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                throw new IOException("The photo could not be saved.");
            }
        } finally {
            // Runs whether or not compress succeeded, so the stream is closed and the bitmap freed
            // on every path.
            fos.close();
            rotated.recycle();
        }
        return new Prepared(out, originalBytes, out.length());
    }

    /** e.g. 2.4 MB, 640 KB. */
    public static String size(long bytes) {
        if (bytes < 1024L * 1024L) {
            // Sizes below 1 MiB round to whole KB with a floor of 1, so 655360 bytes shows "640
            // KB" and 0 bytes shows "1 KB".
            long kb = Math.max(1, Math.round(bytes / 1024.0f));
            return kb + " KB";
        }
        // Locale.US keeps the dot as the decimal separator. 2516582 bytes shows "2.4 MB".
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0f * 1024.0f));
    }

    private static int sampleSize(int w, int h, int maxSide) {
        int size = 1, longest = Math.max(w, h);
        while (longest / (size * 2) >= maxSide) size *= 2;
        return size;
    }

    /** EXIF orientation for the file, or "normal" if it can't be read. */
    private static int orientation(String path) {
        try {
            return new ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** Returns a rotated copy (recycling the source), or the source unchanged. */
    private static Bitmap rotate(Bitmap bmp, int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return bmp;
        }
        try {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (rotated != bmp) bmp.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the source comes back unrotated and not recycled.
            return bmp;
        }
    }
}
