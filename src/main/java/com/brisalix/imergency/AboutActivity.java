package com.brisalix.imergency;

import androidx.appcompat.app.AppCompatActivity;

/** About the app: its version. */
public class AboutActivity extends AppCompatActivity {
}
