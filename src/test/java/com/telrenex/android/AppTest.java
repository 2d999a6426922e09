package com.telrenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import stubserver.FleetServer;
import stubserver.Json;

/**
 * The app as a device runs it: the stub fleet server up, the app pointed at it by its own settings,
 * and the host (Robolectric) running what the app starts. Every test shares this one configuration,
 * so they share one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = { ShadowContextImplForTargetSdk.class, ShadowZoomButtonsControllerForOsmdroid.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	static FleetServer server;
	Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			// The app's screens end their process with System.exit from their crash handlers; the process
			// here is the JVM running every test, so the host refuses the exit and the crashed thread ends.
			System.setSecurityManager(new SecurityManager() {
				@Override public void checkPermission(java.security.Permission perm) { }
				@Override public void checkExit(int status) {
					for (StackTraceElement e : Thread.currentThread().getStackTrace())
						if (e.getClassName().startsWith("com.telrenex.android.") && e.getMethodName().equals("uncaughtException")) throw new SecurityException("exit");
				}
			});
			server = new FleetServer();
			server.start(0);
		}
	}

	@Before
	public void provision() {
		if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.err;
		host = new Host();
		String url = "http://127.0.0.1:" + server.getPort();
		host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE).edit()
				.putString("serverSSL", url).putString("server", url).putString("apilevel", "").commit();
	}

	/** Starts the launcher on a fresh install and taps its splash away, as a driver does, to the sign-in form. */
	login openLogin() {
		login l = host.start(login.class, null);
		assertTrue("login starts", host.until(() -> login.db != null, 10000));
		if (l.findViewById(R.id.splashImage).getVisibility() == View.VISIBLE) l.findViewById(R.id.splashImage).performClick();
		host.pump();
		return l;
	}

	/** Signs in from the launcher with the given account, as a driver types it. */
	login signIn(String user, String password) {
		login l = openLogin();
		((EditText) l.findViewById(R.id.editText)).setText(user);
		((EditText) l.findViewById(R.id.editText2)).setText(password);
		l.findViewById(R.id.button).performClick();
		return l;
	}

	/** Answers the dialog on top with the button of the given text. */
	void answer(String button) {
		assertTrue("dialog with " + button, host.until(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (d == null || !d.isShowing()) return false;
			for (int b : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
				if (d.getButton(b) != null && button.contentEquals(d.getButton(b).getText())) { d.getButton(b).performClick(); return true; }
			return false;
		}, 20000));
	}

	/** Waits for the given screen on top. */
	<T extends Activity> T screen(Class<T> cls) {
		assertTrue("screen " + cls.getSimpleName(), host.until(() -> cls.isInstance(host.top()), 20000));
		return cls.cast(host.top());
	}

	/** Taps the view of the given tag on the screen on top. */
	void tap(Object tag) {
		View v = host.top().getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull("view tagged " + tag, v);
		v.performClick();
		host.pump();
	}

	/** From a fresh install to the driving screen: sign in, vehicle, driver, route as the screens ask. */
	main toMain(int vehicleId, int driverId, int routeId) {
		signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		tap(vehicleId);
		screen(drivers.class);
		tap(driverId);
		screen(routes.class);
		tap(routeId);
		return screen(main.class);
	}

	/** Block 51 as the server sends it: trip 61, its first point without an id at the time given, then more trips. */
	static String block51(String time, String moreTrips) {
		String points = "[{\"routeStopId\":311,\"time\":\"" + time + "\"},{\"id\":702,\"routeStopId\":312,\"time\":\"00:35:00\"}]";
		return "{\"routeBlock\":[{\"id\":51,\"archive\":0,\"trip\":[{\"id\":61,\"routeBlockId\":51,\"timePoint\":\""
				+ FleetServer.encodeTimePoints(61, Json.arr(Json.parse(points))) + "\"}" + moreTrips + "]}]}";
	}

	/** Time and id of each time point of block 51 in the database. */
	static String timePoints(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select value, timePointId from timePoint where routeBlockId=51 order by value", null);
		List<String> l = new ArrayList<>();
		while (c.moveToNext()) l.add(c.getString(0) + " " + c.getLong(1));
		c.close();
		return l.toString();
	}

	/** Saves what the screen shows as a PNG under target/. */
	static File png(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		v.draw(canvas);
		android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			canvas.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		File f = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
		return f;
	}

	/** Each test starts the app's process anew: the database handles the classes keep in static fields start empty. */
	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { login.class, main.class, drivers.class, vehicles.class, routes.class, assignment.class, kiosk.class, chat.class,
				pinDialog.class, routeConfirmationDialog.class, unitTest.class, insertJSONtoDBservice.class })
		{
			android.database.sqlite.SQLiteDatabase db = (android.database.sqlite.SQLiteDatabase) c.getField("db").get(null);
			if (db != null && db.isOpen()) db.close();
			c.getField("db").set(null, null);
		}
	}

	/** The app's process ends with each test: its screens pause and its services stop, so none of its threads runs on into the next test. */
	@After
	public void endProcess() {
		if (host.resumed != null) try { host.controllers.get(host.resumed).pause(); } catch (Throwable e) { }
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (Activity a : host.activities) if (!a.isDestroyed()) try { host.controllers.get(a).stop().destroy(); } catch (Throwable e) { }
		for (String n : new java.util.ArrayList<>(host.services.keySet())) try { host.services.remove(n).destroy(); } catch (Throwable e) { }
	}
}
