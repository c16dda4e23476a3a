package com.brisalix.imergency;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;

/**
 * Entry screen: plays the logo intro, then after 2.5 s routes to the intro, offline, office home,
 * maintenance, login or Home screen. Only the Home route uses the hero transition.
 */
public class SplashActivity extends AppCompatActivity {
    TextView brandName;
    TextView brandTagline;
    LottieAnimationView loadingScreen;

    ImageView logoRingShutter, logoPin, logoGlow;
    View pulseRing, logoStage;

    private AnimatorSet introSet;
    private ValueAnimator pulseLoop;
    private ObjectAnimator ringDrift;
    private final Handler routeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A launcher start on top of an existing task only brings that task forward
        // instead of running another welcome flow.
        if (!isTaskRoot() && isMainLauncherIntent(getIntent())) {
            // super.onCreate must still run before finish(), because an Activity that returns from
            // onCreate without calling it throws.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Install the splash screen compat library
        final SplashScreen splashScreen =
                SplashScreen.installSplashScreen(this);

        // installSplashScreen runs before super.onCreate, which is the order the splash screen
        // compat library requires.
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge display
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Account for keyboard in case it appears unexpectedly
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });

        // Initialize views
        loadingScreen = findViewById(R.id.loadingScreen);
        pulseRing = findViewById(R.id.pulseRing);
        logoStage = findViewById(R.id.logoStage);
        logoGlow = findViewById(R.id.logoGlow);
        logoRingShutter = findViewById(R.id.logoRingShutter);
        logoPin = findViewById(R.id.logoPin);
        brandName = findViewById(R.id.brandName);
        brandTagline = findViewById(R.id.brandTagline);

        // Recolor the Lottie artwork to the brand blue
        loadingScreen.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                frameInfo -> new PorterDuffColorFilter(
                        getColor(R.color.brand_blue), PorterDuff.Mode.SRC_ATOP));

        // Add listener for when the splash screen is ready to be exited (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener(splashScreenViewProvider -> {
                // When the splash is ready to exit, remove it
                splashScreenViewProvider.remove();
            });
        }

        playIntroAnimation();

        SharedPreferences preferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // A missing key counts as a first run. This class only reads the flag and never writes it.
        boolean isFirstTime = preferences.getBoolean("isFirstTime", true);

        // Keep splash visible for 2.5 seconds for the animation sequence
        routeHandler.postDelayed(() -> {
            if (isFirstTime) {
                startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
                finish();
            } else {
                // Check connectivity first - if offline, show offline screen
                if (!NetworkUtils.isOnline(this)) {
                    startActivity(new Intent(SplashActivity.this, OfflineActivity.class));
                    overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
                    finish();
                } else if (OfficeSession.isOfficeMode(this)) {
                    // Office accounts go straight to the office home.
                    startActivity(new Intent(SplashActivity.this, OfficeHomeActivity.class));
                    overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
                    finish();
                } else {
                    // Online - check maintenance mode first
                    ApiClient.getInstance(this).get("maintenance.php", new ApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(int status, JSONObject body) {
                            // A body without "on" is treated as not in maintenance.
                            if (body.optBoolean("on", false)) {
                                MaintenanceActivity.show(getApplicationContext(), body);
                                finish();
                            } else {
                                MaintenanceActivity.end();
                                checkSessionAndGo();
                            }
                        }
                        @Override
                        public void onError(String error) {
                            // Don't block on failure
                            checkSessionAndGo();
                        }
                    });
                }
            }
        }, 2500);
    }

    private void checkSessionAndGo() {
        ApiClient.getInstance(this).get("session_check.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int status, JSONObject body) {
                boolean loggedIn = body.optBoolean("loggedIn", false);
                if (!loggedIn) {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
                    finish();
                    return;
                }

                // Hold the splash while the four screens preload in the background. Go home
                // as soon as every preload reports done, or after 4s at the latest.
                final int[] pending = {4};                  // Main + Chat + Announce + Tips
                // Both the 4 s cap and the last preload call goHome, and went lets only the first
                // of them navigate. Single-element arrays let the lambdas change these values,
                // since captured locals must be effectively final.
                final boolean[] went = {false};
                final Runnable goHome = () -> {
                    if (went[0]) return;
                    went[0] = true;
                    navigateToHomeWithHeroTransition();
                };
                final Runnable oneDone = () -> {
                    pending[0]--;
                    // Because the test is <= rather than ==, done calls past zero still reach
                    // goHome, and went blocks a second navigation.
                    if (pending[0] <= 0) goHome.run();
                };
                // The start value of pending must equal the number of preload calls here. Adding a
                // preload without raising it lets Home open before that screen is ready, and a
                // count that is too high just waits for the 4 s cap.
                MainActivity.preload(getApplicationContext(), oneDone);
                ChatActivity.preload(getApplicationContext(), oneDone);
                AnnounceActivity.preload(getApplicationContext(), oneDone);
                TipsActivity.preload(getApplicationContext(), oneDone);
                // This timer is never removed. When it fires after all preloads are done, it does
                // nothing because of went.
                new Handler().postDelayed(goHome, 4000); // hard cap
            }

            @Override
            public void onError(String error) {
                // Session check failed: login if still online, else the offline screen.
                boolean online = NetworkUtils.isOnline(SplashActivity.this);
                startActivity(new Intent(SplashActivity.this, online ? LoginActivity.class : OfflineActivity.class));
                overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
                finish();
            }
        });
    }

    // The ring looks the same every 60°, so it only has to settle to the next multiple of that.
    private static final float RING_SYMMETRY_DEG = 60f;

    /**
     * Settle the ring's rotation to the next 60° orientation, then crop the ring as the hero
     * snapshot and open MainActivity with its on-screen position and size.
     */
    private void navigateToHomeWithHeroTransition() {
        try {
            // The ambient loops are stopped first so the drift does not keep writing ROTATION
            // underneath the settle animation.
            if (pulseLoop != null) pulseLoop.cancel();
            if (ringDrift != null) ringDrift.cancel();
            pulseRing.setAlpha(0f);

            // Java % keeps the sign, so 360 is added and the value wrapped again to land in [0,
            // 360). For example, -30 becomes 330 and 360 becomes 0.
            final float cur = ((logoRingShutter.getRotation() % 360f) + 360f) % 360f;
            // Takes the next multiple of 60 at or above cur. For cur 130, ceil(2.17) = 3, so the
            // target is 180 and delta is 50.
            float target = (float) (Math.ceil(cur / RING_SYMMETRY_DEG) * RING_SYMMETRY_DEG);
            float delta = target - cur;
            // 16.8 equals the drift speed times the settle time: 360° / 9000 ms × 420 ms = 16.8°.
            // Changing RESET_SPIN_MS or the drift duration changes this value.
            float startSlope = 16.8f;
            // Deltas under 5.6° go one step further, because they would need a start slope above
            // 3, which the interpolator clamps, and a delta of 0 would divide by zero. For cur
            // 178, the target 180 gives delta 2, so it moves to target 240, delta 62 and slope
            // 0.27.
            if (delta < startSlope / 3f) { target += RING_SYMMETRY_DEG; delta += RING_SYMMETRY_DEG; }

            ObjectAnimator ringSpin = ObjectAnimator.ofFloat(logoRingShutter, View.ROTATION, cur, target);
            ringSpin.setDuration(RESET_SPIN_MS);
            // Start slope relative to the remaining rotation, so the settle picks up the spin's speed.
            ringSpin.setInterpolator(new ContinueAndStopInterpolator(startSlope / delta));

            logoGlow.animate().alpha(0f).setDuration(RESET_SPIN_MS).start();
            // Fade the wordmark, tagline and spinner while the ring settles.
            brandName.animate().alpha(0f).setDuration(HERO_CROSSFADE_MS).start();
            brandTagline.animate().alpha(0f).setDuration(HERO_CROSSFADE_MS).start();
            loadingScreen.animate().alpha(0f).setDuration(HERO_CROSSFADE_MS).start();

            ringSpin.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The ring now sits on a multiple of 60°, which looks the same as 0°, so
                        // this reset is invisible and the snapshot is taken upright.
                        logoRingShutter.setRotation(0f);
                        // Forced to 0 so the glow is not drawn into the snapshot, even if its fade
                        // has not finished.
                        logoGlow.setAlpha(0f);
                        // Crop the ring out of the drawn stage as the hero snapshot.
                        Bitmap full = Bitmap.createBitmap(logoStage.getWidth(), logoStage.getHeight(), Bitmap.Config.ARGB_8888);
                        logoStage.draw(new Canvas(full));
                        int x = logoRingShutter.getLeft(), y = logoRingShutter.getTop();
                        int w = logoRingShutter.getWidth(), h = logoRingShutter.getHeight();
                        // getLeft and getTop are relative to the ring's parent, so this crop lines
                        // up only while the ring is a direct child of logoStage.
                        Bitmap ring = Bitmap.createBitmap(full, x, y, w, h);
                        HeroLogoTransition.setSnapshot(ring);

                        int[] loc = new int[2];
                        logoRingShutter.getLocationOnScreen(loc);
                        // Only the width is sent as the size; the height is not passed on.
                        int sx = loc[0], sy = loc[1], sSize = logoRingShutter.getWidth();

                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        i.putExtra("hero_transition", true);
                        i.putExtra("hero_start_x", sx);
                        i.putExtra("hero_start_y", sy);
                        i.putExtra("hero_start_size", sSize);
                        startActivity(i);
                        // No window transition here, unlike the fallback paths, which fade.
                        overridePendingTransition(0, 0);
                        finish();
                    } catch (Throwable t) {
                        // Any failure here must never leave the user stuck on the splash:
                        // drop the snapshot and open Home normally.
                        HeroLogoTransition.takeSnapshot();
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
                        finish();
                    }
                }
            });
            ringSpin.start();
        } catch (Throwable t) {
            // Setup itself threw before the settle started: open Home now, never stall here.
            HeroLogoTransition.takeSnapshot();
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in_custom, R.anim.fade_out_custom);
            finish();
        }
    }

    /** True for taps on the normal app icon (full app start rather than a deep link). */
    private static boolean isMainLauncherIntent(Intent intent) {
        return intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** "Radar unboxing": scaled ring opens + spins in, pin drops into place, then ambient loops. */
    private void playIntroAnimation() {
        // --- initial pre-stages ---
        logoRingShutter.setScaleX(0.4f);
        logoRingShutter.setScaleY(0.4f);
        logoRingShutter.setRotation(-120f);

        // Scale and rotation are set on the view beforehand, so the first frame already shows the
        // shrunken, turned ring.
        ObjectAnimator ringX = ObjectAnimator.ofFloat(logoRingShutter, View.SCALE_X, 0.4f, 1f);
        ObjectAnimator ringY = ObjectAnimator.ofFloat(logoRingShutter, View.SCALE_Y, 0.4f, 1f);
        ObjectAnimator ringRot = ObjectAnimator.ofFloat(logoRingShutter, View.ROTATION, -120f, 0f);
        ObjectAnimator ringA = ObjectAnimator.ofFloat(logoRingShutter, View.ALPHA, 0f, 1f);
        AnimatorSet ringIn = new AnimatorSet();
        ringIn.playTogether(ringX, ringY, ringRot, ringA);
        ringIn.setDuration(700);
        ringIn.setInterpolator(new OvershootInterpolator(1.1f));

        logoPin.setScaleX(0.3f);
        logoPin.setScaleY(0.3f);
        // Starts the pin 48 dp above its resting place, in pixels. At density 2.0, that is 96 px
        // higher.
        float drop = getResources().getDisplayMetrics().density * -48f;
        logoPin.setTranslationY(drop);

        ObjectAnimator pinX = ObjectAnimator.ofFloat(logoPin, View.SCALE_X, 0.3f, 1f);
        ObjectAnimator pinY = ObjectAnimator.ofFloat(logoPin, View.SCALE_Y, 0.3f, 1f);
        ObjectAnimator pinTy = ObjectAnimator.ofFloat(logoPin, View.TRANSLATION_Y, drop, 0f);
        ObjectAnimator pinA = ObjectAnimator.ofFloat(logoPin, View.ALPHA, 0f, 1f);
        AnimatorSet pinIn = new AnimatorSet();
        pinIn.playTogether(pinX, pinY, pinTy, pinA);
        pinIn.setDuration(550);
        pinIn.setInterpolator(new OvershootInterpolator(1.4f));
        pinIn.setStartDelay(280);

        ObjectAnimator glowA = ObjectAnimator.ofFloat(logoGlow, View.ALPHA, 0f, 1f);
        glowA.setDuration(600);
        glowA.setStartDelay(280);

        // 24 is in pixels and is not scaled by density.
        brandName.setTranslationY(24f);
        brandTagline.setTranslationY(24f);
        AnimatorSet textIn = new AnimatorSet();
        textIn.playTogether(
                ObjectAnimator.ofFloat(brandName, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(brandName, View.TRANSLATION_Y, 24f, 0f),
                ObjectAnimator.ofFloat(brandTagline, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(brandTagline, View.TRANSLATION_Y, 24f, 0f));
        textIn.setDuration(450);
        textIn.setInterpolator(new DecelerateInterpolator());
        textIn.setStartDelay(650);

        introSet = new AnimatorSet();
        // Timeline from start: ring 0–700 ms, pin 280–830 ms, glow 280–880 ms, text 650–1100 ms.
        // The intro ends at 1100 ms, before the 2500 ms routing delay.
        introSet.playTogether(ringIn, pinIn, glowA, textIn);
        introSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The loops start only after the whole intro set ends, so pulseLoop and ringDrift
                // stay null until then; the null checks on exit cover that.
                startLoopingAccents();
            }
        });
        introSet.start();
    }

    /** Ambient loops after the intro: backdrop pulse + a slow ring drift (cancelled on exit). */
    private void startLoopingAccents() {
        pulseLoop = ValueAnimator.ofFloat(0f, 1f);
        pulseLoop.setDuration(1400);
        pulseLoop.setRepeatCount(ValueAnimator.INFINITE);
        pulseLoop.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseLoop.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // Over each 1400 ms cycle, the ring grows from 0.6 to 1.7 times its size while fading
            // from 0.7 alpha to 0.
            float s = 0.6f + 1.1f * t;
            pulseRing.setScaleX(s);
            pulseRing.setScaleY(s);
            pulseRing.setAlpha(0.7f * (1f - t));
        });
        pulseLoop.start();

        // Starts at 0°, where the intro leaves the ring, so the loop begins without a jump. One
        // turn per 9 s is 40° per second.
        ringDrift = ObjectAnimator.ofFloat(logoRingShutter, View.ROTATION, 0f, 360f);
        ringDrift.setDuration(9000);
        ringDrift.setRepeatCount(ObjectAnimator.INFINITE);
        ringDrift.setInterpolator(new LinearInterpolator());
        ringDrift.start();
    }

    private static final long RESET_SPIN_MS = 420L;
    private static final long HERO_CROSSFADE_MS = 150L;

    // Ease from 0 to 1 with a given start slope s (clamped to [0, 3]) and zero end slope:
    // r(t) = -2t³ + 3t² + s(t³ - 2t² + t), so r(0)=0, r(1)=1, r'(0)=s, r'(1)=0.
    private static final class ContinueAndStopInterpolator implements TimeInterpolator {
        private final float s;

        ContinueAndStopInterpolator(float startSlope) {
            // Slopes above 3 make the curve overshoot past 1, and negative slopes make it dip
            // below 0 first. At 3 the curve is 1 - (1 - t)³, which is still monotone.
            this.s = Math.max(0f, Math.min(3f, startSlope));
        }

        @Override
        public float getInterpolation(float t) {
            return -2f * t * t * t + 3f * t * t + s * (t * t * t - 2f * t * t + t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Lottie spinner plays only while the screen is in the foreground.
        loadingScreen.playAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loadingScreen.pauseAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pulse and drift repeat forever, so they are cancelled here to stop them updating
        // views after destroy.
        routeHandler.removeCallbacksAndMessages(null);
        if (introSet != null) introSet.cancel();
        if (pulseLoop != null) pulseLoop.cancel();
        if (ringDrift != null) ringDrift.cancel();
    }
}
