/*
 * One ayah marker as read from location data: marker type, centre x and y already scaled to page
 * size, and ayah number in its surah.
 */
package com.ralmeto.holy.quran.handler;

public class AyahLocationInPage {
	int mMarkerType;
	float mAyahX;
	float mAyahY;
	int mAyahNumberInSurah;
	
	public AyahLocationInPage ( int markerType, float ayahX, float ayahY, int ayahNumberInSurah )
	{
		mMarkerType = markerType;
		mAyahX = ayahX;
		mAyahY = ayahY;
		mAyahNumberInSurah = ayahNumberInSurah;
	}
}
