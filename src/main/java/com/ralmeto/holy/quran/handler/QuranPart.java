package com.ralmeto.holy.quran.handler;

/**
 * A part (juz): its 1-based number and its first ayah's 0-based page and surah and 1-based ayah.
 */
public class QuranPart {
	public int mPartNumber;
	public int mPageNumber;
	public int mSurahNumber;
	public int mAyahNumber;

	public QuranPart(int partNumber, int pageNumber, int surahNumber, int ayahNumber) {
		mPartNumber = partNumber;
		mPageNumber = pageNumber;
		mSurahNumber = surahNumber;
		mAyahNumber = ayahNumber;
	}
}
