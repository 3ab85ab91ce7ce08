/*
 * Builds and holds, in static fields, the in-memory model of the paged text: surahs, pages, ayah
 * marker rectangles and lookup maps, all read from JSON with one object per line. load must run
 * first: it fixes the page type, reads marker positions (from a saved config file if there is one,
 * else the asset), then for each surah line creates or reuses pages and attaches ayat, and finally
 * loads bookmarks, parts and readers. Positions are stored as percentages of page size and scaled
 * by the selected page type's width and height; saveAyahLocation writes them back in the same
 * form. Later calls such as selectAyah, getNextAyah and getBookmarksInPage only read these shared
 * fields, while changeAyahPage moves an ayah between pages.
 */
package com.ralmeto.holy.quran.handler;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.IOUtils;
import com.ralmeto.holy.quran.utils.Log;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuranHandler {

	/*
	 * This class is responsible to hold the ayat and pages and surahs position.
	 * It does that by reading the json files, it creates the pages,
	 * fill them with ayat, and initialize ayat rect object. The positions are
	 * scaled by the selected page width/height.
	 */

	public static ArrayList<QuranSurah> mQuranSurahList;
	public static ArrayList<QuranPage> mQuranPageList;
	/**
	 * Keyed by the QuranAyah object itself; selectAyah and changeAyahPage go through it from a
	 * marker to its surah, so every ayah built in initializeSurahAndPageLists is put here.
	 */
	public static HashMap<QuranAyah, QuranSurah> mQuranSurahHash;
	public static ArrayList<QuranBookmark> mQuranBookmarkList;
	/**
	 * Maps (surah number, ayah number in surah) to page number; android.util.Pair compares both
	 * members, so a freshly built pair finds the entry, and if the same pair is put twice the
	 * later page wins.
	 */
	public static HashMap<Pair<Integer, Integer>, Integer> mQuranPageFinderList;
	/**
	 * Same key as mQuranPageFinderList, mapping to the QuranAyah marker itself.
	 */
	public static HashMap<Pair<Integer, Integer>, QuranAyah> mQuranAyahFinderList;
	public static ArrayList<QuranPart> mQuraPartList;
	public static ArrayList<QuranReader> mQuranReadersList;
	/**
	 * Keyed by the integer folder_name from readers.json; a repeated folder name keeps only the
	 * last reader.
	 */
	public static SparseArray<QuranReader> mFolderToQuranReadersList;
	/**
	 * Index into the Constants *_TYPE arrays; every scale, half size and border lookup in this
	 * class uses it, so it must be set before positions are read.
	 */
	public static int mSelectedPagesType;

	public static void load(Context context) throws JSONException {

		// Must come before loadAyahLocationInPages, which scales percentages by the width and
		// height of this page type.
		mSelectedPagesType = Utils.getSelectedPagesType(context);
		// load Ayah Location In Page
		SparseArray<ArrayList<AyahLocationInPage>> ayahLocationInPagesList = loadAyahLocationInPages(context);

		// Any exception in here is only logged, so fields assigned before the failure keep their
		// new values and the rest stay as they were.
		try {
			// The list of Surahs
			mQuranSurahList = new ArrayList<QuranSurah>();

			// The list of Pages
			mQuranPageList = new ArrayList<QuranPage>();

			// Maps every ayah to its surah
			mQuranSurahHash = new HashMap<QuranAyah, QuranSurah>();

			mQuranPageFinderList = new HashMap<Pair<Integer, Integer>, Integer>();

			mQuranAyahFinderList = new HashMap<Pair<Integer, Integer>, QuranAyah>();

			// read the file line by line, every line is a json object
			List<String> linesList = IOUtils.readLines(new InputStreamReader(
					context.getAssets().open("quran_surah.json")));

			// Each line is one surah; pages are fetched by list position here and surahs by list
			// position in getFirstAyahDetailsInPage, so lines must come in increasing page and
			// surah order.
			for (int i = 0; i < linesList.size(); i++) {
				initializeSurahAndPageLists(context, new JSONObject(
						linesList.get(i)), ayahLocationInPagesList);
			}

			// The parsed locations are no longer needed once their coordinates live in the
			// QuranAyah rectangles.
			ayahLocationInPagesList.clear();

			loadBookmarkList();

			loadPartList(context);

			loadQuranReaders(context);

		} catch (Exception e) {
			Log.e("test", "load failed: " + e.getMessage());
		}
	}

	public static void saveAyahLocation(Context context) throws JSONException,
			FileNotFoundException {
		// Reverses the load scaling: mLeft plus half a width gives the marker centre, which
		// becomes a percentage of page width again. With a page width of 1000 and half width of
		// 20, a stored x of 25 loads as centre 250 and mLeft 230, and saves as (230 + 20) * 100 /
		// 1000 = 25.
		StringBuffer str = new StringBuffer();

		// write every ayah location as a json object on its own line
		for (int j = 0; j < mQuranPageList.size(); j++) {

			// Records go out page by page in list order, so the file reflects moves made by
			// changeAyahPage; no surah number is written, so on reload ayat are assigned to surahs
			// again by counting type-1 markers.
			QuranPage page = mQuranPageList.get(j);

			for (int i = 0; i < page.mQuranAyahList.size(); i++) {

				JSONObject jsonObject = new JSONObject();

				jsonObject.put("number_in_surah",
						page.mQuranAyahList.get(i).mAyahNumberInSurah);
				jsonObject.put("marker_type",
						page.mQuranAyahList.get(i).mType);
				jsonObject.put("page_number", page.mQuranPageNumber);

				jsonObject.put(
						"x",
						(page.mQuranAyahList.get(i).mLeft + Constants.HALF_WIDTH_TYPE[mSelectedPagesType]) * 100.0F
								/ Constants.QURAN_PAGE_WIDTH_TYPE[mSelectedPagesType]);
				jsonObject.put(
						"y",
						(page.mQuranAyahList.get(i).mTop + Constants.HALF_HEIGHT_TYPE[mSelectedPagesType]) * 100.0F
								/ Constants.QURAN_PAGE_HEIGHT_TYPE[mSelectedPagesType]);
				
				str.append(jsonObject.toString() + "\n");
			}
		}

		// loadAyahLocationInPages reads this file in preference to the asset; the constructor
		// throws FileNotFoundException if the file cannot be opened for writing.
		PrintWriter out = new PrintWriter(
				Constants.AYAH_LOC_IN_PAGES_CONFIG_FILE);
		out.print(str.toString());
		out.close();
	}

	// change the ayah's page from fromPage to ToPage
	public static void changeAyahPage(QuranAyah ayah, int fromPage, int toPage) {

		// Moving to an earlier page appends the ayah as that page's last marker, so only its own
		// mAyahNumberInPage needs setting.
		if (fromPage > toPage) {
			mQuranPageList.get(fromPage).mQuranAyahList.remove(ayah);
			mQuranSurahHash.get(ayah).mQuranPageToAyahList.get(fromPage)
					.remove(ayah);
			
			mQuranPageList.get(toPage).mQuranAyahList.add(ayah);
			ayah.mAyahNumberInPage = mQuranPageList.get(toPage).mQuranAyahList.size() - 1;
			mQuranSurahHash.get(ayah).mQuranPageToAyahList.get(toPage).add(ayah);
		} else {
			// Moving to a later or the same page inserts at index 1, the position
			// getFirstAyahDetailsInPage reads as a page's first ayah; the insert shifts every
			// later marker, so the whole target page is renumbered.
			mQuranPageList.get(fromPage).mQuranAyahList.remove(ayah);
			mQuranSurahHash.get(ayah).mQuranPageToAyahList.get(fromPage)
					.remove(ayah);

			mQuranPageList.get(toPage).mQuranAyahList.add(1, ayah);
			for(int i = 0; i < mQuranPageList.get(toPage).mQuranAyahList.size(); i++ )
				mQuranPageList.get(toPage).mQuranAyahList.get(i).mAyahNumberInPage = i;
			
			mQuranSurahHash.get(ayah).mQuranPageToAyahList.get(toPage).add(1, ayah);
		}
		
	}

	private static void loadPartList(Context context) throws IOException,
			JSONException {
		mQuraPartList = new ArrayList<QuranPart>();

		List<String> lineList = IOUtils.readLines(new InputStreamReader(context
				.getAssets().open("quran_part.json")));

		// One QuranPart per line, in file order; where each part begins is taken as given.
		for (int i = 0; i < lineList.size(); i++) {
			JSONObject jsonObject = new JSONObject(lineList.get(i));

			int partNumber = jsonObject.getInt("part_number");
			int firstPage = jsonObject.getInt("page_number");
			int surahNumber = jsonObject.getInt("surah_number");
			int ayahInSurah = jsonObject.getInt("number_in_surah");

			mQuraPartList.add(new QuranPart(partNumber, firstPage, surahNumber,
					ayahInSurah));
		}
	}

	private static void loadQuranReaders(Context context) throws IOException,
			JSONException {
		mQuranReadersList = new ArrayList<QuranReader>();
		mFolderToQuranReadersList = new SparseArray<QuranReader>();

		List<String> lineList = IOUtils.readLines(new InputStreamReader(context
				.getAssets().open("readers.json")));

		for (int i = 0; i < lineList.size(); i++) {
			JSONObject jsonObject = new JSONObject(lineList.get(i));

			String reader = jsonObject.getString("reader");
			String readerEng = jsonObject.getString("reader_en");
			String readerLink = jsonObject.getString("link");
			int folderName = jsonObject.getInt("folder_name");
			// Each flag is true only when its field is exactly 1; any other number gives false.
			boolean isContinuous = jsonObject.getInt("continuous") == 1;
			boolean enableBasmala = jsonObject.getInt("enable_basmala") == 1;
			boolean isAvailable = jsonObject.getInt("available") == 1;

			// The folder name is passed on as its decimal string, while the integer stays the key
			// of mFolderToQuranReadersList.
			QuranReader q = new QuranReader(reader, readerEng, readerLink, folderName + "",
										isContinuous, enableBasmala, isAvailable);
			
			mQuranReadersList.add(q);
			mFolderToQuranReadersList.put(folderName, q);
		}
	}

	private static SparseArray<ArrayList<AyahLocationInPage>> loadAyahLocationInPages(
			Context context) throws JSONException {
		try {
			SparseArray<ArrayList<AyahLocationInPage>> ayahLocationInPages = new SparseArray<ArrayList<AyahLocationInPage>>();

			// prefer the saved config file over the bundled asset
			List<String> linesList;
			// A file saved by saveAyahLocation takes priority over the bundled asset.
			if (new File(Constants.AYAH_LOC_IN_PAGES_CONFIG_FILE).exists())
				linesList = IOUtils.readLines(new InputStreamReader(
						new FileInputStream(
								Constants.AYAH_LOC_IN_PAGES_CONFIG_FILE)));
			else
				linesList = IOUtils.readLines(new InputStreamReader(context
						.getAssets().open("ayah_loc_in_pages.json")));

			for (int i = 0; i < linesList.size(); i++) {
				JSONObject jsonObject = new JSONObject(linesList.get(i));
				int pageNumber = jsonObject.getInt("page_number");

				// Entries are grouped per page in file order, and that order later becomes each
				// marker's index in its page.
				ArrayList<AyahLocationInPage> ayahLocation = ayahLocationInPages
						.get(pageNumber);
				if (ayahLocation == null) {
					ayahLocation = new ArrayList<AyahLocationInPage>();
					ayahLocationInPages.put(pageNumber, ayahLocation);
				}

				int markerType = jsonObject.getInt("marker_type");

				// x and y are percentages of page size; 50 on a page width of 800 gives 400. They
				// remain centre points here and become rectangles in initializeSurahAndPageLists.
				float x = Float.parseFloat(jsonObject.getString("x"))
						* Constants.QURAN_PAGE_WIDTH_TYPE[mSelectedPagesType] / 100;
				float y = Float.parseFloat(jsonObject.getString("y"))
						* Constants.QURAN_PAGE_HEIGHT_TYPE[mSelectedPagesType] / 100;
				int ayahNumberInSurah = jsonObject.getInt("number_in_surah");

				ayahLocation.add(new AyahLocationInPage(markerType, x, y,
						ayahNumberInSurah));

			}

			return ayahLocationInPages;
		} catch (IOException e) {
			// Only read failures are caught and turned into a null result; a JSON parse error
			// propagates to load.
			Log.e("test", "load ayah location in page failed: " + e.getMessage());
		}

		return null;
	}

	private static void initializeSurahAndPageLists(Context context,
			JSONObject jObj,
			SparseArray<ArrayList<AyahLocationInPage>> ayahLocationInPagesList)
			throws JSONException {

		// Surah Number
		QuranSurah surah = new QuranSurah();

		surah.mQuranSurahNumber = jObj.getInt("surah_number");

		// Surah Name
		surah.mQuranSurahName = jObj.getString("surah_name");

		// Surah English Name
		surah.mQuranSurahEnglishName = jObj.getString("surah_name_en");

		// Place of descend
		surah.mQuranSurahPlaceOfDescend = jObj.getString("place_decent");

		// Number of Ayat
		surah.mQuranSurahNumberOfAyah = jObj.getInt("number_ayahs_in_surah");

		// convert the string for hex "F234" to char
		surah.mQuranSurahDisplayName = (char) Integer.parseInt(
				jObj.getString("display_name"), 16);

		QuranPage page;
		// start and end give the inclusive page range of the surah; number_surah_in_page is the
		// count of type-1 markers on the start page up to the one where this surah's ayat begin.
		int start = jObj.getInt("surah_start_page");
		int number_surah_in_page = jObj.getInt("surah_number_in_page");
		int end = jObj.getInt("surah_end_page");
		int markerType;
		float x;
		float y;
		// Not reset between pages: once the surah's own type-1 marker is reached, markers on later
		// pages are taken too, until another type-1 marker pushes the count past
		// number_surah_in_page. With number_surah_in_page 2 and markers of types 1, 0, 0, 1, 0, 1,
		// the counter runs 1, 1, 1, 2, 2, 3, so only the fourth and fifth markers are taken.
		int counter_surah = 0;
		
		for (int i = start; i <= end; i++) {
			surah.addQuranPage(i);

			// The current page
			if (mQuranPageList.size() <= i) {
				// Position i must hold page i: a page is created only when the list is too short,
				// and it is appended at the end of this iteration.
				page = new QuranPage();
				page.mQuranPageNumber = i;
			} else
				page = mQuranPageList.get(i);

			// Put current surah to the current page
			page.addQuranSurah(surah);

			ArrayList<QuranAyah> ayahList = new ArrayList<QuranAyah>();

			// Expects at least one location entry for every page in the range; a page absent from
			// the data gives null here.
			ArrayList<AyahLocationInPage> ayahLocationInPage = ayahLocationInPagesList
					.get(i);
			for (int j = 0; j < ayahLocationInPage.size(); j++) {
				AyahLocationInPage ayahLoc = ayahLocationInPage.get(j);

				markerType = ayahLoc.mMarkerType;

				// every marker of type 1 starts a new surah in the page
				if( markerType == 1 )
					counter_surah++;
				
				if (counter_surah >= number_surah_in_page){
				
					if(counter_surah > number_surah_in_page )
						break;
					
					x = ayahLoc.mAyahX;
					y = ayahLoc.mAyahY;

					// The marker rectangle is the centre point widened by half a width and half a
					// height in each direction.
					QuranAyah ayah = new QuranAyah(x
							- Constants.HALF_WIDTH_TYPE[mSelectedPagesType], y
							- Constants.HALF_HEIGHT_TYPE[mSelectedPagesType], x
							+ Constants.HALF_WIDTH_TYPE[mSelectedPagesType], y
							+ Constants.HALF_HEIGHT_TYPE[mSelectedPagesType],
							markerType, surah.mQuranSurahNumber);

					ayah.mAyahNumberInSurah = ayahLoc.mAyahNumberInSurah;
					
					// Index among all markers on the page, other surahs' included, so it matches
					// the marker's place in the page's location data.
					ayah.mAyahNumberInPage = j;

					mQuranPageFinderList.put(new Pair<Integer, Integer>(
							surah.mQuranSurahNumber, ayah.mAyahNumberInSurah),
							page.mQuranPageNumber);

					mQuranAyahFinderList.put(new Pair<Integer, Integer>(
							surah.mQuranSurahNumber, ayah.mAyahNumberInSurah),
							ayah);

					ayahList.add(ayah);

					// Add every ayah to its relative surah
					mQuranSurahHash.put(ayah, surah);

					page.addQuranAyahToSurah(surah, ayah);

				}
			}
			// Add current ayat to current surah
			surah.addQuranAyahList(i, ayahList);

			// Add current Ayat to the current Page
			page.addQuranAyahList(ayahList);

			// A page shared with the previous surah is already listed and must not be added twice.
			if (!mQuranPageList.contains(page))
				mQuranPageList.add(page);
		}

		// Appends at the end; getFirstAyahDetailsInPage indexes this list by surah number, so list
		// position must match surah number.
		mQuranSurahList.add(mQuranSurahList.size(), surah);
	}

	// Load bookmark files located in the bookmarks folder
	public static void loadBookmarkList() {
		mQuranBookmarkList = new ArrayList<QuranBookmark>();

		try {
			// A missing directory makes list() return null, so the loop throws and the outer catch
			// leaves the bookmark list empty.
			File f = new File(Constants.BOOKMARK_DIR);

			String fileNames[] = f.list();

			String nameParts[];

			for (int i = 0; i < fileNames.length; i++) {
				// Names look like 2-255.bookmark, giving surah 2 and ayah 255; a name that does
				// not parse or has no dash is skipped by the inner catch.
				nameParts = fileNames[i].replace(".bookmark", "").split("-");

				try {
					int surahNumber = Integer.parseInt(nameParts[0]);
					int ayahNumber = Integer.parseInt(nameParts[1]);

					mQuranBookmarkList.add(new QuranBookmark(surahNumber,
							ayahNumber));
				} catch (Exception e) {
					continue;
				}
			}
		} catch (Exception e) {
			Log.v("test",
					"QuranHandler::loadBookmarkList() - failed in loading");
		}
	}

	/*
	 * Single tap on center of page This algorithm finds the concerned ly ayat
	 * in the page.
	 */
	public static QuranAyahDetails selectAyah(Context context,
			QuranAyah selectedAyah, final int pageNumber, float pageWidth, ArrayList<QuranAyah> selectedAyahMarkers) {
		// Stays null unless a marker passes the checks below; a match also appends highlight
		// rectangles to the caller's selectedAyahMarkers list.
		QuranAyahDetails ayahDetails = null;
		QuranAyah currAyah;

		int size = mQuranPageList.get(pageNumber).mQuranAyahList.size();

		// Scans markers in page order, so the first marker that passes the position filters and
		// has a predecessor decides the result.
		for (int i = 0; i < size; i++) {
			currAyah = mQuranPageList.get(pageNumber).mQuranAyahList.get(i);

			// if the ayah located over the thisAyah and not in line with it
			if (selectedAyah.isAbove(currAyah)
					&& currAyah.mType == 1
					&& !isOnSameLine(selectedAyah, currAyah))
				break;

			// if the ayah located under the thisAyah and not in line with
			// it
			if (selectedAyah.isBelow(currAyah)
					&& !isOnSameLine(selectedAyah, currAyah))
				continue;

			// if the ayah located left to the thisAyah and in line with
			// it
			if (selectedAyah.isLeftTo(currAyah)
					&& isOnSameLine(selectedAyah, currAyah)) {
				continue;
			}

			// find the previous ayah that located at left of currAyah or
			// not
			int prevAyahPosition = i - 1;
			QuranAyah prevAyah = null;
			if (prevAyahPosition >= 0)
				prevAyah = mQuranPageList.get(pageNumber).mQuranAyahList
						.get(prevAyahPosition);

			// The first marker has no predecessor and cannot close a selection, which always spans
			// from the previous marker to the current one.
			if (prevAyah != null) {
				// if the current ayah on the same line of selected ayahs
				// and the previous ayah also on the same line
				if (isOnSameLine(selectedAyah, currAyah)
						&& isOnSameLine(selectedAyah, prevAyah)) {
					// Both markers lie on the tap's line, so the ayah is the stretch between them
					// on that line.
					returnSelectedAyahMarkers(
							context, currAyah, prevAyah, pageWidth, true, selectedAyahMarkers);

					int currrentAyaPos = mQuranSurahHash.get(currAyah).mQuranPageToAyahList
							.get(pageNumber).indexOf(currAyah);

					ayahDetails = new QuranAyahDetails(
							mQuranSurahHash.get(currAyah).mQuranPageToAyahList
									.get(pageNumber).get(currrentAyaPos).mAyahNumberInSurah,
							mQuranSurahHash.get(currAyah).mQuranSurahNumber,
							mQuranSurahHash.get(currAyah).mQuranSurahNumberOfAyah,
							pageNumber,
							mQuranSurahHash.get(currAyah).mQuranSurahName,
							mQuranSurahHash.get(currAyah).mQuranSurahEnglishName,
							mQuranSurahHash.get(currAyah).mQuranSurahPlaceOfDescend);

					break;
				}

				// Previous and current markers share a line other than the tap's, so the tap is
				// not between them and nothing is selected.
				if (isOnSameLine(prevAyah, currAyah))
					return null;

				// Because the the current ayah located under the previous
				// ayah
				if (prevAyah.mTop < currAyah.mTop && prevAyah.mBottom < currAyah.mBottom) {

					// The current marker lies lower on the page, so the ayah wraps from the
					// previous marker's line down to the current one.
					returnSelectedAyahMarkers(
							context, currAyah, prevAyah, pageWidth, false, selectedAyahMarkers);

					int currrentAyaPos = mQuranSurahHash.get(currAyah).mQuranPageToAyahList
							.get(pageNumber).indexOf(currAyah);

					ayahDetails = new QuranAyahDetails(
							mQuranSurahHash.get(currAyah).mQuranPageToAyahList
									.get(pageNumber).get(currrentAyaPos).mAyahNumberInSurah,
							mQuranSurahHash.get(currAyah).mQuranSurahNumber,
							mQuranSurahHash.get(currAyah).mQuranSurahNumberOfAyah,
							pageNumber,
							mQuranSurahHash.get(currAyah).mQuranSurahName,
							mQuranSurahHash.get(currAyah).mQuranSurahEnglishName,
							mQuranSurahHash.get(currAyah).mQuranSurahPlaceOfDescend);

					break;
				}
			}
		}

		return ayahDetails;
	}

	/*
	 * Calculates the ayat markers of the given ayah, either on the same line
	 * or spread over different lines; doesn't include border.
	 */
	public static ArrayList<QuranAyah> returnSelectedAyahMarkers(Context context,
			QuranAyah currAyah, QuranAyah prevAyah, float pageWidth, boolean selectOnSameLine, ArrayList<QuranAyah> selectedAyahMarkers) {

		// The two trailing zeros stand where load passes marker type and surah number. On one line
		// the previous marker lies to the right of the current one, so the span runs from the
		// current left edge to the previous left edge.
		if (selectOnSameLine) {
			// for 2 ayahs on the same line
			selectedAyahMarkers.add(new QuranAyah(
					currAyah.mLeft,
					currAyah.mTop,
					prevAyah.mLeft,
					currAyah.mBottom,0,0));

		} else {
			// for ayat on different lines
			if (pageWidth
					- Constants.BORDER_WIDTH_TYPE[mSelectedPagesType]
					- currAyah.mLeft >= Constants.HALF_WIDTH_TYPE[mSelectedPagesType]) {
				// Part of the current ayah's line from its marker to the page's right border.
				selectedAyahMarkers.add(new QuranAyah(
						currAyah.mLeft,
						currAyah.mTop,
						pageWidth
								- Constants.BORDER_WIDTH_TYPE[mSelectedPagesType],
						currAyah.mBottom,0,0));
			}

			// A full-width band between the two marker lines is added only when the gap reaches
			// half a marker height; with half height 10, a previous bottom of 200 and current top
			// of 230 give 30, so the band 200 to 230 is added.
			if (currAyah.mTop - prevAyah.mBottom >= Constants.HALF_HEIGHT_TYPE[mSelectedPagesType]) {
				selectedAyahMarkers.add(new QuranAyah(
						Constants.BORDER_WIDTH_TYPE[mSelectedPagesType],
						prevAyah.mBottom,
						pageWidth
								- Constants.BORDER_WIDTH_TYPE[mSelectedPagesType],
						currAyah.mTop,0,0));
			}

			// The previous marker's line from the left border up to the marker; each side strip is
			// skipped when narrower than half a marker width, so with border 30 and half width 20
			// a prevAyah.mLeft of 45 gives 15 and adds nothing.
			if (prevAyah.mLeft - Constants.BORDER_WIDTH_TYPE[mSelectedPagesType] >= Constants.HALF_WIDTH_TYPE[mSelectedPagesType]) {
				selectedAyahMarkers.add(new QuranAyah(
						Constants.BORDER_WIDTH_TYPE[mSelectedPagesType],
						prevAyah.mTop, prevAyah.mLeft, prevAyah.mBottom,0,0));
			}
		}

		return selectedAyahMarkers;
	}

	/**
	 * Changes ayahDetails in place; at the surah's last ayah, say 7 of 7, it returns false and
	 * leaves it unchanged, and it never moves into the next surah.
	 */
	public static boolean getNextAyah(QuranAyahDetails ayahDetails) {
		// if the current ayah is the last ayah in current surah then there is
		// no next ayah
		if (ayahDetails.mAyahNumberInSurah + 1 > ayahDetails.mTotalAyahsInSurah)
			return false;
		
		// Increment the searched ayah by 1
		ayahDetails.mAyahNumberInSurah++;

		// The page is looked up again so the caller learns when the next ayah falls on another
		// page.
		ayahDetails.mPageNumber = mQuranPageFinderList.get(new Pair<Integer, Integer>(ayahDetails.mSurahNumber, ayahDetails.mAyahNumberInSurah));

		return true;
	}

	/**
	 * Mirror of getNextAyah; stops at ayah 1 without stepping into the previous surah.
	 */
	public static boolean getPrevAyah(QuranAyahDetails ayahDetails) {

		// if the current ayah is the first ayah in current surah then there is
		// no previous ayah
		if (ayahDetails.mAyahNumberInSurah == 1) {
			return false;
		} 

		// Decrement the searched ayah by 1			
		ayahDetails.mAyahNumberInSurah--;

		ayahDetails.mPageNumber = mQuranPageFinderList.get(new Pair<Integer, Integer>(ayahDetails.mSurahNumber, ayahDetails.mAyahNumberInSurah));

		return true;
	}

	public static boolean playBasmala(QuranAyahDetails ayahDetails, boolean enableBasmala) {
		Log.e("test", "surah number: " + ayahDetails.mSurahNumber);
		// True only for the first ayah of a surah whose number is neither 0 nor 8, and only when
		// enableBasmala is set.
		return ayahDetails.mAyahNumberInSurah == 1 && ayahDetails.mSurahNumber != 0
				&& ayahDetails.mSurahNumber != 8 && enableBasmala;
	}

	public static boolean isOnSameLine(QuranAyah ayat1, QuranAyah ayat2) {
		// Two markers share a line when either one's top lies from the other's top up to, but not
		// including, half a height above the other's bottom. With half height 10 and a marker
		// spanning 100 to 120, a top of 105 counts and 112 does not; swapping the arguments gives
		// the same answer.
		if (Float.compare(ayat1.mTop, ayat2.mTop) >= 0
				&& Float.compare(ayat1.mTop, ayat2.mBottom - Constants.HALF_HEIGHT_TYPE[mSelectedPagesType]) < 0)
			return true;
		else if (Float.compare(ayat2.mTop, ayat1.mTop) >= 0
				&& Float.compare(ayat2.mTop, ayat1.mBottom - Constants.HALF_HEIGHT_TYPE[mSelectedPagesType]) < 0)
			return true;

		return false;
	}

	public static QuranAyahDetails getFirstAyahDetailsInPage(int pageNumber) {

		// Index 1 is read as the page's first ayah, so the page needs at least two markers; the
		// surah number is then used directly as a position in mQuranSurahList.
		int ayahNumberInSurah = mQuranPageList.get(pageNumber).mQuranAyahList.get(1).mAyahNumberInSurah;
		int surahNumber = mQuranPageList.get(pageNumber).mQuranAyahList.get(1).mSurahNumber;
		int numberOfAyahInSurah = mQuranSurahList.get(surahNumber).mQuranSurahNumberOfAyah;
		String surahName = mQuranSurahList.get(surahNumber).mQuranSurahName;
		String surahEnglishName = mQuranSurahList.get(surahNumber).mQuranSurahEnglishName;
		String surahPlaceOfDescend = mQuranSurahList.get(surahNumber).mQuranSurahPlaceOfDescend;
		
		return new QuranAyahDetails(
				ayahNumberInSurah,
				surahNumber,
				numberOfAyahInSurah,
				pageNumber, surahName,
				surahEnglishName,
				surahPlaceOfDescend);
	}

	public static ArrayList<QuranBookmark> getBookmarksInPage(int pageNumber) {
		ArrayList<QuranBookmark> quranBookmarkList = new ArrayList<QuranBookmark>();

		for (int i = 0; i < mQuranBookmarkList.size(); i++) {
			QuranBookmark quranBookmark = mQuranBookmarkList.get(i);
			// Each bookmark's page comes from its (surah, ayah) pair; the Integer from the map is
			// unboxed for the comparison, so a pair not in the map throws NullPointerException.
			if (pageNumber == mQuranPageFinderList
					.get(new Pair<Integer, Integer>(quranBookmark.mSurahNumber,
							quranBookmark.mAyahNumber)))
				quranBookmarkList.add(quranBookmark);

		}

		return quranBookmarkList;
	}

	public static int getQuranPageNumber(int surahNumber, int ayahInSurah) {
		// Unboxing the map value means an unknown (surah, ayah) pair throws NullPointerException
		// instead of returning a default.
		return mQuranPageFinderList
				.get(new Pair<Integer, Integer>(surahNumber, ayahInSurah));
	}

	public static boolean isHandlerNull() {
		// Six collections are checked and the two reader collections are not, so true only shows
		// that one of these six was never assigned.
		return mQuranSurahList == null || mQuranPageList == null
				|| mQuranSurahHash == null || mQuranBookmarkList == null
				|| mQuranPageFinderList == null || mQuraPartList == null;
	}
	
}
