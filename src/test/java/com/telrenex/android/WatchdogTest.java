package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class WatchdogTest extends AppTest {

	/** What Android reports as the running task: the host's screen on top, if any. */
	void reportTasks() {
		List<ActivityManager.RunningTaskInfo> l = new ArrayList<>();
		if (host.top() != null) {
			ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
			t.topActivity = new ComponentName(host.app, host.top().getClass());
			l.add(t);
		}
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(l);
	}

	/** The alarm login set (setOSalarms) goes off. */
	void alarm() throws Exception {
		reportTasks();
		ShadowAlarmManager am = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
		a.operation.send();
		host.pump();
	}

	@Test
	public void watchdogBringsMainBackAndPassesOnTheBatteryState() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("watchdog", true).commit();
		main m = toMain(11, 22, 31);
		assertTrue(host.service(checkService.class) != null);

		// the system's battery state reaches main through checkService
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
		host.pump();
		boolean relayed = false;
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			relayed |= "android.intent.action.BATTERY_CHANGEDpassio".equals(i.getAction()) && i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) == 40;
		assertTrue(relayed);
		m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.pump();
		assertTrue(((TextView) m.findViewById(R.id.newSystemScreenInfo3TV2)).getText().toString().contains("80% 4v"));

		// while main runs the alarm brings up nothing; once it is closed, main comes back
		alarm();
		assertSame(m, host.top());
		m.finish();
		host.pump();
		alarm();
		assertTrue(host.top() instanceof main);
		assertNotSame(m, host.top());

		// without a token it brings up login, which signs in again and asks the Track Me question as at any start
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("hiddenMode", true).commit();
		host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE).edit().putString("token", "").commit();
		host.top().finish();
		host.pump();
		alarm();
		assertTrue(host.top() instanceof login);
		answer("No, go to routes");
	}

	/**
	 * An exception on a thread of a screen: the screen's own uncaught-exception handler runs (on the JVM
	 * here, its System.exit is refused so that the test JVM lives on), and the trace reaches the server.
	 */
	@Test
	@SuppressWarnings("removal")
	public void crashInAScreenReachesTheServerLog() throws Exception {
		signIn("demo", "demo1234");
		answer("Don't");
		screen(vehicles.class);
		Thread t = new Thread(() -> { throw new IllegalStateException("seat sensor gone"); });
		t.start();
		t.join();
		assertTrue(host.until(() -> {
			for (Map<String, Object> e : server.logs())
				if (e.get("logType") instanceof Number && ((Number) e.get("logType")).intValue() == 16 && String.valueOf(e.get("crash")).startsWith("vehicles: java.lang.IllegalStateException: seat sensor gone")) return true;
			return false;
		}, 20000));
	}
}
