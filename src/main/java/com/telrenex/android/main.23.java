package com.telrenex.android;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    public static SQLiteDatabase db;
    public static AudioManager audioManager;
    String TAG = "djd";
    ToggleButton buttonVolume;
    EditText dialogE;
    Button dialogS1;
    Button dialogS2;
    EditText editTextPaxLoad;
    ExtAudioRecorder extAudioRecorder;
    AlertDialog infoDialog;
    SharedPreferences prefs_default;
    TextView textViewOncoverDown;
    boolean OOS = false;
    boolean LEDdisplay1Active = false;
    long LEDdisplay1Countdown = 0;
    Integer LEDdisplayPRcode = null;
    /**
     * Pan sent with each utterance: -1 left, 0 both, 1 right. It is set by
     * recognizeSpeakerTagsAndMuteREIandSetPanAndCutText.
     */
    int volumePan = 0;
    /**
     * Cleared before speaking. sayIt waits until it is true again.
     */
    boolean utteranceDone = true;

    boolean sendAmp = false;
    TextToSpeech tts = null;
    int flushCounter = 0;
    boolean ttsInited = false;
    /**
     * Language last given to the engine: -1 none, 0 untagged English, 1 tagged English, 2 German,
     * 3 Italian, 4 Spanish, 5 Russian. It is compared before each switch, so an unchanged language
     * is not set again.
     */
    int lastTTSlang = -1;

    Set<String> supportedLanguages = new HashSet<>(Arrays.asList(new String[] { "en", "ge", "de", "it", "sp", "es", "ru"}));

    int currStopid = -1;
    int currRouteStopid = -1;


    void sayIt(int position, String s1) {
        // When OOS is set, nothing is spoken.
        if(OOS)
            return;

        String finalS = (s1 == null ? "" : s1.trim());
        // Null, blank and the literal text "null" (any case) are all dropped.
        if(finalS == null || finalS.equalsIgnoreCase("") || finalS.equalsIgnoreCase("null")) {
            Log.d(TAG, "sayIt: null or empty string given! return");
            return;
        }

        if(!ttsInited)
            return;
        // A missing engine clears ttsInited, so later calls return silently until it is set again.
        if(tts == null) {
            mytoast("Speech was broken");
            Log.d(TAG, "sayIt: tts is null");
            ttsInited = false;
            return;
        }

        // GOT NORMAL TTS. SAY STUFF
        int requestedQmode = TextToSpeech.QUEUE_ADD;
        int lengthInSeconds = (finalS.length() / 7) + 1;
        flushCounter++;
        // Every 51st call resets the counter and flushes anything still queued. Calls 1 to 50 use
        // QUEUE_ADD.
        if(flushCounter > 50) {
            flushCounter = 0;
            requestedQmode = TextToSpeech.QUEUE_FLUSH;
        }
        // Text is split at "<", so "en>Hello<de>Hallo" gives the segments "en>Hello" and
        // "de>Hallo". A leading "<" yields an empty segment, which is skipped.
        String[] sA = finalS.split("<");

        for(int i=0; i<sA.length; i++) {
            String s = sA[i];
            int res = 0;
            if(s.equals(""))
                continue;

            // Check language
            boolean isSupp = false;
            // A segment counts as tagged only when it is longer than 3 characters and its first
            // two letters are a listed code. The match is case-sensitive. A segment like
            // "entrance" matches "en" but none of the branches below, so it is spoken unchanged in
            // the last language set.
            if(s.length() > 3) {
                String langTag = s.substring(0, 2);
                isSupp = supportedLanguages.contains(langTag);
            }

            // Untagged text drops everything up to its first ">" and is spoken in English. Codes 0
            // and 1 both mean English, so switching between tagged and untagged English never
            // calls setLanguage.
            if(!isSupp) {
                // No tag = en
                int index2 = s.indexOf(">");
                if (index2 != -1) {
                    s = s.substring(index2 + 1, s.length());
                    s = s.trim();
                }
                if (lastTTSlang != 0 && lastTTSlang != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    tts.setLanguage(Locale.ENGLISH);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 0;
                }

                // Check SILENCE-TAGS
                int p = 0;
                // A digit tag from 1 to 9 queues that many seconds of silence, so "3>" adds 3000
                // ms.
                if (s.startsWith("1>") || s.startsWith("2>") || s.startsWith("3>") || s.startsWith("4>") || s.startsWith("5>") || s.startsWith("6>") || s.startsWith("7>") || s.startsWith("8>") || s.startsWith("9>")) {
                    try {
                        p = Integer.parseInt(s.substring(0, 1));
                    } catch (Exception e) {
                    }
                    s = s.substring(2);
                    s = s.trim();
                    if (p > 0) {
                        tts.playSilence(p * 1000, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            } else
            if(s.startsWith("en>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 0 && lastTTSlang != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(Locale.ENGLISH);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 1;
                }
            } else if(s.startsWith("ge>") || s.startsWith("de>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(Locale.GERMANY);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 2;
                }
            } else if(s.startsWith("it>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(Locale.ITALY);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 3;
                }
            } else if(s.startsWith("sp>") || s.startsWith("es>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(new Locale("spa", "ESP"));
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 4;
                }
            } else if(s.startsWith("ru>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(new Locale("ru", "RU"));
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 5;
                }
            }

            // res stays 0 when the language did not change or the segment was untagged. A failed
            // language switch makes the whole segment be skipped.
            if(res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED) {
                final String finalS1 = s.trim();
                if(finalS1.length() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Non-breaking spaces keep a line from wrapping at spaces. Each colon
                            // becomes a line break instead.
                            textViewOncoverDown.setText(finalS1.replace(" ", "\u00A0").replace(":", "\n"));
                        }
                    });
                    utteranceDone = false;

                    float rate = 1;
                    try {
                        // Preferences store percent, so "150" gives a rate of 1.5. A missing
                        // value, 0 or a negative value gives 1, and at 1 setSpeechRate is not
                        // called.
                        rate = Integer.parseInt(prefs_default.getString("speechSpeedScale", "0")) / (float) 100;
                        if (rate <= 0)
                            rate = 1;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "error parsing rate, " + e.toString());
                    }
                    if (rate != 1)
                        tts.setSpeechRate(rate);

                    rate = 1;
                    try {
                        // Same percent scale for pitch. A parse error here is ignored silently and
                        // leaves 1.
                        rate = Integer.parseInt(prefs_default.getString("speechPitchScale", "0")) / (float) 100;
                        if (rate <= 0)
                            rate = 1;
                    } catch (NumberFormatException e) {
                    }
                    if (rate != 1)
                        tts.setPitch(rate);

                    // Commas are treated as sentence ends so each clause is spoken separately.
                    s = s.replaceAll(",", ".");
                    String[] splitspeech = s.split("\\.");

                    for (int p = 0; p < splitspeech.length; p++) {

                        if (!splitspeech[p].equals("")) {
                            // Each piece gets the current pan (-1, 0 or 1) under the "pan" key.
                            // Only the first piece may use QUEUE_FLUSH and the rest are queued.
                            // Every piece but the last is followed by 500 ms of silence, so "Next
                            // stop, Main. Doors left" is spoken as three parts with two pauses.
                            HashMap<String, String> myHashSecond = new HashMap<String, String>();
                            myHashSecond.put("pan", "" + volumePan);
                            tts.speak(splitspeech[p], (p == 0 ? requestedQmode : TextToSpeech.QUEUE_ADD), myHashSecond);
                        }
                        if (p < splitspeech.length - 1)
                            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);

                    }
                    // Blocks the calling thread, polling every 250 ms until utteranceDone is true
                    // again. Callers must run this off the UI thread, as sayAnn does.
                    while (true) {
                        if (!utteranceDone) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else
                            break;
                    }
                    if (sendAmp) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e(TAG, "sayIt: LANG not supp in " + sA[i]);
            }
        }
    }

    /**
     * Removes every "<...>" pair, so "<en>Hi <3>there" becomes "Hi there". A "<" with no later ">"
     * ends the loop and is left in place.
     */
    String removeTags(String in) {
        int index = 0;

        while(index != -1){
            index = in.indexOf("<");
            int index2=in.indexOf(">",index);
            if(index != -1 && index2 != -1) {
                in = in.substring(0, index).concat(in.substring(index2 + 1, in.length()));
            } else {
                break;
            }
        }
        return in;
    }

    int reiDelay = 250;

    /**
     * Tag matching ignores case. Channel arguments are 1 for an absent tag and 0 for a present
     * one. No tag at all gives (0, 1). Each switch is followed by a wait of reiDelay ms. The text
     * is returned unchanged, with its tags still in it.
     */
    String recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(String text, boolean sendAmp) {
        String TEXT = text.toUpperCase();
        int extPos = TEXT.indexOf("<EXT>");
        int intPos = TEXT.indexOf("<INT>");
        if(extPos < 0 && intPos < 0) {
            if(sendAmp) {
                muteREIchannel(0, 1);
                try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
            }
        } else {
            if(sendAmp) {
                muteREIchannel(intPos < 0 ? 1 : 0, extPos < 0 ? 1 : 0);
                try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
            }
        }

        int leftPos = TEXT.indexOf("<LEFT>");
        if(leftPos == -1) leftPos = TEXT.indexOf("<INT2>");
        int rightPos = TEXT.indexOf("<RIGHT>");
        if(rightPos == -1) rightPos = TEXT.indexOf("<EXT2>");
        volumePan = 0;
        // LEFT or INT2 alone pans left, and RIGHT or EXT2 alone pans right. Both or neither keep
        // the centre.
        if(leftPos >= 0 && rightPos < 0)
            volumePan = -1;
        if(rightPos >= 0 && leftPos < 0)
            volumePan = 1;

        return text;
    }

    /**
     * Positions 2 to 4 act on the display and dialogs on the UI thread. All others speak on a new
     * thread. Positions 5 to 9 request focus but say nothing.
     */
    void sayAnn(int position, View view) {
        if(position == 2 || position == 3 || position == 4) {
            if(position == 2) {
                LEDdisplay1Active = !LEDdisplay1Active;
                Log.d(TAG, "sayAnn calls sendLEDpermanentInfo");
                sendLEDpermanentInfo(false, false);
                buttonVolume.setText(LEDdisplay1Active ? "BUS FULL" : " ");
                buttonVolume.setTextOn(LEDdisplay1Active ? "BUS FULL" : " ");
                buttonVolume.setTextOff(LEDdisplay1Active ? "BUS FULL" : " ");
                ((Button) view).setBackgroundColor(LEDdisplay1Active ? Color.RED : Color.LTGRAY);
            }
            if(position == 3 || position == 4) {
                // A second press while a countdown or PR code is active clears it instead of
                // opening the dialog.
                if(position == 3 && LEDdisplay1Countdown > 0) {
                    LEDdisplay1Countdown = 0;
                    refreshVolumeButtonOnCountDown();
                } else if(position == 4 && LEDdisplayPRcode != null) {
                    LEDdisplayPRcode = null;
                    refreshVolumeButtonOnCountDown();
                } else {
                    buttonVolume.setTag(view);

                    final View view1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.iddialogview, null);
                    view1.findViewById(R.id.textViewKeypadOpen).setVisibility(View.VISIBLE);
                    editTextPaxLoad = ((EditText)view1.findViewById(R.id.editTextPaxLoad));
                    editTextPaxLoad.setRawInputType(35);
                    dialogE = (EditText) view1.findViewById(R.id.editTextPaxLoad);
                    ((TextView)view1.findViewById(R.id.textViewKeypadOpen)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.setVisibility(View.GONE);

                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            Log.d(TAG, "countdowndialogview: metrics.widthPixels="+metrics.widthPixels);
                            infoDialog.getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);

                            view1.findViewById(R.id.paxloadDialogCorrect).setVisibility(View.VISIBLE);
                            ((Button)view1.findViewById(R.id.paxloadDialogCorrect)).getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xFFFF00));
                            ((Button)view1.findViewById(R.id.paxloadDialogCorrect)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String s = editTextPaxLoad.getText().toString();
                                    // Backspace removes the last character. A single character
                                    // leaves an empty field.
                                    if(s.length() > 1)
                                        s = s.substring(0, s.length() - 1);
                                    else
                                        s = "";
                                    editTextPaxLoad.setText(s);
                                    // The caret is moved after setText has been applied so it
                                    // lands at the end.
                                    editTextPaxLoad.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            editTextPaxLoad.setSelection(editTextPaxLoad.getText().toString().length());
                                        }
                                    });
                                }
                            });

                            view1.findViewById(R.id.keypad).setVisibility(View.VISIBLE);
                            for(int i=0; i<10; i++) {
                                Button b = new Button(getApplicationContext());
                                b.setText(""+i);
                                b.setTag(i);
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(metrics.widthPixels / 11, ViewGroup.LayoutParams.WRAP_CONTENT);
                                p.setMargins(1,0,1,0);
                                b.setLayoutParams(p);
                                b.setBackgroundColor(Color.BLUE);
                                b.setPadding(10,10,10,10);
                                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                                b.setTypeface(Typeface.DEFAULT_BOLD);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int i = (int)v.getTag();

                                        editTextPaxLoad.setText(editTextPaxLoad.getText().toString() + i);
                                        editTextPaxLoad.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                editTextPaxLoad.setSelection(editTextPaxLoad.getText().toString().length());
                                            }
                                        });
                                    }
                                });
                                ((LinearLayout)view1.findViewById(R.id.keypad)).addView(b);
                            }
                        }
                    });

                    if(position == 4) {
                        ((TextView)view1.findViewById(R.id.textView4)).setText("Enter PR code");
                        dialogE.setText("");
                    }
                    else dialogE.setText("5");

                    // HIDES CURSOR
                    try {
                        // Sets the private cursor drawable field to 0 through reflection. If the
                        // field is absent, the cursor simply stays visible.
                        final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                        mCursorDrawableRes.setAccessible(true);
                        mCursorDrawableRes.set(dialogE, 0);
                    } catch (Exception ignored) {

                    }
                    dialogS1 = (Button) view1.findViewById(R.id.paxloadDialogOk);
                    dialogS2 = (Button) view1.findViewById(R.id.paxloadDialogCancel);
                    dialogS1.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0x00FF00));
                    dialogS2.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xFF0000));
                    dialogE.setRawInputType(35);

                    dialogS1.setOnClickListener(this);
                    dialogS2.setOnClickListener(this);
                    // The position is kept on the OK button, so this activity's onClick can tell a
                    // countdown entry from a PR-code entry. Both buttons report there.
                    dialogS1.setTag(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(view1);
                    infoDialog = builder.create();
                    infoDialog.setCancelable(true);
                    infoDialog.show();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        } else {
            // SAY VIA TTS
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits 1200 ms before taking audio focus and speaking.
                    try{ TimeUnit.MILLISECONDS.sleep(1200); }
                    catch (InterruptedException e){ e.printStackTrace(); }
                    String phraze = "Public address functional test";
                    audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                    // Recording ignores input while the announcement plays and is released at the
                    // end.
                    if(extAudioRecorder != null) extAudioRecorder.ignoreRecord = true;

                    if(position>=10) {
                        // Fetches rows up to position-9 in id order and keeps the last one.
                        // Position 12 gives limit 3, which is the third row. With fewer rows, the
                        // last existing row is used.
                        String q2 = "select * from specialAnn order by id limit "+(position - 10 + 1)+";";
                        Cursor c2 = db.rawQuery(q2, null);
                        c2.moveToLast();
                        String text = c2.getString(c2.getColumnIndex("ann"));
                        c2.close();
                        phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(text, sendAmp);
                        if(prefs_default.getBoolean("beepAnn", true))
                            playName(-1, false);
                        sayIt(-1, phraze);
                        if(sendAmp && phraze.length() < text.length() ) {
                            muteREIchannel(0, 1);
                            try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                        }
                    } else {
                        if(position <= 1 && sendAmp) {
                            muteREIchannel(0, 1);
                            try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                        }
                        if(position == 0 || position == 1) {
                            if(position == 0) {
                                phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText("This stop. " + getStopAnnnameById(currStopid, true, 0), sendAmp);
                            } else if(position == 1) {
                                if (sendAmp) {
                                    // This is skipped only when int is on and ext is off, which is
                                    // the (0, 1) already set above.
                                    if (routeAnnExt || routeAnnInt == false) {
                                        muteREIchannel(routeAnnInt ? 0 : 1, routeAnnExt  ? 0 : 1);
                                        try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                                    }
                                }
                                // Tags in the route text do not switch channels here, because
                                // false is passed. Only the pan is taken from them.
                                phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(routeAnnString, false);
                            }
                            if(prefs_default.getBoolean("beepAnn", true) && position != 2 && position != 3)
                                playName(-1, false);
                            sayIt(-1, phraze);
                            if(sendAmp) {
                                muteREIchannel(0, 1);
                                try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                            }
                        }
                        // Positions 0 and 1 end with both channels at 0. Positions 10 and above
                        // end at (0, 1).
                        if(position <= 1 && sendAmp) {
                            muteREIchannel(0, 0);
                            try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                        }
                    }
                    if(extAudioRecorder != null) extAudioRecorder.clearIgnoring();
                    audioManager.abandonAudioFocus(main.this);
                }
            }).start();
        }
    }


    void turnOffStoprequestOnDoorClosed() {
        // Only acts on a route stop (id above 0). It turns the request off once until
        // stoprequestDoorConsumed is cleared.
        if(currRouteStopid > 0) {
            if (!stoprequestDoorConsumed) {
                stoprequestDoorConsumed = true;
                turnStopRequestTVoff();
            }
        }
    }

    boolean routeAnnInt=false;
    boolean routeAnnExt=false;
    String routeAnnString="";
    boolean stoprequestDoorConsumed=false;
}
