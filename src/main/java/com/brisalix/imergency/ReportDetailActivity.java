package com.brisalix.imergency;

import androidx.appcompat.app.AppCompatActivity;

/** One report of the signed-in resident, opened with the int extra {@code report_id}. */
public class ReportDetailActivity extends AppCompatActivity {
}
