/*
 * Robolectric tests open the settings screen from the home screen's menu and check what each row
 * stores or starts, and when the home screen shows the rate prompt. setUp prepares the app through
 * AppHost and clears RateHandler's static instance, so no test sees a RateHandler left by an
 * earlier one. tearDown closes what AppHost opened. The static helpers build, toggle or click
 * settings rows by list position, so every check here depends on the row order of the settings
 * list.
 */
package com.ralmeto.holy.quran.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmeto.holy.quran.AppHost;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.RateHandler;
import com.ralmeto.holy.quran.utils.Reminder;
import com.ralmeto.holy.quran.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(true);
        // The field is found by its exact name, so renaming it makes getDeclaredField throw and
        // every test in this class fails in setUp.
        Field rate = RateHandler.class.getDeclaredField("mInstance");
        rate.setAccessible(true);
        rate.set(null, null); // as in a new process
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    /**
     * Clicks the settings menu item on the given home activity and returns the activity that click
     * started, as AppHost.followStartedActivity resolves it.
     */
    static Activity openSettings(Activity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        return AppHost.followStartedActivity();
    }

    /**
     * Asks the adapter for a fresh row with no convertView instead of reading a child of the
     * ListView, so it works whether or not the list has been laid out; the returned view is not
     * one of the list's children.
     */
    static View row(Activity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The switch is flipped on a row that is not on screen, so the stored values checked after
     * each call show that the adapter's own listener on that CheckBox saves the change.
     */
    static void toggle(Activity settings, int position) {
        ((CheckBox) row(settings, position).findViewById(R.id.setting_item_switch)).toggle();
    }

    /**
     * performItemClick passes the row, its position and its adapter id, so the list's item click
     * listener runs just as it would for a tap.
     */
    static void click(Activity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        list.performItemClick(row(settings, position), position, list.getAdapter().getItemId(position));
    }

    /**
     * Reads a surah name from a row built by the home list's adapter, so it shows the text as the
     * current language and font settings render it.
     */
    static String surahName(Activity home, int position) {
        ListView surahs = (ListView) home.findViewById(R.id.surah_list);
        return ((TextView) surahs.getAdapter().getView(position, null, surahs).findViewById(R.id.surah_name)).getText().toString();
    }

    @Test
    public void theLanguageSwitchStoresTheLanguageAndHomeRestartsInIt() throws Exception {
        Activity home = AppHost.startToHome();
        assertEquals("Al-Fatihah", surahName(home, 0));
        Activity settings = openSettings(home);
        toggle(settings, 0); // off: Arabic
        // A single toggle stores three values: the language code, the switch state, and a changed
        // flag that the home screen reads on its next resume.
        assertEquals("ar", Utils.getLanguage(settings));
        assertFalse(Utils.getLanguageEnabled(settings));
        assertTrue(Utils.getLanguageChanged(settings));

        // back on the home screen, it restarts itself once, in Arabic
        ActivityController<?> controller = AppHost.controllerOf(home);
        // A pause and resume play the return from settings; the home activity sees the changed
        // flag, finishes, and starts a fresh copy of itself.
        controller.pause().resume();
        assertTrue(home.isFinishing());
        Activity restarted = AppHost.followStartedActivity();
        assertEquals("\u0627\u0644\u0641\u0627\u062a\u062d\u0629", surahName(restarted, 0));
        // The restarted home clears the changed flag, so later resumes do not restart it again.
        assertFalse(Utils.getLanguageChanged(restarted));
        assertEquals("\u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0631\u064a\u0645", restarted.getTitle());

        // the Arabic font shows each surah's glyph
        toggle(openSettings(restarted), 1);
        // Row 1 is the Arabic font switch, toggled on a settings screen opened from the restarted
        // home.
        assertTrue(Utils.getArabicFontEnabled(restarted));
        // Concatenating with an empty string turns the display name field, whatever its type, into
        // a String, so assertEquals compares text with text.
        assertEquals("" + QuranHandler.mQuranSurahList.get(0).mQuranSurahDisplayName, surahName(restarted, 0));
        // This toggles row 0 on the first settings activity, which is still open, and the stored
        // language goes back to English.
        toggle(settings, 0); // on: English again
        assertEquals("en", Utils.getLanguage(settings));
    }

    @Test
    public void theOtherSwitchesAndRowsStoreTheirSettingsAndOpenTheirScreens() throws Exception {
        Activity settings = openSettings(AppHost.startToHome());
        // Each toggle flips one switch once, so these checks show the Kahf reminder starts enabled
        // while the daily reminder and night mode start disabled.
        toggle(settings, 2);
        assertFalse(Reminder.getKahfReadEnabled(settings));
        toggle(settings, 3);
        assertTrue(Reminder.getDailyReadEnabled(settings));
        toggle(settings, 4);
        assertTrue(Utils.getNightModeEnabled(settings));

        // HD pages: the markers are scaled to the HD page
        float left = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>(17, 1)).mLeft;
        // Row 5 opens a list dialog; item 1 selects the HD page type, and the markers of surah 17,
        // ayah 1 are rescaled when it is chosen.
        click(settings, 5);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(1, Utils.getSelectedPagesType(settings));
        float hdLeft = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>(17, 1)).mLeft;
        // The expected HD left edge is 2*(left+HALF_WIDTH_TYPE[0])-HALF_WIDTH_TYPE[1]; with left
        // 100 and values 10 and 20 it is 2*110-20 = 200, allowing 0.1 of error.
        assertEquals(2 * (left + Constants.HALF_WIDTH_TYPE[0]) - Constants.HALF_WIDTH_TYPE[1], hdLeft, 0.1);

        // getNextStartedActivity removes each intent as it is read, so every check sees only the
        // intent from its own click.
        click(settings, 6);
        assertEquals(QuranAudioManagerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, 7);
        assertEquals(QuranTafsirManagerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, 8);
        // Rows 8 and 9 wrap their intents in a chooser, so the SEND and SENDTO intents are read
        // from its EXTRA_INTENT.
        Intent tell = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        assertEquals(settings.getString(R.string.tell_friend_message), tell.getStringExtra(Intent.EXTRA_TEXT));
        click(settings, 9);
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        click(settings, 10);
        // Row 10 shows an about dialog, titled with the app name, with a fixed version message.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.app_name), shadowOf(about).getTitle());
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }

    @Test
    public void theRatePromptShowsOnceHomeWasResumed25TimesAndItsButtonsCount() throws Exception {
        // The launch is one resume and the loop adds 24 more, 25 in all, and no prompt may be
        // showing yet.
        Activity first = AppHost.startToHome();
        ActivityController<?> controller = AppHost.controllerOf(first);
        for (int i = 1; i < 25; i++)
            controller.pause().resume();
        // The check passes when there is no AlertDialog at all or when the latest one is hidden.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // the 26th resume is a new home screen's, after the first one has closed
        controller.pause().stop().destroy();
        // Launching a new home activity after the first is destroyed gives the 26th resume, and
        // the prompt must appear on this new activity.
        Activity home = AppHost.launch(QuranHomeActivity.class, new Intent(AppHost.app(), QuranHomeActivity.class));
        controller = AppHost.controllerOf(home);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.rate_application_message), shadowOf(rate).getMessage().toString());
        // A dialog's context can be a themed wrapper, so the loop unwraps ContextWrapper base
        // contexts until it reaches an Activity, which must be the new home rather than the
        // destroyed one.
        android.content.Context shownOn = rate.getContext();
        while (!(shownOn instanceof Activity))
            shownOn = ((android.content.ContextWrapper) shownOn).getBaseContext();
        assertEquals(home, shownOn);

        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // not now: counting starts again
        // Idling runs whatever the button click posted to the main looper before the next resume
        // is counted.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the neutral button, the resume above plus these 25 cycles, 26 in all, bring the
        // prompt back.
        for (int i = 1; i <= 25; i++)
            controller.pause().resume();
        rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // go to rate
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a market intent for the app's own package id.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.ralmeto.holy.quran", store.getDataString());
        // After the positive button, 30 more resumes show no prompt.
        for (int i = 1; i <= 30; i++)
            controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(rate);
    }
}
