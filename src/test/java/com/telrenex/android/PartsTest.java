package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The helper parts the screens use: walkthrough, stored password, memory figures, clock sync. */
public class PartsTest extends AppTest {

	SharedPreferences prefs() {
		return host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE);
	}

	SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	static void gps(Host host) {
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The walkthrough overlay on the screen, or null. */
	static ShowcaseView overlay(Activity a) {
		return find(a.getWindow().getDecorView());
	}

	static ShowcaseView find(View v) {
		if (v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE) return (ShowcaseView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			ShowcaseView s = find(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return null;
	}

	/** Touches the overlay where it draws NEXT (bottom right) or Skip (top right), as a finger does. */
	void press(Activity a, boolean next) {
		View d = a.getWindow().getDecorView();
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		ShowcaseView s = overlay(a);
		float m = 20 * a.getResources().getDisplayMetrics().density, x = s.getWidth() - m, y = next ? s.getHeight() - m : m;
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.pump();
	}

	@Test
	public void walkthroughStepsAndSkipsOnDriversRoutesAndLogin() {
		int from = server.logs().size();
		signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		tap(11);
		drivers d = screen(drivers.class);
		assertNull(overlay(d));
		d.findViewById(R.id.buttonTraining).performClick();
		answer("Showcase");
		host.pump();
		assertTrue(settings().getBoolean("omitLog", false)); // training
		assertNotNull(overlay(d));
		assertEquals(0, prefs().getInt("showCaseStatedrivers", -9));
		press(d, true);
		assertEquals(1, prefs().getInt("showCaseStatedrivers", -9));
		press(d, false);
		assertNull(overlay(d));
		assertTrue(prefs().getBoolean("showCaseState", false));

		tap(22);
		routes r = screen(routes.class);
		host.pump();
		// training: the driver's sign-in is not logged; once the outbox is sent, the server has no type-10 row
		assertTrue(host.until(() -> DatabaseUtils.longForQuery(routes.db, "select count(*) from logs", null) == 0, 15000));
		assertTrue(server.logs().subList(from, server.logs().size()).stream().noneMatch(e -> ((Number) e.get("logType")).intValue() == 10));
		assertNotNull(overlay(r));
		assertEquals(0, prefs().getInt("showCaseStateroutes", -9));
		press(r, true);
		press(r, true);
		assertEquals(2, prefs().getInt("showCaseStateroutes", -9));
		host.run(600); // its pointer animation starts after half a second
		press(r, false);
		assertNull(overlay(r));

		// the launcher shows its own steps
		login l = host.start(login.class, null);
		assertNotNull(overlay(l));
		press(l, true);
		press(l, true);
		assertEquals(2, prefs().getInt("showCaseStatelogin", -9));
		press(l, false);
		assertNull(overlay(l));
	}

	@Test
	public void passwordIsStoredEncryptedAndTheNextLoginSendsItPlain() {
		login first = signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		assertTrue(host.until(first::isDestroyed, 5000)); // its finish follows the next screen
		String stored = prefs().getString("password", ""), token = prefs().getString("token", "");
		assertNotEquals("", stored);
		assertNotEquals("demo1234", stored);
		assertTrue(!stored.contains("demo1234"));
		// the launcher again: it signs in with what it stored; the server takes only the plain password
		login l = host.start(login.class, null);
		assertTrue(host.until(l::isDestroyed, 15000)); // signed in, it moves on to the next screen
		assertNotEquals(token, prefs().getString("token", ""));
		assertEquals(stored, prefs().getString("password", ""));
		assertEquals(stored, ((TextView) l.findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void deviceStatusCarriesTheMemoryFiguresAndClockSyncFallsBackWithoutAnAnswer() {
		// the tablet's storage: internal 1.9 GB (976.5 MB free), SD card 3.8 GB (390.6 MB free)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 500000, 250000, 250000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100000, 100000);
		main m = toMain(11, 22, 31);
		int deviceId = prefs().getInt("deviceId", -1);
		int event = server.queueEvent(deviceId, "{\"type\":\"info\"}");
		m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.pump();
		String info = ((TextView) m.findViewById(R.id.newSystemScreenInfo3TV2)).getText().toString();
		assertTrue(info, info.contains("\nSD: 3.8 GB free 390.6 MB\nMem: 1.9 GB free 976.5 MB\n"));
		// the upload button asks for the dispatcher's events: main answers "info" with its status
		m.findViewById(R.id.newSystemScreentLeftbtnUpload).performClick();
		assertTrue(host.until(() -> server.events(deviceId).stream().anyMatch(e -> ((Number) e.get("id")).intValue() == event && e.get("done") != null), 20000));
		String done = "";
		for (Map<String, Object> e : server.events(deviceId)) if (((Number) e.get("id")).intValue() == event) done = String.valueOf(e.get("done"));
		assertTrue(done, done.contains("<br>Storage available: SD 390.6 MB, internal 976.5 MB<br>"));

		// clock sync: pool.ntp.org does not answer here, so only the request counters move
		long tx = prefs().getLong("trafficTx24", 0), rx = prefs().getLong("trafficRx24", 0), shift = prefs().getLong("timeshift", 0);
		int n = prefs().getInt("trafficN24", 0);
		m.findViewById(R.id.minimapClock).performClick();
		answer("Virtual");
		assertTrue(host.until(() -> prefs().getInt("trafficN24", 0) == n + 1, 5000));
		assertEquals(tx + 60, prefs().getLong("trafficTx24", 0));
		host.run(1000);
		assertEquals(rx, prefs().getLong("trafficRx24", 0));
		assertEquals(shift, prefs().getLong("timeshift", 0));
	}
}
