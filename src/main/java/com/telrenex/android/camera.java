/*
 * Takes still photos from the first camera in a full-screen preview and saves each one as a
 * timestamped JPEG. The preview surface's callbacks run the camera's life: it is opened in
 * surfaceCreated and released when the surface is destroyed, on pause and on destroy. A shutter
 * press starts one capture at a time, guarded by the shooting flag, and jpegCallback does the
 * rest. The callback names and writes the file, then either hands it back to the caller or logs it
 * and restarts the preview for the next shot. Every failure ends the screen through fail().
 */
package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Camera screen opened by main.callCamera. With "forResult" (alert photo, request 322) the
 * shutter saves a JPEG and returns its "dir" + "fileName"; without it (reverse/camera view,
 * closed by PassioCameraExit) each shot is saved and logged as a "rearcam" incident like main's
 * own camera does, unless "omitLog". Any camera failure returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class camera extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * shooting is true from takePicture until the JPEG callback runs, so a second shutter press
	 * cannot start an overlapping capture.
	 */
	String TAG = "djd";
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	Camera mCamera = null;
	SurfaceView cameraSurface;
	boolean forResult = false;
	boolean shooting = false;
	BroadcastReceiver brExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "Passio" preferences hold the timeshift and the device, vehicle, driver and route
		// block ids; the default preferences hold the currentTimeAlert switch that decides whether
		// the timeshift applies.
		prefs = getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
		prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		forResult = getIntent().getBooleanExtra("forResult", false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.camera);

		cameraSurface = (SurfaceView) findViewById(R.id.cameraSurface);
		cameraSurface.getHolder().addCallback(this);
		cameraSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		findViewById(R.id.camShutter).setOnClickListener(this);

		brExit = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "camera: PassioCameraExit");
				finish();
			}
		};
		// Registered here and unregistered in onDestroy; the two must stay paired or the receiver
		// leaks or the unregister throws.
		registerReceiver(brExit, new IntentFilter("PassioCameraExit"));
	}

	@Override
	public void onDestroy() {
		releaseCamera();
		unregisterReceiver(brExit);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing on pause frees the camera for other apps; it is opened again only when
		// surfaceCreated runs once more.
		releaseCamera();
	}

	/**
	 * stopPreview can throw when no preview is running, so its failure is swallowed to let
	 * release() still run. Clearing shooting keeps a capture that never finished from blocking
	 * later shutter presses.
	 */
	void releaseCamera() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
			}
			mCamera.release();
			mCamera = null;
		}
		shooting = false;
	}

	void fail(String s) {
		Log.e(TAG, "camera: " + s);
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
		// RESULT_CANCELED tells a caller waiting for a photo that no file was made.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() without an index returns null when there is no back camera; the
			// following setPreviewDisplay then throws, and the catch handles it.
			mCamera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// The camera is released before fail() so it is not held while the activity finishes.
			releaseCamera();
			fail("Camera error. Can not open: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onClick(View v) {
		// mCamera is null after any release, so presses between a pause and a new surface do
		// nothing.
		if (v.getId() == R.id.camShutter && mCamera != null && !shooting) {
			shooting = true;
			try {
				// Only the JPEG callback is given; the shutter and raw callbacks are not needed.
				mCamera.takePicture(null, null, jpegCallback);
			} catch (Exception e) {
				shooting = false;
				fail("Camera error. Can not shot");
			}
		}
	}

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			// Cleared first so every path below, including the failures, allows a new shot.
			shooting = false;
			// Fewer than 10 bytes cannot be a usable JPEG and is treated as an empty shot.
			if (data == null || data.length < 10) {
				fail("Camera error. Empty shot");
				return;
			}
			// The timeshift is added only when currentTimeAlert is on (the default); for example,
			// a timeshift of 60000 names the file one minute later than the device clock.
			long timeshift = prefs_default.getBoolean("currentTimeAlert", true) ? prefs.getLong("timeshift", 0) : 0;
			// The pattern reaches milliseconds, so two shots get the same name only within the
			// same millisecond.
			String fileName = "passiophoto" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis() + timeshift)) + ".jpg";
			String dir;
			// Falls back to the app's private files directory when the external storage root is
			// missing or not writable.
			if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite())
				dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			else
				dir = getFileStreamPath("").getAbsolutePath() + "/";
			try {
				// The inner finally closes the stream even when the write fails; the exception
				// still reaches the outer catch.
				FileOutputStream outStream = new FileOutputStream(dir + fileName);
				try {
					outStream.write(data);
				} finally {
					outStream.close();
				}
				Log.d(TAG, "camera: wrote " + data.length + " bytes to " + dir + fileName);
			} catch (Exception e) {
				fail("Camera error. Can not save " + e);
				return;
			}
			if (forResult) {
				// dir and fileName are returned separately, and dir ends in a slash, so the caller
				// can join them.
				setResult(RESULT_OK, new Intent().putExtra("dir", dir).putExtra("fileName", fileName));
				finish();
			} else {
				if (!getIntent().getBooleanExtra("omitLog", false))
					postIncidentLog(fileName, dir + fileName);
				try {
					// The preview stops after takePicture, so it must be restarted before the next
					// shot.
					cam.startPreview();
				} catch (Exception e) {
					fail("Camera error. " + e);
				}
			}
		}
	};

	/**
	 * A "rearcam" incident (logs type 3) with the shot, shaped as main.postIncidentLogProc
	 * writes it, plus the row naming the file to upload; then sendService is started.
	 */
	void postIncidentLog(String fileName, String filePath) {
		// Stop, load and position come from the starting intent's extras, not from preferences.
		Intent in = getIntent();
		long timeshift = prefs_default.getBoolean("currentTimeAlert", true) ? prefs.getLong("timeshift", 0) : 0;
		// The uid uses the device clock without the timeshift, while datetime below includes it.
		String uid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
		SQLiteDatabase db = null;
		try {
			JSONObject json = new JSONObject();
			json.put("uid", uid);
			json.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + timeshift)));
			json.put("deviceId", prefs.getInt("deviceId", -1));
			json.put("busId", prefs.getInt("currentVehicleId", -1));
			json.put("driverId", prefs.getInt("currentDriverId", -1));
			json.put("routeBlockId", prefs.getInt("currentRouteBlockId", -1));
			json.put("fileName", fileName);
			json.put("stopId", in.getIntExtra("currStopid", -1));
			json.put("paxLoad", in.getIntExtra("paxLoad", 0));
			json.put("latitude", in.getDoubleExtra("latitude", 0));
			json.put("longitude", in.getDoubleExtra("longitude", 0));
			json.put("incident", "rearcam");
			db = SQLiteDatabase.openDatabase(getDatabasePath("passio.db").getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
			// Double quotes in the stored JSON become backticks before insertion.
			db.execSQL("insert into logs (uid,type,json) values (?,3,?);", new Object[] { uid, json.toString().replaceAll("\"", "`") });
			// The second row has an empty uid and the file path as its json; it names the media to
			// upload.
			db.execSQL("insert into logs (uid,type,json) values ('',3,?)", new Object[] { filePath });
			startService(new Intent(getApplicationContext(), sendService.class).putExtra("fastUpdateDeviceStatus", true));
			Toast.makeText(getApplicationContext(), "Media uploading...", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(TAG, "camera postIncidentLog err " + e);
		} finally {
			// Closed in finally so a failed insert does not leave the database open.
			if (db != null)
				db.close();
		}
	}
}
