package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.TipsApi;

@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

    /**
     * Set when JUnit builds the instance for each test, so each test uses its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.backend();
        // Static state kept between tests: the tab's list and the translator's batch.
        set(TipsActivity.class, "sCachedTips", null);
        set(TipsActivity.class, "sTipsLoading", false);
        set(TipTranslator.class, "sBusy", false);
        set(TipTranslator.class, "sFailedAt", 0L);
        set(TipTranslator.class, "sPendingTips", null);
    }

    @After
    public void tearDown() {
        TipsApi.down = false;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        // setAccessible reaches the private fields, and set(null, …) works because they are
        // static; a renamed field throws NoSuchFieldException, so setUp fails.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** TipsActivity started with this intent, once its list has loaded. */
    private static TipsActivity open(Intent intent) {
        TipsActivity a = Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
        // The list reply arrives from another thread; if the progress view never hides, until()
        // fails after 10 s.
        StandIn.until(() -> a.findViewById(R.id.progress_tips).getVisibility() == View.GONE);
        return a;
    }

    /** As BaseActivity's tips tab starts it (switchTab: no extras). */
    private TipsActivity openTab() {
        // No tipId extra, so no tip sheet opens on its own.
        return open(new Intent(app, TipsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(TipsActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The titles shown in the grid (or the search rows), top to bottom. */
    private static List<String> listed(TipsActivity a) {
        List<String> titles = new ArrayList<>();
        // container_tips holds rows, and each row is a ViewGroup of cards or search rows; children
        // with no tv_tip_title add nothing.
        ViewGroup rows = a.findViewById(R.id.container_tips);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView t = row.getChildAt(c).findViewById(R.id.tv_tip_title);
                if (t != null) titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    private static View featured(TipsActivity a) {
        // The card is the container's first child, and null while nothing has loaded, which the
        // retry test waits on.
        return ((ViewGroup) a.findViewById(R.id.container_tip_featured)).getChildAt(0);
    }

    private static Button button(View root, String label) {
        // contentEquals compares the button's CharSequence text exactly; the search is depth first
        // and returns null when no button matches.
        if (root instanceof Button && label.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    // ── One test a job ──────────────────────────────────────────────────────

    @Test
    public void theTabShowsAFeaturedTipAndTheGridWithTheCount() {
        TipTranslator.setLanguage(app, TipTranslator.EN);
        TipsActivity a = openTab();

        assertEquals("Before and during a flood", text(featured(a), R.id.tv_tip_large_title));
        assertEquals("Flood", text(featured(a), R.id.tv_tip_large_category));
        assertEquals("4 steps", text(featured(a), R.id.tv_tip_large_meta));
        // The count covers all four tips, while the grid lists only the three besides the featured
        // one.
        assertEquals("4 tips", text(a, R.id.tv_tips_count));
        // The Tagalog-written tip is listed in English once its translation arrives.
        StandIn.until(() -> listed(a).contains("If someone faints"));
        assertEquals(List.of("If there is a fire at home", "Landslide warning signs", "If someone faints"),
                listed(a));
        assertEquals(View.GONE, a.findViewById(R.id.tv_tips_error).getVisibility());
    }

    @Test
    public void hazardFilterAndSearchNarrowTheListAndNoMatchShowsTheEmptyState() {
        TipsActivity a = openTab();

        a.findViewById(R.id.row_tip_filters).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout options = sheet.findViewById(R.id.container_hazard_options);
        // Ten hazard rows, with Fire first.
        assertEquals(10, options.getChildCount());
        assertEquals("Fire", text(options.getChildAt(0), R.id.tv_hazard_row_label));
        options.getChildAt(0).performClick();   // Fire
        assertEquals(View.VISIBLE, options.getChildAt(0).findViewById(R.id.iv_hazard_row_check).getVisibility());
        assertEquals("If there is a fire at home", text(featured(a), R.id.tv_tip_large_title));
        assertEquals("1 tip", text(a, R.id.tv_tips_count));
        // The chip shows the hazard name followed by two spaces and "✕"; tapping it removes the
        // filter, as shown further down.
        assertEquals("Fire  ✕", ((TextView) ((ViewGroup) a.findViewById(R.id.row_tip_chips)).getChildAt(0)).getText());

        // Search within the chosen hazard: results are rows.
        ((TextView) a.findViewById(R.id.et_tips_search)).setText("SMOKE");
        // The upper-case query still matches, so search ignores case; with a query set, listed()
        // reads the result rows.
        assertEquals(List.of("If there is a fire at home"), listed(a));
        ((TextView) a.findViewById(R.id.et_tips_search)).setText("rumbling");
        TextView empty = a.findViewById(R.id.tv_tips_error);
        // Inside the Fire filter, "rumbling" matches nothing, so the empty-state text takes the
        // error view's place.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No tips match your search or filter.", empty.getText().toString());

        // Removing the hazard chip finds the landslide tip.
        ((ViewGroup) a.findViewById(R.id.row_tip_chips)).getChildAt(0).performClick();
        // With the chip gone, "rumbling", still typed in the box, is searched across all hazards.
        assertEquals(List.of("Landslide warning signs"), listed(a));
        a.findViewById(R.id.btn_tips_search_clear).performClick();
        // Clearing the search with no filter left brings back the full count of four.
        assertEquals("4 tips", text(a, R.id.tv_tips_count));
    }

    @Test
    public void aTipOpensInASheetWithItsStepsAHotlineCallAndDone() {
        TipsActivity a = openTab();
        featured(a).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Before and during a flood", text(sheet.getWindow().getDecorView(), R.id.tv_sheet_tip_title));
        assertEquals("Flood · 4 steps", text(sheet.getWindow().getDecorView(), R.id.tv_sheet_tip_meta));
        ViewGroup body = sheet.findViewById(R.id.container_sheet_tip_body);
        // Four step views; the third is numbered "3", so step numbers start at 1.
        assertEquals(4, body.getChildCount());
        assertEquals("3", text(body.getChildAt(2), R.id.tv_step_number));
        assertEquals("Do not walk or drive through flood water.", text(body.getChildAt(2), R.id.tv_step_text));

        sheet.findViewById(R.id.btn_sheet_tip_call).performClick();
        // The call button opens a second dialog, so the test waits until the latest dialog is no
        // longer the sheet.
        StandIn.until(() -> ShadowDialog.getLatestDialog() != sheet);
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Call").performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());

        sheet.findViewById(R.id.btn_sheet_tip_done).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void tagalogShowsTranslatedTipsMarkedAndCachesThem() {
        TipTranslator.setLanguage(app, TipTranslator.EN);
        TipsActivity a = openTab();
        // The language is stored as soon as the tab is tapped, before any translation arrives.
        a.findViewById(R.id.tv_tips_lang_tl).performClick();
        assertEquals(TipTranslator.TL, TipTranslator.language(app));

        // Translations come back asynchronously, so the test waits until both the featured card
        // and the grid show Tagalog.
        StandIn.until(() -> text(featured(a), R.id.tv_tip_large_title).equals("Bago at habang may baha")
                && listed(a).contains("Kapag may sunog sa bahay"));
        // Machine-translated tips get the mark added to their meta line after " · ", and the
        // disclaimer is shown.
        assertEquals("4 steps · Machine-translated", text(featured(a), R.id.tv_tip_large_meta));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_tips_disclaimer).getVisibility());
        // Written in Tagalog: shown as written. No translation on the server: English, unmarked.
        assertTrue(listed(a).contains("Kapag may nahimatay"));
        assertTrue(listed(a).contains("Landslide warning signs"));

        // Cached: a new tab shows the Tagalog text before any reply arrives.
        TipsActivity again = Robolectric.buildActivity(TipsActivity.class,
                new Intent(app, TipsActivity.class)).setup().get();
        // No wait here: the Tagalog title is there as soon as the screen is built, so it comes
        // from the cache, not from a new reply.
        assertEquals("Bago at habang may baha", text(featured(again), R.id.tv_tip_large_title));
    }

    @Test
    public void loadedTipsAreSavedForTheOfflineScreen() throws Exception {
        TipsActivity a = openTab();
        // A successful load saves all four tips as a JSON array in OfflineCache.
        assertEquals(4, new JSONArray(OfflineCache.getTips(a)).length());

        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        ViewGroup saved = offline.findViewById(R.id.container_offline_tips);
        // The offline screen builds one child per saved tip, with its title as that child's first
        // view.
        assertEquals(4, saved.getChildCount());
        assertEquals("Before and during a flood",
                ((TextView) ((ViewGroup) saved.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void offlineTheTabShowsTheTipsSavedByAnEarlierLoad() throws Exception {
        // The first open fills the offline cache; clearing the static list and failing the API
        // then leaves only that cache to show.
        openTab();
        set(TipsActivity.class, "sCachedTips", null);   // a cold start, offline
        TipsApi.down = true;
        TipsActivity a = openTab();
        assertEquals("Before and during a flood", text(featured(a), R.id.tv_tip_large_title));
        assertEquals("4 tips", text(a, R.id.tv_tips_count));
    }

    // ── Rules the jobs rest on ──────────────────────────────────────────────

    @Test
    public void aFailedLoadShowsTheErrorAndATapRetries() {
        TipsApi.down = true;
        // The API is failing and no list or cache exists yet, so the error shows and nothing is
        // saved.
        TipsActivity a = openTab();
        TextView error = a.findViewById(R.id.tv_tips_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Couldn't load the safety tips. Tap to try again.", error.getText().toString());
        assertNull(OfflineCache.getTips(a));

        TipsApi.down = false;
        error.performClick();
        // A featured card appearing means the retried load worked.
        StandIn.until(() -> featured(a) != null);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void preloadRunsOnDoneExactlyOnceOnFailureAndWhenAlreadyLoaded() {
        // Counts how often each preload call runs its callback; after three calls there must be
        // three.
        AtomicInteger done = new AtomicInteger();
        TipsApi.down = true;
        TipsActivity.preload(app, done::incrementAndGet);
        StandIn.until(() -> done.get() > 0);
        TipsApi.down = false;
        TipsActivity.preload(app, done::incrementAndGet);
        StandIn.until(() -> done.get() > 1 && OfflineCache.getTips(app) != null);
        TipsActivity.preload(app, done::incrementAndGet);   // already loaded: at once
        // idle() runs anything posted to the main looper, so a callback posted instead of run at
        // once is still counted before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, done.get());
    }

    @Test
    public void homeTipCardOpensThatTip() {
        // A tipId extra opens that tip's sheet once the list has loaded; for this tip the badge
        // stays hidden.
        open(new Intent(app, TipsActivity.class).putExtra("tipId", 3));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Landslide warning signs", text(sheet.getWindow().getDecorView(), R.id.tv_sheet_tip_title));
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_sheet_tip_badge).getVisibility());
    }
}
