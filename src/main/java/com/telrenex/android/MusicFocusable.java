package com.telrenex.android;

/**
 * Signifies that a music application can respond to gaining and losing 
 * audio focus.
 */
public interface MusicFocusable {
   /** Signals that audio focus was gained. */
   public void onGainedAudioFocus();
   /** Signals that audio focus was lost. */
   public void onLostAudioFocus(boolean canDuck);
}
