/*
 * Wraps Android's LocationManager to feed location fixes and GPS status messages to two
 * OnLocationDetectectionListener callbacks. startLocating registers separate GPS and network
 * listeners, shows a settings dialog when neither provider is on, and can schedule a one-off
 * fallback to the last known fix. Both listeners write the shared currentLocation field. GPS fixes
 * are forwarded as they arrive, while network fixes are forwarded only when GPS was off at start.
 * Status messages reach the second listener as Locations with an empty provider and a
 * "statusString" extra. removeUpdates relies on startLocating having run first, since that is
 * where locationManager is obtained.
 */
package com.telrenex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MyLocationManager {

	String TAG = "djd";

	private LocationManager locationManager;
	private Context mContext;
	public boolean isGPSEnabled;
	public boolean isNetworkEnabled;
	public Location currentLocation;
	/**
	 * A distance of zero means GPS updates are paced by time alone, every 3000 ms.
	 */
	public long MIN_DISTANCE_CHANGE_FOR_UPDATES_FOR_GPS = 0; //meters
	public long MIN_TIME_BW_UPDATES_OF_GPS = 3000; // milliseconds
	private long MIN_DISTANCE_CHANGE_FOR_UPDATES_FOR_NETWORK = 2; //meters
	public long MIN_TIME_BW_UPDATES_OF_NETWORK = 10000; // milliseconds
	/**
	 * Set around each GPS write to currentLocation; the network listener skips its own write while
	 * it is true.
	 */
	private boolean isLocationManagerBusy;
	private OnLocationDetectectionListener mListener;
	private OnLocationDetectectionListener mListenerStatus;
	/**
	 * When true, startLocating schedules the 3-second last-known-location fallback.
	 */
	boolean getLastKnownLocation;
	/**
	 * Last GPS status code seen. It starts at -1 so the first real status always counts as a
	 * change.
	 */
	int lastStatus = -1;
	
	/**
	 * Counts network fixes received; a value of 0 marks the first fix, which is discarded.
	 */
	private int NetworkLocationCount = 0; 
	private int GPSLocationCount = 0; 
	
	public MyLocationManager(Context context, OnLocationDetectectionListener listener,
		boolean AutogetLastKnownLocation, OnLocationDetectectionListener listenerStatus) {
		this.mContext = context;
		this.mListener = listener;
		this.mListenerStatus = listenerStatus;
		this.getLastKnownLocation = AutogetLastKnownLocation;

	}

	public void startLocating() {
		try {
			locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS status
			isGPSEnabled  = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 

			// When neither provider is enabled, no updates are requested, but the fallback below
			// is still scheduled if getLastKnownLocation is set.
			if (isGPSEnabled || isNetworkEnabled ) {

				if (isGPSEnabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES_OF_GPS, MIN_DISTANCE_CHANGE_FOR_UPDATES_FOR_GPS, gpsLocationListener);
				}

				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES_OF_NETWORK, MIN_DISTANCE_CHANGE_FOR_UPDATES_FOR_NETWORK, networkLocationListener);
				}
			} else {
				this.showSettingsAlertDialog();
			}
			
			
			// fall back to the last known location if no fix arrived within 3 seconds
			if(getLastKnownLocation) {
				// A single-thread scheduler runs the fallback once. Calling shutdown right after
				// scheduling still lets the delayed task run by default, and then lets the thread
				// end.
				ScheduledExecutorService se = Executors.newSingleThreadScheduledExecutor();
					se.schedule(new Runnable() {
					public void run() {
						 
						
						// Does nothing if a live fix already arrived. Otherwise it prefers the GPS
						// last-known fix over the network one and reports whichever it finds
						// through the main listener.
						if (currentLocation == null) {
							if (isGPSEnabled) {
								currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							}
							if (currentLocation == null && isNetworkEnabled) {
								currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}

							if (currentLocation != null && mListener != null) {
								mListener.onLocationDetected(currentLocation);
							}
						}
					}
				}, 3, TimeUnit.SECONDS);
				se.shutdown();
			}
		} catch (Exception e) {
			Log.e(TAG,"Error Fetching Location " + e.toString() );
			Toast.makeText(mContext, "Error Fetching Location" + e.toString() , Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stop listening to location updates.
	 */
	public void removeUpdates() {
			// Must follow startLocating, which is where locationManager is assigned.
			locationManager.removeUpdates(gpsLocationListener);
			locationManager.removeUpdates(networkLocationListener);
	}

	/**
	 * Function to show settings alert dialog On pressing Settings button will lauch Settings Options
	 * */
	public void showSettingsAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.mContext);

		// Setting Dialog Title
		alertDialog.setTitle("GPS not active!");

		// Setting Dialog Message
		alertDialog.setMessage("GPS is not enabled. Go to system settings?");

		// On pressing Settings button
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);

			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	private LocationListener gpsLocationListener = new LocationListener() {

		 
		public void onStatusChanged(String provider, int status, Bundle extras) { 

			// Only a change of status is handled. AVAILABLE and TEMPORARILY_UNAVAILABLE map to an
			// empty string and are not reported, so only OUT_OF_SERVICE or an unrecognised code
			// reaches the status listener; code 5, for example, arrives as the text "5".
			if(mListenerStatus != null && status != lastStatus) {
				lastStatus = status;
				String statusString = status + "";
				switch (status) {
				case LocationProvider.AVAILABLE:
					statusString = "";
					break;
				case LocationProvider.OUT_OF_SERVICE:
					statusString = "GPS out of service";
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					statusString = "";
					break;
				}

				Location status_location = new Location("");
				// The provider's own extras bundle is reused to carry the message.
				extras.putString("statusString",  statusString);
				status_location.setExtras(extras);
				if(!statusString.equals("")) mListenerStatus.onLocationDetected(status_location);
			}
		}
		 
 
		public void onProviderEnabled(String provider) {
			// not currently being used
		}

		 
		public void onProviderDisabled(String provider) {
			if(mListenerStatus != null) {
				Location status_location = new Location("");
				Bundle extras = new Bundle();
				extras.putString("statusString", "ProviderDisabled " + provider);
				status_location.setExtras(extras);
				mListenerStatus.onLocationDetected(status_location);
			}
		}

		 
		public void onLocationChanged(final Location location) {
			// Brackets the write so that a network fix arriving meanwhile does not overwrite this
			// GPS fix.
			isLocationManagerBusy = true;
			currentLocation = location;
			isLocationManagerBusy = false;
			if (currentLocation != null && mListener != null) {
				mListener.onLocationDetected(currentLocation);
			}else if (mListenerStatus != null) {
				Location status_location = new Location("");
				Bundle extras = new Bundle();
				extras.putString("statusString", "onLocationChanged with nulls ");
				status_location.setExtras(extras);
				mListenerStatus.onLocationDetected(status_location);
			}
			GPSLocationCount++;
		}
		
	};

	private LocationListener networkLocationListener = new LocationListener() {
		
		 
		public void onStatusChanged(String provider, int status, Bundle extras) { 
				Log.d(TAG,"MyLocMnager:Network: onStatusChanged " );
		}

		 
		public void onProviderEnabled(String provider) {
			Log.d(TAG,"MyLocMnager:Network: onProviderEnabled " );
		}

		 
		public void onProviderDisabled(String provider) { 
			Log.d(TAG,"MyLocMnager:Network: onProviderDisabled " );
		}

		 
		public void onLocationChanged(final Location location) {
			// the first network fix is skipped; network fixes are only reported when GPS is off
			if(NetworkLocationCount!=0) {
				if (!isLocationManagerBusy) {
					isLocationManagerBusy = true;
					currentLocation = location;
					isLocationManagerBusy = false;
					if (currentLocation != null && mListener != null && isGPSEnabled == false) {
						mListener.onLocationDetected(currentLocation);
					}
				}
			}
			NetworkLocationCount++;
		}
	};

}
