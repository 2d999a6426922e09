/*
 * Drives the screens reached from the drivers, routes and main screens and checks what they show,
 * store and send: the training quiz, the kiosk counters, the picture view with its Bluetooth
 * beacon, and the server-check screen opened from the settings. Each test starts from a sign-in
 * (toDrivers here, or toMain from the base class), then moves through screens with taps and dialog
 * answers. The host is pumped or run after each action so that posted work takes effect. Results
 * are read from views, from preferences, from the app's database on a separate read-only
 * connection, and from the test server's logs and events.
 */
package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screens opened from the choice screens and main: training quiz, kiosk, picture view, unit-test screen. */
public class ScreensTest extends AppTest {

	/** Signs in and picks vehicle 11: the drivers screen. */
	drivers toDrivers() {
		signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		tap(11);
		return screen(drivers.class);
	}

	/**
	 * Depth-first walk from v that adds every view of that class, the root included, to out and
	 * returns that same list, so callers pass in a fresh list. For Button.class it also collects
	 * CheckBoxes, since CheckBox is a Button subclass.
	 */
	static List<View> all(View v, Class<?> cls, List<View> out) {
		if (cls.isInstance(v)) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
		return out;
	}

	/** Ticks the answer with that number on the quiz and presses Next. */
	void pick(qa q, int answer) {
		// The answer number is used as a view id inside the answers layout, so it only works if
		// the quiz gives its checkboxes ids 1, 2, 3 and so on. A value of 0 or less ticks nothing,
		// which lets a test press Next with no choice.
		if (answer > 0) ((CheckBox) q.findViewById(R.id.questionnareLL).findViewById(answer)).setChecked(true);
		// CheckBoxes are skipped because all() returns them along with the buttons. Every button
		// whose text is exactly Next is clicked.
		for (View b : all(q.getWindow().getDecorView(), Button.class, new ArrayList<>()))
			if (!(b instanceof CheckBox) && "Next".contentEquals(((Button) b).getText())) b.performClick();
		host.pump();
	}

	String question(qa q) {
		return ((TextView) q.findViewById(R.id.questionTV)).getText().toString();
	}

	/** A number from the app's database, read on a connection of its own. */
	int count(String sql) {
		// A second connection, opened read-only on the app's database file, reads the counts
		// without touching the app's own handle. The finally block closes it even when the query
		// fails.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("passio.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, null)) {
			// The count queries used here return exactly one row, so the result of moveToFirst is
			// not checked.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void quizFromTheTrainingButtonStepsThroughAndLogsThePass() {
		// the settings the later questions depend on are off: those questions are skipped
		for (String s : new String[] {"showTypes", "showGroup", "forbidExcessPaxload", "onTime", "showAlert", "beepAnn", "newOosFlow", "ledControllerPlaybutton"})
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(s, false).commit();
		// The settings are written before signing in, so the quiz opened from the drivers screen
		// sees them switched off.
		drivers d = toDrivers();
		d.findViewById(R.id.buttonTraining).performClick();
		answer("Questionnaire");
		qa q = screen(qa.class);
		// The progress line counts all 12 questions, including the ones the quiz skips later.
		assertEquals("1 of 12 complete", ((TextView) q.findViewById(R.id.progressTV)).getText().toString());
		assertTrue(question(q).startsWith("1. When may you operate"));
		// Question 1 has three children in its answers layout.
		assertEquals(3, ((LinearLayout) q.findViewById(R.id.questionnareLL)).getChildCount());

		pick(q, 0); // nothing ticked: asked again
		assertEquals("Please select an answer!", ShadowToast.getTextOfLatestToast());
		pick(q, 2); // wrong: stays on question 1
		assertEquals("Incorrect, try again", ((TextView) q.findViewById(R.id.splasherTV)).getText().toString());
		// Advances the host by 1.8 s after the wrong answer, then checks that the quiz still shows
		// question 1.
		host.run(1800);
		assertTrue(question(q).startsWith("1. "));
		pick(q, 1);
		assertTrue(((TextView) q.findViewById(R.id.splasherTV)).getText().toString().startsWith("CORRECT"));
		// After a correct answer the next question appears later, not at once, so the test polls
		// for up to 4 s.
		assertTrue(host.until(() -> question(q).startsWith("2. "), 4000));
		pick(q, 1);
		// questions 3..11 depend on the settings switched off: next is 12
		assertTrue(host.until(() -> question(q).startsWith("12. "), 4000));
		pick(q, 1);
		// After the last question a dialog closes the quiz; answering Ok! leads back to the
		// drivers screen.
		answer("Ok!");
		screen(drivers.class);
		// stored as a type-5 log row (or already taken by an upload that ran meanwhile)
		assertEquals(1, count("select count(*) from logs where type=5") + server.logs().stream().filter(e -> "5".equals(String.valueOf(e.get("logType")))).count());
		// the pass goes to the server with the next upload (the driver's pick sends the status)
		tap(22);
		// The upload runs off the test thread, so the server's received logs are polled for up to
		// 20 s.
		assertTrue(host.until(() -> server.logs().stream().anyMatch(e -> "5".equals(String.valueOf(e.get("logType")))), 20000));
	}

