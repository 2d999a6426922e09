/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.ApiCallback (not in this repository):
 * what Api tells the app about its connection to the navigation service and the service's events.
 */
package com.brilabex.sdk.remoteapi;

public interface ApiCallback {

	void onServiceConnected();

	void onServiceDisconnected();

	/** An event from the navigation service, e.g. 1010 application started, 1100 application exit. */
	void onEvent(int eventType, String data);
}
