/*
 * Builds a proof-photo section as a vertical LinearLayout and rebuilds it from scratch in render()
 * whenever its state changes: the attached file, the server status, reason and photo flag, the
 * error flag or the hint. While nothing is attached and the server holds no photo, it shows a
 * dashed picker with Camera and Gallery buttons. Otherwise it shows a thumbnail, either "attached"
 * text or a status pill, and a link that opens a bottom sheet. Every pick goes out through
 * Host.pickProof, and the host later calls setFile, which rerenders and then fires the optional
 * change callback.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;

/**
 * Shared "Proof" photo box. It holds only a local File plus the server review
 * status strings, and renders either the empty Camera/Gallery picker or the
 * attached / under-review state.
 *
 * Picking is delegated: the box signals "pick" through {@link Host}, which hands
 * the prepared file back via {@link #setFile}.
 */
public final class ProofBox {

    /** Called when the user taps Camera / Gallery. Already-attached files are
     *  replaced in place when the resulting photo is handed to setFile(). */
    public interface Host { void pickProof(ProofBox box, boolean fromCamera); }

    private final Context ctx;
    private final LinearLayout root;
    private String hint;
    private final Host host;

    private File file;                 // attached photo (already prepared)
    private String status = "none";    // none | Pending | Approved | Rejected | Kept
    private String reason;             // barangay's not-approved reason
    private boolean hasServerPhoto;    // a proof photo already exists on the server
    /**
     * Set only by validate() and cleared by setFile(); while true, the empty state gets a red
     * dashed border and an extra error line.
     */
    private boolean error;
    /**
     * Fired only from setFile(), so server state updates through setServerState() never trigger
     * it.
     */
    private Runnable onChange;

    public ProofBox(Context ctx, Host host, String hint) {
        this.ctx = ctx;
        this.host = host;
        this.hint = hint;
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Rendering here means view() already returns a populated layout before any state is set.
        render();
    }

    public View view() { return root; }
    public File file() { return file; }
    public String status() { return status; }

    /** A photo was attached (from the pickers). */
    public void setFile(File f) {
        file = f;
        // Clearing the flag means a photo attached after a failed validate() drops the red border
        // without another validate() call.
        error = false;
        render();
        // Runs after render(), so the listener sees the UI already showing the new file.
        if (onChange != null) onChange.run();
    }

    public void setOnChange(Runnable r) { onChange = r; }

    /** Reflect a server report's proof state. "Kept" with no attached photo
     *  hides the whole section. */
    public void setServerState(String status, String reason, boolean hasPhoto) {
        // Preserve whatever visibility the caller had; a status refresh must not
        // resurrect a hidden section.
        boolean shown = root.getVisibility() == View.VISIBLE;
        // A null or empty status becomes "none", which both needsPhoto() and the empty-state test
        // in render() treat as "no proof yet".
        this.status = (status == null || status.isEmpty()) ? "none" : status;
        this.reason = reason;
        this.hasServerPhoto = hasPhoto;
        render();
        // render() never touches visibility, so it is decided here. For example, "Kept" with no
        // file gives GONE even if the section was shown, while "Kept" with a file restores VISIBLE
        // only when it was visible before.
        if ("Kept".equals(this.status) && file == null) root.setVisibility(View.GONE);
        else if (shown) root.setVisibility(View.VISIBLE);
    }

    /** True when a photo is needed but still missing (forms validate on this). */
    public boolean needsPhoto() {
        return file == null && ("none".equals(status)
                || ("Pending".equals(status) && !hasServerPhoto));
    }

    /** Mark the error state (submit was tapped without a photo) and report
     *  validity. */
    public boolean validate() {
        // Recomputed on every call, so a later call made once a photo exists clears a previous
        // error.
        error = needsPhoto();
        render();
        return !error;
    }

    public void setVisible(boolean visible) {
        // && binds tighter than ||, so this reads as visible && (status isn't "Kept" || file !=
        // null). For example, true with "Kept" and no file gives GONE, and false always gives
        // GONE.
        root.setVisibility(visible && !"Kept".equals(status) || (visible && file != null)
                ? View.VISIBLE : View.GONE);
    }

    public boolean isShown() { return root.getVisibility() == View.VISIBLE; }

    /**
     * The hint appears only in the empty-state copy, but it is rerendered at once either way.
     */
    public void setHint(String hint) { this.hint = hint; render(); }

    // ── render ────────────────────────────────────────────────────

