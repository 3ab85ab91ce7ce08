/*
 * Lists the tafsir database files on disk and lets the user mark and delete some or all of them.
 * The activity's own run() rescans FILES_DIR on a worker thread and posts the list-view update to
 * the UI thread through mHandler. A deletion runs on another worker thread, then shows the
 * progress view again and starts a fresh rescan. Both lists are shared between those threads and
 * the item-click handler.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.ui.controls.TafsirListAdapter;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class QuranTafsirManagerActivity extends BaseActivity implements
		Runnable {
	/**
	 * Rows shown by the adapter. It is rebuilt in place by every run(), and the adapter holds this
	 * same list.
	 */
	private ArrayList<TafsirDetails> mListTafsirFiles = new ArrayList<TafsirDetails>();
	/**
	 * Entries the user has checked. It is emptied by every rescan, so selections never survive a
	 * delete.
	 */
	private ArrayList<TafsirDetails> mSelectedTafsir = new ArrayList<TafsirDetails>();
	/**
	 * The Handler is created with the activity, on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quran_tafsir_manager);

		if (this.isFinishing()) {
			return;
		}

		this.setTitle(R.string.action_label_tafsir_files);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.progress).setVisibility(View.VISIBLE);

		// The first scan runs on a worker thread. The progress view stays visible until run()
		// posts its result.
		new Thread(this).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quran_tafsir_manager_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_delete_all:
			deleteAllTafsirFiles();
			break;

		case R.id.menu_delete_selected:
			deleteSelectedTafsirFiles();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void deleteSelectedTafsirFiles() {
		if (mSelectedTafsir.size() == 0) {
			Toast.makeText(this, R.string.no_selected_tafsir_files,
					Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_selected_tafsir_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								deleteTafsirFiles(false);
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog builderDialog = builder.create();
		builderDialog.setTitle(R.string.delete_selected_tafsir_title);
		builderDialog.show();
	}

	private void deleteAllTafsirFiles() {
		// The Delete-all path is skipped with a toast only when the directory size reported is
		// zero. Non-.db files also count toward that size.
		if (Utils.getDirectorySize(new File(Constants.FILES_DIR)) == 0) {
			Toast.makeText(this, R.string.no_tafsir_files, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_all_tafsir_message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								deleteTafsirFiles(true);
							}
						}).setNegativeButton(R.string.no, null);
		AlertDialog builderDialog = builder.create();
		builderDialog.setTitle(R.string.delete_all_tafsir_title);
		builderDialog.show();
	}

	private void deleteTafsirFiles(final boolean deleteAll) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.deleting_tafsir_title));
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		// Orientation is locked while the deletion thread runs. It is reset to SENSOR in the
		// posted completion.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (deleteAll) {
					File[] files = new File(Constants.FILES_DIR)
							.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String filename) {
									return filename.endsWith(".db");
								}
							});

					// Delete-all removes every file ending in ".db", including files that the scan
					// does not list because their names are not in the tafsir_value array.
					for (int i = 0; i < files.length; i++) {
						Utils.deleteTafsirFile(files[i].getName());
					}
				} else {
					for (int i = 0; i < mSelectedTafsir.size(); i++) {
						Utils.deleteTafsirFile(mSelectedTafsir.get(i).mTafsirDatabaseName);
					}
				}

				// Back on the UI thread, the dialog is dismissed, rotation is allowed again, the
				// list is swapped for the progress view and the rescan is started.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

						// reload the tafsir files
						findViewById(R.id.tafsir_manager_list).setVisibility(
								View.GONE);
						findViewById(R.id.progress).setVisibility(View.VISIBLE);

						new Thread(QuranTafsirManagerActivity.this).start();
					}
				});
			}
		}).start();
	}

	// Synchronized, so a rescan started while another runs waits for it instead of filling the
	// same lists at once.
	@Override
	public synchronized void run() {
		// Both lists are emptied first, so a rescan also drops every current selection.
		mListTafsirFiles.clear();
		mSelectedTafsir.clear();

		// get all tafsir database files
		File folder = new File(Constants.FILES_DIR);
		String[] fileNames = folder.list();

		// folder.list() is checked first so a missing or empty folder goes straight to the empty
		// view.
		if (folder.exists() && fileNames != null && fileNames.length > 0) {
			File[] files = folder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".db");
				}
			});

			// The tafsir and tafsir_value arrays are parallel: index i gives a title and its
			// database file name. A file on disk whose name equals tafsirValues[i] is listed under
			// arabicTafsirNames[i]. Rows follow the resource order, and unknown .db names are left
			// out.
			String[] arabicTafsirNames = this.getResources().getStringArray(R.array.tafsir);
			String[] tafsirValues = this.getResources().getStringArray(R.array.tafsir_value);
			for (int i = 0; i < tafsirValues.length; i++) {
				for (int j = 0; j < files.length; j++) {
					if (files[j].getName().equals(tafsirValues[i])) {
						TafsirDetails tafsir = new TafsirDetails();
						tafsir.mTafsirTitle = arabicTafsirNames[i];
						tafsir.mTafsirDatabaseName = tafsirValues[i];
						mListTafsirFiles.add(tafsir);
					}
				}
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no known files, only the empty-list view stays visible.
				if (mListTafsirFiles.size() == 0) {
					findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.tafsir_manager_list).setVisibility(
							View.GONE);
				} else {
					// fill the list view
					ListView lstView = (ListView) findViewById(R.id.tafsir_manager_list);
					final TafsirListAdapter adapter = new TafsirListAdapter(
							QuranTafsirManagerActivity.this, mListTafsirFiles);
					lstView.setAdapter(adapter);
					lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Each tap flips the row's mark and adds it to or removes it from
							// mSelectedTafsir. remove() matches the same instance, because
							// TafsirDetails does not override equals.
							TafsirDetails tafsir = mListTafsirFiles.get(position);
							tafsir.mIsChecked = !tafsir.mIsChecked;
							adapter.notifyDataSetChanged();

							if (tafsir.mIsChecked) {
								mSelectedTafsir.add(tafsir);
							} else {
								mSelectedTafsir.remove(tafsir);
							}
						}
					});

					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.empty_list).setVisibility(View.GONE);
					findViewById(R.id.tafsir_manager_list).setVisibility(
							View.VISIBLE);
				}
			}
		});
	}

	/**
	 * One list row: the displayed title, the database file name passed to Utils.deleteTafsirFile,
	 * and whether the row is checked.
	 */
	public class TafsirDetails {
		public String mTafsirTitle;
		public boolean mIsChecked = false;
		public String mTafsirDatabaseName;
	}
}
