/*
 * Shows one chat conversation as bubble rows added to a vertical LinearLayout inside a ScrollView,
 * refreshed by a main-thread Handler poll that asks chat_messages.php only for messages newer than
 * lastMessageId. Sending is optimistic: sendMessage turns the typed text and each selected photo
 * into a local PendingSend bubble and queues it, and pumpSendQueue posts the queue one request at
 * a time. When the server copy of a sent message comes back through the poll,
 * removeMatchingPending drops the local bubble and the real row is rendered in its place. Photos
 * are copied and resized one after another on a single background executor, counted by
 * preparingPhotos, and handed to pendingImages on the UI thread. The same poll response carries a
 * typing name and a seen marker, applied by setTyping and applySeen, and a static weak reference
 * to the resumed instance lets a push trigger an immediate poll.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation screen for one chat thread.
 * <p>
 * The conversation itself is built as plain bubble views inside a ScrollView.
 * New messages are picked up by polling chat_messages.php with after_id. The
 * composer sends text and up to ten photos from the gallery or the camera.
 */
public class ChatMessageActivity extends AppCompatActivity {

    /**
     * Zero means no server thread yet. fetchMessages then makes no request, and the first accepted
     * send replaces this with the thread_id the server returns.
     */
    private int threadId = 0;
    /**
     * Picks the header caption in bindHeader, and is posted with rosterId on every send whether or
     * not threadId is known. Both fall back to "" when the intent extra is missing.
     */
    private String rosterType = "";
    private String rosterId = "";
    private String displayName = "";
    /**
     * Highest server id rendered so far, sent as after_id so each poll asks only for newer rows.
     * It starts at 0, so the first poll asks for everything after id 0.
     */
    private int lastMessageId = 0;

    // Renders a sender label only when the sender "group" changes, so the
    // rhythm isn't cluttered by a repeated name on every bubble in a run.
    private String lastRenderedSenderKey = null;
    // yyyy-MM-dd of the last message we rendered a date separator for.
    private String lastRenderedDayKey = null;
    // IDs already in the conversation — guards the instant-send echo and
    // after_id polling from adding the same message twice.
    private final Set<Integer> renderedMessageIds = new HashSet<>();

    // Outgoing messages awaiting delivery, rendered instantly on Send.
    private static final int SEND_SENDING = 0;
    /**
     * Lifecycle of a PendingSend: QUEUED on Send or retry, SENDING while its post is in flight,
     * SENT once the server accepts it, FAILED on rejection or network error. bindPendingState
     * draws each state.
     */
    private static final int SEND_SENT = 1;
    private static final int SEND_FAILED = 2;
    private static final int SEND_QUEUED = 3; // waiting its turn (send-order queue)
    /**
     * One optimistic outgoing bubble. It holds the payload and its own view, so the queue, the
     * retry listener and echo matching all act on the same object.
     */
    private static final class PendingSend {
        final String body;
        final File image;          // optimized image file, or null
        /**
         * Assigned in sendMessage right after construction, before bindPendingState is first
         * called.
         */
        View bubble;
        int state = SEND_SENDING;
        /**
         * Stays 0 until the post succeeds. removeMatchingPending tries this id before it falls
         * back to matching on content.
         */
        int serverId = 0;          // set once the server confirms this send
        // Set once the real message has replaced this bubble.
        boolean done = false;
        PendingSend(String body, File image) { this.body = body; this.image = image; }
    }
    /**
     * Every unresolved optimistic bubble in creation order. Entries leave only when
     * removeMatchingPending matches an incoming message, so failed bubbles stay here and can still
     * be retried.
     */
    private final List<PendingSend> pendingSends = new ArrayList<>();
    /**
     * Stays false until the first poll returns or fails. While false the progress spinner may
     * show, and the first batch always scrolls to the bottom.
     */
    private boolean firstLoadDone = false;

    /**
     * The cap counts photos already in pendingImages plus those still being prepared, in the
     * chooser, in the camera path and in onImagesPicked.
     */
    private static final int MAX_PHOTOS = 10;
    // Selected photos; each becomes its own bubble on Send.
    private final List<File> pendingImages = new ArrayList<>();
    // Photos currently being resized off the main thread; keeps Send from
    // racing the pipeline before it lands in pendingImages.
    private int preparingPhotos = 0;
    // Outbox: each pending bubble is sent in order when its turn comes — one
    // shot, failure = bubble + retry.
    private final ArrayDeque<PendingSend> sendQueue = new ArrayDeque<>();
    /**
     * True while exactly one post is in flight. pumpSendQueue returns early while it is set, so
     * bubbles go out one at a time in queue order.
     */
    private boolean sendBusy = false;
    /**
     * A single thread, so photos are copied and resized one after another. onDestroy shuts it
     * down.
     */
    private final ExecutorService photoExecutor = Executors.newSingleThreadExecutor();

    private EditText etMessage;
    private ImageView btnSend;
    private ImageView btnAttach;
    private TextView tvPendingImage;
    private View pendingImageCard;
    private LinearLayout pendingStrip;

    /**
     * Set just before the camera is launched and cleared once the result arrives.
     * onSaveInstanceState and onCreate carry it across recreation.
     */
    private File pendingCameraFile = null; // temp file the camera writes into

    /**
     * All three launchers are registered in onCreate because AndroidX requires
     * registerForActivityResult to be called before the activity is started.
     */
    private ActivityResultLauncher<String> pickImagesLauncher;   // GetMultipleContents
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;

    // ---------------------------------------------------------------------
    // Live-feel extras: auto-poll, read receipts, typing, date dividers,
    // audio cue.
    // ---------------------------------------------------------------------

    private TextView tvChatTitle;
    /**
     * Kept so setTyping can put the roster caption back once nobody is typing.
     */
    private String captionDefault = null;   // "Municipal office" etc.

    /**
     * Inflated once on first use and reused. It is attached to the end of the message container
     * only while someone is typing.
     */
    private View typingView = null;         // the "… is typing" bubble row
    private String typingName = null;
    /**
     * Time of the last chat_typing.php post. sendMessage resets it to 0 so the next keystroke
     * pings at once.
     */
    private long lastTypingPing = 0;
    /**
     * Three dot animators. stopTypingAnim empties the list, and setTyping reads an empty list as
     * "animation stopped".
     */
    private final List<android.animation.Animator> typingAnims = new ArrayList<>();

    /**
     * Runs on the main looper, so fetchMessages and the view updates it starts happen on the UI
     * thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls, then posts itself again, which forms a single repeating chain. The delay is 1.5 s if
     * lastActivity is within the last 60 s, otherwise 4 s: typing 30 s ago gives 1500 ms, 90 s ago
     * gives 4000 ms. Anything that posts it again removes pending callbacks first so only one
     * chain runs.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            fetchMessages();
            boolean active = System.currentTimeMillis() - lastActivity < ACTIVE_WINDOW_MS;
            pollHandler.postDelayed(this, active ? POLL_ACTIVE_MS : POLL_INTERVAL_MS);
        }
    };

    // The open conversation is exposed only while resumed, so a push for its
    // thread can trigger an immediate poll.
    private static final long POLL_ACTIVE_MS = 1_500;
    private static final long POLL_INTERVAL_MS = 4_000;
    private static final long ACTIVE_WINDOW_MS = 60_000;     // fast for 1 min after activity
    /**
     * Touched by typing, sending, newly rendered messages, a remote typing name and pushes for
     * this thread, each of which switches the poll to its fast rate.
     */
    private long lastActivity = 0;
    /**
     * Holds only the currently resumed instance. The weak reference keeps this static field from
     * holding on to a destroyed activity.
     */
    private static java.lang.ref.WeakReference<ChatMessageActivity> sOpen =
            new java.lang.ref.WeakReference<>(null);

