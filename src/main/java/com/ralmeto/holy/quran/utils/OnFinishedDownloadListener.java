package com.ralmeto.holy.quran.utils;

public interface OnFinishedDownloadListener {
	
	/**
	 * Reports the outcome of a download through the downloaded flag.
	 */
	public void onFinishedDownload(boolean downloaded);
	
}
