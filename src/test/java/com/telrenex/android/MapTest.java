package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map of the driving screen: route, stops, the bus, other buses, bubbles and the map buttons. */
public class MapTest extends AppTest {
	main m;

	void at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(5);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Bundle x = new Bundle();
		x.putInt("satellites", 8);
		l.setExtras(x);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.run(3600);
	}

	/** A finger tap on the map at the given place. */
	void tapMap(MapView map, GeoPoint p) {
		Point px = map.getProjection().toPixels(p, null); // map pixels: less the scroll, on the view
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px.x, px.y, 0));
		host.run(800);
	}

	/** Receivers of the driving screen registered for the action. */
	long receivers(String action) {
		return shadowOf(host.app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction(action) && w.broadcastReceiver.getClass().getName().startsWith(main.class.getName() + "$")).count();
	}

	@Test
	public void mapShowsTheRouteStopsTheBusAndOtherBuses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showMap", true).putBoolean("showAllBuses", true)
				.putBoolean("allowCache", true).commit();
		m = toMain(11, 22, 31);
		ServerLinkTest.otherBusAt(44.98150, -93.25750);
		m.findViewById(R.id.mapToggleButton).performClick();
		host.run(1500);
		MapView map = m.mMapView;
		assertEquals(View.VISIBLE, map.getVisibility());

		at(44.97700, -93.26500);
		assertNotNull(m.waypointsPath);
		assertEquals(4, m.allMarkers.getItems().size());
		assertEquals("Central Station", ((Marker) m.allMarkers.getItems().get(0)).getTitle());
		assertEquals(44.977, m.busMarker.getPosition().getLatitude(), 1e-4);
		at(44.97850, -93.26250);
		assertEquals(44.9785, m.busMarker.getPosition().getLatitude(), 1e-4);
		assertEquals(-93.2625, m.busMarker.getPosition().getLongitude(), 1e-4);

		// the other bus of the account, from what its device posted
		assertTrue(host.until(() -> m.allBuses != null && m.allBuses.getItems().stream()
				.anyMatch(o -> Math.abs(((Marker) o).getPosition().getLatitude() - 44.9815) < 1e-4), 30000));

		// a settings refresh, then a pause and resume: one receiver each for other buses and the server's notes
		host.app.sendBroadcast(new Intent("PassioServicePrefChanged"));
		host.run(1500);
		assertEquals(1, receivers("PassioServiceAllBuses"));
		assertEquals(1, receivers("PassioServiceDone"));
		host.controllers.get(m).pause();
		host.run(1500);
		host.controllers.get(m).resume();
		host.run(1500);
		assertEquals(1, receivers("PassioServiceAllBuses"));
		assertEquals(1, receivers("PassioServiceDone"));

		// zoomed in by the driver: a tap on the City Library stop opens its bubble
		map.getController().setZoom(16);
		m.findViewById(R.id.buttonLocateMe).performClick(); // tracking off, then on again
		assertFalse(m.buttonLocateme.isChecked());
		m.findViewById(R.id.buttonLocateMe).performClick();
		host.run(1500);
		assertTrue(m.buttonLocateme.isChecked());
		map.getController().setCenter(new GeoPoint(44.98300, -93.25500)); // the driver pans ahead
		host.pump();
		tapMap(map, new GeoPoint(44.98300, -93.25500));
		assertTrue(m.infoWindow.isOpen());
		assertEquals("City Library", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
		assertEquals("Jump to the stop", ((TextView) map.findViewById(R.id.bubble_subdescription)).getText().toString());
		png(m, "map");

		// map buttons: route off and on, online refused by the settings, cache counts the tiles
		m.findViewById(R.id.buttonMapRoute).performClick();
		host.pump();
		assertNull(m.allMarkers);
		m.findViewById(R.id.buttonMapRoute).performClick();
		host.pump();
		assertEquals(4, m.allMarkers.getItems().size());
		m.findViewById(R.id.buttonMapOnline).performClick();
		host.pump();
		assertFalse(m.buttonMapOnline.isChecked());
		assertFalse(map.useDataConnection());
		m.findViewById(R.id.buttonCacheMap).performClick();
		answer("Just this area");
		host.pump();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString(), shadowOf(d).getMessage().toString().matches("(?s)Will download \\d+ tiles.*"));
	}
}
