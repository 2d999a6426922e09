/*
 * Runs a started background service that keeps the device in step with the fleet server: it
 * downloads account data into the SQLite tables and preferences, posts the outbox, polls dispatch
 * events, and relays counter frames and other-bus feeds as broadcasts. Every network and database
 * task runs one at a time on a single HandlerThread. Intents from onStartCommand and the periodic
 * timer messages are both queued there, and each timer re-arms itself before its work runs. Server
 * requests go through call(), which blocks that thread, counts traffic in prefs and broadcasts
 * whether the server answered. A stop broadcast records stoppedAt; for the next three seconds no
 * timer is re-armed and the database is not reopened.
 */
package com.telrenex.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.FileBody;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to the fleet server. Started (never bound) with extras:
 * - updateMe (+userId, deviceId, token, username): download the account's data into the tables,
 *   time points through insertJSONtoDBservice, prefs; always answered by PassioServiceReady;
 * - updateCards: the card list; doUpdateConfFlag: apply a pending data publication now;
 *   doDlFirmwareFlag: download a pending firmware;
 * - no extras, fast (its value is the settings' webSocket2; either value posts) / fastUpdateDeviceStatus:
 *   post the outbox (logs rows, passlog rows with ready=1, attached files) with the device status now; fast=true
 *   also asks for new events;
 * - eventId + msg: answer a dispatch event; events are polled every eventInterval seconds;
 * - downloadPickmeupId, cancelPickmeupId (+casse), deletePickmeupId: pick-up orders;
 * - setShowAllBuses / setBusBunching: feeds answered by PassioServiceAllBuses;
 * - checkAPC, apcStopLeft, need2queryDoors: answered by PassioServiceAPC from the counter frames
 *   rs485sendService passes on as PassioServiceFromAPC;
 * - turnOnWifi / turnOn3G (+turnOn), toggleWS (+on): opens or closes the live link, a websocket at serverSSL's
 *   host (ws/wss, /ws); its state (connected, or closed/failed) goes out as PassioServiceWS, and each message
 *   from the server runs the event poll.
 * PassioServiceStop releases the database and stops the service.
 */
public class sendService extends Service {
	String TAG = "djd";
	/**
	 * prefs holds login, state and server-pushed values; prefs_default holds the user settings,
	 * whose numbers are stored as Strings, which is why seconds() parses them.
	 */
	SharedPreferences prefs, prefs_default;
	/**
	 * Opened lazily by connect2db() and reset to null by closeDb(), so every user must go through
	 * connect2db() first.
	 */
	SQLiteDatabase db;
	HandlerThread thread;
	/**
	 * All blocking work runs on this handler's thread, so the .get() waits in call() never block
	 * the main thread; fromAPC is the one path that stays on the main thread.
	 */
	Handler worker;
	BroadcastReceiver brStop, brFromAPC;
	WebSocket ws;
	/**
	 * Bumped on each toggleWS. A connect callback compares it with the value it captured, so a
	 * socket that connects after a later toggle is closed rather than kept: turning on (gen 1) and
	 * then off (gen 2) before the connect completes makes the callback see 1 != 2.
	 */
	volatile int wsGen = 0;
	/**
	 * Time of the last stop broadcast; 0 means none yet, so the 3000 ms guards in schedule() and
	 * connect2db() pass from the start.
	 */
	long stoppedAt = 0;
	boolean showAllBuses = false, busBunching = false;
	/**
	 * 0 until the first frame, so apcOnline() is false at start because the elapsed time far
	 * exceeds APC_SILENCE.
	 */
	long lastApcFrame = 0;
	/**
	 * Indexed by door number. Only indexes 1 to 4 are written or read, and -1 means no state seen
	 * yet, which makes need2queryDoors skip that door.
	 */
	int[] doorStates = { -1, -1, -1, -1, -1 };

	/**
	 * These codes also serve as the message `what` values of the periodic timers; schedule()
	 * removes before sending, so each kind has at most one pending message.
	 */
	static final int MSG_UPLOAD = 1, MSG_EVENTS = 2, MSG_ALLBUSES = 3, MSG_BUNCHING = 4;
	/**
	 * Periods in milliseconds: 15 s and 30 s for the feeds. Five minutes without a counter frame
	 * marks the counter offline.
	 */
	static final long ALLBUSES_PERIOD = 15000, BUNCHING_PERIOD = 30000, APC_SILENCE = 300000;
	/**
	 * Sent as the "child" list of the user request, naming the collections the server should
	 * include in its answer.
	 */
	static final String[] CHILD = { "device", "passengerType", "bus", "driver", "route", "stop", "specialAnn", "optionLabel", "incident" };

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
		prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		thread = new HandlerThread("sendService");
		thread.start();
		worker = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message m) {
				schedule(m.what); // first, so that a server message posted during the work stays queued
				// Exceptions are caught here so that one failed task does not end the looper; its
				// next run, already scheduled above, still happens.
				try {
					switch (m.what) {
					case MSG_UPLOAD: upload(); break;
					case MSG_EVENTS: events(); break;
					case MSG_ALLBUSES: allBuses(); break;
					case MSG_BUNCHING: busBunching(); break;
					}
				} catch (Exception e) {
					Log.e(TAG, "sendService: " + e);
				}
			}
		};
		// Clears every queued task and timer and then queues closeDb, so the close runs right
		// after whatever task is in progress. stoppedAt is set first so that no schedule() call
		// can re-arm a timer for the next three seconds.
		brStop = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "sendService: PassioServiceStop, closing db");
				stoppedAt = System.currentTimeMillis();
				worker.removeCallbacksAndMessages(null);
				worker.post(new Runnable() {
					public void run() {
						closeDb();
					}
				});
				stopSelf();
			}
		};
		registerReceiver(brStop, new IntentFilter("PassioServiceStop"));
		// Runs on the main thread; fromAPC only updates fields and broadcasts, so it needs no
		// worker hop.
		brFromAPC = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fromAPC(intent.getStringExtra("msg"));
			}
		};
		registerReceiver(brFromAPC, new IntentFilter("PassioServiceFromAPC"));
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.d(TAG, "sendService onStartCommand " + (intent != null && intent.getExtras() != null ? intent.getExtras().toString() : ""));
		// A null intent comes from a sticky restart; in that case only the timers below are armed.
		if (intent != null) worker.post(new Runnable() {
			public void run() {
				try {
					handle(intent);
				} catch (Exception e) {
					Log.e(TAG, "sendService handle err " + e);
				}
			}
		});
		// Checked first because schedule() removes the pending timer and restarts the full delay;
		// calling it on every start would keep postponing the periodic upload and poll while
		// starts keep arriving.
		if (!worker.hasMessages(MSG_UPLOAD)) schedule(MSG_UPLOAD);
		if (!worker.hasMessages(MSG_EVENTS)) schedule(MSG_EVENTS);
		return START_STICKY;
	}

	/**
	 * Each extra is tested on its own, so one intent can carry several requests, which run in the
	 * order written here. Because this runs on the worker thread, every server call in it blocks
	 * until answered or timed out.
	 */
	void handle(Intent intent) throws Exception {
		if (intent.getBooleanExtra("updateMe", false)) updateMe(intent);
		if (intent.getBooleanExtra("updateCards", false)) updateCards();
		if (intent.hasExtra("eventId")) answerEvent(intent.getIntExtra("eventId", -1), intent.getStringExtra("msg"));
		if (intent.hasExtra("downloadPickmeupId")) downloadPickmeup(intent.getIntExtra("downloadPickmeupId", -1));
		if (intent.hasExtra("cancelPickmeupId")) cancelPickmeup(intent.getIntExtra("cancelPickmeupId", -1), intent.getIntExtra("casse", -1));
		if (intent.hasExtra("deletePickmeupId")) deletePickmeup(intent.getIntExtra("deletePickmeupId", -1));
		// The flag is set first and any pending timer is dropped. When true, an immediate fetch
		// runs and its handleMessage re-arms every 15 s; when false, schedule() posts nothing
		// more.
		if (intent.getBooleanExtra("setShowAllBuses", false)) {
			showAllBuses = intent.getBooleanExtra("showAllBuses", false);
			worker.removeMessages(MSG_ALLBUSES);
			if (showAllBuses) worker.sendEmptyMessage(MSG_ALLBUSES);
		}
		if (intent.getBooleanExtra("setBusBunching", false)) {
			busBunching = intent.getBooleanExtra("busBunching", false);
			worker.removeMessages(MSG_BUNCHING);
			if (busBunching) worker.sendEmptyMessage(MSG_BUNCHING);
		}
		// logme asks the receiver to record the check when the counter has been silent for over
		// five minutes.
		if (intent.getBooleanExtra("checkAPC", false)) {
			sendBroadcast(new Intent("PassioServiceAPC").putExtra("door", -1).putExtra("isOnline", apcOnline()).putExtra("logme", !apcOnline()));
		}
		if (intent.getBooleanExtra("apcStopLeft", false)) {
			sendBroadcast(new Intent("PassioServiceAPC").putExtra("apcStopLeft", true));
		}
		// One broadcast per door 1 to 4 whose state a frame has already reported.
		if (intent.getBooleanExtra("need2queryDoors", false)) {
			for (int door = 1; door < doorStates.length; door++)
				if (doorStates[door] >= 0)
					sendBroadcast(new Intent("PassioServiceAPC").putExtra("door", door).putExtra("isOnline", apcOnline()).putExtra("doorState", doorStates[door]));
		}
		if (intent.getBooleanExtra("turnOnWifi", false)) {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// turnOn defaults to true, so turnOnWifi alone switches Wi-Fi on.
			wifi.setWifiEnabled(intent.getBooleanExtra("turnOn", true));
		}
		if (intent.getBooleanExtra("turnOn3G", false)) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				// The method is found by reflection; any lookup or invoke failure is only logged,
				// and the remaining requests in the intent still run.
				Method m = ConnectivityManager.class.getMethod("setMobileDataEnabled", Boolean.TYPE);
				m.invoke(cm, intent.getBooleanExtra("turnOn", true));
			} catch (Exception e) { Log.e(TAG, "sendService: setMobileDataEnabled err " + e); }
		}
		if (intent.getBooleanExtra("toggleWS", false)) {
			// The bump and ws = null come before close(), so the old socket's closed callback sees
			// it is no longer current and stays silent, and a connect still in flight is
			// discarded. Turning off reports the closed state here instead.
			wsGen++;
			WebSocket old = ws;
			ws = null;
			if (old != null) old.close();
			if (intent.getBooleanExtra("on", true)) webSocket(); else wsState(false);
		}
		// a plain start follows a row put in the outbox (drivers' check-in, checkService's crash log): post it now
		if (intent.getBooleanExtra("fastUpdateDeviceStatus", false) || intent.hasExtra("fast") || intent.getExtras() == null) upload();
		// The event poll runs only when fast is true.
		if (intent.getBooleanExtra("fast", false)) events();
		// A successful refresh clears the pending publication id; a failure leaves it set, so a
		// later start can try again.
		if (intent.getIntExtra("doUpdateConfFlag", 0) > 0) {
			if (refreshData(prefs.getString("token", ""), prefs.getInt("userId", -1), prefs.getInt("deviceId", -1)) == null)
				prefs.edit().putInt("publishConfOOSid", 0).commit();
		}
		// The id comes from prefs; 0 (nothing pending) makes downloadFirmware return at once.
		if (intent.getIntExtra("doDlFirmwareFlag", 0) > 0) downloadFirmware(prefs.getInt("updateFirmwareOutOfServiceID", 0));
	}

	/**
	 * Re-arms one periodic message. For example, eventInterval "3" gives max(5, 3) = 5, so the
	 * next poll comes after 5000 ms.
	 */
	void schedule(int what) {
		if (worker == null || System.currentTimeMillis() - stoppedAt < 3000) return;
		long period = -1;
		if (what == MSG_UPLOAD) period = seconds("autouploadInterval", 600, 10);
		else if (what == MSG_EVENTS) period = seconds("eventInterval", 60, 5);
		else if (what == MSG_ALLBUSES && showAllBuses) period = ALLBUSES_PERIOD;
		else if (what == MSG_BUNCHING && busBunching) period = BUNCHING_PERIOD;
		if (period > 0) {
			worker.removeMessages(what);
			worker.sendEmptyMessageDelayed(what, period);
		}
	}

	/**
	 * Reads a setting in seconds and returns milliseconds, never below min: "abc" falls back to
	 * 600 and gives 600000, while "0" is raised to 10 and gives 10000.
	 */
	long seconds(String key, int def, int min) {
		int v = def;
		try { v = Integer.parseInt(prefs_default.getString(key, "" + def)); } catch (Exception e) { }
		return Math.max(min, v) * 1000L;
	}

	// ---------- server calls ----------

	String url(String action, String token) {
		// apilevel sits between the server address and /api.php. The token is URL-encoded, and a
		// null token leaves out the accessToken parameter entirely.
		return prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "") + "/api.php?action=" + action
				+ (token != null ? "&accessToken=" + Uri.encode(token) : "");
	}

	/** POSTs body (JSON object, or a file) and returns the answer, or null on no connection or a refusal. */
	String call(String action, String token, Object body) {
		// The action string is appended unencoded, so callers can attach extra query parameters to
		// it, as the file upload does with &name=.
		String s = url(action, token);
		AsyncHttpRequest post = new AsyncHttpPost(Uri.parse(s));
		// Local time shifted by the stored timeshift in milliseconds, formatted the same way as
		// now().
		post.addHeader("Date-Local", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0))));
		post.addHeader("Timezone-Local", TimeZone.getDefault().getID());
		// The traffic counts are approximate: they add the characters of the URL and of the JSON
		// text, or the byte length of a file. Headers are not counted.
		long tx = s.length();
		if (body instanceof JSONObject) {
			post.setBody(new JSONObjectBody((JSONObject) body));
			tx += body.toString().length();
		} else if (body instanceof File) {
			post.setBody(new FileBody((File) body));
			tx += ((File) body).length();
		}
		post.setTimeout(20000);
		String r = null;
		try {
			// Blocks this thread until the answer arrives, the 20 s timeout passes or the request
			// fails; any exception leaves r null.
			r = AsyncHttpClient.getDefaultInstance().executeString(post, null).get();
		} catch (Exception e) {
			Log.e(TAG, "sendService " + action + " err " + e);
		}
		// Updated on every attempt, failed ones included, so trafficN2 counts requests made rather
		// than requests answered.
		prefs.edit().putLong("trafficTx2", prefs.getLong("trafficTx2", 0) + tx).putLong("trafficRx2", prefs.getLong("trafficRx2", 0) + (r != null ? r.length() : 0))
				.putInt("trafficN2", prefs.getInt("trafficN2", 0) + 1).commit();
		// Online means that some answer came back, even one rejected just below.
		setOnline(r != null);
		// Each of these answers counts as a refusal: "false" or "null" in any case, text ending in
		// "denied.", or text containing "orbidden", which matches both Forbidden and forbidden.
		// For example, "Access denied." returns null.
		if (r == null || r.equalsIgnoreCase("false") || r.equalsIgnoreCase("null") || r.endsWith("denied.") || r.contains("orbidden")) {
			Log.e(TAG, "sendService " + action + " refused: " + r);
			return null;
		}
		return r;
	}

	/**
	 * Returns null for no answer, for a refusal, or for an answer that is not a JSON object; a
	 * JSON array answer, for instance, fails to parse here.
	 */
	JSONObject callObject(String action, String token, JSONObject body) {
		String s = call(action, token, body);
		try {
			return s != null ? new JSONObject(s) : null;
		} catch (JSONException e) {
			Log.e(TAG, "sendService " + action + " answer err " + e);
			return null;
		}
	}

	void setOnline(boolean b) {
		sendBroadcast(new Intent("PassioServiceIsOnline").putExtra("isOnline", b));
	}

	/**
	 * Clock time plus timeshift; a timeshift of 60000 stamps every record one minute ahead.
	 */
	String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0)));
	}

	void webSocket() {
		final int gen = wsGen;
		String url = prefs.getString("serverSSL", "https://transit-server.example").replaceFirst("^http", "ws") + "/ws";
		AsyncHttpClient.getDefaultInstance().websocket(url, null, new AsyncHttpClient.WebSocketConnectCallback() {
			@Override
			public void onCompleted(Exception ex, final WebSocket webSocket) {
				// A failed connect is reported as disconnected; no retry is made here, so
				// reconnecting takes another toggleWS.
				if (ex != null) {
					Log.e(TAG, "sendService websocket err " + ex);
					wsState(false);
					return;
				}
				if (gen != wsGen) {
					webSocket.close();
					return;
				}
				// Adopted only after the generation check, so ws never points at a socket from an
				// earlier toggle.
				ws = webSocket;
				webSocket.setStringCallback(new WebSocket.StringCallback() {
					public void onStringAvailable(String s) {
						// The content of the message is ignored; it only queues an immediate poll,
						// whose handleMessage then restarts the periodic poll's full interval.
						worker.sendEmptyMessage(MSG_EVENTS);
					}
				});
				webSocket.setClosedCallback(new CompletedCallback() {
					public void onCompleted(Exception e) {
						// Reported only while this socket is still current; toggleWS has already
						// cleared ws before closing, so a toggle-off is not reported twice.
						if (ws == webSocket) wsState(false);
					}
				});
				try {
					// The first frame authenticates with the stored token and device id; a JSON
					// error here is ignored.
					webSocket.send(new JSONObject().put("action", "auth").put("accessToken", prefs.getString("token", "")).put("deviceId", prefs.getInt("deviceId", -1)).toString());
				} catch (JSONException e) { }
				wsState(true);
			}
		});
	}

	void wsState(boolean connected) {
		// isEnabled is always true, even when the link has been switched off.
		sendBroadcast(new Intent("PassioServiceWS").putExtra("isOnline", connected).putExtra("isEnabled", true));
	}

	// ---------- data download ----------

	void updateMe(Intent intent) {
		// Uses the credentials carried in the intent, not the stored ones. Both outcomes answer
		// with a ready broadcast carrying an error flag, and a failure adds a toast.
		String err = refreshData(intent.getStringExtra("token"), intent.getIntExtra("userId", -1), intent.getIntExtra("deviceId", -1));
		if (err != null) {
			sendBroadcast(new Intent("PassioServiceToast").putExtra("toast", "Update failed: " + err));
			sendBroadcast(new Intent("PassioServiceReady").putExtra("error", true));
		} else {
			sendBroadcast(new Intent("PassioServiceReady").putExtra("error", false));
		}
	}

	/** Downloads the account's data into the tables and prefs; returns null on success or the error. */
	String refreshData(String token, int userId, int deviceId) {
		sendBroadcast(new Intent("PassioServiceProgress").putExtra("msg", "Downloading data..."));
		JSONObject body = new JSONObject();
		JSONObject all;
		try {
			body.put("type", "user");
			body.put("deviceId", deviceId);
			body.put("id", userId);
			body.put("child", new JSONArray(java.util.Arrays.asList(CHILD)));
			all = callObject("get", token, body);
			if (all == null) return "no answer from the server";
			// Used only as checks: a missing driver, bus, route or stop array throws here and
			// returns "wrong data" before any table is touched.
			all.getJSONArray("driver");
			all.getJSONArray("bus");
			all.getJSONArray("route");
			all.getJSONArray("stop");
		} catch (JSONException e) {
			return "wrong data " + e;
		}
		sendBroadcast(new Intent("PassioServiceProgress").putExtra("msg", "Saving data..."));
		if (!connect2db()) return "no database";
		try {
			JSONArray routes = all.getJSONArray("route");
			// Everything below runs in one transaction; if an insert throws, endTransaction rolls
			// back the deletes as well, and the tables keep their old rows.
			db.beginTransaction();
			try {
				String[][] plain = { { "drivers", "driver" }, { "vehicles", "bus" }, { "stops", "stop" }, { "passengerTypes", "passengerType" },
						{ "specialAnn", "specialAnn" }, { "incidents", "incident" } };
				for (String[] t : plain) {
					// An absent key leaves that table untouched. A key whose value is not an array
					// empties the table, because optJSONArray gives null and insertRows then adds
					// nothing.
					if (!all.has(t[1])) continue;
					db.delete(t[0], null, null);
					insertRows(t[0], all.optJSONArray(t[1]), null);
				}
				String[][] nested = { { "routeStops", "routeStop" }, { "routeBlocks", "routeBlock" }, { "routePoints", "routePoint" },
						{ "calendars", "calendar" }, { "routeLedSign", "routeLedSign" } };
				// The route tables are always rebuilt, since the route array was checked above.
				db.delete("routes", null, null);
				for (String[] t : nested) db.delete(t[0], null, null);
				insertRows("routes", routes, null);
				for (int i = 0; i < routes.length(); i++) {
					JSONObject r = routes.getJSONObject(i);
					// Child rows that carry no routeId of their own get the parent route's id.
					for (String[] t : nested) insertRows(t[0], r.optJSONArray(t[1]), r.opt("id"));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Prefs are written only after the tables have committed, so a failure from here on
			// leaves new tables with old prefs and returns "saving failed".
			Editor ed = prefs.edit();
			JSONArray labels = all.optJSONArray("optionLabel");
			for (int i = 0; labels != null && i < labels.length(); i++) {
				JSONObject l = labels.getJSONObject(i);
				// Option labels go to the state prefs, where whole numbers are stored as int.
				putPref(ed, l.getString("key"), l.get("value"), false);
			}
			JSONArray device = all.optJSONArray("device");
			if (device != null && device.length() > 0) {
				// Only the first device entry is read; its options go to the settings, with
				// numbers stored as Strings.
				JSONObject d = device.getJSONObject(0);
				if (d.has("name")) ed.putString("deviceName", d.getString("name"));
				JSONObject options = d.optJSONObject("options");
				if (options != null) {
					Editor edd = prefs_default.edit();
					for (Iterator<String> it = options.keys(); it.hasNext();) {
						String k = it.next();
						putPref(edd, k, options.get(k), true);
					}
					edd.commit();
				}
			}
			// This timestamp is sent back as "updated" with every upload.
			ed.putString("updated", now());
			ed.commit();
			// time points: insertJSONtoDBservice decodes route[].routeBlock[].trip[].timePoint
			File f = new File(getFilesDir(), "passio_timepoints.json");
			// Written to internal storage; the decoding service receives the path and reads the
			// file itself.
			FileWriter w = new FileWriter(f);
			w.write(new JSONObject().put("route", routes).toString());
			w.close();
			startService(new Intent(getApplicationContext(), insertJSONtoDBservice.class).putExtra("filename", f.getAbsolutePath()));
			// and one file per route, which main decodes a block at a time (main.decodeTimepoint)
			File dir = new File(Environment.getExternalStorageDirectory(), "passio_timepoints");
			// The mkdirs result is not checked; if the folder cannot be made, the FileWriter below
			// throws and the caller gets "saving failed" even though the tables were already
			// replaced.
			dir.mkdirs();
			for (int i = 0; i < routes.length(); i++) {
				JSONObject r = routes.getJSONObject(i);
				// One file per route id, so route 12 is written to 12.json.
				w = new FileWriter(new File(dir, r.getInt("id") + ".json"));
				w.write(new JSONObject().put("routeBlock", r.optJSONArray("routeBlock")).toString());
				w.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "sendService refreshData err " + e);
			return "saving failed " + e;
		}
		// These arrays were checked at the start, so the counts cannot be null here. The leading
		// comma and the trailing newline follow the form of the other progress toasts.
		sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", ",updates: got " + all.optJSONArray("driver").length() + " drivers, "
				+ all.optJSONArray("bus").length() + " buses, " + all.optJSONArray("route").length() + " routes\n"));
		sendBroadcast(new Intent("PassioServicePrefChanged").putExtra("fromServer", true));
		return null;
	}

	/** Typed as the readers read it: settings keep numbers as Strings (floats as Float), state prefs as int/float. */
	void putPref(Editor ed, String key, Object v, boolean settings) {
		// Examples: the value 30 becomes "30" in the settings but int 30 in the state prefs, and
		// 2.5 becomes a float in both. A Long is cut down to int in the state prefs, and a JSON
		// null writes nothing.
		if (v instanceof Boolean) ed.putBoolean(key, (Boolean) v);
		else if (v instanceof Integer || v instanceof Long) {
			if (settings) ed.putString(key, "" + v); else ed.putInt(key, ((Number) v).intValue());
		} else if (v instanceof Number) ed.putFloat(key, ((Number) v).floatValue());
		else if (v != null && v != JSONObject.NULL) ed.putString(key, v.toString());
	}

	/** Rows as objects whose keys are the column names; absent columns get "" or 0 (the screens read them as set). */
	void insertRows(String table, JSONArray rows, Object routeId) throws JSONException {
		if (rows == null) return;
		List<String> names = new ArrayList<String>(), types = new ArrayList<String>();
		// The table name is concatenated into the query; every caller passes a fixed name.
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
			types.add(c.getString(c.getColumnIndex("type")).toLowerCase(Locale.US));
		}
		c.close();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = rows.getJSONObject(i);
			ContentValues cv = new ContentValues();
			for (int k = 0; k < names.size(); k++) {
				String n = names.get(k), t = types.get(k);
				// A row's own value wins over the parent routeId; a JSON null counts as absent.
				Object v = o.has(n) && !o.isNull(n) ? o.get(n) : (n.equals("routeId") ? routeId : null);
				// Conversions for integer columns: true gives 1, " 12 " gives 12, and "abc" or a
				// missing value gives 0. Real columns fall back to 0 the same way, and text
				// columns get "" for a missing value.
				if (t.startsWith("int")) {
					if (v instanceof Boolean) cv.put(n, (Boolean) v ? 1 : 0);
					else if (v instanceof Number) cv.put(n, ((Number) v).longValue());
					else {
						long l = 0;
						try { l = v != null ? Long.parseLong(v.toString().trim()) : 0; } catch (NumberFormatException e) { }
						cv.put(n, l);
					}
				} else if (t.startsWith("real")) {
					double d = 0;
					try { d = v != null ? Double.parseDouble(v.toString()) : 0; } catch (NumberFormatException e) { }
					cv.put(n, d);
				} else cv.put(n, v != null ? v.toString() : "");
			}
			// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
			// such a row is skipped and the transaction still commits.
			db.insert(table, null, cv);
		}
	}

	/**
	 * Replaces the card list. With no answer or no database it returns before touching the table,
	 * so the old list stays.
	 */
	void updateCards() throws JSONException {
		JSONObject b = new JSONObject().put("type", "card").put("id", prefs.getInt("userId", -1)).put("deviceId", prefs.getInt("deviceId", -1));
		JSONObject r = callObject("get", prefs.getString("token", ""), b);
		// A failed request or an unopened database leaves the existing cards table untouched.
		if (r == null || !connect2db()) return;
		JSONArray cards = r.optJSONArray("card");
		int n = cards != null ? cards.length() : 0;
		db.beginTransaction();
		try {
			db.delete("cards", null, null);
			// ids kept 20 to a row between ';' separators, as main's LIKE '%;id;%' looks them up
			StringBuilder row = new StringBuilder(";");
			for (int i = 0; i < n; i++) {
				row.append(cards.getString(i)).append(';');
				// For 45 ids the rows hold 20, 20 and 5 ids, each in the form ";a;b;...;". With no
				// cards the table is emptied and no row is added.
				if (i % 20 == 19 || i == n - 1) {
					ContentValues cv = new ContentValues();
					cv.put("id", row.toString());
					db.insert("cards", null, cv);
					row = new StringBuilder(";");
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// cardsAmount is the number of ids. The card-reading settings are copied only when the
		// answer includes them.
		Editor ed = prefs.edit().putInt("cardsAmount", n);
		for (String k : new String[] { "cardNumberOffset", "cardNumberLength", "hashCardId", "validateCards" })
			if (r.has(k)) putPref(ed, k, r.get(k), false);
		ed.commit();
		sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", ",updates: got cards " + n + "\n"));
	}

	void downloadFirmware(int id) {
		// Ids of 0 or less mean nothing is pending.
		if (id <= 0) return;
		AsyncHttpGet get = new AsyncHttpGet(Uri.parse(prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")
				+ "/api.php?action=binary&type=firmware&id=" + id + "&accessToken=" + Uri.encode(prefs.getString("token", ""))));
		get.setTimeout(120000);
		byte[] b = null;
		try {
			b = AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, null).get().getAllByteArray();
		} catch (Exception e) {
			Log.e(TAG, "sendService firmware err " + e);
		}
		// An APK is a ZIP archive, which starts with the bytes PK, so anything else counts as no
		// package. The pending id stays set in that case, so a later doDlFirmwareFlag start can
		// retry.
		if (b == null || b.length < 2 || b[0] != 'P' || b[1] != 'K') {
			sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", ",firmware " + id + ": no package\n"));
			return;
		}
		try {
			File f = new File(outDir(), "passio_firmware" + id + ".apk");
			FileOutputStream o = new FileOutputStream(f);
			o.write(b);
			o.close();
			// The pending id is cleared only after the file has been fully written.
			prefs.edit().putInt("updateFirmwareOutOfServiceID", 0).commit();
			// A path equal to the ignored one is saved but not announced; any other path is
			// recorded and sent in toast2.
			if (!f.getAbsolutePath().equals(prefs.getString("lastDownloadedFirmwareIgnore", ""))) {
				prefs.edit().putString("lastDownloadedFirmware", f.getAbsolutePath()).commit();
				sendBroadcast(new Intent("PassioServiceToast").putExtra("toast2", f.getAbsolutePath()));
			}
		} catch (Exception e) {
			Log.e(TAG, "sendService firmware save err " + e);
		}
	}

	/**
	 * Falls back to internal storage when external storage is not a writable directory.
	 */
	File outDir() {
		File sd = Environment.getExternalStorageDirectory();
		return sd.isDirectory() && sd.canWrite() ? sd : getFilesDir();
	}

	// ---------- outbox ----------

	/** Posts pending logs and passlog rows (ready=1) with the current status; deletes what the server took. */
	void upload() throws JSONException {
		// Without a token nothing is sent; the attached-file rows also wait for a login.
		if (prefs.getString("token", "").equals("") || !connect2db()) return;
		int sent = 0;
		// At most 20 rounds of up to 200 log rows and 500 passlog rows each. For example, 450 log
		// rows go out as 200, 200 and 50, and the short third batch ends the loop.
		for (int round = 0; round < 20; round++) {
			JSONArray log = new JSONArray(), passlog = new JSONArray();
			List<String> logIds = new ArrayList<String>(), passIds = new ArrayList<String>();
			Cursor c = db.rawQuery("select id,uid,type,json from logs order by id limit 200", null);
			while (c.moveToNext()) {
				String id = c.getString(0), uid = c.getString(1), json = c.getString(3);
				int type = c.getInt(2);
				// A type 3 row whose text is not JSON is a file path. The file is uploaded alone,
				// and its row is deleted once the server accepts it or the file is gone; on
				// failure the row stays for the next run.
				if (type == 3 && json != null && !json.trim().startsWith("{")) { // a row naming a file to upload
					File f = new File(json.trim());
					if (!f.exists() || call("saveFile&name=" + Uri.encode(f.getName()), prefs.getString("token", ""), f) != null)
						db.delete("logs", "id=?", new String[] { id });
					continue;
				}
				JSONObject e;
				// An empty row is filled with the current status at the moment of sending.
				if (json == null || json.trim().equals("")) {
					e = status();
				} else {
					try {
						// Backticks and single quotes are turned into double quotes before
						// parsing; text that still does not parse is sent whole under "json".
						e = new JSONObject(json.replace('`', '"').replace('\'', '"'));
					} catch (JSONException ex) {
						e = new JSONObject().put("json", json);
					}
				}
				e.put("logType", type);
				if (uid != null) e.put("uid", uid);
				if (!e.has("deviceId")) e.put("deviceId", prefs.getInt("deviceId", -1));
				log.put(e);
				logIds.add(id);
			}
			c.close();
			// rowid is read as rid so that exactly the rows sent can be deleted afterwards; rows
			// not yet marked ready=1 wait.
			c = db.rawQuery("select rowid as rid,* from passlog where ready=1 limit 500", null);
			while (c.moveToNext()) {
				JSONObject p = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					String n = c.getColumnName(i);
					// rid, ready and null columns are left out; text columns have their backticks
					// turned into double quotes.
					if (n.equals("rid") || n.equals("ready") || c.isNull(i)) continue;
					int t = c.getType(i);
					if (t == Cursor.FIELD_TYPE_INTEGER) p.put(n, c.getLong(i));
					else if (t == Cursor.FIELD_TYPE_FLOAT) p.put(n, c.getDouble(i));
					else p.put(n, c.getString(i).replace('`', '"'));
				}
				passlog.put(p);
				passIds.add(c.getString(c.getColumnIndex("rid")));
			}
			c.close();
			// The first round posts even when empty, so each run reports the status; in later
			// rounds an empty batch ends the loop.
			if (round > 0 && logIds.isEmpty() && passIds.isEmpty()) break;
			String versionName = "";
			try { versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { }
			JSONObject b = new JSONObject();
			b.put("updated", prefs.getString("updated", ""));
			// A stored firmware value takes precedence over the installed version name.
			b.put("firmware", prefs.getString("firmware", versionName));
			b.put("userId", prefs.getInt("userId", -1));
			b.put("id", prefs.getInt("userId", -1));
			b.put("deviceId", prefs.getInt("deviceId", -1));
			b.put("status", status());
			b.put("log", log);
			b.put("passlog", passlog);
			JSONObject r = callObject("saveLog", prefs.getString("token", ""), b);
			// Only an answer with a non-null logLength counts as accepted; otherwise every row
			// stays and the loop stops.
			if (r == null || r.isNull("logLength")) break;
			db.beginTransaction();
			try {
				// Only the ids gathered in this round are deleted, so rows added during the
				// request remain for the next one.
				for (String id : logIds) db.delete("logs", "id=?", new String[] { id });
				for (String id : passIds) db.delete("passlog", "rowid=?", new String[] { id });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			sent += logIds.size() + passIds.size();
			prefs.edit().putString("postLocationUpdated", now()).commit();
			// A batch below either limit means the outbox is empty.
			if (logIds.size() < 200 && passIds.size() < 500) break;
		}
		// Uploaded files are not counted in this total.
		if (sent > 0) sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", ",uploaded " + sent + " records\n"));
	}

	/** The device's current status from the state prefs. */
	JSONObject status() throws JSONException {
		// Missing ids are sent as -1. Location is included only once a latitude has been stored.
		JSONObject s = new JSONObject();
		s.put("deviceId", prefs.getInt("deviceId", -1));
		s.put("driverId", prefs.getInt("currentDriverId", -1));
		s.put("busId", prefs.getInt("currentVehicleId", -1));
		s.put("routeBlockId", prefs.getInt("currentRouteBlockId", -1));
		s.put("routeId", prefs.getInt("routeId", -1));
		s.put("outOfService", prefs.getBoolean("outOfService", false) ? 1 : 0);
		s.put("paxLoad", prefs.getInt("paxLoad", 0));
		if (prefs.contains("currentLocationLatitude")) {
			s.put("latitude", prefs.getFloat("currentLocationLatitude", 0));
			s.put("longitude", prefs.getFloat("currentLocationLongitude", 0));
		}
		s.put("created", now());
		return s;
	}

	// ---------- events from dispatch ----------

	void events() throws JSONException {
		String token = prefs.getString("token", "");
		// A device id below 0 means no device is registered, so no poll is made.
		if (token.equals("") || prefs.getInt("deviceId", -1) < 0) return;
		JSONObject b = new JSONObject();
		b.put("type", "deviceEvent");
		b.put("deviceId", "" + prefs.getInt("deviceId", -1));
		b.put("limit", "10");
		// A null "done" asks for up to 10 events that have not been answered yet.
		b.put("filter", new JSONObject().put("done", JSONObject.NULL));
		String s = call("get", token, b);
		if (s == null) return;
		JSONArray a;
		try { a = new JSONArray(s); } catch (JSONException e) { Log.e(TAG, "sendService events answer err " + e); return; }
		// ids handled for this login; an event is handled once, the screens answer some of them later
		if (!token.equals(prefs.getString("lastEventToken", ""))) prefs.edit().putString("lastEventToken", token).putInt("lastEventId", 0).commit();
		// Read once per answer, so every id above it is handled whatever the order. For example,
		// with last = 41 and ids 40, 43, 42, both 43 and 42 run, and the stored value ends at 42.
		int last = prefs.getInt("lastEventId", 0);
		for (int i = 0; i < a.length(); i++) {
			JSONObject row = a.getJSONObject(i);
			int id = row.getInt("id");
			if (id <= last) continue;
			JSONObject ev;
			// An event body that is not JSON is treated as plain text.
			try { ev = new JSONObject(row.optString("event", "{}")); } catch (JSONException e) { ev = new JSONObject().put("text", row.optString("event")); }
			// Stored before handling, so an event whose handling throws is not retried; the
			// exception ends this poll, and the later ids in the answer run at the next poll.
			prefs.edit().putInt("lastEventId", id).commit();
			handleEvent(id, ev);
		}
	}

	/**
	 * Dispatches by type. Most types are answered "delivered" here; announce, toLED, resetGPS,
	 * indicators, GPIOinited, info and pickmeup get no answer from this method.
	 */
	void handleEvent(int id, JSONObject ev) throws JSONException {
		String type = ev.optString("type", ""), text = ev.optString("text", "");
		Log.d(TAG, "sendService event " + id + ": " + ev);
		if (type.equals("dialog")) {
			// Without a database the dialog is still shown and answered; only the stored message
			// is lost.
			if (connect2db()) {
				ContentValues cv = new ContentValues();
				cv.put("eventId", id);
				cv.put("created", now());
				cv.put("text1", text);
				cv.put("incoming", 1);
				cv.put("readSent", 0);
				cv.put("messageType", type);
				db.insert("messages", null, cv);
			}
			sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", text).putExtra("i", id).putExtra("dialog", true));
			answerEvent(id, "delivered");
		} else if (type.equals("announce") || type.equals("toLED")) {
			sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", text).putExtra("i", id).putExtra(type, true));
		} else if (type.equals("resetGPS") || type.equals("indicators") || type.equals("GPIOinited")) {
			sendBroadcast(new Intent("PassioServiceDone").putExtra("i", id).putExtra(type, true));
		} else if (type.equals("info")) { // main answers "info", assignment "infoA"
			sendBroadcast(new Intent("PassioServiceDone").putExtra("i", id).putExtra("info", true).putExtra("infoA", true));
		} else if (type.equals("route")) {
			// A missing routeBlockId throws and ends the poll, as described in events().
			int blockId = ev.getInt("routeBlockId");
			String name = "";
			int routeId = -1;
			if (connect2db()) {
				// The left join keeps a block whose route row is missing; its name is then only
				// the block name.
				Cursor c = db.rawQuery("select routeBlocks.routeId as rid, routes.name as rn, routeBlocks.name as bn from routeBlocks left join routes on routes.id=routeBlocks.routeId where routeBlocks.id=?",
						new String[] { "" + blockId });
				if (c.moveToFirst()) {
					routeId = c.getInt(0);
					// Route "Blue" with block "AM" gives "Blue AM"; a null route name gives " AM",
					// which trim() turns into "AM".
					name = (c.isNull(1) ? "" : c.getString(1)) + (c.isNull(2) ? "" : " " + c.getString(2));
				}
				c.close();
			}
			// An unknown block is answered with an error text and changes no prefs.
			if (routeId < 0) {
				answerEvent(id, "unknown route block " + blockId);
				return;
			}
			prefs.edit().putInt("prompTcurrentRouteId", blockId + 1).putInt("prompTrouteId", routeId).putString("prompTcurrentRouteName", name.trim()).commit();
			sendBroadcast(new Intent("PassioServiceToast").putExtra("toast", "Dispatch assigned route: " + name.trim()));
			answerEvent(id, "delivered");
		} else if (type.equals("stop") || type.equals("timepoint")) {
			if (type.equals("stop")) prefs.edit().putInt("prompTrouteStopId", ev.getInt("routeStopId")).commit();
			else prefs.edit().putInt("prompTtimePointId", ev.getInt("timePointId")).commit();
			sendBroadcast(new Intent("PassioServiceToast").putExtra("toast", "Dispatch assigned " + type));
			answerEvent(id, "delivered");
		} else if (type.equals("pickmeup")) {
			JSONObject p = new JSONObject();
			p.put("action", ev.optString("action", "assign"));
			p.put("id", ev.getInt("id"));
			p.put("lastEventId", id);
			p.put("address", ev.optString("address", ""));
			p.put("duration", ev.optInt("duration", 0));
			// Uses the first slot if it is free; otherwise it writes the second slot, overwriting
			// any earlier order kept there.
			prefs.edit().putString(prefs.getString("promptAssignedPickmeupJson", null) == null ? "promptAssignedPickmeupJson" : "promptAssignedPickmeupJson2", p.toString()).commit();
			sendBroadcast(new Intent("PassioServicePrefChanged"));
		} else if (type.equals("outOfService")) {
			// A missing field means going out of service. The incident extra is -1 when going out
			// and 0 when coming back.
			boolean oos = ev.optBoolean("outOfService", true);
			prefs.edit().putBoolean("outOfService", oos).commit();
			sendBroadcast(new Intent("PassioServicePrefChanged").putExtra("serviceActionOOS", true).putExtra("incident", oos ? -1 : 0));
			sendBroadcast(new Intent("PassioServiceDone").putExtra("outOfService", oos));
			answerEvent(id, "delivered");
		} else if (type.equals("update") || type.equals("firmware")) {
			// a publication is applied at once while out of service, otherwise at the next safe moment
			boolean now = prefs.getBoolean("outOfService", false);
			if (type.equals("update")) {
				// The answer text reflects whether the refresh succeeded.
				if (now) answerEvent(id, refreshData(prefs.getString("token", ""), prefs.getInt("userId", -1), prefs.getInt("deviceId", -1)) == null ? "updated" : "update failed");
				else {
					// The stored id waits for a doUpdateConfFlag start, which applies the
					// publication and clears it.
					prefs.edit().putInt("publishConfOOSid", id).commit();
					answerEvent(id, "pending");
				}
			} else {
				// The firmware id comes from the event's own "id" field, falling back to the event
				// id.
				prefs.edit().putInt("updateFirmwareOutOfServiceID", ev.optInt("id", id)).commit();
				if (now) downloadFirmware(ev.optInt("id", id));
				answerEvent(id, now ? "downloaded" : "pending");
			}
		} else {
			// Unknown types show their text, if any, and are answered "delivered".
			if (!text.equals("")) sendBroadcast(new Intent("PassioServiceToast").putExtra("toast", text));
			answerEvent(id, "delivered");
		}
	}

	void answerEvent(int id, String msg) throws JSONException {
		// -1, the default for a missing eventId extra, is ignored. The call's result is not
		// checked, so a failed answer is not retried.
		if (id < 0) return;
		JSONObject b = new JSONObject().put("type", "deviceEvent").put("id", id).put("deviceId", prefs.getInt("deviceId", -1)).put("done", msg != null ? msg : "");
		call("set", prefs.getString("token", ""), b);
	}

	// ---------- pick-up orders ----------

	File pickmeupFile(int id) {
		// Kept in the same folder as the firmware files, chosen by outDir().
		return new File(outDir(), "passionavigation" + id + ".txt");
	}

	void downloadPickmeup(int id) throws Exception {
		String s = call("get", prefs.getString("token", ""), new JSONObject().put("type", "pickmeup").put("id", id).put("deviceId", prefs.getInt("deviceId", -1)));
		if (s == null) return;
		// Parsed only as a check: an answer that is not a JSON object throws before the file is
		// written, so an earlier copy stays.
		new JSONObject(s);
		FileWriter w = new FileWriter(pickmeupFile(id));
		w.write(s);
		w.close();
		prefs.edit().putInt("assignedPickmeup", 100).commit();
		sendBroadcast(new Intent("PassioServiceDone").putExtra("assignedPickmeup", true));
	}

	void cancelPickmeup(int id, int casse) throws JSONException {
		JSONObject r = callObject("set", prefs.getString("token", ""), new JSONObject().put("type", "pickmeup").put("id", id).put("state", casse).put("deviceId", prefs.getInt("deviceId", -1)));
		// An empty state means ok; "No connection" means no answer; any other result text from the
		// server is passed on as is.
		String state = r == null ? "No connection" : r.optString("result").equals("ok") ? "" : r.optString("result");
		sendBroadcast(new Intent("PassioServiceDone").putExtra("cancelPickmeupId", id).putExtra("cancelPickmeupCasse", casse).putExtra("cancelPickmeupState", state));
	}

	void deletePickmeup(int id) {
		// The delete result is ignored. The same notification as a download makes the screens
		// reread the pick-up files.
		pickmeupFile(id).delete();
		prefs.edit().putInt("assignedPickmeup", 100).commit();
		sendBroadcast(new Intent("PassioServiceDone").putExtra("assignedPickmeup", true));
	}

	// ---------- other buses ----------

	void allBuses() throws JSONException {
		// Checked again so that a message still queued after the feed was switched off does
		// nothing.
		if (!showAllBuses) return;
		String s = call("get", prefs.getString("token", ""), new JSONObject().put("type", "allBuses").put("deviceId", prefs.getInt("deviceId", -1)));
		// A failed fetch broadcasts nothing, whereas the bunching feed reports "no connection".
		if (s != null) sendBroadcast(new Intent("PassioServiceAllBuses").putExtra("s", s));
	}

	void busBunching() throws JSONException {
		if (!busBunching) return;
		String s = call("get", prefs.getString("token", ""), new JSONObject().put("type", "busBunching").put("deviceId", prefs.getInt("deviceId", -1))
				.put("routeBlockId", prefs.getInt("currentRouteBlockId", -1)));
		sendBroadcast(new Intent("PassioServiceAllBuses").putExtra("busBunching", true).putExtra("s", s != null ? s : "no connection"));
	}

	// ---------- passenger counter ----------

	boolean apcOnline() {
		// A frame 4 minutes ago means online; 6 minutes ago means offline.
		return System.currentTimeMillis() - lastApcFrame < APC_SILENCE;
	}

	/**
	 * A counter frame (LRC already checked by rs485sendService), read as 'y' door ',' on ',' off
	 * for counts, or 'y' door 'd' state for a door state.
	 */
	void fromAPC(String msg) {
		if (msg == null || !msg.startsWith("y")) return;
		// Recorded before parsing, so even a frame that cannot be read keeps the counter online.
		lastApcFrame = System.currentTimeMillis();
		// Splits on runs of non-digits after the y: "y2,3,1" gives door 2, on 3, off 1, and "y1d0"
		// gives door 1 in state 0. A count frame without an off value sends doff 0.
		String[] f = msg.substring(1).split("[^0-9]+");
		try {
			int door = Integer.parseInt(f[0]);
			Intent i = new Intent("PassioServiceAPC").putExtra("door", door).putExtra("isOnline", true);
			// Index 0 holds the y, so only a d after it marks a door-state frame.
			if (msg.indexOf('d') > 0) {
				int st = Integer.parseInt(f[1]);
				// Only doors 1 to 4 are remembered; other door numbers are still broadcast.
				if (door > 0 && door < doorStates.length) doorStates[door] = st;
				i.putExtra("doorState", st);
			} else {
				i.putExtra("don", Integer.parseInt(f[1])).putExtra("doff", f.length > 2 ? Integer.parseInt(f[2]) : 0);
			}
			sendBroadcast(i);
		} catch (Exception e) {
			sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", ",APC frame not read: " + msg + "\n"));
		}
	}

	// ---------- database ----------

	boolean connect2db() {
		if (System.currentTimeMillis() - stoppedAt < 3000) return false; // login is deleting the database
		// Reopens after closeDb. OPEN_READWRITE without CREATE_IF_NECESSARY makes a missing file
		// fail here instead of creating an empty database.
		if (db == null || !db.isOpen()) {
			try {
				db = SQLiteDatabase.openDatabase(getDatabasePath("passio.db").getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				Log.e(TAG, "sendService: database opening err " + e);
				db = null;
			}
		}
		return db != null && db.isOpen();
	}

	/**
	 * Always queued on the worker thread, so the database is never closed under a task that is
	 * still using it.
	 */
	void closeDb() {
		try {
			if (db != null) db.close();
		} catch (Exception e) {
			Log.e(TAG, "sendService: db close err " + e);
		}
		db = null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "sendService onDestroy");
		try {
			unregisterReceiver(brStop);
			unregisterReceiver(brFromAPC);
		} catch (Exception e) { }
		if (ws != null) ws.close();
		// Pending work is dropped, then closing the database and quitting the thread are queued,
		// so a task already running finishes first.
		worker.removeCallbacksAndMessages(null);
		worker.post(new Runnable() {
			public void run() {
				closeDb();
				thread.quit();
			}
		});
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound, so no binder is returned.
		return null;
	}
}
