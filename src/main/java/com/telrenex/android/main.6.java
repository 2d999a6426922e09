package com.telrenex.android;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import java.util.ArrayList;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener,
        OnLocationDetectectionListener,
        AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {

    LinearLayout buttonCenterCoverLL;
    ToggleButton buttonLocateme;
    ToggleButton dotLED;

    static private IMapController mMapController;

    SharedPreferences prefs, prefs_default;
    
    static public SQLiteDatabase db = null;

    ToggleButton buttonMapCircles;
    ToggleButton buttonMapRoute;

    int SDK;

    String TAG = "djd";
 
    float drivingAngle = 0.0f;

    int currentRouteId = -1;

    int totalCap = 1;
    int paxLoad = 0;
    int routeColor = 0x5500FF00;

    boolean sendLed = false;
    boolean sendToTransign = false;

    Location mLastLocation = null;

    MapView mMapView = null;
    Marker busMarker = null;
    InfoWindow infoWindow = null;
    PathOverlay waypointsPath = null;
    ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
    FolderOverlay allMarkers = null;

    Drawable drawable_location_icon_new_bg = null;

    /**
     * Builds the stop markers and the route path once and keeps them until called with false,
     * which removes both and nulls them so the next call rebuilds from the database.
     */
    void drawGeneralRouteAndStops(boolean show) {
  	// draw stops
  	
  	if (show) {
  	    boolean was = false;
  	    if (allMarkers == null) {
  		String q1 = "select * from routeStops where routeId="
  			+ currentRouteId + " order by position";
  		Cursor c1 = db.rawQuery(q1, null);
  		if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
  		    // SDK 10 uses ARGB_4444, which takes 2 bytes per pixel instead of 4.
  		    Bitmap bmp = Bitmap.createBitmap(50, 50, SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
  		    Canvas c = new Canvas(bmp);

  		    Paint paint = new Paint();
  		    paint.setAntiAlias(true);
  		    paint.setColor(Color.argb(100, 23, 157, 250));
  		    paint.setStyle(Paint.Style.STROKE);
  		    paint.setStrokeWidth(3);
  		    c.drawCircle(25, 25, 15, paint);
  		    BitmapDrawable bd = new BitmapDrawable(bmp);
		    allMarkers = new FolderOverlay(this);
		    mMapView.getOverlays().add(allMarkers);
		    
  		    do {
  			q1 = "select * from stops where id="
  				+ c1.getInt(c1.getColumnIndex("stopId"))
  				+ " limit 1;";
  			Cursor c2 = db.rawQuery(q1, null);
  			if (c2.getCount() > 0 && c2 != null
  				&& c2.moveToFirst()) {
  			    String n = c2.getString(c2.getColumnIndex("stopNameAnn"));
  			    // Falls back to the plain name when the announcement name is null, empty or the
  			    // literal text "null".
  			    if(n==null || n.equalsIgnoreCase("") || n.equalsIgnoreCase("null"))
  				n = c2.getString(c2.getColumnIndex("name"));
  			    int id = c2.getInt(c2.getColumnIndex("id"));
  			    float lat = c2.getFloat(c2.getColumnIndex("latitude"));
  			    float lng = c2.getFloat(c2
  				    .getColumnIndex("longitude"));
  			    int rad = c2.getInt(c2
  				    .getColumnIndex("radius"));
  			    // A stop counts as non-jumpable when any of annStop, ledOnly or yard is nonzero.
  			    // Such stops are drawn at 30% alpha and get id -1.
  			    int annStop = c2.getInt(c2.getColumnIndex("annStop"))
  				    +c2.getInt(c2.getColumnIndex("ledOnly"))
  				    +c2.getInt(c2.getColumnIndex("yard"))
  				    ;
  			    String etta = ""; 

  			    GeoPoint geo = new GeoPoint(lat, lng);
  			    Marker nodeMarker = new Marker(mMapView);
  			    nodeMarker.setPosition(geo);
  			    nodeMarker.setAnchor(0.5f, 0.5f);
  			    nodeMarker.setIcon(drawStopRadius(rad));
  			    nodeMarker.setAlpha( annStop>0 ? 0.3f:1f);
  			    nodeMarker.setTitle(n);
  			    nodeMarker.setSnippet(etta);
  			    // Holds {id, raw radius}. redrawNodemarkersOnZoom reads index 1 to rescale the
  			    // icon, so the radius must stay unscaled here.
  			    int []obj = { id, rad};
  			    if(annStop>0){
  				obj[0]=-1;
  				nodeMarker.setSubDescription("");
  			    } else
  				nodeMarker.setSubDescription("Jump to the stop");
  			    nodeMarker.setRelatedObject(obj);
  			    nodeMarker.setInfoWindow(infoWindow);
  			    allMarkers.add(nodeMarker);
  			    was = true;
  			}
  			c2.close();

  		    } while (c1.moveToNext());

  		}
  		c1.close();
  	    }

  	    // A path needs at least two points, so one or zero waypoints draws nothing.
  	    if (waypointsPath == null && waypoints.size() > 1) {
  		// An ARGB int with alpha 0x80 or higher is negative in Java, so such route colours fall
  		// back to translucent blue, just like 0.
  		waypointsPath = new PathOverlay(routeColor>0?routeColor:0x550000FF, 10, new DefaultResourceProxyImpl(this));

  		// The extremes start at the opposite int limits, so the first waypoint always sets all
  		// four bounds.
  		int minLat = Integer.MAX_VALUE;
  		int maxLat = Integer.MIN_VALUE;
  		int minLong = Integer.MAX_VALUE;
  		int maxLong = Integer.MIN_VALUE;

  		for (int i = 0; i < waypoints.size(); i++) {
  		    waypointsPath.addPoint(new GeoPoint(waypoints.get(i)
  			    .getLatitudeE6(), waypoints.get(i)
  			    .getLongitudeE6()));

  		    if (waypoints.get(i).getLatitudeE6() < minLat)
  			minLat = waypoints.get(i).getLatitudeE6();
  		    if (waypoints.get(i).getLatitudeE6() > maxLat)
  			maxLat = waypoints.get(i).getLatitudeE6();

  		    if (waypoints.get(i).getLongitudeE6() < minLong)
  			minLong = waypoints.get(i).getLongitudeE6();
  		    if (waypoints.get(i).getLongitudeE6() > maxLong)
  			maxLong = waypoints.get(i).getLongitudeE6();
  		    was = true;
  		}
  		// The argument order is north, east, south, west. The map zooms to fit the route only when
  		// the path is first built.
  		BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat, maxLong,
  			minLat, minLong);
  		mMapView.zoomToBoundingBox(boundingBox);

  		mMapView.getOverlays().add(waypointsPath);

  	    }

  	    if (was)
  		mMapView.invalidate();
  	} else {

  	    if (allMarkers != null) {
  		mMapView.getOverlays().remove(allMarkers);
  		allMarkers = null;
  	    }
  	    if (waypointsPath != null) {
  		mMapView.getOverlays().remove(waypointsPath);
  		waypointsPath = null;
  	    }
  	    mMapView.invalidate();
  	}
      }

    void setPointOnMap(Location loc) {
  	if (mMapController != null 
  		&& mMapView != null
  		&& (
  		(mLastLocation!=null) ||(loc != null))
  		&& mMapView.getVisibility() == View.VISIBLE) {
  	    
  	    GeoPoint mLastGEOP = null;
  	    // Uses the given location when present, otherwise the last known one. The guard above
  	    // ensures at least one is non-null.
  	    if(loc==null)
  	    mLastGEOP=new GeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
  	    else
  		mLastGEOP=new GeoPoint(loc.getLatitude(), loc.getLongitude());
  	    
  	    // draw stops
	    drawGeneralRouteAndStops(buttonMapRoute.isChecked());

  	    // show point
  	    if (busMarker == null) {
  		busMarker = new Marker(mMapView);
  		busMarker.setAnchor(0.5f, 1f);
  		busMarker.setIcon(getResources().getDrawable(R.drawable.location_icon_bg));
  		busMarker.setTitle("The Bus");
  		busMarker.setSnippet("");
  		
  		busMarker.setRelatedObject(-1);
  		busMarker.setSubDescription("");
  		
  		busMarker.setInfoWindow(infoWindow);
  		mMapView.getOverlays().add(busMarker);
	    }
  	    
  	    // The icon is rebuilt on every call. The load fraction is paxLoad/totalCap, for example
  	    // 30/40 = 0.75, and it is 0 when capacity is 0 or less, which avoids a division by zero.
  	    busMarker.setIcon(rotateColorBusMarkerFromPassioGo(true, routeColor>0?routeColor:0x550000FF, drivingAngle, totalCap>0?(float)paxLoad/(float)totalCap:0f));
  	    busMarker.setPosition(mLastGEOP);
  	    mMapView.invalidate();

  	    // move point
  	    if (buttonLocateme.isChecked()) {
  		// The map follows the bus only while the locate-me toggle is on.
  		mMapController.animateTo(mLastGEOP);
  	    	}
  	
  	}
      }

    void redrawNodemarkersOnZoom() {

  	if (allMarkers != null && allMarkers.getItems().size() != 0) {

  	    for (int i = 0; i < allMarkers.getItems().size(); i++) {
  		
  		if(((Marker) allMarkers.getItems().get(i)).getRelatedObject()!=null){
  
  		    try {
  			// A marker whose related object is not an int[] throws here. It is logged and left
  			// unchanged.
  			int[] obj =  (int[]) ((Marker) allMarkers.getItems().get(i)).getRelatedObject();
  			Marker nodeMarker = (Marker) allMarkers.getItems().get(i);
  
  			nodeMarker.setIcon(drawStopRadius(obj[1]));
  			allMarkers.getItems().set(i, nodeMarker);
  		    } catch (Exception e) {
  			Log.e(TAG, " "+e.toString());
  		    }
  		}
  	    }
  	    mMapView.invalidate();

  	}
      }
    
    Drawable drawManeuverMarker(String maneuver){
  	
  	Bitmap bmp = null;
  	int r = 10;
  	try {
  	    // With r=10 the bitmap is 33x33 (10*50/15) and the circles are centred at 16.
  	    bmp = Bitmap.createBitmap(r * 50 / 15, r * 50 / 15, SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
  	    
  	} catch (Exception e) {
  	    Log.e(TAG, "drawStopRadius err: " + e);
  	    return null;
  	}
  	Canvas c = new Canvas(bmp);

  	Paint paint = new Paint();
  	paint.setAntiAlias(true);
  	paint.setColor(Color.argb(200, 255, 255, 255));
  	paint.setStyle(Paint.Style.STROKE);
  	paint.setStrokeWidth(3);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);

  	paint = new Paint();
  	paint.setColor(Color.argb(255, 255, 0, 0));
  	paint.setStyle(Paint.Style.FILL);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);
  	
  	BitmapDrawable bd = new BitmapDrawable(bmp);	
  	
  	return bd;    }

    Drawable drawStopRadius(int r) {

  	// Radius r is the stop radius scaled to zoom 17: r*1.1/2^(17-zoom). For example r=100 gives
  	// 110 at zoom 17, 27 at zoom 15 and 220 at zoom 18. On SDK 10 at zoom 17 or above, or when
  	// circles are off, a fixed 15 is used.
  	if (buttonMapCircles.isChecked() && ( SDK>10 || mMapView.getZoomLevel() < 17))
  	    r =(int)((double)r*1.1 / Math.pow(2, 17-mMapView.getZoomLevel())) ;

  	else
  	    r = 15;
  	// Keeps r at least 1, so the bitmap is at least 3x3 (1*50/15) and never zero-sized. The bitmap
  	// side is r*50/15 with the circle centred at r*25/15, so r=15 gives 50x50 centred at 25.
  	if (r * 25 / 15 < 1)
  	    r = 1;

  	Bitmap bmp = null;
  	try {
  	    bmp = Bitmap.createBitmap(r * 50 / 15, r * 50 / 15, SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
  	} catch (Exception e) {
  	    Log.e(TAG, "drawStopRadius err: " + e);
  	    // Returns null when the bitmap cannot be created, so callers may set a null icon.
  	    return null;
  	}
  	Canvas c = new Canvas(bmp);

  	Paint paint = new Paint();
  	paint.setAntiAlias(true);
  	paint.setColor(Color.argb(200, 23, 157, 250));
  	paint.setStyle(Paint.Style.STROKE);
  	paint.setStrokeWidth(3);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);

  	paint = new Paint();
  	paint.setColor(Color.argb(100, 23, 157, 250));
  	paint.setStyle(Paint.Style.FILL);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);
  	BitmapDrawable bd = new BitmapDrawable(bmp);
  	return bd;
      }

    public BitmapDrawable rotateColorBusMarkerFromPassioGo(boolean me,
  	    int busColor, float angle, float paxloadPersent) {

  	// bus color
	busColor|= 0xFF000000;

	if (drawable_location_icon_new_bg == null) {
	    if (SDK == 10)
		drawable_location_icon_new_bg = getResources().getDrawable(R.drawable.location_icon_new_bg_s);
	    else
		drawable_location_icon_new_bg = getResources().getDrawable(R.drawable.location_icon_new_bg);
	}

	// mutate() gives this drawable its own state, so the colour filter does not tint other users
	// of the same resource.
	Drawable drawable = drawable_location_icon_new_bg.mutate();
	
	// Every layer is drawn at 35% of its intrinsic size.
	Bitmap resultBitmap = Bitmap.createBitmap((int) (.35f * (float) drawable
		.getIntrinsicWidth()), (int) (.35f *  (float) drawable
		.getIntrinsicHeight()), SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);

	Canvas resultCanvas = new Canvas(resultBitmap);
	drawable.setBounds(0, 0, resultCanvas.getWidth(), resultCanvas.getHeight());
	
	drawable.setColorFilter(new PorterDuffColorFilter(busColor,
		PorterDuff.Mode.SRC_IN));

	drawable.draw(resultCanvas);

	// arrow
	drawable = getResources().getDrawable(R.drawable.location_icon_new_arrow);
	Bitmap myBitmap1 = Bitmap.createBitmap((int) (.35f * (float) drawable
		.getIntrinsicWidth()), (int) (.35f *  (float) drawable
		.getIntrinsicHeight()), SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);

	int i = (resultBitmap.getWidth() - myBitmap1.getWidth()) / 2;
	Matrix mt = new Matrix();
	// Moves the arrow's pivot (half width, 45% height) to the origin, rotates by the driving
	// angle, then moves it to the centre of the result.
	mt.postTranslate(-myBitmap1.getWidth() / 2, -0.45f* myBitmap1.getHeight());
	mt.postRotate(angle);
	mt.postTranslate(resultBitmap.getWidth() / 2, resultBitmap.getWidth() / 2);

	Canvas mycanvas = new Canvas(myBitmap1);
	drawable.setBounds(0, 0, mycanvas.getWidth(), mycanvas.getHeight());
	drawable.draw(mycanvas);
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.FILTER_BITMAP_FLAG);

	resultCanvas.drawBitmap(myBitmap1, mt, paint);

	// center circle - loading
	float r = drawable
			.getIntrinsicWidth()
			* .35f*.44f
		* (1f-.3f*paxloadPersent);
	
	paint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.FILTER_BITMAP_FLAG);
	paint.setColor(Color.argb(255, 255, 255, 255));
	paint.setStyle(Paint.Style.FILL);
	resultCanvas.drawCircle(myBitmap1.getWidth() * .5f, myBitmap1.getHeight() * .43f, r, paint);

	drawable = getResources().getDrawable(R.drawable.location_icon_new_bus);
	Bitmap myBitmap2 = Bitmap.createBitmap((int) (.35f * (float) drawable
		.getIntrinsicWidth()), (int) (.35f *  (float) drawable
		.getIntrinsicHeight()), SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);

	mycanvas = new Canvas(myBitmap2);
	drawable.setBounds(0, 0, mycanvas.getWidth(), mycanvas.getHeight());
	drawable.draw(mycanvas);
	paint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.FILTER_BITMAP_FLAG);
	paint.setColorFilter(new PorterDuffColorFilter(busColor,
		PorterDuff.Mode.SRC_IN));

	resultCanvas.drawBitmap(myBitmap2, 0, 0, paint);

	// The temporary layers are already drawn into resultBitmap, so they can be freed.
	myBitmap1.recycle();
	myBitmap2.recycle();

  	BitmapDrawable bd = new BitmapDrawable(this.getResources(), resultBitmap);
  	return bd;

      }

    public BitmapDrawable rotateColorBusMarker(boolean me, int busColor,
  	    float angle, float paxloadPersent) {
  	Bitmap myBitmap = BitmapFactory.decodeResource(
  		this.getResources(), R.drawable.location_icon_bg)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	// The result is one pixel narrower and shorter than the source icon.
  	Bitmap resultBitmap = Bitmap.createBitmap(myBitmap, 0, 0,
  		myBitmap.getWidth() - 1, myBitmap.getHeight() - 1);
  	Canvas mycanvas = new Canvas(resultBitmap);

  	Paint paint = new Paint();
  	paint.setColorFilter(new PorterDuffColorFilter(busColor,
  		PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, 0, 0, paint);

  	myBitmap = BitmapFactory.decodeResource(this.getResources(),
  		R.drawable.location_icon_stroke)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	paint.setColorFilter(new PorterDuffColorFilter(me ? 0xFFFF0000
  		: 0xFF000000, PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, 0, 0, paint);

  	myBitmap = BitmapFactory.decodeResource(this.getResources(),
  		R.drawable.location_icon_triangle_bg)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	int i = (resultBitmap.getWidth() - myBitmap.getWidth()) / 2;
  	Matrix mt = new Matrix();
  	mt.postTranslate(-myBitmap.getWidth() / 2, -2 - myBitmap.getHeight() / 2);
  	mt.postRotate(angle);
  	mt.postTranslate(resultBitmap.getWidth() / 2,
  		resultBitmap.getWidth() / 2);
  	paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  	// Load below 0.25 is shown white, above 0.75 red, and in between yellow.
  	paint.setColorFilter(new PorterDuffColorFilter(
  		(paxloadPersent < 0.25f) ? 0xFFFFFFFF : ((paxloadPersent > 0.75f) ? 0xFFFF0000
  			: 0xFFFFFF00), PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, mt, paint);

  	myBitmap = BitmapFactory.decodeResource(this.getResources(),
  		R.drawable.location_icon_triangle_stroke)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	paint.setColorFilter(new PorterDuffColorFilter(0xff000000,
  		PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, mt, paint);
  	myBitmap.recycle();

  	BitmapDrawable bd = new BitmapDrawable(this.getResources(), resultBitmap);

  	return bd;

      }int getLEDdrivername() {
  	
  	int ret =0;
  	
  	// Returns 0 when the query yields no driver row.
  	Cursor c0 = db.rawQuery("select luminatorCode from drivers where id="+prefs.getInt("currentDriverId", -1)+" limit 1", null);
  	if(c0.getCount()!=0){
  	    c0.moveToFirst();
  	    ret=c0.getInt(c0.getColumnIndex("luminatorCode"));
  	    }
  	c0.close();
  	return ret;
      }void sendLEDstopInfo(String curstopS, String nextStopS) {
  	// Sends nothing when both texts are empty, or while the centre cover is visible with tag 1.
  	if (sendLed 
  		&& (!curstopS.equals("") || !nextStopS.equals("")) &&
  		! (buttonCenterCoverLL.getVisibility() == View.VISIBLE 
  		&& (Integer)buttonCenterCoverLL.getTag()==1)
  	    ) {
  	    // The UI change is posted to the UI thread, so this method can be called from another
  	    // thread.
  	    runOnUiThread(new Runnable() {
  		public void run() {
  		    dotLED.setEnabled(true);
  		    animateMe(dotLED, null, 300, 0.1f, 1f);
  		}
  	    });

  	    String s = "";

  	    if (sendToTransign) {
  		if (!curstopS.equals("")) {
  		    // "aAH" is a placeholder that sendToAllLEDs replaces with each sign's address.
  		    // "Approaching" may be replaced with that sign's own text. With scroll16 on, names
  		    // longer than 16 characters are prefixed with "~ ".
  		    s += "aAH Approaching<2>\n" + "aAH  <1>\n"
  			    + "aAH Approaching<3>\n" + "aAH " + ( prefs_default.getBoolean("scroll16", false) && curstopS.length()>16?"~ ":"")
  			    + curstopS + "<18>\n";

  		    // Unless interruptLed is set, the permanent info is resent straight after the
  		    // approaching text, and 6 seconds after the next-stop text.
  		    if (!prefs_default.getBoolean("interruptLed", false))
  			sendLEDpermanentInfo(true, false);

  		}
  		else if(!nextStopS.equals("")){
  		    s +=  "aAH Next Stop\n"+ "aAH "+ (prefs_default.getBoolean("scroll16", false) && nextStopS.length()>16?"~ ":"")+ nextStopS+"\n";

  		    if (!prefs_default.getBoolean("interruptLed", false))
  			dotLED.postDelayed(new Runnable() {
  			    public void run() {
  				sendLEDpermanentInfo(false, false);
  			    }
  			}, 6000);
  		}

  		sendToAllLEDs(s, "");
  	    }

  	}

      }

    // Sends the text to every LED sign addressed for the current route; when none is
    // addressed, the fallback text is broadcast instead (returns -1 in that case).
    int sendToAllLEDs(String stringToAddrWithNoApproach, String stringToAllIfNoAddressed) {

  	int ret = 0;
  	
  	// A non-empty addressed text replaces the fallback. If no addressed sign exists or the
  	// database is closed, that text is broadcast unaddressed and -1 is returned.
  	if(!stringToAddrWithNoApproach.equals("")){
  	    
  	    stringToAllIfNoAddressed=stringToAddrWithNoApproach;
  	    
  	    // Only signs marked for stop announcements on the current route with a non-empty address
  	    // are used.
  	    String q1 = "select distinct address,nowApproaching"
  	    +" from routeLedSign where routeId="+currentRouteId+" and stopAnn=1 "
  	    +"and address<>\"\"";
  	    
  	    if(db!=null && db.isOpen()){
  		Cursor c1 = db.rawQuery(q1, null);
  		ret=c1.getCount();
  		if(ret>0 && c1.moveToFirst()){
  		    String ss ="";
  		    do{
  			String nowApproaching = ""+(c1.getString(c1.getColumnIndex("nowApproaching")));
  			if(!nowApproaching.trim().equals(""))
  			    stringToAddrWithNoApproach=stringToAddrWithNoApproach.replaceAll("Approaching",nowApproaching);
  			String address = (convertLEDaddress(c1.getString(c1.getColumnIndex("address"))));
  			// Builds one line block per sign address, joined by newlines, and sends them all in a
  			// single service intent.
  			ss += (ss.length()>0?"\n":"") + stringToAddrWithNoApproach.replaceAll("aAH", "aA"+address);
  			
  		    } while( c1.moveToNext()  );

  		    getApplicationContext().startService(
  				new Intent("PassioLEDmsgToServiceInt").putExtra(
  					"text", ss));
  		    // Clearing the fallback stops the broadcast below once the addressed signs were sent.
  		    stringToAllIfNoAddressed = "";
  		}
  		c1.close();
  	    }
  	}

  	if(!stringToAllIfNoAddressed.equals("")){
  	    ret = -1;
  	    
  	    getApplicationContext()
  	    .startService(
  		    new Intent("PassioLEDmsgToServiceInt").putExtra(
  			    "text", stringToAllIfNoAddressed));
  	}

  	return ret;
      }
    
}
