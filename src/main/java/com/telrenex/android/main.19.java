package com.telrenex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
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

public class main extends Activity implements    View.OnLongClickListener, View.OnClickListener,
        OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    public static SQLiteDatabase db;

    ToggleButton dotLED;
    ToggleButton buttonVolume;

    TextView currentRouteLabel;

    TextView buttonStopPrevHint;
    TextView buttonStopCurrentHint;
    TextView buttonStopNextHint;
    TextView buttonStopNext2Hint;
    TextView buttonStopPrevTime;
    TextView buttonStopCurrentTime;
    TextView buttonStopNextTime;
    TextView buttonStopNext2Time;
    LinearLayout buttonCenterCoverLL;

    Location lastYardStopLocation;

    String TAG = "djd";

    boolean OOS = false;

    int lastStopAnnouncedId = 0;
    long timeshift = 0;        //"turn back time" difference in milliseconds
    boolean virtualRouteDoPause = false;
    String currStopName = "";


    private final SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.getDefault());


    int waiting4responceGPSCount = 0;
    int currentRouteId = -1;
    int prevPosition = -1;
    int prevStopid = -1;
    int currStopid = -1;
    int currRouteStopid = -1;
    /**
     * -1 means no such stop. nextPosition -2 means the next stop is in the next route block.
     */
    int nextPosition = -1;
    int nextEtaLevel = -1;
    int prevEtaLevel = -1;
    int nextStopid = -1;
    int nextRouteBlockId = 0;

    int currentTrip = -1; //current round of the route
    long lastUsedOutLimit = 300000;
    Location currentStopLocation = null;
    Location nextStopLocation = null;
    boolean switchEachRound = false;
    String defaultPassengerType = "one";


    SharedPreferences prefs;    //for current stop , route & device status
    SharedPreferences prefs_default;

    Location nextRouteLocation = null;
    int nextStopAnn = 1;
    int exitAnn = 1;
    ArrayList<Location> allStops = null;
    ArrayList<Location> nextStops = null;
    int lastYardStopPos = -1;

    int onCount = 0;
    int offCount = 0;
    Date lastCurrentEtaTime = null;
    boolean routeEnableAnn = true;
    boolean wait4fisrtCount = true;
    boolean omitLog = false;
    String curstopSled = "";
    String nextStopSled = "";
    boolean annDoorConsumed = false;
    boolean stoprequestDoorConsumed = false;

    String destStopName = "";

    boolean sendLed = false;
    boolean sendToTransign = false;
    int doorState = 0;



    /**
     * Moves the current stop back (direction < 0), forward (direction > 0) or redraws it in place
     * (0). A stored currentStopPosition of -1 means a route is starting. In that case the route is
     * set up, the new position is committed, and this method calls itself with direction 0, which
     * then takes the normal branch.
     */
    void jumpToStop(int direction, boolean say, boolean wasFirstStop) {
        int currentStopPosition = prefs.getInt("currentStopPosition", -1);
        Log.d(TAG, ">>>>>> jumpToStop: direction=" + direction + ", was: currentRouteId=" + currentRouteId + ", currentStopPosition=" +
                currentStopPosition + ", currentTrip=" + currentTrip);
        if (db == null || !db.isOpen()) {
            return;
        }
        if (currentStopPosition == -1) {
            if (prefs_default.getBoolean("ledController", false)
                    && prefs_default.getBoolean("ledControllerPlaybutton", true)) {
                // Tag 1 marks the cover as the play-button cover. Both the recursive call below
                // and the LED update in the normal flow check for it.
                buttonCenterCoverLL.setTag(1);
                buttonCenterCoverLL.setVisibility(View.VISIBLE);
            }

            doorState = 0;

            // Waiting for the first count applies only with autoStopWait on and no LED controller.
            wait4fisrtCount = prefs_default.getBoolean("autoStopWait", true) && !prefs_default.getBoolean("ledController", false);
            buttonVolume.setChecked(routeEnableAnn);

            Log.i(TAG, "jumpToStop, =============== looks like a beginning of new route, set wait4fisrtCount=" + wait4fisrtCount);
            removeMapMarkers();
            if (!omitLog) {
                String uid = _sdfWatchUID.format(new Date());
                db.execSQL("insert into logs (uid,type) values (\"" + uid + "\",12)");
                getApplicationContext().startService(new Intent(this, sendService.class)
                        .putExtra("fastUpdateDeviceStatus", true)
                );
            }

            currentTrip = 0;
            // res[0] is the closest timepoint position and res[1] its round. A negative res[0]
            // means none was found, so the round stays 0.
            int[] res = getClosestTimepoint(true, -1);
            if (res[0] >= 0) {
                currentStopPosition = res[0];
                currentTrip = res[1];
            }
            if (currentStopPosition == -1) {
                // Fallback when no timepoint is found: the first ordinary stop with the lowest
                // position. Announcement-only, LED-only and yard stops are excluded.
                String q0 = "select * from routeStops where routeId=" + currentRouteId + " and annStop<>1 "
                        + " and ledOnly<>1 "
                        + " and yard<>1 "
                        + " and position>" + currentStopPosition + " order by position limit 1";
                Cursor c0 = db.rawQuery(q0, null);
                if (c0.getCount() > 0 && c0 != null && c0.moveToFirst()) {
                    currentStopPosition = c0.getInt(c0.getColumnIndex("position"));
                }
                c0.close();
            } else {
                mytoast("Closest Time Point found (round #" + currentTrip + ", pos " + currentStopPosition + ")");
            }
            // An empty route still gets position 0, so the recursive call below does not re-enter
            // this branch.
            if (currentStopPosition < 0) {
                mytoast("Route is empty");
                currentStopPosition = 0;
            }


            // Stored locations are cleared at route start. They are also cleared below whenever
            // the round changes.
            db.beginTransaction();
            db.execSQL("delete from locations");
            db.setTransactionSuccessful();
            db.endTransaction();

            // Read before it is overwritten with false. Counters are zeroed only on the first
            // route start after the flag was set (default true), not on every start.
            boolean resetCounts = prefs.getBoolean("resetCounts", true);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("currentStopPosition", currentStopPosition);
            ed.putBoolean("resetCounts", false);
            ed.putBoolean("zeroKioskCounters", true);
            ed.putInt("currentTrip", currentTrip);
            sendBroadcast(new Intent("PassioServiceFromKioskReset"));
            if (resetCounts) {
                onCount = 0;
                offCount = 0;
                APCreset(true, null);
            }

            ed.commit();


            cleanTypeModal();

            if (sendLed
                    && prefs_default.getBoolean("restartRs485OnRouteStart", false)) {
                Log.d(TAG, "restartRs485OnRouteStart");
                getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt")
                                .putExtra("stop", true)
                );
            }



            // This recursion ends only because a non-negative currentStopPosition was committed
            // above. Announcing is skipped while the center cover is showing with tag 1.
            jumpToStop(0, (buttonCenterCoverLL.getVisibility() != View.VISIBLE || (int) buttonCenterCoverLL.getTag() != 1), true);
            trafficMeter(false, true);


        } else {

            //normal flow
            int oldcurrentStopPosition = currentStopPosition;
            int oldcurrentTrip = currentTrip;

            // A real move flushes the passenger counts for the stop being left before they are
            // zeroed.
            if (direction != 0) {
                //COUNTING +
                recalcPaxLoad(0, 0, "");
                consolidatePassLog();
                onCount = 0;
                offCount = 0;
                APCreset(true, null);

                if (direction < 0) {
                    // Without a previous stop, direction becomes 0, so the animation and
                    // stop-location posting treat this as no move.
                    if (prevPosition != -1) {
                        currentStopPosition = prevPosition;
                        if (prevEtaLevel != -1) currentTrip = prevEtaLevel;
                    } else direction = 0;
                } else if (direction > 0) {
                    if (nextPosition != -1) {
                        // -2 is set further down when the next stop belongs to the next route
                        // block. The new block and route are stored with position -1. After 100 ms
                        // the route prefs are reloaded, and jumpToStop(0) starts the new route
                        // through the route-start branch.
                        if (nextPosition == -2) {
                            Log.d(TAG, "jumpToStop: switched to next routeblock!");
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putInt("currentRouteBlockId", nextRouteBlockId);
                            ed.putInt("routeId", getRouteByBlock(nextRouteBlockId));
                            ed.putInt("currentStopPosition", -1);
                            ed.commit();
                            currentRouteLabel.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    getAll___RoutePrefs(true);
                                    sendLEDpermanentInfo(false, false);
                                    animateMe(currentRouteLabel, null, 1500, 2, 1);
                                    jumpToStop(0, say, false);

                                }
                            }, 100);
                            return;
                        }
                        currentStopPosition = nextPosition;
                        if (nextEtaLevel != -1) currentTrip = nextEtaLevel;
                    } else direction = 0;
                }
                cleanTypeModal();

                // reset "consumed" switch
                annDoorConsumed = false;
                stoprequestDoorConsumed = false;
            }

            if (oldcurrentTrip != currentTrip) {
                db.beginTransaction();
                db.execSQL("delete from locations");
                db.setTransactionSuccessful();
                db.endTransaction();
            }


            // The hidden-stop check runs only when the position or round actually changed.
            if (currentStopPosition >= 0
                    && (oldcurrentStopPosition != currentStopPosition || oldcurrentTrip != currentTrip)) {

                int curPos = -1;
                int size;
                if (allStops != null) size = allStops.size();
                else size = 0;
                for (int i1 = 0; i1 < size; i1++) {
                    Location item = allStops.get(i1);
                    if (item.getExtras().getInt("trip") == currentTrip
                            && item.getExtras().getInt("position") == currentStopPosition) {
                        curPos = i1;
                        break;
                    }
                }

                // Hidden stops (announcement, LED-only or yard) are handled here and only their
                // position is saved. The method returns before the display fields and neighbours
                // are recalculated, so the screen keeps showing the previous stops.
                if (curPos >= 0 && curPos < allStops.size() && allStops.get(curPos).getExtras().getBoolean("hidden")) {
                    Location item = allStops.get(curPos);
                    //STOP's ANN

                    if (item.getExtras().getInt("annStop") == 1 && routeEnableAnn && buttonVolume.isChecked()) {
                        Log.d(TAG, "jumptostop: calling AVA(" + curPos + "," + direction + ",true)");
                        AVA(curPos, direction,true);
                    }
                    //bus stop as LED exit ann
                    if (item.getExtras().getInt("ledOnly") == 1) {
                        String s1 = item.getExtras().getString("ledAnn");
                        if (s1 != null && !s1.equalsIgnoreCase("")) {
                            destStopName = s1;
                            Log.d(TAG, "jumpToStop calls sendLEDpermanentInfo destStopName=" + destStopName);
                            sendLEDpermanentInfo(false, false);
                        }
                    }

                    //YARD COUNTER
                    if (item.getExtras().getInt("yard") == 1) {
                        lastYardStopPos = currentStopPosition;
                        lastYardStopLocation = item;
                        if (prefs_default.getBoolean("onTimeReport", true)) {
                            postPassLog(item.getExtras().getInt("id"), "1", 0, -1, "", "in", defaultPassengerType, "");
                        }
                    }
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("currentStopPosition", currentStopPosition);
                    ed.commit();
                    return;
                }
            }

            // Everything below rebuilds prev/current/next from scratch. Values are reset first, so
            // a missing neighbour shows [ROUTE START] or [ROUTE END] rather than stale data.
            virtualRouteDoPause = true;

            currStopid = -1;
            currStopName = "[ROUTE END]";
            currRouteStopid = -1;
            prevPosition = -1;
            prevStopid = -1;
            nextEtaLevel = -1;
            nextPosition = -1;
            nextStopid = -1;
            nextRouteLocation = null;
            nextStopLocation = null;

            colorizeDriverRouteNames("", "");
            nextStopAnn = 0;
            exitAnn = 0;
            curstopSled = "";
            nextStopSled = "";

            // Returned indices below 10000 refer to allStops. Indices of 10000 and above refer to
            // nextStops offset by 10000; for example, 10002 is nextStops index 2.
            int currI = getIndexOfAllOrNextStops(0, currentTrip, currentStopPosition, 1);
            int prevI = getIndexOfAllOrNextStops(currI - 1, -1, -1, -1);
            // With switchEachRound and a following route block, the search is limited to the
            // current round. This makes the end of a round lead into the next block instead of the
            // next round.
            int nextI = getIndexOfAllOrNextStops(currI + 1, switchEachRound && nextRouteBlockId > 0 ? currentTrip : -1, -1, 1);
            int nex2I = getIndexOfAllOrNextStops(nextI + 1, switchEachRound && nextRouteBlockId > 0 ? currentTrip : -1, -1, 1);

            String myTimePointValue = "";

            //  CURRENT
            if (currI >= 0 && currI < 10000 && currI < allStops.size()) {
                currentStopPosition = allStops.get(currI).getExtras().getInt("position");
                currStopid = allStops.get(currI).getExtras().getInt("stopId");
                currRouteStopid = allStops.get(currI).getExtras().getInt("routeStopId");
                currentStopLocation = allStops.get(currI);
                currStopName = allStops.get(currI).getExtras().getString("name");
                myTimePointValue = parseTimePointTo12hTime(allStops.get(currI).getExtras().getString("tripTimePoint"));

                lastCurrentEtaTime = parseTimePoint24hToDate(allStops.get(currI).getExtras().getString("tripTimePoint"));

                String q1 = "select * from routeStops where id=" + currRouteStopid;
                Cursor c1 = db.rawQuery(q1, null);
                // If the route stop row is missing, nextStopAnn and exitAnn keep the 0 set above.
                if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                    nextStopAnn = c1.getInt(c1.getColumnIndex("nextStopAnn"));
                    exitAnn = c1.getInt(c1.getColumnIndex("exitAnn"));
                }
                c1.close();


                curstopSled = getStopAnnLEDnameById(currStopid);

            }
            buttonStopCurrentHint.setTag(currStopName);
            buttonStopCurrentTime.setTag(myTimePointValue);

            // PREVIOUS
            String name = "[ROUTE START]";
            myTimePointValue = "";
            boolean veryFirstStop = true;
            if (prevI >= 0 && prevI < 10000 && prevI < allStops.size()) {
                prevPosition = allStops.get(prevI).getExtras().getInt("position");
                prevStopid = allStops.get(prevI).getExtras().getInt("stopId");
                prevEtaLevel = allStops.get(prevI).getExtras().getInt("trip");
                name = allStops.get(prevI).getExtras().getString("name");
                myTimePointValue = parseTimePointTo12hTime(allStops.get(prevI).getExtras().getString("tripTimePoint"));

                // veryFirstStop stays true when there is no previous stop, or when the previous
                // stop has a position that is not lower (it wrapped from the prior round).
                if (prevPosition < currentStopPosition) veryFirstStop = false;

            }
            buttonStopPrevHint.setTag(name);
            buttonStopPrevTime.setTag(myTimePointValue);

            // NEXT
            name = "[ROUTE END]";
            myTimePointValue = "";
            String loopS = "";
            if (nextI >= 0) {
                if (nextI < 10000 && nextI < allStops.size()) {
                    nextPosition = allStops.get(nextI).getExtras().getInt("position");
                    nextStopid = allStops.get(nextI).getExtras().getInt("stopId");
                    nextEtaLevel = allStops.get(nextI).getExtras().getInt("trip");
                    name = allStops.get(nextI).getExtras().getString("name");
                    myTimePointValue = parseTimePointTo12hTime(allStops.get(nextI).getExtras().getString("tripTimePoint"));
                    nextStopLocation = allStops.get(nextI);


                    // A next position that is not higher than the current one means the next stop
                    // starts a new round, so the loop glyph is shown.
                    if (nextPosition <= currentStopPosition) loopS = "\uf01e"; //ion-loop inside round

                } else {
                    nextI = nextI - 10000;
                    if (nextI >= 0 && nextI < nextStops.size()) {
                        //will switch to next route block
                        nextPosition = -2;
                        nextStopid = nextStops.get(nextI).getExtras().getInt("stopId");
                        nextEtaLevel = nextStops.get(nextI).getExtras().getInt("trip");
                        name = nextStops.get(nextI).getExtras().getString("name");
                        myTimePointValue = parseTimePointTo12hTime(nextStops.get(nextI).getExtras().getString("tripTimePoint"));
                        nextStopLocation = nextStops.get(nextI);
                        String nextRouteName = getRouteBlockSomething(0, nextRouteBlockId);
                        colorizeDriverRouteNames("ROUTE SWITCH: " + nextRouteName, getRouteColor(getRouteByBlock(nextRouteBlockId)));
                        nextRouteLocation = nextStops.get(nextI);
                        loopS = nextRouteName + " \uf0c1"; //ion-loop to next route
                    }

                }

                nextStopSled = getStopAnnLEDnameById(nextStopid);

            }
            buttonStopNextHint.setTag(name);
            buttonStopNextTime.setTag(myTimePointValue);
            ((TextView) findViewById(R.id.buttonStopNextLoop)).setTag(loopS);

            if (prefs_default.getBoolean("dimFull", false)) {
                ((TextView) findViewById(R.id.buttonStopNextHintBlackout)).setText(
                        "next stop: " + name + (myTimePointValue.equals("") ? "" : ("\n" + myTimePointValue))
                );
            }

            //NEXT NEXT
            name = "[ROUTE END]";
            myTimePointValue = "";
            // "-" is a placeholder meaning the next row already shows a loop or switch marker. It
            // stops the second row from getting a route-switch label too and is cleared again
            // below.
            if (!loopS.equals("")) loopS = "-";
            if (nextI >= 0 && nex2I >= 0) {
                if (nex2I < 10000 && nex2I < allStops.size()) {
                    name = allStops.get(nex2I).getExtras().getString("name");
                    myTimePointValue = parseTimePointTo12hTime(allStops.get(nex2I).getExtras().getString("tripTimePoint"));

                } else {
                    nex2I = nex2I - 10000;
                    if (nex2I >= 0 && nex2I < nextStops.size()) {
                        String nextRouteName = getRouteBlockSomething(0, nextRouteBlockId);

                        name = nextStops.get(nex2I).getExtras().getString("name");
                        myTimePointValue = parseTimePointTo12hTime(nextStops.get(nex2I).getExtras().getString("tripTimePoint"));

                        if (loopS.equals("")) loopS = nextRouteName + " \uf0c1"; //ion-loop to next route
                    }

                }
            }
            // The placeholder never reaches the screen.
            if (loopS.equals("-")) loopS = "";


            buttonStopNext2Hint.setTag(name);
            buttonStopNext2Time.setTag(myTimePointValue);
            ((TextView) findViewById(R.id.buttonStopNextLoop2)).setTag(loopS);


            //do animation
            animateMe2(buttonStopPrevHint, buttonStopPrevTime, null, direction);
            animateMe2(buttonStopCurrentHint, buttonStopCurrentTime, null, direction);
            animateMe2(buttonStopNextHint, buttonStopNextTime, (TextView) findViewById(R.id.buttonStopNextLoop), direction);
            animateMe2(buttonStopNext2Hint, buttonStopNext2Time, (TextView) findViewById(R.id.buttonStopNextLoop2), direction);


            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("currStopid", currStopid);
            ed.putInt("currRouteStopid", currRouteStopid);
            ed.putInt("currentStopPosition", currentStopPosition);
            int[] tripIDs = getCurrentTripId();
            ed.putInt("currTripId", tripIDs[0]);
            ed.putInt("currTimePointId", tripIDs[1]);
            ed.putInt("currentTrip", currentTrip);
            ed.commit();

            if (!omitLog) {
                db.beginTransaction();
                db.execSQL("insert into logs (type) values (18)"); //18 for actual "jumpToStop" function
                db.setTransactionSuccessful();
                db.endTransaction();
                Log.d(TAG, "jumpToStop: db.endTransaction()");
                getApplicationContext().startService(new Intent(this, sendService.class)
                        .putExtra("fastUpdateDeviceStatus", true)
                );
            }

            checkOnTime(veryFirstStop);

            // Current and next stop names go to the sign only when the device is in service and
            // the play-button cover is not showing.
            if (sendLed && sendToTransign && !OOS && (buttonCenterCoverLL.getVisibility() != View.VISIBLE || (int) buttonCenterCoverLL.getTag() != 1)) {
                getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("currStop", curstopSled));
                getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("nextStop", nextStopSled));
            }

            // The stop position is posted as the device location only on the first stop or a
            // manual move, and not while waiting4responceGPSCount is 1.
            if (prefs_default.getBoolean("sendStopLocation", false)
                    && (wasFirstStop || direction != 0)
                    && waiting4responceGPSCount != 1
                    && currentStopLocation != null) {
                SharedPreferences.Editor ed1 = prefs.edit();
                ed1.putFloat("currentLocationLatitude", (float) currentStopLocation.getLatitude());
                ed1.putFloat("currentLocationLongitude", (float) currentStopLocation.getLongitude());
                ed1.commit();
                postLocation(currentStopLocation, -1, false);
                setPointOnMap(currentStopLocation);
                leftDistance(currentStopLocation);
            }


            redrawIndicator();

            if (prefs_default.getBoolean("nixplayTestEnabled", false))
                doNixplay();

            // Stop info is sent to the LED 3 s later, after the current and next stop messages
            // above.
            if (sendLed)
                dotLED.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendLEDstopInfo(curstopSled, "");
                    }
                }, 3000);

            if (currentStopLocation != null) {
                Bundle b = currentStopLocation.getExtras();
                // Backdates lastUsedOut so the stop is 4 s short of lastUsedOutLimit old. With the
                // default 300000 ms the stored time is now minus 296000 ms.
                b.putLong("lastUsedOut", System.currentTimeMillis() - lastUsedOutLimit + 4000);
                currentStopLocation.setExtras(b);
            }
            // Each stop is announced at most once in a row. The marker is set to 0 before AVA
            // runs.
            if (say && routeEnableAnn
                    && buttonVolume.isChecked()
                    && lastStopAnnouncedId != currStopid
                    ) {
                lastStopAnnouncedId = 0;
                Log.d(TAG, "jumpToStop: calling AVA(currI=" + currI + "," + direction + ",false). OOS=" + OOS);
                AVA(currI, direction,false);
            }



        }
    }


    /**
     * Cancels any pending message 11 and reschedules it every nixplayRepeat seconds (default "30",
     * i.e. 30000 ms), then sends one message. A non-numeric setting leaves repeat at 0, so the
     * message is sent once and not rescheduled.
     */
    void doNixplay() {
        mHandler.removeMessages(11);
        if (prefs_default.getBoolean("nixplayTestEnabled", false)) {
            int repeat = 0;
            try {
                repeat = Integer.parseInt(prefs_default.getString("nixplayRepeat", "30"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (repeat > 0)
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 11, ""), repeat * 1000);

            // Each part is added only when it is non-empty. With no current stop, the text can
            // begin with ", ".
            String s = "";
            if (!curstopSled.equals("")) s += "Approaching " + removeTags(curstopSled);
            if (!prefs.getString("currentDriverName", "").equals("")) {
                s += ", your driver is " + prefs.getString("currentDriverName", "");
            }
            if (!nextStopSled.equals("")) s += ", Next Stop " + removeTags(nextStopSled);
            if (!prefs.getString("currentRouteName", "").equals(""))
                s += ", Route " + prefs.getString("currentRouteName", "");

            // The timestamp includes the timeshift offset, so it matches the shifted clock rather
            // than the device clock.
            s += ", " + new SimpleDateFormat("MM/dd/yyyy h:mma", Locale.getDefault()).format(new Date(System.currentTimeMillis() + timeshift));


            sendNixplayMessage(s, "");
        }
    }



}
