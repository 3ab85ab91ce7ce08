/*
 * Receives the reminder alarms and may post a status-bar notification for the Kahf reminder or the
 * daily reading reminder, depending on the intent action. Before anything else it applies the
 * saved app language to the default locale and the resources, so the notification strings come out
 * in that language. A reminder is skipped when Reminder reports the reading done today or the
 * reminder disabled. In both handled actions, though, the current time is stored as the last
 * reminder time and Reminder.initializeAlarms is called. showNotification builds the tap intent,
 * large icon and notification for both reminders.
 */
package com.ralmeto.holy.quran.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.ui.activities.QuranHomeActivity;
import com.ralmeto.holy.quran.ui.activities.SplashActivity;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Any failure while switching the locale is ignored, and the strings then come from
    	// whatever configuration is current.
    	try {
	    	Locale myLocale = new Locale(Utils.getLanguage(context));
	    	Locale.setDefault(myLocale);
	    	android.content.res.Configuration config = new android.content.res.Configuration();
	    	config.locale = myLocale;
	    	context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    	} catch(Exception e){
    		
    	}
        
        // A null action, or one matching neither reminder, does nothing: no notification and no
        // update of the stored times.
        String action = intent.getAction();
        if (action != null) {
            Log.i("holy_quran", "Alarm wokeup action: " + action);

            if (action.equals("com.ralmeto.holy.quran.ACTION_KAHF_REMINDER")) {
                // Check if we need to show the notification.
                if (Reminder.isKahfReadToday(context)) {
                    Log.v("holy_quran", "Kahf is read today");
                } else {
                    // Check if the reminder is enabled.
                    boolean shouldSoundBeShown =
                            Reminder.getKahfReadEnabled(context);
                    // The Kahf notification uses id 10 and passes surah 17 and page 292, which the
                    // tap intent carries as extras.
                    if (shouldSoundBeShown)
                    	showNotification(context,
                                context.getString(R.string.kahf_surah_reminder_title),
                                context.getString(R.string.kahf_surah_reminder_message),
                                10,
                                17, 292);
                }
                // The time is saved even when no notification was shown, whether because the
                // reading was done or because the reminder is off. Reminder.initializeAlarms then
                // runs with that time already stored.
                Reminder.setLastKahfReadTime(context, Calendar.getInstance().getTimeInMillis());
                Reminder.initializeAlarms(context);
            } else if (action.equals("com.ralmeto.holy.quran.ACTION_DAILY_READING_REMINDER")) {
                // Check if we need to show the notification.
                if (Reminder.isDailyReadingReadToday(context)) {
                    Log.v("holy_quran", "Werd is read today");
                } else {
                    // Check if the reminder is enabled.
                    boolean shouldSoundBeShown =
                            Reminder.getDailyReadEnabled(context);
                    // Daily reading uses id 11, different from the Kahf id, so the two
                    // notifications and their pending intents do not replace each other. Passing
                    // -1 for both surah and page sends the tap to the home screen.
                    if (shouldSoundBeShown)
                    	showNotification(context,
                                context.getString(R.string.daily_read_reminder_title),
                                context.getString(R.string.daily_read_reminder_message),
                                11,
                                -1, -1);
                }
                Reminder.setLastDailyReadTime(context, Calendar.getInstance().getTimeInMillis());
                Reminder.initializeAlarms(context);
            }
        }
    }
    
    /**
     * Shows a reminder notification at the status bar.
     * A surah and page of -1 open the home screen, otherwise the given surah page.
     */
    @SuppressWarnings("deprecation")
	private void showNotification(Context context, String title, String message, int notificationId, int surah, int page) {
        Intent notificationIntent = null;
        Bitmap iconBitmap = null;
        // Both surah and page must be -1 to open the home screen. Any other pair goes to
        // SplashActivity with the surah, the page and ayah 1 as extras.
        if(surah == -1 && page == -1){
        	notificationIntent = new Intent(context, QuranHomeActivity.class);
        	iconBitmap = ((BitmapDrawable)context.getResources().
                    getDrawable(R.drawable.ic_settings_daily_reminder)).
                    getBitmap();
        } else {
        	notificationIntent = new Intent(context, SplashActivity.class);
        	notificationIntent.
            putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", surah);
        	notificationIntent.
            putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
        	notificationIntent.
            putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", 1);
        	
        	iconBitmap = ((BitmapDrawable)context.getResources().
                    getDrawable(R.drawable.ic_settings_kahf_reminder)).
                    getBitmap();
        }
        
        
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP reuses an
        // existing instance of the target activity by finishing the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, which keeps the two reminders' pending
        // intents separate. FLAG_ONE_SHOT lets each pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        notificationId,
                        notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // Auto-cancel removes the notification when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                         .setSmallIcon(R.drawable.ic_continue_reading)
                         .setLargeIcon(iconBitmap)
                         .setContentTitle(title)
                         .setContentText(message)
                         .setAutoCancel(true)
                         .setContentIntent(pendingIntent);
        
        NotificationManager manager =
                (NotificationManager)context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces that reminder's earlier notification rather than
        // adding another.
        manager.notify(notificationId, builder.getNotification());
    }
}
