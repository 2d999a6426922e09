package com.telrenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.applidium.shutterbug.FetchableImageView;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener,
		OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	String TAG = "djd";
	boolean LEDdisplay1Active = false;
	long LEDdisplay1Countdown = 0;

	Integer LEDdisplayPRcode = null;

	float volumeKoeff = 1f;
	long timeshift = 0;
	int beepSoundId1 = -1;
	Typeface font;

	int dispHeight;

	public static SQLiteDatabase db;
	private final SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeFullS = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

	RelativeLayout typeBigLayout;
	RelativeLayout typeBigLayoutScroll;
	LinearLayout volumeBigScrollview;
	LinearLayout alertBigScrollview;

	ToggleButton dotGPS;

	ExtAudioRecorder extAudioRecorder;
	public static AudioManager audioManager;
	SoundPool soundPool;

	int waiting4responceGPSCount = 0;
	int waiting4goodGPSCount = 0;

	String defaultPassengerType = "one";

	boolean sendLed = false;
	boolean sendToTransign = false;
	boolean sendToLuminator = false;

	private MyLocationManager mLocationManager = null;

	/**
	 * Restarting always drops the previous location manager and any queued messages 5 and 15
	 * first, so only one manager sends updates and at most one message 5 from here is pending.
	 */
	void startGPS() {
		waiting4responceGPSCount = 0;
		waiting4goodGPSCount = 0;

		mHandler.removeMessages(5);
		mHandler.removeMessages(15);

		if (mLocationManager != null) {
			mLocationManager.removeUpdates();
			mLocationManager = null;
		}

		// The GPS dot is reset on the UI thread because startGPS may be called from another
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dotGPS.setChecked(false);
				dotGPS.invalidate();
			}
		});

		mLocationManager = new MyLocationManager(main.this, this, false,
                new OnLocationDetectectionListener() {
                    @Override
                    public void onLocationDetected(Location loc) {
                        postDeviceStatLog("GPS " + loc.getExtras().getString("statusString"));
                    }
                });

		mLocationManager.startLocating();

		// Message 5 is queued one second after locating starts.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 5, ""), 1000L);
	}

	SharedPreferences prefs;
	SharedPreferences prefs_default;
	boolean nonInteractiveMode = false;

	void postDeviceStatLog(String theCrash) {
		Log.d(TAG, "main: postDeviceStatLog: " + theCrash);
		try {
			String uid = _sdfWatchUID.format(new Date());
			JSONObject json = new JSONObject();
			json.put("created", uid);
			json.put("crash", "" + theCrash);
			// Every entry is stored as log type 16, keyed by a millisecond timestamp.
			String sql = "insert into logs (uid,type,json) values (?," + 16 + ",?)";
			// Double quotes in the JSON are stored as single quotes. Any failure is only logged,
			// so a status line can be lost without notice.
			db.execSQL(sql, new Object[] { uid, json.toString().replaceAll("\"", "'") });
		} catch (Exception e) {
			Log.e(TAG, "postDeviceStatLog err: " + e);
		}
	}

	void postAmplitudeLog(int dB) {
	}

	String filenameImg = "";

	// Uses the cached image file if there is one, otherwise renders the icon glyph or the name onto a bitmap
	Drawable drawName(int imageID, String name, String img, int maxW, int maxH) {
		// Returns null only when there is no image id, no name and no icon name.
		if (imageID == 0 && name.trim().equals("") && img.trim().equals("")) {
			return null;
		}

		Drawable drawable = null;
		// A cached file named filenameImg plus the id takes priority over any drawn text.
		if (imageID > 0) {
			try {
				drawable = Drawable.createFromPath(filenameImg + imageID);
			} catch (Exception e) {
				Log.e(TAG, "drawName err: " + e);
			}

			if (drawable != null) {
				return drawable;
			}
		}

		int iconInt = 0;
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		if ((!img.equals("")) && (!img.equals("null"))) {
			try {
				// The icon glyph is looked up by reflection as the string resource "fa_" + img. If
				// there is no such resource, iconInt stays 0 and the plain name is drawn instead.
				Field ohYeah = R.string.class.getField("fa_" + img);
				iconInt = ohYeah.getInt(null);

				name = getString(iconInt);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(dispHeight / 4f);
				paint.setTypeface(font);
			} catch (Exception e) {
				iconInt = 0;
			}
		}

		if (iconInt == 0) {
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			// Text size shrinks with name length, e.g. maxW 100 and "Adult" gives 200 / 5 = 40.
			paint.setTextSize(maxW * 2 / name.length());
		}
		paint.getTextBounds(name, 0, name.length(), bounds);
		String s[] = null;
		int lastRowsBottom = bounds.bottom;
		// Names over 10 characters are wrapped at spaces, commas and newlines into rows of about
		// 10 characters, drawn at a fixed size, e.g. maxW 100 gives 20.
		if (name.length() > 10) {
			paint.setTextSize(maxW * 2 / 10);
			Rect bounds2 = new Rect();
			String tmpStr = "";
			String splitter = " |,|\n";
			s = name.replace("\\n", "\n\\n").split(splitter);

			name = "";
			for (int i = 0; i < s.length; i++) {
				if (tmpStr.length() + s[i].length() <= 10 && (!(s[i].substring(0, 1).equals("\\n")))) {
					tmpStr += (tmpStr.length() > 0 ? " " : "") + s[i];
					paint.getTextBounds(tmpStr, 0, tmpStr.length(), bounds2);

					if (bounds2.width() > bounds.width())
						bounds.set(bounds2.left, bounds2.top, bounds2.right, bounds2.left);

					name += (name.length() > 0 ? " " : "") + s[i];
				}
				else {
					if ((s[i].substring(0, 1)).equals("\\n")) {
						tmpStr = s[i].substring(2, s[i].length() - 2);
					}
					else {
						tmpStr = s[i];
					}

					lastRowsBottom += bounds.bottom;
					name += (name.length() > 0 ? "\n" : "");

					if ((s[i].substring(0, 1)).equals("\\n")) {
						name += s[i].substring(2, s[i].length() - 2);
					}
					else {
						name += s[i];
					}
				}
			}
			paint.getTextBounds(tmpStr, 0, tmpStr.length(), bounds2);
			if (bounds2.width() > bounds.width())
				bounds.set(bounds2.left, bounds2.top, bounds2.right, bounds2.left);
		}

		// Create blank bitmap
		Bitmap bmOverlay = Bitmap.createBitmap((int) Math.max(bounds.width() * 1.2f, maxW),
				(int) Math.max(maxH, bounds.height() * 1.2f), Bitmap.Config.RGB_565);
		// Create canvas
		Canvas canvas = new Canvas(bmOverlay);

		Paint paint0 = new Paint();
		paint0.setColor(Color.parseColor("#e2e2e2"));
		// The whole bitmap is filled grey first because RGB_565 has no transparency.
		canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint0);

		if (s == null)
			canvas.drawText(name, (bmOverlay.getWidth() - bounds.width()) / 2,
					bmOverlay.getHeight() * 0.90f - (bmOverlay.getHeight() - bounds.height()) / 2, paint);
		else {
			s = name.split("\n");
			int startWithRow = (bmOverlay.getHeight() - bounds.height() * s.length) / 2;
			for (int i = 0; i < s.length; i++) {
				canvas.drawText(s[i].replace("\\n", ""), (bmOverlay.getWidth() - bounds.width()) / 2, startWithRow
						+ bounds.height() * i * 1.3f, paint);

			}
		}
		drawable = new BitmapDrawable(getResources(), bmOverlay);
		return drawable;
	}

	void setTypeVolumePopups() {
		// Button sizes come from the layout's measured size, so until it has been laid out this
		// retries every 200 ms on the UI thread.
		if (typeBigLayout.getWidth() == 0) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
					Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setTypeVolumePopups();
						}
					});
				}
			}).start();

			return;
		}

		if (db != null && db.isOpen()) {
			Cursor c = null;

			int driverscount = 0;
			typeBigLayoutScroll.removeAllViews();

			// default type of passenger
			defaultPassengerType = "one";

			float tipeButtWidth;
			int indent;
			String query;
			float tipeButtWidthVisible;
			float onLeftOfFirst = 0;

			// Three buttons per row. E.g. height 600 gives a button of 600 * 0.8 * 0.33 = 158.4,
			// and width 1000 gives indent (1000 - 475.2) / 4 = 131.
			tipeButtWidth = typeBigLayout.getHeight() * 0.8f * 0.33f;
			tipeButtWidthVisible = typeBigLayout.getWidth();

			indent = (int) ((tipeButtWidthVisible - 3 * tipeButtWidth) / 4);
			onLeftOfFirst = tipeButtWidth;
			query = "select * from " + "passengerTypes" + " where showOnDevice=1 order by position;";
			c = db.rawQuery(query, null);

			driverscount = c.getCount();
			float shiftup = dispHeight * 0.02f;

			// The requested image width matches the drawn button size.
			String iS = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")
					+ "/api.php?action=binary&type=passengerType&field=image&" + "width=" + (int) (onLeftOfFirst * 0.9f)
					+ "&id=";

			String name = "";
			String img = "";
			int imageID = 0;
			int id = -1;
			int position = -1;
			boolean first = false;

			if (c != null && c.moveToFirst()) {
				first = true;
			}
			for (int i = 0; i < driverscount; i++) {
				if (!first && !c.moveToNext()) {
					id = -1;
					position = -1;
					img = "";
					name = "";
					imageID = 0;
				}
				else {
					first = false;
					position = c.getInt(c.getColumnIndex("position"));
					id = c.getInt(c.getColumnIndex("id"));
					img = c.getString(c.getColumnIndex("icon"));
					name = c.getString(c.getColumnIndex("name"));
					imageID = c.getInt(c.getColumnIndex("image"));
				}

				LinearLayout bu = new LinearLayout(this);
				bu.setBackgroundResource(R.drawable.button_indicator_percent_selector);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (onLeftOfFirst * 0.9f),
						(int) (onLeftOfFirst * 0.9f));
				// Button i goes to column i % 3 and row i / 3.
				lp.setMargins((int) (indent + (i % 3) * onLeftOfFirst), (int) ((i / 3) * onLeftOfFirst + shiftup), 0, 0);
				bu.setLayoutParams(lp);
				bu.setPadding(5, 5, 5, 5);
				// The button and its counter share the tag position + 3000.
				bu.setTag(position + 3000);
				bu.setOnClickListener(this);
				bu.setGravity(Gravity.CENTER);

				FetchableImageView buI = new FetchableImageView(this, null);

				// A server image is fetched only when the row has an image id. The drawn name
				// serves as the fallback drawable.
				buI.setImage(imageID > 0 ? (iS + id) : null,
                        drawName(id, name, img, (int) (0.99f * onLeftOfFirst), (int) (0.99f * onLeftOfFirst)));

				// Ids start at 1 so each counter can align to its own button's right and bottom
				// edges.
				bu.setId(i + 1);
				bu.addView(buI);

				typeBigLayoutScroll.addView(bu);

				TextView tv = new TextView(this);
				tv.setBackgroundResource(R.drawable.counter_bg);
				lp = new RelativeLayout.LayoutParams(50, 50);
				lp.setMargins(0, 0, 0, 0);
				lp.addRule(RelativeLayout.ALIGN_RIGHT, bu.getId());
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, bu.getId());
				tv.setLayoutParams(lp);
				tv.setGravity(Gravity.CENTER);
				tv.setTag(position + 3000);
				tv.setTextSize(17);
				tv.setSingleLine(true);
				tv.setTextColor(Color.RED);
				tv.setText("0");

				typeBigLayoutScroll.addView(tv);
			}
			c.close();

			volumeBigScrollview.removeAllViews();

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			lp2.setMargins(0, 5, 0, 5);
			// FIRST Button - Announce current stop
			Button bu = new Button(this);
			bu.setTag(4000);
			bu.setOnClickListener(this);
			bu.setTextSize(25);
			bu.setSingleLine(true);
			bu.setText("Announce current stop");
			bu.setBackgroundResource(R.drawable.button_incidents_selector);
			bu.setLayoutParams(lp2);

			volumeBigScrollview.addView(bu);

			// SECOND Button - Announce route and destination
			bu = new Button(this);
			bu.setTag(4001);
			bu.setOnClickListener(this);
			bu.setTextSize(25);
			bu.setSingleLine(true);
			bu.setText("Route and destination");
			bu.setBackgroundResource(R.drawable.button_incidents_selector);
			bu.setLayoutParams(lp2);

			volumeBigScrollview.addView(bu);

			if (sendLed) {
				if (sendToTransign) {
					// THIRD Button - LED: display Bus Full
					bu = new Button(this);
					bu.setTag(4002);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText("LED: display Bus Full");
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					bu.setEnabled(sendLed);
					// Rebuilding the LED buttons also resets their display state.
					LEDdisplay1Active = false;

					volumeBigScrollview.addView(bu);

					// FOURTH Button - LED: start Count Down
					bu = new Button(this);
					bu.setTag(4003);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText("LED: start Count Down");
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					bu.setEnabled(sendLed);
					LEDdisplay1Countdown = 0;

					volumeBigScrollview.addView(bu);
				}

				if (sendToLuminator) {
					// FIFTH Button - LED: Enter PR code
					bu = new Button(this);
					bu.setTag(4004);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText("LED: Enter PR code");
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					bu.setEnabled(sendLed);
					LEDdisplayPRcode = null;

					volumeBigScrollview.addView(bu);
				}
			}

			// .. specialAnn
			query = "select * from specialAnn order by id;";
			c = db.rawQuery(query, null);

			driverscount = c.getCount();
			if (driverscount > 0) {
				first = false;

				if (c != null && c.moveToFirst()) {
					first = true;
				}
				for (int i = 0; i < driverscount; i++) {
					if (!first && !c.moveToNext()) {
						name = "";
					}
					else {
						first = false;
						id = c.getInt(c.getColumnIndex("id"));
						name = c.getString(c.getColumnIndex("name"));
					}

					bu = new Button(this);
					// Special announcement tags run from 4010 by row order, above the fixed 4000
					// to 4004 buttons. Reordering the query changes which row a tag means.
					bu.setTag(i + 4000 + 10);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText(name);
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					volumeBigScrollview.addView(bu);
				}
			}
			c.close();

			// ALARMS
			setAlarmsPopups();
		}
		else {
			// Without an open database the screen cannot be built, so the service is told to stop
			// and the activity closes.
			Log.e(TAG, "main: DB not opens in setTypeVolumePopups! send stops");
			sendBroadcast(new Intent("PassioServiceStop"));
			mytoast("Database fails!");
			finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// With the bar's 0 to 100 range, 0 gives 0.8, 50 gives 1.0 and 100 gives 1.2.
			volumeKoeff = (progress - 50f) / 250f + 1;

			updateVolumeBigLayoutUI(volumeKoeff, false, true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		updateVolumeBigLayoutUI(volumeKoeff, false, true);

		if (extAudioRecorder != null) {
			// The recorder is told to ignore input before the test beep plays, so the beep is not
			// taken as its own sound.
			extAudioRecorder.ignoreRecord = true;
		}

		// Transient focus with ducking lets other audio lower rather than stop for the beep.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

		soundPool.play(beepSoundId1, 1f, 1f, 1, 0, 1f);

		if (extAudioRecorder != null) {
			extAudioRecorder.clearIgnoring(3000);
		}

		audioManager.abandonAudioFocus(this);
		seekBar.setTag(true);

	}

	void setAlarmsPopups() {
		alertBigScrollview.removeAllViews();

		String query = "select * from incidents order by id;";
		Cursor c = db.rawQuery(query, null);

		int driverscount = c.getCount();

		if (driverscount > 0) {
			boolean first = false;
			if (c != null && c.moveToFirst()) {
				first = true;
			}
			for (int i = 0; i < driverscount; i++) {
				String name;
				boolean alarm;

				if (!first && !c.moveToNext()) {
					name = "error";
					alarm = false;
				}
				else {
					first = false;
					c.getInt(c.getColumnIndex("id"));
					name = c.getString(c.getColumnIndex("name"));
					alarm = (c.getInt(c.getColumnIndex("alert")) > 0);
				}

				Button bu = new Button(this);

				if (alarm) {
					bu.setTextColor(Color.RED);
				}
				else {
					bu.setTextColor(Color.BLACK);
				}

				bu.setSelected(false);

				bu.setBackgroundResource(R.drawable.button_incidents_selector);
				// Alarm tags are 5000 plus the row index in id order.
				bu.setTag(5000 + i);
				bu.setOnClickListener(this);

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				lp2.setMargins(0, 5, 0, 5);
				bu.setLayoutParams(lp2);
				bu.setTextSize(22);
				bu.setSingleLine(true);
				bu.setText(name);
				alertBigScrollview.addView(bu);
			}
		}
		else {
			TextView tv = new TextView(this);
			tv.setText("No announcements");
			alertBigScrollview.addView(tv);
		}
		c.close();
	}

	void checkWebtime() {
		if (isOnline()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
		            Log.d(TAG, "  - - - - - - - >>>>> checkWebtime");
					sntp_client client = new sntp_client();

					// Before the request, 60 bytes sent and one request are added to the daily
					// counters. The 48 bytes received are added only on success.
					prefs.edit().putLong("trafficTx24", prefs.getLong("trafficTx24", 0) + 48 + 12).commit();
					prefs.edit().putInt("trafficN24", prefs.getInt("trafficN24", 0) + 1).commit();

					// The server gets 10 seconds to answer. On failure nothing besides the
					// counters changes.
					if (client.requestTime("pool.ntp.org", 10 * 1000)) {
						prefs.edit().putLong("trafficRx24", prefs.getLong("trafficRx24", 0) + 48).commit();

						long gotTime = client.getNtpTime();
						// Timeshift is server time minus device time. E.g. server 12:00:05 and
						// device 12:00:00 gives +5000 ms.
						timeshift = gotTime - System.currentTimeMillis();

						Log.d(TAG, "checkWebtime, timeshift=" + timeshift + " (" + (timeshift / 1000) + " sec == "
								+ (timeshift / (60 * 1000)) + " min)");

						SharedPreferences.Editor ed = prefs.edit();
						// The next check is scheduled a day ahead only while the time alert
						// preference is on. Otherwise it is stored as 0.
						if (prefs_default.getBoolean("currentTimeAlert", true)) {
							ed.putLong("nextWebTimeCheck", System.currentTimeMillis() + 24 * 3600 * 1000);
						}
						else {
							ed.putLong("nextWebTimeCheck", 0);

						}
						ed.putLong("timeshift", timeshift);
						ed.putLong("curTimeChecked", System.currentTimeMillis());
						ed.commit();

						updatetextViewClockA(true);

						// The report dialog is shown only in interactive mode. The toast is always
						// shown.
						if (!nonInteractiveMode) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updatetextViewClockA(true);

									// This local formatter hides the field of the same name and
									// drops the milliseconds.
									SimpleDateFormat _sdfWatchTimeFullS = new SimpleDateFormat("HH:mm:ss",
											Locale.getDefault());
									AlertDialog ad;
									try {
										ad = new AlertDialog.Builder(main.this).setTitle("pool.ntp.org report")
												.setMessage(
														"Exact time is\n" + _sdfWatchTimeFullS.format(new Date(gotTime))
																+ "\nand on board:\n"
																+ _sdfWatchTimeFullS.format(new Date(System.currentTimeMillis()))
																+ "\nso timeshift is " + (timeshift / 1000) + " sec")
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).create();
										ad.show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}

						mytoast("Time corrected from the web (" + (timeshift / (60 * 1000)) + " min)");
					}
				}
			}).start();
		}
	}
}
