/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications, choosing the
 * path by the payload's "type" field. Incoming calls and task calls become a full-screen ringing
 * notification, office-mode pushes go to an office SOS channel or the general sound channel, and
 * general notifications go to a sound or silent channel. Each show method creates the channels it
 * posts to just before posting, which also deletes older channel ids. A new token is sent both to
 * the backend registration endpoint and to OfficeSession, and pushes with any other type, or no
 * type, are ignored.
 */
package com.brisalix.imergency;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brisalix.imergency.network.ApiClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Superseded call channel id; createCallChannelIfNeeded deletes this channel whenever it still
     * exists, before checking for the v2 channel.
     */
    private static final String OLD_CALL_CHANNEL_ID = "imergency_incoming_calls";
    private static final String CALL_CHANNEL_ID = "imergency_incoming_calls_v2";

    // General channel with the iMERGEncy notification sound; replaces the older
    // channel below, which is deleted when the channels are set up.
    private static final String GENERAL_CHANNEL_ID_SOUND = "imergency_general_notifications_v2";
    // No-sound counterpart, used when "Notification Sound" is off (see NotificationPrefs);
    // same settings as the sound channel but with setSound(null, null).
    private static final String GENERAL_CHANNEL_ID_SILENT = "imergency_general_notifications_silent";
    /**
     * Deleted on every call to createGeneralChannelsIfNeeded when it still exists.
     */
    private static final String OLD_GENERAL_CHANNEL_ID_SOUND = "imergency_general_notifications";

    /**
     * Deleted only on the office SOS path, when that path runs and the channel still exists.
     */
    private static final String OLD_OFFICER_CHANNEL_ID = "imergency_officer_tasks";
    private static final String OFFICE_SOS_CHANNEL_ID = "imergency_office_sos";

    /**
     * One fixed id is shared by the ringing call notification, its PendingIntent request code and
     * missed-call notifications, so each new call or missed call replaces whichever of these is
     * showing.
     */
    private static final int CALL_NOTIFICATION_ID = 5501;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token goes to two places; the backend registration ignores its result, so a failed
        // post is not retried from here.
        registerToken(token);
        OfficeSession.sendPushToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // A missing "type" gives null, which matches none of the literal comparisons below, so
        // nothing is shown.
        String type = data.get("type");

        if ("incoming_call".equals(type)) {
            showIncomingCallNotification(data);
        } else if ("task_call".equals(type)) {
            // Task call — uses the same full-screen ringing screen as the SOS call.
            showIncomingCallNotification(data);
        } else if ("office_mode".equals(type)) {
            // Office app content, routed by `kind`.
            // No-op if this phone isn't signed in to an Office.
            showOfficeModeNotification(data);
        } else if ("general_notification".equals(type)) {
            // Any other type value falls through every branch and the push is dropped.
            showGeneralNotification(data);
        }
    }

    /**
     * Posts {"fcm_token": token} to register_fcm_token.php; a JSONException from building the body
     * is swallowed and the request is skipped.
     */
    private void registerToken(String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("fcm_token", token);
            ApiClient.getInstance(getApplicationContext()).post("register_fcm_token.php", body, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject json) {
                    // no-op
                }

                @Override
                public void onError(String errorMessage) {
                    // no-op
                }
            });
        } catch (JSONException ignored) { }
    }

    /**
     * Shared by incoming_call and task_call pushes; the channel is made first because posting to a
     * missing channel would show nothing on Android 8 and later.
     */
    private void showIncomingCallNotification(Map<String, String> data) {
        createCallChannelIfNeeded();

        Intent fullScreenIntent = new Intent(this, IncomingCallActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP removes
        // activities above an existing IncomingCallActivity in that task.
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each payload key is copied as a string extra; a missing key becomes a null extra that
        // IncomingCallActivity receives as is.
        fullScreenIntent.putExtra("callId", data.get("callId"));
        fullScreenIntent.putExtra("sosId", data.get("sosId"));
        fullScreenIntent.putExtra("channelName", data.get("channelName"));
        fullScreenIntent.putExtra("agoraAppId", data.get("agoraAppId"));
        fullScreenIntent.putExtra("agoraToken", data.get("agoraToken"));
        fullScreenIntent.putExtra("agoraUid", data.get("agoraUid"));
        fullScreenIntent.putExtra("callerName", data.get("callerName"));
        // SOS calls and task calls share this full-screen ringing screen;
        // task calls additionally carry the taskCall flag and the "as" role.
        boolean isTaskCall = "task_call".equals(data.get("type"));
        if (isTaskCall) {
            // A task call without an "as" value defaults to the "user" role, and the same role is
            // used for the poller's shown-mark.
            String asRole = data.get("as") != null ? data.get("as") : "user";
            fullScreenIntent.putExtra("taskCall", true);
            fullScreenIntent.putExtra("as", asRole);
            // Mark this call as already shown so the poller doesn't show it again.
            TaskCalls.Poller.markShown(asRole, data.get("callId"));
        }

        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, a later call
        // overwrites this PendingIntent's extras instead of creating a second one.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                CALL_NOTIFICATION_ID,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Falls back to "Incoming call" when callerName is missing or empty.
        String title = data.get("callerName") != null && !data.get("callerName").isEmpty()
                ? data.get("callerName") : "Incoming call";

        // Ongoing keeps the call from being swiped away, and the 45-second timeout removes it if
        // nobody answers; high priority with a full-screen intent lets it open the ringing screen
        // directly.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_imergency)
                .setColor(0xFF155EEF)
                .setContentTitle(title)
                .setContentText(isTaskCall ? "Calling you about report #" + data.get("reportId") : "Calling you about your SOS alert")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setOngoing(true)
                .setTimeoutAfter(45_000)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setContentIntent(fullScreenPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(CALL_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Office-app content pushes. No-op if this phone isn't signed in to an
     * Office account. SOS gets its own high-importance channel with the
     * default alarm sound and vibration; everything else goes to the general
     * sound channel.
     */
    private void showOfficeModeNotification(Map<String, String> data) {
        // Returns before building anything when no Office account is signed in.
        if (!OfficeSession.signedIn(getApplicationContext())) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // A missing kind becomes "", so the push is handled as a non-SOS office notification.
        String kind = data.get("kind") != null ? data.get("kind") : "";
        int reportId = 0, sosId = 0;
        // Integer.parseInt throws on null or non-numeric text, so a missing or bad reportId or
        // sosId leaves 0, which the code below treats as "no id".
        try { reportId = Integer.parseInt(data.get("reportId")); } catch (Exception ignored) { }
        try { sosId = Integer.parseInt(data.get("sosId")); } catch (Exception ignored) { }
        String title = data.get("title") != null ? data.get("title") : OfficeSession.officeName(this);
        String body = data.get("body") != null ? data.get("body") : "";

        boolean isSos = "sos".equals(kind);
        Intent open = new Intent(this, OfficeHomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // SOS pushes open the SOS tab, pushes with a report open that case, and anything else
        // opens the office home screen as is.
        if (isSos) open.putExtra("tab", "sos");
        else if (reportId > 0) open.putExtra("openCase", reportId);
        // Keeps SOS and report ids in separate ranges: sosId 1234 gives 1234 % 400 = 34, then 500
        // + 34 + 7900 = 8434; reportId 805 gives 805 % 400 = 5, then 5 + 7900 = 7905; without
        // either id, the current time mod 400 plus 7900 is used.
        int id = (isSos ? 500 + (sosId % 400) : (reportId > 0 ? reportId % 400 : (int) (System.currentTimeMillis() % 400))) + 7900;

        // The notification id doubles as the request code, so notifications with different ids
        // keep separate PendingIntents and extras.
        PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Non-SOS office notifications always use the sound channel,
        // regardless of the in-app sound setting.
        String chId = isSos ? OFFICE_SOS_CHANNEL_ID : GENERAL_CHANNEL_ID_SOUND;
        if (isSos) {
            if (nm.getNotificationChannel(OLD_OFFICER_CHANNEL_ID) != null) nm.deleteNotificationChannel(OLD_OFFICER_CHANNEL_ID);
            // A channel's settings take effect only at creation, so an existing SOS channel is
            // left as it is.
            if (nm.getNotificationChannel(OFFICE_SOS_CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(OFFICE_SOS_CHANNEL_ID,
                        "Office mode SOS", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("New SOS alerts for the office this phone is linked to.");
                ch.enableVibration(true);
                // Android reads the pattern as alternating off/on times: start at once, then
                // vibrate 900 ms three times with 400 ms pauses between.
                ch.setVibrationPattern(new long[]{0, 900, 400, 900, 400, 900});
                ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Plays the default alarm sound with the alarm usage, so the audio routing for
                // alarms applies rather than that for notifications.
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                nm.createNotificationChannel(ch);
            }
        } else {
            // Non-SOS office pushes post to GENERAL_CHANNEL_ID_SOUND, which is created here if
            // missing.
            createGeneralChannelsIfNeeded();
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, chId)
                .setSmallIcon(R.drawable.ic_stat_imergency)
                .setColor(isSos ? 0xFFE5372B : 0xFF155EEF)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(isSos ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(isSos ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Without a tap, the SOS notification is removed after 60 seconds.
        if (isSos) b.setTimeoutAfter(60_000); // auto-clears if nobody taps it
        Notification n = b.build();
        // FLAG_INSISTENT is set on the built Notification because the builder has no setter for
        // it.
        if (isSos) n.flags |= Notification.FLAG_INSISTENT; // repeat the sound until the notification is handled
        // A SecurityException from notify is swallowed so that handling the push does not crash
        // the service.
        try { nm.notify(id, n); } catch (SecurityException ignored) { }
    }

    /**
     * Creates the v2 call channel once, with the app's raw ringtone; later calls return early and
     * keep any changes the user made to the channel.
     */
    private void createCallChannelIfNeeded() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (manager.getNotificationChannel(OLD_CALL_CHANNEL_ID) != null) {
            manager.deleteNotificationChannel(OLD_CALL_CHANNEL_ID);
        }
        if (manager.getNotificationChannel(CALL_CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                CALL_CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Rings when a barangay or municipal office, or a responder, calls you.");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ringtone usage lets the sound play through the ringtone audio route, matching the call
        // category.
        channel.setSound(rawUri("imergency_call_ringtone"),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    /**
     * Handles general pushes: updates chat and unread state, suppresses the notification while the
     * app is open unless it is a missed call, then picks a tap target and channel.
     */
    private void showGeneralNotification(Map<String, String> data) {
        // MissedCall is the one exception to the foreground suppression below.
        boolean isMissedCall = "MissedCall".equals(data.get("notificationType"));
        int threadId = 0;
        String threadIdStr = data.get("threadId");
        // The thread id is read only for NewChatMessage pushes; an unparsable value leaves 0,
        // which skips both the chat hook and the chat tap target.
        if ("NewChatMessage".equals(data.get("notificationType")) && threadIdStr != null) {
            try { threadId = Integer.parseInt(threadIdStr); } catch (Exception ignored) { }
        }

        // Lets ChatMessageActivity know a push arrived for this thread, also while the app is in
        // front (the thread may be open).
        if (threadId > 0) ChatMessageActivity.onPushForThread(threadId);
        // Suppress this notification while the app is open, except for missed calls.
        if (ImergencyApplication.isInForeground() && !isMissedCall) return;

        // Sound only when enabled in prefs and the app is in the background.
        boolean appInForeground = ImergencyApplication.isInForeground();
        // The early return above means the app can only be in the foreground here for a missed
        // call, which is then posted on the silent channel.
        boolean soundEnabled = NotificationPrefs.isSoundEnabled(this) && !appInForeground;
        String channelId = soundEnabled ? GENERAL_CHANNEL_ID_SOUND : GENERAL_CHANNEL_ID_SILENT;
        if (!appInForeground) {
            // Stored unread counts are bumped only for pushes that arrive while the app is in the
            // background; chat pushes also bump the chat count.
            NotificationPrefs.markAlertedByPush(this, "NewChatMessage".equals(data.get("notificationType")));
        }

        createGeneralChannelsIfNeeded();

        String title = data.get("title");
        String body = data.get("body");
        // Only the title gets a default; a null or empty body is passed through unchanged.
        if (title == null || title.isEmpty()) title = "iMERGEncy";

        int notificationId;
        try {
            notificationId = Integer.parseInt(data.get("notificationId"));
        } catch (Exception e) {
            // Without a usable notificationId, the int cast keeps the low 32 bits of the clock,
            // which may be negative and differs between pushes, so fallback notifications usually
            // do not replace one another.
            notificationId = (int) System.currentTimeMillis();
        }

        int reportId = 0;
        String reportIdStr = data.get("reportId");
        if (reportIdStr != null) {
            try { reportId = Integer.parseInt(reportIdStr); } catch (Exception ignored) { }
        }

        int announcementId = 0;
        if ("AnnouncementReply".equals(data.get("notificationType")) && data.get("announcementId") != null) {
            try { announcementId = Integer.parseInt(data.get("announcementId")); } catch (Exception ignored) { }
        }

        // The tap target is chosen in order: announcement, chat thread, report, then the plain
        // home screen; announcement and thread ids are parsed only for their own notification
        // types, so at most one of those two is set.
        PendingIntent contentPendingIntent;
        if (announcementId > 0) {
            Intent annIntent = new Intent(this, AnnouncementDetailActivity.class);
            annIntent.putExtra("announcement_id", announcementId);
            // Putting MainActivity under the detail screen means Back from the detail screen
            // returns to the app's main screen instead of leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            stackBuilder.addNextIntent(annIntent);
            contentPendingIntent = stackBuilder.getPendingIntent(
                    notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if (threadId > 0) {
            Intent chatIntent = new Intent(this, ChatMessageActivity.class);
            chatIntent.putExtra("thread_id", threadId);
            chatIntent.putExtra("display_name", title);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            stackBuilder.addNextIntent(chatIntent);
            contentPendingIntent = stackBuilder.getPendingIntent(
                    notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if (reportId > 0) {
            Intent reportIntent = new Intent(this, ReportDetailActivity.class);
            reportIntent.putExtra("report_id", reportId);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            stackBuilder.addNextIntent(reportIntent);
            contentPendingIntent = stackBuilder.getPendingIntent(
                    notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent contentIntent = new Intent(this, MainActivity.class);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentPendingIntent = PendingIntent.getActivity(
                    this, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Replaces whatever tap target was chosen above with the home screen and the
        // openNotifications flag.
        if (isMissedCall) {
            // Tapping a missed call always opens the notifications list,
            // regardless of which branch above matched.
            Intent home = new Intent(this, MainActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.putExtra("openNotifications", true);
            contentPendingIntent = PendingIntent.getActivity(this, notificationId, home,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_imergency)
                .setColor(0xFF155EEF)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(contentPendingIntent);
        // Missed calls are raised to high priority with the missed-call category; other general
        // pushes keep default priority.
        if (isMissedCall) {
            builder.setCategory(NotificationCompat.CATEGORY_MISSED_CALL).setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Missed calls use the call notification id, so a newer one replaces the previous one.
            manager.notify(isMissedCall ? CALL_NOTIFICATION_ID : notificationId, builder.build());
        }
    }

    /**
     * Sets up both general notification channels — the one with sound and a
     * silent counterpart with otherwise identical settings — and deletes the
     * older general channel.
     */
    private void createGeneralChannelsIfNeeded() {
        // Deletes the old general channel, then creates each of the two current channels only if
        // it is missing, so repeated calls change nothing once both exist.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (manager.getNotificationChannel(OLD_GENERAL_CHANNEL_ID_SOUND) != null) {
            manager.deleteNotificationChannel(OLD_GENERAL_CHANNEL_ID_SOUND);
        }

        if (manager.getNotificationChannel(GENERAL_CHANNEL_ID_SOUND) == null) {
            // The sound is set at creation time, since a channel's sound can't
            // be changed from code afterwards.
            NotificationChannel channel = new NotificationChannel(
                    GENERAL_CHANNEL_ID_SOUND,
                    "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Report updates, chat messages, and other iMERGEncy notifications.");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            android.net.Uri soundUri = rawUri("imergency_notification");
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttributes);
            manager.createNotificationChannel(channel);
        }

        if (manager.getNotificationChannel(GENERAL_CHANNEL_ID_SILENT) == null) {
            // Same as the sound channel above except for setSound(null, null).
            NotificationChannel channel = new NotificationChannel(
                    GENERAL_CHANNEL_ID_SILENT,
                    "Notifications (silent)",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // The silent channel's description refers to the in-app Notification Sound setting
            // that selects it.
            channel.setDescription("Report updates, chat messages, and other iMERGEncy notifications, without a sound (Notification Sound is off in Settings).");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    /** Resolves res/raw/<name> to a playable URI. */
    private android.net.Uri rawUri(String name) {
        return android.net.Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
    }
}
