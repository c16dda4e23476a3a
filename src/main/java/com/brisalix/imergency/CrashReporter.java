package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Captures uncaught exceptions: the stack trace with app and device details is written to a file,
 * CrashActivity opens, and the handler that was installed before still runs. On the next start the
 * leftover file is sent to the backend and deleted once it has been received.
 */
public final class CrashReporter {

    private static final String FILE_NAME = "pending_crash.txt";

    private CrashReporter() {}

    public static void install(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                write(context, thread, error);
                Intent crash = new Intent(context, CrashActivity.class);
                crash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(crash);
            } catch (Throwable ignored) {
                // Reporting must never hide the original crash.
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void sendPendingInBackground(Context context) {
        final Context app = context.getApplicationContext();
        final File file = file(app);
        if (!file.exists()) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("report", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                ApiClient.getInstance(app).post("crash_report.php", body, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(int httpCode, JSONObject reply) {
                        if (reply.optBoolean("success", false)) file.delete();
                    }

                    @Override
                    public void onError(String message) {
                        // Kept on disk and tried again on the next start.
                    }
                });
            } catch (Exception ignored) {
                // Unreadable file: tried again on the next start.
            }
        }, "crash-report").start();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static void write(Context context, Thread thread, Throwable error) throws Exception {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Exception ignored) {
            // The version line stays "?".
        }
        String text = "App: " + context.getPackageName() + " " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nTime: " + System.currentTimeMillis()
                + "\nThread: " + thread.getName()
                + "\n\n" + trace;
        try (FileOutputStream out = new FileOutputStream(file(context))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
