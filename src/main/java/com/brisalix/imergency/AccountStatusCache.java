package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Tiny shared store for the signed-in user's current account state as last reported by the server.
 *
 * <p>Backed by SharedPreferences and read synchronously by the places that gate user actions on
 * whether the account is restricted.
 */
public final class AccountStatusCache {

    /**
     * Values already stored are only read back if these file and key names stay the same.
     */
    private static final String PREFS_NAME = "imergency_notif_state";
    private static final String KEY_STATUS = "account_status";
    private static final String KEY_BARANGAY_NAME = "account_status_barangay_name";
    // Set once the user confirms the unverified-account dialog; later sends proceed without
    // re-prompting.
    private static final String KEY_UNVERIFIED_ACK = "unverified_send_ack";

    private AccountStatusCache() {}

    /** Persist the latest status and barangay display name. */
    public static void set(Context context, String status, String barangayName) {
        // A null barangay name is stored as "". apply() writes to disk in the background, but
        // later reads in this process see the new values at once.
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATUS, status)
                .putString(KEY_BARANGAY_NAME, barangayName == null ? "" : barangayName)
                .apply();
    }

    public static String getStatus(Context context) {
        // "Active" is the default when nothing is stored, so an account with no stored status
        // counts as unrestricted.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_STATUS, "Active");
    }

    public static String getBarangayName(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BARANGAY_NAME, "");
    }

    /** True when the status is Pending or Suspended. */
    public static boolean isRestricted(Context context) {
        String s = getStatus(context);
        // Exact, case-sensitive match; any other status string counts as unrestricted.
        return "Pending".equals(s)
                || "Suspended".equals(s);
    }

    public static boolean isSuspended(Context context) {
        return "Suspended".equals(getStatus(context));
    }

    public static boolean isPending(Context context) {
        return "Pending".equals(getStatus(context));
    }

    /**
     * Soft "unverified account" gate. If the account is Pending, shows a dialog with Cancel and a
     * confirm button, calling {@code go} only on confirm. Other accounts run {@code go} immediately.
     * The confirmation is remembered (SharedPreferences {@code unverified_send_ack}) so the prompt
     * doesn't appear again once acknowledged.
     */
    public static void confirmUnverifiedThen(Activity activity, Runnable go) {
        if (!isPending(activity)) {
            go.run();
            return;
        }
        // The acknowledgement is only consulted for Pending accounts.
        SharedPreferences sp = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY_UNVERIFIED_ACK, false)) {
            go.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.unverified_title)
                .setMessage(R.string.unverified_message)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.unverified_understand, (d, w) -> {
                    // set() never touches this flag, so it survives later status changes and the
                    // sign-out reset.
                    sp.edit().putBoolean(KEY_UNVERIFIED_ACK, true).apply();
                    go.run();
                })
                .show();
    }
}
