/*
 * Tests recitation playback in the main viewer with ayah-by-ayah reader "0" and continuous page
 * reader "1". setUp puts pages 291 to 294 in place and fetches the viewer's static
 * AudioPlaybackHandler by reflection, resetting its reader so no reader is selected. playing()
 * reports which file the shadow MediaPlayer holds, and complete() advances the main looper so
 * playback moves on. Missing audio is downloaded from the local content server, using
 * DownloadsTest's waiting helpers.
 */
package com.ralmeto.holy.quran.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmeto.holy.quran.AppHost;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.media.AudioPlaybackHandler;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecitationTest {
    /**
     * The viewer's static handler, kept so the tests can read mIsPlaying and mIsPaused directly.
     */
    private AudioPlaybackHandler mAudio;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
        AppHost.startContentServer();
        for (int page = 291; page <= 294; page++)
            AppHost.putPage(page);
        Field field = QuranViewerActivity.class.getDeclaredField("sAudioHandler");
        field.setAccessible(true);
        mAudio = (AudioPlaybackHandler) field.get(null);
        mAudio.mCurrentQuranReader = "-1"; // as in a new process, no reader is chosen yet
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    /** The file the player is playing. */
    DataSource playing() throws Exception {
        // mMediaPlayer is private, so it is read by reflection; its shadow reports the data source
        // last set on it.
        Field field = AudioPlaybackHandler.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(mAudio)).getDataSource();
    }

    static DataSource file(String folder, String name) {
        // Audio sits at AUDIO_DIR/<reader>/<name>.audio. Ayah files use a six-digit surah and ayah
        // name, such as 018002, and page files use the page number, such as 293.
        return DataSource.toDataSource(Constants.AUDIO_DIR + folder + "/" + name + ".audio");
    }

    static void complete() {
        // The tests rely on 350 ms of simulated time being enough for the current track to finish
        // so that the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    static void downloadOffered(int choice) throws Exception {
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks a download choice by its list position, then waits for the dialog showing after
        // the click to close.
        shadowOf(types).clickOnItem(choice);
        DownloadsTest.waitFor(DownloadsTest.dismissed(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anAyahReaderPlaysWithTheBasmalaStepsPausesAndRepeats() throws Exception {
        QuranViewerActivity viewer = ViewerTest.openAt(17, 1);
        shadowOf(viewer).clickMenuItem(R.id.menu_audio);
        // With no reader chosen, the audio menu only shows a toast.
        assertEquals(viewer.getString(R.string.please_choose_reciter), ShadowToast.getTextOfLatestToast());

        viewer.getActionBar().setSelectedNavigationItem(0);
        assertEquals("0", Utils.getSelectedReader(viewer));
        shadowOf(viewer).clickMenuItem(R.id.menu_audio);
        // The ayah reader offers 5 download choices, while the continuous reader below offers 4.
        assertEquals(5, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
        downloadOffered(2); // the surah
        assertTrue(Utils.checkSurahDownloaded(18, 110, "0"));

        shadowOf(viewer).clickMenuItem(R.id.menu_audio);
        assertTrue(mAudio.mIsPlaying);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, viewer.findViewById(R.id.audio_controls_content).getLayoutParams().height);
        // The view's surah 17, ayah 1 maps to file 018001, and 001001 is played ahead of it.
        // Reaching 018002 writes 17-2.auto_bookmark, which uses the view's numbering.
        assertEquals(file("0", "001001"), playing());
        complete();
        assertEquals(file("0", "018001"), playing());
        complete();
        assertEquals(file("0", "018002"), playing());
        assertTrue(new File(Constants.APP_DIR + "17-2.auto_bookmark").exists());

        viewer.findViewById(R.id.next_ayah_button).performClick();
        assertEquals(file("0", "018003"), playing());
        viewer.findViewById(R.id.prev_ayah_button).performClick();
        assertEquals(file("0", "018002"), playing());
        viewer.findViewById(R.id.pause_ayah_button).performClick();
        assertTrue(mAudio.mIsPaused);
        viewer.findViewById(R.id.pause_ayah_button).performClick();
        assertFalse(mAudio.mIsPaused);

        // repeat twice: the ayah plays again before the next one
        View repeat = viewer.findViewById(R.id.ayah_repeat_button);
        repeat.performClick();
        TextView badge = (TextView) ((ViewGroup) repeat.getParent()).getChildAt(1);
        assertEquals("2", badge.getText().toString());
        complete();
        assertEquals(file("0", "018002"), playing());
        complete();
        assertEquals(file("0", "018003"), playing());
        // Four more clicks show the infinity sign, and two completions leave 018003 playing. One
        // further click hides the badge.
        for (int i = 0; i < 4; i++)
            repeat.performClick();
        assertEquals("\u221E", badge.getText().toString());
        complete();
        complete();
        assertEquals(file("0", "018003"), playing());
        repeat.performClick();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aContinuousReaderPlaysPagesAndMissingAudioOffersTheDownload() throws Exception {
        QuranViewerActivity viewer = ViewerTest.openAt(17, 1);
        viewer.getActionBar().setSelectedNavigationItem(1);
        shadowOf(viewer).clickMenuItem(R.id.menu_audio);
        assertEquals(4, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
        downloadOffered(0); // the page
        // The downloaded page is 293, one higher than the opened view index 292.
        assertTrue(Utils.checkContinousPageDownloaded(293, "1"));

        shadowOf(viewer).clickMenuItem(R.id.menu_audio);
        assertEquals(file("1", "293"), playing());
        // the next page's audio is not on disk: playback stops and the download is offered
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        complete();
        assertFalse(mAudio.mIsPlaying);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog, not the one present before the completion, must be showing after playback
        // stops.
        assertTrue(offer != before && offer.isShowing());
    }
}
