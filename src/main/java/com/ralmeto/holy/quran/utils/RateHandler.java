/*
 * Counts calls in a shared preference and, once 25 have been counted, shows a dialog asking the
 * user to rate the app in the store. A stored count of -1 stops the prompt for good, and 0
 * restarts the count. A single instance is kept, and each getInstance call points it at the
 * calling activity. That activity is used for the preferences, the dialog and the store intent.
 */
package com.ralmeto.holy.quran.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralmeto.holy.quran.R;

/**
 * Handles the Rating system of the app.
 */
public class RateHandler {
	private static final int MAX_COUNT = 25;
	private static final int NEVER_SHOW = -1;
	private static final int RESET_COUNT = 0;
	private static RateHandler mInstance = null;
	private static final String RATE_COUNT_PREFERENCE_KEY 
	= "rate_count_preference_key";
	private Activity mActivity = null;

	private RateHandler(Activity activity) {
		mActivity = activity;

	}

	/**
	 * One instance; each call hands it the calling activity, so the dialog is shown on that one.
	 */
	public static RateHandler getInstance(Activity activity) {
		if (mInstance == null)
			mInstance = new RateHandler(activity);
		mInstance.mActivity = activity;

		return mInstance;
	}

	public void incrementCountAndShowRateDialog() {
		int currentCount = getCount(); 
		// Trace from a count of 0: calls one to twenty-five each raise the count, reaching 25. The
		// twenty-sixth call shows the dialog, and so does every later call until a button changes
		// the count, since this branch does not increment it.
		if (currentCount >= MAX_COUNT) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(R.string.rate_application_message).
			setCancelable(false)
			.setPositiveButton(R.string.
					go_to_rate, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The market URI opens the store app; if no app handles it, the web
							// store page opens instead. Either way the prompt is then turned off.
							try {
								mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id=" + mActivity.getPackageName()
												)));
							} catch (ActivityNotFoundException anfe) {
								mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://play.google.com/store/apps/" + "details?id=" +
												mActivity.getPackageName())));
							}
							setCount(NEVER_SHOW);
							dialog.dismiss();
						}
					})
			.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setCount(NEVER_SHOW);
					dialog.dismiss();
				}
			})
			.setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Not now resets the count to 0, so the dialog appears again after another 25
					// counted calls.
					setCount(RESET_COUNT);
					dialog.dismiss();
				}
			});
			final AlertDialog alert = builder.create();
			alert.setTitle(R.string.rate_application_title);
			alert.show();
		} else if (currentCount == NEVER_SHOW){
			return;
		} else{
			incrementCount();
		}
	}

	/**
	 * Reads the current count and writes it plus one; commit saves it synchronously.
	 */
	private void incrementCount() {
		SharedPreferences.Editor aEditor = 
				PreferenceManager.getDefaultSharedPreferences(mActivity)
				.edit();
		aEditor.putInt(RATE_COUNT_PREFERENCE_KEY, 
				getCount() + 1);
		aEditor.commit();
	}

	private void setCount(int count) {
		SharedPreferences.Editor aEditor = 
				PreferenceManager.getDefaultSharedPreferences(mActivity)
				.edit();
		aEditor.putInt(RATE_COUNT_PREFERENCE_KEY, 
				count);
		aEditor.commit();
	}

	/**
	 * An unset count reads as 0.
	 */
	private int getCount() {
		return PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(
				RATE_COUNT_PREFERENCE_KEY, 
				RESET_COUNT);
	}
}
