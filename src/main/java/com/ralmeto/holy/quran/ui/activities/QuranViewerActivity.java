/*
 * Shows the 604 page images in a ViewPager whose positions run in reverse (position = 604 - page -
 * 1), lets the user select ayahs by touch, and plays recitation either ayah by ayah or page by
 * page. Each QuranPageFragment registers its root view in the static sViews map keyed by page
 * number. loadQuranPage redraws a page bitmap with bookmark and selection highlights whenever the
 * selection, bookmarks, night mode or playback position change. Selection, repeat counters and the
 * audio handler live in static fields so they outlive activity recreation, and onDestroy uses
 * mBackKeyPressed to tell a real exit, which releases audio, from a recreation, which only pauses
 * it. Missing page images are fetched by a service whose completion broadcast is handled while the
 * activity is resumed, and missing audio opens a download dialog that starts DownloadInBackground.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranAyahDetails;
import com.ralmeto.holy.quran.handler.QuranBookmark;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.handler.QuranReader;
import com.ralmeto.holy.quran.handler.QuranSurah;
import com.ralmeto.holy.quran.handler.media.AudioPlaybackHandler;
import com.ralmeto.holy.quran.imageloader.ImageFetcherTaskHandler;
import com.ralmeto.holy.quran.ui.controls.TouchImageView;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.Log;
import com.ralmeto.holy.quran.utils.QuranDatabaseHandler;
import com.ralmeto.holy.quran.utils.Reminder;
import com.ralmeto.holy.quran.utils.TafsirDatabaseAyah;
import com.ralmeto.holy.quran.utils.TafsirDatabaseHandler;
import com.ralmeto.holy.quran.utils.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * QuranViewerActivity
 * <p>
 * Main Quran viewer activity and controller. This is where the user will flip through the pages of the Quran.
 * </p>
 */
