package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;

public class main extends Activity implements View.OnLongClickListener,
        View.OnClickListener, OnLocationDetectectionListener,
        AudioManager.OnAudioFocusChangeListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
    String TAG = "djd";
    String defaultPassengerType = "one";



    RelativeLayout groupBigLayout;
    RelativeLayout.LayoutParams typegroupParams1;
    RelativeLayout.LayoutParams typegroupParams0;
    RelativeLayout indicatorBigLayout;
    RelativeLayout.LayoutParams indicatorParams0;
    RelativeLayout.LayoutParams indicatorParams1;



    /*===UI===*/
    Button buttonOn;
    Button buttonOff;
    TextView textViewTotalOn;
    TextView textViewTotalOff;

    Button buttonAlert;
    RelativeLayout buttonAlertRL;
    Button buttonIndicatorArrowIn;

    TextView textViewGroupAmount;
    LinearLayout dimmer;
    LinearLayout indicatorNewVerticalMain;

    float indicator_length=0;
    float indicator_position;

    static public SQLiteDatabase db;
    SharedPreferences prefs_default;

    LinearLayout leftDotsLayout;


    int SDK;

    LinearLayout newMsgLL;
    Animation newMsgAnim=null;

    int indicatorBigLayoutWidth=0, indicatorBigLayoutLeft=0;


    ToggleButton buttonMapVirtual;
    ToggleButton buttonVolume;
    boolean APCon5mphresetted = false;


    int prevPosition = -1;
    int prevStopid = -1;
    int currStopid = -1;
    int currRouteStopid = -1;
    int nextPosition = -1;
    int nextEtaLevel = -1;
    int prevEtaLevel = -1;
    int nextStopid = -1;
    int currentTrip = -1;


    ArrayList<Location> allStops = null;
    int totalCap = 1;
    int onCount = 0;
    int offCount = 0;
    int onTotalCount = 0;
    int offTotalCount = 0;
    int paxLoad = 0;
    boolean routeEnableAnn = true;
    boolean wait4fisrtCount = true;
    int maxAllowedJumps = 0;
    boolean annDoorConsumed = false;
    boolean stoprequestDoorConsumed = false;
    boolean insideStopGeofence = false;
    boolean nonInteractiveMode=false;
    int doorTrigger = 0;
    int doorState = 0;
    Location mLastLocation = null;


    boolean checkDistance4pos(int position, boolean bak, int currentPosition, int allowedJumps)
    {
        // Out-of-range positions are rejected here. allStops and mLastLocation must be non-null
        // before calling.
        if(position<0 || position>=allStops.size())
          return false;

    	Location l=allStops.get(position);

        int pos = l.getExtras().getInt("position");
        int trip = l.getExtras().getInt("trip");
        // Once counting has started and jumps are limited, stops more than allowedJumps positions
        // away from the current one are ignored.
        if(wait4fisrtCount==false &&  maxAllowedJumps>0 && Math.abs(pos-currentPosition)>allowedJumps)
            return false; //automatically stop the check

    	int rad = l.getExtras().getInt("rad");
        int beforeAnnRadius = l.getExtras().getInt("beforeAnnRadius");
        long beforeAnnMillis = l.getExtras().getLong("beforeAnnMillis");
        int id = l.getExtras().getInt("id");
        float[] results=new float[1];
        Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                l.getLatitude(), l.getLongitude(), results);
        long tripinMillis=0, inMinutes=0;

        if(results[0]<=rad)
            tripinMillis= (buttonMapVirtual.isChecked()?10:1)*(System.currentTimeMillis()-l.getExtras().getLong("lastUsedIn"));

        inMinutes=1000*60;

        // inside the pre-arrival announcement radius, at most once per 10 minutes
        boolean isAnn = beforeAnnRadius>rad && results[0]<=beforeAnnRadius && ((System.currentTimeMillis()-beforeAnnMillis)>10*60*1000);

        boolean fired=false;
        // Fires when outside the pre-arrival window only if the stop is a different one and more
        // than 5 whole minutes have passed since its last entry. Integer division means 6 minutes
        // are needed: 359999 ms gives 5, 360000 ms gives 6. Outside rad, tripinMillis stays 0, so
        // only isAnn can fire.
        if((pos!=currentPosition && (tripinMillis/inMinutes>5) && results[0]<=rad) || isAnn)
        {
            if(isTimeCloserToNext(l.getExtras().getString("tripTimePoint")))
            {
                if(isAnn)
                {
                    // Stamped before the volume check, so the 10-minute suppression also runs
                    // while announcements are muted.
                    l.getExtras().putLong("beforeAnnMillis", System.currentTimeMillis());

                    if(routeEnableAnn && buttonVolume.isChecked())
                    {
                        lastStopAnnouncedId = l.getExtras().getInt("stopId");
                        AVA(position, bak?-1:1, false);
                    }
                }
                else
                {
                    l.getExtras().putLong("lastUsedIn", System.currentTimeMillis());
                    Log.d(TAG, "checkDistanceAll: READY2JUMP, currentTimeMillis=" + System.currentTimeMillis() + ", item.getExtras().putLong(\"lastUsedIn\"=" + l.getExtras().getLong("lastUsedIn"));

                    insideStopGeofence = true;
                    checkDoorTriggerBySpeed();

                    undimForce();
                    if (prefs_default.getBoolean("onTimeReport", true))
                    {
                        postPassLog(id, "1", 0, -1, "", "in", defaultPassengerType, "");
                    }


                    int oldcurrentTrip=currentTrip;
                    currentTrip=trip;
                    // On the first count, or when the stop belongs to a later trip, the trip is
                    // re-chosen from the closest timepoint. That happens only when
                    // getClosestTimepoint returns a non-negative first element.
                    if(wait4fisrtCount || trip>oldcurrentTrip)
                    {
                        int res[]=getClosestTimepoint(true, pos);
                        if(res[0]>=0)
                        {
                            Log.d(TAG, "checkDistance4pos nextBlock: oldcurrentTrip="+oldcurrentTrip+", currentTrip="+currentTrip+", but better is "+res[0]);
                            currentTrip=res[1];
                        }
                    }

                    // ETA levels are cleared so they are recomputed for the new stop.
                    prevEtaLevel=-1;
                    nextEtaLevel=-1;

                    if(bak)
                    {
                        prevPosition = pos;
                        prevStopid = id;

                        // jumpToStop touches views, so it is posted to the UI thread. Position and
                        // id are set first so the runnable sees them.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                jumpToStop(-1, true, false);
                            }
                        });
                    }
                    else if (!bak)
                    {
                        nextPosition = pos;
                        nextStopid = id;

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                jumpToStop(1, true, false);
                            }
                        });
                    }
                }
            }
            // Returns true once the distance/time condition matched, even when isTimeCloserToNext
            // rejected the stop and nothing was updated.
            fired=true;
        }

            return fired;
    }


    void checkDoorTriggerBySpeed()
    {
        if(doorTrigger==0)
        {
            // Hysteresis: the door counts as closed above speed 5 inside a stop geofence (2
            // outside), and as opened below 3.5 inside (2 outside). Between these bands the state
            // is kept.
            if(doorState<1 && (drivingSpeed > 5 && insideStopGeofence || drivingSpeed > 2 && !insideStopGeofence))
            {
                doorState = 1;//closed
                if(!stoprequestDoorConsumed)
                    turnOffStoprequestOnDoorClosed();
            }
            else if(doorState!=0 && (drivingSpeed<3.5 && insideStopGeofence || drivingSpeed<2 && !insideStopGeofence))
            {
                doorState=0;//opened

                // The door-open announcement waits 2000 ms. The Handler binds to the calling
                // thread's Looper, so this must run on a thread that has one.
                if(!annDoorConsumed)
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sayAnnOnDoorOpened();
                        }
                    }, 2000);
            }
        }
        else if(doorTrigger==1)
        {
            // In door-query mode the service is asked for the door state only when nearly stopped,
            // and at most once per 5 minutes.
            if(drivingSpeed<0.5 && System.currentTimeMillis()-lastAPCdoorsRequested>5*60*1000)
            {
                lastAPCdoorsRequested = System.currentTimeMillis();
                startService(new Intent(getApplicationContext(), sendService.class).putExtra("need2queryDoors", true));
            }
        }
    }


    long lastAPCdoorsRequested = 0;
    int lastStopAnnouncedId=0;
    float drivingSpeed=0;

    void checkAndResetAPCBySpeed()
    {
        // Resets APC once after leaving a stop above speed 5. Entering a geofence re-arms it.
        if(!insideStopGeofence && !APCon5mphresetted && drivingSpeed>5)
        {
            APCon5mphresetted=true;
            APCreset(false);
        }
        else if(insideStopGeofence && APCon5mphresetted)
            APCon5mphresetted=false;
    }


    void recalcPaxLoadBase(float factor, String  travelTaskIdS)
    {
        // Off count needed to bring the load down to the target fraction of capacity, truncated.
        // Example: paxLoad 30, totalCap 40, factor 0.5 gives 10. A load below the target gives a
        // negative off count.
        int calcedOff = (int)(paxLoad-totalCap*factor);
        // Skips only when nothing changes and no travel task is given. travelTaskIdS must not be
        // null.
        if(calcedOff==0 && travelTaskIdS.equals(""))
            return;
        recalcPaxLoad(0, calcedOff, "autoOff");
        postPassLog(currRouteStopid, currStopid, "1", calcedOff, (int)(totalCap*factor), "", "", "", "", 0.0, 0.0, -1.0f, "0", "autoOff", "", travelTaskIdS, false);
        redrawIndicator();
    }

    void recalcPaxLoad(int incOn, int incOff, String passengerType)
    {
        // Session counters always include the increment, even for passenger types excluded from
        // reporting. Only the totals below honour the exclusion.
        onCount+=incOn;
        offCount+=incOff;

        if((incOn!=0 || incOff!=0) && prefs_default.getBoolean("excludeNoreportPassTypes", false))
        {
            String q1 = "select report from passengerTypes where key=?";
            Cursor c1 = db.rawQuery(q1, new String[]{passengerType});
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst())
                if (c1.getInt(c1.getColumnIndex("report")) == 0)
                {
                    Log.i(TAG, "do not allow this passenger!");
                    incOn=0;
                    incOff=0;
                }
            c1.close();
        }

        onTotalCount+=incOn;
        offTotalCount+=incOff;

        // Invariant: paxLoad always equals onTotalCount - offTotalCount.
        paxLoad=onTotalCount-offTotalCount;

        if(incOn!=0 || incOff!=0)
        {
            int calcedOn=0, calcedOff=0;
            // A negative load is cleared by logging synthetic boardings. Above capacity, synthetic
            // alightings are logged when forbidExcessPaxload is set (default true). Example:
            // totalCap 40 and load 43 gives 3 autoOff.
            if(paxLoad<0)
                calcedOn=-paxLoad;
            else if(paxLoad>totalCap && totalCap>0 && prefs_default.getBoolean("forbidExcessPaxload", true))
                calcedOff=paxLoad-totalCap;


            if(calcedOn!=0)
            {
                postPassLog(currStopid, "", calcedOn, -1, "", "1", "autoOn", "");
                onTotalCount+=calcedOn;
                onCount+=calcedOn;
                animateMe(buttonOn, null, 100, 0.8f, 1.0f);
            }
            if(calcedOff!=0)
            {
                postPassLog(currStopid, "", calcedOff, -1, "", "0", "autoOff", "");
                offTotalCount+=calcedOff;
                offCount+=calcedOff;
                animateMe(buttonOff, null, 100, 0.8f, 1.0f);
            }

            if(calcedOn!=0 || calcedOff!=0)
                paxLoad=onTotalCount-offTotalCount;
        }
    }

    void redrawIndicator()
    {
        boolean buttonOffanimate=false;
        // Load fraction clamped to 0..1, e.g. 30/40 = 0.75. A capacity of 0 or less shows an empty
        // bar.
        if(totalCap>0)
            indicator_position=(float)paxLoad/(float)totalCap;
        else
            indicator_position=0;
        if(indicator_position>1)indicator_position=1;
        else if(indicator_position<0)indicator_position=0;

        buttonOn.setText("" + (onTotalCount>0?onTotalCount:0));
        buttonOff.setText("" + (offTotalCount>0?offTotalCount:0));
        buttonIndicatorArrowIn.setText(""+paxLoad);


        // Height is 0 before layout, so it is captured on the first call after the view has been
        // measured, then kept.
        if(indicator_length==0 && indicatorNewVerticalMain.getHeight()>0)
            indicator_length=indicatorNewVerticalMain.getHeight();

        if(SDK>10)
        {
            AnimatorSet animSet=new AnimatorSet();

            ObjectAnimator anim1 = ObjectAnimator.ofFloat(indicatorNewVerticalMain, "scaleY", indicator_position);
            anim1.setDuration(500);
            // With scaleY pivoting on the view centre, the bar loses (1-p)*L/2 at each end;
            // shifting y by the same amount pins it to the bottom. Example: L=200, p=0.75 gives a
            // 150-high bar at y=25, spanning 50..200.
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(indicatorNewVerticalMain, "y", indicator_length*(1-indicator_position)*0.5f);
            anim2.setDuration(500);

            animSet.play(anim1).with(anim2);
            animSet.setInterpolator(new BounceInterpolator());
            animSet.start();
        }
        else
        {
            // Property animators need API 11, so older devices set the bar height directly:
            // 200*0.75 = 150 px.
            LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(indicator_length*indicator_position));
            indicatorNewVerticalMain.setLayoutParams(param);
        }

        textViewTotalOn.setText(""+(onCount>0?(onCount+"\uf234"):0));
        textViewTotalOff.setText(""+(offCount>0?(offCount+"\uf235"):0));

        if(buttonOffanimate && SDK>10)
        {
            AnimatorSet animSetB=new AnimatorSet();
            ObjectAnimator anim1B=ObjectAnimator.ofFloat(buttonOff, "scaleY", 0.8f, 1f);
            anim1B.setDuration(100);
            ObjectAnimator anim2B=ObjectAnimator.ofFloat(buttonOff, "scaleX", 0.8f, 1f);
            anim2B.setDuration(100);
            animSetB.play(anim1B).with(anim2B);
            animSetB.setInterpolator(new BounceInterpolator());
            animSetB.start();
        }

    }



    void popupMessagesDialog(String message, int messageId, boolean wasJustReceived)
    {
        int newMsgInt=flashNewMessagesIndicator(false);
        Log.d(TAG, "main popupMessagesDialog, drivingSpeed="+drivingSpeed);
            mytoast("New message ("+newMsgInt+") from the Server");
    }

    void popupMessagesDialogOpenChat(String messageTo, int totalNewNum)
    {
        // The chat screen opens only in interactive mode. Request code 2 identifies its result.
        if(!nonInteractiveMode)
        {
            Intent intentP=new Intent(getApplicationContext(), chat.class);
            startActivityForResult(intentP, 2);
        }
    }

    int flashNewMessagesIndicator(boolean reset)
    {
        int newMsgInt=0;
        // A reset skips the query and treats the unread count as 0, which hides the indicator.
        if(!reset)
        {
            String q1 = "select * from messages where readSent=0 and incoming=1";
            Cursor c1 = db.rawQuery(q1, null);
            if (c1 != null)
                newMsgInt = c1.getCount(); else newMsgInt = 0;
            c1.close();
        }

        if(newMsgInt>0)
        {
            newMsgLL.setVisibility(View.VISIBLE);
            findViewById(R.id.newMsgTV).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.newMsgTV)).setText(""+newMsgInt);
            newMsgAnim=new AlphaAnimation(0, 1);
            newMsgAnim.setDuration(300);
            newMsgAnim.setStartOffset(20);
            newMsgAnim.setRepeatMode(Animation.REVERSE);
            // The badge blinks until a later call finds no unread messages and cancels the
            // animation.
            newMsgAnim.setRepeatCount(Animation.INFINITE);
            findViewById(R.id.newMsgTV).startAnimation(newMsgAnim);
        }
        else
        {
            if(newMsgLL.getVisibility()==View.VISIBLE)
                newMsgLL.setVisibility(View.GONE);
            if(newMsgAnim!=null)
            {
                findViewById(R.id.newMsgTV).clearAnimation();
                newMsgAnim.cancel();
                newMsgAnim = null;
            }
        }
        // When the showAlert preference is off, the alert button follows the unread count instead.
        if(!prefs_default.getBoolean("showAlert", true))
            toggleButtonAlert(newMsgInt>0);

        return newMsgInt;
    }



    void toggleButtonAlert(Boolean enable)
    {
        boolean leftDotsLayoutIsVisible=leftDotsLayout.getVisibility()==View.VISIBLE;
        if(!enable)
        {
            buttonAlertRL.setVisibility(View.GONE);
            setAlpha(buttonAlert, 0f);
            // The favourite layouts come back only while the pick-me-ups button is hidden, since
            // they share that space.
            if(findViewById(R.id.buttonPickmeups).getVisibility()==View.GONE)
            {
                findViewById(R.id.faveLayout1).setVisibility(View.VISIBLE);
                findViewById(R.id.faveLayout2).setVisibility(View.VISIBLE);
            }

        }
        else
        {
            buttonAlertRL.setVisibility(View.VISIBLE);
            // The alert is drawn at half opacity while the left dots are hidden.
            setAlpha(buttonAlert, leftDotsLayoutIsVisible?1f:0.5f);
            findViewById(R.id.faveLayout1).setVisibility(View.GONE);
            findViewById(R.id.faveLayout2).setVisibility(View.GONE);
        }
    }

    void toggleIndicatorBigLayout()
    {
        boolean hide=indicatorBigLayout.getVisibility()==View.VISIBLE;
        // The full width and left edge are captured once, while the layout is unscaled. Later
        // calls reuse them, so the slide targets do not drift.
        if(indicatorBigLayoutWidth==0)
        {
            indicatorBigLayoutWidth=indicatorBigLayout.getWidth();
            indicatorBigLayoutLeft=indicatorBigLayout.getLeft();
        }

        if(SDK<=10)
        {
            if(!hide)
            {
                indicatorBigLayout.setVisibility(View.VISIBLE);
                indicatorBigLayout.setLayoutParams(indicatorParams0);
                buttonIndicatorArrowIn.setVisibility(View.INVISIBLE);
                dimmer.setVisibility(View.VISIBLE);
            }
            else
            {
                dimmer.setVisibility(View.INVISIBLE);
                indicatorBigLayout.setLayoutParams(indicatorParams1);
                indicatorBigLayout.setVisibility(View.INVISIBLE);
                buttonIndicatorArrowIn.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            indicatorBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1, anim2;
            if (!hide) {
                anim1 = ObjectAnimator.ofFloat(indicatorBigLayout, "scaleX", 0f, 1f);

                // Grows out of a point half a width left of buttonOn's left edge, back to its
                // stored position.
                anim2 = ObjectAnimator.ofFloat(indicatorBigLayout, "x", buttonOn.getLeft() - indicatorBigLayoutWidth / 2, indicatorBigLayoutLeft);
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                    }

                    // The layout is invisible until shown, so visibility and params are applied as
                    // the animation starts.
                    public void onAnimationStart(Animator animator) {
                        indicatorBigLayout.setVisibility(View.VISIBLE);
                        indicatorBigLayout.setLayoutParams(indicatorParams0);
                        buttonIndicatorArrowIn.setVisibility(View.INVISIBLE);
                        dimmer.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                anim1 = ObjectAnimator.ofFloat(indicatorBigLayout, "scaleX", 1f, 0f);

                anim2 = ObjectAnimator.ofFloat(indicatorBigLayout, "x", indicatorBigLayoutLeft, buttonOn.getLeft() - indicatorBigLayoutWidth / 2);
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    // Params and visibility are swapped only after the collapse finishes, so the
                    // layout does not jump mid-animation.
                    public void onAnimationEnd(Animator animator) {
                        indicatorBigLayout.setLayoutParams(indicatorParams1);
                        indicatorBigLayout.setVisibility(View.INVISIBLE);
                        buttonIndicatorArrowIn.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }
    
    void toggleGroupBigLayout()
    {
        boolean hide=groupBigLayout.getVisibility()==View.VISIBLE;
        if(SDK<=10)
        {
            if(!hide)
            {
                groupBigLayout.setVisibility(View.VISIBLE);
                groupBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
                textViewGroupAmount.setText("");
            }
            else
            {
                dimmer.setVisibility(View.INVISIBLE);
                groupBigLayout.setLayoutParams(typegroupParams1);
                groupBigLayout.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            groupBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1, anim2;
            if (!hide) {
                anim1 = ObjectAnimator.ofFloat(groupBigLayout, "scaleY", 0f, 1f);

                // Drops in from above its own top while stretching vertically. The amount field is
                // cleared on every open.
                anim2 = ObjectAnimator.ofFloat(groupBigLayout, "y", -groupBigLayout.getHeight() / 2, groupBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                    }

                    public void onAnimationStart(Animator animator) {
                        groupBigLayout.setVisibility(View.VISIBLE);
                        groupBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                        textViewGroupAmount.setText("");
                    }
                });
            } else {
                anim1 = ObjectAnimator.ofFloat(groupBigLayout, "scaleY", 1f, 0f);

                anim2 = ObjectAnimator.ofFloat(groupBigLayout, "y", groupBigLayout.getTop(), -groupBigLayout.getHeight() / 2);
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    // Collapsed params are restored only after the animation ends.
                    public void onAnimationEnd(Animator animator) {
                        groupBigLayout.setLayoutParams(typegroupParams1);
                        groupBigLayout.setVisibility(View.INVISIBLE);
                    }

                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

}
