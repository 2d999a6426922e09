/*
 * Shows the vehicles stored in the local passio.db as a grid of buttons spread over seven
 * alphabetical tabs, and records the chosen vehicle in the "Passio" preferences before opening the
 * drivers screen, or simply closing when started with returnToAssignment. onCreate builds the tabs
 * and calls updateUIonPrefs, which does one of three things: opens a route confirmation dialog,
 * hides the skip button, or shows it and may start a background countdown that ends in
 * skipClickProc. A vehicle click runs driverButtonClick, which may first ask for an odometer
 * reading, then driverButtonClickProc and saveLogs, which write the choice and its log rows. Focus
 * and system UI callbacks keep the screen kiosk-like: they repeatedly hide or collapse the status
 * bar, return the task to the front, and lay a touch-blocking strip over the status bar.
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
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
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
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.json.JSONException;
import org.json.JSONObject;

// vehicle selection screen; optionally asks for an odometer reading after a bus button click

public class vehicles extends Activity implements TabHost.OnTabChangeListener,View.OnClickListener  {

	/**
	 * prefs is the "Passio" store holding the current assignment (vehicle, driver, route block ids
	 * and names). prefs_default holds settings such as nonInteractiveMode, askOdometer,
	 * loginCountDown, omitLog and disableHome. updateUIonPrefs reloads both.
	 */
	SharedPreferences prefs,prefs_default;
    String TAG = "djd";
	TabHost tabHost = null;
	Button skip;
	LinearLayout scrollView;
    /**
     * Countdown state for the automatic skip. A positive value is the number of 500 ms ticks left,
     * 0 means fire the skip, and -100 means idle or cancelled. It is written from the UI thread
     * and from the countdown thread, so it is volatile.
     */
    volatile int stopMe=-100;
    /**
     * Lets the countdown thread decrement stopMe with compareAndSet. If the UI thread sets -100
     * between the read and the write, the compare fails and the cancel is not overwritten by a
     * decrement.
     */
    private static final AtomicIntegerFieldUpdater<vehicles> STOP_ME = AtomicIntegerFieldUpdater.newUpdater(vehicles.class, "stopMe");
	BroadcastReceiver br1;
	BroadcastReceiver brToast;
	BroadcastReceiver brUserData;
	BroadcastReceiver brNotif;
	BroadcastReceiver brPrefChanged;
    TextView current;
    postlog postlog;
    Typeface font;
    /**
     * The id and button text of the last clicked vehicle. They are held in fields because the
     * odometer dialog can sit between driverButtonClick and driverButtonClickProc. driverPIN
     * carries the typed odometer text, and saveLogs writes a reading row only when it is
     * non-empty.
     */
    int prevDriver=-1,clickedDriverId=-1;
    String clickedDriverName="",driverPIN="";
    /**
     * Static, so every instance shares one handle. connect2db opens it lazily and onPause closes
     * it.
     */
    public static SQLiteDatabase db;
    EditText dialogE;
    Button dialogS1,dialogS2,dialogS3;
    /**
     * isPaused starts true, so the updateUIonPrefs call made from onCreate can never open the
     * route confirmation dialog. Only pref-change broadcasts arriving after onResume can do that.
     */
    boolean nonInteractiveMode,hardwareKeyboardPlugged=false,isPaused=true,returnToAssignment;
    int dispWidth,dispHeight;
    AlertDialog infoDialog;
    boolean powerPressed=false;
    boolean recentPressed=false;
    /**
     * Retry counters for windowCloserRunnable1 and windowCloserRunnable2. Each run decrements its
     * counter and reposts itself while the counter stays positive.
     */
    int currentFocus1=0,currentFocus2=0;
    /**
     * Non-null only while the status-bar overlay is attached to the WindowManager. onPause removes
     * the overlay and clears this field.
     */
    DisablePullNotificationTouchViewGroup disablePullNotificationTouchView=null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getApplicationContext().getSharedPreferences("Passio", 0);
		prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        postlog = new postlog(this);
        // Installed as the process default, it catches failures on any thread without its own
        // handler, including the countdown thread. It sends the stack trace to checkService in the
        // "postlog" extra and then ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                throwable.printStackTrace(printWriter);
                String stacktrace="vehicles: "+result.toString();
                Log.d(TAG, "exception: " + stacktrace);
                Intent intent = new Intent(getApplicationContext(),checkService.class);
                intent.putExtra("postlog",stacktrace);
                startService(intent);
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
		// Registered here and unregistered only in onDestroy, so a "PassioUrgentStop" broadcast
		// closes this screen even while it is paused.
		br1 = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				Log.d(TAG,"PT urgently finish");
				finish();
			}
	    };
	    registerReceiver(br1, new IntentFilter("PassioUrgentStop"));
        // Read only once, here. updateUIonPrefs does not refresh nonInteractiveMode, so a later
        // settings change takes effect only on a new instance.
        nonInteractiveMode=prefs_default.getBoolean("nonInteractiveMode", false);
        returnToAssignment = getIntent().getBooleanExtra("returnToAssignment",false);
        // Window flags and requestWindowFeature must come before setContentView, because
        // requesting a window feature after the content is set throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drivers);
        // The Font Awesome typeface lets the icon buttons render glyph text, including the glyph
        // the countdown puts on the skip button.
        this.font = Typeface.createFromAsset(this.getAssets(), "FontAwesome.otf");
        ( (Button) findViewById(R.id.buttonPrefs) ).setTypeface(this.font);
        ((ToggleButton)findViewById(R.id.toggleButtonEye)).setTypeface(this.font);
        ((Button)findViewById(R.id.imageViewOOS)).setTypeface(this.font);
        ((Button)findViewById(R.id.buttonTrash)).setTypeface(this.font);
        ((Button)findViewById(R.id.buttonTraining)).setTypeface(this.font);
        ((Button)findViewById(R.id.textViewSkip)).setTypeface(this.font);

        // The screen size is cached for sizing the tab indicators and the vehicle buttons. For a
        // 1280 x 800 display, a tab is (1280-24)/7 = 179 by 80 px, and a vehicle button is
        // (1280-50)/5 = 246 by (int)(800/4.5) = 177 px.
        Display display = getWindowManager(). getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display. getMetrics(outMetrics);
        dispWidth  = outMetrics.widthPixels;
        dispHeight = outMetrics.heightPixels;

        // The dimmer covers the screen in non-interactive mode until onClick finds that the PIN
        // step has been passed.
        if (nonInteractiveMode) {
            findViewById(R.id.nonInteractiveDimmer).setVisibility(View.VISIBLE);
        }
        if (returnToAssignment) {
            findViewById(R.id.buttonPrefs).setVisibility(View.GONE);
        }
        findViewById(R.id.toggleButtonEye).setVisibility(View.GONE);

		// brUserData and brPrefChanged both listen for "PassioServicePrefChanged". The first only
		// shows a toast; the second rebuilds the skip and prompt state.
		brUserData = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				mytoast("New user data received");
			}
		};
		IntentFilter intentFilterOpc = new IntentFilter("PassioServicePrefChanged");
		registerReceiver(brUserData, intentFilterOpc);
        current=(TextView) findViewById(R.id.currentDrivertextView);
		skip = (Button) findViewById(R.id.textViewSkip);
	    brPrefChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                updateUIonPrefs(true);
            }
        };
        registerReceiver(brPrefChanged, new IntentFilter("PassioServicePrefChanged"));
        // The first call passes false, so returnToAssignment alone is enough to keep the skip
        // button hidden. Later calls from brPrefChanged pass true, and then only the assignment
        // checks decide.
        updateUIonPrefs(false);
        if (getIntent().getBooleanExtra("forceAssignBusAtReset",false)) {
            // Clears the stored flag once this screen has opened for it. updateUIonPrefs still
            // reads the intent extra of the same name, so skip stays hidden for this instance.
            prefs.edit().putBoolean("forceAssignBusAtReset",false).commit();
        }
        // tabHost and scrollView must be assigned before initTabs and onTabChanged use them.
        // setupTabs must follow initTabs because it selects tabs by index.
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
		scrollView = (LinearLayout) findViewById(R.id.horizontalScrollViewLL);
		initTabs();
        setupTabs();
	}

    @Override
    public void onClick(final View view) {
        // Only the dimmer is handled here. If the "nonInteractiveModePINpassed" flag is set, the
        // dimmer is removed; otherwise pinDialog is launched in a new task that stays out of
        // Recents.
        if (view.getId() == R.id.nonInteractiveDimmer) {
            if (prefs.getBoolean("nonInteractiveModePINpassed",false)) {
                findViewById(R.id.nonInteractiveDimmer).setVisibility(View.GONE);
            } else {
                Log.d(TAG, "login calls pinDialog");
                startActivity(new Intent(getApplicationContext(), pinDialog.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
        }
    }

    /**
     * Chooses one of three states from the current prefs: prompt for a route, hide skip, or show
     * skip and possibly run a countdown. For example, if all three ids are positive, the vehicle
     * is not out of service, there is no forced reset and loginCountDown is on, skip becomes
     * visible and a 30-tick countdown starts.
     */
    void updateUIonPrefs(boolean prefChanged) {

        prefs = getApplicationContext().getSharedPreferences("Passio", 0);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setColorScheme();
        current.setText("Current vehicle: " + prefs.getString("currentVehicleName",""));
        // A positive prompTcurrentRouteId, in interactive mode and while resumed, takes the route
        // prompt branch. If the prompt dialog is already open, it gets an update broadcast instead
        // of a second dialog being stacked on it.
        if (prefs.getInt("prompTcurrentRouteId",-1) > 0 && !nonInteractiveMode && !isPaused) {
            stopMe = -100;
            skip.setVisibility(View.INVISIBLE);
            if (prefs.getBoolean("PassioPromptDialogOpened", false)) {
                this.sendBroadcast(new Intent("PassioPromptDialog").putExtra("update", true));
            } else {
                Log.d(TAG, "vehicles: prompTforNewRoute calls routeConfirmationDialog - will start new activity");
                startActivityForResult(new Intent(getApplicationContext(), routeConfirmationDialog.class) ,3);
            }
        } else {
            // Skip stays hidden while any part of the assignment is missing (a driver, route block
            // or vehicle id of 0 or below), when out of service, on a forced reset, or on the
            // first call in returnToAssignment mode. Non-interactive mode always reaches the
            // visible branch.
            if (!nonInteractiveMode && ((!prefChanged && returnToAssignment) || prefs.getInt("currentDriverId",-1) <= 0 ||
                    prefs.getInt("currentRouteBlockId",-1) <= 0 || prefs.getInt("currentVehicleId",-1) <= 0 || prefs.getBoolean("outOfService",false) ||
                    getIntent().getBooleanExtra("forceAssignBusAtReset",false))
                ) {
                stopMe = -100;
                skip.setVisibility(View.INVISIBLE);
            } else {
                skip.setVisibility(View.VISIBLE);
                // The stopMe<0 test means a new thread starts only when no countdown is running.
                // Ticks are 500 ms apart, so a start of 3 fires after about 1.5 s and a start of
                // 30 after about 15 s.
                if ((nonInteractiveMode || prefs_default.getBoolean("loginCountDown",false)) && stopMe<0) {
                    stopMe = nonInteractiveMode ? 3 : 30;
                    new Thread(new Runnable() {
                        public void run() {
                            // Each tick sleeps, decrements, and then either fires the skip at 0 or
                            // repaints the button. The loop ends once stopMe is no longer
                            // positive, whether it reached 0 or was cancelled.
                            while (stopMe>0) {
                                try {TimeUnit.MILLISECONDS.sleep(500);
                                } catch (InterruptedException e) {}
                                int cur = stopMe;
                                if (cur > 0) STOP_ME.compareAndSet(vehicles.this, cur, cur - 1);
                                // Setting stopMe to -100 cancels the countdown. The decrement above
                                // only counts down from a positive value, so a cancel during the sleep
                                // stays at -100, which fails the > -99 test, and a cancelled
                                // countdown never triggers the skip.
                                if (stopMe<=0 && stopMe>-99) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            skipClickProc(findViewById(R.id.textViewSkip));
                                        }});
                                } else if (stopMe>=0) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                        // Alternating frames make the button blink. Starting from
                                        // 30, the value 29 shows "-29" on a filled red circle, 28
                                        // shows the play glyph in red outline, and so on down to
                                        // 1.
                                        if (stopMe % 2 == 0) {
                                            skip.setBackgroundResource(R.drawable.circle_button_red);
                                            skip.setTextColor(0xFFFF0000);
                                            skip.setText("\uf04b");
                                        } else {
                                            skip.setBackgroundResource(R.drawable.circle_button_red_fill);
                                            skip.setText("-" + stopMe);
                                            skip.setTextColor(Color.WHITE);
                                        }
                                        }});
                                }
                            }
                        }
                    }).start();
                }
            }
            Log.d(TAG, "vehicles: updateUIonPrefs finally stopMe is " + stopMe);
        }
    }

    /**
     * The dark scheme drops the kiosk layout to 25% opacity; otherwise it is fully opaque.
     */
    void setColorScheme() {
        boolean dark = prefs_default.getBoolean("schemeDark", false);
        setAlpha(findViewById(R.id.kioskLL), (dark ? 0.25f : 1.0f));
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the view at a fixed alpha. This works even
     * on API levels that lack View.setAlpha, which needs API 11.
     */
    public void setAlpha(View view, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Left empty, so the results of request 1 (pref) and request 3 (routeConfirmationDialog) are
     * ignored. Refreshes come through the broadcasts instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * addTab already made tab 0 current, and selecting the current tab does not notify the
     * listener. Switching to tab 1 with no listener and then back to tab 0 with the listener
     * attached fills the grid exactly once.
     */
    void setupTabs() {
        tabHost.setOnTabChangedListener(null);
        tabHost.setCurrentTab(1);
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(0);
    }
	
	/**
	 * Adds seven tabs that all share the content view tag0; onTabChanged filters by tab index. The
	 * order of the addTab calls must therefore match the cases of the switch there. An exception
	 * from setup is logged and tab creation goes on.
	 */
	void initTabs() {
        try {
        	tabHost.setup();
        } catch (Exception e) {
        	Log.e(TAG,"vehicles err: "+e.toString());
        }

        // Each indicator is a seventh of (width - 24) wide and a tenth of the height tall. Only
        // the green "Show all" tab also gets 10 px side margins.
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams((dispWidth-24)/7,(dispHeight+0)/10);
        LinearLayout.LayoutParams ptG = new LinearLayout.LayoutParams((dispWidth-24)/7,(dispHeight+0)/10);
        ptG.setMargins(10,0,10,0);
        TabSpec tabSpec;
        tabSpec = tabHost.newTabSpec("tag0");
        final View tabb0=LayoutInflater.from(this).inflate(R.layout.tabs_green, null);
        ((TextView) tabb0.findViewById(R.id.tabtextView)).setText("Show all");
        ((TextView) tabb0.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb0.setLayoutParams(ptG);
        tabSpec.setIndicator(tabb0);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        
		tabSpec = tabHost.newTabSpec("tag1");
        final View tabb1=LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb1.findViewById(R.id.tabtextView)).setText("ABCD");
        ((TextView) tabb1.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb1.setLayoutParams(pt);
        tabSpec.setIndicator(tabb1);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
        
        tabSpec = tabHost.newTabSpec("tag2");
        final View tabb2=LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb2.findViewById(R.id.tabtextView)).setText("EFGH");
        ((TextView) tabb2.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb2.setLayoutParams(pt);
        tabSpec.setIndicator(tabb2);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag3");
        final View tabb3=LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb3.findViewById(R.id.tabtextView)).setText("IJKL");
        ((TextView) tabb3.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb3.setLayoutParams(pt);
        tabSpec.setIndicator(tabb3);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag4");
        final View tabb4=LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb4.findViewById(R.id.tabtextView)).setText("MNOP");
        ((TextView) tabb4.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb4.setLayoutParams(pt);
        tabSpec.setIndicator(tabb4);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag5");
        final View tabb5=LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb5.findViewById(R.id.tabtextView)).setText("QRSTU");
        ((TextView) tabb5.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb5.setLayoutParams(pt);
        tabSpec.setIndicator(tabb5);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag6");
        final View tabb6=LayoutInflater.from(this).inflate(R.layout.tabs, null);
        ((TextView) tabb6.findViewById(R.id.tabtextView)).setText("VWXYZ");
        ((TextView) tabb6.findViewById(R.id.tabtextView)).setTextColor(0xffffffff);
        tabb6.setLayoutParams(pt);
        tabSpec.setIndicator(tabb6);
        tabSpec.setContent(R.id.tag0);
        tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Clears the grid and rebuilds it for the selected tab. Each case adds LIKE prefix tests;
		// SQLite LIKE ignores ASCII case, so 'a%' also matches names starting with 'A'. Names
		// starting with digits or other characters appear only under tab 0.
		scrollView.removeAllViews();		

         String addon = "";
         switch(tabHost.getCurrentTab()) {
         case 0: addon = "";
         break;
         case 1: addon = "and (name like 'a%' or name like 'b%' or name like 'c%' or name like 'd%')";
         break;
         case 2: addon = "and (name like 'e%' or name like 'f%' or name like 'g%' or name like 'h%')";
         break;
         case 3: addon = "and (name like 'i%' or name like 'j%' or name like 'k%' or name like 'l%')";
         break;
         case 4: addon = "and (name like 'm%' or name like 'n%' or name like 'o%' or name like 'p%')";
         break;
         case 5: addon = "and (name like 'q%' or name like 'r%' or name like 's%' or name like 't%' or name like 'u%')";
         break;
         case 6: addon = "and (name like 'v%' or name like 'w%' or name like 'x%' or name like 'y%' or name like 'z%')";
         break;
         }
        // read the vehicles matching the selected tab from the local db
        connect2db();
        // "where 1=1" gives every addon, each of which begins with "and", a valid place to append.
        // It also leaves tab 0's empty addon harmless.
        final String q1 = "select * from vehicles where 1=1 "+addon+" order by name;";
        Cursor c1 = db.rawQuery(q1, null);
        final int driverscount=c1.getCount();
        boolean first=false;

        // first records that the cursor already sits on row one after moveToFirst, so the first
        // button uses that row without advancing.
        if (c1 != null  ) {
        	if  (c1.moveToFirst())
        		first=true;
        	else
        		first=false;
        }
        // Each outer pass builds one vertical column of 3 rows with 5 buttons each, up to 15
        // vehicles, and adds it to the horizontal strip. The division is integer division: 20
        // vehicles give 20/15 = 1, so two columns and 30 slots with 10 left blank; 7 vehicles give
        // one column.
        for (int j = 0; j<=Math.round(driverscount/15);j++) {
            final LinearLayout long_layout = new LinearLayout(getApplicationContext());
            long_layout.setOrientation(LinearLayout.VERTICAL);

            for  (int i = 0 ; i < 3 ; i++) {
                    final View layout = getLayoutInflater().inflate(R.layout.drivers_horizontal_5, null);
                    LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams((dispWidth-50)/5,(int)(dispHeight/4.5));
                    p1.setMargins(5, 5, 5, 5);
                    ((Button)layout.findViewById(R.id.button2)).setLayoutParams(p1);
                    ((Button)layout.findViewById(R.id.button3)).setLayoutParams(p1);
                    ((Button)layout.findViewById(R.id.button4)).setLayoutParams(p1);
                    ((Button)layout.findViewById(R.id.button5)).setLayoutParams(p1);
                    ((Button)layout.findViewById(R.id.button6)).setLayoutParams(p1);
                    ((Button)layout.findViewById(R.id.button2)).setIncludeFontPadding(false);
                    ((Button)layout.findViewById(R.id.button2)).setPadding(0,0,0,0);
                    ((Button)layout.findViewById(R.id.button3)).setIncludeFontPadding(false);
                    ((Button)layout.findViewById(R.id.button3)).setPadding(0,0,0,0);
                    ((Button)layout.findViewById(R.id.button4)).setIncludeFontPadding(false);
                    ((Button)layout.findViewById(R.id.button4)).setPadding(0,0,0,0);
                    ((Button)layout.findViewById(R.id.button5)).setIncludeFontPadding(false);
                    ((Button)layout.findViewById(R.id.button5)).setPadding(0,0,0,0);
                    ((Button)layout.findViewById(R.id.button6)).setIncludeFontPadding(false);
                    ((Button)layout.findViewById(R.id.button6)).setPadding(0,0,0,0);
                    // With exactly one vehicle, its button is clicked automatically 250 ms after
                    // posting. first is still true only while the first row is built, so just that
                    // one button is scheduled.
                    if  (first && driverscount == 1)
                    	layout.findViewById(R.id.button2).postDelayed(new Runnable() {
                    	    @Override
                    	    public void run() {
                    	    	driverButtonClick((Button)layout.findViewById(R.id.button2));
                    	    }
                    	}, 250);
                    // Fills buttons 2 to 6 of the row from consecutive cursor rows. Each nested
                    // moveToNext stops at the end of the results, leaving the remaining buttons
                    // without text or tag. The tag holds the vehicle id that driverButtonClick
                    // reads.
                    if  (first || c1.moveToNext()) {
                        first=false;
                    	int id = c1.getInt(c1.getColumnIndex("id"));
                    	String name = c1.getString(c1.getColumnIndex("name"));
                    	((Button)layout.findViewById(R.id.button2)).setText(name);
                    	((Button)layout.findViewById(R.id.button2)).setTag(id );
                    	if (c1.moveToNext()) {
                        	id = c1.getInt(c1.getColumnIndex("id"));
                        	name = c1.getString(c1.getColumnIndex("name"));
                        	((Button)layout.findViewById(R.id.button3)).setText(name);
                        	((Button)layout.findViewById(R.id.button3)).setTag(id );
	                    	if (c1.moveToNext()) { 
	                    		id = c1.getInt(c1.getColumnIndex("id"));
	                            name = c1.getString(c1.getColumnIndex("name"));
	                            ((Button)layout.findViewById(R.id.button4)).setText(name);
	                            ((Button)layout.findViewById(R.id.button4)).setTag(id );
		                    	if (c1.moveToNext()) {
		                    		id = c1.getInt(c1.getColumnIndex("id"));
		                            name = c1.getString(c1.getColumnIndex("name"));
		                            ((Button)layout.findViewById(R.id.button5)).setText(name);
		                            ((Button)layout.findViewById(R.id.button5)).setTag(id );
			                    	if (c1.moveToNext()) {
				                		id = c1.getInt(c1.getColumnIndex("id"));
			                            name = c1.getString(c1.getColumnIndex("name"));
			                            ((Button)layout.findViewById(R.id.button6)).setText(name);
			                            ((Button)layout.findViewById(R.id.button6)).setTag(id );
			                        } 
		                    	}
	                        }                        	
                        }
                    }
    			long_layout.addView(layout);
            }
            scrollView.addView(long_layout);
        }

        c1.close();
	}
	
	/**
	 * Shared by the countdown, the autoReturnToCount broadcast and skipClick. The skip button logs
	 * all three records and opens loader unless in returnToAssignment mode, then closes. The prefs
	 * button opens pref with request code 1 and a fade transition.
	 */
	void skipClickProc(View v) {
        if (v == findViewById(R.id.textViewSkip)) {
            saveLogs(true);
            if (!returnToAssignment) {
                startActivity(new Intent(getApplicationContext(), loader.class));
            }
            finish();
        } else if (v == findViewById(R.id.buttonPrefs)) {
            Intent intentP = new Intent(getApplicationContext(), pref.class);
            startActivityForResult(intentP,1);
            overridePendingTransition(R.anim.fade_right_top,
                    R.anim.fade_stay);
        }    		
	}

	/**
	 * The skip button's clickable flag is turned off so that a second tap cannot start a second
	 * skip. Any visible countdown is hidden and cancelled before the action runs.
	 */
	public void skipClick(final View v) {
        if (v == findViewById(R.id.textViewSkip)) {
            ((TextView) findViewById(R.id.textViewSkip)).setClickable(false);
        }
        if (skip.getVisibility() == View.VISIBLE) {
            skip.setVisibility(View.INVISIBLE);
            stopMe = -100;
        }
        // Property animators need API 11. Older devices act at once; newer ones play a 300 ms
        // bounce from 0.8 to full scale and act when the X-scale animation ends.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            skipClickProc(v);
        } else {
            AnimatorSet animSetB = new AnimatorSet();
            ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY",0.8f, 1);
            anim1B.setDuration(300);
            ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1);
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
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animSetB.play(anim1B).with(anim2B);
            animSetB.start(); }
    }	
	
	/**
	 * Blank grid buttons carry no tag and are ignored, as is a tag of 0. Otherwise the countdown
	 * is cancelled, the vehicle is remembered and driverPIN is reset. Without askOdometer the
	 * selection is saved at once; with it, a dialog asks for the reading first.
	 */
	public void driverButtonClick(View v) {
        if (v.getTag() != null) {
            if (skip.getVisibility() == View.VISIBLE) { skip.setVisibility(View.INVISIBLE); stopMe=-100; }
            int i = (Integer) v.getTag();
            if (i != 0) {
                clickedDriverId = i;
                clickedDriverName = ((Button) v).getText().toString();
                driverPIN = "";
                if (!prefs_default.getBoolean("askOdometer", false)) {
                    driverButtonClickProc();
                } else {
                    final View v1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.iddialogview, null);
                    ((TextView) v1.findViewById(R.id.textView4)).setText("Input Vehicle Odometer miles");
                    dialogE = (EditText) v1.findViewById(R.id.editTextPaxLoad);
                    dialogE.setInputType(0x00002000);
                    dialogE.setText("");
                    try {
                        Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                        mCursorDrawableRes.setAccessible(true);
                        mCursorDrawableRes.set(dialogE, 0); //This sets the cursor resource ID to 0 or @null which will make it visible on white background
                    } catch (Exception ex) {
                    }
                    dialogS1 = (Button) v1.findViewById(R.id.paxloadDialogOk);
                    dialogS2 = (Button) v1.findViewById(R.id.paxloadDialogCancel);
                    dialogS3 = (Button) v1.findViewById(R.id.buttonDebugFastEnter);
                    // Multiplying by zero discards the button drawable's own colors, and the add
                    // term paints it one flat color: green for OK, red for Cancel.
                    dialogS1.getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0x0000ff00));
                    dialogS2.getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0x00ff0000));
                    dialogE.setRawInputType(3 | 32);

                    // OK proceeds only with non-empty trimmed text, which stays in driverPIN for
                    // saveLogs. Empty input shows a toast and leaves the dialog open.
                    dialogS1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            driverPIN = dialogE.getText().toString().trim();
                            if (!driverPIN.equals("")) {
                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                                        INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                infoDialog.dismiss();
                                driverButtonClickProc();
                            } else
                                mytoast("Type something useful!");
                        }
                    });
                    // Cancel still saves the selection, but driverPIN stays empty, so no odometer
                    // row is logged. Dismissing the dialog with back saves nothing, because no
                    // cancel listener is set.
                    dialogS2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                                    INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            infoDialog.dismiss();
                            driverButtonClickProc();
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(v1);
                    infoDialog = builder.create();
                    infoDialog.setCancelable(true);
                    infoDialog.show();

                    // onResume sets this flag when a hardware keyboard is reported. Here the flag
                    // is cleared and the input method picker is shown once. powerPressed is set so
                    // that windowCloserRunnable1 skips its close-system-dialogs broadcast until
                    // the next key event resets the flag.
                    if (hardwareKeyboardPlugged) {
                        hardwareKeyboardPlugged = false;
                        powerPressed = true;
                        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imeManager.showInputMethodPicker();
                        Toast.makeText(this, "USB device detected. Turn OFF hardware keyboard to enable soft keyboard!", Toast.LENGTH_LONG).show();
                    } else {
                        // Without a hardware keyboard, the soft keyboard is forced visible so the
                        // reading can be typed straight away.
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.
                                        SOFT_INPUT_STATE_VISIBLE);
                        InputMethodManager imm1;
                        imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }
        }
	}

    /**
     * The vehicle is committed synchronously before saveLogs because saveLogs reads
     * currentVehicleId back for the odometer JSON. Outside returnToAssignment mode, the drivers
     * screen follows.
     */
    void driverButtonClickProc() {
        current.setText("Current vehicle: "+clickedDriverName);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("currentVehicleName", clickedDriverName);
        ed.putInt("currentVehicleId", clickedDriverId);
        ed.commit();
        saveLogs(false);
        if (!returnToAssignment) {
            Intent intentP = new Intent(getApplicationContext(), drivers.class);
            startActivity(intentP);
            overridePendingTransition(R.anim.fadein,
                    R.anim.fadeout);
        }
        finish();
    }

    /**
     * Nothing is written when omitLog is set, and sendService is not started either. true writes
     * rows of types 10, 11 and 12 without a uid; false writes a single type 11 row whose uid is
     * the current timestamp.
     */
    void saveLogs(boolean busDriverRouteAlltogether) {
        if (!prefs_default.getBoolean("omitLog", false)) {
            // A timestamp with milliseconds, such as "2000-01-01 12:00:00.123" in that pattern,
            // serves as the row uid.
            SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.getDefault());
            connect2db();
            if (busDriverRouteAlltogether) {
                db.execSQL("insert into logs (type) values (10)");
                db.execSQL("insert into logs (type) values (11)");
                db.execSQL("insert into logs (type) values (12)");
            } else {
                db.execSQL("insert into logs (uid,type) values (\"" + _sdfWatchUID.format(new Date()) + "\",11)");
            }
            // The reading is stored as a type 19 row, with every double quote in its JSON turned
            // into a backtick. For example, {"type":"bus","id":42,"odometerReading":"12345"}
            // becomes {`type`:`bus`,`id`:42,`odometerReading`:`12345`}.
            if (!driverPIN.equals("")) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "bus");
                    json.put("id", prefs.getInt("currentVehicleId", -1));
                    json.put("odometerReading", driverPIN);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // the reading is typed by the user, so it is bound instead of concatenated
                String jsonValue = json.toString().replaceAll("\"", "`");
                String s = "insert into logs (uid,type,json) values (?,19,?)";
                db.execSQL(s, new Object[]{_sdfWatchUID.format(new Date()), jsonValue});
                Log.d(TAG, "vehicle saveLogs: " + s + " " + jsonValue);
            }
            // After logging, sendService is started with fastUpdateDeviceStatus so the new rows
            // get picked up.
            getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
        }
    }

    /**
     * Reuses the static handle while it is open. Otherwise it opens passio.db from the app's
     * database directory for reading and writing. If the handle is still missing or closed, it
     * posts a remote log, broadcasts "PassioServiceStop", shows a toast and finishes.
     */
    void connect2db() {
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(getDatabasePath("passio.db").getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            if (db == null || (db != null && !db.isOpen())) {
                postlog.post("Vechicle: db null, send stops");
                sendBroadcast(new Intent("PassioServiceStop"));
                Log.d(TAG, "DB not opens!");
                mytoast("Database fail\nTry again");
                finish();
            }
        }
    }

    /**
     * Reopens the database that onPause closed. brToast and brNotif are registered here and
     * unregistered in onPause, so they act only while this screen is in front.
     */
    @Override
	protected void onResume() {
		connect2db();
		brToast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
                if (arg1.getStringExtra("toast") != null)
                    mytoast(arg1.getStringExtra("toast"));
			}
		};
		IntentFilter intentFilterOpc = new IntentFilter("PassioServiceToast");
		registerReceiver(brToast, intentFilterOpc);
        brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
        		// An autoReturnToCount broadcast triggers the skip only while the skip button is
        		// visible, which updateUIonPrefs allows only when the assignment is complete or in
        		// non-interactive mode.
        		if (arg1.getBooleanExtra("autoReturnToCount",false)) {
                    Log.d(TAG, "vehicles: got autoReturnToCount intent, skip.getVisibility()==View.VISIBLE? " + (skip.getVisibility() == View.VISIBLE));
                    if (skip.getVisibility() == View.VISIBLE) {
                        skipClickProc(findViewById(R.id.textViewSkip));
                    }
        		}
            }
        };
        IntentFilter intFilt3 = new IntentFilter("PassioServiceDone");
        registerReceiver(brNotif, intFilt3);
        hardwareKeyboardPlugged = getResources().getConfiguration().hardKeyboardHidden == 1;

        // isPaused is cleared before the system UI setup because windowCloserRunnable2 and
        // onSystemUiVisibilityChangeProc only act while it is false.
        isPaused=false;
        if (Build.VERSION.SDK_INT >= 11) {  // Android 3.0 Honeycomb
            // Only on devices that report a navigation bar is a visibility listener installed. It
            // is also called once with 0 to start collapsing immediately.
            if (new DeviceSpec().GetNavigationBarHeight(getApplicationContext()) > 0) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        onSystemUiVisibilityChangeProc(visibility);
                    }
                });
                onSystemUiVisibilityChangeProc(0);
            }
        }
        // On Lollipop and later with disableHome, the status-bar overlay is added and the top bar
        // is padded by half its height. A 48 px status bar gives 24 px of padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && prefs_default.getBoolean("disableHome",true)) {
            int r = disablePullNotificationTouch(getApplicationContext());
            if (r > 0) findViewById(R.id.topBarRL).setPadding(0, r/2, 0, 0);
        }
		super.onResume();
	}
    @Override
    protected void onPause() {
        // In non-interactive mode the countdown is left running, so the skip can still fire while
        // paused. In interactive mode leaving the screen cancels it.
        if (!nonInteractiveMode) stopMe = -100;
        if (brToast != null) unregisterReceiver(brToast);
        try { unregisterReceiver(brNotif); } catch (Exception e) { e.printStackTrace(); }
        // The database is closed on every pause, and isPaused is set to stop the
        // windowCloserRunnable2 loop. The overlay is a separate window, so it must be removed here
        // or it would keep covering the status bar after this screen leaves.
        if (db!=null && db.isOpen()) db.close();
        isPaused=true;
        if (disablePullNotificationTouchView != null) {
            ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView(disablePullNotificationTouchView);
            disablePullNotificationTouchView=null;
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
    	// These three receivers were registered in onCreate, so they are released only here.
    	// brPrefChanged is unregistered inside a try.
    	if (br1!=null) unregisterReceiver(br1);
    	try { unregisterReceiver(brPrefChanged); } catch (Exception e) { e.printStackTrace(); }
    	if (brUserData!=null) unregisterReceiver(brUserData);
    	super.onDestroy();
    }

    /**
     * Posts to the UI thread, so receivers and the countdown thread can call it.
     */
    void mytoast(final String s) {
		runOnUiThread(new Runnable() {
		public void run() {
				Toast toast = Toast.makeText(getApplicationContext(),s, Toast.LENGTH_SHORT);
				toast.show();
			}});
	}
	
    /**
     * Reopens login with the backFromDrivers extra and a reverse fade, then closes this screen.
     */
    void returnToLogin() {
        Intent intentP = new Intent(getApplicationContext(), login.class);
  		  intentP.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
        intentP.putExtra("backFromDrivers", true);
  		  startActivity(intentP);
  		  overridePendingTransition(R.anim.fade_back,
  	                R.anim.fade_back_exit);
  		  finish();
    }

    /**
     * Back never leaves directly in the normal flow; it asks before returning to login. In
     * returnToAssignment mode it closes at once if a vehicle is stored, and otherwise asks. Every
     * key returns false from this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean ret=false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (!returnToAssignment) {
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
            } else {
                if (prefs.getInt("currentVehicleId",-1)>0)
                    finish();
                else
                    new AlertDialog.Builder(this)
                    .setTitle("Come back?")
                    .setMessage("You have not selected bus.")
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
		}
	return ret;
	}

	/**
	 * A visibility of 0 means the system bars came back. The counter is armed with 30 retries
	 * unless a loop is already counting, and the collapse runnable starts after 300 ms; at 500 ms
	 * per retry that covers about 15 s. Any non-zero visibility zeroes the counter, so the loop
	 * stops.
	 */
	void onSystemUiVisibilityChangeProc(int visibility) {
        // only proceed if we are in full screen mode
        currentFocus2 = (visibility > 0) ? 0 : ((currentFocus2 > 0) ? currentFocus2 : 30);
        if (!isPaused && visibility == 0 && prefs_default.getBoolean("disableHome",true)) {
            windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
        }
	}
	
    @Override
	public void onAttachedToWindow() {
        // Only on API level 10 with disableHome does the window become a keyguard dialog type and
        // the keyguard get disabled through a KeyguardLock.
        if (prefs_default.getBoolean("disableHome",true) && Build.VERSION.SDK_INT==10) {
          this.getWindow().setType(
                  WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
          KeyguardManager.KeyguardLock mLock = mKeyGuardManager
                  .newKeyguardLock("keyguard");
          mLock.disableKeyguard();  
        }
	    super.onAttachedToWindow();
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The flags record only the most recent key, so any other key clears powerPressed. Power
        // is always consumed here, and key code 251 is returned false without being dispatched.
        powerPressed=(event.getKeyCode() == KeyEvent.KEYCODE_POWER);
        recentPressed=(event.getKeyCode() == KeyEvent.KEYCODE_MENU);
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return true;
        } else if (event.getKeyCode() == 251) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }
	
    /**
     * Runs while the window lacks focus. Below API 21 it closes system dialogs unless power was
     * pressed, and it hides the status bar. Below 21 it also closes the Recents screen if that is
     * the top task; from 21 on it moves this task to the front. A counter of 3 gives three runs:
     * 10 ms after focus loss, then twice more 300 ms apart.
     */
    private Handler windowCloseHandler1 = new Handler();
    private Runnable windowCloserRunnable1 = new Runnable() {
      @Override
      public void run() {
          if (Build.VERSION.SDK_INT < 21 && !powerPressed) {
              Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
              sendBroadcast(closeDialog);
          }
          // loop while not inFocus, back to onWindowFocusChanged
          if (Build.VERSION.SDK_INT >= 11)
              getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);

          // close the recents screen if it is on top
          if (Build.VERSION.SDK_INT < 21) {
              ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
              // Asks for only the single top running task and reads its top activity.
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
          currentFocus1--;
          if (currentFocus1>0)
              windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
      }
    };
    private Handler windowCloseHandler2 = new Handler();
    /**
     * From API 21 on, it collapses the notification panels through StatusBarManager found by
     * reflection, logging any failure. It repeats every 500 ms while resumed and while
     * currentFocus2 stays positive.
     */
    private Runnable windowCloserRunnable2 = new Runnable() {
      @Override
      public void run() {
          if (!isPaused) {
              if (Build.VERSION.SDK_INT >= 21) {
                  Object statusBarService = getSystemService("statusbar");
                  Class<?> statusBarManager = null;
                  try {
                      statusBarManager = Class.forName("android.app.StatusBarManager");
                  } catch (Exception e) {
                      Log.e(TAG, "" + e);
                  }
                  Method collapseStatusBar = null;
                  try {
                      if (Build.VERSION.SDK_INT > 16) {
                          collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                      } else {
                          collapseStatusBar = statusBarManager.getMethod("collapse");
                      }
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
              currentFocus2--;
              if (!isPaused && currentFocus2>0)
                  windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
          }
      }
    };
    @Override
	public void onWindowFocusChanged(boolean hasFocus)  {
	    super.onWindowFocusChanged(hasFocus);
	    // Losing focus arms three retries unless a count is already running; regaining focus sets
	    // 0, so the next run stops the loop.
	    currentFocus1 = (hasFocus) ? 0 : ((currentFocus1 > 0) ? currentFocus1 : 3);
	    if(!hasFocus && prefs_default.getBoolean("disableHome",true)) {
            windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
	    } else if (hasFocus && Build.VERSION.SDK_INT > 13) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
	    }
    }

    // covers the status bar with a touch-intercepting overlay so the notification shade cannot be pulled down;
    // returns the status bar height, or 0 when no overlay was added
    private int disablePullNotificationTouch(Context context) {
        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // The overlay is a system error window at the top of the screen. It is not focusable and
        // not touch modal, so touches outside it reach the app. Its height is the platform's
        // status_bar_height dimension.
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        // Draws over status bar
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) result = context.getResources().getDimensionPixelSize(resourceId);
        if (result <= 0) { return 0; } else {
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            localLayoutParams.height = result;
            localLayoutParams.format = PixelFormat.TRANSPARENT;
            disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
            manager.addView(disablePullNotificationTouchView, localLayoutParams);
        }
        return result;
    }
    /**
     * Has no children, so onLayout does nothing. Intercepting every touch makes the strip over the
     * status bar claim the touches that land on it.
     */
    public class DisablePullNotificationTouchViewGroup extends ViewGroup {
        public DisablePullNotificationTouchViewGroup(Context context) {  super(context); }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) { }
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercepted touch!
            return true;
        }
    }
}
