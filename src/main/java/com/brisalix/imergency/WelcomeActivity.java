package com.brisalix.imergency;

import androidx.appcompat.app.AppCompatActivity;

/** Shown after the first-run tour of Home; Continue returns to Home. */
public class WelcomeActivity extends AppCompatActivity {
}
