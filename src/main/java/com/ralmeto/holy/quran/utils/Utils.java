/*
 * All settings live in the default SharedPreferences, and every setter commits at once. Downloads
 * go through fetchClosableContent, which writes to a .part file, renames it on success and records
 * its connection in sConnections, so closeCurrentConnections on another thread can abort them.
 * ayahFile and pageFile build the audio paths used by the saves, checks and deletes here, so the
 * names agree. checkPageDownloaded reads QuranHandler.mQuranPageList and needs it loaded first.
 */
package com.ralmeto.holy.quran.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Preferences, folders, storage and network checks, downloads and the audio files on disk.
 * Audio of a per-ayah reader lies in AUDIO_DIR/folder/SSSAAA.audio, that of a continuous reader in
 * AUDIO_DIR/folder/page.audio; surah numbers are 1-based here and pages too, unless named index.
 */
public class Utils {
	private static final String LANGUAGE_PREFERENCE_KEY = "com.ralmeto.holy.quran.LANGUAGE_PREFERENCE_KEY";
	private static final String LANGUAGE_ENABLED_PREFERENCE_KEY = "com.ralmeto.holy.quran.LANGUAGE_ENABLED_PREFERENCE_KEY";
	private static final String LANGUAGE_CHANGED_PREFERENCE_KEY = "com.ralmeto.holy.quran.LANGUAGE_CHANGED_PREFERENCE_KEY";
	private static final String ARABIC_FONT_ENABLED_PREFERENCE_KEY = "com.ralmeto.holy.quran.ARABIC_FONT_ENABLED_PREFERENCE_KEY";
	private static final String NIGHT_MODE_ENABLED_PREFERENCE_KEY = "com.ralmeto.holy.quran.NIGHT_MODE_ENABLED_PREFERENCE_KEY";
	private static final String ZOOM_MODE_ENABLED_PREFERENCE_KEY = "com.ralmeto.holy.quran.ZOOM_MODE_ENABLED_PREFERENCE_KEY";
	private static final String SELECTED_PAGES_TYPE_PREFERENCE_KEY = "com.ralmeto.holy.quran.SELECTED_PAGES_TYPE_PREFERENCE_KEY";
	private static final String SELECTED_READER_PREFERENCE_KEY = "com.ralmeto.holy.quran.SELECTED_READER_PREFERENCE_KEY";
	private static final String SELECTED_TAFSIR_PREFERENCE_KEY = "com.ralmeto.holy.quran.SELECTED_TAFSIR_PREFERENCE_KEY";

	/**
	 * Connections still downloading, so that a cancel can close them.
	 */
	private static final ArrayList<HttpURLConnection> sConnections = new ArrayList<HttpURLConnection>();

	/**
	 * commit writes synchronously before returning, so a screen recreated right after a setter
	 * reads the new value.
	 */
	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * null until the splash screen stores one.
	 */
	public static String getLanguage(Context context) {
		return preferences(context).getString(LANGUAGE_PREFERENCE_KEY, null);
	}

	public static void setLanguage(Context context, String language) {
		preferences(context).edit().putString(LANGUAGE_PREFERENCE_KEY, language).commit();
	}

	/**
	 * True while the language is English, false for Arabic.
	 */
	public static boolean getLanguageEnabled(Context context) {
		return preferences(context).getBoolean(LANGUAGE_ENABLED_PREFERENCE_KEY, false);
	}

	public static void setLanguageEnabled(Context context, boolean enabled) {
		preferences(context).edit().putBoolean(LANGUAGE_ENABLED_PREFERENCE_KEY, enabled).commit();
	}

	public static boolean getLanguageChanged(Context context) {
		return preferences(context).getBoolean(LANGUAGE_CHANGED_PREFERENCE_KEY, false);
	}

	public static void setLanguageChanged(Context context, boolean changed) {
		preferences(context).edit().putBoolean(LANGUAGE_CHANGED_PREFERENCE_KEY, changed).commit();
	}

