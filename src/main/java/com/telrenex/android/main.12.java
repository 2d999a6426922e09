package com.telrenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.applidium.shutterbug.FetchableImageView;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{
	public static SQLiteDatabase db;
	Typeface font;
	SharedPreferences prefs, prefs_default;
	ToggleButton dotWeb, dotGPS, dotAPC1;
	ToggleButton buttonVolume, dotLED;
	TextView logTextView;
	String TAG = "djd";
	boolean OOS = false;
	RelativeLayout newSystemScreenDimCoverLL = null;
	int GPIOscanningStopRequest, GPIOscanningStopRequest2, GPIOscanningDoor1 = 0, GPIOscanningDoor2, GPIOscanningDoor3, GPIOscanningDoor4, GPIOscanningReverse, GPIOscanningPanic;
	String lastBatteryState = "";
    boolean ttsInited = false;
    boolean sendToTransign = false;
    boolean sendToLuminator = false;
    Location mLastLocation = null;
    airplane airplane;
    
    void toggleNewSystemScreenDimCoverLL(boolean visibility) {
    	Log.d(TAG, "toggleNewSystemScreenDimCoverLL: will set visibility="+visibility+", OOS="+OOS);
    	// The overlay is built and its listeners wired only on the first call. Later calls just
    	// toggle visibility and, when showing, refresh the content below.
    	if (newSystemScreenDimCoverLL==null) {
	    	newSystemScreenDimCoverLL = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.new_system_screen_controller, null);
	    	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			newSystemScreenDimCoverLL.setLayoutParams(param);
	    	((RelativeLayout) findViewById(R.id.newSystemScreenDimCoverLL0)).addView(newSystemScreenDimCoverLL);
			((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.mapImg)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.minimapBottomHint)).setText("Reloading minimap...");
					((FetchableImageView)findViewById(R.id.mapImg)).setImage("",R.drawable.minimap_placeholder1);
					// The placeholder is shown first and the minimap reloads 750 ms later.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mLastLocation==null) {
							}
							minimapLoad();
						}
					}, 750L);
				}
			});
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenVehicleDeviceTV)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
	    			if (prefs_default.getBoolean("allowChangeBus", false)) {
	    				Intent intentP = new Intent(getApplicationContext(), vehicles.class);
						intentP.putExtra("returnToAssignment", true);
						// Request code 999 marks the return from vehicle selection, apart from
						// code 1 used for settings.
						startActivityForResult(intentP,999);
						main.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					} else {
						mytoast("Disabled");
					}
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnBack)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					toggleNewSystemScreenDimCoverLL(false);
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnSettings)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The flag is cleared before the dialog opens, so the prompt appears once per
					// time the flag is set, whichever button is pressed.
					if (prefs.getBoolean("CastException", false)) {
	        			prefs.edit().putBoolean("CastException", false).commit();
	        			Log.d(TAG,"flag CastException!");
	        			new AlertDialog.Builder(main.this)
	    				.setTitle("Preferences corrupted")
	    				.setMessage("Run auto reload settings from the server.\n\nOnline required. No password required.")
	    				.setPositiveButton("Reload",
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    								// Clearing the default preferences and the token makes
	    								// login fetch everything again. finish() keeps this screen
	    								// from staying under login.
	    								prefs_default.edit().clear().commit();
	    								prefs.edit().putString("token","").putString("updated","").commit();
	    								startActivity(new Intent(getApplicationContext(), login.class));
	    								finish();
	    							}
	    						})
	    				.setNegativeButton("Later",
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    							}
	    						})
	    				.create().show();
	        			
					} else {
						Intent intentP = new Intent(getApplicationContext(), pref.class);
						startActivityForResult(intentP,1);
						main.this.overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
					}
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnUpload)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setVisibility(View.VISIBLE);
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setText("Press here to close log window.\n-------------------\nLooking for unsent and ask for new config...");
					Intent intent = new Intent(main.this, sendService.class);
					// "fast" is passed to sendService with this manual upload request.
					intent.putExtra("fast", true);
	                getApplicationContext().startService(intent);
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnTest)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mytoast("Demo, will be added on request");
					
				}});
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setVisibility(View.GONE);
				}});
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo3TV1)).setText("Firmware: " +  prefs.getString("version","unknown"));
			((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					installFirmware();
				}});
			((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					mytoast("Firmware update was canceled");
					SharedPreferences.Editor ed = prefs.edit();
					// The current firmware name is remembered as ignored before it is cleared, so
					// the following fwTask sees no pending download.
					ed.putString("lastDownloadedFirmwareIgnore",prefs.getString("lastDownloadedFirmware", ""));
					ed.putString("lastDownloadedFirmware","");
					ed.commit();
					fwTask();
					return true;
				}});
    	}
		// Both the overlay and its container are toggled, so hiding it leaves no empty area
		// behind.
		newSystemScreenDimCoverLL.setVisibility(visibility?View.VISIBLE:View.GONE);
		findViewById(R.id.newSystemScreenDimCoverLL0).setVisibility(visibility?View.VISIBLE:View.GONE);
		if (visibility) {
			// In the dark scheme the overlay is drawn at 25% opacity, and otherwise fully opaque.
			setAlpha(newSystemScreenDimCoverLL, (prefs_default.getBoolean("schemeDark", false) ? (float) 0.25 : (float) 1) );
			if (prefs.getInt("logo", 0)>0) {
				// The logo is fetched only when a logo is set (logo above 0). The request carries
				// the stored access token.
				String ls = prefs.getString("serverSSL", "https://server.example")+prefs.getString("apilevel", "")+"/api.php?action=binary&type=user&id="+prefs.getInt("userId", -1)+"&field=logo&accessToken="+prefs.getString("token", "");
				((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.logoImg)).setImage(ls,null);
			}
			updatetextViewClockA(true);
			((TextView)findViewById(R.id.minimapClock)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// timeshift is stored in milliseconds. For example, -45000 gives 45 seconds,
					// which falls in the "Wrong" band (30 to 399). Values of 400 or more are "Much
					// wrong".
					long c = Math.abs(prefs.getLong("timeshift", 0)/1000);
					new AlertDialog.Builder(main.this)
					.setTitle((c<30? "Correct" : (c<400 ? "Wrong" : "Much wrong"))+ " current time")
					.setMessage("Your time lag is " +c+ " seconds\n\nRequest UTC from pool.ntp.org and virtually correct current time\n\nOr, set real system time manually")
					.setPositiveButton("Virtual",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									checkWebtime();
								}
							})
					.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNegativeButton("Manually",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									mytoast("RESTART the app after changing timezone!");
									startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					})
					.setCancelable(true)
					.create().show();
				}
			});
			minimapLoad();
			// Quotes are stripped from the vehicle name before display.
			String bus = "Vehicle: "+prefs.getString("currentVehicleName","unknown").replaceAll("\"","").replaceAll("'", "");
			Cursor c1 = db.rawQuery("select * from vehicles where id="+prefs.getInt("currentVehicleId",-1)+";", null);
			if (c1 != null && c1.getCount()>0) {
				if (c1.moveToFirst())
				{
					bus = bus + " \uf007"+		c1.getInt( c1.getColumnIndex("totalCap") );
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenVehicleDeviceTV)).setTypeface(font);
				}
			}
			c1.close();
			// Mileage is shown only when mileageReport is on. The value is the raw stored meter
			// count.
			bus = bus + (prefs_default.getBoolean("mileageReport", false) ? "\nMileage: "+prefs.getLong("mileageReportMeters", 0) : "");
			bus = bus + "\nDevice: "+prefs.getString("deviceName","unknown");
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenVehicleDeviceTV)).setText( bus );
			String conf="OS: Android "+ Build.VERSION.RELEASE + " SDK"+Build.VERSION.SDK_INT; 
			
			conf = conf+ "\nSD: "+getSDmem.getTotalExternalMemorySize()+" free "+getSDmem.getAvailableExternalMemorySize();
			// The internal memory line is added only when its free-space string differs from the
			// SD one, which avoids repeating the same storage twice.
			if (!getSDmem.getAvailableExternalMemorySize().equals(getSDmem.getAvailableInternalMemorySize())) {
				conf = conf+ "\nMem: "+getSDmem.getTotalInternalMemorySize()+" free "+getSDmem.getAvailableInternalMemorySize();
			}
			
			conf = conf+ "\n"+lastBatteryState;
			
			conf = conf + "\n"+prefs.getString("hardwareName", "[relogin]")+ " ID "+prefs.getInt("deviceId", -1);
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo3TV2)).setText(conf);
			fwTask();
			// null means the network type is not available on this device
			Boolean isWifi, is3g, isETH;
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).removeAllViews();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    cm.getActiveNetworkInfo();
			// Tri-state: null when the device lacks WiFi or it is unavailable, otherwise whether
			// it is connected.
			isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable() ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() : null;
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(isWifi, "WiFi", 0, 0));
			conf = airplane.getCellularInfo(false);
			// the last character of the cellular info is the signal level
			String rsi = "0";
			if (conf!=null && conf.length()>2) {
				// The last character is the signal level and the rest is the label. For example,
				// "LTE 3" gives rsi "3" and the label "LTE  ". Strings of 2 characters or fewer
				// keep rsi "0".
				rsi = conf.substring(conf.length() - 1, conf.length());
				conf = conf.substring(0, conf.length() - 1) + " ";
			}
			// getIdentifier returns 0 when no drawable "rssiN" exists, and getNSSItem then shows
			// no image.
			int icoRes = getResources().getIdentifier("rssi" + rsi, "drawable", getPackageName());
			is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable() ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() : null;
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(is3g, conf, icoRes, 0));

			isETH = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isAvailable() ? cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected() : null;
			// A failure reading IP or gateway is only logged, and the Ethernet row is still added.
			try{
				conf="Ethernet: \nIP:"+airplane.getMyIp();
				conf+="\nGW:"+airplane.getGW();
			} catch(Exception ex) {
				Log.e(TAG, "main: getIPAddress: err "+ex.toString());
			}
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(isETH, conf, 0, 0));
			conf="Firewall";
			if (prefs_default.getBoolean("enableFirewallEth", false)) conf+=" +ethernet";
			if (prefs_default.getBoolean("enableFirewallWifi", false)) conf+=" +wifi";
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(prefs_default.getBoolean("enableFirewall", true), conf, 0, dotWeb.getCurrentTextColor() == Color.RED ? Color.RED : 0));
			// traffic 
			long tx=0, rx=0;
			// Traffic is kept in 25 numbered slots, 1 through 25, and all of them are summed.
			for (int i=1;i<=25;i++) {
				tx+=prefs.getLong("trafficTx"+i,0);
				rx+=prefs.getLong("trafficRx"+i,0);
			}
			// This is long integer division, so the result is already truncated before Math.round.
			// For example, 3,500,000 bytes shows "3mb".
			conf="Traffic: "+Math.round((tx+rx)/(1024*1024))+"mb";
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(tx+rx>0,conf,0,0));
			// active devices
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo13LL)).removeAllViews();
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(dotGPS.isChecked(), "GPS", 0, 0));
			conf="AVA"+(prefs_default.getBoolean("sendAmp", false) ? " REI" : "")+(prefs_default.getBoolean("micNoiseLevel", false) ? " MIC" : "");
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem( (buttonVolume.isChecked() && ttsInited), conf, 0, 0));
			conf="LED"+(sendToLuminator ? " Luminator" : "")+(sendToTransign ? " Transign" : "");
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem( (dotLED.getVisibility()!=View.VISIBLE ? null : dotLED.isChecked()), conf, 0, 0));
			// "b ? b : null" turns false into null, so a disabled feature gets a row with no mark
			// instead of a red one.
			boolean b = ( prefs_default.getBoolean("checkDoors", false) && prefs_default.getBoolean("ledPanic", false) && GPIOscanningPanic>0 );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, "Panic", 0, 0));
			conf="Stop request "+(GPIOscanningStopRequest>0 ? "S1 " : "")+(GPIOscanningStopRequest2>0 ? "S2 " : "");
			b = ( prefs_default.getBoolean("checkDoors", false) && prefs_default.getBoolean("ledStopRequest", false) && (GPIOscanningStopRequest>0 || GPIOscanningStopRequest2>0) );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, conf, 0, 0));
			// "door" stays singular only when apcValue is exactly "1".
			conf="APC "+prefs_default.getString("apcValue", "1")+" door"+(prefs_default.getString("apcValue", "1").equals("1") ? "" : "s");
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(dotAPC1.getVisibility()!=View.VISIBLE ? null : dotAPC1.isChecked(), conf, 0, 0));
			// Each door with a nonzero scanning value adds its label, followed by the configured
			// trigger (default "GPS").
			conf="Doors "+(GPIOscanningDoor1==0 ? "" : "D1 ")+(GPIOscanningDoor2==0 ? "" : "D2 ")+(GPIOscanningDoor3==0 ? "" : "D3 ")+(GPIOscanningDoor4==0 ? "" : "D4 ")+prefs_default.getString("doorTrigger", "GPS");
			b = ( prefs_default.getBoolean("checkDoors", false) && (GPIOscanningDoor1 > 0 || GPIOscanningDoor2 > 0 || GPIOscanningDoor3 > 0 || GPIOscanningDoor4 > 0) );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, conf, 0, 0));
			b = ( prefs_default.getBoolean("checkDoors", false) && GPIOscanningReverse>0 && prefs_default.getBoolean("showCamera", false) );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, "Rear camera", 0, 0));
		}
    }	
    
    /**
     * Builds one status row. A null state leaves the first column's text and colour unset, so "not
     * applicable" shows no mark. True shows a green glyph and false a red one. A nonzero colour
     * overrides that choice, and the image is set only when ico is above 0.
     */
    LinearLayout getNSSItem(Boolean state, String text, int ico, int color) {
    	LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.new_system_screen_items, null);
    	item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    	if (state!=null) {
    		if (state) {
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setText( "\uf058" );
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTextColor( Color.GREEN );
    		} else {
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setText( "\uf05e" );
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTextColor( Color.RED );
    		}
    	}
    	if (color!=0) ((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTextColor( color );
		((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTypeface(font);
		((TextView)item.findViewById(R.id.newSystemScreenItem2)).setText( text );
		if (ico>0) ((ImageView)item.findViewById(R.id.newSystemScreenItem3)).setImageResource( ico );
    	return item;
    }
    
}
