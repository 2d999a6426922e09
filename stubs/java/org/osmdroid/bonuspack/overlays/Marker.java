// Stands in for the osmbonuspack overlay Marker (org.osmdroid.bonuspack.overlays.Marker), built on osmdroid 4.2's Overlay:
// an icon drawn at a GeoPoint; a tap on it opens its info window (bubble) above it.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {
	public static final float ANCHOR_CENTER = 0.5f, ANCHOR_BOTTOM = 1.0f;

	protected GeoPoint mPosition = new GeoPoint(0.0, 0.0);
	protected Drawable mIcon;
	protected float mAnchorU = ANCHOR_CENTER, mAnchorV = ANCHOR_BOTTOM;
	protected float mAlpha = 1.0f;
	protected String mTitle, mSnippet, mSubDescription;
	protected Object mRelatedObject;
	protected InfoWindow mInfoWindow;
	protected boolean mPanToView;
	private final Point mPositionPixels = new Point();

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setPosition(GeoPoint position) { mPosition = position.clone(); }
	public GeoPoint getPosition() { return mPosition; }
	public void setIcon(Drawable icon) { mIcon = icon; }
	public void setAnchor(float anchorU, float anchorV) { mAnchorU = anchorU; mAnchorV = anchorV; }
	public void setAlpha(float alpha) { mAlpha = alpha; }
	public void setTitle(String title) { mTitle = title; }
	public String getTitle() { return mTitle; }
	public void setSnippet(String snippet) { mSnippet = snippet; }
	public String getSnippet() { return mSnippet; }
	public void setSubDescription(String subDescription) { mSubDescription = subDescription; }
	public String getSubDescription() { return mSubDescription; }
	public void setRelatedObject(Object relatedObject) { mRelatedObject = relatedObject; }
	public Object getRelatedObject() { return mRelatedObject; }
	public void setInfoWindow(InfoWindow infoWindow) { mInfoWindow = infoWindow; }
	public void setPanToView(boolean panToView) { mPanToView = panToView; }

	/** Takes the marker off the map, closing its bubble if it shows this marker. */
	public void remove(MapView mapView) {
		mapView.getOverlays().remove(this);
		if (mInfoWindow != null && mInfoWindow.isOpen() && mInfoWindow.mOpenedFor == this)
			mInfoWindow.close();
	}

	/** Opens the info window with its bottom centre at the top centre of the icon. */
	public void showInfoWindow() {
		if (mInfoWindow == null)
			return;
		int w = mIcon == null ? 0 : mIcon.getIntrinsicWidth(), h = mIcon == null ? 0 : mIcon.getIntrinsicHeight();
		mInfoWindow.open(this, mPosition, (int) ((ANCHOR_CENTER - mAnchorU) * w), (int) (-mAnchorV * h));
	}

	/** Screen rectangle of the icon, or null when there is nothing to draw. */
	private Rect iconBounds(MapView mapView) {
		if (mIcon == null || mPosition == null)
			return null;
		mapView.getProjection().toPixels(mPosition, mPositionPixels);
		int w = mIcon.getIntrinsicWidth(), h = mIcon.getIntrinsicHeight();
		int left = mPositionPixels.x - (int) (w * mAnchorU), top = mPositionPixels.y - (int) (h * mAnchorV);
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Rect r = iconBounds(mapView);
		if (r == null)
			return;
		mIcon.setBounds(r);
		mIcon.setAlpha((int) (mAlpha * 255));
		canvas.save();
		// the map canvas is turned with the map: keep the icon upright
		canvas.rotate(-mapView.getMapOrientation(), mPositionPixels.x, mPositionPixels.y);
		mIcon.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		Rect r = iconBounds(mapView);
		if (r == null || !r.contains((int) event.getX(), (int) event.getY()))
			return false;
		showInfoWindow();
		if (mPanToView)
			mapView.getController().animateTo(mPosition);
		return true;
	}
}
