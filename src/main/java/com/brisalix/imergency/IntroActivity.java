package com.brisalix.imergency;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First-run welcome, opened by SplashActivity while {@code app_prefs/isFirstTime} is unset or
 * true. "Get started" leads to the sign-in screen.
 *
 * <p>This screen never writes {@code isFirstTime}: only a successful sign-in clears it, so a user
 * who leaves before signing in sees the intro again on the next start.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.startButton).setOnClickListener(v -> {
            startActivity(new Intent(IntroActivity.this, LoginActivity.class));
            // Finished so Back from the login screen leaves the app instead of returning here.
            finish();
        });
    }
}
