package com.telrenex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen's other controls: LED sign texts, the non-interactive dimmer, the system screen and settings, the passenger counter. */
public class ControlsMoreTest extends AppTest {
	final int passlogsBefore = server.passlogs().size();

	List<Map<String, Object>> passlogs() {
		List<Map<String, Object>> l = server.passlogs();
		return l.subList(passlogsBefore, l.size());
	}

	/** Sum of the counts the server got in one direction. */
	long sent(String onOff) {
		long n = 0;
		for (Map<String, Object> r : passlogs()) if (onOff.equals(String.valueOf(r.get("onOff")))) n += ((Number) r.get("count")).longValue();
		return n;
	}

	void click(View v) {
		assertNotNull(v);
		v.performClick();
		host.run(400);
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void ledSignShowsBusFullAndTheCountdownFromTheVolumePanel() throws Exception {
		File port = File.createTempFile("sign", ".port", new File("target"));
		port.deleteOnExit();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("sendLed", true).putString("device", port.getPath())
				.putString("baudrate", "1200").commit();
		main m = toMain(11, 22, 31);
		host.run(1000);
		click(m.buttonVolume);
		tap(4002);						// BUS FULL on
		assertEquals("BUS FULL", m.buttonVolume.getText().toString());
		assertTrue(host.until(() -> read(port).contains("BUS FULL"), 10000));
		click(m.buttonVolume);
		tap(4002);						// and off again
		assertEquals(" ", m.buttonVolume.getText().toString());
		click(m.buttonVolume);
		tap(4003);						// leaving in N minutes: the keypad dialog offers 5
		assertEquals("5", m.dialogE.getText().toString());
		m.dialogS1.performClick();
		host.pump();
		String left = m.buttonVolume.getText().toString();	// whole minutes left: 5, or 4 once the clock moved on
		assertTrue(left, left.matches("COUNT [45]m"));		// the sign's text is taken a moment later: it may say 4 while the button says 5
		assertTrue(host.until(() -> read(port).matches("(?s).*Bus Leaving in [45] min.*"), 10000));
		click(m.buttonVolume);
		tap(4003);						// a second press clears the countdown
		assertEquals(0, m.LEDdisplay1Countdown);
	}

	/** Types a PIN on the PIN screen the dimmer opened and confirms it. */
	void pin(String pin) {
		pinDialog p = screen(pinDialog.class);
		((EditText) p.findViewById(R.id.editTextPaxLoad)).setText(pin);
		p.findViewById(R.id.paxloadDialogOk).performClick();
		host.pump();
	}

	/** The settings screen, opened from the system screen that the MENU key brings up. */
	pref settings(main m) {
		m.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		host.run(400);
		assertEquals(View.VISIBLE, m.findViewById(R.id.newSystemScreenDimCoverLL0).getVisibility());
		click(m.newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnSettings));
		return screen(pref.class);
	}

	@Test
	public void nonInteractiveDimmerOpensOnlyWithThePin() {
		main m = toMain(11, 22, 31);
		pref p = settings(m);
		((CheckBoxPreference) p.findPreference("nonInteractiveMode")).setChecked(true);
		host.run(1100);						// the driving screen refreshes only on a return after a second
		p.onBackPressed();
		assertTrue(host.until(() -> host.top() == m, 5000));
		View dimmer = m.findViewById(R.id.nonInteractiveDimmer);
		assertEquals(View.VISIBLE, dimmer.getVisibility());
		assertEquals("Passio Transit. Count. In Service", ((TextView) m.findViewById(R.id.nonInteractiveTV)).getText().toString());
		click(dimmer);
		pin("1111");						// wrong
		assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
		assertTrue(host.until(() -> host.top() == m, 5000));
		assertEquals(View.VISIBLE, dimmer.getVisibility());
		assertFalse(host.app.getSharedPreferences("Passio", 0).getBoolean("nonInteractiveModePINpassed", false));
		host.run(1100);
		click(dimmer);
		pin("1398");						// the default PIN of a driver without one
		assertEquals("PIN passed. Tap again", ShadowToast.getTextOfLatestToast());
		assertTrue(host.until(() -> host.top() == m, 5000));
		assertTrue(host.app.getSharedPreferences("Passio", 0).getBoolean("nonInteractiveModePINpassed", false));
		click(dimmer);
		assertEquals(View.GONE, dimmer.getVisibility());
	}

