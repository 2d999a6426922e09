package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    String TAG="djd";

    SharedPreferences prefs;
    SharedPreferences prefs_default;

    Button buttonLogin;

    LinearLayout newControllerOOSLL;
    LinearLayout buttonCenterCoverLL;

    RelativeLayout newControllerDimCoverLL;
    
    LinearLayout leftDotsLayout;

    boolean OOS=false;

    TextView currentDriverLabel;
    TextView currentRouteLabel;

    boolean omitLog=false;

    void setColorScheme(){
        boolean scheme=prefs_default.getBoolean("schemeDark", false);
        boolean isMapVisible=leftDotsLayout.getVisibility()!=View.VISIBLE;
        if(scheme){
            ((RelativeLayout)findViewById(R.id.mainRL)).setBackgroundColor(omitLog?Color.YELLOW:Color.parseColor("#000000"));
            ((LinearLayout)findViewById(R.id.bottomTextLayout)).setBackgroundResource(R.drawable.login_info_rounded_dark);

            ((TextView)findViewById(R.id.buttonStopPrevHint)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.buttonStopPrevTime)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopPrev)).setBackgroundResource(R.drawable.button_stop_prev_selector_dark);

            ((TextView)findViewById(R.id.buttonStopCurrentTitle)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopCurrent)).setBackgroundResource(R.drawable.button_stop_current_selector_dark);

            ((TextView)findViewById(R.id.buttonStopNextHint)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.buttonStopNextTime)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopNext)).setBackgroundResource(R.drawable.button_stop_next_selector_dark);

            ((TextView)findViewById(R.id.buttonStopNext2Hint)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.buttonStopNext2Time)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopNext2)).setBackgroundResource(R.drawable.button_stop_next2_selector_dark);

            ((Button)findViewById(R.id.buttonIndicatorArrowIn)).setBackgroundResource(R.drawable.indicator_button_selector_dark);


            ((LinearLayout)findViewById(R.id.indicatorNewVerticalR)).setBackgroundColor(Color.parseColor("#000000"));
            currentDriverLabel.setTextColor(Color.parseColor("#949494"));
            currentRouteLabel.setBackgroundResource(R.drawable.route_bg_rounded_white);
            currentRouteLabel.setPadding(5,0,5,0);
        }
        else{
            ((RelativeLayout)findViewById(R.id.mainRL)).setBackgroundColor(omitLog?Color.YELLOW:Color.WHITE);
            ((LinearLayout)findViewById(R.id.bottomTextLayout)).setBackgroundResource(R.drawable.login_info_rounded);

            ((TextView)findViewById(R.id.buttonStopPrevHint)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.buttonStopPrevTime)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopPrev)).setBackgroundResource(R.drawable.button_stop_prev_selector);

            ((TextView)findViewById(R.id.buttonStopCurrentTitle)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopCurrent)).setBackgroundResource(R.drawable.button_stop_current_selector);

            ((TextView)findViewById(R.id.buttonStopNextHint)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.buttonStopNextTime)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopNext)).setBackgroundResource(R.drawable.button_stop_next_selector);

            ((TextView)findViewById(R.id.buttonStopNext2Hint)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.buttonStopNext2Time)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopNext2)).setBackgroundResource(R.drawable.button_stop_next2_selector);

            ((Button)findViewById(R.id.buttonIndicatorArrowIn)).setBackgroundResource(R.drawable.indicator_button_selector);


            ((LinearLayout)findViewById(R.id.indicatorNewVerticalR)).setBackgroundColor(Color.WHITE);
            currentDriverLabel.setTextColor(Color.BLACK);
            currentRouteLabel.setBackgroundResource(0);
        }


        setAlpha(buttonLogin, scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.upsideMenu), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.clockLayout), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.indicatorNewRL), scheme?(isMapVisible?0.5f:0.25f):1);

        findViewById(R.id.bridgeOn)
                .setVisibility(!scheme && leftDotsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.bridgeOff)
                .setVisibility(!scheme && leftDotsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);

        setAlpha(findViewById(R.id.buttonOn), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.buttonOff), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.buttonMinusOn), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.buttonMinusOff), scheme?(isMapVisible?0.5f:0.25f):1);

        //all the same
        setAlpha(findViewById(R.id.camToggleButton), scheme?0.25f:1);
        setAlpha(findViewById(R.id.mapToggleButton), scheme?0.25f:1);
        setAlpha(findViewById(R.id.brightnessButton), scheme?0.25f:1);
        setAlpha(findViewById(R.id.doorsStatusTV), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL2), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL3), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL4), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL5), scheme?0.25f:1);

        if(newOosFlow){
            setAlpha(newControllerDimCoverLL.findViewById(R.id.buttonAlertRL2), scheme?0.25f:1);

            for(int i=0;i<newControllerOOSLL.getChildCount();i++){
                if(newControllerOOSLL.getChildAt(i).getClass().getSimpleName().equalsIgnoreCase("TextView")) {
                    ((TextView) newControllerOOSLL.getChildAt(i)).setTextColor(scheme ? Color.GRAY : Color.WHITE);
                }
            }

            for(int i=0;i<((RelativeLayout)newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL)).getChildCount();i++){
                String clasS=((RelativeLayout)newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL)).getChildAt(i).getClass().getSimpleName();
                if(clasS.equalsIgnoreCase("ToggleButton")||clasS.equalsIgnoreCase("ImageButton")||clasS.equalsIgnoreCase("TextView")) {
                    setAlpha(((RelativeLayout) newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL)).getChildAt(i), scheme ? 0.25f : 1);
                }
            }
        }
    }


    long justForActivityResult999Call=0;
    long timeshift=0;
    long resumeSince=0;
    boolean newOosFlow=true;
    boolean isPaused=true;

    void showNonInteractiveDimmer(){
        findViewById(R.id.nonInteractiveDimmer).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.nonInteractiveClock)).setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
        ((TextView)findViewById(R.id.nonInteractiveTV)).setText("Passio Transit. Count. "+(OOS?"Out of Service":"In Service"));
        if(prefs_default.getBoolean("nonInteractiveDebug", false) && Build.VERSION.SDK_INT>10) {findViewById(R.id.nonInteractiveDimmer).setAlpha(0.5f);}
    }


    BroadcastReceiver brFirm=null;


    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("h:mm a", Locale.getDefault());

    void dispatch2stop(final int ii){
        if(allStops!=null && ii>=0 && ii<=allStops.size()-1) {
            int currentStopPosition=prefs.getInt("currentStopPosition", -1);
            int pos = allStops.get(ii).getExtras().getInt("position");
            final boolean mute=(buttonCenterCoverLL.getVisibility()==View.VISIBLE&&(Integer)buttonCenterCoverLL.getTag()==1);
            int trip=-1;
            try {
                trip = allStops.get(ii).getExtras().getInt("trip");
            } catch (Exception e) {e.printStackTrace();}
            Log.d(TAG, "dispatch2stop: trip=" + trip+", pos="+pos);
            if (pos<currentStopPosition) {
                prevPosition=pos;
                prevStopid=allStops.get(ii).getExtras().getInt("id");
                prevEtaLevel=trip;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpToStop(-1,!mute,false);
                    }
                });
            }
            else {
                nextPosition=pos;
                nextStopid=allStops.get(ii).getExtras().getInt("id");
                nextEtaLevel=trip;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpToStop(1,!mute,false);
                    }
                });
            }
        }
    }



    int prevPosition=-1;
    int prevStopid=-1;
    int nextPosition=-1;

    int nextEtaLevel=-1;
    int prevEtaLevel=-1;
    int nextStopid=-1;

    ArrayList<Location> allStops=null;

    @Override
    public void onResume() {
        Log.d(TAG, "main onResume, justForActivityResult999Call="+justForActivityResult999Call);
        super.onResume();
        resumeSince=System.currentTimeMillis();

        isPaused=false;

        if(brFirm==null) {
            brFirm=new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String toast=intent.getStringExtra("toast");
                    Log.d(TAG, "main: PassioServiceToast: got toast from sendService: "+toast);

                    if(toast!=null) {
                        if (toast.startsWith("Dispatch assigned")) {
                            if (toast.contains("route") && prefs.getInt("prompTcurrentRouteId", -1) > 0 && !isPaused) {
                                Log.d(TAG, "main: calls prompTforNewRoute2");
                                prompTforNewRoute();
                                toast=null;
                            }
                            else if ((toast.contains("timepoint") && prefs.getInt("prompTtimePointId", -1) > 0  || toast.contains("stop") && prefs.getInt("prompTrouteStopId", -1) > 0) && !isPaused) {

                                int prompTrouteStopId=prefs.getInt("prompTrouteStopId", -1);
                                int prompTtimePointId=prefs.getInt("prompTtimePointId", -1);

                                prefs.edit().putInt("prompTrouteStopId", -1).apply();
                                prefs.edit().putInt("prompTtimePointId", -1).apply();

                                int stopIndexInAllStops = -1;

                                // first stop matching the prompted time point and route stop (a negative id matches any)
                                int count=allStops!=null?allStops.size():0;
                                for(int i=0;i<count;i++){
                                    if((allStops.get(i).getExtras().getInt("timePointId")==prompTtimePointId||prompTtimePointId<0) && (allStops.get(i).getExtras().getInt("routeStopId")==prompTrouteStopId||prompTrouteStopId<0)){
                                        stopIndexInAllStops=i;
                                        break;
                                    }
                                }

                                Log.d(TAG, "PassioServiceToast: stopIndexInAllStops="+stopIndexInAllStops+", prompTtimePointId="+prompTtimePointId+", prompTrouteStopId="+prompTrouteStopId);

                                dispatch2stop(stopIndexInAllStops);
                            }
                            else if(toast.contains("driver")){
                                currentDriverLabel.setText(prefs.getString("currentDriverName", ""));
                                setNewControllerOOStextDrivername(currentDriverLabel.getText().toString());
                            }
                        }

                        if (toast != null) {
                            mytoast(toast);
                        }

                    }

                }
            };
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(brFirm, new IntentFilter("PassioServiceToast"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(brFirm, new IntentFilter("PassioServiceToast"));
            }
        }


        // skip the UI refresh when resumed right after an activity result
        if(System.currentTimeMillis()-justForActivityResult999Call<1000){
            Log.w(TAG, "onResume: no UI updating! cuz (System.currentTimeMillis()-justForActivityResult999Call)="+(System.currentTimeMillis()-justForActivityResult999Call)+" ms");
        }
        else {
            onResumeUpdateUI();
        }
        Log.d(TAG, "main onResume finished");
    }

}
