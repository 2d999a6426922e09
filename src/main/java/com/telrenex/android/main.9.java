package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen activity. It toggles the type, volume, time-point and alert panels over a shared
 * dimmer, and handles the blackout overlay and lockout.
 */
public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    public static SQLiteDatabase db = null;
    public static AudioManager audioManager;

    RelativeLayout typeBigLayout,volumeBigLayout,etaBigLayout,alertBigLayout;
    LinearLayout volumeBigScrollview,etaScrollView,leftDotsLayout;
    RelativeLayout.LayoutParams typegroupParams0,typegroupParams1;
    RelativeLayout dimmerFull;
    LinearLayout dimmer;
    Button etaButtonOk,volumeMicButton,alertButtonSend,alertButtonCase0,alertButtonCase1;
    TextView alertAttachPhotoTextView,alertAttachVoiceTextView,logTextView;
    ImageButton brightnessButton;
    TextView clockLableDim=null;
    float volume = 0;
    float volumeKoeff=1; //number*100%=volume%
    float density = 0;
    long timeshift=0;
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
    SharedPreferences prefs,prefs_default;
    int currentTrip=-1,SDK;
    ArrayList<Location> allStops=null;  int tripsAmount=0;
    //for alertBigLayout
    ArrayList<String> alertAttachPhotoList=null;
    MediaRecorder mediaRecorder=null;
    Location IncidentLocation=null;

    /**
     * Shows the panel if hidden, otherwise hides it, with an animation from API 11 on.
     */
    void toggleTypeBigLayout(){
        boolean visible=typeBigLayout.getVisibility()==View.VISIBLE;

        // Property animators need API 11. Older devices switch visibility and layout params at
        // once, without animation.
        if (SDK<=10) {
            if (!visible){
                typeBigLayout.setVisibility(View.VISIBLE);
                // typegroupParams0 is used while a panel is shown and typegroupParams1 while it is
                // hidden. The type, volume and alert panels share both.
                typeBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
            }else{
                dimmer.setVisibility(View.INVISIBLE);
                typeBigLayout.setLayoutParams(typegroupParams1);
                typeBigLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            typeBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1,anim2;
            if (!visible){
                anim1 = ObjectAnimator.ofFloat(typeBigLayout, "scaleY", 0f, 1f);
                // Slides in from half its height above the top while scaling from 0 to 1.
                // getHeight()/2 is integer division.
                anim2 = ObjectAnimator.ofFloat(typeBigLayout, "y", -typeBigLayout.getHeight()/2, typeBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        typeBigLayout.setVisibility(View.VISIBLE);
                        typeBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                    }
                    @Override public void onAnimationEnd(Animator animator) {}
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }else{
                anim1 = ObjectAnimator.ofFloat(typeBigLayout, "scaleY", 1f, 0f);
                anim2 = ObjectAnimator.ofFloat(typeBigLayout, "y", typeBigLayout.getTop() , -typeBigLayout.getHeight()/2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The dimmer goes at the start of hiding, but the panel stays visible
                        // until the shrink ends, so the animation can be seen.
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        typeBigLayout.setLayoutParams(typegroupParams1);
                        typeBigLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }
    /**
     * Updates the volume label, and optionally the slider and the music stream volume, from a
     * factor where 1 means 100%.
     */
    void updateVolumeBigLayoutUI(float koeff,boolean andSlider,boolean andAudio){
        TextView tv0=(TextView)((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.textView12v);
        tv0.setText("Volume "+Math.round(koeff*100)+"%");
        if (andSlider){
            // Maps the factor to slider progress, where 1.0 is progress 50 and each 0.01 is 2.5
            // steps. For example, 0.8 gives 0, 1.0 gives 50 and 1.2 gives 100. Factors below 0.8
            // give a negative progress.
            int pos=(int)(50+250*(koeff-1));
            SeekBar sb   = (SeekBar)((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.volumeSlider);
            sb.setProgress(pos);
        }
        if (andAudio){
            // The stream index is the base volume scaled by the factor and truncated. For example,
            // volume 10 with factor 1.2 gives 12, and with factor 0.85 gives 8.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(volume*koeff),0);
        }
    }
    void toggleVolumeBigLayout(){
        boolean visible=volumeBigLayout.getVisibility()==View.VISIBLE;

        // The volume controls are prepared only when opening and when a base volume above 0 is
        // known.
        if (!visible && volume>0){
            if (prefs_default.getBoolean("volumeSlider", false)) {
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.volumeSlider).setVisibility(View.VISIBLE);
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.textView12v).setVisibility(View.VISIBLE);
                updateVolumeBigLayoutUI(volumeKoeff,true,true);
            } else {
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.volumeSlider).setVisibility(View.GONE);
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.textView12v).setVisibility(View.GONE);
            }

            //if show noise panel - show run/stop button; and close the panel
            volumeMicButton.setVisibility(prefs_default.getBoolean("micNoiseLevel", false)?View.VISIBLE:View.GONE);
            // A non-null tag marks the noise panel as open. It is toggled here so the volume panel
            // opens with it closed.
            if (volumeMicButton.getTag()!=null)
                toggleVolumeMicPanel();
        }

        if (SDK<=10) {
            if (!visible){
                volumeBigLayout.setVisibility(View.VISIBLE);
                volumeBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
            }else{
                dimmer.setVisibility(View.INVISIBLE);
                volumeBigLayout.setLayoutParams(typegroupParams1);
                volumeBigLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            volumeBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1,anim2;
            if (!visible){
                anim1 = ObjectAnimator.ofFloat(volumeBigLayout, "scaleY", 0f, 1f);
                anim2 = ObjectAnimator.ofFloat(volumeBigLayout, "y", -volumeBigLayout.getHeight()/2, volumeBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        volumeBigLayout.setVisibility(View.VISIBLE);
                        volumeBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }else{
                anim1 = ObjectAnimator.ofFloat(volumeBigLayout, "scaleY", 1f, 0f);
                anim2 = ObjectAnimator.ofFloat(volumeBigLayout, "y", volumeBigLayout.getTop() , -volumeBigLayout.getHeight()/2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        volumeBigLayout.setLayoutParams(typegroupParams1);
                        volumeBigLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

    /**
     * Opens or closes the time-point panel. Its list is rebuilt on every open, from the schedule
     * or from the stop list when ledController is on.
     */
    void toggleTimePointBigLayout(){
        boolean visible=etaBigLayout.getVisibility()==View.VISIBLE;
        etaBigLayout.setVisibility(visible?View.GONE:View.VISIBLE);
        dimmer.setVisibility(visible?View.GONE:View.VISIBLE);
        // A tag of -1 means nothing is selected. It is reset on every open and close, and a row
        // click replaces it.
        etaButtonOk.setTag(-1);

        if (visible)
            return;//nothing to fill
        etaScrollView.removeAllViews();
        final int len=allStops!=null?allStops.size():0;
        int cp_position=prefs.getInt("currentStopPosition", -1);
        if (!prefs_default.getBoolean("ledController", false)) {//default
            ((TextView)etaBigLayout.findViewById(R.id.textView15)).setText("Select Time Point");
            //look through all timePoints of currentStop
            //for each of them look for this time point in temp array - fill textView's of them; else do not fill
            //if availible timePoint found - fill what found

            int ii=-1,routeBlockId=-1,routeStopId=0;
            // Finds the first stop of the current trip at the saved position that is not hidden.
            // ii stays -1 when there is none.
            for (int i=0;i<len;i++){
                Location stop=allStops.get(i);
                if (stop.getExtras().getInt("trip")!=currentTrip)
                    continue;
                if (stop.getExtras().getInt("position")!=cp_position)
                    continue;
                if (stop.getExtras().getBoolean("hidden"))
                    continue;

                ii=i;
                routeBlockId=stop.getExtras().getInt("routeBlockId");
                routeStopId=stop.getExtras().getInt("routeStopId");
                break;
            }

            // Shows a single placeholder row instead of querying when there are no trips, no
            // stops, no saved position (-1), no matching stop, or a negative block id.
            if (tripsAmount==0 || len==0 || cp_position==-1 || ii==-1 || routeBlockId<0){
                TextView tv=new TextView(this);
                tv.setText("No time points for this stop");
                etaScrollView.addView(tv);
                return;
            }

            // Rows come back ordered by the value column.
            String query="select tripId,value from timePoint where routeBlockId="+routeBlockId+" and routeStopId="+routeStopId+" order by value;";

            String timePoint,timeAway="";
            Cursor cursor=  db.rawQuery(query, null);
            if (cursor!=null && cursor.getCount()>0){
                if (cursor.moveToFirst()) {
                    do {
                        timePoint=cursor.getString(cursor.getColumnIndex("value"));
                        //look this timePoint in allStops
                        int trip2=-1,stop2i=-1;
                        // Each time-point row is matched to the first stop with the same block,
                        // route stop and time text. Rows with no matching stop are skipped by the
                        // check below.
                        for (int i=0;i<len;i++){
                            Location stop=allStops.get(i);
                            if (stop.getExtras().getInt("routeBlockId")==routeBlockId && stop.getExtras().getInt("routeStopId")==routeStopId && stop.getExtras().getString("tripTimePoint").equals(timePoint)) {//if time point found
                                trip2=stop.getExtras().getInt("trip");
                                stop2i=i;
                                break;
                            }
                        }
                        if (trip2<0)
                            continue;

                        // A time point that cannot be parsed still gets a row, with an empty
                        // label.
                        Date tpd=parseTimePoint24hToDate(timePoint);
                        if (tpd!=null)
                            timeAway=_sdfWatchTime.format(tpd);
                        else
                            timeAway="";
                        TextView tv=new TextView(this);
                        tv.setText(timeAway);
                        // The row carries the matched trip number, which a click copies to
                        // etaButtonOk's tag.
                        tv.setTag(trip2);
                        // Size is divided by screen density, so on a density of 2.0 this becomes
                        // 25.
                        tv.setTextSize(50/density);
                        // The current stop's own time point is shown red and pre-highlighted.
                        if (stop2i==ii){
                            tv.setTextColor(Color.RED);
                            tv.setBackgroundResource(R.drawable.roundbox_gray);
                        }else{
                            tv.setTextColor(Color.BLACK);
                        }
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                etaButtonOk.setTag(v.getTag());//save trip value
                                animateMe(v, null, 200, 0.8f, 1.0f);
                                // Clears every row's background before highlighting the tapped
                                // one, so only one row looks selected.
                                for (int j=0;j<etaScrollView.getChildCount();j++){
                                    View v1 = etaScrollView.getChildAt(j);
                                    ((TextView)v1).setBackgroundResource(0);
                                }
                                ((TextView)v).setBackgroundResource(R.drawable.roundbox_gray);
                            }
                        });
                        etaScrollView.addView(tv);
                    } while (cursor.moveToNext());
                }
            }
           cursor.close();
        }else{
            ((TextView)etaBigLayout.findViewById(R.id.textView15)).setText("Select Route Stop");
            // This mode lists every stop regardless of trip, and needs only a non-empty list and a
            // saved position.
            if (len==0 || cp_position==-1){
                TextView tv=new TextView(this);
                tv.setText("No stops");
                etaScrollView.addView(tv);
                return;
            }

            for (int i=0;i<len;i++){
                Location stop=allStops.get(i);
                {
                    TextView tv = new TextView(this);
                    // Stops without a time point show their position with a dot. For example,
                    // position 3 named Main St reads "3. Main St".
                    String time = "" + ((stop.getExtras().getString("tripTimePoint").equals("")) ? stop.getExtras().getInt("position") + "." : stop.getExtras().getString("tripTimePoint") + "") + " " + stop.getExtras().getString("name");
                    tv.setText(time);
                    // In this mode the tag is the stop id, while the time-point mode stores a trip
                    // number. So what etaButtonOk's tag holds depends on the ledController
                    // preference.
                    tv.setTag(stop.getExtras().getInt("id"));
                    tv.setTextSize(20 / density);
                    if (stop.getExtras().getInt("position") == cp_position) {
                        tv.setTextColor(Color.RED);
                        tv.setBackgroundResource(R.drawable.roundbox_gray);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            etaButtonOk.setTag(v.getTag());
                            animateMe(v, null, 200, 0.8f, 1.0f);
                            for (int j = 0; j < etaScrollView.getChildCount(); j++) {
                                View v1 = etaScrollView.getChildAt(j);
                                ((TextView) v1).setBackgroundResource(0);
                            }
                            ((TextView) v).setBackgroundResource(R.drawable.roundbox_gray);
                        }
                    });

                    etaScrollView.addView(tv);
                }
            }
        }
    }

    /**
     * Opens or closes the incident alert panel and resets its attachments.
     */
    void toggleAlertBigLayout(){
        // With showAlert off, the alert panel never opens or closes. The preference defaults to
        // on.
        if (!prefs_default.getBoolean("showAlert", true))
            return;

        boolean visible=alertBigLayout.getVisibility()==View.VISIBLE;
        // Every open and close resets the send button, its tag to 0, both attachment labels and
        // the progress bar.
        alertButtonSend.setVisibility(View.INVISIBLE);
        alertButtonSend.setTag(Integer.valueOf(0));
        alertAttachPhotoTextView.setText("");
        alertAttachVoiceTextView.setText("");
        findViewById(R.id.progressBarAlert).setVisibility(View.GONE);

        // A non-null recorder means a voice recording is in progress.
        if (mediaRecorder!=null)//stop rec
            recordIncidentVoiceProc();

        if (SDK<=10) {
            if (!visible){
                alertBigLayout.setVisibility(View.VISIBLE);
                alertBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
                alertAttachPhotoTextView.setText("");
                alertAttachVoiceTextView.setText("");
                alertAttachPhotoList=new ArrayList<String>();
            }else{
                dimmer.setVisibility(View.INVISIBLE);
                alertBigLayout.setLayoutParams(typegroupParams1);
                alertBigLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            alertBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1,anim2;
            if (!visible){
                alertButtonCase0.setVisibility(prefs_default.getBoolean("showAlertAndRec",false)?View.VISIBLE:View.GONE);
                alertButtonCase1.setVisibility(prefs_default.getBoolean("showAlertAndRec",false)?View.VISIBLE:View.GONE);

                anim1 = ObjectAnimator.ofFloat(alertBigLayout, "scaleY", 0f, 1f);
                anim2 = ObjectAnimator.ofFloat(alertBigLayout, "y", -alertBigLayout.getHeight()/2, alertBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        alertBigLayout.setVisibility(View.VISIBLE);
                        alertBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                        alertAttachPhotoTextView.setText("");
                        alertAttachVoiceTextView.setText("");
                        // Opening starts a new photo list, which drops attachments from the
                        // previous open.
                        alertAttachPhotoList=new ArrayList<String>();
                    }
                    @Override public void onAnimationEnd(Animator animator) {}
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }else{//hide
                // The incident location is forgotten as soon as hiding begins.
                IncidentLocation=null;
                anim1 = ObjectAnimator.ofFloat(alertBigLayout, "scaleY", 1f, 0f);
                anim2 = ObjectAnimator.ofFloat(alertBigLayout, "y", alertBigLayout.getTop() , -alertBigLayout.getHeight()/2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                    @Override 
                    public void onAnimationEnd(Animator animator) {
                        alertBigLayout.setLayoutParams(typegroupParams1);
                        alertBigLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }
 
    @Override public void onClick(View v) {
        buttonClick(v);
    }

    /**
     * true hides the blackout. false shows it with the clock and moves the brightness button onto
     * it for 7 seconds.
     */
    void hideDimmerFull(boolean hide){
        if (hide) {
            dimmerFull.setVisibility(View.GONE);
            moveBrightnessButtonToBlackout(false);
        }else{
            dimmerFull.setVisibility(View.VISIBLE);
            // timeshift is a millisecond offset added to the device clock.
            clockLableDim.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis() + timeshift)));
            moveBrightnessButtonToBlackout(true);
            brightnessButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveBrightnessButtonToBlackout(false);
                }
            },7000);
        }
    }
    
    void moveBrightnessButtonToBlackout(boolean toBlackout){
        // A view can have only one parent, so the button is detached first. Adding it while it is
        // still attached elsewhere throws IllegalStateException.
        ViewGroup parentViewGroup=(ViewGroup)brightnessButton.getParent();//brightnessButton.getParent() - dimmerFull,leftDotsLayout
        if(parentViewGroup != null)
            parentViewGroup.removeView(brightnessButton);
        // Index 2 puts the button back at its slot among the dots. leftDotsLayout must already
        // hold at least two children.
        if (!toBlackout)
            leftDotsLayout.addView(brightnessButton,2);
        else
            dimmerFull.addView(brightnessButton);
    }
   
    void lockOut(boolean lock){
        // The lockout change is broadcast only while the log view is shown.
        if (logTextView.getVisibility()!=View.GONE)
            sendBroadcast(new Intent("PassioServiceDone").putExtra("toast","lockout "+lock+"\n"));
 
        if (lock){
            findViewById(R.id.lockOutRL).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.lockOutRL)).setOnLongClickListener(this);
        }else{
            findViewById(R.id.lockOutRL).setVisibility(View.GONE);
        }
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
	 
		// Returning false leaves the touch unconsumed, so other listeners and the view's own
		// handling still run.
		return false;
	}

}
