/*
 * Runs a kiosk screen where a bus driver picks their name. Drivers come from the local SQLite
 * "drivers" table, filtered by alphabet tabs, and are laid out as columns of button rows in a
 * horizontal strip. A chosen driver, after an optional PIN check, is stored in the "Passio"
 * preferences, logged to the "logs" table, and the flow goes on to the routes screen or back to
 * the caller. A skip button can run a countdown thread that auto-advances; it shares the volatile
 * stopMe counter with the UI thread, and -100 means stopped. The same activity keeps the system UI
 * locked down, opens the static database connection on demand and closes it in onPause, and starts
 * a delayed shutdown when external power drops.
 */
package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TabHost change listener, so onTabChanged rebuilds the driver grid, and as the click
 * listener that the non-interactive dimmer uses.
 */
public class drivers extends Activity implements
        TabHost.OnTabChangeListener,
        View.OnClickListener {
    /**
     * Log tag for every Log call here, including the crash handler installed in onCreate.
     */
    String TAG = "djd";
    /**
     * Static, so every instance of the activity shares one connection. connect2db opens it only
     * when it is null or closed, and onPause closes it, so each path that queries or writes calls
     * connect2db(false) first.
     */
    public static SQLiteDatabase db;

    /**
     * br1 and brPrefChanged live from onCreate to onDestroy. brToast and brNotif are created fresh
     * in every onResume and unregistered in onPause.
     */
    BroadcastReceiver br1, brToast, brNotif, brPrefChanged;

    TabHost tabHost = null;
    LinearLayout scrollView;
    TextView current;
    Button skip;
    /**
     * Countdown state shared with the thread started in updateUIonPrefs. A positive value is the
     * number of 500 ms ticks left, 0 means the countdown has just expired, and -100 is the
     * "stopped" sentinel that any path writes to cancel it. It is volatile because both threads
     * read it and write it.
     */
    volatile int stopMe = -100;
    /**
     * The countdown thread decrements through compareAndSet. If the UI thread writes -100 between
     * the thread's read and its write, the swap fails and the sentinel is not overwritten by cur -
     * 1.
     */
    private static final AtomicIntegerFieldUpdater<drivers> STOP_ME = AtomicIntegerFieldUpdater.newUpdater(drivers.class, "stopMe");
    /**
     * Measured once in onCreate. They size the tabs, the driver buttons, the PIN keypad width and
     * the showcase positions.
     */
    int dispWidth, dispHeight;


    /**
     * prefs is the private "Passio" file that holds session state such as the current driver,
     * route block and showcase progress; prefs_default holds the settings read by key elsewhere in
     * this class.
     */
    SharedPreferences prefs, prefs_default;

    /**
     * Holds the driver id that was current before a new selection. driverButtonClickProc captures
     * it before overwriting currentDriverId, and saveLogs writes an "out" record for it when it is
     * above 0.
     */
    int prevDriver = -1;
    /**
     * Set by driverButtonClick from the button's tag and text and consumed by
     * driverButtonClickProc once any PIN check passes.
     */
    int clickedDriverId = -1;
    String clickedDriverName = "";
    /**
     * Loaded from the drivers row. An empty string skips the PIN dialog entirely.
     */
    String driverPIN = "";
    AlertDialog infoDialog;
    EditText dialogE;
    Button dialogS1, dialogS2, dialogS3;
    /**
     * Recomputed in each onResume. The PIN dialog consumes it once and resets it to false.
     */
    boolean hardwareKeyboardPlugged = false;
    ShowcaseView showCaseView = null;
    AlertDialog DCpowerAlertDialog = null;
    Typeface font;

    /**
     * Stays true until onResume has run. It gates the route prompt in updateUIonPrefs and the
     * status-bar collapse loop.
     */
    boolean isPaused = true;
    /**
     * dispatchKeyEvent rewrites both flags on every key event. While powerPressed is true,
     * windowCloserRunnable1 does not broadcast ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    boolean powerPressed = false;
    boolean recentPressed = false;

    /**
     * Remaining repetitions of windowCloserRunnable1 and windowCloserRunnable2. The focus and
     * system-UI visibility callbacks reset them, and each run of a runnable decrements its own
     * counter.
     */
    int currentFocus1 = 0,
            currentFocus2 = 0;

    /**
     * nonInteractiveMode comes from the default preferences. The two return flags come from the
     * launching intent and decide whether choosing a driver or skipping goes forward to routes or
     * loader, or just finishes back to the caller.
     */
    boolean nonInteractiveMode = false,
            returnToMain, returnToAssignment;

    /**
     * Overlay window added by disablePullNotificationTouch and removed in onPause. It is null
     * whenever none is attached.
     */
    DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;
    postlog postlog;

    // appends the digit stored in the clicked view's tag to the PIN field
    View.OnClickListener pindigitsOCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // d starts at -2, so a tag that is not a numeric String makes the cast or parse throw
            // and nothing is appended. Negative digits are ignored as well.
            int d = -2;
            try {
                d = Integer.parseInt((String) v.getTag());
            } catch (Exception e) {
            }
            if (d >= 0) dialogE.setText("" + dialogE.getText() + d);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the window feature is requested before setContentView, and
        // current and skip are looked up before updateUIonPrefs(false) uses them.
        super.onCreate(savedInstanceState);

        prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);

        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // postlog is used later by checkOutOfService to report database errors.
        postlog = new postlog(this);

        // Replaces the process-wide default handler, so a crash on any thread, including the
        // countdown thread, ends here. The stack trace, prefixed "drivers: ", goes to checkService
        // in the "postlog" extra before the process exits.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                throwable.printStackTrace(printWriter);
                String stacktrace = "drivers: " + result.toString();
                Log.d(TAG, "exception: " + stacktrace);
                Intent intent = new Intent(getApplicationContext(), checkService.class);
                intent.putExtra("postlog", stacktrace);
                startService(intent);
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // Any "PassioUrgentStop" broadcast closes this screen at once. The receiver stays
        // registered until onDestroy.
        br1 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "drivers: PT urgently finish");
                finish();
            }
        };
        registerReceiver(br1, new IntentFilter("PassioUrgentStop"));


        // The same receiver listens for a custom action and for the system battery broadcast.
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current plug state
        // immediately. Any broadcast of the custom action must carry extras with EXTRA_PLUGGED,
        // because onReceive reads intent.getExtras() directly.
        registerReceiver(BatteryInfo, new IntentFilter("android.intent.action.BATTERY_CHANGEDpassio"));
        registerReceiver(BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Read before the layout is built, because it controls the dimmer and, later, the
        // countdown length.
        nonInteractiveMode = prefs_default.getBoolean("nonInteractiveMode", false);
        returnToMain = getIntent().getBooleanExtra("returnToMain", false);
        returnToAssignment = getIntent().getBooleanExtra("returnToAssignment", false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, which comes next; otherwise the
        // platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.drivers);

        // The icon font is kept in a field because onTabChanged also applies it to the lock hints
        // on PIN-protected drivers.
        font = Typeface.createFromAsset(getAssets(), "FontAwesome.otf");
        ((Button) findViewById(R.id.buttonPrefs)).setTypeface(font);
        ((ToggleButton) findViewById(R.id.toggleButtonEye)).setTypeface(font);
        ((Button) findViewById(R.id.imageViewOOS)).setTypeface(font);
        ((Button) findViewById(R.id.buttonTrash)).setTypeface(font);
        ((Button) findViewById(R.id.buttonTraining)).setTypeface(font);
        ((Button) findViewById(R.id.textViewSkip)).setTypeface(font);

        // When opened from the assignment flow, the preferences button is removed from the layout.
        if (returnToAssignment) findViewById(R.id.buttonPrefs).setVisibility(View.GONE);

        findViewById(R.id.toggleButtonEye).setVisibility(View.GONE);


        // In non-interactive mode the dimmer covers the screen. onClick removes it only after the
        // PIN flag has been set.
        if (nonInteractiveMode) findViewById(R.id.nonInteractiveDimmer).setVisibility(View.VISIBLE);
        // Taken once here; nothing in this class refreshes dispWidth and dispHeight afterwards.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dispWidth = metrics.widthPixels;
        dispHeight = metrics.heightPixels;

        findViewById(R.id.buttonTraining).setVisibility(View.VISIBLE);

        current = (TextView)findViewById(R.id.currentDrivertextView);

        skip = (Button)findViewById(R.id.textViewSkip);

        // Passes prefChanged=true, so that on a settings change returnToAssignment alone no longer
        // keeps the countdown hidden.
        brPrefChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "drivers : PassioServicePrefChanged");
                updateUIonPrefs(true);
            }
        };
        registerReceiver(brPrefChanged, new IntentFilter("PassioServicePrefChanged"));

        // The first pass with prefChanged=false. When returnToAssignment is set, this is what
        // keeps the skip button hidden on entry.
        updateUIonPrefs(false);




        // The training prompt appears only when the caller asks for it and the device is
        // interactive.
        if (getIntent().getBooleanExtra("askForTraining", false) && !nonInteractiveMode)
            askForTraining();


        ((RelativeLayout)findViewById(R.id.hrLayoutOOS)).setVisibility(View.VISIBLE);


        // The TabHost comes from the layout rather than from a TabActivity, so initTabs must call
        // setup() before adding tabs. setupTabs then forces the first build of the grid.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        scrollView = (LinearLayout)findViewById(R.id.horizontalScrollViewLL);
        initTabs();
        setupTabs();


    }

    public void onClick(View v) {

        // Only the dimmer's clicks are handled here. Other buttons go through skipClick or
        // driverButtonClick.
        if (v.getId()==R.id.nonInteractiveDimmer){
            if (prefs.getBoolean("nonInteractiveModePINpassed", false)){
                findViewById(R.id.nonInteractiveDimmer).setVisibility(View.GONE);
            } else {
                Log.d(TAG, "login calls pinDialog");
                // Until the "nonInteractiveModePINpassed" flag is true, the dimmer stays and the
                // PIN activity is started in a new task kept out of recents.
                startActivity(new Intent(getApplicationContext(), pinDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
        }
    }


    /**
     * Chooses one of three skip-button states. First, when a route prompt is pending and the
     * activity is resumed, it stops any countdown and opens or refreshes the route confirmation.
     * Second, when a driver, route block or in-service state is missing, it hides the skip button.
     * Otherwise it shows the skip button and, if enabled, starts the countdown thread.
     */
    void updateUIonPrefs(boolean prefChanged){
        prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);

        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Applies the dark or light alpha before the colours and texts below are set.
        setColorScheme();

        (findViewById(R.id.kioskLL)).setBackgroundColor(prefs_default.getBoolean("omitLog", false) ? Color.YELLOW : Color.WHITE);

        // Shows an empty name when no driver has been stored yet.
        current.setText("Current driver: "+prefs.getString("currentDriverName", ""));

        ((TextView)findViewById(R.id.hrHintTextViewOOS)).setText(prefs.getBoolean("outOfService", false)
                ? "Out of Service"
                : "In Service");
        ((TextView)findViewById(R.id.hrHintTextViewOOS)).setTextColor(
                prefs.getBoolean("outOfService", false) ? Color.RED : Color.parseColor("#009900")
        );

        // A pending route id above 0 takes priority over everything else, but only in interactive
        // mode and only after onResume has set isPaused to false.
        if (prefs.getInt("prompTcurrentRouteId", -1) > 0
                && !nonInteractiveMode
                && !isPaused) {
            // Writing -100 stops a running countdown thread at its next check and keeps the
            // auto-skip from firing.
            stopMe = -100;
            skip.setVisibility(View.INVISIBLE);
            // If the prompt dialog reports itself open through the prefs flag, it is told to
            // refresh rather than a second copy being launched.
            if (prefs.getBoolean("PassioPromptDialogOpened", false))
                sendBroadcast(new Intent("PassioPromptDialog").putExtra("update", true));
            else {
                Log.d(TAG, "drivers: prompTforNewRoute calls routeConfirmationDialog - will start new activity");
                // Request code 3 falls into the default branch of onActivityResult, so its result
                // is ignored here.
                startActivityForResult(new Intent(getApplicationContext(), routeConfirmationDialog.class), 3);
            }
        } else if (!nonInteractiveMode && (
                (!prefChanged && returnToAssignment)
                        || prefs.getInt("currentDriverId", -1) <= 0
                        || prefs.getInt("currentRouteBlockId", -1) <= 0
                        || prefs.getBoolean("outOfService", false))) {
            // Reached in interactive mode when: it is the first call and returnToAssignment is
            // set; no driver id above 0 is stored; no route block id above 0 is stored; or the bus
            // is out of service. The countdown is cancelled and skip is hidden.
            stopMe = -100;
            skip.setVisibility(View.INVISIBLE);
        } else {
            skip.setVisibility(View.VISIBLE);
            // The stopMe < 0 test keeps a second thread from starting while one is already
            // counting, so repeated preference broadcasts do not speed up the countdown.
            if ((nonInteractiveMode || prefs_default.getBoolean("loginCountDown", true)) && stopMe < 0) {
                // Ticks are 500 ms apart, so interactive mode waits 30 ticks (15 s) and
                // non-interactive mode waits 3 ticks (1.5 s) before pressing skip.
                stopMe = (nonInteractiveMode) ? 3 : 30;

                // countdown that blinks the skip button and presses it when it reaches zero
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends when stopMe falls to 0 or below, either by counting down
                        // or because another path wrote -100.
                        while (stopMe > 0) {

                            try {
                                TimeUnit.MILLISECONDS.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            int cur = stopMe;
                            if (cur > 0) STOP_ME.compareAndSet(drivers.this, cur, cur - 1);
                            // Only a value in the range -98 to 0 triggers the skip, which in
                            // practice means the decrement has just reached 0. The -100 sentinel
                            // is outside the range, so a cancelled countdown never presses skip.
                            if (stopMe <= 0 && stopMe > -99) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        skipClickProc(findViewById(R.id.textViewSkip));
                                    }
                                });
                                // continue re-tests the loop condition, which is now false, so the
                                // thread ends after posting exactly one skip.
                                continue;
                            }
                            // Blinks the button on alternate ticks. Starting from 30, the first
                            // tick gives 29 (odd: filled red, "-29"), then 28 (even: red outline
                            // with the icon), and so on.
                            if (stopMe >= 0) runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the live counter on the UI thread, which may already
                                    // differ from the tick that posted this runnable.
                                    if (stopMe % 2 == 0) {
                                        skip.setBackgroundResource(R.drawable.circle_button_red);
                                        skip.setTextColor(Color.RED);
                                        skip.setText("\uf04b");
                                    } else {
                                        skip.setBackgroundResource(R.drawable.circle_button_red_fill);
                                        skip.setText("-" + stopMe);
                                        skip.setTextColor(Color.WHITE);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }



    void setColorScheme(){
        // Dark scheme dims the whole kiosk layout to 25% opacity; otherwise it is fully opaque.
        boolean dark = prefs_default.getBoolean("schemeDark", false);

        setAlpha(findViewById(R.id.kioskLL), dark ? 0.25f : 1f);
    }

    public void setAlpha(final View view, float alpha) {
        // An AlphaAnimation from alpha to alpha with zero duration and fillAfter leaves the view
        // drawn at that alpha until another animation replaces it.
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }







    void setupTabs() {

        // The listener is detached while switching to tab 1 and reattached before switching back
        // to 0. Setting the tab that is already current does not notify, so this sequence
        // guarantees one onTabChanged for tab 0.
        tabHost.setOnTabChangedListener(null);
        tabHost.setCurrentTab(1);
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(0);


    }


    /**
     * Builds seven tabs: "Show all" plus six letter groups. Every tab points at the same content
     * id, because the visible list is the scroll strip that onTabChanged rebuilds. Tab indexes 0
     * to 6 match the cases in onTabChanged.
     */
    void initTabs() {
        try {
            // Needed before addTab when the TabHost is found by id. A failure is only logged, and
            // addTab below would then be working on a host that was not set up.
            tabHost.setup();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        // Each tab is one seventh of the width left after 24 px, and a tenth of the height. On a
        // 1280x800 display that is 179 x 80 px.
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams((dispWidth - 24) / 7, (dispHeight + 0) / 10);
        LinearLayout.LayoutParams ptG = new LinearLayout.LayoutParams((dispWidth - 24) / 7, (dispHeight + 0) / 10);
        // Only the "Show all" tab gets 10 px side margins.
        ptG.setMargins(10, 0, 10, 0);

        View tabb;
        TabHost.TabSpec tabSpec;


        // Index 0 runs the query with no name filter.
        tabSpec = tabHost.newTabSpec("tag0");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs_green, null);
        TextView tv = (TextView) tabb.findViewById(R.id.tabtextView);
        try {
            tv.setText("Show all");
        } catch (Exception e) {
            Log.e(TAG, "drivers: " + e.toString());
            e.printStackTrace();
        }
        tv.setTextColor(Color.WHITE);
        tabb.setLayoutParams(ptG);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        // Letter tabs use the plain tab layout. Their labels must agree with the LIKE patterns in
        // onTabChanged for the same index.
        tabSpec = tabHost.newTabSpec("tag1");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb.findViewById(R.id.tabtextView)).setText("ABCD");
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(pt);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag2");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb.findViewById(R.id.tabtextView)).setText("EFGH");
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(pt);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag3");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb.findViewById(R.id.tabtextView)).setText("IJKL");
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(pt);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag4");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb.findViewById(R.id.tabtextView)).setText("MNOP");
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(pt);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag5");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb.findViewById(R.id.tabtextView)).setText("QRSTU");
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(pt);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag6");
        tabb = LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb.findViewById(R.id.tabtextView)).setText("VWXYZ");
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(pt);
        tabSpec.setIndicator(tabb);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);



    }

    public void onTabChanged(String tabId) {
        // Drops the previous tab's columns before the new ones are built.
        scrollView.removeAllViews();
        Cursor c1;
        String addon = "";
        // Tab index 0, and any index not listed, leaves addon empty, so every non-hidden driver is
        // listed. SQLite's LIKE ignores ASCII case, so 'a%' also matches names starting with "A".
        switch (tabHost.getCurrentTab()) {
            case 1:
                addon = "and (name like 'a%' or name like 'b%' or name like 'c%' or name like 'd%')";
                break;
            case 2:
                addon = "and (name like 'e%' or name like 'f%' or name like 'g%' or name like 'h%')";
                break;
            case 3:
                addon = "and (name like 'i%' or name like 'j%' or name like 'k%' or name like 'l%')";
                break;
            case 4:
                addon = "and (name like 'm%' or name like 'n%' or name like 'o%' or name like 'p%')";
                break;
            case 5:
                addon = "and (name like 'q%' or name like 'r%' or name like 's%' or name like 't%' or name like 'u%')";
                break;
            case 6:
                addon = "and (name like 'v%' or name like 'w%' or name like 'x%' or name like 'y%' or name like 'z%')";
                break;
        }
        connect2db(false);
        String q1 = "select * from drivers where hide=0 " + addon + " order by name";

        c1 = db.rawQuery(q1, null);
        int dr=c1.getCount();
        // When "Show all" finds no drivers while the countdown is showing, the countdown is
        // cancelled and skip is hidden.
        if (dr==0&&skip.getVisibility()==View.VISIBLE&&tabHost.getCurrentTab()==0){
            skip.setVisibility(View.INVISIBLE);
            stopMe=-100;
        }

        // first records that the cursor stands on a row that has not been used yet. The first row
        // of the first column consumes it instead of advancing the cursor.
        boolean first = c1 != null && c1.moveToFirst();

        if (first && dr > 0) {
            // k is both the number of buttons per row and the gap in pixels. On a 1280x800
            // display, w = (1280 - 30) / 5 = 250 px and h = 800 / 4.8 = 166 px (800 / 4.5 = 177 px
            // on API 10 and below).
            int k=5;
            int w = (((dispWidth - (6 * k)) / k));
            int h = (int) (dispHeight / (Build.VERSION.SDK_INT<=10?4.5:4.8));
            // each column holds 3 rows of 5 driver buttons
            for (int j = 0; j <= Math.round(dr / k / 3); j++) {
                LinearLayout long_layout = new LinearLayout(getApplicationContext());
                long_layout.setOrientation(LinearLayout.VERTICAL);

                // Each of the three rows is one inflated five-button layout (button2 to button6,
                // with matching hint views).
                for (int i = 0; i < 3; i++) {
                    // p is 0 when button2 is placed, so the first slot's left margin is just k.
                    // The other slots use literal multiples.
                    int p = 0;
                    View layout = getLayoutInflater().inflate(R.layout.drivers_horizontal_rl_5, null);

                    ((Button) layout.findViewById(R.id.button2)).setIncludeFontPadding(false);
                    ((Button) layout.findViewById(R.id.button2)).setPadding(0, 0, 0, 0);

                    ((Button) layout.findViewById(R.id.button2)).getBackground().setColorFilter(null);
                    ((Button) layout.findViewById(R.id.button3)).setIncludeFontPadding(false);
                    ((Button) layout.findViewById(R.id.button3)).setPadding(0, 0, 0, 0);
                    ((Button) layout.findViewById(R.id.button3)).getBackground().setColorFilter(null);
                    ((Button) layout.findViewById(R.id.button4)).setIncludeFontPadding(false);
                    ((Button) layout.findViewById(R.id.button4)).setPadding(0, 0, 0, 0);
                    ((Button) layout.findViewById(R.id.button4)).getBackground().setColorFilter(null);
                    ((Button) layout.findViewById(R.id.button5)).setIncludeFontPadding(false);
                    ((Button) layout.findViewById(R.id.button5)).setPadding(0, 0, 0, 0);
                    ((Button) layout.findViewById(R.id.button5)).getBackground().setColorFilter(null);
                    ((Button) layout.findViewById(R.id.button6)).setIncludeFontPadding(false);
                    ((Button) layout.findViewById(R.id.button6)).setPadding(0, 0, 0, 0);
                    ((Button) layout.findViewById(R.id.button6)).getBackground().setColorFilter(null);

                    // a single driver is selected automatically
                    if (first && dr == 1) {
                        // Fires only for the first row of the first column when exactly one driver
                        // exists. The 250 ms delay lets the grid be built and button2 be tagged
                        // below before driverButtonClick runs.
                        layout.findViewById(R.id.button2).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                driverButtonClick(((Button) layout.findViewById(R.id.button2)));
                            }
                        }, 250);
                    }


                    // Later rows advance the cursor. Once moveToNext returns false it keeps
                    // returning false, so every remaining slot stays empty.
                    if (first || c1.moveToNext()) {
                        first = false;
                        // The id becomes the button's tag as an Integer; driverButtonClick unboxes
                        // it to identify the driver.
                        int id = c1.getInt(c1.getColumnIndex("id"));
                        String name = c1.getString(c1.getColumnIndex("name"));
                        ((Button) layout.findViewById(R.id.button2)).setText(name);
                        ((Button) layout.findViewById(R.id.button2)).setTag(id);
                        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(w, h);
                        // Slot p starts at x = (k + w) * p + k. With w = 250, slot 0 sits at 5 px,
                        // slot 1 at 260 px and slot 4 at 1025 px.
                        p2.setMargins((k + w) * p + k, 5, k, 5);
                        ((Button) layout.findViewById(R.id.button2)).setLayoutParams(p2);
                        ((Button) layout.findViewById(R.id.button2)).setVisibility(View.VISIBLE);
                        // An empty pin string means no PIN. Any other value overlays the lock hint
                        // using the same layout params as the button. The column is expected to
                        // hold a string, since equals is called on what getString returns.
                        if (!c1.getString(c1.getColumnIndex("pin")).equals("")) {
                            ((TextView) layout.findViewById(R.id.hint2)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(R.id.hint2)).setLayoutParams(p2);
                            ((TextView) layout.findViewById(R.id.hint2)).setText("\uf023");
                            ((TextView) layout.findViewById(R.id.hint2)).setTypeface(font);
                        }
                        p++;
                        // Each nested moveToNext fills the next slot to the right, so a row holds
                        // up to five consecutive names in name order.
                        if (c1.moveToNext()) {
                            id = c1.getInt(c1.getColumnIndex("id"));
                            name = c1.getString(c1.getColumnIndex("name"));
                            ((Button) layout.findViewById(R.id.button3)).setText(name);
                            ((Button) layout.findViewById(R.id.button3)).setTag(id);
                            RelativeLayout.LayoutParams p21 = new RelativeLayout.LayoutParams(w, h);
                            p21.setMargins((k + w) * 1 + k, 5, k, 5);
                            ((Button) layout.findViewById(R.id.button3)).setLayoutParams(p21);
                            ((Button) layout.findViewById(R.id.button3)).setVisibility(View.VISIBLE);
                            if (!c1.getString(c1.getColumnIndex("pin")).equals("")) {
                                ((TextView) layout.findViewById(R.id.hint3)).setVisibility(View.VISIBLE);
                                ((TextView) layout.findViewById(R.id.hint3)).setLayoutParams(p21);
                                ((TextView) layout.findViewById(R.id.hint3)).setText("\uf023");
                                ((TextView) layout.findViewById(R.id.hint3)).setTypeface(font);
                            }
                            p++;
                            if (c1.moveToNext()) {
                                id = c1.getInt(c1.getColumnIndex("id"));
                                name = c1.getString(c1.getColumnIndex("name"));
                                ((Button) layout.findViewById(R.id.button4)).setText(name);
                                ((Button) layout.findViewById(R.id.button4)).setTag(id);
                                RelativeLayout.LayoutParams p22 = new RelativeLayout.LayoutParams(w, h);
                                p22.setMargins((k + w) * 2 + k, 5, k, 5);
                                ((Button) layout.findViewById(R.id.button4)).setLayoutParams(p22);
                                ((Button) layout.findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                                if (!c1.getString(c1.getColumnIndex("pin")).equals("")) {
                                    ((TextView) layout.findViewById(R.id.hint4)).setVisibility(View.VISIBLE);
                                    ((TextView) layout.findViewById(R.id.hint4)).setLayoutParams(p22);
                                    ((TextView) layout.findViewById(R.id.hint4)).setText("\uf023");
                                    ((TextView) layout.findViewById(R.id.hint4)).setTypeface(font);
                                }
                                p++;
                                if (c1.moveToNext()) {
                                    id = c1.getInt(c1.getColumnIndex("id"));
                                    name = c1.getString(c1.getColumnIndex("name"));
                                    ((Button) layout.findViewById(R.id.button5)).setText(name);
                                    ((Button) layout.findViewById(R.id.button5)).setTag(id);
                                    RelativeLayout.LayoutParams p23 = new RelativeLayout.LayoutParams(w, h);
                                    p23.setMargins((k + w) * 3 + k, 5, k, 5);
                                    ((Button) layout.findViewById(R.id.button5)).setLayoutParams(p23);
                                    ((Button) layout.findViewById(R.id.button5)).setVisibility(View.VISIBLE);
                                    if (!c1.getString(c1.getColumnIndex("pin")).equals("")) {
                                        ((TextView) layout.findViewById(R.id.hint5)).setVisibility(View.VISIBLE);
                                        ((TextView) layout.findViewById(R.id.hint5)).setLayoutParams(p23);
                                        ((TextView) layout.findViewById(R.id.hint5)).setText("\uf023");
                                        ((TextView) layout.findViewById(R.id.hint5)).setTypeface(font);
                                    }
                                    p++;
                                    if (c1.moveToNext()) {
                                        id = c1.getInt(c1.getColumnIndex("id"));
                                        name = c1.getString(c1.getColumnIndex("name"));
                                        ((Button) layout.findViewById(R.id.button6)).setText(name);
                                        ((Button) layout.findViewById(R.id.button6)).setTag(id);
                                        RelativeLayout.LayoutParams p24 = new RelativeLayout.LayoutParams(w, h);
                                        p24.setMargins((k + w) * 4 + k, 5, k, 5);
                                        ((Button) layout.findViewById(R.id.button6)).setLayoutParams(p24);
                                        ((Button) layout.findViewById(R.id.button6)).setVisibility(View.VISIBLE);
                                        if (!c1.getString(c1.getColumnIndex("pin")).equals("")) {
                                            ((TextView) layout.findViewById(R.id.hint6)).setVisibility(View.VISIBLE);
                                            ((TextView) layout.findViewById(R.id.hint6)).setLayoutParams(p24);
                                            ((TextView) layout.findViewById(R.id.hint6)).setText("\uf023");
                                            ((TextView) layout.findViewById(R.id.hint6)).setTypeface(font);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rows stack vertically inside a column, and columns go side by side in the
                    // horizontal strip.
                    long_layout.addView(layout);
                }
                scrollView.addView(long_layout);
            }
        } else if (tabHost.getCurrentTab() <= 0 && db != null && db.isOpen()) {
            new AlertDialog.Builder(this)
                    .setTitle("No drivers")
                    .setMessage("There are no drivers\nRelogin or change settings / reload config")
                    .setPositiveButton("Relogin", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            returnToLogin();
                        }
                    })
                    .setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intentP = new Intent(getApplicationContext(), pref.class);
                            // Request code 1: onActivityResult finishes this screen when settings
                            // return 100 or 101.
                            startActivityForResult(intentP, 1);
                        }
                    })
                    .create().show();
        }
        // Closed after every read above, because the row loop reads the cursor until the last
        // slot.
        c1.close();

    }

    /**
     * Picks the action by comparing the view's identity with the views found by id, so only these
     * four views do anything here. Skip logs types 10 to 12, goes to the loader unless returning
     * to assignment, and finishes. Settings opens for result. Out of service shows a notice.
     * Training toggles training mode off or opens the training choices.
     */
    void skipClickProc(View v) {
        if (v == findViewById(R.id.textViewSkip)) {
            // fromSkip = true means saveLogs never writes driver in/out records on this path.
            saveLogs(true, true);
            if (!returnToAssignment) startActivity(new Intent(getApplicationContext(), loader.class));
            finish();
        } else if (v == findViewById(R.id.buttonPrefs)) {
            final Intent intentP = new Intent(getApplicationContext(), pref.class);
            startActivityForResult(intentP, 1);
            overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
        } else if (v == findViewById(R.id.imageViewOOS)) {
            new AlertDialog.Builder(drivers.this)
                    .setTitle("THis bus is out of service")
                    .setMessage("You have to check in the driver first")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create().show();
        } else if (v == findViewById(R.id.buttonTraining)) {
            if (prefs_default.getBoolean("omitLog", false)) {
                SharedPreferences.Editor ed = prefs_default.edit();
                ed.putBoolean("omitLog", false);
                ed.commit();
                (findViewById(R.id.kioskLL)).setBackgroundColor(prefs_default.getBoolean("omitLog", false) ? Color.YELLOW : Color.WHITE);
                // Records the preference change in the logs table and asks sendService for a fast
                // status update.
                prefChangedReport("omitLog");
                new AlertDialog.Builder(drivers.this)
                        .setTitle("Training mode is off")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create()
                        .show();
            } else askForTraining();
        }
    }

    /**
     * Any click here stops the countdown. On the skip view it also disables further clicks, so
     * taps during the 300 ms bounce do not queue a second skipClickProc.
     */
    public void skipClick(final View v) {
        if (v == findViewById(R.id.textViewSkip)) {
            ((TextView) findViewById(R.id.textViewSkip)).setClickable(false);
        }
        if (skip.getVisibility() == View.VISIBLE) {
            skip.setVisibility(View.INVISIBLE);
            stopMe = -100;
        }

        // ObjectAnimator needs Honeycomb, so older platforms act at once without the bounce.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) skipClickProc(v);
        else {
            AnimatorSet animSetB = new AnimatorSet();
            ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1f);
            anim1B.setDuration(300);
            ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1f);
            anim2B.setDuration(300);
            // The listener sits only on the scaleX animator, so skipClickProc runs exactly once,
            // when that animator ends. A cancelled animation drops the click, because
            // onAnimationCancel does nothing.
            anim2B.addListener(new Animator.AnimatorListener() {
                                   @Override
                                   public void onAnimationStart(Animator animation) {

                                   }

                                   @Override
                                   public void onAnimationEnd(Animator animation) {
                                       skipClickProc(v);
                                   }

                                   @Override
                                   public void onAnimationCancel(Animator animation) {

                                   }

                                   @Override
                                   public void onAnimationRepeat(Animator animation) {

                                   }
                               }
            );
            animSetB.play(anim1B).with(anim2B);
            animSetB.start();
        }
    }

    /**
     * Offers three choices. Showcase and Self-drive both log an out-of-service record, turn on
     * omitLog (training), report the change and maybe update the LED sign; Showcase also resets
     * every screen's tour progress and starts the tour here. Questionnaire starts the qa activity
     * for request code 2.
     */
    void askForTraining() {
        new AlertDialog.Builder(drivers.this)
                .setTitle("Guide/Training mode")
                .setMessage("Train a driver without recording and logging counts.\n\nWill once report \"Out of service\"")
                .setPositiveButton("Showcase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Runs before omitLog is set. The log row it writes is type 13, since che
                        // is true, and it comes before the type 17 preference-change row.
                        checkOutOfService(true, true);

                        SharedPreferences.Editor ed = prefs_default.edit();
                        ed.putBoolean("omitLog", true);
                        ed.commit();
                        (findViewById(R.id.kioskLL)).setBackgroundColor(prefs_default.getBoolean("omitLog", false) ? Color.YELLOW : Color.WHITE);
                        prefChangedReport("omitLog");

                        ed = prefs.edit();
                        ed.putBoolean("showCaseState", true);
                        // The keys are "showCaseState" plus a screen suffix. toggleShowCase
                        // derives this screen's suffix from the class name, which gives "drivers".
                        ed.putInt("showCaseStatelogin", -1);
                        ed.putInt("showCaseStatedrivers", -1);
                        ed.putInt("showCaseStateroutes", -1);
                        ed.putInt("showCaseStatemain", -1);
                        ed.putInt("showCaseStateassignment", -1);
                        ed.commit();

                        // Step -1 creates the tour overlay and shows its first step.
                        toggleShowCase(-1);
                        maybeSendToLED();
                    }
                })
                .setNeutralButton("Self-drive", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        checkOutOfService(true, true);

                        SharedPreferences.Editor ed = prefs_default.edit();
                        ed.putBoolean("omitLog", true);
                        ed.commit();
                        (findViewById(R.id.kioskLL)).setBackgroundColor(prefs_default.getBoolean("omitLog", false) ? Color.YELLOW : Color.WHITE);
                        prefChangedReport("omitLog");

                        maybeSendToLED();
                    }
                })
                .setNegativeButton("Questionnaire", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivityForResult(new Intent(getApplicationContext(), qa.class), 2);
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    /**
     * Writes a type 17 log row whose uid is the local time to the millisecond. Double quotes in
     * the JSON become backticks so it fits inside the single-quoted SQL literal:
     * {"preference":"omitLog"} is stored as {`preference`:`omitLog`}. The fast status update is
     * requested even when building the JSON fails.
     */
    void prefChangedReport(String opt) {
        try {
            JSONObject json = new JSONObject();
            json.put("preference", opt);
            String s = "insert into logs (uid,type,json) values (\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "\",17,'" + json.toString().replaceAll("\"", "`") + "')";
            connect2db(false);
            db.execSQL(s);
            Log.d(TAG, "drivers: " + s);
        } catch (JSONException e) {
            Log.e(TAG, "pref err: " + e.toString());
        }
        getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
    }

    /**
     * che picks log type 13 when true and 14 when false. The JSON snapshot is read from the
     * session preferences, with 0 for any id that is missing. The row is written only when the
     * connection is open; SQL failures are logged and posted through postlog rather than thrown.
     */
    void checkOutOfService(boolean che, boolean save) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", prefs.getInt("deviceId", 0));
            json.put("busId", prefs.getInt("currentVehicleId", 0));
            json.put("driverId", prefs.getInt("currentDriverId", 0));
            json.put("routeBlockId", prefs.getInt("currentRouteBlockId", 0));
            json.put("stopId", prefs.getInt("currStopid", 0));
            json.put("paxLoad", prefs.getInt("paxLoad", 0));
            // A stored value of exactly -1, which is also the default for a missing key, is
            // written as JSON null. So with no position saved the record holds "latitude":null.
            json.put("latitude", prefs.getFloat("latitude", -1f) == -1f ? JSONObject.NULL : prefs.getFloat("latitude", -1f));
            json.put("longitude", prefs.getFloat("longitude", -1f) == -1f ? JSONObject.NULL : prefs.getFloat("longitude", -1f));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Quotes become backticks for the same single-quoted literal reason as in
        // prefChangedReport.
        final String ss = "insert into logs (type,json) values (" + (che ? 13 : 14) + ",'" + json.toString().replaceAll("\"", "`") + "');";
        connect2db(false);
        if (db != null && db.isOpen()) {
            try {
                db.execSQL(ss);
                getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
            } catch (SQLException e) {
                Log.e(TAG, "checkOutOfService err: "+e);
                postlog.post("checkOutOfService err: "+e);
            }
        }

    }


    void maybeSendToLED() {
        // Does nothing unless LED output is enabled. Transign output wins when both sign families
        // are selected.
        if (prefs_default.getBoolean("sendLed", false)){
            // The RS485 Transign key defaults to true, so unless that setting has been saved as
            // false, the permanent "Out of service" text is sent.
            boolean sendToTransign = prefs_default.getBoolean("sendLedRs485transign", true)||prefs_default.getBoolean("sendLedRs232transign", false);
            boolean sendToLuminator = prefs_default.getBoolean("sendLedRs485luminator", false)||prefs_default.getBoolean("sendLedRs232luminator", false);
            if (sendToTransign) startService(new Intent("PassioLEDmsgToServiceInt").putExtra("permanent",true).putExtra("text","Out of service"));
            else if (sendToLuminator) startService(new Intent("PassioLEDmsgToServiceInt").putExtra("destination",prefs.getString("luminatorCodeTraining", "")));
            Log.d(TAG, "Drivers:maybeSendToLED: sent OOS to sendToTransign?"+sendToTransign+", sendToLuminator?"+sendToLuminator);
        }
    }

    /**
     * A null tag marks an unfilled slot, and id 0 is ignored. For a real driver it stops the
     * countdown and looks up the PIN; with no PIN it proceeds at once, otherwise it opens a PIN
     * dialog whose OK button proceeds only on a match.
     */
    public void driverButtonClick(View v) {
        // Sent on every tap, before the tag check, so even taps on unfilled slots are broadcast.
        sendBroadcast(new Intent("PassioServiceInteraction"));

        if (v.getTag() != null) {

            if (skip.getVisibility() == View.VISIBLE) {
                skip.setVisibility(View.INVISIBLE);
                stopMe = -100;
            }
            // Tags set in onTabChanged are Integers, so this unboxing cast holds for grid buttons.
            int i = (int) v.getTag();
            if (i != 0) {
                clickedDriverId = i;
                clickedDriverName = ((Button) v).getText() + "";
                driverPIN = "";

                connect2db(false);
                // If no row matches the id, driverPIN stays "" and the driver is accepted without
                // a prompt.
                String q1 = "select pin from drivers where id=" + i;
                Cursor c1 = db.rawQuery(q1, null);
                if (c1 != null && c1.getCount() > 0 && c1.moveToFirst())
                    driverPIN = c1.getString(c1.getColumnIndex("pin"));
                if (c1 != null) c1.close();

                if (driverPIN.equals(""))
                    driverButtonClickProc();
                else {
                    // Reuses a numeric entry dialog layout. Its on-screen keypad stays hidden
                    // until the "keypad open" text is tapped.
                    final View view1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.iddialogview, null);
                    dialogE = (EditText) view1.findViewById(R.id.editTextPaxLoad);

                    dialogE.setText("");
                    ((TextView) view1.findViewById(R.id.textView4)).setText("Driver PIN");

                    ((TextView) view1.findViewById(R.id.textViewKeypadOpen)).setVisibility(View.VISIBLE);
                    ((TextView) view1.findViewById(R.id.textViewKeypadOpen)).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Opening the keypad hides the soft keyboard, widens the dialog to the
                            // full display width, shows a backspace button and adds ten digit
                            // buttons. The open link then hides itself, so the keypad is built
                            // only once per dialog.
                            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                            view1.findViewById(R.id.textViewKeypadOpen).setVisibility(View.GONE);

                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);

                            // infoDialog is assigned before show() below, and this link can only
                            // be tapped after that, so it refers to the current dialog here.
                            infoDialog.getWindow().setLayout(metrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);


                            view1.findViewById(R.id.paxloadDialogCorrect).setVisibility(View.VISIBLE);
                            // A LightingColorFilter with multiply 0 wipes the original colour and
                            // then adds the given one, so this button becomes flat yellow
                            // (0xFFFF00).
                            view1.findViewById(R.id.paxloadDialogCorrect).getBackground().setColorFilter(new LightingColorFilter(0, 0xFFFF00));
                            ((Button) view1.findViewById(R.id.paxloadDialogCorrect)).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String s = dialogE.getText().toString();
                                    // Drops the last character, so "123" becomes "12" and a single
                                    // "7" becomes empty.
                                    if (s.length() > 1) s = s.substring(0, s.length() - 1);
                                    else s = "";
                                    dialogE.setText(s);
                                    // The caret is moved in a posted runnable so that it lands at
                                    // the end after the new text has been applied.
                                    dialogE.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogE.setSelection(dialogE.getText().toString().length());
                                        }
                                    });
                                }

                            });

                            ((LinearLayout) view1.findViewById(R.id.keypad)).setVisibility(View.VISIBLE);
                            for (int i = 0; i < 10; i++) {
                                Button b = new Button(getApplicationContext());
                                b.setText(i + "");
                                b.setTag(i);
                                // Each digit button is one eleventh of the display width: on a
                                // 1280 px screen, 116 px each, or 1160 px for all ten plus 2 px of
                                // margins per button.
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(metrics.widthPixels / 11, ViewGroup.LayoutParams.WRAP_CONTENT);
                                p.setMargins(1, 0, 1, 0);
                                b.setLayoutParams(p);
                                b.setBackgroundColor(Color.BLUE);
                                b.setPadding(10, 10, 10, 10);
                                b.setTextSize(1, 22);
                                b.setTypeface(Typeface.DEFAULT_BOLD);

                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // These tags are Integers, unlike pindigitsOCL, which
                                        // expects String tags.
                                        int i = (int) v.getTag();
                                        dialogE.setText(dialogE.getText().toString() + i);
                                        dialogE.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogE.setSelection(dialogE.getText().toString().length());
                                            }
                                        });
                                    }
                                });
                                ((LinearLayout) view1.findViewById(R.id.keypad)).addView(b);
                            }
                        }
                    });

                    // hides the text cursor of the PIN field
                    try {
                        // Sets a private TextView field by reflection. If the field is missing on
                        // a platform version, the exception is swallowed and the cursor stays as
                        // it is.
                        Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                        f.setAccessible(true);
                        f.set(dialogE, 0);
                    } catch (Exception ignored) {
                    }

                    dialogS1 = (Button) view1.findViewById(R.id.paxloadDialogOk);
                    dialogS2 = (Button) view1.findViewById(R.id.paxloadDialogCancel);


                    // The same flat-colour trick as above: OK becomes pure green and Cancel pure
                    // red.
                    dialogS1.getBackground().setColorFilter(new LightingColorFilter(0, 0x00FF00));
                    dialogS2.getBackground().setColorFilter(new LightingColorFilter(0, 0xFF0000));

                    dialogE.setRawInputType(35);
                    dialogS1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The match ignores case. A wrong entry shows a toast and clears the
                            // field while the dialog stays open.
                            if (driverPIN.equalsIgnoreCase(dialogE.getText().toString())) {
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                infoDialog.dismiss();
                                driverButtonClickProc();
                            } else {
                                mytoast("Wrong PIN");
                                dialogE.setText("");
                            }
                        }
                    });
                    dialogS2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            // Cancel only closes the dialog. clickedDriverId and clickedDriverName
                            // keep the tapped values until the next tap overwrites them.
                            infoDialog.dismiss();
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(view1);
                    infoDialog = builder.create();
                    infoDialog.setCancelable(true);
                    infoDialog.show();

                    // With a hardware keyboard attached, the input method picker is shown once and
                    // the flag is cleared. powerPressed is set so that the focus loss caused by
                    // the picker does not trigger the system-dialog close in
                    // windowCloserRunnable1.
                    if (hardwareKeyboardPlugged) {
                        hardwareKeyboardPlugged = false;
                        powerPressed = true;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showInputMethodPicker();
                        Toast.makeText(this, "USB device detected. Turn OFF hardware keyboard to enable soft keyboard!", Toast.LENGTH_LONG).show();

                    } else {
                        // Without a hardware keyboard, the soft keyboard is forced open for PIN
                        // entry.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }
        }
    }

    void driverButtonClickProc() {
        // Must be read before currentDriverId is overwritten, because saveLogs uses it for the
        // previous driver's "out" record.
        prevDriver = prefs.getInt("currentDriverId", -1);
        current.setText("Current driver: " + clickedDriverName);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("currentDriverName", clickedDriverName);
        ed.putInt("currentDriverId", clickedDriverId);
        // commit() writes synchronously, so saveLogs below already reads the new driver id.
        ed.commit();

        saveLogs(false, false);

        // In the normal flow the next step is route selection. When returning to main or
        // assignment, this screen just finishes.
        if (!returnToMain&&!returnToAssignment) {
            final Intent intentP = new Intent(getApplicationContext(), routes.class);
            startActivity(intentP);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }

        finish();
    }

    /**
     * Writes nothing at all while omitLog (training) is on. busDriverRouteAlltogether writes rows
     * of type 10, 11 and 12, otherwise only type 10. When this is not a skip and sendDriverLog is
     * on, it also writes an "out" record for the previous driver and an "in" record for the new
     * one.
     */
    void saveLogs(boolean busDriverRouteAlltogether, boolean fromSkip) {
        if (!prefs_default.getBoolean("omitLog", false)) {
            connect2db(false);
            if (busDriverRouteAlltogether) {
                db.execSQL("insert into logs (type) values (10)");
                db.execSQL("insert into logs (type) values (11)");
                db.execSQL("insert into logs (type) values (12)");
            } else
                db.execSQL("insert into logs (type) values (10)");

            getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));


            if (!fromSkip && prefs_default.getBoolean("sendDriverLog", false)) {
                SimpleDateFormat _sdfWatchTimeUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                JSONObject json = new JSONObject();
                String uid;
                // Only a previous driver id above 0 gets an "out" record, and its busId is written
                // as -1.
                if (prevDriver > 0) {
                    uid = _sdfWatchTimeUID.format(new Date());
                    try {
                        json.put("uid", uid);
                        // "created" is shifted by the stored timeshift in milliseconds while the
                        // uid is not. With timeshift 2000, created reads 2 seconds later than the
                        // uid.
                        json.put("created", _sdfWatchTime.format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0))));
                        json.put("driverId", prevDriver);
                        json.put("busId", -1);
                        json.put("inOut", "out");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // In this record double quotes become two single quotes, which the SQL literal
                    // stores as one apostrophe each, so {"inOut":"out"} is stored as
                    // {'inOut':'out'}. The "in" record below uses backticks instead.
                    final String ss = "insert into logs (uid,type,json) values (\"" + uid + "\",1,'" + json.toString().replaceAll("\"", "''") + "');";
                    connect2db(false);
                    db.execSQL(ss);
                }

                json = new JSONObject();
                uid = _sdfWatchTimeUID.format(new Date());
                try {
                    json.put("uid", uid);
                    json.put("created", _sdfWatchTime.format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0))));
                    json.put("driverId", prefs.getInt("currentDriverId", -1));
                    json.put("busId", prefs.getInt("currentVehicleId", -1));
                    json.put("routeBlockId", prefs.getInt("currentRouteBlockId", -1));
                    json.put("inOut", "in");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The "in" record carries the newly stored driver, vehicle and route block ids,
                // with -1 for any that are missing.
                final String ss = "insert into logs (uid,type,json) values (\"" + uid + "\",1,'" + json.toString().replaceAll("\"", "`") + "');";
                connect2db(false);
                db.execSQL(ss);
                // Started without the fast-update extra, after both driver records are written.
                getApplicationContext().startService(new Intent(this, sendService.class));
            }
        }
    }

    /**
     * Opens the existing passio.db file without the create flag, so a missing file fails like any
     * other open error. On failure it broadcasts "PassioServiceStop", sleeps one second on the
     * calling thread and retries once. The retry flag stops the recursion, and each level that
     * still has no open connection shows its own toast, so up to two appear.
     */
    void connect2db(boolean retry) {
        if (db == null || !db.isOpen()) {
            String DatabasePath = getDatabasePath("passio.db").getAbsolutePath();
            try {
                db = SQLiteDatabase.openDatabase(DatabasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Exception e) {
                Log.e(TAG, "DB possibly locked!");
                sendBroadcast(new Intent("PassioServiceStop"));
                if (!retry) {
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    connect2db(true);
                }
            }
            // Equivalent to "db is null or closed" after the attempts above.
            if (db == null || db != null && !db.isOpen())
                mytoast("Device storage fails!");
        }
    }

    void returnToLogin() {
        final Intent intentP = new Intent(getApplicationContext(), login.class);
        // The extra tells the login screen that it was reached by going back from here.
        intentP.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intentP.putExtra("backFromDrivers", true);
        startActivity(intentP);
        overridePendingTransition(R.anim.fade_back, R.anim.fade_back_exit);
        finish();
    }

    /**
     * Handles only Back and returns false for every key. In the normal flow Back goes to vehicle
     * assignment when forceAssignBus is set, is refused while disableHome is on (its default is
     * true), and otherwise asks before returning to login. When returning to main or assignment,
     * it finishes if a driver is set, or else asks first.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!returnToAssignment&&!returnToMain) {
                    if (prefs_default.getBoolean("forceAssignBus", false)){
                        final Intent intentP = new Intent(getApplicationContext(), vehicles.class);
                        intentP.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intentP);
                        overridePendingTransition(R.anim.fade_back, R.anim.fade_back_exit);
                        finish();
                    } else if (prefs_default.getBoolean("disableHome", true)) {
                        mytoast("Button disabled");
                        break;
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Return to Login?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        returnToLogin();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .create().show();
                        break;
                    }
                } else if (prefs.getInt("currentDriverId", -1) > 0) {
                    Log.d(TAG, "drivers finish currentDriverId==-1");
                    finish();
                } else {

                    new AlertDialog.Builder(this)
                            .setTitle("Come back?")
                            .setMessage("You have not selected driver.\n" + (
                                    (!returnToMain) ? "[Begin Route]" : "[Start Service]"
                            ) + " button will be disabled")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .create().show();
                }
                break;
            default:
                break;
        }
        return ret;
    }








    /**
     * Steps -1 and above show the tour overlay at that step, creating and attaching it once. Step
     * -2 (the user hid it) clears this screen's saved progress and then removes the overlay. Step
     * -3 (skipped or finished) removes the overlay but leaves saved progress as it is.
     */
    void toggleShowCase(int step) {
        // Any tour action stops the countdown, so the tour is not cut short by an auto-skip.
        if (skip.getVisibility() == View.VISIBLE) {
            skip.setVisibility(View.INVISIBLE);
            stopMe = -100;
        }
        if (step >= -1) {
            if (showCaseView == null) {
                showCaseView = new ShowcaseView(getApplicationContext());
                showCaseView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                showCaseView.setOnShowHideListener(new ShowcaseView.OnShowcaseListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        toggleShowCase(-2);
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseViewNext(ShowcaseView showcaseView, int step) {
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("showCaseState", true);
                        // getClass() here is the anonymous listener, for example
                        // "com.telrenex.android.drivers$1". Replacing "$" with "." and splitting
                        // on dots makes index 3 "drivers", so the key is "showCaseStatedrivers".
                        // Storing step + 1 means onResume later passes back the same step value
                        // this callback received.
                        ed.putInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], step + 1);
                        ed.commit();

                        // Steps -1 to 3 each place the next highlight and text. Any other step
                        // ends the tour through -3.
                        switch (step) {
                            case -1:
                                showCaseView.setShowcasePosition(90f, 30f, step + 1, "Driver Login: Select Your Name\n\nPress NEXT to continue");
                                showCaseView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The overlay may have been removed during the 500 ms
                                        // delay, so the field is checked before animating.
                                        if (showCaseView != null) showCaseView.pulseAnimation();
                                    }
                                }, 500);
                                break;
                            case 0:
                                showCaseView.setShowcasePosition(60f, 100f, step + 1, "You can filter by your first name by selecting the matching letter.\n\nPress NEXT to continue");
                                showCaseView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showCaseView != null) showCaseView.rowAnimation();
                                    }
                                }, 500);
                                break;
                            case 1:
                                showCaseView.setShowcasePosition(dispWidth / 2, dispHeight / 2, step + 1, "Or you can swipe from Right to Left for more names\n\nPress NEXT to continue");
                                showCaseView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showCaseView != null) showCaseView.swipeAnimation();
                                    }
                                }, 500);
                                break;
                            case 2:
                                // The y position is 100 px past the display height, and no
                                // animation is started for this step.
                                showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, step + 1, "On the next step Select your name to continue\n" +
                                        "(or choose another one if you are not currently shown)\n\n" +
                                        "Press NEXT and make a choice!");
                                break;
                            case 3:
                                showCaseView.setShowcasePosition(1, Color.BLACK, 17,
                                        dispWidth / 2, dispHeight / 2, step + 1, "Select your name to continue");
                                break;
                            default:
                                // -3 removes the overlay without clearing showCaseState.
                                toggleShowCase(-3);
                        }
                    }

                    @Override
                    public void onShowcaseViewSkip(ShowcaseView showcaseView) {
                        toggleShowCase(-3);
                    }
                });
                ((RelativeLayout) findViewById(R.id.mainRL)).addView(showCaseView);
            }
            showCaseView.show(step);
        } else {
            if (step == -2) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("showCaseState", false);
                // Called directly on the activity, so the class name already ends in "drivers" and
                // the key matches the one used in the listener.
                ed.putInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], -1);
                ed.commit();
            }
            if (showCaseView != null) {
                try {
                    ((RelativeLayout) findViewById(R.id.mainRL)).removeView(showCaseView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showCaseView = null;
            }
        }
    }

    @Override
    protected void onResume() {

        // Reopens the connection that onPause closed, before any receiver or callback can use it.
        connect2db(false);

        // Lets other components show a toast on this screen through "PassioServiceToast".
        brToast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("toast") != null)
                    mytoast(intent.getStringExtra("toast"));
            }
        };
        registerReceiver(brToast, new IntentFilter("PassioServiceToast"));

        brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The auto-return acts only while the skip button is visible, which is the state
                // in which updateUIonPrefs allows skipping.
                if (intent.getBooleanExtra("autoReturnToCount", false)) {
                    Log.d(TAG, "drivers: got autoReturnToCount intent, skip.getVisibility()==View.VISIBLE? " + (skip.getVisibility() == View.VISIBLE));
                    if (skip.getVisibility() == View.VISIBLE) skipClickProc(findViewById(R.id.textViewSkip));
                }
            }
        };
        IntentFilter intFilt3 = new IntentFilter("PassioServiceDone");
        registerReceiver(brNotif, intFilt3);

        // KEYBOARDHIDDEN_NO means a hardware keyboard is currently available.
        hardwareKeyboardPlugged = (getResources().getConfiguration().hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
        super.onResume();

        // Resumes an active tour. A saved value of 0 or more resumes at that value minus 1 (a
        // stored 2 restarts at step 1); a missing value of -1 starts from the beginning.
        if (prefs.getBoolean("showCaseState", false)) {
            if (prefs.getInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], -1) >= 0)
                toggleShowCase(prefs.getInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], -1) - 1);
            else toggleShowCase(-1);
        }

        // Must be cleared before onSystemUiVisibilityChangeProc(0) below, which schedules the
        // status-bar collapse only when the activity is not paused.
        isPaused = false;
        if (Build.VERSION.SDK_INT >= 11) {
            DeviceSpec DeviceSpec = new DeviceSpec();
            // The visibility listener and the initial collapse are installed only when DeviceSpec
            // reports a navigation bar height above 0.
            if (DeviceSpec.GetNavigationBarHeight(getApplicationContext()) > 0) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                        (new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                onSystemUiVisibilityChangeProc(visibility);
                            }
                        });
                onSystemUiVisibilityChangeProc(0);
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            if (prefs_default.getBoolean("disableHome", true)) {
                // Adds the touch-blocking overlay over the status bar, then pads the top bar by
                // half its height. A 48 px status bar gives 24 px of padding. The overlay is added
                // on each resume and removed on each pause.
                int r = disablePullNotificationTouch(getApplicationContext());
                if (r > 0)
                    findViewById(R.id.topBarRL).setPadding(0, r / 2, 0, 0);
            }
        }
    }

    @Override
    protected void onPause() {
        // In non-interactive mode a running countdown keeps going while paused.
        if (!nonInteractiveMode) stopMe = -100;
        if (brToast != null) unregisterReceiver(brToast);
        try {
            // brNotif is unregistered inside try so that a failure here does not stop the rest of
            // onPause.
            unregisterReceiver(brNotif);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing the shared static connection means the next user, even another instance of this
        // activity, reopens it through connect2db.
        if (db != null && db.isOpen()) db.close();
        isPaused = true;

        if (disablePullNotificationTouchView != null) {
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(disablePullNotificationTouchView);
            disablePullNotificationTouchView = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (br1 != null)
            unregisterReceiver(br1);
        try {
            unregisterReceiver(brPrefChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing pending messages 8 and 9 cancels a scheduled shutdown warning or power-off once
        // this screen is gone.
        mHandler.removeMessages(8);
        mHandler.removeMessages(9);
        try {
            // One unregister removes BatteryInfo for both filters it was registered with.
            unregisterReceiver(BatteryInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    void mytoast(final String s) {
        // Posted to the UI thread so that the countdown thread and other callers can use it. The
        // application context keeps the toast independent of this activity's lifetime.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu0) {
        menu0.add(0, 0, Menu.NONE, "Go to Preferences");
        // "Go to Main" is offered only if the skip button is visible when the menu is built.
        if (skip.getVisibility() == View.VISIBLE)
            menu0.add(0, 1, Menu.NONE, "Go to Main");
        return super.onCreateOptionsMenu(menu0);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                skipClickProc(findViewById(R.id.textViewSkip));
                break;
            case 0:
            // Item 0 and any unknown id both open preferences with request code 1.
            default:
                final Intent intentP = new Intent(getApplicationContext(), pref.class);
                startActivityForResult(intentP, 1);
                overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                // Settings results 100 and 101 are passed back to this activity's caller before it
                // finishes.
                if (resultCode == 100 || resultCode == 101) {
                    setResult(resultCode, null);
                    Log.d(TAG, "drivers finish onActivityResult 100-101");
                    finish();
                }
                break;
            case 2:
                // A questionnaire result of 1 is recorded as a type 5 log row. Other request
                // codes, including 3 from the route prompt, are ignored.
                if (resultCode == 1) {
                    connect2db(false);
                    db.execSQL("insert into logs (type) values (5)");
                }
                break;
            default: break;
        }
    }

    void onSystemUiVisibilityChangeProc(int visibility) {
        // Visible system bars (visibility 0) start 30 collapse attempts, or keep a count already
        // running; any flag set resets it to 0. At 500 ms apart, 30 attempts cover about 15 s.
        currentFocus2 = visibility > 0 ? 0 : currentFocus2 > 0 ? currentFocus2 : 30;
        if (!isPaused) {

            if (visibility == 0 && prefs_default.getBoolean("disableHome", true)) {
                // Each call with visibility 0 posts another runnable even if one is pending. All
                // chains share currentFocus2, so they all stop when it reaches 0.
                windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Only on API 10 with disableHome on: the window becomes a keyguard-dialog type and the
        // keyguard is disabled.
        if (prefs_default.getBoolean("disableHome", true)) {
           if (Build.VERSION.SDK_INT == 10) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
                kl.disableKeyguard();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent events) {
        // Both flags follow the latest key event of any kind, so the next key after a power press
        // clears powerPressed again.
        powerPressed = events.getKeyCode() == KeyEvent.KEYCODE_POWER;
        recentPressed = events.getKeyCode() == KeyEvent.KEYCODE_MENU;

        // Power is reported as handled and goes no further. Key code 251 returns false without
        // normal dispatch, and every other key goes through the standard path.
        return events.getKeyCode() == KeyEvent.KEYCODE_POWER ? true : events.getKeyCode() == 251 ? false : super.dispatchKeyEvent(events);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus resets the counter. Losing it starts 3 runs unless a count is still
        // running: at 10 ms, then two more at 300 ms intervals, as the counter goes 3, 2, 1, 0.
        currentFocus1 = hasFocus ? 0 : currentFocus1 > 0 ? currentFocus1 : 3;


        if (!hasFocus && prefs_default.getBoolean("disableHome", true)) {
            windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
        } else if (hasFocus && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    // closes system dialogs and the recents screen while the activity has lost focus
    private Handler windowCloseHandler1 = new Handler();
    private Runnable windowCloserRunnable1 = new Runnable() {
        @Override
        public void run() {
            // Before Lollipop, system dialogs are closed unless the focus loss followed a power
            // key event or the input method picker.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !powerPressed)
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Takes the single top task returned. If that task is showing the recents
                // activity, the toggle intent below closes it.
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                    Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
                    closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
                    closeRecents.setComponent(recents);
                    drivers.this.startActivity(closeRecents);
                }
            } else {
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // From Lollipop on, the task is simply brought back to the front on each run.
                activityManager.moveTaskToFront(getTaskId(), 0);
            }
            // Counts this run. The runnable reposts itself at 300 ms while runs remain.
            currentFocus1--;
            if (currentFocus1 > 0)
                windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
        }
    };

    // collapses the status bar panel via reflection
    private Handler windowCloseHandler2 = new Handler();
    private Runnable windowCloserRunnable2 = new Runnable() {
        @Override
        public void run() {
            // Does nothing once paused, which also ends the chain because it is not reposted.
            if (!isPaused) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusBarManager = null;

                    try {
                        // Each reflection step runs in its own try. A failure only leaves the
                        // later steps to fail and be logged too, without stopping the repeat.
                        statusBarManager = Class.forName("android.app.StatusBarManager");
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }

                    Method collapseStatusBar = null;
                    try {
                        // Inside this branch the SDK is at least 21, so collapsePanels is the
                        // method looked up.
                        if (Build.VERSION.SDK_INT > 16)
                            collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                        else
                            collapseStatusBar = statusBarManager.getMethod("collapse");
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }

                    try {
                        collapseStatusBar.setAccessible(true);
                        collapseStatusBar.invoke(statusBarService);
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                }
                // Reposts every 500 ms until currentFocus2 reaches 0 or the activity pauses.
                currentFocus2--;
                if (!isPaused) {
                    if (currentFocus2 > 0) {
                        windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
                    }
                }
            }
        }
    };

    // overlays the status bar area with a view that swallows touches
    private int disablePullNotificationTouch(Context context) {
        // Returns the status bar height in pixels, or 0 when the dimension resource is missing or
        // not positive; in that case no overlay is added.
        WindowManager manager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // A system-level window at the top of the screen. It is not focusable and not touch-modal,
        // so touches outside its bounds go to the windows below.
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int result = 0;
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = context.getResources().getDimensionPixelSize(resId);
        }
        if (result <= 0) {
            result = 0;
        } else {
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            localLayoutParams.height = result;
            localLayoutParams.format = PixelFormat.TRANSPARENT;
            // Kept in a field so that onPause can remove it from the WindowManager.
            disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(drivers.this);
            manager.addView(disablePullNotificationTouchView, localLayoutParams);
        }
        return result;
    }

    /**
     * Has no children, so onLayout places nothing. Returning true from onInterceptTouchEvent
     * claims every touch that lands inside its window.
     */
    public class DisablePullNotificationTouchViewGroup extends ViewGroup {

        public DisablePullNotificationTouchViewGroup(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }

    // starts or cancels the delayed shutdown when external power is lost or restored
    BroadcastReceiver BatteryInfo = new BroadcastReceiver() {

        // Kept across broadcasts for the life of this receiver, so an ignition-off row is written
        // at most once per unplug. Any plugged broadcast rearms it.
        boolean ignitionOffLogged = false;

        @Override
        public void onReceive(Context ctxt, Intent intent) {

            // EXTRA_PLUGGED is 0 when running on battery and non-zero for any external power
            // source.
            int plu = intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED);

            // Messages 8 or 9 already queued mean a shutdown is in progress. Further unplugged
            // broadcasts then change nothing, and a plugged one cancels it.
            boolean wasPrepared = mHandler.hasMessages(8) || mHandler.hasMessages(9);
            if (plu != 0) ignitionOffLogged = false;

            if (!wasPrepared && plu == 0) {

                // The ignition-off row is written only when logging is on and not in training, and
                // only if the connection is already open, since connect2db is not called here.
                if (!ignitionOffLogged && !prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false))
                    if (db != null && db.isOpen()) {

                        // The JSON is written by hand with backtick quoting. deviceId 42 gives
                        // {`deviceId`:42}.
                        final String s = "insert into logs (type,json) values (13,'{`deviceId`:" + prefs.getInt("deviceId", 0) + "}');";
                        db.execSQL(s);
                        ignitionOffLogged = true;
                        getApplicationContext().startService(new Intent(drivers.this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
                    }
                // Any stale warning dialog is closed before a new countdown to the warning is
                // scheduled.
                if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing()) DCpowerAlertDialog.cancel();
                prepareToDCshutdown();
            } else if (wasPrepared && plu != 0) {
                // Power restored: both pending steps are cancelled.
                mHandler.removeMessages(8);
                mHandler.removeMessages(9);

                if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing()) DCpowerAlertDialog.cancel();

            }
        }
    };

    // message 8 shows the shutdown warning, message 9 powers the device off
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "routes: mHandler[" + msg.what + "]");
            if (msg.what == 8) {
                // The power-off is queued 30 s after the warning appears, matching the dialog
                // text.
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 9, ""), 30000);

                // A warning that is already showing is reused rather than stacked.
                if (DCpowerAlertDialog == null || !DCpowerAlertDialog.isShowing()) {
                    DCpowerAlertDialog = new AlertDialog.Builder(drivers.this)
                            .setTitle("Shutdown in process")
                            .setMessage("Device will power off in 30 seconds")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel drops the pending power-off and calls
                                    // prepareToDCshutdown, which queues message 8 again after the
                                    // configured timeout. While power stays off, Cancel postpones
                                    // the shutdown rather than ending it.
                                    mHandler.removeMessages(9);
                                    prepareToDCshutdown();
                                }
                            })
                            .create();
                    DCpowerAlertDialog.show();
                }
            } else if (msg.what == 9) {
                // Hands the power-off to airplane's shutDown with this activity as its context.
                airplane airplane = new airplane(drivers.this);
                airplane.shutDown();
            }
        }
    };

    void prepareToDCshutdown() {
        Log.d(TAG, "routes: prepareToDCshutdown");
        try {
            // dcTimeout is in minutes and may be fractional: "1.5" schedules the warning after
            // 90000 ms. A value of 0, a negative value or non-numeric text schedules nothing and
            // shows no toast.
            float timeout = Float.parseFloat(prefs_default.getString("dcTimeout", "0"));
            if (timeout > 0) {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 8, ""), (long) (timeout * 60 * 1000));
                mytoast("Will shutdown in " + timeout + " minutes");
            }
        } catch (NumberFormatException nfe) {
        }
    }


}
