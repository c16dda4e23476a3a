/*
 * Tests push handling and voice calls from start to finish. Test pushes are fed to
 * MyFirebaseMessagingService, the notifications it posts are read from the shadow
 * NotificationManager, and the screens their intents name are built and tapped as a user would.
 * CallsApi, OfficeDeskApi and HomeApi place SOS and report calls on the backend and set or read
 * call status, so each test checks the screens and the server's record together. setUp signs in,
 * grants permissions, marks the app as not in front, clears poller state and records every
 * MediaPlayer created, and the helpers below build on that state.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalix.imergency.network.ApiClient;
import com.google.firebase.messaging.RemoteMessage;

import io.agora.rtc2.IRtcEngineEventHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.CallsApi;
import standin.HomeApi;
import standin.OfficeDeskApi;

/** Push messages and voice calls, one test per job, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static final String MARIA = "maria.santos.balete@gmail.com";
    /**
     * CALLS is the channel the ringing call notification must use, and SOUND is the general
     * channel that makes a sound.
     */
    private static final String CALLS = "imergency_incoming_calls_v2", SOUND = "imergency_general_notifications_v2";
    /**
     * The caller name the desk calls carry, which the ringing and call screens must show.
     */
    private static final String MDRRMO = "Balete MDRRMO";

    private Backend backend;
    private Application app;
    private NotificationManager nm;
    /**
     * Filled by the create listener in setUp, so players.get(0) is the first MediaPlayer made
     * during a test, which the ringing test takes as its ringtone.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        app.getSharedPreferences("privacy_note", 0).edit().putLong("at_resident", System.currentTimeMillis()).commit();
        // Setting sInForeground to false makes pushes be handled as if the app were not in front,
        // so general pushes post notifications; one test opens a screen to bring the app to the
        // front instead.
        ReflectionHelpers.setStaticField(ImergencyApplication.class, "sInForeground", false);
        // lastShown and the poller live in static state, so they are reset here to keep one test's
        // calls from reaching the next.
        ReflectionHelpers.setStaticField(TaskCalls.Poller.class, "lastShown", "");
        IncomingCallPoller.stop();
        // Every media source reports a duration of 3,600,000 ms, one hour, with no preparation
        // delay, so the ringtone keeps playing for as long as any test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StandIn.signIn(MARIA, "Santos2024");
    }

    // ---- Helpers ----

    /** Firebase hands the service a data message, as its host does. */
    private void push(Map<String, String> data) {
        // setupService creates the service and runs its onCreate before the message is delivered,
        // just as a real push would reach it.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        // kv holds key and value pairs in turn, so an odd number of arguments would read past the
        // end of the array.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** A general push; returns what it posted under its id, or null. */
    private Notification general(String type, int id, String... more) {
        Map<String, String> d = data(more);
        // putAll runs after the extras are added, so these standard keys win over any key of the
        // same name in more.
        d.putAll(data("type", "general_notification", "notificationType", type, "notificationId", "" + id,
                "title", "Title " + id, "body", "Body " + id));
        push(d);
        // MissedCall pushes post under the fixed id 5501, the same id the ringing call uses,
        // instead of their notificationId; null means nothing was posted.
        return shadowOf(nm).getNotification(type.equals("MissedCall") ? 5501 : id);
    }

    /** The screens a notification's tap opens, bottom first. */
    private static Intent[] tap(Notification n) {
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        // A PendingIntent built from a back stack saves several intents, while a plain one saves a
        // single intent, which is wrapped in a one-element array so both cases look the same.
        return stack != null ? stack : new Intent[] {shadowOf(n.contentIntent).getSavedIntent()};
    }

    private static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    /** The call push arrives; its full-screen intent opens the ringing screen. */
    private IncomingCallActivity ring(Map<String, String> call) {
        push(call);
        // The call notification posts under id 5501 and must be on the calls channel.
        Notification n = shadowOf(nm).getNotification(5501);
        assertEquals(CALLS, n.getChannelId());
        // The full-screen intent is what the system launches over the lock screen, so the ringing
        // screen is built from exactly what it carries.
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent())
                .setup().get();
    }

    private Map<String, String> sosCall() {
        // The id returned by OfficeDeskApi.sos feeds deskCallsSos, so the call is tied to that
        // SOS, and the map returned is the push data for the call.
        return CallsApi.deskCallsSos(backend, OfficeDeskApi.sos(backend, MARIA, 13.796, 121.093), MDRRMO);
    }

    private CallActivity accept(IncomingCallActivity ringing) {
        ringing.findViewById(R.id.btn_incoming_call_accept).performClick();
        // Accepting must start CallActivity, and its intent is used unchanged so the call screen
        // gets the extras that accept passed on.
        Intent next = shadowOf(ringing).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen(next));
        return Robolectric.buildActivity(CallActivity.class, next).setup().get();
    }

    /** The handler CallActivity gave the voice engine, which calls it as the call goes on. */
    private static IRtcEngineEventHandler engine(CallActivity call) {
        // Read by reflection from a private field, so renaming rtcEventHandler breaks these tests;
        // the tests call its methods to act as the other side of the call.
        return ReflectionHelpers.getField(call, "rtcEventHandler");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // getCreatedFromResId gives the drawable resource the image was set from, so icon swaps
        // can be compared with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int id(Map<String, String> call) {
        return Integer.parseInt(call.get("callId"));
    }

    /** Runs the app's clock on in quarter seconds until the condition holds. */
    private static void run(BooleanSupplier condition) {
        // Each check first advances the main looper by 250 ms, so delayed work in the app runs
        // while StandIn.until repeats the check.
        StandIn.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    private void until(int callId, String status) {
        // The status is read from the server on every check, so this waits on the server record,
        // not on any screen.
        StandIn.until(() -> status.equals(CallsApi.status(backend, callId)));
    }

    /** An SOS call rings out: 30 s pass, "missed" is reported; returns the MissedCall notification's id. */
    private int missedCall() throws Exception {
        Map<String, String> call = sosCall();
        IncomingCallActivity ringing = ring(call);
        // Thirty seconds of looper time let the ringing timeout run out; the screen must then
        // finish and the call must be recorded as Missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ringing.isFinishing());
        until(id(call), "Missed");
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        ApiClient.getInstance(app).get("notifications.php", r);
        // Index 0 is taken as the newest notification, which must be the missed call with callback
        // available.
        JSONObject n = r.await().body.getJSONArray("notifications").getJSONObject(0);
        assertEquals("Missed call from " + MDRRMO, n.getString("title"));
        assertTrue(n.getBoolean("callbackAvailable"));
        // This notification id is what CallBackActivity is given in order to call back.
        return n.getInt("notificationId");
    }

    /** Home's call-back confirm opens CallBackActivity with the notification's id. */
    private CallBackActivity callBack(int notificationId) {
        CallBackActivity back = Robolectric.buildActivity(CallBackActivity.class,
                new Intent(app, CallBackActivity.class).putExtra("notificationId", notificationId)).setup().get();
        // CallBackActivity must finish by itself after starting the outgoing call, so the test
        // waits for that.
        StandIn.until(back::isFinishing);
        return back;
    }

    /** Home, signed in, from a cold start (its caches are static). */
    private MainActivity home() throws Exception {
        ReportTest.resetHome();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** The ringing screens started so far (from any screen or the app). */
    private List<Intent> ringingScreens() {
        List<Intent> found = new ArrayList<>();
        // Every started intent is drained, so screens other than the ringing one are dropped and a
        // later call sees only new starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (screen(i).equals(IncomingCallActivity.class.getName())) found.add(i);
        }
        return found;
    }

    private void linkOffice() throws Exception {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        // Links the phone to an office with a link code and saves the returned body as the office
        // session, which office pushes and the office token upload rely on.
        ApiClient.getOfficeInstance(app).postAbsolute(OfficeSession.api("link.php"),
                new JSONObject().put("code", "IMOFFICE:MDRRMO-7Q4K-29XW").put("model", "Pixel 8"), r);
        OfficeSession.save(app, r.await().body);
        assertTrue(OfficeSession.signedIn(app));
    }

    // ---- One test per job ----

    @Test
    public void eachPushPostsOnItsChannelAndItsTapOpensItsScreen() throws Exception {
        // An announcement push opens two screens: home at the bottom, then the detail with
        // announcement_id taken from announcementId.
        Intent[] ann = tap(general("AnnouncementReply", 41, "announcementId", "3"));
        assertEquals(SOUND, shadowOf(nm).getNotification(41).getChannelId());
        assertEquals(MainActivity.class.getName(), screen(ann[0]));
        assertEquals(AnnouncementDetailActivity.class.getName(), screen(ann[1]));
        assertEquals(3, ann[1].getIntExtra("announcement_id", 0));

        // Index 1 is the top screen; the chat screen uses the push title as its display name.
        Intent chat = tap(general("NewChatMessage", 42, "threadId", "7"))[1];
        assertEquals(ChatMessageActivity.class.getName(), screen(chat));
        assertEquals(7, chat.getIntExtra("thread_id", 0));
        assertEquals("Title 42", chat.getStringExtra("display_name"));

        Intent report = tap(general("ReportStatusUpdate", 43, "reportId", "5"))[1];
        assertEquals(ReportDetailActivity.class.getName(), screen(report));
        assertEquals(5, report.getIntExtra("report_id", 0));

        // A type with no screen of its own opens home alone, as a single intent.
        Intent[] other = tap(general("SystemMessage", 44));
        assertEquals(1, other.length);
        assertEquals(MainActivity.class.getName(), screen(other[0]));

        // A MissedCall push opens home and asks it to show notifications, rather than the report
        // named in reportId.
        Intent missed = tap(general("MissedCall", 45, "reportId", "5"))[0];
        assertEquals(MainActivity.class.getName(), screen(missed));
        assertTrue(missed.getBooleanExtra("openNotifications", false));

        // Office pushes are for a phone linked to an office only.
        Map<String, String> sos = data("type", "office_mode", "kind", "sos", "sosId", "12", "title", "SOS", "body", "Help");
        push(sos);
        // 8412 is the id the SOS alarm posts under; nothing is posted before the phone is linked
        // to an office.
        assertNull(shadowOf(nm).getNotification(8412));
        linkOffice();
        push(sos);
        Notification alarm = shadowOf(nm).getNotification(8412);
        assertEquals("imergency_office_sos", alarm.getChannelId());
        assertEquals(OfficeHomeActivity.class.getName(), screen(tap(alarm)[0]));
        assertEquals("sos", tap(alarm)[0].getStringExtra("tab"));
        push(data("type", "office_mode", "kind", "case", "reportId", "9", "title", "New case", "body", "Flood"));
        // Case pushes post under id 7909 on the general channel and pass reportId on as openCase.
        Notification kase = shadowOf(nm).getNotification(7909);
        assertEquals(SOUND, kase.getChannelId());
        assertEquals(9, tap(kase)[0].getIntExtra("openCase", 0));
    }

    @Test
    public void aChatPushForTheOpenThreadMakesItPollAtOnce() throws Exception {
        // An office reply is made first so the thread exists; its id is then found in chat_threads
        // by roster_id.
        backend.officeReply(MARIA, "PNP", "Desk Officer Ramos", "We received your concern.", null);
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        ApiClient.getInstance(app).get("chat_threads.php", r);
        JSONArray rows = r.await().body.getJSONArray("threads");
        // thread stays 0 if no row matches, and the chat would then open with thread_id 0.
        int thread = 0;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("roster_id").equals("PNP")) thread = rows.getJSONObject(i).getInt("thread_id");
        }
        // Opened as the chat push's tap opens it.
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent(app, ChatMessageActivity.class).putExtra("thread_id", thread)
                        .putExtra("display_name", "Balete Municipal Police Station")).setup().get();
        ViewGroup list = chat.findViewById(R.id.container_messages);
        // Searches the whole message list for a text view with exactly this text.
        StandIn.until(() -> shows(list, "We received your concern."));

        backend.officeReply(MARIA, "PNP", "Desk Officer Ramos", "A patrol is on the way.", null);
        push(data("type", "general_notification", "notificationType", "NewChatMessage", "notificationId", "60",
                "threadId", "" + thread, "title", "Balete Municipal Police Station", "body", "A patrol is on the way."));
        // No time passes on the app's clock: only the push can bring it now.
        StandIn.until(() -> shows(list, "A patrol is on the way."));
        assertNull(shadowOf(nm).getNotification(60));   // the app is in front
    }

    private static boolean shows(View v, String s) {
        // contentEquals compares the characters, since getText may return styled text rather than
        // a String; the search goes depth first through every child.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }

    @Test
    public void anSosCallRingsWithTheCallersNameAndAcceptJoinsItsChannel() {
        Map<String, String> call = sosCall();
        IncomingCallActivity ringing = ring(call);
        assertEquals(MDRRMO, text(ringing, R.id.tv_incoming_call_name));
        Uri sound = Uri.parse("android.resource://com.brisalix.imergency/raw/imergency_call_ringtone");
        assertEquals(sound, nm.getNotificationChannel(CALLS).getSound());
        // The first player made since setUp is the ringtone, and it must play the channel's sound.
        MediaPlayer ringtone = players.get(0);
        assertTrue(ringtone.isPlaying());
        assertEquals(DataSource.toDataSource(app, sound), shadowOf(ringtone).getDataSource());
        // Once the ringing screen is up, the call notification must be gone.
        assertNull(shadowOf(nm).getNotification(5501));

        CallActivity inCall = accept(ringing);
        until(id(call), "Answered");
        // END is the state a MediaPlayer reaches after release, so accepting must release the
        // ringtone.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        assertEquals(MDRRMO, text(inCall, R.id.tv_call_name));
        StandIn.until(() -> text(inCall, R.id.tv_call_timer).equals("Waiting for the other side…"));   // the engine joined
    }

    @Test
    public void inTheCallMuteSpeakerTheTimerOnceTheOfficeJoinsAndEnd() throws Exception {
        Map<String, String> call = sosCall();
        CallActivity inCall = accept(ring(call));
        IRtcEngineEventHandler engine = engine(inCall);
        StandIn.until(() -> text(inCall, R.id.tv_call_timer).equals("Waiting for the other side…"));   // the engine joined
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Joining the call must put audio into communication mode, and ending it must return audio
        // to normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // onUserJoined with uid 4242 acts as the office joining, after which the timer must start
        // at 00:00.
        engine.onUserJoined(4242, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", text(inCall, R.id.tv_call_timer));
        // Both real time, a 1.1 s sleep, and looper time, one second, pass before the timer must
        // read 00:01.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(inCall, R.id.tv_call_timer));

        inCall.findViewById(R.id.btn_call_mute).performClick();
        assertEquals(R.drawable.ic_mic_off, icon(inCall, R.id.iv_call_mute_icon));
        inCall.findViewById(R.id.btn_call_mute).performClick();
        assertEquals(R.drawable.ic_mic, icon(inCall, R.id.iv_call_mute_icon));
        inCall.findViewById(R.id.btn_call_speaker).performClick();
        // The first click on the speaker button must switch its icon to the speaker-off drawable.
        assertEquals(R.drawable.ic_speaker_off, icon(inCall, R.id.iv_call_speaker_icon));

        inCall.findViewById(R.id.btn_call_end).performClick();
        assertTrue(inCall.isFinishing());
        until(id(call), "Ended");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void anIncomingCallSurvivesTurningThePhoneAndOtherSettingChanges() {
        Map<String, String> call = sosCall();
        push(call);
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(shadowOf(nm).getNotification(5501).fullScreenIntent).getSavedIntent()).setup();
        IncomingCallActivity ringing = screen.get();
        // Turning to landscape must keep the same screen instance, so the screen handles this
        // change itself, and the call stays Ringing.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        StandIn.quiet();
        assertSame(ringing, screen.get());
        assertEquals("Ringing", CallsApi.status(backend, id(call)));

        // Night mode isn't a change the screen handles: it is rebuilt, and the call still rings.
        RuntimeEnvironment.setQualifiers("+night");
        screen.configurationChange();
        StandIn.quiet();
        assertNotSame(ringing, screen.get());
        assertEquals("Ringing", CallsApi.status(backend, id(call)));

        // The same holds once the call is answered.
        screen.get().findViewById(R.id.btn_incoming_call_accept).performClick();
        ActivityController<CallActivity> inCall = Robolectric.buildActivity(CallActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        until(id(call), "Answered");
        // Leaving night mode while the call is answered must leave the server status Answered.
        RuntimeEnvironment.setQualifiers("+notnight");
        inCall.configurationChange();
        StandIn.quiet();
        assertEquals("Answered", CallsApi.status(backend, id(call)));
    }

    @Test
    public void aTaskCallRingsByPushAndHomesPollerFindsOneThatCameWithout() throws Exception {
        MainActivity home = home();
        int report = HomeApi.report(backend, MARIA, "FLOOD", "Flooded road near the school.");
        Map<String, String> first = CallsApi.deskCallsReport(backend, report, "Barangay Poblacion");
        push(first);
        Notification n = shadowOf(nm).getNotification(5501);
        // A report call's notification text names the report number, for example report 12 gives
        // "Calling you about report #12".
        assertEquals("Calling you about report #" + report, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Home's poll sees the same call ringing and leaves it to the screen the push opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ringingScreens().isEmpty());

        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        CallActivity inCall = accept(ringing);
        until(id(first), "Answered");
        // The taskCall extra must pass from the push through accept to the call screen.
        assertTrue(inCall.getIntent().getBooleanExtra("taskCall", false));
        inCall.findViewById(R.id.btn_call_end).performClick();
        until(id(first), "Ended");

        // The next call's push doesn't come: Home's poller finds it.
        Map<String, String> second = CallsApi.deskCallsReport(backend, report, "Barangay Poblacion");
        List<Intent> found = new ArrayList<>();
        // addAll returns true only when something was added, so run keeps advancing time until the
        // first ringing screen starts.
        run(() -> found.addAll(ringingScreens()) && !found.isEmpty());
        // Exactly one ringing screen must start, so the poller does not open the same call twice.
        assertEquals(1, found.size());
        Intent shown = found.get(0);
        // The poller's intent must carry the same call id, channel name, role and taskCall flag as
        // a push would.
        assertEquals(second.get("callId"), shown.getStringExtra("callId"));
        assertEquals(second.get("channelName"), shown.getStringExtra("channelName"));
        assertEquals("user", shown.getStringExtra("as"));
        assertTrue(shown.getBooleanExtra("taskCall", false));
        assertFalse(home.isFinishing());
    }

    @Test
    public void aMissedCallIsCalledBackAndTheOutgoingCallRingsUntilTheOfficeAnswers() throws Exception {
        int notification = missedCall();
        // CallBackActivity must start the outgoing call screen with outgoing set and the office's
        // name as the caller.
        Intent out = shadowOf(callBack(notification)).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen(out));
        assertTrue(out.getBooleanExtra("outgoing", false));
        assertEquals(MDRRMO, out.getStringExtra("callerName"));
        int callId = Integer.parseInt(out.getStringExtra("callId"));

        CallActivity inCall = Robolectric.buildActivity(CallActivity.class, out).setup().get();
        IRtcEngineEventHandler engine = engine(inCall);
        StandIn.until(() -> text(inCall, R.id.tv_call_timer).equals("Ringing…"));   // the engine joined
        for (int i = 0; i < 3; i++) {   // ring polls every 2 s: still ringing
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // A short real sleep lets each poll's network reply come back before the looper is
            // idled again.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(inCall.isFinishing());
        // The office answers on the server, and its join arrives through onUserJoined with uid 7,
        // after which the timer must start at 00:00.
        CallsApi.office(backend, callId, "Answered");
        engine.onUserJoined(7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", text(inCall, R.id.tv_call_timer));
        inCall.findViewById(R.id.btn_call_end).performClick();
        until(callId, "Ended");
    }

    @Test
    public void afterAnSosOnAPhoneWithoutOnlineCallsTheCallPollOpensTheRingingScreen() throws Exception {
        // Storing false for sos_call_capability_result records the phone as lacking online calls,
        // so after an SOS home has to poll for the call.
        app.getSharedPreferences("fcm_token_helper_prefs", 0).edit().putBoolean("sos_call_capability_result", false).commit();
        int sos = OfficeDeskApi.sos(backend, MARIA, 13.796, 121.093);
        MainActivity home = home();
        // Home must start the call poller for the open SOS, and getActiveSosId must name it until
        // a call is found.
        StandIn.until(() -> String.valueOf(sos).equals(IncomingCallPoller.getActiveSosId()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.banner_stay_open).getVisibility());

        Map<String, String> call = CallsApi.deskCallsSos(backend, sos, MDRRMO);
        List<Intent> found = new ArrayList<>();
        run(() -> found.addAll(ringingScreens()) && !found.isEmpty());
        Intent shown = found.get(0);
        assertEquals(call.get("callId"), shown.getStringExtra("callId"));
        assertEquals(String.valueOf(sos), shown.getStringExtra("sosId"));
        assertEquals(call.get("agoraToken"), shown.getStringExtra("agoraToken"));
        assertEquals(MDRRMO, shown.getStringExtra("callerName"));
        // Once the call is found, the poller must clear its SOS id and home must hide the
        // stay-open banner.
        assertNull(IncomingCallPoller.getActiveSosId());
        assertEquals(View.GONE, home.findViewById(R.id.banner_stay_open).getVisibility());
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, shown).setup().get();
        assertEquals(MDRRMO, text(ringing, R.id.tv_incoming_call_name));
    }

    @Test
    public void aCallPollAnsweredAfterThePollingStoppedOpensNoRingingScreen() {
        int sos = OfficeDeskApi.sos(backend, MARIA, 13.796, 121.093);
        CallsApi.deskCallsSos(backend, sos, MDRRMO);
        StandIn.quiet();
        IncomingCallPoller.start(app, String.valueOf(sos));
        // runOneTask sends the first poll, and stop comes while that poll's reply is still
        // outstanding.
        shadowOf(Looper.getMainLooper()).runOneTask();   // the poll goes out
        IncomingCallPoller.stop();
        StandIn.quiet();
        // The late reply, arriving after stop, must not start a ringing screen even though the
        // call is still ringing on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ringingScreens().isEmpty());
    }

    @Test
    public void aNewPushTokenGoesToTheUserAndTheOfficeBackends() throws Exception {
        linkOffice();
        // The new token must reach the user backend and, because the phone is linked, the office
        // backend as well.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-8");
        StandIn.until(() -> CallsApi.pushTokens(backend, MARIA).contains("fcm-token-8")
                && CallsApi.officePushTokens(backend).contains("fcm-token-8"));
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void whileTheAppIsInFrontAGeneralPushIsNotShownButAMissedCallIsSilently() {
        // Opening a screen brings the app to the front, which changes how pushes are shown.
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(ImergencyApplication.isInForeground());
        // With the app in front, a general push must post nothing.
        assertNull(general("ReportStatusUpdate", 51, "reportId", "5"));
        Notification missed = general("MissedCall", 52);
        // A missed call must still post, but on the silent channel and in the missed-call
        // category.
        assertEquals("imergency_general_notifications_silent", missed.getChannelId());
        assertEquals(Notification.CATEGORY_MISSED_CALL, missed.category);
    }

    @Test
    public void declineAndTheCallersHangUpEndTheRinging() {
        Map<String, String> first = sosCall();
        IncomingCallActivity ringing = ring(first);
        ringing.findViewById(R.id.btn_incoming_call_decline).performClick();
        assertTrue(ringing.isFinishing());
        // Declining must finish the screen and record the call as Declined on the server.
        until(id(first), "Declined");

        Map<String, String> second = sosCall();
        IncomingCallActivity again = ring(second);
        // The office ends the call on the server; the ringing screen must notice this as time runs
        // on, close and show a toast.
        CallsApi.office(backend, id(second), "Ended");
        run(again::isFinishing);
        assertEquals("The call has ended.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ended", CallsApi.status(backend, id(second)));
    }

    @Test
    public void anOutgoingCallTheOfficeDeclinesClosesWithoutAnEndReport() throws Exception {
        Intent out = shadowOf(callBack(missedCall())).getNextStartedActivity();
        int callId = Integer.parseInt(out.getStringExtra("callId"));
        CallActivity inCall = Robolectric.buildActivity(CallActivity.class, out).setup().get();
        CallsApi.office(backend, callId, "Declined");
        // When the office declines, the screen must show the message and then close, and the
        // status must stay Declined rather than be reported as Ended.
        run(() -> text(inCall, R.id.tv_call_timer).equals("Call declined."));
        run(inCall::isFinishing);
        // A short real wait gives any late request a chance to reach the server before the status
        // is read.
        Thread.sleep(200);
        assertEquals("Declined", CallsApi.status(backend, callId));
    }

    @Test
    public void aCallBackRingsTheOfficesLinkedPhoneWhichAnswersAndHangsUp() throws Exception {
        int notification = missedCall();
        linkOffice();
        // With the phone also linked to the office, the call back is pushed to the office side, so
        // this same phone rings as the office.
        int callId = Integer.parseInt(shadowOf(callBack(notification)).getNextStartedActivity().getStringExtra("callId"));
        IncomingCallActivity ringing = ring(CallsApi.callBackPush(backend, callId));
        // The name shown on the office side is the signed-in user's own name.
        assertEquals("Maria Santos", text(ringing, R.id.tv_incoming_call_name));
        // After that wait the call must still be ringing, so accept can answer it.
        StandIn.quiet();   // its status poll has had its reply: still ringing
        accept(ringing).findViewById(R.id.btn_call_end).performClick();
        until(callId, "Ended");
    }

    @Test
    public void aCallWithoutItsDetailsOrTheMicrophoneClosesWithTheReason() {
        Map<String, String> call = sosCall();
        // Without agoraToken the call lacks the details it needs to join, so the screen must show
        // the reason and close.
        call.remove("agoraToken");
        CallActivity broken = accept(ring(call));
        assertEquals("Missing call details.", text(broken, R.id.tv_call_timer));
        run(broken::isFinishing);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CallActivity noMic = accept(ring(sosCall()));
        // The denial is passed straight to onRequestPermissionsResult with request code 9001, and
        // the screen must show the microphone message and close.
        noMic.onRequestPermissionsResult(9001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone permission is needed for calls.", text(noMic, R.id.tv_call_timer));
        run(noMic::isFinishing);
    }
}
