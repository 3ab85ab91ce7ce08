/*
 * Lists the audio files downloaded for each reader and lets the user tick entries to delete, or
 * delete the whole audio folder. A background scan (run) checks each reader's folder under the
 * audio directory and builds the reader headers and each reader's child list. It then posts to the
 * UI-thread handler, which binds an ExpandableListView adapter over those same collections.
 * Tapping a child toggles its flag and adds it to or removes it from the selection list. Deletion
 * runs on a worker thread, then posts back to show the progress view again and start a fresh scan,
 * which clears all three collections first.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.handler.QuranReader;
import com.ralmeto.holy.quran.handler.QuranSurah;
import com.ralmeto.holy.quran.ui.controls.AudioManagerAdapter;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class QuranAudioManagerActivity extends BaseActivity implements
		Runnable {
	/**
	 * Group rows: one per reader that has at least one matching page or surah on disk; each
	 * mReaderName is the key into mListReaderToSurahMap.
	 */
	private ArrayList<ReaderDetails> mListReadersHeader = new ArrayList<ReaderDetails>();
	private HashMap<String, ArrayList<SurahDetails>> mListReaderToSurahMap = new HashMap<String, ArrayList<SurahDetails>>();
	/**
	 * Entries the user has ticked; they are the same objects held in the map lists, so a rescan
	 * must clear this list once those lists are rebuilt.
	 */
	private ArrayList<SurahDetails> mSelectedSurahDetails = new ArrayList<SurahDetails>();
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * the worker threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * One child row: continuous readers fill only the folder, the continuous flag and a 1-based
	 * mPageNumber, while other readers fill the surah fields. mSurahNumber is copied as-is from
	 * QuranSurah, and the file helpers are given it plus one.
	 */
	public class SurahDetails {
		public String mSurahName;
		public String mSurahEnglishName;
		public int mSurahNumber;
		public String mReaderFolderName;
		public boolean mIsContinuous = false;
		public boolean mIsChecked = false;
		public int mPageNumber;
		public int mNumberOfAyahInSurah;
	}

	public class ReaderDetails {
		public String mReaderName;
		public String mReaderEnglishName;
		public boolean mIsContinuous = false;
		public boolean mIsChecked = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quran_audio_manager);
		// If the activity is already finishing, it skips the title, the progress view and the
		// scan.
		if (isFinishing()) {
			return;
		}
		setTitle(R.string.action_label_audio_files);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		// The scan runs off the UI thread because it checks files for every page or surah of every
		// reader; the progress view stays visible until the scan posts its result.
		new Thread(this).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quran_audio_manager_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}

		case R.id.menu_delete_selected: {
			deleteSelectedAudioFiles();
			break;
		}

		case R.id.menu_delete_all: {
			deleteAllAudioFiles();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteSelectedAudioFiles() {
		// With nothing ticked, it shows a toast instead of a confirmation dialog.
		if (mSelectedSurahDetails.size() == 0) {
			Toast.makeText(this, R.string.no_selected_audio_files,
					Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_selected_surah_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteAudioFiles(false);
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.delete_selected_surah_title);
		alert.show();
	}

	private void deleteAllAudioFiles() {
		// A size of zero means there is nothing to delete, so it shows a toast and no dialog.
		if (Utils.getDirectorySize(new File(Constants.AUDIO_DIR)) == 0) {
			Toast.makeText(this, R.string.no_audio_files, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_all_surah_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteAudioFiles(true);
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.delete_all_surah_title);
		alert.show();
	}

	/**
	 * deleteAll true removes the whole audio directory; false deletes only the ticked entries. The
	 * orientation is locked while the progress dialog is showing and released to sensor once the
	 * work is done.
	 */
	private void deleteAudioFiles(final boolean deleteAll) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.deleting_audio_title));
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		dialog.show();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (deleteAll) {
					try {
						// A failing delete is ignored; the rescan that follows shows whatever
						// files remain.
						Utils.deleteFileOrFolder(new File(
								Constants.AUDIO_DIR));
					} catch (IOException e) {
					}
				} else {
					for (int index = 0; index < mSelectedSurahDetails.size(); index++) {
						SurahDetails surahDetails = mSelectedSurahDetails.get(index);
						// Continuous entries are deleted by their 1-based page number, and others
						// by surah number plus one together with the ayah count.
						if(surahDetails.mIsContinuous){
							Utils.deletPage(surahDetails.mPageNumber, surahDetails.mReaderFolderName);
						}
						else{
							Utils.deleteSurah(
									surahDetails.mSurahNumber + 1,
									surahDetails.mNumberOfAyahInSurah,
									surahDetails.mReaderFolderName);
						}
					}
				}
				// The UI work must run on the main thread, so it goes through mHandler. Starting a
				// new scan there rebuilds the lists, which also empties the selection.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						findViewById(R.id.audio_manager_list).setVisibility(
								View.GONE);
						findViewById(R.id.progress).setVisibility(
								View.VISIBLE);
						new Thread(QuranAudioManagerActivity.this).start();
					}
				});
			}
		}).start();
	}

	// Synchronized, so a rescan started while another runs waits for it instead of filling the
	// same lists at once.
	@Override
	public synchronized void run() {
		// It clears the lists before filling them, so repeated scans do not append duplicates, and
		// it drops selections that pointed at the old row objects.
		mListReadersHeader.clear();
		mListReaderToSurahMap.clear();
		mSelectedSurahDetails.clear();
		ArrayList<QuranSurah> quranSurahList = QuranHandler.mQuranSurahList;

		ArrayList<QuranReader> quranReadersList = QuranHandler.mQuranReadersList;

		for (int index = 0; index < quranReadersList.size(); index++) {
			File file = new File(Constants.AUDIO_DIR
					+ quranReadersList.get(index).mFolderName);

			// list() returns null when the path is not a readable directory; a missing, unreadable
			// or empty folder gives that reader no header.
			String[] downloadedSurahList = file.list();
			if (!file.exists() || downloadedSurahList == null
					|| downloadedSurahList.length <= 0) {
				continue;
			}
			ArrayList<SurahDetails> surahList = new ArrayList<SurahDetails>();
			if (quranReadersList.get(index).mIsContinuous) {
				// continuous readers are stored per page (604 pages)
				for (int pageNumber  = 0; pageNumber < 604; pageNumber++) {
					// The loop index is 0-based and the check takes a 1-based page, so index 0
					// checks page 1 and index 603 checks page 604.
					if (Utils.checkContinousPageDownloaded(pageNumber + 1, quranReadersList.get(index).mFolderName)) {
						SurahDetails surahDetails = new SurahDetails();
						surahDetails.mReaderFolderName = quranReadersList.get(
								index).mFolderName;
						surahDetails.mIsContinuous = quranReadersList.get(
								index).mIsContinuous;
						surahDetails.mPageNumber =pageNumber + 1;
						surahList.add(surahDetails);
					}
				}
			} else {
				for (int surahIndex = 0; surahIndex < quranSurahList.size(); surahIndex++) {
					// The surah is listed when the helper returns true for the 1-based surah
					// number (index + 1), its ayah count and the reader folder.
					if (Utils.checkMinAyahDownloadedInSurah(
							quranSurahList.get(surahIndex).mQuranSurahNumber + 1,
							quranSurahList.get(surahIndex).mQuranSurahNumberOfAyah,
							quranReadersList.get(index).mFolderName)) {
						SurahDetails surahDetails = new SurahDetails();
						surahDetails.mSurahName = quranSurahList
								.get(surahIndex).mQuranSurahName;
						surahDetails.mSurahEnglishName = quranSurahList.get(
								surahIndex).mQuranSurahEnglishName;
						surahDetails.mSurahNumber = quranSurahList.get(surahIndex).mQuranSurahNumber;
						surahDetails.mReaderFolderName = quranReadersList.get(
								index).mFolderName;
						surahDetails.mNumberOfAyahInSurah = quranSurahList
								.get(surahIndex).mQuranSurahNumberOfAyah;
						surahList.add(surahDetails);
					}
				}
			}

			// A reader whose folder has files, but none matching a page or surah, gets no header.
			if (surahList.size() > 0) {
				ReaderDetails reader = new ReaderDetails();
				reader.mReaderName = quranReadersList.get(index).mName;
				reader.mReaderEnglishName = quranReadersList.get(index).mNameEnglish;
				reader.mIsContinuous = quranReadersList.get(index).mIsContinuous;
				mListReadersHeader.add(reader);
				// The child-click handler looks up this list by the same reader name.
				mListReaderToSurahMap.put(reader.mReaderName, surahList);
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// After an empty scan, the empty view replaces both the spinner and the list.
				if (mListReadersHeader.size() == 0) {
					findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.audio_manager_list).setVisibility(
							View.GONE);
				} else {
					final ExpandableListView audioManagerList = ((ExpandableListView) findViewById(R.id.audio_manager_list));
					final AudioManagerAdapter adapter = new AudioManagerAdapter(
							QuranAudioManagerActivity.this,
							mListReadersHeader, mListReaderToSurahMap);

					audioManagerList.setAdapter(adapter);
					audioManagerList
							.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
								@Override
								public boolean onChildClick(
										ExpandableListView parent, View v,
										int groupPosition, int childPosition,
										long id) {
									// It goes from the group position to the header's name, and
									// from the name to the child list. The SurahDetails it toggles
									// is the same object the adapter draws and the deletion loop
									// reads.
									String readerName = mListReadersHeader
											.get(groupPosition).mReaderName;
									SurahDetails surah = mListReaderToSurahMap
											.get(readerName).get(childPosition);
									surah.mIsChecked = !surah.mIsChecked;
									adapter.notifyDataSetChanged();
									if (surah.mIsChecked) {
										mSelectedSurahDetails.add(surah);
									} else {
										mSelectedSurahDetails.remove(surah);
									}
									// Returning false reports the click as not consumed.
									return false;
								}
							});

					final int groupCount = adapter.getGroupCount();
					// It runs from 1 to groupCount and expands positions 0 to groupCount-1, so
					// every reader starts expanded.
					for (int index = 1; index <= groupCount; index++) {
						audioManagerList.expandGroup(index - 1);
					}
					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.empty_list).setVisibility(View.GONE);
					findViewById(R.id.audio_manager_list).setVisibility(
							View.VISIBLE);
				}
			}
		});
	}
}
