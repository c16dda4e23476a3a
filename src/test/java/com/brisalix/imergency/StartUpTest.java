package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** The start from SplashActivity, sign-in, forgot password, hotlines, crash capture. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private static final String MARIA = "maria.santos.balete@gmail.com";

    /**
     * Shared by every test in the class loader; tests switch its maintenance flag and read the
     * reset codes and crash reports it records, so a setting left on would reach later tests.
     */
    private Backend backend;
    private Context app;

    /**
     * Runs before each test; StandIn.backend() resets the cookie jars, the internet capability and
     * the FileProvider cache, while preferences start fresh with each test's own application.
     */
    @Before
    public void setUp() {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- Routing from SplashActivity ----

    @Test
    public void firstRunOpensTheIntroWhichLeadsToSignIn() {
        // No isFirstTime key has been written, so the splash treats this as a first run and routes
        // to the intro.
        Intent next = route();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        // Pressing start must both open sign-in and remove the isFirstTime key, so that the next
        // start skips the intro.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        intro.findViewById(R.id.startButton).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("isFirstTime"));
    }

    @Test
    public void leavingTheSplashDuringItsPauseOpensNothing() {
        // Paused frames keep the app's timers on real time; the splash is destroyed before its 2.5
        // s delay has passed.
        ShadowChoreographer.setPaused(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        splash.pause().stop().destroy();
        // Moving the looper 2500 ms past the delay would fire the routing if it were still
        // pending; a null next activity shows it was dropped along with the destroyed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void offlineOpensTheSavedHotlinesAndRetriesOnceOnline() {
        notFirstRun();
        // One office with one number and an extension label; the offline screen joins them into
        // the button text "Call <number> · <label>", which the click below looks up.
        OfflineCache.saveHotlines(app, "[{\"officeName\":\"Balete MDRRMO\",\"category\":\"Disaster Response\","
                + "\"numbers\":[{\"phoneNumber\":\"0917 000 0101\",\"extensionLabel\":\"Operations Center\"}]}]");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Capabilities with no NET_CAPABILITY_INTERNET make the app see itself as offline, so the
        // splash routes to the offline screen.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        Intent next = route();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, next).setup().get();
        assertNotNull(find(offline.findViewById(R.id.container_offline_hotlines), "Balete MDRRMO"));
        find(offline.findViewById(R.id.container_offline_hotlines), "Call 0917 000 0101 · Operations Center")
                .performClick();
        Intent dial = shadowOf(offline).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("0917 000 0101", dial.getData().getSchemeSpecificPart());

        // While still offline, retry only changes the status text and starts no screen.
        offline.findViewById(R.id.btn_offline_retry).performClick();
        assertEquals("Still offline", ((TextView) offline.findViewById(R.id.tv_offline_status)).getText().toString());
        assertNull(shadowOf(offline).getNextStartedActivity());

        // With the internet capability back, retry sends the user to SplashActivity so routing
        // runs again from the start.
        StandIn.online(app);
        offline.findViewById(R.id.btn_offline_retry).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void officeModeOpensTheOfficeHome() {
        notFirstRun();
        // With signed_in and mode_office both true in office_mode_prefs, the splash goes to the
        // office home without a resident sign-in.
        app.getSharedPreferences("office_mode_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("signed_in", true).putBoolean("mode_office", true).commit();
        assertEquals(OfficeHomeActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void maintenanceCoversTheAppUntilCheckAgainFindsItOver() {
        notFirstRun();
        backend.setMaintenance(true, "Back by 5 PM.");
        try {
            Intent next = route();
            assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
            // blocks() is static and holds while maintenance is on; it must go false once check
            // again finds the maintenance over.
            assertTrue(MaintenanceActivity.blocks());
            MaintenanceActivity screen = Robolectric.buildActivity(MaintenanceActivity.class, next).setup().get();
            View root = screen.findViewById(android.R.id.content);
            assertNotNull(find(root, "Back by 5 PM."));

            backend.setMaintenance(false, null);
            find(root, "Check again").performClick();
            // Check again makes a network call answered on another thread, so the test waits for
            // the screen to finish instead of asserting straight after the click.
            run(screen::isFinishing);
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertFalse(MaintenanceActivity.blocks());
        } finally {
            backend.setMaintenance(false, null);
        }
    }

    @Test
    public void aMaintenanceThatEndedLetsTheNextStartReachSignIn() {
        notFirstRun();
        backend.setMaintenance(true, "Back by 5 PM.");
        try {
            assertEquals(MaintenanceActivity.class.getName(), route().getComponent().getClassName());
        } finally {
            backend.setMaintenance(false, null);
        }
        // A second start after maintenance ended must not be held by the earlier result kept in
        // MaintenanceActivity's static state.
        Intent next = route();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Had the maintenance block still held, LoginActivity would start the maintenance screen
        // as soon as it was built.
        assertNull(shadowOf(login).getNextStartedActivity());   // not covered by maintenance
    }

    @Test
    public void signedInPreloadsThenOpensHome() {
        notFirstRun();
        // Signs in through login.php, so the session cookie makes the splash treat the user as
        // signed in.
        signIn();
        // uptimeMillis follows the looper clock, which route() moves with real time; the 6000 ms
        // bound is below 2500 + 4000 = 6500 ms, so passing shows that Home opened before the cap.
        long start = SystemClock.uptimeMillis();
        Intent next = route();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The preloads let Home open, not the 4 s cap after the 2.5 s splash.
        assertTrue(SystemClock.uptimeMillis() - start < 6000);
    }

    @Test
    public void signedOutOpensSignIn() {
        notFirstRun();
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }

    // ---- Sign-in ----

    @Test
    public void signInPassesThePrivacyNoticeToHome() {
        // A first sign-in: success must write isFirstTime as false and route through the privacy
        // notice before Home.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, MARIA, "Santos2024");
        login.findViewById(R.id.loginButton).performClick();
        run(login::isFinishing);
        assertFalse(prefs().getBoolean("isFirstTime", true));

        Intent notice = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyNoteActivity.class.getName(), notice.getComponent().getClassName());
        // Once the box is ticked and agree is pressed, isDue for resident mode turns false, so the
        // notice is not shown again.
        PrivacyNoteActivity note = Robolectric.buildActivity(PrivacyNoteActivity.class, notice).setup().get();
        ((CheckBox) note.findViewById(R.id.pnAgree)).setChecked(true);
        note.findViewById(R.id.pnBtnAgree).performClick();
        run(note::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(note).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrivacyNoteActivity.isDue(app, PrivacyNoteActivity.MODE_RESIDENT));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorUnderTheField() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, MARIA, "Wrong2024");
        login.findViewById(R.id.loginButton).performClick();
        TextInputLayout password = login.findViewById(R.id.til_password);
        // The error is set when the reply comes back on another thread, so the test waits until it
        // appears.
        run(() -> password.getError() != null);
        assertEquals("Incorrect email or password.", password.getError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldsAreCaughtBeforeAnyCall() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginButton).performClick();
        // Both field errors come from local checks in a single click; no request is sent, which is
        // why the button stays enabled.
        assertEquals("Enter your email", ((TextInputLayout) login.findViewById(R.id.til_username)).getError());
        assertEquals("Enter your password", ((TextInputLayout) login.findViewById(R.id.til_password)).getError());
        // The button only turns into "Signing in…" once a request goes out.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    // ---- Forgot password ----

    @Test
    public void forgotPasswordSendsAResetLink() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPassword).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((TextView) reset.findViewById(R.id.email_input)).setText(MARIA);
        reset.findViewById(R.id.btn_send_reset).performClick();
        run(() -> !reset.isShowing());
        assertNotNull(backend.lastCode(MARIA));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tvSosResultTitle);
        assertEquals(login.getString(R.string.reset_link_sent_title), title.getText().toString());
    }

    // ---- Hotlines before sign-in ----

    @Test
    public void hotlinesFromTheSignInScreenOpenTheDialer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLoginEmergency).performClick();
        // The hotline sheet opens only once its list has loaded, so the test waits until the
        // latest dialog is a BottomSheetDialog.
        run(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        View sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertNotNull(find(sheet, "Balete MDRRMO"));
        // find() walks depth first, so the first view whose whole text is "Call" belongs to the
        // first hotline in the sheet.
        find(sheet, "Call").performClick();   // the first hotline: 911, one number
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());
    }

    // ---- Crash capture ----

    @Test
    public void aCrashIsSavedShownAndSentOnTheNextStart() throws Exception {
        // Calling the default handler directly acts out an uncaught exception without ending the
        // test thread; the app's handler must write pending_crash.txt and start CrashActivity.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom at start"));
        File crash = new File(app.getFilesDir(), "pending_crash.txt");
        assertTrue(new String(Files.readAllBytes(crash.toPath())).contains("boom at start"));
        assertEquals(CrashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        CrashReporter.sendPendingInBackground(app);
        run(() -> !crash.exists());
        assertTrue(backend.crashReports().get(backend.crashReports().size() - 1).contains("boom at start"));
    }

    // ---- helpers ----

    private android.content.SharedPreferences prefs() {
        // The preferences that hold isFirstTime, which the splash and the sign-in flow read and
        // write.
        return app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    private void notFirstRun() {
        // commit() writes at once, so the splash built right after reads false and skips the
        // intro.
        prefs().edit().putBoolean("isFirstTime", false).commit();
    }

    private void signIn() {
        StandIn.signIn(MARIA, "Santos2024");
    }

    /** Starts SplashActivity as the launcher does, lets its 2.5 s pass and returns where it went. */
    private static Intent route() {
        // Frames wait for the clock instead of moving it, so the app's timers run on real time.
        ShadowChoreographer.setPaused(true);
        // The same action and category the launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 2500 ms covers the splash delay; run() then waits out any network checks until the
        // splash finishes and has started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        run(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    private static void run(BooleanSupplier condition) {
        // A 10 s real-time deadline; fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            // Each pass moves the looper clock 10 ms and sleeps 10 ms, so app time keeps pace with
            // real time; for example, a 4 s timer fires after about 400 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void type(LoginActivity login, String email, String password) {
        ((TextInputEditText) login.findViewById(R.id.username)).setText(email);
        ((TextInputEditText) login.findViewById(R.id.password)).setText(password);
    }

    /** The first view in the tree showing exactly this text. */
    private static View find(View view, String text) {
        // Only an exact match of the whole text counts, so "Call" does not match "Call <number> ·
        // <label>"; children are searched in index order, and null means no view matched.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
