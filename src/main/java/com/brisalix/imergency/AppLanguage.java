package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * Reads and changes the app's displayed language (English or Tagalog).
 *
 * A change is applied both to {@link TipTranslator} and to AppCompat's
 * application locale list, which getString()-based resources follow.
 */
public final class AppLanguage {

    public static final String EN = "en";
    public static final String TL = "tl";

    private AppLanguage() { }

    /** Resolves the effective language, preferring the app's explicit selection
     * over the device's own locale. Any language other than Tagalog resolves to
     * English. Android uses the tag "fil" for Filipino as well as "tl", so both
     * tags count as Tagalog. */
    public static String current() {
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        // An empty list means no explicit choice was made, so the device locale decides below.
        if (!appLocales.isEmpty() && appLocales.get(0) != null) {
            String tag = appLocales.get(0).getLanguage();
            return (TL.equals(tag) || "fil".equals(tag)) ? TL : EN;
        }
        String deviceTag = Locale.getDefault().getLanguage();
        return (TL.equals(deviceTag) || "fil".equals(deviceTag)) ? TL : EN;
    }

    /** Applies [language] to both TipTranslator and AppCompatDelegate.
     * Anything other than Tagalog is treated as English. */
    public static void set(Context context, String language) {
        String normalized = TL.equals(language) ? TL : EN;
        TipTranslator.setLanguage(context, normalized);
        // set() stores the tag "fil", not "tl". current() maps "fil" back to TL, so a stored
        // Tagalog choice still reads as Tagalog.
        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(TL.equals(normalized) ? "fil" : EN));
    }

    /** The display name of the currently selected language ("English" / "Tagalog"). */
    public static String label(Context context) {
        return context.getString(TL.equals(current()) ? R.string.lang_tagalog : R.string.lang_english);
    }

    /**
     * Shows a single-choice dialog of the two languages. afterChange may be null. It runs only
     * after a different language was applied, never on cancel.
     */
    public static void showPicker(Activity activity, final Runnable afterChange) {
        final String[] languages = {EN, TL};
        String[] labels = {
                activity.getString(R.string.lang_english),
                activity.getString(R.string.lang_tagalog),
        };
        // Index into languages and labels, so both arrays must keep the order EN, then TL.
        int selected = TL.equals(current()) ? 1 : 0;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    // Dismiss the picker immediately so there is no lingering
                    // UI during the change.
                    dialog.dismiss();
                    // Tapping the already-selected language only closes the dialog, and
                    // afterChange does not run.
                    if (which != selected) {
                        // Defer the locale change briefly so the dialog's
                        // dismiss can finish before the activity is recreated
                        // by setApplicationLocales().
                        activity.getWindow().getDecorView().postDelayed(() -> {
                            // The activity may have been closed during the 250 ms delay. In that
                            // case the change is not applied.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            set(activity, languages[which]);
                            if (afterChange != null) afterChange.run();
                        }, 250);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
