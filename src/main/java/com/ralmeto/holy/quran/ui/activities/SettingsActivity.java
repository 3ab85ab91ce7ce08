/*
 * Each switch in the adapter reports its change back with its resource id, and
 * onSwitchCheckedChanged writes it to Utils or Reminder at once. A row click is told apart by the
 * adapter's item id. Only the language switch rebuilds the screen, and only the pages type choice
 * reloads QuranHandler's data.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.ui.controls.SettingsListAdapter;
import com.ralmeto.holy.quran.utils.Reminder;
import com.ralmeto.holy.quran.utils.Utils;

import org.json.JSONException;

/**
 * The settings list: five switches that store their settings, and rows that open the pages type
 * choice, the audio and tafsir managers, tell a friend, contact us and about.
 */
public class SettingsActivity extends BaseActivity implements
		SettingsListAdapter.OnSwitchChecked, AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Stops here when the activity is already finishing, before the title, action bar and list
		// are set up.
		if (isFinishing()) {
			return;
		}
		setTitle(R.string.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		SettingsListAdapter adapter = new SettingsListAdapter(this);
		// These ids must match the branches of onSwitchCheckedChanged; a switch left out here
		// never reports its changes.
		int[] switchIds = { R.id.settings_language, R.id.arabic_font_settings_language,
				R.id.settings_kahf_reminder, R.id.settings_daily_reminder, R.id.settings_night_mode };
		for (int id : switchIds)
			adapter.setOnSwitchChecked(this, id);
		ListView list = (ListView) findViewById(R.id.settings_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onSwitchCheckedChanged(boolean checked, int resId) {
		if (resId == R.id.settings_language) {
			// checked is English, unchecked Arabic; the home screen restarts itself on its return
			Utils.setLanguageEnabled(this, checked);
			// The language code is stored next to the flag, so the two stay in step.
			Utils.setLanguage(this, checked ? "en" : "ar");
			Utils.setLanguageChanged(this, true);
			// recreate rebuilds this screen so its strings and switches are read again.
			recreate();
		} else if (resId == R.id.arabic_font_settings_language) {
			Utils.setArabicFontEnabled(this, checked);
		} else if (resId == R.id.settings_kahf_reminder) {
			Reminder.setKahfReadEnabled(this, checked);
		} else if (resId == R.id.settings_daily_reminder) {
			Reminder.setDailyReadEnabled(this, checked);
		} else if (resId == R.id.settings_night_mode) {
			Utils.setNightModeEnabled(this, checked);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id compared is the adapter's item id, not the row position, so the adapter must give
		// each row its view id.
		if (id == R.id.settings_pages_type) {
			selectPagesType();
		} else if (id == R.id.settings_audio_manager) {
			startActivity(new Intent(this, QuranAudioManagerActivity.class));
		} else if (id == R.id.settings_tafsir_manager) {
			startActivity(new Intent(this, QuranTafsirManagerActivity.class));
		} else if (id == R.id.settings_tell_friend) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_friend_message));
			startActivity(Intent.createChooser(intent, getString(R.string.action_label_tell_friend)));
		} else if (id == R.id.settings_contact_us) {
			// A bare mailto URI keeps the chooser to mail apps; no recipient is filled in.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
			startActivity(Intent.createChooser(intent, getString(R.string.action_label_contact_us)));
		} else if (id == R.id.settings_about_app) {
			// version stays empty if the package info cannot be read, and the dialog still shows.
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(getString(R.string.version, version))
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	/**
	 * Normal or HD pages; the data is loaded again, since the markers are scaled by the type.
	 */
	private void selectPagesType() {
		// The index order matches the stored pages type, 0 normal and 1 HD, so the current type
		// comes up checked.
		String[] types = { getString(R.string.normal_pages), getString(R.string.hd_pages) };
		new AlertDialog.Builder(this).setTitle(R.string.action_label_pages_type)
				.setSingleChoiceItems(types, Utils.getSelectedPagesType(this),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Utils.setSelectedPagesType(SettingsActivity.this, which);
								try {
									// A JSONException is dropped; the new type is already stored,
									// and the dialog closes either way.
									QuranHandler.load(SettingsActivity.this);
								} catch (JSONException e) {
								}
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen like back.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
