package com.telrenex.android;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class main extends Activity implements View.OnLongClickListener,
		View.OnClickListener, OnLocationDetectectionListener,
		AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener {
	String TAG = "djd";

	boolean isOutdatedByCalendar(int routeId, int calendarId, boolean showit) {
		// A return of true means the route is out of service now. ignoreCalendars skips every rule
		// and keeps all routes in service.
		if (prefs_default.getBoolean("ignoreCalendars", false)) {
			return false;
		}

		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		int dow = c.get(Calendar.DAY_OF_WEEK);// Calendar.SUNDAY
												// ... Calendar.SATURDAY

		boolean res = false;
		int outdated = -1;
		String dateFrom, dateTo, timeFrom, timeTo;

		SimpleDateFormat parseFromD2 = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		SimpleDateFormat parseFromT = new SimpleDateFormat("h:mm aa",
				Locale.getDefault());// 1:00 PM
		SimpleDateFormat parseFromT24 = new SimpleDateFormat("hh:mm:ss",
				Locale.getDefault());// 13:20:10

		String hint = "";
		// route-specific
		if ((routeId > 0) || (calendarId > 0)) {
			String sql = "select * from calendars where ";
			if (routeId > 0)
				sql = sql + "routeId=" + routeId + " order by position";
			else if (calendarId > 0)
				sql = sql + "calendarId=" + calendarId + " order by position";

			Cursor c1 = db.rawQuery(sql, null);
			int driverscount = c1.getCount();

			if (c1 != null && driverscount > 0 && c1.moveToFirst()) {
				// Once any rule exists, the route is out of service unless an active rule matches.
				// With no rules, outdated stays -1 and the method returns false.
				if (outdated == -1) {
					hint += "\nRules exist, set inactive by default";
					outdated = 1;
				}
				int cc = 0;
				do {
					cc++;
					boolean active = (c1.getInt(c1.getColumnIndex("active")) == 1) ? true
							: false;
					int calendarType = c1.getInt(c1.getColumnIndex("calendarType"));

					hint += "\n" + (((active)) ? "ACTIVE" : "INACTIVE")
							+ " RULE #" + cc + ": ";

					// each rule is evaluated on its own
					res = false;

					// date
					if (calendarType <= 1) {
						dateFrom = c1.getString(c1.getColumnIndex("dateFrom"));
						dateTo = c1.getString(c1.getColumnIndex("dateTo"));

						// Type 0 is a single day taken from the date column, and type 1 is a
						// from/to range.
						if (calendarType < 1) {
							hint += "Date\n";
							dateFrom = c1.getString(c1.getColumnIndex("date"));
							dateTo = c1.getString(c1.getColumnIndex("date"));

						} else {
							hint += "Date interval\n";
							// An open end of a date interval is replaced by today's date, shifted
							// by the stored timeshift.
							if (dateFrom.equalsIgnoreCase("")
									|| dateFrom.equalsIgnoreCase("null")) {
								dateFrom = parseFromD2.format(new Date(System
										.currentTimeMillis()
										+ prefs.getLong("timeshift", 0)));
							}
							if (dateTo.equalsIgnoreCase("")
									|| dateTo.equalsIgnoreCase("null")) {
								dateTo = parseFromD2.format(new Date(System
										.currentTimeMillis()
										+ prefs.getLong("timeshift", 0)));
							}
						}

						try {
							Date d1 = parseFromD2.parse(dateFrom);
							Calendar cd1 = Calendar.getInstance();
							cd1.setTime(d1);
							Date d2 = parseFromD2.parse(dateTo);
							Calendar cd2 = Calendar.getInstance();
							cd2.setTime(d2);
							// Today is formatted and parsed back so it sits at midnight like d1
							// and d2. With the raw time of day, today would fall past a range that
							// ends today.
							Calendar currDate = Calendar.getInstance();
							String dateCurrStr = parseFromD2
									.format(Calendar.getInstance().getTime());
							currDate
									.setTime(parseFromD2.parse(dateCurrStr));

							if (showit)
								hint += "" + parseFromD2.format(d1) + " - "
										+ parseFromD2.format(d2);

							long timestampF = cd1.getTimeInMillis() / 1000;
							long timestampT = cd2.getTimeInMillis() / 1000;
							long timestampCurr = currDate.getTimeInMillis() / 1000;
							Log.d(TAG, "(before condition was " + res
									+ "), timestampF=" + timestampF
									+ ", timestampCurr=" + timestampCurr
									+ ", timestampT=" + timestampT);
							// Because & binds tighter than ?:, this reads as (!res & outside) ?
							// false : true. Since res is false here, res becomes true exactly when
							// today falls within from..to, with both ends inclusive.
							res = !res & ((timestampF > timestampCurr || timestampT < timestampCurr)) ? false
									: true;
						} catch (ParseException e) {
							Log.e(TAG, "date parsing error " + e.toString());
							hint += "error parsing '" + dateFrom + " - "
									+ dateTo + "'";
						}
					}

					// day of week
					if (calendarType == 4) {
						hint += "Day of week\n";
						{
							String s = c1.getString(c1.getColumnIndex("days"));
							if (s.length() == 7) {
								if (!res) {
									try {
										int i1 = -1;
										// days holds seven 0/1 flags starting with Sunday, because
										// DAY_OF_WEEK runs from 1 (Sunday) to 7. With "0111110",
										// Monday (2) reads index 1 and matches.
										i1 = dow - 1;
										int i2 = dow;
										res = res | (s.substring(i1, i2)
												.equals("1"));
									} catch (NumberFormatException e) {
										Log.e(TAG, "" + e.toString());
										hint += "error1, ignore";
									}
								} else
									res = true;
							} else {
								hint += "error2, ignore";
							}
						}
					}

					// time

					timeFrom = c1.getString(c1.getColumnIndex("timeFrom"));
					timeTo = c1.getString(c1.getColumnIndex("timeTo"));

					if (calendarType == 2
							|| (!timeFrom.equals("")
									&& !timeTo.equals("")
									&& !timeFrom.equals("null") && !timeTo
										.equals("null"))) {
						hint += "" + ((calendarType == 2) ? "" : ", Extra ")
								+ "Time interval"
								+ ((calendarType == 2) ? "\n" : ": ");
						// Only a type 2 rule can reach here with an open bound. The bound is
						// filled with the current time plus timeshift.
						if (timeFrom.equalsIgnoreCase("")
								|| timeFrom.equalsIgnoreCase("null")) {
							timeFrom = parseFromT.format(new Date(System
									.currentTimeMillis()
									+ prefs.getLong("timeshift", 0)));
						}
						if (timeTo.equalsIgnoreCase("")
								|| timeTo.equalsIgnoreCase("null")) {
							timeTo = parseFromT.format(new Date(System
									.currentTimeMillis()
									+ prefs.getLong("timeshift", 0)));
						}

						try {
							Date t1 = null;
							try {
								t1 = parseFromT.parse(timeFrom);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// A time is read as 12-hour "1:00 PM" first. Only if that fails on an
							// 8-character value is it read as "13:20:10".
							if (t1 == null && timeFrom.length() == 8) {
								t1 = parseFromT24.parse(timeFrom);
							}
							Calendar ct1 = Calendar.getInstance();
							ct1.setTime(t1);
							if (active) {
								int earlyCalendarAccess = 60;
								try {
									earlyCalendarAccess = Integer
											.parseInt(prefs_default.getString(
													"earlyCalendarAccess",
													"60"));
									Log.d(TAG,
											"isOutdatedByCalendar --> earlyCalendarAccess="
													+ earlyCalendarAccess
													+ ", timeFrom=" + timeFrom);
								} catch (NumberFormatException e) {
								}
								// Active rules open earlier by earlyCalendarAccess minutes,
								// default 60; a setting that does not parse keeps 60. A start of
								// 8:00 AM becomes 420, and a start of 0:30 AM becomes 23:30
								// (1410), which the wrap rule then treats as an overnight span.
								ct1.add(Calendar.MINUTE,
										-earlyCalendarAccess);
							}

							Date t2 = null;
							try {
								t2 = parseFromT.parse(timeTo);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							if (t2 == null && timeTo.length() == 8) {
								t2 = parseFromT24.parse(timeTo);
							}
							Calendar ct2 = Calendar.getInstance();
							ct2.setTime(t2);
							Calendar currTime = Calendar.getInstance();

							if (showit)
								hint += "" + parseFromT.format(t1) + " - "
										+ parseFromT.format(t2);

							// Times become minutes since midnight, so 8:30 PM gives 1230. When
							// from > to the interval wraps past midnight: 10:00 PM to 2:00 AM is
							// 1320..120 and matches 1:00 AM (60).
							int t1x = ct1.get(Calendar.MINUTE)
									+ ct1.get(Calendar.HOUR_OF_DAY) * 60;
							int t2x = ct2.get(Calendar.MINUTE)
									+ ct2.get(Calendar.HOUR_OF_DAY) * 60;
							int currx = currTime.get(Calendar.MINUTE)
									+ currTime.get(Calendar.HOUR_OF_DAY) * 60;

							// an interval with from > to wraps past midnight
							boolean tres = (((t1x <= t2x) && (t1x <= currx) && (t2x >= currx)) || ((t1x > t2x) && ((t1x <= currx) || (t2x >= currx))));
							// A time-interval rule (type 2) matches on time alone. For date and
							// day-of-week rules an extra time window can only narrow an existing
							// match. For other types res stays false.
							if (calendarType == 2) {
								res = res | tres;
							} else
								res = res & tres;
						} catch (ParseException e) {
							Log.d(TAG, "time parsing error " + e.toString());
							hint += "error parsing '" + timeFrom + " - "
									+ timeTo + "'";
						}
					}

					if (calendarType > 4) {
						hint += "unknown calendar, ignore";
					}

					// Rules run in position order. A match on an active rule marks the route in
					// service and later rules still run. A match on an inactive rule marks it out
					// of service and ends the loop, overriding any earlier active match. Rules
					// that do not match change nothing.
					if (res) {
						hint += " match => " + "";
						if (!active) {
							hint += " disactivated, stop the analysis";
							outdated = 1;
							break;
						}
						hint += " activated, in service";
						outdated = 0;
					} else {
						hint += " not match => " + "";
						if (active) {
							hint += " not activated, ignore the rule";
						} else {
							hint += " not disabled, ignore the rule";
						}
					}

				} while (c1.moveToNext());
			}
			c1.close();
		}
		// route-specific --end
		if (showit) {
			if (hint.equalsIgnoreCase("")) {
				hint = "No Calendar for this route";
			} else {
				hint += "\n\nResult: " + ((outdated == 1) ? "inactive" : "active") + "\n";
			}

			String hid1 = "\nRoute is not archived? ";
			Cursor c1 = db.rawQuery("select archive from routes where id="
					+ routeId, null);
			if (c1 != null && c1.getCount() > 0) {
				c1.moveToFirst();
				hid1 += " " + (c1.getInt(c1.getColumnIndex("archive")) == 0);
				c1.close();
			} else
				hid1 += " NA";

			hid1 += "\nRouteBlocks: ";
			c1 = db.rawQuery("select * from routeBlocks where routeId="
					+ routeId + " and hidden=0", null);
			hid1 += "amount " + c1.getCount();
			c1.close();
			c1 = db.rawQuery("select * from routeBlocks where routeId="
					+ routeId + " and hidden<>0", null);
			hid1 += ", hidden " + c1.getCount();
			c1.close();

			SimpleDateFormat parseFromTi1 = new SimpleDateFormat(
					"MM/dd HH:mm", Locale.getDefault());
			String title = "Calendar on "
					+ parseFromTi1.format(new Date(System.currentTimeMillis()
							+ prefs.getLong("timeshift", 0)));
			new AlertDialog.Builder(main.this).setTitle(title)
					.setMessage(hint + hid1)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
		}
		return (outdated == 1);
	}

	/**
	 * Camera.setParameters throws a RuntimeException when the camera rejects a value. The
	 * exception is swallowed, so the camera keeps its previous settings.
	 */
	void setCaperaParameter(Camera.Parameters cameraParameter, String theCase) {
		try {
			mCamera.setParameters(cameraParameter);
		} catch (Exception e) {
		}
	}

	long mediaRecorderStartTime = 0;
	Camera mCamera = null;

	public static SQLiteDatabase db;

	SharedPreferences prefs, prefs_default;

	long timeshift = 0;

	ToggleButton buttonVolume;

	boolean utteranceDone = true;

	BroadcastReceiver brTTS = null;

	private final SimpleDateFormat _sdfWatchUID = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

	TextToSpeech tts = null;
	boolean ttsInited = false;
	int lastTTSlang = -1;

	void startTTS() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
			}
		});
		// onInit can arrive off the UI thread, so view changes are posted with runOnUiThread.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				main.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
					}
				});

				if (status == TextToSpeech.SUCCESS) {
					// Negative results from isLanguageAvailable mean the language is missing or
					// unsupported.
					if (tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
						// setLanguage runs on a worker thread while the spinner shows. ttsInited
						// is set only after the language is applied.
						Thread tta = new Thread(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.ttsLoadingPB)
												.setVisibility(View.VISIBLE);
									}
								});
								tts.setLanguage(Locale.ENGLISH);
								lastTTSlang = 0;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.ttsLoadingPB)
												.setVisibility(View.GONE);
									}
								});
								ttsInited = true;

								// Sets utteranceDone back to true each time the engine's queue
								// empties.
								brTTS = new BroadcastReceiver() {
									@Override
									public void onReceive(Context context,
											Intent intent) {
										if (intent
												.getAction()
												.equals("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED")) {
											if (tts != null)
												utteranceDone = true;
										}
									}
								};
								registerReceiver(
										brTTS,
										new IntentFilter(
												"android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"));
							}
						});
						tta.start();
					} else {
						mytoast("Speech error!\nNo TTS ENGLISH in system");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								buttonVolume
										.setBackgroundResource(R.drawable.upside_button_volume_notts_selector);
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonVolume
									.setBackgroundResource(R.drawable.upside_button_volume_notts_selector);
						}
					});
					Log.d(TAG, "tts starting error!");
					mytoast("Text-to-speech Engine error!");
				}
			}
		});
	}

	TextView alertAttachVoiceTextView;
	Button alertButtonCase1;
	MediaRecorder mediaRecorder = null;

	String trafficMeter(boolean reset, boolean postit) {
		String res = "";

		List<ApplicationInfo> packages = getPackageManager()
				.getInstalledApplications(0);
		// The app's own uid is found by scanning the installed packages. If none matches, UID
		// stays 0 and an empty string is returned.
		int UID = 0;
		for (android.content.pm.ApplicationInfo aInfo : packages) {
			if (aInfo.packageName.equalsIgnoreCase(getPackageName())) {
				UID = aInfo.uid;
			}
		}

		if (UID != 0) {
			long currx = TrafficStats.getUidRxBytes(UID) / 1024;
			long curtx = TrafficStats.getUidTxBytes(UID) / 1024;
			// Counters are in KB and measured against the baseline saved by the last posting call.
			// abs keeps the figure non-negative if a counter is below that baseline.
			long drx = Math.abs(currx - prefs.getLong("rx", 0));
			long dtx = Math.abs(curtx - prefs.getLong("tx", 0));
			// The extra millisecond keeps the divisor above zero. For example, 90 minutes gives
			// 1.5 h, so 300 KB shows as 200 KB per hour.
			float rxtxHour = (System.currentTimeMillis() + 1 - prefs
					.getLong("rxtxTime", 0)) / (3600 * 1000f);

			// The new baseline is saved after the deltas are taken, so the next report counts from
			// this point.
			if (postit) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("rx", currx);
				ed.putLong("tx", curtx);
				ed.putLong("rxtxTime", System.currentTimeMillis());
				ed.commit();
			}

			if (!reset) {
				res = "Traffic since Passio is running:";
				res += "\ntotal Download/Upload: " + drx + "/" + dtx + " kb";
				res += "\n(measured in " + (int) (60 * rxtxHour) + " min)";
				res += "\n\naverage per hour: " + (int) (drx / rxtxHour) + "/"
						+ (int) (dtx / rxtxHour) + " kb";

				if (postit) {
					JSONObject json = new JSONObject();
					try {

						json.put("created", "" + _sdfWatchUID.format(new Date()));
						json.put("dl", drx);
						json.put("ul", dtx);
						json.put("period", (int) (60 * rxtxHour));

						// Double quotes in the JSON become backticks before the JSON goes into the
						// single-quoted SQL literal. The row is stored as log type 16.
						String s = "insert into logs (uid,type,json) values (\""
								+ _sdfWatchUID.format(new Date())
								+ "\",16,'"
								+ json.toString().replaceAll("\"", "`") + "')";
						main.db.execSQL(s);
					} catch (Exception e) {
						Log.e(TAG, "rxtx err: " + e.toString());
					}

				}
			}
		}

		return res;
	}

	void recordIncidentVoiceProc() {
		// Each call toggles the recorder: with none it starts one, otherwise it stops and drops
		// the current one.
		if (mediaRecorder == null) {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_MICROPHONE)) {
				alertAttachVoiceTextView.setText("No microphone");
				alertButtonCase1.setEnabled(false);

			} else {
				// MediaRecorder needs this order: source, format, encoder, output file, then
				// prepare and start.
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mediaRecorder.setAudioSamplingRate(8000);
				SimpleDateFormat _sdfWatchTimePhoto = new SimpleDateFormat(
						"yyyy-MM-dd_HH-mm-ss_SSS",Locale.getDefault());
				String s = "/passiovoice"
						+ _sdfWatchTimePhoto.format(new Date(System
								.currentTimeMillis() + timeshift)) + ".m4a";
				// The file goes to external storage when it is a writable directory, otherwise to
				// the app's private files directory.
				if (Environment.getExternalStorageDirectory().isDirectory()
						&& Environment.getExternalStorageDirectory()
								.canWrite()) {
					s = Environment.getExternalStorageDirectory() + s;
				} else {
					s = getFileStreamPath("").getAbsolutePath() + s;
				}
				mediaRecorder.setOutputFile(s);
				alertAttachVoiceTextView.setText(s);
				mediaRecorder.setMaxDuration(180000);// 3 min

				mediaRecorder
						.setOnErrorListener(new MediaRecorder.OnErrorListener() {
							@Override
							public void onError(MediaRecorder mr, int what,
									int extra) {
								Log.d(TAG,
										"MediaRecorder.setOnErrorListener, what="
												+ what);
							}
						});

				mediaRecorder
						.setOnInfoListener(new MediaRecorder.OnInfoListener() {
							@Override
							public void onInfo(MediaRecorder mr, int what,
									int extra) {
								// max duration reached: stop recording
								if (what == 800)
									recordIncidentVoiceProc();
							}
						});

				// If prepare or start fails, the recorder is still kept and the button reads Stop.
				// The next call then takes the stop branch and sets mediaRecorder back to null.
				try {
					mediaRecorder.prepare();
					mediaRecorder.start();
					mediaRecorderStartTime = System.currentTimeMillis();
				} catch (IOException e) {
					Log.e(TAG, "recordIncidentVoiceProc: " + e.toString());
				}
				alertButtonCase1.setText("Stop");
				findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);

				mHandler.sendMessageDelayed(Message.obtain(mHandler, 4, ""),
						300);
			}
		} else {
			// A start time of 0 marks that no recording is running.
			mediaRecorderStartTime = 0;
			try {
				mediaRecorder.stop();
				mediaRecorder.reset(); // You can reuse the object by going back
										// to setAudioSource() step
				mediaRecorder.release(); // Now the object cannot be reused
			} catch (Exception e) {
				e.printStackTrace();
			}

			mediaRecorder = null;

			alertButtonCase1.setText("Voice");
			findViewById(R.id.progressBar4).setVisibility(View.GONE);
		}
	}

}
