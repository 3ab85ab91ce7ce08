/*
 * Exercises the app's start flow from SplashActivity: reaching the home screen, the offer of HD
 * pages on a first run, a refused storage permission, opening the viewer from surah and part rows,
 * and the settings screen. Every test prepares a device with the permission granted and closes all
 * its activities afterwards, so the app's static state does not carry over into the next test.
 * AppHost pumps the looper and brings up each started activity, as the system would.
 */
package com.ralmeto.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.ralmeto.holy.quran.ui.activities.QuranHomeActivity;
import com.ralmeto.holy.quran.ui.activities.QuranViewerActivity;
import com.ralmeto.holy.quran.ui.activities.SettingsActivity;
import com.ralmeto.holy.quran.ui.activities.SplashActivity;
import com.ralmeto.holy.quran.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    @Test
    public void theStartReachesTheHomeScreenListingTheSampleSurahs() throws Exception {
        // startToHome answers the first offer with its positive button and follows to the next
        // activity.
        Activity home = AppHost.startToHome();
        assertTrue(home instanceof QuranHomeActivity);
        // One row for each of the 18 sample surahs.
        assertEquals(18, ((ListView) home.findViewById(R.id.surah_list)).getAdapter().getCount());
        assertEquals("en", com.ralmeto.holy.quran.utils.Utils.getLanguage(home));
    }

    @Test
    public void aFirstRunWithAllPagesPresentOffersHdPagesAsDefault() throws Exception {
        // Empty files for all 604 pages of type 0 make the splash show the HD offer, whose message
        // is checked below.
        new File(Constants.PAGES_TYPE_DIR[0]).mkdirs();
        for (int page = 1; page <= 604; page++)
            new File(Constants.PAGES_TYPE_DIR[0] + page + ".img").createNewFile();
        AppHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.select_hd_default_pages_message), shadowOf(offer).getMessage().toString());
        // Accepting this offer selects page type 1 and clears the HD first-run flag.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.followAfter(20000) instanceof QuranHomeActivity);
        assertEquals(1, com.ralmeto.holy.quran.utils.Utils.getSelectedPagesType(AppHost.app()));
        assertFalse(SplashActivity.isHDFirstRun(AppHost.app()));
    }

    @Test
    public void aRefusedStoragePermissionShowsTheErrorDialogThatClosesTheApp() throws Exception {
        // Runs prepare again, now denying the permission that setUp granted.
        AppHost.prepare(false);
        SplashActivity splash = AppHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // The denial is delivered by hand with the recorded request code and permissions, because
        // Robolectric does not answer the request itself.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.permission_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted before the finishing state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void surahAndPartRowsOpenTheViewerAtTheirPageAndAyah() throws Exception {
        // The image of page index 292 is put on disk before the app starts, so the viewer can show
        // Al-Kahf.
        AppHost.putPage(292);
        Activity home = AppHost.startToHome();
        ListView surahs = (ListView) home.findViewById(R.id.surah_list);
        // Clicks surah row 17 using a row view from the adapter, with 17 as both position and id.
        surahs.performItemClick(surahs.getAdapter().getView(17, null, surahs), 17, 17);
        Activity viewer = AppHost.followStartedActivity();
        assertTrue(viewer instanceof QuranViewerActivity);
        assertEquals(604 - 292 - 1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Al-Kahf", viewer.getActionBar().getTitle());
        assertTrue(new File(Constants.APP_DIR + "17-1.auto_bookmark").exists());

        ListView parts = (ListView) home.findViewById(R.id.part_list);
        parts.performItemClick(parts.getAdapter().getView(15, null, parts), 15, 15);
        // The part row is checked only through its intent, taken from the home screen's queue:
        // part 15 starts at page 301, surah 17, ayah 75.
        Intent part = shadowOf(home).getNextStartedActivity();
        assertEquals(301, part.getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE", -1));
        assertEquals(17, part.getIntExtra("com.ralmeto.holy.quran.EXTRA_SURAH", -1));
        assertEquals(75, part.getIntExtra("com.ralmeto.holy.quran.EXTRA_AYAH", -1));
    }

    @Test
    public void theSettingsScreenListsItsElevenRows() throws Exception {
        Activity home = AppHost.startToHome();
        // clickMenuItem calls the options-menu handler for the settings item, which starts the
        // settings activity.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.followStartedActivity();
        assertTrue(settings instanceof SettingsActivity);
        assertEquals(11, ((ListView) settings.findViewById(R.id.settings_list)).getAdapter().getCount());
    }
}
