package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    String TAG = "djd";
    boolean OOS = false;
    RelativeLayout newSystemScreenDimCoverLL = null;
    boolean showMap = true;

    SharedPreferences prefs;
    SharedPreferences prefs_default;
    long timeshift = 0;
    int beepSoundId1 = -1;
    int beepSoundIdStopRequest = -1, beepSoundIdStopRequest2 = -1;
    boolean busBunching = false, waitForTimepoint = false, GoInServiceAt1stop = false;
    int dST = 0;
    boolean sendAmp = false,
            allowResetApcOnStopLeft = false, newOosFlow = true, logAmplitude = false;
    BroadcastReceiver brFromKiosk = null;
    boolean cameraCalled = false;
    int locationInterval = 20;
    int minLocationAccuracy = 0;
    int minTravelDistance = 0;
    int currStopid = -1;
    int currentTrip = -1;
    int totalCap = 1;
    boolean wait4fisrtCount = true;
    boolean omitLog = false;
    boolean sendLed = false, sendToTransign = false, sendToLuminator = false;
    boolean nonInteractiveMode = false;
    Boolean mileageReportSent = null;

    float density;
    Typeface font;
    RelativeLayout indicatorNewRL, busBunchingView;
    LinearLayout leftDotsLayout;
    ToggleButton buttonMapRoute, dotGPS, dotWeb, dotWS, dotLED, dotSPK, dotAPC1, dotAPC2, dotAPC3;
    Button buttonGroup, buttonTypes, buttonStops, buttonMinusOff, buttonPickmeups, buttonOff, buttonIndicatorArrowIn;
    SoundPool soundPool;
    ImageButton camToggleButton, mapToggleButton;
    TextView textViewTotalOff, textViewOncoverUp, tvAPCon, tvAPCoff;

    public void onResumeUpdateUI() {
        prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (prefs.getString("token", "").equals("")) {
            postDeviceStatLog("main, onResume: no token calls Login");
            Log.e(TAG, "main immediately finished and run login cuz no token");
            Intent intentP = new Intent(getApplicationContext(), login.class);
            startActivity(intentP);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return;
        }
        newOosFlow = prefs_default.getBoolean("newOosFlow", true);
        nonInteractiveMode = prefs_default.getBoolean("nonInteractiveMode", false);
        GoInServiceAt1stop = prefs_default.getBoolean("autoInService", false);

        OOS = prefs.getBoolean("outOfService", false);
        omitLog = prefs_default.getBoolean("omitLog", false);
        findViewById(R.id.trainingTextView).setVisibility(omitLog ? View.VISIBLE : View.INVISIBLE);
        Log.d(TAG, "main onResumeUpdateUI: got OOS:=" + OOS + ", nonInteractiveMode=" + nonInteractiveMode + ", GoInServiceAt1stop=" + GoInServiceAt1stop);
        if (nonInteractiveMode)
            showNonInteractiveDimmer();
        if (!connect2db()) {
            Log.d(TAG, "main onResumeUpdateUI immediately returns cuz !connect2db()!");
            mytoast("DB ERROR, restart please");
            finish();
            return;
        }
        findViewById(R.id.trainingModeTV).setVisibility(omitLog ? View.VISIBLE : View.GONE);
        setColorScheme();
        timeshift = prefs_default.getBoolean("currentTimeAlert", true) ? prefs.getLong("timeshift", 0) : 0;
        if (newSystemScreenDimCoverLL != null && newSystemScreenDimCoverLL.getVisibility() == View.VISIBLE)
            toggleNewSystemScreenDimCoverLL(!nonInteractiveMode);
        updatetextViewClockA(true);

        showMap = prefs_default.getBoolean("showMap", false);
        mapToggleButton.setVisibility(showMap || prefs_default.getBoolean("showBrilabexMap", false) ? View.VISIBLE : View.GONE);
        camToggleButton.setVisibility(prefs_default.getBoolean("showCamera", false) ? View.VISIBLE : View.GONE);
        initBrilabexIfActivated();
        waitForTimepoint = prefs_default.getBoolean("waitForTimepoint", false);
        allowResetApcOnStopLeft = prefs_default.getBoolean("allowResetApcOnStopLeft", false) &&
                (prefs_default.getBoolean("apc", false) ||
                        prefs_default.getBoolean("apcRs485", false));

        try {
            if (brFromKiosk != null)
                unregisterReceiver(brFromKiosk);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            brFromKiosk = null;
        }

        logAmplitude = prefs_default.getBoolean("logAmplitude", false);
        sendAmp = prefs_default.getBoolean("sendAmp", false);
        if (prefs_default.getBoolean("kioskMode", false)
                && brFromKiosk == null) {
            brFromKiosk = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    String key = intent.getStringExtra("key"),
                            b = intent.getStringExtra("barcode");
                    if (key == null || key.equals("")) {
                        if (b != null && !b.equals("")) {
                            new Thread(new Runnable() {
                                public void run() {
                                    checkBarcode(b, -1);
                                }
                            }).start();
                        }
                    } else {
                        recalcPaxLoad(1, 0, key);
                        postPassLog(currStopid, "", 1, -1, "", "1", key, "");
                        redrawIndicator();
                        saveCountsForResume();
                    }
                }
            };
            IntentFilter intentFilterfK = new IntentFilter("PassioServiceFromKiosk");
            registerReceiver(brFromKiosk, intentFilterfK);
        }

        try {
            locationInterval = Integer.parseInt(prefs_default.getString("locationInterval", "20"));
        } catch (Exception e) {
            locationInterval = 20;
        }
        minLocationAccuracy = prefs.getInt("minLocationAccuracy", 0);
        minTravelDistance = prefs.getInt("minTravelDistance", 0);

        busBunching = prefs_default.getBoolean("busBunching", false);
        busBunchingView.setVisibility(busBunching ? View.VISIBLE : View.GONE);
        if (busBunching) {
            startService(new Intent(getApplicationContext(),
                    sendService.class).putExtra("setBusBunching", true)
                    .putExtra("busBunching", busBunching));
            animateDonut(0f, 2000, "wait...");
        }

        initPassioServiceAllBuses();
        toggleButtonAlert(prefs_default.getBoolean("showAlert", true));
        flashNewMessagesIndicator(false);
        boolean enabledState = (leftDotsLayout.getVisibility() == View.VISIBLE) ? true : false;
        if (prefs_default.getBoolean("ledController", false)) {
            textViewOncoverUp.setTypeface(Typeface.createFromAsset(getAssets(), "erbos_draco_1st_open_nbp.ttf"));
            if (buttonGroup.getVisibility() == View.VISIBLE) {
                setAlpha(buttonGroup, 0f);
                buttonGroup.setTag(true);
            }
            if (buttonTypes.getVisibility() == View.VISIBLE)
                setAlpha(buttonTypes, 0f);
            setAlpha(buttonStops, enabledState ? 1f : 0.5f);
            if (buttonPickmeups.getVisibility() == View.GONE) {
                findViewById(R.id.faveLayout1).setVisibility(View.VISIBLE);
                findViewById(R.id.faveLayout2).setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonGroup.getVisibility() == View.VISIBLE && buttonGroup.getTag() != null) {
                setAlpha(buttonGroup, enabledState ? 1f : 0.5f);
                buttonGroup.setTag(null);
            }
            setAlpha(buttonTypes, enabledState ? 1f : 0.5f);
            if (buttonStops.getVisibility() == View.VISIBLE)
                setAlpha(buttonStops, 0f);
        }
        Log.d(TAG, "onResume, buttonGroup visible?"
                + (prefs_default.getBoolean("showGroup", true) && !prefs_default.getBoolean("ledController", false)));
        buttonGroup.setVisibility(prefs_default.getBoolean("showGroup", true) && !prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
        Log.d(TAG, "onResume, buttonGroup is visible?" + (buttonGroup.getVisibility() == View.VISIBLE));
        buttonTypes.setEnabled(prefs_default.getBoolean("showTypes", true) && !prefs_default.getBoolean("ledController", false));
        buttonTypes.setVisibility(prefs_default.getBoolean("ledController", false) ? View.GONE : View.VISIBLE);
        buttonStops.setEnabled(prefs_default.getBoolean("ledController", false));
        buttonStops.setVisibility(prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
        toggleVisibilityForControllermodeViews();

        buttonMapRoute.setChecked(prefs_default.getBoolean("mapCalcRoute", true));
        dotGPS.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotWeb.setChecked(isOnline());
        dotWeb.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotWS.setVisibility(prefs_default.getBoolean("webSocket2", false) ? View.VISIBLE : View.GONE);
        dotWS.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotLED.setVisibility(prefs_default.getBoolean("sendLed", false) ? View.VISIBLE : View.GONE);
        dotLED.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotSPK.setVisibility(prefs_default.getBoolean("sendAmp", false) ? View.VISIBLE : View.GONE);
        dotSPK.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotAPC1.setVisibility((prefs_default.getBoolean("apc", false)
                || prefs_default.getBoolean("apcRs485", false)) ? View.VISIBLE : View.GONE);
        dotAPC1.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotAPC2.setVisibility(((prefs_default.getBoolean("apc", false) ||
                prefs_default.getBoolean("apcRs485", false)) &&
                !prefs_default.getString("apcValue", "1").equals("1")) ? View.VISIBLE : View.GONE);
        dotAPC2.setClickable(prefs_default.getBoolean("allowClickDot", false));
        // resize the second APC dot once the first one has been laid out
        dotAPC2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (prefs_default.getString("apcValue", "1").equals("1") ||
                        prefs_default.getString("apcValue", "1").equals("2")) {
                    dotAPC2.setText("APC2");
                    LinearLayout.LayoutParams p = new LinearLayout
                            .LayoutParams(dotAPC1.getWidth(), dotAPC1.getHeight());
                    p.setMargins(2, 2, 2, 2);
                    dotAPC2.setLayoutParams(p);
                } else {
                    dotAPC2.setText("2");
                    LinearLayout.LayoutParams p = new LinearLayout
                            .LayoutParams(dotAPC1.getWidth() / 2, dotAPC1.getHeight());
                    p.setMargins(2, 2, 2, 2);
                    dotAPC2.setLayoutParams(p);
                }
                dotAPC2.setTextOn(dotAPC2.getText());
                dotAPC2.setTextOff(dotAPC2.getText());
            }
        }, 500);
        dotAPC3.setVisibility(((prefs_default.getBoolean("apc", false) ||
                prefs_default.getBoolean("apcRs485", false)) &&
                !prefs_default.getString("apcValue", "1").equals("1") &&
                !prefs_default.getString("apcValue", "1").equals("2")) ? View.VISIBLE : View.GONE);
        dotAPC3.setClickable(prefs_default.getBoolean("allowClickDot", false));
        ((LinearLayout) tvAPCon.getParent()).setVisibility(dotAPC1.getVisibility() == View.VISIBLE &&
                !prefs_default.getBoolean("hideApcCounts", false) ? View.VISIBLE : View.GONE);
        ((LinearLayout) tvAPCoff.getParent()).setVisibility(dotAPC1.getVisibility() == View.VISIBLE &&
                !prefs_default.getBoolean("hideApcCounts", false) ? View.VISIBLE : View.GONE);

        initPassioServiceAPC();
        cameraCalled = false;
        initDoorsGPIO();
        if (prefs.getInt("currentDriverId", -1) <= 0 && !nonInteractiveMode) {
            postDeviceStatLog("main, null driver!");
            if (!newOosFlow) {
                mytoast("Current driver missing, please select again");
                startActivity(new Intent(getApplicationContext(), assignment.class));
                finish();
                return;
            } else {
                toggleNewControllerDimCoverLL(OOS);
            }
        }
        if (prefs.getInt("currentVehicleId", -1) <= 0 && !nonInteractiveMode) {
            postDeviceStatLog("main, null bus!");
            mytoast("Current bus missing, please select again");
            startActivity(new Intent(getApplicationContext(), assignment.class));
            finish();
            return;
        }

        totalCap = getCapacityByBus(prefs.getInt("currentVehicleId", -1));
        ((Button) findViewById(R.id.debugButton1)).setVisibility(prefs_default.getBoolean("showDebugButton", false) ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.debugButton2)).setVisibility(prefs_default.getBoolean("showDebugButton", false) ? View.VISIBLE : View.GONE);
        if (wait4fisrtCount && !prefs_default.getBoolean("autoStopWait", true))
            wait4fisrtCount = false;
        if (prefs_default.getBoolean("hidePaxloadAndOff", false)) {
            buttonOff.setTextColor(0xA5B1BC);
            buttonOff.setEnabled(false);
            buttonMinusOff.setEnabled(false);
            textViewTotalOff.setVisibility(View.GONE);
            indicatorNewRL.setVisibility(View.GONE);
            buttonIndicatorArrowIn.setVisibility(View.GONE);
        } else {
            buttonOff.setTextColor(Color.parseColor("#88000000"));
            buttonOff.setEnabled(true);
            buttonMinusOff.setEnabled(true);
            buttonIndicatorArrowIn.setClickable(prefs_default.getBoolean("showPaxload", false));
            indicatorNewRL.setClickable(prefs_default.getBoolean("showPaxload", false));
            if (prefs_default.getBoolean("ledController", false)) {
                indicatorNewRL.setVisibility(View.GONE);
                buttonIndicatorArrowIn.setVisibility(View.GONE);
            } else {
                indicatorNewRL.setVisibility(leftDotsLayout.getVisibility());
                buttonIndicatorArrowIn.setVisibility(leftDotsLayout.getVisibility());
            }
        }
        currentTrip = prefs.getInt("currentTrip", 0);
        mHandler.removeMessages(1);
        String dimScreenTimeout = prefs_default.getString("dimScreenTimeout", "");
        if (!dimScreenTimeout.equals("")) {
            try {
                dST = Integer.parseInt(dimScreenTimeout);
            } catch (NumberFormatException e) {
                dST = 0;
                Log.e(TAG, "startWait4dim: wrong dim timeout value " + e);
            }
            startWait4dim();
        }

        Intent intent1 = new Intent("PassioServiceAllowAirplaneMode");
        intent1.putExtra("allowAirplaneMode", true);
        sendBroadcast(intent1);
        sendLed = prefs_default.getBoolean("sendLed", false);
        if (sendLed) {
            sendToTransign = prefs_default.getBoolean("sendLedRs485transign", true)
                    || prefs_default.getBoolean("sendLedRs232transign", false);
            sendToLuminator = prefs_default.getBoolean("sendLedRs485luminator", false)
                    || prefs_default.getBoolean("sendLedRs232luminator", false);
            if (sendToTransign || sendToLuminator)
                setTypeVolumePopups();
        }
        if (sendLed && prefs_default.getBoolean("ledPanic", false)) {
            ((TextView) findViewById(R.id.panicTV)).setTextSize(25 / density);
            ((TextView) findViewById(R.id.panicTV)).setTypeface(font);
        } else
            ((TextView) findViewById(R.id.panicTV)).setVisibility(View.GONE);

        if (sendLed && prefs_default.getBoolean("ledStopRequest", false)) {
            ((TextView) findViewById(R.id.stopRequestTV)).setTypeface(
                    Typeface.createFromAsset(getAssets(), "erbos_draco_1st_open_nbp.ttf"));
        }

        if (prefs_default.getBoolean("nixplayTestEnabled", false))
            doNixplay();

        String beepp = prefs_default.getString("beepName", "Download sounds");
        if (beepp != null && !beepp.equals("") && !beepp.equals("null") && !beepp.toString().equals("default") &&
                !beepp.toString().equals("Download sounds")) {
            beepSoundId1 = soundPool.load(Environment.getExternalStorageDirectory() + "/passio_addons/" + beepp, 1);
        }
        if (beepSoundId1 <= 0)
            beepSoundId1 = soundPool.load(getApplicationContext(), getResources().getIdentifier("beep1", "raw", getPackageName()), 1);
        setupStopRequestBeeps();
        if (mileageReportSent == null && prefs_default.getBoolean("mileageReport", false))
            mileageReportSent = false;

        new Thread(new Runnable() {
            public void run() {
                onResumeRestInThread();
            }
        }).start();
        Log.d(TAG, "main onResumeUpdateUI finished");
        Log.d(TAG, "onResume, buttonGroup is visible?" + (buttonGroup.getVisibility() == View.VISIBLE));
    }

    void setupStopRequestBeeps() {
        beepSoundIdStopRequest = -1;
        String beepp = prefs_default.getString("beepNameStopRequest", "Download sounds");
        if (beepp != null && !beepp.equals("") && !beepp.equals("null") && !beepp.toString().equals("disabled") &&
                !beepp.toString().equals("Download sounds")) {
            beepSoundIdStopRequest = soundPool.load(Environment.getExternalStorageDirectory() + "/passio_addons/" + beepp, 1);
        }
        beepSoundIdStopRequest2 = -1;
        beepp = prefs_default.getString("beepNameStopRequest2", "Download sounds");
        if (beepp != null && !beepp.equals("") && !beepp.equals("null") && !beepp.toString().equals("disabled") &&
                !beepp.toString().equals("Download sounds")) {
            beepSoundIdStopRequest2 = soundPool.load(Environment.getExternalStorageDirectory() + "/passio_addons/" + beepp, 1);
        }
    }

}
