/*
 * Gives the app read access to a prebuilt Arabic Quran SQLite database kept in the app's data
 * folder. Until a preference flag is set, the constructor deletes the stored copy once. It then
 * copies the bundled asset into place if the file is missing. Each query method gets a database
 * from the helper into the shared mDatabase field, runs SQL on the arabic_text table (in one case
 * joined with verses_content) and turns the rows into DatabaseAyah objects. Surahs are one-based
 * in the database and zero-based in the app, and names are looked up in
 * QuranHandler.mQuranSurahList.
 */
package com.ralmeto.holy.quran.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.ralmeto.holy.quran.handler.QuranBookmark;
import com.ralmeto.holy.quran.handler.QuranHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class QuranDatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Version passed to the helper. Because onCreate and onUpgrade are empty, the schema comes
	 * wholly from the copied file.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_DELETED_PREFERENCE_KEY = "com.ralmeto.holy.quran.DATABASE_DELETED_PREFERENCE_KEY";
	
	// Database Name
	private static final String DATABASE_NAME = "quran.ar.db";

	// Quran table names
	private static final String QURAN_TABLE_NORMAL = "verses_content";
	/**
	 * Every query returns its text from this table; the other table is used only to match the
	 * search key.
	 */
	private static final String QURAN_TABLE_TASHKEL = "arabic_text";

	// Quran table column names
	private static final String NORMAL_KEY_SURAH = "sura";
	private static final String NORMAL_KEY_AYAH = "ayah";
	private static final String NORMAL_KEY_TEXT = "text";
	
	// Quran table column names
	private static final String TASHKEL_KEY_SURAH = "sura";
	private static final String TASHKEL_KEY_AYAH = "ayah";
	private static final String TASHKEL_KEY_TEXT = "text";
	
	// Path of created database, in the app's data folder
	private static String DATABASE_PATH = "%s/databases/";

	/**
	 * Last database handle obtained by any query method; close releases it.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Constructor.
	 */
	public QuranDatabaseHandler(Context ctx) {
		// DATABASE_PATH is a format string holding the data folder. After it is formatted once,
		// formatting again leaves it unchanged because no %s remains.
		super(ctx, String.format(DATABASE_PATH, ctx.getApplicationInfo().dataDir)
				+ DATABASE_NAME, null, DATABASE_VERSION);
		DATABASE_PATH = String.format(DATABASE_PATH, ctx.getApplicationInfo().dataDir);
		
		// The flag starts false, so the first construction deletes the stored database and then
		// sets the flag. Later constructions skip this step and keep the file.
		if(!isDatabaseDeleted(ctx)){
			Log.e("Alder", "deleting database");
			ctx.deleteDatabase(DATABASE_NAME);
			setDatabaseDeleted(ctx);
		}
		
		// Runs after the deletion, so on that first construction the file is missing and a fresh
		// copy is made from the asset.
		initDatabase(ctx);
	}

	@Override
	public synchronized void close() {
		// Closes the handle kept from the last query before the helper's own close runs.
		if (mDatabase != null) {
			mDatabase.close();
		}

		super.close();
	}
	
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Keeps the database out of write-ahead logging mode each time it is opened.
        db.disableWriteAheadLogging();
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
	
	public ArrayList<DatabaseAyah> getAllAyahsMatch(String searchKey){
		ArrayList<DatabaseAyah> searchResult = new ArrayList<DatabaseAyah>();
		// The search joins the two tables on surah and ayah, filters on the text in verses_content
		// and returns the text from arabic_text.
		String selectQuery = "SELECT " + "tashkel." + TASHKEL_KEY_SURAH + ", tashkel."
				+ TASHKEL_KEY_AYAH + ", tashkel." + TASHKEL_KEY_TEXT + 
				" FROM " + QURAN_TABLE_TASHKEL + " as tashkel , ";
		selectQuery += QURAN_TABLE_NORMAL + " as normal " +" WHERE normal."+ NORMAL_KEY_AYAH + " = tashkel." 
				+ TASHKEL_KEY_AYAH + " AND normal."
				+ NORMAL_KEY_SURAH + " = tashkel." + TASHKEL_KEY_SURAH + " AND normal."
				+ NORMAL_KEY_TEXT + " LIKE ?";
		
		mDatabase = this.getWritableDatabase();
		// The key is bound as a parameter and wrapped in % on both sides, so it matches anywhere
		// in the verse. Any % or _ inside the key still acts as a LIKE wildcard, and an empty key
		// matches every verse.
		Cursor cursor = mDatabase.rawQuery(selectQuery, new String[] { "%" + searchKey + "%" });
		if (cursor.moveToFirst()) {
			do {
				DatabaseAyah aDatabaseAyah = new DatabaseAyah();
				// The surah column is one-based, so a value of 2 becomes index 1. That index is
				// both mSurahNumber and the position used to read names from
				// QuranHandler.mQuranSurahList, which must already be filled.
				aDatabaseAyah.mSurahNumber = Integer.parseInt(cursor.getString(0)) - 1;
				aDatabaseAyah.mSurahName = 
						QuranHandler.mQuranSurahList.get(aDatabaseAyah.mSurahNumber).mQuranSurahName;
				aDatabaseAyah.mSurahEnglishName = 
						QuranHandler.mQuranSurahList.get(aDatabaseAyah.mSurahNumber).mQuranSurahEnglishName;
				aDatabaseAyah.mAyahNumber = Integer.parseInt(cursor.getString(1));
				aDatabaseAyah.mAyahText = cursor.getString(2);
				searchResult.add(aDatabaseAyah);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return searchResult;
	}
	
	public void getAllAyahsText(ArrayList<QuranBookmark> ayahRange, 
			HashMap<Integer, ArrayList<DatabaseAyah>> surahToAyahsMap){
		StringBuilder selectQueryBuffer = new StringBuilder(
		"SELECT " + TASHKEL_KEY_SURAH + ", "
		+ TASHKEL_KEY_AYAH + ", " + TASHKEL_KEY_TEXT + 
		" FROM " + QURAN_TABLE_TASHKEL + " WHERE ");
		
		int rangeSize = ayahRange.size();
		// Each bookmark adds an ayah-and-surah pair, and since AND binds tighter than OR in SQL,
		// no brackets are needed. Two bookmarks, surah index 0 ayah 5 and surah index 1 ayah 3,
		// give ayah=5 AND sura=1 OR ayah=3 AND sura=2. The loop leaves out the last entry, which
		// is appended below without a trailing OR.
		for(int i = 0; i < rangeSize - 1; ++i){
			selectQueryBuffer.append(TASHKEL_KEY_AYAH + "=" + ayahRange.get(i).mAyahNumber + " AND "
					+ TASHKEL_KEY_SURAH + "=" + (ayahRange.get(i).mSurahNumber + 1) + " OR ");
		}
		if(rangeSize > 0){
			selectQueryBuffer.append(TASHKEL_KEY_AYAH + "=" + ayahRange.get(rangeSize - 1).mAyahNumber + " AND "
					+ TASHKEL_KEY_SURAH + "=" + (ayahRange.get(rangeSize - 1).mSurahNumber + 1));
		}
		
		mDatabase = this.getWritableDatabase();
		Cursor cursor = mDatabase.rawQuery(selectQueryBuffer.toString(), null);
		if (cursor.moveToFirst()) {
			do {
				DatabaseAyah aDatabaseAyah = new DatabaseAyah();
				aDatabaseAyah.mSurahNumber = Integer.parseInt(cursor.getString(0)) - 1;
				aDatabaseAyah.mSurahName = 
						QuranHandler.mQuranSurahList.get(aDatabaseAyah.mSurahNumber).mQuranSurahName;
				aDatabaseAyah.mSurahEnglishName = 
						QuranHandler.mQuranSurahList.get(aDatabaseAyah.mSurahNumber).mQuranSurahEnglishName;
				aDatabaseAyah.mAyahNumber = Integer.parseInt(cursor.getString(1));
				aDatabaseAyah.mAyahText = cursor.getString(2);
				// Rows are grouped by zero-based surah index. Lists already in the caller's map
				// are added to, not replaced.
				ArrayList<DatabaseAyah> ayahes = surahToAyahsMap.get(aDatabaseAyah.mSurahNumber);
				if(ayahes == null){
					ayahes = new ArrayList<DatabaseAyah>();
					surahToAyahsMap.put(aDatabaseAyah.mSurahNumber, ayahes);
				}
				ayahes.add(aDatabaseAyah);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	public DatabaseAyah getAyahText(int surahNumber, int ayahNumber) {
		String selectQuery = "SELECT " + TASHKEL_KEY_TEXT
				+ " FROM " + QURAN_TABLE_TASHKEL + " WHERE "
				+ TASHKEL_KEY_AYAH + " = " + ayahNumber + " AND "
				+ TASHKEL_KEY_SURAH + " = " + (surahNumber + 1);

		mDatabase = this.getWritableDatabase();
		Cursor cursor = mDatabase.rawQuery(selectQuery, null);
		// When no row matches, the returned object keeps its defaults: null text and names and
		// zero numbers.
		DatabaseAyah aDatabaseAyah = new DatabaseAyah();
		if (cursor.moveToFirst()) {
			aDatabaseAyah.mSurahNumber = surahNumber;
			aDatabaseAyah.mSurahName = 
					QuranHandler.mQuranSurahList.get(aDatabaseAyah.mSurahNumber).mQuranSurahName;
			aDatabaseAyah.mSurahEnglishName = 
					QuranHandler.mQuranSurahList.get(aDatabaseAyah.mSurahNumber).mQuranSurahEnglishName;
			aDatabaseAyah.mAyahNumber = ayahNumber;
			aDatabaseAyah.mAyahText = cursor.getString(0);
		}

		cursor.close();

		return aDatabaseAyah;
	}

	public ArrayList<DatabaseAyah> getAyahsInRange(int surahNumber, 
			int fromAyah, int toAyah) {
		ArrayList<DatabaseAyah> result = new ArrayList<DatabaseAyah>();
		// Both bounds are inclusive, so surah index 1 with 3 and 5 selects ayahs 3, 4 and 5 of
		// sura 2. Surah names are not filled in here.
		String selectQuery = "SELECT " + TASHKEL_KEY_SURAH + ", "
				+ TASHKEL_KEY_AYAH + ", " + TASHKEL_KEY_TEXT + 
				" FROM " + QURAN_TABLE_TASHKEL + " WHERE "
				+ TASHKEL_KEY_SURAH + " = " + (surahNumber + 1) + " AND "
				+ TASHKEL_KEY_AYAH + " >= " + fromAyah + " AND "
				+ TASHKEL_KEY_AYAH + " <= " + toAyah;

		mDatabase = this.getReadableDatabase();
		Cursor cursor = mDatabase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				DatabaseAyah aDatabaseAyah = new DatabaseAyah();
				
				aDatabaseAyah.mSurahNumber = surahNumber;
				aDatabaseAyah.mAyahNumber = Integer.parseInt(cursor.getString(1));
				aDatabaseAyah.mAyahText = cursor.getString(2);
				
				result.add(aDatabaseAyah);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return result;
	}

	// Copies the bundled database into the app data folder if it is missing.
	public void initDatabase(Context ctx) {
		DATABASE_PATH = String.format(DATABASE_PATH, ctx.getApplicationInfo().dataDir);
		boolean dbExist = checkdatabase();
		if (!dbExist) {
			// Opening through the helper first creates an empty database at the target path, which
			// the copy then overwrites.
			this.getReadableDatabase();
			try {
				copyDataBase(ctx);
			} catch (IOException e) {
				// A failed copy is logged and its file removed, so the next handler copies again;
				// the constructor still returns.
				Log.e("test", "Error in coping database with exception "
						+ e.getMessage());
				new File(DATABASE_PATH + DATABASE_NAME).delete();
			}
		}
	}

	/**
	 * Streams the bundled asset of the same name to the target path in 1 KB chunks, replacing
	 * whatever file is there.
	 */
	private void copyDataBase(Context ctx) throws IOException {
		// Open your local db as the input stream
		InputStream myInput = ctx.getAssets().open(DATABASE_NAME);

		// Path to the just created empty db
		String outFileName = DATABASE_PATH + DATABASE_NAME;
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// The finally block closes both streams even when a read or write throws, and the
		// IOException then passes on to initDatabase.
		try {
			// read returns -1 at the end of the asset, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			// Close the streams
			myOutput.close();
			myInput.close();
		}

	}

	/**
	 * Only checks that the file exists; it neither opens nor validates it.
	 */
	private boolean checkdatabase() {
		try {
			String myPath = DATABASE_PATH + DATABASE_NAME;
			File f = new File(myPath);
			if (f.exists())
				return true;
		} catch (SQLiteException e) {
			Log.e("test", "Database doesn't exist");
			return false;
		}
		return false;
	}
	
	/**
	 * commit writes the flag synchronously, so it is stored before the constructor continues.
	 */
	public static void setDatabaseDeleted(Context ctx) {
		SharedPreferences.Editor aEditor = PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit();
		aEditor.putBoolean(DATABASE_DELETED_PREFERENCE_KEY,
				true);
		aEditor.commit();
	}

	/**
	 * Defaults to false, so with no stored flag the database is reported as not yet deleted.
	 */
	public static boolean isDatabaseDeleted(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				DATABASE_DELETED_PREFERENCE_KEY, 
				false);
	}
}
