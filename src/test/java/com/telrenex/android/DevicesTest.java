/*
 * Tests main against the devices it drives: a navigation service bound through the host, GPIO pins
 * kept as files under the directory named by the GPIO_SYSFS environment variable, a sign's serial
 * port written to a file, and a passenger display reached through the test server. Each test
 * writes its preferences before toMain(11, 22, 31) so main reads them when it starts. It then
 * feeds an input, such as a location fix, a pin file write or a click, and polls with host.until
 * until the effect shows in the log, the views, the files or the server.
 */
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
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.brilabex.fleet.BrilabexService;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The devices main drives: the navigation app, the GPIO pins, the passenger display (stand-ins of them here). */
public class DevicesTest extends AppTest {

	/**
	 * True once any message logged under the tag "djd" contains the fragment, so a code path
	 * reached at any earlier point of the run counts.
	 */
	boolean logged(String text) {
		return ShadowLog.getLogsForTag("djd").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void navigationAppConnectsAndShowsTheBusPosition() {
		// the navigation app is installed: the host binds its service for the SDK's intent
		ComponentName cn = new ComponentName("com.brilabex.fleet", "com.brilabex.fleet.BrilabexService");
		Intent bind = new Intent("com.brilabex.intent.action.BIND_REMOTE").setComponent(cn);
		BrilabexService nav = new BrilabexService();
		// Registered before main starts, so main's bind for this intent gets the service's binder
		// and the connection awaited below can happen.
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
		// The fix goes to the location listeners, and the pump lets main handle it before the map
		// is shown.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.pump();

		m.findViewById(R.id.mapToggleButton).performClick();
		host.pump();
		assertTrue(nav.isRunning());
		// the app's start event reaches main through the callback it registered on connecting
		assertTrue(host.until(() -> logged("brilabex ApiCallback onEvent"), 5000));
		// The position is expected longitude first, each coordinate in degrees scaled by 100000
		// and truncated toward zero by the int cast.
		assertArrayEquals(new int[] {(int) (-93.26456 * 100000), (int) (44.98123 * 100000)}, nav.getLastShownPosition());
		assertEquals(1000, nav.getLastShownZoomLevel());
		// The head service runs only once the map has been shown; the test without the navigation
		// app checks that it stays absent.
		assertNotNull(host.service(headService.class));
	}

	@Test
	public void withoutTheNavigationAppTheMapButtonReportsAnError() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showBrilabexMap", true).commit();
		main m = toMain(11, 22, 31);
		m.findViewById(R.id.mapToggleButton).performClick();
		host.pump();
		// No service is bound for the intent, so the click ends in the error toast.
		assertEquals("Brilabex map error", ShadowToast.getTextOfLatestToast());
		assertNull(host.service(headService.class));
	}

	/** The tablet's /sys/class/gpio as stubs/bin/su and cat keep it. */
	static final File GPIO = new File(System.getenv("GPIO_SYSFS"));

	/** A wire sets the pin's level: "0" is active. */
	static void pin(String gpio, String level) throws Exception {
		// mkdirs makes the pin's directory on first use; the written level ends in a newline,
		// which level() trims off.
		new File(GPIO, gpio).mkdirs();
		Files.write(new File(GPIO, gpio + "/value").toPath(), (level + "\n").getBytes());
	}

	static String level(String gpio) {
		return new String(read(new File(GPIO, gpio + "/value"))).trim();
	}

