/*
 * Gates the app behind a privacy notice that must be accepted before the user continues. The
 * static helpers decide when the notice is due by comparing a timestamp kept in the "privacy_note"
 * preferences under "at_" plus a mode against 30 days, and they build or start the launching
 * intent. onCreate lays out the notice and wires an agree checkbox to the accept button. Accepting
 * posts to privacy_accept.php; on success, done stores the timestamp and starts the follow-up
 * intent carried in the extras. Signing out posts to logout.php and restarts at LoginActivity
 * whatever the server answers. The static sShowing flag is shared between showMonthlyIfDue,
 * onCreate and onDestroy.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brisalix.imergency.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Privacy Notice a user must accept before entering the app.
 *
 * <p>Shown after sign-in and again once 30 days have passed since the last
 * local acceptance. Accepting is recorded on the server and cached locally;
 * the only way out without accepting is signing out.</p>
 */
public class PrivacyNoteActivity extends AppCompatActivity {

    /** SharedPreferences file name. */
    private static final String PREFS = "privacy_note";
    /** 30 days in ms. */
    private static final long MONTH_MS = 2592000000L;

    /** Why the notice is being shown. */
    public static final String REASON_SIGNIN = "signin";
    /**
     * onCreate treats any reason extra other than this value as sign-in, and accept sends the
     * chosen reason to the server as the "reason" field.
     */
    public static final String REASON_MONTHLY = "monthly";

    /**
     * Extra keys written by afterSignIn and showMonthlyIfDue; EXTRA_NEXT holds a whole Intent as a
     * Parcelable that done reads back.
     */
    private static final String EXTRA_MODE = "pn_mode";
    private static final String EXTRA_REASON = "pn_reason";
    private static final String EXTRA_NEXT = "pn_next";

    public static final String MODE_RESIDENT = "resident";
    /**
     * Both are fixed in onCreate; mode forms the preference key that done writes the acceptance
     * time under.
     */
    private String mode;
    private String reason;

    /**
     * Stops a second accept request while one is in flight; only fail clears it, because done
     * finishes the activity.
     */
    private boolean busy = false;

    /** Suppresses the monthly nudge while the notice is already displayed. */
    private static boolean sShowing = false;

    /** Builds the sign-in notice; {@code next} is started once the notice is accepted. */
    public static Intent afterSignIn(Context c, String panelMode, Intent next) {
        // A null next is simply left out, so after acceptance the notice only finishes and
        // whatever screen lies beneath shows again.
        Intent i = new Intent(c, PrivacyNoteActivity.class);
        i.putExtra(EXTRA_MODE, panelMode);
        i.putExtra(EXTRA_REASON, REASON_SIGNIN);
        if (next != null) i.putExtra(EXTRA_NEXT, next);
        return i;
    }

    /** Shows the notice again if the mode's 30-day acceptance has expired. */
    public static void showMonthlyIfDue(Context c, String panelMode) {
        // The flag is set before startActivity so that a second call made before onCreate runs
        // does not stack a second notice; onDestroy clears it. Being static, it lasts for the
        // process.
        if (sShowing || !isDue(c, panelMode)) return;
        sShowing = true;
        Intent i = new Intent(c, PrivacyNoteActivity.class);
        i.putExtra(EXTRA_MODE, panelMode);
        i.putExtra(EXTRA_REASON, REASON_MONTHLY);
        c.startActivity(i);
    }

    public static boolean isDue(Context c, String panelMode) {
        // Example: with acceptance at time T, a check at exactly T plus 30 days gives a difference
        // equal to MONTH_MS, which is not greater, so it is not due; one millisecond later it is.
        // A never-accepted mode reads 0, so it is always due.
        return System.currentTimeMillis() - lastAccepted(c, panelMode) > MONTH_MS;
    }

    /** Never accepted reads as 0, so the notice is always due. */
    private static long lastAccepted(Context c, String panelMode) {
        // With panelMode equal to MODE_RESIDENT the key is "at_resident", the same key done
        // writes.
        return prefs(c).getLong("at_" + panelMode, 0L);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set here as well because a launch through afterSignIn never touches the flag.
        sShowing = true;

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_privacy_note);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pad the content root by the bar insets so every child,
            // including the footer, sits inside the visible region.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Acceptance is always recorded under the resident mode.
        mode = MODE_RESIDENT;
        // A missing or unknown reason extra falls back to sign-in, so the monthly wording and tag
        // appear only for an explicit monthly launch.
        reason = REASON_MONTHLY.equals(getIntent().getStringExtra(EXTRA_REASON))
                ? REASON_MONTHLY : REASON_SIGNIN;
        boolean monthly = REASON_MONTHLY.equals(reason);

        ViewGroup tags = findViewById(R.id.pnTags);
        // The tag is the only child added to pnTags, and only on a monthly review.
        if (monthly) tags.addView(tag("Monthly review", R.drawable.ui_ic_clock,
                0xFFFFF4E0, 0xFFB54708));

        TextView title = findViewById(R.id.pnTitle);
        TextView sub = findViewById(R.id.pnSub);
        TextView agreeText = findViewById(R.id.pnAgreeText);
        LinearLayout items = findViewById(R.id.pnItems);