	public static boolean getArabicFontEnabled(Context context) {
		return preferences(context).getBoolean(ARABIC_FONT_ENABLED_PREFERENCE_KEY, false);
	}

	public static void setArabicFontEnabled(Context context, boolean enabled) {
		preferences(context).edit().putBoolean(ARABIC_FONT_ENABLED_PREFERENCE_KEY, enabled).commit();
	}

	public static boolean getNightModeEnabled(Context context) {
		return preferences(context).getBoolean(NIGHT_MODE_ENABLED_PREFERENCE_KEY, false);
	}

	public static void setNightModeEnabled(Context context, boolean enabled) {
		preferences(context).edit().putBoolean(NIGHT_MODE_ENABLED_PREFERENCE_KEY, enabled).commit();
	}

	public static boolean getZoomModeEnabled(Context context) {
		return preferences(context).getBoolean(ZOOM_MODE_ENABLED_PREFERENCE_KEY, false);
	}

	public static void setZoomModeEnabled(Context context, boolean enabled) {
		preferences(context).edit().putBoolean(ZOOM_MODE_ENABLED_PREFERENCE_KEY, enabled).commit();
	}

	/**
	 * 0 normal pages, 1 HD pages.
	 */
	public static int getSelectedPagesType(Context context) {
		return preferences(context).getInt(SELECTED_PAGES_TYPE_PREFERENCE_KEY, 0);
	}

	public static void setSelectedPagesType(Context context, int type) {
		preferences(context).edit().putInt(SELECTED_PAGES_TYPE_PREFERENCE_KEY, type).commit();
	}

	/**
	 * The folder name of the chosen reader, "-1" while none is chosen.
	 */
	public static String getSelectedReader(Context context) {
		return preferences(context).getString(SELECTED_READER_PREFERENCE_KEY, "-1");
	}

	public static void setSelectedReader(Context context, String folderName) {
		preferences(context).edit().putString(SELECTED_READER_PREFERENCE_KEY, folderName).commit();
	}

	/**
	 * Index into R.array.tafsir_value, "0" for the bundled tafsir.
	 */
	public static String getSelectedTafsir(Context context) {
		return preferences(context).getString(SELECTED_TAFSIR_PREFERENCE_KEY, "0");
	}

	public static void setSelectedTafsir(Context context, String index) {
		preferences(context).edit().putString(SELECTED_TAFSIR_PREFERENCE_KEY, index).commit();
	}

