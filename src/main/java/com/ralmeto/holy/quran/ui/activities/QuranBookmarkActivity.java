/*
 * Shows bookmarked ayahs grouped by surah. Tapping an ayah opens the viewer at that ayah, or in
 * edit mode ticks it for deletion. Each onStart reloads the bookmarks through QuranHandler, reads
 * their text from the database, groups them by surah, sorts the groups by surah number and binds a
 * new adapter. The edit menu item turns on the adapter's edit mode and starts an action mode. Its
 * items confirm, then remove bookmarks from the shared QuranHandler.mQuranBookmarkList, delete
 * their files, reload and end the action mode, which turns edit mode off again.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranBookmark;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.ui.controls.BookmarksAdapter;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.QuranDatabaseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class QuranBookmarkActivity extends BaseActivity implements
		ExpandableListView.OnChildClickListener {
	/**
	 * Group row data for one surah that has at least one bookmark.
	 */
	public class BookmarkSurahDetails {
		public String mSurahName;
		public String mSurahEnglishName;
		public int mSurahNumber;
	}

	/**
	 * Decides what a child tap does: tick the ayah when true, open the viewer when false.
	 */
	private boolean mIsEditMode = false;
	private ActionMode mMode;
	/**
	 * Ticked ayahs; these are the adapter's own DatabaseAyah objects, so the flags and this list
	 * stay in step until the next reload.
	 */
	private ArrayList<DatabaseAyah> mSelectedAyahDetails = new ArrayList<DatabaseAyah>();
	private ExpandableListView mBookmarkList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quran_bookmarks);
		if (isFinishing()) {
			return;
		}
		setTitle(R.string.action_label_bookmarks);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Only the view is looked up here; the adapter is bound in onStart.
		mBookmarkList = (ExpandableListView) findViewById(R.id.bookmarks_list);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start means that, on returning from another screen, the list shows
		// the bookmarks as they are now.
		handleBookMarkLoading();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quran_bookmark_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}

		case R.id.menu_edit_bookmarks: {
			handleEditBookmarks();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// It acts only when the list holds a BookmarksAdapter, which is the only adapter
		// handleBookMarkLoading binds.
		if (parent.getExpandableListAdapter() instanceof BookmarksAdapter) {
			BookmarksAdapter adapter = (BookmarksAdapter) parent
					.getExpandableListAdapter();
			if (mIsEditMode) {
				DatabaseAyah ayah = (DatabaseAyah) adapter.getChild(
						groupPosition, childPosition);
				ayah.mIsChecked = !ayah.mIsChecked;
				adapter.notifyDataSetChanged();
				if (ayah.mIsChecked) {
					mSelectedAyahDetails.add(ayah);
				} else {
					mSelectedAyahDetails.remove(ayah);
				}
			} else {
				DatabaseAyah ayah = (DatabaseAyah) adapter.getChild(
						groupPosition, childPosition);
				// It works out the page from the surah and ayah, and passes all three to the
				// viewer as extras.
				int page = QuranHandler.getQuranPageNumber(ayah.mSurahNumber,
						ayah.mAyahNumber);
				Intent intent = new Intent(getApplicationContext(),
						QuranViewerActivity.class);
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", page);
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", ayah.mAyahNumber);
				intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", ayah.mSurahNumber);
				startActivity(intent);
			}
		}
		return false;
	}

	private final class QuranBookmarkActionMode implements
			android.view.ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater()
					.inflate(R.menu.quran_bookmark_action_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the action menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete_bookmarks: {
				deleteSelectedBookmarksDialog(mode);
				break;
			}

			case R.id.menu_delete_all_bookmarks: {
				deleteAllBookmarksDialog(mode);
				break;
			}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Reached when the user closes the action bar or a delete calls mode.finish(); the
			// adapter leaves edit mode and redraws.
			mIsEditMode = false;
			if (mBookmarkList.getExpandableListAdapter() instanceof BookmarksAdapter) {
				final BookmarksAdapter adapter = (BookmarksAdapter) mBookmarkList
						.getExpandableListAdapter();
				adapter.setIsEditMode(mIsEditMode);
				adapter.notifyDataSetChanged();
			}
		}

	}

	private void handleEditBookmarks() {
		mIsEditMode = true;
		if (mBookmarkList.getExpandableListAdapter() instanceof BookmarksAdapter) {
			BookmarksAdapter adapter = (BookmarksAdapter) mBookmarkList
					.getExpandableListAdapter();
			adapter.setIsEditMode(mIsEditMode);
			adapter.notifyDataSetChanged();
		}
		// It gives a 100 ms vibration as feedback on entering edit mode.
		Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mMode = startActionMode(new QuranBookmarkActionMode());
		vibrate.vibrate(100);
	}

	/**
	 * It rebuilds the whole list from the shared bookmark list and the database on every call: on
	 * start and after each delete.
	 */
	private void handleBookMarkLoading() {
		// The reload shows new, unticked rows, so no earlier tick may stay selected.
		mSelectedAyahDetails.clear();
		// This refreshes QuranHandler.mQuranBookmarkList before it is read below.
		QuranHandler.loadBookmarkList();
		try {
			// A null or empty bookmark list goes to the else branch, which binds an empty adapter
			// and shows the empty view.
			if (QuranHandler.mQuranBookmarkList != null
					&& QuranHandler.mQuranBookmarkList.size() > 0) {
				QuranDatabaseHandler quranDatabseHandler = new QuranDatabaseHandler(
						this);

				HashMap<Integer, ArrayList<DatabaseAyah>> ayahsPerSurah = new HashMap<Integer, ArrayList<DatabaseAyah>>();
				// Fills ayahsPerSurah with ayah text keyed by surah number; the keys then index
				// QuranHandler.mQuranSurahList directly.
				quranDatabseHandler.getAllAyahsText(
						QuranHandler.mQuranBookmarkList, ayahsPerSurah);
				// The database handler is closed once the text is fetched, since nothing later
				// reads from it.
				quranDatabseHandler.close();
				ArrayList<BookmarkSurahDetails> listHeader = new ArrayList<BookmarkSurahDetails>();
				HashMap<String, ArrayList<DatabaseAyah>> listHeaderChildMap = new HashMap<String, ArrayList<DatabaseAyah>>();
				// HashMap key order is not defined, so the headers are sorted after this loop.
				for (Integer surahNumber : ayahsPerSurah.keySet()) {
					BookmarkSurahDetails surahDetails = new BookmarkSurahDetails();
					surahDetails.mSurahName = QuranHandler.mQuranSurahList
							.get(surahNumber).mQuranSurahName;
					surahDetails.mSurahEnglishName = QuranHandler.mQuranSurahList
							.get(surahNumber).mQuranSurahEnglishName;
					surahDetails.mSurahNumber = surahNumber.intValue();
					listHeader.add(surahDetails);
					// Children are keyed by surah name, not by surah number.
					listHeaderChildMap.put(surahDetails.mSurahName,
							ayahsPerSurah.get(surahNumber));
				}

				Collections.sort(listHeader,
						new Comparator<BookmarkSurahDetails>(){
							@Override
							public int compare(BookmarkSurahDetails first,
									BookmarkSurahDetails second) {
								// Ascending by surah number: for 2 against 114 it gives 2 - 114 =
								// -112, so surah 2 comes first.
								return first.mSurahNumber - second.mSurahNumber;
							}
				});
				BookmarksAdapter adapter = new BookmarksAdapter(this,
						listHeader, listHeaderChildMap);
				mBookmarkList.setAdapter(adapter);
				mBookmarkList.setOnChildClickListener(QuranBookmarkActivity.this);
				final int groupCount = adapter.getGroupCount();
				// It expands positions 0 to groupCount-1, so every surah group starts open.
				for (int count = 1; count <= groupCount; count++) {
					mBookmarkList.expandGroup(count - 1);
				}
				findViewById(R.id.empty_list).setVisibility(View.GONE);
			} else {
				// Binding an empty adapter clears rows left over from an earlier load.
				BookmarksAdapter adapter = new BookmarksAdapter(this,
						new ArrayList<BookmarkSurahDetails>(),
						new HashMap<String, ArrayList<DatabaseAyah>>());
				mBookmarkList.setAdapter(adapter);
				findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteSelectedBookmarksDialog(final ActionMode mode) {
		if (mSelectedAyahDetails.size() == 0) {
			Toast.makeText(this, R.string.no_selected_bookmarks,
					Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_selected_bookmarks_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteSelectedBookmarks(mode);
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.delete_selected_bookmarks_title);
		alert.show();
	}

	private void deleteAllBookmarksDialog(final ActionMode mode) {
		// This checks the shared bookmark list, not the selection, so it works with nothing
		// ticked.
		if (QuranHandler.mQuranBookmarkList.size() == 0) {
			Toast.makeText(this, R.string.no_bookmarks, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_all_bookmarks_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteAllBookmarks(mode);
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.delete_all_bookmarks_title);
		alert.show();
	}

	private void deleteSelectedBookmarks(final ActionMode mode) {
		for (int index = 0; index < mSelectedAyahDetails.size(); index++) {
			QuranBookmark quranBookmark = new QuranBookmark(
					mSelectedAyahDetails.get(index).mSurahNumber,
					mSelectedAyahDetails.get(index).mAyahNumber);
			// It builds a QuranBookmark from the ayah's surah and ayah numbers. Only when the
			// shared list contains it is the bookmark removed and its file deleted.
			if (QuranHandler.mQuranBookmarkList.contains(quranBookmark)) {
				QuranHandler.mQuranBookmarkList.remove(quranBookmark);
				// For surah 2, ayah 255 the file is BOOKMARK_DIR + "2-255.bookmark".
				final File file = new File(Constants.BOOKMARK_DIR
						+ quranBookmark.mSurahNumber + "-"
						+ quranBookmark.mAyahNumber + ".bookmark");
				file.delete();
			}
		}
		mSelectedAyahDetails.clear();
		handleBookMarkLoading();
		// Finishing the mode triggers onDestroyActionMode, which turns edit mode off on the
		// adapter.
		mode.finish();
	}

	private void deleteAllBookmarks(final ActionMode mode) {
		// It walks from the last index down to 0, so each removal only shifts entries that were
		// already visited.
		for (int index = QuranHandler.mQuranBookmarkList.size() - 1; index >= 0; index--) {
			QuranBookmark quranBookmark = QuranHandler.mQuranBookmarkList
					.get(index);
			QuranHandler.mQuranBookmarkList.remove(quranBookmark);
			final File file = new File(Constants.BOOKMARK_DIR
					+ quranBookmark.mSurahNumber + "-"
					+ quranBookmark.mAyahNumber + ".bookmark");
			// The result of delete is not checked; the reload that follows reads the shared list
			// again.
			file.delete();
		}
		mSelectedAyahDetails.clear();
		handleBookMarkLoading();
		mode.finish();
	}
}
