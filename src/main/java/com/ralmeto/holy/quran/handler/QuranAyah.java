package com.ralmeto.holy.quran.handler;

/**
 * An ayah marker on a page: its rect in page pixels, its type (0 ayah or page start, 1 surah
 * header) and its place in the surah and the page. Equality is identity, so a marker stays the
 * same key while the developer viewer moves it.
 */
public class QuranAyah {
	public float mLeft;
	public float mTop;
	public float mRight;
	public float mBottom;
	public int mType;
	public int mSurahNumber;
	public int mAyahNumberInSurah;
	public int mAyahNumberInPage;

	public QuranAyah(float left, float top, float right, float bottom, int type, int surahNumber) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mType = type;
		mSurahNumber = surahNumber;
	}

	public boolean isAbove(QuranAyah ayah) {
		return mTop < ayah.mTop;
	}

	public boolean isBelow(QuranAyah ayah) {
		return mTop > ayah.mTop;
	}

	public boolean isLeftTo(QuranAyah ayah) {
		return mLeft < ayah.mLeft;
	}
}
