package com.ralmeto.holy.quran.imageloader;

import android.app.IntentService;
import android.content.Intent;

import com.ralmeto.holy.quran.utils.Utils;

/**
 * Fetches page images one task at a time. An ACTION_ADD_TASK intent carries the image URL, the
 * path to save it to and the 0-based page; when the fetch succeeds,
 * ACTION_BROADCAST_TASK_FINISHED is broadcast with the page.
 */
public class ImageFetcherTaskHandler extends IntentService {
    public static final String ACTION_ADD_TASK = "com.ralmeto.holy.quran.imageloader.ACTION_ADD_TASK";
    public static final String ACTION_BROADCAST_TASK_FINISHED = "com.ralmeto.holy.quran.ACTION_BROADCAST_TASK_FINISHED";
    public static final String EXTRA_IMAGE_URL = "com.ralmeto.holy.quran.imageloader.EXTRA_IMAGE_URL";
    public static final String EXTRA_IMAGE_PATH = "com.ralmeto.holy.quran.imageloader.EXTRA_IMAGE_PATH";
    public static final String EXTRA_PAGE_NUMBER = "com.ralmeto.holy.quran.imageloader.EXTRA_PAGE_NUMBER";

    public ImageFetcherTaskHandler() {
        super("ImageFetcherTaskHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_ADD_TASK.equals(intent.getAction()))
            return;
        if (Utils.fetchClosableContent(intent.getStringExtra(EXTRA_IMAGE_URL),
                intent.getStringExtra(EXTRA_IMAGE_PATH), null)) {
            Intent finished = new Intent(ACTION_BROADCAST_TASK_FINISHED);
            finished.putExtra(EXTRA_PAGE_NUMBER, intent.getIntExtra(EXTRA_PAGE_NUMBER, -1));
            sendBroadcast(finished);
        }
    }
}
