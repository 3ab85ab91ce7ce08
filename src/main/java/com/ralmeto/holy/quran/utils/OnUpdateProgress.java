package com.ralmeto.holy.quran.utils;

public interface OnUpdateProgress {
	
	/**
	 * Callback invoked with the latest progress value.
	 */
	public void onUpdateProgress(int progress);
	
}
