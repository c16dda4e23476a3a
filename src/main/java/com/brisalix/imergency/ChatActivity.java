package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    // Department accent colors.
    private static final Map<String, Integer> DEPARTMENT_COLOR = new HashMap<>();
    static {
        DEPARTMENT_COLOR.put("PNP",     0xFF1E3A8A);  // blue
        DEPARTMENT_COLOR.put("BFP",     0xFFEA580C);  // orange
        DEPARTMENT_COLOR.put("MDRRMO",  0xFF16A34A);  // green
        DEPARTMENT_COLOR.put("PCG",     0xFF6B7280);  // gray
    }

    // Department photo avatars.
    private static final Map<String, Integer> DEPARTMENT_PHOTO = new HashMap<>();
    static {
        DEPARTMENT_PHOTO.put("PNP",    R.drawable.balete_mps);
        DEPARTMENT_PHOTO.put("BFP",    R.drawable.balete_bfp);
        DEPARTMENT_PHOTO.put("MDRRMO", R.drawable.balete_mdrrmo);
        DEPARTMENT_PHOTO.put("PCG",    R.drawable.balete_pcg);
    }

    private LinearLayout containerThreads;
    private View progressThreads;
    private TextView tvThreadsError;
    private EditText etSearchThreads;
    private NestedScrollView scrollThreads;

    // Process-wide cache of the roster fetch. It can be warmed ahead of time
    // via preload(), so the Chat tab usually renders from this cache with no
    // spinner; onResume's refresh then updates it in place. renderedSignature
    // lets a render skip re-inflating an identical roster.
    private static JSONArray sCachedThreads = null;
    private static boolean sThreadsLoading = false;
    private static ChatActivity sActiveInstance = null;
    // Remembered scroll offset so the list isn't reset to the top on every resume.
    private static int sThreadsScrollY = 0;
    private String renderedSignature = null;

    /**
     * Warms the roster cache so the Chat tab finds the list already loaded
     * instead of starting its own fetch + spinner. No-op if already cached or a
     * fetch is in flight. The optional {@code onDone} runs once the background
     * fetch settles (success or failure), or immediately when nothing is fetched.
     */
    public static void preload(Context context) {
        preload(context, null);
    }

    public static void preload(Context context, final Runnable onDone) {
        if (sCachedThreads != null || sThreadsLoading) {
            // Already loaded (or a fetch is already running and will report via
            // sActiveInstance) — deliver onDone immediately.
            if (onDone != null) onDone.run();
            return;
        }
        sThreadsLoading = true;
        ApiClient.getInstance(context.getApplicationContext()).getAbsolute(
                ApiConfig.USER_BASE_URL + "chat_threads.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        sThreadsLoading = false;
                        if (body.optBoolean("success", false)) {
                            sCachedThreads = body.optJSONArray("threads");
                        }
                        if (sActiveInstance != null) sActiveInstance.onThreadsFetched();
                        if (onDone != null) onDone.run();
                    }
                    @Override public void onError(String message) {
                        sThreadsLoading = false;
                        // Don't cache failures — a later refresh can retry.
                        if (sActiveInstance != null) sActiveInstance.onThreadsFetched();
                        if (onDone != null) onDone.run();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_chat);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        setupBottomNav("chat");

        containerThreads  = findViewById(R.id.container_threads);
        progressThreads   = findViewById(R.id.progress_threads);
        tvThreadsError    = findViewById(R.id.tv_threads_error);
        scrollThreads     = findViewById(R.id.scroll_threads);
        tvThreadsError.setOnClickListener(v -> loadThreads(true));

        // Live search filter
        etSearchThreads = findViewById(R.id.et_search_threads);
        etSearchThreads.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (sCachedThreads != null && tvThreadsError.getVisibility() != View.VISIBLE) {
                    renderThreads(sCachedThreads);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sActiveInstance = this;
        refreshChatNavBadge();
        if (sCachedThreads != null) {
            // Render the cached list now, then refresh in the background the
            // next frame. The signature guard keeps an unchanged roster from
            // visibly blinking.
            containerThreads.post(() -> {
                renderThreads(sCachedThreads);
                loadThreads(false);
            });
        } else if (sThreadsLoading) {
            // A preload is still in flight — show its spinner and let it land.
            progressThreads.setVisibility(View.VISIBLE);
        } else {
            loadThreads(true);
        }
        // Restore the last scroll position so resuming the tab keeps
        // you where you were instead of snapping back to the top.
        if (sThreadsScrollY != 0 && scrollThreads != null) {
            scrollThreads.post(() -> scrollThreads.scrollTo(0, sThreadsScrollY));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sActiveInstance == this) sActiveInstance = null;
        // Remember where the user was so the next resume doesn't reset to top.
        if (scrollThreads != null) {
            sThreadsScrollY = scrollThreads.getScrollY();
        }
    }

    private void loadThreads(boolean showSpinner) {
        if (showSpinner) {
            tvThreadsError.setVisibility(View.GONE);
            // A background refresh must not flash the spinner over an
            // already-populated list.
            if (sCachedThreads == null) {
                progressThreads.setVisibility(View.VISIBLE);
            }
        }
        if (sThreadsLoading) return;
        sThreadsLoading = true;
        ApiClient.getInstance(this).getAbsolute(
                ApiConfig.USER_BASE_URL + "chat_threads.php",
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        sThreadsLoading = false;
                        if (body.optBoolean("success", false)) {
                            sCachedThreads = body.optJSONArray("threads");
                        }
                        if (sActiveInstance != null) sActiveInstance.onThreadsFetched();
                    }
                    @Override public void onError(String message) {
                        sThreadsLoading = false;
                        if (sActiveInstance != null) sActiveInstance.onThreadsFetched();
                    }
                });
    }

    /** Renders (or reports failure of) the shared in-flight roster fetch. */
    private void onThreadsFetched() {
        progressThreads.setVisibility(View.GONE);
        if (sCachedThreads != null) {
            renderThreads(sCachedThreads);
        } else {
            showError();
        }
    }

    private void showError() {
        renderedSignature = null;
        containerThreads.removeAllViews();
        tvThreadsError.setVisibility(View.VISIBLE);
    }

    private void renderThreads(JSONArray rows) {
        final String filter = etSearchThreads != null && etSearchThreads.getText() != null
                ? etSearchThreads.getText().toString().trim().toLowerCase(Locale.ROOT)
                : "";

        // Skip the rebuild entirely when nothing changed (same roster + filter +
        // day) — a background refresh with identical data must not blink the list.
        final Calendar today = Calendar.getInstance();
        final String signature = (rows == null ? "null" : rows.toString())
                + "|" + filter
                + "|" + today.get(Calendar.YEAR) + "-" + today.get(Calendar.DAY_OF_YEAR);
        if (signature.equals(renderedSignature)
                && containerThreads.getChildCount() > 0
                && tvThreadsError.getVisibility() != View.VISIBLE) {
            return;
        }
        renderedSignature = signature;

        containerThreads.removeAllViews();
        tvThreadsError.setVisibility(View.GONE);

        if (rows == null || rows.length() == 0) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("No departments or barangay found for your account.");
            tvEmpty.setTextColor(ContextCompat.getColor(this, R.color.ui_muted));
            tvEmpty.setTextSize(13.5f);
            tvEmpty.setPadding(0, Ui12.dpi(this, 20f), 0, 0);
            containerThreads.addView(tvEmpty);
            return;
        }

        // Split the roster into labelled sections; "dev" rows are not listed.
        List<JSONObject> barangay = new ArrayList<>();
        List<JSONObject> office   = new ArrayList<>();
        List<JSONObject> app      = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("display_name", "Unknown");
            if (!filter.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(filter)) continue;

            String type = item.optString("roster_type", "department");
            if ("barangay".equals(type))   barangay.add(item);
            else if (!"dev".equals(type))  office.add(item);
        }

        if (barangay.isEmpty() && office.isEmpty() && app.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("No offices match");
            tvEmpty.setTextColor(ContextCompat.getColor(this, R.color.ui_muted));
            tvEmpty.setTextSize(13.5f);
            tvEmpty.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            tvEmpty.setPadding(0, Ui12.dpi(this, 28f), 0, 0);
            containerThreads.addView(tvEmpty);
            return;
        }

        final Typeface fBold = loadFont(R.font.poppins_bold);
        final Typeface fSemi = loadFont(R.font.poppins_semibold);

        boolean anySection = false;
        anySection |= addSection("YOUR BARANGAY", barangay, !anySection, fBold, fSemi);
        anySection |= addSection("MUNICIPAL OFFICES", office, !anySection, fBold, fSemi);
        addSection("APP SUPPORT", app, !anySection, fBold, fSemi);
    }

    /** Loads a font resource, or null if it can't be loaded. */
    private Typeface loadFont(int fontRes) {
        try {
            return ResourcesCompat.getFont(this, fontRes);
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds a section label plus a single grouped card of rows. Returns true if rows were added. */
    private boolean addSection(String label, List<JSONObject> rows, boolean first,
                               Typeface fBold, Typeface fSemi) {
        if (rows.isEmpty()) return false;

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextColor(ContextCompat.getColor(this, R.color.ui_muted));
        tvLabel.setTextSize(10.5f);
        tvLabel.setLetterSpacing(0.08f);
        tvLabel.setIncludeFontPadding(false);
        if (fSemi != null) tvLabel.setTypeface(fSemi);
        tvLabel.setPadding(Ui12.dpi(this, 4f), Ui12.dpi(this, first ? 16f : 22f), 0, Ui12.dpi(this, 8f));
        containerThreads.addView(tvLabel);

        // One rounded card grouping every row in this section.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.ui_card);
        card.setPadding(0, Ui12.dpi(this, 2f), 0, Ui12.dpi(this, 2f));
        card.setClipToOutline(true);
        containerThreads.addView(card,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                View div = new View(this);
                div.setBackgroundResource(R.drawable.ui_divider);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, Ui12.dpi(this, 1f)));
                dlp.setMarginStart(Ui12.dpi(this, 80f));   // align under the text column
                card.addView(div, dlp);
            }
            card.addView(buildThreadRow(inflater, card, rows.get(i), fBold, fSemi));
        }
        return true;
    }

    private View buildThreadRow(LayoutInflater inflater, LinearLayout parent, JSONObject item,
                                Typeface fBold, Typeface fSemi) {
        View card = inflater.inflate(R.layout.item_chat_thread, parent, false);
        TextView tvInitials = card.findViewById(R.id.tv_avatar_initials);
        ImageView ivAvatarLogo = card.findViewById(R.id.iv_avatar_logo);
        ImageView ivAvatarPhoto = card.findViewById(R.id.iv_avatar_photo);
        TextView tvTitle    = card.findViewById(R.id.tv_title_thread);
        TextView tvDesc     = card.findViewById(R.id.tv_desc_thread);
        TextView tvTime     = card.findViewById(R.id.tv_time_thread);
        TextView tvUnread   = card.findViewById(R.id.tv_unread_count);
        View     dotUnread  = card.findViewById(R.id.dot_unread);
        MaterialCardView avatarThread = card.findViewById(R.id.avatar_thread);

        String rosterType = item.optString("roster_type", "department");
        String rosterId   = item.optString("roster_id", "");
        String display    = item.optString("display_name", "Unknown");
        String preview    = item.isNull("preview")  ? null : item.optString("preview", null);
        String createdAt  = item.isNull("last_at")  ? null : item.optString("last_at", null);
        boolean unread    = item.optBoolean("unread", false);
        int     unreadCnt = item.optInt("unread", 0);
        int     threadId  = item.optInt("thread_id", 0);

        tvTitle.setText(display);

        String previewText = (preview == null || preview.isEmpty())
                ? "Tap to start a conversation" : preview;
        tvDesc.setText(previewText);

        // A restricted account can only chat with its barangay: lock every
        // department row so it can't even start a thread.
        boolean restrictedRow = "department".equals(rosterType)
                && AccountStatusCache.isRestricted(this);
        if (restrictedRow) {
            boolean suspended = "Suspended".equals(AccountStatusCache.getStatus(this));
            tvDesc.setText(suspended
                    ? "Not available while your account is suspended"
                    : "Available once your account is approved");
            card.setAlpha(0.6f);
            // A small lock so the disabled rows read as intentionally locked,
            // not broken. Tinted muted to match the secondary text.
            Drawable lock = ContextCompat.getDrawable(this, R.drawable.ic_lock_outline);
            if (lock != null) {
                lock = lock.mutate();
                lock.setTint(ContextCompat.getColor(this, R.color.ui_muted));
                int sz = Math.round(14 * getResources().getDisplayMetrics().density);
                lock.setBounds(0, 0, sz, sz);
                tvTitle.setCompoundDrawablesRelative(null, null, lock, null);
                tvTitle.setCompoundDrawablePadding(
                        Math.round(6 * getResources().getDisplayMetrics().density));
            }
        }

        tvTime.setText(formatTime(createdAt));

        // Avatar: departments with a mapped photo get it, developer support
        // keeps the app logo, everyone else gets initials.
        bindAvatar(this, avatarThread, tvInitials, ivAvatarLogo, ivAvatarPhoto,
                rosterType, rosterId, display, 50);

        // Unread badge: prefer the actual message count; fall back to the dot
        // when only a boolean is available.
        boolean hasUnread = unread || (item.opt("unread") instanceof Number && unreadCnt > 0);
        if (item.opt("unread") instanceof Number && unreadCnt > 0) {
            tvUnread.setText(unreadCnt > 99 ? "99+" : String.valueOf(unreadCnt));
            tvUnread.setVisibility(View.VISIBLE);
        } else {
            tvUnread.setVisibility(View.GONE);
        }
        dotUnread.setVisibility(hasUnread && !(item.opt("unread") instanceof Number)
                ? View.VISIBLE : View.GONE);

        // Unread rows render high-contrast (bold title, ink preview, blue time)
        // so they stand out from the muted read rows.
        if (hasUnread) {
            if (fBold != null) tvTitle.setTypeface(fBold);
            tvTime.setTextColor(ContextCompat.getColor(this, R.color.ui_blue));
            if (fSemi != null) tvTime.setTypeface(fSemi);
            tvDesc.setTextColor(ContextCompat.getColor(this, R.color.ui_ink));
        }

        card.setOnClickListener(v -> {
            if (restrictedRow) {
                boolean suspended = "Suspended".equals(AccountStatusCache.getStatus(this));
                NoticeDialog.show(this, NoticeDialog.Type.WARNING,
                        suspended ? "Account Suspended" : "Account Pending for Approval",
                        suspended
                                ? "While your account is suspended you can only chat with your barangay."
                                : "You can chat with " + display
                                + " once your account is approved. Until then, you can chat with your barangay.");
                return;
            }
            Intent intent = new Intent(this, ChatMessageActivity.class);
            intent.putExtra("thread_id",   threadId);
            intent.putExtra("roster_type", rosterType);
            intent.putExtra("roster_id",   rosterId);
            intent.putExtra("display_name",display);
            startActivity(intent);
        });

        return card;
    }

    /**
     * Binds a conversation/roster avatar: municipal departments get their
     * mapped photo, developers keep the app logo, and everyone else gets an
     * initials fallback.
     */
    static void bindAvatar(Context ctx, MaterialCardView avatarCard,
                           TextView tvInitials, ImageView ivAvatarLogo, ImageView ivAvatarPhoto,
                           String rosterType, String rosterId, String displayName, int avatarSizeDp) {
        float density = ctx.getResources().getDisplayMetrics().density;

        avatarCard.setStrokeWidth(0);
        avatarCard.setCardElevation(0f);

        if ("dev".equals(rosterType)) {
            avatarCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.ui_surface_soft));
            tvInitials.setVisibility(View.GONE);
            if (ivAvatarPhoto != null) ivAvatarPhoto.setVisibility(View.GONE);
            if (ivAvatarLogo != null) {
                ivAvatarLogo.setVisibility(View.VISIBLE);
                ivAvatarLogo.setImageResource(R.drawable.ic_logo);
            }
        } else if ("department".equals(rosterType)
                && DEPARTMENT_PHOTO.containsKey(rosterId)) {
            // Light backdrop behind the round photo's transparent corners.
            avatarCard.setCardBackgroundColor(0xFFE6EEFB);
            tvInitials.setVisibility(View.GONE);
            if (ivAvatarLogo != null) ivAvatarLogo.setVisibility(View.GONE);
            if (ivAvatarPhoto != null) {
                ivAvatarPhoto.setVisibility(View.VISIBLE);
                // Pre-crop a circular Bitmap (memoized) with a thin ring in
                // the line colour around the photo.
                int sizePx = (int) (avatarSizeDp * density);
                int borderPx = Math.max(1, (int) (1 * density));
                int ringColor = ContextCompat.getColor(ctx, R.color.ui_line);
                int photoRes = DEPARTMENT_PHOTO.get(rosterId);
                String key = photoRes + ":" + sizePx + ":" + borderPx + ":" + ringColor;
                Bitmap circle = sAvatarBitmapCache.get(key);
                if (circle == null) {
                    circle = makeCircularAvatarBitmap(ctx.getResources(), photoRes,
                            sizePx, borderPx, ringColor);
                    sAvatarBitmapCache.put(key, circle);
                }
                ivAvatarPhoto.setImageBitmap(circle);
            }
        } else {
            // Same light backdrop for the fallback initials chip.
            avatarCard.setCardBackgroundColor(0xFFE6EEFB);
            tvInitials.setVisibility(View.VISIBLE);
            if (ivAvatarLogo != null) ivAvatarLogo.setVisibility(View.GONE);
            if (ivAvatarPhoto != null) ivAvatarPhoto.setVisibility(View.GONE);
            tvInitials.setText(initialsFor(displayName));
            tvInitials.setTextColor(ContextCompat.getColor(ctx, R.color.ui_navy));
        }
    }

    /**
     * Builds a circular sizePx x sizePx bitmap: ringColor disc around a photo
     * cropped square->circle. Built once per department/size and cached by
     * {@link #sAvatarBitmapCache}.
     * @param borderPx ring thickness in px (0 = photo edge to edge, no ring).
     */
    private static Bitmap makeCircularAvatarBitmap(Resources res, int photoRes,
                                                   int sizePx, int borderPx, int ringColor) {
        Bitmap src = BitmapFactory.decodeResource(res, photoRes);
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float radius = sizePx / 2f;
        // Solid ring first; skipped when borderPx is 0.
        if (borderPx > 0) {
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setColor(ringColor);
            canvas.drawCircle(radius, radius, radius, ringPaint);
        }
        // Center-crop the source to a square, then clip to the inset circle.
        int side = Math.min(src.getWidth(), src.getHeight());
        int sx = (src.getWidth() - side) / 2, sy = (src.getHeight() - side) / 2;
        Rect srcRect = new Rect(sx, sy, sx + side, sy + side);
        RectF destRect = new RectF(borderPx, borderPx, sizePx - borderPx, sizePx - borderPx);
        Path circlePath = new Path();
        circlePath.addCircle(radius, radius, radius - borderPx, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(circlePath);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(src, srcRect, destRect, paint);
        canvas.restoreToCount(save);
        return out;
    }

    /** Memoized circular avatar bitmaps keyed by drawable:size:border:ring. */
    private static final Map<String, Bitmap> sAvatarBitmapCache = new HashMap<>();

    /** Up to three uppercase initials for the avatar. */
    static String initialsFor(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) sb.append(Character.toUpperCase(p.charAt(0)));
            if (sb.length() >= 3) break;
        }
        return sb.length() > 0 ? sb.toString() : "?";
    }

    /** Format a SQL timestamp into a Messenger-style short label.
     *  Same day: "9:32 PM". Yesterday: "Yesterday". Earlier: "Mar 12" / "Jan 3, 2025". */
    private String formatTime(String sqlDateTime) {
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        try {
            SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date d = sql.parse(sqlDateTime);
            if (d == null) return sqlDateTime;
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance(); then.setTime(d);

            if (isSameDay(now, then)) return new SimpleDateFormat("h:mm a", Locale.US).format(d);
            Calendar y = (Calendar) now.clone(); y.add(Calendar.DAY_OF_YEAR, -1);
            if (isSameDay(y, then)) return "Yesterday";
            SimpleDateFormat fmt = (now.get(Calendar.YEAR) == then.get(Calendar.YEAR))
                    ? new SimpleDateFormat("MMM d", Locale.US)
                    : new SimpleDateFormat("MMM d, yyyy", Locale.US);
            return fmt.format(d);
        } catch (Exception e) {
            return sqlDateTime;
        }
    }

    private boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
