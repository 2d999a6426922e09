package com.telrenex.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import stubserver.FleetServer;

/**
 * The app as a device runs it: the stub fleet server up, the app pointed at it by its own settings,
 * and the host (Robolectric) running what the app starts. Every test shares this one configuration,
 * so they share one sandbox (the GPIO stand-in library loads once per JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	static FleetServer server;
	Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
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
		host.run(1500);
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

	/** Saves what the screen shows as a PNG under target/. */
	static File png(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
		return f;
	}
}
