/*
 * Builds the views for a family of screens in code rather than from XML, so every size, color and
 * font lives in one place. The instance keeps the Activity as the context for new views and
 * intents. Each builder returns a fresh view with its background, padding and text style already
 * applied, so callers only add it to a parent. The static helpers need no Activity: they resolve
 * photo URLs, read a recent location fix, and format server timestamps and distances for display.
 * FlowLayout is the wrapping container used for tag rows.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.brisalix.imergency.network.ApiConfig;
import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.List;

/**
 * View-builder helpers shared by the "office" styled screens: opaque
 * surfaces, rounded cards, chips, buttons and Poppins text, all sized in dp.
 */
/* package */ final class OfficeUi {

    /**
     * Every view, drawable, Glide request and intent here uses this Activity, so an instance must
     * not outlive it.
     */
    final Activity activity;

    OfficeUi(Activity activity) {
        this.activity = activity;
    }

    /** dp→px using the activity's display density. */
    int dp(float value) {
        // Rounds to the nearest pixel, so 1.5dp at density 2.0 gives 3px, while 0.3dp at density
        // 1.0 gives 0px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Loads a bundled font, or null when it fails to resolve. */
    Typeface font(int fontRes) {
        // Any failure to resolve the font returns null, so callers check the result and keep the
        // default typeface.
        try {
            return ResourcesCompat.getFont(activity, fontRes);
        } catch (Exception ignored) {
            return null;
        }
    }

    // ----- Palette -------------------------------------------------------

    static final int BG = 0xFFF3F5F9;          // page canvas
    static final int INK = 0xFF0E1A2E;         // header text
    static final int NAVY = 0xFF0B2A5B;        // primary action
    static final int BLUE = 0xFF0D6CEB;
    static final int BLUE_INK = 0xFF0B3F90;    // text on blue-soft
    static final int BLUE_SOFT = 0xFFEEF4FD;
    static final int GREEN = 0xFF16A34A;
    static final int GREEN_INK = 0xFF15803D;
    static final int GREEN_SOFT = 0xFFE9F8EF;
    static final int RED = 0xFFE5372B;         // danger / urgency
    static final int RED_INK = 0xFFB42318;     // text on red-soft
    static final int RED_SOFT = 0xFFFDECEC;    // danger wash
    static final int AMBER_INK = 0xFFB45309;   // pending
    static final int AMBER_SOFT = 0xFFFFF8EB;  // pending wash
    static final int AMBER_LINE = 0xFFF5D9A8;  // pending stroke
    static final int PURPLE_INK = 0xFF6B21A8;  // priority
    static final int PURPLE_SOFT = 0xFFFAF5FF; // priority wash
    static final int PURPLE_LINE = 0xFFE9D5FF;
    static final int LINE = 0xFFE7EDF5;
    static final int MUTED = 0xFF5A6A82;
    static final int FAINT = 0xFF8A97AA;

    // ----- Text --------------------------------------------------------

    /** Body text. */
    TextView body(String text) {
        return text(text, 13f, R.font.poppins, 0xFF3E4C63);
    }

    /** De-emphasised supporting copy. */
    TextView small(String text) {
        return text(text, 12f, R.font.poppins, MUTED);
    }

    /** Bold emphasis (names, totals). */
    TextView bold(String text, float sp) {
        return text(text, sp, R.font.poppins_bold, INK);
    }

    /** Semi-bold accent text (links, counts). */
    TextView semi(String text, float sp, int color) {
        return text(text, sp, R.font.poppins_semibold, color);
    }

    TextView text(String text, float sp, int fontRes, int color) {
        TextView tv = new TextView(activity);
        // Null becomes an empty string, so callers can pass optional fields without checking them
        // first.
        tv.setText(text == null ? "" : text);
        tv.setTextSize(sp);
        tv.setTextColor(color);

        Typeface tf = font(fontRes);
        if (tf != null) tv.setTypeface(tf);

        // Dropping the font's built-in top and bottom padding makes the text hug its bounds; the
        // extra 3dp of line spacing restores room between wrapped lines.
        tv.setIncludeFontPadding(false);
        tv.setLineSpacing(dp(3), 1f); // descender clearance
        return tv;
    }

    // ----- Surfaces ----------------------------------------------------

    GradientDrawable rounded(int color, float radiusDp, int strokeDp, int strokeColor) {
        // Delegates to Ui12.rounded with this activity as the context. Radius and stroke are given
        // in dp, and a stroke width of 0 means no border.
        return Ui12.rounded(activity, color, radiusDp, strokeDp, strokeColor);
    }

    // ----- Layout primitives --------------------------------------------

    LinearLayout row() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Vertical centering lines up icons, text and chips of different heights along one axis.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout.LayoutParams full(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full width and wrapped height, with only a top margin to space it from the sibling
        // above.
        lp.topMargin = dp(topDp);
        return lp;
    }

    LinearLayout.LayoutParams wrap(int startDp, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A start margin rather than a left margin, so the gap moves to the right side in
        // right-to-left layouts.
        lp.setMarginStart(dp(startDp));
        lp.topMargin = dp(topDp);
        return lp;
    }

    LinearLayout.LayoutParams weight(int startDp) {
        // Zero width with weight 1 makes siblings built this way split the row's leftover width
        // equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(dp(startDp));
        return lp;
    }

    /**
     * Card = white rounded panel with a light elevation. {@code padDp} is the
     * inset on every side. The card grows vertically to fit its content.
     */
    LinearLayout card(int padDp) {
        LinearLayout c = column();
        // 20dp radius, a single quiet elevation shadow, no stroke.
        c.setBackground(rounded(0xFFFFFFFF, 20f, 0, 0));
        // dp(1) is applied as the elevation in pixels, so the shadow scales with screen density.
        c.setElevation(dp(1));
        c.setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp));
        return c;
    }

    /** Small-cap field label / section eyebrow. */
    TextView cap(String text) {
        // Locale.ROOT keeps upper-casing independent of the device language, so letters such as
        // 'i' map the same on every device.
        TextView tv = text(text.toUpperCase(java.util.Locale.ROOT), 11.5f,
                R.font.poppins_bold, 0xFF5A6A82);
        tv.setLetterSpacing(0.04f);
        return tv;
    }

    /** Hairline divider between rows. */
    View line() {
        View v = new View(activity);
        v.setBackgroundColor(0xFFEEF2F7);
        // Math.max keeps the divider at least 1px tall on low-density screens where dp(1) would
        // round to 0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Decorative glyph at {@code sizeDp}, tinted when {@code tintColor} is
     * non-zero and hidden from accessibility services.
     */
    ImageView icon(int drawableRes, int sizeDp, int tintColor) {
        ImageView iv = new ImageView(activity);
        iv.setImageResource(drawableRes);
        // A color of 0 is treated as no tint, so the drawable keeps its own colors; fully
        // transparent black cannot be used as a tint.
        if (tintColor != 0) {
            iv.setImageTintList(android.content.res.ColorStateList.valueOf(tintColor));
        }
        // Screen readers skip these icons, so any meaning they carry must also appear in nearby
        // text.
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The size is set as LinearLayout params, so the icon fits a LinearLayout parent; callers
        // that add it with their own params replace this size.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return iv;
    }

    /**
     * A soft, opaque pill/chip. Wraps content, pads itself, and forces a
     * single line.
     */
    TextView chip(String text, int fill, int ink, int strokeColor) {
        TextView tv = text(text, 11f, R.font.poppins_bold, ink);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(1);
        tv.setPadding(dp(9), dp(4), dp(9), dp(4));
        // The stroke is 1dp only when a stroke color is given. With strokeColor 0 the chip is a
        // plain fill.
        tv.setBackground(rounded(fill, 11f, strokeColor == 0 ? 0 : 1, strokeColor));
        return tv;
    }

    /** "Urgent" marker — solid red with white text. */
    TextView urgent() {
        return chip("Urgent", RED, 0xFFFFFFFF, 0);
    }

    /** Priority marker — purple wash with a purple stroke. */
    TextView priority(String label) {
        return chip(label, PURPLE_SOFT, PURPLE_INK, PURPLE_LINE);
    }

    /** "★ Lead" marker — solid blue. */
    TextView lead() {
        return chip("★ Lead", BLUE_INK, 0xFFFFFFFF, 0);
    }

    /**
     * Status pill colored by meaning (New/Submitted/Seen pending, InProgress
     * active, Resolved done, Rejected declined).
     */
    TextView status(String label, String status) {
        int fill = BLUE_SOFT;
        int ink = BLUE_INK;
        // A null status is mapped to an empty string so the switch does not throw. It then falls
        // through to the default blue.
        switch (status == null ? "" : status) {
            case "Submitted":
            case "UnderReview":
            case "None":
            case "Seen":
            case "New":
            case "FlaggedFraudulent":
                fill = 0xFFFFF4E5;
                ink = 0xFFB45309;
                break;
            case "InProgress":
            case "Responding":
                fill = 0xFFE8F0FF;
                ink = 0xFF0D6CEB;
                break;
            case "Resolved":
            case "Done":
                fill = GREEN_SOFT;
                ink = GREEN_INK;
                break;
            case "Rejected":
            case "Declined":
                fill = RED_SOFT;
                ink = RED_INK;
                break;
            // Any status not listed, including an empty one, keeps the soft-blue default that was
            // set before the switch.
            default:
                break;
        }
        return chip(label, fill, ink, 0);
    }

    /**
     * A flow-wrap layout for small tags: children are placed onto rows that
     * wrap by available width, and the layout grows vertically.
     */
    FlowLayout tags() {
        // Both gaps are converted from 5dp to pixels here, because FlowLayout works only in
        // pixels.
        return new FlowLayout(activity, dp(5), dp(5));
    }

    /**
     * A pressable pill button. {@code kind} selects the treatment:
     *  - "navy"  : solid navy
     *  - "green" : solid green
     *  - "red"   : solid red
     *  - "out"   : white with a hairline
     *  - "redout": white with red hairline+ink
     *  - "soft"  : blue wash
     *  - anything else: solid blue
     */
    TextView button(String label, String kind, int heightDp, View.OnClickListener click) {
        TextView tv = text(label, 14f, R.font.poppins_bold, 0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(1);
        tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tv.setPadding(dp(14), 0, dp(14), 0);
        // Half the height gives fully rounded ends. Integer division means 44 gives 22 and 45 also
        // gives 22.
        int r = heightDp / 2; // full pill radius
        switch (kind) {
            case "navy":
                tv.setBackground(rounded(NAVY, r, 0, 0));
                break;
            case "green":
                tv.setBackground(rounded(GREEN, r, 0, 0));
                break;
            case "red":
                tv.setBackground(rounded(RED, r, 0, 0));
                break;
            case "out":
                tv.setBackground(rounded(0xFFFFFFFF, r, 1, 0xFFDCE4EF));
                tv.setTextColor(0xFF26354B);
                break;
            case "redout":
                tv.setBackground(rounded(0xFFFFFFFF, r, 1, 0xFFF5B5AE));
                tv.setTextColor(RED_INK);
                break;
            case "soft":
                tv.setBackground(rounded(BLUE_SOFT, r, 0, 0));
                tv.setTextColor(BLUE_INK);
                break;
            default:
                tv.setBackground(rounded(BLUE, r, 0, 0));
                break;
        }
        // A minimum rather than a fixed height, so the pill can still grow if large system font
        // scaling makes the text taller.
        tv.setMinHeight(dp(heightDp));
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnClickListener(click);
        // The press treatment is applied last, after the background and click listener are in
        // place.
        Ui12.pressable(tv);
        return tv;
    }

    /**
     * A horizontal group of equal-weight buttons, 10dp apart.
     */
    LinearLayout buttons(View... btns) {
        LinearLayout r = row();
        for (int i = 0; i < btns.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Only buttons after the first get a start margin, so the 10dp gaps sit between
            // buttons and not at the row's edge.
            if (i > 0) lp.setMarginStart(dp(10));
            r.addView(btns[i], lp);
        }
        return r;
    }

    /** A "label ............ value" info row. */
    LinearLayout kv(String label, String value) {
        LinearLayout r = row();
        r.setPadding(0, dp(9), 0, dp(9));
        TextView k = text(label, 13f, R.font.poppins, 0xFF5A6A82);
        // Label and value each get weight 1, so each takes half the row; a long value wraps inside
        // its half and does not push the label aside.
        r.addView(k, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView v = text(value, 13f, R.font.poppins_bold, 0xFF0E1A2E);
        v.setGravity(Gravity.END);
        // The value is aligned to the end of its half, which places it against the row's far edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(dp(10));
        r.addView(v, lp);
        return r;
    }

    /** Rounded, opaque input box. */
    EditText input(String hint, boolean multiline) {
        EditText et = new EditText(activity);
        et.setHint(hint);
        et.setTextSize(14);
        et.setTextColor(INK);
        et.setHintTextColor(0xFF8A97AA);
        Typeface tf = font(R.font.poppins);
        if (tf != null) et.setTypeface(tf);
        et.setBackground(rounded(0xFFF8FAFD, 14f, 1, 0xFFDCE4EF));
        et.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Both modes capitalize sentences. Multiline adds the multi-line flag, shows at least two
        // lines and anchors the text to the top-start corner, where a single-line box centers it.
        if (multiline) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            et.setMinLines(2);
            et.setGravity(Gravity.TOP | Gravity.START);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            et.setSingleLine(true);
        }
        return et;
    }

    /** Selectable option row (radio-style choice chips). */
    TextView option(String label, boolean selected) {
        TextView tv = text(label, 13.5f, R.font.poppins_semibold, INK);
        tv.setPadding(dp(14), dp(13), dp(14), dp(13));
        // Styling is kept in styleOption so a caller can restyle an existing option when the
        // selection changes, without rebuilding it.
        styleOption(tv, selected);
        tv.setClickable(true);
        tv.setFocusable(true);
        return tv;
    }

    void styleOption(TextView tv, boolean selected) {
        // A selected option gets a blue wash and a 2dp blue stroke, while an unselected one is
        // white with a 1dp grey stroke. The background is replaced on every call.
        tv.setBackground(rounded(selected ? 0xFFF2F7FF : 0xFFFFFFFF, 14f,
                selected ? 2 : 1, selected ? 0xFF0D6CEB : 0xFFE4E9F1));
        // Sets the view's selected state as well as its look, so selected-state drawables and
        // accessibility see the same choice.
        tv.setSelected(selected);
    }

    void toast(String msg) {
        // Null or empty messages are dropped, so callers can pass an optional error text without
        // checking it.
        if (msg != null && !msg.isEmpty()) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load a relative or absolute photo URL into an ImageView, cropped to
     * fill its box. Falls back to the placeholder for a blank or unloadable
     * URL.
     */
    void photo(ImageView view, String relative) {
        // The literal text "null" counts as blank here, the same as null or an empty string.
        if (relative == null || relative.isEmpty() || "null".equals(relative)) {
            view.setImageResource(R.drawable.ui_photo_placeholder);
            return;
        }
        try {
            String url = absolute(relative);
            // Glide shows the placeholder while the image loads, and centerCrop fills the box,
            // trimming whatever overflows.
            Glide.with(activity)
                    .load(url)
                    .centerCrop()
                    .placeholder(R.drawable.ui_photo_placeholder)
                    .into(view);
        } catch (Exception ignored) {
            view.setImageResource(R.drawable.ui_photo_placeholder);
        }
    }

    /** Resolve a server-relative asset path against the API's web root. */
    static String absolute(String relative) {
        if (relative == null || relative.isEmpty()) return null;
        // Absolute http or https URLs pass through unchanged.
        if (relative.startsWith("http://") || relative.startsWith("https://")) return relative;
        Uri base = Uri.parse(ApiConfig.BASE_URL);
        // Only the scheme and authority of the base are kept, so its path is not part of the
        // result.
        String origin = base.getScheme() + "://" + base.getAuthority();
        // A missing leading slash is added, so "uploads/a.jpg" and "/uploads/a.jpg" give the same
        // URL.
        return origin + (relative.startsWith("/") ? "" : "/") + relative;
    }

    /**
     * Open Google Maps turn-by-turn navigation to a point via the
     * google.navigation: scheme, else a web directions URL.
     */
    void navigate(double lat, double lng) {
        try {
            // If no installed app handles the google.navigation scheme, startActivity throws and
            // the catch opens the web directions URL.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + lat + "," + lng));
            activity.startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lng));
            activity.startActivity(i);
        }
    }

    /**
     * Open the dialer with the number pre-filled. Hands off to the system
     * dialer (no CALL_PHONE permission needed). Non-digit characters except
     * '+' are stripped.
     */
    void dial(String number) {
        if (number == null || number.isEmpty()) {
            toast("No phone number on record.");
            return;
        }
        // Everything but digits and '+' is removed, so "+12 (34) 56-78" becomes "+12345678".
        String cleaned = number.replaceAll("[^0-9+]", "");
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cleaned));
        activity.startActivity(i);
    }

    /** Join a JSON array into a single line with the given separator. */
    static String join(org.json.JSONArray arr, String sep) {
        if (arr == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < arr.length(); j++) {
            // The separator goes only between items, so an empty array gives "" and one item gives
            // that item alone.
            if (sb.length() > 0) sb.append(sep);
            sb.append(arr.optString(j));
        }
        return sb.toString();
    }

    /**
     * The device's most recent location fix, or null when location is not
     * granted, no fix exists, or the newest fix is stale. Never prompts for
     * permission.
     */
    static Location lastFix(Context c) {
        // Either fine or coarse permission is enough; null is returned only when both are missing.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            // Only enabled providers are read, and the fix with the newest timestamp wins
            // regardless of its accuracy.
            List<String> providers = lm.getProviders(true);
            for (String p : providers) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            // Reject a fix older than 10 minutes.
            return (best != null && System.currentTimeMillis() - best.getTime() < 600000L) ? best : null;
        } catch (SecurityException e) {
            // Permission can be revoked between the check and the read; that case also returns
            // null.
            return null;
        }
    }

    /**
     * Human-readable straight-line distance from a fix to a point — "120 m"
     * under a kilometre, else "4.2 km". Returns null when there is no fix or
     * both target coordinates are zero.
     */
    static String distance(Location from, double toLat, double toLng) {
        // A target of exactly (0, 0) is treated as having no coordinates.
        if (from == null || (toLat == 0.0 && toLng == 0.0)) return null;
        float[] res = new float[1];
        // distanceBetween writes the straight-line distance in meters into res[0].
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), toLat, toLng, res);
        float m = res[0];
        // For example, 3 m gives "10 m" because of the floor, and 994 m gives "990 m".
        if (m < 1000f) {
            // Rounded to the nearest 10 m, at least 10 m.
            int nearest = Math.max(10, Math.round(m / 10f) * 10);
            return nearest + " m";
        }
        // Locale.US fixes the decimal point, so 4213 m always prints as "4.2 km".
        return String.format(java.util.Locale.US, "%.1f km", m / 1000f);
    }

    /**
     * Compact relative timestamp, e.g. "just now" / "12 min ago" / "3 h ago",
     * else the date. Accepts the server's MySQL DATETIME string.
     */
    static String ago(String sqlDatetime) {
        Date d = parse(sqlDatetime);
        if (d == null) return "";
        // The date is parsed in the device's default time zone. A future timestamp gives a
        // negative value and falls into "just now".
        long sec = (System.currentTimeMillis() - d.getTime()) / 1000L;
        // For example, 150 s gives "2 min ago" and 7300 s gives "2 h ago"; 86400 s or more shows
        // the month and day.
        if (sec < 60) return "just now";
        if (sec < 3600) return (sec / 60) + " min ago";
        if (sec < 86400) return (sec / 3600) + " h ago";
        return new java.text.SimpleDateFormat("MMM d", java.util.Locale.US).format(d);
    }

    /** "6:02 PM" or "Jul 9, 6:02 PM" for an in-feed timestamp. */
    static String time(String sqlDatetime) {
        Date d = parse(sqlDatetime);
        // Text that cannot be parsed is shown as it came in, except null or the literal "null",
        // which become an empty string.
        if (d == null) return sqlDatetime == null || "null".equals(sqlDatetime) ? "" : sqlDatetime;
        // Both dates are formatted as year, month and day in the default time zone, so "today"
        // means the same calendar day, not the last 24 hours.
        boolean today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(d)
                .equals(new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new Date()));
        return new java.text.SimpleDateFormat(today ? "h:mm a" : "MMM d, h:mm a", java.util.Locale.US).format(d);
    }

    static Date parse(String sqlDatetime) {
        // Strings shorter than 16 characters and the literal "null" are rejected before parsing.
        // Any text that does not parse also returns null.
        if (sqlDatetime == null || sqlDatetime.length() < 16 || "null".equals(sqlDatetime)) return null;
        try {
            // A new formatter is built on each call because SimpleDateFormat keeps internal state
            // while parsing.
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .parse(sqlDatetime);
        } catch (Exception e) {
            return null;
        }
    }

    /** Full-screen page root with the canvas background. */
    FrameLayout page() {
        FrameLayout f = new FrameLayout(activity);
        // The canvas color is set on the root so each page starts from the same background.
        f.setBackgroundColor(BG);
        return f;
    }

    /**
     * A container that places its children left-to-right and flows them
     * onto new rows by available width. Each child is measured AT_MOST the
     * available width so oversized children clamp to the row.
     */
    static final class FlowLayout extends ViewGroup {
        /**
         * Horizontal gap between neighbors on a row, in pixels.
         */
        private final int hGap;
        /**
         * Vertical gap between rows, in pixels.
         */
        private final int vGap;

        FlowLayout(Context c, int hGap, int vGap) {
            super(c);
            this.hGap = hGap;
            this.vGap = vGap;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The width left for children once padding is removed; it can be negative, so the
            // child spec below clamps it to 0.
            int max = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, rowH = 0, usedW = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View ch = getChildAt(i);
                // GONE children take no space, while INVISIBLE ones still reserve their slot.
                if (ch.getVisibility() == GONE) continue;
                // AT_MOST (not UNSPECIFIED) so a huge tag can't blow past max.
                measureChild(ch, MeasureSpec.makeMeasureSpec(Math.max(0, max), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // The x > 0 check means the first child on a row never wraps, so a child as wide
                // as the row sits alone on its own row.
                int cw = ch.getMeasuredWidth(), chh = ch.getMeasuredHeight();
                if (x > 0 && x + cw > max) { x = 0; y += rowH + vGap; rowH = 0; }
                x += cw + hGap;
                // For example, with a width of 100, a gap of 5 and three children 40 wide, the
                // first two fit (x reaches 90) and the third wraps, because 90 + 40 > 100. usedW
                // ends at 85.
                usedW = Math.max(usedW, x - hGap);
                rowH = Math.max(rowH, chh);
            }
            // The last row's height is added after the loop because it was never closed by a wrap.
            // With no visible children the height is just the padding.
            int totalH = y + rowH + getPaddingTop() + getPaddingBottom();
            // Under an exact width spec the layout takes the full width; otherwise it shrinks to
            // its widest row plus padding.
            int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(widthSpec) : usedW + getPaddingLeft() + getPaddingRight();
            setMeasuredDimension(width, totalH);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Uses the final width. When the width shrank to the widest row, any child that
            // wrapped during measuring still overflows here, so the rows break at the same points.
            int max = (r - l) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getVisibility() == GONE) continue;
                int cw = ch.getMeasuredWidth(), chh = ch.getMeasuredHeight();
                // This must match the wrapping rule in onMeasure exactly, or children would be
                // placed outside the height that was measured.
                if (x > 0 && x + cw > max) { x = 0; y += rowH + vGap; rowH = 0; }
                ch.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + cw, getPaddingTop() + y + chh);
                x += cw + hGap;
                rowH = Math.max(rowH, chh);
            }
        }
    }
}
