/*
 * Holds one tafsir entry: its surah and ayah numbers and text.
 */
package com.ralmeto.holy.quran.utils;

public class TafsirDatabaseAyah {
    public int mSurahNumber;
    public int mAyahNumber;
    public String mTafsirText;
}
