/*
 * Shows a one-button notice popup from the dialog_sos_result layout, taking the badge color and
 * icon from the chosen Type. The three shorter show overloads fill in defaults (cancelable true,
 * no button label, no callback) and all end in the seven-argument show, which inflates, styles and
 * displays the dialog and returns it so callers can dismiss it later.
 */
package com.brisalix.imergency;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Success / Error / Warning / Info popup (a colored icon badge + title +
 * message + a dismiss button), built on {@code dialog_sos_result.xml}.
 */
public final class NoticeDialog {

    /**
     * Private so the class is used only through its static show methods.
     */
    private NoticeDialog() {
    }

    /**
     * Each constant pairs an icon drawable with the color resource used to tint the badge behind
     * it.
     */
    public enum Type {
        SUCCESS(R.drawable.ic_check, R.color.home_success),
        ERROR(R.drawable.ic_close, R.color.home_danger),
        WARNING(R.drawable.ic_warning_triangle, R.color.home_warning),
        INFO(R.drawable.ic_check_circle_outline, R.color.brand_blue);

        final int iconRes;
        final int colorRes;

        Type(int iconRes, int colorRes) {
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }
    }

    /** Cancelable (back / tap-outside dismisses). */
    public static Dialog show(Context context, Type type, String title, String message) {
        return show(context, type, title, message, true, null);
    }

    /** @param cancelable false to require tapping the button to dismiss. */
    public static Dialog show(Context context, Type type, String title, String message, boolean cancelable) {
        return show(context, type, title, message, cancelable, null);
    }

    /** @param onDismiss runs after the user taps the button (but not if the dialog is canceled). */
    public static Dialog show(Context context, Type type, String title, String message,
                              boolean cancelable, Runnable onDismiss) {
        return show(context, type, title, message, cancelable, null, onDismiss);
    }

    /**
     * @param buttonText overrides the layout's default button label; null keeps it.
     */
    public static Dialog show(Context context, Type type, String title, String message,
                              boolean cancelable, String buttonText, Runnable onDismiss) {
        // Inflated without a parent, so the root's own layout size is ignored and the window
        // layout set below decides the width.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sos_result, null);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog takes 86% of the screen width and its content's height; for example, a
            // 1080-pixel screen gives 1080 × 0.86 = 928.8, truncated to 928 pixels.
            dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.86),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(cancelable);

        FrameLayout badge = view.findViewById(R.id.resultIconBadge);
        ImageView icon = view.findViewById(R.id.ivSosResultIcon);
        TextView tvTitle = view.findViewById(R.id.tvSosResultTitle);
        TextView tvMessage = view.findViewById(R.id.tvSosResultMessage);
        Button btnOk = view.findViewById(R.id.btnSosResultOk);

        int color = ContextCompat.getColor(context, type.colorRes);
        badge.setBackgroundTintList(ColorStateList.valueOf(color));
        icon.setImageResource(type.iconRes);

        tvTitle.setText(title);
        tvMessage.setText(message);
        // Web URLs in the message become links, and the movement method is what makes them respond
        // to taps.
        Linkify.addLinks(tvMessage, Linkify.WEB_URLS);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setLinkTextColor(ContextCompat.getColor(context, R.color.brand_blue));

        if (buttonText != null) btnOk.setText(buttonText);
        // The dialog is dismissed before onDismiss runs; closing it with Back or an outside tap
        // when cancelable skips the callback.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            if (onDismiss != null) onDismiss.run();
        });
        dialog.show();
        return dialog;
    }
}
