/*
 * Exercises the app's ApiClient against the backend prepared in setUp. Each test issues a request
 * with a Reply callback, waits on Reply.await and then checks what arrived. Reply records the HTTP
 * code, the JSON body or the error message, and whether the callback ran on the main looper, so a
 * test can check both the outcome and the thread. The cases are a JSON error reply, the session
 * cookie across calls, a multipart post with a null field and a null file, and an unreachable
 * server.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** What one call handed back. */
    static final class Reply implements ApiClient.JsonCallback {
        /**
         * Boxed so that null means no success reply has arrived yet; await tests this together
         * with error.
         */
        Integer code;
        JSONObject body;
        String error;
        /**
         * Set by whichever callback fires, by comparing the current looper with the main one.
         */
        boolean onMainThread;

        @Override public void onSuccess(int httpCode, JSONObject json) {
            code = httpCode;
            body = json;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override public void onError(String message) {
            error = message;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Hands StandIn.until the check that either callback has fired, then returns this so
         * callers can chain field reads such as await().body.
         */
        Reply await() {
            StandIn.until(() -> code != null || error != null);
            return this;
        }
    }

    private Context context;
    private ApiClient api;

    @Before
    public void setUp() {
        // Called only for the backend setup it performs; the returned backend object is not needed
        // in these tests.
        StandIn.backend();
        context = RuntimeEnvironment.getApplication();
        api = ApiClient.getInstance(context);
    }

    @Test
    public void aJsonErrorReplyReachesOnSuccessWithItsCodeOnTheMainThread() {
        Reply r = new Reply();
        // Nothing in this test signs in, so settings.php answers 401 with a JSON body, and that
        // reply must reach onSuccess rather than onError.
        api.get("settings.php", r);
        r.await();
        assertEquals(Integer.valueOf(401), r.code);
        // The default of true makes the assertion fail when the success key is missing, so the
        // body must say false explicitly.
        assertFalse(r.body.optBoolean("success", true));
        assertTrue(r.onMainThread);
    }

    @Test
    public void theSessionCookieGoesWithTheNextCallUntilCleared() throws Exception {
        JSONObject login = new JSONObject()
                .put("email", "maria.santos.balete@gmail.com").put("password", "Santos2024");
        Reply signedIn = new Reply();
        api.post("login.php", login, signedIn);
        assertTrue(signedIn.await().body.optBoolean("success"));

        Reply check = new Reply();
        api.get("session_check.php", check);
        assertTrue(check.await().body.optBoolean("loggedIn"));

        // After the cookies are cleared the same request must come back logged out, which shows
        // the session is carried by the cookie.
        api.clearCookies();
        Reply after = new Reply();
        api.get("session_check.php", after);
        assertFalse(after.await().body.optBoolean("loggedIn"));
    }

    @Test
    public void aMultipartPostWithANullFileSendsItsFields() {
        Map<String, String> fields = new HashMap<>();
        fields.put("email", "maria.santos.balete@gmail.com");
        fields.put("password", "Santos2024");
        // A null field value and a null file are both passed, and the remaining email and password
        // fields must still sign in.
        fields.put("note", null);
        Reply r = new Reply();
        api.postMultipart("login.php", fields, "photo", null, r);
        assertTrue(r.await().body.optBoolean("success"));
    }

    @Test
    public void anUnreachableServerGivesOnError() {
        Reply r = new Reply();
        // Nothing is expected to listen on port 1 of the loopback address, so the connection fails
        // and the error path has to reach onError on the main thread.
        api.getAbsolute("http://127.0.0.1:1/imergency-web/public/api/session_check.php", r);
        assertNotNull(r.await().error);
        assertTrue(r.onMainThread);
    }
}
