/*
 * Lists routes, or the route blocks of one route, from a local SQLite database as pages of
 * buttons. Each page has three rows of five buttons, and seven letter tabs narrow the list by
 * name. Tapping a route with several visible blocks re-lists only its blocks, and choosing a
 * single block stores it in the preference file, writes log rows and moves on or asks whether to
 * start or go out of service. Calendar rules in the calendars table decide whether a route is
 * shown as active or greyed out. The activity also runs an optional auto-skip countdown on a
 * worker thread, keeps the device screen locked down, and schedules a timed shutdown when battery
 * power is unplugged. The shared static database is opened lazily by connect2db and closed in
 * onPause, and setupTabs must set routeIdlast before onTabChanged rebuilds the list from it.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles its own long clicks (calendar details), tab changes (list rebuild) and
 * plain clicks (the non-interactive dimmer); other buttons reach skipClick and driverButtonClick
 * by name.
 */
public class routes extends Activity implements View.OnLongClickListener,
        TabHost.OnTabChangeListener, View.OnClickListener {
    String TAG = "djd";
    Typeface font;
    TabHost tabHost = null;
    /**
     * Static and shared by every instance; connect2db reopens it when it is null or closed, and
     * onPause closes it, so any query after a resume must be preceded by connect2db somewhere on
     * the call path.
     */
    public static SQLiteDatabase db;
    /**
     * Screen size in pixels, captured once in onCreate and used to size both the tab indicators
     * and the grid buttons.
     */
    int dispHeight, dispWidth;
    LinearLayout scrollView;
    TextView current;
    ToggleButton eye;
    Button skip;
    /**
     * Countdown state for the auto-skip: a positive value is the number of half-second ticks left,
     * zero fires the skip, and -100 means no countdown. Any UI path that hides the skip button
     * writes -100, which makes the worker loop exit at its next check.
     */
    volatile int stopMe = -100;
    /**
     * Lets the worker decrement stopMe by compare-and-set, so a reset to -100 made on the UI
     * thread between the read and the write is not overwritten by the stale value minus one. For
     * example, the worker reads 5, the UI writes -100, and the CAS of 5 to 4 fails, leaving -100.
     */
    private static final AtomicIntegerFieldUpdater<routes> STOP_ME = AtomicIntegerFieldUpdater.newUpdater(routes.class, "stopMe");
    /**
     * -1 means the list shows routes; a positive value is the route whose blocks are listed. It is
     * only written by setupTabs and is read by every query and visibility decision in
     * onTabChanged.
     */
    int routeIdlast = -1;
    BroadcastReceiver br1;
    SharedPreferences prefs;
    SharedPreferences prefs_default;
    postlog postlog;
    /**
     * Taken from the launching intent; when true the activity finishes without starting loader,
     * hides the preferences button, and the back key asks before leaving without a route.
     */
    boolean returnToAssignment;
    boolean returnToMain;
    /**
     * True while the list shows the blocks of one route, so the back key returns to the route list
     * instead of leaving.
     */
    boolean showBlocks = false;
    /**
     * Set during a list rebuild when at least one dimmed (outdated or disabled) item is shown; it
     * controls the visibility of hrLayout at the end of onTabChanged.
     */
    boolean showHRhint;
    BroadcastReceiver brPrefChanged, brToast;
    ShowcaseView showCaseView = null;
    /**
     * The 30-second shutdown warning created by mHandler; BatteryInfo cancels it when power
     * returns.
     */
    AlertDialog DCpowerAlertDialog = null;
    /**
     * isPaused starts true, so the updateUIonPrefs call in onCreate cannot launch the route
     * confirmation dialog before onResume has run.
     */
    boolean isPaused = true, powerPressed = false, recentPressed = false;
    BroadcastReceiver brNotif;
    /**
     * Retry budgets for the two window-closing runnables; each run decrements its counter and
     * reposts itself while the counter stays positive.
     */
    int currentFocus1 = 0, currentFocus2 = 0;
    /**
     * Transparent overlay over the status bar, added on API 21+ in onResume and removed again in
     * onPause.
     */
    DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;
    /**
     * Read once in onCreate; it shows the dimmer, shortens the countdown to 3 ticks and skips the
     * start/out-of-service dialog.
     */
    boolean nonInteractiveMode = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The named preference file holds session state such as the current driver, route and
        // flags, while the default preferences hold user settings; both are re-read in
        // updateUIonPrefs.
        super.onCreate(savedInstanceState);
        prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        postlog = new postlog(this);
        // Replaces the process-wide handler: the stack trace is put into an intent extra for
        // checkService and the service is started before the process exits, so the report is
        // handed off before System.exit ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                throwable.printStackTrace(printWriter);
                String stacktrace = "routes: " + result.toString();
                Log.d(TAG, "exception: " + stacktrace);
                Intent intent = new Intent(getApplicationContext(), checkService.class);
                intent.putExtra("postlog", stacktrace);
                startService(intent);
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Finishes the activity when the custom urgent-stop action is broadcast; it is
        // unregistered in onDestroy.
        br1 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "PT urgently finish");
                finish();
            }
        };
        registerReceiver(br1, new IntentFilter("PassioUrgentStop"));
        // The same receiver listens to a custom action and the system battery broadcast; the
        // system one is sticky, so registering delivers the current plug state right away and
        // onReceive can schedule a shutdown during onCreate.
        registerReceiver(BatteryInfo, new IntentFilter("android.intent.action.BATTERY_CHANGEDpassio"));
        registerReceiver(BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        nonInteractiveMode = prefs_default.getBoolean("nonInteractiveMode", false);
        
        returnToAssignment = getIntent().getBooleanExtra("returnToAssignment", false);
        returnToMain = getIntent().getBooleanExtra("returnToMain", false);
        // requestWindowFeature has to run before setContentView, which is why the no-title request
        // sits here and not after the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drivers);
        // The icon font is applied to every icon button, and later to the link and loop hints, so
        // their text is drawn as glyphs from this font.
        font = Typeface.createFromAsset(getAssets(), "FontAwesome.otf");
        ((Button) findViewById(R.id.buttonPrefs)).setTypeface(font);
        ((ToggleButton) findViewById(R.id.toggleButtonEye)).setTypeface(font);
        ((Button) findViewById(R.id.imageViewOOS)).setTypeface(font);
        ((Button) findViewById(R.id.buttonTrash)).setTypeface(font);
        ((Button) findViewById(R.id.buttonTraining)).setTypeface(font);
        ((Button) findViewById(R.id.textViewSkip)).setTypeface(font);
        ((Button) findViewById(R.id.backButton)).setTypeface(font);
        if (returnToAssignment) {
            // In assignment mode the settings entry point is removed from the top bar.
            findViewById(R.id.buttonPrefs).setVisibility(View.GONE);
        }
        eye = ((ToggleButton) findViewById(R.id.toggleButtonEye));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dispWidth = metrics.widthPixels;
        dispHeight = metrics.heightPixels;
        // In non-interactive mode a dimmer covers the screen; tapping it goes through onClick and
        // the PIN check.
        if (nonInteractiveMode) {
            findViewById(R.id.nonInteractiveDimmer).setVisibility(View.VISIBLE);
        }
        current = ((TextView) findViewById(R.id.currentDrivertextView));
        skip = ((Button) findViewById(R.id.textViewSkip));
        // Any preference change broadcast re-runs updateUIonPrefs with prefChanged=true, which
        // removes the returnToAssignment case from the condition that hides the skip button.
        brPrefChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "drivers : PassioServicePrefChanged");
                updateUIonPrefs(true);
            }
        };
        registerReceiver(brPrefChanged, new IntentFilter("PassioServicePrefChanged"));
        updateUIonPrefs(false);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        scrollView = (LinearLayout) findViewById(R.id.horizontalScrollViewLL);
        // initTabs must build the seven tabs before setupTabs(-1) can switch between them and
        // trigger the first route listing.
        initTabs();
        setupTabs(-1);
    }

    /**
     * The only click routed here is the dimmer: once the PIN flag is stored the dimmer is hidden,
     * otherwise pinDialog is started in a new task that stays out of recents.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.nonInteractiveDimmer) {
            if (prefs.getBoolean("nonInteractiveModePINpassed", false)) {
                findViewById(R.id.nonInteractiveDimmer).setVisibility(View.GONE);
            }
            else {
                Log.d(TAG, "login calls pinDialog");
                startActivity(new Intent(getApplicationContext(), pinDialog.class).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
        }
    }

    /**
     * Re-reads both preference files so values written by other components show up, then sets the
     * scheme, eye toggle, route label and skip countdown from them.
     */
    void updateUIonPrefs(boolean prefChanged) {
        prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setColorScheme();
        eye.setChecked(prefs.getBoolean("routesEye", false));
        current.setText("Current route: " + prefs.getString("currentRouteName", ""));
        // A pending route prompt (id > 0) takes priority over the countdown, but only while the
        // activity is in the foreground and interactive.
        if (prefs.getInt("prompTcurrentRouteId", -1) > 0
                && !nonInteractiveMode
                && !isPaused) {
            stopMe = -100;
            skip.setVisibility(View.INVISIBLE);
            // If the prompt dialog is already open it is told by broadcast to refresh; otherwise
            // routeConfirmationDialog is started with request code 3, which onActivityResult
            // passes to its default case.
            if (prefs.getBoolean("PassioPromptDialogOpened", false)) {
                sendBroadcast(new Intent("PassioPromptDialog").putExtra("update", true));
            } else {
                Log.d(TAG, "routes: prompTforNewRoute calls routeConfirmationDialog - will start new activity");
                startActivityForResult(new Intent(getApplicationContext(), routeConfirmationDialog.class), 3);
            }
        } else {
            // Because && binds tighter than ||, the first term is (!prefChanged &&
            // returnToAssignment). In interactive mode the skip button is hidden on the first call
            // in assignment mode, or when no driver or block is stored (id <= 0), or when out of
            // service is set.
            if (!nonInteractiveMode && (!prefChanged && returnToAssignment || prefs.getInt("currentDriverId", -1) <= 0 ||
                    prefs.getInt("currentRouteBlockId", -1) <= 0 || prefs.getBoolean("outOfService", false))) {
                stopMe = -100;
                skip.setVisibility(View.INVISIBLE);
            } else {
                // The skip button is shown; a countdown starts only in non-interactive mode or
                // when the loginCountDown setting is on.
                skip.setVisibility(View.VISIBLE);
                if (nonInteractiveMode || prefs_default.getBoolean("loginCountDown", false)) {
                    // A negative stopMe means no worker is running, which keeps a second
                    // preference broadcast from starting a second countdown thread.
                    if (stopMe < 0) {
                        // At 500 ms per tick, 45 ticks give 22.5 s in interactive mode and 3 ticks
                        // give 1.5 s in non-interactive mode.
                        stopMe = !nonInteractiveMode ? 45 : 3;
                        new Thread(new Runnable() {
                            public void run() {
                                // The worker runs while stopMe is positive; a reset to -100 from
                                // the UI ends the loop after at most one more sleep.
                                while (stopMe > 0) {
                                    try {
                                        TimeUnit.MILLISECONDS.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                    // The value is read once and decremented only if it is still
                                    // that value; see STOP_ME.
                                    int cur = stopMe;
                                    if (cur > 0) STOP_ME.compareAndSet(routes.this, cur, cur - 1);
                                    // Reaching 0 posts the skip; the > -99 bound keeps a -100
                                    // reset from firing it. After 0 the loop condition fails, so
                                    // the skip is posted once.
                                    if (stopMe <= 0 && stopMe > -99) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                skipClickProc(findViewById(R.id.textViewSkip));
                                            }
                                        });
                                    } else if (stopMe >= 0) {
                                        // For remaining ticks the button blinks. Even values show
                                        // the outlined red style with a font glyph, and odd values
                                        // show the filled style with the count, so from 45 the
                                        // button shows the outline at 44, "-43" at 43, the outline
                                        // at 42, and so on.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The runnable reads stopMe when it runs on the UI
                                                // thread, which can already differ from the value
                                                // the worker just wrote.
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
                            }
                        }).start();
                    }
                }
            }
        }
    }
    /**
     * The dark scheme dims the whole kiosk layout to 25% opacity instead of changing colours.
     */
    void setColorScheme() {
        boolean dark = prefs_default.getBoolean("schemeDark", false);
        setAlpha(findViewById(R.id.kioskLL), dark ? (float) 0.25 : (float) 1.0);
    }

    /**
     * A zero-length AlphaAnimation from alpha to alpha with fillAfter leaves the view drawn at
     * that opacity after the animation ends, without using View.setAlpha.
     */
    public void setAlpha(View view, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * TabHost only notifies a listener when the index changes, so the code silently moves to tab 1
     * with the listener removed and then back to tab 0 with it attached. This forces onTabChanged
     * to rebuild the list on the "Show all" tab even if tab 0 was already current.
     */
    void setupTabs(int routeId) {
        routeIdlast = routeId;
        showBlocks = routeId >= 0;
        tabHost.setOnTabChangedListener(null);
        tabHost.setCurrentTab(1);
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(0);
    }

    /**
     * setup() has to run before addTab when the TabHost is taken from a layout by id. Failures are
     * logged and the tabs are still added.
     */
    void initTabs() {
        try {
            tabHost.setup();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        // Each of the seven indicators gets one seventh of the width minus 24 px and a tenth of
        // the height; on 1280x800 that is 179x80 px.
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams((dispWidth - 24) / 7, (dispHeight + 0) / 10);
        LinearLayout.LayoutParams ptG = new LinearLayout.LayoutParams((dispWidth - 24) / 7, (dispHeight + 0) / 10);
        // Only the green "Show all" tab gets 10 px side margins.
        ptG.setMargins(10, 0, 10, 0);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag0");
        LayoutInflater inflaterG = LayoutInflater.from(this);
        View tabb = inflaterG.inflate(R.layout.tabs_green, null);
        try {
            ((TextView) tabb.findViewById(R.id.tabtextView)).setText("Show all");

        } catch (Exception e) {
            Log.e(TAG, "routes: " + e.toString());
            e.printStackTrace();
        }
        ((TextView) tabb.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb.setLayoutParams(ptG);
        tabSpec.setIndicator(tabb);
        // All tabs share the same content view; the actual list is built into scrollView by
        // onTabChanged, so the tab index only picks the letter filter.
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag1");
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabb1 = inflater.inflate(R.layout.tabs, null);
        ((TextView) tabb1.findViewById(R.id.tabtextView)).setText("ABCD");
        ((TextView) tabb1.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb1.setLayoutParams(pt);
        tabSpec.setIndicator(tabb1);

        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag2");
        LayoutInflater inflater2 = LayoutInflater.from(this);
        View tabb2 = inflater2.inflate(R.layout.tabs, null);
        ((TextView) tabb2.findViewById(R.id.tabtextView)).setText("EFGH");
        ((TextView) tabb2.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb2.setLayoutParams(pt);
        tabSpec.setIndicator(tabb2);

        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag3");
        LayoutInflater inflater3 = LayoutInflater.from(this);
        View tabb3 = inflater3.inflate(R.layout.tabs, null);

        ((TextView) tabb3.findViewById(R.id.tabtextView)).setText("IJKL");
        ((TextView) tabb3.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb3.setLayoutParams(pt);
        tabSpec.setIndicator(tabb3);

        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag4");
        LayoutInflater inflater4 = LayoutInflater.from(this);
        View tabb4 = inflater4.inflate(R.layout.tabs, null);

        ((TextView) tabb4.findViewById(R.id.tabtextView)).setText("MNOP");
        ((TextView) tabb4.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb4.setLayoutParams(pt);
        tabSpec.setIndicator(tabb4);

        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag5");
        LayoutInflater inflater5 = LayoutInflater.from(this);
        View tabb5 = inflater5.inflate(R.layout.tabs, null);

        ((TextView) tabb5.findViewById(R.id.tabtextView)).setText("QRSTU");
        ((TextView) tabb5.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb5.setLayoutParams(pt);
        tabSpec.setIndicator(tabb5);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag6");
        LayoutInflater inflater6 = LayoutInflater.from(this);
        View tabb6 = inflater6.inflate(R.layout.tabs, null);

        ((TextView) tabb6.findViewById(R.id.tabtextView)).setText("VWXYZ");
        ((TextView) tabb6.findViewById(R.id.tabtextView)).setTextColor(Color.WHITE);
        tabb6.setLayoutParams(pt);
        tabSpec.setIndicator(tabb6);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
    }

    /**
     * Rebuilds the whole grid for the current tab: the back button is shown only while a route's
     * blocks are listed (routeIdlast > 0), and the current-route label only while routes are
     * listed.
     */
    public void onTabChanged(String tabId) {
        findViewById(R.id.backButton).setVisibility(routeIdlast > 0 ? View.VISIBLE : View.GONE);
        current.setVisibility(routeIdlast < 0 ? View.VISIBLE : View.GONE);
        showHRhint = false;
        scrollView.removeAllViews();
        String addon = "";
        // The tab index maps to a name filter appended to the WHERE clause. SQLite LIKE ignores
        // ASCII case by default, so 'a%' also matches names starting with an upper-case A.
        switch (tabHost.getCurrentTab()) {
            case 0:
                addon = "";
                break;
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
        String q1 = "select * from ";
        // Route mode lists every route matching the filter; block mode lists the chosen route's
        // blocks, and hidden blocks only when the eye toggle is on.
        if (routeIdlast < 0) {
            q1 += "routes where 1=1 ";
            q1 += addon;
            q1 += " order by name;";
        } else {
            if (eye.isChecked()) {
                q1 += "routeBlocks where routeBlocks.routeId=" + routeIdlast + " " + addon + " order by name;";
            } else {
                q1 += "routeBlocks where routeBlocks.hidden=0" + " and routeBlocks.routeId=" + routeIdlast + " " + addon + " order by name;";
            }
        }
        Cursor c1 = db.rawQuery(q1, null);
        int driverscount = c1.getCount();
        // An empty "Show all" list stops the countdown, so nothing is auto-selected from an empty
        // screen.
        if (driverscount == 0 && skip.getVisibility() == View.VISIBLE && tabHost.getCurrentTab() == 0) {
            skip.setVisibility(View.INVISIBLE);
            stopMe = -100;
        }
        // first records whether the cursor has a first row, so the loop below reads that row
        // before it calls moveToNext.
        boolean first = c1 != null && c1.moveToFirst();
        if (first && driverscount > 0) {
            int countRowsOnPage = 0;
            int countButtonsOnRow = 0;
            int iLongLayouts = -1;
            int iRowsOnPage = -1;
            ArrayList<LinearLayout> long_layout_a = new ArrayList<LinearLayout>();
            ArrayList<View> layout_a = new ArrayList<View>();
            boolean completed = false;
            // Buttons are laid out five per row with a 5 px gap; on a 1280 px width w = (1280 -
            // 30) / 5 = 250.
            int shift = 5;
            int w = (dispWidth - 6 * shift) / 5;
            // Button height is a fraction of the screen height; on 800 px and API 11+ it is 800 /
            // 4.8 = 166 px.
            int h = (int) (dispHeight / (Build.VERSION.SDK_INT <= 10 ? 4.5 : 4.8));
            while (!completed) {
                // The first pass uses the row already under the cursor; later passes advance it,
                // and running out of rows ends the loop.
                if (first || c1.moveToNext()) {
                    first = false;
                    // Route buttons carry the positive id as their tag and block buttons the
                    // negated id; driverButtonClick and onLongClick use the sign to tell them
                    // apart.
                    int i = c1.getInt(c1.getColumnIndex("id"));
                    // routes are tagged with positive ids, route blocks with negative ones
                    i *= routeIdlast < 0 ? 1 : -1;
                    int  color =0;
                    try {
                        // A missing or unparsable colour leaves 0, which means no colour strip is
                        // shown for the button.
                        color = Color.parseColor(c1.getString(c1.getColumnIndex("color")));
                    }
                    catch(Exception e) {e.printStackTrace();}
                    // Only visible (hidden=0) blocks are counted; a route with 0 is treated as
                    // disabled, and one with more than 1 gets the "more" background.
                    int blocksC = (routeIdlast < 0) ? getBlocksInRoute(i) : 0;
                    boolean linked = (routeIdlast < 0) ? getLinkedInRouteOrRBlock(Math.abs(i), -1) : getLinkedInRouteOrRBlock(-1, Math.abs(i));
                    boolean looped = (routeIdlast < 0) ? getLoopedInRouteOrRBlock(Math.abs(i), -1) : getLoopedInRouteOrRBlock(-1, Math.abs(i));
                    // A route counts as enabled when it has a visible block and archive is not 1;
                    // a block counts as enabled when its hidden column is 0.
                    boolean b = (routeIdlast < 0) ? blocksC>0 && c1.getInt(c1.getColumnIndex("archive")) != 1
                            :c1.getInt(c1.getColumnIndex("hidden"))==0;
                    String sTemp = c1.getString(c1.getColumnIndex("name"));
                    // The hint text is one or both icon-font glyphs, with a space between them
                    // when the item is both linked and looped.
                    String x = !(linked || looped) ? "" : (linked ? "\uf0c1" : "") + (linked && looped ? " " : "") + (looped ? "\uf021" : "");
                    boolean outdated = false;
                    // Only routes are checked against calendar rules; blocks are never greyed out
                    // for outdated calendars.
                    if (routeIdlast < 0) {
                        outdated = isOutdatedByCalendar(Math.abs(i), -1, false);
                    }
                    // Outdated or disabled items are dropped unless the eye toggle is on, in which
                    // case they are kept, drawn dimmed and flag the hint bar.
                    if ((outdated||!b) && !eye.isChecked()) continue;
                    if ((outdated||!b)) showHRhint = true;
                    // A new vertical page container starts whenever the previous page filled its
                    // three rows.
                    if (countRowsOnPage == 0) {
                        iLongLayouts++;
                        LinearLayout long_layout = new LinearLayout(getApplicationContext());
                        long_layout.setOrientation(LinearLayout.VERTICAL);
                        long_layout_a.add(long_layout);
                    }
                    // for getting parent layout id, increment rows on page
                    if (countButtonsOnRow == 0) {
                        // A new row layout with five hidden buttons is inflated for each group of
                        // five items; the padding is removed so the text fits, and long clicks go
                        // to onLongClick.
                        iRowsOnPage++;
                        View layout = getLayoutInflater().inflate(R.layout.drivers_horizontal_rl_5, null);

                        ((Button) layout.findViewById(R.id.button2)).setIncludeFontPadding(false);
                        ((Button) layout.findViewById(R.id.button2)).setPadding(0, 0, 0, 0);
                        ((Button) layout.findViewById(R.id.button3)).setIncludeFontPadding(false);
                        ((Button) layout.findViewById(R.id.button3)).setPadding(0, 0, 0, 0);
                        ((Button) layout.findViewById(R.id.button4)).setIncludeFontPadding(false);
                        ((Button) layout.findViewById(R.id.button4)).setPadding(0, 0, 0, 0);
                        ((Button) layout.findViewById(R.id.button5)).setIncludeFontPadding(false);
                        ((Button) layout.findViewById(R.id.button5)).setPadding(0, 0, 0, 0);
                        ((Button) layout.findViewById(R.id.button6)).setIncludeFontPadding(false);
                        ((Button) layout.findViewById(R.id.button6)).setPadding(0, 0, 0, 0);
                        ((Button) layout.findViewById(R.id.button2)).setOnLongClickListener(this);
                        ((Button) layout.findViewById(R.id.button3)).setOnLongClickListener(this);
                        ((Button) layout.findViewById(R.id.button4)).setOnLongClickListener(this);
                        ((Button) layout.findViewById(R.id.button5)).setOnLongClickListener(this);
                        ((Button) layout.findViewById(R.id.button6)).setOnLongClickListener(this);
                        layout_a.add(layout);
                    }
                    switch (countButtonsOnRow) {
                        // The column index picks which of the five button, hint and colour-strip
                        // ids the current item fills; the five cases differ only in those ids.
                        case 0:
                            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(w, h);
                            // The left margin moves one button width plus gap per column: column 0
                            // at 5 px, column 4 at 5 + 4 * 255 = 1025 px for w = 250.
                            p2.setMargins(shift + (shift + w) * countButtonsOnRow, 5, shift, 5);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).setLayoutParams(p2);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).setVisibility(View.VISIBLE);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).setText(sTemp);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).setTag(i);
                            // More than one visible block switches the route button to the
                            // background that marks a route as having several blocks.
                            if (blocksC > 1) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).setBackgroundResource(R.drawable.button_drivers_selector_more);
                            }
                            // Disabled or outdated items get a light filter that multiplies each
                            // channel by 0xAA and adds 0x11, so white 255 becomes 255 * 170 / 255
                            // + 17 = 187 and the button looks greyed. Enabled ones have any filter
                            // cleared.
                            if (!outdated&&b) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).getBackground().setColorFilter(null);
                            } else {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button2)).getBackground().setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0xFF111111));
                            }
                            // The link/loop hint reuses the button's layout params, so it overlays
                            // the button in the same position.
                            if (linked || looped) {
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint2)).setVisibility(View.VISIBLE);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint2)).setLayoutParams(p2);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint2)).setText(x);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint2)).setTypeface(font);
                            }
                            if (color != 0) {
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button2color)).setVisibility(View.VISIBLE);
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button2color)).setBackgroundColor(color);
                            }
                            break;
                        // Column 1 follows the same steps as column 0.
                        case 1:
                            RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(w, h);
                            p3.setMargins(shift + (shift + w) * countButtonsOnRow, 5, shift, 5);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).setLayoutParams(p3);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).setVisibility(View.VISIBLE);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).setText(sTemp);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).setTag(i);
                            if (blocksC > 1) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).setBackgroundResource(R.drawable.button_drivers_selector_more);
                            }
                            if (!outdated&&b) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).getBackground().setColorFilter(null);
                            } else {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button3)).getBackground().setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0xFF111111));
                            }
                            if (linked || looped) {
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint3)).setVisibility(View.VISIBLE);

                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint3)).setLayoutParams(p3);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint3)).setText(x);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint3)).setTypeface(font);
                            }
                            if (color != 0) {
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button3color)).setVisibility(View.VISIBLE);
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button3color)).setBackgroundColor(color);
                            }
                            break;
                        case 2:
                            RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(w, h);
                            p4.setMargins(shift + (shift + w) * countButtonsOnRow, 5, shift, 5);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).setLayoutParams(p4);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).setText(sTemp);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).setTag(i);
                            if (blocksC > 1) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).setBackgroundResource(R.drawable.button_drivers_selector_more);
                            }
                            if (!outdated&&b) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).getBackground().setColorFilter(null);
                            } else {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button4)).getBackground().setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0xFF111111));
                            }
                            if (linked || looped) {
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint4)).setVisibility(View.VISIBLE);

                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint4)).setLayoutParams(p4);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint4)).setText(x);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint4)).setTypeface(font);
                            }
                            if (color != 0) {
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button4color)).setVisibility(View.VISIBLE);
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button4color)).setBackgroundColor(color);
                            }
                            break;
                        case 3:
                            RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(w, h);
                            p5.setMargins(shift + (shift + w) * countButtonsOnRow, 5, shift, 5);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).setLayoutParams(p5);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).setVisibility(View.VISIBLE);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).setText(sTemp);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).setTag(i);
                            if (blocksC > 1) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).setBackgroundResource(R.drawable.button_drivers_selector_more);
                            }
                            if (!outdated&&b) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).getBackground().setColorFilter(null);
                            } else {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button5)).getBackground().setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0xFF111111));
                            }
                            if (linked || looped) {
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint5)).setVisibility(View.VISIBLE);

                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint5)).setLayoutParams(p5);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint5)).setText(x);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint5)).setTypeface(font);
                            }
                            if (color != 0) {
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button5color)).setVisibility(View.VISIBLE);
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button5color)).setBackgroundColor(color);
                            }
                            break;
                        case 4:
                            RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(w, h);
                            p6.setMargins(shift + (shift + w) * countButtonsOnRow, 5, shift, 5);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).setLayoutParams(p6);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).setVisibility(View.VISIBLE);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).setText(sTemp);
                            ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).setTag(i);
                            if (blocksC > 1) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).setBackgroundResource(R.drawable.button_drivers_selector_more);
                            }
                            if (!outdated&&b) {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).getBackground().setColorFilter(null);
                            } else {
                                ((Button) layout_a.get(iRowsOnPage).findViewById(R.id.button6)).getBackground().setColorFilter(new LightingColorFilter(0xFFAAAAAA, 0xFF111111));
                            }
                            if (linked || looped) {
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint6)).setVisibility(View.VISIBLE);

                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint6)).setLayoutParams(p6);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint6)).setText(x);
                                ((TextView) layout_a.get(iRowsOnPage).findViewById(R.id.hint6)).setTypeface(font);
                            }
                            if (color != 0) {
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button6color)).setVisibility(View.VISIBLE);
                                ((LinearLayout)layout_a.get(iRowsOnPage).findViewById(R.id.button6color)).setBackgroundColor(color);
                            }

                            break;

                    }
                    // A row is attached to its page only when it has five buttons, and a page is
                    // attached to the scroll view only when it has three rows; partial ones are
                    // handled after the loop.
                    countButtonsOnRow++;
                    if (countButtonsOnRow == 5) {
                        long_layout_a.get(iLongLayouts).addView(layout_a.get(iRowsOnPage));
                        countButtonsOnRow = 0;
                        // With 3 rows per page and 5 buttons per row, a full page holds 15 items.
                        if (++countRowsOnPage == 3) {
                            countRowsOnPage = 0;
                            scrollView.addView(long_layout_a.get(iLongLayouts));
                        }
                    }
                } else {
                    // No more rows in the cursor ends the loop.
                    completed = true;
                }
            }
            // final button on last page
            if ((countRowsOnPage > 0 || countButtonsOnRow > 0) && countRowsOnPage < 3) {
                // The last partial row and page are attached here. With 17 shown items, the first
                // page (15) was added in the loop, and the 2 leftovers form a row and a new page
                // added here. With 20 items the fourth row was already attached as it filled, so
                // only its page is added, and with exactly 15 nothing is left. countRowsOnPage is
                // reset at 3, so the < 3 test in the condition above always holds.
                try {
                    if (countButtonsOnRow > 0 && countButtonsOnRow < 5) {
                        long_layout_a.get(iLongLayouts).addView(layout_a.get(iRowsOnPage));
                    }
                    scrollView.addView(long_layout_a.get(iLongLayouts));
                } catch (Exception e) {
                    Log.e(TAG, "routes final error final:countButtonsOnRow=" + countButtonsOnRow + ", countRowsOnPage=" + countRowsOnPage);
                    e.printStackTrace();
                }
            }
        } else {
            // The "no routes" dialog appears only for an empty "Show all" tab in route mode; an
            // empty letter tab or an empty block list just stays blank. Its buttons lead to
            // returnToLogin or to the settings screen with request code 1.
            if (tabHost.getCurrentTab() <= 0 && (routeIdlast < 0))
                new AlertDialog.Builder(this).
                        setTitle("No routes").setMessage("There are no routes\nRelogin or change settings / reload config").
                        setPositiveButton("Relogin", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                returnToLogin();
                            }
                        }).setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intentP = new Intent(getApplicationContext(), pref.class);
                        startActivityForResult(intentP, 1);
                    }
                }).create().show();
        }
        // The cursor is closed before the hint bar is updated from the flag set during the loop.
        c1.close();
        ((RelativeLayout) findViewById(R.id.hrLayout)).setVisibility(showHRhint ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns whether a block, or a route, has a successor through nextRouteBlockId > 0. Pass -1
     * for the unused argument; when both are -1 it returns false without a query.
     */
    boolean getLinkedInRouteOrRBlock(int routeId, int routeBlockId) {
        String q1;
        boolean res = false;
        // Block mode wins when both ids are given.
        if (routeBlockId != -1) {
            q1 = "select * from routeBlocks where id=" + routeBlockId + ";";
            Cursor c1 = db.rawQuery(q1, null);
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                if (c1.getInt(c1.getColumnIndex("nextRouteBlockId")) > 0) {
                    res = true;
                } else {
                    res = false;
                }
            }
            c1.close();
        } else if (routeId != -1) {
            // For a route, only the first row the query returns decides the answer, since the
            // cursor is not advanced past it.
            q1 = "select * from routeBlocks where routeId=" + routeId + ";";
            Cursor c1 = db.rawQuery(q1, null);
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                if (c1.getInt(c1.getColumnIndex("nextRouteBlockId")) > 0) {
                    res = true;
                } else {
                    res = false;
                }
            }
            c1.close();
        }
        return res;
    }

    /**
     * Reads the looping column of a route; for a block the subquery first finds the block's
     * routeId. A missing row gives false.
     */
    boolean getLoopedInRouteOrRBlock(int routeId, int routeBlockId) {
        String q1;
        boolean res = false;
        if (routeBlockId != -1) {
            q1 = "select * from routes where id=(select routeId from routeBlocks where id="
                    + routeBlockId + ");";
            Cursor c1 = db.rawQuery(q1, null);
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                if (c1.getInt(c1.getColumnIndex("looping")) > 0) {
                    res = true;
                } else {
                    res = false;
                }
            }
            c1.close();
        } else if (routeId != -1) {
            q1 = "select * from routes where id=" + routeId + ";";
            Cursor c1 = db.rawQuery(q1, null);
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                if (c1.getInt(c1.getColumnIndex("looping")) > 0) {
                    res = true;
                } else {
                    res = false;
                }
            }
            c1.close();
        }
        return res;
    }

    /**
     * Performs the action for the skip, settings or eye view after skipClick's animation, and is
     * also called directly by the countdown and by the auto-return broadcast.
     */
    void skipClickProc(final View v) {
        if (v == findViewById(R.id.textViewSkip)) {
            // The skip path writes all three log rows (types 10, 11 and 12) before leaving.
            saveLogs(true);
            // In assignment mode the activity only finishes, returning to its caller; otherwise
            // loader is started first.
            if (!returnToAssignment) {
                startActivity(new Intent(getApplicationContext(), loader.class));
            }
            finish();
        } else if (v == findViewById(R.id.buttonPrefs)) {
            Intent intentP = new Intent(getApplicationContext(), pref.class);
            startActivityForResult(intentP, 1);
            overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
        } else if (v == eye) {
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("routesEye", eye.isChecked());
            ed.commit();
            setupTabs(routeIdlast);
        }
    }

    /**
     * Click entry point for the back, skip, settings and eye views: back returns to the route list
     * at once, and the others play a short press animation before skipClickProc runs.
     */
    public void skipClick(final View v) {
        if (v == findViewById(R.id.backButton)) {
            setupTabs(-1);
        } else {
            // Clicks on the skip button are turned off so a second tap during the 300 ms animation
            // cannot run the skip twice.
            if (v == findViewById(R.id.textViewSkip)) {
                ((TextView) findViewById(R.id.textViewSkip)).setClickable(false);
            }

            // Any manual press stops a running countdown so it cannot fire on top of the user's
            // action.
            if (skip.getVisibility() == View.VISIBLE) {
                skip.setVisibility(View.INVISIBLE);
                stopMe = -100;
            }
            // Property animators need API 11, so older devices run the action at once without the
            // animation.
            if (Build.VERSION.SDK_INT < 11) {
                skipClickProc(v);
            } else {
                AnimatorSet animSetB = new AnimatorSet();
                // The view scales from 80% back to full size on both axes over 300 ms, and the
                // action runs when the X animation ends.
                ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1.0f);
                anim1B.setDuration(300);
                ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1.0f);
                anim2B.setDuration(300);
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
                });
                animSetB.play(anim1B).with(anim2B);
                animSetB.start();
            }
        }
    }

    /**
     * Counts only visible blocks of a route. It does not open the database, so callers must have
     * called connect2db first.
     */
    int getBlocksInRoute(int id) {
        String q1 = "select * from routeBlocks where ";
        q1 += "hidden=0 and routeId=" + id + ";";
        Cursor c1 = db.rawQuery(q1, null);
        int driverscount = c1.getCount();
        c1.close();
        return driverscount;
    }

    /**
     * A long press on a grid button opens the calendar explanation dialog and consumes the event.
     * For a block button (negative tag) the parent route in routeIdlast is used, since calendars
     * are looked up by route.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (v.getTag() != null) {
            result = true;

            int i = (Integer) v.getTag();
            connect2db(false);
            isOutdatedByCalendar(i > 0 ? i : routeIdlast, -1, true);
        }
        return result;

    }

    /**
     * Handles taps on grid buttons: it informs the service of user interaction, stops the
     * countdown, and then decides by the sign of the tag.
     */
    public void driverButtonClick(final View v) {
        sendBroadcast(new Intent("PassioServiceInteraction"));
        if (v.getTag() != null) {
            if (skip.getVisibility() == View.VISIBLE) {
                skip.setVisibility(View.INVISIBLE);
                stopMe = -100;
            }
            int i = (Integer) v.getTag();
            // For a route, the number of its blocks decides the outcome: 0 disables the button
            // with a toast, 1 selects that block directly, and more than 1 lists the blocks.
            // Hidden blocks are counted only when the eye toggle is on.
            if (i > 0) {
                String q1 = "select * from routeBlocks where ";
                if (eye.isChecked()) {
                    q1 += " routeId=" + i + ";";
                } else {
                    q1 += "hidden=0 and routeId=" + i + ";";
                }
                connect2db(false);
                Cursor c1 = db.rawQuery(q1, null);
                int count = c1.getCount();
                if (count == 0) {
                    mytoast("Route is empty or disabled");
                    ((Button) v).setEnabled(false);
                    c1.close();
                } else {
                    if (count == 1) {
                        c1.moveToFirst();
                        int id = c1.getInt(c1.getColumnIndex("id"));
                        String name = c1.getString(c1.getColumnIndex("name"));
                        c1.close();
                        // The single block's id and name are stored along with the route id that
                        // was tapped.
                        finishMe(id, name, i);
                    } else {
                        c1.close();
                        // Switching to block mode rebuilds the grid with this route's blocks on
                        // the "Show all" tab.
                        setupTabs(i);
                    }
                }
            } else {
                // For a block, the tag is negated back to the block id and its routeId is looked
                // up; if no row is found, -1 is stored as the route id.
                String q1 = "select id,routeId from routeBlocks where id=" + (-i);
                connect2db(false);
                Cursor c1 = db.rawQuery(q1, null);
                int count = c1.getCount();
                c1.moveToFirst();
                int i1 = count > 0 ? c1.getInt(c1.getColumnIndex("routeId")) : -1;
                c1.close();
                // The button's own text becomes the stored route name.
                finishMe(-i, ((Button) v).getText() + "", i1);
            }
        }
    }

    /**
     * Stores the chosen block as the current route and then either asks start/out-of-service or
     * continues. The saved name, block id and route id feed the label here and the screens that
     * follow.
     */
    void finishMe(final int routeBlockId, final String s, int routeId) {
        current.setText("Current route: " + s);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("currentRouteName", s);
        ed.putInt("currentRouteBlockId", routeBlockId);
        ed.putInt("routeId", routeId);
        // The stop position is reset to -1 and resetCounts is set, so a new route starts without
        // data carried over from the previous one.
        ed.putInt("currentStopPosition", -1);
        ed.putBoolean("resetCounts", true);
        // commit writes synchronously, so the values are on disk before the next activity is
        // started below.
        ed.commit();
        Log.d(TAG, "routes: saved currentRouteId=" + routeBlockId + ", ==" + prefs.getInt("currentRouteBlockId", -1) + ", routeId=" + routeId);
        // first save, then ask if OOS
        saveLogs(false);
        // The log row is written before the dialog so the selection is recorded even if the dialog
        // is left open; non-interactive mode never shows the dialog.
        if (prefs_default.getBoolean("askStartOrOos", false) && !nonInteractiveMode) finishMeProc();
        else {
            if (!returnToAssignment) {
                Intent intentP = new Intent(getApplicationContext(), loader.class);
                startActivity(intentP);
            }
            finish();

        }
    }

    /**
     * Writes log rows of type 10, 11 and 12 for a full skip, or only type 12 for a route choice,
     * then asks sendService for a fast status update. With the omitLog setting nothing is written
     * and the service is not started.
     */
    void saveLogs(boolean busDriverRouteAlltogether) {
        if (!prefs_default.getBoolean("omitLog", false)) {
            connect2db(false);
            if (busDriverRouteAlltogether) {
                db.execSQL("insert into logs (type) values (10)");
                db.execSQL("insert into logs (type) values (11)");
                db.execSQL("insert into logs (type) values (12)");
            } else {
                db.execSQL("insert into logs (type) values (12)");
            }
            getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and offers to start the route, go out of service, or
     * optionally run an inspection; each button disables itself and shows the progress bar to
     * block repeated taps.
     */
    void finishMeProc() {
        final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.startroutedialogview, null);
        ((Button) view.findViewById(R.id.startroutedialogview1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                view.findViewById(R.id.progressBar5).setVisibility(View.VISIBLE);
                // Starting the route clears the out-of-service flag, but only if it was set, so
                // only a real change is logged.
                if (prefs.getBoolean("outOfService", false)) {
                    checkOutOfService(false, true);
                }
                if (!returnToAssignment) {
                    Intent intentP = new Intent(getApplicationContext(), loader.class);
                    startActivity(intentP);
                }
                finish();
            }
        });
        ((Button) view.findViewById(R.id.startroutedialogview2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                view.findViewById(R.id.progressBar5).setVisibility(View.VISIBLE);
                // Going out of service sets the flag and logs it, but only if it was not already
                // set.
                if (!prefs.getBoolean("outOfService", false)) {
                    checkOutOfService(true, true);
                }
                if (!returnToAssignment) {
                    Intent intentP = new Intent(getApplicationContext(), loader.class);
                    startActivity(intentP);
                }
                finish();
            }
        });
        // The inspection button exists only when the askInspection setting is on; otherwise it is
        // removed from the dialog layout.
        if (prefs_default.getBoolean("askInspection", false)) {
            ((Button) view.findViewById(R.id.startroutedialogview3)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.setEnabled(false);
                    view.findViewById(R.id.progressBar5).setVisibility(View.VISIBLE);
                    // Another copy of this dialog is shown before showPic starts with the QR
                    // extra, so a start/out-of-service choice is still on screen when that
                    // activity returns.
                    finishMeProc();
                    Intent intent = new Intent(getApplicationContext(), showPic.class);
                    intent.putExtra("QR", true);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.startroutedialogview3).setVisibility(View.GONE);
        }
        AlertDialog ad;
        // The translucent dialog theme constructor needs API 11, so older devices get the default
        // dialog look.
        if (Build.VERSION.SDK_INT > 10) ad = new AlertDialog.Builder(this, R.style.TranslucentDialog).setView(view).setCancelable(false).create();
        else ad = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        ad.show();
    }

    /**
     * Stores the out-of-service flag and logs the change with a snapshot of the session state:
     * type 13 when che is true, 14 when false.
     */
    void checkOutOfService(boolean che, boolean save) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("outOfService", che);
        ed.commit();
        JSONObject json = new JSONObject();
        try {
            // Missing session values default to 0 in the JSON.
            json.put("deviceId", prefs.getInt("deviceId", 0));
            json.put("busId", prefs.getInt("currentVehicleId", 0));
            json.put("driverId", prefs.getInt("currentDriverId", 0));
            json.put("routeBlockId", prefs.getInt("currentRouteBlockId", 0));
            json.put("stopId", prefs.getInt("currStopid", 0));
            json.put("paxLoad",prefs.getInt("paxLoad",0));
            // Coordinates that were never stored read as -1 and are written as JSON null instead
            // of -1.
            json.put("latitude", prefs.getFloat("latitude",-1) == -1 ? JSONObject.NULL : prefs.getFloat("latitude",-1));
            json.put("longitude", prefs.getFloat("longitude",-1) == -1 ? JSONObject.NULL : prefs.getFloat("longitude",-1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Double quotes become backticks so the JSON can sit inside the single-quoted SQL literal;
        // for example {"deviceId":5} is stored as {`deviceId`:5}.
        String ss = ("insert into logs (type,json) values (" +
                (che ? 13 : 14) + ",'" +
                json.toString().replaceAll("\"", "`") + "');");
        if (!prefs_default.getBoolean("omitLog", false)) {
            connect2db(false);
            // The insert is skipped if the database still could not be opened.
            if (db != null && db.isOpen()) {
                db.execSQL(ss);
                getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
            }
        }
    }

    /**
     * Opens the shared database if it is closed. On failure it broadcasts the service-stop action,
     * sleeps one second on the calling thread and retries once; the retry flag keeps the recursion
     * to one level.
     */
    void connect2db(final boolean retry) {
        if (db == null || !db.isOpen()) {
            String filepath = getDatabasePath("passio.db").getAbsolutePath();
            try {
                // NO_LOCALIZED_COLLATORS opens the file without setting up a locale collator.
                db = SQLiteDatabase.openDatabase(filepath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Exception e) {
                Log.e(TAG, "routes: DB possibly locked! send stops");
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
            // If no open handle is left after the attempts, the user is told by toast; callers
            // still go on to use db.
            if (db == null || (db != null && !db.isOpen())) {
                mytoast("Device storage fails!");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A tutorial that was in progress resumes from the stored step. The key ends with the
        // fourth dot-separated part of the class name, with '$' made into '.', which for a class
        // in a three-part package is the class's own name.
        if (prefs.getBoolean("showCaseState", false)) {
            // The stored value is the step plus one (see onShowcaseViewNext), so subtracting one
            // restarts at the step last reported.
            if (prefs.getInt("showCaseState" + this.getClass().getName().replace("$", ".").split("\\.")[3], -1) >= 0)
                toggleShowCase(prefs.getInt("showCaseState" + this.getClass().getName().replace("$", ".").split("\\.")[3], -1) - 1);
            else
                toggleShowCase(-1);
        }
        // Toast requests from the service are shown while this screen is in the foreground; the
        // receiver is registered here and unregistered in onPause.
        brToast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("toast") != null) {
                    mytoast(intent.getStringExtra("toast"));
                }
            }
        };
        IntentFilter intentFilterOpc = new IntentFilter("PassioServiceToast");
        this.registerReceiver(brToast, intentFilterOpc);
        brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An auto-return request only acts while the skip button is visible, that is, when
                // a driver and route block are already set.
                if (intent.getBooleanExtra("autoReturnToCount", false)) {
                    Log.d(TAG, "routes: got autoReturnToCount intent, skip.getVisibility()==View.VISIBLE? " + (skip.getVisibility() == View.VISIBLE));
                    if (skip.getVisibility() == View.VISIBLE) {
                        skipClickProc(findViewById(R.id.textViewSkip));
                    }
                }
            }
        };
        IntentFilter intFilt3 = new IntentFilter("PassioServiceDone");
        this.registerReceiver(brNotif, intFilt3);
        // isPaused is cleared before the navigation bar handling, because
        // onSystemUiVisibilityChangeProc only schedules its runnable while not paused.
        isPaused = false;
        if (Build.VERSION.SDK_INT >= 11) {
            DeviceSpec spec = new DeviceSpec();
            double dd = spec.GetNavigationBarHeight(getApplicationContext());
            // System UI changes are watched only on devices where DeviceSpec reports a navigation
            // bar; the handler also runs once right away with 0.
            if (dd > 0) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int i) {
                        onSystemUiVisibilityChangeProc(i);
                    }
                });
                onSystemUiVisibilityChangeProc(0);
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if(prefs_default.getBoolean("disableHome", true)) {
                // On API 21+ with disableHome on, an overlay blocks the status bar strip, and the
                // top bar is padded by half its height, for example 24 px for a 48 px status bar.
                int r = disablePullNotificationTouch(getApplicationContext());
                if (r > 0) {
                    findViewById(R.id.topBarRL).setPadding(0, r / 2, 0, 0);
                }
            }
        }
    }

    /**
     * step -1 or higher shows the tutorial at that step and creates the view on first use; -2
     * (hide) also clears the stored progress; -3 (skip or finished) removes the view but keeps it.
     */
    void toggleShowCase(int step) {
        // Any tutorial activity stops the auto-skip countdown.
        if (skip.getVisibility() == View.VISIBLE) {
            skip.setVisibility(View.INVISIBLE);
            stopMe = -100;
        }
        if (step >= -1) {
            if (showCaseView == null) {
                showCaseView = new ShowcaseView(getApplicationContext());
                showCaseView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
                        // this here is the anonymous listener, but its name with '$' made into '.'
                        // yields the same fourth part as onResume uses, so both read and write the
                        // same key.
                        ed.putInt("showCaseState" + this.getClass().getName().replace("$", ".").split("\\.")[3], step + 1);
                        ed.commit();
                        // The step being left selects the next hint: intro with a pulse, filtering
                        // with a row animation, the eye button, then a centred final hint. Any
                        // later step closes the tutorial.
                        switch (step) {
                            case -1:
                                showCaseView.setShowcasePosition(90, 30, step + 1, "Route selection screen\nwhere you select the route that you are going to be driving\n\nPress NEXT to continue");
                                showCaseView.postDelayed(new Runnable() {
                                    public void run() {
                                        showCaseView.pulseAnimation();
                                    }
                                }, 500);
                                break;
                            case 0:
                                showCaseView.setShowcasePosition(60, 100, step + 1, "The Routes can also be filtered or swiped.\n\nPress NEXT to continue");
                                showCaseView.postDelayed(new Runnable() {
                                    public void run() {
                                        showCaseView.rowAnimation();
                                    }
                                }, 500);
                                break;
                            case 1:
                                showCaseView.setShowcaseView(findViewById(R.id.toggleButtonEye), step + 1, "Green Eye button: press to unhide Routes\nPress again to toggle hidden Routes\n\nPress NEXT to continue");
                                break;
                            case 2:
                                showCaseView.setShowcasePosition(1, 0xff000000, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Select a Route to continue");
                                break;
                            default:
                                toggleShowCase(-3);
                                break;
                        }
                    }

                    @Override
                    public void onShowcaseViewSkip(ShowcaseView showcaseView) {
                        toggleShowCase(-3);
                    }
                });
                ((RelativeLayout) findViewById(R.id.mainRL)).addView(showCaseView);
            }
            // The view is reused across calls; only show(step) changes between steps.
            showCaseView.show(step);
        } else {
            // Only an explicit hide (-2) resets the stored progress; -3 keeps it.
            if (step == -2) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("showCaseState", false);
                ed.putInt("showCaseState" + this.getClass().getName().replace("$", ".").split("\\.")[3], -1);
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
    protected void onPause() {
        // In non-interactive mode the countdown keeps running while paused; in interactive mode it
        // is stopped.
        if(!nonInteractiveMode) stopMe = -100;
        if (brToast != null) unregisterReceiver(brToast);
        // brNotif is unregistered inside a try because the first onPause can come before it was
        // registered.
        try {
            unregisterReceiver(brNotif);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shared database is closed here, so every later access goes through connect2db again.
        if (db != null && db.isOpen()) db.close();
        // Stops the status bar collapse runnable from rescheduling itself.
        isPaused = true;
        // The overlay window has to be removed explicitly, since it was added to the window
        // manager and not to this activity's layout.
        if (disablePullNotificationTouchView != null) {
            WindowManager localWindowManager = (WindowManager) getApplicationContext().getSystemService("window");
            localWindowManager.removeView(disablePullNotificationTouchView);
            disablePullNotificationTouchView = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (br1 != null) unregisterReceiver(br1);
        try{unregisterReceiver(brPrefChanged);} catch (Exception e) {e.printStackTrace();}
        // Pending shutdown messages are dropped so the handler does not show a dialog or shut down
        // after the activity is destroyed.
        mHandler.removeMessages(8);
        mHandler.removeMessages(9);
        try{unregisterReceiver(BatteryInfo);} catch (Exception e) {e.printStackTrace();}
        super.onDestroy();
    }

    void mytoast(final String s) {
        // Posted to the UI thread, so it can be called from worker threads and receivers.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean ret = false;
        switch (keyCode) {
            // Back from a block list returns to the route list. Otherwise, outside assignment and
            // main modes, the drivers screen is started; with a block already stored it finishes;
            // with none it asks first, because the calling screen's start button will be disabled.
            case KeyEvent.KEYCODE_BACK:
                if (showBlocks) setupTabs(-1);
                else if (!returnToAssignment && !returnToMain) {
                // drivers is started on top without finishing this activity.
                Intent intentP = new Intent(getApplicationContext(), drivers.class);
                intentP.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intentP);
                overridePendingTransition(R.anim.fade_back, R.anim.fade_back_exit);
            }
            else if (prefs.getInt("currentRouteBlockId",-1)>0) finish();
            else {
                new AlertDialog.Builder(routes.this).
                        setTitle("Come back?").setMessage("You have not selected route.\n"+(returnToMain?"[Start Service]":"[Begin Route]") +" button will be disabled").
                        setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).create().show();

            }
                break;

        }
        // false is returned in every case and super is not called.
        return ret;
    }

    /**
     * Goes back to login with an extra marking the return and finishes this screen.
     */
    void returnToLogin() {
        Intent intentP = new Intent(getApplicationContext(), login.class);
        intentP.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intentP.putExtra("backFromDrivers", true);
        startActivity(intentP);
        overridePendingTransition(R.anim.fade_back, R.anim.fade_back_exit);
        finish();
    }

    /**
     * The main-screen item is added only if the skip button is visible when the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int MENU_PREFERENCES = Menu.NONE;
        int MENU_MAIN = 1;
        menu.add(0, MENU_PREFERENCES, Menu.NONE, "Go to Preferences");
        if (skip.getVisibility() == View.VISIBLE) {
            menu.add(0, MENU_MAIN, Menu.NONE, "Go to Main");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intentP;
        switch (item.getItemId()) {
            // Item 1 goes to loader and finishes; any other item, including the preferences item
            // with id 0, opens settings with request code 1.
            case 1:
                intentP = new Intent(getApplicationContext(), loader.class);
                startActivity(intentP);
                finish();
                break;
            default:
                intentP = new Intent(getApplicationContext(), pref.class);
                startActivityForResult(intentP, 1);
                overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result codes 100 and 101 from settings are passed on to this activity's caller and close it;
     * all other results, including request 3, are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == 100 || resultCode == 101) {
                    setResult(resultCode, null);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether a route is currently off service from its calendar rules, and with showHint
     * also explains the decision in a dialog. It returns true only when outdated ends at 1; with
     * no rules it stays -1 and the route counts as active.
     */
    boolean isOutdatedByCalendar(int routeId, int calendarId, boolean showHint) {
        // The ignoreCalendars setting makes every route active and skips the dialog as well.
        if (prefs_default.getBoolean("ignoreCalendars", false)) return false;
        int outdated = -1;// -1 unknown, 1 outdated, 0 fresh
        String hint = "";
        Calendar cal = Calendar.getInstance();
        // With Sunday as day 1, dow runs from 1 (Sunday) to 7 (Saturday) and indexes the
        // seven-character days string below.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // Rules are read in position order; calendarId is only used when no routeId is given.
        if (routeId > 0 || calendarId > 0) {
            String q1 = "select * from calendars where ";
            if (routeId > 0) {
                q1 += "routeId=" + routeId + " order by position";
            } else if (calendarId > 0) {
                q1 += "calendarId=" + calendarId + " order by position";
            }

            Cursor c1 = db.rawQuery(q1, null);
            int driverscount = c1.getCount();

            SimpleDateFormat parseFromD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat parseFromT = new SimpleDateFormat("h:mm aa", Locale.getDefault());
            SimpleDateFormat parseFromT24 = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
            // Once at least one rule exists the default becomes inactive (1), so a route with
            // rules is hidden unless an active rule matches.
            if (c1 != null && driverscount > 0 && c1.moveToFirst()) {
                int cc = 0;
                if (outdated == -1) {
                    hint += "\nRules exist, set inactive by default";
                    outdated = 1;
                }
                do {
                    cc += 1;
                    boolean active = c1.getInt(c1.getColumnIndex("active")) == 1;
                    int calendarType = c1.getInt(c1.getColumnIndex("calendarType"));
                    hint += "\n" + (active ? "ACTIVE" : "INACTIVE") + " RULE #" + cc + ": ";
                    boolean condition = false;
                    // Type 0 is a single date from the date column; type 1 is an interval whose
                    // empty or "null" ends are replaced by today, shifted by the stored timeshift.
                    if (calendarType <= 1) {
                        String dateFrom = c1.getString(c1.getColumnIndex("dateFrom"));// yyyy-MM-dd
                        String dateTo = c1.getString(c1.getColumnIndex("dateTo"));
                        if (calendarType < 1) { // single date
                            hint += "Date\n";
                            dateFrom = c1.getString(c1.getColumnIndex("date"));
                            dateTo = c1.getString(c1.getColumnIndex("date"));
                        } else {
                            hint += "Date interval\n";
                            if (dateFrom.equalsIgnoreCase("") || dateFrom.equalsIgnoreCase("null"))
                                dateFrom = parseFromD.format(new java.util.Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0)));
                            if (dateTo.equalsIgnoreCase("") || dateTo.equalsIgnoreCase("null"))
                                dateTo = parseFromD.format(new java.util.Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0)));
                        }
                        try {
                            Date date = parseFromD.parse(dateFrom);
                            Calendar calF = Calendar.getInstance();
                            calF.setTime(date);
                            date = parseFromD.parse(dateTo);
                            Calendar calT = Calendar.getInstance();
                            calT.setTime(date);
                            Calendar dateCurr = Calendar.getInstance();
                            // Today is reduced to midnight by formatting and parsing it again, so
                            // all three values compare at day granularity.
                            Date dateC = parseFromD.parse(parseFromD.format(Calendar.getInstance().getTime()));
                            dateCurr.setTime(dateC);
                            if (showHint)
                                hint += "" + parseFromD.format(calF.getTime()) + " - " + parseFromD.format(calT.getTime());
                            long timestampF = calF.getTimeInMillis() / 1000L;
                            long timestampT = calT.getTimeInMillis() / 1000L;
                            long timestampCurr = dateCurr.getTimeInMillis() / 1000L;
                            // The rule matches when from <= today <= to, so an interval from 2 to
                            // 5 matches on days 2 through 5 inclusive.
                            if (condition || (timestampF <= timestampCurr && timestampT >= timestampCurr)) {
                                condition = true;
                            } else condition = false;
                        } catch (ParseException e) {
                            Log.e(TAG, "date parsing error " + e.toString());
                            hint += "error parsing '" + dateFrom + " - " + dateTo + "'";
                        }
                    }
                    // Type 4 matches on weekdays from a seven-flag string starting with Sunday; a
                    // string of the wrong length is reported and leaves the rule unmatched.
                    if (calendarType == 4) {
                        hint += "Day of week\n";
                        String s = c1.getString(c1.getColumnIndex("days"));// seven flags, Sunday first
                        if (s.length() != 7) {
                            hint += "error2, ignore";
                        } else {
                            if (condition) {
                                condition = true;
                            } else {
                                try {
                                    // The flag at position dow - 1 decides; on a Monday (dow 2)
                                    // the string 0111110 gives '1', so the rule matches.
                                    if (s.substring(dow - 1, dow).equals("1")) condition = true;
                                    else condition = false;
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "" + e.toString());
                                    hint += "error1, ignore";
                                }
                            }
                        }
                    }
                    String timeFrom = c1.getString(c1.getColumnIndex("timeFrom"));
                    String timeTo = c1.getString(c1.getColumnIndex("timeTo"));
                    // The time window runs for type 2 rules and for any rule that has both times
                    // set; for other types it narrows a date or weekday match.
                    if ((calendarType == 2 || (!timeFrom.equals("") && !timeTo.equals("")
                            && !timeFrom.equals("null") && !timeTo.equals("null")))) {
                        hint += (calendarType != 2 ? ", Extra " : "") + "Time interval" +
                                (calendarType != 2 ? ": " : "\n");
                        // A missing end of the window becomes the current time, shifted by
                        // timeshift.
                        if (timeFrom.equalsIgnoreCase("") || timeFrom.equalsIgnoreCase("null"))
                            timeFrom = parseFromT.format(new java.util.Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0)));
                        if (timeTo.equalsIgnoreCase("") || timeTo.equalsIgnoreCase("null"))
                            timeTo = parseFromT.format(new java.util.Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0)));
                        try {
                            Date dateF = null;
                            try {
                                // The 12-hour "h:mm aa" form is tried first, and an 8-character
                                // value is then tried as "hh:mm:ss".
                                dateF = parseFromT.parse(timeFrom);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (dateF == null && timeFrom.length() == 8) {
                                dateF = parseFromT24.parse(timeFrom);
                            }
                            Calendar calF = Calendar.getInstance();
                            calF.setTime(dateF);
                            // Active rules open early by earlyCalendarAccess minutes (default 60,
                            // and 60 if the setting is not a number); a window from 8:00 AM then
                            // starts at 420 minutes.
                            if (active) {
                                int earlyCalendarAccess = 60;
                                try {
                                    earlyCalendarAccess = Integer.parseInt(prefs_default.getString("earlyCalendarAccess", "60"));
                                } catch (NumberFormatException e) {
                                }
                                calF.add(Calendar.MINUTE, -earlyCalendarAccess);
                            }
                            Date dateT = null;
                            try {
                                dateT = parseFromT.parse(timeTo);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (dateT == null && timeTo.length() == 8) {
                                dateT = parseFromT24.parse(timeTo);
                            }
                            Calendar calT = Calendar.getInstance();
                            calT.setTime(dateT);
                            Calendar dateCurr = Calendar.getInstance();
                            if (showHint)
                                hint += "" + parseFromT.format(dateF) + " - " + parseFromT.format(dateT);
                            // Times are compared as minutes since midnight, so the date part from
                            // parsing is ignored.
                            int sumF = calF.get(Calendar.MINUTE) + calF.get(Calendar.HOUR_OF_DAY) * 60;
                            int sumT = calT.get(Calendar.MINUTE) + calT.get(Calendar.HOUR_OF_DAY) * 60;
                            int sumC = dateCurr.get(Calendar.MINUTE) + dateCurr.get(Calendar.HOUR_OF_DAY) * 60;
                            // A window whose start is after its end wraps past midnight. For 22:00
                            // to 02:00, sumF = 1320 and sumT = 120, so at 01:00 (sumC = 60) sumT
                            // >= sumC gives a match.
                            boolean cond = (sumF <= sumT && sumF <= sumC && sumT >= sumC) ||
                                    (sumF > sumT && (sumF <= sumC || sumT >= sumC));
                            // For type 2 the time window alone decides the match, since nothing
                            // earlier in the pass sets condition for that type.
                            if (calendarType == 2) { // extra
                                if (condition || cond) condition = true;
                                else condition = false;
                            } else {
                                // For other types, being outside the window cancels a date or
                                // weekday match.
                                if (!cond) condition = false;
                            }
                        } catch (ParseException e) {
                            Log.d(TAG, "time parsing error " + e.toString());
                            hint += "error parsing '" + timeFrom + " - " + timeTo + "'";
                        }
                    }

                    // Types above 4 are noted in the hint and leave the rule unmatched.
                    if (calendarType > 4) {
                        hint += "unknown calendar, ignore";
                    }
                    // A matching inactive rule sets inactive and stops the scan, while a matching
                    // active rule sets active and the scan goes on. So any matching inactive rule
                    // makes the result inactive, and otherwise one matching active rule is enough
                    // to make it active.
                    if (condition) {
                        String s1 = "match => ";
                        hint += s1;
                        if (!active) {
                            hint += "disactivated, stop the analysis";
                            outdated = 1;
                            break;
                        } else {
                            hint += "activated, in service";
                            outdated = 0;
                        }
                    } else {
                        // Unmatched rules change nothing, whether active or not.
                        hint += "not match => ";
                        if (active) {
                            hint += "not activated, ignore the rule";
                        } else {
                            hint += "not disabled, ignore the rule";
                        }
                    }
                } while (c1.moveToNext());
            }
            c1.close();
        }
        // The dialog adds the archive state and the counts of visible and hidden blocks to the
        // rule trace; its title shows the time shifted by timeshift.
        if (showHint) {
            if (hint.equalsIgnoreCase("")) hint = "No Calendar for this route";
            else hint += "\n\nResult: " + (outdated == 1 ? "inactive" : "active") + "\n";
            hint += "\nRoute is not archived? ";
            Cursor c1 = db.rawQuery("select archive from routes where id=" + routeId, null);
            if (c1 != null && c1.getCount() > 0) {
                c1.moveToFirst();
                hint += " " + (c1.getInt(c1.getColumnIndex("archive")) == 0);
                c1.close();
            } else {
                hint += " NA";
                if (c1 != null) c1.close();
            }
            hint += "\nRouteBlocks: ";
            c1 = db.rawQuery("select * from routeBlocks where routeId=" + routeId + " and hidden=0", null);
            hint += "amount " + (c1.getCount());
            c1.close();
            c1 = db.rawQuery("select * from routeBlocks where routeId=" + routeId + " and hidden<>0", null);
            hint += ", hidden " + (c1.getCount());
            c1.close();
            new AlertDialog.Builder(this).
                    setTitle("Calendar on " + new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(new java.util.Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0)))).
                    setMessage(hint).
                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
        }
        // Only an explicit inactive decision hides or greys out the route; unknown counts as
        // active.
        return outdated == 1;
    }

    /**
     * A non-zero visibility value resets the retry budget; 0 gives it 30 runs unless one is
     * already running. It then schedules the status bar collapse 300 ms later, but only while in
     * the foreground with disableHome on.
     */
    void onSystemUiVisibilityChangeProc(int i) {
        currentFocus2 = i > 0 ? 0 : currentFocus2 > 0 ? currentFocus2 : 30;
        if (!isPaused && i == 0 && prefs_default.getBoolean("disableHome", true))
            windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
    }

    /**
     * On API 10 only, with disableHome on, the window type is changed and the keyguard is turned
     * off before the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        if(prefs_default.getBoolean("disableHome", true) && Build.VERSION.SDK_INT == 10) {
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            KeyguardManager.KeyguardLock lock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
            lock.disableKeyguard();
        }
        super.onAttachedToWindow();
    }

    /**
     * The power and menu flags are recorded from each key event for the window-closing runnable.
     * Power events are consumed here and never reach the activity.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        powerPressed = event.getKeyCode() == KeyEvent.KEYCODE_POWER;
        recentPressed = event.getKeyCode() == KeyEvent.KEYCODE_MENU;
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return true;
        }
        // Key code 251 returns false without being dispatched to the activity.
        if (event.getKeyCode() == 251) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Losing focus with disableHome on starts up to 3 runs of the window closer, 10 ms then 300 ms
     * apart; regaining focus dims the system bars to low profile on API 14+.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        currentFocus1 = hasFocus ? 0 : currentFocus1 > 0 ? currentFocus1 : 3;
        if (!hasFocus && prefs_default.getBoolean("disableHome", true))
            windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
        else
            if (hasFocus && Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT >= 11)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Both runnables are posted on handlers created on the UI thread, so they can touch the window
     * directly.
     */
    private Handler windowCloseHandler1 = new Handler();
    private Runnable windowCloserRunnable1 = new Runnable() {
        @Override
        public void run() {
            // Below API 21, system dialogs are closed unless the focus loss came from the power
            // key.
            if (Build.VERSION.SDK_INT < 21 && !powerPressed)
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            if (Build.VERSION.SDK_INT >= 11)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // Below API 21 the top task is checked and the recents screen is toggled closed if it
            // is on top; on API 21+ this task is moved back to the front.
            if (Build.VERSION.SDK_INT < 21) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                    Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
                    closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
                    closeRecents.setComponent(recents);
                    startActivity(closeRecents);
                }

            } else {
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(getTaskId(), 0);
            }
            // Each run uses up one retry, and the runnable is rescheduled 300 ms later while any
            // remain.
            currentFocus1--;
            if (currentFocus1 > 0)
                windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
        }
    };
    private Handler windowCloseHandler2 = new Handler();
    /**
     * On API 21+ the status bar panels are collapsed through reflection every 500 ms while the
     * activity is resumed and the budget lasts, up to 30 runs or about 15 s.
     */
    private Runnable windowCloserRunnable2 = new Runnable() {
        @Override
        public void run() {
            if (!isPaused) {
                if (Build.VERSION.SDK_INT >= 21) {
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusbarManager = null;

                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                    Method collapseStatusBar = null;
                    try {
                        // Inside this API 21+ branch the SDK check is always above 16, so
                        // collapsePanels is the method looked up.
                        if (Build.VERSION.SDK_INT > 16) {
                            collapseStatusBar = statusbarManager.getMethod("collapsePanels");
                        } else {
                            collapseStatusBar = statusbarManager.getMethod("collapse");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                    try {
                        // Each reflective step has its own catch, so a missing class or method
                        // only logs an error and the countdown below still runs.
                        collapseStatusBar.setAccessible(true);
                        collapseStatusBar.invoke(statusBarService);
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                }
                currentFocus2--;
                if (!isPaused && currentFocus2 > 0)
                    windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
            }
        }
    };

    /**
     * Empty view group used for the overlay over the status bar; it lays out no children.
     */
    public class DisablePullNotificationTouchViewGroup extends ViewGroup {
        public DisablePullNotificationTouchViewGroup(Context paramContext) {
            super(paramContext);
        }

        protected void onLayout(boolean paramBoolean, int paramInt1,
                                int paramInt2, int paramInt3, int paramInt4) {
        }

        /**
         * Returning true claims every touch that lands on the strip, so it does not reach the
         * status bar beneath.
         */
        public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
            return true;
        }

    }

    /**
     * Adds a transparent window the height of the status bar at the top of the screen and returns
     * that height, or 0 when the dimension is not found and nothing is added.
     */
    private int disablePullNotificationTouch(Context context) {
        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        // The window does not take focus and is not touch-modal, so touches outside the strip
        // still go to the activity.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        if (result <= 0)
            result = 0;
        else {
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            localLayoutParams.height = result;
            localLayoutParams.format = PixelFormat.TRANSPARENT;
            // The view is kept in a field so onPause can remove it from the window manager.
            disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
            manager.addView(disablePullNotificationTouchView, localLayoutParams);
        }
        return result;
    }

    /**
     * Drives the shutdown sequence: message 8 shows a 30-second warning and schedules message 9,
     * and message 9 calls airplane.shutDown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(9, ""), 30000);
                // A warning that is already showing is not shown twice, but message 9 is still
                // scheduled again.
                if (DCpowerAlertDialog == null || !DCpowerAlertDialog.isShowing()) {
                    DCpowerAlertDialog = new AlertDialog.Builder(routes.this).
                            setTitle("Shutdown in process").setMessage("Device will power off in 30 seconds").
                            setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancel drops the pending shutdown and then re-arms the full
                                // timeout, so it postpones the shutdown rather than stopping it.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mHandler.removeMessages(9);
                                    prepareToDCshutdown();
                                }
                            }).create();
                    DCpowerAlertDialog.show();
                }
            } else if (msg.what == 9) {
                airplane airplane1 = new airplane(routes.this);
                airplane1.shutDown();
            }
        }
    };
    /**
     * Schedules the shutdown warning dcTimeout minutes from now; "1.5" gives 90000 ms, after which
     * the 30-second warning runs. A value of 0 or a non-number schedules nothing.
     */
    void prepareToDCshutdown(){
        try {
            float timeout = Float.parseFloat(prefs_default.getString("dcTimeout", "0"));
            if (timeout > 0) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(8, ""), (long) (timeout * 1000 * 60));
                mytoast("Will shutdown in " + timeout + " minutes");
            }
        } catch (NumberFormatException e) {}
    }
    BroadcastReceiver BatteryInfo = new BroadcastReceiver(){
        // Remembers within this receiver that an unplug was logged, so repeated battery broadcasts
        // log one row per unplug until power returns.
        boolean ignitionOffLogged = false;

        public void onReceive(Context ctxt, Intent intent){
            // A shutdown counts as prepared while either message is pending, so repeated unplugged
            // broadcasts do not restart the timer.
            boolean wasPrepared = mHandler.hasMessages(8) || mHandler.hasMessages(9);
            // A missing plugged extra reads as 0 and is treated as unplugged.
            if (intent.getExtras().getInt("plugged") != 0) ignitionOffLogged = false;
            if(!wasPrepared && intent.getExtras().getInt("plugged")==0) {
                // handle for DC power!
                if (!ignitionOffLogged && !prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false) && db != null && db.isOpen()) {
                    // With logIgnition on and omitLog off, a type 13 row holding the device id is
                    // written; it needs the database to be open already, since connect2db is not
                    // called here.
                    db.execSQL("insert into logs (type,json) values (13,'{`deviceId`:" + prefs.getInt("deviceId", 0) + "}');");
                    ignitionOffLogged = true;
                    Intent i = new Intent(routes.this, sendService.class);
                    i.putExtra("fastUpdateDeviceStatus", true);
                    getApplicationContext().startService(i);
                }
                // A stale warning dialog is closed before the new timer is armed.
                if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing()) {
                    DCpowerAlertDialog.cancel();
                }
                prepareToDCshutdown();
            }
            else if(intent.getExtras().getInt("plugged")!=0 && wasPrepared) {
                // Power coming back while a shutdown is pending removes both messages and closes
                // the warning.
                mHandler.removeMessages(8);
                mHandler.removeMessages(9);
                if(DCpowerAlertDialog!=null && DCpowerAlertDialog.isShowing()) DCpowerAlertDialog.cancel();
            }
        }
    };
}
