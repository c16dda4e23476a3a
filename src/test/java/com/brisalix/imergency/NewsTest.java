/*
 * Robolectric tests for the announcements feed, announcement detail, full-screen image viewer,
 * chat roster and single conversation. Each screen is opened with the intent the bottom nav or a
 * list tap starts, against a shared backend that the tests also use to inject office replies,
 * typing signals and photos. Every test signs in, opens a screen through tab or conversation, and
 * then calls settle to pump the main looper until background results render. Assertions read
 * visible text found by walking the view tree, and helpers supply taps, raw touches, a two-finger
 * pinch, JPEG bytes and gallery results.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** Announcements, their detail, the image viewer and chat, opened the way the bottom nav opens them. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The first account is signed in with status Active and the second with Pending, so their
     * rights on hearts, comments and chat differ.
     */
    private static final String MARIA = "maria.santos.balete@gmail.com";
    private static final String JOSE = "jose.reyes.balete@gmail.com";

    /**
     * The Robolectric application context, used for preferences, the content resolver and building
     * intents.
     */
    private Context app;
    /**
     * Taken from StandIn.backend() in setUp. Tests push office replies and typing through it and
     * read whether the resident's typing reached it.
     */
    private Backend backend;

    /**
     * Runs before every test, so each test starts with the same static screen state whatever ran
     * before it.
     */
    @Before
    public void setUp() {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        // Stores the current time under at_resident in the privacy_note preferences, and commit
        // writes it synchronously before any activity is built.
        app.getSharedPreferences("privacy_note", Context.MODE_PRIVATE).edit()
                .putLong("at_resident", System.currentTimeMillis()).commit();
        // Clears the cached announcement list and the active-instance pointer, so no test finds a
        // feed loaded by an earlier one.
        for (String f : new String[]{"sAllAnnouncements", "sActiveInstance"}) {
            ReflectionHelpers.setStaticField(AnnounceActivity.class, f, null);
        }
        // Puts the feed back on the All chip, marks it as not loading and resets its saved scroll
        // position.
        ReflectionHelpers.setStaticField(AnnounceActivity.class, "sActiveCategory", "All");
        ReflectionHelpers.setStaticField(AnnounceActivity.class, "sAnnouncementsLoading", false);
        ReflectionHelpers.setStaticField(AnnounceActivity.class, "sAnnouncementsScrollY", 0);
        // Clears the same four kinds of static state on ChatActivity: cached threads, the active
        // instance, the loading flag and the scroll offset.
        ReflectionHelpers.setStaticField(ChatActivity.class, "sCachedThreads", null);
        ReflectionHelpers.setStaticField(ChatActivity.class, "sActiveInstance", null);
        ReflectionHelpers.setStaticField(ChatActivity.class, "sThreadsLoading", false);
        ReflectionHelpers.setStaticField(ChatActivity.class, "sThreadsScrollY", 0);
    }

    // ---- Jobs ----

    @Test
    public void announcementsPreloadedAtStartShowThePinnedPostFirstAndFilterByChip() {
        // The Active account can see every post, so the feed counts below include all four.
        signIn(MARIA, "Santos2024", "Active");
        // A one-element array lets the lambda given to preload flip the flag that settle then
        // polls.
        boolean[] done = {false};
        AnnounceActivity.preload(app, () -> done[0] = true);   // as SplashActivity does
        settle(() -> done[0]);

        // The feed built from the nav intent should use the list preload already filled instead of
        // starting empty.
        AnnounceActivity feed = tab(AnnounceActivity.class);
        settle(() -> feed.findViewById(R.id.card_ann_featured).getVisibility() == View.VISIBLE);
        // The pinned post fills the featured card, and the other three of the four updates go into
        // the list container.
        assertEquals("Heavy rain advisory for Balete", textOf(feed, R.id.tv_ann_featured_title));
        assertEquals("4 updates", textOf(feed, R.id.tv_ann_count));
        assertEquals(3, ((ViewGroup) feed.findViewById(R.id.container_announcements)).getChildCount());

        // With the Weather chip, only the pinned post matches: the count drops to 1 and the list
        // container is hidden while the featured card stays.
        tap(find(feed.findViewById(R.id.row_filters), "Weather"));
        assertEquals("1 update", textOf(feed, R.id.tv_ann_count));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.card_ann_featured).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.container_announcements).getVisibility());

        // No post matches Evacuation, so the empty label shows and the featured card is hidden
        // too.
        tap(find(feed.findViewById(R.id.row_filters), "Evacuation"));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.tv_ann_empty).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.card_ann_featured).getVisibility());
    }

    @Test
    public void detailCountsOneViewAndTakesHeartsCommentsRepliesAndDeletes() {
        signIn(MARIA, "Santos2024", "Active");
        AnnounceActivity feed = tab(AnnounceActivity.class);
        // A non-pinned post, so it is found inside the list container rather than in the featured
        // card.
        String title = "Free blood pressure check at the Rural Health Unit";
        settle(() -> find(feed.findViewById(R.id.container_announcements), title) != null);
        // The tap hits the text's nearest clickable ancestor, and the intent it starts carries the
        // whole row as announcement_json.
        tap(clickable(find(feed.findViewById(R.id.container_announcements), title)));
        Intent open = shadowOf(feed).getNextStartedActivity();
        JSONObject row = json(open.getStringExtra("announcement_json"));
        ActivityController<AnnouncementDetailActivity> c =
                Robolectric.buildActivity(AnnouncementDetailActivity.class, open).setup();
        AnnouncementDetailActivity d = c.get();
        assertEquals(title, textOf(d, R.id.tv_detail_title));
        // Opening the detail counts one view, so a row with viewCount 12 must show "13 views". The
        // heart count is kept as the baseline for the toggle checks.
        int views = row.optInt("viewCount") + 1, hearts = row.optInt("heartCount");
        // An enabled comment box also shows that the account status has been applied.
        settle(() -> textOf(d, R.id.tv_ann12_views).equals(views + " views")
                && d.findViewById(R.id.et_ann12_comment).isEnabled());

        AnnouncementDetailActivity again = c.recreate().get();   // rotation: the view is not counted twice
        // The recreated activity reloads its comments, and the view label is read only after that
        // load so it reflects the final state.
        settle(() -> again.findViewById(R.id.progress_ann12_comments).getVisibility() == View.GONE);
        assertEquals(views + " views", textOf(again, R.id.tv_ann12_views));

        // The first tap adds a heart and the second removes it. Each wait also needs heartBusy
        // false, so the next tap does not arrive while the previous request is pending.
        tap(again.findViewById(R.id.btn_ann12_heart));
        settle(() -> textOf(again, R.id.tv_ann12_hearts).equals(String.valueOf(hearts + 1))
                && !(boolean) ReflectionHelpers.getField(again, "heartBusy"));
        tap(again.findViewById(R.id.btn_ann12_heart));
        settle(() -> textOf(again, R.id.tv_ann12_hearts).equals(String.valueOf(hearts))
                && !(boolean) ReflectionHelpers.getField(again, "heartBusy"));

        ViewGroup comments = again.findViewById(R.id.container_ann12_comments);
        // The comment helper waits until the text appears in the list.
        comment(again, "Is it open on holidays too?");
        View mine = row(comments, "Is it open on holidays too?");
        // Tapping Reply on the new comment shows a replying banner, and the next comment is sent
        // as its reply.
        tap(mine.findViewById(R.id.tv_ann12_c_reply));
        assertEquals("Replying to Maria Santos", textOf(again, R.id.tv_ann12_replying));
        comment(again, "And on Saturdays?");
        // The reply is rendered as a second child of the same container, and the count label
        // counts both, giving 2.
        assertEquals(2, comments.getChildCount());
        assertEquals("2", textOf(again, R.id.tv_ann12_comments));

        // Deleting the parent and confirming the dialog empties the container, removing the reply
        // as well: the count goes from 2 to 0.
        tap(row(comments, "Is it open on holidays too?").findViewById(R.id.tv_ann12_c_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> comments.getChildCount() == 0);
        assertEquals("0", textOf(again, R.id.tv_ann12_comments));
        assertEquals("Comment deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChatPhotoOpensFullScreenZoomsAndClosesByTapOrBack() throws Exception {
        signIn(MARIA, "Santos2024", "Active");
        // An office reply with empty text and an 80x60 JPEG, so the conversation holds one photo
        // message.
        backend.officeReply(MARIA, "MHO", "Nurse Dela Cruz", "", jpeg(80, 60));
        ChatMessageActivity chat = conversation("Municipal Health Office");
        settle(() -> attachment(chat) != null);
        tap(attachment(chat));
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), show.getComponent().getClassName());
        // The viewer gets the photo by URL, and this URL ends in .jpg.
        assertTrue(show.getStringExtra("image_url").endsWith(".jpg"));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();
        ImageView photo = viewer.findViewById(R.id.photo_view);
        // The photo counts as loaded once it has a drawable and the spinner is gone. Only then is
        // its matrix a fair baseline.
        settle(() -> photo.getDrawable() != null
                && viewer.findViewById(R.id.progress_bar_viewer).getVisibility() == View.GONE);
        // Zoom is read as the X scale of the image matrix, and the pinch must raise it above the
        // starting value.
        float before = scale(photo);
        pinch(photo);
        assertTrue(scale(photo) > before);
        // A down and an up at the centre with no movement count as a single tap, which finishes
        // the viewer.
        touch(photo, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, photo.getHeight() / 2f);
        touch(photo, MotionEvent.ACTION_UP, photo.getWidth() / 2f, photo.getHeight() / 2f);
        assertTrue(viewer.isFinishing());

        // A second viewer from the same intent checks that the back dispatcher also finishes it.
        ImageViewerActivity second = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();
        second.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void chatRosterListsTheOfficesWithUnreadBadgesAndSearch() {
        signIn(MARIA, "Santos2024", "Active");
        // Two replies in a row should leave an unread count of 2, with the newest text as the
        // row's preview.
        backend.officeReply(MARIA, "PNP", "Desk Officer Ramos", "We received your concern.", null);
        backend.officeReply(MARIA, "PNP", "Desk Officer Ramos", "A patrol is on the way.", null);
        ChatActivity roster = tab(ChatActivity.class);
        ViewGroup list = roster.findViewById(R.id.container_threads);
        settle(() -> find(list, "Balete Municipal Police Station") != null);
        // The roster groups offices under these section headers.
        assertNotNull(find(list, "YOUR BARANGAY"));
        assertNotNull(find(list, "MUNICIPAL OFFICES"));
        assertNotNull(find(list, "Barangay Poblacion"));
        View police = clickable(find(list, "Balete Municipal Police Station"));
        assertEquals("2", ((TextView) police.findViewById(R.id.tv_unread_count)).getText().toString());
        assertEquals("A patrol is on the way.", ((TextView) police.findViewById(R.id.tv_desc_thread)).getText().toString());
        // A tab-level badge appears while any thread has unread messages.
        settle(() -> roster.findViewById(R.id.view_chat_badge).getVisibility() == View.VISIBLE);

        ((EditText) roster.findViewById(R.id.et_search_threads)).setText("fire");
        assertNull(find(list, "Balete Municipal Police Station"));
        tap(clickable(find(list, "BFP Balete Fire Station")));
        Intent open = shadowOf(roster).getNextStartedActivity();
        assertEquals("department", open.getStringExtra("roster_type"));
        assertEquals("BFP", open.getStringExtra("roster_id"));
        // The extra holds 0, not the -1 default, so thread_id is present even for an office the
        // resident has not written to yet.
        assertEquals(0, open.getIntExtra("thread_id", -1));
    }

    @Test
    public void aConversationSendsTextSignalsTypingAndShowsTheReplyAndSeen() {
        signIn(MARIA, "Santos2024", "Active");
        ChatMessageActivity chat = conversation("Barangay Poblacion");
        // The empty-messages label shows before anything has been sent in this thread.
        settle(() -> chat.findViewById(R.id.tv_empty_messages).getVisibility() == View.VISIBLE);
        EditText box = chat.findViewById(R.id.et_message);
        box.setText("Good morning po, is the hall open today?");
        tap(chat.findViewById(R.id.btn_send));
        ViewGroup list = chat.findViewById(R.id.container_messages);
        // The wait needs exactly one bubble with the text, no "Sending…" marker left, and one
        // server id recorded. This catches a sent message drawn twice.
        settle(() -> count(list, "Good morning po, is the hall open today?") == 1
                && find(list, "Sending…") == null && renderedIds(chat) == 1);
        // The first child of the message list is the date header.
        assertEquals("Today", ((TextView) list.getChildAt(0)).getText().toString());

        box.setText("Thank");                                   // the thread exists now: typing is sent
        // Typing is only reported once a thread id exists, here "9". The wait passes when the
        // backend has seen the resident typing.
        settle(() -> backend.residentTyping(MARIA, "9"));
        // The office's typing shows the officer's name in the list and changes the caption.
        backend.officeTyping(MARIA, "9", "Kagawad Cruz");
        settle(() -> find(list, "Kagawad Cruz") != null);
        assertEquals("typing…", textOf(chat, R.id.tv_chat_caption));

        backend.officeReply(MARIA, "9", "Kagawad Cruz", "Yes, until 5 PM.", null);
        // "Seen" is matched as a prefix, because the label can carry more text after the word.
        settle(() -> find(list, "Yes, until 5 PM.") != null && find(list, "Seen", true) != null);
        // When the reply arrives, the typing caption returns to the thread's normal caption.
        assertEquals("Your barangay", textOf(chat, R.id.tv_chat_caption));
    }

    @Test
    public void photosFromTheGalleryAndTheCameraGoOneRequestEachWithTheTextOnTheFirst() throws Exception {
        signIn(MARIA, "Santos2024", "Active");
        ChatMessageActivity chat = conversation("Balete MDRRMO");
        ViewGroup list = chat.findViewById(R.id.container_messages);
        // Waits for the first history load, so the counts taken next include messages left by
        // earlier tests in this thread.
        settle(() -> (boolean) ReflectionHelpers.getField(chat, "firstLoadDone"));
        int ids = renderedIds(chat), photos = attachments(list).size();   // what earlier tests left in this thread
        // Registering the stream lets the content resolver open this URI as a 120x90 JPEG.
        Uri picked = Uri.parse("content://gallery.example/photo/1");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(120, 90)));
        attach(chat, R.id.row_choose_gallery);
        // The gallery result is simulated by replying to the started picker intent with a ClipData
        // of one URI.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                picked(ClipData.newRawUri(null, picked)));

        // Granting CAMERA up front makes the take-photo row launch the camera intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        attach(chat, R.id.row_take_photo);
        Intent camera = shadowOf(chat).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes bytes where the camera would, at cache/chat plus the output URI's last
        // path segment, which is where the activity reads the capture.
        try (FileOutputStream f = new FileOutputStream(new File(new File(chat.getCacheDir(), "chat"), out.getLastPathSegment()))) {
            f.write(jpeg(60, 90));
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // One gallery photo and one camera photo are pending, so the card reads "2 photos ready".
        settle(() -> textOf(chat, R.id.tv_pending_image).equals("2 photos ready"));

        ((EditText) chat.findViewById(R.id.et_message)).setText("Flooding at the plaza");
        tap(chat.findViewById(R.id.btn_send));
        // Each photo goes out as its own message. With 3 ids and 1 photo row before, the wait
        // needs 5 ids and 3 photo rows.
        settle(() -> renderedIds(chat) == ids + 2 && find(list, "Sending…") == null && attachments(list).size() == photos + 2);
        assertEquals(View.GONE, chat.findViewById(R.id.pending_image_card).getVisibility());
        List<View> rows = attachments(list);
        // The typed text rides on the first new photo row, and the second new row hides its text
        // wrapper.
        assertEquals("Flooding at the plaza",
                ((TextView) rows.get(photos).findViewById(R.id.tv_body)).getText().toString());
        assertEquals(View.GONE, rows.get(photos + 1).findViewById(R.id.bubble_text_wrap).getVisibility());
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void theGeneralChipShowsPostsThatHaveNoCategory() {
        signIn(MARIA, "Santos2024", "Active");
        AnnounceActivity feed = tab(AnnounceActivity.class);
        // The chips can only be used after the feed has rendered.
        settle(() -> feed.findViewById(R.id.card_ann_featured).getVisibility() == View.VISIBLE);
        tap(find(feed.findViewById(R.id.row_filters), "General"));
        ViewGroup list = feed.findViewById(R.id.container_announcements);
        // A post with no category appears under the General chip and is labelled "General".
        View water = clickable(find(list, "Water interruption on Saturday morning"));
        assertEquals("General", ((TextView) water.findViewById(R.id.tv_ann_category)).getText().toString());
        assertEquals("1 update", textOf(feed, R.id.tv_ann_count));
    }

    @Test
    public void aFeedThatFailsShowsAnErrorWhoseTapLoadsItAgain() {
        // The account is signed in only afterwards, so the first load fails and shows the error
        // text.
        AnnounceActivity feed = tab(AnnounceActivity.class);          // no session: the server refuses
        settle(() -> feed.findViewById(R.id.tv_announcements_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, feed.findViewById(R.id.card_ann_featured).getVisibility());
        signIn(MARIA, "Santos2024", "Active");
        // Tapping the error text reloads the feed, which now succeeds and hides the error.
        tap(feed.findViewById(R.id.tv_announcements_error));
        settle(() -> feed.findViewById(R.id.card_ann_featured).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, feed.findViewById(R.id.tv_announcements_error).getVisibility());
    }

    @Test
    public void aDetailOpenedByIdAloneLoadsItsHeaderAndAMissingOneOffersRetry() {
        signIn(MARIA, "Santos2024", "Active");
        // Opened with only announcement_id 3, so the header has to be fetched before the page
        // state layout hides.
        AnnouncementDetailActivity d = Robolectric.buildActivity(AnnouncementDetailActivity.class,
                new Intent(app, AnnouncementDetailActivity.class).putExtra("announcement_id", 3)).setup().get();
        settle(() -> d.findViewById(R.id.layout_ann12_page_state).getVisibility() == View.GONE);
        assertEquals("Clean-up drive in Poblacion", textOf(d, R.id.tv_detail_title));
        // A comment from an office account shows its badge.
        View official = row(d.findViewById(R.id.container_ann12_comments), "Gloves and sacks will be given out at the hall.");
        assertEquals(View.VISIBLE, official.findViewById(R.id.tv_ann12_c_badge).getVisibility());

        // Id 999 gets an error page whose text offers a retry by tapping.
        AnnouncementDetailActivity gone = Robolectric.buildActivity(AnnouncementDetailActivity.class,
                new Intent(app, AnnouncementDetailActivity.class).putExtra("announcement_id", 999)).setup().get();
        settle(() -> gone.findViewById(R.id.tv_ann12_page_error).getVisibility() == View.VISIBLE);
        assertEquals("This announcement is no longer available. Tap to retry.", textOf(gone, R.id.tv_ann12_page_error));
    }

    @Test
    public void aPendingAccountReadsButCannotHeartOrComment() {
        // The Pending account can read the detail, but hearts and comments are locked.
        signIn(JOSE, "Reyes2024", "Pending");
        AnnouncementDetailActivity d = Robolectric.buildActivity(AnnouncementDetailActivity.class,
                new Intent(app, AnnouncementDetailActivity.class).putExtra("announcement_id", 1)).setup().get();
        settle(() -> d.findViewById(R.id.tv_ann12_locked).getVisibility() == View.VISIBLE);
        String reason = "Hearts and comments open once your account is verified.";
        assertEquals(reason, textOf(d, R.id.tv_ann12_locked));
        assertFalse(d.findViewById(R.id.et_ann12_comment).isEnabled());
        String hearts = textOf(d, R.id.tv_ann12_hearts);
        // Tapping the heart only toasts the lock reason, and the count stays as before.
        tap(d.findViewById(R.id.btn_ann12_heart));
        assertEquals(reason, ShadowToast.getTextOfLatestToast());
        assertEquals(hearts, textOf(d, R.id.tv_ann12_hearts));
        // Even on this row, delete and reply stay hidden for a Pending account.
        View own = row(d.findViewById(R.id.container_ann12_comments), "Is the evacuation center at Looc Elementary School open tonight?");
        assertEquals(View.GONE, own.findViewById(R.id.tv_ann12_c_delete).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.tv_ann12_c_reply).getVisibility());
    }

    @Test
    public void aPendingAccountCanChatOnlyWithItsBarangay() {
        signIn(JOSE, "Reyes2024", "Pending");
        ChatActivity roster = tab(ChatActivity.class);
        ViewGroup list = roster.findViewById(R.id.container_threads);
        // The Pending account still sees the full roster, but office rows other than its barangay
        // are locked.
        settle(() -> find(list, "Balete MDRRMO") != null);
        View mdrrmo = clickable(find(list, "Balete MDRRMO"));
        assertEquals("Available once your account is approved",
                ((TextView) mdrrmo.findViewById(R.id.tv_desc_thread)).getText().toString());
        // A locked row starts no activity and instead shows a pending-approval dialog.
        tap(mdrrmo);
        assertNull(shadowOf(roster).getNextStartedActivity());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Account Pending for Approval",
                ((TextView) notice.findViewById(R.id.tvSosResultTitle)).getText().toString());
        // The barangay row still opens a conversation, of roster type "barangay".
        tap(clickable(find(list, "Barangay Looc")));
        assertEquals("barangay", shadowOf(roster).getNextStartedActivity().getStringExtra("roster_type"));
    }

    @Test
    public void onlyTenPhotosAreTakenAtATime() throws Exception {
        signIn(MARIA, "Santos2024", "Active");
        ChatMessageActivity chat = conversation("Coast Guard Balete");
        ClipData clip = null;
        // Builds a ClipData of 12 readable URIs: the first creates the clip and the rest are added
        // as items.
        for (int i = 0; i < 12; i++) {
            Uri u = Uri.parse("content://gallery.example/many/" + i);
            shadowOf(app.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(jpeg(40, 30)));
            if (clip == null) clip = ClipData.newRawUri(null, u);
            else clip.addItem(new ClipData.Item(u));
        }
        attach(chat, R.id.row_choose_gallery);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, picked(clip));
        // Only the first 10 are kept, and a toast says so.
        assertEquals("You can send up to 10 photos at a time. The first 10 were added.",
                ShadowToast.getTextOfLatestToast());
        settle(() -> textOf(chat, R.id.tv_pending_image).equals("10 photos ready"));
        // With 10 already pending, the gallery is not launched again and a shorter toast is shown.
        attach(chat, R.id.row_choose_gallery);
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals("You can send up to 10 photos at a time.", ShadowToast.getTextOfLatestToast());
    }

    // ---- Helpers ----

    private void signIn(String email, String password, String status) {
        StandIn.signIn(email, password);
        AccountStatusCache.set(app, status, "");   // what the status poll stores
    }

    /** Opens a tab by tapping it in the bottom nav of the other tab. */
    private static <T extends BaseActivity> T tab(Class<T> type) {
        // Starts from the other tab and taps its nav item, the route a real user takes.
        Class<? extends BaseActivity> from = type == AnnounceActivity.class ? ChatActivity.class : AnnounceActivity.class;
        BaseActivity start = Robolectric.buildActivity(from).setup().get();
        tap(start.findViewById(type == AnnounceActivity.class ? R.id.nav_announce : R.id.nav_chat));
        Intent next = shadowOf(start).getNextStartedActivity();
        // Fails fast if the nav tap opened a different screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static ChatMessageActivity conversation(String office) {
        ChatActivity roster = tab(ChatActivity.class);
        ViewGroup list = roster.findViewById(R.id.container_threads);
        // Waits for the roster to list the office, then opens the conversation from the intent the
        // row tap starts.
        settle(() -> find(list, office) != null);
        tap(clickable(find(list, office)));
        return Robolectric.buildActivity(ChatMessageActivity.class,
                shadowOf(roster).getNextStartedActivity()).setup().get();
    }

    private static void attach(ChatMessageActivity chat, int row) {
        // The attach button opens a dialog, and the row id picks gallery or camera in it.
        tap(chat.findViewById(R.id.btn_attach));
        tap(ShadowDialog.getLatestDialog().findViewById(row));
    }

    /** What the gallery hands back. */
    private static Intent picked(ClipData uris) {
        Intent data = new Intent();
        data.setClipData(uris);
        return data;
    }

    /**
     * Types the text, sends it, and waits until it shows in the comment list.
     */
    private static void comment(AnnouncementDetailActivity d, String text) {
        ((EditText) d.findViewById(R.id.et_ann12_comment)).setText(text);
        tap(d.findViewById(R.id.btn_ann12_send));
        settle(() -> find(d.findViewById(R.id.container_ann12_comments), text) != null);
    }

    /** Runs the app's clock forward until the condition holds (replies arrive on other threads). */
    private static void settle(BooleanSupplier condition) {
        // Wall-clock limit of 15 seconds. On timeout the latest toast goes into the failure
        // message, since errors often surface as toasts.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting; toast: " + ShadowToast.getTextOfLatestToast());
            // Advances the paused main looper by 100 ms of app time, running delayed posts such as
            // polls and retries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep lets background threads deliver the results the loop waits
                // for.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static void tap(View v) {
        // performClick returns true only when a listener handled the click. Idling afterwards runs
        // whatever work the click posted.
        assertNotNull(v);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the exact text, not a prefix.
     */
    private static TextView find(View root, String text) {
        return find(root, text, false);
    }

    /** The first shown TextView whose text is (or, with prefix, starts with) the given text. */
    private static TextView find(View root, String text, boolean prefix) {
        // Only TextViews that are shown, meaning they and all their ancestors are visible, are
        // checked. EditTexts are skipped, so typed text never counts as rendered.
        if (root instanceof TextView && root.isShown() && !(root instanceof EditText)) {
            String t = ((TextView) root).getText().toString();
            if (prefix ? t.startsWith(text) : t.equals(text)) return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first in child order, returning the first match.
                TextView hit = find(((ViewGroup) root).getChildAt(i), text, prefix);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Counts children of the list that contain the text, so a row holding it twice counts once.
     */
    private static int count(ViewGroup list, String text) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) n++;
        return n;
    }

    /**
     * Climbs from the view through its parents to the first one with a click listener, or returns
     * null if the start is null.
     */
    private static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** The child of the list that holds the text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /**
     * A child counts as a photo row only if it has an iv_attachment view that is VISIBLE, not
     * merely present.
     */
    private static List<View> attachments(ViewGroup list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View img = list.getChildAt(i).findViewById(R.id.iv_attachment);
            if (img != null && img.getVisibility() == View.VISIBLE) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * The image view of the first photo row, or null while none has rendered.
     */
    private static View attachment(ChatMessageActivity chat) {
        List<View> rows = attachments(chat.findViewById(R.id.container_messages));
        return rows.isEmpty() ? null : rows.get(0).findViewById(R.id.iv_attachment);
    }

    /**
     * Reads the activity's private set of message ids it has drawn.
     */
    private static int renderedIds(ChatMessageActivity chat) {
        return ((java.util.Set<?>) ReflectionHelpers.getField(chat, "renderedMessageIds")).size();
    }

    /**
     * Assumes the id belongs to a TextView in that activity.
     */
    private static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Wraps JSONException so lambdas and helpers need not declare it.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A solid-colour ARGB bitmap of the given size, compressed to JPEG at quality 90.
     */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Entry MSCALE_X of the 3x3 image matrix is the horizontal scale.
     */
    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /**
     * Down time and event time are both now. The event has one pointer and no meta state.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Two fingers moving apart over the view. */
    private static void pinch(View v) {
        // Both fingers stay on the diagonal through the centre, mirrored around it.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        // Offsets from the centre for each event. At 40 the fingers are 80 px apart on each axis,
        // and at 120 they are 240 apart, so the spread grows.
        float[][] steps = {{20, 20}, {20, 20}, {40, 40}, {80, 80}, {120, 120}, {120, 120}};
        // The second finger's down and up carry pointer index 1 shifted into the action bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - steps[i][0];
            a.y = cy - steps[i][1];
            b.x = cx + steps[i][0];
            b.y = cy + steps[i][1];
            // The first event has only one pointer down, so its count is 1 while the arrays still
            // hold two.
            int n = i == 0 ? 1 : 2;
            // Events are spaced 20 ms apart. The trailing arguments are metaState, buttonState, x
            // and y precision, deviceId, edgeFlags, source and flags.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, actions[i], n, p,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifts the remaining first finger at its last position, ending the gesture.
        touch(v, MotionEvent.ACTION_UP, cx - 120, cy - 120);
    }
}
