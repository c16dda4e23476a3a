/*
 * Shows a modal confirmation dialog built entirely in code: a vertical panel holding a centered
 * question above a row of Cancel and Submit buttons. show() assembles the views, wires the clicks
 * and sizes the window, button() styles each action, and dp() converts density-independent sizes
 * to pixels. Cancel only closes the dialog. Submit closes it and then runs the caller's callback,
 * so the callback decides what happens next.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public final class SendConfirmSheet {

    private SendConfirmSheet() {}

    /**
     * onSubmit is run only from the Submit click, not on Cancel and not when the dialog is closed
     * any other way.
     */
    public static void show(Activity activity, Runnable onSubmit) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui12.rounded(activity, Color.WHITE, 24, 0, 0));
        panel.setPadding(dp(activity, 20), dp(activity, 22), dp(activity, 20), dp(activity, 18));

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.send_are_you_sure_you_want));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(ContextCompat.getColor(activity, R.color.ui_ink));
        Typeface poppinsBold = ResourcesCompat.getFont(activity, R.font.poppins_bold);
        // getFont can return null, and in that case the title keeps its default typeface.
        if (poppinsBold != null) title.setTypeface(poppinsBold);
        title.setGravity(Gravity.CENTER);
        title.setLineSpacing(dp(activity, 3), 1.0f);
        panel.addView(title);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(activity, 18);
        panel.addView(actions, actionParams);

        TextView cancel = button(activity, activity.getString(R.string.cancel), false);
        TextView submit = button(activity, activity.getString(R.string.send_submit), true);

        // Both buttons have width 0 and weight 1, so they split the row equally after the 10dp gap
        // before Submit; their height is fixed at 48dp.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0, dp(activity, 48), 1f);
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                0, dp(activity, 48), 1f);
        submitParams.setMarginStart(dp(activity, 10));
        actions.addView(cancel, cancelParams);
        actions.addView(submit, submitParams);

        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            // Dismissing first closes the dialog before the callback runs, so it is already gone
            // even if onSubmit opens another screen or throws.
            dialog.dismiss();
            onSubmit.run();
        });

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the panel's own background visible
            // instead of the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // This leaves 32dp on each side: on a 1080px-wide screen at density 2.625, 64dp is
            // 168px, so the dialog is 912px wide.
            int width = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 64);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private static TextView button(Activity activity, String label, boolean primary) {
        TextView button = new TextView(activity);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Typeface font = ResourcesCompat.getFont(activity,
                primary ? R.font.poppins_bold : R.font.poppins_semibold);
        if (font != null) button.setTypeface(font);
        // Dropping the font's extra top and bottom padding keeps the label centered inside the
        // fixed 48dp height.
        button.setIncludeFontPadding(false);
        button.setTextColor(primary ? Color.WHITE : Color.parseColor("#26354B"));

        // Cancel is an outlined white button; Submit has a solid primary fill.
        if (primary) {
            button.setBackground(Ui12.rounded(activity, Color.parseColor("#E5372B"),
                    24, 0, 0));
        } else {
            button.setBackground(Ui12.rounded(activity, Color.WHITE,
                    24, 1, Color.parseColor("#DCE4EF")));
        }
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Converts dip to pixels for this display and rounds the result, e.g. 20dp at density 2.0
     * gives 40px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()));
    }
}
