/*
 * Holds one verse: its text, zero-based surah index, surah names, verse number and a checked flag.
 */
package com.ralmeto.holy.quran.utils;

public class DatabaseAyah {

	public String mAyahText;
	public String mSurahName;
	public String mSurahEnglishName;
	public int mSurahNumber;
	public int mAyahNumber;
	public boolean mIsChecked = false;
}
