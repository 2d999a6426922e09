/*
 * Runs a driver's options screen on a vehicle device. It shows the current driver, route, vehicle,
 * capacity, clock, GPS text and passenger load from shared preferences. From it the driver can
 * check out, put the vehicle in or out of service with a reason, correct the load, fix the clock
 * via NTP and install a downloaded update. State lives in two preference stores and a static
 * SQLite handle that most methods reopen through connect2db; events become rows of the logs table
 * with numeric type codes, and a background sending service is started or sent broadcasts to
 * forward them. onCreate builds the reason spinner and battery receiver, onResume registers the
 * service receivers and refreshes the labels, and onPause undoes the per-resume registrations,
 * while focus, key and system-UI callbacks keep the screen in front and a handler counts down to a
 * shutdown after external power is lost.
 */
package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.applidium.shutterbug.FetchableImageView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick, onLongClick and onItemSelected serve all of this screen's views, telling the source
 * apart by comparing the passed view with stored fields or with findViewById results.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class assignment extends Activity implements View.OnLongClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    String               TAG = "djd";

    /**
     * Static so it outlives a single instance. onCreate sets it and onDestroy clears it, which
     * lets onCreate drop a second launch carrying the OOS extra while another instance is alive.
     */
    private static boolean activityStarted = false;

    /**
     * Runtime state shared with the services: driver, vehicle, route, pax load, time shift and
     * firmware file names. updateUIonPrefs fetches it again before each refresh so values written
     * elsewhere are seen.
     */
    SharedPreferences    prefs;

    /**
     * User settings from the default preference store, read as feature flags such as disableHome,
     * newOosFlow, omitLog and dcTimeout, each with its default given at the call.
     */
    SharedPreferences    prefs_default;

    /**
     * Screen size in pixels, measured once in onCreate; it sizes the begin-route button and places
     * the first tutorial step.
     */
    int                  dispWidth;

    int                  dispHeight;

    /**
     * One handle shared by every instance. connect2db opens it on demand, while updateUIonPrefs
     * and onDestroy close it, so code that queries has to call connect2db first.
     */
    public static
    SQLiteDatabase       db;

    /**
     * Twelve-hour format with an AM/PM marker, e.g. 03:07 PM, used by the on-screen clock and the
     * battery state text.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("hh:mm a",Locale.getDefault());

    /**
     * Bobbing animation of the update button. It stays null until animateBlink starts it, and its
     * isRunning state tells fwTask and onLongClick whether there is anything to cancel.
     */
    AnimatorSet          animSetBlink = null;

    TextView             title;

    TextView             copyright;

    Button               buttonUpload;

    Button               buttonBeginRoute;

    Button               buttonPaxLoad;

    TextView             textviewPaxLoad;

    Button               clockButton;

    ImageButton          updateButton;

    TextView             textViewClockA;

    TextView             textViewGPS;

    TextView             lastUploaded;

    TextView             logTextView;

    TextView             textViewTotalcap;

    Button               buttonCurrentVehicle;

    /**
     * Parallel to OOSids: the same index gives a reason's display name and its incident id. Once
     * onCreate finds reasons, the last slot holds a blank entry paired with id 0.
     */
    String[]             OOSitems;

    /**
     * Stays null when the incidents table has no out-of-service rows; OOSitems is then empty and
     * checkOutOfService doesn't open the spinner.
     */
    Integer[]            OOSids;

    /**
     * Holds the pax-load dialog so the OK and Cancel branches of onClick can dismiss it after
     * hiding the keyboard.
     */
    AlertDialog          infoDialog;

    Button               dialogS1;

    Button               dialogS2;

    Button               dialogS3;

    /**
     * OK button of the pax-load dialog. It is rebound each time the dialog is inflated, and
     * onClick matches it by identity.
     */
    Button               dialogB1;

    /**
     * Cancel button of the pax-load dialog; it closes the dialog without saving.
     */
    Button               dialogB2;

    /**
     * Number field of the current dialog; pindigitsOCL appends digits to it.
     */
    EditText             dialogE;

    /**
     * Digits typed since the last Enter. dispatchKeyEvent collects them and hands them to
     * checkBarcode when Enter arrives.
     */
    String               barcode = "";

    boolean              hardwareKeyboardPlugged = false;

    /**
     * Set just before the package installer is launched, so the next onWindowFocusChanged skips
     * the bring-to-front handling once and then clears the flag.
     */
    boolean              pauseHomeProtectionOnce = false;

    /**
     * True from a confirmed driver checkout until the next checkOut(false). While it is set,
     * checkOut asks whether to put the bus out of service, and checkOutOfService doesn't open the
     * reason spinner.
     */
    boolean              need2checkout           = false;

    /**
     * Current blink of the unread-message counter, kept so flashNewMessagesIndicator can stop it
     * when the count drops to zero.
     */
    Animation            newMsgAnim              = null;

    /**
     * Tutorial overlay. toggleShowCase creates it lazily and sets it back to null when it is
     * removed from mainRL.
     */
    ShowcaseView         showCaseView            = null;

    /**
     * Read once in onCreate; while true, updateUIonPrefs never starts the route confirmation
     * prompt.
     */
    boolean              nonInteractiveMode      = false;

    /**
     * Shutdown warning built by mHandler on message 8. The battery receiver cancels it when power
     * returns or a new unplug is seen.
     */
    AlertDialog          DCpowerAlertDialog      = null;

    /**
     * Starts true and is false only between onResume and onPause. The route prompt and the
     * status-bar collapse loop check it.
     */
    boolean              isPaused                = true;

    /**
     * Refreshed on every key event in dispatchKeyEvent. While the last key was power,
     * windowCloserRunnable1 skips closing system dialogs.
     */
    boolean              powerPressed = false;

    boolean              recentPressed = false;

    /**
     * Remaining runs of windowCloserRunnable1. It is set to 3 when focus is lost, so the runnable
     * fires at about 10, 310 and 610 ms and then stops.
     */
    int                  currentFocus1 = 0;

    /**
     * Remaining runs of windowCloserRunnable2. It is set to 30 when the system bars appear, giving
     * up to 30 collapse attempts half a second apart, and zeroed when a nonzero visibility is
     * reported.
     */
    int                  currentFocus2 = 0;

    /**
     * Logo view, looked up only when the logo preference is above 0.
     */
    FetchableImageView   logoImg;

    /**
     * Minute-tick receiver, created in onStart and unregistered in onStop.
     */
    BroadcastReceiver    _clockbroadcastReceiver;

    /**
     * Status-bar blocking overlay. It is non-null only while attached to the window manager, which
     * onPause checks before removing it.
     */
    DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;

    // appends the digit stored in the tag of the pressed key to the dialog input
    View.OnClickListener pindigitsOCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -2 is the result when the view's tag is missing or not a number, so the d >= 0 test
            // appends nothing. A tag of "7" appends 7 to the current text.
            int d = -2;
            try {
                d = Integer.parseInt( (String) v.getTag() );
            } catch( Exception e ) {}
            if( d >= 0 )
                dialogE.setText( "" + dialogE.getText() + d );
        }
    };

    /**
     * Sets up the screen once per instance. Order matters: the window features are requested
     * before setContentView, as the framework requires, and the database is opened before the
     * incidents query. The crash flag left by a previous run is checked last.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A launch asking for OOS while an instance already exists closes at once. The flag is set
        // only after this check, so the first launch always proceeds.
        if( activityStarted && getIntent()!=null && getIntent().getBooleanExtra("OOS",false) ) {
            Log.d(TAG,"assignment finish cuz activityStarted and OOS");
            finish();
            return;
        }
        activityStarted = true;

        Log.d( TAG, "assignment started, SDK="+Build.VERSION.SDK+", DEBUG mode false" );

        // Replaces the process-wide handler, so an uncaught exception on any thread ends the app.
        // Before the process ends, its stack trace is handed to checkService under the postlog
        // extra.
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Writer result                       = new StringWriter();
                PrintWriter printWriter             = new PrintWriter(result);
                throwable.printStackTrace(printWriter);
                String stacktrace                           = "assign: " + result.toString();

                // A substring match, so a ClassCastException anywhere in the trace sets the flag
                // that the next onCreate turns into the reset dialog. commit() writes
                // synchronously, so the flag is stored before the process is ended below.
                if ( stacktrace.contains("CastException")   ) {
                    Log.e( TAG, "CastException in preferences! " );
                    prefs.edit().putBoolean("CastException",true).commit();
                    Log.d( TAG, "flag CastException saved." );
                    stacktrace                              = "fixed! " + stacktrace;
                }
                else
                    Log.d( TAG, "exception: " + stacktrace );
                // The trace travels in the postlog extra of a checkService start; System.exit and
                // killProcess then end the process.
                Intent intent                           = new Intent( getApplicationContext(), checkService.class );
                intent.putExtra( "postlog", stacktrace );
                startService   ( intent );
                System.exit (0);
                android.os.Process.killProcess( android.os.Process.myPid() );
            }
        });

        // Mode 0 is MODE_PRIVATE, so the named file is readable only by this app.
        prefs         = getApplicationContext().getSharedPreferences("Passio", 0);

        prefs_default   = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The fullscreen setting defaults to true. requestWindowFeature must run before
        // setContentView, otherwise the framework throws.
        if( prefs_default.getBoolean("fullscreen",true) ) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            requestWindowFeature( Window.FEATURE_NO_TITLE );
        }
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.assignment);

        nonInteractiveMode = prefs_default.getBoolean( "nonInteractiveMode", false );

        // Measured from the default display.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        dispWidth  = metrics.widthPixels;
        dispHeight = metrics.heightPixels;

            title             = (TextView) findViewById(R.id.textView3);
            title.setTypeface( Typeface.createFromAsset( getAssets(), "FontAwesome.otf" ) );
            copyright         = (TextView) findViewById(R.id.textView7);
            buttonUpload      = (Button  ) findViewById(R.id.buttonUpload);
            buttonBeginRoute  = (Button  ) findViewById(R.id.buttonBeginRoute);
            buttonPaxLoad     = (Button  ) findViewById(R.id.buttonPaxLoad);
            textviewPaxLoad   = (TextView) findViewById(R.id.textViewPaxLoad);
            buttonCurrentVehicle =(Button) findViewById(R.id.textViewCurrentVehicle);
            clockButton       = (Button  ) findViewById(R.id.buttonClock);
            updateButton      = (ImageButton  ) findViewById(R.id.buttonUpdate);
            textViewClockA    = (TextView) findViewById(R.id.textViewClockA);
            textViewGPS       = (TextView) findViewById(R.id.textViewGPS);
            lastUploaded      = (TextView) findViewById(R.id.textViewLastUploaded);
            logTextView       = (TextView) findViewById(R.id.logTextView);
            textViewTotalcap  = (TextView) findViewById(R.id.textViewTotalcap);

            // Empty until the query below finds reasons, so the OOSitems.length check in
            // checkOutOfService sees zero rather than a null.
            OOSitems          = new String[] {};

        connect2db(false);

        // Loads every incident flagged as an out-of-service reason to fill the reason spinner.
        String q1 = "select * from incidents where outOfService=1";
        Cursor c1 = db.rawQuery(q1, null);
        if( c1.getCount()>0 && c1!=null ) {
            if ( c1.moveToFirst() ) {
                List<String >names = new ArrayList<String >();
                List<Integer>ids   = new ArrayList<Integer>();
                do {
                    names.add( c1.getString(c1.getColumnIndex("name")) );
                    ids.add( c1.getInt(c1.getColumnIndex("id")) );
                } while (c1.moveToNext());
                // The blank entry with id 0 goes last, and initSpinner selects index length-1.
                // With two reasons the arrays become [A, B, blank] and [idA, idB, 0], and the
                // spinner starts on index 2.
                names.add( "   ");    ids.add(0);
                OOSitems = new String[names.size()];    names.toArray( OOSitems );
                OOSids   = new Integer[ids.size() ];    ids.toArray(   OOSids );
                // Each reason is rendered with the out-of-service spinner item layout; the prompt
                // set next titles the dropdown.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.enroute_oos_spinner_item, OOSitems );
                (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).setAdapter( adapter );
                (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).setPrompt( "Select Reason for Out of Service" );
                initSpinner();
            }
        }
        // Closed after the query whether or not it returned rows.
        c1.close();

        // The same receiver listens to a custom battery action and to the system one.
        // ACTION_BATTERY_CHANGED is sticky, so the last battery state arrives right after
        // registration. The single unregisterReceiver in onDestroy removes both filters.
        this.registerReceiver(this.BatteryInfo, new IntentFilter("android.intent.action.BATTERY_CHANGEDpassio" ) );
        this.registerReceiver(this.BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED) );

        ((TextView) findViewById( R.id.assignmentTitle  )).setText(Html.fromHtml("<b>En-Route</b><br>options screen") );

        // Long-pressing the update button ignores the offered firmware instead of installing it.
        updateButton.setOnLongClickListener(this);

        // logo from the server
        if( prefs.getInt("logo",0)>0 ) {
            // The request is built from the stored server base, API level, user id and access
            // token; FetchableImageView loads the result into the view.
            logoImg          = ( FetchableImageView ) findViewById(R.id.logoImg);
            String ls        = prefs.getString("serverSSL", "https://transit-server.example" )
                               + prefs.getString( "apilevel"      , "" )
                               + "/api.php?action=binary&type=user&id=" + prefs.getInt( "userId" , -1 )
                               + "&field=logo&accessToken=" + prefs.getString("token", "" );
            logoImg.setImage( ls, null );
        }


        // The begin-route button becomes a square a quarter of the screen wide, e.g. 200 x 200 px
        // on an 800 px display.
        float bBR = (float)(dispWidth*0.25);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( (int)bBR, (int)bBR);
        buttonBeginRoute.setLayoutParams(p);
        float f = (float)(dispWidth*0.001);

        // Shown load = server count plus local correction. The OK handler stores correction =
        // entered − paxLoad, so with paxLoad 12 and 15 entered the correction is 3 and the sum is
        // 15.
        buttonPaxLoad.setText(""+(prefs.getInt("paxLoadAdjustment",0) +
                                  prefs.getInt("paxLoad"          ,0)));

        // The sending service writes this value; brNotif refreshes the label on every toast
        // broadcast.
        lastUploaded.setText("Last uploaded: "+prefs.getString("postLocationUpdated","never") );

        ((TextView) findViewById(R.id.textViewVersion)).
                setText  ("Ver."+prefs.getString ("version"   ,"unknown") + ", " +
                                 prefs.getString( "deviceName","unknown") );

        ((TextView) findViewById( R.id.textViewVersion )).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setText  ("" +prefs.getString ("version"   ,"unknown") + ", " +
                                                prefs.getString( "deviceName","unknown") +", "+
                                                prefs.getString( "hardwareName","[relogin]") +", ID: "+
                                                prefs.getInt   ( "deviceId"  , -1) );
            }
        } );

        String s = "GPS: ";
        // Devices without a GPS receiver say so here. Otherwise updateUIonPrefs later replaces the
        // text with the stored location string.
        if( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) )
            s+="No GPS sensor.";
        else
            s+="retrieving...";

        textViewGPS.setText(s);

        // The uncaught-exception handler writes this flag. It is cleared before the dialog opens,
        // so choosing Later drops it and the dialog appears only once per crash.
        if ( prefs.getBoolean("CastException",false) ) {
            prefs.edit().putBoolean("CastException",false).commit();
            Log.d(TAG,"flag CastException!");
			new AlertDialog.Builder(this)
			.setTitle("Preferences corrupted")
			.setMessage( "Please clean and reload settings from the server.\n\n" +
                          "Online required. No password required." )
			.setPositiveButton("Reload", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reload wipes every user setting, blanks the token and updated markers, and
					// opens the login screen so the configuration is fetched again.
					prefs_default.edit().clear().commit();
					prefs.edit()
						.putString("token", "" )
						.putString("updated", "" )
					.commit();
                    startActivity( new Intent(getApplicationContext(), login.class) );
                    finish();
				}
			} )
			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
		   .create()
		   .show();

        }
    }

    /**
     * Resets the spinner to its blank last entry (index length-1) without animation, with the
     * selection listener detached for the call. It relies on OOSitems holding at least that entry,
     * which onCreate adds whenever it builds the adapter.
     */
    void initSpinner() {
        (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).setOnItemSelectedListener( null );
        (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).setSelected(false);
        (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).setSelection( OOSitems.length-1, false );
        (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).setOnItemSelectedListener( this );
    }

    /**
     * Central click handler. Every click first broadcasts an interaction action to the background
     * service. The branches then compare v with fields or findViewById results, so a view is
     * handled only by the first branch that names it.
     */
    @Override
    public void onClick(View v) {
            sendBroadcast(new Intent("PassioServiceInteraction"));
            // With newOosFlow on, which is its default, the main screen opens even while out of
            // service; only the old flow blocks it. This screen finishes after starting main.
            if( v==buttonBeginRoute ) {
                if( !(prefs.getBoolean("outOfService", false)) ||
                        prefs_default.getBoolean( "newOosFlow", true ) ) {
                    Intent intentP = new Intent(this.getApplicationContext(), main.class);
                    startActivity(intentP);

                    finish();
                }
                else {
                    mytoast("Out of service!");
                }
            }
            else if( v==buttonCurrentVehicle ) {
                // Changing vehicle needs the allowChangeBus setting unless no vehicle is set yet
                // (id -1). updateUIonPrefs uses the same rule to enable the button.
                if( prefs_default.getBoolean("allowChangeBus", false) ||
                        prefs.getInt("currentVehicleId", -1 ) == -1       ) {
                    Intent intentP = new Intent(this.getApplicationContext(), vehicles.class);
                    intentP.putExtra("returnToAssignment", true);
                    startActivity(intentP);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            }
            else if( v==updateButton ) {
                installFirmware();
            }
            else if( v==buttonUpload ) {
                // The swap runs 250 ms later on the button's message queue. sendService is started
                // in fast mode, and its progress text later arrives through brNotif, which appends
                // to logTextView while that view is visible.
                buttonUpload.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        buttonUpload.setVisibility (View.GONE);
                        logTextView.setVisibility (View.VISIBLE);

                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0);
                        p.weight=1f;
                        findViewById(R.id.aboveAssLayout).setLayoutParams(p);

                        logTextView.setText("Press again to close this.\n-------------------\nLooking for unsent and ask for new config...");
                        Intent intent = new Intent( assignment.this, sendService.class );
                        intent.putExtra("fast", true);
                        getApplicationContext().startService( intent );
                    }
                }, 250 );
            }
            else if( v==logTextView ) {
                // Tapping the log view brings back the upload button and shrinks the area above
                // the buttons back to weight 0.2.
                buttonUpload.setVisibility (View.VISIBLE);
                logTextView.setVisibility (View.GONE);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0);
                p.weight=0.2f;
                findViewById(R.id.aboveAssLayout).setLayoutParams(p);
            }
            else if( v==buttonPaxLoad || v== textviewPaxLoad ) {
                LayoutInflater li       = LayoutInflater.from( this.getApplicationContext() );
                View           promptsView = li.inflate( R.layout.iddialogview, null );
                ((TextView  ) promptsView.findViewById( R.id.textView4 )).setText("PaxLoad correction");

                // Prefilled with the load currently on the button.
                dialogE                 = (EditText) promptsView.findViewById(R.id.editTextPaxLoad);
                dialogE.setText         (buttonPaxLoad.getText());

                //cursor
                try {
                    // mCursorDrawableRes is a private TextView field. If the platform build lacks
                    // it, reflection fails, only an error is logged, and the default cursor stays.
                    Field mCursorDrawableRes   = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes   .setAccessible(true);
                    mCursorDrawableRes   .set(dialogE, 0);  //This sets the cursor resource ID to 0 or @null which will make it visible on white background again.
                }
                catch (Exception e) {
                    Log.e(TAG, "cursor isnt changed" );
                }

                dialogB1                = (Button) promptsView.findViewById(R.id.paxloadDialogOk );
                dialogB2                = (Button) promptsView.findViewById(R.id.paxloadDialogCancel);
                // A LightingColorFilter multiplies by 0 and then adds the given color, so the OK
                // background becomes flat green (0x00ff00) and Cancel flat red (0xff0000).
                dialogB1.getBackground().setColorFilter( new LightingColorFilter( 0, 0xff00 ) );
                dialogB2.getBackground().setColorFilter( new LightingColorFilter( 0, 0xff0000 ) );
                dialogE                 .setRawInputType( 35 );
                dialogB1                .setOnClickListener(this);
                dialogB2                .setOnClickListener(this);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder      .setView(promptsView);

                infoDialog              = alertDialogBuilder.create();
                infoDialog              .setCancelable    (true);
                infoDialog              .show             ();

                // Forces the soft keyboard open for the number field.
                getWindow ().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                ((InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE ))
                    .toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY );

            }
            else if( v==dialogB1 || v==dialogB2 ) {
                // On OK, empty input counts as 0. Non-numeric input shows a toast and returns with
                // the dialog still open. A negative value is clamped to 0 before the correction is
                // computed.
                if( v==dialogB1 ) {
                    String t = dialogE.getText().toString().trim();
                    int n;
                    try {
                        n    = Integer.parseInt( t.length() == 0 ? "0" : t );
                    } catch( NumberFormatException e ) {
                        mytoast("Wrong number");
                        return;
                    }
                    if( n < 0 ) n = 0;
                    SharedPreferences.Editor ed = prefs.edit();
                    // Stored as a difference from paxLoad, so when the service later changes
                    // paxLoad the displayed total moves by the same amount.
                    ed.putInt( "paxLoadAdjustment", n - prefs.getInt("paxLoad",0 ) );
                    ed.commit();
                    Log.d( TAG, "setted paxLoadAdjustment="+(n - prefs.getInt("paxLoad",0 )) );
                    buttonPaxLoad.setText(""+n);
                }
                // OK and Cancel both hide the keyboard and dismiss the dialog; Cancel saves
                // nothing.
                InputMethodManager imm = (InputMethodManager) getApplicationContext().
                                            getSystemService( Context.INPUT_METHOD_SERVICE );
                imm   .hideSoftInputFromWindow(v.getWindowToken(), 0 );
                infoDialog.  dismiss();
            }
            else if( v==dialogS1 || v==dialogS2 || v==dialogS3 ) {
                if( v==dialogS1 || v==dialogS3 ) {
                    int n = 0;
                    try {
                        n = Integer.parseInt( "0"+ dialogE.getText().toString() );
                    } catch( NumberFormatException e ) {
                        e.printStackTrace();
                    }
                    int pin = prefs.getInt( "driverPin", -1 );
                    if( pin <= 0 ) pin = 1398;
                    if( n!= pin && n != 467191 && v!=dialogS3 ) {
                        mytoast("Wrong PIN");
                        dialogE.setText("");
                    }
                    else{
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().
                                                                getSystemService( Context.INPUT_METHOD_SERVICE );
                        imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                        infoDialog.dismiss();
                        Intent intentP = new Intent( this.getApplicationContext(), pref.class );
                        intentP.putExtra("pinPassed",true);
                        startActivityForResult(intentP, 1);
                        overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
                    }
                }
                else if( v==dialogS2 ) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().
                            getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                    infoDialog.dismiss();
                }
            }
            else if( v==findViewById     (R.id.buttonCheckinDriver) ||
                     v==findViewById     (R.id.buttonCheckout     ) ) {
                // Check-out asks for confirmation and sets need2checkout before checkOut(true)
                // logs it. Check-in goes straight to the driver list through checkOut(false),
                // without logging.
                if( v==findViewById     (R.id.buttonCheckout     ) ) {
                    new AlertDialog.Builder(this)
                        .setTitle  (prefs.getString( "currentDriverName", "Driver" ) + " check out?")
                        .setMessage("Are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                need2checkout=true;
                                checkOut(true);
                            }
                        } )
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                    .create().show();
                }
                else
                    checkOut(false);
            }
            else if( v==findViewById(R.id.textView3) ) {
                // Request code 2 makes onActivityResult reset the unread-message indicator when
                // chat closes.
                Intent intentP = new Intent( this.getApplicationContext(), chat.class );
                startActivityForResult(intentP, 2);
            }
            else if( v==findViewById(R.id.buttonCheckoutBus) ) {
                // The toggle has already flipped when onClick runs. Unchecked means back in
                // service and applies at once. Checked asks first, and No or cancelling the dialog
                // flips the toggle back.
                if( !((ToggleButton) v).isChecked() ) {
                    checkOutOfService(false, true);
                }
                else {
                    DialogInterface.OnClickListener positive =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                checkOutOfService(true,true);
                            }
                        };
                    DialogInterface.OnClickListener negative =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ToggleButton) findViewById(R.id.buttonCheckoutBus)).setChecked(false);
                            }
                        };

                    new AlertDialog.Builder(this)
                           .setTitle("Set "+prefs.getString("currentVehicleName","")+" out of service?")
                           .setMessage("Are you sure?")
                           .setPositiveButton("Yes",  positive )
                           .setNegativeButton("No", negative )
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    ((ToggleButton) findViewById(R.id.buttonCheckoutBus)).setChecked(false);
                                }
                           } )
                           .setCancelable(true)
                           .create().show();
                }
            }
            // leads to the routes activity and back
            else if( v==findViewById(R.id.buttonSelectRoute) ) {

                // allowChangeRoute defaults to true; the routes screen receives
                // returnToAssignment.
                if( prefs_default.getBoolean("allowChangeRoute", true) ) {
                    Intent intentP   = new Intent( this.getApplicationContext(), routes.class );
	                 intentP.putExtra( "returnToAssignment", true );
                    startActivity(intentP);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
                else {
                    mytoast("Disabled");
                }

            }
            else if( v==findViewById(R.id.textViewClockA) ) {
                // The stored shift in ms becomes absolute seconds. -125000 ms gives 125 s and the
                // title "Wrong" (30–399 s); under 30 s is "Correct", 400 s or more "Much wrong".
                long c = Math.abs(prefs.getLong("timeshift", 0)/1000);
				new AlertDialog.Builder(this)
				.setTitle( (c<30 ? "Correct" : (c<400 ? "Wrong" : "Much wrong")) + " current time" )
				.setMessage( 	"Your time lag is "+c+" seconds\n\n"+
								"Request UTC from pool.ntp.org and virtually correct current time"+"\n\n"+
								"Or, set real system time manually" )
				.setPositiveButton("Virtual", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The virtual correction only stores an offset; the system clock stays as
						// it is.
						checkWebtime();
					}
				} )
				.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton("System", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						 mytoast("RESTART the app after changing timezone!");
						 // The System choice opens the platform date settings.
						 startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				})
				.setCancelable(true).create().show();
            }
            else if( v==findViewById(R.id.buttonClock) ) {
            		// Request code 1: a result of 100 or 101 from preferences finishes this screen
            		// too.
            		Intent intentP = new Intent( this.getApplicationContext(), pref.class );
                startActivityForResult(intentP, 1);
                overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
            }
    }

    /**
     * Handles a chosen out-of-service reason. It closes the spinner panel, cancels the pending
     * auto-close, and stores one type-3 log row with the ids and last location from prefs. Ids
     * from the incidents table (>= 0) go out as incidentId; negative ids send the reason text
     * instead.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d( TAG, "OOScombo("+position+")="+OOSitems[position] );
        findViewById(R.id.buttonCheckoutExpandableLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.buttonCheckoutBus).setVisibility(View.VISIBLE);
        mHandler.removeMessages(1);
        if( (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).getSelectedItemPosition()>=0 ) {
            String cause = OOSitems[(( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).getSelectedItemPosition()];
            int    incidentId = OOSids  [(( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).getSelectedItemPosition()];

            // uid is local wall time to the millisecond, while datetime below adds the stored
            // timeshift, so the two differ by the clock correction.
            String        uid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.getDefault()).format( new Date() );
            JSONObject json = new JSONObject();
            try {
                json.put( "uid"       , uid  );
                json.put( "datetime"  , new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() )
                        .format( new Date( System.currentTimeMillis() + prefs.getLong( "timeshift", 0 ) ) ) );
                json.put( "deviceId"  , prefs.getInt   ( "deviceId"  , -1 ) );
                json.put( "busId"     , prefs.getInt   ( "currentVehicleId", -1  ) );
                json.put( "driverId"  , prefs.getInt   ( "currentDriverId" , -1  ) );
                json.put( "routeBlockId", prefs.getInt ( "currentRouteBlockId", -1  ) );
                json.put( "latitude"  , prefs.getFloat ( "currentLocationLatitude"  , 0 ) );
                json.put( "longitude" , prefs.getFloat ( "currentLocationLongitude" , 0 ) );
                if( incidentId>=0 )
                    json.put( "incidentId", incidentId);
                else
                    json.put( "incident", cause);
                // Every double quote becomes a backtick, the same encoding the other JSON rows in
                // logs use.
                String ss1 = json.toString().replaceAll("\"", "`");

                connect2db(false);
                // The values are bound as parameters rather than spliced into the SQL text.
                db.execSQL( "insert into logs (uid,type,json) values (?,3,?);", new Object[] { uid, ss1 } );
                Log.d( TAG, "checkOutOfService: saving "+ss1);
            }
            catch (JSONException e) {
                Log.e( TAG, "" + e );
            }
            // Case-sensitive match on the reason's name. Such reasons continue on the driver list
            // with askForTraining set.
            if( cause.contains("training") ) {
                Intent intentP = new Intent( this.getApplicationContext(), drivers.class );
                intentP.putExtra("returnToAssignment", true);
                intentP.putExtra("askForTraining", true);
                startActivity(intentP);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d( TAG, "OOScombo onNothingSelected" );
    }

    /**
     * Queries the NTP pool on a new thread with a 10 s timeout; if the request fails, nothing is
     * stored or shown. On success the offset is saved, and the clock and report dialog are updated
     * through runOnUiThread.
     */
    void checkWebtime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checkWebtime");
                final sntp_client st              = new sntp_client();
                if(st.requestTime("pool.ntp.org", 10000)) {
                    final long gotTime            = st.getNtpTime() ;
                    // Offset = NTP time − local time. If the pool says 12:00:05 while the device
                    // reads 12:00:00, the stored shift is +5000 ms, which the clock and log
                    // timestamps add to currentTimeMillis.
                    final long timeshift          = gotTime - System.currentTimeMillis() ;
                    Log.d(TAG, "checkWebtime, timeshift="+timeshift + " ("+(timeshift/1000)+" sec == "+(timeshift/60000)+" min)");
                    SharedPreferences.Editor ed   = prefs.edit() ;
                    // With time alerts on, the next automatic check is set a day ahead (86400000
                    // ms); otherwise 0 is stored.
                    if( prefs_default.getBoolean("currentTimeAlert",true) )
                        ed.putLong("nextWebTimeCheck"     , System.currentTimeMillis() + 86400000 ) ;
                    else
                        ed.putLong("nextWebTimeCheck"     , 0 ) ;
                    ed.putLong("timeshift"            , timeshift ) ;
                    ed.putLong("curTimeChecked"       , System.currentTimeMillis() ) ;
                    ed.commit() ;
                    Log.d(TAG, "assignment: save timeshift=" + prefs.getLong("timeshift", 0)) ;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // noDelay refreshes the clock at once even for a negative shift.
                            updatetextViewClockA(true) ;
                            textViewClockA.setBackgroundColor      (0) ;
                            final SimpleDateFormat _sdfWatchTimeFullS = new SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()) ;
                            // Any exception from building the dialog, for example when the
                            // activity's window is gone, is printed and dropped.
                            try {
                                new AlertDialog.Builder(assignment.this)
                                    .setTitle  ("pool.ntp.org report")
                                    .setMessage("They say, now is\n"+_sdfWatchTimeFullS.format(new Date(gotTime)) +                     "\n but on board:\n"+
                                    _sdfWatchTimeFullS.format(new Date(System.currentTimeMillis())) +
                                    "\n so timeshift is "+(timeshift/1000)+" sec")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    } )
                                .create().show();
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // mytoast posts to the UI thread itself, so it can be called from this worker
                    // thread.
                    mytoast("Time corrected from the web ("+(timeshift/60000)+" min)");
                }
            }
        } ).start();
    }

    /**
     * Ends the current driver's session. With saveLog it writes a check-out row (type 10),
     * optionally a driver row (type 1, inOut "out"), and clears the driver from prefs. When
     * need2checkout is set, it then waits for the out-of-service question, whose two answers both
     * call checkOut(false). Without a pending question it resets need2checkout and opens the
     * driver list.
     */
    void checkOut(boolean saveLog) {

        if( saveLog ) {
            connect2db(false);
            if( db!=null && db.isOpen() ) {
                // Type 10 is written whenever the database opens, regardless of omitLog.
                // fastUpdateDeviceStatus asks the sending service for a quick status post.
                db.execSQL( "insert into logs (type) values (10)" );
                getApplicationContext().startService( new Intent( this, sendService.class ).putExtra("fastUpdateDeviceStatus", true) );
            }

		    // The driver row is built only with sendDriverLog on. Its created time carries the
		    // time shift, but its uid doesn't.
		    if( prefs_default.getBoolean        ("sendDriverLog",false) ) {
                SimpleDateFormat _sdfWatchTimeUID = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS",Locale.getDefault());
	    			SimpleDateFormat _sdfWatchTime    = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
				JSONObject   json                 = new JSONObject ();
				String uid                        = _sdfWatchTimeUID.format( new Date() );
				try {
					json.put( "uid" 
						, uid );
					json.put( "created"          
						, _sdfWatchTime.format( new Date( System.currentTimeMillis()+prefs.getLong("timeshift",0)) ) );
					json.put( "driverId" 
						, prefs.getInt("currentDriverId", -1 ) );
					json.put( "busId" 
						, prefs.getInt("currentVehicleId", -1 ) );
					json.put( "inOut" 
						, "out" );
				}
				catch (JSONException e) { 
					e.printStackTrace();
				}
				// Values are spliced into the SQL text rather than bound. Double quotes in the
				// JSON become backticks, as in the other log rows.
				String ss                            =
								"insert into logs (uid,type,json) values (\""+uid+"\",1,'"+
								json.toString().replaceAll("\"", "`")+
								"');" ;
                if( !prefs_default.getBoolean("omitLog",false) ) {
                    connect2db(false);
                    if( db!=null && db.isOpen() ) {
                        db.execSQL( ss );
                        getApplicationContext().startService(new Intent(this, sendService.class) );
                    }
                }
		    	}
			// The driver is cleared whenever saveLog is true, before the optional question. The
			// old-flow begin-route rule, which needs a driver id above 0, no longer passes after
			// this.
			SharedPreferences.Editor ed           = prefs.edit() ;
			ed.putString( "currentDriverName", "" );
			ed.putInt( "currentDriverId", -1 );
			ed.commit      () ;
            if( need2checkout ) {
                new AlertDialog.Builder( this )
                        .setTitle("Put bus Out of Service?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                checkOutOfService( true, true );
                                checkOut( false );
                            }
                        } )
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                checkOut( false );
                            }
                        } )
                .create().show();
                // Returns so the driver list opens only from the answer handlers.
                return;
            }
        }
        need2checkout=false;
        Intent intentP = new Intent( this.getApplicationContext(), drivers.class );
        intentP.putExtra("returnToAssignment", true );
        startActivity(intentP);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * With sendLed on, starts the LED service by action name with a permanent NOT IN SERVICE text.
     * checkOutOfService and updateUIonPrefs call it whenever the vehicle is out of service.
     */
    void sendToLed() {
        if( prefs_default.getBoolean("sendLed",false) ) {
            Log.d(TAG,"Assitgnment: sending to PassioLED routeLEDstring: NOT IN SERVICE" );
            getApplicationContext().startService( new Intent( "PassioLEDmsgToServiceInt" )
                                                            .putExtra( "permanent",true )
                                                            .putExtra("text", "NOT IN SERVICE")
                                                );
        }
    }

    /**
     * Sets the out-of-service flag to che, syncs the toggle and refreshes the UI. save true also
     * writes a log row and notifies the service; save false is used when brNotif applies a state
     * sent by the server. Going out of service with reasons available then opens the reason
     * spinner for five seconds.
     */
    void checkOutOfService( boolean che, boolean save ) {
        Log.d( TAG, "assignment: checkOutOfService("+che+", "+save+")" );
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean( "outOfService", che );
        // Back in service resets currentStopPosition to -1; going out puts NOT IN SERVICE on the
        // LED sign.
        if( !che ) {
            ed.putInt ( "currentStopPosition", -1 );
        }
        else {
            sendToLed();
        }
        // resetCounts is set on both transitions.
        ed.putBoolean("resetCounts", true);
        ed.commit();
        ((ToggleButton) findViewById(R.id.buttonCheckoutBus)).setChecked(che);
        updateUIonPrefs(true);
        if( save ) {
            JSONObject json = new JSONObject();
            try {
                json.put("deviceId"    , prefs.getInt  ("deviceId"          , 0                                                               ) );
                json.put("busId"       , prefs.getInt  ("currentVehicleId"  , 0                                                               ) );
                json.put("driverId"    , prefs.getInt  ("currentDriverId"   , 0                                                               ) );
                json.put("routeBlockId", prefs.getInt  ("currentRouteBlockId", 0                                                               ) );
                json.put("stopId"      , prefs.getInt  ("currStopid"         , 0                                                              ) );
                json.put("paxLoad"     , prefs.getInt  ("paxLoad"            , 0                                                              ) );
	            // A stored coordinate of exactly -1, which is also the default when none is
	            // stored, is sent as JSON null.
	            json.put("latitude"    , prefs.getFloat("latitude"           ,-1                                                              ) == -1 ? JSONObject.NULL : prefs.getFloat  ("latitude"              ,-1                                                     ) );
	            json.put("longitude"   , prefs.getFloat("longitude"          ,-1                                                              ) == -1 ? JSONObject.NULL : prefs.getFloat  ("longitude"             ,-1                                                     ) );
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // Type 13 marks going out of service, 14 coming back.
            String ss
                = "insert into logs (type,json) values (" + ( che ? 13 : 14 ) + ",'" + json.toString().replaceAll("\"", "`") + "');" ;
            boolean saved = false;
            // With omitLog on or no open database, no row is written and no broadcast is sent
            // either.
            if( !prefs_default.getBoolean        ( "omitLog", false ) ) {
                connect2db(false);
                if( db!=null && db.isOpen() ) {
                    db.execSQL(ss);
                    saved = true;
                }
            }
            if( saved ) {
                Log.d( TAG, "assigmnent checkOutOfService calls PassioServicePrefChanged to reset paxload" );
                Intent intent = new Intent( "PassioServicePrefChanged" );
                intent.putExtra( "serviceActionOOS", true );
                // incident -1 marks going out of service and 0 coming back; serviceActionOOS tells
                // the service where the change came from.
                intent.putExtra( "incident", che ? -1 : 0 );
                sendBroadcast( intent );
            }
            // The spinner isn't opened during a checkout, where checkOut asks the out-of-service
            // question instead.
            if( che && ( OOSitems.length>0 ) && !need2checkout ) {
                initSpinner();
                findViewById(R.id.buttonCheckoutExpandableLinearLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonCheckoutBus).setVisibility(View.GONE);
                (( Spinner ) findViewById( R.id.buttonCheckoutExpandableLV )).performClick();
                // performClick above opens the dropdown at once. Message 1 hides the panel after
                // 5000 ms unless onItemSelected removes it first.
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 1, ""), 5000);
            }
        }
    }

    /**
     * On a long press of the update button, the offered file name moves to
     * lastDownloadedFirmwareIgnore and lastDownloadedFirmware is cleared, so fwTask keeps the
     * button hidden. Returning true consumes the press, so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        Log.d(TAG,"button long click");
        if( v==updateButton ) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("lastDownloadedFirmwareIgnore",prefs.getString("lastDownloadedFirmware","") );
            ed.putString("lastDownloadedFirmware","" );
            ed.commit();
            if( ( Build.VERSION.SDK_INT>11 ) && animSetBlink != null && animSetBlink.isRunning() )
                animSetBlink.cancel();
            updateButton.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Refreshes the clock on a worker thread so the optional sleep doesn't block the UI. The text
     * itself is set through runOnUiThread.
     */
    void updatetextViewClockA( final boolean noDelay ) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                            long timeshift;
                            // The stored shift applies only while time alerts are on; otherwise
                            // plain device time is shown.
                            if( prefs_default.getBoolean("currentTimeAlert",true) )
                                timeshift =          prefs.getLong("timeshift", 0) ;
                            else
                                timeshift = 0 ;
                            // On a minute tick, a negative shift delays the refresh by 500 ms plus
                            // the shift's sub-minute part. With -90000 ms it sleeps 500 + 30000 =
                            // 30500 ms, just after the shifted time crosses its own minute
                            // boundary.
                            if( timeshift<0 &&
                                    !noDelay      )
                                try {
                                    Thread.sleep( 500 + Math.abs(timeshift) % 60000 );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                           final long l = timeshift;
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                                textViewClockA.setText(_sdfWatchTime.format( new Date(System.currentTimeMillis()+l) ));
                                // A clock more than 7 minutes (420000 ms) off is painted yellow;
                                // otherwise the background is transparent.
                                if (Math.abs(l) > 7 * 60000)
                                    textViewClockA.setBackgroundColor(0xffffff00);
                                else
                                    textViewClockA.setBackgroundColor(0x00000000);
                                textViewClockA.invalidate();
                    }
                });
            }
        }).start();
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, so the
     * clock receiver lives from onStart to onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        _clockbroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                 if( intent.getAction().compareTo( Intent.ACTION_TIME_TICK ) == 0) {
                     updatetextViewClockA(false);
                 }
            }
        };
        registerReceiver( _clockbroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Unregisters the minute-tick receiver that onStart registered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if( _clockbroadcastReceiver!=null )
            unregisterReceiver( _clockbroadcastReceiver );
    }

    /**
     * Undoes what onResume set up. Each receiver is unregistered inside its own try, because
     * unregistering one that isn't registered throws; the exception is only printed. The
     * status-bar overlay is removed too.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try { unregisterReceiver(brNotif); } catch (Exception e) { e.printStackTrace();  }
        try { unregisterReceiver(brFirm); } catch (Exception e) { e.printStackTrace(); }
        isPaused = true;
        if( disablePullNotificationTouchView != null ) {
            (( WindowManager ) getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView( disablePullNotificationTouchView );
            disablePullNotificationTouchView = null;
        }
    }

    /**
     * Recreated and registered in each onResume, unregistered in onPause.
     */
    BroadcastReceiver brNotif;

    BroadcastReceiver brFirm;

    /**
     * Reopens the database, registers fresh service receivers, refreshes labels and the update
     * button, and resumes the tutorial where it stopped. updateUIonPrefs runs while isPaused is
     * still true, so its route prompt isn't started from here; later refreshes from the receivers
     * can start it. The system-UI listener and the status-bar overlay are armed last.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void onResume() {
        super.onResume();
        connect2db(false);
        brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                              // Extras are tested in a fixed order and only the first match is
                              // handled. A server-sent out-of-service state is applied with save
                              // false, so it isn't logged back.
                              if( intent.hasExtra("outOfService") ) {
                                  boolean che = intent.getBooleanExtra("outOfService", false);
                                  if( che ) mytoast("Got OutOfService from server");
                                  assignment.this.checkOutOfService(che,false);
                              }
                          else if( intent.getBooleanExtra("dialog",false) ) {
                                  // The dialog extra opens chat directly with request code 2.
                                  assignment.this.flashNewMessagesIndicator(false);
                                  Intent intentP = new Intent( assignment.this.getApplicationContext(), chat.class );
                                  startActivityForResult(intentP, 2);
                              }
                          else if( intent.getStringExtra("toast") != null ) {
                                  // Toasts starting with a comma stay off screen but are still
                                  // appended to the visible log. The log is emptied once it passes
                                  // 2000 characters.
                                  if(  intent.getStringExtra("toast")!=null &&
                                               !intent.getStringExtra("toast").startsWith(",") ) {
                                      assignment.this.mytoast( intent.getStringExtra("toast") );
                                  }
                                  String s="Last uploaded: "+
                                            assignment.this.prefs.getString("postLocationUpdated","never");
									         assignment.this.lastUploaded.setText(s);
                                  if( assignment.this.logTextView.getVisibility()==View.VISIBLE ) {
                                      if( assignment.this.logTextView.length()>2000 )
                                          assignment.this.logTextView.setText("");
                                      assignment.this.logTextView.append( intent.getStringExtra("toast") );
                                  }
                          }
                            else if( intent.getBooleanExtra("infoA",false) ) {
                                // infoA answers a status request. It builds an HTML summary of
                                // service state, device identity, power and intervals, and starts
                                // sendService with it as msg, echoing the request's i extra as
                                // eventId.
                                String s ="";
                                s +="<br>in short from En-Route:";
                                s +="<br>OOS: "+assignment.this.prefs.getBoolean("outOfService", false);
                                s +="<br>Device name:  " +
		                          assignment.this.prefs.getString ("deviceName","unknown") +
		                          " (hardware: " +
		                          assignment.this.prefs.getString ("hardwareName","[relogin]") +
		                          ", ID: "
		                          +assignment.this.prefs.getInt   ("deviceId",-1) +
		                                      "), firmware: " +
		                          assignment.this.prefs.getString ("version"   ,"unknown") ;
                                s +="<br>Power: "+
                                               assignment.this.prefs.getString("lastBatteryState","");
                                s +="<br>autouploadInterval="+
                                                assignment.this.prefs_default.getString("autouploadInterval","600")+
                                     ", locationInterval="+
                                                assignment.this.prefs_default.getString("locationInterval"  , "20")+
                                     ", eventInterval="+
                                                assignment.this.prefs_default.getString("eventInterval"     , "60");

                                assignment.this.startService( new Intent( getApplicationContext(), sendService.class )
                                        .putExtra("eventId",intent.getIntExtra("i",-1))
                                        .putExtra("msg",s)
                                );
                            }
                            else if( intent.getBooleanExtra("autoReturnToCount",false) ) {
                                Log.d( TAG, "Assignment: got autoReturnToCount intent, buttonBeginRoute enabled? " + buttonBeginRoute.isEnabled() +
                                            ", driver " + prefs.getInt( "currentDriverId", -1 ) );
                                // Auto return fires only when the begin-route button is enabled
                                // and a driver id above 0 is set. It first logs a type-16 row,
                                // then runs the begin-route branch of onClick as if the button
                                // were tapped.
                                if( buttonBeginRoute.isEnabled() &&
                                    prefs.getInt( "currentDriverId", -1 )>0 ) {
                                    assignment.this.postDeviceStatLog( "enroute calls Main cuz autoReturnToCount");
                                    onClick(buttonBeginRoute);
                                }
                            }
                          }
        };
        IntentFilter intFilt3 = new IntentFilter( "PassioServiceDone" );
        registerReceiver( brNotif, intFilt3 );

        // Handles the service's toast broadcasts. A toast2 naming an .apk refreshes the update
        // button, and a toast is shown. When the toast mentions a dispatched bus, a driver or a
        // route, the labels are refreshed; the updateUIonPrefs extra forces a refresh too.
        brFirm = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d( TAG, "assignment onResume: PassioServiceToast" );
                String s;
                if( (s = intent.getStringExtra("toast2")) != null && s.contains(".apk") )
                    fwTask();
                if( (s = intent.getStringExtra("toast"))!=null) {
                    mytoast(s);
                    if ((s.startsWith("Dispatch assigned") && s.contains("bus")) ||
                            s.contains("driver") || s.contains("route")) {
                        updateUIonPrefs(true);
                    }
                }
                if( intent.getBooleanExtra("updateUIonPrefs",false) ) updateUIonPrefs( true );
            }
        };
        IntentFilter intFilt4 = new IntentFilter( "PassioServiceToast" );
        registerReceiver( brFirm, intFilt4);

        updateUIonPrefs(false);
        // Runs after updateUIonPrefs on every resume, so the update button follows the current
        // firmware name.
        fwTask();

        if( prefs.getBoolean("showCaseState",false) ) {
            // The per-screen key ends with the fourth dot-separated part of the class name, which
            // for this class is its simple name. It stores the next step + 1, so a stored 3
            // resumes with toggleShowCase(2), while a stored -1 or a missing key restarts at -1.
            if( prefs.getInt( "showCaseState"+getClass().getName().replace("$",".").split("\\.")[3],-1 ) >=0 )
                toggleShowCase( prefs.getInt( "showCaseState"+getClass().getName().replace("$",".").split("\\.")[3],-1 )-1 );
            else
                toggleShowCase(-1);
        }

        hardwareKeyboardPlugged = getResources().getConfiguration().hardKeyboardHidden ==
                                          Configuration.HARDKEYBOARDHIDDEN_NO;

        isPaused = false;
        // Only on devices that report a navigation bar. The first call with visibility 0 starts a
        // collapse round at once.
        if( Build.VERSION.SDK_INT>10 &&
              (new DeviceSpec()).GetNavigationBarHeight( getApplicationContext() ) > 0 ) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        onSystemUiVisibilityChangeProc( visibility );
                    }
                });
            onSystemUiVisibilityChangeProc(0);

        }

        // From API 21 on, disableHome also covers the status bar with a touch-absorbing strip;
        // onPause removes it again.
        if( Build.VERSION.SDK_INT>20 &&
                prefs_default.getBoolean("disableHome",true) )
            disablePullNotificationTouch( getApplicationContext() );
    }

    /**
     * Re-reads both preference objects so values written outside this activity are seen, then
     * rebuilds every label from them. It closes the shared database at the end. When resumed with
     * a pending prompTcurrentRouteId, it hands over to the route confirmation screen.
     */
    void updateUIonPrefs( boolean prefChanged ) {
        prefs         = getApplicationContext().getSharedPreferences("Passio", 0);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setColorScheme();
        ((TextView) findViewById( R.id.textViewCurrentDriver )).
            setText    ( Html.fromHtml(
                             "<small>Current driver:</small><br>" +
                             "<b>"+prefs.getString( "currentDriverName", "unassigned" )+"</b>" ) );
        ((TextView) findViewById( R.id.textViewCurrentRoute  )).
            setText    ( Html.fromHtml(
                             "<small>Current route:</small><br>" +
                             "<b>"+prefs.getString( "currentRouteName", "unassigned" )+"</b>" ) );
        String cV = prefs.getString("currentVehicleName", "unassigned");
        // An empty stored name shows as "unassigned", like a missing one.
        if (cV.equals("")) cV = "unassigned";
        buttonCurrentVehicle.setText("Vehicle:\n" + cV);
        // Same rule as the vehicle branch of onClick.
        buttonCurrentVehicle.setEnabled(prefs_default.getBoolean("allowChangeBus", false) ||
                prefs.getInt("currentVehicleId", -1) == -1);
        textViewGPS.setText( "GPS: "+prefs.getString( "currentLocationString", "retrieving..." ) );
        updatetextViewClockA( true );
        flashNewMessagesIndicator( false );

        boolean che = prefs.getBoolean("outOfService", false);
        ((ToggleButton) findViewById(R.id.buttonCheckoutBus)).setChecked(che);

        // && binds tighter than ||, so the button is enabled when (in service, driver id > 0 and
        // route block id > 0) or newOosFlow or nonInteractiveMode. With newOosFlow at its default
        // true, it is enabled in every state.
        buttonBeginRoute.setEnabled(!che && prefs.getInt("currentDriverId", -1) > 0 &&
                                    prefs.getInt("currentRouteBlockId", -1) > 0 ||
                                    prefs_default.getBoolean("newOosFlow", true)  ||
                                    prefs_default.getBoolean("nonInteractiveMode", false)
        );
        // In those two modes the button reads BACK instead of Begin Route.
        buttonBeginRoute.setText(prefs_default.getBoolean("newOosFlow", true)  ||
                                 prefs_default.getBoolean("nonInteractiveMode", false) ? "BACK" : "Begin\nRoute"
        );

        // Reasserts the LED text on each refresh while out of service.
        if( che )
            sendToLed();

        int res = 0;
        // With no vehicle the id is -1, no row matches, and the capacity shows 0.
        String q1 = "select * from vehicles where id="+prefs.getInt("currentVehicleId",-1)+";" ;
        connect2db(false);
            if (db != null && db.isOpen()) {
                Cursor c1 = db.rawQuery(q1, null);
                if (c1.getCount() > 0 && c1 != null) {
                    if (c1.moveToFirst())
                        res = c1.getInt(c1.getColumnIndex("totalCap"));
                }
                c1.close();
                textViewTotalcap.setText("Total capacity: " + res);
                // Closes the shared handle; any later query has to reopen it through connect2db.
                db.close();
            } else {
                textViewTotalcap.setText("Total capacity: err");
            }

        Log.d( TAG, "assignment:updateUIonPrefs: prompTcurrentRouteId=" + prefs.getInt( "prompTcurrentRouteId", -1 )+
                    ", isPaused="+isPaused);
        // The route prompt starts only while resumed and not in non-interactive mode. If one is
        // already open, it gets an update broadcast instead of a second copy being started.
        if( prefs.getInt( "prompTcurrentRouteId", -1 )>0 &&
            !nonInteractiveMode && !isPaused ) {
            if( prefs.getBoolean( "PassioPromptDialogOpened", false ) ) {
                Log.d( TAG, "assignment: prompTforNewRoute calls routeConfirmationDialog - " +
                           "will update prev activity" );
                sendBroadcast( new Intent( "PassioPromptDialog" ).putExtra("update",true) );
            }
            else {
                Log.d( TAG, "assignment: prompTforNewRoute calls routeConfirmationDialog - will start new activity" );
                startActivityForResult( new Intent( getApplicationContext(), routeConfirmationDialog.class )
                            .putExtra("fromAssignment",true),
                        3 );
            }
        }
    }

    /**
     * Applies the dark or light colors chosen by schemeDark to the background, the info boxes and
     * the text.
     */
    void setColorScheme() {
        boolean dark = prefs_default.getBoolean("schemeDark",false);
        if( dark ) {
            ((LinearLayout    ) findViewById(R.id.assLL)).setBackgroundColor(Color.parseColor("#000000"));
            ((TextView        ) findViewById(R.id.textViewCurrentDriver)).setBackgroundResource(R.drawable.dark_rect_rounded);
            ((TextView        ) findViewById(R.id.textViewCurrentRoute)).setBackgroundResource(R.drawable.dark_rect_rounded);
            ((TextView        ) findViewById(R.id.assignmentTitle)).setTextColor(0xffcccccc);
            ((TextView        ) findViewById(R.id.textViewGPS)).setTextColor(0xffcccccc);
            ((TextView        ) findViewById(R.id.textViewLastUploaded)).setTextColor(0xffcccccc);
            ((TextView        ) findViewById(R.id.textViewVersion)).setTextColor(0xffcccccc);
            ((TextView        ) findViewById(R.id.textView7)).setTextColor(0xffcccccc);
        }
        else {
            ((LinearLayout    ) findViewById(R.id.assLL)).setBackgroundColor(Color.WHITE);
            ((TextView        ) findViewById(R.id.textViewCurrentDriver)).setBackgroundResource(R.drawable.white_rect_rounded);
            ((TextView        ) findViewById(R.id.textViewCurrentRoute)).setBackgroundResource(R.drawable.white_rect_rounded);
            ((TextView        ) findViewById(R.id.assignmentTitle)).setTextColor(Color.BLACK);
            ((TextView        ) findViewById(R.id.textViewGPS)).setTextColor(Color.BLACK);
            ((TextView        ) findViewById(R.id.textViewLastUploaded)).setTextColor(Color.BLACK);
            ((TextView        ) findViewById(R.id.textViewVersion)).setTextColor(Color.BLACK);
            ((TextView        ) findViewById(R.id.textView7)).setTextColor(Color.BLACK);
        }
        // In dark mode the whole layout is drawn at 25 % opacity.
        setAlpha( findViewById(R.id.assLL), dark ? 0.25f : 1 );
    }

    /**
     * A zero-length animation from alpha to alpha with fillAfter keeps the view drawn at that
     * opacity after the animation ends.
     */
    public void setAlpha( View view, float alpha ) {
        AlphaAnimation animation = new AlphaAnimation( alpha, alpha );
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Drives the tutorial overlay. A step of -1 or higher shows that step, creating the overlay
     * and attaching it to mainRL on first use. -2 records the tutorial as finished and removes it.
     * -3, used for skip and for steps past the last, removes it but leaves the saved progress, so
     * the next onResume continues it.
     */
    void toggleShowCase( int step ) {
        if( step>=-1 ) {
            if( showCaseView == null ) {
				// Built with the application context and full-size layout params.
				showCaseView        = new ShowcaseView( getApplicationContext() );
				showCaseView        .setLayoutParams( new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			                                                       RelativeLayout.LayoutParams.MATCH_PARENT ) );
                showCaseView        .setOnShowHideListener( new ShowcaseView.OnShowcaseListener() {

                    @Override public void onShowcaseViewShow( ShowcaseView showcaseView ) {
                    }

                    @Override public void onShowcaseViewHide( ShowcaseView showcaseView ) {
                        // Hiding the overlay counts as finishing the tutorial.
                        toggleShowCase(-2);
                    }

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onShowcaseViewNext( ShowcaseView showcaseView, int step ) {

                        // Progress is saved before each step is shown, so leaving the screen
                        // mid-tutorial resumes at the same place.
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean( "showCaseState", true );
                        ed.putInt( "showCaseState" + getClass().getName().replace("$",".").split("\\.")[3], step+1 );
                        ed.commit();

                       switch( step ) {
                            // Step -1 places the welcome text at half the display width and 100 px
                            // below the display height.
                            case -1:
                                showCaseView.setShowcasePosition(
                                    dispWidth/2,
                                    dispHeight+100,
                                    step+1,
                                    "Welcome to the En-route Options Screen.\n\nPlease press NEXT" ); break;
                            case  0:
                                showCaseView.setShowcaseView(
                                findViewById(R.id.buttonCheckoutBus), step+1,
                                "When you are not in service,\ntap 'Out of service' on the screen." +
                                    ( prefs.getBoolean( "outOfService", false ) ?
                                        "\n\nPress" :
                                        "\n\nTap 'Out of service' now.\nThen answer YES to the pop up.\n\nThen press" ) +
                                " NEXT to continue" ); break;
                            case  1:
                                // Step 1 needs the vehicle out of service. Otherwise the previous
                                // step is shown again, the driver is reminded with a toast, and
                                // the highlight pulses after 500 ms.
                                if( prefs.getBoolean( "outOfService", false ) )
                                     showCaseView.setShowcaseView(findViewById(R.id.buttonBeginRoute), step+1,
                                "Now the button is grayed, and you can not start the route\n\nPress NEXT to continue");
                                else {
                                    toggleShowCase( step-1 );
                                    assignment.this.mytoast( "Press 'Out of service' to continue" );
                                    showCaseView.postDelayed( new Runnable() {
                                        @Override public void run() {
                                            showCaseView.pulseAnimation();
                                        }
                                    }, 500 );
                                }
                                break;
                            case  2:
                                showCaseView.setShowcaseView(findViewById(R.id.buttonCheckoutBus), step+1,
                                "Tap again to place the vehicle back In service\nwhen at the first stop on the route\n\nThen press NEXT to continue"); break;
                            case  3:
                               // Step 3 needs the vehicle back in service; otherwise the previous
                               // step is shown again. The pulse runs in both cases.
                               if( prefs.getBoolean( "outOfService", false ) ) {
                                  toggleShowCase( step-1 );
                                  assignment.this.mytoast( "Press 'Out of service' to continue" );
                               } else
                                  showCaseView.setShowcaseView( 31, 8, -1, 5, findViewById(R.id.buttonCheckout), step+1,
                                "Tap here to Check out,\n\nthen select your name\nto return back to this screen\n\nThen press NEXT");

                               showCaseView.postDelayed( new Runnable() {
                                   @Override public void run() {
                                    showCaseView.pulseAnimation();
                                   }
                               }, 500 );
                               break;
                            case  4:
                                showCaseView.setShowcaseView( 31, 8, -1, 17, findViewById(R.id.buttonSelectRoute), step+1,
                                "Tap here for the Route selection screen. After you select a route " +
                                "and it will return back here.\n\nThen press NEXT to continue");
                                break;
                            // Any step past 4 closes the overlay through the skip path.
                            default:
                                toggleShowCase(-3);
                        }

                    }
                @Override
                public void onShowcaseViewSkip( ShowcaseView showcaseView ) {
                    toggleShowCase(-3);
                    }
                } );
                ((RelativeLayout) findViewById( R.id.mainRL )).addView( showCaseView );
            }
            // show(step) runs for every step of -1 or higher, whether the overlay was just created
            // or reused.
            showCaseView.show(step);
        }
        else {
            if ( step == -2 ) {         //when ended - save state as finished
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean( "showCaseState", false );
                ed.putInt( "showCaseState" + getClass().getName().replace("$",".").split("\\.")[3], -1 );
                ed.commit();
            }
            // A failed removal is only printed; the reference is dropped either way.
            if( showCaseView != null ) {
                try {
                    ((RelativeLayout) findViewById(R.id.mainRL)).removeView(showCaseView);
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
                showCaseView = null;
            }
        }
    }

    /**
     * Counts rows with readSent 0 and incoming 1, and shows that count with an endless 300 ms fade
     * in and out. At zero, or when forceReset skips the query, it hides the panel and stops the
     * blink. Returns the count it used.
     */
    int flashNewMessagesIndicator( boolean forceReset ) {
        int newMessages = 0;
        if( !forceReset ) {
            connect2db(false);
            {
                String q1 = "select * from messages where readSent=0 and incoming=1";
                Cursor c1 = db.rawQuery( q1, null );
                if( c1 != null ) {
                    newMessages = c1.getCount();
                }
                else newMessages = 0;
                c1.close();
            }
        }
        if( newMessages<=0 ) {
            if( findViewById( R.id.newMsgLL ).getVisibility() == View.VISIBLE )
                findViewById( R.id.newMsgLL ).setVisibility( View.GONE );
            if( newMsgAnim != null ) {
                findViewById( R.id.newMsgTV ).clearAnimation();
                newMsgAnim.cancel();
                newMsgAnim = null;
            }
        }
        else {
            findViewById             ( R.id.newMsgLL ).setVisibility( View.VISIBLE );
            findViewById             ( R.id.newMsgTV ).setVisibility( View.VISIBLE );
            ((TextView) findViewById ( R.id.newMsgTV ))    .setText( "" + newMessages   );
            // Each call while messages are waiting starts a fresh animation, replacing the earlier
            // one on the view.
            newMsgAnim                                     = new AlphaAnimation( 0.f, 1.f );
            newMsgAnim                               .setDuration( 300 );
            newMsgAnim                            .setStartOffset( 20 );
            newMsgAnim                              .setRepeatMode( Animation.REVERSE );
            newMsgAnim                             .setRepeatCount( Animation.INFINITE );
            findViewById( R.id.newMsgTV ).startAnimation( newMsgAnim );
        }
        return newMessages;
    }

    /**
     * While lastDownloadedFirmware names a file, the update button is shown with a bobbing
     * animation. With no name it is hidden and a running animation is stopped.
     */
    void fwTask() {
        if ( prefs.getString("lastDownloadedFirmware", ""  ).equals("") ) {
            updateButton.setVisibility( View.GONE );
            if( ( Build.VERSION.SDK_INT>11 ) && animSetBlink != null && animSetBlink.isRunning() )
                animateBlink( updateButton, true );
        }
        else {
            updateButton.setVisibility( View.VISIBLE );
            animateBlink( updateButton, false );
        }
    }

    /**
     * Clears the single-instance flag so a new launch with OOS proceeds. It also drops pending
     * shutdown messages 8 and 9, so no warning or shutdown fires after the screen is gone.
     */
    @Override
    public void onDestroy() {
        activityStarted = false;
        if( db!=null && db.isOpen() )
            db.close();
        mHandler.removeMessages(8);
        mHandler.removeMessages(9);
        try { unregisterReceiver( this.BatteryInfo ) ; } catch(Exception e) { e.printStackTrace(); } ;
        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so worker threads such as the NTP check can call it.
     */
    void mytoast(final String s) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Opens the shared database only when it is missing or closed. On failure it broadcasts a stop
     * to the service and, on the first attempt, sleeps a second and tries once more; retry true
     * stops further recursion. If the handle is still unusable afterwards, a storage error toast
     * is shown.
     */
    void connect2db(boolean retry) {
        if( db==null || !db.isOpen() ) {
            String absoluteFileName = getDatabasePath("passio.db").getAbsolutePath();
            try {
                // NO_LOCALIZED_COLLATORS opens read-write without the LOCALIZED collator. Without
                // CREATE_IF_NECESSARY, openDatabase fails if the file doesn't exist yet.
                db = SQLiteDatabase.openDatabase( absoluteFileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS );
            } catch( Exception e ) {
                Log.e( TAG, "assignment: DB possibly locked! send stops" );
                sendBroadcast (new Intent( "PassioServiceStop" ) );
                if( !retry ) {
                    try {
                        // The sleep blocks the calling thread, which is the UI thread for the
                        // lifecycle and click callers.
                        Thread.sleep( 1000, 0);
                    } catch( InterruptedException e1 ) {
                        e1.printStackTrace();
                    }
                    connect2db( true );
                }
            }
            // If the inner retry succeeded, this check finds the handle open and shows nothing. If
            // the retry failed, both levels show the toast.
            if( db==null || ( (db!=null) && !db.isOpen() ) ) {
                Log.d( TAG, "Assignment connect2db fails" );
                mytoast("Device storage fails!");
            }
        }
    }

    /**
     * Plays a 100 ms bounce that scales v from 0.8 to full size and starts intentP once the bounce
     * ends. Before API 11 there are no property animators, so the activity starts at once.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void animateMe( View v, final Intent intentP ) {
		if( Build.VERSION.SDK_INT<11 ) {
		    	if( intentP != null ) startActivity( intentP );
		}
		else  {
		    AnimatorSet animSetB = new AnimatorSet();
		    if( intentP != null )
			    animSetB.addListener( new Animator.AnimatorListener() {
				    @Override
				    public void onAnimationStart( Animator animation ){}
				    @Override
				    public void onAnimationRepeat( Animator animation ){}
				    @Override
				     public void onAnimationEnd( Animator animation ) {
					assignment.this.startActivity( intentP );
				    }
				    @Override
				    public void onAnimationCancel( Animator animation ){}
			       }
			    );
		    ObjectAnimator anim1B = ObjectAnimator.ofFloat( v, "scaleY", new float[]{ (float) 0.8, 1 } );
		    anim1B.setDuration( 100 );
		    ObjectAnimator anim2B = ObjectAnimator.ofFloat( v, "scaleX", new float[]{ (float) 0.8, 1 } );
		    anim2B.setDuration( 100 );
		    animSetB.play( anim1B ).with( anim2B );
		    animSetB.setInterpolator( new BounceInterpolator() );
		    animSetB.start();
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is preferences, 2 is chat and 155 is the package installer.
        switch( requestCode ) {
            case 1:
				// Results 100 and 101 are passed up and close this screen; 101 is also the result
				// the quit dialog in onKeyDown sets.
				if( resultCode == 100 || resultCode == 101) {
					setResult( resultCode, null );
					finish();
				}
				break;
			case 2: //chat
				Log.d(TAG, "onActivityResult from chat, resultCode="+resultCode);
                flashNewMessagesIndicator( true );
				break;
			// After the installer returns, both firmware names are cleared, so the button stays
			// hidden and nothing is ignored. Half a second later a dialog offers to wait, ignore
			// (logged as type 15), or download manually through preferences.
			case 155:
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("lastDownloadedFirmware","");
                ed.putString("lastDownloadedFirmwareIgnore","");

                ed.commit();
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // The 500 ms wait runs on a new thread so the UI isn't blocked.
                        try { Thread.sleep( 500 ); } catch( Exception e ) { e.printStackTrace(); }
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(assignment.this)
                                        .setTitle("Not installed?")
                                        .setMessage("If you see this message, you are unable to run system Install Dialog or " +
                                                    "apk is broken. Re-download it later or manually (need PIN)")
                                        .setPositiveButton("Auto, later", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setNegativeButton("Ignore this update", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                connect2db( false );
                                                db.execSQL( "insert into logs (type) values (15)" );
                                            }
                                        })
                                        .setNeutralButton("Manually", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Intent intentP = new Intent( getApplicationContext(), pref.class );
                                                intentP.putExtra("gotoFirmwareDownloads", true );
                                                startActivityForResult(intentP, 1);
                                                overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
                                            }
                                        })
                                       .create().show();
                            }
                        });
                    }
                }).start();
		        break;
        }


	}

    /**
     * Installs the file named in lastDownloadedFirmware. If the platform's INSTALL_NON_MARKET_APPS
     * setting is 0, it only offers to open the application settings. Otherwise it moves the name
     * to the ignore key, clears it, and starts the system installer with request code 155.
     */
    void installFirmware() {
        String filename = prefs.getString( "lastDownloadedFirmware", "" );
        if( !filename.equals("") ) {
            int result = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            if (result == 0) {
                // A dark-theme wrapper used for this dialog only.
                ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Black);
                new AlertDialog.Builder(context)
                        .setTitle("Problem. Go to system settings")
                        .setMessage("You have to check\nINSTALL NON MARKET APPS\nin system settings. Go there?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                intent.setAction( Settings.ACTION_APPLICATION_SETTINGS );
                                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                startActivity( intent );
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                       .create().show();
            } else {
                {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("lastDownloadedFirmwareIgnore",prefs.getString("lastDownloadedFirmware","") );
                    ed.putString("lastDownloadedFirmware","" );
                    ed.commit();
                }
                pauseHomeProtectionOnce = true; // let the installer take the focus once
                Intent intent = new Intent();
                intent.setAction   ( android.content.Intent.ACTION_VIEW );
                intent.setDataAndType( Uri.parse( "file://" + filename ),
                                       "application/vnd.android.package-archive" );
                intent.addFlags    ( Intent.FLAG_ACTIVITY_NEW_TASK );
                try {
                    startActivityForResult(intent, 155);
                } catch( Exception e1 ) {
                    // If starting the installer throws, the file path is shown in a toast so it
                    // can be installed by hand.
                    Log.d( TAG, "err1 " + e1.toString() );
                    mytoast("System error. Run manually "+filename);
                    e1.printStackTrace();
                }
            }
        }
        else {
            mytoast("Nothing to install, check first (in Preferences)");
        }
    }

    /**
     * Starting replaces animSetBlink with a fresh set that moves v's y between its top and 10 px
     * lower, bouncing for 750 ms each way with no end. Cancelling a running set cancels it and
     * recurses once; the set then reports not running, so the second pass hides v. A null set is
     * left alone.
     */
    void animateBlink(final View v, boolean cancelIt) {

        if (Build.VERSION.SDK_INT >= 11) {
            if( !cancelIt ) {
                animSetBlink = new AnimatorSet();
                ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "y", new float[]{v.getTop(), v.getTop()+10});
                anim1B.setDuration(750);
                anim1B.setRepeatCount(ObjectAnimator.INFINITE);
                anim1B.setRepeatMode(ObjectAnimator.REVERSE);
                anim1B.setInterpolator(new BounceInterpolator());
                animSetBlink.play(anim1B);
                animSetBlink.start();
            }
            else if( animSetBlink!=null ) {
                if (animSetBlink.isRunning()) {
                    animSetBlink.cancel();
                    animateBlink(v, true);
                } else
                    v.setVisibility(View.GONE);
            }
        }
    }

//===================================================================================================
//===================================================================================================
//===================================================================================================

    public class DisablePullNotificationTouchViewGroup extends ViewGroup {
        /**
         * An empty ViewGroup that disablePullNotificationTouch adds as a strip over the status
         * bar.
         */
        public DisablePullNotificationTouchViewGroup(Context context) {
            super(context);
        }
        /**
         * It has no children, so layout has nothing to place.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {}

        /**
         * Returning true claims every touch that reaches the strip for this view itself.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            return true;
        }
    }

//===================================================================================================
//===================================================================================================
//===================================================================================================

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void onSystemUiVisibilityChangeProc( int visibility ) {
        // A nonzero visibility ends the collapse count. Visibility 0 starts a count of 30 unless
        // one is still running. While resumed with disableHome on, each report of 0 schedules a
        // collapse run in 300 ms.
        if( visibility>0 ) {
            currentFocus2 = 0;
        }
        else {
            if( currentFocus2<=0 )
                currentFocus2 = 30;
        }

        if( !isPaused && visibility == 0 &&
            prefs_default.getBoolean("disableHome", true) )
            windowCloseHandler2.postDelayed( windowCloserRunnable2, 300 );
    }

    /**
     * Back leaves only while in service with the begin-route button enabled. Otherwise it shows a
     * toast with the reason. With disableHome on it also shows "Button disabled" and returns
     * false; with it off it asks whether to quit and returns true.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent ev ) {
        boolean ret = false;
        switch( keyCode ) {
        case KeyEvent.KEYCODE_BACK:
            if( !(prefs.getBoolean("outOfService", false)) &&
                buttonBeginRoute.isEnabled()
              ) {

                finish();
            }
            else {
                if( (prefs.getBoolean("outOfService", false)) ) {
                    mytoast("Out of service!");
                } else {
                    mytoast("Driver not selected!");
                }
                if( prefs_default.getBoolean("disableHome", true) )
                    mytoast("Button disabled");
                else {
                    ret = true;
                    new AlertDialog.Builder(this)
                            .setTitle("Quit Fleet Tracker?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Without hiddenMode, quitting stops the service, the check
                                    // service and the LED notifier, and reports result 101. With
                                    // hiddenMode the driver can stop everything the same way, or
                                    // skip the stop broadcasts and only close the screen.
                                    if (!prefs_default.getBoolean("hiddenMode", false)) {
                                        Log.d(TAG, "assignment: manual exit, stops");
                                        sendBroadcast(new Intent("PassioServiceStop"));
                                        sendBroadcast(new Intent("PassioCheckServiceFinish"));
                                        sendBroadcast(new Intent("PassioLEDnotifier"));
                                        setResult(101, null);
                                        finish();
                                    } else {
                                        new AlertDialog.Builder(assignment.this)
                                                .setTitle("Stop Track Me mode?")
                                                .setMessage("otherwise continue to send GPS")
                                                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        sendBroadcast(new Intent("PassioServiceStop"));
                                                        sendBroadcast(new Intent("PassioCheckServiceFinish"));
                                                        sendBroadcast(new Intent("PassioLEDnotifier"));
                                                        setResult(101, null);
                                                        finish();
                                                    }
                                                })
                                                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        sendBroadcast(new Intent("PassioLEDnotifier"));
                                                        setResult(101, null);
                                                        finish();
                                                    }
                                                })
                                                .setCancelable(true).create().show();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(true).create().show();
                }
            }
            break;
        }
        return ret;
    }

    /**
     * Only on API level 10 with disableHome on: the window becomes a keyguard dialog and the
     * keyguard is disabled through a KeyguardLock.
     */
    @Override
    public void onAttachedToWindow() {
        if( prefs_default.getBoolean( "disableHome", true   ) ) {
            if( Build.VERSION.SDK_INT==10 )
            {
                getWindow().setType( WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG );
                KeyguardManager.KeyguardLock lock = ((android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
                lock.disableKeyguard();
             }
        }
        super.onAttachedToWindow();
    }

    /**
     * Intercepts keys before the views see them. Power events return true without dispatch, key
     * code 251 returns false without dispatch, and digits and Enter feed the barcode buffer
     * instead of the UI. Every other key goes through the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        boolean res = true;
        powerPressed =  event.getKeyCode() == KeyEvent.KEYCODE_POWER;
        recentPressed = event.getKeyCode() == KeyEvent.KEYCODE_MENU;
        if( event.getKeyCode() != KeyEvent.KEYCODE_POWER ) {
            if( event.getKeyCode() == 251 )
               res = false;
            else {
                int c = event.getUnicodeChar();
                if( ( c >= '0' && c <= '9' ) || c == '\n' ) {// digits and Enter from a barcode scanner
                    // Only key-down counts, so each keystroke adds one digit, and an Enter with an
                    // empty buffer is dropped. Keys 1, 2, 3 then Enter send "123" to checkBarcode
                    // on a new thread and empty the buffer.
                    if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                        if( c >= '0' && c <= '9' )
                            barcode += (char) c;
                        else if( !barcode.equals( "" ) ) {
                            final String b = barcode;
                            barcode = "";
                            new Thread( new Runnable() {
                                @Override
                                public void run() {
                                    checkBarcode( b );
                                }
                            } ).start();
                        }
                    }
                } else {
                    res = super.dispatchKeyEvent( event );
                }
            }
        }
        return res;
    }

    /**
     * Except for the one change skipped after launching the installer, losing focus with
     * disableHome on starts windowCloserRunnable1 10 ms later for three runs. Gaining focus dims
     * the system bars to low profile.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if( pauseHomeProtectionOnce )
            pauseHomeProtectionOnce = false;
        else {

            // A count still running is kept rather than reset to 3. Gaining focus zeroes it, so
            // the runnable stops after its current run.
            currentFocus1 = hasFocus ? 0 : ( currentFocus1 > 0 ? currentFocus1 : 3 );

            if( !hasFocus && prefs_default.getBoolean("disableHome", true) )
                windowCloseHandler1.postDelayed( windowCloserRunnable1, 10 );
            else
            if( hasFocus && Build.VERSION.SDK_INT > 13 &&
                ( Build.VERSION.SDK_INT>=11 ) )
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private Handler windowCloseHandler1 = new Handler();

    /**
     * Each run pulls the screen back. Below API 21 it broadcasts CLOSE_SYSTEM_DIALOGS unless power
     * was the last key, and closes the recents screen if it is the top task; from 21 on it moves
     * this task to the front. It repeats every 300 ms while currentFocus1 stays above 0.
     */
    private Runnable windowCloserRunnable1 = new Runnable() {
         @Override public void run() {

             if( android.os.Build.VERSION.SDK_INT < 21 &&
                 !powerPressed )
                sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

             if (android.os.Build.VERSION.SDK_INT >= 11) {
                 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
             }

             if (Build.VERSION.SDK_INT < 21 ) {
                 ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                 // getRunningTasks(1) gives the top task, whose topActivity is compared with the
                 // system recents class by name.
                 ComponentName cn = (am.getRunningTasks(1).get(0)).topActivity;
                 if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                     Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
                     closeRecents.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                             Intent.FLAG_ACTIVITY_NEW_TASK);
                     ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
                     closeRecents.setComponent(recents);
                     startActivity(closeRecents);
                 }
             }
             else {
                 {
                     ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                     activityManager.moveTaskToFront(getTaskId(), 0);
                 }
             }

             currentFocus1--;

             if( currentFocus1>0 )
                 windowCloseHandler1.postDelayed( windowCloserRunnable1, 300 );
        }
    };

    private Handler windowCloseHandler2 = new Handler();

    /**
     * While resumed and on API 21 or later, collapses the notification shade by calling
     * StatusBarManager's collapse method through reflection. The class lookup, method lookup and
     * call each have their own try, so an earlier failure surfaces as a caught exception in a
     * later block. It repeats every 500 ms while currentFocus2 stays above 0 and the activity
     * stays resumed.
     */
    private Runnable windowCloserRunnable2 = new Runnable() {
         @Override public void run() {

             if( !isPaused ) {

                 if( Build.VERSION.SDK_INT >= 21 ) {
                     Object statusBarService = getSystemService("statusbar");
                     Class<?> statusBarManager = null;
                     try {
                         statusBarManager = Class.forName("android.app.StatusBarManager");
                     } catch( Exception e ) {
                         Log.e( TAG, ""+e );
                     }
                     Method collapseStatusBar = null;

                     try {
                         if ( Build.VERSION.SDK_INT > 16) {
                             collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                         } else {
                             collapseStatusBar = statusBarManager.getMethod("collapse");
                         }
                     } catch( Exception e ) {
                         Log.e( TAG, ""+e );
                     }
                     try {
                         collapseStatusBar.setAccessible(true);
                         collapseStatusBar.invoke(statusBarService);
                     } catch( Exception e ) {
                         Log.e( TAG, ""+e );
                     }
                 }

                 currentFocus2--;

                 if (!isPaused && currentFocus2 > 0)
                     windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
             }
        }
    };

    /**
     * Adds a transparent, unfocusable window across the top of the screen, as tall as the status
     * bar. It uses TYPE_SYSTEM_ERROR, a window type that needs the system-alert-window permission.
     * Returns the height, or 0 without adding anything when the height resource is missing.
     */
    private int disablePullNotificationTouch(Context context)
    {
        WindowManager systemService = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        // this is to enable the notification to receive touch events
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        // Draws over status bar
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        int i1;
        // The height comes from the platform dimension resource status_bar_height, looked up by
        // name.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            i1 = context.getResources().getDimensionPixelSize(resourceId);
        }
        else {
            i1 = 0;
        }
        if (i1 <= 0) {
            return 0;
        }

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = i1;
        localLayoutParams.format = PixelFormat.TRANSPARENT;
        // Kept in the field so onPause can remove it; onResume adds a new one each time.
        disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
        systemService.addView(disablePullNotificationTouchView, localLayoutParams);

        return i1;
    }

    /**
     * Reacts to battery broadcasts. It records the power state text and, on losing external power,
     * optionally logs an ignition-off row and starts the DC shutdown countdown. Plugging in while
     * a countdown is pending cancels it.
     */
    BroadcastReceiver BatteryInfo = new BroadcastReceiver() {
        // Limits the ignition-off row to one per unplug; any broadcast reporting a plugged source
        // clears it.
        boolean ignitionOffLogged = false;

        public void onReceive(Context ctxt, Intent intent) {
        boolean bleGpsIgn = false;
        // A pending message 8 or 9 means a countdown is already running, so further battery
        // broadcasts while unplugged don't start another.
        if( ( assignment.this.mHandler.hasMessages(8) ||
                assignment.this.mHandler.hasMessages(9) ) )
           bleGpsIgn = true;
        int level = 50;
        try {
            // Percentage from level and scale, e.g. 45 of 50 gives 90. If the extras or the
            // division fail, the caught exception leaves the default of 50.
            level = 100 *
            (intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL)) /
            (intent.getExtras().getInt(BatteryManager.EXTRA_SCALE));
        } catch( Exception e) {e.printStackTrace();}
            // Stored as text like "DC 90% 03:12 PM", which the infoA summary reports.
            String s=""+ (intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED) != 0 ? "DC" : "battery" ) + " " + level +
                        "% " + assignment.this._sdfWatchTime.format(new Date());
                assignment.this.prefs.edit().putString("lastBatteryState",s ).commit();


            if( intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED) != 0 )
                ignitionOffLogged = false;
            if( !bleGpsIgn &&
                 (intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED) == 0) ) {
                if( !ignitionOffLogged && !assignment.this.prefs_default.getBoolean("omitLog",false) &&
                    assignment.this.prefs_default.getBoolean("logIgnition",false) ) {
                    assignment.this.connect2db(false);
                    try {
                        // Hand-built JSON using backticks like the other rows; type 13 is the same
                        // code checkOutOfService uses for going out of service.
                        assignment.db.execSQL("insert into logs (type,json) values (13,'" +
                                "{`deviceId`:"+
                                 assignment.this.prefs.getInt( "deviceId" ,0 )+"}" +
                                "');");
                        ignitionOffLogged = true;
                        assignment.this.getApplicationContext().startService(
                            new Intent( assignment.this, sendService.class )
                                .putExtra("fastUpdateDeviceStatus",true)
                        );
                    } catch( Exception e ) {
                        Log.e(assignment.this.TAG,"assignment: "+e );
                    }
                }
                // A warning still open from an earlier countdown is closed before the new
                // countdown is scheduled.
                if( assignment.this.DCpowerAlertDialog != null &&
                    assignment.this.DCpowerAlertDialog.isShowing() )
                    assignment.this.DCpowerAlertDialog.cancel();
                assignment.this.prepareToDCshutdown();
                }
            else
                if( bleGpsIgn &&
                    (intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED) != 0) ) {
                      // Power came back during a countdown, so both pending steps are dropped and
                      // the warning is closed.
                      assignment.this.mHandler.removeMessages(8);
                      assignment.this.mHandler.removeMessages(9);
                      if( assignment.this.DCpowerAlertDialog != null &&
                          assignment.this.DCpowerAlertDialog.isShowing() )
                          assignment.this.DCpowerAlertDialog.cancel();
                }
            }
        };

    /**
     * Delivers the delayed steps on the UI thread. Message 8 shows the 30-second warning and
     * schedules 9; message 9 hands over to airplane's shutDown; message 1 closes the reason
     * spinner panel.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( msg.what==8 ) //starts alert windows
            {
                // Message 9 is queued before the dialog check, so each message 8 adds a pending 9
                // even when a warning is already showing.
                assignment.this.mHandler.sendMessageDelayed(Message.obtain(
                           assignment.this.mHandler, 9, ""), 30000);

                if( DCpowerAlertDialog == null ||
                    !DCpowerAlertDialog.isShowing() ) {
                    DCpowerAlertDialog = new AlertDialog.Builder(assignment.this)
                            .setTitle("Shutdown in process")
                            .setMessage("Device will power off in 30 seconds")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancel drops the pending shutdown and restarts the full
                                // dcTimeout wait, so the warning comes back after another timeout.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    assignment.this.mHandler.removeMessages(9);
                                    assignment.this.prepareToDCshutdown();
                                }
                            })
                            .create();
                    DCpowerAlertDialog.show();
                    Log.d( TAG, "ass: will ask to fastUpdateDeviceStatus" );
                    // As the warning appears, asks the sending service for an immediate status
                    // post with doUpdateConfFlag 2.
                    getApplicationContext().startService(
                           (new Intent( assignment.this, sendService.class ))
                            .putExtra("fastUpdateDeviceStatus", true)
                            .putExtra("doUpdateConfFlag",       2)
                    );
                }
            } else
            if( msg.what==9 ) {
                airplane run = new airplane( assignment.this );
                run.shutDown();
            } else
            if( msg.what==1 ) {
                Log.d ( TAG, "mHandler closes OOS combo" );
                findViewById(R.id.buttonCheckoutExpandableLinearLayout).setVisibility(View.GONE);
                findViewById(R.id.buttonCheckoutBus).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * dcTimeout is a string in minutes and may be fractional: "2.5" schedules message 8 after
     * 150000 ms. 0, a negative value or unparsable text schedules nothing.
     */
    void prepareToDCshutdown() {
        try {
            float timeout = Float.parseFloat( prefs_default.getString("dcTimeout","0") );
            if( timeout > 0 ) {
                mHandler.sendMessageDelayed(
                        Message.obtain(mHandler, 8, ""), (long)( timeout * 60 * 1000 ) );
                mytoast( "Will shutdown in "+timeout+" minutes" );
            }
        } catch( NumberFormatException e) {}
    }

    /**
     * Passes a scanned code to the service as a broadcast; dispatchKeyEvent calls this from a
     * worker thread.
     */
    void checkBarcode( String s ) {
        Intent intent = new Intent("PassioServiceFromKiosk");
        intent.putExtra( "barcode", s );
        sendBroadcast( intent );
    }

    /**
     * Writes a type-16 row holding the given text and a local timestamp. Double quotes become two
     * single quotes, which SQLite reads back as one, so {"created":…} is stored as {'created':…}.
     * Errors are logged and not rethrown.
     */
    void postDeviceStatLog( String s ) {
        Log.d( TAG, "assignmnt: postDeviceStatLog: " + s );
        connect2db( false );
        try {
            String uid  = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS",
                                    Locale.getDefault() ).format( new Date() );
            JSONObject json = new JSONObject();
            json.put("created", uid);
            json.put("crash", ""+s );
            String s1 = "insert into logs (uid,type,json) values (\""+uid+"\",16,'" +
                    json.toString().replaceAll("\"", "''")+
                    "')";
            db.execSQL( s1 );
        }
        catch( Exception e ) { Log.e( TAG, "login err: "+e.toString() ); }
    }

}
