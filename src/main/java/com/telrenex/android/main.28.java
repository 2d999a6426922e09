package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class main extends Activity
        implements View.OnLongClickListener,
        View.OnClickListener,
        OnLocationDetectectionListener,
        AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    String TAG = "djd";
    boolean OOS = false;
    boolean need2resetAPC = false;
    boolean ignoreFirstAPC = false;
    BroadcastReceiver brAPC = null; //passenger counter receiver
    int currStopid = -1; //current stop id
    boolean isPaused=true;

    //APC counters and related vars
    int onCountAPC1 = 0;
    int offCountAPC1 = 0;
    int onCountAPC2 = 0;
    int offCountAPC2 = 0;
    int onCountAPC3 = 0;
    int offCountAPC3 = 0;
    boolean annDoorConsumed = false;
    boolean stoprequestDoorConsumed = false;
    int doorTrigger = 0;
    int doorState = 0;
    ToggleButton dotAPC1, dotAPC2, dotAPC3;
    SharedPreferences prefs, prefs_default;
    TextView tvAPCon, tvAPCoff;
    Button buttonOn, buttonOff;

    // Registers the APC (passenger counter) receiver when an APC is enabled, unregisters it otherwise
    void initPassioServiceAPC() {
        // Registers only when a counter pref is on and no receiver exists yet; the null check
        // stops a second registration on repeat calls.
        if ((prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)) && brAPC == null) {
            brAPC = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Broadcasts that arrive while paused are dropped entirely, so no counts, dot
                    // updates or resets happen then.
                    if (!isPaused) {
                        String msg = intent.getStringExtra("msg");
                        if (msg != null && !msg.equalsIgnoreCase(""))
                            mytoast(msg);

                        // A stop-left event clears need2resetAPC, so the reset at the end of this
                        // handler is skipped for it.
                        if (intent.getBooleanExtra("apcStopLeft", false)) {
                            blinkDotAPC(true);
                            need2resetAPC = false;
                        } else {
                            int door = intent.getIntExtra("door", -1);
                            // A door of -1 applies the online state to all three dots.
                            if (door == 1 || door == -1) {
                                dotAPC1.setChecked(intent.getBooleanExtra("isOnline", false));
                                dotAPC1.invalidate();

                            }
                            if (door == 2 || door == -1) {
                                dotAPC2.setChecked(intent.getBooleanExtra("isOnline", false));
                                dotAPC2.invalidate();

                            }
                            // Every door number above 2 shares the third dot and the third
                            // counter.
                            if (door > 2 || door == -1) {
                                dotAPC3.setChecked(intent.getBooleanExtra("isOnline", false));
                                dotAPC3.invalidate();
                            }

                            // Counting needs a door above zero, in-service state, a known stop, a
                            // driver id above zero and no isLost flag.
                            if (door > 0 && !OOS && currStopid > 0 && prefs.getInt("currentDriverId", -1) > 0 && !intent.getBooleanExtra("isLost", false)) {
                                int thisdoorState = intent.getIntExtra("doorState", -1);
                                // With apcValue "1", every door is remapped to door 1, so all
                                // counts land in the first counter.
                                if (prefs_default.getString("apcValue", "1").equals("1"))
                                    door = 1; // fake door one

                                // A doorState of -1, the default, marks a count message; zero or
                                // more marks a door state message.
                                if (thisdoorState >= 0) {//msg doorstate
                                    if (door == 1) {
                                        if (thisdoorState != 0)
                                            dotAPC1.setBackgroundResource(R.drawable.dot_blue_selector_flat);
                                        else
                                            dotAPC1.setBackgroundResource(R.drawable.dot_selector_flat);
                                    } else if (door == 2) {
                                        if (thisdoorState != 0)
                                            dotAPC2.setBackgroundResource(R.drawable.dot_blue_selector_flat);
                                        else
                                            dotAPC2.setBackgroundResource(R.drawable.dot_selector_flat);
                                    } else {
                                        if (thisdoorState != 0)
                                            dotAPC3.setBackgroundResource(R.drawable.dot_blue_selector_flat);
                                        else
                                            dotAPC3.setBackgroundResource(R.drawable.dot_selector_flat);
                                    }

                                    // When doorTrigger is 1, a nonzero state sets doorState to 1
                                    // and a zero state sets it back to 0. Each action is skipped
                                    // once its consumed flag is set.
                                    if (doorTrigger == 1) { // trigger door activities on door state messages
                                        if (thisdoorState != 0) {
                                            doorState = 1;
                                            if (!stoprequestDoorConsumed) turnOffStoprequestOnDoorClosed();
                                        } else {
                                            doorState = 0;
                                            if (!annDoorConsumed) sayAnnOnDoorOpened();
                                        }
                                    }
                                } else {
                                    // Drops exactly one count message, then clears the flag. The
                                    // early return also skips the reset at the end.
                                    if (ignoreFirstAPC) {
                                        ignoreFirstAPC = false;
                                        return;
                                    }

                                    // An offline report with logme set is logged as an incident
                                    // instead of counted, e.g. door 2 gives "apcFail2".
                                    if (!intent.getBooleanExtra("isOnline", false) && intent.getBooleanExtra("logme", false) && prefs_default.getBoolean("logAsIncidentApc", false)) {
                                        postIncidentLogProc(-1, "apcFail" + door, "", "", "");

                                    } else {
                                        int don = intent.getIntExtra("don", 0);
                                        int doff = intent.getIntExtra("doff", 0);

                                        // Counts below 0 or from 4000 up are ignored. While
                                        // doorState is 1, counts are only taken if doorTrigger is
                                        // 1.
                                        if (don >= 0 && don < 4000 && doff >= 0 && doff < 4000 && (doorState == 0 || doorTrigger == 1)) {// avoid erroneous reports
                                            if (door == 1) {
                                                onCountAPC1 = onCountAPC1 + don;
                                                offCountAPC1 = offCountAPC1 + doff;
                                            } else if (door == 2) {
                                                onCountAPC2 = onCountAPC2 + don;
                                                offCountAPC2 = offCountAPC2 + doff;
                                            } else if (door > 2) {
                                                onCountAPC3 = onCountAPC3 + don;
                                                offCountAPC3 = offCountAPC3 + doff;
                                            }
                                            Log.d(TAG, "will set tvAPCon ");
                                            if (door > 0) {
                                                // apcValue "1" shows one total, "2" shows two joined
                                                // by " | ", and any other value shows three.
                                                if (prefs_default.getString("apcValue", "1").equals("1"))
                                                    tvAPCon.setText(onCountAPC1 + "");
                                                else if (prefs_default.getString("apcValue", "1").equals("2"))
                                                    tvAPCon.setText(onCountAPC1 + " | " + onCountAPC2);
                                                else
                                                    tvAPCon.setText(onCountAPC1 + " | " + onCountAPC2 + " | " + onCountAPC3);
                                                if (prefs_default.getString("apcValue", "1").equals("1"))
                                                    tvAPCoff.setText(offCountAPC1 + "");
                                                else if (prefs_default.getString("apcValue", "1").equals("2"))
                                                    tvAPCoff.setText(offCountAPC1 + " | " + offCountAPC2);
                                                else
                                                    tvAPCoff.setText(offCountAPC1 + " | " + offCountAPC2 + " | " + offCountAPC3);
                                            } else {
                                                tvAPCon.setText("+" + don);
                                                tvAPCoff.setText("+" + doff);
                                            }

                                        }
                                        // Log door ids are offset by 200, e.g. door 2 is logged as
                                        // "202".
                                        door = 200 + door; //make stoplog door always > 200
                                        // The pass log is posted whenever 0 < don < 4000, even
                                        // when the doorState gate skips the load update.
                                        if (don > 0 && don < 4000) {
                                            if (doorState == 0 || doorTrigger == 1) {
                                                recalcPaxLoad(don, 0, door + "");
                                                animateMe(buttonOn, null, 100, 0.8f, 1.0f);
                                            }
                                            // "1" marks a boarding entry here and "0" an alighting
                                            // entry below.
                                            postPassLog(currStopid, "", don, -1, "", "1", door + "", "");
                                        }
                                        if (doff > 0 && doff < 4000) {
                                            if (doorState == 0 || doorTrigger == 1) {
                                                recalcPaxLoad(0, doff, door + "");
                                                animateMe(buttonOff, null, 100, 0.8f, 1.0f);
                                            }
                                            postPassLog(currStopid, "", doff, -1, "", "0", door + "", "");
                                        }
                                        // Redraws only when a count was applied under the same
                                        // doorState gate.
                                        if ((doorState == 0 || doorTrigger == 1) && (don > 0 || doff > 0)) {
                                            redrawIndicator();
                                        }
                                    }

                                }
                            }
                        } //end of the else for checking type of passenger counter action, ie door or stop
                        if (need2resetAPC) {
                            need2resetAPC = false;
                            Log.d(TAG, "main: need2resetAPC! calling APCreset()");
                            APCreset(true, false);
                        }
                    } // end isPaused false check
                }// end onReceive
            };// end BroadcastReceiver
            IntentFilter intentFilterAPC = new IntentFilter("PassioServiceAPC");
            // From Android 13 the flag can be given; RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(brAPC, intentFilterAPC, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(brAPC, intentFilterAPC);
            // Dots stay offline until a status broadcast reports otherwise.
            dotAPC1.setChecked(false); // assume apc are offline
            dotAPC2.setChecked(false);
            dotAPC3.setChecked(false);

            // Asks sendService for a counter status check, which should refresh the dots.
            startService(new Intent(getApplicationContext(), sendService.class).putExtra("checkAPC", true));
        }
        else
        if (!prefs_default.getBoolean("apc", false) && !prefs_default.getBoolean("apcRs485", false) && brAPC!=null){
            // Runs only when both counter prefs are off. If unregistering throws, brAPC stays
            // non-null, so a later call will try again.
            try {
                unregisterReceiver(brAPC);
                brAPC = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
