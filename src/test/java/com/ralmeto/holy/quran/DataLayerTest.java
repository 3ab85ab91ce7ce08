/*
 * Checks the app's data layer against the bundled sample content: the static lists that
 * QuranHandler fills, search and bookmark lookups through QuranDatabaseHandler, a tafsir range,
 * and the next reminder times. setUp prepares storage, creates the app folders and then loads
 * QuranHandler, in that order, before every test. Surah numbers are 0-based here, so 17 is Al-Kahf
 * and 0 holds ayahs 1 and 7 of the first surah.
 */
package com.ralmeto.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranAyahDetails;
import com.ralmeto.holy.quran.handler.QuranBookmark;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.QuranDatabaseHandler;
import com.ralmeto.holy.quran.utils.Reminder;
import com.ralmeto.holy.quran.utils.TafsirDatabaseAyah;
import com.ralmeto.holy.quran.utils.TafsirDatabaseHandler;
import com.ralmeto.holy.quran.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
        Utils.createFolders();
        QuranHandler.load(AppHost.app());
    }

    @Test
    public void loadsTheSampleWithItsPagesAndMarkers() {
        // Sample sizes: 18 surahs, 304 page entries, 16 parts and 3 readers; the reader under
        // folder key 1 plays continuously.
        assertEquals(18, QuranHandler.mQuranSurahList.size());
        assertEquals(304, QuranHandler.mQuranPageList.size());
        assertEquals(16, QuranHandler.mQuraPartList.size());
        assertEquals(3, QuranHandler.mQuranReadersList.size());
        assertTrue(QuranHandler.mFolderToQuranReadersList.get(1).mIsContinuous);
        // Al-Kahf 1 is on page index 292, right after the surah's header marker
        assertEquals(292, QuranHandler.getQuranPageNumber(17, 1));
        // The finder map is keyed by a (surah, ayah) pair.
        QuranAyah marker = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>(17, 1));
        // The entry at index mAyahNumberInPage - 1 in page 292's list must be of type 1, and
        // mQuranSurahHash maps that ayah object back to surah 17.
        QuranAyah header = QuranHandler.mQuranPageList.get(292).mQuranAyahList.get(marker.mAyahNumberInPage - 1);
        assertEquals(1, header.mType);
        assertEquals(17, QuranHandler.mQuranSurahHash.get(marker).mQuranSurahNumber);
        // a page's first ayah, and a part's first ayah lies on the part's page
        QuranAyahDetails first = QuranHandler.getFirstAyahDetailsInPage(1);
        assertEquals(1, first.mSurahNumber);
        assertEquals(1, first.mAyahNumberInSurah);
        // Cross-checks the part table against the page lookup: part 15's stored page must equal
        // the page computed from its surah and ayah.
        assertEquals(QuranHandler.mQuraPartList.get(15).mPageNumber, QuranHandler.getQuranPageNumber(
                QuranHandler.mQuraPartList.get(15).mSurahNumber, QuranHandler.mQuraPartList.get(15).mAyahNumber));
    }

    @Test
    public void searchFindsTheAyahsHoldingAWordAndNoneForAnAbsentOne() {
        QuranDatabaseHandler db = new QuranDatabaseHandler(AppHost.app());
        // Every hit must come from surah 17, and a Latin word must match nothing.
        ArrayList<DatabaseAyah> hits = db.getAllAyahsMatch("\u0627\u0644\u0643\u0647\u0641"); // the cave
        assertTrue(hits.size() > 0);
        for (DatabaseAyah ayah : hits)
            assertEquals(17, ayah.mSurahNumber);
        assertEquals(0, db.getAllAyahsMatch("xyz").size());
        db.close();
    }

    @Test
    public void bookmarkedAyahsTextsAreGroupedBySurah() {
        QuranDatabaseHandler db = new QuranDatabaseHandler(AppHost.app());
        HashMap<Integer, ArrayList<DatabaseAyah>> bySurah = new HashMap<Integer, ArrayList<DatabaseAyah>>();
        // Three bookmarks, two in surah 0 and one in surah 1; the method fills the passed map in
        // place, grouped by surah.
        db.getAllAyahsText(new ArrayList<QuranBookmark>(Arrays.asList(new QuranBookmark(0, 1),
                new QuranBookmark(1, 255), new QuranBookmark(0, 7))), bySurah);
        db.close();
        assertEquals(2, bySurah.size());
        assertEquals(2, bySurah.get(0).size());
        assertEquals(255, bySurah.get(1).get(0).mAyahNumber);
        assertTrue(bySurah.get(1).get(0).mAyahText.length() > 0);
    }

    @Test
    public void aPagesTafsirRangeComesFromTheBundledTafsir() {
        // The tafsir database is opened by its bundled file name.
        TafsirDatabaseHandler tafsir = new TafsirDatabaseHandler(AppHost.app(), "quran.muyassar.db");
        // Surah 17 with the arguments 1 and 4 yields four entries, the first being ayah 1.
        ArrayList<TafsirDatabaseAyah> range = tafsir.getTafsirAyahsInRange(17, 1, 4);
        tafsir.close();
        assertEquals(4, range.size());
        assertEquals(1, range.get(0).mAyahNumber);
        assertTrue(range.get(3).mTafsirText.length() > 0);
    }

    @Test
    public void nextRemindersAreFridayAndTodayAtTheirTimes() {
        // With no time set, the Kahf reminder falls on a Friday at hour 14.
        Calendar kahf = Reminder.getNextKahfReadTime(AppHost.app());
        assertEquals(Calendar.FRIDAY, kahf.get(Calendar.DAY_OF_WEEK));
        assertEquals(14, kahf.get(Calendar.HOUR_OF_DAY));
        Reminder.setDailyReadReminderTime(AppHost.app(), "07:15");
        Calendar daily = Reminder.getNextDailyReadTime(AppHost.app());
        assertEquals(7, daily.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, daily.get(Calendar.MINUTE));
        // The next daily time lies less than a day ahead, so it is either later today or tomorrow.
        assertTrue(daily.getTimeInMillis() - System.currentTimeMillis() < 24 * 3600 * 1000L);
    }
}
