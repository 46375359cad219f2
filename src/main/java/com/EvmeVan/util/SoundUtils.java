/*
 * Plays one sound at a time through a single MediaPlayer held by a process-wide singleton. Each
 * play call stops and releases the previous player, then starts a new one only when the ringer is
 * in normal mode and the "sound" preference is on.
 */
package com.EvmeVan.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class SoundUtils {
	private MediaPlayer mediaPlayer;
	private static final SoundUtils instance = new SoundUtils();

	private SoundUtils() {
	}

	public static SoundUtils getInstance() {
		return instance;
	}

	public void play(Activity activity, int rawSound) {
		// The previous player is released even when the new sound is muted, so muting also cuts
		// off one already playing.
		stopPrevious();
		if (isSoundEnabled(activity)) {
			mediaPlayer = MediaPlayer.create(activity, rawSound);
			mediaPlayer.start();
		}
	}

	public void play(Activity activity, Uri soundUri) {
		stopPrevious();
		if (isSoundEnabled(activity)) {
			mediaPlayer = MediaPlayer.create(activity, soundUri);
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	}

	private boolean isSoundEnabled(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return false;
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			// Defaults to true when the preference was never written.
			return sp.getBoolean("sound", true);
		}
	}

	private void stopPrevious() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
		} catch (IllegalStateException ex) {
			Log.e("LTG", "Cannot release media player", ex);
		}
	}
}
