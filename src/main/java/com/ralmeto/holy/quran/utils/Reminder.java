/*
 * Keeps the reading-reminder settings and last-read times in the default SharedPreferences, and
 * works out from them the next weekly Friday reminder and the next daily reminder.
 * initializeAlarms schedules each of the two reminder actions through Utils.setAlarmAtTime, but
 * only when no matching broadcast PendingIntent exists. It takes the time from getNextKahfReadTime
 * or getNextDailyReadTime. Both calculations read the stored "HH:mm" reminder time and the stored
 * last read time, so calling the setters before initializeAlarms changes the time that gets
 * scheduled. The two today checks compare the last read time against a window that ends now.
 */
package com.ralmeto.holy.quran.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * All members are static and state lives only in SharedPreferences, so every method needs a
 * Context to reach it.
 */
public class Reminder {
    private static final String TAG = "reminder";
    /**
     * The keys below share one prefix; the time keys hold "HH:mm" strings, the last-read keys hold
     * epoch milliseconds and the enabled keys hold booleans.
     */
    private static final String DAILY_READ_REMINDER_TIME_PREFERENCE_KEY = "com.ralmeto.holy.quran" +
            ".DAILY_READ_REMINDER_TIME_PREFERENCE_KEY";
    private static final String KAHF_READ_REMINDER_TIME_PREFERENCE_KEY = "com.ralmeto.holy.quran" +
            ".KAHF_READ_REMINDER_TIME_PREFERENCE_KEY";
    private static final String LAST_KAHF_READ_PREFERENCE_KEY = "com.ralmeto.holy.quran" +
            ".LAST_KAHF_READ_PREFERENCE_KEY";
    private static final String LAST_DAILY_READ_PREFERENCE_KEY = "com.ralmeto.holy.quran" +
            ".LAST_DAILY_READ_PREFERENCE_KEY";
    private static final String DAILY_READ_ENABLED_PREFERENCE_KEY = "com.ralmeto" +
            ".holy.quran.DAILY_READ_ENABLED_PREFERENCE_KEY";
    private static final String KAHF_READ_ENABLED_PREFERENCE_KEY = "com.ralmeto" +
            ".holy.quran.KAHF_READ_ENABLED_PREFERENCE_KEY";

