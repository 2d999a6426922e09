// Stands in for the osmbonuspack overlay MapEventsOverlay (org.osmdroid.bonuspack.overlays.MapEventsOverlay): an
// osmdroid 4.2 overlay that draws nothing and hands taps and long presses on the map, as GeoPoints, to a receiver.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapEventsOverlay extends Overlay {
	private final MapEventsReceiver mReceiver;

	public MapEventsOverlay(Context ctx, MapEventsReceiver receiver) {
		super(ctx);
		mReceiver = receiver;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	private GeoPoint at(MotionEvent e, MapView mapView) {
		return (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return mReceiver.singleTapConfirmedHelper(at(e, mapView));
	}

	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return mReceiver.longPressHelper(at(e, mapView));
	}
}
