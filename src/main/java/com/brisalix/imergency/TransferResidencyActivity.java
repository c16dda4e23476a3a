/*
 * Lets the user ask to move their residency to another barangay, or follow and cancel a request
 * that is still open. load() fetches the current state from the residency_transfer.php endpoint,
 * and bind() turns that response into one of three screens: a status card for an open request, a
 * "not eligible" note, or a request form. The form holds its choices in fields (pickedId, photo
 * and the two EditTexts), which send() checks and posts as a multipart request. Proof photos come
 * from the gallery or the camera and are prepared on a background thread before they are stored in
 * photo. The whole screen is built in code inside container, so each helper adds its view at the
 * end and the order of calls sets the layout; every reload clears the container and rebuilds it.
 */
package com.brisalix.imergency;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.brisalix.imergency.network.ApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity serves the form, the status view and the result notes, and it swaps between them by
 * clearing container; it keeps no separate layouts for them.
 */
public class TransferResidencyActivity extends AppCompatActivity {

    /**
     * The same endpoint handles the state GET, the "submit" multipart post and the "cancel" JSON
     * post; the action field tells the server which one it is.
     */
    private static final String API = "residency_transfer.php";

    private Typeface regular, semibold, bold;
    private LinearLayout container;
    private View progress;
    private TextView tvError;

    /**
     * Barangay choices from the last bind(). It starts as an empty array, so pickBarangay() does
     * nothing until a response with a list has arrived.
     */
    private JSONArray barangays = new JSONArray();
    private EditText etAddress, etReason;
    private TextView tvPicked, tvFormError, btnSend;
    private LinearLayout photoBox;
    /**
     * pickedId stays null until the user picks from the dialog, and send() refuses to submit while
     * it is null; showForm() resets both fields.
     */
    private String pickedId, pickedName;
    /**
     * The prepared upload file, or null when no proof is attached. Only the UI-thread callback in
     * preparePhoto() sets it; the remove link and showForm() clear it.
     */
    private File photo;
    /**
     * Target file of a camera capture that is still pending. It is written to the saved state so
     * the TakePicture result can still find it after the activity is recreated.
     */
    private File cameraFile;
    /**
     * Guards against a second submit while a post is in flight; both callbacks in send() reset it.
     */
    private boolean sending;

