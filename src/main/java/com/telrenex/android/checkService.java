package com.telrenex.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Background helper of the app:
 * - "postlog": a crash trace from an uncaught-exception handler (the caller exits at once) is
 *   stored through postlog and sendService is started to upload it;
 * - watchdog: brings the app back (main, or login when there is no token) when none of its
 *   screens is running; started by login (watchdog setting), home (fromUrgentRestart) and the
 *   30-minute alarm (fromAlarm, one check);
 * - "on"=1, Track Me: closes the screens and sends GPS in the background as type-2 logs rows;
 * - "autoReturnToCount" / "mileageReport" (1 on, -1 off): PassioServiceDone autoReturnToCount
 *   when the vehicle moves, and metres added to prefs mileageReportMeters;
 * - "mockLocation": a location from main's virtual run, used instead of GPS.
 * While it runs, the system's BATTERY_CHANGED is passed on as BATTERY_CHANGEDpassio.
 * Stopped by PassioCheckServiceFinish.
 */
public class checkService extends Service {

	String TAG = "djd";
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	Handler mHandler;
	BroadcastReceiver brFinish, brInteraction, brBattery;
	LocationManager locationManager;
	boolean locating = false;

	boolean watchdog = false;
	boolean trackMe = false;
	boolean autoReturnToCount = false;
	boolean mileageReport = false;

	static final long WATCHDOG_PERIOD = 60000;
	// real fixes are ignored this long after a location from main's virtual run
	static final long MOCK_HOLD = 120000;
	// speed (m/s) from which the vehicle counts as moving for autoReturnToCount
	static final float MOVING_SPEED = 3f;

	long lastInteraction = 0, lastMock = 0, lastAutoReturn = 0, lastGPSlogged = 0;
	Location lastLocation = null, lastMileageLocation = null, lastPostedLocation = null;

