/*
 * Robolectric tests that drive ReportActivity through each step of making a report and then read
 * what the Backend recorded through ReportApi.sent. The steps covered are taking or picking a
 * photo, waiting for its check, choosing what happened, moving the pin, previewing who receives
 * the report, sending it and managing drafts. setUp runs before each test: it grants permissions,
 * writes a privacy_note timestamp, clears the CaptureLocationTracker singleton, raises the daily
 * limit and signs in. The helpers share the fields a and controller, which open() or the first
 * test sets. Every wait goes through until, which advances the main looper one second per loop
 * until a condition holds or ten real seconds pass.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import standin.Backend;
import standin.ReportApi;

/** The report tab against the stand-in: one test per job of making a report, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Base coordinates for every shot and fix; the pin tests add small latitude offsets to LAT.
     */
    private static final double LAT = 13.7960, LNG = 121.0930;   // Poblacion

    private Backend backend;
    private Application app;
    /**
     * Kept so tests can call newIntent or pause/stop/destroy on the same activity; a is the
     * activity it built and is replaced by each open().
     */
    private ActivityController<ReportActivity> controller;
    private ReportActivity a;
    /**
     * Numbers the JPEG files made by shot() within one test, so a gallery pick does not overwrite
     * an earlier camera photo.
     */
    private int shots;

    @Before
    public void setUp() throws Exception {
        // Backend handle that later goes to ReportApi to set the daily limit and to read back the
        // fields of a sent report.
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screen's permission checks pass without a prompt; the camera
        // test denies CAMERA itself to reach the request path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // commit() writes synchronously, so the value is stored before any activity is built and
        // reads it.
        app.getSharedPreferences("privacy_note", 0).edit().putLong("at_resident", System.currentTimeMillis()).commit();
        // The tracker must be cleared before the first activity can reach it; a tracker left over
        // from another test would carry its state in.
        resetTracker();
        // Reports other test classes sent for Maria today count toward the limit too.
        ReportApi.dailyLimit(backend, 1000);
        // Signing in comes last. aFailedCheckIsShownWithATryAgain calls setUp() again to restore
        // the session after clearing cookies.
        StandIn.signIn("maria.santos.balete@gmail.com", "Santos2024");
    }

    // ---- Helpers ----

    /** The capture tracker is a process-wide singleton: each test starts without one. */
    static void resetTracker() throws Exception {
        // Reflection writes the private static sInstance to null; setAccessible is needed because
        // the field is not accessible from the test.
        Field tracker = CaptureLocationTracker.class.getDeclaredField("sInstance");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    private ReportActivity open() {
        // setup() runs create, start and resume, so the returned activity is on screen; the flags
        // travel on the intent the activity receives.
        controller = Robolectric.buildActivity(ReportActivity.class, new Intent(app, ReportActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
        // Also stored in a, which every helper uses to find views and results.
        return a = controller.get();
    }

    /** What ReportCameraActivity hands back: a real JPEG and the fix it was tagged with. */
    private Intent shot(float accuracy) throws Exception {
        // The file goes in the app's external files directory. The incremented counter gives
        // report_1.jpg, report_2.jpg and so on.
        File f = new File(app.getExternalFilesDir(null), "report_" + (++shots) + ".jpg");
        // ImageIO writes a real 64×48 JPEG of black pixels, so the file has non-zero length and
        // decodes as an image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // Each extra key is read back in the tests: the draft copies photo_path, latitude and
        // location_captured_at, and its is_mock follows location_is_mock.
        return new Intent().putExtra("photo_path", f.getPath()).putExtra("latitude", LAT).putExtra("longitude", LNG)
                .putExtra("accuracy", accuracy).putExtra("location_captured_at", System.currentTimeMillis())
                .putExtra("location_is_mock", false);
    }

    private Intent started(Class<?> c) {
        // Pops the oldest start-for-result recorded by the shadow and asserts its target class.
        // The intent is returned so receiveResult can match it to its request code.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(c.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    /** Takes the photo from the start page and waits for its check. */
    private void photo(float accuracy) throws Exception {
        // The click must come first so the camera request exists before its result is fed back.
        a.findViewById(R.id.btnTakePhoto).performClick();
        shadowOf(a).receiveResult(started(ReportCameraActivity.class), Activity.RESULT_OK, shot(accuracy));
        checked();
    }

    private void checked() {
        // The "what happened" section becoming visible is the sign that the photo's check
        // finished.
        until(() -> a.findViewById(R.id.layoutWhatHappened).getVisibility() == View.VISIBLE);
    }

    /** Runs the main looper a second at a time (the screen reads its draft every second). */
    private static void until(java.util.function.BooleanSupplier c) {
        // The deadline is wall-clock time, not looper time; the looper clock jumps a full second
        // on every loop.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!c.getAsBoolean()) {
            assertTrue("timed out waiting", System.nanoTime() < end);
            // Moving the looper clock one second per loop lets the screen's once-a-second draft
            // refresh and any timed UI such as the countdown run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The short real sleep gives background work time to finish and post its result; an
            // interrupt is turned into a test failure.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals s exactly.
     * Buttons and check boxes are TextViews too, so they match. It returns null when nothing
     * matches.
     */
    private static TextView find(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(s)) return (TextView) root;
        // The instanceof test in the loop condition makes a non-group end the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    private TextView see(String s) {
        // Waits until the text appears, then searches again to return the view.
        until(() -> find(a.getWindow().getDecorView(), s) != null);
        return find(a.getWindow().getDecorView(), s);
    }

    /** Clicks the nearest clickable view around this text (rows built in code click as a whole). */
    private void tap(String s) {
        // Climbs from the label to the first clickable ancestor, because rows built in code take
        // the click as a whole.
        View v = see(s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static void tapIn(Dialog d, String s) {
        // No waiting here: the dialog is already shown when this is called.
        View v = find(d.getWindow().getDecorView(), s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Picks a row of the latest list dialog. */
    private static void pick(String s) {
        // Casts the latest dialog to the androidx AlertDialog to reach its list, and compares rows
        // by toString().
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // There is no break, so every row with this text is clicked; performItemClick passes i
            // both as position and as id.
            if (list.getItemAtPosition(i).toString().equals(s)) list.performItemClick(null, i, i);
        }
    }

    private void chooseFromList(String type) {
        // Remembers the dialog shown before the tap, so the wait below sees the newly opened list
        // rather than an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        tap("Choose what happened");
        until(() -> ShadowDialog.getLatestDialog() != before);
        pick(type);
    }

    /** The check box showing this text, once it is there. */
    private CheckBox check(String s) {
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        CheckBox[] box = new CheckBox[1];
        until(() -> (box[0] = box(a.getWindow().getDecorView(), s)) != null);
        return box[0];
    }

    /**
     * The same search as find, but it returns the typed CheckBox so callers can call setChecked.
     */
    private static CheckBox box(View root, String s) {
        if (root instanceof CheckBox && ((CheckBox) root).getText().toString().equals(s)) return (CheckBox) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            CheckBox c = box(((ViewGroup) root).getChildAt(i), s);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * setText fires the field's text watchers just as typing would, which is how the check-again
     * row and the character counts react.
     */
    private void describe(String words) {
        ((EditText) a.findViewById(R.id.etDescription)).setText(words);
    }

    private String shown(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Confirms the send and waits for the success page; the new report's id. */
    private int send() {
        // Submit first opens a confirmation dialog; its own "Submit" button does the send.
        a.findViewById(R.id.btnSubmit).performClick();
        tapIn(ShadowDialog.getLatestDialog(), "Submit");
        until(() -> a.findViewById(R.id.layoutSuccess).getVisibility() == View.VISIBLE);
        // The id is every digit of the message, for example "Report #57 was sent." gives 57. Any
        // other digits in the message would be joined in.
        return Integer.parseInt(shown(R.id.tvSuccessMessage).replaceAll("\\D", ""));
    }

    private JSONObject onlyDraft() {
        // Fails unless exactly one draft exists, so callers know which draft they are reading.
        assertEquals(1, ReportDraftStore.list(app).size());
        return ReportDraftStore.list(app).get(0);
    }

    // ---- Done when: from the bottom nav, the camera's result, to the success screen and Home ----

    @Test
    public void aReportFromTheBottomNavReachesTheSuccessScreenAndHomesList() throws Exception {
        // MainActivity keeps static state between builds; clearing it makes Home load its lists
        // fresh.
        resetHome();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The bottom nav records the intent it starts, and the report screen is built from that
        // intent, so it opens with the same extras and flags.
        home.get().findViewById(R.id.nav_report_center).performClick();
        Intent tab = shadowOf(home.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ReportActivity.class, tab).setup();
        a = controller.get();
        photo(12f);
        describe("Smoke rising from the market stall");
        chooseFromList("Fire");
        // Submit becomes enabled only once a photo, a description and a type are all present.
        until(() -> a.findViewById(R.id.btnSubmit).isEnabled());
        int id = send();
        assertEquals("Report #" + id + " was sent.", shown(R.id.tvSuccessMessage));

        // Reset again, so the second Home does not show a cached list from before the send.
        resetHome();
        MainActivity h = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout list = h.findViewById(R.id.container_recent_reports);
        until(() -> find(list, "Smoke rising from the market stall") != null);

        // The fire station's desk lists it among its cases.
        ApiClientTest.Reply link = new ApiClientTest.Reply(), cases = new ApiClientTest.Reply();
        // Links an office session with this code; link must succeed before cases.php can return
        // that office's cases.
        OfficeSession.api(app).postAbsolute(OfficeSession.api("link.php"), new JSONObject().put("code", "IMOFFICE:BFP-5V7C-13JE"), link);
        assertTrue(link.await().body.optBoolean("success"));
        OfficeSession.api(app).getAbsolute(OfficeSession.api("cases.php"), cases);
        JSONArray desk = cases.await().body.getJSONArray("cases");
        boolean listed = false;
        // OR-accumulates whether any case on the desk has the new report's id.
        for (int i = 0; i < desk.length(); i++) listed |= desk.getJSONObject(i).getInt("id") == id;
        assertTrue(listed);
    }

    static void resetHome() throws Exception {
        // Each static, non-final field gets a default for its type: false, 0, 0L, an empty
        // JSONArray, or null for object types.
        for (Field f : MainActivity.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0)
                    : t == long.class ? Long.valueOf(0) : t == JSONArray.class ? new JSONArray() : null);
        }
        // The status group is then set to "Pending" instead of the null the loop gave it.
        Field group = MainActivity.class.getDeclaredField("sSelectedStatusGroup");
        group.setAccessible(true);
        group.set(null, "Pending");
    }

    // ---- One test per job ----

    @Test
    public void thePhotoAsksForTheCameraBecomesADraftOrComesFromTheGalleryUpToThree() throws Exception {
        // With CAMERA denied, the first tap asks for the permission instead of starting the
        // camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        open().findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shadow does not answer permission requests, so the grant is passed back by hand; the
        // screen then starts the camera, which started() checks.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // An accuracy of -1 and a mock location check how the draft records an unknown accuracy
        // and the mock flag.
        Intent shot = shot(-1f).putExtra("location_is_mock", true);
        shadowOf(a).receiveResult(started(ReportCameraActivity.class), Activity.RESULT_OK, shot);
        // The draft exists as soon as the camera result arrives, before its check finishes.
        JSONObject d = onlyDraft();
        assertEquals(shot.getStringExtra("photo_path"), d.getString("photo_path"));
        assertEquals(LAT, d.getDouble("lat"), 0);
        assertFalse(d.has("accuracy"));   // -1 means unknown
        assertEquals(shot.getLongExtra("location_captured_at", 0), d.getLong("captured_ms"));
        assertTrue(d.getBoolean("is_mock"));
        checked();

        a.findViewById(R.id.btnCancel).performClick();
        // The gallery row starts a picker; its result hands back the file URI of a freshly written
        // JPEG.
        a.findViewById(R.id.row_choose_gallery).performClick();
        File picked = new File(shot(10f).getStringExtra("photo_path"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, ReportDraftStore.list(app).size());
        // Drafts are listed newest first, so index 0 is the gallery draft, and its stored photo
        // path points to a non-empty file.
        assertTrue(new File(ReportDraftStore.list(app).get(0).getString("photo_path")).length() > 0);

        // A third draft made directly brings the count to the limit of three.
        ReportDraftStore.create(app, null, null, null, null, 0, false, "A third report");
        a.findViewById(R.id.btnCancel).performClick();
        while (shadowOf(a).getNextStartedActivityForResult() != null) continue;
        a.findViewById(R.id.btnTakePhoto).performClick();
        // At three drafts the tap starts nothing and only shows the toast.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("You can keep up to 3 drafts. Send or delete one first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCheckShowsItsStepsAndExpectedWaitAndAnInterruptedOneIsRetried() throws Exception {
        // Records 12 s as a past check time; the tip below reports it as the usual wait.
        ReportDraftStore.recordAiSeconds(app, 12);
        open().findViewById(R.id.btnTakePhoto).performClick();
        shadowOf(a).receiveResult(started(ReportCameraActivity.class), Activity.RESULT_OK, shot(8f));
        // Read before the looper runs, so the elapsed time still shows 0 s.
        assertEquals("Checking… 0 s", shown(R.id.tvAnalyzingStatus));
        assertEquals("Usually about 12 s", shown(R.id.tvAnalyzingTip));
        assertEquals(View.GONE, a.findViewById(R.id.btnAnalyze).getVisibility());
        checked();
        assertEquals(View.GONE, a.findViewById(R.id.layoutAnalyzingOverlay).getVisibility());
        assertTrue(onlyDraft().has("upload_path"));
        // After the check, the stored timings are two comma-separated entries ending in 12, the
        // earlier value.
        assertTrue(app.getSharedPreferences("report_timing", 0).getString("ai_seconds", "").matches("\\d+,12"));

        // A check whose app was closed: no heartbeat for minutes and no worker here.
        String id = ReportDraftStore.create(app, null, LAT, LNG, 9f, 0, false, "Fire at the corner store").getString("id");
        // A heartbeat 180 000 ms, three minutes, old marks this check as interrupted, so its row
        // reads "Needs attention".
        ReportDraftStore.update(app, id, "heartbeat_ms", System.currentTimeMillis() - 180_000);
        a.findViewById(R.id.btnCancel).performClick();
        tap("Needs attention · Fire at the corner store");
        assertTrue(shown(R.id.tvAnalyzingStatus).startsWith("The check stopped before it finished"));
        // Retrying runs the check again, and it finishes with Fire among the candidates.
        a.findViewById(R.id.btnAnalyze).performClick();
        checked();
        see("Fire");
    }

    @Test
    public void whatHappenedShowsTheCandidatesCardsAndQuestionsAndChecksAgain() throws Exception {
        open();
        photo(10f);
        // The check here yields no candidates, so the screen asks for a choice from the list.
        see("The photo can't be checked here. Choose what happened from the list.");
        assertEquals(View.GONE, a.findViewById(R.id.rep2CheckAgainRow).getVisibility());
        describe("A road accident and a fire");
        // Typing a description makes the check-again row appear; it hides again once the new check
        // finishes.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rep2CheckAgainRow).getVisibility());
        a.findViewById(R.id.rep2BtnCheckAgain).performClick();
        checked();
        assertEquals(View.GONE, a.findViewById(R.id.rep2CheckAgainRow).getVisibility());
        see("Fire");
        tap("Road accident");
        see("Is the road blocked?");
        // The first "Yes" under the needs belongs to "Is anyone hurt?"; its content description
        // names the question and, after the tap, adds ", selected".
        TextView yes = find(a.findViewById(R.id.layoutNeeds), "Yes");
        assertEquals("Is anyone hurt? Yes", yes.getContentDescription());
        yes.performClick();
        assertEquals("Is anyone hurt? Yes, selected", find(a.findViewById(R.id.layoutNeeds), "Yes").getContentDescription());
        tap("Fire");
        see("Is someone's life in danger?");
        see("Send now (urgent)");
    }

    @Test
    public void theDescriptionIsTypedOrSpokenThroughTheFallbackDialog() throws Exception {
        open().findViewById(R.id.btnDescribeInstead).performClick();
        // The counter shows the 10-character minimum and the 1000-character maximum.
        assertEquals("At least 10 characters · 0/1000", shown(R.id.rep12DescCount));
        a.findViewById(R.id.rep12DescContinue).performClick();
        assertEquals("Please describe it in at least 10 characters.", shown(R.id.rep12DescCount));
        a.findViewById(R.id.rep12DescSpeak).performClick();   // no recogniser here: the system's dialog
        Intent speech = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Stray dog biting people near the school");
        shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Stray dog biting people near the school", ((EditText) a.findViewById(R.id.rep12DescInput)).getText().toString());
        // "Stray dog biting people near the school" is 33 letters and 6 spaces, which gives 39.
        assertEquals("39/1000", shown(R.id.rep12DescCount));
        a.findViewById(R.id.rep12DescContinue).performClick();
        checked();
        assertEquals("Stray dog biting people near the school", onlyDraft().getString("description"));
        see("Stray animal");
        describe("x".repeat(1000));
        // At exactly 1000 characters the hint reports the description as full.
        assertEquals("The description is full (1000 characters).", shown(R.id.tvDescriptionHint));
    }

    @Test
    public void thePinMovesTheReportsPlaceWithinTheLimit() throws Exception {
        open();
        photo(12f);
        chooseFromList("Road accident");
        a.findViewById(R.id.btnAdjustPin).performClick();
        Intent i = started(PinAdjustActivity.class);
        assertEquals(LAT, i.getDoubleExtra("det_lat", 0), 0);
        assertEquals(12f, i.getFloatExtra("accuracy", 0), 0);
        // limit_m is the farthest the pin may move from the photo's place, here 50 m.
        assertEquals(50, i.getIntExtra("limit_m", 0));
        assertEquals("Poblacion", i.getStringExtra("barangay_name"));
        assertTrue(i.getStringExtra("photo_url").contains("/uploads/"));
        assertEquals(2, new JSONArray(i.getStringExtra("landmarks")).length());

        PinAdjustActivity p = Robolectric.buildActivity(PinAdjustActivity.class, i).setup().get();
        WebView web = p.findViewById(R.id.webPinMap);
        assertEquals("file:///android_asset/map/pin_map.html", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView does not load pages, so onPageFinished is called by hand; the screen
        // then sends its landmarks in through JavaScript.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Balete Municipal Hall"));
        p.new Bridge().onPinMoved(LAT + 0.0009, LNG, 100);   // ~100 m from the photo: too far
        until(() -> !p.findViewById(R.id.btnPinUse).isEnabled()
                && ((TextView) p.findViewById(R.id.tvPinBarangay)).getText().toString().equals("Brgy. Poblacion"));
        // 0.0002° of latitude is about 0.0002 × 111 km ≈ 22 m, under the 50 m limit, so Use
        // becomes enabled again.
        p.new Bridge().onPinMoved(LAT + 0.0002, LNG, 22);
        until(() -> p.findViewById(R.id.btnPinUse).isEnabled()
                && ((TextView) p.findViewById(R.id.tvPinBarangay)).getText().toString().equals("Brgy. Poblacion"));
        p.findViewById(R.id.btnPinUse).performClick();
        // PinAdjustActivity's result intent is handed back to the report screen against the
        // request intent i.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("Pin moved 22 m from the photo", shown(R.id.rep3RowLocValue));
        assertEquals(LAT + 0.0002, onlyDraft().getDouble("pin_lat"), 1e-9);
        describe("Two cars crashed at the corner");
        until(() -> a.findViewById(R.id.btnSubmit).isEnabled());
        // The sent latitude must equal the string form of the moved pin's double exactly.
        assertEquals(String.valueOf(LAT + 0.0002), ReportApi.sent(backend, send()).getString("latitude"));
    }

    @Test
    public void whoReceivesItIsPreviewedAfterEachChoiceAndExtraDepartmentsChangeIt() throws Exception {
        open();
        photo(12f);
        chooseFromList("Road accident");
        LinearLayout routing = a.findViewById(R.id.layoutNeedsRouting);
        see("Brgy. Poblacion");
        see("Balete MDRRMO");
        assertNotNull(find(routing, "Urgent: alarm on send"));
        assertNotNull(find(routing, "Leads the response · because it handles road accident reports"));
        // Checking an extra department adds it to the preview with its own reason.
        check("BFP Balete Fire Station").setChecked(true);
        see("Because you chose it");
    }

    @Test
    public void withoutAPhotoTheReasonAndTheDeclarationGateTheSend() throws Exception {
        open().findViewById(R.id.btnDescribeInstead).performClick();
        ((EditText) a.findViewById(R.id.rep12DescInput)).setText("The flood is rising on our street");
        a.findViewById(R.id.rep12DescContinue).performClick();
        checked();
        tap("Flood");
        see("A photo is needed for this report");
        assertEquals("A photo is needed for this report", shown(R.id.rep12TvSubmitHint));
        tap("I can't take a photo");
        // The chosen reason reaches the server as the code "notsafe", and the send needs the
        // declaration checked.
        pick("It isn't safe to take one");
        see("Sending without a photo: it isn't safe to take one.");
        CheckBox confirm = check("I confirm this declaration");
        assertEquals("Confirm the declaration below to send.", shown(R.id.rep12TvSubmitHint));
        assertFalse(a.findViewById(R.id.btnSubmit).isEnabled());
        confirm.setChecked(true);
        assertTrue(a.findViewById(R.id.btnSubmit).isEnabled());
        JSONObject sent = ReportApi.sent(backend, send());
        assertEquals("notsafe", sent.getString("no_photo_reason"));
        assertEquals("1", sent.getString("declared"));
        assertFalse(sent.getBoolean("photo"));
    }

    @Test
    public void anUrgentTypeIsSentNowAfterACountdown() throws Exception {
        open();
        photo(12f);
        describe("Fire in the kitchen next door");
        chooseFromList("Fire");
        tap("Send now (urgent)");
        Dialog countdown = ShadowDialog.getLatestDialog();
        // The countdown starts at 3; until's one-second steps let it run out and send without a
        // further tap.
        assertEquals("3", ((TextView) countdown.findViewById(R.id.tvSosCountdown)).getText().toString());
        until(() -> a.findViewById(R.id.layoutSuccess).getVisibility() == View.VISIBLE);
        assertFalse(countdown.isShowing());
        JSONObject sent = ReportApi.sent(backend, Integer.parseInt(shown(R.id.tvSuccessMessage).replaceAll("\\D", "")));
        assertEquals("1", sent.getString("urgent"));
    }

    @Test
    public void theSendCarriesThePinRefinedFixAnswersAndDepartmentsThenTheLimitShows() throws Exception {
        // With GPS enabled, simulated locations reach the screen's location listeners.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        photo(30f);
        // The camera's shot left the tracker refining; a better fix comes in.
        CaptureLocationTracker.get(app).markShutter(fix(LAT, 30f));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LAT + 0.00005, 6f));
        chooseFromList("Fire");
        // Taps the first "Yes" shown, whose answer is sent under key "1" in answers.
        tap("Yes");
        check("Balete MDRRMO").setChecked(true);
        a.findViewById(R.id.btnAdjustPin).performClick();
        // The pin result is built by hand: moved 0.0001° north, 11 m from the photo.
        shadowOf(a).receiveResult(started(PinAdjustActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra("adjusted", true).putExtra("adj_lat", LAT + 0.0001).putExtra("adj_lng", LNG).putExtra("adj_distance", 11));
        describe("Fire spreading to the next house");
        until(() -> a.findViewById(R.id.btnSubmit).isEnabled());
        int id = send();
        JSONObject sent = ReportApi.sent(backend, id);
        assertEquals("1", sent.getString("type_id"));
        assertEquals(String.valueOf(LAT + 0.0001), sent.getString("latitude"));
        assertEquals("6", sent.getString("accuracy_m"));
        assertEquals("11", sent.getString("pin_distance_m"));
        assertEquals("Yes", new JSONObject(sent.getString("answers")).getString("1"));
        assertEquals("mdrrmo", sent.getString("extra_departments"));
        assertTrue(sent.getBoolean("photo"));
        // A successful send removes its draft.
        assertTrue(ReportDraftStore.list(app).isEmpty());
        a.findViewById(R.id.rep12BtnViewReport).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("report_id", 0));

        // Lowering the limit to 1 makes the next send refused; the limit card shows and the draft
        // is kept.
        ReportApi.dailyLimit(backend, 1);
        // newIntent reuses the same activity, which starts a new report from its start page.
        controller.newIntent(new Intent(app, ReportActivity.class));
        photo(12f);
        describe("Another fire down the road");
        chooseFromList("Fire");
        until(() -> a.findViewById(R.id.btnSubmit).isEnabled());
        a.findViewById(R.id.btnSubmit).performClick();
        tapIn(ShadowDialog.getLatestDialog(), "Submit");
        until(() -> a.findViewById(R.id.rep2LimitCard).getVisibility() == View.VISIBLE);
        assertTrue(shown(R.id.rep2LimitText).startsWith("You've sent 1 reports today"));
        assertEquals(1, ReportDraftStore.list(app).size());
    }

    private static Location fix(double lat, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(LNG);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // fresh by either clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void draftsAreResumedAndSwipedAwayToDelete() throws Exception {
        ReportDraftStore.create(app, null, LAT, LNG, 9f, 0, false, "Fallen tree blocks the road");
        // Keeps the two creations apart in time; the card lists the newer draft first.
        SystemClock.sleep(5);
        String newer = ReportDraftStore.create(app, null, LAT, LNG, 9f, 0, false, "Flooded street near the school")
                .getString("id");
        // Marking the newer draft ready without AI is what labels its row "Ready".
        ReportDraftStore.update(app, newer, "state", "ready", "analysis", new JSONObject().put("ai_available", false));
        LinearLayout drafts = open().findViewById(R.id.rep2DraftsCard);
        assertEquals(4, drafts.getChildCount());   // title, caption, two rows, newest first
        assertNotNull(find(drafts.getChildAt(2), "Ready · Flooded street near the school"));
        tap("Ready · Flooded street near the school");
        assertEquals("Flooded street near the school", ((EditText) a.findViewById(R.id.etDescription)).getText().toString());
        a.findViewById(R.id.btnCancel).performClick();

        // The last row is the older draft. Child 1 is the swipe card and child 0 the delete action
        // behind it.
        ViewGroup row = (ViewGroup) drafts.getChildAt(3);
        DraftSwipeCard card = (DraftSwipeCard) row.getChildAt(1);
        // Drags from x=300 to x=100 in 20 px steps, 200 px to the left, then releases.
        touch(card, MotionEvent.ACTION_DOWN, 300);
        for (int x = 280; x >= 100; x -= 20) touch(card, MotionEvent.ACTION_MOVE, x);
        touch(card, MotionEvent.ACTION_UP, 100);
        // Lets the card finish settling open before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(card.isOpen());
        assertEquals(1f, row.getChildAt(0).getAlpha(), 0.01);
        row.getChildAt(0).performClick();
        assertEquals("Draft deleted", ShadowToast.getTextOfLatestToast());
        // Deleting removes one row, so 4 children become 3, and the newer draft remains.
        assertEquals(3, drafts.getChildCount());
        assertEquals("Flooded street near the school", onlyDraft().getString("description"));
    }

    @Test
    public void aDraftSavedOrLeftKeepsItsWords() throws Exception {
        open();
        photo(12f);
        describe("Water rising fast under the bridge");
        a.findViewById(R.id.btnCancel).performClick();   // Save as a draft
        tap("Ready · Water rising fast under the bridge");
        assertEquals("Water rising fast under the bridge", ((EditText) a.findViewById(R.id.etDescription)).getText().toString());
        describe("Water is over the bridge now");
        // Destroying the activity stands for leaving the tab; the reopened start page lists the
        // draft with the new words.
        controller.pause().stop().destroy();   // left for another tab
        open();
        see("Ready · Water is over the bridge now");
    }

    private static void touch(View v, int action, float x) {
        // Down and event times are 0; y is fixed at 20 and only x moves. recycle() returns the
        // event to its pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 20, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void theMissingPersonCardOpensItsOwnForm() throws Exception {
        open().findViewById(R.id.btnDescribeInstead).performClick();
        ((EditText) a.findViewById(R.id.rep12DescInput)).setText("My son is a missing person since noon");
        a.findViewById(R.id.rep12DescContinue).performClick();
        checked();
        tap("Missing person");
        tap("Open the missing person form");
        // The card starts MissingPersonActivity and leaves the report without a chosen type.
        assertEquals(MissingPersonActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Choose what happened first.", shown(R.id.rep12TvSubmitHint));
        // The routing preview header, shown in upper case, does not appear while no type is
        // chosen.
        assertNull(find(a.findViewById(R.id.layoutNeedsRouting), "Who will receive this".toUpperCase()));
    }

    // ---- Rules ----

    @Test
    public void broughtBackAsATabItShowsTheStartWithItsDraftsAndTheTabDoesNotReopen() throws Exception {
        open();
        photo(12f);
        while (shadowOf(a).getNextStartedActivity() != null) continue;
        // Tapping the report tab while already on this screen starts nothing.
        a.findViewById(R.id.nav_report_center).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A new intent returns the screen to its start page, and the photo's draft is listed
        // there.
        controller.newIntent(new Intent(app, ReportActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutStep1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutStep2).getVisibility());
        see("Ready · Photo report");
    }

    @Test
    public void aFailedCheckIsShownWithATryAgain() throws Exception {
        open().findViewById(R.id.btnTakePhoto).performClick();
        // Clearing the cookies drops the session, so the check fails with "Not signed in".
        ApiClient.getInstance(app).clearCookies();   // the session ended meanwhile
        shadowOf(a).receiveResult(started(ReportCameraActivity.class), Activity.RESULT_OK, shot(5f));
        until(() -> a.findViewById(R.id.btnAnalyze).getVisibility() == View.VISIBLE);
        assertEquals("Not signed in", shown(R.id.tvAnalyzingStatus));
        assertEquals(ReportDraftStore.FAILED, onlyDraft().getString("state"));
        assertFalse(a.findViewById(R.id.btnSubmit).isEnabled());
        // Calling setUp() again signs back in and clears the tracker, so the retry that follows
        // succeeds.
        setUp();
        a.findViewById(R.id.btnAnalyze).performClick();
        checked();
    }
}
