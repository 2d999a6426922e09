package com.telrenex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.shadows.ShadowToast;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ControlsTest extends AppTest {

	/** Clicks a view of the driving screen and lets its panel animations end. */
	void click(View v) {
		assertNotNull(v);
		v.performClick();
		host.run(400);
	}

	/** The device's clock moves on by ms at once (timers due in it fire), then the host catches up. */
	void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump();
	}

	static int count(String sql, String... args) {
		Cursor c = main.db.rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Sum of the counts the server got for that type and direction, in consolidated rows. */
	static long sent(List<Map<String, Object>> rows, String type, String onOff) {
		long n = 0;
		for (Map<String, Object> r : rows)
			if (type.equals(r.get("passengerType")) && onOff.equals(String.valueOf(r.get("onOff")))) n += ((Number) r.get("count")).longValue();
		return n;
	}

	static String typeCounter(main m, int tag) {
		for (int i = 0; i < m.typeBigLayoutScroll.getChildCount(); i++) {
			View v = m.typeBigLayoutScroll.getChildAt(i);
			if (v.getClass() == TextView.class && Integer.valueOf(tag).equals(v.getTag())) return ((TextView) v).getText().toString();
		}
		return null;
	}

	@Test
	public void passengerCountsAreStoredConsolidatedAndSent() {
		main m = toMain(11, 22, 31);
		host.run(1000);
		click(m.buttonOn);
		click(m.buttonOn);
		click(m.buttonMinusOn);			// undo one boarding
		click(m.buttonOff);
		click(m.buttonMinusOff);		// undo the alighting
		assertEquals(1, m.paxLoad);
		click(m.buttonTypes);
		tap(3002);				// Student
		click(m.buttonOn);
		assertEquals("1", typeCounter(m, 3002));
		click(m.buttonTypeCancel);
		click(m.buttonGroup);
		tap(2001); tap(2002);			// 12
		assertEquals("12", m.textViewGroupAmount.getText().toString());
		click(m.buttonOn);
		assertEquals(14, m.paxLoad);
		click(m.buttonGroup);			// an empty count records nothing and closes the panel
		tap(2005); tap(2067);
		click(m.buttonOff);
		assertNotEquals(View.VISIBLE, m.groupBigLayout.getVisibility());
		assertEquals(14, m.paxLoad);
		assertEquals(7, count("select count(*) from passlog where ready=0"));

		click(m.buttonIndicatorArrowIn);	// pax load 50 %: the rest leave
		assertEquals("50%", ((TextView) m.findViewById(android.R.id.content).findViewWithTag(1003)).getText().toString());
		tap(1003);
		assertEquals(20, m.paxLoad);
		click(m.buttonIndicatorArrowIn);	// empty
		tap(1006);
		assertEquals(0, m.paxLoad);
		assertTrue(host.until(() -> sent(server.passlogs(), "autoOff", "0") == 14, 10000));
		List<Map<String, Object>> p = server.passlogs();
		assertEquals(20L, p.get(0).get("paxLoad"));
		assertEquals(0L, p.get(1).get("paxLoad"));

		later(61000);				// consolidation, one row per type and direction
		assertEquals(0, count("select count(*) from passlog where ready=0"));
		assertTrue(host.until(() -> sent(server.passlogs(), "one", "1") == 13, 10000));
		p = server.passlogs();
		assertEquals(1, sent(p, "2", "1"));
		assertEquals(0, sent(p, "one", "0"));
	}

	/** A fix from the device's GPS. */
	void gps(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		android.os.Bundle x = new android.os.Bundle();
		x.putInt("satellites", 7);
		l.setExtras(x);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.run(300);
	}

	static Map<String, Object> lastLog(int type, String key) {
		Map<String, Object> r = null;
		for (Map<String, Object> e : server.logs()) if (((Number) e.get("logType")).intValue() == type && (key == null || e.containsKey(key))) r = e;
		return r;
	}

	@Test
	public void incidentsWithVoiceAndPhotoReachTheServerWithTheLocation() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showAlertAndRec", true).commit();
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		main m = toMain(11, 22, 31);
		gps(44.9801, -93.2601);
		click(m.buttonAlert);
		assertEquals(View.VISIBLE, m.alertBigLayout.getVisibility());
		assertEquals("Medical emergency", ((TextView) m.alertBigLayout.findViewWithTag(5001)).getText().toString());
		tap(5001);
		click(m.alertButtonCase1);				// voice note
		String voice = m.alertAttachVoiceTextView.getText().toString();
		assertTrue(voice, voice.contains("passiovoice"));
		assertNotNull(m.mediaRecorder);
		click(m.alertButtonSend);
		assertNull(m.mediaRecorder);
		assertTrue(host.until(() -> lastLog(3, "audioFileName") != null, 10000));
		Map<String, Object> e = lastLog(3, "audioFileName");
		assertEquals(2L, e.get("incidentId"));
		assertEquals(voice.substring(voice.lastIndexOf('/') + 1), e.get("audioFileName"));
		assertEquals(44.9801, ((Number) e.get("latitude")).doubleValue(), 1e-6);
		assertEquals(0, count("select count(*) from logs where type=3"));	// the host's recorder wrote no file: nothing left to upload

		host.run(400);
		click(m.buttonAlert);					// a photo: the host's camera gives an empty shot
		click(m.alertButtonCase0);
		camera cam = screen(camera.class);
		SurfaceView sv = cam.findViewById(R.id.cameraSurface);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
		cam.findViewById(R.id.camShutter).performClick();
		assertTrue(host.until(() -> host.top() == m, 5000));
		assertEquals("Camera returns no data", ShadowToast.getTextOfLatestToast());
		assertEquals("", m.alertAttachPhotoTextView.getText().toString());
		tap(5000);						// Mechanical problem, without attachments
		click(m.alertButtonSend);
		assertTrue(host.until(() -> lastLog(3, "incidentId") != null && ((Number) lastLog(3, "incidentId").get("incidentId")).intValue() == 1, 10000));
		assertFalse(lastLog(3, "incidentId").containsKey("fileName"));

		click(m.buttonAlert);					// cancelling the panel sends nothing
		tap(5002);
		click(m.alertButtonCancel);
		assertNotEquals(View.VISIBLE, m.alertBigLayout.getVisibility());
		host.run(500);
		assertEquals(0, count("select count(*) from logs where type=3"));
	}

	/** The host ends the screens that finished (pause, stop, destroy), as Android does after finish(). */
	void settle() {
		host.pump();
		for (android.app.Activity a : new java.util.ArrayList<>(host.activities))
			if (a.isFinishing() && !a.isDestroyed()) try {
				java.lang.reflect.Constructor<?> k = org.robolectric.android.controller.ActivityController.class.getDeclaredConstructor(android.app.Activity.class, android.content.Intent.class);
				k.setAccessible(true);
				((org.robolectric.android.controller.ActivityController<?>) k.newInstance(a, a.getIntent())).pause().stop().destroy();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		host.pump();
	}

	/** Dispatch sends a pick-up event; the app polls its events and asks the driver. */
	routeConfirmationDialog pickup(int deviceId, String action, int id, String address) {
		server.queueEvent(deviceId, "{\"type\":\"pickmeup\",\"action\":\"" + action + "\",\"id\":" + id
				+ ",\"address\":\"" + address + "\",\"duration\":600,\"destLat\":44.99,\"destLng\":-93.25}");
		settle();
		for (int i = 0; i < 3 && !(host.top() instanceof routeConfirmationDialog); i++) { later(61000); host.run(1500); }
		return screen(routeConfirmationDialog.class);
	}

	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	String done(int deviceId, int eventId) {
		for (Map<String, Object> e : server.events(deviceId)) if (((Number) e.get("id")).intValue() == eventId) return (String) e.get("done");
		return null;
	}

	@Test
	public void pickupRequestsAreShownAcceptedTakenClosedAndCancelled() {
		main m = toMain(11, 22, 31);
		int dev = host.app.getSharedPreferences("Passio", 0).getInt("deviceId", -1);
		routeConfirmationDialog d = pickup(dev, "assign", 901, "5 Elm St");
		assertTrue(texts(d.getWindow().getDecorView()), texts(d.getWindow().getDecorView()).contains("ETA is 10 minutes.\n\nAddress: 5 Elm St."));
		d.findViewById(R.id.chatButton0).performClick();	// accept
		assertTrue(host.until(() -> m.pickmeupBigLayout.getVisibility() == View.VISIBLE, 10000));
		assertEquals("accept", done(dev, 1));
		View row = m.findViewById(R.id.pickmeupScrollView).findViewWithTag(901);
		assertEquals("5 Elm St", ((TextView) row.findViewById(R.id.titleTV)).getText().toString());
		row.findViewById(R.id.buttonPickmeupTake).performClick();
		answer("Yes");
		assertTrue(host.until(() -> ShadowToast.showedToast("Order is taken"), 10000));
		assertEquals(901, host.app.getSharedPreferences("Passio", 0).getInt("currentPickmeupId", -1));
		m.findViewById(R.id.pickmeupScrollView).findViewWithTag(901).findViewById(R.id.buttonPickmeupDone).performClick();
		answer("Yes");
		assertTrue(host.until(() -> ShadowToast.showedToast("Order is closed. Thank you!"), 10000));
		assertTrue(texts(m.findViewById(R.id.pickmeupScrollView)).startsWith("No valid requests"));

		pickup(dev, "assign", 902, "7 Oak Ave").findViewById(R.id.chatButton1).performClick();	// reject
		assertTrue(host.until(() -> "reject".equals(done(dev, 2)), 10000));
		pickup(dev, "assign", 903, "9 Pine Rd").findViewById(R.id.chatButton0).performClick();
		assertTrue(host.until(() -> m.findViewById(R.id.pickmeupScrollView).findViewWithTag(903) != null, 10000));
		assertNull(m.findViewById(R.id.pickmeupScrollView).findViewWithTag(902));
		d = pickup(dev, "cancel", 903, "9 Pine Rd");		// dispatch withdraws it: only an acknowledgement
		assertTrue(texts(d.getWindow().getDecorView()).contains("Dispatch cancelled the request to\n9 Pine Rd."));
		assertEquals(View.GONE, d.findViewById(R.id.chatButton1).getVisibility());
		d.findViewById(R.id.chatButton0).performClick();
		assertTrue(host.until(() -> m.findViewById(R.id.pickmeupScrollView).findViewWithTag(903) == null, 10000));
		assertEquals("accept", done(dev, 4));
	}
}
