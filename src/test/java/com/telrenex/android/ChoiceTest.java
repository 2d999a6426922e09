/*
 * Tests that walk the screens through AppTest's helpers and then check the outcome in three
 * places. These are the app's "Passio" preferences, which hold the current choices, the app's
 * passio.db, read through a separate read-only connection, and the stub server's log list. The
 * server is shared by every test in the class, so each test notes the log count before it acts and
 * searches only the logs added after that point.
 */
package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.FleetServer;

/** Choosing vehicle, driver and route after sign-in; the assignment screen; dispatch's route confirmation. */
public class ChoiceTest extends AppTest {
	/**
	 * The app's own store of the current vehicle, driver, route and device.
	 */
	SharedPreferences prefs() { return host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE); }

	/**
	 * The settings screen's store, written before the screens start so that the app reads the
	 * values from there.
	 */
	SharedPreferences settings() { return PreferenceManager.getDefaultSharedPreferences(host.app); }

	/** Waits until the server got a log of that type from this device after the given count of logs. */
	Map<String, Object> logReached(int type, int from) {
		// One-element array so the lambda, which can only capture effectively final locals, can
		// hand back the log it matched.
		Map<String, Object>[] found = new Map[1];
		// Polls for up to 15 s; on a timeout dump prints the logs since from and returns false, so
		// the assertion still fails, with the logs shown.
		assertTrue("log " + type + " on the server", host.until(() -> {
			List<Map<String, Object>> l = server.logs();
			// Starts at from, so logs from earlier steps or tests are skipped; the first log of
			// the type wins.
			for (int i = from; i < l.size(); i++)
				if (((Number) l.get(i).get("logType")).intValue() == type) { found[0] = l.get(i); return true; }
			return false;
		}, 15000) || dump(server.logs().subList(from, server.logs().size())));
		return found[0];
	}

	/**
	 * Always returns false so that it can be ORed into a failing condition.
	 */
	static boolean dump(Object o) { System.err.println("LOGS " + o); return false; }

	/** The json of the app's logs rows of that type not sent yet. */
	String outbox(int type) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("passio.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select json from logs where type=?", new String[] { "" + type });
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(c.isNull(0) ? "{}" : c.getString(0));
		c.close();
		db.close();
		return b.toString();
	}

	View dialogView(int id) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Asserts that the latest alert dialog is still showing before its view is looked up.
		assertTrue(d != null && d.isShowing());
		return d.findViewById(id);
	}

	@Test
	public void pickVehicleDriverWithPinAndRouteWithTheStartDialog() {
		// With askStartOrOos on, picking a route brings up the start dialog used below.
		settings().edit().putBoolean("askStartOrOos", true).commit();
		int from = server.logs().size();
		signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		tap(12);
		drivers d = screen(drivers.class);
		assertEquals(12, prefs().getInt("currentVehicleId", -1));
		assertEquals("Bus 12", prefs().getString("currentVehicleName", ""));

		tap(21); // Alice has a PIN
		EditText pin = (EditText) dialogView(R.id.editTextPaxLoad);
		pin.setText("2222");
		dialogView(R.id.paxloadDialogOk).performClick();
		host.pump();
		// A wrong PIN leaves the drivers screen on top and keeps driver 21 unchosen.
		assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == d);
		assertTrue(prefs().getInt("currentDriverId", -1) != 21);
		pin.setText("1111");
		dialogView(R.id.paxloadDialogOk).performClick();
		screen(routes.class);
		assertEquals(21, prefs().getInt("currentDriverId", -1));
		assertEquals("Alice Carter", prefs().getString("currentDriverName", ""));

		tap(32);
		dialogView(R.id.startroutedialogview2).performClick(); // out of service
		main m = screen(main.class);
		SharedPreferences p = prefs();
		assertEquals(32, p.getInt("routeId", -1));
		assertEquals(52, p.getInt("currentRouteBlockId", -1));
		assertTrue(p.getBoolean("outOfService", false));
		// Each wait scans from the same start, so only the arrival of logs 10 to 13 is checked,
		// not their order.
		assertEquals(21, ((Number) logReached(10, from).get("driverId")).intValue());
		logReached(11, from);
		logReached(12, from);
		assertEquals(52, ((Number) logReached(13, from).get("routeBlockId")).intValue());
		assertNotNull(m);
	}

	@Test
	public void emptyDriverListTakesTheCodesOwnPath() throws Exception {
		String seed = new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8);
		File f = File.createTempFile("seed", ".json");
		// Every "hide": 0 in the seed, written with exactly that spacing, becomes "hide": 1, and a
		// second server on a free port serves the result.
		Files.write(f.toPath(), seed.replace("\"hide\": 0", "\"hide\": 1").getBytes(StandardCharsets.UTF_8));
		FleetServer hidden = new FleetServer(f);
		try {
			String url = "http://127.0.0.1:" + hidden.start(0);
			prefs().edit().putString("serverSSL", url).putString("server", url).commit();
			signIn("demo", "demo1234");
			answer("Don't");
			// String.valueOf turns a missing toast into "null", so startsWith never throws.
			assertTrue(host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error! No drivers data!"), 5000));
			assertEquals("", prefs().getString("updated", "x")); // the next start syncs again
			screen(vehicles.class);
			tap(11);
			drivers d = screen(drivers.class);
			host.run(1500);
			// After 1.5 s, no driver view tagged 21 may exist.
			assertNull(d.getWindow().getDecorView().findViewWithTag(21));
			assertEquals(View.INVISIBLE, d.findViewById(R.id.textViewSkip).getVisibility()); // no count-down past an empty list
			assertTrue(host.top() == d);
		} finally {
			// Stops the second server even when an assertion failed.
			hidden.stop();
		}
	}

	@Test
	public void assignmentShowsAndChangesTheChoices() {
		// The checkout steps below run with newOosFlow off.
		settings().edit().putBoolean("newOosFlow", false).commit();
		int from = server.logs().size();
		main m = toMain(11, 22, 31);
		m.findViewById(R.id.buttonLogin).performClick();
		assignment a = screen(assignment.class);
		assertTrue(((TextView) a.findViewById(R.id.textViewCurrentDriver)).getText().toString().contains("Bob Diaz"));
		assertTrue(((TextView) a.findViewById(R.id.textViewCurrentRoute)).getText().toString().contains("Red"));
		assertTrue(((TextView) a.findViewById(R.id.textViewCurrentVehicle)).getText().toString().contains("Bus 11"));
		assertTrue("company logo", host.until(() -> ((ImageView) a.findViewById(R.id.logoImg)).getDrawable() != null, 10000));
		// The pax load entered is -2 and the button must then read "0".
		a.findViewById(R.id.buttonPaxLoad).performClick();	// a pax load below zero is taken as none
		((EditText) dialogView(R.id.editTextPaxLoad)).setText("-2");
		dialogView(R.id.paxloadDialogOk).performClick();
		assertEquals("0", ((TextView) a.findViewById(R.id.buttonPaxLoad)).getText().toString());

		a.findViewById(R.id.buttonSelectRoute).performClick();
		screen(routes.class);
		tap(32);
		assertTrue(host.until(() -> host.top() == a, 10000));
		assertEquals(32, prefs().getInt("routeId", -1));
		// The failure message carries both the shown text and the stored route name, and the test
		// waits up to 5 s for the text to change to Blue.
		assertTrue(((TextView) a.findViewById(R.id.textViewCurrentRoute)).getText() + " " + prefs().getString("currentRouteName", ""),
				host.until(() -> ((TextView) a.findViewById(R.id.textViewCurrentRoute)).getText().toString().contains("Blue"), 5000));

		a.findViewById(R.id.buttonCheckoutBus).performClick();
		answer("Yes");
		host.pump();
		assertTrue(prefs().getBoolean("outOfService", false));
		Spinner reasons = a.findViewById(R.id.buttonCheckoutExpandableLV);
		assertEquals("Lunch break", reasons.getAdapter().getItem(1));
		reasons.setSelection(1);
		host.pump();
		logReached(13, from);
		// the reason waits in the outbox for the next upload, unless the upload of 13 took it along
		assertTrue(outbox(3).contains("`incidentId`:3") || server.logs().subList(from, server.logs().size()).stream()
				.anyMatch(e -> ((Number) e.get("logType")).intValue() == 3 && ((Number) e.get("incidentId")).intValue() == 3));

		a.findViewById(R.id.buttonBeginRoute).performClick();
		host.pump();
		// Beginning a route while out of service only shows a toast and keeps the assignment
		// screen on top.
		assertEquals("Out of service!", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == a);
	}

	@Test
	public void dispatchRouteIsAcceptedOrDeclined() {
		main m = toMain(11, 22, 31);
		int dev = prefs().getInt("deviceId", -1);
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.pump();
		server.queueEvent(dev, "{\"type\":\"route\",\"routeBlockId\":52}");
		m.findViewById(R.id.newSystemScreentLeftbtnUpload).performClick();
		routeConfirmationDialog rc = screen(routeConfirmationDialog.class);
		rc.findViewById(R.id.chatButton0).performClick();
		host.pump();
		assertEquals(32, prefs().getInt("routeId", -1));
		assertEquals(52, prefs().getInt("currentRouteBlockId", -1));
		// The default of 0 means that -1 is a value the app wrote, not a missing key.
		assertEquals(-1, prefs().getInt("prompTcurrentRouteId", 0));
		assertTrue(host.top() == m);

		// Counted after the accept, so the log 12 found below belongs to the decline.
		int from = server.logs().size();
		server.queueEvent(dev, "{\"type\":\"route\",\"routeBlockId\":51}");
		m.findViewById(R.id.newSystemScreentLeftbtnUpload).performClick();
		// Waits for a new dialog instance, because rc still refers to the first one.
		assertTrue(host.until(() -> host.top() instanceof routeConfirmationDialog && host.top() != rc, 15000));
		host.top().findViewById(R.id.chatButton1).performClick();
		Map<String, Object> declined = logReached(12, from);
		// The decline's log names block 52, the block still in use, not the offered 51, and
		// routeId stays 32.
		assertEquals(52, ((Number) declined.get("routeBlockId")).intValue());
		assertEquals(32, prefs().getInt("routeId", -1));
	}
}
