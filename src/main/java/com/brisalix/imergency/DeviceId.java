package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives a device identifier: ANDROID_ID when it is usable, otherwise a random UUID stored once per
 * install.
 */
public final class DeviceId {

    private static final String PREFS = "device_id";
    private static final String KEY = "fallback";

    private DeviceId() {}  // utility class: no instances.

    public static String get(Context context) {
        String androidId = null;
        // Any failure reading ANDROID_ID is treated the same as having none.
        try {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}

        // Skips a known ID value that is not unique to a device.
        if (androidId != null && !androidId.isEmpty()
                && !"9774d56d682e549c".equals(androidId)) {
            return androidId;
        }

        // Otherwise use a random ID generated once and saved for this install.
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
