package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ServerLinkTest extends AppTest {

	static int count(String table) {
		Cursor c = main.db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** What another device of the account posts, as its own app would: sign in, then one status. */
	static void otherBusAt(double lat, double lng) throws Exception {
		String base = "http://127.0.0.1:" + server.getPort() + "/api.php?action=";
		HttpURLConnection c = (HttpURLConnection) new URL(base + "login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("{\"username\":\"demo\",\"password\":\"demo1234\",\"deviceName\":\"other\"}".getBytes(StandardCharsets.UTF_8));
		String cookie = c.getHeaderField("Set-Cookie");
		String token = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
		c.getInputStream().close();
		c = (HttpURLConnection) new URL(base + "saveLog&accessToken=" + token).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"log\":[{\"logType\":2,\"busId\":12,\"routeBlockId\":51,\"latitude\":" + lat + ",\"longitude\":" + lng + "}]}").getBytes(StandardCharsets.UTF_8));
		c.getInputStream().close();
	}

	String allBuses() {
		for (android.content.Intent i : org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents())
			if ("PassioServiceAllBuses".equals(i.getAction())) return i.getStringExtra("s");
		return null;
	}

	/** Opens main's system screen (menu key) and taps its Upload button, as a driver asks for an upload. */
	void upload(main m) {
		m.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		host.pump();
		m.findViewById(R.id.newSystemScreentLeftbtnUpload).performClick();
		host.pump();
	}

	@Test
	public void sendServiceFillsTablesPostsStatusAnswersEventsAndShowsOtherBuses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showAllBuses", true).commit();
		main m = toMain(11, 22, 31);
		assertEquals(2, count("routes"));
		assertEquals(2, count("drivers"));
		assertEquals(2, count("vehicles"));
		SharedPreferences p = host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE);
		int dev = p.getInt("deviceId", -1);
		Map<String, Object> st = server.deviceState(dev);
		assertEquals(22, ((Number) st.get("driverId")).intValue());
		assertEquals(11, ((Number) st.get("busId")).intValue());
		assertEquals(p.getInt("currentRouteBlockId", -1), ((Number) st.get("routeBlockId")).intValue());

		server.queueEvent(dev, "{\"type\":\"announce\",\"text\":\"Next stop Main Street\"}");
		upload(m);
		assertTrue(host.until(() -> server.events(dev).get(0).get("done") != null, 20000));
		assertEquals(((android.widget.ToggleButton) m.findViewById(R.id.buttonVolume)).isChecked() ? "said" : "muted", server.events(dev).get(0).get("done"));

		otherBusAt(42.36, -71.06);
		m.findViewById(R.id.mapToggleButton).performClick();
		answer("Local");
		assertTrue(host.until(() -> allBuses() != null, 30000));
		assertTrue(allBuses(), allBuses().contains("\"latitude\":42.36"));
		System.err.println("STATE " + server.deviceState(dev));
	}
}
