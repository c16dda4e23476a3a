package com.brisalix.imergency;

/** The report tab (bottom nav centre button). */
public class ReportActivity extends BaseActivity {
}
