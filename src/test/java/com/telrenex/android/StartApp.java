package com.telrenex.android;

import android.app.Activity;
import org.junit.Test;

/** The start command (./start): launches the app as a device does and saves what shows. */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		String user = System.getProperty("start.user", "");
		if (user.equals("drive")) toMain(11, 22, 31);
		else if (user.isEmpty()) openLogin();
		else signIn(user, System.getProperty("start.password", ""));
		host.run(Long.getLong("run.ms", 8000));
		Activity top = host.top();
		System.err.println("screen: " + top.getClass().getSimpleName() + " -> " + png(top, "screen-" + top.getClass().getSimpleName()));
	}
}
