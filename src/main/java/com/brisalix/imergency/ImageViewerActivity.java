package com.brisalix.imergency;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * Shows an image full-screen with pinch-zoom and pan, built on PhotoView.
 * The image is loaded by URL with Glide.
 *
 * Optionally plays a "zoom" shared-element transition: when the caller passes
 * EXTRA_TRANSITION_NAME, ImageViewerActivity animates from the tapped image's
 * bounds on the previous activity, and runs the reverse zoom when closed.
 */
public class ImageViewerActivity extends AppCompatActivity {

    /** Intent extra: a String URL of the image to show. */
    public static final String EXTRA_IMAGE_URL       = "image_url";

    /**
     * Intent extra: a String transition name of the source image. When present,
     * the activity plays an image-to-image zoom transition on both enter and
     * exit instead of the default animation.
     */
    public static final String EXTRA_TRANSITION_NAME = "transition_name";

    /**
     * Decided once in onCreate from the intent. closeViewer() and finish() both branch on it, so
     * enter and exit always use the same kind of animation.
     */
    private boolean hasSharedElement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String transitionName = getIntent().getStringExtra(EXTRA_TRANSITION_NAME);
        // An empty transition name counts as absent, so it gets the plain animation rather than a
        // shared element with no name.
        hasSharedElement = transitionName != null && !transitionName.isEmpty();

        if (hasSharedElement) {
            // Must be requested before setting the content view.
            getWindow().requestFeature(android.view.Window.FEATURE_ACTIVITY_TRANSITIONS);

            // The same set serves as both the enter and the return transition, so the exit zoom
            // mirrors the entry zoom.
            TransitionSet sharedTransition = new TransitionSet();
            sharedTransition.addTransition(new ChangeBounds());
            sharedTransition.addTransition(new ChangeTransform());
            sharedTransition.addTransition(new ChangeImageTransform());
            // Applies 300 ms to every child transition in the set.
            sharedTransition.setDuration(300L);

            getWindow().setSharedElementEnterTransition(sharedTransition);
            getWindow().setSharedElementReturnTransition(sharedTransition);

            // Postpone until the image has loaded (or failed), so the transition
            // animates with the real image in place.
            postponeEnterTransition();
        }

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_image_viewer);

        View root = findViewById(R.id.main);
        View closeBtn = findViewById(R.id.btn_close_viewer);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Push the close button below the status bar / notch.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) closeBtn.getLayoutParams();
            // The fixed 12dp gap is converted to pixels and added to the inset. At density 3.0
            // that is 36 px plus bars.top.
            lp.topMargin = bars.top + (int) (12 * getResources().getDisplayMetrics().density);
            lp.leftMargin = bars.left + (int) (12 * getResources().getDisplayMetrics().density);
            closeBtn.setLayoutParams(lp);
            return insets;
        });

        PhotoView photoView = findViewById(R.id.photo_view);
        ProgressBar progressBar = findViewById(R.id.progress_bar_viewer);

        // Attach the transitionName in code rather than relying on the XML
        // android:transitionName, so the same layout view works whether or
        // not this transition is in play (e.g. non-shared-element callers).
        if (hasSharedElement) {
            ViewCompat.setTransitionName(photoView, transitionName);
        }

        // Tapping the photo itself also closes the viewer, not just the button.
        closeBtn.setOnClickListener(v -> closeViewer());
        photoView.setOnPhotoTapListener((view, x, y) -> closeViewer());
        // Tapping outside the photo bounds closes the viewer too.
        photoView.setOnOutsidePhotoTapListener(view -> closeViewer());

        // Route back through closeViewer() so the return transition runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeViewer();
            }
        });

        // Read after the listeners are wired. A missing URL still needs the postponed transition
        // released, or the window stays held waiting for an image that never loads.
        String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        if (url == null || url.isEmpty()) {
            if (hasSharedElement) startPostponedEnterTransition();
            finish();
            return;
        }

        Glide.with(this)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Released on failure too, so a broken URL still shows the screen instead
                        // of leaving it frozen mid-transition.
                        if (hasSharedElement) startPostponedEnterTransition();
                        // Returning false lets Glide continue its normal handling, including
                        // showing any error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        if (hasSharedElement) startPostponedEnterTransition();
                        // Returning false lets Glide set the drawable into photoView itself;
                        // returning true would leave the view empty.
                        return false;
                    }
                })
                .into(photoView);
    }

    /**
     * finishAfterTransition() plays the shared-element return zoom before finishing. The plain
     * path uses the custom pending animation set in finish().
     */
    private void closeViewer() {
        if (hasSharedElement) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * Also reached from the missing-URL path and from finishAfterTransition(). The guard keeps the
     * custom zoom animation off shared-element exits so it doesn't override the return transition.
     */
    @Override
    public void finish() {
        super.finish();
        if (!hasSharedElement) {
            overridePendingTransition(R.anim.zoom_scale_fade_in, R.anim.zoom_scale_fade_out);
        }
    }}
