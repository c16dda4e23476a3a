package com.brisalix.imergency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONObject;

/**
 * Covers the app while the backend reports maintenance (maintenance.php "on"). Shows the server's
 * title and message, checks again on request, and returns to SplashActivity once it is over.
 */
public class MaintenanceActivity extends AppCompatActivity {

    /** Maintenance as last reported in this process; null while the app may be used. */
    private static volatile JSONObject sState;

    private TextView tvTitle, tvMessage;
    private Button btnCheck;

    public static void show(Context context, JSONObject body) {
        sState = body;
        Intent it = new Intent(context, MaintenanceActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(it);
    }

    /** Maintenance is over: the app may be used again. */
    public static void end() {
        sState = null;
    }

    public static boolean blocks() {
        return sState != null;
    }

    /** Screens that must never be covered: this one, the start and crash screens, the lock and the calls. */
    public static boolean allowedDuring(Activity activity) {
        return activity instanceof MaintenanceActivity
                || activity instanceof SplashActivity
                || activity instanceof CrashActivity
                || activity instanceof AppLockActivity
                || activity instanceof ForgotAppLockActivity
                || activity instanceof IncomingCallActivity
                || activity instanceof CallActivity;
    }

    public static void open(Activity activity) {
        Intent it = new Intent(activity, MaintenanceActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvTitle = new TextView(this);
        tvMessage = new TextView(this);
        btnCheck = new Button(this);
        btnCheck.setText("Check again");
        btnCheck.setOnClickListener(v -> checkAgain());
        setContentView(CrashActivity.screen(this, tvTitle, tvMessage, btnCheck));
        bind();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bind();
    }

    private void bind() {
        JSONObject state = sState;
        tvTitle.setText(state != null ? state.optString("title", "Under maintenance") : "Under maintenance");
        tvMessage.setText(state != null
                ? state.optString("message", "iMERGEncy is being updated. Please try again later.")
                : "");
    }

    private void checkAgain() {
        btnCheck.setEnabled(false);
        ApiClient.getInstance(this).get("maintenance.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                if (isFinishing() || isDestroyed()) return;
                btnCheck.setEnabled(true);
                if (body.optBoolean("on", false)) {
                    sState = body;
                    bind();
                    return;
                }
                sState = null;
                Intent splash = new Intent(MaintenanceActivity.this, SplashActivity.class);
                splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splash);
                finish();
            }

            @Override
            public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                btnCheck.setEnabled(true);
                tvMessage.setText(message);
            }
        });
    }
}
