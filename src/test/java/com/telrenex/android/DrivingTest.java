package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Driving the Red Line (route 31, block 51: stops 41..44, trips at 07:00 and 08:00) from locations. */
public class DrivingTest extends AppTest {
	static final double[][] STOP = { { 44.97700, -93.26500 }, { 44.98000, -93.26000 }, { 44.98300, -93.25500 }, { 44.98600, -93.25000 } };
	final TimeZone zone = TimeZone.getDefault();
	File port;
	main m;
	int reported = server.passlogs().size(); // what the server got before this test

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
	}

	/** The device's clock shows the given local time now (the host's time zone). */
	static void clockAt(int h, int min) {
		long day = 86400000L, off = (((h * 60 + min) * 60000L - System.currentTimeMillis() % day) % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (off > day / 2 ? off - day : off), "device"));
	}

	/** Sign port, speedometer and speed limits on in the settings; 07:00 on the clock; on the route. */
	main drive(int h, int min) throws Exception {
		clockAt(h, min);
		port = File.createTempFile("sign", ".port", new File("target"));
		port.deleteOnExit();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("sendLed", true).putString("device", port.getPath())
				.putString("baudrate", "1200").putBoolean("mapSpeedAndNav", true).putBoolean("showSpeedLimits", true).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		m = toMain(11, 22, 31);
		shadowOf(m.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is bound
		host.run(500);
		return m;
	}

	/** A GPS fix, as the location service hands it to the app. */
	void at(double lat, double lng, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		android.os.Bundle x = new android.os.Bundle();
		x.putInt("satellites", 8);
		l.setExtras(x);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.run(3600);
	}

	void atStop(int i) {
		at(STOP[i][0], STOP[i][1], 1);
	}

	String text(int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	SharedPreferences prefs() {
		return host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE);
	}

	/** Waits until the app has spoken the text; the speech engine reports its queue done as it does. */
	void says(String s) {
		assertTrue("spoken: " + s + " in " + shadowOf(m.tts).getSpokenTextList(), host.until(() -> {
			host.app.sendBroadcast(new Intent("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"));
			return shadowOf(m.tts).getSpokenTextList().contains(s);
		}, 10000));
	}

	/** Stops of the on-time report rows (passlog onOff in/out) the server got. */
	String reports(String onOff) {
		java.util.List<Object> l = new java.util.ArrayList<>();
		for (java.util.Map<String, Object> p : server.passlogs().subList(reported, server.passlogs().size())) if (onOff.equals(p.get("onOff"))) l.add(((Number) p.get("stopId")).intValue());
		return l.toString();
	}

	@Test
	public void followsTheRouteStopByStopAndAnnouncesEachNextStop() throws Exception {
		drive(7, 0);
		assertEquals("Central Station", text(R.id.buttonStopCurrentHint));
		assertEquals("Market Square", text(R.id.buttonStopNextHint));
		assertEquals(1, prefs().getInt("currentStopPosition", -1));
		assertEquals(0, prefs().getInt("currentTrip", -1));
		assertEquals(0, m.findViewById(R.id.clockOnTimeLayout).getTag()); // on time
		says("Now approaching: Central Station");

		atStop(0);
		atStop(1);
		assertEquals("Central Station", text(R.id.buttonStopPrevHint));
		assertEquals("Market Square", text(R.id.buttonStopCurrentHint));
		assertEquals("City Library", text(R.id.buttonStopNextHint));
		assertEquals(2, prefs().getInt("currentStopPosition", -1));
		says("Now approaching: Market Square");
		says("Next stop: City Library");

		atStop(2);
		assertEquals("City Library", text(R.id.buttonStopCurrentHint));
		says("Next stop: River Park");
		atStop(3);
		assertEquals("River Park", text(R.id.buttonStopCurrentHint));
		assertEquals(4, prefs().getInt("currentStopPosition", -1));
		assertEquals(0, prefs().getInt("currentTrip", -1));
		says("Now approaching: River Park");
		// arrivals and departures reach the server as the on-time report
		assertTrue(host.until(() -> reports("in").equals("[42, 43, 44]"), 10000));
		assertTrue(reports("out"), reports("out").startsWith("[41"));

		// a fix far off the route: the stop stays, the distance to the next stop shows in miles
		at(45.20000, -93.00000, 1);
		assertEquals("River Park", text(R.id.buttonStopCurrentHint));
		assertEquals(4, prefs().getInt("currentStopPosition", -1));
		assertTrue(text(R.id.textViewMapDistance), text(R.id.textViewMapDistance).matches("\\d+ mi to stop"));
		png(m, "driving");
	}

	@Test
	public void timePointsAndOnTimeStatusFollowTheScheduleAndTheClock() throws Exception {
		drive(7, 14);
		View clock = m.findViewById(R.id.clockOnTimeLayout);
		assertEquals(1, clock.getTag()); // at the 07:00 stop at 07:14: late
		assertTrue(text(R.id.clockLabel), text(R.id.clockLabel).matches("7:1[45]"));

		// the time points of this stop; taking the 08:00 trip: ahead of the schedule
		m.findViewById(R.id.buttonStops).performClick();
		host.pump();
		LinearLayout list = m.findViewById(R.id.etaScrollView);
		assertEquals(2, list.getChildCount());
		assertEquals("7:00 AM", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("8:00 AM", ((TextView) list.getChildAt(1)).getText().toString());
		list.getChildAt(1).performClick();
		m.findViewById(R.id.etaButtonOk).performClick();
		host.run(1000);
		assertEquals(1, prefs().getInt("currentTrip", -1));
		assertEquals("8:05 AM", text(R.id.buttonStopNextTime));
		assertEquals(-1, clock.getTag());

		// the block decoded again from the route's file: a point just after midnight and one with no id
		// are kept; a trip without its id leaves the block as it was
		File route = new File(Environment.getExternalStorageDirectory(), "passio_timepoints/31.json");
		Files.write(route.toPath(), block51("00:30:00", "").getBytes());
		m.decodeTimepoint(51);
		assertEquals("[00:30:00 0, 00:35:00 702]", timePoints(m.db));
		Files.write(route.toPath(), block51("00:40:00", ",{\"routeBlockId\":51}").getBytes());
		m.decodeTimepoint(51);
		assertEquals("[00:30:00 0, 00:35:00 702]", timePoints(m.db));
	}

	/** Transign framing: the line, CR, then the LRC of both (XOR, negated, 7 bits). */
	static byte[] frame(String line) {
		byte[] b = (line + "\r").getBytes();
		byte x = 0;
		for (byte v : b) x ^= v;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(b, 0, b.length);
		o.write(-(x + 1) & 0x7f);
		return o.toByteArray();
	}

	static boolean contains(byte[] all, byte[] part) {
		outer: for (int i = 0; i + part.length <= all.length; i++) {
			for (int j = 0; j < part.length; j++) if (all[i + j] != part[j]) continue outer;
			return true;
		}
		return false;
	}

	@Test
	public void signsGetTheRouteAndTheApproachedStopOnTheSerialPort() throws Exception {
		drive(7, 0);
		// the route's sign text, then the stop being approached, line by line as the sign shows them
		assertTrue(host.until(() -> contains(sent(), frame("aAH Central Station")), 15000));
		byte[] sent = sent();
		assertTrue(contains(sent, frame("aA1 Red AM to ")));
		assertTrue(contains(sent, frame("aAH Approaching")));
		assertTrue(contains(sent, frame("aAH")));
		assertEquals(0, sent[0] & 0x80); // 7-bit line
		// a stop name with a "<" and no ">" after it stays as it is
		rs485sendService sign = host.service(rs485sendService.class);
		Intent stop = new Intent("PassioLEDmsgToServiceInt").putExtra("currStop", "Gate <A");
		assertEquals("Gate <A", Executors.newSingleThreadExecutor().submit(() -> {
			sign.onStartCommand(stop, 0, 0);
			return sign.currStop;
		}).get(10, TimeUnit.SECONDS));
	}

	byte[] sent() {
		try {
			return Files.readAllBytes(port.toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void speedometerShowsTheSpeedAndTheLimitFromTheServer() throws Exception {
		drive(7, 0);
		View gauge = m.findViewById(R.id.speedometer);
		at(44.97900, -93.26100, 10);
		at(44.97950, -93.26050, 10);
		at(44.98000, -93.26000, 15); // 15 m/s
		assertEquals(33, (int) ReflectionHelpers.getField(gauge, "mValue"));
		assertTrue(host.until(() -> "25".contentEquals(((TextView) m.findViewById(R.id.speedLimitsSignTV)).getText()), 10000));
		assertEquals("Main Street", text(R.id.speedLimitsTV));
		assertEquals(View.VISIBLE, m.findViewById(R.id.speedLimitsSignLL).getVisibility());
		assertEquals(25, (int) ReflectionHelpers.getField(gauge, "mSpeedLimit"));
		assertEquals(1, prefs().getInt("trafficN22", 0));
		// on the route's last leg the navigator sign shows the turn back to its start
		at(44.98400, -93.25330, 10);
		at(44.98500, -93.25170, 10);
		assertTrue(text(R.id.turnByTurnNavigatorBottom), text(R.id.turnByTurnNavigatorBottom).startsWith("Turn around"));
		assertFalse((boolean) ReflectionHelpers.getField(m.findViewById(R.id.navigator), "dropIt"));
	}
}
