/*
 * Launches SplashActivity through AppHost and keeps bringing up each activity the app starts,
 * until none is started within a three-second wait. It then takes the last activity reached, or a
 * dialog showing over it, prints that screen's visible texts and draws it into a PNG file. AppHost
 * supplies the prepared device, the activity controllers and the looper pumping that the loop
 * relies on.
 */
package com.ralmeto.holy.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmeto.holy.quran.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app the way its host does (mvn -q test -Dtest=AppLauncher): the launcher intent to
 * SplashActivity, the main looper pumped, the storage permission granted as a user grants it and
 * the activities it starts brought up. Prints the screen it reached and writes it to
 * target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Grants the storage permission and clears the app directory, so every run starts like a
        // first install.
        AppHost.prepare(true);
        Activity screen = AppHost.launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Each pass keeps the current activity, then waits for it to start another;
        // followStartedActivity returns null when nothing was started, which ends the loop with
        // screen holding the last activity.
        for (Activity next = screen; next != null; next = AppHost.followStartedActivity()) {
            screen = next;
            // pumpUntil would otherwise wait up to 20 seconds, so this deadline makes the
            // condition true after about three seconds for a screen that starts nothing.
            final long until = System.currentTimeMillis() + 3000;
            AppHost.pumpUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // Peeks rather than takes the intent, so it stays queued for
                    // followStartedActivity in the loop's update step.
                    return shadowOf(AppHost.app()).peekNextStartedActivity() != null
                            || System.currentTimeMillis() > until;
                }
            });
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that getLatestDialog returns but that is no longer showing is ignored, and the
        // activity's own window is used instead.
        View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\""
                + (shown != screen.getWindow().getDecorView() ? " with a dialog:" : ""));
        printTexts(shown);
        // The bitmap takes the laid-out size of the chosen window; with NATIVE graphics mode, draw
        // renders real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Written: target/screen.png");
    }

    /**
     * Depth-first walk in which an invisible view skips its whole subtree, and empty TextViews
     * print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
