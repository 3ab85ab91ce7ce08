package com.ralmeto.holy.quran;

import android.app.Application;

import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.ExceptionHandler;
import com.ralmeto.holy.quran.utils.Reminder;

import java.util.ArrayList;

/**
 * Logs uncaught exceptions to the crash file and schedules the reading reminders at start.
 */
public class QuranApplication extends Application {
	/**
	 * The last search's hits, handed from the home screen to the search results.
	 */
	public static ArrayList<DatabaseAyah> mAyahList;

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		Reminder.initializeAlarms(this);
	}
}
