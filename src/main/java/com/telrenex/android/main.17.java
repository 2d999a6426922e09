package com.telrenex.android;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class main extends Activity
		implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener,
		           AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		           CompoundButton.OnCheckedChangeListener {
	public static SQLiteDatabase db = null;

	String TAG = "djd";

	boolean OOS = false; //out of service

	long timeshift = 0;
	float drivingAngle = 0, drivingSpeed = 0;

	String lastPostLocationBus = "";
	int lastPostLocationBusId = 0, lastPostLocationStopId = 0, lastPostLocationDriverId = 0, lastPostLocationRouteBlockId = 0, lastPostLocationPaxload = -1, lastPostLocationProvider = -1;
	int lastPostLocationTripId = 0, lastPostLocationTimePointId = 0;
	boolean lastPostLocationOutOfService = false;

	private final SimpleDateFormat _sdfWatchUID        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeFull   = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	SharedPreferences prefs;
	SharedPreferences prefs_default;

	long lastGPSlogged = 0;
	int locationInterval = 20, minTravelDistance = 0, currStopid = -1, currRouteStopid = -1, currentRouteBlockId = -1, currentTrip = -1;
	ArrayList<Location> allStops = null;
	int totalCap = 1, paxLoad = 0;
	Date lastCurrentEtaTime = null;
	boolean wait4fisrtCount = true;
	boolean consolidating = false;
	boolean omitLog = false;
	boolean insideStopGeofence = false;
	RelativeLayout typeBigLayoutScroll;

	Boolean mileageReportSent = null; //null - no report, false - ready to send, true - sent already
	int doorTrigger = 0, doorState = 0;

	Location mLastLocation = null, lastPostloggedLocation = null;

	void postLocation(Location loc, int meters, boolean override, String sMore) {
		if (loc == null && mLastLocation == null)
			return;
		boolean overrided = false;
		if (loc != null)
			overrided = true;
		else
			loc = mLastLocation;
		// The throttle lets a post through on override, when the interval is off, on the first
		// post, or once locationInterval seconds have passed. For example, 20 means 20000 ms since
		// the last logged post.
		if (override || locationInterval <= 0 || lastGPSlogged <= 0 || System.currentTimeMillis() - lastGPSlogged >= locationInterval * 1000) {
			// A negative meters value means the distance is unknown, and it passes the distance
			// gate.
			if (override || minTravelDistance <= 0 || meters < 0 || meters >= minTravelDistance) {
				lastPostloggedLocation = loc;
				lastGPSlogged = System.currentTimeMillis();
				if (loc.getSpeed() == -0.999f) {
					overrided = true;
					// This gives a random speed from 0.0 to 7.0 in steps of 0.1.
					double sp = 0 + Math.round(Math.random() * 70) / 10.0;
					loc.setSpeed((float) (sp));
					checkDimSpeed(loc);
				}

				//doorClosed - add it if requested
				if (doorState == 1 && prefs_default.getBoolean("logDoorClosedGps", false)) {
					// sMore must be empty or a JSON object ending in "}". The "}" is cut off and
					// the field is appended; anything of 2 chars or fewer, such as "{}", is
					// replaced.
					if (sMore.equals("") || sMore.length() <= 2)
						sMore = "{\"doorClosed\":1}";
					else
						sMore = sMore.substring(0, sMore.length() - 1) + ", \"doorClosed\":1}";
				}

				//mileage report
				if (mileageReportSent != null && !mileageReportSent) {
					// The flag is set before the report is built, so the mileage is sent once. The
					// counter is reset with a synchronous commit.
					mileageReportSent = true;
					long mm = prefs.getLong("mileageReportMeters", 0);
					prefs.edit().putLong("mileageReportMeters", 0).commit();
					Log.d(TAG, "postLocation: will send mileageReport=" + mm);
					if (sMore.equals("") || sMore.length() <= 2)
						sMore = "{\"mileage\":" + mm + "}";
					else
						sMore = sMore.substring(0, sMore.length() - 1) + ", \"mileage\":" + mm + "}";
				}

				//low number of satellites in the fix
				if (loc.getExtras() != null) {
					int sat = loc.getExtras().getInt("satellites");
					// A missing key reads as 0, so only fixes reporting 1 to 3 satellites are
					// flagged.
					if (sat > 0 && sat < 4) {
						Log.d(TAG, "postLocation: will send sat=" + sat);
						if (sMore.equals("") || sMore.length() <= 2)
							sMore = "{\"eventCode\":103}";
						else
							sMore = sMore.substring(0, sMore.length() - 1) + ", \"eventCode\":103}";
					}
				}

				JSONObject json = new JSONObject();
				String uid = _sdfWatchUID.format(new Date());
				int[] tripIDs = getCurrentTripId();
				String bus = prefs.getString("currentVehicleName", "").replaceAll("\"", "").replaceAll("'", ""); //strip quotes from the bus name
				int busId = prefs.getInt("currentVehicleId", -1);
				int driverId = prefs.getInt("currentDriverId", -1);
				int provider = (overrided) ? 3 : getProvider(loc); //manual locations are reported as provider 3
				// The load is clamped to 0..totalCap; for example, 45 with a capacity of 40 is
				// sent as 40.
				int summ = paxLoad;
				if (summ < 0)
					summ = 0;
				else if (summ > totalCap)
					summ = totalCap;
				try {
					json.put("deviceId", prefs.getInt("deviceId", -1));
					if (lastPostLocationStopId != currStopid)
						json.put("stopId", currStopid);

					json.put("routeStopId", currRouteStopid);

					if (lastPostLocationBusId != busId)
						json.put("busId", busId);
					if (!lastPostLocationBus.equals(bus))
						json.put("bus", bus);
					if (lastPostLocationDriverId != driverId)
						json.put("driverId", driverId);

					if (currentRouteBlockId != lastPostLocationRouteBlockId)
						json.put("routeBlockId", currentRouteBlockId);
					if (overrided)
						json.put("manual", 1);
					if (lastPostLocationPaxload != summ)
						json.put("paxLoad", summ);

					//more
					if (!sMore.equals(""))
						json.put("more", sMore);

					// The speed is never sent as zero or negative.
					json.put("speed", loc.getSpeed() > 0 ? loc.getSpeed() : 0.000001f);
					json.put("course", drivingAngle);
					json.put("created", _sdfWatchTimeCreated.format(new Date(System.currentTimeMillis() + timeshift)));
					if (prefs_default.getBoolean("sendNmea", false))
						json.put("time", (loc.getTime() == 0) ? System.currentTimeMillis() : loc.getTime());
					json.put("latitude", loc.getLatitude());
					json.put("longitude", loc.getLongitude());
					json.put("accuracy", loc.getAccuracy());
					if (lastPostLocationProvider != provider)
						json.put("provider", provider);
					if (lastPostLocationOutOfService != OOS)
						json.put("outOfService", OOS ? 1 : 0);
					if (lastPostLocationTripId != tripIDs[0])
						json.put("tripId", tripIDs[0]);
					if (lastPostLocationTimePointId != tripIDs[1])
						json.put("timePointId", tripIDs[1]);
				} catch (Exception e) {
					Log.e(TAG, "postLocation " + e);
				}
				// These fields are the snapshot that later posts compare against, so unchanged
				// stopId, busId, bus, driverId, routeBlockId and paxLoad are left out of the json.
				// With omitLog set, the snapshot stays as it was.
				if (!omitLog) {
					lastPostLocationStopId = currStopid;
					lastPostLocationBusId = busId;
					lastPostLocationBus = bus;
					lastPostLocationDriverId = driverId;
					lastPostLocationRouteBlockId = currentRouteBlockId;
					lastPostLocationPaxload = summ;
					lastPostLocationOutOfService = OOS;
					String ss = "insert into logs (uid,type,json) values (?," + 2 + ",?);";
					try {
						// When the database is closed the row is dropped, but the send service is
						// still started.
						if (db != null && db.isOpen()) //skip saving to db if it is closed
							db.execSQL(ss, new Object[]{uid, json.toString().replaceAll("\"", "`")});
						getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	//get trip and time point ids of the current stop from allStops, -1 if not found
	int[] getCurrentTripId() {
		// Stops without matching trip and stop give {-1, -1}. The first match wins, and every stop
		// needs extras with these keys.
		int[] tripIds = {-1, -1};
		if (allStops == null)
			return tripIds;
		for (int i = 0; i < allStops.size(); i++) {
			if (allStops.get(i).getExtras().getInt("trip") == currentTrip && allStops.get(i).getExtras().getInt("stopId") == currStopid) {
				tripIds[0] = allStops.get(i).getExtras().getInt("tripId");
				tripIds[1] = allStops.get(i).getExtras().getInt("timePointId");
				return tripIds;
			}
		}
		return tripIds;
	}

	void postPassLog(int summOverrided) {
		postPassLog(currRouteStopid, currStopid, "1", 0, summOverrided, "", "", "", "", 0, 0, -1, "", "", "", "", false);
	}

	void postPassLog(int stopid, String ready, int count, int summOverrided, String etaOverrided, String oo, String what, String cardid) {
		postPassLog(currRouteStopid, stopid, ready, count, summOverrided, etaOverrided, "", "", "", 0, 0, -1, oo, what, cardid, "", false);
	}

	void postPassLog(int routestopid, int stopid, String ready, int count, int summOverrided, String etaOverrided, String oo, String what, String cardid) {
		postPassLog(routestopid, stopid, ready, count, summOverrided, etaOverrided, "", "", "", 0, 0, -1, oo, what, cardid, "", false);
	}

	void postPassLog(int routestopid, int stopid, String ready, int count, int summOverrided, String etaOverrided, String dateOverrided, String timeOverrided, String msOverrided, double latOverrided, double lonOverrided, float speedOverrided, String oo, String what, String cardid, String more, boolean logPlus) {
		final SimpleDateFormat _sdfWatchDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		final SimpleDateFormat _sdfWatchMS = new SimpleDateFormat("SSS", Locale.getDefault());
		final SimpleDateFormat _sdfWatchEta = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Only plain count rows are consolidated: the setting is 0, there is no card id, ready is
		// empty and the call is not logPlus. They are stored with ready=0 and wait for the timer.
		// All other rows are stored with ready=1 and sending starts at once.
		boolean consolidateItLog = prefs.getInt("consolidatedLog", 0) == 0 && cardid.equalsIgnoreCase("") && ready.equalsIgnoreCase("") && !logPlus;
		if (!logPlus) {
			// With doorTrigger 1 the closed-door addon is not added, and the doorState column is
			// written as 0.
			if (doorState == 1 && doorTrigger != 1) {
				String sAddon = "`doorClosed`:1";
				sAddon += ", `speedMph`:" + drivingSpeed + ", `onStop`:" + (insideStopGeofence ? 1 : 0) + "";
				if (more.equals("") || more.length() <= 2)
					more = "{" + sAddon + "}";
				else
					more = more.substring(0, more.length() - 1) + ", " + sAddon + "}";
				Log.d(TAG, "postPassLog: sAddon=" + sAddon);
			}
			if (OOS) {
				if (more.equals("") || more.length() <= 2)
					more = "{`OOS`:1}";
				else
					more = more.substring(0, more.length() - 1) + ", `OOS`:1}";
			}
		}
		if (more.length() > 0) {
			// The string is parsed and reserialized, so valid input is normalized and invalid
			// input becomes empty.
			try { //drop an invalid json string
				JSONObject json = new JSONObject(more.replaceAll("`", "\""));
				more = json.toString().replaceAll("\"", "`");
			} catch (Exception e) {
				Log.e(TAG, "postPassLog: " + e.toString());
				more = "";
			}
		}
		int summ = (summOverrided == -1) ? paxLoad : summOverrided;
		// With APC enabled the load is kept unclamped, so negative or over-capacity values are
		// stored as counted.
		if (summ < 0 && !(prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)))
			summ = 0;
		else if (summ > totalCap && !(prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)))
			summ = totalCap;
		String etta;
		if (etaOverrided.equals("")) {
			if (lastCurrentEtaTime != null)
				etta = _sdfWatchEta.format(lastCurrentEtaTime);
			else
				etta = "";
		} else
			etta = etaOverrided;
		int driverid = prefs.getInt("currentDriverId", -1);
		int[] tripIDs = getCurrentTripId();
		String passUid = _sdfWatchUID.format(new Date());
		String dateValue = dateOverrided.equals("") ? _sdfWatchDate.format(new Date(System.currentTimeMillis() + timeshift)) : dateOverrided;
		String timeValue = timeOverrided.equals("") ? _sdfWatchTimeFull.format(new Date(System.currentTimeMillis() + timeshift)) : timeOverrided;
		String msText = msOverrided.equals("") ? _sdfWatchMS.format(new Date(System.currentTimeMillis() + timeshift)) : msOverrided;
		Object msValue;
		try {
			// ms is stored as a number when it parses, otherwise as the text given.
			msValue = Long.valueOf(msText.trim());
		} catch (NumberFormatException e) {
			msValue = msText;
		}
		String deviceName = prefs.getString("deviceName", "unknown").replaceAll("\"", "").replaceAll("'", "");
		// A latitude or longitude of 0 and a negative speed mean "use the last fix". Without a
		// fix, -1 is stored.
		String s = "insert into passlog (uid,ready,busId,driverId,stopId,routeStopId,routeBlockId,eta,date,time,ms,device,paxLoad,count,latitude,longitude,speed,onOff,passengerType,cardId,more,doorState,OOS,tripId,timePointId) values (?," + (consolidateItLog ? 0 : 1) + "," + prefs.getInt("currentVehicleId", -1) + "," + driverid + "," + stopid + "," + routestopid + "," + currentRouteBlockId + ",?,?,?,?,?," + summ + "," + count + "," + ((latOverrided == 0) ? (mLastLocation != null ? mLastLocation.getLatitude() : -1) : latOverrided) + "," + ((lonOverrided == 0) ? (mLastLocation != null ? mLastLocation.getLongitude() : -1) : lonOverrided) + "," + ((speedOverrided < 0) ? (mLastLocation != null ? mLastLocation.getSpeed() : -1) : speedOverrided) + ",?,?,?,?," + (doorTrigger == 1 ? 0 : doorState) + "," + (OOS ? 1 : 0) + "," + tripIDs[0] + "," + tripIDs[1] + ");";
		// Only a log line. The row is still written.
		if ((stopid < 0 || driverid < 0) && !OOS)
			Log.e(TAG, "main: postPassLog: attention, bad stop (" + stopid + ") or driver (" + driverid + ")!");
		if (!omitLog) {
			try {
				// Unlike postLocation, this reopens the database before inserting.
				if (db == null || !db.isOpen())
					connect2db();
				db.execSQL(s, new Object[]{passUid, etta, dateValue, timeValue, msValue, deviceName, oo, String.valueOf(what), cardid, more});
			} catch (Exception e) {
				Log.e(TAG, "sql passlog err " + e.toString());
				e.printStackTrace();
			}
		}
		// Any entry other than "out", "in" or "ign…" ends the wait for the first count.
		if (wait4fisrtCount && !oo.equals("out") && !oo.equals("in") && !oo.startsWith("ign"))
			wait4fisrtCount = false;
		if (!consolidateItLog)
			getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
		else {
			if (ready.equalsIgnoreCase("")) { //set timer to consolidate logs
				// Removing the pending message restarts the 60 s timer on every such entry, so
				// consolidation runs 60 s after the last one.
				mHandler.removeMessages(123);
				Message msg = Message.obtain(mHandler, 123, "");
				mHandler.sendMessageDelayed(msg, 60000);
			}
		}
	}

	void consolidatePassLog() { //consolidate rows - one row per route stop, passenger type and onOff with summed counts
		// The consolidating flag stops a nested run while the loops are posting rows.
		if (db == null || !db.isOpen() || consolidating || prefs.getInt("consolidatedLog", 0) != 0)
			return;
		consolidating = true;
		mHandler.removeMessages(123);
		// Groups are kept apart by OOS and doorState, so each merged row keeps a single value of
		// each.
		for (int _OOS = 0; _OOS <= 1; _OOS++)
			for (int _doorState = 0; _doorState <= 1; _doorState++) {
				//stops enumerate
				String s0 = "select distinct routeStopId from passlog where ready=0 and cardId=\"\" and busId=" + prefs.getInt("currentVehicleId", -1) + " and driverId=" + prefs.getInt("currentDriverId", -1) + " and routeBlockId=" + currentRouteBlockId + " and doorState=" + _doorState + " and OOS=" + _OOS;
				Cursor c0 = db.rawQuery(s0, null);
				if (c0.getCount() != 0) {
					c0.moveToFirst();
					do {
						final int myRouteStopId = c0.getInt(c0.getColumnIndex("routeStopId"));
						final String s = "from passlog where ready=0 and cardId=\"\" and busId=" + prefs.getInt("currentVehicleId", -1) + " and driverId=" + prefs.getInt("currentDriverId", -1) + " and routeStopId=" + myRouteStopId + " and routeBlockId=" + currentRouteBlockId + " and doorState=" + _doorState + " and OOS=" + _OOS;

						Cursor c1 = db.rawQuery("select distinct passengerType " + s + " order by uid", null);
						// `c`:1 marks a consolidated row, plus the door and OOS flags of its
						// group.
						String more = "{`c`:1";
						if (_doorState == 1)
							more += ",`doorClosed`:1";
						if (_OOS == 1)
							more += ",`OOS`:1";
						more += "}";
						if (c1.getCount() != 0) {
							c1.moveToFirst();
							do {
								//passenger types enumerate
								final String passengerType = c1.getString(c1.getColumnIndex("passengerType"));

								// With SUM and no GROUP BY, SQLite returns exactly one row; the
								// other columns come from one of the summed rows. If nothing
								// matches, SUM is NULL, getInt gives 0 and the row is skipped.
								String s2 = "select SUM(count) as c,* " + s + " and passengerType=? and onOff=1";
								Cursor c2 = db.rawQuery(s2, new String[]{String.valueOf(passengerType)});
								if (c2.getCount() > 0) {
									c2.moveToFirst();
									int cc0 = c2.getInt(c2.getColumnIndex("c"));
									// These re-posts pass ready "1" and logPlus true, so they are
									// inserted with ready=1, skip the door and OOS additions, and
									// are never consolidated again.
									if (cc0 != 0)
										postPassLog(myRouteStopId, c2.getInt(c2.getColumnIndex("stopId")), "1", cc0, c2.getInt(c2.getColumnIndex("paxLoad")), c2.getString(c2.getColumnIndex("eta")), c2.getString(c2.getColumnIndex("date")), c2.getString(c2.getColumnIndex("time")), c2.getString(c2.getColumnIndex("ms")), c2.getDouble(c2.getColumnIndex("latitude")), c2.getDouble(c2.getColumnIndex("longitude")), c2.getFloat(c2.getColumnIndex("speed")), "1", passengerType, "", more, true);
								}
								c2.close();

								s2 = "select SUM(count) as c,* " + s + " and passengerType=? and onOff=0";
								c2 = db.rawQuery(s2, new String[]{String.valueOf(passengerType)});
								if (c2.getCount() > 0) {
									c2.moveToFirst();
									int cc0 = c2.getInt(c2.getColumnIndex("c"));
									if (cc0 != 0)
										postPassLog(myRouteStopId, c2.getInt(c2.getColumnIndex("stopId")), "1", cc0, c2.getInt(c2.getColumnIndex("paxLoad")), c2.getString(c2.getColumnIndex("eta")), c2.getString(c2.getColumnIndex("date")), c2.getString(c2.getColumnIndex("time")), c2.getString(c2.getColumnIndex("ms")), c2.getDouble(c2.getColumnIndex("latitude")), c2.getDouble(c2.getColumnIndex("longitude")), c2.getFloat(c2.getColumnIndex("speed")), "0", passengerType, "", more, true);
								}
								c2.close();
							} while (c1.moveToNext());
							try { //delete the rows that were consolidated
								// s still carries ready=0, so this deletes only the source rows;
								// the merged rows just written by postPassLog have ready=1 and
								// survive.
								db.execSQL("delete " + s);
							} catch (SQLException e1) {
								e1.printStackTrace();
							}
							getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
						}
						c1.close();
					} while (c0.moveToNext());
				}
				c0.close();
			}
		//mark the remaining rows as ready
		try {
			// Rows the loops did not match are released here: card rows and rows for another bus,
			// driver or route block.
			db.execSQL("update passlog set ready=1 where ready=0");
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		consolidating = false;
	}

	//add k to the counter of type i and redraw it
	void incTypeCount(int i, int k, boolean scroll2type) {
		for (int j = 0; j < typeBigLayoutScroll.getChildCount(); j++) {
			View v = typeBigLayoutScroll.getChildAt(j);
			// Counter views are tagged i + 3000; for example, type 2 uses tag 3002. Their text
			// must be an integer.
			if (v.getClass().getSimpleName().equalsIgnoreCase("TextView") && v.getTag() != null && (Integer) v.getTag() == i + 3000) {
				int c = Integer.parseInt(((TextView) v).getText().toString()) + k;
				// The counter never goes below zero.
				if (c < 0) c = 0;
				((TextView) v).setText("" + c);
			} else if (scroll2type && v.getClass().getSimpleName().equalsIgnoreCase("LinearLayout") && v.getTag() != null && (Integer) v.getTag() == i + 3000) {
				animateMeBaloon(v);
			}
		}
	}
}
