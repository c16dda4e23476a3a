package com.brisalix.imergency;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Thin Text-to-Speech wrapper for reading IMERGENCY safety notices aloud.
 *
 * <p><b>Lazy-init:</b> the engine is created on the first speak call;
 * requests made before it is bound are queued and run once it is ready.
 *
 * <p><b>Bilingual narration:</b> the English version is always read first,
 * then — only if the Tagalog voice data is available on this device — the
 * Tagalog version after it. A missing language pack is not downloaded; the
 * English announcement alone is spoken.
 */
public class TtsHelper {

    private static final String TAG = "TtsHelper";

    private static final Locale TAGALOG = new Locale("fil", "PH");

    /**
     * One engine is shared by the whole app and built on the application context, so it never
     * holds an activity.
     */
    private static TextToSpeech tts;
    private static boolean ready = false;
    // Actions requested before the engine finished initialising.
    private static final List<Runnable> pendingActions =
            new ArrayList<>();

    /** Reads {@code message} in English only. Lazy-inits the engine. */
    public static void speak(Context context, String message) {
        // QUEUE_FLUSH drops whatever is speaking or queued, so a new notice always interrupts the
        // previous one.
        runWhenReady(context, () -> doSpeak(message, Locale.US, "imergency_notice_en", TextToSpeech.QUEUE_FLUSH));
    }

    /**
     * Reads {@code englishText} in US English, then — if the Tagalog voice
     * pack is available on this device — reads {@code tagalogText} after
     * it.
     */
    public static void speakBilingual(Context context, String englishText, String tagalogText) {
        runWhenReady(context, () -> {
            // Always the English announcement first.
            doSpeak(englishText, Locale.US, "imergency_notice_en", TextToSpeech.QUEUE_FLUSH);

            // Optional Tagalog voice: only where the voice data is already
            // available; nothing is installed from here.
            int result = tts.isLanguageAvailable(TAGALOG);
            // Only these three results mean voice data is installed; any other result, such as
            // missing data or unsupported, skips the Tagalog part.
            if (result == TextToSpeech.LANG_AVAILABLE
                    || result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                    || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                // QUEUE_ADD queues the Tagalog text behind the English utterance instead of
                // cutting it off.
                doSpeak(tagalogText, TAGALOG, "imergency_notice_fil", TextToSpeech.QUEUE_ADD);
                // Restore English for the next English-only caller.
                try {
                    tts.setLanguage(Locale.US);
                } catch (Exception ignored) {
                }
            } else {
                Log.i(TAG, "Tagalog TTS voice data not available on this device, skipping (English already spoken).");
            }
        });
    }

    /**
     * Runs {@code action} when the engine is bound, triggering lazy
     * initialization on first call.
     *
     * <p>If the engine is already ready, {@code action} is invoked
     * synchronously. Otherwise it is queued and run inside the
     * {@link TextToSpeech.OnInitListener} callback; the queue is dropped if
     * initialization fails.
     */
    private static void runWhenReady(Context context, Runnable action) {
        // Once ready, the action runs synchronously on the caller's thread rather than being
        // queued.
        if (ready) {
            action.run();
            return;
        }
        pendingActions.add(action);
        if (tts == null) {
            tts = new TextToSpeech(context.getApplicationContext(), status -> {
                // Actions queued before init run here in request order, so a speak issued before
                // binding still plays.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    ready = true;
                    // Copy first so the queue can be cleared before running.
                    List<Runnable> toRun = new ArrayList<>(pendingActions);
                    pendingActions.clear();
                    for (Runnable pending : toRun) {
                        pending.run();
                    }
                } else {
                    Log.w(TAG, "TextToSpeech init failed, status=" + status);
                    pendingActions.clear();
                    if (tts != null) {
                        try { tts.shutdown(); } catch (Exception ignored) {}
                    }
                    tts = null;
                }
            });
        }
    }

    /** Low-level dispatch — assumes {@link #ready} is true. */
    private static void doSpeak(String message, Locale locale, String utteranceId, int queueMode) {
        // Engine failures are only logged; callers never see an exception from speaking.
        try {
            tts.setLanguage(locale);
            // Distinct utterance ids tell the English part apart from the Tagalog part of one
            // bilingual notice.
            tts.speak(message, queueMode, null, utteranceId);
        } catch (Exception e) {
            Log.w(TAG, "speak() failed", e);
        }
    }

    /**
     * Halts any in-progress narration. No-op if the engine was never bound.
     */
    public static void stop() {
        if (tts != null) {
            try { tts.stop(); } catch (Exception ignored) {}
        }
    }
}
