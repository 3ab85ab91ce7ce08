/*
 * Exercises the app's download paths under Robolectric against a local content server. It covers
 * the splash screen's bulk page download, the fetching of a missing page in the regular and
 * developer viewers, recitation downloads from the home screen, and tafsir download followed by
 * the tafsir and audio managers. Every test starts with AppHost.prepare and startContentServer and
 * ends with AppHost.closeAll. Background work is waited for by pumping until a condition holds.
 * The helpers waitFor, dismissed and toast are also used by RecitationTest, and the manager tests
 * use ReadingJobsTest's confirm and clickChild.
 */
package com.ralmeto.holy.quran.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmeto.holy.quran.AppHost;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
        // The content server is started after prepare, so each download triggered in these tests
        // has a local host to answer it.
        AppHost.startContentServer();
    }

    @After
    public void tearDown() {
        // Tears down whatever AppHost started, so the next test begins again from prepare.
        AppHost.closeAll();
    }

    /**
     * Pumps through AppHost until the condition reports true, then asserts it once more. If the
     * pump gives up without the condition holding, the test fails here instead of at a later, less
     * clear assertion.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        AppHost.pumpUntil(condition);
        assertTrue(condition.call());
    }

    /**
     * Condition for waitFor that turns true once the dialog is no longer showing. It is used to
     * wait for a download dialog to close, either when its work finishes or after a cancel.
     */
    static Callable<Boolean> dismissed(final Dialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    static String toast() {
        // Returns null when no toast has been shown since the last ShadowToast.reset, which the
        // cancel case relies on.
        return ShadowToast.getTextOfLatestToast();
    }

    static int pages() {
        // File.list returns null when the first page-type folder does not exist yet; that case is
        // counted as 0 instead of throwing.
        String[] files = new File(Constants.PAGES_TYPE_DIR[0]).list();
        return files == null ? 0 : files.length;
    }

    /** Launches the splash and answers its page-download offer with the given button. */
    static Dialog offerAnswered(int button) {
        AppHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs exactly one main-looper task, so the click's result can replace the offer with the
        // next dialog before it is read back.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theSplashDownloadsAllPageImagesWithProgressThenOpensHome() throws Exception {
        // The neutral button starts the full download. The cast makes the test fail if the offer
        // is not followed directly by a ProgressDialog.
        ProgressDialog progress = (ProgressDialog) offerAnswered(DialogInterface.BUTTON_NEUTRAL);
        // The maximum is 604 before any file arrives, and once home opens both the progress and
        // the count of files in the pages folder must equal it.
        assertEquals(604, progress.getMax());
        // followAfter waits up to 60000 ms for the splash screen to hand over to the next
        // activity.
        assertTrue(AppHost.followAfter(60000) instanceof QuranHomeActivity);
        assertEquals(604, progress.getProgress());
        assertEquals(604, pages());
    }

    @Test
    public void pageDownloadsReportFailuresStopOnCancelAndNeedStorage() throws Exception {
        String domain = Constants.SERVER_DOMAINS[0];
        Constants.SERVER_DOMAINS[0] = domain + "/missing"; // every page answers 404
        try {
            offerAnswered(DialogInterface.BUTTON_NEUTRAL);
            assertTrue(AppHost.followAfter(60000) instanceof QuranHomeActivity);
            // Every page fails, so the toast shows the failure count 604 followed by the
            // batch-error string, and the app still continues to the home screen.
            assertEquals("604 " + AppHost.app().getString(R.string.error_in_image_batch_download), toast());
        } finally {
            // Restored in finally, so the later steps use the real domain even if an assertion
            // above fails.
            Constants.SERVER_DOMAINS[0] = domain;
        }

        // Reset so that the null check after cancelling shows the cancel path raised no toast,
        // instead of reading the leftover error toast.
        ShadowToast.reset();
        // Cancelling the progress dialog as soon as it appears stops the batch: home still opens,
        // but fewer than 604 files are written.
        offerAnswered(DialogInterface.BUTTON_NEUTRAL).cancel();
        assertTrue(AppHost.followAfter(60000) instanceof QuranHomeActivity);
        assertTrue(pages() < 604);
        assertEquals(null, toast());

        // With only 10 MB free and the pages folder deleted, the download does not start. The
        // storage toast appears, home opens, and pages() counts the missing folder as 0.
        AppHost.setFreeStorageMegabytes(10);
        Utils.deleteFileOrFolder(new File(Constants.PAGES_TYPE_DIR[0]));
        offerAnswered(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(AppHost.app().getString(R.string.storage_not_available), toast());
        assertTrue(AppHost.followAfter(60000) instanceof QuranHomeActivity);
        assertEquals(0, pages());
    }

    @Test
    public void aMissingPageShowsThePlaceholderAndIsFetchedAndReloaded() throws Exception {
        final QuranViewerActivity viewer = ViewerTest.openAt(17, 1);
        // openAt(17, 1) lands on view index 292, which has no page file yet, so its progress bar
        // is visible as a placeholder.
        final View page = QuranViewerActivity.sViews.get(292);
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        // The page fetch is expected to run in a started service, which AppHost executes here. The
        // wait that follows covers the fetch and the reload that hides the bar.
        AppHost.runStartedServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        // View index 292 is stored as 293.img, so page files are numbered one higher than the view
        // index.
        assertTrue(new File(Constants.PAGES_TYPE_DIR[0] + "293.img").exists());
        // the fetched page, with its border, and the selection drawn on it
        BitmapDrawable image = (BitmapDrawable) ViewerTest.image(292).getDrawable();
        assertEquals(0xFF8D6E63, image.getBitmap().getPixel(2, 2));
        assertNotEquals(0xFFFFFFFF, ViewerTest.pixelBeside(292, 17, 1));
        // After the reload, the action bar title still names the surah of the selected ayah.
        assertEquals("Al-Kahf", viewer.getActionBar().getTitle());
    }

    @Test
    public void theDeveloperViewerFetchesAMissingPageToo() throws Exception {
        // The home screen is started first, and the developer viewer is then opened on the same
        // page index through EXTRA_PAGE. It has its own sViews map, separate from
        // QuranViewerActivity's.
        AppHost.startToHome();
        AppHost.launch(DeveloperQuranViewerActivity.class, new Intent(AppHost.app(), DeveloperQuranViewerActivity.class)
                .putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", 292));
        final View page = DeveloperQuranViewerActivity.sViews.get(292);
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        AppHost.runStartedServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        // The image view is read directly from the page view here, because ViewerTest.image reads
        // from the regular viewer.
        BitmapDrawable image = (BitmapDrawable) ((android.widget.ImageView) page.findViewById(R.id.quran_image)).getDrawable();
        assertEquals(0xFF8D6E63, image.getBitmap().getPixel(2, 2));
    }

    /** Picks a reader in the home screen's reader dialog. */
    static void pickReader(int reader) {
        // clickOnItem uses the list position, so 0, 1 and 2 select the first three readers in the
        // dialog's order.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(reader);
    }

    @Test
    public void theHomeScreenDownloadsRecitationsOfASurahOrOfAll() throws Exception {
        Activity home = AppHost.startToHome();
        ListView surahs = (ListView) home.findViewById(R.id.surah_list);
        // Row 0 of the surah list is Al-Fatiha. Its own audio button downloads only that surah,
        // while the screen-level audio button used further down downloads for every surah.
        View fatiha = surahs.getAdapter().getView(0, null, surahs);
        fatiha.findViewById(R.id.audio).performClick();
        pickReader(0);
        waitFor(dismissed(ShadowDialog.getLatestDialog()));
        // Reader "0" is checked file by file over 7 ayahs of surah 1, and picking it also makes it
        // the selected reader.
        assertTrue(Utils.checkSurahDownloaded(1, 7, "0"));
        assertEquals("0", Utils.getSelectedReader(home));

        fatiha.findViewById(R.id.audio).performClick();
        pickReader(1);
        waitFor(dismissed(ShadowDialog.getLatestDialog()));
        // For reader "1" the same row is checked with the continuous-page check, so this reader
        // stores audio per page.
        assertTrue(Utils.checkContinousPageDownloaded(1, "1"));

        home.findViewById(R.id.audio).performClick();
        pickReader(1);
        waitFor(dismissed(ShadowDialog.getLatestDialog()));
        assertTrue(Utils.checkContinuousSurahDownloaded(1, 304, "1"));

        // every surah of the per-ayah reader, cancelled on the way
        home.findViewById(R.id.audio).performClick();
        pickReader(0);
        // With reader 0 and every surah chosen, the progress dialog is cancelled immediately.
        // Surah 18 is then not complete, which shows the batch stopped before its end.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        waitFor(dismissed(progress));
        assertFalse(Utils.checkSurahDownloaded(18, 110, "0"));

        home.findViewById(R.id.audio).performClick();
        pickReader(2);
        // Reader 2 only produces the not-available toast. Once the active network is set to null,
        // even reader 1 is refused with the connectivity message.
        assertEquals(home.getString(R.string.reciter_not_available), toast());
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.audio).performClick();
        pickReader(1);
        assertEquals(home.getString(R.string.connectivity_message), toast());
    }

    @Test
    public void aTafsirNotOnDiskIsDownloadedUnzippedAndShownThenManaged() throws Exception {
        AppHost.startToHome();
        QuranTafsirViewerActivity tafsir = AppHost.launch(QuranTafsirViewerActivity.class,
                new Intent(AppHost.app(), QuranTafsirViewerActivity.class).putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", 292));
        // Selecting navigation item 1 asks for a tafsir that is not on disk, which shows an offer
        // dialog; the positive button starts the download.
        tafsir.getActionBar().setSelectedNavigationItem(1);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View page = QuranTafsirViewerActivity.sViews.get(292);
                // Waits until page 292's text contains a known French phrase, which shows the
                // downloaded database is being read.
                return page != null && ((TextView) page.findViewById(R.id.tafsir_text)).getText().toString().contains("Louange \u00e0 Allah qui a fait descendre");
            }
        });
        // After unzipping, the .db file is present and the .zip file has been removed.
        assertTrue(new File(Constants.FILES_DIR + "quran.french.db").exists());
        assertFalse(new File(Constants.FILES_DIR + "quran.french.zip").exists());

        // the tafsir manager lists both, deletes the ticked one, then all
        final Activity manager = AppHost.launch(QuranTafsirManagerActivity.class, new Intent(AppHost.app(), QuranTafsirManagerActivity.class));
        final ListView list = (ListView) manager.findViewById(R.id.tafsir_manager_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The row count is only read once scanned reports that the scan's progress view is
                // gone.
                return scanned(manager) && list.getAdapter().getCount() == 2;
            }
        });
        // Delete-selected with nothing ticked only shows a toast. Row 1 is then ticked and the
        // delete is confirmed, which removes quran.french.db and leaves one row.
        shadowOf(manager).clickMenuItem(R.id.menu_delete_selected);
        assertEquals(manager.getString(R.string.no_selected_tafsir_files), toast());
        list.performItemClick(null, 1, 0);
        shadowOf(manager).clickMenuItem(R.id.menu_delete_selected);
        ReadingJobsTest.confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scanned(manager) && list.getAdapter().getCount() == 1;
            }
        });
        assertFalse(new File(Constants.FILES_DIR + "quran.french.db").exists());
        // Delete-all empties the list. A second delete-all on the empty list shows
        // no_tafsir_files.
        shadowOf(manager).clickMenuItem(R.id.menu_delete_all);
        ReadingJobsTest.confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE;
            }
        });
        shadowOf(manager).clickMenuItem(R.id.menu_delete_all);
        assertEquals(manager.getString(R.string.no_tafsir_files), toast());
    }

    /** The manager's scan is done and its list may be read. */
    static boolean scanned(Activity manager) {
        return manager.findViewById(R.id.progress).getVisibility() == View.GONE;
    }

    @Test
    public void theAudioManagerListsDownloadedAudioByReaderAndDeletesIt() throws Exception {
        AppHost.startToHome();
        // Two ayah files for reader 0 and one page file for reader 1 give two reader groups, with
        // group 0 holding two children.
        Utils.saveQuranAyahAudio("http://localhost:18604/audio/0/", 18, 1, "0");
        Utils.saveQuranAyahAudio("http://localhost:18604/audio/0/", 1, 1, "0");
        // The continuous page is saved as AUDIO_DIR/1/293.audio, the same layout RecitationTest's
        // file() expects.
        Utils.fetchClosableContent("http://localhost:18604/audio/1/Page293.mp3", Constants.AUDIO_DIR + "1/293.audio", null);
        final Activity manager = AppHost.launch(QuranAudioManagerActivity.class, new Intent(AppHost.app(), QuranAudioManagerActivity.class));
        final ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.audio_manager_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scanned(manager) && list.getExpandableListAdapter().getGroupCount() == 2;
            }
        });
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        shadowOf(manager).clickMenuItem(R.id.menu_delete_selected);
        assertEquals(manager.getString(R.string.no_selected_audio_files), toast());
        // Ticks the second child of group 0; after the confirmed delete, one child remains in that
        // group.
        ReadingJobsTest.clickChild(list, 0, 1);
        shadowOf(manager).clickMenuItem(R.id.menu_delete_selected);
        ReadingJobsTest.confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scanned(manager) && list.getExpandableListAdapter().getChildrenCount(0) == 1;
            }
        });
        shadowOf(manager).clickMenuItem(R.id.menu_delete_all);
        ReadingJobsTest.confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE;
            }
        });
        // Delete-all on an already empty list shows no_audio_files instead of asking for
        // confirmation.
        shadowOf(manager).clickMenuItem(R.id.menu_delete_all);
        assertEquals(manager.getString(R.string.no_audio_files), toast());
    }
}