    public static void initializeAlarms(Context context) {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so a
        // non-null result means one with request code 0 and this action already exists, and no new
        // alarm is set.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0, new Intent("com.ralmeto" +
                ".holy.quran.ACTION_KAHF_REMINDER"),
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!alarmUp) {
            Utils.setAlarmAtTime(context, "com.ralmeto.holy.quran" +
                            ".ACTION_KAHF_REMINDER",
                    getNextKahfReadTime(context).getTimeInMillis());
        } else {
            Log.d(TAG, "Kahf alarm is already active");
        }

        // The same check runs for the daily reading action; the two reminders are checked
        // independently, so one can be scheduled while the other is skipped.
        alarmUp = (PendingIntent.getBroadcast(context, 0, new Intent("com.ralmeto.holy" +
                        ".quran.ACTION_DAILY_READING_REMINDER"),
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!alarmUp) {
            Utils.setAlarmAtTime(context, "com.ralmeto.holy" +
                            ".quran.ACTION_DAILY_READING_REMINDER",
                    getNextDailyReadTime(context).getTimeInMillis());
        } else {
            Log.d(TAG, "Reading alarm is already active");
        }
    }

    /**
     * Returns the Friday at the stored Kahf time (default 14:30) in the current week, or the
     * following Friday when that moment is before the last read time or before now.
     */
    public static Calendar getNextKahfReadTime(Context context) {
        Calendar currentCal = Calendar.getInstance();
        Calendar lastCal = Calendar.getInstance();
        // With nothing stored, getLastKahfReadTime returns the current time, so on first run
        // lastCal is effectively now.
        lastCal.setTimeInMillis(getLastKahfReadTime(context));
        Calendar nextCal = Calendar.getInstance();
        nextCal.setTimeInMillis(lastCal.getTimeInMillis());

        int hours = 14;
        int minutes = 30;
        try {
            // A value with no colon or with non-numeric parts throws inside the try and keeps the
            // 14:30 defaults, because the empty catch swallows every Exception.
            String[] times = Reminder.getKahfReadReminderTime(context).split(":");
            hours = Integer.parseInt(times[0]);
            minutes = Integer.parseInt(times[1]);
        } catch (Exception ex) {

        }

        int dayOfTheWeek;
        // Both branches compute the same date; only the log text differs.
        if (lastCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                || lastCal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            // Each add shifts nextCal by the difference between the current field and its own,
            // bringing the last read date into the current year, month and week of month before
            // the weekday is adjusted.
            nextCal.add(Calendar.YEAR, currentCal.get(Calendar.YEAR) - nextCal.get(Calendar.YEAR));
            nextCal.add(Calendar.MONTH, currentCal.get(Calendar.MONTH) - nextCal.get(Calendar.MONTH));
            nextCal.add(Calendar.WEEK_OF_MONTH, currentCal.get(Calendar.WEEK_OF_MONTH) - nextCal.get(Calendar.WEEK_OF_MONTH));

            // Calendar.FRIDAY is 6, so the offset is Friday minus nextCal's weekday: Wednesday (4)
            // gives +2, Friday gives 0, and Saturday (7) gives -1, which lands on the Friday just
            // past.
            dayOfTheWeek = Calendar.FRIDAY - nextCal.get(Calendar.DAY_OF_WEEK);
            nextCal.add(Calendar.DAY_OF_WEEK, dayOfTheWeek);

            // Only hour, minute and millisecond are set, so the seconds carry over from the last
            // read time.
            nextCal.set(Calendar.HOUR_OF_DAY, hours);
            nextCal.set(Calendar.MINUTE, minutes);
            nextCal.set(Calendar.MILLISECOND, 0);

            // Adds a week when the result precedes the last read time or the current time, so a
            // Friday already past is never returned.
            if (nextCal.before(lastCal) || nextCal.before(currentCal)) {
                nextCal.add(Calendar.WEEK_OF_MONTH, 1);
            }

            Log.d(TAG, "Next friday: " + nextCal.getTime().toString());

        } else {
            nextCal.add(Calendar.YEAR, currentCal.get(Calendar.YEAR) - nextCal.get(Calendar.YEAR));
            nextCal.add(Calendar.MONTH, currentCal.get(Calendar.MONTH) - nextCal.get(Calendar.MONTH));
            nextCal.add(Calendar.WEEK_OF_MONTH, currentCal.get(Calendar.WEEK_OF_MONTH) - nextCal.get(Calendar.WEEK_OF_MONTH));

            dayOfTheWeek = Calendar.FRIDAY - nextCal.get(Calendar.DAY_OF_WEEK); //get next friday
            nextCal.add(Calendar.DAY_OF_WEEK, dayOfTheWeek);

            nextCal.set(Calendar.HOUR_OF_DAY, hours);
            nextCal.set(Calendar.MINUTE, minutes);
            nextCal.set(Calendar.MILLISECOND, 0);

            // Example for a week starting Sunday: if now is Saturday 10:00, the computed Friday is
            // yesterday, so it precedes currentCal and one week is added, giving next Friday at
            // the set time.
            if (nextCal.before(lastCal) || nextCal.before(currentCal)) {
                nextCal.add(Calendar.WEEK_OF_MONTH, 1);
            }

            Log.d(TAG, "This friday: " + nextCal.getTime().toString());
        }

        return nextCal;
    }

    /**
     * Returns today at the stored daily time (default 20:30), moved to tomorrow when that precedes
     * the last read time or now. For example, a read today at 21:00 with 20:30 set gives tomorrow
     * 20:30.
     */
    public static Calendar getNextDailyReadTime(Context context) {
        Calendar currentCal = Calendar.getInstance();
        Calendar lastCal = Calendar.getInstance();
        // When no daily read is stored this is the current time, so lastCal starts at now.
        lastCal.setTimeInMillis(getLastDailyReadTime(context));
        Calendar nextCal = Calendar.getInstance();
        nextCal.setTimeInMillis(lastCal.getTimeInMillis());

        int hours = 20;
        int minutes = 30;
        try {
            // Malformed or partial values fall into the empty catch and keep the 20:30 defaults.
            String[] times = Reminder.getDailyReadReminderTime(context).split(":");
            hours = Integer.parseInt(times[0]);
            minutes = Integer.parseInt(times[1]);
        } catch (Exception ex) {

        }

        // These adds move the last read date onto today's year, month and day; it serves only as a
        // base for the time fields set next.
        nextCal.add(Calendar.YEAR, currentCal.get(Calendar.YEAR) - nextCal.get(Calendar.YEAR));
        nextCal.add(Calendar.MONTH, currentCal.get(Calendar.MONTH) - nextCal.get(Calendar.MONTH));
        nextCal.add(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH) - nextCal.get(Calendar.DAY_OF_MONTH));
        nextCal.set(Calendar.HOUR_OF_DAY, hours);
        nextCal.set(Calendar.MINUTE, minutes);
        nextCal.set(Calendar.MILLISECOND, 0);

        // With no stored read, lastCal is now, so a 20:30 time already past today also moves to
        // tomorrow.
        if (nextCal.before(lastCal) || nextCal.before(currentCal)) {
            nextCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        Log.d(TAG, "Next read time: " + nextCal.getTime().toString());

        return nextCal;
    }

    public static boolean isKahfReadToday(Context context) {
        long lastReadTime = getLastKahfReadTime(context);
        long currentDateTimeInMiliSec = Calendar.getInstance().getTimeInMillis();

        // True only when the last read falls within the 20 hours before now; 1000 * 20 * 60 * 60
        // is 72,000,000 ms, which fits in int. A stored time at or after now fails the upper
        // bound.
        return lastReadTime > (currentDateTimeInMiliSec - (1000 * 20 * 60 * 60)) && lastReadTime < currentDateTimeInMiliSec;
    }

    public static boolean isDailyReadingReadToday(Context context) {
        long lastReadTime = getLastDailyReadTime(context);

        Calendar calendar = Calendar.getInstance();
        long currentDateTimeInMiliSec = calendar.getTimeInMillis();

        // Zeroing the time fields turns this copy of now into local midnight today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startOfDayInMiliSec = calendar.getTimeInMillis();

        // The left bound simplifies to startOfDayInMiliSec, so this checks for a read after
        // midnight and before now; at 15:00 the window is 00:00 to 15:00, with both ends excluded.
        return lastReadTime > (currentDateTimeInMiliSec - (currentDateTimeInMiliSec - startOfDayInMiliSec))
                && lastReadTime < currentDateTimeInMiliSec;
    }

    public static void setLastDailyReadTime(Context context, long lastDailyTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_DAILY_READ_PREFERENCE_KEY, lastDailyTime);
        // commit writes synchronously and its boolean result is ignored; every setter below
        // follows the same pattern.
        editor.commit();
    }

    public static long getLastDailyReadTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to the current time when nothing is stored, so first-run calculations use now
        // as the last read time.
        return preferences.getLong(LAST_DAILY_READ_PREFERENCE_KEY, Calendar.getInstance()
                .getTimeInMillis());
    }

    public static void setLastKahfReadTime(Context context, long lastReadTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(LAST_KAHF_READ_PREFERENCE_KEY, lastReadTime);
        editor.commit();
    }

    public static long getLastKahfReadTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Like the daily value, this falls back to now when unset.
        return preferences.getLong(LAST_KAHF_READ_PREFERENCE_KEY, Calendar.getInstance()
                .getTimeInMillis());
    }

    public static void setDailyReadReminderTime(Context context, String time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DAILY_READ_REMINDER_TIME_PREFERENCE_KEY, time);
        editor.commit();
    }

    public static String getDailyReadReminderTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The default "20:30" matches the fallback hours and minutes in getNextDailyReadTime.
        return preferences.getString(DAILY_READ_REMINDER_TIME_PREFERENCE_KEY, "20:30");
    }

    public static void setKahfReadReminderTime(Context context, String time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KAHF_READ_REMINDER_TIME_PREFERENCE_KEY, time);
        editor.commit();
    }

    public static String getKahfReadReminderTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The default "14:30" matches the fallback used by getNextKahfReadTime.
        return preferences.getString(KAHF_READ_REMINDER_TIME_PREFERENCE_KEY, "14:30");
    }

    public static void setDailyReadEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DAILY_READ_ENABLED_PREFERENCE_KEY, enabled);
        editor.commit();
    }

    public static boolean getDailyReadEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Daily reading reminders default to off.
        return preferences.getBoolean(DAILY_READ_ENABLED_PREFERENCE_KEY, false);
    }

    public static void setKahfReadEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KAHF_READ_ENABLED_PREFERENCE_KEY, enabled);
        editor.commit();
    }

    public static boolean getKahfReadEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The Kahf reminder defaults to on, unlike the daily one.
        return preferences.getBoolean(KAHF_READ_ENABLED_PREFERENCE_KEY, true);
    }
}
