/*
 * Requests and abandons music-stream audio focus with itself as the listener. It turns each focus
 * change into a call on the MusicFocusable passed in, and ignores changes while that focusable is
 * null.
 */
package com.telrenex.android;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class MusicFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager mAM;
	MusicFocusable mFocusable;

	/** Creates a helper that reports focus changes to the given focusable. */
	public MusicFocusHelper(Context ctx, MusicFocusable focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}
	/** Request audio focus. */
	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}

	/** No longer request focus. */
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
	}


	@Override
	public void onAudioFocusChange(int focusChange) {


		if (mFocusable != null) {

			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d("djd", "MusicFocusHelper onAudioFocusChange, focusChange=0");
				mFocusable.onGainedAudioFocus();
				break;
			// Permanent loss falls through into the transient case, so both log lines appear and
			// onLostAudioFocus(false) is called.
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d("djd", "MusicFocusHelper onAudioFocusChange, focusChange=1");
				// falls through
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.d("djd", "MusicFocusHelper onAudioFocusChange, focusChange=2");
				mFocusable.onLostAudioFocus(false);
				break;
			// Only this case reports canDuck as true; it then runs into default, which just
			// breaks.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d("djd", "MusicFocusHelper onAudioFocusChange, focusChange=3");
				mFocusable.onLostAudioFocus(true);
			default:
				break;
			}

		}
	}
}
