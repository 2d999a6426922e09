package com.telrenex.android;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.applidium.shutterbug.FetchableImageView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class main 
	extends Activity 
		implements
  		 	View.OnLongClickListener, 
  		 	View.OnClickListener, 
  		 	OnLocationDetectectionListener, 
  		 	AudioManager.OnAudioFocusChangeListener,
  		 	View.OnTouchListener,
  		 	SeekBar.OnSeekBarChangeListener,
  		 	CompoundButton.OnCheckedChangeListener {

	String TAG="djd";
	public static SQLiteDatabase db;
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	LinearLayout newMsgLL;
	RelativeLayout buttonAlertRL;
	RelativeLayout newControllerDimCoverLL;
	LinearLayout newControllerOOSLL;
	ToggleButton newControllerOOSbuttonStartstop;
	Button newControllerOOSbuttonSettings;
	TextView newControllerOOStextDriver;
	boolean OOS=false;
	Button buttonAlert;
	RelativeLayout newSystemScreenDimCoverLL=null;
    long timeshift=0L;
    AnimatorSet animSetBlink=null;
    boolean pauseHomeProtectionOnce=false;
    
	void installFirmware(){
		String filename=prefs.getString("lastDownloadedFirmware","");
		if (!filename.equals("")) {
			
			// A missing setting reads as 0 and is treated as unchecked.
			int result = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0); 
			if (result==0){ //not exist yet, or user has unchecked it
				ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Black);
				AlertDialog d = new AlertDialog.Builder(context)
			    .setTitle("Problem. Go to system settings")
		        .setMessage("You have to check\nINSTALL NON MARKET APPS\nin system settings. Go there?")
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	pauseHomeProtectionOnce=true;
		            	Intent intent=new Intent();
		            	intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
		            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	startActivity(intent);
		            }
		        })
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .create();
				d.show();
			}else{
				SharedPreferences.Editor ed=prefs.edit();
				// The file name moves to the ignore key and the pending key is cleared before the
				// installer starts, so fwTask hides the update button even if the installer fails
				// to open.
				ed.putString("lastDownloadedFirmwareIgnore", prefs.getString("lastDownloadedFirmware", "") );
				ed.putString("lastDownloadedFirmware", "");
				ed.commit();
				pauseHomeProtectionOnce=true;
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://"+filename),	"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try{
					startActivityForResult(intent,155);
				}catch(Exception e1){
					Log.d(TAG,"err1 "+e1.toString());
					mytoast("System error. Run manually "+filename);
					e1.printStackTrace();		
				}
			}
		}else{
			mytoast("Nothing to install, check first (in Preferences)");
		}
		
	}

	void fwTask(){
		if(newSystemScreenDimCoverLL!=null && newSystemScreenDimCoverLL.getVisibility()==View.VISIBLE){
			if(prefs.getString("lastDownloadedFirmware","").equals("")){
				//no firmware pending: stop blinking and hide the update button
				if(Build.VERSION.SDK_INT>11 && animSetBlink!=null && animSetBlink.isRunning())
					animateBlink((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate), true);
				// The button is hidden 750 ms after the blink was asked to stop.
				new Handler().postDelayed(new Runnable(){
					public void run(){
						((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setVisibility(View.GONE);
					}
				}, 750L);
			}else{
				((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setVisibility(View.VISIBLE);
				animateBlink((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate), false);
			}
		}
	}

	void minimapLoad(){
		((TextView)findViewById(R.id.minimapBottomHint)).setText(prefs.getString("currentLocationString","No GPS, retrieving..."));
		// Without a fix the map shows the first placeholder and no request is built.
		if(mLastLocation==null){
			((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.mapImg)).setImage("",R.drawable.minimap_placeholder0);
			Log.d(TAG,"minimapLoad: no GPS");
		}else{
			String ls=prefs.getString("serverSSL", "https://transit-server.example")+"/www/proxyfier.php?minimapLat="+mLastLocation.getLatitude()+"&minimapLng="+mLastLocation.getLongitude()+"&deviceId="+prefs.getInt("deviceId",0);
    		Log.d(TAG, "minimapLoad: "+ls);
			((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.mapImg)).setImage(ls,R.drawable.minimap_placeholder1);
		}
	}

	void setNewControllerOOStextDrivername(String s){
		if(newControllerOOStextDriver!=null)newControllerOOStextDriver.setText(s);
		// An empty name stays empty, so the bold label is cleared rather than showing a bare
		// prefix.
		if(!s.equals(""))s="Signed in driver <b>"+s+"</b>";
		if(newControllerDimCoverLL!=null)((TextView)(newControllerDimCoverLL.findViewById(R.id.newControllerOOSdriverTV))).setText(Html.fromHtml(s));
		if(nonInteractiveMode)((TextView)(findViewById(R.id.nonInteractiveDriver))).setText(Html.fromHtml(s));
	}
	
	private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
    
    void toggleNewControllerDimCoverLL(boolean b) {
    	if(newControllerDimCoverLL!=null){
        	newControllerDimCoverLL.setVisibility(b ? View.VISIBLE : View.GONE);
        	if (b) {//SHOW
	        	// The tag is non-null only while this programmatic setChecked runs, which lets a
	        	// change listener tell it apart from a user tap.
	        	newControllerOOSbuttonStartstop.setTag(1);
	        	newControllerOOSbuttonStartstop.setChecked(!OOS);
	        	newControllerOOSbuttonStartstop.setTag(null);
	        	newControllerOOSLL.setVisibility(OOS ? View.VISIBLE : View.GONE);
	        	newControllerOOSbuttonSettings.setVisibility(!OOS ? View.GONE : View.VISIBLE);
	        	if(OOS){
		        	((TextView) (newControllerDimCoverLL.findViewById(R.id.newControllerClock))).setText(_sdfWatchTime.format(new Date(System.currentTimeMillis() + timeshift)));
		        	// Re-applies the current name to refresh the cover's driver label.
		        	setNewControllerOOStextDrivername(newControllerOOStextDriver.getText().toString());
	        	}
        	}
        	
        	//move the alert button and message bar between the normal and the cover layout
        	ViewGroup oldViewGroup = buttonAlertRL, newViewGroup = (ViewGroup) findViewById(R.id.buttonAlertRL2);
        	// Without both layouts the cover visibility is still changed, but the buttons stay
        	// where they are.
        	if (oldViewGroup == null || newViewGroup == null) return;
        	// Each branch runs only when buttonAlert is not already in the target layout, so
        	// repeated calls with the same value are no-ops.
        	if (b && buttonAlert.getParent() != newViewGroup) {
            	oldViewGroup.removeView(buttonAlert);
            	oldViewGroup.removeView(newMsgLL);
                newViewGroup.postDelayed(new Runnable() {
                    public void run() {
                    	// A hide request within the 250 ms window re-attaches the views to the old
                    	// layout first, so this check keeps them from being added to a second
                    	// parent.
                    	if (buttonAlert.getParent() != null) return;
                        newViewGroup.addView(buttonAlert);
                        newViewGroup.addView(newMsgLL);
                    }
                }, 250);
            } else if (!b && buttonAlert.getParent() != oldViewGroup) {
            	newViewGroup.removeView(buttonAlert);
            	newViewGroup.removeView(newMsgLL);
            	oldViewGroup.addView(buttonAlert);
            	oldViewGroup.addView(newMsgLL);
            }
    	}
    }

	void checkOutOfService_13_14(boolean b){
		if(!prefs_default.getBoolean("omitLog", false)){
			JSONObject j=new JSONObject();//not in base64
	        try {
	        	
				j.put("deviceId", prefs.getInt("deviceId", 0));
		        j.put("busId", prefs.getInt("currentVehicleId", 0));
				j.put("driverId", prefs.getInt("currentDriverId", 0));
		        j.put("routeBlockId", currentRouteBlockId);
		        j.put("stopId",prefs.getInt("currStopid",0));
		        j.put("paxLoad",prefs.getInt("paxLoad", 0));
		        // The -1f default marks a missing fix and is written as JSON null; a stored value
		        // of exactly -1 is also sent as null.
		        j.put("latitude",prefs.getFloat("latitude", -1f)==-1f?JSONObject.NULL:prefs.getFloat("latitude", -1f));
		        j.put("longitude",prefs.getFloat("longitude", -1f)==-1f?JSONObject.NULL:prefs.getFloat("longitude", -1f));
			} catch (JSONException e) {
				Log.e(TAG,"main: checkOutOfService: "+e);
			}
			// Type 13 logs entering out of service and 14 leaving it. Double quotes become
			// backticks, the same form as the "{`OOS`:1}" payload. A JSONException leaves j partly
			// filled, and it is still inserted.
			db.execSQL("insert into logs (type,json) values ("+(b?13:14)+",?);", new Object[]{j.toString().replaceAll("\"", "`")});
		}
	}

	String[] OOSitems=null;
	Integer[] OOSids=null;
	
	void checkOutOfService(boolean b, boolean save){
		OOS=b;
		SharedPreferences.Editor ed=prefs.edit();
		ed.putBoolean("outOfService", b);
		// Returning to service clears the stop position to -1.
		if(!b)ed.putInt("currentStopPosition", -1);
		ed.commit();
		
		if(OOS){
			consolidatePassLog();
			recalcPaxLoadBase(0, "{`OOS`:1}");
			getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", true));
		}
		else{
			// Stored locations are dropped when returning to service.
			db.execSQL("delete from locations");
		}
		// All passenger counters reset on both entering and leaving out of service.
		onCount=0;
		offCount=0;
		onTotalCount=0;
		offTotalCount=0;
		paxLoad=0;
		
		
		APCreset(true,false);
		
		if(save){
			checkOutOfService_13_14(b);
			// incident -1 marks out of service and 0 marks in service.
			Intent iPCR=new Intent("PassioServicePrefChanged").putExtra("incident", b?-1:0).putExtra("andRefreshUI", true);//incident=0 means in service mode
			sendBroadcast(iPCR);
			
			if(b && !nonInteractiveMode){
				// The array is set to empty before querying, so with no out-of-service incidents
				// the query is not repeated and the length check below skips the spinner.
				if(OOSitems==null){
					OOSitems=new String[0];
					Cursor c=db.rawQuery("select * from incidents where outOfService=1", null);
					if (c != null && c.getCount()>0 && c.moveToFirst()) {
						List<String> ITEMS=new ArrayList<String>();
						List<Integer> ITEMSIDS=new ArrayList<Integer>();
						do {
							ITEMS.add(c.getString(c.getColumnIndex("name")));
							ITEMSIDS.add(c.getInt(c.getColumnIndex("id")));
						} while (c.moveToNext());
	
						// The blank entry is always last with id 0, and initSpinner preselects it
						// through length-1.
						ITEMS.add("   ");//blank entry used as the initial selection
						ITEMSIDS.add(0);
						//convert List to String[]
						OOSitems=new String[ITEMS.size()];
						ITEMS.toArray(OOSitems);
						OOSids=new Integer[ITEMSIDS.size()];
						ITEMSIDS.toArray(OOSids);
						
						ArrayAdapter<String> OOSadapter = new ArrayAdapter<String>(this,R.layout.enroute_oos_spinner_item,OOSitems);
						((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setAdapter(OOSadapter);
						((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setPrompt("Select Reason for Out of Service");
					}
					c.close();
				}
				if( OOSitems.length>0) {
					initSpinner();
		        	findViewById(R.id.buttonCheckoutExpandableLV).setVisibility(View.VISIBLE);
		    		((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).performClick();
					// Message 18 fires after 5 s unless a selection removes it first.
					mHandler.sendMessageDelayed(Message.obtain(mHandler,18,""),5000);
				}
			}
		}
		
	}

	void initSpinner(){
		((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).setOnItemSelectedListener(null);
		((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setSelected(false);
		((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setSelection(OOSitems.length-1,false);//select " "
		((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	findViewById(R.id.buttonCheckoutExpandableLV).setVisibility(View.GONE);
		    	mHandler.removeMessages(18);
				if(((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).getSelectedItemPosition()>=0) {
		            String s=OOSitems[((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).getSelectedItemPosition()];
		            int incidentId = OOSids[((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).getSelectedItemPosition()];
		        	// The uid uses the raw device clock to the millisecond, while datetime adds
		        	// the stored timeshift.
		        	String uid=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
					JSONObject j=new JSONObject();
		        	try{
		        		j.put("uid",uid);
		        		j.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0L))));
		        		j.put("deviceId", prefs.getInt("deviceId", -1));
		        		j.put("busId", prefs.getInt("currentVehicleId", -1));
						j.put("driverId", prefs.getInt("currentDriverId", -1));
		        		j.put("routeBlockId", currentRouteBlockId);
		    			j.put("latitude", prefs.getFloat("currentLocationLatitude", 0));
		    			j.put("longitude", prefs.getFloat("currentLocationLongitude", 0));
		    			// Database ids and the blank entry's 0 take this branch; the name is
		    			// logged only for a negative id.
		    			if(incidentId>=0) j.put("incidentId", incidentId);
		    			else j.put("incident", s);
		                String ss="insert into logs (uid,type,json) values (?,3,?);";
		        		db.execSQL(ss, new Object[]{uid, j.toString().replaceAll("\"", "`")});
		        	}catch(JSONException e){
		        		Log.e(TAG,"main spinner err="+e);
		        	}
                    // The match is case-sensitive, so only reason names containing lowercase
                    // "training" open the drivers screen.
                    if (s.contains("training")) {
                        Intent intentP = new Intent(getApplicationContext(), drivers.class);
                        intentP.putExtra("returnToAssignment", true);
                        intentP.putExtra("askForTraining", true);
                        startActivityForResult(intentP,999);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
				}
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	Log.d(TAG,"main OOScombo onNothingSelected");
		    }
		});
	}

	void checkOutDriver() {
		Log.d(TAG,"main: checkOutDriver");
        if(!prefs_default.getBoolean("omitLog", false)) {
			// Type 10 is a checkout marker with no JSON; type 1 below carries inOut "out".
			db.execSQL("insert into logs (type) values (10)");//checkOutDriver
			
			if(prefs_default.getBoolean("sendDriverLog", false)) {
				JSONObject j=new JSONObject();//not in base64
				String uid=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
				try {
					j.put("uid", uid);
					j.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0L))));
					j.put("driverId", prefs.getInt("currentDriverId", -1));
					j.put("busId", prefs.getInt("currentVehicleId", -1));
					j.put("inOut", "out");
				} catch (JSONException e) {
					Log.e(TAG,"main: checkOutDriver "+e);
				}
				String s="insert into logs (uid,type,json) values (?,1,?);";
				db.execSQL(s, new Object[]{uid, j.toString().replaceAll("\"", "`")});
			}
			// The status update is sent only when logging is not turned off.
			getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
        }
		
		// The driver is cleared whether or not logging is turned off.
		SharedPreferences.Editor ed=prefs.edit();
		ed.putString("currentDriverName", "");
		ed.putInt("currentDriverId", -1);
		ed.commit();
		Intent intentP = new Intent(getApplicationContext(), drivers.class);
		intentP.putExtra("returnToMain", true);
		startActivityForResult(intentP,999);
		
		// Out of service keeps the cover shown; otherwise it is hidden after 250 ms.
		if(!OOS)newControllerDimCoverLL.postDelayed(new Runnable(){public void run(){toggleNewControllerDimCoverLL(false);}},250);
		
    }

	/**
	 * -1 means no route block is set.
	 */
	int currentRouteBlockId=-1;
	
	int onCount=0;
	int offCount=0;
	int onTotalCount=0;
	int offTotalCount=0;
	int paxLoad=0;
        

    boolean nonInteractiveMode=false;
    
//----------Location and minimap---------------------------------------
    Location mLastLocation=null;
    
}
