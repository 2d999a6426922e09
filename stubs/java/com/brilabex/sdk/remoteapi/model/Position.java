/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.model.Position (not in this repository):
 * a map position as longitude and latitude in degrees × 100000.
 */
package com.brilabex.sdk.remoteapi.model;

public class Position {
	private int mLongitude;
	private int mLatitude;

	public Position(int longitude, int latitude) {
		setPosition(longitude, latitude);
	}

	public void setPosition(int longitude, int latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
	}

	public int getLongitude() {
		return mLongitude;
	}

	public int getLatitude() {
		return mLatitude;
	}
}
