/*
 * Downloads recitation audio for the selected reader into Constants.AUDIO_DIR plus the reader's
 * folder, using the DownloadType given at construction. onPreExecute shows a cancelable progress
 * dialog and locks rotation. doInBackground holds a full wake lock and runs one routine for an
 * ayah, a page, a surah or all surahs, saving one file per ayah or, in the CONTINOUS_ modes, one
 * file per page. Routines publish either finished-file counts or ready percentages, and mIsMB
 * tells onProgressUpdate which. onPostExecute closes the dialog, toasts the outcome, refreshes the
 * adapter and restores rotation, while a cancel or stopDownload raises mStopFetching, which each
 * loop checks.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranAyahDetails;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.handler.QuranPage;
import com.ralmeto.holy.quran.handler.QuranReader;
import com.ralmeto.holy.quran.handler.QuranSurah;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.OnUpdateProgress;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadInBackground extends AsyncTask<Integer, Integer, Integer> {

    /**
     * Result codes returned by the routines and doInBackground. onPostExecute shows a toast of its
     * own only for ALREADY_AVAILABLE and STORAGE_NOT_AVAILABLE; DOWNLOAD_SUCCESS and
     * DOWNLOAD_FAILED show none.
     */
    private static final int DOWNLOAD_FAILED = -1;
    private static final int DOWNLOAD_SUCCESS = 0;
    private static final int ALREADY_AVAILABLE = 1;
    private static final int STORAGE_NOT_AVAILABLE = -2;

    private  ProgressDialog mDialog;
    private Activity mActivity;
    /**
     * Raised on the UI thread by the dialog's cancel listener or stopDownload, and read by the
     * download loops before each next file. It also suppresses the failure-count toast.
     */
    private boolean mStopFetching = false;
    /**
     * Supplies the ayah for DOWNLOAD_AYAH and the page number for the two page modes. The surah
     * modes never read it.
     */
    private QuranAyahDetails mAyahDetails;
    /**
     * May be null. When it is set, it is notified of a data change once the task ends.
     */
    private ArrayAdapter<QuranSurah> mAdapter;
    /**
     * Denominator for count-based progress. Each per-ayah routine sets it before it publishes
     * anything.
     */
    private int mTotalDownloads;
    private DownloadType mDownloadType;
    /**
     * True only in the CONTINOUS_ modes, whose published values are already percentages rather
     * than file counts.
     */
    private boolean mIsMB = false;
    /**
     * Accumulates across every surah in the all-surah modes. Any nonzero count ends in a toast
     * unless the user stopped the download.
     */
    private int mNumberOfFailures = 0;

    /**
     * CONTINOUS_ modes fetch one PageNNN.mp3 file per page. The other modes fetch the basmalah
     * plus one file per ayah.
     */
    public enum DownloadType {
        DOWNLOAD_SURAH, DOWNLOAD_ALL_SURAH, DOWNLOAD_AYAH, DOWNLOAD_PAGE, CONTINOUS_DOWNLOAD_SURAH, CONTINOUS_DOWNLOAD_ALL_SURAH, CONTINOUS_DOWNLOAD_PAGE,
    }

    /**
     * The dialog is built here, so the task must be created with a live activity. ayahDetails is
     * needed only by the ayah and page modes.
     */
    public DownloadInBackground(Activity activity, ArrayAdapter<QuranSurah> adapter, DownloadType downloadType, QuranAyahDetails ayahDetails) {
        mDialog = new ProgressDialog(activity);
        mActivity = activity;
        mAdapter = adapter;
        mDownloadType = downloadType;
        mAyahDetails = ayahDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
		mDialog.setMessage(mActivity.getText(R.string.downloading_title));
		mDialog.setIndeterminate(false);
        // The bar always runs from 0 to 100; onProgressUpdate converts file counts into this
        // range.
        mDialog.setMax(100);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A back press cancels the dialog, which closes open connections through Utils and stops
        // the loops before their next file.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Utils.closeCurrentConnections();
                mStopFetching = true;
            }
        });
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        // disable screen rotation
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progress.length == 0) {
            return;
        }

        if (mIsMB) {
            int progressPercent = progress[0];

            // A report of exactly 100 switches the bar to indeterminate instead of drawing it
            // full.
            if (progressPercent == 100) {
                mDialog.setIndeterminate(true);
            } else {
                mDialog.setProgress(progressPercent);
            }
        } else {
            // Count mode example: downloadAyah publishes 1 and then 2 with a total of 2, giving 50
            // and then 100.
            int progressPercent = (progress[0] * 100) / mTotalDownloads;
            mDialog.setProgress(progressPercent);
        }

        // A second value is the 1-based surah number, so subtracting 1 gives the list index. The
        // surah's English name is shown only for language "en"; any other language shows the
        // Arabic name.
        if (progress.length == 2) {
            String surahArabicName = QuranHandler.mQuranSurahList.get(progress[1] - 1).mQuranSurahName;
            String surahName = Utils.getLanguage(mActivity).equals("en")? QuranHandler.mQuranSurahList.get(progress[1] - 1).mQuranSurahEnglishName : surahArabicName; 
            mDialog.setMessage(mActivity.getText(R.string.downloading_surah_title)
                                    + " " + surahName );
        }
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        // Keeps the device and screen awake for the whole batch. The lock is released before each
        // of the two returns below.
        PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // Acquire a wakelock 
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
            "holy_quran");
        wl.acquire();

        // integers[0] indexes QuranHandler.mQuranSurahList and is read in every mode, so it must
        // be a valid index even for ayah and page downloads.
        if (integers != null && integers.length >= 1) {
            // The selected reader setting must be numeric. It names both the audio subfolder and
            // the key into mFolderToQuranReadersList.
            int folder = Integer.parseInt(Utils.getSelectedReader(mActivity));
            String folderPath = Constants.AUDIO_DIR + folder + "/";
            File destination = new File(folderPath);
            if (!destination.exists()) {
                destination.mkdirs();
            }

            int downloadResult = DOWNLOAD_FAILED;
            // The list's surah numbers get plus one before they reach the download helpers.
            int surahNumber = QuranHandler.mQuranSurahList.get(integers[0]).mQuranSurahNumber + 1;
            int numberOfAyahs = QuranHandler.mQuranSurahList.get(integers[0]).mQuranSurahNumberOfAyah;
            int numberOfSurah = QuranHandler.mQuranSurahList.size();

            switch (mDownloadType) {
                case DOWNLOAD_SURAH:
                    downloadResult = downloadFullSurah(folder, surahNumber, numberOfAyahs); 
                    break;
                case DOWNLOAD_ALL_SURAH: {
                    // i lives outside the loop so that the check after it can tell a full pass
                    // from a break or a cancel. After a cancel, the last surah's own result is
                    // returned.
                    int i = 0;
                    for (; i < numberOfSurah && !mStopFetching; i++) {
                        surahNumber = QuranHandler.mQuranSurahList.get(i).mQuranSurahNumber + 1;
                        numberOfAyahs = QuranHandler.mQuranSurahList.get(i).mQuranSurahNumberOfAyah;
                        downloadResult = downloadFullSurah(folder, surahNumber, numberOfAyahs);
                        
                        // ALREADY_AVAILABLE moves on to the next surah. Only failure, lack of
                        // storage or a cancel stops the loop.
                        if (downloadResult == DOWNLOAD_FAILED 
                            || downloadResult == STORAGE_NOT_AVAILABLE) {    // download failed or storage not available
                            // return result to display an alert
                            break;
                        }
                    }
                    if (i == numberOfSurah) {
                        // every surah was processed
                        downloadResult = DOWNLOAD_SUCCESS;
                    }
                    break;
                }
                case DOWNLOAD_AYAH: 
                    downloadResult = downloadAyah(folder);
                    break;
                case DOWNLOAD_PAGE:
                    downloadResult = downloadPage(folder);
                    break;
                case CONTINOUS_DOWNLOAD_PAGE:
                    // Set before the routine starts publishing, so onProgressUpdate reads every
                    // value as a percentage.
                    mIsMB = true;
                    downloadResult = downloadContinuousPage(folder);
                    break;
                case CONTINOUS_DOWNLOAD_SURAH:
                    mIsMB = true;
                    downloadResult = downloadContinuousSurah(folder, surahNumber);
                    break;
                // Each surah publishes its own 0 to 100 range, so the bar restarts for every
                // surah.
                case CONTINOUS_DOWNLOAD_ALL_SURAH: {
                    mIsMB = true;
                    int i = 0;
                    for (; i < numberOfSurah && !mStopFetching; i++) {
                        surahNumber = QuranHandler.mQuranSurahList.get(i).mQuranSurahNumber + 1;
                        downloadResult = downloadContinuousSurah(folder, surahNumber);
                        
                        // Failure or lack of storage ends the loop early. Any other result moves
                        // on to the next surah.
                        if (downloadResult == DOWNLOAD_FAILED
                            || downloadResult == STORAGE_NOT_AVAILABLE) {
                            break;
                        }
                    }
                    if (i == numberOfSurah) {
                        // every surah was processed
                        downloadResult = DOWNLOAD_SUCCESS;
                    }
                    break;
                }
                default:
                    break;
            }
    		if (wl != null && wl.isHeld()) {
                        wl.release();
                }
            return downloadResult;
        } else {
    		// A null or empty argument array yields null, which onPostExecute treats as having no
    		// result code.
    		if (wl != null && wl.isHeld()) {
                        wl.release();
                }
            return null;
        }
    }

    /**
     * Saves the basmalah and then one ayah, counted as two files. It returns ALREADY_AVAILABLE
     * without fetching when Utils finds the ayah present. A failed save is only added to
     * mNumberOfFailures, and the method still returns DOWNLOAD_SUCCESS.
     */
    private int downloadAyah(int folder) {
        if (!Utils.isStorageAvailable(1)) {
            return STORAGE_NOT_AVAILABLE;
        }

        mTotalDownloads = 2;

        if (Utils.checkAyahDownloaded(mAyahDetails.mSurahNumber + 1, 
            mAyahDetails.mAyahNumberInSurah, folder + "")) {
            return ALREADY_AVAILABLE;
        }

        QuranReader quranReader = QuranHandler.mFolderToQuranReadersList.get(folder);

        // save basmallah
        if (!Utils.saveQuranAyahAudio(quranReader.mUrl, 
                1, 1, "" + folder)) {
            // the download failed for the basmalah
            mNumberOfFailures++;
        }

        publishProgress(1);

        // A cancel between the two files returns DOWNLOAD_FAILED, which gets no toast of its own.
        if (mStopFetching) {
            return DOWNLOAD_FAILED;
        }

        // save ayah
        if (!Utils.saveQuranAyahAudio(quranReader.mUrl, 
                mAyahDetails.mSurahNumber + 1, mAyahDetails.mAyahNumberInSurah, "" + folder)) {
            // the download failed for the ayah
            mNumberOfFailures++;
        }

        publishProgress(2);

        return DOWNLOAD_SUCCESS;
    }

    /**
     * Uses mAyahDetails.mPageNumber directly as the index into mQuranPageList and for the presence
     * check. Progress counts only the page's ayahs; the basmalah fetch is neither counted nor
     * checked.
     */
    private int downloadPage(int folder) {
        if (!Utils.isStorageAvailable(2)) {
            return STORAGE_NOT_AVAILABLE;
        }

        QuranPage quranPage = QuranHandler.mQuranPageList.get(mAyahDetails.mPageNumber);
        QuranReader quranReader = null;

        mTotalDownloads = quranPage.mQuranAyahList.size();

        if (Utils.checkPageDownloaded(mAyahDetails.mPageNumber, "" + folder)) {
            return ALREADY_AVAILABLE;
        }

        quranReader = QuranHandler.mFolderToQuranReadersList.get(folder);

        // save basmallah
        Utils.saveQuranAyahAudio(quranReader.mUrl, 
            1, 1, "" + folder);

        // save audio file for each ayah
        for (int i = 0; i < mTotalDownloads && !mStopFetching; i++) {

            QuranAyah ayah = quranPage.mQuranAyahList.get(i);
            if (!Utils.saveQuranAyahAudio(quranReader.mUrl, 
                    ayah.mSurahNumber + 1, ayah.mAyahNumberInSurah, "" + folder)) {
                // the download failed for the ayah
                mNumberOfFailures++;
            }

            // i is 0-based, so i + 1 ayahs are done: the last of 15 ends at 15 * 100 / 15 = 100%.
            publishProgress(i + 1);
        }
        return DOWNLOAD_SUCCESS;
    }

    /**
     * Ayahs are numbered from 1 to numberOfAyahs. Each publish carries the surah number so the
     * dialog can name the surah; for example, ayah 3 of 7 shows 3 * 100 / 7 = 42%.
     */
    private int downloadFullSurah(int folder, int surahNumber, int numberOfAyahs) {
        if (!Utils.isStorageAvailable(30)) {
            return STORAGE_NOT_AVAILABLE;
        }

        // Set before the presence check so the dialog has its denominator from the first ayah on.
        mTotalDownloads = numberOfAyahs;

        if (Utils.checkSurahDownloaded(surahNumber, numberOfAyahs, "" + folder)) {
            return ALREADY_AVAILABLE;
        }

        QuranReader quranReader = QuranHandler.mFolderToQuranReadersList.get(folder);

        // save basmallah
        Utils.saveQuranAyahAudio(quranReader.mUrl, 
            1, 1, "" + folder);

        // save audio file for each ayah
        for (int i = 1; i <= numberOfAyahs && !mStopFetching; i++) {

            if (!Utils.saveQuranAyahAudio(quranReader.mUrl, 
                    surahNumber, i, "" + folder)) {
                // the download failed for the ayah
                mNumberOfFailures++;
            }

            publishProgress(i, surahNumber);
        }

        return DOWNLOAD_SUCCESS;
    }

    /**
     * The page number is shifted by one: page index 4 fetches Page005.mp3 into
     * AUDIO_DIR/<folder>/5.audio and is checked under 5.
     */
    private int downloadContinuousPage(int folder) {
        if (!Utils.isStorageAvailable(2)) {
            return STORAGE_NOT_AVAILABLE;
        }

        if (Utils.checkContinousPageDownloaded(mAyahDetails.mPageNumber + 1, folder + "")) {
            return ALREADY_AVAILABLE;
        }

        String url = QuranHandler.mFolderToQuranReadersList.get(folder).mUrl 
                    + String.format(Locale.ENGLISH, "Page%03d.mp3", mAyahDetails.mPageNumber + 1);
        String pageFile = Constants.AUDIO_DIR 
            + folder + "/" + (mAyahDetails.mPageNumber + 1) + ".audio";

        // The callback's values go to publishProgress unchanged and are read as percentages,
        // because mIsMB is set. A failed fetch is counted and also returned as DOWNLOAD_FAILED.
        boolean result = Utils.fetchClosableContent(
                            url, 
                            pageFile,
                            new OnUpdateProgress() {
                                @Override
                            public void onUpdateProgress(int progress) {
                    				Log.e("test", "progress: "+progress);
                                    DownloadInBackground.this.publishProgress(progress);
                                }
                            }
                        );

        if (!result) {
            // the download failed
            mNumberOfFailures++;
            return DOWNLOAD_FAILED;
        }

        return DOWNLOAD_SUCCESS;
    }

    /**
     * Takes a 1-based surah number and fetches one file per page from the surah's first listed
     * page to its last, both plus one. The surah's page list must not be empty.
     */
    private int downloadContinuousSurah(int folder, final int surahNumber) {
        if (!Utils.isStorageAvailable(30)) {
            return STORAGE_NOT_AVAILABLE;
        }

        ArrayList<Integer> surahPages = QuranHandler.mQuranSurahList.get(surahNumber - 1).mQuranPageList;
        final int startPage = surahPages.get(0) + 1;
        final int endPage = surahPages.get(surahPages.size() - 1) + 1;

        if (Utils.checkContinuousSurahDownloaded(startPage, endPage, folder + "")) {
            return ALREADY_AVAILABLE;
        }

        QuranReader reader = QuranHandler.mFolderToQuranReadersList.get(folder);
        for (int pageNumber = startPage; pageNumber <= endPage && !mStopFetching; pageNumber++) {
            // Share of this surah's pages already done. For pages 2 to 5 (four pages), page 3
            // gives 1 / 4 = 0.25.
            final float finishedShare = (float)(pageNumber - startPage)/(endPage - startPage + 1);

            String url = reader.mUrl 
                    + String.format(Locale.ENGLISH, "Page%03d.mp3", pageNumber);
            String pageFile = Constants.AUDIO_DIR 
                + folder + "/" + pageNumber + ".audio";

            boolean result = Utils.fetchClosableContent(
                    url, 
                    pageFile,
                    new OnUpdateProgress() {
                        @Override
                        public void onUpdateProgress(int progress) {
                            // Adds this page's percent divided by the page count, using integer
                            // division. Page 3 of 2 to 5 at 60% gives 25 + 60 / 4 = 40.
                            publishProgress((int)(finishedShare * 100 + progress / (endPage - startPage + 1)), surahNumber);
                        }
                    });

            // A failed page is only counted: the loop moves on to the next page, and the method
            // still returns DOWNLOAD_SUCCESS.
            if (!result) {
                // fail to write to file
                mNumberOfFailures++;
            }
        }
        return DOWNLOAD_SUCCESS;
    }

    /**
     * Runs on the UI thread. The dialog is nulled after it is dismissed, so a later stopDownload
     * skips cancelling it.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        try {
            if ((mDialog != null) && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            // nothing
        }

        if (result != null) {
            if (result == ALREADY_AVAILABLE) {
                Toast.makeText(mActivity.getApplicationContext(), 
                    R.string.audio_files_available, Toast.LENGTH_SHORT).show();
            } else if (result == STORAGE_NOT_AVAILABLE) {
                Toast.makeText(mActivity.getApplicationContext(), 
                    R.string.storage_not_available, Toast.LENGTH_LONG).show();
            }
        }

        // Failures counted before a user stop are not reported.
        if (mNumberOfFailures > 0 && !mStopFetching) {
            Toast.makeText(mActivity.getApplicationContext(), 
                mNumberOfFailures + " " + mActivity.getString(R.string.error_in_audio_batch_download), Toast.LENGTH_LONG).show();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // enable screen rotation
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Cancelling the dialog runs its cancel listener. The connections are closed and the flag is
     * set here as well, for when the dialog is already null.
     */
    public void stopDownload() {
        if (mDialog != null) {
            mDialog.cancel();
        }
        // stop all connections
        Utils.closeCurrentConnections();
        mStopFetching = true;
    }
}
