package com.telrenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.io.File;
import java.util.ArrayList;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    String TAG = "djd";
    public static SQLiteDatabase db;
    SharedPreferences prefs, prefs_default;
    PowerManager pm;
    ImageView batteryLowImage;
    AlertDialog DCpowerAlertDialog = null;
    int locationInterval = 20;
    PowerManager.WakeLock wl = null;
    int currStopid = -1;
    android.location.Location currentStopLocation = null;
    Button alertButtonSend;
    String defaultPassengerType = "one";
    ArrayList<String> alertAttachPhotoList = null;
    TextView alertAttachPhotoTextView;

    android.location.Location mLastLocation = null;
    android.location.Location IncidentLocation = null;
    private MyLocationManager mLocationManager = null;
    ToggleButton buttonMapVirtual;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Result codes 100 and 101 from the child activity are passed on to this
                // activity's caller, and this screen then closes.
                if (resultCode == 100 || resultCode == 101) {
                    setResult(resultCode, null);
                    finish();
                }
                break;
            case 2:
                Log.d(TAG, "onActivityResult from chat, resultCode=" + resultCode);
                flashNewMessagesIndicator(true);
                break;
            case 999:
                Log.d(TAG, "onActivityResult from 999, resultCode=" + resultCode);
                break;
            // Both firmware preferences are cleared before the dialog, whatever button the user
            // picks later. The dialog appears 500 ms later, posted back to the UI thread from a
            // worker thread.
            case 155: // install
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("lastDownloadedFirmware", "");
                ed.putString("lastDownloadedFirmwareIgnore", "");
                ed.commit();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(main.this).setTitle("Not installed?").setMessage("If you see this message, you are unable to run system Install Dialog or apk is broken. Re-download it later or manually (need PIN)").setPositiveButton("Auto, later", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setNegativeButton("Ignore this update", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        db.execSQL("insert into logs (type) values (15)");
                                    }
                                }).setNeutralButton("Manually", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intentP = new Intent(getApplicationContext(), pref.class);
                                        intentP.putExtra("gotoFirmwareDownloads", true);
                                        startActivityForResult(intentP, 1);
                                        overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
                                    }
                                }).create().show();
                            }
                        });
                    }
                });
                thread.start();
                break;
            case 321:
                if (resultCode == Activity.RESULT_OK) {
                    // Sorted by date added ascending, so moveToLast picks the newest image.
                    String sortOrder = MediaStore.Images.Media.DATE_ADDED + " ASC";
                    String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION,};
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATE_ADDED, null, sortOrder);
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            File file = new File(imageLocation);
                            cursor.close();
                            if (file.exists()) {
                                Log.d(TAG, "taked photo " + imageLocation);
                                // The gallery result replaces any attached photos, so only one
                                // remains. The camera result below appends instead.
                                alertAttachPhotoList.clear();
                                alertAttachPhotoList.add(imageLocation);
                                alertAttachPhotoTextView.setText("Attached " + alertAttachPhotoList.size() + " shot(s)");
                                if (alertButtonSend.getVisibility() != View.VISIBLE) {
                                    alertButtonSend.setVisibility(View.VISIBLE);
                                    // The tag and fade-in are applied only when the send button
                                    // first becomes visible.
                                    alertButtonSend.setTag(5999);
                                    animateMe(alertButtonSend, null, 500, (float) 0.1, 1);
                                }
                            }
                        }
                    }
                }
                break;
            case 322:
                if (data != null) {
                    // The full path is the "dir" extra joined directly to "fileName". No separator
                    // is added, so "dir" must end with one.
                    Log.d(TAG, "taked photo " + data.getStringExtra("dir") + data.getStringExtra("fileName"));
                    alertAttachPhotoList.add(data.getStringExtra("dir") + data.getStringExtra("fileName"));
                    alertAttachPhotoTextView.setText("Attached " + alertAttachPhotoList.size() + " shot(s)");
                    if (alertButtonSend.getVisibility() != View.VISIBLE) {
                        alertButtonSend.setVisibility(View.VISIBLE);
                        alertButtonSend.setTag(5999);
                        animateMe(alertButtonSend, null, 500, (float) 0.1, 1);
                    }
                } else {
                    mytoast("Camera returns no data");
                }
                break;
        }
    }

    String showGPSinfo(boolean alert) {
        String status = "";
        String info = "";
        if (mLocationManager == null) {
            status += "native GPS not enabled";
        } else {
            status += "native GPS enabled";
            info += "Satellites " + (mLocationManager.isGPSEnabled ? "enabled" : "disabled") + ", cells " + (mLocationManager.isNetworkEnabled ? "enabled" : "disabled") + "\n";
            // The update interval is in milliseconds, so 5000 is shown as 5 seconds.
            info += "Fix interval " + (mLocationManager.MIN_TIME_BW_UPDATES_OF_GPS / 1000) + " seconds, update to server every " + locationInterval + " s (force?" + prefs_default.getBoolean("forceLocationInterval1", false) + ")\n";
            info += prefs.getString("currentLocationString", "no GPS yet") + "\n";
            if (mLastLocation != null)
                info += "Accuracy: " + mLastLocation.getAccuracy() + "m, speed: " + (3.6f * mLastLocation.getSpeed()) + "km/h, provider: " + mLastLocation.getProvider();
            if (mLocationManager.isNetworkEnabled)
                info += "\n\nAttention! Coarse Wi-Fi positioning enabled in system";
        }
        status = "GPS report: " + status;
        if (alert)
            new AlertDialog.Builder(this)
                    .setTitle(status)
                    .setMessage(info)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create().show();
        // The report is returned whether or not the dialog is shown.
        return status + " " + info;
    }

    void setMockLocation() {
        if (IncidentLocation != null) {
            // A negative speed can never come from a real fix, so this location can be told apart
            // from GPS data.
            IncidentLocation.setSpeed(-0.999f);
            IncidentLocation.setAccuracy(1);
            IncidentLocation.setTime(System.currentTimeMillis());
            if (buttonMapVirtual.isChecked()
                    &&
                    (prefs_default.getBoolean("autoReturnToCount", false) || prefs_default.getBoolean("mileageReport", false))) {
                // Forwarded to checkService only when the virtual map toggle is on and either
                // auto-return or mileage reporting is enabled.
                startService(new Intent(getApplicationContext(), checkService.class).putExtra("mockLocation", IncidentLocation));
            }
            onLocationDetected(IncidentLocation);
            // Cleared so each incident location is applied only once.
            IncidentLocation = null;
        }//if incidentlocationnull
    }

    // plu is 0 when external power is lost
    void analyzeDCstatus(int plu, int level) {
        // The wake lock also records the power state. Null means external power was present at the
        // last call, so each branch runs once per plug or unplug and not on every repeated status
        // update.
        if (wl == null && plu == 0) {
            Log.d(TAG, "wakelock grabbed!");
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wl.acquire();
            batteryLowImage.setVisibility(View.VISIBLE);
            batteryLowImage.postDelayed(new Runnable() {
                public void run() {
                    batteryLowImage.setVisibility(View.GONE);
                }
            }, 750);
            // Ignition events are logged only when "logIgnition" is on and "omitLog" is off.
            if (!prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false)) {
                String ss = "insert into logs (type,json) values (13,'{`deviceId`:" + prefs.getInt("deviceId", 0) + "}');";
                db.execSQL(ss);
                Log.d(TAG, "analyzeDCstatus: send " + ss);
                postPassLog(
                        currStopid,
                        "1",
                        0,
                        -1,
                        "",
                        "ignOff",
                        defaultPassengerType,
                        ""
                );
                // Falls back to the current stop's location when there is no fix yet. Both can
                // still be null.
                postLocation(mLastLocation == null ? currentStopLocation : mLastLocation, 0, true, "{\"ignOff\":1}");
                postIncidentLogProc(-1, "pwrOff", "", "", "");
                getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
            }
            // Clears pending message 8 (queued by prepareToDCshutdown) and message 9 before a new
            // shutdown timer is queued, so repeated unplugs cannot stack timers.
            mHandler.removeMessages(8);
            mHandler.removeMessages(9);
            if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing())
                DCpowerAlertDialog.cancel();
            // Must run after the removeMessages calls above, or the timer it queues would be
            // removed at once.
            prepareToDCshutdown();
        } else if (wl != null && plu != 0) {
            Log.d(TAG, "wakelock released");
            wl.release();
            wl = null;
            batteryLowImage.setVisibility(View.VISIBLE);
            batteryLowImage.postDelayed(new Runnable() {
                public void run() {
                    batteryLowImage.setVisibility(View.GONE);
                }
            }, 750);
            if (!prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false)) {
                postPassLog(
                        currStopid,
                        "1",
                        0,
                        -1,
                        "",
                        "ignOn",
                        defaultPassengerType,
                        ""
                );
                postLocation(mLastLocation == null ? currentStopLocation : mLastLocation, 0, true, "{\"ignOn\":1}");
                postIncidentLogProc(-1, "pwrOn", "", "", "");
            }
            // Reconnecting drops any pending shutdown timer queued on the earlier unplug.
            mHandler.removeMessages(8);
            mHandler.removeMessages(9);
            if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing())
                DCpowerAlertDialog.cancel();
        } else if (plu == 0 && prefs_default.getBoolean("showLowBattery", true)) {
            batteryLowImage.setVisibility(level > 15 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Schedules message 8 after the "dcTimeout" preference, read in minutes. For example, "1.5"
     * gives 90000 ms. A value of 0, a negative value or the default "0" schedules nothing. Text
     * that is not a number, including an empty string, throws NumberFormatException; that is only
     * logged, so the device keeps running.
     */
    void prepareToDCshutdown() {
        try {
            float timeout = Float.parseFloat(prefs_default.getString("dcTimeout", "0"));
            if (timeout > 0) {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 8, ""), (long) (60000.0f * timeout));
                Log.d(TAG, "prepare ToDCshutdown set timeout=" + timeout);
                mytoast("Will shutdown in " + timeout + " minutes");
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "error parsing timeout, " + e.toString());
        }
    }
}
