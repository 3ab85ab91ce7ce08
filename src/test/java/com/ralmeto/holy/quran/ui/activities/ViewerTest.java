/*
 * Robolectric tests open the page viewer at an ayah, as the home screen does, and check page
 * drawing, tap selection, the ayah action mode, the options menu and landscape fullscreen. setUp
 * prepares the app and stores pages 290 to 294 through AppHost, so the pages around 292, where
 * surah 17 opens here, have images. The helpers read the viewer's static state: the sViews map for
 * a page's TouchImageView, and the static mMode field, read by reflection, for the open action
 * mode. Ayah positions come from QuranHandler's marker list. The point 4 pixels right of a
 * marker's right edge, at its vertical middle, is both the pixel sampled to see how an ayah is
 * drawn and the spot that is tapped.
 */
package com.ralmeto.holy.quran.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralmeto.holy.quran.AppHost;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.ui.controls.TouchImageView;
import com.ralmeto.holy.quran.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    /**
     * The plain page colour; a different pixel beside a marker means the ayah is drawn selected or
     * marked.
     */
    private static final int PAGE_COLOR = 0xFFFFF8E1;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
        for (int page = 290; page <= 294; page++)
            AppHost.putPage(page);
    }

    /** Starts the app and opens the viewer at an ayah, as a surah row or search hit does. */
    static QuranViewerActivity openAt(int surah, int ayah) throws Exception {
        // The home screen is started first; the viewer then gets the page computed from the surah
        // and ayah, plus the surah and ayah extras that select it.
        AppHost.startToHome();
        Intent intent = new Intent(AppHost.app(), QuranViewerActivity.class)
                .putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", QuranHandler.getQuranPageNumber(surah, ayah))
                .putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", surah)
                .putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", ayah);
        QuranViewerActivity viewer = AppHost.launch(QuranViewerActivity.class, intent);
        // Idling runs the work the launch posted to the main looper, so pages and the selection
        // are drawn before a test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    static TouchImageView image(int page) {
        // The view is looked up by page number in the activity's static sViews map, so the pager
        // must already have created that page.
        return (TouchImageView) QuranViewerActivity.sViews.get(page).findViewById(R.id.quran_image);
    }

    /** The page pixel just right of an ayah's marker, inside the ayah's text. */
    static int pixelBeside(int page, int surah, int ayah) {
        QuranAyah marker = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>(surah, ayah));
        Bitmap bitmap = ((BitmapDrawable) image(page).getDrawable()).getBitmap();
        // Marker coordinates are in bitmap pixels, so the bitmap is sampled directly; a marker
        // with right 50, top 100 and bottom 140 is sampled at (54, 120).
        return bitmap.getPixel((int) marker.mRight + 4, (int) (marker.mTop + marker.mBottom) / 2);
    }

    /** Taps (or long-taps) the page just right of an ayah's marker. */
    static void tap(int page, int surah, int ayah, boolean longTap) {
        QuranAyah marker = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>(surah, ayah));
        float[] point = { marker.mRight + 4, (marker.mTop + marker.mBottom) / 2 };
        TouchImageView view = image(page);
        // Touch events use view coordinates while the marker is in bitmap pixels, so the point is
        // mapped through the image matrix, which holds the page's current scale and offset.
        view.getImageMatrix().mapPoints(point);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // For a long tap the looper advances 800 ms between down and up, longer than the
        // platform's default long-press timeout, so the long-press callback fires before the up
        // event.
        if (longTap)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Idling after the up event lets the posted click handling and the redraw finish before
        // the caller checks pixels.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActionMode actionMode() throws Exception {
        Field field = QuranViewerActivity.class.getDeclaredField("mMode");
        field.setAccessible(true);
        // The field is static, so it is read with a null target.
        return (ActionMode) field.get(null);
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    @Test
    public void theViewerShowsThePageWithTheSelectionAndMovesItWhenSwiped() throws Exception {
        QuranViewerActivity viewer = openAt(17, 1);
        assertEquals("Al-Kahf", viewer.getActionBar().getTitle());
        // Opening at 17:1 draws that ayah selected and leaves 17:3 in the plain page colour.
        assertTrue(pixelBeside(292, 17, 1) != PAGE_COLOR);
        assertEquals(PAGE_COLOR, pixelBeside(292, 17, 3));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // Moving to the previous pager item shows page 293, so items run in the opposite order to
        // page numbers.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The auto bookmark follows what is shown: a file named after surah 17 and the first ayah
        // of page 293 is written, and the one for 17:1 is removed.
        int ayah = QuranHandler.getFirstAyahDetailsInPage(293).mAyahNumberInSurah;
        assertTrue(new File(Constants.APP_DIR + "17-" + ayah + ".auto_bookmark").exists());
        assertFalse(new File(Constants.APP_DIR + "17-1.auto_bookmark").exists());
    }

    @Test
    public void aTapSelectsAnAyahAndALongTapOpensItsActions() throws Exception {
        QuranViewerActivity viewer = openAt(17, 1);
        // A short tap on 17:3 moves the selection there and writes that ayah's auto bookmark.
        tap(292, 17, 3, false);
        assertTrue(pixelBeside(292, 17, 3) != PAGE_COLOR);
        assertEquals(PAGE_COLOR, pixelBeside(292, 17, 1));
        assertTrue(new File(Constants.APP_DIR + "17-3.auto_bookmark").exists());

        // A long tap on 17:4 opens the action mode for that ayah.
        tap(292, 17, 4, true);
        ActionMode mode = actionMode();
        assertNotNull(mode);
        // share sends the ayah's text
        mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // Share goes through a chooser; the SEND intent inside it carries text with the ayah
        // number in parentheses.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("(4)"));
    }

    static android.view.View tafsirPopup() throws Exception {
        // The popup is read from the latest popup window and held in a final local so that the
        // anonymous Callable can use it.
        final android.view.View popup = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
        // AppHost.pumpUntil is given a condition that holds once the progress view stops being
        // visible, so the tafsir text has loaded when the popup is returned.
        AppHost.pumpUntil(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return popup.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return popup;
    }

    @Test
    public void theAyahActionsCopyBookmarkShowTheTafsirAndShareToFacebook() throws Exception {
        QuranViewerActivity viewer = openAt(17, 1);
        tap(292, 17, 2, true);
        // Copy puts text that contains the ayah number, (2), on the clipboard.
        actionMode().getMenu().performIdentifierAction(R.id.menu_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("(2)"));

        // bookmark on, drawn on the page, then off again
        int selected = pixelBeside(292, 17, 2);
        // The ayah options item opens the action mode again for the selected ayah before each
        // action.
        shadowOf(viewer).clickMenuItem(R.id.menu_ayah_options);
        actionMode().getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
        // Bookmarks are files named surah-ayah.bookmark in BOOKMARK_DIR; the same action used a
        // second time deletes the file.
        assertTrue(new File(Constants.BOOKMARK_DIR + "17-2.bookmark").exists());
        assertTrue(pixelBeside(292, 17, 2) != selected);
        assertEquals(viewer.getString(R.string.ayah_bookmarked), ShadowToast.getTextOfLatestToast());
        shadowOf(viewer).clickMenuItem(R.id.menu_ayah_options);
        actionMode().getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
        assertFalse(new File(Constants.BOOKMARK_DIR + "17-2.bookmark").exists());
        assertEquals(selected, pixelBeside(292, 17, 2));

        // the tafsir popup shows the ayah and its tafsir, and steps to the next and previous ayah
        shadowOf(viewer).clickMenuItem(R.id.menu_ayah_options);
        actionMode().getMenu().performIdentifierAction(R.id.menu_tafsir, 0);
        android.widget.TextView text = (android.widget.TextView) tafsirPopup().findViewById(R.id.tafsir_text);
        assertTrue(text.getText().toString().startsWith("(2) "));
        // tafsirPopup is called again after each click because stepping reloads the text and the
        // helper waits for the progress view to hide.
        tafsirPopup().findViewById(R.id.tafsir_next).performClick();
        assertTrue(((android.widget.TextView) tafsirPopup().findViewById(R.id.tafsir_text)).getText().toString().startsWith("(3) "));
        tafsirPopup().findViewById(R.id.tafsir_prev).performClick();
        assertTrue(((android.widget.TextView) tafsirPopup().findViewById(R.id.tafsir_text)).getText().toString().startsWith("(2) "));
        text = (android.widget.TextView) tafsirPopup().findViewById(R.id.tafsir_text);
        // The size is read before zooming, so one zoom in and one zoom out must return it to this
        // value within 0.01.
        float size = text.getTextSize();
        tafsirPopup().findViewById(R.id.tafsir_zoomin).performClick();
        assertTrue(text.getTextSize() > size);
        tafsirPopup().findViewById(R.id.tafsir_zoomout).performClick();
        assertEquals(size, text.getTextSize(), 0.01);
        tafsirPopup().findViewById(R.id.tafsir_close).performClick();

        // the Facebook share runs through the sign-in stand-in to its toast
        shadowOf(viewer).clickMenuItem(R.id.menu_ayah_options);
        // The menu_facebook_share action asks for confirmation; the positive button starts a
        // request whose callback is posted to the main looper, so the looper is idled before the
        // toast is read.
        actionMode().getMenu().performIdentifierAction(R.id.menu_facebook_share, 0);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.ayah_shared_facebook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theViewerOptionsNightModeZoomModeAndTheScreensTheyOpen() throws Exception {
        QuranViewerActivity viewer = openAt(17, 1);
        // The pixel beside 17:3 in day mode is kept, so the test can check that turning night mode
        // off draws the page as before.
        int day = pixelBeside(292, 17, 3);
        // Night mode is a colour filter on the page view: the first click sets it and the second
        // clears it.
        shadowOf(viewer).clickMenuItem(R.id.menu_night_mode);
        assertNotNull(image(292).getColorFilter());
        shadowOf(viewer).clickMenuItem(R.id.menu_night_mode);
        assertNull(image(292).getColorFilter());
        assertEquals(day, pixelBeside(292, 17, 3));

        shadowOf(viewer).clickMenuItem(R.id.menu_tafsir);
        Intent tafsir = shadowOf(viewer).getNextStartedActivity();
        assertEquals(QuranTafsirViewerActivity.class.getName(), tafsir.getComponent().getClassName());
        // The tafsir viewer is given the page being shown, 292.
        assertEquals(292, tafsir.getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE", -1));
        shadowOf(viewer).clickMenuItem(R.id.menu_tafsir_manager);
        assertEquals(QuranTafsirManagerActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        shadowOf(viewer).clickMenuItem(R.id.menu_audio_manager);
        assertEquals(QuranAudioManagerActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        // zoom mode restarts the viewer at the selected ayah
        shadowOf(viewer).clickMenuItem(R.id.menu_zoom_mode);
        // Zoom mode finishes this viewer and starts a new one at the selected ayah, 17:1, after
        // storing the zoom setting.
        assertTrue(viewer.isFinishing());
        Intent restart = shadowOf(viewer).getNextStartedActivity();
        assertEquals(17, restart.getIntExtra("com.ralmeto.holy.quran.EXTRA_SURAH", -1));
        assertEquals(1, restart.getIntExtra("com.ralmeto.holy.quran.EXTRA_AYAH", -1));
        assertTrue(com.ralmeto.holy.quran.utils.Utils.getZoomModeEnabled(viewer));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void fullscreenInLandscapeHidesTheActionBarAndAyahOptionsNeedASelection() throws Exception {
        AppHost.startToHome();
        // Only a page extra is passed, so no ayah is selected and ayah options can only show a
        // toast.
        QuranViewerActivity viewer = AppHost.launch(QuranViewerActivity.class, new Intent(AppHost.app(), QuranViewerActivity.class)
                .putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", 292));
        shadowOf(viewer).clickMenuItem(R.id.menu_ayah_options);
        assertEquals(viewer.getString(R.string.no_ayah_selected), ShadowToast.getTextOfLatestToast());
        // In landscape the fullscreen item is visible, and clicking it hides the action bar.
        assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_fullscreen).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.menu_fullscreen);
        assertFalse(viewer.getActionBar().isShowing());

        // the page is fitted again once the view has grown into the bar's space, and when it shrinks back
        assertEquals(320, fittedPageHeight(), 1);
        // Back shows the bar again, and the page view shrinks from 320 to 280 pixels, 40 fewer.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(280, fittedPageHeight(), 1);
        assertTrue(viewer.getActionBar().isShowing());
    }

    /** The drawn height of page 292 once the bar's animation is over; it must match its view's height. */
    private static float fittedPageHeight() {
        // A second of idling lets the bar's animation end and the view take its new size before it
        // is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TouchImageView page = image(292);
        // The drawable's top and bottom, mapped through the image matrix, give its drawn height;
        // this must equal the view's height within one pixel, which shows that the page was fitted
        // again to the view's new size.
        float[] corners = { 0, 0, 0, page.getDrawable().getIntrinsicHeight() };
        page.getImageMatrix().mapPoints(corners);
        assertEquals(page.getHeight(), corners[3] - corners[1], 1);
        return page.getHeight();
    }
}
