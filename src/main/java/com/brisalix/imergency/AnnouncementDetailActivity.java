/*
 * Shows one announcement in full and lets a resident heart it and post, reply to or delete
 * comments. onCreate paints the header at once from a passed row JSON, or shows a page loader when
 * only an id arrives. Either way it then calls recordView and loadDetail, and loadDetail's reply
 * paints the header if it is still empty, sets canInteract and the counts, and rebuilds the
 * comment list. Heart, comment and delete actions post to announcement_action.php and fold the
 * server's answer into the shared count fields, which bindCounts, applyInteractState and
 * bindComments turn into views. Each successful count change is also sent to AnnounceActivity's
 * cached list item through pushCountsToList.
 */
package com.brisalix.imergency;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full announcement detail with heart + comment social bar (resident side).
 *
 * It has up to two data sources:
 *   • FAST PATH — the caller passes the row JSON in `EXTRA_ANNOUNCEMENT_JSON`
 *     so the header paints instantly.
 *   • ID PATH   — only `EXTRA_ANNOUNCEMENT_ID` is passed, so we first show a loading
 *     state, then the header once the detail arrives.
 * The social data (hearts/comments/views) is then loaded/refreshed from
 * GET announcement_detail.php. canInteract gates the heart + composer. The header paint
 * is guarded by `rendered` so a second fetch doesn't render it again.
 */
public class AnnouncementDetailActivity extends AppCompatActivity {

    /**
     * Intent extra holding one announcement row as a JSON string; when it parses, the header
     * renders without waiting for the network.
     */
    public static final String EXTRA_ANNOUNCEMENT_JSON = "announcement_json";
    /**
     * Intent extra with the announcement id, read only when the JSON extra is missing or fails to
     * parse; a value of 0 or less closes the screen at once.
     */
    public static final String EXTRA_ANNOUNCEMENT_ID   = "announcement_id";

    /**
     * Bundle key that carries viewRecorded across recreation, so a rotated or restored screen does
     * not post a second view.
     */
    private static final String STATE_VIEW_RECORDED = "ann12_view_recorded";

    private static final Map<String, Integer> CATEGORY_COLORS = new LinkedHashMap<>();
    static {
        CATEGORY_COLORS.put("Weather",    0xFF175CD3);
        CATEGORY_COLORS.put("Advisory",   0xFF0E7090);
        CATEGORY_COLORS.put("Evacuation", 0xFF6927DA);
        CATEGORY_COLORS.put("Health",     0xFF067647);
        CATEGORY_COLORS.put("General",    0xFF475467);
    }

    // ── Views ────────────────────────────────────────────────────────────────────
    private ScrollView scroll;
    /**
     * These views are only shown, hidden, faded or clicked, so the plain View type is enough for
     * them.
     */
    private View btnHeart, progressComments, progressPage, layoutPageState, layoutReplying;
    private ImageView ivHeart, btnSend;
    private TextView tvHearts, tvComments, tvViews, tvLocked;
    private TextView tvCommentsTitle, tvCommentsState;
    private TextView tvPageError, tvReplying;
    private EditText etComment;
    private LinearLayout containerComments;

    // ── Payload / state ──────────────────────────────────────────────────────────
    private int annId = 0;
    /**
     * Set once the header has been painted; it also decides whether a failed load shows the
     * page-level error or only the comments error line.
     */
    private boolean rendered = false;
    /**
     * False until a detail load succeeds, so the heart and composer start locked even on the fast
     * path.
     */
    private boolean canInteract = false;
    /**
     * Server text explaining why interaction is locked; when empty, the hint and toast fall back
     * to generic wording and the locked banner stays hidden.
     */
    private String interactReason = "";
    /**
     * Upper bound on the trimmed comment length, replaced by the server's commentMax on each
     * successful detail load.
     */
    private int commentMax = 500;

    private boolean myHearted = false;
    /**
     * Local copies of the social counts; they are what bindCounts shows and what pushCountsToList
     * sends to the list cache.
     */
    private int heartCount = 0, commentCount = 0, viewCount = 0;
    /**
     * heartBusy and sending block a second heart or comment request while one is pending;
     * commentsError lets a tap on the comments state line retry only after a failure, not on the
     * empty-list message.
     */
    private boolean heartBusy = false, sending = false, viewRecorded = false, commentsError = false;

    /** Comment the composer is currently replying to, or 0 for a top-level comment. */
    private int replyToId = 0;

