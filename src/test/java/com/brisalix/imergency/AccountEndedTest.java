/*
 * Signs a user in, marks their registration Declined on the backend, opens the chat screen, and
 * expects the app to start the account-ended screen with code account_declined. That screen must
 * show its title, start LoginActivity once 2.5 s of main-looper time has passed, and leave the
 * server session logged out. The finally block puts the status back to Pending, so the account
 * does not stay declined after this test.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brisalix.imergency.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountEndedTest {

    private static final String EMAIL = "jose.reyes.balete@gmail.com";

    @Test
    public void aDeclinedRegistrationEndsTheSessionAtTheNextStatusCheck() throws Exception {
        Backend backend = StandIn.backend();
        Application app = RuntimeEnvironment.getApplication();
        StandIn.signIn(EMAIL, "Reyes2024");
        backend.setAccountStatus(EMAIL, "Declined");
        try {
            Robolectric.buildActivity(ChatActivity.class).setup();
            // A one-element array lets the lambda below store the started intent, because a lambda
            // may only capture effectively final locals.
            Intent[] ended = new Intent[1];
            // Each evaluation takes the next started intent, so any screen started before the
            // account-ended one is consumed and passed over until that screen appears.
            StandIn.until(() -> (ended[0] = shadowOf(app).getNextStartedActivity()) != null
                    && ended[0].getComponent().getClassName().endsWith("AccountEndedActivity"));
            assertEquals("account_declined", ended[0].getStringExtra("code"));

            AccountEndedActivity screen = Robolectric.buildActivity(AccountEndedActivity.class, ended[0]).setup().get();
            android.view.ViewGroup root = (android.view.ViewGroup) screen.findViewById(android.R.id.content);
            assertEquals("Registration declined",
                    ((android.widget.TextView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(1)).getText().toString());
            // Advancing the main looper by 2500 ms lets the screen's delayed move to the login
            // screen run before the next started activity is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            ApiClientTest.Reply check = new ApiClientTest.Reply();
            // A fresh session check through the shared client must report loggedIn false, showing
            // that the server session ended and not only the screen.
            ApiClient.getInstance(app).get("session_check.php", check);
            assertFalse(check.await().body.optBoolean("loggedIn"));
        } finally {
            // This runs even when an assertion fails, so the account is left Pending rather than
            // Declined.
            backend.setAccountStatus(EMAIL, "Pending");
        }
    }
}