	@Test
	public void kioskShowsTheTypesAndAPressIsCounted() throws Exception {
		// Kiosk mode is switched on before main opens, so main's types button leads to the kiosk
		// screen.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("kioskMode", true).commit();
		main m = toMain(11, 22, 31);
		host.run(1000);
		m.findViewById(R.id.buttonTypes).performClick();
		kiosk k = screen(kiosk.class);
		host.controllers.get(k).pause().stop().restart().resume();	// back from another app, the tabs still show their types
		// Switching to the second tab and back checks that the first tab still holds its tiles
		// after the restart.
		k.tabHost.setCurrentTab(1);
		k.tabHost.setCurrentTab(0);
		// three tiles: Adult and Senior drawn from their icons, Student's image from the server
		View adult = k.getWindow().getDecorView().findViewWithTag("1"), student = k.getWindow().getDecorView().findViewWithTag("2");
		assertNotNull(adult);
		assertNotNull(student);
		assertNotNull(((ImageView) adult).getDrawable());
		// The server image loads asynchronously, so the test polls for up to 10 s. It waits until
		// the drawable is a bitmap whose pixel (5,5) has the expected green.
		assertTrue("server image", host.until(() -> ((ImageView) student).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) student).getDrawable()).getBitmap().getPixel(5, 5) == Color.parseColor("#2e7d32"), 10000));

		adult.performClick();
		host.pump();
		// The counter text sits beside the tile, so it is looked up through the tile's parent.
		TextView counter = ((View) adult.getParent()).findViewById(R.id.textViewKiosk2);
		assertEquals("1", counter.getText().toString());
		// One press shows up in three places: the tile's counter text, the kioskCounter1
		// preference, and one passlog row with passengerType '1' and onOff '1'.
		assertEquals(1, host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE).getInt("kioskCounter1", 0));
		assertEquals(1, count("select count(*) from passlog where passengerType='1' and onOff='1'"));
		png(k, "kiosk");

		// the trash button resets the counters
		k.findViewById(R.id.buttonTrash).performClick();
		// The trash button asks for confirmation first; answering Yes clears the counters.
		answer("Yes");
		host.pump();
		assertEquals("0", counter.getText().toString());
		// The default of -1 makes the check fail if the key was removed instead of set to 0.
		assertEquals(0, host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE).getInt("kioskCounter1", -1));
	}

	/** Enables Bluetooth LE on the host device. */
	void bluetooth(boolean on) {
		// LE support and multiple advertisement are reported whether on is true or false. Only the
		// adapter's enabled state differs between callers.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		shadowOf(a).setIsMultipleAdvertisementSupported(true);
		if (on) a.enable(); else a.disable();
	}

	@Test
	public void inspectionButtonShowsThePairingCodeAndTheBeaconRunsWhileItShows() {
		// With these two settings on, picking route 31 brings up the start dialog whose inspection
		// entry is clicked below.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("askStartOrOos", true).putBoolean("askInspection", true).commit();
		bluetooth(true);
		toDrivers();
		tap(22);
		screen(routes.class);
		tap(31);
		host.pump();
		// The dialog is taken from Robolectric's record of the latest alert dialog.
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.startroutedialogview3).performClick();
		showPic p = screen(showPic.class);
		// The transmitter exists and is started because Bluetooth was enabled before the picture
		// view opened.
		assertNotNull(p.beaconTransmitter);
		assertTrue(p.beaconTransmitter.isStarted());
		// it carries the device (101) and the vehicle (11) in hex
		assertEquals("0x50617373696f65", p.beacon.getId1().toString());
		// Vehicle 11 appears as the one-byte hex value 0x0b in the beacon's second identifier.
		assertEquals("0x0b", p.beacon.getId2().toString());
		assertEquals("To pair with Inspector scan with Camera or Bluetooth", ((TextView) p.findViewById(R.id.hintQR)).getText().toString());
		// The pairing image becomes visible asynchronously, so the check polls for up to 10 s
		// before reading its drawable.
		assertTrue(host.until(() -> p.findViewById(R.id.imageView3gpio).getVisibility() == View.VISIBLE, 10000));
		assertNotNull(((ImageView) p.findViewById(R.id.imageView3gpio)).getDrawable());
		// Back marks the view as finishing at once; the pump then runs its teardown, after which
		// the beacon has stopped.
		p.onBackPressed();
		assertTrue(p.isFinishing());
		host.pump();
		// closing the view stops the beacon and leaves Bluetooth on, as it was before
		assertFalse(p.beaconTransmitter.isStarted());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// the start dialog is back for the route
		screen(routes.class);
		android.app.AlertDialog again = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog object that is showing and holds the start view proves that routes
		// opened its start dialog again.
		assertTrue(again != d && again.isShowing() && again.findViewById(R.id.startroutedialogview1) != null);
	}

	@Test
	public void pictureViewWithBluetoothOffAsksOnceAndOtherModesShowTheirPicture() {
		bluetooth(false);
		// With Bluetooth off and the QR extra set, the view asks the system to enable Bluetooth
		// through a started-for-result activity.
		showPic p = host.start(showPic.class, new Intent(host.app, showPic.class).putExtra("QR", true));
		Intent ask = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// After a cancelled request no second request follows, no transmitter is created, and the
		// hint leaves out Bluetooth.
		shadowOf(p).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		assertEquals(null, p.beaconTransmitter);
		assertEquals("To pair with Inspector scan with Camera", ((TextView) p.findViewById(R.id.hintQR)).getText().toString());

		// the other pictures, from the settings' Tools entries
		drivers d = toDrivers();
		d.findViewById(R.id.buttonPrefs).performClick();
		pref settings = screen(pref.class);
		// The entry is found by title anywhere in the settings tree and clicked the way the
		// settings screen would click it.
		find(settings.getPreferenceScreen(), "Wiring: COM port").performClick(settings.getPreferenceScreen());
		showPic com = screen(showPic.class);
		assertEquals(View.VISIBLE, com.findViewById(R.id.imageView3com2).getVisibility());
		// The COM-port picture is closed before the next Tools entry is opened.
		com.finish();
		find(settings.getPreferenceScreen(), "Wiring: inputs and outputs").performClick(settings.getPreferenceScreen());
		showPic io = screen(showPic.class);
		assertEquals(View.VISIBLE, io.findViewById(R.id.imageView3gpio7106).getVisibility());
		// The inputs-and-outputs picture shows its own image, while the pairing image stays gone.
		assertEquals(View.GONE, io.findViewById(R.id.imageView3gpio).getVisibility());
	}

	/** Finds the preference of that title anywhere under the group. */
	static Preference find(PreferenceGroup g, String title) {
		// Depth-first: each preference's title is checked before its children, so the first match
		// in tree order wins. A null title counts as empty, and null is returned when nothing
		// matches.
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (title.contentEquals(p.getTitle() == null ? "" : p.getTitle())) return p;
			if (p instanceof PreferenceGroup) {
				Preference r = find((PreferenceGroup) p, title);
				if (r != null) return r;
			}
		}
		return null;
	}

	/**
	 * Clicks the check's button, then polls its result text for up to 15 s until it starts with ok
	 * or is exactly error. The text is returned as it stands, so after a timeout the assert shows
	 * whatever the view held.
	 */
	String result(unitTest u, int button, int text) {
		u.findViewById(button).performClick();
		host.until(() -> {
			String s = ((TextView) u.findViewById(text)).getText().toString();
			return s.startsWith("ok") || s.equals("error");
		}, 15000);
		return ((TextView) u.findViewById(text)).getText().toString();
	}

	@Test
	public void unitTestScreenFromToolsRunsEachCheckAgainstTheServer() {
		drivers d = toDrivers();
		d.findViewById(R.id.buttonPrefs).performClick();
		pref p = screen(pref.class);
		Preference selfTest = find(p.getPreferenceScreen(), "Server self-test");
		selfTest.performClick(p.getPreferenceScreen());
		unitTest u = screen(unitTest.class);
		// Checks 4 to 7 report "ok!" and checks 9, 10 and 101 report "ok". The strings are
		// compared exactly, so the exclamation mark matters.
		assertEquals("ok!", result(u, R.id.buttonTest4, R.id.textViewTest4));
		assertEquals("ok!", result(u, R.id.buttonTest5, R.id.textViewTest5));
		assertEquals("ok!", result(u, R.id.buttonTest6, R.id.textViewTest6));
		assertEquals("ok!", result(u, R.id.buttonTest7, R.id.textViewTest7));
		assertEquals("ok", result(u, R.id.buttonTest9, R.id.textViewTest9));
		assertEquals("ok", result(u, R.id.buttonTest10, R.id.textViewTest10));
		assertEquals("ok", result(u, R.id.buttonTest101, R.id.textViewTest101));
		// the websocket's host is fixed in the code: it can't be reached here
		assertEquals("error", result(u, R.id.buttonTest8, R.id.textViewTest8));
		// A failed check also writes to the screen's log view, which then contains "server error".
		assertTrue(((TextView) u.findViewById(R.id.logTest)).getText().toString().contains("server error"));
	}
}
