/*
 * Tests a resident's report detail, the responders' live map and the missing-person form against
 * the backend from StandIn.backend(), signed in by setUp as one resident. Reports are created
 * through HomeApi, OfficeDeskApi or the app's own multipart upload. Office-side changes go through
 * a phone linked by QR code: OfficeSession stores that session, and every post carries its csrf.
 * Rows of views are flattened into " | "-joined visible texts, so a whole row is compared as one
 * string. The missing-person helpers must run in the order person, lastSeen, send, because each
 * fills one page and asserts that the next page is shown.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Backend;
import standin.DetailApi;
import standin.HomeApi;
import standin.OfficeDeskApi;

/** A report's detail, the responders' live map and the missing-person form, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailTest {

    /**
     * The signed-in account. Reports filed under this email count as "my reports" on the detail
     * screen.
     */
    private static final String MARIA = "maria.santos.balete@gmail.com";

    private Backend backend;
    private Application app;
    /**
     * Set by person(). lastSeen() and send() read it, so they only work after person() has run.
     */
    private MissingPersonActivity mp;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Resets state that ReportTest keeps, so each test starts the same way, and then signs the
        // resident in.
        ReportTest.resetTracker();
        StandIn.signIn(MARIA, "Santos2024");
    }

    // ---- Helpers ----

    /** The detail as Home's report card, the notifications and a push open it. */
    private ReportDetailActivity detail(int id) {
        // The report id is passed as the int extra "report_id".
        return Robolectric.buildActivity(ReportDetailActivity.class,
                new Intent(app, ReportDetailActivity.class).putExtra("report_id", id)).setup().get();
    }

    private static void loaded(Activity a) {
        // Waits until either the content or the error view is shown, so both the found and the
        // refused cases can use it.
        StandIn.until(() -> a.findViewById(R.id.scroll_report_detail).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.tv_report_detail_error).getVisibility() == View.VISIBLE);
    }

    /** An office phone links by its QR code, as OfficeScanActivity does. */
    private void linkOffice(String code) throws Exception {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        ApiClient.getOfficeInstance(app).postAbsolute(OfficeSession.api("link.php"),
                new JSONObject().put("code", code).put("model", "Pixel 8"), r);
        // The link reply is saved as the office session, which later office() calls use for their
        // base address and csrf.
        OfficeSession.save(app, r.await().body);
    }

    /** A request of the office phone, with its csrf as the office screens send it. */
    private JSONObject office(String path, JSONObject body) throws Exception {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        // A null body means a GET. Otherwise the request is a POST, and the csrf is added into the
        // caller's JSONObject.
        if (body == null) OfficeSession.api(app).getAbsolute(path, r);
        else OfficeSession.api(app).postAbsolute(path, body.put("csrf", OfficeSession.csrf(app)), r);
        return r.await().body;
    }

    /** What LiveShareService posts for one fix (or the closing op). */
    private void share(int id, String op, double lat, double lng) throws Exception {
        // The accuracy is fixed at 12 for every fix, and the server must reply with success for
        // each op.
        assertTrue(office(OfficeSession.api("live_share.php"), new JSONObject().put("op", op).put("report_id", id)
                .put("lat", lat).put("lng", lng).put("accuracy", 12)).optBoolean("success"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of a container's rows, each row's texts joined by " | ". */
    private static List<String> rows(Activity a, int id) {
        List<String> list = new ArrayList<>();
        ViewGroup c = a.findViewById(id);
        // Each direct child of the container becomes one string, for example "Barangay |
        // Poblacion".
        for (int i = 0; i < c.getChildCount(); i++) list.add(texts(c.getChildAt(i)));
        return list;
    }

    private static String texts(View v) {
        // A TextView adds its text only while it is itself VISIBLE. The visibility of its parent
        // groups is not checked.
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // Empty parts are skipped, so hidden or blank views leave no doubled " | " separators.
            if (!t.isEmpty()) s.append(s.length() > 0 ? " | " : "").append(t);
        }
        return s.toString();
    }

    private static TextView find(View root, String s) {
        // Exact string match, depth-first, returning the first hit or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(s)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, so tasks posted with delays up to that length
        // run, such as the map's 5-second poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The form as the report screen's missing-person card opens it, step 1 filled in with a gallery photo. */
    private void person(String age) {
        mp = Robolectric.buildActivity(MissingPersonActivity.class, new Intent(app, MissingPersonActivity.class)).setup().get();
        // The contact field is filled in from the account's profile. Waiting for it means the form
        // has finished loading.
        StandIn.until(() -> text(mp, R.id.mp_contact).equals("09171234567"));
        mp.findViewById(R.id.mp_pick_photo).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/12");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        shadowOf(mp.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // Answers the photo-picker intent with a content URI whose JPEG bytes the shadow resolver
        // serves.
        shadowOf(mp).receiveResult(shadowOf(mp).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        ((EditText) mp.findViewById(R.id.mp_name)).setText("Juan Dela Cruz");
        ((EditText) mp.findViewById(R.id.mp_age)).setText(age);
        // Name and photo are enough for page 1. The age may be any string, including an empty or
        // out-of-range one, which the rule tests use.
        mp.findViewById(R.id.mp_next).performClick();
        assertEquals(View.VISIBLE, mp.findViewById(R.id.mp_page2).getVisibility());
    }

    /** Step 2: seen an hour ago at the plaza; then step 3. */
    private void lastSeen() {
        find(mp.findViewById(R.id.mp_when_group), "1 hour ago").performClick();
        ((EditText) mp.findViewById(R.id.mp_place)).setText("Poblacion plaza, near the church");
        mp.findViewById(R.id.mp_next).performClick();
        assertEquals(View.VISIBLE, mp.findViewById(R.id.mp_page3).getVisibility());
    }

    /** Step 3: a parent sends it, confirming on the sheet. */
    private void send() {
        // The story is filled only if it is empty, so a story already entered by voice is kept.
        if (text(mp, R.id.mp_story).isEmpty()) ((EditText) mp.findViewById(R.id.mp_story)).setText("He walked to school and did not come back.");
        find(mp.findViewById(R.id.mp_rel_group), "Parent").performClick();
        mp.findViewById(R.id.mp_submit).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The send button on the confirmation sheet is found by its string resource, and pressing
        // it submits the report.
        find(sheet.getWindow().getDecorView(), app.getString(R.string.send_submit)).performClick();
    }

    // ---- One test per job ----

    @Test
    public void theDetailShowsMyReportsStatusStepsFactsTimelineAndOfficesAndRefusesAnothersReport() throws Exception {
        int id = HomeApi.report(backend, MARIA, "FLOOD", "Water is rising on our street.");
        // The barangay office phone verifies the report with remarks, and then a second office
        // marks it Responding.
        linkOffice("IMOFFICE:POB-8M2R-40TN");
        assertTrue(office(OfficeSession.web("official/report_detail.php?id=" + id),
                new JSONObject().put("new_status", "Verified").put("remarks", "We checked the street.")).optBoolean("success"));
        OfficeDeskApi.web(backend, id, "mdrrmo", "Responding");

        ReportDetailActivity a = detail(id);
        loaded(a);
        assertEquals("Report #" + id, text(a, R.id.tv_report_detail_title));
        // A report that is Responding shows as "In progress".
        assertEquals("In progress", text(a, R.id.tv_current_status));
        assertEquals("The offices are working on your report.", text(a, R.id.tv_status_banner));
        assertEquals("Submitted | Under review | In progress | Resolved", texts(a.findViewById(R.id.rep12_status_steps)));
        assertEquals("Brgy. Poblacion", text(a, R.id.rep12_tv_barangay_pill));
        assertEquals("Flood", text(a, R.id.tv_report_hazard));
        assertEquals("Water is rising on our street.", text(a, R.id.tv_report_description));
        assertEquals("Report | #" + id, rows(a, R.id.container_details).get(0));
        assertEquals("Barangay | Poblacion", rows(a, R.id.container_report_location).get(0));
        List<String> timeline = rows(a, R.id.container_report_timeline);
        // The timeline lists the newest entry first: Responding, then the verification with its
        // remarks, then the original send.
        assertTrue(timeline.get(0), timeline.get(0).startsWith("Responding | "));
        assertTrue(timeline.get(1), timeline.get(1).startsWith("Verified by Barangay Poblacion | "));
        assertTrue(timeline.get(1), timeline.get(1).endsWith(" | We checked the street."));
        assertTrue(timeline.get(2).startsWith("Report sent | "));
        assertTrue(rows(a, R.id.rep12_container_handlers).contains("Balete MDRRMO | Leads · On the way"));
        // The live-share note stays hidden because no office is sharing its location for this
        // report.
        assertEquals(View.GONE, a.findViewById(R.id.rep12_status_note).getVisibility());

        // A report filed under another account must be refused with the error view.
        int theirs = HomeApi.report(backend, "jose.reyes.balete@gmail.com", "FIRE", "Smoke from the roof next door.");
        ReportDetailActivity other = detail(theirs);
        loaded(other);
        assertEquals("This report was not found among your reports.", text(other, R.id.tv_report_detail_error));
        assertEquals(View.GONE, other.findViewById(R.id.scroll_report_detail).getVisibility());
    }

    @Test
    public void whileAnOfficeSharesItsLocationTheDetailOpensTheLiveMapThatFollowsIt() throws Exception {
        int id = OfficeDeskApi.report(backend, MARIA, "Fire", "Poblacion", 13.7960, 121.0930, true);
        linkOffice("IMOFFICE:MDRRMO-7Q4K-29XW");
        assertTrue(office(OfficeSession.api("case.php?id=" + id), null).optBoolean("success"));
        // The office phone opens the case before sharing. It starts 0.009° of latitude north of
        // the report, about 0.009 × 111 km ≈ 1.0 km.
        share(id, "start", 13.8050, 121.0930);

        ReportDetailActivity a = detail(id);
        loaded(a);
        TextView entry = a.findViewById(R.id.rep12_status_note);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ResponderMapActivity.class.getName(), next.getComponent().getClassName());
        // The note opens the map with the report id under "reportId".
        assertEquals(id, next.getIntExtra("reportId", 0));

        ResponderMapActivity map = Robolectric.buildActivity(ResponderMapActivity.class, next).setup().get();
        View root = map.getWindow().getDecorView();
        StandIn.until(() -> find(root, "MDRRMO responder") != null);
        assertNotNull(find(root, "1.0 km away · updated just now"));
        // The WebView is taken as the first child of the content view's first child.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Robolectric loads no page, so onPageFinished is called by hand. The map then pushes the
        // latest fix to the page as JavaScript.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/map/responder_map.html");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("13.805"));

        // The responder moves on; the map asks again 5 s later.
        share(id, "update", 13.7990, 121.0930);
        idle(5_000);
        StandIn.until(() -> find(root, "334 m away · updated just now") != null);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("13.799"));

        // Arriving at the report's own point shows the arrival text instead of a distance.
        share(id, "arrived", 13.7960, 121.0930);
        idle(5_000);
        StandIn.until(() -> find(root, "The responder has arrived") != null);
    }

    @Test
    public void aMissingPersonIsReportedWithPhotoDetailsPinNearWaterAndAStoryByVoice() throws Exception {
        person("7");
        find(mp.findViewById(R.id.mp_sex_group), "Male").performClick();
        ((EditText) mp.findViewById(R.id.mp_clothing)).setText("Blue school uniform");
        mp.findViewById(R.id.mp_pin).performClick();
        // Pinning opens PinAdjustActivity. Its answer carries the adjusted coordinates and a
        // preview JSON, whose barangay name appears in the pin status.
        Intent pin = shadowOf(mp).getNextStartedActivityForResult().intent;
        assertEquals(PinAdjustActivity.class.getName(), pin.getComponent().getClassName());
        shadowOf(mp).receiveResult(pin, Activity.RESULT_OK, new Intent().putExtra("adjusted", true)
                .putExtra("adj_lat", 13.7958).putExtra("adj_lng", 121.0936)
                .putExtra("preview", "{\"success\":true,\"barangay_name\":\"Poblacion\"}"));
        assertEquals("Pinned · Brgy. Poblacion", text(mp, R.id.mp_pin_status));
        mp.findViewById(R.id.mp_near_water_row).performClick();
        assertTrue(((SwitchCompat) mp.findViewById(R.id.mp_near_water)).isChecked());
        lastSeen();

        // The story by voice: no recogniser here, so the phone's speech dialog hears it.
        mp.findViewById(R.id.mp_story_speak).performClick();
        Intent speech = shadowOf(mp).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("he went to the river with his friends"));
        shadowOf(mp).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The recognised text is put into the story with its first letter capitalised.
        assertEquals("He went to the river with his friends", text(mp, R.id.mp_story));
        send();

        StandIn.until(() -> mp.findViewById(R.id.mp_page_sent).getVisibility() == View.VISIBLE);
        String caseNo = text(mp, R.id.mp_sent_case);
        // The case number is read from the sent page's "Report #n" label.
        int id = Integer.parseInt(caseNo.substring("Report #".length()));
        // For a child of 7 marked near water, the confirmation names the office that leads, says
        // the case is urgent and repeats the contact number.
        assertEquals("PNP leads the search. Brgy. Poblacion was told at once and records it in the blotter. Marked URGENT."
                + " They may call you at 09171234567.", text(mp, R.id.mp_sent_text));
        JSONObject sent = DetailApi.missingPerson(backend, id);
        assertEquals("Juan Dela Cruz", sent.getString("name"));
        // The backend stored the near-water flag, and it marked the person a child because of the
        // age of 7.
        assertTrue(sent.getBoolean("near_water") && sent.getBoolean("child"));
        assertEquals("Male", sent.getString("sex"));
        assertEquals("Parent", sent.getString("relationship"));

        // Listed on Home, and the offices have the case.
        ApiClientTest.Reply mine = new ApiClientTest.Reply();
        ApiClient.getInstance(app).get("my_reports.php", mine);
        JSONObject listed = mine.await().body.getJSONArray("reports").getJSONObject(0);
        assertEquals(id, listed.getInt("reportId"));
        assertEquals("Missing person", listed.getString("title"));
        linkOffice("IMOFFICE:POB-8M2R-40TN");
        JSONObject c = office(OfficeSession.api("case.php?id=" + id), null).getJSONObject("case");
        assertEquals("Poblacion plaza, near the church", c.getJSONObject("missing_person").getString("last_seen_place"));
    }

    @Test
    public void theFamilyTellsTheOfficesAMissingPersonWasFoundFromTheFoundBar() throws Exception {
        // Sent as the missing-person form sends it.
        Map<String, String> f = Map.of("person_name", "Juan Dela Cruz", "age", "7",
                "last_seen_at", String.valueOf(System.currentTimeMillis() - 3_600_000L), "last_seen_place", "Poblacion plaza",
                "relationship", "Parent", "contact_number", "09171234567", "description", "He did not come home from school.");
        File photo = new File(app.getCacheDir(), "juan.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ApiClientTest.Reply sent = new ApiClientTest.Reply();
        // The photo goes in the multipart part named "photo".
        ApiClient.getInstance(app).postMultipartAbsolute(ApiConfig.USER_BASE_URL + "missing_person_submit.php", f, "photo", photo, sent, 90);
        int id = sent.await().body.getInt("report_id");
        ReportDetailActivity a = detail(id);
        loaded(a);
        assertTrue(rows(a, R.id.container_details).contains("Name | Juan Dela Cruz, 7"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rep12_mp_found_bar).getVisibility());

        a.findViewById(R.id.rep12_mp_found_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> a.findViewById(R.id.rep12_mp_found_bar).getVisibility() == View.GONE);
        assertEquals("Found", text(a, R.id.tv_current_status));
        assertTrue(rows(a, R.id.container_report_timeline).get(0).startsWith("Juan Dela Cruz was found | "));
        assertTrue(DetailApi.missingPerson(backend, id).has("found_at"));
    }

    // ---- Rules ----

    @Test
    public void aFieldTheServerRefusesIsFlaggedOnItsStep() {
        // An age of 150 is outside 0–120. The server's refusal sends the form back to page 1, with
        // the error shown and focus on the age field.
        person("150");
        lastSeen();
        send();
        StandIn.until(() -> mp.findViewById(R.id.mp_error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, mp.findViewById(R.id.mp_page1).getVisibility());
        assertEquals("Enter the age in years (0 to 120), or leave it empty.", text(mp, R.id.mp_error));
        assertTrue(mp.findViewById(R.id.mp_age).hasFocus());
    }

    @Test
    public void aPhotoTooLargeForTheServerGetsThePhotoDialog() {
        // The backend's upload limit is lowered so the photo is refused. The finally block
        // restores 8 << 20 (8,388,608) so later tests are unaffected.
        DetailApi.uploadLimit(backend, 200);
        try {
            person("");
            lastSeen();
            send();
            // The wait is for an AlertDialog, not the send sheet, because the refusal is reported
            // in its own dialog.
            StandIn.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            DetailApi.uploadLimit(backend, 8 << 20);
        }
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(d, "Photo not sent"));
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The photo is too large for the server."));
        // The form returns to page 1, where the photo is chosen.
        assertEquals(View.VISIBLE, mp.findViewById(R.id.mp_page1).getVisibility());
    }
}