	// what the last type-2 row carried; unchanged fields are left out, as main.postLocation does
	int lastPostStopId = Integer.MIN_VALUE, lastPostBusId = Integer.MIN_VALUE, lastPostDriverId = Integer.MIN_VALUE,
			lastPostRouteBlockId = Integer.MIN_VALUE, lastPostPaxload = Integer.MIN_VALUE, lastPostProvider = Integer.MIN_VALUE,
			lastPostTripId = Integer.MIN_VALUE, lastPostTimePointId = Integer.MIN_VALUE, lastPostOOS = Integer.MIN_VALUE;
	String lastPostBus = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
		prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mHandler = new Handler();
		brFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "checkService: PassioCheckServiceFinish");
				stopSelf();
			}
		};
		registerReceiver(brFinish, new IntentFilter("PassioCheckServiceFinish"));
		brInteraction = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lastInteraction = System.currentTimeMillis();
			}
		};
		registerReceiver(brInteraction, new IntentFilter("PassioServiceInteraction"));
		// the screens that show the battery state listen for it as BATTERY_CHANGEDpassio
		brBattery = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sendBroadcast(new Intent("android.intent.action.BATTERY_CHANGEDpassio").putExtras(intent));
			}
		};
		registerReceiver(brBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// a restart after the process was killed
		if (intent == null) {
			if (prefs_default.getBoolean("watchdog", false))
				startWatchdog();
			stopIfIdle(startId);
			return START_STICKY;
		}
		Log.d(TAG, "checkService onStartCommand " + intent.getExtras());

		if (intent.getStringExtra("postlog") != null) {
			final String trace = intent.getStringExtra("postlog");
			// after a crash of login itself no screen is brought back, so a failing login is not
			// restarted in a loop
			if (!intent.getBooleanExtra("fromlogin", false) && prefs_default.getBoolean("watchdog", false))
				startWatchdog();
			new Thread(new Runnable() {
				public void run() {
					new postlog(checkService.this).insert(trace);
					startService(new Intent(getApplicationContext(), sendService.class));
					mHandler.post(new Runnable() {
						public void run() {
							stopIfIdle(startId);
						}
					});
				}
			}).start();
			return START_STICKY;
		}

		if (intent.getIntExtra("on", 0) == 1)
			startTrackMe();

		if (intent.hasExtra("autoReturnToCount"))
			autoReturnToCount = intent.getIntExtra("autoReturnToCount", -1) == 1;
		if (intent.hasExtra("mileageReport"))
			mileageReport = intent.getIntExtra("mileageReport", -1) == 1;
		updateLocating();

		Location mock = intent.getParcelableExtra("mockLocation");
		if (mock != null) {
			lastMock = System.currentTimeMillis();
			onLocation(mock, true);
		}

		if (intent.getExtras() == null || intent.getExtras().isEmpty()
				|| (intent.getBooleanExtra("fromUrgentRestart", false) && prefs_default.getBoolean("watchdog", false)))
			startWatchdog();
		if (intent.getBooleanExtra("fromAlarm", false))
			checkApp();

		stopIfIdle(startId);
		return START_STICKY;
	}

	void stopIfIdle(int startId) {
		if (!watchdog && !trackMe && !autoReturnToCount && !mileageReport)
			stopSelf(startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "checkService onDestroy");
		watchdog = false;
		trackMe = false;
		autoReturnToCount = false;
		mileageReport = false;
		mHandler.removeCallbacksAndMessages(null);
		updateLocating();
		try {
			unregisterReceiver(brFinish);
			unregisterReceiver(brInteraction);
			unregisterReceiver(brBattery);
		} catch (Exception e) {
			Log.e(TAG, "checkService onDestroy " + e);
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------- watchdog

	Runnable watchdogRunnable = new Runnable() {
		public void run() {
			if (!watchdog)
				return;
			checkApp();
			mHandler.postDelayed(this, WATCHDOG_PERIOD);
		}
	};

	void startWatchdog() {
		if (watchdog)
			return;
		watchdog = true;
		Log.d(TAG, "checkService: watchdog on");
		mHandler.postDelayed(watchdogRunnable, WATCHDOG_PERIOD);
	}

	/**
	 * Brings the app back when none of its screens runs. In Track Me the windows stay hidden.
	 */
	void checkApp() {
		if (trackMe || isAppRunning())
			return;
		boolean noToken = prefs.getString("token", "").equals("");
		Log.d(TAG, "checkService: app not running, starting " + (noToken ? "login" : "main"));
		Intent i = new Intent(getApplicationContext(), noToken ? login.class : main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(i);
		} catch (Exception e) {
			Log.e(TAG, "checkService: can not start " + e);
		}
	}

	boolean isAppRunning() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		try {
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
			for (int i = 0; i < taskInfo.size(); i++) {
				ComponentName cn = taskInfo.get(i).topActivity;
				if (cn != null && cn.getClassName().startsWith("com.telrenex.android")
						&& !cn.getClassName().startsWith("com.telrenex.android.home"))
					return true;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "checkService SecurityException " + e);
		}
		return false;
	}

	// ---------------------------------------------------------------- locations

	void startTrackMe() {
		if (!trackMe) {
			Log.d(TAG, "checkService: Track Me on");
			// hide all windows: main, drivers, routes and vehicles finish on this
			sendBroadcast(new Intent("PassioUrgentStop"));
		}
		trackMe = true;
		updateLocating();
	}

	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onLocation(location, false);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Listens to GPS (or to the network provider when GPS is off) while Track Me, autoReturnToCount
	 * or mileageReport needs locations, and stops listening otherwise.
	 */
	void updateLocating() {
		boolean need = trackMe || autoReturnToCount || mileageReport;
		try {
			if (need && !locating) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
				else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
				else {
					Log.d(TAG, "checkService: no location provider enabled");
					// stay registered so fixes arrive once a provider is switched on
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
				}
				locating = true;
			} else if (!need && locating) {
				locationManager.removeUpdates(locationListener);
				locating = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "checkService locating err " + e);
		}
	}

	void onLocation(Location loc, boolean mock) {
		long now = System.currentTimeMillis();
		if (!mock && now - lastMock < MOCK_HOLD)
			return;
		int minLocationAccuracy = prefs.getInt("minLocationAccuracy", 0);
		if (!mock && minLocationAccuracy > 0 && loc.getAccuracy() > minLocationAccuracy)
			return;

		if (mileageReport) {
			if (lastMileageLocation == null) {
				lastMileageLocation = loc;
			} else {
				float d = lastMileageLocation.distanceTo(loc);
				// small steps are kept until they add up, so standing still adds no GPS noise
				if (d >= 10) {
					prefs.edit().putLong("mileageReportMeters", prefs.getLong("mileageReportMeters", 0) + Math.round(d)).apply();
					lastMileageLocation = loc;
				}
			}
		}

		if (autoReturnToCount) {
			float speed = loc.getSpeed();
			if (speed <= 0 && lastLocation != null) {
				long dt = loc.getTime() - lastLocation.getTime();
				if (dt > 0)
					speed = lastLocation.distanceTo(loc) * 1000f / dt;
			}
			if (speed >= MOVING_SPEED && now - lastInteraction > 20000 && now - lastAutoReturn > 10000) {
				lastAutoReturn = now;
				Log.d(TAG, "checkService: moving at " + speed + " m/s, autoReturnToCount");
				sendBroadcast(new Intent("PassioServiceDone").putExtra("autoReturnToCount", true));
			}
		}
		lastLocation = loc;

		if (trackMe)
			postLocation(loc, mock);
	}

	/**
	 * A type-2 logs row shaped as main.postLocation writes it, throttled by the locationInterval
	 * setting and the minTravelDistance pref; then sendService is started.
	 */
	void postLocation(Location loc, boolean manual) {
		if (prefs_default.getBoolean("omitLog", false))
			return;
		int locationInterval = 20;
		try {
			locationInterval = Integer.parseInt(prefs_default.getString("locationInterval", "20"));
		} catch (Exception e) {
		}
		long now = System.currentTimeMillis();
		if (locationInterval > 0 && lastGPSlogged > 0 && now - lastGPSlogged < locationInterval * 1000L)
			return;
		int minTravelDistance = prefs.getInt("minTravelDistance", 0);
		if (minTravelDistance > 0 && lastPostedLocation != null && lastPostedLocation.distanceTo(loc) < minTravelDistance)
			return;

		long timeshift = prefs_default.getBoolean("currentTimeAlert", true) ? prefs.getLong("timeshift", 0) : 0;
		String uid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
		int stopId = prefs.getInt("currStopid", -1);
		int busId = prefs.getInt("currentVehicleId", -1);
		String bus = prefs.getString("currentVehicleName", "").replaceAll("\"", "").replaceAll("'", "");
		int driverId = prefs.getInt("currentDriverId", -1);
		int routeBlockId = prefs.getInt("currentRouteBlockId", -1);
		int paxLoad = Math.max(0, prefs.getInt("paxLoad", 0));
		int provider = manual ? 3 : LocationManager.GPS_PROVIDER.equals(loc.getProvider()) ? 1 : 2;
		int oos = prefs.getBoolean("outOfService", false) ? 1 : 0;
		int tripId = prefs.getInt("currTripId", -1);
		int timePointId = prefs.getInt("currTimePointId", -1);
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", prefs.getInt("deviceId", -1));
			if (stopId != lastPostStopId)
				json.put("stopId", stopId);
			json.put("routeStopId", prefs.getInt("currRouteStopid", -1));
			if (busId != lastPostBusId)
				json.put("busId", busId);
			if (!bus.equals(lastPostBus))
				json.put("bus", bus);
			if (driverId != lastPostDriverId)
				json.put("driverId", driverId);
			if (routeBlockId != lastPostRouteBlockId)
				json.put("routeBlockId", routeBlockId);
			if (manual)
				json.put("manual", 1);
			if (paxLoad != lastPostPaxload)
				json.put("paxLoad", paxLoad);
			json.put("speed", loc.getSpeed() > 0 ? loc.getSpeed() : 0.000001f);
			json.put("course", loc.getBearing());
			json.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(now + timeshift)));
			if (prefs_default.getBoolean("sendNmea", false))
				json.put("time", (loc.getTime() == 0) ? now : loc.getTime());
			json.put("latitude", loc.getLatitude());
			json.put("longitude", loc.getLongitude());
			json.put("accuracy", loc.getAccuracy());
			if (provider != lastPostProvider)
				json.put("provider", provider);
			if (oos != lastPostOOS)
				json.put("outOfService", oos);
			if (tripId != lastPostTripId)
				json.put("tripId", tripId);
			if (timePointId != lastPostTimePointId)
				json.put("timePointId", timePointId);
		} catch (Exception e) {
			Log.e(TAG, "checkService postLocation " + e);
		}
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(getDatabasePath("passio.db").getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
			db.execSQL("insert into logs (uid,type,json) values (?,2,?);", new Object[] { uid, json.toString().replaceAll("\"", "`") });
		} catch (Exception e) {
			Log.e(TAG, "checkService postLocation db err " + e);
			return;
		} finally {
			if (db != null)
				db.close();
		}
		lastGPSlogged = now;
		lastPostedLocation = loc;
		lastPostStopId = stopId;
		lastPostBusId = busId;
		lastPostBus = bus;
		lastPostDriverId = driverId;
		lastPostRouteBlockId = routeBlockId;
		lastPostPaxload = paxLoad;
		lastPostProvider = provider;
		lastPostOOS = oos;
		lastPostTripId = tripId;
		lastPostTimePointId = timePointId;
		startService(new Intent(getApplicationContext(), sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
	}
}
