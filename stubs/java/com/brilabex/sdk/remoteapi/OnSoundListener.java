/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.OnSoundListener (not in this repository):
 * told when the navigation service's sound is muted or unmuted.
 */
package com.brilabex.sdk.remoteapi;

public interface OnSoundListener {

	void onSound(boolean mute);
}
