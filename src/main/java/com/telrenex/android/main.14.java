package com.telrenex.android;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiCallback;
import com.brilabex.sdk.remoteapi.ApiMaps;
import com.brilabex.sdk.remoteapi.model.Position;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Main activity. db is static and shared, and handler messages 3, 16 and 17 drive the virtual run
 * and the hiding of speed-limit views.
 */
public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener,
        AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	public static SQLiteDatabase db = null;	
	SharedPreferences prefs, prefs_default;
	String TAG = "djd";

	boolean stopbystop = false;
	boolean cameraCalled = false;
	long lastSpeedLimitRequested = 0;

	int currStopid = -1;
	Location currentStopLocation = null;
	int paxLoad = 0;	
	boolean omitLog = false;

	Location mLastLocation = null;		
	ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
	int currentWayPointPosition = 0;	
	
	CustomGauge speedometer = null;
	BroadcastReceiver brChathead;	
	Api mApi = null;	
	ApiCallback mApiCallback = null;	
	
	/**
	 * Asks the server for the speed limit at from, optionally toward to. It shows the result, or
	 * hides stale signs when nothing usable comes back.
	 */
	void querySpeedLimits(Location from, Location to) {
		if(from == null) {
			Log.d(TAG, "querySpeedLimits err, from = " + from);
			return;
		}

		// Stamped when the request is sent, whatever its outcome.
		lastSpeedLimitRequested = System.currentTimeMillis();

		String url = Uri.parse(prefs.getString("server", "http://speedserver.example") + "/www/getSpeedLimit.php")
						.buildUpon()
						.appendQueryParameter("lat", "" + from.getLatitude())        
						.appendQueryParameter("lng", "" + from.getLongitude())
						.appendQueryParameter("lat1", "" + (to != null ? to.getLatitude() : 0) )        
						.appendQueryParameter("lng1", "" + (to != null ? to.getLongitude() : 0) )
						.build().toString();

		AsyncHttpGet post2 = new AsyncHttpGet(Uri.parse(url));
		post2.setTimeout(15000);      
		// Sent bytes count only the URL length. trafficN22 counts requests.
		prefs.edit().putLong("trafficTx22", prefs.getLong("trafficTx22", 0) + url.length()).commit();
		prefs.edit().putInt("trafficN22", prefs.getInt("trafficN22", 0) + 1).commit();
		AsyncHttpClient.getDefaultInstance().executeString( post2, new AsyncHttpClient.StringCallback() { 
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse arg1, String JSONAnswer) {
				// Received size adds the answer, exception text and response text lengths, with
				// each absent part counting 0.
				prefs.edit().putLong("trafficRx22", prefs.getLong("trafficRx22", 0) + (JSONAnswer != null ? JSONAnswer.length() : 0) + (e != null ? e.toString().length() : 0) + (arg1 != null ? arg1.toString().length() : 0) ).commit();

				boolean displayed = false;

				if(e != null) {
					Log.e(TAG, "querySpeedLimits error, e=" + e.toString());
				} else {
					try {
						JSONObject json_answer = new JSONObject(JSONAnswer);
						final int L = json_answer.getInt("L");
						final String speedLimit = json_answer.getString("N");

						// A blank N, or a missing key that throws below, leaves displayed false,
						// so the hide branch runs.
						if(!speedLimit.trim().equals("")) {
							displayed = true;
							Log.d(TAG, "--- (" + L + ") --- on " + speedLimit);

							// update UI
							runOnUiThread(new Runnable() {
								@Override
								public void run() { 
									((TextView)findViewById(R.id.speedLimitsTV)).setText(speedLimit); 

									AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
									fadein.setDuration(100);
									fadein.setFillAfter(true);

									// update the speedLimitTV
									if(findViewById(R.id.speedLimitsTV).getVisibility() != View.VISIBLE) {   
										findViewById(R.id.speedLimitsTV).setVisibility(View.VISIBLE);    
										findViewById(R.id.speedLimitsTV).startAnimation(fadein);
									}

									// update the speedLimitSign LL
									if(L > 0) {
										((TextView)findViewById(R.id.speedLimitsSignTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ( L < 100 ? 30 : 25 ) );
										((TextView)findViewById(R.id.speedLimitsSignTV)).setText("" + L);                                                                                         

										if(findViewById(R.id.speedLimitsSignLL).getVisibility() != View.VISIBLE) {   
											findViewById(R.id.speedLimitsSignLL).setVisibility(View.VISIBLE);    
											findViewById(R.id.speedLimitsSignLL).startAnimation(fadein);
										}

										// Removing first keeps a single pending 17, so each fresh
										// limit pushes it back to 10 s.
										mHandler.removeMessages(17);
										mHandler.sendMessageDelayed(Message.obtain(mHandler, 17, ""), 10000);


										if(speedometer != null) speedometer.setSpeedLimit(L);

									} else if(findViewById(R.id.speedLimitsSignLL).getVisibility() == View.VISIBLE) {
										mHandler.removeMessages(17);
										mHandler.sendMessageDelayed(Message.obtain(mHandler, 17, ""), 500);
									}
								}
							});

							// setup hide msg
							mHandler.removeMessages(16);
							mHandler.sendMessageDelayed(Message.obtain(mHandler, 16, ""), 10000);                     				
						}
					} catch (JSONException e1) {
						Log.e(TAG, "querySpeedLimits: json e1=" + e1.toString());
					}
				}

				if(!displayed) {
					if(speedometer != null) runOnUiThread(new Runnable() {
						@Override
						public void run() { speedometer.setSpeedLimit(0); }
					});
					if(findViewById(R.id.speedLimitsTV).getVisibility() == View.VISIBLE) {
						mHandler.removeMessages(16);
						mHandler.sendMessageDelayed(Message.obtain(mHandler, 16, ""), 500);
					}
					if(findViewById(R.id.speedLimitsSignLL).getVisibility() == View.VISIBLE) {
						mHandler.removeMessages(17);
						mHandler.sendMessageDelayed(Message.obtain(mHandler, 17, ""), 500);                    		
					}
				}                			
			}
		});		       

	}

	/**
	 * Dialog chain for a virtual run. 0 picks jumps or crawl, 10 picks the start source, and 1, 2
	 * and 3 start from the stop, the pointed spot or the path start.
	 */
	void virtualRunDialogs(int reason) {
		if(reason == 0) { // First dialog fired. Choose [stop jumps] or [path points]
			// With buttonMapVirtuale2 checked, both dialogs are skipped and the run starts at
			// reason 3 in path-point mode.
			if(((ToggleButton)findViewById(R.id.buttonMapVirtuale2)).isChecked() ) {
				stopbystop = false;
				virtualRunDialogs(3);
			} else {

				new AlertDialog.Builder(this).setTitle("Jump or crawl?").setMessage("Move from stop to stop roughly or run along the path slowly?")
						.setPositiveButton("Path points", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
								stopbystop = false;
								virtualRunDialogs(10);
							}
						}) 

						.setNeutralButton("Stop jumps", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
								stopbystop = true;
								virtualRunDialogs(10);
							}
						})
						.setCancelable(true).create().show();
			}

		} else if(reason == 10) { // [stop from list], [closest to pointed] or [1st path point]


			new AlertDialog.Builder(this).setTitle("From which point to run?")
								.setMessage("Use the stop from the list\nOr longclick to map and set point\nOr use server path start")
								.setPositiveButton("The Stop", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											virtualRunDialogs(1);
									}
								})

								.setNeutralButton("Closest to pointed", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											virtualRunDialogs(2);
									}
								})
								.setNegativeButton("1st path point", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										virtualRunDialogs(3);
									}
								})
								.setCancelable(true)
								.create().show();

		} else { // all the other reasons
			// run emulation from the x-th point
			currentWayPointPosition = 0;

			if(reason == 1) { // run from the stop
					// A null stop, or one at exactly 0,0, counts as unset.
					if(currentStopLocation == null || (currentStopLocation.getLatitude() == 0 && currentStopLocation.getLongitude() == 0))
						{ mytoast("Stop location is empty"); return; }

				mLastLocation = currentStopLocation;
				// Rewriting reason to 2 makes a stop start fall through to the closest-waypoint
				// search below, using the stop as the pointed location.
				reason = 2;
			}

			if(reason == 2) { // run from pointed location
				if(mLastLocation == null) { mytoast("Set the point by longclick"); return; }

				// search the closest point in waypoints[]
				int minidx = 0;
				// -1 means no distance yet. Strict < keeps the earliest waypoint on ties, and an
				// empty list leaves index 0.
				float mini = -1;
				for(int i=0; i<waypoints.size(); i++) {
					float[] results = new float[1];
					Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), results);
					if(mini == -1 || results[0] < mini) {
						mini = (int) results[0];
						minidx = i;					
					}					
				}

				currentWayPointPosition = minidx;
			}

			if(reason == 3) { // start from path start or the unit test location
				currentWayPointPosition = 0;

				mLastLocation = new Location("");
				if(((ToggleButton)findViewById(R.id.buttonMapVirtuale2)).isChecked()) {
					// With limit 1, moveToLast lands on the only row returned.
					Cursor c1 = db.rawQuery("select * from unitTestLocation limit 1", null);
					c1.moveToLast();
					mLastLocation.setLatitude(c1.getFloat(c1.getColumnIndex("latitude")));
					mLastLocation.setLongitude(c1.getFloat(c1.getColumnIndex("longitude")));
					c1.close();
				} else {
					// Assumes waypoints holds at least one point.
					mLastLocation.setLatitude(waypoints.get(0).getLatitude());
					mLastLocation.setLongitude(waypoints.get(0).getLongitude());
				}
			}


			// Message 3 is posted only after currentWayPointPosition and mLastLocation are set
			// above.
			mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 50);

		}

	}

	/**
	 * Starts the camera activity with the current stop, load and location, or broadcasts
	 * PassioCameraExit to close it.
	 */
	void callCamera(boolean start, boolean forResult) {
		Log.d(TAG, "callCamera(" + start + "), cameraCalled=" + cameraCalled);

		if(start) {
			Intent intentP = new Intent(getApplicationContext(), camera.class);
			intentP.putExtra("currStopid", currStopid);
			intentP.putExtra("paxLoad", paxLoad);
			intentP.putExtra("latitude", mLastLocation != null ? mLastLocation.getLatitude() : 0);
			intentP.putExtra("longitude", mLastLocation != null ? mLastLocation.getLongitude() : 0);
			intentP.putExtra("omitLog", omitLog);
			intentP.putExtra("forResult", forResult);
			cameraCalled = true;

			// forResult selects which request code the result comes back under.
			if(forResult) startActivityForResult(intentP, 322);
			else startActivityForResult(intentP, 999);

		} else {
			// Set on exit as well as start.
			cameraCalled = true;
			sendBroadcast(new Intent("PassioCameraExit"));
		}
	}
	
	void initBrilabexIfActivated() {	
		// Runs only once. After mApi and mApiCallback are set, later calls do nothing.
		if(prefs_default.getBoolean("showBrilabexMap", false) && mApi == null && mApiCallback == null) {
				
			mApiCallback = new ApiCallback() {
				@Override public void onServiceDisconnected() { Log.d(TAG, "brilabex ApiCallback onServiceDisconnected :("); }				
				@Override
				public void onServiceConnected() { 
					Log.d(TAG, "brilabex ApiCallback onServiceConnected");					
					try {
						// mApi is assigned at init before connect, so it is set by the time this
						// callback runs.
						mApi.registerCallback();
					} catch (RemoteException e) {
						Log.e(TAG, "brilabex 2 e=" + e.toString());
					}										
					try {
						boolean isRun = Api.isApplicationRunning(30000);
						if(isRun) Log.d(TAG, "brilabex isApplicationRunning!");
						else Log.d(TAG, "brilabex isApplication not Running :(");
					} catch (Exception e) {
						Log.e(TAG, "brilabex 4 e=" + e.toString());
					}				
				}

				@Override
				public void onEvent(int eventType, String data) {
					Log.d(TAG, "brilabex ApiCallback onEvent, data=" + data);
		
					if(eventType == 1010) Log.d(TAG, "brilabex EVENT_APP_STARTED");
					if(eventType == 1100) Log.d(TAG, "brilabex EVENT_APP_EXIT ");					
				}
			};
			
			mApi = Api.init(getApplicationContext(), "com.brilabex.fleet", "com.brilabex.fleet.BrilabexService", mApiCallback);
			mApi.connect();
			
		}		
	}

	void clickMapBrilabexToggleButton() {		
		boolean ok = false;		
		try { mApi.show(false); ok = true; } catch (Exception e) { mytoast("Brilabex map error"); e.printStackTrace();	}
		
		// The service and receiver are set up only after the map was shown.
		if(!ok) return;
		
		startService(new Intent(getApplicationContext(), headService.class));		
		
		brChathead = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "brChathead onReceive! "); 
				stopService(new Intent(getApplicationContext(), headService.class));
				// The receiver removes itself after its first broadcast, so each click registers a
				// new one.
				unregisterReceiver(brChathead);
				mApi.bringApplicationToBackground();				
			}
		};
		registerReceiver(brChathead, new IntentFilter("PassioReturnFromChathead"));
		
		try {
			locateMe();
			
			// Fallback used when no location is known, in the same longitude/latitude × 100000
			// integer form as below.
			Position pos = new Position(-8441949, 3374550);
			// Truncates toward zero. For example, latitude 45.123456 becomes 4512345.
			if(mLastLocation != null) pos.setPosition((int)(mLastLocation.getLongitude() * 100000), (int)(mLastLocation.getLatitude() * 100000));
			ApiMaps.showCoordinatesOnMap(pos, 1000, 0);
			
		} catch (Exception e) { e.printStackTrace(); }
	}

}
