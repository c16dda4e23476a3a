/*
 * Drives the app-lock recovery screen under Robolectric. Each test starts from a signed-in account
 * with PIN 1111 and a locked session, then reaches the recovery screen by clicking the lock
 * screen's forgot link. It checks that one recovery route refuses a wrong entry and then accepts
 * the right one; the routes are a saved security question and a code emailed by the backend.
 * setNewPinAndContinue is the shared ending: it enters 4321 twice and checks that 4321 now
 * verifies, 1111 no longer does, the session counts as unlocked, and continuing starts
 * MainActivity.
 */
package com.brisalix.imergency;

import static com.brisalix.imergency.AppLockSetupActivityTest.EMAIL;
import static com.brisalix.imergency.AppLockSetupActivityTest.shown;
import static com.brisalix.imergency.AppLockSetupActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brisalix.imergency.network.ApiClient;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ForgotAppLockActivityTest {

    /**
     * Key ids indexed by digit value, so CODE_KEYS[d - '0'] turns a character into its key: for
     * '7' that is 55 - 48 = 7, giving R.id.code_key_7. The order must stay 0 through 9.
     */
    private static final int[] CODE_KEYS = {R.id.code_key_0, R.id.code_key_1, R.id.code_key_2,
            R.id.code_key_3, R.id.code_key_4, R.id.code_key_5, R.id.code_key_6, R.id.code_key_7,
            R.id.code_key_8, R.id.code_key_9};

    private Backend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.backend();
        app = RuntimeEnvironment.getApplication();
        // Clears any lock left by an earlier test before signing in, so setLock starts from a
        // known state.
        AppLockManager.disable(app);
        AppLockSetupActivityTest.signIn();
        AppLockManager.setLock(app, "1111");
        // Locking the session gives AppLockActivity something to recover from;
        // setNewPinAndContinue later checks that the recovery unlocked it again.
        AppLockManager.lockSession();
    }

    /** The lock screen's "Forgot PIN?" link, followed into the recovery screen. */
    private ForgotAppLockActivity openFromLockScreen() {
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        lock.findViewById(R.id.tv_app_lock_forgot).performClick();
        // The click only records a start request, so the intent is read back from the shadow. The
        // recovery screen is then built with that intent, so it gets whatever extras the lock
        // screen added.
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(ForgotAppLockActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotAppLockActivity.class, next).setup().get();
    }

    private void setNewPinAndContinue(ForgotAppLockActivity f) {
        // Entering the same digits in the create pad and the confirm pad is what leads to the
        // success step asserted next.
        type(f, R.id.pin_pad_new_create, "4321");
        type(f, R.id.pin_pad_new_confirm, "4321");
        assertTrue(shown(f, R.id.step_new_pin_success));
        assertTrue(AppLockManager.verify(f, "4321"));
        // The old PIN must fail, which shows the new PIN replaced it rather than being added
        // beside it.
        assertFalse(AppLockManager.verify(f, "1111"));
        assertTrue(AppLockManager.isUnlockedThisSession());
        f.findViewById(R.id.btn_new_pin_success_continue).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPinBySecurityQuestionRefusesAWrongAnswerThenSetsANewPin() throws Exception {
        ApiClientTest.Reply saved = new ApiClientTest.Reply();
        // The question is saved through the app's own ApiClient before the screen opens, so the
        // verify step has a question to show. The success flag is checked so a failed save stops
        // the test here.
        ApiClient.getInstance(app).post("set_app_lock_security.php",
                new JSONObject().put("question", "What is your favorite color?").put("answer", "Blue"), saved);
        assertTrue(saved.await().body.optBoolean("success"));
        ForgotAppLockActivity f = openFromLockScreen();

        f.findViewById(R.id.option_security_question).performClick();
        StandIn.until(() -> shown(f, R.id.step_verify));
        assertEquals("What is your favorite color?",
                ((TextView) f.findViewById(R.id.tv_verify_prompt)).getText().toString());

        TextInputLayout til = f.findViewById(R.id.til_verify_input);
        ((TextView) f.findViewById(R.id.et_verify_input)).setText("Red");
        f.findViewById(R.id.btn_verify_submit).performClick();
        // The error arrives after a server round trip, so the test waits for it instead of
        // asserting right after the click.
        StandIn.until(() -> til.getError() != null);
        assertEquals("That answer doesn't match. Check the spelling and try again.", til.getError().toString());
        assertTrue(shown(f, R.id.step_verify));

        ((TextView) f.findViewById(R.id.et_verify_input)).setText("  blue ");
        // This answer differs from the saved "Blue" only in case and surrounding spaces. Being
        // accepted shows the check trims the answer and ignores case.
        f.findViewById(R.id.btn_verify_submit).performClick();
        StandIn.until(() -> shown(f, R.id.step_new_pin_create));
        setNewPinAndContinue(f);
    }

    @Test
    public void forgotPinByEmailCodeSetsANewPin() {
        // The last code for the account is remembered first, so the wait below ends only once a
        // different code exists, that is, one sent for this request.
        String before = backend.lastCode(EMAIL);
        ForgotAppLockActivity f = openFromLockScreen();
        f.findViewById(R.id.option_email_code).performClick();
        assertTrue(shown(f, R.id.layout_code_pad));
        StandIn.until(() -> backend.lastCode(EMAIL) != null && !backend.lastCode(EMAIL).equals(before));
        String code = backend.lastCode(EMAIL);

        // A wrong code is refused and the slots empty again.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // The wrong code can never equal the real one: it is 000000, or 111111 when the real code
        // is 000000. No submit button is clicked; the digits alone lead to the result.
        for (char d : wrong.toCharArray()) f.findViewById(CODE_KEYS[d - '0']).performClick();
        StandIn.until(() -> shown(f, R.id.tv_verify_error));
        assertEquals("That code is incorrect or has expired.",
                ((TextView) f.findViewById(R.id.tv_verify_error)).getText().toString());
        // Only the first slot is read back, as the sign that the pad was emptied after the
        // refusal.
        assertEquals("", ((TextView) f.findViewById(R.id.code_slot_0)).getText().toString());

        // The real code is typed key by key, the same way as the wrong one.
        for (char d : code.toCharArray()) f.findViewById(CODE_KEYS[d - '0']).performClick();
        StandIn.until(() -> shown(f, R.id.step_new_pin_create));
        setNewPinAndContinue(f);
    }
}
