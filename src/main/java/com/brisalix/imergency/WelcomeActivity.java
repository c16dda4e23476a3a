package com.brisalix.imergency;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shown after the first-run tour of Home; Continue returns to Home. */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Home started this screen and stays below it, so finishing goes back there.
        findViewById(R.id.btn_welcome_continue).setOnClickListener(v -> finish());
    }
}
