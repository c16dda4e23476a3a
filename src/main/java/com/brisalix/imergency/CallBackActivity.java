/*
 * Reads the two ids from the intent, cancels the tray notification, and posts one request. Each
 * path ends in finish(): an invalid id or JSON failure finishes at once, and either callback
 * finishes after handing off or showing a toast.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CallBackActivity asks the server (call_back.php) to call back for the given
 * notification, hands the returned call to TaskCalls.showOutgoing, and finishes.
 * It only shows a transient message while the request is in flight.
 */
public class CallBackActivity extends Activity {
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_TRAY_ID = "trayId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A plain, transient screen while the request is in flight.
        TextView tv = new TextView(this);
        tv.setText("Calling back…");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setGravity(android.view.Gravity.CENTER);
        setContentView(tv);

        int notificationId = getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        int trayId = getIntent().getIntExtra(EXTRA_TRAY_ID, 0);

        // Clear the tapped tray notification right away.
        if (trayId != 0) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(trayId);
        }

        // A missing extra reads as 0, so any non-positive id closes the screen without a request,
        // after the tray notification has already been cleared.
        if (notificationId <= 0) { finish(); return; }

        JSONObject p = new JSONObject();
        try { p.put("notification_id", notificationId); } catch (JSONException e) { finish(); return; }

        ApiClient.getInstance(this).post("call_back.php", p, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int httpCode, JSONObject body) {
                // The reply may arrive after the screen was closed by other means; in that case
                // neither the hand-off nor the toast runs.
                if (isFinishing()) return;
                JSONObject call = body.optJSONObject("call");
                // Both the success flag and a "call" object are required. A success reply without
                // "call" shows the error text, or the generic message when "error" is absent or
                // empty.
                if (body.optBoolean("success", false) && call != null) {
                    TaskCalls.showOutgoing(CallBackActivity.this, call, "user");
                } else {
                    String err = body.optString("error", "");
                    Toast.makeText(CallBackActivity.this,
                            err.isEmpty() ? "Could not call back." : err, Toast.LENGTH_LONG).show();
                }
                finish();
            }

            @Override
            public void onError(String message) {
                if (isFinishing()) return;
                // A transport failure shows the client's message as given.
                Toast.makeText(CallBackActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
