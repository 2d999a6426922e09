package com.telrenex.android;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Activity that takes each location fix, keeps the stop, service and time state, and drives the
 * map markers, the speedometer and the turn-by-turn text.
 */
public class main extends Activity implements View.OnLongClickListener, View.OnClickListener
, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
    String TAG = "djd";

    ToggleButton dotGPS;
    ToggleButton buttonMapVirtual;

    SharedPreferences prefs, prefs_default;


    boolean OOS = false;
    /**
     * Offset in ms between GPS time and the device clock, added to System.currentTimeMillis()
     * wherever stop times are compared.
     */
    long timeshift = 0;
    /**
     * Counts fixes dropped because a virtual route is on or accuracy is too low.
     */
    long ignoredGPS = 0;

    float drivingAngle = 0.f;
    float drivingSpeed = 0.f;

    boolean waitForTimepoint = false;

    boolean GoInServiceAt1stop = false;

    boolean timeNotChecked = true;

    TextView tvMapDistance;
    private final SimpleDateFormat _sdfWatchTimeGPS = new SimpleDateFormat("hh:mm:ss yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat _sdfWatchTimeFull = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    int waiting4responceGPSCount = 0;

    long lastSpeedLimitRequested = 0;

    int minLocationAccuracy = 0;
    int minTravelDistance = 0;

    int currentRouteId = -1;
    int currentTrip = -1;

    Location nextStopLocation = null;
    ArrayList<Location> allStops = null;

    boolean nonInteractiveMode = false;

    LinearLayout  leftDotsLayout;
    LinearLayout  buttonCenterCoverLL;

    MapView mMapView = null;

    Location mLastLocation = null;
    Location IncidentLocation = null;
    org.osmdroid.bonuspack.overlays.Marker alertMarker = null;
    org.osmdroid.bonuspack.overlays.Marker navigatorMarker = null;


    ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();

    Location prevRideLocation = null;
    Location lastPostloggedLocation = null;

    CustomGauge speedometer= null;


    void checkTime(long gpsTime)
    {
        if(gpsTime > 0)
        {
            timeNotChecked = false;


            // Both times are reduced to their offset within the hour, so a wrong hour or time zone
            // on the device never counts as drift. Example: GPS 10:15:30 gives 930000, device
            // 11:15:20 gives 920000, so the shift is 10000 ms.
            if(prefs_default.getBoolean("currentTimeAlert", true))
            {
                // minutes and seconds within the hour, in ms
                long gpsTimeF = gpsTime % 3600000l;
                long currentTimeMillisF = System.currentTimeMillis() % 3600000l;

                // Skipped while either clock is in the first 7 minutes of the hour, where the
                // within-hour values may fall on opposite sides of the hour boundary.
                if(Math.abs(gpsTimeF)>7*60*1000)
                {
                    if(Math.abs(currentTimeMillisF)>7*60*1000)
                    {
                        long timeshift_ = gpsTimeF - currentTimeMillisF;
                        // Only a change of more than 5 s against the stored shift triggers an
                        // update.
                        if(Math.abs(timeshift_-timeshift)>5*1000)
                        {
                            long nextWebTimeCheck = prefs.getLong("nextWebTimeCheck", 0);

                            SharedPreferences.Editor ed = prefs.edit();

                            // A shift over 7 minutes is not applied locally. It only schedules a
                            // web time check, and the previous timeshift is written back
                            // unchanged.
                            if(Math.abs(timeshift_) > Math.abs(7 * 60 * 1000))
                            {
                                if(nextWebTimeCheck==0)
                                {
                                    nextWebTimeCheck = System.currentTimeMillis();
                                    ed.putLong("nextWebTimeCheck", nextWebTimeCheck);
                                }
                            }
                            else
                                timeshift = timeshift_;

                            ed.putLong("timeshift", timeshift);

                            ed.putLong("curTimeChecked", System.currentTimeMillis());

                            ed.commit();

                            updatetextViewClockA(true);

                            // Runs the web check once its scheduled time has arrived, including
                            // the moment it was first scheduled above.
                            if(nextWebTimeCheck <= System.currentTimeMillis())
                                checkWebtime();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLocationDetected(Location mLocation)
    {
        int travelDistance = 0;

        // A speed of -0.999f marks a fix produced by the virtual route. The native GPS never
        // reports that value.
        float speed = mLocation.getSpeed(); //Function Returns : Gets the speed if it is available, or 0.0 if no speed is available.

        // While the virtual route is on, real fixes are dropped so the two sources never mix.
        if(buttonMapVirtual.isChecked() && speed!=-0.999f)
        {
            Log.d(TAG,"virtual route is ON. native GPS ignored;");
            ignoredGPS++;
            return;
        }


        if(mLastLocation!=null)
        {
            if(lastPostloggedLocation == null)
            {
                // The first fix after start has nothing to measure against, so twice the minimum
                // is used to make sure it passes the distance threshold.
                travelDistance = minTravelDistance * 2;
            }
            else
            {
                float[] results = new float[1];
                Location.distanceBetween(lastPostloggedLocation.getLatitude(), lastPostloggedLocation.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), results);
                travelDistance  = (int) results[0];
            }

            // 4.464 m/s is about 10 mph. Below it the bearing between fixes is mostly noise, so
            // the previous driving angle is kept.
            if(speed==-0.999f || speed > 4.464)
                drivingAngle = (mLastLocation.bearingTo(mLocation) + 360) % 360;

            if(prevRideLocation != null && prefs_default.getBoolean("showSpeedLimits", false))
            {
                // Speed limits are requested at most every 30 s, and only for moves of 10 to 500
                // m. Longer jumps are treated as GPS glitches but still move the reference point.
                if(System.currentTimeMillis()-lastSpeedLimitRequested>30*1000)
                {
                    float[] results = new float[1];
                    Location.distanceBetween(prevRideLocation.getLatitude(), prevRideLocation.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), results);
                    travelDistance  = (int) results[0];
                    if (travelDistance >= 10)
                    {
                        if(travelDistance <= 500) //check for glitch
                            querySpeedLimits(prevRideLocation, mLocation);

                        prevRideLocation = mLocation;
                    }
                }
            }
            else
                prevRideLocation = mLocation;
        }

        mLastLocation = mLocation;


        int sats = 0;
        // Extras can be missing or lack "satellites", so the count falls back to 0.
        try
        {
            sats = mLastLocation.getExtras().getInt("satellites");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        String s = "" +
                (Math.round(mLastLocation.getLatitude() * 1000.0) / 1000.0) + ", " +
                (Math.round(mLastLocation.getLongitude() * 1000.0) / 1000.0) + "\n" +
                (sats > 0 ? sats + " satellites" : "") +
                "\nUPD: " + _sdfWatchTimeGPS.format(new Date(mLastLocation.getTime()));

        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("currentLocationLatitude", (float) mLastLocation.getLatitude());
        ed.putFloat("currentLocationLongitude", (float) mLastLocation.getLongitude());
        ed.putString("currentLocationString", s);
        ed.apply();

        // The stored location and the GPS indicator are updated before the accuracy check, so an
        // inaccurate fix still shows as received but is never posted.
        waiting4responceGPSCount = 1;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dotGPS.setChecked(true);
                dotGPS.invalidate();
            }
        });

        if(minLocationAccuracy>0 && mLocation.getAccuracy()>minLocationAccuracy)
        {
            Log.d(TAG,"OOS or GPS accuracy is " + mLocation.getAccuracy() + ", ignored");

            ignoredGPS++;
            return;
        }
        postLocation(null, travelDistance, false);

        shouldWeAutoGoIS(false);

        if(buttonCenterCoverLL.getVisibility()!=View.VISIBLE &&  !OOS)
        {
            checkDistanceAll();
            if(prefs_default.getBoolean("smartStopJump", false))
                smartStopJumping();
        }

        // Virtual fixes carry no real speed, so a random value from 0 to 10 divided by 4.464 (0 to
        // about 2.24 m/s) is stored to keep the speedometer moving.
        if(speed==-0.999f)
        {
            speed = Math.min(30, Math.max((drivingSpeed*0+(float)Math.random()*10) / 4.4639997f, 0.f));
            mLocation.setSpeed( speed );
        }

        // m/s to km/h (x3.6) to mph (x0.62). Example: 10 m/s gives 22.32.
        drivingSpeed = speed*3.6f*0.62f;
        if(speedometer != null)
            speedometer.setValue((int)drivingSpeed);

        checkAndResetAPCBySpeed();

        checkDimSpeed(mLocation);

        if(!OOS)
        {
            checkDoorTriggerBySpeed();
            leftDistance(null);
            navigator();
        }

        // Clock drift is checked only until a fix with a positive time arrives. After that
        // checkTime clears the flag.
        if(timeNotChecked)
            checkTime(mLastLocation.getTime());


        setPointOnMap(null);
    }


    /**
     * Automatically puts the vehicle in service at the first stop. It acts only while out of
     * service and with GoInServiceAt1stop set, unless debugForce is true.
     */
    void shouldWeAutoGoIS(boolean debugForce)
    {
        if(!OOS || !GoInServiceAt1stop)
        {
            return;
        }

        boolean isValid = !newOOSflowIsBadDriverAndRouteOnClose(false);
        if(!isValid && !debugForce)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("invalid state: no route or driver");

            return;
        }

        boolean isRouteActive;
        isRouteActive = !isOutdatedByCalendar(currentRouteId, 0, false);

        if(nonInteractiveMode)
            nonInteractiveDebugLog("-------------- checking: is this Route Active ? " + isRouteActive);

        if(isRouteActive || debugForce)
        {
            boolean atTheStopNearBy = checkDistance2start() || debugForce;

            if(nonInteractiveMode)
                nonInteractiveDebugLog("near 1st stop? " + atTheStopNearBy);

            if(atTheStopNearBy)
            {
                Log.d(TAG,"shouldWeAutoGoIS: resets GoInServiceAt1stop temporary, -> and will call checkOutOfService for IS");

                // Cleared before checkOutOfService so the automatic switch happens once, and later
                // fixes return early.
                GoInServiceAt1stop = false;

                checkOutOfService(false, true);

                toggleNewControllerDimCoverLL(false);
            }
        }
    }



    /**
     * True when the current location is inside the radius or the announcement radius of the
     * current stop, and that stop is the first of the current trip.
     */
    boolean checkDistance2start()
    {
        boolean ret = false;

        if(allStops==null || allStops.size()==0 || mLastLocation==null)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("no stops on route!");
            return ret;
        }

        int currentStopPosition = prefs.getInt("currentStopPosition", -1);

        if(currentStopPosition < 0)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("wrong current Stop Position");
            return ret;
        }

        int stopIndexInAllStops = -1;
        for(int i = 0; i< allStops.size(); i++)
        {
            // Matches the stop by trip and position. The first match in list order wins.
            if( allStops.get(i).getExtras().getInt("trip") == currentTrip && allStops.get(i).getExtras().getInt("position") == currentStopPosition)
            {
                stopIndexInAllStops = i;
                break;
            }
        }

        if( stopIndexInAllStops < 0 || stopIndexInAllStops >= allStops.size())
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("weird! stop was not found in trips");
            return ret;
        }

        // An earlier entry of the same trip with a lower position means the current stop is not
        // the trip's first.
        if(stopIndexInAllStops>0 && allStops.get(stopIndexInAllStops-1).getExtras().getInt("trip") == currentTrip  && allStops.get(stopIndexInAllStops-1).getExtras().getInt("position") < currentStopPosition)
        {
            stopIndexInAllStops = -1;
            if(nonInteractiveMode)
                nonInteractiveDebugLog("this is not a 1st stop of the trip");

        }


        if(stopIndexInAllStops < 0)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("weird! no 1st stop in trips");
            return ret;
        }

        Location item = allStops.get(stopIndexInAllStops);

        int rad2 = item.getExtras().getInt("rad");
        int beforeAnnRadius = item.getExtras().getInt("beforeAnnRadius");


        float[] results = new float[1];
        Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), item.getLatitude(), item.getLongitude(), results);

        if(nonInteractiveMode)
            nonInteractiveDebugLog("current geo distance=" + Math.round(results[0]) + "m, and stop radius=" + rad2 + "m, " + (results[0] <= rad2 ? "we are here":"still too far.."));

        if(results[0] <= rad2 || results[0] <= beforeAnnRadius)
        {
            ret = true;

            // With waitForTimepoint, the scheduled time of day must also lie within 5 minutes of
            // the corrected current time. An unparsable timepoint skips this check.
            if(waitForTimepoint)
            {
                Date myDate = parseTimePoint24hToDate(item.getExtras().getString("tripTimePoint"));

                if(myDate!=null)
                {
                    long currDate1 = parseTimePoint24hToDate(_sdfWatchTimeFull.format( new Date( System.currentTimeMillis() + timeshift) )).getTime();
                    if(myDate.getTime() < currDate1 - 5 * 60 * 1000 || myDate.getTime() > currDate1 + 5 * 60 * 1000)
                    {
                        ret = false;

                        if(nonInteractiveMode)
                            nonInteractiveDebugLog("outside of time " + _sdfWatchTimeFull.format(myDate));

                    }
                }
            }

            if(nonInteractiveMode)
                nonInteractiveDebugLog("finally, " + (ret ? "OK!" : "still waiting"));

        }

        return ret;
    }



    /**
     * Picks the route segment nearest the vehicle and builds the next-turn text, marker and sign
     * from the angle to the following segment.
     */
    void navigator()
    {
        long navigatorUpdated = System.currentTimeMillis();
        String s="";

        Boolean showMapNavigator = (leftDotsLayout.getVisibility() != View.VISIBLE);

        if(mLastLocation!=null && waypoints!=null && waypoints.size() > 0 && nextStopLocation!=null)
        {
            float d=0, minDcurr = 1000000000;
            int minIcurr = -1;
            Location loc = new Location("");
            Location locNext = new Location("");

            int size = waypoints.size();

            if(size>0)
            {
                for (int i = 0; i < size ; i++)
                {
                    try
                    {
                        // Indices wrap with % size, so the last waypoint joins back to the first.
                        if (i < waypoints.size() && waypoints.get(i % size) != null && waypoints.get((i + 1) % size) != null)
                        {
                            loc.setLatitude(waypoints.get(i % size).getLatitude());
                            loc.setLongitude(waypoints.get(i % size).getLongitude());

                            locNext.setLatitude(waypoints.get((i + 1) % size).getLatitude());
                            locNext.setLongitude(waypoints.get((i + 1) % size).getLongitude());

                            // The sum of distances to both ends is smallest for the segment the
                            // vehicle is on.
                            d = mLastLocation.distanceTo(loc) + mLastLocation.distanceTo(locNext);
                            if (d < minDcurr)
                            {
                                float b0 = (360 + loc.bearingTo(locNext))%360;
                                float b_ = (360 + mLastLocation.bearingTo(locNext))%360;

                                // segment must point along the driving direction and towards its end
                                if (Math.abs(b0 - drivingAngle) < 20 && Math.abs(b0 - b_) < 20)
                                {
                                    minDcurr = d;
                                    minIcurr = i;
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        Log.e(TAG, "navigator err " + e);
                    }
                }
            }

            size = waypoints.size();

            if(minIcurr!=-1 && size > 0)
            {
                Location loc1 = new Location("");
                Location locNext1 = new Location("");

                loc1.setLatitude(waypoints.get((minIcurr + 0) % size).getLatitude());
                loc1.setLongitude(waypoints.get((minIcurr + 0) % size).getLongitude());

                locNext1.setLatitude(waypoints.get((minIcurr + 1) % size).getLatitude());
                locNext1.setLongitude(waypoints.get((minIcurr + 1) % size).getLongitude());

                float b0 = (360 + loc1.bearingTo(locNext1))%360;

                loc1.setLatitude(waypoints.get((minIcurr + 1) % size).getLatitude());
                loc1.setLongitude(waypoints.get((minIcurr + 1) % size).getLongitude());

                locNext1.setLatitude(waypoints.get((minIcurr + 2) % size).getLatitude());
                locNext1.setLongitude(waypoints.get((minIcurr + 2) % size).getLongitude());
                float b =  (360+loc1.bearingTo(locNext1))%360;

                // Relative turn in 0..360, where under 180 turns right. absb is the deviation from
                // straight, 0..180. Example: b0=90 and b=180 give b=90 and absb=90, so "Turn
                // right".
                b = (360 + b - b0) %360;
                float absb = 180 - Math.abs(b - 180);

                if( showMapNavigator && navigatorMarker == null && mMapView!=null)
                {
                    navigatorMarker = new org.osmdroid.bonuspack.overlays.Marker(mMapView);
                    navigatorMarker.setAnchor(0.5f, 0.5f);
                    mMapView.getOverlays().add(navigatorMarker);
                }

                if(absb>=165)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 165 ? R.drawable.ic_navigator_sharp_right : R.drawable.ic_navigator_u_turn), null));

                    s = "Turn " + (b<165 ? "sharp right":"around");
                }
                else if(absb>130)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 180 ? R.drawable.ic_navigator_sharp_right : R.drawable.ic_navigator_sharp_left), null));

                    s = "Turn sharp " + (b<180 ? "right":"left");
                }
                else if(absb>60)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 180 ? R.drawable.ic_navigator_turn_right : R.drawable.ic_navigator_turn_left), null));

                    s = "Turn " + (b<180 ? "right":"left");

                }
                else if(absb>25)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 180 ? R.drawable.ic_navigator_slight_right : R.drawable.ic_navigator_slight_left), null));

                    s = "Turn slight " + (b<180 ? "right":"left");
                }
                else
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, R.drawable.ic_navigator_continue, null));

                    s = "Proceed straight";
                }

                s += " in ";

                // Distance to the end of the current segment, in feet.
                d = mLastLocation.distanceTo(loc1)*3.28084f; // in feet

                // Under 528 ft (0.1 mi) it is rounded to 10 ft. Under 15840 ft (3 mi) it is given
                // in tenths of a mile: 1000 ft gives round(1.89)=2, shown as 0.2 mi. Beyond that,
                // whole miles.
                if(d<528)
                    s += Math.round(d / 10) * 10 + " ft";
                else if(d<15840)
                    s += Math.round( d / 528) / 10.0f + " mi";
                else
                    s += Math.round( d / 5280) + " mi";

                if(showMapNavigator)
                {
                    navigatorMarker.setAlpha(0.4f);
                    navigatorMarker.setTitle(s);
                    navigatorMarker.setPosition(waypoints.get((minIcurr + 1) % size));
                    mMapView.invalidate();
                }

                if(findViewById(R.id.navigator)!=null)
                {
                    ((CustomNavigatorSign) findViewById(R.id.navigator)).setValues(d, b);
                }
            }
            else //no matching segment found
            {
                if(showMapNavigator && navigatorMarker!=null )
                    navigatorMarker.setAlpha(0.0f);
            }

            if(findViewById(R.id.navigator)!=null)
            {
                ((CustomNavigatorSign) findViewById(R.id.navigator)).setValues(0, 0);
            }
        }

        if(!s.equals(""))
        {
            ((TextView) findViewById(R.id.turnByTurnNavigatorBottom)).setText(s);
        }
    }

    /**
     * Draws the icon rotated by angle into a bitmap one pixel smaller, optionally tinted. With
     * SRC_IN only the icon's own pixels take the color.
     */
    public BitmapDrawable rotateNavigatorMarker(float angle, int res, String color)
    {
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), res);
        // Decoded resources may be immutable, so a mutable copy is made.
        myBitmap = myBitmap.copy(Bitmap.Config.ARGB_4444, true);

        Bitmap resultBitmap = Bitmap.createBitmap(myBitmap.getWidth()-1, myBitmap.getHeight()-1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(resultBitmap);


        int i = (int) (((int)(float) resultBitmap.getWidth() - myBitmap.getWidth())/2);


        Matrix mt = new Matrix();
        // Moves the icon centre (2 px higher) to the origin so the rotation turns it in place,
        // then shifts it to the centre of the result. Both final offsets use the width.
        mt.postTranslate(-myBitmap.getWidth()/2, -2-myBitmap.getHeight()/2);
        mt.postRotate(angle);
        mt.postTranslate(resultBitmap.getWidth()/2, resultBitmap.getWidth()/2);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(200);

        if(color!=null)
            paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(myBitmap, mt , paint);

        // Only resultBitmap is used after drawing, so the copy is freed at once.
        myBitmap.recycle();

        return new BitmapDrawable(getResources(), resultBitmap);
    }

    /**
     * Shows the distance to the next stop. overrideLocation, when given, replaces the last fix.
     */
    void leftDistance(Location overrideLocation)
    {
        String s = "";

        if((mLastLocation==null && overrideLocation==null) || nextStopLocation==null)
        {
            // incorrect parameters
            tvMapDistance.setText("");
        }
        else
        {
            float d;
            if(overrideLocation!=null)
                d = overrideLocation.distanceTo(nextStopLocation)*3.28084f;
            else
                d = mLastLocation.distanceTo(nextStopLocation)*3.28084f;

            if(d<528)
                s += (Math.round(d / 10) * 10) + " ft";
            else if(d<15840)
                s += ( Math.round( d / 528) / 10.0f ) + " mi";
            else
                s += ( Math.round( d / 5280) ) + " mi";

            tvMapDistance.setText(s+" to stop");
        }
    }

    void setLocationMarkerOnMap()
    {
        if(mMapView!=null)
        {
            // The incident marker is created once and only moved afterwards. IncidentLocation must
            // be set whenever a map view exists.
            if(alertMarker==null)
            {
                alertMarker = new org.osmdroid.bonuspack.overlays.Marker(mMapView);
                alertMarker.setAnchor(0.5f, 0.5f);
                alertMarker.setIcon(getResources().getDrawable(R.drawable.dot_here));
                alertMarker.setTitle("Incident!");
                alertMarker.setAlpha(0.4f);

                mMapView.getOverlays().add(alertMarker);
            }

            alertMarker.setPosition(new GeoPoint(IncidentLocation.getLatitude(), IncidentLocation.getLongitude()));
            alertMarker.setPanToView(true);
            mMapView.invalidate();
        }

        // With no virtual route the alert layout is toggled. Otherwise a mock location is set.
        if(!buttonMapVirtual.isChecked() && !prefs_default.getBoolean("mapVurtualRoute", false))
        {
            toggleAlertBigLayout();
        }
        else
        {
            setMockLocation();
        }
    }


}
