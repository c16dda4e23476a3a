package com.brisalix.imergency;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.brisalix.imergency.network.ApiClient;

/**
 * Terminal screen shown when the signed-in account can no longer be used:
 *   • "account_declined" — a registration that was rejected
 *   • any other code     — the account was removed
 *
 * A static flag keeps only one instance showing at a time. Back is ignored; after a short delay the
 * user is signed out and sent to the login screen.
 */
public class AccountEndedActivity extends AppCompatActivity {

    private static final String EXTRA_CODE = "code";

    /**
     * Set by show() and cleared only in signOut(), so repeated show() calls while this screen is
     * up do not stack extra instances.
     */
    private static volatile boolean showing = false;

    public static void show(Context context, String code) {
        if (showing) return;
        showing = true;
        // Application context needs NEW_TASK to start an activity, and CLEAR_TASK wipes the
        // existing back stack so no signed-in screen is left behind this one.
        Intent it = new Intent(context.getApplicationContext(), AccountEndedActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        it.putExtra(EXTRA_CODE, code);
        context.getApplicationContext().startActivity(it);
    }

    private final android.os.Handler handler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private static final long LOGOUT_AFTER_MS = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String code = getIntent().getStringExtra(EXTRA_CODE);
        // Only the exact string "account_declined" picks the declined texts; null or any other
        // code shows the removed-account texts.
        boolean declined = "account_declined".equals(code);

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(dp(32), dp(32), dp(32), dp(32));
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.login_bg));

        android.widget.ImageView icon = new android.widget.ImageView(this);
        icon.setImageResource(R.drawable.ic_lock_outline);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.home_danger));
        root.addView(icon, new android.widget.LinearLayout.LayoutParams(dp(56), dp(56)));

        android.widget.TextView title = new android.widget.TextView(this);
        title.setText(getString(declined ? R.string.acct_registration_declined : R.string.acct_account_removed));
        title.setTextSize(22);
        title.setTextColor(ContextCompat.getColor(this, R.color.brand_ink));
        title.setGravity(android.view.Gravity.CENTER);
        Typeface bold = ResourcesCompat.getFont(this, R.font.poppins_semibold);
        if (bold != null) title.setTypeface(bold);
        android.widget.LinearLayout.LayoutParams tl =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.topMargin = dp(18);
        root.addView(title, tl);

        android.widget.TextView msg = new android.widget.TextView(this);
        msg.setText(getString(declined ? R.string.acct_declined_msg : R.string.acct_removed_msg));
        msg.setTextSize(15);
        msg.setTextColor(ContextCompat.getColor(this, R.color.gray));
        msg.setGravity(android.view.Gravity.CENTER);
        msg.setLineSpacing(0, 1.2f);
        Typeface reg = ResourcesCompat.getFont(this, R.font.poppins);
        if (reg != null) msg.setTypeface(reg);
        android.widget.LinearLayout.LayoutParams ml =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        ml.topMargin = dp(10);
        root.addView(msg, ml);

        // Shows the user they are being returned to the login screen rather than stuck on a dead end;
        // the screen has no button since it can't be dismissed.
        android.widget.ProgressBar progress = new android.widget.ProgressBar(this);
        android.widget.LinearLayout.LayoutParams pl =
                new android.widget.LinearLayout.LayoutParams(dp(36), dp(36));
        pl.topMargin = dp(24);
        root.addView(progress, pl);

        setContentView(root);

        // Non-dismissable — only sign-out clears it. The sign-out is delayed so the user can read
        // what happened before landing on the sign-in screen.
        getOnBackPressedDispatcher().addCallback(this,
                new androidx.activity.OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { /* non-dismissable */ }
                });
        // Runs on the main looper 2500 ms after creation; onDestroy cancels it if the activity
        // goes away first.
        handler.postDelayed(this::signOut, LOGOUT_AFTER_MS);
    }

    private void signOut() {
        // Cookies are cleared and the cached status is reset to "Active" before the login screen
        // starts, so the next session does not begin with this account's restricted state.
        ApiClient.getInstance(this).clearCookies();
        AccountStatusCache.set(this, "Active", "");
        Intent login = new Intent(this, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        // Cleared here so a later session can show this screen again.
        showing = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending signOut so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to whole pixels, for example 32 dp at density 2.75 gives 88 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
