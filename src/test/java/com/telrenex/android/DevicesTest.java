package com.telrenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import com.brilabex.fleet.BrilabexService;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The navigation app that main drives (a stand-in of it here). */
public class DevicesTest extends AppTest {

	boolean logged(String text) {
		return ShadowLog.getLogsForTag("djd").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void navigationAppConnectsAndShowsTheBusPosition() {
		// the navigation app is installed: the host binds its service for the SDK's intent
		ComponentName cn = new ComponentName("com.brilabex.fleet", "com.brilabex.fleet.BrilabexService");
		Intent bind = new Intent("com.brilabex.intent.action.BIND_REMOTE").setComponent(cn);
		BrilabexService nav = new BrilabexService();
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, nav.onBind(bind));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showBrilabexMap", true).commit();
		PartsTest.gps(host);
		main m = toMain(11, 22, 31);
		assertTrue(host.until(() -> logged("brilabex ApiCallback onServiceConnected"), 5000));

		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(44.98123);
		l.setLongitude(-93.26456);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.pump();

		m.findViewById(R.id.mapToggleButton).performClick();
		host.pump();
		assertTrue(nav.isRunning());
		// the app's start event reaches main through the callback it registered on connecting
		assertTrue(host.until(() -> logged("brilabex ApiCallback onEvent"), 5000));
		assertArrayEquals(new int[] {(int) (-93.26456 * 100000), (int) (44.98123 * 100000)}, nav.getLastShownPosition());
		assertEquals(1000, nav.getLastShownZoomLevel());
		assertNotNull(host.service(headService.class));
	}

	@Test
	public void withoutTheNavigationAppTheMapButtonReportsAnError() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showBrilabexMap", true).commit();
		main m = toMain(11, 22, 31);
		m.findViewById(R.id.mapToggleButton).performClick();
		host.pump();
		assertEquals("Brilabex map error", ShadowToast.getTextOfLatestToast());
		assertNull(host.service(headService.class));
	}
}
