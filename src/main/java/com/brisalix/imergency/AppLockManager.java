package com.brisalix.imergency;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * AppLockManager
 * --------------
 * Owns the app-open lock state: whether the lock is enabled, the PIN hash
 * and its salt, and whether the user turned biometric unlock on.
 *
 * Everything is stored through {@link EncryptedSharedPreferences}, falling
 * back to plain SharedPreferences if encrypted storage is unavailable.
 *
 * Only a salted SHA-256 hash is stored, never the PIN itself.
 */
public class AppLockManager {

    private static final String TAG = "AppLockManager";
    private static final String PREFS_FILE = "app_lock_secure_prefs";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_HASH = "hash";
    private static final String KEY_SALT = "salt";
    private static final String KEY_BIOMETRIC_ENABLED = "biometric_enabled";

    /** The PIN is exactly 4 digits. */
    public static final int PIN_LENGTH = 4;

    // Tracks whether the user has already passed the lock screen during this
    // process's lifetime.
    private static boolean unlockedThisSession = false;

    public static boolean isEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setLock(Context context, String value) {
        // A fresh salt is made on every call. Setting the PIN again replaces both hash and salt,
        // so the same PIN hashes differently each time.
        String salt = generateSalt();
        String hash = hashValue(value, salt);
        getPrefs(context).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_HASH, hash)
                .putString(KEY_SALT, salt)
                .apply();
    }

    public static boolean verify(Context context, String value) {
        SharedPreferences prefs = getPrefs(context);
        String storedHash = prefs.getString(KEY_HASH, null);
        String salt = prefs.getString(KEY_SALT, null);
        // A missing hash or salt (lock never set, or disabled) means no value verifies.
        if (storedHash == null || salt == null || value == null) return false;
        return storedHash.equals(hashValue(value, salt));
    }

    public static void disable(Context context) {
        // clear() removes every key, including the biometric flag, so re-enabling the lock starts
        // with biometrics off.
        getPrefs(context).edit().clear().apply();
        unlockedThisSession = false;
    }

    public static boolean isBiometricEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false);
    }

    public static void setBiometricEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply();
    }

    /** Whether the user has already unlocked the app during this process's
     * lifetime — set by {@link #markUnlocked()}, cleared by
     * {@link #lockSession()} or {@link #disable(Context)}. */
    public static boolean isUnlockedThisSession() {
        return unlockedThisSession;
    }

    public static void markUnlocked() {
        unlockedThisSession = true;
    }

    public static void lockSession() {
        unlockedThisSession = false;
    }

    /**
     * The encrypted store is built on every call. The fallback uses a different file name, so
     * values written to one store are not seen by the other.
     */
    private static SharedPreferences getPrefs(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    context,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain storage", e);
            return context.getSharedPreferences("app_lock_secure_prefs_fallback", Context.MODE_PRIVATE);
        }
    }

    private static String generateSalt() {
        // 16 random bytes become a 24-character Base64 string. That string, not the raw bytes, is
        // what gets hashed.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    private static String hashValue(String value, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest input is the salt text bytes followed by the PIN bytes, e.g. 24 salt
            // characters plus 4 digits. The 32-byte result is stored as 44 Base64 characters.
            digest.update(salt.getBytes());
            byte[] hash = digest.digest(value.getBytes());
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
