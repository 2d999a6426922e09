package com.telrenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener,
		OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	String TAG = "djd";
	
	// 2. view		
	Typeface font;

	// 3. services, handlers etc
	SharedPreferences prefs;

	// 4. drawing: mapview
	boolean showMap = true;
	
	// pick me ups
	PathOverlay pickmeupPath=null;  
	MapView mMapView=null;
	InfoWindow infoWindowPickmeup=null;
	FolderOverlay pickmeupMarkers=null;

	ToggleButton buttonLocateme, buttonMapRoute;
	Button buttonPickmeups;
	ImageButton mapToggleButton;
	Button pickmeupButtonOk;	
	
	LinearLayout dimmer;
	LinearLayout leftDotsLayout;
	LinearLayout stopRequestLL;
	RelativeLayout pickmeupBigLayout;

	// press on pickmeup, get list from files and display it
	void getAllPickmeupRequests(boolean fromButton){
		
		// Reading and then overwriting with 1 means a stored value of 100 forces the panel open
		// only once; later calls see 1 unless an empty list resets it to 0.
		int assignedPickmeup = prefs.getInt("assignedPickmeup", 0);
		Log.d(TAG, "main: getAllPickmeupRequests. assignedPickmeup="+assignedPickmeup);
		
		prefs.edit().putInt("assignedPickmeup",  1).commit();

		if (assignedPickmeup>0){
			buttonPickmeups.setVisibility(View.VISIBLE);
			findViewById(R.id.faveLayout1).setVisibility(View.GONE);
			findViewById(R.id.faveLayout2).setVisibility(View.GONE);
		}
		if (assignedPickmeup==100 || fromButton){
			// When the value was 100 the panel is always opened, even if it is already visible;
			// otherwise the call toggles it.
			boolean visible = (pickmeupBigLayout.getVisibility()==View.VISIBLE) && assignedPickmeup!=100;
			pickmeupBigLayout.setVisibility(visible?View.GONE:View.VISIBLE);
			dimmer.setVisibility(visible?View.GONE:View.VISIBLE);

			if (visible){ // panel was open and is closed now
				return;
			}

			((TextView)findViewById(R.id.pickmeupHintTV)).setText("");
			// The tag marks that the one-time font and device name setup has been done, so it is
			// not repeated on each open.
			if (pickmeupButtonOk.getTag()==null){
				pickmeupButtonOk.setTypeface(font);
				pickmeupButtonOk.setTag(true);
				((TextView)findViewById(R.id.pickmeupDeviceIdTV)).setText(prefs.getString("deviceName", ""));
			}
			int currentPickmeupId = prefs.getInt("currentPickmeupId", -1);
			((LinearLayout)findViewById(R.id.pickmeupScrollView)).removeAllViews();

			// grab files
			File path;
			// The folder choice here must match the one in drawPickmeupPath, or listed requests
			// could not be drawn on the map.
			if ( Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite() ) {
				path = new File(Environment.getExternalStorageDirectory()+"/");
			} else {
				path = getFileStreamPath("/");
			}
			String fList[] = null;
			if (path.exists() && path.canRead()) {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String filename)	{
						File sel = new File(dir, filename);
						// Only files named passionavigation...txt count, the same name pattern
						// drawPickmeupPath builds from an id.
						return sel.isFile() && sel.canRead() && sel.getName().startsWith("passionavigation") && sel.getName().endsWith("txt") ;
					} 
				};
				fList = path.list(filter);				
			}
			
			int count=0;
			boolean currentPickmeupIdFound = false;
			if (fList!=null && fList.length>0){
				JSONObject j; 
				for (int i = 0; i < fList.length; i++){
					j = getJsonFromPickmeupFile(path.getAbsolutePath()+"/"+fList[i]);
					Log.d(TAG, "main: getAllPickmeupRequests: fList["+i+"]: "+fList[i]+", json="+j);
					if (j!=null){
						// If the route data is missing, the row keeps "offroad" and an empty ETA
						// but is still listed when the id is valid.
						String address = "offroad";
						String etaS = "";
						int durTotal = 0;
						int passionDbId = 0;
						try{
							address = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getString("end_address");
							
							// The duration value is in seconds, so this is whole minutes, e.g.
							// 2700 s gives 45.
							durTotal = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getInt("value") / 60;
							// Under 90 minutes the text is "N minutes"; otherwise integer division
							// splits it into hours and minutes, e.g. 135 gives "2h 15m" and 120
							// gives "2h " with no minutes part.
							etaS = "ETA: "+ new SimpleDateFormat("h:mm a", Locale.getDefault()).format(System.currentTimeMillis()+durTotal*60000)+"\n"+ ((durTotal<90)?durTotal+" minutes":( Math.round(durTotal/60)+"h "+((durTotal%60!=0)?(durTotal%60)+"m":"")));
							
						}catch(Exception e3){}
						try{
							passionDbId=j.getInt("id");
						}catch(Exception e4){Log.e(TAG, "main : getAllPickmeupRequests err "+e4+", promptAssignedPickmeupJson="+j);}
						// Files without a positive "id" are skipped entirely and are not counted.
						if (passionDbId>0){
							Log.d(TAG, "main: getAllPickmeupRequests: "+address +", duration "+durTotal);
							
							View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pickmeup_table_item, null);

							// The id is stored as an Integer tag on the row and on every button,
							// because the listeners read it back by casting the tag.
							v.setTag(passionDbId);
							((TextView)v.findViewById(R.id.titleTV)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupMap)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupTake)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupDone)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupCancel)).setTag(passionDbId);

							((Button)v.findViewById(R.id.buttonPickmeupMap)).setTypeface(font);
							((Button)v.findViewById(R.id.buttonPickmeupTake)).setTypeface(font);
							((Button)v.findViewById(R.id.buttonPickmeupDone)).setTypeface(font);
							((Button)v.findViewById(R.id.buttonPickmeupCancel)).setTypeface(font);

							((TextView)v.findViewById(R.id.titleTV)).setText(address);
							((TextView)v.findViewById(R.id.etaTV)).setText(etaS);

							if (passionDbId==currentPickmeupId){
								currentPickmeupIdFound = true;
								((TextView)v.findViewById(R.id.titleTV)).setTextColor(Color.RED);
								v.setBackgroundResource(R.drawable.roundbox_selected);
							}  else{
								((TextView)v.findViewById(R.id.titleTV)).setTextColor(Color.BLACK);
							}

							// Tapping the row asks to take the order, like the Take button;
							// refreshPickmeupItemsSelection removes this listener from the
							// selected row.
							v.setOnClickListener(new OnClickListener(){
								public void onClick(View v1) {
									animateMe(v1, null, 200, 0.8f, 1.0f);
									takeDoneCancelPickmeupId( (Integer)v1.getTag(), 0);
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupMap)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									if (!showMap){ // do not show map and do not proceed
										mytoast("Enable Map on device!");
										return;
									}
									// The panel is open while this row is visible, so this call
									// toggles it closed before the map is shown.
									getAllPickmeupRequests(true);
									if (buttonLocateme.isChecked()){ // deselect center
										buttonLocateme.setChecked(false);
									}
									if (buttonMapRoute.isChecked()){ // untoggle route
										buttonMapRoute.setChecked(false);
										drawGeneralRouteAndStops(false);
									}
									drawPickmeupPath((Integer) ((Button)v).getTag());
									if (leftDotsLayout.getVisibility()==View.VISIBLE){ // extra panel menu is shown
										buttonClick(mapToggleButton);
									}
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupTake)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									takeDoneCancelPickmeupId( (Integer) v.getTag(), 0);
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupCancel)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									takeDoneCancelPickmeupId( (Integer) v.getTag(), 2);
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupDone)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									takeDoneCancelPickmeupId( (Integer) v.getTag(), 1);
								}
							});

							((LinearLayout)findViewById(R.id.pickmeupScrollView)).addView(v);
							count++;
							
						}
					}
				}
			}
			Log.d(TAG, "getAllPickmeupRequests: final, count="+count+", currentPickmeupIdFound="+currentPickmeupIdFound);
			// A remembered current id that no longer has a file is cleared, so no row stays marked
			// as selected.
			if (count==0 || !currentPickmeupIdFound){
				prefs.edit().putInt("currentPickmeupId", -1).commit();
			}
			if (count==0){
				prefs.edit().putInt("assignedPickmeup",  0).commit();
				TextView t = new TextView(this);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				t.setTextColor(Color.BLACK);
				t.setText("No valid requests for you found.\n\nPlease stay on duty");
				((LinearLayout)findViewById(R.id.pickmeupScrollView)).addView(t);
			}else{
				buttonPickmeups.setVisibility(View.VISIBLE);
				findViewById(R.id.faveLayout1).setVisibility(View.GONE);
				findViewById(R.id.faveLayout2).setVisibility(View.GONE);
				// -1 matches no listed id, so only the stored current id gets highlighted.
				refreshPickmeupItemsSelection(-1);
			}
		}
	}

	/**
	 * Codes go to sendService unchanged: 0 take, 1 done, 2 cancel, and 3 suspend, which only the
	 * cancel dialog offers. Any other code gives a dialog with no title or message.
	 */
	void takeDoneCancelPickmeupId(final int pickmeupIdc, final int cassePicmeup/*0-take,1-done,2-cancel*/){
		String cancelText = "";
		String title="", msg="";
		switch(cassePicmeup){
		case 0:title="Take this order?";msg=cancelText;break;
		case 1:title="Finish this request?";msg=cancelText+"Notify dispatch and GO user that you have took the passenger.";break;
		case 2:
			title="Cancel this request?";
			msg=cancelText+"Dispatch and GO user will receive your refusal. Are you sure?\n\nOrder will be removed. Suspend it if you will proceed later";
			break;
		}
		AlertDialog.Builder picmeupActionDialog = new AlertDialog.Builder(this);
		picmeupActionDialog.setTitle(title).setMessage(msg)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show progress while the service contacts dispatch
					((TextView)findViewById(R.id.pickmeupHintTV)).setText("Connecting with dispatch...");
					((ProgressBar)findViewById(R.id.pickmeupProgressbar)).setVisibility(View.VISIBLE);
					startService(new Intent(getApplicationContext(), sendService.class).putExtra("cancelPickmeupId", pickmeupIdc).putExtra("casse", cassePicmeup));
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {/*nop*/}
			}).setCancelable(true);
		if(cassePicmeup ==2){
			picmeupActionDialog.setNeutralButton("Suspend", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mytoast("Connection with dispatch...");
					startService(new Intent(getApplicationContext(), sendService.class).putExtra("cancelPickmeupId", pickmeupIdc).putExtra("casse", 3));
					
				}
			});
		}
		picmeupActionDialog.create().show();

	}

	void refreshPickmeupItemsSelection(int currentPickmeupIdForce){
		Log.d(TAG, "refreshPickmeupItemsSelection("+currentPickmeupIdForce+") called");
		int currentPickmeupId = prefs.getInt("currentPickmeupId", -1);
		for (int j=0;j<(((LinearLayout)findViewById(R.id.pickmeupScrollView)).getChildCount());j++){
			View v1 = ((LinearLayout)findViewById(R.id.pickmeupScrollView)).getChildAt(j);
			// The selected row can only be finished, so Take is hidden and Done is shown.
			if (v1.getTag()!=null && ( ((Integer)v1.getTag())==currentPickmeupId || ((Integer)v1.getTag())==currentPickmeupIdForce) ){
				v1.setBackgroundResource(R.drawable.roundbox_selected);
				v1.findViewById(R.id.buttonPickmeupTake).setVisibility(View.GONE);
				v1.findViewById(R.id.buttonPickmeupDone).setVisibility(View.VISIBLE);
				v1.setOnClickListener(null);
			} else{
				if (currentPickmeupId==-1){ // no selected item
					v1.findViewById(R.id.buttonPickmeupTake).setVisibility(View.VISIBLE);
					v1.findViewById(R.id.buttonPickmeupDone).setVisibility(View.GONE);
				} else{ // there is a selected item for action, dont allow free take
					v1.findViewById(R.id.buttonPickmeupTake).setVisibility(View.GONE);
				}
				v1.setBackgroundResource(0);
			}
		}
	}

	void drawPickmeupPath(int pickmeupId){
		Log.d(TAG, "drawPickmeupPath will draw path for pickmeupId="+pickmeupId);
		// Earlier overlays are removed first so only one pickup route is ever on the map.
		if (pickmeupPath!=null){
			mMapView.getOverlays().remove(pickmeupPath);
			pickmeupPath = null;
		}
		if (pickmeupMarkers!=null){
			mMapView.getOverlays().remove(pickmeupMarkers);
			pickmeupMarkers = null;
		}

		File path;
		if ( Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite() ) {
			path = new File(Environment.getExternalStorageDirectory()+"/");
		} else {
			path = getFileStreamPath("/");
		}
		// The file name must follow the passionavigation<id>.txt pattern that
		// getAllPickmeupRequests lists.
		JSONObject j = getJsonFromPickmeupFile(path.getAbsolutePath()+"/passionavigation"+pickmeupId+".txt");
		if (j==null){
			mytoast("Navigation data not found");
		} else{

			pickmeupPath = new PathOverlay(Color.argb(238, 255, 0, 0), 5, new DefaultResourceProxyImpl(this));//path color
			pickmeupMarkers = new FolderOverlay(this);

			String address="";
			JSONObject bounds=null; 
			try{
				// A missing address or bounds is allowed: the address stays empty and the map
				// centres on the passenger instead of zooming.
				try{
					address = "Address: "+j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getString("end_address");
					bounds = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONObject("bounds");
				}catch(JSONException e3){}

				Marker nodeMarker1 = new Marker(mMapView);
				// Without destLat/destLng the outer catch is reached with no markers, which leads
				// to the "Error in navigation data" toast below.
				nodeMarker1.setPosition(new GeoPoint(j.getDouble("destLat"), j.getDouble("destLng")));
				nodeMarker1.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
				Drawable ico = getResources().getDrawable( R.drawable.pickup_user_red);
				nodeMarker1.setIcon(ico);
				nodeMarker1.setTitle("Your Passenger");
				nodeMarker1.setPanToView(true);
				nodeMarker1.setSubDescription(address);
				nodeMarker1.setInfoWindow(infoWindowPickmeup);//use our member, not dummy
				pickmeupMarkers.add(nodeMarker1);

				if (bounds!=null){
					GeoPoint southwest = new GeoPoint(bounds.getJSONObject("southwest").getDouble("lat"), bounds.getJSONObject("southwest").getDouble("lng"));
					GeoPoint northeast = new GeoPoint(bounds.getJSONObject("northeast").getDouble("lat"), bounds.getJSONObject("northeast").getDouble("lng"));
					mMapView.zoomToBoundingBox(new BoundingBoxE6(southwest.getLatitudeE6(), southwest.getLongitudeE6(), northeast.getLatitudeE6(), northeast.getLongitudeE6()));
				} else {
					mMapView.getController().setCenter(nodeMarker1.getPosition());
				}

				// Step polylines are added in order to one path; an error in a later step stops
				// the loop but keeps the markers and points already added.
				JSONArray routeArray = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
				if (routeArray != null) {
					for (int i = 0; i < routeArray.length(); i++) {
						JSONObject step = routeArray.optJSONObject(i);
						if (step != null) {
							JSONObject poly = step.getJSONObject("polyline");
							String polyline = poly.getString("points");
							List<GeoPoint> polyLineList = decodePoly(polyline);
							for (int j1 = 0; j1 < polyLineList.size(); j1++) {
								pickmeupPath.addPoint(polyLineList.get(j1));
							}
							//add marker
							Marker nodeMarker = new Marker(mMapView);
							
							nodeMarker.setPosition(new GeoPoint(step.getJSONObject("start_location").getDouble("lat"), step.getJSONObject("start_location").getDouble("lng")));
							nodeMarker.setAnchor(Marker.ANCHOR_CENTER, 0.5f);
							nodeMarker.setIcon(drawManeuverMarker(step.optString("maneuver")));
							nodeMarker.setTitle(step.optString("maneuver"));
							nodeMarker.setSubDescription(step.getString("html_instructions"));
							nodeMarker.setInfoWindow(infoWindowPickmeup);//use our member, not dummy
							pickmeupMarkers.add(nodeMarker);
						}
					}
				}
			}catch(Exception e1){
				Log.e(TAG, "drawPickmeupPath "+e1+": "+j);
			}

			// The overlays are only added when at least the passenger marker was built.
			if (pickmeupMarkers.getItems().size()>0){
				mMapView.getOverlays().add(pickmeupPath);
				mMapView.getOverlays().add(pickmeupMarkers);
			} else{
				mytoast("Error in navigation data");
			}
		}
		mMapView.invalidate();
	}

	/**
	 * Decodes an encoded polyline. Each character minus 63 gives 5 data bits, and bit 0x20 means
	 * more characters follow. The lowest bit of the result is the sign, and values are deltas in
	 * units of 1e-5 degrees, summed into lat and lng. For example 'A' (65) gives b=2, delta +1,
	 * which is 0.00001 degrees, while '@' gives b=1, delta -1.
	 */
	List<GeoPoint> decodePoly(String encoded) {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				// A truncated string throws StringIndexOutOfBoundsException here; drawPickmeupPath
				// catches it as a general exception.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			GeoPoint p = new GeoPoint((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}
		return poly;
	}

	JSONObject getJsonFromPickmeupFile(String filename){
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
			String line,lines="";
			// Lines are joined without separators, so the whole file must hold one JSON object.
			while ((line = br.readLine()) != null) {lines+=line;}
			br.close();
			// An empty file, an unreadable file or invalid JSON all return null.
			if (lines.length()>0){
				return new JSONObject(lines);
			}
		} catch (Exception e) {
			Log.e(TAG, "main: getJsonFromPickmeupFile err "+e);
		}
		return null;
	}

	void turnStopRequestTVoff(){
		// This only runs when the stop request panel is still shown, so repeated calls do nothing.
		if (stopRequestLL.getVisibility()!=View.GONE){
			Log.d(TAG, "main: turnStopRequestTVoff()");
			stopRequestLL.setVisibility(View.GONE);
			stopRequestLL.findViewById(R.id.stopRequestIco).setVisibility(View.GONE);
			findViewById(R.id.bottomTextLayout1).setVisibility(View.VISIBLE);
			findViewById(R.id.currentRouteLL).setVisibility(View.VISIBLE);
			sendLEDpermanentInfo(false, false);
			setupStopRequestBeeps();
		}
	}
}
