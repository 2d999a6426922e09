/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.OnTtsListener (not in this repository):
 * given the text the navigation service speaks.
 */
package com.brilabex.sdk.remoteapi;

public interface OnTtsListener {

	void onTts(String ttsData);
}
