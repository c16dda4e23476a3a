/*
 * Drives the app-lock setup screen through its steps: turning the switch on, creating and
 * confirming a PIN on two separate pads, choosing a security question and answer, and optionally
 * enabling biometrics, then checks what AppLockManager and the server hold. setUp disables any
 * lock and signs in, and each test then sets the biometric hardware state and any existing lock
 * before the screen opens. Other tests cover a blank answer, changing the PIN, turning the lock
 * off through a confirmation dialog, the biometric switch with a cancelled and a passed prompt,
 * and a device without biometric hardware. The static helpers are package-visible, so other
 * classes in this package can call them.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisalix.imergency.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLockSetupActivityTest {

    /**
     * Package-visible, like signIn, so other classes in the package can sign in as the same
     * account.
     */
    static final String EMAIL = "maria.santos.balete@gmail.com";
    /**
     * One id per digit, indexed by digit; every pin pad uses these same ids, so type looks them up
     * inside the chosen pad.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private Context app;

    @Before
    public void setUp() throws Exception {
        StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        // Any lock left by an earlier test is cleared before signing in, so each test starts with
        // no lock set.
        AppLockManager.disable(app);
        signIn();
    }

    static void signIn() {
        StandIn.signIn(EMAIL, "Santos2024");
    }

    /** Types digits on the keypad inside the given PinPadView (each pad has its own key ids). */
    static void type(Activity activity, int padId, String digits) {
        View pad = activity.findViewById(padId);
        // The search runs inside the pad rather than the whole activity because the create and
        // confirm pads hold keys with the same ids, and an activity-wide lookup would return the
        // first match in the tree.
        for (char d : digits.toCharArray()) pad.findViewById(KEYS[d - '0']).performClick();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void biometricHardware(boolean available) {
        // Shadow.extract reaches the shadow of the system BiometricManager, whose
        // setCanAuthenticate decides whether the screen finds biometric hardware ready.
        ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(available);
    }

    /** Settings → App lock, as SettingsActivity opens it, with the session already unlocked. */
    private AppLockSetupActivity open() {
        AppLockManager.markUnlocked();
        return Robolectric.buildActivity(AppLockSetupActivity.class).setup().get();
    }

    private void answerAndSave(AppLockSetupActivity a, String answer) {
        ((TextView) a.findViewById(R.id.et_question_answer)).setText(answer);
        a.findViewById(R.id.btn_save_app_lock).performClick();
        // Saving goes to the server, so the wait ends at whichever step follows: the biometric
        // offer when hardware is available, or the success step.
        StandIn.until(() -> shown(a, R.id.step_enable_biometric) || shown(a, R.id.step_success));
    }

    @Test
    public void setUpWithPinTwiceQuestionAndBiometricThenAColdStartShowsTheLock() throws Exception {
        biometricHardware(true);
        // The session is locked here rather than marked unlocked as open() does, and the flow
        // below still goes through every step.
        AppLockManager.lockSession();
        ActivityController<AppLockSetupActivity> c = Robolectric.buildActivity(AppLockSetupActivity.class).setup();
        AppLockSetupActivity a = c.get();
        assertFalse(shown(a, R.id.layout_already_on));

        a.findViewById(R.id.switch_app_lock).performClick();
        assertTrue(shown(a, R.id.step_create_pin));
        type(a, R.id.pin_pad_create, "1234");
        // The confirm entry 1243 differs from 1234, so the screen must show the mismatch text and
        // stay on the confirm step.
        type(a, R.id.pin_pad_confirm, "1243");
        TextView mismatch = a.findViewById(R.id.tv_confirm_pin_error);
        assertEquals("Those don't match. Try again.", mismatch.getText().toString());
        assertTrue(shown(a, R.id.step_confirm_pin));
        // Only the confirm pad is retyped; the created 1234 is kept, and a matching entry moves on
        // to the security question.
        type(a, R.id.pin_pad_confirm, "1234");
        assertTrue(shown(a, R.id.step_security_question));

        a.findViewById(R.id.radio_custom_question).performClick();
        assertTrue(shown(a, R.id.til_custom_question));
        ((TextView) a.findViewById(R.id.et_custom_question)).setText("  Name of my first dog? ");
        // The answer also has spaces around it; only the trimming of the question is checked
        // below.
        answerAndSave(a, " Bantay ");
        assertTrue(shown(a, R.id.step_enable_biometric));

        a.findViewById(R.id.btn_enable_biometric).performClick();
        // Idling before and after the shadow reports success lets posted work run, so a prompt
        // session exists to complete and its result is then handled.
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(shown(a, R.id.step_success));
        assertTrue(AppLockManager.isBiometricEnabled(a));
        // verify must accept 1234, the PIN confirmed in the end, not the mismatched 1243.
        assertTrue(AppLockManager.verify(a, "1234"));

        ApiClientTest.Reply q = new ApiClientTest.Reply();
        ApiClient.getInstance(app).get("get_app_lock_question.php", q);
        // The question read back from the server must be trimmed, without the spaces it was typed
        // with.
        assertEquals("Name of my first dog?", q.await().body.getString("question"));

        a.findViewById(R.id.btn_success_done).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Both flags together make home start as a new task with the old one cleared, so going
        // back does not return to setup.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        // The app leaves the screen and the process ends; the next start begins locked.
        c.pause().stop().destroy();
        // Locking again models a new process start; the first screen built, OfflineActivity, must
        // then start AppLockActivity.
        AppLockManager.lockSession();
        Activity first = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        Intent lock = shadowOf(first).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void aBlankAnswerIsRefusedAndNothingIsStored() {
        AppLockSetupActivity a = open();
        a.findViewById(R.id.switch_app_lock).performClick();
        type(a, R.id.pin_pad_create, "1234");
        type(a, R.id.pin_pad_confirm, "1234");
        ((TextView) a.findViewById(R.id.et_question_answer)).setText("   ");
        a.findViewById(R.id.btn_save_app_lock).performClick();
        assertTrue(shown(a, R.id.tv_setup_error));
        assertTrue(shown(a, R.id.step_security_question));
        assertFalse(AppLockManager.isEnabled(a));
    }

    @Test
    public void changePinReplacesTheOldOne() {
        biometricHardware(false);
        // An existing lock with PIN 1111 makes the screen open in its already-on state with the
        // switch checked.
        AppLockManager.setLock(app, "1111");
        AppLockSetupActivity a = open();
        assertTrue(shown(a, R.id.layout_already_on));
        assertTrue(((Switch) a.findViewById(R.id.switch_app_lock)).isChecked());

        // Changing the lock goes back through the same create, confirm and question steps that a
        // new lock uses.
        a.findViewById(R.id.btn_change_lock).performClick();
        type(a, R.id.pin_pad_create, "2468");
        type(a, R.id.pin_pad_confirm, "2468");
        // With no biometric hardware, saving goes straight to the success step rather than to the
        // biometric offer.
        answerAndSave(a, "Rosa");
        assertTrue(shown(a, R.id.step_success));
        assertTrue(AppLockManager.verify(a, "2468"));
        // The old PIN must stop verifying, which shows it was replaced rather than joined by a
        // second PIN.
        assertFalse(AppLockManager.verify(a, "1111"));
    }

    @Test
    public void turnOffAsksFirstAndCancelKeepsTheLock() {
        AppLockManager.setLock(app, "1111");
        // Biometrics are turned on as well, so the test can check that turning the lock off clears
        // them too.
        AppLockManager.setBiometricEnabled(app, true);
        AppLockSetupActivity a = open();
        Switch toggle = a.findViewById(R.id.switch_app_lock);

        // Tapping the checked switch opens a confirmation dialog instead of turning the lock off
        // at once.
        toggle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(toggle.isChecked());
        assertTrue(AppLockManager.isEnabled(a));

        toggle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(toggle.isChecked());
        assertFalse(shown(a, R.id.layout_already_on));
        assertFalse(AppLockManager.isEnabled(a));
        assertFalse(AppLockManager.isBiometricEnabled(a));
        assertFalse(AppLockManager.verify(a, "1111"));
    }

    @Test
    public void biometricToggleNeedsAPassedPromptAndThenUnlocksTheLockScreen() {
        biometricHardware(true);
        AppLockManager.setLock(app, "1111");
        AppLockSetupActivity a = open();
        Switch bio = a.findViewById(R.id.switch_biometric);
        // Biometric hardware is reported available, so the switch must be enabled.
        assertTrue(bio.isEnabled());

        // A cancelled prompt turns the switch back off and stores nothing.
        bio.performClick();
        idle();
        // BIOMETRIC_ERROR_USER_CANCELED is the platform's code for a prompt the user dismissed.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertFalse(bio.isChecked());
        assertFalse(AppLockManager.isBiometricEnabled(a));

        // A second tap followed by a passed prompt is what stores the biometric flag.
        bio.performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(AppLockManager.isBiometricEnabled(a));

        // The lock screen prompts at once and a recognised finger unlocks it.
        AppLockManager.lockSession();
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        assertTrue(shown(lock, R.id.tv_app_lock_use_biometric));
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(lock.isFinishing());
        assertTrue(AppLockManager.isUnlockedThisSession());

        // Turning it off is immediate, and the lock screen then offers the keypad only.
        bio.performClick();
        // No prompt is needed to turn biometrics off, so the flag is read right after the click,
        // without idling.
        assertFalse(AppLockManager.isBiometricEnabled(a));
        AppLockManager.lockSession();
        lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        assertFalse(shown(lock, R.id.tv_app_lock_use_biometric));
        // With biometrics off, nothing closes the lock screen by itself; it stays open until a PIN
        // is entered.
        assertFalse(lock.isFinishing());
    }

    @Test
    public void withoutBiometricHardwareTheSwitchIsDisabled() {
        biometricHardware(false);
        AppLockManager.setLock(app, "1111");
        AppLockSetupActivity a = open();
        // The biometric switch is disabled, and its subtitle explains that nothing is set up on
        // the device.
        assertFalse(a.findViewById(R.id.switch_biometric).isEnabled());
        assertEquals("No fingerprint or face unlock is set up on this device",
                ((TextView) a.findViewById(R.id.tv_biometric_sub)).getText().toString());
    }
}
