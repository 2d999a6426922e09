package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.bradario.hardware.gpio.gpio;
import com.brilabex.sdk.remoteapi.Api;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class main extends Activity 
	implements
	 View.OnLongClickListener, View.OnClickListener	
	, 
		OnLocationDetectectionListener,
		AudioManager.OnAudioFocusChangeListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	String TAG = "djd";

	boolean inited = false;

	long justForActivityResult999Call = 0, timeshift = 0;

	RelativeLayout dimmerFull;
	
	public static SQLiteDatabase db;
	SharedPreferences prefs, prefs_default;

	BroadcastReceiver  brNotif;
	BroadcastReceiver receiverOnline;
	BroadcastReceiver receiverAirplane;
	BroadcastReceiver receiverWS;
	BroadcastReceiver prefChangedBR ;
	BroadcastReceiver _clockbroadcastReceiver;
	BroadcastReceiver receiverMainStop ;
	
	int[] briValues ;

	LinearLayout leftDotsLayout;
	
	int
	SDK;

	int dim4speedWaiter = 0;

	boolean initDoorsGPIOthreadRun=false, busBunching = false;

	int 		dST = 0;

	boolean     isPaused = true;
	
	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;
	
	BroadcastReceiver brAPC = null;
	BroadcastReceiver brFromKiosk = null;
	BroadcastReceiver brAllBuses = null;
	BroadcastReceiver brFirm = null;
	BroadcastReceiver brTTS = null;
	BroadcastReceiver brFromLED = null;
	BroadcastReceiver brChathead;

	private final SimpleDateFormat _sdfWatchTimeFull = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	
	int waiting4goodGPSCount = 0;
	TextToSpeech tts = null;
	int GPIOinited=0;
	boolean stopIdle = false, dimmed = false, dimmedFull = false;
	boolean ttsInited = false;

	PowerManager.WakeLock wl = null;
	
	int currStopid = -1 , currentTrip = -1, paxLoad=0
	;
	boolean locFromMoc = false, insideStopGeofence = false, nonInteractiveMode = false;

	Location mLastLocation = null;

	private MyLocationManager mLocationManager = null;

	String inArr[] = {"gpio57","gpio82","gpio87","gpio92" };

	// ----------------------------BRILABEX
	Api mApi = null;


	void nonInteractiveDebugLog(String msg){
        Log.d(TAG, "main: nonInteractiveDebugLog: " + msg);
        // Lines are appended only while the debug view carries a tag.
        if (findViewById(R.id.nonInteractiveDebug).getTag() != null)
            ((TextView) findViewById(R.id.nonInteractiveDebug)).append(_sdfWatchTimeFull.format(new Date()) + ": " + msg + "\n");
	}

	void prompTforNewRoute(){
        Log.d(TAG, "main: prompTforNewRoute calls routeConfirmationDialog");
        if (!nonInteractiveMode) {
            // When the dialog is already open it is told to update, rather than a second copy
            // being stacked.
            if (prefs.getBoolean("PassioPromptDialogOpened", false)) {
                Log.d(TAG, "main: prompTforNewRoute calls routeConfirmationDialog - will update prev activity");
                sendBroadcast(new Intent("PassioPromptDialog").putExtra("update", true));
            } else {
                Log.d(TAG, "main: prompTforNewRoute calls routeConfirmationDialog - will start new activity");
                startActivityForResult(new Intent(getApplicationContext(), routeConfirmationDialog.class), 3);
            }
        } else {
            // The stored route id is one above the block id, so stored 0 or the default -1 both
            // give a negative value and nothing is applied.
            int prompTcurrentRouteId = prefs.getInt("prompTcurrentRouteId", -1) - 1;
            Log.d(TAG, "main: prompTforNewRoute - prompTcurrentRouteId=" + prompTcurrentRouteId);
            if (prompTcurrentRouteId >= 0) {

                String routeName = prefs.getString("prompTcurrentRouteName", "");
                nonInteractiveDebugLog("got new route " + routeName);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("currentRouteBlockId", prompTcurrentRouteId);
                ed.putInt("routeId", prefs.getInt("prompTrouteId", -1));
                ed.putString("currentRouteName", routeName);

                // Clearing the prompt id stops the same route from being applied again on the next
                // slow fix.
                ed.putInt("prompTcurrentRouteId", -1);
                ed.putInt("currentStopPosition", -1);
                // Commit writes synchronously, so the delayed broadcast below sees the new route
                // values.
                ed.commit();

                Log.d(TAG, "main: prompTforNewRoute will call PassioServicePrefChanged in 1 seconds....");

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "main: prompTforNewRoute calls PassioServicePrefChanged");
                       sendBroadcast(new Intent("PassioServicePrefChanged"));
                    }
                }, 1000);
            }
        }

	}

	boolean getGPIOinput(int pin, boolean invertable) {
		if (GPIOinited==0) initGPIO();

		boolean res = false;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ){
            //old tablets
        // cases fall through, so pins 1 to 4 all end up reading the last input
        switch (pin) {
            case 1:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_EB2__GPIO2_30) > 0)
                    res = false;
            case 2:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_CS1__GPIO2_24) > 0)
                    res = false;
            case 3:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_A23__GPIO6_6) > 0)
                    res = false;
            case 4:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_D20__GPIO3_20) > 0)
                    res = true;
        }
        }else{
            // Pins outside 1..inArr.length leave res false, which invertable then turns to true.
            if ( pin>0 && pin<= inArr.length) {
                res = !do_execGPIO(inArr[pin-1]).equals("1"); //INVERSED!
            }
        }
		
		
		if (invertable) res = !res;

		return res;
	} 
	
	/**
	 * Removing first keeps a single pending reset; each call pushes it another 5 minutes out.
	 */
	void APCtimeoutAndReset(){
		mHandler.removeMessages(2);
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 2, ""), 5 * 60 * 1000); // resetAPC after 5 mins
	}
	
	void saveCountsForResume(){

		SharedPreferences.Editor ed = prefs.edit();
		
		ed.putInt("currentTrip", currentTrip);
		ed.putInt("paxLoad",  paxLoad);
		ed.putInt("currStopid",  currStopid);
		// Commit is synchronous, so the counts are stored before the activity is paused.
		ed.commit();
	}
	
	@Override
	protected void onPause() {
		justForActivityResult999Call = System.currentTimeMillis();
		
		Log.d(TAG, "main onPause, justForActivityResult999Call="+justForActivityResult999Call);

		isPaused = true;
		if (busBunching)
			startService(new Intent(getApplicationContext(), sendService.class).putExtra("setBusBunching", true).putExtra("busBunching", !busBunching));
		stopRec();
		initDoorsGPIOthreadRun = false;
		saveCountsForResume();
		mHandler.removeMessages(7);
		mHandler.removeMessages(1);

		// Receivers may not be registered at this point, so failures are caught and ignored.
		try{unregisterReceiver( brNotif);}catch(Exception e ){e.printStackTrace();};

		try{if (brFromLED != null) unregisterReceiver(brFromLED);}catch(Exception e){e.printStackTrace();} finally {brFromLED=null;}

		try{if (brFirm!=null) unregisterReceiver(brFirm);}catch(Exception e) {} finally {brFirm = null;}

		if (brAllBuses != null)
			try {
				unregisterReceiver(brAllBuses);
			}catch(Exception e){e.printStackTrace();}

		stopIdle = true;
		isPaused = true;
		
		// The overlay belongs to the window manager, not the layout, so it must be removed
		// explicitly.
		if (disablePullNotificationTouchView!=null) {
		    ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(disablePullNotificationTouchView);
			disablePullNotificationTouchView = null;
		}
		
		super.onPause();
	}

	@Override
	public void onStop() {
		Intent i = new Intent("PassioServiceAllowAirplaneMode");
		i.putExtra("allowAirplaneMode", false);
		sendBroadcast(i);
		if (wl != null) {
			Log.d(TAG, "wakelock released");
			// The field is cleared so a later onStop does not release the lock twice.
			wl.release();
			wl = null;
		}

		if (_clockbroadcastReceiver != null)
			unregisterReceiver(_clockbroadcastReceiver);
		if (receiverAirplane != null)
			unregisterReceiver(receiverAirplane);
		if (receiverOnline != null)
			unregisterReceiver(receiverOnline);
		if (receiverWS != null)
			unregisterReceiver(receiverWS);

		super.onStop();

	}

	@Override
	protected void onDestroy() {

		Log.d(TAG, "main onDestroy");

		inited = false;
		if (ttsInited) {
			tts.stop();
			tts.shutdown();
			if (brTTS != null) {
				unregisterReceiver(brTTS);
				brTTS = null;
			}
			ttsInited = false;
		}
		
        if (mLocationManager!=null) {
            mLocationManager.removeUpdates();
            mLocationManager = null;
        }

		mHandler.removeMessages(8);
		mHandler.removeMessages(9);

		try {
			unregisterReceiver(BatteryInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
                try {
                    if (prefChangedBR!=null) {
                         unregisterReceiver(prefChangedBR);
                         prefChangedBR = null;
                     }
                     if (brFromKiosk != null){unregisterReceiver(brFromKiosk);brFromKiosk=null;}
                     if (brAPC != null){unregisterReceiver(brAPC);brAPC=null;}
					if (brChathead !=null) unregisterReceiver(brChathead);
			} catch (Exception e) {
				Log.e(TAG, "main onDestroy "+e);
			}
		try {
			mApi.unregisterCallback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mApi.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

			// db is static and shared; closing it here affects every user until connect2db reopens
			// it.
			if (db!=null)
				if (db.isOpen())
					db.close();

		if (mHandler!=null) {
			mHandler.removeMessages(123);
			int i =1;
            // Clears handler messages 1 to 19 in addition to 123, so nothing fires after
            // destruction.
            for (i=1; i<20; i++) mHandler.removeMessages(i);
		}

		if (receiverMainStop!=null) unregisterReceiver(receiverMainStop);

        sendBroadcast((new Intent("PassioLEDnotifier")));
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("dimmed", dimmed);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState!=null){
			dimmed = savedInstanceState.getBoolean("dimmed");
		}
			
	}


	public boolean isOnline() {
        boolean res = true;

        // With bypassIsOnline set this always reports online.
        if (!prefs_default.getBoolean("bypassIsOnline", false) ) {
            
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			res =  netInfo != null && netInfo.isConnected();
		}
		
		return res;
	}

	void mytoast(final String msg) {

		main.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast mToast = Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}

	boolean connect2db() {
		boolean res = true;

		if (db == null || !db.isOpen()) {
			/* Open the DB connection if needed */

			File f;
			f = getDatabasePath("passio.db");
			String dbPath = f.getAbsolutePath();
			// Without CREATE_IF_NECESSARY the database file must already exist.
			try {db = SQLiteDatabase.openDatabase(dbPath, null,  SQLiteDatabase.NO_LOCALIZED_COLLATORS);}
			catch(Exception e) {Log.e(TAG, "main: db err: " +e.toString());e.printStackTrace();}
			
			// On failure the service is stopped and the activity finishes; callers must stop when
			// this returns false.
			if (db == null || (db != null && !db.isOpen())) {
				String msg = "main, connect2db fails!";
				postDeviceStatLog(msg);
				Log.e(TAG, "main: connect2db fails! send stops");
				sendBroadcast(new Intent("PassioServiceStop"));
				mytoast("Database fails!");
				mytoast("Please try again");
				finish();
				res = false;
			}
		}
		
		return res;
	}
	
	
	/**
	 * Fixes less accurate than 25 m are ignored and leave the counter untouched. dim4speedWaiter
	 * counts consecutive fast fixes upward and consecutive slow ones downward; a change of
	 * direction resets it to 0. From 0, the fourth fix above 3.58 m/s gives 4 (>3) and dims.
	 * Coming from a negative count it takes five, because the first fast fix only resets.
	 */
	void checkDimSpeed(Location loc) {
	    if (loc.getAccuracy()>25) return;

	    if (prefs.getBoolean("showCaseState", false)) return;

		waiting4goodGPSCount = 1;
	    mHandler.removeMessages(15);
		// Every accepted fix removes and re-posts message 15, so it fires only 2 s after good
		// fixes stop arriving.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 15, ""), 2000);	// must be fast

		if (loc.getSpeed() > 3.58) {
			if (dim4speedWaiter >= 0)
				dim4speedWaiter++;
			else
				dim4speedWaiter = 0;// reset
		} else {
			if (dim4speedWaiter <= 0)
				dim4speedWaiter--;
			else
				dim4speedWaiter = 0;// reset
		}
		
	    if (prefs_default.getBoolean("lockOut", false)) {
            if (dim4speedWaiter > 3 && findViewById(R.id.lockOutRL).getVisibility()!=View.VISIBLE)
                lockOut(true); 
            else if(dim4speedWaiter <=0 && findViewById(R.id.lockOutRL).getVisibility()!=View.GONE)
                lockOut(false);
        } 	

		if (prefs_default.getBoolean("dimSpeed", false)) {

			if (!prefs_default.getBoolean("dimFull", false)) {
				if (dim4speedWaiter > 3) {
					dimForce();
				} else if (dim4speedWaiter < -3) {
					{
						if(mHandler.hasMessages(1))mHandler.removeMessages(1);
						if(dimmed)
						setBrightness(false, false);
					}
				}
			}

			if (prefs_default.getBoolean("dimFull", false)) { // fully dim to
																// black screen

				if (dim4speedWaiter > 3) {
					dimForce();
				} else if (dim4speedWaiter < -3
						&& dimmerFull.getVisibility() != View.GONE) {
					hideDimmerFull(true);
					dimmedFull = false;
				}else if (dimmedFull && dim4speedWaiter < 3 && dim4speedWaiter >= 0
						&& dimmerFull.getVisibility() != View.VISIBLE) {
					dimmedFull = false;
				}
			}
		}

		// A pending route prompt is shown only when moving under 2 m/s and the activity is in
		// front.
		if (prefs.getInt("prompTcurrentRouteId", -1)>0 && mLastLocation.getSpeed()<2 && !isPaused){
            Log.d(TAG, "main: calls prompTforNewRoute1");
            prompTforNewRoute();
        }
	}
	
	

	void dimForce() {
		if (!prefs_default.getBoolean("dimFull", false) && !dimmed
				&& (leftDotsLayout.getVisibility() == View.VISIBLE)) {
			if(mHandler.hasMessages(1)) mHandler.removeMessages(1);
			// Near a stop neither dimming mode applies, so the screen stays readable there.
			if (!insideStopGeofence)
			setBrightness(false, true);
		}
		if (prefs_default.getBoolean("dimFull", false)
				&& dimmerFull.getVisibility() != View.VISIBLE
				&& !dimmedFull) {
			if (insideStopGeofence)
				Log.d(TAG, "want to dimfull but stop is near..");
			else {
				hideDimmerFull(false);// shows if hidden
				dimmedFull = true;
			}
		}
	}

	void undimForce() {
		if (dimmed) {
			setBrightness(false, false);
			// The counter is reset only when the screen was actually dimmed.
			dim4speedWaiter = 0;
		}

		mHandler.removeMessages(1);
		startWait4dim();
		
        if (dimmerFull.getVisibility() != View.GONE) {
            hideDimmerFull(true);
            dimmedFull = false;
        }		
	}

	/**
	 * Schedules message 1 after dST seconds. It returns false and schedules nothing in
	 * non-interactive mode or when dST is zero or negative.
	 */
	boolean startWait4dim() {
		boolean res = true;
		if (nonInteractiveMode || dST<=0) res = false;
		else mHandler.sendMessageDelayed(Message.obtain(mHandler, 1, ""), dST * 1000);
		return res;
	}


	void setBrightness(boolean circle, boolean dim) {
        ContentResolver cr = getContentResolver();

        int  cb = 0;
        try {
            cb = android.provider.Settings.System.getInt(cr,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        
        // Cycling while dimmed turns into a plain undim to the stored brightness and does not
        // advance the index.
        if (circle && dimmed) {
            circle = false;dim = false;
        }
        
        
        // With no stored index the start is the second-to-last entry. With 5 values, cycling goes
        // 3, 4, 0, 1…
        int bi = prefs.getInt("currentBrightnessIdx", briValues.length-2);
        
		SharedPreferences.Editor ed = prefs.edit();
        if (circle){
            bi = (bi+1)%briValues.length;
            cb = briValues[bi];
        	ed.putInt("currentBrightness1", cb);
            ed.putInt("currentBrightnessIdx", bi);
        	ed.putLong("lastSetBrightness", System.currentTimeMillis());
            dimmed = false;
        }
        else {
        	int staticCb = prefs.getInt("currentBrightness1", cb);
            if (dim) {
            	// Dimming uses the stored level, not the current one. Above 20 it drops to 10.
            	// Otherwise the current value is halved with a floor of 1, e.g. 15 gives 7 and 1
            	// stays 1.
            	if (staticCb > 20 )	cb = 10;
            	else cb = cb/2; 
            	if (cb<1) cb=1;
            	dimmed = true;
            }else{
            	cb = staticCb;
                dimmed = false;
            }
        }
        ed.commit();
        // Both the system setting (0–255) and this window's brightness are written. The window
        // takes a 0–1 fraction, so 255 gives 1.0.
        android.provider.Settings.System.putInt(cr,
                android.provider.Settings.System.SCREEN_BRIGHTNESS, cb);
        
        final int finalBrightness = cb;
        
	     main.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	
	                WindowManager.LayoutParams lp = getWindow().getAttributes();
	                lp.screenBrightness = finalBrightness / 255F;
	                getWindow().setAttributes(lp);
	                
	                drawBriButton(finalBrightness);
	            }
	        });


	    if (circle){

            // The lower half of the indices selects the dark scheme; with 5 values, indices 0 and
            // 1.
            boolean schemeDark = bi<briValues.length/2;
            prefs_default.edit().putBoolean("schemeDark", schemeDark).apply();

            main.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setColorScheme();
                }
            });
        }
	}
	
	/**
	 * Returns 0 for null or an unknown provider, 1 for GPS, 2 for network or passive, 4 for a mock
	 * fix.
	 */
	int getProvider(Location loc){
		int res = 0;
		if (loc!=null){
			String s = loc.getProvider();
			if (s.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) 
				res = 1;
			else if (s.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) 
					|| s.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER))
				res = 2;

			// A mock fix overrides the provider code. locFromMoc is one-shot and is cleared here.
			// isFromMockProvider exists only from API 18.
			if  (locFromMoc || (SDK >= 18 && loc.isFromMockProvider())){
				locFromMoc = false;
				res = 4;
			}
		}
		return res;
	}

    public String getResizedBitmapPath(String imagePath) {

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the dimensions; no pixels are allocated.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // The factor is the smaller of the width/1024 and height/768 ratios. For 1600x1200 that is
        // min(1.56, 1.56) = 1.56, raised to 2 below; anything up to 1 decodes at full size.
        float scaleFactor = Math.min((int) photoW / 1024f, (int) photoH / 768f);

        Log.d(TAG, "getResizedBitmap photoW=" + photoW + ", photoH=" + photoH + ", scaleFactor="+scaleFactor);

        if (scaleFactor > 1) {
            if (scaleFactor < 2) scaleFactor = 2;
        } else scaleFactor = 1;

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = (int) scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

        SimpleDateFormat _sdfWatchTimePhoto = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault());

        try {//save image

            // The name uses the clock shifted by timeshift, to the millisecond. It is written to
            // external storage when that is a writable directory, otherwise to the app's files
            // directory.
            imagePath = "/passiophoto" + _sdfWatchTimePhoto.format(new Date(System.currentTimeMillis()+timeshift)) + ".jpg";

            if (Environment.getExternalStorageDirectory().isDirectory()
                    && Environment.getExternalStorageDirectory().canWrite())
                imagePath = Environment.getExternalStorageDirectory() + imagePath;
            else
                imagePath = getFileStreamPath("").getAbsolutePath() + imagePath;

            FileOutputStream out = new FileOutputStream(imagePath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

        } catch (Exception e) {
            Log.e(TAG, "getResizedBitmap err " + e.toString());
        }

        Log.i(TAG, "getResizedBitmap imagePath=" + imagePath);
        return imagePath;

    }

	
} // class
