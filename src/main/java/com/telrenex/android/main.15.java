package com.telrenex.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    TextView clockLablel, clockLablelAM;
    LinearLayout buttonUpCoverLL, buttonDownCoverLL, buttonCenterCoverLL;
    LinearLayout clockOnTimeLayout;
    RelativeLayout clockLayout;
    Button buttonLogin, buttonStops, buttonTypes, buttonGroup, buttonAlert;
    ToggleButton buttonVolume;
    Button buttonMinusOn, buttonOn, buttonOff, buttonIndicatorArrowIn;
    Button alertButtonCancel;
    ImageButton brightnessButton;
    ToggleButton dotAPC1, dotWeb;
    TextView currentDriverLabel;
    SharedPreferences prefs, prefs_default;
    ShowcaseView showCaseView = null;
    int dispWidth, dispHeight;


    /**
     * Starts, moves or ends the guided tour. Any value of -1 or more creates the overlay if needed
     * and shows that step; anything below -1 ends the tour, clears its saved progress and removes
     * the overlay.
     */
    void toggleShowCase(int nextStep) {
        if (nextStep >= -1) {
            if (showCaseView == null) {
                // Built once and reused for later steps until the tour ends. It fills the parent
                // layout so the overlay covers the whole screen.
                showCaseView = new ShowcaseView(getApplicationContext());
                showCaseView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                showCaseView.setOnShowHideListener(new ShowcaseView.OnShowcaseListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Hiding the overlay by any means ends the tour and clears its saved
                        // state.
                        toggleShowCase(-2);
                    }

                    @Override
                    public void onShowcaseViewNext(ShowcaseView showcaseView, int step) {
                        // commit() writes synchronously, so progress is on disk before the switch
                        // can jump ahead or end the tour.
                        SharedPreferences.Editor ed = prefs.edit();
                        // Marks the tour as in progress and saves the next step, step + 1, before
                        // the step is drawn. Saved progress therefore always points past the step
                        // being shown.
                        ed.putBoolean("showCaseState", true);
                        // Inside this anonymous listener getClass() names the inner class, so
                        // "com.telrenex.android.main$1" becomes "com.telrenex.android.main.1" and
                        // index 3 is "main", the same key built in the closing branch below.
                        // Without the "$" replacement, index 3 would be "main$1". A package with
                        // fewer than three segments would throw here.
                        ed.putInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], step + 1);
                        ed.commit();
                        switch (step) {
                            case -1: {
                                // With the LED controller enabled, the intro hands over to step
                                // 50. The LED tour (50–57) then replaces the counting tour (0–28),
                                // and both finish at the shared step 128.
                                if (!prefs_default.getBoolean("ledController", false)) {
                                    // Placing the point at dispHeight + 100 puts it beyond the
                                    // bottom edge of the display. This is used for the text-only
                                    // steps that point at no control.
                                    showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, step + 1, "This is the main Count and Control screen that shows your route information and status.\n\nPress NEXT to continue");
                                } else {
                                    showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, 50, "This is the main Control screen that shows your route information and status.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 0: {
                                showCaseView.setShowcasePosition(0, -1, Gravity.LEFT,
                                        dispWidth / 2, dispHeight + 100,
                                        step + 1, "\n              The system can collect counts 3 different ways \n\na) EPC (Electronic Passenger Counting) by tapping the screen\n\nb) APC (Automatic Passenger Counting) by sensors installed over the doors\n\nc) Card readers by passengers taping or swiping when they board the vehicle.\n\n                        Press NEXT to continue");
                            }
                            break;
                            case 1: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonOn), step + 1, "For EPC (Electronic Passenger Counting), tap the green ON button to count 1 passenger Boarding\n\nTap the ON button 3 times now.\n\nPress NEXT to continue.");
                            }
                            break;
                            case 2: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonMinusOn), step + 1, "In order to correct extra counts at a stop,\ntap the minus button here.\nAfter the vehicle leaves the stop, the count cannot be corrected. Report the miscount to your supervisor.\n\nPress NEXT to continue");
                            }
                            break;
                            case 3: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonOff), step + 1, "For de-boarding (alighting) passengers,\ntap the OFF button.\n\nTap the OFF button now.\n\nPress NEXT to continue");
                            }
                            break;
                            case 4: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonOn), step + 1, "This number shows the total boarding's for the route.\n\nPress NEXT to continue");
                            }
                            break;
                            case 5: {
                                // The multiplication comes before the division so integer math
                                // keeps precision. For dispWidth 1280 this gives 1280 * 805 / 1000
                                // = 1030. Dividing first would give 1280 / 1000 * 805 = 805.
                                showCaseView.setShowcasePosition(30, 0, -1, Gravity.CENTER,
                                        dispWidth * 805 / 1000, 20.0F, step + 1, "This number is the total ON counts at the Current Stop.\n\nPress NEXT to continue");
                            }
                            break;
                            case 6: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonIndicatorArrowIn), step + 1, "... and this shows your Current Passenger Load\n\nPress NEXT to continue");
                            }
                            break;
                            case 7: {
                                // The APC steps appear only when either APC preference is set;
                                // both default to false. Otherwise the tour moves straight on to
                                // the next step.
                                if (prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)) {
                                    showCaseView.setShowcaseView(30, 3, -1, Gravity.CENTER,findViewById(R.id.dotAPC1), step + 1,
                                            "\nYour vehicle has APC’s (Automatic Passenger Counters).\n\nVerify that they are online by\nseeing the APC indicator(s) lite up.\n\nBlue is online with the door closed.\nGreen is online with the door open.\nBlack is offline.\nContact a supervisor if it is black\n\nPress NEXT to continue");
                                    // The pulse runs half a second after the step is set up,
                                    // posted through the overlay view.
                                    showCaseView.postDelayed(new Runnable() {
                                        public void run() {
                                            showCaseView.pulseAnimation();
                                        }
                                    }, 500);
                                } else {
                                    // Advancing through toggleShowCase reuses the existing
                                    // overlay, because it is not null here.
                                    toggleShowCase(step + 1);
                                }
                            }
                            break;
                            case 8: {
                                if (prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)) {
                                showCaseView.setShowcasePosition(0, -1, Gravity.CENTER, dispWidth * 890 / 1000, 140.0F, step + 1, "If APC stop level is displayed, it will show the Automatic Passenger Counts for the Current Stop here.\n\nThe Front door is on the left and the rear door, if existing, is on the right.\n\nPress NEXT to continue");
                                } else {
                                    toggleShowCase(step + 1);
                                }
                            }
                            break;
                            case 9: {
                                showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, step + 1, "Your system supports Card Id’s.\nPlease Swipe or Tap a Card.\nYou will see a GREEN screen for Valid cards or a RED screen for Invalid cards.\n\nThen press NEXT to continue");
                            }
                            break;
                            case 10: {
                                showCaseView.setShowcasePosition(70, 5, -1, Gravity.CENTER, dispWidth * 381 / 1000, dispHeight * 65 / 100, step + 1, "Next stop. Try it. Then press NEXT");
                                showCaseView.postDelayed(new Runnable() {
                                    public void run() {
                                        showCaseView.pulseAnimation();
                                    }
                                }, 500);
                            }
                            break;
                            case 11: {
                                showCaseView.setShowcasePosition(31, 6, -1, Gravity.CENTER, dispWidth * 375 / 1000, dispHeight * 240 / 1000, step + 1, "Previous stop. Try to go back\n\nThen press NEXT to continue");
                            }
                            break;
                            case 12: {
                                showCaseView.setShowcasePosition(33, 6, -1, Gravity.CENTER, dispWidth * 375 / 1000, dispHeight * 390 / 1000, step + 1, "Just the Current Stop\n\nTap and hold for Time points\n\nPress NEXT to continue");
                            }
                            break;
                            case 13: {
                                showCaseView.setShowcasePosition(1, -1, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Select a Time point and press OK\n\nThen press NEXT to continue");
                            }
                            break;
                            case 14: {
                                // Steps 14–16 repaint the real clock to demonstrate each on-time
                                // colour. They run only when "onTime" is set, which defaults to
                                // false.
                                if (!prefs_default.getBoolean("onTime", false)) {
                                    toggleShowCase(step + 1);
                                } else {
                                clockOnTimeLayout.setBackgroundResource(R.drawable.ontime1);
                                clockLayout.setBackgroundResource(R.drawable.clock_bg_blue);
                                clockLablel.setTextColor(0xFFFFFFFF);
                                clockLablelAM.setTextColor(0xFFFFFFFF);
                                showCaseView.setShowcaseView(findViewById(R.id.clockLayout), step + 1, "This is your on-time indicator\nWhen it's BLUE you are behind schedule\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 15: {
                                if (!prefs_default.getBoolean("onTime", false)) {
                                    toggleShowCase(step + 1);
                                } else {
                                // Step 15 restores the default background and black text that step
                                // 14 replaced.
                                clockOnTimeLayout.setBackgroundResource(R.drawable.ontime0);
                                clockLayout.setBackgroundResource(R.drawable.clock_bg_default);
                                clockLablel.setTextColor(Color.BLACK);
                                clockLablelAM.setTextColor(Color.BLACK);
                                showCaseView.setShowcaseView(findViewById(R.id.clockLayout), step + 1, "When it's GREEN, you are On schedule\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 16: {
                                if (!prefs_default.getBoolean("onTime", false)) {
                                    toggleShowCase(step + 1);
                                } else {
                                clockOnTimeLayout.setBackgroundResource(R.drawable.ontime2);
                                clockLayout.setBackgroundResource(R.drawable.clock_bg_yellow);
                                clockLablel.setTextColor(Color.BLACK);
                                clockLablelAM.setTextColor(Color.BLACK);
                                showCaseView.setShowcaseView(findViewById(R.id.clockLayout), step + 1, "When it's YELLOW, you are ahead of schedule and need to slow down or dwell\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 17: {
                                showCaseView.setShowcasePosition(150, 7, -1, Gravity.LEFT, dispWidth - 40, dispHeight - 155, step + 1, "Hardware POWER button is on the right side of housing.\n\nTo turn the device ON - press it,\nit will start in about 3-5 seconds.\n\nPress and hold to turn off. Quick Click - turns screen black.\n\nNow press NEXT to continue");
                            }
                            break;
                            case 18: {
                                showCaseView.setShowcasePosition(150, 7, -1, Gravity.LEFT, dispWidth - 40, dispHeight - 30, step + 1, "BACK button is on the right side too.\n\nPress it if you need to close unwanted popups\nor back from options.\n\nPress NEXT to continue");
                            }
                            break;
                            case 19: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonVolume), step + 1, "This button allows you to make manual Voice Announcements or LED Announcements.\n\nPress the button to see the options, then press again to hide the options.\n\nPress NEXT to continue");
                            }
                            break;
                            case 20: {
                                // "showAlert", "showTypes" and "showGroup" default to true, so a
                                // missing preference keeps these steps in the tour.
                                if (!prefs_default.getBoolean("showAlert", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonAlert), step + 1, "This button allows you to send messages to dispatch.\nPress the button to see the options.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 21: {
                                if (!prefs_default.getBoolean("showAlert", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(1, -1, Gravity.LEFT, findViewById(R.id.alertButtonCancel), step + 1, "Here you can select appropriate event.\nNow press CANCEL to close.\n\nThen press NEXT to continue");
                                }
                            }
                            break;
                            case 22: {
                                if (!prefs_default.getBoolean("showTypes", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonTypes), step + 1, "This button allows you to count various passenger types for reporting.\nPress the button to see the options.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 23: {
                                if (!prefs_default.getBoolean("showTypes", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcasePosition(1, -1, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Press a Type Button to count\nor tap outside the window to close.\n\nThen press NEXT to continue");
                                }
                            }
                            break;
                            case 24: {
                                if (!prefs_default.getBoolean("showGroup", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonGroup), step + 1, "This button allows you to count multiple passengers at one time with a keypad.\nPress the button to see the options.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 25: {
                                if (!prefs_default.getBoolean("showGroup", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcasePosition(1, -1, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Enter 1 and 2 to get 12 and press ON\n\nThen press NEXT to continue");
                                }
                            }
                            break;
                            case 26: {
                                showCaseView.setShowcaseView(30, 0, -1, Gravity.RIGHT, findViewById(R.id.brightnessButton), step + 1, "The DIM screen button\nallows you to toggle the screen brightness\nat 4 different levels.\n\nPress the DIM screen button\nto get it to a brightness\nthat is comfortable to you.\n\nThen press NEXT to continue");
                            }
                            break;
                            case 27: {
                                showCaseView.setShowcaseView(30, 3, -1, Gravity.RIGHT, findViewById(R.id.dotWeb), step + 1, "WEB: Status indicator lights.\n\nGreen is online,\nblack is offline – contact Supervisor");
                            }
                            break;
                            case 28: {
                                // Last step of the counting tour; it jumps to the shared closing
                                // step 128.
                                toggleShowCase(128);
                            }
                            break;
                            case 50: {
                                // "ledControllerPlaybutton" defaults to true. When it is false,
                                // the LED tour starts at step 51 instead.
                                if (!prefs_default.getBoolean("ledControllerPlaybutton", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonCenterCoverLL), step + 1, "When you safely arrive at the first stop on the route and are ready to begin service, Tap here to start the voice and LED.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 51: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonStops), step + 1, "This button allows you to select a stop if the GPS does not automatically move to your current location.\n\nPress NEXT to continue");
                            }
                            break;
                            case 52: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonVolume), step + 1, "This button allows you to make manual Voice Announcements or LED Announcements.\n\nPress NEXT to continue");
                            }
                            break;
                            case 53: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonUpCoverLL), step + 1, "This shows the Last LED message.\n\nPress NEXT to continue");
                            }
                            break;
                            case 54: {
                                showCaseView.setShowcaseView(30, 3, -1, Gravity.LEFT, findViewById(R.id.buttonUpCoverLL), step + 1, "If LED or Voice announcements is not enabled, the disable message will appear here.\n\nPress NEXT");
                            }
                            break;
                            case 55: {
                                showCaseView.setShowcaseView(0, -1, Gravity.LEFT, findViewById(R.id.buttonDownCoverLL), step + 1, "This shows the Last Voice announcement.\n\nPress NEXT to continue");
                            }
                            break;
                            case 56: {
                                showCaseView.setShowcaseView(30, 3, -1, Gravity.RIGHT, findViewById(R.id.currentDriverLabel), step + 1, "Your Name and selected Route is shown here.\n\nPress NEXT");
                            }
                            break;
                            case 57: {
                                // Last step of the LED tour; it jumps to the shared closing step
                                // 128 like step 28.
                                toggleShowCase(128);
                            }
                            break;
                            case 128: {
                                // Final step. Pressing NEXT here reports step 128, saves 129 and
                                // falls to the default branch, which ends the tour.
                                showCaseView.setShowcaseView(findViewById(R.id.buttonLogin), step + 1, "Tap Green Bus\nand go out to the En-route Options Screen.");
                            }
                            break;
                            // Every step number not listed here ends the tour, including 129,
                            // 29–49 and 58–127.
                            default: {
                                toggleShowCase(-2);
                            }
                            break;
                        }
                    }

                    @Override
                    public void onShowcaseViewSkip(ShowcaseView showcaseView) {
                        // Skipping shows a toast and then ends the tour the same way as hiding it.
                        mytoast("Skip...");
                        toggleShowCase(-2);
                    }
                });
                ((RelativeLayout) findViewById(R.id.mainRL)).addView(showCaseView);
            }
            // Runs for a newly built overlay and for one already showing, so the same call both
            // starts the tour and jumps to a later step.
            showCaseView.show(nextStep);
        } else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("showCaseState", false);
            // Builds the same "showCaseStatemain" key as the listener. Storing -1 records that no
            // step is pending.
            ed.putInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], -1);
            ed.commit();
            // Hide, skip and the default branch all arrive here, so the null check keeps repeated
            // closes harmless.
            if (showCaseView != null) {
                try {
                    ((RelativeLayout) findViewById(R.id.mainRL)).removeView(showCaseView);
                } catch (Exception e) {
                    // If mainRL is missing, findViewById returns null and the resulting exception
                    // is caught here. The reference is still cleared.
                    e.printStackTrace();
                }
                // Clearing the reference makes the next call with a step of -1 or more build a
                // fresh overlay and listener.
                showCaseView = null;
            }
        }
    }
}
