package com.ralmeto.holy.quran.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves tafsir text from a prebuilt SQLite file unzipped from assets into Constants.FILES_DIR.
 * The schema is never created here.
 */
public class TafsirDatabaseHandler extends SQLiteOpenHelper {
    private static String DATABASE_PATH = Constants.FILES_DIR;
    private static String DATABASE_MUYASSAR_NAME = "quran.muyassar.db";
    private static String DATABASE_MUYASSAR_NAME_ZIP = "quran.muyassar.zip";
    private static final int DATABASE_VERSION = 1;
    private static final String QURAN_TABLE_NORMAL = "verses_content";
    private static final String COLUMN_KEY_SURAH = "surah";
    private static final String COLUMN_KEY_AYAH = "ayah";
    private static final String COLUMN_KEY_TEXT = "text";
    private SQLiteDatabase mDatabase;

    //constructor
    public TafsirDatabaseHandler(Context context, String dbName) {
        //call the constructor of database.
        //get database name from arguement and use it as arguement
        super(context, DATABASE_PATH + dbName, null, DATABASE_VERSION);

        // Runs on construction, before any query. The helper opens DATABASE_PATH + dbName but the
        // copy writes quran.muyassar.db, so they are one file only when dbName is that name.
        initDatabase(context);
    }

    @Override
    public synchronized void close() {
        if (mDatabase != null)
            mDatabase.close();

        super.close();
    }

    /**
     * Tables come from the copied asset, so creation and upgrade do nothing while DATABASE_VERSION
     * stays 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * surah is zero-based and shifted by one in SQL; ayah bounds are inclusive and unshifted. No
     * match gives an empty list. The handle kept in mDatabase is released by close().
     */
    public ArrayList<TafsirDatabaseAyah> getTafsirAyahsInRange(int surah, int startAyah, int stopAyah) {
        ArrayList<TafsirDatabaseAyah> tafsirAyahs = new ArrayList<TafsirDatabaseAyah>();
        String selectQuery =
                "SELECT " + COLUMN_KEY_SURAH
                        + ", " + COLUMN_KEY_AYAH
                        + ", " + COLUMN_KEY_TEXT
                        + " FROM " + QURAN_TABLE_NORMAL
                        + " WHERE " + COLUMN_KEY_SURAH + " = " + (surah + 1)
                        + " AND " + COLUMN_KEY_AYAH + " >= " + startAyah
                        + " AND " + COLUMN_KEY_AYAH + " <= " + stopAyah
                        + " ORDER BY " + COLUMN_KEY_AYAH;

        mDatabase = this.getReadableDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                TafsirDatabaseAyah tafsirAyah = new TafsirDatabaseAyah();
                tafsirAyah.mSurahNumber = surah;
                // The ayah column is parsed from text; a non-numeric value throws
                // NumberFormatException.
                tafsirAyah.mAyahNumber = Integer.parseInt(cursor.getString(1));
                tafsirAyah.mTafsirText = cursor.getString(2);
                tafsirAyahs.add(tafsirAyah);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return tafsirAyahs;
    }

    /**
     * With no matching row, the returned object keeps default fields (0, 0, null) and is never
     * null.
     */
    public TafsirDatabaseAyah getTafsirAyah(int surah, int ayah) {
        String selectQuery =
                "SELECT " + COLUMN_KEY_TEXT
                        + " FROM " + QURAN_TABLE_NORMAL
                        + " WHERE " + COLUMN_KEY_SURAH + " = " + (surah + 1)
                        + " AND " + COLUMN_KEY_AYAH + " == " + ayah;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        TafsirDatabaseAyah tafsirAyah = new TafsirDatabaseAyah();

        if (cursor.moveToFirst()) {
            tafsirAyah.mSurahNumber = surah;
            tafsirAyah.mAyahNumber = ayah;
            tafsirAyah.mTafsirText = cursor.getString(0);
        }

        cursor.close();
        return tafsirAyah;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database. *
     */
    public void initDatabase(Context context) {
        // Only existence is checked. Any file at the path prevents the copy; a failed unzip removes
        // its file, so the next handler copies again.
        boolean dbExist = checkdatabase();

        if (!dbExist) {
            try {
                // Opening the database creates an empty file at the helper's path. The copy then
                // overwrites it, since FileOutputStream truncates. Errors here are ignored so the
                // copy still runs.
                this.getReadableDatabase().close();
            } catch (Exception e) {
            }

            try {
                copyDataBase(context);
            } catch (IOException e) {
                // A failed copy is logged and its file removed, so the next handler copies again.
                // The handle opened just before the removal stays open on the removed file, so
                // this handler's queries fail without making a new file at the path.
                Log.e("database", "Error in coping database with exception " + e.getMessage());
                this.getReadableDatabase();
                new File(DATABASE_PATH + DATABASE_MUYASSAR_NAME).delete();
            }
        }
    }

    /**
     * Copies the database from the zipped file in the assets folder to the
     * database path, from where it can be accessed and handled. This is done
     * by unzipping the asset into the database file.
     */
    private void copyDataBase(Context context) throws IOException {
        String outFileName;

        // Open the zipped asset as the input stream
        InputStream myInput = context.getAssets().open(DATABASE_MUYASSAR_NAME_ZIP);
        outFileName = DATABASE_PATH + DATABASE_MUYASSAR_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);

        try {
            Utils.unzip(myInput, myOutput);
        } finally {
            //Close the streams
            try {
                myOutput.close();
                myInput.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkdatabase() {
        boolean checkdb = false;
        try {
            String myPath = DATABASE_PATH + DATABASE_MUYASSAR_NAME;
            File dbfile = new File(myPath);
            checkdb = dbfile.exists();

            if (checkdb) {
                Log.v("database", "Database file exists");
            } else {
                Log.e("database", "Database doesn't exist");
            }
        } catch (SQLiteException e) {
            Log.e("database", "Database doesn't exist");
        }

        return checkdb;
    }
}
