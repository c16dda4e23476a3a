package com.brisalix.imergency;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * Shown by CrashReporter after an uncaught exception: says the app stopped and offers a restart,
 * which goes back through SplashActivity. Exempt from the app lock.
 */
public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = dp(32);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_main));

        TextView title = new TextView(this);
        title.setText("iMERGEncy stopped");
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(this, R.color.brand_navy));
        Typeface bold = ResourcesCompat.getFont(this, R.font.poppins_semibold);
        if (bold != null) title.setTypeface(bold);
        root.addView(title);

        TextView message = new TextView(this);
        message.setText("Something went wrong and the app had to close. A report was saved and "
                + "will be sent the next time you open the app.");
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(10), 0, dp(24));
        root.addView(message);

        Button restart = new Button(this);
        restart.setText("Restart");
        restart.setOnClickListener(v -> {
            Intent splash = new Intent(this, SplashActivity.class);
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splash);
            finish();
        });
        root.addView(restart);

        setContentView(root);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
