/*
 * Callback through which MyLocationManager delivers location fixes and status messages.
 */
package com.telrenex.android;

import android.location.Location;

public interface OnLocationDetectectionListener {
	void onLocationDetected(Location location);
}
