package com.telrenex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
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
}
