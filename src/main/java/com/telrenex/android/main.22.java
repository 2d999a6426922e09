package com.telrenex.android;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.osmdroid.util.GeoPoint;


public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {


    String TAG = "djd";

    boolean OOS = false;
    boolean newOosFlow=true;
    boolean isPaused=true;

    public static SQLiteDatabase db;

    SharedPreferences prefs;
    TextView currentRouteLabel;

    TextView currentDriverLabel;
    TextView newControllerOOStextRoute;
    TextView newControllerOOStextDriver;


    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("h:mm a", Locale.getDefault());

    int currentRouteId=-1;

    int lastTTSlang = -1;
    Set<String> supportedLanguages = new HashSet<>(Arrays.asList( "en","ge","de","it","sp","es","ru"));

    int looping = 0;

    int nextRouteBlockId = 0, currentRouteBlockId = -1, currentTrip = -1;
    int onTimeInterval = 0;

    boolean switchEachRound = false;

    ArrayList<Location> allStops = null;
    ArrayList<Location> nextStops = null;

    int annDelay = 0;
    boolean routeEnableAnn = true, routeAnnInt = false, routeAnnExt = false;
    String routeAnnString = "";

    int maxAllowedJumps = 0;
    int tripsAmount = 0, tripsAmountNext = 0;
    int routeColor = 0x5500FF00;
    String destStopName = "";


    boolean nonInteractiveMode=false;

    ArrayList<GeoPoint> waypoints=new ArrayList<GeoPoint>();



    void getAll___RoutePrefs(boolean flushRoute) {

        // A flush, or no saved stop position, restarts from the first trip.
        if (flushRoute || prefs.getInt("currentStopPosition", -1) == -1) {
            currentTrip = 0;
        }

        // This check only logs; loading continues with whatever block id is stored.
        if (prefs.getInt("currentRouteBlockId",-1)<=0 || getRouteByBlock(prefs.getInt("currentRouteBlockId",-1))==-1){
           postDeviceStatLog("main, null route!");
            Log.e(TAG, "main: getAll___RoutePrefs null route!");
        }

        currentRouteBlockId = prefs.getInt("currentRouteBlockId", -1);
        currentRouteId = getRouteByBlock(currentRouteBlockId);

        // An early return leaves the stop lists, trip counts and announcement settings from the
        // previous load in place.
        if (currentRouteId == -1 && !isPaused && !nonInteractiveMode){
            if (newOosFlow)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleNewControllerDimCoverLL(OOS);
                    }
                });
            else {
                    mytoast("Current route missing, please select again");
                    startActivityForResult(new Intent(getApplicationContext(), assignment.class), 999);
                    finish();
            }
            return;
        }

        // Reset before the query, so a missing routeBlocks row means no next block and no
        // per-round switching.
        nextRouteBlockId = 0;
        switchEachRound = false;

        String q1 = "select * from routeBlocks where id=" + currentRouteBlockId + " limit 1";
        Cursor c0 = db.rawQuery(q1, null);
        if (c0 != null && c0.getCount() > 0 && c0.moveToFirst()) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("currentRouteName", c0.getString(c0.getColumnIndex("name")));
            ed.commit();
            nextRouteBlockId = c0.getInt(c0.getColumnIndex("nextRouteBlockId"));
            switchEachRound = c0.getInt(c0.getColumnIndex("switchEachRound")) == 1;
        }
        c0.close();

        destStopName = "";

         // Runs before trip counts are read from timePoint for this block; the next block is
         // handled the same way.
         checkIfTimepointsAreDecoded(currentRouteBlockId,true);

        tripsAmount = 0;
        q1 = "select count(distinct(tripId)) as c from timePoint where routeBlockId=" + currentRouteBlockId + ";";
        c0 = db.rawQuery(q1, null);
        if (c0 != null && c0.getCount() > 0 && c0.moveToFirst()) {
            tripsAmount = c0.getInt(c0.getColumnIndex("c"));
        }
        c0.close();

        // Keeps currentTrip inside 0..tripsAmount-1. With 3 trips, a stored 5 becomes 2; with no
        // trips it becomes 0.
        if (currentTrip > tripsAmount - 1) { // check for "the bus might be already outside of the tripsamount array"
            currentTrip = Math.max(0, tripsAmount - 1);
        }

        allStops = fillAllStops(tripsAmount, currentRouteId, currentRouteBlockId);

        checkIfTimepointsAreDecoded(nextRouteBlockId,false);

        tripsAmountNext = 0;
        // A non-positive id means no follow-on block. nextStops becomes null, so the next-block
        // search returns -1s.
        if (nextRouteBlockId > 0) {
            q1 = "select count(distinct(tripId)) as c from timePoint where routeBlockId=" + nextRouteBlockId + ";";
            c0 = db.rawQuery(q1, null);
            if (c0 != null && c0.getCount() > 0 && c0.moveToFirst()) {
                tripsAmountNext = c0.getInt(c0.getColumnIndex("c"));
            }
            c0.close();
            nextStops = fillAllStops(tripsAmountNext, getRouteByBlock(nextRouteBlockId), nextRouteBlockId);
        } else {
            nextStops = null;
        }

