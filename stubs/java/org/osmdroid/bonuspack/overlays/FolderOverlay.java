// Stands in for the osmbonuspack overlay FolderOverlay (org.osmdroid.bonuspack.overlays.FolderOverlay): a group of
// osmdroid 4.2 overlays drawn together, passing touches to them (topmost first).
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

import java.util.List;

public class FolderOverlay extends Overlay {
	protected OverlayManager mOverlayManager = new OverlayManager(null);

	public FolderOverlay(Context ctx) {
		super(ctx);
	}

	public List<Overlay> getItems() {
		return mOverlayManager;
	}

	public boolean add(Overlay item) {
		return mOverlayManager.add(item);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// OverlayManager draws the shadow pass and then the normal pass of each item
		if (!shadow)
			mOverlayManager.onDraw(canvas, mapView);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return isEnabled() && mOverlayManager.onSingleTapConfirmed(e, mapView);
	}

	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return isEnabled() && mOverlayManager.onLongPress(e, mapView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return isEnabled() && mOverlayManager.onTouchEvent(e, mapView);
	}
}
