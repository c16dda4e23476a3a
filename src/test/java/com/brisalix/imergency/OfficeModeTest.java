/*
 * Tests office mode end to end under Robolectric: linking a phone by scanning an office code, then
 * working the case and SOS lists, the map, history, session checks and leaving. Each test seeds
 * desk data through OfficeDeskApi and links through the scanner with link(). It then drives the
 * home screen by tapping views found by their text or content description, and asserts on the
 * texts, toasts, dialogs and started intents that follow. The backend and app context are fields
 * reset in setUp, so every test starts unlinked. The helpers walk the view tree rather than use
 * resource ids, so most checks depend on exact on-screen wording.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.OfficeDeskApi;

/** Office mode, from linking a phone by its office's QR code to leaving. */
@RunWith(RobolectricTestRunner.class)
public class OfficeModeTest {

    /**
     * Reporter accounts passed to OfficeDeskApi. The trailing notes give each one's barangay and
     * tag, and the SOS test expects the tag Senior to show for the first.
     */
    private static final String MARIA = "maria.santos.balete@gmail.com";   // Poblacion, Senior
    private static final String JOSE = "jose.reyes.balete@gmail.com";      // Looc
    private static final String ANA = "ana.garcia.balete@gmail.com";       // Malabanan, PWD
    /**
     * Office codes as the scanner reads them. The first links a session that handles SOS; the
     * second links a barangay that sees only its own cases.
     */
    private static final String MDRRMO = "IMOFFICE:MDRRMO-7Q4K-29XW";
    private static final String POBLACION = "IMOFFICE:POB-8M2R-40TN";

    /**
     * Reassigned in setUp before every test, together with the application context below.
     */
    private Backend backend;
    private Context app;

    @Before
    public void setUp() {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        // Clearing desk data first keeps cases and SOS rows made by an earlier test off this
        // test's lists.
        OfficeDeskApi.clear(backend);
        // Drops any link left by an earlier test, so tests that assert signedIn is false start
        // from an unlinked phone.
        OfficeSession.signOutLocal(app);
        // What the manifest's MlKitInitProvider does at app start: Robolectric starts no providers.
        MlKitContext.initializeIfNeeded(app);
    }

    @After
    public void tearDown() {
        StandIn.quiet();   // a refresh still on its way lands in this test, not in the next one's start
    }

    // ---- The jobs ----

