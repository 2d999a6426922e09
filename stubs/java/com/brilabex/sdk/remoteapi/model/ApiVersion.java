/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.model.ApiVersion (not in this
 * repository): the SDK's build number and version, as Api.getSdkVersion() builds it.
 */
package com.brilabex.sdk.remoteapi.model;

public class ApiVersion {
	private final String mBuild;
	private final String mVersion;

	public ApiVersion(String build, String version) {
		mBuild = build;
		mVersion = version;
	}
}
