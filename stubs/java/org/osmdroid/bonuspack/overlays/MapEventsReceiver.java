// Stands in for the osmbonuspack overlay MapEventsReceiver (org.osmdroid.bonuspack.overlays.MapEventsReceiver):
// what MapEventsOverlay tells of a tap or a long press on the map.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {
	boolean singleTapConfirmedHelper(GeoPoint p);

	boolean longPressHelper(GeoPoint p);
}
