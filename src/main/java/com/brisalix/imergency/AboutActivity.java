package com.brisalix.imergency;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/** About the app: its version. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_about);
        SettingsActivity.applyBars(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        // As on Settings: a missing version name leaves just the app's name.
        ((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.app_name)
                + (version == null || version.isEmpty() ? "" : " " + version));
    }
}
