/*
 * Robolectric tests that drive the office phone's case screen the way staff would use it, and
 * check the results on the backend and on the reporter's side. Each test has the reporter post a
 * report through ApiClient. open() links the phone to an office by feeding its QR value to the
 * scanner, then taps the case card on the office home. The test acts through sheets, alerts and
 * toasts and waits on StandIn.until for async replies. setUp clears the office desk, the office
 * session and the live-share state, and signs the reporter in so that plain ApiClient calls act as
 * the reporter.
 */
package com.brisalix.imergency;

import static com.brisalix.imergency.OfficeModeTest.alert;
import static com.brisalix.imergency.OfficeModeTest.click;
import static com.brisalix.imergency.OfficeModeTest.input;
import static com.brisalix.imergency.OfficeModeTest.message;
import static com.brisalix.imergency.OfficeModeTest.root;
import static com.brisalix.imergency.OfficeModeTest.sheet;
import static com.brisalix.imergency.OfficeModeTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisalix.imergency.network.ApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import io.agora.rtc2.IRtcEngineEventHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Backend;
import standin.CallsApi;
import standin.CaseDeskApi;
import standin.OfficeDeskApi;

/** An office phone's work on a case, from the case card on the office home. */
@RunWith(RobolectricTestRunner.class)
public class OfficeCaseTest {

    private static final String MARIA = "maria.santos.balete@gmail.com";   // Poblacion, Senior
    private static final String JOSE = "jose.reyes.balete@gmail.com";
    private static final String ANA = "ana.garcia.balete@gmail.com";
    /**
     * QR payloads of three offices that open() hands to the scanner. The first links the lead
     * office that can close a case, the second the barangay office, the third the fire station.
     * The strings are passed through unread.
     */
    private static final String MDRRMO = "IMOFFICE:MDRRMO-7Q4K-29XW", POBLACION = "IMOFFICE:POB-8M2R-40TN",
            BFP = "IMOFFICE:BFP-5V7C-13JE";

