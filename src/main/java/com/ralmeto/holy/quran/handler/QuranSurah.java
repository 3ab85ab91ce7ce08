package com.ralmeto.holy.quran.handler;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * A surah: its facts, the 0-based pages it spans and its markers on each of them.
 */
public class QuranSurah {
	public int mQuranSurahNumber;
	public String mQuranSurahName;
	public String mQuranSurahEnglishName;
	public String mQuranSurahPlaceOfDescend;
	public int mQuranSurahNumberOfAyah;
	public char mQuranSurahDisplayName;
	public boolean mIsQuranSurahAudioDownloaded = false;
	public ArrayList<Integer> mQuranPageList = new ArrayList<Integer>();
	public SparseArray<ArrayList<QuranAyah>> mQuranPageToAyahList = new SparseArray<ArrayList<QuranAyah>>();

	public void addQuranPage(int pageNumber) {
		mQuranPageList.add(pageNumber);
	}

	public void addQuranAyahList(int pageNumber, ArrayList<QuranAyah> ayahList) {
		mQuranPageToAyahList.put(pageNumber, ayahList);
	}
}
