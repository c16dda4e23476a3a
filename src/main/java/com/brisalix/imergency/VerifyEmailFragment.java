package com.brisalix.imergency;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.brisalix.imergency.network.ApiClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration step that verifies the six-digit code sent by email.
 *
 * <h3>Failure modes</h3>
 * <ul>
 *   <li><b>Wrong code</b> — the boxes shake and turn red; the digits stay until they are changed.</li>
 *   <li><b>Expired code</b> — the boxes switch off, the keyboard hides and a "send new code"
 *       button appears.</li>
 *   <li><b>Create failed after a correct code</b> — back to the enter state, boxes cleared
 *       (unless a new code is needed, which locks the screen as expired).</li>
 * </ul>
 *
 * <h3>Input</h3>
 * A single hidden EditText drawn as six boxes. The EditText's whole content is the code; every
 * change is diffed against the slots and the field is rewritten to match them.
 */
public class VerifyEmailFragment extends Fragment {

    /**
     * ENTER and WRONG accept input. CHECKING, CREATING and EXPIRED lock it, both in the watcher
     * and through the disabled field.
     */
    private static final int ENTER = 0, CHECKING = 1, WRONG = 2, EXPIRED = 3, CREATING = 4;

    private SharedRegistrationViewModel vm;
    private TextView tvSentTo, tvStatus, tvExpired, chipResend;
    private LinearLayout boxes;
    private EditText etCode;
    private View chips, btnSendNew;
    private final TextView[] box = new TextView[6];
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int state = ENTER;
    /** Suppresses the TextWatcher while we write to the EditText ourselves. */
    private boolean ignoreText = false;
    /** The digits that came back wrong — retyping the same digits keeps the error. */
    private String wrongDigits = "";

    /** What is on screen = what was typed. The backing field for the six boxes. */
    private final char[] slots = {' ', ' ', ' ', ' ', ' ', ' '};

    // Edit geometry, captured in beforeTextChanged and consumed in afterTextChanged.
    private int editStart, editCount, editAfter;

