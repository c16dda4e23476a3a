package com.brisalix.imergency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisalix.imergency.network.ApiClient;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TipTranslator — shows tips in English or Tagalog.
 *
 * <p>Each tip's source language is detected locally ({@link #detect}). When it
 * differs from the selected language, a translation is fetched from the server
 * (tip_translation.php), cached on the device and shown instead.
 *
 * <p>Persistence: the language is saved in the {@code tip_language}
 * SharedPreferences file under key {@code "lang"}; translations are cached in
 * the {@code tip_translations_v3} file keyed {@code <lang>:<id>:<hash>}. After
 * a batch fails, further batches wait {@link #RETRY_AFTER_MS} before retrying.
 */
public final class TipTranslator {

    public static final String EN = "en";
    public static final String TL = "tl";

    private static final String PREFS      = "tip_language";
    private static final String KEY_LANG   = "lang";
    private static final String CACHE      = "tip_translations_v3";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TipTranslator() {}

    /** The language tips should be shown in (persisted; on first use Tagalog
     *  if the phone is set to Tagalog/Filipino, else English). */
    public static String language(Context c) {
        String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LANG, null);
        if (saved != null) return saved;
        // First launch: honour the phone's own language as a starting point.
        String phone = Locale.getDefault().getLanguage();
        return ("tl".equals(phone) || "fil".equals(phone)) ? TL : EN;
    }

    public static void setLanguage(Context c, String lang) {
        // Anything other than TL means English — the switch is binary.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LANG, TL.equals(lang) ? TL : EN).apply();
    }

    // ── language detection ─────────────────────────────────────────────────

    /** Common plain Tagalog function words. */
    private static final Set<String> TL_WORDS = new HashSet<>(Arrays.asList(
            "ang", "ng", "mga", "sa", "na", "ay", "kung", "huwag", "para",
            "ito", "iyong", "inyong", "kapag", "hindi", "mag", "kayo",
            "nang", "lang", "din", "rin", "po", "agad", "bago", "habang",
            "pag", "niya", "nila", "natin", "tayo", "ating", "upang", "dapat"));

    /**
     * Detects whether {@code text} is written in Tagalog or English.
     *
     * <p>Text counts as Tagalog when at least 2 of its words, and at least 12%
     * of them, are Tagalog function words. Everything else — empty text
     * included — is English.
     *
     * @return {@link #EN} or {@link #TL}
     */
    public static String detect(String text) {
        if (text == null) return EN;
        String[] words = normalize(text).split("[^a-z0-9]+");
        int total = 0, tlWords = 0;
        for (String w : words) {
            if (w.isEmpty()) continue;
            total++;
            if (TL_WORDS.contains(w)) tlWords++;
        }
        if (total == 0) return EN;
        // At least 2 Tagalog tokens AND >= 12% of the text.
        return (tlWords >= 2 && tlWords * 100 / total >= 12)
                ? TL : EN;
    }

    /** Detected source language of a tip, from its title and body. */
    public static String sourceOf(JSONObject tip) {
        return detect(tip.optString("title", "") + "\n" + tip.optString("body", ""));
    }

    // ── text selection ─────────────────────────────────────────────────────

    /**
     * The text to display for this tip in the active language {@code lang}.
     *
     * <p>Original authored text is returned (tag {@code ""}) when the tip is
     * already written in {@code lang}; otherwise a cached server translation
     * (tag {@code "auto"}) if there is one, else the original text (tag
     * {@code ""}).
     *
     * @return {@code {title, body, tag}}; tag {@code ""} (original) or
     *         {@code "auto"} (translated).
     */
    public static String[] text(Context c, JSONObject tip, String lang) {
        String title = tip.optString("title", "");
        String body  = tip.optString("body", "");
        if (sourceOf(tip).equals(lang)) return new String[] { title, body, "" };
        String raw = c.getSharedPreferences(CACHE, Context.MODE_PRIVATE)
                .getString(key(tip, lang), null);
        if (raw != null) {
            try {
                JSONObject cached = new JSONObject(raw);
                return new String[] {
                        cached.optString("title", title),
                        cached.optString("body", body), "auto" };
            } catch (Exception ignored) { }
        }
        return new String[] { title, body, "" };
    }

    /** True once this tip's text may be shown in {@code lang} (original
     *  already in that language, or a cached translation exists). */
    public static boolean has(Context c, JSONObject tip, String lang) {
        if (sourceOf(tip).equals(lang)) return true;
        return c.getSharedPreferences(CACHE, Context.MODE_PRIVATE)
                .contains(key(tip, lang));
    }

    private static String key(JSONObject tip, String lang) {
        String t = tip.optString("title", "") + "\u0001" + tip.optString("body", "");
        return lang + ":" + tip.optInt("tipId", 0) + ":"
                + Integer.toHexString(t.hashCode());
    }

    // ── translation ────────────────────────────────────────────────────────

    private interface Result { void done(boolean success); }

    /**
     * Translates every tip in {@code tips} that still lacks a cache entry for
     * {@code lang} (tips without a positive {@code tipId} are skipped).
     * Calls made mid-batch are remembered and replayed as a fresh batch when
     * the current one finishes.
     *
     * @param ctx     any context; the application context is used
     * @param onDone  posted to the main thread as translations land
     *                (only if at least one translation was cached)
     */
    public static void translateMissing(
            Context ctx, JSONArray tips, String lang,
            Runnable onDone) {
        if (tips == null) return;
        if (sBusy) { // replay this batch once the in-flight one is done
            sPendingTips = tips;
            sPendingLang = lang;
            sPendingDone = onDone;
            sPendingCtx  = ctx.getApplicationContext();
            return;
        }
        Context c = ctx.getApplicationContext();
        List<JSONObject> todo = new ArrayList<>();
        for (int i = 0; i < tips.length(); i++) {
            JSONObject t = tips.optJSONObject(i);
            if (t == null || t.optInt("tipId", 0) <= 0) continue;
            if (has(c, t, lang)) continue;
            todo.add(t);
        }
        // Back off after recent failures so a down backend / no network isn't
        // pinged on every refresh.
        if (todo.isEmpty() || System.currentTimeMillis() - sFailedAt < RETRY_AFTER_MS) return;
        sBusy = true;
        next(c, todo, 0, lang, 0, 0, onDone);
    }

    /** Translates a single tip now; {@code onDone} fires once on the main
     *  thread when its cache entry exists. */
    public static void translateOne(
            Context ctx, JSONObject tip, String lang,
            Runnable onDone) {
        if (tip == null || tip.optInt("tipId", 0) <= 0) return;
        Context c = ctx.getApplicationContext();
        if (has(c, tip, lang)) {
            if (onDone != null) MAIN.post(onDone);
            return;
        }
        fetch(c, tip, lang, ok -> {
            if (ok && onDone != null) MAIN.post(onDone);
        });
    }

    private static void fetch(Context c, JSONObject tip, String lang, Result r) {
        String path = "tip_translation.php"
                + "?tip_id=" + tip.optInt("tipId", 0) + "&lang=" + lang;
        ApiClient.getInstance(c).getLong(path, 100, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                boolean got = false;
                if (body.optBoolean("success", false)) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("title", body.optString("title", tip.optString("title", "")));
                        o.put("body",  body.optString("body",  tip.optString("body", "")));
                        c.getSharedPreferences(CACHE, Context.MODE_PRIVATE)
                                .edit().putString(key(tip, lang), o.toString()).commit();
                        got = true;
                    } catch (Exception ignored) { }
                }
                r.done(got);
            }
            @Override
            public void onError(String message) {
                r.done(false);
            }
        });
    }

    /** After this many failed calls in a row stop the batch and back off, so a
     *  dead backend / no network isn't pinged for every remaining tip. */
    private static final int MAX_FAILS_IN_A_ROW = 2;
    /** Minimum gap between translation batches once the backend has failed,
     *  so it is not retried on every refresh while it is down. */
    private static final long RETRY_AFTER_MS = 20_000L;

    // Fetches the tips one after another; onDone is posted after the first
    // success and after every fourth one, and once more when the batch ends.
    private static void next(Context c, List<JSONObject> todo, int i,
                             String lang, int got, int failsInRow, Runnable onDone) {
        if (i >= todo.size() || failsInRow >= MAX_FAILS_IN_A_ROW) {
            if (failsInRow >= MAX_FAILS_IN_A_ROW) {
                // Record the failure so the next batch backs off.
                sFailedAt = System.currentTimeMillis();
            }
            sBusy = false;
            if (got > 0 && onDone != null) MAIN.post(onDone);
            runPending();
            return;
        }
        fetch(c, todo.get(i), lang, ok -> {
            int g = got + (ok ? 1 : 0);
            if (ok && onDone != null && (g == 1 || g % 4 == 0)) MAIN.post(onDone);
            // Reset the failure streak on success, extend it on failure.
            next(c, todo, i + 1, lang, g, ok ? 0 : failsInRow + 1, onDone);
        });
    }

    private static JSONArray sPendingTips;
    private static String sPendingLang;
    private static Runnable sPendingDone;
    private static Context sPendingCtx;
    private static boolean sBusy = false;
    /** Timestamp of the last failed batch; further batches wait
     *  {@link #RETRY_AFTER_MS} past it before retrying. 0 = no recent failure. */
    private static long sFailedAt = 0;

    private static void runPending() {
        if (sPendingTips == null) return;
        JSONArray t = sPendingTips;
        String l = sPendingLang;
        Runnable d = sPendingDone;
        Context c = sPendingCtx;
        sPendingTips = null;
        sPendingLang = null;
        sPendingDone = null;
        sPendingCtx  = null;
        MAIN.post(() -> translateMissing(c, t, l, d)); // per-tip cache is the dedupe
    }

    // ── text normalisation ─────────────────────────────────────────────────

    /** Lowercase, accent-free, single-spaced ("já" vs "ja" match). */
    public static String normalize(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
