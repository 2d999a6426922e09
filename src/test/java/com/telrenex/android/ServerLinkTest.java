/*
 * Checks the app's traffic with the local test server once main is running: the status it posts,
 * the events it answers, the other buses it receives, the images it downloads, the logs it keeps
 * when its session is refused, and the live link's state and message delivery. Another device's
 * posts are made with plain HTTP calls to the same server. Results are read back from the server's
 * device state, events and logs, from broadcasts the app sent, and from main's views and database.
 */
package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;

public class ServerLinkTest extends AppTest {

	/** What another device of the account posts, as its own app would: sign in, then one status. */
	static void otherBusAt(double lat, double lng) throws Exception {
		// Every call goes to the test server on localhost at its own port, with the action in the
		// query string.
		String base = "http://127.0.0.1:" + server.getPort() + "/api.php?action=";
		HttpURLConnection c = (HttpURLConnection) new URL(base + "login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("{\"username\":\"demo\",\"password\":\"demo1234\",\"deviceName\":\"other\"}".getBytes(StandardCharsets.UTF_8));
		String cookie = c.getHeaderField("Set-Cookie");
		// The token is the cookie value between the first '=' and the first ';'. If the cookie has
		// no ';', indexOf returns -1 and substring throws.
		String token = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
		c.getInputStream().close();
		c = (HttpURLConnection) new URL(base + "saveLog&accessToken=" + token).openConnection();
		c.setDoOutput(true);
		// One type-2 row for bus 12 on route block 51 at the given position. With 42.36 the body
		// carries "latitude":42.36, which the test then looks for in the app's broadcast.
		c.getOutputStream().write(("{\"log\":[{\"logType\":2,\"busId\":12,\"routeBlockId\":51,\"latitude\":" + lat + ",\"longitude\":" + lng + "}]}").getBytes(StandardCharsets.UTF_8));
		c.getInputStream().close();
	}

	String allBuses() {
		// Returns the extra "s" of the first matching broadcast, or null while none has been sent,
		// so until() can poll on it.
		for (android.content.Intent i : org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents())
			if ("PassioServiceAllBuses".equals(i.getAction())) return i.getStringExtra("s");
		return null;
	}

	/** Opens main's system screen (menu key) and taps its Upload button, as a driver asks for an upload. */
	void upload(main m) {
		// The menu key opens main's system screen, where the Upload button is. Each step is pumped
		// so the screen exists before the click.
		m.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		host.pump();
		m.findViewById(R.id.newSystemScreentLeftbtnUpload).performClick();
		host.pump();
	}

	/**
	 * Returns that event's done value, or null while the event is unanswered or unknown on that
	 * device.
	 */
	static Object done(int dev, int id) {
		for (Map<String, Object> e : server.events(dev)) if (((Number) e.get("id")).intValue() == id) return e.get("done");
		return null;
	}

	static int pixel(android.view.View v) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) v).getDrawable();
		// Reads pixel (2,2) of a bitmap drawable. Any other drawable, or none, gives 0, so polling
		// waits until the downloaded image is in place.
		return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(2, 2) : 0;
	}

	@Test
	public void sendServicePostsStatusAnswersEventsAndShowsOtherBuses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showAllBuses", true).commit();
		main m = toMain(11, 22, 31);
		SharedPreferences p = host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE);
		int dev = p.getInt("deviceId", -1);
		// The device state on the server reflects toMain's picks: vehicle 11, driver 22, and the
		// route block main stored.
		Map<String, Object> st = server.deviceState(dev);
		assertEquals(22, ((Number) st.get("driverId")).intValue());
		assertEquals(11, ((Number) st.get("busId")).intValue());
		assertEquals(p.getInt("currentRouteBlockId", -1), ((Number) st.get("routeBlockId")).intValue());

		int ev = server.queueEvent(dev, "{\"type\":\"announce\",\"text\":\"Next stop Main Street\"}");
		upload(m);
		assertTrue(host.until(() -> done(dev, ev) != null, 20000));
		// The expected answer follows the volume toggle: "said" when it is checked, "muted"
		// otherwise.
		assertEquals(((android.widget.ToggleButton) m.findViewById(R.id.buttonVolume)).isChecked() ? "said" : "muted", done(dev, ev));

		otherBusAt(42.36, -71.06);
		m.findViewById(R.id.mapToggleButton).performClick();
		answer("Local");
		assertTrue(host.until(() -> allBuses() != null, 30000));
		assertTrue(allBuses(), allBuses().contains("\"latitude\":42.36"));

		// images from the server: the account's logo on the system screen, the Student type's picture
		assertTrue(host.until(() -> pixel(m.findViewById(R.id.logoImg)) == 0xff1565c0, 10000));
		// The Student tile is tagged 3002, and its first child holds the picture.
		assertTrue(host.until(() -> pixel(((android.view.ViewGroup) m.getWindow().getDecorView().findViewWithTag(3002)).getChildAt(0)) == 0xff2e7d32, 10000));

		// the server forgets the session (as after its restart): what the app posts is refused and kept for later
		java.lang.reflect.Field f = server.getClass().getDeclaredField("sessions");
		f.setAccessible(true);
		((Map<?, ?>) f.get(server)).clear();
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(42.35);
		l.setLongitude(-71.05);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// A fresh GPS fix at 42.35 gives main a new position to post as a status row.
		org.robolectric.Shadows.shadowOf((android.location.LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.run(2000);
		int before = server.logs().size();
		upload(m);
		host.run(2000);
		assertEquals(before, server.logs().size());
		Cursor c = main.db.rawQuery("select json from logs where type=2", null);
		// The stored JSON uses backticks in place of double quotes, so the position is matched as
		// `latitude`:42.35.
		assertTrue(c.moveToFirst() && c.getString(0).contains("`latitude`:42.35"));
		c.close();
	}

	@Test
	public void liveLinkShowsItsStateAndBringsDispatchMessagesAtOnce() throws Exception {
		// webSocket2 turns on the live link, whose state the dotWS toggle shows. The toggle is
		// polled for up to 20 s until it is checked.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("webSocket2", true).commit();
		main m = toMain(11, 22, 31);
		android.widget.ToggleButton dot = m.findViewById(R.id.dotWS);
		assertTrue(host.until(dot::isChecked, 20000));
		SharedPreferences p = host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE);
		int first = server.queueEvent(p.getInt("deviceId", -1), "{\"type\":\"dialog\",\"text\":\"Please call dispatch\"}");
		// a second event queued just as the device takes the first is taken at once too, well before eventInterval (60 s)
		long t = System.currentTimeMillis();
		while (p.getInt("lastEventId", 0) < first && System.currentTimeMillis() - t < 10000) Thread.yield();
		int second = server.queueEvent(p.getInt("deviceId", -1), "{\"type\":\"dialog\",\"text\":\"Then take route 52\"}");
		// Both events are taken within 10 s, far less than the polling interval, which shows the
		// live link delivered them.
		assertTrue(host.until(() -> p.getInt("lastEventId", 0) >= second, 10000));
		assertTrue(host.until(() -> m.findViewById(R.id.newMsgLL).getVisibility() == android.view.View.VISIBLE, 10000));
		int port = server.getPort();
		// Stopping the server must uncheck the dot within 10 s. The finally block restarts the
		// shared server on the same port so later tests can still reach it.
		server.stop();
		try {
			assertTrue(host.until(() -> !dot.isChecked(), 10000));
		} finally {
			server.start(port);
		}
	}
}
