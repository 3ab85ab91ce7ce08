/*
 * Home screen of the reader. Tapping a row in the surah list or the part list opens
 * QuranViewerActivity with page, surah and ayah extras. Tapping a row's audio button, or the
 * play-all button, opens a reciter chooser that starts a background download through
 * DownloadInBackground. The row index from the last audio tap is kept in mSelectedSurahToDownload
 * between the tap and the dialog choice. The options menu leads to settings, the khatm and
 * bookmark screens, resuming from a bookmark file on disk, and an action-bar search whose matches
 * are left in a static field for the result screen.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmeto.holy.quran.QuranApplication;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.handler.QuranPart;
import com.ralmeto.holy.quran.handler.QuranReader;
import com.ralmeto.holy.quran.ui.controls.PartListAdapter;
import com.ralmeto.holy.quran.ui.controls.SurahListAdapter;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.QuranDatabaseHandler;
import com.ralmeto.holy.quran.utils.RateHandler;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class QuranHomeActivity extends BaseActivity {
	/**
	 * Preference key for the apology flag, which reads as true until setApologyFirstRun stores
	 * false under it.
	 */
	private static final String IS_APOLOGY_FIRST_RUN_PREFERENCE_KEY = "com.ralmeto.holy.quran.IS_APOLOGY_FIRST_RUN_PREFERENCE_KEY";
	private SurahListAdapter mAdapter;
	/**
	 * Row index recorded by the audio-button listener and handed to DownloadInBackground when a
	 * reciter is picked. It is 0 until the first audio tap, and the play-all button does not
	 * change it.
	 */
	private int mSelectedSurahToDownload;
	boolean mBookmarkFlag =true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quran_home);
		// When the activity is already finishing after the base setup, the list and listener setup
		// below is skipped.
		if (isFinishing()) {
			return;
		}

		setTitle(R.string.app_name);

		// initialize the surah list
		ListView lstView = (ListView) findViewById(R.id.surah_list);
		// The adapter shows the static surah list from QuranHandler, so a row position is also an
		// index into QuranHandler.mQuranSurahList in the click handler.
		mAdapter = new SurahListAdapter(this,
				QuranHandler.mQuranSurahList);
		lstView.setAdapter(mAdapter);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// start the page activity
				Intent intent = new Intent(getApplicationContext(),
                        QuranViewerActivity.class);
				// The page extra is the first entry of that surah's page list, so the surah opens
				// at its first page. That list must not be empty.
				intent.putExtra(
						"com.ralmeto.holy.quran.EXTRA_PAGE",
						QuranHandler.mQuranSurahList.get(
								position).mQuranPageList.get(0));
				intent.putExtra(
						"com.ralmeto.holy.quran.EXTRA_SURAH",
						QuranHandler.mQuranSurahList.get(
								position).mQuranSurahNumber);
				// The ayah is fixed at 1, so the viewer starts at the beginning of the surah.
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", 1);
				startActivity(intent);
			}
		});
		// Single-surah mode: the tapped row is stored first, because the dialog's click handler
		// reads mSelectedSurahToDownload later.
		mAdapter.setOnAudioButtonClickListener(new SurahListAdapter.OnAudioButtonClickListener() {
			@Override
			public void onAudioButtonClick(View view, int position) {
				mSelectedSurahToDownload = position;
				showReaderDialog(false);
			}
		});
		
		ImageButton playAllAudioButton = (ImageButton)findViewById(R.id.audio);
		playAllAudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All-surah mode: the dialog picks one of the DOWNLOAD_ALL download types.
				showReaderDialog(true);
			}
		});

		// initialize the part list
		ListView prtLstView = (ListView) findViewById(R.id.part_list);
		// Rows come from Constants.PARTS_LIST_SYMBOL, but a click reads QuranHandler.mQuraPartList
		// at the same position. Both lists must line up in order and length.
		prtLstView.setAdapter(new PartListAdapter(this,
				Constants.PARTS_LIST_SYMBOL));
		prtLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// get part information
				QuranPart part = QuranHandler.mQuraPartList
						.get(position);
				// A null part entry is ignored, so the tap does nothing.
				if (part == null)
					return;

				// start the page activity
				Intent intent = new Intent(getApplicationContext(),
                        QuranViewerActivity.class);
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE",
						part.mPageNumber);
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH",
						part.mSurahNumber);
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH",
						part.mAyahNumber);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any exception from the rate prompt is swallowed, so resuming the home screen never fails
		// because of it.
		try {
			RateHandler.getInstance(this).incrementCountAndShowRateDialog();
		} catch (Exception e) {

		}

		// restart activity
		if (Utils.getLanguageChanged(this)) {
			// The flag is cleared before the restart so the new instance's onResume does not
			// restart it again.
			Utils.setLanguageChanged(this, false);
			Intent intent = getIntent();
			// Transitions are suppressed before finish(), after finish() and through the
			// NO_ANIMATION flag on the reused intent. The relaunch with the same intent therefore
			// shows no animation.
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies the app's saved language after any configuration change, so a rotation does
		// not drop back to the system locale. For example, a saved "ar" makes Locale("ar") the
		// default and the resource locale.
		final Locale locale = new Locale(Utils.getLanguage(this));
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.continue_reading:
			continueReading();
			break;
		case R.id.menu_khatm:
			startActivity(new Intent(this, KhatmQuranViewerActivity.class));
			break;
		case R.id.menu_bookmarks:
			startActivity(new Intent(this, QuranBookmarkActivity.class));
			break;
		case R.id.menu_developer:
			continueReadingDeveloperMode();
			break;
		}

		// Every branch, including unmatched ids, still falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resumes from a marker file named "<surah>-<ayah>.auto_bookmark" in APP_DIR. For example,
	 * "2-255.auto_bookmark" gives surah 2 and ayah 255. Only files[0] is used, and listFiles gives
	 * no ordering. A name without two numeric parts makes parseInt or the index throw.
	 */
	private void continueReading() {
		// get access to the last bookmarked ayah
		File[] files = new File(Constants.APP_DIR)
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".auto_bookmark");
					}
				});

		// listFiles returns null when APP_DIR is not a readable directory, which is handled like
		// having no bookmark.
		if (files != null && files.length > 0) {
			// get the last bookmarked ayah
			String filename = files[0].getName();
			String[] splittedArray = filename.replace(".auto_bookmark", "")
					.split("-");
			int surah = Integer.parseInt(splittedArray[0]);
			int ayah = Integer.parseInt(splittedArray[1]);

			// get the page that contain this ayah
			int page = QuranHandler.getQuranPageNumber(surah,
					ayah);

			// start the page activity
			Intent intent = new Intent(this, QuranViewerActivity.class);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", surah);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", ayah);
			startActivity(intent);
		} else {
			// start the first page
			int page = QuranHandler.getQuranPageNumber(0, 1);

			Intent intent = new Intent(this, QuranViewerActivity.class);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", 0);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", 1);
			startActivity(intent);
		}
	}

	/**
	 * Same lookup as continueReading, but with the ".dev_auto_bookmark" suffix and
	 * DeveloperQuranViewerActivity as the target. Its menu item is hidden in onCreateOptionsMenu.
	 */
	private void continueReadingDeveloperMode() {
		// get access to the last bookmarked ayah
		File[] files = new File(Constants.APP_DIR)
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".dev_auto_bookmark");
					}
				});

		if (files != null && files.length > 0) {
			// get the last bookmarked ayah
			String filename = files[0].getName();
			String[] splittedArray = filename.replace(".dev_auto_bookmark", "")
					.split("-");
			int surah = Integer.parseInt(splittedArray[0]);
			int ayah = Integer.parseInt(splittedArray[1]);

			// get the page that contain this ayah
			int page = QuranHandler.getQuranPageNumber(surah,
					ayah);

			// start the page activity
			Intent intent = new Intent(this,
                    DeveloperQuranViewerActivity.class);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", surah);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", ayah);
			startActivity(intent);
		} else {
			// start the first page
			int page = QuranHandler.getQuranPageNumber(0, 1);

			Intent intent = new Intent(this,
                    DeveloperQuranViewerActivity.class);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", 0);
			intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", 1);
			startActivity(intent);
		}
	}

	/**
	 * The query runs synchronously on the calling thread. The matches are stored in the static
	 * QuranApplication.mAyahList, while the intent carries only the keyword.
	 */
	private void searchAyah(String text) {
		// get all the ayah that match given text
		QuranDatabaseHandler dbHandler = new QuranDatabaseHandler(
				getApplicationContext());
		QuranApplication.mAyahList = dbHandler.getAllAyahsMatch(text);
		dbHandler.close();

		// start the search result activity
		Intent intent = new Intent(getApplicationContext(),
				SearchResultActivity.class);
		intent.putExtra("keyword", text);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quran_home_menu, menu);

		final MenuItem search = menu.findItem(R.id.menu_search);
		search.setActionView(R.layout.collapsible_edittext);
		search.setIcon(R.drawable.ic_action_search);
		search.setActionView(R.layout.collapsible_edittext);
		// The search item always shows in the action bar as an icon and expands into the edit text
		// on tap.
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		final EditText searchEditText = (EditText) search.getActionView()
				.findViewById(R.id.search_edittext);
		// Every editor action, not only the search key, collapses the field, runs the search and
		// clears the text. Empty text is searched as well.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int action,
					KeyEvent event) {
				search.collapseActionView();

				searchAyah(searchEditText.getText().toString());

				// clear the old search text
				searchEditText.setText("");
				// Returning false lets the editor's default handling for the action continue.
				return false;
			}
		});

		search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// toggleSoftInput flips the keyboard state, so expand shows the keyboard and the
				// matching toggle on collapse hides it again.
				searchEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(
							InputMethodManager.SHOW_FORCED,
							0);
				}

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(
							InputMethodManager.SHOW_FORCED,
							0);
				}

				return true;
			}
		});

		MenuItem menuDeveloper = menu.findItem(R.id.menu_developer);
		// The developer menu entry is always hidden, so continueReadingDeveloperMode is not
		// reachable from this menu as built.
		menuDeveloper.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the reciter labels in the same order as QuranHandler.mQuranReadersList, so the
	 * dialog's which is also an index into that list. Arabic names are used only when the saved
	 * language is "ar"; otherwise English names are shown.
	 */
	private void showReaderDialog(final boolean downloadAll) {
		String[] readersArray = new String[QuranHandler.mQuranReadersList
				.size()];
		for (int i = 0; i < QuranHandler.mQuranReadersList.size(); i++) {
			if (Utils.getLanguage(this).equals("ar")) {
				readersArray[i] = QuranHandler.mQuranReadersList
						.get(i).mName;
			} else {
				readersArray[i] = QuranHandler.mQuranReadersList
						.get(i).mNameEnglish;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_reader_title).setItems(readersArray,
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download type comes from two flags. A continuous reciter selects a
						// CONTINOUS_ type, and downloadAll selects an ALL type. For example,
						// downloadAll with a continuous reciter gives
						// CONTINOUS_DOWNLOAD_ALL_SURAH.
						DownloadInBackground.DownloadType dtype = DownloadInBackground.DownloadType.DOWNLOAD_SURAH;
						if (QuranHandler.mQuranReadersList
								.get(which).mIsContinuous) {
							dtype = DownloadInBackground.DownloadType.CONTINOUS_DOWNLOAD_SURAH;
						}

						if (downloadAll) {
							if (QuranHandler.mQuranReadersList
									.get(which).mIsContinuous) {
								dtype = DownloadInBackground.DownloadType.CONTINOUS_DOWNLOAD_ALL_SURAH;
							} else {
								dtype = DownloadInBackground.DownloadType.DOWNLOAD_ALL_SURAH;
							}
						}

						final QuranReader reader = QuranHandler.mQuranReadersList
								.get(which);
						// An unavailable reciter only shows a toast. Nothing is saved and nothing
						// is downloaded.
						if (!reader.mAvailable) {
							Toast.makeText(QuranHomeActivity.this,
									R.string.reciter_not_available,
									Toast.LENGTH_SHORT).show();
						} else {
							// The chosen reciter's folder is saved as the selected reader before
							// any download starts, even when there is no connection.
							Utils.setSelectedReader(getApplicationContext(),
									reader.mFolderName);
							if (Utils.isConnected(QuranHomeActivity.this)) {
								// From Honeycomb on, execute() runs tasks one at a time, so the
								// thread-pool executor lets this download run alongside other
								// tasks. Older platforms only offer execute().
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DownloadInBackground(
											QuranHomeActivity.this, mAdapter,
											dtype, null).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											mSelectedSurahToDownload);
								} else {
									new DownloadInBackground(
											QuranHomeActivity.this, mAdapter,
											dtype, null)
											.execute(mSelectedSurahToDownload);
								}
							} else {
								Toast.makeText(QuranHomeActivity.this,
										R.string.connectivity_message,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		builder.create();
		builder.show();
	}

	public static void setApologyFirstRun(Context context) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(IS_APOLOGY_FIRST_RUN_PREFERENCE_KEY, false);
		// commit() writes the flag synchronously before returning.
		editor.commit();
	}

	public static boolean isApologyFirstRun(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(IS_APOLOGY_FIRST_RUN_PREFERENCE_KEY, true);
	}

}
