package com.ralmeto.holy.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests and the launcher, as a device would: storage that is
 * mounted, the storage permission a user grants, the main looper pumped while background work
 * runs, and the activities the app starts brought up.
 */
public class AppHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A device with mounted storage, the permission granted and no app files from an earlier run.
     */
    public static void prepare(boolean grantStorage) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeStorageMegabytes(1024);
        // the device plays the audio files that are on disk
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
                    public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(
                            org.robolectric.shadows.util.DataSource source) {
                        try {
                            java.lang.reflect.Field path = source.getClass().getDeclaredField("dataSource");
                            path.setAccessible(true);
                            return new File((String) path.get(source)).exists()
                                    ? new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0) : null;
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
        if (grantStorage)
            shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.deleteFileOrFolder(new File(Constants.APP_DIR));
    }

    public static void setFreeStorageMegabytes(int megabytes) {
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                1 << 20, megabytes * 256, megabytes * 256);
    }

    private static Process sContentServer;

    /**
     * Starts the content server stand-in on this machine, as README says, unless it is running.
     */
    public static synchronized void startContentServer() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                new java.net.Socket("localhost", 18604).close();
                return;
            } catch (java.io.IOException notYet) {
                if (sContentServer == null) {
                    sContentServer = new ProcessBuilder("java", "stubs/content-server/ContentServer.java")
                            .inheritIO().start();
                    Runtime.getRuntime().addShutdownHook(new Thread(sContentServer::destroy));
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Runs the services the app started, as the system would.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            Robolectric.buildService(com.ralmeto.holy.quran.imageloader.ImageFetcherTaskHandler.class, intent)
                    .create().startCommand(0, 1);
    }

    /**
     * Pumps the main looper until the condition holds, for at most 20 seconds.
     */
    public static void pumpUntil(Callable<Boolean> condition) throws Exception {
        pumpUntil(condition, 20000);
    }

    public static void pumpUntil(Callable<Boolean> condition, long millis) throws Exception {
        for (long i = 0; i < millis / 50 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts a page image (0-based index) of the normal type on disk, as the download would.
     */
    public static void putPage(int page) throws Exception {
        File file = new File(Constants.PAGES_TYPE_DIR[0] + (page + 1) + ".img");
        file.getParentFile().mkdirs();
        java.nio.file.Files.copy(app().getAssets().open("default_right_page.png"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Starts the app from its launcher and answers the page-download offer with "not now".
     */
    public static Activity startToHome() throws Exception {
        launch(com.ralmeto.holy.quran.ui.activities.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        android.app.AlertDialog offer = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return followAfter(5000);
    }

    /**
     * Pumps until the app starts an activity, and brings it up.
     */
    public static Activity followAfter(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).peekNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        return followStartedActivity();
    }

    private static final java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>> sLaunched =
            new java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>>();

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sLaunched.add(controller);
        return controller.setup().get();
    }

    public static org.robolectric.android.controller.ActivityController<?> controllerOf(Activity activity) {
        for (org.robolectric.android.controller.ActivityController<?> controller : sLaunched)
            if (controller.get() == activity)
                return controller;
        return null;
    }

    /**
     * Leaves every activity of the test with the back key, as a user ends a session, so that the
     * app's static state is released as on a device.
     */
    public static void closeAll() {
        for (int i = sLaunched.size() - 1; i >= 0; i--) {
            Activity activity = sLaunched.get(i).get();
            for (int k = 0; k < 3 && !activity.isFinishing() && !activity.isDestroyed(); k++)
                activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                        new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            if (!activity.isDestroyed())
                sLaunched.get(i).close();
        }
        sLaunched.clear();
    }

    /**
     * Brings up the next activity the app started, or null when it started none.
     */
    @SuppressWarnings("unchecked")
    public static Activity followStartedActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent);
    }
}