    // ── Lifecycle ────────────────────────────────────────────────────────────
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verify_email, container, false);
        vm = new ViewModelProvider(requireActivity()).get(SharedRegistrationViewModel.class);

        tvSentTo   = v.findViewById(R.id.tvVerifySentTo);
        tvStatus   = v.findViewById(R.id.tvVerifyStatus);
        tvExpired  = v.findViewById(R.id.tvVerifyExpired);
        chipResend = v.findViewById(R.id.chipVerifyResend);
        chips      = v.findViewById(R.id.verifyChips);

        // Build the six boxes.
        boxes = v.findViewById(R.id.verifyBoxes);
        Typeface semi = ResourcesCompat.getFont(requireContext(), R.font.poppins_semibold);
        for (int i = 0; i < 6; i++) {
            TextView t = new TextView(requireContext());
            t.setGravity(Gravity.CENTER);
            t.setTextSize(24);
            if (semi != null) t.setTypeface(semi);
            t.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_ink));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) lp.setMarginStart(dp(8));
            boxes.addView(t, lp);
            box[i] = t;
        }

        etCode = v.findViewById(R.id.etVerifyCode);
        // Clearing the filters drops any length limit, so a pasted run longer than six characters
        // reaches the watcher whole and its first six digits can still fill every box.
        etCode.setFilters(new InputFilter[0]);
        setInput(0, false);
        etCode.addTextChangedListener(watcher());

        // Anywhere on the boxes focuses the field and opens the keyboard.
        View.OnClickListener focus = x -> { if (state == ENTER || state == WRONG) showKeyboard(); };
        boxes.setOnClickListener(focus);
        etCode.setOnClickListener(focus);

        // Tapping a given box places the cursor there.
        etCode.setOnTouchListener((tv, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP && (state == ENTER || state == WRONG)
                    && tv.getWidth() > 0) {
                // The six boxes split the field's width evenly. On a 600 px field a tap at x 250
                // gives idx 2, and taps past either edge clamp to 0 or 5.
                float seg = tv.getWidth() / 6f;
                int idx = Math.max(0, Math.min(5, (int) (ev.getX() / seg)));
                etCode.requestFocus();
                // A filled box gets its digit selected, so the next keystroke replaces that digit
                // instead of inserting beside it.
                setInput(idx, slots[idx] != ' ');
                showKeyboard(false);
                renderBoxes();
                // Consuming the event keeps the platform's own cursor placement from overriding
                // the chosen box.
                return true;
            }
            return false;
        });

        v.findViewById(R.id.chipVerifyOpenMail).setOnClickListener(x -> openMail());
        chipResend.setOnClickListener(x -> {
            if (System.currentTimeMillis() >= vm.resendAllowedAt) sendNewCode();   // gated, not just greyed
        });

        btnSendNew = v.findViewById(R.id.btnVerifySendNew);
        btnSendNew.setOnClickListener(x -> sendNewCode());
        Ui12.pressable(btnSendNew);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-render whatever state the screen was left in.
        renderSentTo();
        renderAll();
        if (state == ENTER || state == WRONG)
            handler.postDelayed(this::showKeyboard, 250);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume calls renderAll, which restarts the countdown.
        handler.removeCallbacks(tick);
        hideKeyboard();
    }

    // ── Entry points, driven by the hosting activity ────────────────────────

    /** A code has been sent. Flip to entry state for the new destination. */
    public void onCodeSent() {
        if (!isAdded()) return;
        state = ENTER;
        clearSlots();
        renderSentTo();
        renderAll();
        showKeyboard();
    }

    /** Registration failed. If a new code is needed the screen locks as expired; otherwise entry restarts. */
    public void onRegisterFailed(boolean expired) {
        if (!isAdded()) return;
        state = expired ? EXPIRED : ENTER;
        // An expired failure keeps the slots; only the restart path clears them.
        if (!expired) clearSlots();
        renderAll();
    }

    // ── Input ────────────────────────────────────────────────────────────────

    private TextWatcher watcher() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                editStart = start; editCount = count; editAfter = after;
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                // setInput's own write would otherwise come back through here and recurse.
                if (ignoreText) return;
                if (state == CHECKING || state == CREATING || state == EXPIRED) {
                    // Rewriting from the slots undoes whatever was typed while entry is locked.
                    setInput(Math.min(editStart, 6), false);   // entry is locked
                    return;
                }

                // The diff: take only the digits that were inserted by this edit.
                String added = "";
                // Typing "5" at caret 2 gives start 2, after 1, so only the "5" is read. With the
                // digit at the caret selected, the edit is start 2, count 1, after 1, and the
                // digit is overwritten.
                if (editAfter > 0 && editStart + editAfter <= s.length())
                    added = s.subSequence(editStart, editStart + editAfter).toString()
                            .replaceAll("\\D", "");

                int caret;
                // Six or more digits replace all slots from the start, whatever the caret; only
                // the first six are used.
                if (added.length() >= 6) {                       // this IS a full code (e.g. paste)
                    for (int i = 0; i < 6; i++) slots[i] = added.charAt(i);
                    caret = 6;
                } else if (added.length() > 0) {                 // typed insert / partial paste
                    // A partial insert writes from the caret and stops at the last box. Pasting
                    // "12-34" at caret 4 keeps the digits "1234", fills slots 4 and 5 only, and
                    // leaves the caret at 6.
                    int i0 = Math.min(editStart, 5);
                    for (int i = 0; i < added.length() && i0 + i < 6; i++) slots[i0 + i] = added.charAt(i);
                    caret = Math.min(i0 + added.length(), 6);
                } else if (editAfter == 0 && editCount > 0) {    // delete / backspace
                    for (int i = editStart; i < editStart + editCount && i < 6; i++) slots[i] = ' ';
                    caret = Math.min(editStart, 6);
                } else {
                    caret = Math.min(editStart, 6);
                }
                setInput(caret, false);

                String code = code();

                // An error stays until the digits actually differ from the wrong ones.
                if (state == WRONG) {
                    // wrongDigits includes the spaces of code(), so only the exact six digits that
                    // failed keep the error. After onError it is empty, and the first edit of any
                    // kind returns to ENTER.
                    if (!code.equals(wrongDigits)) { state = ENTER; wrongDigits = ""; }
                }
                renderBoxes();
                renderStatus();

                // Auto-submit a complete code; the same wrong code is never resubmitted.
                if (state == ENTER && code.length() == 6 && code.indexOf(' ') < 0)
                    verify(code);
            }
        };
    }

    // ── Backend calls ────────────────────────────────────────────────────────

    private void verify(String code) {
        // The state changes before the request, which locks input and ignores taps while the call
        // is pending.
        state = CHECKING;
        hideKeyboard();
        renderAll();

        JSONObject p = new JSONObject();
        try { p.put("email", vm.codeSentTo); p.put("code", code); } catch (JSONException ignored) {}

        ApiClient.getInstance(requireContext()).post("register_verify_code.php", p,
                new ApiClient.JsonCallback() {
                    @Override public void onSuccess(int httpCode, JSONObject body) {
                        // The reply can arrive after the fragment is detached; requireActivity and
                        // requireContext would then throw.
                        if (!isAdded()) return;
                        if (body.optBoolean("success", false)) {
                            state = CREATING;
                            renderAll();
                            ((CreateAccountActivity) requireActivity())
                                    .submitRegistration(body.optString("verify_token", ""));
                            return;
                        }
                        if (body.optBoolean("expired", false)) {
                            state = EXPIRED;
                            // The server message is set before renderAll. The built-in expiry text
                            // there is only used when the view is still empty.
                            tvExpired.setText(body.optString("message",
                                    "This code expired. Send a new one; your details are still here."));
                        } else {
                            state = WRONG;
                            wrongDigits = code;                  // a retype of THESE digits won't clear it
                            tvStatus.setText(body.optString("message", "Incorrect code."));
                        }
                        renderAll();
                        if (state == WRONG) {
                            // Shake the boxes.
                            boxes.animate().translationX(dp(8)).setDuration(50).withEndAction(() -> boxes.animate().translationX(-dp(8)).setDuration(80).withEndAction(() -> boxes.animate().translationX(0f).setDuration(60).start()).start()).start();
                            showKeyboard();           // reopen the keyboard for a retype
                        }
                    }
                    @Override public void onError(String message) {
                        if (!isAdded()) return;
                        state = WRONG;
                        wrongDigits = "";                     // cleared, so the person may retry
                        clearSlots();
                        tvStatus.setText(message + " Type the code again.");
                        renderAll();
                        showKeyboard();
                    }
                });
    }

    /** Asks the hosting activity to send a new code. */
    private void sendNewCode() {
        ((CreateAccountActivity) requireActivity()).sendVerificationCode(true);
    }

    private void openMail() {
        Context c = requireContext();
        Intent gmail = c.getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
        try {
            if (gmail != null) startActivity(gmail);
            else {
                // Falls back to a chooser for any email app when Gmail is absent. An
                // ActivityNotFoundException from either launch shows a toast.
                Intent any = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                any.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(any);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, "No email app found. Open your email in a browser.", Toast.LENGTH_SHORT).show();
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    private void renderAll() {
        renderBoxes();
        renderStatus();

        boolean dead = state == EXPIRED;
        tvExpired.setVisibility(dead ? View.VISIBLE : View.GONE);
        if (dead && tvExpired.getText().length() == 0)
            tvExpired.setText("This code expired after 10 minutes. Send a new one; your details are still here.");
        btnSendNew.setVisibility(dead ? View.VISIBLE : View.GONE);
        chips.setVisibility(dead || state == CREATING ? View.GONE : View.VISIBLE);

        etCode.setEnabled(state == ENTER || state == WRONG);
        if (dead) hideKeyboard();

        renderResend();
    }

    private void renderBoxes() {
        boolean wrong = state == WRONG;
        // The box at the caret is highlighted; none once the caret is past the last box.
        int active = -1;
        int sel = etCode.getSelectionStart();
        // A caret of 6 highlights no box, which is the caret position after a full code.
        if ((state == ENTER || state == WRONG) && sel >= 0 && sel < 6) active = sel;

        for (int i = 0; i < 6; i++) {
            // In EXPIRED the digits stay in the slots but are not drawn.
            box[i].setText(slots[i] == ' ' || state == EXPIRED ? "" : String.valueOf(slots[i]));
            int bg, text = R.color.ui_ink;
            // Priority: expired beats the caret highlight, which beats the error colour; the
            // active box keeps ink text even while wrong.
            if (state == EXPIRED)       bg = R.drawable.ui_otp_box_off;
            else if (i == active)       bg = R.drawable.ui_otp_box_active;
            else if (wrong)           { bg = R.drawable.ui_otp_box_error; text = R.color.ui_red; }
            else if (state == CREATING) bg = R.drawable.ui_otp_box_ok;
            else                        bg = R.drawable.ui_otp_box;
            box[i].setBackgroundResource(bg);
            box[i].setTextColor(ContextCompat.getColor(requireContext(), text));
        }
    }

    private void renderStatus() {
        if (state == CHECKING || state == CREATING) {
            tvStatus.setText(state == CHECKING ? "Checking the code…" : "Creating your account…");
            tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_navy));
            tvStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            tvStatus.setVisibility(View.VISIBLE);
        } else if (state == WRONG) {
            tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_red));
            tvStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ui_ic_alert, 0, 0, 0);
            tvStatus.setCompoundDrawableTintList(ColorStateList
                    .valueOf(ContextCompat.getColor(requireContext(), R.color.ui_red)));
            tvStatus.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setVisibility(View.GONE);
        }
    }

    // Shows the resend countdown and re-runs every second until resending is allowed.
    private void renderResend() {
        // Removing any pending tick first keeps only one countdown running, however often this is
        // called.
        handler.removeCallbacks(tick);
        // Rounds up to whole seconds: 1 ms left gives 1, shown as "0:01", so the chip never reads
        // "0:00" while still disabled. Past the deadline the value is 0 or negative and the chip
        // is enabled.
        long left = (vm.resendAllowedAt - System.currentTimeMillis() + 999L) / 1000L;
        if (left > 0) {
            chipResend.setText("Resend in " + (left / 60) + ":" + String.format(Locale.US, "%02d", left % 60));
            chipResend.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_muted));
            chipResend.setEnabled(false);
            handler.postDelayed(tick, 1000);
        } else {
            chipResend.setText("Resend code");
            chipResend.setTextColor(ContextCompat.getColor(requireContext(), R.color.ui_blue));
            chipResend.setEnabled(true);
        }
    }

    private final Runnable tick = new Runnable() { @Override public void run() { renderResend(); } };

    // "Change" is an inline link that returns to step 1.
    private void renderSentTo() {
        // A null address still renders as "Sent to  · Change".
        String email = vm.codeSentTo == null ? "" : vm.codeSentTo;
        SpannableStringBuilder sb = new SpannableStringBuilder("Sent to ");
        int s = sb.length();
        sb.append(email);
        sb.setSpan(new StyleSpan(Typeface.BOLD), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.ui_ink)),
                s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(" · ");
        int link = sb.length();
        sb.append("Change");
        sb.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                ((CreateAccountActivity) requireActivity()).goToStep(0);
            }
            // Replaces the default link styling: blue, bold and no underline.
            @Override public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(requireContext(), R.color.ui_blue));
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
            }
        }, link, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSentTo.setText(sb);
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach onClick.
        tvSentTo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // ── Keyboard ─────────────────────────────────────────────────────────────

    private void showKeyboard() { showKeyboard(true); }

    private void showKeyboard(boolean resumeAtEnd) {
        if (!isAdded() || (state != ENTER && state != WRONG)) return;
        etCode.requestFocus();
        if (resumeAtEnd) {
            // Resumes at the first empty box, or past the end when all six are filled.
            int c = code().indexOf(' ');                       // continue where typing stopped
            setInput(c < 0 ? 6 : c, false);
        }
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etCode, 1);
    }

    private void hideKeyboard() {
        if (!isAdded() || etCode == null) return;
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
    }

    // ── Model ────────────────────────────────────────────────────────────────

    /** The entered digits, left to right. Spaces mark empty slots. */
    private String code() { return new String(slots); }

    private void clearSlots() {
        for (int i = 0; i < 6; i++) slots[i] = ' ';
        setInput(0, false);
    }

    /**
     * Makes the EditText's content match the slots and places the caret; with {@code inclusive}
     * the digit at the caret is selected. The TextWatcher is suppressed while the text is written.
     */
    private void setInput(int caret, boolean inclusive) {
        ignoreText = true;
        Editable e = etCode.getText();
        // If the field changes content, it is replaced from the slots, so whatever the keyboard
        // inserted is discarded after being read.
        if (e == null) etCode.setText(code());
        else if (!e.toString().equals(code())) e.replace(0, e.length(), code());
        ignoreText = false;

        // The caret is clamped to 0–6. A selection is only made below 6, because there is no digit
        // after the last box.
        int c = Math.max(0, Math.min(caret, 6));
        if (inclusive && c < 6) etCode.setSelection(c, c + 1);
        else etCode.setSelection(c);
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded. At density 2.75, dp(8) is 22.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
