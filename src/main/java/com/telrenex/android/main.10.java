package com.telrenex.android;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import org.osmdroid.views.MapView;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener { 
	String TAG = "djd";
	
	Button 		buttonOn, buttonOff, buttonAlert, buttonTypeCancel, buttonStops, buttonTypes, buttonMinusOn, buttonMinusOff, 
				newControllerOOSbuttonClose, newControllerOOSbuttonSettings,
				buttonGroup, buttonGroupAmountMinus, buttonGroupAmountPlus, 
				buttonCacheMap;
	ImageButton newControllerOOSbuttonDriver, newControllerOOSbuttonRoute;
	ToggleButton newControllerOOSbuttonStartstop;
	Button dialogS1, dialogS2,dialogS3;
	EditText dialogE;
	ToggleButton dotSPK, dotWeb, dotWS, dotLED, dotGPS,
			dotAPC1,dotAPC2,dotAPC3,
			buttonVolume,
			buttonMapOnline, buttonMapVirtual, buttonMapRoute, buttonMapCircles, buttonLocateme;
	Button alertButtonCase0, alertButtonCase1, alertButtonSend, alertButtonCancel;
	TextView alertAttachVoiceTextView, textViewGroupAmount;
	ImageButton brightnessButton, camToggleButton, mapToggleButton;
	Button volumeMicButton, buttonLogin, buttonPickmeups;
	RelativeLayout alertBigLayout, buttonStopNext, buttonStopPrev, buttonStopCurrent, indicatorNewRL, etaBigLayout, typeBigLayout;
	RelativeLayout dimmerFull;
	RelativeLayout buttonAlertRL, typeBigLayoutScroll, groupBigLayout;
	RelativeLayout newControllerDimCoverLL;
	LinearLayout newControllerOOSLL;
	RelativeLayout pickmeupBigLayout;
	RelativeLayout volumeBigLayout;
	Button buttonIndicatorArrowIn;
	LinearLayout buttonCenterCoverLL, stopRequestLL;
	LinearLayout volumeBigScrollview;
	LinearLayout dimmer;
	
	Button pickmeupButtonOk;
	RelativeLayout buttonStopNext2;
	RelativeLayout indicatorBigLayout;
	
	Button etaButtonCancel, etaButtonOk;
	
	LinearLayout leftDotsLayout, alertBigScrollview;
	TextView currentRouteLabel;
	TextView logTextView;
	
	AlertDialog infoDialog;
	
	SharedPreferences prefs, prefs_default;
	
	boolean OOS = false;
	String alertAttachVoiceTextViewS = "";
	boolean showMap = true;
	airplane airplane;
	
	long LEDdisplay1Countdown = 0;
	Integer LEDdisplayPRcode = null;


	Camera mCamera=null;
	
	long loginClicked = 0;
	
	boolean GoInServiceAt1stop = false;
	boolean newOosFlow = true;
	boolean pauseHomeProtectionOnce = false;
	
	boolean dimmedFull = false;
	
	int currentRouteId = -1, currStopid = -1, currentTrip = -1;
	String defaultPassengerType = "one";
	int lastTypeButton = -1;
	
	ArrayList<Location> allStops = null;
	
	int onCount = 0, offCount = 0;
	
	boolean nonInteractiveMode = false;
	
	MapView mMapView = null;
	
	/**
	 * Both callbacks do nothing, but takePicture still receives them. A non-null shutter callback
	 * is what makes the camera play its shutter sound.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {}
	};
	
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {}
	};

	/**
	 * Single click handler for every view on this screen. A first if/else chain handles most
	 * views, and a second chain below runs after it on every click. undimForce() is always called
	 * at the end.
	 */
	public void buttonClick(final View v) {
		
		// Sent before any dispatch, so every tap counts as interaction, even on views handled by
		// no branch.
		sendBroadcast(new Intent("PassioServiceInteraction"));

		if (v == dimmer) {

			if (this.groupBigLayout.getVisibility() == View.VISIBLE) 
				toggleGroupBigLayout();
			if (this.typeBigLayout.getVisibility() == View.VISIBLE) 
				toggleTypeBigLayout();
			if (this.volumeBigLayout.getVisibility() == View.VISIBLE)
				toggleVolumeBigLayout();
			if (this.indicatorBigLayout.getVisibility() == View.VISIBLE)
				toggleIndicatorBigLayout();
			if (this.alertBigLayout.getVisibility() == View.VISIBLE) 
				toggleAlertBigLayout();
			if (this.etaBigLayout.getVisibility() == View.VISIBLE) 
				toggleTimePointBigLayout();
			if (this.pickmeupBigLayout.getVisibility() == View.VISIBLE) 
				getAllPickmeupRequests(true);
			
		} else if (v == dimmerFull) {
			
			hideDimmerFull(true);
			dimmedFull = false;

		} else if (v == buttonOn || v == buttonMinusOff) {
			
			if (groupBigLayout.getVisibility() == View.VISIBLE) {
				// The "0" prefix makes empty text parse as 0. For example, "" gives 0 and "12"
				// gives "012", which is 12.
				int a = Integer.parseInt("0"+textViewGroupAmount.getText());
				if (a > 0) {
					
					if (v == buttonOn) {
						recalcPaxLoad (a, 0, defaultPassengerType);
						// The fourth-from-last argument is "1" for entries in the on count and "0"
						// for the off count. The sign of the amount says whether the entry adds or
						// undoes.
						postPassLog (currStopid, "", a, -1, "", "1", defaultPassengerType, "");
					}
					else if (offCount >= a) {
						recalcPaxLoad (0, -a, defaultPassengerType);
						postPassLog (currStopid, "", -a, -1, "", "0", defaultPassengerType, "");
					}
					
				}
				// The group panel closes whether or not anything was recorded.
				toggleGroupBigLayout(); }
			
			else { 
				if (v == buttonOn) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (1, 0, getPassTypeByPos(lastTypeButton));
						postPassLog (currStopid, "", 1, -1, "", "1", getPassTypeByPos(lastTypeButton), "");
						
						// Both buttons on this side add 1 to the selected type's count. On the off
						// side, both subtract 1.
						incTypeCount(lastTypeButton, 1, true);
					} else {
						recalcPaxLoad (1, 0, defaultPassengerType);
						postPassLog (currStopid, "", 1, -1, "", "1", defaultPassengerType, "");
					}
				} else if (offCount > 0) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (0, -1, getPassTypeByPos(lastTypeButton));
						postPassLog (currStopid, "", -1, -1, "", "0", getPassTypeByPos(lastTypeButton), "");
						
						incTypeCount(lastTypeButton, 1, true);
					} else {
						recalcPaxLoad (0, -1, defaultPassengerType);
						postPassLog (currStopid, "", -1, -1, "", "0", defaultPassengerType, "");
					}
				}
			}
			
			redrawIndicator();
			
		} else if (v == buttonOff || v == buttonMinusOn) {
			
			if (groupBigLayout.getVisibility() == View.VISIBLE) {
				int a = Integer.parseInt("0"+textViewGroupAmount.getText());
				if (a > 0) {
					
					if (v == buttonOff) {
						recalcPaxLoad (0, a, defaultPassengerType); 
						postPassLog (currStopid, "", a, -1, "", "0", defaultPassengerType, "");
					} 
					else if (onCount >= a) {
						recalcPaxLoad (-a, 0, defaultPassengerType); 
						postPassLog (currStopid, "", -a, -1, "", "1", defaultPassengerType, "");
					}
					
				}
				toggleGroupBigLayout(); 
			}
			
			else {
				if (v == buttonOff) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (0, 1, getPassTypeByPos(lastTypeButton));	
						postPassLog (currStopid, "", 1, -1, "", "0", getPassTypeByPos(lastTypeButton), "");
						
						incTypeCount(lastTypeButton, -1, true);
					} else {
						recalcPaxLoad (0, 1, defaultPassengerType);	
						postPassLog (currStopid, "", 1, -1, "", "0", defaultPassengerType, "");
					}
				} else if (onCount > 0) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (-1, 0, getPassTypeByPos(lastTypeButton));	
						postPassLog (currStopid, "", -1, -1, "", "1", getPassTypeByPos(lastTypeButton), "");
						
						incTypeCount(lastTypeButton, -1, true);
					} else {
						recalcPaxLoad (-1, 0, defaultPassengerType);	
						postPassLog (currStopid, "", -1, -1, "", "1", defaultPassengerType, "");
					}
				}
			}
			
			redrawIndicator();
			
		} else if (v == buttonIndicatorArrowIn || v == indicatorBigLayout || v == indicatorNewRL) {
			
			toggleIndicatorBigLayout();
			
		} else if (v == buttonGroup) {
			
			toggleGroupBigLayout();
			
		} else if (v == typeBigLayout || v == buttonTypeCancel) {
			
			toggleTypeBigLayout();
			
		} else if (v == buttonAlert || v == buttonAlertRL) {
			
			Log.d(TAG, "main onclick buttonAlert! flashNewMessagesIndicator(false)="+flashNewMessagesIndicator(false));
			if (flashNewMessagesIndicator(false) > 0) {
				popupMessagesDialogOpenChat("", 0);
			} else {
				toggleAlertBigLayout();
			}
			
		} else if (v == this.stopRequestLL) {
			turnStopRequestTVoff();
			
		} else if (v == pickmeupButtonOk) {
			
			getAllPickmeupRequests(true);
			
		} else if (v == etaButtonOk || v == etaButtonCancel) {
			
			int i = -1;
			// The OK button's tag carries the chosen id. Without a tag, i stays -1.
			if (etaButtonOk.getTag() != null) i = (Integer) etaButtonOk.getTag();
			toggleTimePointBigLayout();
			if (prefs_default.getBoolean("ledController", false)) {
				// The bound is 0 when allStops is null, so the loop is skipped. The stop is
				// matched by its "id" extra and dispatched by its list index.
				for (int ii=0; ii < (allStops!=null?allStops.size():0); ii++)
					if (allStops.get(ii).getExtras().getInt("id") == i) {
						dispatch2stop(ii);
						break;
					}
			} else {
				// Cancel, or OK with no tag, only closes the panel.
				if (v == etaButtonOk && i >= 0) {
					currentTrip = i;
					jumpToStop(0, false, false);
				}
			}
			
		} else if (v == alertButtonCase0) {
			
			callCamera(true, true);
			
		} else if (v == alertButtonCase1) {
			
			recordIncidentVoiceProc();
			
		} else if (v == this.buttonVolume || v == volumeBigLayout || v == volumeBigScrollview) {
			// A ToggleButton flips itself on click. This flips it back, so the tap only opens or
			// closes the volume panel.
			if (v == buttonVolume) buttonVolume.setChecked(!buttonVolume.isChecked());
			toggleVolumeBigLayout();
			
		} else if ((v == this.dotAPC1 || v == this.dotAPC2||v == this.dotAPC3) && prefs_default.getBoolean("allowClickDot", false)) {
			animateMe(v, null, 100, 0.8f, 1.0f);
			dotAPC1.setChecked(false);dotAPC2.setChecked(false);dotAPC3.setChecked(false);
			mytoast("Check APC device...");
			startService(new Intent(getApplicationContext(), sendService.class).putExtra("checkAPC", true));
		} else if (v == this.buttonStops) {
			
			toggleTimePointBigLayout();
			
		} else if (v == this.buttonTypes) {
			
			// In kiosk mode, the kiosk activity replaces the type panel.
			if (prefs_default.getBoolean("kioskMode", false)) {
				Intent intentP = new Intent(getApplicationContext(), kiosk.class);
                startActivityForResult(intentP, 999);
			} else 
				toggleTypeBigLayout();
			
		} else if (v == this.buttonLogin) {
			loginClicked++;
			if (leftDotsLayout.getVisibility() == View.VISIBLE) {
				if (newOosFlow) {
					toggleNewControllerDimCoverLL(true);
				} else {
					Intent intentP = new Intent(getApplicationContext(), assignment.class);
                	startActivityForResult(intentP, 1);
                	overridePendingTransition(R.anim.fade_left_bottom, R.anim.fade_stay);
				}
				if (nonInteractiveMode) {
					showNonInteractiveDimmer();
				}

			} else
				toggleMap(true);
		
		} else if (v == newControllerOOSbuttonClose) {
			
			// The || short-circuits, so newOOSflowIsBadDriverAndRouteOnClose is not called while
			// OOS is true.
			toggleNewControllerDimCoverLL (OOS || newOOSflowIsBadDriverAndRouteOnClose(false) );
		
		} else if (v == newControllerOOSbuttonStartstop) {
			
			// nothing to do in this chain for the start/stop toggle

		 } else if (v == newControllerOOSLL) {
			newControllerOOSbuttonStartstop.setChecked(false);
			newControllerOOSLL.setVisibility(View.GONE);
			newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL).setVisibility(View.VISIBLE);
				
       } else if (v == newControllerOOSbuttonSettings) {
   		   Log.d(TAG, "onClick calls toggleNewSystemScreenDimCoverLL");
   		   toggleNewSystemScreenDimCoverLL(true);
   		   
       } else if (v == newControllerOOSbuttonDriver) {		    	
    	   String dS = prefs.getString("currentDriverName", "");
			   if (dS.equals("")) {
					Intent intentP = new Intent(getApplicationContext(), drivers.class);
    	    		intentP.putExtra("returnToMain", true);
    	    		startActivityForResult(intentP, 999);
		   	    	// The cover is only toggled when not OOS. The same rule applies after checkout
		   	    	// and route selection.
		   	    	if (!OOS) toggleNewControllerDimCoverLL(false);
			    } else {
			    	
			    	new AlertDialog.Builder(main.this)
			        	.setTitle(dS+" check out?")
			        	.setMessage("Are you sure?")
			        	
			        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        		  public void onClick(DialogInterface dialog, int whichButton) {
			        			  checkOutDriver();
			        			  if (!OOS) toggleNewControllerDimCoverLL(false);
			        			  }
			        	    })
			        	    .setNegativeButton("No", new DialogInterface.OnClickListener() {
			        		  public void onClick(DialogInterface dialog, int whichButton) {
			        			  //do nothing
			        			  }
			        			  })
			        			  .create()
			        			  .show();
			    }
		    
        } else if (v == newControllerOOSbuttonRoute) {
		   		Log.d(TAG, "onClick: newControllerOOSbuttonRoute click calls routes.class");
		   		Intent intentP = new Intent(getApplicationContext(), routes.class);
	    		intentP.putExtra("returnToMain", true);
	    		startActivityForResult(intentP, 999);
	    		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
       			if (!OOS) toggleNewControllerDimCoverLL(false);
       } else if (v == findViewById(R.id.nonInteractiveDebug)) {
    	   
    	   // The view's tag records whether it is expanded. Null means the 50x50 corner and 1
    	   // means full screen with a state dump.
    	   if (v.getTag() == null) {
    		   v.setTag(1);
    		   ((TextView)v).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    		   nonInteractiveDebugLog("\nOOS? "+OOS+
    	   				"\nGo InService at 1st stop? "+GoInServiceAt1stop+
    	   				"\nCurrent stop position="+prefs.getInt("currentStopPosition", -1)+", currentRouteId="+currentRouteId+
    	   				"\nCurrent trip="+currentTrip+"\n");
    		   ((TextView)findViewById(R.id.nonInteractiveDebug)).setBackgroundColor(Color.BLACK);
    		   shouldWeAutoGoIS(false);
    	   } else {
    		   v.setTag(null);
    		   ((TextView)v).setLayoutParams(new RelativeLayout.LayoutParams(50, 50));
    		   ((TextView)findViewById(R.id.nonInteractiveDebug)).setBackgroundColor(Color.parseColor("#292929"));
    	   }
    	   
       } else if (v == this.buttonPickmeups) {
    	   		    	   
    	   getAllPickmeupRequests(true);
    	   
       } else if (v == findViewById(R.id.mapButtonsButton)) {
    	   
    	   findViewById(R.id.mapButtonsLL).setVisibility(findViewById(R.id.mapButtonsLL).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    	   
       } else if (v.getId() == R.id.nonInteractiveDimmer) {	
    	   
    	   if (!prefs.getBoolean("nonInteractiveModePINpassed", false)) {
    		   	Log.d(TAG, "main calls pinDialog");
    		   
    		    // Raised before leaving for the PIN activity, as also before opening system Wi-Fi
    		    // settings below.
    		    pauseHomeProtectionOnce = true;
    		    startActivity(new Intent(getApplicationContext(), pinDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    		   
    	   } else {
    		   findViewById(R.id.nonInteractiveDimmer).setVisibility(View.GONE);

    	   }
    	   
       } else if (v == findViewById(R.id.buttonLedcontrollerPlay)) {
    	   
    	   // The cover's tag must already hold an Integer, or unboxing throws. 1 means shown, and
    	   // it is set to 0 when hidden.
    	   if ( ((Integer)buttonCenterCoverLL.getTag()) == 1 ) {
	   			   buttonCenterCoverLL.setVisibility(View.GONE);
	   			   buttonCenterCoverLL.setTag(0);		   
	   	   }
	   	   onResumeUpdateUI();
    	   jumpToStop(0, true, true);
    	   
       } else { // buttons identified by their tag ranges
    	   // Tags in the thousands select a family: 1000s load presets, 2000s numpad, 3000s
    	   // passenger types, 4000s announcements, 5000s incidents. dotLED is excluded because the
    	   // second chain handles it.
    	   if (v.getTag() != null && v != dotLED) {

    		   int i = 0;
    		   try {
    			   i = (Integer) v.getTag(); 
    		   } catch (Exception e) {
    			   Log.e(TAG, "buttonClick: view.getTag ("+v.getTag()+") execption with "+v.getClass().getName()+": "+e.toString());
    		   }
    		   if (i >= 1000 && i < 2000) { // adjusting pax load
    			   i = i - 1000;
    			   float percent = -1;
    			   // Offsets 0..6 map to 100%, 90%, 75%, 50%, 25%, 10% and 0%. Any other offset
    			   // leaves -1.
    			   switch (i) {
    			   case 0: percent = (float) 1; break;
    			   case 1: percent = (float) 0.9; break;
    			   case 2: percent = (float) 0.75; break;
    			   case 3: percent = (float) 0.50; break;
    			   case 4: percent = (float) 0.25; break;
    			   case 5: percent = (float) 0.1; break;
    			   case 6: percent = (float) 0; break;
    			   }
    			   recalcPaxLoadBase(percent, "");
    			   
    			   toggleIndicatorBigLayout();
    			   
    		   } else if (i >= 2000 && i < 3000) { // numpad
    			   i = i - 2000;
    			   // Tag 2067 is the clear key.
    			   if (i == 67) { // Clr button
    				   textViewGroupAmount.setText("");
    				  } else {
    					  String s = textViewGroupAmount.getText().toString();
    					  // The text holds at most two digits. A digit is appended only to a
    					  // single-character value. For example, "4" then 7 gives "47", and then 2
    					  // gives "2".
    					  if (s.equalsIgnoreCase("") || s.length() > 1 || i > 9) s = ""+i;
    					  else s += i;
    					  
    					  textViewGroupAmount.setText(s);
    				  }
    			   
    		   } else if (i >= 3000 && i < 4000) { // type buttons
    			   i = i - 3000;
    			   
    			   this.lastTypeButton = i;
    			   for (int ii=0; ii<typeBigLayoutScroll.getChildCount(); ii++) {
      				  View vv = typeBigLayoutScroll.getChildAt(ii);
      				  // Only views whose class is exactly LinearLayout are deselected. The clicked
      				  // view is cast to LinearLayout, so type buttons must be one.
      				  if (vv.getClass().getSimpleName().equalsIgnoreCase("LinearLayout")) {
      					  vv = (LinearLayout) vv;
      					 ((LinearLayout) vv).setSelected(false); 
      				  }
				   }
    			   ((LinearLayout)v).setSelected(true);
    			   animateMeBaloon(v);
    			   
    		   } else if (i >= 4000 && i < 5000) { // announcements
    			   i = i - 4000;
    			   // A null tag on the mic button means the volume panel is closed there, so it is
    			   // toggled before the announcement plays.
    			   if (volumeMicButton.getTag() == null) { 
    				   toggleVolumeBigLayout();
    			   }
    			   sayAnn(i, v);
    		   } else if (i >= 5000 && i < 6000) { // Incidents
	   			   // The send button carries the full tag of the selected incident button, set
	   			   // below, so it lands in this range too. For example, a selected tag of 5003
	   			   // gives position 3.
	   			   if (v == this.alertButtonSend) {
	   				   i = i - 5000;
	   				   int it = getInciTypeByPos(i);
	   				   if (it < 0) mytoast("Select incident");
	   				   else {
	   					   // The voice note text is captured before the incident is posted.
	   					   alertAttachVoiceTextViewS = alertAttachVoiceTextView.getText().toString();
	   					   postIncidentLog(it, "", true);
	   				   }
	   			   } else {
	   				   animateMe (v, null, 200, 0.9f, 1);
	   			   
	   				   for (int ii=0; ii<alertBigScrollview.getChildCount(); ii++) {
	   					  View vv = alertBigScrollview.getChildAt(ii);
	   					  if (vv.getClass().getSimpleName().equalsIgnoreCase("Button")) {
	   						 vv.setSelected(false); 
	   					  }
					   }
					   v.setSelected(true);
					   this.alertButtonSend.setVisibility(View.VISIBLE);
					   // The value stored here is the unsubtracted 5000-range tag.
					   this.alertButtonSend.setTag(i);
					   animateMe (this.alertButtonSend, null, 500, 0.1f, 1);
	   			   }
    		   }
    		   
    	   }

       }
		
		// This second chain runs for every click, even one already handled above.
		if (v == alertButtonCancel) {
			
			toggleAlertBigLayout();
			
		} else if (v == buttonStopCurrent) {
			
			// nothing to do for the current stop button
			
		} else if (v == buttonStopPrev || v == buttonStopNext || v == buttonStopNext2) {
			
			currentRouteLabel.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 100 ms later. Prev moves by -1, and either next button moves by +1.
					jumpToStop(v != buttonStopNext && v != buttonStopNext2 ? -1 : 1, prefs_default.getBoolean("playAnnOnManual", false), false);
				}
			}, 100);
			
		} else if (v == buttonGroupAmountMinus || v == buttonGroupAmountPlus) {
			
			int a = Integer.parseInt("0"+textViewGroupAmount.getText());
			// Minus stops at 1, and plus has no upper limit. Empty text followed by plus gives 1.
			if (v == buttonGroupAmountMinus && a > 1) a--;
			else if (v == buttonGroupAmountPlus) a++;
			textViewGroupAmount.setText(""+a);
			
		} else if (v == brightnessButton) {
			
			animateMe(v, null, 100, 0.8f, 1.0f);
			setBrightness(true, false);
			
		} else if (v == mapToggleButton) {
			
			// Each map is toggled directly only when its state matches the "showBrilabexMap" choice.
			// Otherwise the user is asked.
			if (showMap && !prefs_default.getBoolean("showBrilabexMap", false)) {
				toggleMap(true);
			} else if (!showMap && prefs_default.getBoolean("showBrilabexMap", false)) {
				clickMapBrilabexToggleButton();
			} else {
				new AlertDialog.Builder(main.this)
					.setTitle("Select map")
					.setMessage("Integrated Open Streets Map or external Brilabex navigation?")
					.setPositiveButton("Local", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							toggleMap(true);
						}
					})
					.setNeutralButton("Brilabex", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							clickMapBrilabexToggleButton();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//do nothing
						}
					})
					.setCancelable(true)
					.create()
					.show();
			}
			
		} else if (v == camToggleButton) {
			
			toggleMap(false);
			
		} else if (v == buttonLocateme) {
			
			mytoast(""+(buttonLocateme.isChecked() ? "Track me" : "Stop tracking me"));
			if (buttonLocateme.isChecked()) locateMe();
			
		} else if (v == buttonCacheMap) {
			
			cacheMap();
			
		} else if (v == buttonMapOnline) {
			
			// Going online needs both the "mapUseDataConnection" preference and a live connection.
			// If either is missing, the button is unchecked again.
			if (buttonMapOnline.isChecked()) {
				if (!prefs_default.getBoolean("mapUseDataConnection", false)) {
					mytoast("Forbidden. Enable in Preferences");
					buttonMapOnline.setChecked(false);
				} else if (!isOnline()) {
					mytoast("You're offline");
					buttonMapOnline.setChecked(false);
				}
			}
			// The map's data use always follows the button's final state.
			mMapView.setUseDataConnection(buttonMapOnline.isChecked());
			mytoast("Map is "+(buttonMapOnline.isChecked() ? "on" : "off")+"line now ("+(buttonMapOnline.isChecked() ? "no " : "")+"cache)");
			
		} else if (v == buttonMapRoute) {
			
			drawGeneralRouteAndStops(buttonMapRoute.isChecked());
			
		} else if (v == buttonMapCircles) {
			
			redrawNodemarkersOnZoom();
			mytoast("Stop raduis is "+(buttonMapCircles.isChecked() ? "real (may be slow)" : "nominal"));
			
		} else if (v == buttonMapVirtual) {
			
			// Any pending message 3 is dropped first. A virtual run restarts only when the button
			// is checked.
			mHandler.removeMessages(3);
			if (buttonMapVirtual.isChecked()) virtualRunDialogs(0);
			
		} else if (v == dotGPS) {
			
			// The GPS dot is forced unchecked now and again 100 ms later, so a tap never leaves it
			// checked.
			dotGPS.setChecked(false);
			dotGPS.postDelayed(new Runnable() {
				@Override
				public void run() {
					dotGPS.setChecked(false);
					dotGPS.invalidate();
				}
			}, 100);
			if (prefs_default.getBoolean("allowClickDot", false)) showGPSinfo(true);
			
		} else if (v == dotWS) {
			
			animateMe(v, null, 100, 0.8f, 1.0f);
			dotWS.setChecked(false);
			
		} else if (v == dotSPK && prefs_default.getBoolean("allowClickDot", false)) {
			
			mytoast("Toggles speakers of the REI Amplifier");
			// The button has already flipped when this reads it. The posted runnable restores the
			// state from before the tap.
			final boolean dotSPKchecked = dotSPK.isChecked();
			dotSPK.postDelayed(new Runnable() {
				@Override
				public void run() {
					dotSPK.setChecked(!dotSPKchecked);
				}
			}, 50);
			
		} else if (v == dotLED && prefs_default.getBoolean("allowClickDot", false)) {
			
			final boolean dotLEDchecked = dotLED.isChecked();
			dotLED.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "dotLED.setChecked1("+!dotLEDchecked+");");
					dotLED.setChecked(!dotLEDchecked);
				}
			}, 50);
			Log.d(TAG, "dotLED calls sendLEDpermanentInfo 1");
			sendLEDpermanentInfo(false, true);
			
		} else if (v == volumeMicButton) {
			
			toggleVolumeMicPanel();
			
		} else if (prefs_default.getBoolean("showCamera", false) && v == findViewById(R.id.camShutter)) {
			
			// mCamera must have been opened before this runs, or the call fails.
			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
			
		} else if (v == dotWeb && prefs_default.getBoolean("allowClickDot", false)) {
			
			final boolean dotWEBchecked = dotWeb.isChecked();
			dotWeb.postDelayed(new Runnable() {
				@Override
				public void run() {
					dotWeb.setChecked(!dotWEBchecked);
				}
			}, 50);
			// dotWEBchecked is the flipped state, so the title names the opposite of the pre-tap
			// state. The dialog buttons read isChecked() after the restore and request its
			// opposite.
			new AlertDialog.Builder(main.this)
				.setTitle("Toggle internet "+(!dotWEBchecked ? "off" : "on")+"?")
				.setMessage((dotWeb.getCurrentTextColor() == Color.RED ? "RED means last data transfer fails!\n\n" : "")+trafficMeter(false, false))
				.setPositiveButton("WiFi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(getApplicationContext(), sendService.class);
						intent.putExtra("turnOnWifi", true);
						intent.putExtra("turnOn", !dotWeb.isChecked());
						getApplicationContext().startService(intent);
					}
				})
				.setNeutralButton("3G", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(getApplicationContext(), sendService.class);
						intent.putExtra("turnOn3G", true);
						intent.putExtra("turnOn", !dotWeb.isChecked());
						getApplicationContext().startService(intent);
					}
				})
				.setNegativeButton(prefs_default.getBoolean("austerity", false) ? "Airplane mode" : "System", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (prefs_default.getBoolean("austerity", false)) {
							// In austerity mode, the negative button toggles airplane mode instead
							// of opening settings.
							airplane.toggle(dotWeb.isChecked());
						} else {
							pauseHomeProtectionOnce = true;
							Intent settings = new Intent("android.settings.WIFI_SETTINGS");
							try {
								settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(settings);
							} catch (Exception e) {
								// If the settings action can't start, an explicit settings
								// component is tried instead.
								e.printStackTrace();
								settings.setClassName("com.android.settings", "com.android.settings.wifi.Setting??s_Wifi_Settings");
								startActivity(settings);
							}
						}
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dotWeb.setEnabled(true);
					}
				})
				.create()
				.show();
			
		} else if (v == dialogS1 || v == dialogS3) {
			
			int n = 0;
			try {
				// Empty or non-numeric input leaves n at 0.
				n = Integer.parseInt("0"+dialogE.getText().toString());
			} catch (NumberFormatException e2) {
				e2.printStackTrace();
			}
			if (n >= 0) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				infoDialog.dismiss();
				if (dialogS1.getTag() != null) {
					// Tag 3 sets the countdown n minutes from now. For example, n=5 adds 300000
					// ms.
					if (((Integer) dialogS1.getTag()) == 3) {
						Log.d(TAG, "onClick: will set countdown");
						LEDdisplay1Countdown = System.currentTimeMillis() + n*60*1000;
					} else if (((Integer) dialogS1.getTag()) == 4) {
						// Tag 4 stores the number and sends it to the LED service and display.
						Log.d(TAG, "onClick: will send Luminator PR code");
						LEDdisplayPRcode = n;
						startService(new Intent("PassioLEDmsgToServiceInt").putExtra("drivercode", n));
						sendBroadcast(new Intent("PassioServiceFromLED").putExtra("msg", "   Luminator PR code "+n));
					}
					// Only reached when dialogS1 has a tag.
					refreshVolumeButtonOnCountDown();
				}
			} else {
				mytoast("Wrong number");
				dialogE.setText("");
			}
			
		} else if (v == dialogS2) {
			
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			infoDialog.dismiss();
			
		} else if (v == findViewById(R.id.debugButton1)) {
			
			logTextView.setVisibility(logTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", "\n\nSelf test: log text view toggled\n--------------------\n"));
			
		} else if (v == findViewById(R.id.debugButton2)) {
			
			int rawId = getResources().getIdentifier("beep1", "raw", getPackageName());
			Log.d(TAG, "trying to play "+rawId);
			// getIdentifier returns 0 when the resource doesn't exist, so nothing is played then.
			if (rawId > 0) {
				String fileName = "android.resource://"+getPackageName()+"/"+rawId;
				Intent intent1 = new Intent("com.telrenex.android.action.TOGGLE");
				intent1.putExtra("fileName", fileName);
				intent1.putExtra("id", 0);
				startService(intent1);
			}
			
		}
		
		// Runs after both chains, for every click.
		undimForce();
	}
}
