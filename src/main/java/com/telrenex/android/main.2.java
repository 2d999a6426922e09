package com.telrenex.android;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.util.GeoPoint;

/**
 * Main activity. Its Handler runs as a message loop whose codes drive the virtual route, the
 * recorder countdown, the GPS watchdog, the shutdown countdown and the speed-limit fades. Several
 * codes reschedule themselves, so removing a sendMessageDelayed call stops that cycle.
 */
public class main extends Activity implements View.OnLongClickListener,
		View.OnClickListener, OnLocationDetectectionListener,
		AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	String TAG = "djd";
	long mediaRecorderStartTime = 0;
	Camera mCamera = null;
	int GPSresets = 0;

	public static SQLiteDatabase db;
	boolean virtualRouteDoPause = false;

	int dispWidth, dispHeight;
	AlertDialog DCpowerAlertDialog = null;

	SharedPreferences prefs, prefs_default;
	TextView clockLablel;
	airplane airplane;
	ToggleButton buttonMapVirtual;
	private Handler windowCloseHandler1 = new Handler();
	boolean isPaused = true;
	boolean powerPressed = false;
	int currentFocus1 = 0;
	String lastBatteryState = "";
	int waiting4responceGPSCount = 0;
	int waiting4goodGPSCount = 0;
	int locationInterval = 20;
	Location currentStopLocation = null;
	Location nextStopLocation = null;
	Button alertButtonCase1;

	MediaRecorder mediaRecorder = null;
	boolean nonInteractiveMode = false;
	boolean stopbystop = false;


	int SDK;
	Location mLastLocation = null;
	Location IncidentLocation = null;

	private MyLocationManager mLocationManager = null;

	ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
	int currentWayPointPosition = 0;


	CustomGauge speedometer = null;

