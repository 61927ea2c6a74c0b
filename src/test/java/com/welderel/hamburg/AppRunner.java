package com.welderel.hamburg;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welderel.app.models.Model;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and runs the main looper the way the device would:
 * background work (AsyncTask) on real threads, posted and delayed work when its time comes.
 */
public class AppRunner {

    public static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the start-up task shows its progress dialog until the network is loaded
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A ready model is not enough. Start-up ends when the progress dialog has closed,
                // or if there never was one.
                return Model.getInstance().isReady() && (dialog == null || !dialog.isShowing());
            }
        });
        // Leaves a second for work posted after the dialog closed.
        idle(1000);
        return controller;
    }

    // lets the main looper run for the given time
    public static void idle(long millis) {
        // Advances the looper's clock and runs every message due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // runs the main looper until the condition holds, failing after 60 s
    public static void waitUntil(Callable<Boolean> condition) {
        // Wall-clock time, because the background threads are real.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                // The sleep lets background threads progress, and idle runs what they post back.
                // Both are needed for the loop to advance.
                Thread.sleep(20);
                idle(20);
            }
        } catch (AssertionError e) {
            // Rethrown unwrapped, so a timeout or a failed check inside the condition still reads
            // as a test failure.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the device draws a frame every 16 ms; drawing runs the sliding panel's animation (computeScroll),
    // which Robolectric's window does not do by itself
    public static void frames(MainActivity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // 1x1 pixels are enough, because only the draw pass matters, not the picture.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 1000 ms gives 63 frames, at times 0, 16, …, 992.
        for (long time = 0; time < millis; time += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    public static void tap(View view) {
        view.performClick();
        // One second for what the click posts, such as fragment transactions.
        idle(1000);
    }

    // closes the app; the model is a singleton that the next start loads anew
    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        // Cleared after the activity is destroyed, so the next start loads it again.
        Model.getInstance().destroy();
    }
}