//        Preparing the route parameters : Enable Announcements, time between each ann, looping config, color, ann string (en+2+3)
        q1 = "select * from routes where id=" + currentRouteId + " limit 1";
        Cursor c1 = db.rawQuery(q1, null);
        // Opaque white is the fallback when the route row or its color is missing.
        routeColor = 0xffffffff;
        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
            routeEnableAnn = c1.getInt(c1.getColumnIndex("enableAnn")) != 0;
            annDelay = c1.getInt(c1.getColumnIndex("annDelay"));
            looping = c1.getInt(c1.getColumnIndex("looping"));
            onTimeInterval = c1.getInt(c1.getColumnIndex("onTimeInterval"));
            maxAllowedJumps = c1.getInt(c1.getColumnIndex("maxAllowedJumps"));
            c1.getString(c1.getColumnIndex("name"));
            String color = c1.getString(c1.getColumnIndex("color"));
            // The first character is dropped and replaced by alpha 55: "#00FF00" becomes
            // 0x5500FF00. Shorter or unparseable values keep the white default.
            if (color.length() > 3) {
                try { routeColor = Color.parseColor("#55" + color.substring(1)); } catch (Exception e2) { e2.printStackTrace(); }
            }
            routeAnnString = c1.getString(c1.getColumnIndex("ann"));
            String routeAnnString2 = c1.getString(c1.getColumnIndex("ann2"));
            String routeAnnString3 = c1.getString(c1.getColumnIndex("ann3"));
            // Each extra string keeps a tag only if its language pref is set and listed in
            // supportedLanguages; otherwise it is dropped. For example, ann "Route 5", ann2 "Linie
            // 5" with annLanguage2 "de" gives "<en>Route 5<de>Linie 5<en>  ".
            if (lastTTSlang != 0 || !routeAnnString2.equals("") || !routeAnnString3.equals("")) {
                if (!routeAnnString.equals(""))
                    routeAnnString = "<en>" + routeAnnString;
                if (!routeAnnString2.equals("")&&!prefs.getString("annLanguage2","").equals("")&&supportedLanguages.contains(prefs.getString("annLanguage2","")))
                    routeAnnString2 = "<" + prefs.getString("annLanguage2","") + ">" + routeAnnString2;
                else
                    routeAnnString2 = "";

                if (!routeAnnString3.equals("")&&!prefs.getString("annLanguage3","").equals("") && supportedLanguages.contains(prefs.getString("annLanguage3","")))
                    routeAnnString3 = "<" + prefs.getString("annLanguage3","") + ">" + routeAnnString3;
                else
                    routeAnnString3 = "";
            }

            routeAnnString = routeAnnString + routeAnnString2 + routeAnnString3;
            // The trailing tag is added only when a second or third language string survived.
            if (!routeAnnString2.equals("") || !routeAnnString3.equals(""))
                routeAnnString += "<en>  ";
            routeAnnInt = c1.getInt(c1.getColumnIndex("annInt")) == 1;
            routeAnnExt = c1.getInt(c1.getColumnIndex("annExt")) == 1;


        } else {
            routeEnableAnn = false;
            routeAnnString = "";
            annDelay = 0;
            looping = 0;
            onTimeInterval = 0;
            maxAllowedJumps = 0;
        }

        c1.close();

        // Label and view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorizeDriverRouteNames("", "");
            }
        });

        waypoints = new ArrayList<GeoPoint>();
        // Ordered by position, so waypoints follow the drawn route sequence.
        q1 = "select * from routePoints where routeId=" + currentRouteId + " order by position";
        c1 = db.rawQuery(q1, null);
        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
            do {
                GeoPoint geo = new GeoPoint(c1.getFloat(c1.getColumnIndex("latitude")), c1.getFloat(c1.getColumnIndex("longitude")));
                waypoints.add(geo);
            } while (c1.moveToNext());
        }
        c1.close();
    }


    String getRouteColor(int id) {
        String q1 = "select color from routes where id=" + id + " limit 1;";
        Cursor c1 = db.rawQuery(q1, null);
        String res = "";
        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
            res = c1.getString(c1.getColumnIndex("color"));
        }
        c1.close();
        return res;
    }

    // works with routeBlockId
    String getRouteBlockSomething(int casse, int id) {
        // casse 1 reads number, 2 reads destination, anything else reads name. A missing row
        // yields an empty string.
        Cursor c1 = db.rawQuery("select * from routeBlocks where id=" + id + " limit 1", null);
        String ret = "";
        if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
            switch (casse) {
                case 1:
                    ret = c1.getString(c1.getColumnIndex("number"));
                    break;
                case 2:
                    ret = c1.getString(c1.getColumnIndex("destination"));
                    break;
                default:
                    ret = c1.getString(c1.getColumnIndex("name"));
                    break;
            }
        }

        c1.close();

        // A blank block destination falls back to its route's ledDestination.
        if (casse == 2 && ret.trim().equals("")) {
            c1 = db.rawQuery("select ledDestination from routes where id=(select routeId from routeBlocks where id=" + id + " limit 1) limit 1", null);
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                ret = c1.getString(c1.getColumnIndex("ledDestination"));
            }
            c1.close();
        }

        return ret;
    }

    AnimatorSet animSetBlink = null;
    void colorizeDriverRouteNames(String nextRouteName, String nextRouteColor) {



        if (animSetBlink != null && animSetBlink.isRunning())
            animateBlink(currentRouteLabel, true);

        if (nextRouteName.equals("")) {
            // Near-white colors have every channel halved and the alpha forced to opaque, and
            // routeColor is overwritten. White 0xFFFFFFFF becomes rgb(127,127,127), with text at
            // rgb(63,63,63).
            if (Color.red(routeColor)>200 && Color.green(routeColor)>200 && Color.blue(routeColor)>200) {
                routeColor = Color.rgb(Color.red(routeColor&0xffffff)/2, Color.green(routeColor&0xffffff)/2,
                        Color.blue(routeColor&0xffffff)/2);
            }
            // Text is half of each background channel, so it is always darker than the route
            // strip.
            int routeColorTextRgb = Color.rgb(Color.red(routeColor) / 2, Color.green(routeColor) / 2,
                    Color.blue(routeColor) / 2);
            ((LinearLayout) findViewById(R.id.currentRouteColor)).getBackground().setColorFilter(new LightingColorFilter(0, routeColor & 0xffffff));

            currentRouteLabel.setText(prefs.getString("currentRouteName", ""));

            currentRouteLabel.setTextColor(routeColorTextRgb);
            ((LinearLayout) findViewById(R.id.currentDriverColor)).setVisibility(View.GONE);
            currentDriverLabel.setText(prefs.getString("currentDriverName", ""));

        } else {

            ((LinearLayout) findViewById(R.id.currentDriverColor)).setVisibility(routeColor >= 0 ? View.VISIBLE : View.GONE);

            ((LinearLayout) findViewById(R.id.currentDriverColor)).getBackground().setColorFilter(new LightingColorFilter(0, routeColor - 0x56000000));
            currentDriverLabel.setText(prefs.getString("currentDriverName", "") + " @ " + prefs.getString("currentRouteName", ""));
            int nextRouteColorI = 0;
            // nextRouteColorI stays 0 on an empty or unparseable color. The strip then shows, and
            // the add color becomes 0xAA000000, i.e. black.
            if (!nextRouteColor.equals(""))
                try { nextRouteColorI = Color.parseColor("#55" + nextRouteColor.substring(1)); } catch (Exception e) { e.printStackTrace(); }
            ((LinearLayout) findViewById(R.id.currentRouteColor)).setVisibility((nextRouteColorI >= 0) ? View.VISIBLE : View.GONE);
            ((LinearLayout) findViewById(R.id.currentRouteColor)).getBackground().setColorFilter(new LightingColorFilter(0, nextRouteColorI - 0x56000000));
            currentRouteLabel.setText(nextRouteName);
            animateBlink(currentRouteLabel, false);
        }

        // The mirror labels copy the text set by either branch above.
        newControllerOOStextRoute.setText(currentRouteLabel.getText());
        newControllerOOStextDriver.setText(currentDriverLabel.getText());


        // The non-interactive labels are only updated in that mode.
        if (nonInteractiveMode){
            ((TextView)findViewById(R.id.nonInteractiveRoute)).setText("Route: "+currentRouteLabel.getText());
            ((TextView)findViewById(R.id.nonInteractiveDriver)).setText("Driver: "+currentDriverLabel.getText());
        }
    }


    int[] getClosestTimepoint(boolean searchInAllStops, int wantPos) {
        int[] res = {-1, -1, -1, -1};
        // returns as respectively:
        // stop position, trip number, internal index into the searched stop list, trip id
        // or -1s if not applicable

        // returns the closest timePoint (in time of day) to "now"
        // parameter searchInAllStops indicates whether to search in current routeblock or in the next
        int ca = searchInAllStops ? (allStops != null ? allStops.size() : 0) : (nextStops != null ? nextStops.size() : 0);

        // An empty list or a zero trip count for the searched block returns all -1s without
        // reading the clock.
        if (!(searchInAllStops && tripsAmount == 0) && !(!searchInAllStops && tripsAmountNext == 0) && ca != 0) {
            Calendar curr = Calendar.getInstance();
            int mins = curr.get(Calendar.HOUR_OF_DAY) * 60 + curr.get(Calendar.MINUTE);
            int minEtaLevel = -1, minTimeDiff = Integer.MAX_VALUE, minPos = -1, minI = -1, tripId = -1;
            for (int i = 0; i < ca; i++) {
                Location item = searchInAllStops ? allStops.get(i) : nextStops.get(i);
                // With wantPos -1, only stops flagged firstPosition qualify; otherwise only stops
                // at that position. Stops without a ':' in the time or marked hidden are never
                // chosen.
                if (((item.getExtras().getBoolean("firstPosition") && wantPos == -1) || item.getExtras().getInt("position") == wantPos)
                        && item.getExtras().getString("tripTimePoint").contains(":") && !item.getExtras().getBoolean("hidden")) {
                    Date date = parseTimePoint24hToDate(item.getExtras().getString("tripTimePoint"));
                    if (date == null) continue;
                    int m = date.getHours() * 60 + date.getMinutes();
                    // Only a timepoint late on the previous day gets a shortened distance. At
                    // 00:10 (10), a 23:50 timepoint (1430) gives min(1420, 20) = 20 minutes.
                    int diff = Math.min(Math.abs(mins - m), Math.abs(mins + 1440 - m));
                    // The strict comparison keeps the earliest list entry when two timepoints are
                    // equally close.
                    if (diff < minTimeDiff) {
                        minTimeDiff = diff;
                        minEtaLevel = item.getExtras().getInt("trip");
                        minPos = item.getExtras().getInt("position");
                        minI = i;
                        tripId = item.getExtras().getInt("tripId");
                    }
                }
            }
            if (minPos != -1) {
                res[0] = minPos;
                res[1] = minEtaLevel;
                // res[2] indexes allStops or nextStops, whichever was searched.
                res[2] = minI;
                res[3] = tripId;
            }
        }
        return res;
    }


    /**
     * This method parses a 24 hr time in a format e.g. "15:00:00" and returns a Date,
     * or null if it can't be parsed.
     */
    Date parseTimePoint24hToDate(String value) {
        Date d = null;
        try {
            // A new formatter is built per call. The result is a time on the epoch date, and
            // callers use only its hours and minutes.
            d = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(value);
        } catch (ParseException ex) {
        }
        return d;
    }

    /**
     * Return 12-hours am/pm time
     *
     * @param value the 24h time
     * @return the time in format h:mm a, or an empty string if it can't be converted
     */
    String parseTimePointTo12hTime(String value) {
        String res = "";
        try {
            // An unparseable value leaves a null date; the exception from formatting it is
            // swallowed, so the result is "".
            res = _sdfWatchTime.format(parseTimePoint24hToDate(value));
        } catch (Exception e) {
        }
        return res;
    }



}
