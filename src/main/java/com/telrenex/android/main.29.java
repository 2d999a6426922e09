package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener,
        OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, 
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    public static SQLiteDatabase db;
    String TAG = "djd";
    ToggleButton buttonVolume, dotAPC1, dotAPC2, dotAPC3, dotWeb, dotGPS, dotWS, dotLED, dotSPK;
    SharedPreferences prefs;
    SharedPreferences prefs_default;
    TextView logTextView;
    boolean OOS = false;
    RelativeLayout newSystemScreenDimCoverLL = null;
    long createdSince = 0, resumeSince = 0, ignoredGPS = 0, loginClicked = 0, lastSentLEDincident = 0;
    boolean sendAmp = false;
    private final SimpleDateFormat _sdfWatchTimeCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    String lastBatteryState = "";
    int waiting4responceGPSCount = 0, waiting4goodGPSCount = 0, GPIOinited = 0,
            locationInterval = 20, maxAllowedJumps = 0, reiDelay = 250;
    boolean sendLed = false;

    private MyLocationManager mLocationManager = null;

    BroadcastReceiver brNotif;

    // Handles "PassioServiceDone" broadcasts: log text, server commands and device status reports.
    void initPassioServiceDoneBR() {
        brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("toast") != null) {
                    if (newSystemScreenDimCoverLL != null
                            && newSystemScreenDimCoverLL.getVisibility() == View.VISIBLE
                            && newSystemScreenDimCoverLL.findViewById(R.id.logTextView).getVisibility() == View.VISIBLE) {
                        if (((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).length() > 2000)
                            ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setText(
                                    ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView))
                                            .getText().toString().substring(
                                                    ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView))
                                                            .length() - 2000
                                            )
                            );
                        ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).append(intent.getStringExtra("toast"));
                    } else {
                        if (prefs_default.getBoolean("showDebugButton", false) && logTextView != null) {
                            if (logTextView.length() > 2000)
                                logTextView.setText(logTextView.getText().toString().substring(logTextView.length() - 2000));
                            logTextView.append(intent.getStringExtra("toast") + "  ");
                        }
                    }
                }
                final int eventId = intent.getIntExtra("i", -1);
                if (intent.getBooleanExtra("dialog", false)) {
                    popupMessagesDialog(intent.getStringExtra("toast"), eventId, true);
                } else if (intent.getBooleanExtra("announce", false)) {
                    if (buttonVolume.isChecked()) {
                        Log.d(TAG, "Server force announce! " + intent.getStringExtra("toast"));
                        mytoast("Server force announce! " + intent.getStringExtra("toast"));

                        final String ttt = intent.getStringExtra("toast");
                        final String phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(ttt, sendAmp);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sayIt(-1, phraze);
                                if (sendAmp && phraze.length() < ttt.length()) {
                                    muteREIchannel(0, 1);
                                    try {
                                        Thread.sleep(reiDelay);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();

                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "said"));
                    } else {
                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "muted"));
                    }
                } else if (intent.getBooleanExtra("toLED", false)) {
                    String s = intent.getStringExtra("toast");
                    Log.d(TAG, "Server force sign text! " + s);
                    if (sendLed && dotLED != null) {
                        mytoast("Server force sign text! " + s);

                        int res = sendToAllLEDs("", s);
                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "shown on " + (res < 0 ? "all" : res) + " sign(s)"));
                    } else {
                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "no sign"));
                    }
                } else if (intent.getBooleanExtra("resetGPS", false)) {
                    String s = "resetGPS: mLocationManager is null?" + (mLocationManager == null) + ", waiting4responceGPSCount=" + waiting4responceGPSCount + ", waiting4goodGPSCount=" + waiting4goodGPSCount + ", dotGPS.isChecked=" + dotGPS.isChecked();
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                    startGPS();
                } else if (intent.getBooleanExtra("info", false)) {
                    String s = "";
                    s += "<br>createdSince: " + _sdfWatchTimeCreated.format(new Date(createdSince)) + ", OS " + getRealUptime();
                    s += "<br>resumeSince: " + _sdfWatchTimeCreated.format(new Date(resumeSince)) + ", timezone=" + TimeZone.getDefault().getID();
                    s += "<br>timeshift=" + prefs.getLong("timeshift", 0) + ", checked " + ((System.currentTimeMillis() - prefs.getLong("curTimeChecked", 0)) / 1000) + " sec ago";
                    s += "<br>loginClicked: " + loginClicked;
                    s += "<br>OOS: " + OOS;
                    s += "<br>GPSinfo: " + showGPSinfo(false) + "<br>ignoredGPS=" + ignoredGPS + ", mLocationManager is null?" + (mLocationManager == null) + "<br>waiting4responceGPSCount=" + waiting4responceGPSCount + ", waiting4goodGPSCount=" + waiting4goodGPSCount + ", dotGPS.isChecked=" + dotGPS.isChecked();
                    s += "<br>" + lastBatteryState;
                    s += "<br>Storage available: SD " + getSDmem.getAvailableExternalMemorySize() + ", internal " + getSDmem.getAvailableInternalMemorySize();
                    s += "<br>Device name:  " + prefs.getString("deviceName", "unknown") + " (hardware: " + prefs.getString("hardwareName", "[relogin]") + ", ID: " + prefs.getInt("deviceId", -1) + "), firmware: " + prefs.getString("version", "unknown");
                    s += "<br>maxAllowedJumps=" + maxAllowedJumps + ", autouploadInterval=" + prefs_default.getString("autouploadInterval", "600") + ", locationInterval=" + locationInterval + " (MEMORY), eventInterval=" + prefs_default.getString("eventInterval", "60");
                    Cursor c1 = db.rawQuery("select * from cards", null);
                    s += "<br>cards in db: ~" + (c1.getCount() * 21);
                    c1.close();
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                } else if (intent.getBooleanExtra("indicators", false)) {
                    String s = "Indicator: visible/enabled/checked<br>";
                    s += "APC1: " + (dotAPC1.getVisibility() == View.VISIBLE) + "/" + dotAPC1.isEnabled() + "/" + dotAPC1.isChecked() + "<br>";
                    s += "APC2: " + (dotAPC2.getVisibility() == View.VISIBLE) + "/" + dotAPC2.isEnabled() + "/" + dotAPC2.isChecked() + "<br>";
                    s += "APC3: " + (dotAPC3.getVisibility() == View.VISIBLE) + "/" + dotAPC3.isEnabled() + "/" + dotAPC3.isChecked() + "<br>";
                    s += "WEB: " + (dotWeb.getVisibility() == View.VISIBLE) + "/" + dotWeb.isEnabled() + "/" + dotWeb.isChecked() + "<br>";
                    s += "GPS: " + (dotGPS.getVisibility() == View.VISIBLE) + "/" + dotGPS.isEnabled() + "/" + dotGPS.isChecked() + "<br>";
                    s += "WS: " + (dotWS.getVisibility() == View.VISIBLE) + "/" + dotWS.isEnabled() + "/" + dotWS.isChecked() + "<br>";
                    s += "LED: " + (dotLED.getVisibility() == View.VISIBLE) + "/" + dotLED.isEnabled() + "/" + dotLED.isChecked() + "<br>";
                    s += "SPK: " + (dotSPK.getVisibility() == View.VISIBLE) + "/" + dotSPK.isEnabled() + "/" + dotSPK.isChecked() + "<br>";
                    if (findViewById(R.id.doorsStatusTV).getVisibility() == View.VISIBLE) {
                        s += "And " + ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildCount() + " doors: ";
                        for (int iDSTV = 0; iDSTV < ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildCount(); iDSTV++) {
                            s += " " + ((ToggleButton) ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildAt(iDSTV)).getText() + ":" + ((ToggleButton) ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildAt(iDSTV)).isChecked() + ", ";
                        }
                    }

                    s += "RS485: " + prefs_default.getString("device", "unset") + "/" + prefs_default.getString("baudrate", "unset") + "<br>";
                    s += "RS232: " + prefs_default.getString("deviceRs232", "unset") + "/" + prefs_default.getString("baudrateRs232", "unset") + "<br>";
                    s += "sendLed=" + sendLed + ", dontPing=" + prefs_default.getBoolean("ledNoPing", false);
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                } else if (intent.getBooleanExtra("GPIOinited", false)) {
                    String s = "GPIOinited=" + GPIOinited + ", sendAmp=" + prefs_default.getBoolean("sendAmp", false)
                            + ", gpioForInt=" + prefs_default.getString("gpioForInt", "")
                            + ", gpioForExt=" + prefs_default.getString("gpioForExt", "")
                            + ", gpioFor3volts=" + prefs_default.getString("gpioFor3volts", "")
                            + ", gpioForDoor1=" + prefs_default.getString("gpioForDoor1", "")
                            + ", gpioForDoor2=" + prefs_default.getString("gpioForDoor2", "")
                            + ", gpioForDoor3=" + prefs_default.getString("gpioForDoor3", "")
                            + ", gpioForDoor4=" + prefs_default.getString("gpioForDoor4", "")
                            + ", gpioForPanic=" + prefs_default.getString("gpioForPanic", "")
                            + ", gpioForStopRequest1=" + prefs_default.getString("gpioForStopRequest1", "")
                            + ", gpioForStopRequest2=" + prefs_default.getString("gpioForStopRequest2", "")
                            + ", gpioForRearcam=" + prefs_default.getString("gpioForRearcam", "")
                            + ", checkDoors=" + prefs_default.getBoolean("checkDoors", false)
                            + ", invertDoors=" + prefs_default.getBoolean("invertDoors", false)
                            ;
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                } else if (intent.getBooleanExtra("fromRS485", false)) {
                    String fromRS485 = intent.getStringExtra("info");
                    if ((dotAPC1.isChecked() || dotAPC2.isChecked() || dotAPC3.isChecked()
                            || dotLED.isChecked())
                            && fromRS485 != null && fromRS485.contains("error") && fromRS485.contains("EPIPE")) {
                        dotAPC1.setChecked(false);
                        dotAPC1.setEnabled(false);
                        dotAPC1.setTag(false);
                        dotAPC2.setChecked(false);
                        dotAPC2.setEnabled(false);
                        dotAPC2.setTag(false);
                        dotAPC3.setChecked(false);
                        dotAPC3.setEnabled(false);
                        dotAPC3.setTag(false);
                        Log.d(TAG, "dotLED.setChecked3(false);");
                        dotLED.setChecked(false);
                        dotLED.setEnabled(false);
                        sendLEDincident(fromRS485);
                    }
                } else if (intent.getBooleanExtra("assignedPickmeup", false)) {
                    getAllPickmeupRequests(false);
                } else if (intent.getBooleanExtra("logApc", false)) {
                    postLedOrAPCLog(intent.getStringExtra("msg"));
                } else if (intent.getIntExtra("cancelPickmeupId", -1) > 0) {
                    cancelPickmeupId(intent.getIntExtra("cancelPickmeupId", -1),
                            intent.getIntExtra("cancelPickmeupCasse", -1),
                            intent.getStringExtra("cancelPickmeupState"));
                } else {
                    String fromLED = intent.getStringExtra("fromLED");
                    if (dotLED != null && fromLED != null && !fromLED.equals(""))
                        if (fromLED.contains("error") || fromLED.equals("a3") || fromLED.equals("a5")
                                || fromLED.equals("a7") || fromLED.equals("a8")) {
                            if (!fromLED.contains("unanswered")
                                    || !prefs_default.getBoolean("ledNoPing", false)) {
                                sendLEDincident(fromLED);
                                dotLED.setChecked(false);
                                dotLED.setTag("COM PORT error, check settings!");
                                if (fromLED.contains("IOException")) dotLED.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(getApplicationContext(), "COM PORT error, check settings!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }, 2000);
                            }
                        } else {
                            dotLED.setChecked(true);
                            dotLED.setEnabled(true);
                            Log.d(TAG, "Main br PassioServiceDone: LED ok! " + fromLED);
                        }

                }
            }
        };

        IntentFilter intFilt3 = new IntentFilter("PassioServiceDone");
        registerReceiver(brNotif, intFilt3);

    }

    void cancelPickmeupId(int pickmeupId, int casse, String error) {
        if (casse <= 10) {
            ((ProgressBar) findViewById(R.id.pickmeupProgressbar)).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) findViewById(R.id.pickmeupProgressbar)).setVisibility(View.GONE);
                }
            }, 1500);
            boolean delFile = false;
            if (error.equals("") && casse >= 0 && pickmeupId >= 0) {
                String s = "Order ";
                switch (casse) {
                    case 0:
                        s += "is taken";
                        prefs.edit().putInt("currentPickmeupId", pickmeupId).commit();
                        break;
                    case 1:
                        s += "is closed. Thank you!";
                        prefs.edit().putInt("currentPickmeupId", -1).commit();
                        delFile = true;
                        break;
                    case 2:
                        s += "is deleted.";
                        prefs.edit().putInt("currentPickmeupId", -1).commit();
                        delFile = true;
                        break;
                    case 3:
                        s += "is suspended.";
                        prefs.edit().putInt("currentPickmeupId", -1).commit();
                        break;
                }
                mytoast(s);
                ((TextView) findViewById(R.id.pickmeupHintTV)).setText(s);
            } else {
                ((TextView) findViewById(R.id.pickmeupHintTV)).setText("Order is not processed! " + error);
                delFile = error.contains("Not dispatched");
            }
            if (delFile) {
                File path;
                if (Environment.getExternalStorageDirectory().isDirectory()
                        && Environment.getExternalStorageDirectory().canWrite()) {
                    path = new File(Environment.getExternalStorageDirectory() + "/");
                } else {
                    path = getFileStreamPath("/");
                }
                new File(path.getAbsolutePath() + "/passionavigation" + pickmeupId + ".txt").delete();
            }
            prefs.edit().putInt("assignedPickmeup", 100).commit();
            getAllPickmeupRequests(false);
        }


    }

    // Logs an LED/RS485 failure as an incident, at most once every 5 minutes.
    void sendLEDincident(String s) {
        if (prefs_default.getBoolean("logAsIncidentLed", false)
                && System.currentTimeMillis() - lastSentLEDincident > 300000) {
            lastSentLEDincident = System.currentTimeMillis();
            mytoast("LED/RS485 error: " + (s != null ? s : ""));
            postIncidentLogProc(-1, "ledOrRs485fail " + (s == null ? "" : s), "", "", "");
        }

    }

}
