package com.brisalix.imergency;

import androidx.appcompat.app.AppCompatActivity;

/** Bug report screen. Its Settings row is switched off (Features.REPORT_BUG is false). */
public class ReportBugActivity extends AppCompatActivity {
}