    @Test
    public void linkingFromLoginScansTheOfficeCodeAndOpensTheHomeWithTheWelcome() {
        // The login button must start the scanner, and the scanner is then built from that exact
        // intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.officeModeSignIn).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(OfficeScanActivity.class.getName(), next.getComponent().getClassName());
        OfficeScanActivity scanner = Robolectric.buildActivity(OfficeScanActivity.class, next).setup().get();

        // This text has the office prefix, so it is not refused on the spot; the refusal comes
        // back as an alert only after the sign-in attempt.
        scan(scanner, "IMOFFICE:NOT-A-CODE");
        StandIn.until(() -> alert() != null);
        assertEquals("This code was not made by an iMERGEncy office. Ask your office for its code.", message(alert()));
        // Dismissing the alert returns the scanner to its looking state, and the phone is still
        // not signed in.
        click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Looking for your office's code…", text(scanner, R.id.os_status));
        assertFalse(OfficeSession.signedIn(app));

        // A valid code links: linkWith waits for the scanner to finish and builds the home from
        // its intent, whose justLinked extra brings up the welcome sheet.
        OfficeHomeActivity home = linkWith(scanner, MDRRMO);
        assertTrue(OfficeSession.isOfficeMode(app));
        assertEquals("Phone 1", OfficeSession.label(app));
        assertTrue(OfficeSession.handlesSos(app));
        // At this point the latest dialog is the welcome sheet opened for a fresh link.
        View welcome = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(welcome, "You're in Balete MDRRMO"));
        assertNotNull(find(welcome, "in 24 hours"));
        assertNotNull(find(home.getWindow().getDecorView(), "Balete MDRRMO · Office mode"));
    }

    @Test
    public void startUpGoesStraightToTheOfficeHomeWhileLinked() {
        // isFirstTime is set to false in app_prefs so the splash takes the returning-user path,
        // where the stored link decides the destination.
        link(MDRRMO);
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("isFirstTime", false).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 2500 ms of main-looper time lets the splash's delayed start run before the next started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OfficeHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void casesAreListedConfirmedDeclinedAndRefreshed() throws Exception {
        // Reports are seeded before linking so the first refresh lists them. Only the fire is
        // urgent, and the tree has no coordinates.
        int flood = OfficeDeskApi.report(backend, MARIA, "Flood", "Poblacion", 14.0172, 121.0972, false);
        int fire = OfficeDeskApi.report(backend, JOSE, "Fire", "Looc", 14.0301, 121.1104, true);
        int tree = OfficeDeskApi.report(backend, ANA, "Fallen tree", "Malabanan", null, null, false);
        OfficeHomeActivity home = link(MDRRMO);
        // Waiting for the fire card waits for the first list answer to land.
        StandIn.until(() -> card(home, fire) != null);
        assertEquals(List.of("#" + fire, "#" + flood, "#" + tree), caseIds(home));   // urgent, priority, oldest

        // Confirming moves the case onto this phone: the Confirm button goes away and the card
        // shows On this phone.
        click(find(card(home, flood), "Confirm"));
        StandIn.until(() -> ("Case #" + flood + " confirmed. It is on your board.").equals(toast()));
        StandIn.until(() -> find(card(home, flood), "Confirm") == null);
        assertNotNull(find(card(home, flood), "On this phone"));

        // Declining opens a sheet for a reason, the office that takes over and a note. Once it is
        // sent, the case drops off the active list.
        click(find(card(home, fire), "Decline…"));
        StandIn.until(() -> find(sheet(), "Leave this case?") != null);
        click(find(sheet(), "No team or vehicle free"));
        click(find(sheet(), "BFP Balete Fire Station"));
        input(sheet()).setText("Both fire trucks are out.");
        click(find(sheet(), "Leave this case"));
        StandIn.until(() -> ("You left case #" + fire + ". The other offices see why.").equals(toast()));
        StandIn.until(() -> card(home, fire) == null);

        // A report made after linking shows only once the periodic refresh runs. 20 s of idle
        // main-looper time lets it fire.
        int road = OfficeDeskApi.report(backend, MARIA, "Road blocked", "Poblacion", 14.02, 121.1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        StandIn.until(() -> card(home, road) != null);
        // This report is picked up by pull-to-refresh instead of by the timer.
        int wire = OfficeDeskApi.report(backend, JOSE, "Live wire down", "Looc", 14.03, 121.11, false);
        SwipeRefreshLayout swipe = first(root(home), SwipeRefreshLayout.class);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandIn.until(() -> card(home, wire) != null);

        // The Responding filter shows its empty text, and the Done filter brings back the declined
        // fire card marked Declined.
        click(find(root(home), "Responding"));
        assertNotNull(find(root(home), "Nothing in progress"));
        click(find(root(home), "Done"));
        StandIn.until(() -> card(home, fire) != null);
        assertNotNull(find(card(home, fire), "Declined"));
    }

    @Test
    public void sosAlertsAreAcknowledgedNavigatedCalledAndResolved() {
        // One SOS seeded before linking shows as a row on the home and as a count of 1 on the SOS
        // nav item.
        OfficeDeskApi.sos(backend, MARIA, 14.0172, 121.0972);
        OfficeHomeActivity home = link(MDRRMO);
        StandIn.until(() -> find(root(home), "SOS · Brgy. Poblacion") != null);
        assertEquals("1", ((TextView) find(navItem(home, "SOS"), "1")).getText().toString());

        // Opening the row switches the header title to SOS and shows the reporter's name, state
        // and tag.
        click(find(root(home), "SOS · Brgy. Poblacion"));
        assertEquals("SOS", title(home));
        assertNotNull(find(root(home), "Maria Santos"));
        assertNotNull(find(root(home), "Waiting"));
        assertNotNull(find(root(home), "Senior"));
        // Navigate starts an intent carrying the same coordinates passed to OfficeDeskApi.sos.
        // Call starts a dial intent, not a direct call.
        click(find(root(home), "Navigate"));
        assertEquals("google.navigation:q=14.0172,121.0972", shadowOf(home).getNextStartedActivity().getDataString());
        click(find(root(home), "Call"));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09171234567", dial.getDataString());

        // An ETA of 15 chosen from the sheet's presets updates the status line and clears the
        // count on the SOS nav item.
        click(find(root(home), "Acknowledge"));
        click(find(sheet(), "15"));
        click(find(sheet(), "Save · Responding"));
        StandIn.until(() -> "SOS acknowledged. The person sees help is 15 min away.".equals(toast()));
        StandIn.until(() -> find(root(home), "Acknowledged · ETA 15 min") != null);
        assertNull(find(navItem(home, "SOS"), "1"));

        // Resolving takes a note. Afterwards Navigate is gone from the resolved SOS.
        click(find(root(home), "Mark resolved"));
        input(sheet()).setText("Maria is safe at the evacuation center.");
        click(find(sheet(), "Resolve"));
        StandIn.until(() -> "SOS marked resolved.".equals(toast()));
        StandIn.until(() -> find(root(home), "Resolved") != null);
        assertNull(find(root(home), "Navigate"));
    }

    @Test
    public void theMapShowsThePinsAndAPinOpensItsCaseOrTheSosTab() throws Exception {
        // The bundled map page must define the show entry point and call Android.open when a pin
        // is tapped, since the native side relies on both.
        try (InputStream page = app.getAssets().open("map/office_map.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("show: function (cfg)") && html.contains("Android.open(it.kind, it.id)"));
        }
        // The flood is urgent and located, the tree has no location, and the SOS adds a second
        // pin.
        int flood = OfficeDeskApi.report(backend, MARIA, "Flood", "Poblacion", 14.0172, 121.0972, true);
        OfficeDeskApi.report(backend, ANA, "Fallen tree", "Malabanan", null, null, false);
        int sos = OfficeDeskApi.sos(backend, JOSE, 14.0301, 121.1104);
        OfficeHomeActivity home = link(MDRRMO);
        StandIn.until(() -> card(home, flood) != null && find(root(home), "SOS · Brgy. Looc") != null);

        click(navItem(home, "Map"));
        WebView map = first(root(home), WebView.class);
        assertEquals("file:///android_asset/map/office_map.html", shadowOf(map).getLastLoadedUrl());
        // Under Robolectric the page does not load, so onPageFinished is called by hand. The home
        // then pushes its pins as an IM.show call through evaluateJavascript.
        shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
        String js = shadowOf(map).getLastEvaluatedJavascript();
        // The JSON must begin with the flood as the first item, and must hold both a case pin with
        // the given color and an SOS pin titled with the reporter's name.
        assertTrue(js, js.startsWith("IM.show({\"items\":[{\"kind\":\"case\",\"id\":" + flood));
        assertTrue(js, js.contains("\"color\":\"#E5372B\"") && js.contains("\"title\":\"SOS · Jose Reyes\""));
        assertFalse(js, js.contains("Fallen tree"));   // no location, no pin

        // The object registered as the Android JavaScript interface is called by reflection, as
        // the page would call it. A case pin opens OfficeCaseActivity with reportId set; an sos
        // pin switches the home to its SOS tab.
        Object android = shadowOf(map).getJavascriptInterface("Android");
        Method open = android.getClass().getMethod("open", String.class, int.class);
        open.invoke(android, "case", flood);
        // Idling runs any work open handed to the main thread before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OfficeCaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(flood, next.getIntExtra("reportId", 0));
        open.invoke(android, "sos", sos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SOS", title(home));
    }

    @Test
    public void historyListsTheClosedDeclinedAndDoneCases() {
        // Four reports are seeded. The web side closes three of them for the office and one stays
        // open, so History must list exactly the closed three.
        int resolved = OfficeDeskApi.report(backend, MARIA, "Flood", "Poblacion", 14.0172, 121.0972, false);
        int declined = OfficeDeskApi.report(backend, JOSE, "Fire", "Looc", 14.0301, 121.1104, false);
        int done = OfficeDeskApi.report(backend, ANA, "Fallen tree", "Malabanan", 14.01, 121.09, false);
        int open = OfficeDeskApi.report(backend, MARIA, "Road blocked", "Poblacion", 14.02, 121.1, false);
        OfficeDeskApi.web(backend, resolved, "mdrrmo", "Resolved");
        OfficeDeskApi.web(backend, declined, "mdrrmo", "Declined");
        OfficeDeskApi.web(backend, done, "mdrrmo", "Done");
        OfficeHomeActivity home = link(MDRRMO);
        // Waiting for the open case makes sure the first refresh landed before the tab switch.
        StandIn.until(() -> card(home, open) != null);

        click(navItem(home, "History"));
        assertEquals("History", title(home));
        StandIn.until(() -> card(home, resolved) != null);
        // With this data, History lists the newest report first: done, then declined, then
        // resolved.
        assertEquals(List.of("#" + done, "#" + declined, "#" + resolved), caseIds(home));
        assertNotNull(find(card(home, resolved), "Resolved"));
        assertNotNull(find(card(home, declined), "Declined"));
        assertNotNull(find(card(home, done), "Our part done"));
        // History cards carry no Confirm action.
        assertNull(find(card(home, done), "Confirm"));
    }

    @Test
    public void theSessionCheckShowsATakeOverAndAnUnlinkSignsThePhoneOut() {
        // The case is confirmed first so that this phone holds it, which is what a takeover by
        // another phone interrupts.
        int flood = OfficeDeskApi.report(backend, MARIA, "Flood", "Poblacion", 14.0172, 121.0972, false);
        OfficeHomeActivity home = link(MDRRMO);
        StandIn.until(() -> card(home, flood) != null);
        click(find(card(home, flood), "Confirm"));
        StandIn.until(() -> find(card(home, flood), "On this phone") != null);

        // The takeover is noticed at the next session check, brought on by 20 s of idle time. It
        // is reported in an alert that names the other phone and the case.
        OfficeDeskApi.takeOver(backend, flood, "Phone 2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        StandIn.until(() -> alert() != null && "Case taken over".equals(alertTitle()));
        assertEquals("Phone 2 took over case #" + flood + " (Flood).", message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Unlinking every phone makes the next check sign this one out. The home finishes, the
        // session is cleared, and a scanner opens showing the office's reason.
        OfficeDeskApi.unlinkAll(backend, "Your office unlinked this phone.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        StandIn.until(home::isFinishing);
        assertFalse(OfficeSession.signedIn(app));
        OfficeScanActivity scanner = rescanner(home);
        assertEquals("Office mode signed out", alertTitle());
        assertEquals("Your office unlinked this phone.", message(alert()));
        // The reopened scanner stays open so the phone can be linked again.
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void leavingOfficeModeSignsOutAndGoesBackToTheStart() {
        OfficeHomeActivity home = link(MDRRMO);
        // The account button is found by content description. Its sheet's first line begins with
        // the phone's label and a dot; the rest of that line is not checked.
        click(contentDescribed(root(home), "Office mode account"));
        assertNotNull(starts(sheet(), "Phone 1 · "));
        click(find(sheet(), "Leave Office mode"));
        assertEquals("Leave Office mode?", alertTitle());
        // Confirming sends the app to the splash with CLEAR_TASK, so no office screen stays
        // behind. It also wipes the session, the CSRF token and the stored cookies.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(OfficeSession.signedIn(app));
        assertEquals("", OfficeSession.csrf(app));
        assertEquals(0, app.getSharedPreferences("office_cookie_prefs", Context.MODE_PRIVATE).getAll().size());
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void anExpiredCodeIsRefusedAndAnotherQrCodeIsNotSent() {
        // Built with no intent, the scanner opens in plain scanning mode with no reason dialog.
        OfficeScanActivity scanner = Robolectric.buildActivity(OfficeScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // hints come 2.5 s apart
        // Text without the office prefix is refused on the spot: only the status line changes, and
        // no dialog opens.
        scan(scanner, "https://example.org/menu");
        assertEquals("That is not an iMERGEncy office code", text(scanner, R.id.os_status));
        assertNull(ShadowDialog.getLatestDialog());
        // A well-formed code that the desk holds as expired is refused after the sign-in attempt
        // with a titled alert, and the status line changes as well.
        scan(scanner, "IMOFFICE:MDRRMO-3HD8-51PL");
        StandIn.until(() -> alert() != null);
        assertEquals("Could not sign in", alertTitle());
        assertEquals("This code has expired. Ask your office to make a new one.", message(alert()));
        assertEquals("Code not accepted", text(scanner, R.id.os_status));
        assertFalse(OfficeSession.signedIn(app));
    }

    @Test
    public void aLeadOfficeMustSayWhyAndWhoLeadsBeforeDeclining() {
        // For this case the decline sheet says the office leads it. Two checks then run in order:
        // a reason of at least 5 characters, then a choice of who leads.
        int fire = OfficeDeskApi.report(backend, JOSE, "Fire", "Looc", 14.0301, 121.1104, false);
        OfficeHomeActivity home = link(MDRRMO);
        StandIn.until(() -> card(home, fire) != null);
        click(find(card(home, fire), "Decline…"));
        StandIn.until(() -> find(sheet(), "Your office leads this case. Who takes the lead?") != null);
        // Busy has 4 characters, so it fails the length check before the lead check is reached.
        input(sheet()).setText("Busy");
        click(find(sheet(), "Leave this case"));
        assertEquals("Give a reason of at least 5 characters.", toast());
        // A long enough reason passes, and the missing lead choice becomes the next refusal. The
        // sheet stays showing through both.
        input(sheet()).setText("All teams are out.");
        click(find(sheet(), "Leave this case"));
        assertEquals("Choose who takes the lead.", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBarangayChecksItsCasesOnTheirPageAndFinishesOnlyItsPartOfAnSos() {
        // A barangay office gets only the reports from its own barangay, with Check where the
        // municipal office has Confirm.
        int flood = OfficeDeskApi.report(backend, MARIA, "Flood", "Poblacion", 14.0172, 121.0972, false);
        OfficeDeskApi.report(backend, JOSE, "Fire", "Looc", 14.0301, 121.1104, false);
        OfficeDeskApi.sos(backend, MARIA, 14.0172, 121.0972);
        OfficeHomeActivity home = link(POBLACION);
        StandIn.until(() -> card(home, flood) != null && find(root(home), "SOS · Brgy. Poblacion") != null);
        assertEquals(List.of("#" + flood), caseIds(home));   // its own barangay only
        assertNotNull(find(card(home, flood), "Check"));
        assertNull(find(card(home, flood), "Confirm"));

        click(navItem(home, "SOS"));
        click(find(root(home), "Acknowledge"));
        // 240 is typed in rather than picked from a preset, to test the upper bound on the ETA.
        input(sheet()).setText("240");
        click(find(sheet(), "Save · Responding"));
        StandIn.until(() -> find(root(home), "Acknowledged · ETA 180 min") != null);   // sent at most 180
        // The barangay has no Mark resolved button; it can only finish its own part, and that
        // button then disappears.
        assertNull(find(root(home), "Mark resolved"));
        click(find(root(home), "Our part is done"));
        input(sheet()).setText("Tanods brought her to the barangay hall.");
        click(find(sheet(), "Our part is done"));
        StandIn.until(() -> "Your part is done. MDRRMO is told.".equals(toast()));
        StandIn.until(() -> find(root(home), "Barangay part done") != null);
        assertNull(find(root(home), "Our part is done"));
    }

    @Test
    public void anOfficeWithoutSosHasNoSosTab() {
        // This code links a session without SOS handling. The list reaches its empty text, and the
        // nav bar has Map but no SOS item.
        OfficeHomeActivity home = link("IMOFFICE:BFP-5V7C-13JE");
        StandIn.until(() -> find(root(home), "All caught up") != null);
        assertNull(navItem(home, "SOS"));
        assertNotNull(navItem(home, "Map"));
    }

    @Test
    public void aLinkPastItsStoredExpirySignsThePhoneOutAtTheNextTick() {
        OfficeHomeActivity home = link(MDRRMO);
        // expires_at_ms set to 1 lies far in the past, so the next tick, within 20 s of idle time,
        // finishes the home and opens the scanner with a sign-out message.
        app.getSharedPreferences("office_mode_prefs", 0).edit().putLong("expires_at_ms", 1).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(home.isFinishing());
        rescanner(home);
        assertEquals("Office mode is signed out. Scan your office's code to sign in again.", message(alert()));
    }

    // ---- Helpers ----

    /** A QR code as ML Kit hands it to the scanner, carrying this text. */
    private static Barcode qr(String raw) {
        // ML Kit's Barcode wraps a BarcodeSource. A dynamic proxy implements it: getRawValue
        // returns the text, int-returning methods return FORMAT_QR_CODE, and every other method
        // returns null.
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (p, m, a) -> m.getName().equals("getRawValue") ? raw
                        : m.getReturnType() == int.class ? Barcode.FORMAT_QR_CODE : null));
    }

    /** What the camera's analyzer does with a frame's result: hands the codes to the scanner. */
    private static void scan(OfficeScanActivity scanner, String raw) {
        // onCodes is private, so it is reached by reflection. A reflective failure is rethrown as
        // an AssertionError, which fails the test without a checked exception.
        try {
            Method onCodes = OfficeScanActivity.class.getDeclaredMethod("onCodes", List.class);
            onCodes.setAccessible(true);
            // A one-item list, as from a frame with a single QR code in view.
            onCodes.invoke(scanner, List.of(qr(raw)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Links a fresh scanner with the code and returns the home with its welcome sheet dismissed,
     * so later sheet() and alert() calls see the test's own dialogs.
     */
    private OfficeHomeActivity link(String code) {
        OfficeHomeActivity home = linkWith(Robolectric.buildActivity(OfficeScanActivity.class).setup().get(), code);
        ShadowDialog.getLatestDialog().dismiss();   // the welcome sheet
        StandIn.quiet();   // the first refresh has answered: its me.php stores nothing over what the test sets
        return home;
    }

    /**
     * Scans the code and waits for the scanner to finish. It checks that the scanner started the
     * home with justLinked true, then builds the home from that same intent.
     */
    private static OfficeHomeActivity linkWith(OfficeScanActivity scanner, String code) {
        scan(scanner, code);
        StandIn.until(scanner::isFinishing);
        Intent home = shadowOf(scanner).getNextStartedActivity();
        assertEquals(OfficeHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("justLinked", false));
        return Robolectric.buildActivity(OfficeHomeActivity.class, home).setup().get();
    }

    /** The scanner that a sign-out opened, with its reason dialog. */
    private static OfficeScanActivity rescanner(Activity from) {
        // Reads the last intent the closing screen started, which must target the scanner. Setting
        // up the scanner then shows the reason dialog that tests read through alert().
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(OfficeScanActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OfficeScanActivity.class, next).setup().get();
    }

    /**
     * The decor view covers the whole window, so searches reach the header and the bottom
     * navigation as well as the content.
     */
    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Views of whichever dialog opened last. Callers rely on the sheet they want being that latest
     * dialog.
     */
    static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Null unless the latest dialog is an AppCompat AlertDialog that is still showing. Because of
     * this, waiting on alert() != null ignores an alert that was already dismissed.
     */
    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * The title is read from AppCompat's title view. Callers call this only while an alert is
     * showing.
     */
    private static String alertTitle() {
        TextView t = alert().findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /**
     * The body text sits in the platform message view of the dialog.
     */
    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The latest toast's text stays until another toast shows, so tests compare exact strings to
     * tell the toast they expect from an older one.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The id must name a TextView in the activity's layout, or the cast fails.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String title(OfficeHomeActivity home) {
        // The header's big title is the only 25 sp text.
        for (TextView t : texts(root(home))) if (t.getTextSize() == 25 * t.getResources().getDisplayMetrics().scaledDensity) return t.getText().toString();
        // Null when no text has that size, for example when the header shows no title.
        return null;
    }

    /**
     * Depth first in child order, with each view before its children, so the list follows layout
     * order.
     */
    private static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The first text view (in layout order) showing exactly this text, or null. */
    private static View find(View root, String text) {
        // A null root, as when card() finds no card, yields null instead of a crash, so calls like
        // find(card(home, id), "Confirm") can be chained.
        for (TextView t : root == null ? List.<TextView>of() : texts(root)) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    /**
     * Like find, but matches a prefix, for texts whose ending varies.
     */
    private static View starts(View root, String prefix) {
        for (TextView t : texts(root)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null if
     * there is none.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Depth first: returns the first view whose content description equals the given text exactly,
     * or null.
     */
    private static View contentDescribed(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = contentDescribed(((ViewGroup) v).getChildAt(i), description);
                if (c != null) return c;
            }
        }
        return null;
    }

    /**
     * Bottom navigation items are told apart by a content description equal to their label. Null
     * when the item is absent, as for SOS in an office without SOS.
     */
    private static View navItem(OfficeHomeActivity home, String label) {
        return contentDescribed(root(home), label);
    }

    /** Taps the view, or the nearest clickable view holding it. */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling the main looper runs whatever the click posted, so the screen is up to date when
        // click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first EditText under the root. The decline, acknowledge and resolve sheets each have one
     * input.
     */
    static EditText input(View root) {
        return first(root, EditText.class);
    }

    /** The card of case #id on the list shown, or null. */
    private static View card(OfficeHomeActivity home, int id) {
        // If several texts read #id, the last one found wins. The card is its nearest ancestor
        // with a click listener.
        View number = null;
        for (TextView t : texts(root(home))) if (t.getText().toString().equals("#" + id)) number = t;
        // Null when the case is not on the list shown, and find() passes that null through.
        if (number == null) return null;
        while (!number.hasOnClickListeners()) number = (View) number.getParent();
        return number;
    }

    /**
     * Collects each text made of # and digits only, in layout order: #12 is kept, while Case #12
     * confirmed is not.
     */
    private static List<String> caseIds(OfficeHomeActivity home) {
        List<String> ids = new ArrayList<>();
        for (TextView t : texts(root(home))) if (t.getText().toString().matches("#\\d+")) ids.add(t.getText().toString());
        return ids;
    }
}
