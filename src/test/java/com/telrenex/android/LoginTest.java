/*
 * Drives the app from start-up through sign-in with the host pumping the looper, checking the
 * database the launcher creates, the account data the sign-in sync stores, sign-in errors, boot
 * and connectivity broadcasts, and where the splash and settings buttons lead. Helpers read the
 * app's "Passio" preferences, count table rows through the static login.db, feed the time points
 * import a file and fake the system's running task list. Most checks wait with host.until, since
 * much of this finishes only after later looper passes or background work.
 */
package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Start, boot, splash and sign-in, from the launcher. */
public class LoginTest extends AppTest {
	SharedPreferences prefs() { return host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE); }

	/**
	 * Reads through login.db, so the login screen must have opened the database first; the table
	 * name is pasted into the SQL as given.
	 */
	int rows(String table) {
		Cursor c = login.db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Hands the time points import a file, as the sync does, and waits for it. */
	void importTimePoints(File f, String time, String moreTrips) throws Exception {
		// The block of route 51 is wrapped as the single entry of a route array.
		Files.write(f.toPath(), ("{\"route\":[" + block51(time, moreTrips) + "]}").getBytes());
		host.app.startService(new Intent(host.app, insertJSONtoDBservice.class).putExtra("filename", f.getPath()));
		// pump lets the host run the started service's start command.
		host.pump();
		// Waits up to ten seconds on an empty task handed to the service's importer after the
		// import, failing with a timeout if it does not run in time.
		insertJSONtoDBservice.importer.submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	/** What Android's task list reports: the screen on top as the running task. */
	void runningTask() {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		// host.top() must not be null here; the task's top is whatever screen the host has on top.
		t.topActivity = host.top().getComponentName();
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	@Test
	public void launcherCreatesTheDatabaseAndShowsTheSignInForm() {
		login l = openLogin();
		assertEquals(View.VISIBLE, l.findViewById(R.id.loginLayout).getVisibility());
		Cursor c = login.db.rawQuery("select name from sqlite_master where type='table' and name not like 'android%' and name not like 'sqlite%'", null);
		// Counts the app's own tables, with Android's and SQLite's bookkeeping tables left out by
		// name.
		assertEquals(20, c.getCount());
		c.close();
		assertTrue(l.findViewById(R.id.button).isEnabled());
	}

	@Test
	public void signInSyncsTheAccountAndTheSplashBringsBackTheScreen() throws Exception {
		login l = signIn("demo", "demo1234");
		// The form's text shows the sync's progress; a mention of data means the sync has begun.
		assertTrue("sync progress shown", host.until(() -> ((TextView) l.findViewById(R.id.textView)).getText().toString().contains("data"), 10000));
		answer("Protect");
		answer("Continue");
		screen(vehicles.class);
		SharedPreferences p = prefs();
		assertEquals(1, p.getInt("userId", -1));
		assertTrue(p.getInt("deviceId", -1) > 0);
		assertFalse(p.getString("token", "").isEmpty());
		assertFalse(p.getString("updated", "").isEmpty());
		// Counts of what the test server hands out for this account.
		assertEquals(2, rows("drivers"));
		assertEquals(2, rows("vehicles"));
		assertEquals(2, rows("routes"));
		assertEquals(2, rows("routeBlocks"));
		assertEquals(6, rows("stops"));
		assertEquals(7, rows("routeStops"));
		// Time points arrive after the other tables, so they are waited for.
		assertTrue("time points", host.until(() -> rows("timePoint") > 0, 10000));
		// a point just after midnight and one with no id are both kept
		File f = new File(host.app.getFilesDir(), "night.json");
		importTimePoints(f, "00:30:00", "");
		// A file taken in whole is deleted; a refused one stays, as checked below.
		assertFalse(f.exists());
		assertEquals("[00:30:00 0, 00:35:00 702]", timePoints(login.db));
		// a trip without its id: nothing is taken, the file stays for a later start
		importTimePoints(f, "00:40:00", ",{\"routeBlockId\":51}");
		assertTrue(f.exists());
		assertEquals("[00:30:00 0, 00:35:00 702]", timePoints(login.db));
		// restarted by the system after it was killed, with no intent
		ServiceController<insertJSONtoDBservice> sc = Robolectric.buildService(insertJSONtoDBservice.class).create();
		// A null intent with start id 1 mirrors a restart after the process was killed; the call
		// only has to return without throwing.
		sc.get().onStartCommand(null, 0, 1);
		sc.destroy();
		// Protect made the splash the home screen: HOME brings the running screen back
		ComponentName homeCn = new ComponentName(host.app, home.class);
		assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(homeCn));
		runningTask();
		// Launched straight through the host, as Android would on HOME, with the faked task list
		// saying which screen is running.
		host.start(home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(homeCn));
		assertTrue(host.until(() -> host.top() instanceof vehicles, 10000));
	}

	@Test
	public void signInErrorsEndInLoginsOwnMessage() throws Exception {
		// An empty password: no token is stored and the button stays usable.
		login l = signIn("demo", "");
		host.run(500);
		assertTrue(l.findViewById(R.id.button).isEnabled());
		assertEquals("", prefs().getString("token", ""));

		((EditText) l.findViewById(R.id.editText2)).setText("wrong");
		l.findViewById(R.id.button).performClick();
		assertTrue(host.until(() -> "Login on server failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(l.findViewById(R.id.button).isEnabled());
		assertEquals("", prefs().getString("token", ""));

		int closed;
		// A port just bound and released, so nothing listens there when sign-in connects.
		try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
		// The sign-in server address in the app's preferences now points at that port.
		prefs().edit().putString("serverSSL", "http://127.0.0.1:" + closed).commit();
		((EditText) l.findViewById(R.id.editText2)).setText("demo1234");
		l.findViewById(R.id.button).performClick();
		assertTrue(host.until(() -> "No connection to server".equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals("", prefs().getString("token", ""));
		screen(vehicles.class); // the code goes on offline (login.ask4offline2)
	}

	@Test
	public void mainSendsADeviceWithNoDatabaseOrTokenBackToLogin() {
		// No database yet, so main hands off to login.
		host.start(main.class, null);
		screen(login.class);
		assertTrue("login makes it", host.until(() -> host.app.getDatabasePath("passio.db").exists(), 10000));
		main m = host.start(main.class, null); // now with a database, but no token
		host.pump();
		// main finishes itself and login is back on top.
		assertTrue(m.isFinishing());
		assertTrue(host.top() instanceof login);
	}

	@Test
	public void bootStartsLoginAndConnectivityIsPassedOn() {
		SharedPreferences d = PreferenceManager.getDefaultSharedPreferences(host.app);
		// Set true so the boot handling can be seen clearing it.
		d.edit().putBoolean("omitLog", true).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		login l = screen(login.class);
		assertTrue(l.getIntent().getBooleanExtra("fromBoot", false));
		assertTrue(prefs().getBoolean("fromBoot", false));
		assertFalse(d.getBoolean("omitLog", true));
		assertFalse(d.getString("lastBootTime", "").isEmpty());
		// with the app on top a second boot broadcast starts nothing
		runningTask();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.pump();
		// Still only the first login screen, since the running task is the app's own.
		assertEquals(1, host.activities.size());

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the connectivity broadcast should be passed on as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump();
		Intent last = null;
		// The last PassioServiceIsOnline broadcast carries the state after this change.
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) if ("PassioServiceIsOnline".equals(i.getAction())) last = i;
		assertNotNull(last);
		assertFalse(last.getBooleanExtra("isOnline", true));
	}

	@Test
	public void splashButtonAndSettingsLeadWhereWired() {
		// Built outside host.start, so host.controllers has no entry for it: the host's lifecycle
		// skips it, and it is torn down by hand once it finishes.
		ActivityController<home> hc = Robolectric.buildActivity(home.class, null).setup();
		home h = hc.get();
		host.activities.add(h);
		// The splash counts up while waiting; the regex requires digits after the dots.
		assertTrue("waits for the app", host.until(() -> ((TextView) h.findViewById(R.id.pleaseWaitTV)).getText().toString().matches("Please wait...\\d+"), 5000));
		h.findViewById(R.id.button7).performClick();
		login l = screen(login.class);
		assertTrue(h.isFinishing());
		hc.pause().stop().destroy(); // as Android does after finish: ends its polling
		assertTrue("login starts", host.until(() -> login.db != null, 10000));
		// A splash image still shown is tapped first, before the settings link is clicked.
		if (l.findViewById(R.id.splashImage).getVisibility() == View.VISIBLE) l.findViewById(R.id.splashImage).performClick();
		l.findViewById(R.id.textView).performClick();
		screen(pref.class);
	}
}
