package com.ralmeto.holy.quran.handler;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * A page: its 0-based number, its surahs, all its markers in reading order and the markers of
 * each surah keyed by surah number.
 */
public class QuranPage {
	public int mQuranPageNumber;
	public ArrayList<QuranSurah> mQuranSurahList = new ArrayList<QuranSurah>();
	public ArrayList<QuranAyah> mQuranAyahList = new ArrayList<QuranAyah>();
	public SparseArray<ArrayList<QuranAyah>> mQuranSurahToAyahsList = new SparseArray<ArrayList<QuranAyah>>();

	public void addQuranSurah(QuranSurah surah) {
		mQuranSurahList.add(surah);
	}

	public void addQuranAyahList(ArrayList<QuranAyah> ayahList) {
		mQuranAyahList.addAll(ayahList);
	}

	public void addQuranAyahToSurah(QuranSurah surah, QuranAyah ayah) {
		ArrayList<QuranAyah> ayahList = mQuranSurahToAyahsList.get(surah.mQuranSurahNumber);
		if (ayahList == null) {
			ayahList = new ArrayList<QuranAyah>();
			mQuranSurahToAyahsList.put(surah.mQuranSurahNumber, ayahList);
		}
		ayahList.add(ayah);
	}
}
