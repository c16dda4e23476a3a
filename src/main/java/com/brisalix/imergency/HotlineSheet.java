/*
 * Builds and shows a bottom sheet that lists agency hotlines, each with a Call button that hands a
 * number to the phone dialer. The hotline list comes from OfflineCache when it holds a non-empty
 * JSON array, and otherwise from the "hotlines.php" endpoint through ApiClient; a non-empty server
 * list is written back to the cache so later sheets skip the network. Either way, control ends in
 * build, which lays out the views in code, adds one block per hotline via row, and shows the
 * dialog. The dialog is passed down into every row so that a chosen number can close the sheet
 * before the dialer opens.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.brisalix.imergency.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the agency hotlines as a themed bottom sheet. Each hotline has a
 * "Call" button that opens the dialer with its number filled in.
 */
public final class HotlineSheet {

    /**
     * Only static entry points are offered, so instances are never needed.
     */
    private HotlineSheet() {}

    /**
     * Same as the five-argument show with no footer note.
     */
    public static void show(Activity activity, String title, String sub, boolean emergency) {
        show(activity, title, sub, emergency, null);
    }

    /**
     * The sheet is shown either at once from the cache or later from the network callback, so
     * callers must not expect it to be visible when this returns.
     */
    public static void show(Activity activity,
                            String title,
                            String sub,
                            boolean emergency,
                            String footer) {
        // Use the cached hotlines when there are any; otherwise fetch them
        // from the server.
        JSONArray cached = parse(OfflineCache.getHotlines(activity));
        // An empty array covers a missing cache, unreadable JSON and a cached empty list, so all
        // three fall through to a fetch.
        if (cached.length() > 0) {
            build(activity, title, sub, emergency, cached, footer);
            return;
        }

        // The callback can run after the activity has gone away, which is why both branches check
        // its state before touching views.
        ApiClient.getInstance(activity).get("hotlines.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                // Building a dialog on a finishing or destroyed activity would fail to attach a
                // window, so a late response is dropped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                JSONArray arr = json.optJSONArray("hotlines");
                // Only non-empty lists are cached, so an empty server reply never replaces a good
                // cached list and the next show fetches again.
                if (arr != null && arr.length() > 0) {
                    OfflineCache.saveHotlines(activity, arr.toString());
                }
                // A reply without a "hotlines" array still shows the sheet, with the empty-list
                // message.
                build(activity, title, sub, emergency,
                        arr != null ? arr : new JSONArray(), footer);
            }

            @Override
            public void onError(String message) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // On failure the sheet still opens with the fallback text rather than silently
                // showing nothing.
                build(activity, title, sub, emergency, new JSONArray(), footer);
            }
        });
    }

    /**
     * Any null, empty or malformed input becomes an empty array, so callers only need to test
     * length.
     */
    static JSONArray parse(String s) {
        if (s == null || s.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Lays out, top to bottom: drag handle, icon chip, title, optional subtitle, scrolling hotline
     * list, optional footer; then expands and shows the sheet.
     */
    private static void build(Activity activity, String title, String sub, boolean emergency,
                              JSONArray hotlines, String footer) {
        // Created first because each row's click handlers capture it to dismiss the sheet before
        // dialing.
        BottomSheetDialog dialog = new BottomSheetDialog(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.ui_sheet);
        root.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 24));

        // Drag handle.
        View handle = new View(activity);
        handle.setBackground(Ui12.rounded(activity, Color.parseColor("#DCE3EC"), 3, 0, 0));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 5));
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.bottomMargin = dp(activity, 16);
        root.addView(handle, hlp);

        // Icon chip.
        ImageView chip = new ImageView(activity);
        chip.setImageResource(emergency ? R.drawable.ui_ic_siren : R.drawable.ui_ic_phone);
        chip.setColorFilter(ContextCompat.getColor(activity, emergency ? R.color.ui_red : R.color.ui_navy));
        chip.setBackground(Ui12.rounded(activity,
                ContextCompat.getColor(activity, emergency ? R.color.ui_red_tint : R.color.ui_blue_tint), 28, 0, 0));
        chip.setPadding(dp(activity, 15), dp(activity, 15), dp(activity, 15), dp(activity, 15));
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(dp(activity, 56), dp(activity, 56));
        chipLp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(chip, chipLp);

        TextView heading = text(activity, title, 18, R.font.poppins_semibold, R.color.ui_ink);
        heading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headLp.topMargin = dp(activity, 10);
        root.addView(heading, headLp);

        if (sub != null && !sub.isEmpty()) {
            TextView subText = text(activity, sub, 12.5f, R.font.poppins, R.color.ui_slate);
            subText.setGravity(Gravity.CENTER);
            subText.setLineSpacing(dp(activity, 2), 1f);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = dp(activity, 6);
            subLp.bottomMargin = dp(activity, 10);
            root.addView(subText, subLp);
        }

        // Hotline list (scrolls if it is long).
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The fallback message is the list's only child when no hotlines arrived; the loop below
        // then adds nothing.
        if (hotlines.length() == 0) {
            TextView empty = text(activity,
                    "The hotline numbers could not be loaded. Check your connection, or dial 911.",
                    13, R.font.poppins, R.color.ui_ink_body);
            empty.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
            list.addView(empty);
        }
        for (int i = 0; i < hotlines.length(); i++) {
            JSONObject h = hotlines.optJSONObject(i);
            // Entries that are not objects, or that have no "numbers" array or an empty one, are
            // skipped and leave no row. Because the child count only grows when a row is added,
            // "first" means the first hotline that actually gets a row, not index 0 of the array.
            if (h == null) continue;
            JSONArray nums = h.optJSONArray("numbers");
            if (nums == null || nums.length() == 0) continue;
            // On emergency sheets the first listed hotline gets a red Call button.
            list.addView(row(activity, dialog, h, nums, emergency && list.getChildCount() == 0));
        }
        // The ScrollView keeps a long list reachable inside the sheet; the heading above it and
        // the footer below it stay outside the scrolling area.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Optional footer note.
        if (footer != null && !footer.isEmpty()) {
            TextView hint = text(activity, footer, 12.5f, R.font.poppins, R.color.ui_ink_body);
            hint.setBackground(Ui12.rounded(activity,
                    ContextCompat.getColor(activity, R.color.ui_surface_soft), 14, 0, 0));
            hint.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
            LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintLp.topMargin = dp(activity, 8);
            root.addView(hint, hintLp);
        }

        dialog.setContentView(root);
        // The sheet container only exists as the root's parent once the dialog is shown, so it is
        // adjusted here. Making it transparent lets the root's own sheet background and shape
        // show, and skipping the collapsed state opens the sheet fully expanded.
        dialog.setOnShowListener(d -> {
            ViewParent parent = root.getParent();
            if (parent instanceof View) {
                View sheet = (View) parent;
                sheet.setBackgroundColor(Color.TRANSPARENT);
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.show();
    }

    /**
     * Returns a vertical block: a horizontal row with the labels and the Call button, then a
     * hidden box holding one tappable chip per number. primary only changes the Call button's
     * colour from blue to red.
     */
    private static View row(Activity activity, BottomSheetDialog dialog, JSONObject hotline, JSONArray nums,
                            boolean primary) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(activity, 10), 0, dp(activity, 10));

        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(activity, hotline.optString("officeName", ""), 14, R.font.poppins_semibold, R.color.ui_ink));

        // Category and first number, plus a count of any further numbers.
        String category = hotline.optString("category", "");
        // optString gives back the text "null" for a JSON null value, so that text is treated as
        // no category.
        if ("null".equals(category)) category = "";
        // A first entry that is not an object gives an empty number in the summary line.
        String primaryNumber = nums.optJSONObject(0) != null
                ? nums.optJSONObject(0).optString("phoneNumber", "") : "";
        // Example: category "Fire" with three numbers, the first "117", gives "Fire · 117 (+2)";
        // with no category and one number it is just "117".
        String meta = (category.isEmpty() ? "" : category + " · ") + primaryNumber
                + (nums.length() > 1 ? " (+" + (nums.length() - 1) + ")" : "");
        labels.addView(text(activity, meta, 11.5f, R.font.poppins, R.color.ui_slate));
        // Zero width with weight 1 lets the labels take all the space the Call button leaves.
        r.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button call = new Button(activity);
        call.setText("Call");
        call.setAllCaps(false);
        call.setTextSize(13.5f);
        Typeface pf = ResourcesCompat.getFont(activity, R.font.poppins_semibold);
        if (pf != null) call.setTypeface(pf);
        call.setTextColor(Color.WHITE);
        // The tint list is cleared first so the theme's button tint does not recolour the rounded
        // background set next.
        call.setBackgroundTintList(null);
        call.setBackground(Ui12.rounded(activity,
                ContextCompat.getColor(activity, primary ? R.color.ui_red : R.color.ui_blue), 13, 0, 0));
        // Removing the state animator and every minimum size stops the default button elevation
        // and size from overriding the 42dp height and padding set here.
        call.setStateListAnimator(null);
        call.setMinWidth(0);
        call.setMinimumWidth(0);
        call.setMinHeight(0);
        call.setMinimumHeight(0);
        call.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
        // Dialled straight away only when a single number exists; with several,
        // reveal them so the caller picks.
        LinearLayout numbersBox = new LinearLayout(activity);
        numbersBox.setOrientation(LinearLayout.VERTICAL);
        numbersBox.setVisibility(View.GONE);
        numbersBox.setPadding(dp(activity, 12), dp(activity, 4), 0, dp(activity, 6));
        // Chips are built for every number up front; the box stays GONE until the Call button
        // toggles it.
        for (int j = 0; j < nums.length(); j++) {
            JSONObject n = nums.optJSONObject(j);
            if (n == null) continue;
            String extension = n.optString("extensionLabel", "");
            // Example: number "117" with extension label "Local 2" shows as "117  ·  Local 2"; an
            // empty or "null" label shows the number alone.
            String display = n.optString("phoneNumber", "") + (extension.isEmpty() || "null".equals(extension) ? "" : "  ·  " + extension);
            TextView numberChip = text(activity, display, 14, R.font.poppins_semibold, R.color.ui_blue);
            numberChip.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
            numberChip.setMinHeight(dp(activity, 44));
            numberChip.setGravity(Gravity.CENTER_VERTICAL);
            numberChip.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ui_ic_phone, 0, 0, 0);
            numberChip.setCompoundDrawablePadding(dp(activity, 8));
            numberChip.setCompoundDrawableTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(activity, R.color.ui_blue)));
            numberChip.setBackground(Ui12.rounded(activity,
                    ContextCompat.getColor(activity, R.color.ui_blue_tint), 12, 0, 0));
            LinearLayout.LayoutParams numLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            numLp.topMargin = dp(activity, 6);
            // Each listener captures its own entry n, so a tap dials that chip's number and closes
            // the sheet first.
            numberChip.setOnClickListener(view -> {
                dialog.dismiss();
                dial(activity, n.optString("phoneNumber", ""));
            });
            numbersBox.addView(numberChip, numLp);
        }

        // The count is read when the button is tapped. One number dials at once; two or more
        // toggle the chip box open or shut on each tap.
        call.setOnClickListener(view -> {
            if (nums.length() == 1) {
                dialog.dismiss();
                dial(activity, primaryNumber);
            } else {
                numbersBox.setVisibility(numbersBox.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
            }
        });
        r.addView(call, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 42)));

        // The chip box sits under the row inside this block, so opening it pushes the following
        // hotlines down rather than covering them.
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.addView(r);
        block.addView(numbersBox);
        return block;
    }

    /** Opens the dialer with the number filled in (no call permission needed). */
    private static void dial(Activity activity, String number) {
        // An empty number opens nothing rather than an empty dialer.
        if (number == null || number.isEmpty()) return;
        try {
            // ACTION_DIAL only pre-fills the dialer, and the spaces are removed so a number
            // written with gaps becomes one unbroken tel: value. Any failure to start the dialer
            // is swallowed, leaving the sheet closed.
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + number.replace(" ", "")));
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared text factory: size in sp, font and colour from resources, with font padding off and
     * 2dp above and below so stacked lines sit close together.
     */
    static TextView text(Activity activity, String value, float sp, int font, int color) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(ContextCompat.getColor(activity, color));
        Typeface tf = ResourcesCompat.getFont(activity, font);
        if (tf != null) t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        t.setPadding(0, dp(activity, 2), 0, dp(activity, 2));
        return t;
    }

    /**
     * Rounds the float result of Ui12.dp to whole pixels, as layout sizes need.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(Ui12.dp(activity, value));
    }
}
