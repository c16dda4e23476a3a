/*
 * Keeps the last hotlines and safety-tips JSON text received, in a private preferences file, so
 * those screens can still show something when a fetch fails. Each save writes its text and a
 * single shared save time; a getter returns null when that list was never saved, and savedAt
 * returns 0.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Minimal offline cache so the Hotlines and Safety Tip screens can render
 * their last good list when the network drops.
 *
 * <p>Two SharedPreferences string blobs plus a shared save timestamp.
 */
public final class OfflineCache {

    private static final String PREFS = "offline_cache";
    private static final String KEY_HOTLINES = "hotlines_json";
    private static final String KEY_TIPS = "tips_json";
    private static final String KEY_SAVED_AT = "saved_at_ms";

    private OfflineCache() {
    }

    public static void saveHotlines(Context c, String json) {
        // apply() writes to disk in the background. The shared timestamp means savedAt reflects
        // whichever list was saved last, not this list in particular.
        prefs(c).edit().putString(KEY_HOTLINES, json).putLong(KEY_SAVED_AT, System.currentTimeMillis()).apply();
    }

    public static String getHotlines(Context c) {
        return prefs(c).getString(KEY_HOTLINES, null);
    }

    public static void saveTips(Context c, String json) {
        // This overwrites the same saved_at_ms key as saveHotlines, so the two lists cannot be
        // aged separately.
        prefs(c).edit().putString(KEY_TIPS, json).putLong(KEY_SAVED_AT, System.currentTimeMillis()).apply();
    }

    public static String getTips(Context c) {
        return prefs(c).getString(KEY_TIPS, null);
    }

    public static long savedAt(Context c) {
        return prefs(c).getLong(KEY_SAVED_AT, 0L);
    }

    private static SharedPreferences prefs(Context c) {
        // Going through the application context lets any Context be passed while always reaching
        // the same private file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