    private ActivityResultLauncher<String>    gallery;
    private ActivityResultLauncher<Uri>       camera;
    private ActivityResultLauncher<String>    cameraPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app can run long enough for this activity to be recreated; restoring the path
        // lets the camera callback still read the shot.
        String savedCameraPath = savedInstanceState != null
            ? savedInstanceState.getString("camera_file") : null;
        if (savedCameraPath != null) cameraFile = new File(savedCameraPath);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_transfer_residency);
        SettingsActivity.applyBars(this);

        regular  = ResourcesCompat.getFont(this, R.font.poppins);
        semibold = ResourcesCompat.getFont(this, R.font.poppins_semibold);
        bold     = ResourcesCompat.getFont(this, R.font.poppins_bold);

        container = findViewById(R.id.container_transfer);
        progress  = findViewById(R.id.progress_transfer);
        tvError   = findViewById(R.id.tv_transfer_error);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvError.setOnClickListener(v -> load());

        // All three launchers are registered in onCreate, because the Activity Result API only
        // accepts registration before the activity is started.
        gallery = registerForActivityResult(new ActivityResultContracts.GetContent(),
            uri -> { if (uri != null) preparePhoto(uri, null); });
        camera = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            // The length check rejects a capture that reported success but wrote nothing.
            // cameraFile is cleared either way, so a later capture never reuses it.
            if (ok && cameraFile != null && cameraFile.length() > 0) preparePhoto(null, cameraFile);
            cameraFile = null;
        });
        cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> {
                // A denied request only shows a toast; the user can tap the photo box again to ask
                // once more.
                if (granted) openCamera();
                else Toast.makeText(this, R.string.transfer_camera_permission, Toast.LENGTH_LONG).show();
            });

        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target file across recreation while the camera app is in front.
        if (cameraFile != null) outState.putString("camera_file", cameraFile.getAbsolutePath());
    }

    // ── data ────────────────────────────────────────────────────────
    private void load() {
        // The spinner shows and any old content is removed first, so a retry tap on tvError (set
        // up in onCreate) starts from an empty screen.
        progress.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);
        container.removeAllViews();
        ApiClient.getInstance(this).get(API, new ApiClient.JsonCallback() {
            @Override public void onSuccess(int httpCode, JSONObject body) {
                progress.setVisibility(View.GONE);
                // A response with success false shows the same tap-to-retry error as a network
                // failure; the two are not told apart.
                if (!body.optBoolean("success", false)) { tvError.setVisibility(View.VISIBLE); return; }
                bind(body);
            }
            @Override public void onError(String message) {
                progress.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Order of precedence: an "open" request replaces everything else, and the current barangay
     * and last result are then not shown. Otherwise the last-result note comes first, then either
     * the ineligibility note or the form. For example, a response with both "open" and
     * eligible=true shows only the status card.
     */
    private void bind(JSONObject d) {
        container.removeAllViews();

        JSONObject open = d.optJSONObject("open");
        if (open != null) { showStatus(open); return; }

        JSONObject cur = d.optJSONObject("currentBarangay");
        String curName = cur != null ? cur.optString("name", "") : "";

        JSONObject last = d.optJSONObject("last");
        if (last != null) lastResult(last);

        if (!d.optBoolean("eligible", false)) {
            // The server's own reason is preferred; the string resource is used only when
            // notEligibleReason is absent.
            note(d.optString("notEligibleReason", getString(R.string.transfer_not_eligible)), 0xFFFEF3F2, 0xFFB42318);
            return;
        }

        // A missing "barangays" key leaves an empty list, so the picker opens nothing instead of
        // failing on null.
        barangays = d.optJSONArray("barangays") != null ? d.optJSONArray("barangays") : new JSONArray();
        showForm(curName);
    }

    // ── form ──────────────────────────────────────────────────────
    private void showForm(String currentName) {
        // A rebuild throws away the old views, so any choice and photo from a previous form are
        // dropped to match the empty new fields.
        pickedId = null; pickedName = null; photo = null;

        note(getString(R.string.transfer_info), 0xFFEFF4FF, 0xFF1D2939);

        label(getString(R.string.transfer_current_barangay), false);
        // An empty current name shows a dash so the read-only box never renders blank.
        TextView cur = field(currentName.isEmpty() ? "—" : currentName);
        cur.setTextColor(0xFF475467);
        android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable();
        cb.setCornerRadius(dp(12)); cb.setColor(0xFFEEF1F5);
        cur.setBackground(cb);
        container.addView(cur, fieldLp());

        label(getString(R.string.transfer_move_to), true);
        tvPicked = field(getString(R.string.transfer_choose_barangay));
        tvPicked.setTextColor(ContextCompat.getColor(this, R.color.ui_muted));
        tvPicked.setBackgroundResource(R.drawable.bg_phone_box_normal);
        Drawable chev = ContextCompat.getDrawable(this, R.drawable.ui_ic_right);
        // mutate() keeps the tint from changing the shared drawable that other views use; the
        // chevron sits at the end side because the relative setter is used.
        if (chev != null) { chev = chev.mutate(); chev.setTint(0xFF667085); chev.setBounds(0,0,dp(16),dp(16)); tvPicked.setCompoundDrawablesRelative(null,null,chev,null); }
        tvPicked.setOnClickListener(v -> pickBarangay());
        container.addView(tvPicked, fieldLp());
        hint(getString(R.string.transfer_move_to_hint));

        label(getString(R.string.transfer_new_address), true);
        etAddress = input(getString(R.string.transfer_new_address_hint), false);
        container.addView(etAddress, fieldLp());

        label(getString(R.string.transfer_reason), true);
        etReason = input(getString(R.string.transfer_reason_hint), true);
        container.addView(etReason, fieldLp());

        label(getString(R.string.transfer_proof), false);
        photoBox = new LinearLayout(this);
        photoBox.setOrientation(LinearLayout.HORIZONTAL);
        photoBox.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(photoBox, fieldLp());
        renderPhoto();

        // Starts hidden and empty; formError() fills it and shows it, and send() hides it again
        // once validation passes.
        tvFormError = text("", 12.5f, regular, ContextCompat.getColor(this, R.color.home_danger));
        tvFormError.setVisibility(View.GONE);
        LinearLayout.LayoutParams errLp = fieldLp(); errLp.topMargin = dp(14);
        container.addView(tvFormError, errLp);

        btnSend = button(getString(R.string.transfer_send), true);
        btnSend.setOnClickListener(v -> send());
        // -1 is MATCH_PARENT; the send button is full width at a fixed 52dp height.
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(-1, dp(52));
        sendLp.setMargins(dp(20), dp(20), dp(20), 0);
        container.addView(btnSend, sendLp);

        TextView once = text(getString(R.string.transfer_one_at_a_time), 11.5f, regular, ContextCompat.getColor(this, R.color.ui_muted));
        once.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams onceLp = fieldLp(); onceLp.topMargin = dp(8);
        container.addView(once, onceLp);
    }

    /**
     * Builds one name per array entry and preselects the row whose barangay_id equals pickedId, so
     * reopening the dialog shows the current choice; checked stays -1 when nothing matches.
     */
    private void pickBarangay() {
        int n = barangays.length();
        if (n == 0) return;
        String[] names = new String[n];
        int checked = -1;
        for (int i = 0; i < n; i++) {
            JSONObject b = barangays.optJSONObject(i);
            // A null entry still gets a blank row, so dialog index `which` always maps to the same
            // index in barangays.
            names[i] = b != null ? b.optString("barangay_name", "") : "";
            if (b != null && b.optString("barangay_id", "").equals(pickedId)) checked = i;
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.transfer_move_to_plain)
            .setSingleChoiceItems(names, checked, (dlg, which) -> {
                JSONObject b = barangays.optJSONObject(which);
                if (b != null) {
                    // Only the id goes to the server; the name is kept for the label, which is
                    // formatted through a string resource.
                    pickedId = b.optString("barangay_id", "");
                    pickedName = b.optString("barangay_name", "");
                    tvPicked.setText(getString(R.string.transfer_brgy, pickedName));
                    tvPicked.setTextColor(ContextCompat.getColor(this, R.color.home_text_primary));
                }
                dlg.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Redrawn from scratch on every change of photo. Empty state: dashed blue border (6dp dashes,
     * 4dp gaps) with a 40x40dp camera icon. Attached state: solid grey border with a 72x52dp
     * thumbnail and a remove link.
     */
    private void renderPhoto() {
        photoBox.removeAllViews();
        int p = dp(12);
        photoBox.setPadding(p, p, p, p);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(12)); bg.setColor(0xFFFFFFFF);
        if (photo == null) bg.setStroke(dp(1.5f), 0xFFB2CCFF, dp(6), dp(4));
        else               bg.setStroke(dp(1), 0xFFE4E7EC);
        photoBox.setBackground(bg);

        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(photo == null ? dp(40) : dp(72), photo != null ? dp(52) : dp(40));
        ilp.setMarginEnd(dp(12));
        android.graphics.drawable.GradientDrawable ib = new android.graphics.drawable.GradientDrawable();
        ib.setCornerRadius(dp(10)); ib.setColor(0xFFEFF4FF);
        iv.setBackground(ib);
        // Clipping to the outline makes the thumbnail follow the rounded background corners.
        iv.setClipToOutline(true);
        if (photo != null) {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bitmap is decoded with a size bound of dp(144); if decoding returns null, the
            // box keeps only its background colour and the text still says the photo is attached.
            Bitmap b = PhotoPrep.decodeForView(photo.getAbsolutePath(), dp(144));
            if (b != null) iv.setImageBitmap(b);
        } else {
            iv.setImageResource(R.drawable.ui_ic_camera);
            iv.setColorFilter(ContextCompat.getColor(this, R.color.brand_blue));
            iv.setPadding(dp(10),dp(10),dp(10),dp(10));
        }
        photoBox.addView(iv, ilp);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(getString(photo == null ? R.string.transfer_add_photo : R.string.transfer_photo_attached),
            14f, semibold, ContextCompat.getColor(this, photo == null ? R.color.brand_blue : R.color.home_text_primary)));
        col.addView(text(getString(photo == null ? R.string.transfer_proof_hint : R.string.transfer_photo_change),
            11.5f, regular, ContextCompat.getColor(this, photo == null ? R.color.ui_muted : R.color.brand_blue)));
        photoBox.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));

        // The whole box opens the source chooser, both to add and to replace a photo; the remove
        // link has its own listener.
        photoBox.setOnClickListener(v -> chooseSource());
        if (photo != null) {
            TextView rm = text(getString(R.string.transfer_photo_remove), 12.5f, semibold, ContextCompat.getColor(this, R.color.home_danger));
            rm.setPadding(dp(8),dp(8),dp(4),dp(8));
            // Only clears the reference and redraws; the prepared file is not deleted here.
            rm.setOnClickListener(v -> { photo = null; renderPhoto(); });
            photoBox.addView(rm);
        }
    }

    /**
     * The camera path checks the permission first. When it is missing, openCamera() runs later
     * from the permission callback, and only if the user grants it.
     */
    private void chooseSource() {
        com.google.android.material.bottomsheet.BottomSheetDialog sheet =
            new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        android.view.View v = getLayoutInflater().inflate(R.layout.bottom_sheet_attach_photo, null);
        sheet.setContentView(v);
        v.findViewById(R.id.row_take_photo).setOnClickListener(x -> {
            sheet.dismiss();
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) openCamera();
            else cameraPermission.launch(android.Manifest.permission.CAMERA);
        });
        v.findViewById(R.id.row_choose_gallery).setOnClickListener(x -> {
            sheet.dismiss();
            gallery.launch("image/*");
        });
        sheet.show();
    }

    /**
     * Creates a fresh timestamped file under cache/transfer and hands the camera a content URI for
     * it. The authority is the package name plus ".fileprovider", so it must match the
     * FileProvider authority declared for the app. Any failure clears cameraFile and shows a toast
     * instead of launching.
     */
    private void openCamera() {
        try {
            File dir = new File(getCacheDir(), "transfer");
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no folder");
            cameraFile = new File(dir, "transfer_camera_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            camera.launch(uri);
        } catch (Exception e) {
            cameraFile = null;
            Toast.makeText(this, R.string.transfer_camera_failed, Toast.LENGTH_LONG).show();
        }
    }

    // Copies a gallery pick into the cache (camera shots are already there), then scales it for upload off the UI thread.
    private void preparePhoto(Uri uri, File shot) {
        // The application context is captured for the file and resolver work on the background
        // thread.
        final android.content.Context app = getApplicationContext();
        new Thread(() -> {
            File ready = null;
            try {
                File source = shot;
                if (source == null) {
                    File dir = new File(app.getCacheDir(), "transfer");
                    if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no folder");
                    // nanoTime gives each gallery copy its own name, so two picks in quick
                    // succession do not overwrite each other.
                    source = new File(dir, "transfer_pick_" + System.nanoTime() + ".jpg");
                    try (java.io.InputStream in = app.getContentResolver().openInputStream(uri);
                         java.io.FileOutputStream out = new java.io.FileOutputStream(source)) {
                        // openInputStream can return null for some providers; that case is turned
                        // into an exception so it ends in the "bad photo" toast.
                        if (in == null) throw new IllegalStateException("not readable");
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
                // Both sources, the gallery copy and the camera shot, go through the same
                // preparation into cache/transfer_upload; only the resulting file is kept.
                ready = PhotoPrep.prepareForUpload(source.getAbsolutePath(),
                    new File(app.getCacheDir(), "transfer_upload"), 1600, 85).file;
            } catch (Exception | OutOfMemoryError ignored) { }

            final File done = ready;
            runOnUiThread(() -> {
                // The result is dropped if the user left meanwhile or the form was never built;
                // otherwise renderPhoto() would touch a missing photoBox.
                if (isFinishing() || photoBox == null) return;
                if (done == null) Toast.makeText(this, R.string.transfer_photo_bad, Toast.LENGTH_LONG).show();
                else { photo = done; renderPhoto(); }
            });
        }, "transfer-photo-prep").start();
    }

    /**
     * Validation stops at the first failure, checked in this order: barangay, address, reason.
     * Lengths are measured after trimming, so "  abc  " counts as 3 characters and fails the
     * 5-character minimum.
     */
    private void send() {
        if (sending) return;
        String address = etAddress.getText().toString().trim();
        String reason  = etReason.getText().toString().trim();

        if (pickedId == null) { formError(getString(R.string.transfer_err_barangay)); return; }
        if (address.length() < 5) { formError(getString(R.string.transfer_err_address)); etAddress.requestFocus(); return; }
        if (reason.length() < 5)  { formError(getString(R.string.transfer_err_reason)); etReason.requestFocus(); return; }
        tvFormError.setVisibility(View.GONE);
        // The button is disabled and relabelled at the same moment the flag is set; both callbacks
        // undo all three.
        sending = true; btnSend.setEnabled(false); btnSend.setText(R.string.transfer_sending);

        Map<String,String> fields = new HashMap<>();
        fields.put("action", "submit");
        fields.put("to_barangay_id", pickedId);
        fields.put("new_address", address);
        fields.put("reason", reason);

        // photo goes out as the "proof" part. It can be null, since send() does not require a
        // proof photo.
        ApiClient.getInstance(this).postMultipart(API, fields, "proof", photo,
            new ApiClient.JsonCallback() {
                @Override public void onSuccess(int httpCode, JSONObject body) {
                    sending = false; btnSend.setEnabled(true); btnSend.setText(R.string.transfer_send);
                    if (body.optBoolean("success", false)) {
                        Toast.makeText(TransferResidencyActivity.this, R.string.transfer_sent, Toast.LENGTH_LONG).show();
                        // A successful submit reloads from the server, so the screen shows
                        // whatever state the server now reports instead of patching the form.
                        load();
                    } else {
                        // A server-supplied error message takes priority over the generic failure
                        // text.
                        formError(body.optString("error", getString(R.string.transfer_send_failed)));
                    }
                }
                @Override public void onError(String message) {
                    sending = false; btnSend.setEnabled(true); btnSend.setText(R.string.transfer_send);
                    formError(getString(R.string.transfer_send_failed));
                }
            });
    }

    private void formError(String msg) { tvFormError.setText(msg); tvFormError.setVisibility(View.VISIBLE); }

    // ── status ──────────────────────────────────────────────────────────
    private void showStatus(JSONObject t) {
        String from = t.optString("fromBarangay", "");
        String to   = t.optString("toBarangay", "");
        int step    = t.optInt("step", 1);

        LinearLayout card = card();
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView cap = caption(getString(R.string.transfer_your_request));
        top.addView(cap, new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(pill(getString(R.string.transfer_waiting), 0xFFFFF4E5, 0xFFB54708));
        card.addView(top);

        TextView route = text(from + "  →  " + to, 16f, semibold, ContextCompat.getColor(this, R.color.home_text_primary));
        route.setPadding(0, dp(10), 0, dp(4));
        card.addView(route);
        card.addView(text(t.optString("newAddress", ""), 13f, regular, 0xFF475467));

        LinearLayout steps = card();
        steps.addView(caption(getString(R.string.transfer_steps)));
        // The "sent" row is always drawn as done, because an open request has by definition been
        // submitted.
        stepRow(steps, true, getString(R.string.transfer_step_sent), when(t.optString("createdAt","")), true);
        boolean approved = step >= 2;
        stepRow(steps, approved,
            approved ? getString(R.string.transfer_step_approved, from) : getString(R.string.transfer_step_waiting, from),
            getString(R.string.transfer_step_current) + (approved ? " · " + when(t.optString("fromApprovedAt","")) : ""), true);
        // The last row is always drawn pending and has no connector line below it.
        stepRow(steps, false, getString(R.string.transfer_step_waiting, to), getString(R.string.transfer_step_new), false);

        note(getString(R.string.transfer_still_resident, from), 0xFFF2F4F7, 0xFF344054);

        TextView cancel = button(getString(R.string.transfer_cancel), false);
        cancel.setOnClickListener(v ->
            new AlertDialog.Builder(this)
                .setTitle(R.string.transfer_cancel_title)
                .setMessage(R.string.transfer_cancel_body)
                .setPositiveButton(R.string.transfer_cancel_yes, (dd, w) -> cancel(t.optInt("id")))
                .setNegativeButton(R.string.transfer_keep, null)
                .show());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, dp(50));
        clp.setMargins(dp(20), dp(20), dp(20), 0);
        container.addView(cancel, clp);
    }

    /**
     * Posts a JSON cancel action and reloads the screen on success. Errors are shown only as
     * toasts, because the status view has no error text view; a JSONException while building the
     * body is swallowed and nothing is sent.
     */
    private void cancel(int id) {
        try {
            JSONObject p = new JSONObject(); p.put("action", "cancel"); p.put("transfer_id", id);
            ApiClient.getInstance(this).post(API, p, new ApiClient.JsonCallback() {
                @Override public void onSuccess(int httpCode, JSONObject body) {
                    if (body.optBoolean("success", false)) {
                        Toast.makeText(TransferResidencyActivity.this, R.string.transfer_cancelled, Toast.LENGTH_LONG).show();
                        load();
                    } else Toast.makeText(TransferResidencyActivity.this, body.optString("error", getString(R.string.transfer_send_failed)), Toast.LENGTH_LONG).show();
                }
                @Override public void onError(String message) { Toast.makeText(TransferResidencyActivity.this, R.string.transfer_send_failed, Toast.LENGTH_LONG).show(); }
            });
        } catch (Exception ignored) { }
    }

    private void lastResult(JSONObject t) {
        // Only the "Declined" and "Moved" statuses produce a note; any other status of the last
        // request shows nothing.
        if ("Declined".equals(t.optString("status"))) {
            String by = t.optString("declinedBy",""), why = t.optString("declineReason","");
            note(getString(R.string.transfer_declined_title, by) + "\n“" + why + "”\n" + getString(R.string.transfer_declined_body),
                0xFFFEF3F2, 0xFFB42318);
        } else if ("Moved".equals(t.optString("status"))) {
            note(getString(R.string.transfer_moved, t.optString("toBarangay",""), when(t.optString("closedAt",""))),
                0xFFECFDF3, 0xFF067647);
        }
    }

    // ── UI helpers ──
    private void stepRow(LinearLayout parent, boolean done, String title, String sub, boolean lineBelow) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout rail = new LinearLayout(this); rail.setOrientation(LinearLayout.VERTICAL); rail.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView dot = new ImageView(this);
        android.graphics.drawable.GradientDrawable db = new android.graphics.drawable.GradientDrawable(); db.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        if (done) { db.setColor(0xFF12B76A); dot.setImageResource(R.drawable.ui_ic_check); dot.setColorFilter(0xFFFFFFFF); dot.setPadding(dp(5),dp(5),dp(5),dp(5)); }
        else { db.setColor(0xFFFFFAEB); db.setStroke(dp(2.5f), 0xFFF79009); }
        dot.setBackground(db);
        rail.addView(dot, new LinearLayout.LayoutParams(dp(26), dp(26)));
        if (lineBelow) { View ln = new View(this); ln.setBackgroundColor(done ? 0xFF12B76A : 0xFFD0D5DD);
            // Height 0 with weight 1 lets the connector fill whatever height the rail has left
            // below the dot, so it stretches with the text column.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(2), 0, 1f); llp.topMargin = dp(2); rail.addView(ln, llp); }
        row.addView(rail, new LinearLayout.LayoutParams(dp(26), -1));

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        // The extra bottom padding makes room for the connector to reach the next dot; the last
        // row has none.
        col.setPadding(dp(12), dp(2), 0, lineBelow ? dp(16) : 0);
        col.addView(text(title, 14.5f, semibold, ContextCompat.getColor(this, R.color.home_text_primary)));
        col.addView(text(sub, 12.5f, regular, 0xFF667085));
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = dp(10);
        parent.addView(row, rlp);
    }

    /**
     * The card is added to container before it is returned, so the order of card() calls fixes the
     * card order on screen and callers only fill it.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.ui_card);
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(20), dp(14), dp(20), 0);
        container.addView(c, lp); return c;
    }

    private void note(String msg, int bg, int fg) {
        TextView t = text(msg, 12.5f, regular, fg); t.setLineSpacing(0, 1.2f);
        t.setPadding(dp(14), dp(12), dp(14), dp(12));
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(dp(14)); g.setColor(bg); t.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(20), dp(14), dp(20), 0); container.addView(t, lp);
    }

    /**
     * Small bold muted text with wide letter spacing, used for section headings.
     */
    private android.widget.TextView caption(String s) { TextView t = text(s, 11f, bold, ContextCompat.getColor(this, R.color.ui_muted)); t.setLetterSpacing(0.09f); return t; }

    private android.widget.TextView pill(String s, int bg, int fg) {
        TextView t = text(s, 11.5f, semibold, fg);
        t.setIncludeFontPadding(false); t.setPadding(dp(10), dp(4), dp(10), dp(4));
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        // A 999dp radius is larger than any pill height, so the ends are always fully round.
        g.setCornerRadius(dp(999)); g.setColor(bg); t.setBackground(g); return t;
    }

    private void label(String s, boolean required) {
        TextView t = text(s, 13f, semibold, 0xFF344054);
        // The span covers both characters (0 to 2): the space and the red asterisk that marks a
        // required field.
        if (required) { android.text.SpannableString sp = new android.text.SpannableString(" *");
            sp.setSpan(new android.text.style.ForegroundColorSpan(ContextCompat.getColor(this, R.color.home_danger)), 0, 2, 0);
            t.append(sp); }
        LinearLayout.LayoutParams lp = fieldLp(); lp.topMargin = dp(16); lp.bottomMargin = dp(6);
        container.addView(t, lp);
    }

    private void hint(String s) {
        TextView t = text(s, 11.5f, regular, 0xFF667085);
        LinearLayout.LayoutParams lp = fieldLp(); lp.topMargin = dp(4);
        container.addView(t, lp);
    }

    private TextView field(String s) {
        TextView t = text(s, 15f, regular, ContextCompat.getColor(this, R.color.home_text_primary));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinHeight(dp(50)); t.setPadding(dp(14), dp(10), dp(14), dp(10));
        return t;
    }

    private EditText input(String hint, boolean multi) {
        EditText e = new EditText(this); e.setHint(hint);
        e.setTypeface(regular); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        e.setTextColor(ContextCompat.getColor(this, R.color.home_text_primary));
        e.setHintTextColor(ContextCompat.getColor(this, R.color.ui_muted));
        e.setBackgroundResource(R.drawable.bg_phone_box_normal);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The address is capped at 255 characters and the reason at 500; the server receives what
        // these filters allow, after trimming.
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(multi ? 500 : 255) });
        if (multi) { e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            e.setMinLines(3); e.setGravity(Gravity.TOP | Gravity.START); }
        else { e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); e.setMinHeight(dp(50)); }
        return e;
    }

    private android.widget.TextView button(String s, boolean primary) {
        TextView b = text(s, 15f, bold, primary ? 0xFFFFFFFF : 0xFFB42318);
        b.setGravity(Gravity.CENTER); b.setClickable(true); b.setFocusable(true);
        if (primary) b.setBackgroundResource(R.drawable.ui_btn_primary);
        else {
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setCornerRadius(dp(14)); g.setColor(0xFFFFFFFF); g.setStroke(dp(1.5f), 0xFFFDA29B); b.setBackground(g);
        }
        return b;
    }

    /**
     * Returns a new instance each call, so callers can change its margins without affecting other
     * views.
     */
    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(20), 0, dp(20), 0); return lp;
    }

    private TextView text(String s, float sp, Typeface tf, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTypeface(tf); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color); return t;
    }

    /**
     * Converts a server timestamp in "yyyy-MM-dd HH:mm:ss" to a short "MMM d, h:mm a" form in the
     * US locale. Null, empty or the literal text "null" give an empty string; a string that fails
     * to parse is shown unchanged.
     */
    private static String when(String raw) {
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return "";
        try { java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(raw);
            return d == null ? raw : new java.text.SimpleDateFormat("MMM d, h:mm a", java.util.Locale.US).format(d); }
        catch (Exception e) { return raw; }
    }

    /**
     * Converts dp to pixels with rounding; at density 3.0, dp(1.5f) is 4.5, which rounds to 5 px.
     */
    private int dp(float v) { return Math.round(getResources().getDisplayMetrics().density * v); }
}
