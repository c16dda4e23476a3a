package com.brisalix.imergency;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.brisalix.imergency.network.ApiClient;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final Map<String, Integer> NOTIF_TYPE_ICON;
    private static final Map<String, Integer> NOTIF_TYPE_COLOR;
    private JSONArray cachedNotifications = null;
    private long notifTouchAtMs = 0;

    private void renderNotificationsPopup(View popupView, PopupWindow popup, JSONArray items) {
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);
        container.removeAllViews();

        boolean anyUnread = false;
        for (int k = 0; k < items.length(); k++) {
            JSONObject x = items.optJSONObject(k);
            if (x != null && !x.optBoolean("isRead", false)) { anyUnread = true; break; }
        }
        View clearAllBtn = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // The header button is enabled only while at least one entry is unread.
        clearAllBtn.setEnabled(anyUnread);
        clearAllBtn.setAlpha(anyUnread ? 1f : 0.4f);

        // An empty list shows only the caught-up message, with no cards.
        if (items.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(getString(R.string.home_you_re_all_caught_up));
            empty.setTextColor(getColor(R.color.home_text_secondary));
            empty.setTextSize(12.5f);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(28), dp(16), dp(28));
            container.addView(empty);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (n == null) continue;

            View card = inflater.inflate(R.layout.item_notification_popup, container, false);
            ImageView ivIcon = card.findViewById(R.id.iv_notif_icon);
            View unreadDot    = card.findViewById(R.id.view_notif_unread_dot);
            TextView tvTitle  = card.findViewById(R.id.tv_notif_title);
            TextView tvBody   = card.findViewById(R.id.tv_notif_body);
            TextView tvTime   = card.findViewById(R.id.tv_notif_time);

            String type   = n.optString("type", "SystemMessage");
            boolean isRead = n.optBoolean("isRead", false);
            int notificationId = n.optInt("notificationId", 0);
            int relatedReportId = n.optInt("relatedReportId", 0);
            int relatedAnnouncementId = n.optInt("relatedAnnouncementId", 0);

            Integer iconRes = NOTIF_TYPE_ICON.get(type);
            // The containsKey check avoids unboxing a null for unknown types. Those get grey
            // instead.
            int iconColor   = NOTIF_TYPE_COLOR.containsKey(type) ? NOTIF_TYPE_COLOR.get(type) : 0xFF6B7280;
            ivIcon.setImageResource(iconRes != null ? iconRes : R.drawable.ic_info);
            // mutate() gives this card its own drawable state, so the tint does not spread to
            // other cards that share the background resource.
            ivIcon.getBackground().mutate().setTint(iconColor);

            // Unread dot only for unread notifications
            unreadDot.setVisibility(isRead ? View.GONE : View.VISIBLE);

            tvTitle.setText(n.optString("title", ""));
            tvBody.setText(n.optString("body", ""));
            tvTime.setText(notifRelativeTime(n.optString("createdAt", "")));

            final String title = n.optString("title", "");
            final String body = n.optString("body", "");
            Runnable onTap;
            // Tap routing order: an announcement reply with an id opens the announcement, else a
            // related report opens the report, else the text is shown in a dialog. Missed calls
            // override this below.
            if ("AnnouncementReply".equals(type) && relatedAnnouncementId > 0) {
                onTap = () -> {
                    if (popup != null) popup.dismiss();
                    Intent intent = new Intent(this, AnnouncementDetailActivity.class);
                    intent.putExtra("announcement_id", relatedAnnouncementId);
                    startActivity(intent);
                };
            } else if (relatedReportId > 0) {
                onTap = () -> {
                    if (popup != null) popup.dismiss();
                    Intent intent = new Intent(this, ReportDetailActivity.class);
                    intent.putExtra("report_id", relatedReportId);
                    startActivity(intent);
                };
            } else {
                onTap = () -> NoticeDialog.show(this, NoticeDialog.Type.INFO, title, body);
            }

            // "MissedCall" gets an inline call-back action when a call-back is still available.
            TextView btnCallBack  = card.findViewById(R.id.tv_notif_callback);
            TextView tvCallNote   = card.findViewById(R.id.tv_notif_callback_note);
            if ("MissedCall".equals(type)) {
                tvBody.setMaxLines(4);
                if (n.optBoolean("callbackAvailable", false)) {
                    btnCallBack.setVisibility(View.VISIBLE);
                    btnCallBack.setOnClickListener(v ->
                            confirmCallBack(notificationId, title, popup, btnCallBack, tvCallNote));
                    onTap = () -> confirmCallBack(notificationId, title, popup, btnCallBack, tvCallNote);
                } else {
                    tvCallNote.setText(getString(R.string.home_call_back_is_no_longer));
                    tvCallNote.setVisibility(View.VISIBLE);
                    onTap = null;
                }
            }

            if (!isRead) {
                // onTap is reassigned below, so the previous action is captured first. Marking
                // read always runs before it. A card with no action, such as a missed call with no
                // call-back, is still marked read on tap.
                Runnable then = onTap;
                onTap = () -> {
                    markOneNotificationRead(n, notificationId, unreadDot, popupView);
                    if (then != null) then.run();
                };
            }

            attachSwipeToDismiss(card, notificationId, container, onTap);
            container.addView(card);
        }
    }

    /**
     * Single-element arrays hold per-gesture state that the listener lambda must change. Movement
     * within tapSlop (8dp) counts as a tap. Past it, the direction is decided once per gesture. A
     * mostly vertical move leaves the parent free to scroll, and a horizontal one takes the
     * gesture from it.
     */
    private void attachSwipeToDismiss(View card, int notificationId, LinearLayout container, Runnable onTap) {
        final float[] downX = {0f};
        final float[] downY = {0f};
        final boolean[] dragging = {false};
        final boolean[] resolved = {false};
        final float dismissThreshold = dp(90);
        final float tapSlop = dp(8);

        card.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX[0] = event.getRawX();
                    downY[0] = event.getRawY();
                    dragging[0] = false;
                    resolved[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX[0];
                    float dy = event.getRawY() - downY[0];
                    if (!resolved[0] && (Math.abs(dx) > tapSlop || Math.abs(dy) > tapSlop)) {
                        resolved[0] = true;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            dragging[0] = true;
                            ViewParent parent = v.getParent();
                            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (dragging[0]) {
                        notifTouchAtMs = System.currentTimeMillis();
                        v.setTranslationX(dx);
                        // Alpha fades with distance but never drops below 0.25. With a 1000 px
                        // width and dx = 450, alpha is 1 − 450/900 = 0.5.
                        v.setAlpha(Math.max(0.25f, 1f - Math.abs(dx) / (v.getWidth() * 0.9f)));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ViewParent parent = v.getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    float dx = v.getTranslationX();
                    boolean wasDrag = dragging[0];
                    dragging[0] = false;
                    if (!wasDrag) {
                        // A tap fires only on ACTION_UP. A cancelled gesture does nothing.
                        if (event.getAction() == MotionEvent.ACTION_UP && onTap != null) onTap.run();
                        return true;
                    }
                    // Uses the applied translation, not the last event position, to decide the
                    // swipe distance. Beyond 90dp the card flies 1.2 widths off-screen and is then
                    // dismissed. Otherwise it springs back.
                    if (Math.abs(dx) > dismissThreshold) {
                        float target = (dx > 0 ? v.getWidth() : -v.getWidth()) * 1.2f;
                        v.animate().translationX(target).alpha(0f).setDuration(180)
                                .withEndAction(() -> dismissNotification(notificationId, container, v))
                                .start();
                    } else {
                        v.animate().translationX(0f).alpha(1f).setDuration(150).start();
                    }
                    return true;
                }
            }
            return false;
        });
    }

    private void dismissNotification(int notificationId, LinearLayout container, View card) {
        // The card is removed locally before the server request, and the server's reply is not
        // acted on.
        collapseAndRemove(container, card);
        try {
            JSONObject payload = new JSONObject();
            payload.put("notification_id", notificationId);
            ApiClient.getInstance(this).post("clear_notifications.php", payload,
                    new ApiClient.JsonCallback() {
                        @Override public void onSuccess(int code, JSONObject json) {}
                        @Override public void onError(String error) {}
                    });
        } catch (Exception ignored) {}
    }

    private void collapseAndRemove(LinearLayout container, View card) {
        int from = card.getHeight();
        // The card's parent is a LinearLayout, so its layout params carry margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        int fromMargin = lp.bottomMargin;
        // A card that has not been laid out has no height to animate, so it is removed at once.
        if (from <= 0) {
            container.removeView(card);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(160);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(updateAnim -> {
            float f = (float) updateAnim.getAnimatedValue();
            // Height and bottom margin shrink together so no gap stays behind. Height is kept at
            // least 1 px until the card is removed at the end.
            lp.height = Math.max(1, Math.round(from * f));
            lp.bottomMargin = Math.round(fromMargin * f);
            card.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                container.removeView(card);
            }
        });
        animator.start();
    }

    private void markAllNotificationsReadPopup(View popupView) {
        View btn = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Disabled while the request runs to prevent repeat submits. It is re-enabled only on
        // error.
        btn.setEnabled(false);
        btn.setAlpha(0.4f);
        ApiClient.getInstance(this).post("mark_notifications_read.php", new JSONObject(),
                new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(int code, JSONObject json) {
                        // A reply without success=true is handled like a network error.
                        if (!json.optBoolean("success", false)) { onError(""); return; }
                        if (cachedNotifications != null) {
                            for (int j = 0; j < cachedNotifications.length(); j++) {
                                JSONObject x = cachedNotifications.optJSONObject(j);
                                if (x != null) try { x.put("isRead", true); } catch (JSONException ignored) {}
                            }
                        }
                        // Fade out the per-card unread dots
                        LinearLayout list = popupView.findViewById(R.id.container_notif_popup);
                        for (int i = 0; i < list.getChildCount(); i++) {
                            View dot = list.getChildAt(i).findViewById(R.id.view_notif_unread_dot);
                            if (dot != null && dot.getVisibility() == View.VISIBLE) {
                                dot.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                                    // Alpha is reset after hiding so the dot is fully opaque if it
                                    // is shown again.
                                    dot.setVisibility(View.GONE); dot.setAlpha(1f);
                                }).start();
                            }
                        }
                        View badge = findViewById(R.id.view_bell_badge);
                        if (badge != null) badge.setVisibility(View.GONE);
                        getSharedPreferences("imergency_notif_state", MODE_PRIVATE)
                                .edit().putInt("last_unread_count", 0).apply();
                    }
                    @Override
                    public void onError(String error) {
                        btn.setEnabled(true);
                        btn.setAlpha(1f);
                        Toast.makeText(MainActivity.this, getString(R.string.home_mark_read_failed), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Marks a single notification read on tap and updates local state:
     *  the card's unread dot, the "Mark all as read" header, and the stored unread count. */
    private void markOneNotificationRead(JSONObject n, int notificationId,
                                         View dot, View popupView) {
        // Repeat taps neither send another request nor decrement the stored count twice.
        if (n.optBoolean("isRead", false)) return;
        try { n.put("isRead", true); } catch (JSONException ignored) {}
        dot.setVisibility(View.GONE);

        // Update the cached list and recompute whether anything is still unread
        boolean anyUnread = false;
        if (cachedNotifications != null) {
            for (int k = 0; k < cachedNotifications.length(); k++) {
                JSONObject x = cachedNotifications.optJSONObject(k);
                // Matches by id, so the cached entry is updated even when it is a different object
                // from n.
                if (x != null && x.optInt("notificationId", 0) == notificationId) {
                    try { x.put("isRead", true); } catch (JSONException ignored) {}
                }
                if (x != null && !x.optBoolean("isRead", false)) anyUnread = true;
            }
        }
        View btn = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        btn.setEnabled(anyUnread);
        btn.setAlpha(anyUnread ? 1f : 0.4f);

        // Report to the server; on success decrement the stored unread count, not below zero
        JSONObject payload = new JSONObject();
        try { payload.put("notification_id", notificationId); } catch (JSONException ignored) {}
        ApiClient.getInstance(this).post("mark_notifications_read.php", payload,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject json) {
                        SharedPreferences p = getSharedPreferences(
                                "imergency_notif_state", MODE_PRIVATE);
                        int last = p.getInt("last_unread_count", 0);
                        // Decremented only after the server confirms, and never below zero.
                        if (last > 0) p.edit().putInt("last_unread_count", last - 1).apply();
                    }
                    @Override public void onError(String error) {}
                });
    }

    private void clearAllNotificationsPopup(View popupView, PopupWindow popup) {
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);
        View clearAll = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        // Keeps the list as it was before clearing so that a failed clear can re-render it.
        JSONArray before = cachedNotifications;
        if (container.getChildCount() == 0 || before == null || before.length() == 0) return;

        clearAll.setEnabled(false);
        clearAll.setAlpha(0.4f);

        // animDone and failed coordinate the timer with the server callback, so whichever arrives
        // second decides the outcome. A failure before the timer fires is restored by the timer. A
        // failure after it is restored from the callback, replacing the cleared state already
        // shown.
        final boolean[] animDone = {false};
        final boolean[] failed = {false};

        int childCount = container.getChildCount();
        float distance = container.getWidth();
        long maxStagger = 0;
        for (int i = 0; i < childCount; i++) {
            View row = container.getChildAt(i);
            long delay = Math.min(i, 8) * 40L;
            maxStagger = Math.max(maxStagger, delay);
            row.animate()
                    .translationX(distance)
                    .alpha(0f)
                    .setStartDelay(delay)
                    .setDuration(180)
                    .setInterpolator(new AccelerateInterpolator(1.4f))
                    .start();
        }

        // Fires once the last row's fade has finished: 180 ms per row plus a 10 ms margin after
        // the latest start. With 10 rows the stagger is capped at index 8, so 8 × 40 = 320 ms and
        // the callback runs at 510 ms.
        container.postDelayed(() -> {
            animDone[0] = true;
            if (failed[0]) {
                restoreNotificationsAfterFailedClear(popupView, popup, before);
            } else {
                showClearedNotifications(popupView, popup);
            }
        }, 190 + maxStagger);

        ApiClient.getInstance(this).post("clear_notifications.php", new JSONObject(),
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int code, JSONObject json) {
                        if (!json.optBoolean("success", true)) { onFail(); }
                    }
                    @Override public void onError(String error) { onFail(); }
                    private void onFail() {
                        failed[0] = true;
                        if (animDone[0]) restoreNotificationsAfterFailedClear(popupView, popup, before);
                    }
                });
    }

    private void showClearedNotifications(View popupView, PopupWindow popup) {
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);

        // The current height is taken before re-rendering so the collapse can start from it.
        int from = container.getHeight();
        cachedNotifications = new JSONArray();
        renderNotificationsPopup(popupView, popup, cachedNotifications);

        // Fade the empty-state message in rather than popping in during the collapse
        View child = container.getChildCount() > 0 ? container.getChildAt(0) : null;
        if (child != null) child.setAlpha(0f);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY);
        // Measures the new content at the current width with unbounded height to get the target
        // height.
        container.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] to = {from, container.getMeasuredHeight()};
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(to);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(updateAnim -> {
            lp.height = (int) updateAnim.getAnimatedValue();
            container.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Height goes back to WRAP_CONTENT so later content sizes itself.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                container.setLayoutParams(lp);
                if (child != null) {
                    child.animate().alpha(1f).setDuration(150).start();
                }
            }
        });
        animator.start();
    }

    private void restoreNotificationsAfterFailedClear(View popupView, PopupWindow popup, JSONArray before) {
        LinearLayout container = popupView.findViewById(R.id.container_notif_popup);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // The cleared-state animation may have pinned a fixed height, so it is reset before
        // re-rendering.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(lp);

        cachedNotifications = before;
        renderNotificationsPopup(popupView, popup, before);

        float distance = container.getWidth();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // Rows slide back in from the right, mirroring the clear animation.
            row.setTranslationX(distance);
            row.setAlpha(0f);
            row.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setStartDelay(Math.min(i, 8) * 40L)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        View clearAll = popupView.findViewById(R.id.tv_notif_popup_clear_all);
        clearAll.setEnabled(true);
        clearAll.setAlpha(1f);
        Toast.makeText(this, getString(R.string.home_couldn_t_clear_notifications_please), Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels, rounded. At density 2.0, dp(90) = 180 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private String notifRelativeTime(String sqlDateTime) {
        if (sqlDateTime == null || sqlDateTime.isEmpty()) return "";
        long then;
        try {
            // Expects "yyyy-mm-dd hh:mm:ss" read in the device's default time zone. Text that does
            // not parse is returned unchanged.
            then = Timestamp.valueOf(sqlDateTime).getTime();
        } catch (Exception e) { return sqlDateTime; }
        // Seconds elapsed. A future time gives a negative value and shows as "just now". For
        // example, 7200 s shows as 2 h ago.
        long diff = (System.currentTimeMillis() - then) / 1000;
        if (diff < 60) return getString(R.string.home_just_now);
        if (diff < 3600) return getString(R.string.home_m_ago, diff / 60);
        if (diff < 86400) return getString(R.string.home_h_ago, diff / 3600);
        if (diff < 604800) return getString(R.string.home_d_ago, diff / 86400);
        // Past seven days only the date part before the space is shown.
        String[] parts = sqlDateTime.split(" ");
        return parts.length > 0 ? parts[0] : sqlDateTime;
    }
}
