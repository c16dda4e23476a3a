package com.brisalix.imergency;

import android.app.Activity;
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

        TextView title = new TextView(this);
        title.setText("iMERGEncy stopped");
        TextView message = new TextView(this);
        message.setText("Something went wrong and the app had to close. A report was saved and "
                + "will be sent the next time you open the app.");
        Button restart = new Button(this);
        restart.setText("Restart");
        restart.setOnClickListener(v -> {
            Intent splash = new Intent(this, SplashActivity.class);
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splash);
            finish();
        });
        setContentView(screen(this, title, message, restart));
    }

    /** A centred title, message and button on the app's background; MaintenanceActivity's too. */
    static LinearLayout screen(Activity activity, TextView title, TextView message, Button button) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = Ui12.dpi(activity, 32);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(ContextCompat.getColor(activity, R.color.bg_main));

        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(activity, R.color.brand_navy));
        Typeface bold = ResourcesCompat.getFont(activity, R.font.poppins_semibold);
        if (bold != null) title.setTypeface(bold);
        root.addView(title);

        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, Ui12.dpi(activity, 10), 0, Ui12.dpi(activity, 24));
        root.addView(message);

        root.addView(button);
        return root;
    }
}
