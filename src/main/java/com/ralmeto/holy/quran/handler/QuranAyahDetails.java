package com.ralmeto.holy.quran.handler;

/**
 * The selected ayah: its number in the surah, the 0-based surah and page, and the surah's facts.
 */
public class QuranAyahDetails {
	public int mAyahNumberInSurah;
	public int mSurahNumber;
	public int mTotalAyahsInSurah;
	public int mPageNumber;
	public String mSurahName;
	public String mSurahNameEnglish;
	public String mPlaceOfDescend;

	public QuranAyahDetails(int ayahNumberInSurah, int surahNumber, int totalAyahsInSurah,
			int pageNumber, String surahName, String surahNameEnglish, String placeOfDescend) {
		mAyahNumberInSurah = ayahNumberInSurah;
		mSurahNumber = surahNumber;
		mTotalAyahsInSurah = totalAyahsInSurah;
		mPageNumber = pageNumber;
		mSurahName = surahName;
		mSurahNameEnglish = surahNameEnglish;
		mPlaceOfDescend = placeOfDescend;
	}
}
