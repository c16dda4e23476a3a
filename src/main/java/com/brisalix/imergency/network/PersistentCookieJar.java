/*
 * Keeps OkHttp cookies across app restarts by mirroring an in-memory set of cookie strings into a
 * SharedPreferences string set. The constructor loads the saved set, saveFromResponse replaces
 * matching entries and writes the set back, and loadForRequest parses the strings, drops expired
 * ones and writes back only when it removed any. All three public methods are synchronized on the
 * jar, so they never touch cookieStore at the same time.
 */
package com.brisalix.imergency.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** Keeps cookies in SharedPreferences so they survive restarts. */
public class PersistentCookieJar implements CookieJar {

    /**
     * Used by the one-argument constructor; the two-argument one lets a caller keep a separate
     * cookie file.
     */
    private static final String PREFS_NAME  = "cookie_prefs";
    private static final String KEY_COOKIES = "saved_cookies";

    private final SharedPreferences prefs;
    /**
     * Each entry is a Cookie.toString() string; being a set, identical strings collapse into one.
     */
    private final Set<String> cookieStore = new HashSet<>();

    public PersistentCookieJar(Context context) {
        this(context, PREFS_NAME);
    }

    public PersistentCookieJar(Context context, String prefsName) {
        prefs = context.getApplicationContext()
                       .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Copied into our own set because the set returned by getStringSet must not be modified.
        cookieStore.addAll(prefs.getStringSet(KEY_COOKIES, new HashSet<>()));
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            Iterator<String> it = cookieStore.iterator();
            while (it.hasNext()) {
                // Stored strings are reparsed against the incoming URL; entries that fail to parse
                // are kept untouched.
                Cookie old = Cookie.parse(url, it.next());
                if (old != null && old.name().equals(cookie.name())
                        && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            // An already-expired cookie, such as a server deleting one, only removes the old
            // entry. A cookie with no expiry gets OkHttp's far-future expiresAt and is kept.
            if (cookie.expiresAt() > System.currentTimeMillis())
                cookieStore.add(cookie.toString());
        }
        // Writes a fresh copy after every response, even when the list was empty.
        prefs.edit().putStringSet(KEY_COOKIES, new HashSet<>(cookieStore)).apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        boolean purged = false;
        // Each stored string is parsed against this request's URL; entries Cookie.parse rejects
        // are skipped. Expired entries are removed.
        Iterator<String> it = cookieStore.iterator();
        while (it.hasNext()) {
            Cookie cookie = Cookie.parse(url, it.next());
            if (cookie == null) continue;
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                it.remove();
                purged = true;
            } else {
                matching.add(cookie);
            }
        }
        if (purged) prefs.edit().putStringSet(KEY_COOKIES, new HashSet<>(cookieStore)).apply();
        return matching;
    }

    /**
     * Empties both the memory set and the saved key.
     */
    public synchronized void clear() {
        cookieStore.clear();
        prefs.edit().remove(KEY_COOKIES).apply();
    }
}
