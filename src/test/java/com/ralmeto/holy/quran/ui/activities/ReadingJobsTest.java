/*
 * Tests the reading features reached from the home screen: continue reading, khatm, search,
 * bookmarks, the tafsir viewer and the developer marker editor. The tests act through menu and
 * view clicks. They then check the intent the next activity received (through started and
 * assertOpensAt), files on disk, or QuranHandler's static page lists. Unlike DownloadsTest, setUp
 * starts no content server, and the page images the editor needs are put in place with
 * AppHost.putPage.
 */
package com.ralmeto.holy.quran.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralmeto.holy.quran.AppHost;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    static Intent started(Activity activity, Class<?> type) {
        // Takes the next intent Robolectric recorded as started by the activity and checks its
        // target class. If nothing was started, intent is null and the test fails with an
        // exception.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void assertOpensAt(Intent intent, int page, int surah, int ayah) {
        // Each extra defaults to -1 when it is missing, so an absent extra fails against any
        // expected value of 0 or more.
        assertEquals(page, intent.getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE", -1));
        assertEquals(surah, intent.getIntExtra("com.ralmeto.holy.quran.EXTRA_SURAH", -1));
        assertEquals(ayah, intent.getIntExtra("com.ralmeto.holy.quran.EXTRA_AYAH", -1));
    }

    static void clickChild(ExpandableListView list, int group, int child) {
        // The list's clicks use flat positions, which depend on which groups are expanded, so the
        // group and child pair is converted first.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the confirmed action and any list refresh finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void continueReadingAndKhatmOpenTheViewer() throws Exception {
        Activity home = AppHost.startToHome();
        shadowOf(home).clickMenuItem(R.id.continue_reading);
        // With no auto bookmark, continue reading opens page 0 at surah 0, ayah 1. The file
        // 17-3.auto_bookmark then makes it open page 292 at surah 17, ayah 3, so the name holds
        // surah-ayah.
        assertOpensAt(started(home, QuranViewerActivity.class), 0, 0, 1);
        new File(Constants.APP_DIR + "17-3.auto_bookmark").createNewFile();
        shadowOf(home).clickMenuItem(R.id.continue_reading);
        assertOpensAt(started(home, QuranViewerActivity.class), 292, 17, 3);

        shadowOf(home).clickMenuItem(R.id.menu_khatm);
        Activity khatm = AppHost.followStartedActivity();
        assertTrue(khatm instanceof KhatmQuranViewerActivity);
        // The khatm viewer opens with its pager at item 603.
        assertEquals(603, ((ViewPager) khatm.findViewById(R.id.pager)).getCurrentItem());
    }

    static Activity search(Activity home, String word) throws Exception {
        MenuItem item = shadowOf(home).getOptionsMenu().findItem(R.id.menu_search);
        // The search action view is expanded and IME_ACTION_SEARCH is fired on its text field, as
        // the keyboard's search key would do. The results activity is then followed.
        item.expandActionView();
        EditText text = (EditText) item.getActionView().findViewById(R.id.search_edittext);
        text.setText(word);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return AppHost.followStartedActivity();
    }

    @Test
    public void searchShowsTheHitsGroupedBySurahAndOpensTheViewerAtOne() throws Exception {
        Activity home = AppHost.startToHome();
        Activity results = search(home, "\u0627\u0644\u0643\u0647\u0641"); // the cave
        assertTrue(results instanceof SearchResultActivity);
        ExpandableListView list = (ExpandableListView) results.findViewById(R.id.search_result_list);
        // All hits for the word fall in one surah group, and the header text contains the number
        // of hits.
        int hits = list.getExpandableListAdapter().getChildrenCount(0);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(((TextView) results.findViewById(R.id.search_result_text)).getText().toString().contains(hits + ""));
        assertEquals(View.GONE, results.findViewById(R.id.empty_list).getVisibility());
        // The first hit's ayah number is kept so the expected page can be worked out with
        // getQuranPageNumber for surah 17.
        com.ralmeto.holy.quran.utils.DatabaseAyah hit = (com.ralmeto.holy.quran.utils.DatabaseAyah) list.getExpandableListAdapter().getChild(0, 0);
        clickChild(list, 0, 0);
        assertOpensAt(started(results, QuranViewerActivity.class), QuranHandler.getQuranPageNumber(17, hit.mAyahNumber), 17, hit.mAyahNumber);

        // A query with no hits shows the empty view.
        Activity none = search(home, "xyz");
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_list).getVisibility());
    }

    static ActionMode bookmarkMode(Activity bookmarks) throws Exception {
        // mMode is private, so it is read by reflection in order to press the action mode's menu
        // items directly.
        Field field = QuranBookmarkActivity.class.getDeclaredField("mMode");
        field.setAccessible(true);
        return (ActionMode) field.get(bookmarks);
    }

    @Test
    public void bookmarksAreListedBySurahOpenTheViewerAndAreDeleted() throws Exception {
        new File(Constants.BOOKMARK_DIR).mkdirs();
        // Three files named surah-ayah form two groups. Group 0 comes first with 0-7, and group 17
        // holds 17-1 and 17-3.
        for (String name : new String[] { "17-3", "17-1", "0-7" })
            new File(Constants.BOOKMARK_DIR + name + ".bookmark").createNewFile();
        Activity home = AppHost.startToHome();
        shadowOf(home).clickMenuItem(R.id.menu_bookmarks);
        Activity bookmarks = AppHost.followStartedActivity();
        ExpandableListView list = (ExpandableListView) bookmarks.findViewById(R.id.bookmarks_list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        clickChild(list, 0, 0);
        assertOpensAt(started(bookmarks, QuranViewerActivity.class), 0, 0, 7);

        // edit mode: nothing ticked (a tick that leaving the screen dropped), then one ticked and
        // deleted, then all deleted
        shadowOf(bookmarks).clickMenuItem(R.id.menu_edit_bookmarks);
        clickChild(list, 0, 0);
        AppHost.controllerOf(bookmarks).pause().stop().restart().start().resume();
        bookmarkMode(bookmarks).getMenu().performIdentifierAction(R.id.menu_delete_bookmarks, 0);
        assertEquals(bookmarks.getString(R.string.no_selected_bookmarks), ShadowToast.getTextOfLatestToast());
        clickChild(list, 0, 0);
        bookmarkMode(bookmarks).getMenu().performIdentifierAction(R.id.menu_delete_bookmarks, 0);
        // The confirmed delete removes 0-7.bookmark, leaving only the surah 17 group.
        confirm();
        assertFalse(new File(Constants.BOOKMARK_DIR + "0-7.bookmark").exists());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        shadowOf(bookmarks).clickMenuItem(R.id.menu_edit_bookmarks);
        bookmarkMode(bookmarks).getMenu().performIdentifierAction(R.id.menu_delete_all_bookmarks, 0);
        confirm();
        // After delete-all, the folder is empty and the empty view is visible. A further
        // delete-all then only shows no_bookmarks.
        assertEquals(0, new File(Constants.BOOKMARK_DIR).list().length);
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.empty_list).getVisibility());
        shadowOf(bookmarks).clickMenuItem(R.id.menu_edit_bookmarks);
        bookmarkMode(bookmarks).getMenu().performIdentifierAction(R.id.menu_delete_all_bookmarks, 0);
        assertEquals(bookmarks.getString(R.string.no_bookmarks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTafsirViewerShowsThePagesAyahsWithTheirTafsirAndZooms() throws Exception {
        AppHost.startToHome();
        QuranTafsirViewerActivity tafsir = AppHost.launch(QuranTafsirViewerActivity.class,
                new Intent(AppHost.app(), QuranTafsirViewerActivity.class).putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", 292));
        final View page = QuranTafsirViewerActivity.sViews.get(292);
        // Waits for the tafsir page's progress view to disappear before reading its text.
        AppHost.pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
        TextView text = (TextView) page.findViewById(R.id.tafsir_text);
        assertTrue(text.getText().toString().contains("(1) - "));
        // The title joins the names of the surahs on the page and shows the one-based page number
        // 293 for view index 292.
        assertEquals("Al-Isra - Al-Kahf\t\t(page 293)", ((TextView) page.findViewById(R.id.tafsir_page_title)).getText().toString());
        float size = text.getTextSize();
        ((android.view.ViewGroup) tafsir.findViewById(R.id.zoom)).getChildAt(1).performClick(); // zoom in
        assertTrue(text.getTextSize() > size);
    }

    @Test
    public void theDeveloperEditorStepsAndMovesMarkersAndSavesThemForTheNextLoad() throws Exception {
        // Puts the image for page 292 in place, which the editor needs in order to load the page.
        AppHost.putPage(292);
        AppHost.startToHome();
        final DeveloperQuranViewerActivity editor = AppHost.launch(DeveloperQuranViewerActivity.class,
                new Intent(AppHost.app(), DeveloperQuranViewerActivity.class).putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", 292));
        // Two presses of next select the marker at index 1, the one read just below.
        editor.findViewById(R.id.next_button).performClick();
        editor.findViewById(R.id.next_button).performClick();
        QuranAyah marker = QuranHandler.mQuranPageList.get(292).mQuranAyahList.get(1);
        float left = marker.mLeft;
        editor.findViewById(R.id.x_plus_button).performClick();
        editor.findViewById(R.id.y_minus_button).performClick();
        // x_plus shifts mLeft by 5, and y_minus leaves mLeft unchanged.
        assertEquals(left + 5, marker.mLeft, 0.01);
        // the page's last marker, a Kahf ayah, moves to the next page
        for (int i = 0; i < QuranHandler.mQuranPageList.get(292).mQuranAyahList.size(); i++)
            editor.findViewById(R.id.next_button).performClick();
        // Stepping next once per marker leaves the page's last marker selected. next_page_button
        // then moves it to page 293, where it sits at index 1 and no longer belongs to page 292.
        QuranAyah moved = QuranHandler.mQuranPageList.get(292).mQuranAyahList.get(QuranHandler.mQuranPageList.get(292).mQuranAyahList.size() - 1);
        editor.findViewById(R.id.next_page_button).performClick();
        assertEquals(moved, QuranHandler.mQuranPageList.get(293).mQuranAyahList.get(1));
        assertFalse(QuranHandler.mQuranPageList.get(292).mQuranAyahList.contains(moved));

        editor.findViewById(R.id.save_button).performClick();
        // Any toast counts as the sign that saving finished. QuranHandler.load then rereads the
        // markers, which shows the shift of 5 and the move to page 293 were written.
        AppHost.pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        QuranHandler.load(AppHost.app());
        // The reloaded marker is found by its surah and ayah-in-surah pair, since its list
        // position may have changed.
        QuranAyah loaded = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>(marker.mSurahNumber, marker.mAyahNumberInSurah));
        assertEquals(left + 5, loaded.mLeft, 0.01);
        assertEquals(293, QuranHandler.getQuranPageNumber(17, moved.mAyahNumberInSurah));
    }

    @Test
    public void theDeveloperEditorKeepsASelectionThatBecomesThePagesFirstEntry() throws Exception {
        AppHost.putPage(292);
        AppHost.startToHome();
        // The marker at index 1 is the selection passed in through EXTRA_SURAH and EXTRA_AYAH.
        QuranAyah first = QuranHandler.mQuranPageList.get(292).mQuranAyahList.get(1);
        Intent intent = new Intent(AppHost.app(), DeveloperQuranViewerActivity.class).putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", 292)
                .putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", first.mSurahNumber).putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", first.mAyahNumberInSurah);
        DeveloperQuranViewerActivity editor = AppHost.launch(DeveloperQuranViewerActivity.class, intent);
        // the page-start marker moves to the previous page, so the selected ayah comes first
        editor.findViewById(R.id.next_button).performClick();
        editor.findViewById(R.id.prev_page_button).performClick();
        assertEquals(first, QuranHandler.mQuranPageList.get(292).mQuranAyahList.get(0));
        // Closing and relaunching with the same intent checks that the new order holds on the next
        // load, with the selection still first.
        AppHost.closeAll();
        AppHost.launch(DeveloperQuranViewerActivity.class, intent);
        assertEquals(first, QuranHandler.mQuranPageList.get(292).mQuranAyahList.get(0));
    }
}
