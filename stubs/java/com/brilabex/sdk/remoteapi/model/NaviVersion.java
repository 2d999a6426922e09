/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.model.NaviVersion (not in this
 * repository): the navigation application's version as the two strings its service reports.
 */
package com.brilabex.sdk.remoteapi.model;

public class NaviVersion {
	private final String mVersion;
	private final String mBuild;

	public NaviVersion(String version, String build) {
		mVersion = version;
		mBuild = build;
	}
}
