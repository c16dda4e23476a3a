package com.brisalix.imergency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the program (README: the start command). Robolectric is the app's host: this starts the
 * stand-in backend, opens SplashActivity as the launcher does, lets the app run its own routing,
 * opens each screen it starts, and saves a picture of the screen reached to target/start-screen.png.
 * Not a test: its name keeps it out of normal test runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTheApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in backend at " + StandIn.backend().origin());
        Activity screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brisalix.imergency", SplashActivity.class.getName()));
        // Let up to 10 s of app time pass on each screen; follow the screen it opens.
        Intent next;
        while ((next = runUntilItLeaves(screen)) != null) screen = open(next);
        System.out.println("Reached " + screen.getClass().getSimpleName());

        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target", "start-screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the screen finishes; returns the screen it started, or null. */
    private static Intent runUntilItLeaves(Activity screen) throws InterruptedException {
        for (int ms = 0; ms < 10_000 && !screen.isFinishing(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);   // network replies arrive on other threads
        }
        return screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
    }
}
