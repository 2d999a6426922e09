package com.telrenex.android;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	String TAG = "djd";

	SharedPreferences prefs, prefs_default;

	// added to the local time when log entries are stamped
	long timeshift = 0;

	boolean isPaused = true;
	
	public static SQLiteDatabase db;

	private Handler windowCloseHandler1 = new Handler(); // used to restore back window on focus (to protect from home button and tap in status bar dropdown)
	private Handler windowCloseHandler2 = new Handler(); // used to restore screen under status bar (hidden/shown)
	int currentFocus1 = 0, currentFocus2 = 0;

	boolean pauseHomeProtectionOnce = false, // if some action wants to open home screen themself, this parameter is set to prevent closing it
			omitLog = false; // if true, saver log calls will do nothing
	
	String barcode = "", lastBarcode = "";

	boolean powerPressed = false, recentPressed = false, dimmedFull = false;

	boolean OOS = false, newOosFlow = true;
	
	int SDK, currStopid = -1, currentRouteBlockId = -1;
	
	
	// For passenger logic
	int paxLoad = 0;
	Location mLastLocation = null;
	Location IncidentLocation = null;

	// Views
	TextView clockLablel, clockLablelAM, logTextView, alertAttachVoiceTextView;
	LinearLayout dimmer, leftDotsLayout;
	RelativeLayout dimmerFull, etaBigLayout, groupBigLayout, indicatorBigLayout, pickmeupBigLayout, typeBigLayout, volumeBigLayout, alertBigLayout, newControllerDimCoverLL;
	RelativeLayout newSystemScreenDimCoverLL = null;
	Button alertButtonSend;

	// Incident attachments
	String alertAttachVoiceTextViewS = "";
	ArrayList<String> alertAttachPhotoList = null;
	MediaRecorder mediaRecorder = null;
	
	// if barcode scan detected, proc it and call real log sender
	void checkBarcode(String s, int manualCardNumberOffset) {
		Log.d(TAG, "checkBarcode: s=" + s);
		
		String s0 = s.trim();
		int statusColor = 0xFFFF0000;
		String s5 = null;
		int ok = 1;
		String res = "Scanned " + s;

		// An empty scan or a repeat of the last one is dropped, so the same card is counted once
		// until a different card is read.
		if (s.equals("") || s.equals(lastBarcode)) {
			return;
		}
		lastBarcode = s;
		
		// Variants with one to four leading zeros let ids stored with zero padding still match.
		String s1 = "0" + s,
				s2 = "00" + s,
				s3 = "000" + s,
				s4 = "0000" + s;
		
		// A manual offset above 0 overrides the stored one; callers pass -1 to use the preference.
		// The offset counts from 1.
		int offset = manualCardNumberOffset > 0 ? manualCardNumberOffset : prefs.getInt("cardNumberOffset", 0),
				length = prefs.getInt("cardNumberLength", 0);
		if (length > 0 && offset >= 1) {
			if (offset > 0) {
				offset--;
			}
			// Example: s "1234567890", offset 3, length 5 gives substring(2, 7) = "34567"; s1
			// "01234567890" gives "23456", the window moved one digit left.
			int to = offset + length;
			try {
				s = s.substring(offset, to);
				s1 = s1.substring(offset, offset + length);
				s2 = s2.substring(offset, offset + length);
				s3 = s3.substring(offset, offset + length);
				res += "\ncut from " + offset + " for " + length + " => " + s;
			} catch (Exception e) {
				e.printStackTrace();
				
				res += "\nwrong cut from " + offset + " for " + length;
			}
		} else {
			res += "\nuse full length";
		}

		
		Log.d(TAG, "so barcode=" + s + ". hashCardId=" + prefs.getBoolean("hashCardId", false));
		if (prefs.getBoolean("hashCardId", false)) {
			try {
				s = computeHash(s);
				s1 = computeHash(s1);
				s2 = computeHash(s2);
				s3 = computeHash(s3);
				s4 = computeHash(s4);

				res += "\nhash " + s;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Only the first 8 characters take part in matching. A value shorter than 8 throws here,
		// and it and the variants after it stay uncut.
		try {
			s = s.substring(0, 8);
			s1 = s1.substring(0, 8);
			s2 = s2.substring(0, 8);
			s3 = s3.substring(0, 8);
			s4 = s4.substring(0, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// concat 0 to have valid check
		boolean bFound = false;
		int cardsAmount = prefs.getInt("cardsAmount", 0);
		String passengerType;
		if (cardsAmount > 0) {
			s = ";" + s + ";"; // ids are stored between ';' separators, so match whole ids
			String q1 = "select * from cards where id like ?";
			
			Log.d(TAG, q1 + " " + s);

			// The LIKE pattern with '%' on both sides finds the id anywhere inside a stored list.
			Cursor c1 = db.rawQuery(q1, new String[] { "%" + s + "%" });
			bFound = c1.getCount() > 0 ? true : false;
			c1.close();

			// Padded variants are tried only when the plain id has no match.
			if (!bFound) {
				s1 = ";" + s1 + ";";
				s2 = ";" + s2 + ";";
				s3 = ";" + s3 + ";";
				s4 = ";" + s4 + ";";

				q1 = "select * from cards where id like ? or id like ? or id like ? or id like ?";
				Log.d(TAG, q1 + " " + s1 + " " + s2 + " " + s3 + " " + s4);
				c1 = db.rawQuery(q1, new String[] { "%" + s1 + "%", "%" + s2 + "%", "%" + s3 + "%", "%" + s4 + "%" });
				bFound = c1.getCount() > 0 ? true : false;
				c1.close();
			}
		}

		// Order matters: with validation off every scan is saved as type 98, even when cards are
		// loaded.
		if (!prefs.getBoolean("validateCards", true)) {
			res += "\n card saved";
			statusColor = 0xFF0000FF;
			passengerType = "98";
			ok = 0;
			s5 = "Saved";
		} else if (cardsAmount == 0) {
			res += "\n no cards in db";
			statusColor = 0xFFFF0000;
			passengerType = "98";
			ok = -1;
			s5 = "No cards";
		} else if (bFound) {
			res += "\n right card!";
			statusColor = 0xFF00FF00;
			passengerType = "100";
			ok = 1;
			s0 = s; // a valid card is sent to the server in its matched form
			s5 = "Valid card";
		} else {
			res += "\n Invalid card id";
			passengerType = "99";
			ok = -1;
			s5 = "Invalid card!";
		}
		
		final String s6 = s5;
		final int f3 = statusColor;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setScaleXY(clockLablel, 1.0f, 1.0f);
				clockLablelAM.setText(clockLablel.getText() + " " + clockLablelAM.getText());
				clockLablel.setText(s6);
				// The label's tag holds its normal text size as a Float; the status text is shown
				// at 1/2.5 of it for 10 seconds.
				clockLablel.setTextSize(((Float) clockLablel.getTag()) / 2.5f);
				
				clockLablel.postDelayed(new Runnable() {
						@Override
						public void run() {
							setScaleXY(clockLablel, 1f, 1.4f);
							clockLablel.setTextSize(((Float) clockLablel.getTag()));
							
							updatetextViewClockA(true);
						}
				}, 10000);
				
				dimmer.setBackgroundColor(f3);
			}

		});

		// ok is 1 for a valid card, 0 when saved without validation and -1 otherwise.
		Intent intent = new Intent("PassioServiceFromKioskFlash");
		intent.putExtra("ok", ok);
		sendBroadcast(intent);
		

		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable(){
					public void run() {
						dimmer.setVisibility(View.VISIBLE);
					}
				});
				// The status colour flashes for 700 ms, then the dimmer goes back to translucent
				// black and is hidden.
				try { Thread.sleep(700); } catch (InterruptedException e) { e.printStackTrace(); }
				runOnUiThread(new Runnable(){ public void run() {dimmer.setBackgroundColor(Color.parseColor("#a9000000"));dimmer.setVisibility(View.INVISIBLE);}});
			}
		}).start();
			
		Log.d(TAG, "BARCODE: passType=" + passengerType + "\n" + res);

		final String finalPassengerType = passengerType;
		final String finalSs = s0;

		Log.d(TAG, "finally, barcode finalSs=" + finalSs);
		
		final String finalRes = res;
		// Pax load, the log entry and the indicator are updated on the UI thread, because
		// checkBarcode runs on a worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.this.recalcPaxLoad(1, 0, finalPassengerType);
				
				postPassLog(currStopid, "", 1, -1, "", "1", finalPassengerType, finalSs);
				redrawIndicator();
				
				// update debug log
				if (prefs_default.getBoolean("showDebugButton", false) && logTextView != null) {
					// Keeps only the last 2000 characters, where logToDebugLog below clears the
					// whole text.
					if (logTextView.length() > 2000) {
						logTextView.setText(logTextView.getText().toString().substring(logTextView.length() - 2000));
					}
					logTextView.append("BARCODE: passType=" + finalPassengerType + "\n" + finalRes + "\nSent to server: " + finalSs + "\n------- end of barcode ----------\n");
				}
			}
		});
	}

	void logToDebugLog(final String s) {
		if (prefs_default.getBoolean("showDebugButton", false) && logTextView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (logTextView.length() > 2000) {
						logTextView.setText("");
					}
					logTextView.append(s + "  ");
				}
			});
		}
	}

	public String computeHash(String input)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.reset();
		byte[] byteData = digest.digest(input.getBytes("UTF-8"));
		
		Log.d(TAG, "computeHash: byteData.len=" + byteData.length + ", input.len=" + input.length() + " == " + input.getBytes("UTF-8").length);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 and dropping the first digit keeps two hex digits per byte: 0x0a
			// becomes "10a" and then "0a". The 32 bytes give 64 characters.
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1));
		}

		return sb.toString();
	}
	
	/**
	 * A zero-length animation with fill-after holds the scale around the view's centre without
	 * changing layout. Each call scales from 1, so calls don't add up.
	 */
	public void setScaleXY(View view, float x, float y) {
		ScaleAnimation animation=new ScaleAnimation(1, x, 1, y,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		
		view.startAnimation(animation);
	}
	
	public void setAlpha(View view, float alpha) {
		AlphaAnimation animation=new AlphaAnimation(alpha, alpha);
		
		animation.setDuration(0);
		animation.setFillAfter(true);
		
		view.startAnimation(animation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged  ");

		super.onConfigurationChanged(newConfig);
	}
	
	void onSystemUiVisibilityChangeProc(int visibility) {
		// Becomes 0 when any system UI flag is set. Otherwise it is set to 30 unless a count is
		// already running.
		currentFocus2 = visibility > 0 ? 0 : currentFocus2 > 0 ? currentFocus2 : 30;
		if (!isPaused && visibility == View.SYSTEM_UI_FLAG_VISIBLE && prefs_default.getBoolean("disableHome", true)) {
			windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean consumed = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Menu is consumed only in the first two branches; in the newOosFlow branch the event
			// also goes on to the system.
			if (prefs_default.getBoolean("dimFull", false)) {
				hideDimmerFull(false);
				consumed = true;
			} else if (prefs_default.getBoolean("lockOut", false)) {
				lockOut(true);
				consumed = true;
			} else if (newOosFlow) {
				Log.d(TAG, "onKeyDown menu calls toggleNewSystemScreenDimCoverLL");
				toggleNewSystemScreenDimCoverLL(true);
			}

			break;

		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed. It closes the first open panel in this order, and only with
			// no panel open does it reach the quit or map handling.
			consumed = true;

			if (groupBigLayout.getVisibility() == View.VISIBLE) toggleGroupBigLayout();
			else if (typeBigLayout.getVisibility() == View.VISIBLE) toggleTypeBigLayout();
			else if (volumeBigLayout.getVisibility() == View.VISIBLE) toggleVolumeBigLayout();
			else if (indicatorBigLayout.getVisibility() == View.VISIBLE) toggleIndicatorBigLayout();
			else if (alertBigLayout.getVisibility() == View.VISIBLE) toggleAlertBigLayout();
			else if (etaBigLayout.getVisibility() == View.VISIBLE) toggleTimePointBigLayout();
			else if (pickmeupBigLayout.getVisibility() == View.VISIBLE) getAllPickmeupRequests(true);
			else if (dimmerFull.getVisibility() == View.VISIBLE) {
				hideDimmerFull(true);
				dimmedFull = false;
			} else if (leftDotsLayout.getVisibility() == View.VISIBLE) {
				if (newOosFlow && newSystemScreenDimCoverLL != null && newSystemScreenDimCoverLL.getVisibility() == View.VISIBLE) {
					toggleNewSystemScreenDimCoverLL(false);
				} else if (newOosFlow && newControllerDimCoverLL != null && newControllerDimCoverLL.getVisibility() == View.VISIBLE && !OOS ) {
					toggleNewControllerDimCoverLL(newOOSflowIsBadDriverAndRouteOnClose(false));
				} else {
					if (prefs_default.getBoolean("disableHome", true)) {
						mytoast("Button disabled");
					} else {
						new AlertDialog.Builder(this).setTitle("Quit Passio Transit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (!prefs_default.getBoolean("hiddenMode", false)) {
									sendBroadcast(new Intent("PassioServiceStop"));
									sendBroadcast(new Intent("PassioCheckServiceFinish"));
									finish();
								} else {
									new AlertDialog.Builder(main.this).setTitle("Stop Track Me mode?").setMessage("otherwise continue to send GPS").setPositiveButton("Stop", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											sendBroadcast(new Intent("PassioServiceStop"));
											sendBroadcast(new Intent("PassioCheckServiceFinish"));
											finish();
										}
									}).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											finish();
										}
									}).setCancelable(true).create().show();
								}
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).setCancelable(true).create().show();
					}
				}
			} else {
				toggleMap(true);
			}
			break;
		}

		return consumed;
	}

	public void onAttachedToWindow() {
		// Only on API level 10 does the window become a keyguard dialog with the keyguard
		// disabled, while home protection is on.
		if (prefs_default.getBoolean("disableHome", true) && Build.VERSION.SDK_INT == 10) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

			KeyguardManager.KeyguardLock key;
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			key = km.newKeyguardLock("keyguard");
			key.disableKeyguard();
		}
		super.onAttachedToWindow();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = true;
		
		// Both flags reflect only the most recent key event.
		powerPressed = event.getKeyCode() == KeyEvent.KEYCODE_POWER ? true : false;
		recentPressed = event.getKeyCode() == KeyEvent.KEYCODE_MENU ? true : false;
		
		// Power is never passed on and always reports as consumed.
		if (event.getKeyCode() != KeyEvent.KEYCODE_POWER) {
			// key code 251 is left unconsumed without passing it on
			if (event.getKeyCode() == 251)
				return false;

			{
				int ch = event.getUnicodeChar();
				
				// Anything but digits and newline goes the normal way. Digits and newline are
				// consumed on both down and up, but only down acts.
				if ((ch < '0' || ch > '9') && ch != 0x0a) {
					consumed = super.dispatchKeyEvent(event);
				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// digits are collected as a scanned barcode, a newline ends it
					if (ch >= '0' && ch <= '9') {
						barcode += (char)ch;
					} else if (!barcode.equals("")) {
						final String scanned = barcode;
						barcode = "";
						
						// Checking runs off the UI thread because it queries the database.
						new Thread(new Runnable() {
							public void run() {
								checkBarcode(scanned, -1);
							}
						}).start();
					}
				}
			}
		}
		
		return consumed;
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Skips exactly one focus change, then protection resumes.
		if (pauseHomeProtectionOnce) {
			pauseHomeProtectionOnce = false;
		} else {
			// Losing focus sets the count to 3 unless one is already running; gaining focus clears
			// it.
			currentFocus1 = hasFocus ? 0 : currentFocus1 > 0 ? currentFocus1 : 3;

			if (!hasFocus && prefs_default.getBoolean("disableHome", true)) {
				windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
			} else if (hasFocus) {
				if (SDK > 13 && Build.VERSION.SDK_INT >= 11)
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

	void postIncidentLog(final int incidentId, final String incident, final boolean animateUI) {
		if (animateUI) {
			runOnUiThread(new Runnable() {
				public void run() {
					alertButtonSend.setVisibility(View.INVISIBLE);
					findViewById(R.id.progressBarAlert).setVisibility(View.VISIBLE);
				}
			});
		}

		Log.d(TAG, "caller postIncidentLog, incidentId=" + incidentId + ", incident=" + incident);
		
		// Recording is stopped first so the voice file is complete before it is attached.
		if (mediaRecorder != null) {
			recordIncidentVoiceProc();
		}
		
		// Each photo and the voice file gets its own log entry. Only with no attachment is a
		// single bare entry written.
		boolean hasFiles = false;
		if (alertAttachPhotoList != null && alertAttachPhotoList.size() > 0) {
			for (int p = 0; p < alertAttachPhotoList.size(); p++) {
				String f = getResizedBitmapPath(alertAttachPhotoList.get(p)); 
				File selectedFile = new File(f);
				
				postIncidentLogProc(incidentId, incident, selectedFile.getName(), selectedFile.getAbsolutePath(), "fileName");
			}
			hasFiles = true;
		}
		
		if (alertAttachVoiceTextViewS != null && !alertAttachVoiceTextViewS.equals("")) {
			// The voice path is read from the text view, while the string field only decides
			// whether a voice file exists.
			String f = alertAttachVoiceTextView.getText().toString();
			File selectedFile = new File(f);
			
			postIncidentLogProc(incidentId, incident, selectedFile.getName(), selectedFile.getAbsolutePath(), "audioFileName");

			hasFiles = true;
		}
		
		if (!hasFiles) {
			postIncidentLogProc(incidentId, incident, "", "", "");
		}

		getApplicationContext().startService(new Intent(this, sendService.class)
				.putExtra("fastUpdateDeviceStatus", true));
		
		if (animateUI) {
			runOnUiThread(new Runnable() {
				public void run() {
					toggleAlertBigLayout();
				}
			});
		}
	}
	
	void postIncidentLogProc(final int incidentId, final String incident, String filename, String filepath, String type) {
		SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()),
				_sdfWatchDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		JSONObject json = new JSONObject();
		// The uid uses device time; datetime below adds timeshift.
		String uid = _sdfWatchUID.format(new Date());
		try {
			json.put("uid", uid);
			json.put("datetime", _sdfWatchDateTime.format(new Date(System.currentTimeMillis() + timeshift)));
			json.put("deviceId", prefs.getInt("deviceId", -1));
			json.put("busId", prefs.getInt("currentVehicleId", -1));
			json.put("driverId", prefs.getInt("currentDriverId", -1));
			json.put("routeBlockId", currentRouteBlockId);

			if (!type.equals("")) {
				json.put(type, filename);
			}
			json.put("stopId", currStopid);

			int summ = paxLoad;
			json.put("paxLoad", summ);
			
			// The incident location is used once, by the first entry written, and later
			// attachments fall back to the last known location. With no fix, -1 is sent.
			if (IncidentLocation != null) {
				json.put("latitude", IncidentLocation.getLatitude());
				json.put("longitude", IncidentLocation.getLongitude());
				
				IncidentLocation = null;
			} else {
				json.put("latitude", mLastLocation == null ? -1 : mLastLocation.getLatitude());
				json.put("longitude", mLastLocation == null ? -1 : mLastLocation.getLongitude());
			}

			// A non-negative id is sent as incidentId; otherwise the free text goes in incident.
			if (incidentId >= 0) {
				json.put("incidentId", incidentId);
			} else {
				json.put("incident", incident);
			}
		} catch (JSONException e) {
			Log.e(TAG, "" + e);
		}
		
		if (!omitLog) {
			Log.d(TAG, "postIncidentLogProc: saving json: " + json.toString());

			String ss = "insert into logs (uid,type,json) values (?,3,?);";
			// Double quotes are stored as backticks.
			db.execSQL(ss, new Object[] { uid, json.toString().replaceAll("\"", "`") });
			Log.d(TAG, ss);
			
			if (!filepath.equals("")) {
				// The file path goes in a second type-3 row with an empty uid.
				db.execSQL("insert into logs (uid,type,json) values ('',3,?)", new Object[] { filepath });
			}
		}
	}
}
