package com.telrenex.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener,
		                                      OnLocationDetectectionListener,
		                                      AudioManager.OnAudioFocusChangeListener,
		                                      View.OnTouchListener,
		                                      SeekBar.OnSeekBarChangeListener,
		                                      CompoundButton.OnCheckedChangeListener {
	
	public static AudioManager audioManager;
	SharedPreferences prefs_default;	
	ExtAudioRecorder extAudioRecorder;
	String TAG = "djd";
	SoundPool soundPool;
	int beepSoundIdStopRequest = -1, beepSoundIdStopRequest2 = -1;
	
	int GPIOscanningDoor1 = 0, 
				GPIOscanningDoor2,
				GPIOscanningDoor3,
				GPIOscanningDoor4,
				GPIOscanningV = 0,
				GPIOscanningPanic,
				GPIOscanningStopRequest,
				GPIOscanningStopRequest2,
				GPIOscanningReverse;

	
	boolean initDoorsGPIOthreadRun = false;
	boolean cameraCalled = false;
	int panicMode = 0;
	boolean annDoorConsumed = false;
	boolean stoprequestDoorConsumed = false;
	boolean sendLed = false;
	int doorTrigger = 0;
	int doorState = 0; //0 opened, 1 closed
	float density;
	LinearLayout stopRequestLL;

	void initDoorsGPIO() {
		boolean checkDoors = prefs_default.getBoolean("checkDoors", false);
		if (checkDoors) {
			// Integer.decode also accepts hex ("0x..") and octal (leading "0") pin numbers, and
			// throws NumberFormatException on a value that is not a number. A pin of 0 means the
			// input is not scanned.
			GPIOscanningDoor1 = Integer.decode( prefs_default.getString("gpioForDoor1", "0") );
			GPIOscanningDoor2 = Integer.decode( prefs_default.getString("gpioForDoor2", "0") );
			GPIOscanningDoor3 = Integer.decode( prefs_default.getString("gpioForDoor3", "0") );
			GPIOscanningDoor4 = Integer.decode( prefs_default.getString("gpioForDoor4", "0") );
			// The panic pin is scanned only when sendLed is already true at the time of this call
			// and ledPanic is enabled; otherwise it stays 0.
			GPIOscanningPanic = (sendLed && prefs_default.getBoolean("ledPanic", false)) ?  Integer.decode( prefs_default.getString("gpioForPanic", "0") )  :  0;
			
			boolean ledStopRequest = prefs_default.getBoolean("ledStopRequest", false);
			if (ledStopRequest) {
				GPIOscanningStopRequest 		= Integer.decode( prefs_default.getString("gpioForStopRequest1", "0") );
				GPIOscanningStopRequest2 		= Integer.decode( prefs_default.getString("gpioForStopRequest2", "0") );
			}
			else {
				GPIOscanningStopRequest 		= 0;
				GPIOscanningStopRequest2 		= 0;
			}
			
			GPIOscanningReverse 			= Integer.decode( prefs_default.getString("gpioForRearcam", "0") );
			
			if (GPIOscanningDoor1>0 || GPIOscanningDoor2>0 || GPIOscanningDoor3>0 || GPIOscanningDoor4>0 || 
					GPIOscanningPanic>0 || GPIOscanningStopRequest>0 || GPIOscanningReverse>0) 
			if (!initDoorsGPIOthreadRun) {
				initDoorsGPIOthreadRun = true; 

				((LinearLayout) findViewById(R.id.doorsStatusTV)).setVisibility(View.VISIBLE);
		        //3 volts up
				GPIOscanningV = Integer.decode( prefs_default.getString("gpioFor3volts", "0") );
		        // The 3 V line is raised before the threads start and lowered only after the
		        // door/panic loop ends.
		        if (GPIOscanningV>0) {
		        	toggleGPIO(GPIOscanningV, true);
		    		Log.d(TAG, "GPIO power +3 raise");
		        }
				
				new Thread(new Runnable() { public void run(){
					// This runs only if a stop-request pin is set. It polls every 50 ms until the
					// flag is cleared.
					while (initDoorsGPIOthreadRun && (GPIOscanningStopRequest>0 || GPIOscanningStopRequest2>0)) {
						try {   Thread.sleep(50);   } catch (Exception e){	e.printStackTrace();	}
						final boolean req1 = getGPIOinput(GPIOscanningStopRequest, false);
						final boolean req2 = getGPIOinput(GPIOscanningStopRequest2, false);
						// It keeps posting while the blinker is visible, even with no press, so
						// the blink counter keeps advancing.
						if (req1 || req2 || stopRequestLL.getVisibility() != View.GONE) {
							runOnUiThread(new Runnable() { public void run() {
								if (req1 || req2) {
						    		Log.d(TAG, "main: initDoorsGPIO thread: pressed "+req1+"/"+req2+", soundable "+beepSoundIdStopRequest+"/"+beepSoundIdStopRequest2);									
								}
								
								//bell
					    		if (req1 && beepSoundIdStopRequest > 0) {
				    				Log.d(TAG, "initDoorsGPIO Thread GPIOscanningStopRequest");
				    				
									// The recorder's ignore flag is raised before focus is taken
									// and the chime starts. It is released through
									// clearIgnoring(3000).
									if (extAudioRecorder != null) { extAudioRecorder.ignoreRecord = true; }
				    				// SoundPool.play returns at once, so the transient may-duck
				    				// focus is held only briefly around the call.
				    				audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				    	    		soundPool.play(beepSoundIdStopRequest, 1f, 1f, 1, 0, 1f); //do not loop
				    				if (extAudioRecorder != null) { extAudioRecorder.clearIgnoring(3000); }
				    				audioManager.abandonAudioFocus(main.this);
				    				// Setting the id to -1 makes each chime play once. It plays
				    				// again only after the id is set back to a positive value.
				    				beepSoundIdStopRequest = -1;
					    		}
					    		if (req2 && beepSoundIdStopRequest2 > 0) {
				    				Log.d(TAG, "initDoorsGPIO Thread GPIOscanningStopRequest2");
				    				
									if (extAudioRecorder != null) { extAudioRecorder.ignoreRecord = true; }
				    				audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				    	    		soundPool.play(beepSoundIdStopRequest2, 1f, 1f, 1, 0, 1f); //do not loop
				    				if (extAudioRecorder != null) { extAudioRecorder.clearIgnoring(3000); }
				    				audioManager.abandonAudioFocus(main.this);
				    				beepSoundIdStopRequest2 = -1;
					    		}
					    		
					    		//blinker
					    		if (stopRequestLL.getVisibility() == View.GONE) {
									// Showing the blinker re-arms stoprequestDoorConsumed, so a
									// later door close can act on it again.
									stoprequestDoorConsumed = false;
									stopRequestLL.setVisibility(View.VISIBLE);
									findViewById(R.id.bottomTextLayout1).setVisibility(View.GONE);
									findViewById(R.id.currentRouteLL).setVisibility(View.GONE);
									sendLEDpermanentInfo(false, false);
									// The icon is shown only if input 2 is pressed at the moment
									// the blinker first appears.
									if (req2) {
										stopRequestLL.findViewById(R.id.stopRequestIco).setVisibility(View.VISIBLE);
									}
					    		}
								// The tag must already hold an Integer, or the cast and unboxing
								// fail. The text toggles on every 5th tick, about every 250 ms at
								// 50 ms polling.
								if (((Integer)stopRequestLL.getTag()) == 0) {
									String txt = ((TextView) stopRequestLL.findViewById(R.id.stopRequestTV)).getText().toString();
									((TextView)stopRequestLL.findViewById(R.id.stopRequestTV)).setText(txt.equals("") ? "STOP REQUEST" : "");
								}
								// The counter cycles 0..4.
								stopRequestLL.setTag( (( ((Integer)stopRequestLL.getTag())+1 )%5) );
							}});
						}
					}
				}} ).start();
				
				new Thread(new Runnable() { public void run(){
					// This is never below 2, so each indicator is at most 33 dp wide; with 4
					// doors, 66/4 gives 16.5 dp before truncation. The doorsgpioamount>0 checks
					// therefore always pass.
					int doorsgpioamount = Math.max(2, (GPIOscanningDoor1>0?1:0) + (GPIOscanningDoor2>0?1:0) + (GPIOscanningDoor3>0?1:0) + (GPIOscanningDoor4>0?1:0) );	
					final LinearLayout.LayoutParams doorIndicatorLP = new LinearLayout.LayoutParams( (int)(66f*density/doorsgpioamount), (int)(18f*density)  );
					doorIndicatorLP.setMargins((int)(2f*density), (int)(2f*density), (int)(2f*density), (int)(2f*density));
					while (initDoorsGPIOthreadRun && (doorsgpioamount>0 || GPIOscanningReverse>0 || GPIOscanningPanic>0) ) {
						try {   Thread.sleep(1000);   } catch (Exception e) {	e.printStackTrace();	}
						runOnUiThread(new Runnable() { public void run(){
							//doors
							if (doorsgpioamount>0) {
								((LinearLayout) findViewById(R.id.doorsStatusTV)).removeAllViews();
								
								if (GPIOscanningDoor1>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									// The "D" prefix is dropped only when all four doors are
									// scanned.
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"1" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									// A checked indicator means closed (doorState 1), after the
									// optional invertDoors flip.
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor1, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									// Only trigger mode 2 lets door state fire the announcement or
									// clear the stop request. The consumed flags gate each action.
									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
								
								if (GPIOscanningDoor2>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"2" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor2, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
								
								if (GPIOscanningDoor3>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"3" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor3, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
								
								if (GPIOscanningDoor4>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"4" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor4, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
							}
							
							//GPIOscanningReverse
							if (GPIOscanningReverse>0) {
								boolean g = getGPIOinput(GPIOscanningReverse, false);
								// callCamera is called only when the pin level differs from
								// cameraCalled.
								if (!cameraCalled && g) {
					    			callCamera(true, false);
					    		}
								else if (cameraCalled && !g) {
					    			callCamera(false, false);
								}
							}
							
							//GPIOscanningPanic
							if (GPIOscanningPanic>0) {
								// The label is picked before the increment, so it alternates each
								// second while held. The colour uses the incremented value: 0
								// gives "PANIC" in red, 1 gives "PANIC CALL 911" in blue.
								String panicLabel = panicMode%2==0 ? "PANIC" : "PANIC CALL 911";
								if (getGPIOinput(GPIOscanningPanic, false)) {
									sendPanicToABCLEDs( panicLabel );
									panicMode++;
									if (prefs_default.getBoolean("warnPanic", false)) {
										findViewById(R.id.panicTV).setVisibility(View.VISIBLE);
										findViewById(R.id.bottomTextLayout1).setVisibility(View.GONE);
										findViewById(R.id.currentRouteLL).setVisibility(View.GONE);
										((TextView)findViewById(R.id.panicTV)).setText("\uf071 "+panicLabel);
										((TextView)findViewById(R.id.panicTV)).setTextColor(panicMode%2==0?Color.BLUE:Color.RED);
									}
								}
								else if (panicMode>0) {
									panicMode = 0;
									sendPanicToABCLEDs("    ");
									if (prefs_default.getBoolean("warnPanic", false)) {
										findViewById(R.id.panicTV).setVisibility(View.GONE);
										Log.d(TAG, "bottomTextLayout1 show1");
										findViewById(R.id.bottomTextLayout1).setVisibility(View.VISIBLE);
										findViewById(R.id.currentRouteLL).setVisibility(View.VISIBLE);
									}
								}
							}
							
						}});
					}
					
					//3 volts down
					if (GPIOscanningV>0) {
						toggleGPIO(GPIOscanningV, false);
			    		Log.d(TAG, "GPIO power +3 down");
			        }
				}} ).start();
			}
		}
		else {
			// Clearing the flag ends both polling loops, and the pins are zeroed.
			initDoorsGPIOthreadRun = false;
			GPIOscanningDoor1 = 0; 
			GPIOscanningDoor2 = 0;
			GPIOscanningDoor3 = 0;
			GPIOscanningDoor4 = 0;
			GPIOscanningPanic = 0;
			GPIOscanningStopRequest =  0;
			GPIOscanningStopRequest2 =  0;
			GPIOscanningReverse =  0;
			
			((LinearLayout) findViewById(R.id.doorsStatusTV)).setVisibility(View.GONE);
		}
	}
}
