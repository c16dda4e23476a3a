package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local, single-device notification state: the sound setting and the last
 * known unread counts for the notifications and chat badges.
 */
public final class NotificationPrefs {

    /**
     * Stored in one private SharedPreferences file on this device only.
     */
    private static final String PREFS_NAME = "imergency_notif_state";

    private static final String KEY_SOUND_ENABLED = "notification_sound_enabled";

    private static final String KEY_LAST_UNREAD = "last_unread_count";
    private static final String KEY_LAST_CHAT_UNREAD = "last_chat_unread_count";

    private NotificationPrefs() { }

    /** Defaults to true. */
    public static boolean isSoundEnabled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SOUND_ENABLED, true);
    }

    /**
     * Bumps the stored notifications unread count, and the chat unread count
     * too for chat messages — each only if a count has been stored before.
     */
    public static void markAlertedByPush(Context context, boolean alsoChat) {
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // -1 means no count has ever been stored. That key is left unset rather than starting a
        // count from nothing.
        int bell = p.getInt(KEY_LAST_UNREAD, -1);
        if (bell >= 0) e.putInt(KEY_LAST_UNREAD, bell + 1);
        if (alsoChat) {
            int chat = p.getInt(KEY_LAST_CHAT_UNREAD, -1);
            if (chat >= 0) e.putInt(KEY_LAST_CHAT_UNREAD, chat + 1);
        }
        // apply() writes in the background and returns at once.
        e.apply();
    }

    /**
     * Read by the push service for each general notification to choose the sound or silent
     * channel.
     */
    public static void setSoundEnabled(Context context, boolean enabled) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SOUND_ENABLED, enabled)
                .apply();
    }
}