	@Test
	public void systemScreenUploadsAndSettingsRestartTheApp() {
		main m = toMain(11, 22, 31);
		pref p = settings(m);
		((CheckBoxPreference) p.findPreference("beepAnn")).setChecked(false);	// a setting changed
		host.pump();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("beepAnn", true));
		android.preference.ListPreference beep = (android.preference.ListPreference) p.findPreference("beepNameStopRequest");
		beep.setValue(beep.getEntryValues()[0].toString());		// the first sound of a stop-request list: none
		host.run(1100);						// the driving screen refreshes only on a return after a second
		p.onBackPressed();
		assertTrue(host.until(() -> host.top() == m, 5000));
		assertEquals(-1, m.beepSoundIdStopRequest);
		click(m.newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnUpload));	// the manual upload shows its log window
		TextView log = m.newSystemScreenDimCoverLL.findViewById(R.id.logTextView);
		assertEquals(View.VISIBLE, log.getVisibility());
		click(log);
		assertEquals(View.GONE, log.getVisibility());
		click(m.newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnSettings));
		p = screen(pref.class);
		ListAdapter a = p.getListView().getAdapter();		// restart the app: the screens close, an alarm starts it again
		int i = 0;
		while (i < a.getCount() && !(a.getItem(i) instanceof android.preference.Preference && "restartApp".equals(((android.preference.Preference) a.getItem(i)).getKey()))) i++;
		long at = SystemClock.elapsedRealtime();
		p.getListView().performItemClick(null, i, i);
		host.pump();
		assertTrue(m.isFinishing());
		assertEquals(100, shadowOf(m).getResultCode());
		ShadowAlarmManager.ScheduledAlarm restart = null;	// login's own start sets a wake-up alarm; the restart's is the other one
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) host.app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms())
			if (al.getType() == AlarmManager.ELAPSED_REALTIME) restart = al;
		assertNotNull(restart);
		assertEquals(at + 1500, restart.getTriggerAtMs());
		assertEquals(login.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void passengerCounterFramesAddToTheCounts() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("apc", true).commit();
		main m = toMain(11, 22, 31);
		host.run(1000);
		host.app.sendBroadcast(new Intent("PassioServiceFromAPC").putExtra("msg", "y1,3,1"));	// door 1: 3 in, 1 out; the first count after a reset is dropped
		host.run(500);
		assertEquals(0, m.paxLoad);
		host.app.sendBroadcast(new Intent("PassioServiceFromAPC").putExtra("msg", "y1,2,0"));
		host.run(500);
		assertEquals("2/0/2", m.tvAPCon.getText() + "/" + m.tvAPCoff.getText() + "/" + m.paxLoad);
		host.app.sendBroadcast(new Intent("PassioServiceFromAPC").putExtra("msg", "y2,1,2"));	// door 2
		host.run(500);
		assertEquals(1, m.paxLoad);
		assertEquals(3, ControlsTest.count("select sum(count) from passlog where onOff='1'"));
		assertEquals(2, ControlsTest.count("select sum(count) from passlog where onOff='0'"));
		host.app.sendBroadcast(new Intent("PassioServiceFromAPC").putExtra("msg", "yx"));	// an unreadable frame counts nothing
		host.run(500);
		assertEquals(1, m.paxLoad);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(61000));	// consolidated and sent
		assertTrue(host.until(() -> sent("0") == 2 && sent("1") == 3, 10000));
	}
}
