package com.ralmeto.holy.quran.ui.activities;

/**
 * Khatm reading: the Quran viewer, opened at the first page.
 */
public class KhatmQuranViewerActivity extends QuranViewerActivity {
}
