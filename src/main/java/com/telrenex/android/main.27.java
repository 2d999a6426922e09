package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class main extends Activity implements
        View.OnLongClickListener,
        View.OnClickListener,
        OnLocationDetectectionListener,
        AudioManager.OnAudioFocusChangeListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener{
    //diagnostics
    String TAG = "djd";
    //shared preferences
    SharedPreferences prefs;
    SharedPreferences prefs_default;
    //views
    ToggleButton dotLED;
    TextView textViewOncoverUp;
    RelativeLayout newControllerDimCoverLL;
    LinearLayout upsideMenu;

    //app states
    boolean OOS = false;
    boolean fromBoot = false;
    //volumes
    public static AudioManager audioManager;
    float volume = 0, volumeInt = 0, volumeExt = 0, volumeKoeff = 1;
    float  volMicLowestDb = 0, volMicLowestKoeff = 0, volMicHighestDb = 0, volMicHighestKoeff = 0;

    boolean busBunching = false;
    boolean newOosFlow = true;
    boolean isPaused = true;
    BroadcastReceiver brAllBuses = null;
    BroadcastReceiver brFromLED = null;
    int locationInterval = 20;
    int currentRouteBlockId = -1;
    int routeColor = 0x5500ff00;
    boolean sendLed =false;
    boolean sendToLuminator =false;
    boolean nonInteractiveMode = false;
    int doorTrigger = 0; //0-GPS, 1-APC, 2-GPIO, -1-other

    MapView mMapView = null;
    private static IMapController mMapController;
    Marker busMarker = null;
    FolderOverlay allBuses = null;


    void onResumeRestInThread() {
        getAll___RoutePrefs(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    if (!OOS){
                        jumpToStop(0,false,false);
                    }

                    if (prefs.getInt("prompTcurrentRouteId", -1) > 0 && !isPaused) {
                        Log.d(TAG, "main: calls prompTforNewRoute3");
                        prompTforNewRoute();
                    } else if (prefs.getString("promptAssignedPickmeupJson", null) != null){
                        prompTforNewRoute();
                    }
                    if (prefs.getInt("assignedPickmeup", 0) > 0) {
                        getAllPickmeupRequests(false);
                    }
                    initPassioServiceDoneBR();

                    //send the permanent info to the LED sign
                    if (sendLed) {
                        sendLEDpermanentInfo(false, false);
                    }

                    //forced location interval: re-schedule the location message
                    if (prefs_default.getBoolean("forceLocationInterval1", false) == true) {
                        mHandler.removeMessages(6);
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, 6, ""), locationInterval * 1000);
                    }

                    volume = 1;

                    try {
                        float volume_ = Integer.parseInt((prefs_default.getString("volumeLowScale", "0")))/100f;
                        if (volume_>0) volume = volume_;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "error parsing volume, "+e.toString());
                    }
                    volumeInt = volume; volumeExt = volume;
                    try {
                        float volume_ = Integer.parseInt((prefs_default.getString("volumeLowScaleInt", "0")))/100f;
                        if (volume_ > 0) volumeInt = volume_;
                        volume_ = Integer.parseInt((prefs_default.getString("volumeLowScaleExt", "0")))/100f;
                        if (volume_ > 0) volumeExt = volume_;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "error parsing volume ext, "+e.toString());
                    }
                    volume *= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeExt *= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeInt *= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * volumeKoeff), 0);

                    audioManager.setMicrophoneMute(true);
                    if (prefs_default.getBoolean("micNoiseLevel", false) == true) {
                        Log.d(TAG, "micNoiseLevel ON");
                        volMicLowestDb = prefs_default.getFloat("volMicLowestDb", (float) 30.0);
                        volMicLowestKoeff = prefs_default.getFloat("volMicLowestKoeff", (float) .8);
                        volMicHighestDb = prefs_default.getFloat("volMicHighestDb", (float) 70.0);
                        volMicHighestKoeff = prefs_default.getFloat("volMicHighestKoeff", (float) 1.2);

                        startRec();
                    }


                    if (fromBoot && OOS) {
                        Log.d(TAG, "main onResumeRestInThread: fromBoot!! will call postPassLog(paxload:0) and inform server about OOS");
                        postPassLog(0);
                        getApplicationContext().startService((new Intent(main.this, sendService.class)).putExtra("fast", true));
                        checkOutOfService_13_14(OOS);
                    }

                    if (newOosFlow) {
                        boolean alikeOOS = newOOSflowIsBadDriverAndRouteOnClose(false);
                        if (OOS || alikeOOS) {
                            if (newControllerDimCoverLL.getVisibility() != View.VISIBLE) {
                                toggleNewControllerDimCoverLL(true);
                            }
                        } else {
                            if (newControllerDimCoverLL.getVisibility() == View.VISIBLE) {
                                toggleNewControllerDimCoverLL(false);
                            }
                        }
                    }
                    if (OOS && !newOosFlow && !isPaused && !nonInteractiveMode) {
                        postDeviceStatLog("main, onResume: OutOfService calls Assignment");
                        Log.d(TAG, "main, onResume: OutOfService calls Assignment. nonInteractiveMode=" + nonInteractiveMode);
                        Intent intentP = new Intent(getApplicationContext(), assignment.class);
                        intentP.putExtra("OOS", true);
                        startActivityForResult(intentP, 1);
                    }

                    if (fromBoot) {
                        if (prefs_default.getBoolean("kioskMode", false) == true) {
                            fromBoot = false;
                            Intent intentP = new Intent(getApplicationContext(), kiosk.class);
                            startActivityForResult(intentP, 999);
                        }
                    }

                    if (sendLed) {
                        dotLED.setChecked(prefs_default.getBoolean("ledNoPing", false) || sendToLuminator);
                        dotLED.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ledPing();
                            }
                        }, 1000);
                        if (brFromLED == null) {
                            brFromLED = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    String s = intent.getStringExtra("msg");

                                    if (!s.equals("") && s.length() > 3) {
                                        if (prefs_default.getBoolean("ledController", false) == true) {
                                            textViewOncoverUp.setText(s.substring(3).replace(" ", "\u00A0"));
                                        }
                                        if (prefs_default.getBoolean("logLed", false) == true)
                                            postLedOrAPCLog(s);
                                        if (s.equals("LED ERROR")) {
                                            dotLED.setChecked(false);
                                            dotLED.setTag("COM was not opened");
                                        }
                                    }
                                }
                            };
                            IntentFilter intentFilterfLED = new IntentFilter("PassioServiceFromLED");
                            registerReceiver(brFromLED, intentFilterfLED);
                        }
                    }

                    //doorTrigger
                    try {
                        String doorTriggerS = prefs_default.getString("doorTrigger", "GPS");
                        if (doorTriggerS.equals("GPS")) {
                            doorTrigger = 0;
                        } else if (doorTriggerS.equals("APC")) {
                            doorTrigger = 1;
                        } else if (doorTriggerS.equals("GPIO")) {
                            doorTrigger = 2;
                        } else {
                            doorTrigger = -1;
                        }
                    } catch (Exception e) {
                        doorTrigger = 0;
                    }

                    if (prefs.getBoolean("showCaseState", false) == true) {

                        if (prefs.getInt("showCaseState" + this.getClass().getName().replace("$", ".").split("\\.")[3], -1) >=0 ) {
                            toggleShowCase(prefs.getInt("showCaseState"+ this.getClass().getName().replace("$", ".").split("\\.")[3], -1)-1);
                        } else {
                            toggleShowCase(-1);
                        }

                    }

                    if (Build.VERSION.SDK_INT >= 11 && new DeviceSpec().GetNavigationBarHeight(getApplicationContext()) > 0) {
                        getWindow().getDecorView()
                                .setOnSystemUiVisibilityChangeListener(new
                                                                               View.OnSystemUiVisibilityChangeListener() {
                                                                                   @Override
                                                                                   public void onSystemUiVisibilityChange(int visibility) {
                                                                                      onSystemUiVisibilityChangeProc(visibility);
                                                                                   }
                                                                               }
                                );
                        onSystemUiVisibilityChangeProc(0);
                    }

                    //block pulling down the notification bar
                    if (Build.VERSION.SDK_INT >= 21 && prefs_default.getBoolean("disableHome", true)==true) {
                        int r = disablePullNotificationTouch(getApplicationContext());
                        if (r>0) upsideMenu.setPadding(0,r/2,0,0);
                    }

                    isPaused = false;
                }
        });
    }

    void initPassioServiceAllBuses() {
        if (busBunching || prefs_default.getBoolean("showAllBuses", false)) {
            brAllBuses = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String s = intent.getStringExtra("s");

                    if (intent.getBooleanExtra("busBunching", false)) {
                        Log.d(TAG, "busBunching br: s=" + s);
                        JSONObject json = null;
                        String res = "no data";

                        try {
                            json = new JSONObject(s);
                            res = json.getString("res");
                        } catch (Exception e) {
                            Log.e(TAG, "busBunching: " + e.toString());
                            animateDonut(0, 2000, e != null ? e.toString().contains("Exception") ? "???" : e.toString().substring(0, 20) : "NA");
                        }

                        if (json != null) {
                            try {
                                float f = Float.parseFloat(res);
                                animateDonut(-f, 2000, "");
                            } catch (Exception e) {
                                Log.e(TAG, "busBunching: " + res);
                                animateDonut(0, 2000, res);
                            }
                        }
                    } else {
                        if (mMapController != null && mMapView != null && mMapView.getVisibility() == View.VISIBLE && busMarker != null) {
                            if (allBuses != null) mMapView.getOverlays().remove(allBuses);
                            allBuses = new FolderOverlay(main.this);
                            mMapView.getOverlays().add(allBuses);
                            try {
                                JSONObject jsonAll = new JSONObject(s);
                                JSONArray index = jsonAll.getJSONArray("index");
                                if (index.length() > 0) {
                                    JSONObject devices = jsonAll.getJSONObject("devices");
                                    for (int i = 0; i < index.length(); i++) {
                                        JSONArray device = devices.getJSONArray(index.getString(i));
                                        for (int j = 0; j < device.length(); j++) {
                                            Marker nodeMarker = new Marker(mMapView);
                                            double lat = -1, lng = -1;
                                            try {
                                                lat = device.getJSONObject(j).getDouble("correctedLatitude");
                                                lng = device.getJSONObject(j).getDouble("correctedLongitude");
                                            }catch (JSONException e){}
                                            if (lat==-1 || lng==-1) {
                                                try {
                                                    lat = device.getJSONObject(j).getDouble("latitude");
                                                    lng = device.getJSONObject(j).getDouble("longitude");
                                                }catch (JSONException e){}
                                            }
                                            if (lat != -1 && lng != -1) {
                                                nodeMarker.setPosition(new GeoPoint(lat, lng));
                                                nodeMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                                float course = 0;
                                                try {
                                                    course = (float)device.getJSONObject(j).getDouble("calculatedCourse");
                                                }catch (JSONException e){}
                                                int pxL = 0, tC = 0;
                                                try {
                                                    pxL = device.getJSONObject(j).getInt("paxLoad");
                                                    tC = device.getJSONObject(j).getInt("totalCap");
                                                }catch (JSONException e){}
                                                nodeMarker.setIcon(rotateColorBusMarkerFromPassioGo(false, (currentRouteBlockId == device.getJSONObject(j).getInt("routeBlockId")) ? (routeColor > 0 ? routeColor:Color.parseColor(device.getJSONObject(j).getString("color")) ) : Color.parseColor(device.getJSONObject(j).getString("color")), course,  tC>0 ? (float)pxL/tC: 0 ));

                                                allBuses.add(nodeMarker);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                Log.e(TAG, "showAllBuses, json err " + e1.toString());
                            }
                            mMapView.invalidate();
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("PassioServiceAllBuses");
            registerReceiver(brAllBuses, intentFilter);
        }
    }


}