        findViewById(R.id.pnHero).setBackground(Ui12.rounded(this, 0xFFEEF3FB, 14, 0, 0));

        // Only the framing sentence differs between sign-in and monthly review.
        title.setText("Data Privacy Notice");
        sub.setText(monthly
                ? "It has been 30 days since you last agreed. Please review this notice and confirm to continue using iMERGEncy."
                : "Please read this notice before you continue using iMERGEncy.");

        // Sections are numbered 1 to 5 in call order; addSection draws a divider before every
        // section except the first, because it checks the container's child count.
        addSection(items, 1, "Information we collect",
                "Your name, birthdate, sex, contact number, email address, home address, barangay, "
                        + "valid ID, and any assistance needs you declare (such as PWD, pregnancy or medical needs). "
                        + "When you send a report or SOS, we also collect your location and the photos you take.");
        addSection(items, 2, "Why we collect it",
                "To verify your identity, send your reports and SOS to the proper office, "
                        + "and contact you during an emergency.");
        addSection(items, 3, "Who can access it",
                "Only authorized personnel of your barangay and of the government offices "
                        + "handling your report (such as MDRRMO, BFP and PNP). Your information "
                        + "is never sold or used for any other purpose.");
        addSection(items, 4, "Your responsibility",
                "You are responsible for every report, SOS, photo and piece of information you send through iMERGEncy. "
                        + "False, misleading or prank reports may lead to the suspension of your account and may make you liable under applicable laws.");
        addSection(items, 5, "Your rights",
                "Under the Data Privacy Act of 2012 (RA 10173), you may request access to, "
                        + "correction of, or deletion of your personal information through your "
                        + "barangay or the iMERGEncy support team.");

        agreeText.setText("I have read and understood this Data Privacy Notice. "
                + "I consent to the collection and use of my personal information "
                + "as stated above, and I accept responsibility for the reports and "
                + "information I send.");

        // The agree button is only enabled while the checkbox is checked
        CheckBox cb = findViewById(R.id.pnAgree);
        TextView agree = findViewById(R.id.pnBtnAgree);
        View agreeRow = findViewById(R.id.pnAgreeRow);
        // Starts from the unchecked state; the listener then repaints the button and row on every
        // change, so the button is enabled only while the box is checked.
        renderAgree(agree, agreeRow, false);
        cb.setOnCheckedChangeListener((v, on) -> renderAgree(agree, agreeRow, on));
        // Tapping anywhere on the checkbox row toggles the checkbox
        findViewById(R.id.pnAgreeRow).setOnClickListener(v -> cb.toggle());
        // accept does not read the checkbox itself and relies on renderAgree having disabled the
        // button while the box is unchecked.
        agree.setOnClickListener(v -> accept());
        Ui12.pressable(agree);
        findViewById(R.id.pnBtnSignOut).setOnClickListener(v -> signOut());

