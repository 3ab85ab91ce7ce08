/*
 * Drives Reminder and AlarmReceiver through Robolectric's alarm and notification manager shadows,
 * and checks the app's uncaught exception handler. Every test starts from a prepared device with
 * no app files and closes its activities afterwards, so each one sees only the alarms,
 * notifications and read times it sets itself. The receiver is called directly with an action
 * intent, and the tests check that it notifies only when a reminder is enabled and unread, stamps
 * the read time and re-arms its alarm. A Kahf notification is also followed into the viewer.
 */
package com.ralmeto.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ralmeto.holy.quran.ui.activities.QuranHomeActivity;
import com.ralmeto.holy.quran.ui.activities.QuranViewerActivity;
import com.ralmeto.holy.quran.ui.activities.SplashActivity;
import com.ralmeto.holy.quran.utils.AlarmReceiver;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.ExceptionHandler;
import com.ralmeto.holy.quran.utils.Reminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Actions the receiver tells apart; each test builds its intent from one of them.
     */
    private static final String KAHF = "com.ralmeto.holy.quran.ACTION_KAHF_REMINDER";
    private static final String DAILY = "com.ralmeto.holy.quran.ACTION_DAILY_READING_REMINDER";

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    /**
     * These helpers query the system services on each call, so they always reflect the current
     * shadow state.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The 1000L makes the product a long, so 48 hours gives 172,800,000 ms with no int overflow.
     */
    static long hoursAgo(int hours) {
        return System.currentTimeMillis() - hours * 3600 * 1000L;
    }

    @Test
    public void theAppStartSchedulesTheKahfAndDailyAlarmsOnce() {
        // No activity has been launched, so these two alarms were set by the application's own
        // start-up.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The count stays at two, so calling it again replaces the alarms rather than adding new
        // ones.
        Reminder.initializeAlarms(AppHost.app());
        assertEquals(2, alarms().getScheduledAlarms().size());
        long daily = Reminder.getNextDailyReadTime(AppHost.app()).getTimeInMillis();
        // One of the two scheduled alarms must trigger exactly at the next daily reading time.
        assertTrue(scheduled.get(0).getTriggerAtMs() == daily || scheduled.get(1).getTriggerAtMs() == daily);
    }

    @Test
    public void theKahfReminderNotifiesWhenUnreadAndEnabledAndOpensAlKahf() throws Exception {
        Reminder.setLastKahfReadTime(AppHost.app(), hoursAgo(1)); // read today: no notification
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(KAHF));
        assertEquals(0, notifications().size());
        Reminder.setKahfReadEnabled(AppHost.app(), false);
        // While the reminder is disabled there is no notification, but the receiver still stamps
        // the read time to now, as the next assertion shows.
        Reminder.setLastKahfReadTime(AppHost.app(), hoursAgo(48)); // off: no notification
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(KAHF));
        assertEquals(0, notifications().size());
        assertTrue(System.currentTimeMillis() - Reminder.getLastKahfReadTime(AppHost.app()) < 5000); // stamped

        Reminder.setKahfReadEnabled(AppHost.app(), true);
        Reminder.setLastKahfReadTime(AppHost.app(), hoursAgo(48));
        // Firing an alarm drops it from the schedule, which leaves one; after the receiver runs
        // there are two again, so it re-armed the alarm.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0)); // reschedules what fired
        assertEquals(1, alarms().getScheduledAlarms().size());
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(KAHF));
        assertEquals(1, notifications().size());
        assertEquals(2, alarms().getScheduledAlarms().size());

        // the notification opens the splash, which opens the viewer at Al-Kahf's first ayah
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The viewer needs the image of page index 292 on disk to show it.
        AppHost.putPage(292);
        AppHost.launch(SplashActivity.class, open);
        Activity viewer = AppHost.followAfter(20000);
        assertTrue(viewer instanceof QuranViewerActivity);
        // Pager items run in reverse of page indexes over 604 pages, so page index 292 is item 604
        // - 292 - 1 = 311.
        assertEquals(604 - 292 - 1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Al-Kahf", viewer.getActionBar().getTitle());
        // Opening a surah writes an automatic bookmark file named after surah and ayah.
        assertTrue(new File(Constants.APP_DIR + "17-1.auto_bookmark").exists());
    }

    @Test
    public void theDailyReminderNotifiesOnlyWhenEnabledAndNotReadToday() {
        Reminder.setLastDailyReadTime(AppHost.app(), hoursAgo(48));
        // The daily reminder is disabled until it is enabled, so even a read two days old gives no
        // notification.
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(DAILY)); // off by default
        assertEquals(0, notifications().size());
        Reminder.setDailyReadEnabled(AppHost.app(), true);
        Reminder.setLastDailyReadTime(AppHost.app(), hoursAgo(48));
        new AlarmReceiver().onReceive(AppHost.app(), new Intent(DAILY));
        assertEquals(1, notifications().size());
        // The daily notification opens the home screen, not the splash.
        assertEquals(QuranHomeActivity.class.getName(),
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - Reminder.getLastDailyReadTime(AppHost.app()) < 5000);
    }

    @Test
    public void aReminderTimeAlreadyPastIsScheduledForItsNextDay() {
        // The time is captured before the reminders are set, so both results must be later than
        // this moment.
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Midnight has already passed today (unless the test runs at exactly 00:00), so the next
        // daily time must be tomorrow.
        Reminder.setDailyReadReminderTime(AppHost.app(), "00:00");
        Reminder.setLastDailyReadTime(AppHost.app(), hoursAgo(48));
        assertTrue(Reminder.getNextDailyReadTime(AppHost.app()).after(now));
        Reminder.setKahfReadReminderTime(AppHost.app(), "00:00");
        // A read three weeks ago leaves this week's Kahf reading undone.
        Reminder.setLastKahfReadTime(AppHost.app(), hoursAgo(24 * 7 * 3));
        assertTrue(Reminder.getNextKahfReadTime(AppHost.app()).after(now)); // past on Fridays and Saturdays
    }

    @Test
    public void anUncaughtExceptionIsAppendedToTheCrashFile() throws Exception {
        // The application installed ExceptionHandler as the default handler at start-up.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("first failure");
            }
        });
        // join waits until the thread has died and the default handler has written its exception.
        thread.start();
        thread.join();
        // A second failure passed to the same handler straight after the first.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, new RuntimeException("second failure"));
        // the exception then goes on to the handler that ends the app
        final Throwable[] passedOn = new Throwable[1];
        // The ExceptionHandler below is created after this replacement, and the assertion shows
        // that it forwards to the handler that was the default at that point.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        });
        RuntimeException third = new RuntimeException("third failure");
        new ExceptionHandler().uncaughtException(thread, third);
        assertEquals(third, passedOn[0]);
        // Both messages are in the file, with "second failure" after "first failure", so each
        // exception is appended rather than overwriting the file.
        String log = new String(Files.readAllBytes(new File(Constants.UNHANDLED_EXCEPTION_FILE).toPath()), "UTF-8");
        assertTrue(log.contains("first failure"));
        assertTrue(log.indexOf("second failure") > log.indexOf("first failure"));
    }
}
