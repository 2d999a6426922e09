package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class main extends Activity
		implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener,
		    AudioManager.OnAudioFocusChangeListener, View.OnTouchListener , SeekBar.OnSeekBarChangeListener,
		    		CompoundButton.OnCheckedChangeListener {

	String TAG="djd";
	
	boolean OOS=false;
	
	// top "watch" label
	TextView clockLableDim=null;

	BroadcastReceiver _clockbroadcastReceiver;
	BroadcastReceiver receiverAirplane;
	
	RelativeLayout dimmerFull;
	TextView clockLablel, clockLablelAM;
	
	ToggleButton dotWeb;
	
	@Override
	public void onStart()
	{
		super.onStart();

		_clockbroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
            	// ACTION_TIME_TICK fires once a minute, so every clock label, the saved lastUptime
            	// and the countdown label are refreshed at minute granularity.
            	if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) != 0) return;
            	

		        updatetextViewClockA(false);
		              
		        checkOnTime(false);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("lastUptime", System.currentTimeMillis());
				ed.commit();    
				
				// update COUNT etc
				if(LEDdisplay1Countdown>0){
  					Log.d(TAG, "ACTION_TIME_TICK, countdown");
					refreshVolumeButtonOnCountDown();
				}
				
            }
        };
    	// ACTION_TIME_TICK reaches only receivers registered at runtime, so this registration is
    	// the only thing driving the once-a-minute updates.
    	registerReceiver(_clockbroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));


    	receiverAirplane = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	  dotWeb.setEnabled(true);
    	    	  dotWeb.invalidate();
    	    }
    	};
    	IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
    	registerReceiver(receiverAirplane,intentFilter);

    	receiverOnline = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	boolean online = intent.getBooleanExtra("isOnline", false);
     	    	// dotWS is disabled before the service is started, so further online broadcasts
     	    	// cannot start it again until receiverWS reports it enabled.
     	    	if(online && !dotWS.isChecked() && dotWS.isEnabled()
    	    		&& prefs_default.getBoolean("webSocket2", false)){
    	    		dotWS.setEnabled(false);
    	    		getApplicationContext().startService(new Intent(getApplicationContext(), sendService.class).putExtra("toggleWS",true).putExtra("on", true));
    	    	}
    	    	dotWeb.setChecked(	isOnline());
    	    	// The label turns red when isOnline() disagrees with the isOnline extra the
    	    	// service just sent, and stays white when they match.
    	    	dotWeb.setTextColor(dotWeb.isChecked()==online ? 0xffffffff : 0xffff0000);
    	    	dotWeb.setEnabled(true);    	    
    	    }
    	};
    	IntentFilter intentFilterO = new IntentFilter("PassioServiceIsOnline");
    	registerReceiver(receiverOnline,intentFilterO);

    	receiverWS = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	       boolean iso=intent.getBooleanExtra("isOnline", false);
    	       boolean ena=intent.getBooleanExtra("isEnabled", true);
    	    	
    	    	// Views are touched only when the connection or enabled state actually changes,
    	    	// and a line is logged only for connection changes when showDebugButton is on.
    	    	if(iso!=dotWS.isChecked() || ena!=dotWS.isEnabled()){
    	    		if((iso!=dotWS.isChecked() && prefs_default.getBoolean("showDebugButton", false))){
    	    			logTextView.append(","+_sdfWatchTimeFull.format(new Date())+" WS"+ (iso? "+":"-"));
    	    			Log.d(TAG,""+_sdfWatchTimeFull.format(new Date())+" WS"+ (iso? "+":"-"));
    	    			
    	    		}
    	    		dotWS.setChecked(iso);
    	    		dotWS.setEnabled(ena);

    	    	}
    	    }
    	};
    	IntentFilter intentFilterOWS = new IntentFilter("PassioServiceWS");
    	registerReceiver(receiverWS,intentFilterOWS);
	}	    	
 
    
	BroadcastReceiver receiverOnline, receiverWS;
	public static AudioManager audioManager;
	public static SQLiteDatabase db=null;

	SharedPreferences prefs, prefs_default;
	ExtAudioRecorder extAudioRecorder;

	private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("h:mm a",
			Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeMinimap = new SimpleDateFormat("MM/dd/yyyy h:mma Z",
			Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeFull = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeWAM = new SimpleDateFormat("h:mm",
			Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeAM = new SimpleDateFormat("a",
			Locale.getDefault());
	
	RelativeLayout indicatorNewRL;
	LinearLayout leftDotsLayout; 
	
	TextView textViewTotalOff, textViewTotalOn;
	RelativeLayout newControllerDimCoverLL;
	RelativeLayout newSystemScreenDimCoverLL=null;
	
	Button buttonIndicatorArrowIn;
	Button buttonOn;
	Button buttonOff;
	
	Button buttonMinusOn;
	ToggleButton buttonVolume;
	Button buttonMinusOff;
	LinearLayout buttonCenterCoverLL;
	LinearLayout buttonUpCoverLL;
	LinearLayout buttonDownCoverLL;
    
	TextView 	logTextView;	
	ToggleButton dotWS;
	
	/**
	 * Deadline in epoch milliseconds; 0 means no countdown is running.
	 */
	long LEDdisplay1Countdown=0;
	/**
	 * null means no PR code is shown; a running countdown takes priority over it.
	 */
	Integer LEDdisplayPRcode=null;

	// offset applied to the system clock for the displayed time
	long timeshift=0;
	
	boolean annDoorConsumed=false;
	int reiDelay=250;
	boolean nonInteractiveMode=false;
	
	void sayAnnOnDoorOpened() {
		if(currRouteStopid>0 && !annDoorConsumed){
			// The flag is set before the worker thread starts, so repeated door events cannot
			// start a second announcement while annDoorConsumed stays true.
			annDoorConsumed=true;

			if (currRouteStopid>0){
				
			new Thread(new Runnable() {
				public void run() {
		        	String q1="select * from routeStops where id="+currRouteStopid;
		        	Cursor c1= db.rawQuery(q1, null);
					if(c1!=null && c1.getCount()>0 && c1.moveToFirst()){
						
						String doorOpenAnn =c1.getString(c1.getColumnIndex("doorOpenAnn"));
						String doorOpenAnn2 =c1.getString(c1.getColumnIndex("doorOpenAnn2"));
						String doorOpenAnn3 =c1.getString(c1.getColumnIndex("doorOpenAnn3"));
						int doorOpenAnnInt =c1.getInt(c1.getColumnIndex("doorOpenAnnInt"));
						int doorOpenAnnExt =c1.getInt(c1.getColumnIndex("doorOpenAnnExt"));
						
						// With lastTTSlang 0 and no second or third text, the first text is spoken
						// without a language tag; otherwise it is tagged <en>.
						if(!(lastTTSlang==0 && doorOpenAnn2.equals("") && doorOpenAnn3.equals(""))){
							if(!doorOpenAnn.equals(""))
								doorOpenAnn="<en>"+doorOpenAnn;
	
							// A second or third text is kept only if its configured language is
							// non-empty and in supportedLanguages; otherwise it is dropped from
							// the phrase.
							if(!doorOpenAnn2.equals("") 
									&& !prefs.getString("annLanguage2", "").equals("")
									&& supportedLanguages.contains(prefs.getString("annLanguage2", ""))	)
								doorOpenAnn2="<"+prefs.getString("annLanguage2", "")+">"+doorOpenAnn2;
							else
								doorOpenAnn2="";
							
							if(!doorOpenAnn3.equals("")
									&& !prefs.getString("annLanguage3", "").equals("")
									&& supportedLanguages.contains(prefs.getString("annLanguage3", ""))	
									)
								doorOpenAnn3="<"+prefs.getString("annLanguage3", "")+">"+doorOpenAnn3;
							else
								doorOpenAnn3="";
						}
						
						doorOpenAnn=doorOpenAnn+doorOpenAnn2+doorOpenAnn3;
						
						if(!doorOpenAnn.equals("")){

							// Recording is told to ignore input while the announcement plays and
							// is cleared once it ends.
							if(extAudioRecorder!=null)
								extAudioRecorder.ignoreRecord=true;
							
							// request focus
							audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
							
		
							// send amp
							if(sendAmp){
								// The stored channel values are passed minus one, so a stored 0
								// becomes -1; the 500 ms pause lets the mute take effect before
								// speech starts.
								muteREIchannel(doorOpenAnnInt-1, doorOpenAnnExt-1);
								try {
									Thread.sleep(500);
								} catch (Exception e) {
									e.printStackTrace();
								} 	
							}
														
							// say
							String phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(doorOpenAnn, false);

								sayIt(-1,phraze);
								
								// resume
								if(sendAmp){
									// Both channels are reset to 0 after speaking, then the thread
									// waits reiDelay ms (250 by default).
									muteREIchannel(0, 0);
									try {
										Thread.sleep(reiDelay);
									} catch (Exception e) {
										e.printStackTrace();
									}
	
								}
								
								if(extAudioRecorder!=null)
									extAudioRecorder.clearIgnoring();
								
								audioManager.abandonAudioFocus(main.this);
							}
					}
					c1.close();
				}	
			}).start();

			}
			
		}	
	}	
	
	void refreshVolumeButtonOnCountDown(){
		 runOnUiThread(new Runnable(){
		public void run(){	 
			
			String s = "";
			if(LEDdisplay1Countdown>0){
				// Integer division truncates, so 90 s left shows "COUNT 1m", and anything under 60
				// s clears the countdown and leaves the label empty.
				int m = (int) ((LEDdisplay1Countdown-System.currentTimeMillis())/60000);
				if(m>0)
					s = "COUNT "+m+"m";
				else if(LEDdisplay1Countdown>0){
					LEDdisplay1Countdown=0;
				}
				Log.d(TAG, "refreshVolumeButtonOnCountDown calls sendLEDpermanentInfo");
				// This runs on every refresh while a countdown is running, including the refresh
				// that clears it.
				sendLEDpermanentInfo(false, false);

			}	else if(LEDdisplayPRcode!=null)
				s = "PR code "+LEDdisplayPRcode;
			
			buttonVolume.setText(s);
			buttonVolume.setTextOn(s);
			buttonVolume.setTextOff(s);
			// The tag holds a Button that is shaded grey when the label is empty and red
			// otherwise.
			if(buttonVolume.getTag()!=null)		
		    	((Button)buttonVolume.getTag()).setBackgroundColor(s.equals("")? 0xffcccccc : 0xffff0000);
			
			Log.d(TAG, "refreshVolumeButtonOnCountDown, s="+s);
			
		}});
	}

	void updatetextViewClockA(final boolean noDelay){
		new Thread(new Runnable(){
		public void run(){
			// with a negative shift, wait until the shifted minute has actually turned
			if(timeshift<0 && !noDelay){
				try {
					Thread.sleep(500+Math.abs(timeshift)%60000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			runOnUiThread(new Runnable(){
			public void run(){
				if(dimmerFull.getVisibility()==View.VISIBLE){
					clockLableDim.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
					clockLableDim.invalidate();
				}
				if(OOS && newControllerDimCoverLL.getVisibility()==View.VISIBLE){
					((TextView)newControllerDimCoverLL.findViewById(R.id.newControllerClock))
						.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
					newControllerDimCoverLL.findViewById(R.id.newControllerClock).invalidate();
				}
				clockLablel.setText(_sdfWatchTimeWAM.format(new Date(System.currentTimeMillis()+timeshift)));
				clockLablel.invalidate();
				clockLablelAM.setText(_sdfWatchTimeAM.format(new Date(System.currentTimeMillis()+timeshift)));
				clockLablelAM.invalidate();
				if(nonInteractiveMode)
					((TextView)findViewById(R.id.nonInteractiveClock))
						.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
				if(newSystemScreenDimCoverLL!=null && newSystemScreenDimCoverLL.getVisibility()==View.VISIBLE){
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.minimapClock))
						.setText(_sdfWatchTimeMinimap.format(new Date(System.currentTimeMillis()+timeshift)));
					// highlight a clock shifted by more than 7 minutes
					if(Math.abs(timeshift)>420000)
						((TextView)findViewById(R.id.minimapClock)).setBackgroundColor(0xffff0000);
					else
						((TextView)findViewById(R.id.minimapClock)).setBackgroundColor(0);
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.minimapUptime))
						.setText(getRealUptime());
				}
			}});
		}}).start();
	}

	/**
	 * SystemClock.uptimeMillis stops during deep sleep, and seconds are dropped; 90061 s gives "1d
	 * 1h 1m".
	 */
	String getRealUptime(){
		long uptime = SystemClock.uptimeMillis()/1000;
		int d = (int) Math.floor(uptime/86400);
		uptime -= (long) (86400*d);
		int h = (int) Math.floor(uptime/3600);
		uptime = (uptime-h*3600)/60;
		return "Uptime: "+d+"d "+h+"h "+uptime+"m";
	}

	void toggleVisibilityForControllermodeViews(){
		boolean dark = prefs_default.getBoolean("schemeDark", false);
		// Opacity is reset only when the count buttons come back from being hidden by controller
		// mode: 0.5 in the dark scheme, 1.0 otherwise.
		if(!prefs_default.getBoolean("ledController", false) && buttonMinusOff.getVisibility()==View.INVISIBLE){
			setAlpha(buttonMinusOff, dark ? 0.5f : 1.0f);
			setAlpha(buttonMinusOn, dark ? 0.5f : 1.0f);
			setAlpha(buttonOn, dark ? 0.5f : 1.0f);
			setAlpha(buttonOff, dark ? 0.5f : 1.0f);
		}
		buttonMinusOff.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonMinusOn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonOn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonOff.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		indicatorNewRL.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonIndicatorArrowIn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonUpCoverLL.setVisibility(prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
		buttonDownCoverLL.setVisibility(prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.bridgeOn).setVisibility(
				!prefs_default.getBoolean("ledController", false) && !dark
				&& leftDotsLayout.getVisibility()==View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.bridgeOff).setVisibility(
				!prefs_default.getBoolean("ledController", false) && !dark
				&& leftDotsLayout.getVisibility()==View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		textViewTotalOn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE :
				prefs_default.getBoolean("hideStopLevelCounts", false) ? View.GONE : View.VISIBLE);
		textViewTotalOff.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE :
				!prefs_default.getBoolean("hidePaxloadAndOff", false)
				&& prefs_default.getBoolean("hideStopLevelCounts", false) ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttonOnAPCLL).setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.buttonOffAPCLL).setVisibility(!prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.INVISIBLE);
		// The tag must already hold an Integer. The cover shows only in controller mode with
		// ledControllerPlaybutton on (default true) and a tag of 1.
		buttonCenterCoverLL.setVisibility(!prefs_default.getBoolean("ledController", false)
				|| !prefs_default.getBoolean("ledControllerPlaybutton", true)
				|| ((Integer)buttonCenterCoverLL.getTag()).intValue()!=1 ? View.GONE : View.VISIBLE);
	}
	
	boolean sendAmp=false;

	int currRouteStopid=-1;

	/**
	 * These codes are accepted inside <...> language tags for the second and third door
	 * announcements.
	 */
	Set<String> supportedLanguages = new HashSet<String>(Arrays.asList("en", "ge", "de", "it", "sp", "es", "ru"));
	int lastTTSlang=-1;
	
}
