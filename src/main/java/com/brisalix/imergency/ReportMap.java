/*
 * Wraps a WebView that shows a bundled map page and drives it through JavaScript calls. The
 * constructor restricts the WebView settings, cancels every navigation, registers an optional
 * bridge object under the name "Android" and starts loading the page. Scripts requested before the
 * page finishes loading wait in pendingJs and are run from onPageFinished. The static config
 * method builds the JSON object that show passes to the page's init function.
 */
package com.brisalix.imergency;

import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reporter-side pin map backed by the bundled map/pin_map.html page.
 * The page is driven through {@link #show} with a config built by
 * {@link #config}.
 */
public final class ReportMap {

    private static final String PAGE = "file:///android_asset/map/pin_map.html";

    private final WebView web;
    /**
     * Set once in onPageFinished and never cleared; show and reset use it to choose between
     * running a script now and waiting.
     */
    private boolean loaded = false;
    /**
     * Holds a single script, so a second show before the page loads replaces the first and the
     * page is initialised with the newest config; reset before load is not queued at all.
     */
    private String pendingJs;

    public ReportMap(WebView web, Object jsBridge) {
        this.web = web;
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Never load insecure content into the page.
        s.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation request, including link clicks inside
                // the page, so the WebView stays on the bundled page.
                return true; // never navigate away from the bundled page
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
                if (pendingJs != null) {
                    String js = pendingJs;
                    pendingJs = null;
                    run(js);
                }
            }
        });
        if (jsBridge != null) web.addJavascriptInterface(jsBridge, "Android");
        web.loadUrl(PAGE);
    }

    /** Renders one config; queued until the page has finished loading. */
    public void show(JSONObject cfg) {
        // A JSONObject's string form is also a valid JavaScript object literal, so it can be
        // pasted straight into the call.
        String js = "IM.init(" + cfg.toString() + ");";
        if (loaded) run(js); else pendingJs = js;
    }

    public void reset() {
        if (loaded) run("IM.reset();");
    }

    public void destroy() {
        web.removeJavascriptInterface("Android");
        web.stopLoading();
        web.destroy();
    }

    private void run(String js) {
        web.evaluateJavascript(js, null);
    }

    /** Builds the page config; at most 10 landmarks are passed on. */
    public static JSONObject config(String mode, double detLat, double detLng, Float accuracy,
                                    Double pinLat, Double pinLng, int limitMeters, JSONArray landmarks) {
        JSONObject c = new JSONObject();
        try {
            c.put("mode", mode);
            JSONObject det = new JSONObject();
            det.put("lat", detLat);
            det.put("lng", detLng);
            c.put("det", det);
            // JSONObject.NULL keeps the "acc" key present with a null value, where putting a plain
            // null would leave the key out.
            c.put("acc", accuracy != null ? Double.valueOf(accuracy.floatValue()) : JSONObject.NULL);
            if (pinLat != null && pinLng != null) {
                JSONObject pin = new JSONObject();
                pin.put("lat", pinLat);
                pin.put("lng", pinLng);
                c.put("pin", pin);
            }
            c.put("limit", limitMeters);
            JSONArray lms = new JSONArray();
            if (landmarks != null) {
                // The cap of ten counts source entries, not accepted ones: with 12 landmarks of
                // which the first 3 lack coordinates, only 7 reach the page.
                for (int i = 0; i < landmarks.length() && i < 10; i++) {
                    JSONObject l = landmarks.optJSONObject(i);
                    if (l == null) continue;
                    // optDouble yields NaN when the key is missing or not numeric, and the next
                    // check skips such entries.
                    double lat = l.optDouble("latitude");
                    double lng = l.optDouble("longitude");
                    if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                    JSONObject m = new JSONObject();
                    m.put("lat", lat);
                    m.put("lng", lng);
                    m.put("name", l.optString("name", ""));
                    lms.put(m);
                }
            }
            c.put("landmarks", lms);
        } catch (JSONException ignored) {}
        return c;
    }
}
