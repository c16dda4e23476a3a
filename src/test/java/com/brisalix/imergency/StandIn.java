package com.brisalix.imergency;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.brisalix.imergency.network.ApiClient;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.Backend;

/** The stand-in backend for tests: started once per class loader, the app pointed at it. */
final class StandIn {

    private static Backend backend;

    private StandIn() {}

    /** The running stand-in, with the app's cookies cleared and its network online. */
    static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("imergency.backend", backend.origin());
        }
        Context app = RuntimeEnvironment.getApplication();
        ApiClient.getInstance(app).clearCookies();
        ApiClient.getOfficeInstance(app).clearCookies();
        online(app);
        forgetFileProviderFolders();
        return backend;
    }

    /** FileProvider keeps the folders of the first app that asked; each test has an app of its own. */
    static void forgetFileProviderFolders() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives Robolectric's active network the internet capability that the app checks for. */
    static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Signs in through login.php, as the sign-in screen does, and checks that it took. */
    static void signIn(String email, String password) {
        ApiClientTest.Reply r = new ApiClientTest.Reply();
        try {
            ApiClient.getInstance(RuntimeEnvironment.getApplication()).post("login.php",
                    new JSONObject().put("email", email).put("password", password), r);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        assertTrue(r.await().body.optBoolean("success"));
    }

    /** Waits until no request is on its way and every reply has reached the screen that asked. */
    static void quiet() {
        OkHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "BASE_CLIENT");
        until(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies arrive from other threads). */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