private Handler mHandler = new Handler(){

@Override
public void handleMessage(Message msg) {
	if (msg.what == 123) {
		consolidatePassLog();
	} else
		if(msg.what == 1){
		if(!prefs.getBoolean("showCaseState", false)){
			dimForce();
		}
	} else

		if(msg.what == 2){
			// Drops any other queued code 2 so that a burst of requests ends in a single APCreset.
			mHandler.removeMessages(2);
			APCreset(true);
		} else


	if(msg.what == 3 ){

					// The virtual route moves away from the last fix, so without one there is
					// nothing to start from and the toggle is turned back off.
					if(mLastLocation == null){

						buttonMapVirtual.setChecked(false);

						mytoast("Unknown current GPS\nTo set - longclick on map");
					} else {
						if(buttonMapVirtual.isChecked()) {
							if (!stopbystop && (waypoints == null || waypoints.size() == 0)) {
								buttonMapVirtual.setChecked(false);
								mytoast("No waypoints drawn");
							} else {
								// A pause request costs one tick: it is cleared and the next step
								// is pushed 2 s later.
								if (virtualRouteDoPause) {
									virtualRouteDoPause = false;
									mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 2000);
								} else {
									if (((ToggleButton) findViewById(R.id.buttonMapVirtuale2)).isChecked()) {
										// The tag on buttonMapVirtuale2 holds the row count of the
										// preloaded route, and the route ends once the position
										// reaches it.
										if( currentWayPointPosition >= (int) ((ToggleButton) findViewById(R.id.buttonMapVirtuale2)).getTag()){
											clockLablel.setText("end virtual" );
											buttonMapVirtual.setChecked(false);
											mytoast("Virtual route ended");
											Log.d(TAG, "Virtual preloaded route ended.");
										} else {

											// Integer percentage of the preloaded route done, e.g.
											// position 25 of 200 gives 12%.
											clockLablel.setText((100 * currentWayPointPosition / (int) ((ToggleButton) findViewById(R.id.buttonMapVirtuale2)).getTag()) + "%");

											// Row n is reached by limiting the result to n+1 rows
											// and moving to the last one.
											Cursor c1 = db.rawQuery("select * from unitTestLocation limit " + (currentWayPointPosition+1), null);
											c1.moveToLast();
											IncidentLocation = new Location("");
											IncidentLocation.setLatitude( c1.getFloat(c1.getColumnIndex("latitude")));
											IncidentLocation.setLongitude( c1.getFloat(c1.getColumnIndex("longitude")));
											c1.close();

											Log.d(TAG, "Virtual preloaded route step " + currentWayPointPosition + ": " +IncidentLocation.getLatitude() + "," + IncidentLocation.getLongitude());

											currentWayPointPosition++;
											setLocationMarkerOnMap();
											// Preloaded steps replay one row every 3 s.
											mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 3000);

										}

									} else {

										// Wraps the index back to 0 before it is used, so a
										// shrunken waypoint list cannot be indexed past its end.
										if (currentWayPointPosition > waypoints.size() - 1) {
											currentWayPointPosition = 0;
										}
										IncidentLocation = new Location("");
										if (stopbystop && nextStopLocation != null) {
											// Each tick covers 3.5% of the remaining distance, so
											// the point closes in without landing exactly: 100 m
											// away moves 3.5 m, then about 3.4 m. That is why the
											// end and advance tests below use small distance
											// thresholds.
											IncidentLocation.setLatitude(mLastLocation.getLatitude() + (nextStopLocation.getLatitude() - mLastLocation.getLatitude()) * 0.035);
											IncidentLocation.setLongitude(mLastLocation.getLongitude() + (nextStopLocation.getLongitude() - mLastLocation.getLongitude()) * 0.035);
										} else {
											if (waypoints != null && waypoints.size() > 0) {
												IncidentLocation.setLatitude(mLastLocation.getLatitude() + (waypoints.get(currentWayPointPosition).getLatitude() - mLastLocation.getLatitude()) * 0.035);
												IncidentLocation.setLongitude(mLastLocation.getLongitude() + (waypoints.get(currentWayPointPosition).getLongitude() - mLastLocation.getLongitude()) * 0.035);
											} else {
												Log.d(TAG, "Virtual route: shuffle on a spot ");
												// With no target, the point jitters by at most about
												// ±0.000015 degrees around the last fix.
												IncidentLocation.setLatitude(mLastLocation.getLatitude() + (0.5 - Math.random()) * 0.00003);
												IncidentLocation.setLongitude(mLastLocation.getLongitude() + (0.5 - Math.random()) * 0.00003);
											}
										}
										float[] results = new float[1];
										Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), IncidentLocation.getLatitude(), IncidentLocation.getLongitude(), results);
										float r = results[0];
										// Ends at 0.1 m from the next stop in stop-by-stop mode,
										// or at 0.3 m when the last waypoint is the target.
										if( (r<0.1 && stopbystop) || (!stopbystop && r < 0.3 && currentWayPointPosition >= waypoints.size() - 1)) {
											clockLablel.setText("end virtual r=" + r);
											buttonMapVirtual.setChecked(false);
											mytoast("Virtual route ended");
											Log.d(TAG, "Virtual route ended, r=" + r + ", currentWayPointPosition=" + currentWayPointPosition + ", waypoints.size=" + waypoints.size());
										} else {

											// Within 0.5 m the next waypoint becomes the target;
											// ticks repeat every 50 ms.
											if (r < 0.5) {
												currentWayPointPosition++;
											}
											setLocationMarkerOnMap();
											mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 50);
										}
									}
								}
							}
						}
					}

	} else

if(msg.what == 4){

	if( mediaRecorder != null && mediaRecorderStartTime > 0) {
		// Remaining seconds of a 180 s recording, e.g. 30 s after start shows "-150".
		alertButtonCase1.setText( "-"+ ((180*1000- (System.currentTimeMillis()- mediaRecorderStartTime))/1000));
		int x = mediaRecorder.getMaxAmplitude();
		if (x > 0) {
			// This local db hides the static database field inside the block. Amplitude 1000 gives
			// 20·log10(10000) − 50 = 30 on the bar.
			double db = 20 * Math.log10(x / 0.1) - 50;
			((ProgressBar) findViewById(R.id.progressBar4)).setProgress((int) db);
		}
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 4, ""), 50);
	}

} else

if(msg.what == 5){
	if(locationInterval > 0 && mLocationManager != null){
		// The watchdog reschedules first, every locationInterval seconds, and stops when the
		// interval is 0 or there is no location manager.
		mHandler .sendMessageDelayed(Message.obtain(mHandler, 5, ""), locationInterval*1000);
			// Counting only runs once something sets the counter above 0.
			if(waiting4responceGPSCount>0) { //start counting 4 GPS
				waiting4responceGPSCount++;
				if (waiting4responceGPSCount > 60) {
					// Halving 61 to 30 means the next GPS restart comes about 31 ticks later
					// instead of 61.
					waiting4responceGPSCount=waiting4responceGPSCount/2;
					GPSresets++;
					// Only resets 1, 11, 21 and so on are logged, which limits gpsReset incidents
					// to one in ten.
					if(GPSresets%10==1) {
						if(prefs_default.getBoolean("logAsIncidentGps",false)) {
							postIncidentLogProc(-1, "gpsReset", "", "", "");
						}
					}
					startGPS();
				}
			}
	}
} else