        // Back must never dismiss the notice; send the task to the background instead
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Moving the task back keeps this activity alive, so the notice is still on top when
            // the user returns.
            @Override public void handleOnBackPressed() { moveTaskToBack(true); }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets a later showMonthlyIfDue launch the notice again.
        sShowing = false;
    }

    // Accept

    private void accept() {
        if (busy) return;
        busy = true;
        TextView agree = findViewById(R.id.pnBtnAgree);
        // Disabling the button and setting busy both block repeat taps while the request runs.
        agree.setEnabled(false);
        agree.setText("Saving…");

        JSONObject data = new JSONObject();
        // put only throws for a null key or a non-finite number, neither of which can occur here,
        // so the exception is ignored.
        try { data.put("reason", reason); } catch (JSONException ignored) { }

        ApiClient.JsonCallback callback = new ApiClient.JsonCallback() {
            @Override public void onSuccess(int code, JSONObject json) {
                // Only a "success" value of true counts as accepted; otherwise the message shown
                // tries "message", then "error", then the fixed retry text.
                if (json.optBoolean("success", false)) { done(); return; }
                // A 401 means the session is gone, so sign out instead of showing an error.
                if (code == 401) signOut();
                else fail(json.optString("message", json.optString("error", "Could not save. Please try again.")));
            }
            // Transport errors take the same path as a refused save and re-enable the button.
            @Override public void onError(String m) { fail(m); }
        };
        ApiClient api = ApiClient.getInstance(this);
        api.post("privacy_accept.php", data, callback);
    }

    private void fail(String msg) {
        busy = false;
        TextView agree = findViewById(R.id.pnBtnAgree);
        agree.setEnabled(true);
        CheckBox cb = findViewById(R.id.pnAgree);
        // renderAgree overrides the enable above with the current checkbox state and replaces the
        // "Saving…" label with the normal one.
        renderAgree(agree, findViewById(R.id.pnAgreeRow), cb.isChecked());
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void done() {
        // apply writes asynchronously; the stored time is what isDue compares against on later
        // checks.
        prefs(this).edit().putLong("at_" + mode, System.currentTimeMillis()).apply();

        // The follow-up screen starts before this one finishes, so the notice is replaced rather
        // than revealing an empty task.
        Intent next = getIntent().getParcelableExtra(EXTRA_NEXT);
        if (next != null) startActivity(next);
        finish();
    }

    // Sign out

    private void signOut() {
        JSONObject data = new JSONObject();
        ApiClient.JsonCallback callback = new ApiClient.JsonCallback() {
            // Both outcomes sign out locally, so a failed logout request cannot leave the user
            // stuck on the notice.
            @Override public void onSuccess(int code, JSONObject json) { residentSignedOut(); }
            @Override public void onError(String m) { residentSignedOut(); }
        };
        ApiClient api = ApiClient.getInstance(this);
        api.post("logout.php", data, callback);
    }

    private void residentSignedOut() {
        // The stored cookies are cleared before the login screen opens, so later requests do not
        // carry them.
        ApiClient.getInstance(this).clearCookies();
        restart(LoginActivity.class);
    }

    private void restart(Class<?> dest) {
        Intent i = new Intent(this, dest);
        // Clear the back stack so back cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Paints the primary button and the checkbox row from one state so the
     * two can never disagree: accent when agreed, grey when not.
     */
    private void renderAgree(TextView agree, View row, boolean on) {
        agree.setEnabled(on);
        // Alpha is reset so the disabled look comes only from the grey colors below, not from
        // transparency.
        agree.setAlpha(1f);
        if (on) {
            agree.setBackgroundResource(R.drawable.ui_btn_primary);
            agree.setTextColor(0xFFFFFFFF);
            agree.setText("I Agree and Continue");
        } else {
            agree.setBackground(Ui12.rounded(this, 0xFFE4E7EC, 16, 0, 0));
            agree.setTextColor(0xFF475467);
            agree.setText("I Agree and Continue");
        }

        // The checked row gets a 2-pixel blue border on a light blue fill; the unchecked row gets
        // a 1-pixel grey border on white.
        row.setBackground(Ui12.rounded(this, on ? 0xFFF5F9FF : 0xFFFFFFFF, 14,
                on ? 2 : 1, on ? 0xFF0D6CEB : 0xFFD0D5DD));
    }

    // Small view builders

    private TextView tag(String text, int iconRes, int pillColor, int inkColor) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(11f);
        t.setTextColor(inkColor);
        Typeface bold = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins_semibold);
        if (bold != null) t.setTypeface(bold);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(10), dp(6), dp(10), dp(6));
        t.setBackground(Ui12.rounded(this, pillColor, 12, 0, 0));
        // An iconRes of 0 means a text-only tag.
        if (iconRes != 0) {
            Drawable d = ContextCompat.getDrawable(this, iconRes);
            if (d != null) {
                // mutate gives this copy its own state, so the tint does not spread to other users
                // of the same drawable.
                d = d.mutate();
                d.setBounds(0, 0, dp(12), dp(12));
                d.setTint(inkColor);
                t.setCompoundDrawablesRelative(d, null, null, null);
                t.setCompoundDrawablePadding(dp(6));
            }
        }
        return t;
    }

    private void addSection(LinearLayout parent, int num, String heading, String body) {
        // Hairline between sections, not around them.
        if (parent.getChildCount() > 0) {
            View line = new View(this);
            line.setBackgroundColor(0xFFEEF2F7);
            // Math.max keeps the divider at least one pixel tall if dp(1) rounds to 0 on a screen
            // density below 0.5.
            parent.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(14), 0, dp(14));

        TextView n = new TextView(this);
        n.setText(String.valueOf(num));
        n.setGravity(Gravity.CENTER);
        n.setTextSize(12f);
        n.setTextColor(0xFF0B3F90);
        n.setIncludeFontPadding(false);
        Typeface bold = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins_bold);
        if (bold != null) n.setTypeface(bold);
        n.setBackground(Ui12.rounded(this, 0xFFEEF3FB, 12, 0, 0));
        // The number is hidden from accessibility because the row's content description already
        // begins with it.
        n.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(n, new LinearLayout.LayoutParams(dp(24), dp(24)));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        TextView h = new TextView(this);
        h.setText(heading);
        h.setTextSize(14f);
        h.setTextColor(ContextCompat.getColor(this, R.color.ui_ink));
        Typeface semi = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins_semibold);
        if (semi != null) h.setTypeface(semi);
        col.addView(h);

        TextView b = new TextView(this);
        b.setText(body);
        b.setTextSize(12.5f);
        b.setTextColor(ContextCompat.getColor(this, R.color.ui_slate));
        Typeface reg = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppins);
        if (reg != null) b.setTypeface(reg);
        b.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(4);
        col.addView(b, blp);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        clp.setMarginStart(dp(12));
        row.addView(col, clp);

        // Example: section 2 is read as "2. Why we collect it. To verify your identity, …".
        row.setContentDescription(num + ". " + heading + ". " + body);
        parent.addView(row);
    }

    private int dp(int v) {
        // Rounds to the nearest pixel; for example, dp(14) at density 2.75 gives 38.5, which
        // rounds to 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
