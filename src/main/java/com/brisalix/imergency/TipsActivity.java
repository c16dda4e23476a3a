package com.brisalix.imergency;

import android.content.Context;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Tips tab. Its loaded list is kept for the tab and saved for the offline screen. */
public class TipsActivity extends BaseActivity {

    private static JSONArray sCachedTips;
    private static boolean sTipsLoading;

    public static void preload(Context context) {
        preload(context, null);
    }

    /**
     * Starts loading tips.php unless they are loaded or loading. {@code onDone} runs exactly once:
     * when the fetch settles (success or failure), or at once when nothing is fetched.
     */
    public static void preload(Context context, final Runnable onDone) {
        if (sCachedTips != null || sTipsLoading) {
            if (onDone != null) onDone.run();
            return;
        }
        sTipsLoading = true;
        final Context app = context.getApplicationContext();
        ApiClient.getInstance(app).get("tips.php", new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                sTipsLoading = false;
                if (body.optBoolean("success", false)) {
                    sCachedTips = body.optJSONArray("tips");
                    if (sCachedTips != null) OfflineCache.saveTips(app, sCachedTips.toString());
                }
                if (onDone != null) onDone.run();
            }
            @Override public void onError(String message) {
                sTipsLoading = false;
                if (onDone != null) onDone.run();
            }
        });
    }
}
