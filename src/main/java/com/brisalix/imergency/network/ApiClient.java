package com.brisalix.imergency.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the app's backend requests with OkHttp and hands every reply back on the main thread.
 *
 * There are two process-wide clients: the resident one (getInstance) and the office one
 * (getOfficeInstance). Each keeps its session in its own PersistentCookieJar, so signing out of
 * one never touches the other.
 */
public class ApiClient {

    /** Receives the outcome of one request; both methods run on the main thread. */
    public interface JsonCallback {
        /** Called for any HTTP status whose body is a JSON object; body is never null. */
        void onSuccess(int httpCode, JSONObject body);

        /** Called when no JSON object came back; message can be shown to the user as-is. */
        void onError(String message);
    }

    private static final String OFFICE_COOKIE_PREFS = "office_cookie_prefs";
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** Every file the app uploads is a JPEG. */
    private static final MediaType JPEG = MediaType.get("image/jpeg");

    /**
     * Both instances derive from this client, so they share one connection pool and dispatcher
     * while each gets its own cookie jar.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    private static ApiClient instance;
    private static ApiClient officeInstance;

    private final PersistentCookieJar cookieJar;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient(PersistentCookieJar cookieJar) {
        this.cookieJar = cookieJar;
        this.client = BASE_CLIENT.newBuilder().cookieJar(cookieJar).build();
    }

    /** The resident client. Only the application context is kept, whatever context is passed. */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(new PersistentCookieJar(context.getApplicationContext()));
        }
        return instance;
    }

    /** The office client, with a cookie jar stored apart from the resident one. */
    public static synchronized ApiClient getOfficeInstance(Context context) {
        if (officeInstance == null) {
            officeInstance = new ApiClient(
                    new PersistentCookieJar(context.getApplicationContext(), OFFICE_COOKIE_PREFS));
        }
        return officeInstance;
    }

    /** Forgets this client's session cookies, in memory and on disk. */
    public void clearCookies() {
        cookieJar.clear();
    }

    // ── GET ──────────────────────────────────────────────────────────────

    /** GET ApiConfig.BASE_URL + relPath; relPath may carry a query string. */
    public void get(String relPath, JsonCallback callback) {
        getAbsolute(ApiConfig.BASE_URL + relPath, callback);
    }

    public void getAbsolute(String url, JsonCallback callback) {
        send(client, url, null, callback);
    }

    /** GET for slow endpoints: waits up to timeoutSeconds for the server instead of the default. */
    public void getLong(String relPath, int timeoutSeconds, JsonCallback callback) {
        send(withTimeout(timeoutSeconds), ApiConfig.BASE_URL + relPath, null, callback);
    }

    // ── JSON POST ────────────────────────────────────────────────────────

    public void post(String relPath, JSONObject body, JsonCallback callback) {
        postAbsolute(ApiConfig.BASE_URL + relPath, body, callback);
    }

    /** POSTs body as application/json; a null body is sent as an empty object. */
    public void postAbsolute(String url, JSONObject body, JsonCallback callback) {
        String json = body != null ? body.toString() : "{}";
        send(client, url, RequestBody.create(json, JSON), callback);
    }

    // ── Multipart POST ───────────────────────────────────────────────────

    public void postMultipart(String relPath, Map<String, String> fields,
                              Map<String, File> files, JsonCallback callback) {
        postMultipartAbsolute(ApiConfig.BASE_URL + relPath, fields, files, callback);
    }

    public void postMultipart(String relPath, Map<String, String> fields,
                              String fileField, File file, JsonCallback callback) {
        postMultipartAbsolute(ApiConfig.BASE_URL + relPath, fields, fileField, file, callback);
    }

    public void postMultipartAbsolute(String url, Map<String, String> fields,
                                      String fileField, File file, JsonCallback callback) {
        send(client, url, multipart(fields, fileField, file), callback);
    }

    /** As above, but waits up to timeoutSeconds for slow uploads and replies. */
    public void postMultipartAbsolute(String url, Map<String, String> fields,
                                      String fileField, File file, JsonCallback callback,
                                      int timeoutSeconds) {
        send(withTimeout(timeoutSeconds), url, multipart(fields, fileField, file), callback);
    }

    /** Each entry of files becomes a file part named by its key; files may be null. */
    public void postMultipartAbsolute(String url, Map<String, String> fields,
                                      Map<String, File> files, JsonCallback callback) {
        send(client, url, multipart(fields, files), callback);
    }

    private static RequestBody multipart(Map<String, String> fields, String fileField, File file) {
        return multipart(fields, Collections.singletonMap(fileField, file));
    }

    /**
     * OkHttp refuses to build a multipart body without parts, so a form whose fields and files
     * were all skipped is sent as an empty form instead.
     */
    private static RequestBody multipart(Map<String, String> fields, Map<String, File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int parts = addFields(builder, fields);
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                if (addFile(builder, entry.getKey(), entry.getValue())) parts++;
            }
        }
        return parts > 0 ? builder.build() : new FormBody.Builder().build();
    }

    /** Adds one text part per field, skipping null names and values; returns how many it added. */
    private static int addFields(MultipartBody.Builder builder, Map<String, String> fields) {
        int added = 0;
        if (fields == null) return added;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            builder.addFormDataPart(entry.getKey(), entry.getValue());
            added++;
        }
        return added;
    }

    /** Adds a JPEG file part named after the file; a null name or file is skipped. */
    private static boolean addFile(MultipartBody.Builder builder, String name, File file) {
        if (name == null || file == null) return false;
        builder.addFormDataPart(name, file.getName(), RequestBody.create(file, JPEG));
        return true;
    }

    // ── Sending and replies ──────────────────────────────────────────────

    /** A per-call client sharing this instance's cookies and connections, with longer waits. */
    private OkHttpClient withTimeout(int seconds) {
        return client.newBuilder()
                .readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS)
                .build();
    }

    /** Sends a GET when body is null, otherwise a POST; the reply arrives on the main thread. */
    private void send(OkHttpClient http, String url, RequestBody body, JsonCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (body != null) builder.post(body);
        Request request = builder.build();

        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, describe(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String text;
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    deliverError(callback, describe(e));
                    return;
                }

                JSONObject json = parseObject(text);
                if (json != null) {
                    // Any status is passed on with its JSON: callers branch on 401, 404, 409, 429.
                    deliverSuccess(callback, code, json);
                } else if (code >= 400) {
                    // Callers look for "HTTP <code>" in this message (e.g. 413 for a large photo).
                    String reason = response.message();
                    deliverError(callback, "The server answered HTTP " + code
                            + (reason == null || reason.isEmpty() ? "" : " (" + reason + ")") + ".");
                } else if (text.trim().isEmpty()) {
                    deliverError(callback, "The server sent an empty reply (HTTP " + code + ").");
                } else {
                    deliverError(callback,
                            "The server sent a reply the app couldn't read (HTTP " + code + ").");
                }
            }
        });
    }

    /** Returns the text as a JSON object, or null when it is empty, not JSON, or not an object. */
    private static JSONObject parseObject(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        if (!trimmed.startsWith("{")) return null;
        try {
            return new JSONObject(trimmed);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Turns a transport failure into a sentence a person can act on. */
    private static String describe(IOException e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return "Couldn't reach the server. Check your internet connection and try again.";
        }
        // SocketTimeoutException is an InterruptedIOException too.
        if (e instanceof InterruptedIOException) {
            return "The server took too long to answer. Please try again.";
        }
        if (e instanceof FileNotFoundException) {
            return "A file to upload could not be read.";
        }
        return "The connection to the server failed. Check your internet connection and try again.";
    }

    private void deliverSuccess(JsonCallback callback, int code, JSONObject body) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onSuccess(code, body));
    }

    private void deliverError(JsonCallback callback, String message) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onError(message));
    }
}
