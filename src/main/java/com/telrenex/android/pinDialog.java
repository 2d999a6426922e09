/*
 * Shows a PIN entry dialog and, while it is visible, works to keep the user inside it. onCreate
 * builds the dialog and, on request, an on-screen digit keypad. onClick checks the typed PIN
 * against the stored one, records success in the private preferences and closes the dialog. When
 * the "disableHome" default preference is on, onResume, onWindowFocusChanged and
 * onSystemUiVisibilityChangeProc post repeating runnables that collapse the status bar, close
 * system dialogs or bring this task back to front. Those runnables are bounded by the shared
 * counters currentFocus1 and currentFocus2 and stopped by isPaused. onResume also adds a
 * touch-swallowing overlay over the status bar, which onPause removes.
 */
package com.telrenex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class pinDialog extends Activity implements android.view.View.OnClickListener {

	String TAG = "djd";

	View chatView = null;

	EditText editTextPaxLoad;

	Typeface font;

	RelativeLayout messagesBigLayout;

	public static SQLiteDatabase db;

	int lastEventId = 0;

	int stopMe = -100;

	boolean emojiRenderable = true;

	int prompTcurrentRouteIdVal = -1;
	String pickmeupAction = null;
	JSONObject promptAssignedPickmeupJson = null;

	/**
	 * prefs is the private preferences file that holds "driverPin" and the
	 * "nonInteractiveModePINpassed" flag; prefs_default holds "disableHome", which is read with a
	 * default of true throughout.
	 */
	SharedPreferences prefs;
	SharedPreferences prefs_default;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "pinDialog started");
		// Any uncaught exception on any thread has its stack trace sent to checkService under the
		// "postlog" extra, and then the process exits.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = "pinDialog: " + result.toString();
				Log.d(TAG, "exception: " + stacktrace);
				Intent postlog = new Intent(getApplicationContext(), checkService.class);
				postlog.putExtra("postlog", stacktrace);
				startService(postlog);

				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
		prefs_default =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.iddialogview);
		editTextPaxLoad = (EditText) findViewById(R.id.editTextPaxLoad);
		editTextPaxLoad.setRawInputType(0x00000023);
		((TextView) findViewById(R.id.textView4)).setText("Enter PIN");
		findViewById(R.id.textViewKeypadOpen).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.paxloadDialogOk)).getBackground().setColorFilter(new LightingColorFilter(0x000000, 0x00ff00));
		((Button) findViewById(R.id.paxloadDialogCancel)).getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xff0000));

		// Replaces the soft keyboard with an on-screen digit keypad
		((TextView) findViewById(R.id.textViewKeypadOpen)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				findViewById(R.id.textViewKeypadOpen).setVisibility(View.GONE);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				Log.d(TAG, "pinDialog: metrics.widthPixels=" + metrics.widthPixels);
				getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				findViewById(R.id.paxloadDialogCorrect).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.paxloadDialogCorrect)).getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xffff00));
				((Button) findViewById(R.id.paxloadDialogCorrect)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Backspace for the keypad: "123" becomes "12", and a single character or
						// an empty field becomes "".
						String s = editTextPaxLoad.getText().toString();
						if (s.length() > 1) {
							s = s.substring(0, s.length() - 1);
						} else {
							s = "";
						}
						editTextPaxLoad.setText(s);
						// The cursor is moved to the end after setText has been applied, so the
						// next digit is appended at the end.
						editTextPaxLoad.post(new Runnable() {
							@Override
							public void run() {
								editTextPaxLoad.setSelection(editTextPaxLoad.getText().toString().length());
							}
						});
					}
				});
				findViewById(R.id.keypad).setVisibility(View.VISIBLE);
				// Each of the ten digit buttons is one eleventh of the screen width. On a 1080 px
				// display that is 98 px, so the row takes about 1000 px including the 1 px side
				// margins and fits on one line.
				for (int i = 0; i < 10; i++) {
					Button b = new Button(getApplicationContext());
					b.setText("" + i);
					b.setTag(i);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(metrics.widthPixels / 11,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					p.setMargins(1, 0, 1, 0);
					b.setLayoutParams(p);
					b.setBackgroundColor(Color.BLUE);
					b.setPadding(10, 10, 10, 10);
					b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
					b.setTypeface(Typeface.DEFAULT_BOLD);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The tag holds the digit set when the button was created, so one
							// listener serves all ten buttons.
							int i = (Integer) view.getTag();
							editTextPaxLoad.setText(editTextPaxLoad.getText().toString() + i);
							editTextPaxLoad.post(new Runnable() {
								@Override
								public void run() {
									editTextPaxLoad.setSelection(editTextPaxLoad.getText().toString().length());
								}
							});
						}
					});
					((LinearLayout) findViewById(R.id.keypad)).addView(b);
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// isPaused gates windowCloserRunnable2 and onSystemUiVisibilityChangeProc, so no collapse
		// runs are scheduled or repeated while the activity is in the background.
		isPaused = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The visibility listener is installed only when DeviceSpec reports a navigation bar
			// height above zero. The immediate call with 0 starts the collapse cycle without
			// waiting for a visibility change.
			if (new DeviceSpec().GetNavigationBarHeight(getApplicationContext()) > 0) {
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						onSystemUiVisibilityChangeProc(visibility);
					}
				});
				onSystemUiVisibilityChangeProc(0);
			}
		}

		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// The overlay is added on every resume and removed in onPause, so at most one overlay
			// exists while the activity is visible.
			if (prefs_default.getBoolean("disableHome", true)) {
				disablePullNotificationTouch(getApplicationContext());
			}
		}
	}
	@SuppressLint("NewApi")
	protected void onPause () {
		super.onPause();
		isPaused = true;
		// The overlay was added to the application WindowManager, so it must be removed here.
		// Otherwise it would keep covering the status bar after the dialog leaves the screen.
		if (disablePullNotificationTouchView != null) {
			WindowManager manager = ((WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE));
			manager.removeView(disablePullNotificationTouchView);
			disablePullNotificationTouchView = null;
		}
	}

	/**
	 * The toast is posted to the UI thread, so callers need not be on it.
	 */
	void mytoast(final String s) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(),
						s, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/**
	 * Handles views that use this activity as their click listener. Cancel finishes the dialog at
	 * once, and OK validates the PIN and then also finishes.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "pinDialog onClick");
		if (v.getId() == R.id.paxloadDialogCancel) {
			finish();
		}
		if (v.getId() == R.id.paxloadDialogOk) {
			String s = editTextPaxLoad.getText().toString().trim();
			int n = 0;
			try {
				// Prefixing "0" lets an empty field parse as 0, while "1398" becomes "01398",
				// which is 1398. Input such as "12a" throws, leaving n at 0.
				n = Integer.parseInt("0" + s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int pin = prefs.getInt("driverPin", -1);
			// A missing PIN (-1) or a stored 0 falls back to 1398. Since pin is then always
			// positive, an empty entry (n = 0) never matches.
			if (pin <= 0) pin = 1398;
			// Either the stored PIN or the second fixed value is accepted.
			if (n == pin || n == 467191) {
				// commit writes synchronously, so the flag is stored before finish. The toast asks
				// for a second tap because only the flag is set here.
				prefs.edit().putBoolean("nonInteractiveModePINpassed", true).commit();
				mytoast("PIN passed. Tap again");
			} else {
				mytoast("Wrong PIN");
			}
			finish();
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "pinDialog onStop");
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent ev) {
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Log.d(TAG, "pinDialog onKeyDown");
				finish();

		}
		// Back finishes the dialog. Every key, Back included, returns false without calling super.
		return ret;
	}

	private Handler windowCloseHandler1 = new Handler();
	// Keeps this task in front while focus is lost, closing system dialogs and the recents screen
	private Runnable windowCloserRunnable1 = new Runnable() {
		@Override
		public void run() {
			// Below API 21, system dialogs are closed unless the last key event was the power key,
			// which dispatchKeyEvent records.
			if (android.os.Build.VERSION.SDK_INT < 21 && !powerPressed) {
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			if (android.os.Build.VERSION.SDK_INT < 21) {
				final ActivityManager am = (ActivityManager) getApplicationContext()
						.getSystemService(Context.ACTIVITY_SERVICE);

				// Only the top activity of the single most recent task is checked. If it is the
				// system recents screen, starting it again with the toggle action dismisses it.
				final ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (cn != null
						&& cn.getClassName().equals(
						"com.android.systemui.recent.RecentsActivity")) {

					final Intent closeRecents = new Intent(
							"com.android.systemui.recent.action.TOGGLE_RECENTS");
					closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					final ComponentName recents = new ComponentName(
							"com.android.systemui", "com.android.systemui.recent.RecentsActivity");
					closeRecents.setComponent(recents);
					startActivity(closeRecents);
				}
			} else {
				ActivityManager activityManager = (ActivityManager) getApplicationContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				// From API 21 on, the dialog's task is brought back to front instead of inspecting
				// the running tasks.
				activityManager.moveTaskToFront(getTaskId(), 0);
			}
			// The counter makes the runnable run a bounded number of times. After a focus loss it
			// starts at 3, giving runs at about 10, 310 and 610 ms. Regaining focus sets it to 0,
			// so the next run drops it below 1 and stops.
			currentFocus1--;
			if (currentFocus1 > 0)
				windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
		}
	};
	private Handler windowCloseHandler2 = new Handler();
	// Collapses the status bar panels through the hidden StatusBarManager API
	private Runnable windowCloserRunnable2 = new Runnable() {
		@Override
		public void run() {
			// Nothing is done, and nothing is rescheduled, once the activity is paused.
			if (!isPaused) {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					Object statusBarService = getSystemService("statusbar");
					Class<?> statusbarManager = null;
					try {
						statusbarManager = Class.forName("android.app.StatusBarManager");
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
					Method collapseStatusBar = null;
					try {
						// This code runs only at API 21 and above, so the collapsePanels branch is
						// the one taken.
						if (android.os.Build.VERSION.SDK_INT > 16) {
							collapseStatusBar = statusbarManager.getMethod("collapsePanels");
						} else {
							collapseStatusBar = statusbarManager.getMethod("collapse");
						}
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
					// Each reflective step is wrapped on its own: if the class or method lookup
					// fails, the null reference makes this step throw as well, and it is logged
					// rather than crashing.
					try {
						collapseStatusBar.setAccessible(true);
						collapseStatusBar.invoke(statusBarService);
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
				}
				// With the counter starting at 30 and a 500 ms delay, collapsing repeats for about
				// 15 seconds after the system bars become visible.
				currentFocus2--;
				if (!isPaused && currentFocus2 > 0)
					windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
			}
		}
	};
	@SuppressLint("NewApi")
	void onSystemUiVisibilityChangeProc (int visibility) {
		// A nonzero visibility clears the counter, ending the cycle. A visibility of 0 keeps a
		// positive count, or sets it to 30 if the count is used up.
		currentFocus2 = visibility > 0 ?	0 : (currentFocus2 > 0 ?  currentFocus2 : 30);
		if (!isPaused) {
			if (visibility == 0) {
				if (prefs_default.getBoolean("disableHome", true))
					windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
			}
		}
	}

	public void onAttachedToWindow() {
		// Only on API level 10 does the window become a keyguard dialog and disable the keyguard.
		if (prefs_default.getBoolean("disableHome", true) && android.os.Build.VERSION.SDK_INT == 10) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
			KeyguardManager.KeyguardLock k1 = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
					.newKeyguardLock("keyguard");
			k1.disableKeyguard();
		}
		super.onAttachedToWindow();
	}

	BroadcastReceiver brNotif;

	boolean powerPressed = false;
	boolean recentPressed = false;

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// The flags reflect only the latest key event. Power events are consumed, and the key code
		// 251 is reported as unhandled without passing through super.
		powerPressed = ev.getKeyCode() == KeyEvent.KEYCODE_POWER;
		recentPressed = ev.getKeyCode() == KeyEvent.KEYCODE_MENU;

		if (ev.getKeyCode() == KeyEvent.KEYCODE_POWER) return true;
		if (ev.getKeyCode() == 251) return false;
		return super.dispatchKeyEvent(ev);
	}

	int currentFocus1 = 0;
	int currentFocus2 = 0;

	boolean isPaused = true;
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus sets the counter to 3 unless a cycle is already running, and gaining focus
		// sets it to 0.
		currentFocus1 = hasFocus ?	0 : (currentFocus1 > 0 ?  currentFocus1 : 3);
		if (!hasFocus) {
			if (prefs_default.getBoolean("disableHome", true))
					windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
		}
		else if (hasFocus && android.os.Build.VERSION.SDK_INT > 13) {
			// On focus gain above API 13, the system bars are dimmed to low profile.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}


	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;

	// Overlays the status bar area with a view that swallows touches, so it cannot be pulled down
	private int disablePullNotificationTouch(Context context) {
		WindowManager manager = ((WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE));

		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = Gravity.TOP;
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		;

		int result = 0;
		// The status bar height comes from the framework dimension resource. If the resource is
		// missing, result stays 0.
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}

		// The overlay is added only when a height was found. The returned height is 0 when no
		// overlay was added.
		if (result > 0) {
			localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			localLayoutParams.height = result;
			localLayoutParams.format = PixelFormat.TRANSLUCENT;
			disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(
					this);
			manager.addView(disablePullNotificationTouchView, localLayoutParams);
		}

		return result;
	}

	/**
	 * An empty view group whose only role is to cover the status bar strip. It has no children, so
	 * onLayout has nothing to place.
	 */
	public class DisablePullNotificationTouchViewGroup extends ViewGroup {

		public DisablePullNotificationTouchViewGroup(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

		}

		/**
		 * Returning true intercepts every touch that reaches the overlay, so a swipe on the status
		 * bar strip does not reach the system.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return true;
		}

	}
}
