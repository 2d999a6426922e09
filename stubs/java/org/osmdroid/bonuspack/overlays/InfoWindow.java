// Stands in for the osmbonuspack overlay InfoWindow (org.osmdroid.bonuspack.overlays.InfoWindow): a bubble view,
// inflated from a layout, that osmdroid 4.2's MapView lays out at a GeoPoint (MapView.LayoutParams).
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {
	protected View mView;
	protected boolean mIsVisible;
	protected MapView mMapView;
	Object mOpenedFor;

	public InfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, (ViewGroup) mapView.getParent(), false);
	}

	/** Shows the bubble for item, its bottom centre at position moved by offsetX/offsetY pixels. */
	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		mOpenedFor = item;
		onOpen(item);
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
		mMapView.addView(mView, lp);
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			mOpenedFor = null;
			((ViewGroup) mView.getParent()).removeView(mView);
			onClose();
		}
	}

	public boolean isOpen() {
		return mIsVisible;
	}

	public abstract void onOpen(Object item);

	public abstract void onClose();
}