	/**
	 * A missing or unreadable file gives an empty array instead of an exception, so polls on a pin
	 * or the port simply keep waiting until it is written.
	 */
	static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	@Test
	public void gpioInputsDriveDoorsStopRequestPanicAndRearCamera() throws Exception {
		// inputs 1..4 are gpio57, 82, 87, 92 and output 5 is gpio93; the tablet starts with door 1 closed, the others idle
		if (GPIO.exists()) Files.walk(GPIO.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		// Door 1 starts active ("0"), so its toggle must show checked before the open is
		// simulated.
		pin("gpio57", "0");
		pin("gpio82", "1");
		pin("gpio87", "1");
		pin("gpio92", "1");
		// Created under target and set as the serial device below, so every frame main sends to
		// the sign lands in this file for the panic check.
		File port = File.createTempFile("sign", ".port", new File("target"));
		port.deleteOnExit();
		// No panic input is set here; it is chosen later through the settings screen, so main has
		// to pick up a changed preference while driving.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("checkDoors", true).putString("doorTrigger", "GPIO")
				.putString("gpioForDoor1", "1").putString("gpioForStopRequest1", "2").putBoolean("ledStopRequest", true)
				.putBoolean("sendLed", true).putString("device", port.getPath()).putString("baudrate", "1200")
				.putBoolean("ledPanic", true).putBoolean("ledPanicABC", false).putBoolean("warnPanic", true)
				.putString("gpioForRearcam", "4").putBoolean("showCamera", true).putString("gpioFor3volts", "5").commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		main m = toMain(11, 22, 31);
		// Init must report success, or no announcement is spoken and the door-open check below
		// cannot pass.
		shadowOf(m.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(host.until(() -> "0".equals(level("gpio93")), 5000));	// the 3 V output is on (active low)

		LinearLayout doors = m.findViewById(R.id.doorsStatusTV);
		// One toggle per configured door, and checked while its input is active.
		assertTrue(host.until(() -> doors.getChildCount() == 1 && ((ToggleButton) doors.getChildAt(0)).isChecked(), 5000));
		assertEquals("D1", ((ToggleButton) doors.getChildAt(0)).getText().toString());
		pin("gpio57", "1");							// door 1 opens: its announcement
		assertTrue(host.until(() -> !((ToggleButton) doors.getChildAt(0)).isChecked(), 5000));
		assertTrue(host.until(() -> {
			// Sent on each poll so the app sees its speech queue done and goes on to the next
			// clause.
			host.app.sendBroadcast(new Intent("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"));
			return shadowOf(m.tts).getSpokenTextList().stream().anyMatch(t -> t.contains("Welcome aboard the Red Line"));
		}, 10000));

		pin("gpio82", "0");							// stop request pressed
		TextView request = m.findViewById(R.id.stopRequestTV);
		// This poll waits for the empty phase of the blink, and the next one waits for the text
		// phase; together they show that it blinks.
		assertTrue(host.until(() -> m.findViewById(R.id.stopRequestLL).getVisibility() == View.VISIBLE && request.getText().length() == 0, 5000));
		assertTrue(host.until(() -> "STOP REQUEST".contentEquals(request.getText()), 5000));	// blinking
		// Released so the stop request input is idle again before the panic test.
		pin("gpio82", "1");

		// the panic input, set in the settings while driving (main takes it on its return after a second)
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Gives the menu time to open before its settings button is clicked.
		host.run(400);
		m.findViewById(R.id.newSystemScreentLeftbtnSettings).performClick();
		pref p = screen(pref.class);
		((ListPreference) p.findPreference("gpioForPanic")).setValue("3");
		host.run(1100);
		p.onBackPressed();
		assertTrue(host.until(() -> host.top() == m, 5000));
		pin("gpio87", "0");							// panic: on the sign and on the screen
		// Polls the port file until it holds the frame that DrivingTest.frame builds for that
		// text.
		assertTrue(host.until(() -> DrivingTest.contains(read(port), DrivingTest.frame("aA1 PANIC")), 5000));
		TextView panic = m.findViewById(R.id.panicTV);
		assertEquals(View.VISIBLE, panic.getVisibility());
		assertTrue(panic.getText().toString(), panic.getText().toString().contains("PANIC"));

		pin("gpio92", "0");							// rear gear: the camera shows until it is released
		// screen(camera.class) expects the camera screen on top while the rear gear input is
		// active.
		screen(camera.class);
		pin("gpio92", "1");
		assertTrue(host.until(() -> host.top() == m, 5000));
	}

	@Test
	public void passengerDisplayGetsTheApproachingStop() {
		// Counted first so that alerts left by earlier tests are not matched.
		int before = server.alerts().size();
		// The display address points at the test server's port, so what main sends to it lands in
		// server.alerts().
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("nixplayTestEnabled", true)
				.putString("nixplayIp", "127.0.0.1:" + server.getPort()).commit();
		toMain(11, 22, 31);
		assertTrue(host.until(() -> {
			List<Map<String, Object>> l = server.alerts();
			return l.subList(before, l.size()).stream().anyMatch(a -> String.valueOf(a.get("message")).startsWith("Approaching Central Station, your driver is Bob Diaz"));
		}, 10000));
	}
}