    private void bumpActivity() { lastActivity = System.currentTimeMillis(); }

    /** Called when a chat push arrives for a thread; polls at once if that thread is open. */
    public static void onPushForThread(int pushedThreadId) {
        // Posts to the main looper so the check and the poll run on the UI thread whatever thread
        // the push arrives on. Removing pending callbacks before posting makes the poll run now
        // instead of at its next slot, without starting a second chain, and bumpActivity keeps the
        // following polls at the fast rate.
        new Handler(Looper.getMainLooper()).post(() -> {
            ChatMessageActivity a = sOpen.get();
            // A conversation with no server thread yet has nothing to poll, so pushes are ignored
            // until the first send sets threadId.
            if (a == null || a.isFinishing() || a.threadId == 0) return;
            if (a.threadId == pushedThreadId) {
                a.bumpActivity();
                a.pollHandler.removeCallbacks(a.pollRunnable);
                a.pollHandler.post(a.pollRunnable);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the camera result is delivered, because onPictureTaken reads
        // pendingCameraFile to find the photo after the activity was recreated behind the camera
        // app.
        String savedCameraPath = savedInstanceState != null
                ? savedInstanceState.getString("pending_camera_file") : null;
        if (savedCameraPath != null) pendingCameraFile = new File(savedCameraPath);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_chat_message);
        Fit.attach(this);
        // Pads the root by the system bars and by whichever bottom inset is larger, the navigation
        // bar or the keyboard, so the composer stays above the keyboard. For example, bars.bottom
        // 48 and ime.bottom 900 give a bottom padding of 900.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main), (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                    v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                    return insets;
                });

        Intent it = getIntent();
        threadId = it.getIntExtra("thread_id", 0);
        // Missing string extras are normalised right below: empty roster fields and a generic
        // "Conversation" title.
        rosterType = it.getStringExtra("roster_type");
        rosterId = it.getStringExtra("roster_id");
        displayName = it.getStringExtra("display_name");
        if (rosterType == null) rosterType = "";
        if (rosterId == null) rosterId = "";
        if (displayName == null) displayName = "Conversation";

        containerMessages = findViewById(R.id.container_messages);
        scrollMessages = findViewById(R.id.scroll_messages);
        progressMessages = findViewById(R.id.progress_messages);
        tvEmptyMessages = findViewById(R.id.tv_empty_messages);
        etMessage = findViewById(R.id.et_message);
        btnSend = findViewById(R.id.btn_send);
        btnAttach = findViewById(R.id.btn_attach);
        tvPendingImage = findViewById(R.id.tv_pending_image);
        tvChatTitle = findViewById(R.id.tv_chat_title);
        pendingImageCard = findViewById(R.id.pending_image_card);
        pendingStrip = findViewById(R.id.pending_strip);

        tvChatTitle.setText(displayName);
        bindHeader();
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Gallery results go to onImagesPicked, camera results to onPictureTaken, and a granted
        // camera permission goes straight on to launchCamera.
        pickImagesLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onImagesPicked);
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPictureTaken);
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) launchCamera();
            else Toast.makeText(this, "Camera permission is needed to take a photo.", Toast.LENGTH_SHORT).show();
        });
        btnAttach.setOnClickListener(v -> showAttachChooser());

        btnSend.setOnClickListener(v -> sendMessage());
        findViewById(R.id.btn_remove_pending).setOnClickListener(v -> clearPendingImage());
        // Every edit refreshes the Send glyph. Non-blank text also counts as activity and pings
        // the typing endpoint, and pingTyping throttles those pings.
        etMessage.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                updateSendButtonLook();
                if (s != null && s.toString().trim().length() > 0) { bumpActivity(); pingTyping(); }
            }
        });
        // Sets the initial glyph state, which is inactive because the field and pendingImages both
        // start empty.
        updateSendButtonLook();
    }

    // ---- Avatar / presence-caption header ----

    private void bindHeader() {
        // Avatar drawing is handed to ChatActivity.bindAvatar with this conversation's roster
        // fields and display name.
        MaterialCardView avatar = findViewById(R.id.avatar_chat);
        android.widget.TextView initials = findViewById(R.id.tv_avatar_initials);
        ImageView logo = findViewById(R.id.iv_avatar_logo);
        ImageView photo = findViewById(R.id.iv_avatar_photo);
        ChatActivity.bindAvatar(this, avatar, initials, logo, photo,
                rosterType, rosterId, displayName, 42);

        // The caption depends only on rosterType. Any other type has no caption and the caption
        // view is hidden.
        String caption;
        if ("department".equals(rosterType)) caption = "Municipal office";
        else if ("barangay".equals(rosterType)) caption = "Your barangay";
        else if ("dev".equals(rosterType)) caption = "App support";
        else caption = null;
        captionDefault = caption;
        TextView tvCaption = findViewById(R.id.tv_chat_caption);
        if (caption != null) { tvCaption.setText(caption); tvCaption.setVisibility(android.view.View.VISIBLE); }
        else tvCaption.setVisibility(android.view.View.GONE);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow discards queued photo jobs. A job already running still posts to the UI
        // thread, where the isFinishing/isDestroyed check drops its result.
        photoExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target file across recreation while the camera app is in front.
        if (pendingCameraFile != null) {
            outState.putString("pending_camera_file", pendingCameraFile.getAbsolutePath());
        }
    }

    private void updateSendButtonLook() {
        // The Send glyph is activated once there is something to send
        // (typed text or a photo).
        boolean hasText = etMessage.getText() != null
                && etMessage.getText().toString().trim().length() > 0;
        // Only the activated state changes; Send stays clickable, and sendMessage itself ignores
        // an empty composer.
        btnSend.setActivated(hasText || !pendingImages.isEmpty());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here is what lets onPushForThread find this screen. The poll chain restarts
        // right away at the fast rate.
        sOpen = new java.lang.ref.WeakReference<>(this);
        bumpActivity();
        pollHandler.post(pollRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it still points here, because another conversation screen may already
        // have resumed and registered itself.
        if (sOpen.get() == this) sOpen = new java.lang.ref.WeakReference<>(null);
        // Polling stops while the screen is not in front, and the endless dot animators are
        // cancelled. setTyping restarts them when the typing bubble is still attached.
        pollHandler.removeCallbacks(pollRunnable);
        stopTypingAnim();
    }

    /**
     * Assigned in onCreate, before the first poll is posted from onResume.
     */
    private View progressMessages;
    private TextView tvEmptyMessages;
    private ScrollView scrollMessages;
    private LinearLayout containerMessages;

    private void fetchMessages() {
        // With no thread there is nothing to fetch. The first load is marked done, and the empty
        // text shows only if the container has no rows, so optimistic bubbles keep it hidden.
        if (threadId == 0) {
            progressMessages.setVisibility(View.GONE);
            firstLoadDone = true;
            tvEmptyMessages.setVisibility(containerMessages.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            return;
        }

        // after_id asks only for messages above the highest id rendered so far.
        String url = ApiConfig.USER_BASE_URL + "chat_messages.php?thread_id=" + threadId
                + "&after_id=" + lastMessageId;
        // The spinner appears only on the very first load into an empty list. Later polls run
        // silently.
        if (!firstLoadDone && containerMessages.getChildCount() == 0) progressMessages.setVisibility(View.VISIBLE);

        ApiClient.getInstance(this).getAbsolute(url, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                progressMessages.setVisibility(View.GONE);
                // Read before the flag flips, so appendMessages knows this is the first batch and
                // scrolls to its end.
                boolean wasFirstLoad = !firstLoadDone;
                firstLoadDone = true;

                // A response without success=true leaves messages, typing indicator and read
                // receipts unchanged.
                if (!body.optBoolean("success", false)) return;

                JSONArray msgs = body.optJSONArray("messages");
                appendMessages(msgs, wasFirstLoad);

                // Typing indicator + read-receipt marker ride the same response.
                String typing = (body.has("typing") && !body.isNull("typing"))
                        ? body.optString("typing", null) : null;
                setTyping(typing);
                if (typing != null) bumpActivity();
                // When the key holds null rather than an object, applySeen gets null, seenId
                // becomes 0, and every tracked bubble takes the "Sent" form.
                if (body.has("seen")) applySeen(body.optJSONObject("seen"));
            }

            @Override public void onError(String message) {
                progressMessages.setVisibility(View.GONE);
                firstLoadDone = true;
            }
        });
    }

    /**
     * Chat image boxes are 240dp on the long side and 9/16 of that on the short side. At density
     * 2.0 that is 480 by 270 px, swapped for portrait images.
     */
    private static final int CHAT_IMAGE_LONG_SIDE_DP = 240;
    private static final float CHAT_IMAGE_SHORT_RATIO = 9f / 16f;

    private void appendMessages(JSONArray msgs, boolean wasFirstLoad) {
        // An empty batch changes nothing except the empty text, and lastMessageId stays where it
        // was.
        if (msgs == null || msgs.length() == 0) {
            tvEmptyMessages.setVisibility(containerMessages.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            return;
        }
        tvEmptyMessages.setVisibility(View.GONE);

        // Only chase the bottom if we were already there (so the user can
        // scroll up to re-read history without being yanked down on each poll).
        boolean followNew = wasFirstLoad || isNearBottom();
        int added = 0;

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;

            int id = m.optInt("id", 0);
            // Real message already on screen (including our own optimistic echo
            // landing via after_id) — don't render it twice.
            if (id != 0 && renderedMessageIds.contains(id)) continue;
            String side = m.optString("side", "them");
            boolean isMe = "me".equals(side);
            String senderName = m.optString("name", "");
            String body = m.optString("body", "");
            // Checked with isNull first so an explicit JSON null counts as no attachment rather
            // than as a string value.
            String attachUrl = m.isNull("attachment_url") ? null : m.optString("attachment_url", null);
            String sentAt = m.optString("sent_at", "");

            // If this real message answers one of our optimistic echoes, drop
            // the echo bubble before rendering the real one.
            if (isMe) removeMatchingPending(id, body, attachUrl != null && !attachUrl.isEmpty());
            // The separator goes in before the row. When a new day starts it resets
            // lastRenderedSenderKey, so the first message after the pill names its sender.
            addDateSeparatorIfNeeded(sentAt);

            View row = inflater.inflate(isMe ? R.layout.item_message_me : R.layout.item_message_them,
                    containerMessages, false);
            TextView tvBody = row.findViewById(R.id.tv_body);
            TextView tvTime = row.findViewById(R.id.tv_time);
            ImageView img = row.findViewById(R.id.iv_attachment);
            View wrap = row.findViewById(R.id.bubble_text_wrap);

            // Show the sender name above their bubble only when the sender
            // group changes.
            String senderKey = isMe ? "me" : ("them:" + senderName);
            if (!isMe) {
                TextView tvSender = row.findViewById(R.id.tv_sender_name);
                if (tvSender != null) {
                    if (senderKey.equals(lastRenderedSenderKey)) {
                        tvSender.setVisibility(View.GONE);
                    } else {
                        tvSender.setVisibility(View.VISIBLE);
                        tvSender.setText(senderName);
                    }
                }
            }
            // Updated for our rows too, so a run from the other side is broken by one of ours.
            lastRenderedSenderKey = senderKey;

            // A photo-only message hides the text part of the bubble entirely.
            if (body != null && !body.isEmpty()) {
                tvBody.setText(body);
                if (wrap != null) wrap.setVisibility(View.VISIBLE);
            } else {
                if (wrap != null) wrap.setVisibility(View.GONE);
            }
            // Our rows start as "Sent · time". applySeen later rewrites them from the seen marker.
            tvTime.setText(isMe ? "Sent · " + formatTime(sentAt) : formatTime(sentAt));
            if (isMe) {
                ImageView st = row.findViewById(R.id.iv_msg_status);
                if (st != null) st.setVisibility(View.VISIBLE);
                // The row and its plain time are remembered so applySeen can restyle the row on
                // every poll. Rows with id 0 are not tracked.
                if (id != 0) { myBubbles.put(id, row); myTimes.put(id, formatTime(sentAt)); }
            }

            if (attachUrl != null && !attachUrl.isEmpty()) {
                img.setVisibility(View.VISIBLE);
                // The transition name comes from the message id, so the viewer's shared-element
                // animation lines up with this image.
                loadImageInto(img, resolveMediaUrl(attachUrl), "chat_photo_" + id);
            } else {
                // With no attachment only the click listener is cleared. The image keeps whatever
                // visibility the layout gives it.
                img.setOnClickListener(null);
            }

            containerMessages.addView(row);
            added++;
            // Track rendered ids and the newest id for after_id polling.
            if (id != 0) renderedMessageIds.add(id);
            if (id > lastMessageId) lastMessageId = id;
        }

        // Keep the in-thread typing bubble last.
        if (typingView != null && typingView.getParent() != null) {
            containerMessages.removeView(typingView);
            containerMessages.addView(typingView);
        }

        // Incoming rows count as activity, which keeps the poll fast while a conversation is live.
        if (added > 0) bumpActivity();
        if (added > 0 && followNew) scrollToBottom();
    }

    /**
     * Read receipts: {seen: {id, at}} from chat_messages.php. The message the
     * other side has last read shows "Seen · 1:04 PM"; earlier outgoing bubbles
     * show their plain time and later ones "Sent · time".
     */
    private final java.util.LinkedHashMap<Integer, View> myBubbles = new java.util.LinkedHashMap<>();
    /**
     * Plain h:mm a time per message id, used by applySeen to rebuild the time text whichever state
     * a bubble is in.
     */
    private final Map<Integer, String> myTimes = new HashMap<>();

    /**
     * Rewrites every tracked outgoing row on each call, so the marker moves forward as the seen id
     * advances. Example: rows 10, 12 and 15 with seen id 12 at 13:04 give row 10 its plain time
     * and no icon, row 12 "Seen · 1:04 PM" in blue with checks, and row 15 "Sent · time" with
     * muted checks.
     */
    private void applySeen(JSONObject seen) {
        int seenId = seen != null ? seen.optInt("id", 0) : 0;
        // An absent or null time leaves seenAt empty, and the seen row then reads just "Seen".
        String seenAt = seen != null && !seen.isNull("at") ? formatTime(seen.optString("at", "")) : "";
        int muted = ContextCompat.getColor(this, R.color.ui_muted);
        int blue = ContextCompat.getColor(this, R.color.brand_blue);
        for (Map.Entry<Integer, View> e : myBubbles.entrySet()) {
            int id = e.getKey();
            View row = e.getValue();
            TextView tvTime = row.findViewById(R.id.tv_time);
            ImageView st = row.findViewById(R.id.iv_msg_status);
            String plain = myTimes.containsKey(id) ? myTimes.get(id) : "";
            // Rows missing either view are skipped instead of half-styled.
            if (tvTime == null || st == null) continue;
            if (id == seenId) {
                tvTime.setText(seenAt.isEmpty() ? "Seen" : ("Seen · " + seenAt));
                tvTime.setTextColor(blue);
                tvTime.setTypeface(ResourcesCompat.getFont(this, R.font.poppins_semibold));
                st.setImageResource(R.drawable.ui_ic_checks);
                ImageViewCompat.setImageTintList(st, ColorStateList.valueOf(blue));
                st.setVisibility(View.VISIBLE);
            } else if (id < seenId) {
                // Earlier messages are implicitly read.
                tvTime.setText(plain);
                tvTime.setTextColor(muted);
                tvTime.setTypeface(ResourcesCompat.getFont(this, R.font.poppins));
                st.setVisibility(View.GONE);
            } else {
                tvTime.setText("Sent · " + plain);
                tvTime.setTextColor(muted);
                tvTime.setTypeface(ResourcesCompat.getFont(this, R.font.poppins));
                st.setImageResource(R.drawable.ui_ic_checks);
                ImageViewCompat.setImageTintList(st, ColorStateList.valueOf(muted));
                st.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A typing name (or null) from chat_messages.php. Shows an in-thread
     * bubble with animated dots plus a "typing…" caption under the header;
     * the caption falls back to the roster caption when clear.
     */
    private void setTyping(String name) {
        // A blank name is treated like null, so whitespace from the server clears the indicator.
        if (name != null && name.trim().isEmpty()) name = null;
        TextView tvCaption = findViewById(R.id.tv_chat_caption);

        if (name != null) {
            tvCaption.setText("typing…");
            tvCaption.setTextColor(ContextCompat.getColor(this, R.color.ui_blue));
            tvCaption.setVisibility(View.VISIBLE);

            // Created lazily on the first typing signal and reused after that.
            if (typingView == null) {
                typingView = LayoutInflater.from(this).inflate(R.layout.item_typing, containerMessages, false);
            }
            ((TextView) typingView.findViewById(R.id.tv_typing_name)).setText(name);
            // On first attach, nearness to the bottom is checked before adding the row, so the
            // bubble's own height does not decide whether to follow it.
            if (typingView.getParent() == null) {
                boolean follow = isNearBottom();
                containerMessages.addView(typingView);
                startTypingAnim();
                if (follow) scrollToBottom();
            } else if (typingAnims.isEmpty()) {
                startTypingAnim();
            }
        } else {
            // When typing ends, the caption returns to the slate colour and the roster caption, or
            // is hidden if there is none.
            tvCaption.setTextColor(ContextCompat.getColor(this, R.color.ui_slate));
            if (captionDefault != null) { tvCaption.setText(captionDefault); tvCaption.setVisibility(View.VISIBLE); }
            else tvCaption.setVisibility(View.GONE);

            if (typingView != null && typingView.getParent() != null) {
                stopTypingAnim();
                containerMessages.removeView(typingView);
            }
        }
        typingName = name;
    }

    /**
     * Cancels any running set first so repeated calls never stack animators. Each dot pulses alpha
     * 0.3 to 1 to 0.3 over 1100 ms, started 0, 160 and 320 ms apart so the pulse travels across
     * the dots, and repeats until stopTypingAnim.
     */
    private void startTypingAnim() {
        stopTypingAnim();
        int[] dots = {R.id.dot1, R.id.dot2, R.id.dot3};
        for (int i = 0; i < dots.length; i++) {
            View d = typingView.findViewById(dots[i]);
            android.animation.ObjectAnimator a = android.animation.ObjectAnimator
                    .ofFloat(d, "alpha", 0.3f, 1f, 0.3f);
            a.setDuration(1100);
            a.setStartDelay(i * 160L);
            a.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            a.start();
            typingAnims.add(a);
        }
    }

    /**
     * Clearing the list as well as cancelling matters: setTyping treats an empty list as "not
     * animating".
     */
    private void stopTypingAnim() {
        for (android.animation.Animator a : typingAnims) a.cancel();
        typingAnims.clear();
    }

    /** Tell the other side we're typing (throttled to one ping per 3s). */
    private void pingTyping() {
        // With no server thread there is nothing to tell.
        if (threadId == 0) return;
        long now = System.currentTimeMillis();
        // Example: a ping at t=0 ms, a keystroke at 2000 ms is skipped, and one at 3100 ms pings
        // again.
        if (now - lastTypingPing < 3000) return;
        lastTypingPing = now;
        try {
            JSONObject body = new JSONObject();
            body.put("thread_id", threadId);
            // The result is ignored on both paths; a lost ping only delays the other side's
            // indicator.
            ApiClient.getInstance(this).postAbsolute(
                    ApiConfig.USER_BASE_URL + "chat_typing.php", body, new ApiClient.JsonCallback() {
                        @Override public void onSuccess(int httpCode, JSONObject b) {}
                        @Override public void onError(String message) {}
                    });
        } catch (JSONException ignored) {}
    }

    /** Soft audio cue for an incoming message, if sound is enabled. */
    private void playIncomingSound() {
        // Returns silently when the user has turned chat sound off.
        if (!NotificationPrefs.isSoundEnabled(this)) return;
        try {
            // MediaPlayer.create returns null when the player can't be prepared, and the player
            // releases itself once playback completes.
            android.media.MediaPlayer mp = android.media.MediaPlayer
                    .create(this, R.raw.imergency_notification);
            if (mp == null) return;
            mp.setOnCompletionListener(android.media.MediaPlayer::release);
            mp.start();
        } catch (Exception ignored) {}
    }

    private void sendMessage() {
        String body = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";
        // Sending waits until every photo in the pipeline has reached pendingImages, so a batch is
        // never split across two sends.
        if (preparingPhotos > 0) {
            Toast.makeText(this, "Preparing your photos… one moment.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing happens with no text and no photos.
        if (body.isEmpty() && pendingImages.isEmpty()) return;

        // Outbox: one optimistic bubble per photo (first bubble carries the
        // text) — instant feedback, sent in order, one shot each, and any
        // failure parks on that bubble with a tap-to-retry.
        List<File> images = new ArrayList<>(pendingImages);
        // At least one bubble is always built. Text alone gives one bubble, and text with three
        // photos gives three bubbles with the text on the first and "" on the other two.
        int n = Math.max(1, images.size());
        for (int i = 0; i < n; i++) {
            PendingSend p = new PendingSend(i == 0 ? body : "",
                    images.isEmpty() ? null : images.get(i));
            // Every new bubble starts QUEUED; pumpSendQueue marks one SENDING only when its post
            // actually starts.
            p.state = SEND_QUEUED;
            p.bubble = buildPendingBubble(p);
            bindPendingState(p);
            containerMessages.addView(p.bubble);
            pendingSends.add(p);
            sendQueue.add(p);
        }
        lastRenderedSenderKey = "me";   // our bubbles group together, no repeat name

        bumpActivity();
        tvEmptyMessages.setVisibility(View.GONE);
        etMessage.setText("");
        // Reset so the next keystroke after sending pings typing at once.
        lastTypingPing = 0L;
        pendingImages.clear();
        // preparingPhotos is 0 here, so the attachment card is hidden as well as emptied.
        clearPendingImage();   // previews are consumed by the bubbles
        scrollToBottom();
        // Starts the queue; if a post is already in flight, the new bubbles wait behind it.
        pumpSendQueue();
    }

    private void pumpSendQueue() {
        // Only one post at a time. Each completion callback clears sendBusy and calls this again
        // to take the next bubble.
        if (sendBusy) return;
        PendingSend p = sendQueue.poll();
        while (p != null && p.done) p = sendQueue.poll();  // swept earlier by a fetch echo
        if (p == null) return;
        postPendingSend(p);
    }

    /**
     * Marks the bubble SENDING and sets sendBusy before the request, so a retry tap or a new Send
     * while it is in flight only adds to the queue.
     */
    private void postPendingSend(PendingSend p) {
        p.state = SEND_SENDING;
        bindPendingState(p);
        sendBusy = true;
        Map<String, String> textFields = new HashMap<>();
        // thread_id is sent only once known. The roster fields go with every post.
        if (threadId != 0) textFields.put("thread_id", String.valueOf(threadId));
        textFields.put("roster_type", rosterType);
        textFields.put("roster_id", rosterId);
        textFields.put("body", p.body);

        File imageToSend = p.image;
        ApiClient.getInstance(this).postMultipartAbsolute(
                ApiConfig.USER_BASE_URL + "chat_messages.php",
                textFields, "image", imageToSend,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject responseBody) {
                        // Cleared first on every path, so the pumpSendQueue calls below can start
                        // the next bubble.
                        sendBusy = false;
                        // A rejection parks this bubble as FAILED and the queue moves on, so one
                        // failure doesn't block the bubbles behind it. It stays failed until
                        // tapped.
                        if (!responseBody.optBoolean("success", false)) {
                            Toast.makeText(ChatMessageActivity.this,
                                    responseBody.optString("error", "Couldn't send message."),
                                    Toast.LENGTH_SHORT).show();
                            p.state = SEND_FAILED;
                            bindPendingState(p);
                            pumpSendQueue();
                            return;
                        }
                        // The first message of a new conversation brings back its thread_id, which
                        // turns polling on for that thread.
                        threadId = responseBody.optInt("thread_id", threadId);
                        // Lets removeMatchingPending match the real message to this bubble by id
                        // instead of by content.
                        p.serverId = responseBody.optInt("message_id", 0);
                        p.state = SEND_SENT;
                        bindPendingState(p);
                        // Polls straight away so the real message replaces the bubble without
                        // waiting for the next scheduled poll.
                        fetchMessages();
                        pumpSendQueue();
                    }

                    @Override public void onError(String message) {
                        // A transport error is handled like a rejection, but the toast shows the
                        // client's error text.
                        sendBusy = false;
                        Toast.makeText(ChatMessageActivity.this, message, Toast.LENGTH_SHORT).show();
                        p.state = SEND_FAILED;
                        bindPendingState(p);
                        pumpSendQueue();
                    }
                });
    }

    /** An optimistic outgoing bubble — dimmed while Sending, retry-tappable on fail. */
    private View buildPendingBubble(PendingSend p) {
        // Uses the same layout as a real outgoing row, so replacing it with the server copy
        // doesn't shift the style.
        LayoutInflater inflater = LayoutInflater.from(this);
        View row = inflater.inflate(R.layout.item_message_me, containerMessages, false);
        TextView tvBody = row.findViewById(R.id.tv_body);
        View wrap = row.findViewById(R.id.bubble_text_wrap);
        ImageView img = row.findViewById(R.id.iv_attachment);

        if (!p.body.isEmpty()) { tvBody.setText(p.body); wrap.setVisibility(View.VISIBLE); }
        else wrap.setVisibility(View.GONE);

        if (p.image != null) {
            img.setVisibility(View.VISIBLE);
            // The box size comes from a bounds-only decode, which reads width and height without
            // loading pixels. At density 3 the long side is 720 px and the short side 405 px, so a
            // taller-than-wide photo gets a 405 by 720 box.
            float density = getResources().getDisplayMetrics().density;
            int longPx = (int) (CHAT_IMAGE_LONG_SIDE_DP * density);
            int shortPx = (int) (longPx * CHAT_IMAGE_SHORT_RATIO);
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(p.image.getAbsolutePath(), o);
            boolean portrait = o.outHeight > o.outWidth;
            applyChatImageBox(img, p.image.getAbsolutePath(),
                    portrait ? shortPx : longPx, portrait ? longPx : shortPx,
                    (int) (CHAT_IMAGE_RADIUS_DP * density));
        }

        // Only a FAILED bubble that hasn't been matched yet can be retried. It goes to the back of
        // the queue and waits its turn if another post is in flight.
        View.OnClickListener retry = v -> {
            if (p.state == SEND_FAILED && !p.done) {
                p.state = SEND_QUEUED;
                bindPendingState(p);
                sendQueue.add(p);
                pumpSendQueue();
            }
        };
        // Attached to the row, the text part and the image, so a tap anywhere on the bubble
        // retries.
        row.setOnClickListener(retry);
        wrap.setOnClickListener(retry);
        img.setOnClickListener(retry);
        return row;
    }

    private void bindPendingState(PendingSend p) {
        // Bubbles already replaced by their real message are left untouched.
        if (p.bubble == null || p.done) return;
        TextView tvTime = p.bubble.findViewById(R.id.tv_time);
        ImageView st = p.bubble.findViewById(R.id.iv_msg_status);
        View wrap = p.bubble.findViewById(R.id.bubble_text_wrap);
        TextView tvBody = p.bubble.findViewById(R.id.tv_body);
        int muted = ContextCompat.getColor(this, R.color.ui_muted);
        // The failed look is the red "Tap to retry" text, the alert icon and the failed bubble
        // background, at full opacity.
        if (p.state == SEND_FAILED) {
            int red = ContextCompat.getColor(this, R.color.ui_red);
            tvTime.setText("Not sent · Tap to retry");
            tvTime.setTextColor(red);
            st.setImageResource(R.drawable.ui_ic_alert);
            ImageViewCompat.setImageTintList(st, ColorStateList.valueOf(red));
            st.setVisibility(View.VISIBLE);
            wrap.setBackgroundResource(R.drawable.chat12_bubble_me_failed);
            tvBody.setTextColor(0xFF33435A);
            p.bubble.setAlpha(1f);
        } else {
            tvTime.setTextColor(muted);
            wrap.setBackgroundResource(R.drawable.chat12_bubble_me);
            tvBody.setTextColor(ContextCompat.getColor(this, R.color.ui_surface));
            // The SENT time is the device clock at the moment of acceptance, not the server's
            // sent_at. The real row brings the server time when it replaces this bubble.
            if (p.state == SEND_SENT) {
                // Bubble stays until the matching real message arrives via
                // after_id.
                tvTime.setText("Sent · " + new SimpleDateFormat("h:mm a",
                        Locale.US).format(new java.util.Date()));
                st.setImageResource(R.drawable.ui_ic_checks);
                ImageViewCompat.setImageTintList(st, ColorStateList.valueOf(muted));
                st.setVisibility(View.VISIBLE);
                p.bubble.setAlpha(1f);
            } else {
                // QUEUED and SENDING look the same: "Sending…" on a 75% opaque bubble.
                tvTime.setText("Sending…");
                st.setVisibility(View.GONE);
                p.bubble.setAlpha(0.75f);
            }
        }
    }

    /** Drops the pending bubble a landed message of ours answers: by server id, else by a sending bubble with the same body and attachment. */
    private void removeMatchingPending(int serverId, String body, boolean hasImage) {
        // Two passes. The first matches the bubble whose serverId equals the incoming id. The
        // fallback takes the first SENDING bubble with no server id yet, the same trimmed body and
        // the same photo or no-photo kind. That covers a poll that returns our message before its
        // post's response has come back.
        PendingSend match = null;
        if (serverId != 0) {
            for (PendingSend p : pendingSends) {
                if (p.serverId == serverId) { match = p; break; }
            }
        }
        if (match == null) {
            // Trimmed because sendMessage stores trimmed text, so the two sides compare alike.
            String b = body == null ? "" : body.trim();
            for (PendingSend p : pendingSends) {
                if (p.state == SEND_SENDING && p.serverId == 0 && p.body.equals(b)
                        && (p.image != null) == hasImage) {
                    match = p;
                    break;
                }
            }
        }
        if (match == null) return;
        // Marked done before removal, so bindPendingState, the retry listener and pumpSendQueue
        // all skip it even if the send queue still holds it.
        match.done = true;
        pendingSends.remove(match);
        if (match.bubble != null) containerMessages.removeView(match.bubble);
    }

    /** Soft day divider before the first message of each new day. */
    private void addDateSeparatorIfNeeded(String sentAt) {
        // The first ten characters (yyyy-MM-dd) are the day key. A shorter or null sent_at adds no
        // divider.
        if (sentAt == null || sentAt.length() < 10) return;
        String dayKey = sentAt.substring(0, 10);
        // Consecutive messages on the same day share one divider.
        if (dayKey.equals(lastRenderedDayKey)) return;
        lastRenderedDayKey = dayKey;

        String label = formatDayLabel(sentAt);
        // The day key is recorded before the label is built, so an unparseable time is not retried
        // for the same day.
        if (label.isEmpty()) return;

        TextView pill = new TextView(this);
        pill.setText(label);
        pill.setTextSize(11f);
        pill.setTextColor(ContextCompat.getColor(this, R.color.ui_slate));
        pill.setIncludeFontPadding(false);
        pill.setGravity(Gravity.CENTER);
        pill.setBackgroundResource(R.drawable.chat12_date_pill);
        try {
            android.graphics.Typeface tf = ResourcesCompat.getFont(this, R.font.poppins_semibold);
            if (tf != null) pill.setTypeface(tf);
        } catch (Exception ignored) {}
        // Sizes go through Ui12.dpi: 12 for horizontal padding and 26 for height, with 4 above and
        // 12 below.
        int padH = Ui12.dpi(this, 12f);
        pill.setPadding(padH, 0, padH, 0);
        pill.setMinHeight(Ui12.dpi(this, 26f));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui12.dpi(this, 26f));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui12.dpi(this, 4f);
        lp.bottomMargin = Ui12.dpi(this, 12f);
        containerMessages.addView(pill, lp);

        // A divider visually breaks the run — the next message names its sender.
        lastRenderedSenderKey = null;
    }

    /** "Today" / "Yesterday" / weekday / date for a server sent_at string. */
    private String formatDayLabel(String sentAt) {
        // Parsed in the device's default time zone. The same calendar day gives "Today", the day
        // before gives "Yesterday", a date earlier this year gives weekday with month and day, and
        // an older one gives month, day and year.
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            java.util.Date d = in.parse(sentAt);
            if (d == null) return "";
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            then.setTime(d);
            if (sameDay(now, then)) return "Today";
            // Cloned so subtracting a day doesn't move now, whose year is still compared below.
            Calendar yesterday = (Calendar) now.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (sameDay(yesterday, then)) return "Yesterday";
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat(
                    now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                            ? "EEE, MMM d" : "MMM d, yyyy", Locale.US);
            return out.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Two times are the same day when year and day of year both match.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // =========================================================================
    // Photo picker (GetMultipleContents) + Camera
    // =========================================================================

    private static final int CHAT_IMAGE_RADIUS_DP = 20;

    /**
     * A bottom sheet offering camera or gallery. The gallery row checks the photo cap here, and
     * the camera row is checked in requestCameraAndCapture.
     */
    private void showAttachChooser() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_attach_photo, null);
        sheet.setContentView(v);
        v.findViewById(R.id.row_take_photo).setOnClickListener(vv -> {
            sheet.dismiss();
            requestCameraAndCapture();
        });
        v.findViewById(R.id.row_choose_gallery).setOnClickListener(vv -> {
            sheet.dismiss();
            // Example: 8 ready plus 2 preparing is 10, so the picker doesn't open.
            if (pendingImages.size() + preparingPhotos >= MAX_PHOTOS) {
                Toast.makeText(this, "You can send up to " + MAX_PHOTOS + " photos at a time.", Toast.LENGTH_SHORT).show();
                return;
            }
            pickImagesLauncher.launch("image/*");
        });
        sheet.show();
    }

    private void requestCameraAndCapture() {
        if (pendingImages.size() + preparingPhotos >= MAX_PHOTOS) {
            Toast.makeText(this, "You can send up to " + MAX_PHOTOS + " photos at a time.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Goes straight to the camera when permission is held, otherwise asks first. The
        // launcher's callback starts the camera on grant.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
        }
    }

    private void launchCamera() {
        try {
            // The camera app writes through a FileProvider content Uri for this file. The
            // timestamp in the name keeps each capture separate.
            File cacheDir = new File(getCacheDir(), "chat");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException("Couldn't create camera cache dir.");
            }
            pendingCameraFile = new File(cacheDir, "chat_camera_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingCameraFile);
            takePictureLauncher.launch(uri);
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't open the camera.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onPictureTaken(boolean success) {
        // The file must exist with data; a cancelled capture can leave it empty. pendingCameraFile
        // is cleared either way, so a stale path is never reused.
        if (success && pendingCameraFile != null && pendingCameraFile.length() > 0) {
            // The camera already wrote a file we own — hand it straight to the
            // prep pipeline instead of copying it again.
            File shot = pendingCameraFile;
            // The source just returns the existing file, so no copy is made on the executor.
            preparePhotos(java.util.Collections.singletonList(() -> shot));
        }
        pendingCameraFile = null;
    }

    private void onImagesPicked(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        // Cap the batch to the remaining budget BEFORE copying anything, so
        // picks over the limit are never copied or resized.
        int room = MAX_PHOTOS - pendingImages.size() - preparingPhotos;
        if (uris.size() > room) {
            Toast.makeText(this,
                    "You can send up to " + MAX_PHOTOS + " photos at a time. The first "
                            + Math.max(room, 0) + " were added.",
                    Toast.LENGTH_LONG).show();
        }
        List<PhotoSource> sources = new ArrayList<>();
        for (int i = 0; i < uris.size() && i < room; i++) {
            final Uri uri = uris.get(i);
            // Only a deferred copy is captured here, so reading the picked content happens on the
            // photo executor, not the UI thread.
            sources.add(() -> copyToCache(uri));
        }
        preparePhotos(sources);
    }

    /**
     * Supplies a photo file on the background thread and may throw IOException, which
     * preparePhotos turns into a failure toast.
     */
    private interface PhotoSource { File get() throws IOException; }

    /**
     * Copies the picked content into the app cache under a nanoTime-based name so names don't
     * clash within a batch. try-with-resources closes both streams on success and on failure.
     */
    private File copyToCache(Uri uri) throws IOException {
        File cacheDir = new File(getCacheDir(), "chat");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Couldn't create the photo folder.");
        }
        File tempFile = new File(cacheDir,
                "chat_pick_" + System.nanoTime() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tempFile)) {
            // ContentResolver.openInputStream may return null, which is reported as an
            // IOException.
            if (in == null) throw new IOException("Couldn't open picked image.");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return tempFile;
    }

    /**
     * Run every photo through the resize/compress pipeline OFF the main thread,
     * show a placeholder tile per photo while it prepares, then swap the file
     * in (or drop the tile on failure). Shared by camera (1 source) and
     * gallery picks (N sources).
     */
    private void preparePhotos(List<PhotoSource> sources) {
        if (sources.isEmpty()) return;
        // Counted before any job runs, so Send is blocked and placeholder tiles are drawn
        // immediately.
        preparingPhotos += sources.size();
        showPendingImageCard();
        final File outDir = new File(getCacheDir(), "chat_upload");
        for (PhotoSource src : sources) {
            // Each photo is its own job; on the single-thread executor they finish in submission
            // order.
            photoExecutor.execute(() -> {
                File ready = null;
                try {
                    File raw = src.get();
                    ready = PhotoPrep.prepareForUpload(
                            raw.getAbsolutePath(), outDir, PhotoPrep.CHAT_MAX_SIDE, PhotoPrep.CHAT_QUALITY).file;
                    // Drop the original capture ONLY when the pipeline wrote a
                    // separate file. When it returned the SAME file it IS the
                    // upload — deleting it here would hand Glide a path that
                    // no longer exists.
                    if (!raw.equals(ready)) raw.delete();
                } catch (Exception | OutOfMemoryError e) {
                    // OutOfMemoryError is caught too, so an oversized image only fails this one
                    // photo.
                    ready = null;
                }
                File done = ready;
                runOnUiThread(() -> {
                    // Results arriving after the screen has gone are dropped.
                    if (isFinishing() || isDestroyed()) return;
                    // Clamped at 0 so the counter can't go negative.
                    preparingPhotos = Math.max(0, preparingPhotos - 1);
                    // The cap is checked again on arrival; a ready file beyond MAX_PHOTOS is not
                    // added, and no toast is shown for it.
                    if (done != null && pendingImages.size() < MAX_PHOTOS) {
                        pendingImages.add(done);
                    } else if (done == null) {
                        Toast.makeText(this, "Couldn't attach that image.", Toast.LENGTH_SHORT).show();
                    }
                    showPendingImageCard();
                });
            });
        }
    }

    /**
     * Also behind the card's remove button. It drops ready photos only; photos still preparing
     * keep their tiles and arrive later.
     */
    private void clearPendingImage() {
        pendingImages.clear();
        if (pendingStrip != null) pendingStrip.removeAllViews();
        // Never hide the card while photos are still preparing — the spinner
        // tiles must keep their owner visible.
        if (preparingPhotos == 0) pendingImageCard.setVisibility(View.GONE);
        updateSendButtonLook();
    }

    /**
     * Removes by File equality. When this was the last photo and nothing is preparing,
     * showPendingImageCard hides the card.
     */
    private void removePendingPhoto(File f) {
        pendingImages.remove(f);
        showPendingImageCard();
    }

    /** Thumbnails of every pending photo + an add tile while under the cap. */
    private void showPendingImageCard() {
        // Rebuilds the whole strip on each call from pendingImages and preparingPhotos. With
        // neither left it clears and hides the card instead.
        int n = pendingImages.size();
        if (n == 0 && preparingPhotos == 0) { clearPendingImage(); return; }
        // Example: 2 ready and 1 preparing read "Preparing photos…", 1 ready and none preparing
        // read "1 photo ready", 3 ready read "3 photos ready".
        tvPendingImage.setText(preparingPhotos > 0
                ? "Preparing " + ((preparingPhotos + n) == 1 ? "photo" : "photos") + "…"
                : (n == 1 ? "1 photo ready" : "" + n + " photos ready"));
        pendingImageCard.setVisibility(View.VISIBLE);
        pendingStrip.removeAllViews();

        final int size = Ui12.dpi(this, 72f);
        final int gap = Ui12.dpi(this, 12f);
        for (File f : pendingImages) {
            // Cell includes room for the half-out-of-its-corner remove badge.
            FrameLayout cell = new FrameLayout(this);
            // Each cell is 6dp larger than the 72dp thumbnail so the remove badge can sit over its
            // corner. Its end margin is 12 − 6 dp, keeping the gap to the next tile. At density 2:
            // 144 px thumbnail, 156 px cell, 12 px margin.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    size + Ui12.dpi(this, 6f), size + Ui12.dpi(this, 6f));
            clp.setMarginEnd(gap - Ui12.dpi(this, 6f));
            cell.setLayoutParams(clp);
            // Turned off so a badge reaching past the cell edge isn't cut off.
            cell.setClipChildren(false);

            ImageView iv = new ImageView(this);
            FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(size, size);
            // The thumbnail is pinned bottom-start and the badge top-end, leaving the extra 6dp at
            // top and end for the badge overhang.
            ilp.gravity = Gravity.START | Gravity.BOTTOM;
            iv.setLayoutParams(ilp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            Glide.with(this).load(f)
                    .transform(new CenterCrop(), new RoundedCorners(Ui12.dpi(this, 12f)))
                    .into(iv);
            cell.addView(iv);

            ImageView x = new ImageView(this);
            int xs = Ui12.dpi(this, 22f);
            FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(xs, xs);
            xlp.gravity = Gravity.TOP | Gravity.END;
            x.setLayoutParams(xlp);
            x.setBackgroundResource(R.drawable.chat_thumb_remove_bg);
            x.setImageResource(R.drawable.ui_ic_x);
            int xp = Ui12.dpi(this, 6f);
            x.setPadding(xp, xp, xp, xp);
            ImageViewCompat.setImageTintList(x, ColorStateList.valueOf(0xFFFFFFFF));
            x.setContentDescription("Remove photo");
            // The lambda captures this tile's file, so the tap removes exactly that photo.
            x.setOnClickListener(v -> removePendingPhoto(f));
            cell.addView(x);

            pendingStrip.addView(cell);
        }

        // Placeholder tiles for photos still being prepared off the main thread.
        for (int i = 0; i < preparingPhotos; i++) {
            FrameLayout cell = new FrameLayout(this);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    size + Ui12.dpi(this, 6f), size + Ui12.dpi(this, 6f));
            clp.setMarginEnd(gap - Ui12.dpi(this, 6f));
            cell.setLayoutParams(clp);

            View box = new View(this);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(size, size);
            blp.gravity = Gravity.START | Gravity.BOTTOM;
            box.setLayoutParams(blp);
            box.setBackgroundResource(R.drawable.chat12_thumb_r12);
            cell.addView(box);

            android.widget.ProgressBar pb = new android.widget.ProgressBar(this);
            int ps = Ui12.dpi(this, 22f);
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ps, ps);
            plp.gravity = Gravity.START | Gravity.BOTTOM;
            // Centres the spinner in the thumbnail area: (72 − 22) / 2 = 25dp from the left and
            // bottom.
            plp.leftMargin = (size - ps) / 2;
            plp.bottomMargin = (size - ps) / 2;
            pb.setLayoutParams(plp);
            cell.addView(pb);

            pendingStrip.addView(cell);
        }

        // The Add tile appears only below the cap: 9 photos in total show it, 10 don't.
        if (preparingPhotos + n < MAX_PHOTOS) {
            LinearLayout add = new LinearLayout(this);
            add.setOrientation(LinearLayout.VERTICAL);
            add.setGravity(Gravity.CENTER);
            add.setBackgroundResource(R.drawable.ui_btn_add_dashed);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(size, size);
            // Offset to match the thumbnails, which sit 6dp down in their cells.
            alp.topMargin = Ui12.dpi(this, 6f);   // align with badge-offset thumbs
            alp.setMarginEnd(Ui12.dpi(this, 2f));
            add.setLayoutParams(alp);
            ImageView plus = new ImageView(this);
            plus.setImageResource(R.drawable.ui_ic_plus);
            ImageViewCompat.setImageTintList(plus, ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.brand_blue)));
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    Ui12.dpi(this, 18f), Ui12.dpi(this, 18f));
            plp.gravity = Gravity.CENTER_HORIZONTAL;
            plus.setLayoutParams(plp);
            add.addView(plus);
            TextView t = new TextView(this);
            t.setText("Add");
            t.setTextSize(11f);
            t.setTextColor(ContextCompat.getColor(this, R.color.brand_blue));
            t.setIncludeFontPadding(false);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.gravity = Gravity.CENTER_HORIZONTAL;
            tlp.topMargin = Ui12.dpi(this, 4f);
            t.setLayoutParams(tlp);
            add.addView(t);
            add.setContentDescription("Add another photo");
            // Reopens the chooser, which applies the cap again.
            add.setOnClickListener(v -> showAttachChooser());
            pendingStrip.addView(add);
        }
        updateSendButtonLook();
    }

    // =========================================================================
    // Scrolling helpers
    // =========================================================================

    private void scrollToBottom() {
        // Posted so the scroll runs after the newly added rows have been laid out; scrolling now
        // would stop short of them.
        scrollMessages.post(() -> scrollMessages.fullScroll(View.FOCUS_DOWN));
    }

    private boolean isNearBottom() {
        // The ScrollView's single child is the content. With no child the view counts as at the
        // bottom.
        View child = scrollMessages.getChildAt(0);
        if (child == null) return true;
        int diff = (child.getBottom() - (scrollMessages.getScrollY()
                + scrollMessages.getHeight() - scrollMessages.getPaddingBottom()));
        // Within 120dp of the end counts as at the bottom. At density 2 the threshold is 240 px:
        // content bottom 5000, scrollY 4500, height 800 and padding 0 give −300, which is near.
        int threshold = (int) (120 * getResources().getDisplayMetrics().density);
        return diff <= threshold;
    }

    // =========================================================================
    // Formatting / image loading (API may return relative paths)
    // =========================================================================

    private String formatTime(String sqlDateTime) {
        // Turns a server time of the form yyyy-MM-dd HH:mm:ss, read in the device zone, into h:mm
        // a, so 13:04:00 becomes "1:04 PM". Unparseable input comes back unchanged rather than
        // blank.
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("h:mm a", Locale.US);
            java.util.Date d = in.parse(sqlDateTime);
            return d != null ? out.format(d) : sqlDateTime;
        } catch (Exception e) {
            return sqlDateTime;
        }
    }

    private String resolveMediaUrl(String url) {
        // Absolute http and https URLs are used as they are.
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        // Relative paths are prefixed with the web host's origin.
        try {
            java.net.URL api = new java.net.URL(ApiConfig.ORIGIN + "/web/public/api/");
            String origin = api.getProtocol() + "://" + api.getAuthority();
            return origin + (url.startsWith("/") ? url : "/" + url);
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Loads in two steps. A bitmap load reads the real aspect ratio, then applyChatImageBox sizes
     * the view and loads the image again into it. A tap opens ImageViewerActivity with a
     * shared-element transition under the same transition name.
     */
    private void loadImageInto(ImageView imageView, String url, String transitionName) {
        float density = getResources().getDisplayMetrics().density;
        final int radiusPx = (int) (CHAT_IMAGE_RADIUS_DP * density);
        final int longPx = (int) (CHAT_IMAGE_LONG_SIDE_DP * density);
        final int shortPx = (int) (longPx * CHAT_IMAGE_SHORT_RATIO);

        // Set on the bubble's image so the viewer can animate from it.
        ViewCompat.setTransitionName(imageView, transitionName);

        // Sizing needs the real aspect ratio, which only comes back with the
        // loaded bitmap. On load failure a landscape 16:9 box is used.
        Glide.with(this).asBitmap().load(url).into(new com.bumptech.glide.request.target.CustomTarget<android.graphics.Bitmap>() {
            @Override
            public void onResourceReady(@androidx.annotation.NonNull android.graphics.Bitmap resource,
                                        com.bumptech.glide.request.transition.Transition<? super android.graphics.Bitmap> transition) {
                // Portrait only when strictly taller than wide; square images get the landscape
                // box.
                boolean portrait = resource.getHeight() > resource.getWidth();
                int boxW = portrait ? shortPx : longPx;
                int boxH = portrait ? longPx : shortPx;
                applyChatImageBox(imageView, url, boxW, boxH, radiusPx);
            }

            @Override
            public void onLoadCleared(@androidx.annotation.Nullable Drawable placeholder) {}

            @Override
            public void onLoadFailed(@androidx.annotation.Nullable Drawable errorDrawable) {
                // A failed load still gets the landscape box, and applyChatImageBox tries the URL
                // once more for display.
                applyChatImageBox(imageView, url, longPx, shortPx, radiusPx);
            }
        });

        // The viewer gets the resolved URL, so it needs no path handling of its own.
        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("image_url", url);
            intent.putExtra("transition_name", transitionName);

            androidx.core.app.ActivityOptionsCompat options =
                    androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, imageView, transitionName);
            startActivity(intent, options.toBundle());
        });
    }

    /** Sizes the image view to the target box and loads the image center-cropped with rounded corners. */
    private void applyChatImageBox(ImageView imageView, String url, int boxWidth, int boxHeight, int radiusPx) {
        // Also used for local files by passing their path as the url. override decodes at the box
        // size, and CenterCrop runs before RoundedCorners so the corners are cut on the cropped
        // result.
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (lp != null) {
            lp.width = boxWidth;
            lp.height = boxHeight;
            imageView.setLayoutParams(lp);
        }
        Glide.with(this).load(url)
                .override(boxWidth, boxHeight)
                .transform(new CenterCrop(), new RoundedCorners(radiusPx))
                .into(imageView);
    }
}