	public static boolean isSdCardAvailable() {
		// Only a fully mounted state counts; read-only mounted storage is reported as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether at least the given number of megabytes is free on external storage.
	 */
	public static boolean isStorageAvailable(int megabytes) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The L suffixes make the product a long: 3000 MB is 3,145,728,000 bytes, beyond int
		// range.
		return stat.getAvailableBytes() >= megabytes * 1024L * 1024L;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which is reported as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void createFolders() {
		// mkdirs does nothing for folders that exist, and its result is not checked.
		new File(Constants.BOOKMARK_DIR).mkdirs();
		new File(Constants.AUDIO_DIR).mkdirs();
		new File(Constants.FILES_DIR).mkdirs();
		for (String dir : Constants.PAGES_TYPE_DIR)
			new File(dir).mkdirs();
	}

	/**
	 * One of the content server's domains.
	 */
	public static String getRandomDomain() {
		// nextInt's bound is the array length, so any domain in the list can be chosen.
		return Constants.SERVER_DOMAINS[new Random().nextInt(Constants.SERVER_DOMAINS.length)];
	}

	/**
	 * Downloads url to path, reporting percents when the size is known. The file appears only once
	 * it is complete; false on any failure, a cancel included.
	 */
	public static boolean fetchClosableContent(String url, String path, OnUpdateProgress onUpdateProgress) {
		HttpURLConnection connection = null;
		File file = new File(path);
		// The download goes to path.part, so a reader of path never sees half a file.
		File partFile = new File(path + ".part");
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The connection is registered before the response is awaited, so a cancel can break
			// in while the server is still answering; the failure then lands in the catch.
			synchronized (sConnections) {
				sConnections.add(connection);
			}
			// A non-200 reply returns false before any file is made; the finally still
			// disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			// getContentLength gives -1 when the size is unknown, and then no progress is
			// reported.
			long total = connection.getContentLength();
			file.getParentFile().mkdirs();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int length;
				while ((length = input.read(buffer)) != -1) {
					output.write(buffer, 0, length);
					done += length;
					// Percent done: 4096 of 8192 bytes gives 50; the product is a long, so large
					// files don't overflow.
					if (onUpdateProgress != null && total > 0)
						onUpdateProgress.onUpdateProgress((int) (done * 100 / total));
				}
			} finally {
				output.close();
				input.close();
			}
			// The streams are closed first, so the rename moves finished bytes; its result becomes
			// the method's result.
			return partFile.renameTo(file);
		} catch (Exception e) {
			Log.e("test", "fetch failed: " + url + " " + e.getMessage());
			return false;
		} finally {
			// After a rename the part file is gone and this does nothing; after a failure it
			// removes the leftovers.
			partFile.delete();
			if (connection != null) {
				connection.disconnect();
				synchronized (sConnections) {
					sConnections.remove(connection);
				}
			}
		}
	}

	public static void closeCurrentConnections() {
		synchronized (sConnections) {
			// Disconnecting makes a blocked read in fetchClosableContent throw, so that download
			// returns false; its own later remove finds nothing, since the list is cleared here.
			for (HttpURLConnection connection : sConnections)
				connection.disconnect();
			sConnections.clear();
		}
	}

	/**
	 * Downloads the 1-based page of the selected type.
	 */
	public static boolean saveQuranImage(Context context, int pageNumber) {
		int type = getSelectedPagesType(context);
		// Page 12 of type 1 comes from domain + "/pages/hd/12.img" and is saved as
		// PAGES_TYPE_DIR[1] + "12.img".
		return fetchClosableContent(getRandomDomain() + Constants.QURAN_PAGES_TYPE_URL[type] + pageNumber
				+ ".img", Constants.PAGES_TYPE_DIR[type] + pageNumber + ".img", null);
	}

	private static String ayahFile(int surahNumber, int ayahNumber, String folder) {
		// Surah 2, ayah 255 gives "002255.audio"; Locale.ENGLISH keeps the digits ASCII whatever
		// the device locale.
		return Constants.AUDIO_DIR + folder + "/"
				+ String.format(Locale.ENGLISH, "%03d%03d", surahNumber, ayahNumber) + ".audio";
	}

	private static String pageFile(int pageNumber, String folder) {
		return Constants.AUDIO_DIR + folder + "/" + pageNumber + ".audio";
	}

	public static boolean saveQuranAyahAudio(String url, int surahNumber, int ayahNumber, String folder) {
		// The remote name uses the same digits with .mp3, and the file is saved locally as .audio.
		return fetchClosableContent(url + String.format(Locale.ENGLISH, "%03d%03d.mp3", surahNumber, ayahNumber),
				ayahFile(surahNumber, ayahNumber, folder), null);
	}

	/**
	 * Counts an ayah only once its final file exists, since a download still in progress is a
	 * .part file.
	 */
	public static boolean checkAyahDownloaded(int surahNumber, int ayahNumber, String folder) {
		return new File(ayahFile(surahNumber, ayahNumber, folder)).exists();
	}

	/**
	 * Whether every ayah on the page index is on disk.
	 */
	public static boolean checkPageDownloaded(int pageNumber, String folder) {
		// The page index picks the page. Markers with no ayah number (0 or less) are skipped, and
		// the 0-based marker surah is made 1-based.
		for (QuranAyah ayah : QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList)
			if (ayah.mAyahNumberInSurah > 0
					&& !checkAyahDownloaded(ayah.mSurahNumber + 1, ayah.mAyahNumberInSurah, folder))
				return false;
		return true;
	}

	public static boolean checkSurahDownloaded(int surahNumber, int numberOfAyahs, String folder) {
		// Surah and ayah numbers are 1-based; with no ayahs, the surah counts as downloaded.
		for (int i = 1; i <= numberOfAyahs; i++)
			if (!checkAyahDownloaded(surahNumber, i, folder))
				return false;
		return true;
	}

	public static boolean checkMinAyahDownloadedInSurah(int surahNumber, int numberOfAyahs, String folder) {
		// Returns true on the first ayah found; with no ayahs it is false.
		for (int i = 1; i <= numberOfAyahs; i++)
			if (checkAyahDownloaded(surahNumber, i, folder))
				return true;
		return false;
	}

	public static boolean checkContinousPageDownloaded(int pageNumber, String folder) {
		return new File(pageFile(pageNumber, folder)).exists();
	}

	public static boolean checkContinuousSurahDownloaded(int startPage, int endPage, String folder) {
		// Both page ends are included; a start past the end gives true.
		for (int i = startPage; i <= endPage; i++)
			if (!checkContinousPageDownloaded(i, folder))
				return false;
		return true;
	}

	public static void deleteSurah(int surahNumber, int numberOfAyahs, String folder) {
		// Missing files are ignored, as File.delete just returns false.
		for (int i = 1; i <= numberOfAyahs; i++)
			new File(ayahFile(surahNumber, i, folder)).delete();
	}

	public static void deletPage(int pageNumber, String folder) {
		new File(pageFile(pageNumber, folder)).delete();
	}

	public static void deleteTafsirFile(String name) {
		new File(Constants.FILES_DIR + name).delete();
	}

	public static void deleteFileOrFolder(File file) throws IOException {
		// listFiles is null for a plain or unreadable file, so the recursion stops there; children
		// are deleted before their folder.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFileOrFolder(child);
		// A file already gone is not an error; the first real failure throws and leaves the rest
		// in place.
		if (file.exists() && !file.delete())
			throw new IOException("can't delete " + file);
	}

	public static long getDirectorySize(File file) {
		File[] children = file.listFiles();
		// A plain file counts its length; a missing one counts 0.
		if (children == null)
			return file.length();
		long size = 0;
		for (File child : children)
			size += getDirectorySize(child);
		return size;
	}

	/**
	 * Writes the first entry of the zip stream to output.
	 */
	public static void unzip(InputStream input, OutputStream output) throws IOException {
		ZipInputStream zip = new ZipInputStream(input);
		// Only the first entry is read, and neither stream is closed; the caller owns both.
		if (zip.getNextEntry() == null)
			throw new IOException("empty zip");
		copy(zip, output);
	}

	/**
	 * Extracts the zip file into its own folder, then deletes it.
	 */
	public static void unzip(String zipPath) throws IOException {
		File zipFile = new File(zipPath);
		// Each entry is streamed straight out of the zip into its own file, which is closed before
		// the next entry is read.
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Only the last part of an entry's name is kept, so all files land flat beside the
				// zip, and an entry whose name was already written replaces that file.
				File out = new File(zipFile.getParentFile(), new File(entry.getName()).getName());
				OutputStream output = new FileOutputStream(out);
				try {
					copy(zip, output);
				} finally {
					output.close();
				}
			}
		} finally {
			zip.close();
		}
		// This is reached only when every entry was written, since any IOException leaves before
		// this line.
		zipFile.delete();
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = input.read(buffer)) != -1)
			output.write(buffer, 0, length);
	}

	/**
	 * Sets a one-shot broadcast of the action at the time; once it has fired,
	 * Reminder.initializeAlarms no longer finds it and sets the next one.
	 */
	public static void setAlarmAtTime(Context context, String action, long timeInMillis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time even while the device sleeps. AlarmManager.set
		// replaces an alarm with an equal PendingIntent, so a second call for the same action
		// moves the alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis,
				PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_ONE_SHOT));
	}

	public static float pixelsToSp(Context context, float pixels) {
		// 30 pixels at a scaled density of 1.5 gives 20 sp.
		return pixels / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
