package com.ralmeto.holy.quran.utils;

import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folders, page and marker sizes and server paths. Arrays ending in _TYPE are indexed by the
 * pages type: 0 normal, 1 HD.
 */
public class Constants {
	public static final String APP_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/HolyQuran/";
	public static final String BOOKMARK_DIR = APP_DIR + "bookmarks/";
	public static final String AUDIO_DIR = APP_DIR + "audio/";
	public static final String FILES_DIR = APP_DIR + "files/";
	public static final String[] PAGES_TYPE_DIR = { APP_DIR + "pages/", APP_DIR + "pages_hd/" };
	public static final String AYAH_LOC_IN_PAGES_CONFIG_FILE = APP_DIR + "ayah_loc_in_pages.config";
	public static final String UNHANDLED_EXCEPTION_FILE = APP_DIR + "crash.log";

	public static final int[] QURAN_PAGE_WIDTH_TYPE = { 480, 960 };
	public static final int[] QURAN_PAGE_HEIGHT_TYPE = { 776, 1552 };
	public static final int[] HALF_WIDTH_TYPE = { 12, 24 };
	public static final int[] HALF_HEIGHT_TYPE = { 12, 24 };
	public static final int[] BORDER_WIDTH_TYPE = { 20, 40 };

	/**
	 * The content server: the pages of each type lie under these paths of a domain.
	 */
	public static final String[] SERVER_DOMAINS = { "http://localhost:18604" };
	public static final String[] QURAN_PAGES_TYPE_URL = { "/pages/normal/", "/pages/hd/" };

	/**
	 * The symbol of each of the 30 parts, shown with the surah font.
	 */
	public static final ArrayList<Character> PARTS_LIST_SYMBOL = new ArrayList<Character>(
			Arrays.asList('\u2460', '\u2461', '\u2462', '\u2463', '\u2464', '\u2465', '\u2466',
					'\u2467', '\u2468', '\u2469', '\u246A', '\u246B', '\u246C', '\u246D',
					'\u246E', '\u246F', '\u2470', '\u2471', '\u2472', '\u2473', '\u3251',
					'\u3252', '\u3253', '\u3254', '\u3255', '\u3256', '\u3257', '\u3258',
					'\u3259', '\u325A'));
}