public class QuranViewerActivity extends BaseActivity implements
        ActionBar.OnNavigationListener,
        View.OnClickListener {

    /**
     * Root views of the page fragments that are currently built, keyed by zero-based page number
     * rather than pager position. onCreateView fills it, and destroyItem, onDestroy and
     * toggleZoomMode empty it, so a lookup returns null for any page that is not currently built.
     */
    static SparseArray<View> sViews = new SparseArray<View>();
    /**
     * Highlight colors for bookmarked and selected ayahs. onCreate and toggleNightMode reassign
     * both of them from the night-mode setting.
     */
    static private int sBookmarkColor = 0x33FAF864;
    /**
     * Shared playback handler. Because it is static, its playing and paused flags survive activity
     * recreation, and onResume and onDestroy rely on that.
     */
    static private AudioPlaybackHandler sAudioHandler = new AudioPlaybackHandler();
    static private int sSelectionColor = 0x3387BAE9;
    /**
     * Pending selection taken from intent extras or a removed bookmark, with -1 meaning unset.
     * loadQuranPage turns it into a selection or clears it once the matching page is drawn, and
     * then resets both values to -1.
     */
    static private int sSelectedSurah = -1;
    static private int sSelectedAyah = -1;
    /**
     * Repeat setting driven by the repeat button: 1 plays each ayah once, 2 to 5 play it that many
     * times, and -1 repeats it without end.
     */
    static private int sTotalRepeatCount = 1;
    /**
     * Plays still left for the current ayah. startAyahAudioPlayback moves to another ayah only
     * when this is 1; otherwise it replays the ayah and counts this down.
     */
    static private int sRepeatCount = 1;
    /**
     * Action mode for the selected ayah. It is static so the static tap listeners in initialize
     * can finish it.
     */
    static private ActionMode mMode;
    /**
     * Currently selected ayah, or null. Playback, the menus, the action mode and page drawing all
     * read it, and loadQuranPage and selectAyah replace it.
     */
    static private QuranAyahDetails sSelectedAyahDetails;
    /**
     * Set by onDestroy when the activity is being recreated rather than left. The first
     * onPageSelected of the new instance then keeps the existing selection instead of replacing
     * it.
     */
    static private boolean sAutoSelectionOrientationChanged = false;
    /**
     * Text zoom of the tafsir popup, in steps of 2sp. It is static so each new popup starts at the
     * same size, and the zoom buttons keep it between -2 and 4.
     */
    private static int sCurrentZoomLevel = 0;
    /**
     * Message code that the FADE_OUT handler uses to hide the audio controls DEFAULT_TIMEOUT
     * milliseconds after they were last shown.
     */
    private final static int FADE_OUT = 1;
    private static final int DEFAULT_TIMEOUT = 3000; // 3 seconds
    public final static int MIN_ZOOM_LEVEL = -1;
    private BadgeView mRepeatBadge;
    private ViewPager mPager;
    private QuranAdapter mAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * Set only on a real exit: a back press with nothing left to undo, the home button, or the
     * zoom toggle. onDestroy then releases audio instead of treating the destroy as a recreation.
     */
    private boolean mBackKeyPressed = false;
    /**
     * True while the action bar is hidden. The first back press clears it.
     */
    private boolean mFullscreen;
    /**
     * Audio menu item, which stays null until onCreateOptionsMenu runs. Every icon update
     * therefore checks it for null first.
     */
    private MenuItem mAudioItem;
    /**
     * Set by toggleZoomMode after it has already recycled the bitmaps and cleared sViews, so
     * onDestroy does not walk the views a second time.
     */
    private boolean mViewCleared = false;
    /**
     * AudioManager Audio focus change listener, triggered when the user receives phone call or switch to another
     * application that takes Audio focus
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        /**
         * Called on audio focus change
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // On regaining focus, playback resumes only if it was active and not paused by the
            // user. The call then goes through toggleQuranAudioState with keepPlaying true, which,
            // on its non-closing branch, returns before showing the controls or scheduling
            // FADE_OUT.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (sAudioHandler.mIsPlaying) {
                    if (!sAudioHandler.mIsPaused)
                        sAudioHandler.play();
                    toggleQuranAudioState(false, true);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Permanent and transient loss are treated alike: both pause through
                // orientationPause, and a later AUDIOFOCUS_GAIN goes through the branch above.
                sAudioHandler.orientationPause();
            }
        }
    };
    /**
     * MediaPlayer completion listener, called when the current played ayah ends, to automatically start playing the
     * next ayah and so on.
     */
    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Each finished ayah or page chains the next one with PlayType.NEXT.
            // startAyahAudioPlayback decides from the repeat counter whether that replays the same
            // ayah or moves on.
            startQuranAudioPlayback(PlayType.NEXT);
        }
    };
    /**
     * Running download task, kept here so onDestroy can stop it.
     */
    private DownloadInBackground mDownloadInBackground;
    /**
     * Bound to the thread that creates the activity, so FADE_OUT can touch views. Every sender
     * removes any pending FADE_OUT before posting a new one, which leaves at most one hide timer
     * queued.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    sAudioHandler.hide(QuranViewerActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quran_viewer);

        // no screen time out
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Setup past the layout is skipped when the activity is already finishing.
        if (isFinishing())
            return;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Builds one entry per reader plus a trailing choose-reciter entry. Arabic names are used
        // only when the app language is ar; every other language gets the English name.
        String[] items = new String[QuranHandler.mQuranReadersList.size() + 1];
        for (int i = 0; i < QuranHandler.mQuranReadersList.size(); i++) {
            if (Utils.getLanguage(this).equals("ar"))
                items[i] = QuranHandler.mQuranReadersList.get(i).mName;
            else
                items[i] = QuranHandler.mQuranReadersList.get(i).mNameEnglish;
        }
        items[QuranHandler.mQuranReadersList.size()] = getString(R.string.choose_reciter);

        ArrayAdapter<CharSequence> list = new ArrayAdapter<CharSequence>(
                this, R.layout.spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, null);
                }
                ((TextView) view).setText(getItem(position));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                // Reports one item fewer than the array holds, so the trailing choose-reciter
                // entry is never offered in the dropdown. With 5 readers the array has 6 entries
                // and the dropdown lists 5.
                int count = super.getCount();
                return count > 0 ? count - 1 : count;
            }
        };
        // The saved reader setting is an index into mFolderToQuranReadersList, and values not
        // below items.length fall back to 0. indexOf then maps that reader to its dropdown
        // position; when the reader is not listed, the trailing entry's index is used.
        int readerPosition = Integer.parseInt(
                Utils.getSelectedReader(QuranViewerActivity.this));
        if (readerPosition >= items.length)
            readerPosition = 0;
        QuranReader reader = QuranHandler.mFolderToQuranReadersList.get(readerPosition);
        int selected = QuranHandler.mQuranReadersList.indexOf(reader);
        if (selected == -1)
            selected = items.length - 1;
        // The list adapter and the callback must be in place before the selected item is set.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setListNavigationCallbacks(list, this);
        getActionBar().setSelectedNavigationItem(selected);

        mAdapter = new QuranAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Extras carry a zero-based page and, optionally, a surah and ayah to preselect.
        // loadQuranPage consumes the surah and ayah when that page is drawn.
        int page = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE", -1);
        sSelectedSurah = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_SURAH", -1);
        sSelectedAyah = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_AYAH", -1);

        // Pages run backwards through the pager: page p sits at position 604 - p - 1, so page 0 is
        // position 603 and page 603 is position 0. With no page extra, position 604 is requested,
        // which ViewPager clamps to its last position, 603, which is page 0.
        if (page == -1)
            mPager.setCurrentItem(604);
        else
            mPager.setCurrentItem(604 - page - 1);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Converts the pager position back to a page number; for example, position 593
                // becomes page 10.
                position = 604 - position - 1;
                // A swipe while idle selects the first ayah of the new page and records it as the
                // auto bookmark. During playback the playback code moves the pager itself. After a
                // recreation the flag is consumed once, so the restored selection stays.
                if (!sAudioHandler.mIsPlaying && !sAutoSelectionOrientationChanged) {
                    sSelectedAyahDetails = QuranHandler.getFirstAyahDetailsInPage(position);
                    deleteAndCreateAutoBookmark(sSelectedAyahDetails.mSurahNumber,
                            sSelectedAyahDetails.mAyahNumberInSurah);
                } else
                    sAutoSelectionOrientationChanged = false;
            }
        });

        findViewById(R.id.pause_ayah_button)
                .setOnClickListener(this);
        findViewById(R.id.prev_ayah_button)
                .setOnClickListener(this);
        findViewById(R.id.next_ayah_button)
                .setOnClickListener(this);
        findViewById(R.id.ayah_repeat_button)
                .setOnClickListener(this);
        // Restores the badge for a repeat setting that survived recreation.
        initRepeatBadge(findViewById(R.id.ayah_repeat_button));

        Reminder.setLastDailyReadTime(this, new Date().getTime());

        // Matches the highlight colors to the stored night-mode setting; toggleNightMode repeats
        // the same choice when the setting flips.
        if (Utils.getNightModeEnabled(this)) {
            sSelectionColor = 0x33EE6CFF;
            sBookmarkColor = 0x3305079B;
        } else {
            sSelectionColor = 0x3387BAE9;
            sBookmarkColor = 0x33FAF864;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so image downloads that finish while the
        // activity is paused do not trigger a redraw.
        IntentFilter filter = new IntentFilter("com.ralmeto.holy.quran.ACTION_BROADCAST_TASK_FINISHED");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int page = intent.getIntExtra("com.ralmeto.holy.quran.imageloader.EXTRA_PAGE_NUMBER", -1);
                // Redraws only the current page and its two neighbours. With the pager at position
                // 600 (page 3), fetched pages 2, 3 and 4 match, because they sit at positions 601,
                // 600 and 599.
                if (mPager.getCurrentItem() == 604 - page - 1
                        || mPager.getCurrentItem() + 1 == 604 - page - 1
                        || mPager.getCurrentItem() - 1 == 604 - page - 1) {
                    // The page's fragment may already be destroyed, in which case no view exists
                    // and the redraw is skipped.
                    View view = sViews.get(page);
                    if (view != null) {
                        TouchImageView quranImage = (TouchImageView)
                                view.findViewById(R.id.quran_image);
                        loadQuranPage(QuranViewerActivity.this, quranImage, page);
                    }
                }
                Log.i("test", "fetched page number: " + page);
            }
        };
        registerReceiver(mReceiver, filter);

        // Resumes playback after a recreation or a return to the activity, unless the user had
        // paused it.
        if (sAudioHandler.mIsPlaying) {
            if (!sAudioHandler.mIsPaused)
                sAudioHandler.play();
            toggleQuranAudioState(false, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycles the page bitmaps unless toggleZoomMode already did so. sViews is static, so
        // views left in it would outlive this activity.
        if (!mViewCleared) {
            for (int i = 0; i < sViews.size(); i++) {
                final View view = sViews.valueAt(i);
                final TouchImageView image = (TouchImageView) view.findViewById(R.id.quran_image);
                final BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
                drawable.getBitmap().recycle();
            }
            sViews.clear();
        }

        // A back or home exit releases playback and the selection. Any other destroy, such as a
        // rotation, only pauses audio and sets the flag that keeps the selection at the next
        // onPageSelected.
        if (mBackKeyPressed) {
            release();
            sSelectedAyahDetails = null;
            sAutoSelectionOrientationChanged = false;
        } else {
            sAudioHandler.orientationPause();
            sAutoSelectionOrientationChanged = true;
        }

        // Drops any pending FADE_OUT so it does not run against this destroyed activity.
        mHandler.removeMessages(FADE_OUT);
        if (mDownloadInBackground != null)
            mDownloadInBackground.stopDownload();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(mAudioFocusChangeListener);
        Log.e("test", "destoryed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook session complete the login flow that openForPublish starts in
        // shareAyahToFacebook.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Releases the audio handler and clears both the selection and the pending surah/ayah pair.
     */
    private void release() {
        sAudioHandler.release();
        sSelectedAyahDetails = null;
        sSelectedAyah = -1;
        sSelectedSurah = -1;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // A position from the trailing choose-reciter entry is not passed on, because the
        // navigation count excludes that entry. Returning false reports the event as unhandled.
        if (itemPosition < getActionBar().getNavigationItemCount())
            sAudioHandler.selectQuranReader(this, itemPosition);
        return false;
    }

    /**
     * Returns the selected dropdown index, or -1 when the selection is the trailing entry, which
     * lies beyond the reported item count.
     */
    private int getSelectedNavigationIndex() {
        int index = this.getActionBar().getSelectedNavigationIndex();
        if (index >= this.getActionBar().getNavigationItemCount())
            index =
                    -1;
        return index;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press undoes one state: it first leaves fullscreen, then, while audio plays,
        // goes to toggleQuranAudioState. Only after both does a press count as a real exit for
        // onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFullscreen) {
                mFullscreen = false;
                toggleFullscreen();
                return true;
            }

            if (sAudioHandler.mIsPlaying) {
                toggleQuranAudioState(false, false);
                return true;
            }

            mBackKeyPressed = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("test", "changing orientation");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quran_viewer_menu, menu);

        // The fullscreen item is offered only in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            menu.findItem(R.id.menu_fullscreen).setVisible(true);
        else
            menu.findItem(R.id.menu_fullscreen).setVisible(false);

        // Kept for later icon updates; the icon mirrors whether audio is playing.
        mAudioItem = menu.findItem(R.id.menu_audio);
        if (sAudioHandler.mIsPlaying)
            mAudioItem.setIcon(R.drawable.ic_audio_on);
        else
            mAudioItem.setIcon(R.drawable.ic_audio_on_inverse);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_fullscreen:
                mFullscreen = true;
                toggleFullscreen();
                break;
            case R.id.menu_night_mode:
                toggleNightMode();
                break;
            case R.id.menu_zoom_mode:
                toggleZoomMode();
                break;
            case R.id.menu_audio:
                toggleQuranAudioState(false, false);
                break;
            case R.id.menu_tafsir:
                // Tafsir needs a selection; the tafsir screen is opened on the selected ayah's
                // page.
                if (sSelectedAyahDetails != null) {
                    if (sAudioHandler.mIsPlaying)
                        closeQuranAudio(false);
                    Intent intent = new Intent(this, QuranTafsirViewerActivity.class);
                    intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", sSelectedAyahDetails.mPageNumber);
                    startActivity(intent);
                }
                break;
            case R.id.menu_tafsir_manager:
                // Opening the tafsir manager or the audio manager stops playback first.
                if (sAudioHandler.mIsPlaying)
                    closeQuranAudio(false);
                startActivity(new Intent(this, QuranTafsirManagerActivity.class));
                break;
            case R.id.menu_audio_manager:
                if (sAudioHandler.mIsPlaying)
                    closeQuranAudio(false);
                startActivity(new Intent(this, QuranAudioManagerActivity.class));
                break;
            case R.id.menu_ayah_options:
                if (sSelectedAyahDetails != null) {
                    // The action mode is started only with a selection, because onCreateActionMode
                    // reads sSelectedAyahDetails.
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    mMode = startActionMode(new QuranActionMode());
                    vibrator.vibrate(100);
                } else
                    Toast.makeText(this, R.string.no_ayah_selected, Toast.LENGTH_SHORT).show();
                break;
            case android.R.id.home:
                if (sAudioHandler.mIsPlaying)
                    closeQuranAudio(false);
                // The exit is marked as real after finish. onDestroy runs later, so it still sees
                // the flag and releases audio and the selection.
                finish();
                mBackKeyPressed = true;
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ayah_repeat_button:
                handleRepeatClick(view);
                break;
            case R.id.next_ayah_button:
                handleNextClick();
                break;
            case R.id.pause_ayah_button:
                handlePauseClick(view);
                break;
            case R.id.prev_ayah_button:
                handlePrevClick();
                break;
            default:
                break;
        }
    }

    private void handlePauseClick(View view) {
        // The handler switches between play and pause and updates the pressed button's image.
        sAudioHandler.tooglePlayPause((ImageButton) view);
    }

    private void handleNextClick() {
        startQuranAudioPlayback(PlayType.NEXT);
    }

    private void handlePrevClick() {
        startQuranAudioPlayback(PlayType.PREV);
    }

    /**
     * Each press advances the repeat setting through 1, 2, 3, 4, 5, endless, and back to 1. From
     * 5, the increment gives 6, which becomes -1; from -1, it gives 0, which becomes 1.
     */
    private void handleRepeatClick(View view) {
        sTotalRepeatCount++;
        if (sTotalRepeatCount > 5)
            sTotalRepeatCount = -1;
        else if (sTotalRepeatCount == 0)
            sTotalRepeatCount = 1;

        // The badge is normally created in onCreate by initRepeatBadge; this covers the case where
        // none exists yet.
        if (mRepeatBadge == null) {
            mRepeatBadge = new BadgeView(this, view);
            mRepeatBadge.setBackgroundColor(Color.BLACK);
            mRepeatBadge.setTextColor(Color.WHITE);
            mRepeatBadge.setBadgePosition(2);
            mRepeatBadge.setGravity(Gravity.CENTER);
        }

        // Returning to once or switching to endless resets the remaining count to 1. For 2 to 5,
        // sRepeatCount is also incremented and the badge shows the total.
        if (sTotalRepeatCount == 1) {
            sRepeatCount = 1;
            mRepeatBadge.hide();
        } else if (sTotalRepeatCount == -1) {
            sRepeatCount = 1;
            mRepeatBadge.setText("\u221E");
            mRepeatBadge.show();
        } else if (sTotalRepeatCount > 1) {
            sRepeatCount++;
            mRepeatBadge.setText("" + sTotalRepeatCount);
            mRepeatBadge.show();
        }
    }

    /**
     * Creates the repeat badge on the repeat button and shows the current setting: hidden for 1,
     * the endless symbol for -1, the number for 2 to 5.
     */
    private void initRepeatBadge(View anchor) {
        if (mRepeatBadge == null) {
            mRepeatBadge = new BadgeView(this, anchor);
            mRepeatBadge.setBackgroundColor(Color.BLACK);
            mRepeatBadge.setTextColor(Color.WHITE);
            mRepeatBadge.setBadgePosition(2);
            mRepeatBadge.setGravity(Gravity.CENTER);
        }

        if (sTotalRepeatCount == 1) {
            mRepeatBadge.hide();
        } else if (sTotalRepeatCount == -1) {
            mRepeatBadge.setText("\u221E");
            mRepeatBadge.show();
        } else if (sTotalRepeatCount > 1) {
            mRepeatBadge.setText("" + sTotalRepeatCount);
            mRepeatBadge.show();
        }
    }

    /**
     * Opens or closes the audio controls. Without a selection it only shows a hint. The height of
     * the audio controls container picks the branch: WRAP_CONTENT leads to closing, and any other
     * height starts playback if needed and shows the controls.
     */
    private void toggleQuranAudioState(boolean close, boolean keepPlaying) {
        if (sSelectedAyahDetails == null)
            Toast.makeText(this, R.string.select_ayah_title, Toast.LENGTH_SHORT).show();
        else {
            if (findViewById(R.id.audio_controls_content).getLayoutParams().height
                    == ViewGroup.LayoutParams.WRAP_CONTENT)
                closeQuranAudio(close);
            else {
                // Playback starts only when not already playing. If the start fails (no audio
                // file, no focus or no reciter), the method returns before changing the icon or
                // showing the controls.
                if (!close && !sAudioHandler.mIsPlaying)
                    if (!startQuranAudioPlayback(PlayType.NA))
                        return;
                if (mAudioItem != null)
                    mAudioItem.setIcon(R.drawable.ic_audio_on);
                // Callers that pass keepPlaying true, such as focus gain and onResume, stop here
                // so the controls are not shown and no FADE_OUT is scheduled.
                if (keepPlaying)
                    return;
                sAudioHandler.show(this);
                // Shows the controls and reschedules the single FADE_OUT timer so they hide 3
                // seconds after the last show.
                Message msg = mHandler.obtainMessage(FADE_OUT);
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendMessageDelayed(msg, DEFAULT_TIMEOUT);
            }
        }
    }

    /**
     * Every audio exit goes through here: it hides the controls, stops playback unless keepPlaying
     * is set, switches the icon to the off state and gives up audio focus.
     */
    private void closeQuranAudio(boolean keepPlaying) {
        sAudioHandler.hide(this);
        if (!keepPlaying && sAudioHandler.mIsPlaying)
            sAudioHandler.stopQuranAudioPlayback();
        if (mAudioItem != null)
            mAudioItem.setIcon(R.drawable.ic_audio_on_inverse);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    /**
     * Static version of the show/hide step for the static tap listeners. It casts the activity to
     * reach its handler, so it must be called with a QuranViewerActivity.
     */
    private static void toggleQuranAudioStateControls(FragmentActivity activity) {
        if (activity.findViewById(R.id.audio_controls_content).getLayoutParams().height
                == ViewGroup.LayoutParams.WRAP_CONTENT)
            sAudioHandler.hide(activity);
        else {
            sAudioHandler.show(activity);
            Message msg = ((QuranViewerActivity) activity).mHandler.obtainMessage(FADE_OUT);
            ((QuranViewerActivity) activity).mHandler.removeMessages(FADE_OUT);
            ((QuranViewerActivity) activity).mHandler.sendMessageDelayed(msg, DEFAULT_TIMEOUT);
        }
    }

    /**
     * Resets the measure flag on the current page and its two neighbours so they fit themselves
     * again after the action bar is hidden or shown.
     */
    private void toggleFullscreen() {
        int page = 604 - mPager.getCurrentItem() - 1;
        for (int i = -1; i <= 1; i++) {
            View view = sViews.get(page + i);
            if (view != null)
                ((TouchImageView) view.findViewById(R.id.quran_image)).resetOnMeasureCalledFalg();
        }

        if (mFullscreen)
            getActionBar().hide();
        else
            getActionBar().show();
    }

    /**
     * Flips the stored night-mode setting and picks the matching highlight colors before
     * redrawing.
     */
    private void toggleNightMode() {
        Utils.setNightModeEnabled(this, !Utils.getNightModeEnabled(this));
        if (Utils.getNightModeEnabled(this)) {
            sSelectionColor = 0x33EE6CFF;
            sBookmarkColor = 0x3305079B;
        } else {
            sSelectionColor = 0x3387BAE9;
            sBookmarkColor = 0x33FAF864;
        }

        int page = 604 - mPager.getCurrentItem() - 1;
        for (int i = -1; i <= 1; i++) {
            View view = sViews.get(page + i);
            if (view != null) {
                TouchImageView quranImage = (TouchImageView) view.findViewById(R.id.quran_image);
                // loadQuranPage adds the inverting filter only in night mode and never removes
                // one, so the filter is cleared before each of the three pages around the current
                // one is redrawn.
                quranImage.clearColorFilter();
                loadQuranPage(QuranViewerActivity.this, quranImage, page + i);
            }
        }
    }

    /**
     * Recreates the activity under the new zoom setting. Bitmaps and sViews are cleared here, and
     * the flags make onDestroy skip the second cleanup and release audio.
     */
    private void toggleZoomMode() {
        Utils.setZoomModeEnabled(this, !Utils.getZoomModeEnabled(this));
        mBackKeyPressed = true;
        mViewCleared = true;
        for (int i = 0; i < sViews.size(); i++) {
            final View view = sViews.valueAt(i);
            final TouchImageView image = (TouchImageView) view.findViewById(R.id.quran_image);
            final BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
            drawable.getBitmap().recycle();
        }
        sViews.clear();
        finish();
        // The new instance is started on the selected ayah's page with that ayah preselected; with
        // no selection the activity only finishes.
        if (sSelectedAyahDetails != null) {
            Intent intent = new Intent(this, QuranViewerActivity.class);
            intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", sSelectedAyahDetails.mPageNumber);
            intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH",
                    sSelectedAyahDetails.mSurahNumber);
            intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH",
                    sSelectedAyahDetails.mAyahNumberInSurah);
            startActivity(intent);
        }
    }

    /**
     * Stops any current audio and falls back to the first ayah of the shown page when nothing is
     * selected. It then checks that the audio exists and hands off to the per-page or per-ayah
     * player according to the current reader.
     */
    private boolean startQuranAudioPlayback(PlayType type) {
        sAudioHandler.stopQuranAudioPlayback();

        if (sSelectedAyahDetails == null) {
            sSelectedAyahDetails = QuranHandler.getFirstAyahDetailsInPage(
                    604 - mPager.getCurrentItem() - 1);
        }

        // Surah and ayah become three-digit strings, with the surah shifted by one; for example,
        // surah 1 ayah 5 gives "002" and "005". The page is passed one-based.
        if (!checkAyahAvailableOrDownload(String.format(Locale.ENGLISH, "%03d",
                        sSelectedAyahDetails.mAyahNumberInSurah),
                String.format(Locale.ENGLISH, "%03d", sSelectedAyahDetails.mSurahNumber + 1),
                sSelectedAyahDetails.mPageNumber + 1))
            return false;

        // mCurrentQuranReader holds the reader's index in mFolderToQuranReadersList as a string.
        if (QuranHandler.mFolderToQuranReadersList.get(Integer.parseInt(sAudioHandler.mCurrentQuranReader)).mIsContinuous)
            return startContinuousPlayback(type);
        else
            return startAyahAudioPlayback(type);

    }

    private boolean startAyahAudioPlayback(PlayType type) {
        // A fresh start (NA) redraws the selected page so its highlight shows. For NEXT and PREV,
        // getNextAyah and getPrevAyah redraw the pages instead.
        if (type != PlayType.NEXT && type != PlayType.PREV) {
            View view = sViews.get(sSelectedAyahDetails.mPageNumber);
            if (view != null) {
                TouchImageView quranImage = (TouchImageView)
                        view.findViewById(R.id.quran_image);
                loadQuranPage(QuranViewerActivity.this, quranImage, sSelectedAyahDetails.mPageNumber);
            }
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Playback needs music-stream audio focus. Without it, nothing plays and the caller sees
        // false.
        int result = audioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return false;

        String ayah = String.format(Locale.ENGLISH, "%03d", sSelectedAyahDetails.mAyahNumberInSurah);
        String surah = String.format(Locale.ENGLISH, "%03d", sSelectedAyahDetails.mSurahNumber + 1);
        // Marked as playing before the ayah moves, so the pager changes made in getNextAyah and
        // getPrevAyah do not trigger the idle reselection in onPageSelected.
        sAudioHandler.mIsPlaying = true;
        boolean isPlaying;
        // Endless repeat replays the same ayah on every completion and never moves on.
        if (sTotalRepeatCount == -1) {
            isPlaying = sAudioHandler.playAyah(QuranViewerActivity.this, ayah, surah, mCompletionListener);
        } else {
            // With a repeat total of 3: the first play sets sRepeatCount to 3. Completions at 3
            // and 2 replay the ayah and count down to 1, and the next completion moves on. The
            // ayah is heard 3 times. The next and previous buttons go through the same counter.
            if (sRepeatCount == 1) {
                if (type == PlayType.NEXT) {
                    if (!getNextAyah())
                        return false;
                }
                if (type == PlayType.PREV) {
                    if (!getPrevAyah())
                        return false;
                }

                ayah = String.format(Locale.ENGLISH, "%03d", sSelectedAyahDetails.mAyahNumberInSurah);
                surah = String.format(Locale.ENGLISH, "%03d", sSelectedAyahDetails.mSurahNumber + 1);
                // The target ayah can differ from the one checked by the caller, so its audio is
                // checked again after moving.
                if (!checkAyahAvailableOrDownload(ayah, surah, sSelectedAyahDetails.mPageNumber))
                    return false;

                int folderIndex = Integer.parseInt(sAudioHandler.mCurrentQuranReader);
                QuranReader reader = QuranHandler.mFolderToQuranReadersList.get(folderIndex);
                // QuranHandler.playBasmala decides, from the selection and the reader's basmala
                // setting, whether the basmala is played before this ayah.
                if (QuranHandler.playBasmala(sSelectedAyahDetails, reader.mIsBasmalaEnabled))
                    isPlaying = sAudioHandler.playBasmalaAyah(QuranViewerActivity.this, ayah,
                            surah, mCompletionListener);
                else
                    isPlaying = sAudioHandler.playAyah(QuranViewerActivity.this, ayah,
                            surah, mCompletionListener);
                // Restarts the countdown for the newly selected ayah.
                sRepeatCount = sTotalRepeatCount;
            } else if (sRepeatCount > 1) {
                isPlaying = sAudioHandler.playAyah(QuranViewerActivity.this, ayah,
                        surah, mCompletionListener);
                sRepeatCount--;
            } else
                isPlaying = false;
        }

        // A failed play closes the audio controls and gives up focus.
        if (!isPlaying) {
            closeQuranAudio(false);
            return false;
        }

        return true;
    }

    /**
     * Plays whole pages for readers whose recordings are per page. NEXT and PREV move a page at a
     * time, and the repeat setting is not used.
     */
    private boolean startContinuousPlayback(PlayType type) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return false;

        // Set before the pager moves, for the same reason as in startAyahAudioPlayback.
        sAudioHandler.mIsPlaying = true;

        if (type == PlayType.NEXT) {
            if (!getNextPage())
                return false;
        }
        if (type == PlayType.PREV) {
            if (!getPrevPage())
                return false;
        }

        // Ayah and surah are not used for per-page readers; the page number is given one-based.
        if (!checkAyahAvailableOrDownload("", "", sSelectedAyahDetails.mPageNumber + 1))
            return false;

        boolean isPlaying = sAudioHandler.playPage(QuranViewerActivity.this,
                sSelectedAyahDetails.mPageNumber + 1, mCompletionListener);
        if (!isPlaying) {
            Toast.makeText(QuranViewerActivity.this, R.string.connectivity_message,
                    Toast.LENGTH_SHORT).show();
            closeQuranAudio(false);
            return false;
        }

        return true;
    }

    /**
     * Returns true when the audio for the ayah, or for the page of a per-page reader, is already
     * available. Otherwise it shows a hint or a download dialog, closes audio and returns false.
     */
    private boolean checkAyahAvailableOrDownload(String ayah, String surah, int page) {
        int folderIndex = Integer.parseInt(sAudioHandler.mCurrentQuranReader);
        // A reader index of -1 means no reciter is chosen.
        if (folderIndex == -1) {
            Toast.makeText(this, R.string.please_choose_reciter,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        QuranReader reader = QuranHandler.mFolderToQuranReadersList.get(folderIndex);
        // Per-ayah readers are checked by ayah and surah strings, and per-page readers by page
        // number.
        if (!reader.mIsContinuous) {
            if (!sAudioHandler.isAyahAvailable(ayah, surah)) {
                if (!reader.mAvailable) {
                    Toast.makeText(this, R.string.reciter_not_available,
                            Toast.LENGTH_SHORT).show();
                } else
                    selectDownloadType();
                // Audio is closed in every missing case, so playback has to be started again after
                // a download.
                closeQuranAudio(false);
                return false;
            }
        } else {
            if (!sAudioHandler.isContinuousPageAvailable(page)) {
                if (!reader.mAvailable) {
                    Toast.makeText(this, R.string.reciter_not_available,
                            Toast.LENGTH_SHORT).show();
                } else
                    selectContinuousDownloadType();
                closeQuranAudio(false);
                return false;
            }
        }
        return true;
    }

    /**
     * Offers the download scopes for a per-page reader. Dialog choices 0 to 2 map to page, surah
     * and all surahs, and choice 3 cancels.
     */
    private void selectContinuousDownloadType() {
        String[] items = {
                getString(R.string.select_download_page_title),
                getString(R.string.select_download_surah_title),
                getString(R.string.select_download_all_surah_title),
                getString(R.string.select_download_cancel_title)
        };

        String title = getString(R.string.audio_not_available_message);
        title = String.format(title,
                QuranHandler.mFolderToQuranReadersList.get(Integer.parseInt(sAudioHandler.mCurrentQuranReader)).mName);

        // The title uses the reader's Arabic name unless the app language is en.
        if (Utils.getLanguage(this).equals("en")) {
            title = getString(R.string.audio_not_available_message);
            title = String.format(title,
                    QuranHandler.mFolderToQuranReadersList.get(Integer.parseInt(sAudioHandler.mCurrentQuranReader)).mNameEnglish);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                // Surah scope is only the initial value; every non-cancel choice overwrites it.
                DownloadInBackground.DownloadType type = DownloadInBackground.DownloadType.CONTINOUS_DOWNLOAD_SURAH;
                switch (which) {
                    case 0:
                        type = DownloadInBackground.DownloadType.CONTINOUS_DOWNLOAD_PAGE;
                        break;
                    case 1:
                        type = DownloadInBackground.DownloadType.CONTINOUS_DOWNLOAD_SURAH;
                        break;
                    case 2:
                        type = DownloadInBackground.DownloadType.CONTINOUS_DOWNLOAD_ALL_SURAH;
                        break;
                    case 3:
                    default:
                        dialog.dismiss();
                        return;
                }
                if (Utils.isConnected(QuranViewerActivity.this)) {
                    // From Honeycomb on, the task runs on the thread pool executor, so it is not
                    // queued behind other AsyncTasks on the default serial executor. The surah
                    // number is the task's only parameter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mDownloadInBackground =
                                new DownloadInBackground(QuranViewerActivity.this,
                                        null, type, sSelectedAyahDetails);
                        mDownloadInBackground.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                sSelectedAyahDetails.mSurahNumber);
                    } else {
                        mDownloadInBackground =
                                new DownloadInBackground(QuranViewerActivity.this,
                                        null, type, sSelectedAyahDetails);
                        mDownloadInBackground.execute(sSelectedAyahDetails.mSurahNumber);
                    }
                } else
                    Toast.makeText(QuranViewerActivity.this, R.string.connectivity_message,
                            Toast.LENGTH_SHORT).show();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Same dialog for per-ayah readers, with an extra first choice that downloads only the ayah.
     * Choice 4 cancels.
     */
    private void selectDownloadType() {
        String[] items = {getString(R.string.select_download_ayah_title),
                getString(R.string.select_download_page_title),
                getString(R.string.select_download_surah_title),
                getString(R.string.select_download_all_surah_title),
                getString(R.string.select_download_cancel_title)};

        String title = getString(R.string.audio_not_available_message);
        title = String.format(title,
                QuranHandler.mFolderToQuranReadersList.get(Integer.parseInt(sAudioHandler.mCurrentQuranReader)).mName);

        if (Utils.getLanguage(this).equals("en")) {
            title = getString(R.string.audio_not_available_message);
            title = String.format(title,
                    QuranHandler.mFolderToQuranReadersList.get(Integer.parseInt(sAudioHandler.mCurrentQuranReader)).mNameEnglish);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                DownloadInBackground.DownloadType type = DownloadInBackground.DownloadType.DOWNLOAD_SURAH;
                switch (which) {
                    case 0:
                        type = DownloadInBackground.DownloadType.DOWNLOAD_AYAH;
                        break;
                    case 1:
                        type = DownloadInBackground.DownloadType.DOWNLOAD_PAGE;
                        break;
                    case 2:
                        type = DownloadInBackground.DownloadType.DOWNLOAD_SURAH;
                        break;
                    case 3:
                        type = DownloadInBackground.DownloadType.DOWNLOAD_ALL_SURAH;
                        break;
                    case 4:
                    default:
                        dialog.dismiss();
                        return;
                }
                if (Utils.isConnected(QuranViewerActivity.this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mDownloadInBackground =
                                new DownloadInBackground(QuranViewerActivity.this,
                                        null, type, sSelectedAyahDetails);
                        mDownloadInBackground.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                sSelectedAyahDetails.mSurahNumber);
                    } else {
                        mDownloadInBackground =
                                new DownloadInBackground(QuranViewerActivity.this,
                                        null, type, sSelectedAyahDetails);
                        mDownloadInBackground.execute(sSelectedAyahDetails.mSurahNumber);
                    }
                } else
                    Toast.makeText(QuranViewerActivity.this, R.string.connectivity_message,
                            Toast.LENGTH_SHORT).show();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Moves playback to the first ayah of the next page and shows that page. Any exception,
     * including a page view that is not built yet, closes audio and returns false.
     */
    private boolean getNextPage() {
        try {
            int pageNumber = sSelectedAyahDetails.mPageNumber + 1;
            // Pages are numbered 0 to 603, so moving past page 603 ends playback.
            if (pageNumber > 603) {
                closeQuranAudio(false);
                return false;
            }
            sSelectedAyahDetails = QuranHandler.getFirstAyahDetailsInPage(pageNumber);
            // From page 10, the next page is 11, at pager position 592.
            int viewpagerPosition = 604 - pageNumber - 1;
            // If the pager shows another position, it is moved, and the page left behind is
            // redrawn so its old highlight disappears. That page may not be built, so a failure
            // there is ignored.
            if (mPager.getCurrentItem() != viewpagerPosition) {
                mPager.setCurrentItem(viewpagerPosition);
                try {
                    View view = sViews.get(pageNumber - 1);
                    TouchImageView quranImage = (TouchImageView)
                            view.findViewById(R.id.quran_image);
                    loadQuranPage(this, quranImage, pageNumber - 1);
                } catch (Exception e) {
                }
            }

            // The new page must be built. A missing view throws here, and the outer catch turns
            // that into closing audio.
            View view = sViews.get(pageNumber);
            TouchImageView quranImage = (TouchImageView)
                    view.findViewById(R.id.quran_image);
            loadQuranPage(this, quranImage, pageNumber);
            return true;
        } catch (Exception e) {
            closeQuranAudio(false);
            return false;
        }
    }

    /**
     * Advances the selection to the next ayah and keeps the pager and highlights in step with it.
     * Failure or the end of the text closes audio.
     */
    private boolean getNextAyah() {
        try {
            // After this call the page number is read from sSelectedAyahDetails again, so the
            // advance is applied to that same object.
            boolean next = QuranHandler.getNextAyah(sSelectedAyahDetails);
            if (!next) {
                closeQuranAudio(false);
                return false;
            }
            // The pager follows the ayah only when the ayah starts a new page; the previous page
            // is redrawn to drop its highlight.
            int viewpagerPosition = 604 - sSelectedAyahDetails.mPageNumber - 1;
            if (mPager.getCurrentItem() != viewpagerPosition) {
                mPager.setCurrentItem(viewpagerPosition);
                try {
                    View view = sViews.get(sSelectedAyahDetails.mPageNumber - 1);
                    TouchImageView quranImage = (TouchImageView)
                            view.findViewById(R.id.quran_image);
                    loadQuranPage(this, quranImage, sSelectedAyahDetails.mPageNumber - 1);
                } catch (Exception e) {
                }
            }

            View view = sViews.get(sSelectedAyahDetails.mPageNumber);
            TouchImageView quranImage = (TouchImageView)
                    view.findViewById(R.id.quran_image);
            loadQuranPage(this, quranImage, sSelectedAyahDetails.mPageNumber);
            return true;
        } catch (Exception e) {
            closeQuranAudio(false);
            return false;
        }
    }

    /**
     * Mirror of getNextPage: it moves to the first ayah of the page before, stops at page 0, and
     * redraws the page that follows it.
     */
    private boolean getPrevPage() {
        try {
            int pageNumber = sSelectedAyahDetails.mPageNumber - 1;
            if (pageNumber < 0) {
                closeQuranAudio(false);
                return false;
            }
            sSelectedAyahDetails = QuranHandler.getFirstAyahDetailsInPage(pageNumber);
            int viewpagerPosition = 604 - pageNumber - 1;
            if (mPager.getCurrentItem() != viewpagerPosition) {
                mPager.setCurrentItem(viewpagerPosition);
                try {
                    View view = sViews.get(pageNumber + 1);
                    TouchImageView quranImage = (TouchImageView)
                            view.findViewById(R.id.quran_image);
                    loadQuranPage(this, quranImage, pageNumber + 1);
                } catch (Exception e) {
                }
            }

            View view = sViews.get(pageNumber);
            TouchImageView quranImage = (TouchImageView)
                    view.findViewById(R.id.quran_image);
            loadQuranPage(this, quranImage, pageNumber);
            return true;
        } catch (Exception e) {
            closeQuranAudio(false);
            return false;
        }
    }

    /**
     * Mirror of getNextAyah that steps back one ayah and redraws the page after it when the pager
     * moves.
     */
    private boolean getPrevAyah() {
        try {
            boolean prev = QuranHandler.getPrevAyah(sSelectedAyahDetails);
            if (!prev) {
                // At the first ayah this goes through toggleQuranAudioState rather than
                // closeQuranAudio directly.
                toggleQuranAudioState(false, false);
                return false;
            }
            int viewpagerPosition = 604 - sSelectedAyahDetails.mPageNumber - 1;
            if (mPager.getCurrentItem() != viewpagerPosition) {
                mPager.setCurrentItem(viewpagerPosition);
                try {
                    View view = sViews.get(sSelectedAyahDetails.mPageNumber + 1);
                    TouchImageView quranImage = (TouchImageView)
                            view.findViewById(R.id.quran_image);
                    loadQuranPage(this, quranImage, sSelectedAyahDetails.mPageNumber + 1);
                } catch (Exception e) {
                }
            }

            View view = sViews.get(sSelectedAyahDetails.mPageNumber);
            TouchImageView quranImage = (TouchImageView)
                    view.findViewById(R.id.quran_image);
            loadQuranPage(this, quranImage, sSelectedAyahDetails.mPageNumber);
            return true;
        } catch (Exception e) {
            closeQuranAudio(false);
            return false;
        }
    }

    /**
     * Loads the page into the image and sets its single and long tap listeners
     */
    private static void initialize(final FragmentActivity activity, final TouchImageView img,
                                   final int pageNumber) {
        // Draws the page before the listeners are attached.
        loadQuranPage(activity, img, pageNumber);

        // a single tap selects an ayah, or toggles the audio controls while playing
        img.setOnSingleTapListener(new TouchImageView.OnSingleTapListener() {

            @Override
            public void onSingleTap(MotionEvent event) {
                if (!sAudioHandler.mIsPlaying) {
                    selectAyah(activity, event, img, pageNumber);
                    // Any open action mode is finished, because its items act on the previous
                    // selection.
                    if (mMode != null) {
                        mMode.finish();
                    }
                } else {
                    toggleQuranAudioStateControls(activity);
                }
            }
        });

        // The vibrator is looked up once for all long taps on this page.
        final Vibrator vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);

        // set a long tap listener on the page to select an ayah and open its actions
        img.setOnLongTapListener(new TouchImageView.OnLongTapListener() {

            @Override
            public void onLongTap(MotionEvent event) {
                if (!sAudioHandler.mIsPlaying) {
                    // The action mode opens only if the touch hit an ayah, but every long tap
                    // while idle vibrates.
                    if (selectAyah(activity, event, img, pageNumber))
                        mMode = ((QuranViewerActivity) activity)
                                .startActionMode(((QuranViewerActivity) activity).new QuranActionMode());

                    vibrator.vibrate(100);
                }
            }
        });

    }

    /**
     * Select the ayah touched by the user on the current page and returns whether or not
     * any ayah markers were found for the touch
     */
    private static boolean selectAyah(FragmentActivity activity, MotionEvent event,
                                      TouchImageView image, int pageNumber) {
        // map the touch point in the displayed image to the original bitmap coordinates
        final Matrix inverse = new Matrix();
        image.getImageMatrix().invert(inverse);
        final float[] pts = new float[2];
        pts[0] = event.getX();
        pts[1] = event.getY();
        inverse.mapPoints(pts);
        // The touch becomes a box centred on the bitmap point, with the half width and half height
        // defined for the selected page type.
        final float left = pts[0] - Constants.HALF_WIDTH_TYPE[Utils
                .getSelectedPagesType(activity)];
        final float top = pts[1] - Constants.HALF_HEIGHT_TYPE[Utils
                .getSelectedPagesType(activity)];
        final float right = pts[0] + Constants.HALF_WIDTH_TYPE[Utils
                .getSelectedPagesType(activity)];
        final float bottom = pts[1] + Constants.HALF_HEIGHT_TYPE[Utils
                .getSelectedPagesType(activity)];

        // used to know which line we touched
        final QuranAyah ayahMarker = new QuranAyah(left, top, right, bottom, 0, 0);

        final Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // get the list of ayah coordinates that should be selected
        ArrayList<QuranAyah> ayahMarkersList = new ArrayList<QuranAyah>();

        // QuranHandler fills ayahMarkersList with the hit ayah's rectangles, and its result
        // replaces the current selection.
        sSelectedAyahDetails = QuranHandler.selectAyah(
                activity, ayahMarker, pageNumber, bitmap.getWidth(), ayahMarkersList);

        // on select change reload everything to change the selection color
        loadQuranPage(activity, image, pageNumber);

        // An empty marker list means the touch hit no ayah.
        return ayahMarkersList.size() > 0;
    }

    /**
     * Load the page, drawing the bookmarks and the selected ayah on it. When the page image is missing, a
     * default page is shown and the image is requested from the server.
     */
    @SuppressLint("NewApi")
    private static void loadQuranPage(final FragmentActivity activity, TouchImageView image,
                                      int pageNumber) {
        Log.v("test", "page is loaded");
        // Zoom mode is applied on every load, so a changed setting takes effect when the page is
        // redrawn.
        image.setZoomMode(Utils.getZoomModeEnabled(activity));
        // Page files are named one-based, so page 0 is read from "1.img". decodeFile returns null
        // when the file is absent or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(
                Constants.PAGES_TYPE_DIR[Utils.getSelectedPagesType(activity)]
                        + (pageNumber + 1) + ".img");

        if (bitmap == null) {
            final String imageFile = Constants.PAGES_TYPE_DIR[Utils
                    .getSelectedPagesType(activity)] + (pageNumber + 1) + ".img";
            final File file = new File(imageFile);
            // A file that could not be decoded is removed, so the requested download writes a
            // fresh one.
            if (file.exists())
                file.delete();
            try {
                InputStream placeholder;
                // Even one-based page numbers get the left placeholder, so page index 1 (file 2)
                // is shown with the left page and page index 0 with the right one.
                if ((pageNumber + 1) % 2 == 0)
                    placeholder = activity.getAssets().open("default_left_page.png");
                else
                    placeholder = activity.getAssets().open("default_right_page.png");
                image.setImageDrawable(Drawable.createFromStream(placeholder, null));
                placeholder.close();
                if (Utils.getNightModeEnabled(activity)) {
                    // This color matrix maps each of red, green and blue to 255 minus its value
                    // and keeps alpha, which gives the night-mode inversion.
                    float[] colorTransform = {-1.0f, 0, 0, 0, 255, 0, -1.0f, 0,
                            0, 255, 0, 0, -1.0f, 0, 255, 0, 0, 0, 1.0f, 0};
                    image.setColorFilter(new ColorMatrixColorFilter(colorTransform));
                }
                // The progress bar stays visible until a successful load hides it below.
                View view = sViews.get(pageNumber);
                if (view != null) {
                    ProgressBar loadingView = (ProgressBar) view.findViewById(R.id.progress_bar);
                    loadingView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
            // Asks ImageFetcherTaskHandler to download the page. The receiver registered in
            // onResume reads the same page-number extra key from the completion broadcast and
            // redraws the page.
            if (Utils.isConnected(activity)) {
                Intent intent = new Intent(activity, ImageFetcherTaskHandler.class);
                intent.setAction("com.ralmeto.holy.quran.imageloader.ACTION_ADD_TASK");
                intent.putExtra("com.ralmeto.holy.quran.imageloader.EXTRA_IMAGE_URL", Utils.getRandomDomain() +
                        Constants.QURAN_PAGES_TYPE_URL[Utils.getSelectedPagesType(activity)]
                                + (pageNumber + 1) + ".img");
                intent.putExtra("com.ralmeto.holy.quran.imageloader.EXTRA_IMAGE_PATH",
                        Constants.PAGES_TYPE_DIR[Utils
                                .getSelectedPagesType(activity)] + (pageNumber + 1) + ".img");
                intent.putExtra("com.ralmeto.holy.quran.imageloader.EXTRA_PAGE_NUMBER", pageNumber);
                activity.startService(intent);
            } else
                Toast.makeText(activity, R.string.connectivity_message,
                        Toast.LENGTH_SHORT).show();
            // No highlights are drawn on a placeholder.
            return;
        }

        View view = sViews.get(pageNumber);
        if (view != null) {
            ProgressBar loadingView = (ProgressBar) view.findViewById(R.id.progress_bar);
            loadingView.setVisibility(View.GONE);
        }

        Paint paint = new Paint();
        // A mutable copy of the page is needed so highlight rectangles can be painted over it; the
        // decoded bitmap itself is drawn onto it unchanged.
        Bitmap selectedBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(selectedBitmap);
        // draw the original page in the canvas
        canvas.drawBitmap(bitmap,
                null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        QuranAyah ayah;
        ArrayList<QuranAyah> ayahMarkersList = new ArrayList<QuranAyah>();

        // load bookmarks
        ArrayList<QuranBookmark> bookmarkList = QuranHandler.getBookmarksInPage(pageNumber);
        // For each bookmark on the page, the finder entry gives the ayah's one-based order on the
        // page, and the page list gives its coordinates at that order minus one. An ayah third on
        // its page uses index 2.
        for (int i = 0; i < bookmarkList.size(); i++) {
            QuranBookmark bookmark = bookmarkList.get(i);
            QuranAyah ayahMarker = QuranHandler.mQuranAyahFinderList.get(
                    new Pair<Integer, Integer>(bookmark.mSurahNumber, bookmark.mAyahNumber));
            ayahMarker = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList.get(
                    ayahMarker.mAyahNumberInPage - 1);

            // returns whether or not some/all of the selected ayahs are in the
            // same line
            boolean sameLine = QuranHandler.isOnSameLine(
                    QuranHandler.mQuranAyahFinderList.get(
                            new Pair<Integer, Integer>(bookmark.mSurahNumber, bookmark.mAyahNumber)),
                    ayahMarker);
            // get the list of ayah coordinates that should be selected
            ayahMarkersList.clear();
            // Fills ayahMarkersList with the rectangles covering the bookmarked ayah; the list is
            // cleared before each fill because it is reused.
            QuranHandler.returnSelectedAyahMarkers(activity, QuranHandler.mQuranAyahFinderList.get(
                            new Pair<Integer, Integer>(bookmark.mSurahNumber, bookmark.mAyahNumber)), ayahMarker,
                    bitmap.getWidth(), sameLine, ayahMarkersList);

            paint.setColor(sBookmarkColor);

            for (int k = 0; k < ayahMarkersList.size(); k++)
                canvas.drawRect(ayahMarkersList.get(k).mLeft,
                        ayahMarkersList.get(k).mTop, ayahMarkersList.get(k).mRight,
                        ayahMarkersList.get(k).mBottom, paint);
        }

        // The current selection is highlighted only on its own page. Drawing it also records it as
        // the auto bookmark and drops any pending surah/ayah pair.
        if (sSelectedAyahDetails != null && sSelectedAyahDetails.mPageNumber == pageNumber) {
            ayah = QuranHandler.mQuranAyahFinderList.get(
                    new Pair<Integer, Integer>(sSelectedAyahDetails.mSurahNumber,
                            sSelectedAyahDetails.mAyahNumberInSurah));
            // get the actual ayah coordinates in the page based on its order
            QuranAyah pageAyah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList.get(
                    ayah.mAyahNumberInPage - 1);

            // returns whether or not some/all of the selected ayahs are in the
            // same line
            boolean sameLine = QuranHandler.isOnSameLine(ayah, pageAyah);
            // get the list of ayah coordinates that should be selected
            ayahMarkersList.clear();
            QuranHandler.returnSelectedAyahMarkers(activity, ayah, pageAyah,
                    bitmap.getWidth(), sameLine, ayahMarkersList);

            paint.setColor(sSelectionColor);

            for (int k = 0; k < ayahMarkersList.size(); k++)
                canvas.drawRect(ayahMarkersList.get(k).mLeft,
                        ayahMarkersList.get(k).mTop, ayahMarkersList.get(k).mRight,
                        ayahMarkersList.get(k).mBottom, paint);

            sSelectedAyah = -1;
            sSelectedSurah = -1;

            deleteAndCreateAutoBookmark(ayah.mSurahNumber, ayah.mAyahNumberInSurah);
        }

        // With no selection, a pending surah/ayah pair from the intent or from a removed bookmark
        // is drawn when mQuranPageFinderList places it on this page. It then becomes the
        // selection.
        if (sSelectedAyahDetails == null && sSelectedAyah != -1 && sSelectedSurah != -1
                && QuranHandler.mQuranPageFinderList.get(new Pair<Integer, Integer>
                (sSelectedSurah, sSelectedAyah)) == pageNumber) {
            ayah = QuranHandler.mQuranAyahFinderList.get(new Pair<Integer, Integer>
                    (sSelectedSurah, sSelectedAyah));
            // get the actual ayah coordinates in the page based on its order
            QuranAyah pageAyah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList.get(
                    ayah.mAyahNumberInPage - 1);

            // returns whether or not some/all of the selected ayahs are in the
            // same line
            boolean sameLine = QuranHandler.isOnSameLine(ayah, pageAyah);
            // get the list of ayah coordinates that should be selected
            ayahMarkersList.clear();
            QuranHandler.returnSelectedAyahMarkers(activity, ayah, pageAyah,
                    bitmap.getWidth(), sameLine, ayahMarkersList);

            paint.setColor(sSelectionColor);

            for (int k = 0; k < ayahMarkersList.size(); k++)
                canvas.drawRect(ayahMarkersList.get(k).mLeft,
                        ayahMarkersList.get(k).mTop, ayahMarkersList.get(k).mRight,
                        ayahMarkersList.get(k).mBottom, paint);

            sSelectedAyah = -1;
            sSelectedSurah = -1;

            // Builds the selection from the ayah and its surah entry in mQuranSurahHash, so later
            // playback, menus and titles can use it.
            sSelectedAyahDetails = new QuranAyahDetails(ayah.mAyahNumberInSurah,
                    ayah.mSurahNumber, QuranHandler.mQuranSurahHash.get(ayah).mQuranSurahNumberOfAyah,
                    pageNumber, QuranHandler.mQuranSurahHash.get(ayah).mQuranSurahName,
                    QuranHandler.mQuranSurahHash.get(ayah).mQuranSurahEnglishName,
                    QuranHandler.mQuranSurahHash.get(ayah).mQuranSurahPlaceOfDescend);

            deleteAndCreateAutoBookmark(ayah.mSurahNumber, ayah.mAyahNumberInSurah);
        }

        // The title shows the selected surah's name in Arabic or English; any failure while
        // setting it is ignored.
        try {
            if (sSelectedAyahDetails != null)
                if (Utils.getLanguage(activity).equals("ar"))
                    activity.getActionBar().setTitle(sSelectedAyahDetails.mSurahName);
                else
                    activity.getActionBar().setTitle(sSelectedAyahDetails.mSurahNameEnglish);
        } catch (Exception e) {
        }

        image.setImageBitmap(selectedBitmap);
        // The inverting filter is added only in night mode; toggleNightMode clears it before a
        // redraw in day mode.
        if (Utils.getNightModeEnabled(activity)) {
            image.setColorFilter(new ColorMatrixColorFilter
                    (new float[]{-1.0f, 0, 0, 0, 255, 0, -1.0f, 0, 0, 255, 0, 0, -1.0f, 0,
                            255, 0, 0, 0, 1.0f, 0}));
        }
        // The decoded page is no longer needed once it has been drawn onto selectedBitmap.
        bitmap.recycle();
    }

    /**
     * Keeps a single auto bookmark as an empty marker file in the app directory: every existing
     * .auto_bookmark file is deleted before the new one is created. Errors are ignored.
     */
    private static void deleteAndCreateAutoBookmark(int surahNumber, int ayahNumber) {
        try {
            File file = new File(Constants.APP_DIR);
            File[] list = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".auto_bookmark");
                }
            });

            for (File temp : list) {
                temp.delete();
            }

            // Surah 2 ayah 255 is stored as the file "2-255.auto_bookmark".
            file = new File(Constants.APP_DIR + surahNumber + "-" + ayahNumber + ".auto_bookmark");
            file.createNewFile();
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    private void shareAyah() {
        // Reads the selected ayah's text, number and surah name from the Quran database; the
        // handler is closed before sharing starts.
        QuranDatabaseHandler quranDatabaseHandler = new QuranDatabaseHandler(this);
        DatabaseAyah ayahItem = quranDatabaseHandler.getAyahText(
                sSelectedAyahDetails.mSurahNumber,
                sSelectedAyahDetails.mAyahNumberInSurah);
        quranDatabaseHandler.close();

        Log.e("test", String.format("'%s (%d)' [\u0633\u0648\u0631\u0629 %s]",
                ayahItem.mAyahText, ayahItem.mAyahNumber, ayahItem.mSurahName));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Holy Quran");
        // Sends the text as quoted ayah text with its number, followed by the surah name in
        // brackets, through a system chooser.
        intent.putExtra(Intent.EXTRA_TEXT, String.format("'%s (%d)' [\u0633\u0648\u0631\u0629 %s]",
                ayahItem.mAyahText, ayahItem.mAyahNumber, ayahItem.mSurahName));
        startActivity(Intent.createChooser(intent, "Share using"));
    }

    private void shareAyahToFacebook() {
        QuranDatabaseHandler quranDatabaseHandler = new QuranDatabaseHandler(this);
        final DatabaseAyah ayahItem = quranDatabaseHandler.getAyahText(
                sSelectedAyahDetails.mSurahNumber,
                sSelectedAyahDetails.mAyahNumberInSurah);
        quranDatabaseHandler.close();

        // Asks for confirmation with the ayah text in the message. Only the yes button starts the
        // Facebook flow, and the dialog cannot be dismissed any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.share_facebook_message), ayahItem.mAyahText))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String toPublish = String.format("'%s (%d)' [\u0633\u0648\u0631\u0629 %s]",
                                ayahItem.mAyahText, ayahItem.mAyahNumber, ayahItem.mSurahName);
                        Log.e("test", toPublish);
                        if (Utils.isConnected(QuranViewerActivity.this)) {
                            // A new session is built and made active, then opened with publish
                            // permission. The callback posts the status once the session is open,
                            // and onActivityResult feeds the login result back into it.
                            Session.OpenRequest openRequest = new Session.OpenRequest(QuranViewerActivity.this);
                            openRequest.setPermissions(Arrays.asList("publish_actions"));
                            openRequest.setCallback(new Session.StatusCallback() {
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                    if (session.isOpened()) {
                                        Request.newStatusUpdateRequest(session, toPublish, new Request.Callback() {
                                            @Override
                                            public void onCompleted(Response response) {
                                                // A null error from the response means the post
                                                // succeeded.
                                                if (response.getError() == null)
                                                    Toast.makeText(QuranViewerActivity.this,
                                                            getString(R.string.ayah_shared_facebook),
                                                            Toast.LENGTH_SHORT).show();
                                                else {
                                                    Toast.makeText(QuranViewerActivity.this,
                                                            getString(R.string.ayah_not_shared_facebook),
                                                            Toast.LENGTH_SHORT).show();
                                                    Log.e("test", response.getError().getErrorMessage());
                                                }
                                            }
                                        }).executeAsync();
                                    }
                                }
                            });
                            Session session = new Session.Builder(QuranViewerActivity.this).build();
                            Session.setActiveSession(session);
                            session.openForPublish(openRequest);
                        } else {
                            Toast.makeText(QuranViewerActivity.this,
                                    R.string.connectivity_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.share_facebook_title);
        alert.show();
    }

    private void toogleAyahBookmark() {
        // Adds or removes the selected ayah in the bookmark list and mirrors that with an empty
        // "surah-ayah.bookmark" file in the bookmark directory; for example, surah 2 ayah 255
        // becomes "2-255.bookmark".
        QuranBookmark bookmark = new QuranBookmark(sSelectedAyahDetails.mSurahNumber, sSelectedAyahDetails.mAyahNumberInSurah);
        if (QuranHandler.mQuranBookmarkList.contains(bookmark)) {
            QuranHandler.mQuranBookmarkList.remove(bookmark);
            File file = new File(Constants.BOOKMARK_DIR +
                    bookmark.mSurahNumber + "-" + bookmark.mAyahNumber + ".bookmark");
            file.delete();
            // Stores the removed bookmark as the pending surah/ayah pair.
            sSelectedAyah = bookmark.mAyahNumber;
            sSelectedSurah = bookmark.mSurahNumber;
            Toast.makeText(this, R.string.ayah_bookmark_removed, Toast.LENGTH_SHORT).show();
        } else {
            QuranHandler.mQuranBookmarkList.add(bookmark);
            try {
                File file = new File(Constants.BOOKMARK_DIR + bookmark.mSurahNumber + "-"
                        + bookmark.mAyahNumber + ".bookmark");
                file.createNewFile();
            } catch (IOException e) {
            }
            Toast.makeText(this, R.string.ayah_bookmarked, Toast.LENGTH_SHORT).show();
        }

        // The page is redrawn so the bookmark highlight appears or disappears; a page that is not
        // built is skipped.
        try {
            View view = sViews.get(sSelectedAyahDetails.mPageNumber);
            TouchImageView quranImage = (TouchImageView)
                    view.findViewById(R.id.quran_image);
            loadQuranPage(this, quranImage, sSelectedAyahDetails.mPageNumber);
        } catch (Exception e) {
        }
    }

    /**
     * Show the tafsir of an ayah in a popup, the user will be able to move between the ayahs of the surah
     */
    private void tafsirAyah(final int surahNumber, final int ayahNumber) {
        // Fills the whole screen with a focusable popup. The empty background drawable is set so
        // the popup can be dismissed from outside.
        LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflator.inflate(R.layout.tafsir_popup, null);
        final PopupWindow popup = new PopupWindow(this);
        popup.setContentView(layout);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        layout.findViewById(R.id.tafsir_close)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });

        layout.findViewById(R.id.tafsir_next)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Next is allowed only below the surah's ayah count, and previous only
                        // above ayah 1. Each step opens a new popup for the neighbouring ayah and
                        // dismisses this one.
                        if (ayahNumber < QuranHandler.mQuranSurahList
                                .get(surahNumber).mQuranSurahNumberOfAyah) {
                            tafsirAyah(surahNumber, ayahNumber + 1);
                            popup.dismiss();
                        }
                    }
                });

        layout.findViewById(R.id.tafsir_prev)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ayahNumber > 1) {
                            tafsirAyah(surahNumber, ayahNumber - 1);
                            popup.dismiss();
                        }
                    }
                });

        final TextView tafsirText = (TextView) layout.findViewById(R.id.tafsir_text);
        // Applies the shared zoom to the layout's default size at 2sp per level, so a popup opened
        // at level 2 starts 4sp larger.
        tafsirText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Utils.pixelsToSp(QuranViewerActivity.this,
                        tafsirText.getTextSize()) + sCurrentZoomLevel * 2);

        layout.findViewById(R.id.tafsir_zoomin)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("test", sCurrentZoomLevel + "");
                        // Zoom in works while the level is at most 3, so the level tops out at 4.
                        // Zoom out works while it is at least -1, so the level bottoms out at -2.
                        // Each step changes the text by 2sp.
                        if (sCurrentZoomLevel <= 3) {
                            sCurrentZoomLevel++;
                            float textSize = Utils.pixelsToSp(QuranViewerActivity.this,
                                    tafsirText.getTextSize());
                            tafsirText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2.0f);
                        }
                    }
                });

        layout.findViewById(R.id.tafsir_zoomout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("test", sCurrentZoomLevel + "");
                        if (sCurrentZoomLevel >= MIN_ZOOM_LEVEL) {
                            sCurrentZoomLevel--;
                            float textSize = Utils.pixelsToSp(QuranViewerActivity.this,
                                    tafsirText.getTextSize());
                            tafsirText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 2.0f);
                        }
                    }
                });

        final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        // The tafsir preference is an index into the tafsir_value array, which holds database file
        // names.
        final int selectedTafsir = Integer.parseInt(Utils.getSelectedTafsir(QuranViewerActivity.this));
        final CharSequence[] tafsirDatabaseNames = getResources().getStringArray(R.array.tafsir_value);

        final StringBuffer buffer = new StringBuffer();

        // Created on the UI thread, so the background thread can post the finished text back to
        // it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String tafsirDatabaseName = tafsirDatabaseNames[selectedTafsir].toString();
                String validatedTafsirDatabaseName = tafsirDatabaseName;
                File file = new File(Constants.FILES_DIR + tafsirDatabaseName);
                // Falls back to quran.muyassar.db when the chosen tafsir database file is not in
                // the files directory.
                if (!file.exists())
                    validatedTafsirDatabaseName = "quran.muyassar.db";
                TafsirDatabaseHandler tafsirDatabaseHandler = new TafsirDatabaseHandler(
                        QuranViewerActivity.this,
                        validatedTafsirDatabaseName);
                TafsirDatabaseAyah ayahItem = tafsirDatabaseHandler.getTafsirAyah(surahNumber, ayahNumber);
                tafsirDatabaseHandler.close();

                QuranDatabaseHandler quranDatabaseHandler = new QuranDatabaseHandler(QuranViewerActivity.this);
                final DatabaseAyah databaseAyah = quranDatabaseHandler.getAyahText(
                        surahNumber,
                        ayahNumber);
                quranDatabaseHandler.close();

                // The ayah number and text are shown in bold, followed by the tafsir on a new
                // line, all as HTML for Html.fromHtml.
                buffer.append("<b>(" + databaseAyah.mAyahNumber + ") " +
                        databaseAyah.mAyahText + "</b>" + "<br>" + ayahItem.mTafsirText);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final TextView textView = (TextView) layout.findViewById(R.id.tafsir_text);
                        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                        textView.setText(Html.fromHtml(buffer.toString()));

                        final TextView surah = (TextView) layout.findViewById(R.id.tafsir_surah);

                        if (Utils.getLanguage(QuranViewerActivity.this).equals("ar"))
                            surah.setText(databaseAyah.mSurahName);
                        else
                            surah.setText(databaseAyah.mSurahEnglishName);
                        // The spinner is hidden only after the text and surah name are filled in.
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyAyahToClipBoard() {
        QuranDatabaseHandler quranDatabaseHandler = new QuranDatabaseHandler(this);
        DatabaseAyah ayahItem = quranDatabaseHandler.getAyahText(
                sSelectedAyahDetails.mSurahNumber,
                sSelectedAyahDetails.mAyahNumberInSurah);
        quranDatabaseHandler.close();

        Log.e("test", String.format("'%s (%d)' [\u0633\u0648\u0631\u0629 %s]",
                ayahItem.mAyahText, ayahItem.mAyahNumber, ayahItem.mSurahName));

        // Before Honeycomb the old text clipboard is used; later versions get a ClipData with the
        // same text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager manager = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            manager.setText(String.format("'%s (%d)' [\u0633\u0648\u0631\u0629 %s]",
                    ayahItem.mAyahText, ayahItem.mAyahNumber, ayahItem.mSurahName));
        } else {
            android.content.ClipboardManager manager = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText("Copied Text",
                    String.format("'%s (%d)' [\u0633\u0648\u0631\u0629 %s]",
                            ayahItem.mAyahText, ayahItem.mAyahNumber, ayahItem.mSurahName));
            manager.setPrimaryClip(clip);
        }
        Toast.makeText(this, R.string.ayah_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * QuranPageFragment Provides a root fragment for the adapter to display on the view pager
     */
    public static class QuranPageFragment extends Fragment {

        /**
         * Zero-based page number shown by this fragment, converted from the pager position in
         * onCreate.
         */
        int mPageNumber;

        public QuranPageFragment() {
        }

        /**
         * Stores the pager position, not the page, in the arguments; onCreate converts it.
         */
        static QuranPageFragment newInstance(int pageNumber) {
            QuranPageFragment quranPageFragment = new QuranPageFragment();
            Bundle args = new Bundle();
            args.putInt("pageNumber", pageNumber);
            quranPageFragment.setArguments(args);
            return quranPageFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments, position 1 is assumed, which maps to page 602. Position 0 maps to
            // page 603.
            mPageNumber = (getArguments() != null) ? (getArguments().getInt("pageNumber")) : 1;
            mPageNumber = 604 - mPageNumber - 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.quran_viewer_fragment,
                    container, false);
            // If the Quran data is not loaded, an empty page is returned without registering it in
            // sViews or drawing it.
            if (QuranHandler.isHandlerNull())
                return view;
            // Registered under the page number, so redraws, the download receiver and playback can
            // find this view.
            sViews.put(mPageNumber, view);

            // select, share, copy, etc. for ayahs
            final TouchImageView quranImage = (TouchImageView) view.findViewById(R.id.quran_image);
            initialize(this.getActivity(), quranImage, mPageNumber);

            // if the page contains Surat Al-Kahf, record the time it was last read for the reminder
            try {
                ArrayList<QuranSurah> surahList = QuranHandler.mQuranPageList.
                        get(mPageNumber).mQuranSurahList;
                // Any failure while reading the page's surahs is ignored, so the page still shows.
                for (int i = 0; i < surahList.size(); i++)
                    if (surahList.get(i).mQuranSurahNumber == 17)
                        Reminder.setLastKahfReadTime(this.getActivity(), new Date().getTime());
            } catch (Exception e) {
            }

            return view;
        }
    }

    /**
     * Supplies one fragment per page over 604 positions, and recycles a page's bitmap when the
     * pager destroys it.
     */
    public static class QuranAdapter extends FragmentPagerAdapter {
        public QuranAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return QuranPageFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Maps the position back to the page number, which is the key sViews uses, before
            // recycling and removing the view.
            View view = sViews.get(604 - position - 1);
            if (view != null) {
                final TouchImageView image = (TouchImageView) view.findViewById(R.id.quran_image);
                final BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
                drawable.getBitmap().recycle();
                sViews.remove(604 - position - 1);
            }
            Log.e("test", "destroyed view");
        }

        @Override
        public int getCount() {
            return 604;
        }
    }

    /**
     * QuranActionMode Provides the ayah actions, opened by a long press on an ayah or from the
     * ayah options menu item
     */
    private final class QuranActionMode implements ActionMode.Callback {

        public QuranActionMode() {

        }

        /**
         * Runs the chosen action on the selected ayah; the mode is finished after any item,
         * including unknown ones.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    shareAyah();
                    break;
                case R.id.menu_facebook_share:
                    shareAyahToFacebook();
                    break;
                case R.id.menu_copy:
                    copyAyahToClipBoard();
                    break;
                case R.id.menu_bookmark:
                    toogleAyahBookmark();
                    break;
                case R.id.menu_tafsir:
                    if (sSelectedAyahDetails == null)
                        Toast.makeText(QuranViewerActivity.this,
                                R.string.no_ayah_selected_tafsir, Toast.LENGTH_SHORT).show();
                    else
                        tafsirAyah(sSelectedAyahDetails.mSurahNumber,
                                sSelectedAyahDetails.mAyahNumberInSurah);
                    break;
                default:
                    break;
            }
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.quran_viewer_action_menu, menu);
            // The bookmark icon shows whether the selected ayah is already bookmarked, so a
            // selection must exist when the mode starts.
            if (QuranHandler.mQuranBookmarkList.contains(new QuranBookmark(
                    sSelectedAyahDetails.mSurahNumber, sSelectedAyahDetails.mAyahNumberInSurah)))
                menu.findItem(R.id.menu_bookmark).setIcon(R.drawable.ic_bookmark_checked);
            else
                menu.findItem(R.id.menu_bookmark).setIcon(R.drawable.ic_bookmark_normal);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

    }

    /**
     * Direction of a playback request: NEXT and PREV move by an ayah or page, and NA plays the
     * current selection without moving.
     */
    enum PlayType {
        NEXT, PREV, NA
    }

}
