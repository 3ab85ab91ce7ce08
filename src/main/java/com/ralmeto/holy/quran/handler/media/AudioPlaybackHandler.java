package com.ralmeto.holy.quran.handler.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;

/**
 * Plays the chosen reader's recitation from the files Utils downloads: an ayah, the basmala and
 * then an ayah, or a continuous reader's page. It also shows and hides the audio controls, whose
 * height is WRAP_CONTENT while shown and 0 while hidden.
 */
public class AudioPlaybackHandler {
	public boolean mIsPlaying = false;
	public boolean mIsPaused = false;
	/**
	 * The chosen reader's folder name, "-1" while none is chosen.
	 */
	public String mCurrentQuranReader = "-1";
	private MediaPlayer mMediaPlayer;

	/**
	 * Chooses the reader at the given position of QuranHandler.mQuranReadersList and stores it.
	 */
	public void selectQuranReader(Activity activity, int position) {
		mCurrentQuranReader = QuranHandler.mQuranReadersList.get(position).mFolderName;
		Utils.setSelectedReader(activity, mCurrentQuranReader);
	}

	private String readerFile(String name) {
		return Constants.AUDIO_DIR + mCurrentQuranReader + "/" + name + ".audio";
	}

	/**
	 * ayah and surah are 3-digit numbers, the surah 1-based: "002", "255".
	 */
	public boolean isAyahAvailable(String ayah, String surah) {
		return new File(readerFile(surah + ayah)).exists();
	}

	public boolean isContinuousPageAvailable(int page) {
		return new File(readerFile("" + page)).exists();
	}

	public boolean playAyah(Activity activity, String ayah, String surah,
			MediaPlayer.OnCompletionListener listener) {
		return playFile(readerFile(surah + ayah), listener);
	}

	/**
	 * Plays the basmala (surah 1, ayah 1), then the ayah.
	 */
	public boolean playBasmalaAyah(final Activity activity, final String ayah, final String surah,
			final MediaPlayer.OnCompletionListener listener) {
		return playFile(readerFile("001001"), new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (!playAyah(activity, ayah, surah, listener))
					listener.onCompletion(mp);
			}
		});
	}

	/**
	 * Plays a continuous reader's 1-based page.
	 */
	public boolean playPage(Activity activity, int page, MediaPlayer.OnCompletionListener listener) {
		return playFile(readerFile("" + page), listener);
	}

	private boolean playFile(String path, MediaPlayer.OnCompletionListener listener) {
		releasePlayer();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.start();
			return true;
		} catch (Exception e) {
			releasePlayer();
			return false;
		}
	}

	/**
	 * Resumes the current clip.
	 */
	public void play() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
			mMediaPlayer.start();
	}

	/**
	 * Pauses for a recreation or a loss of audio focus; playback still counts as playing.
	 */
	public void orientationPause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
	}

	public void tooglePlayPause(ImageButton button) {
		if (mMediaPlayer == null)
			return;
		mIsPaused = !mIsPaused;
		if (mIsPaused)
			mMediaPlayer.pause();
		else
			mMediaPlayer.start();
		button.setImageResource(mIsPaused ? R.drawable.ic_audio_play : R.drawable.ic_audio_pause);
	}

	public void stopQuranAudioPlayback() {
		releasePlayer();
		mIsPlaying = false;
		mIsPaused = false;
	}

	public void release() {
		stopQuranAudioPlayback();
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void show(Activity activity) {
		setControlsHeight(activity, ViewGroup.LayoutParams.WRAP_CONTENT);
		((ImageButton) activity.findViewById(R.id.pause_ayah_button))
				.setImageResource(mIsPaused ? R.drawable.ic_audio_play : R.drawable.ic_audio_pause);
	}

	public void hide(Activity activity) {
		setControlsHeight(activity, 0);
	}

	private void setControlsHeight(Activity activity, int height) {
		View controls = activity.findViewById(R.id.audio_controls_content);
		ViewGroup.LayoutParams params = controls.getLayoutParams();
		params.height = height;
		controls.setLayoutParams(params);
	}
}
