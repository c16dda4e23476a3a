package com.brisalix.imergency;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brisalix.imergency.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network layer for Office mode.
 *
 *  - {@code Done}            the single completion callback every screen uses.
 *  - {@code get}             read a JSON endpoint under the office API folder.
 *  - {@code caseOp}          case actions; when the server asks for {@code override_claim} or
 *                            {@code confirm_close}, the user is asked first and the request is re-posted.
 *  - {@code status}          report status update as a CSRF-protected multipart post, with the same
 *                            take-over / close confirmation handling.
 *  - {@code signedOut}       sends the user back to the scanner when the session is gone.
 */
final class OfficeApi {

    /** Result delivered to every caller: success flag, parsed body (may be null), message to show. */
    interface Done { void done(boolean ok, JSONObject data, String message); }

    private OfficeApi() {}

    /* ==========  reads  ========== */

    static void get(Activity a, String queryAndParams, Done done) {
        // get resolves under the api/office/ folder, getWeb under the web root; both go through
        // wrap so sign-out and error text are handled the same way.
        OfficeSession.api(a).getAbsolute(OfficeSession.api(queryAndParams), wrap(a, done));
    }

    /** Read a JSON endpoint on the web side (outside the api/ folder). */
    static void getWeb(Activity a, String queryAndParams, Done done) {
        OfficeSession.api(a).getAbsolute(OfficeSession.web(queryAndParams), wrap(a, done));
    }

    /* ==========  case actions  ========== */

    /**
     * POST a case action with the CSRF token. If the server asks to take over the case or to
     * confirm closing it, the user is asked, then the action is re-posted with the flag set.
     */
    static void caseOp(Activity a, JSONObject body, Done done) {
        // The token is written into the caller's own body object, so it stays in place when the
        // same object is re-posted below.
        try { body.put("csrf", OfficeSession.csrf(a)); } catch (JSONException e) { }
        OfficeSession.api(a).postAbsolute(OfficeSession.web("official/report_case_action.php"), body, wrap(a, (ok, data, msg) -> {
            if (!ok && data != null) {
                // The has() check allows one prompt per flag; a second needs_override after
                // override_claim is set goes straight to done.
                if (data.optBoolean("needs_override") && !body.has("override_claim")) {
                    ask(a, "Take over this case?", msg, "Take over", () -> {
                        try { body.put("override_claim", 1); } catch (JSONException e) { }
                        // The same body is re-posted with its token and any earlier flag, so a
                        // take-over prompt can be followed by a close prompt, each at most once.
                        caseOp(a, body, done);
                    }, () -> done.done(false, data, null));
                    return;
                }
                if (data.optBoolean("needs_confirm") && !body.has("confirm_close")) {
                    ask(a, "Close the case?", msg, "Close it", () -> {
                        try { body.put("confirm_close", 1); } catch (JSONException e) { }
                        caseOp(a, body, done);
                    }, () -> done.done(false, data, null));
                    return;
                }
            }
            done.done(ok, data, msg);
        }));
    }

    /**
     * Report status update: a CSRF-protected multipart POST of the form fields. Same take-over /
     * close confirmation handling as {@link #caseOp}.
     */
    static void status(Activity a, int id, Map<String, String> fields, Done done) {
        // Copy so the caller's map is never changed; this copy carries the flags through re-posts.
        Map<String, String> f = new HashMap<>(fields);
        f.put("csrf", OfficeSession.csrf(a));
        // confirm_close is always sent, empty until the user agrees, so the repeat check below
        // tests for "1" rather than key presence.
        if (!f.containsKey("confirm_close")) f.put("confirm_close", "");
        OfficeSession.api(a).postMultipartAbsolute(OfficeSession.web("official/report_detail.php?id=" + id), f, null, wrap(a, (ok, data, msg) -> {
            if (!ok && data != null) {
                if (data.optBoolean("needs_override") && !f.containsKey("override_claim")) {
                    ask(a, "Take over this case?", msg, "Take over", () -> {
                        f.put("override_claim", "1");
                        status(a, id, f, done);
                    }, () -> done.done(false, data, null));
                    return;
                }
                if (data.optBoolean("needs_confirm") && !"1".equals(f.get("confirm_close"))) {
                    ask(a, "Close the case?", msg, "Close it", () -> {
                        f.put("confirm_close", "1");
                        status(a, id, f, done);
                    }, () -> done.done(false, data, null));
                    return;
                }
            }
            done.done(ok, data, msg);
        }));
    }