    private void render() {
        // Every child view and listener is recreated on each render, so nothing outside may hold
        // references to these children.
        root.removeAllViews();
        int pad = dp(12);
        root.setPadding(pad, pad, pad, pad);

        // For example, no file with "Pending" and no server photo gives the picker with a waiting
        // message. No file with "Approved", "Rejected" or "Kept" gives the attached layout with a
        // placeholder icon.
        boolean isEmpty = file == null && ("none".equals(status)
                || ("Pending".equals(status) && !hasServerPhoto));
        GradientDrawable shell = new GradientDrawable();
        shell.setCornerRadius(dp(14));
        shell.setColor(0xFFF9FAFB);
        int border = error ? ContextCompat.getColor(ctx, R.color.home_danger) : 0xFF98A2B3;
        // A dashed stroke (6dp dashes, 4dp gaps) marks only the empty state. It turns red when
        // error is set.
        if (isEmpty) shell.setStroke(dp(1.5f), border, dp(6), dp(4));
        else shell.setStroke(dp(1), 0xFFE4E7EC);
        root.setBackground(shell);

        if (isEmpty) {
            TextView heading = text("Proof", 12.5f, true, R.color.home_text_primary);
            // The asterisk is appended as a span so only it takes the danger colour while the
            // heading keeps its own colour.
            heading.append(colored(" *", ContextCompat.getColor(ctx, R.color.home_danger)));
            root.addView(heading);

            // When the server is waiting for a photo, the hint is appended after the waiting
            // sentence instead of standing alone.
            String copy = ("Pending".equals(status) && !hasServerPhoto)
                    ? "Your barangay is waiting for a photo of the proof. " + hint : hint;
            TextView sub = text(copy, 11.5f, false, R.color.home_text_secondary);
            sub.setPadding(0, dp(2), 0, dp(10));
            root.addView(sub);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Both buttons use weight 1 on zero width, so they split the row equally; only the
            // first gets an 8dp end margin as the gap.
            row.addView(button("Camera", R.drawable.ui_ic_camera, true),
                    weightLp(dp(8)));
            row.addView(button("Gallery", R.drawable.ui_ic_image, false),
                    weightLp(0));
            root.addView(row);

            if (error) {
                TextView err = text("Add a photo of the proof", 11.5f, false,
                        R.color.home_danger);
                err.setPadding(0, dp(8), 0, 0);
                root.addView(err);
            }
        } else {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView thumb = new ImageView(ctx);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(dp(108), dp(68));
            tlp.setMarginEnd(dp(12));
            thumb.setLayoutParams(tlp);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable tshell = new GradientDrawable();
            tshell.setCornerRadius(dp(10));
            tshell.setColor(0xFFE8EEF8);
            tshell.setStroke(dp(1), 0xFFD0D5DD);
            thumb.setBackground(tshell);
            thumb.setClipToOutline(true);
            if (file != null) {
                // Decodes with dp(216), twice the 108dp thumbnail width. If decoding returns null,
                // the thumbnail keeps just its background.
                Bitmap bmp = PhotoPrep.decodeForView(file.getAbsolutePath(), dp(216));
                if (bmp != null) thumb.setImageBitmap(bmp);
            } else {
                // Existing server photo: card placeholder icon.
                thumb.setImageResource(R.drawable.ui_ic_idcard);
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumb.setPadding(dp(28), dp(14), dp(28), dp(14));
                ImageViewCompat.setImageTintList(thumb,
                        ColorStateList.valueOf(0xFF9DB0CC));
            }
            row.addView(thumb);

            LinearLayout side = new LinearLayout(ctx);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (file != null) {
                // The wording changes when a local file replaces a photo the barangay rejected.
                side.addView(text("Rejected".equals(status)
                                ? "New photo attached" : "Proof attached",
                        12f, true, R.color.proof_ok_text));
                TextView notSent = text("Sent for review when you save", 11f, false,
                        R.color.home_text_secondary);
                notSent.setPadding(0, dp(2), 0, 0);
                side.addView(notSent);
            } else {
                // With no local file, the server photo's review state is shown as a coloured pill.
                side.addView(tag());
            }
            // Unlike the empty state's two buttons, this link opens the source sheet first.
            TextView action = text("Rejected".equals(status) && file == null
                            ? "Upload a new photo" : "Change photo",
                    12f, true, R.color.brand_blue);
            action.setPadding(0, dp(6), 0, dp(2));
            action.setOnClickListener(v -> chooseSource());
            side.addView(action);
            row.addView(side);
            root.addView(row);

            // Barangay's reviewer reason, shown when a photo needs redoing.
            if ("Rejected".equals(status) && file == null
                    && reason != null && !reason.isEmpty()) {
                TextView r = text("Barangay: “" + reason + "”", 11.5f, false, R.color.home_danger);
                r.setPadding(dp(10), dp(8), dp(10), dp(8));
                GradientDrawable rs = new GradientDrawable();
                rs.setCornerRadius(dp(10));
                rs.setColor(0xFFFEF3F2);
                r.setBackground(rs);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the reason box spans the full
                // width.
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                rlp.topMargin = dp(10);
                root.addView(r, rlp);
            }
        }
    }

