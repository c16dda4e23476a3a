package com.brisalix.imergency;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shown by SplashActivity when there is no connection. Lists the hotlines and safety tips that
 * OfflineCache kept from the last successful fetch, with a dial button per number, a 911 button,
 * and a retry that restarts the normal start-up once the device is back online.
 */
public class OfflineActivity extends AppCompatActivity {

    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        tvStatus = findViewById(R.id.tv_offline_status);
        findViewById(R.id.btnOfflineCall911).setOnClickListener(v -> dial("911"));
        findViewById(R.id.btn_offline_retry).setOnClickListener(v -> retry());

        showSavedAt();
        showDrafts();
        showHotlines();
        showTips();
    }

    /** Back online: start over from the splash so it routes as on a normal start. */
    private void retry() {
        if (NetworkUtils.isOnline(this)) {
            Intent i = new Intent(this, SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else {
            tvStatus.setText("Still offline");
            Toast.makeText(this, "Still no connection. Check your data or Wi-Fi.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSavedAt() {
        TextView savedAt = findViewById(R.id.offSavedAt);
        long at = OfflineCache.savedAt(this);
        // 0 means neither list was ever saved.
        savedAt.setText(at > 0
                ? "Saved lists from " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(at))
                : "Saved lists: never");
    }

    private void showDrafts() {
        TextView note = findViewById(R.id.offDraftsNote);
        int n = ReportDraftStore.activeCount(this);
        if (n <= 0) {
            note.setVisibility(View.GONE);
            return;
        }
        note.setText(n == 1
                ? "You have 1 unfinished report draft. It will still be there when you're back online."
                : "You have " + n + " unfinished report drafts. They will still be there when you're back online.");
        note.setVisibility(View.VISIBLE);
    }

    private void showHotlines() {
        LinearLayout container = findViewById(R.id.container_offline_hotlines);
        JSONArray hotlines = HotlineSheet.parse(OfflineCache.getHotlines(this));
        for (int i = 0; i < hotlines.length(); i++) {
            JSONObject h = hotlines.optJSONObject(i);
            if (h == null) continue;
            JSONArray nums = h.optJSONArray("numbers");
            // A hotline without numbers has nothing to dial, so it gets no row (as in HotlineSheet).
            if (nums == null || nums.length() == 0) continue;

            LinearLayout block = new LinearLayout(this);
            block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(0, dp(12), 0, dp(4));
            block.addView(HotlineSheet.text(this, h.optString("officeName", ""), 15, R.font.poppins_semibold, R.color.ui_ink));
            String category = clean(h.optString("category", ""));
            if (!category.isEmpty()) block.addView(HotlineSheet.text(this, category, 12.5f, R.font.poppins, R.color.ui_slate));

            for (int j = 0; j < nums.length(); j++) {
                JSONObject num = nums.optJSONObject(j);
                if (num == null) continue;
                String phone = clean(num.optString("phoneNumber", "")).trim();
                if (phone.isEmpty()) continue;
                String ext = clean(num.optString("extensionLabel", ""));
                Button call = new Button(this);
                call.setAllCaps(false);
                // Example: "Call 117 · Local 2"; the extension is only a label, the dial uses the number.
                call.setText("Call " + phone + (ext.isEmpty() ? "" : " · " + ext));
                call.setOnClickListener(v -> dial(phone));
                block.addView(call, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            container.addView(block);
        }
        findViewById(R.id.tv_offline_hotlines_empty)
                .setVisibility(container.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showTips() {
        LinearLayout container = findViewById(R.id.container_offline_tips);
        JSONArray tips = HotlineSheet.parse(OfflineCache.getTips(this));
        for (int i = 0; i < tips.length(); i++) {
            JSONObject t = tips.optJSONObject(i);
            if (t == null) continue;
            String title = clean(t.optString("title", ""));
            String body = clean(t.optString("body", ""));
            if (title.isEmpty() && body.isEmpty()) continue;

            LinearLayout block = new LinearLayout(this);
            block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(0, dp(12), 0, dp(4));
            if (!title.isEmpty()) block.addView(HotlineSheet.text(this, title, 15, R.font.poppins_semibold, R.color.ui_ink));
            if (!body.isEmpty()) block.addView(HotlineSheet.text(this, body, 13, R.font.poppins, R.color.ui_slate));
            container.addView(block);
        }
        findViewById(R.id.tv_offline_tips_empty)
                .setVisibility(container.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Opens the phone app with the number filled in; nothing is dialled until the user presses call. */
    private void dial(String number) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No phone app found to call " + number, Toast.LENGTH_SHORT).show();
        }
    }

    /** optString gives the text "null" for a JSON null, which is treated as empty. */
    private static String clean(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
