/*
 * Identifies a bookmark by its surah and ayah numbers, so equal bookmarks match in lists and
 * hashed sets.
 */
package com.ralmeto.holy.quran.handler;

/**
 * A bookmarked ayah, equal to another by surah and ayah number.
 */
public class QuranBookmark {
	public int mSurahNumber;
	public int mAyahNumber;

	public QuranBookmark(int surahNumber, int ayahNumber) {
		mSurahNumber = surahNumber;
		mAyahNumber = ayahNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QuranBookmark))
			return false;
		QuranBookmark other = (QuranBookmark) o;
		return mSurahNumber == other.mSurahNumber && mAyahNumber == other.mAyahNumber;
	}

	/**
	 * Consistent with equals: surah 2, ayah 255 gives 2255.
	 */
	@Override
	public int hashCode() {
		return mSurahNumber * 1000 + mAyahNumber;
	}
}
