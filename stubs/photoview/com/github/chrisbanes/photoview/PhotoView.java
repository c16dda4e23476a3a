// A small stand-in written for this project for the PhotoView library, which isn't served here.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, zooms with a pinch and pans with a drag.
 *
 * Only what ImageViewerActivity needs is here: the view itself and the two tap listeners. The
 * image is shown through a matrix: base (fit-centre) followed by the user's zoom and pan.
 */
public class PhotoView extends ImageView {

    /** Called when a tap lands on the image; x and y are fractions (0..1) of the image size. */
    public interface OnPhotoTapListener {
        void onPhotoTap(ImageView view, float x, float y);
    }

    /** Called when a tap lands in the view but outside the image. */
    public interface OnOutsidePhotoTapListener {
        void onOutsidePhotoTap(ImageView imageView);
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    // Not final: ImageView's constructor may set a drawable before these fields are assigned, so
    // the matrix code checks them for null.
    private Matrix baseMatrix;
    private Matrix userMatrix;
    private Matrix drawMatrix;
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private OnPhotoTapListener photoTapListener;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseMatrix = new Matrix();
        userMatrix = new Matrix();
        drawMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(),
                                detector.getFocusX() - getPaddingLeft(),
                                detector.getFocusY() - getPaddingTop());
                        return true;
                    }
                });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // A pinch moves the focus too; panning during it would double the movement.
                if (scaleDetector.isInProgress()) return false;
                userMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap(e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
                return true;
            }
        });

        resetZoom();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    // A new image or a new size starts again from the fitted, unzoomed view.

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Fits the drawable in the view, centred, and drops any zoom or pan. */
    private void resetZoom() {
        if (baseMatrix == null) return;
        baseMatrix.reset();
        userMatrix.reset();
        Drawable d = getDrawable();
        int vw = contentWidth();
        int vh = contentHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && vw > 0 && vh > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float userScale() {
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Zooms around (focusX, focusY), keeping the total zoom within MIN_SCALE..MAX_SCALE. */
    private void zoomBy(float factor, float focusX, float focusY) {
        float current = userScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, current * factor));
        float applied = target / current;
        userMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image from being dragged off-screen, then shows base + user matrix. */
    private void applyMatrix() {
        if (drawMatrix == null) return;
        RectF rect = currentRect();
        if (rect != null) {
            userMatrix.postTranslate(
                    edgeCorrection(rect.left, rect.right, contentWidth()),
                    edgeCorrection(rect.top, rect.bottom, contentHeight()));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Shift needed on one axis: an image smaller than the view is centred; a larger one may not
     * leave a gap at either edge.
     */
    private static float edgeCorrection(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) return (viewSize - size) / 2f - start;
        if (start > 0) return -start;
        if (end < viewSize) return viewSize - end;
        return 0f;
    }

    /** The image's bounds on screen (content coordinates), or null when there is no image. */
    private RectF currentRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(userMatrix);
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(displayRect);
        return displayRect;
    }

    private void handleTap(float x, float y) {
        RectF rect = currentRect();
        if (rect != null && rect.contains(x, y)) {
            if (photoTapListener != null) {
                photoTapListener.onPhotoTap(this,
                        (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
            }
        } else if (outsidePhotoTapListener != null) {
            outsidePhotoTapListener.onOutsidePhotoTap(this);
        }
    }
}