    /**
     * Sets up insets and views, picks the fast or id path, then applies the interaction state
     * before any network call, so the composer is disabled until the server answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_announcement_detail);

        View root = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Taking the larger bottom inset rather than the sum keeps the composer just above the
            // keyboard: a 48 px navigation bar with an 800 px keyboard gives 800 px of padding,
            // not 848.
            Insets ime  = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Pad past the status bar, and past the keyboard when it opens.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Must run before anything below, since every binder dereferences the view fields it
        // assigns.
        bindSocialViews();

        // Restoring viewRecorded before recordView runs is what stops a recreated screen from
        // counting a second view.
        if (savedInstanceState != null) {
            viewRecorded = savedInstanceState.getBoolean(STATE_VIEW_RECORDED, false);
        }

        // Resolve the payload: fast path carries the row JSON; otherwise fall back to the id.
        String json = getIntent().getStringExtra(EXTRA_ANNOUNCEMENT_JSON);
        JSONObject item = null;
        if (json != null) {
            // A malformed JSON extra is treated like no extra and drops to the id path.
            try { item = new JSONObject(json); } catch (Exception ignored) { item = null; }
        }

        if (item == null) {
            // Id path: the header stays empty behind the page loader until loadDetail paints it.
            annId = getIntent().getIntExtra(EXTRA_ANNOUNCEMENT_ID, 0);
            if (annId <= 0) { finish(); return; }
            layoutPageState.setVisibility(View.VISIBLE);
            progressPage.setVisibility(View.VISIBLE);
            tvPageError.setVisibility(View.GONE);
        } else {
            // A row without announcementId leaves annId at 0, which makes recordView and
            // loadDetail return early, so only the passed header and counts are shown.
            annId = item.optInt("announcementId", 0);
            render(item);
            rendered = true;
            // The row's counts fill the social bar right away; the server refresh overwrites them
            // later.
            myHearted    = item.optBoolean("myHearted", false);
            heartCount   = item.optInt("heartCount", 0);
            commentCount = item.optInt("commentCount", 0);
            viewCount    = item.optInt("viewCount", 0);
            bindCounts();
        }

        applyInteractState();

        recordView();   // counts as a view on open
        // recordView and loadDetail run concurrently and may answer in either order, which is why
        // loadDetail keeps the larger view count.
        loadDetail();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_VIEW_RECORDED, viewRecorded);
    }

    // ── Social UI wiring ─────────────────────────────────────────────────────────

    private void bindSocialViews() {
        // Looks up every social view once; the listeners wired below read these fields when they
        // fire.
        scroll            = findViewById(R.id.scroll_announcement_detail);
        btnHeart          = findViewById(R.id.btn_ann12_heart);
        ivHeart           = findViewById(R.id.iv_ann12_heart);
        tvHearts          = findViewById(R.id.tv_ann12_hearts);
        tvComments        = findViewById(R.id.tv_ann12_comments);
        tvViews           = findViewById(R.id.tv_ann12_views);
        tvLocked          = findViewById(R.id.tv_ann12_locked);
        tvCommentsTitle   = findViewById(R.id.tv_ann12_comments_title);
        progressComments  = findViewById(R.id.progress_ann12_comments);
        tvCommentsState   = findViewById(R.id.tv_ann12_comments_state);
        containerComments = findViewById(R.id.container_ann12_comments);
        layoutPageState   = findViewById(R.id.layout_ann12_page_state);
        progressPage      = findViewById(R.id.progress_ann12_page);
        tvPageError       = findViewById(R.id.tv_ann12_page_error);
        layoutReplying    = findViewById(R.id.layout_ann12_replying);
        tvReplying        = findViewById(R.id.tv_ann12_replying);
        etComment         = findViewById(R.id.et_ann12_comment);
        btnSend           = findViewById(R.id.btn_ann12_send);

        btnHeart.setOnClickListener(this::onHeartClicked);
        findViewById(R.id.btn_ann12_comments).setOnClickListener(v -> {
            // Scrolls to the comments title; the keyboard opens only when posting is allowed,
            // because the composer is disabled otherwise.
            scroll.smoothScrollTo(0, tvCommentsTitle.getTop());
            if (canInteract) showKeyboard();    // tapping the stat focuses the composer
        });
        // Only retries after a failure; the same line also shows the empty-list message, where a
        // tap does nothing.
        tvCommentsState.setOnClickListener(v -> { if (commentsError) loadDetail(); });
        // The page-level retry restores the loader that onDetailFailed hid before issuing the new
        // request.
        tvPageError.setOnClickListener(v -> {
            progressPage.setVisibility(View.VISIBLE);
            tvPageError.setVisibility(View.GONE);
            loadDetail();
        });
        findViewById(R.id.btn_ann12_cancel_reply).setOnClickListener(v -> clearReply());
        btnSend.setOnClickListener(v -> sendComment());

        // Re-checking the send button after every edit keeps it disabled for blank or
        // whitespace-only text.
        etComment.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateSendEnabled(); }
        });
    }

    // ── Network ──────────────────────────────────────────────────────────────────

    /** Load/refresh hearts, comments and the canInteract flag from the server. */
    private void loadDetail() {
        // Without a positive id there is nothing to fetch; this also guards taps on either retry
        // line.
        if (annId <= 0) return;
        commentsError = false;
        progressComments.setVisibility(View.VISIBLE);
        tvCommentsState.setVisibility(View.GONE);

        ApiClient.getInstance(this).get("announcement_detail.php?id=" + annId,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        // Responses that arrive while the screen is closing are dropped, so no
                        // view is touched on a finished activity.
                        if (isFinishing() || isDestroyed()) return;
                        progressComments.setVisibility(View.GONE);
                        JSONObject ann = body.optJSONObject("announcement");
                        // Both a false success flag and a missing announcement object count as
                        // failure, shown with the server's error text or a default message.
                        if (!body.optBoolean("success", false) || ann == null) {
                            onDetailFailed(body.optString("error", "Couldn't load this announcement."));
                            return;
                        }
                        // First data for an id-only entry → paint the header.
                        if (!rendered) {
                            render(ann);
                            rendered = true;
                            layoutPageState.setVisibility(View.GONE);
                        }
                        // canInteract and its reason are replaced on every successful load, so a
                        // refresh can unlock or lock the composer.
                        canInteract   = body.optBoolean("canInteract", false);
                        interactReason = body.optString("interactReason", "");
                        commentMax    = body.optInt("commentMax", 500);

                        // Social counts — don't overwrite while a heart request is in flight.
                        if (!heartBusy) {
                            myHearted  = ann.optBoolean("myHearted", false);
                            heartCount = ann.optInt("heartCount", 0);
                        }
                        commentCount = ann.optInt("commentCount", 0);
                        // The view count never moves backwards: if recordView already raised it to
                        // 12 and this snapshot says 11, 12 is kept.
                        viewCount    = Math.max(viewCount, ann.optInt("viewCount", 0));

                        bindCounts();
                        // Runs before bindComments because each comment row reads canInteract as
                        // it is built to decide whether reply and delete links show.
                        applyInteractState();
                        bindComments(body.optJSONArray("comments"));
                        pushCountsToList();
                    }

                    @Override public void onError(String message) {
                        if (isFinishing() || isDestroyed()) return;
                        progressComments.setVisibility(View.GONE);
                        onDetailFailed(message);
                    }
                });
    }

    private void onDetailFailed(String message) {
        if (!rendered) {
            // ID-only entry: the page never loaded, so show a page-level error + retry.
            progressPage.setVisibility(View.GONE);
            tvPageError.setText(message + " Tap to retry.");
            tvPageError.setVisibility(View.VISIBLE);
        } else {
            // With the header already shown, only the comments area reports the failure, and
            // commentsError arms its tap-to-retry.
            commentsError = true;
            tvCommentsState.setText("Couldn't load comments. Tap to retry.");
            tvCommentsState.setVisibility(View.VISIBLE);
        }
    }

    /** Best-effort view tick — once per screen. */
    private void recordView() {
        // The flag is set before the request, so a failed post is not retried on this screen or
        // after recreation.
        if (viewRecorded || annId <= 0) return;
        viewRecorded = true;
        ApiClient.getInstance(this).post("announcement_action.php", payload("view"),
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        if (isFinishing() || isDestroyed()) return;
                        if (body.optBoolean("success", false)) {
                            // The server's count replaces the local one; a missing key keeps the
                            // local value.
                            viewCount = body.optInt("viewCount", viewCount);
                            bindCounts();
                            pushCountsToList();
                        }
                    }
                    @Override public void onError(String message) { /* best effort */ }
                });
    }

    private void onHeartClicked(View v) {
        // While locked, a tap only shows the reason and sends nothing.
        if (!canInteract) { showReason(); return; }
        if (heartBusy || annId <= 0) return;

        // The prior state is kept so a refused or failed request can restore it exactly.
        final boolean prevMine = myHearted;
        final int prevCount = heartCount;
        myHearted = !myHearted;                       // optimistic
        // Optimistic update, clamped at 0 so un-hearting from a stale 0 never shows -1; a count of
        // 5 becomes 6 when hearting and 4 when un-hearting.
        heartCount = Math.max(0, heartCount + (myHearted ? 1 : -1));
        bindCounts();
        Ui12.tick(v);

        // Besides blocking double taps, heartBusy stops loadDetail from overwriting the optimistic
        // heart state until this request settles.
        heartBusy = true;
        JSONObject p = payload("heart");
        // The request carries the desired state rather than a toggle, so after hearting the server
        // receives hearted=true.
        put(p, "hearted", myHearted);

        ApiClient.getInstance(this).post("announcement_action.php", p, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                // Cleared before the finishing check so the flag is released whichever way the
                // callback exits.
                heartBusy = false;
                if (isFinishing() || isDestroyed()) return;
                if (body.optBoolean("success", false)) {
                    // On success the server's values win, falling back to the optimistic ones when
                    // a key is missing.
                    myHearted  = body.optBoolean("myHearted", myHearted);
                    heartCount = body.optInt("heartCount", heartCount);
                    bindCounts();
                    pushCountsToList();
                } else {
                    myHearted = prevMine;
                    heartCount = prevCount;
                    bindCounts();
                    onActionRefused(body);
                }
            }
            @Override public void onError(String message) {
                heartBusy = false;
                if (isFinishing() || isDestroyed()) return;
                myHearted = prevMine;
                heartCount = prevCount;
                bindCounts();
                toast(message);
            }
        });
    }

    private void sendComment() {
        if (!canInteract) { showReason(); return; }
        if (sending || annId <= 0) return;
        // Trimming comes before the empty and length checks, so the limit applies to trimmed text:
        // with commentMax 500, 501 trimmed characters are refused with a toast and nothing is
        // sent.
        String text = etComment.getText().toString().trim();
        if (text.isEmpty()) return;
        if (text.length() > commentMax) {
            toast("Your comment is too long (maximum " + commentMax + " characters).");
            return;
        }

        JSONObject p = payload("comment");
        put(p, "body", text);
        // parent_id is added only while replying; replyToId 0 means a top-level comment and the
        // key is omitted.
        if (replyToId > 0) put(p, "parent_id", replyToId);

        // sending is set and the button refreshed before posting, so a second tap cannot send the
        // same text twice.
        sending = true;
        updateSendEnabled();
        ApiClient.getInstance(this).post("announcement_action.php", p, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                sending = false;
                if (isFinishing() || isDestroyed()) return;
                if (body.optBoolean("success", false)) {
                    Ui12.tick(btnSend);
                    // On success the composer is emptied and the reply target dropped, then the
                    // returned count and comment list replace the local ones.
                    etComment.setText("");
                    clearReply();
                    hideKeyboard();
                    commentCount = body.optInt("commentCount", commentCount);
                    bindCounts();
                    bindComments(body.optJSONArray("comments"));
                    pushCountsToList();
                } else {
                    onActionRefused(body);
                }
                // Runs on both branches so the button comes back once sending is false.
                updateSendEnabled();
            }
            @Override public void onError(String message) {
                sending = false;
                if (isFinishing() || isDestroyed()) return;
                toast(message);
                updateSendEnabled();
            }
        });
    }

    private void confirmDelete(int commentId) {
        // Deletion runs only after the user confirms; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Delete comment?")
                .setMessage("Your comment will be removed from this announcement.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> deleteComment(commentId))
                .show();
    }

    private void deleteComment(int commentId) {
        JSONObject p = payload("delete");
        put(p, "comment_id", commentId);
        ApiClient.getInstance(this).post("announcement_action.php", p, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                if (isFinishing() || isDestroyed()) return;
                if (body.optBoolean("success", false)) {
                    if (replyToId == commentId) clearReply();   // the comment being replied to is gone
                    // The server's returned count and list replace the local state rather than
                    // removing the row locally.
                    commentCount = body.optInt("commentCount", commentCount);
                    bindCounts();
                    bindComments(body.optJSONArray("comments"));
                    pushCountsToList();
                    toast("Comment deleted.");
                } else {
                    onActionRefused(body);
                }
            }
            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                toast(message);
            }
        });
    }

    /** Server-side refusal (e.g. account not verified): surface it and re-sync locked state. */
    private void onActionRefused(JSONObject body) {
        // A notVerified refusal locks the composer at once with the server's message, then reloads
        // so the server's canInteract and reason replace this local guess.
        String error = body.optString("error", "Something went wrong. Please try again.");
        if (body.optBoolean("notVerified", false)) {
            canInteract = false;
            interactReason = error;
            applyInteractState();
            loadDetail();     // re-sync state from the server
        }
        toast(error);
    }

    // ── State binders ────────────────────────────────────────────────────────────

    private void bindCounts() {
        // Repaints the whole social bar from the four state fields; every path that changes a
        // count calls this afterwards.
        ivHeart.setImageResource(myHearted ? R.drawable.ann12_ic_heart_on : R.drawable.ann12_ic_heart);
        tvHearts.setText(String.valueOf(heartCount));
        tvComments.setText(String.valueOf(commentCount));
        // Singular only for exactly one: 1 gives "1 view", 0 gives "0 views".
        tvViews.setText(viewCount + (viewCount == 1 ? " view" : " views"));
        btnHeart.setContentDescription((myHearted ? "Remove heart, " : "Heart, ") + heartCount + " hearts");
    }

    private void applyInteractState() {
        // Locked state fades the heart but leaves it clickable, so onHeartClicked can still
        // explain why.
        btnHeart.setAlpha(canInteract ? 1f : 0.55f);
        etComment.setEnabled(canInteract);
        etComment.setHint(canInteract ? "Write a comment…"
                : (interactReason.isEmpty() ? "Comments are not available." : interactReason));
        // The locked banner needs both a locked state and a reason; without a reason only the hint
        // changes.
        boolean showLocked = !canInteract && !interactReason.isEmpty();
        tvLocked.setText(interactReason);
        tvLocked.setVisibility(showLocked ? View.VISIBLE : View.GONE);
        // Locking also drops any pending reply target so a later unlock starts from a top-level
        // comment.
        if (!canInteract) clearReply();
        updateSendEnabled();
    }

    private void updateSendEnabled() {
        // Send is enabled only when allowed, not already sending, and holding non-blank text.
        boolean on = canInteract && !sending && etComment.getText().toString().trim().length() > 0;
        btnSend.setEnabled(on);
        btnSend.setAlpha(on ? 1f : 0.8f);
    }

    private void showReason() {
        toast(interactReason.isEmpty() ? "Available once your account is verified." : interactReason);
    }

    // ── Comments rendering ───────────────────────────────────────────────────────

    private void bindComments(JSONArray comments) {
        // Rows are rebuilt from scratch each time, so the server's array is the only source of
        // what is listed.
        containerComments.removeAllViews();
        commentsError = false;
        // A null or empty array shows the empty message, not an error.
        if (comments == null || comments.length() == 0) {
            tvCommentsState.setText("No comments yet. Be the first.");
            tvCommentsState.setVisibility(View.VISIBLE);
            return;
        }
        tvCommentsState.setVisibility(View.GONE);
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.optJSONObject(i);
            // Entries that are not JSON objects are skipped; replies are nested under their parent
            // and listed right after it.
            if (c == null) continue;
            addCommentRow(c, false);                       // top-level
            JSONArray replies = c.optJSONArray("replies"); // one level deep
            if (replies != null) {
                for (int j = 0; j < replies.length(); j++) {
                    JSONObject r = replies.optJSONObject(j);
                    if (r != null) addCommentRow(r, true);
                }
            }
        }
    }

    private void addCommentRow(JSONObject c, boolean isReply) {
        View row = LayoutInflater.from(this)
                .inflate(R.layout.ann12_item_comment, containerComments, false);

        TextView tvAvatar = row.findViewById(R.id.tv_ann12_c_avatar);
        TextView tvName   = row.findViewById(R.id.tv_ann12_c_name);
        TextView tvBadge  = row.findViewById(R.id.tv_ann12_c_badge);
        TextView tvTime   = row.findViewById(R.id.tv_ann12_c_time);
        TextView tvBody   = row.findViewById(R.id.tv_ann12_c_body);
        TextView tvReply  = row.findViewById(R.id.tv_ann12_c_reply);
        TextView tvDelete = row.findViewById(R.id.tv_ann12_c_delete);

        // A missing commentId becomes 0; replying to such a row sends no parent_id, because 0
        // means top-level.
        final int commentId   = c.optInt("commentId", 0);
        final String authorName = c.optString("authorName", "Resident");

        tvAvatar.setText(initials(authorName));
        tvName.setText(authorName);
        tvBadge.setVisibility(c.optBoolean("isOfficial", false) ? View.VISIBLE : View.GONE);
        tvTime.setText(relativeTime(c.optString("createdAt", "")));
        tvBody.setText(c.optString("body", ""));

        if (isReply) {   // indent + shrink the avatar
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Replies are indented by 44 dp and get a 28 dp avatar with 11 sp text, distinguishing
            // them from top-level rows.
            lp.setMarginStart(dp(44));
            row.setLayoutParams(lp);
            row.setPadding(0, dp(4), 0, dp(6));
            LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) tvAvatar.getLayoutParams();
            alp.width = dp(28); alp.height = dp(28);
            tvAvatar.setLayoutParams(alp);
            tvAvatar.setTextSize(11f);
        }

        // Reply and delete links read canInteract when the row is built, so they change only when
        // the list is rebuilt.
        tvReply.setVisibility(canInteract ? View.VISIBLE : View.GONE);
        tvReply.setOnClickListener(v -> startReply(commentId, authorName));
        // Delete needs both the server's per-comment canDelete flag and the screen-wide
        // canInteract.
        tvDelete.setVisibility(c.optBoolean("canDelete", false) && canInteract
                ? View.VISIBLE : View.GONE);
        tvDelete.setOnClickListener(v -> confirmDelete(commentId));

        containerComments.addView(row);
    }

    private void startReply(int commentId, String name) {
        if (!canInteract) { showReason(); return; }
        // sendComment reads replyToId when it builds the payload; the banner shows who is being
        // answered.
        replyToId = commentId;
        tvReplying.setText("Replying to " + name);
        layoutReplying.setVisibility(View.VISIBLE);
        showKeyboard();
    }

    private void clearReply() {
        replyToId = 0;
        layoutReplying.setVisibility(View.GONE);
    }

    // ── Keyboard ─────────────────────────────────────────────────────────────────

    private void showKeyboard() {
        // Focus comes first because the input method shows for the focused view; SHOW_IMPLICIT is
        // a request the system may decline.
        etComment.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
        etComment.clearFocus();
    }

    // ── List-cache sync ──────────────────────────────────────────────────────────

    /** Push the latest social counts back into AnnounceActivity's cached list item. */
    private void pushCountsToList() {
        // Only the four counts are sent; annId keys which cached item receives them.
        JSONObject counts = new JSONObject();
        put(counts, "heartCount", heartCount);
        put(counts, "commentCount", commentCount);
        put(counts, "viewCount", viewCount);
        put(counts, "myHearted", myHearted);
        AnnounceActivity.updateCachedCounts(annId, counts);
    }

    // ── JSON / format helpers ────────────────────────────────────────────────────

    private JSONObject payload(String action) {
        // Each action payload starts with the action name and announcement id; callers add their
        // action-specific keys.
        JSONObject p = new JSONObject();
        put(p, "action", action);
        put(p, "announcement_id", annId);
        return p;
    }

    private static void put(JSONObject o, String key, Object value) {
        // Exceptions from put are swallowed so callers need no try blocks; a failed put leaves the
        // key absent.
        try { o.put(key, value); } catch (Exception ignored) {}
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private static String initials(String name) {
        // Takes the first letter or digit of up to two words, upper-cased: "north gate team" gives
        // "NG", "(x) ab cd" gives "AC" since "(x)" starts with a symbol, and a name with no such
        // characters gives "?".
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (part.isEmpty()) continue;
            char ch = part.charAt(0);
            if (Character.isLetterOrDigit(ch)) sb.append(Character.toUpperCase(ch));
            if (sb.length() == 2) break;
        }
        return sb.length() > 0 ? sb.toString() : "?";
    }

    /** "2h ago" style relative time; safely returns the raw string on any parse failure. */
    private static String relativeTime(String sqlDateTime) {
        // Empty or null input gives an empty label.
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        long t;
        try {
            t = Timestamp.valueOf(sqlDateTime).getTime(); // "yyyy-MM-dd HH:mm:ss"
        } catch (Exception e) {
            return sqlDateTime;
        }
        // Seconds since creation pick the bucket: 7300 seconds is past 3600 and under 86400, so it
        // shows 7300 / 3600 = "2h ago"; a future time gives a negative difference and lands on
        // "Just now".
        long diffSec = (System.currentTimeMillis() - t) / 1000L;
        if (diffSec < 60)     return "Just now";
        if (diffSec < 3600)   return (diffSec / 60) + "m ago";
        if (diffSec < 86400)  return (diffSec / 3600) + "h ago";
        if (diffSec < 604800) return (diffSec / 86400) + "d ago";
        // Beyond a week, only the text before the first space is shown, which is the date portion
        // in the expected format.
        String[] parts = sqlDateTime.split(" ");
        return parts.length > 0 ? parts[0] : sqlDateTime;
    }

    // ── Render ───────────────────────────────────────────────────────────────────

    private void render(JSONObject item) {
        // Fills the header from one announcement object; both onCreate and loadDetail call it, and
        // the rendered flag keeps it to one call per screen.
        FrameLayout frameCategoryIcon = findViewById(R.id.frame_detail_category_icon);
        TextView    tvCategory        = findViewById(R.id.tv_detail_category);
        FrameLayout framePinned       = findViewById(R.id.frame_detail_pinned);
        TextView    tvMuniBadge       = findViewById(R.id.tv_detail_muni_badge);
        TextView    tvTitle           = findViewById(R.id.tv_detail_title);
        TextView    tvAuthor          = findViewById(R.id.tv_detail_author);
        TextView    tvPublished       = findViewById(R.id.tv_detail_published);
        LinearLayout containerImages  = findViewById(R.id.container_detail_images);
        LinearLayout layoutTargetedNote = findViewById(R.id.layout_detail_targeted_note);
        TextView    tvBody        = findViewById(R.id.tv_detail_body);

        String category   = item.optString("category",   "General");
        boolean isPinned  = item.optBoolean("isPinned",  false);
        boolean isTargeted = item.optBoolean("isTargeted", false);
        boolean isMunicipal = item.optBoolean("isMunicipal", false);
        String authorName = item.optString("authorName", "");
        // authorDept may be JSON null; optString would yield "null".
        String authorDept = item.isNull("authorDept") ? null : item.optString("authorDept", null);
        String title      = item.optString("title",      "");
        String body       = item.optString("body",       "");
        String publishedAt = item.optString("publishedAt", "");
        // announcementId keys the shared-element transition names for the photo tap-transform.
        int annId = item.optInt("announcementId", -2);

        // Category chip — category-tinted icon + label.
        tvCategory.setText(category);
        ImageView ivCategoryIcon = frameCategoryIcon.findViewById(R.id.iv_detail_category_icon);
        ivCategoryIcon.setImageResource(AnnounceActivity.categoryIcon(category));
        // One ink colour tints both the category label and its icon.
        int catInk = AnnounceActivity.categoryInk(category);
        tvCategory.setTextColor(catInk);
        ImageViewCompat.setImageTintList(ivCategoryIcon, ColorStateList.valueOf(catInk));

        // Priority banner — inserted just before the category row, only when PriorityUi
        // returns one; tagged so it's only ever added once.
        View catRow = (View) ((View) frameCategoryIcon.getParent()).getParent();
        // The tag lookup from the root view stops a second banner being inserted if render runs
        // again; the insert also needs the row to sit in a LinearLayout.
        if (catRow.getParent() instanceof LinearLayout
                && catRow.getRootView().findViewWithTag("priorityBanner") == null) {
            View banner = PriorityUi.banner(this, item.optString("priority", "Normal"));
            if (banner != null) {
                LinearLayout parent = (LinearLayout) catRow.getParent();
                banner.setTag("priorityBanner");
                LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bl.bottomMargin = dp(14);
                // Inserting at the category row's own index places the banner directly above it.
                parent.addView(banner, parent.indexOfChild(catRow), bl);
            }
        }

        // Pinned pill
        framePinned.setVisibility(isPinned ? View.VISIBLE : View.GONE);

        // Municipal badge
        tvMuniBadge.setVisibility(isMunicipal ? View.VISIBLE : View.GONE);

        // Title
        tvTitle.setText(title);

        // Author · dept — "Barangay Office" for a barangay post; a municipal post shows its department.
        String authorShort = isMunicipal ? ((authorDept != null && !authorDept.isEmpty()) ? authorDept : "Municipal Office") : "Barangay Office";
        tvAuthor.setText(authorName + " \u00b7 " + authorShort);

        // Published — human date.
        tvPublished.setText("Published " + formatPublishedFull(publishedAt));

        // Body
        tvBody.setText(body);

        // Targeted note
        layoutTargetedNote.setVisibility(isTargeted ? View.VISIBLE : View.GONE);

        // Attachments — rounded hero images, stacked. The container hides entirely when
        // there are none. A failed load leaves the placeholder so the slot doesn't pop.
        JSONArray attachmentUrls = item.optJSONArray("attachmentUrls");
        boolean hasImages = attachmentUrls != null && attachmentUrls.length() > 0;
        if (hasImages) {
            containerImages.setVisibility(View.VISIBLE);
            // Old images are removed first so a repeat render does not stack duplicates.
            containerImages.removeAllViews();

            // Material rounded clip on all corners.
            ShapeAppearanceModel roundedShape = ShapeAppearanceModel.builder()
                    .setAllCorners(CornerFamily.ROUNDED, dp(20))
                    .build();

            // Use the measured width if available; otherwise derive it from the screen width
            // minus margins and padding. The height is a 16:9 proportion of that width.
            int frameW = containerImages.getWidth();
            if (frameW <= 0) {
                ViewGroup.LayoutParams clp = containerImages.getLayoutParams();
                int side = (clp instanceof ViewGroup.MarginLayoutParams)
                        ? ((ViewGroup.MarginLayoutParams) clp).leftMargin
                        + ((ViewGroup.MarginLayoutParams) clp).rightMargin : 0;
                // For example, a 1080 px wide screen at density 3 with no container margins gives
                // 1080 - 120 = 960 px, and a 960 * 9 / 16 = 540 px hero height.
                frameW = getResources().getDisplayMetrics().widthPixels
                        - side - dp(20 + 10 * 2);
            }
            // Height never drops below 150 dp; at density 3 that floor is 450 px, so the 540 px
            // above is kept.
            int heroHeight = Math.max(dp(150), Math.round(frameW * 9f / 16f));

            for (int j = 0; j < attachmentUrls.length(); j++) {
                String raw = attachmentUrls.optString(j, null);
                // Blank entries are skipped, but j still counts them, so transition names follow
                // the original array positions.
                if (raw == null || raw.isEmpty()) continue;
                final String fullUrl = resolveAttachmentUrl(raw);
                // Combining the announcement id with the index gives each image a distinct name on
                // this screen for the viewer's shared-element transition.
                final String transitionName = "ann_photo_" + annId + "_" + j;

                ShapeableImageView iv = new ShapeableImageView(this);
                iv.setShapeAppearanceModel(roundedShape);
                LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, heroHeight);
                // Only images after the first get a 10 dp top gap.
                if (j > 0) ivLp.topMargin = dp(10);
                iv.setLayoutParams(ivLp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The card fill behind any letterbox band, plus a thin stroke.
                iv.setBackground(Ui12.rounded(this, getColor(R.color.ui_tile), 20f, 0, 0));
                iv.setStrokeColor(ColorStateList.valueOf(0xFFE4E7EC));
                iv.setStrokeWidth(dp(1));
                iv.setElevation(dp(3));
                ViewCompat.setTransitionName(iv, transitionName);

                Glide.with(this)
                     .load(fullUrl)
                     // Once loaded: landscape/square images fit inside the frame, portrait ones crop.
                     .listener(new RequestListener<Drawable>() {
                         @Override public boolean onLoadFailed(GlideException e, Object model,
                                 Target<Drawable> target, boolean isFirstResource) { return false; }
                         @Override public boolean onResourceReady(Drawable resource, Object model,
                                 Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                             boolean landscapeOrSquare = resource.getIntrinsicWidth()
                                     >= resource.getIntrinsicHeight();
                             iv.setScaleType(landscapeOrSquare
                                     ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                             return false;   // leave the actual drawing to Glide
                         }
                     })
                     .placeholder(R.drawable.bg_image_placeholder)
                     .error(R.drawable.bg_image_placeholder)
                     .into(iv);

                // Tapping opens ImageViewerActivity with the URL and transition name, animating
                // from this image view.
                iv.setOnClickListener(v -> {
                    Intent intent = new Intent(this, ImageViewerActivity.class);
                    intent.putExtra("image_url", fullUrl);
                    intent.putExtra("transition_name", transitionName);
                    ActivityOptionsCompat opts = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, iv, transitionName);
                    startActivity(intent, opts.toBundle());
                });

                containerImages.addView(iv);
            }
        } else {
            containerImages.setVisibility(View.GONE);
        }
    }

    /**
     * Resolve a server-relative attachment path to a loadable URL by borrowing scheme+authority
     * from the API base. A URL already carrying an http(s) scheme passes through untouched.
     */
    private String resolveAttachmentUrl(String raw) {
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        try {
            Uri base = Uri.parse(ApiConfig.BASE_URL);
            // Only the scheme and authority of BASE_URL are kept, so any base path is dropped:
            // "uploads/a.jpg" becomes origin + "/uploads/a.jpg".
            String origin = base.getScheme() + "://" + base.getAuthority();
            return raw.startsWith("/") ? origin + raw : origin + "/" + raw;
        } catch (Exception e) {
            return raw;
        }
    }

    // ── Formatters ───────────────────────────────────────────────────────────────

    /** "2026-07-08 10:00:00" → "Jul 8, 2026 · 10:00 AM". */
    private static String formatPublishedFull(String sqlDateTime) {
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        try {
            // Locale.US keeps month names and AM/PM in English on any device; a parse failure
            // returns the input unchanged.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy '\u00b7' h:mm a", Locale.US);
            return out.format(in.parse(sqlDateTime));
        } catch (Exception e) {
            return sqlDateTime;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.75, dp(10) is 27.5, rounded to 28.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
