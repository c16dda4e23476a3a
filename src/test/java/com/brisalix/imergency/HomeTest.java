/*
 * Drives Home (MainActivity) after sign-in, seeding the backend through HomeApi and checking what
 * Home shows and which activity, dialog or popup each touch opens. setUp grants the runtime
 * permissions and marks the privacy notice as recently accepted. It also lets earlier replies land
 * and resets Home's static caches and the incoming-call poll, so every test opens Home cold.
 * Helpers build touches (touch, tap, press, drag), advance the looper clock (idle, settle) or the
 * wall clock (pass), find views by their shown text (text, row), and feed a precise GPS fix
 * (gpsOn, fix). sosReady chains a new SOS day, a phone marked unable to take online calls, GPS and
 * a fix around open.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisalix.imergency.network.ApiClient;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.HomeApi;

/** Home (MainActivity) after sign-in, against the stand-in, one test per job, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String MARIA = "maria.santos.balete@gmail.com";
    /**
     * The fix() position. The where-am-I test expects it shown as 13.796000, 121.093000 and
     * resolved to Poblacion; one draft also stores it.
     */
    private static final double POBLACION_LAT = 13.7960, POBLACION_LNG = 121.0930;

    private Backend backend;
    private Application app;
    /**
     * Set by open() and kept, so tests can pause and resume that same Home or hand it a new
     * intent.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so Home finds these permissions already held instead of asking for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Accepted at sign-in, so the monthly privacy notice is not due.
        app.getSharedPreferences("privacy_note", 0).edit()
                .putLong("at_resident", System.currentTimeMillis()).commit();
        // Home's caches are static: each test starts from a cold start, once the last test's
        // replies have landed.
        StandIn.quiet();
        ReportTest.resetHome();
        // The call poll is static like the caches; stopping it keeps a poll started by an earlier
        // test's Home from running into this one.
        IncomingCallPoller.stop();
    }

    // ---- Helpers ----

    /** Signs in through login.php, then opens Home with this intent, as sign-in does. */
    private MainActivity open(String email, String password, Intent intent) throws Exception {
        // A null email skips sign-in; reportsThatFailToLoadOfferARetry uses this to open Home with
        // no session.
        if (email != null) StandIn.signIn(email, password);
        // setup() runs the activity through create, start and resume and makes it visible, so
        // Home's loads begin before open returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Home with a GPS fix and a new day's SOS limit, ready for the SOS hold. */
    private MainActivity sosReady(String email, String password) throws Exception {
        HomeApi.newDay(backend);
        // A phone not known to take online calls: the app must stay open for the office's call.
        app.getSharedPreferences("fcm_token_helper_prefs", 0).edit()
                .putBoolean("sos_call_capability_result", false).commit();
        // GPS is enabled before Home opens, and the fix is sent only after open, the same order
        // the where-am-I test uses.
        gpsOn();
        MainActivity a = open(email, password, new Intent(app, MainActivity.class));
        fix();
        return a;
    }

    private MainActivity home() throws Exception {
        return open(MARIA, "Santos2024", new Intent(app, MainActivity.class));
    }

    /**
     * A GET through the app's own ApiClient, sent with the signed-in session; it returns the reply
     * body. Tests use it to check server-side state after a touch, such as notifications, unread
     * counts or a pending notice.
     */
    private JSONObject get(String path) {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        ApiClient.getInstance(app).get(path, r);
        return r.await().body;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward and runs whatever falls due.
        // System.currentTimeMillis is not moved, which is why pass exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets replies that are on their way arrive (there is nothing to wait for on screen). */
    private static void settle() throws InterruptedException {
        // Thirty rounds of draining the looper with 10 ms real sleeps, about 300 ms of wall time.
        // Replies coming back on other threads get posted and run within that window.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0 and meta state is 0. The event is recycled after
        // dispatch, since obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void touch(View v, int action) {
        // (10, 10) lies inside any view at least 11 px wide and tall, so the event lands on the
        // view.
        touch(v, action, 10, 10);
    }

    /** A finger put down on the view and moved by dx, dy in ten steps, then lifted. */
    private static void drag(View v, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN);
        // With dx = 200 and dy = 0, the moves go to x = 30, 50 and so on up to 210, and the lift
        // is at (210, 10). Moving in steps gives the view a gesture rather than a single jump.
        for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, 10 + dx * i / 10, 10 + dy * i / 10);
        touch(v, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    /** Lets this much time pass by the wall clock, which the SOS hold reads, running the looper. */
    private static void pass(long ms) throws InterruptedException {
        // Each round runs 16 ms of looper time and sleeps 16 ms of real time, about one frame.
        // Both clocks therefore move together; pass(3100) runs at most about 194 rounds.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(16);
            Thread.sleep(16);
        }
    }

    private static void press(View v, long ms) throws InterruptedException {
        // Only the finger-down is sent; the caller lifts with ACTION_UP when a test needs the hold
        // to end.
        touch(v, MotionEvent.ACTION_DOWN);
        pass(ms);
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    /** The TextView under root showing exactly this text, or null. */
    private static TextView text(View root, String s) {
        // Depth first in child order; the first view whose text equals s exactly wins.
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = text(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** The child of list that shows this text, or null. */
    private static View row(ViewGroup list, String s) {
        // Returns the direct child of list that holds the text at any depth, so the match is the
        // whole card or row.
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i), s) != null) return list.getChildAt(i);
        return null;
    }

    private static String shown(View root, int id) {
        // Throws ClassCastException if id is not a TextView, and NullPointerException if it is
        // absent under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start, and null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A fresh, precise fix in Poblacion from the GPS provider. */
    private void fix() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(POBLACION_LAT);
        l.setLongitude(POBLACION_LNG);
        // The 12 m accuracy is what the where-am-I popup shows as ±12 m.
        l.setAccuracy(12f);
        l.setTime(System.currentTimeMillis());
        // Wall time and elapsed-realtime are both set to now, so the fix has no age; the popup
        // shows this as "Updated just now".
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Runs the location callbacks that simulateLocation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gpsOn() {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Dialog dialogTitled(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and only while it is showing and has
        // tvSosResultTitle. Any other dialog, or another title, gives null, so the result can be
        // polled until a given dialog appears.
        TextView t = d != null && d.isShowing() ? d.findViewById(R.id.tvSosResultTitle) : null;
        return t != null && title.equals(t.getText().toString()) ? d : null;
    }

    // ---- One test per job ----

    @Test
    public void reportsShowByStatusWithUpdatedDotsAndACardOpensItsDetail() throws Exception {
        int flood = HomeApi.report(backend, MARIA, "FLOOD", "Water is rising on our street.");
        int fire = HomeApi.report(backend, MARIA, "FIRE", "Smoke from the market.");
        // The fire report is moved to InProgress while the flood report keeps its first status, so
        // the two land under different filters.
        HomeApi.setStatus(backend, fire, "InProgress");
        MainActivity a = home();
        LinearLayout list = a.findViewById(R.id.container_recent_reports);
        StandIn.until(() -> row(list, "Water is rising on our street.") != null);
        // The flood report shows first under the filter Home opens with.
        assertEquals("Flood", shown(list.getChildAt(0), R.id.tv_report_title));
        assertEquals("Submitted", shown(list.getChildAt(0), R.id.tv_report_status));

        // Under the Active filter the fire report comes first, with the backend's InProgress shown
        // as "In progress".
        a.findViewById(R.id.tv_filter_active).performClick();
        assertEquals("Fire", shown(list.getChildAt(0), R.id.tv_report_title));
        assertEquals("In progress", shown(list.getChildAt(0), R.id.tv_report_status));

        // Under review stays in Pending: its last change still dots the Pending pill.
        Thread.sleep(1000);   // a later second than the report was sent in
        HomeApi.setStatus(backend, flood, "UnderReview");
        // Pausing and resuming is what makes Home load again and notice the change.
        controller.pause().resume();
        TextView pending = a.findViewById(R.id.tv_filter_pending);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the pill's "updated"
        // dot sits; null means no dot.
        StandIn.until(() -> pending.getCompoundDrawables()[2] != null);

        // The office resolves the flood report: the Resolved pill gets its "updated" dot.
        HomeApi.setStatus(backend, flood, "Resolved");
        controller.pause().resume();
        TextView resolved = a.findViewById(R.id.tv_filter_resolved);
        StandIn.until(() -> resolved.getCompoundDrawables()[2] != null);
        assertEquals("Resolved, updated", resolved.getContentDescription().toString());
        resolved.performClick();
        // Opening the filter clears its dot.
        assertNull(resolved.getCompoundDrawables()[2]);
        View card = row(list, "Water is rising on our street.");
        assertEquals("Resolved", shown(card, R.id.tv_report_status));

        card.performClick();
        Intent detail = started();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default 0 would fail the check if the extra were missing.
        assertEquals(flood, detail.getIntExtra("report_id", 0));
    }

    @Test
    public void aHotlineChipOpensItsNumbersToCopyAndDial() throws Exception {
        MainActivity a = home();
        LinearLayout chips = a.findViewById(R.id.container_hotlines);
        StandIn.until(() -> row(chips, "Balete MDRRMO") != null);
        View chip = row(chips, "Balete MDRRMO");
        // The chip names its first number and counts the rest: two numbers give "+1 more".
        assertEquals("+1 more", shown(chip, R.id.tv_hotline_more));

        chip.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals("Disaster Response · 2 numbers",
                ((TextView) sheet.findViewById(R.id.tvHotlineDialogCategory)).getText().toString());
        ViewGroup numbers = sheet.findViewById(R.id.containerHotlineDialogNumbers);
        // Copying the first number puts it on the clipboard and shows the confirming toast.
        numbers.getChildAt(0).findViewById(R.id.btn_hotline_copy).performClick();
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        assertEquals("0917 000 0101", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Number copied", ShadowToast.getTextOfLatestToast());

        // Tapping a number row closes the sheet and starts a dial intent for that row's number; it
        // is read from the tel data's scheme-specific part.
        numbers.getChildAt(1).performClick();
        assertFalse(sheet.isShowing());
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("0998 000 0102", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void announcementAndTipPreviewsOpenTheirScreens() throws Exception {
        MainActivity a = home();
        LinearLayout anns = a.findViewById(R.id.container_announcements);
        LinearLayout tips = a.findViewById(R.id.container_tips);
        // Waits for both sections together, since they load separately.
        StandIn.until(() -> anns.findViewById(R.id.tv_announcement_title) != null
                && row(tips, "Before and during a flood") != null);

        View card = anns.getChildAt(0);
        String title = shown(card, R.id.tv_announcement_title);
        card.performClick();
        Intent detail = started();
        assertEquals(AnnouncementDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The announcement travels as a JSON string extra, so its title is read back by parsing
        // it.
        assertEquals(title, new JSONObject(detail.getStringExtra("announcement_json")).getString("title"));

        View tip = row(tips, "Before and during a flood");
        assertEquals("4 steps", shown(tip, R.id.tv_tip_home_steps));
        tip.performClick();
        Intent tipsScreen = started();
        assertEquals(TipsActivity.class.getName(), tipsScreen.getComponent().getClassName());
        // -1 is the missing-extra default, which can never equal the expected tip id 1.
        assertEquals(1, tipsScreen.getIntExtra("tipId", -1));
    }

    @Test
    public void badgesFollowTheUnreadCountsAndDingWhenOneRises() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source is given a 60 s duration so players can prepare under Robolectric.
        // The create listener records each player built, and the test counts them to count dings.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity a = home();
        SharedPreferences counts = app.getSharedPreferences("imergency_notif_state", 0);
        StandIn.until(() -> counts.contains("last_unread_count") && counts.contains("last_chat_unread_count"));
        StandIn.quiet();   // polls that the clock ran meanwhile have answered
        // The counts are read only after the first poll has stored them; they are the baseline the
        // later rises are measured against.
        int bell = counts.getInt("last_unread_count", 0), chat = counts.getInt("last_chat_unread_count", 0);
        assertTrue(players.isEmpty());   // the first poll only sets the baseline

        // One new notification and one office chat reply should raise each count by exactly one.
        HomeApi.notify(backend, MARIA, "SystemMessage", "Water is back", "Water service is back on.", 0);
        backend.officeReply(MARIA, "MDRRMO", "MDRRMO desk", "We received your message.", null);
        StandIn.quiet();   // a poll answered before the changes must not land after the next one
        // Moves the looper clock 5 s so that polls scheduled on it run.
        idle(5000);
        StandIn.until(() -> counts.getInt("last_unread_count", 0) == bell + 1
                && counts.getInt("last_chat_unread_count", 0) == chat + 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_bell_badge).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_chat_badge).getVisibility());
        // A single player after both counts rose: one ding plays, not one per badge.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void notificationsPopupOpensMarksClearsAndOffersACallBack() throws Exception {
        int report = HomeApi.report(backend, MARIA, "FLOOD", "Flooded road near the school.");
        HomeApi.setStatus(backend, report, "InProgress");
        int missed = HomeApi.notify(backend, MARIA, "MissedCall", "Missed call from MDRRMO",
                "MDRRMO tried to call you about your SOS.", 0);
        HomeApi.notify(backend, MARIA, "SystemMessage", "Road closed", "The bridge road is closed tonight.", 0);
        MainActivity a = home();
        View bell = a.findViewById(R.id.ic_bell);
        bell.performClick();
        // The bell opens a PopupWindow rather than a dialog, so the popup's content view is taken
        // from the shadow application.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        LinearLayout list = popup.findViewById(R.id.container_notif_popup);
        StandIn.until(() -> row(list, "Road closed") != null);

        // A sideways swipe clears one, here and on the server.
        View road = row(list, "Road closed");
        // A 200 px sideways drag. The 500 ms idle that follows lets the removal finish before the
        // row is looked up again.
        drag(road, 200, 0);
        idle(500);
        assertNull(row(list, "Road closed"));
        // The notification must also be gone from the server, not only from the popup.
        StandIn.until(() -> !get("notifications.php").toString().contains("Road closed"));

        // Mark all as read.
        View dot = row(list, "Missed call from MDRRMO").findViewById(R.id.view_notif_unread_dot);
        // The dot is checked visible before the clear, so its later GONE state is caused by the
        // clear.
        assertEquals(View.VISIBLE, dot.getVisibility());
        popup.findViewById(R.id.tv_notif_popup_clear_all).performClick();
        StandIn.until(() -> {
            idle(50);   // the dots fade out
            return dot.getVisibility() == View.GONE;
        });
        // -1 is the missing-field default, so the check fails if the reply has no unread field.
        assertEquals(0, get("notifications_unread.php").optInt("unread", -1));

        // A tap opens what it is about: the report.
        tap(row(list, "Report #" + report + " updated"));
        Intent detail = started();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(report, detail.getIntExtra("report_id", 0));

        // The missed call offers a call back (CallBackActivity).
        idle(500);
        // A second tap on the bell builds a new popup, so its content is fetched again rather than
        // reusing list.
        bell.performClick();
        View again = shadowOf(app).getLatestPopupWindow().getContentView();
        View call = row(again.findViewById(R.id.container_notif_popup), "Missed call from MDRRMO");
        call.findViewById(R.id.tv_notif_callback).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog reuses the SOS result layout, with its OK button labelled "Call
        // back".
        assertEquals("Call back", ((TextView) confirm.findViewById(R.id.btnSosResultOk)).getText().toString());
        confirm.findViewById(R.id.btnSosResultOk).performClick();
        Intent callBack = started();
        assertEquals(CallBackActivity.class.getName(), callBack.getComponent().getClassName());
        // The call back screen gets the missed-call notification's id, which HomeApi.notify
        // returned when it was seeded.
        assertEquals(missed, callBack.getIntExtra("notificationId", 0));
    }

    @Test
    public void aPendingSystemNoticeIsShownUntilAcknowledged() throws Exception {
        HomeApi.systemNotice(backend, MARIA, "Scheduled maintenance", "The app is offline on Sunday night.");
        home();
        StandIn.until(() -> dialogTitled("Scheduled maintenance") != null);
        Dialog notice = dialogTitled("Scheduled maintenance");
        ((TextView) notice.findViewById(R.id.btnSosResultOk)).performClick();
        // The server must no longer list the notice once it is acknowledged.
        StandIn.until(() -> get("system_notice_pending.php").isNull("notice"));

        // The shown-dialog count taken here must not grow after a pause, a resume and settle; that
        // proves the acknowledged notice is not shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aSuspendedAccountSeesItsBannerTheTestStripAndALockedSosCard() throws Exception {
        // Test mode is backend state that outlives this test, so the finally block turns it off
        // even when an assertion fails.
        HomeApi.testMode(backend, true, "SOS goes to the test desk");
        try {
            MainActivity a = open("ana.garcia.balete@gmail.com", "Garcia2024", new Intent(app, MainActivity.class));
            TextView banner = a.findViewById(R.id.tvAccountStatusBanner);
            StandIn.until(() -> a.findViewById(R.id.accountStatusBanner).getVisibility() == View.VISIBLE);
            assertEquals("Your account is on hold. Contact Barangay Malabanan.", banner.getText().toString());
            assertNotNull(text(a.findViewById(R.id.app_bar),
                    "Test mode is on. Reports and SOS are marked TEST: SOS goes to the test desk."));
            assertEquals(View.VISIBLE, a.findViewById(R.id.ivEmergencyLocked).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.alarm).getVisibility());
            assertEquals("Emergency SOS unavailable", shown(a.findViewById(R.id.card_urgent), R.id.tvEmergencyTitle));

            // A bare finger-down on the locked card is enough to bring up the suspended dialog; no
            // hold is needed.
            touch(a.findViewById(R.id.card_urgent), MotionEvent.ACTION_DOWN);
            assertNotNull(dialogTitled("Account suspended"));
        } finally {
            HomeApi.testMode(backend, false);
        }
    }

    @Test
    public void whereAmIShowsTheBarangayOfTheFix() throws Exception {
        gpsOn();
        MainActivity a = home();
        fix();
        a.findViewById(R.id.ic_location).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // The coordinates are printed with six decimals as soon as the popup opens. The address
        // arrives later, so it is waited for.
        assertEquals("13.796000, 121.093000", shown(popup, R.id.tv_location_popup_coords));
        StandIn.until(() -> shown(popup, R.id.tv_location_popup_address).equals("Poblacion, Balete, Batangas"));
        assertEquals("±12 m · Updated just now", shown(popup, R.id.tv_location_popup_updated));
    }

    @Test
    public void theDraftsCardCountsUnfinishedReportsAndOpensTheReportScreen() throws Exception {
        // This draft has a location and is then set to READY. The second draft has no location, no
        // accuracy and a time of 0, and it counts as still analyzing.
        JSONObject ready = ReportDraftStore.create(app, null, POBLACION_LAT, POBLACION_LNG, 12f,
                System.currentTimeMillis(), false, "Fallen tree on the road");
        ReportDraftStore.update(app, ready.getString("id"), "state", ReportDraftStore.READY);
        ReportDraftStore.create(app, null, null, null, null, 0, false, "Flooded street");
        MainActivity a = home();
        View card = a.findViewById(R.id.home_drafts_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Both drafts count as unfinished, and the subtitle splits them 1 ready to send and 1
        // still analyzing.
        assertEquals("2 unfinished reports", shown(card, R.id.home_drafts_title));
        assertEquals("1 ready to send · 1 still analyzing", shown(card, R.id.home_drafts_sub));

        card.performClick();
        assertEquals(ReportActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void theFirstRunTourEndsInWelcomeAndReplaysFromSettings() throws Exception {
        MainActivity a = open(MARIA, "Santos2024",
                new Intent(app, MainActivity.class).putExtra("show_coachmarks", true));
        assertFalse(a.getIntent().hasExtra("show_coachmarks"));   // a recreated Home doesn't tour again
        // The overlay appears after Home is set up, so the test waits for it and then idles 300 ms
        // before reading its text.
        StandIn.until(() -> tour(a) != null);
        idle(300);
        CoachMarkOverlay tour = tour(a);
        assertNotNull(text(tour, "SOS: hold for 3 seconds"));
        // steps starts at 1 for the card already on screen and grows with each Next click; the
        // loop ends on the step with no Next button.
        int steps = 1;
        while (text(tour, "Next") != null) {
            text(tour, "Next").performClick();
            steps++;
        }
        assertEquals(7, steps);   // SOS card, hotlines, reports, report, chat, news, bell
        text(tour, "Got it").performClick();
        // "Got it" on the last step removes the overlay and starts WelcomeActivity.
        assertNull(tour(a));
        Intent welcome = started();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        w.findViewById(R.id.btn_welcome_continue).performClick();
        // Continue on Welcome finishes that screen, which returns the user to Home.
        assertTrue(w.isFinishing());

        // Profile -> Settings -> "Replay tour" brings Home forward with replay_tour; a replay just ends.
        a.findViewById(R.id.ic_profile).performClick();
        // The profile icon's intent is taken from started() and opens Settings directly.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started()).setup().get();
        settings.findViewById(R.id.btn_replay_tour).performClick();
        // The replay intent from Settings goes to the existing Home through newIntent. The 800 ms
        // idle lets the overlay come up again.
        controller.newIntent(started());
        idle(800);
        text(tour(a), "Skip").performClick();
        assertNull(tour(a));
        // Skipping a replay starts nothing, so no second Welcome is queued.
        assertNull(started());
    }

    private static CoachMarkOverlay tour(MainActivity a) {
        // The overlay is looked for among the decor view's direct children only; the first one
        // found is returned.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof CoachMarkOverlay) return (CoachMarkOverlay) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void pullToRefreshReloadsTheSections() throws Exception {
        MainActivity a = home();
        LinearLayout list = a.findViewById(R.id.container_recent_reports);
        // The first load is waited out, so the report added next can only appear through the
        // refresh.
        StandIn.until(() -> a.findViewById(R.id.progress_recent_reports).getVisibility() == View.GONE);
        HomeApi.report(backend, MARIA, "LANDSLIDE", "Rocks fell on the road to Looc.");

        SwipeRefreshLayout srl = a.findViewById(R.id.swipe_refresh_home);
        // A 390 px downward drag in ten steps; the assertion that follows proves it set the layout
        // refreshing.
        drag(srl, 0, 390);
        assertTrue(srl.isRefreshing());
        // The spinner's settle animation ends on a drawn frame, which this host doesn't draw; at its
        // end the layout calls its listener, as here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Reads SwipeRefreshLayout's private mListener by reflection; this stops working if the
        // library renames that field.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        StandIn.until(() -> row(list, "Rocks fell on the road to Looc.") != null);
        // After the reload, 1000 ms of looper time lets Home turn the spinner off.
        idle(1000);
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void holdingTheSosCardThreeSecondsSendsAnSosAndKeepsTheAppOpenForACall() throws Exception {
        MainActivity a = sosReady(MARIA, "Santos2024");
        View card = a.findViewById(R.id.card_urgent);
        // 3100 ms is just over the three-second hold. The finger-up comes only after it, so the
        // hold is complete when the finger lifts.
        press(card, 3100);
        touch(card, MotionEvent.ACTION_UP);
        StandIn.until(() -> dialogTitled("SOS sent") != null);
        assertTrue(((TextView) dialogTitled("SOS sent").findViewById(R.id.tvSosResultMessage)).getText().toString()
                .startsWith("Your SOS was sent to Poblacion."));
        assertEquals(View.VISIBLE, a.findViewById(R.id.banner_stay_open).getVisibility());
        // The sent SOS leaves its id with IncomingCallPoller; the reopened Home below is expected
        // to restore that same id.
        String sosId = IncomingCallPoller.getActiveSosId();
        assertNotNull(sosId);
        assertTrue(get("notifications.php").toString().contains("SOSTriggered"));

        // Home opened again while the SOS is open resumes the call poll (active_sos.php).
        IncomingCallPoller.stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
                .setup().get();
        StandIn.until(() -> sosId.equals(IncomingCallPoller.getActiveSosId()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.banner_stay_open).getVisibility());
        again.findViewById(R.id.btn_banner_stay_open_dismiss).performClick();
        // Dismissing the banner clears the active SOS id.
        assertNull(IncomingCallPoller.getActiveSosId());
    }

    @Test
    public void aPendingAccountConfirmsOnceThenItsHoldSendsTheSos() throws Exception {
        MainActivity a = sosReady("jose.reyes.balete@gmail.com", "Reyes2024");
        // Waits until Home has learned the account is pending, because the first touch behaves
        // differently only then.
        StandIn.until(() -> AccountStatusCache.isPending(a));
        View card = a.findViewById(R.id.card_urgent);
        // The first finger-down opens the confirm dialog instead of starting a hold.
        touch(card, MotionEvent.ACTION_DOWN);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Account not verified yet",
                ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the button click posted without moving the clock. The first touch is
        // then lifted so that a fresh full hold follows.
        idle(0);
        touch(card, MotionEvent.ACTION_UP);
        press(card, 3100);
        touch(card, MotionEvent.ACTION_UP);
        StandIn.until(() -> dialogTitled("SOS sent") != null);
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void theDailySosLimitOpensTheHotlineSheet() throws Exception {
        HomeApi.newDay(backend);
        gpsOn();
        MainActivity a = home();
        // Three SOS posted straight to trigger_sos.php use up the day's limit; the sheet then
        // reports "You've sent 3 SOS today".
        for (int i = 0; i < 3; i++) {
            ApiClientTest.Reply r = new ApiClientTest.Reply();
            ApiClient.getInstance(app).post("trigger_sos.php", new JSONObject()
                    .put("latitude", POBLACION_LAT).put("longitude", POBLACION_LNG), r);
            assertTrue(r.await().body.optBoolean("success"));
        }
        // The fix comes after the limit is reached, so that the hold is stopped by the limit and
        // not by the missing location.
        fix();
        press(a.findViewById(R.id.card_urgent), 3100);
        StandIn.until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertNotNull(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "You've sent 3 SOS today"));
    }

    @Test
    public void aHoldLetGoEarlySendsNothing() throws Exception {
        gpsOn();
        MainActivity a = home();
        fix();
        // A snapshot of the notifications before the hold; an SOS adds an entry, so an unchanged
        // list means none was sent.
        String sent = get("notifications.php").toString();
        View card = a.findViewById(R.id.card_urgent);
        press(card, 1500);
        assertEquals("Keep holding…", shown(card, R.id.tvEmergencyTitle));
        touch(card, MotionEvent.ACTION_UP);
        // Another 2 s passes after the lift, 3.5 s since the finger went down. Nothing may fire
        // even though the full hold time has gone by.
        pass(2000);
        assertEquals(View.GONE, a.findViewById(R.id.progressSosHold).getVisibility());
        assertEquals("Emergency", shown(card, R.id.tvEmergencyTitle));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(sent, get("notifications.php").toString());   // no SOS was recorded
    }

    @Test
    public void withoutAnyFixTheSosWaitsThenSaysTheLocationIsNotReady() throws Exception {
        // GPS is never enabled and no fix is fed, so the hold has no location to send.
        MainActivity a = home();
        press(a.findViewById(R.id.card_urgent), 3100);
        assertEquals("Getting your exact location…", shown(a.findViewById(R.id.card_urgent), R.id.tvEmergencyTitle));
        // Eight seconds of looper time let the location wait run out and show its dialog.
        idle(8000);
        assertNotNull(dialogTitled("Location not ready"));
    }

    @Test
    public void reportsThatFailToLoadOfferARetry() throws Exception {
        // With no sign-in the reports request fails, and the empty view turns into a retry prompt.
        MainActivity a = open(null, null, new Intent(app, MainActivity.class));   // the session has ended
        TextView empty = a.findViewById(R.id.tv_recent_reports_empty);
        StandIn.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Couldn't load your reports. Tap to retry.", empty.getText().toString());
    }
}