if(msg.what == 15){ //check GPS status OK to return from GPS lockdown
	if(findViewById(R.id.lockOutRL).getVisibility() != View.GONE) {
		if (mLocationManager != null) {
			if (waiting4goodGPSCount > 0) {
				waiting4goodGPSCount++;
				// Lockout ends after the counter passes 5, about 10 s of 2 s checks; it stops
				// checking when the lockout view is gone.
				if (waiting4goodGPSCount > 5) {
					waiting4goodGPSCount = 0;
					lockOut(false);
				} else {
					mHandler.sendMessageDelayed(Message.obtain(mHandler, 15, ""), 2000);
				}
			}
		}
	}
} else
if(msg.what == 6) {
	Log.d(TAG, "forceLocation onTimer: postLocation!");
	// Falls back to the current stop location when there is no fix yet.
	postLocation(mLastLocation == null ? currentStopLocation : mLastLocation, 0, true);
	if (prefs_default.getBoolean("forceLocationInterval1", false))
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 6, ""), locationInterval * 1000);

}  else
if(msg.what == 7) {
	// message 7 is ignored
}  else

if(msg.what == 8) {

		// The power-off is queued before the dialog check, so it runs in 30 s even in
		// non-interactive mode. Only Cancel removes it.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 9, ""),  30000);
	if( !nonInteractiveMode )
		if (DCpowerAlertDialog == null || !DCpowerAlertDialog.isShowing()) {
		DCpowerAlertDialog = new AlertDialog.Builder(main.this)
					.setTitle("Shutdown in process")
					.setMessage("Device will power off in 30 seconds")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				mHandler.removeMessages(9);
                prepareToDCshutdown();
            }
        }).create();
		DCpowerAlertDialog.show();




			Log.d(TAG, "main: will ask to fastUpdateDeviceStatus");
					if(prefs.getInt("publishConfOOSid", 0) > 0 )
					getApplicationContext().startService(new Intent(main.this,
							sendService.class).putExtra("fastUpdateDeviceStatus", true).putExtra("doUpdateConfFlag", 2));

					if (prefs.getInt("updateFirmwareOutOfServiceID", 0) > 0)
						getApplicationContext().startService(new Intent(main.this, sendService.class)
							.putExtra("fastUpdateDeviceStatus", true).putExtra("doDlFirmwareFlag", 2));
		}


}  else

if(msg.what == 9) {
	airplane.shutDown();
}  else

if(msg.what == 11) {
	doNixplay();
}
	else
if(msg.what == 16){
		// Fades the label over 1 s. Fill-after keeps it transparent until the end callback hides
		// it.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.speedLimitsTV).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		findViewById(R.id.speedLimitsTV).startAnimation(animation);
} else
	if(msg.what == 17){
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.speedLimitsSignLL).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		findViewById(R.id.speedLimitsSignLL).startAnimation(animation);
		// Clearing the sign also resets the gauge's limit to 0.
		if(speedometer != null)
			speedometer.setSpeedLimit(0);
	} else

if (msg.what == 18) {
	if (findViewById(R.id.buttonCheckoutExpandableLV) != null) {

	}
	findViewById(R.id.buttonCheckoutExpandableLV).setVisibility(View.VISIBLE);

} else

