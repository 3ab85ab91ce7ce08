/*
 * Startup screen that decides where the app goes first. If the launch intent carries a page, surah
 * and ayah, it loads QuranHandler on a worker thread and opens QuranViewerActivity. Otherwise it
 * checks the SD card and the storage permission, then counts the downloaded .img pages for the
 * selected pages type. From that count it offers a download, asks once whether HD pages should be
 * the default, or goes straight on. Every storage path ends in LoadInBackground, which opens
 * QuranHomeActivity, unless the user is sent out through an error dialog.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.QuranDatabaseHandler;
import com.ralmeto.holy.quran.utils.TafsirDatabaseHandler;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import org.json.JSONException;

public class SplashActivity extends FragmentActivity {
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int WRITE_TO_STORAGE_ID = 100;

	/**
	 * A missing value reads as true (the HD question is still pending); setHDFirstRun stores false
	 * so the question is asked at most once.
	 */
	private static final String IS_HD_FIRST_RUN_PREFERENCE_KEY = "com.ralmeto.holy.quran.IS_HD_FIRST_RUN_PREFERENCE_KEY";


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getActionBar().hide();
		// only continue when this activity is the root of its task
		if (!isTaskRoot()) {
			finish();
			return;
		}
		// change the title of the app in the recent apps
		setTitle(R.string.app_name);

		// All three extras must differ from -1 to take the direct-open path; a single missing one
		// falls back to the normal storage checks.
		final int page = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE", -1);
		final int surah = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_SURAH", -1);
		final int ayah = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_AYAH", -1);

		if (page != -1 && surah != -1 && ayah != -1) {
			openSurah(page, surah, ayah);
		} else if (!Utils.isSdCardAvailable()) {
			sdCardNotAvailable();
		} else {
			sdCardAvailable();
		}

		// Runs on every path that gets past the task-root check, and only when no language is
		// stored yet. A device locale of "ar" keeps Arabic with the flag set to false; any other
		// locale stores "en" with the flag true.
		if (Utils.getLanguage(this) == null) {
			final Locale locale = getResources().getConfiguration().locale;
			final String language = locale.getLanguage();
			if (language != null && language.equals("ar")) {
				Utils.setLanguageEnabled(this, false);
				Utils.setLanguage(this, language);
			} else {
				Utils.setLanguageEnabled(this, true);
				Utils.setLanguage(this, "en");
			}
		}
	}

	/**
	 * The Handler is created here on the main thread, so the posted Runnable starts the viewer on
	 * the UI thread after the blocking load ends. A JSONException finishes the splash without
	 * opening anything.
	 */
	private void openSurah(final int page, final int surah, final int ayah) {
		// first you need some data so that you don't wait for it to be fetched
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					QuranHandler.load(SplashActivity.this);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(SplashActivity.this,
									QuranViewerActivity.class);
							intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", surah);
							intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
							intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", ayah);
							startActivity(intent);
							finish();
						}
					});
				} catch (JSONException e) {
					finish();
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is ignored on the splash screen
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reached from onCreate and again from onRequestPermissionsResult once the permission is
	 * granted. The early return after the request leaves the rest of the setup to that callback.
	 */
	private void sdCardAvailable() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// We do not have this permission. Let's ask the user
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					WRITE_TO_STORAGE_ID);

			return;
		}
		// create the neccessary folders for the application to work
		Utils.createFolders();
		// check if the pages of the selected type are in the memory...we do
		// this by retrieving all files in the folder
		File dir = new File(Constants.PAGES_TYPE_DIR[Utils
				.getSelectedPagesType(SplashActivity.this)]);
		FilenameFilter filenameFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".img")) {
					return true;
				}

				return false;
			}
		};

		// dir.list returns null when the folder is missing or cannot be listed; that case takes
		// the else branch, the same as a complete set.
		String[] files = dir.list(filenameFilter);

		// Example: 600 .img files means an incomplete set, so the HD question is cleared and a
		// download is offered instead. With 604 or more files, the HD question is asked only while
		// the flag is still true and the selected type is not already 1 (HD).
		if (files != null && files.length < 604) {
			setHDFirstRun(SplashActivity.this);
			downloadSurahImages();
		} else {
			// check if it is the first run or not...and if the user chose the
			// hd-pages as his default reader
			if (isHDFirstRun(SplashActivity.this)
					&& Utils.getSelectedPagesType(SplashActivity.this) != 1) {
				// here we ask the user to select as the default
				setHDAsDefault();
			} else {
				// start the application
				startTheApplication();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only WRITE_TO_STORAGE_ID is handled; other request codes are ignored.
		switch (requestCode) {
			case WRITE_TO_STORAGE_ID:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, continue with the storage setup
					sdCardAvailable();
				} else {
					// permission denied, tell the user and close the app
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_error)
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});

					AlertDialog alert = builder.create();
					alert.setTitle(R.string.sd_card_not_available_title);
					alert.show();
				}
				return;
		}
	}

	/**
	 * Both answers store the pages type (1 for HD, 0 for normal) and clear the first-run flag
	 * before loading, so this dialog never returns once answered.
	 */
	private void setHDAsDefault() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.select_hd_default_pages_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Utils.setSelectedPagesType(SplashActivity.this,
										1);
								SplashActivity.setHDFirstRun(SplashActivity.this);
								startTheApplication();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Utils.setSelectedPagesType(SplashActivity.this,
										0);
								SplashActivity.setHDFirstRun(SplashActivity.this);
								startTheApplication();
							}
						});

		AlertDialog alert = builder.create();
		alert.setTitle(R.string.select_hd_default_pages_title);
		alert.show();
	}

	/**
	 * Connectivity is checked before the dialog and again on each click, because the network may
	 * drop while the dialog is open. Offline at click time shows a toast and continues without
	 * downloading. The dialog cannot be cancelled, so one of the three buttons must be chosen.
	 */
	private void downloadSurahImages() {
		if (Utils.isConnected(SplashActivity.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.download_surah_images_message)
					.setCancelable(false)
					.setNegativeButton(R.string.hd_pages,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (Utils
											.isConnected(SplashActivity.this)) {
										Utils.setSelectedPagesType(
												SplashActivity.this,
												1);

										startDownloading();
									} else {
										Toast.makeText(
												SplashActivity.this,
												R.string.connectivity_message,
												Toast.LENGTH_SHORT).show();
										startTheApplication();
									}
								}
							})
					.setNeutralButton(R.string.normal_pages,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (Utils
											.isConnected(SplashActivity.this)) {
										Utils.setSelectedPagesType(
												SplashActivity.this,
												0);

										startDownloading();
									} else {
										Toast.makeText(
												SplashActivity.this,
												R.string.connectivity_message,
												Toast.LENGTH_SHORT).show();
										startTheApplication();
									}
								}
							})
					.setPositiveButton(R.string.not_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startTheApplication();
								}
							});

			AlertDialog alert = builder.create();
			alert.setTitle(R.string.download_surah_images_title);
			alert.show();
		} else {
			startTheApplication();
		}
	}

	@SuppressLint("NewApi")
	private void startTheApplication() {
		// On API 11 and later the thread-pool executor is requested explicitly; there plain
		// execute() would run tasks one at a time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadInBackground(SplashActivity.this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadInBackground(SplashActivity.this).execute();
	}

	@SuppressLint("NewApi")
	private void startDownloading() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new DownloadInBackground(SplashActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new DownloadInBackground(SplashActivity.this)
					.execute();
	}

	private void sdCardNotAvailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sd_card_not_available_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});

		AlertDialog alert = builder.create();
		alert.setTitle(R.string.sd_card_not_available_title);
		alert.show();
	}

	/**
	 * Downloads pages 1 through 604 in order behind a horizontal progress dialog. Cancelling the
	 * dialog closes open connections and sets the stop flag, which ends the loop after the current
	 * page. Whether it completes, is cancelled or is blocked by storage, onPostExecute always
	 * continues to LoadInBackground.
	 */
	private class DownloadInBackground extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog mDialog;
		/**
		 * Set by the storage check or the cancel listener on the UI thread, and read by the
		 * download loop on the background thread.
		 */
		private boolean mStopFetching = false;
		/**
		 * Counts pages whose saveQuranImage call returned false; it is reported only when the run
		 * was not stopped.
		 */
		private int mFailedPages = 0;

		public DownloadInBackground(Context context) {
			mDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When this check fails, the stop flag is set before doInBackground starts. The loop
			// then runs zero times, no dialog is shown, and loading still follows.
			if (!Utils.isStorageAvailable(80)) {
				mStopFetching = true;
				Toast.makeText(SplashActivity.this,
						R.string.storage_not_available, Toast.LENGTH_LONG)
						.show();
				return;
			}
			mDialog.setMessage(getText(R.string.downloading_title));
			mDialog.setIndeterminate(false);
			mDialog.setMax(604);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling is the user's only way to stop the download; closing the connections
			// keeps the current page from waiting on the network.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Utils.closeCurrentConnections();
					mStopFetching = true;
				}
			});
			// disallow cancelling by touching outside the dialog
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values.length == 0)
				return;
			mDialog.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// get the power service in order to add a wakelock
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A full wake lock keeps the device awake for the whole download loop and is released
			// after the loop ends, whether it finished or stopped.
			PowerManager.WakeLock wakeLock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "holy_quran");

			wakeLock.acquire();

			// Progress is published for failed pages too, so the bar tracks the page index rather
			// than successes. Example: 2 failures out of 604 still end at 604.
			for (int i = 1; i <= 604 && !mStopFetching; ++i) {
				if (!Utils.saveQuranImage(SplashActivity.this, i)) {
					Log.v("test", "failed in downloading");
					++mFailedPages;
				}
				publishProgress(i);
			}

			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}

			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The dialog is never shown when the storage check failed, so isShowing guards
				// against dismissing one that was never displayed.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					mDialog = null;
				}
			} catch (Exception e) {

			}
			// Example: 3 failed pages shows "3 " followed by the error text; a cancelled run shows
			// no count.
			if (mFailedPages > 0 && !mStopFetching) {
				Toast.makeText(
						SplashActivity.this,
						mFailedPages
								+ " "
								+ getString(R.string.error_in_image_batch_download),
						Toast.LENGTH_LONG).show();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new LoadInBackground(SplashActivity.this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new LoadInBackground(SplashActivity.this).execute();
		}
	}

	/**
	 * Loads QuranHandler and opens and closes both database handlers off the UI thread, then
	 * starts QuranHomeActivity and finishes the splash. Errors in either step are swallowed, so
	 * the home screen opens even if loading fails.
	 */
	private class LoadInBackground extends AsyncTask<Void, Void, Void> {
		private Context mContext;

		public LoadInBackground(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				QuranHandler.load(mContext);

			} catch (JSONException e) {

			}
			try {
				// Each handler is constructed and closed at once, so whatever its constructor does
				// runs here in the background instead of on the UI thread.
				new QuranDatabaseHandler(mContext).close();
				new TafsirDatabaseHandler(mContext,
						"quran.muyassar.db").close();
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Intent intent = new Intent(mContext, QuranHomeActivity.class);
			startActivity(intent);
			SplashActivity.this.finish();
		}
	}

	/**
	 * Stores false, marking the HD question as settled; commit writes synchronously before
	 * returning.
	 */
	public static void setHDFirstRun(Context context) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(IS_HD_FIRST_RUN_PREFERENCE_KEY, false);
		editor.commit();
	}

	/**
	 * Returns true until setHDFirstRun has been called at least once for this preference store.
	 */
	public static boolean isHDFirstRun(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(IS_HD_FIRST_RUN_PREFERENCE_KEY, true);
	}
}
