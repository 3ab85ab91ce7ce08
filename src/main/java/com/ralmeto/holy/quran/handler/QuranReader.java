package com.ralmeto.holy.quran.handler;

/**
 * A reciter: names, the URL of its folder on the content server and its local folder name.
 */
public class QuranReader {
	public String mName;
	public String mNameEnglish;
	public String mUrl;
	public String mFolderName;
	public boolean mIsContinuous;
	public boolean mIsBasmalaEnabled;
	public boolean mAvailable;

	public QuranReader(String name, String nameEnglish, String url, String folderName,
			boolean isContinuous, boolean isBasmalaEnabled, boolean available) {
		mName = name;
		mNameEnglish = nameEnglish;
		mUrl = url;
		mFolderName = folderName;
		mIsContinuous = isContinuous;
		mIsBasmalaEnabled = isBasmalaEnabled;
		mAvailable = available;
	}
}
