/*
 * Drives the resident sign-up wizard in CreateAccountActivity through Robolectric, page by page,
 * and also tests the ID capture screen, IdTextCheck and the device check screen. Helpers find each
 * ViewPager2 page by its fragment tag, fill in fields and press Next, then drain the main looper
 * so that page changes have been applied before the test asserts on the current step. Results from
 * the ID screen, the camera and the gallery are fed back with receiveResult on the intent the
 * wizard started, so the wizard handles them as if those screens had answered. Each test starts
 * from StandIn.backend(). The end-to-end test follows the intents from login to
 * PrivacyNoteActivity to CompatibilityCheckActivity, then reads the new account's status through
 * ApiClient.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.brisalix.imergency.network.ApiClient;
import com.brisalix.imergency.network.ApiConfig;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import standin.Backend;

/** Registration: the four-step sign-up, ID capture and the device check. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Used in both password fields and again for the later sign-in. It has an uppercase letter, so
     * it passes the checklist rule that "balete25" fails in the validation test.
     */
    private static final String PASSWORD = "Balete2025";

    // ---- helpers ----

    private static void idle() {
        // Runs the tasks queued on Robolectric's paused main looper, so posted UI work such as
        // fragment transactions, page changes and result callbacks has finished before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CreateAccountActivity openWizard() {
        // setup() takes the activity through create, start, resume and visible, so the pager has
        // built step 1 by the time the test touches it.
        return Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
    }

    private static View page(CreateAccountActivity a, int index) {
        idle();
        // FragmentStateAdapter tags each page fragment "f" plus its item id. With default ids that
        // id is the position, so index 0 is step 1. The idle() above lets a page that was just
        // scrolled to get created before the lookup.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + index);
        assertNotNull("step " + (index + 1) + " is shown", f);
        return f.requireView();
    }

    private static int currentStep(CreateAccountActivity a) {
        // Zero-based: 0 is the personal-details step, 1 the ID step, 2 the review and 3 the code
        // entry.
        return ((ViewPager2) a.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static void next(CreateAccountActivity a) {
        // Idling after the click applies validation errors or the page change. Work that waits on
        // the network may still be pending, which is why callers use StandIn.until after some Next
        // presses.
        a.findViewById(R.id.btn_next).performClick();
        idle();
    }

    private static SharedRegistrationViewModel vm(CreateAccountActivity a) {
        // An activity-scoped provider returns the same instance for the same activity on every
        // call, so tests read the values the wizard stored there.
        return new ViewModelProvider(a).get(SharedRegistrationViewModel.class);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills step 1 the way a resident does (birthdate through the picker) and presses Next. */
    private static void stepOne(CreateAccountActivity a, String email, String sex) {
        View v = page(a, 0);
        type(v, R.id.inputFirstName, "Liza");
        type(v, R.id.inputLastName, "Mendoza");
        // The birthdate comes only through the picker dialog, and OK is pressed without moving the
        // picker. The review test later reads an age of 18 from the date it opens on.
        v.findViewById(R.id.inputBirthDate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_birthdate_ok).performClick();
        type(v, R.id.inputPhoneNumber, "09171234567");
        type(v, R.id.inputEmail, email);
        AutoCompleteTextView barangay = v.findViewById(R.id.inputBarangay);
        // The barangay list fills after the screen loads, and step 1 accepts only a barangay from
        // the list. The text is set only once the adapter has entries, and passing false to
        // setText skips filtering, so no dropdown opens.
        StandIn.until(() -> barangay.getAdapter() != null && barangay.getAdapter().getCount() > 0);
        barangay.setText("Looc", false);
        ((AutoCompleteTextView) v.findViewById(R.id.inputSex)).setText(sex, false);
        type(v, R.id.inputHouseAddress, "12 Rizal St., Purok 3");
        type(v, R.id.inputPassword, PASSWORD);
        type(v, R.id.inputConfirmPassword, PASSWORD);
        next(a);
        // Every field in step 1 is filled validly, so Next must move the pager to index 1.
        // Anything else means validation rejected something.
        assertEquals(1, currentStep(a));
    }

    /** A small JPEG where IdVerificationActivity keeps its photos. */
    private static File photo(Activity a, String name) throws Exception {
        // The app's external files directory. jpeg() supplies a small real JPEG, so decoding on
        // step 2 succeeds.
        File f = new File(a.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg());
        }
        return f;
    }

    /** Presses a scan button on step 2 and hands back the photo IdVerificationActivity would. */
    private static Intent scan(CreateAccountActivity a, int button, File photo) {
        page(a, 1).findViewById(button).performClick();
        // getNextStartedActivity also removes the intent from the queue, so a later call sees only
        // the activities started after this one.
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(IdVerificationActivity.class.getName(), scan.getComponent().getClassName());
        // Hands the result to the wizard as the answer to that exact intent, with the photo's path
        // under "photo_path". The intent is returned so callers can check its extras, such as
        // "side".
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
        idle();
        return scan;
    }

    private static void consentAndSendCode(CreateAccountActivity a) {
        View r = page(a, 2);
        ((CheckBox) r.findViewById(R.id.cb_confirm_accurate)).setChecked(true);
        ((CheckBox) r.findViewById(R.id.cb_agree_terms)).setChecked(true);
        // Both consent boxes must be ticked, or Next stays on the review. Index 3 is reached only
        // once sending the code has finished, so the test waits on StandIn.until rather than
        // asserting straight away.
        next(a);
        StandIn.until(() -> currentStep(a) == 3);
    }

    private static TextView withText(View root, String text) {
        // Depth-first search that returns the first TextView, including buttons, whose whole text
        // equals the given text, or null if there is none. contentEquals compares characters, so
        // styled (Spanned) text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    // ---- jobs ----

    @Test
    public void aNewResidentSignsUpFromTheLoginScreenAndThenSignsIn() throws Exception {
        // A fresh backend for this test. lastCode below reads from it the code that was sent for
        // an email.
        Backend backend = StandIn.backend();
        String email = "liza.mendoza.looc@gmail.com";

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.createAccount).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), open.getComponent().getClassName());
        // Built from the login screen's own intent, so any extras the login screen adds reach the
        // wizard.
        CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class, open).setup().get();

        stepOne(a, email, "Female");
        scan(a, R.id.btn_scan_front, photo(a, "front.jpg"));
        assertEquals(View.VISIBLE, page(a, 1).findViewById(R.id.card_scan_preview).getVisibility());
        next(a);
        assertEquals(2, currentStep(a));
        consentAndSendCode(a);

        // Only the code is typed in, with no button pressed. Entering it is what starts
        // verification, so the test waits for the next activity to be started.
        String code = backend.lastCode(email);
        assertNotNull("the code went to the mailbox", code);
        ((EditText) page(a, 3).findViewById(R.id.etVerifyCode)).setText(code);
        StandIn.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent notice = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyNoteActivity.class.getName(), notice.getComponent().getClassName());
        // On success the wizard finishes itself as it hands off to the privacy notice.
        assertTrue(a.isFinishing());

        ActivityController<PrivacyNoteActivity> notes = Robolectric.buildActivity(PrivacyNoteActivity.class, notice).setup();
        PrivacyNoteActivity pn = notes.get();
        ((CheckBox) pn.findViewById(R.id.pnAgree)).setChecked(true);
        pn.findViewById(R.id.pnBtnAgree).performClick();
        StandIn.until(() -> shadowOf(pn).peekNextStartedActivity() != null);
        Intent check = shadowOf(pn).getNextStartedActivity();
        assertEquals(CompatibilityCheckActivity.class.getName(), check.getComponent().getClassName());
        // The notice opens the device check with onboarding_mode set, which is the mode that shows
        // the Continue bar tested below.
        assertTrue(check.getBooleanExtra("onboarding_mode", false));
        notes.destroy();   // clears the notice's static "showing" flag for later tests

        // Signed out, the new account signs in from the login screen; it waits for approval.
        StandIn.backend();
        // A new login screen signs in with the email and password chosen in step 1. The account is
        // still awaiting approval, and the app routes it to the privacy notice.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.username, email);
        type(again, R.id.password, PASSWORD);
        again.findViewById(R.id.loginButton).performClick();
        StandIn.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(PrivacyNoteActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // A one-element array lets the anonymous callback store the reply for the until() check to
        // read.
        JSONObject[] status = new JSONObject[1];
        ApiClient.getInstance(again).get("account_status.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int code, JSONObject body) { status[0] = body; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        StandIn.until(() -> status[0] != null);
        // A new account starts as "Pending" until an office approves it.
        assertEquals("Pending", status[0].optString("accountStatus"));
    }

    @Test
    public void stepOneFlagsEachWrongFieldAndNextStaysPut() {
        StandIn.backend();
        CreateAccountActivity a = openWizard();
        View v = page(a, 0);
        type(v, R.id.inputFirstName, "Liza");
        // Ten digits without the leading 0, so the phone error line shows. Last name, birthdate
        // and sex are left empty.
        type(v, R.id.inputPhoneNumber, "9171234567");
        // Not a Gmail address. Step 1 accepts only @gmail.com addresses.
        type(v, R.id.inputEmail, "liza@yahoo.com");
        AutoCompleteTextView barangay = v.findViewById(R.id.inputBarangay);
        StandIn.until(() -> barangay.getAdapter() != null && barangay.getAdapter().getCount() > 0);
        // Not in the barangay list, so the barangay is rejected even though the field has text.
        barangay.setText("Manila", false);
        // All lowercase, and the confirmation differs only in the case of one letter, so both the
        // rule check and the match check fail.
        type(v, R.id.inputPassword, "balete25");
        type(v, R.id.inputConfirmPassword, "Balete25");
        next(a);

        assertEquals(0, currentStep(a));
        // First name is the only text field filled validly, so it alone has no error.
        assertEquals(null, error(v, R.id.til_first_name));
        assertEquals("Please enter your last name", error(v, R.id.til_last_name));
        assertEquals("Please select your birthdate", error(v, R.id.til_birth_date));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_phone_error).getVisibility());
        assertEquals("Must be a valid @gmail.com address", error(v, R.id.til_email));
        assertEquals("Please select a barangay from the list", error(v, R.id.til_barangay));
        assertEquals("Please select your sex", error(v, R.id.til_sex));
        assertEquals("Password doesn't meet the requirements below", error(v, R.id.til_password));
        assertEquals("Passwords do not match", error(v, R.id.til_confirm_password));
        // The checklist shows which rule fails: no uppercase letter.
        int red = a.getColor(R.color.home_danger);
        assertEquals(red, ((TextView) v.findViewById(R.id.tv_req_uppercase)).getCurrentTextColor());
        assertFalse(red == ((TextView) v.findViewById(R.id.tv_req_length)).getCurrentTextColor());

        // The birthdate picker stops at 18 years ago.
        v.findViewById(R.id.inputBirthDate).performClick();
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(picker.getMaxDate());
        // Only the year is compared. For example, in 2030 the latest allowed birth year is 2012.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, max.get(Calendar.YEAR));
    }

    @Test
    public void stepTwoNeedsTheFrontIdAndAProofPhotoForEachTickedNeed() throws Exception {
        StandIn.backend();
        CreateAccountActivity a = openWizard();
        stepOne(a, "ramon.cruz.looc@gmail.com", "Male");
        View v = page(a, 1);
        // The pregnancy row stays hidden because step 1 set the sex to "Male".
        assertEquals(View.GONE, v.findViewById(R.id.row_pregnant).getVisibility());
        next(a);
        // Next is refused because no front ID has been attached.
        assertEquals("no front ID yet", 1, currentStep(a));

        scan(a, R.id.btn_scan_front, photo(a, "front2.jpg"));
        Intent back = scan(a, R.id.btn_scan_back, photo(a, "back2.jpg"));
        // The back scan passes side "back" in the intent to the ID screen, and the label switches
        // to the retake prompt once a photo is attached.
        assertEquals("back", back.getStringExtra("side"));
        assertEquals("Back ID attached — tap to retake",
                ((TextView) v.findViewById(R.id.txt_scan_label_back)).getText().toString());

        // Tapping a need's row ticks it, and its proof box then appears right below the row (see
        // proofBox). Next is refused until that proof has a photo.
        v.findViewById(R.id.row_medical).performClick();
        next(a);
        assertEquals("medical proof missing", 1, currentStep(a));

        // Medical proof with the camera, which writes into a FileProvider file.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        withText(proofBox(v, R.id.row_medical), "Camera").performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(a.getPackageName() + ".fileprovider", out.getAuthority());
        // The test writes the photo where it expects the FileProvider URI to point: the "proof"
        // folder in the cache directory, under the URI's last path segment.
        try (FileOutputStream o = new FileOutputStream(new File(new File(a.getCacheDir(), "proof"), out.getLastPathSegment()))) {
            o.write(jpeg());
        }
        // A capture result carries no data, so the wizard must read the file it handed to the
        // camera. The wait below confirms that the medical proof path was filled.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        StandIn.until(() -> !vm(a).medicalProofPath.getValue().isEmpty());

        // PWD proof from the gallery.
        v.findViewById(R.id.row_pwd).performClick();
        withText(proofBox(v, R.id.row_pwd), "Gallery").performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver will serve these JPEG bytes for that URI, as a gallery pick
        // would.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        StandIn.until(() -> !vm(a).pwdProofPath.getValue().isEmpty());

        next(a);
        assertEquals(2, currentStep(a));
        // Both needs are kept as ticked, and the back ID photo file still exists on disk after
        // step 2.
        assertTrue(vm(a).isPwd.getValue() && vm(a).needsMedical.getValue());
        assertTrue(new File(vm(a).idPhotoBackPath.getValue()).exists());
    }

    @Test
    public void aProofPhotoTakenWhileTheWizardWasRebuiltIsNotDroppedSilently() throws Exception {
        StandIn.backend();
        ActivityController<CreateAccountActivity> wizard = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        CreateAccountActivity a = wizard.get();
        stepOne(a, "nilo.camera.looc@gmail.com", "Male");
        View v = page(a, 1);
        v.findViewById(R.id.row_medical).performClick();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        withText(proofBox(v, R.id.row_medical), "Camera").performClick();
        // The request code is kept so the same result can be delivered to the rebuilt activity.
        int request = shadowOf(a).getNextStartedActivityForResult().requestCode;

        // The wizard is rebuilt while the camera app is in front; then the camera answers.
        CreateAccountActivity again = wizard.recreate().get();
        // dispatchResult returns true only if the new instance has a callback registered under
        // that request code. The toast then shows that the photo was reported as unusable rather
        // than lost without notice.
        assertTrue(again.getActivityResultRegistry().dispatchResult(request, Activity.RESULT_OK, null));
        idle();
        assertEquals("That photo could not be used. Try another one.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewMirrorsTheFormNeedsBothConsentsAndOpensTermsInTheBrowser() throws Exception {
        StandIn.backend();
        CreateAccountActivity a = openWizard();
        stepOne(a, "ana.review.looc@gmail.com", "Female");
        scan(a, R.id.btn_scan_front, photo(a, "front3.jpg"));
        next(a);
        View r = page(a, 2);
        assertNotNull(withText(r, "Liza Mendoza"));
        // Step 1's "09171234567" is shown grouped 4-3-4 on the review.
        assertNotNull(withText(r, "0917 123 4567"));
        assertNotNull(withText(r, "Brgy. Looc"));
        // The age comes from the untouched picker date, which is 18 years back (see the validation
        // test).
        assertEquals("18", ((TextView) r.findViewById(R.id.txt_Age)).getText().toString());

        // Neither consent box is ticked, so Next keeps the review on index 2.
        next(a);
        assertEquals("consents not given", 2, currentStep(a));

        TextView label = r.findViewById(R.id.tv_agree_terms_label);
        Set<String> opened = new HashSet<>();
        // Each clickable link in the terms label opens an ACTION_VIEW intent. The set must hold
        // exactly the terms and the privacy pages under ApiConfig.ORIGIN, no more.
        for (ClickableSpan link : ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)) {
            link.onClick(label);
            Intent browser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            opened.add(browser.getDataString());
        }
        assertEquals(Set.of(ApiConfig.ORIGIN + "/web/public/terms.php", ApiConfig.ORIGIN + "/web/public/privacy.php"), opened);

        // The edit control on the basic-details header sends the pager back to step 1.
        r.findViewById(R.id.head_basic).findViewById(R.id.rh_edit).performClick();
        idle();
        assertEquals(0, currentStep(a));
    }

    @Test
    public void aWrongCodeIsRefusedAndANewCodeCanBeAskedForAfterTheCooldown() throws Exception {
        Backend backend = StandIn.backend();
        // Shortens the resend cooldown to 3 seconds for this test only. The finally block clears
        // it so that other tests are not affected.
        System.setProperty("standin.resendSeconds", "3");
        try {
            String email = "paolo.code.looc@gmail.com";
            CreateAccountActivity a = openWizard();
            stepOne(a, email, "Male");
            scan(a, R.id.btn_scan_front, photo(a, "front4.jpg"));
            next(a);
            consentAndSendCode(a);
            String first = backend.lastCode(email);
            View v = page(a, 3);
            TextView status = v.findViewById(R.id.tvVerifyStatus);
            TextView resend = v.findViewById(R.id.chipVerifyResend);

            ((EditText) v.findViewById(R.id.etVerifyCode)).setText(first.equals("111111") ? "222222" : "111111");
            StandIn.until(() -> status.getText().toString().startsWith("Incorrect code"));
            assertEquals(View.VISIBLE, status.getVisibility());
            // The countdown is shown as m:ss, so any wait under 10 seconds begins "Resend in 0:0",
            // and resending is disabled meanwhile.
            assertTrue(resend.getText().toString().startsWith("Resend in 0:0"));
            assertFalse(resend.isEnabled());

            Thread.sleep(3100);   // the cooldown runs on the wall clock, here and in the stand-in
            // After the wall-clock wait, advancing the looper by one second lets the countdown's
            // next tick see that the cooldown is over and re-enable the button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Resend code", resend.getText().toString());
            resend.performClick();
            // Done once a different code has been sent and the error line has been hidden.
            StandIn.until(() -> !first.equals(backend.lastCode(email)) && status.getVisibility() == View.GONE);
        } finally {
            System.clearProperty("standin.resendSeconds");
        }
    }

    @Test
    public void anEmailThatAlreadyHasAnAccountIsOfferedAChangeOfEmail() throws Exception {
        StandIn.backend();
        CreateAccountActivity a = openWizard();
        // This email already has an account in the backend's data, so sending the code is refused.
        stepOne(a, "maria.santos.balete@gmail.com", "Female");
        scan(a, R.id.btn_scan_front, photo(a, "front5.jpg"));
        next(a);
        View r = page(a, 2);
        ((CheckBox) r.findViewById(R.id.cb_confirm_accurate)).setChecked(true);
        ((CheckBox) r.findViewById(R.id.cb_agree_terms)).setChecked(true);
        // The consents are ticked by hand rather than with consentAndSendCode, because that helper
        // waits for step 4, which never comes here.
        next(a);
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Email already used", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button returns to step 1 so that a different email can be entered.
        assertEquals(0, currentStep(a));
    }

    @Test
    public void theIdScreenOpensForTheSideAskedAndItsPhotoIsShownOnStepTwo() throws Exception {
        StandIn.backend();
        CreateAccountActivity a = openWizard();
        stepOne(a, "id.capture.looc@gmail.com", "Female");
        page(a, 1).findViewById(R.id.btn_scan_back).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();

        // Without the camera permission the screen asks first; declining closes it.
        IdVerificationActivity id = Robolectric.buildActivity(IdVerificationActivity.class, scan).setup().get();
        assertEquals(id.getString(R.string.id_scan_back_title),
                ((TextView) id.findViewById(R.id.tv_scan_id_title)).getText().toString());
        // The back of the ID is marked optional on this screen, while step 2 still requires the
        // front.
        assertEquals(id.getString(R.string.id_scan_optional),
                ((TextView) id.findViewById(R.id.tv_scan_badge)).getText().toString());
        // The camera permission was not granted in this test, so the screen opens its permission
        // dialog at once, and Decline closes the screen.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_Decline).performClick();
        assertTrue(id.isFinishing());

        // The photo the screen hands back (this machine has no camera) shows on step 2.
        File shot = photo(a, "back6.jpg");
        // The same intent is answered with EXTRA_PHOTO_PATH and side "back", so the wizard stores
        // the photo as the back image.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(IdVerificationActivity.EXTRA_PHOTO_PATH, shot.getPath()).putExtra("side", "back"));
        idle();
        assertEquals(View.VISIBLE, page(a, 1).findViewById(R.id.card_scan_preview_back).getVisibility());
        assertEquals(shot.getPath(), vm(a).idPhotoBackPath.getValue());
    }

    @Test
    public void idTextCheckTellsIdCardsFromOtherText() {
        // Two texts are accepted and two are refused. The boolean second argument varies between
        // the cases exactly as written.
        assertTrue(IdTextCheck.looksLikeId("REPUBLIKA NG PILIPINAS\nApelyido/Last Name\nDELA CRUZ", true));
        assertTrue(IdTextCheck.looksLikeId("Blood Type: O+\nSignature", false));
        assertFalse(IdTextCheck.looksLikeId("Signature", false));
        assertFalse(IdTextCheck.looksLikeId("7-ELEVEN RECEIPT TOTAL 120.00", true));
    }

    @Test
    public void theDeviceCheckShowsEachRowAndContinuesOnceRequiredRowsAreFixed() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera is left out of the grants, so exactly one permission row is off when the screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        Intent onboarding = new Intent(app, CompatibilityCheckActivity.class).putExtra("onboarding_mode", true);
        CompatibilityCheckActivity c = Robolectric.buildActivity(CompatibilityCheckActivity.class, onboarding).setup().get();
        // Lets three seconds of delayed checks run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Rows are taken by position: 0 is location and 2 is camera, as the status texts below
        // confirm.
        View camera = ((ViewGroup) c.findViewById(R.id.container_check_items)).getChildAt(2);
        View location = ((ViewGroup) c.findViewById(R.id.container_check_items)).getChildAt(0);
        Button cont = c.findViewById(R.id.btn_onboarding_continue);
        assertEquals("Location access is on", statusOf(location));
        assertEquals("Camera access is off", statusOf(camera));
        // Continue stays disabled while a required row, here the camera, is off.
        assertFalse(cont.isEnabled());

        Button fix = camera.findViewById(R.id.btn_check_action);
        assertEquals("Fix", fix.getText().toString());
        fix.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(c).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric gives no system answer to the permission request, so the test grants the
        // permission and then calls the callback itself with the request's code.
        c.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Camera access is on", statusOf(camera));
        assertTrue(cont.isEnabled());
        cont.performClick();
        Intent home = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Finishing onboarding opens MainActivity with show_coachmarks set.
        assertTrue(home.getBooleanExtra("show_coachmarks", false));

        // From Settings it is a plain report with a back arrow and no Continue.
        CompatibilityCheckActivity plain = Robolectric.buildActivity(CompatibilityCheckActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.bar_onboarding_continue).getVisibility());
        plain.findViewById(R.id.btn_back).performClick();
        assertTrue(plain.isFinishing());
    }

    private static String statusOf(View row) {
        return ((TextView) row.findViewById(R.id.tv_check_status_label)).getText().toString();
    }

    private static CharSequence error(View root, int tilId) {
        // Returns the TextInputLayout's error text, or null when the field has none.
        return ((TextInputLayout) root.findViewById(tilId)).getError();
    }

    /** The ProofBox that step 2 puts right under a need's row. */
    private static View proofBox(View page, int rowId) {
        View row = page.findViewById(rowId);
        ViewGroup parent = (ViewGroup) row.getParent();
        // The proof box is the view right after the need's row in the same parent. No bounds check
        // is made, so this assumes the box exists.
        return parent.getChildAt(parent.indexOfChild(row) + 1);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64×40 bitmap compressed at quality 80. Each call builds a new byte array.
        Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Overload for activities that have no wizard page, such as the login screen.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