    /**
     * Any status other than "Approved" or "Rejected", including "Pending" and "Kept", falls
     * through to the waiting label.
     */
    private View tag() {
        String label;
        int bg;
        int fg;
        if ("Approved".equals(status)) {
            label = "Approved"; bg = 0xFFD1FADF; fg = 0xFF05603A;
        } else if ("Rejected".equals(status)) {
            label = "Not approved"; bg = 0xFFFEE4E2; fg = 0xFFB42318;
        } else {
            label = "Waiting for barangay review"; bg = 0xFFFEF0C7; fg = 0xFF93370D;
        }
        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextSize(11f);
        t.setTextColor(fg);
        t.setTypeface(ResourcesCompat.getFont(ctx, R.font.poppins_semibold));
        t.setIncludeFontPadding(false);
        t.setPadding(dp(9), dp(4), dp(9), dp(4));
        GradientDrawable pill = new GradientDrawable();
        // A radius far larger than the text height rounds both ends fully into a pill.
        pill.setCornerRadius(dp(999));
        pill.setColor(bg);
        t.setBackground(pill);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Both rows dismiss the sheet before calling the host, so the sheet is not left open behind
     * the camera or gallery screen.
     */
    private void chooseSource() {
        BottomSheetDialog sheet = new BottomSheetDialog(ctx);
        View v = LayoutInflater.from(ctx).inflate(R.layout.bottom_sheet_attach_photo, null);
        sheet.setContentView(v);
        v.findViewById(R.id.row_take_photo).setOnClickListener(x -> {
            sheet.dismiss();
            host.pickProof(this, true);
        });
        v.findViewById(R.id.row_choose_gallery).setOnClickListener(x -> {
            sheet.dismiss();
            host.pickProof(this, false);
        });
        sheet.show();
    }

    private TextView button(String label, int icon, boolean fromCamera) {
        TextView b = new TextView(ctx);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(12.5f);
        b.setTextColor(ContextCompat.getColor(ctx, R.color.home_text_primary));
        b.setTypeface(ResourcesCompat.getFont(ctx, R.font.poppins_semibold));
        b.setIncludeFontPadding(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), 0xFFD0D5DD);
        b.setBackground(bg);
        Drawable d = ContextCompat.getDrawable(ctx, icon);
        if (d != null) {
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other users of the same resource.
            d = d.mutate();
            d.setTint(0xFF344054);
            // Compound drawables set through setCompoundDrawablesRelative need explicit bounds,
            // here 16dp square.
            d.setBounds(0, 0, dp(16), dp(16));
            b.setCompoundDrawablesRelative(d, null, null, null);
            b.setCompoundDrawablePadding(dp(6));
        }
        b.setPadding(dp(10), 0, dp(10), 0);
        // Reachable from TalkBack and keyboard, not just by touch.
        b.setClickable(true);
        b.setFocusable(true);
        b.setContentDescription(label + ": add a photo of the proof");
        // fromCamera is captured per button, so each one always routes to the same source.
        b.setOnClickListener(v -> host.pickProof(this, fromCamera));
        return b;
    }

    /**
     * Zero width plus weight 1 lets the row divide its width between the buttons at a fixed 38dp
     * height.
     */
    private LinearLayout.LayoutParams weightLp(int rightMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1f);
        lp.setMarginEnd(rightMargin);
        return lp;
    }

    private TextView text(String s, float sp, boolean bold, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(ContextCompat.getColor(ctx, color));
        t.setTypeface(ResourcesCompat.getFont(ctx, bold ? R.font.poppins_semibold : R.font.poppins));
        t.setLineSpacing(0, 1.1f);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private static CharSequence colored(String s, int color) {
        SpannableString sp = new SpannableString(s);
        // The span covers the whole string, from 0 to its length.
        sp.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        return sp;
    }

    private int dp(float v) {
        // Rounds to whole pixels; for example, 1.5dp at density 2.0 gives 3px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
