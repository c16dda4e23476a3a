/*
 * Tests SettingsActivity and each screen it starts, in Robolectric, against the backend
 * StandIn.backend() sets up. Each test signs a fixture account in through ApiClient, builds the
 * activity, waits with StandIn.until for its asynchronous loads, then taps views and follows each
 * started Intent into the next activity it builds. The profile SettingsActivity caches is static,
 * so it outlives one activity and is cleared before each test. Tests that change the account on
 * the server put it back in a finally block, or only make changes no later check depends on.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.os.LocaleListCompat;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Settings and the account, each job started from SettingsActivity as Home opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Fixture accounts, all known to the backend. As the tests read them: MARIA is verified with
     * three household members, JOSE is waiting for approval, and ANA is suspended with one member.
     */
    private static final String MARIA = "maria.santos.balete@gmail.com";
    private static final String JOSE = "jose.reyes.balete@gmail.com";
    private static final String ANA = "ana.garcia.balete@gmail.com";
    private static final String LUZ = "luz.mendoza.balete@gmail.com";   // the account these tests change

    /**
     * The application context. The tests use it for ApiClient, the content resolver, colours and
     * preferences.
     */
    private Context app;

    @Before
    public void setUp() {
        // The backend is set up before any sign-in. Clearing the static cache keeps a profile from
        // an earlier test from showing while this test's screen loads.
        StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        SettingsActivity.clearCache();
    }

    // ---- helpers ----

    private ApiClientTest.Reply call(String path, JSONObject body) {
        // A null body selects GET and any other body selects POST. await blocks until the reply
        // arrives, so each helper call finishes before the next step runs. The screens then load
        // with the session these calls made, which settings() depends on.
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        if (body == null) ApiClient.getInstance(app).get(path, r);
        else ApiClient.getInstance(app).post(path, body, r);
        return r.await();
    }

    private boolean signIn(String email, String password) throws Exception {
        // optBoolean gives false when "success" is missing or not a boolean, so a refused or
        // malformed reply reads as a failed sign-in.
        return call("login.php", new JSONObject().put("email", email).put("password", password))
                .body.optBoolean("success");
    }

    private static String password(String email) {
        // Any address other than LUZ, JOSE and ANA falls through to the last password, the one the
        // MARIA account uses.
        return email.equals(LUZ) ? "Mendoza2024" : email.equals(JOSE) ? "Reyes2024"
                : email.equals(ANA) ? "Garcia2024" : "Santos2024";
    }

    /** Signs in and opens Settings as Home's profile icon does, once its profile has loaded. */
    private SettingsActivity settings(String email) throws Exception {
        assertTrue(signIn(email, password(email)));
        // setup() runs create, start and resume, so the profile load starts from both onCreate and
        // onResume.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The info section turns visible only once the profile has been applied, so the assertions
        // that follow see loaded values and not placeholders.
        StandIn.until(() -> s.findViewById(R.id.section_settings_info).getVisibility() == View.VISIBLE);
        StandIn.quiet();   // onCreate and onResume each load it
        return s;
    }

    /** Taps a view (or its nearest clickable parent) and opens the screen it started. */
    private static <T extends Activity> ActivityController<T> tap(Activity from, View view, Class<T> type) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads only the screen
        // it started. The activity is built from that same intent, so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    private static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        return tap(from, from.findViewById(viewId), type).get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text on the screen, in order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only VISIBLE views count, and a hidden group drops its whole subtree. The walk is
        // depth-first, so a group's texts follow in child order, which matches the on-screen order
        // for a vertical layout.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The TextView showing exactly this text. */
    private static TextView find(View v, String text) {
        // Depth-first, and it returns the first exact match. Unlike texts(), it ignores
        // visibility. It returns null when nothing matches, and click() and tap() then fail on
        // that null.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps what shows this text: the view itself or its nearest clickable parent. */
    private static void click(Activity a, String text) {
        // The search runs over the whole window, so text repeated elsewhere on the screen resolves
        // to whichever copy comes first in the tree.
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static <T extends Activity> ActivityController<T> tap(Activity from, String text, Class<T> type) {
        return tap(from, find(from.getWindow().getDecorView(), text), type);
    }

    private static AlertDialog dialog() {
        // This holds only while the newest dialog is an appcompat AlertDialog; any other kind
        // makes the cast fail.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a line of the open single-choice dialog. */
    private static void choose(int index) {
        // The row view is null, and the position and id are both the index. Idling the main looper
        // runs the work the click posted, so the choice has taken effect before the test goes on.
        dialog().getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(EditText field, String value) {
        // setText fires the field's TextWatchers the same way typing does. The password checklist
        // colours depend on this.
        field.setText(value);
    }

    // ---- Profile summary ----

    @Test
    public void settingsShowsTheSignedInProfile() throws Exception {
        SettingsActivity s = settings(MARIA);
        assertEquals("Maria Santos", text(s, R.id.tv_settings_name));
        assertEquals("Verified", text(s, R.id.tv_account_status));
        assertEquals("Poblacion · Since 2024", text(s, R.id.tv_member_since_inline));
        // The count comes from the household on the profile; the status test shows the singular "1
        // member" form.
        assertEquals("3 members", text(s, R.id.tv_household_value));
        assertEquals("Off", text(s, R.id.tv_app_lock_status));
        assertEquals("iMERGEncy 1.0 · Balete, Batangas", text(s, R.id.tv_app_version));
        // No photo yet: the initials stand in for it.
        assertEquals("MS", text(s, R.id.tv_settings_initials));
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_settings_initials).getVisibility());
    }

    // ---- Profile photo ----

    @Test
    public void aPickedPhotoIsUploadedAndShown() throws Exception {
        SettingsActivity s = settings(LUZ);
        // An all-black 16×16 JPEG encoded with ImageIO. Registering it under the content Uri makes
        // the resolver return these bytes when the activity reads the picked photo.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://com.example.photos/luz.jpg");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));

        s.findViewById(R.id.btn_edit_avatar).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the picker's result as if the user had chosen the registered Uri.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        StandIn.until(() -> "Profile photo updated.".equals(ShadowToast.getTextOfLatestToast()));
        // The cached profile gets profilePhotoUrl only after the upload reply. Downloading that
        // URL and comparing bytes shows the server stored exactly the bytes that were uploaded.
        StandIn.until(() -> !SettingsActivity.cachedProfile().isNull("profilePhotoUrl"));
        String url = SettingsActivity.cachedProfile().getString("profilePhotoUrl");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
        }
        ImageView avatar = s.findViewById(R.id.iv_settings_avatar);
        StandIn.until(() -> avatar.getDrawable() != null);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.tv_settings_initials).getVisibility());
        // The edit button is enabled again once the upload has finished.
        assertTrue(s.findViewById(R.id.btn_edit_avatar).isEnabled());
    }

    // ---- My details, and editing them ----

    @Test
    public void myDetailsShowsTheAccountAndReloadsAfterAnEdit() throws Exception {
        SettingsActivity s = settings(LUZ);
        MyDetailsActivity details = open(s, R.id.btn_my_details, MyDetailsActivity.class);
        List<String> shown = texts(details);
        // Passing the list as the message prints every text on screen if the check fails.
        assertTrue(shown.toString(), shown.contains("Luz Mendoza"));
        assertTrue(shown.contains("Brgy. Sala · Purok 3, Sala"));
        assertTrue(shown.contains(LUZ));
        assertTrue(shown.contains("Needs help in an emergency") && shown.contains("None"));
        assertTrue(shown.contains("Pedro Mendoza") && shown.contains("Child (17 and below) · Son"));

        EditProfileActivity edit = open(details, R.id.btn_edit_details, EditProfileActivity.class);
        // The edit form fills from a load, so the test waits for the phone field before reading
        // the other fields.
        StandIn.until(() -> text(edit, R.id.et_phone).length() > 0);
        assertEquals("Luz Mendoza", text(edit, R.id.et_full_name));
        type(edit.findViewById(R.id.et_phone), "09351112222");
        edit.findViewById(R.id.row_is_pregnant).performClick();   // Luz is pregnant herself
        edit.findViewById(R.id.tv_due_month).performClick();
        // Picks the third entry of the due-month list.
        choose(2);
        // A new household member: Lorna, pregnant, a daughter.
        edit.findViewById(R.id.btn_add_dependent).performClick();
        ViewGroup rows = edit.findViewById(R.id.container_dependent_rows);
        // The row the tap just added is the last child. Child 0 holds the name field, child 1
        // holds the status and relation pickers, and child 2 is the due-month picker.
        ViewGroup block = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        type((EditText) ((ViewGroup) block.getChildAt(0)).getChildAt(0), "Lorna Mendoza");
        ViewGroup pickers = (ViewGroup) block.getChildAt(1);
        pickers.getChildAt(0).performClick();
        choose(3);                                   // Pregnant
        block.getChildAt(2).performClick();
        choose(2);                                   // next month
        pickers.getChildAt(1).performClick();
        choose(1);                                   // Daughter
        edit.findViewById(R.id.btn_save_profile).performClick();
        StandIn.until(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // My details started the edit for a result. Robolectric does not route results between
        // separately built activities, so the result is handed back by hand, and that makes My
        // details reload.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        // The saved phone comes back grouped 4-3-4: "09351112222" shows as "0935 111 2222".
        StandIn.until(() -> texts(details).contains("0935 111 2222"));
        assertTrue(texts(details).contains("Pregnant"));
        assertTrue(texts(details).contains("Lorna Mendoza"));
        assertTrue(texts(details).contains("Pregnant · Daughter"));
        // The household count now includes the member added above.
        assertTrue(texts(details).contains("3 members"));
    }

    @Test
    public void anEditWithABadPhoneOrAnotherAccountsEmailIsRefused() throws Exception {
        SettingsActivity s = settings(LUZ);
        // The household row opens the edit form directly, without going through My details.
        EditProfileActivity edit = open(s, R.id.btn_household, EditProfileActivity.class);
        StandIn.until(() -> text(edit, R.id.et_email).length() > 0);
        TextView error = edit.findViewById(R.id.tv_edit_profile_error);

        // Seven digits. The refusal is checked right after the click with no wait, so it comes
        // from the form itself before any request is sent.
        type(edit.findViewById(R.id.et_phone), "0935111");
        edit.findViewById(R.id.btn_save_profile).performClick();
        assertEquals("Enter your 11-digit mobile number starting with 09 (e.g., 09061234567)",
                error.getText().toString());

        type(edit.findViewById(R.id.et_phone), "09351112222");
        // This address belongs to another fixture account, so only the server can refuse it. The
        // button turning enabled again marks that the reply has arrived.
        type(edit.findViewById(R.id.et_email), MARIA);
        edit.findViewById(R.id.btn_save_profile).performClick();
        StandIn.until(() -> edit.findViewById(R.id.btn_save_profile).isEnabled());
        assertEquals("That email is already used by another account.", error.getText().toString());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void myDetailsShowsAnErrorItCanRetry() throws Exception {
        SettingsActivity s = settings(LUZ);
        // The session ends elsewhere, in a fresh process (nothing cached).
        call("logout.php", new JSONObject());
        SettingsActivity.clearCache();
        MyDetailsActivity details = open(s, R.id.btn_my_details, MyDetailsActivity.class);
        TextView error = details.findViewById(R.id.tv_details_error);
        StandIn.until(() -> error.getVisibility() == View.VISIBLE);
        // Editing is hidden while the details have not loaded.
        assertEquals(View.GONE, details.findViewById(R.id.btn_edit_details).getVisibility());

        assertTrue(signIn(LUZ, "Mendoza2024"));
        // The error text is also the retry control. After signing in again it reloads the details
        // and hides itself.
        error.performClick();
        StandIn.until(() -> texts(details).contains("Luz Mendoza"));
        assertEquals(View.GONE, error.getVisibility());
    }

    // ---- Residency transfer ----

    @Test
    public void aTransferIsRequestedFollowedAndCancelled() throws Exception {
        SettingsActivity s = settings(LUZ);
        // The controller is kept so My details can be paused and resumed later, which makes it
        // reload.
        ActivityController<MyDetailsActivity> details =
                tap(s, s.findViewById(R.id.btn_my_details), MyDetailsActivity.class);
        StandIn.until(() -> texts(details.get()).contains("Moved to another barangay? Ask to transfer."));
        TransferResidencyActivity t = tap(details.get(), "Transfer residency", TransferResidencyActivity.class).get();
        StandIn.until(() -> texts(t).contains("Send request"));
        // The current barangay shows before a request exists.
        assertTrue(texts(t).contains("Sala"));

        click(t, "Choose a barangay");
        choose(0);                                   // Alangilan
        List<EditText> fields = new ArrayList<>();
        ViewGroup form = t.findViewById(R.id.container_transfer);
        // Collects the EditTexts in layout order: the first is the new address and the second is
        // the reason.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) fields.add((EditText) form.getChildAt(i));
        }
        type(fields.get(0), "Purok 1, Alangilan");
        type(fields.get(1), "We moved in with my daughter.");
        click(t, "Send request");
        // The form is replaced by a summary of the request, with the old and new barangay joined
        // by an arrow.
        StandIn.until(() -> texts(t).contains("YOUR REQUEST"));
        assertTrue(texts(t).contains("Sala  →  Alangilan"));
        assertTrue(texts(t).contains("Purok 1, Alangilan"));
        assertTrue(texts(t).contains("Waiting for Brgy. Sala"));

        // Back on My details, the row tells of the open request.
        details.pause().resume();
        // After resume the row reports the open request as step 1 of 3.
        StandIn.until(() -> texts(details.get()).contains("Request to Brgy. Alangilan sent · Step 1 of 3"));

        click(t, "Cancel request");
        // Cancelling asks for confirmation first. Only the positive button sends it, and the form
        // then returns.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> texts(t).contains("Send request"));
        assertEquals("Request cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccountNotYetApprovedCannotAskToTransfer() throws Exception {
        SettingsActivity s = settings(JOSE);
        MyDetailsActivity details = open(s, R.id.btn_my_details, MyDetailsActivity.class);
        StandIn.until(() -> texts(details).contains("Transfer residency"));
        TransferResidencyActivity t = tap(details, "Transfer residency", TransferResidencyActivity.class).get();
        // The test waits for the spinner to go instead of for a text, because for an account not
        // yet approved the form never appears.
        StandIn.until(() -> t.findViewById(R.id.progress_transfer).getVisibility() == View.GONE);
        assertTrue(texts(t).contains("You can ask to transfer once your barangay has approved your account."));
        assertFalse(texts(t).contains("Send request"));
    }

    // ---- Change password ----

    @Test
    public void thePasswordIsChanged() throws Exception {
        SettingsActivity s = settings(LUZ);
        SecurityActivity sec = open(s, R.id.btn_security, SecurityActivity.class);
        type(sec.findViewById(R.id.et_old_password), "Mendoza2024");
        type(sec.findViewById(R.id.et_new_password), "Mendoza2025");
        type(sec.findViewById(R.id.et_confirm_password), "Mendoza2025");
        sec.findViewById(R.id.btn_update_password).performClick();
        // The screen finishes only on a successful change.
        StandIn.until(sec::isFinishing);
        assertEquals("Password updated.", ShadowToast.getTextOfLatestToast());
        // The finally block restores the old password even if an assertion fails, because every
        // other test signs the LUZ account in with it. The restoring call runs in the session of
        // the last sign-in.
        try {
            assertFalse(signIn(LUZ, "Mendoza2024"));
            assertTrue(signIn(LUZ, "Mendoza2025"));
        } finally {
            call("security.php", new JSONObject().put("old_password", "Mendoza2025")
                    .put("new_password", "Mendoza2024").put("confirm_password", "Mendoza2024"));
        }
    }

    @Test
    public void theOldPasswordMustMatch() throws Exception {
        SettingsActivity s = settings(LUZ);
        SecurityActivity sec = open(s, R.id.btn_security, SecurityActivity.class);
        type(sec.findViewById(R.id.et_old_password), "Mendoza1999");
        type(sec.findViewById(R.id.et_new_password), "Mendoza2025");
        type(sec.findViewById(R.id.et_confirm_password), "Mendoza2025");
        sec.findViewById(R.id.btn_update_password).performClick();
        // The button turning enabled again marks the server's reply.
        StandIn.until(() -> sec.findViewById(R.id.btn_update_password).isEnabled());
        assertEquals("Your current password is incorrect.", text(sec, R.id.tv_security_error));
        assertFalse(sec.isFinishing());
        // A refused change leaves the old password working.
        assertTrue(signIn(LUZ, "Mendoza2024"));
    }

    @Test
    public void theChecklistAndTheConfirmationHoldBeforeSending() throws Exception {
        SettingsActivity s = settings(LUZ);
        SecurityActivity sec = open(s, R.id.btn_security, SecurityActivity.class);
        TextView length = sec.findViewById(R.id.tv_req_length);
        TextView digit = sec.findViewById(R.id.tv_req_digit);
        type(sec.findViewById(R.id.et_old_password), "Mendoza2024");
        // "Mendoza" has seven letters and no digit, so both the length and the digit checks show
        // the danger colour. "Mendoza2025", eleven characters, turns length to success.
        type(sec.findViewById(R.id.et_new_password), "Mendoza");
        int danger = app.getColor(R.color.home_danger);
        assertEquals(danger, length.getCurrentTextColor());
        assertEquals(danger, digit.getCurrentTextColor());
        sec.findViewById(R.id.btn_update_password).performClick();
        // The checklist blocks sending on the form itself.
        assertEquals("New password doesn't meet the requirements below", text(sec, R.id.tv_security_error));

        type(sec.findViewById(R.id.et_new_password), "Mendoza2025");
        assertEquals(app.getColor(R.color.home_success), length.getCurrentTextColor());
        // The confirmation differs from the new password only in its last digit.
        type(sec.findViewById(R.id.et_confirm_password), "Mendoza2026");
        sec.findViewById(R.id.btn_update_password).performClick();
        assertEquals("Passwords do not match", text(sec, R.id.tv_security_error));
        // Neither reached security.php: the button never waited on a reply.
        assertTrue(sec.findViewById(R.id.btn_update_password).isEnabled());
        assertTrue(signIn(LUZ, "Mendoza2024"));
    }

    // ---- Language ----

    @Test
    public void tagalogIsChosenForTheAppAndTheTips() throws Exception {
        // SettingsActivity is built without settings(), so the label is read right after setup,
        // before any profile load.
        assertTrue(signIn(MARIA, "Santos2024"));
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        try {
            assertEquals("English", text(s, R.id.tv_language_value));
            s.findViewById(R.id.btn_language).performClick();
            choose(1);                               // Tagalog
            // Advances the main looper clock by 300 ms so that delayed work the choice posted has
            // run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(AppLanguage.TL, AppLanguage.current());
            // One choice sets both the app locale and the tip translation language.
            assertEquals(TipTranslator.TL, TipTranslator.language(app));
            // The label is read again on resume and shows the new language.
            c.pause().resume();
            assertEquals("Tagalog", text(s, R.id.tv_language_value));
        } finally {
            // The app locales are reset so later tests do not run in Tagalog.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        }
    }

    // ---- Notification sound ----

    @Test
    public void theNotificationSoundIsTurnedOff() throws Exception {
        SettingsActivity s = settings(MARIA);
        SwitchCompat sound = s.findViewById(R.id.switch_notification_sound);
        assertTrue(sound.isChecked());
        // The toggle stores the preference at once, with no save step.
        sound.performClick();
        assertFalse(NotificationPrefs.isSoundEnabled(app));
        // A new activity reads the stored preference, so the switch starts off.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_notification_sound)).isChecked());
    }

    // ---- Home tour, device check, about, office mode ----

    @Test
    public void theHelpAndOfficeRowsOpenTheirScreens() throws Exception {
        SettingsActivity s = settings(MARIA);
        s.findViewById(R.id.btn_replay_tour).performClick();
        Intent tour = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(tour.getBooleanExtra("replay_tour", false));
        // The intent carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tour.getFlags());
        // Replaying the tour finishes Settings, so a new one is built for the rest of the test.
        assertTrue(s.isFinishing());

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        s = c.get();
        s.findViewById(R.id.btn_compatibility_check).performClick();
        assertEquals(CompatibilityCheckActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        AboutActivity about = open(s, R.id.btn_about, AboutActivity.class);
        assertEquals("iMERGEncy 1.0", text(about, R.id.tv_about_version));
        // The bug-report row stays hidden.
        assertEquals(View.GONE, s.findViewById(R.id.btn_report_bug).getVisibility());

        // Not linked to an office: the scanner. Linked: office mode, straight in.
        assertEquals("Scan your office's code to link this phone", text(s, R.id.tv_office_mode_sub));
        s.findViewById(R.id.btn_office_mode).performClick();
        assertEquals(OfficeScanActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Saving an office session with only a name is enough for the row to read as linked once
        // the activity resumes.
        OfficeSession.save(app, new JSONObject("{\"office\":{\"name\":\"Balete MDRRMO\"}}"));
        c.pause().resume();
        assertEquals("Linked to Balete MDRRMO", text(s, R.id.tv_office_mode_sub));
        s.findViewById(R.id.btn_office_mode).performClick();
        assertEquals(OfficeHomeActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Tapping the row while linked also turns office mode on.
        assertTrue(OfficeSession.isOfficeMode(app));
    }

    // ---- Sign out ----

    @Test
    public void signingOutEndsTheSessionAndForgetsTheProfile() throws Exception {
        SettingsActivity s = settings(MARIA);
        s.findViewById(R.id.btn_logout).performClick();
        // Signing out waits for this confirmation.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(s::isFinishing);
        Intent login = shadowOf(s).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK removes the whole back stack behind the login screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The session check, sent as a GET, shows the server session ended as well as the local
        // one.
        assertFalse(call("session_check.php", null).body.optBoolean("loggedIn"));
        assertNull(SettingsActivity.cachedProfile());

        // The next account on this phone never sees Maria's profile, not even while loading.
        assertTrue(signIn(JOSE, "Reyes2024"));
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This is read right after setup, before any load has finished, so an empty or placeholder
        // name passes but the previous account's name does not.
        assertNotEquals("Maria Santos", text(next, R.id.tv_settings_name));
        StandIn.until(() -> "Jose Reyes".equals(text(next, R.id.tv_settings_name)));
    }

    @Test
    public void theStatusPillTellsPendingAndSuspendedApart() throws Exception {
        assertEquals("Waiting for approval", text(settings(JOSE), R.id.tv_account_status));
        // The cache is cleared between the accounts. Otherwise the second screen could first show
        // the first account's cached profile.
        SettingsActivity.clearCache();
        SettingsActivity ana = settings(ANA);
        assertEquals("Suspended", text(ana, R.id.tv_account_status));
        // One member uses the singular form.
        assertEquals("1 member", text(ana, R.id.tv_household_value));
    }
}