    /** SOS update: a CSRF-protected multipart POST of the form fields. */
    static void sos(Activity a, int id, Map<String, String> fields, Done done) {
        Map<String, String> f = new HashMap<>(fields);
        f.put("csrf", OfficeSession.csrf(a));
        OfficeSession.api(a).postMultipartAbsolute(OfficeSession.web("official/sos_detail.php?id=" + id), f, null, wrap(a, done));
    }

    /** JSON POST to a web endpoint, with the CSRF token added to the body. */
    static void postWeb(Activity a, String queryAndParams, JSONObject body, Done done) {
        try { body.put("csrf", OfficeSession.csrf(a)); } catch (JSONException e) { }
        OfficeSession.api(a).postAbsolute(OfficeSession.web(queryAndParams), body, wrap(a, done));
    }

    /** Start a call to the reporter; shows the outgoing-call screen on success. */
    static void callReporter(Activity a, int id) {
        JSONObject body = new JSONObject();
        try {
            body.put("op", "start");
            body.put("report_id", id);
            body.put("to", "reporter");
        } catch (JSONException e) { return; }
        postWeb(a, "official/task_call.php", body, (ok, data, msg) -> {
            // data is null after a network error; then only the message is shown, when there is
            // one.
            JSONObject place = data != null ? data.optJSONObject("call") : null;
            if (ok && place != null) TaskCalls.showOutgoing(a, place, "office");
            else if (msg != null) new OfficeUi(a).toast(msg);
        });
    }

    /* ==========  dialogs  ========== */

    static void ask(Activity a, String title, String body, String ok, Runnable onOk, Runnable onCancel) {
        // On a finishing activity no dialog appears and neither callback runs, so that request's
        // done is never called.
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(ok, (d, w) -> onOk.run())
                .setNegativeButton("Cancel", (d, w) -> { if (onCancel != null) onCancel.run(); })
                .setOnCancelListener(d -> { if (onCancel != null) onCancel.run(); })
                .show();
    }

    /* ==========  plumbing  ========== */

    private static ApiClient.JsonCallback wrap(Activity a, Done done) {
        return new ApiClient.JsonCallback() {
            @Override public void onSuccess(int code, JSONObject data) {
                // A dead session takes precedence: done is not called and the screen is replaced
                // by the scanner.
                if (OfficeSession.isSignedOut(code, data)) {
                    signedOut(a, data != null ? data.optString("error", null) : null);
                    return;
                }
                // Success needs both the body flag and a non-error status; 200 with success false,
                // or 500 with success true, both count as failed.
                boolean ok = data != null && data.optBoolean("success", false) && code < 400;
                String message = data != null
                        ? (ok ? data.optString("message", null)
                              : data.optString("error", "That did not work. Please try again."))
                        : null;
                // The maintenance flag replaces the message even when ok is true.
                if (data != null && data.optBoolean("maintenance", false))
                    message = data.optString("message", "iMERGEncy is under maintenance. Please try again later.");
                done.done(ok, data, message);
            }

            @Override public void onError(String message) {
                done.done(false, null, message);
            }
        };
    }

    /** Session is gone: back to the scanner, carrying the reason. */
    static void signedOut(Activity a, String reason) {
        // When already signed out on the scanner, restarting it would only reopen the same screen.
        if (!OfficeSession.signedIn(a) && a instanceof OfficeScanActivity) return; // already on the scanner
        OfficeSession.signOutLocal(a);
        Intent i = new Intent(a, OfficeScanActivity.class);
        i.putExtra(OfficeScanActivity.EXTRA_SIGNED_OUT,
                reason != null && !reason.isEmpty() ? reason
                        : "Office mode is signed out. Scan your office's code to sign in again.");
        // Clearing the task drops every office screen, so back cannot return to one without a
        // session.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(i);
        a.finish();
    }
}
