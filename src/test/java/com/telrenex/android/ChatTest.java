package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;

public class ChatTest extends AppTest {

	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void chatShowsDispatchMessageAndSendsTheReply() {
		main m = toMain(11, 22, 31);
		int dev = host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE).getInt("deviceId", -1);
		server.queueEvent(dev, "{\"type\":\"dialog\",\"text\":\"Please call dispatch\"}");
		m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.pump();
		m.findViewById(R.id.newSystemScreentLeftbtnUpload).performClick();
		assertTrue(host.until(() -> m.findViewById(R.id.newMsgLL).getVisibility() == View.VISIBLE, 20000));
		m.findViewById(R.id.buttonAlert).performClick();
		chat c = screen(chat.class);
		assertTrue(shows(c.chatScrollLL, "Please call dispatch"));
		((EditText) c.findViewById(R.id.chatEditText)).setText("On my way");
		c.findViewById(R.id.chatButton0).performClick();
		assertTrue(host.until(() -> {
			for (Map<String, Object> e : server.logs()) if ("On my way".equals(e.get("incident")) && ((Number) e.get("driverId")).intValue() == 22) return true;
			return false;
		}, 20000));
		assertTrue(shows(c.chatScrollLL, "On my way"));
		c.findViewById(R.id.chatButton1).performClick();
		assertTrue(screen(main.class) == m);
		assertEquals(View.GONE, m.findViewById(R.id.newMsgLL).getVisibility());
	}
}
