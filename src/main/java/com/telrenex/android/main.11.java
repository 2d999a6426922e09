package com.telrenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

public class main extends Activity implements OnLocationDetectectionListener,
								AudioManager.OnAudioFocusChangeListener,
								View.OnClickListener,
								View.OnTouchListener,
								SeekBar.OnSeekBarChangeListener,
								View.OnLongClickListener,
								CompoundButton.OnCheckedChangeListener {

	
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	
	ToggleButton buttonVolume;
	Button buttonOff;
	RelativeLayout buttonStopCurrent;
	ImageButton brightnessButton;
	

	
	//new controller
	Button newControllerOOSbuttonSettings;
	ImageButton newControllerOOSbuttonDriver;
	ImageButton newControllerOOSbuttonRoute;
	ToggleButton newControllerOOSbuttonStartstop;

	
	/**
	 * -1 means no route; any value <= 0 counts as unselected.
	 */
	int currentRouteId = -1;
	

	
	boolean nonInteractiveMode = false;

	public boolean onLongClick(View vi) {
		final View v = vi;
		if (v == findViewById(R.id.lockOutRL)) {
			lockOut(false);
		} else if (v == newControllerOOSbuttonSettings) {
			Intent i = new Intent(getApplicationContext(), assignment.class);
			startActivityForResult(i, 1);
			overridePendingTransition(R.anim.fade_left_bottom, R.anim.fade_stay);
		} else {
			if (v == brightnessButton) {
				// Toggle
				prefs_default.edit().putBoolean("schemeDark", !prefs_default.getBoolean("schemeDark", false)).apply();
				setColorScheme();
			}

			// Flicker
			v.setVisibility(View.INVISIBLE);
			v.invalidate();

			// Hide now and restore after 100 ms; the restore and post-click actions must run on
			// the UI thread.
			new Thread(new Runnable() {
	            public void run() {
	            	
	                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

	                runOnUiThread(new Runnable() {
	                    public void run() {
	                    	v.setVisibility(View.VISIBLE);
	                    	// Post click
	                    	if (v == buttonOff) {
	                    		

	                    		
	                    	} else if (v == buttonVolume) {
	                    		
	                    		// The log uses the state before the toggle below.
	                    		postIncidentLog(-1, buttonVolume.isChecked() ? "mute" : "unmute", false);
	                    		buttonVolume.setChecked(!buttonVolume.isChecked());
	                    		
	                    	} else
	                    	if (v == buttonStopCurrent) {
	                    		
	                    			toggleTimePointBigLayout();
	                    		
	                    		
	                    	} 
	                    	redrawIndicator();
	                    }
	                });
			   	}
		  	}).start();
		}

		// Returning true consumes the long press so no plain click follows it.
		return true;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == newControllerOOSbuttonStartstop){
			// A non-null tag marks a programmatic setChecked, so this listener ignores it instead
			// of reopening the dialog or rerunning the checks.
			if (newControllerOOSbuttonStartstop.getTag()!=null){
				return;
			}
			
			if (!isChecked){
				new AlertDialog.Builder(this)
			    .setTitle("Set " + prefs.getString("currentVehicleName", "") + " out of service?")
			    .setMessage("Are you sure?")
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	checkOutOfService(true, true);
			        	toggleNewControllerDimCoverLL(true);
			        }
			    })
			    .setNegativeButton("No", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Re-check the button under the tag guard so declining leaves the vehicle
			        	// in service without firing this listener again.
			        	newControllerOOSbuttonStartstop.setTag(1);
			        	newControllerOOSbuttonStartstop.setChecked(true);
			        	newControllerOOSbuttonStartstop.setTag(null);
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling (back or outside tap) is treated like "No".
						newControllerOOSbuttonStartstop.setTag(1);
			        	newControllerOOSbuttonStartstop.setChecked(true);
			        	newControllerOOSbuttonStartstop.setTag(null);
					}
				})
				.setCancelable(true)
			    .create()
			    .show();
			} else {
				
				// Going back into service needs both a route and a driver; if either is missing
				// the button is turned back off and nothing changes.
				if (!newOOSflowIsBadDriverAndRouteOnClose(true))
					{
						checkOutOfService(false, true);
						toggleNewControllerDimCoverLL(false);
					}
			}
		}
	}
	
	/**
	 * Returns true when the route (checked first) or the driver id is missing, i.e. <= 0. In
	 * nonInteractiveMode it still returns true but shows no toast, animation or button reset.
	 */
	boolean newOOSflowIsBadDriverAndRouteOnClose(boolean changeStateBack){
		boolean isBad = true;
		if (currentRouteId<=0){
			
			if (!nonInteractiveMode){
				if (changeStateBack){
					if (newControllerOOSbuttonStartstop!=null){
						newControllerOOSbuttonStartstop.setTag(1);
						newControllerOOSbuttonStartstop.setChecked(false);
						newControllerOOSbuttonStartstop.setTag(null);
					}
				}
				mytoast("Please select Route");
				if (newControllerOOSbuttonRoute!=null)
					animateMeBaloon(newControllerOOSbuttonRoute);
			}
		} else if (prefs.getInt("currentDriverId", -1)<=0 ){
			if (!nonInteractiveMode){
				if (changeStateBack){
					if (newControllerOOSbuttonStartstop!=null){
						newControllerOOSbuttonStartstop.setTag(1);
						newControllerOOSbuttonStartstop.setChecked(false);
						newControllerOOSbuttonStartstop.setTag(null);
					}		
				}
				mytoast("Please sign in Driver");
				if (newControllerOOSbuttonDriver!=null)
					animateMeBaloon(newControllerOOSbuttonDriver);
			}
		} else {
			isBad = false;
		}
		return isBad;
	}
}
