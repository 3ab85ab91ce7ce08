package com.ralmeto.holy.quran.handler;

/**
 * Marker centre in page units, already scaled from file percentages.
 */
public class AyahLocationInPage {
	int mPageType;
	float mAyahX;
	float mAyahY;
	int mAyahNumberInSurah;
	
	public AyahLocationInPage ( int pageType, float ayahX, float ayahY, int nayah )
	{
		mPageType = pageType;
		mAyahX = ayahX;
		mAyahY = ayahY;
		mAyahNumberInSurah = nayah;
	}
}
