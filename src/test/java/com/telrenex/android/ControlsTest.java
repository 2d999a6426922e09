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
import org.junit.Before;
import org.junit.Test;

public class ControlsTest extends AppTest {
	int logsBefore, passlogsBefore;

	/** Each test is a fresh start of the app, as a new process: no database left open by a former one. */
	@Before
	public void countFromHere() {
		logsBefore = server.logs().size();
		passlogsBefore = server.passlogs().size();
	}

	/** What reached the server since this test began. */
	List<Map<String, Object>> logs() {
		List<Map<String, Object>> l = server.logs();
		return l.subList(logsBefore, l.size());
	}

	List<Map<String, Object>> passlogs() {
		List<Map<String, Object>> l = server.passlogs();
		return l.subList(passlogsBefore, l.size());
	}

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
		assertTrue(host.until(() -> sent(passlogs(), "autoOff", "0") == 14, 10000));
		List<Map<String, Object>> p = passlogs();
		assertEquals(20L, p.get(0).get("paxLoad"));
		assertEquals(0L, p.get(1).get("paxLoad"));

		later(61000);				// consolidation, one row per type and direction
		assertEquals(0, count("select count(*) from passlog where ready=0"));
		assertTrue(host.until(() -> sent(passlogs(), "one", "1") == 13, 10000));
		p = passlogs();
		assertEquals(1, sent(p, "2", "1"));
		assertEquals(0, sent(p, "one", "0"));
	}

	/** A fix from the device's GPS. */
	void gps(double lat, double lng) {
		gps(lat, lng, 0);
	}

	void gps(double lat, double lng, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		android.os.Bundle x = new android.os.Bundle();
		x.putInt("satellites", 7);
		l.setExtras(x);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.run(3100);				// the listeners' minimum time between fixes
	}

	Map<String, Object> lastLog(int type, String key) {
		Map<String, Object> r = null;
		for (Map<String, Object> e : logs()) if (((Number) e.get("logType")).intValue() == type && (key == null || e.containsKey(key))) r = e;
		return r;
	}

	/** The reasons and incidents (type-3 rows) given since this test began, by uid: waiting in the outbox or sent. */
	java.util.Set<Object> reasons() {
		java.util.Set<Object> s = new java.util.HashSet<>();
		Cursor c = main.db.rawQuery("select uid from logs where type=3", null);	// the outbox first: a row it no longer holds is on the server
		while (c.moveToNext()) s.add(c.getString(0));
		c.close();
		for (Map<String, Object> e : logs()) if (((Number) e.get("logType")).intValue() == 3) s.add(e.get("uid"));
		return s;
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

	/** Dispatch sends a pick-up event; the app polls its events and asks the driver. */
	int lastEvent;

	routeConfirmationDialog pickup(int deviceId, String action, int id, String address) {
		lastEvent = server.queueEvent(deviceId, "{\"type\":\"pickmeup\",\"action\":\"" + action + "\",\"id\":" + id
				+ ",\"address\":\"" + address + "\",\"duration\":600,\"destLat\":44.99,\"destLng\":-93.25}");
		host.pump();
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
		assertEquals("accept", done(dev, lastEvent));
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
		int rejected = lastEvent;
		assertTrue(host.until(() -> "reject".equals(done(dev, rejected)), 10000));
		pickup(dev, "assign", 903, "9 Pine Rd").findViewById(R.id.chatButton0).performClick();
		assertTrue(host.until(() -> m.findViewById(R.id.pickmeupScrollView).findViewWithTag(903) != null, 10000));
		assertNull(m.findViewById(R.id.pickmeupScrollView).findViewWithTag(902));
		d = pickup(dev, "cancel", 903, "9 Pine Rd");		// dispatch withdraws it: only an acknowledgement
		assertTrue(texts(d.getWindow().getDecorView()).contains("Dispatch cancelled the request to\n9 Pine Rd."));
		assertEquals(View.GONE, d.findViewById(R.id.chatButton1).getVisibility());
		d.findViewById(R.id.chatButton0).performClick();
		assertTrue(host.until(() -> m.findViewById(R.id.pickmeupScrollView).findViewWithTag(903) == null, 10000));
		assertEquals("accept", done(dev, lastEvent));
	}

	@Test
	public void outOfServiceWithAReasonCheckOutRouteChangeAndMileage() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("mileageReport", true).commit();
		android.content.SharedPreferences P = host.app.getSharedPreferences("Passio", 0);
		signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		gps(44.9770, -93.2650);					// the bus moves before the shift: checkService counts it
		gps(44.9800, -93.2600);
		assertTrue(P.getLong("mileageReportMeters", 0) > 400);
		tap(11);
		screen(drivers.class);
		tap(22);
		screen(routes.class);
		tap(31);
		main m = screen(main.class);
		gps(44.9801, -93.2601);
		assertTrue(host.until(() -> lastLog(2, "more") != null, 10000));
		assertTrue(String.valueOf(lastLog(2, "more").get("more")).matches("\\{\"mileage\":[4-9]\\d\\d\\}"));
		assertEquals(0, P.getLong("mileageReportMeters", -1));

		click(m.buttonLogin);					// the controller
		assertEquals(View.VISIBLE, m.newControllerDimCoverLL.getVisibility());
		m.newControllerOOSbuttonStartstop.performClick();	// out of service? No
		answer("No");
		host.pump();
		assertTrue(m.newControllerOOSbuttonStartstop.isChecked());
		assertFalse(m.OOS);
		m.newControllerOOSbuttonStartstop.performClick();
		answer("Yes");
		host.run(300);
		assertTrue(m.OOS);
		assertTrue(P.getBoolean("outOfService", false));
		android.widget.Spinner reason = m.findViewById(R.id.buttonCheckoutExpandableLV);
		assertEquals(View.VISIBLE, reason.getVisibility());
		android.app.AlertDialog reasons = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Reason for Out of Service", shadowOf(reasons).getTitle());
		reasons.dismiss();					// no reason given: the list stays on the screen
		later(6000);
		assertEquals(View.VISIBLE, reason.getVisibility());
		assertEquals(0, count("select count(*) from logs where type=3"));
		reason.performClick();
		reasons = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lunch break", reasons.getListView().getAdapter().getItem(1));
		reasons.getListView().performItemClick(null, 1, 1);
		host.run(300);
		assertEquals(View.GONE, reason.getVisibility());

		m.newControllerOOSbuttonStartstop.performClick();	// back in service
		host.run(300);
		assertFalse(m.OOS);
		assertNotEquals(View.VISIBLE, m.newControllerDimCoverLL.getVisibility());
		assertTrue(host.until(() -> lastLog(14, null) != null, 10000));
		assertNotNull(lastLog(13, null));
		assertEquals(3L, lastLog(3, "incidentId").get("incidentId"));

		click(m.buttonLogin);					// out again to change driver and route
		m.newControllerOOSbuttonStartstop.performClick();
		answer("Yes");
		host.run(300);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
		java.util.Set<Object> given = reasons();
		m.newControllerOOSbuttonDriver.performClick();		// driver check-out
		answer("Yes");
		host.pump();
		assertEquals(-1, P.getInt("currentDriverId", 0));
		screen(drivers.class);
		assertTrue(host.until(() -> { for (Map<String, Object> e : logs()) if (((Number) e.get("logType")).intValue() == 10 && ((Number) e.get("driverId")).intValue() == -1) return true; return false; }, 10000));
		host.top().onBackPressed();
		host.pump();
		m.newControllerOOSbuttonStartstop.performClick();	// no driver: stays out of service
		host.pump();
		assertTrue(ShadowToast.showedToast("Please sign in Driver"));
		assertFalse(m.newControllerOOSbuttonStartstop.isChecked());
		assertTrue(m.OOS);

		m.newControllerOOSbuttonDriver.performClick();
		screen(drivers.class);
		tap(22);
		host.pump();
		m.newControllerOOSbuttonRoute.performClick();		// route change
		screen(routes.class);
		tap(32);
		host.pump();
		assertTrue(host.until(() -> host.top() instanceof main && host.top() != m, 10000));	// the driving screen anew, on the new route
		main m2 = (main) host.top();
		assertEquals(52, P.getInt("currentRouteBlockId", -1));
		assertTrue(m2.OOS);
		click(m2.buttonLogin);
		assertFalse(m2.newControllerOOSbuttonStartstop.isChecked());
		m2.newControllerOOSbuttonStartstop.performClick();	// back in service
		host.run(300);
		assertFalse(m2.OOS);
		assertFalse(P.getBoolean("outOfService", true));
		assertTrue(host.until(() -> { int n = 0; for (Map<String, Object> e : logs()) if (((Number) e.get("logType")).intValue() == 14) n++; return n == 2; }, 10000));
		assertEquals(given, reasons());
	}

	int heard = 0;

	/** What the host's speech engine said since the last call; it then reports its queue done. */
	String said(main m) {
		List<String> l = shadowOf(m.tts).getSpokenTextList();
		if (l.size() == heard) return "[]";
		try { Thread.sleep(200); } catch (InterruptedException e) { }	// the app's thread queues an announcement's clauses one after another
		l = shadowOf(m.tts).getSpokenTextList();
		String s = l.subList(heard, l.size()).toString();
		heard = l.size();
		host.app.sendBroadcast(new android.content.Intent("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"));
		return s;
	}

	@Test
	public void manualAnnouncementsAreSpokenAndMuteIsReported() {
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH);
		main m = toMain(11, 22, 31);
		shadowOf(m.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);	// the host's speech engine is ready
		assertTrue(host.until(() -> m.ttsInited, 5000));
		click(m.buttonVolume);					// the volume panel
		assertEquals(View.VISIBLE, m.volumeBigLayout.getVisibility());
		tap(4010);						// a special announcement
		assertTrue(host.until(() -> said(m).equals("[Welcome aboard,  Please hold on]"), 15000));
		click(m.buttonVolume);
		tap(4001);						// the route's announcement
		assertTrue(host.until(() -> said(m).equals("[Red Line to River Park]"), 15000));
		click(m.buttonVolume);
		assertNull(m.getWindow().getDecorView().findViewWithTag(4002));	// no sign set up: no sign texts offered
		click(m.buttonVolume);
		tap(4000);						// this stop and its name, after the app's 1 s pause and 2.5 s beep
		assertTrue(host.until(() -> said(m).startsWith("[This stop,"), 15000));
		m.buttonVolume.performLongClick();			// mute: reported as an incident
		assertTrue(host.until(() -> lastLog(3, "incident") != null, 10000));
		assertEquals("mute", lastLog(3, "incident").get("incident"));
		assertFalse(m.buttonVolume.isChecked());
	}

	int brightness() {
		return android.provider.Settings.System.getInt(host.app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	@Test
	public void brightnessLockOutAndBlackoutWhileDriving() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("lockOut", true).putBoolean("dimSpeed", true).putBoolean("dimFull", true).commit();
		main m = toMain(11, 22, 31);
		click(m.brightnessButton);				// the brightness steps round: 255, then 10 with the dark scheme
		assertEquals(255, brightness());
		assertEquals(1f, m.getWindow().getAttributes().screenBrightness, 0.01);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("schemeDark", true));
		click(m.brightnessButton);
		assertEquals(10, brightness());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("schemeDark", false));
		m.brightnessButton.performLongClick();			// long press: the other scheme
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("schemeDark", true));

		for (int i = 0; i < 5; i++) gps(44.9770 + i * 0.0003, -93.2700, 10);	// driving at 10 m/s, away from the stops
		assertEquals(View.VISIBLE, m.findViewById(R.id.lockOutRL).getVisibility());
		assertEquals(View.VISIBLE, m.dimmerFull.getVisibility());
		click(m.dimmerFull);					// a tap lifts the blackout
		assertNotEquals(View.VISIBLE, m.dimmerFull.getVisibility());
		m.findViewById(R.id.lockOutRL).performLongClick();	// a long press lifts the lock-out
		assertEquals(View.GONE, m.findViewById(R.id.lockOutRL).getVisibility());
		for (int i = 0; i < 2; i++) gps(44.9790, -93.2700, 0);	// stopped
		assertEquals(View.GONE, m.findViewById(R.id.lockOutRL).getVisibility());
	}
}