{
	Log.d(TAG, "handle wrong msg " + msg.what);
}
}
};

	private Runnable windowCloserRunnable1 = new Runnable() {

		@Override
		public void run() {
			// Repeats every 300 ms while currentFocus1 stays above 0 after each decrement.
			if(SDK < 21 && !powerPressed)
				sendBroadcast(new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

			if(SDK >= 11)
				getWindow().getDecorView().setSystemUiVisibility(1);


			if(SDK < 21){
				ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (cn != null
						&& cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
					Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
					closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					ComponentName recents = new ComponentName("com.android.systemui",
							"com.android.systemui.recent.RecentsActivity");
					closeRecents.setComponent(recents);
					startActivity(closeRecents);
				}

			} else {
				ActivityManager activityManager = (ActivityManager) getApplicationContext().
						getSystemService(Context.ACTIVITY_SERVICE);

				// From SDK 21 on, the task is pulled back to the front instead of the recents
				// screen being closed.
				activityManager.moveTaskToFront(getTaskId(), 0);
			}

			currentFocus1--;

			if (currentFocus1 > 0) {
				windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
			}
		}
	};

	private Handler windowCloseHandler2 = new Handler();
	int currentFocus2 = 0;
	private Runnable windowCloserRunnable2 = new Runnable() {

		@Override
		public void run() {

			if(!isPaused ) {
				if (SDK >= 21) {
					// The status bar manager is reached by reflection, so each step logs its
					// failure instead of throwing.
					Object statusBarService = getSystemService("statusbar");
					Class<?> statusbarManager = null;

					try {
						statusbarManager = Class.forName("android.app.StatusBarManager");
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
					Method
							collapseStatusBar = null;

					try {
						if (Build.VERSION.SDK_INT > 16) {
							collapseStatusBar = statusbarManager.getMethod("collapsePanels");
						} else {
							collapseStatusBar = statusbarManager.getMethod("collapse");

						}
					} catch (NoSuchMethodException e) {
						Log.e(TAG, "" + e);
					}

					collapseStatusBar.setAccessible(true);
					try {
						collapseStatusBar.invoke(statusBarService);
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}

				}

				currentFocus2--;
				// Repeats every 500 ms only while the activity is not paused and the counter stays
				// positive.
				if (!isPaused && currentFocus2 > 0) {
					windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
				}
			}
		}
	};

	BroadcastReceiver BatteryInfo = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Defaults to 50% when the extras can't be read.
			int level = 50;
			try {
				// Percent from the raw reading, e.g. level 45 of scale 50 gives 90.
				level = bundle.getInt("level") * 100 / bundle.getInt("scale");
			} catch (Exception e) {
				e.printStackTrace();
			}
			int voltage = 2;
			try {
				voltage = bundle.getInt("voltage");
				// millivolts to volts
				if (voltage > 1000) {
					// Integer division keeps whole volts only: 4200 mV becomes 4 V.
					voltage /= 1000;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastBatteryState = "Battery: " + (bundle.getInt("plugged") == 1 ? "charging" : "") + " " + level + "% " + voltage + "v";
			analyzeDCstatus(bundle.getInt("plugged"), level);
		}
	};

	private SurfaceHolder.Callback cameraSurfaceHolderCallbacks = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				Log.d(TAG, "Camera.stopPreview");
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			int camId = 0;
			// Falls back to the default camera if opening or attaching the preview fails; the
			// surface callbacks hold the only reference, which is released on destroy.
			mCamera = null;
			try {
				if (camId > Camera.getNumberOfCameras() - 1) {
					camId = Camera.getNumberOfCameras() - 1;
				}
				mCamera = Camera.open(camId);
				mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
			}
			// fall back to the default camera
			if (mCamera == null) {
				try {
					mCamera = Camera.open();
				} catch (Exception e) {
				}
			}
			if (mCamera == null) {
				mytoast("Camera preview error! No camera?");
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mCamera == null) {
				mytoast("Camera error. No active camera");
			} else {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (Build.VERSION.SDK_INT < 14 || cameraParameters.isAutoWhiteBalanceLockSupported()) {
					cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					setCaperaParameter(cameraParameters, "setWhiteBalance");
				}
				// The preview and picture sizes both use the display dimensions.
				cameraParameters.setPreviewSize(dispWidth, dispHeight);
				setCaperaParameter(cameraParameters, "setPreviewSize");
				cameraParameters.setPictureSize(dispWidth, dispHeight);
				setCaperaParameter(cameraParameters, "setPictureSize");
				cameraParameters.setExposureCompensation(0);
				setCaperaParameter(cameraParameters, "setExposureCompensation");
				cameraParameters.setPictureFormat(ImageFormat.JPEG);
				setCaperaParameter(cameraParameters, "setPictureFormat");
				cameraParameters.setJpegQuality(100);
				setCaperaParameter(cameraParameters, "setJpegQuality");
				List<String> focusModes = cameraParameters.getSupportedFocusModes();
				// Continuous-picture focus is preferred, then auto; otherwise the camera's default
				// focus mode stays.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					setCaperaParameter(cameraParameters, "FOCUS_MODE_CONTINUOUS_PICTURE");
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					setCaperaParameter(cameraParameters, "FOCUS_MODE_AUTO");
				}
				try {
					mCamera.startPreview();
				} catch (Exception e) {
					mytoast("Camera error. No camera?");
				}
			}
		}
	};

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

}
