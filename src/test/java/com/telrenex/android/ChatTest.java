/*
 * Tests that drive the app from sign-in to the driving screen with AppTest's helpers, then follow
 * two flows there. A dispatch message queued on the stub server for this device has to reach the
 * chat screen, and the driver's reply has to come back to the server as a log carrying the chosen
 * driver. A camera frame has to end up as a photo attached to main's alert, and the navigation
 * app's setting, toggle button and chat head have to lead back to the same main instance. Both
 * tests rely on the server and host that AppTest sets up before each test.
 */
package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import androidx.test.platform.app.InstrumentationRegistry;
import com.brilabex.fleet.BrilabexService;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

	/**
	 * Depth-first search of the view tree that stops at the first TextView whose text contains the
	 * given text; a view that is neither a TextView nor a ViewGroup gives false.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void chatShowsDispatchMessageAndSendsTheReply() {
		main m = toMain(11, 22, 31);
		// The device id the app stored after sign-in; -1 if it was never written, which would
		// queue the event for no real device.
		int dev = host.app.getSharedPreferences("Passio", Context.MODE_PRIVATE).getInt("deviceId", -1);
		// The event is queued before the system screen's upload is tapped, and the test then
		// allows up to 20 s for newMsgLL to show.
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
		// Polls the server's logs for the reply text sent by driver 22, the driver picked in
		// toMain(11, 22, 31).
		assertTrue(host.until(() -> {
			for (Map<String, Object> e : server.logs()) if ("On my way".equals(e.get("incident")) && ((Number) e.get("driverId")).intValue() == 22) return true;
			return false;
		}, 20000));
		assertTrue(shows(c.chatScrollLL, "On my way"));
		c.findViewById(R.id.chatButton1).performClick();
		// Closing the chat must return to the very main instance opened above, with the
		// new-message bar hidden again.
		assertTrue(screen(main.class) == m);
		assertEquals(View.GONE, m.findViewById(R.id.newMsgLL).getVisibility());
	}

	/** Opens the alert photo from main and lets the camera's preview surface come up, as the host's window does. */
	camera openCamera(main m) {
		// buttonAlert is clicked only while the photo button is not yet visible.
		if (m.findViewById(R.id.alertButtonCase0).getVisibility() != View.VISIBLE) m.findViewById(R.id.buttonAlert).performClick();
		host.pump();
		m.findViewById(R.id.alertButtonCase0).performClick();
		camera cam = screen(camera.class);
		// Robolectric's fake surface holder does not call its callbacks by itself, so each
		// registered callback gets surfaceCreated here.
		for (SurfaceHolder.Callback cb : shadowOf(cam.cameraSurface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(cam.cameraSurface.getHolder());
		return cam;
	}

	@Test
	public void cameraShotSettingAndChatHeadReturnToMain() throws Exception {
		// the navigation app is installed: its service answers the app's binding
		Intent bind = new Intent("com.brilabex.intent.action.BIND_REMOTE").setClassName("com.brilabex.fleet", "com.brilabex.fleet.BrilabexService");
		// Makes bindService with this intent resolve to a real BrilabexService binder.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new BrilabexService().onBind(bind));
		main m = toMain(11, 22, 31);

		// a frame from the camera: the picture is saved and returns to main's alert
		camera cam = openCamera(m);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 64x48 JPEG; its byte count is checked against the saved file's length below, so the
		// file must hold exactly these bytes.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		cam.jpegCallback.onPictureTaken(jpeg.toByteArray(), cam.mCamera);
		assertTrue(host.until(() -> host.top() == m, 10000));
		assertEquals("Attached 1 shot(s)", ((TextView) m.findViewById(R.id.alertAttachPhotoTextView)).getText().toString());
		assertEquals(jpeg.size(), new File(m.alertAttachPhotoList.get(0)).length());

		// the navigation app turned on in the settings (from main's system screen): main offers it
		assertEquals(View.GONE, m.findViewById(R.id.mapToggleButton).getVisibility());
		m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.pump();
		m.findViewById(R.id.newSystemScreentLeftbtnSettings).performClick();
		pref p = screen(pref.class);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(m); // the host pauses the screen below
		// Lets 1.5 s pass on the host clock before the setting changes.
		host.run(1500);
		p.findPreference("showBrilabexMap").performClick(p.getPreferenceScreen());
		p.onBackPressed();
		assertTrue(screen(main.class) == m);
		// Matches the manual pause above, so main sees a resume after the setting changed.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(m);
		host.pump();
		assertEquals(View.VISIBLE, m.findViewById(R.id.mapToggleButton).getVisibility());
		// the navigation app is shown with the chat head over it; a tap on the head returns to main
		m.findViewById(R.id.mapToggleButton).performClick();
		host.pump();
		View head = host.service(headService.class).headView.findViewById(R.id.headServiceImageView);
		// A down and an up at the same point 10 ms apart, which is a tap with no movement;
		// afterwards the head service must be gone and main on top.
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		host.pump();
		assertNull(host.service(headService.class));
		assertTrue(host.top() == m);
	}
}