    /**
     * The backend handle that the desk helper calls (OfficeDeskApi, CaseDeskApi, CallsApi) use to
     * seed and inspect state. It is re-fetched before each test.
     */
    private Backend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Each step's order matters here: the desk is cleared and any office link dropped before
        // the reporter signs in last, so reports sent by sendFire() belong to the reporter.
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        OfficeDeskApi.clear(backend);
        OfficeSession.signOutLocal(app);
        // ML Kit is initialised because open() builds a Barcode and passes it into the scanner
        // activity.
        MlKitContext.initializeIfNeeded(app);
        // Location, notification and audio permissions are granted up front, so sharing, the
        // foreground notification and in-app calls run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO);
        // The live_share preferences and the static running flag are reset, so a share left by an
        // earlier test cannot make sharingReportId() non-zero here.
        app.getSharedPreferences("live_share", Context.MODE_PRIVATE).edit().clear().commit();
        ReflectionHelpers.setStaticField(LiveShareService.class, "running", false);
        StandIn.signIn(MARIA, "Santos2024");   // the reporter's own phone
    }

    @After
    public void tearDown() {
        OfficeDeskApi.clear(backend);   // leave no cases, calls' reports or links to the next tests
        // Drops the service listener so a finished case screen from this test is not called back
        // by the next one.
        LiveShareService.setListener(null);
    }

    // ---- The jobs ----

    @Test
    public void theCaseShowsReporterPlaceFactsSimilarReportsAndNextStepAndStaysFresh() throws Exception {
        int fire = sendFire();
        // A second report a few metres away is grouped under the first. It should then be listed
        // among the similar reports with the prompt asking whether it is the same incident.
        int same = OfficeDeskApi.report(backend, JOSE, "Fire", "Poblacion", 13.7963, 121.0933, false);
        CaseDeskApi.grouped(backend, same, fire);
        OfficeCaseActivity c = open(MDRRMO, fire);
        assertNotNull(find(root(c), "#" + fire + " Fire"));
        assertNotNull(find(root(c), "Maria Santos"));
        assertNotNull(find(root(c), "Senior"));
        assertNotNull(find(root(c), "Smoke from the kitchen of a house"));
        assertNotNull(find(root(c), "Is anyone hurt?"));
        assertNotNull(find(root(c), "Photo sent with the report."));
        assertNotNull(find(root(c), "Brgy. Poblacion"));
        assertNotNull(starts(root(c), "#" + same + " · Jose Reyes · "));
        assertNotNull(find(root(c), "Grouped by the app. Is it the same incident?"));
        assertNotNull(find(root(c), "Is your office on this case?"));
        assertNotNull(find(root(c), "Seen"));   // opening it marked it seen

        // The web desk changes the fire station's part. The 30 s idle advances the main looper
        // clock, and the test expects the open screen to show "Responding" without a pull.
        OfficeDeskApi.web(backend, fire, "bfp", "Responding");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandIn.until(() -> find(root(c), "Responding") != null);
        int third = OfficeDeskApi.report(backend, ANA, "Fire", "Poblacion", 13.7965, 121.0935, false);
        CaseDeskApi.grouped(backend, third, fire);
        // Pulling to refresh must bring in the third grouped report. The match is by prefix
        // because the row's text continues after the reporter's name.
        pull(c);
        StandIn.until(() -> starts(root(c), "#" + third + " · Ana Garcia · ") != null);
    }

    @Test
    public void theWorkflowMovesTheCaseAndTheReporterSeesIt() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(MDRRMO, fire);
        click(find(root(c), "Confirm"));
        // Confirming goes through an alert; only its positive button moves the office onto the
        // case.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> find(root(c), "Send your team") != null);

        click(find(root(c), "Set to In progress…"));
        click(find(sheet(), "15"));
        // The in-progress sheet has more than one field. The remark goes in the second EditText
        // (index 1), and the ETA comes from the chip tapped just before. For example, "15" yields
        // the toast text "ETA 15 min.".
        inputs(sheet()).get(1).setText("Two trucks on the way.");
        click(find(sheet(), "Yes, update status"));
        StandIn.until(() -> find(root(c), "Your team is on the way") != null);
        assertEquals("Case #" + fire + " is in progress. ETA 15 min.", toast());
        // resident() reads the reporter's own list, so this shows the status change reached the
        // reporter as group "Active" and status "In progress".
        assertEquals("Active/In progress", resident(fire));

        click(find(root(c), "Put on hold"));
        click(find(sheet(), "Bad weather"));
        click(find(sheet(), "Put on hold"));
        StandIn.until(() -> find(root(c), "Your part is on hold") != null);
        assertNotNull(find(root(c), "❚❚ Your part on hold"));
        // Resuming from hold asks for confirmation too, after which the screen returns to the
        // on-the-way state.
        click(find(root(c), "▶ Resume"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> find(root(c), "Your team is on the way") != null);

        // Going back to Verified needs a remark in the sheet's only input before the sheet's
        // button is tapped.
        click(find(root(c), "↩ Back to Verified"));
        input(sheet()).setText("Team returned to the station.");
        click(find(sheet(), "Back to Verified"));
        StandIn.until(() -> find(root(c), "Balete MDRRMO went back to Verified") != null);

        more(c, "Wrong type…");
        StandIn.until(() -> find(sheet(), "Correct the type") != null);
        // Picking the new type changes the title, and the offices of the old type are dropped, as
        // the check below shows.
        click(find(sheet(), "Road accident · Road"));
        input(sheet()).setText("A car hit the post.");
        click(find(sheet(), "Change type"));
        StandIn.until(() -> find(root(c), "#" + fire + " Road accident") != null);
        assertNull(find(root(c), "BFP Balete Fire Station"));   // the new type's offices only

        more(c, "Add an agency…");
        StandIn.until(() -> find(sheet(), "Add an agency") != null);
        click(find(sheet(), "BFP Balete Fire Station"));
        input(sheet()).setText("Fire spreading to the next house.");
        click(find(sheet(), "Add"));
        StandIn.until(() -> find(root(c), "Added by Balete MDRRMO") != null);

        OfficeDeskApi.takeOver(backend, fire, "Phone 2");   // another phone of the office meanwhile
        // The take-over happened on the backend, so this status change is refused with a "Take
        // over this case?" alert. Accepting it takes the case back and applies the change.
        respond(c, "10");
        StandIn.until(() -> "Take over this case?".equals(alertTitle()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> find(root(c), "Your team is on the way") != null);

        OfficeDeskApi.web(backend, fire, "bfp", "Responding");   // not yet on this screen
        click(find(root(c), "Mark resolved…"));
        input(sheet()).setText("Fire out; area cleared.");
        click(find(sheet(), "Yes, mark resolved"));
        // Resolving while another agency's part is still "Responding" raises a second alert. Its
        // message names that agency, and only the positive button closes the case.
        StandIn.until(() -> "Close the case?".equals(alertTitle()));
        assertEquals("BFP Balete Fire Station is still on the way. Close the case anyway?", message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> find(root(c), "CLOSED") != null);
        assertEquals("Resolved/Resolved", resident(fire));
    }

    @Test
    public void theBarangayChecksWhatTheReportSaysAndConfirmsTheSimilarOne() throws Exception {
        int fire = sendFire();
        int same = OfficeDeskApi.report(backend, JOSE, "Fire", "Poblacion", 13.7963, 121.0933, false);
        CaseDeskApi.grouped(backend, same, fire);
        // Two items to check: one aimed at the fire station with the flag true, one with no target
        // and the flag false. The screen below offers a send button only for the first one.
        CaseDeskApi.toCheck(backend, fire, "Someone may be trapped inside.", "bfp", true);
        CaseDeskApi.toCheck(backend, fire, "Gas tank near the fire.", "", false);
        OfficeCaseActivity c = open(POBLACION, fire);
        assertNotNull(find(root(c), "Check this report"));

        // Sending the item to its agency removes its text from the list and leaves a "Sent by"
        // line. The other item is closed with "Not needed" and a remark, after which the TO CHECK
        // section is gone.
        click(find(root(c), "Send to BFP Balete Fire Station"));
        StandIn.until(() -> find(root(c), "Someone may be trapped inside.") == null);
        assertNotNull(find(root(c), "Sent by Barangay Poblacion"));
        click(find(root(c), "Not needed"));
        input(sheet()).setText("Tank already moved away.");
        click(find(sheet(), "Save"));
        StandIn.until(() -> find(root(c), "TO CHECK") == null);

        // Confirming the grouping replaces the app's question with a line saying the grouped
        // report is the same incident.
        click(find(root(c), "Same incident"));
        StandIn.until(() -> find(root(c), "Grouped by the app. Is it the same incident?") == null);
        assertNotNull(find(root(c), "#" + same + " is the same incident"));
    }

    @Test
    public void statusChangesCarryTheRemarksToTheReporter() throws Exception {
        // Two reports: one to verify and one to flag as fake.
        int fire = sendFire(), fake = sendFire();
        OfficeCaseActivity c = open(POBLACION, fire);
        click(find(root(c), "Verify report"));
        input(sheet()).setText("Called the reporter; confirmed at the place.");
        click(find(sheet(), "Yes, verify"));
        StandIn.until(() -> find(root(c), "Verified by Barangay Poblacion") != null);
        assertNotNull(find(root(c), "“Called the reporter; confirmed at the place.”"));
        // lastNotice() reads the first entry of the reporter's notifications. The verify remark
        // appears both on the case and appended to the notice text.
        assertEquals("Your report is now verified. Called the reporter; confirmed at the place.", lastNotice());

        OfficeCaseActivity f = open(POBLACION, fake);
        click(find(root(f), "Flag as fake…"));
        // A reason as short as "Ok" is refused with a toast and the sheet stays open, so the next
        // input() call still finds the same sheet and a longer reason goes through.
        input(sheet()).setText("Ok");
        click(find(sheet(), "Yes, flag as fake"));
        assertEquals("Write a short reason.", toast());
        input(sheet()).setText("The photo is from the internet.");
        click(find(sheet(), "Yes, flag as fake"));
        StandIn.until(() -> find(root(f), "CLOSED") != null);
        assertEquals("Closed/Closed", resident(fake));

        // The fire station's phone joins the same case. After confirming and responding with ETA 5
        // it gets "Our part is done…" instead of a resolve action. The hint names the lead office
        // as the only one that can close.
        OfficeCaseActivity b = open(BFP, fire);
        click(find(root(b), "Confirm"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> find(root(b), "Send your team") != null);
        respond(b, "5");
        StandIn.until(() -> find(root(b), "Our part is done…") != null);
        assertNotNull(find(root(b), "Mark resolved: only Balete MDRRMO (the lead) can close this case."));
        click(find(root(b), "Our part is done…"));
        input(sheet()).setText("Two injured taken to the hospital.");
        click(find(sheet(), "Yes, our part is done"));
        StandIn.until(() -> find(root(b), "Your part is done") != null);
        // Finishing its part tells the lead office, per the toast. The case stays open until the
        // lead resolves it below.
        assertEquals("Your part is done. Balete MDRRMO is told.", toast());

        OfficeCaseActivity m = open(MDRRMO, fire);
        // The lead office must confirm before "Mark resolved…" appears. Resolving then sets the
        // reporter's view to Resolved/Resolved.
        click(find(root(m), "Confirm"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> find(root(m), "Mark resolved…") != null);
        click(find(root(m), "Mark resolved…"));
        input(sheet()).setText("Fire out; area cleared.");
        click(find(sheet(), "Yes, mark resolved"));
        StandIn.until(() -> find(root(m), "Resolved by Balete MDRRMO") != null);
        assertEquals("Resolved/Resolved", resident(fire));
    }

    @Test
    public void theBarangayAsksAnotherBarangayAndTheMunicipalOfficeReportsTheUser() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(POBLACION, fire);
        // The More actions sheet differs by office. The barangay can ask another barangay but
        // cannot report the user, and the municipal office below is the reverse.
        click(contentDescribed(root(c), "More actions"));
        assertNull(find(sheet(), "Report this user to the barangay…"));
        click(find(sheet(), "Ask another barangay for help…"));
        click(find(sheet(), "Brgy. Looc"));
        input(sheet()).setText("We need a rescue boat.");
        click(find(sheet(), "Send request"));
        // The toast comes from the request's reply, so the test waits for it, then for the case
        // history line.
        StandIn.until(() -> "Request sent to Brgy. Looc.".equals(toast()));
        StandIn.until(() -> find(root(c), "Barangay Poblacion asked Brgy. Looc for help") != null);

        OfficeCaseActivity m = open(MDRRMO, fire);
        click(contentDescribed(root(m), "More actions"));
        assertNull(find(sheet(), "Ask another barangay for help…"));
        click(find(sheet(), "Report this user to the barangay…"));
        input(sheet()).setText("Third false fire report this week.");
        click(find(sheet(), "Report user"));
        // Reporting the user sends it to the reporter's barangay, which the toast names.
        StandIn.until(() -> "Brgy. Poblacion is asked to look into it.".equals(toast()));
    }

    @Test
    public void callingTheReporterRingsTheirPhoneAndTheEndIsReported() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(MDRRMO, fire);
        click(find(root(c), "Call in app"));
        // The call is placed after a server reply, so the test polls until an activity start with
        // a component is queued, then takes it.
        StandIn.until(() -> shadowOf(c).peekNextStartedActivity().getComponent() != null);
        Intent out = shadowOf(c).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), out.getComponent().getClassName());
        assertEquals("office", out.getStringExtra("as"));
        assertEquals("Maria Santos", out.getStringExtra("callerName"));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, out).setup().get();
        // The call id travels as a String extra and is parsed to compare with the int call_id the
        // reporter's poll returns.
        int id = Integer.parseInt(out.getStringExtra("callId"));

        // These requests go out under the reporter's sign-in. The incoming=1 poll returns the
        // ringing call, and the answered post with as=user stands for the reporter picking up.
        ApiClientTest.Reply ring = new ApiClientTest.Reply();   // the reporter's phone polls for calls
        ApiClient.getInstance(app).getAbsolute(TaskCalls.statusUrl() + "?incoming=1", ring);
        JSONObject incoming = ring.await().body.getJSONObject("call");
        assertEquals(id, incoming.getInt("call_id"));
        assertEquals("Balete MDRRMO", incoming.getString("caller_name"));
        ApiClientTest.Reply answer = new ApiClientTest.Reply();
        ApiClient.getInstance(app).postAbsolute(TaskCalls.statusUrl(),
                new JSONObject().put("call_id", "" + id).put("action", "answered").put("as", "user"), answer);
        answer.await();
        // Two seconds of looper time let the call screen's own status poll see that the call was
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the status poll goes on
        // The RTC engine's handler is taken from the activity by reflection. Firing onUserJoined
        // for a remote uid starts the call timer, which reads "00:00" right after the join.
        IRtcEngineEventHandler engine = ReflectionHelpers.getField(call, "rtcEventHandler");
        engine.onUserJoined(4242, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", ((TextView) call.findViewById(R.id.tv_call_timer)).getText().toString());

        // Ending the call is checked on the backend: the call's status becomes "Ended" and the
        // call screen finishes.
        call.findViewById(R.id.btn_call_end).performClick();
        StandIn.until(() -> "Ended".equals(CallsApi.status(backend, id)));
        assertTrue(call.isFinishing());
    }

    @Test
    public void sharingLiveLocationPostsEachFixAndArrivingEndsIt() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(MDRRMO, fire);
        ServiceController<LiveShareService> svc = share(c);
        // Starting a share shows an alert about keeping it on while the phone is locked. The
        // foreground notification's tap intent carries this case's reportId.
        assertEquals("Keep sharing while the phone is locked", alertTitle());
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("Sharing location", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(fire, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("reportId", 0));

        fix(svc, 13.7901, 121.0902);
        // Each fix is posted, and the backend holds one line per responder. The second fix
        // replaces the first rather than adding a line, as the single-element list shows.
        StandIn.until(() -> List.of("MDRRMO responder 13.7901,121.0902").equals(CaseDeskApi.shares(backend, fire)));
        StandIn.until(() -> find(root(c), "I have arrived") != null);
        fix(svc, 13.7932, 121.0921);
        StandIn.until(() -> List.of("MDRRMO responder 13.7932,121.0921").equals(CaseDeskApi.shares(backend, fire)));

        // Arriving shows a toast and queues a command for the service. The test delivers that
        // intent as start id 2, and the last position is then marked "(arrived)".
        click(find(root(c), "I have arrived"));
        assertEquals("Marked as arrived. Your location is no longer shared.", toast());
        svc.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        StandIn.until(() -> List.of("MDRRMO responder 13.7932,121.0921 (arrived)").equals(CaseDeskApi.shares(backend, fire)));
        StandIn.until(() -> find(root(c), "I have arrived") == null);
        // Zero from sharingReportId means no case is being shared.
        assertEquals(0, LiveShareService.sharingReportId(app));
        pull(c);
        StandIn.until(() -> find(root(c), "MDRRMO responder arrived") != null);
    }

    @Test
    public void theReporterAndFamilyAreDialledThePlaceNavigatedAndThePhotoOpened() throws Exception {
        // A missing-person report with a last-seen place and a family contact number. The Map.of
        // entries are copied into a HashMap for the multipart post.
        Map<String, String> f = new HashMap<>(Map.of("person_name", "Lito Santos", "age", "8",
                "last_seen_at", "" + System.currentTimeMillis(), "last_seen_place", "Poblacion Public Market",
                "last_seen_latitude", "13.7961", "last_seen_longitude", "121.0931", "description", "He did not come home.",
                "relationship", "Parent", "contact_number", "0917 555 0123"));
        ApiClientTest.Reply sent = new ApiClientTest.Reply();   // Maria's missing-person form
        ApiClient.getInstance(app).postMultipart("missing_person_submit.php", f, "photo", jpeg(), sent);
        int lost = sent.await().body.getInt("report_id");
        OfficeCaseActivity c = open(MDRRMO, lost);
        click(find(root(c), "Call"));
        assertEquals("tel:09171234567", shadowOf(c).getNextStartedActivity().getDataString());
        click(find(root(c), "Call the family"));
        // The family number is entered with spaces and dialled with the spaces removed.
        assertEquals("tel:09175550123", shadowOf(c).getNextStartedActivity().getDataString());
        click(find(root(c), "Navigate"));
        // Navigation goes to the last-seen coordinates, not to the reporter's fix.
        assertEquals("google.navigation:q=13.7961,121.0931", shadowOf(c).getNextStartedActivity().getDataString());
        click(clickableImage(root(c)));
        Intent photo = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        // The photo opens by URL, built from the backend origin, the uploads path and the report
        // id, e.g. "missing_" + id + ".jpg".
        assertEquals(backend.origin() + "/web/public/uploads/missing_" + lost + ".jpg", photo.getDataString());
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void aChangeOnAStaleScreenIsRefusedAndTheCaseReloads() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(POBLACION, fire);
        // The backend declines the case after the screen loaded, so the screen still offers Verify
        // on a case state that is now stale.
        OfficeDeskApi.web(backend, fire, "mdrrmo", "Rejected");   // the web desk declined it meanwhile
        click(find(root(c), "Verify report"));
        click(find(sheet(), "Yes, verify"));
        // The verify attempt is refused with a toast naming the new state. The screen then reloads
        // and shows the case as closed.
        StandIn.until(() -> ("Case #" + fire + " changed meanwhile: it is declined now. Check it again.").equals(toast()));
        StandIn.until(() -> find(root(c), "CLOSED") != null);
        assertEquals("Closed/Closed", resident(fire));
    }

    @Test
    public void aGroupedReportSendsItsWorkToItsCaseUntilSeparated() throws Exception {
        int fire = sendFire();
        int same = OfficeDeskApi.report(backend, JOSE, "Fire", "Poblacion", 13.7963, 121.0933, false);
        CaseDeskApi.grouped(backend, same, fire);
        // Opening the grouped report, not its case, shows only a link to the parent. Neither the
        // in-app call nor the More actions button is present.
        OfficeCaseActivity child = open(MDRRMO, same);
        assertNotNull(find(root(child), "Part of case #" + fire));
        assertNull(find(root(child), "Call in app"));
        assertNull(contentDescribed(root(child), "More actions"));
        click(find(root(child), "Open case #" + fire));
        Intent parent = shadowOf(child).getNextStartedActivity();
        // The link opens the parent case by its reportId extra. That intent is used to build the
        // case screen directly.
        assertEquals(fire, parent.getIntExtra("reportId", 0));

        OfficeCaseActivity c = Robolectric.buildActivity(OfficeCaseActivity.class, parent).setup().get();
        StandIn.until(() -> find(root(c), "Separate") != null);
        click(find(root(c), "Separate"));
        // Separating asks for confirmation in a sheet. Afterwards the grouped list heading is
        // gone, since this was the only grouped report.
        click(find(sheet(), "Separate"));
        StandIn.until(() -> find(root(c), "#" + same + " is a separate case") != null);
        assertNull(find(root(c), "REPORTS GROUPED INTO THIS CASE"));
    }

    @Test
    public void aCallIsPlacedOnceAtATime() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(MDRRMO, fire);
        click(find(root(c), "Call in app"));
        StandIn.until(() -> shadowOf(c).peekNextStartedActivity().getComponent() != null);
        Intent out = shadowOf(c).getNextStartedActivity();
        // A second tap while the first call's screen is pending is refused with a toast. Ending
        // the first call afterwards leaves no call open on the backend.
        click(find(root(c), "Call in app"));
        StandIn.until(() -> "A call to the reporter is already on.".equals(toast()));
        Robolectric.buildActivity(CallActivity.class, out).setup().get().findViewById(R.id.btn_call_end).performClick();
        StandIn.until(() -> "Ended".equals(CallsApi.status(backend, Integer.parseInt(out.getStringExtra("callId")))));
    }

    @Test
    public void aServerReplyEndsSharingWhenTheCaseCloses() throws Exception {
        int fire = sendFire();
        OfficeCaseActivity c = open(MDRRMO, fire);
        ServiceController<LiveShareService> svc = share(c);
        fix(svc, 13.7901, 121.0902);
        StandIn.until(() -> find(root(c), "I have arrived") != null);
        // The backend resolves the case while sharing is on. The next fix's reply makes the
        // service stop sharing, show a toast and leave the last saved position marked "(closed)".
        OfficeDeskApi.web(backend, fire, "mdrrmo", "Resolved");
        fix(svc, 13.7932, 121.0921);
        StandIn.until(() -> "The case was closed, so your location is no longer shared.".equals(toast()));
        assertEquals(0, LiveShareService.sharingReportId(app));
        assertEquals(List.of("MDRRMO responder 13.7901,121.0902 (closed)"), CaseDeskApi.shares(backend, fire));
    }

    // ---- Helpers ----

    /** Maria sends a fire report with a photo from her report screen (report_submit.php); its id. */
    private int sendFire() throws Exception {
        // Form fields as the report screen posts them. "answers" is a JSON object keyed by
        // question id, and "urgent" is off.
        Map<String, String> f = new HashMap<>(Map.of("type_id", "1", "description", "Smoke from the kitchen of a house",
                "latitude", "13.7961", "longitude", "121.0931", "answers", "{\"1\":\"Yes\",\"2\":\"No\"}",
                "declared", "1", "urgent", "0"));
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        ApiClient.getInstance(app).postMultipart("report_submit.php", f, "photo", jpeg(), r);
        // The multipart reply carries the new report's id, which every test uses to find the case
        // card.
        return r.await().body.getInt("report_id");
    }

    private static File jpeg() throws Exception {
        // Writes four fixed bytes to a temp file with a .jpg suffix, used as the photo part of
        // each form post.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        return photo;
    }

    /** The report as Maria's Home lists it: "statusGroup/status". */
    private String resident(int id) throws Exception {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        // Lists the signed-in reporter's reports and joins the matching entry's group and status
        // with a slash. It returns null if the id is not in the list.
        ApiClient.getInstance(app).get("my_reports.php", r);
        JSONArray list = r.await().body.getJSONArray("reports");
        for (int i = 0; i < list.length(); i++) {
            JSONObject x = list.getJSONObject(i);
            if (x.getInt("reportId") == id) return x.getString("statusGroup") + "/" + x.getString("status");
        }
        return null;
    }

    private String lastNotice() throws Exception {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        ApiClient.getInstance(app).get("notifications.php", r);
        // Only index 0 is read, so the test relies on the newest notification coming first.
        return r.await().body.getJSONArray("notifications").getJSONObject(0).getString("body");
    }

    /** Links the phone to the office by its QR code (as the scanner reads it), then taps the case's card on the home list. */
    private OfficeCaseActivity open(String code, int id) {
        // Signing out first makes each call relink, so one test can open the same case as
        // different offices in turn.
        OfficeSession.signOutLocal(app);
        OfficeScanActivity scanner = Robolectric.buildActivity(OfficeScanActivity.class).setup().get();
        try {
            Method onCodes = OfficeScanActivity.class.getDeclaredMethod("onCodes", List.class);
            onCodes.setAccessible(true);
            // The Barcode wraps a dynamic proxy of BarcodeSource. getRawValue returns the office
            // code, any int-returning method returns FORMAT_QR_CODE, and every other method
            // returns null.
            onCodes.invoke(scanner, List.of(new Barcode((BarcodeSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {BarcodeSource.class}, (p, m, a) -> m.getName().equals("getRawValue") ? code
                            : m.getReturnType() == int.class ? Barcode.FORMAT_QR_CODE : null))));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A scan that links the phone finishes the scanner. Its queued start intent is then used
        // to build the office home.
        StandIn.until(scanner::isFinishing);
        OfficeHomeActivity home = Robolectric.buildActivity(OfficeHomeActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
        ShadowDialog.getLatestDialog().dismiss();   // the welcome sheet
        // Cards load from the server, so the test waits until the "#id" text is shown before
        // tapping it.
        StandIn.until(() -> find(root(home), "#" + id) != null);
        click(find(root(home), "#" + id));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OfficeCaseActivity.class.getName(), next.getComponent().getClassName());
        OfficeCaseActivity c = Robolectric.buildActivity(OfficeCaseActivity.class, next).setup().get();
        // The REPORTER heading marks that the case details have loaded. Tests assume a filled
        // screen from here.
        StandIn.until(() -> find(root(c), "REPORTER") != null);
        return c;
    }

    private void respond(Activity c, String eta) {
        click(find(root(c), "Set to In progress…"));
        click(find(sheet(), eta));
        // As in the workflow test, the remark goes in the sheet's second EditText and the ETA is
        // the chip whose label matches eta.
        inputs(sheet()).get(1).setText("Team sent.");
        click(find(sheet(), "Yes, update status"));
    }

    private void more(OfficeCaseActivity c, String action) {
        click(contentDescribed(root(c), "More actions"));
        click(find(sheet(), action));
    }

    private static void pull(OfficeCaseActivity c) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it starts the same reload as a pull gesture, without the gesture. The first
        // SwipeRefreshLayout in the view tree is used.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(first(root(c), SwipeRefreshLayout.class))).onRefresh();
    }

    /** Turns the share switch on; the service starts as Android starts it. */
    private ServiceController<LiveShareService> share(OfficeCaseActivity c) {
        // Checking the first SwitchCompat on the screen fires its listener. Idling the main looper
        // lets the toast and the service start run.
        first(root(c), SwitchCompat.class).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sharing your location with the reporter.", toast());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LiveShareService.ACTION_START, start.getAction());
        // The service is created from the captured start intent, with flags 0 and start id 1.
        // Later commands use higher start ids.
        return Robolectric.buildService(LiveShareService.class, start).create().startCommand(0, 1);
    }

    /** A fix as the fused location callback hands it to the service (8 s after the last one). */
    private static void fix(ServiceController<LiveShareService> svc, double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(12.6f);
        // Setting lastSentMs to 0 makes the previous send read as long ago, so each fix is posted
        // rather than held back. The fix is handed straight to the service's LocationCallback
        // field.
        ReflectionHelpers.setField(svc.get(), "lastSentMs", 0L);
        LocationCallback cb = ReflectionHelpers.getField(svc.get(), "callback");
        cb.onLocationResult(LocationResult.create(List.of(l)));
    }

    private static String alertTitle() {
        // Returns null when no alert is showing or it has no title view, so until() loops can poll
        // it safely.
        TextView t = alert() == null ? null : alert().findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Depth-first pre-order walk that includes the root itself. Order follows child index, so
     * earlier siblings and their subtrees come first.
     */
    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        List<T> found = all(v, type);
        // Returns null when the tree has no view of that type.
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<EditText> inputs(View root) {
        return all(root, EditText.class);
    }

    private static View find(View root, String text) {
        // Buttons and EditTexts are TextViews, so labelled buttons and filled inputs are found
        // too. The text must match exactly, and the first match in walk order wins.
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    private static View starts(View root, String prefix) {
        // Matches by prefix, for rows whose text continues after a known start, such as a grouped
        // report's line.
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    private static View clickableImage(View root) {
        // Returns the first ImageView that has a click listener. On the missing-person case this
        // is the tappable photo.
        for (ImageView i : all(root, ImageView.class)) if (i.hasOnClickListeners()) return i;
        return null;
    }

    private static View contentDescribed(View v, String description) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // a real description. Returns null when nothing matches.
        for (View x : all(v, View.class)) if (description.contentEquals(String.valueOf(x.getContentDescription()))) return x;
        return null;
    }

    /** Taps the view, or the nearest clickable view holding it. */
}
