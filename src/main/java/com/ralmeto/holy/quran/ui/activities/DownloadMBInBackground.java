/*
 * Fetches one file from mUrl to mContentPath as an AsyncTask, unzipping it afterwards if asked,
 * while a progress dialog shows the percentage and rotation is locked. onPreExecute checks storage
 * first; if space is short, it toasts and raises the stop flag, so doInBackground returns
 * DOWNLOAD_FAILED without fetching. The fetch runs under a full wake lock. onPostExecute reports
 * true or false to the listener and shows an error toast on failure.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.utils.OnFinishedDownloadListener;
import com.ralmeto.holy.quran.utils.OnUpdateProgress;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.IOException;

public class DownloadMBInBackground extends AsyncTask<Integer, Integer, Integer> {

    private static final int DOWNLOAD_FAILED = -1;
    private static final int DOWNLOAD_SUCCESS = 0;

    private Activity mActivity;
    private OnFinishedDownloadListener mOnFinishedDownloadListener;
    /**
     * mStopFetching is read only once, at the start of doInBackground. mIsZipFile asks for an
     * unzip after a successful fetch.
     */
    private boolean mStopFetching = false, mIsZipFile;
    private String mUrl, mContentPath;
    private ProgressDialog mDialog;

    /**
     * The listener may be null, in which case neither the outcome nor the error toast is reported.
     */
    public DownloadMBInBackground(Activity activity, String url,
    							  String contentPath, boolean isZipFile,
    							  OnFinishedDownloadListener onFinishedDownloadListener) {
        mDialog = new ProgressDialog(activity);
        mActivity = activity;
        mUrl = url;
        mContentPath = contentPath;
        mIsZipFile = isZipFile;
        mOnFinishedDownloadListener = onFinishedDownloadListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With too little storage, no dialog appears and the listener later receives false.
        if (!Utils.isStorageAvailable(25)) {
            Toast.makeText(mActivity, R.string.storage_not_available, Toast.LENGTH_LONG).show();
            mStopFetching = true;
            return;
        }
		mDialog.setMessage(mActivity.getText(R.string.downloading_title));
		mDialog.setIndeterminate(false);
        mDialog.setMax(100);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A cancel closes open connections through Utils and raises the flag.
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

		int progressPercent = progress[0];
		// Exactly 100 turns the bar indeterminate, and it stays that way until onPostExecute,
		// which covers the unzip when one was requested.
		if (progressPercent == 100) {
			mDialog.setIndeterminate(true);
		} else {
			mDialog.setProgress(progressPercent);
		}
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        if (mStopFetching) {
            return DOWNLOAD_FAILED;
        }
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // Acquire a wakelock 
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
            "holy_quran");
        // The lock is held for the fetch and any unzip, and is released below whichever way
        // downloadMB ends.
        wl.acquire();
        
        int downloadResult;
        
        try {
        	// An IOException from downloadMB becomes DOWNLOAD_FAILED instead of ending the task.
        	downloadResult = downloadMB();
        } catch (IOException e) {
        	downloadResult = DOWNLOAD_FAILED;
        }

		if (wl != null && wl.isHeld()) {
            wl.release();
    	}
    	
        return downloadResult;
    }
    
    private int downloadMB() throws IOException {
    	boolean result = Utils.fetchClosableContent(
                            mUrl, 
                            mContentPath,
                            new OnUpdateProgress() {
                                @Override
                            	public void onUpdateProgress(int progress) {
                                    DownloadMBInBackground.this.publishProgress(progress);
                                }
                            }
                        );
        
        // The return value reflects only the fetch; an unzip either completes or throws.
        if (result && mIsZipFile) {
        	// file downloaded and unzip requested
        	Utils.unzip(mContentPath);
        }
        
        return result? DOWNLOAD_SUCCESS : DOWNLOAD_FAILED;
    }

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
        
        if (mOnFinishedDownloadListener != null) {
        	// Any result other than DOWNLOAD_SUCCESS reports false and shows a generic error
        	// toast.
        	if (result == null || result != DOWNLOAD_SUCCESS) {
        		mOnFinishedDownloadListener.onFinishedDownload(false);
        		Toast.makeText(mActivity.getApplicationContext(), 
                    R.string.error_occured, Toast.LENGTH_LONG).show();
        	} else {
            	mOnFinishedDownloadListener.onFinishedDownload(true);
            }
        }

        // enable screen rotation
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
