/*
 * Hosts a bottom navigation bar whose four tabs and centre report button shrink while pressed and
 * spring back on release. Insets pad the root for the system bars and keyboard. A shared touch
 * helper animates each view and converts a finger lift into a click, so any click listeners set on
 * these views still run.
 */
package com.brisalix.imergency;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivityBottomNav extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main_bottom_nav);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding follows the larger of navigation bar and keyboard, lifting the bar
            // above an open keyboard.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        // Find navigation LinearLayouts
        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navChat = findViewById(R.id.nav_chat);
        LinearLayout navAnnounce = findViewById(R.id.nav_announce);
        LinearLayout navTips = findViewById(R.id.nav_tips);

        // Find center emergency circle
        android.widget.FrameLayout navReportCenter = findViewById(R.id.nav_report_center);

        // Apply squeeze effects for navigation clicks
        if (navHome != null) applySqueezeAnimation(navHome);
        if (navChat != null) applySqueezeAnimation(navChat);
        if (navAnnounce != null) applySqueezeAnimation(navAnnounce);
        if (navTips != null) applySqueezeAnimation(navTips);
        if (navReportCenter != null) applySqueezeAnimation(navReportCenter);

        // Center button click has no action
        if (navReportCenter != null) {
            navReportCenter.setOnClickListener(v -> {
            });
        }
    }

    /**
     * Helper to trigger a smooth squeeze animation on touch and an accessible click action.
     */
    private void applySqueezeAnimation(View view) {
        // Returning true consumes the whole gesture, so the view's own click detection never runs;
        // calling performClick on ACTION_UP restores click listeners and accessibility click
        // events.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                    // Cancel only restores the scale, so a gesture taken over by a parent does not
                    // click.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    break;
            }
            return true; // Consume the touch event
        });
    }
}
